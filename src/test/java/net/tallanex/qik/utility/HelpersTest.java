/*
 * Checks that FastOutputStreamHelper and FastInputStreamHelper agree in both byte orders on every
 * kind of value written. Also checks that JSONUtility converts loosely typed JSON values to the
 * requested Java type, or returns a default.
 */
package net.tallanex.qik.utility;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import me.privario.faststreams.FastInputStreamHelper;
import me.privario.faststreams.FastOutputStreamHelper;

import org.json.simple.JSONObject;
import org.junit.Test;

/** The stream helpers read back what they wrote; JSONUtility reads typed values. */
public class HelpersTest {
	@Test
	public void streamsReadBackWhatWasWritten() throws IOException {
		StringBuilder longText = new StringBuilder();
		while (longText.length() < 100000) longText.append("QIK results ");
		for (boolean littleEndian : new boolean[] { false, true }) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			FastOutputStreamHelper out = new FastOutputStreamHelper(bytes, littleEndian);
			out.writeInt(1);
			out.writeByte((byte) -7);
			out.writeShort((short) -12345);
			out.writeInt24(0x123456);
			out.writeLong(-1234567890123456789L);
			out.writeFloat(1.5f);
			out.writeDouble(-2.25e100);
			out.writeString(null);
			out.writeString("");
			out.writeString("QIK");
			out.writeString(longText.toString());
			out.flush();
			
			byte[] written = bytes.toByteArray();
			// The first value written is the int 1, so its four bytes reveal the order: the 1
			// lands in byte 0 for little-endian and in byte 3 for big-endian.
			assertEquals(littleEndian ? 1 : 0, written[0]);
			assertEquals(littleEndian ? 0 : 1, written[3]);
			FastInputStreamHelper in = new FastInputStreamHelper(new ByteArrayInputStream(written), littleEndian);
			assertEquals(1, in.readInt());
			assertEquals(-7, in.readByte());
			assertEquals(-12345, in.readShort());
			assertEquals(0x123456, in.readInt24());
			assertEquals(-1234567890123456789L, in.readLong());
			assertEquals(1.5f, in.readFloat(), 0);
			assertEquals(-2.25e100, in.readDouble(), 0);
			assertNull(in.readString());
			assertEquals("", in.readString());
			assertEquals("QIK", in.readString());
			assertEquals(longText.toString(), in.readString());
			// Every written byte has now been read back, so one more read hits the end of the
			// stream and must throw.
			assertThrows(IOException.class, in::readByte);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Test
	public void jsonValuesAreReadByType() {
		// A number is true when it is non-zero. The strings "-1" and "FALSE" are read as their
		// values, and for "maybe" and null the test expects true, which is the default passed.
		assertTrue(JSONUtility.getBoolean(2L, false));
		assertFalse(JSONUtility.getBoolean(0.0, true));
		assertTrue(JSONUtility.getBoolean("-1", false));
		assertFalse(JSONUtility.getBoolean("FALSE", true));
		assertTrue(JSONUtility.getBoolean("maybe", true));
		assertTrue(JSONUtility.getBoolean(null, true));
		// Longs narrow by keeping their low bits: 300 - 256 = 44, 70000 - 65536 = 4464, and
		// 4294967297 = 2^32 + 1 gives 1. The double 3.9 truncates to 3.
		assertEquals(44, JSONUtility.getByte(300L, (byte) 0));
		assertEquals(4464, JSONUtility.getShort(70000L, (short) 0));
		assertEquals(1, JSONUtility.getInt(4294967297L, 0));
		assertEquals(3, JSONUtility.getInt(3.9, 0));
		assertEquals(12L, JSONUtility.getLong("12", 0));
		assertEquals(2.5f, JSONUtility.getFloat(2.5, 0), 0);
		assertEquals(7.0, JSONUtility.getDouble(7L, 0), 0);
		assertEquals(9, JSONUtility.getInt(new Object(), 9));
		assertEquals("5", JSONUtility.getString(5L, null));
		assertEquals("d", JSONUtility.getString(null, "d"));
		// An unparseable string throws instead of giving the default, unlike an unsupported
		// object.
		assertThrows(NumberFormatException.class, () -> JSONUtility.getByte("x", (byte) 0));
		JSONObject json = new JSONObject();
		json.put("Language", "EN");
		// Keys match regardless of case.
		assertEquals("EN", JSONUtility.getCaseInsensitive(json, "language"));
		assertNull(JSONUtility.getCaseInsensitive(json, "cookie"));
	}
}
