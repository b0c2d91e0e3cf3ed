/*
 * Loads "crash_config.ini" through ConfigSource as one JSON object and serves its entries as
 * strings by key. Any failure to open, read or parse leaves the object null, so every later lookup
 * returns an empty string.
 */
package magic;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

class CrashConfig {
    private JSONObject config = null;

    CrashConfig(Context cxt) {
        InputStream in = null;
        try {
            in = ConfigSource.open(cxt, "crash_config.ini");
            if (in != null) {
                String configStr = readStream(in);
                config = new JSONObject(configStr);
            }
        } catch (Exception e) {
            Log.e("CrashConfig", "Error: " + e.getMessage());
        } finally {
            ArchiveExtractor.closeQuietly(in);
        }
    }

    /**
     * Reads in 4096-byte chunks until end of stream. If a read fails, the bytes read so far are
     * still returned.
     */
    private String readStream(InputStream in) {
        ByteArrayOutputStream builder = new ByteArrayOutputStream();

        try {
            int count = 0;
            byte[] buffer = new byte[4096];
            while ((count = in.read(buffer)) != -1) {
                // The bytes are decoded once, at the end, with the platform default charset.
                builder.write(buffer, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return builder.toString();
    }

    /**
     * Returns "" when no config was loaded, the key is absent, or getString throws.
     */
    public String getValue(String key) {
        try {
            if (config != null && config.has(key)) {
                return config.getString(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
