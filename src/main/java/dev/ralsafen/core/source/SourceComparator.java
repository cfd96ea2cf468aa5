/*
 * Compares a published and a current API snapshot declaration by declaration and turns each
 * difference into a finding that pairs a classified ApiChange with the two declarations it came
 * from. compare builds a fresh Comparison, whose run makes two passes: one over published
 * declarations (removed, hidden or changed) and one over current declarations (additions). Every
 * classifier funnels into add, which drops repeats, derives the impact and computes the owner and
 * member strings, so the findings list and the seen-key set are the only state the passes share.
 * Messages and suggested fixes vary with the ecosystem of the current snapshot, and report then
 * flattens findings into a CompatibilityReport.
 */
package dev.ralsafen.core.source;

import dev.ralsafen.core.report.ApiChange;
import dev.ralsafen.core.report.ChangeKind;
import dev.ralsafen.core.report.CompatibilityReport;
import dev.ralsafen.core.report.Impact;
import dev.ralsafen.core.source.model.Declaration;
import dev.ralsafen.core.source.model.Ecosystem;
import dev.ralsafen.core.source.model.Flag;
import dev.ralsafen.core.source.model.Kind;
import dev.ralsafen.core.source.model.Param;
import dev.ralsafen.core.source.model.SourceApi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Compares two {@link SourceApi} snapshots (published baseline vs current),
 * reporting API changes per language convention. Every finding carries the
 * declarations it was found on; the published one is null for additions and
 * the current one is null for removals.
 */
public final class SourceComparator {

    /** A classified change with the snapshots' declarations that produced it. */
    public record Finding(ApiChange change, Declaration published, Declaration current) {}

    /** Collects the changes of the findings into a report. */
    public static CompatibilityReport report(List<Finding> findings) {
        // Keeps the findings' order and drops the published and current declarations, so the
        // report holds only the changes.
        return new CompatibilityReport(findings.stream().map(Finding::change).toList());
    }

    /**
     * A new Comparison per call keeps each call's findings and seen-key set separate; the result
     * lists published-side findings first, then additions.
     */
    public List<Finding> compare(SourceApi published, SourceApi current) {
        return new Comparison(published, current).run();
    }

    /**
     * Holds the state of one comparison: both snapshots, the accumulated findings and the keys
     * already reported.
     */
    private static final class Comparison {
        private final SourceApi published;
        private final SourceApi current;
        /**
         * Only the current snapshot's ecosystem is read; it selects every language-specific rule
         * and message below.
         */
        private final Ecosystem ecosystem;
        private final List<Finding> findings = new ArrayList<>();
        /**
         * Keys are file, offset, change kind and description joined with colons, checked in add so
         * an identical change on the same declaration is recorded once.
         */
        private final Set<String> reported = new HashSet<>();

        Comparison(SourceApi published, SourceApi current) {
            this.published = published;
            this.current = current;
            this.ecosystem = current.ecosystem();
        }

        /**
         * The published pass must cover removals, hidden declarations and in-place changes before
         * the current pass, which then only has to find what is new.
         */
        List<Finding> run() {
            for (Declaration old : published.all()) {
                // A declaration that was not exported in the baseline cannot break users, so it is
                // skipped. Members of a container that was removed, hidden or changed kind are
                // skipped too, and only the container is reported.
                if (!published.isExported(old) || containerChanged(old)) {
                    continue; // only the outermost changed container is reported
                }
                // Declarations are matched across snapshots by id alone, so a rename shows up as
                // one removal plus one addition.
                var now = current.find(old.id());
                if (now.isEmpty()) {
                    removed(old);
                } else if (!current.isExported(now.get())) {
                    hidden(old, now.get());
                } else {
                    changed(old, now.get());
                }
            }
            // The second pass only reports additions: exported now and not exported under the same
            // id in the baseline. A declaration that existed but was unexported before therefore
            // counts as added.
            for (Declaration now : current.all()) {
                if (!current.isExported(now)
                        || published.find(now.id()).filter(published::isExported).isPresent()) {
                    continue;
                }
                // A member is only reported as added when its container existed, exported, with
                // the same kind in the baseline; a new container is reported by its own addition,
                // and a kind change by the first pass.
                var container = current.find(now.container());
                if (container.isPresent()) {
                    var before = published.find(now.container()).filter(published::isExported);
                    if (before.isEmpty() || before.get().kind() != container.get().kind()) {
                        continue; // the container change is reported instead
                    }
                    addedMember(container.get(), before.get(), now);
                } else {
                    // A top-level addition with no container in the current snapshot; types,
                    // callables and everything else map to class, method and field additions.
                    ChangeKind kind = now.kind().isType() ? ChangeKind.CLASS_ADDED
                            : now.isCallable() ? ChangeKind.METHOD_ADDED : ChangeKind.FIELD_ADDED;
                    add(kind, null, now, "new " + now.kind().label(), null, null);
                }
            }
            return findings;
        }

