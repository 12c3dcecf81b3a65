package net.tallanex.qik.onlinedatainterface;

import net.tallanex.qik.onlinedatainterface.tallanex.SessionInfo;

/**
 * Interface to a web based BraiNet service.
 *
 */
public interface DataInterface {
	
	/**
	 * @return The current session cookie, or null if there is no session cookie. To attempt continuation of this session, use {@link #resumeSession(String)}.
	 */
	public String getSessionCookie();
	
	/**
	 * @return True if this session has user credentials; false otherwise.
	 */
	public boolean isAuthenticated();
	
	/**
	 * Initializes the session, and returns a session cookie. If the provided session cookie is not {@code null}, this function succeeds even if it is not valid. {@link #resumeSession(String)} should be used to use a saved cookie as well as authentication.
	 * @param forceNew Most services will ignore previous cookies. The TallaNex.net interface is the notable exception. If true, force the session to generate a new cookie if possible, even if a cookie was set already.
	 * @return The session cookie.
	 * @throws DataInterfaceException
	 * @throws Exception
	 */
	public String beginSession(boolean forceNew) throws DataInterfaceException, Exception;
	
	/**
	 * Authenticate with the website.
	 * @param username The user's username.
	 * @param password The user's password.
	 * @throws DataInterfaceException Invalid credentials, other intended-type error.
	 * @throws Exception Everything else.
	 */
	public void login(String username, String password) throws DataInterfaceException, Exception;
	
	/**
	 * Attempt to use a session cookie previously saved. If there was no previous cookie, {@link #beginSession(boolean)} should be used instead.
	 * @param cookie
	 * @return True if the cookie represented an authenticated session; false otherwise.
	 * @throws DataInterfaceException
	 * @throws Exception
	 */
	public boolean resumeSession(String cookie) throws DataInterfaceException, Exception;
	
	/**
	 * End the current session, if one is live.
	 * @throws DataInterfaceException
	 * @throws Exception
	 */
	public void logout() throws DataInterfaceException, Exception;
	
	/**
	 * Returns the list of {@link Client}s that are associated with the current account. If this interface does not support multiple clients, returns an array of one.
	 * @param forceUpdate If true, always fetch remote client list, else, return a cached version if appropriate.
	 * @return The clients.
	 * @throws DataInterfaceException
	 * @throws Exception
	 */
	public Client[] getClientList(boolean forceUpdate) throws DataInterfaceException, Exception;
	
	/**
	 * Gets the client associated with the given ClientID.
	 * @param clientId The ClientID.
	 * @return The Client, or null if there is none.
	 * @throws DataInterfaceException
	 * @throws Exception
	 */
	public Client getClientById(int clientId) throws DataInterfaceException, Exception;
	
	
	/**
	 * Adds a new Client to the current account. If this interface does not support multiple clients, always returns the same client.
	 * Some interfaces (e.g. TallaNex.net) do not support adding clients. This function does {@code nothing} on these interfaces. 
	 * {@link InterfaceCapabilities#SUPPORTS_ADD_REMOVE_CLIENTS} should be checked before this function is called.
	 * @param toAdd The Client data of the Client to add.
	 * @return The newly added client; its CLIENT_ID parameter will be valid.
	 * @throws DataInterfaceException
	 * @throws Exception
	 */
	public Client addNewClient(Client toAdd) throws DataInterfaceException, Exception;
	
	/**
	 * Remove an existing Client from the current account. If this interface does not support multiple clients; the client's data is erased.
	 * Some interfaces (e.g. TallaNex.net) do not support removing clients. This function does {@code nothing} on these interfaces. 
	 * {@link InterfaceCapabilities#SUPPORTS_ADD_REMOVE_CLIENTS} should be checked before this function is called;
	 * @param c The client to remove; its CLIENT_ID must be valid.
	 * @throws DataInterfaceException
	 * @throws Exception
	 */
	public void removeClient(Client c) throws DataInterfaceException, Exception;
	
	/**
	 * If the service supports accounts (See {@link InterfaceCapabilities#HAS_ACCOUNTS}), the user may have been logged out by the web page.
	 * This function returns information about the current user's session.
	 * @return Null if no one is logged in; a SessionInfo object otherwise.
	 * @throws DataInterfaceException On unhandled errors from the API. (Likely unhandled by the application).
	 * @throws Exception 
	 */
	public SessionInfo getSessionInfo() throws DataInterfaceException, Exception;
	
	/**
	 * Uploads the selected CRW file.
	 * @param fileContents The data stored on the file.
	 * @param fileName The name of the file.
	 * @param c The Client.
	 * @return A string indicating where the file can be viewed, or null if no such destination exists.
	 * @throws Exception 
	 * @throws DataInterfaceException
	 */
	public String uploadFile(byte[] fileContents, String fileName, Client c) throws DataInterfaceException, Exception;
	
	/**
	 * Set the language the web interface should use.
	 * @param lang The Language to use.
	 * @throws Exception 
	 * @throws DataInterfaceException If the provided Language is not one of the supported languages.
	 */
	public void selectLanguage(Language lang) throws DataInterfaceException, Exception;
	
	/**
	 * @return An object describing the service's capabilities.
	 */
	public InterfaceCapabilities getCapabilities();
	
}
