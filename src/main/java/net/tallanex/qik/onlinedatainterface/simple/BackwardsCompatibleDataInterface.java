/*
 * Implements every DataInterface method as a fixed answer: session calls succeed and return the
 * constant "NO-COOKIE", client lookups return an empty array or null, and login, logout and client
 * mutations have no effect. getCapabilities is the only method whose answer sets it apart from the
 * other stub interfaces.
 */
package net.tallanex.qik.onlinedatainterface.simple;

import net.tallanex.qik.onlinedatainterface.Client;
import net.tallanex.qik.onlinedatainterface.DataInterface;
import net.tallanex.qik.onlinedatainterface.DataInterfaceException;
import net.tallanex.qik.onlinedatainterface.InterfaceCapabilities;
import net.tallanex.qik.onlinedatainterface.Language;
import net.tallanex.qik.onlinedatainterface.tallanex.SessionInfo;

/**
 * A {@link DataInterface} that stores no data and only reports its capabilities
 *
 */

public class BackwardsCompatibleDataInterface implements DataInterface
{

	@Override
	public String getSessionCookie()
	{
		// Same constant as beginSession, so a caller that compares the begun cookie with the
		// stored one always finds a match.
		return "NO-COOKIE";
	}

	@Override
	public boolean isAuthenticated()
	{
		// Always true, so callers never go through login.
		return true;
	}
	
	@Override
	public String beginSession(boolean forceNew) throws DataInterfaceException, Exception
	{
		return "NO-COOKIE";
	}
	
	@Override
	public void login(final String USERNAME, final String PASSWORD) throws DataInterfaceException, Exception
	{
	}

	@Override
	public boolean resumeSession(final String SESSION_ID) throws DataInterfaceException, Exception
	{
		// Any session id is accepted.
		return true;
	}

	@Override
	public void logout() throws DataInterfaceException, Exception
	{
	}

	@Override
	public Client[] getClientList(boolean forceUpdate) throws DataInterfaceException, Exception
	{
		// An empty array rather than null, so callers can iterate without a null check.
		return new Client[0];
	}
	
	@Override
	public SessionInfo getSessionInfo() throws DataInterfaceException, Exception
	{
		// No session data exists, so callers must handle null here.
		return null;
	}

	@Override
	public String uploadFile(final byte[] FILE, final String FILE_NAME, final Client CLIENT) throws DataInterfaceException, Exception
	{
		// Nothing is uploaded; null takes the place of any upload result.
		return null;
	}

	@Override
	public Client getClientById(int id) throws DataInterfaceException, Exception
	{
		// No client exists for any id.
		return null;
	}

	@Override
	public void selectLanguage(Language language) throws DataInterfaceException, Exception
	{
		
	}
	
	@Override
	public InterfaceCapabilities getCapabilities()
	{
		// Unlike NoDataInterface, the sixth flag is true and both strings are set; the other five
		// flags are false.
		return new InterfaceCapabilities(false, false, false, false, false, true, "ExampleService.example", "https://support.example/support");
	}
	
	@Override
	public Client addNewClient(Client client) throws DataInterfaceException, Exception
	{
		// The client is discarded and null is returned, so callers must not rely on receiving a
		// stored client.
		return null;
	}

	@Override
	public void removeClient(Client client) throws DataInterfaceException, Exception
	{
		//Do nothing
	}

}
