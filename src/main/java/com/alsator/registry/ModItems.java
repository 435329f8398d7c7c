/*
 * Declares every item of the mod as static ItemEntry fields built through the shared Registrate
 * instance from CreateStats, so all entries are created while the class initializes, in the order
 * they appear. Two static blocks generate item families from enums: one filled cake mold per
 * CakeFlavor, and one storage upgrade for each UpgradeKind and UpgradeDegree pair. They keep these
 * in EnumMaps that the lookup methods read, while wireItem maps each WireTier to its wire entry.
 * Because a static method call first completes class initialization, the maps are always full when
 * a lookup runs from outside.
 */
package com.alsator.registry;

import com.alsator.CreateStats;
import com.alsator.antenna.AntennaTier;
import com.alsator.baking.CakeFlavor;
import com.alsator.book.StudentsManualItem;
import com.alsator.compat.geckolib.GeckolibCompat;
import com.alsator.flight.item.GovernorCardItem;
import com.alsator.flight.item.PropellerCardItem;
import com.alsator.item.ApplianceCordItem;
import com.alsator.item.CableBoreItem;
import com.alsator.item.ConductorsLensItem;
import com.alsator.item.CopperWireItem;
import com.alsator.item.HingeItem;
import com.alsator.item.InductionCoilItem;
import com.alsator.item.KineticMultimeterItem;
import com.alsator.item.MachineSelectionCardItem;
import com.alsator.item.MemoryCogItem;
import com.alsator.item.PilotHelmetItem;
import com.alsator.item.SafetyClutchLinkCardItem;
import com.alsator.item.SignalAntennaItem;
import com.alsator.item.SlagItem;
import com.alsator.item.StatsConfiguratorItem;
import com.alsator.item.StatsHandheldItem;
import com.alsator.item.StorageUpgradeItem;
import com.alsator.item.SuctionWandItem;
import com.alsator.item.SwitchLinkCardItem;
import com.alsator.item.ToastItem;
import com.alsator.power.WireTier;
import com.alsator.support.SupportTerminalItem;
import com.alsator.surveyor.SurveyorStaffItem;
import com.alsator.upgrade.UpgradeDegree;
import com.alsator.upgrade.UpgradeKind;
import com.simibubi.create.content.processing.sequenced.SequencedAssemblyItem;
import com.tterrag.registrate.util.entry.ItemEntry;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemNameBlockItem;
import net.neoforged.fml.ModList;

/**
 * Items registered via Registrate.
 */
public class ModItems {

    /**
     * stacksTo(1) keeps each configurator in its own stack; entries that never call properties,
     * such as SLAG, keep the vanilla default of 64.
     */
    public static final ItemEntry<StatsConfiguratorItem> STATS_CONFIGURATOR = CreateStats.registrate()
            .item("stats_configurator", StatsConfiguratorItem::new)
            .properties(p -> p.stacksTo(1))
            .register();

    public static final ItemEntry<StatsHandheldItem> STATS_HANDHELD = CreateStats.registrate()
            .item("stats_handheld", StatsHandheldItem::new)
            .properties(p -> p.stacksTo(1))
            .register();

    /**
     * The factory routes through createPilotHelmet, so the choice between the GeckoLib and plain
     * helmet is made when Registrate runs the factory, not when this field initializes.
     * fireResistant keeps the dropped item from burning in fire or lava.
     */
    public static final ItemEntry<PilotHelmetItem> PILOT_HELMET = CreateStats.registrate()
            .item("pilot_helmet", p -> createPilotHelmet(p))
            .properties(p -> p.stacksTo(1).fireResistant())
            .register();

    public static final ItemEntry<MemoryCogItem> MEMORY_COG = CreateStats.registrate()
            .item("memory_cog", MemoryCogItem::new)
            .properties(p -> p.stacksTo(1))
            .register();

    public static final ItemEntry<StudentsManualItem> STUDENTS_MANUAL = CreateStats.registrate()
            .item("students_manual", StudentsManualItem::new)
            .properties(p -> p.stacksTo(1))
            .register();

    public static final ItemEntry<MachineSelectionCardItem> MACHINE_SELECTION_CARD = CreateStats.registrate()
            .item("machine_selection_card", MachineSelectionCardItem::new)
            .properties(p -> p.stacksTo(1))
            .register();

    public static final ItemEntry<SafetyClutchLinkCardItem> SAFETY_CLUTCH_LINK_CARD = CreateStats.registrate()
            .item("safety_clutch_link_card", SafetyClutchLinkCardItem::new)
            .properties(p -> p.stacksTo(1))
            .register();

