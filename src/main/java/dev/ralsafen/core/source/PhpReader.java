/*
 * Reads each candidate PHP file by giving it to a fresh FileParser, which tokenizes the text and
 * walks the tokens with a Cursor, adding a Declaration to its result list for each type, member,
 * function and constant it recognizes. Within one file, the parser keeps the current namespace and
 * its use imports as shared state. Each namespace statement resets both, so statements are read in
 * file order and later type names resolve against whatever was declared before them. Type
 * declarations hand their brace-delimited body to members. Functions and methods hand their
 * parenthesized parameter list to params.
 */
package dev.ralsafen.core.source;

import dev.ralsafen.core.source.model.Declaration;
import dev.ralsafen.core.source.model.Ecosystem;
import dev.ralsafen.core.source.model.Flag;
import dev.ralsafen.core.source.model.Kind;
import dev.ralsafen.core.source.model.Param;
import dev.ralsafen.core.source.model.SourceApi;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads the API of a PHP package from its source files:
 * <ul>
 *   <li>classes, interfaces, traits and enums, with their methods, properties and constants
 *       (private ones are flagged hidden);</li>
 *   <li>promoted constructor parameters, which are both a constructor parameter and a property;</li>
 *   <li>enum cases, which are members with a scalar value when backed;</li>
 *   <li>namespace-level functions and constants.</li>
 * </ul>
 * <p>
 * Files under vendor, test, fixture and similar directories are skipped; {@code @deprecated} and
 * {@code @internal} tags in docblocks set the deprecated and hidden flags.
 * <p>
 * Types are rendered as written with imports already resolved via the file's {@code use} statements and
 * namespace, normalized so {@code ?string} and {@code string|null} compare equal.
 */
final class PhpReader implements SourceReader {

    /**
     * Matched case-sensitively against whole directory segments only, so src/Tests/Foo.php is
     * skipped while src/tests.php is still read.
     */
    private static final Set<String> SKIPPED_DIRECTORIES = Set.of(
            "vendor", "tests", "test", "Tests", "Test", "spec", "specs", "fixtures", "Fixtures",
            ".git", "node_modules", "docs", "doc", "examples", "var", "cache", "build", "tools", "bin");

    /**
     * Compared in lower case, and a match is returned in lower case without a namespace, so String
     * resolves to string rather than to a class in the current namespace.
     */
    private static final Set<String> BUILTIN_TYPES = Set.of(
            "int", "float", "string", "bool", "array", "callable", "iterable", "object", "mixed",
            "void", "null", "never", "false", "true", "self", "static", "parent", "resource",
            "integer", "double", "boolean");

    @Override
    public boolean isCandidate(String path) {
        // The .php check comes first, so files with any other extension are rejected before the
        // directory segments are checked.
        return path.endsWith(".php") && !SourceReader.inDirectory(path, SKIPPED_DIRECTORIES);
    }

    @Override
    public SourceApi read(String packageName, Map<String, String> files, boolean published) {
        var declarations = new ArrayList<Declaration>();
        // Each file gets its own parser, so a namespace or use statement in one file never affects
        // how names in another file are resolved.
        files.forEach((path, text) -> {
            if (isCandidate(path)) {
                declarations.addAll(new FileParser(path, text).parse());
            }
        });
        return SourceApi.of(Ecosystem.PHP, packageName, declarations);
    }

    private static final class FileParser {

        private final String path;
        /**
         * Produced once in the constructor; every cursor created later walks this list or a
         * sublist taken from it.
         */
        private final List<Lexer.Token> tokens;
        private final List<Declaration> result = new ArrayList<>();
        /**
         * An empty string means the global namespace; qualify then leaves names unchanged.
         */
        private String namespace = "";
        /**
         * Keys are lower-cased aliases and values are fully qualified names without a leading
         * backslash, as built by addImport.
         */
        private final Map<String, String> imports = new HashMap<>();

        FileParser(String path, String text) {
            this.path = path;
            this.tokens = Lexer.tokenize(text, Lexer.Dialect.PHP);
        }

        List<Declaration> parse() {
            statements(new Cursor(tokens));
            return result;
        }

