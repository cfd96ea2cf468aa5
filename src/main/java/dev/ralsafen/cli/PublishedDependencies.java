/*
 * Fetches a published library's POM through MavenRepository and turns its dependency declarations
 * into Maven coordinates, optionally downloading each declared jar. The parser builds one property
 * map per POM (the requested version, parent version, groupId and the POM's own properties) and
 * substitutes ${...} placeholders from it. A dependency is kept only if its group, artifact and
 * version all resolve and the version is not a range. coordinates and jars never fail on an
 * unreadable or missing POM or jar; they drop it instead.
 */
package dev.ralsafen.cli;

import dev.ralsafen.core.maven.MavenRepository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Reads a published library's POM to learn and fetch what it declares as compile and runtime deps. */
final class PublishedDependencies {

    /**
     * Group 1 is the property name between "${" and "}"; an empty "${}" does not match and stays
     * as literal text.
     */
    private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)}");

    private PublishedDependencies() {}

    /** The jars of the dependencies the library's published POM declares, as far as they can be fetched. */
    static List<Path> jars(MavenRepository repository, String groupId, String artifactId, String version, Path cacheDir)
            throws InterruptedException {
        ArrayList<Path> result = new ArrayList<>();
        // Dependencies are downloaded in the order the POM lists them; one listed twice is
        // downloaded twice.
        for (Coordinates dependency : coordinates(repository, groupId, artifactId, version, cacheDir)) {
            try {
                // An empty Optional, meaning nothing was downloaded, adds nothing, just like a
                // failed download.
                repository.download(dependency.groupId(), dependency.artifactId(), dependency.version(), "jar", cacheDir)
                        .ifPresent(result::add);
            } catch (IOException ignored) {
                // A dependency whose jar cannot be fetched is left out.
            }
        }
        return result;
    }

    /** Maven coordinates at which a POM declares a dependency. */
    record Coordinates(String groupId, String artifactId, String version) {}

    /** A library's own published POM's compile and runtime dependencies, property-resolved: what consuming it drags in. */
    static List<Coordinates> coordinates(MavenRepository repository, String groupId, String artifactId, String version, Path cacheDir)
            throws InterruptedException {
        try {
            // No POM gives an empty list, and so does a POM that read() rejects, because its
            // IOException is caught below.
            Optional<Path> pom = repository.download(groupId, artifactId, version, "pom", cacheDir);
            return pom.isEmpty() ? List.of() : read(Files.readString(pom.get()), version);
        } catch (IOException | RuntimeException e) {
            return List.of();
        }
    }

    /**
     * The compile and runtime dependencies a POM declares, property-resolved; optional and non-jar
     * dependencies are left out. A dependency whose version cannot be resolved to a single concrete
     * one is skipped.
     */
    static List<Coordinates> read(String pom, String version) throws IOException {
        // Filtered mode: scope, optional and type decide what is kept.
        return parse(pom, version, false);
    }

    /**
     * Every concrete dependency a POM declares, including its dependencyManagement entries, scope ignored.
     * A dependency whose version cannot be resolved to a single concrete one is skipped.
     */
    static List<Coordinates> declared(String pom, String version) throws IOException {
        // Unfiltered mode, which also reads dependencyManagement.
        return parse(pom, version, true);
    }

    private static List<Coordinates> parse(String pom, String version, boolean all) throws IOException {
        Element project;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Disallowing a DOCTYPE makes any POM that carries one fail to parse, and it is
            // reported as unreadable.
            factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            project = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(pom.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Unreadable POM", e);
        }

        Map<String, String> properties = new HashMap<>();
        // Both keys take the requested version, not the POM's own version element: read for 2.1.0,
        // ${project.version} becomes "2.1.0".
        properties.put("project.version", version);
        properties.put("version", version);
        // Set only when the parent declares a non-empty version.
        child(project, "parent").flatMap(parent -> text(parent, "version"))
                .ifPresent(parentVersion -> properties.put("project.parent.version", parentVersion));
        // The project's own groupId wins; the parent's is used only when the project has none.
        child(project, "groupId").or(() -> child(project, "parent").flatMap(parent -> child(parent, "groupId")))
                .map(element -> element.getTextContent().trim())
                .ifPresent(groupIdValue -> properties.put("project.groupId", groupIdValue));
        // Put after the built-in keys, so a POM property with the same name, such as "version",
        // replaces them.
        child(project, "properties").ifPresent(p -> children(p)
                .forEach(property -> properties.put(property.getTagName(), property.getTextContent().trim())));

        ArrayList<Coordinates> result = new ArrayList<>();
        ArrayList<Element> lists = new ArrayList<>();
        // Direct dependencies come first, then, in unfiltered mode, dependencyManagement entries,
        // so the result keeps that order.
        child(project, "dependencies").ifPresent(lists::add);
        if (all) {
            child(project, "dependencyManagement").flatMap(m -> child(m, "dependencies")).ifPresent(lists::add);
        }
        for (Element list : lists) {
            for (Element dependency : children(list)) {
                if (!dependency.getTagName().equals("dependency")) {
                    continue;
                }
                // Absent or blank elements take Maven's defaults: compile scope, not optional, jar
                // type.
                String scope = text(dependency, "scope").orElse("compile");
                String optional = text(dependency, "optional").orElse("false");
                String type = text(dependency, "type").orElse("jar");
                // In filtered mode only non-optional jar dependencies with compile or runtime
                // scope pass; test or provided scope, or type "pom", is skipped.
                if (!all && !((scope.equals("compile") || scope.equals("runtime")) && !optional.equals("true") && type.equals("jar"))) {
                    continue;
                }
                String g = resolve(text(dependency, "groupId").orElse(null), properties);
                String a = resolve(text(dependency, "artifactId").orElse(null), properties);
                // A missing element stays null through resolve and drops the dependency below.
                String v = resolve(text(dependency, "version").orElse(null), properties);
                // Version ranges such as "[1.0,2.0)" or "(,2.0]" have no single version and are
                // skipped.
                if (g != null && a != null && v != null && !v.startsWith("[") && !v.startsWith("(")) {
                    result.add(new Coordinates(g, a, v));
                }
            }
        }
        return result;
    }

    /**
     * Resolves one level only: ${jackson.version} with jackson.version=2.17.0 gives "2.17.0", but
     * if that property is itself "${base}", or is undefined, the whole value becomes null.
     */
    private static String resolve(String value, Map<String, String> properties) {
        if (value == null) {
            return null;
        }
        Matcher matcher = PROPERTY.matcher(value);
        StringBuilder text = new StringBuilder();
        while (matcher.find()) {
            String replacement = properties.get(matcher.group(1));
            if (replacement == null || replacement.contains("${")) {
                return null;
            }
            // quoteReplacement keeps a '$' or '\' in the property value literal instead of
            // treating it as a group reference.
            matcher.appendReplacement(text, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(text);
        return text.toString().trim();
    }

    /**
     * Looks only at direct element children and takes the first one with that tag.
     */
    private static Optional<Element> child(Element parent, String name) {
        return children(parent).stream()
                .filter(element -> element.getTagName().equals(name))
                .findFirst();
    }

    private static Optional<String> text(Element parent, String name) {
        // Blank text counts as absent, which lets the callers' defaults apply.
        return child(parent, name).map(element -> element.getTextContent().trim()).filter(s -> !s.isEmpty());
    }

    /**
     * Text, whitespace and comment nodes are skipped; only element children are returned, in
     * document order.
     */
    private static List<Element> children(Element parent) {
        ArrayList<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element) {
                result.add(element);
            }
        }
        return result;
    }
}
