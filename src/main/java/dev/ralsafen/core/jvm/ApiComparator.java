/*
 * Compares a published and a current API snapshot and builds a compatibility report from the
 * differences. compare walks every exported published type. Each one is reported as removed or no
 * longer visible, or it is paired with its current counterpart and handed to a TypeComparison.
 * That comparison checks type modifiers and supertypes, then methods, newly inherited abstract
 * methods and fields, and appends to one shared change list. New exported types are added next,
 * and removals that the migration guide reads as renames are rewritten into moves. The list is
 * then filtered by the declared API, passed through the unstable-API markers, and changes in
 * packages that module-info does not export are accepted.
 */
package dev.ralsafen.core.jvm;

import dev.ralsafen.core.jvm.model.ApiClass;
import dev.ralsafen.core.jvm.model.ApiField;
import dev.ralsafen.core.jvm.model.ApiMethod;
import dev.ralsafen.core.jvm.model.ApiSnapshot;
import dev.ralsafen.core.jvm.model.KotlinSignature;
import dev.ralsafen.core.report.ApiChange;
import dev.ralsafen.core.report.ChangeKind;
import dev.ralsafen.core.report.CompatibilityReport;
import dev.ralsafen.core.report.Impact;
import dev.ralsafen.core.report.MigrationGuide;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Computes the API differences between two {@link ApiSnapshot}s.
 *
 * <p>Only exported classes and their API members are compared. Changes are then filtered by the
 * declared API, marked by the unstable-API markers, and accepted when their package is not
 * exported by <code>module-info</code>.
 */
public final class ApiComparator {
  /**
   * Used both to enrich the snapshots with outside types and to look up a type that vanished from
   * the current snapshot.
   */
  private final ClassPath classPath;
  /**
   * Applied to every change that survives the declared-API filter, before the module-export check.
   */
  private final UnstableApi unstable;
  /**
   * Decides which changes are kept at all; changes it does not cover are dropped from the report.
   */
  private final DeclaredApi declared;

  public ApiComparator() {
    // Every shorter constructor delegates down the chain and ends in the one that takes a
    // DeclaredApi.
    this(ClassPath.jdk());
  }

  public ApiComparator(final ClassPath classPath) {
    this(classPath, UnstableApi.DEFAULTS);
  }

  public ApiComparator(final ClassPath classPath, final Collection<String> unstableMarkers) {
    // Passes an empty declared-API list; what an empty DeclaredApi covers is decided inside
    // DeclaredApi.
    this(classPath, unstableMarkers, List.of());
  }

  public ApiComparator(
      final ClassPath classPath,
      final Collection<String> unstableMarkers,
      final Collection<String> api) {
    this(classPath, unstableMarkers, new DeclaredApi(api));
  }

  public ApiComparator(
      final ClassPath classPath,
      final Collection<String> unstableMarkers,
      final DeclaredApi declared) {
    this.classPath = classPath;
    this.unstable = new UnstableApi(unstableMarkers);
    this.declared = declared;
  }

  /**
   * The parameters are reassigned to their enriched versions, so every later step, including
   * TypeComparison, sees the snapshots that can resolve outside types.
   */
  public CompatibilityReport compare(ApiSnapshot published, ApiSnapshot current) {
    // withOutside hands the snapshot a lookup through the class path, so supertypes and exception
    // types outside the snapshot can be resolved.
    published = published.withOutside(classPath::find);
    current = current.withOutside(classPath::find);
    final var changes = new ArrayList<ApiChange>();

    // Each exported published type ends in exactly one outcome: compared as moved, reported
    // removed, reported as no longer visible, or compared with its current version.
    for (final var oldType : published.exportedClasses()) {
      final var newType = current.find(oldType.name());
      final var typeName = JavaNames.type(oldType.name());

      if (newType.isEmpty()) {
        // The type is gone from the snapshot. If the class path still provides it as an
        // exported class, compare its members against that one instead.
        final var moved = classPath.find(oldType.name()).filter(current::isExported);
        // The moved type comes from the class path rather than the current snapshot, yet it is
        // still compared as a normal type pair, so no removal is reported.
        if (moved.isPresent()) {
          new TypeComparison(published, current, oldType, moved.get(), changes).run();
          continue;
        }
        changes.add(
            classChange(
                ChangeKind.CLASS_REMOVED,
                oldType,
                oldType.kind() + " removed",
                Suggestions.removedClass(typeName)));
        continue;
      }
      // The type still exists but the current snapshot no longer exports it, so its members are
      // not compared.
      if (!current.isExported(newType.get())) {
        final var before = oldType.visibility().label();
        final var after = newType.get().visibility().label();
        changes.add(
            classChange(
                ChangeKind.CLASS_VISIBILITY_REDUCED,
                oldType,
                before.equals(after)
                    ? "no longer visible outside the library"
                    : ("no longer visible (" + before + " → " + after + ")"),
                Suggestions.reducedClassVisibility(typeName)));
        continue;
      }

      new TypeComparison(published, current, oldType, newType.get(), changes).run();
    }

    // A current type counts as new when the published snapshot lacks it, and also when the
    // published snapshot has it but does not export it.
    for (final var newType : current.exportedClasses()) {
      if (published.find(newType.name()).filter(published::isExported).isEmpty()) {
        changes.add(classChange(ChangeKind.CLASS_ADDED, newType, "new " + newType.kind(), null));
      }
    }

    // Effectively final copies are needed because the parameters were reassigned and the lambdas
    // below capture them.
    final var marked = published;
    final var now = current;
    // Renames are derived from the full, unfiltered change list, so a removal can be explained
    // even if the declared API later drops the matching addition.
    final var explained = explainMoves(changes, current);
    final var report =
        new CompatibilityReport(
            explained.stream().filter(change -> declared.covers(change, marked, now))
                .map(change -> notExported(unstable.apply(change, marked), marked))
                .toList());
    return report;
  }

