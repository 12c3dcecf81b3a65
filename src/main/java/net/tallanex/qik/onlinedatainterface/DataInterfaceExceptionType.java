/*
 * Kinds of failure a data interface can report, held in DataInterfaceException.type.
 */
package net.tallanex.qik.onlinedatainterface;

public enum DataInterfaceExceptionType {
	INVALID_REFERER_OR_USERAGENT,
	INVALID_ACTION,
	SSL_ERROR,
	INVALID_CREDENTIALS,
	MISSING_PARAMETER,
	INVALID_CLIENT_NUM,
	INVALID_FILE,
	INVALID_RESULTS,
	NO_COOKIE,
	SERVER_ERROR,
	UNKNOWN_ERROR
}