        /** True when a changed or hidden container is reported in the container's own entry. */
        private boolean containerChanged(Declaration old) {
            // A declaration without a container in the baseline is top-level and never suppressed.
            // Otherwise the member is suppressed when its container is gone, unexported, or has
            // another kind in the current snapshot.
            var container = published.find(old.container());
            if (container.isEmpty()) {
                return false;
            }
            var now = current.find(old.container());
            return now.isEmpty() || !current.isExported(now.get())
                    || now.get().kind() != container.get().kind();
        }

        private void removed(Declaration old) {
            // A removed impl block is reported as a lost supertype named by its type, not as a
            // removed class or member.
            if (old.kind() == Kind.IMPL) {
                add(ChangeKind.SUPERTYPE_REMOVED, old, null, "no longer implements " + old.type(),
                        "Keep the implementation of " + old.type() + " until the next MAJOR release.", null);
                return;
            }
            // Types, callables and all other kinds map to class, method and field removals; the
            // suggestion names the ecosystem's deprecation marker.
            ChangeKind kind = old.kind().isType() ? ChangeKind.CLASS_REMOVED
                    : old.isCallable() ? ChangeKind.METHOD_REMOVED : ChangeKind.FIELD_REMOVED;
            add(kind, old, null, old.kind().label() + " removed",
                    "Keep " + label(old) + " (mark it " + ecosystem.deprecationMarker()
                            + ") and remove it in the next MAJOR release.", null);
        }

        /**
         * The change kind follows the same type, callable, field split as removals.
         */
        private void hidden(Declaration old, Declaration now) {
            ChangeKind kind = old.kind().isType() ? ChangeKind.CLASS_VISIBILITY_REDUCED
                    : old.isCallable() ? ChangeKind.METHOD_VISIBILITY_REDUCED
                    : ChangeKind.FIELD_VISIBILITY_REDUCED;
            // When the current declaration still reports isApi, the message blames its enclosing
            // module or type rather than its own visibility.
            String reason = now.isApi() ? "no longer reachable (its enclosing module or type is not public)"
                    : "no longer public";
            add(kind, old, now, reason, "Keep " + label(old) + " public and mark it "
                    + ecosystem.deprecationMarker() + "; reduce its visibility in the next MAJOR release.", null);
        }

        /**
         * A kind change returns before any flag, type or supertype check, so at most one finding
         * comes out of it.
         */
        private void changed(Declaration old, Declaration now) {
            if (old.kind() != now.kind()) {
                // Interchangeable kinds produce no finding at all.
                if (!interchangeable(old.kind(), now.kind())) {
                    add(ChangeKind.CLASS_KIND_CHANGED, old, now,
                            "changed from " + old.kind().label() + " to " + now.kind().label(),
                            "Keep " + label(old) + " as a " + old.kind().label() + " and add the new "
                                    + now.kind().label() + " under another name.", null);
                }
                return;
            }
            // Order of checks: flags, type parameters, callable or value types, then supertypes;
            // each may add its own finding.
            flags(old, now);
            // Type parameters are compared only when both sides declare them, ignoring spaces;
            // gaining or losing a parameter list where one side is null is not reported here.
            if (old.typeParameters() != null && now.typeParameters() != null
                    && !normalized(old.typeParameters()).equals(normalized(now.typeParameters()))) {
                add(ChangeKind.GENERIC_SIGNATURE_CHANGED, old, now,
                        "type parameters changed from " + old.typeParameters() + " to " + now.typeParameters(),
                        "Keep the type parameters of " + label(old) + "; add a new " + old.kind().label()
                                + " with the new ones.", null);
            }
            // Both kinds are equal at this point, so this effectively picks the callable path or
            // the typed path for the one kind.
            if (old.isCallable() && now.isCallable()) {
                callable(old, now);
            } else {
                typed(old, now);
            }
            supertypes(old, now);
        }

        /** Declarations of the same name that remain usable across a kind change. */
        private boolean interchangeable(Kind a, Kind b) {
            // Only NPM treats any pair of function, variable and constant as interchangeable; for
            // example a FUNCTION that becomes a CONSTANT yields no finding there, while in Go the
            // same change is reported as a kind change.
            Set<Kind> functionOrValue = Set.of(Kind.FUNCTION, Kind.VARIABLE, Kind.CONSTANT);
            return (ecosystem == Ecosystem.NPM && functionOrValue.contains(a) && functionOrValue.contains(b))
                    || (Set.of(Kind.VARIABLE, Kind.CONSTANT).containsAll(Set.of(a, b)) && ecosystem == Ecosystem.NPM);
        }

