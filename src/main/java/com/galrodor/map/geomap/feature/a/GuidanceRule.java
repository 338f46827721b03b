package com.galrodor.map.geomap.feature.a;

import java.util.Vector;

/** <P>A guidance rule: a key pattern, a class, the instruction text to
  *   produce and an optional label. For keys not starting with '#' a
  *   mirrored key is derived as well.</P>
  */
 class GuidanceRule {

  /** The key pattern of this rule. */
  private String key = null;

  /** The mirrored key, or <CODE>null</CODE> if the key starts with '#'. */
  private String reversedKey = null;

  private int distance = 0;

  private Instruction text = null;
  
  private Instruction alternateText = null;
  
  private Vector labels;

  /** An optional label of this rule. */
  private String label = null;

/**
  * GuidanceRule constructor
  *
  * @param key the key string to use
  * @param distance the class value of this rule
  * @param text the instruction of this rule
  * @param label an optional label, this may be <CODE>null</CODE>
  * @param labels the list of supported directions
 */
  public GuidanceRule(String key , int distance , Instruction text , String label, Vector labels) {

    // The key must have at least 18 characters, because positions 0 to 17 are read below. An empty
    // or shorter key throws StringIndexOutOfBoundsException.
    this.key = key;
    // The class value passed in as clas is stored in this field.
    this.distance = distance;
    this.text = text;
    this.label = label;
    // The vector is kept by reference, so every rule built by RoutingRules shares the same list.
    this.labels = labels;

    // Add a reversed key except if the key starts with '#'.
    if (this.key.charAt(0) != '#') {
      char[] k = new char[this.key.length()];
      k[0] = this.key.charAt(0);
      // positions 1..15 are reversed
      for (int i = 1; i < 16; i++) {
        // Position i takes the character from position 16-i. Position 1 swaps with 15, 2 swaps
        // with 14, and position 8 stays in place.
        k[i] = this.key.charAt(16 - i);
      }
      // position 16 doesn't change
      k[16] = this.key.charAt(16);
      // the last digit is mirrored
      k[17] = mirrorDigit(this.key.charAt(17));
      this.reversedKey = new String(k);
    }
  }

  /** Mirrors a hex direction digit: 0 and 8 stay, any other digit n becomes 16-n.
    * Other characters are returned unchanged. */
  private  char mirrorDigit(char digit) {
    // Only lowercase hex digits are mapped. Uppercase 'A' to 'F' and '*' pass through unchanged.
    switch (digit) {
      case '0': digit = '0'; break;
      case '1': digit = 'f'; break;
      case '2': digit = 'e'; break;
      case '3': digit = 'd'; break;
      case '4': digit = 'c'; break;
      case '5': digit = 'b'; break;
      case '6': digit = 'a'; break;
      case '7': digit = '9'; break;
      case '8': digit = '8'; break;
      case '9': digit = '7'; break;
      case 'a': digit = '6'; break;
      case 'b': digit = '5'; break;
      case 'c': digit = '4'; break;
      case 'd': digit = '3'; break;
      case 'e': digit = '2'; break;
      case 'f': digit = '1'; break;
      default: break;
    }
    return digit;
  }

  /**
  * Returns string dump of this rule
  */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(this.key);
    // A key starting with '#' has no reversed key, so only the key itself is printed.
    if (this.reversedKey != null) {
      buf.append(',');
      buf.append(reversedKey);
    }
    buf.append(',');
    buf.append(this.distance);
    if (this.text != null) { buf.append(", text="); buf.append(this.text.toString()); }
    return buf.toString();
  }

} // class GuidanceRule
