package dev.ralsafen.cli;

import dev.ralsafen.core.policy.Policy;
import dev.ralsafen.core.policy.PolicyException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Everything {@code ralsafen check} needs, and how it was resolved.
 *
 * <p>What the build did not say gets a message that names the flag.
 */
record CheckOptions(
        Path project,
        String groupId,
        String artifactId,
        List<Path> current,
        String declaredVersion,
        String against,
        String repository,
        boolean changelog,
        Path cacheDir,
        Format format,
        // What was detected in the build: the --format sarif report points the findings at it.
        Path buildFile,
        // Jars and folders the library links against beyond the jdk.
        List<Path> classpath,
        // Packages or types whose changes are left out of the report.
        List<String> exclude
) {

    /** What the result is rendered as. Text is what an agent or a human reads. */
    enum Format { TEXT, JSON, MARKDOWN, SARIF }

    CheckOptions {
        // current must not be null; List.copyOf rejects null lists and null elements.
        current = List.copyOf(current);
        // A null classpath or exclude becomes an empty list.
        classpath = classpath == null ? List.of() : List.copyOf(classpath);
        exclude = exclude == null ? List.of() : List.copyOf(exclude);
    }

    /** Without --exclude. */
    CheckOptions(Path project, String groupId, String artifactId, List<Path> current,
                 String declaredVersion, String against, String repository, boolean changelog,
                 Path cacheDir, Format format, Path buildFile, List<Path> classpath) {
        this(project, groupId, artifactId, current, declaredVersion, against, repository,
                changelog, cacheDir, format, buildFile, classpath, List.of());
    }

    /** The comma-separated {@code --exclude} list, trimmed, blank entries dropped. */
    static List<String> patterns(String value) {
        var result = new java.util.ArrayList<String>();
        // "a, ,b" gives [a, b].
        for (String part : value.split(",")) {
            if (!part.isBlank()) result.add(part.trim());
        }
        return result;
    }

    /**
     * The --exclude list as a policy, written the way .ralsafen.yml says it: here a bad
     * pattern is a usage error.
     */
    Policy policy() {
        if (exclude.isEmpty()) return Policy.NONE;
        StringBuilder yaml = new StringBuilder("exclude:\n");
        for (String pattern : exclude) {
            // Annotation patterns are refused here, even though the policy could parse them.
            if (pattern.startsWith("@")) {
                throw new Main.UsageException("--exclude takes packages or types, not annotations: " + pattern);
            }
            // Backslashes are escaped before quotes, so each pattern stays one double-quoted YAML
            // string: a"b is written as "a\"b".
            yaml.append("  - \"").append(pattern.replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\"\n");
        }
        try {
            return Policy.parse(yaml.toString());
        } catch (PolicyException e) {
            // A pattern the policy rejects is reported as a usage error naming the whole list.
            throw new Main.UsageException("--exclude " + String.join(",", exclude) + ": " + e.getMessage());
        }
    }

    static Path defaultCache() {
        return Path.of(System.getProperty("user.home"), ".cache", "ralsafen");
    }

    /** Reads the flags, then leaves the rest to {@link #resolve}. */
    static CheckOptions parse(String[] args) {
        Path project = Path.of(".");
        String artifact = null;
        var current = new java.util.ArrayList<Path>();
        String version = null;
        String against = null;
        // Maven Central unless --repository is given.
        String repository = "https://repo.maven.apache.org/maven2/";
        boolean changelog = false;
        Path cache = null;
        Format format = Format.TEXT;
        var classpath = new java.util.ArrayList<Path>();
        var exclude = new java.util.ArrayList<String>();

        // Options that take a value advance i past it with ++i.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--project" -> project = Path.of(value(args, ++i, "--project"));
                case "--artifact" -> artifact = value(args, ++i, "--artifact");
                case "--current" -> current.add(Path.of(value(args, ++i, "--current")));
                case "--version" -> version = value(args, ++i, "--version");
                case "--against" -> against = value(args, ++i, "--against");
                case "--repository" -> repository = value(args, ++i, "--repository");
                case "--cache" -> cache = Path.of(value(args, ++i, "--cache"));
                case "--changelog" -> changelog = true;
                case "--classpath" -> classpath.addAll(paths(value(args, ++i, "--classpath")));
                case "--exclude" -> exclude.addAll(patterns(value(args, ++i, "--exclude")));
                // The last format flag wins, whether --format or one of the shorthands.
                case "--format" -> format = format(value(args, ++i, "--format"));
                case "--json" -> format = Format.JSON;
                case "--markdown" -> format = Format.MARKDOWN;
                case "--sarif" -> format = Format.SARIF;
                // Any word that is not an option, positional ones included, is refused.
                default -> throw new Main.UsageException("Unknown option: " + args[i]);
            }
        }

        String groupId = null;
        String artifactId = null;
        if (artifact != null) {
            // "a:b:c", ":b" and "a:" all fail; split drops the trailing empty part, so "a:" has
            // one part.
            String[] parts = artifact.split(":");
            if (parts.length != 2 || parts[0].isBlank() || parts[1].isBlank()) {
                throw new Main.UsageException("--artifact must be GROUP:ARTIFACT, got: " + artifact);
            }
            groupId = parts[0].trim();
            artifactId = parts[1].trim();
        }
        return new CheckOptions(project, groupId, artifactId, current, version, against,
                repository, changelog, cache != null ? cache : defaultCache(), format, null, classpath, exclude);
    }

    /** A path list as the platform writes one, split on the path separator; blank entries dropped. */
    static List<Path> paths(String value) {
        var result = new java.util.ArrayList<Path>();
        // Split on ":" or ";", whichever the platform uses.
        for (String part : value.split(java.io.File.pathSeparator)) {
            if (!part.isBlank()) result.add(Path.of(part.trim()));
        }
        return result;
    }

    static Format format(String value) {
        try {
            // Trimmed and case-insensitive: " Json " gives JSON.
            return Format.valueOf(value.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new Main.UsageException("--format must be text, json, markdown or sarif, got: " + value);
        }
    }

    /**
     * Fills what the flags left open from the build files: coordinates, version and the build
     * output. {@code --current} wins over the detected output.
     *
     * @throws Main.SetupException when something needed is neither read nor given
     */
    CheckOptions resolve() {
        // Checked before detection, so a mistyped --project names the folder.
        if (!Files.isDirectory(project)) {
            throw new Main.SetupException("The project folder " + project.toAbsolutePath().normalize()
                    + " does not exist.");
        }
        BuildDetection.Found found = BuildDetection.detect(project);
        String group = groupId != null ? groupId : found.groupId();
        String artifact = artifactId != null ? artifactId : found.artifactId();
        // What the verdict looks back at. Same rules as the coordinates: the flag wins, else the
        // build file is read.
        String version = declaredVersion != null ? declaredVersion : found.version();
        // Any --current replaces the detected output entirely.
        List<Path> output = current.isEmpty() ? found.output() : current;

        String where = project.toAbsolutePath().normalize().toString();
        // Nothing detected, and the flags do not make up for it.
        if (found.tool() == null && (group == null || artifact == null || output.isEmpty())) {
            throw new Main.SetupException("No pom.xml or build.gradle(.kts) in " + where
                    + ": run in the library's folder, pass --project DIR, or pass --artifact GROUP:ARTIFACT and --current PATH.");
        }
        // Reached only with a detected tool: without one, this case already failed above.
        if (group == null || artifact == null) {
            throw new Main.SetupException("Could not find the library's "
                    + (group == null ? "group" : "artifact id") + " in the " + found.tool() + " build at " + where
                    + " (it may be computed by the build): pass --artifact GROUP:ARTIFACT.");
        }
        if (output.isEmpty()) {
            // A root of a multi-module build is answered with the modules that are there.
            if (!found.modules().isEmpty()) {
                // At most eight module names are listed, followed by "..." when there are more.
                throw new Main.SetupException(where + " is a multi-module build ("
                        + String.join(", ", found.modules().stream().limit(8).toList())
                        + (found.modules().size() > 8 ? ", ..." : "")
                        + "): pass --project with the folder of the module you publish.");
            }
            throw new Main.SetupException("No build output for " + group + ":" + artifact + " in " + where
                    + ": build the project first, the way you usually build it, or pass --current"
                    + " with the jar or classes folder.");
        }
        // The classpath is part of the answer: a mistyped folder must fail here, with its name,
        // not deep in the analysis as a class that resolves to nothing.
        for (Path path : classpath) {
            // Only existence is checked; what the path contains is not.
            if (!Files.exists(path)) {
                throw new Main.SetupException("Nothing at --classpath " + path
                        + ": pass jars or classes folders the library depends on.");
            }
        }
        return new CheckOptions(project, group, artifact, output, version, against, repository,
                changelog, cacheDir, format, found.buildFile(), classpath, exclude);
    }

    private static String value(String[] args, int index, String option) {
        // A value may not start with "--": "--version --json" fails rather than taking "--json" as
        // the version.
        if (index >= args.length || args[index].startsWith("--")) {
            throw new Main.UsageException(option + " needs a value.");
        }
        return args[index];
    }

    String coordinates() {
        return groupId + ":" + artifactId;
    }
}
