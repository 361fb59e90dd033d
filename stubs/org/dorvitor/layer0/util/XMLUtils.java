// Stand-in for the host: writes XML elements and serialises DOM nodes.
package org.dorvitor.layer0.util;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class XMLUtils {
    public static void write(Writer aWriter, String aName, String aValue) throws IOException {
        aWriter.write("<" + aName + ">" + aValue + "</" + aName + ">");
    }

    public static void writeEscaped(Writer aWriter, String aName, String aValue) throws IOException {
        write(aWriter, aName, escape(aValue));
    }

    public static String escape(String aValue) {
        if (aValue == null) {
            return "";
        }
        return aValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    public static String toXML(Node aNode, boolean aIndent, boolean aOmitDeclaration) throws TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, aIndent ? "yes" : "no");
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, aOmitDeclaration ? "yes" : "no");
        StringWriter sw = new StringWriter();
        t.transform(new DOMSource(aNode), new StreamResult(sw));
        return sw.toString();
    }
}
