/*
 * Opens a named file from either the app's private files or its bundled assets. The choice depends
 * on companion .timestamp files whose first line holds a decimal number. openFile uses the private
 * copy when its timestamp is at least the asset's, and falls back to the asset if that copy can't
 * be opened. Missing, empty or unparsable timestamps count as 0, so with neither present the
 * private copy is tried first.
 */
package magic;

import android.content.Context;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class TimestampedFileOpener
{

    // Prefers the local copy unless the bundled asset carries a newer timestamp.
    public static InputStream openFile(Context context, String fileName)
    {
        InputStream inputstream;
        if(getLocalTimestamp(context, fileName) >= getAssetTimestamp(context, fileName))
        {
            try
            {
                inputstream = context.openFileInput(fileName);
            }
            catch(Exception exception)
            {
                inputstream = null;
            }
        } else
        {
            inputstream = null;
        }
        // Also reached when the private copy is chosen but missing; returns null if the asset is
        // missing too.
        if(inputstream == null)
            try
            {
                inputstream = context.getAssets().open(fileName);
            }
            catch(Exception exception) { }
        return inputstream;
    }

    private static long readTimestamp(InputStream inputstream)
    {
        DataInputStream datainputstream = null;
        try
        {
            datainputstream = new DataInputStream(inputstream);
            // Only the first line is read; surrounding whitespace makes parseLong throw, which
            // yields 0.
            String line = datainputstream.readLine();
            if(TextUtils.isEmpty(line))
                return 0L;
            return Long.parseLong(line);
        }
        catch(Exception exception)
        {
            return 0L;
        }
        finally
        {
            ArchiveExtractor.closeQuietly(datainputstream);
        }
    }

    public static long getAssetTimestamp(Context context, String fileName)
    {
        InputStream inputstream = null;
        try
        {
            inputstream = context.getAssets().open(fileName + ".timestamp");
        }
        catch(Exception exception) { }
        if(inputstream != null)
            return readTimestamp(inputstream);
        return 0L;
    }

    public static long getLocalTimestamp(Context context, String fileName)
    {
        FileInputStream fileinputstream = null;
        try
        {
            fileinputstream = context.openFileInput(fileName + ".timestamp");
        }
        catch(Exception exception) { }
        if(fileinputstream != null)
            return readTimestamp(fileinputstream);
        return 0L;
    }
}
