package dev.ralsafen.core.report;

import dev.ralsafen.core.version.ReleaseLevel;

import java.util.List;

/** Every change found between two versions of an API, in report order. */
public record CompatibilityReport(List<ApiChange> changes) {

    public CompatibilityReport {
        changes = List.copyOf(changes);
    }

    /** The changes that break users: breaking impact, not accepted. */
    public List<ApiChange> breaking() {
        return changes.stream().filter(ApiChange::isBreaking).toList();
    }

    /** The changes a policy or an unstable marker accepted. */
    public List<ApiChange> accepted() {
        return changes.stream().filter(ApiChange::isAccepted).toList();
    }

    /** The changes of that impact that are not accepted. */
    public List<ApiChange> ofImpact(Impact impact) {
        return changes.stream()
                .filter(change -> change.impact() == impact && !change.isAccepted())
                .toList();
    }

    public boolean isCompatible() {
        return breaking().isEmpty();
    }

    /**
     * MAJOR for a breaking change; MINOR for an addition, a deprecation or an accepted breaking
     * change; PATCH otherwise.
     */
    public ReleaseLevel requiredLevel() {
        if (!isCompatible()) {
            return ReleaseLevel.MAJOR;
        }
        boolean minor = changes.stream().anyMatch(change -> change.impact() == Impact.ADDITION
                || change.impact() == Impact.DEPRECATION
                || change.isAccepted() && change.impact().isBreaking());
        return minor ? ReleaseLevel.MINOR : ReleaseLevel.PATCH;
    }
}
