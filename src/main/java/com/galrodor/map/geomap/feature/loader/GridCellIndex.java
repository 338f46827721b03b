/*
 * Remembers, per zoom level, which cells of a square grid spanning -180 to 180 on both axes have
 * been marked, so loads ask only for uncovered cells. Each public call first picks a level from
 * pixel_per_unit, which fixes the cell size and currentCells. loadFeatures returns boxes for
 * unmarked cells, markCells records a request's cells, and filterFeatures keeps only the visible
 * cells, clears the other levels and snaps the filter outward to cell edges.
 */
package com.galrodor.map.geomap.feature.loader;

import com.galrodor.map.geomap.feature.BoundedFeatureFilter;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;

public class GridCellIndex {
	int level = 0;
	CellKeySet currentCells = null;
	int cellsPerAxis = 1;
	double scale = 1;
	double cellWidth = 360.0, cellHeight = 360.0;
	double originX = -180.0, originY = -180.0;
	
	/**
	 * Holds one cell set per level, indexed by level and created lazily by markCells.
	 */
	CellKeySet[] levels = null;
	
	public GridCellIndex() {
		levels = new CellKeySet[32];
	}
	
	/**
	 * Doubles the cells per axis while scale*1.5 stays below pixelPerUnit, capped at level 31. For
	 * 5 pixels per unit, scale goes 1, 2, 4 and stops because 6 is not below 5, giving level 2
	 * with 4 cells of 90 units.
	 */
	protected int selectLevel(double pixelPerUnit) {
		level = 0;
		cellsPerAxis = 1;
		scale = 1;
		double cellFraction = 1.0;
		while (scale * 1.5 < pixelPerUnit && level < levels.length-1) {
			scale *= 2;
			cellFraction /= 2;
			cellsPerAxis *= 2;
			level++;
		}
		
		cellWidth = 360.0 * cellFraction;
		cellHeight = 360.0 * cellFraction;
		originX = -180.0;
		originY = -180.0;
		
		currentCells = levels[level];
		
		return level; 
	}
	
	public FeatureLoadRequest loadFeatures(FeatureLoadRequest request) {
		selectLevel(request.pixel_per_unit);
		
		CellKeySet addedCells = new CellKeySet();
		collectCells(request, addedCells);
		// Cells already marked at this level are dropped; null means nothing was marked at this
		// level yet.
		if (currentCells != null) addedCells.removeAll(currentCells);
		if (addedCells.size == 0) return null;
		
		FeatureLoadRequest load_result = new FeatureLoadRequest(request);
		load_result.bounding_boxes.clear();
		addCellsToRegion(addedCells, load_result.bounding_boxes);
		return load_result;
	}
	
	public BoundedFeatureFilter filterFeatures(BoundedFeatureFilter filter) {
		selectLevel(filter.pixel_per_unit);
		
		if (currentCells != null) {
			CellKeySet insideCells = new CellKeySet();
			collectCells(filter, insideCells);
			// Changes the level's stored set in place, so it forgets cells that fall outside the
			// filter.
			currentCells.intersect(insideCells);
		}
		
		// forget the cells remembered for all other levels
		for(int i=0; i<levels.length; i++) {
			if (i == this.level) continue;
			if (levels[i] == null) continue;
			levels[i].size = 0;
		}
		
		BoundedFeatureFilter snappedFilter = new BoundedFeatureFilter(filter);
		snapRegionToGrid(snappedFilter.bounding_boxes);
		return snappedFilter;
	}

	protected void addCellsToRegion(CellKeySet cells, BoundingRegion region) {
		for(int i=0; i<cells.size; i++) {
			long cell = cells.keys[i];
			int cellX = CellKeySet.cellX(cell);
			int cellY = CellKeySet.cellY(cell);
			region.addBoundingBox(cellX * cellWidth + originX, cellY * cellHeight + originY, cellWidth, cellHeight);
		}
		
	}
	
	public void markCells(FeatureLoadRequest request) {
		selectLevel(request.pixel_per_unit);
		
		// A null collector makes collectCellsFor add into levels[level], creating that set if
		// needed.
		collectCells(request, null);
	}
	
	protected final void collectCells(BoundedFeatureFilter filter, CellKeySet collector) {
		int boxNum = filter.bounding_boxes.getBoundingBoxNum();
		for(int i=0; i<boxNum; i++) {
			collectCellsFor(filter.bounding_boxes.getBoundingBoxAt(i), collector);
		}
	}
	
	/**
	 * Both ends use floor, so a box that ends exactly on a cell edge also takes the next cell.
	 * With width 90, x -100 and dx 50, 80/90 floors to 0 and 130/90 floors to 1, giving columns 0
	 * and 1.
	 */
	protected final void collectCellsFor(BoundingBox bbox, CellKeySet cells) {
		double x_start = Math.floor((bbox.x - originX) / cellWidth);
		double y_start = Math.floor((bbox.y - originY) / cellHeight);
		double x_end = Math.floor((bbox.x + bbox.dx - originX) / cellWidth);
		double y_end = Math.floor((bbox.y + bbox.dy - originY) / cellHeight);
		
		// trim offscreen part of region
		if (x_start >= cellsPerAxis) return;
		if (y_start >= cellsPerAxis) return;
		if (x_end < 0) return;
		if (y_end < 0) return;
		// Partly visible boxes are clamped to 0..cellsPerAxis-1, which keeps keys non-negative.
		if (x_start < 0) x_start = 0;
		if (y_start < 0) y_start = 0;
		if (x_end >= cellsPerAxis) x_end = cellsPerAxis-1;
		if (y_end >= cellsPerAxis) y_end = cellsPerAxis-1;

		for(int y=(int)y_start; y<=(int)y_end; y++) {
			for(int x=(int)x_start; x<=(int)x_end; x++) {
				if (cells != null) {
					cells.add((long)x<<32 | y);
				} else {
					CellKeySet cel = levels[level];
					if (cel == null) {
						cel = new CellKeySet();
						levels[level] = cel;
					}
					cel.add((long)x<<32 | y);
				}
			}
		}
	}
	
	protected final void snapRegionToGrid(BoundingRegion region) {
		for(int gi=0; gi<region.bounding_boxes_size; gi++) {
			snapToGrid(region.bounding_boxes[gi]);
		}
	}
	
	/**
	 * Floor at the start and ceil at the end widen the box to whole cells, so width 90, x -100 and
	 * dx 50 become x -180 and dx 180.
	 */
	protected final void snapToGrid(BoundingBox bbox) {
		double x_start = Math.floor((bbox.x - originX) / cellWidth);
		double y_start = Math.floor((bbox.y - originY) / cellHeight);
		double x_end = Math.ceil((bbox.x + bbox.dx - originX) / cellWidth);
		double y_end = Math.ceil((bbox.y + bbox.dy - originY) / cellHeight);
		
		bbox.x = x_start * cellWidth + originX;
		bbox.y = y_start * cellHeight + originY;
		bbox.dx = x_end * cellWidth + originX - bbox.x;
		bbox.dy = y_end * cellHeight + originY - bbox.y;
	}

}
