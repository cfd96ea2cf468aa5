package dev.ralsafen.core.source.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * The API of one version of one package, normalised into
 * {@link Declaration}s keyed by id, with an index of members per container.
 */
public final class SourceApi {

    private final Ecosystem ecosystem;
    private final String packageName;
    private final Map<String, Declaration> byId;
    /**
     * A null container is a valid key in a HashMap, so members(null) lists declarations with no
     * container.
     */
    private final Map<String, List<Declaration>> byContainer = new HashMap<>();

    private SourceApi(Ecosystem ecosystem, String packageName,
                      Map<String, Declaration> byId) {
        this.ecosystem = ecosystem;
        this.packageName = packageName;
        this.byId = byId;
        // Both factories pass a TreeMap, so all() and each member list come out in id order.
        byId.values().forEach(d ->
                byContainer.computeIfAbsent(d.container(), k -> new ArrayList<>()).add(d));
    }

    /**
     * Build from declarations. When several declarations share an id, the
     * first one is kept, unless it is hidden and a later one is public, in
     * which case the public one replaces it.
     */
    public static SourceApi of(Ecosystem ecosystem, String packageName,
                               Collection<Declaration> declarations) {
        var byId = new TreeMap<String, Declaration>();
        for (var d : declarations) {
            var previous = byId.get(d.id());
            // Once a public declaration holds an id, nothing replaces it. Among several hidden
            // ones, or several public ones, the first wins.
            if (previous == null || (!previous.isApi() && d.isApi())) {
                byId.put(d.id(), d);
            }
        }
        return new SourceApi(ecosystem, packageName, byId);
    }

    public static SourceApi empty(Ecosystem ecosystem, String packageName) {
        return new SourceApi(ecosystem, packageName, new TreeMap<>());
    }

    public Ecosystem ecosystem() { return ecosystem; }

    public String packageName() { return packageName; }

    public Optional<Declaration> find(String id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Collection<Declaration> all() { return byId.values(); }

    public List<Declaration> members(String containerId) {
        return byContainer.getOrDefault(containerId, List.of());
    }

    /**
     * Reachable from the package's root? A declaration nested inside a hidden
     * container is private in practice, even when it carries no visibility
     * keyword of its own. The container chain is followed at most 64 levels.
     */
    public boolean isExported(Declaration declaration) {
        var current = declaration;
        var guard = 0;
        // The 64-level guard stops a cycle of container links from looping forever; a chain that
        // reaches it counts as exported. A container id missing from byId also ends the chain as
        // exported.
        while (current != null && guard++ < 64) {
            if (!current.isApi()) {
                return false;
            }
            current = byId.get(current.container());
        }
        return true;
    }

    /** Number of exported declarations (hidden-container members excluded). */
    public long count() {
        return byId.values().stream()
                .filter(this::isExported)
                .count();
    }
}
