/*
 * Reads recipe JSON files from the classpath and reduces them to what the book draws: the inputs,
 * the outputs with their chances in percent, and the stages of a sequenced assembly. The read
 * method looks up a cache and loads a recipe on the first request for its path. The load method
 * picks a parser by the recipe's type. All the parsers share the ingredient and result helpers,
 * and tags are mapped to display items through TAG_SHOWN_AS. Any file or field the code cannot
 * handle makes it throw IllegalStateException instead of returning a partial recipe.
 */
package com.alsator.book.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The book's reading of a recipe, from the recipe file itself.
 *
 * <p>If a path is wrong or a recipe cannot be read, {@link #read} throws.
 */
public final class Recipes {

	/**
	 * The private constructor stops instances from being made; only the static methods are used.
	 */
	private Recipes() {}

	/** For each tag an ingredient may name, the item the book shows in its place. */
	public static final Map<String, String> TAG_SHOWN_AS = Map.of(
			"c:ingots/copper", "minecraft:copper_ingot",
			"c:sands", "minecraft:sand",
			"c:plates/gold", "create:golden_sheet"
	);

	/** A stack of either an item or fluid, as the grid shows it. Fluid is in millibuckets. */
	public record Stack(String id, int count, boolean fluid, int mb) {
		/**
		 * An item stack has no fluid amount, so mb is 0.
		 */
		static Stack item(String id, int count) { return new Stack(id, count, false, 0); }
		/**
		 * A fluid stack always has a count of 1; its amount is carried only in mb.
		 */
		static Stack fluid(String id, int mb) { return new Stack(id, 1, true, mb); }
	}

	/** One output, and its chance in percent. */
	public record Result(String id, int count, double chance) {
	}

	/**
	 * One stage of a sequenced assembly. {@code adds} is the stage's second ingredient
	 * (ingredients[1]), or {@code null} when the stage has none.
	 */
	public record Step(String type, Stack adds) {
	}

	/** What the book has to draw, and nothing of the JSON it came from. */
	public record Recipe(
			String path,
			String type,
			List<Stack> inputs,
			List<Result> results,
			List<Step> steps,
			int loops,
			String transitional
	) {

		public Recipe {
			// The lists are frozen so that a cached Recipe, which may be shared across threads,
			// cannot be changed.
			inputs = List.copyOf(inputs);
			results = List.copyOf(results);
			steps = List.copyOf(steps);
		}

		public Result made() {
			// This assumes at least one result. Every parser in load gives the first result here,
			// and with an empty list get(0) throws.
			return results.get(0);
		}

		public boolean sequenced() {
			// Only the sequenced parser fills steps, so any other type reports false here.
			return !steps.isEmpty();
		}
	}

	/**
	 * The cache is keyed by path. computeIfAbsent runs load at most once per path that succeeds;
	 * when load throws, nothing is stored, and a later read tries again.
	 */
	private static final Map<String, Recipe> CACHE = new ConcurrentHashMap<>();

	/** Reads a recipe by its path in {@code data/create_stats/recipe/}. */
	public static Recipe read(String path) {
		return CACHE.computeIfAbsent(path, Recipes::load);
	}

	private static Recipe load(String path) {
		// The path is joined into a classpath resource, so "a/b" reads
		// /data/create_stats/recipe/a/b.json.
		String resource = "/data/create_stats/recipe/" + path + ".json";
		JsonObject json;
		try (InputStream in = Recipes.class.getResourceAsStream(resource)) {
			// A missing resource gives a null stream, and this is reported as an error instead of
			// failing later in the parser.
			if (in == null) throw new IllegalStateException("no recipe " + resource);
			json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException ioException) {
			throw new IllegalStateException("cannot read " + resource, ioException);
		}

		// The type field decides which layout the rest of the file is read with.
		String type = json.get("type").getAsString();
		return switch (type) {
			case "minecraft:crafting_shaped", "create:mechanical_crafting" -> shaped(path, type, json);
			// A shapeless recipe merges repeated ingredients and has one sure result, at a chance
			// of 100.
			case "minecraft:crafting_shapeless" -> new Recipe(path, type,
					counted(json.getAsJsonArray("ingredients")),
					List.of(result(json.getAsJsonObject("result"), 100)), List.of(), 1, null);
			// Smelting and blasting have one ingredient and one result.
			case "minecraft:smelting", "minecraft:blasting" -> new Recipe(path, type,
					List.of(ingredient(json.get("ingredient"), 1)),
					List.of(result(json.getAsJsonObject("result"), 100)), List.of(), 1, null);
			// Two ingredients, each with an optional count.
			case "create_stats:arc_smelting" -> new Recipe(path, type,
					List.of(ingredient(json.get("first"), json.has("first_count") ? json.get("first_count").getAsInt() : 1),
							ingredient(json.get("second"), json.has("second_count") ? json.get("second_count").getAsInt() : 1)),
					List.of(result(json.getAsJsonObject("result"), 100)), List.of(), 1, null);
			case "create:sequenced_assembly" -> sequenced(path, type, json);
			// These recipe types share one layout: an ingredients array, merged by counted, and a
			// results array that keeps its own chances.
			case "create:mixing", "create:compacting", "create:crushing", "create:milling",
					"create:cutting", "create:deploying", "create:pressing", "create:filling" -> new Recipe(path,
					type,
					counted(json.getAsJsonArray("ingredients")),
					results(json.getAsJsonArray("results")), List.of(), 1, null);
			// Any other type throws, so a recipe that cannot be read shows up as soon as it is
			// asked for.
			default -> throw new IllegalStateException(resource
					+ " is a " + type + ", which the book cannot read yet");
		};
	}

	private static Recipe shaped(String path, String type, JsonObject json) {
		JsonObject key = json.getAsJsonObject("key");
		// How often each symbol of the pattern occurs, in first-seen order.
		Map<Character, Integer> counts = new LinkedHashMap<>();
		// A pattern of "AA" and "B A" gives A 3 and B 1, and the spaces are skipped. The inputs
		// are then A x3 and B x1, in the order each symbol is first seen.
		for (var row : json.getAsJsonArray("pattern")) {
			for (char c : row.getAsString().toCharArray()) {
				if (c != ' ') counts.merge(c, 1, Integer::sum);
			}
		}
		List<Stack> inputs = new ArrayList<>();
		for (var symbol : counts.entrySet()) {
			inputs.add(ingredient(key.get(String.valueOf(symbol.getKey())), symbol.getValue()));
		}
		return new Recipe(path, type, inputs, List.of(result(json.getAsJsonObject("result"), 100)), List.of(), 1,
				null);
	}

	private static Recipe sequenced(String path, String type, JsonObject json) {
		List<Step> steps = new ArrayList<>();
		for (var element : json.getAsJsonArray("sequence")) {
			JsonObject step = element.getAsJsonObject();
			JsonArray ingredients = step.getAsJsonArray("ingredients");
			// Only a stage's second ingredient is kept, and only its first choice with a count of
			// 1; a stage with a single ingredient adds nothing.
			Stack adds = ingredients.size() > 1 ? ingredient(ingredients.get(1), 1) : null;
			steps.add(new Step(step.get("type").getAsString(), adds));
		}
		String transitional = json.getAsJsonObject("transitional_item").get("id").getAsString();

		// Chances are scaled to percentages of their total.
		List<Result> results = results(json.getAsJsonArray("results"));
		// With chances of 120 and 30, each is scaled against their total, which gives 80 and 20
		// percent. A result with no chance field counts as a chance of 1 in the total.
		double total = 0;
		for (Result result : results) total += result.chance();
		List<Result> normalized = new ArrayList<>();
		for (Result result : results) {
			// When every chance is zero the total is 0, so each result is shown as 100 and no
			// division by zero happens.
			double chance = total > 0 ? 100 * result.chance() / total : 100;
			normalized.add(new Result(result.id(), result.count(), chance));
		}

		return new Recipe(path, type, List.of(ingredient(json.get("ingredient"), 1)), normalized, steps,
				json.has("loops") ? json.get("loops").getAsInt() : 1, transitional);
	}

	/** Ingredients with repeated entries merged into one stack each. */
	private static List<Stack> counted(JsonArray array) {
		Map<String, Stack> merged = new LinkedHashMap<>();
		for (var element : array) {
			Stack stack = ingredient(element, 1);
			// The "#fluid" suffix keeps an item and a fluid with the same id apart. Two of the
			// same item merge to a count of 2, and two 250 mb fluids merge to 500.
			merged.merge(stack.id() + (stack.fluid() ? "#fluid" : ""), stack,
					(a, b) -> a.fluid() ? Stack.fluid(a.id(), a.mb() + b.mb()) : Stack.item(a.id(), a.count() + b.count()));
		}
		// The merged stacks keep the order in which each was first seen.
		return new ArrayList<>(merged.values());
	}

	/**
	 * An ingredient as this book shows it. A fluid ingredient is an object with
	 * {@code fluid} and an optional {@code amount}; of an array, the first entry is shown.
	 */
	private static Stack ingredient(JsonElement element, int count) {
		// When an ingredient lists several choices, only the first is shown.
		JsonObject json = element.isJsonArray()
				? element.getAsJsonArray().get(0).getAsJsonObject()
				: element.getAsJsonObject();
		// A fluid with no amount is taken as 1000 mb, and the count argument is ignored.
		if (json.has("fluid")) {
			return Stack.fluid(json.get("fluid").getAsString(),
					json.has("amount") ? json.get("amount").getAsInt() : 1000);
		}
		if (json.has("item")) return Stack.item(json.get("item").getAsString(), count);
		if (json.has("tag")) {
			String tag = json.get("tag").getAsString();
			String shown = TAG_SHOWN_AS.get(tag);
			// A tag missing from TAG_SHOWN_AS throws, so any new tag must be added to that map
			// before a recipe can use it.
			if (shown == null) throw new IllegalStateException("the book has no item to show the tag " + tag + " as");
			return Stack.item(shown, count);
		}
		throw new IllegalStateException("an ingredient the book cannot read: " + json);
	}

	private static Result result(JsonObject json, double chance) {
		// A result with no count means one of the item.
		return new Result(json.get("id").getAsString(), json.has("count") ? json.get("count").getAsInt() : 1,
				chance);
	}

	private static List<Result> results(JsonArray array) {
		List<Result> out = new ArrayList<>();
		for (var element : array) {
			JsonObject json = element.getAsJsonObject();
			// A result with no chance is a sure result of 100, and a chance field, a fraction of one,
			// is scaled to percent; sequenced later scales these values against their total.
			out.add(result(json, json.has("chance") ? 100 * json.get("chance").getAsDouble() : 100));
		}
		return out;
	}
}
