/*
 * Implements the data interface without any server session: the session, login, client-list and
 * client-management methods answer with fixed values or do nothing, so the real work happens in
 * uploadFile and getCapabilities. uploadFile hands a callback to the credentials window; when the
 * user confirms, the window's worker thread calls it with the username and password as byte
 * arrays. The callback builds a multipart form, posts it, zeroes the buffers, lets checkExceptions
 * turn failure markers into exceptions, and stores the returned link in a one-element array that
 * uploadFile then returns. getCapabilities builds its result once and rebuilds it only when the
 * configured language changes.
 */
package net.tallanex.qik.onlinedatainterface.eegexpertsimple;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Hashtable;

import me.privario.simplehttp.Http;
import me.privario.simplehttp.HttpException;
import me.privario.simplehttp.HttpResponse;

import net.tallanex.qik.QIKClient;
import net.tallanex.qik.onlinedatainterface.Client;
import net.tallanex.qik.onlinedatainterface.DataInterface;
import net.tallanex.qik.onlinedatainterface.DataInterfaceException;
import net.tallanex.qik.onlinedatainterface.DataInterfaceExceptionType;
import net.tallanex.qik.onlinedatainterface.InterfaceCapabilities;
import net.tallanex.qik.onlinedatainterface.Language;
import net.tallanex.qik.onlinedatainterface.tallanex.ExceptionPrototype;
import net.tallanex.qik.onlinedatainterface.tallanex.SessionInfo;
import net.tallanex.qik.onlinedatainterface.http.MultipartBody;
import net.tallanex.qik.personalization.Configuration;
import net.tallanex.qik.personalization.Localization;

/**
 * A very simple, unauthenticated version of the online data interface. Credentials
 * are requested for each upload.
 */
public class SimpleTallaNexInterface implements DataInterface {
    
    /**
     * Sent as the User-Agent header on every upload; the server reports a failed referer or user
     * agent check with CHECK_REFERER_USERAGENT=FAIL, which checkExceptions maps to its own
     * exception type.
     */
    private static final String USER_AGENT = "QIK-Client";
    
    //caching for interface capabilities and translation messages
    private InterfaceCapabilities capabilities = null;
    /**
     * Language the cached capabilities were built for; getCapabilities compares it
     * case-insensitively with the configured language and rebuilds on any difference.
     */
    private String currentLanguage = null;
    
    
    @Override
    public String getSessionCookie() {
        // Same constant that beginSession returns; no cookie is ever obtained from a server.
        return "NO-COOKIE";
    }
    @Override
    public boolean isAuthenticated() {
        // Always false, so runCredentialsInput opens the credentials window whenever this object
        // is the data interface it checks.
        return false;
    }

    @Override
    public String beginSession(boolean forceNew) throws DataInterfaceException, Exception {
        //dummy session cookie because this interface is unauthenticated
        return "NO-COOKIE";
    }

    @Override
    public void login(String username, String password) throws DataInterfaceException, Exception {}

    @Override
    public boolean resumeSession(String sessionCookie) throws DataInterfaceException, Exception {
        //always resume the session successful because it's just a dummy
        return true;
    }

    @Override
    public void logout() throws DataInterfaceException, Exception {}

    @Override
    public Client[] getClientList(boolean forceRefresh) throws DataInterfaceException, Exception {
        // An empty array rather than null, so callers can iterate without a null check.
        return new Client[0]; //no list to return
    }

    @Override
    public SessionInfo getSessionInfo() throws DataInterfaceException, Exception {
        // Callers must handle a null result here.
        return null; //no session data
    }

