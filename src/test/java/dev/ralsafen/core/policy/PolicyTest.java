/*
 * Checks that a .ralsafen.yml policy read by Policy.parse changes what ApiCheck reports. Excluded
 * packages drop out, and accept entries and unstable markers move breaking changes to the accepted
 * list. An include list narrows a first release, and failOn decides which reports fail. It also
 * checks that PolicyWriter edits keep the file intact and take effect, that a Kotlin target
 * missing from the current build counts as breaking, and that parse errors explain themselves.
 * Snapshots are compiled from generated sources into per-name folders of the temp directory.
 */
package dev.ralsafen.core.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralsafen.Fixtures;
import dev.ralsafen.core.jvm.ApiCheck;
import dev.ralsafen.core.jvm.ApiReader;
import dev.ralsafen.core.jvm.ClassPath;
import dev.ralsafen.core.jvm.KotlinTargets;
import dev.ralsafen.core.jvm.model.ApiSnapshot;
import dev.ralsafen.core.maven.MavenRepository;
import dev.ralsafen.core.maven.PublishedArtifact;
import dev.ralsafen.core.report.ApiChange;
import dev.ralsafen.core.report.ChangeKind;
import dev.ralsafen.core.report.CheckResult;
import dev.ralsafen.core.report.CompatibilityReport;
import dev.ralsafen.core.version.ReleaseLevel;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PolicyTest {

    @TempDir
    Path dir;

    /**
     * Writes four classes under dir/name: the public Api, an internal Impl, an Experimental
     * annotation with CLASS retention so it is recorded in the class files, and a Preview class
     * holding the beta members. The compiled output goes to name-classes, which the Kotlin test
     * later publishes as a jar.
     */
    private ApiSnapshot snapshot(String name, String api, String internal, String beta) throws Exception {
        Path src = dir.resolve(name);
        Fixtures.write(src, "com/acme/Api.java", "package com.acme; public class Api { " + api + " }");
        Fixtures.write(src, "com/acme/internal/Impl.java", "package com.acme.internal; public class Impl { " + internal + " }");
        Fixtures.write(src, "com/acme/Experimental.java", "package com.acme; "
                + "@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.CLASS) public @interface Experimental {}");
        Fixtures.write(src, "com/acme/Preview.java", "package com.acme; public class Preview { " + beta + " }");
        return ApiReader.readDirectory(Fixtures.compile(src, dir.resolve(name + "-classes")));
    }

    private CheckResult check(String yaml) throws Exception {
        // From old to new, three methods disappear: Api.b(), Impl.x() and the @Experimental
        // Preview.p().
        ApiSnapshot published = snapshot("old", "public void a() {} public void b() {}", "public void x() {}",
                "@Experimental public void p() {}");
        ApiSnapshot current = snapshot("new", "public void a() {}", "", "");
        return ApiCheck.run(published, current, "1.0.0", null, LocalDate.of(2026, 1, 2), Policy.parse(yaml));
    }

    @Test
    void aPolicyAcceptsExcludesAndMarksUnstable() throws Exception {
        // The exclude entry drops Impl's change. The @-prefixed unstable entry accepts the removal
        // of the annotated p(). The accept entry matches b()'s removal by element and kind. With
        // nothing left breaking, 1.0.0 only moves to 1.1.0.
        CheckResult result = check("""
                exclude: [com.acme.internal]
                unstable: ["@com.acme.Experimental"]
                accept:
                  - element: com.acme.Api#b()
                    kind: METHOD_REMOVED
                    reason: nobody called it
                """);

        assertTrue(result.report().breaking().isEmpty(), result.report().toString());
        // The reason written in the accept entry comes first, followed by the generated reason for
        // the unstable annotation.
        assertEquals(List.of("nobody called it", "marked @Experimental: not a stable API"),
                result.report().accepted().stream().map(ApiChange::acceptedReason).toList());
        assertTrue(result.report().changes().stream().noneMatch(c -> c.type().startsWith("com.acme.internal")));
        assertEquals(ReleaseLevel.MINOR, result.requiredLevel());
        assertEquals("1.1.0", result.nextVersion());

        // With an empty policy all three removals stay breaking, so the same pair of snapshots
        // needs MAJOR.
        assertEquals(ReleaseLevel.MAJOR, check("").requiredLevel());
    }

    @Test
    void aFirstReleaseListsOnlyThePolicysSurface() throws Exception {
        // The include list limits the first-release report to com.acme.Api, so Impl, Preview and
        // the annotation are not listed.
        CheckResult result = ApiCheck.firstRelease(snapshot("first", "public void a() {}", "public void x() {}", ""),
                "1.0.0", LocalDate.of(2026, 1, 2), Policy.parse("include: [com.acme.Api]"));

        assertEquals(List.of("com.acme.Api"), result.report().changes().stream().map(ApiChange::element).toList());
    }

    @Test
    void failOnDecidesWhichReportsFail() {
        // Three reports hold a breaking removal, a non-breaking addition and nothing. failOn
        // breaking fails only the first, while minor also fails the addition. The capitalised
        // NEVER is accepted and fails none.
        var breaking = new CompatibilityReport(List.of(change(ChangeKind.METHOD_REMOVED)));
        var addition = new CompatibilityReport(List.of(change(ChangeKind.METHOD_ADDED)));
        var none = new CompatibilityReport(List.of());
        Policy standard = Policy.parse("failOn: breaking");
        Policy minor = Policy.parse("failOn: minor");
        Policy never = Policy.parse("failOn: NEVER");

        assertEquals(List.of(true, false, false), List.of(standard.fails(breaking), standard.fails(addition), standard.fails(none)));
        assertEquals(List.of(true, true, false), List.of(minor.fails(breaking), minor.fails(addition), minor.fails(none)));
        assertEquals(List.of(false, false, false), List.of(never.fails(breaking), never.fails(addition), never.fails(none)));
    }

    @Test
    void eachEditIsReadBackInForce() {
        ApiChange removed = change(ChangeKind.METHOD_REMOVED);
        // The comment and existing keys must survive each edit, and every step parses the edited
        // text again to prove the edit is in force.
        String yaml = "# team policy\nfailOn: breaking\naccept: []\n";

        // accept adds an entry for this change with the given reason; after parsing, the removal
        // is listed as accepted with that reason.
        String accepted = PolicyWriter.accept(yaml, removed, "planned");
        assertTrue(accepted.startsWith("# team policy\n"), accepted);
        assertEquals("planned", Policy.parse(accepted).apply(new CompatibilityReport(List.of(removed)))
                .accepted().get(0).acceptedReason());

        // Excluding the package com.acme drops the change entirely, while the accept entry written
        // before stays in the file.
        String excluded = PolicyWriter.exclude(accepted, "com.acme");
        assertTrue(Policy.parse(excluded).apply(new CompatibilityReport(List.of(removed))).changes().isEmpty());
        assertEquals("planned", Policy.parse(excluded).accept().get(0).reason());

        // unstable appends to an existing notApi list in its indented style, with the new name
        // quoted, and unstable() then reports both the old and the new entry.
        String unstable = PolicyWriter.unstable("notApi:\n  - com.acme.Beta\n", "com.acme.Alpha");
        assertTrue(unstable.contains("notApi:\n  - com.acme.Beta\n  - \"com.acme.Alpha\"\n"), unstable);
        assertTrue(Policy.parse(unstable).unstable().containsAll(List.of("com.acme.Beta", "com.acme.Alpha")));

        // The annotation is stored apart from the package list: exclude still holds only its
        // single com.acme entry.
        String annotation = PolicyWriter.excludeAnnotation(excluded, "com.acme.Internal");
        assertEquals(List.of("com.acme.Internal"), Policy.parse(annotation).excludeAnnotations());
        assertEquals(1, Policy.parse(annotation).exclude().size());

        // An exclude list written in bracket form is refused with a PolicyException rather than
        // edited.
        assertThrows(PolicyException.class, () -> PolicyWriter.exclude("exclude: [a.b]\n", "com.acme"));
    }

    @Test
    void aRemovedKotlinTargetNeedsAMajorRelease() throws Exception {
        Path repo = dir.resolve("repo");
        ApiSnapshot api = snapshot("jvm", "public void a() {}", "", "");
        // The jvm classes are published as artifact kmp-jvm, and the root kmp module file lists a
        // jvm and an iosArm64 variant, each pointing to its own module through available-at.
        Fixtures.publish(repo, "com.acme", "kmp-jvm", "1.0.0", dir.resolve("jvm-classes"));
        Fixtures.write(repo, "com/acme/kmp/1.0.0/kmp-1.0.0.module", """
                {"formatVersion": "1.1", "variants": [
                  {"name": "jvmApiElements", "attributes": {"org.jetbrains.kotlin.platform.type": "jvm"},
                   "available-at": {"url": "../../kmp-jvm/1.0.0/kmp-jvm-1.0.0.module", "group": "com.acme", "module": "kmp-jvm", "version": "1.0.0"}},
                  {"name": "iosArm64ApiElements", "attributes": {"org.jetbrains.kotlin.platform.type": "native"},
                   "available-at": {"url": "../../kmp-iosarm64/1.0.0/kmp-iosarm64-1.0.0.module", "group": "com.acme", "module": "kmp-iosarm64", "version": "1.0.0"}}
                ]}""");
        var server = Fixtures.serve(repo);
        PublishedArtifact artifact;
        try {
            // Resolving the root coordinates follows the jvm variant to kmp-jvm and reads the
            // target names from the variants; here they come back as iosarm64 and jvm.
            artifact = PublishedArtifact.resolve(MavenRepository.create(Fixtures.url(server), null),
                    "com.acme", "kmp", "1.0.0", dir.resolve("cache"));
        } finally {
            server.stop(0);
        }
        assertEquals("kmp-jvm", artifact.artifactId());
        assertEquals(List.of("iosarm64", "jvm"), artifact.kotlinTargets());

        // The current build has only jvmMain, so iosarm64 is reported as lost. That change is
        // handed to ApiCheck next to an unchanged class API, because the published jars and the
        // current snapshot compile from the same source, and it alone makes the release MAJOR.
        List<ApiChange> lost = KotlinTargets.removed("com.acme.kmp", artifact.kotlinTargets(), List.of("jvmMain"));
        CheckResult result = ApiCheck.run(ApiReader.readJars(artifact.classJars()), api, "1.0.0", null,
                LocalDate.of(2026, 1, 2), Policy.NONE, "build.gradle.kts", ClassPath.jdk(), lost);

        assertEquals(ReleaseLevel.MAJOR, result.requiredLevel());
        assertEquals(List.of("com.acme.kmp#target iosarm64"), result.report().breaking().stream().map(ApiChange::element).toList());
    }

    @Test
    void parseErrorsSayWhatIsWrong() {
        // Each malformed policy must fail with a message naming the problem. In the last case the
        // text is not valid YAML, and the message only has to name the file.
        assertEquals("Unknown key 'fail' in .ralsafen.yml (expected include, exclude, unstable, accept or failOn)",
                assertThrows(PolicyException.class, () -> Policy.parse("fail: never")).getMessage());
        assertEquals("failOn must be breaking, minor or never, found: sometimes",
                assertThrows(PolicyException.class, () -> Policy.parse("failOn: sometimes")).getMessage());
        assertEquals("Unknown change kind: METHOD_GONE",
                assertThrows(PolicyException.class, () -> Policy.parse("accept: [{kind: METHOD_GONE}]")).getMessage());
        assertEquals("An accept entry needs an element, a kind, or both",
                assertThrows(PolicyException.class, () -> Policy.parse("accept: [{reason: why}]")).getMessage());
        assertEquals("exclude must be a list",
                assertThrows(PolicyException.class, () -> Policy.parse("exclude: com.acme")).getMessage());
        assertEquals(".ralsafen.yml must be a map with exclude, accept and failOn",
                assertThrows(PolicyException.class, () -> Policy.parse("- a")).getMessage());
        assertTrue(assertThrows(PolicyException.class, () -> Policy.parse("exclude: [")).getMessage().contains(".ralsafen.yml"));
    }

    /**
     * A minimal removed-method change on com.acme.Api, built directly so that report and policy
     * tests need no compilation; only its kind varies.
     */
    private static ApiChange change(ChangeKind kind) {
        return new ApiChange(kind, "com.acme.Api", "b", "()V", "b()", "removed", null);
    }
}
