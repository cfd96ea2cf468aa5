/*
 * Tests the `upgrade` command, which finds the places in a project's compiled classes that would
 * break if a dependency moved to another version. Before each test, acme-core 1.0.0 (with shout)
 * and 2.0.0 (without it) are published and served, and an app whose pom uses 1.0.0 is compiled
 * against 1.0.0 with a Main that calls greet and shout. upgrade() puts the test's arguments first
 * and then appends the project, repository and cache. Results are checked as text, SARIF and JSON;
 * exit 1 means breaks were found and 2 a request that is refused.
 */
package dev.ralsafen.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralsafen.Fixtures;
import dev.ralsafen.core.source.registry.Json;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeTest {

    @TempDir
    Path dir;

    HttpServer server;
    Path app;
    final Fixtures.Output out = new Fixtures.Output();
    final Fixtures.Output err = new Fixtures.Output();

    /**
     * The app's own version is fixed at 1, and the parameter is the acme-core version that upgrade
     * reads from the dependency.
     */
    static String pom(String version) {
        return "<project><modelVersion>4.0.0</modelVersion><groupId>org.app</groupId><artifactId>app</artifactId><version>1</version>"
                + "<dependencies><dependency><groupId>com.acme</groupId><artifactId>acme-core</artifactId><version>" + version
                + "</version></dependency></dependencies></project>";
    }

    /** acme-core 1.0.0 and 2.0.0, which removed shout; an app built against 1.0.0 that calls it. */
    @BeforeEach
    void publishAndBuild() {
        Path repo = dir.resolve("repo");
        Fixtures.write(dir.resolve("v1"), "com/acme/Greeter.java", String.format(CheckTest.GREETER, "public String shout(String n) { return n; }"));
        Fixtures.write(dir.resolve("v2"), "com/acme/Greeter.java", String.format(CheckTest.GREETER, ""));
        Path v1 = Fixtures.compile(dir.resolve("v1"), dir.resolve("v1-classes"));
        Fixtures.publish(repo, "com.acme", "acme-core", "1.0.0", v1);
        Fixtures.publish(repo, "com.acme", "acme-core", "2.0.0", Fixtures.compile(dir.resolve("v2"), dir.resolve("v2-classes")));
        Fixtures.metadata(repo, "com.acme", "acme-core", "1.0.0", "2.0.0");
        server = Fixtures.serve(repo);

        app = dir.resolve("app");
        Fixtures.write(app, "pom.xml", pom("1.0.0"));
        Fixtures.write(app, "src/main/java/org/app/Main.java", """
                package org.app;

                public class Main {
                    public static void main(String[] args) {
                        System.out.println(new com.acme.Greeter().greet("a"));
                        System.out.println(new com.acme.Greeter().shout("b"));
                    }
                }
                """);
        // Compiled against the 1.0.0 classes, because only they have shout.
        Fixtures.compile(app.resolve("src/main/java"), app.resolve("target/classes"), v1);
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    int upgrade(String... arguments) {
        return Main.run(Stream.concat(Stream.of("upgrade"), Stream.concat(Stream.of(arguments), Stream.of("--project", app.toString(),
                "--repository", Fixtures.url(server), "--cache", dir.resolve("cache").toString()))).toArray(String[]::new), out, err);
    }

    @Test
    void listsThePlacesAnUpgradeBreaks() {
        // With no version given, the target is 2.0.0, the later one in the metadata, and the
        // current version 1.0.0 comes from the pom. One breaking change used in one place makes
        // the exit code 1.
        assertEquals(1, upgrade("com.acme:acme-core"));
        assertEquals("""
                com.acme:acme-core 1.0.0 -> 2.0.0: breaks 1 place in this project (1 breaking change used).

                com.acme.Greeter#shout(String): removed
                  src/main/java/org/app/Main.java:6  org.app.Main calls it

                Checked the compiled classes: uses through reflection, and code that is not compiled, are not seen.
                """, out.toString());

        out.reset();
        assertEquals(1, upgrade("com.acme:acme-core", "--sarif"));
        var run = Json.object(Json.array(Json.object(Json.parse(out.toString())).get("runs")).get(0));
        assertEquals("ralsafen", Json.string(run, "tool.driver.name"));
        var result = Json.array(run.get("results")).get(0);
        assertEquals("src/main/java/org/app/Main.java", Json.string(
                Json.array(Json.object(result).get("locations")).get(0), "physicalLocation.artifactLocation.uri"));
        // The fingerprint joins the artifact, the change kind, the member and the calling class,
        // with no line number in it.
        assertEquals("com.acme:acme-core:METHOD_REMOVED:com.acme.Greeter#shout(String):org.app.Main",
                Json.object(Json.object(result).get("partialFingerprints")).get("ralsafen/upgrade/v1"));
    }

    @Test
    void anAddedCheckedExceptionBreaksCallsButNotOverrides() {
        Fixtures.write(dir.resolve("v3"), "com/acme/Greeter.java",
                "package com.acme; public class Greeter { public String greet(String n) throws java.io.IOException { return n; } }");
        Fixtures.publish(dir.resolve("repo"), "com.acme", "acme-core", "3.0.0", Fixtures.compile(dir.resolve("v3"), dir.resolve("v3-classes")));
        Fixtures.write(app, "src/main/java/org/app/Loud.java", "package org.app;\n\npublic class Loud extends com.acme.Greeter {\n"
                + "    @Override public String greet(String n) { return n + \"!\"; }\n}\n");
        // Recompiles the whole source tree, including Loud, against the 1.0.0 classes.
        Fixtures.compile(app.resolve("src/main/java"), app.resolve("target/classes"), dir.resolve("v1-classes"));

        // The third part of the coordinate names the target version explicitly.
        assertEquals(1, upgrade("com.acme:acme-core:3.0.0"));
        assertTrue(out.toString().contains("com.acme.Greeter#greet(String): now declares throws java.io.IOException"), out.toString());
        assertTrue(out.toString().contains("  src/main/java/org/app/Main.java:5  org.app.Main calls it\n"), out.toString());
        assertFalse(out.toString().contains("org.app.Loud"), out.toString());
    }

    @Test
    void checksEveryDependencyChangedSinceARevision() throws Exception {
        // Commits the pom with 1.0.0, so comparing with HEAD finds no changed dependency and the
        // JSON output is an empty array with exit 0.
        git("init", "-q", ".");
        git("add", "pom.xml");
        git("-c", "user.name=t", "-c", "user.email=t@example.com", "commit", "-q", "-m", "one");

        assertEquals(0, upgrade("--changed-since", "HEAD", "--json"));
        assertEquals("[]\n", out.toString());

        out.reset();
        // The pom now uses 2.0.0 but is not committed, so the difference from HEAD is 1.0.0 ->
        // 2.0.0; the classes are still the ones compiled against 1.0.0, so the shout call is
        // reported.
        Fixtures.write(app, "pom.xml", pom("2.0.0"));
        assertEquals(1, upgrade("--changed-since", "HEAD"));
        assertTrue(out.toString().startsWith("1 dependency changed since HEAD.\n\ncom.acme:acme-core 1.0.0 -> 2.0.0: breaks 1 place"), out.toString());
        assertTrue(out.toString().contains("  src/main/java/org/app/Main.java:6  org.app.Main calls it\n"), out.toString());
    }

    /**
     * Runs git inside the app folder with the test's own output streams and fails the test unless
     * git exits 0, so git must be on the PATH.
     */
    private void git(String... args) throws Exception {
        var process = new ProcessBuilder(Stream.concat(Stream.of("git"), Stream.of(args)).toList())
                .directory(app.toFile()).inheritIO().start();
        assertEquals(0, process.waitFor());
    }

    @Test
    void findsTheVersionInEachKindOfBuildFile() {
        Path gradle = dir.resolve("gradle");
        Fixtures.write(gradle, "settings.gradle", "include ':core'\n");
        Fixtures.write(gradle, "core/build.gradle", "dependencies { implementation 'com.acme:acme-core:1.2.0' }\n");
        assertEquals(Optional.of("1.2.0"), Upgrade.findVersion(gradle.resolve("core"), "com.acme:acme-core"));

        Path kotlin = dir.resolve("kotlin");
        Fixtures.write(kotlin, "build.gradle.kts", "dependencies { implementation(libs.acme) }\n");
        Fixtures.write(kotlin, "gradle/libs.versions.toml", "[libraries]\nacme = { module = \"com.acme:acme-core\", version.ref = \"acme\" }\n"
                + "[versions]\nacme = \"1.3.0\"\n");
        assertEquals(Optional.of("1.3.0"), Upgrade.findVersion(kotlin, "com.acme:acme-core"));

        assertEquals(Optional.of("1.0.0"), Upgrade.findVersion(app, "com.acme:acme-core"));
    }

    @Test
    void refusesWhatItCannotCheck() {
        // Asking for the version the app already uses is refused with exit 2, and so is a
        // dependency whose version cannot be found in the build files.
        assertEquals(2, upgrade("com.acme:acme-core:1.0.0"));
        assertTrue(err.toString().startsWith("ralsafen: This project already uses com.acme:acme-core 1.0.0."), err.toString());

        err.reset();
        assertEquals(2, upgrade("com.other:lib:2.0"));
        assertTrue(err.toString().startsWith("ralsafen: Could not find which version of com.other:lib this project uses"), err.toString());
    }
}
