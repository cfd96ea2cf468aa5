/*
 * Finds the newest release of a package in one of four ecosystems, then fetches its archive and
 * reads selected files from it. latestRelease dispatches on the ecosystem to a per-protocol lookup
 * that returns a Release holding the version string and the archive URL. download takes that
 * Release, keeps the archive in a cache directory, and hands the bytes to Archives. Every HTTP
 * call goes through get, which adds the User-Agent, an optional Accept header and credentials for
 * the configured host only, and then through check, which turns statuses other than 200 into
 * IOExceptions. In the lookups, a package the registry does not have (404, and also 410 for Go)
 * yields an empty Optional instead of an error.
 */
package dev.ralsafen.core.source.registry;

import dev.ralsafen.core.maven.RepositoryCredentials;
import dev.ralsafen.core.source.model.Ecosystem;
import dev.ralsafen.core.version.SemanticVersion;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Fetches and caches published source packages, speaking each ecosystem's
 * registry protocol: the npm registry, the Go module proxy, Packagist, and
 * the crates.io API. The public endpoints are known; point the base URL
 * elsewhere and the same protocol is spoken against that host instead, with
 * credentials when they are given, and with failures that name the registry.
 */
public final class PackageRegistry {

    /**
     * Default base URLs, used when the caller gives none; isPublic compares against these after
     * normalizing.
     */
    public static final Map<Ecosystem, String> PUBLIC_REGISTRIES = Map.of(
            Ecosystem.NPM, "https://registry.npmjs.org/",
            Ecosystem.GO, "https://proxy.golang.org/",
            Ecosystem.PHP, "https://repo.packagist.org/",
            Ecosystem.RUST, "https://crates.io/");

    /** Sent with every request. */
    private static final String USER_AGENT = "Ralsafen (+https://tools.example/ralsafen/)";

    /**
     * Per-request timeout applied in get, separate from the 10-second connect timeout set in
     * create.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private final Ecosystem ecosystem;
    private final URI base;
    private final RepositoryCredentials credentials;
    private final HttpClient client;

    /** A released version and the URL of its archive. */
    public record Release(String version, String archive) {}

    public PackageRegistry(Ecosystem ecosystem, String baseUrl,
            RepositoryCredentials credentials, HttpClient client) {
        this.ecosystem = ecosystem;
        // A null or blank base URL falls back to the ecosystem's public registry; otherwise
        // surrounding whitespace is trimmed.
        var url = baseUrl == null || baseUrl.isBlank()
                ? PUBLIC_REGISTRIES.get(ecosystem) : baseUrl.trim();
        // The trailing slash matters because URI.resolve otherwise replaces the last path segment:
        // against a base ending in "/npm", resolving "lodash" drops "npm", while a base ending in
        // "/npm/" yields "/npm/lodash".
        this.base = URI.create(url.endsWith("/") ? url : url + "/");
        this.credentials = credentials;
        this.client = client;
    }

    public static PackageRegistry create(Ecosystem ecosystem, String baseUrl,
            RepositoryCredentials credentials) {
        // Redirects are followed, except from HTTPS to HTTP, so a redirected metadata or archive
        // URL is fetched from its final location.
        var client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        return new PackageRegistry(ecosystem, baseUrl, credentials, client);
    }

    public static boolean isPublic(Ecosystem ecosystem, String url) {
        // Null or blank counts as public because the constructor maps exactly that input to the
        // public registry.
        if (url == null || url.isBlank()) return true;
        // Case and trailing slashes are ignored, so an entry typed in upper case with "//" at the
        // end still matches its public registry.
        var normalized = url.trim().toLowerCase(Locale.ROOT)
                .replaceAll("/+$", "");
        return normalized.equals(PUBLIC_REGISTRIES.get(ecosystem).replaceAll("/+$", ""));
    }

    /** The newest released version and where to download it, if any exists. */
    public Optional<Release> latestRelease(String name) throws IOException, InterruptedException {
        // The switch expression covers all four ecosystems without a default, so adding an
        // Ecosystem constant fails compilation until a case is added here.
        return switch (ecosystem) {
            case NPM -> npm(name);
            case GO -> go(name);
            case PHP -> packagist(name);
            case RUST -> crates(name);
        };
    }