    public static final ItemEntry<KineticMultimeterItem> KINETIC_MULTIMETER = CreateStats.registrate()
            .item("kinetic_multimeter", KineticMultimeterItem::new)
            .properties(p -> p.stacksTo(1))
            .register();

    public static final ItemEntry<ConductorsLensItem> CONDUCTORS_LENS = CreateStats.registrate()
            .item("conductors_lens", ConductorsLensItem::new)
            .properties(p -> p.stacksTo(1))
            .register();

    public static final ItemEntry<CableBoreItem> CABLE_BORE = CreateStats.registrate()
            .item("cable_bore", CableBoreItem::new)
            .properties(p -> p.stacksTo(1))
            .register();

    public static final ItemEntry<SuctionWandItem> SUCTION_WAND = CreateStats.registrate()
            .item("suction_wand", SuctionWandItem::new)
            .properties(p -> p.stacksTo(1))
            .register();

    /**
     * The cord stacks to 16, unlike the single-use tools around it that stack to 1.
     */
    public static final ItemEntry<ApplianceCordItem> APPLIANCE_CORD = CreateStats.registrate()
            .item("appliance_cord", ApplianceCordItem::new)
            .properties(p -> p.stacksTo(16))
            .register();

    public static final ItemEntry<PropellerCardItem> PROPELLER_CARD = CreateStats.registrate()
            .item("propeller_card", PropellerCardItem::new)
            .properties(p -> p.stacksTo(1))
            .register();

    public static final ItemEntry<GovernorCardItem> GOVERNOR_CARD = CreateStats.registrate()
            .item("governor_card", GovernorCardItem::new)
            .properties(p -> p.stacksTo(1))
            .register();

    /**
     * The three antenna entries share SignalAntennaItem and differ only in the AntennaTier given
     * to its constructor, which is why a lambda is used instead of a constructor reference.
     */
    public static final ItemEntry<SignalAntennaItem> SMALL_SIGNAL_ANTENNA = CreateStats.registrate()
            .item("small_signal_antenna", p -> new SignalAntennaItem(AntennaTier.SMALL, p))
            .properties(p -> p.stacksTo(16))
            .register();

    public static final ItemEntry<SignalAntennaItem> ADVANCED_SIGNAL_ANTENNA = CreateStats.registrate()
            .item("advanced_signal_antenna", p -> new SignalAntennaItem(AntennaTier.ADVANCED, p))
            .properties(p -> p.stacksTo(16))
            .register();

    public static final ItemEntry<SignalAntennaItem> TRT_SIGNAL_ANTENNA = CreateStats.registrate()
            .item("trt_signal_antenna", p -> new SignalAntennaItem(AntennaTier.TRT, p))
            .properties(p -> p.stacksTo(16))
            .register();

    /**
     * Hinges stack to 16 and take no extra arguments, so the plain constructor reference is
     * enough.
     */
    public static final ItemEntry<HingeItem> HINGE = CreateStats.registrate()
            .item("hinge", HingeItem::new)
            .properties(p -> p.stacksTo(16))
            .register();

    public static final ItemEntry<SurveyorStaffItem> SURVEYOR_STAFF = CreateStats.registrate()
            .item("surveyor_staff", SurveyorStaffItem::new)
            .properties(p -> p.stacksTo(1))
            .register();

    public static final ItemEntry<InductionCoilItem> INDUCTION_COIL = CreateStats.registrate()
            .item("induction_coil", InductionCoilItem::new)
            .properties(p -> p.stacksTo(16))
            .register();

    /**
     * With no properties call, slag uses the default stack size of 64 and has no food data.
     */
    public static final ItemEntry<SlagItem> SLAG = CreateStats.registrate()
            .item("slag", SlagItem::new)
            .register();

    /**
     * Food values come from ToastItem.defaultFood() instead of being built inline like the bread
     * slice and berries below.
     */
    public static final ItemEntry<ToastItem> TOAST = CreateStats.registrate()
            .item("toast", ToastItem::new)
            .properties(p -> p.food(ToastItem.defaultFood()))
            .register();

    /**
     * fast() shortens the eating time; nutrition 1 restores a single hunger point, with 0.6 as the
     * saturation modifier.
     */
    public static final ItemEntry<Item> BREAD_SLICE = CreateStats.registrate()
            .item("bread_slice", Item::new)
            .properties(p -> p.food(new FoodProperties.Builder()
                    .nutrition(1).saturationModifier(0.6f).fast().build()))
            .register();

