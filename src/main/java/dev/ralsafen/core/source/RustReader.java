/*
 * Turns a Rust crate's source files into a flat list of API declarations. read starts at
 * src/lib.rs, and CrateParser tokenizes each module file and walks its items, following inline and
 * file modules recursively. Items go into the shared list out, use items into uses, and trait
 * impls and derives into impls, while the field file names the module file being read. finish runs
 * only after every module is read: it first attaches inherent members and impls to the types they
 * name, then expands the recorded uses into re-exported copies. Uses are resolved last so that
 * they can point at declarations from any module, including ones read later.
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads a Rust crate's public API.
 */
final class RustReader implements SourceReader {

    /**
     * Accepts library sources only: "src/util/mod.rs" passes, while "src/bin/tool.rs",
     * "src/main.rs" and "build.rs" are rejected.
     */
    @Override
    public boolean isCandidate(String path) {
        return path.endsWith(".rs")
                && path.startsWith("src/")
                && !path.startsWith("src/bin/")
                && !path.equals("src/main.rs");
    }

    @Override
    public SourceApi read(String packageName, Map<String, String> sources, boolean published) {
        // Cargo package names may hold hyphens but Rust paths use underscores, so "my-crate"
        // becomes "my_crate", the prefix of every declaration id.
        String crate = packageName.replace('-', '_');
        String root = sources.get("src/lib.rs");
        // Only modules reachable from src/lib.rs are ever walked, so a crate without that file
        // yields an empty API even if other candidate files exist.
        if (root == null) {
            return SourceApi.empty(Ecosystem.RUST, packageName);
        }
        var builder = new CrateParser(crate, sources);
        // The root module's container is the crate name and its directory is "src", so a "mod a;"
        // at the root looks for src/a.rs and then src/a/mod.rs.
        builder.module("src/lib.rs", root, crate, "src");
        return SourceApi.of(Ecosystem.RUST, packageName, builder.finish());
    }

    /** A {@code use} item: the module it appears in and its path and optional alias. */
    private record Use(String module, List<String> path, String alias, boolean glob) {}

    /**
     * Attribute facts gathered in front of one item; derives holds the identifiers found in derive
     * attributes, in source order.
     */
    private record Meta(boolean deprecated, boolean nonExhaustive, boolean hidden,
                        boolean test, boolean macroExport, List<String> derives) {}

    /** Accumulates declarations and visited files across every module being read. */
    private static final class CrateParser {

        private final String crate;
        private final Map<String, String> sources;
        /**
         * Every declaration in reading order; the same id may appear more than once here, and
         * finish keeps only the first.
         */
        private final List<Declaration> out = new ArrayList<>();
        /**
         * Use items are stored unresolved because their targets may live in modules not read yet;
         * finish resolves them.
         */
        private final List<Use> uses = new ArrayList<>();
        /**
         * Trait impls and derives are kept apart from out so finish can rehome them onto their
         * types before re-exports are copied.
         */
        private final List<Declaration> impls = new ArrayList<>();
        /**
         * Files already read; a file reached by two mod declarations is walked only once.
         */
        private final Set<String> done = new HashSet<>();
        /**
         * The file being read, stamped onto every declaration by declaration(); module saves and
         * restores it around each nested file.
         */
        private String file;

        CrateParser(String crate, Map<String, String> sources) {
            this.crate = crate;
            this.sources = sources;
        }

        void module(String file, String text, String container, String subdir) {
            // Returns at once for a file seen before, which also stops a module chain that leads
            // back to an earlier file.
            if (!done.add(file)) {
                return;
            }
            // The previous file is restored after the nested walk, so declarations after a "mod
            // x;" line are still stamped with the outer file.
            String saved = this.file;
            this.file = file;
            items(new Cursor(Lexer.tokenize(text, Lexer.Dialect.RUST)), container, subdir);
            this.file = saved;
        }

        private void items(Cursor c, String container, String subdir) {
            while (!c.atEnd()) {
                // Each pass must move the cursor; if item consumed nothing, one token is dropped
                // so an unexpected token cannot stall the loop.
                int before = c.position();
                item(c, container, subdir);
                if (c.position() == before) {
                    c.next();
                }
            }
        }

        // ---- Attributes and visibility ----

        private Meta attributes(Cursor c) {
            boolean deprecated = false;
            boolean nonExhaustive = false;
            boolean hidden = false;
            boolean test = false;
            boolean macroExport = false;
            List<String> derives = new ArrayList<>();
            // Reads a run of outer #[...] attributes. A #! inner attribute is consumed but
            // ignored, as is an empty #[].
            while (c.at("#")) {
                c.next();
                boolean inner = c.accept("!");
                // A # not followed by a bracket ends the scan, leaving the cursor after the # and
                // any !.
                if (!c.at("[")) {
                    break;
                }
                List<Lexer.Token> body = c.group(false);
                if (inner || body.isEmpty()) {
                    continue;
                }
                switch (body.get(0).text()) {
                    case "deprecated" -> deprecated = true;
                    case "non_exhaustive" -> nonExhaustive = true;
                    case "macro_export" -> macroExport = true;
                    case "doc" -> {
                        // Spaces are removed before matching, so the result does not depend on how
                        // the tokens were joined into text.
                        String text = Cursor.text(body).replace(" ", "");
                        hidden |= text.contains("doc(hidden)");
                    }
                    case "cfg" ->
                        test |= Cursor.text(body).replace(" ", "").equals("cfg(test)");
                    // Every identifier after the derive keyword is kept, so derive(Clone, Debug)
                    // adds Clone and Debug.
                    case "derive" -> body.subList(1, body.size())
                            .stream()
                            .filter(Lexer.Token::isIdent)
                            .map(Lexer.Token::text)
                            .forEach(derives::add);
                    default -> {
                    }
                }
            }
            return new Meta(deprecated, nonExhaustive, hidden, test, macroExport, derives);
        }

