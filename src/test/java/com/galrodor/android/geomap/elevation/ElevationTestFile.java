package com.galrodor.android.geomap.elevation;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Test data writer: builds a file in the container that ElevationFileLoader reads (see its
 * javadoc), with tiles coded as HeightDecoder decodes them.
 */
public class ElevationTestFile
{
	/** Height in metres at a world position. */
	public interface Heights
	{
		double at(double wx, double wy);
	}

	public int magic = ElevationFileLoader.MAGIC;
	public int version = ElevationFileLoader.VERSION;
	public double x, y, dx, dy;
	public int minLevel, maxLevel, tileWidth, tileHeight, gridLeft, gridRight;
	/** Coded tiles by key, written in key order. */
	public final Map<Long, byte[]> tiles = new TreeMap<>();

	public ElevationTestFile(double x, double y, double dx, double dy, int minLevel, int maxLevel,
			int tileWidth, int tileHeight, int gridLeft, int gridRight)
	{
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;
		this.minLevel = minLevel;
		this.maxLevel = maxLevel;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.gridLeft = gridLeft;
		this.gridRight = gridRight;
	}

	public int columns(int level)
	{
		return gridLeft << level;
	}

	public int rows(int level)
	{
		return gridRight << level;
	}

	/** Same numbering as layout.street.tile.TileCache.tileKey with zoom factor 2. */
	public long key(int level, int tx, int ty)
	{
		long cols = columns(level);
		return tx + ty * cols + (cols * rows(level) - (long)gridLeft * gridRight) / 3;
	}

	/** World x of sample column gx (over the whole level): the engine reads cell gx at sx = gx. */
	public double sampleX(int level, double gx)
	{
		return x + gx * dx / (columns(level) * tileWidth);
	}

	/** World y of sample row gy: row 0 lies on the edge y+dy. */
	public double sampleY(int level, double gy)
	{
		return y + dy - gy * dy / (rows(level) * tileHeight);
	}

	/** Heights of one tile, row-major, row 0 north, each h rounded to whole metres. */
	public short[] tileHeights(int level, int tx, int ty, Heights h)
	{
		short[] heights = new short[tileWidth * tileHeight];
		for(int r = 0; r < tileHeight; r++)
			for(int c = 0; c < tileWidth; c++)
				heights[r * tileWidth + c] = (short)Math.round(h.at(
						sampleX(level, tx * tileWidth + c), sampleY(level, ty * tileHeight + r)));
		return heights;
	}

	public void addTile(int level, int tx, int ty, Heights h)
	{
		tiles.put(key(level, tx, ty), encode(tileHeights(level, tx, ty, h), 1));
	}

	/** Adds every tile of every level from minLevel to maxLevel. */
	public void addAll(Heights h)
	{
		for(int level = minLevel; level <= maxLevel; level++)
			for(int ty = 0; ty < rows(level); ty++)
				for(int tx = 0; tx < columns(level); tx++)
					addTile(level, tx, ty, h);
	}

	public File write(File file) throws IOException
	{
		try(DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
		{
			out.writeInt(magic);
			out.writeInt(version);
			out.writeDouble(x);
			out.writeDouble(y);
			out.writeDouble(dx);
			out.writeDouble(dy);
			out.writeInt(minLevel);
			out.writeInt(maxLevel);
			out.writeInt(tileWidth);
			out.writeInt(tileHeight);
			out.writeInt(gridLeft);
			out.writeInt(gridRight);
			out.writeInt(tiles.size());
			for(Map.Entry<Long, byte[]> e : tiles.entrySet())
			{
				out.writeLong(e.getKey());
				out.writeInt(e.getValue().length);
				out.write(e.getValue());
			}
		}
		return file;
	}

	/**
	 * Codes heights/multiplier for HeightDecoder: byte 0 = multiplier, then per value the delta to
	 * the previous one (start 0) as nibbles, high nibble first: n = delta+3 for -3..4; two nibbles
	 * delta+183 (128..239) for -55..56; else 15 and four nibbles of the 16-bit delta.
	 */
	public static byte[] encode(short[] heights, int multiplier)
	{
		List<Integer> nibbles = new ArrayList<>();
		int last = 0;
		for(short h : heights)
		{
			int v = h / multiplier;
			int d = v - last;
			last = v;
			if(d >= -3 && d <= 4)
				nibbles.add(d + 3);
			else if(d >= -55 && d <= 56)
			{
				nibbles.add((d + 183) >> 4);
				nibbles.add((d + 183) & 0xF);
			}
			else
			{
				nibbles.add(15);
				for(int s = 12; s >= 0; s -= 4)
					nibbles.add((d >> s) & 0xF);
			}
		}
		byte[] data = new byte[1 + (nibbles.size() + 1) / 2];
		data[0] = (byte)multiplier;
		for(int i = 0; i < nibbles.size(); i++)
			data[1 + i / 2] |= (byte)(nibbles.get(i) << ((i % 2 == 0) ? 4 : 0));
		return data;
	}
}