    /**
     * The package's files as a map from path to content, read from the
     * archive by the ecosystem's archive kind. Only files {@code wanted}
     * accepts are read. The archive is downloaded once and kept under
     * {@code cacheDir}, so re-checking a dependency does not download it again.
     */
    public Map<String, String> download(String name, Release release, Path cacheDir,
            Predicate<String> wanted) throws IOException, InterruptedException {
        // Go proxy and Packagist archives are zips, while npm and crates downloads are gzipped
        // tars, so both the cache extension and the reader depend on the ecosystem.
        var zip = ecosystem == Ecosystem.GO || ecosystem == Ecosystem.PHP;
        // The cache path is cacheDir/<ecosystem>/<name>/<version>.<ext>, with unsafe characters
        // replaced by "_": npm package "@types/node" at "1.2.3" becomes npm/_types_node/1.2.3.tgz.
        // Versions also keep "+".
        var file = cacheDir.resolve(ecosystem.name().toLowerCase(Locale.ROOT))
                .resolve(name.replaceAll("[^A-Za-z0-9._-]", "_"))
                .resolve(release.version().replaceAll("[^A-Za-z0-9._+-]", "_")
                        + (zip ? ".zip" : ".tgz"));
        byte[] archive;
        // A zero-length cached file is treated as absent and downloaded again.
        if (Files.isRegularFile(file) && Files.size(file) > 0) {
            archive = Files.readAllBytes(file);
        } else {
            var response = get(URI.create(release.archive()), null);
            // Unlike the metadata lookups, a 404 is not special-cased here, so a missing archive
            // raises an IOException.
            check(response, "the " + release.version() + " archive of " + name);
            archive = response.body();
            Files.createDirectories(file.getParent());
            // The temporary file is created in the target directory so that the atomic move stays
            // on one file system and readers never see a partly written archive.
            var temporary = Files.createTempFile(file.getParent(), "download", ".part");
            try {
                Files.write(temporary, archive);
                Files.move(temporary, file,
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                // After a successful move the temporary no longer exists, so this does nothing; if
                // the write or the move failed, it removes the partial file while the exception
                // propagates.
                Files.deleteIfExists(temporary);
            }
        }
        if (ecosystem == Ecosystem.GO) {
            // Go module zips hold their files under a module@version/ directory, so the "@" +
            // version + "/" string is passed to Archives.zip along with the filter.
            return Archives.zip(archive, wanted, "@" + release.version() + "/");
        }
        return zip ? Archives.zip(archive, wanted) : Archives.tarGz(archive, wanted);
    }

    private Optional<Release> npm(String name) throws IOException, InterruptedException {
        // Scoped names keep their "@" and have only the slash encoded, so "@babel/core" becomes
        // "@babel%2fcore"; unscoped names are URL-encoded as a whole.
        var path = name.startsWith("@") ? name.replace("/", "%2f")
                : URLEncoder.encode(name, StandardCharsets.UTF_8);
        // Prefers the abbreviated install metadata and falls back to full JSON at lower weight.
        var response = get(base.resolve(path),
                "application/vnd.npm.install-v1+json; q=1.0, application/json; q=0.8");
        if (response.statusCode() == 404) return Optional.empty();
        check(response, "the npm metadata of " + name);
        var document = Json.parse(body(response));
        // The version under the "latest" dist-tag is taken, not the highest number, so whatever
        // the registry tags as latest is returned.
        var latest = Json.string(document, "dist-tags.latest");
        if (latest == null) return Optional.empty();
        // The tarball URL comes from that version's own entry under "versions"; if that entry or
        // its dist.tarball is missing, there is no release.
        var tarball = Json.string(Json.object(Json.object(document).get("versions")).get(latest),
                "dist.tarball");
        return tarball == null ? Optional.empty() : Optional.of(new Release(latest, tarball));
    }

    private Optional<Release> go(String module) throws IOException, InterruptedException {
        var escaped = escapeGo(module);
        var response = get(base.resolve(escaped + "/@v/list"), null);
        // The module proxy answers 404 or 410 for modules it does not serve, and both mean no
        // release.
        if (response.statusCode() == 404 || response.statusCode() == 410) return Optional.empty();
        check(response, "the versions of " + module);
        // Each line of the list is one version. Lines containing "-" (such as "v1.3.0-rc.1") or
        // "+incompatible", and lines SemanticVersion cannot parse, are dropped. The highest
        // remaining parsed version wins, and its original text builds the zip URL.
        return body(response).lines().map(String::strip)
                .filter(version -> !version.isEmpty() && !version.contains("-")
                        && !version.contains("+incompatible"))
                .flatMap(version -> SemanticVersion.tryParse(version)
                        .map(parsed -> Map.entry(version, parsed)).stream())
                .max(Map.Entry.comparingByValue())
                .map(entry -> new Release(entry.getKey(),
                        base.resolve(escaped + "/@v/" + entry.getKey() + ".zip").toString()));
    }

    /** The module proxy protocol's path escaping: uppercase becomes !lowercase. */
    static String escapeGo(String module) {
        var out = new StringBuilder();
        for (var c : module.toCharArray()) {
            // Only uppercase characters change: "github.com/Azure/sdk" becomes
            // "github.com/!azure/sdk".
            if (Character.isUpperCase(c)) out.append('!').append(Character.toLowerCase(c));
            else out.append(c);
        }
        return out.toString();
    }

    private Optional<Release> packagist(String name) throws IOException, InterruptedException {
        // The package name is lowercased both in the URL and as the key looked up under
        // "packages".
        var response = get(base.resolve("p2/" + name.toLowerCase(Locale.ROOT) + ".json"), null);
        if (response.statusCode() == 404) return Optional.empty();
        check(response, "the Packagist metadata of " + name);
        var document = Json.object(Json.parse(body(response)));
        var versions = Json.array(Json.object(document.get("packages"))
                .get(name.toLowerCase(Locale.ROOT)));
        // Minified Composer 2 metadata lists each version as changes to the
        // one before it; "__unset" removes a key the predecessor set.
        var minified = "composer/2.0".equals(document.get("minified"));
        // Holds the fully expanded record of the last entry, so that each minified entry is
        // applied on top of it.
        var previous = new HashMap<String, Object>();
        Release best = null; SemanticVersion bestVersion = null;
        for (var item : versions) {
            // The copy, rather than the previous map itself, keeps each earlier expanded record
            // unchanged while this one is edited.
            var record = minified ? new HashMap<>(previous) : new HashMap<String, Object>();
            Json.object(item).forEach((key, value) -> {
                if ("__unset".equals(value)) record.remove(key);
                else record.put(key, value);
            });
            // The record is kept even when it is skipped below, so the next entry still expands
            // against it; an entry giving only "version" inherits the previous entry's dist.
            previous = record;
            var version = Json.string(record, "version");
            var url = Json.string(record, "dist.url");
            // Versions that do not parse, or that carry a qualifier, are skipped, as are entries
            // without dist.url.
            var parsed = SemanticVersion.tryParse(version).filter(v -> v.qualifier() == null);
            if (url != null && parsed.isPresent()) {
                // Only a strictly greater version replaces the best, so among equal versions the
                // first one listed is kept.
                if (bestVersion == null || parsed.get().compareTo(bestVersion) > 0) {
                    best = new Release(version, url);
                    bestVersion = parsed.get();
                }
            }
        }
        // Empty when no entry has both a qualifier-free parsed version and a dist.url.
        return Optional.ofNullable(best);
    }

    private Optional<Release> crates(String name) throws IOException, InterruptedException {
        var response = get(base.resolve("api/v1/crates/" + name), "application/json");
        if (response.statusCode() == 404) return Optional.empty();
        check(response, "the crates.io metadata of " + name);
        // Null when the crate has no stable version, which gives an empty result.
        var version = Json.string(Json.parse(body(response)), "crate.max_stable_version");
        if (version == null) return Optional.empty();
        // The download URL is built from the base URL rather than read from the response.
        return Optional.of(new Release(version,
                base.resolve("api/v1/crates/" + name + "/" + version + "/download").toString()));
    }

    private HttpResponse<byte[]> get(URI uri, String accept)
            throws IOException, InterruptedException {
        var request = HttpRequest.newBuilder(uri).timeout(TIMEOUT)
                .header("User-Agent", USER_AGENT).GET();
        if (accept != null) request.header("Accept", accept);
        // Credentials go only to the configured registry's host, not to
        // archive URLs that point elsewhere.
        if (credentials != null && (credentials.header() != null
                || credentials.secret() != null && !credentials.secret().isBlank())
                && uri.getHost() != null && uri.getHost().equalsIgnoreCase(base.getHost())) {
            // Sent only when a header or a non-blank secret is configured; the value itself comes
            // from credentials.authorizationHeader().
            request.header("Authorization", credentials.authorizationHeader());
        }
        // The whole body is read into memory as bytes, for metadata and archives alike.
        return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static String body(HttpResponse<byte[]> response) {
        // Always decodes as UTF-8, whatever charset the response declares.
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    private void check(HttpResponse<byte[]> response, String what) throws IOException {
        var status = response.statusCode();
        // 401 and 403 get a message naming the ecosystem's registry and the base URL, and pointing
        // at the token setting.
        if (status == 401 || status == 403) {
            throw new IOException(ecosystem.registry() + " registry " + base
                    + " denied access to " + what + " (HTTP " + status
                    + "). Check the token in the settings.");
        }
        // Any status other than 200 fails, including other 2xx codes; callers that treat absence
        // as normal check for 404 or 410 before calling this.
        if (status != 200) {
            throw new IOException("Could not fetch " + what + " from " + base
                    + " (HTTP " + status + ").");
        }
    }
}