        private boolean visibility(Cursor c) {
            // Only a bare pub counts as published. Restricted forms such as pub(crate) or
            // pub(super) consume their parenthesised group and return false, so the item is
            // treated like a private one.
            if (!c.accept("pub")) {
                return false;
            }
            if (c.at("(")) {
                c.skipGroup();
                return false;
            }
            return true;
        }

        private EnumSet<Flag> flags(boolean published, Meta meta) {
            EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);
            // Private items are kept but marked HIDDEN, like doc(hidden) ones; copy drops HIDDEN
            // when such an item is re-exported.
            if (!published || meta.hidden()) {
                flags.add(Flag.HIDDEN);
            }
            if (meta.deprecated()) {
                flags.add(Flag.DEPRECATED);
            }
            if (meta.nonExhaustive()) {
                flags.add(Flag.NON_EXHAUSTIVE);
            }
            return flags;
        }

        // ---- Items ----

        private void item(Cursor c, String container, String subdir) {
            Meta meta = attributes(c);
            boolean published = visibility(c);
            // Test-only items are dropped whole, after their attributes and visibility were
            // already consumed.
            if (meta.test()) {
                skipItem(c);
                return;
            }
            EnumSet<Flag> flags = flags(published, meta);

            // A leading default keyword is consumed and not recorded.
            c.accept("default");
            // Strips qualifiers in any order. A const counts here only when fn or another
            // qualifier follows, so "const X: T = ..." still reaches the constant branch. An
            // unsafe that opens an unsafe impl or unsafe trait is left for the switch below. An
            // extern counts only when an ABI string and fn follow.
            while (c.at("const") && (c.peek(1).is("fn") || c.peek(1).is("unsafe")
                    || c.peek(1).is("async") || c.peek(1).is("extern"))
                    || c.at("async") || c.at("unsafe") && !c.peek(1).is("impl") && !c.peek(1).is("trait")
                    || c.at("extern") && c.peek(1).type() == Lexer.Type.STRING && c.peek(2).is("fn")) {
                switch (c.next().text()) {
                    case "const" -> flags.add(Flag.CONST_FN);
                    case "async" -> flags.add(Flag.ASYNC);
                    case "unsafe" -> flags.add(Flag.UNSAFE);
                    // For extern "C" fn, the switch has already consumed extern and this call
                    // consumes the ABI string, leaving fn at the cursor.
                    default -> c.next();
                }
            }

            // Dispatches on the keyword now at the cursor; anything unlisted, such as extern crate
            // or a macro call, is skipped as one statement.
            switch (c.peek().text()) {
                case "use" -> {
                    c.next();
                    List<Lexer.Token> path = c.until(true, Set.of(";"));
                    c.accept(";");
                    // Only bare pub uses that are not doc-hidden become re-export records; every
                    // other use is consumed and discarded.
                    if (published && !meta.hidden()) {
                        flattenUse(new Cursor(path), new ArrayList<>(), container);
                    }
                }
                case "mod" -> module(c, container, subdir, flags);
                // A free function uses its module as both the id prefix and the container.
                case "fn" -> function(c, container, container, Kind.FUNCTION, flags);
                case "struct", "union" -> struct(c, container, flags, meta);
                case "enum" -> enumeration(c, container, flags, meta);
                case "trait" -> trait(c, container, flags);
                case "unsafe", "auto" -> {
                    // An `unsafe impl`, an `unsafe trait` or an `auto trait`.
                    if (c.at("unsafe") && c.peek(1).is("impl")) {
                        c.next();
                        impl(c, container);
                    } else {
                        trait(c, container, flags);
                    }
                }
                case "impl" -> impl(c, container);
                case "type" -> alias(c, container, flags);
                // Both const and static items go to constant, which tells them apart by the
                // keyword.
                case "const", "static" -> constant(c, container, container, flags);
                case "macro_rules" -> macro(c, meta);
                default -> skipItem(c);
            }
        }

        private void skipItem(Cursor c) {
            // A test module with an inline body, as in "mod tests { ... }", is skipped as the
            // keyword, the name and the brace group; anything else is skipped as one statement.
            if (c.at("mod") && c.peek(2).is("{")) {
                c.next();
                c.next();
                c.skipGroup();
                return;
            }
            c.skipStatement();
        }

        // ---- Modules ----

        private void module(Cursor c, String container, String subdir, EnumSet<Flag> flags) {
            c.next();
            Lexer.Token name = c.next();
            // A nested module's id extends its parent's, so mod a at the root of my_crate gets
            // "my_crate::a".
            String id = container + "::" + name.text();
            add(id, container, Kind.NAMESPACE, name, null, null, null, null, null, flags, List.of());

            if (c.at("{")) {
                // An inline module is read in place with its directory extended by its name, so
                // "mod b;" inside "mod a { }" at the root looks for src/a/b.rs.
                items(new Cursor(c.group(false)), id, subdir + "/" + name.text());
                return;
            }
            c.accept(";");
            // A file module tries name.rs first and name/mod.rs second; when neither exists, the
            // namespace is still declared but holds nothing.
            String direct = subdir + "/" + name.text() + ".rs";
            String nested = subdir + "/" + name.text() + "/mod.rs";
            if (sources.containsKey(direct)) {
                // Either layout passes the same directory, so submodules of src/a.rs and of
                // src/a/mod.rs are both looked up under src/a/.
                module(direct, sources.get(direct), id, subdir + "/" + name.text());
            } else if (sources.containsKey(nested)) {
                module(nested, sources.get(nested), id, subdir + "/" + name.text());
            }
        }

