package dev.ralsafen.core.jvm;

import dev.ralsafen.core.jvm.model.ApiSnapshot;
import dev.ralsafen.core.policy.Policy;
import dev.ralsafen.core.report.ApiChange;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * What counts as the declared public API: include markers, include patterns and exclude markers.
 * With none of them configured, all public API counts as declared.
 */
public final class DeclaredApi {

    /** No declaration — all public API counts as declared. */
    public static final DeclaredApi ALL = new DeclaredApi(List.of());

    private final UnstableApi includeMarkers;
    private final boolean hasIncludeMarkers;
    private final List<Pattern> includePatterns;
    private final UnstableApi excludeMarkers;
    private final boolean hasExcludeMarkers;

    /** Include markers only. */
    public DeclaredApi(Collection<String> include) {
        this(include, List.of(), List.of());
    }

    /**
     * Exclude markers win over inclusions. A change whose type is in neither snapshot is covered
     * whenever include markers are configured.
     */
    public DeclaredApi(Collection<String> includeAnnotations, List<Pattern> includePatterns,
                       Collection<String> excludeAnnotations) {
        this.includeMarkers = new UnstableApi(includeAnnotations);
        this.hasIncludeMarkers = !includeAnnotations.isEmpty();
        this.includePatterns = List.copyOf(includePatterns);
        this.excludeMarkers = new UnstableApi(excludeAnnotations);
        this.hasExcludeMarkers = !excludeAnnotations.isEmpty();
    }

    /** True when the change falls inside the declared surface. */
    public boolean covers(ApiChange change, ApiSnapshot published, ApiSnapshot current) {
        // Changes name types with dots; snapshots are keyed by internal names with slashes.
        var type = change.type().replace('.', '/');
        // the published side answers when it knows the type, so a type removed together
        // with its marker is still judged by that marker
        var side = published.find(type).isPresent() ? published : current;
        // Known is false only when neither snapshot has the type.
        boolean known = side.find(type).isPresent();
        // excluded symbols never reach the surface
        if (hasExcludeMarkers && known
            && excludeMarkers.marker(change, side).isPresent()) {
            return false;
        }
        // With no include markers and no patterns, everything not excluded is covered.
        if (!hasIncludeMarkers && includePatterns.isEmpty()) {
            return true;
        }
        // an include pattern matching the change's type covers it
        if (includePatterns.stream().anyMatch(pattern -> Policy.matchesType(pattern, change))) {
            return true;
        }
        // Patterns alone cover only their matches. With include markers, a type unknown to both
        // snapshots is covered.
        return hasIncludeMarkers && (!known || includeMarkers.marker(change, side).isPresent());
    }
}
