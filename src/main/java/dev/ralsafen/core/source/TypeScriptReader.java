/*
 * Turns the files of an npm package into a list of API declarations, reading tokens only and never
 * running any JavaScript. isCandidate filters paths by directory and extension. read hands the
 * file map to select, which keeps declaration files, TypeScript sources or JavaScript depending on
 * the published flag and on which groups exist, then gives each kept file its own FileParser. Each
 * parser walks its statements with a Cursor, appends every declaration to result and records
 * top-level ones by simple name in locals. Export clauses and CommonJS assignments add
 * exported-name to local-name pairs, which parse resolves after the walk.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the public TypeScript contract from declaration files, then source.
 * Published packages only need their declarations.
 */
final class TypeScriptReader implements SourceReader {

    /**
     * Any path under one of these directories is rejected by isCandidate. These directories hold
     * tests, examples, docs, coverage and installed dependencies rather than the package's own
     * API.
     */
    private static final Set<String> SKIPPED_DIRECTORIES = Set.of("node_modules", "test", "tests",
            "__tests__", "__mocks__", "spec", "e2e", "examples", "example", "docs",
            "coverage", ".git", "fixtures", "benchmark", "benchmarks");

    /**
     * Output directories of a build. select drops files under them whenever other files can
     * describe the API, so compiled copies do not duplicate declarations.
     */
    private static final Set<String> BUILD_DIRECTORIES = Set.of("dist", "build", "out", "es", "esm",
            "cjs", "umd", "types", "lib-esm");

    /**
     * Keywords that end a variable initializer when they open a new line, unless the previous line
     * ends in a token that continues the expression.
     */
    private static final Set<String> STATEMENT_START = Set.of("export", "declare", "interface", "type",
            "function", "class", "const", "let", "var", "import", "enum", "namespace", "module",
            "abstract", "async");

    /**
     * Trailing punctuation that leaves a type or expression unfinished, so a line break right
     * after it does not end what is being collected.
     */
    private static final Set<String> CONTINUES_AFTER = Set.of("|", "&", ",", "=>", ":", "<", "(",
            "[", "{", "?", ".", "=");

    /**
     * Keyword counterpart of CONTINUES_AFTER: a line ending in "extends" or "keyof" carries on to
     * the next line.
     */
    private static final Set<String> CONTINUES_AFTER_WORD = Set.of("extends", "keyof", "typeof",
            "infer", "is", "readonly", "unique", "new", "asserts");

    /**
     * Leading tokens that attach a new line to the previous one, as in a union written with "|" at
     * the start of each line.
     */
    private static final Set<String> CONTINUES_BEFORE = Set.of("|", "&", ".", "=>", "?", ":",
            "extends", "[");

    /**
     * Modifiers skipped before a member or parameter name. Only some of them set flags; the rest
     * are consumed and ignored.
     */
    private static final Set<String> MODIFIERS = Set.of("public", "private", "protected", "static",
            "readonly", "abstract", "declare", "override", "async", "accessor");

    @Override
    public boolean isCandidate(String path) {
        // Test, spec and story files and minified bundles are rejected even outside skipped
        // directories. Any TS or JS extension passes the check below, and ".d.ts" passes because
        // it also ends in ".ts".
        String lower = path.toLowerCase();
        if (SourceReader.inDirectory(path, SKIPPED_DIRECTORIES)
                || lower.contains(".test.") || lower.contains(".spec.")
                || lower.contains(".stories.") || lower.endsWith(".min.js")) return false;

        return lower.endsWith(".ts") || lower.endsWith(".tsx") || lower.endsWith(".mts")
                || lower.endsWith(".cts") || lower.endsWith(".js") || lower.endsWith(".mjs")
                || lower.endsWith(".cjs") || lower.endsWith(".jsx");
    }

    @Override
    public SourceApi read(String packageName, Map<String, String> files, boolean published) {
        // Each file gets a fresh FileParser with its own locals, so an export clause only resolves
        // names declared in the same file.
        Map<String, String> sources = select(files, published);

        List<Declaration> declarations = new ArrayList<>();
        sources.forEach((path, text) ->
                declarations.addAll(new FileParser(packageName, path, text).parse()));

        return SourceApi.of(Ecosystem.NPM, packageName, declarations);
    }

