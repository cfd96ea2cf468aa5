package dev.ralsafen.core.jvm;

import dev.ralsafen.core.jvm.model.ApiClass;
import dev.ralsafen.core.jvm.model.ApiField;
import dev.ralsafen.core.jvm.model.ApiMethod;
import dev.ralsafen.core.jvm.model.ApiSnapshot;
import dev.ralsafen.core.jvm.model.SourceLanguage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.ModuleVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Reads jars, class directories or raw class files into an immutable {@link ApiSnapshot} with ASM's
 * event model, without loading any class. {@code META-INF} class entries are not part of the API and
 * are ignored, except for {@code module-info.class} descriptors, whose unqualified exports are kept
 * on the snapshot.
 *
 * <p>Kotlin classes are read with their declared visibility ({@link KotlinVisibility}): members
 * Kotlin hides are made private unless they carry {@code @PublishedApi}.
 */
public final class ApiReader {

    /** Read flags for declarations only: no code, no debug info, no frames. */
    private static final int VISIBILITY = ClassReader.SKIP_CODE
        | ClassReader.SKIP_DEBUG
        | ClassReader.SKIP_FRAMES;

    /**
     * Only static entry points; the class is never instantiated.
     */
    private ApiReader() {
    }

    /** Reads one jar into a snapshot. */
    public static ApiSnapshot readJar(Path jar) throws IOException {
        var classes = new ArrayList<ApiClass>();
        // A jar may ship several module-info.class (per META-INF/versions): the root descriptor is
        // preferred; a versioned one is used only when the root descriptor is absent.
        java.util.Set<String> exports = null;
        try (var zip = new java.util.zip.ZipFile(jar.toFile())) {
            var entries = zip.entries();
            while (entries.hasMoreElements()) {
                var entry = entries.nextElement();
                // Both the root descriptor and versioned ones such as
                // META-INF/versions/9/module-info.class are read for exports.
                if (!entry.isDirectory()
                    && (entry.getName().equals("module-info.class")
                        || entry.getName().matches("META-INF/versions/\\d+/module-info\\.class"))) {
                    try (var in = zip.getInputStream(entry)) {
                        var found = moduleExports(in.readAllBytes());
                        // The root descriptor overrides any versioned one, whatever the entry
                        // order. A versioned one is kept only until the root one appears.
                        if (exports == null || entry.getName().equals("module-info.class")) {
                            exports = found;
                        }
                    }
                }
                // Classes under META-INF, versioned copies included, are skipped as API.
                if (!entry.isDirectory()
                    && entry.getName().endsWith(".class")
                    && !entry.getName().startsWith("META-INF/")) {
                    try (var in = zip.getInputStream(entry)) {
                        classes.add(parseWithCalls(in.readAllBytes()));
                    }
                }
            }
        }
        var snapshot = ApiSnapshot.of(classes);
        // Module exports are set only when a descriptor was found. Otherwise the snapshot carries
        // none.
        return exports == null ? snapshot : snapshot.withModuleExports(exports);
    }

