/*
 * Declares the static native functions behind the object wrappers in this package: allocation and
 * release pairs for each native object type, integer enumeration values read from the native side,
 * and operations on databases, filters, searches, routers, restrictions, paths, path descriptions,
 * trackers, guides and logging. The class has no fields and keeps no Java-side state. Native
 * objects are identified by long handles, and every wrapper-typed parameter is immediately
 * preceded by a long parameter. Every method is native, so none can run until a library providing
 * it is loaded, for example through MicroMapLoader.loadLibrary; otherwise the JVM throws
 * UnsatisfiedLinkError on the first call.
 */
package com.galrodor.jni.MicroMap;

/**
 * Package-private, so only classes in com.galrodor.jni.MicroMap, such as the Path, Point and
 * Router wrappers, can call these functions directly.
 */
class MicroMapJNI {
	public final static native long new_Database();

	public final static native void delete_Database(long jarg1);

	public final static native long new_Filter();

	public final static native void delete_Filter(long jarg1);

	public final static native long new_Search();

	public final static native void delete_Search(long jarg1);

	/**
	 * Point() passes this result to Point(long, boolean) with ownership set, so the native point
	 * is later released through delete_Point.
	 */
	public final static native long new_Point();

	/**
	 * Point.delete() calls this at most once per owned handle, because it clears ownsMemory before
	 * the call and sets swigCPtr to 0 after it.
	 */
	public final static native void delete_Point(long jarg1);

	/**
	 * Path() wraps this handle as owned; a Path built with the two-argument constructor and false
	 * never reaches delete_Path.
	 */
	public final static native long new_Path();

	public final static native void delete_Path(long jarg1);

	/**
	 * PathDesc() takes its owned handle from here, while pathDescNew further down builds a
	 * description from a Path, a boolean and a String.
	 */
	public final static native long new_PathDesc();

	public final static native void delete_PathDesc(long jarg1);

	/**
	 * Router() and Restrictions() get owned handles from new_Router and new_Restrictions, and
	 * their delete() methods hand them back to the matching delete_ function.
	 */
	public final static native long new_Router();

	public final static native void delete_Router(long jarg1);

	public final static native long new_Restrictions();

	public final static native void delete_Restrictions(long jarg1);

	public final static native long new_Tracker();

	public final static native void delete_Tracker(long jarg1);

	public final static native long new_Guide();

	public final static native void delete_Guide(long jarg1);

	public final static native long new_GeoMap();

	public final static native void delete_GeoMap(long jarg1);

	/**
	 * Each enumeration value is read through a native getter instead of a Java constant, so every
	 * read needs the library loaded and costs one JNI call; the int parameters and results below
	 * use plain int, not these getters.
	 */
	public final static native int SEARCH_POINT_get();

	public final static native int SEARCH_POLYLINE_get();

	public final static native int SEARCH_MULTI_POLYLINE_get();

	public final static native int SEARCH_POLYGON_get();

	public final static native int SEARCH_ADJACENCY_get();

	public final static native int SEARCH_NAMES_get();

	public final static native int EDGE_ITERATION_ONCE_get();

	public final static native int EDGE_ITERATION_ALL_get();

	public final static native int EDGE_ITERATION_ADJACENCY_get();

	public final static native int EDGE_ITERATION_INCIDENCY_get();

	public final static native int SHAPE_POINT_get();

	public final static native int SHAPE_LINE_get();

	public final static native int SHAPE_RING_get();

	public final static native int SHAPE_ALL_get();

	public final static native int SIDE_NONE_get();

	public final static native int SIDE_LEFT_get();

	public final static native int SIDE_RIGHT_get();

	public final static native int FIX_UNKNOWN_get();

	public final static native int FIX_NONE_get();

	public final static native int FIX_2D_get();

	public final static native int FIX_3D_get();

	public final static native int FIX_DGPS_get();

	public final static native int FIX_PPS_get();

	public final static native int ROUTER_RUNNING_get();

	public final static native int ROUTER_STOPPED_get();

	public final static native int ROUTER_NO_START_FOUND_get();

	public final static native int ROUTER_NO_DESTINATION_FOUND_get();

	public final static native int ROUTER_NO_CONNECTION_FOUND_get();

	public final static native int ROUTER_FINISHED_WITH_RESULT_get();

	public final static native int GUIDE_RESULT_BEST_PATH_get();