    /**
     * Sorts the paths into three groups, keeping input order within each, and picks what to parse.
     * For example, a published package with index.d.ts and index.js yields only index.d.ts, while
     * an unpublished one with src/a.ts and dist/a.d.ts yields only src/a.ts.
     */
    private static Map<String, String> select(Map<String, String> files, boolean published) {
        LinkedHashMap<String, String> declarations = new LinkedHashMap<>();
        LinkedHashMap<String, String> typeScript = new LinkedHashMap<>();
        LinkedHashMap<String, String> javaScript = new LinkedHashMap<>();

        files.forEach((path, text) -> {
            String lower = path.toLowerCase();
            // Declaration suffixes are tested first because ".d.ts" also matches the TypeScript
            // pattern below. Every other path, including .js, .jsx, .mjs and .cjs, falls into the
            // JavaScript group.
            if (lower.endsWith(".d.ts") || lower.endsWith(".d.mts") || lower.endsWith(".d.cts")) {
                declarations.put(path, text);
            } else if (lower.matches(".*\\.(ts|tsx|mts|cts)$")) {
                typeScript.put(path, text);
            } else {
                javaScript.put(path, text);
            }
        });

        if (published) {
            // Published packages take the first non-empty group in the order declarations,
            // TypeScript, JavaScript. When all three are empty, the empty JavaScript map is
            // returned.
            return !declarations.isEmpty() ? declarations : !typeScript.isEmpty() ? typeScript : javaScript;
        }

        // Unpublished packages with TypeScript sources keep all of those sources plus hand-written
        // declaration files outside build directories. JavaScript is ignored in this case.
        if (!typeScript.isEmpty()) {
            LinkedHashMap<String, String> selected = new LinkedHashMap<>();
            typeScript.forEach(selected::put);
            declarations.forEach((path, text) -> {
                if (!SourceReader.inDirectory(path, BUILD_DIRECTORIES)) selected.put(path, text);
            });
            return selected;
        }

        // When no JavaScript lies outside build directories, which also holds when there is none
        // at all, the declaration files stand for the API. For example, index.d.ts with
        // dist/index.js yields just index.d.ts.
        if (!declarations.isEmpty() && javaScript.keySet().stream()
                .allMatch(path -> SourceReader.inDirectory(path, BUILD_DIRECTORIES))) {
            return declarations;
        }

        // Otherwise only JavaScript outside build directories is kept, and any declaration files
        // are dropped. If every JavaScript file is under a build directory, all of them are
        // returned so that a package with only build output still yields declarations.
        LinkedHashMap<String, String> selected = new LinkedHashMap<>();
        javaScript.forEach((path, text) -> {
            if (!SourceReader.inDirectory(path, BUILD_DIRECTORIES)) selected.put(path, text);
        });
        return selected.isEmpty() ? javaScript : selected;
    }

    /** Parses one file into declarations without evaluating any JavaScript. */
    private static final class FileParser {

        private final String packageName;
        private final String path;
        /**
         * Built once in the constructor. Both the script check and the parse walk read these
         * tokens.
         */
        private final List<Lexer.Token> tokens;
        /**
         * Every declaration in the order it was found, hidden ones included. parse appends
         * exported copies after the walk.
         */
        private final List<Declaration> result = new ArrayList<>();
        /**
         * Declarations whose id has no dot, keyed by simple name. A list because overloads and
         * merged declarations share a name.
         */
        private final Map<String, List<Declaration>> locals = new HashMap<>();
        /** Local name by exported name, so one local can be exported under several names. */
        private final Map<String, String> exportedAs = new LinkedHashMap<>();
        /**
         * True for a declaration file with no "export" or "import" token anywhere. Such a file is
         * a global script, and its top-level statements count as exported.
         */
        private final boolean script;

        FileParser(String packageName, String path, String text) {
            this.packageName = packageName;
            this.path = path;
            this.tokens = Lexer.tokenize(text, Lexer.Dialect.TYPESCRIPT);
            this.script = path.toLowerCase().matches(".*\\.d\\.[mc]?ts$")
                    && tokens.stream().noneMatch(token -> token.is("export") || token.is("import"));
        }

        /**
         * The walk must finish before exports are resolved, because an export clause may precede
         * the declaration it names. Each exported pair copies every local declaration of that name
         * with HIDDEN cleared; the original entry stays in result. When the name changes, members
         * under the local prefix are copied too. For example, "class A { m() {} } export { A as B
         * }" adds B and B.m, with B as the container of B.m.
         */
        List<Declaration> parse() {
            Cursor cursor = new Cursor(tokens);
            scope(cursor, packageName, null, script);

            exportedAs.forEach((exported, local) -> {
                for (Declaration declaration : locals.getOrDefault(local, List.of())) {
                    Declaration renamed = local.equals(exported) ? declaration
                            : declaration.withId(exported, declaration.container());
                    result.add(renamed.withFlags(without(renamed.flags(), Flag.HIDDEN)));
                    String prefix = local + ".";
                    // Iterates a snapshot because result grows inside the loop, and appending to
                    // the list while iterating it directly would throw
                    // ConcurrentModificationException.
                    for (Declaration member : List.copyOf(result)) {
                        if (member.id().startsWith(prefix) && !local.equals(exported)) {
                            result.add(member.withId(
                                    exported + "." + member.id().substring(prefix.length()), exported));
                        }
                    }
                }
            });
            return result;
        }

        /**
         * Returns a new set and leaves the argument untouched. EnumSet.copyOf rejects an empty
         * collection that is not an EnumSet, hence the empty case.
         */
        private static Set<Flag> without(Set<Flag> flags, Flag flag) {
            EnumSet<Flag> copy = flags.isEmpty() ? EnumSet.noneOf(Flag.class) : EnumSet.copyOf(flags);
            copy.remove(flag);
            return copy;
        }

        /**
         * A "}" ends the loop. If a statement consumed no token, one token is skipped, so every
         * pass advances and the loop terminates.
         */
        private void scope(Cursor cursor, String container, String prefix, boolean dtsScript) {
            while (!cursor.atEnd() && !cursor.at("}")) {
                int before = cursor.position();
                statement(cursor, container, prefix, dtsScript);
                if (cursor.position() == before) cursor.next();
            }
        }

