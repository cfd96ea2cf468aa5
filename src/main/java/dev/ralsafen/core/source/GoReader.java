package dev.ralsafen.core.source;

import dev.ralsafen.core.source.model.Declaration;
import dev.ralsafen.core.source.model.Ecosystem;
import dev.ralsafen.core.source.model.Flag;
import dev.ralsafen.core.source.model.Kind;
import dev.ralsafen.core.source.model.Param;
import dev.ralsafen.core.source.model.SourceApi;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the declarations of a Go module from its sources, without a compiler.
 */
final class GoReader implements SourceReader {

    /** Directories whose files are not part of the module's public surface. */
    private static final Set<String> SKIPPED_DIRECTORIES =
            Set.of("internal", "testdata", "vendor", ".git", "node_modules");

    @Override
    public boolean isCandidate(String path) {
        if (!path.endsWith(".go") || path.endsWith("_test.go")) {
            return false;
        }
        if (SourceReader.inDirectory(path, SKIPPED_DIRECTORIES)) {
            return false;
        }
        // Go excludes directories and files beginning with . or _; an exported
        // identifier in one is not part of the module's public surface.
        for (String segment : path.split("/")) {
            // This also rejects file names such as "_gen.go", since the last segment is the file
            // name.
            if (segment.startsWith(".") || segment.startsWith("_")) {
                return false;
            }
        }
        return true;
    }

    @Override
    public SourceApi read(String modulePath, Map<String, String> files, boolean published) {
        var declarations = new ArrayList<Declaration>();
        // Each file is parsed on its own, and declarations come out in the map's iteration order.
        files.forEach((path, text) -> {
            if (isCandidate(path)) {
                int slash = path.lastIndexOf('/');
                String directory = (slash < 0) ? "" : path.substring(0, slash);
                // A file at the module root gets the module path itself; "a/b/x.go" in module
                // "mod" gets "mod/a/b".
                String importPath = directory.isEmpty() ? modulePath : modulePath + "/" + directory;
                declarations.addAll(new FileParser(importPath, path, text).parse());
            }
        });
        return SourceApi.of(Ecosystem.GO, modulePath, declarations);
    }

    /** Go exports an identifier by capitalising its first letter. */
    static boolean isExported(String name) {
        // An empty name is never exported; "_" and digits are not upper case, so names starting
        // with them are unexported.
        return !name.isEmpty() && Character.isUpperCase(name.charAt(0));
    }

    /** Parser for a single Go source file. */
    private static final class FileParser {

        private final String importPath;
        private final String path;
        private final List<Lexer.Token> tokens;
        private final List<Declaration> result = new ArrayList<>();

        FileParser(String importPath, String path, String text) {
            this.importPath = importPath;
            this.path = path;
            this.tokens = Lexer.tokenize(text, Lexer.Dialect.GO);
        }

        List<Declaration> parse() {
            var c = new Cursor(tokens);
            if (!c.accept("package")) {
                return result;
            }
            // A file with no package clause has produced an empty list before this point.
            String packageName = c.next().text();
            // A command has no importable surface; a test file is not part of the
            // package it sits beside.
            if (packageName.equals("main") || packageName.endsWith("_test")) {
                return result;
            }
            while (!c.atEnd()) {
                int start = c.position();
                switch (c.peek().text()) {
                    case "func" -> function(c);
                    case "type" -> specs(c, this::typeSpec);
                    case "const" -> constants(c, true);
                    case "var" -> constants(c, false);
                    case "import" -> {
                        c.next();
                        if (c.at("(")) {
                            c.skipGroup();
                        } else {
                            // A single import is an optional alias and a path.
                            c.next();
                            if (c.peek().type() == Lexer.Type.STRING) {
                                c.next();
                            }
                        }
                    }
                    default -> c.next();
                }
                // The switch branches may consume nothing on malformed input; without this the
                // loop would never end.
                if (c.position() == start) {
                    c.next(); // guarantee progress on anything unforeseen
                }
            }
            return result;
        }

        /** Reads one declaration or a parenthesized group of them. */
        private void specs(Cursor c, Spec spec) {
            Lexer.Token keyword = c.next(); // type / const / var
            if (c.at("(")) {
                // The group's own progress check does for a spec what the file loop does for a
                // declaration.
                for (Cursor g = new Cursor(c.group(false)); !g.atEnd(); ) {
                    int start = g.position();
                    if (!g.accept(";")) {
                        spec.read(g, keyword.comment());
                    }
                    if (g.position() == start) {
                        g.next();
                    }
                }
            } else {
                spec.read(c, keyword.comment());
            }
        }

