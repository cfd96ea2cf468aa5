package dev.ralsafen.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void startsEachWayItIsCalled() {
        var out = new ByteArrayOutputStream();
        var err = new ByteArrayOutputStream();
        var o = new PrintStream(out, true, StandardCharsets.UTF_8);
        var e = new PrintStream(err, true, StandardCharsets.UTF_8);

        assertEquals(0, Main.run(new String[] {"--help"}, o, e));
        assertTrue(out.toString(StandardCharsets.UTF_8).startsWith("ralsafen: checks"));
        out.reset();
        assertEquals(2, Main.run(new String[0], o, e));
        assertEquals(Main.usage(), out.toString(StandardCharsets.UTF_8));
        out.reset();
        assertEquals(0, Main.run(new String[] {"version"}, o, e));
        assertEquals("ralsafen " + Main.version() + "\n", out.toString(StandardCharsets.UTF_8));
        assertEquals(2, Main.run(new String[] {"release"}, o, e));
        assertEquals("ralsafen: Unknown command: release\nRun 'ralsafen --help' for the options.\n",
                err.toString(StandardCharsets.UTF_8));
    }
}
