package dev.ralsafen.core.source.model;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * One declaration: a function, a method, a constructor, a type, a value. The
 * ecosystem-neutral shape every language normalises into.
 *
 * <p>Declarations form a tree by {@code container}: a type owns its members,
 * a namespace owns its types.
 *
 * <p>{@code signature} is the rendered form of a callable; the structured
 * fields ({@code params}, {@code returnType}, {@code type}) carry the same
 * information without needing to re-parse strings.
 */
public record Declaration(String id, String container, Kind kind, String name,
                          String typeParameters, List<Param> params, String returnType,
                          String type, String value, List<String> supertypes, Set<Flag> flags,
                          String file, int offset, int line) {

    public Declaration {
        // A null params list marks a non-callable, while an empty list is a callable with no
        // parameters. Null must stay null here and not become an empty list.
        params = params == null ? null : List.copyOf(params);
        supertypes = supertypes == null ? List.of() : List.copyOf(supertypes);
        // flags must be non-null. The empty check is needed because EnumSet.copyOf throws on an
        // empty collection that is not itself an EnumSet.
        flags = flags.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(flags));
    }

    public boolean has(Flag flag) { return flags.contains(flag); }

    /** Part of the public surface a consumer can see at all? */
    public boolean isApi() { return !has(Flag.HIDDEN); }

    public boolean isCallable() { return params != null; }

    /** One-line rendering: the bare name for non-callables, otherwise name, type parameters, parameters and return type. */
    public String signature() {
        if (params == null) {
            return name;
        }
        var sb = new StringBuilder(name);
        if (typeParameters != null) {
            sb.append(typeParameters);
        }
        sb.append('(');
        for (var i = 0; i < params.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(params.get(i));
        }
        sb.append(')');
        if (returnType != null) {
            sb.append(": ").append(returnType);
        }
        return sb.toString();
    }

    /** Copy with a different flag set. */
    public Declaration withFlags(Set<Flag> newFlags) {
        return new Declaration(id, container, kind, name, typeParameters, params, returnType,
                type, value, supertypes, newFlags, file, offset, line);
    }

    /** Copy with a different id/container. */
    public Declaration withId(String newId, String newContainer) {
        return new Declaration(newId, newContainer, kind, name, typeParameters, params,
                returnType, type, value, supertypes, flags, file, offset, line);
    }
}
