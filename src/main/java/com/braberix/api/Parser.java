/*
 * Converts between flat XML and maps. xmlToMap parses with the JDK DOM parser and keeps only leaf
 * elements. mapToXML writes a single root with one child per map entry, escaping &, < and > in the
 * values.
 */
package com.braberix.api;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/** Flat XML: one root element whose descendants without children are name/text pairs. */
final class Parser {
    private Parser() {
    }

    /** Element name to text for every leaf element, plus "topLevelElement" = the root's name. */
    static Map<String, String> xmlToMap(String xml) {
        Map<String, String> map = new HashMap<>();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(Util.TEXT))).getDocumentElement();
            map.put("topLevelElement", root.getTagName());
            NodeList all = root.getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element e = (Element) all.item(i);
                // Leaves are taken at any depth, so nested names flatten together and a repeated
                // tag keeps its last text in document order; e.g. <A><B><C>1</C></B><C>2</C></A>
                // gives C=2 and topLevelElement=A, with B dropped.
                if (e.getElementsByTagName("*").getLength() == 0) map.put(e.getTagName(), e.getTextContent());
            }
        } catch (Exception e) {
            // Any parse or encoding failure, including a null xml, becomes
            // IllegalArgumentException carrying the original message.
            throw new IllegalArgumentException("Invalid XML: " + e.getMessage());
        }
        return map;
    }

    static String mapToXML(String root, Map<?, ?> map) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><").append(root).append('>');
        for (Map.Entry<?, ?> e : map.entrySet()) {
            // Values go through String.valueOf, so null becomes the text "null"; keys are written
            // unescaped and must be valid element names.
            String value = String.valueOf(e.getValue()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            // Children follow the map's iteration order: a LinkedHashMap keeps insertion order, a
            // HashMap gives none.
            sb.append('<').append(e.getKey()).append('>').append(value).append("</").append(e.getKey()).append('>');
        }
        return sb.append("</").append(root).append('>').toString();
    }
}
