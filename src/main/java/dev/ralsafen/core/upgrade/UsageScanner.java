/*
 * Indexes the project's compiled classes with ASM and then matches each breaking API change
 * against that index to say where the project uses it. Each class file is parsed by a Collector
 * into a ProjectClass, which is stored under its internal name. scan then hands each breaking
 * change to uses, which picks a matching strategy from the change kind. Declaring types and
 * subtype relations are resolved by walking supertypes through the project's classes first and the
 * library snapshot second. Every class should be read before scan runs, because hierarchy lookups
 * only see classes already read.
 */
package dev.ralsafen.core.upgrade;

import dev.ralsafen.core.jvm.model.ApiSnapshot;
import dev.ralsafen.core.report.ApiChange;
import dev.ralsafen.core.report.ChangeKind;
import dev.ralsafen.core.report.Impact;
import dev.ralsafen.core.upgrade.Usage.How;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;

/// Which of the project's own classes use a breaking change in the
/// dependency, read from the compiled classes with ASM. Method handles passed
/// to `invokedynamic` call sites count as field or method references.
///
/// The declaring type of a referenced member is found by walking the
/// hierarchy through the project's classes and the library model, so a change
/// declared on a super class is caught at uses through the sub classes too.
public final class UsageScanner {

  /**
   * ASM API level shared by every visitor created here.
   */
  private static final int API = Opcodes.ASM9;

  private final ApiSnapshot library;
  /**
   * Keyed by internal name with slashes. A later class file with the same name replaces the stored
   * value but keeps the first insertion position.
   */
  private final Map<String, ProjectClass> project = new LinkedHashMap<>();

  public UsageScanner(ApiSnapshot library) {
    this.library = library;
  }

  /// Reads the project's compiled classes from class directories and jars.
  public UsageScanner read(Collection<Path> classDirsOrJars) throws IOException {
    for (Path path : classDirsOrJars) {
      if (Files.isDirectory(path)) {
        // Files are listed before any is read, so the walk stream is closed by the try block even
        // if a read fails.
        try (Stream<Path> walk = Files.walk(path)) {
          var files = walk.filter(p -> p.toString().endsWith(".class")).toList();
          for (Path file : files) {
            // Path.startsWith compares whole name elements, so only files under a top-level
            // META-INF directory are skipped, such as multi-release copies.
            if (!path.relativize(file).startsWith("META-INF")) {
              read(Files.readAllBytes(file));
            }
          }
        }
      } else if (Files.isRegularFile(path) && path.toString().endsWith(".jar")) {
        try (JarFile jar = new JarFile(path.toFile())) {
          // Here the check is a string prefix on the entry name, which has the same effect for
          // META-INF entries inside the jar.
          for (JarEntry entry : jar.stream()
              .filter(e -> e.getName().endsWith(".class") && !e.getName().startsWith("META-INF"))
              .toList()) {
            try (InputStream in = jar.getInputStream(entry)) {
              read(in.readAllBytes());
            }
          }
        }
      } else {
        // Any other path fails the whole call, including a missing path or a regular file without
        // the .jar suffix. Classes read before it stay in the index.
        throw new IOException("Not a classes directory or a jar: " + path);
      }
    }
    return this;
  }

  /// Reads one class file of the project.
  public UsageScanner read(byte[] classFile) {
    ProjectClass type = new ProjectClass();
    // Stack map frames are skipped because only instructions, line numbers and declarations are
    // used.
    new ClassReader(classFile).accept(new Collector(type), ClassReader.SKIP_FRAMES);
    // A class whose visit never sets a name is dropped, and so is module-info.
    if (type.name != null && !type.name.equals("module-info")) {
      project.put(type.name, type);
    }
    return this;
  }

  public int classCount() {
    return project.size();
  }

  /// The uses of the breaking changes, sorted by location, line and kind.
  public List<Usage> scan(Collection<ApiChange> changes) {
    List<Usage> usages = new ArrayList<>();
    for (ApiChange change : changes) {
      if (change.isBreaking()) {
        usages.addAll(uses(change));
      }
    }
    // List.sort is stable, so usages that tie on location, line and kind keep the order in which
    // changes and classes were processed. Kind compares in enum declaration order.
    usages.sort(Comparator.comparing(Usage::location, Comparator.nullsFirst(Comparator.naturalOrder()))
        .thenComparingInt(Usage::line)
        .thenComparing(u -> u.change().kind()));
    return usages;
  }

