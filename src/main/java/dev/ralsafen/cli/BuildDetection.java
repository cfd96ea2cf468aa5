/*
 * Reads a library's coordinates, version, build output and module list off a Maven or Gradle
 * project folder without running the build. detect checks for pom.xml first and uses the Maven
 * path when it is there. Otherwise any Gradle build or settings file selects the Gradle path, and
 * with neither it returns an all-null Found. Values the build computes are left null, not guessed.
 * Both paths take compiled classes folders first and fall back to one recognizable jar.
 */
package dev.ralsafen.cli;

import dev.ralsafen.core.maven.PomCoordinates;
import dev.ralsafen.core.maven.PomReader;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Detects the library's build file and build output in the project folder.
 *
 * <p>The point is that the common case needs no options at all: run {@code ralsafen check} in
 * the project, build it the way you always have, and out comes the verdict against what is
 * published. Coordinates are read from the build file, the jar is looked for under the build
 * folder. A value that the build computes (a variable instead of a literal) is left open.</p>
 */
final class BuildDetection {

    /** What could be read off the build in that folder. */
    record Found(String tool, String groupId, String artifactId, String version, List<java.nio.file.Path> output, java.nio.file.Path buildFile, List<String> modules) {}

    /**
     * These patterns accept only a quoted value without "$", so an interpolated Gradle string such
     * as "${rev}" gives no match and the value stays open.
     */
    private static final Pattern GROUP = literal("group");
    private static final Pattern VERSION = literal("version");
    private static final Pattern ARTIFACT_ID = literal("artifactId");
    private static final Pattern ROOT_NAME = Pattern.compile("rootProject\\.name\\s*=\\s*[\"']([^\"'$]+)[\"']");
    /**
     * Captures up to a ")" or the end of the line, which covers both `include(":a", ":b")` and
     * `include ':a', ':b'`, but not `includeBuild("build-logic")`.
     */
    private static final Pattern INCLUDE = Pattern.compile("include\\b\\s*\\(?([^)\\n]*)");
    /**
     * One leading colon is dropped here, and the Gradle path then turns the remaining colons into
     * slashes, so ":io:net" becomes "io/net".
     */
    private static final Pattern QUOTED = Pattern.compile("[\"']:?([^\"']+)[\"']");
    private static final Pattern MAVEN_MODULE = Pattern.compile("<module>\\s*([^<\\s]+)\\s*</module>");

    private BuildDetection() {}

    /** A literal assignment such as {@code group = "com.example"} on its own line of a Gradle build. */
    private static Pattern literal(String name) {
        // With (?m), ^ and $ anchor each line, and the optional "=" covers both `version '1.0'`
        // and `version = "1.0"`. Because of the trailing \s*$, a line with anything after the
        // closing quote does not match.
        return Pattern.compile("(?m)^\\s*(?:project\\.)?" + name + "\\s*=?\\s*[\"']([^\"'$]+)[\"']\\s*$");
    }

    static Found detect(java.nio.file.Path dir) {
        // A folder holding both pom.xml and Gradle files is treated as Maven.
        if (Files.isRegularFile(dir.resolve("pom.xml"))) return maven(dir);
        for (String name : List.of("build.gradle.kts", "build.gradle", "settings.gradle.kts", "settings.gradle")) {
            if (Files.isRegularFile(dir.resolve(name))) return gradle(dir);
        }
        return new Found(null, null, null, null, List.of(), null, List.of());
    }

