package com.galrodor.map.geomap.util.io;

/**
 * This class reads from a RandomAccessFile.
 *
 */
public class RandomAccessFileReader extends ByteReader
{
	java.io.File file = null;
	java.io.RandomAccessFile raf = null;

	public RandomAccessFileReader(java.io.File file) throws java.io.FileNotFoundException {
		this.file = file;
		// Opens read-only; throws FileNotFoundException if the file cannot be opened.
		this.raf = new java.io.RandomAccessFile(file, "r");
	}

	/*! Accessor for file source.
	*   \return File identifying file source.
	*/
	public java.io.File getFile() { return file; }

	/*! Reads bytes into buffer.
	*   Will call <code>RandomAccessFile.read()</code> until all
	*   requested bytes are read or EOF is reached.
	*   \param buffer	Buffer that receives the bytes read.
	*	\param offset	Offset to first byte in buffer.
	*	\param bytes	Number of bytes to read.
	*   \return			Number of bytes read.
	*   \exception		IOException If IO has a problem.
	*/
	public int read(byte[] buffer, int offset, int bytes) throws java.io.IOException {
		int c = 0;
		while(c<bytes) {
			// A single read may return fewer bytes, so the loop continues until all arrive or EOF.
			int r = raf.read(buffer, offset+c, bytes-c);
			// At EOF returns the count so far, which can be less than requested.
			if(r<0) return c;
			c += r;
		}
		return c;
	}

	public void seek(int pos) throws java.io.IOException {
		raf.seek(pos);
	}

	/**
	 * Returns -1 if the length cannot be read; the length is narrowed to int.
	 */
	public int length() {
		try {
			return (int)raf.length();
		} catch(java.io.IOException x) {
			x.printStackTrace();
			return -1;
		}
	}

	public int position() {
		try {
			return (int)raf.getFilePointer();
		} catch(java.io.IOException x) {
			x.printStackTrace();
			return -1;
		}
	}

	public void close() {
		try {
			// raf is nulled after closing, so a later read or seek throws NullPointerException.
			raf.close(); raf = null;
		} catch(java.io.IOException x) {
			x.printStackTrace();
		}
	}
}
