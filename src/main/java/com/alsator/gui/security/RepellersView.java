/*
 * Draws the repeller part of a device page in the security panel, top to bottom: a status line, an
 * on/off switch, station buttons, a range stepper and the at-the-block settings. Every helper
 * takes the current y, draws its rows and returns the y just below them, so drawExtras threads one
 * running y through status, drawStations and drawRange. Settings are read from the block entity
 * found in the client level. Edits go out through ctx calls attached to click regions with hit.
 * When no block entity is found, only a heading and a note are drawn.
 */
package com.alsator.gui.security;

import com.alsator.blockentity.MobRepellerBE;
import com.alsator.client.tuner.TunerSurveys;
import com.alsator.network.SecuritySyncPacket;
import com.alsator.power.SecurityDevice;
import com.alsator.repeller.RepellerDraw;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Text;
import com.alsator.tuner.TunerStation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * The repellers page. Each repeller's transmitter switch, station, range and
 * at-the-block settings are read from its block entity, so they only appear
 * while that block is loaded on this client.
 */
@OnlyIn(Dist.CLIENT)
public final class RepellersView extends DevicesView {

    /** One station row, in points. */
    private static final float STATION_H = 14;

    /** The longest station identifier this panel offers to tune to. */
    private static final int MAX_ID = 64;

    /**
     * Passes the REPELLER class up to DevicesView, which this view builds on.
     */
    public RepellersView(SecurityContext ctx) {
        super(ctx, SecurityDevice.DeviceClass.REPELLER);
    }

    @Override
    protected String passLabel() {
        return " can tune";
    }

    @Override
    protected float drawExtras(PanelSurface p, Rect r, SecuritySyncPacket.Row device,
                               float y, float mx, float my) {
        // A null here means no level is loaded, or the position holds no repeller block entity on
        // this client. The page then shows only the heading and a note, ending with the same
        // 12-point gap as the full layout.
        MobRepellerBE be = repeller(device);
        if (be == null) {
            SecurityTheme.head(p, r.x, y, "TRANSMITTER");
            y += Text.lineHeight(0.6666667F) + 4;
            return note(p, r, y, "Too far from you to read its dial. Walk "
                    + "within sight of it and its controls appear here; the "
                    + "panel still switches it with the Overview's buttons.",
                    -9996691) + 12;
        }
        // Handed to every control below. Station and range buttons register no click when it is
        // false.
        boolean canWrite = ctx.mayEditDevices();

        SecurityTheme.head(p, r.x, y, "TRANSMITTER");
        y += Text.lineHeight(0.6666667F) + 4;
        y = status(p, r, be, y);

        // The panel's own on/off switch.
        boolean live = !be.panelOff();
        toggleRow(p, new Rect(r.x, y, r.w, 20), live
                        ? "Transmitting when it can"    : "Switched off from this panel",
                live ? "ON" : "OFF", live, canWrite, mx, my,
                () -> ctx.setRepellerOn(device.pos(), !live));
        // 20 for the row plus 12 of spacing before the STATION heading.
        y += 20 + 12;

        y = drawStations(p, r, device, be, y, mx, my, canWrite);
        y = drawRange(p, r, device, be, y, mx, my, canWrite);

        SecurityTheme.head(p, r.x, y, "AT THE BLOCK");
        y += Text.lineHeight(0.6666667F) + 4;
        boolean locked = be.locked();
        toggleRow(p, new Rect(r.x, y, r.w, 20), locked
                        ? "Locked: tuned from this panel only" : "Tuner and wrench need clearance",
                locked ? "LOCKED" : "OPEN", locked, canWrite, mx, my,
                () -> ctx.setRepellerLocked(device.pos(), !locked));
        // Only 22 here, against 24 after the redstone row, because the next item is another toggle
        // rather than a note.
        y += 22;

        // Whether a redstone signal holds the repeller off.
        boolean hears = be.hearsRedstone();
        // Unlike the two toggles above, the fourth argument here is inverted (!hears), so it is
        // true when redstone is ignored.
        toggleRow(p, new Rect(r.x, y, r.w, 20), hears
                        ? "A redstone signal switches it off" : "Redstone is ignored",
                hears ? "OBEYS" : "IGNORES", !hears, canWrite, mx, my,
                () -> ctx.setRepellerRedstone(device.pos(), !hears));
        y += 24;
        // The wording follows the same locked value the toggle above was drawn from.
        y = note(p, r, y, locked
                ? "Nobody can retune it with the ring or a wrench, the owner "
                + "included. Every attempt is written to the log."
                : "Anybody below the clearance above is refused at the block, "
                + "and the log says who tried.", -9996691) + 2;
        return note(p, r, y, "A lever is a change made at the block too. A "
                + "Time Switch needs it to obey; ignoring redstone and locking "
                + "it make this panel its only switch. Taking it down is "
                + "logged, and in AWAY a stranger doing it seals the house.",
                -9996691) + 12;
    }

