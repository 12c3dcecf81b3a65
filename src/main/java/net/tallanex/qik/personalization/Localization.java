/*
 * Loads translation tables from JSON files in the ./localization/ folder and serves the active
 * table through static methods. The static block registers every .json file whose top-level object
 * has a "name" string and a "lookup" object, keyed by that name, then tries to select "English
 * (US)". selectLanguage rereads the chosen file, refills the shared LOOKUP map with its
 * string-to-string entries, records the name and "code", and runs the registered callback.
 * getForKey reads only LOOKUP, so its results change when another language is selected.
 */
package net.tallanex.qik.personalization;

import java.io.File;
import java.io.FileReader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Localization {
	private static final ConcurrentHashMap<String, String> LOOKUP = new ConcurrentHashMap<String, String>();
	/**
	 * Maps a language's display name to its file. The file is parsed again on every selection.
	 */
	private static final ConcurrentHashMap<String, File> LANGUAGES = new ConcurrentHashMap<String, File>();
	
	private static String CurrentLanguageCode = null;
	private static String CurrentLanguage = null;
	
	private static Runnable OnChanged = null;
	
	static {
		File locFolder = new File("./localization/");
		if (locFolder.exists()) {
			// Files come back in no guaranteed order, so if two files share a "name" the one put
			// last wins.
			for (File lang : locFolder.listFiles()) {
				if (lang.getName().endsWith(".json")) {
					JSONParser parser = new JSONParser();
					try (FileReader reader = new FileReader(lang)) {
						Object ob = parser.parse(reader);
						if (!(ob instanceof JSONObject)) {
							System.err.println("Invalid language object in " + lang.getName() + ": " + ob.getClass().getName());
						} else {
							JSONObject json = (JSONObject) ob;
							String langName = (String) json.get("name");
							if (langName == null || json.get("lookup") == null || !(json.get("lookup") instanceof JSONObject)) {
								System.err.println("Invalid language structure in " + lang.getName());
							} else {
								LANGUAGES.put(langName, lang);
							}
						}
					} catch (Exception e) {
						System.err.println("Failed to load language file: " + lang.getName());
						e.printStackTrace();
					}
				}
			}
			// If no file declares this name, selectLanguage returns false and LOOKUP stays empty,
			// so getForKey returns every key unchanged. No callback can be registered yet at this
			// point, because calling setSelectCallback first runs this static block.
			selectLanguage("English (US)");
		} else {
			System.err.println("Localization folder does not exist, no languages loaded");
		}
	}
	
	public static String getForKey(String key) {
		if (key == null) return null;
		String val = LOOKUP.get(key);
		if (val == null) {
			System.err.println("Missing translation for key '" + key + "' in language " + CurrentLanguage);
			// Returning the key itself lets callers show something readable instead of null.
			return key;
		}
		return val;
	}
	
	public static String[] getLanguages() {
		Set<String> langs = LANGUAGES.keySet();
		return langs.toArray(new String[langs.size()]);
	}

	public static String getSelectedLanguage() {
		return CurrentLanguage;
	}
	
	public static void setSelectCallback(Runnable onChange) {
		OnChanged = onChange;
	}
	
	public static String getLanguageCode() {
		// This is null until a selection succeeds, and also when the selected file has no "code"
		// entry.
		if (CurrentLanguageCode == null) return null;
		return CurrentLanguageCode.toUpperCase();
	}
	
	public static boolean selectLanguage(String language) {
		File file = LANGUAGES.get(language);
		if (file == null) {
			System.err.println("Unknown language: " + language);
			return false;
		}
		JSONParser parser = new JSONParser();
		try (FileReader reader = new FileReader(file)) {
			// The structure was checked at startup, but the file is read again here. If it has
			// changed, a failed cast is caught below and the old table stays in place.
			JSONObject json = (JSONObject) parser.parse(reader);
			JSONObject lookup = (JSONObject) json.get("lookup");
			Set<Object> keySet = lookup.keySet();
			// The map is cleared only after a successful parse, so a parse error keeps the
			// previous language. Readers on other threads can see a partly filled table while the
			// loop runs.
			LOOKUP.clear();
			for (Object key : keySet) {
				if (!(key instanceof String)) {
					System.err.println("Invalid key type: " + key.getClass().getName());
				} else {
					Object val = lookup.get(key);
					// Entries whose values are not strings, such as numbers or nested objects, are
					// skipped, and lookups for those keys fall back to the key.
					if (!(val instanceof String)) {
						System.err.println("Invalid value type: " + (val == null ? "null" : val.getClass().getName()));
					} else {
						LOOKUP.put((String) key, (String) val);
					}
				}
			}
			CurrentLanguageCode = (String) json.get("code");
			CurrentLanguage = language;
			if (OnChanged != null)
				OnChanged.run();
			return true;
		} catch (Exception e) {
			System.err.println("Error while switching language to " + language);
			e.printStackTrace();
		}
		return false;
	}
}