        private void flags(Declaration old, Declaration now) {
            // The current container drives the final, abstract and optional decisions; an absent
            // container is treated as permissive in the final and abstract checks.
            var container = current.find(now.container());
            String name = label(old);
            // Only public to protected is detected here; a type that turns protected is filed as a
            // field visibility change because it is not callable.
            if (!old.has(Flag.PROTECTED) && now.has(Flag.PROTECTED)) {
                ChangeKind kind = old.isCallable() ? ChangeKind.METHOD_VISIBILITY_REDUCED : ChangeKind.FIELD_VISIBILITY_REDUCED;
                add(kind, old, now, "visibility reduced (public → protected)", "Keep " + name
                        + " public and mark it " + ecosystem.deprecationMarker() + "; reduce it in the next MAJOR release.", null);
            }
            if (!old.has(Flag.FINAL) && now.has(Flag.FINAL)) {
                if (old.kind().isType()) {
                    add(ChangeKind.CLASS_MADE_FINAL, old, now, "made final: subclasses stop working",
                            "Keep " + name + " non-final; announce it with " + ecosystem.deprecationMarker()
                                    + " and make it final in the next MAJOR release.", null);
                } else if (old.isCallable() && container.map(c -> !c.has(Flag.FINAL)).orElse(true)) {
                    add(ChangeKind.METHOD_MADE_FINAL, old, now, "made final: overriding subclasses stop working",
                            "Keep " + name + " non-final until the next MAJOR release.", null);
                }
            }
            // Interfaces are skipped, and methods inside an interface are excluded by the
            // container check below.
            if (!old.has(Flag.ABSTRACT) && now.has(Flag.ABSTRACT) && old.kind() != Kind.INTERFACE) {
                if (old.kind().isType()) {
                    add(ChangeKind.CLASS_MADE_ABSTRACT, old, now, "made abstract: it can no longer be instantiated",
                            "Keep " + name + " concrete; add a separate abstract base type.", null);
                } else if (old.isCallable() && container.map(c -> c.kind() != Kind.INTERFACE).orElse(true)) {
                    add(ChangeKind.METHOD_MADE_ABSTRACT, old, now, "made abstract",
                            "Keep a default implementation of " + name + ".", null);
                }
            }
            // Losing a default body is filed as the method becoming abstract, with its own
            // description, so the dedup key differs from the abstract case above.
            if (old.has(Flag.HAS_DEFAULT) && !now.has(Flag.HAS_DEFAULT)) {
                add(ChangeKind.METHOD_MADE_ABSTRACT, old, now, "no longer has a default: implementations must provide it",
                        "Keep the default implementation of " + name + ".", null);
            }
            // Only assignable values qualify: callables, types and constants are excluded.
            if (!old.has(Flag.READONLY) && now.has(Flag.READONLY) && !old.isCallable()
                    && !old.kind().isType() && old.kind() != Kind.CONSTANT) {
                add(ChangeKind.FIELD_MADE_FINAL, old, now, "made readonly: code that assigns it stops working",
                        "Keep " + name + " writable until the next MAJOR release.", null);
            }
            // Static changes are reported in both directions for members, never for types.
            if (old.has(Flag.STATIC) != now.has(Flag.STATIC) && !old.kind().isType()) {
                ChangeKind kind = old.isCallable() ? ChangeKind.METHOD_STATIC_CHANGED : ChangeKind.FIELD_STATIC_CHANGED;
                add(kind, old, now, now.has(Flag.STATIC) ? "made static" : "no longer static",
                        "Add a new member with another name and keep " + name + " unchanged.", null);
            }
            // A struct that was already non-exhaustive could not be built outside its crate, so
            // closing it is not reported.
            if (!old.has(Flag.CLOSED) && now.has(Flag.CLOSED)
                    && !(old.kind() == Kind.STRUCT && old.has(Flag.NON_EXHAUSTIVE))) {
                String description = switch (old.kind()) {
                    case INTERFACE -> "can no longer be implemented outside the package (it has an unexported method or a type set)";
                    case STRUCT -> ecosystem == Ecosystem.RUST
                            ? "has a private field now: struct literals and patterns outside the crate stop compiling"
                            : "has unexported fields now";
                    case TRAIT -> "sealed: it can no longer be implemented outside the crate";
                    default -> "can no longer be implemented or constructed outside the package";
                };
                // Go structs are excluded from the closed check, so the description computed for
                // them above goes unreported.
                if (ecosystem != Ecosystem.GO || old.kind() != Kind.STRUCT) {
                    add(ChangeKind.TYPE_CLOSED, old, now, description,
                            "Keep " + name + " open until the next MAJOR release, or add a new type.", null);
                }
            }
            // Only gaining the non-exhaustive flag is reported; dropping it produces no finding
            // here.
            if (!old.has(Flag.NON_EXHAUSTIVE) && now.has(Flag.NON_EXHAUSTIVE)) {
                add(ChangeKind.EXHAUSTIVENESS_BROKEN, old, now,
                        "now #[non_exhaustive]: exhaustive matches and struct literals outside the crate stop compiling",
                        "Add #[non_exhaustive] in the next MAJOR release.", null);
            }
            // Each call reports one direction only: unsafe and pointer receiver when added, const
            // fn when removed, async in both directions through two calls with different
            // descriptions.
            qualifier(old, now, Flag.UNSAFE, true, "now unsafe: callers need an unsafe block", name);
            qualifier(old, now, Flag.ASYNC, true, "now async: it returns a future", name);
            qualifier(old, now, Flag.ASYNC, false, "no longer async", name);
            qualifier(old, now, Flag.CONST_FN, false, "no longer a const fn: calls in const contexts stop compiling", name);
            qualifier(old, now, Flag.POINTER_RECEIVER, true,
                    "now has a pointer receiver: values (not pointers) lose the method, and the interfaces they satisfied", name);
            // A field that becomes optional is reported with BEHAVIOR impact and no suggestion. A
            // member that loses optional is reported only inside an interface container, as a new
            // abstract method for callables and a field type change otherwise.
            if (!old.has(Flag.OPTIONAL) && now.has(Flag.OPTIONAL) && old.kind() == Kind.FIELD) {
                add(ChangeKind.FIELD_TYPE_CHANGED, old, now, "now optional: readers may get undefined", null, Impact.BEHAVIOR);
            } else if (old.has(Flag.OPTIONAL) && !now.has(Flag.OPTIONAL)
                    && container.map(c -> c.kind() == Kind.INTERFACE).orElse(false)) {
                add(old.isCallable() ? ChangeKind.METHOD_MADE_ABSTRACT : ChangeKind.FIELD_TYPE_CHANGED, old, now,
                        "no longer optional: implementations and object literals without it stop compiling",
                        "Keep " + name + " optional until the next MAJOR release.", null);
            }
            // Carries no explicit impact, so add keeps it non-breaking unless the kind's own
            // impact is breaking.
            if (!old.has(Flag.DEPRECATED) && now.has(Flag.DEPRECATED)) {
                add(ChangeKind.DEPRECATED, old, now, "marked deprecated", null, null);
            }
        }