	public final static native int GUIDE_RESULT_ROUTE_get();

	public final static native int GUIDE_RESULT_SENSOR_get();

	public final static native int GUIDE_RESULT_NO_get();

	/**
	 * A second allocation family beside new_Point and delete_Point: pointFree receives both a long
	 * and a Point wrapper, while delete_Point receives only the long.
	 */
	public final static native long pointNew();

	public final static native void pointFree(long jarg1, Point jarg2);

	public final static native double pointLongitude(long jarg1, Point jarg2);

	public final static native double pointLatitude(long jarg1, Point jarg2);

	public final static native double pointAltitude(long jarg1, Point jarg2);

	public final static native boolean pointValid(long jarg1, Point jarg2);

	/**
	 * All three coordinates are set in one call, whereas longitude, latitude and altitude are each
	 * read back by a separate call.
	 */
	public final static native void pointSet(long jarg1, Point jarg2,
			double jarg3, double jarg4, double jarg5);

	/**
	 * These take no handle at all, so the statistic they log or clear is not tied to any Database,
	 * Search or other object passed from Java.
	 */
	public final static native void logDynamicStatistic();

	public final static native void clearDynamicStatistic();

	public final static native String precompileName(String jarg1);

	/**
	 * The only database function without a Database wrapper argument; every later database
	 * function receives one right after the long named engine.
	 */
	public final static native long databaseNew(long engine);

	public final static native void databaseFree(long engine, Database jarg1);

	public final static native int databaseLoadMap(long engine, Database jarg1,
			String jarg2, String jarg3);

	public final static native void databaseLoadMaps(long engine,
			Database jarg1, String jarg2);

	public final static native void databaseUnloadMap(long engine,
			Database jarg1, String jarg2);

	public final static native void databaseUnloadAllMaps(long engine,
			Database jarg1);

	public final static native void databaseSetLocale(long engine,
			Database jarg1, String jarg2);

	public final static native String databaseGetLocale(long engine,
			Database jarg1);

	public final static native void databaseSetGroups(long engine,
			Database jarg1, String jarg2);

	public final static native String databaseGetGroups(long engine,
			Database jarg1, long jarg2);

	/**
	 * The caller supplies both Point objects, each preceded by its own long, and receives only a
	 * boolean as the direct result.
	 */
	public final static native boolean databaseGetBoundingBox(long engine,
			Database jarg1, long jarg2, Point jarg3, long jarg4, Point jarg5);

	public final static native boolean databaseHasNameType(long engine,
			Database jarg1, String jarg2);

	public final static native int databaseGetMaxMapIndex(long engine,
			Database jarg1);

	public final static native String databaseGetMapName(long engine,
			Database jarg1, int jarg2);

	public final static native String databaseGetMapProperty(long engine,
			Database jarg1, int jarg2, String jarg3);

	public final static native int databaseGetObjectNum(long engine,
			Database jarg1, long jarg2, long jarg3, long jarg4);

	/**
	 * The long[] is created by the caller, since JNI code can write into a Java array but cannot
	 * change its length.
	 */
	public final static native int databaseGetObjectIds(long engine,
			Database jarg1, long jarg2, long jarg3, long jarg4, long[] jarg5,
			long jarg6);

	/**
	 * Same shape as databaseGetObjectIds with two extra String arguments before the
	 * caller-supplied long[].
	 */
	public final static native int databaseGetObjectIdsTP(long engine,
			Database jarg1, long jarg2, long jarg3, long jarg4, String jarg5,
			String jarg6, long[] jarg7, long jarg8);

	public final static native long databaseSetGeocoding(long engine,
			Database jarg1, String jarg2, String jarg3);

	public final static native String databaseGetGeocodingResult(long engine,
			Database jarg1, long jarg2);

	public final static native long filterNew();

	public final static native void filterFree(long jarg1, Filter jarg2);

	public final static native void filterClear(long jarg1, Filter jarg2);

	public final static native void filterAddBoundingBox(long engine,
			Filter jarg1, double jarg2, double jarg3, double jarg4, double jarg5);

	public final static native void filterAddSphere(long engine, Filter jarg1,
			double jarg2, double jarg3, double jarg4);

	public final static native void filterAddTypeCode(long engine,
			Filter jarg1, String jarg2);

	/**
	 * Differs from filterAddTypeCode only by the extra double argument.
	 */
	public final static native void filterAddTypeCodeI(long engine,
			Filter jarg1, String jarg2, double jarg3);

