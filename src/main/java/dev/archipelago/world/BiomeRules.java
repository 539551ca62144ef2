package dev.archipelago.world;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.logging.LogUtils;
import org.slf4j.Logger;

/** Biome lookup tables read from a rules file: the shipped defaults, optionally preceded by an
 * external override file. Format: {@code # notes}, a {@code [section]} line, then
 * {@code pattern value} rules (first match wins; {@code =id} exact, {@code *} wildcard, anything
 * else a substring match). Results are cached per section and id. */
public final class BiomeRules {
	private BiomeRules() {}
	private static final Logger LOGGER = LogUtils.getLogger();

	/** @param exact pattern compared with equals, else contains ("*" matches all). */
	private record Rule(String pattern, boolean exact, String value) {
		boolean matches(String id) { return exact ? id.equals(pattern) : pattern.equals("*") || id.contains(pattern); }
	}
	/** section name → rules in priority order (color, ocean, cave, stone). */
	private static volatile Map<String, List<Rule>> sections = parseDefault();
	/** key "section|id" → resolved value or "" when no rule matched. */
	private static final Map<String, String> memo = new ConcurrentHashMap<>();

	private static Map<String, List<Rule>> parseDefault() {
		try (InputStream in = BiomeRules.class.getResourceAsStream("/assets/archipelago_world/biome_rules.txt")) {
			if (in == null) return new HashMap<>();
			return parse(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) { return new HashMap<>(); }
	}

	/** Bracketed-section parse. Rules keep their order (first match wins); a line with fewer than
	 * two fields is skipped. */
	static Map<String, List<Rule>> parse(Reader r) throws IOException {
		Map<String, List<Rule>> out = new HashMap<>();
		String sec = "";
		try (BufferedReader br = new BufferedReader(r)) {
			String line;
			while ((line = br.readLine()) != null) {
				line = line.strip();
				if (line.isEmpty() || line.startsWith("#")) continue;
				// A section header changes the section for all rules after it; rules before any
				// header go to the "" section.
				if (line.startsWith("[") && line.endsWith("]")) { sec = line.substring(1, line.length() - 1).strip(); continue; }
				String[] f = line.split("\\s+");
				if (f.length < 2) continue;
				// A leading "=" marks an exact match and is stripped off; any other pattern is a
				// substring match, with "*" matching everything.
				boolean exact = f[0].startsWith("=");
				out.computeIfAbsent(sec, k -> new ArrayList<>())
						.add(new Rule(exact ? f[0].substring(1) : f[0], exact, f[1]));
			}
		}
		return out;
	}

	/** Puts the rules of an external file ahead of the shipped defaults; a missing file changes nothing. */
	public static void loadOverrides(Path file) {
		if (!Files.isRegularFile(file)) return;
		try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			Map<String, List<Rule>> extra = parse(r);
			Map<String, List<Rule>> merged = new HashMap<>();
			Map<String, List<Rule>> base = parseDefault();
			for (String k : base.keySet()) merged.put(k, new ArrayList<>(base.get(k)));
			for (Map.Entry<String, List<Rule>> e : extra.entrySet())
				merged.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).addAll(0, e.getValue());
			// A new map is built and published through the volatile field in one write; the memo
			// is cleared after it, because cached values may come from the old rules.
			sections = merged;   // readers see the old or the new map, never a partial one
			memo.clear();
		} catch (IOException e) {
			LOGGER.warn("[Archipelago] could not read {}, its rules are not applied: {}", file, e.toString());
		}
	}

	/** The raw rule value for a section + id (null = no rule covers it). */
	public static String lookup(String section, String id) {
		if (id == null) return null;
		String key = section + "|" + id, v = memo.get(key);
		// An empty string caches a miss, so an id with no matching rule is not rescanned.
		if (v != null) return v.isEmpty() ? null : v;
		v = "";
		Map<String, List<Rule>> rules = sections;
		List<Rule> list = rules.get(section);
		if (list != null) for (Rule rule : list) if (rule.matches(id)) { v = rule.value(); break; }
		memo.put(key, v);
		// Rules loaded meanwhile may have cleared the memo before this put: the old value goes.
		if (rules != sections) memo.remove(key, v);
		return v.isEmpty() ? null : v;
	}

	public static int color(String id) {
		String v = lookup("color", id);
		// A missing or non-hex value falls back to the same default colour.
		try { return v == null ? 0x2F6B2A : Integer.parseInt(v, 16); } catch (NumberFormatException e) { return 0x2F6B2A; }
	}

	/** The ocean biome used along the coast of a biome (default minecraft:ocean). */
	public static String coastOcean(String id) {
		String v = lookup("ocean", id);
		return v == null ? "minecraft:ocean" : v;
	}

	/** Cave section: "dry" or "cold" tags for a surface biome. */
	public static boolean caveDry(String id) { return "dry".equals(lookup("cave", id)); }
	public static boolean caveCold(String id) { return "cold".equals(lookup("cave", id)); }

	/** Stone section: "yes" marks surface biomes that keep stone. */
	public static boolean keepsStone(String id) { return "yes".equals(lookup("stone", id)); }
}
