package dev.ralsafen.core.source.registry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

/**
 * Minimal archive readers — zip via the JDK, tar.gz via {@link GZIPInputStream}
 * and a hand-read ustar header loop. Bounds-checked and entry-filtered, with
 * paths that could escape a directory rejected.
 */
public final class Archives {

    /** Ceiling per file (4 MiB); larger files are skipped. */
    private static final long MAX_FILE = 4L * 1024 * 1024;
    /** Ceiling per archive (256 MiB decompressed). */
    private static final long MAX_TOTAL = 256L * 1024 * 1024;

    private Archives() {
    }

    /** Extract the entries a predicate wants from a zip, keyed by path below the top-level directory. */
    public static Map<String, String> zip(byte[] archive, Predicate<String> wanted) throws IOException {
        return zip(archive, wanted, null);
    }

    /**
     * Extract the entries a predicate wants from a zip. With a
     * {@code rootMarker}, only the part of each path after that marker is
     * kept and entries without it are skipped; without one, the top-level
     * directory is dropped.
     */
    public static Map<String, String> zip(byte[] archive, Predicate<String> wanted, String rootMarker)
            throws IOException {
        var files = new LinkedHashMap<String, String>();
        var total = 0L;
        try (var in = new ZipInputStream(new ByteArrayInputStream(archive))) {
            for (var entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // Example: with marker "src/", "pkg-1.0/src/lib.rs" becomes "lib.rs". Without a
                // marker, "pkg/a.js" becomes "a.js".
                var path = rootMarker == null ? stripFirstSegment(entry.getName())
                        : afterMarker(entry.getName(), rootMarker);
                if (entry.isDirectory() || path == null || !safe(path) || !wanted.test(path)) {
                    continue;
                }
                // Reading one byte past the ceiling tells an oversized entry apart from one
                // exactly at it. Such an entry is skipped without counting, and getNextEntry
                // discards the rest of it.
                var content = in.readNBytes((int) MAX_FILE + 1);
                if (content.length > MAX_FILE) {
                    continue;
                }
                total += content.length;
                if (total > MAX_TOTAL) {
                    throw new IOException("Archive too large");
                }
                files.put(path, new String(content, StandardCharsets.UTF_8));
            }
        }
        return files;
    }

    /** Extract the entries a predicate wants from a gzipped tarball, keyed by path relative to the top directory. */
    public static Map<String, String> tarGz(byte[] archive, Predicate<String> wanted) throws IOException {
        var files = new LinkedHashMap<String, String>();
        try (var in = new GZIPInputStream(new ByteArrayInputStream(archive))) {
            String longName = null; // name from a GNU long-name or PAX header, applied to the next entry
            var total = 0L;
            for (var header = in.readNBytes(512); header.length == 512; header = in.readNBytes(512)) {
                if (isZeroBlock(header)) {
                    break; // end-of-archive marker
                }
                var name = field(header, 0, 100);
                var prefix = field(header, 345, 155);
                // The size field is octal text; a blank one counts as zero.
                var size = Long.parseLong(
                        field(header, 124, 12).trim().isEmpty() ? "0" : field(header, 124, 12).trim(), 8);
                var type = (char) header[156];
                // Bodies are padded to whole 512-byte blocks, so a size of 1000 occupies 1024
                // bytes.
                var body = (size + 511) / 512 * 512;
                // Name headers are read whole into memory, so they get the same cap as a file
                // before any reading.
                if ((type == 'L' || type == 'x') && size > MAX_FILE) {
                    throw new IOException("Archive header too large");
                }
                if (type == 'L') {
                    // GNU long name: payload IS the NUL-terminated target path.
                    longName = new String(readExactly(in, size), StandardCharsets.UTF_8).replace("\0", "");
                    skip(in, body - size);
                    continue;
                }
                if (type == 'x') {
                    // PAX extended header: records of "LEN path=<target> k=v ...\n".
                    var pax = new String(readExactly(in, size), StandardCharsets.UTF_8);
                    for (var record : pax.split("\n")) {
                        var tab = record.indexOf(" path=");
                        if (tab >= 0) {
                            // Everything after " path=" becomes the name, and the last such record
                            // wins.
                            longName = record.substring(tab + " path=".length());
                        }
                    }
                    skip(in, body - size);
                    continue;
                }
                var path = stripFirstSegment(longName != null ? longName
                        : (prefix.isEmpty() ? name : prefix + "/" + name));
                // A long name applies to exactly one following entry, whatever its type.
                longName = null;
                // Only regular files (type '0' or NUL) are extracted. Directories, links and
                // unwanted or oversized files have their whole body skipped. Only extracted sizes
                // count toward MAX_TOTAL.
                if ((type == '0' || type == '\0') && path != null && safe(path)
                        && wanted.test(path) && size <= MAX_FILE) {
                    total += size;
                    if (total > MAX_TOTAL) {
                        throw new IOException("Archive too large");
                    }
                    files.put(path, new String(readExactly(in, size), StandardCharsets.UTF_8));
                    skip(in, body - size);
                } else {
                    skip(in, body);
                }
            }
        }
        return files;
    }

    /** Drop the top-level wrapper directory; null when nothing is left below it. */
    private static String stripFirstSegment(String entryName) {
        var name = entryName.replace('\\', '/');
        while (name.startsWith("./")) {
            name = name.substring(2);
        }
        var slash = name.indexOf('/');
        // Backslashes become slashes first. Examples: "./pkg/a.js" gives "a.js"; "pkg/", "pkg" and
        // "README" give null.
        return slash < 0 || slash == name.length() - 1 ? null : name.substring(slash + 1);
    }

    private static String afterMarker(String entryName, String marker) {
        // Backslashes become slashes first, as in stripFirstSegment.
        var name = entryName.replace('\\', '/');
        var index = name.indexOf(marker);
        return index < 0 ? null : name.substring(index + marker.length());
    }

    /** Reject anything that could escape a workspace directory, a drive prefix such as "C:" included. */
    private static boolean safe(String path) {
        return !path.startsWith("/") && !path.contains("../") && !path.equals("..")
                && !path.matches("[A-Za-z]:.*");
    }

    private static String field(byte[] header, int offset, int length) {
        var end = offset;
        // Header fields end at the first NUL unless they fill their full width.
        while (end < offset + length && header[end] != 0) {
            end++;
        }
        return new String(header, offset, end - offset, StandardCharsets.UTF_8);
    }

    private static boolean isZeroBlock(byte[] block) {
        for (var b : block) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    private static byte[] readExactly(InputStream in, long length) throws IOException {
        // Callers only pass lengths already capped at MAX_FILE, so the int cast cannot overflow.
        var bytes = in.readNBytes((int) length);
        if (bytes.length != length) {
            throw new IOException("Truncated archive");
        }
        return bytes;
    }

    private static void skip(InputStream in, long bytes) throws IOException {
        var remaining = bytes;
        while (remaining > 0) {
            var skipped = in.skip(remaining);
            // skip may return 0 before the end of the stream, so one byte is read to make
            // progress. End of stream stops skipping without an error.
            if (skipped <= 0) {
                if (in.read() < 0) {
                    return;
                }
                skipped = 1;
            }
            remaining -= skipped;
        }
    }
}
