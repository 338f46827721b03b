package com.galrodor.map.geomap.feature.a;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** <P>The class RoutingRules holds the shortcuts and guidance rules
 *    used to produce turn-by-turn directions.</P>
 */
public class RoutingRules {

  /** Whether to provide additional debugging information */
  private final boolean debug = false;

  /** <P>The list of routing rules. Each entry in this vector is either
   *     <CODE>null</CODE> or an instance of {@link GuidanceRule}.</P>
   */
  private Vector rules = null;

  /** <P>The set of supported shortcuts. This table maps each turn
   *     string to the {@link Shortcut} object representing it.</P>
   */
  private Hashtable shortcuts = null;

  /** <P>The set of supported shortcuts. This table maps each shortcut
   *     character to the {@link Shortcut} object representing it.</P>
   */
  private Hashtable shortcutsByChar = null;

  /** The advisory verbosity. */
  private int verbosity = Integer.MAX_VALUE;

  /** Whether the routing rules are enabled */
  private boolean enabled = true;

  /** The minimal distance setting. */
  private double minDistance = 0.0;

  /** Constructor */
  public RoutingRules() {
    // Both tables and the directions list must exist before the init calls run, because
    // initShortcuts fills the tables and initRules hands directions to every rule.
    rules = new Vector();
    shortcuts = new Hashtable();
    shortcutsByChar = new Hashtable();
    directions = new Vector();
    initShortcuts();
    initRules();
  }

  /** Set up shortname table. */
  public void initShortcuts() {
    // Both tables are cleared so that a second call rebuilds them instead of adding to them. The
    // two tables have to be kept in step.
    shortcuts.clear();
    shortcutsByChar.clear();
    addShortcut('A',"31011010","");
    addShortcut('B',"31011020","A");
    addShortcut('C',"31011030","AB");
    addShortcut('D',"31011130","ABC");
    addShortcut('E',"31011040","ABCD");
    addShortcut('F',"31011140","ABCDE");
    addShortcut('G',"31011050","ABCDEF");
    addShortcut('H',"31011060","ABCDEFG");
    addShortcut('I',"31011070","ABCDEFGH");
    addShortcut('J',"31011080","ABCDEFGHI");
    addShortcut('K',"31011090","ABCDEFGHIJ");
    addShortcut('L',"31011100","ABCDEFGHIJK");
    addShortcut('M',"31011110","ABCDEFGHIJKL");
    addShortcut('N',"31011111","ABCDEFGHIJKLM");
    addShortcut('O',"31011150","ABCDEFGHIJKLMN");
    addShortcut('a',"3102001","");
    addShortcut('b',"3102002","");
    addShortcut('c',"3102003","");
    addShortcut('d',"3102004","");
    addShortcut('e',"3102005","");
    addShortcut('f',"3102006","");
    addShortcut('g',"3102007","");
    addShortcut('h',"3102008","");
    addShortcut('i',"3102009","");
    addShortcut('j',"3102010","");
    addShortcut('k',"3102011","");
    addShortcut('l',"3102012","");
    addShortcut('m',"3102013","");
    addShortcut('n',"9113000","");
    placeholder();
  }

  /** Register one more shortcut */
  public void addShortcut(char id, String turns, String description) {
    Shortcut shortcut = new Shortcut(id,description);
    // A repeated turn string or a repeated char replaces only the entry in its own table, so after
    // such a call the two tables can point to different Shortcut objects.
    shortcuts.put(turns,shortcut);
    shortcutsByChar.put(new Character(id),shortcut);
  }

  /** Currently does nothing. */
  private void placeholder() {
  }

  /** List of supported directions */
  private Vector directions;

  /** Initialize the guidance rule set */
  public void initRules() {

    rules.clear();

    // The empty slot at index 0 makes the real rules start at index 1. toString skips null slots
    // but still counts them in the numbering.
    rules.addElement(null); // index 0 holds no rule

    Instruction turnBack = new Instruction("turn back");
    Instruction keepStraight = new Instruction("keep straight");
    Instruction turnSharpLeft = new Instruction("turn sharp left");
    Instruction turnLeft = new Instruction("turn left");
    Instruction turnSlightLeft = new Instruction("turn slight left");

    this.directions.clear();
    this.directions.add("left");
    this.directions.add("right");

    // Every key has 18 characters, which GuidanceRule requires. The mirrored key swaps positions 1
    // to 15 and maps the last digit n to 16-n, so '1' becomes 'f' and '7' becomes '9', while '0'
    // and '8' stay as they are.
    addRule("*****************0",1,turnBack,null);
    addRule("*****************1",1,turnSharpLeft,null);
    addRule("*****************2",1,turnSharpLeft,null);
    addRule("*****************3",1,turnSharpLeft,null);
    addRule("*****************4",1,turnLeft,null);
    addRule("*****************5",1,turnSlightLeft,null);
    addRule("*****************6",1,turnSlightLeft,null);
    addRule("*****************7",1,turnSlightLeft,null);
    addRule("*****************8",1,keepStraight,null);
    // This key is all asterisks, so its mirrored key is identical. Its instruction is null, and it
    // is added after every digit-specific rule.
    addRule("******************",1,null,null);

  }

  /** Add one rule to the rule list
    *
    * @param pattern the pattern of turn definitions
    * @param clas the class of advice this rule gives
    * @param text the instruction of this rule (may be <CODE>null</CODE>)
    * @param label an optional label (may be <CODE>null</CODE>)
    */
  public void addRule(String pattern, int clas, Instruction text, String label) {
    // Every rule receives the same directions vector, and GuidanceRule keeps that reference rather
    // than a copy.
    rules.addElement(new GuidanceRule(pattern,clas,text,label,this.directions));
  }

  /** Create a dump of the rule set (only intended for debug-reasons) */
  public String toString() {
    StringBuffer buf = new StringBuffer();

    buf.append("VERBOSITY: "); buf.append(this.verbosity); buf.append('\n');
    buf.append("MIN DISTANCE: "); buf.append(this.minDistance); buf.append('\n');

    buf.append("SHORTCUTS:\n");
    // Hashtable enumeration order is unspecified, so the shortcut lines can appear in any order.
    for (Enumeration en = shortcuts.keys(); en.hasMoreElements(); ) {
      String k = (String)en.nextElement();
      Shortcut s = (Shortcut)shortcuts.get(k);
      buf.append("  ");
      buf.append(s.toString());
      buf.append(',');
      buf.append(k);
      buf.append('\n');
    }

    buf.append("RULES:\n");
    int n = rules.size();
    for (int i = 0; i < n; i++) {
      // Entries are either null or a GuidanceRule, so this cast holds for every slot.
      GuidanceRule r = (GuidanceRule)rules.elementAt(i);
      if (r != null) {
        buf.append("  ");
        buf.append(i);
        buf.append(": ");
        buf.append(r.toString());
        buf.append('\n');
      }
    }

    return buf.toString();
  }

} // class RoutingRules
