package com.alsator.renderer;

import com.alsator.block.CableBlock;
import com.alsator.blockentity.CableBE;
import com.alsator.client.AnimationClock;
import com.alsator.power.BoreLinks;
import com.alsator.power.CableLinks;
import com.alsator.power.CableTier;
import com.alsator.renderer.CableProfile.Band;
import com.alsator.renderer.CableProfile.Grade;
import com.alsator.renderer.CableProfile.Part;
import com.alsator.renderer.CableProfile.Region;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Draws every present face of a cable block from its blockstate: the face runs with their end
 * caps and fittings, the strands into devices, and the gland rings where the cable is bored
 * through a device. The jacket is tinted with the dye colour and brightens with the load.
 */
public class CableRenderer implements BlockEntityRenderer<CableBE> {

    /**
     * Converts sixteenths to block units: box widths and depths come in sixteenths and are scaled
     * by this, while along-axis coordinates are already 0..1 block units.
     */
    private static final float PX = 1 / 16f;
    private static final float STRAND_PX = 0.25f;        // strand half-thickness, 16ths
    private static final float STRAND_SPREAD_PX = 0.65f; // spacing between the strands, 16ths
    private static final float GLAND = 0.046875f;        // gland collar length, block units
    private static final float GLAND_HALF_PX = 1.5f;     // smallest gland collar half-width, 16ths
    /**
     * Arm.end backs a stranded run off by at most this much; with reach 0.3 on a positive arm the
     * run stops at 1.3 − 0.1875 = 1.1125, and with reach 0.15 it stops at the cube edge.
     */
    private static final float STRAND_MAX = 0.1875f;     // furthest a gland backs off from the device plane
    /** One texture atlas per tier ({@code textures/block/<atlas>.png}, named by {@link CableProfile#of}). */
    private static final Map<CableTier, ResourceLocation> ATLASES = new EnumMap<>(CableTier.class);
    static {
        // Every tier gets an entry at class load, so render's lookup by tier always finds an
        // atlas.
        for (CableTier t : CableTier.values())
            ATLASES.put(t, ResourceLocation.fromNamespaceAndPath("create_stats",
                    "textures/block/" + CableProfile.of(t).atlas() + ".png"));
    }

    /** How one direction ends on the face. */
    private enum Kind {
        /**
         * arm() picks one of these from the block entity's link, and Arm.end turns it into an
         * along-axis stop for each band.
         */
        THROUGH, // face continues to the cube edge
        CHANGE,  // face continues to the cube edge into a different grade
        STOP,    // concave corner not owned by this face — stops short of the edge
        OVER,    // convex corner owned by this face — runs over the lip
        UNDER,   // convex corner owned by the neighbour — runs to the edge plus its own depth
        WRAP,    // runs over a device wrapped by this face
        DEVICE   // a device on the face — span to it
    }

    /** One end of a face run: where it stops ({@code at}, a 0..1 coord along the run axis), whether
     *  its end face is drawn ({@code face}) and whether that end uses the cut skin ({@code cut}). */
    private record End(float at, boolean face, boolean cut) {}

    /**
     * One direction's continuation on a face. {@code pos} is true toward the positive in-plane
     * axis; {@code reach} is, for a {@link Kind#DEVICE} arm, how far the device plane sits beyond
     * the cube edge (block units).
     */
    private record Arm(Kind kind, boolean pos, float reach) {

        /** Along-axis coordinate (0..1) where this arm's run stops, for band {@code b} of {@code g}. */
        float end(CableProfile.Band b, CableProfile.Grade g) {
            // A positive arm measures from 1 and a negative one from 0; s flips every offset
            // outward, so STOP with n1 = 3 ends at 0.8125 on a positive arm and at 0.1875 on a
            // negative one.
            float base = pos ? 1f : 0f;
            float s = pos ? +1f : -1f;
            return switch (kind) {
                case THROUGH, CHANGE -> base;                                 // to the cube edge
                // Backing off by the band's outer depth keeps this run out of the depth the owning
                // face's band takes up along the shared edge.
                case STOP -> base - s * b.n1() * PX;                          // short of the edge
                case OVER, WRAP -> base + s * b.n1() * PX;                    // over the lip
                case UNDER -> base + s * b.n0() * PX;                         // past the edge by n0
                case DEVICE -> {
                    // Example: reach 0.25 on a positive arm puts the device plane at 1.25.
                    float pc = base + s * reach;                              // the device's front plane
                    // Reach under 0.125 (two pixels) leaves no room, so the run ends exactly at
                    // the plane.
                    if (!roomForStrands()) yield pc;                          // no room for strands → run up to it

                    // A stranded grade stops short and lets the strands bridge the gap;
                    // otherwise the run goes half a pixel past the plane.
                    if (g.strands()) yield pc - s * Math.min(reach, STRAND_MAX);
                    // Example: reach 0.25 ends at 1.28125.
                    yield pc + s * (0.5f * PX);
                }
            };
        }

