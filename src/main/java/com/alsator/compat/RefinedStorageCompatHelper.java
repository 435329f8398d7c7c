/*
 * Reads a live Refined Storage network through reflection, starting from a block entity, and turns
 * it into an immutable NetworkRead snapshot without linking against Refined Storage classes at
 * compile time. The read method finds the network through the block entity's main node. It then
 * pulls the storage, energy and autocrafting components, aggregates stored items and fluids, walks
 * the storage tree to sum capacity, and trims the lists. All class, method and field lookups go
 * through shared concurrent caches that also record misses with sentinel values. Any reflective
 * failure along the way yields NetworkRead.OFFLINE instead of an exception.
 */
package com.alsator.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluid;

import org.jetbrains.annotations.Nullable;

public final class RefinedStorageCompatHelper {
	/**
	 * Classes resolved by name (not referenced directly), so CreateStats still loads
	 * and simply sees an offline network when Refined Storage is absent.
	 */
	private static final String NODE_CONTAINER_BE =
			"com.refinedmods.refinedstorage.common.api.support.network.AbstractNetworkNodeContainerBlockEntity";
	private static final String NETWORK_NODE =
			"com.refinedmods.refinedstorage.api.network.node.NetworkNode";
	private static final String STORAGE_COMPONENT =
			"com.refinedmods.refinedstorage.api.network.storage.StorageNetworkComponent";
	private static final String ENERGY_COMPONENT =
			"com.refinedmods.refinedstorage.api.network.energy.EnergyNetworkComponent";
	private static final String AUTOCRAFTING_COMPONENT =
			"com.refinedmods.refinedstorage.api.network.autocrafting.AutocraftingNetworkComponent";
	private static final String ROOT_STORAGE_IMPL =
			"com.refinedmods.refinedstorage.api.storage.root.RootStorageImpl";
	private static final String COMPOSITE_STORAGE =
			"com.refinedmods.refinedstorage.api.storage.composite.CompositeStorage";
	private static final String PROXY_STORAGE =
			"com.refinedmods.refinedstorage.api.storage.AbstractProxyStorage";
	private static final String LIMITED_STORAGE =
			"com.refinedmods.refinedstorage.api.storage.limited.LimitedStorage";
	private static final String PLATFORM_STORAGE =
			"com.refinedmods.refinedstorage.common.storage.PlatformStorage";
	private static final String ITEM_RESOURCE =
			"com.refinedmods.refinedstorage.common.support.resource.ItemResource";
	private static final String FLUID_RESOURCE =
			"com.refinedmods.refinedstorage.common.support.resource.FluidResource";
	private static final String GRID_BE =
			"com.refinedmods.refinedstorage.common.grid.AbstractGridBlockEntity";

	/** Refined Storage block paths that a stats link can attach to. */
	private static final Set<String> STATS_LINK_BLOCK_PATHS = Set.of(
			"grid",
			"crafting_grid",
			"pattern_grid",
			"controller",
			"creative_controller",
			"disk_drive",
			"disk_interface",
			"external_storage",
			"storage_monitor",
			"autocrafting_monitor",
			"autocrafter_manager",
			"network_receiver",
			"network_transmitter",
			"relay",
			"importer",
			"exporter",
			"interface",
			"detector",
			"security_manager",
			"wireless_transmitter");

	/**
	 * Returned by getSourceType for network containers; every other block entity gets an empty
	 * string.
	 */
	public static final String SOURCE_TYPE = "Refined Storage Network";

	/** Entries kept per list in a read, most-stocked first. */
	public static final int MAX_TRACKED_ITEMS = 24;

	private RefinedStorageCompatHelper() {
	}

	public static boolean supportsStatsLinkBlock(@Nullable Block block) {
		// The availability gate comes first, so no registry lookup happens when Refined Storage is
		// not loaded.
		if (!RefinedStorageCompat.isAvailable() || block == null) {
			return false;
		}
		ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
		// Both the namespace and the path must match, so refinedstorage:disk_drive qualifies while
		// a block from another namespace with the same path does not.
		return id != null && "refinedstorage".equals(id.getNamespace()) && STATS_LINK_BLOCK_PATHS.contains(id.getPath());
	}