	public final static native void filterSetNameIndex(long engine,
			Filter jarg1, long jarg2, long jarg3, long jarg4);

	public final static native void filterSetEdgeIterationMode(long engine,
			Filter jarg1, int jarg2);

	/**
	 * Builds a search from a Database wrapper and an extra long, while searchNewCopy derives a new
	 * handle from an existing Search wrapper.
	 */
	public final static native long searchNew(long engine, Database jarg1,
			long jarg2);

	public final static native long searchNewCopy(long engine, Search jarg1);

	public final static native void searchFree(long engine, Search jarg1);

	public final static native boolean searchBegin(long engine, Search jarg1,
			long jarg2, Filter jarg3);

	public final static native boolean searchBeginOrderedByDistance(
			long engine, Search jarg1, long jarg2, Filter jarg3, double jarg4,
			double jarg5);

	/**
	 * Same as searchBeginOrderedByDistance plus one further double.
	 */
	public final static native boolean searchBeginOrderedByDistanceA(
			long engine, Search jarg1, long jarg2, Filter jarg3, double jarg4,
			double jarg5, double jarg6);

	public final static native boolean searchNext(long engine, Search jarg1);

	public final static native boolean searchValid(long engine, Search jarg1);

	public final static native void searchStop(long engine, Search jarg1);

	public final static native void searchGoToId(long engine, Search jarg1,
			long jarg2, long jarg3);

	/**
	 * Unlike searchBegin and the other begin functions, which return a boolean, this one returns
	 * nothing, so its outcome cannot be read from the call itself.
	 */
	public final static native void searchAdjacencyBegin(long engine,
			Search jarg1, long jarg2, Filter jarg3, long jarg4, Point jarg5,
			long jarg6, long jarg7, boolean dir);

	public final static native long searchGetMapId(long engine, Search jarg1);

	public final static native long searchGetObjectId(long engine,
			Search jarg1);

	public final static native String searchGetTypeCode(long engine,
			Search jarg1);

	public final static native void searchGetBoundingBox(long engine,
			Search jarg1, long jarg2, Point jarg3, long jarg4, Point jarg5);

	public final static native double searchGetBoundingBoxArea(long engine,
			Search jarg1);

	public final static native double searchGetBoundingBoxDiagLength(
			long engine, Search jarg1);

	public final static native double searchGetDistance(long engine,
			Search jarg1);

	public final static native boolean searchPointIsInside(long engine,
			Search jarg1, double jarg2, double jarg3);

	public final static native void searchGetStartNode(long engine,
			Search jarg1, long jarg2, Point jarg3);

	public final static native double searchGetLengthInMeter(long engine,
			Search jarg1);

	public final static native double searchGetMaxSpeed(long engine,
			Search jarg1);

	public final static native int searchGetHouseNumberPosition(long engine,
			Search jarg1, String jarg2, long jarg3, Point jarg4);

	public final static native double searchGetNearestPoint(long engine,
			Search jarg1, double jarg2, double jarg3, long jarg4, Point jarg5);

	public final static native boolean searchIsOneWay(long engine,
			Search jarg1);

	public final static native void searchGetDestNode(long engine,
			Search jarg1, long jarg2, Point jarg3);

	public final static native long searchGetBackDirectionObjectId(long engine,
			Search jarg1);

	public final static native boolean searchBeginPoints(long engine,
			Search jarg1);

	public final static native boolean searchBeginPointsI(long engine,
			Search jarg1, double jarg2);

	/**
	 * The searchBeginPoints variants differ only in their extra doubles: none, one, four, or four
	 * plus one more for the BI form.
	 */
	public final static native boolean searchBeginPointsB(long engine,
			Search jarg1, double jarg2, double jarg3, double jarg4,
			double jarg5);

	public final static native boolean searchBeginPointsBI(long engine,
			Search jarg1, double jarg2, double jarg3, double jarg4,
			double jarg5, double jarg6);

	public final static native boolean searchNextPoint(long engine,
			Search jarg1);

	public final static native void searchStopPoints(long engine, Search jarg1);

	public final static native void searchGetPoint(long engine, Search jarg1,
			long jarg2, Point jarg3);

	public final static native long searchGetPointIndex(long engine,
			Search jarg1);

	public final static native long searchGetPartIndex(long engine,
			Search jarg1);

