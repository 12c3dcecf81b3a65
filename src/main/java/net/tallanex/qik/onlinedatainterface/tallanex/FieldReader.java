package net.tallanex.qik.onlinedatainterface.tallanex;

/**
 * Parses html responses from the server. This is terrible hack (the server API
 * responses look like an HTML version of a resource directory) but it is what it is.
 */
public class FieldReader {
    
    /**
     * Returns the text right after the first occurrence of fieldName, or null when fieldName is
     * absent; the match is case sensitive.
     */
    public static String getField(String responseText, String fieldName) {
        int fieldNameIndex = responseText.indexOf(fieldName);
        if(fieldNameIndex < 0)
            return null;
        else {
            String afterFieldName = responseText.substring(fieldNameIndex+fieldName.length());
            //terminates at first space or <
            int spaceIndex = afterFieldName.indexOf(" ");
            int lessThanIndex = afterFieldName.indexOf("<");
            // Takes the nearer of the two terminators when both exist, else whichever was found;
            // with neither, endIndex is -1 and substring throws.
            int endIndex = (spaceIndex < 0 || lessThanIndex < 0) ? 
                    Math.max(spaceIndex, lessThanIndex) : Math.min(spaceIndex, lessThanIndex);
            // Example: "sessionid=42 x" with fieldName "sessionid=" gives "42"; a terminator right
            // after the name gives an empty string.
            return afterFieldName.substring(0, endIndex);
        }
    }
}