	/**
	 * Source type for broadband snapshots; non-empty only for RS network containers
	 * (grids, disk drives, controllers, ...).
	 */
	public static String getSourceType(@Nullable BlockEntity blockEntity) {
		return isNetworkBlockEntity(blockEntity) ? SOURCE_TYPE : "";
	}

	/** A block entity attached to a Refined Storage network. */
	public static boolean isNetworkBlockEntity(@Nullable BlockEntity blockEntity) {
		if (!RefinedStorageCompat.isAvailable() || blockEntity == null) {
			return false;
		}
		// The container class is looked up by name each call, but cls caches it, so only the first
		// call pays for Class.forName.
		Class<?> containerClass = cls(NODE_CONTAINER_BE);
		return containerClass != null && containerClass.isInstance(blockEntity);
	}

	/**
	 * Gets its result in a fixed order: container check, then network, then the three components,
	 * then aggregation and capacity, then the online flag; any null along the chain falls back to
	 * OFFLINE or to zero values.
	 */
	public static NetworkRead read(@Nullable BlockEntity blockEntity) {
		if (!isNetworkBlockEntity(blockEntity)) {
			return NetworkRead.OFFLINE;
		}

		try {
			// A node that exists but has no network makes getNetwork return null here, which is
			// reported as offline rather than as an empty online network.
			Object network = networkOf(blockEntity);
			if (network == null) {
				return NetworkRead.OFFLINE;
			}

			Object storage = component(network, STORAGE_COMPONENT);
			Object energy = component(network, ENERGY_COMPONENT);
			Object autocrafting = component(network, AUTOCRAFTING_COMPONENT);

			List<Entry> items = new ArrayList<>();
			List<Entry> fluids = new ArrayList<>();
			// Fills items and fluids as a side effect; stored[0] is the item total and stored[1]
			// the fluid total.
			long[] stored = collect(storage, items, fluids);
			// capacity[0] is -1 when any storage's type could not be classified; capacity[1] is
			// the number of limited storages counted.
			long[] capacity = capacityOf(storage);

			// A container that reached this point is online unless it is a grid that reports
			// itself inactive.
			boolean online = gridActive(blockEntity);

			return new NetworkRead(
					online,
					stored[0],
					capacity[0],
					stored[1],
					items.size(),
					fluids.size(),
					longOf(energy, "getStored"),
					longOf(energy, "getCapacity"),
					patternCount(autocrafting),
					(int) capacity[1],
					trim(items),
					trim(fluids));
		} catch (RuntimeException | LinkageError ignored) {
			// LinkageError is caught as well because missing or changed Refined Storage classes
			// can surface as linkage failures during reflection.
			return NetworkRead.OFFLINE;
		}
	}

	/**
	 * Grids report whether they are active; other RS containers count as online
	 * whenever a network is reachable.
	 */
	private static boolean gridActive(BlockEntity blockEntity) {
		Class<?> gridClass = cls(GRID_BE);
		if (gridClass != null && gridClass.isInstance(blockEntity)) {
			// When isGridActive cannot be invoked or returns something other than a Boolean,
			// invoke yields null or another type and the grid is treated as active.
			return !(invoke(blockEntity, "isGridActive") instanceof Boolean active) || active;
		}
		return true;
	}

	/** Most-stocked first, then trimmed to {@link #MAX_TRACKED_ITEMS}. */
	private static List<Entry> trim(List<Entry> entries) {
		// Sorts descending by amount in place, so the caller's list is reordered before the copy
		// is taken.
		entries.sort((a, b) -> Long.compare(b.amount(), a.amount()));
		// With 30 aggregated entries only the 24 largest survive; with 10, all 10 are copied into
		// an immutable list.
		return entries.size() <= MAX_TRACKED_ITEMS
				? List.copyOf(entries)
				: List.copyOf(entries.subList(0, MAX_TRACKED_ITEMS));
	}

	/** Reads the network of the block entity's {@code mainNetworkNode}. */
	private static @Nullable Object networkOf(BlockEntity blockEntity) {
		// The field is searched up the superclass chain, so subclasses of the container block
		// entity resolve the same inherited field.
		Field nodeField = field(blockEntity.getClass(), "mainNetworkNode");
		if (nodeField == null) {
			return null;
		}
		Object node;
		try {
			node = nodeField.get(blockEntity);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return null;
		}
		Class<?> nodeClass = cls(NETWORK_NODE);
		// The node must be a NetworkNode instance before getNetwork is called on it; anything else
		// counts as no network.
		if (node == null || nodeClass == null || !nodeClass.isInstance(node)) {
			return null;
		}
		return invoke(node, "getNetwork");
	}

