/*
 * Answers block questions for the battle rules from block state, tags, the block registry and
 * block entities. counts and isGone sort blocks into hull and gone, while id, block and
 * descriptionId convert between blocks and registry ids. classify gathers a block's matching tag
 * names and its block-entity traits into a SystemRules.Descriptor and leaves the choice of system
 * to SystemRules.classify.
 */
package com.alsator.battle.world;

import com.alsator.battle.core.BattleSystem;
import com.alsator.battle.core.SystemRules;
import com.alsator.flight.blockentity.RpmGovernorBE;
import com.alsator.flight.bridge.SableBridge;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jetbrains.annotations.Nullable;

/**
 * Block-level answers for the battle rules: what counts as hull, what is gone, what a block is
 * called, and which hull system a block belongs to.
 */
public final class BlockInfo {
    /** Blocks that never count as hull. */
    public static final TagKey<Block> IGNORE = tag("create_stats:battle/ignore");
    /** Natural blocks, left out of the count when natural blocks are to be ignored. */
    public static final TagKey<Block> NATURAL = tag("create_stats:battle/natural");

    /**
     * Tags from another namespace; classify passes their names on when the block carries them.
     */
    private static final TagKey<Block> ENVELOPE = tag("aeronautics:envelope");
    private static final TagKey<Block> LEVITITE = tag("aeronautics:levitite");

    /** The Create Stats tag per battle system, against which a block is classified. */
    private static final Map<BattleSystem, TagKey<Block>> SYSTEM_TAGS = new EnumMap<>(BattleSystem.class);

    static {
        // One tag per BattleSystem, named from the system's key under the battle folder and built
        // once when the class loads.
        for (BattleSystem system : BattleSystem.values()) {
            SYSTEM_TAGS.put(system, tag("create_stats:battle/" + system.key()));
        }
    }

    private BlockInfo() {
    }

    private static TagKey<Block> tag(String id) {
        // parse throws on an invalid id, so a bad tag name fails class initialisation.
        return BlockTags.create(ResourceLocation.parse(id));
    }

    /**
     * Whether a block counts as hull: not air, fluid, fire or ignored, and not natural when
     * {@code ignoreNatural} is set.
     */
    public static boolean counts(BlockState state, boolean ignoreNatural) {
        // Fire counts as empty, like air and fluid, and natural blocks still count unless
        // ignoreNatural is set.
        return !state.isAir() && !(state.getBlock() instanceof LiquidBlock)
            && !state.is(BlockTags.FIRE)
            && !state.is(IGNORE)
            && !(ignoreNatural && state.is(NATURAL));
    }

    /** Air, fire or fluid: the block that was there is gone. */
    public static boolean isGone(BlockState state) {
        // Unlike counts, this treats ignored and natural blocks as still present.
        return state.isAir() || state.is(BlockTags.FIRE) || state.getBlock() instanceof LiquidBlock;
    }

    public static boolean isFire(BlockState state) {
        return state.is(BlockTags.FIRE);
    }

    /** The block's registry id as text. */
    public static String id(Block block) {
        return BuiltInRegistries.BLOCK.getKey(block).toString();
    }

    /** The live registry's block for an id, or null if it is not here. */
    @Nullable
    public static Block block(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        // containsKey is checked first because the block registry returns its default entry, air,
        // for unknown ids rather than null.
        return rl == null || !BuiltInRegistries.BLOCK.containsKey(rl)
            ? null : BuiltInRegistries.BLOCK.get(rl);
    }

    /** A block's translation key, or the raw id when the block is not registered. */
    public static String descriptionId(String id) {
        Block block = block(id);
        // Unknown ids come back unchanged, so callers always get some text.
        return block == null ? id : block.getDescriptionId();
    }

    /** Which hull system a block belongs to, from its tags, its block entity and the generic
     *  energy, item and fluid capabilities. */
    public static BattleSystem classify(Level level, BlockPos pos, BlockState state, @Nullable LevelChunk chunk) {
        // With a chunk, the block entity is read from it directly; without one, SableBridge looks
        // it up, contraptions included.
        BlockEntity blockEntity = chunk != null ? chunk.getBlockEntity(pos)
            : SableBridge.getBlockEntityOnContraption(level, pos);
        Set<String> tags = new HashSet<>();
        // Only the names of tags the block actually carries go into the descriptor.
        for (Map.Entry<BattleSystem, TagKey<Block>> entry : SYSTEM_TAGS.entrySet()) {
            if (state.is(entry.getValue())) tags.add(entry.getValue().location().toString());
        }
        if (state.is(ENVELOPE)) tags.add(ENVELOPE.location().toString());
        if (state.is(LEVITITE)) tags.add(LEVITITE.location().toString());

        boolean energy = false;
        boolean transport = false;
        if (blockEntity != null) {
            // A runtime exception from any lookup is swallowed. Flags set before the throw keep
            // their values, and the rest stay false.
            try {
                // The capability is asked for with a null side. Energy means an energy handler,
                // and transport means an item or fluid handler.
                energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, state, blockEntity, null) != null;
                transport = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, state, blockEntity, null) != null
                    || level.getCapability(Capabilities.FluidHandler.BLOCK, pos, state, blockEntity, null) != null;
            } catch (RuntimeException ignored) {
            }
        }

        // Control: seats, sensors and navigation tables.
        boolean control = state.getBlock() instanceof SeatBlock
            || blockEntity != null && (SableBridge.matchesGimbalSensor(blockEntity)
                || SableBridge.matchesAltitudeSensor(blockEntity)
                || SableBridge.matchesVelocitySensor(blockEntity)
                || SableBridge.matchesOpticalSensor(blockEntity)
                || SableBridge.matchesNavTable(blockEntity));
        // Flags in order: propeller, generator, RPM governor, any kinetic block, energy, transport
        // and control. A generator is also a kinetic block entity, so both of those flags are true
        // for it.
        var desc = new SystemRules.Descriptor(id(state.getBlock()), tags,
            blockEntity != null && SableBridge.matchesAnyPropeller(blockEntity),
            blockEntity instanceof GeneratingKineticBlockEntity,
                blockEntity instanceof RpmGovernorBE,
                blockEntity instanceof KineticBlockEntity,
            energy, transport, control);
        return SystemRules.classify(desc);
    }
}
