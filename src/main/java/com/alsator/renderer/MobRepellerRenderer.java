/*
 * Draws the mob repeller each frame from its block entity's state. The pose is turned to the
 * block's facing and scaled to pixels, then every part goes into one cutout vertex buffer through
 * RepellerMesh helpers. Fixed parts use the pose captured after scaling. Horns and knob pointers
 * push their own pivot rotation and pop it afterwards. The state, stored energy and station
 * reading decide whether the scope is lit and traced and which lamp colour shows, while the needle
 * and knob values place the needle and turn the pointers.
 */
package com.alsator.renderer;

import com.alsator.blockentity.MobRepellerBE;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;

/**
 * Renders the mob repeller entirely in code: the body, a ring of four
 * tiltable horns, the scope with its trace, two knobs, the needle and the
 * status lamp.
 * <p>
 * Coordinates are block-local pixels (8px = block centre); the pose is scaled
 * to pixels once at the start. Rotated parts (horns, knob pointers) rotate
 * about their own pivot so they stay on their mount.
 */
public class MobRepellerRenderer implements BlockEntityRenderer<MobRepellerBE> {

    // Layout constants in block pixels.
    static final double HORN_Y = 12.0;       // horn pivot height
    static final double HINGE = 1.6;
    static final double SCOPE_X = 8.0, SCOPE_Y = 7.95;
    static final double KNOB_TUNE_X = 11.25; // needle knob
    static final double KNOB_RANGE_X = 4.75; // range knob
    static final double KNOB_Y = 7.95;
    /**
     * NEEDLE_LO is the larger x, so a rising needle value moves the needle toward lower x.
     */
    static final double NEEDLE_LO = 12.55, NEEDLE_HI = 3.45; // needle sweep x range

    public MobRepellerRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(MobRepellerBE be, float pt, PoseStack ps, MultiBufferSource buf,
                       int light, int overlay) {
        MobRepellerBE.State st = be.state();
        ps.pushPose();
        // Rotate about the block centre to the facing, then scale to pixels.
        ps.translate(0.5, 0.0, 0.5);
        // The rotation comes from yRotation, so NORTH and any unlisted direction leave the model
        // unturned.
        ps.mulPose(Axis.YP.rotationDegrees(yRotation(be.facing())));
        ps.translate(-0.5, 0.0, -0.5);
        // After this scale, 16 units span one block, which is why every coordinate below is in
        // pixels.
        ps.scale(1.0f / 16f, 1.0f / 16f, 1.0f / 16f);

        // All parts share this one buffer and the PARTS texture, so each Tile picks a region of
        // that texture rather than a separate texture.
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(RepellerMesh.PARTS));
        // Captured once, this pose holds only facing and scale; rotated parts must take ps.last()
        // after their own push instead.
        var pose = ps.last();

        // ====== Body: three stacked prisms ======
        RepellerMesh.prism(vc, pose, 'y', 8, 8, 2.3, 10.0, 10.75, 12,
                RepellerMesh.Tile.BRASS, RepellerMesh.Tile.BRASS_PLATE,
                false, true, 0.0, 1.3, light, overlay);
        RepellerMesh.prism(vc, pose, 'y', 8, 8, 1.3, 10.75, 12.9, 12,
                RepellerMesh.Tile.IRON_MID, RepellerMesh.Tile.IRON_MID,
                false, true, 0.0, 1.0, light, overlay);
        RepellerMesh.prism(vc, pose, 'y', 8, 8, 1.0, 12.9, 13.5, 12,
                RepellerMesh.Tile.BRASS, RepellerMesh.Tile.TWEETER,
                false, true, 0.0, 0.0, light, overlay);

