package dev.ralsafen.core.maven;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The few DOM steps the pom readers take: a hardened parse, and the direct
 * children of an element.
 */
final class Xml {

	private Xml() {}

	/** Parses with no DOCTYPE and no entity expansion; every failure is an IOException. */
	static Document parse(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder().parse(in);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Unreadable XML: " + e.getMessage(), e);
		}
	}

	/** The first direct child with that tag. */
	static Optional<Element> child(Element parent, String name) {
		return children(parent).stream()
			.filter(element -> element.getTagName().equals(name))
			.findFirst();
	}

	/** The direct child elements, in document order. */
	static List<Element> children(Element parent) {
		List<Element> result = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element element) result.add(element);
		}
		return result;
	}

	/** The trimmed text of the first direct child with that tag; blank counts as absent. */
	static Optional<String> text(Element parent, String name) {
		return child(parent, name)
			.map(element -> element.getTextContent().trim())
			.filter(text -> !text.isEmpty());
	}
}
