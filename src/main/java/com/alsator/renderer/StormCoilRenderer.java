/*
 * Draws the coil block entity every frame from the animation and timing state on StormCoilBE.
 * render first packs that state into an Anim snapshot. It then draws the cabinet and column in a
 * pose turned with the block's facing, and the corner rods and orb in an unturned pose, all
 * through CoilMesh in 1/16 units. Last it adds camera-facing glows and bolts to an additive
 * buffer. The light pass works in the block's unturned frame, so each light helper turns
 * body-space positions by the block's quarter-turns through StormCoilStuds.turn. halo and bolt
 * each push and pop their own pose, so helper calls may run in any order.
 */
package com.alsator.renderer;

import com.alsator.block.StormCoilBlock;
import com.alsator.blockentity.StormCoilBE;
import com.alsator.client.AnimationClock;
import com.alsator.client.ponder.SceneClock;
import com.alsator.holomk3.render.HoloRenderTypes;
import com.alsator.powertrack.client.ArcEffects;
import com.alsator.security.CoilStatus;
import com.alsator.stormcoil.CoilAim;
import com.alsator.stormcoil.CoilCabinet;
import com.alsator.stormcoil.CoilForm;
import com.alsator.stormcoil.CoilGaze;
import com.alsator.stormcoil.CoilLaw;
import com.alsator.stormcoil.StormCoilStuds;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the Storm Coil.
 *
 * Built in block space (1/16 units) and scaled down, with a custom quad
 * writer (CoilMesh).
 */
public class StormCoilRenderer implements BlockEntityRenderer<StormCoilBE> {

    /**
     * Both helpers build block-atlas locations: create reads from the create namespace's block
     * textures, and own from this mod's block/storm_coil folder, so own("rod") gives
     * create_stats:block/storm_coil/rod.
     */
    private static ResourceLocation create(String p) { return ResourceLocation.fromNamespaceAndPath("create", "block/" + p); }
    private static ResourceLocation own(String p)    { return ResourceLocation.fromNamespaceAndPath("create_stats", "block/storm_coil/" + p); }

    // Atlas slots.
    static final ResourceLocation ZINC       = create("zinc_block");
    /**
     * BRASS is the general metal sprite for the feet, core, jar necks and studs, lamp housing,
     * lens frames, hubs and rod collars, even where a local variable is named zinc.
     */
    static final ResourceLocation BRASS      = create("brass_block");
    /**
     * The rod shafts use this sprite; the balls on top of the rods borrow PRIMARY instead.
     */
    static final ResourceLocation COPPER     = own("rod");
    static final ResourceLocation ELECTRODE  = own("electrode");
    /**
     * BAR_ON is the shared lit sprite: helix segments, tense shelf rails, flashing lugs, strap
     * segments, bus bands and the terminal all switch to it when active.
     */
    static final ResourceLocation BAR_ON     = own("bar_on");
    /**
     * The stud rings pick RING_ON while power is present on that side and RING_OFF otherwise.
     */
    static final ResourceLocation RING_ON    = own("ring_on");
    static final ResourceLocation RING_OFF   = own("ring_off");
    static final ResourceLocation STRAP      = own("strap");
    static final ResourceLocation TOROID     = own("toroid");
    static final ResourceLocation PRIMARY    = own("primary");
    /**
     * Swapped in for PRIMARY while the pulse is above 0.08; PRIMARY itself is also reused for the
     * rod balls and the earth-bus lugs.
     */
    static final ResourceLocation PRIMARY_HOT= own("primary_hot");
    static final ResourceLocation CORE       = own("core");
    static final ResourceLocation HELIX      = own("helix");
    static final ResourceLocation INSULATOR  = own("insulator");
    static final ResourceLocation ORB_GLASS  = own("orb_glass");
    static final ResourceLocation ORB_PLASMA = own("orb_plasma");
    static final ResourceLocation ORB_CORE   = own("orb_core");
    static final ResourceLocation FILAMENT   = own("filament");
    /**
     * Each jar picks JAR_LIT when its share of the charge is above zero, and JAR_DARK otherwise.
     */
    static final ResourceLocation JAR_LIT    = own("jar_lit");
    static final ResourceLocation JAR_DARK   = own("jar_dark");
    static final ResourceLocation JAR_FOIL   = own("jar_foil");
    static final ResourceLocation CHAIN      = own("chain");
    static final ResourceLocation GAP_WHEEL  = own("gap_wheel");
    static final ResourceLocation STORM_ON   = own("storm_on");
    static final ResourceLocation STORM_OFF  = own("storm_off");
    /**
     * The transformer windings switch to this sprite once load passes 0.02; below that they reuse
     * HELIX.
     */
    static final ResourceLocation WINDING_HOT= own("winding_hot");
    static final ResourceLocation LOAD_NEEDLE= own("load_needle");
    /**
     * The three tell sprites are indexed 0 to 2 in the same order as the booleans from targetLamps
     * and the colour rows in drawCabinetLight.
     */
    static final ResourceLocation TELL_MOBS      = own("tell_mobs");
    static final ResourceLocation TELL_TRANSFORM = own("tell_transform");
    static final ResourceLocation TELL_PLAYERS   = own("tell_players");
    static final ResourceLocation NOTCH_LAMP     = own("notch_lamp");
    /**
     * Packed ARGB tints for the notch lamps, one per CoilCabinet.Notch state; the amber pair
     * alternates for a blocked step.
     */
    private static final int NOTCH_LIT       = 0xFF9CD8FF;
    private static final int NOTCH_AMBER     = 0xFFFFB43A;
    private static final int NOTCH_AMBER_DIM = 0xFF6E5428;
    private static final int NOTCH_DARK      = 0xFF3C424C;
    /**
     * The lamp sprite is LAMP_LIT whenever the lamp is on; LAMP_OFF and LAMP_RED_DARK appear only
     * in the dark phase of RED_FLASHING, because every other state counts as on.
     */
    static final ResourceLocation LAMP_LIT    = own("security_lamp_lit");
    static final ResourceLocation LAMP_OFF    = own("security_lamp_off");
    private static final int LAMP_GREEN       = 0xFF66FF7A;
    private static final int LAMP_AMBER       = 0xFFFFB43A;
    private static final int LAMP_RED         = 0xFFFF4C3E;
    private static final int LAMP_RED_DARK    = 0xFFB0605A;

    /** Rod positions in model units. */
    private static final double[][] RODS = { {-8,-8}, {24,-8}, {24,24}, {-8,24} };
    /**
     * The ball centre sits one unit above the shaft top at 11. In model units the rods stand at -8
     * and 24, half a block outside each corner of the block. drawRods subtracts the lowering drop from
     * this height; drawRodSparks uses it as is, because sparks are drawn only with the rods fully
     * raised.
     */
    private static final double ROD_BALL_Y = 12;

    /** Default halo colour. */
    private static final int AR = 0x9C, AG = 0xD8, AB = 0xFF;

    /**
     * Strand colours by kind for filaments and their tip glows; STRAND_HELD overrides all of them
     * while the coil is held from arcing.
     */
    private static final int STRAND_TARGET = 0xFFDCF2FF;
    private static final int STRAND_SPARED = 0xFFCCB8FF;
    private static final int STRAND_PLASMA = 0xFFFF94EC;
    private static final int STRAND_HELD   = 0xFFB8B8C4;

    /**
     * The renderer keeps no state of its own; every value is read fresh from the block entity on
     * each frame.
     */
    public StormCoilRenderer(BlockEntityRendererProvider.Context ctx) {}

    /**
     * Off-screen rendering and a 128-block view distance keep the rods, arcs and feelers, which
     * reach well past the block, from vanishing when the block cell itself is culled.
     */
    @Override public boolean shouldRenderOffScreen(StormCoilBE be) { return true; }
    public int getViewDistance() { return 128; }

    /**
     * The culling box comes from the block entity, so it must cover arcs out to volley targets as
     * well as the raised rods.
     */
    @Override
    public AABB getRenderBoundingBox(StormCoilBE be) {
        return be.renderBounds();
    }

