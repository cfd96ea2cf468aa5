/*
 * Tests McpServer, which reads JSON-RPC messages one per line from an input stream, writes one
 * JSON answer per line and offers the API checks as MCP tools. The first test runs a whole session
 * through streams against a served repository; the second calls handle() with one message at a
 * time to check how each kind of bad request is answered.
 */
package dev.ralsafen.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralsafen.Fixtures;
import dev.ralsafen.core.source.registry.Json;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class McpServerTest {

    @TempDir
    Path dir;

    @Test
    void servesTheApiCheckToAnAgent() {
        // Uses CheckTest's template and pom, so release 1.0.0 has shout and the current lib drops
        // it, which makes the tool report a MAJOR break.
        Fixtures.write(dir.resolve("v1"), "com/acme/Greeter.java", String.format(CheckTest.GREETER, "public String shout(String n) { return n; }"));
        Fixtures.publish(dir.resolve("repo"), "com.acme", "acme-core", "1.0.0", Fixtures.compile(dir.resolve("v1"), dir.resolve("v1-classes")));
        Fixtures.metadata(dir.resolve("repo"), "com.acme", "acme-core", "1.0.0");
        Fixtures.write(dir.resolve("lib"), "pom.xml", CheckTest.pom("1.1.0"));
        Fixtures.write(dir.resolve("lib/src"), "com/acme/Greeter.java", String.format(CheckTest.GREETER, ""));
        Fixtures.compile(dir.resolve("lib/src"), dir.resolve("lib/target/classes"));
        var server = Fixtures.serve(dir.resolve("repo"));
        // The session is initialize, an initialized notification with no id, tools/list, a
        // tools/call, and a tools/list carrying a per-request protocolVersion in _meta. The
        // trailing empty string ends the input with a newline.
        var input = String.join("\n",
                "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":\"2025-06-18\"}}",
                "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}",
                "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}",
                "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"tools/call\",\"params\":{\"name\":\"check_api_compatibility\",\"arguments\":{\"project\":\"lib\"}}}",
                "{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"tools/list\",\"params\":{\"_meta\":{\"io.modelcontextprotocol/protocolVersion\":\"2026-07-28\"}}}",
                "");
        var output = new ByteArrayOutputStream();
        var log = new Fixtures.Output();
        try {
            // --project names the temp folder, and the tool call's "project": "lib" is resolved
            // against it to reach the pom written above.
            assertEquals(0, McpServer.run(new String[] {"--project", dir.toString(), "--repository", Fixtures.url(server),
                    "--cache", dir.resolve("cache").toString()}, new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), output, log));
        } finally {
            // Stops the HTTP server even if run throws, since this test has no @AfterEach.
            server.stop(0);
        }

        // Five messages give four answers, because the notification gets none.
        List<Map<String, Object>> answers = output.toString(StandardCharsets.UTF_8).lines().map(line -> Json.object(Json.parse(line))).toList();
        assertEquals(4, answers.size());
        // initialize answers with the protocolVersion the client asked for.
        assertEquals("2025-06-18", Json.string(answers.get(0), "result.protocolVersion"));
        assertEquals(List.of("check_api_compatibility", "check_dependency_upgrade"),
                Json.array(Json.object(answers.get(1).get("result")).get("tools")).stream().map(tool -> Json.string(tool, "name")).toList());
        var result = Json.object(answers.get(2).get("result"));
        // Finding a breaking change is still a successful tool call, so isError is false; a bad
        // argument, as in the second test, makes it true.
        assertEquals(false, result.get("isError"));
        String text = Json.string(Json.array(result.get("content")).get(0), "text");
        assertTrue(text.startsWith("Artifact: com.acme:acme-core (declared version 1.1.0)\nCompared with published version: 1.0.0\n"
                + "Verdict: BREAKS THE API (requires MAJOR, next version 2.0.0)\n"), text);
        assertEquals("complete", Json.string(answers.get(3), "result.resultType"));
        // Diagnostics go to the log stream, so every line of output parses as a JSON answer.
        assertTrue(log.toString().startsWith("ralsafen "), log.toString());
    }

    @Test
    void answersErrorsTheWayMcpDefinesThem() {
        // Built directly with a CheckOptions and Check::check as the check to run; none of the
        // requests below get as far as contacting the repository.
        var server = new McpServer(new CheckOptions(dir, null, null, List.of(), null, null, "http://127.0.0.1:9/", false,
                dir.resolve("cache"), CheckOptions.Format.TEXT, null, List.of()), new Fixtures.Output(), Check::check);

        // An explicit null id is still a request and gets an empty result, while a message with no
        // id is a notification and handle returns null.
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":null,\"result\":{}}", server.handle("{\"jsonrpc\":\"2.0\",\"id\":null,\"method\":\"ping\"}"));
        assertNull(server.handle("{\"jsonrpc\":\"2.0\",\"method\":\"ping\"}"));
        // JSON-RPC's standard codes: -32700 for text that does not parse, and the message begins
        // with "Parse error: ".
        assertEquals(-32700L, code(server.handle("{\"jsonrpc\":\"2.0\",")));
        assertTrue(Json.string(Json.parse(server.handle("{\"id\":1,")), "error.message").startsWith("Parse error: "));
        // -32600 for an invalid request: a batch array is refused, as is an object with no method.
        assertEquals(-32600L, code(server.handle("[{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}]")));
        assertEquals(-32600L, code(server.handle("{\"jsonrpc\":\"2.0\",\"id\":1}")));
        // -32601 for a method the server does not offer.
        assertEquals(-32601L, code(server.handle("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"resources/list\"}")));
        // A protocolVersion in _meta that the server does not accept is answered with error
        // -32022.
        assertEquals(-32022L, code(server.handle("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\","
                + "\"params\":{\"_meta\":{\"io.modelcontextprotocol/protocolVersion\":\"2030-01-01\"}}}")));
        // -32602 for invalid params: an unknown tool name or an unknown prompt name.
        assertEquals(-32602L, code(server.handle("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/call\",\"params\":{\"name\":\"deploy\"}}")));
        assertEquals(-32602L, code(server.handle("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"prompts/get\",\"params\":{\"name\":\"other\"}}")));

        // A known tool given a bad argument returns a normal result with isError true, and its
        // text explains the expected GROUP:ARTIFACT form.
        var failed = Json.parse(server.handle("{\"jsonrpc\":\"2.0\",\"id\":\"a\",\"method\":\"tools/call\",\"params\":"
                + "{\"name\":\"check_dependency_upgrade\",\"arguments\":{\"dependency\":\"com.acme\"}}}"));
        assertEquals(true, Json.object(Json.object(failed).get("result")).get("isError"));
        assertEquals("dependency must be GROUP:ARTIFACT (put the version in \"to\"), got: com.acme",
                Json.string(Json.array(Json.object(Json.object(failed).get("result")).get("content")).get(0), "text"));
    }

    /**
     * Returns error.code; the parser yields Long, hence the L literals in the assertions.
     */
    private static Object code(String answer) {
        return Json.object(Json.object(Json.parse(answer)).get("error")).get("code");
    }
}