        /**
         * If a statement consumes no tokens, one token is skipped so the loop always advances and
         * cannot spin forever on input it does not understand.
         */
        private void statements(Cursor c) {
            while (!c.atEnd()) {
                int before = c.position();
                statement(c);
                if (c.position() == before) {
                    c.next();
                }
            }
        }

        private void statement(Cursor c) {
            var first = c.peek();
            // The docblock is taken from the first token before attributes are skipped, so a
            // comment written above an attribute still applies to the declaration that follows.
            String comment = first.comment();
            skipAttributes(c);
            if (c.accept("namespace")) {
                namespace = qualifiedName(c);
                // Imports belong to one namespace, so aliases from an earlier namespace block must
                // not resolve names in the next.
                imports.clear();
                if (c.at("{")) {
                    // A braced namespace body is parsed by a nested cursor over just the group's
                    // tokens, with the same statement rules as the top level.
                    statements(new Cursor(c.group(false)));
                } else {
                    c.accept(";");
                }
                return;
            }
            if (c.accept("use")) {
                use(c);
                return;
            }
            var flags = docFlags(comment);
            while (c.at("abstract") || c.at("final") || c.at("readonly")) {
                switch (c.next().text()) {
                    case "abstract" -> flags.add(Flag.ABSTRACT);
                    case "final" -> flags.add(Flag.FINAL);
                    default -> flags.add(Flag.READONLY);
                }
            }
            // PHP keywords are case-insensitive, so CLASS and Class are recognized too.
            switch (c.peek().text().toLowerCase(Locale.ROOT)) {
                case "class" -> type(c, Kind.CLASS, flags);
                case "interface" -> type(c, Kind.INTERFACE, flags);
                case "trait" -> type(c, Kind.TRAIT, flags);
                case "enum" -> type(c, Kind.ENUM, flags);
                case "function" -> {
                    // a named function, not a closure
                    if (c.peek(1).isIdent() || c.peek(1).is("&") && c.peek(2).isIdent()) {
                        function(c, flags);
                    } else {
                        c.skipStatement();
                    }
                }
                // Namespace-level constants use the namespace itself as their owner.
                case "const" -> constants(c, namespace, flags, false);
                default -> c.skipStatement();
            }
        }

        /**
         * A plain substring search, so the tag counts anywhere in the comment text.
         */
        private EnumSet<Flag> docFlags(String comment) {
            var flags = EnumSet.noneOf(Flag.class);
            if (comment != null && comment.contains("@deprecated")) {
                flags.add(Flag.DEPRECATED);
            }
            if (comment != null && comment.contains("@internal")) {
                flags.add(Flag.HIDDEN);
            }
            return flags;
        }

        private void skipAttributes(Cursor c) {
            // An attribute lexes as a # token followed by a bracket group. Each one is skipped
            // whole, and repeated attributes are all consumed.
            while (c.at("#") && c.peek(1).is("[")) {
                c.next();
                c.skipGroup();
            }
        }

        private void use(Cursor c) {
            // Function and constant imports are not recorded, so they never take part in type
            // resolution.
            if (c.at("function") || c.at("const")) {
                c.skipStatement();
                return;
            }
            var tokens = c.until(false, Set.of(";"));
            c.accept(";");
            // `use Group\{A, B as C}`
            int brace = -1;
            for (int i = 0; i < tokens.size(); i++) {
                if (tokens.get(i).is("{")) {
                    brace = i;
                    break;
                }
            }
            if (brace >= 0) {
                // For use App\Models\{User, Post as P}; the prefix becomes App\Models, with its
                // trailing backslash removed here and added again below. That yields user mapped
                // to App\Models\User and p mapped to App\Models\Post.
                String prefix = join(tokens.subList(0, brace)).replaceAll("\\\\$", "");
                int close = tokens.size() - 1;
                for (var part : Cursor.splitCommas(tokens.subList(brace + 1,
                        tokens.get(close).is("}") ? close : tokens.size()), false)) {
                    addImport(prefix + "\\", part);
                }
            } else {
                for (var part : Cursor.splitCommas(tokens, false)) {
                    addImport("", part);
                }
            }
        }