	/**
	 * Fills caller-allocated arrays (two float[] and one int[]); pathGetPointSeq has the same role
	 * for paths but takes two long[] arrays instead of the int[].
	 */
	public final static native long searchGetPointSeq(long engine,
			Search jarg1, float[] jarg2, float[] jarg3, int[] jarg4, long jarg5);

	public final static native boolean searchGetPointComplete(long engine,
			Search jarg1);

	public final static native long searchGetNames(long engine,
			Search jarg1, String jarg2, String jarg3);

	/**
	 * Receives two Search wrappers, each with its own preceding long, so names can move between
	 * two search objects in one call.
	 */
	public final static native void searchAddName(long engine, Search jarg1,
			long jarg2, Search jarg3, long jarg4);

	public final static native void searchAddNameAndFeatureId(long engine,
			Search jarg1, long jarg2, Search jarg3, long jarg4);

	public final static native void searchAddNameByIds(long engine,
			Search jarg1, long jarg2, long jarg3, long jarg4, long jarg5,
			long jarg6, long jarg7);

	public final static native void searchNamesRemoveDoubleIds(long engine,
			Search jarg1);

	public final static native void searchNamesSortByName(long engine,
			Search jarg1, long jarg2);

	public final static native void searchNamesSortByPrecompiledName(
			long engine, Search jarg1, long jarg2);

	/**
	 * Returns a long, unlike the sort and de-duplication functions above it, which return nothing.
	 */
	public final static native long searchNamesFilter(long engine,
			Search jarg1, String jarg2);

	public final static native void searchAddAreaNames(long engine,
			Search jarg1);

	public final static native void searchAddAreaNamesF(long engine,
			Search jarg1, long jarg2, Filter jarg3);

	public final static native long searchGetGroups(long engine,
			Search jarg1, String jarg2);

	public final static native long searchGetNameSize(long engine,
			Search jarg1);

	public final static native String searchGetName(long engine, Search jarg1,
			String jarg2);

	public final static native int searchGetNameFieldIndex(long engine,
			Search jarg1, String jarg2);

	public final static native String searchGetNameType(long engine,
			Search jarg1, long jarg2);

	public final static native String searchGetNameValue(long engine,
			Search jarg1, long jarg2);

	public final static native String searchGetNameValuePrecompiled(
			long engine, Search jarg1, long jarg2);

	public final static native long searchGetNameMapIndex(long engine,
			Search jarg1, long jarg2);

	public final static native long searchGetNameTypeIndex(long engine,
			Search jarg1, long jarg2);

	public final static native long searchGetNameValueIndex(long engine,
			Search jarg1, long jarg2);

	public final static native long searchGetNameQuality(long engine,
			Search jarg1, long jarg2);

	public final static native int searchGetNameShapeTypes(long engine,
			Search jarg1, long jarg2);

	/**
	 * Creates a router from a Database wrapper, whereas new_Router takes no arguments; both return
	 * a long handle.
	 */
	public final static native long routerNew(long engine, Database jarg1);

	public final static native void routerFree(long engine, Router jarg1);

	public final static native void routerClear(long engine, Router jarg1);

	public final static native void routerConfigure(long engine, Router jarg1,
			String jarg2);

	public final static native void routerSetRestrictions(long engine,
			Router jarg1, long jarg2, Restrictions jarg3);

	public final static native void routerAddStartPoint(long engine,
			Router jarg1, double jarg2, double jarg3, double jarg4, long jarg5);

	public final static native void routerAddDestinationPoint(long engine,
			Router jarg1, double jarg2, double jarg3, double jarg4, long jarg5);

	public final static native boolean routerStart(long engine, Router jarg1);

	public final static native boolean routerStep(long engine, Router jarg1,
			long jarg2);

	public final static native boolean routerHasResult(long engine,
			Router jarg1);

	public final static native double routerGetProgress(long engine,
			Router jarg1);

	public final static native int routerGetStatus(long engine, Router jarg1);

	public final static native String routerGetConfigString(long engine,
			Router jarg1);

	/**
	 * Writes into a Path the caller passes in, while routerNewPath returns a fresh handle as a
	 * long instead.
	 */
	public final static native void routerGetPath(long engine, Router jarg1,
			long jarg2, Path jarg3);

	public final static native long routerNewPath(long engine, Router jarg1);

	public final static native long restrictionsNew();

