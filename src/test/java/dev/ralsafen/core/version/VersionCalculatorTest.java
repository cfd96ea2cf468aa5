/*
 * Tests VersionCalculator's next-version arithmetic, its check of a declared version against a
 * required minimum, and its rewriting of a written version in the written shape; every input
 * version is parsed through the version helper.
 */
package dev.ralsafen.core.version;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class VersionCalculatorTest {

    /**
     * Optional.orElseThrow makes an unparsable fixture fail the test immediately.
     */
    private static SemanticVersion version(String text) {
        return SemanticVersion.tryParse(text).orElseThrow();
    }

    @Test
    void nextVersion() {
        // Below 1.0.0 each level acts one place lower: MAJOR takes 0.3.2 to 0.4.0, MINOR to 0.3.3.
        assertEquals("0.4.0", VersionCalculator.next(version("0.3.2"), ReleaseLevel.MAJOR).toString());
        assertEquals("0.3.3", VersionCalculator.next(version("0.3.2"), ReleaseLevel.MINOR).toString());
        assertEquals("2.1.0", VersionCalculator.next(version("v2.0.0-rc.1"), ReleaseLevel.MINOR).toString());
        assertEquals("2.0.0", VersionCalculator.next(version("1.9.3"), ReleaseLevel.MAJOR).toString());
    }

    @Test
    void declaredVersion() {
        assertEquals(Optional.of("pom.xml declares 1.1.0, but the changes require at least 2.0.0."),
                VersionCalculator.checkDeclared("1.1.0", version("2.0.0")));
        // A prerelease of the required version satisfies the check.
        assertEquals(Optional.empty(), VersionCalculator.checkDeclared("2.0.0-rc.1", version("2.0.0")));
        // The third argument names the file in the message; the two-argument form says pom.xml.
        assertEquals(Optional.of("The Cargo.toml version (2.0) does not follow MAJOR.MINOR.PATCH."),
                VersionCalculator.checkDeclared("2.0", version("2.0.0"), "Cargo.toml"));
    }

    @Test
    void bumpKeepsTheWrittenShape() {
        assertEquals(Optional.of("v2.1"), VersionCalculator.bumpWritten("v2.0", version("2.1.0")));
        assertEquals(Optional.of("3"), VersionCalculator.bumpWritten("2", version("3.0.0")));
        // The written shape widens when it cannot hold the new version's nonzero parts.
        assertEquals(Optional.of("2.1.1"), VersionCalculator.bumpWritten("2", version("2.1.1")));
        assertEquals(Optional.empty(), VersionCalculator.bumpWritten("latest", version("3.0.0")));
    }
}
