package dev.ralsafen.core.report;

/**
 * An annotation that marks many of the declarations the breaking changes touch: a
 * candidate for the unstable-API markers.
 *
 * @param annotation the annotation's full name
 * @param shortName  the name as a marker would be written
 * @param changes    how many breaking changes it marks
 */
public record MarkerHint(String annotation, String shortName, int changes) {
}
