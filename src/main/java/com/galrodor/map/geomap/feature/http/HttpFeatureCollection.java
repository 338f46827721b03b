package com.galrodor.map.geomap.feature.http;

import com.galrodor.map.geomap.feature.BoundedFeatureFilter;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.b.FeatureDefinition;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.DoubleGeometry;

import java.util.Hashtable;

public class HttpFeatureCollection extends FeatureCollection {
  Hashtable pointsById = new Hashtable();
  /**
   * Temporary ids run -2, -3 and so on, so they never equal the -1 default of HttpPoint.featureId.
   * Features and points share this counter.
   */
  long tempIdCounter = -2;
  /** Sees each new edited feature before its shape is set; null for none. */
  NewFeatureHandler newFeatureHandler = null;

  interface NewFeatureHandler {
    void handle(Feature f);
  }

  public HttpFeatureCollection(String name, FeatureLoader ls) {
    super(name, ls);
  }

  public void clear() {
    super.clear();
    pointsById.clear();
  }

  public void clearUpTo(BoundedFeatureFilter fclearFilter) {
    super.clearUpTo(fclearFilter);
  }

  /**
   * The first point stored for an id wins; later calls with the same id are ignored.
   */
  public void addPoint(long featureId, double x, double y, int type) {
    Long lid = new Long(featureId);
    if(pointsById.get(lid) == null)
      pointsById.put(lid, new HttpPoint(featureId, x, y, type));
  }

  public long nextTempId() {
    return tempIdCounter--;
  }

  public HttpPoint createPoint() {
    HttpPoint p = new HttpPoint();
    p.featureId = nextTempId();
    pointsById.put(new Long(p.featureId), p);
    return p;
  }

  public HttpPoint getPoint(long featureId) {
    Long lid = new Long(featureId);
    return (HttpPoint)pointsById.get(lid);
  }

  /**
   * The handler sees the feature before its shape is set. Geometry types 0, 1 and 2 map to shape
   * types TYPE_POINT, TYPE_LINE and TYPE_AREA. Any other value leaves no shape assigned.
   */
  public Feature editNewFeature(FeatureDefinition def) {
    Feature f = new IndexedFeature();
    f.id = nextTempId();
    f.properties = new ArrayPropertySet();
    def.applyTo(f);
    if(newFeatureHandler != null)
      newFeatureHandler.handle(f);
    // shape type follows the definition's geometry type
    int geometryType = def.getGeometryType();
    if(geometryType == 0)
      f.shape = new HttpShape(DoubleGeometry.TYPE_POINT, this);
    else if(geometryType == 1)
      f.shape = new HttpShape(DoubleGeometry.TYPE_LINE, this);
    else if(geometryType == 2)
      f.shape = new HttpShape(DoubleGeometry.TYPE_AREA, this);
    return f;
  }
}
