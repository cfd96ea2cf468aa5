/*
 * Runs a line-delimited JSON-RPC loop that turns agent requests into API-compatibility and
 * dependency-upgrade checks. The static run parses the command-line options into a fixed set of
 * default CheckOptions, then serve reads one message per line and hands it to handle. handle
 * parses the message, decides from the request's _meta whether it uses the modern or the legacy
 * framing, and dispatches to a builder that returns an ordered map. That map is serialized by
 * write. Tool calls merge the agent's arguments with the defaults, run the checker or the upgrade
 * check, and return a text report. Failures of the check itself come back as tool results marked
 * isError, while malformed or unknown requests come back as JSON-RPC errors.
 */
package dev.ralsafen.cli;

import dev.ralsafen.core.report.AgentReport;
import dev.ralsafen.core.source.registry.Json;
import dev.ralsafen.core.upgrade.UpgradeCheck;
import dev.ralsafen.core.upgrade.UpgradeReport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ralsafen served to AI agents over the Model Context Protocol (MCP), on standard input and
 * output. The agent gets two tools, {@code check_api_compatibility} and
 * {@code check_dependency_upgrade}, and one prompt, {@code release_check}.
 *
 * <p>Both the protocol generations that agents speak are answered. Version {@code 2026-07-28}
 * drops the session: the version is declared with every request, discovery is a {@code
 * server/discover} method, and every result says {@code "resultType": "complete"}. The older
 * versions, down to {@code 2024-11-05}, keep the {@code initialize} handshake. Which one a request
 * belongs to decides the answer, so an older edge is never put through the new framing.
 *
 * <p>Only JSON-RPC messages are written to the output; everything for people goes to the log.
 */
final class McpServer {

    /** The clean-break version: no initialize handshake, the version declared with every request. */
    static final String MODERN = "2026-07-28";

    /** Kept for clients that still speak them; answered with the handshake they expect. */
    static final List<String> LEGACY = List.of("2025-11-25", "2025-06-18", "2025-03-26", "2024-11-05");

    /** The key every modern request declares its version under, inside {@code _meta}. */
    static final String VERSION_KEY = "io.modelcontextprotocol/protocolVersion";

    /**
     * The API tool's name is used both when tools/list advertises the tool and when call
     * dispatches on it, so the two always agree.
     */
    static final String TOOL = "check_api_compatibility";

    /**
     * The upgrade tool's name is matched in call before the API tool's name, and it is the name
     * advertised by upgradeTool.
     */
    static final String UPGRADE_TOOL = "check_dependency_upgrade";

    /**
     * The prompt's name is advertised by prompt and is the only name getPrompt accepts.
     */
    static final String PROMPT = "release_check";

    /**
     * These instructions go out in both the legacy initialize result and the modern
     * server/discover result, so they reach the agent under either protocol generation.
     */
    private static final String INSTRUCTIONS = "Ralsafen checks a JVM library's build "
            + "output against its last published release. After changing the public API of a "
            + "library (Java or Kotlin), build it the way the project is usually built and call "
            + TOOL + " before committing. If it reports breaking changes, prefer the "
            + "compatible alternative it suggests; only break the API on purpose, with a major "
            + "version. Before changing the version of a dependency (in any JVM project, library "
            + "or application), build the project and call " + UPGRADE_TOOL + ": it lists the "
            + "places in the project that the new version breaks.";

    /**
     * This is the description of the API tool that tools/list sends to the agent.
     */
    private static final String DESCRIPTION = "Checks whether the current build of a Java or Kotlin "
            + "library breaks the public API of its last published version (Maven Central or the "
            + "repository the server was started with). Returns the verdict, the required semantic "
            + "version bump (MAJOR/MINOR/PATCH), the next version, every binary or source "
            + "incompatible change with a compatible alternative (e.g. keep the old method as "
            + "deprecated), and optionally a changelog draft. It reads the compiled classes, so "
            + "build the project first (the way it is usually built) and again after each change. "
            + "Call it after changing the public API of a library, before committing.";