        // ====== HORN ARRAY: 4 horns at 45 + 90*i degrees ======
        // Each horn is tilted by hornTilt about its own pivot.
        float tilt = be.hornTilt;
        for (int i = 0; i < 4; i++) {
            ps.pushPose();
            ps.translate(8, 0, 8);
            // The loop gives 45, 135, 225 and 315 degrees about the block centre (8, 8), so the
            // horns point along the diagonals.
            ps.mulPose(Axis.YP.rotationDegrees(45 + 90 * i));
            ps.translate(-8, 0, -8);
            // brass mount
            RepellerMesh.box(vc, ps.last(), 7.0, 11.8, 6.4, 9.0, 12.2, 6.800000000000001,
                    RepellerMesh.Tile.BRASS, light, overlay);
            // tilt about the local X axis through (8, 12, 6.6)
            ps.pushPose();
            // The pivot sits in the middle of the mount's z range (6.4 to 6.8), so tilting swings
            // the horn while the mount drawn above stays fixed.
            ps.translate(8, HORN_Y, 6.6000000000000005);
            ps.mulPose(Axis.XP.rotationDegrees(tilt));
            ps.translate(-8, -HORN_Y, -6.6000000000000005);
            RepellerMesh.box(vc, ps.last(), 7.3, 11.3, 6.2, 8.7, 12.7, 7.0,
                    RepellerMesh.Tile.IRON_DARK, light, overlay);
            // flared bell to the tip
            RepellerMesh.horn(vc, ps.last(), 8, HORN_Y, 6.2, 3.1000000000000005, 1.1, 1.1,
                    3.3, 2.76, RepellerMesh.Tile.GREEN, RepellerMesh.Tile.HORN_MOUTH,
                    RepellerMesh.Tile.BRASS, light, overlay);
            ps.popPose();
            // Two pops match the two pushes; without both, each horn's rotation would pile onto
            // the next.
            ps.popPose();
        }

        // ====== SCOPE: housing + glass face ======
        // Lit while transmitting, or while without a station but with energy.
        boolean hasEnergy = be.energyStored() > 0;
        // With no station, the scope still lights when energy is above zero, but the trace then
        // stays flat because amp is forced to 0.
        boolean scanOrTx = st.transmitting()
                || (st == MobRepellerBE.State.NO_STATION && hasEnergy);
        // brass housing ring + shell
        RepellerMesh.prism(vc, pose, 'z', 8, 7.95, 1.5, 2.95, 3.25, 16,
                RepellerMesh.Tile.BRASS, RepellerMesh.Tile.BRASS_PLATE,
                true, false, 1.2, 0.0, light, overlay);
        RepellerMesh.prism(vc, pose, 'z', 8, 7.95, 1.2, 2.95, 3.12, 16,
                RepellerMesh.Tile.IRON_DARK, null, false, false, 0.0, 0.0, light, overlay);
        // glass face, full bright when lit
        RepellerMesh.disc(vc, pose, 'z', 8, 7.95, 1.2, 3.12, -1, 16,
                scanOrTx ? RepellerMesh.Tile.SCOPE_ON : RepellerMesh.Tile.SCOPE_OFF,
                scanOrTx ? 15728880 : light, overlay);
        if (scanOrTx) {
            // trace: frequency from the station (20 Hz if none),
            // amplitude only while transmitting
            int tenths = be.stationTenths();
            // A reading of 425 tenths gives 42.5 Hz; zero or negative falls back to 20 Hz.
            double freq = tenths > 0 ? tenths / 10.0 : 20.0;
            double amp = st.transmitting() ? be.scopeAmp : 0.0;
            // Adding 0.9 times the partial tick advances the phase smoothly between ticks, and the
            // trace uses the same full-bright light as the lit glass.
            trace(vc, pose, freq, amp, be.scopePhase + 0.9f * pt, 15728880, overlay);
        }

        // ====== KNOBS: needle and range ======
        knob(vc, ps, KNOB_TUNE_X, -135 + 270 * be.needle, light, overlay);
        knob(vc, ps, KNOB_RANGE_X, -135 + 270 * be.rangeKnob, light, overlay);
        // needle on the scale, moving from NEEDLE_LO to NEEDLE_HI
        double nx = NEEDLE_LO + (NEEDLE_HI - NEEDLE_LO) * be.needle;
        RepellerMesh.box(vc, pose, nx - 0.12, 3.55, 3.03, nx + 0.12, 5.95, 3.09,
                RepellerMesh.Tile.NEEDLE, light, overlay);
        // ====== STATUS LAMP beside the needle ======
        RepellerMesh.Tile lamp = lamp(st, hasEnergy);
        // Only LAMP_OFF takes world light; every coloured lamp is drawn full bright.
        RepellerMesh.box(vc, pose, 10.75, 1.6, 2.8, 12.25, 3.1, 3.0, lamp,
                lamp == RepellerMesh.Tile.LAMP_OFF ? light : 15728880, overlay);

