/*
 * Parses sdf text into a tree of nodes and resolves references between them. parseInput looks at
 * the first token: a csdf control instruction hands the rest of the stream to BinaryNodeReader,
 * otherwise parseNodes reads assignments of values to names. parseValue, parseArray and
 * parseParameters read the right-hand sides recursively. A reference looks its name up from the
 * current node's path within root and yields an expanded copy, in which ${name} placeholders in
 * strings are replaced by string values from the parameter node. All parsing methods of one parser
 * share a single Token, so calls on one instance must not overlap, while the expansion helpers
 * share static buffers guarded by synchronized blocks.
 */
package com.galrodor.sdf.parser;

import com.galrodor.sdf.SdfNodeBase;
import com.galrodor.sdf.resource.NullResourceOpener;
import com.galrodor.sdf.resource.ResourceOpener;
import com.galrodor.sdf.util.StringUtil;
import com.galrodor.sdf.util.WildcardPattern;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/** The parser for sdf data
 *
 **/

public class SdfParser {

    public static char VARIABLE_PREFIX = '$';

    public static char OPEN_BRACE = '{';
    public static char CLOSE_BRACE = '}';

    public static char OPEN_BRACKET = '[';
    public static char CLOSE_BRACKET = ']';

    public static char OPEN_ANGLE = '<';
    public static char CLOSE_ANGLE = '>';

    public static char HASH = '#';


    public static char VAR_OPEN = '{';
    public static char VAR_CLOSE = '}';
    public static char ESCAPE = '\\';

    public static char DOUBLE_QUOTE = '"';
    public static char SINGLE_QUOTE = '\'';


    public static char DOT = '.';
    public static char COLON = ':';
    public static char DOLLAR_SIGN = '$';
    public static char DOLLAR_SIGN_ALT = '$';

    public static char ASSIGN = '=';
    public static char TILDE = '~';

    public static String SPECIAL_CHARS =
            "" + DOLLAR_SIGN + DOLLAR_SIGN_ALT + VAR_OPEN + VAR_CLOSE + ESCAPE;

    /**
     * Shared by all parsers and threads; findVariableEnd fills it while holding its lock.
     */
    private static StringBuffer nameBuffer = new StringBuffer(256);
    /**
     * nameBuffer still holds the variable name after findVariableEnd returns, and
     * expandVariables reads it from there.
     */
    private static StringBuffer valueBuffer = new StringBuffer(256);
    /**
     * Used when no factory, or a null one, is given, so nodeFactory is never null.
     */
    private static Source defaultFactory = new NullSourceProvider();

    /**
     * The one token that nextToken fills and unread pushes back; every step overwrites it, so its
     * text is copied out with getText or toString before the next nextToken call.
     */
    private Token token = new Token();
    private Source nodeFactory = null;

    public SdfParser(Source a_nodeFactory) {
        setNodeFactory(a_nodeFactory);
    }

    public SdfParser(){
        this(defaultFactory);
    }

    public void setNodeFactory(Source a_nodeFactory){
        if(a_nodeFactory == null){
            nodeFactory = defaultFactory;
        } else {
            nodeFactory = a_nodeFactory;
        }
    }

    /**
     * Root and current are the same new node, so references resolve from the top of this document.
     */
    public final SdfNodeBase parseStream(InputStream stream, String a_name) throws ParseException, IOException {
        return parseStreamWith(stream, a_name, new NullResourceOpener());
    }

    public final SdfNodeBase parseStreamWith(InputStream stream, String a_name, ResourceOpener locator) throws ParseException, IOException {
        SdfNodeBase target = nodeFactory.getSource();
        parseInput(locator, stream, a_name, target, target);
        return target;
    }

    /**
     * Declares no exceptions, but loadResource passes any ParseException or IOException through
     * unchanged via rethrow.
     */
    public final SdfNodeBase parseResource(String a_filename, ResourceOpener locator) {
        SdfNodeBase target = nodeFactory.getSource();
        loadResource(locator, a_filename, target, target);
        return target;
    }

    /**
     * A null stream from the locator becomes an exception that names the locator; the stream is
     * closed even when parsing fails.
     */
    private final void loadResource(ResourceOpener locator, String a_name, SdfNodeBase root, SdfNodeBase current) {
        try{
            InputStream stream = locator.openStream(a_name);
            if(stream == null){
                throw new Exception("resource '" + a_name + "' not found, used locators:\n" + locator + "'");
            }
            try{
                parseInput(locator, stream, a_name, root, current);
            } finally {
                stream.close();
            }
        }catch(Throwable e){
            throw rethrow(e);
        }
    }

