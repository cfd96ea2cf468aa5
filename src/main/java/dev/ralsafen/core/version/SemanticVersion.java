package dev.ralsafen.core.version;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A MAJOR.MINOR.PATCH version with an optional pre-release qualifier, such as
 * {@code 1.4.0-SNAPSHOT} or {@code 2.0.0-rc.1}.
 *
 * @param qualifier what follows the {@code -}, or null for a release
 */
public record SemanticVersion(int major, int minor, int patch, String qualifier)
        implements Comparable<SemanticVersion> {

    /** A leading {@code v} is taken, as Go tags carry one. */
    private static final Pattern FORM = Pattern.compile("v?(\\d+)\\.(\\d+)\\.(\\d+)(?:-(.+))?");

    /**
     * Reads {@code text}; empty for null or anything that is not MAJOR.MINOR.PATCH with an optional
     * {@code -qualifier}.
     */
    public static Optional<SemanticVersion> tryParse(final String text) {
        if (text == null) {
            return Optional.empty();
        }
        final Matcher matcher = FORM.matcher(text.trim());
        if (!matcher.matches()) {
            return Optional.empty();
        }
        try {
            return Optional.of(new SemanticVersion(Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)), matcher.group(4)));
        } catch (NumberFormatException tooLarge) {
            return Optional.empty();
        }
    }

    /** The same version without its qualifier. */
    public SemanticVersion release() {
        return new SemanticVersion(major, minor, patch, null);
    }

    /** Numeric order; a qualified version sorts before the same version without one. */
    @Override
    public int compareTo(final SemanticVersion other) {
        int result = Integer.compare(major, other.major);
        if (result == 0) {
            result = Integer.compare(minor, other.minor);
        }
        if (result == 0) {
            result = Integer.compare(patch, other.patch);
        }
        if (result != 0 || Objects.equals(qualifier, other.qualifier)) {
            return result;
        }
        if (qualifier == null || other.qualifier == null) {
            return qualifier == null ? 1 : -1;
        }
        return qualifier.compareTo(other.qualifier);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch + (qualifier == null ? "" : "-" + qualifier);
    }
}
