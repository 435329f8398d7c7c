/*
 * Builds timed ponder instructions that animate wires and edit the wire data of block entities in
 * the scene's world. The unspool, port and span instructions share one pattern: begin computes a
 * catenary between two attach points and shows a Growing outline. Each step then advances the
 * grown fraction, and on the last tick the matching nbt is written and the outline is hidden. All
 * nbt edits follow the same cycle of saving the block entity without metadata, changing the tag
 * and reloading it. The strip, tension, cleared and unstrung instructions change existing links in
 * one step.
 */
package com.alsator.client.ponder.fe;

import com.alsator.client.ponder.Ease;
import com.alsator.client.ponder.KitInstruction;
import com.alsator.power.WireTension;
import com.alsator.power.WireTier;
import com.alsator.renderer.PowerConnectorRenderer;

import java.util.List;
import java.util.function.Consumer;

import net.createmod.catnip.outliner.Outline;
import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Strings and removes the ponder's wires. A wire grows along its catenary as an
 * outline, and once it has finished growing the matching wire nbt is written
 * into the scene's world.
 */
public final class FeWires {

    private FeWires() {}

    // ───────────────────────── wire being strung — growing along the catenary

    /** A wire growing along the catenary, drawn as a tube over the part laid so far. */
    static final class Growing extends Outline {
        /**
         * Sampled points of the catenary, from the start anchor to the far end. With fewer than
         * two points nothing is drawn.
         */
        List<Vec3> curve = List.of();
        WireTier tier = WireTier.COPPER;
        float grown;      // 0..1 — fraction of the curve laid
        /**
         * Value of grown before the latest step, so render can interpolate by the partial tick
         * between two steps.
         */
        float prevGrown;
        boolean done;     // set once the wire's nbt is written; stops rendering

        /**
         * Default packed light; begin overwrites it with the light colour at the wire's source
         * block.
         */
        int light = 0xF000F0;

        @Override
        public void render(com.mojang.blaze3d.vertex.PoseStack poseStack,
                           net.createmod.catnip.render.SuperRenderTypeBuffer buffer, Vec3 camera, float pt) {
            if (done || curve.size() < 2) {
                return;
            }
            // Interpolates between the last two steps by the partial tick, then eases the result
            // so the wire slows as it nears the end.
            double g = Ease.OUT_CUBIC.clamped(Mth.lerp(pt, prevGrown, grown));
            if (g <= 0.001) {
                return;
            }
            // draw the (fractional) portion of the curve laid so far
            double upTo = g * (curve.size() - 1);
            int whole = (int) Math.floor(upTo);
            List<double[]> pts = new java.util.ArrayList<>();
            for (int i = 0; i <= whole && i < curve.size(); i++) {
                Vec3 v = curve.get(i);
                pts.add(new double[] { v.x, v.y, v.z });
            }
            // When g reaches 1, whole equals the last index and no tip is added, which avoids
            // reading curve.get(whole + 1) past the end.
            if (whole < curve.size() - 1) {
                double frac = upTo - whole;
                Vec3 a = curve.get(whole), b = curve.get(whole + 1);
                Vec3 tip = a.lerp(b, frac);
                pts.add(new double[] { tip.x, tip.y, tip.z });
            }
            // Guards against handing a single point to drawTube.
            if (pts.size() < 2) {
                return;
            }
            // The tube radius is the tier's half thickness scaled by 1.15. The tube takes its
            // colour from the tier's strandA.
            double th = tier.halfThickness() * 1.15;
            PowerConnectorRenderer.drawTube(PowerConnectorRenderer.wireBuffer(buffer),
                    poseStack.last().pose(), pts.toArray(new double[0][]), light, th, tier.strandA());
        }
    }

    // ───────────────────────── FE-network wires (stud / bolt)