        /** Whether a device arm reaches far enough to fit strands. */
        boolean roomForStrands() { return kind == Kind.DEVICE && reach >= 0.125f; }

        /** Whether this arm terminates in strands, for grade {@code g}. */
        boolean strands(CableProfile.Grade g) { return g.strands() && roomForStrands(); }

        /** Where the strands end: half a pixel past the device plane. */
        float glandTip() {
            // Reach 0.25 on a positive arm gives 1.28125, the same point an unstranded run would
            // reach; finish draws the strands from the collar out to here.
            float s = pos ? +1f : -1f;
            return (pos ? 1f : 0f) + s * (reach + 0.5f * PX);
        }

        /**
         * Whether this arm's run end is drawn closed: an over-the-lip corner, a wrap, or a device
         * arm without room for strands.
         */
        boolean capped() {
            // A device arm with room but no strands ends open, half a pixel past the plane.
            return kind == Kind.OVER || kind == Kind.WRAP
                    || (kind == Kind.DEVICE && !roomForStrands());
        }
    }

    /**
     * Nothing from the context is kept; every per-frame value travels in Ctx instead.
     */
    public CableRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(CableBE be, float partialTick, PoseStack pose, MultiBufferSource buffer, int light, int overlay) {
        // Returns without drawing unless the block is a CableBlock; the pattern also binds it for
        // the tier lookup.
        if (!(be.getBlockState().getBlock() instanceof CableBlock b)) return;
        CableTier tier = b.tier();
        Grade grade = CableProfile.of(tier);
        Matrix4f mat = pose.last().pose();

        // One consumer serves every face of the block; the no-cull cutout type draws both sides of
        // each quad and discards transparent texels.
        VertexConsumer vc = Buffers.live(buffer, RenderType.entityCutoutNoCull(ATLASES.get(tier)));

        // One tint per block, from the blockstate's dye and the live load.
        BlockState bs = be.getBlockState();
        // Computed once and shared by all faces through Ctx; only parts flagged dyed take it.
        int tint = liveTint(jacketColour(bs.getValue(CableBlock.COLOR)), be, partialTick);

        // Each present face is built on its own from its four in-plane arms.
        for (Direction f : Direction.values())
            if (CableBlock.hasFace(bs, f)) drawFace(be, new Ctx(vc, mat, grade, tint, light, f));

        // The bore fittings go through their own buffer, with thickness and half width turned from
        // pixels into block units.
        drawBoreGlands(be, mat, buffer, tier.thicknessPx() * PX, tier.halfWidthPx() * PX, light);
    }

    /**
     * Draws one bore fitting per bored link. Its centre sits on the block centre, moved onto the
     * first cable face that lies across the bore axis; the fitting is flattened to the cable
     * thickness along that face's axis.
     */
    private void drawBoreGlands(CableBE be, Matrix4f mat, MultiBufferSource source, float t, float hw, int light) {
        // Skips fetching the fitting buffer when nothing is bored.
        if (be.bores().isEmpty()) return;

        VertexConsumer vc = BoreFitting.buffer(source);
        BlockState bs = be.getBlockState();

        for (BlockPos target : be.bores()) {
            Direction link = BoreLinks.axisBetween(be.getBlockPos(), target);
            // A bore for which BoreLinks.axisBetween gives no direction is skipped.
            if (link == null) continue;

            // h and the two centre values passed to draw follow the order of the axes this returns
            // for the bore axis.
            Direction.Axis[] across = BoreFitting.across(link.getAxis());
            float centre = 0.5f;
            // The centre starts at the block centre on all three axes.
            float[] c = { centre, centre, centre };     // fit centre, per axis
            float[] h = { hw, hw };                     // fit half-size, aligned with `across`

            // Only the first present face in Direction order that is not on the bore axis is used
            // (break); with none, the fitting stays centred at full half width on both axes.
            for (Direction f : Direction.values()) {
                if (f.getAxis() == link.getAxis() || !CableBlock.hasFace(bs, f)) continue;
                // Moves the centre to mid-thickness inside that face: with t = 0.125 a positive
                // face gives 0.9375, a negative one 0.0625.
                c[f.getAxis().ordinal()] = f.getAxisDirection() == Direction.AxisDirection.POSITIVE
                        ? 1 - t * 0.5f : t * 0.5f;
                // The fitting is flattened to half the cable thickness along whichever across-axis
                // the face lies on.
                for (int k = 0; k < 2; k++) if (across[k] == f.getAxis()) h[k] = t * 0.5f;
                break;
            }

            // 1 for a positive bore direction, 0 for a negative one.
            float s = link.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
            BoreFitting.draw(vc, mat, link, s,
                    c[across[0].ordinal()], c[across[1].ordinal()], h[0], h[1], light);
        }
    }

