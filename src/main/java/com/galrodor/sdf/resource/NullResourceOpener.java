package com.galrodor.sdf.resource;

import java.io.InputStream;

/*
 * Resource opener that supplies no stream for any resource name.
 */
public class NullResourceOpener implements ResourceOpener
{
	public InputStream openStream(String resourceName)
	{
		// The name is ignored; callers must handle the null result.
		return null;
	}
}