    public static KitInstruction unspool(Object slot, BlockPos board, Direction face, int stud,
                                    BlockPos target, WireTier tier, int afterTicks, int growTicks) {
        // The instruction starts after afterTicks and runs for growTicks. Only the last step
        // changes the world.
        return new KitInstruction(afterTicks, growTicks) {
            private Growing w;

            @Override protected void begin(PonderScene scene) {
                w = new Growing();
                w.tier = tier;
                Vec3 a = FePaths.studPoint(board, face, stud);
                Vec3 b = FePaths.attach(scene.getWorld(), target);
                w.curve = FePaths.catenary(a, b, WireTension.STANDARD.slack());
                w.light = LevelRenderer.getLightColor(scene.getWorld(), board);
                scene.getOutliner().showOutline(slot, w).lineWidth(1 / 32f);
            }

            @Override protected void step(PonderScene scene, int tick, boolean last) {
                // w is null if begin has not run for this instance, so the step does nothing.
                if (w == null) {
                    return;
                }
                // prevGrown is saved before grown changes, which gives render the pair it
                // interpolates between.
                w.prevGrown = w.grown;
                // The grown fraction reaches 1 one tick before the end. For example, with start =
                // 0 and totalTicks = 20, tick 0 gives 1/19 and tick 18 gives 19/19. Math.max keeps
                // the divisor at least 1 when totalTicks is 1.
                w.grown = Math.min(1f, (tick - start + 1) / (float) Math.max(1, totalTicks - 1));
                // On the last tick the nbt is written and done hides the outline. The slot is not
                // kept, so the outliner can let it lapse.
                if (last) {
                    strung(scene.getWorld(), board, stud, target, tier);
                    w.done = true;
                } else {
                    scene.getOutliner().keep(slot);
                }
            }
        };
    }

    /** Writes the wire: a StudWires entry on the board + a Links entry on the target. */
    static void strung(PonderLevel world, BlockPos board, int stud, BlockPos target, WireTier tier) {
        // Any runtime failure is logged and swallowed. If the target fails, the board's StudWires
        // entry written first stays in place.
        try {
            BlockEntity be = world.getBlockEntity(board);
            if (be != null) {
                CompoundTag tag = be.saveWithoutMetadata(world.registryAccess());
                // An absent StudWires list reads as empty. The new entry is appended without
                // checking for an existing wire to the same target.
                ListTag wires = tag.getList("StudWires", Tag.TAG_COMPOUND);
                CompoundTag w = new CompoundTag();
                w.putByte("S", (byte) stud);
                w.putLong("P", target.asLong());
                w.putByte("T", (byte) tier.ordinal());
                wires.add(w);
                tag.put("StudWires", wires);
                be.loadWithComponents(tag, world.registryAccess());
            }
            BlockEntity te = world.getBlockEntity(target);
            if (te != null) {
                CompoundTag tag = te.saveWithoutMetadata(world.registryAccess());
                long[] links = tag.getLongArray("Links");
                byte[] tiers = tag.getByteArray("LinkTiers");
                long[] l2 = java.util.Arrays.copyOf(links, links.length + 1);
                // LinkTiers is sized from Links, not from its own length. A shorter tier array is
                // padded with zeros and a longer one is truncated, so both arrays stay the same
                // length.
                byte[] t2 = java.util.Arrays.copyOf(tiers, links.length + 1);
                l2[links.length] = board.asLong();
                t2[links.length] = (byte) tier.ordinal();
                tag.putLongArray("Links", l2);
                tag.putByteArray("LinkTiers", t2);
                // LinkTension is only extended when it already exists. The new span gets -1, the
                // same fill value edit uses for a missing tension.
                if (tag.contains("LinkTension")) {
                    byte[] tens = tag.getByteArray("LinkTension");
                    byte[] t3 = java.util.Arrays.copyOf(tens, links.length + 1);
                    t3[links.length] = -1;
                    tag.putByteArray("LinkTension", t3);
                }
                te.loadWithComponents(tag, world.registryAccess());
            }
        } catch (RuntimeException ex) {
            com.alsator.CreateStats.LOGGER.warn("[Ponder] a wire could not be strung: {}", ex.toString());
        }
    }

    // ───────────────────────── controller port → grows + real Ports nbt entry

