/*
 * Links our power blocks with Create: New Age electrical connectors and other foreign energy
 * holders. isFeedOn is the base test, a loaded connector whose block entity reports the given
 * support position, and the side-refusal and face-scan queries are built on it. surveyCouplerSeam
 * feeds a PULL coupler's foreign supply into a PduSupplySurvey.Builder, using a set of network ids
 * shared across the survey so each network's sources and tanks are added once. foreignVerdict and
 * farVerdict gather class names and energy-capability facts for CouplerForeign to judge, and mouth
 * and seamWireMouth wrap a connector's handler for energy transfer.
 */
package com.alsator.power;

import com.alsator.blockentity.UniversalPowerCouplerBE;
import com.alsator.compat.NewAgeCompat;
import com.alsator.compat.NewAgeCompatHelper;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Create: New Age electrical connectors next to our power blocks: which connectors are mounted on
 * a block, how a neighbouring coupler seam enters the supply survey, what sits across a coupler's
 * face, and the energy mouths a plant draws through.
 */
public final class NewAgeFeed {
    private NewAgeFeed() {}

    /** Whether the New Age connector at {@code field} is mounted on {@code supportPos}. */
    public static boolean isFeedOn(@Nullable Level level, BlockPos field, BlockPos supportPos) {
        // The loaded check comes first, so block state and block entity are only read at loaded
        // positions.
        if (level == null || !level.isLoaded(field)) return false;
        // The block identity test is cheaper than the block entity check and rules out most fields
        // first.
        if (!connectorBlocks().contains(level.getBlockState(field).getBlock())) return false;

        BlockEntity be = level.getBlockEntity(field);
        if (!NewAgeCompatHelper.isElectricalConnector(be)) return false;
        // The support check tells a connector mounted on this block apart from one that is only
        // adjacent and mounted on something else.
        return supportPos.equals(NewAgeCompatHelper.supportingPosOf(be));
    }

    /** The New Age connector blocks, looked up once. */
    @Nullable
    private static volatile Set<Block> connectorBlocks;

    /** The connector blocks to test a field against: both shipped variants, and no others. */
    private static Set<Block> connectorBlocks() {
        // The volatile field is read once into a local. An empty result is cached like any other,
        // so a miss is never looked up again.
        Set<Block> cached = connectorBlocks;
        if (cached != null) return cached;

        Set<Block> found = new HashSet<>(2);
        // Both ids are under the create_new_age namespace; only these two blocks are ever treated
        // as connectors.
        for (String path : new String[] { "electrical_connector", "street_light" }) {
            Block block = BuiltInRegistries.BLOCK.get(
                    ResourceLocation.fromNamespaceAndPath("create_new_age", path));
            // Air is the registry's miss sentinel.
            if (block != null && !block.defaultBlockState().isAir()) found.add(block);
        }
        // The assignment both fills the cache and returns the set.
        return connectorBlocks = found;
    }

    /** Whether {@code field} holds a New Age connector block with its connector block entity. */
    public static boolean isSendOnlyBridge(@Nullable Level level, BlockPos field) {
        // Unlike isFeedOn, this does nothing unless New Age is available, and it does not care
        // what the connector is mounted on.
        if (!NewAgeCompat.isAvailable() || level == null || !level.isLoaded(field)) return false;
        if (!connectorBlocks().contains(level.getBlockState(field).getBlock())) return false;

        return NewAgeCompatHelper.isElectricalConnector(level.getBlockEntity(field));
    }

    /** Whether any face of the block at {@code field} holds a New Age connector mounted on it. */
    public static boolean connectorWithoutCoupler(@Nullable Level level, BlockPos field) {
        if (!NewAgeCompat.isAvailable() || level == null) return false;

        // All six neighbours are tested with field as the required support, so only connectors
        // mounted on this block count.
        for (Direction face : Direction.values()) {
            if (isFeedOn(level, field.relative(face), field)) return true;
        }
        return false;
    }