        // ---- Functions, methods and fields ----

        private Declaration function(Cursor c, String id, String container, Kind kind, EnumSet<Flag> flags) {
            c.next();
            Lexer.Token name = c.next();
            // Generic parameters are kept as text with their angle brackets put back, for example
            // "<T: Clone>".
            String typeParameters = c.at("<")
                    ? "<" + Cursor.text(c.group(true)) + ">" : null;
            // Without a parameter list the tokens are not a function; the statement is skipped and
            // null returned, so callers must allow null.
            if (!c.at("(")) {
                c.skipStatement();
                return null;
            }
            List<Param> params = params(c.group(true));

            String returns = null;
            if (c.accept("->")) {
                returns = Cursor.text(type(c));
            }
            // A where clause after the return type is appended to the generics text.
            typeParameters = withWhere(c, typeParameters);

            boolean hasBody = c.at("{");
            if (hasBody) {
                c.skipGroup();
            } else {
                c.accept(";");
            }
            // Trait members are passed an id ending in "#trait" only to signal this case: a trait
            // method with a body gets HAS_DEFAULT. The marker is removed before the id is used.
            if (hasBody && kind == Kind.METHOD && id.endsWith("#trait")) {
                flags.add(Flag.HAS_DEFAULT);
            }
            id = id.replace("#trait", "");
            // A method is STATIC when it has no parameters or its first parameter has a name other
            // than self. Receivers built by params are always named "self", so fn f(&self) and fn
            // f(self: Box<Self>) stay non-static, while fn new() is static.
            if (kind == Kind.METHOD && params.isEmpty() || kind == Kind.METHOD && params.get(0).name() != null && !params.get(0).name().equals("self")) {
                flags.add(Flag.STATIC);
            }

            // Ids carry no parameter types, e.g. "my_crate::a::Foo::run()"; two functions with the
            // same name in one container share an id, and finish keeps the first.
            String signature = id + "::" + name.text() + "()";
            return add(signature, id, kind, name, typeParameters, params, returns, null, null, flags, List.of());
        }

        private String withWhere(Cursor c, String typeParameters) {
            if (!c.accept("where")) {
                return typeParameters;
            }
            String clause = Cursor.text(c.until(true, Set.of("{", ";")));
            // With no generics the result starts with a space, for example " where T: Clone"; with
            // generics it gives "<T> where T: Clone".
            return (typeParameters == null ? "" : typeParameters) + " where " + clause;
        }

        /** Collects type tokens up to a depth-zero terminator. */
        private static List<Lexer.Token> type(Cursor c) {
            List<Lexer.Token> out = new ArrayList<>();
            int depth = 0;
            while (!c.atEnd()) {
                Lexer.Token t = c.peek();
                // At depth zero a brace, semicolon, where, =, comma or closing bracket ends the
                // type, so a parameter list's closing parenthesis or a body's brace stops it.
                if (depth == 0 && (t.is("{") || t.is(";") || t.is("where") || t.is("=")
                        || t.is(",") || t.is(")") || t.is("]") || t.is("}"))) {
                    break;
                }
                // Depth counts opening against closing brackets, so the comma inside Result<A, B>
                // does not end the type.
                if (t.is("(") || t.is("[") || t.is("<")) {
                    depth++;
                } else if (t.is(")") || t.is("]") || t.is(">")) {
                    depth--;
                }
                out.add(c.next());
            }
            return out;
        }

        private static List<Param> params(List<Lexer.Token> body) {
            List<Param> out = new ArrayList<>();
            // Each comma-separated piece becomes at most one Param; pieces that are empty once
            // attributes are removed are dropped.
            for (List<Lexer.Token> piece : Cursor.splitCommas(body, true)) {
                piece = stripAttributes(piece);
                if (piece.isEmpty()) {
                    continue;
                }
                int colon = Cursor.indexOf(piece, ":", true);
                // A piece without a colon is a receiver such as self, &self, &mut self or mut
                // self. A by-value "mut self" is shortened to "self", "&mut self" keeps its mut,
                // and a lifetime name followed by a space is removed.
                if (colon < 0) {
                    // A `self` receiver.
                    String self = Cursor.text(piece)
                            .replace("mut self", piece.get(0).is("&") ? "mut self" : "self")
                            .replaceAll("'\\w+ ", "");
                    out.add(new Param("self", self, false, false));
                    continue;
                }
                // mut is dropped from the pattern, so "mut x: i32" gives name "x"; a destructuring
                // pattern such as "(a, b): (i32, i32)" keeps its whole text as the name.
                List<Lexer.Token> pattern = piece.subList(0, colon).stream()
                        .filter(t -> !t.is("mut"))
                        .toList();
                String name = pattern.size() == 1 ? pattern.get(0).text() : Cursor.text(pattern);
                String type = Cursor.text(piece.subList(colon + 1, piece.size()));
                // A typed receiver such as "self: Box<Self>" is named self and keeps the "self: "
                // prefix in its type text.
                out.add(new Param(name, name.equals("self") ? "self: " + type : type, false, false));
            }
            return out;
        }