	private static @Nullable Object component(@Nullable Object network, String componentClass) {
		Class<?> type = cls(componentClass);
		if (network == null || type == null) {
			return null;
		}
		// Looked up on the concrete network class.
		Method method = method(network.getClass(), "getComponent", Class.class);
		if (method == null) {
			return null;
		}
		try {
			// The component class itself is passed as the lookup key, so each of the three
			// components is fetched with one reflective call.
			return method.invoke(network, type);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return null;
		}
	}

	/** Aggregates items and fluids by registry id into the lists and returns {item total, fluid total}. */
	private static long[] collect(@Nullable Object storage, List<Entry> items, List<Entry> fluids) {
		// Both totals stay zero when the storage is null or getAll returns no collection.
		long[] totals = new long[2];
		Object entries = invoke(storage, "getAll");
		if (!(entries instanceof Collection<?> collection)) {
			return totals;
		}

		Class<?> itemClass = cls(ITEM_RESOURCE);
		Class<?> fluidClass = cls(FLUID_RESOURCE);

		Map<String, long[]> itemTotals = new LinkedHashMap<>();
		Map<String, ItemStack> itemSamples = new LinkedHashMap<>();
		Map<String, long[]> fluidTotals = new LinkedHashMap<>();
		Map<String, String> fluidNames = new LinkedHashMap<>();

		for (Object entry : collection) {
			Object resource = invoke(entry, "resource");
			Object amount = invoke(entry, "amount");
			// Entries with a non-Long amount or a non-positive amount are skipped, and so they add
			// nothing to the totals or to the type counts.
			if (resource == null || !(amount instanceof Long quantity) || quantity <= 0L) {
				continue;
			}

			if (itemClass != null && itemClass.isInstance(resource)) {
				ItemStack stack = stackOf(resource);
				if (stack == null || stack.isEmpty()) {
					continue;
				}
				ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
				if (itemId == null) {
					continue;
				}
				String key = itemId.toString();
				// slot[0] holds the running total for the registry id and slot[1] the largest
				// single entry seen, so variants of one item merge into one row.
				long[] slot = itemTotals.computeIfAbsent(key, k -> new long[] { 0L, 0L });
				slot[0] += quantity;
				// With entries of 10 and 50 for the same id, the total becomes 60 and the 50-unit
				// stack becomes the icon and name source.
				if (quantity > slot[1]) {
					slot[1] = quantity; // stack components may differ; show the best-stocked variant
					itemSamples.put(key, stack);
				}
				totals[0] += quantity;
			} else if (fluidClass != null && fluidClass.isInstance(resource)) {
				Object fluid = invoke(resource, "fluid");
				// The cast assumes the fluid accessor returns a vanilla Fluid; a mismatch throws
				// ClassCastException, which read catches.
				ResourceLocation fluidId = fluid == null ? null : BuiltInRegistries.FLUID.getKey((Fluid) fluid);
				if (fluidId == null) {
					continue;
				}
				String key = fluidId.toString();
				fluidTotals.computeIfAbsent(key, k -> new long[] { 0L })[0] += quantity;
				// The display name is derived from the registry path only once per id, the first
				// time the id is seen.
				fluidNames.putIfAbsent(key, fluidDisplayName(fluidId));
				totals[1] += quantity;
			}
		}

		// LinkedHashMap keeps first-seen order here; trim later reorders by amount.
		for (Map.Entry<String, long[]> entry : itemTotals.entrySet()) {
			ItemStack sample = itemSamples.getOrDefault(entry.getKey(), ItemStack.EMPTY);
			// Falls back to the registry id string when no sample stack was recorded.
			String name = sample.isEmpty() ? entry.getKey() : sample.getHoverName().getString();
			items.add(new Entry(entry.getKey(), name, sample, entry.getValue()[0]));
		}
		for (Map.Entry<String, long[]> entry : fluidTotals.entrySet()) {
			fluids.add(new Entry(entry.getKey(), fluidNames.getOrDefault(entry.getKey(), entry.getKey()),
					ItemStack.EMPTY, entry.getValue()[0]));
		}
		return totals;
	}

