/*
 * Builds a multipart request body in memory, one part at a time. Each add method encodes a part
 * that starts with the dash-boundary line and ends with CRLF, and appends it to PARTS. getBytes
 * then joins the parts in the order they were added and appends the closing delimiter. The
 * boundary is random and fixed for each instance, and getBoundary exposes it so the caller can put
 * the same value in the request's Content-Type header.
 */
package net.tallanex.qik.onlinedatainterface.http;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MultipartBody
{
	
	/**
	 * Parts are emitted in insertion order; addBytesField stores three entries per field, the
	 * other add methods one.
	 */
	private final List<byte[]> PARTS = new ArrayList<>();
	/**
	 * Field initializers run in textual order, so BOUNDARY must be declared above DASH_BOUNDARY or
	 * the latter would read "--null".
	 */
	private final String BOUNDARY = generateBoundary();
	private final String DASH_BOUNDARY = "--" + BOUNDARY;
	
	/**
	 * Produces "Boundary-" followed by 64 random decimal digits, 73 characters in all.
	 */
	private static String generateBoundary()
	{
		byte[] chars = new byte[64];
		Random rnd = new Random();
		for(int i = 0; i < chars.length; i++)
		{
			// '0' + 0..9 yields only ASCII digit bytes, so decoding them with the default charset
			// gives the same digits on any ASCII-compatible platform.
			chars[i] = (byte)('0' + rnd.nextInt(10));
		}
		
		return "Boundary-" + (new String(chars));
	}
	
	/**
	 * NAME and CONTENT are inserted verbatim without quoting or escaping; with DISPOSITION
	 * "form-data", name "a" and content "1" the part is "--Boundary-…\r\nContent-Disposition:
	 * form-data; name=\"a\"\r\n\r\n1\r\n".
	 */
	public void addField(final String DISPOSITION, final String NAME, final String CONTENT) throws UnsupportedEncodingException
	{
		PARTS.add((DASH_BOUNDARY + "\r\n" +
		"Content-Disposition: " + DISPOSITION + "; name=\"" + NAME + "\"\r\n" +
		"\r\n" +
		CONTENT + "\r\n").getBytes("UTF8"));
	}
	
	public void addBytesField(final String DISPOSITION, final String NAME, final byte[] CONTENT) throws UnsupportedEncodingException
	{
		PARTS.add((DASH_BOUNDARY + "\r\n" +
		"Content-Disposition: " + DISPOSITION + "; name=\"" + NAME + "\"\r\n" +
		"\r\n").getBytes("UTF8"));
		
		// The caller's array is stored by reference, so changes to it before getBytes show up in
		// the output.
		PARTS.add(CONTENT);
		
		PARTS.add("\r\n".getBytes("UTF8"));
	}
	
	public void addFile(final String DISPOSITION, final String FILE_FIELD, final String FILENAME, final String MIME_TYPE, final byte[] FILE_CONTENT) throws UnsupportedEncodingException
	{
		PARTS.add(concatArrays((DASH_BOUNDARY + "\r\n" +
		"Content-Disposition: " + DISPOSITION + "; name=\"" + FILE_FIELD + "\"; filename=\"" + FILENAME + "\"\r\n" +
		"Content-Type: " + MIME_TYPE + "\r\n" +
		"\r\n").getBytes("UTF8"),
		FILE_CONTENT,
		"\r\n".getBytes("UTF8")
		));
	}

	/**
	 * Sums the lengths first so the result is allocated once, then copies each array in argument
	 * order.
	 */
	private byte[] concatArrays(final byte[]... ARGS)
	{
		int bytes = 0;
		for(int i = 0; i < ARGS.length; i++)
		{
			bytes += ARGS[i].length;
		}
		
		byte[] out = new byte[bytes];
		int pos = 0;
		
		for(int arrayNum = 0; arrayNum < ARGS.length; arrayNum++)
		{
			byte[] array = ARGS[arrayNum];
		
			for(int i = 0; i < array.length; i++)
			{
				out[pos] = array[i];
				pos++;
			}
		}
		
		return out;
	}
	
	public String getBoundary()
	{
		return BOUNDARY;
	}
	
	/**
	 * Allocates the sum of all part lengths plus the closing "--boundary--\r\n" line; with no
	 * parts the result is that closing line alone.
	 */
	public byte[] getBytes()
	{
		try
		{
			byte[] enclosing = (DASH_BOUNDARY + "--\r\n").getBytes("UTF8");
			
			int bytes = enclosing.length;
			for(byte[] part : PARTS)
			{
				bytes += part.length;
			}
			byte[] individual;
			byte[] out = new byte[bytes];
			int pos = 0;
			
			for(int i = 0; i < PARTS.size(); i++)
			{
				individual = PARTS.get(i);
				for(int j = 0; j < individual.length; j++)
				{
					out[pos] = individual[j];
					pos++;
				}
			}
			
			for(int i = 0; i < enclosing.length; i++)
			{
				out[pos] = enclosing[i];
				pos++;
			}
			
			return out;
			
		}catch(IOException e)
		{
			// Reached only if the "UTF8" charset lookup throws, so callers can receive null here.
			return null;
		}
	}

}