  private List<Usage> uses(ApiChange change) {
    ChangeKind kind = change.kind();
    // A removed target, or a change without a type, has nothing in the project to point at.
    if (kind == ChangeKind.TARGET_REMOVED || change.type() == null) {
      return List.of();
    }
    // Converts the binary name to ASM's internal form, for example a.b.C to a/b/C, so that it
    // matches the recorded names.
    String type = change.type().replace('.', '/');
    boolean sourceOnly = change.impact() == Impact.SOURCE_BREAKING;
    List<Usage> result = new ArrayList<>();

    // A change without a member name is a type-level change.
    if (change.memberName() == null) {
      switch (kind) {
        // Only `new` sites break here. Each class gets at most one usage: its first recorded
        // instantiation of the type, in visit order.
        case CLASS_MADE_ABSTRACT -> project.values().forEach(cls ->
            cls.instantiations.stream()
                .filter(ref -> ref.owner.equals(type))
                .findFirst()
                .ifPresent(ref -> result.add(usage(change, cls, ref.line, How.INSTANTIATION, sourceOnly))));
        // Only direct subclasses or implementers are reported, at the class's first line. Indirect
        // subtypes are not reported.
        case CLASS_MADE_FINAL, TYPE_CLOSED -> project.values().forEach(cls -> {
          if (cls.directSupertypes().contains(type)) {
            result.add(usage(change, cls, cls.firstLine, How.EXTENDS, sourceOnly));
          }
        });
        // Extending takes priority over referencing, so a class yields at most one usage. The line
        // from typeRefs is 0 when the type only appeared in declarations.
        default -> project.values().forEach(cls -> {
          if (cls.directSupertypes().contains(type)) {
            result.add(usage(change, cls, cls.firstLine, How.EXTENDS, sourceOnly));
          } else if (cls.typeRefs.containsKey(type)) {
            result.add(usage(change, cls, cls.typeRefs.get(type), How.TYPE_REFERENCE, sourceOnly));
          }
        });
      }
      return result;
    }

    // A member change without a descriptor cannot be matched.
    if (change.memberDescriptor() == null) {
      return List.of();
    }
    String name = change.memberName();
    String descriptor = change.memberDescriptor();
    // Field changes are recognised by the prefix of the enum constant's name.
    if (kind.name().startsWith("FIELD_") || kind == ChangeKind.CONSTANT_VALUE_CHANGED) {
      for (ProjectClass c : project.values()) {
        for (MemberRef ref : c.fieldRefs) {
          // A FIELD_MADE_FINAL change only breaks writes. The bytecode owner may be a subclass: a
          // getfield on B for a field declared in A resolves to A through declaringField, and then
          // matches a change on A.
          if (ref.name.equals(name) && ref.descriptor.equals(descriptor)
              && (kind != ChangeKind.FIELD_MADE_FINAL || ref.write)
              && type.equals(declaringField(ref.owner, name, descriptor))) {
            result.add(usage(change, c, ref.line,
                ref.write ? How.FIELD_WRITE : How.FIELD_READ, sourceOnly));
          }
        }
      }
      return result;
    }

    // Same key form as ProjectClass.methods, for example run()V.
    String key = name + descriptor;
    boolean abstractNow = kind == ChangeKind.ABSTRACT_METHOD_ADDED
        || kind == ChangeKind.METHOD_MADE_ABSTRACT;

    for (ProjectClass c : project.values()) {
      if (abstractNow) {
        // Reports concrete classes strictly below the type that have no concrete method with this
        // key on their own class or on project superclasses.
        if (!c.isAbstract() && subtypeOf(c.name, type) && !implementedInProject(c.name, key)) {
          result.add(usage(change, c, c.firstLine, How.MISSING_IMPLEMENTATION, sourceOnly));
        }
        // For these kinds, calls and overrides are not checked at all.
        continue;
      }

      // A method made final still accepts calls, so only overrides are checked.
      if (kind != ChangeKind.METHOD_MADE_FINAL) {
        for (MemberRef ref : c.methodRefs) {
          if (ref.name.equals(name) && ref.descriptor.equals(descriptor)
              && type.equals(declaringMethod(ref.owner, key))) {
            result.add(usage(change, c, ref.line, How.CALL, sourceOnly));
          }
        }
      }

      // Breaking for a subclass that overrides this declaration only - the
      // same-named method of an unrelated hierarchy should not be blamed. An added checked
      // exception breaks callers alone: an override may throw fewer.
      boolean overrides = kind == ChangeKind.METHOD_REMOVED
          || kind == ChangeKind.METHOD_SIGNATURE_CHANGED
          || kind == ChangeKind.METHOD_RETURN_TYPE_CHANGED
          || kind == ChangeKind.METHOD_MADE_FINAL
          || kind == ChangeKind.METHOD_STATIC_CHANGED
          || kind == ChangeKind.GENERIC_SIGNATURE_CHANGED;
      // A leading "<" excludes constructors and static initialisers. Static methods cannot
      // override.
      if (overrides && !name.startsWith("<") && c.methods.containsKey(key)
          && (c.methods.get(key) & Opcodes.ACC_STATIC) == 0
          && subtypeOf(c.name, type)) {
        // Points at the first line number of the overriding method, or the class's first line if
        // it has none.
        result.add(usage(change, c, c.methodLines.getOrDefault(key, c.firstLine),
            How.OVERRIDE, sourceOnly));
      }
    }
    return result;
  }