    /**
     * With no token at all the target is left untouched. Otherwise the first token is only peeked:
     * for text input it is pushed back so parseNodes reads it again.
     */
    private final void parseInput(ResourceOpener locator, InputStream stream, String a_name, SdfNodeBase root, SdfNodeBase current) throws ParseException, IOException {
        Parser parser = new Parser(stream, a_name, locator);
        if(!parser.nextToken(token, root, current)){
            return;
        }
        // a "csdf" control instruction switches to the binary format
        if(token.type == 6 && token.getText().equals("csdf")){
            BinaryNodeReader reader = new BinaryNodeReader(nodeFactory);
            reader.readDocument(stream, current);
        } else {
            parser.unread(token);
            parseNodes(parser, locator, root, current, false);
        }
    }

    /**
     * Reads statements into current until EOF or, inside a braced block, a closing brace. A type 4
     * token reads a reference name and optional parameters, and the following type 5 token
     * resolves it: a node result is merged into current, any other value is stored under the name.
     * A name token followed by = or ~ assigns a value. in_child marks a braced block, where EOF is
     * an error; at top level (current == root) a closing brace is not accepted as an end and ends
     * in the property-name error.
     */
    private final void parseNodes(Parser parser, ResourceOpener locator, SdfNodeBase root, SdfNodeBase current, boolean in_child) throws ParseException, IOException {
        // Records the source name and line for this node before reading its contents.
        current.setTag(parser.getSourceName(), parser.getLine());
        String last_property_name = null;
        boolean top_level = (current==root);
        SdfNodeBase parameters = null;
        while(true){
            if(!parser.nextToken(token, root, current)){
                if(in_child){
                    throw parser.error("Expected assignment (EOF reached)");
                } else {
                    return;
                }
            }
            if(!top_level && (token.type == 1) && (token.ch == CLOSE_BRACE)){
                //end of this structure
                return;
            }
            if(token.type == 4){
                // the name to resolve, followed by its parameters
                last_property_name = token.text.toString();
                parameters = parseParameters(parser, locator, root, current);
            } else if(token.type == 5){
                // resolve the reference read before
                Object node_value = resolveReference(parser, root, current, last_property_name, parameters);
                // Cleared so that parameters apply only to the reference they were read for.
                parameters = null;
                if(node_value instanceof SdfNodeBase){
                    current.merge((SdfNodeBase)node_value);
                } else {
                    current.setValue(StringUtil.getString(last_property_name), node_value);
                }
            } else if(token.type == 6){
                throw parser.error("unknown control instruction '" + token.getText() + "'");
            } else if((token.type == 2) || (token.type == 3)){
                String property_name = token.getText();
                if(!parser.nextToken(token, root, current)){
                    throw parser.error("Expected one of '" + ASSIGN + TILDE +  "', no token found");
                }
                // = and ~ are accepted alike here; nothing in this method tells them apart.
                if(token.type != 1 || (token.ch != ASSIGN && token.ch != TILDE)){
                    throw parser.error("Expected one of '" + ASSIGN + TILDE +  "', wrong character >" + token.ch + "< found");
                }
                property_name = StringUtil.getString(property_name);
                // A name with wildcards or a '!' applies the value to matching existing keys
                // through assignPath instead of creating a property.
                if(WildcardPattern.hasWildcards(property_name) || property_name.indexOf('!') >= 0){
                    assignPath(current, property_name, parseValue(parser, locator, root, current, null));
                } else {
                    // An existing value is passed to parseValue so that a braced block extends
                    // that node instead of replacing it. For a new name the next token is peeked:
                    // on '{' an empty child is created and stored before its body is parsed, then
                    // the token is pushed back for parseValue.
                    Object child_holder = current.getValue(property_name);
                    if(child_holder == null){
                        parser.nextToken(token, root, current);
                        if((token.type == 1) && (token.ch == OPEN_BRACE)){
                            //create a new child node
                            child_holder = nodeFactory.getSource();
                            current.setValue(property_name, child_holder);
                        }
                        parser.unread(token);
                    }
                    Object value = parseValue(parser, locator, root, current, child_holder);
                    current.setValue(property_name, value);
                }
            } else {
                throw parser.error("Expected property name or control instruction");
            }
        }
    }


