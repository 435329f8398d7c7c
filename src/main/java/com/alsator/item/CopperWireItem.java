/*
 * Turns an item into a two-click wiring tool for the power grid, and also strips wires from a
 * clicked point. useOn hands the click to useWith, which routes by block type to a stud handler or
 * to the whole-block connector path. Each handler works out the endpoint from where the click
 * landed and then either strips, defers to a foreign bridge, or calls connect. connect keeps each
 * player's first endpoint in two static maps keyed by UUID, shared by every instance and tier of
 * the item. On the second click it checks the pair, links both ends, spends one wire and clears
 * the pending entry.
 */
package com.alsator.item;

import com.alsator.block.BatteryControllerBlock;
import com.alsator.block.PowerDistributionUnitBlock;
import com.alsator.block.WaterCoolerBlock;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.power.ConnectorTier;
import com.alsator.power.CouplerSockets;
import com.alsator.power.FeRates;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.PduStudWiring;
import com.alsator.power.PduStuds;
import com.alsator.power.WireTier;
import com.alsator.util.CreateStatsTooltipHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Wire for the power grid: the first click picks an endpoint (a connector or a stud), the second
 * click links it to another endpoint and spends one wire. Shift-use strips wires instead.
 */
public class CopperWireItem extends Item {

    /** First-click endpoints per player — either a connector, or a stud. */
    private static final java.util.Map<java.util.UUID, PduStudWiring.Endpoint> PENDING = new java.util.HashMap<>();

    /** The coupler socket of each player's pending endpoint; absent when it is not a coupler socket. */
    private static final java.util.Map<java.util.UUID, CouplerSockets.End> PENDING_SOCKET
            = new java.util.HashMap<>();

    /** The tier of wire this item lays. */
    private final WireTier tier;

    /** A copper-tier wire. */
    public CopperWireItem(Properties properties) {
        // Passes WireTier.COPPER to the tier constructor, so copper and higher-tier wires share
        // all behaviour below. Only the tier handed to addLink and linkStud, and the rate shown in
        // the tooltip, differ.
        this(properties, WireTier.COPPER);
    }

    /** The tier of wire this item lays. */
    public WireTier tier() {
        // Set once in the constructor and never reassigned, so an item instance always lays the
        // same grade of wire.
        return tier;
    }

    /** A wire of the given tier. */
    public CopperWireItem(Properties properties, WireTier tier) {
        super(properties);
        this.tier = tier;
    }

    /** Drop the player's half-finished link. */
    public static void clearPending(java.util.UUID player) {
        // Both maps are cleared together, so a socket left over from one first click can never be
        // read against a later endpoint. Removing a key that is absent does nothing, so calling
        // this when nothing is pending is a no-op.
        PENDING_SOCKET.remove(player);
        PENDING.remove(player);
    }

