package br.com.obvevio.utils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XMLParser {

    /**
     * Parses the server's XML answer. Returns null when it is not well formed.
     */
    public Document getDomElement(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // The text of the first element named tag under item, or "" when there is none.
    public String getValue(Element item, String tag) {
        return getElementValue(item.getElementsByTagName(tag).item(0));
    }

    public final String getElementValue(Node elem) {
        return elem == null ? "" : elem.getTextContent();
    }
}