        /**
         * Reports only a change in the requested direction: with added true, a flag absent before
         * and present now matches, and the reverse does not.
         */
        private void qualifier(Declaration old, Declaration now, Flag flag, boolean added,
                               String description, String name) {
            if (old.has(flag) != now.has(flag) && now.has(flag) == added) {
                add(ChangeKind.QUALIFIER_CHANGED, old, now, description,
                        "Keep " + name + " as it was and add a new " + old.kind().label() + " with the new behavior.", null);
            }
        }

        /**
         * Parameters are compared position by position over the common prefix, then by count, then
         * by return type. The first signature-level finding stops the later parameter checks, but
         * the return type is always checked.
         */
        private void callable(Declaration old, Declaration now) {
            List<Param> oldParams = old.params();
            List<Param> newParams = now.params();
            // Always false outside PHP, so the PHP-only widening and return-type rules below
            // depend on it.
            boolean overridable = overridable(now);
            String name = label(old);
            // With old (a, b, c) and new (a, b), common is 2: positions 0 and 1 are compared here,
            // and c is reported as removed after the loop.
            int common = Math.min(oldParams.size(), newParams.size());
            boolean signatureReported = false;
            for (int i = 0; i < common && !signatureReported; i++) {
                Param before = oldParams.get(i);
                Param after = newParams.get(i);
                String parameter = parameterName(before, i);
                // The checks are an else-if chain, so each position yields at most one of variadic
                // change, type change or loss of optional.
                if (before.variadic() != after.variadic()) {
                    signature(old, now, parameter + (after.variadic() ? " is now variadic" : " is no longer variadic"));
                    signatureReported = true;
                } else if (before.type() != null && after.type() != null && !sameType(before.type(), after.type())) {
                    // Widening is accepted for NPM and for non-overridable PHP methods when every
                    // old union member is still present; for example string becoming string|number
                    // in NPM gives old {string} contained in new {number, string}, so nothing is
                    // reported.
                    boolean widened = (ecosystem == Ecosystem.NPM || (ecosystem == Ecosystem.PHP && !overridable))
                            && unionMembers(after.type()).containsAll(unionMembers(before.type()));
                    if (!widened) { // a wider parameter type still accepts every old argument
                        signature(old, now, parameter + " type changed from " + before.type() + " to " + after.type());
                        signatureReported = true;
                    }
                } else if (before.optional() && !after.optional()) {
                    add(ChangeKind.DEFAULT_VALUE_REMOVED, old, now,
                            parameter + " is no longer optional: calls that omit it stop working",
                            "Keep a default value for " + parameter + ".", null);
                }
                // PHP parameter names matter to named-argument calls, so a rename is reported with
                // BEHAVIOR impact even when the types match.
                if (!signatureReported && ecosystem == Ecosystem.PHP
                        && before.name() != null && after.name() != null && !before.name().equals(after.name())) {
                    add(ChangeKind.PARAMETER_RENAMED, old, now,
                            "parameter " + before.name() + " renamed to " + after.name()
                                    + ": calls with named arguments stop working",
                            "Keep the parameter name " + before.name() + ".", Impact.BEHAVIOR);
                }
            }
            // Extra trailing parameters count as optional when each is optional or variadic; only
            // NPM and non-overridable PHP accept them as a plain addition.
            if (!signatureReported && newParams.size() > oldParams.size()) {
                List<Param> extra = newParams.subList(oldParams.size(), newParams.size());
                boolean allOptional = extra.stream().allMatch(p -> p.optional() || p.variadic());
                boolean optionalIsCompatible = ecosystem == Ecosystem.NPM
                        || (ecosystem == Ecosystem.PHP && !overridable);
                // Unnamed parameters get a one-based position label, so an unnamed third parameter
                // reads as #3.
                String names = extra.stream().map(p -> parameterName(p, newParams.indexOf(p)))
                        .collect(Collectors.joining(", "));
                if (allOptional && optionalIsCompatible) {
                    add(ChangeKind.PARAMETER_ADDED, old, now,
                            "new optional " + (extra.size() == 1 ? "parameter " : "parameters ") + names, null, null);
                } else {
                    // When all extra parameters are optional, this branch is reached only for
                    // other ecosystems or overridable PHP methods, and the PHP message names the
                    // overriders.
                    signature(old, now, (allOptional ? "new parameter " : "new required parameter ") + names
                            + (allOptional && ecosystem == Ecosystem.PHP
                            ? " (subclasses that override it stop working)" : ""));
                    signatureReported = true;
                }
            } else if (!signatureReported && newParams.size() < oldParams.size()) {
                // Lists every dropped trailing parameter, for example "parameter mode, flags
                // removed".
                String removed = oldParams.subList(newParams.size(), oldParams.size()).stream()
                        .map(p -> parameterName(p, oldParams.indexOf(p)))
                        .collect(Collectors.joining(", "));
                signature(old, now, "parameter " + removed + " removed");
                signatureReported = true;
            }
            // Narrowing is accepted for NPM and non-overridable PHP when the new union's members
            // are a subset of the old; for example string|null becoming string is not reported.
            if (old.returnType() != null && now.returnType() != null && !sameType(old.returnType(), now.returnType())) {
                boolean narrowed = (ecosystem == Ecosystem.NPM || (ecosystem == Ecosystem.PHP && !overridable))
                        && unionMembers(old.returnType()).containsAll(unionMembers(now.returnType()));
                if (!narrowed) {
                    add(ChangeKind.METHOD_RETURN_TYPE_CHANGED, old, now,
                            "return type changed from " + old.returnType() + " to " + now.returnType(),
                            "Keep " + name + " returning " + old.returnType() + " and add a new "
                                    + old.kind().label() + " with another name for the new type.", null);
                }
            } else if (old.returnType() == null && now.returnType() != null
                    && ecosystem == Ecosystem.PHP && overridable) {
                add(ChangeKind.METHOD_RETURN_TYPE_CHANGED, old, now,
                        "now declares the return type " + now.returnType()
                                + ": subclasses that override it without that return type stop working",
                        "Document the return type with @return and declare it in the next MAJOR release.", null);
            } else if (old.returnType() != null && now.returnType() == null
                    && ecosystem != Ecosystem.NPM && ecosystem != Ecosystem.PHP) {
                add(ChangeKind.METHOD_RETURN_TYPE_CHANGED, old, now, "no longer returns " + old.returnType(),
                        "Keep returning " + old.returnType() + ".", null);
            }
        }

