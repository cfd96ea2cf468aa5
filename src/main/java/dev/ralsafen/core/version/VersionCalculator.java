package dev.ralsafen.core.version;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Computes the next release version from the latest published version and a
 * {@link ReleaseLevel}.
 */
public final class VersionCalculator {

    private VersionCalculator() {
    }

    /**
     * The next release: the published version, less any pre-release, bumped
     * by {@code level}. On a zero-major line a breaking change bumps only the
     * minor, and any other change bumps the patch.
     */
    public static SemanticVersion next(final SemanticVersion published, final ReleaseLevel level) {
        final SemanticVersion base = published.release();
        // On a zero-major line, 0.3.2 becomes 0.4.0 on MAJOR and 0.3.3 on MINOR or PATCH.
        if (base.major() == 0) {
            return level == ReleaseLevel.MAJOR
                    ? new SemanticVersion(0, base.minor() + 1, 0, null)
                    : new SemanticVersion(0, base.minor(), base.patch() + 1, null);
        }
        // There is no default branch, so any new ReleaseLevel constant must be handled here to
        // compile.
        return switch (level) {
            case MAJOR -> new SemanticVersion(base.major() + 1, 0, 0, null);
            case MINOR -> new SemanticVersion(base.major(), base.minor() + 1, 0, null);
            case PATCH -> new SemanticVersion(base.major(), base.minor(), base.patch() + 1, null);
        };
    }

    /**
     * Groups are an optional v prefix, the major, an optional minor and patch, then any remainder;
     * DOTALL lets the remainder span line breaks.
     */
    private static final Pattern WRITTEN = Pattern.compile(
            "([vV]?)(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(.*)", Pattern.DOTALL);

    /**
     * Rewrites a human-written version string to {@code next}, keeping its
     * shape: a {@code v} prefix and the MAJOR, MAJOR.MINOR or
     * MAJOR.MINOR.PATCH depth the author chose ({@code 2.0} becomes
     * {@code 2.1} on a minor; a major-aligned {@code 2} becomes {@code 3}).
     * Anything following the number is kept as written. Empty when
     * {@code written} is not a version at all.
     */
    public static Optional<String> bumpWritten(final String written, final SemanticVersion next) {
        // Null and blank input fail the match, and surrounding whitespace is dropped from the
        // result.
        final Matcher matcher = WRITTEN.matcher(written == null ? "" : written.trim());
        if (!matcher.matches()) {
            return Optional.empty();
        }
        int components = matcher.group(4) != null ? 3 : matcher.group(3) != null ? 2 : 1;
        // Widening keeps every nonzero component: "2" with next 2.1.0 gives "2.1.0", not "2.1".
        if (components < 3 && next.patch() != 0 || components < 2 && next.minor() != 0) {
            components = 3; // the release carries lower components the author never wrote: show them
        }
        final String number = switch (components) {
            case 1 -> String.valueOf(next.major());
            case 2 -> next.major() + "." + next.minor();
            default -> next.major() + "." + next.minor() + "." + next.patch();
        };
        // Groups 1 and 5 always take part in a match, so neither is null.
        return Optional.of(matcher.group(1) + number + matcher.group(5));
    }

    /**
     * Validates a version declared ahead of a release. It must follow
     * MAJOR.MINOR.PATCH and must already reach the {@code required} version.
     * Empty when the declaration is acceptable.
     */
    public static Optional<String> checkDeclared(final String declaredVersion, final SemanticVersion required) {
        return checkDeclared(declaredVersion, required, "pom.xml");
    }

    /**
     * As {@link #checkDeclared(String, SemanticVersion)}, naming the given
     * manifest in the messages.
     */
    public static Optional<String> checkDeclared(
            final String declaredVersion, final SemanticVersion required, final String manifest) {
        final var declared = SemanticVersion.tryParse(declaredVersion);
        if (declared.isEmpty()) {
            return Optional.of("The " + manifest + " version (" + declaredVersion
                    + ") does not follow MAJOR.MINOR.PATCH.");
        }
        // A declared pre-release is ignored here, so 2.0.0-rc.1 passes when 2.0.0 is required.
        if (declared.get().release().compareTo(required) < 0) {
            return Optional.of(manifest + " declares " + declaredVersion
                    + ", but the changes require at least " + required + ".");
        }
        return Optional.empty();
    }
}
