/*
 * Parses JVM generic signatures into a small tree of Node records, then renders them either as
 * signature text or as Java source. normalize renames class type variables to C0, C1… and method
 * type variables to M0, M1…, so two signatures that differ only in variable names produce the same
 * text. The two comparison methods normalize both sides, reparse the results and walk the trees
 * position by position. Parser is a single-use cursor over one string, and every Node renders
 * through a renames map, which the comparison code passes empty because the names are already
 * normalized.
 */
package dev.ralsafen.core.jvm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Alpha-normalizes type-variable names and compares generic signatures.
 */
final class GenericSignatures {

    private GenericSignatures() {
    }

    /**
     * Null passes through as null. Example: class signature
     * <T:Ljava/lang/Object;>Ljava/lang/Object; with method signature
     * <U:Ljava/lang/Object;>(TT;TU;)V becomes <M0:Ljava/lang/Object;>(TC0;TM0;)V.
     */
    static String normalize(String signature, String classSignature) {
        if (signature == null) {
            return null;
        }
        HashMap<String, String> renames = new HashMap<>();
        if (classSignature != null) {
            List<Formal> classFormals = new Parser(classSignature).formals();
            for (int i = 0; i < classFormals.size(); i++) {
                renames.put(classFormals.get(i).name, "C" + i);
            }
        }
        // Method formals are put after class formals, so a method variable that reuses a class
        // variable's name overrides that entry and is renamed M followed by its index.
        Member member = new Parser(signature).member();
        for (int i = 0; i < member.formals.size(); i++) {
            renames.put(member.formals.get(i).name, "M" + i);
        }
        return member.toSignature(renames);
    }

