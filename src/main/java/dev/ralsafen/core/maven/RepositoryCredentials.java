package dev.ralsafen.core.maven;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Credentials to present to a repository that does not vend its artifacts
 * anonymously, such as GitHub Packages or a private Nexus.
 *
 * <p>A pre-computed header value can be carried instead of a username and secret.
 */
public record RepositoryCredentials(String username, String secret, String header) {

	public RepositoryCredentials(String username, String secret) {
		this(username, secret, null);
	}

	/** Credentials already reduced to one header value. */
	public static RepositoryCredentials header(String header) {
		// The header is non-null, so authorizationHeader returns it and the empty username and
		// secret are never used.
		return new RepositoryCredentials("", "", header);
	}

	/**
	 * The header to send.
	 *
	 * <p>An explicit header wins. With a username it is basic auth; without one the
	 * secret is sent as a Bearer token.
	 */
	public String authorizationHeader() {
		if (header != null) return header;
		// A blank username counts as none, so the secret is sent as a Bearer token.
		if (username != null && !username.isBlank()) {
			String pair = username + ":" + secret;
			return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
		}
		return "Bearer " + secret;
	}

	@Override
	public String toString() {
		// The secret and header are masked so that printing the record does not reveal them.
		return "RepositoryCredentials[username=" + username + ", secret=***"
			+ (header == null ? "" : ", header=***") + "]";
	}
}