        /** Reports a signature change with the language's safe-change recipe. */
        private void signature(Declaration old, Declaration now, String what) {
            String name = label(old);
            String suggestion = switch (ecosystem) {
                case GO -> "Go has no overloading: keep " + name
                        + " unchanged (add // Deprecated: to its doc comment) and add a new " + old.kind().label()
                        + " with another name (e.g. " + old.name() + "Context or " + old.name() + "WithOptions).";
                case RUST -> "Keep " + name + " unchanged with #[deprecated(note = \"...\")] and add a new "
                        + old.kind().label() + " with another name (e.g. " + old.name() + "_with).";
                case PHP -> "Keep the old signature (new parameters must be optional) or add a new method and mark "
                        + name + " @deprecated.";
                case NPM -> "Keep the old signature: make new parameters optional, or add an overload and mark "
                        + "the old one /** @deprecated */.";
            };
            add(ChangeKind.METHOD_SIGNATURE_CHANGED, old, now, what, suggestion, null);
        }

        /**
         * Handles non-callable declarations: the declared type first, then the constant value.
         */
        private void typed(Declaration old, Declaration now) {
            String name = label(old);
            // Both sides must declare a type, and equal types under sameType, for example unions
            // in another order in NPM, are not reported.
            if (old.type() != null && now.type() != null && !sameType(old.type(), now.type())) {
                switch (old.kind()) {
                    case TYPE_ALIAS -> {
                        // A type alias whose union only gained members is reported as widened; for
                        // example A|B becoming A|B|C reads "now also accepts C".
                        boolean widened = (ecosystem == Ecosystem.NPM || ecosystem == Ecosystem.PHP)
                                && unionMembers(now.type()).containsAll(unionMembers(old.type()));
                        if (widened) {
                            add(ChangeKind.TYPE_WIDENED, old, now, "now also accepts "
                                    + difference(now.type(), old.type())
                                    + ": code that handles every case may need updating", null, null);
                        } else {
                            add(ChangeKind.TYPE_DEFINITION_CHANGED, old, now,
                                    "definition changed from " + old.type() + " to " + now.type(),
                                    "Keep " + name + " as it was and add a new type with the new definition.", null);
                        }
                    }
                    case VARIANT -> add(ChangeKind.TYPE_DEFINITION_CHANGED, old, now,
                            "payload changed from " + old.type() + " to " + now.type(),
                            "Add a new variant and keep " + name + " unchanged.", null);
                    case ASSOCIATED_TYPE -> add(ChangeKind.TYPE_DEFINITION_CHANGED, old, now,
                            "bounds changed from " + old.type() + " to " + now.type(),
                            "Keep the bounds of " + name + ".", null);
                    case REEXPORT -> add(ChangeKind.TYPE_DEFINITION_CHANGED, old, now,
                            "now re-exports " + now.type() + " instead of " + old.type(),
                            "Keep re-exporting " + old.type() + ".", null);
                    default -> add(ChangeKind.FIELD_TYPE_CHANGED, old, now,
                            "type changed from " + old.type() + " to " + now.type(),
                            "Keep " + name + " with its type and add a new " + old.kind().label()
                                    + " for the new type.", null);
                }
            } else if (old.kind() == Kind.VARIANT && old.type() == null && now.type() != null) {
                add(ChangeKind.TYPE_DEFINITION_CHANGED, old, now, "now carries data " + now.type(),
                        "Add a new variant and keep " + name + " unchanged.", null);
            }
            // Values are compared as exact strings, without space normalization.
            if (old.value() != null && now.value() != null && !old.value().equals(now.value())) {
                // Changed variant values are BREAKING outside Rust and BEHAVIOR in Rust; every
                // other value change is BEHAVIOR.
                Impact impact = old.kind() == Kind.VARIANT && ecosystem != Ecosystem.RUST
                        ? Impact.BREAKING : Impact.BEHAVIOR;
                add(ChangeKind.CONSTANT_VALUE_CHANGED, old, now,
                        "value changed from " + old.value() + " to " + now.value(),
                        old.kind() == Kind.VARIANT ? "Stored or serialized values of " + name + " no longer match."
                                : "Users that copied or stored the old value of " + name + " keep it.", impact);
            }
        }

