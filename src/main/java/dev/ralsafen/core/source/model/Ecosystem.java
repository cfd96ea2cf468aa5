package dev.ralsafen.core.source.model;

/** The package ecosystems this source layer understands. */
public enum Ecosystem {

    NPM("TypeScript/JavaScript", "npm", "package.json"),
    GO("Go", "Go modules", "go.mod"),
    PHP("PHP", "Packagist", "composer.json"),
    RUST("Rust", "crates.io", "Cargo.toml");

    private final String language;
    private final String registry;
    private final String manifest;

    Ecosystem(String language, String registry, String manifest) {
        this.language = language;
        this.registry = registry;
        this.manifest = manifest;
    }

    public String language() { return language; }

    public String registry() { return registry; }

    /** The ecosystem's package manifest file name. */
    public String manifest() { return manifest; }

    /** The ecosystem's native deprecation marker, as written in source. */
    public String deprecationMarker() {
        // This switch expression must cover every constant, so a new ecosystem will not compile
        // until it gets a marker here and a case in Manifest.read.
        return switch (this) {
            case NPM -> "/** @deprecated */";
            case GO -> "// Deprecated:";
            case PHP -> "@deprecated";
            case RUST -> "#[deprecated]";
        };
    }
}
