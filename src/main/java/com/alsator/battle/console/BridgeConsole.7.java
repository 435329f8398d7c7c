/*
 * Draws the bridge console's setup page and describes each gun in words, keeping the controls
 * responsive by laying unconfirmed edits over the last BattleReport. Each user change is stored in
 * the optimistic map with an expiry on the clock and then sent through the host. Readers such as
 * option and shownArc show the pending value until the report agrees or the time runs out. A
 * separate rename mode captures typed characters and keys into editText until Enter sends the new
 * name or Escape drops it. Setup layout runs top to bottom, and each section only draws while the
 * running y still fits above the computed bottom.
 */
package com.alsator.battle.console;

import com.alsator.battle.core.BattleReport;
import com.alsator.battle.core.GunArc;
import com.alsator.battle.core.Projection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BridgeConsole {
    private final ConsoleHost host;
    /**
     * Latest report from the host; every drawing and wording method reads it, so it must be set
     * before any of them run.
     */
    private BattleReport r;
    private long clock;

    /**
     * Maps an option key to {value, expiry clock} for edits sent but not yet confirmed by a
     * report. Keys 0 to 4 are the setup options and 10000 plus 8 times the gun id plus 0 to 3 are
     * arc fields.
     */
    private final Map<Integer, long[]> optimistic = new HashMap<>();
    private ConsoleCanvas c;

    /**
     * Returns the pending value while the report still disagrees and the expiry has not passed,
     * otherwise drops the entry and trusts the report. Example: a pending {1, 600} with sent 0
     * gives 1 at clock 550, but gives 0 at clock 601 or once the report sends 1.
     */
    private int option(final int key, final int sent) {
        final long[] pending = this.optimistic.get(key);
        if (pending == null) return sent;
        if (pending[0] == sent || this.clock > pending[1]) { this.optimistic.remove(key); return sent; }
        return (int) pending[0];
    }

    private WatchView watch = WatchView.empty("");
    /**
     * Id of the gun being renamed; -1 means rename mode is off, and the key handlers then let
     * events pass.
     */
    private int editingGun = -1;
    private String editText = "";

    // ---- arcs -----------------------------------------------------------

    private String arcSummary(final BattleReport.GunLine line) {
        // Fixed mounts have no arc to describe, so the pending-edit lookup is skipped.
        if (this.fixedMount(line.id())) return tr("guns.arcs.fixed");
        final GunArc arc = this.shownArc(line);
        final String train = arc.allRound() ? tr("guns.arcs.all_round")
                : tr("guns.arcs.span", this.stopText(arc.from()), this.stopText(arc.to()));
        final String elevation = arc.fullElevation() ? tr("guns.arcs.full")
                : tr("guns.arcs.span", this.elevText(arc.low()), this.elevText(arc.high()));
        return tr("guns.arcs.summary", train, elevation);
    }

    /** The gun's arc with any edits not yet confirmed laid over it. */
    private GunArc shownArc(final BattleReport.GunLine line) {
        // Each gun owns a block of 8 keys starting at 10000, so gun 3 uses keys 10024 to 10027 for
        // from, to, low and high.
        final int key = 10000 + 8 * line.id();
        final GunArc arc = line.arc();
        return new GunArc(this.option(key, arc.from()), this.option(key + 1, arc.to()),
                this.option(key + 2, arc.low()), this.option(key + 3, arc.high()));
    }

    private void editArc(final BattleReport.GunLine line, final int field, final int value) {
        // Starts from the shown arc rather than the report so that several quick edits build on
        // each other instead of on stale data.
        final GunArc before = this.shownArc(line);
        final GunArc after = before.with(field, value);
        // An edit that changes nothing sends no packet and leaves any pending entries as they are.
        if (after.equals(before)) return;
        final int key = 10000 + 8 * line.id();
        // All four fields are held for 100 clock ticks, so the whole arc stays consistent even if
        // the change to one field shifted others.
        final long until = this.clock + 100L;
        this.optimistic.put(key, new long[]{after.from(), until});
        this.optimistic.put(key + 1, new long[]{after.to(), until});
        this.optimistic.put(key + 2, new long[]{after.low(), until});
        this.optimistic.put(key + 3, new long[]{after.high(), until});
        // Only the changed field and its new value travel to the host, packed into a single int.
        this.send(17, line.id(), GunArc.pack(field, value));
    }

    private void arcWedge(final int cx, final int cy, final int radius, final GunArc arc) {
        // The dots sit 9 pixels inside the given radius.
        final int rim = radius - 9;
        // Angles run clockwise from straight up, with x taken from sine and y from minus cosine.
        // For example, 90 degrees lands at (cx + rim, cy).
        final int width = arc.width();
        // Dotted rim along the arc's span.
        for (int deg = 0; deg <= width; deg++) {
            final double rad = Math.toRadians(arc.from() + deg);
            final int px = cx + (int) Math.round(Math.sin(rad) * rim);
            final int py = cy - (int) Math.round(Math.cos(rad) * rim);
            this.c.fill(px, py, px + 2, py + 2, 0xFF2C8A3E);
        }
        // Dashed spokes at both stops.
        for (final int stop : new int[]{arc.from(), arc.to()}) {
            final double rad = Math.toRadians(stop);
            // Spokes start 5 pixels out from the centre and place a 1 pixel dot every 3 pixels up
            // to the rim.
            for (int step = 5; step <= rim; step += 3) {
                final int px = cx + (int) Math.round(Math.sin(rad) * step);
                final int py = cy - (int) Math.round(Math.cos(rad) * step);
                this.c.fill(px, py, px + 1, py + 1, 0xFFCE2E24);
            }
        }
    }

    // ---- renaming a gun -------------------------------------------------

    public boolean charTyped(final char typed) {
        // Outside rename mode the character is not consumed, so other handlers still see it.
        if (this.editingGun < 0) return false;
        // Only printable characters are kept, meaning space and above except DEL. The name is
        // capped at 24 characters, and rejected characters are still consumed.
        if (typed >= ' ' && typed != '\u007f' && this.editText.length() < 24) {
            this.editText = this.editText + typed;
        }
        return true;
    }

    public boolean keyPressed(final int key) {
        if (this.editingGun < 0) return false;
        switch (key) {
            // escape
            case 256 -> this.editingGun = -1;
            // enter, keypad enter
            case 257, 335 -> {
                // The stripped text is sent as the new name for the gun being edited. Rename mode
                // then ends whether or not the name is empty.
                this.host.send(15, this.editingGun, 0, this.editText.strip());
                this.editingGun = -1;
            }
            // backspace
            case 259 -> {
                if (!this.editText.isEmpty()) this.editText = this.editText.substring(0, this.editText.length() - 1);
            }
            default -> { }
        }
        // Every key is consumed while renaming, so other key bindings do not fire during typing.
        return true;
    }

    public boolean editing() {
        return this.editingGun >= 0;
    }

    /** Drops characters from the front until the text fits. */
    private String fitTail(final String text, final int width) {
        String tail = text;
        while (!tail.isEmpty() && this.host.width(tail) > width) tail = tail.substring(1);
        return tail;
    }

    // ---- what a gun says ------------------------------------------------

    String sentence(final BattleReport.GunLine line) {
        final String name = line.name();
        // The target name is resolved once up front even though many states never use it.
        final String target = this.targetName(this.r.target());
        return switch (line.gunState()) {
            // argS holds a place string when one is known; an empty argS gives the sentence
            // without a location.
            case DOWN -> line.argS().isEmpty() ? tr("gun.say.down", name)
                    : tr("gun.say.down_at", name, this.place(line.argS()));
            case NOT_ASSEMBLED -> tr("gun.say.not_assembled");
            case HOLD -> tr("gun.say.hold");
            case NO_POWER -> tr("gun.say.no_power");
            case HAND_AIMED -> tr("gun.say.hand_aimed", name);
            // argA 2 means the drive is shared and 1 means two yaw drives. Otherwise argB 1 picks
            // the hanging wording.
            case NO_YAW_DRIVE -> line.argA() == 2.0F ? tr("gun.say.shared", name)
                    : line.argA() == 1.0F ? tr("gun.say.two_yaw", name)
                    : tr(line.argB() == 1.0F ? "gun.say.no_yaw_hanging" : "gun.say.no_yaw", name);
            case NO_PITCH_DRIVE -> line.argA() == 2.0F ? tr("gun.say.shared", name)
                    : line.argA() == 1.0F ? tr("gun.say.two_pitch", name) : tr("gun.say.no_pitch", name);
            case NO_ROTATION -> tr("gun.say.no_rotation", name, this.axisWord(line.axis()));
            case HELD_ELSEWHERE -> tr("vcc".equals(line.argS()) ? "gun.say.held_vcc" : "gun.say.held", name,
                    this.axisWord(line.axis()));
            case OVERSTRESSED -> tr("gun.say.overstressed", name, this.axisWord(line.axis()));
            case AIM_FAULT -> tr("gun.say.aim_fault", name, this.axisWord(line.axis()));
            case IDLE -> tr("gun.say.idle");
            // argA and argB are rounded for display here; in this sentence they are the target's
            // distance and the gun's reach.
            case OUT_OF_RANGE -> tr("gun.say.out_of_range", target, Math.round(line.argA()), name,
                    Math.round(line.argB()));
            // Axis 0 is train. In that case argA is the target's bearing, shown against the arc's
            // stops, and for elevation the sign of argA minus argB picks low or high.
            case OUT_OF_ARC -> line.axis() == 0
                    ? tr("gun.say.out_of_train", target, this.stopText(Math.round(line.argA())), name,
                            this.stopText(line.arc().from()), this.stopText(line.arc().to()))
                    : tr(line.argA() < line.argB() ? "gun.say.out_of_arc_low" : "gun.say.out_of_arc_high", target,
                            Math.round(line.argA()), name, Math.round(line.argB()));
            case OFF_BORE -> tr("gun.say.off_bore", this.turnText(line.argA()), this.upText(line.argB()), name);
            // The value is clamped to at least 1, so a slew still under way never reads as zero.
            case SLEWING -> tr("gun.say.slewing", Math.max(1, Math.round(line.argA())));
            // The prefixes are checked in order: a "p:" prefix carries a player name after its
            // first two characters, two special markers follow, and anything else is a place.
            case BLOCKED -> line.argS().startsWith("p:") ? tr("gun.say.blocked_player", line.argS().substring(2))
                    : "?survey".equals(line.argS()) ? tr("gun.say.blocked_survey", name)
                    : "?far".equals(line.argS()) ? tr("gun.say.blocked_far", name)
                    : tr("gun.say.blocked", target, this.place(line.argS()), name);
            // argA is cast to an int reason code. Code 1 and any unlisted code fall through to the
            // default wording.
            case EMPTY -> tr(switch ((int) line.argA()) {
                case 0 -> "gun.say.empty_auto";
                case 2 -> "gun.say.dry";
                case 3 -> "gun.say.empty_no_charge";
                case 4 -> "gun.say.empty_no_shell";
                case 5 -> "gun.say.empty_dead_charge";
                case 6 -> "gun.say.empty_stuck_shell";
                case 7 -> "gun.say.empty_drop_mortar";
                default -> "gun.say.empty_big";
            }, name);
            case LOADING -> tr(line.argA() == 1.0F ? "gun.say.loading_breech"
                    : line.argA() == 2.0F ? "gun.say.loading_settle" : "gun.say.loading");
            case SAFE -> tr("gun.say.safe");
            // Mode 2 alone picks the wording that invites firing.
            case READY -> tr(line.mode() == 2 ? "gun.say.ready_fire" : "gun.say.ready");
            case FIRING -> tr("gun.say.firing");
            case UNSAFE -> this.unsafeSentence(line, name);
        };
    }

    private String unsafeSentence(final BattleReport.GunLine line, final String name) {
        // argB is rounded once and shared by the cases that quote a number.
        final int value = Math.round(line.argB());
        return switch ((int) line.argA()) {
            case 0 -> {
                // The split happens at the first '/' only, so "a/b/c" gives "a" and "b/c"; with no
                // slash the second part shows as "?".
                final String[] parts = line.argS().split("/", 2);
                yield tr("gun.say.unsafe_overload", name, parts[0], parts.length > 1 ? parts[1] : "?", value);
            }
            case 1 -> tr("gun.say.unsafe_barrel", name, value);
            case 2 -> tr("gun.say.unsafe_order", name);
            case 3 -> tr("gun.say.unsafe_obstructed", name);
            case 4 -> tr("gun.say.unsafe_shell", name);
            case 5 -> tr("gun.say.unsafe_undercharged", name);
            default -> tr("gun.say.unsafe_unreadable", name);
        };
    }

    private String axisWord(final int axis) {
        // Any axis other than 1 is described as yaw.
        return tr(axis == 1 ? "gun.axis.pitch" : "gun.axis.yaw");
    }

    private String turnText(final float degrees) {
        final int amount = Math.round(Math.abs(degrees));
        // Zero and positive degrees read as starboard; for example -12.6 becomes 13 to port.
        return tr(degrees >= 0.0F ? "gun.turn.stbd" : "gun.turn.port", amount);
    }

    private String upText(final float degrees) {
        final int amount = Math.round(Math.abs(degrees));
        return tr(degrees >= 0.0F ? "gun.turn.up" : "gun.turn.down", amount);
    }

    String targetName(final BattleReport.TargetLine target) {
        return this.nameText(target.name());
    }

    private String contactName(final WatchView.Contact contact) {
        return this.nameText(contact.name());
    }

    /** A leading '#' marks a name the host resolves. */
    private String nameText(final String raw) {
        if (raw != null && !raw.isEmpty()) {
            // The '#' is removed before the host lookup, and null or empty names fall back to the
            // unnamed wording.
            return raw.charAt(0) == '#' ? this.host.name(raw.substring(1)) : raw;
        }
        return tr("target.unnamed");
    }

    private String meters(final float metres) {
        return tr("dial.metres", Math.round(metres));
    }

    private String bearingText(final float bearing) {
        return tr("dial.bearing", Math.round(bearing));
    }

    private String closingText(final float closing) {
        return tr("dial.closing", Math.round(closing));
    }

    // ---- setup ----------------------------------------------------------

    private void setupPage(final int x0, final int y0, final int x1, final int y1) {
        this.paper(x0, y0, x1, y1, true);
        final int pad = 6;
        final int ix = x0 + pad;
        final int right = x1 - pad;
        int cy = y0 + 5;
        // Without guns the survey column takes the full width. Otherwise it takes 56 percent, so
        // ix 10 and right 310 give a split at 178.
        final int split = this.r.guns().isEmpty() ? right : ix + (right - ix) * 56 / 100;
        // Space is held back at the bottom for the alarms block: its heading plus three checkbox
        // rows and margins.
        final int bottom = y1 - 5 - 48 - 11 - 2;
        final int reserve = 18;
        // —— SURVEY ——
        this.heading(tr("setup.survey"), ix, cy, split);
        cy += 13;
        // The shape button asks for confirmation before it sends; its width is the larger of the
        // two labels, so it does not jump when the label changes.
        final String shape = confirming("shape") ? tr("confirm") : tr("setup.accept_shape");
        final int sw = Math.max(this.host.width(tr("confirm")), this.host.width(tr("setup.accept_shape"))) + 10;
        // Survey text starts narrower so it clears the shape button on the first lines.
        final int tw = split - ix - sw - 8;
        final String desc = !this.r.hasReference() ? tr("setup.survey_none")
                : this.r.ground()
                  ? tr("setup.survey_ground", this.r.groundSize(), group(this.r.refCount()),
                        age(this.clock - this.r.surveyedAt()))
                  : tr("setup.survey_ship", this.r.shipName().isEmpty() ? tr("empty.ship")
                        : this.r.shipName(), group(this.r.refCount()),
                        age(this.clock - this.r.surveyedAt()));
        // The survey description may use at most this many narrow lines, and never fewer than one.
        final int surveyMax = Math.max(1, Projection.ceilDiv(10, 10));
        final List<String> surveyLines = new ArrayList<>(this.wrapAround(desc, tw, surveyMax, split - ix));
        // Lines up to this count are the description proper and are drawn in the darker colour;
        // the notes added below are drawn lighter.
        final int surveyCount = surveyLines.size();
        final List<String> tail = new ArrayList<>();
        tail.add(tr("setup.survey_rule"));
        if (this.r.newBlocks() > 0) tail.add(tr("setup.survey_new", group(this.r.newBlocks())));
        if (this.r.capped()) tail.add(tr("setup.survey_capped"));
        if (this.r.refitCount() > 0 && this.r.refitAt() >= 0) {
            tail.add(this.r.refitBy().isEmpty()
                    ? tr("setup.refit_banner", group(this.r.refitCount()), age(this.clock - this.r.refitAt()))
                    : tr("setup.refit", group(this.r.refitCount()), this.r.refitBy(),
                            age(this.clock - this.r.refitAt())));
        }
        for (final String t : tail) {
            // Each note is wrapped using only the narrow-line budget still left, never below zero,
            // with the full column width given as the wider limit.
            surveyLines.addAll(this.wrapAround(t, tw, Math.max(0, surveyMax - surveyLines.size()), split - ix));
        }
        this.confirmTag(split - sw, cy - 2, sw, shape, "shape", () -> this.send(3, 0, 0),
                List.of(tr("setup.accept_shape.hint")));
        int li = 0;
        // The first line is always drawn even without room. Later lines stop once they would reach
        // the reserve above bottom.
        while (li < surveyLines.size() && (li <= 0 || cy + 11 - 1 <= bottom - reserve - 2)) {
            // Lines past the narrow budget are fitted to the full column width, since the button
            // no longer sits beside them.
            this.c.text(this.fit(surveyLines.get(li), li < surveyMax ? tw : split - ix), ix, cy,
                    li < surveyCount ? 0xFF2A4A78 : 0xFF6F86A6);
            cy += 10;
            li++;
        }
        cy += 3;
        // —— THE BOX AND THE BOW ——
        if (cy + 12 <= bottom - 2) {
            if (this.r.ground()) {
                final String box = tr("setup.box");
                final String boxVal = tr("setup.box_value", this.r.groundSize());
                this.c.text(box, ix, cy + 2, 0xFF2A4A78);
                // The stepper is sized for the widest value, 129, so it does not resize. Each
                // click moves by 8 and is clamped to 17..129, so 121 goes up to 129 and 17 stays
                // 17.
                this.stepper(ix + this.host.width(box) + 4, cy, boxVal, this.gw(tr("setup.box_value", 129), 1),
                        () -> this.send(7, Math.max(17, this.r.groundSize() - 8), 0),
                        () -> this.send(7, Math.min(129, this.r.groundSize() + 8), 0),
                        tr("setup.box.hint"));
                cy += 17;
            } else {
                // Bow source 1 means thrust and 2 means manual; any other value is shown as
                // placer.
                final String bow = tr("setup.bow." + (this.r.bowSource() == 1 ? "thrust"
                        : this.r.bowSource() == 2 ? "manual" : "placer"));
                final String turn = tr("setup.turn_bow");
                final int bw = this.host.width(turn) + 10;
                this.c.text(this.fit(bow, split - ix - bw - 8), ix, cy + 2, 0xFF2A4A78);
                // The turn button follows the label but is pulled left so it never passes the
                // split.
                this.tag(Math.min(ix + this.host.width(bow) + 6, split - bw), cy, bw, 12, turn, 0xFFF4F4EE,
                        () -> this.send(6, 0, 0),
                        List.of(tr("setup.turn_bow.hint")));
                cy += 17;
            }
        }
        // —— THE SECTIONS ——
        if (cy + 22 <= bottom) {
            this.heading(tr("setup.sections"), ix, cy, split);
            cy += 13;
            for (final String l : this.wrap(tr("sections.explain"), split - ix)) {
                if (cy + 20 > bottom) break;
                this.c.text(l, ix, cy, 0xFF6F86A6);
                cy += 10;
            }
            if (this.r.sections().isEmpty()) {
                if (cy + 11 <= bottom) {
                    this.c.text(this.fit(tr("sections.none_setup"), split - ix), ix, cy, 0xFF6F86A6);
                    cy += 11;
                }
            } else {
                int nameW = 0;
                for (final BattleReport.SectionLine s : this.r.sections())
                    nameW = Math.max(nameW, this.host.width(s.name().isEmpty() ? tr("sections.unnamed") : s.name()));
                // The name column is as wide as the longest name but capped at a third of the
                // column, and the percentage column is sized for "100%".
                final int pctW = this.gw("100%", 1), nameCol = Math.min(nameW, (split - ix) / 3);
                int shown = 0;
                for (int i = 0; i < this.r.sections().size(); i++) {
                    final BattleReport.SectionLine s = this.r.sections().get(i);
                    final boolean last = i == this.r.sections().size() - 1;
                    // Every row but the last leaves room for the "more" line below it.
                    if (cy + 11 > bottom - 2 || (!last && cy + 22 > bottom - 2)) {
                        if (cy + 11 <= bottom - 2)
                            this.c.text(tr("sections.more", this.r.sections().size() - shown), ix, cy, 0xFF6F86A6);
                        break;
                    }
                    final String name = s.name().isEmpty() ? tr("sections.unnamed") : s.name();
                    this.c.text(this.fit(name, nameCol), ix, cy, 0xFF2A4A78);
                    // A negative permille is drawn blue, 1000 and above green, 900 and above dark,
                    // and anything lower red.
                    final int col = s.permille() < 0 ? 0xFF2752B8
                            : s.permille() >= 1000 ? 0xFF2C8A3E : s.permille() >= 900 ? 0xFF242424 : 0xFFCE2E24;
                    this.grease(this.sectionPct(s.permille()), ix + nameCol + 8, cy, col, 1);
                    final int px = ix + nameCol + 8 + pctW + 10;
                    this.c.text(this.fit(this.place(s.place()), split - px), px, cy, 0xFF6F86A6);
                    cy += 10; shown++;
                }
            }
        }
        // —— THE GUNS ——
        if (split < right) this.setupGuns(split + 10, y0 + 5, right, bottom - 3);

        // —— THE ALARMS ——
        int ay = bottom;
        this.heading(tr("setup.alarms"), ix, ay, right);
        ay += 14;
        final int colw = (right - ix) / 2;
        // Option keys 0 to 2 show the report's option flags 1, 2 and 4 through the pending
        // overlay. A click sends the opposite of the report's value, not of the shown value.
        this.checkbox(ix, ay + 1, this.option(0, this.r.option(1) ? 1 : 0) == 1,
                this.fit(tr("opt.bell"), colw - 16),
                () -> this.setOption(0, this.r.option(1) ? 0 : 1), List.of(tr("opt.bell.hint")));
        this.checkbox(ix, ay + 12 + 5, this.option(1, this.r.option(2) ? 1 : 0) == 1,
                this.fit(tr("opt.lights"), colw - 16),
                () -> this.setOption(1, this.r.option(2) ? 0 : 1), List.of(tr("opt.lights.hint")));

        this.checkbox(ix, ay + 32 + 1, this.option(2, this.r.option(4) ? 1 : 0) == 1,
                this.fit(tr("opt.chat"), colw - 16),
                () -> this.setOption(2, this.r.option(4) ? 0 : 1), List.of(tr("opt.chat.hint")));
        // The right half holds the two multiple-choice rows, and their labels share one width so
        // the slots line up.
        final int rx = ix + colw;
        final String rwLbl = tr("rsin.label"), crLbl = tr("cmp.label");
        final int labelW = Math.max(this.host.width(rwLbl), this.host.width(crLbl)) + 8;
        this.c.text(rwLbl, rx, ay + 2, 0xFF2A4A78);
        // Option keys 3 and 4 hold the index of the chosen slot directly, so their pending value
        // is the slot number.
        this.optionSlots(rx + labelW, ay, right, new String[]{tr("rsin.0"), tr("rsin.1")},
                this.option(3, this.r.redstoneIn()), 3,
                new String[]{tr("rsin.0.hint"), tr("rsin.1.hint")});
        this.c.text(crLbl, rx, ay + 12 + 6, 0xFF2A4A78);
        this.optionSlots(rx + labelW, ay + 12 + 4, right,
                new String[]{tr("cmp.0"), tr("cmp.1"), tr("cmp.2")},
                this.option(4, this.r.comparatorMode()), 4,
                new String[]{tr("cmp.0.hint"), tr("cmp.1.hint"), tr("cmp.2.hint")});


        // The acrylic layer is drawn last so it lies over everything else on the page.
        this.acrylic(x0, y0, x1, y1);
    }

    private void optionSlots(final int x, final int y, final int right,
                             final String[] labels, final int current, final int key,
                             final String[] hints) {
        final int h = 12;
        int natural = 0;
        // Natural width adds each label plus 10 pixels of padding and a 2 pixel gap.
        for (final String s : labels) natural += this.host.width(s) + 10 + 2;
        final int avail = right - x;
        final List<List<String>> spec = new ArrayList<>();
        for (int k = 0; k < labels.length; k++) spec.add(List.of(labels[k], hints[k]));
        int cx = x;
        for (int k = 0; k < labels.length; k++) {
            int sw = this.host.width(labels[k]) + 10;
            // When the natural widths do not fit, every slot gets an equal share of the space
            // after gaps, but never less than 20 pixels.
            if (natural > avail) sw = Math.max(20, (avail - 2 * labels.length) / labels.length);
            // The loop index is copied into a final local so each click lambda keeps its own slot
            // number.
            final int id = k;
            final String shown = this.fit(labels[k], sw - 6);
            // The current choice is drawn as a raised tag; clicking any slot, the current one
            // included, sends that slot's index.
            if (k == current) this.tag(cx, y, sw, h, shown, 0xFFF4F4EE, () -> this.setOption(key, id), spec.get(k));
            else this.slot(cx, y, sw, h, shown, () -> this.setOption(key, id), spec.get(k));
            cx += sw + 2;
        }
    }

    private void setOption(final int key, final int value) {
        // The value is held locally for 100 clock ticks so the control shows it at once, before
        // the report confirms it.
        this.optimistic.put(key, new long[]{value, this.clock + 100});
        this.send(8, key, value);
    }

    private void setupGuns(final int x, final int y, final int right, final int bottom) {
        this.heading(tr("setup.guns"), x, y, right);
        int cy = y + 11 + 2;
        final int line = 10;
        final String relearn = tr("setup.relearn");
        final int rw = this.host.width(relearn) + 10;
        int shown = 0;
        final List<BattleReport.GunLine> mine = this.r.guns();
        final int textW = right - x - 6;
        for (final BattleReport.GunLine g : mine) {
            final WatchView.Gun now = this.watch.gun(g.id());
            // Guns with no entry in the watch view count as mount 0.
            final int mount = now == null ? 0 : now.mount();
            final List<String> texts = new ArrayList<>();
            final List<Boolean> dims = new ArrayList<>();
            // Mount 2 is shown as fixed with a single line and gets no relearn button.
            if (mount == 2) {
                texts.add(this.fit(tr("setup.fixed"), textW));
                dims.add(false);
            } else {
                // An empty location, "!" or "=" counts as idle. Those lines are flagged and later
                // drawn greased in red.
                final boolean yawIdle = now == null || now.yawWhere().isEmpty() || "!".equals(now.yawWhere()) || "=".equals(now.yawWhere());
                final boolean pitchIdle = now == null || now.pitchWhere().isEmpty() || "!".equals(now.pitchWhere()) || "=".equals(now.pitchWhere());
                final String aim = tr("setup.aim." + (now == null ? 0 : now.aim()));
                final String shares = now == null ? ""
                        : now.yawShare() > 0 ? tr("setup.shares_yaw", "G" + now.yawShare())
                        : now.pitchShare() > 0 ? tr("setup.shares_pitch", "G" + now.pitchShare()) : "";
                this.addSetupLine(texts, dims, this.driveText(now == null ? "" : now.yawWhere(), true), yawIdle, textW);
                this.addSetupLine(texts, dims, this.driveText(now == null ? "" : now.pitchWhere(), false), pitchIdle, textW);
                // The aim line is flagged when aim is 2, and a shared drive is named by its gun as
                // "G" plus the number.
                this.addSetupLine(texts, dims, shares.isEmpty() ? aim : aim + "  " + shares, now != null && now.aim() == 2, textW);
            }
            // A gun is only drawn if its heading and all its lines fit; otherwise a line counts
            // the guns not shown and the loop stops.
            if (cy + line * (1 + texts.size()) > bottom) {
                this.c.text(this.fit(tr("setup.guns_more", mine.size() - shown), right - x), x, cy, 0xFF6F86A6);
                break;
            }
            final String head = g.name() + "  " + tr("setup.mount." + mount);
            this.c.text(this.fit(head, right - x - rw - 4), x, cy, 0xFF2A4A78);
            final int id = g.id();
            // Relearn sends the gun's id under packet 16 and sits at the right edge of the heading
            // row.
            if (mount != 2) this.tag(right - rw, cy - 2, rw, 11, relearn, 0xFFF4F4EE, () -> this.send(16, id, 0),
                    List.of(tr("setup.relearn.hint")));

            for (int k = 0; k < texts.size(); k++) {
                cy += line;
                if (dims.get(k)) this.grease(texts.get(k), x + 6, cy, 0xFFCE2E24, 1);
                else this.c.text(texts.get(k), x + 6, cy, 0xFF6F86A6);
            }
            // Each gun block is followed by a 2 pixel gap before the next one.
            cy += line + 2;
            shown++;
        }
    }

}
