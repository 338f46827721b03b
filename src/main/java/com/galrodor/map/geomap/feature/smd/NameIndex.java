/*
 * Reads a name directory from a byte source and keeps one entry per name in a hashtable keyed by
 * that name. The constructor reads the index at once, so the source must be positioned at the
 * index's length prefix. A static table, built once when the class loads, folds characters below
 * 1024 to lowercase unaccented forms using the pairs listed below.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.util.io.ByteReader;
import com.galrodor.map.geomap.util.ByteBuffer;
import com.galrodor.map.geomap.varint.BufferVarInt;

import java.io.IOException;
import java.util.Hashtable;

public class NameIndex {
	ByteReader source;
	int baseOffset = 0;
	Hashtable names = new Hashtable();

	// pairs of (character, replacement) for folding accented and special characters
	static char[] accentPairs = null;
	// lookup table mapping each character to its folded lowercase form
	static final char[] foldedChars;

	static {
		accentPairs = new char[] {
			'^', ' ',
			'_', ' ',
			'`', ' ',
			'\u00a0', ' ',
			'\u00a8', ' ',
			'\u00aa', 'a',
			'\u00af', ' ',
			'\u00b2', '2',
			'\u00b3', '3',
			'\u00b4', ' ',
			'\u00b5', '\u03bc',
			'\u00b8', ' ',
			'\u00b9', '1',
			'\u00ba', 'o',
			'\u00bc', '1',
			'\u00bd', '1',
			'\u00be', '3',
			'\u00c0', 'A',
			'\u00c1', 'A',
			'\u00c2', 'A',
			'\u00c3', 'A',
			'\u00c4', 'A',
			'\u00c5', 'A',
			'\u00c7', 'C',
			'\u00c8', 'E',
			'\u00c9', 'E',
			'\u00ca', 'E',
			'\u00cb', 'E',
			'\u00cc', 'I',
			'\u00cd', 'I',
			'\u00ce', 'I',
			'\u00cf', 'I',
			'\u00d1', 'N',
			'\u00d2', 'O',
			'\u00d3', 'O',
			'\u00d4', 'O',
			'\u00d5', 'O',
			'\u00d6', 'O',
			'\u00d9', 'U',
			'\u00da', 'U',
			'\u00db', 'U',
			'\u00dc', 'U',
			'\u00dd', 'Y',
			'\u00e0', 'a',
			'\u00e1', 'a',
			'\u00e2', 'a',
			'\u00e3', 'a',
			'\u00e4', 'a',
			'\u00e5', 'a',
			'\u00e7', 'c',
			'\u00e8', 'e',
			'\u00e9', 'e',
			'\u00ea', 'e',
			'\u00eb', 'e',
			'\u00ec', 'i',
			'\u00ed', 'i',
			'\u00ee', 'i',
			'\u00ef', 'i',
			'\u00f1', 'n',
			'\u00f2', 'o',
			'\u00f3', 'o',
			'\u00f4', 'o',
			'\u00f5', 'o',
			'\u00f6', 'o',
			'\u00f9', 'u',
			'\u00fa', 'u',
			'\u00fb', 'u',
			'\u00fc', 'u',
			'\u00fd', 'y',
			'\u015f', 's',
			'\u1ea4', '\u00c2',
			'\u1ea5', '\u00e2',
			'\u1ea6', '\u00c2',
			'\u1ea7', '\u00e2'
		};
		// The table starts as the identity mapping. Pairs whose source character is 1024 or above,
		// such as the last four, are skipped by the bound check.
		foldedChars = new char[1024];
		for (char ch = 0; ch < foldedChars.length; ch++) {
			foldedChars[ch] = ch;
		}
		for (char pi = 0; pi < accentPairs.length; pi += 2) {
			char from = accentPairs[pi];
			if (from < foldedChars.length) {
				foldedChars[from] = accentPairs[pi + 1];
			}
		}
		for (char ch = 0; ch < foldedChars.length; ch++) {
			char lower = Character.toLowerCase(ch);
			if (lower < foldedChars.length) {
				foldedChars[ch] = foldedChars[lower];
			}
			else {
				foldedChars[ch] = Character.toLowerCase(foldedChars[ch]);
			}
		}
		// These are set after the lowercase pass, so these separators stay mapped to a space.
		foldedChars['#'] = ' ';
		foldedChars['-'] = ' ';
		foldedChars['/'] = ' ';
	}

	public NameIndex(ByteReader source, int base) throws IOException {
		this.source = source;
		baseOffset = base;
		readIndex();
	}

	protected void readIndex() throws IOException {
		int indexLength = BufferVarInt.readUnsignedIntFromStream(source);
		ByteBuffer block = new ByteBuffer(indexLength);
		block.readFully(source, indexLength);
		// Record offsets count from the reader position just after the index block. With the block
		// ending at 100 and record lengths of 10 then 20, the entries get offsets 100 and 110.
		int offset = source.position();
		// Entries are read until the block is used up; each one is a name, an index and a record
		// length.
		while(block.pos < indexLength) {
			String name = BufferVarInt.readString(block);
			int index = BufferVarInt.readUnsignedInt(block);
			int recLength = BufferVarInt.readUnsignedInt(block);
			NameEntry entry = new NameEntry();
			entry.name = name;
			entry.index = index;
			entry.offset = offset;
			offset += recLength;
			// A repeated name replaces the earlier entry, but the earlier record length has
			// already advanced the offset.
			names.put(entry.name, entry);
		}
	}
}
