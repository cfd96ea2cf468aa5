package dev.ralsafen.cli;

import dev.ralsafen.core.jvm.ApiCheck;
import dev.ralsafen.core.jvm.ApiReader;
import dev.ralsafen.core.jvm.model.ApiSnapshot;
import dev.ralsafen.core.maven.MavenRepository;
import dev.ralsafen.core.maven.PublishedArtifact;
import dev.ralsafen.core.report.AgentReport;
import dev.ralsafen.core.report.CheckResult;
import dev.ralsafen.core.report.CiReport;
import dev.ralsafen.core.report.CompatibilityReport;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Runs {@link ApiCheck} against what is published and reports: the command a CI job or the
 * agent calls.
 */
final class Check {

    private Check() {}

    /** One run with everything in: the options it was resolved from, the result and the exit code. */
    record Outcome(CheckOptions options, CheckResult result, int exitCode, Excluded excluded) {
        /**
         * Used where nothing was excluded.
         */
        Outcome(CheckOptions options, CheckResult result, int exitCode) {
            this(options, result, exitCode, Excluded.NONE);
        }
    }

    /** What the exclusions set aside, so the report can say what it did not look at. */
    record Excluded(int changes, int breaking) {
        static final Excluded NONE = new Excluded(0, 0);
    }

    /**
     * Excludes what {@code --exclude} names, on the way in, and remembers what was set aside.
     */
    private static final class Exclusion implements java.util.function.UnaryOperator<CompatibilityReport> {

        private final dev.ralsafen.core.policy.Policy policy;
        /**
         * Overwritten on each apply, so it holds the counts of the last report passed through.
         */
        private Excluded excluded = Excluded.NONE;

        Exclusion(dev.ralsafen.core.policy.Policy policy) {
            this.policy = policy;
        }

        @Override
        public CompatibilityReport apply(CompatibilityReport report) {
            CompatibilityReport kept = policy.apply(report);
            // Both counts are differences. For example, 5 changes with 2 breaking, of which 3 are
            // kept with 1 breaking, gives Excluded(2, 1).
            excluded = new Excluded(report.changes().size() - kept.changes().size(),
                    report.breaking().size() - kept.breaking().size());
            return kept;
        }
    }

    /** Prints the report and returns the exit code from {@link #exitCode}. */
    static int run(CheckOptions options, PrintStream out, PrintStream err) {
        Outcome outcome = check(options);
        // Looks in the resolved project folder, the one the check actually ran on.
        if (Files.exists(outcome.options().project().resolve(".ralsafen.yml"))) {
            // Said out loud: without it the CLI and the plugin would quietly disagree.
            err.println("Note: .ralsafen.yml is not read by the command line (the IDE plugin reads it)."
                    + " Every change is reported" + (options.exclude().isEmpty() ? "" : ", except in what --exclude names") + ".");
        }
        out.print(format(outcome));
        return outcome.exitCode();
    }