        private void addImport(String prefix, List<Lexer.Token> part) {
            int as = -1;
            // The last as wins, and the alias is always the final token of the part.
            for (int i = 0; i < part.size(); i++) {
                if (part.get(i).is("as")) {
                    as = i;
                }
            }
            String name = join(as < 0 ? part : part.subList(0, as));
            // A part with no name, such as one left by a trailing comma, adds nothing.
            if (name.isEmpty()) {
                return;
            }
            String full = (prefix + name).replaceAll("^\\\\", "");
            String alias = as < 0
                    ? full.substring(full.lastIndexOf('\\') + 1)
                    : part.get(part.size() - 1).text();
            // The alias is stored in lower case because PHP class names are case-insensitive;
            // resolve looks names up the same way.
            imports.put(alias.toLowerCase(Locale.ROOT), full);
        }

        private static String join(List<Lexer.Token> tokens) {
            var text = new StringBuilder();
            tokens.forEach(token -> text.append(token.text()));
            return text.toString();
        }

        private String qualifiedName(Cursor c) {
            var text = new StringBuilder();
            // Collects identifier and backslash tokens until any other token, and drops a leading
            // backslash.
            while (c.peek().isIdent() || c.at("\\")) {
                text.append(c.next().text());
            }
            return text.toString().replaceAll("^\\\\", "");
        }

        private String qualify(String name) {
            return namespace.isEmpty() ? name : namespace + "\\" + name;
        }

        /**
         * The rules are tried in order: fully qualified, then built-in, then the first segment as
         * an import alias, then the current namespace. In namespace App with use Foo\Bar;, the
         * name Bar\Baz gives Foo\Bar\Baz, Qux gives App\Qux, and \Qux gives Qux.
         */
        private String resolve(String name) {
            if (name.startsWith("\\")) {
                return name.substring(1);
            }
            if (BUILTIN_TYPES.contains(name.toLowerCase(Locale.ROOT))) {
                return name.toLowerCase(Locale.ROOT);
            }
            int slash = name.indexOf('\\');
            String first = slash < 0 ? name : name.substring(0, slash);
            String imported = imports.get(first.toLowerCase(Locale.ROOT));
            if (imported != null) {
                return slash < 0 ? imported : imported + name.substring(slash);
            }
            return qualify(name);
        }

        /**
         * An empty token list means no declared type and gives null. Name runs are resolved and
         * punctuation is copied, so ?Foo in namespace App becomes App\Foo|null.
         */
        private String type(List<Lexer.Token> tokens) {
            if (tokens.isEmpty()) {
                return null;
            }
            var text = new StringBuilder();
            boolean nullable = false;
            int i = 0;
            if (tokens.get(0).is("?")) {
                nullable = true;
                i = 1;
            }
            var name = new StringBuilder();
            for (; i < tokens.size(); i++) {
                var token = tokens.get(i);
                if (token.isIdent() || token.is("\\")) {
                    name.append(token.text());
                } else {
                    if (!name.isEmpty()) {
                        text.append(resolve(name.toString()));
                        name.setLength(0);
                    }
                    text.append(token.text());
                }
            }
            if (!name.isEmpty()) {
                text.append(resolve(name.toString()));
            }
            var value = text.toString();
            // Types containing parentheses, such as (A&B)|null, are kept in their written order,
            // and only the null from a leading ? is appended.
            if (value.contains("(")) {
                return nullable ? value + "|null" : value;
            }
            // Union members are sorted so that written order does not matter. The sort is
            // case-sensitive, so string|Foo becomes Foo|string. Intersections stay a single member
            // because the split is only on |.
            var members = new TreeSet<>(List.of(value.split("\\|")));
            if (nullable) {
                members.add("null");
            }
            // Null is always moved last: null|int|string and ?string both end in |null, and a lone
            // null stays null.
            if (members.remove("null")) {
                return members.isEmpty() ? "null" : String.join("|", members) + "|null";
            }
            return String.join("|", members);
        }