        private static List<Lexer.Token> stripAttributes(List<Lexer.Token> tokens) {
            int i = 0;
            // Skips leading #[...] groups by bracket depth, so "#[cfg(x)] a: u8" yields "a: u8".
            while (i + 1 < tokens.size() && tokens.get(i).is("#") && tokens.get(i + 1).is("[")) {
                int depth = 0;
                i++;
                do {
                    if (tokens.get(i).is("[")) {
                        depth++;
                    } else if (tokens.get(i).is("]")) {
                        depth--;
                    }
                    i++;
                } while (i < tokens.size() && depth > 0);
            }
            // Math.min keeps the sublist in range when an attribute runs to the end of the piece.
            return tokens.subList(Math.min(i, tokens.size()), tokens.size());
        }

        // ---- Types ----

        private void struct(Cursor c, String module, EnumSet<Flag> flags, Meta meta) {
            c.next();
            Lexer.Token name = c.next();
            String id = module + "::" + name.text();

            String typeParameters = c.at("<")
                    ? "<" + Cursor.text(c.group(true)) + ">" : null;
            typeParameters = withWhere(c, typeParameters);

            List<Declaration> fields = new ArrayList<>();
            boolean closed = false;
            if (c.at("{")) {
                // Named fields: a piece is kept only when it is an identifier followed by a colon,
                // after its attributes and visibility were read.
                for (List<Lexer.Token> piece : Cursor.splitCommas(c.group(true), true)) {
                    Cursor field = new Cursor(piece);
                    Meta fieldMeta = attributes(field);
                    boolean published = visibility(field);
                    Lexer.Token fieldName = field.next();
                    if (!fieldName.isIdent() || !field.accept(":")) {
                        continue;
                    }
                    String type = Cursor.text(field.until(true, Set.of()));
                    // Any field that is not bare pub marks the struct CLOSED, so one private field
                    // is enough.
                    closed |= !published;
                    fields.add(declaration(id + "::" + fieldName.text(), id, Kind.FIELD,
                            fieldName, null, null, null, type, null, flags(published, fieldMeta), List.of()));
                }
            } else if (c.at("(")) {
                // Tuple fields are named by position; index counts only kept fields, so an empty
                // piece from a trailing comma does not shift numbering.
                int index = 0;
                for (List<Lexer.Token> piece : Cursor.splitCommas(c.group(true), true)) {
                    Cursor field = new Cursor(piece);
                    Meta fieldMeta = attributes(field);
                    boolean published = visibility(field);
                    String type = Cursor.text(field.until(true, Set.of()));
                    if (type.isEmpty()) {
                        continue;
                    }
                    closed |= !published;
                    // A synthetic number token, placed at the struct name, gives the field its
                    // name: struct P(pub u8, u16) yields fields P::0 and P::1, and P is CLOSED.
                    Lexer.Token synthetic = new Lexer.Token(Lexer.Type.NUMBER, String.valueOf(index), name.offset(), name.line(), null);
                    fields.add(declaration(id + "::" + index, id, Kind.FIELD, synthetic,
                            null, null, null, type, null, flags(published, fieldMeta), List.of()));
                    index++;
                }
                // In a tuple struct the where clause follows the field list, so it is read again
                // here.
                typeParameters = withWhere(c, typeParameters);
                c.accept(";");
            } else {
                c.accept(";");
            }
            if (closed) {
                flags.add(Flag.CLOSED);
            }

            // The struct is added before its fields, so in out each field follows its type.
            add(id, module, Kind.STRUCT, name, typeParameters, null, null, null, null, flags, List.of());
            out.addAll(fields);
            // Each derive is recorded as an impl of the struct.
            derives(id, module, name, meta);
        }

        private void derives(String id, String container, Lexer.Token name, Meta meta) {
            for (String derive : meta.derives()) {
                // Each derive becomes an IMPL with id "type: Trait", e.g. "my_crate::P: Clone",
                // kept in impls until finish.
                impls.add(declaration(id + ": " + derive, id, Kind.IMPL, name,
                        null, null, null, derive, null, EnumSet.noneOf(Flag.class), List.of()));
            }
        }

        private void enumeration(Cursor c, String module, EnumSet<Flag> flags, Meta meta) {
            c.next();
            Lexer.Token name = c.next();
            String id = module + "::" + name.text();
            String typeParameters = c.at("<")
                    ? "<" + Cursor.text(c.group(true)) + ">" : null;
            typeParameters = withWhere(c, typeParameters);
            // An enum without a brace body is skipped and declares nothing.
            if (!c.at("{")) {
                c.skipStatement();
                return;
            }
            add(id, module, Kind.ENUM, name, typeParameters, null, null, null, null, flags, List.of());

            for (List<Lexer.Token> piece : Cursor.splitCommas(c.group(true), true)) {
                Cursor variant = new Cursor(piece);
                Meta variantMeta = attributes(variant);
                Lexer.Token variantName = variant.next();
                if (!variantName.isIdent()) {
                    continue;
                }
                String payload = null;
                if (variant.at("(")) {
                    // A tuple or struct payload is kept as text in the variant's type slot.
                    payload = "(" + Cursor.text(variant.group(true)) + ")";
                } else if (variant.at("{")) {
                    payload = "{ " + Cursor.text(variant.group(true)) + " }";
                }
                String discriminant = null;
                // An explicit discriminant is kept as text, so "A = 1" gives value "1".
                if (variant.accept("=")) {
                    discriminant = Cursor.text(variant.until(true, Set.of()));
                }
                // Variants are always passed as published because they share the enum's
                // visibility; only their own doc(hidden), deprecated and non_exhaustive attributes
                // apply.
                EnumSet<Flag> variantFlags = flags(true, variantMeta);
                out.add(declaration(id + "::" + variantName.text(), id, Kind.VARIANT,
                        variantName, null, null, null, payload, discriminant, variantFlags, List.of()));
            }
            derives(id, module, name, meta);
        }