    @Override
    public InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        // The player can be null here. strip is then false, and useWith returns PASS for a null
        // player before any state is touched.
        net.minecraft.world.entity.player.Player player = context.getPlayer();
        // Shift strips instead of linking; outside creative a finished link spends one wire.
        return useWith(context, tier,
                (p, stack) -> { if (!p.getAbilities().instabuild) stack.shrink(1); },
                player != null && player.isShiftKeyDown());
    }

    /** The player's pending first endpoint (null when none). */
    public static PduStudWiring.Endpoint pendingOf(java.util.UUID player) {
        // Null when the player has made no first click, and again after any path that calls
        // clearPending: a finished link, a cancel, a strip or a refusal.
        return PENDING.get(player);
    }

    /** The coupler socket {@link #pendingOf} stands for — null when the endpoint is not a coupler socket. */
    public static @Nullable CouplerSockets.End pendingSocketOf(java.util.UUID player) {
        // connect rewrites or removes this entry every time it stores a first endpoint, so it
        // always describes the current pending endpoint and never an older one.
        return PENDING_SOCKET.get(player);
    }

    /**
     * Drive the two-click pairing from any item that carries a wire. {@code consumeWire} spends one
     * wire when a link lands; with {@code strip} the wires on the clicked point are removed instead.
     */
    public static InteractionResult useWith(net.minecraft.world.item.context.UseOnContext context,
            WireTier tier, java.util.function.BiConsumer<net.minecraft.world.entity.player.Player,
            net.minecraft.world.item.ItemStack> consumeWire, boolean strip) {
        // The order of the instanceof checks below matters. Every studded block is routed to its
        // own handler before the generic FeWireTerminal path, so a click on one of those blocks
        // never falls through to whole-block connector wiring.
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        net.minecraft.world.entity.player.Player player = context.getPlayer();
        // Without a player there is no UUID to key the pending maps and no action bar to report
        // to, so the click is handed back to normal handling.
        if (player == null) return InteractionResult.PASS;

        // Studded blocks pick a stud from where the click landed.
        Block hit = level.getBlockState(pos).getBlock();
        if (hit instanceof PowerDistributionUnitBlock) {
            return useOnPanel(context, level, pos, player, tier, consumeWire, strip);
        }
        if (hit instanceof BatteryControllerBlock) {
            return useOnBatteryController(context, level, pos, player, tier, consumeWire, strip);
        }
        // Only WIRE-kind junctions take studs. Junctions of other kinds are turned away further
        // down, after every stud handler has had its chance.
        if (hit instanceof com.alsator.block.DiagnosticJunctionBlock j
                && j.kind() == com.alsator.block.DiagnosticJunctionBlock.Kind.WIRE) {
            return useOnDiagnosticJunction(context, level, pos, player, tier, consumeWire, strip);
        }
        if (hit instanceof com.alsator.block.MainBreakerBlock) {
            return useOnMainBreaker(context, level, pos, player, tier, consumeWire, strip);
        }
        if (hit instanceof com.alsator.block.ContactorBlock) {
            return useOnContactor(context, level, pos, player, tier, consumeWire, strip);
        }
        if (hit instanceof com.alsator.block.StormCoilBlock) {
            return useOnStormCoil(context, level, pos, player, tier, consumeWire, strip);
        }
        // Diagnostic junctions of other kinds take no wire.
        if (hit instanceof com.alsator.block.DiagnosticJunctionBlock) return InteractionResult.PASS;

        // Everything past this point treats the block as one connector endpoint. A block entity
        // that is not an FeWireTerminal lets the click pass through to the block's own behaviour.
        if (!(level.getBlockEntity(pos) instanceof FeWireTerminal)) {
            return InteractionResult.PASS;
        }
        // takesWireOn allows couplers only at a socket and single-face machines only at their wire
        // face. A miss returns PASS, so the click reaches the block as an ordinary use.
        if (!takesWireOn(level, pos, level.getBlockState(pos), context.getClickedFace(),
                context.getClickLocation())) {
            return InteractionResult.PASS;
        }
        // A water cooler takes its wire on the lower half only.
        if (hit instanceof WaterCoolerBlock
                && level.getBlockState(pos).getValue(WaterCoolerBlock.HALF) != DoubleBlockHalf.LOWER) {
            return InteractionResult.PASS;
        }
        // On the client the click is reported as SUCCESS, which swings the arm, without touching
        // the pending maps. All pairing, stripping and messaging happens on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (strip) {
            // The link count is read before dropWiresAndUnlinkAll runs, so the message can say how
            // many wires were shed. A count of zero selects the nothing-to-strip text instead.
            int shed = ((FeWireTerminal) level.getBlockEntity(pos)).links().size();
            ((FeWireTerminal) level.getBlockEntity(pos)).dropWiresAndUnlinkAll();
            // Stripping also drops the player's half-finished link, wherever its first end was, so
            // the next click starts a fresh pair.
            clearPending(player.getUUID());
            actionBar(player, shed > 0
                    ? Component.translatable("message.create_stats.copper_wire.stripped", shed)
                    : Component.translatable("message.create_stats.copper_wire.nothing_to_strip"));
            return InteractionResult.CONSUME;
        }
        // A pending foreign bridge takes precedence over normal pairing. This terminal becomes the
        // bridge's far end, and ForeignSpoolHandler produces the result, including any wire spent.
        if (com.alsator.compat.ForeignSpoolHandler.hasPendingBridge(player)) {
            return com.alsator.compat.ForeignSpoolHandler.finishBridge(
                    context, player, level, (FeWireTerminal) level.getBlockEntity(pos), tier, consumeWire);
        }
        // The connector endpoint is keyed by the packed BlockPos long. Its current link count and
        // cap are passed so connect can refuse a first click on a connector that is already full.
        return connect(context, player, level, PduStudWiring.Endpoint.connector(pos.asLong()),
                ((FeWireTerminal) level.getBlockEntity(pos)).links().size(),
                ((FeWireTerminal) level.getBlockEntity(pos)).maxLinks(), tier, consumeWire);
    }

    /** The one face of a machine that takes a wire, or null when any face does. */
    private static @Nullable Direction wireFaceOf(Level level, BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        // Each listed machine reports its single wire face from its block state; the announcement
        // computer reports its back face from its block entity. Any other block returns null,
        // which takesWireOn reads as any face being allowed. A new machine with a dedicated wire
        // face needs a branch here, or it will take wire on every face.
        Block block = state.getBlock();
        if (block instanceof com.alsator.block.CoffeeMachineBlock) {
            return com.alsator.block.CoffeeMachineBlock.wireFace(state);
        }
        if (block instanceof com.alsator.block.WaterCoolerBlock) {
            return com.alsator.block.WaterCoolerBlock.wireFace(state);
        }
        if (block instanceof com.alsator.block.AirFryerBlock) {
            return com.alsator.block.AirFryerBlock.wireFace(state);
        }
        if (block instanceof com.alsator.block.BulkWasherBlock) {
            return com.alsator.block.BulkWasherBlock.wireFace(state);
        }
        if (block instanceof com.alsator.block.ToasterBlock) {
            return com.alsator.block.ToasterBlock.wireFace(state);
        }
        if (block instanceof com.alsator.block.BreadSlicerBlock) {
            return com.alsator.block.BreadSlicerBlock.wireFace(state);
        }
        if (block instanceof com.alsator.block.OvenBlock) {
            return com.alsator.block.OvenBlock.wireFace(state);
        }
        if (block instanceof com.alsator.block.SparkCrownBlock) {
            return com.alsator.block.SparkCrownBlock.wireFace(state);
        }
        if (level.getBlockEntity(pos) instanceof com.alsator.blockentity.AnnouncementComputerBE abe) {
            return abe.backFace();
        }
        return null;
    }

    /** May a wire hitch here? Couplers only at a socket, machines only at their wire face. */
    private static boolean takesWireOn(Level level, BlockPos pos, net.minecraft.world.level.block.state.BlockState state,
            Direction face, Vec3 hit) {
        // Couplers skip the wire-face rule entirely. Only a hit that CouplerSockets.endAt maps to
        // a socket counts, whichever face was clicked.
        if (state.getBlock() instanceof com.alsator.block.UniversalPowerCouplerBlock) {
            return com.alsator.power.CouplerSockets.endAt(state, pos, hit, face) != null;
        }
        Direction wireFace = wireFaceOf(level, pos, state);
        return wireFace == null || face == wireFace; // no dedicated wire face ⇒ any face takes it
    }

    /** The actionbar line for a first click on a connector; couplers name the socket. */
    private static Component attachedMessage(Level level, BlockPos pos,
            net.minecraft.world.level.block.state.BlockState state, Direction face, Vec3 hit) {
        // Any non-coupler connector gets the generic attached text.
        if (!(state.getBlock() instanceof com.alsator.block.UniversalPowerCouplerBlock)) {
            return Component.translatable("message.create_stats.copper_wire.attached");
        }
        // The socket is looked up again from the hit point. FOREIGN selects the seam wording; any
        // other result selects the grid wording.
        return Component.translatable(com.alsator.power.CouplerSockets.endAt(state, pos, hit, face)
                        == com.alsator.power.CouplerSockets.End.FOREIGN
                        ? "message.create_stats.coupler.seam_socket_attached"
                        : "message.create_stats.coupler.grid_socket_attached");
    }

    /**
     * A PDU takes wires on its top face; a cabinet on the face opposite its facing, with the studs
     * held by its controller.
     */
    private static InteractionResult useOnPanel(net.minecraft.world.item.context.UseOnContext context, Level level,
            BlockPos clicked, net.minecraft.world.entity.player.Player player, WireTier tier,
            java.util.function.BiConsumer<net.minecraft.world.entity.player.Player,
            net.minecraft.world.item.ItemStack> consumeWire, boolean strip) {
        // The clicked face must be the panel's wiring surface: UP for a PDU, or the side opposite
        // FACING for a cabinet. For example, a cabinet facing NORTH takes wires only on its SOUTH
        // face, and any other face returns PASS.
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(clicked);
        boolean cabinet = state.getBlock() instanceof com.alsator.block.PduCabinetBlock;
        Direction surface = cabinet
                ? state.getValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING).getOpposite()
                : Direction.UP;
        if (context.getClickedFace() != surface) return InteractionResult.PASS;
        // A cabinet's studs are held by its controller, so pos moves to controllerPos. The
        // endpoint and the link counts below are keyed by the controller, not by the clicked
        // cabinet block.
        BlockPos pos = cabinet
                ? com.alsator.block.PduCabinetBlock.controllerPos(state, clicked)
                : clicked;
        // The face check comes before the client check, so a wrong-face click returns PASS on both
        // sides alike.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (level.getBlockEntity(pos) instanceof PowerDistributionUnitBE pdu) {
            // A state without FACING falls back to NORTH, so stud picking always has an
            // orientation to work from.
            Direction facing = pdu.getBlockState().hasProperty(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)
                    ? pdu.getBlockState().getValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)
                    : Direction.NORTH;
            Vec3 hit = context.getClickLocation();
            // PDU studs are picked from the hit's x and z offsets within the block. A click at
            // world x 10.25 on a PDU at x 10 passes 0.25. A cabinet picks from its own geometry,
            // using the clicked block, the hit point and the face.
            int stud = cabinet
                    ? com.alsator.block.PduCabinetBlock.pickedStud(
                            state, clicked, hit, context.getClickedFace())
                    : PduStuds.pick(facing, hit.x - pos.getX(), hit.z - pos.getZ());
            // An index that is not a stud means the click landed between studs. The message is
            // shown and the click is consumed, and any pending endpoint is left as it was.
            if (!PduStudWiring.isStudIndex(stud)) {
                actionBar(player, Component.translatable("message.create_stats.copper_wire.no_stud"));
                return InteractionResult.CONSUME;
            }
            if (strip) {
                // dropStudWires returns how many wires were removed. Studs are shown counting from
                // one, so index 0 reads as stud 1.
                int shed = pdu.dropStudWires(stud);
                clearPending(player.getUUID());
                actionBar(player, shed > 0
                        ? Component.translatable("message.create_stats.copper_wire.stud_stripped", shed, stud + 1)
                        : Component.translatable("message.create_stats.copper_wire.nothing_to_strip"));
                return InteractionResult.CONSUME;
            }
            // A foreign bridge cannot end on a stud.
            if (com.alsator.compat.ForeignSpoolHandler.refuseBridgeFromStud(player)) {
                return InteractionResult.CONSUME;
            }
            // The endpoint pairs the controller's position with the stud index, so two studs on
            // the same PDU are separate endpoints with separate link counts.
            return connect(context, player, level, PduStudWiring.Endpoint.stud(pos.asLong(), stud),
                    pdu.studLinkCount(stud), pdu.maxLinksPerStud(), tier, consumeWire);
        }
        return InteractionResult.PASS;
    }

    /**
     * Battery controller ports take wires from the top face only. The port is picked from the
     * horizontal hit offset and FACING, the same way a PDU picks a stud, and everything after that
     * follows the PDU path.
     */
    private static InteractionResult useOnBatteryController(net.minecraft.world.item.context.UseOnContext context,
            Level level, BlockPos pos, net.minecraft.world.entity.player.Player player, WireTier tier,
            java.util.function.BiConsumer<net.minecraft.world.entity.player.Player, net.minecraft.world.item.ItemStack> consumeWire,
            boolean strip) {
        if (context.getClickedFace() != Direction.UP) return InteractionResult.PASS;
        // The top-face check runs before the client check, so a side click passes on both client
        // and server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof com.alsator.blockentity.BatteryControllerBE bank)) {
            return InteractionResult.PASS;
        }
        Direction facing = bank.getBlockState().hasProperty(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)
                ? bank.getBlockState().getValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;
        Vec3 hit = context.getClickLocation();
        int stud = com.alsator.power.BatteryControllerPorts.pick(
                facing, hit.x - pos.getX(), hit.z - pos.getZ());
        // Port validity is checked by BatteryControllerPorts, while the message reuses the generic
        // no-stud text.
        if (!com.alsator.power.BatteryControllerPorts.isPortIndex(stud)) {
            actionBar(player, Component.translatable("message.create_stats.copper_wire.no_stud"));
            return InteractionResult.CONSUME;
        }
        if (strip) {
            int shed = bank.dropStudWires(stud);
            clearPending(player.getUUID());
            // The stripped message names the port through BatteryControllerPorts.describe rather
            // than a number.
            actionBar(player, shed > 0
                    ? Component.translatable("message.create_stats.copper_wire.port_stripped", shed,
                            com.alsator.power.BatteryControllerPorts.describe(stud))
                    : Component.translatable("message.create_stats.copper_wire.nothing_to_strip"));
            return InteractionResult.CONSUME;
        }
        // A foreign bridge cannot end on a stud — see the twin in useOnPanel.
        if (com.alsator.compat.ForeignSpoolHandler.refuseBridgeFromStud(player)) return InteractionResult.CONSUME;
        // The count and cap come from the bank's own per-port values.
        return connect(context, player, level, PduStudWiring.Endpoint.stud(pos.asLong(), stud),
                bank.studLinkCount(stud), bank.maxLinksPerStud(), tier, consumeWire);
    }

    /** The main breaker: the stud is picked from where the click landed on the block. */
    private static InteractionResult useOnMainBreaker(net.minecraft.world.item.context.UseOnContext context,
            Level level, BlockPos pos, net.minecraft.world.entity.player.Player player, WireTier tier,
            java.util.function.BiConsumer<net.minecraft.world.entity.player.Player,
            net.minecraft.world.item.ItemStack> consumeWire, boolean strip) {
        // The main breaker has no clicked-face filter, so any face can take a wire. The stud alone
        // decides where the wire hitches.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof com.alsator.blockentity.MainBreakerBE breaker)) {
            return InteractionResult.PASS;
        }
        Vec3 hit = context.getClickLocation();
        // All three hit offsets are passed together with FACING, so breaker studs can be told
        // apart by height as well as across the block.
        int stud = com.alsator.power.MainBreakerStuds.pickIndex(
                level.getBlockState(pos).getValue(com.alsator.block.MainBreakerBlock.FACING),
                hit.x - pos.getX(), hit.y - pos.getY(), hit.z - pos.getZ());
        // A miss uses the breaker's own no-stud message, and the click is consumed.
        if (!com.alsator.power.MainBreakerStuds.isStudIndex(stud)) {
            actionBar(player, Component.translatable("message.create_stats.main_breaker.no_stud"));
            return InteractionResult.CONSUME;
        }
        if (strip) {
            // The stripped message names the stud as input or output through studName.
            int shed = breaker.dropStudWires(stud);
            clearPending(player.getUUID());
            actionBar(player, shed > 0
                    ? Component.translatable("message.create_stats.main_breaker.stripped", shed, studName(stud))
                    : Component.translatable("message.create_stats.copper_wire.nothing_to_strip"));
            return InteractionResult.CONSUME;
        }
        // A foreign bridge cannot end on a stud — see the twin in useOnPanel.
        if (com.alsator.compat.ForeignSpoolHandler.refuseBridgeFromStud(player)) return InteractionResult.CONSUME;
        return connect(context, player, level,
                PduStudWiring.Endpoint.stud(pos.asLong(), stud),
                breaker.studLinkCount(stud), breaker.maxLinksPerStud(), tier, consumeWire);
    }

    /** The contactor: the stud is picked from where the click landed on the block. */
    private static InteractionResult useOnContactor(net.minecraft.world.item.context.UseOnContext context,
            Level level, BlockPos pos, net.minecraft.world.entity.player.Player player, WireTier tier,
            java.util.function.BiConsumer<net.minecraft.world.entity.player.Player,
            net.minecraft.world.item.ItemStack> consumeWire, boolean strip) {
        // The contactor also has no face filter. Its stud is picked from the whole block state and
        // the hit offset, passed as one Vec3.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof com.alsator.blockentity.ContactorBE contactor)) {
            return InteractionResult.PASS;
        }
        Vec3 hit = context.getClickLocation();
        int stud = com.alsator.contactor.ContactorStuds.pick(
                level.getBlockState(pos),
                new Vec3(hit.x - pos.getX(), hit.y - pos.getY(), hit.z - pos.getZ()));
        // Validity is decided by ContactorLogic.isStud, not by the class that picked the index.
        if (!com.alsator.contactor.ContactorLogic.isStud(stud)) {
            actionBar(player, Component.translatable("message.create_stats.contactor.no_stud"));
            return InteractionResult.CONSUME;
        }
        if (strip) {
            // The contactor's own messages name the stud through ContactorLogic.studName.
            int shed = contactor.dropStudWires(stud);
            clearPending(player.getUUID());
            actionBar(player, shed > 0
                    ? Component.translatable("message.create_stats.contactor.stripped", shed,
                            com.alsator.contactor.ContactorLogic.studName(stud))
                    : Component.translatable("message.create_stats.copper_wire.nothing_to_strip"));
            return InteractionResult.CONSUME;
        }
        // A foreign bridge cannot end on a stud — see the twin in useOnPanel.
        if (com.alsator.compat.ForeignSpoolHandler.refuseBridgeFromStud(player)) return InteractionResult.CONSUME;
        return connect(context, player, level, PduStudWiring.Endpoint.stud(pos.asLong(), stud),
                contactor.studLinkCount(stud), contactor.maxLinksPerStud(), tier, consumeWire);
    }

    /** The storm coil: the stud is picked from the coil's turns and where the click landed. */
    private static InteractionResult useOnStormCoil(net.minecraft.world.item.context.UseOnContext context,
            Level level, BlockPos pos, net.minecraft.world.entity.player.Player player, WireTier tier,
            java.util.function.BiConsumer<net.minecraft.world.entity.player.Player,
            net.minecraft.world.item.ItemStack> consumeWire, boolean strip) {
        // The storm coil also has no face filter. The number of turns read from its block state
        // feeds the stud pick, so the same hit point can map to different studs on coils with
        // different turn counts.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof com.alsator.blockentity.StormCoilBE coil)) {
            return InteractionResult.PASS;
        }
        Vec3 hit = context.getClickLocation();
        int stud = com.alsator.stormcoil.StormCoilStuds.pick(
                com.alsator.block.StormCoilBlock.turns(level.getBlockState(pos)),
                hit.x - pos.getX(), hit.y - pos.getY(), hit.z - pos.getZ());
        // A miss uses the coil's own no-stud message, and the click is consumed.
        if (!com.alsator.stormcoil.StormCoilStuds.isStud(stud)) {
            actionBar(player, Component.translatable("message.create_stats.storm_coil.no_stud"));
            return InteractionResult.CONSUME;
        }
        if (strip) {
            // Stripped wires are counted, and the stud is named as input or output through
            // coilStudName.
            int shed = coil.dropStudWires(stud);
            clearPending(player.getUUID());
            actionBar(player, shed > 0
                    ? Component.translatable("message.create_stats.storm_coil.stripped", shed, coilStudName(stud))
                    : Component.translatable("message.create_stats.copper_wire.nothing_to_strip"));
            return InteractionResult.CONSUME;
        }
        // A foreign bridge cannot end on a stud — see the twin in useOnPanel.
        if (com.alsator.compat.ForeignSpoolHandler.refuseBridgeFromStud(player)) return InteractionResult.CONSUME;
        return connect(context, player, level, PduStudWiring.Endpoint.stud(pos.asLong(), stud),
                coil.studLinkCount(stud), coil.maxLinksPerStud(), tier, consumeWire);
    }

    // Stud 1 is the coil's output end, every other stud its input.
    private static Component coilStudName(int stud) {
        // Used for the strip, attach and link messages, so all three name a coil stud the same
        // way. Index 1 is the output; any other index, valid or not, reads as input.
        return Component.translatable(stud == 1
                ? "message.create_stats.storm_coil.stud.out"
                : "message.create_stats.storm_coil.stud.in");
    }

    /**
     * Every index other than the OUTPUT stud's reads as input. Used for the breaker's strip,
     * attach and link messages.
     */
    private static Component studName(int stud) {
        return Component.translatable(stud == com.alsator.power.MainBreakerStuds.Stud.OUTPUT.index()
                ? "message.create_stats.main_breaker.stud.output"
                : "message.create_stats.main_breaker.stud.input");
    }

    /** A diagnostic junction stud takes one wire. */
    private static InteractionResult useOnDiagnosticJunction(net.minecraft.world.item.context.UseOnContext context,
            Level level, BlockPos pos, net.minecraft.world.entity.player.Player player, WireTier tier,
            java.util.function.BiConsumer<net.minecraft.world.entity.player.Player, net.minecraft.world.item.ItemStack> consumeWire,
            boolean strip) {
        // The junction also has no face filter. Its stud is picked from the full hit offset and
        // FACING, with NORTH as the fallback for a state that lacks FACING.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof com.alsator.blockentity.DiagnosticJunctionBE junction)) {
            return InteractionResult.PASS;
        }
        Direction facing = junction.getBlockState().hasProperty(
                com.alsator.block.DiagnosticJunctionBlock.FACING)
                ? junction.getBlockState().getValue(com.alsator.block.DiagnosticJunctionBlock.FACING)
                : Direction.NORTH;
        Vec3 hit = context.getClickLocation();
        // As on the breaker, the y offset matters here, so junction studs can sit at different
        // heights.
        int stud = com.alsator.power.DiagnosticJunctionStuds.pick(facing,
                hit.x - pos.getX(), hit.y - pos.getY(), hit.z - pos.getZ());
        if (!com.alsator.power.DiagnosticJunctionStuds.isStudIndex(stud)) {
            actionBar(player, Component.translatable("message.create_stats.copper_wire.no_stud"));
            return InteractionResult.CONSUME;
        }
        if (strip) {
            int shed = junction.dropStudWires(stud);
            clearPending(player.getUUID());
            actionBar(player, shed > 0
                    ? Component.translatable("message.create_stats.copper_wire.stud_stripped", shed, stud + 1)
                    : Component.translatable("message.create_stats.copper_wire.nothing_to_strip"));
            return InteractionResult.CONSUME;
        }
        // Unlike the other stud handlers, a pending foreign bridge is finished on the junction
        // rather than refused, and the junction block entity is handed over as the bridge's far
        // end.
        if (com.alsator.compat.ForeignSpoolHandler.hasPendingBridge(player)) {
            return com.alsator.compat.ForeignSpoolHandler.finishBridge(
                    context, player, level, junction, tier, consumeWire);
        }
        // The cap is fixed at one wire per stud. A stud that already holds a wire is reported full
        // on a first click, and 1 is also the cap given to the verdict when it is the second end.
        return connect(context, player, level, PduStudWiring.Endpoint.stud(pos.asLong(), stud),
                junction.studLinkCount(stud), 1, tier, consumeWire);
    }

    /**
     * The two-click link itself, over whichever endpoints were clicked. The first click stores the
     * endpoint; the second checks the pair and, if nothing objects, links it and spends a wire.
     */
    private static InteractionResult connect(net.minecraft.world.item.context.UseOnContext context,
            net.minecraft.world.entity.player.Player player, Level level, PduStudWiring.Endpoint clicked,
            int existingLinks, int linkCap, WireTier tier,
            java.util.function.BiConsumer<net.minecraft.world.entity.player.Player,
            net.minecraft.world.item.ItemStack> consumeWire) {
        // No stored endpoint means this click is the first of a pair; otherwise it completes the
        // pair begun earlier.
        PduStudWiring.Endpoint first = PENDING.get(player.getUUID());
        if (first == null) {
            // A full endpoint never becomes pending. For example, with a cap of 4 and 4 existing
            // links, the full message shows and nothing is stored.
            if (existingLinks >= linkCap) {
                actionBar(player, Component.translatable("message.create_stats.copper_wire.full"));
                return InteractionResult.CONSUME;
            }
            // A coupler endpoint remembers which socket was clicked.
            com.alsator.power.CouplerSockets.End socket = com.alsator.power.CouplerSockets.endAt(level.getBlockState(
                            BlockPos.of(clicked.pos())), BlockPos.of(clicked.pos()),
                    context.getClickLocation(), context.getClickedFace());
            // Refuse a socket the coupler will not take before the wire is started.
            if (socket != null && level.getBlockEntity(BlockPos.of(clicked.pos()))
                    instanceof com.alsator.blockentity.UniversalPowerCouplerBE seam) {
                Component refused = seam.refuseSocket(socket);
                if (refused != null) {
                    actionBar(player, refused);
                    return InteractionResult.CONSUME;
                }
            }
            // The socket map is always rewritten alongside the endpoint. A socket from an earlier
            // first click is removed rather than left attached to this new endpoint.
            PENDING.put(player.getUUID(), clicked);
            if (socket == null) PENDING_SOCKET.remove(player.getUUID());
            else PENDING_SOCKET.put(player.getUUID(), socket);
            // A null player in playSound means no one is excluded, so the clicker hears the attach
            // sound too.
            level.playSound(null, BlockPos.of(clicked.pos()), SoundEvents.CHAIN_HIT,
                    SoundSource.BLOCKS, 0.6F, 1.4F);
            // Name the attached stud.
            BlockEntity firstBe = level.getBlockEntity(BlockPos.of(clicked.pos()));
            // These flags pick the wording. The chain below tests the specific stud devices first,
            // then any other stud (shown counting from one), and falls back to attachedMessage for
            // a connector.
            boolean bankStud = clicked.isStud() && firstBe instanceof com.alsator.blockentity.BatteryControllerBE;
            boolean breakerStud = clicked.isStud() && firstBe instanceof com.alsator.blockentity.MainBreakerBE;
            boolean contactorStud = clicked.isStud() && firstBe instanceof com.alsator.blockentity.ContactorBE;
            boolean coilStud = clicked.isStud() && firstBe instanceof com.alsator.blockentity.StormCoilBE;
            actionBar(player, bankStud
                    ? Component.translatable("message.create_stats.copper_wire.port_attached",
                            com.alsator.power.BatteryControllerPorts.describe(clicked.stud()))
                    : breakerStud
                    ? Component.translatable("message.create_stats.main_breaker.attached", studName(clicked.stud()))
                    : contactorStud
                    ? Component.translatable("message.create_stats.contactor.attached",
                            com.alsator.contactor.ContactorLogic.studName(clicked.stud()))
                    : coilStud
                    ? Component.translatable("message.create_stats.storm_coil.attached", coilStudName(clicked.stud()))
                    : clicked.isStud()
                    ? Component.translatable("message.create_stats.copper_wire.stud_attached", clicked.stud() + 1)
                    : attachedMessage(level, BlockPos.of(clicked.pos()),
                            level.getBlockState(BlockPos.of(clicked.pos())),
                            context.getClickedFace(), context.getClickLocation()));
            // No wire is spent on the first click; only a completed link spends one.
            return InteractionResult.CONSUME;
        }
        // The first end is resolved afresh, since its block may have changed since the first
        // click. A connector resolves to a terminal and a stud to a panel; the other variable
        // stays null.
        BlockPos firstPos = BlockPos.of(first.pos());
        BlockPos secondPos = BlockPos.of(clicked.pos());
        com.alsator.power.FeWireTerminal firstTerminal = first.isStud() ? null :
                level.getBlockEntity(firstPos) instanceof com.alsator.power.FeWireTerminal t ? t : null;
        com.alsator.power.FeStudPanel firstPanel = !first.isStud() ? null :
                level.getBlockEntity(firstPos) instanceof com.alsator.power.FeStudPanel p ? p : null;
        // Clicking the same point again is let through even when the first end resolves to
        // nothing, so the verdict from PduStudWiring.check decides that case.
        if (!first.sameAs(clicked) && firstTerminal == null && firstPanel == null) {
            // the first end went away since the first click — drop the orphan, never pair with nothing
            clearPending(player.getUUID());
            actionBar(player, Component.translatable("message.create_stats.copper_wire.lost_first"));
            return InteractionResult.CONSUME;
        }
        // Precedence lives in PduStudWiring.check; this only gathers the facts.
        boolean alreadyLinked = firstTerminal != null
                ? firstTerminal.links().contains(secondPos)
                : firstPanel != null && firstPanel.isLinkedToConnector(secondPos);
        // Occupancy counts the links on the first end. It is 0 only when nothing resolved, which
        // is reachable only when the click repeats the first point.
        int occupancy = firstTerminal != null ? firstTerminal.links().size()
                : firstPanel != null ? firstPanel.studLinkCount(first.stud()) : 0;
        // The first end's own cap; without a terminal or panel there, an advanced connector's cap stands in.
        int deviceCap = firstTerminal != null ? firstTerminal.maxLinks()
                : firstPanel != null ? firstPanel.maxLinksPerStud() : ConnectorTier.ADVANCED.maxLinks();
        // The distance is passed squared: blocks 3 apart on x and 4 apart on z give 25. It goes in
        // alongside the plain value from PowerConnectorBE.wireRange().
        PduStudWiring.Verdict verdict = PduStudWiring.check(first, clicked,
                firstPos.distSqr(secondPos), PowerConnectorBE.wireRange(), alreadyLinked,
                occupancy, existingLinks, deviceCap, linkCap);
        // The verdicts split on whether the pending end survives. SAME_POINT, BAD_STUD and
        // ALREADY_LINKED clear it. BOTH_STUDS, TOO_FAR and FULL keep it, so the player can try a
        // different second end without starting over.
        switch (verdict) {
            case SAME_POINT -> {
                clearPending(player.getUUID());
                actionBar(player, Component.translatable("message.create_stats.copper_wire.cancelled"));
                return InteractionResult.CONSUME;
            }
            case BOTH_STUDS -> {
                // Equal positions mean two studs on one block; otherwise the pair is studs on two
                // different panels.
                actionBar(player, firstPos.equals(secondPos)
                        ? Component.translatable("message.create_stats.copper_wire.stud_to_stud")
                        : Component.translatable("message.create_stats.copper_wire.panel_to_panel"));
                return InteractionResult.CONSUME;
            }
            case BAD_STUD -> {
                clearPending(player.getUUID());
                actionBar(player, Component.translatable("message.create_stats.copper_wire.no_stud"));
                return InteractionResult.CONSUME;
            }
            case TOO_FAR -> {
                // The refusal message quotes the configured wire range.
                actionBar(player, Component.translatable("message.create_stats.copper_wire.too_far",
                        PowerConnectorBE.wireRange()));
                return InteractionResult.CONSUME;
            }
            case ALREADY_LINKED -> {
                clearPending(player.getUUID());
                // A contactor at either end names its own one-wire-per-terminal rule.
                boolean contactor = level.getBlockEntity(firstPos) instanceof com.alsator.blockentity.ContactorBE
                        || level.getBlockEntity(secondPos) instanceof com.alsator.blockentity.ContactorBE;
                actionBar(player, Component.translatable(contactor
                        ? "message.create_stats.contactor.one_per_terminal"
                        : "message.create_stats.copper_wire.already_linked"));
                return InteractionResult.CONSUME;
            }
            case FULL -> {
                actionBar(player, Component.translatable("message.create_stats.copper_wire.full"));
                return InteractionResult.CONSUME;
            }
            default -> { /* every other verdict links: run the connect stage below */ }
        }
        // Coupler sockets are checked first, then the endpoints' own objections.
        Component socketRefusal = socketMismatch(level, firstPos, PENDING_SOCKET.get(player.getUUID()),
                secondPos, com.alsator.power.CouplerSockets.endAt(level.getBlockState(secondPos),
                        secondPos, context.getClickLocation(), context.getClickedFace()));
        // A socket refusal wins. The endpoints' own objections are asked only when both sockets
        // are acceptable.
        Component refused = socketRefusal != null ? socketRefusal
                : firstObjection(level, firstPos, secondPos);
        if (refused != null) {
            // Any refusal here drops the pending end, unlike the range and capacity verdicts that
            // keep it.
            clearPending(player.getUUID());
            actionBar(player, refused);
            return InteractionResult.CONSUME;
        }
        MutableComponent done;
        // Terminal to terminal, or a stud to a terminal.
        if (!first.isStud() && !clicked.isStud()) {
            // Both block entities are fetched again just before linking. If either is no longer a
            // terminal, the link is abandoned before either side has been changed.
            BlockEntity a = level.getBlockEntity(firstPos);
            BlockEntity b = level.getBlockEntity(secondPos);
            if (!(a instanceof com.alsator.power.FeWireTerminal ta) || !(b instanceof com.alsator.power.FeWireTerminal tb)) {
                clearPending(player.getUUID()); actionBar(player, Component.translatable("message.create_stats.copper_wire.lost_first")); return InteractionResult.CONSUME;
            }
            // Each side records the other's terminalPos() together with the tier, so the link is
            // written on both ends.
            ta.addLink(tb.terminalPos(), tier);
            tb.addLink(ta.terminalPos(), tier);
            done = Component.translatable("message.create_stats.copper_wire.linked");
        } else {
            // Handles a stud and a terminal in either click order. The stud end's panel makes the
            // single linkStud call and is handed the terminal.
            PduStudWiring.Endpoint studEnd = first.isStud() ? first : clicked;
            PduStudWiring.Endpoint otherEnd = first.isStud() ? clicked : first;
            BlockEntity studBe = level.getBlockEntity(BlockPos.of(studEnd.pos()));
            if (!(level.getBlockEntity(BlockPos.of(otherEnd.pos())) instanceof com.alsator.power.FeWireTerminal term)) {
                clearPending(player.getUUID()); actionBar(player, Component.translatable("message.create_stats.copper_wire.lost_first")); return InteractionResult.CONSUME;
            }
            // The terminal is checked first, then the stud panel. Either check failing clears the
            // pending end with the lost-first message and spends no wire.
            if (!(studBe instanceof com.alsator.power.FeStudPanel pdu)) {
                clearPending(player.getUUID()); actionBar(player, Component.translatable("message.create_stats.copper_wire.lost_first")); return InteractionResult.CONSUME;
            }
            pdu.linkStud(studEnd.stud(), term, tier);
            // This chain mirrors the first-click wording: a specific device name where there is
            // one, otherwise the stud number counting from one.
            done = studBe instanceof com.alsator.blockentity.BatteryControllerBE
                    ? Component.translatable("message.create_stats.copper_wire.port_linked",
                            com.alsator.power.BatteryControllerPorts.describe(studEnd.stud()))
                    : studBe instanceof com.alsator.blockentity.MainBreakerBE
                    ? Component.translatable("message.create_stats.main_breaker.linked", studName(studEnd.stud()))
                    : studBe instanceof com.alsator.blockentity.ContactorBE
                    ? Component.translatable("message.create_stats.contactor.linked",
                            com.alsator.contactor.ContactorLogic.studName(studEnd.stud()))
                    : studBe instanceof com.alsator.blockentity.StormCoilBE
                    ? Component.translatable("message.create_stats.storm_coil.linked", coilStudName(studEnd.stud()))
                    : Component.translatable("message.create_stats.copper_wire.stud_linked", studEnd.stud() + 1);
        }
        // A wire is spent only at this point, after the link has been written. The consumer
        // receives the stack currently in the player's hand.
        clearPending(player.getUUID());
        consumeWire.accept(player, context.getItemInHand());
        // The link sound plays at the second end, so the two clicks can be told apart by sound.
        level.playSound(null, secondPos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.8F, 1.1F);
        actionBar(player, done);
        return InteractionResult.CONSUME;
    }

    /**
     * The refusal a wrong socket earns: the first end's socket is checked against the second end,
     * then the second end's socket against the first.
     */
    public static @Nullable Component socketMismatch(Level level,
            BlockPos firstPos, @Nullable com.alsator.power.CouplerSockets.End firstEnd,
            BlockPos secondPos, @Nullable com.alsator.power.CouplerSockets.End secondEnd) {
        // Either end may have no socket. socketSuits returns null at once for a null socket, so
        // only the other end's socket is checked. The first end is asked first, and its refusal is
        // returned even if the second would also refuse.
        Component near = socketSuits(level, firstEnd, secondPos);
        return near != null ? near : socketSuits(level, secondEnd, firstPos);
    }

    /** The refusal for wiring {@code socket} to {@code peer}; null where there is no socket or no objection. */
    private static @Nullable Component socketSuits(Level level,
            @Nullable com.alsator.power.CouplerSockets.End socket, BlockPos peer) {
        if (socket == null) return null;
        // The peer is classed as a seam target or not before the socket's refusal key is looked
        // up, with false as the last argument. A null key means there is no objection and gives a
        // null result.
        String refusal = com.alsator.power.CouplerSockets.refusalKey(socket,
                com.alsator.blockentity.UniversalPowerCouplerBE.isSeamTarget(level, peer), false);
        return refusal != null ? Component.translatable(refusal) : null;
    }

    /** What stands between two wire ends, if anything — either end may object, the first asked first. */
    public static @Nullable Component firstObjection(Level level, BlockPos first, BlockPos second) {
        // Only a terminal at either end can object. A position without one, such as a stud panel,
        // has no say, and the first end's refusal is returned without asking the second.
        Component mine = level.getBlockEntity(first) instanceof com.alsator.power.FeWireTerminal t
                ? t.refuseLink(level, second) : null;
        if (mine != null) return mine;
        return level.getBlockEntity(second) instanceof com.alsator.power.FeWireTerminal t
                ? t.refuseLink(level, first) : null;
    }

    private static void actionBar(net.minecraft.world.entity.player.Player p, Component msg) {
        // The message is copied before styling, so the caller's component is not restyled. Passing
        // true sends it to the action bar instead of chat.
        p.displayClientMessage(msg.copy().withStyle(ChatFormatting.GOLD), true);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        // Sized for one entry, since at most one note is ever added.
        List<Component> notes = new ArrayList<>(1);
        // The bridge note appears only while some foreign wire is loaded.
        if (com.alsator.compat.ForeignSpools.anyForeignWireLoaded()) {
            notes.add(CreateStatsTooltipHelper.note("tooltip.create_stats.wire_bridge"));
        }
        // The rate line follows this item's tier: FeRates.wire(tier) is converted per tick, so
        // each tier's tooltip shows its own throughput.
        CreateStatsTooltipHelper.addBlockTooltip(tip, getDescriptionId(),
                List.of(CreateStatsTooltipHelper.spec("tooltip.create_stats.wire_rate",
                        FeRates.perTick(FeRates.wire(tier)))),
                notes);
    }
}
