/*
 * Replays recorded power simulations onto real blocks in a ponder scene, one factory per kind of
 * face. Each factory returns an anonymous instruction. Its begin drops every cached face texture
 * of that kind. Each step then reads the block entity's saved tag, overwrites the shown keys with
 * recorded values at the warped tick, and loads the tag back. Each instruction keeps its own last
 * signature and last paint tick, but the texture managers are static, so one instruction's dispose
 * also clears the textures of every other face of that kind.
 */
package com.alsator.client.ponder.fe;

import com.alsator.CreateStats;
import com.alsator.client.ponder.KitInstruction;
import com.alsator.power.BatteryControllerPlan;
import com.alsator.power.BatteryOutputMode;
import com.alsator.power.FeLock;
import com.alsator.power.FePriority;
import com.alsator.power.PduMode;
import com.alsator.power.PduReason;
import com.alsator.power.ReserveProjection;
import com.alsator.power.ponder.FePonderChapters;
import com.alsator.power.ponder.FePonderController;
import com.alsator.power.ponder.FePonderDeal;
import com.alsator.power.ponder.FePonderPlant;
import com.alsator.renderer.BatteryControllerTextureManager;
import com.alsator.renderer.PowerDistributionUnitTextureManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The per-tick drivers for the ponder scenes' real devices. Each returns a
 * {@link KitInstruction} that loads one block's state from a recording at the
 * current tick: the board, the controller, the deal's board and the deal's
 * controller.
 *
 * <p>Each driver hashes what its face shows into a signature and drops the
 * cached face textures only when that signature changes, at most once every
 * two ticks. A failure while dropping them is logged and leaves the world
 * state untouched.
 */
public final class FeFaces {

    /**
     * Holds only static factories, so no instance is ever made.
     */
    private FeFaces() {}

