package dev.ralsafen.cli;

import dev.ralsafen.core.report.ApiChange;
import dev.ralsafen.core.report.CheckResult;
import dev.ralsafen.core.report.CompatibilityReport;
import dev.ralsafen.core.source.registry.Json;

import java.util.List;

/**
 * The `--format json` rendering of a check result. Shape:
 *   artifact, declaredVersion, publishedVersion, verdict
 *   (first-release | compatible | breaking), requiredLevel (or null),
 *   nextVersion, exitCode, breaking[], accepted[], other[] (each change:
 *   element, kind, impact, description, suggestion, plus reason when accepted),
 *   warning, changelog, exclude[], excludedChanges, excludedBreaking.
 *   Preconditions: a result and the exit code already decided.
 * Postconditions: one JSON document ending in a newline.
 */
final class JsonReport {

    private JsonReport() {}

    static String write(CheckOptions options, CheckResult result, int exitCode) {
        // Renders with no exclusions, so excludedChanges and excludedBreaking come from
        // Check.Excluded.NONE.
        return write(options, result, exitCode, Check.Excluded.NONE);
    }

    /**
     * Renders a check result, with the `--exclude` suppressions applied, as a JSON document.
     */
    static String write(CheckOptions options, CheckResult result, int exitCode, Check.Excluded excluded) {
        CompatibilityReport report = result.report();
        // Without a published version the verdict is first-release whatever the report holds.
        // Otherwise any entry in breaking() makes it breaking.
        String verdict = result.publishedVersion() == null
                ? "first-release"
                : report.breaking().isEmpty() ? "compatible" : "breaking";
        // Field order is fixed. Every string value goes through Json.quote, including the null
        // requiredLevel the shape allows.
        var json = new StringBuilder("{");
        json.append("\"artifact\":").append(Json.quote(options.coordinates()));
        json.append(",\"declaredVersion\":").append(Json.quote(options.declaredVersion()));
        json.append(",\"publishedVersion\":").append(Json.quote(result.publishedVersion()));
        json.append(",\"verdict\":").append(Json.quote(verdict));
        json.append(",\"requiredLevel\":")
                .append(Json.quote(
                        result.requiredLevel() == null ? null : result.requiredLevel().name()));
        json.append(",\"nextVersion\":").append(Json.quote(result.nextVersion()));
        // The exit code is written as a bare number, not a string.
        json.append(",\"exitCode\":").append(exitCode);
        changes(json, "breaking", report.breaking());
        changes(json, "accepted", report.accepted());
        // "other" holds changes whose impact is not breaking and that are not accepted.
        changes(json, "other", report.changes().stream()
                .filter(change -> !change.impact().isBreaking() && !change.isAccepted())
                .toList());
        json.append(",\"warning\":").append(Json.quote(result.warning()));
        json.append(",\"changelog\":").append(Json.quote(result.changelog()));
        // The `--exclude` patterns, how many changes they left out, and how many of those were breaking.
        json.append(",\"exclude\":[")
                .append(String.join(
                        ",",
                        options.exclude().stream().map(Json::quote).toList()))
                .append(']');
        json.append(",\"excludedChanges\":").append(excluded.changes());
        json.append(",\"excludedBreaking\":").append(excluded.breaking());
        // The trailing newline ends the document as the contract states.
        return json.append("}\n").toString();
    }

    /**
     * Appends one JSON array of change objects, each with its element, kind, impact, description and suggestion.
     */
    private static void changes(StringBuilder json, String name, List<ApiChange> changes) {
        json.append(",\"").append(name).append("\":[");
        for (int i = 0; i < changes.size(); i++) {
            ApiChange change = changes.get(i);
            // A comma goes before every object but the first; an empty list renders as [].
            json.append(i == 0 ? "" : ",")
                    .append("{\"element\":")
                    .append(Json.quote(change.element()))
                    .append(",\"kind\":")
                    .append(Json.quote(change.kind().name()))
                    .append(",\"impact\":")
                    .append(Json.quote(change.impact().name()))
                    .append(",\"description\":")
                    .append(Json.quote(change.description()))
                    .append(",\"suggestion\":")
                    .append(Json.quote(change.suggestion()));
            // Only accepted changes carry a reason field.
            if (change.isAccepted()) {
                json.append(",\"reason\":").append(Json.quote(change.acceptedReason()));
            }
            json.append('}');
        }
        json.append(']');
    }
}