        private void statement(Cursor c, String container, String prefix, boolean dtsScript) {
            Lexer.Token first = c.peek();
            // The doc comment is taken from the first token, before "export" is consumed, so tags
            // above "export" still apply.
            String doc = first.comment();
            boolean explicitExport = c.accept("export");
            boolean exported = explicitExport || dtsScript;
            // True only for "export default". The callers use it to accept anonymous functions and
            // name them "default".
            boolean local = exported && c.accept("default");

            if (c.at("{") && first.is("export")) {
                exportClause(c);
                return;
            }
            // Plain imports and the forms "export *", "export =", "export import" and "export as"
            // yield no declaration and are skipped whole.
            if (c.at("*") || c.at("=") || c.at("import") || c.at("as")) {
                c.skipStatement();
                return;
            }
            // Must run before the keyword switch, because "module.exports" would otherwise reach
            // the "module" namespace case. It applies only at file level, where prefix is null.
            if (prefix == null && moduleExports(c)) return;

            EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);
            if (doc != null && doc.contains("@deprecated")) flags.add(Flag.DEPRECATED);
            // Parsed as (doc has @internal) or not exported. Any statement that is not exported is
            // hidden, and in a script declaration file every statement counts as exported.
            if (doc != null && doc.contains("@internal") || !exported) flags.add(Flag.HIDDEN);

            // Skips "declare", "abstract", "async" and the "const" of "const enum", leaving the
            // real keyword next. Only "abstract" is kept, as a flag.
            while (c.at("declare") || c.at("abstract") || c.at("async")
                    || (c.at("const") && c.peek(1).is("enum"))) {
                if (c.next().is("abstract")) flags.add(Flag.ABSTRACT);
            }

            Lexer.Token keyword = c.peek();
            if (!keyword.isIdent()) {
                c.skipStatement();
                return;
            }
            switch (keyword.text()) {
                case "function" -> function(c, container, prefix, flags, local);
                case "class" -> type(c, Kind.CLASS, container, prefix, flags, local);
                case "interface" -> type(c, Kind.INTERFACE, container, prefix, flags, local);
                case "enum" -> enumeration(c, container, prefix, flags);
                // "type" begins an alias only when a name follows it. Otherwise the word is used
                // as an ordinary identifier.
                case "type" -> {
                    if (c.peek(1).isIdent()) alias(c, container, prefix, flags);
                    else c.skipStatement();
                }
                case "const", "let", "var" -> variables(c, container, prefix, flags);
                case "namespace", "module" -> namespace(c, container, prefix, flags);
                // The body of "declare global" is skipped whole and yields no declarations.
                case "global" -> {
                    c.next();
                    if (c.at("{")) c.skipGroup();
                }
                // Expression statements and other statement forms are skipped to their end.
                default -> {
                    if (local) c.skipStatement();
                    else c.skipStatement();
                }
            }
        }

        /**
         * Re-exports ("export { a } from ...") are skipped because their names live in another
         * file. In each comma part, the first identifier other than "type" and "as" is the local
         * name and the last is the exported name. For example, "type Foo as Bar" records Bar to
         * Foo, and a bare "a" records a to a. A repeated exported name replaces the earlier pair.
         */
        private void exportClause(Cursor c) {
            List<Lexer.Token> inside = c.group(false);
            boolean reexport = c.at("from");
            c.skipStatement();
            if (reexport) return;

            for (List<Lexer.Token> part : Cursor.splitCommas(inside, false)) {
                List<Lexer.Token> names = part.stream()
                        .filter(token -> token.isIdent() && !token.is("type") && !token.is("as"))
                        .toList();
                if (names.isEmpty()) continue;
                exportedAs.put(names.get(names.size() - 1).text(), names.get(0).text());
            }
        }

        /**
         * Returns false only when the statement is not a CommonJS export, or when "exports.name"
         * is not followed by "=", and in that case the cursor is restored first. prefix counts the
         * tokens to consume: three for "module . exports" and one for "exports".
         */
        private boolean moduleExports(Cursor c) {
            int prefix;
            if (c.at("module") && c.peek(1).is(".") && c.peek(2).is("exports")) prefix = 3;
            else if (c.at("exports") && c.peek(1).is(".")) prefix = 1;
            else return false;

            int start = c.position();
            for (int i = 0; i < prefix; i++) c.next();
            if (c.accept(".") && c.peek().isIdent()) {
                Lexer.Token name = c.next();
                if (!c.accept("=")) {
                    c.reset(start);
                    return false;
                }
                exportedValue(c, name);
                return true;
            }
            // Handles an object literal assigned to module.exports. A part whose first token is an
            // existing local is exported under that name. Otherwise "name(...)" becomes a function
            // and anything else becomes a variable. locals holds only declarations parsed so far,
            // so a name declared below this statement is not found.
            if (c.accept("=") && c.at("{")) {
                List<Lexer.Token> inside = c.group(false);
                c.accept(";");
                for (List<Lexer.Token> part : Cursor.splitCommas(inside, false)) {
                    if (part.isEmpty() || !part.get(0).isIdent()) continue;
                    Lexer.Token name = part.get(0);
                    if (locals.containsKey(name.text())) {
                        exportedAs.put(name.text(), name.text());
                        continue;
                    }
                    List<Param> params = part.size() > 1 && part.get(1).is("(")
                            ? params(new Cursor(part.subList(1, part.size())).group(false))
                            : null;
                    Kind kind = params == null ? Kind.VARIABLE : Kind.FUNCTION;
                    add(name.text(), packageName, kind, name, null, params, null, null,
                            EnumSet.noneOf(Flag.class), List.of());
                }
                return true;
            }
            // Other assignments, such as "module.exports = foo", are consumed without recording
            // anything, and true is still returned.
            c.reset(start);
            c.skipStatement();
            return true;
        }