    /**
     * Drives one power distribution unit face to the recording.
     *
     * @param machines is the number of roster rows shown at a ponder tick
     * @param tiered is whether the policy's tiers are shown at that tick;
     *     otherwise every row shows the default tier
     */
    public static KitInstruction pdu(BlockPos board, FePonderPlant.Recording rec, FePonderChapters.Warp warp,
            IntUnaryOperator machines, IntPredicate tiered, int startTick, int duration) {
        // Each call makes a fresh instruction with its own signature state, so two boards driven
        // at once never share a throttle.
        return new KitInstruction(startTick, duration) {
            // Starts at Integer.MIN_VALUE so that the first computed signature differs, unless the
            // hash happens to land on exactly that value.
            private int sig = Integer.MIN_VALUE;
            // Half of MIN_VALUE keeps tick - lastPaint from overflowing. At tick 0 it gives
            // 1073741824, which is at least 2, so the first change paints at once. With MIN_VALUE
            // itself, tick 1 would wrap negative and block painting.
            private int lastPaint = Integer.MIN_VALUE / 2;
            @Override
            protected void begin(PonderScene scene) {
                // Clears board textures cached before the scene started, so the first paint is
                // built from this scene's state.
                PowerDistributionUnitTextureManager.disposeAll();
            }
            @Override
            protected void step(PonderScene scene, int tick, boolean assembling) {
                PonderLevel level = scene.getWorld();
                BlockEntity be = level.getBlockEntity(board);
                // The block may not be placed yet at this tick. Nothing is written and sig is
                // untouched, so a later tick retries.
                if (be == null) return;
                // warp maps the scene tick onto the recording's timeline, and rec.at turns that
                // into the index t used for every per-tick array below.
                int t = rec.at(warp.tick(tick));
                // Clamps the shown row count to 0..rec.machines(). For example, 9 requested of 6
                // recorded gives 6, and -1 gives 0, so m never runs past the recorded machines.
                int count = Math.max(0, Math.min(rec.machines(), machines.applyAsInt(tick)));
                boolean tierOn = tiered.test(tick);
                // Starts from the block's own saved tag, so any key not overwritten below keeps
                // its current value.
                CompoundTag tag = be.saveWithoutMetadata(level.registryAccess());
                PduMode mode = rec.mode[t];
                tag.putInt("Mode", mode.ordinal());
                tag.putInt("Energy", rec.energy[t]);
                tag.putInt("Cap", rec.setup.tuning().bufferCapacity());
                tag.putInt("Flr", rec.setup.tuning().floorPct());
                tag.putInt("Upk", rec.setup.tuning().upkeep());
                tag.putInt("Gen", rec.generation[t]);
                tag.putInt("Dmd", rec.demandShown[t]);
                tag.putInt("Svd", rec.servedDemand[t]);
                // A budget recorded as Integer.MAX_VALUE is written as 0.
                tag.putInt("Bud", rec.runBudget[t] == Integer.MAX_VALUE ? 0 : rec.runBudget[t]);
                ListTag roster = new ListTag();
                int served = 0;
                int shed = 0;
                // crit counts shown rows per tier, and unshed counts the shown rows per tier that
                // are not shed.
                int[] crit = new int[5];
                int[] unshed = new int[5];
                for (int m = 0; m < count; m++) {
                    // Disconnected machines get no row and enter neither tier count.
                    if (!rec.connected[m][t]) continue;
                    PduReason why = rec.reason[m][t];
                    // A row is shed only when its reason is a shed reason and it was not admitted,
                    // so an admitted machine keeps running on the face whatever its reason.
                    boolean isShed = why.isShed() && !rec.admitted[m][t];
                    CompoundTag e = new CompoundTag();
                    // m also indexes FeStage.MACHINE and FeStage.STUD, so those tables must cover
                    // every recorded machine.
                    e.putLong("P", FeStage.MACHINE[m].asLong());
                    e.putString("Nk", "");
                    e.putString("N", rec.machine(m).name());
                    e.putInt("Id", m);
                    e.putInt("Leg", FeStage.STUD[m]);
                    // With tiers hidden, every row reports DEFAULT and the tier counts pile into
                    // that one slot.
                    int tier = tierOn ? rec.tier[m][t] : FePriority.DEFAULT.ordinal();
                    e.putInt("T", tier);
                    e.putInt("D", rec.admitted[m][t] ? rec.machine(m).draw() : 0);
                    e.putInt("C", rec.machine(m).draw());
                    e.putBoolean("S", isShed);
                    e.putInt("L", FeLock.NONE.ordinal());
                    e.putInt("R", why.ordinal());
                    e.putBoolean("Lt", false);
                    roster.add(e);
                    // Tier indexes are clamped to 0..4 to fit the five-slot count arrays.
                    crit[Math.max(0, Math.min(4, tier))]++;
                    if (!isShed) unshed[Math.max(0, Math.min(4, tier))]++;
                }
                tag.put("Roster", roster);
                // The counts the board prints — only over the rows shown so far.
                int servedCount = count < rec.machines() ? countServed(rec, t, count) : rec.servedCount[t];
                int shedCount = count < rec.machines() ? countShed(rec, t, count) : rec.shedCount[t];
                tag.putInt("Served", servedCount);
                tag.putInt("Shed", shedCount);
                // Loading the edited tag is what makes the block entity show this tick's
                // recording.
                be.loadWithComponents(tag, level.registryAccess());

                // Folds in the mode, whether energy is empty, and the fill clamped to 1 in 1024
                // steps. For example, fill 0.5 gives 512, and any fill above 1 hashes like a full
                // buffer.
                int raw = (mode.ordinal() * 31 + (rec.energy[t] <= 0 ? 1 : 0)) * 31
                        + Math.round(Math.min(1.0F, rec.fill(t)) * 1024.0F);
                // Generation, demand and served demand only change the signature in AUTO mode.
                if (mode == PduMode.AUTO) {
                    raw = (raw * 31 + rec.generation[t]) * 31 + rec.demandShown[t];
                    raw = raw * 31 + rec.servedDemand[t];
                }
                boolean turbo = false;
                for (int i = 0; i < 5; i++) {
                    raw = raw * 31 + crit[i];
                    raw = raw * 31 + unshed[i];
                    // Turbo is set when some tier has rows but none of them unshed while energy is
                    // above zero.
                    turbo |= crit[i] > 0 && unshed[i] == 0 && rec.energy[t] > 0;
                }
                raw = raw * 31 + servedCount;
                raw = raw * 31 + shedCount;
                // A tier with rows but none of them running while energy remains
                // blinks on a 900 ms clock, so the clock joins the signature.
                int s = turbo ? raw * 31 + (int) (System.currentTimeMillis() / 900L % 2L) : raw;
                // An unchanged signature means the face already matches, so no textures are
                // dropped.
                if (s == sig) return;
                // Skips a change within two ticks of the last paint. sig is left as it was, so the
                // change is seen again. For example, after a paint at 10, a change at 11 waits and
                // paints at 12 if it still differs.
                if (tick - lastPaint < 2) return;
                // Records the paint before disposing, so a dispose that throws is not retried
                // every tick for the same signature.
                sig = s;
                lastPaint = tick;
                try {
                    // Dropping the cached textures makes the face redraw from the state just
                    // loaded.
                    PowerDistributionUnitTextureManager.disposeAll();
                } catch (RuntimeException ex) {
                    // Only the failure is logged. The tag was already loaded, so the block keeps
                    // this tick's values.
                    CreateStats.LOGGER.warn("[Ponder] the board's face could not be refreshed: {}", ex.toString());
                }
            }
        };
    }

