package dev.ralsafen.core.policy;

import dev.ralsafen.core.report.ApiChange;
import dev.ralsafen.core.report.ChangeKind;
import dev.ralsafen.core.report.CompatibilityReport;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes exception rules into {@code .ralsafen.yml}. The file is edited as text so that
 * comments and layout are preserved.
 *
 * <p>Rules are appended only when {@link Policy} confirms they match what they were
 * written for. Every edit re-parses the result. Writing is line-based and covers block
 * lists and empty flow lists; anything else is rejected rather than edited blindly.</p>
 */
public final class PolicyWriter {

    private PolicyWriter() {}

    /**
     * Accepts one change: appends an entry to the {@code accept:} list with the change's
     * element, kind and, when given, the reason.
     *
     * @throws PolicyException when the file cannot be edited safely or the rule would not
     *     match the change
     */
    public static String accept(String yaml, ApiChange change, String reason) {
        // The new rule is checked by re-parsing the edited text and applying it to a report that
        // holds only this change, so a rule that would not make that change accepted is never
        // returned.
        String updated = append(yaml, "accept", entry(change, reason),
                "# Breaking changes the team accepts: still listed, but they only need a MINOR release.");
        CompatibilityReport verified = Policy.parse(updated)
                .apply(new CompatibilityReport(List.of(change)));
        // The change must also survive the policy: if another rule in the file drops it, the
        // report is empty and this fails as a non-matching rule.
        if (verified.changes().size() == 1 && verified.changes().get(0).isAccepted()) {
            return updated;
        }
        throw new PolicyException("the new accept rule would not match " + change.element());
    }

    /**
     * Adds a package to the {@code exclude:} list, written with the {@code .**} suffix so
     * it reads as a package.
     *
     * @throws PolicyException when the file cannot be edited safely or the rule matches nothing
     */
    public static String exclude(String yaml, String packageName) {
        String entry = "- " + quote(packageName + ".**") + "\n";
        String updated = append(yaml, "exclude", entry,
                "# Packages and types that are not API: their changes are not reported.");
        // A made-up removed class inside the package stands in for any type there. The new exclude
        // counts as working only if it removes that change from the report.
        ApiChange probe = new ApiChange(ChangeKind.CLASS_REMOVED, packageName + ".Probe",
                null, null, null, "removed", null);
        if (!Policy.parse(updated).apply(new CompatibilityReport(List.of(probe)))
                .changes().isEmpty()) {
            throw new PolicyException("the new exclude entry would not match " + packageName);
        }
        return updated;
    }

    /**
     * Marks an annotation as unstable ({@code @Beta} equivalent), appended to the
     * {@code unstable:} list, or {@code notApi:} when the file already uses the older
     * spelling. Changes under it are accepted, never a MAJOR.
     *
     * @throws PolicyException when the file cannot be edited safely or the entry is not picked up
     */
    public static String unstable(String yaml, String annotation) {
        String current = yaml == null ? "" : yaml;
        // The older key is used only when the file has it and lacks the newer one. When both are
        // present, entries go under unstable.
        boolean legacySpelling = Pattern.compile("^notApi[ \\t]*:", Pattern.MULTILINE).matcher(current).find()
                && !Pattern.compile("^unstable[ \\t]*:", Pattern.MULTILINE).matcher(current).find();
        String listKey = legacySpelling ? "notApi" : "unstable";
        String updated = append(current, listKey, "- " + quote(annotation) + "\n",
                "# API that may change: still listed, as accepted, and only needs a MINOR release (like @Beta).");
        if (Policy.parse(updated).unstable().stream()
                .filter(annotation::equals).findFirst().isEmpty()) {
            throw new PolicyException("the new unstable entry would not match " + annotation);
        }
        return updated;
    }

    /**
     * Marks an annotation as non-API, appended to the {@code exclude:} list.
     *
     * @throws PolicyException when the file cannot be edited safely or the entry is not picked up
     */
    public static String excludeAnnotation(String yaml, String annotationFqn) {
        String entry = "- " + quote("@" + annotationFqn) + "\n";
        String updated = append(yaml, "exclude", entry,
                "# Not part of the public API: changes here are not reported.");
        if (!Policy.parse(updated).excludeAnnotations().contains(annotationFqn)) {
            throw new PolicyException("the new exclude entry would not match @" + annotationFqn);
        }
        return updated;
    }

