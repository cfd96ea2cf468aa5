package dev.ralsafen.core.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What users have to change, worked out from the report alone: the removed types that
 * reappear under another name.
 */
public final class MigrationGuide {

    /** A type that was renamed or moved; both names in {@link ApiChange#type()} form. */
    public record Rename(String from, String to) {}

    private MigrationGuide() {}

    /**
     * Pairs each removed type with the added type of the same kind and simple name, when that
     * pairing is unique on both sides: {@code a.Foo} removed and {@code b.Foo} added is a move.
     */
    public static List<Rename> typeRenames(CompatibilityReport report) {
        Map<String, List<String>> removed = new LinkedHashMap<>();
        Map<String, List<String>> added = new LinkedHashMap<>();
        for (ApiChange change : report.changes()) {
            if (change.kind() == ChangeKind.CLASS_REMOVED) {
                String kind = change.description().replaceFirst(" removed$", "");
                removed.computeIfAbsent(key(kind, change.type()), k -> new ArrayList<>()).add(change.type());
            } else if (change.kind() == ChangeKind.CLASS_ADDED) {
                String kind = change.description().replaceFirst("^new ", "");
                added.computeIfAbsent(key(kind, change.type()), k -> new ArrayList<>()).add(change.type());
            }
        }
        List<Rename> renames = new ArrayList<>();
        removed.forEach((key, from) -> {
            List<String> to = added.getOrDefault(key, List.of());
            if (from.size() == 1 && to.size() == 1) {
                renames.add(new Rename(from.get(0), to.get(0)));
            }
        });
        return renames;
    }

    /** The kind and the simple name: what is left after the last {@code .} or {@code $}. */
    private static String key(String kind, String type) {
        return kind + " " + type.substring(Math.max(type.lastIndexOf('.'), type.lastIndexOf('$')) + 1);
    }
}
