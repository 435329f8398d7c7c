/*
 * Draws the operate tab of the flight control computer screen, choosing one of three layouts from
 * the resolved operate profile: a hybrid chooser, a balloon/airship helm, or a ground-vehicle
 * panel. Each frame reads a GUI snapshot of the menu and the client-side telemetry cached for this
 * container id, then draws controls, mode buttons, flight data and tooltip hotspots from them.
 * Spring-smoothed wheel, throttle and trim positions live in fields so that motion carries over
 * between frames and between the two helm layouts. Fields that track the armed state drive a short
 * border flash whenever the flight mode switches between OFF and any other mode.
 */
package com.alsator.flight.screen;

import com.alsator.client.hud.HudAnim;
import com.alsator.client.hud.HudEffects;
import com.alsator.flight.FlightMode;
import com.alsator.flight.SensorRequirement;
import com.alsator.flight.client.FccClientState;
import com.alsator.flight.client.FccHud;
import com.alsator.flight.menu.FlightControlComputerMenu;
import com.alsator.flight.network.FccGuiControlEntry;
import com.alsator.flight.network.FccGuiSnapshot;
import com.alsator.flight.network.FccTelemetryPacket;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

public class FlightControlComputerScreen extends AbstractContainerScreen<FlightControlComputerMenu> {

        /**
         * Smoothed wheel angle shared by the ground and airship layouts, so switching layout
         * continues from the last drawn angle rather than snapping.
         */
        private float helmWheelDisplay;
        /**
         * One-element holder passed to HudAnim.spring next to the display value; an array is used
         * so the callee can write the spring velocity back and keep it between frames.
         */
        private final float[] helmWheelVel = new float[1];
        /**
         * Smoothed throttle position, also shared by both helm layouts.
         */
        private float helmThrottleDisplay;
        private final float[] helmThrottleVel = new float[1];
        /**
         * Smoothed trim position; only the airship layout advances it.
         */
        private float helmTrimDisplay;
        private final float[] helmTrimVel = new float[1];

        /**
         * Armed state seen on the previous airship frame, compared against the current one to
         * detect a change.
         */
        private boolean helmArmedSeen;
        /**
         * False until the first airship frame has run, so opening the screen while already armed
         * does not count as a change.
         */
        private boolean helmArmedInit;
        /**
         * Time of the last armed-state change; Long.MIN_VALUE is the sentinel for "no change yet",
         * which stops the flash code from running.
         */
        private long helmArmedChangeMs = Long.MIN_VALUE;

        /**
         * Profile the player picked by hand, or null when none has been picked; the choice cards
         * highlight the entry equal to it.
         */
        @Nullable
        private OperateProfile manualOperateProfile;