    /** Appends {@code entry} to the list under {@code key}, creating the key with
        {@code comment} when the file has none. */
    private static String append(String yaml, String key, String entry, String comment) {
        String text = yaml == null ? "" : yaml;
        // Parsing before any edit makes a file that is already broken throw here, so it is never
        // rewritten.
        Policy.parse(text); // a broken file is not written: the parse error says why

        // The key is placed into the patterns unescaped, which works only because callers pass
        // plain words. This matches `key: []`, optionally followed by a comment. The line is
        // rewritten as a block key that keeps the comment, e.g. `accept: [] # x` becomes `accept:
        // # x` with the entry indented below it.
        Matcher emptyList = Pattern.compile(
                "^" + key + ":[ \\t]*\\[[ \\t]*][ \\t]*(#.*)?$", Pattern.MULTILINE).matcher(text);
        Matcher blockKey = Pattern.compile(
                "^" + key + ":[ \\t]*(#.*)?$", Pattern.MULTILINE).matcher(text);

        if (emptyList.find()) {
            String trailingComment = emptyList.group(1);
            return text.substring(0, emptyList.start()) + key + ":"
                    + (trailingComment == null ? "" : " " + trailingComment) + "\n"
                    + indent(entry, "  ") + afterLine(text, emptyList.end());
        }
        if (blockKey.find()) {
            return insertIntoBlock(text, blockKey.end(), entry);
        }
        // The key is present but is followed by something other than a comment, such as a
        // non-empty flow list or a scalar.
        if (Pattern.compile("^" + key + "[ \\t]*:", Pattern.MULTILINE).matcher(text).find()) {
            // present but not a block list: children at an unknown indentation
            throw new PolicyException("the " + key + " list in .ralsafen.yml is not a"
                    + " block list: add it by hand");
        }
        // A blank line separates the new section from existing content. One newline is added if
        // the file already ends with one, two otherwise.
        String prefix = text.isBlank() ? "" : (text.endsWith("\n") ? text + "\n" : text + "\n\n");
        return prefix + comment + "\n" + key + ":\n" + indent(entry, "  ");
    }

    /** The YAML entry for one accepted change. */
    static String entry(ApiChange change, String reason) {
        StringBuilder entry = new StringBuilder()
                .append("- element: ").append(quote(change.element())).append('\n')
                .append("  kind: ").append(change.kind().name()).append('\n');
        if (reason != null && !reason.isBlank()) {
            entry.append("  reason: ").append(quote(reason.strip())).append('\n');
        }
        return entry.toString();
    }

    /** Inserts at the end of the list items; never mid-list, where the lines below still
        belong to it. The item indentation is borrowed from the file, so entries align
        however the author indents. */
    private static String insertIntoBlock(String text, int keyLineEnd, String entry) {
        int newline = text.indexOf('\n', keyLineEnd);
        // The key line is the last line of the file, so the list has no items yet.
        if (newline < 0) {
            return text + "\n" + indent(entry, "  ");
        }
        int insertAt = newline + 1;
        String itemIndent = null;
        int position = newline + 1;
        while (position < text.length()) {
            int eol = text.indexOf('\n', position);
            int end = eol < 0 ? text.length() : eol;
            String line = text.substring(position, end);
            String trimmed = line.strip();
            // Blank and comment lines never move the insertion point, so the entry lands right
            // after the last item and ahead of any trailing comments.
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                int indent = line.length() - line.stripLeading().length();
                boolean listItem = trimmed.startsWith("-");
                // A line at column 0 that starts with "-" still counts as an item, since YAML
                // allows list items at the key's own indentation.
                if (indent == 0 && !listItem) {
                    break; // the next top-level key: the list is done
                }
                // Only a line starting with "-" sets the indentation. Continuation lines such as `
                // kind:` do not.
                if (itemIndent == null && listItem) {
                    itemIndent = line.substring(0, indent);
                }
                insertAt = eol < 0 ? text.length() : eol + 1;
            }
            if (eol < 0) {
                break;
            }
            position = eol + 1;
        }
        String before = text.substring(0, insertAt);
        // This happens when the last item is the final line of the file and has no newline.
        if (!before.endsWith("\n")) {
            before += "\n";
        }
        return before + indent(entry, itemIndent == null ? "  " : itemIndent)
                + text.substring(insertAt);
    }

    private static String afterLine(String text, int lineEnd) {
        int newline = text.indexOf('\n', lineEnd);
        return newline < 0 ? "" : text.substring(newline + 1);
    }

    private static String indent(String lines, String prefix) {
        // Every line, including the last, gets the prefix and a trailing newline. For example, "-
        // a\n  b\n" with "  " becomes "  - a\n    b\n".
        return lines.lines().map(line -> prefix + line)
                .reduce("", (a, b) -> a + b + "\n");
    }

    /** A double-quoted YAML scalar: the safe choice for annotation names, Kotlin
        generics and anything else that carries YAML-significant characters. */
    static String quote(String value) {
        // Only backslash, double quote, newline and tab are escaped; every other character is
        // copied as-is.
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\' -> quoted.append("\\\\");
                case '"' -> quoted.append("\\\"");
                case '\n' -> quoted.append("\\n");
                case '\t' -> quoted.append("\\t");
                default -> quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