	private static String fluidDisplayName(ResourceLocation fluidId) {
		// Title-cases the path: flowing_lava becomes Flowing Lava, and the namespace is dropped.
		String path = fluidId.getPath().replace('_', ' ');
		StringBuilder name = new StringBuilder(path.length());
		boolean upper = true;
		for (int index = 0; index < path.length(); index++) {
			char chr = path.charAt(index);
			name.append(upper ? Character.toUpperCase(chr) : chr);
			// Capitalisation is re-armed only after a space, so every word after the first starts
			// upper case as well.
			upper = chr == ' ';
		}
		return name.toString();
	}

	private static @Nullable ItemStack stackOf(Object itemResource) {
		// toItemStack is invoked reflectively; any other return type is treated as no stack and
		// the entry is skipped.
		Object result = invoke(itemResource, "toItemStack");
		return result instanceof ItemStack stack ? stack : null;
	}

	/** {@code {item capacity or -1 if inexact, storage count}} summed over the network's storage sources. */
	private static long[] capacityOf(@Nullable Object storage) {
		// -1 marks the item capacity as unknown and 0 storages, the same values that OFFLINE uses.
		if (storage == null) {
			return new long[] { -1L, 0L };
		}
		Field rootField = field(storage.getClass(), "storage");
		Object root = null;
		// The storage field is read only when the component is a RootStorageImpl; other
		// implementations give unknown capacity.
		if (rootField != null && cls(ROOT_STORAGE_IMPL) != null && cls(ROOT_STORAGE_IMPL).isInstance(storage)) {
			try {
				root = rootField.get(storage);
			} catch (ReflectiveOperationException | RuntimeException ignored) {
				root = null;
			}
		}
		if (root == null) {
			return new long[] { -1L, 0L };
		}

		long[] totals = { 0L, 0L };
		// A single-element array lets the recursive walk clear the exactness flag shared by all
		// levels.
		boolean[] exact = { true };
		walkSources(root, new IdentityHashMap<>(), totals, exact, 0);
		// One unclassifiable storage makes the whole item capacity -1 while the storage count
		// stays accurate.
		return new long[] { exact[0] ? totals[0] : -1L, totals[1] };
	}

	private static void walkSources(Object storage, IdentityHashMap<Object, Boolean> visited,
			long[] totals, boolean[] exact, int depth) {
		// The identity map stops cycles and counts a storage reached through two paths only once;
		// the depth limit of 8 bounds recursion.
		if (storage == null || depth > 8 || visited.put(storage, Boolean.TRUE) != null) {
			return;
		}

		Class<?> compositeClass = cls(COMPOSITE_STORAGE);
		// Composites are checked before limited and proxy storages, so a composite is only
		// descended into and never counted itself.
		if (compositeClass != null && compositeClass.isInstance(storage)) {
			Object sources = invoke(storage, "getSources");
			if (sources instanceof Collection<?> collection) {
				for (Object source : collection) {
					walkSources(source, visited, totals, exact, depth + 1);
				}
			}
			return;
		}

		Class<?> limitedClass = cls(LIMITED_STORAGE);
		if (limitedClass != null && limitedClass.isInstance(storage)) {
			// Every limited storage counts toward the storage total whatever its type; only item
			// storages add capacity.
			totals[1] += 1;
			long capacity = longOf(storage, "getCapacity");
			// A fluid storage of 64000 adds nothing to the item capacity, an item storage of 1024
			// adds 1024, and an unknown type clears exactness.
			switch (classify(storage)) {
				case 1 -> totals[0] += capacity; // item storage
				case 0 -> {
					// non-item storage: not part of the item capacity
				}
				default -> exact[0] = false; // unknown type: no exact sum
			}
			return;
		}

		Class<?> proxyClass = cls(PROXY_STORAGE);
		if (proxyClass != null && proxyClass.isInstance(storage)) {
			// Proxies keep the wrapped storage in their delegate field.
			Field delegateField = field(storage.getClass(), "delegate");
			if (delegateField != null) {
				try {
					// Only proxies that are neither composite nor limited reach this branch;
					// storages of any other kind are ignored without affecting totals.
					walkSources(delegateField.get(storage), visited, totals, exact, depth + 1);
				} catch (ReflectiveOperationException | RuntimeException ignored) {
				}
			}
		}
	}