        @FunctionalInterface
        private interface Spec {
            void read(Cursor c, String groupComment);
        }

        private EnumSet<Flag> flags(String name, String comment) {
            var flags = EnumSet.noneOf(Flag.class);
            if (!isExported(name)) {
                flags.add(Flag.HIDDEN);
            }
            if (comment != null && comment.lines().map(String::strip)
                    .map(l -> l.replaceFirst("^//\\s*", ""))
                    .anyMatch(l -> l.startsWith("Deprecated:"))) {
                flags.add(Flag.DEPRECATED);
            }
            return flags;
        }

        // --- functions -------------------------------------------------------

        private void function(Cursor c) {
            Lexer.Token keyword = c.next(); // func
            String receiverType = null;
            boolean pointer = false;
            if (c.at("(")) {
                // Any "*" in the receiver, before the type or inside its brackets, marks a pointer
                // receiver.
                var receiver = c.group(false).stream().filter(t -> !t.is("(") && !t.is(")")).toList();
                pointer = receiver.stream().anyMatch(t -> t.is("*"));
                // The receiver is "name Type" or just "Type"; the type is the last name.
                var idents = receiver.stream().takeWhile(t -> !t.is("["))
                        .filter(Lexer.Token::isIdent).toList();
                if (!idents.isEmpty()) {
                    receiverType = idents.get(idents.size() - 1).text();
                }
            }
            Lexer.Token name = c.next();
            if (!name.isIdent()) {
                return;
            }
            String typeParameters = c.at("[") ? "[" + Cursor.text(c.group(false)) + "]" : null;
            if (!c.at("(")) {
                return; // not a well-formed signature
            }
            List<Param> params = params(c.group(false));
            // A single result follows the parameters' closing parenthesis, on that line.
            String results = results(c, c.peek(-1).line());
            if (c.at("{")) {
                c.skipGroup(); // the body is implementation, not surface
            }
            var flags = flags(name.text(), keyword.comment());
            if (receiverType == null) {
                add(importPath + "." + name.text(), importPath, Kind.FUNCTION, name,
                        typeParameters, params, results, null, null, flags, List.of());
            } else {
                if (pointer) {
                    flags.add(Flag.POINTER_RECEIVER);
                }
                // A method is identified by its receiver type, e.g. "mod.Set.Add", so a method and
                // a function with the same name never collide.
                String owner = importPath + "." + receiverType;
                add(owner + "." + name.text(), owner, Kind.METHOD, name,
                        null, params, results, null, null, flags, List.of());
            }
        }

        /** The signature's return clause, or null when there is none. */
        private String results(Cursor c, int line) {
            if (c.at("(")) {
                var returned = params(c.group(false));
                // Named results keep only their types: "(n int, err error)" becomes "(int,
                // error)", one result loses its parentheses, and "()" gives null.
                List<String> types = returned.stream().map(Param::type).toList();
                return types.isEmpty() ? null
                        : types.size() == 1 ? types.get(0) : "(" + String.join(", ", types) + ")";
            }
            // A single unparenthesized result sits on the signature's own line.
            if (!c.atEnd() && !c.at("{") && c.peek().line() == line
                    && !c.at(";") && !c.at(")") && !c.at("}")) {
                return typeText(c);
            }
            return null;
        }

        /** Consumes one type expression and returns its written form. */
        private String typeText(Cursor c) {
            int start = c.position();
            skipType(c);
            return Cursor.text(c.since(start));
        }

