/*
 * Encodes fixed-size numbers and length-prefixed strings into an internal buffer in big- or
 * little-endian order, using the same layout that FastInputStreamHelper reads. Each typed write
 * fills a reused scratch array and passes it to writeBytes, which copies byte by byte and writes
 * the whole buffer to the stream as soon as it becomes full. Bytes still pending reach the stream
 * only through flush. Because close only closes the stream, callers must call flush before close.
 */
package me.privario.faststreams;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

public class FastOutputStreamHelper {
	/**
	 * Buffer size for the two constructors that take no size argument.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 65536;
	
	private final OutputStream STREAM;
	private final ByteOrder BYTE_ORDER;
	
	private final byte[] BYTES_1 = new byte[1];
	private final byte[] BYTES_2 = new byte[2];
	private final byte[] BYTES_3 = new byte[3];
	private final byte[] BYTES_4 = new byte[4];
	private final byte[] BYTES_8 = new byte[8];
	
	public int MaxStringLength = Integer.MAX_VALUE;
	
	/**
	 * Holds the pending bytes, and BufferPosition counts them; after any write returns, the count
	 * is below the buffer length because it resets to zero when the buffer is full.
	 */
	private final byte[] OUT_BUFFER;
	private int BufferPosition = 0;
	
	/**
	 * Without an order flag, values are written big-endian.
	 */
	public FastOutputStreamHelper(OutputStream stream) {
		this.STREAM = stream;
		this.BYTE_ORDER = ByteOrder.BIG_ENDIAN;
		this.OUT_BUFFER = new byte[FastOutputStreamHelper.DEFAULT_BUFFER_SIZE];
	}
	
	public FastOutputStreamHelper(OutputStream stream, boolean littleEndian) {
		this.STREAM = stream;
		this.BYTE_ORDER = littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
		this.OUT_BUFFER = new byte[FastOutputStreamHelper.DEFAULT_BUFFER_SIZE];
	}
	
	public FastOutputStreamHelper(OutputStream stream, boolean littleEndian, int bufferSize) {
		this.STREAM = stream;
		this.BYTE_ORDER = littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
		this.OUT_BUFFER = new byte[bufferSize];
	}
	
	public void setMaxStringLength(int limit) {
		this.MaxStringLength = limit;
	}
	
	/**
	 * For example, with a 4-byte buffer and 10 input bytes, the buffer is written out after the
	 * 4th and 8th bytes, and 2 bytes are left pending.
	 */
	public void writeBytes(byte[] bytes) throws IOException {
		for (int i = 0; i < bytes.length; i ++) {
			this.OUT_BUFFER[this.BufferPosition] = bytes[i];
			this.BufferPosition ++;
			
			if (this.BufferPosition == this.OUT_BUFFER.length) {
				this.STREAM.write(this.OUT_BUFFER);
				this.BufferPosition = 0;
			}
		}
	}
	
	/**
	 * Copies bytes[offset] through bytes[offset + length - 1], with the same write-out whenever
	 * the buffer fills.
	 */
	public void writeBytes(byte[] bytes, int offset, int length) throws IOException {
		int limit = offset + length;
		for (int i = offset; i < limit; i ++) {
			this.OUT_BUFFER[this.BufferPosition] = bytes[i];
			this.BufferPosition ++;
			
			if (this.BufferPosition == this.OUT_BUFFER.length) {
				this.STREAM.write(this.OUT_BUFFER);
				this.BufferPosition = 0;
			}
		}
	}
	
	public void writeByte(byte input) throws IOException {
		this.BYTES_1[0] = input;
		this.writeBytes(this.BYTES_1);
	}
	
	public void writeShort(short input) throws IOException {
		if (this.BYTE_ORDER == ByteOrder.BIG_ENDIAN) {
			// The short is widened with sign extension, but the byte cast keeps only bits 8 to 15,
			// so the extension has no effect.
			this.BYTES_2[0] = (byte) (input >>> 8);
			this.BYTES_2[1] = (byte) input;
		} else {
			this.BYTES_2[1] = (byte) (input >>> 8);
			this.BYTES_2[0] = (byte) input;
		}
		
		this.writeBytes(this.BYTES_2);
	}
	
