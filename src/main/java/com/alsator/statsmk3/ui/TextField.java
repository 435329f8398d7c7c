/*
 * A single-line text input that edits in place. Idle, it shows its text or a placeholder; a left
 * click, or begin, switches it to editing, and keys and typed characters then change text and the
 * caret index. While editing, the caret blinks on a timer that resets on every edit, and the
 * border colour follows a spring that moves toward 1 while editing and back to 0 after commit or
 * cancel. The widget keeps the last surface it drew on, so that clicks, which arrive without one,
 * can measure glyphs to place the caret. Text stays within MAX_LENGTH on every path.
 */
package com.alsator.statsmk3.ui;

import java.util.function.Consumer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/**
 * Inline text entry: click to edit in place, Enter commits, Esc cancels.
 * Draws as a bordered field whose edge glows toward the focus colour while
 * active. {@link #keyPressed} and {@link #charTyped} act only while
 * {@link #editing()}; committing on click-away is left to the host, which
 * calls {@link #commit()}.
 */
@OnlyIn(Dist.CLIENT)
public final class TextField extends Widget {

    /**
     * begin and setText cut seeds to this length, and charTyped refuses insertions past it.
     */
    public static final int MAX_LENGTH = 32;

    private final Consumer<String> onCommit;

    private String text = "";
    private String placeholder = "";
    /**
     * An index into text from 0 to text.length(), the position before which the next character is
     * inserted.
     */
    private int caret;
    private boolean editing;
    private float scale = 1f;
    /**
     * Seconds since the last caret move or edit; draw shows the caret for the first 0.55 of each
     * second.
     */
    private float blink;
    /**
     * Target is 1 while editing and 0 otherwise, and draw uses it to mix the edge colour toward
     * focus.
     */
    private final Spring glow = Spring.ui(0f);

    private int fill = Tokens.CANVAS;
    private int ink = Tokens.INK;
    private int hint = Tokens.INK_3;
    private int edge = Tokens.LINE_HI;
    private int focus = Tokens.ACCENT;

    /**
     * Set on every draw call, even while hidden, and null until the first draw; a click before
     * then begins editing without moving the caret.
     */
    private PanelSurface lastSurface;
    /** Horizontal scroll applied to the text on the last visible draw; placeCaret offsets by it. */
    private float lastScroll;

    public TextField(Consumer<String> onCommit) {
        this.onCommit = onCommit;
    }

    public TextField palette(int fill, int ink, int hint, int edge, int focus) {
        this.fill = fill; this.ink = ink; this.hint = hint;
        this.edge = edge; this.focus = focus;
        return this;
    }

    public TextField textScale(float scale) { this.scale = scale; return this; }

    public TextField placeholder(String placeholder) {
        this.placeholder = placeholder == null ? "" : placeholder;
        return this;
    }

    public boolean editing() { return editing; }

    public String text() { return text; }

    /** Enters edit mode seeded with {@code initial}; the caret sits at the end. */
    public void begin(String initial) {
        // The seed is cut to MAX_LENGTH before the caret is placed, so the caret never sits past
        // the end.
        text = initial == null ? "" : clampLength(initial);
        caret = text.length();
        editing = true;
        blink = 0f;
        // Only the spring's target is set here; the glow rises as onUpdate steps the spring.
        glow.set(1f);
    }

    /** Seeds the value while idle; ignored mid-edit so a refresh never steals keystrokes. */
    public void setText(String value) {
        // While editing, outside updates are dropped, so a data refresh cannot overwrite text the
        // user is typing.
        if (editing) return;
        text = value == null ? "" : clampLength(value);
        caret = text.length();
    }

    /** Ends editing and hands the trimmed text to the commit consumer. */
    public void commit() {
        if (!editing) return;
        editing = false;
        glow.set(0f);
        // editing is cleared before the consumer runs, so a consumer that calls setText is not
        // ignored.
        if (onCommit != null) onCommit.accept(text.trim());
    }

    /** Ends editing without committing. */
    public void cancel() {
        // The consumer is not called, and text keeps whatever was typed.
        editing = false;
        glow.set(0f);
    }

