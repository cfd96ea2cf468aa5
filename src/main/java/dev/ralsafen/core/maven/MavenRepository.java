package dev.ralsafen.core.maven;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.w3c.dom.Element;

/**
 * A Maven repository spoken to over HTTP: which versions an artifact has, and its
 * files, kept in a local cache so that each is fetched once.
 */
public final class MavenRepository {

	private static final Duration TIMEOUT = Duration.ofSeconds(60);

	private final URI base;
	private final RepositoryCredentials credentials;
	private final HttpClient client;

	private MavenRepository(String url, RepositoryCredentials credentials, HttpClient client) {
		String trimmed = url.trim();
		this.base = URI.create(trimmed.endsWith("/") ? trimmed : trimmed + "/");
		this.credentials = credentials;
		this.client = client;
	}

	/** The repository at {@code url}; {@code credentials} may be null for an anonymous one. */
	public static MavenRepository create(String url, RepositoryCredentials credentials) {
		HttpClient client = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();
		return new MavenRepository(url, credentials, client);
	}

	/** The newest version that is not a SNAPSHOT; empty when the artifact is not there. */
	public Optional<String> latestRelease(String groupId, String artifactId)
		throws IOException, InterruptedException {
		return releases(groupId, artifactId).stream().max(MavenRepository::compare);
	}

	/**
	 * The release before {@code declaredVersion}: the newest one whose release part is below the
	 * declared one's, so that 1.4.0-SNAPSHOT and 1.4.0 are both compared with the newest 1.3.x or
	 * lower. Without a declared version, the latest release.
	 */
	public Optional<String> releaseFor(String groupId, String artifactId, String declaredVersion)
		throws IOException, InterruptedException {
		if (declaredVersion == null) return latestRelease(groupId, artifactId);
		String release = releasePart(declaredVersion);
		return releases(groupId, artifactId).stream()
			.filter(version -> compare(releasePart(version), release) < 0)
			.max(MavenRepository::compare);
	}

	/**
	 * The file {@code artifactId-version.extension}, from the cache when it was fetched before.
	 * Empty when the repository does not have it.
	 */
	public Optional<Path> download(String groupId, String artifactId, String version, String extension,
		Path cacheDir) throws IOException, InterruptedException {
		String path = directory(groupId, artifactId) + version + "/" + artifactId + "-" + version + "." + extension;
		Path file = cacheDir.resolve(path);
		if (Files.isRegularFile(file) && Files.size(file) > 0) return Optional.of(file);

		HttpResponse<InputStream> response = get(path);
		try (InputStream body = response.body()) {
			if (response.statusCode() == 404) return Optional.empty();
			check(response, path);
			Files.createDirectories(file.getParent());
			// Written beside the target and moved into place, so no reader sees half a file.
			Path temporary = Files.createTempFile(file.getParent(), "download", ".part");
			try {
				Files.copy(body, temporary, StandardCopyOption.REPLACE_EXISTING);
				Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} finally {
				Files.deleteIfExists(temporary);
			}
		}
		return Optional.of(file);
	}

	/** The versions maven-metadata.xml lists, SNAPSHOTs left out. */
	private List<String> releases(String groupId, String artifactId) throws IOException, InterruptedException {
		String path = directory(groupId, artifactId) + "maven-metadata.xml";
		HttpResponse<InputStream> response = get(path);
		List<String> versions = new ArrayList<>();
		try (InputStream body = response.body()) {
			if (response.statusCode() == 404) return versions;
			check(response, path);
			Element metadata = Xml.parse(body).getDocumentElement();
			Optional<Element> listed = Xml.child(metadata, "versioning").flatMap(v -> Xml.child(v, "versions"));
			for (Element version : listed.map(Xml::children).orElse(List.of())) {
				String text = version.getTextContent().trim();
				if (!text.isEmpty() && !text.endsWith("-SNAPSHOT")) versions.add(text);
			}
		}
		return versions;
	}

	private static String releasePart(String version) {
		return version.split("-", 2)[0];
	}

	private static String directory(String groupId, String artifactId) {
		return groupId.replace('.', '/') + "/" + artifactId + "/";
	}

	private HttpResponse<InputStream> get(String path) throws IOException, InterruptedException {
		URI uri = base.resolve(path);
		HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(TIMEOUT).GET();
		// Credentials go only to the repository's own host, not to wherever a redirect leads.
		if (credentials != null && uri.getHost() != null && uri.getHost().equalsIgnoreCase(base.getHost())) {
			request.header("Authorization", credentials.authorizationHeader());
		}
		try {
			return client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
		} catch (IOException e) {
			// A refused connection carries no message of its own.
			throw new IOException("Could not reach the repository " + base + ": " + e, e);
		}
	}

	private void check(HttpResponse<?> response, String path) throws IOException {
		int status = response.statusCode();
		if (status == 401 || status == 403) {
			throw new IOException("The repository " + base + " denied access to " + path + " (HTTP " + status
				+ "): it needs credentials that allow reading it.");
		}
		if (status != 200) {
			throw new IOException("Could not fetch " + path + " from the repository " + base + " (HTTP " + status + ").");
		}
	}

	/**
	 * 1.10.0 after 1.9.0, and 2.0.0-rc.1 before 2.0.0; a number is newer than a part that is not
	 * (10.0 after r09), and two parts that are not numbers compare as text.
	 */
	private static int compare(String left, String right) {
		String[] a = left.split("-", 2);
		String[] b = right.split("-", 2);
		String[] x = a[0].split("\\.");
		String[] y = b[0].split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0";
			String q = i < y.length ? y[i] : "0";
			boolean pNumber = p.matches("\\d+");
			boolean qNumber = q.matches("\\d+");
			int result = pNumber && qNumber
				? new java.math.BigInteger(p).compareTo(new java.math.BigInteger(q))
				: pNumber != qNumber ? (pNumber ? 1 : -1) : p.compareTo(q);
			if (result != 0) return result;
		}
		if (a.length != b.length) return a.length < b.length ? 1 : -1;
		return a.length == 1 ? 0 : a[1].compareTo(b[1]);
	}
}
