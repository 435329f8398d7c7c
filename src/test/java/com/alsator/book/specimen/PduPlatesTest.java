package com.alsator.book.specimen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.block.PowerDistributionUnitBlock;
import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.book.screen.StudentsManualScreen;
import com.alsator.gui.PowerDistributionUnitScreen;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.Loader;

/**
 * Measures the Power Distribution Unit's plates from the real screen, as the Student's Manual
 * builds it, and holds the shipped record (PduPlates.RECORD) to that measure. Run with
 * -Dpdu.plates.write=&lt;path&gt; to write the record instead.
 */
@Tag("client")
class PduPlatesTest {

    @BeforeAll
    static void startClient() {
        Loader.start(true);
    }

    /** The manual is read in a world: the Unit's screen reads the synced numbers only on a client level. */
    @BeforeEach
    void enterAWorld() {
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel(null);
        mc.player = new LocalPlayer(mc, mc.level, null, new GameProfile(UUID.randomUUID(), "Reader"));
    }

    @AfterEach
    void leave() {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(null);
        mc.player = null;
        mc.level = null;
    }

    @Test
    void theShippedPlatesAreWhatTheScreenDrawsNow() throws IOException {
        String write = System.getProperty("pdu.plates.write");
        if (write != null) {
            String json = PduPlates.json(measure(!shipped()));
            Files.writeString(Path.of(write), json);
            assertEquals(json, PduPlates.json(PduPlates.parse(json)), "json() writes what parse() reads");
            return;
        }
        assertEquals(PduPlates.json(PduPlates.recorded()), PduPlates.json(measure(false)),
                "the screen drifted from " + PduPlates.RECORD + ": measure the plates again");
    }

    @Test
    void theManualOpenedFromItsItemShowsThePduPlateWithItsCallouts() {
        Minecraft mc = Minecraft.getInstance();
        ModItems.STUDENTS_MANUAL.get().use(mc.level, mc.player, InteractionHand.MAIN_HAND);
        StudentsManualScreen manual = (StudentsManualScreen) mc.screen;

        // Turn page by page to the Unit's sheet and on to its first plate, the Overview.
        String title = I18n.get("block.create_stats.power_distribution_unit").toUpperCase(Locale.ROOT);
        String plate = I18n.get("create_stats.book.part.the_screen");
        List<String> page = List.of();
        boolean onTheSheet = false;
        for (int turn = 0; turn < 400; turn++) {
            Ink ink = new Ink();
            manual.render(ink, -1, -1, 0f);
            page = ink.text.stream().map(PduPlates.Text::s).toList();
            onTheSheet |= page.contains(title);
            if (onTheSheet && page.contains(plate)) break;
            manual.keyPressed(GLFW.GLFW_KEY_RIGHT, 0, 0);
            for (int tick = 0; tick < 40; tick++) manual.tick();
        }
        assertTrue(onTheSheet && page.contains(plate), "no Unit plate reached: " + page);
        // Every callout recorded for the plate is numbered, in turn, beside the drawn screen.
        List<String> numbers = new ArrayList<>();
        for (int pin = 1; pin <= PduPlates.anatomy(PduPlates.OVERVIEW).controls().size(); pin++) numbers.add(String.valueOf(pin));
        assertTrue(Collections.indexOfSubList(page, numbers) >= 0, "callouts " + numbers + " not drawn: " + page);
    }

    /** Every plate measured from the screen PduSpecimen builds, with the pins choose() places over it. */
    private static Map<String, PduPlates.Drawing> measure(boolean firstTime) {
        Map<String, PduPlates.Drawing> plates = new LinkedHashMap<>();
        for (String id : PduPlates.IDS) {
            PowerDistributionUnitScreen screen = firstTime && PduPlates.FLOW.equals(id)
                    ? sceneless(id) : (PowerDistributionUnitScreen) PduSpecimen.create(id);
            Ink ink = new Ink();
            Map<String, int[]> parts = new LinkedHashMap<>();
            screen.measureSpecimen(ink).forEach((name, r) -> parts.put(name, new int[]{r.x(), r.y(), r.w(), r.h()}));
            PduPlates.Drawing drawing = new PduPlates.Drawing(parts, ink.text);
            plates.put(id, drawing.withPins(PduPlates.choose(id, drawing).controls()));
        }
        return plates;
    }

