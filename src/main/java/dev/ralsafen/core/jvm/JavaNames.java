package dev.ralsafen.core.jvm;

import dev.ralsafen.core.jvm.model.ApiMethod;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.objectweb.asm.Type;

/**
 * Renders internal names and descriptors in Java source notation.
 */
public final class JavaNames {

    private JavaNames() {
    }

    /** Java source name of an internal class name. */
    public static String type(String internalName) {
        // getClassName swaps '/' for '.', then '$' becomes '.', so java/util/Map$Entry gives
        // java.util.Map.Entry.
        return Type.getObjectType(internalName).getClassName().replace('$', '.');
    }

    /** Java source name of a type descriptor, with java.lang types simple. */
    public static String descriptorType(String descriptor) {
        return simplify(Type.getType(descriptor).getClassName());
    }

    /** {@code name(paramsString)} in Java source, constructors spelled {@code ClassName(...)}. */
    public static String method(ApiMethod method, String ownerInternalName) {
        // Constructors are named after the owner's simple name, so Outer$Inner gives Inner.
        String name = method.isConstructor() ? simpleName(ownerInternalName) : method.name();
        String parameters = Arrays.stream(Type.getArgumentTypes(method.descriptor()))
                .map(type -> simplify(type.getClassName()))
                .collect(Collectors.joining(", "));
        return name + "(" + parameters + ")";
    }

    /** Java source return type of a method. */
    public static String returnType(ApiMethod method) {
        return simplify(Type.getReturnType(method.descriptor()).getClassName());
    }

    /** Parameter types of a method descriptor in source notation. */
    public static List<String> parameterSourceTypes(String methodDescriptor) {
        // Unlike method(), names stay fully qualified here.
        return Arrays.stream(Type.getArgumentTypes(methodDescriptor))
                .map(type -> type.getClassName().replace('$', '.'))
                .toList();
    }

    /** Source-notation type of a descriptor or of a method's return type. */
    public static String sourceType(String descriptor) {
        // A descriptor starting with '(' is a method descriptor, so its return type is used.
        Type type = descriptor.startsWith("(") ? Type.getReturnType(descriptor) : Type.getType(descriptor);
        return type.getClassName().replace('$', '.');
    }

    public static String simpleName(String internalName) {
        String name = internalName.substring(internalName.lastIndexOf('/') + 1);
        return name.substring(name.lastIndexOf('$') + 1);
    }

    private static String simplify(String className) {
        String name = className.replace('$', '.');
        // Shortens only direct members of java.lang: java.lang.String[] becomes String[], while
        // java.lang.reflect.Method stays as is.
        return name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length()) < 0
                ? name.substring("java.lang.".length()) : name;
    }
}
