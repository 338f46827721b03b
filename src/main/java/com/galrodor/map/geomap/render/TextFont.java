/*
 * Font description compared by name, style and size, with a string key built once in the
 * constructor.
 */
package com.galrodor.map.geomap.render;

/**
 * A font given by name, style and size
 */
public class TextFont
{
  private String name;
  private int style;
  private int size;
  private String key;

  public static final TextFont DEFAULT= new TextFont("Arial", 0, 10);
  
  public TextFont(String name, int style, int size)
  {
    this.name= name;
    this.style= style;
    this.size= size;
    
    // For DEFAULT the key is Arial-0-10, and toString returns it unchanged.
    this.key= this.name + "-" + this.style + "-" + this.size; 
  }
  public String getName() {return name;}
  public int getStyle() {return style;}
  public int getSize() {return size;}
  @Override
  public boolean equals(Object o)
  {
    // Null and objects of any other type compare unequal.
    if (o instanceof TextFont)
      {
        TextFont f= (TextFont)o;
        if (f.size != size) return false;
        if (f.style != style) return false;
        if (!f.name.equals(name)) return false;
        return true;
      }
    return false;
  }
  @Override
  public String toString()
  {
    return key;
  }
};