        /**
         * Entry point for the operate view: resolves the snapshot, controls, vehicle preview and
         * profile state, hands off to the hybrid or airship layout when one applies, and otherwise
         * draws the ground-vehicle layout itself.
         */
        private void renderShipView(GuiGraphics graphics, int mouseX, int mouseY) {
                FccGuiSnapshot snap = snapshotOrEmpty();
                ShipControls ship = resolveShipControls(snap);
                VehiclePreview vehicle = vehiclePreview(snap);
                FccTelemetryPacket telemetry = FccClientState.telemetryFor(this.menu.containerId);
                FccGuiControlEntry throttle = ship.thrust();
                FccGuiControlEntry steer = ship.yaw();

                // Fixed panel origin inside the container, at leftPos + 216 and topPos + 94; every
                // element below is placed relative to x and y within a 522 by 264 box.
                int x = leftPos + 198 + 18;
                int y = topPos + 56 + 38;
                int w = 522;
                int h = 264;
                boolean vehicleReady = canUseVehicleControls(snap);
                // Maps a sine of milliseconds / 180 from [-1, 1] onto [0, 1]; one full cycle takes
                // about 2π·180 ≈ 1131 ms, and the value is shared by every glow and pulse on the
                // frame.
                float pulse = (float) ((Math.sin(System.currentTimeMillis() / 180.0D) + 1.0D) * 0.5D);

                OperateProfileState state = resolveOperateProfile(snap);
                // The chooser appears only while both layouts are populated and no manual pick
                // exists; once a profile is picked, control falls through to the profile checks
                // below.
                if (state.hybrid() && !state.manual()) {
                        renderHybridOperateView(graphics, snap, state, x, y, w, h, mouseX, mouseY, pulse);
                        return;
                }
                // Only AIRSHIP branches away here; GROUND and a null profile both render the
                // ground-vehicle layout below.
                if (state.profile() == OperateProfile.AIRSHIP) {
                        renderAirshipHelmView(graphics, snap, state, x, y, w, h, mouseX, mouseY, pulse);
                        return;
                }

                graphics.fill(x, y, x + w, y + h, 0xFF0A1219);
                border(graphics, x, y, w, h, vehicleReady ? 0xFF62D5FF : 0x664A6278);
                graphics.fill(x + 1, y + 1, x + w - 1, y + 20, 0xFF0F1D28);
                graphics.fill(x + 1, y + 20, x + w - 1, y + 21, 0x664A6278);
                graphics.drawString(this.font, "Ground Vehicle", x + 10, y + 6,
                                vehicleReady ? 0xFF6EE7A8 : 0xFF8CA1B4, false);
                renderOperateProfileSelector(graphics, state, x + 150, y + 4, mouseX, mouseY);
                String chip = vehicleReady ? "OTOMOBIL ACTIVE" : "DIAGRAM LOCKED";
                graphics.drawString(this.font, chip, x + w - this.font.width(chip) - 10, y + 6,
                                vehicleReady ? 0xFF6EE7A8 : 0xFFFFB454, false);

                // The left column is 175 px wide and holds the wheel, throttle and self-drive
                // panel; a one-pixel divider marks its right edge.
                int vehicleWheelPanelW = 175;
                int vehicleWheelPanelR = x + vehicleWheelPanelW;
                graphics.fill(vehicleWheelPanelR, y + 22, vehicleWheelPanelR + 1, y + h - 2, 0x664A6278);
                int wheelCx = x + 65;
                int wheelCy = y + 108;
                float frameDt = helmFrameDt();
                // Both springs head toward the signed fraction of their control, with the same
                // constants the airship layout uses, so the two views animate alike.
                helmWheelDisplay = HudAnim.spring(helmWheelDisplay, (float) controlSignedFraction(steer),
                                helmWheelVel, frameDt, 0.060f);
                helmThrottleDisplay = HudAnim.spring(helmThrottleDisplay,
                                (float) controlSignedFraction(throttle), helmThrottleVel, frameDt, 0.070f);
                // Passing steer != null lets the wheel draw in its inactive style when no yaw
                // control was resolved.
                drawShipWheel(graphics, wheelCx, wheelCy, 46, helmWheelDisplay, steer != null, pulse);
                // The L and R side labels turn grey under the same condition, when no steer
                // control exists.
                graphics.drawString(this.font, "L", x + 6, wheelCy - 4,
                                steer == null ? 0xFF53677A : 0xFF62D5FF, false);
                graphics.drawString(this.font, "R", wheelCx + 49, wheelCy - 4,
                                steer == null ? 0xFF53677A : 0xFFFFB454, false);
                drawShipThrottle(graphics, x + 122, y + 30, 42, 108, throttle, helmThrottleDisplay, pulse);
                renderSelfDrivePanel(graphics, snap, telemetry, x + 8, y + 184, vehicleWheelPanelW - 16, 74,
                                true);

                // The button area begins 8 px right of the divider and is w - 175 - 10 = 337 px
                // wide; four buttons with three 4 px gaps give mw = (337 - 12) / 4 = 81 px each
                // after integer division.
                int vbtnX = vehicleWheelPanelR + 8;
                int vbtnW = w - vehicleWheelPanelW - 10;
                int vbtnH = 18;
                int vbtnGap = 4;
                int mr1y = y + 26;
                int mw = (vbtnW - vbtnGap * 3) / 4;
                // Drive and steer mode buttons reflect the snapshot's control switch rows.
                FccGuiControlEntry dm4 = findControl(snap, "Drive Mode 4x4 Switch");
                FccGuiControlEntry dmF = findControl(snap, "Drive Mode 2x4 Front Switch");
                FccGuiControlEntry dmR = findControl(snap, "Drive Mode 2x4 Rear Switch");
                FccGuiControlEntry midAxle = findControl(snap, "Mid Axle Drive Switch");
                // Each mode button receives its snapshot entry, which may be null when that switch
                // is absent, together with vehicleReady, so the button itself decides how it
                // appears when disabled or missing.
                drawVehicleModeButton(graphics, vbtnX, mr1y, mw, vbtnH, "4x4", dm4, vehicleReady, mouseX, mouseY,
                                0xFF6EE7A8);
                drawVehicleModeButton(graphics, vbtnX + mw + vbtnGap, mr1y, mw, vbtnH, "2x4 FWD", dmF,
                                vehicleReady, mouseX, mouseY, 0xFF62D5FF);
                drawVehicleModeButton(graphics, vbtnX + (mw + vbtnGap) * 2, mr1y, mw, vbtnH, "2x4 RWD", dmR,
                                vehicleReady, mouseX, mouseY, 0xFF62D5FF);
                drawVehicleModeButton(graphics, vbtnX + (mw + vbtnGap) * 3, mr1y, mw, vbtnH, "Mid Axle",
                                midAxle, vehicleReady, mouseX, mouseY, 0xFF6EE7A8);
                // The second row starts one button height plus one gap lower, at y + 48.
                int mr2y = mr1y + vbtnH + vbtnGap;
                FccGuiControlEntry sFront = findControl(snap, "Steer Mode Front Switch");
                FccGuiControlEntry sAll = findControl(snap, "Steer Mode All-Wheel Switch");
                FccGuiControlEntry sCrab = findControl(snap, "Steer Mode Crab Switch");
                drawVehicleModeButton(graphics, vbtnX, mr2y, mw, vbtnH, "Front", sFront, vehicleReady,
                                mouseX, mouseY, 0xFFFFB454);
                drawVehicleModeButton(graphics, vbtnX + mw + vbtnGap, mr2y, mw, vbtnH, "4WS", sAll, vehicleReady,
                                mouseX, mouseY, 0xFFFFB454);
                drawVehicleModeButton(graphics, vbtnX + (mw + vbtnGap) * 2, mr2y, mw, vbtnH, "Crab", sCrab,
                                vehicleReady, mouseX, mouseY, 0xFFFFB454);

                // Live steering mode, shown beside the three manual steer-mode buttons:
                // reported by the running vehicle when available, otherwise inferred
                // from the switches.
                int liveRb = mr2y;
                // The fourth slot of the steer row holds the read-only live-mode badge in place of
                // a button, green when the mode comes from the running vehicle and amber when it
                // is inferred.
                int liveBx = vbtnX + (mw + vbtnGap) * 3;
                int liveBc = vehicle.runtimeResolved() ? 0xFF6EE7A8 : 0xFFFFB454;
                graphics.fill(liveBx, liveRb, liveBx + mw, liveRb + vbtnH,
                                vehicle.runtimeResolved() ? 0xFF0D2218 : 0xFF221510);
                border(graphics, liveBx, liveRb, mw, vbtnH, liveBc);
                // The label is cut to the badge width minus 4 px so long mode names stay inside
                // the 81 px box.
                graphics.drawCenteredString(this.font,
                                this.font.plainSubstrByWidth("LIVE:" + vehicle.resolvedModeLabel(), mw - 4),
                                liveBx + mw / 2, liveRb + 5, liveBc);
                addTooltipHotspot(liveBx, liveRb, mw, vbtnH,
                                Component.literal("Live steering mode").withStyle(ChatFormatting.WHITE),
                                Component.literal(vehicle.runtimeResolved()
                                                ? "Reported by the running vehicle: " + vehicle.resolvedModeLabel()
                                                : "Inferred from switches (arm the FCC for the live mode): "
                                                                + vehicle.resolvedModeLabel())
                                                .withStyle(vehicle.runtimeResolved() ? ChatFormatting.GREEN
                                                                : ChatFormatting.YELLOW));
                // The third row holds two half-width diff-lock buttons: dlw = (337 - 4) / 2 = 166
                // px each, placed at y + 70.
                int mr3y = mr2y + vbtnH + vbtnGap;
                int dlw = (vbtnW - vbtnGap) / 2;
                FccGuiControlEntry dlRear = findControl(snap, "Diff Lock Rear Switch");
                FccGuiControlEntry dlFull = findControl(snap, "Diff Lock Full Switch");
                drawVehicleModeButton(graphics, vbtnX, mr3y, dlw, vbtnH, "Diff Rear Lock", dlRear,
                                vehicleReady, mouseX, mouseY, 0xFFFFDD55);
                drawVehicleModeButton(graphics, vbtnX + dlw + vbtnGap, mr3y, dlw, vbtnH, "Diff Full Lock",
                                dlFull, vehicleReady, mouseX, mouseY, 0xFFFF6B6B);
                // The wheel grid begins at y + 94; its height is 264 - 94 - 16 = 154 px, so each
                // card is 154 / 3 = 51 px tall and (337 - 6) / 2 = 165 px wide.
                int wheelGridY = mr3y + vbtnH + 6;
                int wheelGridH = h - (wheelGridY - y) - 4 - 12;
                int wCardH = wheelGridH / 3;
                int wCardW = (vbtnW - 6) / 2;
                for (int i = 0; i < vehicle.wheels().size(); i++) {
                        VehicleWheelPreview wt = vehicle.wheels().get(i);
                        // Cards fill two columns from left to right and then move down a row, for
                        // example i = 3 lands in column 1, row 1, at y + 94 + 57.
                        int cellX = vbtnX + (i % 2) * (wCardW + 6);
                        int cellY = wheelGridY + (i / 2) * (wCardH + 6);
                        renderVehicleWheelCard(graphics, cellX, cellY, wCardW, wCardH, wt, mouseX, mouseY);
                }
                // The locked state leaves all buttons in place and adds only this hint along the
                // bottom edge.
                if (!vehicleReady) {
                        graphics.drawCenteredString(this.font,
                                        "Populate the Ground Layout to enable vehicle controls.",
                                        x + w / 2, y + h - 10, 0xFFFFB454);
                }
        }