        private void type(Cursor c, Kind kind, EnumSet<Flag> flags) {
            // Consumes the keyword and the name. A non-identifier name means this is not a type
            // declaration, and the statement is skipped.
            c.next();
            var name = c.next();
            if (!name.isIdent()) {
                c.skipStatement();
                return;
            }
            var fqn = qualify(name.text());
            var supertypes = new ArrayList<String>();
            if (kind == Kind.ENUM && c.accept(":")) {
                // Only a single token is skipped, as in enum Suit: string.
                c.next(); // skip the backing type
            }
            while (c.at("extends") || c.at("implements")) {
                c.next();
                // Stopping at implements splits extends A implements B, C into two passes of this
                // loop, and each listed name is resolved through the imports.
                var list = c.until(false, Set.of("{", "implements"));
                for (var part : Cursor.splitCommas(list, false)) {
                    var written = join(part);
                    if (!written.isEmpty()) {
                        supertypes.add(resolve(written));
                    }
                }
            }
            // Without a body brace nothing is recorded, so no Declaration exists for a type
            // without a body.
            if (!c.at("{")) {
                c.skipStatement();
                return;
            }
            // The lower-cased name is the owner prefix for every member id, so members match
            // regardless of how the type name is cased.
            var id = fqn.toLowerCase(Locale.ROOT);
            result.add(new Declaration(id, namespace, kind, fqn, null, null, null, null, null,
                    supertypes, flags, path, name.offset(), name.line()));
            // Of the type's flags, only final reaches the members, where it hides protected
            // members.
            members(new Cursor(c.group(false)), id, kind, flags.contains(Flag.FINAL));
        }

        private void members(Cursor c, String owner, Kind ownerKind, boolean ownerFinal) {
            while (!c.atEnd()) {
                int before = c.position();
                member(c, owner, ownerKind, ownerFinal);
                // Same progress rule as statements: a member that consumes nothing costs one
                // token.
                if (c.position() == before) {
                    c.next();
                }
            }
        }

        private void member(Cursor c, String owner, Kind ownerKind, boolean ownerFinal) {
            String comment = c.peek().comment();
            skipAttributes(c);
            // A trait use inside a type body is consumed and records nothing.
            if (c.accept("use")) { // trait use inside the type
                c.skipStatement();
                return;
            }
            var flags = docFlags(comment);
            // Public and var add no flag, so a member is public unless protected or private is
            // present.
            while (c.peek().isIdent() && Set.of("public", "protected", "private", "static",
                    "abstract", "final", "readonly", "var").contains(c.peek().text().toLowerCase(Locale.ROOT))) {
                switch (c.next().text().toLowerCase(Locale.ROOT)) {
                    case "protected" -> flags.add(Flag.PROTECTED);
                    case "private" -> flags.add(Flag.HIDDEN);
                    case "static" -> flags.add(Flag.STATIC);
                    case "abstract" -> flags.add(Flag.ABSTRACT);
                    case "final" -> flags.add(Flag.FINAL);
                    case "readonly" -> flags.add(Flag.READONLY);
                    default -> { }
                }
            }
            if (flags.contains(Flag.PROTECTED) && ownerFinal) {
                flags.add(Flag.HIDDEN); // no subclass can exist, so it is not reachable
            }
            // Every non-static member of an interface is flagged abstract, including constants and
            // properties.
            if (ownerKind == Kind.INTERFACE && !flags.contains(Flag.STATIC)) {
                flags.add(Flag.ABSTRACT);
            }
            // A pure case has no value, so value stays null. A backed case keeps the single
            // token's text, or the joined text when the value spans several tokens.
            if (c.at("case") && ownerKind == Kind.ENUM) {
                c.next();
                var name = c.next();
                String value = null;
                if (c.accept("=")) {
                    var tokens = c.until(false, Set.of(";"));
                    value = tokens.size() == 1 ? tokens.get(0).text() : Cursor.text(tokens);
                }
                c.accept(";");
                result.add(new Declaration(owner + "::" + name.text(), owner, Kind.VARIANT,
                        name.text(), null, null, null, null, value, List.of(), flags,
                        path, name.offset(), name.line()));
                return;
            }
            if (c.at("const")) {
                constants(c, owner, flags, true);
                return;
            }
            if (c.at("function")) {
                method(c, owner, flags);
                return;
            }
            // Property: [type] $name [= value], ...
            var typeTokens = new ArrayList<Lexer.Token>();
            // The type is everything before the first $ name, stopping early at ; or } so a
            // malformed line cannot run past the type body.
            while (!c.atEnd() && !(c.peek().isIdent() && c.peek().text().startsWith("$"))
                    && !c.at(";") && !c.at("}")) {
                typeTokens.add(c.next());
            }
            var type = type(typeTokens);
            boolean any = false;
            // public int $a = 1, $b; records two fields that share the type and flags. Defaults
            // are skipped and not stored, and names keep their $.
            while (c.peek().isIdent() && c.peek().text().startsWith("$")) {
                any = true;
                var name = c.next();
                if (c.accept("=")) {
                    c.until(false, Set.of(",", ";"));
                }
                result.add(new Declaration(owner + "::" + name.text(), owner, Kind.FIELD,
                        name.text(), null, null, null, type, null, List.of(), flags,
                        path, name.offset(), name.line()));
                if (!c.accept(",")) {
                    break;
                }
            }
            // Without any $ name this was not a property, so the rest of the statement is
            // discarded.
            if (!any) {
                c.skipStatement();
                return;
            }
            c.accept(";");
        }

