/*
 * Plain data holder for one mouse event on the map: a type code, a button, one or two coordinate
 * pairs and a modifier bit set. All fields are public and mutable. Each constructor fills only
 * some of them and leaves the rest at Java's default of 0.
 */
package com.galrodor.map.geomap.gui;

/** Mouse event on the map */
public class MapMouseEvent
{
    public int type;
    /** Mouse button */
    public int button;
    /** Event coordinate */
    public double x,y;
    /** Extra event coordinate */
    public double x2,y2;
    /** Active modifiers at this time. Like left shift, right shift,
      * control, alt, etc.
      */
    public int modifiers = 0;

    public MapMouseEvent(){}

    /**
     * Position-only event: type and button are set to 0, while x2, y2 and modifiers stay 0.
     */
    public MapMouseEvent(double x,double y)
    {
        button = 0;
        type = 0;
        this.x = x;
        this.y = y;
    }

    /**
     * Two-point event: button is fixed at 3 and type at 0, and modifiers stay 0.
     */
    public MapMouseEvent(double x,double y, double x2,double y2)
    {
        button = 3;
        type = 0;
        this.x = x;
        this.y = y;
        this.x2 = x2;
        this.y2 = y2;
    }

    /**
     * x2 and y2 keep their default of 0 here.
     */
    public MapMouseEvent(int type, int button, double x, double y, int mod)
    {
        this.type = type;
        this.button = button;
        this.x = x;
        this.y = y;
        this.modifiers = mod;
    }

    public MapMouseEvent(int type, int button,
        double x, double y, double x2, double y2, int modifiers)
    {
        this.type = type;
        this.button = button;
        this.x = x;
        this.y = y;
        this.x2 = x2;
        this.y2 = y2;
        this.modifiers = modifiers;
    }

    @Override
    public String toString()
    {
        // Modifiers are left out of the text, e.g. type 1, button 0 at (2,3) prints "MouseEvent:
        // type=1 button=0 pos=(2.0,3.0) pos2=(0.0,0.0)".
        StringBuffer buff = new StringBuffer();

        buff.append("MouseEvent: type=");
        buff.append(type);
        buff.append(" button=");
        buff.append(button);
        buff.append(" pos=(");
        buff.append(x);
        buff.append(',');
        buff.append(y);
        buff.append(")");
        buff.append(" pos2=(");
        buff.append(x2);
        buff.append(',');
        buff.append(y2);
        buff.append(")");

        return buff.toString();
    }
}
