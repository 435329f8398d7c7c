/*
 * Builds a translucent ribbon along the route ahead of the vehicle a player rides. drawRibbon
 * first calls riding, which checks wantsPathways and then picks the nearest driving vehicle from
 * PathwayClientCache. It then fetches that vehicle's pathway entry for its spline and latest
 * checks, and emits one quad per spline step into the given consumer. Colour comes from the worn
 * helmet's visor theme, and alpha falls off with distance along the route.
 */
package com.alsator.surveyor.client;

import com.alsator.driverhelmet.DriverHelmetItem;
import com.alsator.driverhelmet.DriverHelmets;
import com.alsator.driverhelmet.HudTheme;
import com.alsator.surveyor.PathwayChecks;
import com.alsator.surveyor.RouteTrack;
import com.alsator.surveyor.core.PathSpline;
import com.alsator.surveyor.core.RouteRunner;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The in-world read of a pathway: a ribbon drawn along the route of the vehicle a riding player is on, in the
 * theme colour of the worn helmet. Shown only while riding with the helmet worn and the visor closed.
 */
public final class RouteSight {

    /**
     * How far along a route the ribbon reaches.
     */
    public static final double AHEAD = 60;

    private RouteSight() {
    }

    /**
     * Whether the player wants the ribbon: riding, wearing the helmet, visor closed.
     */
    public static boolean wantsPathways(@Nullable Player player) {
        // A player who is not riding anything never sees the ribbon, whatever they wear.
        if (player == null || !player.isPassenger()) {
            return false;
        }
        ItemStack helmet = DriverHelmets.worn(player);
        // An empty stack means no helmet is worn, and the visor is read only when one is.
        return !helmet.isEmpty() && !DriverHelmetItem.visor(helmet).open();
    }

    // === The route you are riding =======================================================================

    /**
     * How far from the player a driving vehicle may be and still count as the one being ridden.
     */
    static final double RIDE_REACH = 8;

    /**
     * The track of the nearest driving vehicle within {@link #RIDE_REACH} of the player, measured in the
     * horizontal plane, or null if none.
     */
    @Nullable
    static RouteTrack riding(@Nullable Player player) {
        if (!wantsPathways(player)) {
            return null;
        }
        RouteTrack near = null;
        // Distances are compared squared, so the limit is 64: a vehicle 6 blocks off gives 36 and
        // is kept, while one exactly 8 off is not, because the test is strict.
        double best = RIDE_REACH * RIDE_REACH;
        for (PathwayClientCache.Vehicle v : PathwayClientCache.vehicles()) {
            // Only vehicles in a driving state count.
            if (v.now == null || !RouteRunner.State.byOrdinal(v.now.state()).drives()) {
                continue;
            }
            // Height is ignored, so a vehicle directly above or below the player still counts.
            double dx = v.now.x() - player.getX(), dz = v.now.z() - player.getZ();
            double d = dx * dx + dz * dz;
            if (d < best) {
                best = d;
                near = v.now;
            }
        }
        return near;
    }

    /** Draw the ribbon of your current route ahead of you, in your helmet's theme. */
    public static void drawRibbon(VertexConsumer consumer, Matrix4f pose, Vec3 cam, double partialTick) {
        Minecraft mc = Minecraft.getInstance();
        RouteTrack riding = riding(mc.player);
        if (riding == null || mc.level == null) {
            return;
        }
        // No ribbon is drawn until the cache holds an entry for this pathway.
        PathwayClientCache.Entry entry = PathwayClientCache.get(riding.pathway());
        if (entry == null) {
            return;
        }
        PathSpline spline = entry.spline();
        // riding already confirmed that a helmet is worn, so this visor read has a stack. The mask
        // drops the theme's alpha byte so the fade below can supply its own.
        int rgb = HudTheme.of(DriverHelmetItem.visor(DriverHelmets.worn(mc.player)).theme()).primary & 0x00FFFFFF;
        PathwayChecks.Result checks = entry.lastChecks();
        // Start at the front of the vehicle, never behind its position.
        double from = riding.s() + Math.max(0.0, riding.front());
        for (double run = 0; run < AHEAD; run += spline.step()) {
            double a = from + run, b = a + spline.step();
            // An open route stops here instead of drawing past its end, while a closed route keeps
            // stepping past its length.
            if (!spline.closed() && b > spline.length()) {
                break;
            }
            // At run 30 of 60 the fade is 0.5, which gives alpha 96 against 192 at the rider.
            double fade = 1 - run / AHEAD;
            // Solid at the rider, fading out toward the end of the reach.
            int alpha = (int) (192 * fade);
            int colour = alpha << 24 | rgb;
            double ya = spline.y(a) + SEMIOTICS_RIDE_LIFT;
            double yb = spline.y(b) + SEMIOTICS_RIDE_LIFT;
            // Prefer the checked ground height where the checks have one; otherwise keep the spline's height.
            if (checks != null) {
                // Wrapped distance divided by step picks the check sample: with step 0.5, a
                // wrapped distance of 10.3 reads sample 20. A sample that is out of range or not
                // finite leaves the spline height in place.
                int ia = (int) (spline.wrap(a) / spline.step());
                int ib = (int) (spline.wrap(b) / spline.step());
                if (ia < checks.ground().length && Double.isFinite(checks.ground()[ia])) {
                    ya = checks.ground()[ia] + SEMIOTICS_RIDE_LIFT;
                }
                if (ib < checks.ground().length && Double.isFinite(checks.ground()[ib])) {
                    yb = checks.ground()[ib] + SEMIOTICS_RIDE_LIFT;
                }
            }
            // Turning the tangent a quarter turn, (t0, t1) to (t1, -t0), gives the sideways
            // direction. A half of 0.12 on each side makes a ribbon 0.24 wide.
            double[] ha = spline.tangent(a), hb = spline.tangent(b);
            float half = 0.12F;
            // One quad per step, offset sideways from the spline along the perpendicular of its tangent.
            consumer.addVertex(pose, (float) (spline.x(a) + ha[1] * half), (float) ya,
                    (float) (spline.z(a) - ha[0] * half)).setColor(colour);
            consumer.addVertex(pose, (float) (spline.x(a) - ha[1] * half), (float) ya,
                    (float) (spline.z(a) + ha[0] * half)).setColor(colour);
            consumer.addVertex(pose, (float) (spline.x(b) - hb[1] * half), (float) yb,
                    (float) (spline.z(b) + hb[0] * half)).setColor(colour);
            consumer.addVertex(pose, (float) (spline.x(b) + hb[1] * half), (float) yb,
                    (float) (spline.z(b) - hb[0] * half)).setColor(colour);
        }
    }

    /** Height of the ribbon above the track surface. */
    private static final double SEMIOTICS_RIDE_LIFT = 0.07;

}