    /** A controller's port grows a wire to a terminal — with an actual Ports nbt record. */
    public static KitInstruction port(Object slot, BlockPos controller, int port, Vec3 from,
                                  BlockPos target, WireTier tier, int afterTicks, int growTicks) {
        // Same growing pattern as unspool, but the curve starts at the given from point, not at a
        // stud.
        return new KitInstruction(afterTicks, growTicks) {
            private Growing w;

            @Override protected void begin(PonderScene scene) {
                w = new Growing();
                w.tier = tier;
                Vec3 b = FePaths.attach(scene.getWorld(), target);
                w.curve = FePaths.catenary(from, b, WireTension.STANDARD.slack());
                w.light = LevelRenderer.getLightColor(scene.getWorld(), controller);
                scene.getOutliner().showOutline(slot, w).lineWidth(1 / 32f);
            }

            @Override protected void step(PonderScene scene, int tick, boolean last) {
                if (w == null) {
                    return;
                }
                w.prevGrown = w.grown;
                w.grown = Math.min(1f, (tick - start + 1) / (float) Math.max(1, totalTicks - 1));
                if (last) {
                    ported(scene.getWorld(), controller, port, target, tier);
                    w.done = true;
                } else {
                    scene.getOutliner().keep(slot);
                }
            }
        };
    }

    /** Controller port gets a To/Tiers entry; the terminal also gets a Links entry. */
    static void ported(PonderLevel world, BlockPos controller, int port, BlockPos target, WireTier tier) {
        try {
            BlockEntity ce = world.getBlockEntity(controller);
            if (ce != null) {
                CompoundTag tag = ce.saveWithoutMetadata(world.registryAccess());
                ListTag ports = tag.getList("Ports", Tag.TAG_COMPOUND);
                // Pads Ports to six compounds so the port index can be read and set. A port of 6
                // or more falls outside the list, so set throws and the warning below is logged.
                while (ports.size() < 6) {
                    ports.add(new CompoundTag());
                }
                CompoundTag cp = ports.getCompound(port);
                long[] to = cp.getLongArray("To");
                byte[] tiers = cp.getByteArray("Tiers");
                // The Tiers array is resized to the length of To, keeping the two arrays
                // index-aligned. The new target and its tier go in the final slot.
                long[] grownTo = java.util.Arrays.copyOf(to, to.length + 1);
                byte[] grownTiers = java.util.Arrays.copyOf(tiers, to.length + 1);
                grownTo[to.length] = target.asLong();
                grownTiers[to.length] = (byte) tier.ordinal();
                cp.putLongArray("To", grownTo);
                cp.putByteArray("Tiers", grownTiers);
                ports.set(port, cp);
                tag.put("Ports", ports);
                ce.loadWithComponents(tag, world.registryAccess());
            }
        } catch (RuntimeException ex) {
            com.alsator.CreateStats.LOGGER.warn("[Ponder] a controller's terminal could not be wired: {}", ex.toString());
        }
        // Runs outside the try, so the terminal gets its Links entry even when the controller
        // write failed. It goes through Spans.add, which does not duplicate an existing link.
        edit(world, target, s -> s.add(controller, tier, WireTension.STANDARD));
    }

    // ───────────────────────── span between two terminals

    public static KitInstruction span(Object slot, BlockPos from, BlockPos to, WireTier tier,
                                 WireTension tension, int afterTicks, int growTicks) {
        return new KitInstruction(afterTicks, growTicks) {
            private Growing w;

            @Override protected void begin(PonderScene scene) {
                w = new Growing();
                w.tier = tier;
                // Unlike unspool and port, the sag comes from the given tension's slack instead of
                // the standard one.
                w.curve = FePaths.catenary(FePaths.attach(scene.getWorld(), from),
                        FePaths.attach(scene.getWorld(), to), tension.slack());
                // The light is taken from the from end for the whole tube.
                w.light = LevelRenderer.getLightColor(scene.getWorld(), from);
                scene.getOutliner().showOutline(slot, w).lineWidth(1 / 32f);
            }

            @Override protected void step(PonderScene scene, int tick, boolean last) {
                if (w == null) {
                    return;
                }
                w.prevGrown = w.grown;
                w.grown = Math.min(1f, (tick - start + 1) / (float) Math.max(1, totalTicks - 1));
                if (last) {
                    linked(scene.getWorld(), from, to, tier, tension);
                    w.done = true;
                } else {
                    scene.getOutliner().keep(slot);
                }
            }
        };
    }

