package net.tallanex.qik.onlinedatainterface.eegexpertsimple;

/**
 * Callback for the user credentials input dialog
 */
public interface TempLoginCallback {
    /**
     * Implementations throw DataInterfaceException for server-reported failures; any other
     * exception is shown as a connection error.
     */
    public void callback(byte[] username, byte[] password, long clientNumber) throws Exception;
}
