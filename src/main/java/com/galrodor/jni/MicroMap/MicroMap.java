/*
 * Exposes a native map engine to Java as static methods, each passing its arguments to the native
 * method of the same name in MicroMapJNI and returning that result unchanged. Engine objects such
 * as Database, Filter, Search, Router, Restrictions, Path, PathDesc, Tracker, Guide and Point are
 * Java wrappers around a native handle. The *New methods turn a returned handle into a wrapper, or
 * into null when the handle is zero. Every other method unwraps its wrapper arguments with
 * getCPtr. Each wrapper is passed next to its handle, so the Java object stays reachable while the
 * native call runs. Release is explicit, through each type's Free method.
 */
package com.galrodor.jni.MicroMap;

/**
 * The class has no fields, so it keeps no Java-side state between calls. All state lives behind
 * the native handles the caller passes in, and any call order that matters is enforced on the
 * native side, not here.
 */
public class MicroMap {
  /**
   * Each constant getter asks native code for its value on every call; nothing is cached in Java.
   * A caller that compares against a constant in a tight loop can read it once into a local. The
   * SEARCH_* values are plain ints and are not tied to any parameter type here.
   */
  public static int getSEARCH_POINT() {
    return MicroMapJNI.SEARCH_POINT_get();
  }

  public static int getSEARCH_POLYLINE() {
    return MicroMapJNI.SEARCH_POLYLINE_get();
  }

  public static int getSEARCH_MULTI_POLYLINE() {
    return MicroMapJNI.SEARCH_MULTI_POLYLINE_get();
  }

  public static int getSEARCH_POLYGON() {
    return MicroMapJNI.SEARCH_POLYGON_get();
  }

  public static int getSEARCH_ADJACENCY() {
    return MicroMapJNI.SEARCH_ADJACENCY_get();
  }

  public static int getSEARCH_NAMES() {
    return MicroMapJNI.SEARCH_NAMES_get();
  }

  /**
   * EDGE_ITERATION_* values have the int type that filterSetEdgeIterationMode takes as its mode.
   * The compiler will not stop any other int from being passed there.
   */
  public static int getEDGE_ITERATION_ONCE() {
    return MicroMapJNI.EDGE_ITERATION_ONCE_get();
  }

  public static int getEDGE_ITERATION_ALL() {
    return MicroMapJNI.EDGE_ITERATION_ALL_get();
  }

  public static int getEDGE_ITERATION_ADJACENCY() {
    return MicroMapJNI.EDGE_ITERATION_ADJACENCY_get();
  }

  public static int getEDGE_ITERATION_INCIDENCY() {
    return MicroMapJNI.EDGE_ITERATION_INCIDENCY_get();
  }

  /**
   * SHAPE_* values are ints like the result of searchGetNameShapeTypes. This file never combines
   * or compares them, so how they relate to one another is defined natively.
   */
  public static int getSHAPE_POINT() {
    return MicroMapJNI.SHAPE_POINT_get();
  }

  public static int getSHAPE_LINE() {
    return MicroMapJNI.SHAPE_LINE_get();
  }

  public static int getSHAPE_RING() {
    return MicroMapJNI.SHAPE_RING_get();
  }

  public static int getSHAPE_ALL() {
    return MicroMapJNI.SHAPE_ALL_get();
  }

  /**
   * SIDE_* values are only read here. No method in this class takes or returns them directly.
   */
  public static int getSIDE_NONE() {
    return MicroMapJNI.SIDE_NONE_get();
  }

  public static int getSIDE_LEFT() {
    return MicroMapJNI.SIDE_LEFT_get();
  }

  public static int getSIDE_RIGHT() {
    return MicroMapJNI.SIDE_RIGHT_get();
  }

  /**
   * FIX_* values are ints of the same type as the fixType parameter of trackerAddSensorData and
   * guideAddSensorData.
   */
  public static int getFIX_UNKNOWN() {
    return MicroMapJNI.FIX_UNKNOWN_get();
  }

  public static int getFIX_NONE() {
    return MicroMapJNI.FIX_NONE_get();
  }

  public static int getFIX_2D() {
    return MicroMapJNI.FIX_2D_get();
  }

  public static int getFIX_3D() {
    return MicroMapJNI.FIX_3D_get();
  }

  public static int getFIX_DGPS() {
    return MicroMapJNI.FIX_DGPS_get();
  }

  public static int getFIX_PPS() {
    return MicroMapJNI.FIX_PPS_get();
  }

  /**
   * ROUTER_* values are ints like the status returned by routerGetStatus. The status is passed
   * through unchanged, so it can be compared with these getters.
   */
  public static int getROUTER_RUNNING() {
    return MicroMapJNI.ROUTER_RUNNING_get();
  }

  public static int getROUTER_STOPPED() {
    return MicroMapJNI.ROUTER_STOPPED_get();
  }

  public static int getROUTER_NO_START_FOUND() {
    return MicroMapJNI.ROUTER_NO_START_FOUND_get();
  }

  public static int getROUTER_NO_DESTINATION_FOUND() {
    return MicroMapJNI.ROUTER_NO_DESTINATION_FOUND_get();
  }

  public static int getROUTER_NO_CONNECTION_FOUND() {
    return MicroMapJNI.ROUTER_NO_CONNECTION_FOUND_get();
  }

  public static int getROUTER_FINISHED_WITH_RESULT() {
    return MicroMapJNI.ROUTER_FINISHED_WITH_RESULT_get();
  }

  /**
   * GUIDE_RESULT_* values are ints like the result of guideGetPosition, which is handed back
   * without translation.
   */
  public static int getGUIDE_RESULT_BEST_PATH() {
    return MicroMapJNI.GUIDE_RESULT_BEST_PATH_get();
  }

  public static int getGUIDE_RESULT_ROUTE() {
    return MicroMapJNI.GUIDE_RESULT_ROUTE_get();
  }

  public static int getGUIDE_RESULT_SENSOR() {
    return MicroMapJNI.GUIDE_RESULT_SENSOR_get();
  }

  public static int getGUIDE_RESULT_NO() {
    return MicroMapJNI.GUIDE_RESULT_NO_get();
  }

  /**
   * A zero handle from native code becomes null instead of a wrapper, so callers must null-check
   * the result before using it. Every factory in this class follows the same rule, and each passes
   * false as the wrapper's second constructor argument.
   */
  public static Point pointNew() {
    long cPtr = MicroMapJNI.pointNew();
    return (cPtr == 0) ? null : new Point(cPtr, false);
  }

