package dev.ralsafen.core.report;

/**
 * JVM-level change kinds, each with its default impact: the whole vocabulary of the API
 * report, whatever the source language.
 */
public enum ChangeKind {

    // --- Breaking changes (BINARY or SOURCE, require a MAJOR) ---
    CLASS_REMOVED(Impact.BINARY_BREAKING),
    CLASS_VISIBILITY_REDUCED(Impact.BINARY_BREAKING),
    CLASS_KIND_CHANGED(Impact.BINARY_BREAKING),       // class <-> interface <-> enum <-> record
    CLASS_MADE_FINAL(Impact.BINARY_BREAKING),
    CLASS_MADE_ABSTRACT(Impact.BINARY_BREAKING),      // stays public but cannot be instantiated
    SUPERTYPE_REMOVED(Impact.BINARY_BREAKING),
    METHOD_REMOVED(Impact.BINARY_BREAKING),
    METHOD_SIGNATURE_CHANGED(Impact.BINARY_BREAKING),
    METHOD_RETURN_TYPE_CHANGED(Impact.BINARY_BREAKING),
    METHOD_VISIBILITY_REDUCED(Impact.BINARY_BREAKING),
    METHOD_MADE_FINAL(Impact.BINARY_BREAKING),
    METHOD_STATIC_CHANGED(Impact.BINARY_BREAKING),
    METHOD_MADE_ABSTRACT(Impact.BINARY_BREAKING),     // body disappears: subclasses that inherited it stop compiling
    ABSTRACT_METHOD_ADDED(Impact.SOURCE_BREAKING),    // implementors stop compiling (not binary-breaking)
    GENERIC_SIGNATURE_CHANGED(Impact.SOURCE_BREAKING),
    CHECKED_EXCEPTION_ADDED(Impact.SOURCE_BREAKING),
    CHECKED_EXCEPTION_REMOVED(Impact.SOURCE_BREAKING),// breaks implementors that keep the old throws (JLS 8.4.8.3)
    FIELD_REMOVED(Impact.BINARY_BREAKING),
    FIELD_TYPE_CHANGED(Impact.BINARY_BREAKING),
    FIELD_VISIBILITY_REDUCED(Impact.BINARY_BREAKING),
    FIELD_MADE_FINAL(Impact.BINARY_BREAKING),
    FIELD_STATIC_CHANGED(Impact.BINARY_BREAKING),
    /**
     * These default to BEHAVIOR, not a breaking impact. They count toward no MAJOR and appear
     * under Notes in the changelog and as listed behaviour changes in the agent report.
     */
    CONSTANT_VALUE_CHANGED(Impact.BEHAVIOR),          // inlined by clients: updated only by recompiling
    TYPE_DEFINITION_CHANGED(Impact.BINARY_BREAKING),
    TYPE_WIDENED(Impact.BEHAVIOR),
    TYPE_CLOSED(Impact.BINARY_BREAKING),
    EXHAUSTIVENESS_BROKEN(Impact.SOURCE_BREAKING),
    QUALIFIER_CHANGED(Impact.BINARY_BREAKING),
    PARAMETER_RENAMED(Impact.SOURCE_BREAKING),        // named arguments
    DEFAULT_VALUE_REMOVED(Impact.SOURCE_BREAKING),    // callers that skipped the argument stop compiling
    NULLABILITY_CHANGED(Impact.SOURCE_BREAKING),

    TARGET_REMOVED(Impact.BINARY_BREAKING), // annotation whose @Target loses a position

    // --- Additions and deprecation ---
    CLASS_ADDED(Impact.ADDITION),
    METHOD_ADDED(Impact.ADDITION),
    FIELD_ADDED(Impact.ADDITION),
    PARAMETER_ADDED(Impact.ADDITION),
    DEPRECATED(Impact.DEPRECATION),

    // --- Notes (no version required) ---
    EXCEPTION_NOT_CLASSIFIED(Impact.NOTE);

    /**
     * Constant names are written verbatim as `kind:` in accept rules, so they are part of the
     * .ralsafen.yml format.
     */
    private final Impact impact;

    ChangeKind(Impact impact) {
        this.impact = impact;
    }

    /** The default impact of this kind. Policy may override it. */
    public Impact impact() {
        return impact;
    }
}