        private void supertypes(Declaration old, Declaration now) {
            // Supertypes are compared by base name, so List<String> becoming List<Integer> is not
            // reported; the maps keep order, so index i still points at the original text used in
            // messages.
            List<String> oldBases = old.supertypes().stream().map(Comparison::baseName).toList();
            List<String> newBases = now.supertypes().stream().map(Comparison::baseName).toList();
            // A supertype listed twice and then removed hits this twice with the same description,
            // and add records it once.
            for (int i = 0; i < oldBases.size(); i++) {
                if (!newBases.contains(oldBases.get(i))) {
                    add(ChangeKind.SUPERTYPE_REMOVED, old, now,
                            "no longer extends/implements " + old.supertypes().get(i),
                            "Keep " + old.supertypes().get(i)
                                    + " among the supertypes until the next MAJOR release.", null);
                }
            }
            // Only open interfaces and traits are checked for new supertypes, since a new
            // requirement breaks outside implementations.
            if (old.kind() == Kind.INTERFACE || old.kind() == Kind.TRAIT) {
                if (!now.has(Flag.CLOSED)) {
                    for (int i = 0; i < newBases.size(); i++) {
                        // a new supertype named ...Sealed seals the type instead of adding a requirement
                        if (!oldBases.contains(newBases.get(i)) && !newBases.get(i).endsWith("Sealed")) {
                            add(ChangeKind.ABSTRACT_METHOD_ADDED, old, now,
                                    "now extends " + now.supertypes().get(i)
                                            + ": existing implementations must implement it too",
                                    "Declare a new " + old.kind().label() + " that extends both and keep "
                                            + label(old) + " unchanged.", null);
                        }
                    }
                }
            }
        }