  /**
   * Nothing in this method changes p itself. Whether p can be used after this call depends on the
   * Point class and the native side, not on code here.
   */
  public static void pointFree(Point p) {
    MicroMapJNI.pointFree(Point.getCPtr(p), p);
  }

  /**
   * The three coordinate reads each cross into native code separately. Reading a full position
   * costs three native calls.
   */
  public static double pointLongitude(Point p) {
    return MicroMapJNI.pointLongitude(Point.getCPtr(p), p);
  }

  public static double pointLatitude(Point p) {
    return MicroMapJNI.pointLatitude(Point.getCPtr(p), p);
  }

  public static double pointAltitude(Point p) {
    return MicroMapJNI.pointAltitude(Point.getCPtr(p), p);
  }

  /**
   * The boolean is produced natively. An unset point and an invalid one are not told apart in
   * Java.
   */
  public static boolean pointValid(Point p) {
    return MicroMapJNI.pointValid(Point.getCPtr(p), p);
  }

  /**
   * Arguments go longitude first, then latitude, then altitude, the same order as the readers
   * above. All three are double, so swapping lon and lat still compiles and silently stores a
   * wrong position.
   */
  public static void pointSet(Point p, double lon, double lat, double alt) {
    MicroMapJNI.pointSet(Point.getCPtr(p), p, lon, lat, alt);
  }

  /**
   * The statistics calls take no handle, so they act on state that is global to the native library
   * and not tied to any Database or Search.
   */
  public static void logDynamicStatistic() {
    MicroMapJNI.logDynamicStatistic();
  }

  public static void clearDynamicStatistic() {
    MicroMapJNI.clearDynamicStatistic();
  }

  /**
   * This is a pure string-to-string call with no handle. Its result is returned exactly as native
   * code produced it.
   */
  public static String precompileName(String name) {
    return MicroMapJNI.precompileName(name);
  }

  /**
   * threadCount is passed as a Java long with no range check here. The returned Database is null
   * when native creation yields a zero handle.
   */
  public static Database databaseNew(long threadCount) {
    long cPtr = MicroMapJNI.databaseNew(threadCount);
    return (cPtr == 0) ? null : new Database(cPtr, false);
  }

  /**
   * The Database wrapper is not changed here. Objects created from it, such as Search, Router,
   * Path and Tracker, received its handle through their own New methods.
   */
  public static void databaseFree(Database d) {
    MicroMapJNI.databaseFree(Database.getCPtr(d), d);
  }

  /**
   * The int result is the native status, passed back unchanged. Unlike databaseLoadMaps, which
   * returns nothing, this call lets the caller see the outcome of a single file load.
   */
  public static int databaseLoadMap(Database d, String path, String filename) {
    return MicroMapJNI.databaseLoadMap(Database.getCPtr(d), d, path, filename);
  }

  /**
   * This call is void, so no load result for the directory reaches Java through its return value.
   */
  public static void databaseLoadMaps(Database d, String dir) {
    MicroMapJNI.databaseLoadMaps(Database.getCPtr(d), d, dir);
  }

  public static void databaseUnloadMap(Database d, String filename) {
    MicroMapJNI.databaseUnloadMap(Database.getCPtr(d), d, filename);
  }

  public static void databaseUnloadAllMaps(Database d) {
    MicroMapJNI.databaseUnloadAllMaps(Database.getCPtr(d), d);
  }

  public static void databaseSetLocale(Database d, String locale) {
    MicroMapJNI.databaseSetLocale(Database.getCPtr(d), d, locale);
  }

  /**
   * The locale string comes back as native code reports it. Setting and getting go through the
   * same Database handle, and nothing is kept in Java.
   */
  public static String databaseGetLocale(Database d) {
    return MicroMapJNI.databaseGetLocale(Database.getCPtr(d), d);
  }

  public static void databaseSetGroups(Database d, String groups) {
    MicroMapJNI.databaseSetGroups(Database.getCPtr(d), d, groups);
  }

  /**
   * mapId here is a long, while databaseGetMapName and databaseGetMapProperty take an int index.
   * Values are forwarded without any conversion between the two.
   */
  public static String databaseGetGroups(Database d, long mapId) {
    return MicroMapJNI.databaseGetGroups(Database.getCPtr(d), d, mapId);
  }

  /**
   * The box is written into the two caller-supplied points through their handles. The boolean is
   * the only result seen in Java, so ptMin and ptMax must already exist, for example from
   * pointNew.
   */
  public static boolean databaseGetBoundingBox(Database d, Point ptMin, Point ptMax) {
    return MicroMapJNI.databaseGetBoundingBox(Database.getCPtr(d), d, Point.getCPtr(ptMin), ptMin, Point.getCPtr(ptMax), ptMax);
  }

  public static boolean databaseHasNameType(Database d, String type) {
    return MicroMapJNI.databaseHasNameType(Database.getCPtr(d), d, type);
  }

  public static int databaseGetMaxMapIndex(Database d) {
    return MicroMapJNI.databaseGetMaxMapIndex(Database.getCPtr(d), d);
  }

  /**
   * index is a Java int forwarded as is. No bounds check against databaseGetMaxMapIndex happens
   * here.
   */
  public static String databaseGetMapName(Database d, int index) {
    return MicroMapJNI.databaseGetMapName(Database.getCPtr(d), d, index);
  }

  public static String databaseGetMapProperty(Database d, int index, String name) {
    return MicroMapJNI.databaseGetMapProperty(Database.getCPtr(d), d, index, name);
  }

  public static int databaseGetObjectNum(Database d, long mapId, long idxType, long idxPrecompiledName) {
    return MicroMapJNI.databaseGetObjectNum(Database.getCPtr(d), d, mapId, idxType, idxPrecompiledName);
  }

  /**
   * maxPos is passed apart from the array, so the caller keeps the two consistent. For example,
   * with new long[100], pass a maxPos of at most 100. The int result comes straight from native
   * code.
   */
  public static int databaseGetObjectIds(Database d, long idxType, long idxPrecompiledName, long idxName, long[] mapIds, long maxPos) {
    return MicroMapJNI.databaseGetObjectIds(Database.getCPtr(d), d, idxType, idxPrecompiledName, idxName, mapIds, maxPos);
  }

