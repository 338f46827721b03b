/*
 * Elevation specialisation of the street tile cache. loadTile turns the owner's flat height array
 * into a grid with a two-cell border, and linkNeighbors fills that border from loaded same-level
 * neighbours, or by repeating the edge, then refreshes slope grids on both sides. When a fetch
 * fails, fetchTile can store the parent tile under the child's key, so the samplers scale
 * coordinates down by the level difference. Sampling maps world coordinates to cells at the
 * owner's zoomLevel and interpolates bilinearly in 8-bit fixed point.
 */
package com.galrodor.map.geomap.elevation;

import com.galrodor.debug.Profiler;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.sdf.SdfNode;

class TileCache
extends com.galrodor.map.geomap.layout.street.tile.TileCache {

  ElevationLayer owner;
  
  public TileCache(ElevationLayer owner) {
    super();
    this.owner = owner;
  }
  
  /**
   * Must run after the owner's configure. maxY is bounds.y and minY is bounds.y+dy, and the
   * samplers divide by minY-maxY and maxX-minX, so neither span may be zero.
   */
  protected void applyConfig(SdfNode config) {
    this.setZoomOffset(config.getDouble("detailShift",0));
    this.minX = this.owner.bounds.x;
    this.maxY = this.owner.bounds.y;
    this.maxX = this.owner.bounds.x + this.owner.bounds.dx;
    this.minY = this.owner.bounds.y + this.owner.bounds.dy;
    this.minZoom = this.owner.minLevel;
    this.maxZoom = this.owner.maxLevel;
    this.tileWidth = this.owner.tileWidth;
    this.tileHeight = this.owner.tileHeight;
    this.rootColumns = this.owner.gridLeft;
    this.rootRows = this.owner.gridRight;
    this.zoomFactor = 2;
  }

  @Override
  protected Object loadTile(int level, int tileX, int tileY) {
    long startTime = System.currentTimeMillis();
    long key = this.tileKey(level,tileX,tileY);
    short[] heights = this.owner.loadTile(key);
    if(heights == null) {
      return null;
    }
    // two extra cells on each side hold copies of the neighbouring tiles
    short[][] datH = new short[this.tileHeight+4][];
    for(int i=0;i<datH.length;i++) {
      datH[i] = new short[this.tileWidth+4];
    }
    int tpos = 0;
    for(int i=0;i<this.tileHeight;i++) {
      short[] rowH = datH[i+2];
      for(int j=0;j<this.tileWidth;j++) {
        short h = heights[tpos++];
        if(h < 0) h = this.owner.noDataValue;
        rowH[j+2] = h;
      }
    }
    Tile tile = new Tile();
    tile.level = level;
    tile.tileX = tileX;
    tile.tileY = tileY;
    tile.heights = datH;
    // Borders and slopes are filled before the tile is returned, as the samplers read the border
    // cells.
    this.linkNeighbors(tile);    
    Profiler.output("tileLoad",
      System.currentTimeMillis()-startTime,
      "tile ("+level+","+tileX+","+tileY+")");
    return tile;
  }

  protected Tile getTile(int level, int tileX, int tileY) {
    // fetchTile may store a parent tile under a child key; the level check rejects such borrowed
    // tiles, so only real same-level neighbours get stitched.
    Tile tile = (Tile)this.peekTile(level,tileX,tileY);
    if((tile == null) || (tile.level != level)) {
      return null;
    }
    return tile;
  }

  /**
   * For each of the eight neighbours, a loaded one swaps edge cells with this tile into each
   * other's borders and has its slope cells along that edge recomputed, since their differences
   * read the new border. Without one, this tile repeats its own edge, or its corner cell, outward.
   * This tile's slopes come last, once every border is set.
   */
  protected void linkNeighbors(Tile tile) {
    int level = tile.level;
    int tileX = tile.tileX;
    int tileY = tile.tileY;
    int cols = this.columnsAtZoom(level);
    int rows = this.rowsAtZoom(level);

    // left:
    Tile neighbor = (tileX > 0) ? this.getTile(level,tileX-1,tileY) : null;
    if(neighbor != null) {
      int h = this.tileHeight;
      // With tileWidth 256, our data columns 2-3 go to the neighbour's right border 258-259 and
      // its last data columns 256-257 go to our columns 0-1. Its slope columns 255-257 (height
      // columns 256-258) are then refreshed.
      this.copyBorder(tile,2,2,neighbor,this.tileWidth+2,2,2,h);
      this.copyBorder(neighbor,this.tileWidth,2,tile,0,2,2,h);
      this.computeSlopes(neighbor,this.tileWidth-1,0,3,this.tileHeight+2);
    }
    else {
      int h = this.tileHeight;
      // Data column 2 is repeated into columns 0 and 1, so the edge differences see flat ground.
      this.copyBorder(tile,2,2,tile,0,2,1,h);
      this.copyBorder(tile,2,2,tile,1,2,1,h);
    }

    // right:
    neighbor = (tileX < (cols-1)) ? this.getTile(level,tileX+1,tileY) : null;
    if(neighbor != null) {
      int h = this.tileHeight;
      this.copyBorder(tile,this.tileWidth,2,neighbor,0,2,2,h);
      this.copyBorder(neighbor,2,2,tile,this.tileWidth+2,2,2,h);
      this.computeSlopes(neighbor,0,0,3,this.tileHeight+2);
    }
    else {
      int h = this.tileHeight;
      this.copyBorder(tile,this.tileWidth+1,2,tile,this.tileWidth+2,2,1,h);
      this.copyBorder(tile,this.tileWidth+1,2,tile,this.tileWidth+3,2,1,h);
    }

    // above:
    neighbor = (tileY > 0) ? this.getTile(level,tileX,tileY-1) : null;
    if(neighbor != null) {
      int w = this.tileWidth;
      this.copyBorder(tile,2,2,neighbor,2,this.tileHeight+2,w,2);
      this.copyBorder(neighbor,2,this.tileHeight,tile,2,0,w,2);
      this.computeSlopes(neighbor,0,this.tileHeight-1,this.tileWidth+2,3);
    }
    else {
      int w = this.tileWidth;
      this.copyBorder(tile,2,2,tile,2,0,w,1);
      this.copyBorder(tile,2,2,tile,2,1,w,1);
    }

    // below:
    neighbor = (tileY < (rows-1)) ? this.getTile(level,tileX,tileY+1) : null;
    if(neighbor != null) {
      int w = this.tileWidth;
      this.copyBorder(tile,2,this.tileHeight,neighbor,2,0,w,2);
      this.copyBorder(neighbor,2,2,tile,2,this.tileHeight+2,w,2);
      this.computeSlopes(neighbor,0,0,this.tileWidth+2,3);
    }
    else {
      int w = this.tileWidth;
      this.copyBorder(tile,2,this.tileHeight+1,tile,2,this.tileHeight+2,w,1);
      this.copyBorder(tile,2,this.tileHeight+1,tile,2,this.tileHeight+3,w,1);
    }

    // above-left:
    neighbor = ((tileX > 0) && (tileY > 0)) ? 
      this.getTile(level,tileX-1,tileY-1) : null;
    if(neighbor != null) {
      this.copyBorder(tile,2,2,neighbor,this.tileWidth+2,this.tileHeight+2,2,2);
      this.copyBorder(neighbor,this.tileWidth,this.tileHeight,tile,0,0,2,2);
      this.computeSlopes(neighbor,this.tileWidth-1,this.tileHeight-1,3,3);
    }
    else {
      this.fillRegion(tile,0,0,2,2,tile.heights[2][2]);
    }

    // above-right:
    neighbor = ((tileX < (cols-1)) && (tileY > 0)) ? 
     this.getTile(level,tileX+1,tileY-1) : null;
    if(neighbor != null) {
      this.copyBorder(tile,this.tileWidth,2,neighbor,0,this.tileHeight+2,2,2);
      this.copyBorder(neighbor,2,this.tileHeight,tile,this.tileWidth+2,0,2,2);
      this.computeSlopes(neighbor,0,this.tileHeight-1,3,3);
    }
    else {
      this.fillRegion(
        tile,this.tileWidth+2,0,2,2,tile.heights[2][this.tileWidth+1]);
    }

    // below-left:
    neighbor = ((tileX > 0) && (tileY < (rows-1))) ? 
      this.getTile(level,tileX-1,tileY+1) : null;
    if(neighbor != null) {
      this.copyBorder(tile,2,this.tileHeight,neighbor,this.tileWidth+2,0,2,2);
      this.copyBorder(neighbor,this.tileWidth,2,tile,0,this.tileHeight+2,2,2);
      this.computeSlopes(neighbor,this.tileWidth-1,0,3,3);
    }
    else {
      this.fillRegion(
        tile,0,this.tileHeight+2,2,2,tile.heights[this.tileHeight+1][2]);
    }

    // below-right:
    neighbor = ((tileX < (cols-1)) && (tileY < (rows-1))) ? 
      this.getTile(level,tileX+1,tileY+1) : null;
    if(neighbor != null) {
      this.copyBorder(tile,this.tileWidth,this.tileHeight,neighbor,0,0,2,2);
      this.copyBorder(neighbor,2,2,tile,this.tileWidth+2,this.tileHeight+2,2,2);
      this.computeSlopes(neighbor,0,0,3,3);
    }
    else {
      this.fillRegion(
        tile,this.tileWidth+2,this.tileHeight+2,2,2,
        tile.heights[this.tileHeight+1][this.tileWidth+1]);
    }

    // Slope cell [r][c] belongs to height cell [r+1][c+1], so this covers every data cell plus a
    // one-cell ring whose differences reach the outer border.
    this.computeSlopes(tile,0,0,
      this.tileWidth+2,this.tileHeight+2);
  }

  /**
   * Copies a width by height block, with x as the column and y as the row in the padded grid; src
   * and dst may be the same tile.
   */
  protected void copyBorder(Tile src, int srcX, int srcY, 
                            Tile dst, int dstX, int dstY, 
                             int width, int height) {
    short[][] dataS = src.heights;
    short[][] dataD = dst.heights;
    for(int r=0;r<height;r++) {
      short[] rowS = dataS[srcY+r];
      short[] rowD = dataD[dstY+r];
      for(int c=0;c<width;c++) rowD[dstX+c] = rowS[srcX+c];
    }
  }

  protected void fillRegion(
    Tile trg, int x, int y, int w, int h, short hval) {
    short[][] data = trg.heights;
    for(int r=0;r<h;r++) {
      short[] row = data[y+r];
      for(int c=0;c<w;c++) row[x+c] = hval;
    }
  }

  protected void notifyStatus() {
    // 1: tiles have changed, 2: no more loading pending
    this.owner.notifyListeners(new StatusEvent(1));
    // Event 2 follows event 1 only when the base cache's isBusy reports no pending work.
    if(!this.isBusy()) {
      this.owner.notifyListeners(new StatusEvent(2));
    }
  }

  @Override
  protected void fetchTile(
    int level, int tileX, int tileY) {
    try {
      super.fetchTile(level,tileX,tileY);
      this.notifyStatus();
    }
    catch(Exception ex) {
      // fall back to the parent tile if this one cannot be loaded
      if(!this.owner.useParentTiles || (level <= this.minZoom)) throw ex;
      // With zoomFactor 2, a failed tile (5,13,7) falls back to (4,6,3). If that tile is absent it
      // is fetched, which may fall back again until minZoom.
      int pl = level - 1;
      int ptX = tileX / this.zoomFactor;
      int ptY = tileY / this.zoomFactor;
      Tile tile = (Tile)this.peekTile(pl,ptX,ptY);
      if(tile == null) {
        this.fetchTile(pl,ptX,ptY);
      }
      tile = (Tile)this.peekTile(pl,ptX,ptY);
      // Nothing is stored when the parent is still missing or only the base placeholder.
      if((tile == null) || (tile == this.placeholder)) return;
      synchronized (this.tiles) {
        // The parent object itself goes under the child key, and the samplers detect this by
        // tile.level being below zoomLevel.
        this.tiles.put(this.tileKey(level,tileX,tileY),tile);
      }
      this.notifyStatus();
    }
  }

  long lastKey = -1;
  short[][] lastGrid = null;
  int lastLevel = 0;

  /**
   * Returns the interpolated height times heightScale, or 0 outside the bounds or when no tile is
   * cached. lastKey, lastGrid and lastLevel let consecutive queries in one tile skip the lookup.
   */
  public double heightAt(double wx, double wy) {
    int colCt = this.owner.levelTileCols * this.tileWidth;
    int rowCt = this.owner.levelTileRows * this.tileHeight;
    // Cell positions across the whole level: with 4 tiles of 256 cells, sx runs from 0 up to below
    // 1024, and sy counts from minY toward maxY.
    double sx = (wx - this.minX)/(this.maxX-this.minX) * colCt;
    double sy = (-wy + this.minY)/(-this.maxY+this.minY) * rowCt;
    if((sx < 0) || (sx >= colCt) || (sy < 0) || (sy >= rowCt)) return 0;
    // fixed point with 8 fractional bits
    int isx = (int)(sx * 256);
    int isy = (int)(sy * 256);
    int xlo = isx & 0xFF;
    int ylo = isy & 0xFF;
    int xhi = isx >>> 8;
    int yhi = isy >>> 8;
    // Tile column plus tile row times levelTileCols gives the row-major offset from the level's
    // first tile.
    long key = this.owner.levelBaseTile + 
      xhi/this.tileWidth + (yhi/this.tileHeight) * this.owner.levelTileCols;
    short[][] data = this.lastGrid;
    if(key != this.lastKey) {
      Tile tile = (Tile)this.getCachedTile(key);
      data = (tile != null) ? tile.heights : null;
      if(data == null) return 0;
      this.lastKey = key;
      this.lastGrid = data;
      this.lastLevel = tile.level;
    }
    // tile from a coarser level: scale coordinates down
    for(int k2 = this.lastLevel;k2 < this.owner.zoomLevel;k2++) {
      isx /= this.zoomFactor; xlo = isx & 0xFF; xhi = isx >>> 8;
      isy /= this.zoomFactor; ylo = isy & 0xFF; yhi = isy >>> 8;
    }
    // The offset skips the two-cell border; xhi+1 can reach column tileWidth+2, which
    // linkNeighbors filled.
    xhi %= this.tileWidth; xhi += 2;
    yhi %= this.tileHeight; yhi += 2;
    // The weights are (255-xlo) and xlo per axis and total 255*255 = 65025, hence the divisor
    // below. With xlo=ylo=0 this returns exactly data[yhi][xhi] times heightScale.
    int hsum =
      (255 - xlo)*(255 - ylo)*(int)data[yhi][xhi]
      + (255 - xlo)*ylo*(int)data[yhi+1][xhi]
      + xlo*(255 - ylo)*(int)data[yhi][xhi+1]
      + xlo*ylo*(int)data[yhi+1][xhi+1];
    return hsum * this.owner.heightScale / 65025d;
  }

  /**
   * Writes one raw short per point of xy, with Short.MIN_VALUE for points outside the bounds or in
   * tiles that are null or the placeholder. A tile lookup is reused while consecutive points share
   * a key.
   */
  public void sampleHeights(DoublePointBuffer xy, short[] heights) {
    int colCt = this.owner.levelTileCols * this.tileWidth;
    int rowCt = this.owner.levelTileRows * this.tileHeight;
    // The factor 256 is folded in, so sx and sy are already in 8-bit fixed point and the bound
    // check below uses colCt*256.
    double scaleX = colCt/(this.maxX-this.minX) * 256;
    double scaleY = rowCt/(-this.maxY+this.minY) * 256;
    double maxX = colCt * 256;
    double maxY = rowCt * 256;
    double sx,sy;
    int isx,isy,yhi,xhi,xlo,ylo,hsum;
    long key;
    long lastKey = -1;
    int scaleFactor = 1;
    short[][] datH = null;
    for(int i=0;i<xy.size;i++) {
      sx = (xy.x[i] - this.minX) * scaleX;
      sy = (-xy.y[i] + this.minY) * scaleY;
      if((sx < 0) || (sx >= maxX) || (sy < 0) || (sy >= maxY)) {
        heights[i] = Short.MIN_VALUE;
        continue;
      }
      isx = (int)(sx);
      isy = (int)(sy);
      xlo = isx & 0xFF;
      ylo = isy & 0xFF;
      xhi = isx >>> 8;
      yhi = isy >>> 8;
      key = this.owner.levelBaseTile + 
        xhi/this.tileWidth + (yhi/this.tileHeight) * this.owner.levelTileCols;
      if(key != lastKey) {
        Tile tile = (Tile)this.getCachedTile(key);
        if((tile != null) && (tile != this.placeholder)) {
          datH = tile.heights; scaleFactor = 1;
          // scaleFactor becomes zoomFactor to the power of the level difference, so a tile two
          // levels coarser gives 4.
          for(int k2 = tile.level;k2 < this.owner.zoomLevel;k2++) {
            scaleFactor *= this.zoomFactor;
          }
        }
        else {
          datH = null;
        }
        lastKey = key;
      }
      if(datH == null) {
        heights[i] = Short.MIN_VALUE;
        continue;
      }
      // tile from a coarser level: scale coordinates down
      if(scaleFactor != 1) {
        sx = isx / scaleFactor; isx = (int)sx; 
		xlo = isx & 0xFF;
		xhi = isx >>> 8;
        sy = isy / scaleFactor; isy = (int)sy; 
		ylo = isy & 0xFF;
		yhi = isy >>> 8;
      }
      xhi %= this.tileWidth; xhi += 2;
      yhi %= this.tileHeight; yhi += 2;
      hsum =
        (255 - xlo)*(255 - ylo)*(int)datH[yhi][xhi]
        + (255 - xlo)*ylo*(int)datH[yhi+1][xhi]
        + xlo*(255 - ylo)*(int)datH[yhi][xhi+1]
        + xlo*ylo*(int)datH[yhi+1][xhi+1];
      // hsum fits an int because 32768*65025 is below 2^31. The shift by 16 approximates the 65025
      // divisor, and the short cast keeps the low 16 bits, which equal those of an arithmetic
      // shift, so negative heights keep their sign.
      heights[i] = (short)(hsum >>> 16);
    }
  }

  /**
   * Same mapping and tile reuse as sampleHeights, but over the slope grids. Each result packs two
   * interpolated angle bytes that ElevationLayer.tanHigh and tanLow unpack, and missing points get
   * Short.MIN_VALUE.
   */
  public void sampleSlopes(DoublePointBuffer xy, short[] slopes) {
    int colCt = this.owner.levelTileCols * this.tileWidth;
    int rowCt = this.owner.levelTileRows * this.tileHeight;
    double scaleX = colCt/(this.maxX-this.minX)*256;
    double scaleY = rowCt/(-this.maxY+this.minY)*256;
    double maxX = colCt * 256;
    double maxY = rowCt * 256;
    double sx,sy;
    int isx,isy,yhi,xhi,xlo,ylo;
    int scaleFactor = 1;
	byte scr0,scb0;
    byte[][] slX = null;
	byte[][] slY = null;
    long key;
    long lastKey = -1;
    for(int i=0; i<xy.size; i++) {
      sx = (xy.x[i] - this.minX) * scaleX;
      sy = (-xy.y[i] + this.minY) * scaleY;
      if((sx < 0) || (sx >= maxX) || (sy < 0) || (sy >= maxY)) {
        slopes[i] = Short.MIN_VALUE;
        continue;
      }
      isx = (int)(sx);
      isy = (int)(sy);
      xlo = isx & 0xFF;
      ylo = isy & 0xFF;
      xhi = isx >>> 8;
      yhi = isy >>> 8;
      key = this.owner.levelBaseTile + 
        xhi/this.tileWidth + (yhi/this.tileHeight) * this.owner.levelTileCols;
      if(key != lastKey) {
        Tile tile = (Tile)this.getCachedTile(key);
        if((tile != null) && (tile != this.placeholder)) {
          slX = tile.slopeX; slY = tile.slopeY; scaleFactor = 1;
          for(int k2 = tile.level;k2 < this.owner.zoomLevel;k2++) {
            scaleFactor *= this.zoomFactor;
          }
        }
        else {
          slX = null; slY = null;
        }
        lastKey = key;
      }
      if(slX == null) {
        slopes[i] = Short.MIN_VALUE;
        continue;
      }
      // tile from a coarser level: scale coordinates down
      if(scaleFactor != 1) {
        sx = isx / scaleFactor; isx = (int)sx;
		xlo = isx & 0xFF;
		xhi = isx >>> 8;
        sy = isy / scaleFactor; isy = (int)sy;
		ylo = isy & 0xFF; 
		yhi = isy >>> 8;
      }
      // Slope grids have a one-cell border, so data column j sits at slope column j+1 and xhi+1
      // reaches at most tileWidth+1.
      xhi %= this.tileWidth; xhi += 1;
      yhi %= this.tileHeight; yhi += 1;
      // Angles are signed degree bytes. As with heights, the byte cast keeps bits 16 to 23, which
      // match an arithmetic shift.
      scb0 =
        (byte)(((255 - xlo)*(255 - ylo)*(int)slX[yhi][xhi]
          + (255 - xlo)*ylo*(int)slX[yhi+1][xhi]
          + xlo*(255 - ylo)*(int)slX[yhi][xhi+1]
	      + xlo*ylo*(int)slX[yhi+1][xhi+1]) >>> 16);
		      
      scr0 =
        (byte)(((255 - xlo)*(255 - ylo)*(int)slY[yhi][xhi]
          + (255 - xlo)*ylo*(int)slY[yhi+1][xhi]
          + xlo*(255 - ylo)*(int)slY[yhi][xhi+1]
          + xlo*ylo*(int)slY[yhi+1][xhi+1]) >>> 16);
      // x slope in the high byte, y slope in the low byte
      slopes[i] = (short)(((scb0 & 0xFF) << 8) | (scr0 & 0xFF));
    }
  }

  /**
   * Recomputes slope angles for columns x..x+w-1 and rows y..y+h-1, allocating both (tileHeight+2)
   * by (tileWidth+2) grids on first use. Each cell reads its height cell and four direct
   * neighbours, all inside the two-cell height border.
   */
  protected void computeSlopes(Tile tile, int x, int y, int w, int h) {
    short[][] dH = tile.heights;
    byte[][] dZX = tile.slopeX;
    byte[][] dZY = tile.slopeY;
    if(dZX == null) {
      dZX = new byte[this.tileHeight+2][];
      dZY = new byte[this.tileHeight+2][];
      for(int i=0;i<dZX.length;i++) {
        dZX[i] = new byte[this.tileWidth+2];
        dZY[i] = new byte[this.tileWidth+2];
      }
      tile.slopeX = dZX; tile.slopeY = dZY;
    }
    // dlat is the world width of one cell at the tile's level. Dividing by 0.01 puts dz in
    // hundredths of slope, the step of slopeTable, so dz 100 gives index 2148 and 45 degrees.
    // (int)dz must stay within -2048..2047 to index the table.
    double dlat = this.maxX - this.minX;
    dlat /= this.columnsAtZoom(tile.level) * this.tileWidth;
    double scale = this.owner.heightScale /(dlat * 0.01);

    int r,c;
    double dz;
    for(r=y;r<y+h;r++) {
      for(c=x;c<x+w;c++) {
        if(dH[r+1][c+1] == Short.MIN_VALUE) {
          dZX[r][c] = 0; dZY[r][c] = 0;
          continue;
        }
        // central difference, falling back to the cell itself where a neighbour has no data
        int pl = c - 1, pr = c + 1;
        if(dH[r+1][pl+1] == Short.MIN_VALUE) pl = c;
        if(dH[r+1][pr+1] == Short.MIN_VALUE) pr = c;
        // With both neighbours missing there is no difference, so the slope is 0. With one
        // missing, the one-sided difference divides by 1 instead of 2.
        if(pl == pr) {
          dZX[r][c] = 0;
        }
        else {
          dz = scale * (dH[r+1][pr+1] - dH[r+1][pl+1])/(pr-pl);
          dZX[r][c] = ElevationLayer.slopeTable[(int)dz+2048];
        }
        int pa = r - 1, pb = r + 1;
        if(dH[pa+1][c+1] == Short.MIN_VALUE) pa = r;
        if(dH[pb+1][c+1] == Short.MIN_VALUE) pb = r;
        if(pa == pb) {
          dZY[r][c] = 0;
        }
        else {
          dz = scale * (dH[pb+1][c+1] - dH[pa+1][c+1])/(pb-pa);
          dZY[r][c] = ElevationLayer.slopeTable[(int)dz+2048];
        }
      }
    }
  }

}