        ps.popPose();
    }

    /** Status lamp colour for the given state. */
    static RepellerMesh.Tile lamp(MobRepellerBE.State st, boolean energy) {
        // As a switch expression over the enum with no default, this fails to compile if a state
        // is added without a case here.
        return switch (st) {
            case RUNNING -> RepellerMesh.Tile.LAMP_GREEN;
            case SHORT -> RepellerMesh.Tile.LAMP_AMBER;
            case NO_STATION -> energy ? RepellerMesh.Tile.LAMP_AMBER : RepellerMesh.Tile.LAMP_OFF;
            case OFF, SHED -> RepellerMesh.Tile.LAMP_RED;
            case DISABLED, PANEL_OFF -> RepellerMesh.Tile.LAMP_OFF;
        };
    }

    /** Oscilloscope: 2-6 cycles across the face at 20-65Hz, amplitude
     *  clamped to 0..1. */
    private static void trace(VertexConsumer vc, PoseStack.Pose pose, double hz,
                              double amp, double phase, int light, int overlay) {
        // Frequency maps linearly to cycle count: 20 Hz gives 2, 42.5 gives 4, 65 gives 6; values
        // outside 20 to 65 are not clamped.
        double cycles = 2.0 + 4.0 * (hz - 20.0) / 45.0;
        double amplitude = 0.96 * Math.max(0.0, Math.min(1.0, amp));
        double r = 1.2;
        double ph = Math.toRadians(phase);
        double px = 0.0, py = 0.0;
        // Twenty-five sample points give 24 segments; the first pass only stores its point, since
        // a strip needs a previous one.
        for (int i = 0; i <= 24; i++) {
            double u = -1.0 + 2.0 * i / 24.0;
            // With r*0.86 = 1.032, x runs from 9.032 down to 6.968 as u rises, keeping the trace
            // inside the 1.2-radius glass.
            double cx = SCOPE_X - u * r * 0.86;
            double cy = SCOPE_Y + Math.sin(u * Math.PI * cycles + ph) * amplitude;
            if (i > 0) RepellerMesh.strip(vc, pose, px, py, cx, cy, 3.06, 0.12,
                    RepellerMesh.Tile.TRACE, light, overlay);
            px = cx; py = cy;
        }
    }

    /** Knurled knob with a pointer rotated about its spindle. */
    private static void knob(VertexConsumer vc, PoseStack ps, double kx,
                             float rotation, int light, int overlay) {
        RepellerMesh.prism(vc, ps.last(), 'z', kx, 7.95, 0.85, 2.75, 3.25, 12,
                RepellerMesh.Tile.KNURL, RepellerMesh.Tile.BRASS_PLATE,
                true, false, 0.0, 0.0, light, overlay);
        // pointer rotated about the spindle
        ps.pushPose();
        // The pointer box runs upward from the spindle centre, so a rotation of 0 points straight
        // up and positive angles turn it about Z.
        ps.translate(kx, 7.95, 0);
        ps.mulPose(Axis.ZP.rotationDegrees(rotation));
        ps.translate(-kx, -7.95, 0);
        RepellerMesh.box(vc, ps.last(), kx - 0.11, 7.95, 2.68, kx + 0.11, 8.67, 2.75,
                RepellerMesh.Tile.POINTER, light, overlay);
        ps.popPose();
    }

    static float yRotation(Direction d) {
        return switch (d) {
            case SOUTH -> 180;
            case EAST -> -90;
            case WEST -> 90;
            default -> 0;
        };
    }

}