    /**
     * The block's tint: a fixed warning colour when overloaded, the dye colour at (near) no load,
     * else the dye lightened by the load with a pulse travelling along the cable.
     */
    private static int liveTint(int jacket, CableBE be, float partialTick) {
        float load = be.loadFraction();

        // Checked before the load threshold, so an overloaded cable shows the fixed colour even at
        // low load.
        if (be.isOverloaded()) return 0xFFB84A;

        // Alpha is masked off so every return is bare RGB; Ctx.colour adds opaque alpha itself.
        if (load <= 0.02f) return jacket & 0x00FFFFFF;
        // Speed grows with load: load 0.5 gives 4.5, scaled by 0.05 to 0.225 before it goes to the
        // phase.
        float rate = 1.5f + load * 6f;
        BlockPos p = be.getBlockPos();
        double t = AnimationClock.time(be.getLevel(), partialTick);

        // The phase is offset by position so the pulse moves from block to block.
        float wave = (float) Math.max(0, Math.sin(be.flowPhase().advance(t, rate * 0.05)
                - (p.getX() + p.getY() + p.getZ()) * 0.7));
        // Example: load 0.5 gives k = 0.124 at wave 0 and 0.225 at wave 1; k tops out at 0.45 with
        // full load and wave.
        float k = 0.45f * load * (0.55f + 0.45f * wave * wave);
        // Each channel moves toward 255 by k: channel 100 with k 0.225 becomes 100 + 155 × 0.225 =
        // 134.875, truncated to 134.
        int r = Math.min(255, (int) (((jacket >> 16) & 0xFF) + (255 - ((jacket >> 16) & 0xFF)) * k));
        int g = Math.min(255, (int) (((jacket >> 8) & 0xFF) + (255 - ((jacket >> 8) & 0xFF)) * k));
        int b = Math.min(255, (int) ((jacket & 0xFF) + (255 - (jacket & 0xFF)) * k));
        return (r << 16) | (g << 8) | b;
    }

    // ── Assembly ────────────────────────────────────────────────────────────

    /** Assemble one face: the four in-plane arms off it, then draw by the grade's layout. */
    private void drawFace(CableBE be, Ctx ctx) {
        // The two axes lying in the face; p[0] is tried first as the straight.
        Direction.Axis[] p = inPlaneAxes(ctx.face().getAxis());
        // Any of the four arms may be null when the face does not continue that way.
        Arm lo = arm(be, ctx.face(), negative(p[0]));
        Arm hi = arm(be, ctx.face(), positive(p[0]));
        Arm loB = arm(be, ctx.face(), negative(p[1]));
        Arm hiB = arm(be, ctx.face(), positive(p[1]));
        // The grade decides the layout; both layouts share end, bar and part.
        if (ctx.grade().nested()) drawNested(be, ctx, p, lo, hi, loB, hiB);
        else drawStacked(be, ctx, p, lo, hi, loB, hiB);
    }

    /**
     * Draws a stacked grade: a straight bar along the primary axis, with branches off it along the
     * other axis, then the end fittings and strands.
     */
    private void drawStacked(CableBE be, Ctx ctx, Direction.Axis[] p,
                             @Nullable Arm lo, @Nullable Arm hi, @Nullable Arm loB, @Nullable Arm hiB) {
        // Straight = a full pair; else either arm. Branch = the other axis.
        boolean primary = choosePrimary(lo != null && hi != null, loB != null && hiB != null,
                lo != null || hi != null, loB != null || hiB != null);
        // Example: lo, hi and loB present makes p[0] the straight with loB a branch; with only hi
        // and loB neither axis is a pair and p[0] wins.
        Direction.Axis ax = primary ? p[0] : p[1];
        Direction.Axis bx = primary ? p[1] : p[0];
        Arm pLo = primary ? lo : loB, pHi = primary ? hi : hiB;
        Arm sLo = primary ? loB : lo, sHi = primary ? hiB : hi;
        // A branch changes where the straight's open ends stop.
        boolean branched = sLo != null || sHi != null;

        Grade g = ctx.grade();
        // Bands are drawn one at a time: the straight first, then its branches, each stopping
        // where end() places it.
        for (Band b : g.bands()) {
            bar(ctx, ax, end(pLo, false, b, g, branched), end(pHi, true, b, g, branched), b);
            branch(ctx, bx, sLo, false, b);
            branch(ctx, bx, sHi, true, b);
        }
        // Hardware only on an unbranched straight, at the grade's spacing.
        if (pLo != null && pHi != null && !branched && hardwareHere(be, g.spacing()))
            for (Part pt : g.hardware()) part(ctx, ax, pt.a0() * PX, pt.a1() * PX, pt);

        // Straight ends get an open-end fitting only when unbranched; branch arms never do, since
        // a null branch arm draws nothing.
        finish(ctx, ax, pLo, false, !branched);
        finish(ctx, ax, pHi, true, !branched);
        finish(ctx, bx, sLo, false, false);
        finish(ctx, bx, sHi, true, false);
    }

