/*
 * Maps each dependency's "group:artifact" key to the version the project's build files write for
 * it, reading every file through a function from a root-relative path to its text, where an empty
 * string means the file is absent. A root pom.xml decides everything: its modules are followed
 * recursively and Gradle files are ignored. Without one, the settings includes name the module
 * folders, whose build scripts are scanned, then the version catalog. Every step uses putIfAbsent,
 * so the first file that names a key wins. The file functions come from the working tree or from a
 * git revision.
 */
package dev.ralsafen.cli;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the version each dependency of a project DECLARES in its build files (pom.xml, Gradle
 * Kotlin or Groovy build files, and gradle/libs.versions.toml). Multi-module builds are followed
 * through Maven <module> entries and Gradle include lines. Preconditions: a way to fetch a build
 * file by repository-root-relative name. Postconditions: coordinates mapped to declared versions,
 * possibly with placeholders left as written.
 */
final class DeclaredDependencies {

    private DeclaredDependencies() {}

    /**
     * The version stops at a quote, $, colon, @ or whitespace, and must be followed by a quote,
     * colon or @. So "org.x:lib:1.2@jar" gives 1.2, and "org.x:lib:$v" gives no match.
     */
    private static final Pattern GRADLE_LITERAL =
            Pattern.compile("[\"']([\\w.-]+):([\\w.-]+):([^\"'$:@\\s]+)[\"':@]");

    private static final Pattern CATALOG_VERSION = Pattern.compile("^\\s*([A-Za-z0-9_.-]+)\\s*=\\s*\"([^\"]+)\"");

    private static final Pattern MAVEN_MODULE = Pattern.compile("<module>\\s*([^<\\s]+)\\s*</module>");

    /**
     * Captures the rest of an include line up to ")" or a newline. QUOTED then pulls each quoted
     * project path out of it, dropping one leading colon.
     */
    private static final Pattern GRADLE_INCLUDE = Pattern.compile("include\\s*\\(?([^)\\n]*)");

    private static final Pattern QUOTED = Pattern.compile("[\"']:?([^\"']+)[\"']");

    static Map<String, String> read(Function<String, String> files) {
        var result = new LinkedHashMap<String, String>();
        String pom = files.apply("pom.xml");
        if (!pom.isEmpty()) {
            maven("", pom, files, result, 0);
            return result;
        }
        String settings = first(files, "settings.gradle.kts", "settings.gradle");
        var dirs = new ArrayList<String>();
        dirs.add("");
        // For example, include(":core", ":io:net") adds the folders "core/" and "io/net/" after
        // the root "".
        GRADLE_INCLUDE
                .matcher(settings)
                .results()
                .flatMap(m -> QUOTED.matcher(m.group(1)).results().map(q ->
                        q.group(1).replace(':', '/') + "/"))
                .forEach(dirs::add);
        for (String dir : dirs) {
            String build = first(files, dir + "build.gradle.kts", dir + "build.gradle");
            GRADLE_LITERAL
                    .matcher(build)
                    .results()
                    .forEach(m -> result.putIfAbsent(m.group(1) + ":" + m.group(2), m.group(3)));
        }
        // The catalog comes last, so a version a build script writes literally wins over the
        // catalog's.
        catalog(files.apply("gradle/libs.versions.toml")).forEach(result::putIfAbsent);
        return result;
    }

    private static void maven(
            String dir, String pom, Function<String, String> files, Map<String, String> result, int depth) {
        try {
            // The root POM's entries go in before any module's, so a parent's version wins over a
            // child's for the same key.
            for (PublishedDependencies.Coordinates d : PublishedDependencies.declared(pom, "")) {
                result.putIfAbsent(d.groupId() + ":" + d.artifactId(), d.version());
            }
        } catch (IOException unreadable) {
            return;
        }
        // Bounds the recursion, also for cyclic <module> entries.
        if (depth > 4) {
            return;
        }
        for (String module :
                MAVEN_MODULE.matcher(pom).results().map(m -> m.group(1)).toList()) {
            // Module paths are relative to the parent's folder: "a/" plus "b" reads "a/b/pom.xml".
            String child = dir + module + "/";
            String text = files.apply(child + "pom.xml");
            if (!text.isEmpty()) {
                maven(child, text, files, result, depth + 1);
            }
        }
    }

