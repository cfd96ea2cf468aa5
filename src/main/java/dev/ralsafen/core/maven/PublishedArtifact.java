package dev.ralsafen.core.maven;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;

/**
 * The artifact a repository actually vends for the coordinates given: the
 * library as a published build, which on Android is not always a jar.
 *
 * <p>A Kotlin Multiplatform library is published as one module per target, and
 * the module without a suffix is a metadata shell that carries no bytecode. Its
 * Gradle module metadata names the JVM or Android module that does, and that
 * module is resolved instead.
 *
 * <p>An aar is unwrapped into a sibling directory of the cache and compared as
 * the directory of jars that it is.
 */
public record PublishedArtifact(String groupId, String artifactId, String version,
	List<Path> classJars, List<String> kotlinTargets, boolean android) {

	private static final String PLATFORM_TYPE = "org.jetbrains.kotlin.platform.type";

	/**
	 * List.copyOf freezes both lists and throws on a null list or a null element.
	 */
	public PublishedArtifact {
		classJars = List.copyOf(classJars);
		kotlinTargets = List.copyOf(kotlinTargets);
	}

	/**
	 * Resolves {@code groupId:artifactId:version} to what the repository holds.
	 *
	 * @throws IOException when nothing resembling a library is published: a
	 *         multiplatform library with no JVM or Android target has no bytecode
	 *         for a class rule to speak of
	 */
	public static PublishedArtifact resolve(MavenRepository repository, String groupId, String artifactId,
		String version, Path cacheDir) throws IOException, InterruptedException {

		Optional<Path> module = optional(repository, groupId, artifactId, version, "module", cacheDir);
		if (module.isPresent()) {
			// An unparseable module file, or one without usable variants, yields null and falls
			// through to the plain jar below.
			GradleModule variants = GradleModule.read(module.get(), artifactId)
				.orElse(null);
			if (variants != null) {
				GradleModule.Coordinates target = variants.jvm();
				// The metadata exists but names no JVM or Android module. The unsuffixed module is
				// then only a shell, so falling back to its jar would compare nothing.
				if (target == null) {
					throw new IOException(groupId + ":" + artifactId + ":" + version
						+ " is a Kotlin Multiplatform library without a JVM or Android target: "
						+ "there is no bytecode to compare.");
				}
				List<Path> jars = classJars(repository, target.group(), target.module(), target.version(), cacheDir);
				// The artifact carries the target module's coordinates, not the ones asked for.
				return new PublishedArtifact(target.group(), target.module(), target.version(),
					jars, variants.targets(), isAar(jars));
			}
		}

		List<Path> jars = classJars(repository, groupId, artifactId, version, cacheDir);
		return new PublishedArtifact(groupId, artifactId, version, jars, List.of(), isAar(jars));
	}

	/** True when the jars were unwrapped from an aar into its {@code -aar} directory. */
	private static boolean isAar(List<Path> classJars) {
		// This relies on the -aar directory name that extractAar builds, so the two suffixes must
		// stay the same.
		return classJars.stream()
			.anyMatch(jar -> jar.getParent() != null && jar.getParent().getFileName().toString().endsWith("-aar"));
	}

	/**
	 * True for the classes Android makes from a project's resources, which are not
	 * the library's own code: comparing across them reports the resources, not a break.
	 */
	public static boolean isAndroidGenerated(String internalName) {
		// With no slash, lastIndexOf gives -1 and the whole name is kept. R$ covers the nested
		// resource classes such as R$string.
		String simple = internalName.substring(internalName.lastIndexOf('/') + 1);
		return simple.equals("BuildConfig")
			|| simple.equals("R")
			|| simple.startsWith("R$");
	}

	/**
	 * Takes the jar unless the pom declares aar packaging, and otherwise, or when
	 * no jar is published, unwraps the aar.
	 */
	private static List<Path> classJars(MavenRepository repository, String groupId, String artifactId,
		String version, Path cacheDir) throws IOException, InterruptedException {

		// With aar packaging the jar is never requested, even if one is published.
		if (!"aar".equals(packaging(repository, groupId, artifactId, version, cacheDir))) {
			Optional<Path> jar = repository.download(groupId, artifactId, version, "jar", cacheDir);
			if (jar.isPresent()) return List.of(jar.get());
		}

		Optional<Path> aar = repository.download(groupId, artifactId, version, "aar", cacheDir);
		if (aar.isEmpty()) {
			throw new IOException("Could not find " + artifactId + "-" + version
				+ ".jar or .aar for " + groupId + ":" + artifactId + ":" + version + " in the repository.");
		}
		return extractAar(aar.get());
	}

	/**
	 * The packaging of an artifact whose coordinates say nothing about how it is
	 * packaged. A missing pom, or one that cannot be read, is treated as a jar.
	 */
	private static String packaging(MavenRepository repository, String groupId, String artifactId,
		String version, Path cacheDir) throws IOException, InterruptedException {

		Optional<Path> pom = optional(repository, groupId, artifactId, version, "pom", cacheDir);
		if (pom.isEmpty()) return "jar";
		try {
			return PomReader.read(pom.get()).packaging();
		} catch (IOException e) {
			return "jar";
		}
	}

	/** A download treated as optional, since a repository's metadata is best effort. */
	private static Optional<Path> optional(MavenRepository repository, String groupId, String artifactId,
		String version, String extension, Path cacheDir) throws InterruptedException {
		try {
			return repository.download(groupId, artifactId, version, extension, cacheDir);
		} catch (IOException | RuntimeException e) {
			return Optional.empty();
		}
	}

	/**
	 * Unwraps the {@code classes.jar} and top-level {@code libs/} jars of an aar
	 * into a directory beside it in the cache and returns them.
	 *
	 * <p>A marker file records a finished extraction, so a later call only lists
	 * the jars. Each jar is written to a temporary file first and moved into place.
	 */
	static List<Path> extractAar(Path aar) throws IOException {
		// lib-1.0.aar unpacks into lib-1.0-aar beside it.
		Path directory = aar.resolveSibling(aar.getFileName().toString().replaceFirst("\\.aar$", "") + "-aar");
		Path extracted = directory.resolve(".extracted");
		var jars = new ArrayList<Path>();

		try (ZipFile zip = new ZipFile(aar.toFile())) {
			var entries = zip.entries();
			while (entries.hasMoreElements()) {
				var entry = entries.nextElement();
				String name = entry.getName();
				boolean wanted = name.equals("classes.jar")
					|| (name.startsWith("libs/") && name.endsWith(".jar") && !name.substring(5).contains("/"));
				if (entry.isDirectory() || !wanted) continue;

				// Slashes become underscores, so libs/a.jar lands as libs_a.jar in the same flat
				// directory as classes.jar.
				Path target = directory.resolve(name.replace('/', '_'));
				// Once the marker exists, the aar's entries are still read to name the jars, but
				// nothing is rewritten.
				if (!Files.exists(extracted)) {
					Files.createDirectories(directory);
					try (var in = zip.getInputStream(entry)) {
						// The temporary file is in the target directory, so the atomic move stays
						// on one file system and no reader sees a half-written jar.
						Path temporary = Files.createTempFile(directory, "classes", ".part");
						Files.copy(in, temporary, StandardCopyOption.REPLACE_EXISTING);
						Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING,
							StandardCopyOption.ATOMIC_MOVE);
					}
				}
				jars.add(target);
			}
		}

		// This throws before the marker is written, so an aar without jars is never marked as
		// extracted.
		if (jars.isEmpty()) {
			throw new IOException(aar.getFileName() + " has no classes.jar: not an Android library.");
		}
		// The marker is written only after every jar is in place. An extraction cut short leaves
		// no marker and is redone on the next call.
		if (!Files.exists(extracted)) {
			Files.createDirectories(directory);
			Files.writeString(extracted, "");
		}
		return jars;
	}

	/**
	 * What Gradle's {@code .module} metadata says about each variant, read as a
	 * plain map and not by a parser written for it: everything is optional, and
	 * unknown keys are ignored.
	 *
	 * @param targets every target the library ships, for the report to say
	 * @param jvm     the module of the {@code jvm} target, or else of the
	 *                {@code androidJvm} one, or null when there is neither
	 */
	record GradleModule(List<String> targets, Coordinates jvm) {

		/** A module's coordinates as a variant's {@code available-at} names them. */
		record Coordinates(String group, String module, String version) {}

		static Optional<GradleModule> read(Path file, String name) throws IOException {
			Object parsed;
			try {
				// Gradle module metadata is JSON, which this YAML loader reads. A parse error
				// means the module is ignored, but a failure to read the file still throws.
				parsed = new Load(LoadSettings.builder().build()).loadFromString(Files.readString(file));
			} catch (RuntimeException e) {
				return Optional.empty();
			}
			if (!(parsed instanceof Map<?, ?> root) || !(root.get("variants") instanceof List<?> variants)) {
				return Optional.empty();
			}

			// A TreeSet sorts the targets and merges the several variants that point at the same
			// module.
			var targets = new TreeSet<String>();
			Coordinates jvm = null;
			Coordinates androidJvm = null;

			for (Object item : variants) {
				if (!(item instanceof Map<?, ?> variant)
					|| !(variant.get("available-at") instanceof Map<?, ?> at)) continue;

				String module = Objects.toString(at.get("module"), null);
				String group = Objects.toString(at.get("group"), null);
				String version = Objects.toString(at.get("version"), null);
				// A variant missing any coordinate is left out of the targets as well.
				if (module == null || group == null || version == null) continue;

				// a target is named by what follows the artifact id in its module's name
				targets.add(module.startsWith(name + "-") ? module.substring(name.length() + 1) : module);

				String platform = variant.get("attributes") instanceof Map<?, ?> attributes
					? Objects.toString(attributes.get(PLATFORM_TYPE), "") : "";
				// The first variant of each platform is kept. For an artifact named lib, a module
				// lib-jvm is listed as target jvm.
				if (platform.equals("jvm") && jvm == null) {
					jvm = new Coordinates(group, module, version);
				} else if (platform.equals("androidJvm") && androidJvm == null) {
					androidJvm = new Coordinates(group, module, version);
				}
			}
			if (targets.isEmpty()) return Optional.empty();
			// jvm is preferred, and androidJvm is used only when no jvm variant exists.
			return Optional.of(new GradleModule(List.copyOf(targets), jvm != null ? jvm : androidJvm));
		}
	}
}
