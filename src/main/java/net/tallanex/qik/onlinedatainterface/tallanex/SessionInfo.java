/*
 * Holds the fields of one session info response as immutable public values, set once in the
 * constructor and stored exactly as passed, without any checks.
 */
package net.tallanex.qik.onlinedatainterface.tallanex;

/**
 * Represent a complete session info response from the server
 */
public class SessionInfo {
    
    public final int codepage, lcid, sessionid, timeout;
    public final String username;
    public final boolean authenticated;
    public SessionInfo(int codepage, int lcid, int sessionid, int timeout, String username, boolean authenticated) {
        this.codepage = codepage;
        this.lcid = lcid;
        this.sessionid = sessionid;
        this.timeout = timeout;
        this.username = username;
        this.authenticated = authenticated;
    }
    
}
