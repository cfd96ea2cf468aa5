package dev.ralsafen.core.jvm.model;

/** The language a class was written in. */
public enum SourceLanguage {
    /**
     * The label is display text; ApiClass treats a null language as JAVA.
     */
    JAVA("Java"),
    KOTLIN("Kotlin");

    private final String label;

    SourceLanguage(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