    /** The options the agent cannot set; everything else comes from its arguments. */
    private final CheckOptions defaults;

    /**
     * All human-readable output goes to this stream: the startup line, closed-input notes and
     * failures. The JSON-RPC channel therefore carries protocol messages only.
     */
    private final PrintStream log;

    /**
     * The checker is injected so that call does not depend directly on Check; run passes
     * Check::check.
     */
    private final Checker checker;

    /**
     * This interface is the single seam for the API check; the upgrade tool calls Upgrade directly
     * and does not go through it.
     */
    interface Checker {
        /** The check the API tool runs. */
        Check.Outcome check(CheckOptions options);
    }

    /**
     * The constructor only stores the three collaborators; serve does no work until it is called.
     */
    McpServer(CheckOptions defaults, PrintStream log, Checker checker) {
        this.defaults = defaults;
        this.log = log;
        this.checker = checker;
    }

    /**
     * Reads the options, then serves until the agent closes standard input.
     *
     * @return 0, the process's exit code
     */
    static int run(String[] args, InputStream in, OutputStream out, PrintStream log) {
        // These defaults apply when no option overrides them: the working folder, Maven Central
        // and the default cache directory.
        Path project = Path.of(".");
        String repository = "https://repo.maven.apache.org/maven2/";
        Path cache = CheckOptions.defaultCache();
        // Every option takes exactly one value, so the loop advances i a second time inside each
        // case to consume that value.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // This check runs before the switch so that a trailing token never reads past the end
            // of the array. For example, ["--project"] yields "--project needs a value." and
            // ["foo"] yields "Unknown option: foo".
            if (i + 1 >= args.length) {
                throw new Main.UsageException(arg.startsWith("--")
                        ? arg + " needs a value." : "Unknown option: " + arg);
            }
            // A known flag followed by its value is consumed here. A pair such as ["--x", "y"]
            // reaches the default case and fails with "Unknown option for mcp: --x".
            switch (arg) {
                case "--project" -> project = Path.of(args[++i]);
                case "--repository" -> repository = args[++i];
                case "--cache" -> cache = Path.of(args[++i]);
                default -> throw new Main.UsageException("Unknown option for mcp: " + arg);
            }
        }
        // Only the project, repository and cache are fixed at startup. The coordinates, versions,
        // build output and changelog flag are left empty so that each tool call can supply its
        // own.
        var defaults = new CheckOptions(project, null, null, List.of(), null, null, repository,
                false, cache, CheckOptions.Format.TEXT, null, List.of());
        // The startup banner goes to the log, never to out, because out is reserved for JSON-RPC.
        log.println("ralsafen " + Main.version() + " MCP server on stdio (project "
                + project.toAbsolutePath().normalize() + ")");
        // serve blocks until standard input ends. The exit code is therefore returned only after
        // the agent disconnects.
        new McpServer(defaults, log, Check::check).serve(in, out);
        return Main.OK;
    }

    /** The loop: one request per line in, one answer per line out, until standard input closes. */
    void serve(InputStream in, OutputStream out) {
        // Input is decoded as UTF-8 explicitly, so the platform's default charset cannot change
        // how requests are parsed.
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8));
        // The output is encoded as UTF-8 to match the input.
        PrintStream writer = new PrintStream(out, true, StandardCharsets.UTF_8);
        try {
            String line;
            // readLine returns null at end of stream, which is the only normal way the loop ends.
            while ((line = reader.readLine()) != null) {
                // Blank lines are ignored and get no error response.
                if (line.isBlank()) {
                    continue;
                }
                String response = handle(line);
                if (response != null) { // notifications are not answered
                    // A bare "\n" is written instead of println, so each answer ends with a single
                    // newline on every platform rather than the platform line separator. The flush
                    // makes the answer reach the agent before the next request is read.
                    writer.print(response + "\n");
                    writer.flush();
                }
            }
        } catch (IOException e) {
            // A read failure is logged and ends serving, and run still returns its normal exit
            // code.
            log.println("ralsafen: stdin closed: " + e.getMessage());
        }
    }

    /** The answer to one message, or null when the message is a notification. */
    String handle(String line) {
        // Messages that fail to parse cannot be matched to a request, so the resulting parse error
        // carries a null id.
        Object message;
        try {
            message = Json.parse(line);
        } catch (RuntimeException e) {
            return error(null, -32700, "Parse error: " + e.getMessage(), null);
        }
        // JSON arrays are refused as a whole, so batched requests receive a single invalid-request
        // error rather than one answer per element.
        if (!(message instanceof Map<?, ?>)) {
            return error(null, -32600, "Invalid request: expected one JSON-RPC object per line "
                    + "(no batches).", null);
        }
        Map<String, Object> request = Json.object(message);
        Object id = request.get("id");
        // A method that is missing or not a string counts as absent.
        String method = request.get("method") instanceof String name ? name : null;
        // The method is checked before the id. A message with neither a method nor an id, or with
        // an id of null, gets no answer, and only a message that carries an id gets the
        // invalid-request error.
        if (method == null) {
            return id == null ? null
                    : error(id, -32600, "Invalid request: no method.", null);
        }
        // containsKey is used instead of a null check, so a message with "id": null still counts
        // as a request rather than a notification.
        if (!request.containsKey("id")) {
            // Notifications (initialized, cancelled, ...) are only heard.
            return null;
        }
        Map<String, Object> params = Json.object(request.get("params"));
        // The protocol generation is read only from params._meta. Legacy clients do not send this
        // key, so their requests resolve to null and take the legacy path.
        String requested = Json.object(params.get("_meta")).get(VERSION_KEY) instanceof String version
                ? version : null;
        boolean modern = requested != null;
        // Only the exact modern version string is accepted here. Any other declared value, such as
        // "2026-01-01", gets error -32022, and its data lists every supported version alongside
        // the one requested.
        if (modern && !MODERN.equals(requested)) {
            var data = new LinkedHashMap<String, Object>();
            data.put("supported", supported());
            data.put("requested", requested);
            return error(id, -32022, "Unsupported protocol version", data);
        }
        try {
            // Each branch returns a non-null map, so a null result means only that no case matched
            // the method.
            Map<String, Object> result = switch (method) {
                case "initialize" -> initialize(params);
                case "server/discover" -> discover();
                // ping answers with an empty, non-null map, so it is not mistaken for an unknown
                // method.
                case "ping" -> new LinkedHashMap<String, Object>();
                case "tools/list" -> Map.of("tools", List.of(tool(), upgradeTool()));
                case "tools/call" -> call(params);
                case "prompts/list" -> Map.of("prompts", List.of(prompt()));
                case "prompts/get" -> getPrompt(params);
                default -> null;
            };
            if (result == null) {
                return error(id, -32601, "Method not found: " + method, null);
            }
            // server/discover is marked complete even when no version is declared, because
            // discovery belongs to the modern generation. The LinkedHashMap is built with
            // resultType first, so that key leads the serialized result.
            if (modern || method.equals("server/discover")) {
                var complete = new LinkedHashMap<String, Object>();
                complete.put("resultType", "complete");
                complete.putAll(result);
                result = complete;
            }
            return response(id, result);
        } catch (UnknownTool e) {
            return error(id, -32602, e.getMessage(), null);
        } catch (RuntimeException e) {
            log.println("ralsafen: " + method + " failed: " + e);
            return error(id, -32603, "Internal error: " + e.getMessage(), null);
        }
    }

    /**
     * The list always puts the modern version first, followed by the legacy versions newest first.
     * A new list is built on every call.
     */
    private static List<String> supported() {
        var all = new ArrayList<String>();
        all.add(MODERN);
        all.addAll(LEGACY);
        return all;
    }

    /**
     * This handler runs only on the legacy path, since a modern request declares its version in
     * _meta instead of using the handshake.
     */
    private Map<String, Object> initialize(Map<String, Object> params) {
        String asked = params.get("protocolVersion") instanceof String version ? version : null;
        var result = new LinkedHashMap<String, Object>();
        // We speak what the client speaks when we can; otherwise our newest, and it decides.
        result.put("protocolVersion",
                asked != null && LEGACY.contains(asked) ? asked : LEGACY.get(0));
        result.put("capabilities", capabilities());
        result.put("serverInfo", serverInfo());
        result.put("instructions", INSTRUCTIONS);
        return result;
    }

    /**
     * Unlike initialize, discovery lists every supported version, and it reports the server info
     * under a namespaced _meta key rather than at the top level.
     */
    private Map<String, Object> discover() {
        var result = new LinkedHashMap<String, Object>();
        result.put("supportedVersions", supported());
        result.put("capabilities", capabilities());
        result.put("_meta", Map.of("io.modelcontextprotocol/serverInfo", serverInfo()));
        result.put("instructions", INSTRUCTIONS);
        return result;
    }

    /**
     * The empty maps declare that tools and prompts are offered without any optional sub-features.
     */
    private static Map<String, Object> capabilities() {
        var capabilities = new LinkedHashMap<String, Object>();
        capabilities.put("tools", Map.of());
        capabilities.put("prompts", Map.of());
        return capabilities;
    }

    /**
     * The version reported here comes from Main.version, the same value shown in the startup log
     * line.
     */
    private static Map<String, Object> serverInfo() {
        var info = new LinkedHashMap<String, Object>();
        info.put("name", "ralsafen");
        info.put("title", "Ralsafen");
        info.put("version", Main.version());
        return info;
    }

    /** What {@code tools/list} advertises for the API compatibility check, with its schema. */
    static Map<String, Object> tool() {
        // A LinkedHashMap keeps the properties in insertion order, so they are serialized in the
        // order listed here.
        var properties = new LinkedHashMap<String, Object>();
        properties.put("project", property("string", "Folder of the library module (with its "
                + "pom.xml or build.gradle). Optional: defaults to the folder the server was "
                + "started in. Relative paths are resolved against it."));
        properties.put("artifact", property("string", "Maven coordinates GROUP:ARTIFACT of the "
                + "published library, e.g. com.acme:acme-core. Optional: read from pom.xml or "
                + "gradle.properties."));
        // Array-typed properties are built by hand because property only produces a type and a
        // description.
        var current = new LinkedHashMap<String, Object>();
        current.put("type", "array");
        current.put("items", Map.of("type", "string"));
        current.put("description", "Build output to check: jar files or classes folders. "
                + "Optional: found in target/ or build/.");
        properties.put("current", current);
        properties.put("version", property("string", "The version the build declares, e.g. "
                + "1.4.0-SNAPSHOT. Optional: read from the build. It picks the release to compare "
                + "with and is checked against the changes."));
        properties.put("against", property("string", "Compare with this published version instead. "
                + "Optional."));
        var classpath = new LinkedHashMap<String, Object>();
        classpath.put("type", "array");
        classpath.put("items", Map.of("type", "string"));
        classpath.put("description", "Jars the build depends on, when Ralsafen cannot read them "
                + "from the build's POM (pom.xml, a Gradle build/publications POM or ~/.m2). "
                + "Optional; needed only to tell classes that moved into a dependency from "
                + "removed ones.");
        properties.put("classpath", classpath);
        var exclude = new LinkedHashMap<String, Object>();
        exclude.put("type", "array");
        exclude.put("items", Map.of("type", "string"));
        exclude.put("description", "Packages or types that are not public API, e.g. "
                + "com.acme.internal (its subpackages too; * and ** are globs). Their changes are "
                + "left out of the result. Optional: by default every public package is checked.");
        properties.put("exclude", exclude);
        properties.put("includeChangelog", property("boolean",
                "Also return a Markdown changelog draft. Default: false."));
        var schema = new LinkedHashMap<String, Object>();
        schema.put("type", "object");
        schema.put("properties", properties);
        // With additionalProperties set to false, the schema tells clients that these properties
        // are the only ones accepted. The options method simply ignores any other key.
        schema.put("additionalProperties", false);
        var tool = new LinkedHashMap<String, Object>();
        tool.put("name", TOOL);
        tool.put("title", "Check API compatibility");
        tool.put("description", DESCRIPTION);
        tool.put("inputSchema", schema);
        // These annotations mark the tool as read-only and as reaching outside the local process.
        tool.put("annotations", Map.of("readOnlyHint", true, "openWorldHint", true));
        return tool;
    }

    /** What {@code tools/list} advertises for the dependency upgrade check. */
    static Map<String, Object> upgradeTool() {
        // Like tool, this builds an input schema, but dependency is the only required argument.
        var properties = new LinkedHashMap<String, Object>();
        properties.put("dependency", property("string", "The dependency to upgrade, GROUP:ARTIFACT "
                + "(e.g. com.squareup.okhttp3:okhttp)."));
        properties.put("to", property("string", "The version to move to. Optional: its latest "
                + "release."));
        properties.put("from", property("string", "The version the project uses now. Optional: "
                + "read from pom.xml, build.gradle(.kts) or gradle/libs.versions.toml."));
        properties.put("project", property("string", "Folder of the project or module (with its "
                + "pom.xml or build.gradle). Optional: defaults to the folder the server was "
                + "started in. Relative paths are resolved against it."));
        var current = new LinkedHashMap<String, Object>();
        current.put("type", "array");
        current.put("items", Map.of("type", "string"));
        current.put("description", "The project's compiled classes: folders or jars. Optional: "
                + "found in target/ or build/ (every module's output in a multi-module build).");
        properties.put("current", current);
        var schema = new LinkedHashMap<String, Object>();
        schema.put("type", "object");
        schema.put("properties", properties);
        // Requiring dependency in the schema mirrors the runtime check in callUpgrade, which fails
        // the call when the argument is missing.
        schema.put("required", List.of("dependency"));
        schema.put("additionalProperties", false);
        var tool = new LinkedHashMap<String, Object>();
        tool.put("name", UPGRADE_TOOL);
        tool.put("title", "Check a dependency upgrade");
        tool.put("description", "Lists the places in this project (file:line) that break if a "
                + "Maven dependency moves to another version: removed or changed methods, "
                + "fields and classes it calls, extends or overrides, from the project's "
                + "compiled classes, and counts the dependency's breaking changes the project "
                + "does not use. Build the project first (the way it is usually built). Call "
                + "it before changing a dependency's version, or to review a Dependabot or "
                + "Renovate update.");
        tool.put("inputSchema", schema);
        tool.put("annotations", Map.of("readOnlyHint", true, "openWorldHint", true));
        return tool;
    }

    /** What {@code prompts/list} advertises: the release check. */
    static Map<String, Object> prompt() {
        // The prompt declares a single optional argument, project.
        var argument = new LinkedHashMap<String, Object>();
        argument.put("name", "project");
        argument.put("description", "Folder of the library module to check. Optional: the "
                + "current project.");
        argument.put("required", false);
        var prompt = new LinkedHashMap<String, Object>();
        prompt.put("name", PROMPT);
        prompt.put("title", "Release check");
        prompt.put("description", "Build the library, check its public API against the last "
                + "release with Ralsafen, and explain what the release needs.");
        prompt.put("arguments", List.of(argument));
        return prompt;
    }

    /**
     * An unknown prompt name throws UnknownTool, which handle answers with invalid params rather
     * than a tool result.
     */
    private static Map<String, Object> getPrompt(Map<String, Object> params) {
        Object name = params.get("name");
        if (!PROMPT.equals(name)) {
            throw new UnknownTool("Unknown prompt: " + name);
        }
        // A blank or missing project yields null, and the text then refers to the current project
        // instead of a folder.
        String project = string(Json.object(params.get("arguments")), "project");
        String where = project == null ? "the library in this project"
                : "the library module in " + project;
        // When a project is given, it is quoted into the tool-call step of the text, so the agent
        // passes the same folder on to the tool.
        String text = "Check whether " + where + " is ready to release, without breaking its "
                + "users:\n1. Build it the way this project is usually built, so the compiled "
                + "classes are current.\n2. Call the Ralsafen tool " + TOOL
                + (project == null ? "" : " with project \"" + project + "\"") + ".\n3. Explain "
                + "the result in plain words: is it compatible with the last release, which "
                + "version the release needs (MAJOR, MINOR or PATCH) and the next version "
                + "number.\n4. If there are breaking changes, list each one with the compatible "
                + "alternative the tool suggests, and ask me before changing any code.\n5. If "
                + "the version the build declares is too low, say which version to declare "
                + "instead.";
        var result = new LinkedHashMap<String, Object>();
        result.put("description", "Release check with Ralsafen");
        result.put("messages", List.of(Map.of("role", "user",
                "content", Map.of("type", "text", "text", text))));
        return result;
    }

    /**
     * This helper builds a schema fragment for simple typed properties.
     */
    private static Map<String, Object> property(String type, String description) {
        var property = new LinkedHashMap<String, Object>();
        property.put("type", type);
        property.put("description", description);
        return property;
    }

    /** Runs the called tool and returns its report as text. */
    private Map<String, Object> call(Map<String, Object> params) {
        // The upgrade tool is matched first. Any other name that is not the API tool throws
        // UnknownTool, which handle turns into a protocol error.
        Object name = params.get("name");
        if (UPGRADE_TOOL.equals(name)) {
            return callUpgrade(Json.object(params.get("arguments")));
        }
        if (!TOOL.equals(name)) {
            throw new UnknownTool("Unknown tool: " + name);
        }
        Map<String, Object> arguments = Json.object(params.get("arguments"));
        try {
            CheckOptions options = options(arguments);
            // The checker resolves the final options, so the report takes its coordinates and
            // declared version from outcome.options() rather than from the options passed in.
            Check.Outcome outcome = checker.check(options);
            // The changelog flag is taken from the options built from the agent's arguments. The
            // note about excluded packages is appended to the end of the report text.
            String text = AgentReport.describe(
                    outcome.options().coordinates(),
                    outcome.options().declaredVersion(),
                    outcome.result(),
                    options.changelog())
                    + Check.excludedNote(outcome, "");
            // A finished check is reported with isError false even when it finds breaking changes,
            // because the verdict itself is in the text.
            return toolResult(text, false);
        } catch (Main.UsageException | Main.SetupException e) {
            // A tool error is a message for the agent, not a protocol error.
            return toolResult(e.getMessage(), true);
        } catch (RuntimeException e) {
            // Unexpected failures are logged and still returned as a tool result, so the agent
            // receives an explanation instead of an internal protocol error.
            log.println("ralsafen: check failed: " + e);
            return toolResult("Unexpected error: " + e + ". Please report it to support@vendor.example.",
                    true);
        }
    }

    /** Runs the dependency upgrade check with the agent's arguments and returns its report. */
    private Map<String, Object> callUpgrade(Map<String, Object> arguments) {
        // Usage and setup problems are caught below and returned to the agent as tool results
        // marked as errors.
        try {
            String dependency = string(arguments, "dependency");
            if (dependency == null) {
                throw new Main.UsageException("dependency is required: GROUP:ARTIFACT, "
                        + "e.g. com.squareup.okhttp3:okhttp.");
            }
            // Exactly two non-blank parts are required. "a:b:1.0" has three parts and is rejected
            // with a hint to put the version in "to". "a:" splits to ["a"] because trailing empty
            // parts are dropped, so it is rejected as well.
            String[] parts = dependency.split(":");
            if (parts.length != 2 || parts[0].isBlank() || parts[1].isBlank()) {
                throw new Main.UsageException("dependency must be GROUP:ARTIFACT (put the "
                        + "version in \"to\"), got: " + dependency);
            }
            // A relative project path is resolved against the folder the server was started with.
            Path base = defaults.project();
            Path project = string(arguments, "project") == null ? base
                    : base.resolve(string(arguments, "project"));
            var current = new ArrayList<Path>();
            Object given = arguments.get("current");
            // Both a single string and an array of strings are accepted for current.
            for (Object value : given instanceof String single ? List.of(single) : Json.array(given)) {
                // Blank or non-string entries are skipped. Each remaining path is resolved against
                // the project folder, and Path.resolve leaves absolute paths unchanged.
                if (value instanceof String path && !path.isBlank()) {
                    current.add(project.resolve(path));
                }
            }
            // The group and artifact are trimmed. The upgrade check takes the repository and cache
            // from the server defaults, and the agent cannot override them.
            var options = new Upgrade.Options(project, parts[0].trim(),
                    parts[1].trim(), string(arguments, "to"), string(arguments, "from"),
                    null, current, defaults.repository(), defaults.cacheDir(),
                    CheckOptions.Format.TEXT);
            // The project's classes are gathered from the same options before the check runs. The
            // report then uses the project's source files to point at each breaking place.
            UpgradeCheck.UpgradeResult result = Upgrade.check(options, Upgrade.classes(options));
            return toolResult(UpgradeReport.text(result, new Upgrade.SourceFiles(project)),
                    false);
        } catch (Main.UsageException | Main.SetupException e) {
            return toolResult(e.getMessage(), true);
        } catch (RuntimeException e) {
            log.println("ralsafen: upgrade check failed: " + e);
            return toolResult("Unexpected error: " + e
                    + ". Please report it to support@vendor.example.", true);
        }
    }

    /** Builds the options from the defaults and whatever the agent put in the call. */
    CheckOptions options(Map<String, Object> arguments) {
        // Each call starts again from the defaults, so one call's arguments never carry over to
        // the next.
        Path base = defaults.project();
        Path project = string(arguments, "project") == null ? base
                : base.resolve(string(arguments, "project"));
        String group = null;
        String artifact = null;
        String coordinates = string(arguments, "artifact");
        if (coordinates != null) {
            // Coordinates follow the same two-part rule as the upgrade dependency. For example,
            // "com.acme:acme-core" gives group "com.acme" and artifact "acme-core".
            String[] parts = coordinates.split(":");
            if (parts.length != 2 || parts[0].isBlank() || parts[1].isBlank()) {
                throw new Main.UsageException(
                        "artifact must be GROUP:ARTIFACT, got: " + coordinates);
            }
            group = parts[0].trim();
            artifact = parts[1].trim();
        }
        var current = new ArrayList<Path>();
        Object given = arguments.get("current");
        // As in callUpgrade, current accepts one string or an array, drops blank entries and
        // resolves each path against the project.
        for (Object value : given instanceof String single ? List.of(single) : Json.array(given)) {
            if (value instanceof String path && !path.isBlank()) {
                current.add(project.resolve(path));
            }
        }
        // The flag is set by a JSON true or the string "true". Any other value, including an
        // absent one, leaves it false.
        boolean changelog = Boolean.TRUE.equals(arguments.get("includeChangelog"))
                || "true".equals(arguments.get("includeChangelog"));
        var classpath = new ArrayList<Path>();
        Object extra = arguments.get("classpath");
        // Each classpath string is expanded by CheckOptions.paths, and every path it yields is
        // resolved against the project folder.
        for (Object value : extra instanceof String single ? List.of(single) : Json.array(extra)) {
            if (value instanceof String path && !path.isBlank()) {
                CheckOptions.paths(path).forEach(each -> classpath.add(project.resolve(each)));
            }
        }
        var exclude = new ArrayList<String>();
        Object excluded = arguments.get("exclude");
        // Each exclude string is expanded by CheckOptions.patterns, and all the resulting patterns
        // are collected.
        for (Object value : excluded instanceof String single ? List.of(single) : Json.array(excluded)) {
            if (value instanceof String pattern && !pattern.isBlank()) {
                exclude.addAll(CheckOptions.patterns(pattern));
            }
        }
        // The repository and cache always come from the defaults. The output format is always
        // TEXT, because the report is returned as tool text.
        return new CheckOptions(project, group, artifact, current,
                string(arguments, "version"), string(arguments, "against"),
                defaults.repository(), changelog, defaults.cacheDir(),
                CheckOptions.Format.TEXT, null, classpath, exclude);
    }

    /**
     * A value that is not a string, or is blank, reads as null, so callers need only one null
     * check. Non-blank values are returned trimmed.
     */
    private static String string(Map<String, Object> arguments, String key) {
        return arguments.get(key) instanceof String value && !value.isBlank() ? value.trim() : null;
    }

    /**
     * Every tool result carries exactly one text content item and an explicit isError flag.
     */
    private static Map<String, Object> toolResult(String text, boolean isError) {
        var result = new LinkedHashMap<String, Object>();
        result.put("content", List.of(Map.of("type", "text", "text", text)));
        result.put("isError", isError);
        return result;
    }

    /** An unknown tool or prompt, answered as invalid params. */
    private static final class UnknownTool extends RuntimeException {
        /**
         * This serialVersionUID is required because RuntimeException is Serializable.
         */
        @java.io.Serial
        private static final long serialVersionUID = 1L;

        UnknownTool(String message) {
            super(message);
        }
    }

    /**
     * The id is written back exactly as it was parsed, so a string id comes back as a string and a
     * numeric id as a number.
     */
    private static String response(Object id, Map<String, Object> result) {
        return "{\"jsonrpc\":\"2.0\",\"id\":" + write(id) + ",\"result\":" + write(result) + "}";
    }

    /**
     * Error responses always echo the id, which is null when the request could not be read. The
     * data field is included only when it is given, as with the unsupported-version error.
     */
    private static String error(Object id, int code, String message,
            Map<String, Object> data) {
        var error = new LinkedHashMap<String, Object>();
        error.put("code", code);
        error.put("message", message);
        if (data != null) {
            error.put("data", data);
        }
        return "{\"jsonrpc\":\"2.0\",\"id\":" + write(id) + ",\"error\":" + write(error) + "}";
    }

    /** Writes back the values {@link Json} parsed from the request, and the answers built here. */
    static String write(Object value) {
        // Null values, including a null id, are written as the JSON literal null.
        if (value == null) {
            return "null";
        }
        if (value instanceof String text) {
            return Json.quote(text);
        }
        // Booleans, integers and longs are written through toString, which already matches JSON
        // syntax.
        if (value instanceof Boolean || value instanceof Integer || value instanceof Long) {
            return value.toString();
        }
        // Other numbers, such as parsed doubles, are written without a fraction when they are
        // whole and below 1e15 in magnitude. For example, 7.0 becomes "7", 2.5 stays "2.5" and
        // 1e20 becomes "1.0E20".
        if (value instanceof Number n) {
            double d = n.doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
        }
        // Map keys are converted with String.valueOf and quoted, and entries are written in the
        // map's iteration order. This is why the results are built as LinkedHashMaps.
        if (value instanceof Map<?, ?> map) {
            StringBuilder json = new StringBuilder("{");
            boolean first = true;
            for (var entry : map.entrySet()) {
                json.append(first ? "" : ",").append(Json.quote(String.valueOf(entry.getKey())))
                        .append(':').append(write(entry.getValue()));
                first = false;
            }
            return json.append('}').toString();
        }
        // Lists are written element by element, and each element is serialized recursively through
        // write.
        if (value instanceof List<?> list) {
            StringBuilder json = new StringBuilder("[");
            for (int i = 0; i < list.size(); i++) {
                json.append(i == 0 ? "" : ",").append(write(list.get(i)));
            }
            return json.append(']').toString();
        }
        // Any other type is written as the quoted text of its toString.
        return Json.quote(value.toString());
    }
}
