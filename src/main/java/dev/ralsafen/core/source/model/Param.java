/*
 * Renders one parameter for Declaration.signature as [...]name[?][: type], where "?" marks an
 * optional non-variadic parameter and a nameless parameter yields only its type.
 */
package dev.ralsafen.core.source.model;

public record Param(String name, String type, boolean optional, boolean variadic) {

    @Override
    public String toString() {
        var sb = new StringBuilder();
        if (variadic) {
            sb.append("...");
        }
        sb.append(name == null ? "" : name);
        if (optional && !variadic) {
            sb.append('?');
        }
        if (type != null) {
            return name == null ? type : sb.append(": ").append(type).toString();
        }
        return sb.toString();
    }
}
