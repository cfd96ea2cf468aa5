/*
 * Checks how Main.run answers command lines that need no project: --help and version print to out
 * and exit 0, no arguments prints the usage text and exits 2, and an unknown command is reported
 * on err with a hint and exit 2.
 */
package dev.ralsafen.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralsafen.Fixtures;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void startsEachWayItIsCalled() {
        var out = new Fixtures.Output();
        var err = new Fixtures.Output();

        assertEquals(0, Main.run(new String[] {"--help"}, out, err));
        assertTrue(out.toString().startsWith("ralsafen: checks"));
        out.reset();
        assertEquals(2, Main.run(new String[0], out, err));
        assertEquals(Main.usage(), out.toString());
        out.reset();
        assertEquals(0, Main.run(new String[] {"version"}, out, err));
        assertEquals("ralsafen " + Main.version() + "\n", out.toString());
        assertEquals(2, Main.run(new String[] {"release"}, out, err));
        assertEquals("ralsafen: Unknown command: release\nRun 'ralsafen --help' for the options.\n", err.toString());
    }
}
