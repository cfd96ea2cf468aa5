package dev.ralsafen.cli;

import dev.ralsafen.core.maven.MavenRepository;
import dev.ralsafen.core.maven.PomReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Finds the library's dependencies so the checker can tell classes that a change moved INTO a
 * declared dependency from classes that were removed outright. The dependency requirements are read
 * from the project's POM (a pom.xml build file, a Gradle build/publications POM or the one installed
 * under ~/.m2), and their JARs are downloaded from the repository. Preconditions: `options` is a
 * resolved check. Postconditions: the jars found; empty when the POM cannot be found or read.
 */
final class CurrentDependencies {

    private CurrentDependencies() {}

    /**
     * The dependency JARs for the checked project. Empty when the POM cannot be found or read; jars
     * that cannot be downloaded are skipped.
     */
    static List<Path> jars(CheckOptions options, MavenRepository repository) throws InterruptedException {
        // Without a POM there is nothing to resolve, so the check runs with no dependency jars
        // rather than failing.
        Optional<Path> pom = pom(options);
        if (pom.isEmpty()) {
            return List.of();
        }
        final List<PublishedDependencies.Coordinates> coordinates;
        try {
            // With no declared version the reader gets "" instead of null. Any read or parse
            // failure yields no jars, so a malformed POM never stops the check.
            coordinates = PublishedDependencies.read(
                    Files.readString(pom.get()),
                    options.declaredVersion() == null ? "" : options.declaredVersion());
        } catch (IOException | RuntimeException _) {
            return List.of();
        }
        var result = new ArrayList<Path>();
        for (PublishedDependencies.Coordinates dependency : coordinates) {
            try {
                // A jar that is not found is skipped.
                repository
                        .download(
                                dependency.groupId(),
                                dependency.artifactId(),
                                dependency.version(),
                                "jar",
                                options.cacheDir())
                        .ifPresent(result::add);
            } catch (IOException _) {
                // Keep the jars found so far and let the check run.
            }
        }
        return result;
    }

    /**
     * The project's own POM: the build file when it is a pom.xml, else the Gradle publication that
     * names the artifact (or the only one), else the POM installed under ~/.m2 for the declared
     * version.
     */
    static Optional<Path> pom(CheckOptions options) {
        Path build = options.buildFile();
        // A Gradle build file is never used here. Only a regular file named exactly pom.xml
        // counts.
        if (build != null && build.getFileName().toString().equals("pom.xml") && Files.isRegularFile(build)) {
            return Optional.of(build);
        }
        Path publications = options.project().resolve("build/publications");
        if (Files.isDirectory(publications)) {
            try (Stream<Path> dirs = Files.list(publications)) {
                // Sorting makes the pick repeatable: when several publications name the artifact,
                // the first path in order wins.
                List<Path> poms = dirs.map(dir -> dir.resolve("pom-default.xml"))
                        .filter(Files::isRegularFile)
                        .sorted()
                        .toList();
                // From several publications keep the library's own if the POM names it,
                // otherwise take the only one, otherwise decline to pick.
                Optional<Path> own = poms.stream()
                        .filter(pom -> declares(pom, options.artifactId()))
                        .findFirst();
                if (own.isPresent()) {
                    return own;
                }
                // Several publications with none naming the artifact give no pick, and the search
                // falls through to ~/.m2.
                if (poms.size() == 1) {
                    return Optional.of(poms.get(0));
                }
            } catch (IOException _) {
                // Fall through to ~/.m2.
            }
        }
        if (options.groupId() != null && options.artifactId() != null && options.declaredVersion() != null) {
            // For example com.acme:acme-core at 1.4.0 resolves to
            // ~/.m2/repository/com/acme/acme-core/1.4.0/acme-core-1.4.0.pom.
            Path installed = Path.of(System.getProperty("user.home"), ".m2", "repository")
                    .resolve(options.groupId().replace('.', '/'))
                    .resolve(options.artifactId())
                    .resolve(options.declaredVersion())
                    .resolve(options.artifactId() + "-" + options.declaredVersion() + ".pom");
            if (Files.isRegularFile(installed)) {
                return Optional.of(installed);
            }
        }
        return Optional.empty();
    }

    private static boolean declares(Path pom, String artifactId) {
        try {
            // The POM's own artifactId, not one of its dependencies'. A null artifactId never
            // matches.
            return artifactId != null && artifactId.equals(PomReader.read(pom).artifactId());
        } catch (IOException | RuntimeException _) {
            return false;
        }
    }
}
