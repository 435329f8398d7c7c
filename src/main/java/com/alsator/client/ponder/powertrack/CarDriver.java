/*
 * Each tick, this instruction takes the frame for that tick, passes it to the rail hook, and
 * slides the linked car section to the frame's x. It also turns the bogeys by the distance moved
 * and throws electric sparks where the shoes meet the rail. There are two kinds of spark: random
 * bursts while a touching shoe carries flow, and arc strikes that also draw through `picture[0]`.
 * `begin` registers the hook with `ClientRail` for the scene world and clears `placed`, so every
 * replay starts in order.
 */
package com.alsator.client.ponder.powertrack;

import com.alsator.client.ponder.KitInstruction;
import com.alsator.powertrack.client.ClientRail;
import com.alsator.powertrack.core.RailPower;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;

import java.util.List;
import java.util.Random;

import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;

/// Moves the car section along the track with an animated offset, turns its bogeys, and throws sparks where its
/// shoes meet the rail.
final class CarDriver extends KitInstruction {
    /**
     * Distance in blocks from a shoe's centre to its end along x, where trailing sparks start.
     */
    private static final double PADDLE_HALF_LENGTH = 0.28125;
    private final ElementLink<WorldSectionElement> link;
    private final List<RailStory.Frame> frames;
    private final SceneRailHook hook;
    /**
     * Only the first element is read, and it may be null; arcs are then not drawn, but their
     * sparks still fly.
     */
    private final RailPicture[] picture;
    private final BlockPos[] bogies;
    private final int rating;
    private boolean placed;

    CarDriver(ElementLink<WorldSectionElement> link, List<RailStory.Frame> frames, SceneRailHook hook,
              RailPicture[] picture, BlockPos[] bogies, int start, int total) {
        super(start, total);
        this.link = link;
        this.frames = frames;
        this.hook = hook;
        this.picture = picture;
        this.bogies = bogies;
        // The car's rated flow, worked out once and used below as the divisor for spark heat.
        this.rating = RailPower.carRate(PowerTrackPonderBeats.base(), 2);
    }

    @Override
    protected void begin(PonderScene scene) {
        // Cleared so that a replay snaps the car to its first position instead of gliding from
        // where it last stood.
        placed = false;
        ClientRail.scene(scene.getWorld(), hook);
    }

    @Override
    protected void step(PonderScene scene, int tick, boolean last) {
        if (tick < 0 || tick >= frames.size()) return;
        RailStory.Frame frame = frames.get(tick);
        hook.update(frame);

        WorldSectionElement car = scene.resolve(link);
        if (car != null) {
            // The first placement jumps straight to the position; later ones move from the previous offset.
            car.setAnimatedOffset(new Vec3(frame.carX(), 0, 0), !placed);
            placed = true;
        }

        // The wheels turn by the distance the body moved this tick.
        double step = frame.carX() - frame.carXOld();
        for (BlockPos pos : bogies) {
            if (scene.getWorld().getBlockEntity(pos) instanceof AbstractBogeyBlockEntity bogey)
                bogey.animate((float) -step);
        }

        // Seeded by tick so the sparks are the same every time the scene plays.
        Random spitter = new Random(tick * 7919L + 17L);
        // Heat is the share of rated flow, capped at 1; `max(1, …)` keeps a zero rating from
        // dividing by zero. Example: flow 300 against rating 600 gives heat 0.5, a burst chance of
        // 0.42, and 1 + (int) 1.25 = 2 sparks.
        double heat = Math.min(1.0, Math.abs(frame.carFlow()) / (double) Math.max(1, rating));
        for (int i = 0; i < frame.shoes().length; i++) {
            RailStory.Shoe shoe = frame.shoes()[i];

            // An arc strikes whether or not the shoe touches or carries flow. A NaN rail top means
            // there is no rail under the shoe, so there is nowhere to place it.
            if (shoe.arc() && !Double.isNaN(shoe.railTop())) strike(scene, shoe, spitter, tick);

            if (!shoe.touching() || frame.carFlow() == 0 || Double.isNaN(shoe.railTop())) continue;
            double chance = 0.12 + 0.60 * heat;
            int burst = spitter.nextDouble() < chance ? 1 + (int) (heat * 2.5) : 0;

            // Shoe `i` is matched with collector `i`, so the frame must not have more shoes than
            // `CAR_COLLECTORS` has entries.
            int bearing = PowerTrackStage.trailSign(PowerTrackStage.CAR_COLLECTORS[i]);

            // Sparks come off the trailing end of the shoe: opposite to the motion while moving, on the
            // collector's own trailing side while standing.
            double trail = Math.abs(step) > 0.001 ? -Math.signum(step) : bearing;
            for (int k = 0; k < burst; k++) {
                // Spreads each spark up to 0.1 blocks to either side in z.
                double lean = (spitter.nextDouble() - 0.5) * 0.20;
                // The x velocity carries part of the car's backward motion plus a small push
                // toward the trailing end; y always rises between 0.05 and 0.12.
                scene.getWorld().addParticle(ParticleTypes.ELECTRIC_SPARK,
                        shoe.x() + trail * PADDLE_HALF_LENGTH, shoe.railTop() + 0.03, shoe.z() + lean,
                        -step * 0.4 + trail * 0.04 + (spitter.nextDouble() - 0.5) * 0.08,
                        0.05 + spitter.nextDouble() * 0.07,
                        (spitter.nextDouble() - 0.5) * 0.08);
            }
        }
    }

    /// Draws an arc from just above the shoe down to the rail and throws a burst of sparks at the contact.
    private void strike(PonderScene scene, RailStory.Shoe shoe, Random spitter, int tick) {
        // The arc starts 0.30 blocks above the rail top.
        Vec3 peak = new Vec3(shoe.x(), shoe.railTop() + 0.02 + 0.28, shoe.z());
        Vec3 rail = new Vec3(shoe.x(), shoe.railTop(), shoe.z());
        // The arc gets its own random seed from the shared generator, so its shape is also fixed
        // for each tick.
        if (picture[0] != null) picture[0].strike(new RailPicture.Arc(peak, rail, spitter.nextInt(), tick));
        // Eight sparks, spread wider than the trailing bursts, at every strike.
        for (int k = 0; k < 8; k++) {
            scene.getWorld().addParticle(ParticleTypes.ELECTRIC_SPARK,
                    shoe.x(), shoe.railTop() + 0.05, shoe.z(),
                    (spitter.nextDouble() - 0.5) * 0.25, 0.05 + spitter.nextDouble() * 0.15, (spitter.nextDouble() - 0.5) * 0.25);
        }
    }
}
