package dev.ralsafen.core.source.model;

/** Properties that change what a declaration *is* to consumers. */
public enum Flag {
    /**
     * Only HIDDEN drives visibility; Declaration.isApi and SourceApi.isExported consult no other
     * flag.
     */
    HIDDEN,          // not part of the public surface
    PROTECTED,
    STATIC,
    FINAL,
    ABSTRACT,
    READONLY,
    OPTIONAL,
    DEPRECATED,      // ecosystem deprecation marker
    HAS_DEFAULT,     // parameter has a default value
    NON_EXHAUSTIVE,  // open enum/union
    CLOSED,          // sealed / exhaustively matched hierarchy
    ASYNC,
    UNSAFE,
    CONST_FN,          // const function
    POINTER_RECEIVER   // pointer/mutable receiver
}
