/*
 * Builds a Ponder tutorial scene for the Dispatch Board. dispatchBoardGuide places the board on a
 * pillar and then rewrites the board's block-entity NBT through injectDispatchBoard. That method
 * writes a station link, a train header and three order rows built by dispatchLine, so the board
 * shows a busy station without a live train. The scene then plays captions, item drops and effects
 * in a fixed order, with idle gaps between them.
 */
package com.alsator.client;

import com.alsator.blockentity.DispatchBoardBE;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import java.util.UUID;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Ponder scene for the Dispatch Board. */
public class DispatchScenes {

    /** Builds the NBT of one delivery-line view. */
    private static CompoundTag dispatchLine(String id, String name, int target, int delivered, String op, String status) {
        CompoundTag t = new CompoundTag();
        // A fresh random UUID is made on every call, so rows never share an id, even when the same
        // item is passed twice.
        t.putUUID("LineId", UUID.randomUUID());
        t.putString("CargoKind", "item");
        t.putString("Operation", op);
        t.putString("ResetMode", "every_arrival");
        t.putInt("ResetIntervalValue", 1);
        CompoundTag stack = new CompoundTag();
        // The nested compound has the shape of a saved item stack, an id and a count of 1, which
        // the board can turn back into an icon.
        stack.putString("id", id);
        stack.putInt("count", 1);
        t.put("DisplayStack", stack);
        t.putString("DisplayName", name);
        t.putInt("TargetAmount", target);
        t.putInt("DeliveredAmount", delivered);
        // Freight is set equal to the delivered amount, so each row reports the same number in
        // both fields.
        t.putInt("FreightAmount", delivered);
        t.putBoolean("Dismissed", false);
        t.putLong("TicksUntilReset", 0L);
        t.putString("StatusText", status);
        return t;
    }

    /** Injects a fake station link and delivery snapshot into the board's NBT. */
    private static void injectDispatchBoard(CompoundTag tag) {
        CompoundTag link = new CompoundTag();
        // The station id is random, but the dimension, name and position are fixed; the position
        // (40, 64, 40) is stored packed into one long by BlockPos.asLong.
        link.putUUID("StationId", UUID.randomUUID());
        link.putString("StationDimension", "minecraft:overworld");
        link.putLong("StationPos", new BlockPos(40, 64, 40).asLong());
        link.putString("StationName", "Coal Junction");
        tag.put("StationLink", link);

        // These header values are written at the top level and again inside the DeliveryBoard
        // compound below, so both copies describe the same train.
        tag.putBoolean("TrainPresent", true);
        tag.putBoolean("ArrivalTrackingActive", false);
        tag.putString("TrainName", "Iron Hauler");
        tag.putString("SummaryStatus", "Unloading");
        // The counts match the rows: of three orders, only coal has delivered equal to target (64
        // of 64), so one is completed and none are dismissed.
        tag.putInt("TotalOrders", 3);
        tag.putInt("CompletedOrders", 1);
        tag.putInt("DismissedOrders", 0);

        CompoundTag board = new CompoundTag();
        board.putBoolean("TrainPresent", true);
        board.putBoolean("ArrivalTrackingActive", false);
        board.putString("TrainName", "Iron Hauler");
        board.putString("SummaryStatus", "Unloading");
        board.putLong("CurrentTick", 0L);
        board.putInt("TotalOrders", 3);
        board.putInt("CompletedOrders", 1);
        board.putInt("DismissedOrders", 0);
        ListTag lines = new ListTag();
        lines.add(dispatchLine("minecraft:coal", "Coal", 64, 64, "load", "Done 64/64"));
        lines.add(dispatchLine("minecraft:iron_ingot", "Iron Ingot", 32, 12, "load", "Loading 12/32"));
        lines.add(dispatchLine("minecraft:redstone", "Redstone", 48, 0, "unload", "Waiting"));
        board.put("LineViews", lines);
        // History is written as an empty list, so the scene shows no past arrivals.
        board.put("HistoryEntries", new ListTag());
        tag.put("DeliveryBoard", board);
    }

    public static void dispatchBoardGuide(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("dispatch_board_station_board", "Dispatch Board: live station log");
        // The base plate is 9 by 9, which puts the board at grid (4, 2, 4) at its centre column.
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.7f);
        scene.setSceneOffsetY(-1f);

        BlockPos board = util.grid().at(4, 2, 4);
        // The board sits directly on this pillar, and both are shown together through the all
        // selection.
        BlockPos pillar = util.grid().at(4, 1, 4);
        Selection boardSel = CreateStatsPonderScenes.select(util, board);
        Selection all = CreateStatsPonderScenes.select(util, board, pillar);

        CreateStatsPonderScenes.showBase(scene, util);
        scene.world().showSection(all, Direction.DOWN);
        scene.idle(8);

        // The NBT is changed only after the blocks have appeared and a short idle, so the board
        // switches from its default state to the injected snapshot in view.
        scene.world().modifyBlockEntityNBT(boardSel, DispatchBoardBE.class, DispatchScenes::injectDispatchBoard);
        scene.idle(10);

        scene.overlay().showControls(util.vector().blockSurface(board, Direction.SOUTH), Pointing.RIGHT, 60)
                .withItem(ModBlocks.DISPATCH_BOARD.asStack());
        CreateStatsPonderScenes.say(scene, util, "The Dispatch Board is a public live-ops display for a Create train station", board, PonderPalette.BLUE, 100);
        scene.overlay().showOutline(PonderPalette.INPUT, board, boardSel, 70);
        CreateStatsPonderScenes.say(scene, util, "Link it to a station and it shows the active train and every delivery order in real time", board, PonderPalette.INPUT, 105);

        scene.idle(8);
        // topOf(pillar) lies at the board's base height, so adding 1.4 drops the coal about 0.4
        // blocks above the board's top face, with no starting velocity.
        scene.world().createItemEntity(util.vector().topOf(pillar).add(0, 1.4, 0), Vec3.ZERO, new ItemStack(Items.COAL));
        CreateStatsPonderScenes.say(scene, util, "Each row is a cargo order, with the item, load or unload, and a live progress bar toward its target", board, PonderPalette.GREEN, 110);

        scene.idle(8);
        scene.world().createItemEntity(util.vector().topOf(pillar).add(0, 1.4, 0), Vec3.ZERO, new ItemStack(Items.IRON_INGOT));
        scene.effects().indicateRedstone(board);
        CreateStatsPonderScenes.say(scene, util, "The header tracks the train: arriving, loading, unloading, plus completed and remaining order counts", board, PonderPalette.MEDIUM, 110);

        scene.idle(8);
        scene.overlay().showControls(util.vector().blockSurface(board, Direction.SOUTH), Pointing.UP, 50)
                .withItem(ModItems.SMALL_SIGNAL_ANTENNA.asStack());
        CreateStatsPonderScenes.say(scene, util, "Stack boards into a wall for a big display, and add an antenna to monitor the station from afar", board, PonderPalette.OUTPUT, 115);
        scene.idle(8);
        // The scene ends on a success indicator at the board, after the last caption and a final
        // idle.
        scene.effects().indicateSuccess(board);
    }
}
