package dev.ralsafen.core.jvm;

import dev.ralsafen.core.jvm.model.ApiClass;
import dev.ralsafen.core.jvm.model.ApiSnapshot;
import dev.ralsafen.core.report.ApiChange;
import dev.ralsafen.core.report.Impact;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/** Lets the team mark the declarations that are not stable API. */
public final class UnstableApi {

    /**
     * Annotations that say "this part is not covered by the compatibility promise".
     */
    public static final List<String> DEFAULTS = List.of(
            "com.google.common.annotations.Beta",
            "com.google.api.core.BetaApi",
            "com.google.api.core.InternalApi",
            // the apiguardian marker takes its status as an element, so the value is part of the name
            "org.apiguardian.api.API(status=INTERNAL)",
            "org.apiguardian.api.API(status=EXPERIMENTAL)",
            "org.jetbrains.annotations.ApiStatus.Internal",
            "org.jetbrains.annotations.ApiStatus.Experimental");

    private final Collection<String> markers;

    public UnstableApi(Collection<String> markers) {
        // Spaces are stripped, so "API(status = INTERNAL)" matches "API(status=INTERNAL)".
        this.markers = markers.stream().map(m -> m.replace(" ", "")).toList();
    }

    /**
     * Accepts the change when the declaration it touches carries one of the markers.
     */
    public ApiChange apply(ApiChange change, ApiSnapshot published) {
        // With no markers, an already accepted change, or an impact that is neither breaking nor
        // BEHAVIOR, the change is returned as is.
        if (markers.isEmpty() || change.isAccepted()
                || !change.impact().isBreaking() && change.impact() != Impact.BEHAVIOR) {
            return change;
        }
        return marker(change, published)
                .map(marker -> change.accepted("marked @" + marker + ": not a stable API"))
                .orElse(change);
    }

    Optional<String> marker(ApiChange change, ApiSnapshot published) {
        Optional<ApiClass> type = published.find(change.type().replace('.', '/'));
        if (type.isEmpty()) {
            return Optional.empty();
        }
        if (change.memberName() != null && change.memberDescriptor() != null) {
            // a method is addressed by its descriptor, a field by its bare name
            Optional<Set<String>> member = change.memberDescriptor().startsWith("(")
                    ? Optional.ofNullable(type.get().methods().get(change.memberName() + change.memberDescriptor()))
                            .map(m -> m.annotations())
                    : Optional.ofNullable(type.get().fields().get(change.memberName())).map(f -> f.annotations());
            // A marker on the member wins. Without one, the search falls through to the enclosing
            // types.
            Optional<String> found = member.flatMap(this::find);
            if (found.isPresent()) {
                return found;
            }
        }
        // the class itself, and every class that contains it: a marked holder covers its members
        int depth = 0;
        // At most 32 levels, so a cycle of outer-class links cannot loop forever.
        for (ApiClass current = type.get(); current != null && depth < 32; current = current.outerName() == null ? null
                : published.find(current.outerName()).orElse(null), depth++) {
            Optional<String> found = find(current.annotations());
            if (found.isPresent()) {
                return found;
            }
        }
        return Optional.empty();
    }

    private Optional<String> find(Set<String> annotations) {
        for (String annotation : annotations) {
            String shortName = shortName(annotation);
            // A marker may be given as the full name or the short name. The short name is what
            // gets reported.
            if (markers.stream().anyMatch(marker -> marker.equals(annotation) || marker.equals(shortName))) {
                return Optional.of(shortName);
            }
        }
        return Optional.empty();
    }

    /**
     * The annotation name without its package: the trailing segments that start with an uppercase
     * letter (so a nested annotation keeps its outer classes), followed by any arguments.
     */
    public static String shortName(String annotation) {
        // E.g. "org.apiguardian.api.API(status=INTERNAL)" gives "API(status=INTERNAL)", and
        // "org.jetbrains.annotations.ApiStatus.Internal" gives "ApiStatus.Internal".
        int arguments = annotation.indexOf('(');
        String name = arguments < 0 ? annotation : annotation.substring(0, arguments);
        String[] parts = name.split("\\.");
        int first = parts.length - 1;
        // The isEmpty check keeps charAt from throwing on an empty segment from ".." in a name.
        // first > 0 keeps at least one segment.
        while (first > 0 && !parts[first - 1].isEmpty() && Character.isUpperCase(parts[first - 1].charAt(0))) {
            first--;
        }
        return String.join(".", Arrays.copyOfRange(parts, first, parts.length))
                + (arguments < 0 ? "" : annotation.substring(arguments));
    }
}
