/*
 * Parses a server reply into rows of key/value pairs. The body is split on "<br>", and the data
 * line (marked by the given prefix plus "=") and the legend line (marked "Legend=") are found. The
 * legend supplies the column names, and each ";"-separated data row becomes a CSVObject keyed by
 * them. All parsing happens in the constructor, and malformed input raises RuntimeException;
 * getObjects returns the finished list.
 */
package net.tallanex.qik.onlinedatainterface.tallanex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class EEGX_CSVReader {

	private final List<CSVObject> OBJECTS;
	
	public static class CSVObject {
		private final Hashtable<String, String> VALUES;
		
		public CSVObject() {
			VALUES = new Hashtable<>();
		}
		
		protected void put(String key, String value) {
			// putIfAbsent keeps the first value when the legend repeats a column name.
			VALUES.putIfAbsent(key, value);
		}
		
		public String get(String key) {
			return VALUES.get(key);
		}
	}
	
	protected EEGX_CSVReader(String body, final String csvStart) {
		String[] lines = body.split("<br>");
		
		String linestart = csvStart + "=";
		String dataLine = null;
		String legendLine = null;
		
		// A later line containing a marker replaces an earlier one, so the last match wins.
		for (String s : lines) {
			if (s.indexOf(linestart) >= 0)
				dataLine = s;
			if (s.indexOf("Legend=") >= 0)
				legendLine = s;
		}
		
		// The two hold the same reference only when both markers were found on one line, since
		// each was taken from the same array element; the two parts are then cut apart by
		// position.
		if (dataLine == legendLine) {
			final int dataLocation = dataLine.indexOf(linestart);
			final int legendLocation = legendLine.indexOf("Legend=");
			
			if (legendLocation > dataLocation) {
				// Legend goes after
				dataLine = dataLine.substring(dataLocation + linestart.length(), legendLocation);
				legendLine = legendLine.substring(legendLocation + "Legend=".length());
			}
			else {
				// Legend goes before
				legendLine = legendLine.substring(legendLocation + "Legend=".length(), dataLocation);
				dataLine = dataLine.substring(dataLocation + linestart.length());
			}
		}
		
		// String.split drops trailing empty pieces, so a legend ending in ";" still yields one
		// piece: "Legend=a,b;returndata=1,2" gives legend "a,b;", which splits to ["a,b"], and
		// data "1,2".
		String[] splitLegendLines = legendLine.split(";");
		if (splitLegendLines.length != 1)
			throw new RuntimeException(
					"WARNING: CSV Legend contained an incorrect " + 
					"number of lines: " + splitLegendLines.length);
		
		String[] legend = splitLegendLines[0].split(",");
		
		OBJECTS = new ArrayList<>();
		String[] dataLines = dataLine.split(";");
		
		for (int rownum = 0; rownum < dataLines.length; ++rownum) {
			String dline = dataLines[rownum];
			String[] split = dline.split(",");
			
			if (split.length != legend.length)
				throw new RuntimeException(
						"CSV data doesn't match legend on line " + 
						(rownum + 1));
			
			CSVObject obj = new CSVObject();
			for (int i = 0; i < split.length; ++i)
				obj.put(legend[i], split[i]);
			
			OBJECTS.add(obj);
		}
	}
	
	public List<CSVObject> getObjects() {
		return OBJECTS;
	}
	
}
