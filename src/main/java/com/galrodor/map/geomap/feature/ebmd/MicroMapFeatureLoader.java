/*
 * A loader built on EbmdSearchFeatureLoader that owns native MicroMap searches, filters and
 * points, plus several helper state objects. The path-and-flags constructor creates every native
 * handle from mapDatabase, while the no-argument constructor creates none. dispose resets the
 * helper states, frees whichever handles are non-null and then calls super.dispose. A static block
 * joins the scale, road and place code tables into '|' separated pattern strings and maps each
 * scale code to a Double. The code tables, name keys and masks are static and shared by every
 * instance.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.jni.MicroMap.Filter;
import com.galrodor.jni.MicroMap.MicroMap;
import com.galrodor.jni.MicroMap.Point;
import com.galrodor.jni.MicroMap.Search;
import com.galrodor.map.geomap.hashtable.LongHashtable;

import java.util.Hashtable;

public class MicroMapFeatureLoader extends EbmdSearchFeatureLoader
{

	@Override
	public void dispose()
	{
		// The helper states go first. searchState.reset and shapeState.reset free their own native
		// searches and clear their result list and shape cache, and listState.reset does nothing.
		// These calls are safe even after the no-argument constructor, because the states are
		// field initializers.
		roadState.update();
		listState.reset();
		searchState.reset();
		shapeState.reset();
		// Each handle is freed once and then set to null, so a repeated dispose, or one after the
		// no-argument constructor, skips it.
		if (nameSearch1 != null)
		{
			MicroMap.searchFree(nameSearch1);
			nameSearch1 = null;
		}
		if (nameSearch2 != null)
		{
			MicroMap.searchFree(nameSearch2);
			nameSearch2 = null;
		}
		if (nameSearch3 != null)
		{
			MicroMap.searchFree(nameSearch3);
			nameSearch3 = null;
		}
		
		if (primarySearch != null)
		{
			MicroMap.searchFree(primarySearch);
			primarySearch = null;
		}
		if (pointSearch2 != null)
		{
			MicroMap.searchFree(pointSearch2);
			pointSearch2 = null;
		}
		if (multiPolylineSearch != null)
		{
			MicroMap.searchFree(multiPolylineSearch);
			multiPolylineSearch = null;
		}
		if (multiPolylineSearch2 != null)
		{
			MicroMap.searchFree(multiPolylineSearch2);
			multiPolylineSearch2 = null;
		}
		if (polylineSearch2 != null)
		{
			MicroMap.searchFree(polylineSearch2);
			polylineSearch2 = null;
		}
		if (polygonSearch2 != null)
		{
			MicroMap.searchFree(polygonSearch2);
			polygonSearch2 = null;
		}
		
		if (filter1 != null)
		{
			MicroMap.filterFree(filter1);
			filter1 = null;
		}
		if (filter2 != null)
		{
			MicroMap.filterFree(filter2);
			filter2 = null;
		}
		if (filter3 != null)
		{
			MicroMap.filterFree(filter3);
			filter3 = null;
		}
		if (filter4 != null)
		{
			MicroMap.filterFree(filter4);
			filter4 = null;
		}
		if (point1 != null)
		{
			MicroMap.pointFree(point1);
			point1 = null;
		}
		if (point2 != null)
		{
			MicroMap.pointFree(point2);
			point2 = null;
		}
		super.dispose();
	}

	private Search primarySearch = null;
	
	/**
	 * Static, so one comparator instance serves all loaders.
	 */
	private static EntryComparator entryComparator = new EntryComparator();
	
	public MicroMapFeatureLoader()
	{}
	
	public MicroMapFeatureLoader(final String path, final int defaultFlags)
	{
		super(path, defaultFlags);
		
		// mapDatabase must already be set by the superclass constructor. Any handle added here needs
		// a matching free in dispose.
		nameSearch1 = MicroMap.searchNew(mapDatabase, MicroMap.getSEARCH_NAMES());
		nameSearch2 = MicroMap.searchNew(mapDatabase, MicroMap.getSEARCH_NAMES());
		nameSearch3 = MicroMap.searchNew(mapDatabase, MicroMap.getSEARCH_NAMES());
		
		primarySearch = MicroMap.searchNew(mapDatabase, MicroMap.getSEARCH_NAMES());
		
		polygonSearch2 = MicroMap.searchNew(mapDatabase, MicroMap.getSEARCH_POLYGON());
		multiPolylineSearch = MicroMap.searchNew(mapDatabase, MicroMap.getSEARCH_MULTI_POLYLINE());
		multiPolylineSearch2 = MicroMap.searchNew(mapDatabase, MicroMap.getSEARCH_MULTI_POLYLINE());
		polylineSearch2 = MicroMap.searchNew(mapDatabase, MicroMap.getSEARCH_POLYLINE());
		pointSearch2 = MicroMap.searchNew(mapDatabase, MicroMap.getSEARCH_POINT());
		
		filter1 = MicroMap.filterNew();
		filter2 = MicroMap.filterNew();
		filter3 = MicroMap.filterNew();
		filter4 = MicroMap.filterNew();
		
		point1 = MicroMap.pointNew();
		point2 = MicroMap.pointNew();
	
	}
	
	/** scale codes */
	static final private String scaleCodes[] =
	{
			"71" + "010810",
			"71" + "010881",
			"71" + "010820",
			"71" + "010882",
			"71" + "010830",
			"71" + "010884", 
			"71" + "010840",
			"71" + "010883",
			"71" + "010885",
			"71" + "010850",
			"71" + "010860",
			"71" + "010870",
			"71" + "010890",
			"71" + "010900",
			"71" + "010910",
			"71" + "010920",
			"71" + "010925",
			"71" + "010926",
			"71" + "010930"
	};
	
	/**
	 * Filled by the static block below from scaleCodes.
	 */
	static private String scaleCodePattern = "";
	
	/**
	 * Filled by the static block below, which puts a Double for each of the 19 scale codes.
	 */
	static private Hashtable scaleByCode = null;
	
	/** road codes */
	static final private String roadCodes[] =
	{
		"31" + "011010",
		"31" + "011020",
		"31" + "011030",
		"31" + "011130",
		"31" + "011040",
		"31" + "011140",
		"31" + "011050",
		"31" + "011060",
		"31" + "011070",
		"31" + "011080",
		"31" + "011081",
		"31" + "011090",
		"31" + "011091",
		"31" + "011100",
		"31" + "011110",
		"31" + "011111",
		"31" + "011150",
		"31" + "02001",
		"31" + "02002",
		"31" + "02003",
		"31" + "02004",
		"31" + "02005",
		"31" + "02006",
		"31" + "02007",
		"31" + "02008",
		"31" + "02009",
		"31" + "02010",
		"31" + "02011",
		"31" + "02012",
		"31" + "02013",
		"9113" + "000"
	};
	
	/**
	 * Filled by the static block from roadCodes, in table order.
	 */
	static private String roadCodePattern = "";
	
	/** place codes */
	static final private String placeCodes[] =
	{
		"2100000",
		"2116000"
	};
	
	/**
	 * Filled by the static block; for the two place codes it becomes '2100000|2116000'.
	 */
	static private String placeCodePattern = "";
	
	


	private static String nameKeys[] = 
	{
		"Hausnummer",
		"Sehenswuerdigkeit",
		"Name"
	};

	/**
	 * Static, so the 32 slots are shared by every loader instance.
	 */
	private static long[] tagMasks = new long[32];

	private Search nameSearch1 = null;
	private Search nameSearch2 = null;

	private Search nameSearch3 = null;

	/**
	 * Each pattern starts as the empty string, and a '|' is added before every element but the
	 * first, so no separator leads or trails. An empty table would leave its pattern empty.
	 */
	static
	{
		// join each code list into a '|' separated pattern
		for (int i = 0; i < scaleCodes.length; ++i)
		{
			if (i > 0)			
				scaleCodePattern += '|';
			scaleCodePattern += scaleCodes[i];
		}
		
		for (int i = 0; i < roadCodes.length; ++i)
		{
			if (i > 0)			
				roadCodePattern += '|';
			roadCodePattern += roadCodes[i];
		}
		
		for (int i = 0; i < placeCodes.length; ++i)
		{
			if (i > 0)			
				placeCodePattern += '|';
			placeCodePattern += placeCodes[i];
		}
		
		// The values are not unique; for example, 71010830 and 71010890 both map to 10000.
		scaleByCode = new Hashtable();
		scaleByCode.put("71" + "010810", new Double(25000));
		scaleByCode.put("71" + "010881", new Double(25000));
		scaleByCode.put("71" + "010820", new Double(20000));
		scaleByCode.put("71" + "010882", new Double(20000));
		scaleByCode.put("71" + "010830", new Double(10000));
		scaleByCode.put("71" + "010884", new Double(10000));
		scaleByCode.put("71" + "010840", new Double(5000));
		scaleByCode.put("71" + "010883", new Double(5000));
		scaleByCode.put("71" + "010885", new Double(5000));
		scaleByCode.put("71" + "010850", new Double(2500));
		scaleByCode.put("71" + "010860", new Double(2500));
		scaleByCode.put("71" + "010870", new Double(2500));
		scaleByCode.put("71" + "010890", new Double(10000));
		scaleByCode.put("71" + "010900", new Double(10000));
		scaleByCode.put("71" + "010910", new Double(10000));
		scaleByCode.put("71" + "010920", new Double(10000));
		scaleByCode.put("71" + "010925", new Double(10000));
		scaleByCode.put("71" + "010926", new Double(10000));
		scaleByCode.put("71" + "010930", new Double(10000));	
	}
	
	/**
	 * The states are created as fields, so they exist before the constructor body runs and under
	 * either constructor. Each one receives this loader while it is still being built.
	 */
	private EbmdRequestCache prefixState = new EbmdRequestCache(this);
	private ResultBatch featureState = new ResultBatch(this);
	private EbmdRequestTask roadState = new EbmdRequestTask(this);
	private ListState listState = new ListState(this);
	private SearchState searchState = new SearchState(this);
	
	private ShapeState shapeState = new ShapeState(this);
	private GeometryState geometryState = new GeometryState(this);
	
	private Search polygonSearch2 = null;
	
	private Search multiPolylineSearch = null;

	private Search multiPolylineSearch2 = null;

	private Search polylineSearch2 = null;

	private Search pointSearch2 = null;
	
	private Filter filter1 = null;
	private Filter filter2 = null;
	private Filter filter3 = null;
	private Filter filter4 = null;

	private Point point1 = null;
	private Point point2 = null;
	
	/**
	 * Per-instance cache keyed by long.
	 */
	private LongHashtable displayCache = new LongHashtable();	
	
}
