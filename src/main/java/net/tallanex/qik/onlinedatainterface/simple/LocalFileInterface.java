/*
 * Keeps clients in an in-memory list that is mirrored to a single file. The constructor derives an
 * AES key with PBKDF2 and an IV from the password and salt, then loads the file if it exists.
 * Every add and remove rewrites the whole file through save: JSON text is encrypted with AES-CBC,
 * then deflated, then written. load reverses that chain. Both CLIENT_LIST and nextClientId are
 * shared by the synchronized methods, and a file can be read back only with the same password and
 * salt, because the key and IV come from those two values alone and neither is stored in the file.
 */
package net.tallanex.qik.onlinedatainterface.simple;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.tallanex.qik.onlinedatainterface.Client;
import net.tallanex.qik.onlinedatainterface.DataInterface;
import net.tallanex.qik.onlinedatainterface.DataInterfaceException;
import net.tallanex.qik.onlinedatainterface.DataInterfaceExceptionType;
import net.tallanex.qik.onlinedatainterface.InterfaceCapabilities;
import net.tallanex.qik.onlinedatainterface.Language;
import net.tallanex.qik.onlinedatainterface.tallanex.SessionInfo;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Keeps a client list in an encrypted, compressed local file
 * Capable of basic client handling
 *
 */
public class LocalFileInterface implements DataInterface
{
	
	/**
	 * In-memory copy of the file's clients; getClientList hands out the same Client objects in a
	 * fresh array.
	 */
	private final List<Client> CLIENT_LIST = new ArrayList<>();
	/**
	 * The id given to the next added client. It is saved as "LastId", so ids keep rising across
	 * restarts, and removing a client never frees its id for reuse.
	 */
	private long nextClientId = 0;
	
	private final File FILE;
	private final SecretKey KEY;
	private final IvParameterSpec IV;
	
	/**
	 * 
	 * @param password Used to encrypt local file
	 * @param salt Used to encrypt local file
	 * @param file Local file to manipulate
	 * @throws Exception
	 */
	public LocalFileInterface(final String password, final String salt, final File file) throws Exception
	{
		
		FILE = file;
		
		// PBKDF2-HMAC-SHA256 with 65536 iterations gives a 256-bit key that is used as an AES key.
		KEY = generateKey(256, 65536, password.toCharArray(), salt.getBytes());
		// The IV depends only on password and salt, so save and load reach the same value without
		// storing it.
		IV = generateIv((password + salt).getBytes());
		
		// If the file is missing, the list starts empty with ids from 0, and the file is first
		// created by save.
		if(file.exists())
		{
			load();
		}
	}
	
	private static SecretKey generateKey(final int KEY_LENGTH, final int ITERATIONS, final char[] PASSWORD, final byte[] SALT) throws Exception
	{
	    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
	    KeySpec spec = new PBEKeySpec(PASSWORD, SALT, ITERATIONS, KEY_LENGTH);
	    return new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
	}	
	
	private static IvParameterSpec generateIv(final byte[] SEED) throws Exception
	{
	    byte[] iv = new byte[16];
	    // SHA1PRNG seeded before its first use gives the same IV for the same seed.
	    SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
	    random.setSeed(SEED);
	    random.nextBytes(iv);
	    return new IvParameterSpec(iv);
	}
	
	private OutputStream getEncryptingOutputStream(final OutputStream PARENT) throws Exception
	{
		// A new Cipher is made for each stream because a CipherOutputStream finishes and consumes
		// its cipher when closed.
		Cipher outputCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		outputCipher.init(Cipher.ENCRYPT_MODE, KEY, IV);
		return new CipherOutputStream(PARENT, outputCipher);
	}
	
	private InputStream getDecryptingInputStream(final InputStream PARENT) throws Exception
	{
		Cipher inputCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		inputCipher.init(Cipher.DECRYPT_MODE, KEY, IV);
		return new CipherInputStream(PARENT, inputCipher);
	}
	
	@SuppressWarnings("unchecked")
	private synchronized void save() throws Exception
	{

		// Writes {"LastId": n, "Clients": [{"ClientId", "Name", "Gender", "DateOfBirth"}, ...]},
		// the exact keys that load reads back.
		JSONObject out = new JSONObject();
		out.put("LastId", nextClientId);
		
		JSONArray clients = new JSONArray();
		
		int clientsSize = CLIENT_LIST.size();
		
		Client client;
		for(int i = 0; i < clientsSize; i++)
		{
			client = CLIENT_LIST.get(i);
			JSONObject clientObject = new JSONObject();
			clientObject.put("ClientId", client.CLIENT_ID);
			clientObject.put("Name", client.NAME);
			clientObject.put("Gender", client.GENDER);
			clientObject.put("DateOfBirth", client.DATE_OF_BIRTH);
			clients.add(clientObject);
		}
		
		out.put("Clients", clients);
		
		String jsonString = out.toJSONString();
		
		// Bytes written go through the cipher first, then the deflater, then the file;
		// FileOutputStream truncates any existing file.
		OutputStream output = getEncryptingOutputStream(new DeflaterOutputStream(new FileOutputStream(FILE)));

		// Uses the platform default charset, as does the InputStreamReader in load.
		output.write(jsonString.getBytes());
		// Closing writes the final padded cipher block and the deflate trailer; without it the
		// file would be incomplete.
		output.close();
	}