  /**
   * Accepts a breaking or behavioral change whose package is not exported by the published
   * <code>module-info</code>, when the module declares any exports at all.
   */
  private static ApiChange notExported(ApiChange change, ApiSnapshot published) {
    // Returns the change untouched when it is already accepted, when it is neither breaking nor
    // behavioral, when module-info declares no exports, or when its package is exported;
    // isPackageExported receives the internal, slash-separated form of the type name.
    if (change.isAccepted()
        || !(change.impact().isBreaking() || change.impact() == Impact.BEHAVIOR)
        || published.moduleExports().isEmpty()
        || published.isPackageExported(change.type().replace('.', '/'))) {
      return change;
    }
    final var type = change.type();
    // The package is everything before the last dot; for example "com.acme.Outer$Inner" gives
    // "com.acme", and a name without a dot gives the empty default package.
    final var packageName =
        type.lastIndexOf('.') < 0 ? "" : type.substring(0, type.lastIndexOf('.'));
    return change.accepted(
        "package " + packageName + " is not exported by module-info: not API");
  }

  /**
   * Rewrites removed classes that the migration guide recognizes as renamed into moves, and
   * notes on removed supertypes when the type now implements the renamed one.
   */
  private static List<ApiChange> explainMoves(List<ApiChange> changes, ApiSnapshot current) {
    // The renames are keyed by binary type name, which is the form that classChange stores in each
    // change's type.
    final var renames = new HashMap<String, String>();
    MigrationGuide.typeRenames(new CompatibilityReport(changes))
        .forEach(rename -> renames.put(rename.from(), rename.to()));
    if (renames.isEmpty()) {
      // Without renames the original list is returned as is, not a copy.
      return changes;
    }
    final var byJavaName = new HashMap<String, String>();
    // The keys are rewritten with '.' for '$' so they can be matched against the supertype name
    // text that compareType writes into descriptions.
    renames.forEach((from, to) -> byJavaName.put(from.replace('$', '.'), to));
    final var prefix = "no longer extends/implements ";

    return changes.stream()
        .map(
            change -> {
              if (change.kind() == ChangeKind.CLASS_REMOVED && renames.containsKey(change.type())) {
                final var to = renames.get(change.type());
                // The description was built as kind + " removed" in compare, so stripping the
                // suffix gives back the kind, for example "interface".
                final var kind = change.description().replace(" removed", "");
                return change.moved(
                    to,
                    kind + " moved to " + to.replace('$', '.'),
                    Suggestions.movedClass(change.element(), to.replace('$', '.')));
              }
              if (change.kind() == ChangeKind.SUPERTYPE_REMOVED
                  && change.description().startsWith(prefix)) {
                // The text after the prefix is the supertype name as written by compareType,
                // looked up in the dot-form keys.
                final var to = byJavaName.get(change.description().substring(prefix.length()));
                if (to != null
                    && current.supertypes(change.type().replace('.', '/')).contains(to.replace('.', '/'))) {
                  return change.withDescription(
                      change.description() + " (moved to " + to.replace('$', '.') + ", which it implements now)");
                }
              }
              return change;
            })
        .toList();
  }

  private static ApiChange classChange(
      final ChangeKind kind, final ApiClass type, final String description, final String suggestion) {
    // Type-level changes carry no member name, descriptor or element.
    return new ApiChange(kind, type.binaryName(), null, null, null, description, suggestion);
  }

  /** Compares the members of one type pair, reporting into {@code changes}. */
  private static final class TypeComparison {
    private final ApiSnapshot published;
    private final ApiSnapshot current;
    private final ApiClass oldType;
    private final ApiClass newType;
    /**
     * Owned by compare; this class only appends to it.
     */
    private final List<ApiChange> changes;
    /**
     * Derived from the old type's name, so suggestions use the published name even when the type
     * moved.
     */
    private final String typeName;

    TypeComparison(
        ApiSnapshot published,
        ApiSnapshot current,
        ApiClass oldType,
        ApiClass newType,
        List<ApiChange> changes) {
      this.published = published;
      this.current = current;
      this.oldType = oldType;
      this.newType = newType;
      this.changes = changes;
      this.typeName = JavaNames.type(oldType.name());
    }

    void run() {
      // The order of these calls fixes the order of this type's changes in the report.
      compareType();
      compareMethods();
      compareInheritedAbstractMethods();
      compareFields();
    }

    /**
     * Reports abstract methods an extensible type newly inherits from its supertypes and that
     * neither version of the type declares itself.
     */
    private void compareInheritedAbstractMethods() {
      // By operator precedence this reads (concrete class) or (not extensible); only extensible
      // interfaces and abstract classes go on.
      if (!newType.isInterface() && !newType.isAbstract() || !current.isExtensible(newType)) {
        return;
      }
      // Keyed by method key, with each value pairing the declaring supertype's name with the
      // inherited method.
      final Map<String, Map.Entry<String, ApiMethod>> before = inheritedAbstract(published, oldType);
      inheritedAbstract(current, newType)
          .forEach(
              (key, inherited) -> {
                // Methods that were already inherited abstractly, or that either version declares
                // itself, are skipped here because compareMethods handles declared methods.
                if (before.containsKey(key)
                    || oldType.methods().containsKey(key)
                    || newType.methods().containsKey(key)) {
                  return;
                }
                final var method = inherited.getValue();
                addAbstractMethod(
                    method,
                    "new abstract method inherited from " + JavaNames.type(inherited.getKey()),
                    inherited.getKey());
              });
    }