        private void trait(Cursor c, String module, EnumSet<Flag> flags) {
            // The unsafe and auto prefixes are read here because item dispatches an unsafe trait
            // or auto trait to this method with them still at the cursor.
            if (c.accept("unsafe")) {
                flags.add(Flag.UNSAFE);
            }
            c.accept("auto");
            c.next();
            Lexer.Token name = c.next();
            String id = module + "::" + name.text();
            String typeParameters = c.at("<")
                    ? "<" + Cursor.text(c.group(true)) + ">" : null;
            List<String> superTypes = new ArrayList<>();
            // Supertraits after the colon are split on +, so "Debug + Send" gives Debug and Send;
            // a where clause found among these bounds is appended to the generics text.
            if (c.accept(":")) {
                List<Lexer.Token> bounds = c.until(true, Set.of("{", ";"));
                int where = -1;
                for (int i = 0; i < bounds.size(); i++) {
                    if (bounds.get(i).is("where")) {
                        where = i;
                        break;
                    }
                }
                List<Lexer.Token> supers = where < 0 ? bounds : bounds.subList(0, where);
                for (String bound : Cursor.text(supers).split("\\+")) {
                    if (!bound.isBlank()) {
                        superTypes.add(bound.strip());
                    }
                }
                if (where >= 0) {
                    typeParameters = (typeParameters == null ? "" : typeParameters)
                            + " " + Cursor.text(bounds.subList(where, bounds.size()));
                }
            }
            typeParameters = withWhere(c, typeParameters);

            // A supertrait whose text ends in Sealed, such as "private::Sealed", marks the trait
            // CLOSED.
            if (superTypes.stream().anyMatch(s -> s.endsWith("Sealed"))) {
                flags.add(Flag.CLOSED);
            }
            // A trait without a brace body is skipped and declares nothing.
            if (!c.at("{")) {
                c.skipStatement();
                return;
            }
            add(id, module, Kind.TRAIT, name, typeParameters, null, null, null, null, flags, superTypes);

            // Trait members carry no visibility of their own, so each is passed as published.
            Cursor body = new Cursor(c.group(false));
            while (!body.atEnd()) {
                int before = body.position();
                Meta meta = attributes(body);
                EnumSet<Flag> memberFlags = flags(true, meta);
                while (body.at("async") || body.at("unsafe") || body.at("const") && body.peek(1).is("fn")) {
                    switch (body.next().text()) {
                        case "async" -> memberFlags.add(Flag.ASYNC);
                        case "unsafe" -> memberFlags.add(Flag.UNSAFE);
                        default -> memberFlags.add(Flag.CONST_FN);
                    }
                }
                if (body.at("fn")) {
                    // The "#trait" suffix lets function mark a method with a body as HAS_DEFAULT.
                    function(body, id + "#trait", module, Kind.METHOD, memberFlags);
                } else if (body.at("type")) {
                    body.next();
                    Lexer.Token itemName = body.next();
                    // An associated type keeps its bounds text; a default such as "= u8" marks
                    // HAS_DEFAULT and its text is discarded.
                    String bounds = body.accept(":")
                            ? Cursor.text(body.until(true, Set.of(";", "="))) : null;
                    if (body.accept("=")) {
                        memberFlags.add(Flag.HAS_DEFAULT);
                        body.until(true, Set.of(";"));
                    }
                    body.accept(";");
                    out.add(declaration(id + "::" + itemName.text(), id, Kind.ASSOCIATED_TYPE,
                            itemName, null, null, null, bounds, null, memberFlags, List.of()));
                } else if (body.at("const")) {
                    // constant has already added the member; when it has a value it is removed and
                    // added again with HAS_DEFAULT, which moves it to the end of out.
                    Declaration member = constant(body, id, module, memberFlags);
                    if (member != null && member.value() != null) {
                        out.remove(member);
                        EnumSet<Flag> withDefault = EnumSet.copyOf(memberFlags);
                        withDefault.add(Flag.HAS_DEFAULT);
                        out.add(member.withFlags(withDefault));
                    }
                } else {
                    body.skipStatement();
                }
                // Same progress guard as in items: an unconsumed token is dropped so the loop
                // always ends.
                if (body.position() == before) {
                    body.next();
                }
            }
        }

        // ---- Impl blocks ----