  /**
   * This call is the same as databaseGetObjectIds but adds range and streetNumber strings before
   * the output array. Argument order is idxType, idxPrecompiledName, idxName, range, streetNumber,
   * mapIds, maxPos.
   */
  public static int databaseGetObjectIdsTP(Database d, long idxType, long idxPrecompiledName, long idxName, String range, String streetNumber, long[] mapIds, long maxPos) {
    return MicroMapJNI.databaseGetObjectIdsTP(Database.getCPtr(d), d, idxType, idxPrecompiledName, idxName, range, streetNumber, mapIds, maxPos);
  }

  /**
   * The long result is returned unchanged. databaseGetGeocodingResult on the same Database reads
   * by a long idx, and nothing in Java keeps the geocoding state between the two calls.
   */
  public static long databaseSetGeocoding(Database d, String street, String streetNumber) {
    return MicroMapJNI.databaseSetGeocoding(Database.getCPtr(d), d, street, streetNumber);
  }

  public static String databaseGetGeocodingResult(Database d, long idx) {
    return MicroMapJNI.databaseGetGeocodingResult(Database.getCPtr(d), d, idx);
  }

  /**
   * A Filter starts as whatever native creation yields. It is null-checked like every other
   * factory result.
   */
  public static Filter filterNew() {
    long cPtr = MicroMapJNI.filterNew();
    return (cPtr == 0) ? null : new Filter(cPtr, false);
  }

  public static void filterFree(Filter f) {
    MicroMapJNI.filterFree(Filter.getCPtr(f), f);
  }

  public static void filterClear(Filter f) {
    MicroMapJNI.filterClear(Filter.getCPtr(f), f);
  }

  /**
   * Corners are given as minlon, minlat, maxlon, maxlat. This is the same lon-before-lat order as
   * pointSet and searchBeginPointsB. Nothing here checks that min is below max.
   */
  public static void filterAddBoundingBox(Filter f, double minlon, double minlat, double maxlon, double maxlat) {
    MicroMapJNI.filterAddBoundingBox(Filter.getCPtr(f), f, minlon, minlat, maxlon, maxlat);
  }

  /**
   * The sphere is given as a centre longitude and latitude plus a radius, all doubles. No unit
   * conversion happens in Java.
   */
  public static void filterAddSphere(Filter f, double lon, double lat, double radius) {
    MicroMapJNI.filterAddSphere(Filter.getCPtr(f), f, lon, lat, radius);
  }

  public static void filterAddTypeCode(Filter f, String typeCode) {
    MicroMapJNI.filterAddTypeCode(Filter.getCPtr(f), f, typeCode);
  }

  public static void filterAddTypeCodeI(Filter f, String typeCode, double distance) {
    MicroMapJNI.filterAddTypeCodeI(Filter.getCPtr(f), f, typeCode, distance);
  }

  /**
   * The three indices are forwarded as longs. fct is passed through unchanged.
   */
  public static void filterSetNameIndex(Filter f, long idxPrecompiledName, long idxName, long fct) {
    MicroMapJNI.filterSetNameIndex(Filter.getCPtr(f), f, idxPrecompiledName, idxName, fct);
  }

  /**
   * mode is a plain int, so any value compiles. The EDGE_ITERATION_* getters supply the values
   * native code defines.
   */
  public static void filterSetEdgeIterationMode(Filter f, int mode) {
    MicroMapJNI.filterSetEdgeIterationMode(Filter.getCPtr(f), f, mode);
  }

  /**
   * The Search is created against a Database handle, so the Database wrapper must already exist.
   * cacheSize goes through untouched.
   */
  public static Search searchNew(Database d, long cacheSize) {
    long cPtr = MicroMapJNI.searchNew(Database.getCPtr(d), d, cacheSize);
    return (cPtr == 0) ? null : new Search(cPtr, false);
  }

  /**
   * Whatever handle native code returns is wrapped in a brand-new Search object, or null if it is
   * zero. That object needs its own searchFree.
   */
  public static Search searchNewCopy(Search s) {
    long cPtr = MicroMapJNI.searchNewCopy(Search.getCPtr(s), s);
    return (cPtr == 0) ? null : new Search(cPtr, false);
  }

  public static void searchFree(Search s) {
    MicroMapJNI.searchFree(Search.getCPtr(s), s);
  }

  /**
   * The boolean is the native outcome of starting the search with the filter. Filter and Search
   * are both passed by handle.
   */
  public static boolean searchBegin(Search s, Filter f) {
    return MicroMapJNI.searchBegin(Search.getCPtr(s), s, Filter.getCPtr(f), f);
  }

  /**
   * This variant adds a reference longitude and latitude. The A variant below also adds altitude.
   */
  public static boolean searchBeginOrderedByDistance(Search s, Filter f, double lon, double lat) {
    return MicroMapJNI.searchBeginOrderedByDistance(Search.getCPtr(s), s, Filter.getCPtr(f), f, lon, lat);
  }

  public static boolean searchBeginOrderedByDistanceA(Search s, Filter f, double lon, double lat, double alt) {
    return MicroMapJNI.searchBeginOrderedByDistanceA(Search.getCPtr(s), s, Filter.getCPtr(f), f, lon, lat, alt);
  }

  public static boolean searchNext(Search s) {
    return MicroMapJNI.searchNext(Search.getCPtr(s), s);
  }

  public static boolean searchValid(Search s) {
    return MicroMapJNI.searchValid(Search.getCPtr(s), s);
  }

  public static void searchStop(Search s) {
    MicroMapJNI.searchStop(Search.getCPtr(s), s);
  }

  public static void searchGoToId(Search s, long mapId, long objectId) {
    MicroMapJNI.searchGoToId(Search.getCPtr(s), s, mapId, objectId);
  }

  /**
   * Unlike the other begin calls, this one returns nothing. pt is passed by handle together with
   * the map and object ids.
   */
  public static void searchAdjacencyBegin(Search s, Filter f, Point pt, long mapId, long objectId, boolean includeStart) {
    MicroMapJNI.searchAdjacencyBegin(Search.getCPtr(s), s, Filter.getCPtr(f), f, Point.getCPtr(pt), pt, mapId, objectId, includeStart);
  }

  /**
   * The id getters read from the current state of the Search handle. They must be called on the
   * same Search that was advanced.
   */
  public static long searchGetMapId(Search s) {
    return MicroMapJNI.searchGetMapId(Search.getCPtr(s), s);
  }

