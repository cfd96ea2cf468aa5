/*
 * Splits source text in one of four dialects into a flat list of identifier, number, string and
 * punctuation tokens, skipping whitespace and comments. tokenize drops a leading byte-order mark,
 * then run walks a single cursor i and line counter that every scanning helper advances. add cuts
 * each token's text from its recorded start up to i. Comment text seen since the previous token is
 * buffered and attached to the next token added. Whether '/' opens a TypeScript regex is decided
 * from the last token already emitted.
 */
package dev.ralsafen.core.source;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

final class Lexer {
    enum Type { IDENT, NUMBER, STRING, PUNCT }
    enum Dialect { TYPESCRIPT, GO, PHP, RUST }

    /**
     * comment holds the buffered comment text that preceded this token, or null; is never matches
     * a STRING, so a quoted "=>" is not mistaken for the operator.
     */
    record Token(Type type, String text, int offset, int line, String comment) {
        boolean is(String value) { return type != Type.STRING && text.equals(value); }
        boolean isIdent() { return type == Type.IDENT; }
    }

    /**
     * Only these sequences join into one token; any other punctuation is one character, so "=="
     * becomes two "=" tokens.
     */
    private static final List<String> MULTI_CHAR = List.of(
        "...", "::", "->", "=>", "?.", "??", ":=", "<<<");
    /**
     * After these identifiers a '/' begins a regex literal rather than a division.
     */
    private static final Set<String> REGEX_AFTER_KEYWORD = Set.of(
        "return", "typeof", "case", "do", "else", "in", "instanceof",
        "new", "delete", "void", "throw", "yield", "await");
    private final String src;
    private final Dialect dialect;
    private final List<Token> tokens = new ArrayList<>();
    private final StringBuilder comment = new StringBuilder();
    /**
     * Shared cursor that every scanning method advances; each scan starts at the character that
     * triggered it.
     */
    private int i;
    private int line = 1;

    private Lexer(String src, Dialect dialect) {
        this.src = src;
        this.dialect = dialect;
    }

    static List<Token> tokenize(String source, Dialect dialect) {
        Lexer lexer = new Lexer(
            source.startsWith("\uFEFF") ? source.substring(1) : source,
            dialect);
        lexer.run();
        return lexer.tokens;
    }

    /**
     * Returns '\0' past the end, so lookahead needs no bounds check.
     */
    private char at(int index) {
        return index < src.length() ? src.charAt(index) : '\0';
    }

    private void run() {
        int n = src.length();
        while (i < n) {
            char c = src.charAt(i);
            // Must precede the whitespace test, since '\n' counts as whitespace and would
            // otherwise skip the line count.
            if (c == '\n') { line++; i++; continue; }
            if (Character.isWhitespace(c)) { i++; continue; }
            // '&&' binds tighter than '||'; a PHP '#' begins a comment unless it starts "#[". The
            // newline is left unread so the next pass counts it.
            if (c == '/' && at(i + 1) == '/' || dialect == Dialect.PHP && c == '#'
                && at(i + 1) != '[') {
                int end = src.indexOf('\n', i);
                end = end < 0 ? n : end;
                comment.append(src, i, end).append('\n');
                i = end;
                continue;
            }
            if (c == '/' && at(i + 1) == '*') { blockComment(); continue; }
            // "?>" leaves PHP code; the text up to the next open tag produces no token.
            if (dialect == Dialect.PHP && c == '?' && at(i + 1) == '>') {
                inlineHtml();
                continue;
            }
            if (dialect == Dialect.PHP
                && (src.startsWith("<?php", i) || src.startsWith("<?=", i))) {
                i += src.startsWith("<?php", i) ? 5 : 3;
                continue;
            }
            // When no name follows "<<<", heredoc returns false and the text falls through to
            // punctuation, where "<<<" is a known operator.
            if (dialect == Dialect.PHP && src.startsWith("<<<", i) && heredoc())
                continue;

            // Captured before any scanner moves i or line, so a multi-line token reports the line
            // it starts on.
            int start = i, startLine = line;
            // Tried before the quote branch so a Rust lifetime such as 'a is not read as a string.
            if (dialect == Dialect.RUST && rustSpecial()) continue;
            if (c == '"' || c == '\'') {
                quoted(c);
                add(Type.STRING, start, startLine);
            } else if (c == '`') {
                if (dialect == Dialect.TYPESCRIPT) template();
                else {
                    // Outside TypeScript a backtick string has no escapes and runs to the next
                    // backtick, or to the end if unclosed.
                    int end = src.indexOf('`', i + 1);
                    end = end < 0 ? n : end + 1;
                    countLines(i, end);
                    i = end;
                }
                add(Type.STRING, start, startLine);
            } else if (dialect == Dialect.TYPESCRIPT && c == '/' && regexAllowed()) {
                regex();
                add(Type.STRING, start, startLine);
            } else if (isIdentStart(c)) {
                i++;
                while (i < n && isIdentPart(src.charAt(i))) i++;
                add(Type.IDENT, start, startLine);
            } else if (Character.isDigit(c)) {
                i++;
                // Letters, digits and '_' are absorbed, so 0x1F and 1_000 are single tokens; '.'
                // joins only before a digit, so "3.5" is one token but "3.x" gives "3", ".", "x".
                while (i < n && (Character.isLetterOrDigit(src.charAt(i))
                    || src.charAt(i) == '_' || src.charAt(i) == '.'
                    && Character.isDigit(at(i + 1)))) i++;
                add(Type.NUMBER, start, startLine);
            } else {
                Optional<String> multi = MULTI_CHAR.stream()
                    .filter(op -> src.startsWith(op, start)).findFirst();
                i += multi.map(String::length).orElse(1);
                add(Type.PUNCT, start, startLine);
            }
        }
    }

