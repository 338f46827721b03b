package com.galrodor.map.geomap.feature.a;

/**
 * A route instruction.
 */
public class Instruction {

  /** The text of the main route instruction */
  private String text = null;

  /**
   * Constructor
   */
  public Instruction() {
  }

  /**
   * Constructor
   */
  public Instruction(String text) {
    setText(text);
  }

  /** Normalize string, i.e. trim it and convert null or zero-length strings to null */
  private String normalize(String s) {
    // Surrounding whitespace is removed, and both null and blank input become null. For example, "
    // turn left " becomes "turn left", and "   " becomes null.
    if (s == null) return null;
    s = s.trim();
    if (s.length() == 0) return null;
    return s;
  }

  /**
   * Set the text of the main instruction 
   */
  public void setText(String text) {
    this.text = normalize(text);
  }

  /**
   * Returns the text of the main instruction 
   */
  public String getText() {
    return this.text;
  }

  /** Append a string if not null or empty */
  private void appendPart(StringBuffer s, String add, String separator) {
    if (add == null) return;
    if (add.length() == 0) return;
    // The separator goes only between parts and never before the first one.
    if (s.length() > 0) {
      s.append(separator);
    }
    s.append(add);
  }

  /**
   * Create a text representation of this instruction, concatenating all non-null
   * instructions, separated with <CODE>separator</CODE>.
   */
  public String join(String separator) {
    StringBuffer s = new StringBuffer();
    // With a single part the separator never appears, and a null text gives "".
    appendPart(s, getText(), separator);
    return s.toString();
  }

  public String toString() {
    return join(", ");
  }
}
