/*
 * Compresses and decompresses byte arrays in memory with the JDK GZIP streams. Each method prints
 * any exception and returns null, so null input or corrupt data gives null rather than an error.
 */
package magic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Gzip {

	/*
	 * 压缩字节数组
	 */

	public static byte[] gzip(byte[] input) {
		byte[] bs = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream g = new GZIPOutputStream(baos);
			g.write(input);
			// finish writes the GZIP trailer, so toByteArray must come after it or the output is
			// truncated.
			g.finish();
			g.close();
			bs = baos.toByteArray();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bs;
	}

	/*
	 * 解压字节数组
	 */
	public static byte[] gunzip(byte[] input) {
		byte[] bs = null;
		try {

			ByteArrayInputStream bais = new ByteArrayInputStream(input);
			GZIPInputStream g = new GZIPInputStream(bais);
			byte[] buf = new byte[1024];
			int len;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Reads chunks of up to 1024 bytes until read returns -1, and copies only len bytes
			// each time because the last chunk is usually short.
			while ((len = g.read(buf, 0, buf.length)) != -1)
				baos.write(buf, 0, len);

			bs = baos.toByteArray();
			baos.flush();
			baos.close();
			g.close();
			bais.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bs;
	}

}