    /** Both ends record each other in Links. */
    static void linked(PonderLevel world, BlockPos from, BlockPos to, WireTier tier, WireTension tension) {
        // Each end is edited separately. If one end has no block entity, only the other records
        // the span.
        edit(world, from, s -> s.add(to, tier, tension));
        edit(world, to, s -> s.add(from, tier, tension));
    }

    // ───────────────────────── terminal span nbt — Links/LinkTiers/LinkTension

    /** Working copy of a terminal's Links/LinkTiers/LinkTension, one entry per span. */
    static final class Spans {
        final List<Long> to = new java.util.ArrayList<>();
        final List<Byte> tiers = new java.util.ArrayList<>();
        final List<Byte> tension = new java.util.ArrayList<>();

        void add(BlockPos pos, WireTier tier, WireTension tension) {
            // The position is packed with asLong and boxed, so indexOf compares by value.
            int at = to.indexOf(pos.asLong());
            // When a link to pos already exists, its tier and tension are overwritten in place, so
            // a position is never listed twice.
            if (at >= 0) {
                tiers.set(at, (byte) tier.ordinal());
                this.tension.set(at, (byte) tension.id());
                return;
            }
            to.add(pos.asLong());
            tiers.add((byte) tier.ordinal());
            this.tension.add((byte) tension.id());
        }

        void remove(BlockPos pos) {
            int at = to.indexOf(pos.asLong());
            if (at < 0) {
                return;
            }
            // at is an int, so this removes by index and not by value. The same index is then
            // removed from the other two lists.
            to.remove(at);
            tiers.remove(at);
            tension.remove(at);
        }

        /**
         * Changes only the tension of an existing span. An unknown position is ignored.
         */
        void tension(BlockPos pos, WireTension t) {
            int at = to.indexOf(pos.asLong());
            if (at >= 0) {
                tension.set(at, (byte) t.id());
            }
        }
    }

    /**
     * Read-modify-write of a terminal's spans: reads Links/LinkTiers/LinkTension,
     * hands the working set to {@code change}, and writes it back.
     */
    private static void edit(PonderLevel world, BlockPos at, Consumer<Spans> change) {
        try {
            BlockEntity be = world.getBlockEntity(at);
            // With no block entity at the position, nothing is read, changed or written.
            if (be == null) {
                return;
            }
            CompoundTag tag = be.saveWithoutMetadata(world.registryAccess());
            Spans s = new Spans();
            long[] to = tag.getLongArray("Links");
            byte[] tiers = tag.getByteArray("LinkTiers");
            byte[] tens = tag.getByteArray("LinkTension");
            // Links decides how many spans exist. A missing tier falls back to COPPER's ordinal
            // and a missing tension to -1. Extra entries beyond the length of Links are dropped on
            // write-back.
            for (int i = 0; i < to.length; i++) {
                s.to.add(to[i]);
                s.tiers.add(i < tiers.length ? tiers[i] : (byte) WireTier.COPPER.ordinal());
                s.tension.add(i < tens.length ? tens[i] : (byte) -1);
            }
            // The consumer works on the copy only. Nothing is written if it throws.
            change.accept(s);
            long[] o = new long[s.to.size()];
            byte[] ot = new byte[s.to.size()];
            byte[] oe = new byte[s.to.size()];
            for (int i = 0; i < o.length; i++) {
                o[i] = s.to.get(i);
                ot[i] = s.tiers.get(i);
                oe[i] = s.tension.get(i);
            }
            // All three arrays are always written, so LinkTension is created here even if the tag
            // lacked it.
            tag.putLongArray("Links", o);
            tag.putByteArray("LinkTiers", ot);
            tag.putByteArray("LinkTension", oe);
            be.loadWithComponents(tag, world.registryAccess());
        } catch (RuntimeException ex) {
            com.alsator.CreateStats.LOGGER.warn("[Ponder] a terminal's spans could not be written: {}", ex.toString());
        }
    }