    /**
     * Where one band stops at one end of a run. A missing arm stops at the band's half width when
     * branched, else at the grade's half width.
     */
    private static End end(@Nullable Arm arm, boolean hi, Band b, Grade g, boolean branched) {
        // With fitting parts, open ends and grade changes leave the band's end face undrawn,
        // because finish draws the fitting at that same stop.
        boolean tJoin = !g.fitting().isEmpty();
        if (arm == null) {
            // Unbranched missing arm: stops at the grade's half width with the cut skin; half
            // width 2 on the high side gives 0.625.
            if (!branched) return new End(0.5f + (hi ? +1 : -1) * g.halfWidthPx() * PX, !tJoin, true);
            // Branched missing arm: stops at the band's own edge, the same point branch starts
            // from, so the straight and branch bands meet there.
            return new End(0.5f + (hi ? +1 : -1) * b.half() * PX, true, false);
        }
        float at = arm.end(b, g);
        // A grade change runs to the cube edge with the cut skin.
        if (arm.kind() == Kind.CHANGE) return new End(at, !tJoin, true);
        // Stranded ends stay open so the strands continue out of them.
        if (arm.strands(g)) return new End(at, false, false);            // open for the strands
        return new End(at, arm.capped(), false);
    }

    /** One band of a run between two ends; skipped when the ends meet. */
    private void bar(Ctx ctx, Direction.Axis axis, End lo, End hi, Band b) {
        // Ends that meet or cross draw nothing; the mask always hides the mounting side and hides
        // each end face the End marks as not drawn.
        if (hi.at() - lo.at() < 0.0001f) return;
        int mask = ctx.mount();
        if (!lo.face()) mask |= bit(negative(axis));
        if (!hi.face()) mask |= bit(positive(axis));
        // Bands map the along-axis UV from the block centre, so a bar and a branch sample the
        // texture alike at the same coordinate.
        box(ctx, axis, lo.at(), hi.at(), b.c0(), b.c1(), b.n0(), b.n1(), b.skin(), true, b.dyed(),
                mask, lo.cut(), hi.cut());
    }

    /** One band of a branch, from the band's edge on the straight out to the arm's end. */
    private void branch(Ctx ctx, Direction.Axis axis, @Nullable Arm arm, boolean hi, Band b) {
        if (arm == null) return;
        End e = end(arm, hi, b, ctx.grade(), true);
        // Starts at the band's edge on the straight, matching where end() stops a branched
        // straight's missing arm.
        float from = 0.5f + (hi ? +1 : -1) * b.half() * PX;
        // The inner end, which touches the straight, is always hidden.
        int mask = ctx.mount() | bit(hi ? negative(axis) : positive(axis));
        if (!e.face()) mask |= bit(hi ? positive(axis) : negative(axis));
        // A low arm ends below its start, so the extent is sorted before drawing.
        float min = Math.min(from, e.at());
        float max = Math.max(from, e.at());
        if (max - min < 0.0001f) return;
        // Only the outer end can take the cut skin: the low end for a low arm, the high end for a
        // high one.
        box(ctx, axis, min, max, b.c0(), b.c1(), b.n0(), b.n1(), b.skin(), true, b.dyed(), mask,
                !hi && e.cut(), hi && e.cut());
    }