    /** Drives one battery controller face to the recording. */
    public static KitInstruction controller(BlockPos controller, FePonderController.Recording rec,
            FePonderChapters.Warp warp, int startTick, int duration) {
        // Same paint throttle as the board driver: per-instance sig and lastPaint, with the same
        // starting values.
        return new KitInstruction(startTick, duration) {
            private int sig = Integer.MIN_VALUE;
            private int lastPaint = Integer.MIN_VALUE / 2;
            @Override
            protected void begin(PonderScene scene) {
                BatteryControllerTextureManager.disposeAll();
            }
            @Override
            protected void step(PonderScene scene, int tick, boolean assembling) {
                PonderLevel level = scene.getWorld();
                BlockEntity be = level.getBlockEntity(controller);
                // Missing block: skip the tick with no state change.
                if (be == null) return;
                int t = rec.at(warp.tick(tick));
                FePonderController.Setup setup = rec.setup;
                CompoundTag tag = be.saveWithoutMetadata(level.registryAccess());
                // Connected reserve is what is wired at this tick.
                int cap = 0;
                for (int b = 0; b < setup.banks().length; b++) {
                    // Bank b is counted once input 1+b is wired at or before t. For example, with
                    // banks {1000, 500} wired at 0 and 40, cap is 1000 at t=20 and 1500 from t=40.
                    if (rec.wired(1 + b) <= t) cap += setup.banks()[b];
                }
                tag.putInt("Energy", rec.bus[t]);
                tag.putInt("Reserve", rec.reserve[t]);
                tag.putInt("ReserveCap", cap);
                tag.putInt("Gen", rec.generation[t]);
                tag.putInt("Delivered", rec.delivered[t]);
                tag.putInt("Rate", rec.rate[t]);
                tag.putInt("Claim", rec.claim[t]);
                tag.putInt("Stance", rec.stance[t].ordinal());
                tag.putInt("Sustain", rec.sustained[t]);
                tag.putInt("CritDraw", rec.critical[t]);
                tag.putInt("BandFloor", setup.band().floorPct());
                tag.putInt("BandCeil", setup.band().ceilingPct());
                tag.putInt("BandHealthy", setup.band().healthyPct());
                // CfgFloor is written from the band floor, the same value as BandFloor.
                tag.putInt("CfgFloor", setup.band().floorPct());
                tag.putInt("RideT", setup.rideTicks());
                tag.putInt("ClaimPct", setup.claimPct());
                // Each output is on, DIRECT and unlimited; the rest comes from the
                // setup and the recording.
                for (int o = 0; o < setup.outputs().size(); o++) {
                    FePonderController.Output out = setup.outputs().get(o);
                    CompoundTag e = new CompoundTag();
                    e.putBoolean("On", true);
                    e.putInt("Mode", BatteryOutputMode.DIRECT.ordinal());
                    e.putInt("Limit", 0);
                    e.putInt("Floor", out.floorPct());
                    e.putInt("Prio", out.priority().ordinal());
                    // The held, flow, want and why arrays are indexed by output then tick, so they
                    // need one row per setup output.
                    e.putBoolean("Held", rec.held[o][t]);
                    e.putInt("Flow", rec.flow[o][t]);
                    e.putInt("Want", rec.want[o][t]);
                    e.putInt("Ceil", setup.portCeiling());
                    e.putInt("Devs", 1);
                    e.putInt("Why", rec.why[o][t].ordinal());
                    tag.put("Out" + o, e);
                }
                // Input 0 is the source at its generation; inputs 1 and 2 are the
                // banks, each showing the size of its bank's flow.
                for (int d = 0; d < 3; d++) {
                    CompoundTag e = new CompoundTag();
                    e.putBoolean("On", true);
                    e.putInt("Flow", d == 0 ? rec.generation[t] : 0);
                    e.putInt("Tanks", d == 0 ? 0 : 1);
                    e.putInt("Srcs", d == 0 ? 1 : 0);
                    // d - 1 maps inputs 1 and 2 to bank rows 0 and 1. The absolute value shows how
                    // much moved, whichever way the bank's flow went.
                    e.putInt("BMove", d == 0 ? 0 : Math.abs(rec.bankFlow[d - 1][t]));
                    tag.put("In" + d, e);
                }
                be.loadWithComponents(tag, level.registryAccess());

                // Reserve percent uses long math so that reserve * 100 cannot overflow. For
                // example, 750 of 1000 gives 75. With nothing wired it is -1.
                int s = cap > 0 ? (int) (rec.reserve[t] * 100L / cap) : -1;
                int raw = s * 31 + Integer.signum(rec.rate[t]);
                // Rate enters in steps of 10, truncated toward zero: 43 and 47 both give 4, and -9
                // to 9 give 0, where the signum term still tells the direction.
                raw = raw * 31 + (rec.rate[t] / 10);
                raw = raw * 31 + rec.generation[t];
                raw = raw * 31 + rec.delivered[t];
                raw = raw * 31 + rec.stance[t].ordinal();
                // Each output's reason enters, so a change of reason alone repaints.
                for (int o = 0; o < setup.outputs().size(); o++) raw = raw * 31 + rec.why[o][t].ordinal();
                if (raw == sig) return;
                // Same two-tick throttle. A skipped change stays pending because sig is not
                // updated.
                if (tick - lastPaint < 2) return;
                sig = raw;
                lastPaint = tick;
                try {
                    BatteryControllerTextureManager.disposeAll();
                } catch (RuntimeException ex) {
                    CreateStats.LOGGER.warn("[Ponder] the controller's face could not be refreshed: {}",
                            ex.toString());
                }
            }
        };
    }

