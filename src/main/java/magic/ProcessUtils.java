/*
 * Works out the current process name from /proc/self/cmdline and by reflection, then classifies
 * the process into a cached type. Names ending in ":CoreService" give 1, and names containing
 * ":Plugin" give 2.
 */
package magic;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.FileInputStream;
import java.lang.reflect.Method;

public class ProcessUtils {
	private static final String TAG = "er";
	/**
	 * -1 means not yet classified. A name matching neither rule leaves it at -1, so detection
	 * repeats on every query.
	 */
	private static int processType = -1;

	public static boolean isCoreProcess() {
		if (processType == -1) {
			initProcessType();
		}
		return processType == 1;
	}

	public static boolean isPluginProcess() {
		if (processType == -1) {
			initProcessType();
		}
		return processType == 2;
	}

	private static void initProcessType() {
		String process = getProcessName();
		if (TextUtils.isEmpty(process)) {
			return;
		}
		// This test runs first, so a name matching both rules gets type 1.
		if (process.endsWith(":CoreService")) {
			processType = 1;
		} else if (process.contains(":Plugin")) {
			processType = 2;
		}
		Log.i(TAG, process+":pt:"+processType);
	}

	/**
	 * When both sources answer, the longer name wins. For example, "com.x" from cmdline and
	 * "com.x:Plugin1" from reflection give the latter.
	 */
	public static String getProcessName() {
		final String cmdlineName = readCmdlineName();
		final String reflectedName = getProcessNameByReflection();
		if (TextUtils.isEmpty(cmdlineName)) {
			return reflectedName;
		} else {
			if(!TextUtils.isEmpty(reflectedName) && reflectedName.length()>cmdlineName.length()){
				return reflectedName;
			}else{
				return cmdlineName;
			}
		}
	}

	private static String readCmdlineName() {
		String processName = null;
		FileInputStream in = null;
		try {
			String fn = "/proc/self/cmdline";
			in = new FileInputStream(fn);
			byte[] buffer = new byte[256];
			int len = 0;
			int b;
			// Reading stops at the first NUL byte (read returns 0), at end of stream (-1), or
			// after 256 bytes, so only the first cmdline argument is kept.
			while ((b = in.read()) > 0 && len < buffer.length) {
				buffer[len++] = (byte) b;
			}
			if (len > 0) {
				processName = new String(buffer, 0, len, "UTF-8");
			}
		} catch (Throwable e) {
			Log.e(TAG, e.toString(), e);
			return null;
		} finally {
			closeQuietly(in);
		}
		return processName;
	}

	private static void closeQuietly(Closeable in) {
		if (in != null) {
			try {
				in.close();
			} catch (Throwable e) {
			}
		}
	}

	private static String getProcessNameByReflection() {
		String processName = null;
		try {
			// API 28 and above have a static Application.getProcessName. Older releases call
			// ActivityThread instead, and below API 18 that call is currentPackageName.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				Class<?> classApplication = Application.class;
				Method methodCurrentProcessName = classApplication.getDeclaredMethod("getProcessName");
				methodCurrentProcessName.setAccessible(true);
				processName = (String)methodCurrentProcessName.invoke(null);
			} else {
				Class<?> classActivityThread = Class.forName("android.app.ActivityThread");
				final String methodName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? "currentProcessName" : "currentPackageName";
				Method methodCurrentProcessName = classActivityThread.getDeclaredMethod(methodName);
				methodCurrentProcessName.setAccessible(true);
				processName = (String) methodCurrentProcessName.invoke(null);
			}
		} catch (Exception e) {
			Log.e(TAG, e + "");
		}
		return processName;
	}
}
