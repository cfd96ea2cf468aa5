package dev.ralsafen.core.upgrade;

import dev.ralsafen.core.report.ApiChange;

/**
 * A use in the project's own code of a broken public-API element:
 * {@code usedIn} names the user in compiled-code form, {@code sourceFile} and
 * {@code line} name where the project's source uses it, and {@code how}
 * describes the use so the report can say what breaks.
 */
public record Usage(ApiChange change, String usedIn, String sourceFile, int line,
        How how, boolean sourceOnly) {

    /**
     * Each verb completes the report sentence "<user> <verb> it", e.g. "Foo.bar() calls it".
     */
    public enum How {
        CALL("calls"),
        FIELD_READ("reads"),
        FIELD_WRITE("writes"),
        INSTANTIATION("creates"),
        TYPE_REFERENCE("uses"),
        EXTENDS("extends or implements"),
        OVERRIDE("overrides"),
        MISSING_IMPLEMENTATION("does not implement");

        private final String verb;
        How(String verb) {
            this.verb = verb;
        }
        public String verb() {
            return verb;
        }
    }

    /** Where to read: the source file, or the user when there is none, with the line if known. */
    public String location() {
        // Falls back to the compiled-code user when there is no source file. The line is added
        // only when positive.
        var where = sourceFile != null ? sourceFile : usedIn;
        return line > 0 ? where + ':' + line : where;
    }
}
