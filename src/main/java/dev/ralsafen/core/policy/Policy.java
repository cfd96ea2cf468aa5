package dev.ralsafen.core.policy;

import dev.ralsafen.core.jvm.DeclaredApi;
import dev.ralsafen.core.jvm.UnstableApi;
import dev.ralsafen.core.report.ApiChange;
import dev.ralsafen.core.report.ChangeKind;
import dev.ralsafen.core.report.CompatibilityReport;
import dev.ralsafen.core.version.ReleaseLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;
import org.snakeyaml.engine.v2.exceptions.YamlEngineException;

/**
 * Turns a {@link CompatibilityReport} into a decision, and a decision into an exit status.
 *
 * <p>The policy drops changes to excluded types, accepts breaking changes that an
 * accept rule names, and decides which reports fail the build.
 *
 * <p>Without a {@code .ralsafen.yml}, {@code Policy.NONE} is used.
 */
public record Policy(List<Pattern> exclude, List<Policy.Rule> accept, Policy.FailOn failOn,
	List<String> unstable, List<String> include, List<String> excludeAnnotations
) implements UnaryOperator<CompatibilityReport> {

	/** What decides the build. */
	public enum FailOn { BREAKING, MINOR, NEVER }

	public static final String FILE_NAME = ".ralsafen.yml";

	/**
	 * apply compares against this by record equality, so any parsed policy with the same values is
	 * treated as no policy.
	 */
	public static final Policy NONE = new Policy(List.of(), List.of(), FailOn.BREAKING);

	/**
	 * @param kind     a kind of change to excuse, or null for any kind
	 * @param element  a pattern over the element, or null for any element
	 * @param reason   the reason to acknowledge, or null for none
	 */
	public record Rule(ChangeKind kind, Pattern element, String reason) {

		boolean matches(ApiChange change) {
			return (kind == null || kind == change.kind())
				&& (element == null || matchesElement(element, change));
		}
	}

	public Policy {
		exclude = List.copyOf(exclude);
		accept = List.copyOf(accept);
		// null means no list was given, which takes the defaults
		unstable = unstable == null ? UnstableApi.DEFAULTS : List.copyOf(unstable);
		include = include == null ? List.of() : List.copyOf(include);
		excludeAnnotations = excludeAnnotations == null ? List.of() : List.copyOf(excludeAnnotations);
	}

	/** A policy with the default unstable annotations. */
	public Policy(List<Pattern> exclude, List<Rule> accept, FailOn failOn) {
		this(exclude, accept, failOn, UnstableApi.DEFAULTS);
	}

	/** A policy with no allow-list and no excluded annotations. */
	public Policy(List<Pattern> exclude, List<Rule> accept, FailOn failOn, List<String> unstable) {
		this(exclude, accept, failOn, unstable, List.of(), List.of());
	}

	/** The annotation entries of the allow-list, without their leading {@code @}. */
	public List<String> api() {
		return include.stream()
			.filter(entry -> entry.startsWith("@"))
			.map(entry -> entry.substring(1))
			.toList();
	}

	/** The allow-list and exclude-list this file declares, in the form the reader takes them. */
	public DeclaredApi declaredApi() {
		List<Pattern> names = include.stream()
			.filter(entry -> !entry.startsWith("@"))
			.map(Policy::glob)
			.toList();
		return new DeclaredApi(api(), names, excludeAnnotations);
	}

	/**
	 * Merges a build's declared allow-list and excluded annotations with the file's.
	 *
	 * <p>The file's include list wins whenever it has one; otherwise the build's
	 * annotations become the allow-list. The build's excluded annotations are added
	 * to the file's.
	 */
	public Policy withDeclared(List<String> declaredInclude, List<String> declaredExclude) {
		var exclusions = new ArrayList<>(excludeAnnotations);
		declaredExclude.stream().filter(name -> !exclusions.contains(name)).forEach(exclusions::add);
		// A non-empty include list in the file replaces the build's annotations entirely instead
		// of merging with them.
		List<String> allow = include.isEmpty()
			? declaredInclude.stream().map(name -> "@" + name).toList()
			: include;
		return new Policy(exclude, accept, failOn, unstable, allow, exclusions);
	}

	/** Characters that separate a name from what is nested in it. */
	private static final String SEPARATORS = "./\\#:(";

	@Override
	public CompatibilityReport apply(CompatibilityReport report) {
		// apply uses only exclude and accept, so skipping the work for an equal policy changes
		// nothing.
		if (this.equals(NONE)) return report;

		var changes = new ArrayList<ApiChange>();
		for (ApiChange change : report.changes()) {
			// An excluded change is dropped before any accept rule is looked at.
			if (exclude.stream().anyMatch(pattern -> matchesType(pattern, change))) continue;

			// Only breaking changes not already accepted are checked. The first matching rule in
			// file order supplies the reason.
			var rule = change.impact().isBreaking() && !change.isAccepted()
				? accept.stream().filter(r -> r.matches(change)).findFirst()
				: Optional.<Rule>empty();
			changes.add(rule.map(r -> change.accepted(r.reason())).orElse(change));
		}
		return new CompatibilityReport(changes);
	}

	/** Whether the configured policy fails the build for this report */
	public boolean fails(CompatibilityReport report) {
		return switch (failOn) {
			case BREAKING -> !report.isCompatible();
			// Any change needing more than a patch release fails, so both a minor and a breaking
			// change fail the build.
			case MINOR    -> report.requiredLevel() != ReleaseLevel.PATCH;
			case NEVER    -> false;
		};
	}

	// --- reading .ralsafen.yml -------------------------------------------------------------------

	public static Policy parse(String yaml) {
		Object root;
		try {
			root = new Load(LoadSettings.builder().setLabel(FILE_NAME).build()).loadFromString(yaml);
		} catch (YamlEngineException e) {
			throw new PolicyException(e.getMessage(), e);
		}
		// An empty file parses to null and gives the same result as having no file.
		if (root == null) return NONE;
		if (!(root instanceof Map<?, ?> map)) {
			throw new PolicyException(FILE_NAME + " must be a map with exclude, accept and failOn");
		}

		for (Object key : map.keySet()) {
			// notApi is read as another name for unstable, and api adds annotation entries to
			// include.
			if (!List.of("include", "exclude", "unstable", "accept", "failOn", "notApi", "api").contains(String.valueOf(key)))
				throw new PolicyException("Unknown key '" + key + "' in " + FILE_NAME
					+ " (expected include, exclude, unstable, accept or failOn)");
		}

		var exclude = new ArrayList<Pattern>();
		var excludeAnnotations = new ArrayList<String>();
		for (Object entry : list(map.get("exclude"), "exclude")) {
			// A lone @ names no annotation, so it is rejected.
			if (!(entry instanceof String element) || element.isBlank() || element.trim().equals("@"))
				throw new PolicyException("exclude entries must be package, type or glob names, or @ and an annotation, found: " + entry);
			if (element.trim().startsWith("@"))
				excludeAnnotations.add(element.trim().substring(1));
			else
				exclude.add(glob(element.trim()));
		}

		var include = new ArrayList<String>();
		for (Object entry : list(map.get("include"), "include")) {
			if (!(entry instanceof String element) || element.isBlank() || element.trim().equals("@"))
				throw new PolicyException("include entries must be package, type or glob names, or @ and an annotation, found: " + entry);
			include.add(element.trim());
		}

		var accept = new ArrayList<Rule>();
		for (Object entry : list(map.get("accept"), "accept")) accept.add(rule(entry));

		FailOn failOn = FailOn.BREAKING;
		if (map.get("failOn") != null) {
			// The value is matched case-insensitively, so minor selects MINOR.
			String value = String.valueOf(map.get("failOn")).trim().toUpperCase(Locale.ROOT);
			try {
				failOn = FailOn.valueOf(value);
			} catch (IllegalArgumentException e) {
				throw new PolicyException("failOn must be breaking, minor or never, found: " + map.get("failOn"));
			}
		}

		// configuration adds to the defaults and never replaces them
		var unstable = new ArrayList<>(UnstableApi.DEFAULTS);
		for (var key : List.of("unstable", "notApi")) {
			for (Object entry : list(map.get(key), key)) {
				if (!(entry instanceof String element) || element.isBlank())
					throw new PolicyException(key + " entries must be annotation names, found: " + entry);
				// a leading @ is how includes are written, so it is taken on unstable too
				String name = element.trim().startsWith("@") ? element.trim().substring(1) : element.trim();
				if (!unstable.contains(name)) unstable.add(name);
			}
		}

		for (Object entry : list(map.get("api"), "api")) {
			if (!(entry instanceof String element) || element.isBlank())
				throw new PolicyException("api entries must be annotation names, found: " + entry);
			// @Foo and Foo both become @Foo, the form in which include holds its annotation
			// entries.
			String annotation = "@" + (element.trim().startsWith("@")
				? element.trim().substring(1) : element.trim());
			if (!include.contains(annotation)) include.add(annotation);
		}

		return new Policy(exclude, accept, failOn, unstable, include, excludeAnnotations);
	}

	private static Rule rule(Object entry) {
		// A bare string excuses every kind of change to the elements it matches.
		if (entry instanceof String element && !element.isBlank())
			return new Rule(null, glob(element.trim()), null);

		if (entry instanceof Map<?, ?> map) {
			for (Object key : map.keySet()) {
				if (!List.of("element", "kind", "reason").contains(String.valueOf(key)))
					throw new PolicyException("Unknown key '" + key + "' in an accept entry (expected element, kind or reason)");
			}

			ChangeKind kind = null;
			if (map.get("kind") != null) {
				try {
					kind = ChangeKind.valueOf(String.valueOf(map.get("kind")).trim().toUpperCase(Locale.ROOT));
				} catch (IllegalArgumentException e) {
					throw new PolicyException("Unknown change kind: " + map.get("kind"));
				}
			}
			Pattern element = map.get("element") == null
				? null
				: glob(String.valueOf(map.get("element")).trim());
			// A rule with neither field would excuse every breaking change.
			if (kind == null && element == null)
				throw new PolicyException("An accept entry needs an element, a kind, or both");
			String reason = map.get("reason") == null ? null : String.valueOf(map.get("reason")).trim();
			return new Rule(kind, element, reason);
		}
		throw new PolicyException("accept entries must be an element name or a map with element, kind and reason, found: " + entry);
	}

	private static Collection<?> list(Object node, String key) {
		if (node == null) return List.of();
		// A single scalar is rejected instead of being wrapped into a list.
		if (node instanceof Collection<?> list) return list;
		throw new PolicyException(key + " must be a list");
	}

	/** Turns a package, type or signature pattern into a regular expression. */
	static Pattern glob(String pattern) {
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			// ** crosses separators. A single * stops at . / \ # :, so com.* matches com.a but not
			// com.a.B on its own.
			if (c == '*' && i + 1 < pattern.length() && pattern.charAt(i + 1) == '*') {
				regex.append(".*");
				i++;
			} else if (c == '*') {
				regex.append("[^./\\\\#:]*");
			} else {
				// Every other character is quoted, so . and $ are matched literally.
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(regex.toString());
	}

	public static boolean matchesType(Pattern pattern, ApiChange change) {
		// $ becomes . so that a pattern written Outer.Inner matches the nested type Outer$Inner.
		return matchesNameOrParent(pattern, change.type().replace('$', '.'));
	}

	/**
	 * Matches the element's full signature, and also with the spaces after the
	 * commas of its parameter list removed, so a rule written either way matches.
	 */
	private static boolean matchesElement(Pattern pattern, ApiChange change) {
		return matchesNameOrParent(pattern, change.element())
			|| matchesNameOrParent(pattern, change.element().replace(", ", ","));
	}

	private static boolean matchesNameOrParent(Pattern pattern, String name) {
		if (pattern.matcher(name).matches()) return true;

		// a pattern naming an enclosing package, type or member applies to what is nested in it
		for (int i = 1; i < name.length(); i++) {
			if (SEPARATORS.indexOf(name.charAt(i)) >= 0 && pattern.matcher(name.substring(0, i)).matches())
				return true;
		}
		return false;
	}
}