        private void impl(Cursor c, String container) {
            c.next();
            if (c.at("<")) {
                // Generic parameters right after impl are consumed and not recorded.
                c.group(true);
            }
            // A negative impl such as "impl !Send for T" is read for its header but later records
            // nothing.
            boolean negative = c.accept("!");

            List<Lexer.Token> header = c.until(true, Set.of("{", ";"));
            int where = -1;
            int forKeyword = -1;
            int depth = 0;
            // Finds the first depth-zero for and the first depth-zero where; a for inside angle or
            // round brackets, as in Box<dyn for<'a> Fn(&'a u8)>, is ignored.
            for (int i = 0; i < header.size(); i++) {
                Lexer.Token t = header.get(i);
                if (t.is("<") || t.is("(") || t.is("[")) {
                    depth++;
                } else if (t.is(">") || t.is(")") || t.is("]")) {
                    depth--;
                } else if (depth == 0 && t.is("for") && forKeyword < 0) {
                    forKeyword = i;
                } else if (depth == 0 && t.is("where")) {
                    where = i;
                    break;
                }
            }
            int end = where < 0 ? header.size() : where;
            // For a trait impl the self type lies between for and where; for an inherent impl it
            // is the whole header up to where.
            List<Lexer.Token> selfType = forKeyword < 0
                    ? header.subList(0, end)
                    : header.subList(forKeyword + 1, end);
            Lexer.Token typeName = baseName(selfType);
            // A header without a brace body, or without any identifier, is skipped.
            if (!c.at("{") || typeName == null) {
                c.skipStatement();
                return;
            }
            String id = resolveType(container, selfType, typeName);


            // A trait impl is recorded as "Type: Trait" and its members are not read.
            if (forKeyword >= 0) {
                // A trait implementation: record it and skip its body.
                c.skipGroup();
                if (!negative) {
                    String trait = Cursor.text(header.subList(0, forKeyword));
                    impls.add(declaration(id + ": " + trait, id, Kind.IMPL, typeName,
                            null, null, null, trait, null, EnumSet.noneOf(Flag.class), List.of()));
                }
                return;
            }

            // Inherent impl members take the resolved type id as container; only functions and
            // constants are kept, everything else is skipped.
            Cursor body = new Cursor(c.group(false));
            while (!body.atEnd()) {
                int before = body.position();
                Meta meta = attributes(body);
                boolean published = visibility(body);
                EnumSet<Flag> memberFlags = flags(published, meta);
                body.accept("default");
                while (body.at("async") || body.at("unsafe")
                        || body.at("const") && (body.peek(1).is("fn") || body.peek(1).is("unsafe") || body.peek(1).is("async"))
                        || body.at("extern") && body.peek(1).type() == Lexer.Type.STRING) {
                    switch (body.next().text()) {
                        case "async" -> memberFlags.add(Flag.ASYNC);
                        case "unsafe" -> memberFlags.add(Flag.UNSAFE);
                        case "const" -> memberFlags.add(Flag.CONST_FN);
                        default -> body.next();
                    }
                }
                if (body.at("fn")) {
                    function(body, id, container, Kind.METHOD, memberFlags);
                } else if (body.at("const")) {
                    constant(body, id, container, memberFlags);
                } else {
                    body.skipStatement();
                }
                if (body.position() == before) {
                    body.next();
                }
            }
        }

        /** The final name segment of a type path, ignoring generics. */
        private static Lexer.Token baseName(List<Lexer.Token> tokens) {
            // Takes the last depth-zero identifier that is not a lifetime, mut or dyn, so "&'a mut
            // a::Foo<T>" gives Foo and "Vec<T>" gives Vec.
            Lexer.Token result = null;
            int depth = 0;
            for (Lexer.Token t : tokens) {
                if (t.is("<") || t.is("(") || t.is("[")) {
                    depth++;
                } else if (t.is(">") || t.is(")") || t.is("]")) {
                    depth--;
                } else if (depth == 0 && t.isIdent() && !t.text().startsWith("'") && !t.is("mut") && !t.is("dyn")) {
                    result = t;
                }
            }
            return result;
        }

        /** Resolves the path of an {@code impl} target to a declaration id. */
        private String resolveType(String container, List<Lexer.Token> tokens, Lexer.Token name) {
            // Identifiers before the first < form the path; lifetimes, mut and dyn are left out.
            List<String> path = new ArrayList<>();
            for (Lexer.Token t : tokens) {
                if (t.is("<")) {
                    break;
                }
                if (t.isIdent() && !t.text().startsWith("'") && !t.is("mut") && !t.is("dyn")) {
                    path.add(t.text());
                }
            }
            // A one-segment path is taken as local, so Foo in module my_crate::a gives
            // "my_crate::a::Foo".
            if (path.size() <= 1) {
                return container + "::" + name.text();
            }
            return resolvePath(container, path);
        }

        /** Resolves a path that may start with {@code crate}, {@code self} or {@code super} against a module. */
        private String resolvePath(String container, List<String> path) {
            String base = container;
            int i = 0;
            // crate restarts from the crate root and self keeps the module; each super then drops
            // one "::" segment, and at the root super changes nothing. From "my_crate::a::b",
            // [super, Foo] gives "my_crate::a::Foo", [crate, x, Y] gives "my_crate::x::Y", and [x,
            // Y] gives "my_crate::a::b::x::Y".
            if (path.get(0).equals("crate")) {
                base = crate;
                i = 1;
            } else if (path.get(0).equals("self")) {
                i = 1;
            }
            for (; i < path.size() && path.get(i).equals("super"); i++) {
                int separator = base.lastIndexOf("::");
                base = separator < 0 ? base : base.substring(0, separator);
            }
            StringBuilder result = new StringBuilder(base);
            for (; i < path.size(); i++) {
                result.append("::").append(path.get(i));
            }
            return result.toString();
        }

        // ---- Type aliases, constants and macros ----

        private void alias(Cursor c, String id, EnumSet<Flag> flags) {
            c.next();
            Lexer.Token name = c.next();
            String typeParameters = c.at("<")
                    ? "<" + Cursor.text(c.group(true)) + ">" : null;
            typeParameters = withWhere(c, typeParameters);
            // Only aliases with = are declared; "type R<T> = Result<T, E>;" keeps generics "<T>"
            // and the right-hand side as its target.
            if (!c.accept("=")) {
                c.skipStatement();
                return;
            }
            String target = Cursor.text(c.until(true, Set.of(";")));
            c.accept(";");
            add(id + "::" + name.text(), id, Kind.TYPE_ALIAS, name, typeParameters, null, null, target, null, flags, List.of());
        }

