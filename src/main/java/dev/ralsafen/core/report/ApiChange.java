package dev.ralsafen.core.report;

/**
 * One difference between the current code and the published API: what kind, where,
 * what it means.
 *
 * @param type binary name of the affected type, e.g. {@code com.example.UserService$Inner}
 * @param memberName method or field name, or {@code null} for a type-level change
 * @param memberDescriptor JVM descriptor of the member, or {@code null} at type level
 * @param member the member as shown after {@code #} in the element, or {@code null} for a
 *     type-level change
 * @param description human-readable explanation
 * @param impactOverride policy override of the impact, or {@code null} for the kind's default
 */
public record ApiChange(
        ChangeKind kind,
        String type,
        String memberName,
        String memberDescriptor,
        String member,
        String description,
        String suggestion,
        Impact impactOverride,
        String acceptedReason,
        String movedTo) {

    public ApiChange(ChangeKind kind, String type, String memberName,
                     String memberDescriptor, String member,
                     String description, String suggestion,
                     Impact impactOverride, String acceptedReason) {
        // Without a move target, movedTo is null.
        this(kind, type, memberName, memberDescriptor, member,
                description, suggestion, impactOverride, acceptedReason, null);
    }

    /** A change with no policy override and no acceptance. */
    public ApiChange(ChangeKind kind, String type, String memberName, String memberDescriptor,
                     String member, String description, String suggestion) {
        this(kind, type, memberName, memberDescriptor, member,
                description, suggestion, null, null);
    }

    /** Effective impact after policy overrides. */
    public Impact impact() {
        // A policy override always wins over the kind's default impact.
        return impactOverride != null ? impactOverride : kind.impact();
    }

    /** Accepted by a team decision: still listed, never breaking. */
    public boolean isAccepted() {
        // Acceptance is signalled only by a non-null reason. accepted() substitutes a default text
        // for a null or blank reason, so acceptance through it always sets one.
        return acceptedReason != null;
    }

    /** Breaking and not accepted: drives the required version bump. */
    public boolean isBreaking() {
        // An accepted change with a breaking impact still reports that impact, but is not breaking
        // here.
        return impact().isBreaking() && !isAccepted();
    }

    public ApiChange withImpact(Impact newImpact) {
        return new ApiChange(kind, type, memberName, memberDescriptor, member,
                description, suggestion, newImpact, acceptedReason, movedTo);
    }

    public ApiChange accepted(String reason) {
        return new ApiChange(kind, type, memberName, memberDescriptor, member,
                description, suggestion, impactOverride,
                reason == null || reason.isBlank() ? "accepted by .ralsafen.yml" : reason, movedTo);
    }

    /** Converts a detected break into a detected move to {@code to} (binary type name).
        The change remains breaking, but the changelog points users at the new home. */
    public ApiChange moved(String to, String newDescription, String newSuggestion) {
        // The impact override and the acceptance reason carry over, so a move does not undo
        // either.
        return new ApiChange(kind, type, memberName, memberDescriptor, member,
                newDescription, newSuggestion, impactOverride, acceptedReason, to);
    }

    /** Rewrites the explanation, keeping everything else. */
    public ApiChange withDescription(String newDescription) {
        return new ApiChange(kind, type, memberName, memberDescriptor, member,
                newDescription, suggestion, impactOverride, acceptedReason, movedTo);
    }

    /** The element an exception pattern matches against: {@code Type} or {@code Type#member}. */
    public String element() {
        // internal binary names (type Outer$Inner) in the public pattern notation: a pattern copied from a change
        // must name the type exactly as it appears in code
        String javaType = type.replace('$', '.');
        // For example, type com.example.Outer$Inner with member foo gives
        // com.example.Outer.Inner#foo.
        return member == null ? javaType : javaType + "#" + member;
    }
}