        /**
         * Neutral chooser shown while both airship and ground layouts are populated: no live
         * controls are drawn, only two choice cards tagged with their profiles and the resolver's
         * reason.
         */
        private void renderHybridOperateView(GuiGraphics graphics, FccGuiSnapshot snap, OperateProfileState state,
                        int x, int y, int w, int h, int mouseX, int mouseY, float pulse) {
                graphics.fill(x, y, x + w, y + h, 0xFF0A1219);
                border(graphics, x, y, w, h, 0xFFFFB454);
                graphics.fill(x + 1, y + 1, x + w - 1, y + 20, 0xFF1E1A12);
                graphics.fill(x + 1, y + 20, x + w - 1, y + 21, 0x664A6278);
                graphics.drawString(this.font, "Hybrid Craft", x + 10, y + 6, 0xFFFFB454, false);
                renderOperateProfileSelector(graphics, state, x + 150, y + 4, mouseX, mouseY);
                String chip = "CHOOSE HELM";
                graphics.drawString(this.font, chip, x + w - this.font.width(chip) - 10, y + 6, 0xFFFFDD55, false);
                // The separator bar pulses its alpha between 50 and 135 as pulse runs from 0 to 1.
                graphics.fill(x + 18, y + 48, x + w - 18, y + 50,
                                withAlpha(0xFFFFB454, 50 + (int) (pulse * 85.0F)));
                graphics.drawCenteredString(this.font, "Airship and ground layouts are both populated.",
                                x + w / 2, y + 62, 0xFFE4EEF8);
                graphics.drawCenteredString(this.font,
                                "Pick Zeplin/Balloon or Ground Vehicle above; Auto will stay neutral here.",
                                x + w / 2, y + 78, 0xFF8CA1B4);
                // Two cards with 18 px outer margins and an 18 px gap: cardW = (522 - 54) / 2 =
                // 234, so the left card spans x + 18 to x + 252 and the right card spans x + 270
                // to x + 504.
                int cardW = (w - 54) / 2;
                int cardY = y + 118;
                renderOperateChoiceCard(graphics, x + 18, cardY, cardW, 92, "Zeplin/Balloon",
                                state.airshipDevices() + " air devices", "Lift, yaw, thrust, altitude, safety",
                                0xFF62D5FF, mouseX, mouseY, OperateProfile.AIRSHIP);
                renderOperateChoiceCard(graphics, x + 36 + cardW, cardY, cardW, 92, "Ground Vehicle",
                                state.groundDevices() + " wheel devices", "Steering, drive, diff lock, route",
                                0xFF6EE7A8, mouseX, mouseY, OperateProfile.GROUND);
                // The reason text is cut to the panel width minus 40 px so it cannot run past the
                // frame.
                graphics.drawCenteredString(this.font, this.font.plainSubstrByWidth(state.reason(), w - 40),
                                x + w / 2, y + h - 26, 0xFFFFDD55);
        }

