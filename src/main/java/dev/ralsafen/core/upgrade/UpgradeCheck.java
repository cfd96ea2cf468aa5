package dev.ralsafen.core.upgrade;

import dev.ralsafen.core.jvm.ApiComparator;
import dev.ralsafen.core.jvm.ApiReader;
import dev.ralsafen.core.jvm.ClassPath;
import dev.ralsafen.core.jvm.model.ApiSnapshot;
import dev.ralsafen.core.maven.MavenRepository;
import dev.ralsafen.core.maven.PublishedArtifact;
import dev.ralsafen.core.report.ApiChange;
import dev.ralsafen.core.report.CompatibilityReport;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Checks whether a concrete dependency upgrade {@code from -> to} breaks the
 * code in the current project: it compares the two versions' public APIs with
 * {@link ApiComparator}, then scans the project's classes
 * ({@link UsageScanner}) for uses of the breaking changes.
 */
public final class UpgradeCheck {

    private UpgradeCheck() {}

    /** Compares two API snapshots and finds the project's uses of the breaking changes. */
    public static UpgradeResult run(String dependency, String fromVersion, String toVersion,
            ApiSnapshot from, ApiSnapshot to,
            Collection<Path> projectClasses, ClassPath classPath) throws IOException {
        // Compares the full old and new APIs; the class path goes to the comparator.
        var report = new ApiComparator(classPath).compare(from, to);
        // The scanner is built on the old snapshot, the API the project's classes were compiled
        // against, and looks only for the breaking changes.
        var usages = new UsageScanner(from).read(projectClasses).scan(report.breaking());
        return new UpgradeResult(dependency, fromVersion, toVersion, report, usages);
    }

    /** Resolves both versions from a Maven repository, then compares as above. */
    public static UpgradeResult run(MavenRepository repository, String groupId, String artifactId,
            String fromVersion, String toVersion, Collection<Path> projectClasses, Path cacheDir)
            throws IOException, InterruptedException {
        var from = PublishedArtifact.resolve(repository, groupId, artifactId, fromVersion, cacheDir);
        var to = PublishedArtifact.resolve(repository, groupId, artifactId, toVersion, cacheDir);
        // The dependency is labelled "groupId:artifactId", and the comparison runs against the JDK
        // class path.
        return run(groupId + ":" + artifactId, fromVersion, toVersion,
                ApiReader.readJars(from.classJars()), ApiReader.readJars(to.classJars()),
                projectClasses, ClassPath.jdk());
    }

    public record UpgradeResult(String dependency, String fromVersion, String toVersion,
            CompatibilityReport report, List<Usage> usages) {
        public UpgradeResult {
            // The list is copied so the result cannot change afterwards. List.copyOf rejects a
            // null list and null elements.
            usages = List.copyOf(usages);
        }

        /** True when nothing the project uses is broken by the upgrade. */
        public boolean isSafe() {
            // Safety depends only on uses found, not on how many breaking changes exist.
            return usages.isEmpty();
        }

        /** The breaking changes the project actually runs into. */
        public List<ApiChange> affecting() {
            // A set serves only for lookup; the result keeps the report's order and lists each
            // change once.
            var used = new LinkedHashSet<ApiChange>();
            usages.forEach(u -> used.add(u.change()));
            return report.breaking().stream()
                    .filter(used::contains).toList();
        }

        /** Breaking changes the project never touches. */
        public int unaffectedBreaking() {
            // This is never negative, since affecting() is a filtered subset of breaking().
            return report.breaking().size() - affecting().size();
        }
    }
}
