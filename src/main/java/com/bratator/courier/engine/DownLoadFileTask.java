package com.bratator.courier.engine;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file (the new APK) on the calling thread. Reports to the handler: 3 the size in
 * bytes (Integer), 1 the bytes so far (Integer), 2 the finished File.
 */
public class DownLoadFileTask {

	/**
	 * @param path     the URL to fetch
	 * @param filepath where to keep the file
	 * @param pd       the dialog the handler shows the progress in
	 */
	public static File getFile(String path, String filepath, ProgressDialog pd, Handler handler) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(5000);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("download failed: HTTP " + conn.getResponseCode());
		}
		Message.obtain(handler, 3, conn.getContentLength()).sendToTarget();
		File file = new File(filepath);
		InputStream is = conn.getInputStream();
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
		} catch (IOException e) {
			is.close();
			conn.disconnect();
			throw e;
		}
		try {
			byte[] buffer = new byte[4096];
			int len;
			int total = 0;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				Message.obtain(handler, 1, total).sendToTarget();
			}
			fos.flush();
		} finally {
			fos.close();
			is.close();
			conn.disconnect();
		}
		Message.obtain(handler, 2, file).sendToTarget();
		return file;
	}
}
