/*
 * Runs the upgrade command: parse turns the arguments into Options, and run then takes one of two
 * paths. In single mode it finds the current and target versions, checks that upgrade against the
 * project's compiled classes and prints one report. In changed-since mode it compares the versions
 * declared at a git revision with those in the working tree and checks each changed dependency,
 * recording a failure as a problem instead of stopping. format renders the checked results as
 * text, markdown, JSON or SARIF, using a SourceFiles index that is built once per report to map
 * usages to project source paths. The exit code is BREAKING if any result is unsafe, otherwise
 * ERROR if any check could not run, otherwise OK.
 */
package dev.ralsafen.cli;

import dev.ralsafen.core.maven.MavenRepository;
import dev.ralsafen.core.report.ApiChange;
import dev.ralsafen.core.source.registry.Json;
import dev.ralsafen.core.upgrade.UpgradeCheck;
import dev.ralsafen.core.upgrade.UpgradeReport;
import dev.ralsafen.core.upgrade.Usage;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

/** {@code ralsafen upgrade}: checks whether upgrading a dependency breaks the project's own code. */
final class Upgrade {

    /** Inputs of the command. {@code from} null means the version the project declares today; {@code changedSince} set means the changed-dependency mode. */
    record Options(
            Path project,
            String groupId,
            String artifactId,
            String to,
            String from,
            String changedSince,
            List<Path> current,
            String repository,
            Path cacheDir,
            CheckOptions.Format format) {

        /**
         * The "group:artifact" form is also the key used to look up versions in the maps
         * DeclaredDependencies.read returns.
         */
        String coordinates() {
            return groupId + ":" + artifactId;
        }
    }

    /** Outcome of one dependency: the check result, or why it could not run. */
    record Checked(String dependency, String from, String to, UpgradeCheck.UpgradeResult result, String problem) {}

    private Upgrade() {}

    static int run(String[] args, PrintStream out, PrintStream err) {
        Options options = parse(args);
        // Single mode: a SetupException from classes or check is not caught here, so it reaches
        // the caller.
        if (options.changedSince() == null) {
            UpgradeCheck.UpgradeResult result = check(options, classes(options));
            out.print(format(options, List.of(new Checked(
                    result.dependency(), result.fromVersion(), result.toVersion(), result, null))));
            return result.isSafe() ? Main.OK : Main.BREAKING;
        }
        List<Checked> checked = changedSince(options);
        if (checked.isEmpty()) {
            // Nothing changed still gives valid output: an empty JSON array, or a SARIF report
            // with no results.
            out.print(options.format() == CheckOptions.Format.JSON ? "[]\n"
                    : options.format() == CheckOptions.Format.SARIF ? UpgradeReport.sarif(List.of(), usage -> "", Main.version()) + "\n"
                    : "No dependency versions changed since " + options.changedSince() + ".\n");
            return Main.OK;
        }
        out.print(format(options, checked));
        // Breaking takes precedence: one unsafe result gives BREAKING even if other dependencies
        // could not be checked.
        if (checked.stream().anyMatch(c -> c.result() != null && !c.result().isSafe())) {
            return Main.BREAKING;
        }
        return checked.stream().anyMatch(c -> c.problem() != null) ? Main.ERROR : Main.OK;
    }

