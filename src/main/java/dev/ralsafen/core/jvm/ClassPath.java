package dev.ralsafen.core.jvm;

import dev.ralsafen.core.jvm.model.ApiClass;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves references to classes outside a module's own API: the platform library, and optionally
 * further jars and class directories.
 *
 * <p>{@link #jdk()} reads only platform packages ({@code java}, {@code javax}, {@code jdk},
 * {@code sun}); {@link #jdkAnd} adds the given roots.
 */
public interface ClassPath {

    /**
     * The parsed {@link ApiClass} for {@code internalName} (slashes, no {@code .class}),
     * or empty when it cannot be resolved.
     */
    Optional<ApiClass> find(String internalName);

    /** No classes — every reference unresolved. */
    ClassPath NONE = internalName -> Optional.empty();

    /**
     * One shared instance, so its cache lives for the whole process.
     */
    static ClassPath jdk() {
        return Jdk.INSTANCE;
    }

    /**
     * The platform library plus every class in {@code roots} (jars and/or class directories), the
     * platform library consulted first. Only the queried class's bytes are read, each via
     * {@link ApiReader#parse}.
     */
    static ClassPath jdkAnd(List<Path> roots) {
        if (roots.isEmpty()) {
            return jdk();
        }
        var jars = new Roots(roots);
        // A platform class always wins over a same-named class in the roots.
        return internalName -> jdk().find(internalName).or(() -> jars.find(internalName));
    }

    final class Jdk implements ClassPath {

        static final Jdk INSTANCE = new Jdk();

        /**
         * Misses are cached too, so each name is looked up at most once.
         */
        private static final Optional<ApiClass> MISSING = Optional.empty();

        private final Map<String, Optional<ApiClass>> cache = new ConcurrentHashMap<>();

        private Jdk() {
        }

        @Override
        public Optional<ApiClass> find(String internalName) {
            // only platform packages are looked up on the platform class loader
            if (!(internalName.startsWith("java/")
                || internalName.startsWith("javax/")
                || internalName.startsWith("jdk/")
                || internalName.startsWith("sun/"))) {
                return MISSING;
            }
            return cache.computeIfAbsent(internalName, name -> {
                try (var in = ClassLoader.getPlatformClassLoader()
                    .getResourceAsStream(name + ".class")) {
                    // Any read or parse failure becomes empty, so one bad class never fails the
                    // run.
                    return in == null ? MISSING : Optional.of(ApiReader.parse(in.readAllBytes()));
                } catch (IOException | RuntimeException unreadable) {
                    return MISSING;
                }
            });
        }
    }

    /**
     * Looks classes up in class directories and jars; jar entries are indexed by internal name on
     * first use, and a queried class is opened only then ({@link ApiReader#parse}).
     */
    final class Roots implements ClassPath {

        private final List<Path> roots;
        private Map<String, Path> index;
        /**
         * Both hits and misses are cached, so each class is read at most once.
         */
        private final Map<String, Optional<ApiClass>> cache = new ConcurrentHashMap<>();

        Roots(List<Path> roots) {
            this.roots = List.copyOf(roots);
        }

        @Override
        public Optional<ApiClass> find(String internalName) {
            return cache.computeIfAbsent(internalName, this::read);
        }

        /**
         * Synchronized so concurrent first lookups build the index only once.
         */
        private synchronized Map<String, Path> index() {
            if (index == null) {
                var entries = new java.util.HashMap<String, Path>();
                for (var root : roots) {
                    if (Files.isDirectory(root)) {
                        // Directories are probed directly in read(); only jars are indexed.
                        continue;
                    }
                    try (var zip = new java.util.zip.ZipFile(root.toFile())) {
                        zip.stream()
                            .map(java.util.zip.ZipEntry::getName)
                            .filter(e -> e.endsWith(".class") && !e.startsWith("META-INF/"))
                            .forEach(e -> entries.putIfAbsent(e.substring(0, e.length() - 6), root));
                    } catch (IOException | RuntimeException ignored) {
                        // an unreadable jar is skipped; its classes stay unresolved
                    }
                }
                index = entries;
            }
            return index;
        }

        private Optional<ApiClass> read(String internalName) {
            // Every directory is tried before any jar, whatever their order in roots.
            for (var root : roots) {
                if (Files.isDirectory(root)) {
                    var file = root.resolve(internalName + ".class");
                    if (Files.isRegularFile(file)) {
                        try {
                            return Optional.of(ApiReader.parse(Files.readAllBytes(file)));
                        } catch (IOException | RuntimeException unreadable) {
                            // An unreadable file in a directory ends the search without trying
                            // later roots.
                            return Optional.empty(); // one unreadable class never fails the run
                        }
                    }
                }
            }
            var jar = index().get(internalName);
            if (jar == null) {
                return Optional.empty();
            }
            try (var zip = new java.util.zip.ZipFile(jar.toFile())) {
                var entry = zip.getEntry(internalName + ".class");
                // A missing entry ends up in the catch below as empty.
                try (var in = zip.getInputStream(entry)) {
                    return Optional.of(ApiReader.parse(in.readAllBytes()));
                }
            } catch (IOException | RuntimeException unreadable) {
                return Optional.empty();
            }
        }
    }
}