    /** Drives one of the deal's boards from the deal's recording. */
    public static KitInstruction board(BlockPos board, FePonderDeal.Recording rec, int b,
            BlockPos[] machineMark, int[] leg, FePonderChapters.Warp warp, int startTick, int duration) {
        // Drives board b of the deal, with the paint throttle state kept per instance.
        return new KitInstruction(startTick, duration) {
            private int sig = Integer.MIN_VALUE;
            private int lastPaint = Integer.MIN_VALUE / 2;
            @Override
            protected void begin(PonderScene scene) {
                PowerDistributionUnitTextureManager.disposeAll();
            }
            @Override
            protected void step(PonderScene scene, int tick, boolean assembling) {
                PonderLevel level = scene.getWorld();
                BlockEntity be = level.getBlockEntity(board);
                if (be == null) return;
                int t = rec.at(warp.tick(tick));
                FePonderPlant.Tuning tune = rec.setup.boardTuning();
                // Device index i is shared with machineMark and leg, so both arrays must be at
                // least as long as this board's device list.
                List<FePonderDeal.Device> devs = rec.setup.boards().get(b).devices();
                CompoundTag tag = be.saveWithoutMetadata(level.registryAccess());
                // A deal board runs in AUTO; its intake from the controller's port
                // shows as its generation.
                tag.putInt("Mode", PduMode.AUTO.ordinal());
                tag.putInt("Energy", rec.boardEnergy[b][t]);
                tag.putInt("Cap", tune.bufferCapacity());
                tag.putInt("Flr", tune.floorPct());
                tag.putInt("Upk", tune.upkeep());
                tag.putInt("Gen", rec.intake[b][t]);
                int dmd = 0;
                int served = 0;
                int shed = 0;
                int servedDraw = 0;
                ListTag roster = new ListTag();
                int[] crit = new int[5];
                int[] unshed = new int[5];
                // Each device is one row; a device that was not admitted shows as shed.
                for (int i = 0; i < devs.size(); i++) {
                    FePonderDeal.Device d = devs.get(i);
                    boolean servedHere = rec.admitted[b][i][t];
                    // A tick with no recorded reason shows as RUNNING.
                    PduReason why = rec.why[b][i][t] == null ? PduReason.RUNNING : rec.why[b][i][t];
                    CompoundTag e = new CompoundTag();
                    e.putLong("P", machineMark[i].asLong());
                    e.putString("Nk", "");
                    // Lower-casing with Locale.ROOT keeps the name the same whatever the player's
                    // locale.
                    e.putString("N", d.load().name().toLowerCase(Locale.ROOT));
                    e.putInt("Id", i);
                    e.putInt("Leg", leg[i]);
                    e.putInt("T", d.tier().ordinal());
                    // D carries the draw only while admitted, while C always carries the full
                    // draw.
                    e.putInt("D", servedHere ? d.load().draw() : 0);
                    e.putInt("C", d.load().draw());
                    e.putBoolean("S", !servedHere);
                    e.putInt("L", FeLock.NONE.ordinal());
                    e.putInt("R", why.ordinal());
                    e.putBoolean("Lt", false);
                    roster.add(e);
                    // Demand sums every device's draw, and servedDraw sums only the admitted ones.
                    dmd += d.load().draw();
                    if (servedHere) {
                        served++;
                        servedDraw += d.load().draw();
                        // Here unshed counts served devices per tier, indexed by the raw ordinal,
                        // so tier ordinals must stay below 5.
                        unshed[d.tier().ordinal()]++;
                    } else {
                        shed++;
                    }
                    crit[d.tier().ordinal()]++;
                }
                tag.put("Roster", roster);
                tag.putInt("Dmd", dmd);
                tag.putInt("Svd", servedDraw);
                // The budget is what the controller granted this board at this tick.
                tag.putInt("Bud", rec.granted(b, t));
                // A board that serves nothing shows no shed count either.
                tag.putInt("Served", served);
                tag.putInt("Shed", served > 0 ? shed : 0);
                be.loadWithComponents(tag, level.registryAccess());

                // Fill is clamped to 1 in 1024 steps. For example, 300 of 1200 gives 256.
                int s = Math.round(Math.min(1.0F, (float) rec.boardEnergy[b][t] / tune.bufferCapacity()) * 1024.0F);
                int raw = s * 31 + rec.intake[b][t];
                raw = raw * 31 + dmd;
                raw = raw * 31 + servedDraw;
                for (int i = 0; i < 5; i++) {
                    // crit * 7 + unshed folds both tier counts into one term per tier.
                    raw = raw * 31 + crit[i] * 7 + unshed[i];
                }
                if (raw == sig) return;
                // Same throttle: a change inside two ticks of the last paint waits for a later
                // tick.
                if (tick - lastPaint < 2) return;
                sig = raw;
                lastPaint = tick;
                try {
                    PowerDistributionUnitTextureManager.disposeAll();
                } catch (RuntimeException ex) {
                    CreateStats.LOGGER.warn("[Ponder] a board's face could not be refreshed: {}", ex.toString());
                }
            }
        };
    }