        /** Consumes one type expression. */
        private void skipType(Cursor c) {
            if (c.atEnd()) {
                return;
            }
            if (c.accept("*") || c.accept("...")) {
                skipType(c);
            } else if (c.at("[")) {
                c.skipGroup();
                skipType(c);
            } else if (c.accept("map")) {
                if (c.at("[")) {
                    c.skipGroup();
                }
                skipType(c);
            } else {
                // "<-chan T" and "chan<- T" both spell their arrow as the two tokens "<" and "-".
                if (c.at("<") && c.peek(1).is("-")) {
                    // A receive-only channel, "<-chan T", starts with "<" and "-".
                    c.next();
                    c.next();
                }
                if (c.accept("chan")) {
                    if (c.at("<") && c.peek(1).is("-")) {
                        c.next();
                        c.next();
                    }
                    skipType(c);
                } else if (c.accept("func")) {
                    int line = c.peek().line();
                    if (c.at("(")) {
                        c.skipGroup();
                    }
                    if (c.at("(")) {
                        c.skipGroup();
                    } else if (!c.atEnd() && c.peek().line() == line && !c.at("{") && !c.at(",")
                            && !c.at(")") && !c.at(";") && !c.at("}") && !c.at("=")
                            && c.peek().type() != Lexer.Type.STRING) {
                        skipType(c);
                    }
                } else if ((c.at("struct") || c.at("interface")) && c.peek(1).is("{")) {
                    c.next();
                    c.skipGroup();
                } else if (c.at("(")) {
                    c.skipGroup();
                } else {
                    if (c.at("~")) {
                        c.next(); // a type-set element, "~int | ~string"
                    }
                    // A name, with an optional package qualifier and type arguments.
                    if (c.peek().isIdent()) {
                        c.next();
                        if (c.at(".") && c.peek(1).isIdent()) {
                            c.next();
                            c.next();
                        }
                        // Empty brackets are not type arguments, so "[]" after a name is left
                        // unread.
                        if (c.at("[") && !c.peek(1).is("]")) {
                            c.skipGroup();
                        }
                    }
                }
            }
        }

        /** Splits a parameter or result list into its entries. */
        private List<Param> params(List<Lexer.Token> inside) {
            var parts = Cursor.splitCommas(inside, false);
            // "name Type" or "Type", not for each part on its own, but for the list
            // as a whole: once any part is "name Type", the rest must agree.
            boolean named = parts.stream().anyMatch(GoReader.FileParser::isNamedPart);
            var params = new ArrayList<Param>();
            var pendingNames = new ArrayList<String>();
            for (var part : parts) {
                if (part.isEmpty()) {
                    continue;
                }
                if (named) {
                    if (part.size() == 1) {
                        // The name waits for the next part that carries a type, as "a" does in "a,
                        // b int".
                        pendingNames.add(part.get(0).text()); // shares the type that follows
                    } else {
                        // In "args ...string" the second token is "..."; only that name is
                        // variadic, never the pending names sharing its type.
                        boolean variadic = part.get(1).is("...");
                        String type = typeOf(part.subList(1, part.size()));
                        for (String pending : pendingNames) {
                            params.add(new Param(pending, type, false, false));
                        }
                        pendingNames.clear();
                        params.add(new Param(part.get(0).text(), type, false, variadic));
                    }
                } else {
                    boolean variadic = part.get(0).is("...");
                    params.add(new Param(null, typeOf(part), false, variadic));
                }
            }
            // A bare name still waiting when the list ends had no type after it, so it is kept as
            // a type with no name.
            for (String pending : pendingNames) {
                params.add(new Param(null, pending, false, false));
            }
            return params;
        }

        private String typeOf(List<Lexer.Token> part) {
            var cursor = new Cursor(part);
            int start = cursor.position();
            skipType(cursor);
            // If nothing could be read as a type, the part is taken whole rather
            // than emptied.
            int end = (cursor.position() == start) ? part.size() : cursor.position();
            return Cursor.text(part.subList(0, end));
        }

        /** Whether one part of a list is "name Type" rather than a bare type. */
        private static boolean isNamedPart(List<Lexer.Token> part) {
            if (part.size() < 2 || !part.get(0).isIdent()) {
                return false;
            }
            Lexer.Token second = part.get(1);
            if (second.is(".")) {
                return false; // a qualified type: "os.File" names a package, not a parameter
            }
            // "x []T" and "x [4]T" name a parameter; "List[T]" is a generic type, which ends at
            // its bracket.
            if (second.is("[")) {
                var cursor = new Cursor(part.subList(1, part.size()));
                cursor.skipGroup();
                return !cursor.atEnd();
            }
            return true;
        }

        // --- type declarations ----------------------------------------------