    @Override
    protected void onUpdate(float dt) {
        glow.step(dt);
        if (editing) blink += dt;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // While idle, every key returns false so the host can route it elsewhere.
        if (!editing) return false;
        switch (key) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> commit();
            case GLFW.GLFW_KEY_ESCAPE -> cancel();
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (caret > 0) {
                    // Removes the character before the caret and moves the caret back one; at
                    // position 0 nothing changes, but the key still counts as handled.
                    text = text.substring(0, caret - 1) + text.substring(caret);
                    caret--;
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (caret < text.length()) {
                    // Removes the character under the caret, which stays in place.
                    text = text.substring(0, caret) + text.substring(caret + 1);
                }
            }
            case GLFW.GLFW_KEY_LEFT -> caret = Math.max(0, caret - 1);
            case GLFW.GLFW_KEY_RIGHT -> caret = Math.min(text.length(), caret + 1);
            case GLFW.GLFW_KEY_HOME -> caret = 0;
            case GLFW.GLFW_KEY_END -> caret = text.length();
            // An unhandled key returns here, leaving the blink timer alone.
            default -> { return false; }
        }
        // Any handled key restarts the blink, so the caret shows solid right after it moves.
        blink = 0f;
        return true;
    }

    @Override
    public boolean charTyped(char chr, int mods) {
        // Rejects control characters, DEL and the section sign, which Minecraft reads as the start
        // of a formatting code.
        if (!editing || chr < 32 || chr == 127 || chr == '\u00a7') return false;
        // At the limit the character is dropped but still reported as handled, so it does not
        // reach other widgets.
        if (text.length() >= MAX_LENGTH) return true;
        text = text.substring(0, caret) + chr + text.substring(caret);
        caret++;
        blink = 0f;
        return true;
    }

    @Override
    protected boolean onMouseDown(double mx, double my, int button) {
        if (button != 0) return false;
        if (!editing) begin(text);
        // Runs after begin, so the caret first jumps to the end and is then moved to the click.
        if (lastSurface != null) placeCaret(lastSurface, mx);
        return true;
    }

    /** Moves the caret to the glyph boundary nearest the x coordinate. */
    public void placeCaret(PanelSurface g, double mx) {
        // The 6 matches the left inset draw uses for the text area.
        float textLeft = bounds.x + 6f - lastScroll;
        int best = 0;
        float bestDist = Float.MAX_VALUE;
        for (int i = 0; i <= text.length(); i++) {
            float x = textLeft + g.textWidth(text.substring(0, i), scale);
            float d = Math.abs((float) mx - x);
            // Strict less-than means that of two equally near boundaries the earlier one wins.
            // Example: textLeft 106, glyphs 5 wide, click at 112 gives distances 6, 1 and 4, so
            // the caret goes to 1.
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        caret = best;
        blink = 0f;
    }

    @Override
    public void draw(PanelSurface g) {
        // Stored before the visibility check so placeCaret can measure even after a hidden frame.
        lastSurface = g;
        if (!visible || bounds.isEmpty()) return;
        float glowAmt = glow.value();

        g.card(bounds, Tokens.R_CHIP, fill, Tokens.mix(edge, focus, glowAmt));

        Rect inner = bounds.inset(6f, 0f, 6f, 0f);
        g.clip(inner);
        float caretX = g.textWidth(text.substring(0, caret), scale);
        // Scrolls only as far as needed to keep the caret 8 units inside the right edge: with
        // inner.w 100 and caretX 120, scroll is 28, so the caret is drawn at inner.x + 92.
        float scroll = Math.max(0f, caretX - (inner.w - 8f));
        lastScroll = scroll;
        // The placeholder shows whenever text is empty, editing or not, and is never scrolled.
        if (text.isEmpty() && !placeholder.isEmpty()) {
            g.textV(placeholder, inner.x, inner.centerY(), hint, scale);
        } else {
            g.textV(text, inner.x - scroll, inner.centerY(), ink, scale);
        }
        if (editing && (blink % 1f) < 0.55f) {
            float cx = inner.x + caretX - scroll;
            // A bar 1 unit wide and one line height plus 2 tall, centred on the text's vertical
            // middle.
            Shapes.rect(g, cx, inner.centerY() - Text.lineHeight(scale) * 0.5f - 1f, 1f,
                Text.lineHeight(scale) + 2f, focus);
        }
        g.unclip();
    }

    private static String clampLength(String s) {
        return s.length() <= MAX_LENGTH ? s : s.substring(0, MAX_LENGTH);
    }
}
