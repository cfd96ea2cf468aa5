package dev.ralsafen.core.report;

import dev.ralsafen.core.source.registry.Json;

import java.util.List;

/**
 * Renders a {@link CheckResult} for CI: a markdown PR comment, or SARIF 2.1.0
 * for code scanning.
 *
 * <p>The SARIF output carries a {@code ralsafen/check/v1} fingerprint per
 * result and a {@code check/} rule id per {@link ChangeKind}. A change that
 * breaks only source compilation is a {@code warning}; the rest are
 * {@code error}s.
 */
public final class CiReport {

    private CiReport() {}

    /**
     * The PR comment: the verdict, the breaking changes with their compatible
     * alternatives, the accepted ones and the warning.
     *
     * @param failing whether the check fails the build (exit code 1)
     */
    public static String markdown(String coordinates, CheckResult result, boolean failing) {
        var report = result.report();
        var out = new StringBuilder("### Ralsafen: ").append(coordinates).append("\n\n");
        if (result.publishedVersion() == null) {
            out.append("Not published yet: everything is new API.")
                    .append(result.nextVersion() == null ? "" : " First version: `" + result.nextVersion() + "`")
                    .append('\n');
        } else {
            var breaking = report.breaking();
            out.append(failing ? "❌ " : "✅ ")
                    .append("**").append(breaking.isEmpty() ? "COMPATIBLE" : "BREAKS THE API").append("**")
                    .append(" compared with published version ").append(result.publishedVersion())
                    .append(" (requires ").append(result.requiredLevel())
                    .append(result.nextVersion() == null ? "" : ", next version `" + result.nextVersion() + "`")
                    .append(").\n");
            if (!breaking.isEmpty()) {
                out.append("\n#### Breaking changes (").append(breaking.size()).append(")\n\n")
                        .append("| Element | What changed | Compatible alternative |\n|---|---|---|\n");
                for (var change : breaking) {
                    out.append("| `").append(change.element()).append("` | ").append(cell(change.description()))
                            .append(" (").append(change.impact().label().toLowerCase()).append(") | ")
                            .append(change.suggestion() == null ? "" : cell(change.suggestion())).append(" |\n");
                }
            }
            List<ApiChange> accepted = report.accepted();
            if (!accepted.isEmpty()) {
                out.append("\n#### Accepted by .ralsafen.yml or marked as unstable API (")
                        .append(accepted.size()).append(")\n\n");
                accepted.forEach(change -> out.append("- `").append(change.element()).append("`: ")
                        .append(change.description()).append(" (").append(change.acceptedReason()).append(")\n"));
            }
        }
        if (result.warning() != null) {
            out.append("\n> **Warning:** ").append(result.warning()).append('\n');
        }
        return out.toString();
    }

    /**
     * SARIF 2.1.0: one result per breaking change, its rule the kind of the
     * change, located at {@code buildFile}.
     */
    public static String sarif(CheckResult result, String buildFile, String toolVersion) {
        var breaking = result.report().breaking();
        var json = sarifOpening(toolVersion, "check/", "Breaks the published API: ",
                breaking.stream().map(ApiChange::kind).distinct().toList());
        for (int i = 0; i < breaking.size(); i++) {
            var change = breaking.get(i);
            var message = change.element() + ": " + change.description()
                    + (change.suggestion() == null ? "" : ". Compatible alternative: " + change.suggestion());
            json.append(i == 0 ? "" : ",")
                    .append("{\"ruleId\":").append(Json.quote("check/" + change.kind().name()))
                    .append(",\"level\":").append(Json.quote(
                            change.impact() == Impact.SOURCE_BREAKING ? "warning" : "error"))
                    .append(",\"message\":{\"text\":").append(Json.quote(message)).append("}")
                    .append(",\"locations\":[{\"physicalLocation\":{\"artifactLocation\":{\"uri\":")
                    .append(Json.quote(buildFile)).append("}}}]")
                    .append(",\"partialFingerprints\":{\"ralsafen/check/v1\":")
                    .append(Json.quote(change.kind() + ":" + change.element())).append("}}");
        }
        return json.append("]}]}").toString();
    }

    /**
     * A SARIF 2.1.0 log of one ralsafen run, up to its open results array: one rule per kind,
     * with the id {@code prefix + kind} and the text {@code text + kind}.
     */
    public static StringBuilder sarifOpening(String toolVersion, String prefix, String text, List<ChangeKind> kinds) {
        var json = new StringBuilder("{\"$schema\":\"https://json.schemastore.org/sarif-2.1.0.json\","
                + "\"version\":\"2.1.0\",\"runs\":[{")
                .append("\"tool\":{\"driver\":{\"name\":\"ralsafen\",\"version\":")
                .append(Json.quote(toolVersion))
                .append(",\"informationUri\":\"https://tools.example/ralsafen/\",\"rules\":[");
        for (int i = 0; i < kinds.size(); i++) {
            json.append(i == 0 ? "" : ",").append("{\"id\":")
                    .append(Json.quote(prefix + kinds.get(i).name()))
                    .append(",\"shortDescription\":{\"text\":")
                    .append(Json.quote(text + kinds.get(i).name()))
                    .append("}}");
        }
        return json.append("]}},\"results\":[");
    }

    // A description holding | or a newline must not break the table row.
    private static String cell(String text) {
        return text.replace("|", "\\|").replace("\n", " ");
    }
}
