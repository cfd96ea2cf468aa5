package dev.ralsafen.core.source;

import dev.ralsafen.core.source.model.Ecosystem;
import dev.ralsafen.core.source.model.SourceApi;

import java.util.Map;
import java.util.Set;

/**
 * Reads the API of a package from its source text, for Go modules, TypeScript/JavaScript (npm),
 * PHP and Rust.
 */
public interface SourceReader {

    /**
     * Whether a repository-relative path is read as part of the package's API.
     */
    boolean isCandidate(String path);

    /**
     * Extracts the API declared in {@code files}.
     *
     * @param packageName the package name to record on the resulting {@link SourceApi}
     * @param files source text by repository-relative path
     */
    SourceApi read(String packageName, Map<String, String> files, boolean published);

    /** The reader for an ecosystem. */
    static SourceReader of(Ecosystem ecosystem) {
        // This is a switch expression over the enum, so a new Ecosystem constant fails to compile
        // until it gets a reader. Each call returns a new instance.
        return switch (ecosystem) {
            case GO -> new GoReader();
            case NPM -> new TypeScriptReader();
            case PHP -> new PhpReader();
            case RUST -> new RustReader();
        };
    }

    /** Whether any directory segment of {@code path} is one of {@code names}. */
    static boolean inDirectory(String path, Set<String> names) {
        // Only forward slashes separate segments, and the last segment, the file name, is never
        // checked. "src/tests/A.php" matches "tests", but "tests.php" does not.
        String[] segments = path.split("/");
        for (int i = 0; i < segments.length - 1; i++) {
            if (names.contains(segments[i])) {
                return true;
            }
        }
        return false;
    }
}