        /**
         * One selectable profile card; the selected state outranks hover for both fill and border,
         * and a 4 px accent stripe along the top always shows the card's colour.
         */
        private void renderOperateChoiceCard(GuiGraphics graphics, int x, int y, int w, int h, String title,
                        String detail, String hint, int accent, int mouseX, int mouseY, OperateProfile profile) {
                boolean hovered = inside(mouseX, mouseY, x, y, w, h);
                boolean selected = manualOperateProfile == profile;
                graphics.fill(x, y, x + w, y + h, selected ? 0xF02B4054 : hovered ? 0xF0233342 : 0xF0182430);
                border(graphics, x, y, w, h, selected ? accent : hovered ? 0xFFFFDD55 : 0x664A6278);
                graphics.fill(x, y, x + w, y + 4, accent);
                graphics.drawString(this.font, title, x + 10, y + 14, accent, false);
                graphics.drawString(this.font, detail, x + 10, y + 36, 0xFFE4EEF8, false);
                graphics.drawString(this.font, this.font.plainSubstrByWidth(hint, w - 20), x + 10, y + 58,
                                0xFF8CA1B4, false);
        }

        /**
         * Balloon/airship helm: wheel, throttle and trim on the left of a divider at x + 302, with
         * a profile card, flight data and zone switches laid out around it.
         */
        private void renderAirshipHelmView(GuiGraphics graphics, FccGuiSnapshot snap, OperateProfileState state,
                        int x, int y, int w, int h, int mouseX, int mouseY, float pulse) {
                ShipControls ship = resolveShipControls(snap);
                FccTelemetryPacket telemetry = FccClientState.telemetryFor(this.menu.containerId);
                FccGuiControlEntry throttle = ship.thrust();
                FccGuiControlEntry steer = ship.yaw();
                FccGuiControlEntry trim = ship.trim();
                // Any flight mode other than OFF counts as armed, for the chip, the flash and the
                // bobbing waves alike.
                boolean armed = snap.mode() != FlightMode.OFF;
                boolean hasGimbal = snap.availableSensors().contains(SensorRequirement.GIMBAL);
                boolean hasAltitude = snap.availableSensors().contains(SensorRequirement.ALTITUDE);
                boolean hasVelocity = snap.availableSensors().contains(SensorRequirement.VELOCITY);
                // The helm counts as ready only with thrust, yaw and trim controls plus the gimbal
                // and altitude sensors; velocity is not part of this check.
                boolean helmReady = throttle != null && steer != null && trim != null && hasGimbal && hasAltitude;

                graphics.fill(x, y, x + w, y + h, 0xFF07121A);
                border(graphics, x, y, w, h, helmReady ? 0xFF62D5FF : 0xFFFFB454);
                graphics.fill(x + 1, y + 1, x + w - 1, y + 20, 0xFF0D2230);
                graphics.fill(x + 1, y + 20, x + w - 1, y + 21, 0x664A6278);
                graphics.drawString(this.font, "Zeplin / Balloon Helm", x + 10, y + 6,
                                helmReady ? 0xFF62D5FF : 0xFFFFB454, false);
                renderOperateProfileSelector(graphics, state, x + 150, y + 4, mouseX, mouseY);
                // Chip priority: missing setup outranks armed, so an armed craft without a full
                // helm still shows NEEDS SETUP.
                String chip = !helmReady ? "NEEDS SETUP" : !armed ? "READY" : "AIRBORNE";
                graphics.drawString(this.font, chip, x + w - this.font.width(chip) - 10, y + 6,
                                helmReady && armed ? 0xFF6EE7A8 : helmReady ? 0xFF62D5FF : 0xFFFFB454, false);

                // Flash the frame for a moment whenever the armed state changes.
                if (helmArmedInit && armed != helmArmedSeen) {
                        // A change is recorded only after the first frame has seeded
                        // helmArmedSeen, so the first frame after opening never flashes.
                        helmArmedChangeMs = System.currentTimeMillis();
                }
                helmArmedSeen = armed;
                helmArmedInit = true;
                if (helmArmedChangeMs != Long.MIN_VALUE) {
                        // flash grows from 0 at the change to 1 after 700 ms; the eased alpha
                        // starts at 220 times (1 - easeOutCubic(0)), and from 700 ms on the extra
                        // border is no longer drawn.
                        float flash = (System.currentTimeMillis() - helmArmedChangeMs) / 700.0F;
                        if (flash < 1.0F) {
                                border(graphics, x, y, w, h, withAlpha(armed ? 0xFF6EE7A8 : 0xFFFFB454,
                                                Math.round(220.0F * (1.0F - HudAnim.easeOutCubic(flash)))));
                        }
                }
                String warning = snap.lastWarning();
                // Any non-empty last warning from the snapshot keeps the warning rim flash running
                // over the whole panel.
                if (warning != null && !warning.isEmpty()) {
                        HudEffects.warningRimFlash(graphics, x, y, w, h, true, 0xFFFFB454);
                }

                // Wave dashes under the helm; they bob only while armed.
                for (int i = 0; i < 8; i++) {
                        // Eight 18 px dashes, 34 px apart; when armed, each bobs up to 9 px around
                        // y + 226 with a 0.7 rad phase step, so the row ripples from left to
                        // right.
                        int waveX = x + 24 + i * 34;
                        int waveY = armed
                                        ? y + 226 - (int) (Math.sin(System.currentTimeMillis() / 210.0D + i * 0.7D) * 9.0D)
                                        : y + 226;
                        graphics.fill(waveX, waveY, waveX + 18, waveY + 2,
                                        withAlpha(0xFF62D5FF, armed ? 48 + (int) (pulse * 70.0F) : 28));
                }

                // The right column starts 12 px past the divider and is 522 - 314 = 208 px wide.
                int dividerX = x + 302;
                graphics.fill(dividerX, y + 22, dividerX + 1, y + h - 2, 0x664A6278);
                float frameDt = helmFrameDt();
                helmWheelDisplay = HudAnim.spring(helmWheelDisplay, (float) controlSignedFraction(steer),
                                helmWheelVel, frameDt, 0.060f);
                helmThrottleDisplay = HudAnim.spring(helmThrottleDisplay,
                                (float) controlSignedFraction(throttle), helmThrottleVel, frameDt, 0.070f);
                // Trim uses its own velocity holder and a slightly larger constant than the wheel
                // and throttle.
                helmTrimDisplay = HudAnim.spring(helmTrimDisplay, (float) controlSignedFraction(trim),
                                helmTrimVel, frameDt, 0.080f);
                drawShipWheel(graphics, x + 65, y + 108, 46, helmWheelDisplay, steer != null, pulse);
                drawShipThrottle(graphics, x + 122, y + 30, 42, 108, throttle, helmThrottleDisplay, pulse);
                // The trim gauge sits to the right of the throttle, still inside the left column.
                drawAirshipTrimCompact(graphics, x + 234, y + 104, 36, trim, helmTrimDisplay, pulse);

                int cardX = dividerX + 12;
                int cardW = w - 314;
                renderAirshipStatusCard(graphics, cardX, y + 34, cardW, 44, "Profile",
                                state.manual() ? "Manual override" : "Auto detected", state.reason(), 0xFF62D5FF);
                renderHelmFlightData(graphics, snap, telemetry, cardX, y + 86, cardW, 100);
                graphics.drawString(this.font, "Zone Switches", x + 16, y + 174, 0xFFFFDD55, false);
                // Shows how many diagram zone switches are present out of all DiagramZone values,
                // green when at least one is present.
                graphics.drawString(this.font, countDiagramSwitchControls(snap) + "/" + DiagramZone.values().length,
                                x + w - 46, y + 174,
                                countDiagramSwitchControls(snap) > 0 ? 0xFF6EE7A8 : 0xFFFFB454, false);
                renderShipOverheadSwitches(graphics, snap, x, y + 156, w, mouseX, mouseY, pulse);
        }