    /**
     * Order inside matters: the state is sampled once, body and rod geometry go into the two
     * cutout buffers, and only then are the additive lights drawn, with the pose stack back at its
     * entry state after each section.
     */
    @Override
    public void render(StormCoilBE be, float pt, PoseStack ps, MultiBufferSource buf, int light, int overlay) {
        // Without a level there is no clock to sample and no entities to resolve, so nothing is
        // drawn.
        if (be.getLevel() == null) return;
        // gt is the whole-tick scene time used to seed randomness and step flicker; t adds the
        // partial tick for smooth motion.
        long gt = SceneClock.now(be.getLevel());
        double t = AnimationClock.time(gt, pt);
        // The nudge offsets the height the form is built from, and later, divided by 0.07, becomes
        // Anim.nudge, so a bob of 0.07 squashes the toroid fully.
        double bob = be.motion.nudge(pt);
        CoilForm form = CoilForm.at(be.motion.height(pt) + bob);
        double duck = be.motion.duck(pt);
        double eyeY = form.eyeY(duck);
        double settle = be.motion.settle(pt);
        int rot = StormCoilBlock.turns(be.getBlockState());

        // Long.MIN_VALUE marks "never happened"; 1e9 pushes the age far past every window, so
        // zapping stays false and flood is max(0, 1 - 1e9/40) = 0.
        double zAge = be.lastZap() == Long.MIN_VALUE ? 1e9 : t - be.lastZap();
        double sinceStrike = be.lastStrike() == Long.MIN_VALUE ? 1e9 : t - be.lastStrike();
        // A zap shows for 6 units of t and fire falls linearly from 1 to 0, so zAge 3 gives fire
        // 0.5.
        boolean zapping = zAge >= 0 && zAge < 6.0;
        double fire = zapping ? 1.0 - zAge / 6.0 : 0.0;
        // Flood decays over 40 units after a strike: sinceStrike 10 gives 0.75, and 40 or more
        // gives 0.
        double flood = Math.max(0, 1.0 - sinceStrike / 40.0);

        // Aim progress counts only while the coil is winding up; at any other time the wind-up
        // chase and glow stay off.
        double aim = be.windingUp(gt) ? CoilAim.progress(t, be.aimAt()) : 0;
        double gapDeg = be.motion.gapAngle(pt);
        double gapSpeed = be.motion.gapSpeed(pt);
        // The input ring's fill is stored input over one volley's cost, capped at 1, with the
        // divisor held at least 1. For example shownIn 30 against a rate of 120 gives 0.25, and
        // the ring is tinted 0.35 + 0.65 * 0.25 = 0.5125.
        double volleyFill = be.shownIn() <= 0 ? 0 : Math.min(1.0,
                (double) be.shownIn() / Math.max(1, CoilLaw.volleyRate(be.coilStage().zapCost, be.coilStage().targets())));

        // Arrival is derived from the same arc timeline the bolts see.
        boolean[] arrived = zAge >= 0 && zAge < 12.3 ? nearestRods(be) : new boolean[RODS.length];

        // Two views of the block atlas: solid uses the no-cull cutout type so thin parts show from
        // both sides, while glassy uses the culled cutout type for jar fills and the plasma shell
        // drawn with the inside-facing calls.
        CoilMesh solid = new CoilMesh(buf.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS)), overlay);
        CoilMesh glassy = new CoilMesh(buf.getBuffer(RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS)), overlay);

        // dark is true only when neither capacitor nor bank shows any charge; it switches the orb
        // to bare glass and skips its lights.
        Anim a = new Anim(t, fire, flood, sinceStrike,
                be.shownIn() > 0, be.motion.charge(pt), be.motion.bankShown(pt),
                be.shownBank() > 0, be.primed(),
                aim, be.motion.gapSpark(pt), gapSpeed, be.heldFromArcing(),
                be.shownCapacitor() <= 0 && be.shownBank() <= 0, bob / 0.07);

        // ---- body, rotated with the block ----
        ps.pushPose();
        // The body turns about the block centre in block units first and is scaled into 1/16 units
        // last, so the model's 0..16 coordinates map onto the block after rotation.
        ps.translate(0.5, 0, 0.5);
        ps.mulPose(Axis.YP.rotationDegrees(-90f * rot));
        ps.translate(-0.5, 0, -0.5);
        ps.scale(1/16f, 1/16f, 1/16f);

        // drawColumn and drawGap take the stack because they push their own transforms; the other
        // body parts write straight into the current pose.
        drawColumn(solid, ps, form, settle, light, a, eyeY, duck);
        drawJars(solid, glassy, ps.last(), light, a);
        drawGap(solid, ps, gapDeg, light, a);
        drawMarks(solid, ps.last(), light, a);
        // Stud ring 0 shows input, dimmed by volley fill; ring 1 shows output, and is also held
        // lit during the first part of a strike's flood.
        drawStudRing(solid, ps.last(), StormCoilStuds.STUD_Z[0], be.shownIn() > 0, 0.35 + 0.65 * volleyFill, light);
        drawStudRing(solid, ps.last(), StormCoilStuds.STUD_Z[1], be.shownOut() > 0 || flood > 0.05, 1.0, light);
        CoilStatus.Lamp lamp = be.securityLamp();
        drawSecurityLamp(solid, ps.last(), lamp, t, light);
        double loadShown = be.motion.load(pt);
        // The same sampled load drives the transformer windings, the needle and the cabinet's
        // winding glow, so they always agree.
        drawTransformer(solid, ps.last(), light, loadShown);
        // The needle flutters while the orb is lit, or while input is arriving even with
        // everything dark.
        drawLoadNeedle(solid, ps.last(), light, loadShown, !a.dark() || be.shownIn() > 0, t);
        boolean[] tells = be.targetLamps();
        drawSettingsFace(solid, ps.last(), light, tells, be.heldFromArcing(), be.motion.height(pt),
                be.requestedStage(), be.blockedAt() > 0, gt);

        // arrived is indexed by rod in world order; arrivedCorners maps it onto the lug corners of
        // the turned body so the right lugs flash.
        drawEarthBus(solid, ps.last(), form, light, arrivedCorners(arrived, rot), zAge);
        ps.popPose();

        // ---- rods and orb, unrotated ----
        ps.pushPose();
        // Rods and orb skip the facing rotation: the orb is centred on the block's vertical axis,
        // and RODS and arrived are indexed in world space.
        ps.scale(1/16f, 1/16f, 1/16f);
        drawRods(solid, ps.last(), form, light, arrived, zAge);
        // The strands are sampled once and shared by the filaments in drawEye and the tip glows in
        // drawEyeLight, so both use the same directions and weights.
        List<CoilGaze.Strand> strands = be.gaze.strands(pt);
        drawEye(solid, glassy, ps.last(), form, eyeY, a, strands, gt, light);
        ps.popPose();

        // ---- lights ----
        com.mojang.blaze3d.vertex.VertexConsumer add = buf.getBuffer(HoloRenderTypes.ADDITIVE);
        // Every halo is rotated by the camera's rotation so its disc faces the viewer.
        Quaternionf camRot = Minecraft.getInstance().gameRenderer.getMainCamera().rotation();
        // The stack is back to the bare block pose here, so every light helper supplies its own
        // 1/16 scale or block-unit coordinates.
        drawGapLight(add, ps, camRot, rot, a, gt);
        drawLampLight(add, ps, camRot, rot, lamp, t);
        drawCabinetLight(add, ps, camRot, rot, loadShown, tells, be.heldFromArcing(),
                be.motion.height(pt), be.requestedStage(), be.blockedAt() > 0, gt);
        drawPrimaryGlow(add, ps, camRot, a);
        drawEyeLight(add, ps, camRot, form, eyeY, a, strands);
        drawFeelers(add, ps, be, form, t, gt, pt);

        // ---- arc light + sparks ----
        if (zapping) {
            // While zapping, a halo around the orb grows 6 units past the orb radius and fades
            // with fire.
            halo(add, ps, camRot, 8, eyeY, 8, (float) (form.orb + 6), 0.6 * fire);
            // One jagged arc per volley target, each with its own seed from its index.
            for (int i = 0; i < be.volleySize(); i++)
                drawArc(add, ps, be, form, eyeY, be.volleyTarget(i), i, gt, fire);
            drawRodSparks(add, ps, camRot, arrived, form, gt, fire);
        }
        // Streamers and corona are independent of zapping; each is gated only by its own flag.
        if (be.primed()) drawStreamers(add, ps, camRot, form, eyeY, gt, t);
        if (be.corona()) drawCorona(add, ps, camRot, form, eyeY, t);
        if (flood > 0)   halo(add, ps, camRot, 8, form.toroidY, 8, (float) (form.major + 6), 0.5 * flood);
        // Wires come last with their own buffer from PowerConnectorRenderer, drawn in the unturned
        // block pose.
        drawStudWires(be, ps, buf, light);
    }

    /**
     * One frame's animation inputs. fire and flood are 0..1 fades, and sinceStrike is the raw
     * strike age. cap and bank are the sampled stored-charge levels, windUp is aim progress, and
     * spark and speed describe the gap. held means held from arcing, dark means nothing is stored,
     * and nudge is the bob normalised by 0.07.
     */
    private record Anim(double t, double fire, double flood, double sinceStrike,
                        boolean charging, double cap, double bank, boolean banked,
                        boolean primed, double windUp, double spark, double speed,
                        boolean held, boolean dark, double nudge) {}

    /**
     * The primary's pulse takes the gap spark or 65% of wind-up, whichever is larger; spark 0.2
     * with windUp 0.5 gives 0.325.
     */
    private static double pulse(Anim a) { return Math.max(a.spark, 0.65 * a.windUp); }

    /**
     * The orb swells up to 14% at full fire and wobbles by plus or minus 6% on a sine while
     * primed.
     */
    private static double orbRadius(CoilForm f, Anim a) {
        return f.orb * (1.0 + 0.14 * a.fire + (a.primed ? 0.06 * Math.sin(a.t * 1.7) : 0));
    }

    // ---- The column: primary, feet, insulators, core, helix, toroid, orb stem ----

    private static void drawColumn(CoilMesh m, PoseStack ps, CoilForm f, double settle, int light, Anim a, double eyeY, double duck) {
        // Everything before the toroid uses this unsquashed pose; the toroid block pushes its own
        // scale and pops back before the stem.
        PoseStack.Pose pose = ps.last();
        TextureAtlasSprite rod = CoilMesh.sprite(BRASS);
        TextureAtlasSprite tor = CoilMesh.sprite(TOROID);
        double pp = pulse(a);
        boolean hot = pp > 0.08;

        // Primary winding, glowing while it pulses.
        var wind = CoilMesh.sprite(hot ? PRIMARY_HOT : PRIMARY);
        // The primary ring sits at height 11.5 with radius 7 and tube 0.7. While hot it is tinted
        // grey by 0.6 + 0.4 * pulse; when cold it gets -1 in place of a tint.
        m.torus(pose, 8, 11.5, 8, 7.0, 0.7, 32, 8, wind, light, hot ? CoilMesh.grey(0.6 + 0.4 * pp) : -1, hot);

        // Support feet under the primary.
        for (int i = 0; i < 4; i++) {
            // Four feet at 45 degrees plus quarter turns, on radius 7, so they land under the
            // primary ring.
            double ang = Math.PI / 4 + i * Math.PI / 2;
            double fx = 8 + Math.cos(ang) * 7, fz = 8 + Math.sin(ang) * 7;
            m.box(pose, fx - 0.45, 10.2, fz - 0.45, fx + 0.45, 11.4, fz + 0.45, rod, light);
        }

        // Insulator stack above the primary, shrinking with the space left
        // below the toroid.
        double coreH = Math.max(0, Math.min(5.2, f.toroidY - f.tube - 10.4 - 1.2));
        // coreH is the gap from 10.4 up to the toroid's underside less a 1.2 margin, clamped to
        // 0..5.2. For example toroidY 20 with tube 2 gives 6.4, clamped to 5.2, so crownY is 15.6.
        double crownY = 10.4 + coreH;
        // The stack is skipped when less than half a unit of room is left.
        if (coreH > 0.5) {
            var ins = CoilMesh.sprite(INSULATOR);
            // Three rings of 1.5 and two spacers of 0.35 total exactly 5.2, so scaling both by
            // coreH / 5.2 makes the stack fill coreH. For example coreH 2.6 gives rings 0.75 tall
            // and spacers 0.175 tall.
            double sc = coreH / 5.2; // scales the ring plan to short runs
            double y = 10.3;
            double[] rings = {4.4, 3.9, 3.4};
            for (int i = 0; i < rings.length; i++) {
                m.prism(pose, 8, 8, y, y + 1.5 * sc, rings[i], 16, ins, ins, light, -1, false);
                y += 1.5 * sc;
                if (i < rings.length - 1) {
                    // Each spacer overlaps its neighbours by 0.05 at both ends so no gap shows
                    // between the pieces.
                    m.prism(pose, 8, 8, y - 0.05, y + 0.35 * sc + 0.05, 2.5, 12, ins, ins, light, -1, false);
                    y += 0.35 * sc;
                }
            }
        }
        m.prism(pose, 8, 8, 10.1, f.toroidY, 2.0, 16, CoilMesh.sprite(CORE), rod, light, -1, false);
        // The secondary winding runs from just above the insulator crown to half a tube below the
        // toroid's centre line, so it shrinks as the form lowers.
        drawHelix(m, pose, crownY + 0.4, f.toroidY - f.tube * 0.5, light, a);

        // ---- The toroid, squashed about its top by the nudge ----
        double swell = (1 + 0.035 * settle + 0.07 * a.fire);
        // The ring widens 3.5% with settle and 7% at full fire, while the tube thickens only with
        // fire.
        double majorM = f.major * swell, tubeM = f.tube * (1 + 0.05 * a.fire);
        // Only a positive nudge squashes the ring; a negative one leaves it unchanged.
        double tilt = Math.max(0, a.nudge);
        ps.pushPose();
        // Scaling about the toroid's top point keeps that top fixed: at nudge 1 the ring drops to
        // 0.84 of its height and widens to 1.05.
        ps.translate(8, f.toroidY + f.tube, 8);
        ps.scale((float) (1 + 0.05 * tilt), (float) (1 - 0.16 * tilt), (float) (1 + 0.05 * tilt));
        ps.translate(-8, -(f.toroidY + f.tube), -8);
        PoseStack.Pose tp = ps.last();
        m.torus(tp, 8, f.toroidY, 8, majorM, tubeM, 32, 12, tor, light, -1, false, 8);
        // The hub disc is drawn only while duck is below 0.5.
        if (duck < 0.5) m.prism(tp, 8, 8, f.toroidY - 0.8, f.toroidY + 0.8, 2.6, 12, tor, tor, light, -1, false);
        for (int i = 0; i < 4; i++) { // cross bars from hub to ring
            double ang = Math.PI / 4 + i * Math.PI / 2;
            // Each cross bar is an axis-aligned box centred halfway out along a diagonal, towards
            // the tube's inner edge. Its half-extents come from the diagonal's cosine and sine
            // parts plus 0.4, scaled by 0.7.
            double rr = majorM - tubeM * 0.6;
            double cx = 8 + Math.cos(ang) * rr / 2, cz = 8 + Math.sin(ang) * rr / 2;
            double hx = Math.abs(Math.cos(ang)) * rr / 2 + 0.4, hz = Math.abs(Math.sin(ang)) * rr / 2 + 0.4;
            m.box(tp, cx - hx * 0.7, f.toroidY - 0.4, cz - hz * 0.7, cx + hx * 0.7, f.toroidY + 0.4, cz + hz * 0.7, tor, light);
        }
        ps.popPose();

        // Orb stem: from the toroid up to the sphere.
        double orbBottom = eyeY - orbRadius(f, a) * 0.9;
        // The stem runs from just above the toroid to 0.9 of the orb radius below the orb centre,
        // so its top hides inside the sphere. It is dropped when the orb sits too low to leave a
        // gap.
        if (orbBottom > f.toroidY + f.tube * 0.2 + 0.05)
            m.prism(pose, 8, 8, f.toroidY + f.tube * 0.2, orbBottom, f.orb * 0.55, 12, rod, rod, light, -1, false);
    }

    /** The secondary winding between crown and toroid; each segment is
     *  lit or dark according to {@link #lit}. */
    private static void drawHelix(CoilMesh m, PoseStack.Pose pose, double y0, double y1, int light, Anim a) {
        // Windings under 1.2 units tall are skipped.
        double h = y1 - y0;
        if (h < 1.2) return;
        TextureAtlasSprite cu = CoilMesh.sprite(HELIX), br = CoilMesh.sprite(BAR_ON);
        // Turns are the height over 2.6, rounded and at least 1, with 14 segments each; height 7.8
        // gives 3 turns and 42 segments.
        int turns = Math.max(1, (int) Math.round(h / 2.6));
        int segs = turns * 14;
        double cx = 8, cz = 8, rB = 3.3, rT = 2.2, xs = 0.55;
        float[][] prev = null;
        // Each step builds a rectangular cross-section spanning the outer radius 3.3 to the inner
        // radius 2.2 and 0.55 above and below the centre line. Index 4 holds the outward normal at
        // that angle. The loop runs segs + 1 times because every quad needs the previous section.
        for (int j = 0; j <= segs; j++) {
            double u = (double) j / segs, ang = 2 * Math.PI * turns * u;
            double cs = Math.cos(ang), sn = Math.sin(ang);
            double y = y0 + h * u;
            float[][] c = new float[][] {
                {(float) (cx + rB * cs), (float) (y + xs), (float) (cz + rB * sn)},
                {(float) (cx + rB * cs), (float) (y - xs), (float) (cz + rB * sn)},
                {(float) (cx + rT * cs), (float) (y - xs), (float) (cz + rT * sn)},
                {(float) (cx + rT * cs), (float) (y + xs), (float) (cz + rT * sn)},
                {(float) cs, 0, (float) sn},
            };
            // Each pair of sections yields four quads: top, outer, bottom and inner faces.
            if (prev != null) {
                // Lighting is decided per segment at its end fraction, so the chases move in steps
                // of one segment.
                boolean lit = lit(u, a);
                var sp = lit ? br : cu;
                // Each segment takes a 2-texel column, cycling every 8 segments across the
                // 16-texel width. Fixed v bands give each face its own strip: 0-3 top, 4-11 outer,
                // 12-15 bottom and 8-12 inner.
                float u1 = j % 8 * 2f, u2 = u1 + 2f;
                // The outer face normal averages both ends' radial normals; the inner face uses
                // its negation.
                float nx = (prev[4][0] + c[4][0]) / 2, nz = (prev[4][2] + c[4][2]) / 2;
                m.quad(pose, new float[][] { prev[3], c[3], c[0], prev[0] }, sp, u1, 0, u2, 3, 0, 1, 0, light, -1, lit);
                m.quad(pose, new float[][] { prev[1], c[1], c[0], prev[0] }, sp, u1, 4, u2, 11, nx, 0, nz, light, -1, lit);
                m.quad(pose, new float[][] { prev[2], c[2], c[1], prev[1] }, sp, u1, 12, u2, 15, 0, -1, 0, light, -1, lit);
                m.quad(pose, new float[][] { c[2], prev[2], prev[3], c[3] }, sp, u1, 8, u2, 12, -nx, 0, -nz, light, -1, lit);
            }
            prev = c;
        }
    }

    /** Whether the helix is lit at height fraction u: the strike burst and
     *  its downward sweep, a volley, the wind-up and charging chases, and
     *  a random flicker while primed. */
    private static boolean lit(double u, Anim a) {
        // The checks run in order and the first hit lights the segment, so a strike's burst or
        // sweep overrides every chase.
        if (a.flood > 0) {
            if (a.sinceStrike < 4) return true; // the burst before the sweep
            // The sweep band runs from the top at sinceStrike 4 (travel 1) to the bottom at 30
            // (travel 0), and is 0.24 wide. At sinceStrike 17 travel is 0.5, so u from 0.38 to
            // 0.62 is lit.
            double travel = 1 - (a.sinceStrike - 4) / 26.0; // flood sweeps top to bottom
            if (Math.abs(u - travel) < 0.12) return true;
        }
        // Fire above 0.55 means a zap younger than 2.7 units, and lights the whole winding.
        if (a.fire > 0.55) return true;
        // The modulo binds to a.t * 0.09 before the subtraction, and the +2 keeps the value
        // positive. Three bands 0.08 wide sit one third apart and climb as the phase grows,
        // repeating about every 11.1 units of t.
        if (a.windUp > 0 && (u - a.t * 0.09 % 1 + 2) % (1.0 / 3) < 0.08) return true;
        // While charging, two slower bands 0.09 wide sit half the winding apart.
        if (a.charging() && (u - a.t * 0.045 % 1 + 2) % 0.50 < 0.09) return true;
        if (a.primed) {
            // While primed, u is cut into 40 slices and hashed with t stepped every 2 units, so
            // about one slice in five flickers on and the pattern reshuffles every 2 units.
            long dice = (long) (u * 40) * 7919 + (long) (a.t / 2);
            if (Math.floorMod(dice, 5) == 0) return true;
        }
        return false;
    }

    // ---- The capacitor jars and their shelf rails ----

    private static void drawJars(CoilMesh solid, CoilMesh glassy, PoseStack.Pose pose, int light, Anim a) {
        var zinc = CoilMesh.sprite(BRASS);
        TextureAtlasSprite jarLit = CoilMesh.sprite(JAR_LIT), jarDark = CoilMesh.sprite(JAR_DARK);
        TextureAtlasSprite foil = CoilMesh.sprite(JAR_FOIL), chain = CoilMesh.sprite(CHAIN);

        for (int i = 0; i < 8; i++) {
            // The eight jars take their positions from CoilCabinet; each jar's share of the charge
            // sets its fill.
            double x = CoilCabinet.jarX(i), wy = CoilCabinet.jarY(i), wz = CoilCabinet.jarZ(i);
            double lvl = CoilCabinet.level(a.cap, i, 8);
            if (lvl > 0) { // charged: lit fill
                // Fill brightness rises from 0.22 to 1 with level, so a level of 0.5 gives 0.61.
                // Partly filled jars shimmer between 0.86 and 1.0 of that while charging, with the
                // phase offset per jar so they don't pulse together.
                double bright = 0.22 + 0.78 * lvl;
                if (lvl < 1 && a.charging) bright *= 0.86 + 0.14 * Math.sin(a.t * 1.9 + i * 2.1);
                glassy.prismInside(pose, x, wz, wy + 0.02, wy + 1.6, 1.05, 10, jarLit, jarLit, light, CoilMesh.grey(bright), true);
            } else glassy.prismInside(pose, x, wz, wy + 0.02, wy + 1.6, 1.05, 10, jarDark, jarDark, light, -1, false);
            // The foil band covers the lower 0.62 units at radius 1.09, just outside the 1.05
            // glass, so it sits visibly on the jar.
            solid.prism(pose, x, wz, wy, wy + 0.62, 1.09, 10, foil, null, light, -1, false);
            // Neck, collar, cap, terminal stud.
            solid.prism(pose, x, wz, wy + 1.6, wy + 1.8, 1.1, 10, zinc, zinc, light, -1, false);
            solid.box(pose, x - 0.11, wy + 1.8, wz - 0.11, x + 0.11, wy + 1.98, wz + 0.11, zinc, light);
            solid.sphere(pose, x, wy + 2.13, wz, 0.26, 4, 8, zinc, light, -1, false);
            // The hanging chain, links alternating orientation.
            for (int k = 0; k < 3; k++) {
                // Three links hang in a column below the collar, each 0.25 lower than the last.
                double cy = wy + 1.6 - 0.30 - k * 0.25;
                // Consecutive links swap their wide and narrow axes, so they read as interlocked.
                double cx2 = k % 2 == 0 ? 0.12 : 0.05, cz2 = k % 2 == 0 ? 0.05 : 0.12;
                solid.box(pose, x - cx2, cy - 0.13, wz - cz2, x + cx2, cy + 0.13, wz + cz2, chain, light);
            }
        }

        // Rails along the jar rows: lit while a volley sparks.
        boolean tense = (a.windUp > 0 || a.fire > 0) && a.spark > 0.5;
        // A rail lights only when wind-up or fire is active and the gap spark is past half.
        var rail = tense ? CoilMesh.sprite(BAR_ON) : zinc;
        // One rail per shelf at the height of the terminal studs (shelf plus 2.13), using the
        // matching JAR_Z entry for its z.
        for (int stud = 0; stud < CoilCabinet.SHELF_Y.length; stud++) {
            double sy = CoilCabinet.SHELF_Y[stud] + 2.13, sz = CoilCabinet.JAR_Z[stud];
            solid.box(pose, 4.9, sy - 0.08, sz - 0.08, 14.8, sy + 0.08, sz + 0.08, rail, light, -1, tense, 63);
        }
    }

    // ---- The rotary spark gap: wheel, hub and eight electrodes ----

    private static void drawGap(CoilMesh m, PoseStack ps, double angle, int light, Anim a) {
        ps.pushPose();
        // The gap wheel is centred at x 8, z 5 in the body frame.
        ps.translate(8, 0, 5);
        // Taking the angle modulo 360 before the float cast keeps precision as the accumulated
        // angle grows.
        ps.mulPose(Axis.YP.rotationDegrees((float) -(angle % 360)));
        PoseStack.Pose pose = ps.last();
        var disc = CoilMesh.sprite(GAP_WHEEL);
        var wall = CoilMesh.sprite(BRASS);
        var zinc = CoilMesh.sprite(ELECTRODE);
        double R = 2.9;
        m.disc(pose, 0, 8.4, 0, R, 16, disc, light, -1, false, true);
        m.disc(pose, 0, 8.0, 0, R, 16, disc, light, -1, false, false);
        m.prism(pose, 0, 0, 8.0, 8.4, R, 16, disc, null, light, -1, false);
        m.prism(pose, 0, 0, 8.4, 8.65, 0.7, 8, wall, wall, light, -1, false); // hub cap
        m.prism(pose, 0, 0, 7.85, 8.0, 0.35, 6, wall, null, light, -1, false); // hub boss
        // Eight electrodes 45 degrees apart reach from radius 2.6 to 3.9, past the wheel's 2.9
        // edge, and turn with it.
        for (int i = 0; i < 8; i++) {
            ps.pushPose();
            ps.mulPose(Axis.YP.rotationDegrees(360f * i / 8));
            m.box(ps.last(), 2.6, 7.93, -0.27, 3.9, 8.47, 0.27, zinc, light);
            ps.popPose();
        }
        ps.popPose();
    }

    // ---- Storm marks: ten tiles showing the bank, swept by a strike ----

    private static void drawMarks(CoilMesh m, PoseStack.Pose pose, int light, Anim a) {
        TextureAtlasSprite on = CoilMesh.sprite(STORM_ON), off = CoilMesh.sprite(STORM_OFF);
        // lit is the number of tiles the bank fills out of ten.
        int lit = CoilCabinet.lit(a.bank, 10);
        // For 8 units after a strike every tile is striking at full brightness; the front then
        // recedes over the next 32.
        double front = a.sinceStrike < 8 ? 0 : Math.min(1.0, (a.sinceStrike - 8) / 32.0);
        // sweep starts at all ten tiles and recedes to the bank level. With 3 lit and sinceStrike
        // 24, the front is 0.5 and sweep is 10 - 0.5 * 7 = 6.5, so tiles 0 to 6 still show as
        // striking. Once flood reaches 0, sweep is 0.
        double sweep = a.flood > 0 ? (10 - front * (10 - lit)) : 0;
        for (int i = 0; i < 10; i++) {
            double z = CoilCabinet.markZ(i), lvl = CoilCabinet.level(a.bank, i, 10);
            boolean striking = i < sweep;
            boolean litNow = lvl > 0 || striking;
            // Striking tiles are at full brightness during the first 8 units, then at least 0.7;
            // other tiles run from 0.3 to 1 with their own level.
            double bright = striking && a.sinceStrike < 8 ? 1.0
                    : Math.max(0.3 + 0.7 * lvl, striking ? 0.7 : 0);
            var sp = litNow ? on : off;
            int tint = litNow ? CoilMesh.grey(bright) : -1;
            // Each tile is 0.9 units along z, from 7.6 to 9.4 high, on the face at x -0.22 just
            // outside the body's low-x side.
            float zf = (float) z, f = (float) (z + 0.90);
            // The outward face of the mark.
            m.quad(pose, new float[][] {
                    {-0.22f, 7.6f, zf}, {-0.22f, 7.6f, f}, {-0.22f, 9.4f, f}, {-0.22f, 9.4f, zf},
            }, sp, 0, 0, 16, 16, -1, 0, 0, light, tint, litNow);
            m.box(pose, -0.22f, 7.6f, zf, -0.06, 9.4f, f, sp, light, tint, litNow, 15);
        }
    }

    // ---- The security lamp: housing, hood, lens and frame ----

    private static void drawSecurityLamp(CoilMesh m, PoseStack.Pose pose, CoilStatus.Lamp lamp, double t, int light) {
        if (lamp == CoilStatus.Lamp.NONE) return;
        // Only RED_FLASHING ever goes dark, during the off phase of CoilStatus.flashOn.
        boolean on = lamp != CoilStatus.Lamp.RED_FLASHING || CoilStatus.flashOn(t);
        double x = CoilCabinet.SECURITY_LAMP[0], y = CoilCabinet.SECURITY_LAMP[1], z = CoilCabinet.SECURITY_LAMP[2];
        var body = CoilMesh.sprite(BRASS);
        // The housing plate sits behind z; the hood above it reaches 0.75 forward.
        m.box(pose, x - 1.0, y - 1.0, z - 0.30, x + 1.0, y + 1.0, z, body, light);
        m.box(pose, x - 1.15, y + 1.0, z - 0.75, x + 1.15, y + 1.25, z, body, light);
        int color = !on ? LAMP_RED_DARK
                : switch (lamp) {
                    case GREEN -> LAMP_GREEN;
                    case AMBER -> LAMP_AMBER;
                    default -> LAMP_RED;
                };
        var sp = CoilMesh.sprite(on ? LAMP_LIT : LAMP_OFF);
        float x0 = (float) (x - 0.75), x1 = (float) (x + 0.75), y0 = (float) (y - 0.75), y1 = (float) (y + 0.75);
        // The lens sits 0.55 in front of z, and its frame spans back to the housing face at z -
        // 0.30.
        float lz = (float) (z - 0.55);
        // The lens.
        m.quad(pose, new float[][] { {x1, y0, lz}, {x0, y0, lz}, {x0, y1, lz}, {x1, y1, lz} },
                sp, 0, 0, 16, 16, 0, 0, -1, light, color, on);
        // The frame around the lens.
        m.box(pose, x0, y0, lz, x1, y1, z - 0.30, sp, light, color, on, 0b110011);
    }

    private static void drawLampLight(com.mojang.blaze3d.vertex.VertexConsumer add, PoseStack ps,
                                      Quaternionf camRot, int rot, CoilStatus.Lamp lamp, double t) {
        // The glow follows the same on rule as the lamp body, so it disappears in the flashing
        // lamp's off phase.
        if (lamp == CoilStatus.Lamp.NONE || (lamp == CoilStatus.Lamp.RED_FLASHING && !CoilStatus.flashOn(t))) return;
        int c = switch (lamp) {
            case GREEN -> LAMP_GREEN;
            case AMBER -> LAMP_AMBER;
            default -> LAMP_RED;
        };
        // The glow sits 0.7 in front of the lamp and is turned by rot, because the light pass runs
        // in the unturned frame.
        double[] p = StormCoilStuds.turn(rot, CoilCabinet.SECURITY_LAMP[0], CoilCabinet.SECURITY_LAMP[2] - 0.7);
        // The packed lamp colour is split into its red, green and blue bytes for the halo.
        halo(add, ps, camRot, p[0], CoilCabinet.SECURITY_LAMP[1], p[1], 2.2f, 0.42, c >> 16 & 255, c >> 8 & 255, c & 255);
    }

    // ---- The transformer: one winding per leg, hot with load ----

    private static void drawTransformer(CoilMesh m, PoseStack.Pose pose, int light, double load) {
        boolean hot = load > 0.02;
        var sp = CoilMesh.sprite(hot ? WINDING_HOT : HELIX);
        // Hot windings are tinted 0.35 + 0.65 * load; at load 0.02 or below they get -1 in place
        // of a tint.
        int tint = hot ? CoilMesh.grey(0.35 + 0.65 * load) : -1;
        // One three-coil winding on each transformer leg, at z 14.2 and radius 1.45, from height
        // 2.35 to 4.65.
        for (double lx : CoilCabinet.LEG_X)
            drawWinding(m, pose, lx, 14.2, 1.45, 0.30, 2.35, 4.65, 3, sp, light, tint, hot);
    }

    // ---- The load needle: swings with load, fluttering while warm ----

    private static void drawLoadNeedle(CoilMesh m, PoseStack.Pose pose, int light, double load, boolean warm, double t) {
        // Load 0 points the needle to -55 degrees, 0.5 straight up, and 1 to +55.
        double deg = -55 + 110 * load;
        // The flutter amplitude grows from 0.8 to 3 degrees with load, times a product of two
        // sines, so it never settles.
        if (warm) deg += (0.8 + 2.2 * load) * Math.sin(t * 2.9) * Math.cos(t * 1.3);
        double rad = Math.toRadians(deg);
        double cx = 2.0, cy = 2.45;
        // sin feeds x and cos feeds y, so 0 degrees points up from the spindle at (2, 2.45). The
        // 1.75-long needle lies in the plane z 16.17, just outside the body's high-z face.
        m.beam(pose, new double[] { cx, cy, 16.17 },
                new double[] { cx + 1.75 * Math.sin(rad), cy + 1.75 * Math.cos(rad), 16.17 },
                0.07, CoilMesh.sprite(LOAD_NEEDLE), light, -1, false);
        // The hub over the spindle.
        m.box(pose, cx - 0.17, cy - 0.17, 16.12, cx + 0.17, cy + 0.17, 16.30,
                CoilMesh.sprite(BRASS), light, -1, false, 63, 1f);
    }

    // ---- The settings face: three target tells on one rail, the height
    //      notches on the other ----

    private static void drawSettingsFace(CoilMesh m, PoseStack.Pose pose, int light, boolean[] tells,
                                         boolean held, double h, int appliedStage, boolean blocked, long gt) {
        var mobs = CoilMesh.sprite(TELL_MOBS);
        var transform = CoilMesh.sprite(TELL_TRANSFORM);
        var players = CoilMesh.sprite(TELL_PLAYERS);
        TextureAtlasSprite[] tellSprites = {mobs, transform, players};

        // The left rail: target tells, dimmed while held from arcing.
        for (int i = 0; i < tellSprites.length; i++) {
            var sp = tellSprites[i];
            boolean on = tells[i];
            // Off tells are dimmed to 0.30; on tells are 0.42 while held and otherwise get -1 in
            // place of a tint.
            int tint = !on ? CoilMesh.grey(0.30) : (held ? CoilMesh.grey(0.42) : -1);
            flankLens(m, pose, 0.6, 1.5, CoilCabinet.LAMP_Y[i], CoilCabinet.LAMP_Y[i] + 1.2, sp, light, tint, on);
        }

        // The right rail: one notch lamp per height step.
        var sprite = CoilMesh.sprite(NOTCH_LAMP);
        // Notches are numbered from 1, matching CoilCabinet.notch, so NOTCH_Y is read at n - 1.
        for (int n = 1; n <= CoilCabinet.NOTCH_Y.length; n++) {
            var notch = CoilCabinet.notch(n, h, appliedStage, blocked, gt);
            int tint = switch (notch) {
                case LIT        -> NOTCH_LIT;
                case BLOCKED_ON -> NOTCH_AMBER;
                case BLOCKED_OFF -> NOTCH_AMBER_DIM;
                case DARK       -> NOTCH_DARK;
            };
            double ny = CoilCabinet.NOTCH_Y[n - 1];
            // Only LIT and BLOCKED_ON draw at full brightness; BLOCKED_OFF is the dim phase of a
            // blocked step.
            flankLens(m, pose, 14.5, 15.4, ny, ny + 1.0, sprite,
                    light, tint, notch == CoilCabinet.Notch.LIT || notch == CoilCabinet.Notch.BLOCKED_ON);
        }
    }

    /** A lens tile on a flank face (x = 16.36), with a brass frame behind it. */
    private static void flankLens(CoilMesh m, PoseStack.Pose pose,
                           double z0, double z1, double y0, double y1,
                           net.minecraft.client.renderer.texture.TextureAtlasSprite sp, int light, int tint, boolean full) {
        // The lens quad faces +x at x 16.36, and the frame box fills the space back to 16.2.
        float fy0 = (float) y0, fy1 = (float) y1, fz0 = (float) z0, fz1 = (float) z1;
        m.quad(pose, new float[][] { {16.36f, fy0, fz1}, {16.36f, fy0, fz0}, {16.36f, fy1, fz0}, {16.36f, fy1, fz1} },
                sp, 0, 0, 16, 16, 1, 0, 0, light, tint, full);
        m.box(pose, 16.2, y0, z0, 16.36f, y1, z1, CoilMesh.sprite(BRASS), light, -1, false, 15, 1f);
    }

    private static void drawWinding(CoilMesh m, PoseStack.Pose pose, double cx, double cz,
                                    double rB, double xs, double y0, double y1, int coils,
                                    net.minecraft.client.renderer.texture.TextureAtlasSprite sp, int light, int tint, boolean full) {
        // This builds the same ribbon as drawHelix, but with a square section of radius rB plus or
        // minus xs and 12 segments per coil, using one sprite and tint for every face.
        int segs = coils * 12;
        double h = y1 - y0;
        float[][] prev = null;
        for (int j = 0; j <= segs; j++) {
            double u = (double) j / segs, ang = 2 * Math.PI * coils * u;
            double cs = Math.cos(ang), sn = Math.sin(ang);
            double y = y0 + h * u;
            float[][] c = new float[][] {
                    {(float) (cx + (rB + xs) * cs), (float) (y + xs), (float) (cz + (rB + xs) * sn)},
                    {(float) (cx + (rB + xs) * cs), (float) (y - xs), (float) (cz + (rB + xs) * sn)},
                    {(float) (cx + (rB - xs) * cs), (float) (y - xs), (float) (cz + (rB - xs) * sn)},
                    {(float) (cx + (rB - xs) * cs), (float) (y + xs), (float) (cz + (rB - xs) * sn)},
                    {(float) cs, 0, (float) sn},
            };
            if (prev != null) {
                float u1 = j % 8 * 2f, u2 = u1 + 2f;
                float nx = (prev[4][0] + c[4][0]) / 2, nz = (prev[4][2] + c[4][2]) / 2;
                m.quad(pose, new float[][] { prev[3], c[3], c[0], prev[0] }, sp, u1, 0, u2, 3, 0, 1, 0, light, tint, full);
                m.quad(pose, new float[][] { prev[1], c[1], c[0], prev[0] }, sp, u1, 4, u2, 11, nx, 0, nz, light, tint, full);
                m.quad(pose, new float[][] { prev[2], c[2], c[1], prev[1] }, sp, u1, 12, u2, 15, 0, -1, 0, light, tint, full);
                m.quad(pose, new float[][] { c[2], prev[2], prev[3], c[3] }, sp, u1, 8, u2, 12, -nx, 0, -nz, light, tint, full);
            }
            prev = c;
        }
    }

    // ---- The earth bus: a strap ring round the base, corner lugs, and a
    //      lit band running to the terminal after a strike ----

    private static void drawEarthBus(CoilMesh m, PoseStack.Pose pose, CoilForm f, int light,
                                     boolean[] arrived, double zAge) {
        // The bus needs the rods more than 0.6 raised, the same threshold drawRods uses for its
        // straps.
        if (f.rods <= 0.6) return;
        TextureAtlasSprite strap = CoilMesh.sprite(STRAP), lug = CoilMesh.sprite(PRIMARY), bar = CoilMesh.sprite(BAR_ON);
        // The strap ring runs just outside the block from -0.3 to 16.3. The two z-running sides
        // are trimmed by w at each end so they meet the x-running sides without overlap.
        double lo = -0.3, hi = 16.3, w = 0.17;
        m.box(pose, lo, 0.15, lo - w, hi, 0.75, lo + w, strap, light);
        m.box(pose, lo, 0.15, hi - w, hi, 0.75, hi + w, strap, light);
        m.box(pose, lo - w, 0.15, lo + w, lo + w, 0.75, hi - w, strap, light);
        m.box(pose, hi - w, 0.15, lo + w, hi + w, 0.75, hi - w, strap, light);
        double head = CoilCabinet.busHead(zAge);
        // The lug flash peaks at zAge 4.8 and falls to zero 1.5 units either side, so zAge 4.05
        // gives 0.5.
        double flash = Math.max(0, 1 - Math.abs(zAge - 4.8) / 1.5);
        for (int c = 0; c < 4; c++) {
            double[] p = CoilCabinet.lug(c);
            boolean on = arrived[c] && flash > 0.05;
            m.box(pose, p[0] - 0.5, 0, p[1] - 0.5, p[0] + 0.5, 0.95, p[1] + 0.5, on ? bar : lug, light, -1,
                    on, 63, 2f);
            // A band runs along a corner's bus path only while the head is strictly between its
            // start and end.
            if (arrived[c] && head > 0 && head < 1)
                drawBusBand(m, pose, CoilCabinet.busPath(c), head, light, bar);
        }
        // The terminal on the high-z edge lights if any rod was reached, tinted from 0.4 up to 1
        // with the terminal flash.
        double terminal = CoilCabinet.terminalFlash(zAge);
        boolean any = false;
        for (boolean hit : arrived) any |= hit;
        if (any && terminal > 0.05)
            m.box(pose, 9.1, 0, 16.0, 10.9, 0.95, 16.5, bar, light, CoilMesh.grey(0.4 + 0.6 * terminal), true, 62);
    }

    /** A lit band 2.5 units long at fraction head along a right-angled path. */
    private static void drawBusBand(CoilMesh m, PoseStack.Pose pose, double[][] path, double head, int light,
                                    TextureAtlasSprite sp) {
        // Paths are right-angled, so each segment's length is the sum of its x and z differences.
        double total = 0;
        for (int i = 0; i + 1 < path.length; i++)
            total += Math.abs(path[i + 1][0] - path[i][0]) + Math.abs(path[i + 1][1] - path[i][1]);
        // The band is centred on head times the total length and reaches 1.25 each way. It is
        // clipped per segment so it can wrap a corner. For segments of 4 and 6 with head 0.5 (at
        // 5), it covers 3.75..4 on the first segment and 0..2.25 on the second.
        double at = head * total;
        double walked = 0;
        for (int i = 0; i + 1 < path.length; i++) {
            double[] p0 = path[i], p1 = path[i + 1];
            double len = Math.abs(p1[0] - p0[0]) + Math.abs(p1[1] - p0[1]);
            double s0 = Math.max(0, at - 1.25 - walked);
            double s1 = Math.min(len, at + 1.25 - walked);
            if (s1 > s0) {
                // A zero-length segment gets no direction instead of dividing by zero.
                double dx = len <= 0 ? 0 : (p1[0] - p0[0]) / len;
                double dz = len <= 0 ? 0 : (p1[1] - p0[1]) / len;
                double x0 = p0[0] + dx * s0, z0 = p0[1] + dz * s0;
                double x1 = p0[0] + dx * s1, z1 = p0[1] + dz * s1;
                // The band box is padded by 0.2 on every side so it covers the strap below it.
                m.box(pose, Math.min(x0, x1) - 0.2, 0.12, Math.min(z0, z1) - 0.2,
                        Math.max(x0, x1) + 0.2, 0.78, Math.max(z0, z1) + 0.2, sp, light, -1, true, 63);
            }
            walked += len;
        }
    }

    /** Maps rods hit (unrotated) to the lug corners of the rotated body. */
    private static boolean[] arrivedCorners(boolean[] hit, int rot) {
        // Each hit rod's lug position is turned back by the body's quarter-turns, with floorMod
        // allowing negative rot. The lug found at that turned position within 1e-6 is then marked.
        // If nothing matches, no corner lights.
        boolean[] out = new boolean[4];
        for (int r = 0; r < hit.length; r++) {
            if (!hit[r]) continue;
            double[] p = CoilCabinet.lug(r);
            double[] q = StormCoilStuds.turn((4 - Math.floorMod(rot, 4)) % 4, p[0], p[1]);
            for (int c = 0; c < 4; c++) {
                double[] l = CoilCabinet.lug(c);
                if (Math.abs(l[0] - q[0]) < 1e-6 && Math.abs(l[1] - q[1]) < 1e-6) out[c] = true;
            }
        }
        return out;
    }

    private static void drawCabinetLight(com.mojang.blaze3d.vertex.VertexConsumer add, PoseStack ps,
                                         Quaternionf camRot, int rot, double load, boolean[] tells,
                                         boolean held, double h, int appliedStage, boolean blocked, long gt) {
        // A warm halo sits over each transformer leg once load passes 0.02, at strength 0.42 *
        // load.
        if (load > 0.02)
            for (double lx : CoilCabinet.LEG_X) {
                double[] p = StormCoilStuds.turn(rot, lx, 14.2);
                halo(add, ps, camRot, p[0], 3.5, p[1], 2.8f, 0.42 * load, 0xFF, 0x9A, 0x40);
            }
        int[][] c = {{0xFF, 0x9A, 0x2A}, {0x6E, 0xE0, 0x4A}, {0xFF, 0x4A, 0x46}};
        for (int i = 0; i < tells.length; i++)
            if (tells[i]) {
                // Tell glows sit just outside the flank at x 16.6 and z 1.05, the middle of the
                // lens span 0.6..1.5. They lift 0.6 to the lens centre and drop to 0.12 strength
                // while held.
                double[] p = StormCoilStuds.turn(rot, 16.6, 1.05);
                halo(add, ps, camRot, p[0], CoilCabinet.LAMP_Y[i] + 0.6, p[1], 1.1f, held ? 0.12 : 0.32, c[i][0], c[i][1], c[i][2]);
            }
        // Glow for lit notches, amber for a blocked one.
        for (int n = 1; n <= CoilCabinet.NOTCH_Y.length; n++) {
            var notch = CoilCabinet.notch(n, h, appliedStage, blocked, gt);
            if (notch == CoilCabinet.Notch.LIT || notch == CoilCabinet.Notch.BLOCKED_ON) {
                // Notch glows sit at z 14.95, the middle of the notch lens span, and lift 0.5 to
                // its centre; a blocked notch glows brighter.
                double[] p = StormCoilStuds.turn(rot, 16.6, 14.95);
                boolean block = notch == CoilCabinet.Notch.BLOCKED_ON;
                halo(add, ps, camRot, p[0], CoilCabinet.NOTCH_Y[n - 1] + 0.5, p[1], 1.0f,
                        block ? 0.40 : 0.22, block ? 0xFF : 0x9C, block ? 0xB4 : 0xD8, block ? 0x3A : 0xFF);
            }
        }
    }

    // ---- A stud ring: ten segments, lit while active ----

    private static void drawStudRing(CoilMesh m, PoseStack.Pose pose, double centreZ,
                                     boolean present, double intensity, int light) {
        // Ten boxes trace a circle of radius 1.9 in the y-z plane at x 3.9..4.4. Each box bounds
        // one chord, padded by band.
        var sp = CoilMesh.sprite(present ? RING_ON : RING_OFF);
        int tint = present ? CoilMesh.grey(intensity) : -1;
        double cy = 3.6, r = 1.9, band = 0.25, seg = 10;
        for (int i = 0; i < seg; i++) {
            double a0 = 2 * Math.PI * i / seg, a1 = 2 * Math.PI * (i + 1) / seg;
            double y0 = cy + Math.sin(a0) * r, z0 = centreZ + Math.cos(a0) * r;
            double y1 = cy + Math.sin(a1) * r, z1 = centreZ + Math.cos(a1) * r;
            m.box(pose, 3.9, Math.min(y0, y1) - band, Math.min(z0, z1) - band,
                    4.4, Math.max(y0, y1) + band, Math.max(z0, z1) + band, sp, light, tint, present, 63);
        }
    }

    // ---- Corner rods, lowered by the form, with grounding straps that
    //      light after a strike ----

    private static void drawRods(CoilMesh m, PoseStack.Pose pose, CoilForm f, int light,
                                 boolean[] hitRods, double zAge) {
        // Rods at 0.05 or less raised are not drawn at all.
        if (f.rods <= 0.05) return;
        TextureAtlasSprite copper = CoilMesh.sprite(COPPER), rod = CoilMesh.sprite(BRASS);
        TextureAtlasSprite strap = CoilMesh.sprite(STRAP), bar = CoilMesh.sprite(BAR_ON);
        // Half raised (0.5) sinks the rod by 7 units; fully raised sinks it by none.
        double drop = (1 - f.rods) * 14; // retracted rods sink below the grade
        double head = CoilCabinet.strapHead(zAge);
        for (int r = 0; r < RODS.length; r++) {
            double dx = RODS[r][0], dz = RODS[r][1];
            // The shaft starts 6 units below the block's base, so a partly lowered rod still looks
            // anchored in the ground.
            m.box(pose, dx - 0.9, -6 - drop, dz - 0.9, dx + 0.9, 11 - drop, dz + 0.9, copper, light);
            m.sphere(pose, dx, ROD_BALL_Y - drop, dz, 1.5, 6, 10, CoilMesh.sprite(PRIMARY), light, -1, false);
            m.box(pose, dx - 1.2, 1.2 - drop, dz - 1.2, dx + 1.2, 2.6 - drop, dz + 1.2, rod, light);
            // Grounding strap from the lug to the rod, in four segments.
            if (f.rods > 0.6) {
                double ax = CoilCabinet.lug(r)[0], az = CoilCabinet.lug(r)[1];
                for (int k = 0; k < 4; k++) {
                    double t0 = k / 4.0, t1 = (k + 1) / 4.0;
                    double x0 = ax + (dx - ax) * t0, z0 = az + (dz - az) * t0;
                    double x1 = ax + (dx - ax) * t1, z1 = az + (dz - az) * t1;
                    // The strap is cut into quarters with midpoints at 0.125, 0.375, 0.625 and
                    // 0.875. For a hit rod all quarters light during the first 1.5 units. After
                    // that, until 5.3, only quarters within 0.3 of the strap head light.
                    boolean on = hitRods[r] && zAge < 5.3 && (zAge < 1.5 || Math.abs((t0 + t1) / 2 - head) < 0.3);
                    m.box(pose, Math.min(x0, x1) - 0.35, 0.05, Math.min(z0, z1) - 0.35,
                            Math.max(x0, x1) + 0.35, 0.45, Math.max(z0, z1) + 0.35,
                            on ? bar : strap, light, -1, on, 63);
                }
            }
        }
    }

    /**
     * Each volley target picks the rod nearest to it in x and z, comparing squared distances after
     * scaling the target's block-relative position into model units. Ties go to the lower rod
     * index because the comparison is strict. Duplicate picks just set the same flag again.
     */
    private static boolean[] nearestRods(StormCoilBE be) {
        boolean[] out = new boolean[RODS.length];
        for (int i = 0; i < be.volleySize(); i++) {
            Vec3 tp = be.volleyTarget(i);
            int best = 0; double bd = Double.MAX_VALUE;
            for (int r = 0; r < RODS.length; r++) {
                double dx = tp.x * 16 - RODS[r][0], dz = tp.z * 16 - RODS[r][1];
                double d = dx * dx + dz * dz;
                if (d < bd) { bd = d; best = r; }
            }
            out[best] = true;
        }
        return out;
    }

    // ---- The orb: glass shell when dark, otherwise plasma, bright core
    //      and filaments to the gaze strands ----

    private static void drawEye(CoilMesh solid, CoilMesh glassy, PoseStack.Pose pose, CoilForm f, double eyeY,
                                Anim a, List<CoilGaze.Strand> strands, long gt, int light) {
        double R = orbRadius(f, a);
        // A dormant orb shows only its glass shell and returns, so no core or filaments are drawn.
        if (a.dark) { // dormant: nothing but the glass shell
            solid.sphere(pose, 8, eyeY, 8, R, 8, 16, CoilMesh.sprite(ORB_GLASS), light, -1, false);
            return;
        }
        // Plasma brightness follows the stored charge.
        double brightness = a.fire > 0 ? 1.0 : 0.55 + 0.45 * Math.max(a.cap, a.banked ? 1 : 0);
        glassy.sphereInside(pose, 8, eyeY, 8, R, 8, 16, CoilMesh.sprite(ORB_PLASMA), light, CoilMesh.grey(brightness), true);

        // The core is at least 0.55 or 21% of the orb radius, grown 35% by wind-up and 45% by
        // fire; R 4 at full wind-up gives 0.84 * 1.35 = 1.134.
        double cr = Math.max(0.55, R * 0.21) * (1.0 + 0.35 * a.windUp + 0.45 * a.fire);
        solid.sphere(pose, 8, eyeY, 8, cr, 4, 8, CoilMesh.sprite(ORB_CORE), light, -1, true);

        var fil = CoilMesh.sprite(FILAMENT);
        double filR = R / 3.0;
        for (CoilGaze.Strand s : strands) {
            // Strands of weight 0.02 or less are skipped here, and their tip glows are skipped in
            // drawEyeLight too.
            if (s.weight() <= 0.02) continue;
            double radius;
            int color;
            double amp;
            switch (s.kind()) {
                case TARGET -> { radius = filR * (s.aimed() ? 0.36 : 0.27); color = STRAND_TARGET; amp = 0.05; }
                case SPARED -> { radius = filR * 0.14; color = STRAND_SPARED; amp = 0.10; }
                default     -> { radius = filR * 0.18; color = STRAND_PLASMA; amp = 0.13; }
            }
            double[][] path = strandPath(eyeY, R, cr, s, amp, gt);
            int tint = a.held ? STRAND_HELD : color;
            for (int i = 0; i + 1 < path.length; i++)
                solid.beam(pose, path[i], path[i + 1], radius * (i == path.length - 2 ? 0.8 : 1.0), fil, light, tint, true);
        }
    }

    /** A strand from the core outward along the strand's direction,
     *  jittered sideways at its inner joints. */
    private static double[][] strandPath(double eyeY, double R, double cr, CoilGaze.Strand s,
                                         double amp, long gt) {
        double ux = s.x(), uy = s.y(), uz = s.z();
        // p is a horizontal vector perpendicular to the strand. When the strand is near vertical
        // that vector would shrink towards zero, so the x axis is used instead. q is the cross
        // product of the strand direction and p, giving a second sideways axis.
        double[] p = Math.abs(uy) < 0.9 ? new double[] {-uz, 0, ux} : new double[] {1, 0, 0};
        double ln = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
        p[0] /= ln; p[1] /= ln; p[2] /= ln;
        double qx = uy * p[2] - uz * p[1], qy = uz * p[0] - ux * p[2], qz = ux * p[1] - uy * p[0];
        // The seed changes every 2 ticks, so the jitter holds still between those steps instead of
        // changing every frame.
        Random rng = new Random(s.seed() * 92821L + gt / 2);
        // The strand starts inside the core at 0.9 of its radius and reaches towards 0.94 of the
        // orb radius in proportion to its weight.
        double in = cr * 0.9, out = in + (R * 0.94 - in) * s.weight();
        double[] fracs = {0, 0.4, 0.72, 1.0};
        double[][] path = new double[fracs.length][];
        for (int i = 0; i < fracs.length; i++) {
            double d = in + (out - in) * fracs[i];
            // The end joints get no jitter so they stay pinned to the core and the tip, but two
            // random draws are still taken for them.
            double w = i == 0 || i == fracs.length - 1 ? 0 : amp * R;
            double ga = (rng.nextDouble() * 2 - 1) * w, gb = (rng.nextDouble() * 2 - 1) * w;
            path[i] = new double[] {
                    8 + ux * d + p[0] * ga + qx * gb,
                    eyeY + uy * d + p[1] * ga + qy * gb,
                    8 + uz * d + p[2] * ga + qz * gb,
            };
        }
        return path;
    }

    // ---- The spark gap: glow and a bolt at each electrode while it
    //      sparks, and a faint ring while the wheel spins fast ----

    private static void drawGapLight(com.mojang.blaze3d.vertex.VertexConsumer add, PoseStack ps,
                                     Quaternionf camRot, int rot, Anim a, long gt) {
        // Each electrode side gets a glow in the band between the tip and a point 0.35 inward, at
        // the wheel's mid-height of 8.2.
        if (a.spark > 0.02) {
            for (int side = 0; side < 2; side++) {
                double ex = CoilCabinet.ELECTRODE_X[side];
                double ex2 = side == 0 ? ex + 0.35 : ex - 0.35; // the band, between the tips
                double[] mid = StormCoilStuds.turn(rot, (ex + ex2) / 2, 5.0);
                halo(add, ps, camRot, mid[0], 8.2, mid[1], (float) (0.9 + 1.4 * a.spark), 0.95 * a.spark, 0xD8, 0xF0, 0xFF);
                // Bolts appear only above half spark, converted to block units, with a seed that
                // changes every tick.
                if (a.spark > 0.5) {
                    double[] lo = StormCoilStuds.turn(rot, ex, 5.0);
                    double[] hi = StormCoilStuds.turn(rot, ex2, 5.0);
                    bolt(add, ps, new Vec3(lo[0] / 16, 0.5125, lo[1] / 16), new Vec3(hi[0] / 16, 0.5145, hi[1] / 16), (int) (gt * 7 + side), 0, (float) a.spark);
                }
            }
        }
        // The ring fades in linearly above speed 0.7, so speed 0.85 gives half strength. Its 16
        // glows sit at radius 3.9, the electrode tips' outer reach.
        if (a.speed > 0.7) { // spinning fast: a faint ring of glows
            double[] mid = StormCoilStuds.turn(rot, 8, 5);
            double amt = (a.speed - 0.7) / 0.3;
            for (int i = 0; i < 16; i++) {
                double ang = 2 * Math.PI * i / 16;
                halo(add, ps, camRot, mid[0] + Math.cos(ang) * 3.9, 8.2, mid[1] + Math.sin(ang) * 3.9, 0.55f, 0.16 * amt, 0xC8, 0xD8, 0xF0);
            }
        }
    }

    // ---- Glow around the primary while it pulses ----

    private static void drawPrimaryGlow(com.mojang.blaze3d.vertex.VertexConsumer add, PoseStack ps,
                                        Quaternionf camRot, Anim a) {
        double pp = pulse(a);
        if (pp <= 0.05) return;
        // Eight glows, offset 22.5 degrees from the feet, sit on the primary's radius of 7 at
        // height 11.5.
        for (int i = 0; i < 8; i++) {
            double ang = Math.PI / 8 + i * Math.PI / 4;
            halo(add, ps, camRot, 8 + Math.cos(ang) * 7, 11.5, 8 + Math.sin(ang) * 7, 2.2f, 0.24 * pp);
        }
    }

    // ---- Glows ----

    private static void drawEyeLight(com.mojang.blaze3d.vertex.VertexConsumer add, PoseStack ps,
                                     Quaternionf camRot, CoilForm f, double eyeY, Anim a,
                                     List<CoilGaze.Strand> strands) {
        if (a.dark) return;
        double R = orbRadius(f, a);
        // The orb halo uses the same brightness rule as the plasma in drawEye, scaled to 0.22.
        halo(add, ps, camRot, 8, eyeY, 8, (float) (R * 1.7),
                0.22 * (a.fire > 0 ? 1.0 : 0.55 + 0.45 * Math.max(a.cap, a.banked ? 1 : 0)), 0xC8, 0x8C, 0xFF);
        // Highlight on the glass, placed relative to the camera.
        Vector3f r = new Vector3f(0, 1, 0).rotate(camRot);
        Vector3f u = new Vector3f(-1, 0, 0).rotate(camRot);
        Vector3f fw = new Vector3f(0, 0, 1).rotate(camRot);
        double bx = 8 + R * (r.x * 0.42 + u.x * 0.38 + fw.x * 0.80);
        double by = eyeY + R * (r.y * 0.42 + u.y * 0.38 + fw.y * 0.80);
        double bz = 8 + R * (r.z * 0.42 + u.z * 0.38 + fw.z * 0.80);
        halo(add, ps, camRot, bx, by, bz, (float) (R * 0.32), 0.45, 0xFF, 0xFF, 0xFF);
        halo(add, ps, camRot, bx, by, bz, (float) (R * 0.12), 0.85, 0xFF, 0xFF, 0xFF);

        // A glow at each strand's tip.
        double filR = R / 3.0;
        for (CoilGaze.Strand s : strands) {
            if (s.weight() <= 0.02) continue;
            // The tip distance follows strandPath's outer end: weight 1 gives 0.94 of the radius.
            double d = R * (0.20 + 0.74 * s.weight());
            boolean ch = s.kind() == CoilGaze.Kind.TARGET;
            // Held strands glow grey; otherwise targets and other kinds get their own red and
            // green mix.
            int c1 = a.held ? 0xC0 : (ch ? 0xC8 : 0xF0);
            int c2 = a.held ? 0xC0 : (ch ? 0xE8 : 0xB0);
            halo(add, ps, camRot, 8 + s.x() * d, eyeY + s.y() * d, 8 + s.z() * d,
                    (float) (filR * (ch ? 0.75 : 0.50)), 0.55 * s.weight(), c1, c2, 0xFF);
        }
    }

    // ---- Feelers: bolts reaching from the toroid toward the aimed
    //      entities while winding up, fading out after the aim drops ----

    private static void drawFeelers(com.mojang.blaze3d.vertex.VertexConsumer add, PoseStack ps,
                                    StormCoilBE be, CoilForm f, double t, long gt, float pt) {
        // A feeler either grows during wind-up or shrinks during the 5 units after the aim is
        // dropped, using the ids saved for that case.
        double progress;
        int[] ids;
        if (be.windingUp(gt)) {
            double p = CoilAim.progress(t, be.aimAt());
            // Ease-out makes the growth fast at first: p 0.5 gives 0.75.
            progress = 1 - (1 - p) * (1 - p); // ease-out
            ids = be.aimIds();
        } else if (be.aimDroppedAt() != Long.MIN_VALUE && t - be.aimDroppedAt() >= 0 && t - be.aimDroppedAt() < 5.0) {
            progress = 1 - (t - be.aimDroppedAt()) / 5.0;
            ids = be.droppedAimIds();
        } else return;
        if (progress <= 0.02) return;
        BlockPos bp = be.getBlockPos();
        for (int i = 0; i < ids.length; i++) {
            // Ids that no longer resolve to a living entity are skipped.
            LivingEntity ent = be.resolve(ids[i]);
            if (ent == null) continue;
            // Each feeler aims at the entity's interpolated mid-height, expressed relative to the
            // block's origin in block units.
            Vec3 tp = ent.getPosition(pt).add(0, ent.getBbHeight() / 2, 0);
            Vec3 rel = new Vec3(tp.x - bp.getX(), tp.y - bp.getY(), tp.z - bp.getZ());
            double ang = Math.atan2(rel.z - 0.5, rel.x - 0.5);
            // Each feeler starts on the outer rim of the toroid, facing the entity, in block
            // units.
            double cr = (f.major + f.tube * 0.85) / 16;
            Vec3 start = new Vec3(0.5 + Math.cos(ang) * cr, (f.toroidY + f.tube * 0.2) / 16, 0.5 + Math.sin(ang) * cr);
            Vec3 diff = rel.subtract(start);
            double len = diff.length();
            if (len < 0.3) continue;
            // A feeler reaches a third of the way at full progress; an entity 6 blocks away gets a
            // feeler 2 blocks long.
            double want = len / 3.0 * progress;
            Vec3 dir = diff.scale(1.0 / len);
            // Seeded per entity and per 2-tick step, so each feeler's shape holds between steps.
            Random rng = new Random(ids[i] * 7919L + gt / 2);
            Vec3 prev = start, hold = start;
            // Four joints, each jittered by up to 0.06 + 0.05 * want, except the tip, which is
            // held within 0.04.
            for (int j = 1; j <= 4; j++) {
                double u = (double) j / 4;
                Vec3 pos = start.add(dir.scale(want * u)).add(
                        (rng.nextDouble() - 0.5) * 2 * (j == 4 ? 0.04 : 0.06 + 0.05 * want),
                        (rng.nextDouble() - 0.5) * 2 * (j == 4 ? 0.04 : 0.06 + 0.05 * want),
                        (rng.nextDouble() - 0.5) * 2 * (j == 4 ? 0.04 : 0.06 + 0.05 * want));
                bolt(add, ps, prev, pos, (int) (ids[i] * 31 + gt / 2 + j), 0, (float) (0.45 + 0.4 * progress));
                prev = pos;
                if (j == 2) hold = pos;
            }
            // A side branch off the second joint.
            Vec3 side = new Vec3(rng.nextDouble() - 0.5, 0.3 + rng.nextDouble() * 0.4, rng.nextDouble() - 0.5).normalize();
            Vec3 tip = hold.add(dir.scale(want * 0.18)).add(side.scale(want * 0.22));
            bolt(add, ps, hold, tip, (int) (ids[i] * 17 + gt), 0, (float) (0.30 * progress));
        }
    }

    // ---- Rod sparks: glow and short bolts at the ball of each rod
    //      nearest a volley target ----

    private static void drawRodSparks(com.mojang.blaze3d.vertex.VertexConsumer add, PoseStack ps,
                                      Quaternionf camRot, boolean[] phase, CoilForm f, long gt, double fire) {
        // Sparks need the rods fully raised, which is why the unlowered ball height can be used
        // here.
        if (f.rods < 0.99) return; // only with the rods fully raised
        for (int r = 0; r < RODS.length; r++) {
            if (!phase[r]) continue;
            double rx = RODS[r][0], rz = RODS[r][1];
            halo(add, ps, camRot, rx, ROD_BALL_Y, rz, (float) (2.0 + 2.5 * fire), 0.9 * fire);
            // A new random set for each rod on every tick.
            Random rng = new Random(r * 131L + gt);
            // The ball at 12 model units is 0.75 in block units.
            Vec3 ball = new Vec3(rx / 16, 0.75, rz / 16);
            for (int j = 0; j < 3; j++) {
                // Spark directions always point into the upper half, and each bolt runs from 0.09
                // out to between 0.28 and 0.40 blocks from the ball's centre.
                Vec3 dir = new Vec3(rng.nextDouble() - 0.5, rng.nextDouble() * 0.8, rng.nextDouble() - 0.5).normalize();
                bolt(add, ps, ball.add(dir.scale(0.09)), ball.add(dir.scale(0.28 + 0.12 * rng.nextDouble())),
                        (int) (gt * 3 + j + r * 11), 0, (float) (0.8 * fire));
            }
        }
    }

    // ---- Arcs: orb edge to target, jagged, with forks ----

    private static void drawArc(com.mojang.blaze3d.vertex.VertexConsumer add,
                                PoseStack ps, StormCoilBE be, CoilForm f, double eyeY,
                                Vec3 target, int shot, long gt, double fade) {
        Vec3 eye = new Vec3(0.5, eyeY / 16, 0.5);
        Vec3 away = target.subtract(eye);
        double len = away.length();
        if (len < 1e-6) return;
        // The arc leaves from the unswollen orb surface on the line towards the target, which is
        // block-relative like the eye.
        Vec3 from = eye.add(away.scale(f.orb / 16 / len));
        Vec3 to = target;
        Vec3 seg = to.subtract(from);
        double L = seg.length();
        // Arcs shorter than 0.2 blocks are skipped.
        if (L < 0.2) return;

        // Segment count is the length times 1.2, clamped to 3..18: 1 block gives 3, 5 gives 6 and
        // 20 gives 18.
        int segs = Math.max(3, (int) Math.min(18, L * 1.2));
        // The seed mixes the zap, the shot index and the ticks since the zap, so the arc changes
        // shape every tick but is identical across frames within a tick.
        Random rng = new Random(be.lastZap() * 7919L + shot * 104729L + (gt - be.lastZap()));
        Vec3[] pts = new Vec3[segs + 1];
        // Jitter grows with length and follows a sine envelope that is zero at both ends, so the
        // arc always meets the orb and the target.
        double jig = 0.12 + 0.02 * L;
        for (int i = 0; i <= segs; i++) {
            double u = (double) i / segs;
            double w = i == 0 || i == segs ? 0 : jig * Math.sin(Math.PI * u);
            pts[i] = from.add(seg.scale(u)).add(
                    (rng.nextDouble() - 0.5) * 2 * w,
                    (rng.nextDouble() - 0.5) * 2 * w,
                    (rng.nextDouble() - 0.5) * 2 * w);
        }
        float taper = (float) Math.max(0, Math.min(1, fade));
        // Per-arc base seed; fork bolts offset it by 500 and up, so they don't share the main
        // path's seeds.
        int base = (int) (be.lastZap() * 31L + shot * 977);
        for (int i = 0; i < segs; i++) {
            bolt(add, ps, pts[i], pts[i + 1], base + i, (int) (gt - be.lastZap()), taper);
        }
        // Forks.
        int forks = L > 3 ? 2 : 1;
        for (int f2 = 0; f2 < forks; f2++) {
            // Forks branch from the first two thirds of the path; the max(1, ...) keeps the bound
            // positive, so with 3 segments the fork starts at point 1 or 2.
            Vec3 origin = pts[1 + rng.nextInt(Math.max(1, segs * 2 / 3))];
            Vec3 fork = new Vec3(rng.nextDouble() - 0.5, rng.nextDouble() - 0.3, rng.nextDouble() - 0.5).normalize();
            // The fork tip runs 12% of the arc length forward, plus 12 to 22% of it along a random
            // direction.
            Vec3 tip = origin.add(seg.normalize().scale(L * 0.12).add(fork.scale(L * (0.12 + 0.1 * rng.nextDouble()))));
            Vec3 mid = origin.add(tip.subtract(origin).scale(0.5)).add(fork.scale(0.08));
            bolt(add, ps, origin, mid, base + 500 + f2 * 2, (int) (gt - be.lastZap()), taper * 0.7f);
            bolt(add, ps, mid, tip, base + 501 + f2 * 2, (int) (gt - be.lastZap()), taper * 0.45f);
        }
    }

    /**
     * The pose moves to a so ArcEffects receives the bolt as a vector from its start; the push and
     * pop leave the caller's pose unchanged.
     */
    private static void bolt(com.mojang.blaze3d.vertex.VertexConsumer add, PoseStack ps,
                             Vec3 a, Vec3 b, int seed, int age, float brightness) {
        ps.pushPose();
        ps.translate(a.x, a.y, a.z);
        ArcEffects.bolt(ps.last().pose(), add, b.subtract(a), seed, age, brightness);
        ps.popPose();
    }

    // ---- Streamers: short bolts off the top of the orb while primed ----

    private static void drawStreamers(com.mojang.blaze3d.vertex.VertexConsumer add, PoseStack ps,
                                      Quaternionf camRot, CoilForm f, double eyeY, long gt, double t) {
        // The pattern reshuffles every 2 ticks.
        Random rng = new Random(gt / 2 * 6151);
        // Taller forms get more streamers: three, plus the height rounded.
        int n = 3 + (int) Math.round(f.height);
        for (int i = 0; i < n; i++) {
            double ang = rng.nextDouble() * Math.PI * 2;
            double rr = f.orb * 0.55 / 16;
            // Roots lie on a ring of 0.55 orb radius, 0.8 orb radius above the centre, in block
            // units.
            Vec3 root = new Vec3(0.5 + Math.cos(ang) * rr, (eyeY + f.orb * 0.8) / 16, 0.5 + Math.sin(ang) * rr);
            double reach = 0.5 + rng.nextDouble() * (0.6 + 0.25 * f.height);
            // Each streamer climbs reach blocks and leans outward by 0.35 of that.
            Vec3 tip = root.add(Math.cos(ang) * reach * 0.35, reach, Math.sin(ang) * reach * 0.35);
            Vec3 mid = root.add(tip.subtract(root).scale(0.5)).add((rng.nextDouble() - 0.5) * 0.2, 0, (rng.nextDouble() - 0.5) * 0.2);
            bolt(add, ps, root, mid, (int) (gt * 13 + i * 2), 0, 0.85f);
            bolt(add, ps, mid, tip, (int) (gt * 13 + i * 2 + 1), 0, 0.55f);
        }
        // The orb halo pulses between 0.2 and 0.6.
        double pulse = 0.4 + 0.2 * Math.sin(t * 1.3);
        halo(add, ps, camRot, 8, eyeY, 8, (float) (f.orb + 4), pulse);
    }

    // ---- Corona: creeping wisps round the ring ----

    private static void drawCorona(com.mojang.blaze3d.vertex.VertexConsumer add, PoseStack ps,
                                   Quaternionf camRot, CoilForm f, double eyeY, double t) {
        for (int i = 0; i < 10; i++) {
            // Ten wisps; even ones creep one way and odd ones the other, at 0.013 radians per unit
            // of t.
            double ang = i * Math.PI * 2 / 10 + t * 0.013 * (i % 2 == 0 ? 1 : -1);
            // The product of two sines keeps breathe in 0..1, so wisp size runs from 1.4 to 2.2
            // and strength from 0.25 to 0.65.
            double breathe = 0.5 + 0.5 * Math.sin(t * 0.9 + i * 2.3) * Math.sin(t * 0.37 + i);
            double rr = f.major + f.tube * 0.6;
            halo(add, ps, camRot, 8 + Math.cos(ang) * rr, f.toroidY + f.tube * 0.7, 8 + Math.sin(ang) * rr,
                    (float) (1.4 + 0.8 * breathe), 0.25 + 0.4 * breathe);
        }
        // A steady halo 2 units past the orb radius sits under the wisps.
        halo(add, ps, camRot, 8, eyeY, 8, (float) (f.orb + 2), 0.5);
    }

    // ---- Light helpers: camera-facing discs in block units (1/16),
    //      fading from the centre outwards ----

    private static void halo(com.mojang.blaze3d.vertex.VertexConsumer add, PoseStack ps,
                             Quaternionf camRot, double x, double y, double z, float r, double a) {
        // Without a colour, halos use the default components AR, AG and AB.
        halo(add, ps, camRot, x, y, z, r, a, AR, AG, AB);
    }

    private static void halo(com.mojang.blaze3d.vertex.VertexConsumer add, PoseStack ps,
                             Quaternionf camRot, double x, double y, double z, float r, double a,
                             int red, int green, int blue) {
        // Positions arrive in 1/16 units, so the pose is scaled before translating. It is then
        // rotated by the camera so the disc faces the viewer.
        ps.pushPose();
        ps.scale(1 / 16f, 1 / 16f, 1 / 16f);
        ps.translate(x, y, z);
        ps.mulPose(camRot);
        Matrix4f m = ps.last().pose();
        // Strength is clamped to 0..1 before conversion: 1.3 gives 255 and 0.5 gives 127.
        int alpha = (int) (255 * Math.max(0, Math.min(1, a)));
        int seg = 16;
        for (int i = 0; i < seg; i++) {
            double ang0 = 2 * Math.PI * i / seg, ang1 = 2 * Math.PI * (i + 1) / seg;
            // Each of the 16 wedges is sent as a quad with the centre vertex repeated, making a
            // triangle. The centre carries the alpha and the rim carries zero, which gives the
            // radial fade.
            add.addVertex(m, 0, 0, 0).setColor(red, green, blue, alpha);
            add.addVertex(m, (float) (Math.cos(ang0) * r), (float) (Math.sin(ang0) * r), 0).setColor(red, green, blue, 0);
            add.addVertex(m, (float) (Math.cos(ang1) * r), (float) (Math.sin(ang1) * r), 0).setColor(red, green, blue, 0);
            add.addVertex(m, 0, 0, 0).setColor(red, green, blue, alpha);
        }
        ps.popPose();
    }

    // ---- Cables from the two studs to their linked connectors ----

    private static void drawStudWires(StormCoilBE be, PoseStack ps,
                                      MultiBufferSource buf, int light) {
        // Nothing is drawn unless the block entity reports at least one wire on its studs.
        if (be.wiresOnStuds() <= 0) return;
        int rot = StormCoilBlock.turns(be.getBlockState());
        var add = PowerConnectorRenderer.wireBuffer(buf);
        Matrix4f m = ps.last().pose();
        BlockPos me = be.getBlockPos();
        for (int side = 0; side < 2; side++) {
            // Each stud's anchor is computed for the block's current quarter-turns.
            double[] st = StormCoilStuds.anchor(rot, side);
            for (StormCoilBE.StudLink link : be.studLinks(side)) {
                Vec3 ap = PowerConnectorRenderer.attachPoint(be.getLevel(), link.to(), me);
                // The cable end is the linked block's position relative to this one, plus its
                // attach-point offset within that block.
                float tx = (float) (link.to().getX() - me.getX() + ap.x);
                float ty = (float) (link.to().getY() - me.getY() + ap.y);
                float tz = (float) (link.to().getZ() - me.getZ() + ap.z);
                PowerConnectorRenderer.drawCable(add, m, be.getLevel(), me, link.to(),
                        (float) st[0], (float) st[1], (float) st[2], tx, ty, tz, light, link.tier());
            }
        }
    }
}
