/*
 * Server-side controller for a multi-block garage door, living in the header block. It measures
 * the frame around it, switches the body blocks open or shut row by row while a timed curl
 * animation plays, and stores the FE that pays for idle draw and each move. Each server tick runs
 * these steps in order: rotate the intake counter, keep the wire network built and solved, charge
 * the idle draw, poll the security panel every 40 ticks, then run the row, photo-eye, proximity
 * and auto-close steps. Access rules copied from the panel gate hand use, proximity opening and
 * vehicles through mayOperate. A compact update tag mirrors motion, power and policy to the
 * client, which animates from moveStart and moveTicks and reads the client* fields for its goggle
 * readout.
 */
package com.alsator.blockentity;

import com.alsator.block.DoorEase;
import com.alsator.block.DoorProximity;
import com.alsator.block.DoorTravel;
import com.alsator.block.GarageDoorApproach;
import com.alsator.block.GarageDoorBodyBlock;
import com.alsator.block.GarageDoorCurl;
import com.alsator.block.GarageDoorHeaderBlock;
import com.alsator.block.GarageDoorSite;
import com.alsator.client.GarageDoorEffects;
import com.alsator.power.BoreLinks;
import com.alsator.power.FeGoggle;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.GarageDoorPower;
import com.alsator.power.SecurityDevice;
import com.alsator.security.Clearance;
import com.alsator.security.GovernedDevice;
import com.alsator.security.PanelSweep;
import com.alsator.security.SecurityIdentity;
import com.alsator.security.SecurityLink;
import com.alsator.security.SecurityRoster;
import com.alsator.security.SecuritySegment;
import com.alsator.sound.DoorClip;
import com.alsator.sound.DoorSound;
import com.alsator.sound.GarageDoorSound;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

public class GarageDoorBE extends BlockEntity implements FeGridMember, FeManagedLoad, SecurityDevice, BoreLinks.Socket, GovernedDevice, IHaveGoggleInformation {
   /**
    * Tick periods: 40 between policy polls, 5 between proximity scans, 30 of hold after a trigger,
    * and 100 before an open door may close itself.
    */
   private static final int POLICY_TICKS = 40;
   private static final int PROXIMITY_TICKS = 5;
   private static final int TRIGGER_HOLD = 30;
   private static final int AUTO_CLOSE_TICKS = 100;
   /**
    * Frame size in blocks and this header's column within the frame; a width or height of zero
    * means the door is unformed, as formed() checks.
    */
   private int width;
   private int height;
   private int origin;
   /**
    * Target of the last move; while the move is still timing out, the blocks may still be
    * travelling toward it.
    */
   private boolean open;
   /**
    * Game tick the current move is taken to have begun at, back-dated when a move reverses;
    * Long.MIN_VALUE means no move is known, so progress() reports fully open or fully shut.
    */
   private long moveStart;
   private int moveTicks;
   /**
    * Number of body rows, counted from the bottom, whose blocks are currently set OPEN; kept
    * between 0 and height.
    */
   private int openRows;
   /**
    * FE held for idle draw and move cycles, clipped to capacityFe() on remeasure; it is filled
    * only through energyView.
    */
   private int energy;
   /**
    * Circuit this door is wired into, set through adoptNetwork and cleared by invalidateNetwork;
    * null means unwired and makes tick() rebuild.
    */
   @Nullable
   private FeWireNetwork network;
   private final FeManagedState managed;
   private int ratedDraw;
   private int measuredDraw;
   /**
    * FE received during the current tick; tick() copies it into lastIntake and zeroes it, so
    * lastIntake is one full tick of supply for the readout.
    */
   private int intake;
   private int lastIntake;
   /**
    * Positions of bore links attached to this door, kept free of duplicates by addBore.
    */
   private final List<BlockPos> bores;
   /**
    * Panel this door is bound to; panel() returns the panel there only if it still matches
    * panelHousehold.
    */
   @Nullable
   private BlockPos panelPos;
   @Nullable
   private UUID panelHousehold;
   /**
    * A panel that announced itself before any binding existed; searchCircuit may adopt it, and
    * refreshPolicy clears it once a panel is bound.
    */
   @Nullable
   private BlockPos offeredPanel;
   /**
    * Copy of the panel's roster from the last successful poll; non-null means the door is
    * governed, and it survives loseLink.
    */
   @Nullable
   private SecurityRoster roster;
   private int required;
   private int proximity;
   private boolean failSecure;
   private boolean lockdown;
   private boolean released;
   private boolean sealed;
   private boolean linked;
   private boolean entrance;
   private boolean allowUnmanned;
   /**
    * Both are game ticks; autoClose acts only once both have passed, and Long.MAX_VALUE in
    * autoCloseAt disables auto-close while the door is shut.
    */
   private long holdUntil;
   private long autoCloseAt;
   private int sincePolicy;
   private int sinceProximity;
   /**
    * Last redstone level seen by updatePowered; while true, an open door is not auto-closed.
    */
   private boolean lastPowered;
   /**
    * Set on the first server tick, once the policy poll phase has been offset by position.
    */
   private boolean staggered;
   /**
    * Frame detection reused within a single game tick, keyed by cachedSiteAt.
    */
   @Nullable
   private GarageDoorSite.Detected cachedSite;
   private long cachedSiteAt;
   /**
    * Client-only copies of server state that the client cannot work out itself, filled from the
    * update tag for the goggle readout.
    */
   private boolean clientGoverned;
   private boolean clientLinked;
   private boolean clientWired;
   private boolean clientSuppressed;
   private int clientCircuitSize;
   /**
    * clientCuesFired is a bit set of effect cues already played for the move that began at
    * clientCueStamp.
    */
   private long clientCueStamp;
   private int clientCuesFired;
   private boolean clientLoopRunning;

   /**
    * Values last pushed to clients by pushReadout, used to decide whether another update is worth
    * sending; Integer.MIN_VALUE in lastSyncedEnergy forces the next send.
    */
   private int lastSyncedEnergy;
   private int ticksSinceSync;
   private boolean lastSyncedWired;
   private boolean lastSyncedSuppressed;
   private int lastSyncedCircuit;
   private boolean lastSyncedAfford;
   private static final int SYNC_INTERVAL_TICKS = 10;
   /**
    * Capability view handed to neighbours and the wire network; it accepts FE and never gives any
    * back.
    */
   private final IEnergyStorage energyView;