        /**
         * The two selectable operate layouts; label holds the text shown for each one.
         */
        private enum OperateProfile {
                AIRSHIP("Zeplin/Balloon"),
                GROUND("Ground Vehicle");

                private final String label;

                OperateProfile(String label) {
                        this.label = label;
                }
        }

        /**
         * Helm controls resolved from the snapshot; each entry is null when that control is
         * absent, and the draw calls are given the possibly-null entries.
         */
        private record ShipControls(
                        @Nullable FccGuiControlEntry thrust,
                        @Nullable FccGuiControlEntry yaw,
                        @Nullable FccGuiControlEntry trim) {
        }

        /**
         * Result of resolving the operate profile: profile may be null, manual marks a hand pick,
         * hybrid marks that both layouts are populated, and reason is the text shown to the
         * player.
         */
        private record OperateProfileState(
                        @Nullable OperateProfile profile,
                        boolean manual,
                        boolean hybrid,
                        int airshipDevices,
                        int groundDevices,
                        String reason) {
        }

        /**
         * Per-wheel data for one card in the ground layout's wheel grid.
         */
        private record VehicleWheelPreview(
                        OtomobilZone zone,
                        int rpm,
                        boolean invert,
                        int deviceCount,
                        int steerSignal) {
        }

        /**
         * The ground layout's wheel list plus the steering mode label; runtimeResolved tells
         * whether the label comes from the running vehicle or is inferred from switches.
         */
        private record VehiclePreview(
                        List<VehicleWheelPreview> wheels,
                        String resolvedModeLabel,
                        boolean runtimeResolved) {
        }

