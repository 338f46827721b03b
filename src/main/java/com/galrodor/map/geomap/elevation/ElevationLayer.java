/*
 * Abstract elevation source: a subclass supplies tile geometry in configure and raw heights in
 * loadTile, and the owned TileCache loads, stitches and samples the tiles. init must run first,
 * since it fills the fields the cache copies. setScale then fixes the zoom level and per-level
 * grid sizes that the cache reads on every sample. Lifecycle and sampling calls are passed
 * straight to the cache.
 */
package com.galrodor.map.geomap.elevation;

import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.sdf.SdfNode;

public abstract class ElevationLayer extends LayerBase {

  /**
   * Entry i+89 holds tan(i degrees) for i from -89 to 89, so index 134 holds tan 45° = 1.
   */
  static final double[] tanTable = new double[179];

  /**
   * Index i stands for a slope of (i-2048)/100 and holds its angle in whole degrees, so index 2148
   * holds 45. The two ends stay near ±87.
   */
  static final byte[] slopeTable = new byte[4096];

  protected TileCache cache = null;
  
  protected BoundingBox bounds = new BoundingBox();
  
  protected int minLevel = 0;
  
  protected int maxLevel = 0;
  
  protected int tileWidth = 0;
  
  protected int tileHeight = 0;
  
  protected int gridLeft = 0;
  
  protected int gridRight = 0;
  
  protected int zoomLevel = 0;
  
  protected int levelTileCols = 0;
  
  protected int levelTileRows = 0;
  
  protected long levelBaseTile = 0;
  
  protected boolean interpolate = true;
  
  protected double heightScale = 1;
  
  protected short noDataValue = Short.MIN_VALUE;
  
  protected boolean useParentTiles = true;

  public ElevationLayer() {
    this.cache = new TileCache(this);
  }

  public void init(SdfNode config, ResourceSource rs) {
    this.interpolate = config.getBoolean("interpolate", true);
    this.heightScale = config.getDouble("heightCorrectionFactor", 1);
    this.heightScale /= 6371009D; // relative to the mean earth radius
    this.noDataValue = (short)config.getInt("defaultHeight",Short.MIN_VALUE);
    this.useParentTiles = config.getBoolean("useParentTiles", true);
    
    // configure has to set bounds, levels, tile sizes and grid counts before applyConfig copies
    // them, and levelMax can only lower the maxLevel it sets.
    this.configure(config, rs);
    int zmax = config.getInt("levelMax", this.maxLevel);
    if(zmax < this.maxLevel) this.maxLevel = zmax;
    this.cache.applyConfig(config);
  }
  
  protected abstract void configure(SdfNode config, ResourceSource rs);

  @Override
  public void setScale(double s) {
    super.setScale(s);
    this.zoomLevel = this.cache.zoomForScale(s);
    this.levelTileCols = this.cache.columnsAtZoom(this.zoomLevel);
    this.levelTileRows = this.cache.rowsAtZoom(this.zoomLevel);
    // Key of tile (zoom,0,0). TileCache adds column plus row times levelTileCols to it to reach
    // any tile of this level.
    this.levelBaseTile = this.cache.tileKey(this.zoomLevel,0,0);
  }

  @Override
  public void prepareBounds(BoundingBox bb, double s) {
    this.cache.loadArea(bb, s);
  }

  @Override
  public void start() {
    this.cache.clearMemory();
  }

  @Override
  public void releaseBounds(BoundingBox bb, double s) {
    this.cache.retainArea(bb, s);
  }

  @Override
  public void updateBounds(BoundingBox bb, double s) {
    this.cache.enqueueArea(bb, s);
  }

  @Override
  public void stop() {
    this.cache.flushQueue();
  }

  @Override
  public double scaleHeight(short h) {
    return this.heightScale * h;
  }

  @Override
  public double tanHigh(short h) {
    // The high byte is a signed angle in degrees, as packed by TileCache.sampleSlopes. For example
    // 0x2D gives index 134 and tangent 1, while angles beyond ±89 give 0.
    int i = ((byte)(h >>> 8)) + 89;
    return ((i < 0) || (i >= tanTable.length)) ? 0 : tanTable[i];
  }

  @Override
  public double tanLow(short h) {
    int i = ((byte)(h & 0xFF)) + 89;
    return ((i < 0) || (i >= tanTable.length)) ? 0 : tanTable[i];
  }

  @Override
  public void sampleHeights(DoublePointBuffer xy, short[] heights) {
    this.cache.sampleHeights(xy,heights);
  }

  @Override
  public void sampleSlopes(DoublePointBuffer xy, short[] slopes) {
    this.cache.sampleSlopes(xy,slopes);
  }

  @Override
  public void setProjection(DoublePoint ref) {
  }

  @Override
  public double heightAt(double wrldX, double wrldY) {
    return this.cache.heightAt(wrldX,wrldY);
  }

  protected abstract short[] loadTile(long key);

  @Override
  public void reset() {
    this.cache.stopLoader();
  }

  static {
    for(int i=-89;i<=89;i++) {
      tanTable[i+89] = Math.tan((i/180D) * Math.PI);
    }
    for(int i=0; i<slopeTable.length; i++) {
      double fi = (i-2048) * 0.01;
      slopeTable[i] = (byte)(180 * Math.atan(fi) / Math.PI);
    }
  }

}
