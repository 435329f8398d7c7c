/*
 * Registers one mechanical arm interaction point type, induction_heater, in Create's registry
 * under the create_stats namespace through a deferred register. INDUCTION_HEATER resolves only
 * after register(bus) has attached the register to the mod event bus and registration has run.
 */
package com.alsator.registry;

import com.alsator.arm.InductionHeaterArmPointType;
import com.simibubi.create.api.registry.CreateRegistries;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmInteractionPointType;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registry for interaction points that mechanical arms can plan and
 * execute.
 */
public class ModArmInteractionPoints {
        public static final DeferredRegister<ArmInteractionPointType> ARM_INTERACTION_POINTS = DeferredRegister
                        .create(CreateRegistries.ARM_INTERACTION_POINT_TYPE, "create_stats");

        /**
         * The constructor reference is a supplier, so the type is built when the registry fills,
         * not when this class loads.
         */
        public static final DeferredHolder<ArmInteractionPointType, InductionHeaterArmPointType> INDUCTION_HEATER = ARM_INTERACTION_POINTS
                        .register("induction_heater", InductionHeaterArmPointType::new);

        public static void register(IEventBus bus) {
                ARM_INTERACTION_POINTS.register(bus);
        }
}
