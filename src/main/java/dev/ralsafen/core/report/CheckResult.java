package dev.ralsafen.core.report;

import dev.ralsafen.core.version.ReleaseLevel;

import java.util.List;

/** Result of a check: everything the CLI needs to show. */
public record CheckResult(
        String publishedVersion,   // null if not yet published
        String declaredVersion,    // version declared by the module; null when unknown
        CompatibilityReport report,
        ReleaseLevel requiredLevel,
        String nextVersion,        // null when there is none
        String warning,            // null when there is none
        String changelog,          // marked draft
        List<MarkerHint> markerHints) { // never null

    public CheckResult {
        // A null list becomes empty. The copy cannot be modified, and it throws on null elements.
        markerHints = markerHints == null ? List.of() : List.copyOf(markerHints);
    }

    /** A result without marker hints. */
    public CheckResult(String publishedVersion, String declaredVersion, CompatibilityReport report,
                       ReleaseLevel requiredLevel, String nextVersion, String warning, String changelog) {
        this(publishedVersion, declaredVersion, report, requiredLevel, nextVersion, warning, changelog,
                List.of());
    }

    /** Same result with marker hints attached. */
    public CheckResult withMarkerHints(List<MarkerHint> hints) {
        return new CheckResult(publishedVersion, declaredVersion, report, requiredLevel,
                nextVersion, warning, changelog, hints);
    }

    /** Same result with a check warning attached. */
    public CheckResult withWarning(String newWarning) {
        return new CheckResult(publishedVersion, declaredVersion, report, requiredLevel,
                nextVersion, newWarning, changelog, markerHints);
    }

    /** Same result without a next version or warning, and with the changelog headed
        {@code [Unreleased]}. */
    public CheckResult withoutVersions() {
        return new CheckResult(publishedVersion, declaredVersion, report, requiredLevel,
                null, null, changelog.replaceFirst("^## \\[[^\\]]*]", "## [Unreleased]"),
                markerHints);
    }
}
