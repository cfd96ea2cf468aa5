/*
 * Builds one fixed English recommendation for each kind of incompatible change, each from a static
 * method that concatenates its arguments verbatim into a template. The methods share no state and
 * validate no input; string concatenation renders a null argument as the text "null". Many of them
 * advise keeping the old declaration @Deprecated until the next MAJOR release.
 */
package dev.ralsafen.core.jvm;

/** One non-technical recommendation per change. Short enough to read under a finding. */
final class Suggestions {

    /**
     * Private constructor, since the class holds only static text builders.
     */
    private Suggestions() {
    }

    static String removedClass(String type) {
        return "Keep " + type + " marked @Deprecated (it can delegate to the new class) and remove it in the next MAJOR release.";
    }

    static String reducedClassVisibility(String type) {
        return "Keep " + type + " public and @Deprecated; reduce its visibility in the next MAJOR release.";
    }

    static String changedKind(String type) {
        return "Create a new type with a different name and keep " + type + " unchanged and @Deprecated.";
    }

    static String madeFinal(String what) {
        return "Keep " + what + " non-final in this release; document in the Javadoc that it will become final and do it in the next MAJOR release.";
    }

    static String madeAbstractClass(String type) {
        return "Keep " + type + " concrete; if you need an abstract type, create a separate one and make " + type + " extend it.";
    }

    static String removedSupertype(String supertype) {
        return "Keep " + supertype + " among the supertypes until the next MAJOR release (its methods can be @Deprecated).";
    }

    static String removedMethod(String method) {
        return "Keep " + method + " marked @Deprecated, delegating to the new implementation, and remove it in the next MAJOR release.";
    }

    /**
     * Takes the old and new display forms separately, so the text can name both methods.
     */
    static String changedSignature(String oldMethod, String newMethod) {
        return "Add " + newMethod + " as a new method and keep " + oldMethod + " as @Deprecated, delegating to it: the change becomes a MINOR one.";
    }

    /**
     * oldReturn is the type the method must keep returning; it is inserted right after the method
     * name.
     */
    static String changedReturnType(String method, String oldReturn) {
        return "The return type is part of the binary signature: keep " + method + " returning " + oldReturn
                + " as @Deprecated and add a method with a different name for the new type.";
    }

    static String reducedMethodVisibility(String method) {
        return "Keep " + method + " with its previous visibility and @Deprecated; reduce the visibility in the next MAJOR release.";
    }

    static String changedStatic(String method) {
        return "Add a new method with a different name (static or instance) and keep " + method + " unchanged and @Deprecated.";
    }

    static String madeAbstractMethod(String method) {
        return "Keep a default implementation of " + method + " (e.g. throw UnsupportedOperationException) instead of making it abstract.";
    }

    /**
     * ownerKind picks the text by exact match: "interface" and "annotation" get their own advice,
     * and any other string, such as "class", falls to the default. A null ownerKind throws
     * NullPointerException, as any switch on a null String does.
     */
    static String addedAbstractMethod(String method, String ownerKind) {
        return switch (ownerKind) {
            case "interface" -> "Declare " + method + " as a default method with a fallback implementation, so existing implementations keep compiling.";
            // For annotations, method is placed inside the parentheses as the element the default
            // value belongs to.
            case "annotation" -> "Give the new element a default value (" + method + " default ...), so existing usages keep compiling.";
            default -> "Give " + method + " a default implementation instead of declaring it abstract.";
        };
    }

    static String changedGenerics(String method) {
        return "Keep the generic types of " + method + " and add a new method with the new types.";
    }

    static String addedCheckedException(String method) {
        return "Throw an unchecked exception (a RuntimeException subclass) or wrap it in an exception "
                + method + " already declares.";
    }

    /**
     * The removed and narrowed exception texts differ only in the reason given: callers that catch
     * the exception versus subclasses that override the method.
     */
    static String removedCheckedException(String method) {
        return "Keep the exception in the throws clause of " + method
                + " until the next MAJOR release: code that catches it would stop compiling.";
    }

    static String narrowedCheckedException(String method) {
        return "Keep the broader exception in the throws clause of " + method
                + " until the next MAJOR release: overrides in subclasses may still declare it.";
    }

    static String removedField(String field) {
        return "Keep the field " + field + " marked @Deprecated and remove it in the next MAJOR release.";
    }

    static String changedFieldType(String field) {
        return "Add a new field with the new type and keep " + field + " as @Deprecated.";
    }

    static String changedFieldModifiers(String field) {
        return "Keep the field " + field + " unchanged and @Deprecated, and expose the alternative (e.g. an accessor method).";
    }

    static String changedConstant(String field) {
        return "Constants are inlined into client code at compile time: clients that do not recompile keep seeing the old value of "
                + field + ". If the value can change, expose it through a method.";
    }

    /**
     * The Kotlin-specific texts from here on take a method or parameter name, plus, for a rename,
     * the old parameter name to keep.
     */
    static String renamedKotlinParameter(String method, String oldName) {
        return "Keep the name " + oldName + " in " + method
                + ", or add an overload with the new name and deprecate this one.";
    }

    static String removedDefault(String parameter) {
        return "Keep a default value for " + parameter + ", or add an overload without it.";
    }

    /**
     * The suggested ?: and requireNotNull are Kotlin idioms, matching the Kotlin nullability
     * changes these texts describe.
     */
    static String parameterNoLongerNullable(String parameter) {
        return "Keep " + parameter + " nullable and handle null inside (e.g. with ?: or requireNotNull).";
    }

    static String nowReturnsNull(String method) {
        return "Keep the non-null return type of " + method
                + ": return a default or throw, or add a new nullable variant (e.g. ...OrNull()).";
    }

    static String overridableNullability(String method) {
        return "Keep the nullability of " + method
                + ", or make it final if it is not meant to be overridden.";
    }

    /**
     * Takes both the old and the new class name so the text can point from one to the other.
     */
    static String movedClass(String oldName, String newName) {
        return "Keep " + oldName + " as a deprecated subclass of (or delegate to) " + newName
                + " and remove it in the next MAJOR release.";
    }

    /**
     * Refers to the $default bridge method that Kotlin generates for functions with default
     * arguments; "$default" sits inside a plain Java string literal, so nothing is interpolated.
     */
    static String removedDefaultBridge(String method) {
        return "Keep a default value on " + method + " (the new overloads can stay), "
                + "so the compiler keeps generating the $default bridge that compiled callers use.";
    }
}
