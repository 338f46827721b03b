/*
 * One cached grid: padded heights plus x and y slope angles.
 */
package com.galrodor.map.geomap.elevation;

class Tile {
  
  int level = 0;
  
  int tileX = 0;
  
  int tileY = 0;
  
  short[][] heights = null;
  
  byte[][] slopeX = null;
  
  byte[][] slopeY = null;

}