    /**
     * The supply survey's handler for a coupler seam: if {@code neighbor} is a PULL coupler with a
     * foreign endpoint, its supply is booked as a source at the seam. The first time its network is
     * seen, that network's sources are folded into the fingerprint and its spendable tanks are added.
     * Returns whether the seam was handled.
     */
    public static boolean surveyCouplerSeam(
            @Nullable Level level, BlockPos neighbor, Direction face,
            PduSupplySurvey.Builder builder, Set<Integer> networksVisited) {
        // A missing level or a non-coupler neighbour returns false, leaving the seam for the
        // caller to handle another way.
        if (level == null || !(level.getBlockEntity(neighbor) instanceof UniversalPowerCouplerBE nbrCoupler)) {
            return false;
        }

        // Only PULL couplers are booked here; any other mode is reported as not handled.
        if (nbrCoupler.mode() != PowerCouplerMode.PULL) return false;

        // A coupler with no foreign endpoint has nothing to import, so the seam is left unhandled.
        if (!nbrCoupler.foreignEndpoint().present()) return false;

        long ourSeam = neighbor.asLong();
        int nbrRating = nbrCoupler.ratingFePerTick();
        NewAgeCompatHelper.NetworkView their = nbrCoupler.theirSurvey();
        // Set.add is true only the first time a network id is seen. That first seam folds in the
        // network's source positions, books the coupler's supply capped by its rating (rating 2048
        // with supply 5000 books 2048), and adds only the spendable tanks.
        if (their != null && networksVisited.add(their.networkId())) {
            for (NewAgeCompatHelper.Source s : their.sources()) builder.foldSourceFingerprint(s.pos().asLong());
            builder.addSource(ourSeam, Math.min(nbrRating, nbrCoupler.supplyFePerTick()));
            for (NewAgeCompatHelper.Tank t : their.tanks()) {
                if (t.spendable()) builder.addTank(t.pos().asLong(), 5, t.stored(), t.capacity());
            }
            return true;
        }
        // Network already surveyed: count only the coupler's import. No network view: its supply.
        builder.addSource(ourSeam, Math.min(nbrRating,
                their != null ? Math.max(0, nbrCoupler.importFePerTick()) : nbrCoupler.supplyFePerTick()));
        return true;
    }

    /** Whether {@code ourBlock} must refuse {@code face}: a New Age connector there is mounted on it. */
    public static boolean refusesSide(@Nullable BlockEntity ourBlock, @Nullable Direction face) {
        if (ourBlock == null) return false;
        // Delegates with the block entity's own level and position.
        return refusesSideAt(ourBlock.getLevel(), ourBlock.getBlockPos(), face);
    }

    /** Whether the block at {@code pos} must refuse {@code face}: a New Age connector there is mounted on it. */
    public static boolean refusesSideAt(@Nullable Level level, BlockPos pos, @Nullable Direction face) {
        // Without New Age nothing is refused.
        if (!NewAgeCompat.isAvailable()) return false;
        if (face == null || level == null) return false;
        return isFeedOn(level, pos.relative(face), pos);
    }

    /** Whether a New Age connector is mounted on the block at {@code pos} on any face but {@code ourFace}. */
    public static boolean connectorOnNonForeignFace(@Nullable Level level, BlockPos pos, Direction ourFace) {
        if (!NewAgeCompat.isAvailable() || level == null) return false;
        for (Direction side : Direction.values()) {
            // The foreign face is skipped; a connector mounted on any of the other five faces
            // gives true.
            if (side == ourFace) continue;
            if (isFeedOn(level, pos.relative(side), pos)) return true;
        }
        return false;
    }

    /** Whether {@link #foreignVerdict} calls the block on {@code face} an endpoint. */
    public static boolean isForeignSeam(@Nullable Level level, BlockPos ourPos, Direction face) {
        return foreignVerdict(level, ourPos, face).isEndpoint();
    }

    /** The verdict on the block across {@code face}: empty, ours, or whatever {@link CouplerForeign#bolted} makes of it. */
    public static CouplerForeign.Verdict foreignVerdict(@Nullable Level level, BlockPos ourPos, Direction face) {
        // A null level and an unloaded neighbour both give EMPTY, so nothing is judged from unread
        // data.
        if (level == null) return CouplerForeign.Verdict.EMPTY;

        BlockPos far = ourPos.relative(face);
        if (!level.isLoaded(far)) return CouplerForeign.Verdict.EMPTY;

        BlockEntity facer = level.getBlockEntity(far);
        // Class names are handed over instead of objects; beClass is null when no block entity is
        // there.
        String beClass = facer != null ? facer.getClass().getName() : null;
        String blockClass = level.getBlockState(far).getBlock().getClass().getName();

        // Our own blocks are named OURS before any connector or capability test.
        if (CouplerForeign.isOurs(beClass, blockClass)) return CouplerForeign.Verdict.OURS;

        // feedAt is only true when New Age is available and the block entity is a connector.
        boolean feedAt = NewAgeCompat.isAvailable() && NewAgeCompatHelper.isElectricalConnector(facer);
        // Anything other than a connector counts as a mouth if it exposes energy toward us or unsided.
        return CouplerForeign.bolted(beClass, blockClass, feedAt, feedAt && isFeedOn(level, far, ourPos),
                !feedAt && (level.getCapability(Capabilities.EnergyStorage.BLOCK, far, face.getOpposite()) != null
                || level.getCapability(Capabilities.EnergyStorage.BLOCK, far, null) != null));
    }

