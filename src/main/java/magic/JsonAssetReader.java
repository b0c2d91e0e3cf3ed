/*
 * Loads an asset file into a JSONObject. readJsonAsset opens the asset, passes the stream to
 * readStreamAsString and parses the resulting text. It returns null, logging the error, when the
 * asset is missing, empty or not valid JSON.
 */
package magic;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class JsonAssetReader
{
	private static final String LOG_TAG = "ej";

	public static JSONObject readJsonAsset(Context context, String assetFile)
	{
		InputStream inputStream = null;
		try
		{
			inputStream = context.getAssets().open(assetFile);
			String fileContentText = readStreamAsString(inputStream);
			if (TextUtils.isEmpty(fileContentText))
				return null;
			JSONObject json = new JSONObject(fileContentText);
			return json;
		} catch (Throwable ex)
		{
			Log.e(LOG_TAG, "" + ex);
		} finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				} catch (Throwable ex)
				{
					Log.e(LOG_TAG, "" + ex);
				}
			}
		}
		return null;
	}

	/**
	 * Joins lines with "\r\n", adding one after the last line too. The reader uses the default
	 * charset. A read error returns whatever text was read so far. Closing the reader also closes
	 * the caller's stream.
	 */
	public static String readStreamAsString(InputStream stream)
	{
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferReader = null;
		try
		{
			bufferReader = new BufferedReader(new InputStreamReader(stream));
			String str = null;
			while ((str = bufferReader.readLine()) != null)
			{
				stringBuilder.append(str);
				stringBuilder.append("\r\n");
			}
		} catch (Throwable ex)
		{
			Log.e(LOG_TAG, "" + ex);
		} finally
		{
			if (bufferReader != null)
			{
				try
				{
					bufferReader.close();
				} catch (Throwable ex)
				{
					Log.e(LOG_TAG, "" + ex);
				}
			}
		}
		return stringBuilder.toString();
	}
}