  public static long searchGetObjectId(Search s) {
    return MicroMapJNI.searchGetObjectId(Search.getCPtr(s), s);
  }

  public static String searchGetTypeCode(Search s) {
    return MicroMapJNI.searchGetTypeCode(Search.getCPtr(s), s);
  }

  /**
   * Unlike databaseGetBoundingBox, this call is void. Both points must exist beforehand because
   * they receive the box through their handles.
   */
  public static void searchGetBoundingBox(Search s, Point ptMin, Point ptMax) {
    MicroMapJNI.searchGetBoundingBox(Search.getCPtr(s), s, Point.getCPtr(ptMin), ptMin, Point.getCPtr(ptMax), ptMax);
  }

  public static double searchGetBoundingBoxArea(Search s) {
    return MicroMapJNI.searchGetBoundingBoxArea(Search.getCPtr(s), s);
  }

  public static double searchGetBoundingBoxDiagLength(Search s) {
    return MicroMapJNI.searchGetBoundingBoxDiagLength(Search.getCPtr(s), s);
  }

  public static double searchGetDistance(Search s) {
    return MicroMapJNI.searchGetDistance(Search.getCPtr(s), s);
  }

  /**
   * The point to test is given as raw lon and lat doubles, not as a Point wrapper.
   */
  public static boolean searchPointIsInside(Search s, double lon, double lat) {
    return MicroMapJNI.searchPointIsInside(Search.getCPtr(s), s, lon, lat);
  }

  public static void searchGetStartNode(Search s, Point pt) {
    MicroMapJNI.searchGetStartNode(Search.getCPtr(s), s, Point.getCPtr(pt), pt);
  }

  public static double searchGetLengthInMeter(Search s) {
    return MicroMapJNI.searchGetLengthInMeter(Search.getCPtr(s), s);
  }

  public static double searchGetMaxSpeed(Search s) {
    return MicroMapJNI.searchGetMaxSpeed(Search.getCPtr(s), s);
  }

  /**
   * Returns a native int and also hands pt to native code by handle. The string n is passed
   * unchanged.
   */
  public static int searchGetHouseNumberPosition(Search s, String n, Point pt) {
    return MicroMapJNI.searchGetHouseNumberPosition(Search.getCPtr(s), s, n, Point.getCPtr(pt), pt);
  }

  /**
   * Returns a double computed natively for the query position. pt is given to native code by
   * handle alongside it.
   */
  public static double searchGetNearestPoint(Search s, double lon, double lat, Point pt) {
    return MicroMapJNI.searchGetNearestPoint(Search.getCPtr(s), s, lon, lat, Point.getCPtr(pt), pt);
  }

  public static boolean searchIsOneWay(Search s) {
    return MicroMapJNI.searchIsOneWay(Search.getCPtr(s), s);
  }

  public static void searchGetDestNode(Search s, Point pt) {
    MicroMapJNI.searchGetDestNode(Search.getCPtr(s), s, Point.getCPtr(pt), pt);
  }

  public static long searchGetBackDirectionObjectId(Search s) {
    return MicroMapJNI.searchGetBackDirectionObjectId(Search.getCPtr(s), s);
  }

  public static boolean searchBeginPoints(Search s) {
    return MicroMapJNI.searchBeginPoints(Search.getCPtr(s), s);
  }

  /**
   * maxDist is a double forwarded without checks. Zero or negative values reach native code
   * unchanged.
   */
  public static boolean searchBeginPointsI(Search s, double maxDist) {
    return MicroMapJNI.searchBeginPointsI(Search.getCPtr(s), s, maxDist);
  }

  /**
   * The box uses the same minLon, minLat, maxLon, maxLat order as filterAddBoundingBox.
   */
  public static boolean searchBeginPointsB(Search s, double minLon, double minLat, double maxLon, double maxLat) {
    return MicroMapJNI.searchBeginPointsB(Search.getCPtr(s), s, minLon, minLat, maxLon, maxLat);
  }

  public static boolean searchBeginPointsBI(Search s, double minLon, double minLat, double maxLon, double maxLat, double maxDist) {
    return MicroMapJNI.searchBeginPointsBI(Search.getCPtr(s), s, minLon, minLat, maxLon, maxLat, maxDist);
  }

  public static boolean searchNextPoint(Search s) {
    return MicroMapJNI.searchNextPoint(Search.getCPtr(s), s);
  }

  public static void searchStopPoints(Search s) {
    MicroMapJNI.searchStopPoints(Search.getCPtr(s), s);
  }

  public static void searchGetPoint(Search s, Point pt) {
    MicroMapJNI.searchGetPoint(Search.getCPtr(s), s, Point.getCPtr(pt), pt);
  }

  public static long searchGetPointIndex(Search s) {
    return MicroMapJNI.searchGetPointIndex(Search.getCPtr(s), s);
  }

  public static long searchGetPartIndex(Search s) {
    return MicroMapJNI.searchGetPartIndex(Search.getCPtr(s), s);
  }

  /**
   * lon and lat are float arrays, unlike the double coordinates elsewhere. Near 123 degrees a
   * float steps by 2^-17, about 7.6e-6 degrees. Every array must hold at least size entries, and
   * the long result comes back unchanged.
   */
  public static long searchGetPointSeq(Search s, float[] lon, float[] lat, int[] partIndex, long size) {
    return MicroMapJNI.searchGetPointSeq(Search.getCPtr(s), s, lon, lat, partIndex, size);
  }

  public static boolean searchGetPointComplete(Search s) {
    return MicroMapJNI.searchGetPointComplete(Search.getCPtr(s), s);
  }

  /**
   * mode and pn are strings forwarded as is. The long result is returned to the caller unchanged.
   */
  public static long searchGetNames(Search s, String mode, String pn) {
    return MicroMapJNI.searchGetNames(Search.getCPtr(s), s, mode, pn);
  }

  /**
   * Two Search handles are passed: s and st. Swapping them compiles, since both have the same
   * type.
   */
  public static void searchAddName(Search s, Search st, long idx) {
    MicroMapJNI.searchAddName(Search.getCPtr(s), s, Search.getCPtr(st), st, idx);
  }

  public static void searchAddNameAndFeatureId(Search s, Search st, long idx) {
    MicroMapJNI.searchAddNameAndFeatureId(Search.getCPtr(s), s, Search.getCPtr(st), st, idx);
  }

