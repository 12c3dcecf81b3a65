/*
 * Sends single GET or POST requests through HttpURLConnection and returns the status code, the
 * fully read body and the response headers as an HttpResponse. Codes from 100 to 399 are returned,
 * and any other code throws HttpException carrying the same response so the body is still
 * available. Redirects are switched off globally in a static initializer, so 3xx responses come
 * back to the caller. GET also unpacks a gzip-encoded body, while POST returns the body as
 * received.
 */
package me.privario.simplehttp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class Http {
	static {
		// This is a static setting on HttpURLConnection, so it affects every connection the JVM
		// creates afterwards, not only the ones made here.
		HttpURLConnection.setFollowRedirects(false);
	}
	
	/**
	 * Codes from 1xx to 3xx count as success; 4xx, 5xx and -1, which getResponseCode returns when
	 * no valid status is found, count as failures.
	 */
	public static boolean isCodeOK(int httpCode) {
		if (httpCode >= 100 && httpCode < 400) {
			return true;
		}
		return false;
	}
	
	public static HttpResponse httpGet(URL location, Map<String, String> headers)
	throws Exception {
		HttpURLConnection connection = (HttpURLConnection) location.openConnection();
		connection.setRequestMethod("GET");
		if (headers != null) {
			for (String header : headers.keySet()) {
				connection.setRequestProperty(header, headers.get(header));
			}
		}
		// getResponseCode sends the request and waits for the status line before the body is read.
		int responseCode = connection.getResponseCode();
		String responseEncoding = connection.getContentEncoding();
		
		InputStream rawIn;
		if (isCodeOK(responseCode)) {
			rawIn = connection.getInputStream();
		} else {
			rawIn = connection.getErrorStream();
			// getErrorStream returns null when there is no error body.
			if (rawIn == null) rawIn = new ByteArrayInputStream(new byte[0]);
		}
		InputStream in;
		// A null encoding means the body is used as is; any encoding other than gzip closes the
		// raw stream and throws RuntimeException instead of HttpException.
		if (responseEncoding == null) {
			in = rawIn;
		} else if (responseEncoding.equalsIgnoreCase("GZIP")) {
			in = new GZIPInputStream(rawIn);
		} else {
			rawIn.close();
			throw new RuntimeException("Unknown encoding: " + responseEncoding);
		}
		byte[] out = toByteArray(in);
		in.close();
		
		HttpResponse responseOut = new HttpResponse(responseCode, out, connection.getHeaderFields());
		
		if (isCodeOK(responseCode)) {
			return responseOut;
		}
		throw new HttpException("HTTP " + responseCode, responseOut);
	}
	
	public static HttpResponse httpPost(URL location, Map<String, String> headers,
	byte[] body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) location.openConnection();
		connection.setRequestMethod("POST");
		
		if (headers != null) {
			for (String header : headers.keySet()) {
				connection.setRequestProperty(header, headers.get(header));
			}
		}
		
		// A null body sends the POST without opening an output stream.
		if (body != null) {
			connection.setDoOutput(true);
			OutputStream dataOut = connection.getOutputStream();
			dataOut.write(body);
			dataOut.flush();
		}
		
		int responseCode = connection.getResponseCode();
		InputStream in;
		if (isCodeOK(responseCode)) {
			in = connection.getInputStream();
		} else {
			in = connection.getErrorStream();
			// getErrorStream returns null when there is no error body.
			if (in == null) in = new ByteArrayInputStream(new byte[0]);
		}
		byte[] out = toByteArray(in);
		in.close();
		
		HttpResponse responseOut = new HttpResponse(responseCode, out, connection.getHeaderFields());
		
		if (isCodeOK(responseCode)) {
			return responseOut;
		}
		throw new HttpException("HTTP " + responseCode, responseOut);
	}
	
	/**
	 * Reads until read returns -1 and does not close the stream, so each caller closes it
	 * afterwards.
	 */
	private static byte[] toByteArray(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[65536];
		int nRead;
		while ((nRead = in.read(buffer)) >= 0) {
			out.write(buffer, 0, nRead);
		}
		return out.toByteArray();
	}
}
