/*
 * Reads fixed-size binary numbers and length-prefixed strings from a wrapped InputStream, in big-
 * or little-endian order fixed at construction. Every read goes through readBytes, which loops
 * until the target array is full and throws at end of stream, and the bytes are then assembled
 * into the result. The per-width scratch arrays and Build fields are shared by all calls on an
 * instance, so each call overwrites what the previous one left. readString reads an int prefix and
 * passes the byte count to readRawString, which limits how much it allocates before the bytes
 * arrive.
 */
package me.privario.faststreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FastInputStreamHelper {
	/**
	 * Strings of up to this many bytes are read into one exact-size array, and longer ones are
	 * read in pieces of this size.
	 */
	private static final int READ_CHUNK_SIZE = 65536;
	
	private final InputStream STREAM;
	/**
	 * Holds the inverse of the constructor's littleEndian flag; true means the most significant
	 * byte comes first.
	 */
	private final boolean BIG_ENDIAN;
	
	/**
	 * Scratch arrays, one per value width, are reused by every read so numeric reads allocate
	 * nothing; the array returned by readBytes(BYTES1) is overwritten by the next readByte.
	 */
	private final byte[] BYTES1 = new byte[1];
	private final byte[] BYTES2 = new byte[2];
	private final byte[] BYTES3 = new byte[3];
	private final byte[] BYTES4 = new byte[4];
	private final byte[] BYTES8 = new byte[8];
	
	/**
	 * Only readString checks this byte limit; readRawString reads any count it is given.
	 */
	public int MaxStringLength = Integer.MAX_VALUE;
	
	/**
	 * Progress of the current readBytes loop, kept in fields and reset at the start of each call.
	 */
	private int Remaining;
	private int Position;
	private short BuildShort;
	private int BuildInt;
	private long BuildLong;
	
	public FastInputStreamHelper(InputStream stream, boolean littleEndian) {
		this.STREAM = stream;
		this.BIG_ENDIAN = !littleEndian;
	}
	
	public void setMaxStringLength(int limit) {
		this.MaxStringLength = limit;
	}
	
	/**
	 * Fills the whole array and returns that same array, calling read repeatedly because one read
	 * may return fewer bytes than asked; an empty array returns at once without touching the
	 * stream.
	 */
	public byte[] readBytes(byte[] output) throws IOException {
		this.Remaining = output.length;
		this.Position = 0;
		while (this.Remaining > 0) {
			int nRead = this.STREAM.read(output, this.Position, this.Remaining);
			// A negative count means the stream ended before the array was full, and the bytes
			// already read stay in the array.
			if (nRead < 0) {
				throw new IOException("End of stream");
			}
			this.Position += nRead;
			this.Remaining -= nRead;
		}
		return output;
	}
	
	public byte readByte() throws IOException {
		return this.readBytes(this.BYTES1)[0];
	}
	
	public short readShort() throws IOException {
		this.readBytes(this.BYTES2);
		
		if (this.BIG_ENDIAN) {
			// The widened byte is sign-extended, so masking with 0xFF keeps only its 8 bits; for
			// example, bytes 0x12, 0x34 give 0x1234.
			this.BuildShort = this.BYTES2[0];
			this.BuildShort &= 0xFF;
			// The compound shift narrows back to short, so a high byte of 0xFF makes the result
			// negative, for example FF FE gives -2.
			this.BuildShort <<= 8;
			this.BuildShort |= this.BYTES2[1] & 0xFF;
			return this.BuildShort;
		}
		
		// In little-endian order the second byte is the high byte, so the same steps run with the
		// indices swapped.
		this.BuildShort = this.BYTES2[1];
		this.BuildShort &= 0xFF;
		this.BuildShort <<= 8;
		this.BuildShort |= this.BYTES2[0] & 0xFF;
		return this.BuildShort;
	}
	
	public int readInt24() throws IOException {
		this.readBytes(this.BYTES3);
		
		if (this.BIG_ENDIAN) {
			this.BuildInt = this.BYTES3[0];
			this.BuildInt &= 0xFF;
			this.BuildInt <<= 8;
			this.BuildInt |= this.BYTES3[1] & 0xFF;
			this.BuildInt <<= 8;
			this.BuildInt |= this.BYTES3[2] & 0xFF;
		} else {
			this.BuildInt = this.BYTES3[2];
			this.BuildInt &= 0xFF;
			this.BuildInt <<= 8;
			this.BuildInt |= this.BYTES3[1] & 0xFF;
			this.BuildInt <<= 8;
			this.BuildInt |= this.BYTES3[0] & 0xFF;
		}
		
		// Sign-extend the 24-bit value
		if (this.BuildInt >= 8388608) {
			// The three bytes fill only the low 24 bits, so values of 2^23 or more are moved down
			// by 2^24; for example, FF FF FF is 16777215 and becomes -1, while 7F FF FF stays
			// 8388607.
			this.BuildInt -= 16777216;
		}
		return this.BuildInt;
	}
	
	/**
	 * No sign fix is needed here because the top byte's high bit lands in bit 31 of the int.
	 */
	public int readInt() throws IOException {
		this.readBytes(this.BYTES4);
		
		if (this.BIG_ENDIAN) {
			this.BuildInt = this.BYTES4[0];
			this.BuildInt &= 0xFF;
			this.BuildInt <<= 8;
			this.BuildInt |= this.BYTES4[1] & 0xFF;
			this.BuildInt <<= 8;
			this.BuildInt |= this.BYTES4[2] & 0xFF;
			this.BuildInt <<= 8;
			this.BuildInt |= this.BYTES4[3] & 0xFF;
			return this.BuildInt;
		}
		
		this.BuildInt = this.BYTES4[3];
		this.BuildInt &= 0xFF;
		this.BuildInt <<= 8;
		this.BuildInt |= this.BYTES4[2] & 0xFF;
		this.BuildInt <<= 8;
		this.BuildInt |= this.BYTES4[1] & 0xFF;
		this.BuildInt <<= 8;
		this.BuildInt |= this.BYTES4[0] & 0xFF;
		return this.BuildInt;
	}
	
	public long readLong() throws IOException {
		this.readBytes(this.BYTES8);
		
		if (this.BIG_ENDIAN) {
			this.BuildLong = this.BYTES8[0];
			this.BuildLong &= 0xFF;
			this.BuildLong <<= 8;
			this.BuildLong |= this.BYTES8[1] & 0xFF;
			this.BuildLong <<= 8;
			this.BuildLong |= this.BYTES8[2] & 0xFF;
			this.BuildLong <<= 8;
			this.BuildLong |= this.BYTES8[3] & 0xFF;
			this.BuildLong <<= 8;
			this.BuildLong |= this.BYTES8[4] & 0xFF;
			this.BuildLong <<= 8;
			this.BuildLong |= this.BYTES8[5] & 0xFF;
			this.BuildLong <<= 8;
			this.BuildLong |= this.BYTES8[6] & 0xFF;
			this.BuildLong <<= 8;
			this.BuildLong |= this.BYTES8[7] & 0xFF;
			return this.BuildLong;
		}
		
		this.BuildLong = this.BYTES8[7];
		this.BuildLong &= 0xFF;
		this.BuildLong <<= 8;
		this.BuildLong |= this.BYTES8[6] & 0xFF;
		this.BuildLong <<= 8;
		this.BuildLong |= this.BYTES8[5] & 0xFF;
		this.BuildLong <<= 8;
		this.BuildLong |= this.BYTES8[4] & 0xFF;
		this.BuildLong <<= 8;
		this.BuildLong |= this.BYTES8[3] & 0xFF;
		this.BuildLong <<= 8;
		this.BuildLong |= this.BYTES8[2] & 0xFF;
		this.BuildLong <<= 8;
		this.BuildLong |= this.BYTES8[1] & 0xFF;
		this.BuildLong <<= 8;
		this.BuildLong |= this.BYTES8[0] & 0xFF;
		return this.BuildLong;
	}
	
	/**
	 * Reinterprets the four bytes as IEEE 754 float bits, so the float follows the same byte-order
	 * setting as readInt.
	 */
	public float readFloat() throws IOException {
		return Float.intBitsToFloat(this.readInt());
	}
	
	public double readDouble() throws IOException {
		return Double.longBitsToDouble(this.readLong());
	}
	
	public String readRawString(int nBytes) throws IOException {
		if (nBytes <= FastInputStreamHelper.READ_CHUNK_SIZE) {
			// new String(byte[]) decodes with the platform default charset, so the writer must use
			// the same one.
			return new String(this.readBytes(new byte[nBytes]));
		}
		// Larger strings are collected as the bytes arrive rather than allocated up front
		ByteArrayOutputStream collected = new ByteArrayOutputStream(FastInputStreamHelper.READ_CHUNK_SIZE);
		// Each read asks for at most min(left, 65536) bytes, so it never reads past the string;
		// for example, 100000 bytes ask for 65536 and then 34464, or more rounds if a read returns
		// less.
		byte[] chunk = new byte[FastInputStreamHelper.READ_CHUNK_SIZE];
		int left = nBytes;
		while (left > 0) {
			int nRead = this.STREAM.read(chunk, 0, Math.min(left, chunk.length));
			if (nRead < 0) {
				throw new IOException("End of stream");
			}
			collected.write(chunk, 0, nRead);
			left -= nRead;
		}
		return new String(collected.toByteArray());
	}
	
	public String readString() throws IOException {
		// The stored length is the byte count plus one; zero marks a null string
		int length = this.readInt() - 1;
		if (length == -1) {
			return null;
		}
		if (length == 0) {
			return "";
		}
		if (length > this.MaxStringLength) {
			throw new IOException("String length too large: " + length);
		}
		if (length < 0) {
			// The message shows the raw prefix, so a prefix of -5 is reported as -5 rather than as
			// the derived -6.
			throw new IOException("String length is negative: " + (length + 1));
		}
		return this.readRawString(length);
	}
	
	/**
	 * Closes the wrapped stream itself.
	 */
	public void close() throws IOException {
		this.STREAM.close();
	}
}