    /**
     * Picks one line and one colour from be.state(), writes them as a wrapped note, then adds a
     * single statistics line. The SHORT case compares the effective radius against the configured
     * be.radius(), for example "covering 12 of 24 blocks".
     */
    private float status(PanelSurface p, Rect r, MobRepellerBE be, float y) {
        String mob = mobName(be.station());
        // %.0f rounds to whole blocks, so an effective radius of 23.6 reads 24. Locale.ROOT keeps
        // the formatting independent of the client's locale.
        String radius = String.format(Locale.ROOT, "%.0f", be.effectiveRadius());
        String line;
        int color;
        switch (be.state()) {
            case RUNNING -> { line = "Repelling " + mob + " across " + radius + " blocks";
                color = -15828418; }
            case SHORT -> { line = "Short of power: covering " + radius + " of " + be.radius() + " blocks";
                color = -6657250; }
            case OFF -> { line = "No power: " + mob + " can spawn";
                color = -3123905; }
            case SHED -> { line = "Shed at a power board: " + mob + " can spawn";
                color = -3123905; }
            case DISABLED -> { line = "Held off by a redstone signal";
                color = -10785950; }
            case PANEL_OFF -> { line = "Off: switched off from this panel";
                color = -10785950; }
            // Any state not named above reaches this branch.
            default -> { line = "Not tuned, so it draws nothing";
                color = -10785950; }
        }
        y = note(p, r, y, line, color);
        // Measured draw and repelled count, truncated rather than wrapped so this always takes
        // exactly one line.
        String statics = be.measuredDrawFePerTick() + " FE/t  .  "
                + be.repelledLastMinute() + " spawns repelled in the last minute";
        p.text(Text.truncate(p, statics, r.w, 0.6666667F),
                r.x, y, -9996691, 0.6666667F);
        return y + Text.lineHeight(0.6666667F) + 4;
    }

    /**
     * The station buttons, drawn from the latest survey of what can spawn
     * round the repeller.
     */
    private float drawStations(PanelSurface p, Rect r, SecuritySyncPacket.Row device,
                               MobRepellerBE be, float y, float mx, float my, boolean canWrite) {
        SecurityTheme.head(p, r.x, y, "STATION");
        y += Text.lineHeight(0.6666667F) + 4;

        // of() gives null until a survey for this position exists. due() is checked every frame,
        // and a fresh survey is requested from the draw loop whenever it reports true.
        List<TunerStation> found = TunerSurveys.of(device.pos());
        if (TunerSurveys.due(device.pos())) ctx.surveyRepeller(device.pos());

        String tuned = be.station();
        int radius = be.radius();
        // The Off row is always drawn first, even before survey results arrive. It tunes to an
        // empty station and keeps the current radius, and it shows as tuned when the station
        // string is empty.
        y = station(p, r, y, "Off", "draws nothing", tuned.isEmpty(), canWrite, mx, my,
                () -> ctx.tuneRepeller(device.pos(), "", radius));
        if (found == null) {
            return note(p, r, y + 2, "Listening for what can spawn round it...",
                    -9996691) + 12;
        }

        // Copied before sorting so the list held by TunerSurveys is not reordered; rows then run
        // by ascending dial.
        List<TunerStation> sorted = new ArrayList<>(found);
        sorted.sort(Comparator.comparingInt(TunerStation::dial));
        boolean any = false;
        for (TunerStation s : sorted) {
            // any becomes true if at least one station has a positive minRange, whether or not
            // the current radius already reaches it.
            any |= s.minRange() > 0;
            // With radius 16: minRange 0 gives the sub label plus "not seen here", minRange 12
            // gives the bare sub label, and minRange 24 gives "needs 24".
            String sub = s.minRange() <= 0 ? s.subLabel() + "  .  not seen here"
                    : s.minRange() <= radius ? s.subLabel() : "needs " + s.minRange();
            // Choosing a station raises the radius to its minRange when needed but never lowers
            // it. For example, radius 16 with minRange 24 tunes at 24.
            int range = Math.max(radius, s.minRange());
            // Ids longer than MAX_ID are still listed, but their rows take no clicks.
            boolean fits = s.id().length() <= MAX_ID;
            y = station(p, r, y, Component.translatable(s.labelKey()).getString(), sub,
                    s.id().equals(tuned), canWrite && fits, mx, my,
                    () -> ctx.tuneRepeller(device.pos(), s.id(), range));
        }
        if (!any) {
            y = note(p, r, y + 2, "Nothing spawns within 64 blocks of it, so there is nothing yet to repel.",
                    -9996691);
        }
        return y + 12;
    }