    private boolean isIdentStart(char c) {
        return Character.isLetter(c) || c == '_' || c == '$' && dialect != Dialect.GO && dialect != Dialect.RUST;
    }

    private boolean isIdentPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' && dialect == Dialect.TYPESCRIPT;
    }

    private void add(Type type, int start, int startLine) {
        // An escape as the last character steps one past the end, so the end is clamped.
        tokens.add(new Token(type, src.substring(start, Math.min(i, src.length())), start, startLine,
            comment.isEmpty() ? null : comment.toString()));
        // Cleared so each comment is attached to exactly one token.
        comment.setLength(0);
    }

    private void countLines(int from, int to) {
        for (int k = from; k < to && k < src.length(); k++)
            if (src.charAt(k) == '\n') line++;
    }

    private void blockComment() {
        int start = i;
        int depth = 0;
        while (i < src.length()) {
            if (src.startsWith("/*", i)) { depth++; i += 2; if (dialect != Dialect.RUST && depth > 1) depth = 1; continue; }
            if (src.startsWith("*/", i)) { i += 2; if (--depth == 0) break; continue; }
            if (src.charAt(i) == '\n') line++;
            i++;
        }
        // An unclosed comment runs to the end of the source.
        comment.append(src, start, Math.min(i, src.length())).append('\n');
    }

    private void quoted(char quote) {
        i++;
        while (i < src.length()) {
            char c = src.charAt(i);
            // Skips the escaped character too, counting a line if it is an escaped newline.
            if (c == '\\') { if (at(i + 1) == '\n') line++; i += 2; continue; }
            if (c == '\n') {
                line++;
                // In TypeScript and Go a raw newline ends an unclosed string; PHP and Rust strings
                // may span lines.
                if (dialect == Dialect.TYPESCRIPT || dialect == Dialect.GO) { i++; return; }
            }
            i++;
            // i moves before the check, so the closing quote belongs to the token.
            if (c == quote) return;
        }
    }

    private void template() {
        i++;
        while (i < src.length()) {
            char c = src.charAt(i);
            if (c == '\\') { if (at(i + 1) == '\n') line++; i += 2; continue; }
            if (c == '`') { i++; return; }
            // Recurses into the interpolation, which returns just past its matching '}'.
            if (c == '$' && at(i + 1) == '{') { i += 2; templateExpression(); continue; }
            if (c == '\n') line++;
            i++;
        }
    }

    /**
     * Braces inside nested strings and templates are skipped by quoted and template, so only code
     * braces change depth.
     */
    private void templateExpression() {
        int depth = 1;
        while (i < src.length()) {
            char c = src.charAt(i);
            if (c == '{') depth++;
            else if (c == '}') {
                if (--depth == 0) { i++; return; }
            }
            else if (c == '"' || c == '\'') { quoted(c); continue; }
            else if (c == '`') { template(); continue; }
            else if (c == '\n') line++;
            i++;
        }
    }

    private boolean regexAllowed() {
        if (at(i + 1) == '/' || at(i + 1) == '*') return false;
        if (tokens.isEmpty()) return true;
        Token previous = tokens.get(tokens.size() - 1);
        // After ')', ']' or '}' a '/' divides; after other punctuation such as '=' or '(' it
        // starts a regex.
        if (previous.type() == Type.PUNCT)
            return !Set.of(")", "]", "}").contains(previous.text());
        // Numbers, strings and ordinary identifiers before '/' mean division.
        return previous.type() == Type.IDENT
            && REGEX_AFTER_KEYWORD.contains(previous.text());
    }

    /**
     * Ends at the first unescaped '/' outside a character class, then takes the flag letters, so
     * "/a[/]b/gi" is one token; a newline stops the scan without consuming it.
     */
    private void regex() {
        i++;
        boolean inClass = false;
        while (i < src.length()) {
            char c = src.charAt(i);
            if (c == '\n') return;
            if (c == '\\') { i += 2; continue; }
            i++;
            if (c == '[') inClass = true;
            else if (c == ']') inClass = false;
            else if (c == '/' && !inClass) {
                while (i < src.length() && Character.isLetter(src.charAt(i)))
                    i++;
                return;
            }
        }
    }

    private void inlineHtml() {
        int next = src.indexOf("<?", i + 2);
        int end = next < 0 ? src.length() : next;
        countLines(i, end);
        i = end;
        // The open tag is consumed here so no token is made for it; a bare "<?" skips two
        // characters.
        if (src.startsWith("<?php", i)) i += 5;
        else if (src.startsWith("<?=", i)) i += 3;
        else if (i < src.length()) i += 2;
    }

    /**
     * Reads the label after "<<<", allowing spaces and an opening quote, then scans for a line
     * whose stripped start is that label not followed by a letter, digit or '_'.
     */
    private boolean heredoc() {
        int k = i + 3;
        while (k < src.length() && (src.charAt(k) == ' ' || src.charAt(k) == '\t')) k++;
        if (at(k) == '\'' || at(k) == '"') k++;
        int nameStart = k;
        while (k < src.length() && (Character.isLetterOrDigit(src.charAt(k)) || src.charAt(k) == '_')) k++;
        if (k == nameStart) return false;
        String name = src.substring(nameStart, k);
        int start = i, startLine = line;
        int lineEnd = src.indexOf('\n', k);
        int cursor = lineEnd < 0 ? src.length() : lineEnd + 1;
        while (cursor < src.length()) {
            int next = src.indexOf('\n', cursor);
            String text = src.substring(cursor, next < 0 ? src.length() : next).stripLeading();
            if (text.startsWith(name) && (text.length() == name.length()
                || !Character.isLetterOrDigit(text.charAt(name.length())) && text.charAt(name.length()) != '_')) {
                // The first occurrence of the label from the line start is the one after its
                // indent, so i lands just past the closing label.
                cursor = cursor + (src.substring(cursor).indexOf(name)) + name.length();
                break;
            }
            // Without a closing line the string runs to the end of the source.
            if (next < 0) { cursor = src.length(); break; }
            cursor = next + 1;
        }
        countLines(i, cursor);
        i = cursor;
        add(Type.STRING, start, startLine);
        return true;
    }

    /**
     * Returns false when nothing Rust-specific starts here, leaving run to handle the character
     * normally.
     */
    private boolean rustSpecial() {
        char c = src.charAt(i);
        int start = i, startLine = line;
        if (c == '\'') {
            // A letter not followed by a quote at i+2 is a lifetime: "'static" becomes an IDENT,
            // while "'a'" is a character literal.
            if ((Character.isLetter(at(i + 1)) || at(i + 1) == '_') && at(i + 2) != '\'') {
                i++;
                while (i < src.length() && isIdentPart(src.charAt(i))) i++;
                add(Type.IDENT, start, startLine);
                return true;
            }
            quoted('\'');
            add(Type.STRING, start, startLine);
            return true;
        }
        int prefix = 0;
        // A byte string b"…" or b'…' is scanned as an ordinary quoted string after the prefix.
        if (c == 'b' && (at(i + 1) == '"' || at(i + 1) == '\'')) {
            i++;
            quoted(src.charAt(i));
            add(Type.STRING, start, startLine);
            return true;
        }
        if (c == 'b' && at(i + 1) == 'r') prefix = 1;
        // Read as (not 'r' and no "br" prefix) or (next is neither '"' nor '#'); "r#x" passes here
        // but fails the quote check below and lexes as an identifier.
        if (c != 'r' && prefix != 1 || at(i + prefix + 1) != '"' && at(i + prefix + 1) != '#')
            return false;
        int k = i + prefix + 1, hashes = 0;
        while (at(k) == '#') { hashes++; k++; }
        if (at(k) != '"') return false;
        // A raw string closes at a quote followed by the same number of hashes, so r#"a"b"# ends
        // only at the final "#.
        String closing = "\"" + "#".repeat(hashes);
        int end = src.indexOf(closing, k + 1);
        end = end < 0 ? src.length() : end + closing.length();
        countLines(i, end);
        i = end;
        add(Type.STRING, start, startLine);
        return true;
    }

}