    /** A terminal takes its spans down — here and on each far end. */
    public static KitInstruction strip(BlockPos terminal, int afterTicks) {
        // Runs for a single tick and only overrides step.
        return new KitInstruction(afterTicks, 1) {
            @Override protected void step(PonderScene scene, int tick, boolean last) {
                PonderLevel world = scene.getWorld();
                List<BlockPos> ends = new java.util.ArrayList<>();
                // The far ends are collected inside the consumer before the lists are cleared. The
                // loop below depends on that order, because clearing first would leave it nothing
                // to visit.
                edit(world, terminal, s -> {
                    for (long each : s.to) {
                        ends.add(BlockPos.of(each));
                    }
                    s.to.clear();
                    s.tiers.clear();
                    s.tension.clear();
                });
                // Each far end drops its entry for this terminal, so neither side keeps a
                // one-sided link.
                for (BlockPos end : ends) {
                    edit(world, end, s -> s.remove(terminal));
                }
            }
        };
    }

    /** Sets a span's tension at both ends. */
    public static KitInstruction tension(BlockPos a, BlockPos b, WireTension tension, int afterTicks) {
        return new KitInstruction(afterTicks, 1) {
            @Override protected void step(PonderScene scene, int tick, boolean last) {
                // Both directions are set. An end that does not list the other is left unchanged.
                edit(scene.getWorld(), a, s -> s.tension(b, tension));
                edit(scene.getWorld(), b, s -> s.tension(a, tension));
            }
        };
    }

    /** Drops the whole span set of each of {@code terminals}, in their own nbt only. */
    public static KitInstruction cleared(BlockPos[] terminals, int afterTicks) {
        return new KitInstruction(afterTicks, 1) {
            @Override protected void step(PonderScene scene, int tick, boolean last) {
                for (BlockPos pos : terminals) {
                    // Far ends that list these terminals keep their entries, so links can become
                    // one-sided.
                    edit(scene.getWorld(), pos, s -> {
                        s.to.clear();
                        s.tiers.clear();
                        s.tension.clear();
                    });
                }
            }
        };
    }

    /** Strips every wire — the board's StudWires and the given terminals' Links. */
    public static KitInstruction unstrung(BlockPos board, BlockPos[] terminals, int afterTicks) {
        return new KitInstruction(afterTicks, 1) {
            @Override protected void step(PonderScene scene, int tick, boolean last) {
                PonderLevel world = scene.getWorld();
                // One try wraps the whole step, so a failure at the board or at any terminal skips
                // every remaining terminal.
                try {
                    BlockEntity be = world.getBlockEntity(board);
                    if (be != null) {
                        CompoundTag tag = be.saveWithoutMetadata(world.registryAccess());
                        // Replaces StudWires with an empty list instead of removing the key.
                        tag.put("StudWires", new ListTag());
                        be.loadWithComponents(tag, world.registryAccess());
                    }
                    for (BlockPos t : terminals) {
                        BlockEntity te = world.getBlockEntity(t);
                        if (te != null) {
                            CompoundTag tag = te.saveWithoutMetadata(world.registryAccess());
                            tag.putLongArray("Links", new long[0]);
                            tag.putByteArray("LinkTiers", new byte[0]);
                            // LinkTension is emptied only if present, matching how strung treats
                            // it. Far ends outside the given terminals are not touched.
                            if (tag.contains("LinkTension")) {
                                tag.putByteArray("LinkTension", new byte[0]);
                            }
                            te.loadWithComponents(tag, world.registryAccess());
                        }
                    }
                } catch (RuntimeException ex) {
                    com.alsator.CreateStats.LOGGER.warn("[Ponder] the board's wires could not be taken off: {}", ex.toString());
                }
            }
        };
    }
}
