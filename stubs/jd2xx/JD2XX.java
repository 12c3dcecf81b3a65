/*
 * Stand-in for FTDI's JD2XX library (the Java wrapper of its USB serial driver) and for the QIK
 * device behind it: neither the driver nor a QIK exists on these machines. Only the members that
 * QIKDevice calls are here, and the QIK's answers follow what QIKDevice expects of it.
 *
 * The system property jd2xx.device names a text file. While that file exists one QIK is plugged in;
 * removing or renaming it unplugs the QIK. The file is the QIK's memory when the port is opened:
 * key=value lines for its two-letter registers, "serial" (the USB serial number), "id1" to "id3"
 * (the three lines "id" answers) and "results" (the results memory in hex). What the program sets
 * later stays in this object's memory only.
 */
package jd2xx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class JD2XX {
	/** One enumerated USB serial device. */
	public static class DeviceInfo {
		public int id;
		public int location;
		public String serial;
	}
	
	private static final int QIK_ID = -1092288496;
	private static final int QIK_LOCATION = 0x1011;
	private static final int SEQUENCE_MEMORY = 1024;
	private static final int BLOCK_SIZE = 32;
	
	private final Map<String, String> MEMORY = new HashMap<String, String>();
	private byte[] Sequence = new byte[SEQUENCE_MEMORY];
	private byte[] Results = new byte[0];
	
	private final ByteArrayOutputStream COMMAND = new ByteArrayOutputStream();
	private final ByteArrayOutputStream ANSWERS = new ByteArrayOutputStream();
	private int AnswerPosition = 0;
	
	private boolean IsOpen = false;
	private int ReadTimeout = 0;
	
	/** Blocks of a sequence upload still to come after "ts0"; 0 outside an upload. */
	private int UploadBlocksLeft = 0;
	private int UploadBlock = 0;
	
	private static File deviceFile() {
		String path = System.getProperty("jd2xx.device");
		return path == null ? null : new File(path);
	}
	
	private static Map<String, String> readDeviceFile(File file) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		for (String line : Files.readAllLines(file.toPath())) {
			int split = line.indexOf('=');
			if (split > 0) {
				values.put(line.substring(0, split).trim(), line.substring(split + 1));
			}
		}
		return values;
	}
	
	public synchronized int createDeviceInfoList() throws IOException {
		File file = deviceFile();
		return (file != null && file.exists()) ? 1 : 0;
	}
	
	public synchronized DeviceInfo getDeviceInfoDetail(int index) throws IOException {
		if (index != 0 || createDeviceInfoList() == 0) {
			throw new IOException("no such device");
		}
		DeviceInfo info = new DeviceInfo();
		info.id = QIK_ID;
		info.location = QIK_LOCATION;
		info.serial = readDeviceFile(deviceFile()).get("serial");
		return info;
	}
	
	public synchronized void openByLocation(int location) throws IOException {
		if (IsOpen) {
			throw new IOException("device already opened");
		}
		if (location != QIK_LOCATION || createDeviceInfoList() == 0) {
			throw new IOException("device not found");
		}
		MEMORY.clear();
		MEMORY.putAll(readDeviceFile(deviceFile()));
		Sequence = new byte[SEQUENCE_MEMORY];
		Results = fromHex(MEMORY.containsKey("results") ? MEMORY.get("results").trim() : "");
		clearBuffers();
		UploadBlocksLeft = 0;
		IsOpen = true;
	}
	
	public synchronized void close() throws IOException {
		IsOpen = false;
		clearBuffers();
		UploadBlocksLeft = 0;
	}
	
	private void checkOpen() throws IOException {
		if (!IsOpen) {
			throw new IOException("device not opened");
		}
	}
	
	public synchronized void resetDevice() throws IOException {
		checkOpen();
	}
	
	/**
	 * These port settings only check that the port is open and ignore their arguments, unlike the
	 * D2XX driver, which applies them to the device.
	 */
	public synchronized void setBaudRate(int baudRate) throws IOException {
		checkOpen();
	}
	
	public synchronized void setDataCharacteristics(int dataBits, int stopBits, int parity) throws IOException {
		checkOpen();
	}
	
	public synchronized void setFlowControl(int flowControl, int xon, int xoff) throws IOException {
		checkOpen();
	}
	
	public synchronized void setTimeouts(int readTimeout, int writeTimeout) throws IOException {
		checkOpen();
		ReadTimeout = readTimeout;
	}
	
	/** Drops pending answers and any half-received command. */
	public synchronized void purge(int mask) throws IOException {
		checkOpen();
		// The mask is ignored here and both directions are cleared, unlike the D2XX driver, which
		// purges only the receive and/or transmit buffer the mask selects.
		clearBuffers();
	}
	
	private void clearBuffers() {
		COMMAND.reset();
		ANSWERS.reset();
		AnswerPosition = 0;
	}
	
	public synchronized int write(byte[] data) throws IOException {
		checkOpen();
		for (byte b : data) {
			if (UploadBlocksLeft > 0) {
				receiveSequenceByte(b);
			} else if (b == '\r') {
				execute(new String(COMMAND.toByteArray()));
				COMMAND.reset();
			} else {
				COMMAND.write(b);
			}
		}
		notifyAll();
		return data.length;
	}
	
	public synchronized int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}
	
	/** Returns what the QIK has answered, or 0 once the read timeout passes with nothing pending. */
	public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
		checkOpen();
		long deadline = System.currentTimeMillis() + ReadTimeout;
		// This returns as soon as any bytes are pending, even fewer than length, unlike the D2XX
		// read, which waits until length bytes arrive or the timeout passes.
		while (ANSWERS.size() == AnswerPosition) {
			long wait = deadline - System.currentTimeMillis();
			if (wait <= 0) {
				return 0;
			}
			try {
				wait(wait);
			} catch (InterruptedException e) {
				throw new IOException("interrupted");
			}
			checkOpen();
		}
		byte[] pending = ANSWERS.toByteArray();
		int n = Math.min(length, pending.length - AnswerPosition);
		System.arraycopy(pending, AnswerPosition, buffer, offset, n);
		AnswerPosition += n;
		if (AnswerPosition == ANSWERS.size()) {
			ANSWERS.reset();
			AnswerPosition = 0;
		}
		return n;
	}
	
	private void answer(String line) {
		answer(line.getBytes());
		ANSWERS.write('\r');
	}
	
	private void answer(byte[] bytes) {
		ANSWERS.write(bytes, 0, bytes.length);
	}
	
	private void execute(String command) {
		if (command.startsWith("x") || command.equals("zz")) {
			return; // Display commands and the reset answer nothing.
		}
		if (command.equals("id")) {
			answer(MEMORY.get("id1"));
			answer(MEMORY.get("id2"));
			answer(MEMORY.get("id3"));
			return;
		}
		if (command.equals("tx")) {
			answer(Sequence);
			byte[] results = new byte[Math.max(0, Integer.parseInt(MEMORY.get("tm")) - SEQUENCE_MEMORY)];
			System.arraycopy(Results, 0, results, 0, Math.min(Results.length, results.length));
			answer(results);
			return;
		}
		if (command.equals("ts0") && MEMORY.containsKey("te")) {
			// A new sequence follows in 32-byte blocks; it replaces the old results.
			UploadBlocksLeft = (Integer.parseInt(MEMORY.get("te")) + 16) / 64 + 1;
			UploadBlock = 0;
			MEMORY.put("tm", "" + SEQUENCE_MEMORY);
			Results = new byte[0];
			return;
		}
		String name = command.substring(0, Math.min(2, command.length()));
		String value = command.substring(name.length());
		if (value.endsWith("\0")) {
			value = value.substring(0, value.length() - 1);
		}
		if (name.length() < 2 || !MEMORY.containsKey(name)) {
			answer("NOK");
		} else if (value.isEmpty()) {
			answer(MEMORY.get(name));
		} else {
			MEMORY.put(name, value);
			answer("OK");
		}
	}
	
	private void receiveSequenceByte(byte b) {
		COMMAND.write(b);
		if (COMMAND.size() < BLOCK_SIZE) {
			return;
		}
		byte[] block = COMMAND.toByteArray();
		COMMAND.reset();
		System.arraycopy(block, 0, Sequence, UploadBlock * BLOCK_SIZE, BLOCK_SIZE);
		UploadBlock++;
		UploadBlocksLeft--;
		// The QIK sends no OK for the last block when te % 64 is 48 or more, then one for the whole.
		if (UploadBlocksLeft > 0 || Integer.parseInt(MEMORY.get("te")) % 64 < 48) {
			answer("OK");
		}
		if (UploadBlocksLeft == 0) {
			answer("OK");
		}
	}
	
	private static byte[] fromHex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