    @Override
    public String uploadFile(final byte[] fileData, final String fileName, final Client client) throws DataInterfaceException, Exception {
        // A one-element array lets the anonymous callback store its result where uploadFile can
        // read it after runCredentialsInput returns; it stays null when no link was found or the
        // callback never set it.
        final String[] outputValue = new String[1];
        // The client's ID is only the default shown in the window's client-number field; the
        // callback receives whatever number the user confirmed, and that number is what goes into
        // the form.
        TempLoginWindow.runCredentialsInput(client.CLIENT_ID, new TempLoginCallback() {
            // Runs on the login window's worker thread, not the caller's. Exceptions other than
            // UnsupportedEncodingException, including the DataInterfaceException from
            // checkExceptions, propagate to the window, which shows an error and lets the user
            // retry.
            public void callback(byte[] usernameBytes, byte[] passwordBytes, long clientNumber) throws Exception {
                try {
                    //build the request body
                    MultipartBody multipart = new MultipartBody();
                    multipart.addField("form-data", "act", "extqikup");
                    // The credentials arrive as raw UTF-8 bytes from the window, never as Strings,
                    // so they can be zeroed once the request has been sent.
                    multipart.addBytesField("form-data", "usn", usernameBytes);
                    multipart.addBytesField("form-data", "usp", passwordBytes);
                    // The client number is sent as its decimal text; for example, 4711 becomes
                    // "4711".
                    multipart.addField("form-data", "cnu", clientNumber+"");
                    multipart.addFile("form-data", "file1", fileName, "application/octet-stream", fileData);
                    multipart.addField("form-data", "swver", QIKClient.QIK_SOFTWARE_VERSION);
                    // Operating system name with every space removed; for example, "Windows 10" is
                    // sent as "Windows10".
                    multipart.addField("form-data", "ops", System.getProperty("os.name").replaceAll(" ", ""));
                    multipart.addField("form-data", "verbose", "0");
                      
                    Hashtable<String, String> headerParams = new Hashtable<String, String>();
                    headerParams.put("Host", "www.upload-service.example");
                    headerParams.put("User-Agent", USER_AGENT);
                    // The boundary must match the one MultipartBody placed between the parts, or
                    // the server cannot split the form.
                    headerParams.put("Content-Type", "multipart/form-data; boundary="+multipart.getBoundary());
                    headerParams.put("Content-Length", multipart.getBytes().length+"");
         
                    final byte[] multipartBytes = multipart.getBytes();
                    
                    //at long last, it's time to do a POST
                    HttpResponse result;
                    try {
                        URL uploadURL = new URL("https://www.upload-service.example/services/qikupload/qik_upload4.asp");
                        // If httpPost fails with anything other than HttpException, that exception
                        // leaves the callback before the buffers below are zeroed; the window's
                        // thread still zeroes the two credential arrays afterwards.
                        result = Http.httpPost(uploadURL, headerParams, multipartBytes);
                    } catch (HttpException ex) {
                        //error responses still carry data for interpretation, so instead
                        //of doing fancy error handling, we'll just use the data the
                        //HTTP POST method returns
                        result = ex.response;
                    }
                    
                    //zero out the username/password/binary data to keep credentials out of memory
                    clearBuffer(usernameBytes);
                    clearBuffer(passwordBytes);
                    // The body array also holds the credentials, so it is cleared with them.
                    // Clearing runs before the response check, so it also happens when
                    // checkExceptions throws.
                    clearBuffer(multipartBytes);
                    
                    //now look for the link in the response
                    checkExceptions(result);
                    // Reaching this line means the response contained SUCCESS=TRUE in any case,
                    // because every other response makes checkExceptions throw.
                    String responseText = new String(result.data);
                    // This search is case-sensitive, unlike checkExceptions; only an https link
                    // following a lower-case "returndata=" is taken.
                    int returnURLDeclarationStart = responseText.indexOf("returndata=https://");
                    // A success response without a link leaves the result null.
                    if(returnURLDeclarationStart < 0)
                        return; //nothing found
                    String responseUrl = responseText.substring(returnURLDeclarationStart + "returndata=".length());
                    int urlEndPos = responseUrl.indexOf("<br");
                    if(urlEndPos < 0)
                        outputValue[0] = responseUrl;
                    else
                        outputValue[0] = responseUrl.substring(0, urlEndPos);
                } catch (UnsupportedEncodingException ex) {
                    // An encoding failure is only logged; the result stays null and the window
                    // treats the call as a success.
                    ex.printStackTrace();
                }
            }
        });
        
        // Printed and returned even when it is null.
        System.out.println("Link: "+outputValue[0]);
        return outputValue[0];
    }