    /**
     * Collects abstract API methods from all supertypes, keeping the first supertype that declares
     * each key, then drops those that some concrete method with the same name and arity covers.
     */
    private static Map<String, Map.Entry<String, ApiMethod>> inheritedAbstract(
        final ApiSnapshot api, final ApiClass type) {
      final var abstracts = new LinkedHashMap<String, Map.Entry<String, ApiMethod>>();
      final var implemented = new HashSet<String>();
      // The type's own concrete instance methods count as implementations.
      type.methods().values().stream()
          .filter(m -> !m.mustBeImplemented() && !m.isStatic())
          .forEach(m -> implemented.add(shape(m)));
      for (final var supertype : api.supertypes(type.name())) {
        api.resolve(supertype)
            .ifPresent(
                owner ->
                    owner.methods().values().forEach(
                        m -> {
                          // Static methods, constructors and non-API methods neither add abstract
                          // methods nor count as implementations.
                          if (m.isStatic() || m.isConstructor() || !m.visibility().isApi()) {
                            return;
                          }
                          if (m.mustBeImplemented()) {
                            // putIfAbsent keeps the first declaring supertype in the order of
                            // api.supertypes.
                            abstracts.putIfAbsent(m.key(), Map.entry(owner.name(), m));
                          } else {
                            // A concrete supertype method counts as an implementation by shape, so
                            // it can cover an abstract method that another supertype declares.
                            implemented.add(shape(m));
                          }
                        }));
      }
      // An abstract method counts as implemented when some concrete method has its name and arity.
      abstracts.values().removeIf(entry -> implemented.contains(shape(entry.getValue())));
      return abstracts;
    }

    private static String shape(final ApiMethod method) {
      // Only name and arity count; for example a method run with descriptor (ILjava/lang/String;)V
      // gives "run/2", so run(int, String) and run(long, Object) share a shape.
      return method.name() + "/" + Type.getArgumentTypes(method.descriptor()).length;
    }

    private void compareType() {
      // A kind change ends the type checks, so no modifier or supertype changes are reported for
      // that pair.
      if (!oldType.kind().equals(newType.kind())) {
        addType(
            ChangeKind.CLASS_KIND_CHANGED,
            "changed from " + oldType.kind() + " to " + newType.kind(),
            Suggestions.changedKind(typeName));
        return;
      }
      // A positive compareTo means the new visibility comes before the old one in the enum order,
      // which this code treats as reduced.
      if (oldType.visibility().compareTo(newType.visibility()) > 0) {
        addType(
            ChangeKind.CLASS_VISIBILITY_REDUCED,
            "visibility reduced ("
                + oldType.visibility().label()
                + " → "
                + newType.visibility().label()
                + ")",
            Suggestions.reducedClassVisibility(typeName));
      }
      // Making a type final only matters when the published type could be subclassed.
      if (!oldType.isFinal() && newType.isFinal() && published.isExtensible(oldType)) {
        addType(
            ChangeKind.CLASS_MADE_FINAL,
            "made final: subclasses stop working",
            Suggestions.madeFinal(typeName));
      }
      // Interfaces are skipped; only a concrete class that turns abstract is reported.
      if (!oldType.isInterface() && !oldType.isAbstract() && newType.isAbstract()) {
        addType(
            ChangeKind.CLASS_MADE_ABSTRACT,
            "made abstract: it can no longer be instantiated",
            Suggestions.madeAbstractClass(typeName));
      }
      if (!oldType.isDeprecated() && newType.isDeprecated()) {
        addType(ChangeKind.DEPRECATED, "marked @Deprecated", null);
      }

      final var newSupertypes = current.supertypes(newType.name());
      // Every published supertype except Object that the current type no longer has yields its own
      // change.
      for (final var supertype : published.supertypes(oldType.name())) {
        if (!supertype.equals("java/lang/Object") && !newSupertypes.contains(supertype)) {
          final var supertypeName = JavaNames.type(supertype);
          addType(
              ChangeKind.SUPERTYPE_REMOVED,
              "no longer extends/implements " + supertypeName,
              Suggestions.removedSupertype(supertypeName));
        }
      }
    }

