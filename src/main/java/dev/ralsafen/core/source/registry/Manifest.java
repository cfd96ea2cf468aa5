/*
 * Reads a manifest's text into a Manifest holding the package name, version and whether it may be
 * published, chosen by ecosystem. npm and Composer manifests are read through Json. go.mod gives
 * only the module path, with no version, and is always publishable. Cargo.toml is scanned line by
 * line by cargo with withoutComment and unquote. A manifest naming no package, or an
 * IllegalArgumentException raised while reading it, gives an empty result.
 */
package dev.ralsafen.core.source.registry;

import dev.ralsafen.core.source.model.Ecosystem;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * The facts a registry needs from a project's manifest: the published name,
 * the current version when the manifest carries one, and whether the manifest
 * allows publishing at all.
 */
public record Manifest(Ecosystem ecosystem, String name, String version, boolean publishable) {

    /**
     * Finds the first module directive at the start of any line, with an optional quoted path;
     * group 1 excludes the quotes, so module "example.org/m" gives example.org/m.
     */
    private static final Pattern GO_MODULE = Pattern.compile("(?m)^\\s*module\\s+\"?([^\\s\"]+)\"?");

    /** Parse the ecosystem's manifest file; empty when it is malformed or names no package. */
    public static Optional<Manifest> read(Ecosystem ecosystem, String content) {
        try {
            return switch (ecosystem) {
                case NPM -> {
                    Object json = Json.parse(content);
                    var name = Json.string(json, "name");
                    // Only a JSON true marks the package private; a missing key or the string
                    // "true" leaves it publishable.
                    var isPrivate = Boolean.TRUE.equals(Json.object(json).get("private"));
                    yield name == null ? Optional.empty()
                            : Optional.of(new Manifest(ecosystem, name, Json.string(json, "version"), !isPrivate));
                }
                case PHP -> {
                    Object json = Json.parse(content);
                    var name = Json.string(json, "name");
                    var kind = Json.string(json, "type");
                    // Only type "project" makes the package unpublishable; a missing or any other
                    // type leaves it publishable.
                    yield name == null ? Optional.empty()
                            : Optional.of(new Manifest(ecosystem, name, Json.string(json, "version"),
                                    !"project".equals(kind)));
                }
                case GO -> {
                    var matcher = GO_MODULE.matcher(content);
                    yield matcher.find()
                            ? Optional.of(new Manifest(ecosystem, matcher.group(1), null, true))
                            : Optional.empty();
                }
                case RUST -> cargo(content);
            };
        } catch (IllegalArgumentException malformed) {
            return Optional.empty();
        }
    }

    /** Cargo.toml read line-by-line: only the {@code [package]} table's name, version and publish keys. */
    private static Optional<Manifest> cargo(String content) {
        // section holds the latest bracketed header line, so keys count only inside [package];
        // publishable stays true unless a publish key says otherwise.
        String section = null;
        String name = null;
        String version = null;
        boolean publishable = true;
        for (var rawLine : content.split("\\R")) {
            var line = withoutComment(rawLine).strip();
            if (line.startsWith("[")) {
                section = line;
                continue;
            }
            if (!"[package]".equals(section)) {
                continue;
            }
            var equals = line.indexOf('=');
            if (equals < 0) {
                continue;
            }
            var key = line.substring(0, equals).strip();
            var value = line.substring(equals + 1).strip();
            switch (key) {
                case "name" -> name = unquote(value);
                // An unquoted value, such as the inline table { workspace = true }, records no
                // version.
                case "version" -> version = value.startsWith("\"") ? unquote(value) : null;
                // Only publish = false or an empty list [] blocks publishing; a non-empty registry
                // list allows it.
                case "publish" -> publishable = !(value.equals("false") || value.equals("[]"));
                default -> {
                    // not a field this analysis needs
                }
            }
        }
        return name == null ? Optional.empty() : Optional.of(new Manifest(Ecosystem.RUST, name, version, publishable));
    }

    /**
     * Cuts at the first # outside double quotes, toggling on each quote, so name = "a#b" keeps its
     * hash.
     */
    private static String withoutComment(String line) {
        var quoted = false;
        for (int i = 0; i < line.length(); i++) {
            var c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '#' && !quoted) {
                return line.substring(0, i);
            }
        }
        return line;
    }

    /**
     * Drops the first and last characters when the value opens with a quote, without checking the
     * closing one.
     */
    private static String unquote(String value) {
        var v = value.strip();
        if (v.length() >= 2 && (v.startsWith("\"") || v.startsWith("'"))) {
            return v.substring(1, v.length() - 1);
        }
        return v;
    }
}