    static Options parse(String[] args) {
        String dependency = null;
        Path project = Path.of(".");
        String from = null;
        String changedSince = null;
        ArrayList<Path> current = new ArrayList<>();
        String repository = "https://repo.maven.apache.org/maven2/";
        Path cache = null;
        CheckOptions.Format format = CheckOptions.Format.TEXT;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                // ++i consumes the option's value, and args[i - 1] is the option name used in the
                // error message.
                case "--project" -> project = Path.of(value(args, ++i, args[i - 1]));
                case "--from" -> from = value(args, ++i, args[i - 1]);
                case "--changed-since" -> changedSince = value(args, ++i, args[i - 1]);
                case "--current" -> current.add(Path.of(value(args, ++i, args[i - 1])));
                case "--repository" -> repository = value(args, ++i, args[i - 1]);
                case "--cache" -> cache = Path.of(value(args, ++i, args[i - 1]));
                case "--format" -> format = CheckOptions.format(value(args, ++i, args[i - 1]));
                case "--json" -> format = CheckOptions.Format.JSON;
                case "--markdown" -> format = CheckOptions.Format.MARKDOWN;
                case "--sarif" -> format = CheckOptions.Format.SARIF;
                default -> {
                    // The first bare argument is the dependency; a second one is rejected like an
                    // unknown option.
                    if (!args[i].startsWith("--") && dependency == null) {
                        dependency = args[i];
                    } else {
                        throw new Main.UsageException("Unknown option for upgrade: " + args[i]);
                    }
                }
            }
        }
        Path cacheDir = cache == null ? CheckOptions.defaultCache() : cache;
        if (changedSince != null) {
            // The two modes are exclusive, since changed-since takes every dependency and its old
            // version from git.
            if (dependency != null || from != null) {
                throw new Main.UsageException(
                        "--changed-since finds the dependencies itself: leave out GROUP:ARTIFACT and --from.");
            }
            return new Options(project, null, null, null, null, changedSince, current, repository, cacheDir, format);
        }
        if (dependency == null) {
            throw new Main.UsageException(
                    "upgrade needs the dependency (ralsafen upgrade GROUP:ARTIFACT[:VERSION]) or --changed-since REF.");
        }
        // String.split drops trailing empty parts, so "a:b:" passes as "a:b" with no version,
        // while "a::b" fails the blank check. For "com.acme:lib:2.0" the target is "2.0"; without
        // a third part the target stays null and check uses the latest release.
        String[] parts = dependency.split(":");
        if (parts.length < 2 || parts.length > 3 || Stream.of(parts).anyMatch(String::isBlank)) {
            throw new Main.UsageException(
                    "The dependency must be GROUP:ARTIFACT or GROUP:ARTIFACT:VERSION, got: " + dependency);
        }
        return new Options(project, parts[0].trim(), parts[1].trim(), parts.length == 3 ? parts[2].trim() : null,
                from, null, current, repository, cacheDir, format);
    }

    /** This project's own code to check against: --current, else the detected build output, else all outputs found under the project. */
    static List<Path> classes(Options options) {
        Path project = options.project();
        if (!Files.isDirectory(project)) {
            throw new Main.SetupException("The project folder " + project.toAbsolutePath().normalize()
                    + " does not exist.");
        }
        // An explicit --current wins; otherwise the detected build output is used, and if that is
        // empty, every output found under the project.
        List<Path> classes = !options.current().isEmpty()
                ? options.current()
                : BuildDetection.detect(project).output();
        if (classes.isEmpty()) {
            classes = DeclaredDependencies.allOutputs(project);
        }
        if (classes.isEmpty()) {
            throw new Main.SetupException("No build output in " + project.toAbsolutePath().normalize()
                    + ": build the project first, the way you usually build it, or pass --current with its classes folder or jar.");
        }
        // Each path must exist, whichever of the three sources supplied it.
        for (Path path : classes) {
            if (!Files.exists(path)) {
                throw new Main.SetupException("Nothing at --current " + path
                        + ": pass the classes folder or jar your build produced.");
            }
        }
        return classes;
    }

    /** Checks one upgrade and turns engine failures into the command's own setup errors. */
    static UpgradeCheck.UpgradeResult check(Options options, List<Path> classes) {
        // Without --from, the version the project declares is used, looked up in the project and
        // then at its build root.
        String from = options.from() != null ? options.from()
                : findVersion(options.project(), options.coordinates()).orElseThrow(() -> new Main.SetupException(
                        "Could not find which version of " + options.coordinates()
                                + " this project uses (in pom.xml, build.gradle(.kts) or gradle/libs.versions.toml): pass --from VERSION."));
        try {
            // A new repository client is created on each call, so changed-since mode creates one
            // for each dependency.
            MavenRepository repository = MavenRepository.create(options.repository(), null);
            String to = options.to() != null ? options.to()
                    : repository.latestRelease(options.groupId(), options.artifactId()).orElseThrow(() -> new Main.SetupException(
                            options.coordinates() + " has no release in " + options.repository() + "."));
            // In changed-since mode from and to always differ by construction, so this can only
            // trigger in single mode.
            if (to.equals(from)) {
                throw new Main.SetupException("This project already uses " + options.coordinates() + " " + from
                        + (options.to() == null ? ", the latest release." : ".")
                        + " Pass the version to check: " + options.coordinates() + ":VERSION.");
            }
            return UpgradeCheck.run(repository, options.groupId(), options.artifactId(), from, to, classes,
                    options.cacheDir());
        } catch (IOException e) {
            throw new Main.SetupException("Could not read " + options.coordinates() + " from "
                    + options.repository() + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, before
            // reporting it as a setup error.
            Thread.currentThread().interrupt();
            throw new Main.SetupException("Interrupted.");
        }
    }

    /** Every dependency whose declared version differs between the --changed-since revision and the working tree, upgraded and checked. */
    static List<Checked> changedSince(Options options) {
        Path project = options.project();
        // Declarations are compared at the build root, so running from a Gradle sub-module still
        // sees the root's version catalog and build files.
        Path root = buildRoot(project);
        Map<String, String> before = DeclaredDependencies.read(DeclaredDependencies.gitRevision(root, options.changedSince()));
        Map<String, String> after = DeclaredDependencies.read(DeclaredDependencies.workingTree(root));
        ArrayList<String[]> changed = new ArrayList<>();
        // Only coordinates declared on both sides with different versions count: 2.16.1 before and
        // 2.17.0 after gives {coordinates, "2.16.1", "2.17.0"}. Added or removed dependencies are
        // ignored.
        after.forEach((coordinates, version) -> {
            String old = before.get(coordinates);
            if (old != null && !old.equals(version)) {
                changed.add(new String[] {coordinates, old, version});
            }
        });
        if (changed.isEmpty()) {
            return List.of();
        }
        // Classes are resolved once, and only when something changed, so a missing build output is
        // not an error when no version moved. A SetupException here is not caught and ends the
        // whole run.
        List<Path> classes = classes(options);
        ArrayList<Checked> result = new ArrayList<>();
        for (String[] change : changed) {
            String[] parts = change[0].split(":");
            // From and to are set explicitly, so check neither looks up the declared version nor
            // asks for the latest release.
            Options one = new Options(project, parts[0], parts[1], change[2], change[1], null,
                    options.current(), options.repository(), options.cacheDir(), options.format());
            try {
                UpgradeCheck.UpgradeResult upgrade = check(one, classes);
                result.add(new Checked(change[0], change[1], change[2], upgrade, null));
            } catch (Main.SetupException e) {
                // One dependency's failure becomes its problem text, and the loop goes on with the
                // rest.
                result.add(new Checked(change[0], change[1], change[2], null, e.getMessage()));
            }
        }
        return result;
    }

    /** The whole report in the chosen format. */
    static String format(Options options, List<Checked> checked) {
        // One SourceFiles instance is shared by every result, so the file-tree walk happens at
        // most once per report.
        SourceFiles sources = new SourceFiles(options.project());
        // SARIF covers only dependencies that could be checked; problem entries appear only in the
        // other formats.
        List<UpgradeCheck.UpgradeResult> results = checked.stream()
                .filter(c -> c.result() != null)
                .map(Checked::result)
                .toList();
        return switch (options.format()) {
            case SARIF -> UpgradeReport.sarif(results, sources, Main.version()) + "\n";
            // JSON is an array in changed-since mode and a single object in single mode.
            case JSON -> json(checked, sources, options.changedSince() != null);
            // Only text output in change-set mode gets the summary line; markdown results are joined as they are.
            case TEXT, MARKDOWN -> {
                StringBuilder out = new StringBuilder();
                if (options.changedSince() != null && options.format() == CheckOptions.Format.TEXT) {
                    out.append(checked.size()).append(checked.size() == 1 ? " dependency" : " dependencies")
                            .append(" changed since ").append(options.changedSince()).append(".\n\n");
                }
                for (int i = 0; i < checked.size(); i++) {
                    Checked c = checked.get(i);
                    // Text entries are separated by a "---" rule, markdown entries by a blank
                    // line.
                    out.append(i == 0 ? "" : options.format() == CheckOptions.Format.TEXT ? "\n---\n\n" : "\n");
                    if (c.result() == null) {
                        // A dependency whose check could not run gets one "cannot tell" line
                        // carrying its problem.
                        out.append(c.dependency()).append(' ').append(c.from()).append(" -> ").append(c.to())
                                .append(": cannot tell. ").append(c.problem()).append('\n');
                    } else if (options.format() == CheckOptions.Format.TEXT) {
                        out.append(UpgradeReport.text(c.result(), sources));
                    } else {
                        out.append(UpgradeReport.markdown(c.result(), sources));
                    }
                }
                yield out.toString();
            }
        };
    }

    /**
     * Builds the JSON by hand, with Json.quote escaping each string; path maps each usage to the
     * file reported for it.
     */
    private static String json(List<Checked> checked, Function<Usage, String> path, boolean list) {
        StringBuilder json = new StringBuilder(list ? "[" : "");
        for (int c = 0; c < checked.size(); c++) {
            Checked one = checked.get(c);
            json.append(c == 0 ? "" : ",")
                    .append("{\"dependency\":").append(Json.quote(one.dependency()))
                    .append(",\"from\":").append(Json.quote(one.from()))
                    .append(",\"to\":").append(Json.quote(one.to()));
            if (one.result() == null) {
                // A null "safe" together with "problem" marks a check that could not run.
                json.append(",\"safe\":null,\"problem\":").append(Json.quote(one.problem())).append('}');
                continue;
            }
            UpgradeCheck.UpgradeResult result = one.result();
            // breakingChanges counts every breaking change in the library report, not only those
            // this project uses.
            json.append(",\"safe\":").append(result.isSafe())
                    .append(",\"breakingChanges\":").append(result.report().breaking().size())
                    .append(",\"unaffectedBreakingChanges\":").append(result.unaffectedBreaking())
                    .append(",\"usages\":[");
            for (int i = 0; i < result.usages().size(); i++) {
                Usage usage = result.usages().get(i);
                ApiChange change = usage.change();
                json.append(i == 0 ? "" : ",")
                        .append("{\"file\":").append(Json.quote(path.apply(usage)))
                        .append(",\"line\":").append(usage.line())
                        .append(",\"class\":").append(Json.quote(usage.usedIn()))
                        .append(",\"how\":").append(Json.quote(usage.how().name().toLowerCase(Locale.ROOT)))
                        .append(",\"sourceOnly\":").append(usage.sourceOnly())
                        .append(",\"kind\":").append(Json.quote(change.kind().name()))
                        .append(",\"element\":").append(Json.quote(change.element()))
                        .append(",\"description\":").append(Json.quote(change.description()))
                        .append(",\"movedTo\":").append(Json.quote(
                                change.movedTo() == null ? null : change.movedTo().replace('$', '.')))
                        .append('}');
            }
            json.append("]}");
        }
        return json.append(list ? "]" : "").append('\n').toString();
    }

    /** The version {@code project} pins for {@code coordinates}, in pom.xml or a Gradle build file or version catalog. */
    static Optional<String> findVersion(Path project, String coordinates) {
        // The project's own declarations win over the build root's.
        String here = DeclaredDependencies.read(DeclaredDependencies.workingTree(project)).get(coordinates);
        if (here != null) {
            return Optional.of(here);
        }
        // A sub-module of a multi-module build may have its versions declared at the build root.
        Path root = buildRoot(project);
        // The root is read only when it differs from the project directory, so the same files are
        // never read twice.
        return root.equals(project.toAbsolutePath().normalize()) ? Optional.empty()
                : Optional.ofNullable(DeclaredDependencies.read(DeclaredDependencies.workingTree(root)).get(coordinates));
    }

    /** The directory holding the build a dependency is declared in: itself, or the nearest enclosing Gradle root. */
    static Path buildRoot(Path dir) {
        Path start = dir.toAbsolutePath().normalize();
        // A directory with a pom.xml is its own build root, so Maven modules are not searched
        // upward.
        if (Files.isRegularFile(start.resolve("pom.xml"))) {
            return start;
        }
        Path current = start;
        // Checks the start directory and at most five ancestors for a Gradle settings file,
        // stopping early at the filesystem root.
        for (int i = 0; i < 6 && current != null; i++, current = current.getParent()) {
            if (Files.isRegularFile(current.resolve("settings.gradle.kts"))
                    || Files.isRegularFile(current.resolve("settings.gradle"))) {
                return current;
            }
        }
        // With no settings file found, the directory itself is the root.
        return start;
    }

    private static String value(String[] args, int index, String option) {
        // A following token that starts with "--" counts as a missing value, so "--from --json"
        // fails instead of taking "--json" as a version.
        if (index >= args.length || args[index].startsWith("--")) {
            throw new Main.UsageException(option + " needs a value.");
        }
        return args[index];
    }

    /** Project-relative source paths for usages, found by a file-name search done once for the whole report. */
    static final class SourceFiles implements Function<Usage, String> {

        /**
         * A file is excluded when any segment of its project-relative path equals one of these
         * names.
         */
        private static final List<String> SKIP =
                List.of("build", "target", "out", ".git", ".gradle", ".idea", "node_modules");

        private final Path project;
        /**
         * Null until the first usage that carries a source file name; index() then fills it and
         * keeps it.
         */
        private Map<String, List<Path>> byName;

        SourceFiles(Path project) {
            this.project = project.toAbsolutePath().normalize();
        }

        @Override
        public String apply(Usage usage) {
            String source = usage.sourceFile();
            // When the class records no source file, the class itself is reported:
            // com.acme.Outer$Inner becomes com/acme/Outer.class, with everything from the first
            // '$' removed.
            if (source == null) {
                // No debug info: the class's own name is what a report can point at.
                return usage.usedIn().replace('.', '/').replaceAll("\\$.*", "") + ".class";
            }
            // The source may carry a package path with '/' separators; the index is keyed by the
            // bare file name.
            String name = source.substring(source.lastIndexOf('/') + 1);
            List<Path> candidates = index().getOrDefault(name, List.of());
            // Prefer the file whose path already carries the declared package: a simple name
            // two modules share stops being ambiguous.
            List<Path> exact = candidates.stream()
                    .filter(p -> p.toString().replace('\\', '/').endsWith("/" + source))
                    .toList();
            // A single package-matching path wins; otherwise a file name unique in the project is
            // used; otherwise the recorded source is returned as it is. Two Foo.java files, with
            // only one under com/acme, resolve to that one for source com/acme/Foo.java.
            List<Path> match = exact.size() == 1 ? exact : candidates.size() == 1 ? candidates : List.of();
            return match.isEmpty() ? source : project.relativize(match.get(0)).toString().replace('\\', '/');
        }

        private Map<String, List<Path>> index() {
            if (byName == null) {
                // The map is set before the walk, so a walk that fails partway keeps what it found
                // and is not retried.
                byName = new HashMap<>();
                // The walk goes at most 20 levels below the project directory.
                try (Stream<Path> files = Files.walk(project, 20)) {
                    files.filter(p -> {
                                for (Path part : project.relativize(p)) {
                                    if (SKIP.contains(part.toString())) {
                                        return false;
                                    }
                                }
                                String n = p.getFileName().toString();
                                // Only Java, Kotlin, Groovy and Scala sources are indexed.
                                return n.endsWith(".java") || n.endsWith(".kt")
                                        || n.endsWith(".groovy") || n.endsWith(".scala");
                            })
                            .forEach(p -> byName.computeIfAbsent(p.getFileName().toString(), k -> new ArrayList<>())
                                    .add(p));
                } catch (IOException | RuntimeException ignored) {
                    // Usages without a match keep the source file name their class records.
                }
            }
            return byName;
        }
    }
}