        private void typeSpec(Cursor c, String groupComment) {
            Lexer.Token name = c.next();
            if (!name.isIdent()) {
                c.skipStatement();
                return;
            }
            // A comment on the name itself wins over one on the group's keyword.
            String comment = name.comment() != null ? name.comment() : groupComment;
            var flags = flags(name.text(), comment);
            String typeParameters = null;
            if (c.at("[") && isTypeParameterList(c)) {
                typeParameters = "[" + Cursor.text(c.group(false)) + "]";
            }
            String id = importPath + "." + name.text();
            // Both an alias ("type A = B") and a defined type ("type A B") are recorded as
            // TYPE_ALIAS; only the "= " prefix on the recorded type tells them apart.
            if (c.accept("=")) {
                add(id, importPath, Kind.TYPE_ALIAS, name, typeParameters,
                        null, null, "= " + typeText(c), null, flags, List.of());
                return;
            }
            if (c.at("struct") && c.peek(1).is("{")) {
                c.next();
                var body = c.group(false);
                var members = new ArrayList<Declaration>();
                // One unexported field marks the whole struct closed.
                boolean closed = structFields(body, id, members);
                if (closed) {
                    flags.add(Flag.CLOSED);
                }
                // The type is added before its members, so in the result each struct or interface
                // comes first, followed by its fields or methods.
                add(id, importPath, Kind.STRUCT, name, typeParameters,
                        null, null, null, null, flags, List.of());
                result.addAll(members);
                return;
            }
            if (c.at("interface") && c.peek(1).is("{")) {
                c.next();
                var body = c.group(false);
                var members = new ArrayList<Declaration>();
                boolean closed = interfaceMembers(body, id, members);
                if (closed) {
                    flags.add(Flag.CLOSED);
                }
                add(id, importPath, Kind.INTERFACE, name, typeParameters,
                        null, null, null, null, flags, List.of());
                result.addAll(members);
                return;
            }
            // A defined type, recorded with its underlying type.
            add(id, importPath, Kind.TYPE_ALIAS, name, typeParameters,
                    null, null, typeText(c), null, flags, List.of());
        }

        /**
         * "type Set[T any]" against "type Names []string": a bracket that opens
         * with a name followed by more than its close is a list of type parameters.
         */
        private boolean isTypeParameterList(Cursor c) {
            // This only looks ahead; the cursor is put back so the caller's own group call reads
            // the same bracket again.
            int start = c.position();
            List<Lexer.Token> inside = c.group(false);
            c.reset(start);
            // "[T any]" holds T and any, so it is a parameter list; "[]string" holds nothing and
            // "[N]int" holds one token, so both start the type itself.
            return inside.size() > 1 && inside.get(0).isIdent() && !inside.get(1).is("]");
        }

        /** Returns whether the struct has any field that other packages cannot see. */
        private boolean structFields(List<Lexer.Token> body, String owner, List<Declaration> out) {
            boolean hasUnexported = false;
            for (var line : lines(body)) {
                if (line.isEmpty()) {
                    continue;
                }
                // A trailing string is a tag; it is not part of the type.
                var withoutTag = (line.get(line.size() - 1).type() == Lexer.Type.STRING)
                        ? line.subList(0, line.size() - 1) : line;
                if (withoutTag.isEmpty()) {
                    continue;
                }
                var names = new ArrayList<Lexer.Token>();
                String type;
                // "a, b int" and "x int" declare named fields; anything else is an embedded type.
                if (isNamedPart(withoutTag) || withoutTag.size() > 1 && withoutTag.get(1).is(",")) {
                    // "a, b int": a run of names then one type.
                    int k = 0;
                    while (k < withoutTag.size() && withoutTag.get(k).isIdent()) {
                        names.add(withoutTag.get(k++));
                        if (k < withoutTag.size() && withoutTag.get(k).is(",")) {
                            k++;
                            continue;
                        }
                        break;
                    }
                    type = Cursor.text(withoutTag.subList(k, withoutTag.size()));
                } else {
                    // An embedded field: its name is its type's base name, which
                    // may be reached through a package qualifier or type arguments.
                    var idents = withoutTag.stream().takeWhile(t -> !t.is("["))
                            .filter(Lexer.Token::isIdent).toList();
                    if (idents.isEmpty()) {
                        continue;
                    }
                    names.add(idents.get(idents.size() - 1));
                    type = Cursor.text(withoutTag);
                }
                for (Lexer.Token field : names) {
                    // Without a comment on the field's own name, the comment on the line's first
                    // token applies.
                    String comment = field.comment() != null ? field.comment() : line.get(0).comment();
                    var flags = flags(field.text(), comment);
                    // An embedded type with a lowercase base name also counts as unexported.
                    if (flags.contains(Flag.HIDDEN)) {
                        hasUnexported = true;
                    }
                    // A struct field has no signature: its identity is the type
                    // that contains it plus its name, and its surface is the type.
                    out.add(new Declaration(owner + "." + field.text(), owner, Kind.FIELD,
                            field.text(), null, null, null, type, null, List.of(), flags,
                            path, field.offset(), field.line()));
                }
            }
            return hasUnexported;
        }

