package com.galrodor.map.geomap.util.io;

/**
 * This class implements methods used to parse binary files.
 *
 */
public abstract class ByteReader
{
	byte[] buffer = null;

	/*! Creates instance.
 	*/
	public ByteReader() {
		// Scratch buffer reused by every readX call, so each result overwrites the last.
		buffer = new byte[8];
	}

	/*! Reads bytes into buffer.
	*	Should call <code>read()</code> until all requested bytes was obtained or declare EOF
	*	and return number of bytes read...
	*   \param buffer	Buffer that receives the bytes read.
	*	\param offset	Offset to first byte in buffer.
	*	\param bytes	Number of bytes to read.
	*   \return			Number of bytes read.
	*   \exception		IOException If IO has a problem.
	*/
	public abstract int read(byte[] buffer, int offset, int bytes) throws java.io.IOException;

	/*! Reads unsigned byte.
	*   \return Unsigned byte.
	*   \exception		IOException If IO has a problem.
	*/
	public int readUnsignedByte() throws java.io.IOException {
		if (read(buffer, 0, 1) < 1) throw new java.io.EOFException();
		// The mask keeps the value in 0..255 instead of sign-extending bytes at or above 0x80.
		return buffer[0]&0xff;
	}

	/*! Reads an int (big-endian).
	*   \return Integer.
	*   \exception IOException If IO has a problem.
	*/
	public int readInt() throws java.io.IOException {
		if (read(buffer, 0, 4) < 4) throw new java.io.EOFException();
		// Big-endian: bytes 12 34 56 78 hex give 0x12345678.
		return ((buffer[0]&0xff)<<24)
				| ((buffer[1]&0xff)<<16)
				| ((buffer[2]&0xff)<<8)
				| (buffer[3]&0xff);
	}

	/*! Seeks to specified position.
	*   \param 	pos Position to seek to.
	*   \throws IOException Thrown when seek fails.
	*/
	abstract public void seek(int pos) throws java.io.IOException;

	abstract public int position();

	abstract public int length();

	public void close() {
	}

}