        /**
         * Uses the current container for its kind and flags, but the published container for the
         * Rust exhaustiveness checks, so the protection must already exist in the baseline.
         */
        private void addedMember(Declaration container, Declaration containerBefore, Declaration member) {
            String name = label(member);
            // A new impl block is reported as an addition, before any container-based check.
            if (member.kind() == Kind.IMPL) {
                add(ChangeKind.METHOD_ADDED, null, member, "now implements " + member.type(), null, null);
                return;
            }
            // For interfaces, a new required member is a method, embedded type or field that is
            // neither optional nor static in an open interface. For traits, it is a method,
            // associated type or constant without a default in an open trait. For classes, it is
            // any abstract member.
            boolean mustImplement = switch (container.kind()) {
                case INTERFACE -> !container.has(Flag.CLOSED)
                        && (member.kind() == Kind.METHOD || member.kind() == Kind.EMBEDDED || member.kind() == Kind.FIELD)
                        && !member.has(Flag.OPTIONAL) && !member.has(Flag.STATIC)
                        && !(ecosystem == Ecosystem.PHP && member.kind() == Kind.CONSTANT);
                case TRAIT -> !container.has(Flag.CLOSED) && !member.has(Flag.HAS_DEFAULT)
                        && Set.of(Kind.METHOD, Kind.ASSOCIATED_TYPE, Kind.CONSTANT).contains(member.kind());
                case CLASS -> member.has(Flag.ABSTRACT);
                default -> false;
            };
            if (mustImplement) {
                // The suggestion depends on the ecosystem; in PHP it also depends on whether the
                // container is an interface or an abstract class.
                String suggestion = switch (ecosystem) {
                    case GO -> "Adding a method to an exported interface breaks every implementation: "
                            + "declare a new interface that embeds " + container.name()
                            + " and check for it with a type assertion.";
                    case RUST -> "Give " + name + " a default implementation in the trait.";
                    case PHP -> container.kind() == Kind.INTERFACE
                            ? "Add the method to a new interface (extending " + container.name() + ") instead."
                            : "Give " + name + " a default implementation instead of making it abstract.";
                    case NPM -> "Make " + name + " optional (" + member.name()
                            + "?) so existing implementations keep compiling.";
                };
                add(ChangeKind.ABSTRACT_METHOD_ADDED, null, member,
                        "new " + (member.kind() == Kind.METHOD ? "required method"
                                : "required " + member.kind().label())
                                + ": implementations of the " + container.kind().label() + " stop compiling",
                        suggestion, null);
                return;
            }
            // A new variant in a Rust enum that was not non-exhaustive in the baseline breaks
            // outside exhaustive matches.
            if (ecosystem == Ecosystem.RUST && container.kind() == Kind.ENUM
                    && member.kind() == Kind.VARIANT && !containerBefore.has(Flag.NON_EXHAUSTIVE)) {
                add(ChangeKind.EXHAUSTIVENESS_BROKEN, null, member,
                        "new variant: exhaustive matches outside the crate stop compiling",
                        "Mark " + container.name() + " #[non_exhaustive] (itself a MAJOR change) so new variants become MINOR.", null);
                return;
            }
            // A new field in a Rust struct that in the baseline was neither closed nor
            // non-exhaustive breaks outside struct literals and patterns.
            if (ecosystem == Ecosystem.RUST && container.kind() == Kind.STRUCT
                    && member.kind() == Kind.FIELD && !containerBefore.has(Flag.CLOSED)
                    && !containerBefore.has(Flag.NON_EXHAUSTIVE)) {
                add(ChangeKind.EXHAUSTIVENESS_BROKEN, null, member,
                        "new public field: struct literals and patterns outside the crate stop compiling",
                        "Make the struct #[non_exhaustive] or keep a private field, so new fields become MINOR.", null);
                return;
            }
            // Any other new member is a plain class, method or field addition.
            ChangeKind kind = member.kind().isType() ? ChangeKind.CLASS_ADDED
                    : member.isCallable() ? ChangeKind.METHOD_ADDED : ChangeKind.FIELD_ADDED;
            add(kind, null, member, "new " + member.kind().label(), null, null);
        }

        /** True for a PHP method that subclasses can override. */
        private boolean overridable(Declaration method) {
            // Only PHP methods qualify; functions and every other ecosystem return false.
            if (ecosystem != Ecosystem.PHP || method.kind() != Kind.METHOD) {
                return false;
            }
            // A method whose container is missing from the current snapshot is treated as not
            // overridable, as is one in a final class or an enum.
            var container = current.find(method.container());
            return container.isPresent() && !container.get().has(Flag.FINAL)
                    && !method.has(Flag.FINAL) && container.get().kind() != Kind.ENUM;
        }

        private boolean sameType(String a, String b) {
            // Comparison ignores spaces first, so "array<int, string>" equals "array<int,string>".
            if (normalized(a).equals(normalized(b))) {
                return true;
            }
            // unions are sets: member order is not a type change
            return (ecosystem == Ecosystem.NPM || ecosystem == Ecosystem.PHP)
                    && unionMembers(a).equals(unionMembers(b));
        }

        private static String normalized(String text) {
            // Only the space character is removed; tabs and line breaks are kept.
            return text.replace(" ", "");
        }