    private void compareMethods() {
      // Both maps group methods by name and keep insertion order, so later output follows the
      // sorted order from apiMethods.
      final var removedByName = new LinkedHashMap<String, List<ApiMethod>>();
      final var addedByName = new LinkedHashMap<String, List<ApiMethod>>();

      for (final var oldMethod : apiMethods(published, oldType)) {
        // Methods are looked up by key, which is the name followed by the descriptor, as the
        // lookup in hasOverloadWithout shows.
        final var newMethod = newType.methods().get(oldMethod.key());
        if (newMethod == null) {
          // A method no longer declared here may still be inherited from a supertype.
          final var inherited = current.findInheritedMethod(newType, oldMethod.key());
          // The method is still reachable through a supertype but its static flag flipped, which
          // callers notice.
          if (inherited.isPresent() && inherited.get().isStatic() != oldMethod.isStatic()) {
            addMethod(
                ChangeKind.METHOD_STATIC_CHANGED,
                oldMethod,
                (oldMethod.isStatic() ? "no longer static" : "made static")
                    + " (now inherited from a supertype)",
                Suggestions.changedStatic(method(oldMethod)));
            continue;
          }
          // An inherited method with the same static flag counts as unchanged, so nothing is
          // reported.
          if (inherited.isEmpty()) {
            // An inherited method with the same parameters but another return type.
            final var sameParameters = inheritedWithSameParameters(oldMethod);
            // Constructors are never matched this way, since they are not inherited.
            if (sameParameters.isPresent() && !oldMethod.isConstructor()) {
              final var owner = sameParameters.get().getKey();
              final var moved = sameParameters.get().getValue();
              addMethod(
                  ChangeKind.METHOD_RETURN_TYPE_CHANGED,
                  oldMethod,
                  "return type changed from "
                      + JavaNames.returnType(oldMethod)
                      + " to "
                      + JavaNames.returnType(moved)
                      + " (now inherited from "
                      + JavaNames.type(owner)
                      + ")",
                  Suggestions.changedReturnType(method(oldMethod), JavaNames.returnType(oldMethod)));
              continue;
            }
            // Methods that are really gone are collected by name so they can be paired with
            // additions below.
            removedByName.computeIfAbsent(oldMethod.name(), name -> new ArrayList<>()).add(oldMethod);
          }
          continue;
        }
        // A declaration that remains but is no longer API counts as reduced visibility.
        if (!current.isApiMember(newType, newMethod.access())) {
          addMethod(
              ChangeKind.METHOD_VISIBILITY_REDUCED,
              oldMethod,
              "no longer API ("
                  + oldMethod.visibility().label()
                  + " → "
                  + newMethod.visibility().label()
                  + ")",
              Suggestions.reducedMethodVisibility(method(oldMethod)));
          continue;
        }
        // Only methods present and still API in both versions get a detailed comparison.
        compareMethod(oldMethod, newMethod);
      }

      for (final var newMethod : apiMethods(current, newType)) {
        final var oldMethod = oldType.methods().get(newMethod.key());
        // A method that existed but was not API in the published version counts as newly added.
        if (oldMethod == null || !published.isApiMember(oldType, oldMethod.access())) {
          addedByName.computeIfAbsent(newMethod.name(), name -> new ArrayList<>()).add(newMethod);
        }
      }

      removedByName.forEach(
          (name, removedList) -> {
            // Copies are taken so that pairing can remove entries without changing the grouped
            // lists.
            final var removed = new ArrayList<>(removedList);
            final var added = new ArrayList<>(addedByName.getOrDefault(name, List.of()));

            // Pair removed and added methods with the same parameter types first; each pair
            // is a changed signature.
            final Iterator<ApiMethod> it = removed.iterator();
            while (it.hasNext()) {
              final var candidate = it.next();
              final var same = added.stream().filter(candidate::sameParameters).toList();
              // A pair is formed only when the match is unique in both directions; for example
              // removed foo(int):void and added foo(int):long become a return type change, but two
              // removed foo(int) variants with different returns are left unpaired.
              if (same.size() == 1
                  && removed.stream().filter(other -> other.sameParameters(same.get(0))).count() == 1L) {
                reportChangedSignature(candidate, same.get(0));
                added.remove(same.get(0));
                it.remove();
              }
            }

            // Unpaired additions go back into addedByName and are reported as added at the end.
            if (added.isEmpty()) {
              addedByName.remove(name);
            } else {
              addedByName.put(name, added);
            }
            if (removed.isEmpty()) {
              return;
            }
            // A single remaining removal and addition with one name are read as a changed
            // signature; for example foo(int) becoming foo(long).
            if (removed.size() == 1 && added.size() == 1) {
              reportChangedSignature(removed.get(0), added.get(0));
              addedByName.remove(name);
            } else {
              // Overloads: removed ones are real removals; added ones stay as new overloads.
              removed.forEach(method -> addMethod(
                  ChangeKind.METHOD_REMOVED,
                  method,
                  "removed",
                  Suggestions.removedMethod(method(method))));
            }
          });

      // Names with no removals were never touched above, so all their methods are reported as
      // added here.
      addedByName.values().stream().flatMap(List::stream).forEach(this::reportAddedMethod);
    }

    /**
     * The first API method of a supertype with the name and parameter types of {@code
     * oldMethod}, together with the name of the supertype declaring it.
     */
    private Optional<Map.Entry<String, ApiMethod>> inheritedWithSameParameters(
        final ApiMethod oldMethod) {
      // Supertypes are searched in the order that current.supertypes returns them, and the first
      // match wins.
      for (final var supertype : current.supertypes(newType.name())) {
        final var found =
            current
                .resolve(supertype)
                .flatMap(
                    owner ->
                        owner.methods().values().stream()
                            .filter(
                                m ->
                                    m.name().equals(oldMethod.name())
                                        && m.sameParameters(oldMethod)
                                        && m.visibility().isApi()
                                        && !m.isConstructor())
                            .findFirst()
                            .map(m -> Map.entry(owner.name(), m)));
        if (found.isPresent()) {
          return found;
        }
      }
      return Optional.empty();
    }

    private void reportChangedSignature(final ApiMethod oldMethod, final ApiMethod newMethod) {
      // With equal parameter types the methods can only differ in return type, since the key
      // includes the whole descriptor.
      if (oldMethod.sameParameters(newMethod)) {
        addMethod(
            ChangeKind.METHOD_RETURN_TYPE_CHANGED,
            oldMethod,
            "return type changed from "
                + JavaNames.returnType(oldMethod)
                + " to "
                + JavaNames.returnType(newMethod),
            Suggestions.changedReturnType(method(oldMethod), JavaNames.returnType(oldMethod)));
      } else {
        addMethod(
            ChangeKind.METHOD_SIGNATURE_CHANGED,
            oldMethod,
            "signature changed to " + method(newMethod),
            Suggestions.changedSignature(method(oldMethod), method(newMethod)));
      }
    }

    private void reportAddedMethod(final ApiMethod method) {
      // An abstract addition only breaks code when outside types can extend the current type;
      // otherwise it is a plain addition.
      if (method.mustBeImplemented() && current.isExtensible(newType)) {
        addAbstractMethod(method, "new abstract method", newType.name());
      } else {
        addMethod(
            ChangeKind.METHOD_ADDED,
            method,
            method.isConstructor() ? "new constructor" : "new method",
            null);
      }
    }