        /**
         * Each comma-separated part is one constant. Its name is the token just before the first
         * top-level =, and any tokens before the name form a typed constant's type.
         */
        private void constants(Cursor c, String owner, EnumSet<Flag> flags, boolean member) {
            c.next();
            var tokens = c.until(false, Set.of(";"));
            c.accept(";");
            for (var part : Cursor.splitCommas(tokens, false)) {
                int equals = Cursor.indexOf(part, "=", false);
                // Parts with no = or nothing before it are ignored.
                if (equals < 1) {
                    continue;
                }
                var name = part.get(equals - 1);
                var typeTokens = part.subList(0, equals - 1); // `const string X` form
                var valueTokens = part.subList(equals + 1, part.size());
                // Only a one-token value is kept. For namespace App\Config with const MAX = 10,
                // NAME = 'x' . 'y'; the ids are app\config\MAX with value 10 and app\config\NAME
                // with a null value, because only the namespace part is lower-cased.
                String value = valueTokens.size() == 1 ? valueTokens.get(0).text() : null;
                String id = member ? owner + "::" + name.text()
                        : (namespace.isEmpty() ? "" : namespace.toLowerCase(Locale.ROOT) + "\\") + name.text();
                result.add(new Declaration(id, owner, Kind.CONSTANT, name.text(), null, null, null,
                        type(typeTokens), value, List.of(), flags, path, name.offset(), name.line()));
            }
        }

        private void function(Cursor c, EnumSet<Flag> flags) {
            c.next();
            c.accept("&");
            var name = c.next();
            if (!c.at("(")) {
                c.skipStatement();
                return;
            }
            // Free functions pass no owner, so modifiers on their parameters never create
            // properties.
            var params = params(c.group(false), null, null);
            // The return type is every token up to the body or the terminating semicolon.
            String returnType = c.accept(":") ? type(c.until(false, Set.of("{", ";"))) : null;
            if (c.at("{")) {
                c.skipGroup();
            } else {
                c.accept(";");
            }
            var fqn = qualify(name.text());
            // The id is the lower-cased qualified name plus (), so Foo\bar and foo\BAR map to one
            // id, while the recorded name keeps its casing.
            result.add(new Declaration(fqn.toLowerCase(Locale.ROOT) + "()", namespace, Kind.FUNCTION,
                    name.text(), null, params, returnType, null, null, List.of(), flags,
                    path, name.offset(), name.line()));
        }

