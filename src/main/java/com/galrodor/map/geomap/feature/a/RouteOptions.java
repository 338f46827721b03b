package com.galrodor.map.geomap.feature.a;

/**
 * Class defining options for route planning.
 */
public class RouteOptions {

  /**
   * The mode option
   */
  public int mode = 0;
  
  /**
   * The optimization option
   */
  public int optimization = 0;
  
  /**
   * The flags option
   */
  public int flags = 0;

  /**
   * Specifies the amount of guidance information that is generated
   * for this route.
   */
  public int guidanceVerbosity = 3;

  /** 
   * The preferred guidance language
   */
  public String guidanceLanguage = "en";
  
  /**
   * The preferred guidance region, if any
   */
  public String guidanceRegion = null;
  
  /**
   * These assignments override the field initializers, so a new instance starts with mode 1 and
   * optimization 2.
   */
  public RouteOptions() {
    mode = 1;          // feet
    optimization = 2;  // fastest
  }
  /**
   * Returns the name of the mode
   */
  public String getModeName() {
    return describeMode(mode);
  }
  
  /**
   * Only the exact values 1, 2, 4, 8 and 16 have names. Any other value, such as 0 or 3, gives
   * "other".
   */
  private static String describeMode(int mode) {
    if (mode == 1) return "feet";
    if (mode == 2) return "bicycle";
    if (mode == 4) return "car";
    if (mode == 8) return "truck";
    if (mode == 16) return "public transportation";
    return "other";
  }
  
  /**
   * Returns the name of the optimization
   */
  public String getOptimizationName() {
    return describeOptimization(optimization);
  }
  
  /**
   * Values outside 1 to 3, including the initializer value 0, give "other".
   */
  private static String describeOptimization(int optimization) {
    if (optimization == 1) return "shortest";
    if (optimization == 2) return "fastest";
    if (optimization == 3) return "easiest";
    return "other";
  }
  
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("mode=");
    buffer.append(getModeName());
    buffer.append(" optimization=");
    buffer.append(getOptimizationName());
    buffer.append(" guidanceVerbosity=");
    buffer.append(guidanceVerbosity);
    buffer.append(" guidanceLanguage=");
    buffer.append(guidanceLanguage);
    // guidanceRegion may be null, and it is then printed as "null".
    buffer.append(" guidanceRegion=");
    buffer.append(guidanceRegion);
    return buffer.toString();
  }
}
