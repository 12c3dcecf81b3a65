/*
 * Immutable flags and page strings describing what a data interface supports, such as
 * SUPPORTS_ADD_REMOVE_CLIENTS, which callers check before adding or removing clients.
 * TallaNexWebAgent.getCapabilities builds a new one on each call. The constructor's arguments
 * follow the order in which the fields are declared.
 */
package net.tallanex.qik.onlinedatainterface;

/**
 * Object describing the ways in which a {@link DataInterface} is unique/different when compared to other {@link DataInterface}s.
 *
 */
public class InterfaceCapabilities {

	public final boolean 
		HAS_ACCOUNTS, 
		SUPPORTS_ADD_REMOVE_CLIENTS,
		SUPPORTS_CLIENT_LIST, 
		HAS_RESULTS_PAGE, 
		CAN_UPLOAD, 
		USES_INTERNAL_BROWSER;
	
	public final String HOME_PAGE;
	public final String HELP_PAGE;
	
	public InterfaceCapabilities(
			boolean hasAccounts, 
			boolean supportsAddAndRemovingClients,
			boolean supportsClientList,
			boolean hasResultsPage, 
			boolean canUpload, 
			boolean usesInternalBrowser,
			String homePage,
			String helpPage) {
		HAS_ACCOUNTS = hasAccounts;
		SUPPORTS_ADD_REMOVE_CLIENTS = supportsAddAndRemovingClients;
		SUPPORTS_CLIENT_LIST = supportsClientList;
		HAS_RESULTS_PAGE = hasResultsPage;
		CAN_UPLOAD = canUpload;
		USES_INTERNAL_BROWSER = usesInternalBrowser;
		HOME_PAGE = homePage;
		HELP_PAGE = helpPage;
	}

	
}
