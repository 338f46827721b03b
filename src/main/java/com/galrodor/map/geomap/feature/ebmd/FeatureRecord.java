/*
 * Holds one feature's ids, shape, feature number and texts, together with database and search
 * handles; toString builds a one-line summary for logs.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.jni.MicroMap.Database;
import com.galrodor.jni.MicroMap.Search;
import com.galrodor.map.geomap.hashtable.LongHashtable;

public class FeatureRecord
{
	private Database database = null;
	private Search search = null;
	
	/**
	 * -1 means no coordinate id has been set.
	 */
	private long coordinateId = -1;
	private String name = null;
	private String note = null;
	private String annotation = null;
	
	private long mapId = 0;
	private long nameId = 0;
	private long typeId = 0;
	
	private int shape = 0;
	private int featureNumber = 0;
	
	/**
	 * -1 means no feature id; toString prints featureId only when it is zero or more.
	 */
	private long featureId = -1; 
	
	/**
	 * Static, so every record shares these 32 mask slots and the single-slot array below.
	 */
	private static long[] masks = new long[32]; 
	
	private static long[] singleMask = new long[1]; 

	private static LongHashtable buffers = new LongHashtable();
	
	public String toString()
	{
		String text = "";
		
		text += "co=" + coordinateId + "  ";
		
		text += "[map="+mapId+", name="+nameId+"] ";
		
		text += " type="+typeId;
		text += " shape="+shape;
		text += " fnum="+featureNumber;
		
		// A null name prints as <noname>, any other name is quoted, and annotation is shown in
		// parentheses only when it is set.
		text += " name="+(name == null ? "<noname>" : "'"+name+"'");
		if (annotation != null)
		{
			text += " (";
			text += annotation;
			text += ")";
		}
		if (featureId >= 0)
		{
			text += ": featureId=";
			text += featureId;
		}
		
		return text;
	}
}
