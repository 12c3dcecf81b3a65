/*
 * Holds one test's results: text metadata, scores, the device identity strings, the sequence that
 * was run and the raw result bytes. The constructor also builds a file name from the patient ID,
 * date and time. writeToStream writes a CRLF-separated text header, then eight binary version
 * bytes, then the raw data, in that fixed order.
 */
package net.tallanex.qik;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import me.privario.faststreams.FastOutputStreamHelper;

public class QIKResults {
	public final String TEST_TIME;
	public final String TEST_DATE;
	public final String NOTES;
	public final String SOFTWARE_VERSION;
	public final String PROGRAMMING_DATE;
	public final String SERIAL_NUMBER;
	public final int PATIENT_ID;
	public final double AVG_RESPONSE_TIME_MILLIS;
	public final double STANDARD_DEVIATION_MILLIS;
	public final int COMMISSION_ERRORS;
	public final int OMISSION_ERRORS;
	public final double SCORE;
	public final TestSequence TEST_SEQUENCE;
	public final String FILE_NAME;
	private final byte[] RESULTS_DATA;
	
	public QIKResults(String testTime, String testDate, String notes, int patientID, double averageResponseTime, double standardDeviation, int commissionErrors, int omissionErrors, double score, String[] versionAndDate, byte[] data, TestSequence testSequence){
		this.TEST_TIME = testTime;
		this.TEST_DATE = testDate;
		this.NOTES = notes;
		this.PATIENT_ID = patientID;
		this.AVG_RESPONSE_TIME_MILLIS = averageResponseTime;
		this.STANDARD_DEVIATION_MILLIS = standardDeviation;
		this.COMMISSION_ERRORS = commissionErrors;
		this.OMISSION_ERRORS = omissionErrors;
		this.RESULTS_DATA = data;
		this.TEST_SEQUENCE = testSequence;
		// versionAndDate needs at least three entries: software version, programming date and
		// serial number. writeToStream reads each of them from character index 18 onward.
		this.SOFTWARE_VERSION = versionAndDate[0];
		this.PROGRAMMING_DATE = versionAndDate[1];
		this.SERIAL_NUMBER = versionAndDate[2];
		
		this.SCORE = score;
		// Example: patient 42, date "12345678" and time "0930" give "42-12.34.5678-09.30.crw".
		// substring throws if the date is shorter than 4 characters or the time shorter than 2.
		this.FILE_NAME = this.PATIENT_ID + "-" + this.TEST_DATE.substring(0,2) + "." + this.TEST_DATE.substring(2,4) + "." + this.TEST_DATE.substring(4) + "-" + this.TEST_TIME.substring(0,2) + "." + this.TEST_TIME.substring(2) + ".crw";
	}
	
	public byte[] getResultsData(){
		return Arrays.copyOf(RESULTS_DATA, RESULTS_DATA.length); // Return a copy of the results data.
	}
	
	public void writeToStream( OutputStream stream ) throws IOException {
		// The helper only flushes at the end and never closes the stream, so the caller still owns
		// it.
		FastOutputStreamHelper out = new FastOutputStreamHelper(stream);
		
		byte[] CRLF = new byte[]{'\r', '\n'};
		
		out.writeRawString( "Patient ID: " + PATIENT_ID );
		out.writeBytes(CRLF);
		out.writeRawString( "Date: " );
		// Exactly 8 date bytes and 4 time bytes are copied. Shorter strings make the copy fail.
		// The digits encode as single bytes, so byte offsets match character positions.
		byte[] dateString = TEST_DATE.getBytes();
		out.writeBytes(dateString, 0, 2);
		out.writeByte( (byte) '.' );
		out.writeBytes(dateString, 2, 2);
		out.writeByte( (byte) '.' );
		out.writeBytes(dateString, 4, 4);
		out.writeBytes(CRLF);
		out.writeRawString( "Time: " );
		byte[] timeString = TEST_TIME.getBytes();
		out.writeBytes(timeString, 0, 2);
		out.writeByte( (byte) ':' );
		out.writeBytes(timeString, 2, 2);
		out.writeBytes(CRLF);
		out.writeRawString( "Test Type: " );
		// The test type is one ASCII digit, not a number string.
		out.writeByte( TEST_SEQUENCE.isNormalTest() ? (byte) '1' : (byte) '0' );
		out.writeBytes(CRLF);
		out.writeRawString( "Test ID: " + TEST_SEQUENCE.getTestId() );
		out.writeBytes(CRLF);
		out.writeRawString( "Test Description: " );
		out.writeRawString( TEST_SEQUENCE.getName() );
		out.writeBytes(CRLF);
		out.writeRawString( "Comment: " );
		out.writeRawString( NOTES );
		out.writeBytes(CRLF);
		
		// Extract version number & programming date, each as three dot-separated numbers.
		byte[] versionData = new byte[8];
		// Example: if the text from index 18 is "1.4.7", the bytes are 1, 4 and 7. Byte.parseByte
		// throws for any part outside -128 to 127, and a part count below three throws on
		// indexing.
		String[] splitString = SOFTWARE_VERSION.substring(18).split("\\."); // Numbers start at index 18.
		versionData[0] = Byte.parseByte(splitString[0]);
		versionData[1] = Byte.parseByte(splitString[1]);
		versionData[2] = Byte.parseByte(splitString[2]);
		
		splitString = PROGRAMMING_DATE.substring(18).split("\\."); // Numbers start at index 18.
		versionData[3] = Byte.parseByte(splitString[0]);
		versionData[4] = Byte.parseByte(splitString[1]);
		versionData[5] = Byte.parseByte(splitString[2]);
		
		// Extract serial number and write it low byte first.
		int serialNumber = Integer.parseInt( SERIAL_NUMBER.substring(18) ); // Serial number is in base ten, starting at index 18.
		// Only the low 16 bits are kept, low byte first. For example, 1000 (0x03E8) gives 0xE8 and
		// then 0x03, and anything above 65535 loses its higher bits.
		versionData[6] = (byte) (0xFF & serialNumber);
		versionData[7] = (byte) (0xFF & (serialNumber >> 8));
		
		out.writeBytes(versionData);
		
		// The raw data follows straight after the eight version bytes, with no length prefix.
		out.writeBytes( RESULTS_DATA );
		out.flush();
	}
}
