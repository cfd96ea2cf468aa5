package dev.ralsafen.core.maven;

/**
 * What a pom says about the artifact it describes, its properties resolved as far
 * as the pom itself allows.
 */
public record PomCoordinates(String groupId, String artifactId, String version, String packaging) {
}