        /**
         * Returns whether the interface is closed: it has an unexported method or
         * a type-set element.
         */
        private boolean interfaceMembers(List<Lexer.Token> body, String owner,
                                         List<Declaration> out) {
            boolean closed = false;
            for (var line : lines(body)) {
                if (line.isEmpty()) {
                    continue;
                }
                Lexer.Token first = line.get(0);
                if (first.isIdent() && line.size() > 1 && line.get(1).is("(")) {
                    var cursor = new Cursor(line);
                    cursor.next();
                    List<Param> params = params(cursor.group(false));
                    String results = resultsOf(cursor, cursor.peek(-1).line());
                    var flags = flags(first.text(), first.comment());
                    if (flags.contains(Flag.HIDDEN)) {
                        // Other packages cannot implement an interface with an unexported method,
                        // since they cannot declare that method.
                        closed = true; // other packages cannot implement it
                    }
                    out.add(new Declaration(owner + "." + first.text(), owner, Kind.METHOD,
                            first.text(), null, params, results, null, null, List.of(), flags,
                            path, first.offset(), first.line()));
                } else {
                    // An embedded union type carries no name of its own, so the
                    // member line stands in for one in the identity.
                    String text = Cursor.text(line);
                    // A union ("A | B") or an approximation ("~int") in an interface limits which
                    // types can implement it.
                    if (text.contains("|") || text.startsWith("~")) {
                        closed = true;
                    }
                    var idents = line.stream().takeWhile(t -> !t.is("["))
                            .filter(Lexer.Token::isIdent).toList();
                    Lexer.Token name = idents.isEmpty() ? first : idents.get(idents.size() - 1);
                    // Embedded members get no flags, so they are never marked hidden or
                    // deprecated, whatever their name.
                    out.add(new Declaration(owner + ".<" + text + ">", owner, Kind.EMBEDDED, text,
                            null, null, null, text, null, List.of(), EnumSet.noneOf(Flag.class),
                            path, name.offset(), name.line()));
                }
            }
            return closed;
        }

        /** The return clause of an interface method, or null. */
        private String resultsOf(Cursor c, int line) {
            // A method line ending right after its parameters has no results; results() is not
            // asked to look past the end.
            if (c.atEnd()) {
                return null;
            }
            return results(c, line);
        }

        /** Splits a block body into logical lines: by ";", and by newline at depth 0. */
        private static List<List<Lexer.Token>> lines(List<Lexer.Token> body) {
            var lines = new ArrayList<List<Lexer.Token>>();
            var current = new ArrayList<Lexer.Token>();
            int depth = 0;
            Lexer.Token previous = null;
            for (var token : body) {
                // Depth is the one from before this token, so a closing bracket on a new line
                // still belongs to the open group.
                boolean newLine = previous != null && token.line() > previous.line() && depth == 0;
                // Back-to-back ";" give empty lines, which every caller skips.
                if (token.is(";") && depth == 0) {
                    lines.add(current);
                    current = new ArrayList<>();
                    previous = token;
                    continue;
                }
                // A newline ends a line only when the previous token could end one.
                if (newLine && !current.isEmpty() && !previous.is(",")
                        && !previous.is("(") && !previous.is("[") && !previous.is("{")
                        && !previous.is("|")) {
                    lines.add(current);
                    current = new ArrayList<>();
                }
                if (token.is("(") || token.is("[") || token.is("{")) depth++;
                else if (token.is(")") || token.is("]") || token.is("}")) depth--;
                current.add(token);
                previous = token;
            }
            if (!current.isEmpty()) {
                lines.add(current);
            }
            return lines;
        }

