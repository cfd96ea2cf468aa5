package dev.ralsafen.core.jvm;

import dev.ralsafen.core.jvm.model.ApiSnapshot;
import dev.ralsafen.core.policy.Policy;
import dev.ralsafen.core.report.ApiChange;
import dev.ralsafen.core.report.ChangelogGenerator;
import dev.ralsafen.core.report.CheckResult;
import dev.ralsafen.core.report.CompatibilityReport;
import dev.ralsafen.core.report.MarkerHint;
import dev.ralsafen.core.version.ReleaseLevel;
import dev.ralsafen.core.version.SemanticVersion;
import dev.ralsafen.core.version.VersionCalculator;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

/**
 * Compares a published snapshot against the current build and derives the required release level,
 * the next version, a warning about the declared version and a draft changelog. It writes nothing.
 * When {@code policy} is a team {@link Policy}, its unstable markers and declared API are used for
 * the comparison; otherwise the library defaults apply.
 */
public final class ApiCheck {

    /**
     * Only static entry points; the class is never instantiated.
     */
    private ApiCheck() {
    }

    /** A run with no team policy — the library's default interpretation. */
    public static CheckResult run(ApiSnapshot published, ApiSnapshot current, String publishedVersion,
                                  String declaredVersion, LocalDate date) {
        // The identity operator is not a Policy, so the default unstable markers and an
        // all-declared surface apply, and the report passes through unchanged.
        return run(published, current, publishedVersion, declaredVersion, date, UnaryOperator.identity());
    }

    /**
     * Runs the check with {@code policy} applied to the diff before the release level is computed.
     */
    public static CheckResult run(
        ApiSnapshot published,
        ApiSnapshot current,
        String publishedVersion,
        String declaredVersion,
        LocalDate date,
        UnaryOperator<CompatibilityReport> policy
    ) {
        // Unless a build file is given, the declared-version warning names pom.xml.
        return run(published, current, publishedVersion, declaredVersion, date, policy, "pom.xml");
    }

    /**
     * Runs the check, naming {@code buildFile} in the warning about {@code declaredVersion}.
     */
    public static CheckResult run(
        ApiSnapshot published,
        ApiSnapshot current,
        String publishedVersion,
        String declaredVersion,
        LocalDate date,
        UnaryOperator<CompatibilityReport> policy,
        String buildFile
    ) {
        // By default only platform classes resolve; references into other dependencies stay
        // unresolved.
        return run(published, current, publishedVersion, declaredVersion, date, policy, buildFile, ClassPath.jdk());
    }

    /**
     * {@code classPath} resolves references to classes beyond {@code published} and {@code current}.
     * {@link ClassPath#jdk()} (the
     * {@link #run(ApiSnapshot, ApiSnapshot, String, String, LocalDate, UnaryOperator, String)}
     * default) covers the JDK; {@link ClassPath#jdkAnd} adds further roots.
     */
    public static CheckResult run(
        ApiSnapshot published,
        ApiSnapshot current,
        String publishedVersion,
        String declaredVersion,
        LocalDate date,
        UnaryOperator<CompatibilityReport> policy,
        String buildFile,
        ClassPath classPath
    ) {
        return run(published, current, publishedVersion, declaredVersion, date, policy, buildFile, classPath,
            List.of());
    }

    /**
     * Runs the check with {@code otherChanges} merged into the API diff's {@link ApiComparator}
     * report before {@code policy} is applied, so the policy can suppress or re-level them like any
     * other finding. Empty {@code otherChanges} leaves the report as compared.
     */
    public static CheckResult run(
        ApiSnapshot published,
        ApiSnapshot current,
        String publishedVersion,
        String declaredVersion,
        LocalDate date,
        UnaryOperator<CompatibilityReport> policy,
        String buildFile,
        ClassPath classPath,
        List<ApiChange> otherChanges
    ) {
        // Markers and the declared surface come from the policy only when it is a team Policy. Any
        // other operator only post-processes the finished report.
        List<String> unstableMarkers = policy instanceof Policy teamPolicy
            ? teamPolicy.unstable()
            : UnstableApi.DEFAULTS;
        DeclaredApi declared = policy instanceof Policy teamPolicy ? teamPolicy.declaredApi() : DeclaredApi.ALL;
        CompatibilityReport compared = new ApiComparator(classPath, unstableMarkers, declared)
            .compare(published, current);
        if (!otherChanges.isEmpty()) {
            // A fresh list leaves the compared report's own changes untouched. The extra findings
            // go after them.
            java.util.ArrayList<ApiChange> all = new java.util.ArrayList<>(compared.changes());
            all.addAll(otherChanges);
            compared = new CompatibilityReport(all);
        }
        CompatibilityReport report = policy.apply(compared);
        // The level is read after the policy runs, so suppressed or re-levelled findings shape it.
        ReleaseLevel level = report.requiredLevel();
        List<MarkerHint> hints = MarkerHints.of(report, published);
        Optional<SemanticVersion> parsed = SemanticVersion.tryParse(publishedVersion);
        // With an unparsable published version the report, level and changelog are still produced.
        // The next version becomes "?" and no declared-version warning is made.
        if (parsed.isEmpty()) {
            return new CheckResult(
                publishedVersion,
                declaredVersion,
                report,
                level,
                "?",
                null,
                ChangelogGenerator.draft("?", publishedVersion, report, date)
            ).withoutVersions().withMarkerHints(hints);
        }
        SemanticVersion next = VersionCalculator.next(parsed.get(), level);
        // Without a declared version there is nothing to check, so the warning stays null.
        String warning = declaredVersion == null
            ? null
            : VersionCalculator.checkDeclared(declaredVersion, next, buildFile).orElse(null);
        return new CheckResult(
            publishedVersion,
            declaredVersion,
            report,
            level,
            next.toString(),
            warning,
            ChangelogGenerator.draft(next.toString(), publishedVersion, report, date),
            hints
        );
    }

    /**
     * The first release of a module: no published snapshot, so the next version is the release part
     * of {@code declaredVersion}, or {@code 1.0.0} when it does not parse. The current API is compared
     * against an empty snapshot so the changelog describes what is being released.
     */
    public static CheckResult firstRelease(ApiSnapshot current, String declaredVersion, LocalDate date) {
        return firstRelease(current, declaredVersion, date, UnaryOperator.identity());
    }

    /** {@link #firstRelease(ApiSnapshot, String, LocalDate)} with the team policy applied to that report. */
    public static CheckResult firstRelease(
        ApiSnapshot current,
        String declaredVersion,
        LocalDate date,
        UnaryOperator<CompatibilityReport> policy
    ) {
        // As in run, a team Policy's markers and declared surface shape the comparison itself.
        List<String> unstableMarkers = policy instanceof Policy teamPolicy
            ? teamPolicy.unstable()
            : UnstableApi.DEFAULTS;
        DeclaredApi declared = policy instanceof Policy teamPolicy ? teamPolicy.declaredApi() : DeclaredApi.ALL;
        CompatibilityReport report = policy.apply(new ApiComparator(ClassPath.jdk(), unstableMarkers, declared)
            .compare(ApiSnapshot.empty(), current));
        // An unparsable declared version falls back to 1.0.0.
        String next = SemanticVersion.tryParse(declaredVersion)
            .map(SemanticVersion::release)
            .map(Object::toString)
            .orElse("1.0.0");
        // A first release is always MAJOR, with no published version and no warning.
        return new CheckResult(
            null,
            declaredVersion,
            report,
            ReleaseLevel.MAJOR,
            next,
            null,
            ChangelogGenerator.draft(next, null, report, date)
        );
    }
}
