/*
 * Turns the result of an upgrade check into plain text for a terminal, a markdown table, or SARIF
 * JSON. The text report groups uses under the change they hit, while markdown and SARIF emit one
 * entry per use. The text and markdown reports share headline for the verdict, and all three use a
 * caller-supplied function that maps a Usage to a file path. The SARIF builder appends its result
 * objects by hand after CiReport.sarifOpening and then closes the brackets itself.
 */
package dev.ralsafen.core.upgrade;

import dev.ralsafen.core.report.ApiChange;
import dev.ralsafen.core.report.ChangeKind;
import dev.ralsafen.core.report.CiReport;
import dev.ralsafen.core.source.registry.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;

/**
 * Renders an {@link UpgradeCheck.UpgradeResult} as a terminal report, a
 * markdown table, or SARIF results.
 *
 * <p>The SARIF output carries a {@code ralsafen/upgrade/v1} fingerprint per
 * result and an {@code upgrade/} rule id per {@link ChangeKind}. A use that
 * matters only to source compilation is a {@code warning}; the rest are
 * {@code error}s.
 */
public final class UpgradeReport {

    private UpgradeReport() {}

    /** The terminal text: a headline, then each broken use with its detail. */
    public static String text(UpgradeCheck.UpgradeResult result, Function<Usage, String> path) {
        var out = new StringBuilder();
        // The headline comes first in every text report, safe or not.
        out.append(headline(result)).append('\n');
        var byChange = byChange(result.usages());
        if (!byChange.isEmpty()) {
            out.append('\n');
        }
        // Changes appear in the order their first use was found, and the recompiling marker is
        // taken from the first use of each group only.
        byChange.forEach((change, usages) -> {
            out.append(change.element()).append(": ").append(change.description());
            if (change.movedTo() != null) {
                // Nested classes appear with "$" in binary names and are shown with "." instead,
                // so "a.Outer$Inner" prints as "a.Outer.Inner".
                out.append(" (now ").append(change.movedTo().replace('$', '.')).append(')');
            }
            out.append(usages.get(0).sourceOnly()
                    ? " [recompiling fails; already compiled code still runs]" : "")
                    .append('\n');
            for (var usage : usages) {
                out.append("  ").append(location(usage, path)).append("  ")
                        .append(usage.usedIn()).append(' ').append(usage.how().verb())
                        .append(" it\n");
            }
        });
        // Breaking changes the project does not use are only counted: 1 prints "1 other breaking
        // change in <to> does not affect this project.", and 3 prints "3 other breaking changes in
        // <to> do not ...".
        var others = result.unaffectedBreaking();
        if (others > 0) {
            out.append('\n').append(others)
                    .append(others == 1 ? " other breaking change in " : " other breaking changes in ")
                    .append(result.toVersion()).append(others == 1 ? " does" : " do")
                    .append(" not affect this project.\n");
        }
        // This caveat is printed on every text report, including safe ones.
        out.append("\nChecked the compiled classes: uses through reflection, and code that is not compiled, are not seen.\n");
        return out.toString();
    }

    /** The same findings as a markdown table, for an issue or a dashboard. */
    public static String markdown(UpgradeCheck.UpgradeResult result, Function<Usage, String> path) {
        var out = new StringBuilder("### Ralsafen: ").append(result.dependency()).append(' ')
                .append(result.fromVersion()).append(" → ").append(result.toVersion()).append("\n\n")
                .append(headline(result)).append('\n');
        // Unlike the text report, the table is not grouped: each use is its own row, with
        // source-only uses marked in the last column.
        if (!result.usages().isEmpty()) {
            out.append("\n| Where | Uses | What changed |\n|---|---|---|\n");
            for (var usage : result.usages()) {
                var change = usage.change();
                out.append("| `").append(location(usage, path)).append("` | ")
                        .append(usage.how().verb()).append(" `").append(change.element())
                        .append("` | ").append(cell(change.description()))
                        .append(change.movedTo() != null
                                ? " (now `" + change.movedTo().replace('$', '.') + "`)" : "")
                        .append(usage.sourceOnly() ? " (source only)" : "").append(" |\n");
            }
        }
        var others = result.unaffectedBreaking();
        if (others > 0) {
            out.append('\n').append(others)
                    .append(others == 1 ? " other breaking change does" : " other breaking changes do")
                    .append(" not affect this project.\n");
        }
        return out.toString();
    }

