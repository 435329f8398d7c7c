package com.alsator.statsmk3.page;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.statsmk3.view.Mk3StudioScreen;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The way a player reaches a Mk III wall's add-on page: a Display Link reads a source block into the wall, the
 * client receives the blocks with their sync data, the viewer uses the wall and the studio's frames are drawn.
 */
final class StudioHarness {

    private StudioHarness() {
    }

    /** The text of one frame, as the studio hands it to the graphics. */
    static final class Frame extends GuiGraphics {
        final List<String> texts = new ArrayList<>();

        Frame() {
            super(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        }

        @Override
        public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
            if (text != null) texts.add(text);
            return super.drawString(font, text, x, y, color, dropShadow);
        }
    }

    /** A Display Link above the source, reading the source's display source of that kind into the wall. */
    static DisplayLinkBlockEntity link(ServerLevel level, BlockPos source, Class<? extends DisplaySource> kind,
            BlockPos wall) {
        DisplayLinkBlockEntity link = new DisplayLinkBlockEntity(null, source.above(), Blocks.STONE.defaultBlockState());
        link.setLevel(level);
        link.activeSource = DisplaySource.getAll(level, source).stream().filter(kind::isInstance).findFirst().orElseThrow();
        link.target(wall);
        link.updateGatheredData();
        return link;
    }

    /** The client gets the blocks with their sync data, then a viewer uses the wall and its studio opens. */
    static Mk3StudioScreen open(ServerLevel level, BlockPos wall, BlockPos... synced) {
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel(null);
        mc.player = new LocalPlayer(mc, mc.level, null, new GameProfile(UUID.randomUUID(), "Viewer"));
        List<BlockPos> blocks = new ArrayList<>(List.of(synced));
        blocks.add(wall);
        for (BlockPos pos : blocks) {
            mc.level.setBlockAndUpdate(pos, level.getBlockState(pos));
            mc.level.getBlockEntity(pos).handleUpdateTag(level.getBlockEntity(pos).getUpdateTag(level.registryAccess()),
                    level.registryAccess());
        }
        mc.level.getBlockState(wall).useItemOn(ItemStack.EMPTY, mc.level, mc.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(wall), Direction.NORTH, wall, false));
        Mk3StudioScreen studio = assertInstanceOf(Mk3StudioScreen.class, mc.screen);
        studio.init(mc, 1600, 900);
        return studio;
    }

    /** Presses the page's key and returns the text of the settled frame. */
    static List<String> show(Mk3StudioScreen studio, int key) throws InterruptedException {
        assertTrue(studio.keyPressed(key, 0, 0));
        return settle(studio);
    }

    /** Draws frames 60 ms apart (the studio steps at most 50 ms a frame) until the page's entrance has played;
     *  the text of the last frame. */
    static List<String> settle(Mk3StudioScreen studio) throws InterruptedException {
        Frame frame = null;
        for (int i = 0; i < 10; i++) {
            Thread.sleep(60);
            frame = new Frame();
            studio.render(frame, 0, 0, 0f);
        }
        return frame.texts;
    }
}