    /**
     * Every check below is independent, so one method can produce several changes.
     */
    private void compareMethod(final ApiMethod oldMethod, final ApiMethod newMethod) {
      final var name = method(oldMethod);

      if (oldMethod.visibility().compareTo(newMethod.visibility()) > 0) {
        addMethod(
            ChangeKind.METHOD_VISIBILITY_REDUCED,
            oldMethod,
            "visibility reduced ("
                + oldMethod.visibility().label()
                + " → "
                + newMethod.visibility().label()
                + ")",
            Suggestions.reducedMethodVisibility(name));
      }
      if (oldMethod.isStatic() != newMethod.isStatic()) {
        addMethod(
            ChangeKind.METHOD_STATIC_CHANGED,
            oldMethod,
            newMethod.isStatic() ? "made static" : "no longer static",
            Suggestions.changedStatic(name));
      }
      // Only instance methods that are not constructors and live in an extensible type can be
      // overridden, so only they can break by becoming final.
      if (!oldMethod.isFinal()
          && newMethod.isFinal()
          && !newMethod.isStatic()
          && !oldMethod.isConstructor()
          && current.isExtensible(newType)) {
        addMethod(
            ChangeKind.METHOD_MADE_FINAL,
            oldMethod,
            "made final: overriding subclasses stop working",
            Suggestions.madeFinal(name));
      }
      // Extensibility is judged on the published type, since that is what existing subclasses were
      // compiled against.
      if (!oldMethod.mustBeImplemented() && newMethod.mustBeImplemented()
          && published.isExtensible(oldType)) {
        addMethod(
            ChangeKind.METHOD_MADE_ABSTRACT,
            oldMethod,
            "made abstract",
            Suggestions.madeAbstractMethod(name));
      }
      // A generic change is suppressed when it only widens for callers of a method that cannot be
      // overridden, or when it only adds type arguments to raw types.
      if (genericsChanged(oldMethod.signature(), newMethod.signature())
          && !onlyWidensForCallers(oldMethod, newMethod)
          && !onlyParameterizesRawTypes(oldMethod, newMethod)) {
        addMethod(
            ChangeKind.GENERIC_SIGNATURE_CHANGED,
            oldMethod,
            "generic types changed: "
                + GenericSignatures.toJava(oldMethod.name(), oldMethod.signature())
                + " → "
                + GenericSignatures.toJava(newMethod.name(), newMethod.signature()),
            Suggestions.changedGenerics(name));
      }

      // Exceptions and Kotlin metadata run after the modifier and generics checks and before the
      // deprecation check.
      compareExceptions(oldMethod, newMethod);
      compareKotlin(oldMethod, newMethod);

      if (!oldMethod.isDeprecated() && newMethod.isDeprecated()) {
        addMethod(ChangeKind.DEPRECATED, oldMethod, "marked @Deprecated", null);
      }
    }

    /**
     * Reports checked exceptions added to or removed from the throws clause. Exceptions that are
     * subtypes of ones already declared do not count. For overridable methods, a declaration
     * that is no longer covered by the new clause is reported as well.
     */
    private void compareExceptions(final ApiMethod oldMethod, final ApiMethod newMethod) {
      // Exceptions whose checked status cannot be determined are reported separately and left out
      // of both lists below.
      noteUnclassified(oldMethod, newMethod);
      final var oldChecked = checked(oldMethod, published);
      final var newChecked = checked(newMethod, current);
      // An exception that is a subtype of one already declared is not new; for example old throws
      // IOException and new throws FileNotFoundException adds nothing, if the classifier finds the
      // subtype link.
      final var added =
          newChecked.stream()
              .filter(exception -> !oldChecked.contains(exception))
              .filter(
                  exception ->
                      oldChecked.stream()
                          .noneMatch(old -> ExceptionClassifier.isSubtype(exception, old, current)))
              .toList();
      // Removal needs the exception to be unrelated to every kept one in both directions, so
      // replacing IOException with FileNotFoundException is not a removal here.
      final var removed =
          oldChecked.stream()
              .filter(exception -> !newChecked.contains(exception))
              .filter(
                  exception ->
                      newChecked.stream()
                          .noneMatch(
                              kept ->
                                  ExceptionClassifier.isSubtype(kept, exception, current)
                                      || ExceptionClassifier.isSubtype(exception, kept, current)))
              .toList();
      if (!added.isEmpty()) {
        addMethod(
            ChangeKind.CHECKED_EXCEPTION_ADDED,
            oldMethod,
            "now declares throws " + names(added),
            Suggestions.addedCheckedException(method(oldMethod)));
      }
      if (!removed.isEmpty()) {
        addMethod(
            ChangeKind.CHECKED_EXCEPTION_REMOVED,
            oldMethod,
            "no longer declares throws " + names(removed),
            Suggestions.removedCheckedException(method(oldMethod)));
        // Returning here keeps the narrowing check below from reporting the same exceptions a
        // second time.
        return;
      }
      final var overridable =
          !newMethod.isStatic()
              && !newMethod.isFinal()
              && !newMethod.isConstructor()
              && current.isExtensible(newType);
      if (overridable) {
        // Narrowing catches what the removed list skips: in the IOException to
        // FileNotFoundException example, IOException is not a subtype of FileNotFoundException, so
        // overrides that throw IOException stop compiling.
        final var narrowed =
            oldChecked.stream()
                .filter(
                    exception ->
                        newChecked.stream()
                            .noneMatch(
                                kept ->
                                    ExceptionClassifier.isSubtype(exception, kept, current)))
                .toList();
        if (!narrowed.isEmpty()) {
          addMethod(
              ChangeKind.CHECKED_EXCEPTION_REMOVED,
              oldMethod,
              "no longer declares throws "
                  + names(narrowed)
                  + ": overrides in subclasses that declare it stop compiling",
              Suggestions.narrowedCheckedException(method(oldMethod)));
        }
      }
    }

    private void noteUnclassified(final ApiMethod oldMethod, final ApiMethod newMethod) {
      // Maps each exception that appears in only one version to the snapshot where it should be
      // classified: added ones to current, dropped ones to published.
      final var changed = new LinkedHashMap<String, ApiSnapshot>();
      newMethod.exceptions().stream()
          .filter(exception -> !oldMethod.exceptions().contains(exception))
          .forEach(exception -> changed.put(exception, current));
      oldMethod.exceptions().stream()
          .filter(exception -> !newMethod.exceptions().contains(exception))
          .forEach(exception -> changed.put(exception, published));
      changed.forEach(
          (exception, api) -> {
            // An empty result means the classifier could not tell checked from unchecked.
            if (ExceptionClassifier.isChecked(exception, api).isEmpty()) {
              final var missing =
                  ExceptionClassifier.missingAncestor(exception, api)
                      .map(name -> name.equals(exception) ? "the class" : JavaNames.type(name))
                      .orElse("its superclass");
              // An identity comparison is enough because the map values are exactly these two
              // snapshot references.
              final var added = api == current;
              addMethod(
                  ChangeKind.EXCEPTION_NOT_CLASSIFIED,
                  oldMethod,
                  (added ? "now declares" : "no longer declares") + " throws "
                      + JavaNames.type(exception) + ", but whether it is a checked exception "
                      + "is unknown: " + missing + " is not on the class path",
                  "Make sure the module's dependencies are imported in the IDE, then run the "
                      + "check again.");
            }
          });
    }