        /**
         * "exports.x = function f(a) {}" records a function named x; the star of a generator and
         * the inner name f are dropped. Assigning a known local exports that local as x. Anything
         * else, including arrow functions, becomes a variable. The rest of the statement is
         * skipped in every case.
         */
        private void exportedValue(Cursor c, Lexer.Token name) {
            c.accept("async");
            if (c.accept("function")) {
                c.accept("*");
                if (c.peek().isIdent()) c.next();
                List<Param> params = c.at("(") ? params(c.group(false)) : List.of();
                add(name.text(), packageName, Kind.FUNCTION, name, null, params, null, null,
                        EnumSet.noneOf(Flag.class), List.of());
            } else if (c.peek().isIdent() && locals.containsKey(c.peek().text())) {
                exportedAs.put(name.text(), c.peek().text());
            } else {
                add(name.text(), packageName, Kind.VARIABLE, name, null, null, null, null,
                        EnumSet.noneOf(Flag.class), List.of());
            }
            c.skipStatement();
        }

        /**
         * Qualifies a name with the enclosing namespace id. At file level, where prefix is null,
         * the id is the bare name.
         */
        private String id(String prefix, String name) {
            return prefix == null ? name : prefix + "." + name;
        }

        /**
         * Records the name token's path, offset and line, and passes null as the Declaration's
         * value. Only dot-free ids, meaning declarations outside classes, interfaces and nested
         * namespaces, enter locals, which is what export resolution looks up.
         */
        private Declaration add(String id, String container, Kind kind, Lexer.Token name,
                                String typeParameters, List<Param> params, String returnType,
                                String type, Set<Flag> flags, List<String> supertypes) {
            Declaration declaration = new Declaration(id, container, kind, name.text(),
                    typeParameters, params, returnType, type, null, supertypes, flags, path,
                    name.offset(), name.line());
            result.add(declaration);
            if (!id.contains(".")) {
                locals.computeIfAbsent(name.text(), ignored -> new ArrayList<>()).add(declaration);
            }
            return declaration;
        }

        /**
         * An unnamed function gets a synthetic "default" token, which is not an identifier, so it
         * is kept only for "export default". A signature without a body ends at ";", so each
         * overload adds its own entry. Because "{" is a stop only after a finished type, a return
         * type such as ": { a: string } {" keeps the object type and stops at the body.
         */
        private void function(Cursor c, String container, String prefix, Set<Flag> flags, boolean local) {
            c.next();
            c.accept("*");
            Lexer.Token name = c.peek().isIdent() ? c.next() : syntheticName(c, "default");
            if (!name.isIdent() && !local) {
                c.skipStatement();
                return;
            }
            String typeParameters = c.at("<") ? "<" + Cursor.text(c.group(true)) + ">" : null;
            if (!c.at("(")) {
                c.skipStatement();
                return;
            }
            List<Param> params = params(c.group(false));
            String returnType = c.accept(":") ? Cursor.text(type(c, Set.of(";", "{"))) : null;
            if (c.at("{")) c.skipGroup();
            c.accept(";");
            String displayName = local && !name.isIdent() ? "default" : name.text();
            add(id(prefix, displayName), container, Kind.FUNCTION, name, typeParameters, params,
                    emptyToNull(returnType), null, flags, List.of());
        }

        /**
         * Typed PUNCT so that isIdent reports false, which is how callers tell it from a real
         * name. It takes the position of the current token.
         */
        private static Lexer.Token syntheticName(Cursor c, String text) {
            Lexer.Token at = c.peek();
            return new Lexer.Token(Lexer.Type.PUNCT, text, at.offset(), at.line(), null);
        }

        /**
         * Handles class and interface headers. A missing name, as in "export default class {" or
         * "class extends B", becomes "default". Each extends or implements clause is read up to
         * "{" or "implements" and split on commas, so "class A extends B implements C, D {"
         * records three supertypes.
         */
        private void type(Cursor c, Kind kind, String container, String prefix,
                          Set<Flag> flags, boolean local) {
            c.next();
            Lexer.Token name = c.peek().isIdent() && !c.at("extends") && !c.at("implements")
                    ? c.next() : syntheticName(c, "default");
            String typeParameters = c.at("<") ? "<" + Cursor.text(c.group(true)) + ">" : null;

            List<String> supertypes = new ArrayList<>();
            while (c.at("extends") || c.at("implements")) {
                c.next();
                List<Lexer.Token> heritage = c.until(true, Set.of("{", "implements"));
                for (List<Lexer.Token> part : Cursor.splitCommas(heritage, true)) {
                    String text = Cursor.text(part);
                    if (!text.isEmpty()) supertypes.add(text);
                }
                if (!c.at("implements")) break;
            }
            // A header with no body is skipped and records nothing, not even the type.
            if (!c.at("{")) {
                c.skipStatement();
                return;
            }

            List<Lexer.Token> body = c.group(false);
            String displayName = name.isIdent() ? name.text() : "default";
            String id = id(prefix, displayName);
            add(id, container, kind, name, typeParameters, null, null, null, flags, supertypes);
            boolean hiddenMembers = flags.contains(Flag.HIDDEN);
            // Members are parsed from the group's tokens with a fresh cursor. Their ids are
            // prefixed with this type's id, and that prefix is what parse copies when the type is
            // exported under another name.
            if (kind == Kind.CLASS) classMembers(new Cursor(body), id, hiddenMembers);
            else interfaceMembers(new Cursor(body), id, hiddenMembers);
        }

        /**
         * Same progress guard as scope: a member that consumes nothing costs one skipped token.
         */
        private void classMembers(Cursor c, String owner, boolean hidden) {
            while (!c.atEnd()) {
                int before = c.position();
                classMember(c, owner, hidden);
                if (c.position() == before) c.next();
            }
        }