    /**
     * Walks a dot-separated path in which each segment is a WildcardPattern matched against the
     * keys of the current node. Inner segments descend only into matching children that are nodes;
     * the last segment assigns value to every matching key. When both the old and new values are
     * nodes the new one is merged into the old, otherwise the same value object is stored under
     * each match. Only existing keys can match, so "a*.x" with children a1 and a2 sets x only
     * where they already have a key matching x. Only a '!' in first position is dropped.
     */
    private final void assignPath(SdfNodeBase parent, String path, Object value){
        String rest_path = path;
        if(rest_path.indexOf('!') == 0) {
            rest_path = rest_path.substring(1);
        }
        int idx = rest_path.indexOf(".");
        if(idx == -1){
            Enumeration enumeration = parent.getKeys();
            WildcardPattern filter =  new WildcardPattern(rest_path);
            while(enumeration.hasMoreElements()){
                String key = (String)enumeration.nextElement();
                if(filter.matches(key)){
                    Object origValue = parent.getValue(key);
                    if((origValue instanceof SdfNodeBase) && (value instanceof SdfNodeBase)){
                        ((SdfNodeBase)origValue).merge((SdfNodeBase)value);
                    } else {
                        parent.setValue(key, value);
                    }
                }
            }
        }
        else{
            String filterText = rest_path.substring(0, idx);
            rest_path = rest_path.substring(idx + 1);
            Enumeration enumeration = parent.getKeys();
            WildcardPattern filter =  new WildcardPattern(filterText);
            while(enumeration.hasMoreElements()){
                String key = (String)enumeration.nextElement();
                if(filter.matches(key)){
                    Object origChild = parent.getValue(key);
                    if(origChild instanceof SdfNodeBase){
                        assignPath((SdfNodeBase)origChild, rest_path, value);
                    }
                }
            }
        }
    }


    /**
     * Reads what follows a reference name. If the closing type 5 token comes next, it is pushed
     * back and null means no parameters. Otherwise = or ~ must follow, then a value that has to be
     * a node.
     */
    private final SdfNodeBase parseParameters(Parser parser, ResourceOpener locator, SdfNodeBase root, SdfNodeBase current) throws ParseException, IOException {
        if(!parser.nextToken(token, root, current)){
            throw parser.error("Expected one of '" + ASSIGN + TILDE +  "\", no token in parameter definition found");
        } else if (token.type == 5) {
            //we have only a reference which will return the parameters
            parser.unread(token);
            return null;
        } else if(token.type != 1){
            throw parser.error("Expected one of '" + ASSIGN + TILDE +  "\", no character in parameter definition token found");
        }
        else if(token.ch != ASSIGN && token.ch != TILDE){
            throw parser.error("Expected one of '" + ASSIGN + TILDE +  "\", wrong character >" + token.ch + "< in parameter definition found");
        }
        Object value = parseValue(parser, locator, root, current, null);
        if(!(value instanceof SdfNodeBase)){
            throw parser.error("Expected a structure as parameters");
        }
        return (SdfNodeBase)value;
    }


    /**
     * Reads one value from the next token: the identifier null, a string, a braced node, a
     * bracketed list or an inline reference. A braced block reuses current_object when it is
     * already a node, which lets repeated assignments to one name extend the same child.
     */
    private final Object parseValue(Parser parser, ResourceOpener locator, SdfNodeBase root, SdfNodeBase current, Object current_object) throws ParseException, IOException {
        if(!parser.nextToken(token, root, current)){
            throw parser.error("Expected value");
        }
        if(token.type == 2){
            String identifier = token.getText();
            if(identifier.equals("null")){
                return null;
            } else {
                throw parser.error("Unknown value \"" + identifier + "\"");
            }
        } else  if(token.type == 3){
            String value = token.getText();
            return StringUtil.getString(value);
        } else if((token.type == 1) && (token.ch == OPEN_BRACE)){
            SdfNodeBase child;
            if(current_object != null && current_object instanceof SdfNodeBase){
                child = (SdfNodeBase)current_object;
            }else{
                child = nodeFactory.getSource();
            }
            parseNodes(parser, locator, root, child, true);
            return child;
        } else if ((token.type == 1) && (token.ch == OPEN_BRACKET)){
            return parseArray(parser, locator, root, current);
        } else if (token.type == 4) {
            String name = token.text.toString();
            SdfNodeBase parameters = parseParameters(parser, locator, root, current);
            parser.nextToken(token, root, current);
            if(token.type != 5){
                throw parser.error("Expected one of '" + CLOSE_ANGLE + "\", wrong character >" + token.ch + "< found");
            }
            Object result = resolveReference(parser, root, current, name, parameters);
            parameters = null;
            return result;
        }
        throw parser.error("Expected value");
    }