    private static Found maven(java.nio.file.Path dir) {
        java.nio.file.Path pom = dir.resolve("pom.xml");
        try {
            PomCoordinates coordinates = PomReader.read(pom);
            String text = Files.readString(pom);
            List<String> modules = MAVEN_MODULE.matcher(text).results().map(m -> m.group(1)).toList();
            // A version such as "${revision}" becomes null instead of being passed on as literal
            // text.
            String version = unresolved(coordinates.version()) ? null : coordinates.version();
            String artifact = unresolved(coordinates.artifactId()) ? null : coordinates.artifactId();
            java.util.ArrayList<java.nio.file.Path> output = new java.util.ArrayList<>();
            // An aggregator with packaging "pom" produces nothing, so its output stays empty and
            // only the modules describe it. A missing packaging still counts as not "pom".
            if (!"pom".equals(coordinates.packaging())) {
                java.nio.file.Path classes = dir.resolve("target/classes");
                // A classes folder wins over a jar, and the jar search runs only when no class
                // file is found.
                if (hasClasses(classes)) {
                    output.add(classes);
                } else {
                    jar(dir.resolve("target"), artifact, version).ifPresent(output::add);
                }
            }
            return new Found("Maven", unresolved(coordinates.groupId()) ? null : coordinates.groupId(), artifact, version, output, pom, modules);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so any failure while reading the pom surfaces as a
            // setup error that names the file.
            throw new Main.SetupException("Could not read " + pom + ": " + e.getMessage(), e);
        }
    }

    private static Found gradle(java.nio.file.Path dir) {
        java.nio.file.Path root = gradleRoot(dir);
        // gradleRoot returns an absolute normalized path, so dir is normalized the same way before
        // comparing.
        boolean atRoot = root.equals(dir.toAbsolutePath().normalize());
        java.util.Properties properties = new java.util.Properties();
        load(properties, root.resolve("gradle.properties"));
        // The module's gradle.properties is loaded after the root's, so its keys overwrite the
        // root values.
        if (!atRoot) load(properties, dir.resolve("gradle.properties"));

        java.nio.file.Path buildFile = Stream.of("build.gradle.kts", "build.gradle")
                .map(dir::resolve).filter(Files::isRegularFile).findFirst().orElse(null);
        java.nio.file.Path rootBuild = Stream.of("build.gradle.kts", "build.gradle")
                .map(root::resolve).filter(Files::isRegularFile).findFirst().orElse(null);
        String build = read(buildFile);
        // At the root, rootBuild is the same file as buildFile, so it is not read a second time.
        String rootText = atRoot ? "" : read(rootBuild);

        // Precedence: the GROUP property, then group, then a literal in the module build, then one
        // in the root build. The first non-blank value wins.
        String group = first(
                properties.getProperty("GROUP"), properties.getProperty("group"),
                find(GROUP, build), find(GROUP, rootText));
        String version = first(
                properties.getProperty("VERSION_NAME"), properties.getProperty("version"),
                find(VERSION, build), find(VERSION, rootText));
        String settings = read(Stream.of("settings.gradle.kts", "settings.gradle")
                .map(root::resolve).filter(Files::isRegularFile).findFirst().orElse(null));

        // rootProject.name applies only when dir is the root; in a subfolder the folder name is
        // used.
        String projectName = atRoot ? first(find(ROOT_NAME, settings), name(dir)) : name(dir);
        // Unlike group and version, the artifact id is never taken from the root build file.
        String artifact = first(
                properties.getProperty("POM_ARTIFACT_ID"),
                find(ARTIFACT_ID, build),
                projectName);
        // Gradle reports "unspecified" when no version is set, so that is treated as no version.
        if ("unspecified".equals(version)) version = null;

        java.util.ArrayList<java.nio.file.Path> output = new java.util.ArrayList<>();
        // Every listed folder that holds class files is added, so a module with both Java and
        // Kotlin sources yields two entries.
        for (String classes : List.of("build/classes/java/main", "build/classes/kotlin/main", "build/classes/kotlin/jvm/main")) {
            if (hasClasses(dir.resolve(classes))) output.add(dir.resolve(classes));
        }
        if (output.isEmpty()) {
            jar(dir.resolve("build/libs"), artifact, version).ifPresent(output::add);
        }
        // Modules are listed only at the root. For example, include(":core", ":io:net") gives
        // ["core", "io/net"].
        List<String> modules = atRoot
                ? INCLUDE.matcher(settings).results()
                        .flatMap(m -> QUOTED.matcher(m.group(1)).results()
                                .map(q -> q.group(1).replace(':', '/')))
                        .toList()
                : List.of();
        return new Found("Gradle", group, artifact, version, output,
                buildFile != null ? buildFile : root.resolve("settings.gradle.kts"), modules);
    }

