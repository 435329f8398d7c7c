/*
 * Client screen hosting the console for the block at pos. It feeds server snapshots into
 * Vcc4Console and offers each mouse and key event to the console first, falling back to normal
 * Screen handling only when the console declines. Host adapts fonts, translation, key lookups,
 * sounds and packet sends for the console. Recorder captures the console's drawing during render
 * and then replays it layer by layer. While open, the screen sends action 1 every KEEPALIVE_TICKS
 * ticks and action 0 on close, and it keeps the last page statically so the next screen opens on
 * it.
 */
package com.alsator.vccmk4.client;

import com.alsator.client.LocalGuiDensity;
import com.alsator.surveyor.network.RouteActionPacket;
import com.alsator.vccmk4.console.ConsoleCanvas;
import com.alsator.vccmk4.console.ConsoleHost;
import com.alsator.vccmk4.console.Vcc4Console;
import com.alsator.vccmk4.network.Vcc4ActionPacket;
import com.alsator.vccmk4.network.Vcc4Snapshot;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

public class Vcc4Screen extends Screen implements LocalGuiDensity, HelmScreen {
    /**
     * Ticks between keepalive packets; 40 client ticks is two seconds at 20 ticks per second.
     */
    private static final int KEEPALIVE_TICKS = 40;

    // Remembered across reopenings so the console comes back as the player left it.
    private static Vcc4Console.Page lastPage = Vcc4Console.Page.BOARD;

    private final BlockPos pos;
    private final Vcc4Console console;
    private final Recorder recorder = new Recorder();

    private int ticks;

    public Vcc4Screen(BlockPos pos, Vcc4Snapshot initial) {
        super(Component.translatable("gui.create_stats.vcc_mk4.title"));
        // An immutable copy, so a mutable position passed in cannot shift the target later.
        this.pos = pos.immutable();
        // lastPage is read here, so a reopened console starts on the page it was closed on.
        this.console = new Vcc4Console(new Host(), initial, lastPage);
    }

    // Minimum scaled window size the console needs.
    private static final int MIN_WIDTH = 464;
    private static final int MIN_HEIGHT = 280;

    @Override
    public BlockPos pos() {
        return pos;
    }

    // Passes a fresh snapshot to the open console.
    public void accept(Vcc4Snapshot snapshot) {
        console.accept(snapshot);
    }

    @Override
    public boolean passesKeys() {
        return console.passesKeys();
    }

    // The largest GUI scale, up to the current one, at which the console still fits.
    @Override
    public int maxEffectiveGuiScale() {
        Window window = Minecraft.getInstance().getWindow();
        // Example: a 1920x1080 window at scale 4 gives 480x270, which is too short for 280, so the
        // loop drops to 3 and gets 640x360, which fits, and returns 3; scale 1 is returned even if
        // it does not fit.
        int scale = Math.max(1, (int) Math.round(window.getGuiScale()));
        while (scale > 1 && (window.getWidth() / scale < MIN_WIDTH || window.getHeight() / scale < MIN_HEIGHT)) scale--;
        return scale;
    }

    @Override
    public boolean isPauseScreen() {
        // Not a pause screen, so the game keeps ticking and snapshots keep arriving while the
        // console is open.
        return false;
    }

    @Override
    public void tick() {
        console.tick();
        // The pre-increment means the first keepalive goes out on tick 40, not on opening.
        if (++ticks % KEEPALIVE_TICKS == 0) {
            PacketDistributor.sendToServer(Vcc4ActionPacket.of(pos, Vcc4ActionPacket.KEEPALIVE));
        }
    }

