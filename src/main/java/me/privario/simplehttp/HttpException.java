/*
 * Checked exception for failed HTTP codes; response keeps the code, body and headers received.
 */
package me.privario.simplehttp;

public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;
	public final HttpResponse response;
	
	public HttpException(String message, HttpResponse response) {
		super(message);
		this.response = response;
	}
}
