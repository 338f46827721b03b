package com.galrodor.sdf.resource;

import java.io.InputStream;

/*
 * Defines the behaviour of a class that can supply a resource based on its name. For example, a resource name
 * "template040.sdf" may be given to an instance of this interface - which returns some input stream that has
 * the content of "template040.sdf".
 */

public interface ResourceOpener
{
	/**
	 * Implementations may return null when they supply no stream, as NullResourceOpener always
	 * does.
	 */
	public InputStream openStream(String resourceName);
}
