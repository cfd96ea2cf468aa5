package dev.ralsafen.cli;

import java.io.PrintStream;
import java.util.Arrays;

/**
 * Entry point for the ralsafen command-line tool. Preconditions: none (the
 * process arguments are passed by the JVM). Postconditions: the process exit code
 * is the one the command returns, or ERROR for a usage or setup problem.
 */
public final class Main {

    /**
     * Exit code for a run that succeeded.
     */
    static final int OK = 0;

    /**
     * Exit code for breaking changes.
     */
    static final int BREAKING = 1;

    /**
     * Exit code for a usage or setup problem, or an unexpected failure.
     */
    static final int ERROR = 2;

    private Main() {}

    public static void main(String[] args) {
        // run() stays separate from System.exit so it can be called with other streams and its
        // code read back without ending the JVM.
        System.exit(run(args, System.out, System.err));
    }

    static int run(String[] args, PrintStream out, PrintStream err) {
        // Help requested explicitly exits OK. No arguments at all prints the same text but exits
        // ERROR, since nothing was run.
        if (args.length == 0 || args[0].equals("help") || args[0].equals("--help") || args[0].equals("-h")) {
            out.print(usage());
            return args.length == 0 ? ERROR : OK;
        }
        // The subcommand's own arguments, empty when only the command was given.
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        try {
            // Each command decides its own exit code; only the errors below are mapped here.
            return switch (args[0]) {
                case "check" -> Check.run(CheckOptions.parse(rest), out, err);
                case "upgrade" -> Upgrade.run(rest, out, err);
                // The MCP server speaks over the process's standard input, not a stream passed to
                // run.
                case "mcp" -> McpServer.run(rest, System.in, out, err);
                case "version", "--version" -> {
                    out.println("ralsafen " + version());
                    yield OK;
                }
                // An unknown command is reported as a usage error, so the help hint follows it.
                default -> throw new UsageException("Unknown command: " + args[0]);
            };
        } catch (UsageException e) {
            err.println("ralsafen: " + e.getMessage());
            err.println("Run 'ralsafen --help' for the options.");
            return ERROR;
        } catch (SetupException e) {
            err.println("ralsafen: " + e.getMessage());
            return ERROR;
        } catch (RuntimeException e) {
            // Anything unexpected inside the tool is a bug, not a breaking change: report it as such.
            err.println("ralsafen: unexpected error: " + e);
            err.println("Please report it to support@vendor.example with the command you ran.");
            return ERROR;
        }
    }

    /**
     * The Implementation-Version from the jar manifest, or "dev" when there is none.
     */
    static String version() {
        // This is null when the classes do not come from a jar whose manifest sets it, as when run
        // from a build folder.
        String version = Main.class.getPackage().getImplementationVersion();
        return version == null ? "dev" : version;
    }

    /**
     * Supplies the command usage text printed for no arguments or `help`.
     */
    static String usage() {
        // The text block already ends in a newline, which is why run prints it with print rather
        // than println.
        return """
                ralsafen: checks a JVM library's build against its last published release, and what a
                dependency upgrade breaks in any JVM project.

                Usage:
                  ralsafen check [options]     in the library's folder, after building it
                  ralsafen upgrade GROUP:ARTIFACT[:VERSION] [options]
                                               which places in this project break if that dependency
                                               moves to VERSION (default: its latest release)
                  ralsafen upgrade --changed-since REF [options]
                                               the same for every dependency whose version changed since
                                               the git commit or branch REF (a Dependabot or Renovate PR)
                  ralsafen mcp [options]       MCP server for AI agents (stdio)
                  ralsafen version

                check options (all optional: read from pom.xml or the Gradle build when not given):
                  --project DIR              the library's folder (default: the current folder)
                  --artifact GROUP:ARTIFACT  the published library, e.g. com.acme:acme-core
                  --current PATH             the build to check: a jar or a folder of classes (repeat for several)
                  --version V                the version the build declares (e.g. 1.4.0-SNAPSHOT): picks the release
                                             to compare with and is checked against the changes
                  --against V                compare with this published version instead
                  --format F                 text (default), json, markdown (PR comment) or sarif (code scanning);
                                             also --json, --markdown, --sarif
                  --exclude PACKAGE          a package (with its subpackages) or type that is not API, e.g.
                                             com.acme.internal; its changes are left out (repeat, or separate
                                             with commas; * and ** are globs)
                  --changelog                also print a changelog draft (text format)
                  --classpath PATHS          jars the build depends on, separated by ':' (';' on Windows); only
                                             needed when they are not in pom.xml, a Gradle build/publications POM
                                             or ~/.m2, to tell classes moved into a dependency from removed ones
                  --repository URL           Maven repository (default: Maven Central)
                  --cache DIR                where published releases are kept (default: ~/.cache/ralsafen)

                upgrade options (after building the project):
                  --from V                   the version used now (default: read from pom.xml, build.gradle(.kts)
                                             or gradle/libs.versions.toml)
                  --project DIR, --current PATH, --format F, --repository URL, --cache DIR: as for check
                  Exit codes: 0 safe for this project, 1 it breaks places in this project, 2 cannot tell.

                mcp options: --project DIR (default folder for the tool), --repository URL, --cache DIR
                  Claude Code: claude mcp add ralsafen -- java -jar /path/to/ralsafen.jar mcp

                Exit codes: 0 compatible (or allowed by the declared version), 1 breaking changes the declared
                version does not allow, 2 usage or setup error.
                """;
    }

    /**
     * A usage error: a bad or missing argument or an unknown command.
     */
    static final class UsageException extends RuntimeException {
        /**
         * Exceptions are Serializable through Throwable, so a fixed id is declared.
         */
        private static final long serialVersionUID = 1L;

        UsageException(String message) {
            super(message);
        }
    }

    /**
     * A setup error: a problem with the environment rather than with how the command was invoked.
     */
    static final class SetupException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        SetupException(String message) {
            super(message);
        }

        /**
         * Keeps the underlying failure as the cause while the message stays readable.
         */
        SetupException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
