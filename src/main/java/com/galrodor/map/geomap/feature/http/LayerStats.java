/*
 * Accumulates size and content figures for one map layer, merges them into a running sum, and
 * renders a text report with percentages of that sum; instances sort ascending by total.
 */
package com.galrodor.map.geomap.feature.http;

class LayerStats implements Comparable {
  public String name;
  public double ppu = -1;
  public double minWidth = -1;
  public double minHeight = -1;
  public int features = 0;
  public int points = 0;
  public int geometryFlags = 0;
  public int total = 0;
  public int bytes = 0;
  public int properties = 0;

  public LayerStats(String name) {
    this.name = name;
  }

  public String describe(LayerStats sum) {
    String s = "";
    // A layer with no features reports as an empty string.
    if(features == 0)
      return s;

    // Type names are appended without separators, so flags 3 print as pointline.
    s += name;
    s += " (";
    // geometry flags: 1 point, 2 line, 4 area
    if((geometryFlags & 1) != 0)
      s += "point";
    if((geometryFlags & 2) != 0)
      s += "line";
    if((geometryFlags & 4) != 0)
      s += "area";
    s += "):\n";
    // Truncates to one decimal, so 12.37 becomes 123 then 12.3; the minimum sizes keep six
    // decimals.
    s += "  ppu: " + ((int)(ppu * 10))/10.0;
    s += "  min width: " + ((int)(minWidth * 1e6))/1e6;
    s += "  min height: " + ((int)(minHeight * 1e6))/1e6;
    s += "\n";
    s += "  features:  ";
    s += formatCount(features, sum.features);
    s += "  points: ";
    s += formatCount(points, sum.points);
    if(points > 0) {
      s += "  bytes/point: ";
      // Integer division first: 133 bytes over 10 points gives 1330/10 = 133, shown as 13.3.
      s += (int)(10 * bytes / points + 0.5) / 10.0;
    }
    if(features > 0) {
      s += "  points/feature: ";
      // Also truncated to one decimal: 27 points over 10 features gives 270/10 = 27, shown as 2.7.
      s += 10 * points / features / 10.0;
    }
    s += "\n";
    s += "  total: ";
    s += formatCount(total, sum.total);
    s += "  shapes: ";
    // Shape and property shares are of this layer's total, not the sum's.
    s += formatCount(bytes, total);
    s += "  properties: ";
    s += formatCount(properties, total);
    s += "  other: ";
    s += formatCount(total - bytes - properties, total);
    s += "\n";

    return s;
  }

  public void merge(LayerStats stats) {
    features += stats.features;
    // Flags are OR-ed so the sum lists every geometry type seen; ppu and minimum sizes are not
    // merged.
    geometryFlags |= stats.geometryFlags;
    total += stats.total;
    bytes += stats.bytes;
    properties += stats.properties;
    points += stats.points;
  }

  public static String formatCount(int count, int total) {
    return MosaicServerLoader2.formatWithPercent(count, total);
  }

  public int compareTo(Object o) {
        LayerStats stats = (LayerStats)o;
        if(total < stats.total)
          return -1;
        else if(total > stats.total)
          return +1;
        else
          return 0;
    }
}
