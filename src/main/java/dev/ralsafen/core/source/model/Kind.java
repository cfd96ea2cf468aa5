package dev.ralsafen.core.source.model;

/** What a declaration *is*, in cross-language terms. */
public enum Kind {

    FUNCTION("function"),
    METHOD("method"),
    CONSTRUCTOR("constructor"),
    CLASS("class"),
    INTERFACE("interface"),
    TRAIT("trait"),
    STRUCT("struct"),
    ENUM("enum"),
    TYPE_ALIAS("type"),
    NAMESPACE("namespace"),
    CONSTANT("constant"),
    VARIABLE("variable"),
    FIELD("field"),
    VARIANT("enum case"),
    ASSOCIATED_TYPE("associated type"),
    MACRO("macro"),
    IMPL("trait implementation"),
    /** A Go interface embedding another interface. */
    EMBEDDED("embedded interface"),
    /** A Rust {@code pub use} re-export. */
    REEXPORT("re-export");

    private final String label;

    Kind(String label) { this.label = label; }

    /** Human label used in reports. */
    public String label() { return label; }

    /** Type-like kinds. */
    public boolean isType() {
        // NAMESPACE counts as type-like here. TYPE_ALIAS, ASSOCIATED_TYPE, IMPL and EMBEDDED do
        // not.
        return this == CLASS || this == INTERFACE || this == TRAIT
                || this == STRUCT || this == ENUM || this == NAMESPACE;
    }
}
