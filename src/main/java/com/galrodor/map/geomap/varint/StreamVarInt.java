/*
 * Writes varints and UTF-8 strings into a ByteBuffer and reads them back from an InputStream,
 * least significant 7-bit group first, in LEB128 order. Signed values use the same zigzag mapping
 * as BufferVarInt. Stream readers throw EOFException when the stream ends in the middle of a
 * value.
 */
package com.galrodor.map.geomap.varint;

import com.galrodor.map.geomap.util.ByteBuffer;

import java.io.EOFException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class StreamVarInt
{
	public static void writeUnsignedInt(ByteBuffer buffer, int nr)
	{
		// write bytes
		while (true)
		{
			// get 7bit to write
			int b = nr & 0x7F;
			// The low group goes first: 300 writes 0xAC (44 with the continuation bit) and then
			// 0x02.
			nr >>>= 7;
			
			if (nr == 0)
			{
				buffer.writeRawByte(b);
				break;
			}
			else
				buffer.writeRawByte(b | 0x80);
		}
	}
	
	
	public static void writeSignedInt(ByteBuffer buffer, int nr)
	{
		int unr;
		if (nr >= 0)
			unr = (nr << 1);
		else
			unr = ~(nr << 1);
		
		writeUnsignedInt(buffer, unr);
	}
	
	
	/**
	 * The unsigned shift makes negative longs end after at most 10 bytes instead of looping
	 * forever.
	 */
	public static void writeUnsignedLong(ByteBuffer buffer, long nr)
	{
		// write bytes
		while (true)
		{
			// get 7bit to write
			int b = (int)(nr & 0x7F);
			nr >>>= 7;
			
			if (nr == 0)
			{
				buffer.writeRawByte(b);
				break;
			}
			else
				buffer.writeRawByte(b | 0x80);
		}
	}
	
	
	public static void writeSignedLong(ByteBuffer buffer, long nr)
	{
		long unr;
		if (nr >= 0)
			unr = (nr << 1);
		else
			unr = ~(nr << 1);
		
		writeUnsignedLong(buffer, unr);
	}
	
	
	public static void writeString(ByteBuffer buffer, String text)
	{
		// The prefix is the UTF-8 byte count, which can exceed text.length() for non-ASCII text.
		try
		{
			// UTF-8 encode text
			byte utf8Text[] = text.getBytes("UTF-8");
			
			// write text length
			writeUnsignedInt(buffer, utf8Text.length);
			
			// write text
			buffer.writeBytes(utf8Text);
		}
		catch (UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	public static int readUnsignedInt(InputStream stream) throws java.io.IOException
	{
		int r = 0;
		int sft = 0;
		
		while (true)
		{
			int ba = stream.read();
			if (ba < 0)
					throw new EOFException();
			
			// Each new group lands above the ones already read, at 0, 7, 14 bits and so on.
			r = r | ((ba & 0x7F) << sft);
			sft += 7;
			
			if ((ba & 0x80) == 0)
				break;
		}
		
		return r;
	}
	
	
	public static int readSignedInt(InputStream stream) throws java.io.IOException
	{
		int r = readUnsignedInt(stream);
		
		if ((r & 0x1) == 0x1)
			return ~(r >>> 1); 
		else
			return (r >>> 1);
	}
	
	
	public static long readUnsignedLong(InputStream stream) throws java.io.IOException
	{
		long r = 0;
		int sft = 0;
		
		while (true)
		{
			// Reading the byte as a long makes the shift a 64-bit one, so groups at 35 bits and
			// above are not lost.
			long ba = stream.read();
			if (ba < 0)
					throw new EOFException();
			
			r = r | ((ba & 0x7F) << sft);
			sft += 7;
			
			if ((ba & 0x80) == 0)
				break;
		}
		
		return r;
	}
	
	
	public static long readSignedLong(InputStream stream) throws java.io.IOException
	{
		long r = readUnsignedLong(stream);
		
		if ((r & 0x1) == 0x1)
			return ~(r >>> 1); 
		else
			return (r >>> 1);
	}
	
	
	public static String readString(InputStream stream) throws java.io.IOException
	{
		try
		{
			// read size
			int sz = readUnsignedInt(stream);
			// A length becomes negative when the decoded varint sets the top bit.
			if (sz < 0)
				throw new java.io.IOException("invalid string length " + sz);
			
			// read bytes, growing with the data actually present
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(Math.min(sz, 4096));
			byte chunk[] = new byte[Math.min(sz, 4096)];
			int remaining = sz;
			while (remaining > 0)
			{
				// read may return fewer bytes than requested, so the loop repeats until remaining
				// reaches 0.
				int len = stream.read(chunk, 0, Math.min(chunk.length, remaining));
				
				if (len < 0)
					throw new EOFException();
				else
				{
					out.write(chunk, 0, len);
					remaining -= len;
				}
			}
			
			return new String(out.toByteArray(), "UTF-8");
		}
		catch (UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
}
