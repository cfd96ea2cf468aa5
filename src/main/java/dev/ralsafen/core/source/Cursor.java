/*
 * Walks a list of lexer tokens with one movable index and offers scanning helpers that track
 * bracket nesting, so callers can consume a balanced group, read up to a top-level stop token or
 * skip a whole statement. All instance methods share the single position `pos`, and `position`
 * with `reset` lets a caller save it and backtrack after a trial parse. `<` and `>` count as
 * brackets only when the caller passes `angles`, because they may also be comparisons. The static
 * helpers split, search and re-join token lists already collected, using the same depth rules.
 */
package dev.ralsafen.core.source;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Token cursor with bracket-aware helpers. */
final class Cursor {

    /**
     * Maps each opener to its closer; only openers are keys, so `containsKey` tests for an opener.
     */
    private static final Map<String, String> PAIRS = Map.of("(", ")", "[", "]", "{", "}", "<", ">");

    private final List<Lexer.Token> tokens;
    /**
     * Index of the next token to read; `next` never moves it past `tokens.size()`, which `atEnd`
     * treats as the end.
     */
    private int pos;

    Cursor(List<Lexer.Token> tokens) {
        this.tokens = tokens;
    }

    boolean atEnd() {
        return pos >= tokens.size();
    }

    Lexer.Token peek() {
        return peek(0);
    }

    Lexer.Token peek(int ahead) {
        int index = pos + ahead;
        // An index outside the list on either side yields a placeholder PUNCT token with position
        // -1 instead of throwing, so lookahead needs no bounds checks.
        return index < tokens.size() && index >= 0 ? tokens.get(index)
                : new Lexer.Token(Lexer.Type.PUNCT, "", -1, -1, null);
    }

    Lexer.Token next() {
        Lexer.Token token = peek();
        // At the end the placeholder is returned and the position stays put, so repeated calls
        // past the end are harmless.
        if (!atEnd()) {
            pos++;
        }
        return token;
    }

    int position() {
        return pos;
    }

    /** The tokens consumed since {@code start}, a position of this cursor. */
    List<Lexer.Token> since(int start) {
        // Returns a `subList` view backed by the token list; `start` must not exceed the current
        // position.
        return tokens.subList(start, pos);
    }

    void reset(int position) {
        pos = position;
    }

    boolean at(String text) {
        return peek().is(text);
    }

    boolean accept(String text) {
        if (at(text)) {
            pos++;
            return true;
        }
        return false;
    }

    /** Consumes a balanced group starting at the current opener; returns its inner tokens. */
    List<Lexer.Token> group(boolean angles) {
        // The first token is consumed even when it is not an opener; in that case an empty list
        // comes back.
        String open = next().text();
        String close = PAIRS.get(open);
        ArrayList<Lexer.Token> inside = new ArrayList<>();
        if (close == null) {
            return inside;
        }
        ArrayList<String> stack = new ArrayList<>();
        stack.add(close);
        while (!atEnd()) {
            Lexer.Token token = next();
            if (token.type() != Lexer.Type.PUNCT) {
                inside.add(token);
                continue;
            }
            String text = token.text();
            // A closer matching the innermost open bracket pops it; the closer that empties the
            // stack is not added to the result.
            if (text.equals(stack.get(stack.size() - 1))) {
                stack.remove(stack.size() - 1);
                if (stack.isEmpty()) {
                    return inside;
                }
            } else if (PAIRS.containsKey(text) && (angles || !text.equals("<"))) {
                stack.add(PAIRS.get(text));
            } else if ((!angles || !text.equals(">")) && (text.equals(")") || text.equals("]") || text.equals("}"))
                    && stack.contains(text)) {
                // A closer matching an outer bracket drops every unclosed bracket above it.
                while (!stack.isEmpty() && !stack.get(stack.size() - 1).equals(text)) {
                    stack.remove(stack.size() - 1);
                }
                stack.remove(stack.size() - 1);
                if (stack.isEmpty()) {
                    return inside;
                }
            }
            // Nested brackets and closers that match nothing on the stack are kept as inner
            // tokens; input that ends unbalanced returns whatever was collected. Example: `(a[b)c`
            // returns `a [ b`, because the `)` drops the unclosed `[` and closes the group.
            inside.add(token);
        }
        return inside;
    }

    void skipGroup() {
        group(false);
    }

    /**
     * Consumes tokens until a top-level stop token, an unmatched closer or the end; the stop or
     * closer is not consumed. Returns the consumed tokens.
     */
    List<Lexer.Token> until(boolean angles, Set<String> stops) {
        ArrayList<Lexer.Token> result = new ArrayList<>();
        int depth = 0;
        while (!atEnd()) {
            Lexer.Token token = peek();
            if (token.type() == Lexer.Type.PUNCT) {
                String text = token.text();
                // Stops are tested before bracket counting, so a stop that is itself a bracket
                // still stops at depth 0. Example: with stops `{","}` over `f(a, b), c`, the
                // result is `f(a, b)` and the cursor rests on the second comma.
                if (depth == 0 && stops.contains(text)) {
                    return result;
                }
                if (text.equals("(") || text.equals("[") || text.equals("{") || angles && text.equals("<")) {
                    depth++;
                } else if (text.equals(")") || text.equals("]") || text.equals("}") || angles && text.equals(">")) {
                    if (depth == 0) {
                        return result;
                    }
                    depth--;
                }
            }
            result.add(next());
        }
        return result;
    }