	public void writeInt24(int input) throws IOException {
		if (input < 0) {
			// Negative values are moved into 0..16777215 by adding 2^24; for example, -1 becomes
			// 16777215 and is written FF FF FF, which readInt24 turns back into -1. Only the low
			// three bytes are written.
			input += 16777216;
		}
		if (this.BYTE_ORDER == ByteOrder.BIG_ENDIAN) {
			this.BYTES_3[0] = (byte) (input >>> 16);
			this.BYTES_3[1] = (byte) (input >>> 8);
			this.BYTES_3[2] = (byte) input;
		} else {
			this.BYTES_3[2] = (byte) (input >>> 16);
			this.BYTES_3[1] = (byte) (input >>> 8);
			this.BYTES_3[0] = (byte) input;
		}
		
		this.writeBytes(this.BYTES_3);
	}
	
	public void writeInt(int input) throws IOException {
		if (this.BYTE_ORDER == ByteOrder.BIG_ENDIAN) {
			this.BYTES_4[0] = (byte) (input >>> 24);
			this.BYTES_4[1] = (byte) (input >>> 16);
			this.BYTES_4[2] = (byte) (input >>> 8);
			this.BYTES_4[3] = (byte) input;
		} else {
			this.BYTES_4[3] = (byte) (input >>> 24);
			this.BYTES_4[2] = (byte) (input >>> 16);
			this.BYTES_4[1] = (byte) (input >>> 8);
			this.BYTES_4[0] = (byte) input;
		}
		
		this.writeBytes(this.BYTES_4);
	}
	
	public void writeLong(long input) throws IOException {
		if (this.BYTE_ORDER == ByteOrder.BIG_ENDIAN) {
			this.BYTES_8[0] = (byte) (input >>> 56);
			this.BYTES_8[1] = (byte) (input >>> 48);
			this.BYTES_8[2] = (byte) (input >>> 40);
			this.BYTES_8[3] = (byte) (input >>> 32);
			this.BYTES_8[4] = (byte) (input >>> 24);
			this.BYTES_8[5] = (byte) (input >>> 16);
			this.BYTES_8[6] = (byte) (input >>> 8);
			this.BYTES_8[7] = (byte) input;
		} else {
			this.BYTES_8[7] = (byte) (input >>> 56);
			this.BYTES_8[6] = (byte) (input >>> 48);
			this.BYTES_8[5] = (byte) (input >>> 40);
			this.BYTES_8[4] = (byte) (input >>> 32);
			this.BYTES_8[3] = (byte) (input >>> 24);
			this.BYTES_8[2] = (byte) (input >>> 16);
			this.BYTES_8[1] = (byte) (input >>> 8);
			this.BYTES_8[0] = (byte) input;
		}
		
		this.writeBytes(this.BYTES_8);
	}
	
	public void writeFloat(float input) throws IOException {
		// The raw bit form keeps NaN payloads exactly, and the byte order matches writeInt.
		this.writeInt(Float.floatToRawIntBits(input));
	}
	
	public void writeDouble(double input) throws IOException {
		this.writeLong(Double.doubleToRawLongBits(input));
	}
	
	public void writeRawString(String input) throws IOException {
		// Writes the platform-default-charset bytes with no length prefix, so the reader must know
		// the byte count another way.
		this.writeBytes(input.getBytes());
	}
	
	public void writeString(String input) throws IOException {
		// The length is written as the byte count plus one; zero marks a null string
		if (input == null) {
			this.writeInt(0);
			return;
		}
		// The empty check counts chars; for any other string the limit below applies to the
		// encoded byte count, which can exceed the char count.
		if (input.length() == 0) {
			this.writeInt(1);
			return;
		}
		
		byte[] bytes = input.getBytes();
		if (bytes.length > this.MaxStringLength) {
			throw new IOException("String length too large: " + bytes.length);
		}
		
		// For example, "abc" is written as the int 4 followed by its three bytes.
		this.writeInt(bytes.length + 1);
		this.writeBytes(bytes);
	}
	
	public void flush() throws IOException {
		// Writes only the pending part of the buffer, then flushes the wrapped stream.
		this.STREAM.write(this.OUT_BUFFER, 0, this.BufferPosition);
		this.BufferPosition = 0;
		this.STREAM.flush();
	}
	
	public void close() throws IOException {
		this.STREAM.close();
	}
}
