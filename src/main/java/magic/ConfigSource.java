/*
 * Picks where to read a named resource from: the app's private files directory or the APK assets.
 * The choice compares version stamps kept beside each copy in a "<name>.timestamp" file. The open
 * method reads both stamps through fileTimestamp and assetTimestamp, which both parse with
 * readTimestamp, and then opens the winning copy.
 */
package magic;

import android.content.Context;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class ConfigSource {
    /**
     * 打开资源：文件目录中的版本时间戳不早于assets中的版本时优先使用文件目录，否则从assets读取
     */
    public static InputStream open(Context cxt, String resourceName) {
        // Each stamp is 0 when its sidecar file is missing or unreadable.
        long timesp_file = fileTimestamp(cxt, resourceName);
        long timesp_asset = assetTimestamp(cxt, resourceName);

        InputStream in = null;

        // A tie goes to the files directory, including the case where neither stamp exists (0 >=
        // 0). For example, file 200 and asset 100 pick the file; file 0 and asset 100 go straight
        // to assets.
        if (timesp_file >= timesp_asset) {
            try {
                in = cxt.openFileInput(resourceName);
            } catch (Exception e) {
            }
        }

        // Assets are used when the file copy lost the comparison or failed to open. The result is
        // null if both fail, and the caller owns and must close the returned stream.
        if (in == null) {
            try {
                in = cxt.getAssets().open(resourceName);
            } catch (Exception e) {
            }
        }

        return in;
    }

    /**
     * 获取应用文件目录下对应资源的时间戳
     *
     * @return 0时标识无法获取改资源的时间戳
     */
    public static long fileTimestamp(Context context, String resourceName) {
        FileInputStream in = null;
        try {
            in = context.openFileInput(resourceName + ".timestamp");
        } catch (Exception e) {
        }

        if (in != null) {
            return readTimestamp(in);
        }

        return 0;
    }

    /**
     * 获取一个文件assets目录下对应资源的时间戳
     *
     * @return 0时标识无法获取改资源的时间戳
     */
    public static long assetTimestamp(Context context, String resourceName) {
        InputStream is = null;
        try {
            is = context.getAssets().open(resourceName + ".timestamp");
        } catch (Exception e) {
        }

        if (is != null) {
            return readTimestamp(is);
        }

        return 0;
    }

    /**
     * Parses the first line as a decimal long. An empty line, a non-numeric line or a read error
     * yields 0. The stream is handed to closeQuietly in the finally block even on the early
     * returns.
     */
    private static long readTimestamp(InputStream in) {
        DataInputStream dis = null;
        String line;
        long timestamp = 0;
        try {
            dis = new DataInputStream(in);
            if (TextUtils.isEmpty(line = dis.readLine())) {
                return 0;
            }
            timestamp = Long.parseLong(line);
        } catch (Exception e) {
            return 0;
        } finally {
            ArchiveExtractor.closeQuietly(dis);
        }
        return timestamp;
    }
}
