/*
 * Unchecked exception that carries a DataInterfaceExceptionType, so callers can branch on the
 * public type field instead of parsing the message.
 */
package net.tallanex.qik.onlinedatainterface;

/**
 * DataInterfaceExceptions can be handled.
 *
 */
public class DataInterfaceException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	public final DataInterfaceExceptionType type;

	public DataInterfaceException(DataInterfaceExceptionType type, String message) {
		super(message);
		this.type = type;
	}

	public DataInterfaceException(DataInterfaceExceptionType type,
			String string, Exception e) {
		super(string,e);
		this.type = type;
	}
	
}