    /**
     * The flow plate before anything is recorded: PduSpecimen places its 3D scene by the recorded
     * viewport, so the first measure draws the plate as PduSpecimen does but without the scene,
     * which draws no string and names no part.
     */
    private static PowerDistributionUnitScreen sceneless(String id) {
        var state = ModBlocks.POWER_DISTRIBUTION_UNIT.get().defaultBlockState()
                .setValue(PowerDistributionUnitBlock.FACING, Direction.NORTH);
        var be = new PowerDistributionUnitBE(ModBlockEntities.POWER_DISTRIBUTION_UNIT.get(), PduPlates.board(), state);
        be.setLevel(Minecraft.getInstance().level);
        be.handleUpdateTag(PduPlates.fixtureTag(null, true), Minecraft.getInstance().level.registryAccess());
        return PowerDistributionUnitScreen.specimen(be, PduPlates.view(id), PduPlates.W, PduPlates.H, null,
                Minecraft.getInstance().font, PduPlates.selected(id), PduPlates.selectAll(id),
                () -> PduPlates.anatomy(id), 0, null);
    }

    private static boolean shipped() throws IOException {
        try (InputStream in = PduPlates.class.getResourceAsStream(PduPlates.RECORD)) {
            return in != null;
        }
    }

    /** A GuiGraphics that notes every string where the game would draw it. */
    private static final class Ink extends GuiGraphics {
        final List<PduPlates.Text> text = new ArrayList<>();

        Ink() {
            super(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        }

        private void note(Font font, String s, int x, int y) {
            text.add(new PduPlates.Text(s, x, y, font.width(s), font.lineHeight));
        }

        private static String plain(FormattedCharSequence seq) {
            StringBuilder s = new StringBuilder();
            seq.accept((index, style, codePoint) -> {
                s.appendCodePoint(codePoint);
                return true;
            });
            return s.toString();
        }

        @Override
        public int drawString(Font font, String s, int x, int y, int color, boolean shadow) {
            if (s != null) note(font, s, x, y);
            return super.drawString(font, s, x, y, color, shadow);
        }

        @Override
        public int drawString(Font font, String s, float x, float y, int color, boolean shadow) {
            if (s != null) note(font, s, (int) x, (int) y);
            return super.drawString(font, s, x, y, color, shadow);
        }

        @Override
        public int drawString(Font font, FormattedCharSequence s, int x, int y, int color, boolean shadow) {
            note(font, plain(s), x, y);
            return super.drawString(font, s, x, y, color, shadow);
        }

        @Override
        public int drawString(Font font, FormattedCharSequence s, float x, float y, int color, boolean shadow) {
            note(font, plain(s), (int) x, (int) y);
            return super.drawString(font, s, x, y, color, shadow);
        }

        @Override
        public int drawString(Font font, Component s, int x, int y, int color, boolean shadow) {
            note(font, s.getString(), x, y);
            return super.drawString(font, s, x, y, color, shadow);
        }

        @Override
        public void drawCenteredString(Font font, String s, int x, int y, int color) {
            drawString(font, s, x - font.width(s) / 2, y, color);
        }

        @Override
        public void drawCenteredString(Font font, Component s, int x, int y, int color) {
            drawString(font, s, x - font.width(s) / 2, y, color);
        }

        @Override
        public void drawWordWrap(Font font, FormattedText s, int x, int y, int width, int color) {
            // As the game's: one line per split, a line height apart, without shadow.
            for (FormattedCharSequence line : font.split(s, width)) {
                drawString(font, line, x, y, color, false);
                y += font.lineHeight;
            }
        }
    }
}