  /**
   * Turns the internal name back into dotted form and attaches the derived source path.
   */
  private static Usage usage(ApiChange change, ProjectClass c, int line, How how, boolean sourceOnly) {
    return new Usage(change, c.name.replace('/', '.'), c.sourcePath(), line, how, sourceOnly);
  }

  /// The walked view of a class - parsed for classes of the project,
  /// looked up in the library model otherwise.
  private Optional<Node> node(String internalName) {
    // A project class takes precedence over a library entry with the same name.
    ProjectClass own = project.get(internalName);
    if (own != null) {
      return Optional.of(new Node(own.superName, own.interfaces, own.methods.keySet(), own.fields));
    }
    // Library fields are rewritten to the name:descriptor form that project classes use, so one
    // predicate serves both.
    return library.find(internalName).map(type -> new Node(type.superName(), type.interfaces(),
        type.methods().keySet(),
        type.fields().values().stream()
            .map(field -> field.name() + ":" + field.descriptor())
            .collect(Collectors.toSet())));
  }

  private String declaringMethod(String owner, String key) {
    String found = walk(owner, n -> n.methods.contains(key));
    // When no declaration is found, the owner itself is returned, so the caller compares the
    // bytecode owner directly.
    return found != null ? found : owner;
  }

  private String declaringField(String owner, String name, String descriptor) {
    String found = walk(owner, n -> n.fields.contains(name + ":" + descriptor));
    return found != null ? found : owner;
  }

  /**
   * Breadth-first search: each type's superclass is queued before its interfaces, and the first
   * type that declares the member wins. The seen set stops repeat visits through diamonds. An
   * unknown type is skipped, and its supertypes cannot be followed.
   */
  private String walk(String start, Predicate<Node> declares) {
    ArrayDeque<String> pending = new ArrayDeque<>();
    Set<String> seen = new HashSet<>();
    pending.add(start);
    while (!pending.isEmpty()) {
      String name = pending.poll();
      if (!seen.add(name)) {
        continue;
      }
      var node = node(name);
      if (node.isEmpty()) {
        continue;
      }
      if (declares.test(node.get())) {
        return name;
      }
      if (node.get().superName != null) {
        pending.add(node.get().superName);
      }
      pending.addAll(node.get().interfaces);
    }
    return null;
  }

  private boolean subtypeOf(String internalName, String type) {
    // Strict: a type is not its own subtype, so the declaring class itself is never reported as
    // missing an implementation or as overriding.
    if (internalName.equals(type)) {
      return false;
    }
    ArrayDeque<String> pending = new ArrayDeque<>();
    Set<String> seen = new HashSet<>();
    pending.add(internalName);
    while (!pending.isEmpty()) {
      String name = pending.poll();
      if (!seen.add(name)) {
        continue;
      }
      if (name.equals(type)) {
        return true;
      }
      // An unknown name ends that branch of the search without failing it.
      node(name).ifPresent(info -> {
        if (info.superName != null) {
          pending.add(info.superName);
        }
        pending.addAll(info.interfaces);
      });
    }
    return false;
  }

  /// Whether the class or one of its superclasses within the project has a
  /// non-abstract implementation of the method.
  private boolean implementedInProject(String internalName, String key) {
    // Follows only the superclass chain, and only while each superclass is a project class.
    // Interfaces and library classes are not consulted.
    ProjectClass current = project.get(internalName);
    while (current != null) {
      Integer access = current.methods.get(key);
      if (access != null && (access & Opcodes.ACC_ABSTRACT) == 0) {
        return true;
      }
      current = current.superName == null ? null : project.get(current.superName);
    }
    return false;
  }