    static Outcome check(CheckOptions given) {
        CheckOptions options = given.resolve();
        try {
            MavenRepository repository = MavenRepository.create(options.repository(), null);
            // The verdict names where the current version came from.
            String source = given.declaredVersion() == null && options.buildFile() != null
                    ? (options.buildFile().getFileName().toString().equals("pom.xml") ? "pom.xml" : "the Gradle build")
                    : "--version";
            Exclusion exclusion = new Exclusion(options.policy());
            CheckResult result = check(options, repository, java.time.LocalDate.now(), source, exclusion);
            // The exit code sees the resolved version, which may come from the build file rather
            // than --version.
            return new Outcome(options, result, exitCode(result, options.declaredVersion()), exclusion.excluded);
        } catch (IOException e) {
            throw new Main.SetupException(e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before giving up.
            Thread.currentThread().interrupt();
            throw new Main.SetupException("Interrupted.");
        }
    }

    /** The report, in the format that was asked for: what {@link #run} prints. */
    static String format(Outcome outcome) {
        CheckOptions options = outcome.options();
        CheckResult result = outcome.result();
        return switch (options.format()) {
            case TEXT -> AgentReport.describe(options.coordinates(), options.declaredVersion(),
                    result, options.changelog()) + excludedNote(outcome, "");
            // JSON carries the exit code and the exclusions itself, so no note is appended.
            case JSON -> JsonReport.write(options, result, outcome.exitCode(), outcome.excluded());
            case MARKDOWN -> CiReport.markdown(options.coordinates(), result,
                    outcome.exitCode() == Main.BREAKING) + excludedNote(outcome, "\n");
            // SARIF gets no exclusion note.
            case SARIF -> CiReport.sarif(result, buildFile(options), Main.version()) + "\n";
        };
    }

    /**
     * Says what {@code --exclude} set aside, so that exclude-all is not reported as a clean pass.
     * Empty when no {@code --exclude} was given, so the wording of the report stays untouched.
     */
    static String excludedNote(Outcome outcome, String before) {
        List<String> patterns = outcome.options().exclude();
        if (patterns.isEmpty()) return "";
        Excluded excluded = outcome.excluded();
        // For example, 3 changes of which 1 is breaking read "3 changes (1 breaking)"; none read
        // "no changes".
        String what = excluded.changes() == 0 ? "no changes"
                : excluded.changes() + (excluded.changes() == 1 ? " change" : " changes")
                        + (excluded.breaking() == 0 ? "" : " (" + excluded.breaking() + " breaking)");
        return before + "Not checked (--exclude " + String.join(", ", patterns) + "): " + what + " left out.\n";
    }

    /** Relative to the project when it is under it, the bare file name when it is not. */
    private static String buildFile(CheckOptions options) {
        // No detected build file: the findings are pinned to "pom.xml".
        if (options.buildFile() == null) return "pom.xml";
        Path project = options.project().toAbsolutePath().normalize();
        Path file = options.buildFile().toAbsolutePath().normalize();
        // Backslashes become slashes, so "lib\\build.gradle" reads as "lib/build.gradle" on every
        // platform.
        return (file.startsWith(project) ? project.relativize(file) : file.getFileName())
                .toString().replace('\\', '/');
    }

    /** Resolved options against a given repository and a fixed date. */
    static CheckResult check(CheckOptions options, MavenRepository repository, java.time.LocalDate date)
            throws IOException, InterruptedException {
        return check(options, repository, date, "--version");
    }

    static CheckResult check(CheckOptions options, MavenRepository repository, java.time.LocalDate date,
            String versionSource) throws IOException, InterruptedException {
        return check(options, repository, date, versionSource, new Exclusion(options.policy()));
    }

    private static CheckResult check(CheckOptions options, MavenRepository repository,
                                     java.time.LocalDate date, String versionSource,
                                     java.util.function.UnaryOperator<CompatibilityReport> exclusion)
            throws IOException, InterruptedException {
        ApiSnapshot current = readCurrent(options);
        // --against wins over the lookup of the release before the declared version.
        Optional<String> against = options.against() != null
                ? Optional.of(options.against())
                : repository.releaseFor(options.groupId(), options.artifactId(), options.declaredVersion());
        // Nothing published to compare with: the current API is reported as a first release.
        if (against.isEmpty()) return ApiCheck.firstRelease(current, options.declaredVersion(), date, exclusion);

        String version = against.get();
        PublishedArtifact artifact;
        try {
            artifact = PublishedArtifact.resolve(repository, options.groupId(),
                    options.artifactId(), version, options.cacheDir());
        } catch (IOException e) {
            // The message names the coordinates, the version and the repository.
            throw new IOException("Could not read " + options.coordinates() + ":" + version
                    + " from " + options.repository() + ": " + e.getMessage(), e);
        }
        ApiSnapshot published = ApiReader.readJars(artifact.classJars());
        if (artifact.android()) {
            // R and BuildConfig come from the resources and the build, not from the library's code.
            published = published.filter(name -> !PublishedArtifact.isAndroidGenerated(name));
            current = current.filter(name -> !PublishedArtifact.isAndroidGenerated(name));
        }
        // Both sides need their dependencies on the classpath, or every class from a jar is
        // read as missing.
        java.util.ArrayList<Path> dependencies = new java.util.ArrayList<>(options.classpath());
        dependencies.addAll(CurrentDependencies.jars(options, repository));
        dependencies.addAll(PublishedDependencies.jars(
                repository, artifact.groupId(), artifact.artifactId(), artifact.version(), options.cacheDir()));
        return ApiCheck.run(published, current, version, options.declaredVersion(), date,
                exclusion, versionSource, dev.ralsafen.core.jvm.ClassPath.jdkAnd(dependencies));
    }

    static ApiSnapshot readCurrent(CheckOptions options) throws IOException {
        java.util.ArrayList<Path> jars = new java.util.ArrayList<>();
        java.util.ArrayList<Path> folders = new java.util.ArrayList<>();
        for (Path path : options.current()) {
            if (Files.isDirectory(path)) {
                folders.add(path);
            } else if (Files.isRegularFile(path) && path.getFileName().toString().endsWith(".jar")) {
                jars.add(path);
            } else {
                throw new Main.SetupException("Nothing to read at --current " + path
                        + ": pass the jar or the classes folder that your build produced (build the project first).");
            }
        }
        // Either kind alone is accepted; a mix is refused before anything is read.
        if (!jars.isEmpty() && !folders.isEmpty()) {
            throw new Main.SetupException("--current mixes jars and folders: pass either the jar(s) or the classes folder(s).");
        }
        ApiSnapshot snapshot = jars.isEmpty() ? ApiReader.readDirectories(folders) : ApiReader.readJars(jars);
        // A snapshot with no public classes means the output given was not the library's.
        if (snapshot.classes().isEmpty()) {
            throw new Main.SetupException("No public classes at --current " + options.current()
                    + ": is that the build output?");
        }
        return snapshot;
    }

    /**
     * The verdict as CI wants it: 1 when there are breaking changes against a published release
     * and no declared version was accepted without a warning, 0 otherwise.
     */
    static int exitCode(CheckResult result, String declaredVersion) {
        // 0 when there is no published release to break, or nothing breaking.
        if (result.publishedVersion() == null || result.report().breaking().isEmpty()) return Main.OK;
        // Breaking changes under a declared version that drew no warning pass. Without a declared
        // version, or with a warning, they fail.
        return (declaredVersion != null && result.warning() == null) ? Main.OK : Main.BREAKING;
    }
}
