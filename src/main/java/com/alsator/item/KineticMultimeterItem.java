/*
 * Takes a one-shot kinetic reading from the clicked block on the server, stores it on the held
 * stack through KineticMultimeterData, and echoes it to the player's action bar. useOn builds the
 * reading from the block's InstrumentSourceHelper metrics, or from KineticBlockEntity directly
 * when the block has one; metric picks among alternative metric keys. buildReadout, isFoil and
 * appendHoverText only read back what useOn stored, so the glint and tooltip always reflect the
 * last click rather than live network state.
 */
package com.alsator.item;

import com.alsator.data.KineticMultimeterData;
import com.alsator.util.InstrumentSourceHelper;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Kinetic diagnostics multimeter.
 * <p>
 * - Right-click a kinetic network (source/consumer) to read its status.
 * - Works on any block exposing kinetic stats; non-kinetic blocks get a brief message.
 * - Glows while the stored reading shows an overloaded network.
 */
public class KineticMultimeterItem extends Item {

    public KineticMultimeterItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();

        // The client returns SUCCESS without reading or writing anything, so the stack's stored
        // reading is only ever set on the server side.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS; // visuals only on client
        }

        BlockState state = level.getBlockState(pos);
        BlockEntity be = level.getBlockEntity(pos);

        String blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        long now = level.getGameTime();

        // Generic source reading for the clicked face; kinetic block entities are queried directly below.
        Direction face = context.getClickedFace();
        // A block without a block entity gives a null source and falls into the unrecognized path
        // below.
        var source = be == null ? null : InstrumentSourceHelper.readSource(be, face);
        // A source counts as kinetic if its kind is stress or speed, or if any other kind still
        // publishes an "rpm" metric.
        boolean recognized = source != null && (source.sourceKind() == InstrumentSourceHelper.SourceKind.KINETIC_STRESS
            || source.sourceKind() == InstrumentSourceHelper.SourceKind.KINETIC_SPEED
            || source.metrics().containsKey("rpm"));

        if (!recognized) {
            // Unrecognized blocks still overwrite the previous reading with zeros and state 0,
            // keeping the block id so the tooltip names what was clicked.
            KineticMultimeterData.write(stack, new KineticMultimeterData.Reading(
                    now, 0f, 0f, 0f, KineticMultimeterData.ROLE_NONE, blockId, KineticMultimeterData.STATE_NONET));

            if (player != null) {
                player.displayClientMessage(
                        Component.translatable("message.create_stats.kinetic_multimeter.nonet")
                                .withStyle(ChatFormatting.GRAY),
                        true);
            }
            return InteractionResult.SUCCESS;
        }

        // Kinetic block entities report their own signed speed; other sources try rpm keys in
        // order, so a source offering only "network_rpm" still yields a value, and none yields 0.
        float speed = be instanceof KineticBlockEntity kbe
            ? kbe.getSpeed()
            : metric(source, 0f, "rpm", "abs_rpm", "network_rpm", "stored_rpm");
        float used = metric(source, 0f, "stress_su");
        float cap = metric(source, 0f, "capacity_su");

        // Role codes match the tooltip keys: 1 source, 2 consumer (applies positive stress), 0
        // passive.
        byte role = be instanceof KineticBlockEntity kbe
                ? (kbe.isSource() ? KineticMultimeterData.ROLE_SOURCE : kbe.calculateStressApplied() > 0 ? KineticMultimeterData.ROLE_CONSUMER : KineticMultimeterData.ROLE_NONE)
                : (KineticMultimeterData.ROLE_SOURCE /* assume source-ish for generic machines */);

        byte loadState;
        // Load state: used 800 of cap 1000 is 80%, at least 70, so state 2 (gold); used 1200 of
        // 1000 exceeds cap, so state 3 (red, and the item glows); used 300 is state 1.
        if (cap > 0f) {
            float pct = used / cap * 100f;
            loadState = used > cap ? KineticMultimeterData.STATE_OVER : pct >= 70f ? KineticMultimeterData.STATE_WARN : KineticMultimeterData.STATE_OK;
        } else {
            // trust data when a network exists even if stress fields are absent
            boolean hasNetwork = Math.abs(speed) > 0.01f
                    || (be instanceof KineticBlockEntity kbe && kbe.hasNetwork());
            loadState = hasNetwork ? KineticMultimeterData.STATE_OK : KineticMultimeterData.STATE_NONET;
        }

        KineticMultimeterData.Reading reading = new KineticMultimeterData.Reading(
                now,
                speed,
                used,
                cap,
                role,
                blockId,
                loadState);

        KineticMultimeterData.write(stack, reading);

        if (player != null) {
            player.displayClientMessage(buildReadout(reading), true);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Returns the value of the first key in the given order that the readout's metrics contain, or
     * the fallback if none does, so key order sets priority.
     */
    private static float metric(InstrumentSourceHelper.SourceReadout readout, float fallback, String... keys) {
        for (String key : keys) {
            var sample = readout.metrics().get(key);
            if (sample != null) {
                return sample.value();
            }
        }
        return fallback;
    }

    /**
     * Action-bar text: speed alone when the reading has no network, otherwise speed, load percent
     * tinted by state, and used/capacity stress in gray.
     */
    private static Component buildReadout(KineticMultimeterData.Reading reading) {
        ChatFormatting tint = switch (reading.state()) {
            case KineticMultimeterData.STATE_WARN -> ChatFormatting.GOLD;
            case KineticMultimeterData.STATE_OVER -> ChatFormatting.RED;
            default -> ChatFormatting.GREEN;
        };

        MutableComponent rpm = Component.translatable(
                "message.create_stats.kinetic_multimeter.rpm",
                String.format("%.0f", reading.rpm()))
                .withStyle(ChatFormatting.AQUA);

        if (!reading.hasNetwork()) {
            return Component.translatable("message.create_stats.kinetic_multimeter.reading_nonet", rpm);
        }

        // The doubled percent sign prints a literal "%", so a load of 82.4 shows as "82%".
        MutableComponent load = Component.literal(String.format("%.0f%%", reading.loadPercent()))
                .withStyle(tint);
        MutableComponent stress = Component.translatable(
                "message.create_stats.kinetic_multimeter.su_part",
                String.format("%.0f", reading.stressUsed()),
                String.format("%.0f", reading.stressCap()))
                .withStyle(ChatFormatting.GRAY);

        return Component.translatable("message.create_stats.kinetic_multimeter.reading", rpm, load, stress);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Glows only for state 3, the over-capacity case set in useOn.
        return KineticMultimeterData.read(stack).state() == KineticMultimeterData.STATE_OVER;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // A stack that was never used shows usage hints instead of a reading.
        if (!KineticMultimeterData.has(stack)) {
            tooltip.add(Component.translatable("item.create_stats.kinetic_multimeter.tooltip.empty")
                    .withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.translatable("item.create_stats.kinetic_multimeter.tooltip.usage")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }

        KineticMultimeterData.Reading reading = KineticMultimeterData.read(stack);
        Component targetName = blockName(reading.blockId());
        tooltip.add(Component.translatable("item.create_stats.kinetic_multimeter.tooltip.target", targetName)
                .withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("item.create_stats.kinetic_multimeter.tooltip.rpm", String.format("%.0f", reading.rpm()))
                .withStyle(ChatFormatting.AQUA));

        if (reading.hasNetwork()) {
            // Same state-to-colour mapping as buildReadout: 2 gold, 3 red, anything else green.
            ChatFormatting tint = switch (reading.state()) {
                case KineticMultimeterData.STATE_WARN -> ChatFormatting.GOLD;
                case KineticMultimeterData.STATE_OVER -> ChatFormatting.RED;
                default -> ChatFormatting.GREEN;
            };
            tooltip.add(Component.translatable("item.create_stats.kinetic_multimeter.tooltip.load", String.format("%.0f", reading.loadPercent()))
                    .withStyle(tint));
            tooltip.add(Component.translatable("item.create_stats.kinetic_multimeter.tooltip.stress",
                    String.format("%.0f", reading.stressUsed()),
                    String.format("%.0f", reading.stressCap()))
                    .withStyle(ChatFormatting.DARK_GRAY));

            String roleKey = switch (reading.role()) {
                case KineticMultimeterData.ROLE_SOURCE -> "item.create_stats.kinetic_multimeter.tooltip.role.source";
                case KineticMultimeterData.ROLE_CONSUMER -> "item.create_stats.kinetic_multimeter.tooltip.role.consumer";
                default -> "item.create_stats.kinetic_multimeter.tooltip.role.passive";
            };
            tooltip.add(Component.translatable(roleKey).withStyle(ChatFormatting.YELLOW));
        } else {
            tooltip.add(Component.translatable("item.create_stats.kinetic_multimeter.tooltip.nonet")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * Turns the stored block id into a translatable name; an id such as "create:shaft" becomes key
     * "block.create.shaft", and an id that fails to parse is shown as raw text.
     */
    private static Component blockName(@Nullable String blockId) {
        if (blockId == null || blockId.isEmpty()) {
            return Component.translatable("item.create_stats.kinetic_multimeter.tooltip.unknown");
        }

        ResourceLocation location = ResourceLocation.tryParse(blockId);
        if (location == null) return Component.literal(blockId);
        return Component.translatable("block." + location.getNamespace() + "." + location.getPath());
    }
}
