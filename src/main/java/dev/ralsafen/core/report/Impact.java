package dev.ralsafen.core.report;

/**
 * What a change means for the users of the API. The declaration order is the
 * order in which reports count the changes.
 */
public enum Impact {

    /** Code compiled against the old version fails to link or run. */
    BINARY_BREAKING("Binary-breaking change"),
    /** Code still runs, but no longer compiles against the new version. */
    SOURCE_BREAKING("Source-breaking change"),
    /** Breaking, where the language has no binary/source split. */
    BREAKING("Breaking change"),
    /** Same API, different behaviour. */
    BEHAVIOR("Behavior change"),
    ADDITION("Addition"),
    DEPRECATION("Deprecation"),
    NOTE("Note");

    private final String label;

    Impact(String label) {
        this.label = label;
    }

    /** True for the three breaking impacts: they require a MAJOR release. */
    public boolean isBreaking() {
        return this == BINARY_BREAKING || this == SOURCE_BREAKING || this == BREAKING;
    }

    /** A singular noun phrase, e.g. "Addition". */
    public String label() {
        return label;
    }
}