    @Override
    public void onClose() {
        // Action 0 tells the server the console closed; the inventory-key path also ends up here,
        // so every close sends it before the page is remembered.
        PacketDistributor.sendToServer(Vcc4ActionPacket.of(pos, Vcc4ActionPacket.CLOSE));
        lastPage = console.page();
        super.onClose();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The default screen drawing goes first so the console is painted on top of it.
        super.render(graphics, mouseX, mouseY, partialTick);
        // begin must precede console.render: it drops the previous frame's layers and creates the
        // first layer, which is null before the first frame.
        recorder.begin();
        console.render(recorder, width, height, mouseX, mouseY);
        recorder.replay(graphics, font);

        // The tooltip is read after the console has rendered, so it matches this frame's hover,
        // and it is drawn last, over everything.
        List<String> tooltip = console.tooltip();
        if (!tooltip.isEmpty()) {
            List<Component> lines = new ArrayList<>(tooltip.size());
            for (String line : tooltip) lines.add(Component.literal(line));
            graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The console gets first refusal on clicks; unhandled clicks reach the default widget
        // handling.
        if (console.mouseClicked(mouseX, mouseY, button)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return console.mouseScrolled(mouseX, mouseY, scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // A key the console consumes never reaches the inventory-key or default handling below,
        // including Escape.
        if (console.keyPressed(keyCode, scanCode)) return true;

        // The inventory key closes the console.
        if (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // Releases always go to the console, whether or not it uses them, and then to the default
        // handling.
        console.keyReleased(keyCode, scanCode);
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    private final class Host implements ConsoleHost {

        @Override
        public int width(String text) {
            return font.width(text);
        }

        @Override
        public String tr(String key, Object... args) {
            return I18n.get(key, args);
        }

        @Override
        public String name(String value) {
            // Null or empty gives an empty string; otherwise the value is used as a translation
            // key when one exists, else shown verbatim.
            if (value == null || value.isEmpty()) return "";
            return I18n.exists(value) ? I18n.get(value) : value;
        }

        @Override
        public String keyName(int keyCode) {
            return Vcc4Keys.name(keyCode);
        }

        @Override
        public List<String> keyAlso(int boundKey) {
            return Vcc4Keys.alsoBound(boundKey);
        }

        @Override
        public boolean keyLeavesSeat(int boundKey) {
            return Vcc4Keys.leavesSeat(boundKey);
        }

        @Override
        public int resolveKey(int keyCode, int scanCode) {
            return Vcc4Keys.resolve(keyCode, scanCode);
        }

        @Override
        public int resolveMouse(int button) {
            return Vcc4Keys.resolveMouse(button);
        }

        @Override
        public void send(int action, int x, int y, long parameter) {
            // Every console action carries pos, so the server can tell which console sent it.
            PacketDistributor.sendToServer(new Vcc4ActionPacket(pos, action, x, y, parameter));
        }

        @Override
        public void sendOrder(int action, UUID frequency, UUID group, int motion) {
            // Route orders carry the position packed as a long rather than a BlockPos.
            PacketDistributor.sendToServer(new RouteActionPacket(
                    action, frequency, pos.asLong(), group, motion));
        }

        @Override
        public void click() {
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        }
    }

    // Records the console's fills, quads and text in layers, then replays them layer by layer.
    static final class Recorder implements ConsoleCanvas {

        /**
         * One recorded string with its top-left position and ARGB colour.
         */
        private record Text(String text, int x, int y, int colour) {
        }

        // xy is x0,y0,x1,y1,x2,y2,x3,y3: the four corners.
        private record Quad(float[] xy, int colour) {
        }

        /**
         * Within a layer, drawing order is by kind, not by call order, so text always tops its
         * layer's fills and quads; calling layer() is how the console puts later fills above
         * earlier text.
         */
        private static final class Layer {
            final List<int[]> fills = new ArrayList<>();
            final List<Quad> quads = new ArrayList<>();
            final List<Text> texts = new ArrayList<>();
        }

        private final List<Layer> layers = new ArrayList<>();
        /**
         * The layer that new fills, quads and texts go into; it is null until begin runs.
         */
        private Layer current;

        void begin() {
            layers.clear();
            current = new Layer();
            layers.add(current);
        }

        @Override
        public void fill(int x0, int y0, int x1, int y1, int colour) {
            // Empty or inverted rectangles are dropped; for example, fill(10, 10, 10, 20) has zero
            // width and is skipped.
            if (x1 > x0 && y1 > y0) current.fills.add(new int[]{x0, y0, x1, y1, colour});
        }

        @Override
        public void text(String text, int x, int y, int colour) {
            // Null or empty strings are skipped and never drawn.
            if (text != null && !text.isEmpty()) current.texts.add(new Text(text, x, y, colour));
        }

        @Override
        public void quad(float csx0, float csy0, float csx1, float csy1, float csx2, float csy2, float csx3, float csy3, int colour) {
            // Quads are kept as given, with no check for degenerate shapes.
            current.quads.add(new Quad(new float[]{csx0, csy0, csx1, csy1, csx2, csy2, csx3, csy3}, colour));
        }

        @Override
        public void layer() {
            // Everything recorded after this call is painted over all earlier layers.
            current = new Layer();
            layers.add(current);
        }

        // Draws each layer in order: fills, then quads (corners emitted in reverse order), then text.
        void replay(GuiGraphics graphics, Font font) {
            // Inside drawManaged, the vertices written straight into the buffer source are flushed
            // along with the fills and strings.
            graphics.drawManaged(() -> {
                for (Layer layer : layers) {
                    for (int[] f : layer.fills) {
                        graphics.fill(f[0], f[1], f[2], f[3], f[4]);
                    }
                    if (!layer.quads.isEmpty()) {
                        VertexConsumer buffer = graphics.bufferSource().getBuffer(RenderType.gui());
                        // The current GUI pose transforms the quad corners, just as it does the
                        // fills and text.
                        Matrix4f pose = graphics.pose().last().pose();
                        for (Quad quad : layer.quads) {
                            float[] p = quad.xy();
                            // Recorded corners 0, 1, 2, 3 go out as 0, 3, 2, 1, so corner 0 stays
                            // first.
                            buffer.addVertex(pose, p[0], p[1], 0).setColor(quad.colour());
                            buffer.addVertex(pose, p[6], p[7], 0).setColor(quad.colour());
                            buffer.addVertex(pose, p[4], p[5], 0).setColor(quad.colour());
                            buffer.addVertex(pose, p[2], p[3], 0).setColor(quad.colour());
                        }
                    }
                    for (Text t : layer.texts) {
                        // The false argument draws the text without a shadow.
                        graphics.drawString(font, t.text(), t.x(), t.y(), t.colour(), false);
                    }
                }
            });
        }
    }
}
