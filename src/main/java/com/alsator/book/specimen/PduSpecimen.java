/*
 * Builds the PDU reference specimen by loading a client-side PDU block entity from PduPlates's
 * fixture tag and handing it to the PDU screen's specimen factory. For each stem, PduPlates
 * supplies the view, the selection and the anatomy, and only the "pdu.flow" stem also gets a 3D
 * scene. That scene turns PduPlates.flowScene into position-to-state and position-to-block-entity
 * maps behind a BlockGetter, which PduScene3D then draws as a still picture. Nothing is cached, so
 * each create call rebuilds the block entity and, for the flow stem, the whole scene.
 */
package com.alsator.book.specimen;

import com.alsator.block.PowerDistributionUnitBlock;
import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.book.scene.BlockFigure;
import com.alsator.book.scene.FigureWorld;
import com.alsator.gui.PowerDistributionUnitScreen;
import com.alsator.gui.pdu.PduScene3D;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModBlocks;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The reference PDU, built from the same screen the PDU uses, over a fixture
 * block entity. The flow page also gets a still 3D scene of its figure.
 */
@OnlyIn(Dist.CLIENT)
public final class PduSpecimen {

    private PduSpecimen() {}

    public static ManualSpecimen create(String stem) {
        // mc.level can be null when no world is open; the block entity then has no level and
        // registries falls back to RegistryAccess.EMPTY.
        var mc = Minecraft.getInstance();

        var state = ModBlocks.POWER_DISTRIBUTION_UNIT.get().defaultBlockState()
                .setValue(PowerDistributionUnitBlock.FACING, Direction.NORTH);
        var be = new PowerDistributionUnitBE(
                ModBlockEntities.POWER_DISTRIBUTION_UNIT.get(), PduPlates.BOARD, state);
        // The level is attached before the tag is loaded, so the block entity carries it while the
        // fixture tag is read.
        be.setLevel(mc.level);
        be.handleUpdateTag(PduPlates.fixtureTag(null, true), registries(mc));

        // Anatomy is passed as a supplier, so PduPlates.anatomy runs only when the screen asks for
        // it; every stem other than "pdu.flow" gets a null scene.
        return PowerDistributionUnitScreen.specimen(
                be, PduPlates.view(stem), PduPlates.W, PduPlates.H, null, mc.font,
                PduPlates.selected(stem), PduPlates.selectAll(stem),
                () -> PduPlates.anatomy(stem),
                0, "pdu.flow".equals(stem) ? scene(mc) : null);
    }

    // ---- the scene ------------------------------------------------------

    /**
     * The flow figure as a block world placed at {@link PduPlates#BOARD}, drawn
     * still through {@link PduScene3D}. Glass placements are left out.
     */
    private static PowerDistributionUnitScreen.SpecimenScene scene(Minecraft mc) {
        BlockFigure figure = PduPlates.flowScene();

        // The per-placement states, as BlockSpecimen draws them.
        var palette = new ArrayList<net.minecraft.world.level.block.state.BlockState>(figure.placements().size());
        for (var placement : figure.placements()) {
            palette.add(BlockSpecimen.state(placement.block(), placement.props()));
        }

        var world = FigureWorld.of(figure);
        Map<BlockPos, BlockState> states = new HashMap<>();
        Map<BlockPos, BlockEntity> entities = new HashMap<>();
        for (int i = 0; i < figure.placements().size(); i++) {
            var placement = figure.placements().get(i);
            if (PduPlates.isGlass(placement)) {
                continue;
            }
            // Placement coordinates are rounded with Math.round before the offset from BOARD, so
            // 2.5 becomes 3 and -0.5 becomes 0.
            var pos = PduPlates.BOARD.offset(
                    (int) Math.round(placement.x()),
                    (int) Math.round(placement.y()),
                    (int) Math.round(placement.z()));
            states.put(pos, palette.get(i));

            // Fixtures come from BlockFixtures; other rendered blocks get their own block entity.
            BlockEntity branded = null;
            // Fixtures get their block entity from BlockFixtures together with a neighbour lookup;
            // a target with no placement (indexAt below 0) gives null, and any other target gives
            // its palette state, even for glass, which is absent from states.
            if (placement.renderer() && placement.fixture() != null) {
                branded = BlockFixtures.create(figure, i, palette.get(i),
                        target -> world.indexAt(target) < 0 ? null : palette.get(world.indexAt(target)));
            } else if (placement.renderer() && palette.get(i).getBlock() instanceof EntityBlock entityBlock) {
                branded = entityBlock.newBlockEntity(pos, palette.get(i));
            }
            if (branded != null) {
                // The level is attached only when a world is open.
                if (mc.level != null) {
                    branded.setLevel(mc.level);
                }
                entities.put(pos, branded);
            }
        }

        // Unplaced positions read as air, every position reports an empty fluid, and positions
        // with no entity give null; the height range starts at -64 and spans 384 blocks, up to
        // 319.
        BlockGetter geometry = new BlockGetter() {
            @Override
            public BlockEntity getBlockEntity(BlockPos pos) {
                return entities.get(pos);
            }
            @Override
            public BlockState getBlockState(BlockPos pos) {
                return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
            }
            @Override
            public FluidState getFluidState(BlockPos pos) {
                return Fluids.EMPTY.defaultFluidState();
            }
            public int getHeight() {
                return 384;
            }
            @Override
            public int getMinBuildHeight() {
                return -64;
            }
        };
        // After the still render, the depth clear is scissored to the scene's rect, so later GUI
        // drawing there is not depth-tested against the scene, while depth outside the rect is
        // left as it was.
        return (graphics, x, y, w, h, items, extras, focus, camera) -> {
            PduScene3D.renderStill(graphics, x, y, w, h, geometry, items, extras, focus, camera);
            // Clear the depth buffer inside the scene's rect.
            graphics.enableScissor(x, y, x + w, y + h);
            RenderSystem.clear(256, Minecraft.ON_OSX);
            graphics.disableScissor();
        };
    }

    private static HolderLookup.Provider registries(Minecraft mc) {
        // Same fallback as in create: with no world loaded, the update tag is read against
        // RegistryAccess.EMPTY.
        return mc.level != null ? mc.level.registryAccess() : RegistryAccess.EMPTY;
    }

}