    private void compareFields() {
      // Fields are matched by name only, so a field whose type changed is still the same field.
      for (final var oldField : apiFields(published, oldType)) {
        final var newField = newType.fields().get(oldField.name());
        final var fieldName = typeName + "." + oldField.name();
        if (newField == null) {
          // A field still inherited with the same name and type is not removed.
          if (current.findInheritedField(newType, oldField.name(), oldField.descriptor()).isEmpty()) {
            addField(
                ChangeKind.FIELD_REMOVED, oldField, "removed", Suggestions.removedField(fieldName));
          }
          continue;
        }
        // A type change ends the checks for this field, so no modifier changes are reported with
        // it.
        if (!newField.descriptor().equals(oldField.descriptor())) {
          addField(
              ChangeKind.FIELD_TYPE_CHANGED,
              oldField,
              "type changed from "
                  + JavaNames.descriptorType(oldField.descriptor())
                  + " to "
                  + JavaNames.descriptorType(newField.descriptor()),
              Suggestions.changedFieldType(fieldName));
          continue;
        }
        // A field that is no longer API is reported as reduced visibility even when its own
        // visibility label did not change.
        if (!current.isApiMember(newType, newField.access())
            || oldField.visibility().compareTo(newField.visibility()) > 0) {
          addField(
              ChangeKind.FIELD_VISIBILITY_REDUCED,
              oldField,
              "visibility reduced ("
                  + oldField.visibility().label()
                  + " → "
                  + newField.visibility().label()
                  + ")",
              Suggestions.changedFieldModifiers(fieldName));
          continue;
        }
        if (!oldField.isFinal() && newField.isFinal()) {
          addField(
              ChangeKind.FIELD_MADE_FINAL,
              oldField,
              "made final: code that assigns it stops working",
              Suggestions.changedFieldModifiers(fieldName));
        }
        if (oldField.isStatic() != newField.isStatic()) {
          addField(
              ChangeKind.FIELD_STATIC_CHANGED,
              oldField,
              newField.isStatic() ? "made static" : "no longer static",
              Suggestions.changedFieldModifiers(fieldName));
        }
        if (genericsChanged(oldField.signature(), newField.signature())) {
          addField(
              ChangeKind.GENERIC_SIGNATURE_CHANGED,
              oldField,
              "generic type changed: "
                  + GenericSignatures.toJava(oldField.name(), oldField.signature())
                  + " → "
                  + GenericSignatures.toJava(newField.name(), newField.signature()),
              Suggestions.changedFieldType(fieldName));
        }
        // Only a change between two constant values is reported; a field that gains or loses a
        // constant value is not reported here.
        if (oldField.constantValue() != null
            && newField.constantValue() != null
            && !Objects.equals(oldField.constantValue(), newField.constantValue())) {
          addField(
              ChangeKind.CONSTANT_VALUE_CHANGED,
              oldField,
              "constant value changed from "
                  + literal(oldField.constantValue())
                  + " to "
                  + literal(newField.constantValue()),
              Suggestions.changedConstant(fieldName));
        }
        if (!oldField.isDeprecated() && newField.isDeprecated()) {
          addField(ChangeKind.DEPRECATED, oldField, "marked @Deprecated", null);
        }
      }

      for (final var newField : apiFields(current, newType)) {
        final var oldField = oldType.fields().get(newField.name());
        // A field that existed but was not API before counts as new, just like the methods.
        if (oldField == null || !published.isApiMember(oldType, oldField.access())) {
          addField(
              ChangeKind.FIELD_ADDED,
              newField,
              newType.isEnum() && newField.is(Opcodes.ACC_ENUM) ? "new enum constant" : "new field",
              null);
        }
      }
    }

    /**
     * Compares the Kotlin metadata of a method: parameter names, default values and
     * nullability, and the removal of the {@code name$default} bridge when defaults were
     * replaced by overloads.
     */
    private void compareKotlin(final ApiMethod oldMethod, final ApiMethod newMethod) {
      final var before = oldMethod.kotlin();
      final var after = newMethod.kotlin();
      // Without Kotlin metadata on both sides, or with a different parameter count, the Kotlin
      // checks are skipped; the other method checks still run.
      if (before == null || after == null || before.parameters().size() != after.parameters().size()) {
        return;
      }
      // The flag is shared instance state, so it is reset for each method before
      // compareKotlinParameters can set it.
      reportedDefaults = false;
      compareKotlinParameters(oldMethod, newMethod, before, after);
      // The method-level bridge report is made only when no per-parameter default loss was
      // reported, so the same break is not reported twice.
      if (!reportedDefaults && defaultBridgeRemoved(before, after) && before.inline()) {
        // Callers of an inline function inlined the $default call, so only a note.
        changes.add(
            new ApiChange(
                ChangeKind.DEFAULT_VALUE_REMOVED,
                oldType.binaryName(),
                oldMethod.name(),
                oldMethod.descriptor(),
                method(oldMethod),
                "default values replaced by overloads: the published function was inline, so " +
                    "Kotlin code compiled against it inlined " + oldMethod.name() + "$default " +
                    "and keeps working; only reflective or bytecode-level calls to " +
                    oldMethod.name() + "$default fail",
                null)
            .withImpact(Impact.NOTE));
      } else if (!reportedDefaults && defaultBridgeRemoved(before, after)) {
        // For a function that was not inline, compiled Kotlin callers link against the $default
        // method, so its loss is binary breaking.
        changes.add(
            new ApiChange(
                ChangeKind.DEFAULT_VALUE_REMOVED,
                oldType.binaryName(),
                oldMethod.name(),
                oldMethod.descriptor(),
                method(oldMethod),
                "default values replaced by overloads: Kotlin code compiled against the " +
                    "published version calls " + oldMethod.name() + "$default, which no longer " +
                    "exists (NoSuchMethodError)",
                Suggestions.removedDefaultBridge(method(oldMethod)))
            .withImpact(Impact.BINARY_BREAKING));
      }
    }

