/*
 * Compiles small Java sources into class folders, reads each folder into an ApiSnapshot and runs
 * ApiCheck between a published and a current snapshot. The tests assert the required release
 * level, the next version, the reported changes, the changelog entry for a moved class and
 * marker-annotation hints. Every snapshot gets its own subfolder of the shared temp directory, so
 * each call needs a distinct name; check() takes its names from the versions counter.
 */
package dev.ralsafen.core.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralsafen.Fixtures;
import dev.ralsafen.core.jvm.model.ApiSnapshot;
import dev.ralsafen.core.report.ChangeKind;
import dev.ralsafen.core.report.CheckResult;
import dev.ralsafen.core.report.MarkerHint;
import dev.ralsafen.core.version.ReleaseLevel;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiCheckTest {

    @TempDir
    Path dir;

    /**
     * Template for the Api class: a() is in every version and %s receives the extra members under
     * test, so only those members differ between the two snapshots.
     */
    private static final String API = "package com.acme; public class Api { public int a() { return 1; } %s }";

    /** The API read from the given Java sources, each "path=text". */
    static ApiSnapshot snapshot(Path dir, String name, String... sources) throws IOException {
        for (String source : sources) {
            String[] parts = source.split("=", 2);
            Fixtures.write(dir.resolve(name + "/src"), parts[0], parts[1]);
        }
        return ApiReader.readDirectory(Fixtures.compile(dir.resolve(name + "/src"), dir.resolve(name + "/classes")));
    }

    /**
     * Each check() call uses two values, so the folders are v0 and v1, then v2 and v3, and no two
     * snapshots share a folder.
     */
    private int versions;

    private CheckResult check(String before, String after) throws IOException {
        // The before snapshot is the published side and the after snapshot is the current side,
        // with published version 1.2.3.
        return ApiCheck.run(snapshot(dir, "v" + versions++, "com/acme/Api.java=" + API.formatted(before)),
                snapshot(dir, "v" + versions++, "com/acme/Api.java=" + API.formatted(after)),
                "1.2.3", null, LocalDate.of(2026, 1, 2));
    }

    @Test
    void theLevelFollowsTheChanges() throws IOException {
        // Removing b() is breaking, so 1.2.3 needs 2.0.0; adding it needs 1.3.0; changing only a
        // method body leaves the API equal, so no change is listed and the level stays PATCH
        // (1.2.4).
        CheckResult removed = check("public int b() { return 2; }", "");
        assertEquals(ReleaseLevel.MAJOR, removed.requiredLevel());
        assertEquals("2.0.0", removed.nextVersion());
        assertEquals(ChangeKind.METHOD_REMOVED, removed.report().breaking().get(0).kind());

        CheckResult added = check("", "public int b() { return 2; }");
        assertEquals(ReleaseLevel.MINOR, added.requiredLevel());
        assertEquals("1.3.0", added.nextVersion());

        CheckResult body = check("public int b() { return 2; }", "public int b() { return 3; }");
        assertEquals(ReleaseLevel.PATCH, body.requiredLevel());
        assertEquals("1.2.4", body.nextVersion());
        assertTrue(body.report().changes().isEmpty());
    }

    @Test
    void aClassMovedToAnotherPackageIsReportedAsMoved() throws IOException {
        // The simple name is the same but the package differs, so the removed com.acme.Widget is
        // paired with com.acme.ui.Widget and reported as a move, with a migration hint in the
        // changelog.
        ApiSnapshot published = snapshot(dir, "old", "com/acme/Widget.java=package com.acme; public class Widget {}");
        ApiSnapshot current = snapshot(dir, "new", "com/acme/ui/Widget.java=package com.acme.ui; public class Widget {}");

        CheckResult result = ApiCheck.run(published, current, "1.0.0", null, LocalDate.of(2026, 1, 2));

        var moved = result.report().breaking().get(0);
        assertEquals("class moved to com.acme.ui.Widget", moved.description());
        assertEquals("com.acme.ui.Widget", moved.movedTo());
        assertTrue(result.changelog().contains("- `com.acme.Widget`: class moved to com.acme.ui.Widget."
                + " _Migration:_ use `com.acme.ui.Widget` instead."), result.changelog());
    }

    @Test
    void anAnnotationOnManyBreakingChangesIsSuggestedAsAMarker() throws IOException {
        String marker = "com/acme/Unstable.java=package com.acme; public @interface Unstable {}";
        StringBuilder methods = new StringBuilder();
        // Lab gets exactly MarkerHints.MIN_CHANGES public methods, all removed in the new
        // snapshot, and the test expects that many breaking changes on a class annotated @Unstable
        // to be enough for a hint.
        for (int i = 0; i < MarkerHints.MIN_CHANGES; i++) methods.append("public void m").append(i).append("() {} ");

        // The annotation source is in both snapshots, so only Lab's methods and its annotation
        // differ between them.
        CheckResult result = ApiCheck.run(snapshot(dir, "old", marker, "com/acme/Lab.java=package com.acme; @Unstable public class Lab { " + methods + "}"),
                snapshot(dir, "new", marker, "com/acme/Lab.java=package com.acme; public class Lab {}"), "1.0.0", null, LocalDate.of(2026, 1, 2));

        assertEquals(List.of("com.acme.Unstable"), result.markerHints().stream().map(MarkerHint::annotation).toList());
    }
}
