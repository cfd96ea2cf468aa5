package dev.ralsafen.core.jvm.model;

import java.util.Set;

import org.objectweb.asm.Opcodes;

/**
 * A field of a class. For a field initialized to a constant, {@link #constantValue()}
 * holds that value.
 */
public record ApiField(String name, String descriptor, int access, String signature, Object constantValue,
        /** Annotation types on the field. Null and empty are equivalent. */
        Set<String> annotations) {

    /**
     * Set.copyOf rejects null elements; a null set becomes an empty one.
     */
    public ApiField {
        annotations = annotations != null ? Set.copyOf(annotations) : Set.of();
    }

    /** Form without annotations. */
    public ApiField(String name, String descriptor, int access, String signature, Object constantValue) {
        this(name, descriptor, access, signature, constantValue, null);
    }

    /** Copy with the given access flags in place of the current ones. */
    public ApiField withAccess(int access) {
        // Name, descriptor, signature, constant value and annotations carry over unchanged.
        return new ApiField(name, descriptor, access, signature, constantValue, annotations);
    }

    public Visibility visibility() {
        return Visibility.of(access);
    }

    /**
     * True when any bit of flag is set.
     */
    public boolean is(int flag) {
        return (access & flag) != 0;
    }

    public boolean isStatic() {
        return is(Opcodes.ACC_STATIC);
    }

    public boolean isFinal() {
        return is(Opcodes.ACC_FINAL);
    }

    public boolean isDeprecated() {
        return is(Opcodes.ACC_DEPRECATED);
    }
}