    /**
     * Reads values until ']', pushing each other token back so parseValue can read it again; "[]"
     * yields an empty Vector, and EOF before ']' is an error.
     */
    private final Vector parseArray(Parser parser, ResourceOpener locator, SdfNodeBase root, SdfNodeBase current) throws ParseException, IOException {
        Vector list = new Vector();
        while(true){
            if(!parser.nextToken(token, root, current)){
                throw parser.error("Expected value (" + CLOSE_BRACKET + ") for finishing array");
            }
            if((token.type == 1) && (token.ch == CLOSE_BRACKET)){
                break;
            } else {
                parser.unread(token);
                Object value = parseValue(parser, locator, root, current, null);
                list.addElement(value);
            }
        }
        return list;
    }

    /**
     * Finds the name through root.findValue, starting from the current node's path, and returns an
     * expanded copy rather than the stored object. A found value that is not a String, node or
     * Vector becomes null through expandAny.
     */
    private final Object resolveReference(Parser parser, SdfNodeBase root, SdfNodeBase current, String property_name, SdfNodeBase parameters) throws ParseException {
        Object reference = root.findValue(current.getPath(), property_name);
        if(reference == null){
            throw parser.error("Undefined reference " + property_name);
        }
        return expandAny(reference, parameters);
    }

    /**
     * idx points at the '$'. The method returns the index of the closing '}' and leaves the name
     * in nameBuffer. For example, "a${x}b" with idx 1 returns 4 with nameBuffer "x".
     */
    private static int findVariableEnd(Parser parser, StringBuffer buffer, int idx) {
        // Locks buffer and then nameBuffer; expandVariables already holds the lock on buffer, and
        // Java locks are reentrant. With a parser the error carries the parse position; without
        // one a plain Exception is thrown, which expandVariables catches.
        try{
            synchronized( buffer ){
                synchronized( nameBuffer ){
                    nameBuffer.setLength(0);
                    int length = buffer.length();
                    idx++;
                    char ch;
                    if (idx >= length) {
                        if(parser != null){
                            throw parser.error(VAR_OPEN + " expected");
                        }
                        throw new Exception(VAR_OPEN + " expected"); //we found a $ without anything else
                    }
                    ch = buffer.charAt(idx);
                    if (ch != VAR_OPEN){
                        if(parser != null){
                            throw parser.error(VAR_OPEN + " expected");
                        }
                        throw new Exception(VAR_OPEN + " expected"); //the $ is not followed by the opening brace
                    }
                    for (idx++; idx < length; idx++) {
                        char next = buffer.charAt(idx);
                        if (next == VAR_CLOSE) {
                            return idx;
                        }
                        nameBuffer.append(next);
                    }
                    if(parser != null){
                        throw parser.error("Unexpected EOF (missing '}')");
                    }
                    throw new Exception("Unexpected EOF (missing " + VAR_CLOSE + ")"); //the variable name is not closed
                }
            }
        }catch(Throwable th){
            throw rethrow(th);
        }
    }

