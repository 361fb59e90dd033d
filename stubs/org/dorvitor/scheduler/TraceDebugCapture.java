// Stand-in for the host: the record of a resolution, each space tried and the endpoint found.
package org.dorvitor.scheduler;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class TraceDebugCapture {
    private final List<String[]> mNotes = new ArrayList<>();

    public void note(String aKind, String aName) {
        mNotes.add(new String[]{aKind, aName});
    }

    public Document toDocument() throws ParserConfigurationException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement("resolution"));
        for (String[] note : mNotes) {
            doc.getDocumentElement().appendChild(doc.createElement(note[0])).setTextContent(note[1]);
        }
        return doc;
    }
}