        /**
         * A decorator is consumed as a step of its own, and the next call parses the member it
         * decorates. A word counts as a modifier only when the token after it does not end a
         * member name. So "get(): void" is a method named get, while "get value()" is an accessor.
         */
        private void classMember(Cursor c, String owner, boolean hidden) {
            if (c.accept(";") || c.accept(",")) return;
            String doc = c.peek().comment();
            EnumSet<Flag> flags = memberFlags(doc, hidden);
            if (c.at("@")) {
                decorator(c);
                return;
            }

            String accessor = null;
            while (c.peek().isIdent() && (MODIFIERS.contains(c.peek().text())
                    || c.at("get") || c.at("set")) && !isMemberName(c.peek(1))) {
                String word = c.next().text();
                switch (word) {
                    case "private" -> flags.add(Flag.HIDDEN);
                    case "protected" -> flags.add(Flag.PROTECTED);
                    case "static" -> flags.add(Flag.STATIC);
                    case "readonly" -> flags.add(Flag.READONLY);
                    case "abstract" -> flags.add(Flag.ABSTRACT);
                    case "get", "set" -> accessor = word;
                    default -> {
                    }
                }
            }
            if (c.at("#")) {
                c.next();
                flags.add(Flag.HIDDEN);
            }

            // Computed keys such as "[Symbol.iterator]()" are skipped along with the rest of the
            // member and record nothing.
            if (c.at("[")) {
                c.skipGroup();
                c.accept("?");
                skipMemberRest(c);
                return;
            }

            Lexer.Token nameToken = c.peek();
            if (!nameToken.isIdent() && nameToken.type() != Lexer.Type.STRING
                    && nameToken.type() != Lexer.Type.NUMBER) {
                skipMemberRest(c);
                return;
            }
            c.next();
            boolean optional = c.accept("?");
            c.accept("!");
            if (optional) flags.add(Flag.OPTIONAL);
            // Names may be identifiers, numbers or quoted strings; quotes are removed, so "'a-b'"
            // becomes a-b.
            String name = unquote(nameToken.text());

            if (c.at("(") || c.at("<")) {
                String typeParameters = c.at("<") ? "<" + Cursor.text(c.group(true)) + ">" : null;
                if (!c.at("(")) {
                    skipMemberRest(c);
                    return;
                }
                List<Lexer.Token> paramTokens = c.group(false);
                List<Param> params = params(paramTokens);

                String returnType = c.accept(":") ? emptyToNull(Cursor.text(type(c, Set.of(";", "{", ",")))) : null;
                if (c.at("{")) c.skipGroup();
                c.accept(";");

                // A constructor also turns its parameter properties into fields. An accessor
                // becomes a field whose type is the getter's return type or the setter's first
                // parameter type.
                if (name.equals("constructor")) {
                    add(owner + ".constructor", owner, Kind.CONSTRUCTOR, nameToken, null, params,
                            null, null, flags, List.of());
                    parameterProperties(paramTokens, owner, hidden);
                } else if (accessor != null) {
                    String type = accessor.equals("get") ? returnType
                            : params.isEmpty() ? null : params.get(0).type();
                    accessorProperty(owner, nameToken, name, accessor, type, flags);
                } else {
                    add(owner + "." + name, owner, Kind.METHOD, nameToken, typeParameters,
                            params, returnType, null, flags, List.of());
                }
                return;
            }

            // The type stops at "=" so that the initializer can be consumed next instead of being
            // read as part of the type.
            String type = c.accept(":") ? emptyToNull(Cursor.text(type(c, Set.of(";", "=", ",", "}")))) : null;
            // The initializer ends like a type, also at a line break, so fields without semicolons
            // keep the members after them.
            if (c.accept("=")) type(c, Set.of(";", "}"));
            c.accept(";");
            add(owner + "." + name, owner, Kind.FIELD, nameToken, null, null, null, type, flags, List.of());
        }

        /**
         * Given the token after a possible modifier, reports whether the word is itself the member
         * name, as in "static: number" or "get()". A token with empty text also counts.
         */
        private static boolean isMemberName(Lexer.Token next) {
            return next.is("(") || next.is(":") || next.is("?") || next.is("=")
                    || next.is(";") || next.is("<") || next.is("!") || next.is("}") || next.text().isEmpty();
        }

        /**
         * A getter and setter pair produce one field. Whichever comes first creates it: a getter
         * makes it READONLY, a setter leaves it writable. A later setter clears READONLY on the
         * existing entry, and a later getter changes nothing. For example, "get x(): number"
         * followed by "set x(v)" gives one writable field x of type number. A plain field with the
         * same id is matched the same way.
         */
        private void accessorProperty(String owner, Lexer.Token name, String memberName,
                                      String accessor, String type, Set<Flag> flags) {
            String id = owner + "." + memberName;
            for (int i = 0; i < result.size(); i++) {
                Declaration existing = result.get(i);
                if (!existing.id().equals(id) || existing.kind() != Kind.FIELD) continue;
                if (accessor.equals("set")) {
                    result.set(i, existing.withFlags(without(existing.flags(), Flag.READONLY)));
                }
                return;
            }
            if (accessor.equals("get")) flags.add(Flag.READONLY);
            add(id, owner, Kind.FIELD, name, null, null, null, type, flags, List.of());
        }