    @Override
    public Client getClientById(int clientId) throws DataInterfaceException, Exception {
        // Only the ID is filled in; the other three constructor arguments are null, and no lookup
        // takes place.
        return new Client(clientId, null, null, null);
    }

    @Override
    public void selectLanguage(Language language) throws DataInterfaceException, Exception {}

    @Override
    public InterfaceCapabilities getCapabilities() {
        
        //get current language data
        String language = Configuration.getLanguage();
        // Rebuilds when no language is configured (then every call rebuilds), when the language
        // differs from the cached one ignoring case, or on the first call.
        if( (language == null) || !language.equalsIgnoreCase(currentLanguage) ||
                capabilities == null) {
            
            System.out.println("Language: "+language+" / "+Localization.getLanguageCode());
            
            //regenerate info
            currentLanguage = language;
            // Looks for the manual in the localization's language code; if that file is missing,
            // the English manual is used whether or not it exists.
            File manual = new File("./docs/QIK_Manual_"+Localization.getLanguageCode()+"_2.4.pdf");
            if(!manual.exists())
                manual = new File("./docs/QIK_Manual_EN_2.4.pdf");
            
            // This value is kept only if getCanonicalPath throws.
            String helpFile = "https://help-portal.example/support";
            try {
                helpFile = "file:///"+manual.getCanonicalPath();
                char[] helpFileArray = helpFile.toCharArray();
                for(int i = 0;i < helpFileArray.length;i++)
                    if(helpFileArray[i] == '\\')
                        helpFileArray[i] = '/';
                helpFile = new String(helpFileArray);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            
            // Cached until the next language change; the last argument is the help location built
            // above.
            capabilities = new InterfaceCapabilities(false, false, false, false, 
                true, false, "upload-service.example", helpFile);
        }
        
        return capabilities;
    }

    @Override
    public Client addNewClient(Client newClient) throws DataInterfaceException, Exception {
        // No client is created; callers get null.
        return null;
    }

    @Override
    public void removeClient(Client client) throws DataInterfaceException, Exception {}

    /**
     * Overwrites the array in place, so the caller's array is zeroed too; it is used for the
     * credential and body buffers.
     */
    private void clearBuffer(byte[] data) {
        for(int i = 0;i < data.length;i++)
            data[i] = 0;
    }
    
    /**
     * Turns an upload response into either a normal return or a DataInterfaceException. The whole
     * text is upper-cased once, so every marker matches case-insensitively. SUCCESS=TRUE is
     * checked first and wins even if failure markers also appear; script runtime error text is
     * checked next and reported with the full response.
     */
    private void checkExceptions(HttpResponse response) throws DataInterfaceException {
        String responseUppercase = new String(response.data).toUpperCase();
        if(responseUppercase.contains("SUCCESS=TRUE"))
            return;
        else if(responseUppercase.contains("MICROSOFT VBSCRIPT RUNTIME"))
            throw new DataInterfaceException(DataInterfaceExceptionType.SERVER_ERROR, "Server Error: \n"+new String(response.data));
        
        //map exception messages to exception objects
        ExceptionPrototype[] prototypes = new ExceptionPrototype[] {
            
            //invalid credentials
            new ExceptionPrototype("CHECK_CREDENTIALS_MATCH=FAIL", 
                                   DataInterfaceExceptionType.INVALID_CREDENTIALS, 
                                   "Invalid credentials"),
            new ExceptionPrototype("CHECK_CREDENTIALS=FAIL", 
                                   DataInterfaceExceptionType.INVALID_CREDENTIALS, 
                                   "Invalid credentials"),

            //referer or user agent check not passed
            new ExceptionPrototype("CHECK_REFERER_USERAGENT=FAIL",
                                   DataInterfaceExceptionType.INVALID_REFERER_OR_USERAGENT, 
                                   "Invalid referer or user agent"),

            //not in the white list of allowed actions
            new ExceptionPrototype("CHECK_ACTIONS=FAIL", 
                                   DataInterfaceExceptionType.INVALID_ACTION, 
                                   "Invalid action"),

            //no SSL
            new ExceptionPrototype("CHECK_SSL=FAIL", 
                                   DataInterfaceExceptionType.SSL_ERROR, 
                                   "SSL Error"),

            //A param is missing
            new ExceptionPrototype("CHECK_REQUIRED_PARAMETERS=FAIL", 
                                   DataInterfaceExceptionType.MISSING_PARAMETER, 
                                   "One or more required parameters are missing"),

            //Invalid client number
            new ExceptionPrototype("CHECK_CLIENT_NUMBER_PRESENT=FAIL", 
                                   DataInterfaceExceptionType.INVALID_CLIENT_NUM, 
                                   "The specified client number does not exist"),

            //Not a *.CRW file
            new ExceptionPrototype("CHECK_FILETYPE_IS_CRW=FAIL", 
                                   DataInterfaceExceptionType.INVALID_FILE, 
                                   "File type is not CRW"),

            //file size not ok for this file type
            new ExceptionPrototype("CHECK_FILESIZE=FAIL", 
                                   DataInterfaceExceptionType.INVALID_FILE, 
                                   "File size is not valid for this type"),

            //wrong number of uploaded files
            new ExceptionPrototype("CHECK_NUMBER_OF_FILES=FAIL", 
                                   DataInterfaceExceptionType.INVALID_FILE, 
                                   "Incorrect number of files"),

            //file content check failed
            new ExceptionPrototype("CHECK_UPLOADLINE1=FAIL", 
                                   DataInterfaceExceptionType.INVALID_FILE, 
                                   "File contents are not valid for this type"),

            //invalid filename
            new ExceptionPrototype("CHECK_FILENAME=FAIL", 
                                   DataInterfaceExceptionType.INVALID_FILE, 
                                   "Invalid file name"),

            //Upload directory issues
            new ExceptionPrototype("CHECK_UPLOAD_DIRECTORY=FAIL", 
                                   DataInterfaceExceptionType.SERVER_ERROR, 
                                   "Error during file upload"),

            //moving the uploaded file failed
            new ExceptionPrototype("CHECK_UPLOADFILNAMEOK_MOVECRW=FAIL", 
                                   DataInterfaceExceptionType.SERVER_ERROR, 
                                   "Error during file upload"),

            //data not OK!
            new ExceptionPrototype("CRW_INSERT_EEGX=FAIL", 
                                   DataInterfaceExceptionType.INVALID_RESULTS, 
                                   "The results file contains errors and cannot be interpreted")
        
        };

        // The raw response of every failed upload goes to standard error before the markers are
        // searched.
        System.err.println(new String(response.data));
        //search for known failure markers
        for(ExceptionPrototype prototype : prototypes) {
            // Prototypes are tried in array order and the first whose marker appears is thrown, so
            // a response with several markers reports only the earliest one listed; if none
            // matches, the result is UNKNOWN_ERROR with the raw text.
            if( prototype.shouldThrow(responseUppercase) ) {
                throw prototype.getException();
            }
        }

        //unrecognized response
        throw new DataInterfaceException(DataInterfaceExceptionType.UNKNOWN_ERROR, 
                "Unknown error! Response text: \n"+new String(response.data));        
    }
    
}