    /**
     * Two passes are needed because [versions] may come after [libraries] in the file.
     */
    static Map<String, String> catalog(String toml) {
        var result = new LinkedHashMap<String, String>();
        if (toml.isEmpty()) {
            return result;
        }
        var versions = new HashMap<String, String>();
        String section = "";
        for (String line : toml.split("\n")) {
            String trimmed = line.trim();
            // Any table header changes the section, so lines under [plugins] or [bundles] are
            // ignored.
            if (trimmed.startsWith("[")) {
                section = trimmed;
            } else if (section.equals("[versions]")) {
                var m = CATALOG_VERSION.matcher(line);
                if (m.find()) {
                    versions.put(m.group(1), m.group(2));
                }
            }
        }
        section = "";
        for (String line : toml.split("\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("[")) {
                section = trimmed;
            } else if (section.equals("[libraries]") && !trimmed.startsWith("#")) {
                // Spaces are removed so the patterns need no whitespace handling, e.g. lib = {
                // module = "g:a", version.ref = "x" }.
                String compact = line.replace(" ", "");
                // Short form: lib = "g:a:1.0" gives key g:a with version 1.0.
                Matcher shortForm = Pattern.compile("=\"([\\w.-]+):([\\w.-]+):([^\"]+)\"")
                        .matcher(compact);
                if (shortForm.find()) {
                    result.putIfAbsent(shortForm.group(1) + ":" + shortForm.group(2), shortForm.group(3));
                    continue;
                }
                String module = group(compact, "module=\"([^\"]+)\"").orElse(null);
                if (module == null) {
                    Optional<String> g = group(compact, "group=\"([^\"]+)\"");
                    Optional<String> n = group(compact, "name=\"([^\"]+)\"");
                    if (g.isPresent() && n.isPresent()) {
                        module = g.get() + ":" + n.get();
                    }
                }
                if (module == null) {
                    continue;
                }
                // The leading brace or comma makes this match only a key named exactly version. A
                // version.ref with no [versions] entry maps to null, which map turns into empty,
                // so that library is skipped.
                Optional<String> version = group(compact, "[{,]version=\"([^\"]+)\"")
                        .or(() -> group(compact, "version\\.ref=\"([^\"]+)\"").map(versions::get));
                if (version.isPresent()) {
                    result.putIfAbsent(module, version.get());
                }
            }
        }
        return result;
    }

    private static Optional<String> group(String text, String regex) {
        var m = Pattern.compile(regex).matcher(text);
        return m.find() ? Optional.ofNullable(m.group(1)) : Optional.empty();
    }

    /**
     * Returns the first non-empty text, so a .kts file is preferred over its Groovy twin.
     */
    private static String first(Function<String, String> files, String... names) {
        for (String name : names) {
            String text = files.apply(name);
            if (!text.isEmpty()) {
                return text;
            }
        }
        return "";
    }

    /**
     * The working tree of the checked checkout.
     */
    static Function<String, String> workingTree(java.nio.file.Path root) {
        // A missing or unreadable file reads as "", the same as an absent one.
        return relative -> {
            var file = root.resolve(relative);
            try {
                return Files.isRegularFile(file) ? Files.readString(file) : "";
            } catch (IOException unreadable) {
                return "";
            }
        };
    }

    /**
     * The same files as they were in a git commit. Throws a setup error when root is not in a git
     * repository or the ref is not a known commit or branch.
     */
    static Function<String, String> gitRevision(java.nio.file.Path root, String ref) {
        // The repository top is needed because paths in "ref:path" are relative to it, not to
        // root.
        String top = git(root, "rev-parse", "--show-toplevel")
                .orElseThrow(() -> new Main.SetupException(
                        root.toAbsolutePath().normalize() + " is not in a git repository: --changed-since needs git."));
        // ^{commit} peels the name to a commit, so a branch or tag resolves while a name that is
        // no commit fails.
        if (git(root, "rev-parse", "--verify", "--quiet", ref + "^{commit}").isEmpty()) {
            throw new Main.SetupException("--changed-since " + ref
                    + ": no such commit or branch here (in CI, fetch it first, for example with fetch-depth: 0).");
        }
        // For example, top /repo and root /repo/lib give prefix "lib", so "pom.xml" is read as
        // "ref:lib/pom.xml".
        String prefix = java.nio.file.Path.of(top.trim())
                .relativize(root.toAbsolutePath().normalize())
                .toString()
                .replace('\\', '/');
        // A file missing at that revision makes git fail, which reads as "".
        return relative -> git(root, "show", ref + ":" + (prefix.isEmpty() ? "" : prefix + "/") + relative)
                .orElse("");
    }

    /**
     * Runs git in dir and returns its standard output only on exit status 0, else empty.
     */
    private static Optional<String> git(java.nio.file.Path dir, String... args) {
        var command = new ArrayList<String>();
        command.add("git");
        command.add("-C");
        command.add(dir.toAbsolutePath().normalize().toString());
        command.addAll(List.of(args));
        try {
            var process = new ProcessBuilder(command)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // Standard output is read fully before waitFor, so a large output cannot fill the pipe
            // and stall the process.
            String out = new String(process.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            return process.waitFor() == 0 ? Optional.of(out) : Optional.empty();
        } catch (IOException toolMissing) {
            return Optional.empty();
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            return Optional.empty();
        }
    }

    /**
     * Every directory under root (up to eight levels deep, skipping hidden and node_modules folders)
     * that holds compiled main classes of a Maven or Gradle build.
     */
    static List<java.nio.file.Path> allOutputs(java.nio.file.Path root) {
        var result = new ArrayList<java.nio.file.Path>();
        try (var dirs = Files.walk(root, 8)) {
            dirs.filter(Files::isDirectory)
                    .filter(dir -> {
                        String path = root.relativize(dir).toString().replace('\\', '/');
                        // Skips hidden folders and node_modules at any depth below root.
                        if (path.contains("/.") || path.startsWith(".") || path.contains("node_modules")) {
                            return false;
                        }
                        // Suffix match, so "app/target/classes" or "lib/build/classes/java/main"
                        // both count.
                        return path.endsWith("target/classes")
                                || path.endsWith("build/classes/java/main")
                                || path.endsWith("build/classes/kotlin/main")
                                || path.endsWith("build/classes/kotlin/jvm/main");
                    })
                    .filter(DeclaredDependencies::hasClasses)
                    .forEach(result::add);
        } catch (IOException | RuntimeException unusableTree) {
            // Keep the outputs found so far.
        }
        return result;
    }

    /**
     * Walks the whole folder tree; a single .class file anywhere makes it count.
     */
    private static boolean hasClasses(java.nio.file.Path dir) {
        try (var files = Files.walk(dir)) {
            return files.anyMatch(f -> f.toString().endsWith(".class"));
        } catch (IOException unreadable) {
            return false;
        }
    }
}