        /**
         * Only parameters with at least one modifier followed by an identifier become fields.
         * "constructor(private readonly a: string, b)" adds a field a, HIDDEN and READONLY with
         * type string, and ignores b. Modifiers such as "public" add no flag but still mark the
         * parameter as a property.
         */
        private void parameterProperties(List<Lexer.Token> paramTokens, String owner, boolean hiddenMembers) {
            for (List<Lexer.Token> part : Cursor.splitCommas(paramTokens, true)) {
                EnumSet<Flag> flags = memberFlags(null, hiddenMembers);
                int i = 0;
                boolean property = false;
                while (i < part.size() && part.get(i).isIdent() && MODIFIERS.contains(part.get(i).text())
                        && i + 1 < part.size() && part.get(i + 1).isIdent()) {
                    property = true;
                    switch (part.get(i).text()) {
                        case "private" -> flags.add(Flag.HIDDEN);
                        case "protected" -> flags.add(Flag.PROTECTED);
                        case "readonly" -> flags.add(Flag.READONLY);
                        default -> {
                        }
                    }
                    i++;
                }
                if (!property) continue;
                Lexer.Token name = part.get(i);
                Param param = param(part.subList(i, part.size()));
                add(owner + "." + name.text(), owner, Kind.FIELD, name, null, null, null,
                        param.type(), flags, List.of());
            }
        }

        /**
         * Same progress guard as classMembers.
         */
        private void interfaceMembers(Cursor c, String owner, boolean hidden) {
            while (!c.atEnd()) {
                int before = c.position();
                interfaceMember(c, owner, hidden);
                if (c.position() == before) c.next();
            }
        }

        /**
         * Call signatures, generic call signatures, index signatures and construct signatures are
         * skipped. "readonly" is a modifier only when the token after it does not end a member
         * name. A generic method written without parentheses is recorded with no parameters.
         */
        private void interfaceMember(Cursor c, String owner, boolean hidden) {
            if (c.accept(";") || c.accept(",")) return;
            EnumSet<Flag> flags = memberFlags(c.peek().comment(), hidden);
            if (c.at("readonly") && !isMemberName(c.peek(1))) {
                c.next();
                flags.add(Flag.READONLY);
            }
            if (c.at("(") || c.at("<") || c.at("[") || c.at("new") && (c.peek(1).is("(") || c.peek(1).is("<"))) {
                skipMemberRest(c);
                return;
            }

            Lexer.Token nameToken = c.peek();
            if (!nameToken.isIdent() && nameToken.type() != Lexer.Type.STRING
                    && nameToken.type() != Lexer.Type.NUMBER) {
                skipMemberRest(c);
                return;
            }
            c.next();
            if (c.accept("?")) flags.add(Flag.OPTIONAL);
            String name = unquote(nameToken.text());

            if (c.at("(") || c.at("<")) {
                String typeParameters = c.at("<") ? "<" + Cursor.text(c.group(true)) + ">" : null;
                List<Param> params = c.at("(") ? params(c.group(false)) : List.of();
                String returnType = c.accept(":") ? emptyToNull(Cursor.text(type(c, Set.of(";", ",", "}")))) : null;
                add(owner + "." + name, owner, Kind.METHOD, nameToken, typeParameters,
                        params, returnType, null, flags, List.of());
            } else {
                String type = c.accept(":") ? emptyToNull(Cursor.text(type(c, Set.of(";", ",", "}")))) : null;
                add(owner + "." + name, owner, Kind.FIELD, nameToken, null, null, null,
                        type, flags, List.of());
            }
        }

