package dev.ralsafen.core.maven;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Reads the Maven coordinates out of a pom, just enough to name the artifacts
 * and to resolve a value that is written as a property.
 *
 * <p>Properties come from the pom's own {@code properties} element and from the
 * project coordinates. Parent poms are not fetched, so anything left over is
 * laid out with the placeholder still in it.
 *
 * <p>Resolution is purely textual and repeated a bounded number of times, so a
 * property whose value is itself a placeholder is followed.
 */
public final class PomReader {

	/**
	 * A name runs to the first closing brace, and an empty ${} is never matched, so it passes
	 * through as text.
	 */
	private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)}");

	private PomReader() {}

	public static PomCoordinates read(Path pom) throws IOException {
		try (InputStream in = Files.newInputStream(pom)) {
			return read(in, pom.toString());
		}
	}

	public static PomCoordinates read(InputStream in, String label) throws IOException {
		Element project = Xml.parse(in).getDocumentElement();
		Optional<Element> parent = Xml.child(project, "parent");

		Map<String, String> properties = new HashMap<>();
		Xml.child(project, "properties").ifPresent(props -> Xml.children(props)
			.forEach(property -> properties.put(property.getTagName(), property.getTextContent().trim())));

		// groupId and version fall back to the parent's, while artifactId is never inherited and
		// has to be in the pom itself.
		String groupId = Xml.text(project, "groupId")
			.or(() -> parent.flatMap(p -> Xml.text(p, "groupId")))
			.orElseThrow(() -> new IOException("Missing groupId in " + label));
		String artifactId = Xml.text(project, "artifactId")
			.orElseThrow(() -> new IOException("Missing artifactId in " + label));
		String version = Xml.text(project, "version")
			.or(() -> parent.flatMap(p -> Xml.text(p, "version")))
			.orElseThrow(() -> new IOException("Missing version in " + label));
		String packaging = Xml.text(project, "packaging").orElse("jar");

		// groupId and artifactId go in unresolved, and the passes in resolve follow any
		// placeholder they still hold.
		properties.put("project.groupId", groupId);
		properties.put("project.artifactId", artifactId);
		parent.flatMap(p -> Xml.text(p, "version")).ifPresent(v -> properties.put("project.parent.version", v));

		groupId = resolve(groupId, properties);
		// version is resolved before project.version is stored, and before artifactId, so
		// ${project.version} in artifactId or packaging gets the final value.
		version = resolve(version, properties);
		properties.put("project.version", version);
		artifactId = resolve(artifactId, properties);
		packaging = resolve(packaging, properties);

		return new PomCoordinates(groupId, artifactId, version, packaging);
	}

	/**
	 * Substitutes {@code ${property}} with its value, passing unknown ones through
	 * untouched so a reader can see exactly what could not be resolved.
	 */
	private static String resolve(String value, Map<String, String> properties) {
		String result = value;
		// Ten passes at most, so a cycle such as a=${b}, b=${a} ends with a placeholder left in
		// it.
		for (int pass = 0; pass < 10 && result.contains("${"); pass++) {
			Matcher matcher = PROPERTY.matcher(result);
			StringBuilder buffer = new StringBuilder();
			while (matcher.find()) {
				String replacement = properties.getOrDefault(matcher.group(1), matcher.group());
				// quoteReplacement keeps a $ or \ in a property's value literal instead of
				// treating it as a group reference.
				matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
			}
			matcher.appendTail(buffer);
			// A pass that changes nothing, for instance one with only unknown placeholders left,
			// ends the loop early.
			if (buffer.toString().equals(result)) break;
			result = buffer.toString();
		}
		return result;
	}
}
