package dev.ralsafen.core.jvm.model;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import org.objectweb.asm.Opcodes;

/**
 * The API of a project: the {@link ApiClass} of each class, keyed by internal name,
 * optionally able to resolve classes that live outside the snapshot.
 */
public final class ApiSnapshot {

    /**
     * With this resolver, resolve() only finds classes held in this snapshot.
     */
    private static final Function<String, Optional<ApiClass>> NOTHING_OUTSIDE = name -> Optional.empty();

    private final Map<String, ApiClass> classes;
    private final Function<String, Optional<ApiClass>> outside;
    /** Memoized results of {@link #callsInterface}. */
    private final Map<String, Boolean> calledInterfaces = new ConcurrentHashMap<>();

    /** Memoized results of {@link #acceptsAsParameter}. */
    private final Map<String, Boolean> accepted = new ConcurrentHashMap<>();

    /**
     * The root module's exported packages, or {@code null} when no exports are declared
     * (every package counts as exported).
     */
    private final Set<String> moduleExports;

    /**
     * Every with*, filter and replacing call builds a new instance, so the memo caches start empty
     * and never hold answers computed for a different class set.
     */
    private ApiSnapshot(Map<String, ApiClass> classes) {
        this(classes, NOTHING_OUTSIDE, null);
    }

    private ApiSnapshot(Map<String, ApiClass> classes, Function<String, Optional<ApiClass>> outside,
            Set<String> moduleExports) {
        this.classes = classes;
        this.outside = outside;
        // A null set is kept as "no exports declared", which differs from an empty set that
        // exports nothing. Set.copyOf throws on null elements.
        this.moduleExports = moduleExports == null ? null : Set.copyOf(moduleExports);
    }

    /** This snapshot, recording the root module's exported packages. */
    public ApiSnapshot withModuleExports(Set<String> packages) {
        return new ApiSnapshot(classes, outside, packages);
    }

    /** The root module's exported packages, or empty when none are declared. */
    public Optional<Set<String>> moduleExports() {
        return Optional.ofNullable(moduleExports);
    }

    /**
     * Whether a class's own package is exported by the root module. With no declared exports every
     * package is exported (returns true). The unnamed package matches a bare {@code ""} export.
     */
    public boolean isPackageExported(String internalName) {
        if (moduleExports == null) {
            return true;
        }
        int slash = internalName.lastIndexOf('/');
        // Packages are compared in slash form, e.g. com/example/Foo$Bar checks "com/example". A
        // class with no slash checks "".
        return slash < 0 ? moduleExports.contains("") : moduleExports.contains(internalName.substring(0, slash));
    }

    /**
     * This snapshot with a resolver for classes outside it. The function's key space must
     * match this snapshot's own keys.
     */
    public ApiSnapshot withOutside(Function<String, Optional<ApiClass>> outside) {
        return new ApiSnapshot(classes, outside, moduleExports);
    }

    /** Resolves a class by name here, then outside. */
    public Optional<ApiClass> resolve(String internalName) {
        Optional<ApiClass> own = find(internalName);
        // Own classes win over the outside resolver when both know a name.
        return own.isPresent() ? own : outside.apply(internalName);
    }

    /** Build from already-analysed classes. */
    public static ApiSnapshot of(Collection<ApiClass> classes) {
        TreeMap<String, ApiClass> byName = new TreeMap<>();
        // On duplicate names, the later class replaces the earlier one.
        classes.forEach(c -> byName.put(c.name(), c));
        return new ApiSnapshot(byName);
    }

    /** The classes written in the given languages. Outside and module data carried over unchanged. */
    public ApiSnapshot onlyLanguages(Set<SourceLanguage> languages) {
        TreeMap<String, ApiClass> result = new TreeMap<>();
        classes.forEach((name, type) -> {
            if (languages.contains(type.language())) {
                result.put(name, type);
            }
        });
        return new ApiSnapshot(result, outside, moduleExports);
    }