    /**
     * Draws one STATION_H row and returns y past it plus a 2-point gap. The tuned row, and any row
     * that may not be written, never highlights or registers a click, so clicking the current
     * station sends nothing. The label is truncated to leave room for the right-aligned sub text
     * plus 24 points of padding.
     */
    private float station(PanelSurface p, Rect r, float y, String label, String sub,
                          boolean tuned, boolean canWrite, float mx, float my,
                          Runnable apply) {
        Rect row = new Rect(r.x, y, r.w, STATION_H);
        boolean hot = canWrite && !tuned && hot(row, mx, my);
        p.card(row, 4, tuned ? -1511434
                : hot ? -985358 : -591113,
                tuned ? -5651494 : -1905947);
        int ink = tuned ? -13871744 : canWrite ? -10785950 : -3944761;
        float subW = p.textWidth(sub, 0.6666667F);
        p.textV(Text.truncate(p, label, row.w - subW - 24, 0.6666667F),
                row.x + 8, row.centerY(), ink, 0.6666667F);
        p.textRightV(sub, row.right() - 8, row.centerY(),
                tuned ? ink : -9996691, 0.6666667F);
        if (canWrite && !tuned) hit(row, apply);
        return y + STATION_H + 2;
    }

    /**
     * The range buttons, from the radius sitting in the world rather than the
     * one this panel last sent, and the draw that radius is costing.
     */
    private float drawRange(PanelSurface p, Rect r, SecuritySyncPacket.Row device,
                            MobRepellerBE be, float y, float mx, float my, boolean canWrite) {
        SecurityTheme.head(p, r.x, y, "RANGE");
        y += Text.lineHeight(0.6666667F) + 4;

        // Radius and station both come from the block entity, so the steps are relative to what
        // the world holds.
        int radius = be.radius();
        String tuned = be.station();
        // When step returns the radius unchanged, that end of the range is reached. The matching
        // button is then drawn disabled and gets no click region.
        int lower = MobRepellerBE.RANGE.step(radius, -1);
        int higher = MobRepellerBE.RANGE.step(radius, 1);
        Rect minus = new Rect(r.x, y, 26, 18);
        Rect plus = new Rect(r.right() - 26, y, 26, 18);
        boolean canLower = canWrite && lower != radius;
        boolean canRaise = canWrite && higher != radius;
        SecurityTheme.button(p, minus, "-", false, canLower && hot(minus, mx, my), canLower);
        SecurityTheme.button(p, plus, "+", false, canRaise && hot(plus, mx, my), canRaise);
        // A range change resends the current station, so each tune call carries both values.
        if (canLower) hit(minus, () -> ctx.tuneRepeller(device.pos(), tuned, lower));
        if (canRaise) hit(plus, () -> ctx.tuneRepeller(device.pos(), tuned, higher));

        // An untuned repeller reads 0 FE/t whatever its radius; otherwise RepellerDraw prices this
        // radius.
        int draw = tuned.isEmpty() ? 0 : RepellerDraw.drawFor(radius);
        String read = (be.column() ? "Column " : "Sphere ") + radius + " blocks  .  " + draw + " FE/t";
        p.textCenterV(read, r.centerX(), minus.centerY(), -15787500,
                0.6666667F);
        y += 22;

        // The block entity may return a warning for this station's survey entry and radius; null
        // adds nothing but the trailing gap.
        Component oddity = be.tunerNote(TunerSurveys.find(device.pos(), tuned), radius);
        return oddity == null ? y + 12
                : note(p, r, y, oddity.getString(), -6657250) + 12;
    }

    /** The repeller standing under a row, or {@code null} when it cannot be seen. */
    private static @Nullable MobRepellerBE repeller(SecuritySyncPacket.Row device) {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && level.getBlockEntity(device.pos()) instanceof MobRepellerBE be ? be : null;
    }

    /**
     * A registry identifier as something a person could read, or the
     * identifier itself when it names no entity type.
     */
    private String mobName(String id) {
        // An empty id reads "nothing". An id that fails to parse, or names no registered entity
        // type, is shown as it stands.
        if (id.isEmpty()) return "nothing";
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl != null) {
            var desc = BuiltInRegistries.ENTITY_TYPE.getOptional(rl);
            if (desc.isPresent()) return desc.get().getDescription().getString();
        }
        return id;
    }

    /** Wrapped text, so it never runs off a card. */
    private float note(PanelSurface p, Rect r, float y, String text, int color) {
        // Each wrapped line advances y by the line height plus 1. The returned y sits just below
        // the last line, so callers add their own gap.
        for (String line : Text.wrap(p, text, r.w, 0.6666667F)) {
            p.text(line, r.x, y, color, 0.6666667F);
            y += Text.lineHeight(0.6666667F) + 1;
        }
        return y;
    }
}