    /**
     * The packages a JPMS {@code module-info.class} exports unqualified, read with ASM without
     * loading the class. Qualified {@code exports pkg to …} do not count.
     */
    static java.util.Set<String> moduleExports(byte[] moduleInfo) {
        var exports = new java.util.HashSet<String>();
        new ClassReader(moduleInfo).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public ModuleVisitor visitModule(String name, int access, String version) {
                return new ModuleVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitExport(String packaze, int access, String... modules) {
                        // Exports with target modules are qualified and skipped. Only a null or
                        // empty target list counts.
                        if (modules == null || modules.length == 0) {
                            exports.add(packaze);
                        }
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
        return exports;
    }

    /** Reads several jars and folds them into one snapshot. */
    public static ApiSnapshot readJars(List<Path> jars) throws IOException {
        // Module exports are kept only on this single-jar path. The folded snapshot below carries
        // none.
        if (jars.size() == 1) {
            return readJar(jars.get(0));
        }
        var classes = new ArrayList<ApiClass>();
        for (var jar : jars) {
            classes.addAll(readJar(jar).classes());
        }
        return ApiSnapshot.of(classes);
    }

    /** Reads one class directory; classes under {@code META-INF} are skipped. */
    public static ApiSnapshot readDirectory(Path directory) throws IOException {
        if (!java.nio.file.Files.isDirectory(directory)) {
            throw new IOException("Classes directory not found: " + directory);
        }
        try (var files = java.nio.file.Files.walk(directory)) {
            return ApiSnapshot.of(files
                .filter(file -> file.toString().endsWith(".class"))
                .filter(file -> !directory.relativize(file).startsWith("META-INF"))
                .map(file -> {
                    try {
                        return parseWithCalls(java.nio.file.Files.readAllBytes(file));
                    } catch (IOException e) {
                        // Lambdas cannot throw IOException, so it is wrapped here and unwrapped
                        // below. Callers then see the original IOException.
                        throw new java.io.UncheckedIOException(e);
                    }
                })
                .toList());
        } catch (java.io.UncheckedIOException e) {
            throw e.getCause();
        }
    }

    /** Folds several class directories into one snapshot. */
    public static ApiSnapshot readDirectories(List<Path> directories) throws IOException {
        if (directories.size() == 1) {
            return readDirectory(directories.get(0));
        }
        var classes = new ArrayList<ApiClass>();
        for (var directory : directories) {
            classes.addAll(readDirectory(directory).classes());
        }
        return ApiSnapshot.of(classes);
    }

    /** Reads already-extracted {@code .class} contents. */
    public static ApiSnapshot readClassBytes(java.util.Collection<byte[]> classFiles) {
        return ApiSnapshot.of(classFiles.stream().map(ApiReader::parseWithCalls).toList());
    }

    static ApiClass parse(byte[] classFile) {
        var collector = new Collector(false);
        // SKIP_CODE means no method body is visited, so no calls are recorded even apart from
        // readCalls being false.
        new ClassReader(classFile).accept(collector, VISIBILITY);
        return collector.build();
    }

    /**
     * Same as {@link #parse} but method bodies are read too: {@code invokeinterface} targets and the
     * class literals passed to {@code ServiceLoader.load*} end up in {@code ApiClass.calls()}.
     */
    static ApiClass parseWithCalls(byte[] classFile) {
        var collector = new Collector(true);
        // Code is kept here so CallReader sees instructions. Debug info and frames are still
        // skipped.
        new ClassReader(classFile).accept(collector, ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG);
        return collector.build();
    }

    /**
     * Folds one class's events into its {@link ApiClass}.
     */
    private static final class Collector extends ClassVisitor {

        private final boolean readCalls;
        private String name;
        private int access;
        private String superName;
        private List<String> interfaces = List.of();
        private String signature;
        private String outerName;
        private boolean localOrAnonymous;
        private final Map<String, ApiMethod> methods = new HashMap<>();
        private final Map<String, ApiField> fields = new HashMap<>();
        private final java.util.Set<String> publishedApi = new java.util.HashSet<>();
        private final java.util.Set<String> annotations = new java.util.HashSet<>();
        private final Map<String, java.util.Set<String>> memberAnnotations = new HashMap<>();
        private KotlinVisibility.RawMetadata kotlin;
        /**
         * {@code owner#name+descriptor} for every {@code invokeinterface}, plus {@code Class#<service>}
         * for a class literal passed to {@code ServiceLoader.load*}.
         */
        private final java.util.Set<String> calls = new java.util.HashSet<>();
        /**
         * Bridges are parked, not stored: whether one repeats a real method is only known once the
         * whole class is read.
         */
        private final Map<String, ApiMethod> bridges = new HashMap<>();

        Collector(boolean readCalls) {
            super(Opcodes.ASM9);
            this.readCalls = readCalls;
        }

        @Override
        public void visit(
            int version,
            int access,
            String name,
            String signature,
            String superName,
            String[] interfaces
        ) {
            this.name = name;
            this.access = access;
            this.superName = superName;
            this.signature = signature;
            // A class with no interfaces still gets an empty list, never null.
            this.interfaces = interfaces == null ? List.of() : List.of(interfaces);
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            // Ordinary annotations are recorded by name. kotlin.Metadata is parsed into raw fields
            // for KotlinVisibility.
            if (!"Lkotlin/Metadata;".equals(descriptor)) {
                return annotation(descriptor, annotations);
            }
            KotlinVisibility.RawMetadata raw = kotlin = new KotlinVisibility.RawMetadata();
            return new AnnotationVisitor(Opcodes.ASM9) {
                @Override
                public void visit(String name, Object value) {
                    switch (name) {
                        case "k" -> raw.kind = (Integer) value;
                        case "xi" -> raw.extraInt = (Integer) value;
                        // A primitive array element such as mv can arrive whole as an int[]
                        // through visit.
                        case "mv" -> raw.metadataVersion = (int[]) value;
                        case "xs" -> raw.extraString = (String) value;
                        case "pn" -> raw.packageName = (String) value;
                        default -> {
                            // other scalar elements are not needed
                        }
                    }
                }

                @Override
                public AnnotationVisitor visitArray(String name) {
                    var values = new ArrayList<String>();
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String ignored, Object value) {
                            // Elements inside an array have no name of their own. The enclosing
                            // array's name decides the target at visitEnd.
                            values.add((String) value);
                        }

                        @Override
                        public void visitEnd() {
                            if (name.equals("d1")) {
                                raw.data1 = values.toArray(String[]::new);
                            } else if (name.equals("d2")) {
                                raw.data2 = values.toArray(String[]::new);
                            } else if (name.equals("mv")) {
                                raw.metadataVersion = values.stream()
                                    .mapToInt(Integer::parseInt)
                                    .toArray();
                            }
                        }
                    };
                }
            };
        }

        @Override
        public void visitInnerClass(String name, String outerName, String innerName, int access) {
            // InnerClasses lists every nesting relation the class touches. Only the entry
            // describing this class itself applies.
            if (!name.equals(this.name)) {
                return;
            }
            // The InnerClasses entry holds a nested class's declared access; the class header does
            // not. Its visibility bits replace the header's, and its static bit is taken over.
            this.access = this.access & ~7 | access & 0xF;
            this.outerName = outerName;
            // null outerName: a local or an anonymous class.
            this.localOrAnonymous = outerName == null;
        }

        @Override
        public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
            if ((access & Opcodes.ACC_SYNTHETIC) != 0) {
                // compiler-generated fields are never API
                return null;
            }
            // Fields are keyed by name alone, methods by name plus descriptor, so overloads stay
            // separate.
            fields.put(name, new ApiField(name, descriptor, access, signature, value));
            var found = memberAnnotations.computeIfAbsent(name, key -> new java.util.HashSet<>());
            return new FieldVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                    return Collector.annotation(annotation, found);
                }
            };
        }

        /**
         * Watches a method body for interface calls and for the shape of a service lookup:
         * {@code ldc SomeClass.class; invokestatic ServiceLoader.load*}. A {@code load} whose class is
         * built at runtime is not recorded. Nothing is recorded unless {@code readCalls} is set.
         */
        private class CallReader extends MethodVisitor {
            private String lastClassConstant;

            CallReader() {
                super(Opcodes.ASM9);
            }

            @Override
            public void visitLdcInsn(Object value) {
                if (value instanceof Type type && type.getSort() == Type.OBJECT) {
                    lastClassConstant = type.getInternalName();
                }
            }

            @Override
            public void visitMethodInsn(int opcode, String owner, String method, String methodDescriptor, boolean isInterface) {
                if (readCalls && opcode == Opcodes.INVOKEINTERFACE) {
                    calls.add(owner + "#" + method + methodDescriptor);
                }
                // ServiceLoader.load(...) / loadInstalled(...) with a class literal loaded before it.
                if (readCalls
                    && owner.equals("java/util/ServiceLoader")
                    && method.startsWith("load")
                    && lastClassConstant != null) {
                    // The class literal is the last one loaded before the call, not necessarily
                    // the call's argument.
                    calls.add(lastClassConstant + "#" + SERVICE);
                }
            }
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            // Bridge annotations are not collected.
            if ((access & Opcodes.ACC_BRIDGE) != 0) {
                bridges.put(
                    name + descriptor,
                    new ApiMethod(
                        name,
                        descriptor,
                        access & ~Opcodes.ACC_BRIDGE,
                        signature,
                        exceptions == null ? List.of() : List.of(exceptions),
                        false
                    )
                );
                // Bridge bodies are still scanned for calls.
                return readCalls ? new CallReader() : null;
            }
            // <clinit> is never stored as a member; only its body is scanned.
            if ("<clinit>".equals(name)) {
                return readCalls ? new CallReader() : null; // static initializers can hold service lookups
            }
            List<String> thrown = exceptions == null ? List.of() : List.of(exceptions);
            methods.put(
                name + descriptor,
                new ApiMethod(name, descriptor, access, signature, thrown, false)
            );
            // annotations are collected per member and folded in at build()
            var found = memberAnnotations.computeIfAbsent(
                name + descriptor,
                key -> new java.util.HashSet<>()
            );
            return new CallReader() {
                @Override
                public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                    if ("Lkotlin/PublishedApi;".equals(annotation)) {
                        publishedApi.add(name + descriptor);
                    }
                    return Collector.annotation(annotation, found);
                }

                @Override
                public AnnotationVisitor visitAnnotationDefault() {
                    // An element with a default replaces the entry just stored, now flagged as
                    // having one.
                    methods.put(
                        name + descriptor,
                        new ApiMethod(name, descriptor, access, signature, thrown, true)
                    );
                    return null; // the default's value is irrelevant here
                }
            };
        }

        /**
         * Records an annotation by its dotted name, and each enum-valued element it carries as
         * {@code name(element=value)}.
         */
        private static AnnotationVisitor annotation(String descriptor, java.util.Set<String> into) {
            var annotationName = Type.getType(descriptor).getClassName().replace('$', '.');
            into.add(annotationName);
            return new AnnotationVisitor(Opcodes.ASM9) {
                @Override
                public void visitEnum(String element, String enumDescriptor, String value) {
                    into.add(annotationName + "(" + element + "=" + value + ")");
                }
            };
        }

        /**
         * Folds the collected members into an {@link ApiClass}, applying Kotlin's visibility when the
         * class carries {@code kotlin.Metadata}.
         */
        ApiClass build() {
            bridges.forEach((bridgeKey, bridge) -> {
                // a bridge counts only when no real method of the same name and arity exists
                int arity = Type.getArgumentTypes(bridge.descriptor()).length;
                boolean repeatsARealMethod = methods.values().stream()
                    .anyMatch(m -> m.name().equals(bridge.name())
                        && Type.getArgumentTypes(m.descriptor()).length == arity);
                // Synthetic bridges are never kept.
                if (!repeatsARealMethod && (bridge.access() & Opcodes.ACC_SYNTHETIC) == 0) {
                    methods.put(bridgeKey, bridge);
                }
            });

            // Synthetic methods are dropped, except those Kotlin hides with
            // @Deprecated(level = HIDDEN) whose name is not compiler-made ("$").
            java.util.function.Predicate<Map.Entry<String, ApiMethod>> generated = entry ->
                (entry.getValue().access() & Opcodes.ACC_SYNTHETIC) != 0
                    && (entry.getValue().name().contains("$")
                        || !memberAnnotations.getOrDefault(entry.getKey(), java.util.Set.of())
                            .contains("kotlin.Deprecated(level=HIDDEN)"));
            // The HIDDEN marker is the string annotation() builds from the enum element, so it
            // must match that format exactly.
            methods.entrySet().removeIf(generated);
            // Survivors lose the synthetic bit, so Kotlin members hidden as deprecated read as
            // ordinary methods.
            methods.replaceAll((key, method) -> method
                .withAccess(method.access() & ~Opcodes.ACC_SYNTHETIC)
                .withAnnotations(memberAnnotations.get(key)));
            fields.replaceAll((key, field) -> new ApiField(
                field.name(), field.descriptor(), field.access(), field.signature(),
                field.constantValue(), memberAnnotations.get(key)));
            if (kotlin == null) {
                return new ApiClass(
                    name,
                    access,
                    superName,
                    interfaces,
                    signature,
                    outerName,
                    localOrAnonymous,
                    methods,
                    fields,
                    SourceLanguage.JAVA,
                    annotations,
                    calls
                );
            }
            var hidden = KotlinVisibility.read(kotlin);
            // A type Kotlin hides becomes private in the snapshot.
            int classAccess = hidden.type() ? hide(access) : access;
            var visibleMethods = new HashMap<String, ApiMethod>();
            // Hidden members become private unless marked @PublishedApi. Visible ones get their
            // Kotlin signature attached.
            methods.forEach((key, method) -> visibleMethods.put(
                key,
                hidden.methods().contains(key) && !publishedApi.contains(key)
                    ? method.withAccess(hide(method.access()))
                    : method.withKotlin(hidden.signatures().get(key))
            ));
            var visibleFields = new HashMap<String, ApiField>();
            fields.forEach((fieldName, field) -> visibleFields.put(
                fieldName,
                hidden.fields().contains(fieldName) ? field.withAccess(hide(field.access())) : field
            ));
            // a file facade with no public member left is hidden as a whole
            if (hidden.facade()
                && visibleMethods.values().stream().noneMatch(m -> (m.access() & Opcodes.ACC_PUBLIC) != 0)
                && visibleFields.values().stream().noneMatch(f -> (f.access() & Opcodes.ACC_PUBLIC) != 0)
            ) {
                classAccess = hide(classAccess);
            }
            return new ApiClass(
                name,
                classAccess,
                superName,
                interfaces,
                signature,
                outerName,
                localOrAnonymous,
                visibleMethods,
                visibleFields,
                SourceLanguage.KOTLIN,
                annotations,
                calls
            );
        }

        private static int hide(int access) {
            // Public and protected are cleared and private is set. Example: 0x0009 (public,
            // static) gives 0x000A.
            return access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PRIVATE;
        }
    }

    /**
     * Entry of {@code ApiClass.calls()} marking a class passed as a class literal to a
     * {@code ServiceLoader.load*} call: {@code Class#<service>}.
     */
    public static final String SERVICE = "<service>";
}