	/** 1 = accepts items, 0 = does not accept items, -1 = unknown (no exact sum possible). */
	private static int classify(Object limitedStorage) {
		// Only PlatformStorage exposes a storage type, so every other limited storage is unknown.
		Class<?> platformClass = cls(PLATFORM_STORAGE);
		if (platformClass == null || !platformClass.isInstance(limitedStorage)) {
			return -1;
		}
		Method getType = method(platformClass, "getType");
		if (getType == null) {
			return -1;
		}
		Object storageType;
		try {
			storageType = getType.invoke(limitedStorage);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return -1;
		}

		// Probe with an item resource to tell item storages from the rest.
		Object probe = itemProbe();
		// Without a type or a probe resource, classification cannot tell items apart and reports
		// unknown.
		if (storageType == null || probe == null) {
			return -1;
		}
		// A null parameter class from cls makes method return null, which ends up as unknown.
		Method isAllowed = method(storageType.getClass(), "isAllowed", cls("com.refinedmods.refinedstorage.api.resource.ResourceKey"));
		if (isAllowed == null) {
			return -1;
		}
		try {
			// A type that accepts a stone item resource counts as an item storage; any other
			// answer counts as non-item.
			return Boolean.TRUE.equals(isAllowed.invoke(storageType, probe)) ? 1 : 0;
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return -1;
		}
	}

	/**
	 * Holds the probe item resource, built lazily once and then reused by every classify call.
	 */
	private static final Object[] PROBE = new Object[1];

	private static @Nullable Object itemProbe() {
		if (PROBE.length == 0) {
			return null;
		}
		if (PROBE[0] == null) {
			Class<?> itemClass = cls(ITEM_RESOURCE);
			if (itemClass == null) {
				return null;
			}
			try {
				// A failed construction leaves the slot null, so the next call tries again.
				PROBE[0] = itemClass.getConstructor(Item.class).newInstance(Items.STONE);
			} catch (ReflectiveOperationException | RuntimeException ignored) {
				return null;
			}
		}
		return PROBE[0];
	}

	private static int patternCount(@Nullable Object autocrafting) {
		Object patterns = invoke(autocrafting, "getPatterns");
		// A null autocrafting component or a non-collection result gives 0 patterns.
		return patterns instanceof Collection<?> collection ? collection.size() : 0;
	}

	/** Sentinels recording cached lookup misses. */
	private static final Method NO_METHOD;
	/**
	 * Both sentinels are assigned once in the static block and compared by identity in method and
	 * field.
	 */
	private static final Field NO_FIELD;
	static {
		Method noMethod = null;
		Field noField = null;
		try {
			noMethod = Object.class.getMethod("hashCode");
			noField = Holder.class.getDeclaredField("sentinel");
		} catch (ReflectiveOperationException ignored) {
		}
		NO_METHOD = noMethod;
		NO_FIELD = noField;
	}

	private static final class Holder {
		@SuppressWarnings("unused")
		private static final int sentinel = 0;
	}

	/**
	 * Caches keyed by class name, or class name plus member name and parameter types; they are
	 * shared by all threads and never cleared.
	 */
	private static final Map<String, Object> CLASSES = new ConcurrentHashMap<>();
	private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
	private static final Map<String, Field> FIELDS = new ConcurrentHashMap<>();

	// ConcurrentHashMap rejects null values; this marker records a confirmed miss.
	private static final Object NO_CLASS = new Object();

	/** Loads a Refined Storage class by name, negatively cached; null when RS is absent. */
	private static @Nullable Class<?> cls(String name) {
		// initialize is false, so resolving a class does not run its static initialisers.
		Object resolved = CLASSES.computeIfAbsent(name, key -> {
			try {
				return Class.forName(key, false, RefinedStorageCompatHelper.class.getClassLoader());
			} catch (ClassNotFoundException | LinkageError ignored) {
				return NO_CLASS;
			}
		});
		// Misses are stored as NO_CLASS so later calls return null without another Class.forName.
		return resolved == NO_CLASS ? null : (Class<?>) resolved;
	}

