package com.galrodor.map.geomap.feature.smd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test data: writes SMD map files, for the SMD loader tests and for any test that needs sample map
 * data.
 *
 * <pre>
 * SmdFileWriter smd = new SmdFileWriter().precision(1e-6).bounds(10, 50, 1, 1);
 * SmdFileWriter.Record hall = smd.point("poi", 10.25, 50.5, "name", "Town Hall");
 * smd.line("road", new double[] { 10.1, 50.1, 10.4, 50.2 }, "name", "High Street");
 * smd.write(new File(dir, "town.smd"));   // hall.offset is now the feature id
 * </pre>
 *
 * Coordinates are world units; they are stored as {@code round(v / precision)} file units, negatives
 * as 32-bit wrap. Type and property names that are not listed yet are appended to the typecodes
 * and propertyNames (list index = id). By default every type gets a cell of its own (records carry
 * no type); {@link #cell} puts several types into one cell (records carry a type id). Each cell and
 * each threshold section holds one tile tree: one leaf block, or a level of inner blocks above
 * the leaves when there are more than 255 records. Version "0.3" by default; "0.2" writes the older
 * cell layout and has no merge shapes or threshold sections.
 */
public class SmdFileWriter
{
	/** Point types of a geometry (DoubleGeometry codes). */
	public static final int POINT = 1, LINE = 2, AREA = 3, AREA_PART = 4, COORD = 5;

	/** A feature record; {@code offset} is its file offset (= feature id of the first file a loader loads) once written. */
	public static class Record
	{
		public final String type;
		public long offset = -1;
		int index = -1;
		int[] pointTypes;
		long[] x, y;
		int[] ids;
		String[] properties;

		Record(String type)
		{
			this.type = type;
		}
	}

	/** A threshold section of the cell of one type: merge pieces read at request precision ≥ threshold. */
	public class Threshold
	{
		final double threshold;
		final List<Record> pieces = new ArrayList<Record>();

		Threshold(double threshold)
		{
			this.threshold = threshold;
		}

		/** A piece of the merge shape with the given index: coordinate points (type 5) with ascending ids. */
		public Threshold piece(int index, double[] xy, int[] ids)
		{
			Record piece = new Record(null);
			piece.index = index;
			piece.ids = ids;
			setPoints(piece, repeat(COORD, xy.length / 2), xy);
			pieces.add(piece);
			return this;
		}
	}

	static class Cell
	{
		final List<String> types = new ArrayList<String>();
		final List<Record> records = new ArrayList<Record>();
		final List<Threshold> thresholds = new ArrayList<Threshold>();
	}

	String magic = "SMD";
	String version = "0.3";
	double precision = 1.0;
	long[] bounds = null;
	final List<String> typecodes = new ArrayList<String>();
	final List<String> propertyNames = new ArrayList<String>();
	final List<Cell> cells = new ArrayList<Cell>();
	final Map<String, Cell> cellByType = new LinkedHashMap<String, Cell>();

	public SmdFileWriter magic(String magic)
	{
		this.magic = magic;
		return this;
	}

	public SmdFileWriter version(String version)
	{
		this.version = version;
		return this;
	}

	/** World units per file unit; set it before adding features. */
	public SmdFileWriter precision(double precision)
	{
		this.precision = precision;
		return this;
	}

	/** Header bounds in world units; without this call the bounds enclose all features. */
	public SmdFileWriter bounds(double x, double y, double dx, double dy)
	{
		bounds = new long[] { units(x), units(y), units(dx), units(dy) };
		return this;
	}

	/** One cell for these types; call before adding their features. */
	public SmdFileWriter cell(String... types)
	{
		Cell cell = new Cell();
		for (String type : types)
		{
			typeId(type);
			cell.types.add(type);
			cellByType.put(type, cell);
		}
		cells.add(cell);
		return this;
	}

	public Record point(String type, double x, double y, String... properties)
	{
		return feature(type, new int[] { POINT }, new double[] { x, y }, properties);
	}

	/** A line: type 2, then 5s. */
	public Record line(String type, double[] xy, String... properties)
	{
		int[] types = repeat(COORD, xy.length / 2);
		types[0] = LINE;
		return feature(type, types, xy, properties);
	}

	/** An area: the first ring starts with type 3, every further ring (part) with 4, the rest 5. */
	public Record area(String type, double[][] rings, String... properties)
	{
		int n = 0;
		for (double[] ring : rings)
			n += ring.length;
		int[] types = new int[n / 2];
		double[] xy = new double[n];
		int p = 0;
		for (int r = 0; r < rings.length; r++)
		{
			for (int i = 0; i < rings[r].length; i += 2, p++)
			{
				types[p] = (i == 0) ? (r == 0 ? AREA : AREA_PART) : COORD;
				xy[2 * p] = rings[r][i];
				xy[2 * p + 1] = rings[r][i + 1];
			}
		}
		return feature(type, types, xy, properties);
	}

	/** Any simple geometry: one point type per point, xy pairs in world units. */
	public Record feature(String type, int[] pointTypes, double[] xy, String... properties)
	{
		Record record = new Record(type);
		setPoints(record, pointTypes, xy);
		record.properties = properties;
		for (int i = 0; i < properties.length; i += 2)
			propertyId(properties[i]);
		cellOf(type).records.add(record);
		return record;
	}

	/** A merge shape (extra bit 0): a line whose points carry ascending ids; threshold pieces with the same index merge into it. */
	public Record mergeLine(String type, int index, double[] xy, int[] ids, String... properties)
	{
		Record record = line(type, xy, properties);
		record.index = index;
		record.ids = ids;
		return record;
	}

	/** A threshold section in the cell of this type. */
	public Threshold threshold(String type, double threshold)
	{
		Threshold section = new Threshold(threshold);
		cellOf(type).thresholds.add(section);
		return section;
	}

	public File write(File file) throws IOException
	{
		OutputStream os = new FileOutputStream(file);
		try
		{
			os.write(toBytes());
		}
		finally
		{
			os.close();
		}
		return file;
	}

	public byte[] toBytes()
	{
		boolean v3 = !version.equals("0.2");
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// header section
		ByteArrayOutputStream fields = new ByteArrayOutputStream();
		field(fields, "version", version.getBytes(StandardCharsets.US_ASCII));
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		int64le(value, Double.doubleToLongBits(precision));
		field(fields, "precision", value.toByteArray());
		long[] box = (bounds != null) ? bounds : featureBounds();
		value.reset();
		varint(value, zigzag(box[0]));
		varint(value, zigzag(box[1]));
		varint(value, box[2]);
		varint(value, box[3]);
		field(fields, "bounds", value.toByteArray());
		value.reset();
		for (String name : typecodes)
			string(value, name);
		field(fields, "typecodes", value.toByteArray());
		value.reset();
		for (String name : propertyNames)
			string(value, name);
		field(fields, "propertyNames", value.toByteArray());
		byte[] m = magic.getBytes(StandardCharsets.US_ASCII);
		out.write(m, 0, m.length);
		int32le(out, m.length + 5 + fields.size());
		out.write(1);
		out.write(fields.toByteArray(), 0, fields.size());

		// cells
		for (Cell cell : cells)
		{
			int start = out.size();
			ByteArrayOutputStream typeBlock = new ByteArrayOutputStream();
			if (v3)
			{
				varint(typeBlock, cell.types.size());
				for (String type : cell.types)
					varint(typeBlock, typeId(type));
			}
			else
			{
				int32le(typeBlock, cell.types.size());
				for (String type : cell.types)
					typeBlock.write(typeId(type));
			}
			int treeStart = start + 5 + 4 + typeBlock.size() + (v3 ? 4 : 0);
			List<Item> leaves = new ArrayList<Item>();
			for (Record record : cell.records)
				leaves.add(new Item(record, recordBytes(record, cell, v3)));
			Item tree = tree(leaves);
			tree.place(treeStart);

			// threshold sections follow the tree, chained by their absolute offsets
			List<byte[]> sections = new ArrayList<byte[]>();
			int pos = treeStart + tree.bytes.length;
			for (Threshold section : cell.thresholds)
			{
				if (!v3)
					throw new IllegalStateException("version 0.2 has no threshold sections");
				List<Item> pieces = new ArrayList<Item>();
				for (Record piece : section.pieces)
					pieces.add(new Item(piece, mergeBytes(piece)));
				Item pieceTree = tree(pieces);
				pieceTree.place(pos + 12);
				ByteArrayOutputStream s = new ByteArrayOutputStream();
				int32le(s, 0);	// next, patched below
				int64le(s, Double.doubleToLongBits(section.threshold));
				s.write(pieceTree.bytes, 0, pieceTree.bytes.length);
				sections.add(s.toByteArray());
				pos += s.size();
			}
			int end = pos;
			int next = end;
			for (int i = sections.size() - 1; i >= 0; i--)
			{
				byte[] s = sections.get(i);
				int at = end - s.length;
				put32le(s, 0, next);
				next = at;
				end = at;
			}

			int32le(out, pos);
			out.write(2);
			int32be(out, typeBlock.size());
			out.write(typeBlock.toByteArray(), 0, typeBlock.size());
			if (v3)
				int32le(out, next);
			out.write(tree.bytes, 0, tree.bytes.length);
			for (byte[] s : sections)
				out.write(s, 0, s.length);
		}
		return out.toByteArray();
	}

	/*------------------------------------------------------------------ records --*/

	byte[] recordBytes(Record record, Cell cell, boolean v3)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean merge = record.ids != null;
		if (v3)
		{
			varint(out, merge ? 1 : 0);
			if (cell.types.size() != 1)
				varint(out, typeId(record.type));
		}
		else
		{
			if (merge)
				throw new IllegalStateException("version 0.2 has no merge shapes");
			out.write(typeId(record.type));
		}
		long[] box = box(record);
		// a record whose box is a point has no geometry: the loader makes a point of the box
		if (box[0] != box[2] || box[1] != box[3])
		{
			if (merge)
			{
				byte[] shape = mergeBytes(record);
				out.write(shape, 0, shape.length);
			}
			else
				points(out, record, box, false);
		}
		String[] props = record.properties;
		out.write(props.length / 2);
		for (int i = 0; i + 1 < props.length; i += 2)
		{
			out.write(propertyId(props[i]));
			string(out, props[i + 1]);
		}
		return out.toByteArray();
	}

	byte[] mergeBytes(Record record)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		varint(out, record.index);
		points(out, record, box(record), true);
		return out.toByteArray();
	}

	/** Point count, then per point: type at each run start, zig-zag deltas from the box minimum, [id delta]. */
	void points(ByteArrayOutputStream out, Record record, long[] box, boolean withIds)
	{
		int n = record.x.length;
		varint(out, n);
		long cx = box[0], cy = box[1];
		int lastId = 0;
		for (int i = 0; i < n; i++)
		{
			if (i == 0 || record.pointTypes[i] != record.pointTypes[i - 1])
			{
				int run = 1;
				while (i + run < n && record.pointTypes[i + run] == record.pointTypes[i])
					run++;
				if (run == 1)
					out.write(record.pointTypes[i]);
				else
				{
					out.write(0x80 | record.pointTypes[i]);
					varint(out, run);
				}
			}
			varint(out, zigzag(record.x[i] - cx));
			varint(out, zigzag(record.y[i] - cy));
			cx = record.x[i];
			cy = record.y[i];
			if (withIds)
			{
				varint(out, record.ids[i] - lastId);
				lastId = record.ids[i];
			}
		}
	}

	/*--------------------------------------------------------------- tile tree --*/

	/** A child of a block: its box, its bytes, and the records at offsets inside them. */
	static class Item
	{
		long minX = Long.MAX_VALUE, minY = Long.MAX_VALUE, maxX = Long.MIN_VALUE, maxY = Long.MIN_VALUE;
		byte[] bytes;
		final List<Record> records = new ArrayList<Record>();
		final List<Integer> offsets = new ArrayList<Integer>();

		Item()
		{
		}

		Item(Record record, byte[] bytes)
		{
			long[] box = box(record);
			minX = box[0];
			minY = box[1];
			maxX = box[2];
			maxY = box[3];
			this.bytes = bytes;
			records.add(record);
			offsets.add(0);
		}

		void place(int position)
		{
			for (int i = 0; i < records.size(); i++)
				records.get(i).offset = position + offsets.get(i);
		}
	}

	/** A leaf block over the items, or inner blocks over leaf blocks of at most 255 items each. */
	static Item tree(List<Item> items)
	{
		if (items.size() <= 255)
			return block(items, true);
		List<Item> blocks = new ArrayList<Item>();
		for (int i = 0; i < items.size(); i += 255)
			blocks.add(block(items.subList(i, Math.min(items.size(), i + 255)), true));
		while (blocks.size() > 255)
		{
			List<Item> upper = new ArrayList<Item>();
			for (int i = 0; i < blocks.size(); i += 255)
				upper.add(block(blocks.subList(i, Math.min(blocks.size(), i + 255)), false));
			blocks = upper;
		}
		return block(blocks, false);
	}

	/** varint L, then L bytes: leaf flag, count, count × (x, y, width, height, size); the children follow. */
	static Item block(List<Item> children, boolean leaf)
	{
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		head.write(leaf ? 1 : 0);
		head.write(children.size());
		Item block = new Item();
		for (Item child : children)
		{
			varint(head, child.minX & 0xFFFFFFFFL);
			varint(head, child.minY & 0xFFFFFFFFL);
			varint(head, child.maxX - child.minX);
			varint(head, child.maxY - child.minY);
			varint(head, child.bytes.length);
			block.minX = Math.min(block.minX, child.minX);
			block.minY = Math.min(block.minY, child.minY);
			block.maxX = Math.max(block.maxX, child.maxX);
			block.maxY = Math.max(block.maxY, child.maxY);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		varint(out, head.size());
		out.write(head.toByteArray(), 0, head.size());
		for (Item child : children)
		{
			for (int i = 0; i < child.records.size(); i++)
			{
				block.records.add(child.records.get(i));
				block.offsets.add(out.size() + child.offsets.get(i));
			}
			out.write(child.bytes, 0, child.bytes.length);
		}
		block.bytes = out.toByteArray();
		return block;
	}

	/*------------------------------------------------------------------ helpers --*/

	Cell cellOf(String type)
	{
		if (!cellByType.containsKey(type))
			cell(type);
		return cellByType.get(type);
	}

	int typeId(String name)
	{
		if (!typecodes.contains(name))
			typecodes.add(name);
		return typecodes.indexOf(name);
	}

	int propertyId(String name)
	{
		if (!propertyNames.contains(name))
			propertyNames.add(name);
		return propertyNames.indexOf(name);
	}

	long units(double v)
	{
		return Math.round(v / precision);
	}

	void setPoints(Record record, int[] pointTypes, double[] xy)
	{
		record.pointTypes = pointTypes;
		record.x = new long[xy.length / 2];
		record.y = new long[xy.length / 2];
		for (int i = 0; i < record.x.length; i++)
		{
			record.x[i] = units(xy[2 * i]);
			record.y[i] = units(xy[2 * i + 1]);
		}
	}

	long[] featureBounds()
	{
		long[] all = { Long.MAX_VALUE, Long.MAX_VALUE, Long.MIN_VALUE, Long.MIN_VALUE };
		for (Cell cell : cells)
			for (Record record : cell.records)
			{
				long[] box = box(record);
				all[0] = Math.min(all[0], box[0]);
				all[1] = Math.min(all[1], box[1]);
				all[2] = Math.max(all[2], box[2]);
				all[3] = Math.max(all[3], box[3]);
			}
		if (all[0] > all[2])
			return new long[4];
		return new long[] { all[0], all[1], all[2] - all[0], all[3] - all[1] };
	}

	/** minX, minY, maxX, maxY in file units. */
	static long[] box(Record record)
	{
		long[] box = { Long.MAX_VALUE, Long.MAX_VALUE, Long.MIN_VALUE, Long.MIN_VALUE };
		for (int i = 0; i < record.x.length; i++)
		{
			box[0] = Math.min(box[0], record.x[i]);
			box[1] = Math.min(box[1], record.y[i]);
			box[2] = Math.max(box[2], record.x[i]);
			box[3] = Math.max(box[3], record.y[i]);
		}
		return box;
	}

	static int[] repeat(int type, int n)
	{
		int[] types = new int[n];
		for (int i = 0; i < n; i++)
			types[i] = type;
		return types;
	}

	static long zigzag(long n)
	{
		return (n << 1) ^ (n >> 63);
	}

	/** MSB-first varint: 7-bit groups, highest first, 0x80 = more follows. */
	static void varint(ByteArrayOutputStream out, long v)
	{
		int shift = 0;
		while ((v >>> (shift + 7)) != 0)
			shift += 7;
		for (; shift > 0; shift -= 7)
			out.write((int) ((v >>> shift) & 0x7F) | 0x80);
		out.write((int) (v & 0x7F));
	}

	/** SMD string: varint byte length, UTF-8. */
	static void string(ByteArrayOutputStream out, String s)
	{
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		varint(out, b.length);
		out.write(b, 0, b.length);
	}

	static void field(ByteArrayOutputStream out, String key, byte[] value)
	{
		string(out, key);
		varint(out, value.length);
		out.write(value, 0, value.length);
	}

	static void int32le(ByteArrayOutputStream out, int v)
	{
		for (int i = 0; i < 4; i++)
			out.write(v >>> (8 * i));
	}

	static void int32be(ByteArrayOutputStream out, int v)
	{
		for (int i = 3; i >= 0; i--)
			out.write(v >>> (8 * i));
	}

	static void int64le(ByteArrayOutputStream out, long v)
	{
		for (int i = 0; i < 8; i++)
			out.write((int) (v >>> (8 * i)));
	}

	static void put32le(byte[] b, int at, int v)
	{
		for (int i = 0; i < 4; i++)
			b[at + i] = (byte) (v >>> (8 * i));
	}
}