    /** The classes whose name passes {@code keep}. Outside and module data carried over like
     *  {@link #onlyLanguages}. */
    public ApiSnapshot filter(Predicate<String> keep) {
        TreeMap<String, ApiClass> result = new TreeMap<>();
        classes.forEach((name, type) -> {
            if (keep.test(name)) {
                result.put(name, type);
            }
        });
        return new ApiSnapshot(result, outside, moduleExports);
    }

    /** Number of exported classes in this language. */
    public long count(SourceLanguage language) {
        return classes.values().stream().filter(this::isExported).filter(t -> t.language() == language).count();
    }

    public static ApiSnapshot empty() {
        return new ApiSnapshot(Map.of());
    }

    /**
     * This snapshot with the top-level classes {@code topLevelNames} and all their nested
     * classes replaced by {@code replacements} — all other entries carried over unchanged
     * ({@link #outside} and {@link #moduleExports} too). Replacements are keyed by their own
     * names.
     */
    public ApiSnapshot replacing(Set<String> topLevelNames, Collection<ApiClass> replacements) {
        TreeMap<String, ApiClass> result = new TreeMap<>(classes);
        // Removal runs before insertion, so a replacement may reuse a removed name. Replacing
        // com/example/Foo drops Foo, Foo$Bar and Foo$1.
        result.keySet().removeIf(name -> topLevelNames.contains(topLevelOf(name)));
        replacements.forEach(type -> result.put(type.name(), type));
        return new ApiSnapshot(result, outside, moduleExports);
    }

    /** The top-level class a (possibly nested) class belongs to, e.g. {@code com/example/Foo} for
     *  {@code com/example/Foo$Bar}. */
    public static String topLevelOf(String internalName) {
        int slash = internalName.lastIndexOf('/');
        // The '$' search starts after the last slash, so a '$' in a package segment is ignored.
        // Any '$' in the simple name counts as nesting.
        int dollar = internalName.indexOf('$', slash + 1);
        return dollar < 0 ? internalName : internalName.substring(0, dollar);
    }

    public Optional<ApiClass> find(String internalName) {
        return Optional.ofNullable(classes.get(internalName));
    }

    public Collection<ApiClass> classes() {
        return classes.values();
    }

    /**
     * The exported classes, sorted by name.
     */
    public List<ApiClass> exportedClasses() {
        // Sorted explicitly, because the class map is not always a TreeMap, e.g. the one from
        // empty().
        return classes.values().stream()
                .filter(this::isExported)
                .sorted(Comparator.comparing(ApiClass::name))
                .toList();
    }

    /**
     * Exported: public or protected, not synthetic, not local or anonymous, not a module/package
     * descriptor, and not nested inside a class of this snapshot that is itself not exported.
     */
    public boolean isExported(ApiClass type) {
        if (type.localOrAnonymous() || type.is(Opcodes.ACC_SYNTHETIC) || !type.visibility().isApi()) {
            return false;
        }
        // With no slash, lastIndexOf gives -1, so the substring starts at 0.
        String simpleName = type.name().substring(type.name().lastIndexOf('/') + 1);
        if (simpleName.equals("module-info") || simpleName.equals("package-info")) {
            return false;
        }
        if (type.outerName() == null) {
            return true;
        }
        // Nested: exported only if its outer is; an outer not found here counts as exported.
        return find(type.outerName()).map(this::isExported).orElse(true);
    }

    /**
     * Whether outside code can extend or implement this class: not final and not an enum, and
     * either an interface or a class with at least one public or protected constructor.
     */
    public boolean isExtensible(ApiClass type) {
        if (type.isFinal() || type.isEnum()) {
            return false;
        }
        if (type.isInterface()) {
            return true;
        }
        // A class whose constructors are all private or package-private, or which lists none,
        // counts as not extensible.
        return type.methods().values().stream()
                .anyMatch(m -> m.isConstructor() && m.visibility().isApi());
    }