  /**
   * The common view of a type during walks. Fields are in name:descriptor form and methods in
   * name+descriptor form.
   */
  private record Node(String superName, List<String> interfaces, Set<String> methods, Set<String> fields) {}

  /**
   * For instantiations, the name is "<init>" and the descriptor is empty. The write flag is set
   * only for field stores.
   */
  private record MemberRef(String owner, String name, String descriptor, int line, boolean write) {}

  /// What the scan learns about one class of the project: its declarations
  /// and the members and types it references, each type at the first line
  /// it was seen on.
  private static final class ProjectClass {
    String name;
    int access;
    String superName;
    List<String> interfaces = List.of();
    String sourceFile;
    /**
     * Smallest first line number of any method, or 0 when no method carries line numbers.
     */
    int firstLine;
    /**
     * Method key mapped to its access flags.
     */
    final Map<String, Integer> methods = new HashMap<>();
    /**
     * Method key mapped to the first line number seen in that method.
     */
    final Map<String, Integer> methodLines = new HashMap<>();
    final Set<String> fields = new HashSet<>();
    final List<MemberRef> methodRefs = new ArrayList<>();
    final List<MemberRef> fieldRefs = new ArrayList<>();
    final List<MemberRef> instantiations = new ArrayList<>();
    /**
     * Internal name mapped to the line where it was first seen, with 0 for declarations that have
     * no line.
     */
    final Map<String, Integer> typeRefs = new HashMap<>();

    boolean isAbstract() {
      // Interfaces count as abstract, so they are never asked to implement a method.
      return (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE)) != 0;
    }

    Set<String> directSupertypes() {
      Set<String> result = new HashSet<>(interfaces);
      if (superName != null) {
        result.add(superName);
      }
      return result;
    }

    /**
     * Joins the package directory with the SourceFile attribute. For example, a/b/C$D with C.java
     * gives a/b/C.java. Returns null without that attribute.
     */
    String sourcePath() {
      if (sourceFile == null) {
        return null;
      }
      int slash = name.lastIndexOf('/');
      return slash < 0 ? sourceFile : name.substring(0, slash + 1) + sourceFile;
    }

    void type(String internalName, int line) {
      if (internalName == null) {
        return;
      }
      String element = internalName;
      while (element.startsWith("[")) {
        element = element.substring(1);
      }
      if (element.startsWith("L") && element.endsWith(";")) {
        element = element.substring(1, element.length() - 1);
      }
      if (element.length() == 1 && "ZBCSIJFDV".contains(element)) {
        return;
      }
      Integer known = typeRefs.get(element);
      // Keeps the first line recorded, except that a 0 from a declaration is replaced by the first
      // real line. For example, 0 from a field type followed by 42 from code gives 42.
      if (known == null || (known == 0 && line > 0)) {
        typeRefs.put(element, line);
      }
    }

    void descriptor(String descriptor, int line) {
      if (descriptor == null) {
        return;
      }
      // Type.getType returns a METHOD sort for method descriptors, whose return and argument types
      // are then recorded separately.
      Type parsed = Type.getType(descriptor);
      if (parsed.getSort() == Type.METHOD) {
        type(parsed.getReturnType().getDescriptor(), line);
        for (Type argument : parsed.getArgumentTypes()) {
          type(argument.getDescriptor(), line);
        }
      } else {
        type(parsed.getDescriptor(), line);
      }
    }

