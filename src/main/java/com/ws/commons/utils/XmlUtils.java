/*
 * Converts XML text to nested maps and back. parse builds a DOM and toObject turns each element
 * into a String or an ordered map; toElement rebuilds elements from a map for map2Xml to write
 * with two-space indentation. The two directions are not exact inverses: text beside child
 * elements is dropped, and on writing only a String entry named like its element becomes text.
 */
package com.ws.commons.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.ws.log.LogUtils;

/**
 * XML to map and back. Attributes and child elements become entries of the element's map, in
 * document order; an element with only text becomes a String, a repeated child a List. The text
 * of an element that also has attributes is kept under the element's own name.
 */
public class XmlUtils {

	/**
	 * Reads a whole file as UTF-8; null when it can't be read.
	 */
	public static String FileToXMLString(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// The failure is logged only at debug level; callers see just the null.
			LogUtils.debugFormat("{}\t{}\t{}", XmlUtils.class.getSimpleName(), "FileToXMLString", path, e);
			return null;
		}
	}

	/**
	 * Returns the content of the root element.
	 */
	public static Map<String, Object> XMLString2MAP(String xml) throws ParserConfigurationException, SAXException, IOException {
		Object content = toObject(parse(xml).getDocumentElement());
		// A root that holds only text, or nothing, yields an empty map rather than the text.
		return content instanceof Map ? toMap(content) : new LinkedHashMap<String, Object>();
	}

	/**
	 * Reads a file and returns {rootName: content}.
	 */
	@Deprecated
	public static Map<String, Object> XML2MAP(String path) throws ParserConfigurationException, SAXException, IOException {
		String xml = FileToXMLString(path);
		if (xml == null) {
			throw new IOException("can't read " + path);
		}
		Element root = parse(xml).getDocumentElement();
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		// Unlike XMLString2MAP, the root's content is wrapped under its tag name and may be a
		// plain String.
		map.put(root.getTagName(), toObject(root));
		return map;
	}

	/**
	 * Writes {rootName: content} as XML: String entries become attributes (the one named as its
	 * element becomes the text), maps child elements and lists repeated children.
	 */
	public static String map2Xml(Map<String, Object> map) throws ParserConfigurationException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			doc.appendChild(toElement(doc, entry.getKey(), entry.getValue()));
		}
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			// Any serialisation failure is rethrown as ParserConfigurationException carrying only
			// the cause's text.
			throw new ParserConfigurationException(e.toString());
		}
	}

	private static Document parse(String xml) throws ParserConfigurationException, SAXException, IOException {
		if (xml == null) {
			throw new IOException("no xml");
		}
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> toMap(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	private static Object toObject(Element element) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		NamedNodeMap attributes = element.getAttributes();
		// Attributes go in first, so a child element with an attribute's name turns that entry
		// into a List: <a b="1"><b>2</b></a> gives {b: ["1", "2"]}.
		for (int i = 0; i < attributes.getLength(); i++) {
			map.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		StringBuilder text = new StringBuilder();
		boolean has_children = false;
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				has_children = true;
				String name = node.getNodeName();
				Object value = toObject((Element) node);
				// A repeated child becomes a List on its second occurrence; e.g.
				// <a><b>1</b><b>2</b><b>3</b></a> gives {b: ["1","2","3"]}, while a single <b>
				// stays a plain value.
				Object old = map.get(name);
				if (old instanceof List) {
					((List<Object>) old).add(value);
				} else if (old != null) {
					List<Object> list = new ArrayList<Object>();
					list.add(old);
					list.add(value);
					map.put(name, list);
				} else {
					map.put(name, value);
				}
			} else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				// Text and CDATA are gathered across all text nodes; comments and processing
				// instructions are ignored.
				text.append(node.getNodeValue());
			}
		}
		// With no attributes and no child elements, the element is its trimmed text: <a> hi </a>
		// gives "hi", and an empty element gives "".
		if (map.isEmpty()) {
			return text.toString().trim();
		}
		// With attributes but no child elements, non-blank text is stored under the element's own
		// tag name: <a x="1">hi</a> gives {x: "1", a: "hi"}.
		if (!has_children && text.toString().trim().length() > 0) {
			map.put(element.getTagName(), text.toString().trim());
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	private static Element toElement(Document doc, String name, Object value) {
		Element element = doc.createElement(name);
		if (value instanceof Map) {
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
				Object child = entry.getValue();
				// Each list item becomes a sibling element named by the entry's key, the reverse
				// of how toObject groups repeats.
				if (child instanceof List) {
					for (Object item : (List<Object>) child) {
						element.appendChild(toElement(doc, entry.getKey(), item));
					}
				} else if (child instanceof Map) {
					element.appendChild(toElement(doc, entry.getKey(), child));
				} else if (entry.getKey().equals(name)) {
					element.setTextContent(String.valueOf(child));
				} else if (child != null) {
					element.setAttribute(entry.getKey(), String.valueOf(child));
				}
			}
		} else if (value != null) {
			// A scalar value, such as one list item, becomes the element's text.
			element.setTextContent(String.valueOf(value));
		}
		return element;
	}
}
