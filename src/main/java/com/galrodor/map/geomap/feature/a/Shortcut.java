package com.galrodor.map.geomap.feature.a;

/** <P>A shortcut: one character standing for a turn string, with a
  *   description made of the letters of other shortcuts.</P>
  */
 class Shortcut {

  /** The character of this shortcut. */
  private char id;

  /** The letters of the other shortcuts this one describes. */
  private String description = null;

/**
  * Shortcut constructor
  *
  * @param id the shortcut character
  * @param description the letters of other shortcuts
 */
  public Shortcut(char id, String description) {
    this.id = id;
    this.description = description;
  }

  /** Prints the character and the description, separated by a comma. */
  public String toString() {
    return this.id + "," + this.description;
  }

} // class Shortcut
