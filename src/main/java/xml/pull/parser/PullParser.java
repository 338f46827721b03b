package xml.pull.parser;

import org.kxml2.io.KXmlParser;

/**
 * The XML pull parser of the project, the one kxml2 provides.
 */
public class PullParser extends KXmlParser
{
}