    /**
     * The verdict on a remote block at {@code np}: empty, ours, or whatever {@link CouplerForeign#wired}
     * makes of it. A mouth there is a connector, a bridge target, or energy exposed on any side.
     */
    public static CouplerForeign.Verdict farVerdict(@Nullable Level level, @Nullable BlockPos np) {
        if (level == null || np == null) return CouplerForeign.Verdict.EMPTY;
        // As in foreignVerdict, an unloaded position gives EMPTY.
        if (!level.isLoaded(np)) return CouplerForeign.Verdict.EMPTY;
        BlockEntity facer = level.getBlockEntity(np);
        String beClass = facer != null ? facer.getClass().getName() : null;
        String blockClass = level.getBlockState(np).getBlock().getClass().getName();
        if (CouplerForeign.isOurs(beClass, blockClass)) return CouplerForeign.Verdict.OURS;
        boolean feedAtFar = NewAgeCompat.isAvailable() && NewAgeCompatHelper.isElectricalConnector(facer);
        // A connector or a bridge target counts as a mouth without any capability query.
        boolean mouthAtFar = feedAtFar || ForeignTerminalNode.isBridgeTarget(level, np);
        if (!mouthAtFar) {
            // The unsided capability is tried first, then each side until one is found; the break
            // stops the scan at the first hit.
            mouthAtFar = level.getCapability(Capabilities.EnergyStorage.BLOCK, np, null) != null;
            for (Direction side : Direction.values()) {
                if (mouthAtFar) break;
                mouthAtFar = level.getCapability(Capabilities.EnergyStorage.BLOCK, np, side) != null;
            }
        }

        return CouplerForeign.wired(beClass, blockClass, feedAtFar, mouthAtFar);
    }

    /**
     * A receive-only mouth over a connector's handler: real receives pass through, simulated ones
     * are capped at the connector's acceptance, and it never gives energy out.
     */
    public static IEnergyStorage mouth(BlockEntity couplerBe, IEnergyStorage probe) {
        // Wraps the connector's handler in a Mouth; see that record for how receives and
        // extraction behave.
        return new Mouth(couplerBe, probe);
    }

    /**
     * Like {@link #mouth}, but simulated receives use the acceptance toward the connector's
     * supporting block, and extraction drains the New Age network.
     */
    public static IEnergyStorage seamWireMouth(BlockEntity couplerBe, IEnergyStorage probe) {
        // Wraps the connector's handler in a SeamWireMouth, which can also drain the New Age
        // network.
        return new SeamWireMouth(couplerBe, probe);
    }

    /** Whether {@code storage} on {@code be} is a New Age connector's network-side handler. */
    public static boolean isNetworkMouth(@Nullable BlockEntity be, @Nullable IEnergyStorage storage) {
        // True only for a connector block entity that is either a network conduit or has a
        // network-mouth handler, and never without New Age.
        return NewAgeCompat.isAvailable() && storage != null && NewAgeCompatHelper.isElectricalConnector(be)
                && (NewAgeCompatHelper.isNetworkConduit(be) || NewAgeCompatHelper.isNetworkMouthHandler(storage));
    }

    private record SeamWireMouth(BlockEntity couplerBe, IEnergyStorage probe) implements IEnergyStorage {
        @Override
        public int receiveEnergy(int request, boolean simulate) {
            // Zero and negative requests are refused before the probe or the acceptance query is
            // touched.
            if (request <= 0) return 0;
            // Real receives go straight to the probe, with no acceptance cap.
            if (!simulate) return probe.receiveEnergy(request, false);
            // A simulated receive reports acceptance toward the connector's supporting block,
            // never more than asked: a request of 500 against an acceptance of 200 gives 200.
            return Math.min(request, NewAgeCompatHelper.acceptanceFePerTick(
                    couplerBe, NewAgeCompatHelper.supportingPosOf(couplerBe)));
        }

        @Override
        public int extractEnergy(int ask, boolean simulate) {
            // Extraction, simulated or real, is passed to drainNetwork with the same amount.
            return NewAgeCompatHelper.drainNetwork(couplerBe, ask, simulate);
        }

        @Override
        public int getEnergyStored() {
            // The mouth holds nothing itself, so both stored and capacity read 0.
            return 0;
        }

        @Override
        public int getMaxEnergyStored() {
            return 0;
        }

        @Override
        public boolean canExtract() {
            // Always reports it can extract, because extraction is backed by the network drain.
            return true;
        }

        @Override
        public boolean canReceive() {
            // Receiving follows the probe, so the mouth accepts exactly when the connector's
            // handler does.
            return probe.canReceive();
        }
    }

    private record Mouth(BlockEntity couplerBe, IEnergyStorage probe) implements IEnergyStorage {
        @Override
        public int receiveEnergy(int request, boolean simulate) {
            if (request <= 0) return 0;
            // A simulated receive is capped by the connector's acceptance with a null target
            // position, unlike SeamWireMouth.
            if (simulate) return Math.min(request, NewAgeCompatHelper.acceptanceFePerTick(couplerBe, null));
            return probe.receiveEnergy(request, false);
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            // This mouth never gives energy out, whatever the request or simulate flag.
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return 0;
        }

        @Override
        public int getMaxEnergyStored() {
            return 0;
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            // Receiving follows the probe, so the mouth is closed whenever the connector's handler
            // is.
            return probe.canReceive();
        }
    }

}
