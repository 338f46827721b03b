/*
 * Reads and writes variable-length integers and length-prefixed strings directly on a ByteBuffer's
 * buf array and pos cursor. Each byte carries 7 bits with the high bit set on every byte but the
 * last, most significant group first, which is the reverse of StreamVarInt's order, so data
 * written by one cannot be read by the other. Signed values are zigzag-mapped, with the sign in
 * the lowest bit. Readers advance buffer.pos past what they consume, and callers must make sure
 * the whole value is present in buf.
 */
package com.galrodor.map.geomap.varint;

import com.galrodor.map.geomap.util.ByteBuffer;
import com.galrodor.map.geomap.util.holder.CharArrayHolder;
import com.galrodor.map.geomap.util.io.ByteReader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class BufferVarInt
{
	public static void writeUnsignedInt(ByteBuffer buffer, int nr)
	{
		// find starting bit
		int pos = 0;
		// This counts the 7-bit groups above the lowest one. For 300, one shift leaves 2 and the
		// next leaves 0, so pos is 7 and the bytes written are 0x82 and then 0x2C.
		int temp = nr;
		while ((temp >>>= 7) != 0)
			pos += 7;
		
		// write bytes
		while (true)
		{
			// get 7bit at pos
			int b = (nr >>> pos) & 0x7F;
			
			if (pos == 0)
			{
				buffer.writeRawByte(b);
				break;
			}
			else
			{
				buffer.writeRawByte(b | 0x80);
				pos -= 7;
			}
		}
	}
	
	
	public static void writeSignedInt(ByteBuffer buffer, int nr)
	{
		int unr;
		// Zigzag mapping sends 3 to 6 and -3 to ~(-6) = 5, so small negative numbers stay short.
		if (nr >= 0)
			unr = (nr << 1);
		else
			unr = ~(nr << 1);
		
		writeUnsignedInt(buffer, unr);
	}
	

	public static int readUnsignedInt(ByteBuffer buffer)
	{
		int r = 0;
		
		while (true)
		{
			// A byte with its high bit set arrives sign-extended, but the masks with 0x7F and 0x80
			// make that harmless.
			int ba = buffer.buf[buffer.pos++];
			// Earlier groups are more significant, so the value so far shifts up before each new
			// group: 0x82, 0x2C gives (2<<7)|44 = 300.
			r = (r << 7) | (ba & 0x7F);
			
			if ((ba & 0x80) != 0x80)
				break;
		}
		
		return r;
	}
	
	
	public static int readSignedInt(ByteBuffer buffer)
	{
		int r = 0;
		
		while (true)
		{
			int ba = buffer.buf[buffer.pos++];
			r = (r << 7) | (ba & 0x7F);
			
			if ((ba & 0x80) != 0x80)
				break;
		}
		
		// An odd value is negative; the unsigned shift keeps the top bit from spreading, so 5
		// decodes to ~2 = -3.
		if ((r & 0x1) == 0x1)
			return ~(r >>> 1); 
		else
			return (r >>> 1);
	}
	
	
	public static long readUnsignedLong(ByteBuffer buffer)
	{
		long r = 0;
		
		while (true)
		{
			int ba = buffer.buf[buffer.pos++];
			r = (r << 7) | (ba & 0x7F);
			
			if ((ba & 0x80) != 0x80)
				break;
		}
		
		return r;
	}
	
	
	public static long readSignedLong(ByteBuffer buffer)
	{
		long r = 0;
		
		while (true)
		{
			int ba = buffer.buf[buffer.pos++];
			r = (r << 7) | (ba & 0x7F);
			
			if ((ba & 0x80) != 0x80)
				break;
		}
		
		if ((r & 0x1) == 0x1)
			return ~(r >>> 1); 
		else
			return (r >>> 1);
	}
	
	
	public static String readString(ByteBuffer buffer)
	{
		try
		{
			// read size
			int sz = 0;
			while (true)
			{
				int ba = buffer.buf[buffer.pos++];
				sz = (sz << 7) | (ba & 0x7F);
				if ((ba & 0x80) != 0x80)
					break;
			}
			
			// read and UTF-8 decode
			String text = new String(buffer.buf, buffer.pos, sz, "UTF-8");
			buffer.pos += sz;
			return text;
		}
		catch (UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	
	public static String readUtf8String(ByteBuffer buffer, CharArrayHolder holder)
	{
		int sz = 0;
		while (true)
		{
			int ba = buffer.buf[buffer.pos++];
			sz = (sz << 7) | (ba & 0x7F);
			if ((ba & 0x80) != 0x80)
				break;
		}

		// A length that went negative from overflowed varint bits, or one that runs past the end
		// of buf, is rejected before any decoding.
		if (sz < 0 || sz > buffer.buf.length - buffer.pos)
			throw new IndexOutOfBoundsException("invalid string length " + sz);

		// The holder's char array is reused and grows only when too small. sz chars always
		// suffice, because no UTF-8 sequence yields more chars than bytes (4 bytes give 2 chars).
		char chars[] = holder.chars;
		if (chars.length < sz)
		{
			chars = new char[sz];
			holder.chars = chars;
		}
		
		byte bytes[] = buffer.buf;
		int pos = buffer.pos;
		int endpos = pos + sz;
		int len = 0;
		
		while (pos < endpos)
		{
			if ((bytes[pos] & 0x80) == 0)
			{
				// single byte char
				chars[len++] = ((char)bytes[pos]);
				pos += 1;
			}
			else if ((bytes[pos] & 0xE0) == 0xC0)
			{
				// two byte char
				chars[len++] = ((char)(
						((bytes[pos] & 0x1F) << 6)
						| ((bytes[pos + 1] & 0x3F))
						));
				pos += 2;
			}
			else if ((bytes[pos] & 0xF0) == 0xE0)
			{
				// three byte char
				chars[len++] = ((char)(
						((bytes[pos] & 0xF) << 12)
						| ((bytes[pos + 1] & 0x3F) << 6)
						| ((bytes[pos + 2] & 0x3F))
						));
				pos += 3;
			}
			else if ((bytes[pos] & 0xF8) == 0xF0)
			{
				// four byte char, stored as a surrogate pair
				int cp = (((bytes[pos] & 0x7) << 18)
						| ((bytes[pos + 1] & 0x3F) << 12)
						| ((bytes[pos + 2] & 0x3F) << 6)
						| ((bytes[pos + 3] & 0x3F))
						) - 0x10000;
				chars[len++] = ((char)(0xD800 + ((cp >>> 10) & 0x3FF)));
				chars[len++] = ((char)(0xDC00 + (cp & 0x3FF)));
				pos += 4;
			}
			else
			{
				// invalid byte sequence
				pos++;
				continue;
			}
		}
		
		buffer.pos = pos;
		
		return new String(chars, 0, len);
	}
	
	
	public static void skipString(ByteBuffer buffer)
	{
		int sz = 0;
		while (true)
		{
			int ba = buffer.buf[buffer.pos++];
			sz = (sz << 7) | (ba & 0x7F);
			if ((ba & 0x80) != 0x80)
				break;
		}
		// Skips the string bytes without decoding them, leaving pos on the next value.
		buffer.pos += sz;
	}
	
	
	public static int readUnsignedIntFromStream(ByteReader reader) throws IOException
	{
		int r = 0;
		
		while (true)
		{
			// Uses the same most-significant-first loop, taking bytes from a ByteReader instead of
			// the array.
			int ba = reader.readUnsignedByte();
			r = (r << 7) | (ba & 0x7F);
			
			if ((ba & 0x80) != 0x80)
				break;
		}
		
		return r;
	}
	
}