    private static boolean defaultBridgeRemoved(
        final KotlinSignature before, final KotlinSignature after) {
      // True when at least one old parameter had a default and no new parameter has one.
      return before.parameters().stream().anyMatch(p -> p.hasDefault())
          && after.parameters().stream().noneMatch(p -> p.hasDefault());
    }

    /**
     * {@code true} when the new type declares an API overload of {@code method} without the
     * JVM parameter that corresponds to Kotlin parameter {@code index}.
     */
    private boolean hasOverloadWithout(final ApiMethod method, final int index) {
      // Example: a descriptor (ILjava/lang/String;)V with two Kotlin parameters gives offset 0, so
      // index 1 removes String and the lookup becomes name + "(I)V".
      final var arguments =
          new ArrayList<>(List.of(Type.getArgumentTypes(method.descriptor())));
      // JVM parameters in front of the Kotlin ones.
      final var offset = arguments.size() - method.kotlin().parameters().size();
      // A suspend function has a trailing Continuation parameter that Kotlin does not list.
      final var continuation = method.descriptor().contains("Lkotlin/coroutines/Continuation;)");
      final var jvmIndex = index + offset - (continuation ? 1 : 0);
      // An index outside the argument list means no overload can be derived, so the default loss
      // is treated as not covered.
      if (jvmIndex < 0 || jvmIndex >= arguments.size()) {
        return false;
      }
      arguments.remove(jvmIndex);
      final var descriptor =
          Type.getMethodDescriptor(
              Type.getReturnType(method.descriptor()),
              arguments.toArray(Type[]::new));
      // The overload must keep the same return type and must be API in the new type.
      final var overload = newType.methods().get(method.name() + descriptor);
      return overload != null && current.isApiMember(newType, overload.access());
    }

    /**
     * Set by compareKotlinParameters when a per-parameter default loss is reported, and read by
     * compareKotlin right after it returns.
     */
    private boolean reportedDefaults;

    private void compareKotlinParameters(
        final ApiMethod oldMethod,
        final ApiMethod newMethod,
        final KotlinSignature before,
        final KotlinSignature after) {
      final var name = method(oldMethod);
      final var overridable =
          !newMethod.isStatic()
              && !newMethod.isFinal()
              && !newMethod.isConstructor()
              && current.isExtensible(newType);

      // Indices line up because compareKotlin only calls this when both parameter lists have the
      // same size.
      for (var i = 0; i < before.parameters().size(); i++) {
        final var oldParameter = before.parameters().get(i);
        final var newParameter = after.parameters().get(i);
        if (!oldParameter.name().equals(newParameter.name())) {
          addMethod(
              ChangeKind.PARAMETER_RENAMED,
              oldMethod,
              "parameter "
                  + oldParameter.name()
                  + " renamed to "
                  + newParameter.name()
                  + ": Kotlin calls with named arguments stop compiling",
              Suggestions.renamedKotlinParameter(name, oldParameter.name()));
        }
        // A lost default not replaced by an overload breaks calls that omit the parameter;
        // it is binary breaking when the $default bridge is gone as well.
        if (oldParameter.hasDefault() && !newParameter.hasDefault()
            && !hasOverloadWithout(newMethod, i)) {
          final var change =
              new ApiChange(
                  ChangeKind.DEFAULT_VALUE_REMOVED,
                  oldType.binaryName(),
                  oldMethod.name(),
                  oldMethod.descriptor(),
                  name,
                  "parameter "
                      + newParameter.name()
                      + " no longer has a default value: calls that omit it stop compiling"
                      + (defaultBridgeRemoved(before, after)
                          ? ", and compiled calls that used it fail with NoSuchMethodError"
                          : ""),
                  Suggestions.removedDefault(newParameter.name()));
          // The change keeps its default impact unless the $default bridge is gone too, in which
          // case it becomes binary breaking.
          changes.add(defaultBridgeRemoved(before, after)
              ? change.withImpact(Impact.BINARY_BREAKING)
              : change);
          reportedDefaults = true;
        }
        // Nullability is a Boolean where null means unknown, so unknown on either side reports
        // nothing.
        if (Boolean.TRUE.equals(oldParameter.nullable()) && Boolean.FALSE.equals(newParameter.nullable())) {
          addMethod(
              ChangeKind.NULLABILITY_CHANGED,
              oldMethod,
              "parameter " + newParameter.name() + " no longer accepts null",
              Suggestions.parameterNoLongerNullable(newParameter.name()));
        } else if (overridable
            && Boolean.FALSE.equals(oldParameter.nullable())
            && Boolean.TRUE.equals(newParameter.nullable())) {
          addMethod(
              ChangeKind.NULLABILITY_CHANGED,
              oldMethod,
              "parameter " + newParameter.name() + " is now nullable: overrides in subclasses no longer match",
              Suggestions.overridableNullability(name));
        }
      }

      // A return that becomes nullable breaks Kotlin callers, so it is always reported; the
      // reverse only breaks overrides and is reported only when the method is overridable.
      if (Boolean.FALSE.equals(before.returnsNullable()) && Boolean.TRUE.equals(after.returnsNullable())) {
        addMethod(
            ChangeKind.NULLABILITY_CHANGED,
            oldMethod,
            "may now return null: Kotlin callers stop compiling",
            Suggestions.nowReturnsNull(name));
      } else if (overridable
          && Boolean.TRUE.equals(before.returnsNullable())
          && Boolean.FALSE.equals(after.returnsNullable())) {
        addMethod(
            ChangeKind.NULLABILITY_CHANGED,
            oldMethod,
            "no longer returns null: overrides in subclasses that return null no longer match",
            Suggestions.overridableNullability(name));
      }
    }

