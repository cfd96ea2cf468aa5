package dev.ralsafen.core.jvm.model;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;

public record ApiMethod(String name, String descriptor, int access, String signature, List<String> exceptions,
        boolean hasAnnotationDefault,
        /** Null when no Kotlin information is available. */
        KotlinSignature kotlin,
        /** Annotation types on the method. Null and empty are equivalent. */
        Set<String> annotations) {

    /**
     * Exceptions must be non-null with no null elements, because List.copyOf throws on either.
     * Kotlin info may stay null.
     */
    public ApiMethod {
        exceptions = List.copyOf(exceptions);
        annotations = annotations != null ? Set.copyOf(annotations) : Set.of();
    }

    /** Form without Kotlin info and without annotations. */
    public ApiMethod(String name, String descriptor, int access, String signature, List<String> exceptions,
            boolean hasAnnotationDefault) {
        this(name, descriptor, access, signature, exceptions, hasAnnotationDefault, null, null);
    }

    /** Form without annotations. */
    public ApiMethod(String name, String descriptor, int access, String signature, List<String> exceptions,
            boolean hasAnnotationDefault, KotlinSignature kotlin) {
        this(name, descriptor, access, signature, exceptions, hasAnnotationDefault, kotlin, null);
    }

    /** Copy with Kotlin info attached. */
    public ApiMethod withKotlin(KotlinSignature kotlin) {
        return new ApiMethod(name, descriptor, access, signature, exceptions, hasAnnotationDefault, kotlin, annotations);
    }

    /** Copy with the given access flags in place of the current ones. */
    public ApiMethod withAccess(int access) {
        return new ApiMethod(name, descriptor, access, signature, exceptions, hasAnnotationDefault, kotlin, annotations);
    }

    /**
     * Passing null gives an empty annotation set through the compact constructor.
     */
    public ApiMethod withAnnotations(Set<String> annotations) {
        return new ApiMethod(name, descriptor, access, signature, exceptions, hasAnnotationDefault, kotlin, annotations);
    }

    /** Identity within a class: name plus erased descriptor. */
    public String key() {
        // The descriptor includes the return type, so methods differing only in return type, such
        // as bridges, get distinct keys, e.g. foo(I)V and foo(I)Ljava/lang/Object;.
        return name + descriptor;
    }

    public boolean isConstructor() {
        return "<init>".equals(name);
    }

    /** Whether two methods share the same parameter list (return type aside). */
    public boolean sameParameters(ApiMethod other) {
        return descriptor.substring(0, descriptor.indexOf(')'))
                .equals(other.descriptor.substring(0, other.descriptor.indexOf(')')));
    }

    public Visibility visibility() {
        return Visibility.of(access);
    }

    public boolean is(int flag) {
        return (access & flag) != 0;
    }

    public boolean isStatic() {
        return is(Opcodes.ACC_STATIC);
    }

    public boolean isAbstract() {
        return is(Opcodes.ACC_ABSTRACT);
    }

    /**
     * An abstract, non-static member without an annotation default: every concrete
     * implementor must carry it.
     */
    public boolean mustBeImplemented() {
        // Annotation elements are abstract, but those with a default need not be supplied, so they
        // are excluded.
        return isAbstract() && !isStatic() && !hasAnnotationDefault;
    }

    public boolean isFinal() {
        return is(Opcodes.ACC_FINAL);
    }

    public boolean isDeprecated() {
        return is(Opcodes.ACC_DEPRECATED);
    }
}