  /**
   * All six identifiers are longs in a fixed order: mapId, objectId, typeId, nameId, pn,
   * featureId. A transposed pair is not caught by the compiler.
   */
  public static void searchAddNameByIds(Search s, long mapId, long objectId, long typeId, long nameId, long pn, long featureId) {
    MicroMapJNI.searchAddNameByIds(Search.getCPtr(s), s, mapId, objectId, typeId, nameId, pn, featureId);
  }

  /**
   * These name-list operations return nothing and act only on the native state of s.
   */
  public static void searchNamesRemoveDoubleIds(Search s) {
    MicroMapJNI.searchNamesRemoveDoubleIds(Search.getCPtr(s), s);
  }

  public static void searchNamesSortByName(Search s, long mode) {
    MicroMapJNI.searchNamesSortByName(Search.getCPtr(s), s, mode);
  }

  public static void searchNamesSortByPrecompiledName(Search s, long mode) {
    MicroMapJNI.searchNamesSortByPrecompiledName(Search.getCPtr(s), s, mode);
  }

  /**
   * pn is forwarded as a string. The long result is handed back unchanged.
   */
  public static long searchNamesFilter(Search s, String pn) {
    return MicroMapJNI.searchNamesFilter(Search.getCPtr(s), s, pn);
  }

  public static void searchAddAreaNames(Search s) {
    MicroMapJNI.searchAddAreaNames(Search.getCPtr(s), s);
  }

  public static void searchAddAreaNamesF(Search s, Filter f) {
    MicroMapJNI.searchAddAreaNamesF(Search.getCPtr(s), s, Filter.getCPtr(f), f);
  }

  /**
   * mode is a string here, while the sort methods above take a long mode.
   */
  public static long searchGetGroups(Search s, String mode) {
    return MicroMapJNI.searchGetGroups(Search.getCPtr(s), s, mode);
  }

  public static long searchGetNameSize(Search s) {
    return MicroMapJNI.searchGetNameSize(Search.getCPtr(s), s);
  }

  /**
   * sep is passed to native code, and the joined string comes back unchanged.
   */
  public static String searchGetName(Search s, String sep) {
    return MicroMapJNI.searchGetName(Search.getCPtr(s), s, sep);
  }

  public static int searchGetNameFieldIndex(Search s, String typeCode) {
    return MicroMapJNI.searchGetNameFieldIndex(Search.getCPtr(s), s, typeCode);
  }

  public static String searchGetNameType(Search s, long idx) {
    return MicroMapJNI.searchGetNameType(Search.getCPtr(s), s, idx);
  }

  public static String searchGetNameValue(Search s, long idx) {
    return MicroMapJNI.searchGetNameValue(Search.getCPtr(s), s, idx);
  }

  public static String searchGetNameValuePrecompiled(Search s, long idx) {
    return MicroMapJNI.searchGetNameValuePrecompiled(Search.getCPtr(s), s, idx);
  }

  public static long searchGetNameMapIndex(Search s, long idx) {
    return MicroMapJNI.searchGetNameMapIndex(Search.getCPtr(s), s, idx);
  }

  public static long searchGetNameTypeIndex(Search s, long idx) {
    return MicroMapJNI.searchGetNameTypeIndex(Search.getCPtr(s), s, idx);
  }

  public static long searchGetNameValueIndex(Search s, long idx) {
    return MicroMapJNI.searchGetNameValueIndex(Search.getCPtr(s), s, idx);
  }

  public static long searchGetNameQuality(Search s, long idx) {
    return MicroMapJNI.searchGetNameQuality(Search.getCPtr(s), s, idx);
  }

  public static int searchGetNameShapeTypes(Search s, long idx) {
    return MicroMapJNI.searchGetNameShapeTypes(Search.getCPtr(s), s, idx);
  }

  /**
   * The Router is created from a Database handle. It is null when native code returns zero.
   */
  public static Router routerNew(Database d) {
    long cPtr = MicroMapJNI.routerNew(Database.getCPtr(d), d);
    return (cPtr == 0) ? null : new Router(cPtr, false);
  }

  /**
   * Like every Free here, this call leaves the Java wrapper untouched. Wrappers handed out by
   * guideGetRouter are separate Java objects.
   */
  public static void routerFree(Router obj) {
    MicroMapJNI.routerFree(Router.getCPtr(obj), obj);
  }

  public static void routerClear(Router obj) {
    MicroMapJNI.routerClear(Router.getCPtr(obj), obj);
  }

  public static void routerConfigure(Router obj, String config) {
    MicroMapJNI.routerConfigure(Router.getCPtr(obj), obj, config);
  }

  /**
   * res is passed by handle. restrictionsAdd in turn takes a Router, so the two types refer to
   * each other only through native handles.
   */
  public static void routerSetRestrictions(Router obj, Restrictions res) {
    MicroMapJNI.routerSetRestrictions(Router.getCPtr(obj), obj, Restrictions.getCPtr(res), res);
  }

  /**
   * forwardOffset is a long, and the destination call takes a backwardOffset in the same position.
   */
  public static void routerAddStartPoint(Router obj, double lon, double lat, double alt, long forwardOffset) {
    MicroMapJNI.routerAddStartPoint(Router.getCPtr(obj), obj, lon, lat, alt, forwardOffset);
  }

  public static void routerAddDestinationPoint(Router obj, double lon, double lat, double alt, long backwardOffset) {
    MicroMapJNI.routerAddDestinationPoint(Router.getCPtr(obj), obj, lon, lat, alt, backwardOffset);
  }

  /**
   * routerStart and routerStep return booleans produced natively. routerGetStatus and
   * routerGetProgress read the state they leave behind on the same handle.
   */
  public static boolean routerStart(Router obj) {
    return MicroMapJNI.routerStart(Router.getCPtr(obj), obj);
  }

  /**
   * size is forwarded as a long without checks. How much work a step does is decided natively.
   */
  public static boolean routerStep(Router obj, long size) {
    return MicroMapJNI.routerStep(Router.getCPtr(obj), obj, size);
  }

  public static boolean routerHasResult(Router obj) {
    return MicroMapJNI.routerHasResult(Router.getCPtr(obj), obj);
  }

  public static double routerGetProgress(Router obj) {
    return MicroMapJNI.routerGetProgress(Router.getCPtr(obj), obj);
  }