    /** Crop items that also place their plant block. */
    public static final ItemEntry<ItemNameBlockItem> BLUEBERRY = CreateStats.registrate()
            .item("blueberry", p -> new ItemNameBlockItem(ModBlocks.BLUEBERRY_BUSH.get(), p))
            .properties(p -> p.food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.1f).build()))
            .register();
    /**
     * Cinnamon and vanilla bean set no food properties, so they place their plant but cannot be
     * eaten. Each factory calls the block entry's get() inside the lambda, so the block is looked
     * up only when the item is built, not while ModItems initializes.
     */
    public static final ItemEntry<ItemNameBlockItem> CINNAMON = CreateStats.registrate()
            .item("cinnamon", p -> new ItemNameBlockItem(ModBlocks.CINNAMON_SHRUB.get(), p))
            .register();
    public static final ItemEntry<ItemNameBlockItem> VANILLA_BEAN = CreateStats.registrate()
            .item("vanilla_bean", p -> new ItemNameBlockItem(ModBlocks.VANILLA_BEAN_VINE.get(), p))
            .register();
    public static final ItemEntry<ItemNameBlockItem> STRAWBERRY = CreateStats.registrate()
            .item("strawberry", p -> new ItemNameBlockItem(ModBlocks.STRAWBERRY_CROP.get(), p))
            .properties(p -> p.food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.3f).build()))
            .register();

    /**
     * Flour and compacted biofuel are plain items with default stacking and no behaviour of their
     * own.
     */
    public static final ItemEntry<Item> FLOUR = CreateStats.registrate()
            .item("flour", Item::new)
            .register();
    public static final ItemEntry<Item> COMPACTED_BIOFUEL = CreateStats.registrate()
            .item("compacted_biofuel", Item::new)
            .register();

    /** Empty cake molds plus one filled-mold item per flavour. */
    public static final ItemEntry<Item> CAKE_MOLD = CreateStats.registrate()
            .item("cake_mold", Item::new)
            .properties(p -> p.stacksTo(16))
            .register();

    /**
     * The static block below puts an entry here for every CakeFlavor constant, so any non-null
     * flavour finds a filled mold.
     */
    private static final Map<CakeFlavor, ItemEntry<Item>> FILLED_CAKE_MOLDS = new EnumMap<>(CakeFlavor.class);
    static {
        // This loop runs right after CAKE_MOLD is created, because static fields and blocks
        // initialize in textual order. Each flavour supplies its id through filledMoldName(), so
        // two flavours returning the same name would register the same id twice.
        for (CakeFlavor flavor : CakeFlavor.values()) {
            FILLED_CAKE_MOLDS.put(flavor, CreateStats.registrate()
                    .item(flavor.filledMoldName(), Item::new)
                    .properties(p -> p.stacksTo(16))
                    .register());
        }
    }

    /**
     * This link card stacks to 16, while the machine selection and safety clutch link cards stack
     * to 1.
     */
    public static final ItemEntry<SwitchLinkCardItem> SWITCH_LINK_CARD = CreateStats.registrate()
            .item("switch_link_card", SwitchLinkCardItem::new)
            .properties(p -> p.stacksTo(16))
            .register();

    /** The four wire tiers. */
    public static final ItemEntry<CopperWireItem> COPPER_WIRE = CreateStats.registrate()
            .item("copper_wire", CopperWireItem::new)
            .properties(p -> p.stacksTo(64))
            .register();
    /**
     * COPPER_WIRE uses the one-argument constructor reference, while the other tiers pass their
     * WireTier explicitly; wireItem maps each tier back to one of these four entries.
     */
    public static final ItemEntry<CopperWireItem> INSULATED_WIRE = CreateStats.registrate()
            .item("insulated_wire", p -> new CopperWireItem(p, WireTier.INSULATED))
            .properties(p -> p.stacksTo(64))
            .register();
    public static final ItemEntry<CopperWireItem> SHIELDED_WIRE = CreateStats.registrate()
            .item("shielded_wire", p -> new CopperWireItem(p, WireTier.SHIELDED))
            .properties(p -> p.stacksTo(64))
            .register();
    public static final ItemEntry<CopperWireItem> HV_LINE = CreateStats.registrate()
            .item("hv_line", p -> new CopperWireItem(p, WireTier.HV))
            .properties(p -> p.stacksTo(64))
            .register();

    /**
     * The refining and insulator materials set stacksTo(64) explicitly, which matches the default.
     */
    public static final ItemEntry<Item> REFINED_COPPER = CreateStats.registrate()
            .item("refined_copper", Item::new)
            .properties(p -> p.stacksTo(64))
            .register();
    public static final ItemEntry<Item> REFINED_COPPER_SHEET = CreateStats.registrate()
            .item("refined_copper_sheet", Item::new)
            .properties(p -> p.stacksTo(64))
            .register();
    public static final ItemEntry<Item> UNFIRED_INSULATOR = CreateStats.registrate()
            .item("unfired_insulator", Item::new)
            .properties(p -> p.stacksTo(64))
            .register();
    public static final ItemEntry<Item> PORCELAIN_INSULATOR = CreateStats.registrate()
            .item("porcelain_insulator", Item::new)
            .properties(p -> p.stacksTo(64))
            .register();
    /** Sequenced-assembly intermediates. */
    public static final ItemEntry<SequencedAssemblyItem> INCOMPLETE_SHIELDED_WIRE = CreateStats.registrate()
            .item("incomplete_shielded_wire", SequencedAssemblyItem::new)
            .properties(p -> p.stacksTo(64))
            .register();
    /**
     * Both incomplete wire stages use SequencedAssemblyItem directly and differ only by id.
     */
    public static final ItemEntry<SequencedAssemblyItem> INCOMPLETE_HV_LINE = CreateStats.registrate()
            .item("incomplete_hv_line", SequencedAssemblyItem::new)
            .properties(p -> p.stacksTo(64))
            .register();

    public static final ItemEntry<SupportTerminalItem> SUPPORT_TERMINAL = CreateStats.registrate()
            .item("support_terminal", SupportTerminalItem::new)
            .properties(p -> p.stacksTo(1))
            .register();

    /** All storage upgrade items, keyed by kind → degree → item. */
    private static final Map<UpgradeKind, Map<UpgradeDegree, ItemEntry<StorageUpgradeItem>>> STORAGE_UPGRADES = new EnumMap<>(UpgradeKind.class);
    static {
        // One inner EnumMap is built per kind, so with two kinds and three degrees this loop
        // registers six items.
        for (UpgradeKind kind : UpgradeKind.values()) {
            Map<UpgradeDegree, ItemEntry<StorageUpgradeItem>> map = new EnumMap<>(UpgradeDegree.class);
            for (UpgradeDegree degree : UpgradeDegree.values()) {
                // The id joins the two serialized names, so a kind serialized as "a" and a degree
                // serialized as "b" give "a_upgrade_b"; each pair must yield a distinct id.
                String id = kind.getSerializedName() + "_upgrade_" + degree.getSerializedName();
                // kind and degree are fresh variables on every iteration, so each factory lambda
                // keeps its own pair even though Registrate may run it later.
                map.put(degree, CreateStats.registrate()
                        .item(id, p -> new StorageUpgradeItem(kind, degree, p))
                        .properties(p -> p.stacksTo(16))
                        .register());
            }
            // The inner map is stored only after it holds an entry for every degree.
            STORAGE_UPGRADES.put(kind, map);
        }
    }

    /**
     * Besides logging, this does nothing itself: calling it forces ModItems to initialize, which
     * runs every field initializer and static block above and so creates all entries.
     */
    public static void register() {
        CreateStats.LOGGER.debug("Registering items for {}", "create_stats");
    }

    /** Uses the GeckoLib-backed helmet when GeckoLib is present. */
    private static PilotHelmetItem createPilotHelmet(Item.Properties p) {
        // The check runs each time the factory is invoked, and GeckolibCompat is only called on
        // this branch, so without GeckoLib loaded the plain helmet is built.
        if (ModList.get().isLoaded("geckolib")) {
            return GeckolibCompat.createPilotHelmet(ModArmorMaterials.PILOT, ArmorItem.Type.HELMET, p);
        }
        // Uses the same material, helmet slot and properties as the compat branch, so both paths
        // build the item from identical inputs.
        return new PilotHelmetItem(ModArmorMaterials.PILOT, ArmorItem.Type.HELMET, p);
    }

    /** Lookup a storage upgrade item. */
    public static ItemEntry<StorageUpgradeItem> storageUpgrade(UpgradeKind kind, UpgradeDegree degree) {
        // Every kind has an inner map holding every degree, so non-null arguments always find an
        // entry. A null kind makes EnumMap.get return null and the chained get throw
        // NullPointerException, while a null degree just returns null.
        return STORAGE_UPGRADES.get(kind).get(degree);
    }

    public static ItemEntry<Item> filledCakeMold(CakeFlavor flavor) {
        // Returns null only for a null flavour, since the static block registers every CakeFlavor.
        return FILLED_CAKE_MOLDS.get(flavor);
    }

    /** The item backing a given wire tier. */
    public static Item wireItem(WireTier tier) {
        // A switch expression over an enum without a default must cover every constant, so a new
        // WireTier fails to compile until a case is added here. A null tier throws
        // NullPointerException, and get() returns the registered Item rather than the entry.
        return switch (tier) {
            case COPPER -> COPPER_WIRE.get();
            case INSULATED -> INSULATED_WIRE.get();
            case SHIELDED -> SHIELDED_WIRE.get();
            case HV -> HV_LINE.get();
        };
    }
}
