package dev.ralsafen;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

/** What the tests build on: files, compiled classes, jars, and a server on 127.0.0.1. */
public final class Fixtures {

    private Fixtures() {}

    /** Writes {@code text} at {@code root/relative}, making its folders. */
    public static Path write(Path root, String relative, String text) {
        try {
            Path file = root.resolve(relative);
            Files.createDirectories(file.getParent());
            return Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Compiles every .java file under {@code sources} into {@code classes}, against {@code classpath}. */
    public static Path compile(Path sources, Path classes, Path... classpath) {
        try (Stream<Path> files = Files.walk(sources)) {
            List<String> args = new ArrayList<>(List.of("-d", classes.toString(), "-g"));
            if (classpath.length > 0) {
                args.add("-cp");
                args.add(String.join(java.io.File.pathSeparator, Stream.of(classpath).map(Path::toString).toList()));
            }
            files.filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
            var err = new ByteArrayOutputStream();
            int code = ToolProvider.getSystemJavaCompiler().run(null, null, err, args.toArray(String[]::new));
            if (code != 0) throw new IllegalStateException(err.toString(StandardCharsets.UTF_8));
            return classes;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Packs a folder of classes into a jar. */
    public static Path jar(Path classes, Path jar) {
        try (Stream<Path> files = Files.walk(classes);
             var out = new JarOutputStream(Files.newOutputStream(Files.createDirectories(jar.getParent()).resolve(jar.getFileName())))) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
            return jar;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Publishes {@code classes} as {@code groupId:artifactId:version} in the repository folder: its jar and pom. */
    public static void publish(Path repo, String groupId, String artifactId, String version, Path classes) {
        Path dir = repo.resolve(groupId.replace('.', '/') + "/" + artifactId + "/" + version);
        jar(classes, dir.resolve(artifactId + "-" + version + ".jar"));
        write(dir, artifactId + "-" + version + ".pom", "<project><modelVersion>4.0.0</modelVersion><groupId>" + groupId
                + "</groupId><artifactId>" + artifactId + "</artifactId><version>" + version + "</version></project>");
    }

    /** The artifact's maven-metadata.xml, listing {@code versions}. */
    public static void metadata(Path repo, String groupId, String artifactId, String... versions) {
        StringBuilder xml = new StringBuilder("<metadata><groupId>" + groupId + "</groupId><artifactId>" + artifactId
                + "</artifactId><versioning><versions>");
        for (String version : versions) xml.append("<version>").append(version).append("</version>");
        write(repo, groupId.replace('.', '/') + "/" + artifactId + "/maven-metadata.xml",
                xml.append("</versions></versioning></metadata>").toString());
    }

    /** A zip of the given files. */
    public static byte[] zip(Map<String, String> files) {
        var bytes = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(bytes)) {
            for (var file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** A gzipped ustar archive of the given files. */
    public static byte[] tgz(Map<String, String> files) {
        var bytes = new ByteArrayOutputStream();
        try (var out = new GZIPOutputStream(bytes)) {
            for (var file : files.entrySet()) {
                byte[] body = file.getValue().getBytes(StandardCharsets.UTF_8);
                byte[] header = new byte[512];
                field(header, 0, file.getKey());
                field(header, 100, "0000644");
                field(header, 124, String.format("%011o", body.length));
                field(header, 136, "00000000000");
                header[156] = '0';
                field(header, 257, "ustar");
                field(header, 263, "00");
                java.util.Arrays.fill(header, 148, 156, (byte) ' ');
                int sum = 0;
                for (byte b : header) sum += b & 0xff;
                field(header, 148, String.format("%06o", sum));
                out.write(header);
                out.write(body);
                out.write(new byte[(512 - body.length % 512) % 512]);
            }
            out.write(new byte[1024]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static void field(byte[] header, int offset, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, header, offset, bytes.length);
    }

    /** Serves the files of the map, by path without the leading slash, as they are when asked for. */
    public static HttpServer serve(Map<String, byte[]> files) {
        return server(exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getRawPath().substring(1));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** Serves the files under {@code root} on 127.0.0.1; a missing file is a 404. */
    public static HttpServer serve(Path root) {
        return server(exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getRawPath().substring(1)).normalize();
            byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** Answers every request with {@code status} and no body. */
    public static HttpServer status(int status) {
        return server(exchange -> {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
    }

    private static HttpServer server(com.sun.net.httpserver.HttpHandler handler) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", handler);
            server.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A stream to hand to a command, read back with {@link Object#toString()}. */
    public static final class Output extends PrintStream {
        private final ByteArrayOutputStream bytes;

        public Output() {
            this(new ByteArrayOutputStream());
        }

        private Output(ByteArrayOutputStream bytes) {
            super(bytes, true, StandardCharsets.UTF_8);
            this.bytes = bytes;
        }

        @Override
        public String toString() {
            return bytes.toString(StandardCharsets.UTF_8);
        }

        public void reset() {
            bytes.reset();
        }
    }
}