        private Declaration constant(Cursor c, String id, String container, EnumSet<Flag> flags) {
            // The keyword decides the kind later: const gives CONSTANT and static, with or without
            // mut, gives VARIABLE.
            boolean isStatic = c.next().is("static");
            c.accept("mut");
            Lexer.Token name = c.next();
            // An unnamed "const _: T = ...;" item is skipped and null returned.
            if (!name.isIdent() || name.is("_")) {
                c.skipStatement();
                return null;
            }
            String type = c.accept(":")
                    ? Cursor.text(c.until(true, Set.of("=", ";"))) : null;
            String value = null;
            if (c.accept("=")) {
                List<Lexer.Token> expression = c.until(true, Set.of(";"));
                // A one-token value keeps its raw token text; longer expressions are joined as
                // text.
                value = expression.size() == 1 ? expression.get(0).text() : Cursor.text(expression);
            }
            c.accept(";");
            return add(id + "::" + name.text(), id, isStatic ? Kind.VARIABLE : Kind.CONSTANT,
                    name, null, null, null, type, value, flags, List.of());
        }

        private void macro(Cursor c, Meta meta) {
            c.next();
            c.accept("!");
            Lexer.Token name = c.next();
            if (c.at("{") || c.at("(") || c.at("[")) {
                c.skipGroup();
            }
            c.accept(";");
            // Only macro_export macros are declared, always at the crate root with a "!" suffix,
            // e.g. "my_crate::m!", whatever module defines them; their flags ignore pub and come
            // from doc(hidden) and deprecated only.
            if (meta.macroExport() && name.isIdent()) {
                EnumSet<Flag> flags = meta.hidden() ? EnumSet.of(Flag.HIDDEN) : EnumSet.noneOf(Flag.class);
                if (meta.deprecated()) {
                    flags.add(Flag.DEPRECATED);
                }
                add(crate + "::" + name.text() + "!", crate, Kind.MACRO, name,
                        null, null, null, null, null, flags, List.of());
            }
        }

        // ---- Re-exports ----

        private void flattenUse(Cursor c, List<String> prefix, String container) {
            // The prefix is copied, so sibling branches inside braces never share segments. "use
            // a::{b, c::d as e, f::*};" in module M records [a, b], [a, c, d] aliased e, and a
            // glob on [a, f].
            List<String> path = new ArrayList<>(prefix);
            // A leading :: is dropped, so ::a::b reads like a::b.
            c.accept("::");
            while (!c.atEnd()) {
                if (c.at("{")) {
                    for (List<Lexer.Token> piece : Cursor.splitCommas(c.group(false), false)) {
                        flattenUse(new Cursor(piece), path, container);
                    }
                    return;
                }
                if (c.accept("*")) {
                    uses.add(new Use(container, path, null, true));
                    return;
                }
                // Any other token ends the tree without a record.
                if (!c.peek().isIdent()) {
                    return;
                }
                String segment = c.next().text();
                if (c.accept("::")) {
                    path.add(segment);
                    continue;
                }
                String alias = c.accept("as") ? c.next().text() : null;
                // self inside braces names the prefix itself, so "a::{self}" records [a] and does
                // not add a self segment.
                if (!segment.equals("self")) {
                    path.add(segment);
                    uses.add(new Use(container, path, alias, false));
                } else {
                    uses.add(new Use(container, path, alias, false));
                }
                return;
            }
        }

        // ---- Finishing ----

        List<Declaration> finish() {
            LinkedHashMap<String, Declaration> byId = new LinkedHashMap<>();
            // putIfAbsent keeps the first declaration read for each id.
            out.forEach(d -> byId.putIfAbsent(d.id(), d));

            // Attach inherent members, trait implementations and derives to the
            // types they belong to.
            attachImpls(byId);

            // Re-exports run after impls are attached, so a copied type also brings along the
            // methods and impls attached to it.
            for (Use use : uses) {
                reexport(use, byId);
            }
            return new ArrayList<>(byId.values());
        }

        /**
         * Moves methods and constants whose container is not a known declaration
         * onto the single type with that simple name, if there is exactly one, and
         * adds the recorded implementations under their implementing type.
         */
        private void attachImpls(Map<String, Declaration> byId) {
            Map<String, List<Declaration>> typesByName = new HashMap<>();
            // Only structs, enums, traits and aliases are indexed by their simple name, for impl
            // targets that did not resolve.
            byId.values().stream().filter(d -> d.kind() == Kind.STRUCT || d.kind() == Kind.ENUM
                            || d.kind() == Kind.TRAIT || d.kind() == Kind.TYPE_ALIAS)
                    .forEach(d -> typesByName.computeIfAbsent(d.name(), x -> new ArrayList<>()).add(d));

            // Attach inherent impl members to a uniquely matching type; leave the
            // rest in place.
            List<Declaration> members = byId.values().stream()
                    .filter(d -> d.kind() == Kind.METHOD || d.kind() == Kind.CONSTANT)
                    .toList();
            // A member whose container exists stays put. Otherwise the container's last segment is
            // matched by name: impl a::Foo written in module b resolves to "my_crate::b::a::Foo",
            // and if the crate has exactly one Foo the member moves under it; with none or several
            // it stays under the unresolved id.
            for (Declaration member : members) {
                if (byId.containsKey(member.container())) {
                    continue;
                }
                String implied = member.container().substring(member.container().lastIndexOf("::") + 2);
                List<Declaration> matches = typesByName.getOrDefault(implied, List.of());
                if (matches.size() == 1) {
                    byId.remove(member.id());
                    String container = matches.get(0).id();
                    // Only callables get the "()" suffix, matching the ids that function builds.
                    String id = container + "::" + member.name() + (member.isCallable() ? "()" : "");
                    byId.putIfAbsent(id, member.withId(id, container));
                }
            }

            for (Declaration impl : impls) {
                String container = impl.container();
                // An impl whose type was not found is moved to the only type with that simple
                // name; with none or several its container falls back to the enclosing module
                // path.
                if (!byId.containsKey(container)) {
                    String name = container.substring(container.lastIndexOf("::") + 2);
                    List<Declaration> matches = typesByName.getOrDefault(name, List.of());
                    if (matches.size() == 1) {
                        container = matches.get(0).id();
                    } else {
                        container = container.contains("::")
                                ? container.substring(0, container.lastIndexOf("::")) : container;
                    }
                }
                // The id keeps the impl's own container unless the chosen container exists, and
                // putIfAbsent merges repeated impls of one trait.
                String id = (byId.containsKey(container) ? container : impl.container()) + ": " + impl.type();
                byId.putIfAbsent(id, impl.withId(id, container));
            }
        }

