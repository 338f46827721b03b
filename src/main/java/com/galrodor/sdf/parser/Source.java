package com.galrodor.sdf.parser;

import com.galrodor.sdf.SdfNodeBase;

/**
 *  Interface for getting an SdfNodeBase for a parser.
 *
 */
public interface Source
{
	/**
	 *  Gets the SdfNodeBase of this source.
	 *
	 *@return    the source SdfNodeBase or <code>null</code>
	 */
	public SdfNodeBase getSource ();
}
