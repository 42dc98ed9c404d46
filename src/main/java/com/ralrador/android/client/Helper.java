package com.ralrador.android.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP body reading, file download and file upload for the agents and MascClientApi.
 */
class Helper {

	/**
	 * Reads length bytes, or to the end of the stream when length is negative (unknown), and
	 * closes the stream, which hands an HTTP connection back for the next request. A stream that
	 * ends early gives what it had.
	 */
	static byte[] getData(InputStream in, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : 1024);
		byte[] buf = new byte[8192];
		int left = length;
		try {
			while (length < 0 || left > 0) {
				int n = in.read(buf, 0, length < 0 ? buf.length : Math.min(buf.length, left));
				if (n < 0) {
					break;
				}
				out.write(buf, 0, n);
				left -= n;
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	/**
	 * GETs the url (its query already holds token, otp and names) and returns the body as a
	 * byte[], or null when the server can't be reached or answers other than 200.
	 */
	static Object downloadFile(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return getData(conn.getInputStream(), -1);
		} catch (IOException e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * POSTs the encrypted file as the raw body. The file name, the SHA-256 of the plain file
	 * (hex) and its MIME type go into the query as name, SHA2 and mime-type. Returns the reply,
	 * key=value lines (rid, ruid, last-update, SHA2); a status other than 200 throws.
	 */
	static String uploadFile(String url, byte[] encData, String fileName, String sha2Hex, String mimeType)
			throws IOException {
		String fullUrl = url + (url.indexOf('?') < 0 ? "?" : "&")
				+ "name=" + URLEncoder.encode(fileName == null ? "" : fileName, "UTF-8")
				+ "&SHA2=" + sha2Hex
				+ "&mime-type=" + URLEncoder.encode(mimeType == null ? "" : mimeType, "UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setFixedLengthStreamingMode(encData.length);
			OutputStream out = conn.getOutputStream();
			out.write(encData);
			out.close();
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("upload failed: HTTP " + status);
			}
			return new String(getData(conn.getInputStream(), -1), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
