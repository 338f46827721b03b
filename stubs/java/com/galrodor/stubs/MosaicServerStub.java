/*
 * STAND-IN, test use only: a small replacement for the Mosaic feature server, which cannot be had.
 *
 * A JDK com.sun.net.httpserver server on 127.0.0.1, port chosen at run time; getBaseUrl() gives
 * the URL (ending in "/") for a loader's `url` key. It holds the features a test gives it and
 * answers the requests of both Mosaic loaders in their protocol:
 *   bounds   GET  Mosaic.getSources | data.sources.query.1  -> text SDF bb.min/max.longitude/latitude
 *                                                            of all features held
 *   features POST Mosaic.getFeatures2 | features.query.2     -> per request: type, boxes, minimum
 *                                                            sizes and property names are applied;
 *                                                            the simplification precision is read
 *                                                            and not applied (geometry goes out whole)
 * The `source` query parameter is not checked. Type patterns match a feature type exactly. Edit
 * endpoints are not served (no caller reaches the edit path): any other path gets 404.
 */
package com.galrodor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class MosaicServerStub
{
	static final String[] SHAPE_TYPES = { "Point", "Line", "Area" };

	static class StubFeature
	{
		String type;
		long id;
		String source;
		int shape;			// index into SHAPE_TYPES
		double[] lonLat;	// lon0, lat0, lon1, lat1, ...
		String[] props;		// key0, value0, key1, value1, ...
	}

	static class Request
	{
		String type;
		int digits;
		List<long[]> boxes = new ArrayList<long[]>();	// x, y, dx, dy in 10^-digits degrees
		long precision;
		long minWidth, minHeight;
		List<String> properties;	// null: all properties
	}

	private final HttpServer server;
	private final List<StubFeature> features = new ArrayList<StubFeature>();
	private final Map<String, Integer> requestCounts = new HashMap<String, Integer>();
	private int failStatus = 0;

	/** Starts the server on 127.0.0.1 at a free port. */
	public MosaicServerStub() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getBaseUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop()
	{
		server.stop(0);
	}

	/** props: key, value, key, value, ... */
	public void addPoint(String source, String type, long id, double lon, double lat, String... props)
	{
		add(source, type, id, 0, new double[] { lon, lat }, props);
	}

	/** lonLat: lon0, lat0, lon1, lat1, ... */
	public void addLine(String source, String type, long id, double[] lonLat, String... props)
	{
		add(source, type, id, 1, lonLat, props);
	}

	public void addArea(String source, String type, long id, double[] lonLat, String... props)
	{
		add(source, type, id, 2, lonLat, props);
	}

	/** Answers every following request with this HTTP status; 0 answers normally again. */
	public synchronized void failWith(int status)
	{
		failStatus = status;
	}

	/** Number of requests received for an endpoint such as "Mosaic.getFeatures2". */
	public synchronized int requestCount(String endpoint)
	{
		Integer n = requestCounts.get(endpoint);
		return n == null ? 0 : n;
	}

	private synchronized void add(String source, String type, long id, int shape, double[] lonLat, String[] props)
	{
		StubFeature f = new StubFeature();
		f.source = source;
		f.type = type;
		f.id = id;
		f.shape = shape;
		f.lonLat = lonLat;
		f.props = props;
		features.add(f);
	}

	private synchronized void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String endpoint = ex.getRequestURI().getPath().substring(1);
			requestCounts.put(endpoint, requestCount(endpoint) + 1);
			byte[] body = readAll(ex.getRequestBody());
			byte[] response;
			if (failStatus != 0)
				response = null;
			else if (endpoint.equals("Mosaic.getSources") || endpoint.equals("data.sources.query.1"))
				response = bounds().getBytes(StandardCharsets.UTF_8);
			else if (endpoint.equals("Mosaic.getFeatures2") || endpoint.equals("features.query.2"))
				response = features(parseRequests(new ByteArrayInputStream(body)));
			else
			{
				ex.sendResponseHeaders(404, -1);
				return;
			}
			if (response == null)
			{
				ex.sendResponseHeaders(failStatus, -1);
				return;
			}
			ex.sendResponseHeaders(200, response.length);
			OutputStream out = ex.getResponseBody();
			out.write(response);
			out.close();
		}
		catch (RuntimeException | IOException e)
		{
			e.printStackTrace();
			ex.sendResponseHeaders(400, -1);
		}
		finally
		{
			ex.close();
		}
	}

	private String bounds()
	{
		double minX = 0, minY = 0, maxX = 0, maxY = 0;
		boolean first = true;
		for (StubFeature f : features)
			for (int i = 0; i < f.lonLat.length; i += 2)
			{
				double x = f.lonLat[i], y = f.lonLat[i + 1];
				if (first || x < minX) minX = x;
				if (first || y < minY) minY = y;
				if (first || x > maxX) maxX = x;
				if (first || y > maxY) maxY = y;
				first = false;
			}
		return "bb.min.longitude = \"" + minX + "\"\n"
			+ "bb.min.latitude = \"" + minY + "\"\n"
			+ "bb.max.longitude = \"" + maxX + "\"\n"
			+ "bb.max.latitude = \"" + maxY + "\"\n";
	}

	// ---------------------------------------------------------------- request body

	private static List<Request> parseRequests(ByteArrayInputStream in) throws IOException
	{
		List<Request> requests = new ArrayList<Request>();
		long n = readUnsigned(in);
		for (long i = 0; i < n && in.available() > 0; i++)
		{
			Request r = new Request();
			r.type = readString(in);
			readString(in);	// source restriction, always empty
			r.digits = in.read();
			long boxes = readUnsigned(in);
			for (long b = 0; b < boxes; b++)
				r.boxes.add(new long[] { readSigned(in), readSigned(in), readSigned(in), readSigned(in) });
			r.precision = (readUnsigned(in) & 0xFFFFFFFFL) - 1;
			r.minWidth = readUnsigned(in);
			r.minHeight = readUnsigned(in);
			long np = readUnsigned(in);
			if (np == 0)
			{
				// no property list: the client writes a 4-byte int 0, so three more zero bytes
				in.mark(3);
				if (in.read() != 0 || in.read() != 0 || in.read() != 0) in.reset();
			}
			else
			{
				r.properties = new ArrayList<String>();
				for (long p = 0; p < np; p++)
					r.properties.add(readString(in));
			}
			requests.add(r);
		}
		return requests;
	}

	private static boolean matches(StubFeature f, Request r)
	{
		if (!f.type.equals(r.type)) return false;
		double scale = Math.pow(10, r.digits);
		long minX = Long.MAX_VALUE, minY = Long.MAX_VALUE, maxX = Long.MIN_VALUE, maxY = Long.MIN_VALUE;
		for (int i = 0; i < f.lonLat.length; i += 2)
		{
			long x = Math.round(f.lonLat[i] * scale), y = Math.round(f.lonLat[i + 1] * scale);
			minX = Math.min(minX, x); maxX = Math.max(maxX, x);
			minY = Math.min(minY, y); maxY = Math.max(maxY, y);
		}
		if (maxX - minX < r.minWidth || maxY - minY < r.minHeight) return false;
		for (long[] b : r.boxes)
			if (maxX >= b[0] && minX <= b[0] + b[2] && maxY >= b[1] && minY <= b[1] + b[3]) return true;
		return false;
	}

	// ---------------------------------------------------------------- response

	private byte[] features(List<Request> requests)
	{
		// selected features per type, by ascending id; each with the request that selected it first
		Map<String, TreeSet<StubFeature>> byType = new LinkedHashMap<String, TreeSet<StubFeature>>();
		Map<StubFeature, Request> selectedBy = new HashMap<StubFeature, Request>();
		for (Request r : requests)
			for (StubFeature f : features)
				if (!selectedBy.containsKey(f) && matches(f, r))
				{
					selectedBy.put(f, r);
					TreeSet<StubFeature> set = byType.get(f.type);
					if (set == null)
					{
						set = new TreeSet<StubFeature>((a, b) -> a.id != b.id ? Long.compare(a.id, b.id) : a.source.compareTo(b.source));
						byType.put(f.type, set);
					}
					set.add(f);
				}

		List<String> sources = new ArrayList<String>(), keys = new ArrayList<String>(), values = new ArrayList<String>();
		for (StubFeature f : selectedBy.keySet())
		{
			index(sources, f.source);
			for (int i = 0; i + 1 < f.props.length; i += 2)
				if (sends(selectedBy.get(f), f.props[i]))
				{
					index(keys, f.props[i]);
					index(values, f.props[i + 1]);
				}
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTable(out, sources);
		writeTable(out, java.util.Arrays.asList(SHAPE_TYPES));
		writeTable(out, keys);
		writeTable(out, values);
		writeUnsigned(out, byType.size());
		for (Map.Entry<String, TreeSet<StubFeature>> e : byType.entrySet())
		{
			writeString(out, e.getKey());
			writeUnsigned(out, e.getValue().size());
			long lastId = 0;
			for (StubFeature f : e.getValue())
			{
				Request r = selectedBy.get(f);
				double scale = Math.pow(10, r.digits);
				writeUnsigned(out, f.id - lastId);
				lastId = f.id;
				writeUnsigned(out, index(sources, f.source));
				writeUnsigned(out, f.shape);
				writeSigned(out, r.digits);
				int n = f.lonLat.length / 2;
				if (f.shape == 0)
				{
					writeSigned(out, Math.round(f.lonLat[0] * scale));
					writeSigned(out, Math.round(f.lonLat[1] * scale));
				}
				else
				{
					// first point of type 2 (line) or 3 (area), then a run of type 5 (coordinate)
					writeUnsigned(out, n);
					long lastX = 0, lastY = 0;
					for (int p = 0; p < n; p++)
					{
						if (p == 0) out.write(f.shape + 1);
						else if (p == 1 && n > 2) { out.write(105); writeUnsigned(out, n - 1); }
						else if (p == 1) out.write(5);
						long x = Math.round(f.lonLat[2 * p] * scale), y = Math.round(f.lonLat[2 * p + 1] * scale);
						writeSigned(out, x - lastX);
						writeSigned(out, y - lastY);
						writeSigned(out, p == 0 ? 0 : 1);	// point ids 0, 1, 2, ...
						lastX = x;
						lastY = y;
					}
				}
				List<Integer> pairs = new ArrayList<Integer>();
				for (int i = 0; i + 1 < f.props.length; i += 2)
					if (sends(r, f.props[i]))
					{
						pairs.add(index(keys, f.props[i]));
						pairs.add(index(values, f.props[i + 1]));
					}
				writeUnsigned(out, pairs.size() / 2);
				for (int v : pairs)
					writeUnsigned(out, v);
			}
		}
		return out.toByteArray();
	}

	private static boolean sends(Request r, String key)
	{
		return r.properties == null || r.properties.contains(key);
	}

	private static int index(List<String> table, String s)
	{
		int i = table.indexOf(s);
		if (i >= 0) return i;
		table.add(s);
		return table.size() - 1;
	}

	// ---------------------------------------------------------------- LSB-first varints

	private static long readUnsigned(InputStream in) throws IOException
	{
		long v = 0;
		for (int shift = 0; ; shift += 7)
		{
			int b = in.read();
			if (b < 0) throw new IOException("truncated request");
			v |= (long) (b & 0x7F) << shift;
			if ((b & 0x80) == 0) return v;
		}
	}

	private static long readSigned(InputStream in) throws IOException
	{
		long v = readUnsigned(in);
		return (v & 1) != 0 ? ~(v >>> 1) : v >>> 1;
	}

	private static String readString(InputStream in) throws IOException
	{
		int len = (int) readUnsigned(in);
		byte[] b = new byte[len];
		if (in.read(b, 0, len) != len && len > 0) throw new IOException("truncated request");
		return new String(b, StandardCharsets.UTF_8);
	}

	private static void writeUnsigned(ByteArrayOutputStream out, long v)
	{
		while ((v & ~0x7FL) != 0)
		{
			out.write((int) (v & 0x7F) | 0x80);
			v >>>= 7;
		}
		out.write((int) v);
	}

	private static void writeSigned(ByteArrayOutputStream out, long v)
	{
		writeUnsigned(out, v >= 0 ? v << 1 : ~(v << 1));
	}

	private static void writeString(ByteArrayOutputStream out, String s)
	{
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		writeUnsigned(out, b.length);
		out.write(b, 0, b.length);
	}

	private static void writeTable(ByteArrayOutputStream out, List<String> table)
	{
		writeUnsigned(out, table.size());
		for (String s : table)
			writeString(out, s);
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