   public GarageDoorBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
      super(type, pos, state);
      // No move yet, so progress() and settled() treat the door as at rest.
      this.moveStart = -9223372036854775808L;
      // Default travel time for a two-row door, used until the frame is measured.
      this.moveTicks = GarageDoorCurl.moveTicks(2);
      this.managed = new FeManagedState();
      this.bores = new ArrayList(1);
      this.autoCloseAt = Long.MAX_VALUE;
      // Starting at the poll period makes the first tick eligible to poll, though tick() re-phases
      // it by position before the check.
      this.sincePolicy = POLICY_TICKS;
      this.cachedSiteAt = -9223372036854775808L;
      this.clientCueStamp = -9223372036854775808L;
      this.lastSyncedEnergy = Integer.MIN_VALUE;
      this.energyView = new IEnergyStorage() {
         public int receiveEnergy(int amount, boolean simulate) {
            // Take only the free room: with capacity 1000 and 950 stored, an offer of 100 takes
            // 50. A full buffer returns 0 without touching state.
            int accepted = Math.min(amount, GarageDoorBE.this.capacityFe() - GarageDoorBE.this.energy);
            if (accepted <= 0) {
               return 0;
            } else {
               // A simulated offer reports the amount without storing it or counting it as intake.
               if (!simulate) {
                  GarageDoorBE.this.energy += accepted;
                  GarageDoorBE.this.intake += accepted;
                  GarageDoorBE.this.setChanged();
               }

               return accepted;
            }
         }

         public int extractEnergy(int amount, boolean simulate) {
            return 0;
         }

         public int getEnergyStored() {
            return GarageDoorBE.this.energy;
         }

         public int getMaxEnergyStored() {
            return GarageDoorBE.this.capacityFe();
         }

         public boolean canExtract() {
            return false;
         }

         public boolean canReceive() {
            return true;
         }
      };
      this.managed.setPriority(defaultTier());
   }

   /**
    * Priority tier a new door takes in the managed-load state.
    */
   public static FePriority defaultTier() {
      return FePriority.HIGH;
   }

   public int width() {
      return this.width;
   }

   public int height() {
      return this.height;
   }

   public int origin() {
      return this.origin;
   }

   /**
    * Steps back origin blocks, against the width direction, from the header to reach column zero
    * of the frame. A state without FACING falls back to the header itself.
    */
   public BlockPos originPos() {
      BlockState state = this.getBlockState();
      if (!state.hasProperty(GarageDoorHeaderBlock.FACING)) {
         return this.worldPosition;
      } else {
         Direction width = GarageDoorSite.widthAxis(state.getValue(GarageDoorHeaderBlock.FACING));
         return this.worldPosition.relative(width, -this.origin);
      }
   }

   public int area() {
      return this.width * this.height;
   }

   public boolean formed() {
      return this.width > 0 && this.height > 0;
   }

   /**
    * Callers within one tick share one scan; forgetSite drops the cache after this door changes
    * blocks. With no level it detects on every call and caches nothing.
    */
   public GarageDoorSite.Detected site() {
      if (this.level == null) {
         return GarageDoorSite.detect(this.level, this.worldPosition);
      } else {
         long time = this.level.getGameTime();
         if (this.cachedSite == null || this.cachedSiteAt != time) {
            this.cachedSite = GarageDoorSite.detect(this.level, this.worldPosition);
            this.cachedSiteAt = time;
         }

         return this.cachedSite;
      }
   }

   private void forgetSite() {
      this.cachedSite = null;
   }

   public boolean isOpen() {
      return this.open;
   }

   public int moveTicks() {
      return this.moveTicks;
   }

   /**
    * Elapsed ticks plus the render partial go to DoorTravel.openness together with the target
    * state. Without a level or a recorded move, it snaps to 1 when open and 0 when shut.
    */
   public float progress(float partial) {
      if (this.level != null && this.moveStart != -9223372036854775808L) {
         float elapsed = (float)(this.level.getGameTime() - this.moveStart) + partial;
         return DoorTravel.openness(elapsed, this.moveTicks, this.open);
      } else {
         return this.open ? 1.0F : 0.0F;
      }
   }

   /**
    * Ticks into the current move, clamped to 0..moveTicks; with no move it reports a finished
    * move.
    */
   public int elapsedTicks() {
      if (this.level != null && this.moveStart != -9223372036854775808L) {
         long elapsed = this.level.getGameTime() - this.moveStart;
         return (int)Mth.clamp(elapsed, 0L, (long)this.moveTicks);
      } else {
         return this.moveTicks;
      }
   }

   /**
    * At rest with no level or no recorded move; otherwise DoorTravel decides from the start tick
    * and travel time.
    */
   public boolean settled() {
      return this.level == null
         ? true
         : this.moveStart == -9223372036854775808L || DoorTravel.settled(this.level.getGameTime(), this.moveStart, this.moveTicks);
   }

   /**
    * Starts a move toward the requested state and returns whether one began; it works only on the
    * server and only on a formed door. A request for a state already reached is ignored, but the
    * same state mid-travel restarts the timing from the current position. When powered and the
    * direction changes, one cycle of FE must be paid, or the refuse sound plays and nothing moves.
    * Unpowered calls, used by the photo eye and panel overrides, move for free.
    */
   public boolean setOpen(boolean open, boolean powered) {
      if (this.level != null && !this.level.isClientSide()) {
         if (!this.formed()) {
            return false;
         } else if (open == this.open && this.settled()) {
            return false;
         } else if (powered && open != this.open && !this.spendCycle()) {
            this.refuse();
            return false;
         } else {
            long now = this.level.getGameTime();
            // Despite the name, this holds the current openness fraction from 0 to 1, which
            // resumeStart uses to back-date the start.
            float elapsed = this.progress(0.0F);
            // Travel time follows the current height, in case the frame was remeasured since the
            // last move.
            this.moveTicks = GarageDoorCurl.moveTicks(this.height);
            this.open = open;
            // Resume from the current position if reversed mid-travel
            this.moveStart = DoorTravel.resumeStart(now, this.moveTicks, elapsed, open);
            // Opening arms auto-close 100 ticks out; closing disarms it.
            this.autoCloseAt = open ? now + AUTO_CLOSE_TICKS : Long.MAX_VALUE;
            this.setChanged();
            // Push MoveStart and MoveTicks to clients so their animation and cues restart for this
            // move.
            this.sync();
            this.depart();
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Sounds come from the middle of the opening when the frame is valid, else from the header
    * block.
    */
   private Vec3 soundPos() {
      GarageDoorSite.Detected s = this.site();
      return s.ok() ? this.openingCentre(s) : Vec3.atCenterOf(this.worldPosition);
   }

   private void depart() {
      if (this.level != null && !this.level.isClientSide()) {
         Vec3 whereToPlay = this.soundPos();
         // Volume and pitch are both derived from the door's area.
         int door = this.area();
         this.level
            .playSound(null, whereToPlay.x, whereToPlay.y, whereToPlay.z, DoorSound.event(GarageDoorSound.kit().depart()), SoundSource.BLOCKS, GarageDoorSound.volume(door), GarageDoorSound.pitch(door));
      }
   }

   private void refuse() {
      if (this.level != null && !this.level.isClientSide()) {
         Vec3 whereToPlay = this.soundPos();
         this.level.playSound(null, whereToPlay.x, whereToPlay.y, whereToPlay.z, DoorSound.event(DoorClip.REFUSE), SoundSource.BLOCKS, 0.55F, 1.0F);
      }
   }

   /**
    * A denied player is logged to the panel as a refused attempt, hears the refuse sound and gets
    * an action-bar message naming lockdown or else the required clearance badge. An allowed player
    * is logged and toggles the door as a paid move.
    */
   public boolean toggleByHand(Player player) {
      if (this.level != null && !this.level.isClientSide()) {
         if (!this.mayOperate(player)) {
            this.noteAccess(player, false);
            this.refuse();
            Component reason = (Component)(this.lockedDown()
               ? Component.translatable("message.create_stats.garage_door.lockdown")
               : Component.translatable("message.create_stats.garage_door.clearance", new Object[]{Clearance.badge(this.required)}));
            player.displayClientMessage(reason, true);
            return false;
         } else {
            this.noteAccess(player, true);
            return this.setOpen(!this.open, true);
         }
      } else {
         return false;
      }
   }

   public IEnergyStorage energyHandle() {
      return this.energyView;
   }

   public int storedFe() {
      return this.energy;
   }

   /**
    * Buffer size, cycle cost and transfer rate are all computed by GarageDoorPower from the area,
    * so they change when the frame is remeasured.
    */
   public int capacityFe() {
      return GarageDoorPower.buffer(this.area());
   }

   public int cycleCost() {
      return GarageDoorPower.cycleCost(this.area());
   }

   /**
    * True when the distribution panel has not suppressed the door and the stored FE covers one
    * cycle for this area.
    */
   public boolean hasPower() {
      return this.managed.isSuppressed() ? false : GarageDoorPower.canAffordCycle(this.energy, this.area());
   }

   /**
    * Deducts one cycle and adds it to this tick's measured draw; energy is left untouched when
    * suppressed or short.
    */
   private boolean spendCycle() {
      if (this.managed.isSuppressed()) {
         return false;
      } else {
         int cost = this.cycleCost();
         if (this.energy < cost) {
            return false;
         } else {
            this.energy -= cost;
            this.measuredDraw += cost;
            this.setChanged();
            return true;
         }
      }
   }

   public boolean governed() {
      return this.roster != null;
   }

   public int requiredLevel() {
      return this.required;
   }

   public int proximityRadius() {
      return this.proximity;
   }

   public boolean failSecure() {
      return this.failSecure;
   }

   public boolean lockedDown() {
      return this.lockdown;
   }

   public boolean released() {
      return this.released;
   }

   public boolean isEntrance() {
      return this.entrance;
   }

   public boolean allowsUnmanned() {
      return this.allowUnmanned;
   }

   /**
    * Synced so the goggle readout on clients shows the new setting.
    */
   public void setAllowUnmanned(boolean allow) {
      this.allowUnmanned = allow;
      this.setChanged();
      this.sync();
   }

   /**
    * The next tick increments past the period and so polls the panel.
    */
   public void repoll() {
      this.sincePolicy = POLICY_TICKS;
   }

   /**
    * Ignored once bound, for null, or when the same panel is already on offer, so repeated offers
    * do not keep forcing polls.
    */
   public void offerPanel(BlockPos panel) {
      if (this.panelPos == null && panel != null && !panel.equals(this.offeredPanel)) {
         this.offeredPanel = panel.immutable();
         this.sincePolicy = POLICY_TICKS;
      }
   }

   /**
    * Forgets a departing panel whether it was only offered or actually bound; unbinding forces a
    * poll so refreshPolicy can find another or report the link lost. The roster is kept.
    */
   public void releasePanel(BlockPos panel) {
      if (panel != null) {
         if (panel.equals(this.offeredPanel)) {
            this.offeredPanel = null;
         }

         if (panel.equals(this.panelPos)) {
            this.panelPos = null;
            this.sincePolicy = POLICY_TICKS;
         }
      }
   }

   @Nullable
   public UUID governingHousehold() {
      return this.panelHousehold;
   }

   public boolean toggleUnmanned() {
      this.setAllowUnmanned(!this.allowUnmanned);
      return this.allowUnmanned;
   }

   /**
    * Returns the bound panel only if its chunk is loaded, the block entity there is a panel and
    * SecurityIdentity still accepts it for the stored household; otherwise null, without changing
    * the binding.
    */
   @Nullable
   public HomeSecurityPanelBE panel() {
      if (this.level != null && this.panelPos != null) {
         return !this.level.isLoaded(this.panelPos)
            ? null
            : (
               this.level.getBlockEntity(this.panelPos) instanceof HomeSecurityPanelBE panel
                     && SecurityIdentity.accepts(this.level, this.panelHousehold, this.worldPosition, panel)
                  ? panel
                  : null
            );
      } else {
         return null;
      }
   }

   /**
    * Rules in order of precedence: an ungoverned door opens for anyone; fire release opens for
    * all, except entrances, which stay owner only; a sealed house admits only the owner; lockdown
    * shuts ordinary doors to everyone and leaves entrances to the owner; otherwise the roster must
    * pass the player's UUID at the required level. A null player, used for unmanned vehicles,
    * passes only when ungoverned, or released on a non-entrance.
    */
   public boolean mayOperate(@Nullable Player by) {
      if (this.roster == null) {
         return true;
      } else if (this.released) {
         return !this.entrance ? true : this.isOwner(by);
      } else if (this.sealed) {
         return this.isOwner(by);
      } else if (this.lockdown) {
         return this.entrance ? this.isOwner(by) : false;
      } else {
         return by != null && this.roster.passes(by.getUUID(), this.required);
      }
   }

   private boolean isOwner(@Nullable Player p) {
      return p != null && this.roster != null && this.roster.isOwner(p.getUUID());
   }

   /**
    * Logs to the panel only when one is reachable; while the link is down the attempt goes
    * unrecorded.
    */
   public void noteAccess(Player who, boolean opened) {
      HomeSecurityPanelBE panel = this.panel();
      if (panel != null) {
         BlockPos where = this.worldPosition;
         int required = this.required;
         Component name = this.deviceName();
         panel.recordAccess(who, where, name.getString(), required, opened);
      }
   }

   public void tick() {
      if (this.level != null && !this.level.isClientSide()) {
         // Rotate the intake counter first, so energy received since the previous tick becomes
         // lastIntake.
         this.lastIntake = this.intake;
         this.intake = 0;
         if (!this.staggered) {
            // Spread policy polls across ticks so doors don't all poll at once
            this.staggered = true;
            // Offsets the poll phase by position: floorMod 7 sets 33, so the first poll comes 7
            // ticks later; floorMod 0 sets 40 and polls on this very tick.
            this.sincePolicy = POLICY_TICKS - Math.floorMod(this.worldPosition.asLong(), POLICY_TICKS);
         }

         // Rebuild the circuit when it is missing or marked dirty; if BoreLinks.prune returns
         // true, the rest of this tick is skipped and the build waits for a later tick.
         if (this.network == null || this.network.isDirty()) {
            if (BoreLinks.prune(this.level, this)) {
               return;
            }

            FeWireNetwork.buildFrom(this);
         }

         if (this.network != null) {
            this.network.solveOnce(this.level);
         }

         // Outside distribution-panel control, any shed flag left over from earlier is cleared.
         if (this.network == null || !this.network.isPduManaged(this.level.getGameTime())) {
            this.setManagedShed(false);
         }

         // Rated draw is what the door would pull at its current charge, and zero when forced off.
         // measuredDraw restarts at zero and collects the idle draw plus any cycle spent later in
         // this tick.
         this.ratedDraw = this.managed.isForcedOff() ? 0 : GarageDoorPower.ratedDrawFor(this.energy, this.area());
         this.measuredDraw = 0;
         int draw = GarageDoorPower.idleDraw(this.area());
         // Idle draw is paid only by a formed, unsuppressed door that can cover it in full; a door
         // short of it pays nothing rather than going negative.
         if (this.formed() && !this.managed.isSuppressed() && this.energy >= draw) {
            this.energy -= draw;
            this.measuredDraw = draw;
            this.setChanged();
         }

         if (++this.sincePolicy >= POLICY_TICKS) {
            this.sincePolicy = 0;
            this.remeasure();
            this.refreshPolicy();
         }

         // The readout runs even for unformed doors, so clients learn of power changes; the
         // movement steps below need a frame.
         this.pushReadout();
         if (!this.formed()) {
            return;
         }

         // Order matters: rows follow the animation first, the photo eye may then reverse a
         // closing door, the scan every 5 ticks may open it, and auto-close runs last so it sees
         // the holds those steps set.
         this.settleRows();
         this.photoEye();
         if (++this.sinceProximity >= PROXIMITY_TICKS) {
            this.sinceProximity = 0;
            this.sense();
         }

         this.autoClose();
      }
   }

   // Sends a client update only when the readout has changed noticeably
   private void pushReadout() {
      // Allows at most one send per 10 ticks; once the counter reaches 10 it stays there until a
      // send happens, so the comparison then runs every tick.
      if (this.ticksSinceSync < SYNC_INTERVAL_TICKS) {
         ++this.ticksSinceSync;
      } else {
         boolean wired = this.network != null;
         boolean suppressed = this.managed.isSuppressed();
         int circuitSize = wired ? this.network.size() : 0;
         // Energy counts as moved when it drifts by a twelfth of a cycle or crosses the
         // affordability line: a cycle cost of 600 gives a step of 50, and any cost below 12 gives
         // a step of 1.
         int step = Math.max(1, this.cycleCost() / 12);
         boolean afford = GarageDoorPower.canAffordCycle(this.energy, this.area());
         boolean moved = this.lastSyncedEnergy == Integer.MIN_VALUE
            || Math.abs(this.energy - this.lastSyncedEnergy) >= step
            || afford != this.lastSyncedAfford;
         boolean flagsChanged = wired != this.lastSyncedWired || suppressed != this.lastSyncedSuppressed;
         boolean circuitChanged = circuitSize != this.lastSyncedCircuit;
         if ((moved || flagsChanged || circuitChanged)) {
            this.ticksSinceSync = 0;
            this.lastSyncedEnergy = this.energy;
            this.lastSyncedAfford = afford;
            this.lastSyncedWired = wired;
            this.lastSyncedSuppressed = suppressed;
            this.lastSyncedCircuit = circuitSize;
            this.sync();
         }
      }
   }

   /**
    * Client effects run only while a move is timing out.
    */
   public void clientTick() {
      if (!this.settled()) {
         GarageDoorEffects.tick(this);
      }
   }

   /**
    * Lets client effects fire each numbered cue once per move. A new moveStart clears the set;
    * then cue 2 sets bit 4, and a second claim of cue 2 returns false.
    */
   public boolean claimCue(int cue) {
      if (this.clientCueStamp != this.moveStart) {
         this.clientCueStamp = this.moveStart;
         this.clientCuesFired = 0;
      }

      int bit = 1 << cue;
      if ((this.clientCuesFired & bit) != 0) {
         return false;
      } else {
         this.clientCuesFired |= bit;
         return true;
      }
   }

   public boolean loopRunning() {
      return this.clientLoopRunning;
   }

   public void setLoopRunning(boolean running) {
      this.clientLoopRunning = running;
   }

   public Vec3 audiblePos() {
      return this.soundPos();
   }

   /**
    * Runs on each policy poll, and a bad frame stands the door down. When size or column changed,
    * the old curtain is cleared first, because ownCurtain reads width and height before they are
    * overwritten. Stored energy is then clipped to the new area-based capacity and openRows to the
    * new height. Finally the frame is formed and every row is rewritten to match openRows.
    */
   private void remeasure() {
      GarageDoorSite.Detected s = this.site();
      if (!s.ok()) {
         this.standDown();
      } else {
         int raisedW = s.frame().width();
         int raisedH = s.frame().height();
         int column = s.columnOf(this.worldPosition);
         if (raisedW != this.width || raisedH != this.height || column != this.origin) {
            if (this.level != null && this.width > 0 && this.height > 0) {
               GarageDoorSite.clearCurtain(this.level, this.ownCurtain());
            }

            this.width = raisedW;
            this.height = raisedH;
            this.origin = column;
            this.openRows = Math.min(this.openRows, raisedH);
            this.moveTicks = GarageDoorCurl.moveTicks(this.height);
            this.energy = Math.min(this.energy, this.capacityFe());
            // The cached detection described the old dimensions.
            this.forgetSite();
            this.setChanged();
            this.sync();
         }

         GarageDoorSite.form(this.level, this.worldPosition);
         // form may change blocks, so the cached scan is dropped before applyRows reads the body
         // rows.
         this.forgetSite();
         this.applyRows(this.openRows, true);
      }
   }

   /**
    * Clears the curtain only if a frame was formed, then zeroes size and rows so formed() turns
    * false; energy and the open flag stay as they are.
    */
   private void standDown() {
      if (this.width > 0 && this.height > 0 && this.level != null) {
         GarageDoorSite.clearCurtain(this.level, this.ownCurtain());
      }

      this.width = 0;
      this.height = 0;
      this.openRows = 0;
      this.setChanged();
      this.sync();
   }

   /**
    * Lists body positions column by column from the origin. Row 0 is height blocks below the
    * header line and the top row sits just below it; for height 3, rows 0, 1 and 2 lie 3, 2 and 1
    * blocks down. The list is empty without FACING.
    */
   private List<BlockPos> ownCurtain() {
      List<BlockPos> out = new ArrayList<>();
      BlockState state = this.getBlockState();
      if (!state.hasProperty(GarageDoorHeaderBlock.FACING)) {
         return out;
      } else {
         Direction width = GarageDoorSite.widthAxis(state.getValue(GarageDoorHeaderBlock.FACING));
         BlockPos origin = this.originPos();

         for(int column = 0; column < this.width; ++column) {
            for(int row = 0; row < this.height; ++row) {
               out.add(origin.relative(width, column).below(this.height - row));
            }
         }

         return out;
      }
   }

   /**
    * SecurityLink.resolve gets the bound panel, whether a binding exists and is loaded, whether a
    * search is worth trying, and searchCircuit as the search. An UNKNOWN state leaves everything
    * as it was, and a lost state drops the link. Otherwise the panel's roster and per-door
    * settings are copied here.
    */
   private void refreshPolicy() {
      if (this.level != null) {
         SecurityLink.Contact contact = SecurityLink.resolve(
            this.panel(), this.panelPos != null, this.panelPos != null && this.level.isLoaded(this.panelPos), this.network != null || this.offeredPanel != null, this::searchCircuit
         );
         if (contact.state() != SecurityLink.UNKNOWN) {
            if (contact.state().isLost()) {
               this.loseLink();
            } else {
               HomeSecurityPanelBE panel = (HomeSecurityPanelBE)contact.panel();
               if (panel != null) {
                  boolean hadRoster = this.roster != null;
                  int prevRequired = this.required;
                  int prevProximity = this.proximity;
                  boolean prevFailSecure = this.failSecure;
                  boolean prevEntrance = this.entrance;
                  boolean wasLinked = this.linked;
                  this.linked = true;
                  this.panelPos = panel.getBlockPos();
                  // The household is re-read on every poll, so later panel() checks compare
                  // against the panel's current identity.
                  this.panelHousehold = SecurityIdentity.householdOf(panel);
                  this.offeredPanel = null;
                  boolean wasLocked = this.lockdown;
                  boolean wasReleased = this.released;
                  boolean wasSealed = this.sealed;
                  // Replaces the roster wholesale with a fresh copy instead of merging it.
                  this.roster = panel.rosterSnapshot();
                  this.required = panel.requiredLevel(this.worldPosition);
                  this.proximity = panel.proximity(this.worldPosition);
                  this.failSecure = panel.failSecure();
                  this.lockdown = panel.lockedDown();
                  this.released = panel.released();
                  this.sealed = panel.houseSealed();
                  this.entrance = panel.isEntrance(this.worldPosition);
                  this.setChanged();
                  // A change of lockdown, release or seal acts at once on ordinary doors, without
                  // charging energy: lockdown or seal shuts an open one, and release opens a shut
                  // one. Entrances are left to their owners.
                  if (wasLocked != this.lockdown || wasReleased != this.released || wasSealed != this.sealed) {
                     if ((this.lockdown || this.sealed) && this.open && !this.entrance) {
                        this.setOpen(false, false);
                     } else if (this.released && !this.open && !this.entrance) {
                        this.setOpen(true, false);
                     }

                     this.sync();
                  } else if (!hadRoster || !wasLinked || prevRequired != this.required || prevProximity != this.proximity || prevFailSecure != this.failSecure || prevEntrance != this.entrance) {
                     this.sync();
                  }
               }
            }
         }
      }
   }

   /**
    * Unbinds but keeps the roster and clearance, so the door goes on enforcing the last known
    * policy. Only the link, lockdown and release flags are cleared, and a sync is sent only when
    * one of them actually changes.
    */
   private void loseLink() {
      this.panelPos = null;
      if (this.linked || this.lockdown || this.released) {
         this.linked = false;
         this.lockdown = false;
         this.released = false;
         this.setChanged();
         this.sync();
      }
   }

   /**
    * Prefers the nearest panel that PanelSweep finds on this circuit for the door's policy anchor
    * and household; otherwise it falls back to an offered panel that SecurityIdentity.offered
    * accepts.
    */
   @Nullable
   private HomeSecurityPanelBE searchCircuit() {
      HomeSecurityPanelBE segmentPanel = PanelSweep.nearest(this.level, this.network, this.worldPosition, SecuritySegment.policyAnchor(this.level, this.worldPosition), this.panelHousehold);
      return segmentPanel != null ? segmentPanel : SecurityIdentity.offered(this.level, this.offeredPanel, this.worldPosition, this.panelHousehold);
   }

   /**
    * Averages the two corner blocks and adds half a block: corners at x 10 and 13 give 11.5 + 0.5
    * = 12.0.
    */
   private Vec3 openingCentre(GarageDoorSite.Detected s) {
      BlockPos a = s.at(s.frame().interiorMinH(), s.frame().bottomV());
      BlockPos b = s.at(s.frame().interiorMaxH(), s.frame().topV());
      return new Vec3((double)(a.getX() + b.getX()) / 2.0 + 0.5, (double)(a.getY() + b.getY()) / 2.0 + 0.5, (double)(a.getZ() + b.getZ()) / 2.0 + 0.5);
   }

   /**
    * Each corner becomes a unit cube and minmax unions them, so the box spans whole blocks from
    * corner to corner: corners at y 64 and 66 give minY 64 and maxY 67.
    */
   private AABB openingBox(GarageDoorSite.Detected s) {
      BlockPos a = s.at(s.frame().interiorMinH(), s.frame().bottomV());
      BlockPos b = s.at(s.frame().interiorMaxH(), s.frame().topV());
      AABB bb = new AABB(a);
      AABB one = new AABB(b);
      return bb.minmax(one);
   }

   // Returns {outward, along width, vertical} offsets of a point from the opening centre
   private double[] localOf(Vec3 point, Vec3 centre, Direction facing) {
      Vec3 offset = point.subtract(centre);
      // A point two blocks out along the facing and one block up gives 2 and 1 in the first and
      // last entries.
      Vec3 out = Vec3.atLowerCornerOf(facing.getNormal());
      Vec3 along = Vec3.atLowerCornerOf(GarageDoorSite.widthAxis(facing).getNormal());
      return new double[]{offset.dot(out), offset.dot(along), offset.y};
   }

   /**
    * Proximity opening, run every 5 ticks. It is skipped under lockdown unless released, in a
    * sealed house unless released or an entrance, and when the radius is 0 or below. Players are
    * checked first; vehicles are checked only when no player qualifies.
    */
   private void sense() {
      if (this.level != null) {
         GarageDoorSite.Detected s = this.site();
         if (s.ok()) {
            if (!this.lockdown || this.released) {
               if (!this.sealed || this.released || this.entrance) {
                  if (this.proximity <= 0) {
                     return;
                  } else {
                     Vec3 openingCentre = this.openingCentre(s);
                     Direction facing = s.facing();
                     long now = this.level.getGameTime();
                     boolean wanted = false;
                     AABB opening = this.openingBox(s);
                     // Candidates come from the opening inflated by the radius;
                     // DoorProximity.nearBox then tests each player's position against that
                     // radius.
                     AABB near = opening.inflate((double)this.proximity);

                     for(Player p : this.level.getEntitiesOfClass(Player.class, near)) {
                        if (!p.isSpectator()
                           && DoorProximity.nearBox(
                              p.getX(),
                              p.getY(),
                              p.getZ(),
                              opening.minX,
                              opening.minY,
                              opening.minZ,
                              opening.maxX,
                              opening.maxY,
                              opening.maxZ,
                              this.proximity
                           )
                           && this.mayOperate(p)) {
                           wanted = true;
                           break;
                        }
                     }

                     if (!wanted) {
                        // Vehicles are searched in a cube around the centre reaching half the
                        // larger side plus 5: a door 4 wide and 3 high gives 2 + 5 = 7 blocks.
                        double reach = (double)Math.max(this.width, this.height) / 2.0 + 4.0 + 1.0;
                        AABB sweep = new AABB(openingCentre, openingCentre).inflate(reach);

                        for(Entity v : this.level.getEntities((Entity)null, sweep, this::isVehicle)) {
                           double[] off = this.localOf(v.position(), openingCentre, facing);
                           // Speed toward the facing side; GarageDoorApproach.arriving weighs it
                           // with the local offsets, the door size and 4.
                           double approach = v.getDeltaMovement().dot(Vec3.atLowerCornerOf(facing.getNormal()));
                           if (GarageDoorApproach.arriving(off[0], off[1], off[2], approach, this.width, this.height, 4) && this.vehiclePasses(v)) {
                              wanted = true;
                              break;
                           }
                        }
                     }

                     // A trigger holds the door for 30 ticks. A shut door opens as a paid move; an
                     // open one has its auto-close pushed 100 ticks out.
                     if (wanted) {
                        this.holdUntil = now + TRIGGER_HOLD;
                        if (!this.open) {
                           this.setOpen(true, true);
                        } else {
                           this.autoCloseAt = now + AUTO_CLOSE_TICKS;
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Accepts anything that is not a player and is a vehicle entity, a Create contraption or an
    * entity carrying passengers.
    */
   private boolean isVehicle(Entity e) {
      if (e instanceof Player) {
         return false;
      } else {
         return e instanceof VehicleEntity || e instanceof AbstractContraptionEntity || e.isVehicle();
      }
   }

   /**
    * The first player rider alone decides; with no player aboard, the door needs allowUnmanned and
    * a null player passing mayOperate.
    */
   private boolean vehiclePasses(Entity v) {
      for(Entity rider : v.getPassengers()) {
         if (rider instanceof Player) {
            return this.mayOperate((Player)rider);
         }
      }

      return this.allowUnmanned && this.mayOperate(null);
   }

   // Reopens a closing door when something is standing in the doorway
   private void photoEye() {
      // Acts only during a closing move on a valid frame. The first living or ridden entity within
      // half the larger side plus 1 of the centre that inDoorway places in the opening reopens the
      // door without charge and holds it for 30 ticks.
      if (this.level != null) {
         if (!this.open) {
            if (!this.settled()) {
               GarageDoorSite.Detected s = this.site();
               if (s.ok()) {
                  Vec3 openingCentre = this.openingCentre(s);
                  Direction facing = s.facing();
                  double reach = (double)Math.max(this.width, this.height) / 2.0 + 1.0;
                  AABB sweep = new AABB(openingCentre, openingCentre).inflate(reach);

                  for(Entity e : this.level.getEntities((Entity)null, sweep,
                        candidate -> candidate instanceof LivingEntity || candidate.isVehicle() || !candidate.getPassengers().isEmpty())) {
                     double[] off = this.localOf(e.position(), openingCentre, facing);
                     if (GarageDoorApproach.inDoorway(off[0], off[1], off[2], this.width, this.height)) {
                        this.setOpen(true, false);
                        this.holdUntil = this.level.getGameTime() + TRIGGER_HOLD;
                        return;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Closes an open, settled door once both the hold and the auto-close time have passed, unless
    * fire release holds it or redstone is on. The close is a paid move, so with a short buffer
    * setOpen refuses and the door stays open.
    */
   private void autoClose() {
      if (this.level != null && this.open && this.settled()) {
         long now = this.level.getGameTime();
         if (now >= this.holdUntil && now >= this.autoCloseAt) {
            if (this.released) {
               return;
            }

            if (this.lastPowered) {
               return;
            }

            if (!this.setOpen(false, true)) {
               this.autoCloseAt = now + AUTO_CLOSE_TICKS;
            }
         }
      }
   }

   /**
    * Maps animation progress through the drum easing to a row count: eased 0.5 on a 4-high door
    * gives floor(2.0) = 2 open rows. Blocks are touched only when the count changes.
    */
   private void settleRows() {
      if (this.level != null) {
         float t = DoorEase.DRUM.curve(this.progress(0.0F), this.open);
         int target = Math.max(0, Math.min(this.height, (int)Math.floor((double)(t * (float)this.height))));
         if (target != this.openRows) {
            this.applyRows(target, false);
         }
      }
   }

   /**
    * Rewrites only the rows between the old and new counts; rows below target become OPEN and the
    * rest shut. Going from 1 to 3 visits rows 1 and 2 and opens them, while going from 3 to 1
    * visits the same rows and shuts them. force visits every row. With an invalid frame nothing
    * happens and openRows stays as it was.
    */
   private void applyRows(int target, boolean force) {
      if (this.level != null) {
         GarageDoorSite.Detected s = this.site();
         if (s.ok()) {
            int from = force ? 0 : Math.min(this.openRows, target);
            int to = force ? this.height : Math.max(this.openRows, target);

            for(int row = from; row < to; ++row) {
               boolean wantOpen = row < target;

               for(BlockPos at : s.bodyRow(row)) {
                  BlockState state = this.level.getBlockState(at);
                  // Only genuine body blocks whose flag differs are changed, avoiding needless
                  // block updates.
                  if (state.getBlock() instanceof GarageDoorBodyBlock
                     && state.getValue(GarageDoorBodyBlock.OPEN) != wantOpen) {
                     // Flags 2 and 16: send the change to clients and skip neighbour shape
                     // updates.
                     this.level.setBlock(at, state.setValue(GarageDoorBodyBlock.OPEN, wantOpen), 18);
                  }
               }
            }

            if (this.openRows != target) {
               this.openRows = target;
               this.setChanged();
            }
         }
      }
   }

   /**
    * Acts only on edges. An ungoverned door follows the signal as a paid move; a governed one just
    * records it, which still blocks auto-close while the signal is on.
    */
   public void onRedstone(boolean powered) {
      if (this.level != null && !this.level.isClientSide()) {
         if (this.updatePowered(powered)) {
            if (!this.governed()) {
               if (powered != this.open) {
                  this.setOpen(powered, true);
               }
            }
         }
      }
   }

   public boolean wasPowered() {
      return this.lastPowered;
   }

   /**
    * Returns whether the level changed, so callers can react to edges only.
    */
   public boolean updatePowered(boolean powered) {
      if (this.lastPowered == powered) {
         return false;
      } else {
         this.lastPowered = powered;
         this.setChanged();
         return true;
      }
   }

   /**
    * Scans afresh rather than using the per-tick cache. With a valid frame, any powered hood
    * counts; otherwise only the header's own neighbours do.
    */
   public boolean frameHasSignal() {
      if (this.level == null) {
         return false;
      } else {
         GarageDoorSite.Detected s = GarageDoorSite.detect(this.level, this.worldPosition);
         if (!s.ok()) {
            return this.level.hasNeighborSignal(this.worldPosition);
         } else {
            for(BlockPos hood : s.hoods()) {
               if (this.level.hasNeighborSignal(hood)) {
                  return true;
               }
            }

            return false;
         }
      }
   }

   @Override
   public Component deviceName() {
      if (!this.formed()) {
         return Component.translatable("device.create_stats.garage_door.name");
      } else {
         return Component.translatable("device.create_stats.garage_door.sized", new Object[]{this.width, this.height});
      }
   }

   @Override
   public DeviceClass deviceClass() {
      return DeviceClass.DOOR;
   }

   /**
    * Unformed is offline and open is active whatever the charge; a shut door is idle or unpowered
    * depending on whether it can pay a cycle.
    */
   @Override
   public DeviceState deviceState() {
      if (!this.formed()) {
         return DeviceState.OFFLINE;
      } else if (this.open) {
         return DeviceState.ACTIVE;
      } else {
         return this.hasPower() ? DeviceState.IDLE : DeviceState.UNPOWERED;
      }
   }

   public long nodeKey() {
      return this.worldPosition.asLong();
   }

   /**
    * As a grid member the door reports no buffer and ignores writes; its own FE sits in energy
    * behind energyView, which attachedStorage hands out.
    */
   public int storedEnergy() {
      return 0;
   }

   public void setStoredEnergy(int fe) {
   }

   public int bufferCapacity() {
      return 0;
   }

   public int transferRate() {
      return GarageDoorPower.transferRate(this.area());
   }

   public IEnergyStorage attachedStorage() {
      return this.energyView;
   }

   /**
    * Gone once removed or moved to a different level from the one asked about.
    */
   public boolean isGone(Level level) {
      return this.isRemoved() || this.getLevel() != level;
   }

   public void setLastFlow(int fe) {
   }

   public BlockPos borePosition() {
      return this.worldPosition;
   }

   /**
    * Among the hoods that BoreLinks.axisBetween finds aligned with the device, picks the closest
    * by squared distance; the header is used when none aligns or the frame is invalid.
    */
   public BlockPos boreAnchorFor(BlockPos device) {
      GarageDoorSite.Detected s = this.site();
      if (!s.ok()) {
         return this.worldPosition;
      } else {
         BlockPos best = this.worldPosition;
         double bestDist = Double.MAX_VALUE;

         for(BlockPos at : this.frameBlocks(s)) {
            if (BoreLinks.axisBetween(at, device) != null) {
               double dist = device.distSqr(at);
               if (dist < bestDist) {
                  bestDist = dist;
                  best = at;
               }
            }
         }

         return best;
      }
   }

   private List<BlockPos> frameBlocks(GarageDoorSite.Detected s) {
      return s.hoods();
   }

   public List<BlockPos> frame() {
      GarageDoorSite.Detected s = this.site();
      return s.ok() ? this.frameBlocks(s) : List.of(this.worldPosition);
   }

   public List<BlockPos> bores() {
      return this.bores;
   }

   /**
    * Stores an immutable copy and rejects positions already listed.
    */
   public boolean addBore(BlockPos bore) {
      if (this.bores.contains(bore)) {
         return false;
      } else {
         this.bores.add(bore.immutable());
         return true;
      }
   }

   public boolean removeBore(BlockPos bore) {
      return this.bores.remove(bore);
   }

   /**
    * Pushes current state to clients and detaches from the circuit, so the next tick rebuilds it.
    */
   public void invalidate(Level level) {
      this.setChanged();
      this.sync();
      this.invalidateNetwork();
   }

   /**
    * On the client these read the copies from the update tag, since the roster, link and network
    * exist only on the server.
    */
   private boolean governedHere() {
      return this.level != null && this.level.isClientSide() ? this.clientGoverned : this.governed();
   }

   public boolean linkedHere() {
      return this.level != null && this.level.isClientSide() ? this.clientLinked : this.linked;
   }

   private boolean suppressedHere() {
      return this.level != null && this.level.isClientSide() ? this.clientSuppressed : this.managed.isSuppressed();
   }

   private boolean wiredHere() {
      return this.level != null && this.level.isClientSide() ? this.clientWired : this.network != null;
   }

   private int circuitSizeHere() {
      if (this.level != null && this.level.isClientSide()) {
         return this.clientCircuitSize;
      } else {
         return this.network == null ? 0 : this.network.size();
      }
   }

   /**
    * Same rating as tick() uses, but without the forced-off zeroing.
    */
   private int intendedDraw() {
      return GarageDoorPower.ratedDrawFor(this.energy, this.area());
   }

   /**
    * Shows the frame fault when unformed. Otherwise it lists the state, stored FE, last tick's
    * intake against intended draw, circuit status, and a security line chosen with the same
    * precedence as mayOperate: released, then sealed, then lockdown.
    */
   public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
      tooltip.add(FeGoggle.title(this.getBlockState().getBlock().getName()));
      if (!this.formed()) {
         GarageDoorSite.Detected s = this.site();
         tooltip.add(FeGoggle.bad(Component.translatable("message.create_stats.garage_door." + s.frame().fault().key())));
         return true;
      } else {
         tooltip.add(FeGoggle.dim("Opening: " + this.width + " by " + this.height));
         if (this.suppressedHere()) {
            tooltip.add(FeGoggle.bad("Switched off from a distribution panel"));
         } else if (!this.hasPower()) {
            tooltip.add(FeGoggle.bad("No power, will not move"));
         } else if (this.open) {
            tooltip.add(FeGoggle.ok("Open"));
         } else {
            tooltip.add(FeGoggle.ok("Shut"));
         }

         tooltip.add(FeGoggle.stored(this.energy, this.capacityFe()));
         tooltip.add(FeGoggle.supplyDemand(this.lastIntake, this.intendedDraw()));
         if (!this.wiredHere()) {
            tooltip.add(FeGoggle.bad("Not on a circuit"));
         } else {
            // A circuit counts as unfed when nothing arrived last tick and the charge is below the
            // working reserve.
            if (this.lastIntake <= 0 && this.energy < GarageDoorPower.workingReserve(this.area())) {
               tooltip.add(FeGoggle.bad("On a circuit, but nothing is feeding it"));
            }

            tooltip.add(FeGoggle.dim("Circuit: " + this.circuitSizeHere() + " blocks"));
         }

         if (!this.governedHere()) {
            tooltip.add(FeGoggle.dim("No security panel on this circuit"));
         } else if (!this.linkedHere()) {
            tooltip.add(FeGoggle.warn("Security panel lost, holding the last clearance"));
         } else if (this.released) {
            tooltip.add(
               FeGoggle.warn(
                  this.entrance ? "Fire release, entrance still owner only" : "Fire release, open to all"
               )
            );
         } else if (this.sealed) {
            tooltip.add(
               FeGoggle.bad(
                  this.entrance ? "AWAY+, entrance, opens for the owner" : "AWAY+, owner only, on a click"
               )
            );
         } else if (this.lockdown) {
            tooltip.add(FeGoggle.bad(this.entrance ? "Lockdown, entrance, owner only" : "Lockdown, sealed"));
         } else {
            tooltip.add(FeGoggle.dim("Needs " + Clearance.badge(this.required).getString()));
            if (this.entrance) {
               tooltip.add(FeGoggle.dim("Entrance: the way back in during a lockdown"));
            }

            if (this.proximity > 0) {
               tooltip.add(FeGoggle.dim("Opens within " + this.proximity + " blocks"));
            }
         }

         tooltip.add(
            this.allowUnmanned
               ? FeGoggle.warn("Unmanned contraptions may open it")
               : FeGoggle.dim("Unmanned contraptions may not open it")
         );
         return true;
      }
   }

   @Nullable
   public FeWireNetwork network() {
      return this.network;
   }

   public void adoptNetwork(FeWireNetwork network) {
      this.network = network;
   }

   /**
    * Marks the old circuit dirty for its other members. Setting sincePolicy to 40 forces a poll
    * next tick, and the MIN_VALUE energy plus a counter of 10 make the next pushReadout send at
    * once.
    */
   public void invalidateNetwork() {
      if (this.network != null) {
         this.network.markDirty();
         this.network = null;
      }

      this.sincePolicy = POLICY_TICKS;
      this.lastSyncedEnergy = Integer.MIN_VALUE;
      this.ticksSinceSync = SYNC_INTERVAL_TICKS;
   }

   public int ratedDrawFePerTick() {
      return this.ratedDraw;
   }

   public int measuredDrawFePerTick() {
      return this.measuredDraw;
   }

   public FePriority managedPriority() {
      return this.managed.priority();
   }

   public void setManagedPriority(FePriority tier) {
      this.managed.setPriority(tier);
      this.setChanged();
   }

   public FeLock managedLock() {
      return this.managed.lock();
   }

   public void setManagedLock(FeLock mode) {
      this.managed.setLock(mode);
      this.setChanged();
   }

   /**
    * Marks the block changed only when the flag actually flips.
    */
   public void setManagedShed(boolean shed) {
      if (this.managed.isShed() != shed) {
         this.managed.setShed(shed);
         this.setChanged();
      }
   }

   public boolean isManagedShed() {
      return this.managed.isShed();
   }

   /**
    * moveStart is not saved, so a reloaded door comes back at rest in its open or shut state.
    */
   protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
      super.saveAdditional(tag, registries);
      tag.putInt("Width", this.width);
      tag.putInt("Height", this.height);
      tag.putInt("Origin", this.origin);
      tag.putBoolean("Open", this.open);
      tag.putInt("OpenRows", this.openRows);
      tag.putInt("Energy", this.energy);
      tag.putBoolean("AllowUnmanned", this.allowUnmanned);
      tag.putBoolean("Powered", this.lastPowered);
      tag.putLong("AutoCloseAt", this.autoCloseAt);
      if (this.panelPos != null) {
         tag.putLong("Panel", this.panelPos.asLong());
      }

      if (this.panelHousehold != null) {
         tag.putUUID("PanelHousehold", this.panelHousehold);
      }

      tag.putInt("Tier", this.managed.priorityOrdinal());
      tag.putInt("Lock", this.managed.lockOrdinal());
      tag.putInt("Required", this.required);
      tag.putInt("Proximity", this.proximity);
      tag.putBoolean("FailSecure", this.failSecure);
      tag.putBoolean("Lockdown", this.lockdown);
      tag.putBoolean("Entrance", this.entrance);
      tag.putBoolean("Released", this.released);
      tag.putBoolean("Sealed", this.sealed);
      tag.putBoolean("Linked", this.linked);
      if (this.roster != null) {
         tag.put("Roster", this.roster.save());
      }

      BoreLinks.save(tag, this.bores);
   }

   protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
      super.loadAdditional(tag, registries);
      this.width = tag.getInt("Width");
      this.height = tag.getInt("Height");
      this.origin = tag.getInt("Origin");
      this.open = tag.getBoolean("Open");
      this.openRows = tag.getInt("OpenRows");
      this.energy = tag.getInt("Energy");
      this.allowUnmanned = tag.getBoolean("AllowUnmanned");
      this.lastPowered = tag.getBoolean("Powered");
      // Older or partial tags fall back to defaults: AutoCloseAt disarmed, no panel or household.
      this.autoCloseAt = tag.contains("AutoCloseAt") ? tag.getLong("AutoCloseAt") : Long.MAX_VALUE;
      this.panelPos = tag.contains("Panel") ? BlockPos.of(tag.getLong("Panel")) : null;
      this.panelHousehold = tag.hasUUID("PanelHousehold") ? tag.getUUID("PanelHousehold") : null;
      // Travel time for at least two rows, matching the constructor, until the next remeasure.
      this.moveTicks = GarageDoorCurl.moveTicks(Math.max(2, this.height));
      this.moveStart = -9223372036854775808L;
      this.managed.load(tag.getInt("Tier"), tag.getInt("Lock"));
      // A missing Required loads as 1 before clamping; a missing FailSecure loads as true.
      this.required = Clearance.clamp(tag.contains("Required") ? tag.getInt("Required") : 1);
      this.proximity = tag.getInt("Proximity");
      this.failSecure = !tag.contains("FailSecure") || tag.getBoolean("FailSecure");
      this.lockdown = tag.getBoolean("Lockdown");
      this.entrance = tag.getBoolean("Entrance");
      this.released = tag.getBoolean("Released");
      this.sealed = tag.getBoolean("Sealed");
      this.linked = tag.getBoolean("Linked");
      if (tag.contains("Roster")) {
         SecurityRoster loaded = new SecurityRoster();
         loaded.load(tag.getCompound("Roster"));
         this.roster = loaded;
      } else {
         this.roster = null;
      }

      this.bores.clear();
      this.bores.addAll(BoreLinks.load(tag));
   }

   /**
    * Client payload. Unlike the save, it carries MoveStart and MoveTicks for animation, replaces
    * the roster with a Governed flag, and adds Wired, Suppressed, Circuit and last tick's intake.
    */
   public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
      CompoundTag tag = new CompoundTag();
      tag.putInt("Width", this.width);
      tag.putInt("Height", this.height);
      tag.putInt("Origin", this.origin);
      tag.putBoolean("Open", this.open);
      tag.putLong("MoveStart", this.moveStart);
      tag.putInt("MoveTicks", this.moveTicks);
      tag.putInt("Energy", this.energy);
      tag.putBoolean("AllowUnmanned", this.allowUnmanned);
      tag.putBoolean("Governed", this.roster != null);
      tag.putInt("Required", this.required);
      tag.putInt("Proximity", this.proximity);
      tag.putBoolean("Lockdown", this.lockdown);
      tag.putBoolean("Entrance", this.entrance);
      tag.putBoolean("Released", this.released);
      tag.putBoolean("Sealed", this.sealed);
      tag.putBoolean("Linked", this.linked);
      tag.putInt("Intake", this.lastIntake);
      tag.putBoolean("Wired", this.network != null);
      tag.putBoolean("Suppressed", this.managed.isSuppressed());
      tag.putInt("Circuit", this.network == null ? 0 : this.network.size());
      BoreLinks.save(tag, this.bores);
      return tag;
   }

   /**
    * Server-only state lands in the client* fields. A missing MoveStart means at rest, and
    * moveTicks is kept at least 1.
    */
   public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
      this.width = tag.getInt("Width");
      this.height = tag.getInt("Height");
      this.origin = tag.getInt("Origin");
      this.open = tag.getBoolean("Open");
      this.moveStart = tag.contains("MoveStart") ? tag.getLong("MoveStart") : Long.MIN_VALUE;
      this.moveTicks = Math.max(1, tag.contains("MoveTicks") ? tag.getInt("MoveTicks") : GarageDoorCurl.moveTicks(Math.max(2, this.height)));
      this.energy = tag.getInt("Energy");
      this.allowUnmanned = tag.getBoolean("AllowUnmanned");
      this.clientGoverned = tag.getBoolean("Governed");
      this.required = Clearance.clamp(tag.getInt("Required"));
      this.proximity = tag.getInt("Proximity");
      this.lockdown = tag.getBoolean("Lockdown");
      this.entrance = tag.getBoolean("Entrance");
      this.released = tag.getBoolean("Released");
      this.sealed = tag.getBoolean("Sealed");
      this.clientLinked = tag.getBoolean("Linked");
      this.lastIntake = tag.getInt("Intake");
      this.clientWired = tag.getBoolean("Wired");
      this.clientSuppressed = tag.getBoolean("Suppressed");
      this.clientCircuitSize = tag.getInt("Circuit");
      this.bores.clear();
      this.bores.addAll(BoreLinks.load(tag));
   }

   public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider registries) {
      CompoundTag tag = pkt.getTag();
      if (tag != null) {
         this.handleUpdateTag(tag, registries);
      }
   }

   @Nullable
   public Packet<ClientGamePacketListener> getUpdatePacket() {
      return ClientboundBlockEntityDataPacket.create(this);
   }

   /**
    * Server only; sendBlockUpdated marks the block for resend, which reaches watching clients as
    * the packet getUpdatePacket builds from getUpdateTag.
    */
   private void sync() {
      if (this.level != null && !this.level.isClientSide()) {
         BlockState s = this.getBlockState();
         this.level.sendBlockUpdated(this.worldPosition, s, s, 3);
      }
   }

   /**
    * Resolves the controller through the header block's own lookup; any other block gives null.
    */
   @Nullable
   public static GarageDoorBE at(Level level, BlockPos pos) {
      BlockState state = level.getBlockState(pos);
      return state.getBlock() instanceof GarageDoorHeaderBlock ? GarageDoorHeaderBlock.controllerAt(level, pos, state) : null;
   }

   /**
    * Detaches from the circuit so the network is rebuilt without this door.
    */
   public void setRemoved() {
      super.setRemoved();
      this.invalidateNetwork();
   }

   @Nullable
   public BlockPos governingPanel() {
      return this.panelPos;
   }
}
