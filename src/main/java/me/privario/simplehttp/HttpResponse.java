package me.privario.simplehttp;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One HTTP response: status code, body and headers. Header names are looked up without regard to
 * case, as HTTP defines them.
 */
public class HttpResponse {
	public final int code;
	public final byte[] data;
	/**
	 * Lookups ignore case, so get("content-type") finds a header the server sent as
	 * "Content-Type".
	 */
	public final Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
	
	public HttpResponse(int code, byte[] data, Map<String, List<String>> headers) {
		this.code = code;
		this.data = data;
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			// The status line is listed under a null name.
			if (header.getKey() != null) {
				// The value list is stored as given, not copied.
				this.headers.put(header.getKey(), header.getValue());
			}
		}
	}
}