        private void reexport(Use use, Map<String, Declaration> byId) {
            if (use.path().isEmpty()) {
                return;
            }
            String head = use.path().get(0);
            // A path is external when it starts with none of crate, self or super and the module
            // has no child by that first name, e.g. "pub use serde::Serialize;" when no
            // my_crate::serde exists.
            boolean external = !head.equals("crate") && !head.equals("self")
                    && !head.equals("super") && !byId.containsKey(use.module() + "::" + head);

            if (external) {
                // An external named use becomes one REEXPORT under its alias or last segment, with
                // the joined path as target; an external glob records nothing.
                if (!use.glob()) {
                    String local = use.alias() != null
                            ? use.alias() : use.path().get(use.path().size() - 1);
                    String target = String.join("::", use.path());
                    Lexer.Token token = new Lexer.Token(Lexer.Type.IDENT, local, 0, 1, null);
                    String id = use.module() + "::" + local;
                    byId.putIfAbsent(id, declaration(id, use.module(), Kind.REEXPORT, token,
                            null, null, null, target, null, EnumSet.noneOf(Flag.class), List.of()));
                }
                return;
            }

            String resolved = resolvePath(use.module(), use.path());
            if (use.glob()) {
                // The map is snapshotted because copy adds entries while the loop runs; a glob
                // copies every API item directly in the resolved module, except impls.
                for (Declaration d : List.copyOf(byId.values())) {
                    if (d.container().equals(resolved) && d.isApi() && d.kind() != Kind.IMPL) {
                        copy(d, use.module() + "::" + d.name() + (d.isCallable() ? "()" : ""), use.module(), byId);
                    }
                }
                return;
            }
            // A function's id carries the "()" suffix, so a bare path that names nothing else is
            // looked up with it too.
            Declaration target = byId.getOrDefault(resolved, byId.get(resolved + "()"));
            if (target == null) {
                return;
            }
            // An alias renames the copy, so "pub use a::Foo as Bar;" in the root gives
            // "my_crate::Bar".
            String name = use.alias() != null ? use.alias() : target.name();
            copy(target, use.module() + "::" + name + (target.isCallable() ? "()" : ""), use.module(), byId);
        }

        private void copy(Declaration original, String id, String container, Map<String, Declaration> byId) {
            // Never replace an existing API declaration, and never copy onto itself.
            if (byId.containsKey(id) && byId.get(id).isApi() || id.equals(original.id())) {
                return;
            }
            EnumSet<Flag> flags = original.flags().isEmpty() ? EnumSet.noneOf(Flag.class) : EnumSet.copyOf(original.flags());
            // HIDDEN is removed because the re-export makes the item public, so a private struct
            // re-exported by pub use shows as visible.
            flags.remove(Flag.HIDDEN);
            byId.put(id, original.withId(id, container).withFlags(flags));

            // Direct children, meaning fields, variants, methods, constants and impls, are copied
            // under the new id: copying my_crate::a::P to my_crate::P maps my_crate::a::P::x to
            // my_crate::P::x and "my_crate::a::P: Clone" to "my_crate::P: Clone". Grandchildren
            // are not followed and existing ids are kept.
            String oldContainer = original.id();
            for (Declaration child : List.copyOf(byId.values())) {
                if (child.container().equals(oldContainer) && child.id().startsWith(oldContainer)) {
                    String childId = id + child.id().substring(oldContainer.length());
                    if (!byId.containsKey(childId)) {
                        byId.put(childId, child.withId(childId, id));
                    }
                }
            }
        }

        /**
         * Builds a declaration, appends it to out and returns it so callers such as trait can
         * adjust it afterwards.
         */
        private Declaration add(String id, String container, Kind kind, Lexer.Token name,
                                String typeParameters, List<Param> parameters, String returns,
                                String type, String value, Set<Flag> flags, List<String> superTypes) {
            Declaration declaration = declaration(id, container, kind, name, typeParameters,
                    parameters, returns, type, value, flags, superTypes);
            out.add(declaration);
            return declaration;
        }

        /**
         * Builds a declaration without recording it; name, offset and line come from the token and
         * the file comes from the current file field.
         */
        private Declaration declaration(String id, String container, Kind kind, Lexer.Token name,
                                        String typeParameters, List<Param> parameters, String returns,
                                        String type, String value, Set<Flag> flags, List<String> superTypes) {
            return new Declaration(id, container, kind, name.text(), typeParameters, parameters,
                    returns, type, value, superTypes, flags, file, name.offset(), name.line());
        }
    }

}
