package dev.ralsafen.core.report;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * A detailed, plain-text report for an AI agent to act on: the actual verdict, the
 * actual changes, and where to look next.
 *
 * <p>The report is a pure function of a {@link CheckResult}.</p>
 */
public final class AgentReport {

    private AgentReport() {}

    /**
     * The full report: identity, verdict, every change the policy did not accept, the
     * accepted exceptions, the other changes, any warning the check raised and, when
     * asked for, the changelog draft.
     *
     * @param artifact module coordinates, {@code groupId:artifactId}
     * @param declaredVersion the module's declared version, or {@code null} when unknown
     */
    public static String describe(String artifact, String declaredVersion,
                                  CheckResult result, boolean includeChangelog) {
        CompatibilityReport report = result.report();
        StringBuilder text = new StringBuilder();

        text.append("Artifact: ").append(artifact);
        if (declaredVersion != null) {
            text.append(" (declared version ").append(declaredVersion).append(')');
        }
        text.append('\n');

        // An unpublished module gets no verdict or change listing, only identity, warning and
        // changelog.
        if (result.publishedVersion() == null) {
            text.append("Not published yet: everything is new API.")
                    .append(result.nextVersion() == null ? "" : " First version: " + result.nextVersion())
                    .append('\n');
        } else {
            List<ApiChange> breaking = report.breaking();
            text.append("Compared with published version: ")
                    .append(result.publishedVersion()).append('\n');
            // The verdict wording depends only on whether the breaking list is empty. The required
            // level is printed as the result gives it.
            text.append("Verdict: ")
                    .append(breaking.isEmpty() ? "COMPATIBLE" : "BREAKS THE API")
                    .append(" (requires ").append(result.requiredLevel())
                    .append(result.nextVersion() == null ? "" : ", next version " + result.nextVersion())
                    .append(")\n");

            if (!breaking.isEmpty()) {
                // Every breaking change, one per line, with a compatible alternative when known.
                text.append("\nBreaking changes (").append(breaking.size()).append("):\n");
                breaking.forEach(change -> {
                    text.append("- ").append(change.element())
                            .append(": ").append(change.description())
                            .append(" [").append(change.impact().label()).append("]\n");
                    if (change.suggestion() != null) {
                        text.append("  Compatible alternative: ").append(change.suggestion()).append('\n');
                    }
                });
            }

            if (!report.accepted().isEmpty()) {
                // Listed in full: the verdict may be compatible only because of these exceptions.
                text.append("\nAccepted by .ralsafen.yml or marked as unstable API (")
                        .append(report.accepted().size()).append("):\n");
                report.accepted().forEach(change -> text.append("- ").append(change.element())
                                .append(": ").append(change.description())
                                .append(" (").append(change.acceptedReason()).append(")\n"));
            }

            // Non-breaking, unaccepted changes counted by impact; behaviour changes and
            // notes are then listed one by one.
            Map<Impact, Long> others = report.changes().stream()
                    .filter(change -> !change.impact().isBreaking() && !change.isAccepted())
                    .collect(Collectors.groupingBy(ApiChange::impact,
                            TreeMap::new, Collectors.counting()));
            if (!others.isEmpty()) {
                text.append("\nOther changes: ")
                        .append(others.entrySet().stream()
                                .map(entry -> entry.getValue() + " " + entry.getKey().label()
                                        .toLowerCase() + (entry.getValue() == 1 ? "" : "s"))
                                .collect(Collectors.joining(", ")))
                        .append('\n');
                report.ofImpact(Impact.BEHAVIOR).forEach(change -> text.append("- ")
                        .append(change.element()).append(": ").append(change.description()).append('\n'));
                report.ofImpact(Impact.NOTE).forEach(change -> text.append("- Note: ")
                        .append(change.element()).append(": ").append(change.description()).append('\n'));
            }
        }

        // The warning is printed whether or not the module was published.
        if (result.warning() != null) {
            text.append("\nWarning: ").append(result.warning()).append('\n');
        }
        if (includeChangelog) {
            // The draft is appended as-is, and without a preceding newline.
            text.append("\nChangelog draft:\n").append(result.changelog());
        }
        return text.toString();
    }
}