    /**
     * Dresses one arm's end: the grade's fitting on an open end or a grade change, and on a
     * stranded device arm a fitting or gland collar followed by three strands up to the device.
     */
    private void finish(Ctx ctx, Direction.Axis axis, @Nullable Arm arm, boolean hi, boolean open) {
        Grade g = ctx.grade();
        boolean fitted = !g.fitting().isEmpty();
        if (arm == null) {
            // Matches the stop end() gives an unbranched missing arm, so the fitting sits where
            // the band ends.
            if (open && fitted) fitting(ctx, axis, 0.5f + (hi ? +1 : -1) * g.halfWidthPx() * PX, hi);
            return;
        }
        if (arm.kind() == Kind.CHANGE) {
            // The fitting sits on the cube edge at the grade change.
            if (fitted) fitting(ctx, axis, hi ? 1f : 0f, hi);
            return;
        }
        // Everything past here is for stranded device arms only.
        if (!arm.strands(g)) return;
        // The first band is enough: a device arm's stop ignores the band, so all bands end there.
        float at = arm.end(g.bands().get(0), g);
        float s = hi ? 1f : -1f;
        float collar;
        if (fitted) {
            fitting(ctx, axis, at, hi);
            // With a fitting, the strands start right at the band's end.
            collar = at;
        } else {
            // Example: half width 2 gives a collar half-width of 2.5, so the collar spans
            // 5.5..10.5 sixteenths, reaching GLAND (0.75 px) outward from the band end toward the
            // device.
            float half = Math.max(GLAND_HALF_PX, g.halfWidthPx() + 0.5f);
            collar = at + s * GLAND;
            box(ctx, axis, Math.min(at, collar), Math.max(at, collar), 8f - half, 8f + half, 0f, g.thicknessPx(),
                    g.gland(), false, false, ctx.mount(), false, false);
        }
        // Strands are centred in the cable's depth.
        float mid = g.thicknessPx() * 0.5f;
        CableProfile.Skin paint = CableProfile.Skin.uniform(g.paint());
        float tip = arm.glandTip();
        // Only the strand's inner end is hidden; its tip end and the side toward the mounting face
        // are drawn.
        int mask = bit(hi ? negative(axis) : positive(axis));
        // Three strands sit at 7.35, 8 and 8.65 sixteenths, each half a pixel wide, leaving gaps
        // of 0.15.
        for (int k = -1; k <= 1; k++) {
            float c = 8f + k * STRAND_SPREAD_PX;
            box(ctx, axis, Math.min(collar, tip), Math.max(collar, tip), c - STRAND_PX, c + STRAND_PX,
                    mid - STRAND_PX, mid + STRAND_PX, paint, false, true, mask, false, false);
        }
    }

    /** The grade's fitting parts, laid inward from {@code at}. */
    private void fitting(Ctx ctx, Direction.Axis axis, float at, boolean hi) {
        // Parts are mirrored inward from at: on the high end a part spans at − a1..at − a0, so at
        // 0.625 with a0 = 0 and a1 = 1 gives 0.5625..0.625.
        for (Part pt : ctx.grade().fitting())
            part(ctx, axis, hi ? at - pt.a1() * PX : at + pt.a0() * PX,
                    hi ? at - pt.a0() * PX : at + pt.a1() * PX, pt);
    }

    /**
     * Parts map their UV from their own start and hide only the mounting side.
     */
    private void part(Ctx ctx, Direction.Axis axis, float from, float to, Part pt) {
        box(ctx, axis, from, to, pt.c0(), pt.c1(), pt.n0(), pt.n1(), pt.skin(), false, pt.dyed(), ctx.mount(),
                false, false);
    }

    /**
     * Draws a nested grade: three or more arms meet in a splice with each arm branching off it;
     * a straight pair is one bar with hardware; two arms on different axes form an elbow; else a
     * single bar.
     */
    private void drawNested(CableBE be, Ctx ctx, Direction.Axis[] p,
                            @Nullable Arm lo, @Nullable Arm hi, @Nullable Arm loB, @Nullable Arm hiB) {
        Grade g = ctx.grade();
        Arm[] arms = { lo, hi, loB, hiB };
        int count = 0;
        for (Arm a : arms) if (a != null) count++;

        // Three or more arms meet in a splice laid along p[0]; each present arm then leaves it
        // from 0.28125 (4.5 px) off centre on its own side.
        if (count >= 3) {
            for (Part pt : g.splice()) part(ctx, p[0], pt.a0() * PX, pt.a1() * PX, pt);
            for (int k = 0; k < 4; k++) {
                Arm a = arms[k];
                if (a == null) continue;
                // Arms 0 and 1 lie on p[0], arms 2 and 3 on p[1].
                Direction.Axis axis = k < 2 ? p[0] : p[1];
                for (Band b : g.bands())
                    branchFrom(ctx, axis, a, a.pos(), b, 0.5f + (a.pos() ? 0.28125f : -0.28125f));
            }
            return;
        }
        boolean straight = lo != null && hi != null;
        // An opposite pair is one unbranched bar, so hardware needs only the spacing test here.
        if (count == 2 && (straight || (loB != null && hiB != null))) {
            Direction.Axis axis = straight ? p[0] : p[1];
            Arm from = straight ? lo : loB;
            Arm to = straight ? hi : hiB;
            for (Band b : g.bands())
                bar(ctx, axis, end(from, false, b, g, false), end(to, true, b, g, false), b);
            if (hardwareHere(be, g.spacing()))
                for (Part pt : g.hardware()) part(ctx, axis, pt.a0() * PX, pt.a1() * PX, pt);
            return;
        }
        // Two arms that are not a pair must be one per axis, so they form an elbow.
        if (count == 2) {
            Arm first = lo != null ? lo : hi;
            Arm second = loB != null ? loB : hiB;
            for (Band b : g.bands()) elbow(ctx, p[0], first, p[1], second, b);
            return;
        }
        // With at most one arm, the bar runs along that arm's axis; with none it runs along p[0],
        // and both ends stop at the grade's half width.
        Direction.Axis axis = lo == null && hi == null ? (loB == null && hiB == null ? p[0] : p[1]) : p[0];
        Arm from = axis == p[0] ? lo : loB;
        Arm to = axis == p[0] ? hi : hiB;
        for (Band b : g.bands())
            bar(ctx, axis, end(from, false, b, g, false), end(to, true, b, g, false), b);
    }