        // --- constants and variables -------------------------------------------

        private void constants(Cursor c, boolean constant) {
            Lexer.Token keyword = c.next();
            Kind kind = constant ? Kind.CONSTANT : Kind.VARIABLE;
            if (!c.at("(")) {
                // One declaration: runs to end of line unless a group is still open.
                var line = new ArrayList<Lexer.Token>();
                int first = c.peek().line();
                int depth = 0;
                // A declaration keeps going past its first line while a bracket is open or the
                // last token is "=" or ",", so "var x, y =" followed by "1, 2" on the next line
                // stays one declaration.
                while (!c.atEnd() && (c.peek().line() == first || depth > 0
                        || line.isEmpty() || line.get(line.size() - 1).is("=") ||
                        line.get(line.size() - 1).is(","))) {
                    Lexer.Token token = c.peek();
                    if (depth == 0 && token.is(";")) {
                        c.next();
                        break;
                    }
                    if (token.is("(") || token.is("[") || token.is("{")) depth++;
                    else if (token.is(")") || token.is("]") || token.is("}")) {
                        // A closing bracket with nothing open ends the declaration and is left for
                        // the caller to read.
                        if (depth == 0) {
                            break;
                        }
                        depth--;
                    }
                    line.add(c.next());
                }
                valueSpec(line, kind, keyword.comment(), null, constant);
                return;
            }
            List<Lexer.Token> inside = c.group(false);
            // A constant in a group with no type or value of its own takes the
            // type of the line above it.
            String inheritedType = null;
            for (var line : lines(inside)) {
                if (line.isEmpty()) {
                    continue;
                }
                inheritedType = valueSpec(line, kind, keyword.comment(), inheritedType, constant);
            }
        }

        /** One "names [type] [= values]" line. Returns the type it left in force. */
        private String valueSpec(List<Lexer.Token> line, Kind kind, String groupComment,
                                 String inheritedType, boolean constant) {
            // Names, up to an "=" or a type or the end.
            var names = new ArrayList<Lexer.Token>();
            int k = 0;
            while (k < line.size() && line.get(k).isIdent()) {
                names.add(line.get(k++));
                if (k < line.size() && line.get(k).is(",")) {
                    k++;
                    continue;
                }
                break;
            }
            // The type runs to the "=".
            int equals = -1;
            for (int j = k; j < line.size(); j++) {
                if (line.get(j).is("=")) {
                    equals = j;
                    break;
                }
            }
            String type = null;
            // When "=" directly follows the names there is no type; with no "=" at all the type
            // runs to the end of the line.
            if (k < line.size() && (equals < 0 || equals > k)) {
                type = Cursor.text(line.subList(k, equals < 0 ? line.size() : equals));
            }
            List<List<Lexer.Token>> values = (equals < 0) ? List.of()
                    : Cursor.splitCommas(line.subList(equals + 1, line.size()), false);
            // A constant with neither type nor value inherits the line above.
            if (type == null && equals < 0 && constant) {
                type = inheritedType;
            }
            for (int n = 0; n < names.size(); n++) {
                Lexer.Token name = names.get(n);
                String comment = name.comment() != null ? name.comment() : groupComment;
                String value = null;
                // "1" or a quoted string is kept, but "iota" is an identifier and "-1" is two
                // tokens, so neither is kept.
                if (n < values.size() && values.get(n).size() == 1
                        && values.get(n).get(0).type() != Lexer.Type.IDENT) {
                    // Only a bare literal is recorded as a value; a name, a call
                    // or an expression is not.
                    value = values.get(n).get(0).text();
                }
                add(importPath + "." + name.text(), importPath, kind, name,
                        null, null, null, type, value, flags(name.text(), comment), List.of());
            }
            // A line that sets a value but no type leaves no type in force: the lines after it
            // repeat an untyped value.
            return type;
        }

        private void add(String id, String container, Kind kind, Lexer.Token name,
                         String typeParameters, List<Param> params, String returnType,
                         String type, String value, Set<Flag> flags, List<String> supertypes) {
            // The position recorded is that of the name token, not the keyword.
            result.add(new Declaration(id, container, kind, name.text(), typeParameters,
                    params, returnType, type, value, supertypes, flags,
                    path, name.offset(), name.line()));
        }
    }
}
