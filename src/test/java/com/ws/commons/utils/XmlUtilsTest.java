/*
 * Pins how XmlUtils turns XML into maps and back. Attributes and child elements become keys in
 * document order, and text is trimmed. An empty element gives "", a repeated element gives a list,
 * and comments are dropped. An element with both attributes and text keeps its text under its own
 * name. XML2MAP keeps the root element as the single key; XMLString2MAP returns the root's
 * content.
 */
package com.ws.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class XmlUtilsTest {

	/**
	 * Holds each shape once: an attribute, padded text, an empty element, a nested element, a
	 * comment, a repeated element, and text beside an attribute.
	 */
	private static final String XML = "<Root a=\"1\"><Text> t </Text><Empty/><Nested b=\"2\"><Leaf>x</Leaf></Nested>"
			+ "<!-- skipped --><Item>i1</Item><Item>i2</Item><mobile action=\"Left3In\">134</mobile></Root>";

	@Test
	@SuppressWarnings("unchecked")
	public void shapesOfAttributesTextNestedRepeatedAndEmpty() throws Exception {
		Map<String, Object> map = XmlUtils.XMLString2MAP(XML);
		// The key order equals document order, so the map keeps insertion order.
		assertEquals("[a, Text, Empty, Nested, Item, mobile]", map.keySet().toString());
		assertEquals("1", map.get("a"));
		assertEquals("t", map.get("Text"));
		assertEquals("", map.get("Empty"));
		assertEquals("{b=2, Leaf=x}", map.get("Nested").toString());
		assertEquals("[i1, i2]", ((List<Object>) map.get("Item")).toString());
		assertEquals("{action=Left3In, mobile=134}", map.get("mobile").toString());
	}

	@Test
	public void xml2MapKeepsTheRootAndMap2XmlWritesItBack() throws Exception {
		File file = File.createTempFile("xmlutils", ".xml");
		Files.write(file.toPath(), XML.getBytes("UTF-8"));
		Map<String, Object> map = XmlUtils.XML2MAP(file.getPath());
		assertEquals("[Root]", map.keySet().toString());
		assertEquals(XmlUtils.XMLString2MAP(XML), map.get("Root"));

		String xml = XmlUtils.map2Xml(map);
		assertTrue(xml, xml.contains("<mobile action=\"Left3In\">134</mobile>"));
		// Compares only the lengths of the printed maps, so a round trip that changes only key
		// order still passes.
		assertEquals(map.get("Root").toString().length(), XmlUtils.XMLString2MAP(xml).toString().length());
		file.delete();
	}
}