        /**
         * Splits a type on top-level '|' into a sorted, duplicate-free set, tracking bracket depth
         * so unions nested in type arguments stay whole; for example Array<A|B>|C gives
         * {Array<A|B>, C}.
         */
        static TreeSet<String> unionMembers(String type) {
            TreeSet<String> members = new TreeSet<>();
            int depth = 0;
            StringBuilder current = new StringBuilder();
            String text = normalized(type);
            if (text.startsWith("?")) { // PHP nullable is shorthand for the null union
                // For example ?int becomes int|null, giving {int, null}.
                text = text.substring(1) + "|null";
            }
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '<' || c == '(' || c == '[' || c == '{') {
                    depth++;
                } else if (c == '>' || c == ')' || c == ']' || c == '}') {
                    depth--;
                }
                if (c == '|' && depth == 0) {
                    // Empty segments, such as from a leading '|', add no member.
                    if (!current.isEmpty()) {
                        members.add(current.toString());
                    }
                    current.setLength(0);
                } else {
                    current.append(c);
                }
            }
            if (!current.isEmpty()) {
                members.add(current.toString());
            }
            return members;
        }

        /**
         * Members of the wider type that the narrower lacks, in sorted order and joined with " |
         * "; an empty result gives an empty string.
         */
        private static String difference(String wider, String narrower) {
            TreeSet<String> extra = unionMembers(wider);
            extra.removeAll(unionMembers(narrower));
            return String.join(" | ", extra);
        }

        /** Strips type arguments: {@code List<String>} is based on {@code List}. */
        private static String baseName(String type) {
            // A type without '<' keeps its whole text, with spaces removed.
            int angle = type.indexOf('<');
            return normalized(angle < 0 ? type : type.substring(0, angle));
        }

        private static String parameterName(Param param, int index) {
            // Unnamed parameters are labelled by one-based position, so index 0 gives #1.
            return param.name() != null ? param.name() : "#" + (index + 1);
        }

        /** Human-readable name of a declaration for messages, e.g. {@code User.cancel()}. */
        private String label(Declaration d) {
            // Types use typeLabel; members use memberLabel when their container is found in either
            // snapshot, checking the current one first.
            if (d.kind().isType()) {
                return typeLabel(d);
            }
            var container = current.find(d.container()).or(() -> published.find(d.container()));
            if (container.isPresent()) {
                return memberLabel(d);
            }
            String call = d.isCallable() ? "()" : "";
            // Go top-level declarations are qualified by the last path segment of their package,
            // so function Open in internal/storage becomes storage.Open().
            if (ecosystem == Ecosystem.GO) {
                String packagePath = d.container();
                return packagePath.substring(packagePath.lastIndexOf('/') + 1) + "." + d.name() + call;
            }
            return d.name() + call;
        }

        private String typeLabel(Declaration d) {
            // PHP and NPM use the short name; Go and Rust use the full id.
            if (ecosystem == Ecosystem.PHP || ecosystem == Ecosystem.NPM) {
                return d.name();
            }
            return d.id();
        }

        private String memberLabel(Declaration d) {
            var container = current.find(d.container()).or(() -> published.find(d.container()));
            // Falls back to the raw container string when no container declaration is found; for
            // example Rust method cancel in User becomes User::cancel().
            String owner = container.map(Declaration::name).orElse(d.container());
            String separator = ecosystem == Ecosystem.PHP || ecosystem == Ecosystem.RUST ? "::" : ".";
            return owner + separator + d.name() + (d.isCallable() ? "()" : "");
        }

        /** Owner of a change: the type, the container, or the package for top-level API. */
        private String owner(Declaration d) {
            // PHP owners are short names; the other ecosystems use ids.
            if (d.kind().isType()) {
                return ecosystem == Ecosystem.PHP ? d.name() : d.id();
            }
            var container = current.find(d.container()).or(() -> published.find(d.container()));
            if (container.isPresent()) {
                return ecosystem == Ecosystem.PHP ? container.get().name() : container.get().id();
            }
            String packageName = d.container();
            // A top-level declaration with a null or empty container is owned by the current
            // snapshot's package.
            return packageName != null && !packageName.isEmpty() ? packageName : current.packageName();
        }

        /** Member signature with parameter names, e.g. {@code open(path, mode)}; null for types. */
        private static String member(Declaration d) {
            if (d.kind().isType()) {
                return null;
            }
            // For callables, named parameters print their names, prefixed with "..." when
            // variadic, and unnamed ones print their type or "?"; for example open(path, ...args).
            return switch (d.kind()) {
                case IMPL -> "impl " + d.type();
                case FUNCTION, METHOD, CONSTRUCTOR -> d.name() + "(" + d.params().stream()
                        .map(p -> p.name() != null ? (p.variadic() ? "..." : "") + p.name()
                                : Objects.requireNonNullElse(p.type(), "?"))
                        .collect(Collectors.joining(", ")) + ")";
                default -> d.name();
            };
        }

        private void add(ChangeKind kind, Declaration old, Declaration now, String description,
                         String suggestion, Impact impact) {
            // The published declaration is the subject whenever it exists, so dedup, owner and
            // member text follow the baseline for changes and the new declaration only for
            // additions.
            Declaration subject = old != null ? old : now;
            if (!reported.add(subject.file() + ":" + subject.offset() + ":" + kind + ":" + description)) {
                return; // the same change on the same declaration is reported once
            }
            // An explicit impact wins; otherwise BREAKING when the kind's own impact is breaking,
            // else null.
            Impact effective = impact != null ? impact
                    : kind.impact().isBreaking() ? Impact.BREAKING : null;
            // The Finding keeps both declarations next to the change, so callers can reach the
            // source of either side.
            var change = new ApiChange(kind, owner(subject), null, subject.id(), member(subject),
                    description, suggestion, effective, null);
            findings.add(new Finding(change, old, now));
        }
    }
}