    /** Drives the deal's controller from the shared replay. */
    public static KitInstruction dealController(BlockPos controller, FePonderDeal.Recording rec,
            FePonderChapters.Warp warp, int startTick, int duration) {
        // Drives the deal's controller. All its values come from the deal recording and its setup.
        return new KitInstruction(startTick, duration) {
            private int sig = Integer.MIN_VALUE;
            private int lastPaint = Integer.MIN_VALUE / 2;
            @Override
            protected void begin(PonderScene scene) {
                BatteryControllerTextureManager.disposeAll();
            }
            @Override
            protected void step(PonderScene scene, int tick, boolean assembling) {
                PonderLevel level = scene.getWorld();
                BlockEntity be = level.getBlockEntity(controller);
                if (be == null) return;
                int t = rec.at(warp.tick(tick));
                FePonderDeal.Setup setup = rec.setup;
                CompoundTag tag = be.saveWithoutMetadata(level.registryAccess());
                // Rate is derived as the reserve's change since the previous reading, and is 0 at
                // the first reading. For example, 500 then 480 gives -20.
                int rate = t == 0 ? 0 : rec.reserve[t] - rec.reserve[t - 1];
                int delivered = 0;
                // Delivered is the sum of every board's intake at this tick.
                for (int b = 0; b < setup.boards().size(); b++) delivered += rec.intake[b][t];
                // Energy and generation are always written as 0 for the deal's controller.
                tag.putInt("Energy", 0);
                tag.putInt("Reserve", rec.reserve[t]);
                tag.putInt("ReserveCap", rec.capacity());
                tag.putInt("Gen", 0);
                tag.putInt("Delivered", delivered);
                tag.putInt("Rate", rate);
                tag.putInt("Claim", 0);
                tag.putInt("Stance", rec.stance[t].ordinal());
                tag.putInt("BandFloor", setup.band().floorPct());
                tag.putInt("BandCeil", setup.band().ceilingPct());
                tag.putInt("BandHealthy", setup.band().healthyPct());
                tag.putInt("CfgFloor", setup.band().floorPct());
                tag.putInt("RideT", setup.rideTicks());
                tag.putInt("ClaimPct", setup.claimPct());
                // Always three outputs. An index past the board count is unwired and shows UNWIRED
                // with zero flow, ask and ceiling.
                for (int o = 0; o < 3; o++) {
                    CompoundTag e = new CompoundTag();
                    boolean wired = o < setup.boards().size();
                    e.putBoolean("On", true);
                    e.putInt("Mode", BatteryOutputMode.DIRECT.ordinal());
                    e.putInt("Floor", 0);
                    e.putInt("Prio", FePriority.NORMAL.ordinal());
                    e.putInt("Flow", wired ? rec.intake[o][t] : 0);
                    e.putInt("Want", wired ? rec.asked(o, t) : 0);
                    e.putInt("Ceil", wired ? setup.portCeiling() : 0);
                    e.putInt("Devs", wired ? 1 : 0);
                    e.putInt("Why", (wired ? BatteryControllerPlan.Reason.SERVED
                            : BatteryControllerPlan.Reason.UNWIRED).ordinal());
                    e.putInt("Panels", wired ? 1 : 0);
                    e.putInt("Crit", wired ? rec.askCritical[o][t] : 0);
                    e.putInt("BAsk", wired ? rec.asked(o, t) : 0);
                    e.putInt("BGot", wired ? rec.granted(o, t) : 0);
                    // An unwired port writes 0 rather than reading the reason array, so the
                    // per-board arrays are only read for real boards.
                    e.putInt("BWhy", wired ? rec.reason[o][t].ordinal() : 0);
                    tag.put("Out" + o, e);
                }
                // The forecast the face draws is the recorded outlook at this reading.
                ReserveProjection.Result fc = rec.outlook[t];
                tag.putByteArray("FcTrace", fc.trace());
                tag.putIntArray("FcMarks", fc.packMilestones());
                tag.putBoolean("FcNow", fc.shortNow());
                tag.putIntArray("FcSupply", fc.supply());
                be.loadWithComponents(tag, level.registryAccess());
                // Same reserve percent as the plain controller, -1 when capacity is zero.
                int s = rec.capacity() > 0 ? (int) (rec.reserve[t] * 100L / rec.capacity()) : -1;
                int raw = s * 31 + Integer.signum(rate);
                raw = raw * 31 + delivered;
                raw = raw * 31 + rec.stance[t].ordinal();
                // The forecast joins the signature, so a changed outlook repaints.
                raw = raw * 31 + Arrays.hashCode(fc.packMilestones());
                raw = raw * 31 + (fc.shortNow() ? 1 : 0);
                if (raw == sig) return;
                // Same two-tick throttle as the other drivers.
                if (tick - lastPaint < 2) return;
                sig = raw;
                lastPaint = tick;
                try {
                    BatteryControllerTextureManager.disposeAll();
                } catch (RuntimeException ex) {
                    CreateStats.LOGGER.warn("[Ponder] the controller's face could not be refreshed: {}",
                            ex.toString());
                }
            }
        };
    }

    /**
     * Counts a shown row as served only when it is connected, admitted and was fed more than zero
     * at t, scanning the first count rows.
     */
    private static int countServed(FePonderPlant.Recording rec, int t, int count) {
        int sum = 0;
        for (int m = 0; m < count; m++) if (rec.connected[m][t] && rec.admitted[m][t] && rec.fed[m][t] > 0) sum++;
        return sum;
    }

    /**
     * Counts connected rows that were not admitted. It goes on admission alone and ignores the
     * reason that the roster's S flag also checks.
     */
    private static int countShed(FePonderPlant.Recording rec, int t, int count) {
        int sum = 0;
        for (int m = 0; m < count; m++) if (rec.connected[m][t] && !rec.admitted[m][t]) sum++;
        return sum;
    }

}