	public final static native void restrictionsFree(long engine,
			Restrictions jarg1);

	public final static native void restrictionsClear(long engine,
			Restrictions jarg1);

	/**
	 * Besides the Restrictions wrapper it also receives a Router wrapper and a String, and reports
	 * the outcome as a boolean.
	 */
	public final static native boolean restrictionsAdd(long engine,
			Restrictions jarg1, long jarg2, Router jarg3, String jarg4);

	public final static native long pathNew(long engine, Database jarg1);

	public final static native void pathFree(long engine, Path jarg1);

	public final static native void pathClear(long engine, Path jarg1);

	/**
	 * pathModifyBegin and pathModifyEnd take the same three boolean arguments after the Path
	 * wrapper.
	 */
	public final static native void pathModifyBegin(long engine, Path jarg1,
			boolean jarg2, boolean jarg3, boolean jarg4);

	public final static native void pathModifyEnd(long engine, Path jarg1,
			boolean jarg2, boolean jarg3, boolean jarg4);

	public final static native boolean pathBeginPoints(long engine, Path jarg1);

	public final static native void pathGetPoint(long engine, Path jarg1,
			long jarg2, Point jarg3);

	public final static native boolean pathNextPoint(long engine, Path jarg1);

	public final static native long pathGetPointSeq(long engine, Path jarg1,
			float[] jarg2, float[] jarg3, long[] jarg4, long[] jarg5, long jarg6);

	public final static native void pathWriteGpxFile(long engine, Path jarg1,
			String jarg2);

	/**
	 * Receives a Filter and a Point wrapper together with the Path, each preceded by a long.
	 */
	public final static native boolean pathPoiBegin(long engine, Path jarg1,
			long jarg2, Filter jarg3, double jarg4, double jarg5, long jarg6,
			Point jarg7);

	public final static native boolean pathPoiNext(long engine, Path jarg1);

	public final static native long pathPoiGetMapId(long engine, Path jarg1);

	public final static native long pathPoiGetObjectId(long engine,
			Path jarg1);

	public final static native double pathPoiGetDistance(long engine,
			Path jarg1);

	public final static native double pathPoiGetLength(long engine, Path jarg1);

	public final static native void pathPoiGetMatchedPoint(long engine,
			Path jarg1, long jarg2, Point jarg3);

	public final static native long pathDescNew(long engine, Path jarg1,
			boolean jarg2, String jarg3);

	public final static native void pathDescFree(long engine, PathDesc jarg1);

	public final static native void pathDescClear(long engine, PathDesc jarg1);

	public final static native void pathDescFilter(long engine,
			PathDesc jarg1, String jarg2);

	public final static native double pathDescGetLength(long engine,
			PathDesc jarg1);

	public final static native long pathDescGetSize(long engine, PathDesc jarg1);

	public final static native long pathDescGetUnfilteredIndex(long engine,
			PathDesc jarg1, long jarg2);

	public final static native String pathDescGetStreetName(long engine,
			PathDesc jarg1, long jarg2);

	public final static native String pathDescGetStreetNumber(long engine,
			PathDesc jarg1, long jarg2);

	public final static native String pathDescGetTypeCode(long engine,
			PathDesc jarg1, long jarg2);

	public final static native double pathDescGetMaxSpeed(long engine,
			PathDesc jarg1, long jarg2);

	public final static native double pathDescGetLongitude(long engine,
			PathDesc jarg1, long jarg2);

	public final static native double pathDescGetLatitude(long engine,
			PathDesc jarg1, long jarg2);

	public final static native double pathDescGetLengthIndex(long engine,
			PathDesc jarg1, long jarg2);

	public final static native double pathDescGetRelAngle(long engine,
			PathDesc jarg1, long jarg2);

	public final static native double pathDescGetAbsAngle(long engine,
			PathDesc jarg1, long jarg2);

	public final static native long pathDescGetPointIndex(long engine,
			PathDesc jarg1, long jarg2);

	public final static native long pathDescGetBranchSize(long engine,
			PathDesc jarg1, long jarg2);

	public final static native long pathDescGetBranchNumber(long engine,
			PathDesc jarg1, long jarg2);

	/**
	 * Branch getters take two longs after the PathDesc wrapper, one more than the other per-entry
	 * getters.
	 */
	public final static native String pathDescGetBranchTypeCode(long engine,
			PathDesc jarg1, long jarg2, long jarg3);