    /** The folder with the settings file: the library usually lives deeper in it. */
    private static java.nio.file.Path gradleRoot(java.nio.file.Path dir) {
        java.nio.file.Path current = dir.toAbsolutePath().normalize();
        // Checks dir and at most five ancestors, and stops early when getParent returns null at
        // the filesystem root.
        for (int i = 0; i < 6 && current != null; i++, current = current.getParent()) {
            if (Files.isRegularFile(current.resolve("settings.gradle.kts"))
                    || Files.isRegularFile(current.resolve("settings.gradle"))) {
                return current;
            }
        }
        return dir.toAbsolutePath().normalize();
    }

    /** The built jar: the one that carries the version, failing that the only sensible one. */
    private static Optional<java.nio.file.Path> jar(java.nio.file.Path folder, String artifact, String version) {
        if (!Files.isDirectory(folder)) return Optional.empty();
        if (artifact != null && version != null) {
            // For example, artifact "core" and version "1.2.0" look for core-1.2.0.jar.
            java.nio.file.Path exact = folder.resolve(artifact + "-" + version + ".jar");
            if (Files.isRegularFile(exact)) return Optional.of(exact);
        }
        try (Stream<java.nio.file.Path> files = Files.list(folder)) {
            List<java.nio.file.Path> jars = files
                    .filter(p -> {
                        String name = p.getFileName().toString();
                        return name.endsWith(".jar") && !name.endsWith("-sources.jar")
                                && !name.endsWith("-javadoc.jar") && !name.endsWith("-tests.jar")
                                && !name.endsWith("-test-fixtures.jar") && !name.endsWith("-plain.jar");
                    })
                    .toList();
            // With zero candidates or more than one, nothing is returned, so an ambiguous folder
            // yields no output rather than a guess.
            return jars.size() == 1 ? Optional.of(jars.get(0)) : Optional.empty();
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    private static boolean hasClasses(java.nio.file.Path folder) {
        if (!Files.isDirectory(folder)) return false;
        try (Stream<java.nio.file.Path> files = Files.walk(folder)) {
            // Files.walk descends into subfolders, so a class file at any depth counts. A walk
            // failure counts as no classes.
            return files.anyMatch(p -> p.toString().endsWith(".class"));
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean unresolved(String value) {
        // "${" marks a Maven property that PomReader left unexpanded.
        return value == null || value.isBlank() || value.contains("${");
    }

    private static void load(java.util.Properties properties, java.nio.file.Path file) {
        if (!Files.isRegularFile(file)) return;
        try (var in = Files.newBufferedReader(file)) {
            properties.load(in);
        } catch (IOException | IllegalArgumentException ignored) {
            // an unreadable or malformed properties file is skipped
        }
    }

    private static String read(java.nio.file.Path file) {
        if (file == null) return "";
        try {
            return Files.readString(file);
        } catch (IOException e) {
            // An unreadable file reads as "", so find on it returns null and the next source in
            // the chain is tried.
            return "";
        }
    }

    private static String find(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        // Only the first match in the text counts.
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    private static String name(java.nio.file.Path dir) {
        java.nio.file.Path name = dir.toAbsolutePath().normalize().getFileName();
        // getFileName is null for a filesystem root, which leaves the name open.
        return name == null ? null : name.toString();
    }

    private static String first(String... values) {
        for (String value : values) {
            // Blank values are skipped, so an empty "group=" in gradle.properties falls through to
            // the build files.
            if (value != null && !value.isBlank()) return value.trim();
        }
        return null;
    }
}
