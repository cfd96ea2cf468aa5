/*
 * Serves a temporary folder over HTTP as a Maven repository and checks two things: how
 * MavenRepository picks a baseline release from maven metadata, and how it downloads files into a
 * local cache. Each server is stopped in finally, so a failing assertion does not leave it
 * running. The cache test then asks again after its server is gone.
 */
package dev.ralsafen.core.maven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralsafen.Fixtures;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MavenRepositoryTest {

    @TempDir
    Path dir;

    @Test
    void choosesTheReleaseToCompareWith() throws Exception {
        Path repo = dir.resolve("repo");
        // The versions are listed out of order and mix release, release-candidate and snapshot
        // forms. The expected answers show how they are ordered. 1.10.0 ranks above 1.3.1, and
        // 2.0.0-rc.1 counts as the latest. releaseFor gives the highest version below the one
        // passed in, is empty when nothing is lower than 1.2.0, and falls back to the latest when
        // passed null.
        Fixtures.metadata(repo, "com.acme", "core", "1.2.0", "1.10.0", "1.3.1", "2.0.0-rc.1", "2.0.0-SNAPSHOT");
        // Irregular version strings: 33.1.0-jre is expected as the latest, and 6.0.0 is the answer
        // below 6.0.1 although 6.0.0.Alpha1 is listed too.
        Fixtures.metadata(repo, "com.google.guava", "guava", "r09", "10.0", "33.1.0-jre", "6.0.0.Alpha1", "6.0.0");
        var server = Fixtures.serve(repo);
        try {
            var repository = MavenRepository.create(Fixtures.url(server), null);
            assertEquals(Optional.of("2.0.0-rc.1"), repository.latestRelease("com.acme", "core"));
            assertEquals(Optional.of("1.3.1"), repository.releaseFor("com.acme", "core", "1.4.0-SNAPSHOT"));
            assertEquals(Optional.of("1.10.0"), repository.releaseFor("com.acme", "core", "2.0.0-rc.1"));
            assertEquals(Optional.of("2.0.0-rc.1"), repository.releaseFor("com.acme", "core", null));
            assertEquals(Optional.empty(), repository.releaseFor("com.acme", "core", "1.2.0"));
            assertEquals(Optional.empty(), repository.latestRelease("com.acme", "unpublished"));
            assertEquals(Optional.of("33.1.0-jre"), repository.latestRelease("com.google.guava", "guava"));
            assertEquals(Optional.of("6.0.0"), repository.releaseFor("com.google.guava", "guava", "6.0.1"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void downloadsOnceAndAnswersFromTheCache() throws Exception {
        Path repo = dir.resolve("repo");
        Fixtures.write(repo, "com/acme/core/1.0.0/core-1.0.0.pom", "<project/>");
        Path cache = dir.resolve("cache");
        var server = Fixtures.serve(repo);
        String url = Fixtures.url(server);
        var repository = MavenRepository.create(url, new RepositoryCredentials("user", "secret"));
        Optional<Path> pom;
        try {
            // Only the pom exists in the repository, so asking for the jar returns empty instead
            // of throwing.
            pom = repository.download("com.acme", "core", "1.0.0", "pom", cache);
            assertEquals(Optional.empty(), repository.download("com.acme", "core", "1.0.0", "jar", cache));
        } finally {
            server.stop(0);
        }
        // The server is already stopped, so the repeated download can only be answered from the
        // cache, and it returns the same path.
        assertEquals("<project/>", Files.readString(pom.orElseThrow()));
        assertEquals(pom, repository.download("com.acme", "core", "1.0.0", "pom", cache));

        // A server that answers every request with 401; the IOException must say that access was
        // denied and give the status.
        var denied = Fixtures.status(401);
        try {
            var e = assertThrows(IOException.class, () -> MavenRepository.create(Fixtures.url(denied), null)
                    .download("com.acme", "core", "1.0.0", "jar", cache));
            assertTrue(e.getMessage().contains("denied access") && e.getMessage().contains("HTTP 401"), e.getMessage());
        } finally {
            denied.stop(0);
        }
    }
}