    /**
     * Whether a member is part of what outsiders can reach on this class: public, or
     * protected on an extensible class.
     */
    public boolean isApiMember(ApiClass owner, int access) {
        Visibility visibility = Visibility.of(access);
        // && binds tighter than ||, so the extensibility check applies only to protected members.
        return visibility == Visibility.PUBLIC
                || visibility == Visibility.PROTECTED && isExtensible(owner);
    }

    /** All superclasses and superinterfaces that resolve, nearest first. */
    public Set<String> supertypes(String internalName) {
        // Breadth-first, with the superclass queued before interfaces at each level. The set stops
        // diamonds and cycles from being expanded twice. A name is added when first seen, even if
        // it then fails to resolve; only its own supertypes are missing. The start type is not
        // included unless a cycle leads back to it.
        LinkedHashSet<String> result = new LinkedHashSet<>();
        ArrayDeque<String> pending = new ArrayDeque<>();
        pending.add(internalName);
        while (!pending.isEmpty()) {
            resolve(pending.poll()).ifPresent(type -> {
                if (type.superName() != null && result.add(type.superName())) {
                    pending.add(type.superName());
                }
                type.interfaces().forEach(iface -> {
                    if (result.add(iface)) {
                        pending.add(iface);
                    }
                });
            });
        }
        return result;
    }

    /**
     * The first non-constructor public or protected method with this key found among the
     * supertypes.
     */
    public Optional<ApiMethod> findInheritedMethod(ApiClass owner, String key) {
        for (String supertype : supertypes(owner.name())) {
            // A supertype without the key maps to an empty Optional. The first match in
            // breadth-first order wins.
            Optional<ApiMethod> found = resolve(supertype)
                    .map(type -> type.methods().get(key))
                    .filter(m -> m.visibility().isApi() && !m.isConstructor());
            if (found.isPresent()) {
                return found;
            }
        }
        return Optional.empty();
    }

    /** The first public or protected field with this name and type found among the supertypes. */
    public Optional<ApiField> findInheritedField(ApiClass owner, String name, String descriptor) {
        for (String supertype : supertypes(owner.name())) {
            // Fields are keyed by name only, so the descriptor is checked separately.
            Optional<ApiField> found = resolve(supertype)
                    .map(type -> type.fields().get(name))
                    .filter(f -> f.descriptor().equals(descriptor) && f.visibility().isApi());
            if (found.isPresent()) {
                return found;
            }
        }
        return Optional.empty();
    }

    /**
     * Whether some class of this snapshot, other than {@code internalName} itself and its
     * subtypes, calls one of {@code internalName}'s methods through an interface call.
     */
    public boolean callsInterface(String internalName) {
        // The "#" suffix keeps a/Foo from matching calls recorded for a/FooBar. Calls made from
        // the type itself or from its subtypes do not count.
        return calledInterfaces.computeIfAbsent(internalName, name -> classes.values().stream()
                .filter(c -> c.calledInterfaceMethods().stream().anyMatch(cc -> cc.startsWith(name + "#")))
                .anyMatch(c -> !c.name().equals(name) && !supertypes(c.name()).contains(name)));
    }

    /**
     * Whether instances of {@code internalName} are handed in to this code: some class records a
     * {@code <service>} use of it, or an API member of an exported class takes it as a parameter.
     */
    public boolean acceptsAsParameter(String internalName) {
        return accepted.computeIfAbsent(internalName, name -> {
            // The trailing ';' keeps a/Foo from matching La/FooBar;. Contains also matches array
            // parameters such as [La/Foo;.
            String needle = "L" + name + ";";
            String service = name + "#<service>";
            // The service marker is searched in every class, not just exported ones, and
            // short-circuits the descriptor scan.
            if (classes.values().stream().anyMatch(c -> c.calledInterfaceMethods().contains(service))) {
                return true;
            }
            return exportedClasses().stream().anyMatch(c -> c.methods().values().stream()
                    .filter(m -> isApiMember(c, m.access()))
                    .anyMatch(m -> m.descriptor().substring(0, m.descriptor().indexOf(')')).contains(needle)));
        });
    }
}
