/*
 * Extracts zip archives from a file or stream into a target directory, skipping entries whose
 * canonical path would fall outside it, and can report percent progress to an optional install
 * callback. extractArchive and unzip only open the file and hand the stream to
 * extractArchiveStream or unzipStream, which walk the entries in order, create parent folders and
 * copy each entry's bytes. Errors there are logged and swallowed, so callers get no failure
 * signal. The copy helpers copyFile and copyUriToFile both go through writeStreamToFile, which
 * reports success and deletes any partial output on failure.
 */
package magic;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.dralerio.droidplugin.pm.IPackageInstallCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * 解压archive的工具类
 */
public class ArchiveExtractor {
	private static final String LOG_TAG = "ei";

	/**
	 * 解压文件
	 * @param archiveFile 源文件
	 * @param targetDir 解压到的文件夹，没有会自动创建
	 * @param justProgress 配合外层进度条
	 * @param callback 安装进度回调
	 */

	public static void extractArchive(File archiveFile, File targetDir, int justProgress, IPackageInstallCallback callback) {
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(archiveFile);
			// The total passed on is the archive's on-disk (compressed) size, while progress
			// counts decompressed bytes written.
			extractArchiveStream(inputStream, targetDir, archiveFile.length(), justProgress, callback);
		} catch (Exception e) {
			Log.e(LOG_TAG, "" + e);
		} finally {
			closeQuietly(inputStream);
		}
	}

	/**
	 * Progress is scaled into the range justProgress..100. With justProgress 40 and half the total
	 * written, the callback gets 40 + 50 * 60 / 100 = 70. Each report raises the threshold by only
	 * 10, so a jump from 5% to 45% still leaves the next threshold at 20.
	 */
	public static void extractArchiveStream(InputStream inputStream, File targetDir, long fileLength, int justProgress, IPackageInstallCallback callback) {
		ZipInputStream reader = null;
		try {
			reader = new ZipInputStream(inputStream);
			long rewriteSize = 0, totalSize = fileLength;
			int justPrecent = 0;
			for (ZipEntry entry = reader.getNextEntry(); entry != null; entry = reader.getNextEntry()) {
				// Names such as "../x" resolve outside targetDir and are skipped by the
				// isInsideDir check below.
				File copyToFile = new File(targetDir, entry.getName());
				if (!isInsideDir(targetDir, copyToFile)) {
					continue;
				}
				if (entry.isDirectory()) {
					if (!copyToFile.exists()) {
						copyToFile.mkdirs();
					}
					continue;
				}
				// An existing file is kept here, but the FileOutputStream below truncates it, so
				// old contents are replaced.
				if (!copyToFile.exists()) {
					copyToFile.getParentFile().mkdirs();
					copyToFile.createNewFile();
				}
				int count;
				byte buf[] = new byte[1024 * 1024];
				BufferedOutputStream bos = null;
				try {
					FileOutputStream fos = new FileOutputStream(copyToFile);
					bos = new BufferedOutputStream(fos, 1024 * 1024);
					// read returns -1 at the end of the current entry, not of the whole archive,
					// so this loop copies exactly one entry.
					while ((count = reader.read(buf, 0, buf.length)) != -1) {
						bos.write(buf, 0, count);
						rewriteSize += count;
					}
					bos.flush();
				} catch (Exception e) {
					Log.e(LOG_TAG, "" + e);
				} finally {
					closeQuietly(bos);
				}
				// Progress is checked only after a file entry is written. Directories and skipped
				// entries never trigger a report.
				if (callback == null) continue;
				int justRealPrecent = 0;
				// The product 100 * rewriteSize is computed as a long before the int cast. For
				// example, 3000 of 10000 bytes gives 30.
				if (totalSize > 0 && (justRealPrecent = (int) (100 * rewriteSize / totalSize)) > justPrecent) {
					callback.onProgress("", justProgress + justRealPrecent * (100 - justProgress) / 100);
					justPrecent += 10;
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "" + e);
		} finally {
			closeQuietly(reader);
		}
	}

	/**
	 * 解压文件Zip
	 * @param zipFile 源文件
	 * @param targetDir 解压到的文件夹，没有会自动创建
	 * @param callback 安装进度回调
	 */

	public static void unzip(File zipFile, File targetDir, IPackageInstallCallback callback) {
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(zipFile);
			unzipStream(fin, targetDir, getZipUncompressedSize(zipFile.getAbsolutePath()), callback);
		} catch (Exception e) {
			Log.e(LOG_TAG, "" + e);
		} finally {
			closeQuietly(fin);
		}
	}

	/**
	 * An initial 0 is sent, then raw percentages. Because the threshold starts at 10, the next
	 * report needs more than 10%. With a total of 0 from a failed size lookup, no report follows
	 * the first.
	 */
	public static void unzipStream(InputStream inputStream, File targetDir, long fileLength, IPackageInstallCallback callback) {
		ZipInputStream zipSteam = null;
		try {
			if (callback != null) {
				callback.onProgress("", 0);
			}
			zipSteam = new ZipInputStream(new BufferedInputStream(inputStream));
			long rewriteSize = 0, totalSize = fileLength;
			int precent = 10;
			for (ZipEntry entry = zipSteam.getNextEntry(); entry != null; entry = zipSteam.getNextEntry()) {
				// 忽略向上溯源的文件
				File copyToFile = new File(targetDir, entry.getName());
				if (!isInsideDir(targetDir, copyToFile)) {
					continue;
				}
				if (entry.isDirectory()) {
					if (!copyToFile.exists()) {
						copyToFile.mkdirs();
					}
					continue;
				}
				if (!copyToFile.exists()) {
					copyToFile.getParentFile().mkdirs();
					copyToFile.createNewFile();
				}
				int count = -1;
				byte buf[] = new byte[1024 * 2];
				BufferedOutputStream bos = null;
				try {
					FileOutputStream fos = new FileOutputStream(copyToFile);
					bos = new BufferedOutputStream(fos, 1024 * 2);
					while ((count = zipSteam.read(buf, 0, buf.length)) != -1) {
						bos.write(buf, 0, count);
						rewriteSize += count;
					}
					bos.flush();
				} catch (Exception e) {
					Log.e(LOG_TAG, "" + e);
				} finally {
					closeQuietly(bos);
				}
				// Closes the current entry before getNextEntry moves on to the next one.
				zipSteam.closeEntry();
				if (callback == null) continue;
				int justRealPrecent = 0;
				// With a total of 1000, 250 written reports 25 and moves the threshold to 20. 260
				// written then reports 26 and moves it to 30.
				if (totalSize > 0 && (justRealPrecent = (int) (100 * rewriteSize / totalSize)) > precent) {
					callback.onProgress("", justRealPrecent);
					precent += 10;
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "" + e);
		} finally {
			closeQuietly(zipSteam);
		}
	}

	/**
	 * Canonical paths resolve "..". The trailing separator keeps "/a/app2" from counting as inside
	 * "/a/app". An IOException here reaches the caller's outer catch, which ends extraction of all
	 * remaining entries.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * Sums each entry's declared uncompressed size. Any failure to open or read the archive yields
	 * 0, which turns off percentage reports in unzipStream.
	 */
	private static long getZipUncompressedSize(String zipUrl) {
		long size = 0;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zipUrl);

			for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				size += entry.getSize();
			}
		} catch (Exception e) {
			return 0;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (Exception e) {
				}
			}
		}
		return size;
	}

	/**
	 * @param path 源文件路径
	 * @param newPath 目标文件路径
	 * @return 是否拷贝成功
	 */
	public static boolean copyFile(File path, File newPath) {
		// A null or missing source returns false without touching the destination.
		if (path == null || !path.exists()) {
			return false;
		}
		InputStream inStream = null;
		try {
			inStream = new FileInputStream(path);
			return writeStreamToFile(inStream, newPath);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception ex) {
				}
			}
		}
		return false;
	}

	/**
	 * 写入文件
	 */
	public static boolean writeStreamToFile(InputStream inStream, File toFile) {
		OutputStream outStream = null;
		boolean bResult = false;
		try {
			// 父目录不存在则创建，否则删除已有的文件
			if (!toFile.getParentFile().exists()) {
				toFile.getParentFile().mkdirs();
			} else if (toFile.exists()) {
				toFile.delete();
			}
			// bResult becomes true only once writing is about to start. Any exception while
			// writing, or a failed flush or close, sets it back to false.
			bResult = true;
			outStream = new FileOutputStream(toFile);
			byte[] buffer = new byte[1024 * 4];
			int byteread = 0;
			while ((byteread = inStream.read(buffer)) >= 0) {
				outStream.write(buffer, 0, byteread);
			}
		} catch (Exception e) {
			bResult = false;
		} finally {
			if (outStream != null) {
				try {
					outStream.flush();
				} catch (Exception e) {
					bResult = false;
				}
				try {
					outStream.close();
				} catch (Exception e) {
					bResult = false;
				}
			}
		}
		// On failure the destination is deleted, so no partial file is left behind.
		if (!bResult) {
			toFile.delete();
		}
		return bResult;
	}

	/**
	 * Null is ignored, and every Throwable from close is swallowed, Errors included.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Throwable ex) {
			}
		}
	}

	/**
	 * An asset counts as existing if it can be opened. The stream is closed again at once.
	 */
	public static boolean assetExists(Context context, String assetFile) {
		InputStream inputStream = null;
		try {
			inputStream = context.getAssets().open(assetFile);
		} catch (Exception e) {
			return false;
		} finally {
			closeQuietly(inputStream);
		}
		return true;
	}

	/**
	 * The destination is opened before the asset. A missing asset therefore creates an empty file,
	 * which the catch then deletes. Nothing is returned, so failure shows only as an absent file.
	 */
	public static void copyAsset(Context mContext, String assetFileName, String destPath) {
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		File desFile = new File(destPath);
		try {
			if (!desFile.getParentFile().exists()) {
				desFile.getParentFile().mkdirs();
			}
			if (desFile.exists()) {
				desFile.delete();
			}
			byte[] buffer = new byte[2048];
			int len = 0;
			outputStream = new FileOutputStream(desFile);
			inputStream = mContext.getAssets().open(assetFileName);
			while ((len = inputStream.read(buffer)) > -1) {
				outputStream.write(buffer, 0, len);
			}
			outputStream.flush();
		} catch (Exception e) {
			if (desFile.exists()) {
				desFile.delete();
			}
		} finally {
			closeQuietly(outputStream);
			closeQuietly(inputStream);
		}
	}

	/**
	 * 复制文件
	 * 
	 * @param context 用于解析uri
	 * @param uri 文件uri对象
	 * @param toFile 目标文件对象
	 * @return 是否成功
	 */
	public static boolean copyUriToFile(Context context, Uri uri, File toFile) {
		if (context == null || uri == null) {
			return false;
		}
		InputStream inputStream = null;
		try {
			// The descriptor is opened read-only. AutoCloseInputStream closes it when the stream
			// is closed.
			ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
			inputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
			return writeStreamToFile(inputStream, toFile);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ex) {
				}
			}
		}
		return false;
	}
}
