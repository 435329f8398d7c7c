/*
 * Registers the mod's nine container menu types under the create_stats namespace through one
 * deferred register. Each id, such as create_stats:arc_furnace, maps to a factory that builds the
 * matching menu class. The holders stay unresolved until register has handed the register to the
 * mod event bus and the menu registry event has run, and reading one earlier fails.
 */
package com.alsator.registry;

import com.alsator.flight.menu.FlightControlComputerMenu;
import com.alsator.menu.ArcFurnaceMenu;
import com.alsator.menu.FactoryLogicControllerMenu;
import com.alsator.menu.InductionSmelterMenu;
import com.alsator.menu.SecurityLockerMenu;
import com.alsator.pathfinder.menu.PathScannerMenu;
import com.alsator.pathfinder.menu.PathfinderComputerMenu;
import com.alsator.vccmk2.VccMk2Menu;
import com.alsator.vccmk3.VccMk3Menu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModMenuTypes {
    /**
     * All entries below share this single deferred register. New entries cannot be added once the
     * registry event has fired, so every holder is a static field created when the class loads.
     */
    private static final DeferredRegister<MenuType<?>> MENUS =
        DeferredRegister.create(Registries.MENU, "create_stats");

    /**
     * IMenuTypeExtension.create turns the constructor reference into a factory that also receives
     * a buffer of extra data written when the server opens the menu. ArcFurnaceMenu therefore
     * needs a constructor taking a window id, the player inventory and that buffer, and so do the
     * menus below.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<MenuType<?>, MenuType<ArcFurnaceMenu>>
        ARC_FURNACE = MENUS.register("arc_furnace",
        () -> IMenuTypeExtension.create(ArcFurnaceMenu::new));

    public static final net.neoforged.neoforge.registries.DeferredHolder<MenuType<?>, MenuType<InductionSmelterMenu>>
        INDUCTION_SMELTER = MENUS.register("induction_smelter",
        () -> IMenuTypeExtension.create(InductionSmelterMenu::new));

    public static final net.neoforged.neoforge.registries.DeferredHolder<MenuType<?>, MenuType<FactoryLogicControllerMenu>>
        FACTORY_LOGIC_CONTROLLER = MENUS.register("factory_logic_controller",
        () -> IMenuTypeExtension.create(FactoryLogicControllerMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<FlightControlComputerMenu>>
    FLIGHT_CONTROL_COMPUTER = MENUS.register("flight_control_computer",
    () -> IMenuTypeExtension.create(FlightControlComputerMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<VccMk3Menu>>
    VCC_MK3 = MENUS.register("vcc_mk3",
    () -> IMenuTypeExtension.create(VccMk3Menu::new));

    /**
     * Field name and id differ here: the string vcc_mk2 is the registry id, while VCC_MK_II only
     * matters to Java callers.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<VccMk2Menu>>
        VCC_MK_II = MENUS.register("vcc_mk2",
        () -> IMenuTypeExtension.create(VccMk2Menu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<PathScannerMenu>>
        PATH_SCANNER = MENUS.register("path_scanner",
        () -> IMenuTypeExtension.create(PathScannerMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<PathfinderComputerMenu>>
        PATHFINDER_COMPUTER = MENUS.register("pathfinder_computer",
        () -> IMenuTypeExtension.create(PathfinderComputerMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<SecurityLockerMenu>>
        SECURITY_LOCKER = MENUS.register("security_locker",
        () -> IMenuTypeExtension.create(SecurityLockerMenu::new));

    /**
     * Call this once with the mod event bus. Without it none of these menus reach the registry and
     * every holder's get fails.
     */
    public static void register(IEventBus eventBus) {
        MENUS.register(eventBus);
    }
}