    /**
     * Copies buffer into valueBuffer, replacing each ${name} with the string found under name:
     * through root.findValue from current's path when root is given, otherwise directly in
     * current. A backslash makes the next character literal. For example, "a${x}b" with x = "1"
     * becomes "a1b". Without a parser, a malformed ${ keeps its '$' as text and an unknown name is
     * dropped; with a parser an unknown name is written back as ${name}. A value that is not a
     * string fails in both cases.
     */
    private static String expandVariables(Parser parser, StringBuffer buffer, SdfNodeBase root, SdfNodeBase current){
        try{
            synchronized( buffer ){
                synchronized( valueBuffer ){
                    valueBuffer.setLength(0);
                    int length = buffer.length();
                    boolean escape = false;
                    for (int idx = 0; idx < length; idx++){
                        char ch = buffer.charAt(idx);
                        if(escape){
                            escape = false;
                            valueBuffer.append(ch);
                        } else if(ch == ESCAPE) {
                            escape = true;
                            continue;
                        } else if ((ch == DOLLAR_SIGN) || (ch == DOLLAR_SIGN_ALT)) {
                            try{
                                // idx moves to the closing brace, so the loop resumes after it.
                                idx = findVariableEnd(parser, buffer, idx);
                            } catch(Exception ex) {
                                if(parser != null){
                                    throw ex;
                                }
                                valueBuffer.append(ch);
                                continue;
                            }
                            String name = nameBuffer.toString();
                            Object var;
                            if(root != null){
                                var = root.findValue(current.getPath(), name);
                            } else {
                                var = current.getValue(name);
                            }
                            if(var == null){
                                if(parser != null){
                                    valueBuffer.append(DOLLAR_SIGN).append(VAR_OPEN).append(name).append(VAR_CLOSE);
                                }
                            } else if(!(var instanceof String)){
                                if(parser != null){
                                    throw parser.error("Variable " + name + " is no string value");
                                }
                                throw new Exception("Variable >" + name + "< is no string value (" + var + ")");
                            }else{
                                String var_str = (String)var;
                                if(var_str.indexOf('$') >= 0){
                                    System.out.println("FATAL: nested variables not allowed: " + "var_str=" + var_str + ", " + "varName=" + name + ", var=" + var);
                                }
                                valueBuffer.append((String)var);
                            }
                        } else {
                            valueBuffer.append(ch);
                        }
                    }
                    return StringUtil.getString(valueBuffer.toString());
                }
            }
        }catch(Throwable th){
            throw rethrow(th);
        }
    }

    /**
     * Expands against the parameter node c alone, with no parser or root; a null c returns the
     * text unchanged.
     */
    private static String expandString(String svalue, SdfNodeBase c){
        if(c != null){
            return expandVariables(null, new StringBuffer(svalue), null, c);
        }else return svalue;
    }

    /**
     * Changes nodes and lists in place; values of any other type are left as they are.
     */
    private static void expandObject(Object value, SdfNodeBase c){
        if(value instanceof SdfNodeBase){
            expandAll((SdfNodeBase)value, c);
        }
        if(value instanceof Vector){
            expandVector((Vector)value, c);
        }
    }

    /**
     * Replaces string elements in place and recurses into nested nodes and lists.
     */
    private static void expandVector(Vector value, SdfNodeBase c){
        int length = value.size();
        for(int i=0; i<length; i++){
            Object e = value.elementAt(i);
            if(e instanceof String){
                value.setElementAt(expandString((String)e, c), i);
            } else {
                expandObject(e, c);
            }
        }
    }

    /**
     * Changes node in place: each string property is replaced by its expanded form, and child
     * nodes and lists are expanded recursively.
     */
    public static void expandAll(SdfNodeBase node, SdfNodeBase c){
        Enumeration keys = node.getKeys();
        String property = null;
        Object value = null;
        while(keys.hasMoreElements()){
            property = (String)keys.nextElement();
            value = node.getValue(property);
            if(value instanceof String){
                node.setValue(property, expandString((String)value, c));
            } else {
                expandObject(value, c);
            }
        }
    }

    /**
     * Unlike expandVector, this builds a new list. Nodes in it become expanded copies, and
     * elements that are not strings, nodes or lists become null.
     */
    public static Vector expandList(Vector list, SdfNodeBase c){
        int items = list.size();
        Vector result = new Vector();
        for(int i=0; i<items; i++){
            result.addElement(expandAny(list.elementAt(i), c));
        }
        return result;
    }

    private static Object expandAny(Object value, SdfNodeBase c){
        if(value instanceof String){
            return expandString((String)value, c);
        } else if (value instanceof SdfNodeBase) {
            return expandedCopy((SdfNodeBase)value, c);
        } else if(value instanceof Vector){
            return expandList((Vector)value, c);
        }
        return null;
    }

    /**
     * Copies the node via deepCopy and expands the copy only when c is given.
     */
    public static SdfNodeBase expandedCopy(SdfNodeBase node, SdfNodeBase c){
        SdfNodeBase result = node.deepCopy();
        if(c != null){
            expandAll(result, c);
        }
        return result;
    }

    // throws the given exception unchanged, also a checked one that is not declared
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
