package dev.ralsafen.core.jvm;

import dev.ralsafen.core.report.ApiChange;
import dev.ralsafen.core.report.ChangeKind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Detects Kotlin Multiplatform targets that are no longer built.
 */
public final class KotlinTargets {

    private KotlinTargets() {
    }

    /**
     * Reports each target in {@code published} that has no normalized match in {@code current}.
     */
    public static List<ApiChange> removed(String library, Collection<String> published, Collection<String> current) {
        // Matching uses normalized names, so "iosArm64Main" and "ios_arm64" both become "iosarm64"
        // and count as the same target.
        Set<String> now = current.stream().map(KotlinTargets::normalize).collect(Collectors.toSet());
        ArrayList<ApiChange> changes = new ArrayList<>();
        // One change per entry in published, so a target listed twice is reported twice.
        for (String target : published) {
            if (!now.contains(normalize(target))) {
                changes.add(new ApiChange(ChangeKind.TARGET_REMOVED, library, null, null,
                        "target " + target,
                        "the Kotlin Multiplatform target " + target + " is no longer built: users"
                                + " on " + target + " cannot upgrade",
                        "Keep building and publishing the " + target
                                + " target until the next MAJOR release."));
            }
        }
        return changes;
    }

    /** Lowercases, drops non-alphanumerics and strips a trailing {@code main}. */
    static String normalize(String name) {
        String lower = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        // The length check keeps a name that is just "main" from becoming empty.
        return lower.endsWith("main") && lower.length() > 4
                ? lower.substring(0, lower.length() - 4) : lower;
    }
}