    /** One band of an arm leaving a splice, from {@code start} out to the arm's end. */
    private void branchFrom(Ctx ctx, Direction.Axis axis, Arm arm, boolean hi, Band b, float start) {
        // Same as branch, but the start is given by the splice instead of the band edge.
        End e = end(arm, hi, b, ctx.grade(), true);
        int mask = ctx.mount() | bit(hi ? negative(axis) : positive(axis));
        if (!e.face()) mask |= bit(hi ? positive(axis) : negative(axis));
        float min = Math.min(start, e.at());
        float max = Math.max(start, e.at());
        if (max - min < 0.0001f) return;
        box(ctx, axis, min, max, b.c0(), b.c1(), b.n0(), b.n1(), b.skin(), true, b.dyed(), mask,
                !hi && e.cut(), hi && e.cut());
    }

    /** One band of a right-angle turn between an arm on {@code axis} and one on {@code axis1}. */
    private void elbow(Ctx ctx, Direction.Axis axis, Arm arm, Direction.Axis axis1, Arm arm1, Band b) {
        Grade g = ctx.grade();
        float s = arm.pos() ? 1f : -1f;
        float s1 = arm1.pos() ? 1f : -1f;
        float mid = (b.c0() + b.c1()) * 0.5f;
        float half = (b.c1() - b.c0()) * 0.5f;
        // Outer bands turn wider, inner bands tighter.
        float turn = 0.5f + s * s1 * (mid - 8f) * PX;
        End far = end(arm, arm.pos(), b, g, true);
        // The corner end faces the turn and is drawn closed.
        End corner = new End(turn - s * half * PX, true, false);
        bar(ctx, axis, arm.pos() ? corner : far, arm.pos() ? far : corner, b);

        float start = mid * PX + s1 * half * PX;
        End far1 = end(arm1, arm1.pos(), b, g, true);
        // The leg's inner end, against the first leg, is hidden.
        int mask = ctx.mount() | bit(arm1.pos() ? negative(axis1) : positive(axis1));
        if (!far1.face()) mask |= bit(arm1.pos() ? positive(axis1) : negative(axis1));
        float min = Math.min(start, far1.at());
        float max = Math.max(start, far1.at());
        if (max - min < 0.0001f) return;
        float centre = turn * 16f;
        box(ctx, axis1, min, max, centre - half, centre + half, b.n0(), b.n1(), b.skin(), true, b.dyed(), mask,
                !arm1.pos() && far1.cut(), arm1.pos() && far1.cut());
    }

    /**
     * Resolves how the face continues toward {@code s}: through a bore, or by the link the block
     * entity reports in that direction; {@code null} = no continuation.
     */
    @Nullable
    private static Arm arm(CableBE be, Direction face, Direction s) {
        boolean pos = s.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        // A bore toward an in-plane direction overrides the link, and the face runs to the cube
        // edge.
        if (be.boreTowards(s) != null && s.getAxis() != face.getAxis())
            return new Arm(Kind.THROUGH, pos, 0f);
        CableLinks.Link l = be.link(face, s);
        return switch (l) {
            case NONE -> null;
            case FLAT -> new Arm(be.neighborOtherGrade(face, s, l)
                    ? Kind.CHANGE : Kind.THROUGH, pos, 0f);
            // Concave: the owning face runs through, the other stops short.
            case CONCAVE -> new Arm(CableLinks.ownsCorner(face, s)
                    ? Kind.THROUGH : Kind.STOP, pos, 0f);
            // Convex: the owning face goes over the lip, the other runs under it.
            case CONVEX -> CableLinks.ownsCorner(face, s.getOpposite())
                    ? new Arm(Kind.OVER, pos, 0f)
                    : new Arm(be.neighborOtherGrade(face, s, l)
                            ? Kind.CHANGE : Kind.UNDER, pos, 0f);
            case DEVICE_WRAP -> new Arm(Kind.WRAP, pos, 0f);
            // Only device arms carry a reach, taken from the block entity for that direction.
            case DEVICE -> new Arm(Kind.DEVICE, pos, be.reachInto(s));
        };
    }