    /** Skips a whole member or local statement: to the next depth-0 {@code ;} or a completed {@code {}}. */
    void skipStatement() {
        // `depth` counts only `(` and `[`; braces are skipped as whole groups through `skipGroup`.
        int depth = 0;
        while (!atEnd()) {
            Lexer.Token token = next();
            if (token.type() != Lexer.Type.PUNCT) {
                continue;
            }
            switch (token.text()) {
                case "(", "[" -> depth++;
                // Clamped at zero so a stray closer cannot make depth negative.
                case ")", "]" -> depth = Math.max(0, depth - 1);
                case "{" -> {
                    // Steps back so `skipGroup` reads the `{` as its opener.
                    pos--;
                    skipGroup();
                    // A block at depth 0 ends the statement (with an optional trailing `;`) unless
                    // `)`, `,` or `.` follows it.
                    if (depth == 0 && !at(")") && !at(",") && !at(".")) {
                        // Example: `x = new T() { };` ends after the `;`, while in `f(() -> { });`
                        // the block sits at depth 1 and scanning continues to the final `;`.
                        accept(";");
                        return;
                    }
                }
                case ";" -> {
                    if (depth == 0) {
                        return;
                    }
                }
                case "}" -> {
                    // An unmatched `}` ends the statement and is left for the caller.
                    pos--;
                    return;
                }
                default -> {
                }
            }
        }
    }

    /** Splits tokens at top-level commas. */
    static List<List<Lexer.Token>> splitCommas(List<Lexer.Token> tokens, boolean angles) {
        ArrayList<List<Lexer.Token>> parts = new ArrayList<>();
        ArrayList<Lexer.Token> current = new ArrayList<>();
        // Example with `angles` true: `a, Map<K, V> b` gives two parts, `a` and `Map<K, V> b`;
        // with `angles` false the inner comma splits it into three.
        int depth = 0;
        for (Lexer.Token token : tokens) {
            if (token.type() == Lexer.Type.PUNCT) {
                String text = token.text();
                if (text.equals("(") || text.equals("[") || text.equals("{") || angles && text.equals("<")) {
                    depth++;
                } else if (text.equals(")") || text.equals("]") || text.equals("}") || angles && text.equals(">")) {
                    depth = Math.max(0, depth - 1);
                } else if (text.equals(",") && depth == 0) {
                    parts.add(current);
                    current = new ArrayList<>();
                    continue;
                }
            }
            current.add(token);
        }
        // A trailing comma adds no empty last part, but a leading comma does add an empty first
        // part; empty input gives an empty list.
        if (!current.isEmpty()) {
            parts.add(current);
        }
        return parts;
    }

    /** Index of the first top-level occurrence of {@code text}, or -1. */
    static int indexOf(List<Lexer.Token> tokens, String text, boolean angles) {
        int depth = 0;
        for (int k = 0; k < tokens.size(); k++) {
            Lexer.Token token = tokens.get(k);
            if (token.type() == Lexer.Type.PUNCT) {
                String value = token.text();
                // The match is checked before depth changes, so searching for `(` finds the first
                // top-level opener itself.
                if (depth == 0 && value.equals(text)) {
                    return k;
                }
                if (value.equals("(") || value.equals("[") || value.equals("{") || angles && value.equals("<")) {
                    depth++;
                } else if (value.equals(")") || value.equals("]") || value.equals("}") || angles && value.equals(">")) {
                    depth = Math.max(0, depth - 1);
                }
            }
        }
        return -1;
    }

    /** Joins tokens back into compact source text. */
    static String text(List<Lexer.Token> tokens) {
        StringBuilder out = new StringBuilder();
        Lexer.Token previous = null;
        boolean previousBinary = false;
        for (Lexer.Token token : tokens) {
            String value = token.text();
            // A `|`/`&` is binary when it follows an operand or a closing bracket; binary ones get
            // a space on both sides, others are written attached.
            boolean operator = token.type() == Lexer.Type.PUNCT && (value.equals("|") || value.equals("&"));
            boolean binary = false;
            if (previous != null) {
                boolean space;
                if (operator) {
                    // A `|` or `&` is binary after a non-punctuation token or a closing bracket,
                    // as in `A & B`.
                    binary = previous.type() != Lexer.Type.PUNCT || Set.of(")", "]", ">", "}").contains(previous.text());
                    space = binary;
                } else if (previous.type() == Lexer.Type.PUNCT && (previous.text().equals("|") || previous.text().equals("&"))) {
                    // The space after `|`/`&` mirrors the one before it, so binary operators are
                    // padded on both sides and others stay attached.
                    space = previousBinary;
                } else if (token.type() == Lexer.Type.PUNCT && (value.equals("=") || value.equals("=>"))) {
                    // Always a space before `=`/`=>`.
                    space = true;
                } else if (previous.type() == Lexer.Type.PUNCT && Set.of(",", "=", "=>", ":").contains(previous.text())) {
                    space = true;
                } else {
                    // Otherwise a space appears only between two non-punctuation tokens, as in
                    // `final int`. Example: `a`, `|`, `b`, `,`, `c` gives `a | b, c`.
                    space = previous.type() != Lexer.Type.PUNCT && token.type() != Lexer.Type.PUNCT;
                }
                if (space) {
                    out.append(' ');
                }
            }
            out.append(value);
            previous = token;
            previousBinary = binary;
        }
        return out.toString();
    }

    static String text(List<Lexer.Token> tokens, int from, int to) {
        // Clamps both ends to the list, so a range that runs past either end joins only the tokens
        // that exist.
        return text(tokens.subList(Math.max(0, from), Math.min(tokens.size(), to)));
    }
}
