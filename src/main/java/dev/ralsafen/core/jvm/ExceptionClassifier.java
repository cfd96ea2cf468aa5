/*
 * Classifies exceptions and checks ancestry by following superName links from a class through the
 * ApiSnapshot, resolving one name per step. All three methods share the same bounded walk: it
 * stops when a superclass is null, when a name does not resolve, or after MAX_DEPTH steps. The
 * methods differ only in what they report at those stops.
 */
package dev.ralsafen.core.jvm;

import dev.ralsafen.core.jvm.model.ApiClass;
import dev.ralsafen.core.jvm.model.ApiSnapshot;

import java.util.Optional;

/** Walks the superclass chain of internal names against the snapshot. */
final class ExceptionClassifier {

    /**
     * Caps every walk, so a superclass chain that loops back on itself ends with an empty or false
     * result instead of running forever.
     */
    private static final int MAX_DEPTH = 64;

    private ExceptionClassifier() {
    }

    /** True for checked exceptions, false for runtime ones, empty when a superclass is unknown. */
    static Optional<Boolean> isChecked(String internalName, ApiSnapshot api) {
        String current = internalName;
        for (int depth = 0; current != null && depth < MAX_DEPTH; depth++) {
            // The four java/lang roots are matched by name before any resolve call, so they need
            // not be in the snapshot. Because the walk goes upward, it meets RuntimeException or
            // Error before Exception or Throwable, which is what makes a RuntimeException subclass
            // come out unchecked.
            if (current.equals("java/lang/RuntimeException") || current.equals("java/lang/Error")) {
                return Optional.of(false);
            }
            if (current.equals("java/lang/Throwable") || current.equals("java/lang/Exception")) {
                return Optional.of(true);
            }
            Optional<ApiClass> known = api.resolve(current);
            if (known.isEmpty()) {
                return Optional.empty();
            }
            current = known.get().superName();
        }
        return Optional.empty();
    }

    /** First class in the superclass chain of {@code internalName} missing from the snapshot, if any. */
    static Optional<String> missingAncestor(String internalName, ApiSnapshot api) {
        String current = internalName;
        for (int depth = 0; current != null && depth < MAX_DEPTH; depth++) {
            Optional<ApiClass> known = api.resolve(current);
            // If the snapshot lacks the starting name, that name itself is returned.
            if (known.isEmpty()) {
                return Optional.of(current);
            }
            current = known.get().superName();
        }
        return Optional.empty();
    }

    /**
     * Follows superclasses only, so an interface supertype yields false, and so does any
     * unresolved link on the way.
     */
    static boolean isSubtype(String type, String supertype, ApiSnapshot api) {
        String current = type;
        for (int depth = 0; current != null && depth < MAX_DEPTH; depth++) {
            if (current.equals(supertype)) {
                return true;
            }
            Optional<ApiClass> known = api.resolve(current);
            if (known.isEmpty()) {
                return false;
            }
            current = known.get().superName();
        }
        return false;
    }
}
