/*
 * Lets a card item store one drive block's position and dimension when it is used on a block,
 * clears that link when used while sneaking, and shows the link in its tooltip. Every decision
 * goes through classifyTarget. It looks up the block entity, falling back to SableBridge's
 * contraption lookup, then matches registry ids and class names to pick a TargetKind.
 * findSupportedTargetPos accepts a drive block directly, or else searches the six neighbours and
 * then a bounded breadth-first walk over shafts, gearboxes, cogwheels and propeller blocks. The
 * result is written into the stack's FlightCardData under TAG_KEY, and chat feedback is sent only
 * on the server side.
 */
package com.alsator.flight.item;

import com.alsator.flight.bridge.SableBridge;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Gemeinsame Karte: verknüpft einen Sable/Aeronautics-Propellerblock, einen Drive-Block, einen Offroad-Wheel-Mount
 * oder einen echten Create-Bearing.
 */
public class PropellerCardItem extends Item {

    /**
     * Key under which FlightCardData is read and written on the stack; cards saved under a
     * different key would not be read by this class.
     */
    public static final String TAG_KEY = "FccPropellerCard";

    /** Maximale Anzahl besuchter Positionen bei der Suche über die Assembly. */
    private static final int ASSEMBLY_WALK_LIMIT = 256;

    /** Maximaler Manhattan-Abstand von der Ausgangsposition. */
    private static final int ASSEMBLY_WALK_RADIUS = 10;
    public PropellerCardItem(Item.Properties properties) {
        super(properties);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Einbinden
    // ---------------------------------------------------------------------------------------------------------------

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos clickedPos = context.getClickedPos();
        // The returned position may be the clicked block, one of its neighbours, or a block
        // reached through the assembly walk, so it can differ from clickedPos.
        BlockPos targetPos = findSupportedTargetPos(level, clickedPos);
        // Null means nothing at or reachable from the clicked block classified as a drive target.
        // FAIL is returned on both sides, but the message is sent only on the server.
        if (targetPos == null) {
            Player player = context.getPlayer();
            if (!level.isClientSide() && player != null) {
                TargetKind kind = classifyTarget(level, clickedPos);
                MutableComponent message = kind == TargetKind.PROPELLER_BLOCK
                        ? Component.translatable("message.create_stats.propeller_card.blade_no_bearing")
                        : Component.translatable("message.create_stats.propeller_card.incompatible");
                player.displayClientMessage(message.withStyle(ChatFormatting.RED), true);
            }
            return InteractionResult.FAIL;
        }

        ItemStack stack = context.getItemInHand();
        // Read before the overwrite so the feedback can still report the old position.
        FlightCardData previous = FlightCardData.get(stack, TAG_KEY);
        // A fresh FlightCardData replaces whatever was stored, so a card only ever holds one link,
        // together with the dimension id of the current level.
        FlightCardData data = new FlightCardData(targetPos, level.dimension().location());
        FlightCardData.set(stack, TAG_KEY, data);

        Player player = context.getPlayer();
        if (!level.isClientSide() && player != null) {
            // Classifies targetPos rather than clickedPos, so the name describes the block
            // actually linked, e.g. a bearing found next to a clicked shaft.
            Component targetName = describeTarget(classifyTarget(level, targetPos));
            Component feedback;
            // The "relinked" text is used only when a different position was already stored;
            // linking the same block again shows the plain "linked" text.
            if (previous.isLinked() && previous.getLinkedPos() != null && !previous.getLinkedPos().equals(targetPos)) {
                feedback = Component.translatable("message.create_stats.propeller_card.relinked",
                        formatPos(previous.getLinkedPos()), targetName, formatPos(targetPos))
                        .withStyle(ChatFormatting.AQUA);
            } else {
                feedback = Component.translatable("message.create_stats.propeller_card.linked",
                        targetName, formatPos(targetPos))
                        .withStyle(ChatFormatting.AQUA);
            }
            player.displayClientMessage(feedback, true);
        }
        // Both sides report success, so the client does not fall through to other handling while
        // the server does the work.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Without sneaking the item passes, leaving normal use to other handlers.
        if (!player.isShiftKeyDown()) {
            return InteractionResultHolder.pass(stack);
        }

        FlightCardData data = FlightCardData.get(stack, TAG_KEY);
        if (data.isLinked()) {
            // clear() only changes the local copy; the set call below writes the cleared state
            // back to the stack.
            data.clear();
            FlightCardData.set(stack, TAG_KEY, data);
            if (!level.isClientSide()) {
                player.displayClientMessage(
                        Component.translatable("message.create_stats.propeller_card.cleared")
                                .withStyle(ChatFormatting.RED), true);
            }
        } else if (!level.isClientSide()) {
            player.displayClientMessage(
                    Component.translatable("message.create_stats.propeller_card.empty")
                            .withStyle(ChatFormatting.GRAY), true);
        }
        // Sneak-use succeeds even on an empty card, so the "empty" hint is shown instead of
        // passing.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        FlightCardData data = FlightCardData.get(stack, TAG_KEY);
        if (data.isLinked()) {
            tooltip.add(Component.translatable("item.create_stats.propeller_card.tooltip.linked")
                    .withStyle(ChatFormatting.AQUA));
            // formatPos handles a null position by printing the translated "unset" text.
            tooltip.add(Component.literal(formatPos(data.getLinkedPos())).withStyle(ChatFormatting.DARK_AQUA));
            // The dimension line is added only when the stored data carries one.
            if (data.getDimension() != null) {
                tooltip.add(Component.literal(data.getDimension().toString()).withStyle(ChatFormatting.DARK_GRAY));
            }
        } else {
            tooltip.add(Component.translatable("item.create_stats.propeller_card.tooltip.hint")
                    .withStyle(ChatFormatting.GRAY));
        }
        tooltip.add(Component.translatable("item.create_stats.propeller_card.tooltip.clear")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Klassifizierung der "valid blocks".
    // ---------------------------------------------------------------------------------------------------------------

    public static boolean isSupportedTarget(Level level, BlockPos pos) {
        // True for every kind except NONE, including a bare propeller block.
        return classifyTarget(level, pos) != TargetKind.NONE;
    }

    /** Prüft, ob an der Position ein echter Create-Bearing steht. */
    public static boolean isFinBearingTarget(Level level, BlockPos pos) {
        // Matches only CREATE_BEARING; an Aeronautics propeller bearing or a wheel mount returns
        // false here.
        return classifyTarget(level, pos) == TargetKind.CREATE_BEARING;
    }

    /**
     * Uses the same classification order as classifyTarget, so a block that also matched the
     * propeller-bearing check returns false.
     */
    public static boolean isWheelMountTarget(Level level, BlockPos pos) {
        return classifyTarget(level, pos) == TargetKind.WHEEL_MOUNT;
    }

    @Nullable
    private static BlockPos findSupportedTargetPos(Level level, BlockPos clickedPos) {
        // Drive kinds link to the clicked block itself, and immutable() ensures a mutable position
        // is never stored.
        TargetKind kind = classifyTarget(level, clickedPos);
        if (kind == TargetKind.AERONAUTICS_PROPELLER_BEARING
                || kind == TargetKind.CREATE_BEARING
                || kind == TargetKind.WHEEL_MOUNT) {
            return clickedPos.immutable();
        }
        // A propeller block links to itself when SableBridge recognises its entity. Otherwise it
        // links to a nearby drive, and if none is found it falls back to itself, so this branch
        // never returns null.
        if (kind == TargetKind.PROPELLER_BLOCK) {
            BlockEntity clicked = blockEntityAt(level, clickedPos);
            if (SableBridge.matchesAnyPropeller(clicked)) {
                return clickedPos.immutable();
            }
            BlockPos bearing = findAdjacentBearingOrWheelMount(level, clickedPos);
            return bearing != null ? bearing : clickedPos.immutable();
        }
        // Any other block (NONE) can only link through a drive found nearby.
        return findAdjacentBearingOrWheelMount(level, clickedPos);
    }

    @Nullable
    private static BlockPos findAdjacentBearingOrWheelMount(Level level, BlockPos origin) {
        // Neighbours are checked in Direction.values() order (down, up, north, south, west, east),
        // so a drive below wins over one above.
        for (Direction dir : Direction.values()) {
            BlockPos adjacent = origin.relative(dir);
            TargetKind kind = classifyTarget(level, adjacent);
            if (isDriveTarget(kind)) {
                return adjacent.immutable();
            }
        }

        // Reached only when no direct neighbour is a drive.
        return walkAssemblyForBearing(level, origin);
    }

    private static boolean isDriveTarget(TargetKind kind) {
        // The three kinds a card can link through; PROPELLER_BLOCK is only traversed, never
        // accepted here.
        return kind == TargetKind.AERONAUTICS_PROPELLER_BEARING
                || kind == TargetKind.CREATE_BEARING
                || kind == TargetKind.WHEEL_MOUNT;
    }

    /** BFS über die Block-Assembly: Wellen/Zahnräder und Propellerblöcke, bis ein Bearing/WheelMount gefunden ist. */
    @Nullable
    private static BlockPos walkAssemblyForBearing(Level level, BlockPos origin) {
        // The visited set stops revisits, so loops in the assembly do not expand blocks twice.
        Deque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        queue.add(origin.immutable());
        visited.add(origin.immutable());

        // The limit is tested only before each expansion, so visited can reach 255 and then grow
        // by up to six more in one pass. Inspected but non-traversable positions also count toward
        // it.
        while (!queue.isEmpty() && visited.size() < ASSEMBLY_WALK_LIMIT) {
            BlockPos pos = queue.poll();
            for (Direction dir : Direction.values()) {
                BlockPos next = pos.relative(dir).immutable();
                if (!visited.add(next)) {
                    continue;
                }
                // Every new neighbour is classified before the radius test. A drive at distance
                // 11, next to a shaft at distance 10, is therefore still returned.
                TargetKind kind = classifyTarget(level, next);
                if (isDriveTarget(kind)) {
                    return next;
                }
                // Only propeller blocks and shaft-like blocks continue the path, and any other
                // block ends it.
                boolean traversable = kind == TargetKind.PROPELLER_BLOCK || isAssemblyLink(level, next);
                // Positions beyond the Manhattan radius are inspected but not expanded, which
                // bounds how far the walk spreads.
                if (traversable && next.distManhattan(origin) <= ASSEMBLY_WALK_RADIUS) {
                    queue.add(next);
                }
            }
        }
        return null;
    }

    /** Wellen, Getriebe und Zahnräder gelten als Verbindungsglieder der Assembly. */
    private static boolean isAssemblyLink(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Matching ignores the namespace, so any mod's block whose id path contains one of these
        // words counts as a link.
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (key == null) {
            return false;
        }
        String path = key.getPath().toLowerCase(Locale.ROOT);
        return path.contains("shaft") || path.contains("gearbox") || path.contains("cogwheel");
    }

    /**
     * First match wins. Propeller-bearing entities are checked before the generic bearing rule,
     * wheel mounts before bearings, and the broad "propeller" rule comes last, so its substring
     * does not override a more specific kind.
     */
    private static TargetKind classifyTarget(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        BlockEntity blockEntity = blockEntityAt(level, pos);
        if (isAeronauticsPropellerBearing(blockEntity)) {
            return TargetKind.AERONAUTICS_PROPELLER_BEARING;
        }
        if (isWheelMountTarget(state, blockEntity)) {
            return TargetKind.WHEEL_MOUNT;
        }
        if (isCreateBearingTarget(state, blockEntity)) {
            return TargetKind.CREATE_BEARING;
        }
        if (isPropellerBlockTarget(state, blockEntity)) {
            return TargetKind.PROPELLER_BLOCK;
        }
        return TargetKind.NONE;
    }

    @Nullable
    private static BlockEntity blockEntityAt(Level level, BlockPos pos) {
        // The level's own block entity is used first; the contraption lookup is tried only when
        // the level has none.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null) {
            return blockEntity;
        }
        try {
            return SableBridge.getBlockEntityOnContraption(level, pos);
        } catch (RuntimeException | LinkageError skipped) {
            return null;
        }
    }

    private static boolean isAeronauticsPropellerBearing(@Nullable BlockEntity blockEntity) {
        if (blockEntity == null) {
            return false;
        }

        // A non-null result from SableBridge.readProp counts as a propeller bearing, and any
        // Throwable from it is ignored so the name check below still runs.
        try {
            if (SableBridge.readProp(blockEntity) != null) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        // Lowercasing lets a class named like PropellerBearingBlockEntity match
        // "propellerbearing".
        String className = blockEntity.getClass().getName().toLowerCase(Locale.ROOT);
        return className.contains("propellerbearing") || className.contains("propeller_bearing");
    }

    /**
     * Create-Bearing-Blocks wie Mechanical Bearing, Windmill Bearing oder Clockwork Bearing.
     * <p>
     * Geprüft werden Registry-Id sowie die Klassennamen von Block und Block-Entity.
     */
    private static boolean isCreateBearingTarget(BlockState state, @Nullable BlockEntity blockEntity) {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String namespace = key.getNamespace().toLowerCase(Locale.ROOT);
        String path = key.getPath().toLowerCase(Locale.ROOT);
        String blockClass = state.getBlock().getClass().getName().toLowerCase(Locale.ROOT);
        // Without a block entity the class string is empty, so the entity-name checks cannot
        // match.
        String beClass = blockEntity != null ? blockEntity.getClass().getName().toLowerCase(Locale.ROOT) : "";

        boolean bearingName = path.contains("bearing")
                || blockClass.contains("bearing")
                || beClass.contains("bearing");
        boolean createNamespace = "create".equals(namespace)
                || blockClass.contains("simibubi.create")
                || beClass.contains("simibubi.create");
        boolean knownId = path.contains("mechanical_bearing")
                || path.contains("windmill_bearing")
                || path.contains("clockwork_bearing")
                || blockClass.contains("mechanicalbearing")
                || blockClass.contains("windmillbearing")
                || blockClass.contains("clockworkbearing")
                || beClass.contains("mechanicalbearing")
                || beClass.contains("windmillbearing")
                || beClass.contains("clockworkbearing");

        // "bearing" must appear somewhere, plus either the create namespace or package, or one of
        // the known bearing ids. So "create:foo_bearing" passes via the namespace, while
        // "othermod:foo_bearing" fails.
        return bearingName && (createNamespace || knownId);
    }

    /** Offroad Wheel Mount, erkannt über Registry-Id oder Klassennamen. */
    private static boolean isWheelMountTarget(BlockState state, @Nullable BlockEntity blockEntity) {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String namespace = key.getNamespace().toLowerCase(Locale.ROOT);
        String path = key.getPath().toLowerCase(Locale.ROOT);
        String blockClass = state.getBlock().getClass().getName().toLowerCase(Locale.ROOT);
        String beClass = blockEntity != null ? blockEntity.getClass().getName().toLowerCase(Locale.ROOT) : "";

        // An exact registry id wins immediately. The endsWith test also accepts the same path
        // nested under a subfolder.
        if ("offroad".equals(namespace) && ("wheel_mount".equals(path) || path.endsWith("/wheel_mount"))) {
            return true;
        }
        // Without the registry match, both a specific package prefix and a wheel-mount name in a
        // class name are required.
        boolean offroadPackage = blockClass.contains("dev.ryanhcode.offroad") || beClass.contains("dev.ryanhcode.offroad");
        boolean wheelMountName = blockClass.contains("wheel_mount") || beClass.contains("wheel_mount")
                || blockClass.contains("wheelmount") || beClass.contains("wheelmount");
        return offroadPackage && wheelMountName;
    }

    private static boolean isPropellerBlockTarget(BlockState state, @Nullable BlockEntity blockEntity) {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String path = key.getPath().toLowerCase(Locale.ROOT);
        String blockClass = state.getBlock().getClass().getName().toLowerCase(Locale.ROOT);
        String beClass = blockEntity != null ? blockEntity.getClass().getName().toLowerCase(Locale.ROOT) : "";
        // The broadest rule: "propeller" anywhere in the id path, block class or entity class. It
        // only decides the kind when every check before it failed.
        return path.contains("propeller")
                || blockClass.contains("propeller")
                || beClass.contains("propeller");
    }

    private static Component describeTarget(TargetKind kind) {
        // The switch expression has no default, so adding a TargetKind constant will not compile
        // until it gets a case here.
        return switch (kind) {
            case AERONAUTICS_PROPELLER_BEARING -> Component.translatable("create_stats.propeller_card.target.bearing");
            case CREATE_BEARING -> Component.translatable("create_stats.propeller_card.target.create_bearing");
            case WHEEL_MOUNT -> Component.translatable("create_stats.propeller_card.target.wheel_mount");
            case PROPELLER_BLOCK -> Component.translatable("create_stats.propeller_card.target.propeller");
            case NONE -> Component.translatable("create_stats.propeller_card.target.none");
        };
    }

    private static String formatPos(@Nullable BlockPos pos) {
        if (pos == null) {
            // The translated text is resolved to a plain string here because callers embed the
            // result as text.
            return Component.translatable("create_stats.card.unset").getString();
        }
        // Produces e.g. "12, 64, -3".
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    /**
     * Only equality checks are made on these constants, so their order has no effect; NONE is the
     * only kind isSupportedTarget rejects.
     */
    private enum TargetKind {
        NONE,
        AERONAUTICS_PROPELLER_BEARING,
        CREATE_BEARING,
        WHEEL_MOUNT,
        PROPELLER_BLOCK
    }
}
