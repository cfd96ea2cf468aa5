package dev.ralsafen.core.jvm.model;

import org.objectweb.asm.Opcodes;

/** Access visible in the API: declared directly as a bit, or implied by its absence. */
public enum Visibility {
    PRIVATE("private"),
    /** No access modifier. */
    PACKAGE("package-private"),
    PROTECTED("protected"),
    PUBLIC("public");

    private final String label;

    Visibility(String label) {
        this.label = label;
    }

    /**
     * Flags are checked in the order public, protected, private, so if several bits are set the
     * first match wins. With none of the three set, the result is PACKAGE.
     */
    public static Visibility of(int access) {
        if ((access & Opcodes.ACC_PUBLIC) != 0) {
            return PUBLIC;
        }
        if ((access & Opcodes.ACC_PROTECTED) != 0) {
            return PROTECTED;
        }
        if ((access & Opcodes.ACC_PRIVATE) != 0) {
            return PRIVATE;
        }
        return PACKAGE;
    }

    /** Reachable from other compilation units, directly or through a subclass. */
    public boolean isApi() {
        return this == PUBLIC || this == PROTECTED;
    }

    public String label() {
        return label;
    }
}
