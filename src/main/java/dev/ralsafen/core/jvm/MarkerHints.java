package dev.ralsafen.core.jvm;

import dev.ralsafen.core.jvm.model.ApiClass;
import dev.ralsafen.core.jvm.model.ApiField;
import dev.ralsafen.core.jvm.model.ApiMethod;
import dev.ralsafen.core.jvm.model.ApiSnapshot;
import dev.ralsafen.core.report.ApiChange;
import dev.ralsafen.core.report.CompatibilityReport;
import dev.ralsafen.core.report.MarkerHint;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/** Suggests {@code unstableApi} markers: annotations shared by many of the declarations that the
 *  breaking changes touch. */
public final class MarkerHints {

    /**
     * An annotation has to mark this many of the breaking changes to be suggested.
     */
    public static final int MIN_CHANGES = 10;

    /** Platform and tooling annotations that are never suggested, matched as a prefix of the
     *  annotation name. */
    private static final List<String> NEVER_PREFIXES = List.of("java.", "javax.", "jakarta.",
            "kotlin.", "kotlinx.", "android.", "androidx.annotation.",
            /* nullability and static analysis */
            "org.jspecify.", "org.checkerframework.", "edu.umd.cs.findbugs.",
            "com.google.errorprone.", "lombok.",
            /* other tooling annotations */
            "org.jetbrains.annotations.", "org.springframework.lang.",
            "io.reactivex.annotations.", "com.fasterxml.jackson.annotation.", "org.osgi.annotation.");

    /**
     * Simple names that are annotations, but not markers: nullability, lifecycle and bookkeeping.
     */
    private static final Pattern NEVER_NAMES = Pattern.compile(
            "(?i).*(null|nonnull|notnull|public|(?<!un)stable|exported|generated|contract|override"
                    + "|deprecated|threadsafe|immutable|guardedby|checkreturnvalue|canignorereturnvalue"
                    + "|visiblefortesting).*");

    private MarkerHints() {
    }

    /**
     * Each annotation counts at most once per breaking change, because annotations() returns a
     * set.
     */
    public static List<MarkerHint> of(CompatibilityReport report, ApiSnapshot published) {
        List<ApiChange> breaking = report.breaking();
        Map<String, Integer> counts = new HashMap<>();
        for (ApiChange change : breaking) {
            for (String annotation : annotations(change, published)) {
                counts.merge(annotation, 1, Integer::sum);
            }
        }
        // E.g. 12 breaking changes need 10 (10*4 >= 12), while 100 breaking changes need 25. The
        // ordering puts most changes first and breaks ties by name, so the output order is stable.
        return counts.entrySet().stream()
                // at least MIN_CHANGES and at least a quarter of the breaking changes
                .filter(e -> e.getValue() >= MIN_CHANGES && e.getValue() * 4 >= breaking.size())
                .filter(e -> suggestable(e.getKey()))
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()
                        .thenComparing(Map.Entry.comparingByKey()))
                .map(e -> new MarkerHint(e.getKey(), UnstableApi.shortName(e.getKey()), e.getValue()))
                .toList();
    }

    /** A marker is an annotation without arguments, outside the platform prefixes, whose simple
     *  name is not a known non-marker. */
    static boolean suggestable(String annotation) {
        // Annotations recorded with arguments, such as API(status=...), are never suggested.
        if (annotation.contains("(") || NEVER_PREFIXES.stream().anyMatch(annotation::startsWith)) {
            return false;
        }
        // The part after the last dot, e.g. "Beta" from "com.x.Beta". A name without a dot is kept
        // whole.
        String simple = annotation.substring(annotation.lastIndexOf('.') + 1);
        // Matched case-insensitively anywhere in the name, so e.g. "PublicEvolving" is rejected
        // through "public"; "stable" only counts when "un" does not precede it, so "Unstable" stays.
        return !NEVER_NAMES.matcher(simple).matches();
    }

    /** The annotations on the change's member, on its type and on the outer types: the places
     *  {@link UnstableApi} looks for a marker. */
    private static Set<String> annotations(ApiChange change, ApiSnapshot published) {
        // The insertion-ordered set keeps an annotation on both the member and its type from
        // counting twice.
        LinkedHashSet<String> result = new LinkedHashSet<>();
        // Change types use dots, while the snapshot is keyed by slash-separated names.
        Optional<ApiClass> type = published.find(change.type().replace('.', '/'));
        if (type.isEmpty()) {
            return result;
        }
        // A descriptor starting with "(" is a method, keyed by name plus descriptor. Otherwise it
        // is a field, keyed by bare name.
        if (change.memberName() != null && change.memberDescriptor() != null) {
            if (change.memberDescriptor().startsWith("(")) {
                ApiMethod method = type.get().methods().get(change.memberName() + change.memberDescriptor());
                if (method != null) {
                    result.addAll(method.annotations());
                }
            }
            else {
                ApiField field = type.get().fields().get(change.memberName());
                if (field != null) {
                    result.addAll(field.annotations());
                }
            }
        }
        // At most 32 levels, so a cycle of outer-class links cannot loop forever.
        int depth = 0;
        for (ApiClass current = type.get(); current != null && depth < 32; current = current.outerName() == null ? null
                : published.find(current.outerName()).orElse(null), depth++) {
            result.addAll(current.annotations());
        }
        return result;
    }
}
