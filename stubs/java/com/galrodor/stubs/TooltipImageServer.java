/*
 * STAND-IN, test use only: a small replacement for the web services that the image tooltips call.
 *
 * A JDK com.sun.net.httpserver server on 127.0.0.1, port chosen at run time (getPort). It holds
 * the images a test gives it by title and answers:
 *   GET /api?titles=T   -> an XML document; for a title it holds, the element <thumbnail> carries
 *                          the image URL in its attribute "source", otherwise no element does
 *   GET /images/T.png   -> the image bytes of title T (404 for any other title)
 * Any other path gets 404. getRequests() counts the API calls.
 */
package com.galrodor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TooltipImageServer
{
	private final HttpServer server;
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private int requests = 0;

	/** Starts the server on 127.0.0.1 at a free port. */
	public TooltipImageServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/** The image the API names for title and serves at /images/title.png. */
	public synchronized void putImage(String title, byte[] png)
	{
		images.put(title, png);
	}

	/** Number of API calls so far. */
	public synchronized int getRequests()
	{
		return requests;
	}

	public void stop()
	{
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getQuery();
		byte[] response = null;
		if (path.equals("/api") && query != null && query.startsWith("titles=")) {
			requests++;
			String title = query.substring(7);
			String page = images.containsKey(title)
				? "<thumbnail source=\"http://127.0.0.1:" + getPort() + "/images/" + title + ".png\"/>" : "";
			response = ("<?xml version=\"1.0\"?><api><page title=\"" + title + "\">" + page + "</page></api>")
				.getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("/images/") && path.endsWith(".png"))
			response = images.get(path.substring(8, path.length() - 4));
		if (response == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(200, response.length);
		OutputStream out = ex.getResponseBody();
		out.write(response);
		out.close();
	}
}