    private boolean genericsChanged(final String oldSignature, final String newSignature) {
      // A missing signature on either side is never treated as a generic change.
      if (oldSignature == null || newSignature == null) {
        return false;
      }
      try {
        // Signatures are normalized together with their class signatures, since those provide the
        // type parameters they refer to.
        return !Objects.equals(
            GenericSignatures.normalize(oldSignature, oldType.signature()),
            GenericSignatures.normalize(newSignature, newType.signature()));
      } catch (final RuntimeException malformed) {
        // If either signature cannot be normalized, the raw strings are compared instead.
        return !oldSignature.equals(newSignature);
      }
    }

    /** A generic change that only widens for callers counts only if the method can be overridden. */
    private boolean onlyWidensForCallers(final ApiMethod oldMethod, final ApiMethod newMethod) {
      // Only methods that cannot be overridden may have a caller-widening change suppressed.
      final boolean cannotBeOverridden =
          newMethod.isStatic()
              || newMethod.isFinal()
              || newMethod.isConstructor()
              || !current.isExtensible(newType);
      try {
        return cannotBeOverridden
            && GenericSignatures.onlyWidensForCallers(
                oldMethod.signature(),
                oldType.signature(),
                newMethod.signature(),
                newType.signature());
      } catch (final RuntimeException malformed) {
        // If parsing fails, the change is not suppressed and stays reported.
        return false;
      }
    }

    private boolean onlyParameterizesRawTypes(final ApiMethod oldMethod, final ApiMethod newMethod) {
      try {
        return GenericSignatures.onlyParameterizesRawTypes(
            oldMethod.signature(), oldType.signature(), newMethod.signature(), newType.signature());
      } catch (final RuntimeException malformed) {
        // As with widening, a parse failure means the generic change is reported.
        return false;
      }
    }

    private List<ApiMethod> apiMethods(final ApiSnapshot api, final ApiClass type) {
      // Sorting by key gives the report a stable order across runs.
      return type.methods().values().stream()
          .filter(method -> api.isApiMember(type, method.access()))
          .sorted(Comparator.comparing(ApiMethod::key))
          .toList();
    }

    private List<ApiField> apiFields(final ApiSnapshot api, final ApiClass type) {
      // Sorting by name gives the fields the same stable order.
      return type.fields().values().stream()
          .filter(field -> api.isApiMember(type, field.access()))
          .sorted(Comparator.comparing(ApiField::name))
          .toList();
    }

    private static List<String> checked(final ApiMethod method, final ApiSnapshot api) {
      // Exceptions with unknown status count as unchecked here; noteUnclassified reports them
      // instead.
      return method.exceptions().stream()
          .filter(exception -> ExceptionClassifier.isChecked(exception, api).orElse(false))
          .toList();
    }

    private static String names(final List<String> internalNames) {
      return internalNames.stream().map(JavaNames::type).collect(Collectors.joining(", "));
    }

    private static String literal(final Object value) {
      // Strings are quoted so the description shows them as literals; every other value uses
      // String.valueOf.
      return value instanceof String text ? "\"" + text + "\"" : String.valueOf(value);
    }

    private String method(final ApiMethod method) {
      // Methods are always named against the old type's name, including methods taken from the new
      // type.
      return JavaNames.method(method, oldType.name());
    }

    private void addAbstractMethod(final ApiMethod method, final String description, final String declaringType) {
      final var suggestion = Suggestions.addedAbstractMethod(method(method), newType.kind());
      // An interface the library both calls and accepts as a parameter is a callback:
      // implementations compiled against the published version fail at run time.
      final var callback =
          newType.isInterface()
              && (current.callsInterface(newType.name())
                  || current.callsInterface(declaringType)
                  || published.callsInterface(oldType.name()))
              && (current.acceptsAsParameter(newType.name())
                  || current.acceptsAsParameter(declaringType)
                  || published.acceptsAsParameter(oldType.name()));
      if (!callback) {
        // A non-callback addition keeps the impact that ApiChange gives by default.
        addMethod(
            ChangeKind.ABSTRACT_METHOD_ADDED,
            method,
            description + ": implementations/subclasses of the " + newType.kind() + " stop compiling",
            suggestion);
        return;
      }
      changes.add(
          new ApiChange(
                  ChangeKind.ABSTRACT_METHOD_ADDED,
                  oldType.binaryName(),
                  method.name(),
                  method.descriptor(),
                  method(method),
                  description
                      + " on an interface the library calls itself: implementations stop "
                      + "compiling, and those compiled against the published version throw "
                      + "AbstractMethodError when it is called",
                  suggestion)
              .withImpact(Impact.BINARY_BREAKING));
    }

    private void addType(final ChangeKind kind, final String description, final String suggestion) {
      // Every change from this class is filed under the old type's binary name, even when it
      // concerns a member of the new type.
      changes.add(new ApiChange(kind, oldType.binaryName(), null, null, null, description, suggestion));
    }

    private void addMethod(
        final ChangeKind kind, final ApiMethod method, final String description, final String suggestion) {
      changes.add(
          new ApiChange(
              kind,
              oldType.binaryName(),
              method.name(),
              method.descriptor(),
              method(method),
              description,
              suggestion));
    }

    private void addField(
        final ChangeKind kind, final ApiField field, final String description, final String suggestion) {
      // For fields, the element shown is just the field name, not a full signature.
      changes.add(
          new ApiChange(
              kind,
              oldType.binaryName(),
              field.name(),
              field.descriptor(),
              field.name(),
              description,
              suggestion));
    }
  }
}
