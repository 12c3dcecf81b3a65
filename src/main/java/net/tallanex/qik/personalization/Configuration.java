/*
 * Holds the program's settings in static fields shared by the whole process and moves them to and
 * from one JSON object on disk. loadConfigurations first resets every field to its default and
 * then overwrites only what the file supplies, so absent keys or a failed read leave defaults.
 * saveConfigurations writes all five fields back. The latest-tests map is keyed by device serial
 * and holds the id of the last downloaded test.
 */
package net.tallanex.qik.personalization;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import net.tallanex.qik.utility.JSONUtility;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The user's settings, kept in config.json in the working directory. Setters change only memory;
 * saveConfigurations writes the file.
 */
public class Configuration {
	/**
	 * Relative path, so the file is looked up in the process's working directory.
	 */
	private static final File CONFIG_FILE = new File("./config.json");
	
	private static final int DEFAULT_PORT = 36912;
	private static final int DEFAULT_BRIGHTNESS = 10;
	
	/**
	 * Static, so every caller sees a setter's change at once, before any save.
	 */
	private static int DualRunPreventionPort = DEFAULT_PORT;
	private static String Language = null;
	private static String SessionCookie = null;
	private static int StatusBrightness = DEFAULT_BRIGHTNESS;
	private static JSONObject LatestTests = new JSONObject();
	
	/**
	 * A missing or unreadable file gives the defaults.
	 */
	public static void loadConfigurations() {
		// Resetting first keeps values from an earlier load from surviving when the file lacks a
		// key or fails to parse.
		DualRunPreventionPort = DEFAULT_PORT;
		Language = null;
		SessionCookie = null;
		StatusBrightness = DEFAULT_BRIGHTNESS;
		LatestTests = new JSONObject();
		if (!CONFIG_FILE.exists()) {
			System.out.println("No configuration file, using defaults");
			return;
		}
		// Any exception lands in the catch, including the ClassCastException when the top-level
		// JSON is not an object.
		try (FileReader reader = new FileReader(CONFIG_FILE)) {
			JSONObject json = (JSONObject) new JSONParser().parse(reader);
			// The just-reset default is passed as the fallback.
			DualRunPreventionPort = JSONUtility.getInt(json.get("dualRunPreventionPort"), DualRunPreventionPort);
			Language = JSONUtility.getString(json.get("language"), null);
			SessionCookie = JSONUtility.getString(json.get("sessionCookie"), null);
			StatusBrightness = JSONUtility.getInt(json.get("statusBrightness"), StatusBrightness);
			// Only a JSON object replaces the map; a missing key or another type keeps the empty
			// one.
			if (json.get("latestTests") instanceof JSONObject) {
				LatestTests = (JSONObject) json.get("latestTests");
			}
		} catch (Exception e) {
			System.err.println("Failed to read configuration file, using defaults");
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void saveConfigurations() {
		// Every field is written each time, null language and cookie included, and the file is
		// replaced whole.
		JSONObject json = new JSONObject();
		json.put("dualRunPreventionPort", DualRunPreventionPort);
		json.put("language", Language);
		json.put("sessionCookie", SessionCookie);
		json.put("statusBrightness", StatusBrightness);
		json.put("latestTests", LatestTests);
		try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
			writer.write(json.toJSONString());
		} catch (Exception e) {
			System.err.println("Failed to save configuration file");
			e.printStackTrace();
		}
	}
	
	public static int getDualRunPreventionPort() {
		return DualRunPreventionPort;
	}
	
	/**
	 * Null until a language was chosen.
	 */
	public static String getLanguage() {
		return Language;
	}
	
	public static void setLanguage(String language) {
		Language = language;
	}
	
	public static String getSessionCookie() {
		return SessionCookie;
	}
	
	public static void setSessionCookie(String cookie) {
		SessionCookie = cookie;
	}
	
	public static int getStatusBrightness() {
		return StatusBrightness;
	}
	
	/**
	 * The id of the latest test downloaded from the QIK with this serial number, 0 if none.
	 */
	public static long getLatestTest(String serial) {
		// A serial never stored looks up null, with 0 passed as the fallback.
		return JSONUtility.getLong(LatestTests.get(serial), 0);
	}
	
	@SuppressWarnings("unchecked")
	public static void setLatestTestDownloaded(String serial, long testId) {
		// Replaces any earlier id for this serial; the long is boxed, and only saveConfigurations
		// puts it on disk.
		LatestTests.put(serial, testId);
	}
}