    /**
     * SARIF 2.1.0: one result per broken use, located by {@code path}, the
     * rule being the kind of the change. A use that matters only to
     * recompiling the source is a warning; the rest are errors.
     */
    public static String sarif(List<UpgradeCheck.UpgradeResult> results,
            Function<Usage, String> path, String toolVersion) {
        // Only the distinct change kinds that have at least one use across all results are passed
        // on for the rule list.
        var kinds = results.stream().flatMap(r -> r.usages().stream())
                .map(usage -> usage.change().kind()).distinct().toList();
        var json = CiReport.sarifOpening(toolVersion, "upgrade/", "Dependency upgrade breaks this use: ", kinds);
        // Marks the first result, so no comma precedes it, because results from every
        // UpgradeResult share one array.
        var first = true;
        for (var result : results) {
            for (var usage : result.usages()) {
                var change = usage.change();
                var message = result.dependency() + ' ' + result.toVersion() + ": "
                        + change.element() + ": " + change.description()
                        + (change.movedTo() != null ? " (now " + change.movedTo().replace('$', '.') + ")" : "");
                json.append(first ? "" : ",")
                        .append("{\"ruleId\":").append(Json.quote("upgrade/" + change.kind().name()))
                        .append(",\"level\":").append(Json.quote(usage.sourceOnly() ? "warning" : "error"))
                        .append(",\"message\":{\"text\":").append(Json.quote(message)).append("}")
                        .append(",\"locations\":[{\"physicalLocation\":{\"artifactLocation\":{\"uri\":")
                        .append(Json.quote(path.apply(usage))).append('}');
                // The region is left out when the line is 0 or less, meaning unknown.
                if (usage.line() > 0) {
                    json.append(",\"region\":{\"startLine\":").append(usage.line()).append('}');
                }
                // The fingerprint joins dependency, kind, element and usedIn but not the line, so
                // it stays the same when code only moves within the file; uses of the same element
                // by the same user share it.
                json.append("}}],\"partialFingerprints\":{\"ralsafen/upgrade/v1\":")
                        .append(Json.quote(result.dependency() + ':' + change.kind() + ':'
                                + change.element() + ':' + usage.usedIn())).append("}}");
                first = false;
            }
        }
        // The output is valid JSON only if sarifOpening leaves exactly the results array, the run,
        // the runs array and the log object open.
        return json.append("]}]}").toString();
    }

    /** The verdict on its own first line: safe, or how many places break. */
    static String headline(UpgradeCheck.UpgradeResult result) {
        var start = result.dependency() + ' ' + result.fromVersion() + " -> "
                + result.toVersion() + ": ";
        // Safe means no uses at all, even when breaking changes exist: with one it reads "None of
        // its 1 breaking change is used here."
        if (result.isSafe()) {
            var breaking = result.report().breaking().size();
            return start + "safe for this project. " + (breaking == 0
                    ? "The new version has no breaking changes."
                    : "None of its " + breaking + " breaking change"
                            + (breaking == 1 ? "" : "s") + " is used here.");
        }
        // places counts uses, while used counts distinct changes, so 3 uses of 2 changes give
        // "breaks 3 places in this project (2 breaking changes used)."
        var places = result.usages().size();
        var used = result.affecting().size();
        return start + "breaks " + places + (places == 1 ? " place" : " places")
                + " in this project (" + used + (used == 1 ? " breaking change" : " breaking changes")
                + " used).";
    }

    private static String location(Usage usage, Function<Usage, String> path) {
        var file = path.apply(usage);
        // A line of 0 or less is treated as unknown and left out.
        return usage.line() > 0 ? file + ':' + usage.line() : file;
    }

    private static LinkedHashMap<ApiChange, List<Usage>> byChange(List<Usage> usages) {
        var result = new LinkedHashMap<ApiChange, List<Usage>>();
        // The LinkedHashMap keeps groups in first-seen order, and grouping relies on ApiChange
        // equality.
        usages.forEach(usage ->
                result.computeIfAbsent(usage.change(), key -> new ArrayList<>()).add(usage));
        return result;
    }

    // Escape a cell so a description containing | or a newline cannot break the
    // table row.
    private static String cell(String text) {
        return text.replace("|", "\\|").replace("\n", " ");
    }
}