  /**
   * The status int can be compared with the ROUTER_* getters.
   */
  public static int routerGetStatus(Router obj) {
    return MicroMapJNI.routerGetStatus(Router.getCPtr(obj), obj);
  }

  public static String routerGetConfigString(Router obj) {
    return MicroMapJNI.routerGetConfigString(Router.getCPtr(obj), obj);
  }

  /**
   * This call fills a caller-owned Path through its handle. routerNewPath instead returns a fresh
   * wrapper.
   */
  public static void routerGetPath(Router obj, Path p) {
    MicroMapJNI.routerGetPath(Router.getCPtr(obj), obj, Path.getCPtr(p), p);
  }

  /**
   * This wraps the returned handle in a new Path, or returns null on zero. The caller then frees
   * it with pathFree.
   */
  public static Path routerNewPath(Router obj) {
    long cPtr = MicroMapJNI.routerNewPath(Router.getCPtr(obj), obj);
    return (cPtr == 0) ? null : new Path(cPtr, false);
  }

  /**
   * The Restrictions factory takes no arguments, unlike the Router and Path factories, which need
   * a Database.
   */
  public static Restrictions restrictionsNew() {
    long cPtr = MicroMapJNI.restrictionsNew();
    return (cPtr == 0) ? null : new Restrictions(cPtr, false);
  }

  public static void restrictionsFree(Restrictions obj) {
    MicroMapJNI.restrictionsFree(Restrictions.getCPtr(obj), obj);
  }

  public static void restrictionsClear(Restrictions obj) {
    MicroMapJNI.restrictionsClear(Restrictions.getCPtr(obj), obj);
  }

  /**
   * conditionList is a string forwarded as is. The boolean is the native outcome.
   */
  public static boolean restrictionsAdd(Restrictions obj, Router r, String conditionList) {
    return MicroMapJNI.restrictionsAdd(Restrictions.getCPtr(obj), obj, Router.getCPtr(r), r, conditionList);
  }

  /**
   * The Path is created from a Database handle, just as routerNew and trackerNew are.
   */
  public static Path pathNew(Database d) {
    long cPtr = MicroMapJNI.pathNew(Database.getCPtr(d), d);
    return (cPtr == 0) ? null : new Path(cPtr, false);
  }

  public static void pathFree(Path obj) {
    MicroMapJNI.pathFree(Path.getCPtr(obj), obj);
  }

  public static void pathClear(Path obj) {
    MicroMapJNI.pathClear(Path.getCPtr(obj), obj);
  }

  /**
   * Begin and end take the same three flags in the same order: keepPoints, keepParts, keepNames.
   */
  public static void pathModifyBegin(Path obj, boolean keepPoints, boolean keepParts, boolean keepNames) {
    MicroMapJNI.pathModifyBegin(Path.getCPtr(obj), obj, keepPoints, keepParts, keepNames);
  }

  public static void pathModifyEnd(Path obj, boolean keepPoints, boolean keepParts, boolean keepNames) {
    MicroMapJNI.pathModifyEnd(Path.getCPtr(obj), obj, keepPoints, keepParts, keepNames);
  }

  /**
   * Path point iteration reads its current point into pt by handle. The boolean results come from
   * native code.
   */
  public static boolean pathBeginPoints(Path obj) {
    return MicroMapJNI.pathBeginPoints(Path.getCPtr(obj), obj);
  }

  public static void pathGetPoint(Path obj, Point pt) {
    MicroMapJNI.pathGetPoint(Path.getCPtr(obj), obj, Point.getCPtr(pt), pt);
  }

  public static boolean pathNextPoint(Path obj) {
    return MicroMapJNI.pathNextPoint(Path.getCPtr(obj), obj);
  }

  /**
   * Unlike searchGetPointSeq, the index outputs here are two long arrays. All four arrays must
   * hold at least size entries.
   */
  public static long pathGetPointSeq(Path obj, float[] lon, float[] lat, long[] posFilteredIndex, long[] subPathIndex, long size) {
    return MicroMapJNI.pathGetPointSeq(Path.getCPtr(obj), obj, lon, lat, posFilteredIndex, subPathIndex, size);
  }

  /**
   * The call is void, so any write failure is not reported through a return value in Java.
   */
  public static void pathWriteGpxFile(Path obj, String fileName) {
    MicroMapJNI.pathWriteGpxFile(Path.getCPtr(obj), obj, fileName);
  }

  /**
   * ptGrid is passed by handle along with the filter and the distance bounds. The boolean comes
   * from native code.
   */
  public static boolean pathPoiBegin(Path obj, Filter f, double minDist, double maxDist, Point ptGrid) {
    return MicroMapJNI.pathPoiBegin(Path.getCPtr(obj), obj, Filter.getCPtr(f), f, minDist, maxDist, Point.getCPtr(ptGrid), ptGrid);
  }

  public static boolean pathPoiNext(Path obj) {
    return MicroMapJNI.pathPoiNext(Path.getCPtr(obj), obj);
  }

  public static long pathPoiGetMapId(Path obj) {
    return MicroMapJNI.pathPoiGetMapId(Path.getCPtr(obj), obj);
  }

  public static long pathPoiGetObjectId(Path obj) {
    return MicroMapJNI.pathPoiGetObjectId(Path.getCPtr(obj), obj);
  }

  public static double pathPoiGetDistance(Path obj) {
    return MicroMapJNI.pathPoiGetDistance(Path.getCPtr(obj), obj);
  }

  public static double pathPoiGetLength(Path obj) {
    return MicroMapJNI.pathPoiGetLength(Path.getCPtr(obj), obj);
  }

  public static void pathPoiGetMatchedPoint(Path obj, Point pt) {
    MicroMapJNI.pathPoiGetMatchedPoint(Path.getCPtr(obj), obj, Point.getCPtr(pt), pt);
  }

  /**
   * The PathDesc is created from a Path handle. languageList is forwarded unchanged.
   */
  public static PathDesc pathDescNew(Path p, boolean includeAdjacency, String languageList) {
    long cPtr = MicroMapJNI.pathDescNew(Path.getCPtr(p), p, includeAdjacency, languageList);
    return (cPtr == 0) ? null : new PathDesc(cPtr, false);
  }

  public static void pathDescFree(PathDesc obj) {
    MicroMapJNI.pathDescFree(PathDesc.getCPtr(obj), obj);
  }

  public static void pathDescClear(PathDesc obj) {
    MicroMapJNI.pathDescClear(PathDesc.getCPtr(obj), obj);
  }