    /** Whether the first in-plane axis is the straight: a full pair wins, else any arm; a face
     *  with no arms uses the first axis. */
    private static boolean choosePrimary(boolean primaryStraight, boolean otherStraight,
                                         boolean primaryAny, boolean otherAny) {
        // If either axis has a full pair, the first axis wins only when it is a pair itself; both
        // pairs choose the first.
        if (primaryStraight || otherStraight) return primaryStraight;
        // Otherwise any arm on the first axis, or no arm at all, chooses it.
        return primaryAny || !otherAny;
    }

    /** Whether this block carries hardware: every {@code spacing}-th block by coordinate sum. */
    private static boolean hardwareHere(CableBE be, int spacing) {
        if (spacing <= 0) return false;
        BlockPos p = be.getBlockPos();
        // floorMod keeps negative coordinates in range: a sum of −3 with spacing 4 gives 1, not
        // −3.
        return Math.floorMod(p.getX() + p.getY() + p.getZ(), spacing) == 0;
    }

    /** The per-face rendering context: the buffer, the pose, the grade, the tint, the light and the face. */
    private record Ctx(VertexConsumer vc, Matrix4f mat, Grade grade, int tint, int light,
                       Direction face) {
        /**
         * Undyed parts get −1, opaque white, so their texture is left untinted.
         */
        int colour(boolean dyed) { return dyed ? 0xFF000000 | tint : -1; }

        boolean negFace() { return face.getAxisDirection() == Direction.AxisDirection.NEGATIVE; }

        /** The bit of the mounting face, which is never drawn. */
        int mount() { return bit(face); }
    }

