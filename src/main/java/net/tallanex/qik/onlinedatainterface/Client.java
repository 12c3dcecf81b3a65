/*
 * Immutable record of one client's id, name, gender and date-of-birth text; the second constructor
 * copies everything but the id from another client.
 */
package net.tallanex.qik.onlinedatainterface;

/**
 * Representation of a single client.
 *
 */
public class Client {
	public final long CLIENT_ID;
	public final String NAME;
	public final String GENDER;
	public final String DATE_OF_BIRTH;
	
	public Client(long clientid, String name, String gender, String dob) {
		CLIENT_ID = clientid;
		NAME = name;
		GENDER = gender;
		DATE_OF_BIRTH = dob;
	}
	
	public Client(long newclientid, Client other) {
		CLIENT_ID = newclientid;
		NAME = other.NAME;
		GENDER = other.GENDER;
		DATE_OF_BIRTH = other.DATE_OF_BIRTH;
	}
	
}