	private synchronized void load() throws Exception
	{
		// Mirrors save's chain in reverse: read, inflate, then decrypt.
		InputStream input = getDecryptingInputStream(new InflaterInputStream(new FileInputStream(FILE)));
		
		JSONParser parser = new JSONParser();
		
		JSONObject data;
		try {
			data = (JSONObject)parser.parse(new InputStreamReader(input));
		} finally {
			// Runs even when parsing fails, so the file handle is released either way.
			input.close();
		}
		
		// json-simple parses JSON integers as Long, hence the casts; a missing key makes the
		// unboxing throw NullPointerException.
		nextClientId = (Long)data.get("LastId");
		
		JSONArray clients = (JSONArray)data.get("Clients");
		
		int size = clients.size();
		JSONObject obj;
		for(int i = 0; i < size; i++)
		{
			obj  = (JSONObject)clients.get(i);
			// Appends to CLIENT_LIST, which is empty at this point because load is called only
			// from the constructor.
			CLIENT_LIST.add(new Client((Long)obj.get("ClientId"), (String)obj.get("Name"), (String)obj.get("Gender"), (String)obj.get("DateOfBirth")));
		}
	}
	
	@Override
	public synchronized Client[] getClientList(boolean forceUpdate) throws DataInterfaceException, Exception
	{
		Client[] clients = new Client[CLIENT_LIST.size()];
		for(int i = 0; i < clients.length; i++)
		{
			clients[i] = CLIENT_LIST.get(i);
		}
		return clients;
	}

	/**
	 * Linear scan by CLIENT_ID; returns null when no client matches.
	 */
	@Override
	public synchronized Client getClientById(int id) throws DataInterfaceException, Exception
	{
		int size = CLIENT_LIST.size();
		Client c;
		for(int i = 0; i < size; i++)
		{
			c = CLIENT_LIST.get(i);
			if(c.CLIENT_ID == id)
			{
				return c;
			}
		}
		
		return null;
	}
	
	@Override
	public synchronized Client addNewClient(Client client) throws DataInterfaceException, Exception
	{
		
		// The counter advances before save, so the file records the incremented value; if save
		// throws, the client stays in memory and the id is still consumed.
		long id = nextClientId;
		nextClientId++;
		
		Client newClient = new Client(id, client);
		CLIENT_LIST.add(newClient);
		save();
		System.gc();
		return newClient;
	}

	@Override
	public synchronized void removeClient(Client client) throws DataInterfaceException, Exception
	{
		// List.remove matches by equals; an unmatched client leaves the file untouched and raises
		// INVALID_ACTION.
		if(!CLIENT_LIST.remove(client))
		{
			throw new DataInterfaceException(DataInterfaceExceptionType.INVALID_ACTION, "No such client");
		}
		
		save();
		System.gc();
	}

	@Override
	public InterfaceCapabilities getCapabilities()
	{
		// The second, third and sixth flags are true, and both strings are null.
		return new InterfaceCapabilities(false, true, true, false, false, true, null, null);
	}

	//The remaining methods are required by the interface and do nothing here
	
	@Override
	public String getSessionCookie()
	{
		// No session exists, so the cookie is null.
		return null;
	}

	@Override
	public boolean isAuthenticated()
	{
		// Always true; no login is needed for local storage.
		return true;
	}

	@Override
	public String beginSession(boolean forceNew) throws DataInterfaceException, Exception
	{
		return null;
	}

	@Override
	public void login(String username, String password) throws DataInterfaceException, Exception
	{
		//Do nothing
	}

	@Override
	public boolean resumeSession(String sessionID) throws DataInterfaceException, Exception
	{
		// Any session id is accepted.
		return true;
	}

	@Override
	public void logout() throws DataInterfaceException, Exception
	{
		//Do nothing
	}

	@Override
	public SessionInfo getSessionInfo() throws DataInterfaceException, Exception
	{
		return null;
	}

	@Override
	public String uploadFile(byte[] file, String fileName, Client client) throws DataInterfaceException, Exception
	{
		return null;
	}

	@Override
	public void selectLanguage(Language language) throws DataInterfaceException, Exception
	{
		//Do nothing
	}

}