    /**
     * One box: its extent along {@code axis} ({@code from}..{@code to}, 0..1), its width
     * ({@code c0}..{@code c1}, 16ths) and its depth from the mounting face ({@code n0}..{@code n1},
     * 16ths). Sides whose bit is set in {@code mask} are not drawn; {@code cap0}/{@code cap1} pick
     * the cut skin for the low/high end. {@code absolute} maps the along-axis UV from the block
     * centre instead of the box start.
     */
    private void box(Ctx ctx, Direction.Axis axis, float from, float to, float c0, float c1,
                     float n0, float n1, CableProfile.Skin skin, boolean absolute, boolean cm,
                     int mask, boolean cap0, boolean cap1) {
        Direction.Axis face = ctx.face().getAxis();
        // The third axis carries the box's width.
        Direction.Axis side = third(face, axis);
        boolean neg = ctx.negFace();
        float[] lo = new float[3], hi = new float[3];
        set(lo, hi, axis, from, to);
        set(lo, hi, side, c0 * PX, c1 * PX);
        // Depth is measured inward from the mounting face: on an UP face n0 = 0 and n1 = 2 give y
        // 0.875..1.
        if (neg) set(lo, hi, face, n0 * PX, n1 * PX);           // depth from the low face
        else set(lo, hi, face, 1 - n1 * PX, 1 - n0 * PX);       // depth from the high face

        int cb = ctx.colour(cm);
        int cr = (cb >> 16) & 0xFF, cg = (cb >> 8) & 0xFF, ck = cb & 0xFF;
        // Starting the UV at the box's own low end keeps parts from depending on where they sit.
        float base = Math.min(from, to) * 16f; // along-axis UV origin when not absolute

        for (Direction dir : Direction.values()) {
            // Sides whose bit is set are skipped before any vertex is written.
            if ((mask & bit(dir)) != 0) continue;

            for (float[] corner : faceCorners(lo, hi, dir)) {
                float on = corner[axis.ordinal()] * 16f;
                float aw = corner[side.ordinal()] * 16f;
                // Depth from the mounting face in sixteenths, whichever side the face is on.
                float pn = neg ? corner[face.ordinal()] * 16f : (1 - corner[face.ordinal()]) * 16f;
                float al = absolute ? 8f + on : on - base;
                float u, v;
                // Both sides across the depth use the top region; v runs across the width.
                if (dir.getAxis() == face) {
                    Region r = skin.top();
                    u = r.u() + al;
                    v = r.v() + (aw - c0);
                } else if (dir.getAxis() == side) {
                    Region r = skin.flank();
                    u = r.u() + al;
                    v = r.v() + (n1 - pn);
                } else {
                    // End sides pick the cut or the plain end region per end, from cap0 on the low
                    // side and cap1 on the high side.
                    boolean c = (dir.getAxisDirection() == Direction.AxisDirection.NEGATIVE ? cap0 : cap1);
                    Region r = c ? skin.cut() : skin.end();
                    u = r.u() + (aw - c0);
                    v = r.v() + (n1 - pn);
                }
                // Regions and offsets are in units where the atlas spans 32 per side, hence the
                // division.
                ctx.vc().addVertex(ctx.mat(), corner[0], corner[1], corner[2])
                        .setColor(cr, cg, ck, 255).setUv(u / 32f, v / 32f)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(ctx.light())
                        .setNormal(dir.getStepX(), dir.getStepY(), dir.getStepZ());
            }
        }
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    private static Direction positive(Direction.Axis a) { return Direction.fromAxisAndDirection(a, Direction.AxisDirection.POSITIVE); }
    private static Direction negative(Direction.Axis a) { return Direction.fromAxisAndDirection(a, Direction.AxisDirection.NEGATIVE); }

    /** One bit per direction. */
    private static int bit(Direction d) { return 1 << d.ordinal(); }

    private static void set(float[] lo, float[] hi, Direction.Axis axis, float a, float b) {
        int i = axis.ordinal();
        // Sorting here lets callers pass an extent in either order.
        lo[i] = Math.min(a, b);
        hi[i] = Math.max(a, b);
    }

    private static Direction.Axis third(Direction.Axis a, Direction.Axis b) {
        // At most two of the three axes are excluded, so the loop always returns before the
        // fallback.
        for (Direction.Axis x : Direction.Axis.values()) if (x != a && x != b) return x;
        return Direction.Axis.Y;
    }

    private static Direction.Axis[] inPlaneAxes(Direction.Axis face) {
        // The order fixes which axis each face treats as p[0]: Y for an X face, X for Y and Z
        // faces.
        return switch (face) {
            case X -> new Direction.Axis[]{ Direction.Axis.Y, Direction.Axis.Z };
            case Y -> new Direction.Axis[]{ Direction.Axis.X, Direction.Axis.Z };
            case Z -> new Direction.Axis[]{ Direction.Axis.X, Direction.Axis.Y };
        };
    }

    private static float[][] faceCorners(float[] lo, float[] hi, Direction d) {
        // Corners wound counter-clockwise seen from outside the face.
        return switch (d) {
            case DOWN -> new float[][]{ {lo[0], lo[1], lo[2]}, {hi[0], lo[1], lo[2]}, {hi[0], lo[1], hi[2]}, {lo[0], lo[1], hi[2]} };
            case UP -> new float[][]{ {lo[0], hi[1], hi[2]}, {hi[0], hi[1], hi[2]}, {hi[0], hi[1], lo[2]}, {lo[0], hi[1], lo[2]} };
            case NORTH -> new float[][]{ {hi[0], lo[1], lo[2]}, {lo[0], lo[1], lo[2]}, {lo[0], hi[1], lo[2]}, {hi[0], hi[1], lo[2]} };
            case SOUTH -> new float[][]{ {lo[0], lo[1], hi[2]}, {hi[0], lo[1], hi[2]}, {hi[0], hi[1], hi[2]}, {lo[0], hi[1], hi[2]} };
            case WEST -> new float[][]{ {lo[0], lo[1], lo[2]}, {lo[0], lo[1], hi[2]}, {lo[0], hi[1], hi[2]}, {lo[0], hi[1], lo[2]} };
            case EAST -> new float[][]{ {hi[0], lo[1], hi[2]}, {hi[0], lo[1], lo[2]}, {hi[0], hi[1], lo[2]}, {hi[0], hi[1], hi[2]} };
        };
    }

    /** Opaque ARGB jacket colour: the dye's diffuse colour, each channel mixed with a grey and darkened. */
    static int jacketColour(DyeColor dye) {
        // Example: channel 255 with floor 62 gives (168.3 + 21.08) × 0.86 = 162.87, rounded to
        // 163; channel 0 gives 18.
        int tex = dye.getTextureDiffuseColor();
        int r = mute((tex >> 16) & 0xFF, 62);
        int g = mute((tex >> 8) & 0xFF, 59);
        int b = mute(tex & 0xFF, 54);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Mixes one channel 66/34 with {@code floor}, then scales by 0.86. */
    private static int mute(int ch, int floor) {
        return Math.round((ch * 0.66f + floor * 0.34f) * 0.86f);
    }

    // Half a block bigger on every side: runs and strands can reach past the cube.
    @Override
    public AABB getRenderBoundingBox(CableBE be) {
        // Inflating by half a block on each side gives a two-block cube centred on the cable.
        return new AABB(be.getBlockPos()).inflate(0.5);
    }
}
