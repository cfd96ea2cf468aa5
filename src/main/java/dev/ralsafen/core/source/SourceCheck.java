package dev.ralsafen.core.source;

import dev.ralsafen.core.report.ChangelogGenerator;
import dev.ralsafen.core.report.CheckResult;
import dev.ralsafen.core.report.CompatibilityReport;
import dev.ralsafen.core.source.model.Ecosystem;
import dev.ralsafen.core.source.model.SourceApi;
import dev.ralsafen.core.version.ReleaseLevel;
import dev.ralsafen.core.version.SemanticVersion;
import dev.ralsafen.core.version.VersionCalculator;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

/**
 * Turns a comparison of two source snapshots into a {@link CheckResult}.
 */
public final class SourceCheck {

    /**
     * Only static entry points are offered.
     */
    private SourceCheck() {
    }

    /** The outcome of a source check: the result and the findings that support it. */
    public record Outcome(CheckResult result, List<SourceComparator.Finding> findings) {
    }

    /**
     * Compares {@code published} and {@code current}, applies {@code policy} to the classified
     * report, and derives the next version from the published one. A published version that is not
     * valid {@code SemVer} has nothing to increment from, so the changes are reported with the
     * required level only.
     */
    public static Outcome run(SourceApi published, SourceApi current, String publishedVersion,
                              String declaredVersion, LocalDate date, UnaryOperator<CompatibilityReport> policy) {
        var findings = new SourceComparator().compare(published, current);
        // The policy runs before the level is read, so it can change the required level.
        var report = policy.apply(SourceComparator.report(findings));
        var level = report.requiredLevel();

        Optional<SemanticVersion> parsed = SemanticVersion.tryParse(publishedVersion);
        // With no valid version to increment, the next version is shown as "?" and no
        // declared-version note is produced.
        if (parsed.isEmpty()) {
            var draft = ChangelogGenerator.draft("?", publishedVersion, report, date);
            return new Outcome(new CheckResult(publishedVersion, declaredVersion, report, level,
                    "?", null, draft).withoutVersions(), findings);
        }
        var next = VersionCalculator.next(parsed.get(), level);
        // Go release tags carry a `v` prefix.
        String nextText = current.ecosystem() == Ecosystem.GO
                ? "v" + next : next.toString();
        // Null when no version is declared or the declared one passes the check.
        String note = declaredVersion == null ? null
                : VersionCalculator.checkDeclared(declaredVersion, next,
                        current.ecosystem().manifest()).orElse(null);
        // A Go module released at v2 or above must carry its major version in the module path.
        if (current.ecosystem() == Ecosystem.GO
                && level == ReleaseLevel.MAJOR && next.major() >= 2) {
            // Only a major release at v2 or above gets this note; for next major 3 it says "/v3".
            // A minor release on a v2 module gets none.
            var goNote = "Go: a v" + next.major() + " release needs the module path to end in /v"
                    + next.major() + " (go.mod and every import), or keep the changes compatible.";
            // Appended after any declared-version note, separated by a space.
            note = note == null ? goNote : note + " " + goNote;
        }
        var draft = ChangelogGenerator.draft(nextText, publishedVersion, report, date);
        return new Outcome(new CheckResult(publishedVersion, declaredVersion, report, level,
                nextText, note, draft), findings);
    }

    /**
     * Checks a package that has never been published: every declaration is new. The next version is
     * the release part of the declared one, or {@code 1.0.0} ({@code v1.0.0} on Go) when none parses.
     */
    public static Outcome firstRelease(SourceApi current, String declaredVersion, LocalDate date,
                                       UnaryOperator<CompatibilityReport> policy) {
        // Comparing against an empty API of the same ecosystem and package makes every declaration
        // an addition.
        var findings = new SourceComparator().compare(SourceApi.empty(current.ecosystem(),
                current.packageName()), current);
        var report = policy.apply(SourceComparator.report(findings));
        // A parsed declared version is rendered with toString and no "v" is added here, even on
        // Go.
        String next = SemanticVersion.tryParse(declaredVersion).map(SemanticVersion::release)
                .map(Object::toString)
                .orElse(current.ecosystem() == Ecosystem.GO
                        ? "v1.0.0" : "1.0.0");
        var draft = ChangelogGenerator.draft(next, null, report, date);
        // A first release is always MAJOR, whatever the report says, and has no published version.
        return new Outcome(new CheckResult(null, declaredVersion, report, ReleaseLevel.MAJOR,
                next, null, draft), findings);
    }
}