  public static void pathDescFilter(PathDesc obj, String pnList) {
    MicroMapJNI.pathDescFilter(PathDesc.getCPtr(obj), obj, pnList);
  }

  public static double pathDescGetLength(PathDesc obj) {
    return MicroMapJNI.pathDescGetLength(PathDesc.getCPtr(obj), obj);
  }

  /**
   * Size and per-index getters all read the same PathDesc handle. idx is a long and is not
   * bounds-checked here.
   */
  public static long pathDescGetSize(PathDesc obj) {
    return MicroMapJNI.pathDescGetSize(PathDesc.getCPtr(obj), obj);
  }

  /**
   * This maps a filtered position back through the native state left by pathDescFilter.
   */
  public static long pathDescGetUnfilteredIndex(PathDesc obj, long idx) {
    return MicroMapJNI.pathDescGetUnfilteredIndex(PathDesc.getCPtr(obj), obj, idx);
  }

  public static String pathDescGetStreetName(PathDesc obj, long idx) {
    return MicroMapJNI.pathDescGetStreetName(PathDesc.getCPtr(obj), obj, idx);
  }

  public static String pathDescGetStreetNumber(PathDesc obj, long idx) {
    return MicroMapJNI.pathDescGetStreetNumber(PathDesc.getCPtr(obj), obj, idx);
  }

  public static String pathDescGetTypeCode(PathDesc obj, long idx) {
    return MicroMapJNI.pathDescGetTypeCode(PathDesc.getCPtr(obj), obj, idx);
  }

  public static double pathDescGetMaxSpeed(PathDesc obj, long idx) {
    return MicroMapJNI.pathDescGetMaxSpeed(PathDesc.getCPtr(obj), obj, idx);
  }

  public static double pathDescGetLongitude(PathDesc obj, long idx) {
    return MicroMapJNI.pathDescGetLongitude(PathDesc.getCPtr(obj), obj, idx);
  }

  public static double pathDescGetLatitude(PathDesc obj, long idx) {
    return MicroMapJNI.pathDescGetLatitude(PathDesc.getCPtr(obj), obj, idx);
  }

  public static double pathDescGetLengthIndex(PathDesc obj, long idx) {
    return MicroMapJNI.pathDescGetLengthIndex(PathDesc.getCPtr(obj), obj, idx);
  }

  public static double pathDescGetRelAngle(PathDesc obj, long idx) {
    return MicroMapJNI.pathDescGetRelAngle(PathDesc.getCPtr(obj), obj, idx);
  }

  public static double pathDescGetAbsAngle(PathDesc obj, long idx) {
    return MicroMapJNI.pathDescGetAbsAngle(PathDesc.getCPtr(obj), obj, idx);
  }

  public static long pathDescGetPointIndex(PathDesc obj, long idx) {
    return MicroMapJNI.pathDescGetPointIndex(PathDesc.getCPtr(obj), obj, idx);
  }

  public static long pathDescGetBranchSize(PathDesc obj, long idx) {
    return MicroMapJNI.pathDescGetBranchSize(PathDesc.getCPtr(obj), obj, idx);
  }

  public static long pathDescGetBranchNumber(PathDesc obj, long idx) {
    return MicroMapJNI.pathDescGetBranchNumber(PathDesc.getCPtr(obj), obj, idx);
  }

  /**
   * Branch getters take both idx and branchIdx as longs. Swapping the two still compiles.
   */
  public static String pathDescGetBranchTypeCode(PathDesc obj, long idx, long branchIdx) {
    return MicroMapJNI.pathDescGetBranchTypeCode(PathDesc.getCPtr(obj), obj, idx, branchIdx);
  }

  public static double pathDescGetBranchRelAngle(PathDesc obj, long idx, long branchIdx) {
    return MicroMapJNI.pathDescGetBranchRelAngle(PathDesc.getCPtr(obj), obj, idx, branchIdx);
  }

  public static double pathDescGetBranchAbsAngle(PathDesc obj, long idx, long branchIdx) {
    return MicroMapJNI.pathDescGetBranchAbsAngle(PathDesc.getCPtr(obj), obj, idx, branchIdx);
  }

  public static boolean pathDescGetBranchForbidden(PathDesc obj, long idx, long branchIdx) {
    return MicroMapJNI.pathDescGetBranchForbidden(PathDesc.getCPtr(obj), obj, idx, branchIdx);
  }

  public static long pathDescGetCrossingIndex(PathDesc obj, long idx) {
    return MicroMapJNI.pathDescGetCrossingIndex(PathDesc.getCPtr(obj), obj, idx);
  }

  public static int pathDescGetRoundaboutNumber(PathDesc obj, long idx) {
    return MicroMapJNI.pathDescGetRoundaboutNumber(PathDesc.getCPtr(obj), obj, idx);
  }

  /**
   * The Tracker is built from a Database handle. It is null on a zero handle.
   */
  public static Tracker trackerNew(Database d) {
    long cPtr = MicroMapJNI.trackerNew(Database.getCPtr(d), d);
    return (cPtr == 0) ? null : new Tracker(cPtr, false);
  }

  public static void trackerFree(Tracker obj) {
    MicroMapJNI.trackerFree(Tracker.getCPtr(obj), obj);
  }

  public static void trackerClear(Tracker obj) {
    MicroMapJNI.trackerClear(Tracker.getCPtr(obj), obj);
  }

  public static void trackerConfigure(Tracker obj, String config) {
    MicroMapJNI.trackerConfigure(Tracker.getCPtr(obj), obj, config);
  }

  /**
   * The tracker form has no speed argument. guideAddSensorData puts a speed double between
   * accuracy and timestamp, so the argument lists are not interchangeable.
   */
  public static void trackerAddSensorData(Tracker obj, double lon, double lat, double alt, double heading, double accuracy, long timestamp, int fixType, boolean valid) {
    MicroMapJNI.trackerAddSensorData(Tracker.getCPtr(obj), obj, lon, lat, alt, heading, accuracy, timestamp, fixType, valid);
  }

  public static void trackerForceNewRoute(Tracker obj) {
    MicroMapJNI.trackerForceNewRoute(Tracker.getCPtr(obj), obj);
  }

  public static void trackerPopFrontRoute(Tracker obj) {
    MicroMapJNI.trackerPopFrontRoute(Tracker.getCPtr(obj), obj);
  }