        /**
         * Flight-data card: with telemetry it draws the compass and numeric rows, and with tel
         * null it draws grey "---" placeholders instead, using the NAVY theme in both cases.
         */
        private void renderHelmFlightData(GuiGraphics graphics, FccGuiSnapshot snap,
                        @Nullable FccTelemetryPacket tel, int x, int y, int w, int h) {
                boolean live = tel != null;
                graphics.fill(x, y, x + w, y + h, 0xF0182430);
                border(graphics, x, y, w, h, 0x664A6278);
                graphics.fill(x, y, x + 4, y + h, live ? 0xFF62D5FF : 0xFFFFB454);
                graphics.drawString(this.font, "Flight Data", x + 10, y + 4, 0xFF8CA1B4, false);
                String chip = live ? "LIVE" : "NO SIGNAL";
                graphics.drawString(this.font, chip, x + w - this.font.width(chip) - 6, y + 4,
                                live ? 0xFF6EE7A8 : 0xFFFFB454, false);

                FccHud.Theme theme = FccHud.Theme.NAVY;
                if (live) {
                        FccHud.drawCompass(graphics, font, x + 8, y + 15, w - 16, 12,
                                        tel.headingDeg(), theme);
                } else {
                        int compassY = y + 15;
                        graphics.fill(x + 8, compassY, x + w - 8, compassY + 12, 0xFF0E2A4D);
                        graphics.drawCenteredString(this.font, "---", x + w / 2,
                                        y + 17, 0xFF53677A);
                }

                // Speed is the magnitude of the full velocity vector, vertical part included; for
                // example a velocity of (3, 0, 4) shows as 5.0 m/s.
                double spd = live
                                ? Math.sqrt(tel.velX() * tel.velX() + tel.velY() * tel.velY()
                                                + tel.velZ() * tel.velZ())
                                : 0.0;
                int rowY = y + 31;
                // Locale.ROOT keeps a dot as the decimal separator whatever the client's locale
                // is.
                drawHelmDataRow(graphics, x + 10, rowY, "ALT",
                                live ? String.format(Locale.ROOT, "%.1f m", tel.altitude()) : "---", live);
                // The %+ flag always prints a sign, so a climb of 2 shows as "+2.0 m/s" and a sink
                // of 0.5 shows as "-0.5 m/s".
                drawHelmDataRow(graphics, x + 10, rowY + 11, "CLM",
                                live ? String.format(Locale.ROOT, "%+.1f m/s", tel.climbRate()) : "---", live);
                drawHelmDataRow(graphics, x + 10, rowY + 22, "SPD",
                                live ? String.format(Locale.ROOT, "%.1f m/s", spd) : "---", live);
                // Pitch and roll are rounded to whole signed degrees, for example "P+3° R-12°".
                drawHelmDataRow(graphics, x + 10, rowY + 33, "ATT",
                                live ? String.format(Locale.ROOT, "P%+.0f° R%+.0f°",
                                                tel.pitchDeg(), tel.rollDeg())
                                                : "---", live);

                // Sensor LEDs are drawn from the snapshot and not from telemetry, so they still
                // show sensor state while there is no signal.
                FccHud.drawSensorLeds(graphics, font, x + 10, y + h - 21,
                                snap.availableSensors().contains(SensorRequirement.GIMBAL),
                                snap.availableSensors().contains(SensorRequirement.ALTITUDE),
                                snap.availableSensors().contains(SensorRequirement.VELOCITY),
                                snap.availableSensors().contains(SensorRequirement.NAV_TABLE), theme);
                // Summed propeller thrust by axis.
                String thrustLine = "V " + airshipTelemetrySum(tel, true)
                                + "  H " + airshipTelemetrySum(tel, false);
                // The thrust summary line dims to grey when there is no live telemetry.
                graphics.drawString(this.font, thrustLine, x + 10, y + h - 11,
                                live ? 0xFFE4EEF8 : 0xFF53677A, false);
                // The tooltip covers the whole card and changes its status line depending on
                // whether telemetry is present.
                addTooltipHotspot(x, y, w, h,
                                Component.literal("Flight Data").withStyle(ChatFormatting.WHITE),
                                Component.literal(live
                                                ? "Live telemetry from the craft (5 Hz)."
                                                : "No telemetry stream. Check sensors and assembly.")
                                                .withStyle(live ? ChatFormatting.GREEN : ChatFormatting.YELLOW),
                                Component.literal("V/H: summed vertical and horizontal propeller thrust.")
                                                .withStyle(ChatFormatting.DARK_GRAY));
        }

        /**
         * One key/value row: the key is muted, and the value sits 30 px to its right, greyed when
         * not live.
         */
        private void drawHelmDataRow(GuiGraphics graphics, int x, int y, String k, String v,
                        boolean live) {
                graphics.drawString(this.font, k, x, y, 0xFF8CA1B4, false);
                graphics.drawString(this.font, v, x + 30, y, live ? 0xFFE4EEF8 : 0xFF53677A, false);
        }
}
