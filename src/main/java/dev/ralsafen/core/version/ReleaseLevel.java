package dev.ralsafen.core.version;

/** The SemVer size of a change, in increasing order of magnitude. */
public enum ReleaseLevel {

    /** Backward-compatible fixes. */
    PATCH,
    /** Backward-compatible features. */
    MINOR,
    /** Breaking changes. */
    MAJOR;

    /**
     * Larger by declaration order, so MAJOR wins; a tie returns this.
     */
    public ReleaseLevel max(final ReleaseLevel other) {
        return this.compareTo(other) >= 0 ? this : other;
    }
}