    /** True when every difference is a widening in Java generics' subtyping lattice. */
    static boolean onlyWidensForCallers(String oldSignature, String oldClassSignature, String newSignature, String newClassSignature) {
        // Both sides are normalized before parsing, so the string comparisons below ignore how
        // type variables are named.
        Member before = new Parser(normalize(oldSignature, oldClassSignature)).member();
        Member after = new Parser(normalize(newSignature, newClassSignature)).member();
        // The shape must match exactly: the same count of formals and parameters, an identical
        // result, and the same throws list in the same order. Only the before side is required to
        // be a method signature.
        if (!before.method
                || before.formals.size() != after.formals.size()
                || before.parameters.size() != after.parameters.size()
                || !same(before.result, after.result)
                || !before.exceptions.stream().map(GenericSignatures::raw).toList()
                .equals(after.exceptions.stream().map(GenericSignatures::raw).toList())) {
            return false;
        }
        // Each bound of each formal may only keep its text or widen. A null class bound equals
        // only another null one, because raw maps null to the empty string.
        for (int i = 0; i < before.formals.size(); i++) {
            List<Node> oldBounds = before.formals.get(i).bounds;
            List<Node> newBounds = after.formals.get(i).bounds;
            if (oldBounds.size() != newBounds.size()) {
                return false;
            }
            for (int b = 0; b < oldBounds.size(); b++) {
                if (!widensOrSame(oldBounds.get(b), newBounds.get(b))) {
                    return false;
                }
            }
        }
        // Parameters are compared pairwise by position, using the same widening rule as the
        // bounds.
        for (int i = 0; i < before.parameters.size(); i++) {
            if (!widensOrSame(before.parameters.get(i), after.parameters.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when each position is unchanged or a raw class type became parameterized. */
    static boolean onlyParameterizesRawTypes(String oldSignature, String oldClassSignature,
                                             String newSignature, String newClassSignature) {
        // Normalizing both sides first lets the formal lists below be compared as plain text.
        Member before = new Parser(normalize(oldSignature, oldClassSignature)).member();
        Member after = new Parser(normalize(newSignature, newClassSignature)).member();
        // Formals must keep the same names and bounds.
        if (before.method != after.method
                || before.parameters.size() != after.parameters.size()
                || !before.formals.stream().map(f -> f.signature(java.util.Map.of())).toList()
                .equals(after.formals.stream().map(f -> f.signature(java.util.Map.of())).toList())
                || !before.exceptions.stream().map(GenericSignatures::raw).toList()
                .equals(after.exceptions.stream().map(GenericSignatures::raw).toList())) {
            return false;
        }
        // Each position is either unchanged or turned from a raw class type into a
        // parameterized type over the same erasure.
        if (!same(before.result, after.result) && !parameterizesRaw(before.result, after.result)) {
            return false;
        }
        // Each parameter is accepted when it is identical or when parameterizesRaw holds, for
        // example Ljava/util/List; becoming Ljava/util/List<Ljava/lang/String;>;.
        for (int i = 0; i < before.parameters.size(); i++) {
            if (!same(before.parameters.get(i), after.parameters.get(i))
                    && !parameterizesRaw(before.parameters.get(i), after.parameters.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holds when both nodes are class types with the same segment names and the old side has no
     * type arguments on any segment. The new side may carry any arguments, so an unchanged raw
     * type also passes.
     */
    private static boolean parameterizesRaw(Node before, Node after) {
        if (!(before instanceof ClassType oldType) || !(after instanceof ClassType newType)
                || oldType.segments.size() != newType.segments.size()) {
            return false;
        }
        for (int s = 0; s < oldType.segments.size(); s++) {
            if (!oldType.segments.get(s).name.equals(newType.segments.get(s).name)
                    || !oldType.segments.get(s).arguments.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Renders with no further renaming, which after normalize gives the canonical text. Null maps
     * to the empty string, so a missing node equals only another missing node.
     */
    private static String raw(Node node) {
        return node == null ? "" : node.signature(java.util.Map.of());
    }

    private static boolean same(Node a, Node b) {
        return raw(a).equals(raw(b));
    }

    /**
     * Arrays recurse into their element type. Class types must keep every segment name and
     * argument count, and each argument must stay identical, become the unbounded wildcard, or go
     * from an exact type to ? extends or ? super of that same type. Example: List<String> to
     * List<? extends String> passes, but List<List<String>> to List<List<? extends String>> fails
     * because nested arguments are not recursed into.
     */
    private static boolean widensOrSame(Node before, Node after) {
        if (same(before, after)) {
            return true;
        }
        if (before instanceof Array oldArray && after instanceof Array newArray) {
            return widensOrSame(oldArray.element, newArray.element);
        }
        // Type variables, base types and mismatched kinds pass only through the identity check
        // above.
        if (!(before instanceof ClassType oldType) || !(after instanceof ClassType newType)
                || oldType.segments.size() != newType.segments.size()) {
            return false;
        }
        // same structure; each type argument is unchanged or widened to a wildcard
        for (int s = 0; s < oldType.segments.size(); s++) {
            Segment oldSegment = oldType.segments.get(s);
            Segment newSegment = newType.segments.get(s);
            if (!oldSegment.name.equals(newSegment.name)
                    || oldSegment.arguments.size() != newSegment.arguments.size()) {
                return false;
            }
            for (int a = 0; a < oldSegment.arguments.size(); a++) {
                Argument oldArgument = oldSegment.arguments.get(a);
                Argument newArgument = newSegment.arguments.get(a);
                boolean widened = newArgument.wildcard == '*'
                        || (oldArgument.wildcard == '\0'
                        && (newArgument.wildcard == '+' || newArgument.wildcard == '-')
                        && same(oldArgument.type, newArgument.type))
                        || oldArgument.signature(java.util.Map.of()).equals(newArgument.signature(java.util.Map.of()));
                if (!widened) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Renders a member signature as a Java source declaration. */
    static String toJava(String name, String signature) {
        // Parses and renders in one step, so type variables are printed with their declared names
        // rather than normalized ones.
        Member member = new Parser(signature).member();
        return member.toJava(name);
    }

    // --- generic-signature model (enough of it for comparison, erasure and Java rendering) ---

    private sealed interface Node {
        /**
         * Each implementation passes renames down to nested nodes, and only type-variable names
         * are looked up in it.
         */
        String signature(java.util.Map<String, String> renames);

        /** The generic type in Java source notation. */
        String java();
    }

    private record Base(char code) implements Node {
        public String signature(java.util.Map<String, String> renames) {
            return String.valueOf(code);
        }

        public String java() {
            return switch (code) {
                case 'B' -> "byte";
                case 'C' -> "char";
                case 'D' -> "double";
                case 'F' -> "float";
                case 'I' -> "int";
                case 'J' -> "long";
                case 'S' -> "short";
                case 'Z' -> "boolean";
                // The code V and any other unlisted code render as void.
                default -> "void";
            };
        }
    }

    private record Var(String name) implements Node {
        public String signature(java.util.Map<String, String> renames) {
            return "T" + renames.getOrDefault(name, name) + ";";
        }

        public String java() {
            return name;
        }
    }

    private record Array(Node element) implements Node {
        public String signature(java.util.Map<String, String> renames) {
            return "[" + element.signature(renames);
        }

        public String java() {
            return element.java() + "[]";
        }
    }

    /**
     * wildcard is '\0' for an exact argument, '+' for extends, '-' for super and '*' for
     * unbounded. In the unbounded case type is null and is never rendered.
     */
    private record Argument(char wildcard, Node type) {
        String signature(java.util.Map<String, String> renames) {
            if (wildcard == '*') {
                return "*";
            }
            return (wildcard == '\0' ? "" : String.valueOf(wildcard)) + type.signature(renames);
        }

        String java() {
            return switch (wildcard) {
                case '*' -> "?";
                case '+' -> "? extends " + type.java();
                case '-' -> "? super " + type.java();
                default -> type.java();
            };
        }
    }

    private record Segment(String name, List<Argument> arguments) {
    }

    /**
     * Segments hold the outer class first and each inner class after it, matching the
     * dot-separated parts of the signature.
     */
    private record ClassType(List<Segment> segments) implements Node {
        public String signature(java.util.Map<String, String> renames) {
            StringBuilder text = new StringBuilder("L");
            for (int i = 0; i < segments.size(); i++) {
                Segment segment = segments.get(i);
                text.append(i == 0 ? "" : ".").append(segment.name);
                if (!segment.arguments.isEmpty()) {
                    text.append('<');
                    text.append(segment.arguments.stream()
                            .map(a -> a.signature(renames))
                            .collect(Collectors.joining()));
                    text.append('>');
                }
            }
            return text.append(';').toString();
        }

        public String java() {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < segments.size(); i++) {
                Segment segment = segments.get(i);
                // Only the first segment carries the package path, which is dropped, and '$'
                // becomes '.', so Ljava/util/Map$Entry<TK;TV;>; renders as Map.Entry<K, V>.
                String name = i == 0 ? segment.name.substring(segment.name.lastIndexOf('/') + 1) : segment.name;
                text.append(i == 0 ? "" : ".").append(name.replace('$', '.'));
                if (!segment.arguments.isEmpty()) {
                    text.append('<')
                            .append(segment.arguments.stream()
                                    .map(Argument::java)
                                    .collect(Collectors.joining(", ")))
                            .append('>');
                }
            }
            return text.toString();
        }

        /**
         * Used by Formal.java to hide the implicit Object bound.
         */
        boolean isObject() {
            return segments.size() == 1 && segments.get(0).name.equals("java/lang/Object")
                    && segments.get(0).arguments.isEmpty();
        }
    }

    /**
     * Bounds index 0 is the class bound, which is null when only interface bounds are given; later
     * entries are interface bounds.
     */
    private record Formal(String name, List<Node> bounds) {
        String signature(java.util.Map<String, String> renames) {
            // A null class bound writes nothing, so bounds [null, Comparable] yield
            // T::Ljava/lang/Comparable;, the same text the parser read.
            StringBuilder text = new StringBuilder(renames.getOrDefault(name, name)).append(':');
            for (int i = 0; i < bounds.size(); i++) {
                if (bounds.get(i) != null) {
                    text.append(i == 0 ? "" : ":").append(bounds.get(i).signature(renames));
                } else if (i > 0) {
                    text.append(':');
                }
            }
            return text.toString();
        }

        String java() {
            // Null and plain Object bounds are omitted, so <T:Ljava/lang/Object;> renders as T and
            // <T:Ljava/lang/Number;> renders as T extends Number.
            List<String> shown = bounds.stream()
                    .filter(bound -> bound != null && !(bound instanceof ClassType cls && cls.isObject()))
                    .map(Node::java)
                    .toList();
            return shown.isEmpty() ? name : name + " extends " + String.join(" & ", shown);
        }
    }

    /**
     * method is false when the text has no parameter list, as in a field signature; then only
     * formals and result are filled.
     */
    private record Member(List<Formal> formals, List<Node> parameters, Node result,
                          List<Node> exceptions, boolean method) {
        String toSignature(java.util.Map<String, String> renames) {
            StringBuilder text = new StringBuilder();
            if (!formals.isEmpty()) {
                text.append('<').append(formals.stream()
                        .map(f -> f.signature(renames)).collect(Collectors.joining())).append('>');
            }
            if (method) {
                text.append('(').append(parameters.stream()
                        .map(p -> p.signature(renames)).collect(Collectors.joining())).append(')');
            }
            text.append(result.signature(renames));
            // Each thrown type is prefixed with '^', the signature marker for throws entries.
            exceptions.forEach(e -> text.append('^').append(e.signature(renames)));
            return text.toString();
        }

        String toJava(String name) {
            if (!method) {
                return result.java() + " " + name;
            }
            StringBuilder text = new StringBuilder();
            if (!formals.isEmpty()) {
                text.append('<').append(formals.stream().map(Formal::java)
                        .collect(Collectors.joining(", "))).append("> ");
            }
            // Constructors, named <init>, print no result type and are shown under the word
            // constructor.
            if (!name.equals("<init>")) {
                text.append(result.java()).append(' ');
            }
            text.append(name.equals("<init>") ? "constructor" : name)
                    .append('(')
                    .append(parameters.stream().map(Node::java).collect(Collectors.joining(", ")))
                    .append(')');
            return text.toString();
        }
    }

    /**
     * Keeps one cursor into text. Each method consumes exactly its own construct and leaves
     * position on the next character, so calls must follow signature order: formals, then
     * parameters, result and throws.
     */
    private static final class Parser {
        private final String text;
        private int position;

        Parser(String text) {
            this.text = text;
        }

        List<Formal> formals() {
            ArrayList<Formal> formals = new ArrayList<>();
            if (peek() != '<') {
                return formals;
            }
            position++;
            while (peek() != '>') {
                // The name runs up to the next ':'. A missing ':' makes indexOf return -1, and
                // substring then throws.
                String name = text.substring(position, text.indexOf(':', position));
                position += name.length();
                ArrayList<Node> bounds = new ArrayList<>();
                expect(':');
                // An empty class bound, seen as ':' or '>' right after the name's colon, is stored
                // as null so that index 0 stays reserved for it.
                bounds.add(peek() == ':' || peek() == '>' ? null : type());
                while (peek() == ':') {
                    position++;
                    bounds.add(type());
                }
                formals.add(new Formal(name, bounds));
            }
            position++;
            return formals;
        }

        Member member() {
            List<Formal> formals = formals();
            // Without '(' the rest is read as a single type, which covers field signatures.
            if (peek() != '(') {
                return new Member(formals, List.of(), type(), List.of(), false);
            }
            position++;
            ArrayList<Node> parameters = new ArrayList<>();
            while (peek() != ')') {
                parameters.add(type());
            }
            position++;
            Node result = type();
            ArrayList<Node> exceptions = new ArrayList<>();
            // The length check is needed because the result may end the string, and peek would
            // throw past its end.
            while (position < text.length() && peek() == '^') {
                position++;
                exceptions.add(type());
            }
            return new Member(formals, parameters, result, exceptions, true);
        }

        private Node type() {
            char code = text.charAt(position++);
            return switch (code) {
                case 'L' -> classType();
                case 'T' -> {
                    // A type-variable reference is T, then its name, then ';'.
                    int end = text.indexOf(';', position);
                    String name = text.substring(position, end);
                    position = end + 1;
                    yield new Var(name);
                }
                case '[' -> new Array(type());
                default -> new Base(code);
            };
        }

        private ClassType classType() {
            ArrayList<Segment> segments = new ArrayList<>();
            while (true) {
                int start = position;
                // A segment name ends at '<', '.' or ';', and a '.' after any arguments starts an
                // inner-class segment.
                while ("<.;".indexOf(peek()) < 0) {
                    position++;
                }
                String name = text.substring(start, position);
                ArrayList<Argument> arguments = new ArrayList<>();
                if (peek() == '<') {
                    position++;
                    while (peek() != '>') {
                        arguments.add(argument());
                    }
                    position++;
                }
                segments.add(new Segment(name, arguments));
                // Anything other than '.' after a segment must be the closing ';', otherwise
                // expect throws IllegalArgumentException.
                if (peek() != '.') {
                    expect(';');
                    return new ClassType(segments);
                }
                position++;
            }
        }

        private Argument argument() {
            char code = peek();
            if (code == '*') {
                position++;
                return new Argument('*', null);
            }
            if (code == '+' || code == '-') {
                position++;
                return new Argument(code, type());
            }
            return new Argument('\0', type());
        }

        /**
         * Reads without advancing; at the end of text, charAt throws
         * StringIndexOutOfBoundsException.
         */
        private char peek() {
            return text.charAt(position);
        }

        private void expect(char expected) {
            if (text.charAt(position++) != expected) {
                throw new IllegalArgumentException("Malformed generic signature: " + text);
            }
        }
    }
}