	/**
	 * Finds a method declared on the class or its superclasses, falling back to
	 * {@code getMethod}; results are cached by signature and made accessible.
	 */
	private static @Nullable Method method(@Nullable Class<?> type, String name, Class<?>... params) {
		if (type == null) {
			return null;
		}
		// The key records parameter type names, so overloads such as getComponent(Class) and a
		// no-arg lookup cache separately.
		StringBuilder key = new StringBuilder(type.getName()).append('#').append(name);
		for (Class<?> param : params) {
			key.append('/').append(param == null ? "?" : param.getName());
		}
		// A null parameter type returns early, before the cache is touched.
		if (Arrays.stream(params).anyMatch(Objects::isNull)) {
			return null; // a parameter type could not be resolved
		}

		Method method = METHODS.computeIfAbsent(key.toString(), ignored -> {
			// Declared methods, including private ones, are searched from the concrete class up to
			// but excluding Object.
			for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
				try {
					Method declared = current.getDeclaredMethod(name, params);
					declared.setAccessible(true);
					return declared;
				} catch (ReflectiveOperationException | RuntimeException ignoredToo) {
				}
			}
			// The public getMethod fallback also finds methods inherited from interfaces, which
			// the declared-method walk does not see.
			try {
				Method any = type.getMethod(name, params);
				any.setAccessible(true);
				return any;
			} catch (ReflectiveOperationException | RuntimeException ignoredAgain) {
				return NO_METHOD;
			}
		});
		return method == NO_METHOD ? null : method;
	}

	/** Searches the superclass chain for a declared field, cached and made accessible. */
	private static @Nullable Field field(Class<?> type, String name) {
		// The key has no parameter part, since fields are matched by name alone.
		String key = type.getName() + '#' + name;
		Field field = FIELDS.computeIfAbsent(key, ignored -> {
			// Stops before Object, so only fields declared in the class or its superclasses are
			// found.
			for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
				try {
					Field declared = current.getDeclaredField(name);
					declared.setAccessible(true);
					return declared;
				} catch (ReflectiveOperationException | RuntimeException ignoredToo) {
				}
			}
			return NO_FIELD;
		});
		return field == NO_FIELD ? null : field;
	}

	/**
	 * Calls only no-arg methods; a null target returns null, letting callers chain lookups such as
	 * longOf(null, ...) without null checks.
	 */
	private static @Nullable Object invoke(@Nullable Object target, String name) {
		if (target == null) {
			return null;
		}
		Method method = method(target.getClass(), name);
		if (method == null) {
			return null;
		}
		try {
			return method.invoke(target);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return null;
		}
	}

	private static long longOf(@Nullable Object target, String name) {
		Object value = invoke(target, name);
		// Non-numeric or missing results become 0, so missing energy data reads as 0 of 0.
		return value instanceof Number number ? number.longValue() : 0L;
	}

	/** One aggregated item or fluid kind. */
	public record Entry(String id, String displayName, ItemStack icon, long amount) {
	}

	/**
	 * itemCapacity is -1 when unknown, storageCount is the number of limited storages, and both
	 * lists hold at most MAX_TRACKED_ITEMS entries.
	 */
	public record NetworkRead(
			boolean online,
			long itemsStored,
			long itemCapacity,
			long fluidsStored,
			int itemTypes,
			int fluidTypes,
			long energyStored,
			long energyCapacity,
			int patternCount,
			int storageCount,
			List<Entry> items,
			List<Entry> fluids) {
		/**
		 * Offline uses -1 capacity so hasCapacity is false and no fill bar is drawn.
		 */
		public static final NetworkRead OFFLINE = new NetworkRead(false, 0, -1, 0, 0, 0, 0, 0, 0, 0, List.of(), List.of());

		public boolean hasCapacity() {
			// Zero capacity is treated like unknown, which keeps fillPercent from dividing by
			// zero.
			return this.itemCapacity > 0;
		}

		/** Item storage fill, or -1 when no exact capacity bar can be drawn. */
		public float fillPercent() {
			// 500 items in 2000 capacity give 25.0.
			return this.hasCapacity() ? (float) (this.itemsStored * 100.0 / this.itemCapacity) : -1f;
		}

		public float energyPercent() {
			// Returns -1 when capacity is 0, so 0 of 0 energy means no bar rather than an empty
			// one.
			return this.energyCapacity > 0 ? (float) (this.energyStored * 100.0 / this.energyCapacity) : -1f;
		}
	}
}