        private void method(Cursor c, String owner, EnumSet<Flag> flags) {
            c.next();
            c.accept("&");
            var name = c.next();
            if (!c.at("(")) {
                c.skipStatement();
                return;
            }
            // The constructor name is matched without regard to case, as PHP does.
            boolean isConstructor = name.text().equalsIgnoreCase("__construct");
            // Only constructors pass an owner, and they pass their own flags so that a private
            // constructor also hides its promoted properties.
            var params = params(c.group(false), isConstructor ? owner : null, flags);
            String returnType = c.accept(":") ? type(c.until(false, Set.of("{", ";"))) : null;
            if (c.at("{")) {
                c.skipGroup();
            } else {
                c.accept(";"); // abstract or interface method
            }
            var kind = isConstructor ? Kind.CONSTRUCTOR : Kind.METHOD;
            // Method ids lower-case the method name because PHP method names are case-insensitive.
            result.add(new Declaration(owner + "::" + name.text().toLowerCase(Locale.ROOT) + "()",
                    owner, kind, name.text(), null, params, returnType, null, null, List.of(),
                    flags, path, name.offset(), name.line()));
        }

        /**
         * Parses a parameter list and, for promoted constructor parameters, the property they declare.
         */
        private List<Param> params(List<Lexer.Token> inside, String promotedOwner, EnumSet<Flag> constructorFlags) {
            // Parameters arrive as a plain token list rather than a cursor, so attributes are
            // skipped here by counting bracket depth by hand.
            var params = new ArrayList<Param>();
            for (var part : Cursor.splitCommas(inside, false)) {
                int i = 0;
                // For #[A([1])] int $x the index moves onto the opening bracket and counts nested
                // brackets until depth returns to zero, leaving i on int.
                while (i < part.size() - 1 && part.get(i).is("#") && part.get(i + 1).is("[")) {
                    int depth = 0;
                    i++;
                    do {
                        if (part.get(i).is("[")) {
                            depth++;
                        } else if (part.get(i).is("]")) {
                            depth--;
                        }
                        i++;
                    } while (i < part.size() && depth > 0);
                }
                var propertyFlags = EnumSet.noneOf(Flag.class);
                boolean promoted = false;
                while (i < part.size() && part.get(i).isIdent()
                        && Set.of("public", "protected", "private", "readonly")
                        .contains(part.get(i).text().toLowerCase(Locale.ROOT))) {
                    // Any visibility or readonly modifier marks the parameter as promoted; public
                    // adds no flag.
                    promoted = true;
                    switch (part.get(i).text().toLowerCase(Locale.ROOT)) {
                        case "protected" -> propertyFlags.add(Flag.PROTECTED);
                        case "private" -> propertyFlags.add(Flag.HIDDEN);
                        case "readonly" -> propertyFlags.add(Flag.READONLY);
                        default -> { }
                    }
                    i++;
                }
                var typeTokens = new ArrayList<Lexer.Token>();
                while (i < part.size() && !(part.get(i).isIdent() && part.get(i).text().startsWith("$"))
                        && !part.get(i).is("&") && !part.get(i).is("...")) {
                    typeTokens.add(part.get(i++));
                }
                // A by-reference marker and a variadic marker may follow the type, in that order,
                // before the name.
                if (i < part.size() && part.get(i).is("&")) {
                    i++;
                }
                boolean variadic = i < part.size() && part.get(i).is("...");
                if (variadic) {
                    i++;
                }
                // A part with no name left, such as an empty one, adds no parameter.
                if (i >= part.size()) {
                    continue;
                }
                var name = part.get(i);
                // Optional means a top-level = appears after the name. A variadic parameter is not
                // marked optional by this test.
                boolean optional = Cursor.indexOf(part, "=", false) > i;
                String type = type(typeTokens);
                params.add(new Param(name.text(), type, optional, variadic));
                // The promoted property gets its own flags from its modifiers, not the
                // constructor's, except that a hidden constructor hides it too.
                if (promoted && promotedOwner != null) {
                    if (constructorFlags != null && constructorFlags.contains(Flag.HIDDEN)) {
                        propertyFlags.add(Flag.HIDDEN);
                    }
                    result.add(new Declaration(promotedOwner + "::" + name.text(), promotedOwner,
                            Kind.FIELD, name.text(), null, null, null, type, null, List.of(), propertyFlags,
                            path, name.offset(), name.line()));
                }
            }
            return params;
        }
    }
}