	public final static native double pathDescGetBranchRelAngle(long engine,
			PathDesc jarg1, long jarg2, long jarg3);

	public final static native double pathDescGetBranchAbsAngle(long engine,
			PathDesc jarg1, long jarg2, long jarg3);

	public final static native boolean pathDescGetBranchForbidden(long engine,
			PathDesc jarg1, long jarg2, long jarg3);

	public final static native long pathDescGetCrossingIndex(long engine,
			PathDesc jarg1, long jarg2);

	public final static native int pathDescGetRoundaboutNumber(long engine,
			PathDesc jarg1, long jarg2);

	public final static native long trackerNew(long engine, Database jarg1);

	public final static native void trackerFree(long engine, Tracker jarg1);

	public final static native void trackerClear(long engine, Tracker jarg1);

	public final static native void trackerConfigure(long engine,
			Tracker jarg1, String jarg2);

	/**
	 * Takes five doubles before the long, int and boolean, while guideAddSensorData takes six
	 * doubles before the same three.
	 */
	public final static native void trackerAddSensorData(long engine,
			Tracker jarg1, double jarg2, double jarg3, double jarg4,
			double jarg5, double jarg6, long jarg7, int jarg8, boolean jarg9);

	public final static native void trackerForceNewRoute(long engine,
			Tracker jarg1);

	public final static native void trackerPopFrontRoute(long engine,
			Tracker jarg1);

	public final static native long trackerGetHistoryRouteNumber(long engine,
			Tracker jarg1);

	public final static native void trackerGetHistoryRoutePath(long engine,
			Tracker jarg1, long jarg2, Path jarg3, long jarg4);

	public final static native long trackerGetRouteOptionNumber(long engine,
			Tracker jarg1);

	public final static native void trackerGetRouteOptionPath(long engine,
			Tracker jarg1, long jarg2, long jarg3, Path jarg4);

	public final static native void trackerGetRouteOptionPosition(long engine,
			Tracker jarg1, long jarg2, long jarg3, Point jarg4);

	public final static native double trackerGetRouteOptionDistance(
			long engine, Tracker jarg1, long jarg2);

	public final static native double trackerGetRouteOptionErrorValue(
			long engine, Tracker jarg1, long jarg2);

	/**
	 * A guide is built from Router, Tracker and Path wrappers plus a String; guideGetRouter and
	 * guideGetTracker return their handles as plain longs, not as wrapper objects.
	 */
	public final static native long guideNew(long engine, Router jarg1,
			long jarg2, Tracker jarg3, long jarg4, Path jarg5, String jarg6);

	public final static native void guideFree(long engine, Guide jarg1);

	public final static native void guideClear(long engine, Guide jarg1);

	public final static native long guideGetRouter(long engine, Guide jarg1);

	public final static native long guideGetTracker(long engine, Guide jarg1);

	public final static native void guideSetDestination(long engine,
			Guide jarg1, double jarg2, double jarg3, double jarg4, long jarg5);

	public final static native boolean guideRouterStart(long engine,
			Guide jarg1, int jarg2, double jarg3, long jarg4);

	public final static native boolean guideRouterStep(long engine,
			Guide jarg1, long jarg2);

	public final static native void guideAddSensorData(long engine,
			Guide jarg1, double jarg2, double jarg3, double jarg4,
			double jarg5, double jarg6, double jarg7, long jarg8, int jarg9,
			boolean jarg10);

	/**
	 * Returns an int and receives two Point wrappers and a Search wrapper from the caller, each
	 * preceded by a long.
	 */
	public final static native int guideGetPosition(long engine, Guide jarg1,
			double jarg2, int jarg3, long jarg4, Point jarg5, long jarg6,
			Point jarg7, long jarg8, Search jarg9);

	public final static native double guideGetSpeed(long engine, Guide jarg1,
			double jarg2, int jarg3);

	public final static native double guideGetEta(long engine, Guide jarg1,
			double jarg2, int jarg3);

	public final static native void testFile(long engine, Database jarg1,
			String jarg2);

	/**
	 * The logging functions take no handle, so logOpen, logWrite and logClose act outside any
	 * single native object.
	 */
	public final static native void logOpen(String jarg1, int jarg2);

	public final static native void logClose();

	public final static native void logWrite(int jarg1, String jarg2,
			String jarg3);
}
