/*
 * Tests the `check` command end to end by calling Main.run with a project folder, a repository URL
 * and a cache folder, then asserting the exit code and the printed report in text, JSON, Markdown
 * or SARIF. Before each test, release 1.0.0 of com.acme:acme-core is compiled, published to a
 * repository folder and served over HTTP, and the server is stopped after the test. Most tests
 * then call build() to write and compile the current library into the project, and run check()
 * with extra options. In these tests exit code 0 comes when the declared version covers the
 * changes, 1 when it does not, and 2 on a setup error reported on err.
 */
package dev.ralsafen.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralsafen.Fixtures;
import dev.ralsafen.core.source.registry.Json;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckTest {

    /**
     * Format template whose %s slot adds members to Greeter. The release fills it with shout and
     * the current build with an empty string, so shout is the only Greeter method that differs and
     * greet is present in both.
     */
    static final String GREETER = "package com.acme; public class Greeter { public String greet(String n) { return n; } %s }";

    /**
     * JUnit gives each test a fresh folder, so the repository, cache and project never carry over
     * from one test to the next.
     */
    @TempDir
    Path dir;

    /**
     * Started in publishTheLastRelease and stopped in stop; check() reads its URL for
     * --repository.
     */
    HttpServer server;
    /**
     * Usually an absolute path under dir; readsAGradleBuild reassigns it to a relative one before
     * calling check().
     */
    Path project;
    /**
     * Capture what Main.run prints; tests call reset() between runs when they compare a later
     * run's output on its own.
     */
    final Fixtures.Output out = new Fixtures.Output();
    final Fixtures.Output err = new Fixtures.Output();

    @BeforeEach
    void publishTheLastRelease() {
        // The release has shout and Cache.clear, and build() drops both, so comparing against it
        // finds exactly two removed methods.
        Fixtures.write(dir.resolve("v1"), "com/acme/Greeter.java", GREETER.formatted("public String shout(String n) { return n; }"));
        Fixtures.write(dir.resolve("v1"), "com/acme/internal/Cache.java", "package com.acme.internal; public class Cache { public void clear() {} }");
        Fixtures.publish(dir.resolve("repo"), "com.acme", "acme-core", "1.0.0", Fixtures.compile(dir.resolve("v1"), dir.resolve("v1-classes")));
        // The metadata lists 0.9.0 and 1.0.0, and the reports compare with 1.0.0, the later of the
        // two.
        Fixtures.metadata(dir.resolve("repo"), "com.acme", "acme-core", "0.9.0", "1.0.0");
        server = Fixtures.serve(dir.resolve("repo"));
        project = dir.resolve("lib");
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /** Builds the current library: shout removed, and the internal cache emptied. */
    void build(String buildFile, String text, String output) {
        Fixtures.write(project, buildFile, text);
        Fixtures.write(project.resolve("src"), "com/acme/Greeter.java", GREETER.formatted(""));
        // The current Cache is an empty class, so clear() is removed but the class itself still
        // exists.
        Fixtures.write(project.resolve("src"), "com/acme/internal/Cache.java", "package com.acme.internal; public class Cache {}");
        Fixtures.compile(project.resolve("src"), project.resolve(output));
    }

    /**
     * The template has a single </version>, so tests add packaging, modules or dependencies by
     * replacing it, and change the artifact by replacing "acme-core".
     */
    static String pom(String version) {
        return "<project><modelVersion>4.0.0</modelVersion><groupId>com.acme</groupId><artifactId>acme-core</artifactId><version>"
                + version + "</version></project>";
    }

    /**
     * The fixed options come first and the test's extra options after them; the cache sits under
     * dir so downloads never outlive the test.
     */
    int check(String... options) {
        return Main.run(Stream.concat(Stream.of("check", "--project", project.toString(), "--repository", Fixtures.url(server),
                "--cache", dir.resolve("cache").toString()), Stream.of(options)).toArray(String[]::new), out, err);
    }

    @Test
    void checksTheBuildAgainstTheLastRelease() {
        // 1.1.0-SNAPSHOT only asks for a MINOR step, but the two removals need MAJOR, so the run
        // exits 1 and warns. The next version is 1.0.0 with its major part raised, giving 2.0.0.
        // Cache#clear is listed because nothing is excluded.
        build("pom.xml", pom("1.1.0-SNAPSHOT"), "target/classes");

        assertEquals(1, check());
        assertEquals("""
                Artifact: com.acme:acme-core (declared version 1.1.0-SNAPSHOT)
                Compared with published version: 1.0.0
                Verdict: BREAKS THE API (requires MAJOR, next version 2.0.0)

                Breaking changes (2):
                - com.acme.Greeter#shout(String): removed [Binary-breaking change]
                  Compatible alternative: Keep shout(String) marked @Deprecated, delegating to the new implementation, and remove it in the next MAJOR release.
                - com.acme.internal.Cache#clear(): removed [Binary-breaking change]
                  Compatible alternative: Keep clear() marked @Deprecated, delegating to the new implementation, and remove it in the next MAJOR release.

                Warning: pom.xml declares 1.1.0-SNAPSHOT, but the changes require at least 2.0.0.
                """, out.toString());
    }

    @Test
    void aDeclaredMajorVersionPasses() {
        // Declaring 2.0.0-SNAPSHOT meets the MAJOR step, so the verdict is unchanged but the run
        // exits 0 and prints no warning.
        build("pom.xml", pom("2.0.0-SNAPSHOT"), "target/classes");

        assertEquals(0, check());
        assertTrue(out.toString().contains("Verdict: BREAKS THE API (requires MAJOR, next version 2.0.0)"), out.toString());
        assertTrue(!out.toString().contains("Warning"), out.toString());
    }

    @Test
    void withNothingPublishedItIsAFirstRelease() {
        // Renaming the artifact to acme-new leaves the repository with nothing to compare against,
        // so the whole API is new and the declared 1.0.0 is accepted as the first version.
        build("pom.xml", pom("1.0.0").replace("acme-core", "acme-new"), "target/classes");

        assertEquals(0, check("--changelog", "--exclude", "com.acme.internal"));
        assertTrue(out.toString().startsWith("Artifact: com.acme:acme-new (declared version 1.0.0)\n"
                + "Not published yet: everything is new API. First version: 1.0.0\n"), out.toString());
        assertTrue(out.toString().contains("_Draft generated automatically: first published version._"), out.toString());
        assertTrue(!out.toString().contains("com.acme.internal.Cache"), out.toString());
        // The excluded Cache counts as "1 change" with no breaking count, because an added class
        // does not break anything.
        assertTrue(out.toString().endsWith("Not checked (--exclude com.acme.internal): 1 change left out.\n"), out.toString());
    }

    @Test
    void excludedPackagesAreLeftOutAndCounted() {
        build("pom.xml", pom("1.1.0-SNAPSHOT"), "target/classes");

        // With the internal package excluded, shout is still removed, so the exit code stays 1.
        // Only one breaking change is listed, and the excluded one is counted in the closing line.
        assertEquals(1, check("--exclude", "com.acme.internal"));
        assertTrue(out.toString().endsWith("Not checked (--exclude com.acme.internal): 1 change (1 breaking) left out.\n"), out.toString());
        assertTrue(out.toString().contains("Breaking changes (1):"), out.toString());

        out.reset();
        assertEquals(1, check("--exclude", "com.acme.internal", "--format", "json"));
        Map<String, Object> json = Json.object(Json.parse(out.toString()));
        assertEquals(List.of("com.acme.internal"), json.get("exclude"));
        // The JSON parser yields integers as Long, so comparing against Integer values would fail.
        assertEquals(List.of(1L, 1L, 1L), List.of(json.get("excludedChanges"), json.get("excludedBreaking"), json.get("exitCode")));
        assertEquals("breaking", json.get("verdict"));
        assertEquals("MAJOR", json.get("requiredLevel"));
    }

    @Test
    void aClassMovedIntoADeclaredDependencyIsNotRemoved() {
        Fixtures.write(dir.resolve("cache-src"), "com/acme/internal/Cache.java", "package com.acme.internal; public class Cache { public void clear() {} }");
        Fixtures.publish(dir.resolve("repo"), "com.acme", "acme-cache", "1.0.0", Fixtures.compile(dir.resolve("cache-src"), dir.resolve("cache-classes")));
        Fixtures.write(project.resolve("src"), "com/acme/Greeter.java", GREETER.formatted("public String shout(String n) { return n; }"));
        Fixtures.write(project, "pom.xml", pom("1.0.1").replace("</version>", "</version><dependencies><dependency><groupId>com.acme</groupId>"
                + "<artifactId>acme-cache</artifactId><version>1.0.0</version></dependency></dependencies>"));
        Fixtures.compile(project.resolve("src"), project.resolve("target/classes"));

        assertEquals(0, check());
        assertTrue(out.toString().contains("Verdict: COMPATIBLE (requires PATCH, next version 1.0.1)\n"), out.toString());
    }

    @Test
    void readsAGradleBuild() {
        // The Gradle build takes its artifact name from settings.gradle.kts and its group and
        // version from gradle.properties; the declared 2.0.0 covers the two removals, so the exit
        // code is 0.
        Fixtures.write(project, "settings.gradle.kts", "rootProject.name = \"acme-core\"\n");
        Fixtures.write(project, "gradle.properties", "group=com.acme\nversion=2.0.0\n");
        build("build.gradle.kts", "plugins { `java-library` }\n", "build/classes/java/main");
        // Makes --project relative to the working directory, so this test also covers a relative
        // project path.
        project = Path.of("").toAbsolutePath().relativize(project);

        assertEquals(0, check());
        assertTrue(out.toString().startsWith("Artifact: com.acme:acme-core (declared version 2.0.0)\nCompared with published version: 1.0.0\n"),
                out.toString());
    }

    @Test
    void anAndroidLibraryIsComparedWithoutItsGeneratedClasses() {
        Path v1 = dir.resolve("aar-src");
        Fixtures.write(v1, "com/acme/Greeter.java", GREETER.formatted(""));
        Fixtures.write(v1, "com/acme/BuildConfig.java", "package com.acme; public final class BuildConfig { public static final String VERSION_NAME = \"1.0.0\"; }");
        Fixtures.write(v1, "com/acme/R.java", "package com.acme; public final class R { public static final class string { public static final int name = 1; } }");
        // The classes are first jarred into aar/classes.jar, then the aar folder is jarred into
        // the .aar at the repository path for the artifact and version.
        Fixtures.jar(Fixtures.compile(v1, dir.resolve("aar-classes")), dir.resolve("aar/classes.jar"));
        Path repo = dir.resolve("repo");
        Fixtures.jar(dir.resolve("aar"), repo.resolve("com/acme/acme-android/1.0.0/acme-android-1.0.0.aar"));
        Fixtures.write(repo, "com/acme/acme-android/1.0.0/acme-android-1.0.0.pom", pom("1.0.0").replace("acme-core", "acme-android")
                .replace("</version>", "</version><packaging>aar</packaging>"));
        Fixtures.metadata(repo, "com.acme", "acme-android", "1.0.0");
        Fixtures.write(project.resolve("src"), "com/acme/BuildConfig.java", "package com.acme; public final class BuildConfig { public static final String VERSION_NAME = \"1.0.1\"; }");
        build("pom.xml", pom("1.1.0").replace("acme-core", "acme-android"), "target/classes");

        assertEquals(0, check());
        assertTrue(out.toString().contains("Verdict: COMPATIBLE (requires MINOR, next version 1.1.0)\n\nOther changes: 1 addition\n"), out.toString());
    }

    @Test
    void markdownAndSarifForCi() {
        build("pom.xml", pom("1.1.0-SNAPSHOT"), "target/classes");

        // Markdown output for CI starts with a heading, puts each breaking change in a table row
        // and shows the version warning as a quote.
        assertEquals(1, check("--markdown", "--exclude", "com.acme.internal"));
        assertTrue(out.toString().startsWith("### Ralsafen: com.acme:acme-core\n\n"), out.toString());
        assertTrue(out.toString().contains("| `com.acme.Greeter#shout(String)` | removed (binary-breaking change) | Keep shout(String)"), out.toString());
        assertTrue(out.toString().contains("> **Warning:** pom.xml declares 1.1.0-SNAPSHOT, but the changes require at least 2.0.0."), out.toString());

        out.reset();
        // SARIF holds one result because Cache is excluded, and it points at pom.xml, since the
        // problem is in the declared version rather than in a source line.
        assertEquals(1, check("--sarif", "--exclude", "com.acme.internal"));
        var run = Json.object(Json.array(Json.object(Json.parse(out.toString())).get("runs")).get(0));
        assertEquals("ralsafen", Json.string(run, "tool.driver.name"));
        var result = Json.object(Json.array(run.get("results")).get(0));
        assertEquals(1, Json.array(run.get("results")).size());
        assertEquals("check/METHOD_REMOVED", result.get("ruleId"));
        assertEquals("pom.xml", Json.string(Json.array(result.get("locations")).get(0), "physicalLocation.artifactLocation.uri"));
    }

    @Test
    void setupErrorsNameWhatIsMissing() {
        Fixtures.write(project, "README", "");
        assertEquals(2, check());
        assertTrue(err.toString().startsWith("ralsafen: No pom.xml or build.gradle(.kts) in "), err.toString());

        Fixtures.write(project, "pom.xml", pom("1.1.0"));
        assertEquals(2, check());
        assertTrue(err.toString().contains("No build output for com.acme:acme-core in "), err.toString());

        // A pom with packaging pom and modules is refused, and the message names the module so the
        // user can point --project at it.
        Fixtures.write(project, "pom.xml", pom("1.1.0").replace("</version>", "</version><packaging>pom</packaging><modules><module>core</module></modules>"));
        assertEquals(2, check());
        assertTrue(err.toString().contains(" is a multi-module build (core): pass --project with the folder of the module you publish."), err.toString());

        // An explicit --current path that does not exist is reported with the path as given.
        assertEquals(2, check("--current", project.resolve("missing.jar").toString()));
        assertTrue(err.toString().contains("ralsafen: Nothing to read at --current " + project.resolve("missing.jar")), err.toString());

        // With the build now complete, the only thing left to fail is the --classpath entry that
        // does not exist.
        build("pom.xml", pom("1.1.0"), "target/classes");
        assertEquals(2, check("--classpath", dir.resolve("lib.jar").toString()));
        assertTrue(err.toString().contains("ralsafen: Nothing at --classpath " + dir.resolve("lib.jar")), err.toString());
    }
}
