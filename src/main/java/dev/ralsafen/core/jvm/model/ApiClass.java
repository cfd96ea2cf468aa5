package dev.ralsafen.core.jvm.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * A binary class as seen by the API analysis: its declaration, members and the interface
 * methods it calls.
 */
public record ApiClass(String name, int access, String superName, List<String> interfaces, String signature,
        /** Internal name of the enclosing class, or null for a top-level class. */
        String outerName,
        /** True for anonymous and local classes. */
        boolean localOrAnonymous,
        Map<String, ApiMethod> methods, Map<String, ApiField> fields,
        /** The language that declares this class; null means Java. */
        SourceLanguage language,
        /** Annotation types recorded for this class. Null and empty are equivalent. */
        Set<String> annotations,
        /** Composite keys ({@code "owner#..."}) of the interface methods this class calls.
         *  Null and empty are equivalent. */
        Set<String> calledInterfaceMethods) {

    /**
     * List.copyOf and Map.copyOf throw on a null collection or on null elements, keys or values,
     * so interfaces, methods and fields must be non-null. A null language becomes JAVA, and null
     * sets become empty, so accessors never return null there.
     */
    public ApiClass {
        interfaces = List.copyOf(interfaces);
        methods = Map.copyOf(methods);
        fields = Map.copyOf(fields);
        language = language != null ? language : SourceLanguage.JAVA;
        annotations = annotations != null ? Set.copyOf(annotations) : Set.of();
        calledInterfaceMethods = calledInterfaceMethods != null ? Set.copyOf(calledInterfaceMethods) : Set.of();
    }

    /** Form without interface-call data. */
    public ApiClass(String name, int access, String superName, List<String> interfaces, String signature,
            String outerName, boolean localOrAnonymous, Map<String, ApiMethod> methods, Map<String, ApiField> fields,
            SourceLanguage language, Set<String> annotations) {
        this(name, access, superName, interfaces, signature, outerName, localOrAnonymous, methods, fields, language,
                annotations, null);
    }

    /** Form without annotations or interface-call data. */
    public ApiClass(String name, int access, String superName, List<String> interfaces, String signature,
            String outerName, boolean localOrAnonymous, Map<String, ApiMethod> methods, Map<String, ApiField> fields,
            SourceLanguage language) {
        this(name, access, superName, interfaces, signature, outerName, localOrAnonymous, methods, fields, language,
                null);
    }

    /** Form without a language; assumes Java. */
    public ApiClass(String name, int access, String superName, List<String> interfaces, String signature,
            String outerName, boolean localOrAnonymous, Map<String, ApiMethod> methods, Map<String, ApiField> fields) {
        this(name, access, superName, interfaces, signature, outerName, localOrAnonymous, methods, fields,
                SourceLanguage.JAVA);
    }

    /** The class in binary (source) form, e.g. {@code com.example.Foo$Bar}. */
    public String binaryName() {
        // Slashes become dots and '$' is kept, e.g. com/example/Foo$Bar gives com.example.Foo$Bar.
        return Type.getObjectType(name).getClassName();
    }

    public Visibility visibility() {
        return Visibility.of(access);
    }

    /**
     * True when any bit of flag is set, so a mask with several bits matches if just one of them is
     * present.
     */
    public boolean is(int flag) {
        return (access & flag) != 0;
    }

    public boolean isInterface() {
        return is(Opcodes.ACC_INTERFACE);
    }

    public boolean isAnnotation() {
        return is(Opcodes.ACC_ANNOTATION);
    }

    public boolean isEnum() {
        return is(Opcodes.ACC_ENUM);
    }

    public boolean isFinal() {
        return is(Opcodes.ACC_FINAL);
    }

    public boolean isAbstract() {
        return is(Opcodes.ACC_ABSTRACT);
    }

    public boolean isDeprecated() {
        return is(Opcodes.ACC_DEPRECATED);
    }

    /**
     * Annotation types also carry ACC_INTERFACE, so the annotation check must come before the
     * interface check or annotations would report "interface".
     */
    public String kind() {
        if (isAnnotation()) {
            return "annotation";
        }
        if (isEnum()) {
            return "enum";
        }
        if (isInterface()) {
            return "interface";
        }
        return "class";
    }
}
