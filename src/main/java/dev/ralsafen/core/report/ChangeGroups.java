package dev.ralsafen.core.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/**
 * Groups same-cause changes for reading.
 *
 * <p>Cause means change kind, explanation and acceptance reason: accepted and
 * unaccepted changes never mix.</p>
 */
public final class ChangeGroups {

    /** Below this size each change keeps its own line, with its element in the title. */
    public static final int MIN_SIZE = 3;

    /** Elements listed inline; the rest are only counted. */
    public static final int SHOWN = 10;

    /** Same-cause changes. */
    public record Group(List<ApiChange> changes) {

        public ApiChange first() {
            return changes.get(0);
        }

        public boolean isSingle() {
            return changes.size() == 1;
        }

        /** Up to {@link #SHOWN} element names, then a count of what is not shown. */
        public String elements() {
            List<String> names = changes.stream()
                    .limit(SHOWN)
                    .map(change -> "`" + change.element() + "`")
                    .toList();
            String text = String.join(", ", names);
            return changes.size() > SHOWN
                    ? text + " and " + (changes.size() - SHOWN) + " more"
                    : text;
        }

        /**
         * The suggestion shared by the whole group, or {@code null} when it differs
         * between its changes.
         */
        public String suggestion() {
            String suggestion = first().suggestion();
            return changes.stream().allMatch(change -> Objects.equals(change.suggestion(), suggestion))
                    ? suggestion : null;
        }
    }

    private ChangeGroups() {
    }

    /** Groups in report order: a group is placed where its first change stands. */
    public static List<Group> of(List<ApiChange> changes) {
        LinkedHashMap<String, List<ApiChange>> byCause = new LinkedHashMap<>();
        for (ApiChange change : changes) {
            byCause.computeIfAbsent(
                            change.kind() + "\u0000" + change.description()
                                    + "\u0000" + change.acceptedReason(),
                            key -> new ArrayList<>())
                    .add(change);
        }

        List<Group> groups = new ArrayList<>();
        byCause.values().forEach(same -> {
            if (same.size() >= MIN_SIZE) {
                groups.add(new Group(List.copyOf(same)));
            } else {
                same.forEach(change -> groups.add(new Group(List.of(change))));
            }
        });
        return groups;
    }
}
