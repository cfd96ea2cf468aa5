/*
 * Builds a Markdown changelog draft: a heading with the version and date, then a line naming the
 * compared version or marking a first release. After that come sections for breaking changes,
 * additions, deprecations, behaviour notes and accepted exceptions. Each section groups same-cause
 * changes through ChangeGroups, so they share one bullet.
 */
package dev.ralsafen.core.report;

import java.time.LocalDate;
import java.util.List;

/**
 * Changelog drafts: clearly marked as generated, to be reviewed before publishing.
 */
public final class ChangelogGenerator {

    private ChangelogGenerator() {}

    public static String draft(String version, String previousVersion,
                               CompatibilityReport report, LocalDate date) {
        StringBuilder text = new StringBuilder();
        text.append("## [").append(version).append("] - ").append(date).append("\n\n");
        text.append(previousVersion == null
                ? "_Draft generated automatically: first published version._\n"
                : "_Draft generated automatically by comparing with " + previousVersion + "._\n");

        // Only the breaking section asks for migration text.
        section(text, "Breaking changes", report.breaking(), true);
        section(text, "Added", report.ofImpact(Impact.ADDITION), false);
        section(text, "Deprecated", report.ofImpact(Impact.DEPRECATION), false);
        section(text, "Notes", report.ofImpact(Impact.BEHAVIOR), false);
        section(text, "Changed (accepted exceptions)", report.accepted(), false);

        // A placeholder Fixed section appears only when the report holds no change at all.
        if (report.changes().isEmpty()) {
            text.append("\n### Fixed\n\n- _No public API changes: describe the fixes here._\n");
        }
        return text.toString();
    }

    private static void section(StringBuilder text, String title, List<ApiChange> changes,
                                boolean withMigration) {
        if (changes.isEmpty()) {
            return;
        }
        text.append("\n### ").append(title).append("\n\n");
        // Causes with fewer than MIN_SIZE changes yield one bullet per change. For larger groups,
        // 12 same-cause changes print 10 names and then "and 2 more".
        for (ChangeGroups.Group group : ChangeGroups.of(changes)) {
            ApiChange change = group.first();
            text.append("- ")
                    .append(group.isSingle()
                            ? "`" + change.element() + "`"
                            : group.elements())
                    .append(": ").append(change.description());
            // The group key includes the acceptance reason, so the first change's reason holds for
            // the whole group.
            if (change.isAccepted()) {
                text.append(" (").append(change.acceptedReason()).append(')');
            }
            if (withMigration
                    && change.kind() != ChangeKind.ABSTRACT_METHOD_ADDED) {
                // The target comes from the first change only, with '$' turned into '.' to match
                // element() notation.
                text.append(". _Migration:_ ")
                        // a moved element points at its new home
                        .append(change.movedTo() != null
                                ? "use `" + change.movedTo().replace('$', '.') + "` instead"
                                : "describe what users need to change");
            }
            text.append(".\n");
        }
    }
}
