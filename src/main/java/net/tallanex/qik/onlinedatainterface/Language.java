package net.tallanex.qik.onlinedatainterface;

/**
 * Languages a DataInterface can be asked to use; the names are the server's language codes.
 */
public enum Language {
	/**
	 * Renaming a constant changes the code the server is sent.
	 */
	EN
}