    void signature(String signature, int line) {
      if (signature == null) {
        return;
      }
      // Every class type named in the signature, including type arguments and bounds, is recorded
      // at the given line.
      new SignatureReader(signature).accept(new SignatureVisitor(API) {
        @Override
        public void visitClassType(String name) {
          type(name, line);
        }
      });
    }
  }

  private static final class Collector extends ClassVisitor {
    private final ProjectClass c;

    Collector(ProjectClass c) {
      super(API);
      this.c = c;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      c.name = name;
      c.access = access;
      c.superName = superName;
      c.interfaces = interfaces == null ? List.of() : List.of(interfaces);
      c.type(superName, 0);
      c.interfaces.forEach(i -> c.type(i, 0));
      c.signature(signature, 0);
    }

    @Override
    public void visitSource(String source, String debug) {
      c.sourceFile = source;
    }

    @Override
    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
      c.descriptor(descriptor, 0);
      // Returning null skips annotation values, so only the annotation type is recorded.
      return null;
    }

    @Override
    public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
      // Same name:descriptor form that the library fields are converted to in node.
      c.fields.add(name + ":" + descriptor);
      c.descriptor(descriptor, 0);
      c.signature(signature, 0);
      return new FieldVisitor(API) {
        @Override
        public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
          c.descriptor(annotation, 0);
          return null;
        }
      };
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
      final String key = name + descriptor;
      c.methods.put(key, access);
      return new MethodVisitor(API) {
        // The most recent line number. Instructions before any line number are recorded at 0.
        int line;
        boolean first = true;

        @Override
        public void visitLineNumber(int number, Label start) {
          line = number;
          if (first) {
            first = false;
            // Only the first line number of each method visit counts, and putIfAbsent keeps the
            // value that was recorded first.
            c.methodLines.putIfAbsent(key, number);
            if (c.firstLine == 0 || number < c.firstLine) {
              c.firstLine = number;
            }
          }
        }

        @Override
        public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
          c.descriptor(annotation, 0);
          return null;
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
          c.type(type, line);
          if (opcode == Opcodes.NEW) {
            // Only NEW records an instantiation. ANEWARRAY, CHECKCAST and INSTANCEOF count only as
            // type references.
            c.instantiations.add(new MemberRef(type, "<init>", "", line, false));
          }
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String fieldDescriptor) {
          c.type(owner, line);
          c.descriptor(fieldDescriptor, line);
          c.fieldRefs.add(new MemberRef(owner, name, fieldDescriptor, line,
              opcode == Opcodes.PUTFIELD || opcode == Opcodes.PUTSTATIC));
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String methodDescriptor, boolean isInterface) {
          c.type(owner, line);
          c.descriptor(methodDescriptor, line);
          // Constructor calls are recorded too, under the name <init>.
          c.methodRefs.add(new MemberRef(owner, name, methodDescriptor, line, false));
        }

        @Override
        public void visitInvokeDynamicInsn(String name, String indyDescriptor, Handle bootstrap, Object... arguments) {
          c.descriptor(indyDescriptor, line);
          for (Object argument : arguments) {
            if (argument instanceof Handle handle) {
              c.type(handle.getOwner(), line);
              c.descriptor(handle.getDesc(), line);
              // Field handle tags, from getfield through putstatic, are the lowest ones, so
              // anything above them is a method handle, for example the target of a lambda or
              // method reference.
              if (handle.getTag() <= Opcodes.H_PUTSTATIC) {
                c.fieldRefs.add(new MemberRef(handle.getOwner(), handle.getName(), handle.getDesc(), line,
                    handle.getTag() == Opcodes.H_PUTFIELD || handle.getTag() == Opcodes.H_PUTSTATIC));
              } else {
                c.methodRefs.add(new MemberRef(handle.getOwner(), handle.getName(), handle.getDesc(), line, false));
              }
            } else if (argument instanceof Type type && type.getSort() != Type.METHOD) {
              c.type(type.getDescriptor(), line);
            }
          }
        }

        @Override
        public void visitLdcInsn(Object value) {
          // Class literals appear as Type constants. Method types are skipped.
          if (value instanceof Type type && type.getSort() != Type.METHOD) {
            c.type(type.getDescriptor(), line);
          }
        }

        @Override
        public void visitMultiANewArrayInsn(String arrayDescriptor, int dimensions) {
          c.type(arrayDescriptor, line);
        }

        @Override
        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
          // A finally handler has a null type, which type ignores.
          c.type(type, line);
        }

        @Override
        public void visitEnd() {
          // Called after the method's code, so the descriptor, signature and declared exceptions
          // can be tied to the method's first line, or 0 if it has none.
          int at = c.methodLines.getOrDefault(key, 0);
          c.descriptor(descriptor, at);
          c.signature(signature, at);
          if (exceptions != null) {
            for (String exception : exceptions) {
              c.type(exception, at);
            }
          }
        }
      };
    }
  }

  /**
   * Builds an index straight from class bytes in memory, without reading directories or jars.
   */
  static UsageScanner of(ApiSnapshot library, Collection<byte[]> classFiles) {
    UsageScanner scanner = new UsageScanner(library);
    classFiles.forEach(scanner::read);
    return scanner;
  }
}
