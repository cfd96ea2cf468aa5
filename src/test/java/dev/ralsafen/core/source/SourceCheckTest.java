/*
 * Runs the source-based compatibility check end to end for npm, Go, PHP and Rust packages. An
 * in-process HTTP server plays the package registry, and the published release is downloaded and
 * read. The local folder is read with the same reader, and SourceCheck compares the two sides.
 * Every end-to-end case removes one exported function, so check() also requires a breaking verdict
 * in the agent report before each test looks at versions and warnings. The remaining tests feed
 * sources straight to SourceReader to pin down parsing details, and the last one covers manifest
 * flags, missing packages, token access and denied access.
 */
package dev.ralsafen.core.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralsafen.Fixtures;
import dev.ralsafen.core.maven.RepositoryCredentials;
import dev.ralsafen.core.report.AgentReport;
import dev.ralsafen.core.report.CheckResult;
import dev.ralsafen.core.source.model.Ecosystem;
import dev.ralsafen.core.source.model.SourceApi;
import dev.ralsafen.core.source.registry.Manifest;
import dev.ralsafen.core.source.registry.PackageRegistry;
import dev.ralsafen.core.version.ReleaseLevel;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SourceCheckTest {

    @TempDir
    Path dir;

    /**
     * Maps request paths to response bodies. Tests fill it before calling check(), and it is
     * concurrent because the server reads it on its own thread.
     */
    final Map<String, byte[]> registry = new ConcurrentHashMap<>();
    /**
     * The server starts when the test instance is created and is stopped after each test. Metadata
     * bodies build download links by appending paths to url.
     */
    final HttpServer server = Fixtures.serve(registry);
    final String url = Fixtures.url(server);

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /** The chain a caller runs: the folder's package against its latest release in the registry. */
    CheckResult check(Ecosystem ecosystem, Path folder) throws IOException, InterruptedException {
        // The manifest gives the name to look up and the declared version, and the registry's
        // latest release is the baseline. Only files the reader treats as candidates are taken
        // from the download; the published side is read with true as the third argument and the
        // local side with false.
        Manifest manifest = Manifest.read(ecosystem, Files.readString(folder.resolve(ecosystem.manifest()))).orElseThrow();
        PackageRegistry packages = PackageRegistry.create(ecosystem, url, null);
        PackageRegistry.Release release = packages.latestRelease(manifest.name()).orElseThrow();
        SourceReader reader = SourceReader.of(ecosystem);
        var published = reader.read(manifest.name(), packages.download(manifest.name(), release, dir.resolve("cache"), reader::isCandidate), true);
        Map<String, String> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            // Paths are made relative to the folder and use forward slashes, whatever the platform
            // separator, and the same isCandidate filter keeps both sides comparable.
            files = walk.filter(Files::isRegularFile).map(p -> folder.relativize(p).toString().replace('\\', '/'))
                    .filter(reader::isCandidate).collect(Collectors.toMap(p -> p, p -> read(folder.resolve(p))));
        }
        var current = reader.read(manifest.name(), files, false);
        // The published release version and the version declared in the manifest both go in; a
        // declared version below the required one produces the warning checked in the tests.
        CheckResult result = SourceCheck.run(published, current, release.version(), manifest.version(),
                LocalDate.of(2026, 1, 2), UnaryOperator.identity()).result();
        assertTrue(AgentReport.describe(manifest.name(), manifest.version(), result, false)
                .contains("Verdict: BREAKS THE API (requires MAJOR"));
        return result;
    }

    /**
     * Files.readString throws a checked exception, which the toMap lambda cannot pass on, so it is
     * rethrown unchecked.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private void put(String path, String text) {
        registry.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void npm() throws Exception {
        // npm package metadata: dist-tags.latest names 1.2.0, and that version's tarball link
        // points back at this server.
        put("greet", "{\"name\":\"greet\",\"dist-tags\":{\"latest\":\"1.2.0\"},\"versions\":{\"1.2.0\":{\"dist\":{\"tarball\":\""
                + url + "greet/-/greet-1.2.0.tgz\"}}}}");
        registry.put("greet/-/greet-1.2.0.tgz", Fixtures.tgz(Map.of(
                "package/package.json", "{\"name\":\"greet\",\"version\":\"1.2.0\"}",
                "package/index.d.ts", "export declare function greet(name: string): string;\n"
                        + "export declare function shout(name: string): string;\n")));
        Path folder = dir.resolve("npm");
        Fixtures.write(folder, "package.json", "{\"name\":\"greet\",\"version\":\"1.3.0\"}");
        Fixtures.write(folder, "index.ts", "export function greet(name: string): string { return name; }\n");

        CheckResult result = check(Ecosystem.NPM, folder);

        // Removing shout is breaking, so 1.2.0 needs 2.0.0, and the declared 1.3.0 triggers the
        // warning.
        assertEquals(ReleaseLevel.MAJOR, result.requiredLevel());
        assertEquals("2.0.0", result.nextVersion());
        assertEquals("greet#shout(name)", result.report().breaking().get(0).element());
        assertEquals("package.json declares 1.3.0, but the changes require at least 2.0.0.", result.warning());
    }

    @Test
    void go() throws Exception {
        // The version list includes a beta; only v1.1.0's zip is served, so the baseline must be
        // the highest plain release.
        put("example.com/greet/@v/list", "v1.0.0\nv1.1.0\nv1.2.0-beta.1\n");
        registry.put("example.com/greet/@v/v1.1.0.zip", Fixtures.zip(Map.of(
                "example.com/greet@v1.1.0/go.mod", "module example.com/greet\n",
                "example.com/greet@v1.1.0/greet.go", "package greet\n\nfunc Greet(name string) string { return name }\n\n"
                        + "func Shout(name string) string { return name }\n")));
        Path folder = dir.resolve("go");
        Fixtures.write(folder, "go.mod", "module example.com/greet\n\ngo 1.22\n");
        Fixtures.write(folder, "greet.go", "package greet\n\nfunc Greet(name string) string { return name }\n");

        CheckResult result = check(Ecosystem.GO, folder);

        // Go versions keep their v prefix, and for a major step the warning is about the /v2
        // module path.
        assertEquals("v2.0.0", result.nextVersion());
        assertEquals("Go: a v2 release needs the module path to end in /v2 (go.mod and every import), or keep the changes compatible.",
                result.warning());
    }

    @Test
    void php() throws Exception {
        // Composer metadata in minified form, where later entries leave out the name. The newest
        // entry is a beta and 1.3.0's dist is __unset, so only 1.4.0 has a downloadable zip.
        put("p2/acme/greet.json", "{\"minified\":\"composer/2.0\",\"packages\":{\"acme/greet\":["
                + "{\"name\":\"acme/greet\",\"version\":\"2.0.0-beta1\",\"dist\":{\"type\":\"zip\",\"url\":\"" + url + "beta.zip\"}},"
                + "{\"version\":\"1.4.0\",\"dist\":{\"type\":\"zip\",\"url\":\"" + url + "acme-greet-1.4.0.zip\"}},"
                + "{\"version\":\"1.3.0\",\"dist\":\"__unset\"}]}}");
        // The archive's top folder name differs from anything in the local folder, whose files
        // start at composer.json and src/.
        registry.put("acme-greet-1.4.0.zip", Fixtures.zip(Map.of(
                "acme-greet-abc123/composer.json", "{\"name\":\"acme/greet\"}",
                "acme-greet-abc123/src/Greeter.php", "<?php\nnamespace Acme;\n\nclass Greeter\n{\n"
                        + "    public function greet(string $name): string { return $name; }\n"
                        + "    public function shout(string $name): string { return $name; }\n}\n")));
        Path folder = dir.resolve("php");
        Fixtures.write(folder, "composer.json", "{\"name\":\"acme/greet\",\"type\":\"library\"}");
        Fixtures.write(folder, "src/Greeter.php", "<?php\nnamespace Acme;\n\nclass Greeter\n{\n"
                + "    public function greet(string $name): string { return $name; }\n}\n");

        CheckResult result = check(Ecosystem.PHP, folder);

        assertEquals("1.4.0", result.publishedVersion());
        assertEquals("2.0.0", result.nextVersion());
        // PHP elements are written as namespace\class#method($param).
        assertEquals("Acme\\Greeter#shout($name)", result.report().breaking().get(0).element());
    }

    @Test
    void rust() throws Exception {
        // Registry metadata whose max_stable_version gives the baseline 0.4.1, downloaded from the
        // crate's version path.
        put("api/v1/crates/greet-rs", "{\"crate\":{\"name\":\"greet-rs\",\"max_stable_version\":\"0.4.1\"}}");
        registry.put("api/v1/crates/greet-rs/0.4.1/download", Fixtures.tgz(Map.of(
                "greet-rs-0.4.1/Cargo.toml", "[package]\nname = \"greet-rs\"\nversion = \"0.4.1\"\n",
                "greet-rs-0.4.1/src/lib.rs", "pub fn greet(name: &str) -> String { name.to_string() }\n\n"
                        + "pub fn shout(name: &str) -> String { name.to_uppercase() }\n")));
        Path folder = dir.resolve("rust");
        // The comment after the version must not become part of the declared version read from
        // Cargo.toml.
        Fixtures.write(folder, "Cargo.toml", "[package]\nname = \"greet-rs\"\nversion = \"0.4.2\" # next\n\n[dependencies]\n");
        Fixtures.write(folder, "src/lib.rs", "pub fn greet(name: &str) -> String { name.to_string() }\n");

        CheckResult result = check(Ecosystem.RUST, folder);

        // Below 1.0.0 a breaking change raises the middle number, so 0.4.1 needs 0.5.0 and the
        // declared 0.4.2 is too low.
        assertEquals("0.5.0", result.nextVersion());
        assertEquals("Cargo.toml declares 0.4.2, but the changes require at least 0.5.0.", result.warning());
    }

    @Test
    void goTypesAndResultsAreReadAsWritten() {
        // The source covers a grouped type alias, an interface method, parameters spread over
        // lines with a trailing comma, a type declared inside a function body, and a fixed-length
        // array. Signatures come back as name: type pairs, with the result after a colon.
        SourceApi api = SourceReader.of(Ecosystem.GO).read("example.com/m", Map.of("m.go", """
                package m

                type (
                    Names = map[string]int
                )

                type Reader interface {
                    Read(p []byte) int
                }

                func Join(
                    a string,
                    b string,
                ) string {
                    type inner struct{}
                    return a + b
                }

                func Sum(buf [4]byte) int { return 0 }
                """), false);

        assertEquals("= map[string]int", api.find("example.com/m.Names").orElseThrow().type());
        assertEquals("Read(p: []byte): int", api.find("example.com/m.Reader.Read").orElseThrow().signature());
        assertEquals("Join(a: string, b: string): string", api.find("example.com/m.Join").orElseThrow().signature());
        // The struct declared inside Join's body is local and not part of the package API.
        assertEquals(Optional.empty(), api.find("example.com/m.inner"));
        assertEquals("Sum(buf: [4]byte): int", api.find("example.com/m.Sum").orElseThrow().signature());
    }

    @Test
    void aBackslashEndingTheFileEndsItsLiteral() {
        SourceReader reader = SourceReader.of(Ecosystem.NPM);
        // Each text ends right after a backslash inside a string, a template literal or a regex;
        // reading must still finish and find the single export.
        for (String text : List.of("export const s = \"abc\\", "export const t = `x\\", "export const r = /ab\\")) {
            assertEquals(1, reader.read("pkg", Map.of("index.ts", text), false).count(), text);
        }
        SourceApi api = reader.read("pkg", Map.of("index.ts", "export const t = `one \\\ntwo`;\nexport function after(): void {}\n"), false);
        assertEquals(3, api.find("after").orElseThrow().line());
    }

    @Test
    void typeScriptFieldsWithoutSemicolonsKeepTheMembersAfterThem() {
        // A class field without a semicolon must not swallow the method that follows it.
        SourceApi api = SourceReader.of(Ecosystem.NPM).read("pkg", Map.of("index.ts", """
                export class Widget {
                  count = 1
                  render(): string { return ""; }
                }
                """), false);

        assertEquals("render(): string", api.find("Widget.render").orElseThrow().signature());
    }

    @Test
    void rustReexportedFunctionsKeepTheirIds() {
        // Functions defined in modules without pub are re-exported with pub use, once by name and
        // once by glob. Both are identified under the crate's own path and count as exported.
        SourceApi api = SourceReader.of(Ecosystem.RUST).read("pkg", Map.of("src/lib.rs", """
                mod inner {
                    pub fn hello() -> u32 { 1 }
                }
                mod more {
                    pub fn bye() -> u32 { 2 }
                }
                pub use inner::hello;
                pub use more::*;
                """), false);

        assertTrue(api.find("pkg::hello()").filter(api::isExported).isPresent());
        assertTrue(api.find("pkg::bye()").filter(api::isExported).isPresent());
    }

    @Test
    void manifestsAndRegistryAnswers() throws Exception {
        // A private npm package and a Rust package with publish = false both read as not
        // publishable, and truncated JSON gives no manifest instead of an error.
        assertFalse(Manifest.read(Ecosystem.NPM, "{\"name\":\"app\",\"private\":true}").orElseThrow().publishable());
        assertEquals(Optional.empty(), Manifest.read(Ecosystem.NPM, "{\"name\": \"app\","));
        assertFalse(Manifest.read(Ecosystem.RUST, "[package]\nname = \"tool\"\npublish = false\n").orElseThrow().publishable());

        // An unknown npm package gives an empty result, not an exception.
        assertEquals(Optional.empty(), PackageRegistry.create(Ecosystem.NPM, url, null).latestRelease("missing"));
        // A registry that answers only when the Authorization header equals the configured value
        // and returns 401 otherwise, so the header credential must be sent exactly as given.
        var privateRegistry = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        privateRegistry.createContext("/", exchange -> {
            byte[] body = "{\"crate\":{\"max_stable_version\":\"1.0.0\"}}".getBytes(StandardCharsets.UTF_8);
            boolean allowed = "Bearer t0ken".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            // A length of -1 tells HttpServer that there is no body, which is why nothing is
            // written on refusal.
            exchange.sendResponseHeaders(allowed ? 200 : 401, allowed ? body.length : -1);
            if (allowed) exchange.getResponseBody().write(body);
            exchange.close();
        });
        privateRegistry.start();
        try {
            assertEquals("1.0.0", PackageRegistry.create(Ecosystem.RUST, Fixtures.url(privateRegistry),
                    RepositoryCredentials.header("Bearer t0ken")).latestRelease("greet").orElseThrow().version());
        } finally {
            privateRegistry.stop(0);
        }
        // Both 401 and 403 must give the same message, naming the registry url, the package, the
        // status and the hint to check the token.
        for (int status : new int[] {401, 403}) {
            var denied = Fixtures.status(status);
            try {
                var e = assertThrows(IOException.class, () -> PackageRegistry.create(Ecosystem.RUST, Fixtures.url(denied), null)
                        .latestRelease("greet"));
                assertEquals("crates.io registry " + Fixtures.url(denied) + " denied access to the crates.io metadata of greet (HTTP "
                        + status + "). Check the token in the settings.", e.getMessage());
            } finally {
                denied.stop(0);
            }
        }
    }
}
