/*
 * Static stream helpers: copyStream pumps one stream into another, closeStream closes while only
 * printing I/O errors, and readInfoStream reads a whole stream into a string, then closes both
 * streams through closeStream.
 */
package com.fensatec.common.io;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {

	/** 数据流拷贝 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte c[] = new byte[1024];
		while (true) {
			// read returns -1 only at end of stream, so that is the sole exit; any other length is
			// written as-is.
			int len = in.read(c);
			if (len == -1) {
				break;
			}
			out.write(c, 0, len);
		}
	}
	
	/** 关闭流 */
	public static void closeStream(Closeable stream) {
		if(stream == null)
			return;
		try {
			stream.close();
		}catch (IOException ie1) {
			ie1.printStackTrace();
		}catch (Throwable tb) {
			throw tb;
		}
	}
	
	/** 把流中的信息输出到一个字符串中 */
	public static String readInfoStream(final Context context, InputStream in) {
		if(in == null)
			return null;
		String info = "";
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int ch = 0;
			while ((ch = in.read()) != -1) {
				out.write(ch);
			}
			// ByteArrayOutputStream.toString decodes the collected bytes with the platform default
			// charset.
			info = out.toString();
			closeStream(out);
		}catch (IOException e) {
			e.printStackTrace();
		}
		// The input is closed even after a read failure, and in that case the result stays the
		// empty string.
		closeStream(in);
		return info;
	}
}
