/* Stand-in for the outside XML parser: a thin wrapper over kXML 2. next() gives 1 at the end of the
   document, 2 for a start tag and 3 for an end tag; getText() at a start tag reads the element's
   text and moves to its end tag, whose name getName() still gives. */
package ext.xml.parser;

import java.io.ByteArrayInputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public final class XmlParser {
    private final KXmlParser parser = new KXmlParser();

    public XmlParser(byte[] data) throws Exception {
        parser.setInput(new ByteArrayInputStream(data), "UTF-8");
    }

    public int next() throws Exception {
        return parser.next();
    }

    public String getName() {
        return parser.getName();
    }

    public String name() {
        return getName();
    }

    public String getText() throws Exception {
        return parser.nextText();
    }

    public String text() throws Exception {
        return getText();
    }

    public String getAttribute(String namespace, String name) {
        return parser.getAttributeValue(namespace == null ? XmlPullParser.NO_NAMESPACE : namespace, name);
    }

    public String attribute(String namespace, String name) {
        return getAttribute(namespace, name);
    }
}
