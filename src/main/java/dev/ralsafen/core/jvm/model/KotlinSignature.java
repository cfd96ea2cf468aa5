package dev.ralsafen.core.jvm.model;

import java.util.List;

/**
 * Kotlin information for one method that the JVM signature does not show: parameter names,
 * defaults and nullability.
 *
 * @param parameters      the method's parameters
 * @param returnsNullable whether the Kotlin return type admits {@code null}; {@code null} means
 *                        unknown
 * @param inline          whether this function is {@code inline}
 */
public record KotlinSignature(List<KotlinSignature.Parameter> parameters, Boolean returnsNullable, boolean inline) {

    /**
     * Defaults inline to false.
     */
    public KotlinSignature(List<Parameter> parameters, Boolean returnsNullable) {
        this(parameters, returnsNullable, false);
    }

    public KotlinSignature {
        // Parameters must be non-null with no null elements, because List.copyOf throws on either.
        parameters = List.copyOf(parameters);
    }

    /**
     * {@code nullable} is the declared nullability of this parameter's type;
     * {@code null} means the info wasn't available.
     */
    public record Parameter(String name, boolean hasDefault, Boolean nullable) {}
}