        private static EnumSet<Flag> memberFlags(String doc, boolean hidden) {
            EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);
            if (doc != null && doc.contains("@deprecated")) flags.add(Flag.DEPRECATED);
            if (doc != null && doc.contains("@internal")) flags.add(Flag.HIDDEN);
            return flags;
        }

        /**
         * Consumes a member's tail up to a separator, then a body if one follows, then one ";".
         */
        private void skipMemberRest(Cursor c) {
            type(c, Set.of(";", ",", "}"));
            if (c.at("{")) c.skipGroup();
            c.accept(";");
        }

        /**
         * Consumes "@", a dotted name and an optional argument list.
         */
        private void decorator(Cursor c) {
            c.next();
            while (c.peek().isIdent() || c.at(".")) c.next();
            if (c.at("(")) c.skipGroup();
        }

        /**
         * For "enum E { A, B = 2 }" this records ENUM E and variants E.A, with no value, and E.B,
         * whose value is the text after "=". A value needs a name, "=" and at least one more
         * token. Variants are built directly rather than through add, so they skip locals. They
         * carry only flags from their own doc comment, not the enum's HIDDEN.
         */
        private void enumeration(Cursor c, String container, String prefix, Set<Flag> flags) {
            c.next();
            Lexer.Token name = c.next();
            if (!name.isIdent() || !c.at("{")) {
                c.skipStatement();
                return;
            }
            String id = id(prefix, name.text());
            add(id, container, Kind.ENUM, name, null, null, null, null, flags, List.of());

            for (List<Lexer.Token> part : Cursor.splitCommas(c.group(false), false)) {
                if (part.isEmpty()) continue;
                Lexer.Token member = part.get(0);
                String value = part.size() > 2 && part.get(1).is("=")
                        ? Cursor.text(part.subList(2, part.size())) : null;
                EnumSet<Flag> memberFlags = memberFlags(member.comment(), false);
                Declaration variant = new Declaration(id + "." + unquote(member.text()), id,
                        Kind.VARIANT, unquote(member.text()), null, null, null, null, value,
                        List.of(), memberFlags, path, member.offset(), member.line());
                result.add(variant);
            }
        }

        /**
         * Records "type Name<T> = ..." with the aliased text as its type. The text ends at ";" or
         * at a line break that nothing continues, so aliases without semicolons end with their
         * line. A form with no "=" is skipped.
         */
        private void alias(Cursor c, String container, String prefix, Set<Flag> flags) {
            c.next();
            Lexer.Token name = c.next();
            String typeParameters = c.at("<") ? "<" + Cursor.text(c.group(true)) + ">" : null;
            if (!c.accept("=")) {
                c.skipStatement();
                return;
            }
            String aliased = Cursor.text(type(c, Set.of(";")));
            c.accept(";");
            add(id(prefix, name.text()), container, Kind.TYPE_ALIAS, name, typeParameters,
                    null, null, aliased, flags, List.of());
        }

        /**
         * Handles each declarator of one statement. "const a = 1, b = x;" yields constants a, with
         * value "1", and b, with no value, both READONLY. A destructuring pattern skips the whole
         * statement. Variables bypass add and enter locals only at file level.
         */
        private void variables(Cursor c, String container, String prefix, Set<Flag> flags) {
            String declaration = c.next().text();
            while (!c.atEnd()) {
                if (c.at("{") || c.at("[")) {
                    c.skipStatement();
                    return;
                }
                Lexer.Token name = c.next();
                if (!name.isIdent()) {
                    c.skipStatement();
                    return;
                }
                String type = c.accept(":") ? emptyToNull(Cursor.text(type(c, Set.of(";", "=", ",")))) : null;
                String value = null;
                if (c.accept("=")) {
                    // Restrict the heuristic to constant scalars. A call on the
                    // next line can appear indented and must not swallow the
                    // next exported declaration.
                    List<Lexer.Token> initializer = initializer(c);
                    if (initializer.size() == 1 && initializer.get(0).type() != Lexer.Type.IDENT) {
                        value = initializer.get(0).text();
                    }
                }

                // Copies the flags for each declarator so that READONLY is not written into the
                // caller's set. The ternary avoids EnumSet.copyOf on an empty set that is not an
                // EnumSet.
                EnumSet<Flag> variableFlags = EnumSet.copyOf(flags.isEmpty() ? EnumSet.noneOf(Flag.class) : flags);
                if (declaration.equals("const")) variableFlags.add(Flag.READONLY);
                Declaration variable = new Declaration(id(prefix, name.text()), container,
                        declaration.equals("const") ? Kind.CONSTANT : Kind.VARIABLE,
                        name.text(), null, null, null, type, value, List.of(),
                        variableFlags, path, name.offset(), name.line());
                result.add(variable);
                if (prefix == null) locals.computeIfAbsent(name.text(), ignored -> new ArrayList<>()).add(variable);
                if (!c.accept(",")) break;
            }
            c.accept(";");
        }

        /**
         * Collects an initializer up to a separator or closing bracket at depth zero; a closing
         * bracket there belongs to the enclosing construct. It also stops at a new line that opens
         * with a statement keyword when the previous token does not continue the expression. For
         * example, "= f()" followed by a line beginning "export function g" stops before "export".
         */
        private List<Lexer.Token> initializer(Cursor c) {
            ArrayList<Lexer.Token> collected = new ArrayList<>();
            int depth = 0;
            while (!c.atEnd()) {
                Lexer.Token token = c.peek();
                if (depth == 0 && (token.is(";") || token.is(",") || token.is(")")
                        || token.is("]") || token.is("}") || (!collected.isEmpty()
                        && token.line() > collected.get(collected.size() - 1).line()
                        && token.isIdent() && STATEMENT_START.contains(token.text())
                        && !continues(collected.get(collected.size() - 1))))) break;
                if (token.is("(") || token.is("[") || token.is("{")) depth++;
                else if (token.is(")") || token.is("]") || token.is("}")) depth--;
                collected.add(c.next());
            }
            return collected;
        }

        /**
         * A quoted name, as in declare module "x" { ... }, is an ambient module. Its body is
         * parsed under the current container and prefix, and every statement counts as exported.
         * The shorthand without a body records nothing.
         */
        private void namespace(Cursor c, String container, String prefix, Set<Flag> flags) {
            c.next();
            if (c.peek().type() == Lexer.Type.STRING) {
                c.next();
                if (c.at("{")) {
                    List<Lexer.Token> body = c.group(false);
                    scope(new Cursor(body), container, prefix, true);
                } else {
                    c.accept(";");
                }
                return;
            }

            ArrayList<Lexer.Token> names = new ArrayList<>();
            while (c.peek().isIdent()) {
                names.add(c.next());
                if (!c.accept(".")) break;
            }
            if (names.isEmpty() || !c.at("{")) {
                c.skipStatement();
                return;
            }

            String currentPrefix = prefix;
            String currentContainer = container;
            // Dotted names nest. "namespace A.B {" records A, then A.B with container A, and the
            // body is parsed under the prefix A.B.
            for (Lexer.Token name : names) {
                String id = id(currentPrefix, name.text());
                add(id, currentContainer, Kind.NAMESPACE, name, null, null, null, null, flags, List.of());
                currentPrefix = id;
                currentContainer = id;
            }
            List<Lexer.Token> body = c.group(false);
            // Inside a declaration file, a namespace body with no "export" token exposes all of
            // its members.
            boolean implicitExports = path.toLowerCase().matches(".*\\.d\\.[mc]?ts$") && !containsExport(body);
            scope(new Cursor(body), currentContainer, currentPrefix, implicitExports);
        }

        private static boolean containsExport(List<Lexer.Token> body) {
            return body.stream().anyMatch(token -> token.is("export"));
        }

        /**
         * Empty parts, as left by a trailing comma, are skipped.
         */
        private List<Param> params(List<Lexer.Token> inside) {
            ArrayList<Param> params = new ArrayList<>();
            for (List<Lexer.Token> part : Cursor.splitCommas(inside, true)) {
                if (part.isEmpty()) continue;
                Param param = param(part);
                // `this: Type` is a TypeScript-only calling convention.
                if (!"this".equals(param.name())) params.add(param);
            }
            return params;
        }

        /**
         * Skips modifiers that precede a name or pattern, and decorators: an "@", the token after
         * it and any parenthesized arguments. A destructuring pattern leaves the name null and is
         * consumed by bracket depth. The type runs from ":" to the default's "="; a default also
         * makes the parameter optional. For example, "{ a }: Opts = {}" gives name null, type Opts
         * and optional true, while "...args: string[]" gives args with varargs set.
         */
        private static Param param(List<Lexer.Token> part) {
            int i = 0;
            while (i < part.size() - 1 && part.get(i).isIdent() && MODIFIERS.contains(part.get(i).text())
                    && (part.get(i + 1).isIdent() || part.get(i + 1).is("{") || part.get(i + 1).is("["))) {
                i++;
            }
            while (i < part.size() && part.get(i).is("@")) {
                i += 2;
                if (i < part.size() && part.get(i).is("(")) {
                    int depth = 0;
                    do {
                        if (part.get(i).is("(")) depth++;
                        else if (part.get(i).is(")")) depth--;
                        i++;
                    } while (i < part.size() && depth > 0);
                }
            }
            List<Lexer.Token> rest = part.subList(Math.min(i, part.size()), part.size());
            boolean varargs = !rest.isEmpty() && rest.get(0).is("...");
            if (varargs) rest = rest.subList(1, rest.size());

            String name = null;
            int nameEnd = 0;
            if (!rest.isEmpty() && rest.get(0).isIdent()) {
                name = rest.get(0).text();
                nameEnd = 1;
            } else if (!rest.isEmpty() && (rest.get(0).is("{") || rest.get(0).is("["))) {
                int depth = 0;
                do {
                    String text = rest.get(nameEnd).text();
                    if (text.equals("{") || text.equals("[")) depth++;
                    else if (text.equals("}") || text.equals("]")) depth--;
                    nameEnd++;
                } while (nameEnd < rest.size() && depth > 0);
            }

            boolean optional = false;
            if (nameEnd < rest.size() && rest.get(nameEnd).is("?")) {
                optional = true;
                nameEnd++;
            }
            String type = null;
            List<Lexer.Token> tail = rest.subList(Math.min(nameEnd, rest.size()), rest.size());
            int assignment = Cursor.indexOf(tail, "=", true);
            if (!tail.isEmpty() && tail.get(0).is(":")) {
                type = Cursor.text(tail.subList(1, assignment < 0 ? tail.size() : assignment));
            }
            if (assignment >= 0) optional = true;
            return new Param(name, emptyToNull(type), optional, varargs);
        }

        /**
         * Collects a type expression, tracking depth over ( [ { <. At depth zero it stops at a
         * stop token, though "{" stops only after a finished type; at an unmatched closer; and at
         * a line break unless the old line ends with a continuing token or the new line starts
         * with one. So "a: string" on one line and "b: number" on the next are two members, while
         * a union whose lines each start with "|" stays whole.
         */
        private static List<Lexer.Token> type(Cursor c, Set<String> stops) {
            ArrayList<Lexer.Token> collected = new ArrayList<>();
            int depth = 0;
            while (!c.atEnd()) {
                Lexer.Token token = c.peek();
                if (depth == 0 && (token.type() == Lexer.Type.PUNCT && stops.contains(token.text())
                        && (!token.is("{") || !collected.isEmpty()
                        && !continues(collected.get(collected.size() - 1)))
                        || token.is(")") || token.is("]") || token.is("}") || token.is(">")
                        || token.is("{") && !collected.isEmpty()
                        && !continues(collected.get(collected.size() - 1))
                        || !collected.isEmpty()
                        && token.line() > collected.get(collected.size() - 1).line()
                        && !continues(collected.get(collected.size() - 1))
                        && !continuesBefore(token))) {
                    break;
                }
                if (token.is("(") || token.is("[") || token.is("{") || token.is("<")) depth++;
                else if (token.is(")") || token.is("]") || token.is("}") || token.is(">")) depth--;
                collected.add(c.next());
            }
            return collected;
        }

        /**
         * True when the previous token leaves the type or expression open: trailing punctuation,
         * or one of the keywords listed in CONTINUES_AFTER_WORD.
         */
        private static boolean continues(Lexer.Token last) {
            return last.type() == Lexer.Type.PUNCT && CONTINUES_AFTER.contains(last.text())
                    || last.isIdent() && CONTINUES_AFTER_WORD.contains(last.text());
        }

        /**
         * A STRING token never counts here, even when its text matches an entry.
         */
        private static boolean continuesBefore(Lexer.Token token) {
            return CONTINUES_BEFORE.contains(token.text()) && token.type() != Lexer.Type.STRING;
        }

        /**
         * Removes the first and last characters when the text starts with a single or double
         * quote.
         */
        private static String unquote(String text) {
            if (text.length() >= 2 && (text.startsWith("'") || text.startsWith("\""))) {
                return text.substring(1, text.length() - 1);
            }
            return text;
        }

        /**
         * Blank text, such as the type left by ":" followed directly by ";", becomes null.
         */
        private static String emptyToNull(String text) {
            return text == null || text.isBlank() ? null : text;
        }
    }
}
