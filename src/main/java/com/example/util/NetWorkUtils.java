package com.example.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * HTTP helpers of the worker threads: URL parameters, a simple GET and a multipart upload.
 */
public class NetWorkUtils {

	private static final int TIMEOUT = 15000;

	/**
	 * "k1=v1&k2=v2", every value URL-encoded as UTF-8.
	 */
	public static String mapToURLParams(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String> entry = it.next();
				sb.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				if (it.hasNext()) {
					sb.append("&");
				}
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this is not expected. Converting it spares callers a
			// checked exception.
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	/**
	 * HTTP GET, returns the body as UTF-8 text.
	 */
	public static String sendHTTPRequestSimple(String url) throws Exception {
		// encodeURL keeps the %xx produced by mapToURLParams and escapes the raw characters that
		// some callers append.
		HttpURLConnection conn = (HttpURLConnection) new URL(encodeURL(url)).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("GET");
			// An error status (400 and up) makes getInputStream throw IOException, so callers see
			// HTTP errors as exceptions.
			return readBody(conn);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * POST multipart/form-data: text parts "uid", "password" and each entry of params, then the
	 * file as part "file" named newName. Returns the body.
	 */
	public static String uploadFile(String url, String uid, String password, File file,
			String newName, Map<String, String> params) throws Exception {
		// The boundary changes with every call.
		String boundary = "----HDBoundary" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(encodeURL(url)).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			writeTextPart(out, boundary, "uid", uid);
			writeTextPart(out, boundary, "password", password);
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					writeTextPart(out, boundary, entry.getKey(), entry.getValue());
				}
			}
			// The file part comes last, after all text parts, and its bytes are copied unchanged.
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + newName + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			// The leading CRLF ends the file data, and the trailing "--" marks the last boundary.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.flush();
			// The body must be written and closed before readBody asks for the response.
			out.close();

			return readBody(conn);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Each part is "--boundary", its headers, a blank line, then the value and a CRLF.
	 */
	private static void writeTextPart(DataOutputStream out, String boundary, String name,
			String value) throws Exception {
		out.write(("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"" + name + "\"\r\n"
				+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
				+ value + "\r\n").getBytes("UTF-8"));
	}

	private static String readBody(HttpURLConnection conn) throws Exception {
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			copy(in, bos);
			return new String(bos.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Copies all of in to out; neither is closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		// read returns -1 only at end of stream, so a read of 0 bytes just loops.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

	/**
	 * Percent-encodes (UTF-8) spaces, control and non-ASCII characters, and '#' (no request
	 * carries a fragment); everything else, %xx included, is kept. Several callers append raw
	 * city names and addresses.
	 */
	private static String encodeURL(String url) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length();) {
			int cp = url.codePointAt(i);
			int n = Character.charCount(cp);
			// '%' (0x25) is kept, so "%C3%A9" from mapToURLParams is not encoded twice, while a
			// raw "é" becomes "%C3%A9". codePointAt and charCount keep a surrogate pair together,
			// so it yields four %XX bytes.
			if (cp <= 0x20 || cp >= 0x7f || cp == '#') {
				byte[] bytes = url.substring(i, i + n).getBytes("UTF-8");
				for (byte b : bytes) {
					// b & 0xff turns the signed byte into 0..255, so that "%02X" prints two hex
					// digits, e.g. -61 gives "C3".
					sb.append('%').append(String.format("%02X", b & 0xff));
				}
			} else {
				sb.append((char) cp);
			}
			i += n;
		}
		return sb.toString();
	}
}
