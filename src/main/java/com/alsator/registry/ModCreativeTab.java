/*
 * Builds the mod's single creative tab and the ordered item catalog behind it. The catalog is a
 * fixed list of sections, and each section is a list of rows of item suppliers that are only
 * invoked when a list, grid or tab is built. Three consumers share one visibility filter.
 * itemsForSection gives a flat list for one section, catalogGrid lays all sections out in a
 * nine-column grid with a blank divider row before each one, and the tab's display callback lists
 * catalog items followed by any other registrate entries assigned to the tab. The hidden set is
 * re-read from the experimental-blocks config on every call, and the tab exists only after
 * register has attached TABS to the mod event bus.
 */
package com.alsator.registry;

import com.alsator.CreateStats;
import com.alsator.ModConfiguration;
import com.alsator.baking.CakeFlavor;
import com.alsator.block.DoorMaterial;
import com.alsator.block.ShutterTier;
import com.alsator.security.SensorKind;
import com.alsator.upgrade.UpgradeDegree;
import com.alsator.upgrade.UpgradeKind;
import com.simibubi.create.foundation.data.CreateRegistrate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModCreativeTab {
    /**
     * Deferred register for creative tabs under the "create_stats" namespace; it is assigned in
     * the static block below, after SECTIONS is built.
     */
    private static final DeferredRegister<CreativeModeTab> TABS;

    /**
     * Holder for the registered tab. Besides exposing the tab, buildTab compares registrate
     * entries against it to find other items assigned to this tab.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> CREATE_STATS_TAB;

    /**
     * One titled block of the catalog; the title's translation key is the key with a fixed prefix,
     * so "power" becomes "itemGroup.create_stats.power".
     */
    public record Section(String key, List<List<Supplier<Item>>> rows) {
        public Component title() {
            return Component.translatable("itemGroup.create_stats." + key);
        }
    }

    /**
     * Result of catalogGrid. Entry i of the layout counts grid rows for sections.get(i), so both
     * lists share the same indexing.
     */
    public record CatalogGrid(List<ItemStack> stacks, CatalogLayout layout, List<Section> sections) {}

    /**
     * Wraps suppliers into an immutable row; List.of throws NullPointerException if any element is
     * null.
     */
    @SafeVarargs
    private static List<Supplier<Item>> row(Supplier<Item>... items) {
        return List.of(items);
    }

    @SafeVarargs
    private static Section section(String key, List<Supplier<Item>>... rows) {
        return new Section(key, List.of(rows));
    }

    /**
     * Section order here sets both the order of items in the tab and the indices used in
     * CatalogLayout. Each bound method reference captures its ModBlocks or ModItems field now, so
     * those fields must be non-null at class initialisation, but asItem or get runs only when the
     * supplier is invoked.
     */
    private static final List<Section> SECTIONS = List.of(
            section("stats",
                    row(ModBlocks.STATS_DISPLAY_PANEL::asItem, ModBlocks.STATS_DISPLAY_MK2::asItem, ModBlocks.STATS_DISPLAY_MK3::asItem, ModBlocks.STATS_DISPLAY_MK3_CONSOLE::asItem, ModBlocks.MINI_DISPLAY::asItem, ModBlocks.DATA_DIAL::asItem, ModBlocks.EINK_PANEL::asItem, ModBlocks.WEATHER_PANEL::asItem, ModBlocks.PRODUCTION_DETECTOR::asItem),
                    row(ModBlocks.HOLOGRAPHIC_PROJECTOR::asItem, ModBlocks.HOLOGRAPHIC_PROJECTOR_MK3::asItem, ModBlocks.BATTLE_SCREEN_DISPLAY::asItem, ModBlocks.DAMAGE_OBSERVER::asItem, ModBlocks.CALCULATOR::asItem),
                    row(ModBlocks.TOPOLOGY_SCANNER::asItem, ModBlocks.ADVANCED_TOPOLOGY_SCANNER::asItem, ModBlocks.INDUSTRIAL_TOPOLOGY_SCANNER::asItem, ModBlocks.TOPOLOGY_SCANNER_PROBE::asItem, ModBlocks.ADVANCED_TOPOLOGY_SCANNER_PROBE::asItem, ModBlocks.INDUSTRIAL_TOPOLOGY_SCANNER_PROBE::asItem, ModItems.KINETIC_MULTIMETER::get, ModBlocks.FLOW_METER::asItem),
                    row(ModBlocks.KLAXON_ALARM::asItem, ModBlocks.SENTRY_ALARM::asItem, ModBlocks.STATUS_TOWER_LIGHT::asItem, ModBlocks.TABLE_ALARM_CLOCK::asItem, ModBlocks.ANNOUNCEMENT_COMPUTER::asItem, ModBlocks.PA_SPEAKER::asItem, ModBlocks.PA_MEGAPHONE::asItem),
                    row(ModItems.STUDENTS_MANUAL::get, ModItems.STATS_CONFIGURATOR::get, ModItems.STATS_HANDHELD::get, ModItems.SMALL_SIGNAL_ANTENNA::get, ModItems.ADVANCED_SIGNAL_ANTENNA::get, ModItems.TRT_SIGNAL_ANTENNA::get)),
            section("power",
                    row(ModBlocks.OPEN_FRAME_DYNAMO::asItem, ModBlocks.KINETIC_DYNAMO::asItem, ModBlocks.INDUSTRIAL_ALTERNATOR::asItem, ModBlocks.BIOFUEL_BURNER::asItem, ModItems.COMPACTED_BIOFUEL::get, ModBlocks.SOLAR_PANEL::asItem, ModBlocks.REINFORCED_SOLAR_PANEL::asItem, ModBlocks.PHOTOVOLTAIC_ARRAY::asItem),
                    row(ModBlocks.STARTER_CAPACITOR::asItem, ModBlocks.CAPACITOR_BANK::asItem, ModBlocks.FE_BATTERY_CONTROLLER::asItem, ModBlocks.PORTABLE_POWER_INTERFACE::asItem),
                    row(ModBlocks.POWER_TRACK::asItem, ModBlocks.TRACK_FEEDER::asItem, ModBlocks.SECTION_INSULATOR::asItem, ModBlocks.CURRENT_COLLECTOR::asItem),
                    row(ModBlocks.SURFACE_CABLE::asItem, ModBlocks.CABLE_TRAY::asItem, ModBlocks.BUS_DUCT::asItem, ModBlocks.BUSBAR_TRUNK::asItem, ModBlocks.INDOOR_CABLE::asItem, ModItems.CABLE_BORE::get),
                    row(ModBlocks.POWER_CONNECTOR::asItem, ModBlocks.ADVANCED_POWER_CONNECTOR::asItem, ModBlocks.INDUSTRIAL_POWER_CONNECTOR::asItem, ModItems.COPPER_WIRE::get, ModItems.INSULATED_WIRE::get, ModItems.SHIELDED_WIRE::get, ModItems.HV_LINE::get),
                    row(ModBlocks.WIRE_TERMINAL_JUNCTION::asItem, ModBlocks.CABLE_DIAGNOSTIC_JUNCTION::asItem, ModBlocks.POWER_OUTLET::asItem, ModBlocks.DUPLEX_POWER_OUTLET::asItem, ModItems.APPLIANCE_CORD::get),
                    row(ModBlocks.POWER_DISTRIBUTION_UNIT::asItem, ModBlocks.PDU_CABINET::asItem, ModBlocks.POWER_METER::asItem, ModBlocks.POWER_LIMITER::asItem, ModBlocks.UNIVERSAL_POWER_COUPLER::asItem, ModBlocks.MAIN_BREAKER::asItem, ModBlocks.CREATIVE_MAIN_BREAKER::asItem),
                    row(ModBlocks.STORM_COIL::asItem),
                    row(ModBlocks.SPARK_CROWN::asItem),
                    row(ModBlocks.ROCKER_SWITCH::asItem, ModBlocks.TOGGLE_SWITCH::asItem, ModBlocks.DOUBLE_SWITCH::asItem, ModBlocks.ISOLATOR_SWITCH::asItem, ModBlocks.PUSH_BUTTON::asItem, ModBlocks.ROTARY_DIMMER_DIAL::asItem, ModBlocks.ROTARY_DIMMER_PUCK::asItem, ModBlocks.TIME_SWITCH::asItem, ModBlocks.CONTACTOR::asItem, ModItems.SWITCH_LINK_CARD::get),
                    row(ModItems.REFINED_COPPER::get, ModItems.REFINED_COPPER_SHEET::get, ModItems.UNFIRED_INSULATOR::get, ModItems.PORCELAIN_INSULATOR::get, ModItems.INCOMPLETE_SHIELDED_WIRE::get, ModItems.INCOMPLETE_HV_LINE::get)),
            section("machines",
                    row(ModBlocks.FE_MOTOR_MK1::asItem, ModBlocks.FE_MOTOR_MK2::asItem, ModBlocks.FLUID_PUMP_MK1::asItem, ModBlocks.FLUID_PUMP_MK2::asItem),
                    row(ModBlocks.INDUCTION_RANGE::asItem, ModBlocks.INDUCTION_HEATER::asItem, ModItems.INDUCTION_COIL::get, ModBlocks.INDUCTION_SMELTER::asItem, ModBlocks.ARC_FURNACE::asItem, ModItems.SLAG::get, ModBlocks.BULK_WASHER::asItem),
                    row(ModBlocks.VACUUM_COLLECTOR::asItem, ModBlocks.VACUUM_CLEANER::asItem, ModBlocks.VACUUM_SNIFFER::asItem, ModBlocks.SEISMIC_SCANNER::asItem),
                    row(ModBlocks.SAFETY_CLUTCH::asItem, ModBlocks.AUTO_TRANSMISSION_CLUTCH::asItem, ModBlocks.CONTROL_CLUTCH::asItem, ModBlocks.SMART_GEARSHIFT::asItem, ModBlocks.LOAD_BALANCER::asItem, ModBlocks.KINETIC_FLYWHEEL::asItem),
                    row(ModBlocks.FACTORY_LOGIC_CONTROLLER::asItem, ModItems.MACHINE_SELECTION_CARD::get, ModItems.SAFETY_CLUTCH_LINK_CARD::get, ModBlocks.OVERFLOW_GATE::asItem)),
            section("transport",
                    row(ModBlocks.VCC_MK4::asItem, ModBlocks.DRIVER_HELMET::asItem, ModBlocks.VEHICLE_LIGHT_WHITE::asItem, ModBlocks.VEHICLE_LIGHT_RED::asItem, ModBlocks.VEHICLE_LIGHT_AMBER::asItem),
                    row(ModBlocks.VCC_MK4_AERIAL::asItem, ModBlocks.VCC_MK4_AERIAL_DECK::asItem, ModBlocks.FLIGHT_CONTROL_COMPUTER::asItem, ModBlocks.RPM_GOVERNOR::asItem, ModItems.PROPELLER_CARD::get, ModItems.GOVERNOR_CARD::get, ModBlocks.AVIATOR_HELMET::asItem, ModItems.PILOT_HELMET::get),
                    row(ModItems.SURVEYOR_STAFF::get, ModBlocks.PATHFINDER_COMPUTER::asItem, ModBlocks.PATH_SCANNER::asItem, ModBlocks.CINE_CAMERA::asItem),
                    row(ModBlocks.FREIGHT_MANIFEST_CLIPBOARD::asItem, ModBlocks.DISPATCH_BOARD::asItem, ModItems.CONDUCTORS_LENS::get),
                    row(ModBlocks.VCC_MK_II::asItem, ModBlocks.VCC_MK3::asItem, ModItems.HINGE::get)),
            homeSection(),
            securitySection()
    );

    static {
        // This static block sits after SECTIONS in the source, so static initialisation has
        // already built the section list, including homeSection and securitySection, before the
        // tab is registered.
        TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "create_stats");
        // buildTab is passed as a supplier, so the tab itself is constructed only when the
        // deferred register fires.
        CREATE_STATS_TAB = TABS.register("create_stats_tab", ModCreativeTab::buildTab);
    }

    /**
     * Builds the home section with two generated rows alongside fixed ones. The mold row holds the
     * oven, the empty mold and one filled mold per flavour, and the cake row holds one cake per
     * flavour, both in CakeFlavor.values() order. With three flavours, for example, the mold row
     * has 5 entries and the cake row has 3.
     */
    private static Section homeSection() {
        List<Supplier<Item>> all = new ArrayList<>();
        all.add(ModBlocks.OVEN::asItem);
        all.add(ModItems.CAKE_MOLD::get);
        List<Supplier<Item>> cakes = new ArrayList<>();
        for (CakeFlavor f : CakeFlavor.values()) {
            // The filledCakeMold(f) call runs now because it is the receiver of a bound method
            // reference, while the cake lambda below defers ModBlocks.cake(f) until the supplier
            // is invoked.
            all.add(ModItems.filledCakeMold(f)::get);
            cakes.add(() -> ModBlocks.cake(f).asItem());
        }
        return new Section("home", List.of(
                row(ModBlocks.CAGED_BULKHEAD_LAMP::asItem, ModBlocks.HIGH_BAY_LAMP::asItem,
                        ModBlocks.FLOOD_LAMP::asItem, ModBlocks.VAPOUR_TIGHT_LAMP::asItem, ModBlocks.WELL_GLASS_LAMP::asItem, ModBlocks.EMERGENCY_LAMP::asItem, ModBlocks.STRIP_LAMP::asItem),
                row(ModBlocks.PANEL_LAMP::asItem, ModBlocks.DOME_LAMP::asItem, ModBlocks.WALL_SCONCE::asItem, ModBlocks.PENDANT_LAMP::asItem, ModBlocks.FILAMENT_BULB::asItem, ModBlocks.BANKERS_LAMP::asItem, ModBlocks.STAGE_LIGHT::asItem, ModBlocks.STAGE_LIGHT_MK2::asItem, ModBlocks.SMART_HOME_PANEL::asItem),
                row(ModBlocks.FLOOR_GRATING::asItem, ModBlocks.HAZARD_TRIM::asItem, ModBlocks.GUARD_RAILING::asItem,
                        ModBlocks.CONDUIT_JUNCTION_BOX::asItem, ModBlocks.BLANK_MONITOR_BEZEL::asItem),
                row(ModBlocks.COFFEE_MACHINE::asItem, ModBlocks.CERAMIC_MUG::asItem, ModBlocks.ENAMEL_MUG::asItem, ModBlocks.STEEL_MUG::asItem, ModBlocks.WATER_COOLER::asItem),
                row(ModBlocks.TOASTER::asItem, ModItems.TOAST::get, ModBlocks.BREAD_SLICER::asItem, ModItems.BREAD_SLICE::get, ModBlocks.AIR_FRYER::asItem),
                row(ModItems.BLUEBERRY::get, ModItems.STRAWBERRY::get, ModItems.CINNAMON::get, ModItems.VANILLA_BEAN::get),
                List.copyOf(all),
                List.copyOf(cakes)));
    }

    /**
     * Builds the security section. Its rows are the panel with one sensor per SensorKind and two
     * control blocks, three rows of powered doors, one shutter per tier followed by the garage
     * door header, and the locker followed by every kind and degree pairing of storage upgrades.
     * With K upgrade kinds and D degrees, the last row holds 1 + K·D entries, grouped by kind.
     */
    private static Section securitySection() {
        List<Supplier<Item>> all = new ArrayList<>();
        all.add(ModBlocks.HOME_SECURITY_PANEL::asItem);
        // Each lambda captures its own loop variable, so every supplier resolves the sensor for
        // the kind it was made for.
        for (SensorKind k : SensorKind.all()) all.add(() -> ModBlocks.securitySensor(k).asItem());
        all.add(ModBlocks.MOB_REPELLER::asItem);
        all.add(ModBlocks.SECURITY_RELAY::asItem);
        List<Supplier<Item>> shutters = new ArrayList<>();
        for (ShutterTier t : ShutterTier.all()) shutters.add(() -> ModBlocks.blastShutter(t).asItem());
        shutters.add(ModBlocks.GARAGE_DOOR_HEADER::asItem);
        List<Supplier<Item>> lockers = new ArrayList<>();
        lockers.add(ModBlocks.SECURITY_LOCKER::asItem);
        for (UpgradeKind k : UpgradeKind.values())
            for (UpgradeDegree g : UpgradeDegree.values())
                lockers.add(() -> ModItems.storageUpgrade(k, g).get());
        return new Section("security", List.of(
                List.copyOf(all),
                doorRow(DoorMaterial.IRON, DoorMaterial.REINFORCED, DoorMaterial.INDUSTRIAL_IRON,
                        DoorMaterial.ANDESITE, DoorMaterial.BRASS, DoorMaterial.COPPER, DoorMaterial.ZINC),
                doorRow(DoorMaterial.OAK, DoorMaterial.SPRUCE, DoorMaterial.BIRCH, DoorMaterial.JUNGLE, DoorMaterial.ACACIA, DoorMaterial.DARK_OAK),
                doorRow(DoorMaterial.QUARTZ, DoorMaterial.ONYX, DoorMaterial.SALON, DoorMaterial.CRYSTAL, DoorMaterial.ATRIUM),
                List.copyOf(shutters),
                List.copyOf(lockers)));
    }

    /**
     * Turns the materials into one immutable row of powered-door suppliers, in argument order;
     * each door is looked up only when its supplier runs.
     */
    private static List<Supplier<Item>> doorRow(DoorMaterial... mats) {
        List<Supplier<Item>> out = new ArrayList<>();
        for (DoorMaterial m : mats) {
            out.add(() -> ModBlocks.poweredDoor(m).asItem());
        }
        return List.copyOf(out);
    }

    /**
     * Returns the shared immutable list, so callers cannot reorder or change the catalog.
     */
    public static List<Section> catalogSections() {
        return SECTIONS;
    }

    /** All visible (non-hidden) catalog items for a section, in declared order. */
    public static List<ItemStack> itemsForSection(Section section) {
        // The hidden set is rebuilt here, so a config change shows up on the next call without a
        // restart.
        Set<Item> hidden = hiddenExperimental();
        ArrayList<ItemStack> stacks = new ArrayList<>();
        for (List<Supplier<Item>> rowItems : section.rows()) {
            addVisible(stacks, rowItems, hidden);
        }
        return stacks;
    }

    /**
     * Every visible catalog item, padded by {@link CatalogRows}; each non-empty section is
     * preceded by one blank grid row.
     */
    public static CatalogGrid catalogGrid() {
        // Builds one flat list for a nine-wide grid. For each section, its rows are filtered,
        // padded by CatalogRows and then added after a blank divider row.
        Set<Item> hidden = hiddenExperimental();
        List<ItemStack> stacks = new ArrayList<>();
        int[] rowsPerSection = new int[SECTIONS.size()];
        for (int i = 0; i < SECTIONS.size(); i++) {
            // Rows are kept separate here rather than flattened so that CatalogRows.pad can lay
            // out each declared row on its own.
            List<List<ItemStack>> rowStacks = new ArrayList<>();
            for (List<Supplier<Item>> rowItems : SECTIONS.get(i).rows()) {
                ArrayList<ItemStack> row = new ArrayList<>();
                addVisible(row, rowItems, hidden);
                rowStacks.add(row);
            }
            List<ItemStack> packed = CatalogRows.pad(rowStacks, ItemStack.EMPTY);
            // The row count assumes the padded list holds whole rows of nine; a packed list of 27
            // stacks, for example, counts as 3 rows.
            rowsPerSection[i] = packed.size() / 9;
            // A section whose items are all hidden adds nothing to the grid, not even a divider,
            // but still records 0 so the layout stays aligned with SECTIONS.
            if (rowsPerSection[i] > 0) {
                // The grid's total length is therefore the sum of (rows + 1) × 9 over the
                // non-empty sections.
                for (int j = 0; j < 9; j++) stacks.add(ItemStack.EMPTY); // divider
                stacks.addAll(packed);
            }
        }
        // The SECTIONS passed here is the same list used to compute rowsPerSection, so indices
        // match.
        return new CatalogGrid(stacks, new CatalogLayout(rowsPerSection), SECTIONS);
    }

    private static void addVisible(List<ItemStack> out, List<Supplier<Item>> row, Set<Item> hidden) {
        for (Supplier<Item> supplier : row) {
            Item item = supplier.get();
            // Entries that resolve to air have no item form and are skipped. Every visible item
            // becomes a fresh stack of count one, and duplicates are not removed here.
            if (item != Items.AIR && !hidden.contains(item)) out.add(new ItemStack(item));
        }
    }

    /**
     * Must receive the mod event bus so the deferred register can add the tab during registry
     * events.
     */
    public static void register(IEventBus modEventBus) {
        TABS.register(modEventBus);
    }

    /**
     * When experimental blocks are shown, only the support terminal stays hidden. Otherwise seven
     * in-development entries are hidden as well, and they disappear from the list, the grid and
     * the tab.
     */
    private static Set<Item> hiddenExperimental() {
        boolean show;
        try {
            // Reading the config value can throw if it is not loaded when the tab or catalog is
            // built; the catch falls back to hiding experimental items.
            show = ModConfiguration.COMMON.showExperimentalBlocks.get();
        } catch (RuntimeException e) {
            // Config value not readable: treat experimental items as hidden.
            show = false;
        }
        if (show) {
            return Set.of(ModItems.SUPPORT_TERMINAL.get());
        }
        // Set.of throws IllegalArgumentException if two of these entries resolve to the same Item,
        // so each must map to a distinct item.
        return Set.of(ModBlocks.VCC_MK_II.get().asItem(),
                ModBlocks.VCC_MK3.get().asItem(),
                ModBlocks.STATS_DISPLAY_MK2.get().asItem(),
                ModBlocks.HOLOGRAPHIC_PROJECTOR_MK3.get().asItem(),
                ModItems.HINGE.get(),
                ModItems.SUPPORT_TERMINAL.get(),
                ModItems.CONDUCTORS_LENS.get());
    }

    /**
     * Creates the tab with a fixed title and the stats display panel as its icon; the display
     * items are recomputed each time the game asks the tab to fill its contents.
     */
    private static CreativeModeTab buildTab() {
        return CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.create_stats"))
                .icon(() -> ModBlocks.STATS_DISPLAY_PANEL.asStack())
                .displayItems((params, output) -> {
                    Set<Item> hidden = hiddenExperimental();
                    // Catalog sections first, then any other registrate entries assigned to this tab;
                    // the ordered set keeps each item only once.
                    Set<Item> ordered = new LinkedHashSet<>();
                    for (Section section : SECTIONS) {
                        for (List<Supplier<Item>> rowItems : section.rows()) {
                            for (Supplier<Item> supplier : rowItems) {
                                Item item = supplier.get();
                                if (item != Items.AIR && !hidden.contains(item)) ordered.add(item);
                            }
                        }
                    }
                    // The registrate scan catches entries assigned to this tab that no section
                    // lists, and they appear after all catalog items.
                    CreateRegistrate registrate = CreateStats.registrate();
                    registrate.getAll(Registries.BLOCK).forEach(entry -> {
                        // Only entries whose registrate tab is this tab's holder are included;
                        // entries for other tabs are skipped even if they belong to this mod.
                        if (CreateRegistrate.isInCreativeTab(entry, CREATE_STATS_TAB)) {
                            Item blockItem = entry.get().asItem();
                            // Blocks without an item form resolve to air and are skipped, as in
                            // addVisible.
                            if (blockItem != Items.AIR && !hidden.contains(blockItem)) ordered.add(blockItem);
                        }
                    });
                    registrate.getAll(Registries.ITEM).forEach(entry -> {
                        if (CreateRegistrate.isInCreativeTab(entry, CREATE_STATS_TAB)) {
                            Item entryItem = entry.get();
                            // Item entries are real items, so only the hidden check applies here.
                            if (!hidden.contains(entryItem)) ordered.add(entryItem);
                        }
                    });
                    // Each distinct visible item is sent to the tab once, as a single stack, in
                    // insertion order.
                    ordered.forEach(item -> output.accept(new ItemStack(item)));
                })
                .build();
    }
}