  public static long trackerGetHistoryRouteNumber(Tracker obj) {
    return MicroMapJNI.trackerGetHistoryRouteNumber(Tracker.getCPtr(obj), obj);
  }

  /**
   * Here routeIdx comes after the Path, while trackerGetRouteOptionPath puts optionIdx before it.
   * Both indices are longs.
   */
  public static void trackerGetHistoryRoutePath(Tracker obj, Path p, long routeIdx) {
    MicroMapJNI.trackerGetHistoryRoutePath(Tracker.getCPtr(obj), obj, Path.getCPtr(p), p, routeIdx);
  }

  public static long trackerGetRouteOptionNumber(Tracker obj) {
    return MicroMapJNI.trackerGetRouteOptionNumber(Tracker.getCPtr(obj), obj);
  }

  /**
   * The option index precedes p here. The position and distance getters take the same optionIdx.
   */
  public static void trackerGetRouteOptionPath(Tracker obj, long optionIdx, Path p) {
    MicroMapJNI.trackerGetRouteOptionPath(Tracker.getCPtr(obj), obj, optionIdx, Path.getCPtr(p), p);
  }

  public static void trackerGetRouteOptionPosition(Tracker obj, long optionIdx, Point pt) {
    MicroMapJNI.trackerGetRouteOptionPosition(Tracker.getCPtr(obj), obj, optionIdx, Point.getCPtr(pt), pt);
  }

  public static double trackerGetRouteOptionDistance(Tracker obj, long optionIdx) {
    return MicroMapJNI.trackerGetRouteOptionDistance(Tracker.getCPtr(obj), obj, optionIdx);
  }

  public static double trackerGetRouteOptionErrorValue(Tracker obj, long optionIdx) {
    return MicroMapJNI.trackerGetRouteOptionErrorValue(Tracker.getCPtr(obj), obj, optionIdx);
  }

  /**
   * A Guide is created from Router, Tracker and Path handles plus a config string. All three
   * wrappers must exist before this call.
   */
  public static Guide guideNew(Router r, Tracker t, Path p, String config) {
    long cPtr = MicroMapJNI.guideNew(Router.getCPtr(r), r, Tracker.getCPtr(t), t, Path.getCPtr(p), p, config);
    return (cPtr == 0) ? null : new Guide(cPtr, false);
  }

  public static void guideFree(Guide obj) {
    MicroMapJNI.guideFree(Guide.getCPtr(obj), obj);
  }

  public static void guideClear(Guide obj) {
    MicroMapJNI.guideClear(Guide.getCPtr(obj), obj);
  }

  /**
   * Each call creates a new Router wrapper, so two calls give two distinct Java objects even for
   * the same handle. The same holds for guideGetTracker.
   */
  public static Router guideGetRouter(Guide obj) {
    long cPtr = MicroMapJNI.guideGetRouter(Guide.getCPtr(obj), obj);
    return (cPtr == 0) ? null : new Router(cPtr, false);
  }

  public static Tracker guideGetTracker(Guide obj) {
    long cPtr = MicroMapJNI.guideGetTracker(Guide.getCPtr(obj), obj);
    return (cPtr == 0) ? null : new Tracker(cPtr, false);
  }

  public static void guideSetDestination(Guide obj, double lon, double lat, double alt, long backwardOffset) {
    MicroMapJNI.guideSetDestination(Guide.getCPtr(obj), obj, lon, lat, alt, backwardOffset);
  }

  /**
   * filterId comes before restrictionRadius here, while guideGetSpeed and guideGetEta take
   * restrictionRadius first.
   */
  public static boolean guideRouterStart(Guide obj, int filterId, double restrictionRadius, long timeout) {
    return MicroMapJNI.guideRouterStart(Guide.getCPtr(obj), obj, filterId, restrictionRadius, timeout);
  }

  public static boolean guideRouterStep(Guide obj, long size) {
    return MicroMapJNI.guideRouterStep(Guide.getCPtr(obj), obj, size);
  }

  /**
   * The argument order is lon, lat, alt, heading, accuracy, speed, timestamp, fixType, valid. The
   * six leading doubles can be swapped without a compile error.
   */
  public static void guideAddSensorData(Guide obj, double lon, double lat, double alt, double heading, double accuracy, double speed, long timestamp, int fixType, boolean valid) {
    MicroMapJNI.guideAddSensorData(Guide.getCPtr(obj), obj, lon, lat, alt, heading, accuracy, speed, timestamp, fixType, valid);
  }

  /**
   * The int result can be compared with the GUIDE_RESULT_* getters. Both points and the Search are
   * passed by handle.
   */
  public static int guideGetPosition(Guide obj, double maxRouteDeviation, int filterId, Point ptMatchedSensor, Point ptMatchedRoute, Search s) {
    return MicroMapJNI.guideGetPosition(Guide.getCPtr(obj), obj, maxRouteDeviation, filterId, Point.getCPtr(ptMatchedSensor), ptMatchedSensor, Point.getCPtr(ptMatchedRoute), ptMatchedRoute, Search.getCPtr(s), s);
  }

  /**
   * Speed and ETA both take restrictionRadius before filterId and return a double computed
   * natively.
   */
  public static double guideGetSpeed(Guide obj, double restrictionRadius, int filterId) {
    return MicroMapJNI.guideGetSpeed(Guide.getCPtr(obj), obj, restrictionRadius, filterId);
  }

  public static double guideGetEta(Guide obj, double restrictionRadius, int filterId) {
    return MicroMapJNI.guideGetEta(Guide.getCPtr(obj), obj, restrictionRadius, filterId);
  }

  /**
   * The Database handle and the file name are forwarded. The call is void, so nothing comes back
   * in Java.
   */
  public static void testFile(Database d, String fileName) {
    MicroMapJNI.testFile(Database.getCPtr(d), d, fileName);
  }

  /**
   * Logging calls take no handle and act on native global state. logLevel is a plain int in both
   * logOpen and logWrite.
   */
  public static void logOpen(String fileName, int logLevel) {
    MicroMapJNI.logOpen(fileName, logLevel);
  }

  public static void logClose() {
    MicroMapJNI.logClose();
  }

  /**
   * tag and msg are forwarded unchanged at the given level.
   */
  public static void logWrite(int logLevel, String tag, String msg) {
    MicroMapJNI.logWrite(logLevel, tag, msg);
  }

}
