/*
 * Pairs a switch block entity with fixtures in two steps. Clicking a FixtureLinker stores a Held
 * record for the player in the shared HELD map. A later click on a Gateable or a security device
 * looks that record up, checks that the same linker still sits at the stored position, and asks it
 * to link or unlink the clicked block. Only the server reads or writes HELD, because client-side
 * calls return SUCCESS early. A record survives a successful link, so one held switch can be
 * linked to several fixtures in turn; it is dropped on shift-use, on a refused hold, or when the
 * switch can no longer be found.
 */
package com.alsator.item;

import com.alsator.power.FixtureLinker;
import com.alsator.power.Gateable;
import com.alsator.security.SecurityDevices;
import com.alsator.util.CreateStatsTooltipHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Link card that pairs switches with the fixtures they control.
 *
 * <p>Using the card on a switch remembers it for the player; using it on a linkable
 * fixture afterwards links or unlinks that fixture. Shift-using forgets the held
 * switch.</p>
 *
 * <p>The held switch is re-resolved every time the card is used on a fixture, so a
 * switch that was removed or replaced is never linked to.</p>
 */
public class SwitchLinkCardItem extends Item {
    /** What is being held: re-validated against every subsequent click. */
    private static final Map<UUID, Held> HELD = new HashMap<>();

    /**
     * Snapshot taken when a switch is clicked. The dimension and position locate it later, and the
     * linker's identity, which may be null, is compared with Objects.equals so that a different
     * linker placed at the same spot is caught; two null identities count as a match.
     */
    private record Held(ResourceKey<Level> dimension, BlockPos pos,
                        @Nullable UUID identity) {}

    public SwitchLinkCardItem(Properties properties) {
        super(properties);
    }

    /**
     * Drop whatever this player is holding.
     */
    public static void clearPending(UUID player) {
        // Removing a player who holds nothing leaves the map unchanged.
        HELD.remove(player);
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Player player = context.getPlayer();
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Without a player there is no key for HELD, so the click is left to other handlers.
        if (player == null) return InteractionResult.PASS;

        // Shift+use anywhere forgets the held switch
        if (player.isShiftKeyDown()) {
            // The client returns SUCCESS without changing anything; only the server clears the
            // entry and sends the message.
            if (!level.isClientSide()) {
                HELD.remove(player.getUUID());
                say(player, "message.create_stats.switch_link.cleared",
                        ChatFormatting.GRAY);
            }
            return InteractionResult.SUCCESS;
        }

        // Use on a switch to hold it
        if (level.getBlockEntity(pos) instanceof FixtureLinker linker) {
            // The client answers SUCCESS before the mayLink check, so permission is decided only
            // on the server.
            if (level.isClientSide()) return InteractionResult.SUCCESS;

            // Only a player allowed to link this switch may hold it.
            if (!linker.mayLink(player)) {
                // A refused hold also forgets any switch held before, so the player cannot go on
                // linking with an older switch after failing on this one.
                HELD.remove(player.getUUID());
                say(player, "message.create_stats.switch_link.not_yours",
                        ChatFormatting.RED);
                return InteractionResult.FAIL;
            }

            // immutable() keeps the stored position fixed even if the clicked BlockPos is a
            // mutable instance.
            HELD.put(player.getUUID(), new Held(level.dimension(), pos.immutable(),
                    linker.linkIdentity()));
            say(player, "message.create_stats.switch_link.held", ChatFormatting.AQUA);
            return InteractionResult.SUCCESS;
        }

        // Use on a linkable fixture to link it to the held switch
        boolean linkableTarget = level.getBlockEntity(pos) instanceof Gateable
                || SecurityDevices.isDevice(level.getBlockEntity(pos));
        // Blocks that are neither linkers nor linkable fixtures pass the click on and leave HELD
        // as it was.
        if (!linkableTarget) return InteractionResult.PASS;
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        // Example: a player who clicked switch S and then fixture F gets S's record here; a player
        // who never clicked a switch, or whose record was cleared, gets null.
        Held held = HELD.get(player.getUUID());
        if (held == null) {
            say(player, "message.create_stats.switch_link.no_switch",
                    ChatFormatting.RED);
            return InteractionResult.FAIL;
        }

        // The switch the card remembers must still exist, in this dimension, and still
        // be the switch that is recorded there — anything less and the click wires
        // nothing, rather than wiring the wrong thing.
        if (!held.dimension().equals(level.dimension()) || !level.isLoaded(held.pos())) {
            // A switch in another dimension or in an unloaded chunk is forgotten rather than kept,
            // so the player must click it again.
            HELD.remove(player.getUUID());
            say(player, "message.create_stats.switch_link.out_of_reach",
                    ChatFormatting.RED);
            return InteractionResult.FAIL;
        }
        // This runs only after isLoaded succeeded. If the switch was broken and replaced by
        // another FixtureLinker with a different identity, the equality test fails and the record
        // is dropped.
        if (!(level.getBlockEntity(held.pos()) instanceof FixtureLinker heldLinker)
                || !Objects.equals(heldLinker.linkIdentity(), held.identity())) {
            HELD.remove(player.getUUID());
            say(player, "message.create_stats.switch_link.gone", ChatFormatting.RED);
            return InteractionResult.FAIL;
        }

        // Unlike the failures above, a wrong-kind target keeps the held switch, so the player can
        // try another fixture.
        if (!heldLinker.accepts(level.getBlockEntity(pos))) {
            say(player, "message.create_stats.switch_link.wrong_kind",
                    ChatFormatting.RED);
            return InteractionResult.FAIL;
        }

        // link itself decides between linking and unlinking; a REFUSED outcome is reported as a
        // failure and also keeps the held switch.
        FixtureLinker.Outcome outcome = heldLinker.link(pos, player);
        if (outcome == FixtureLinker.Outcome.REFUSED) {
            say(player, "message.create_stats.switch_link.refused", ChatFormatting.RED);
            return InteractionResult.FAIL;
        }

        // Any outcome other than LINKED or REFUSED is reported as an unlink; the message gets the
        // switch's current fixture count as its argument.
        boolean linked = outcome == FixtureLinker.Outcome.LINKED;
        player.displayClientMessage(
                Component.translatable(
                        linked ? "message.create_stats.switch_link.linked"
                                : "message.create_stats.switch_link.unlinked",
                        heldLinker.linkedFixtures().size())
                        .withStyle(linked ? ChatFormatting.GREEN
                                : ChatFormatting.YELLOW), true);
        // Only a new link spends a card, creative players (instabuild) never spend one, and
        // unlinking is free.
        if (linked && !player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }

    private static void say(Player player, String key, ChatFormatting color) {
        // The true flag sends the message to the action bar instead of chat.
        player.displayClientMessage(Component.translatable(key).withStyle(color), true);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        CreateStatsTooltipHelper.addBlockTooltip(tooltip,
                "item.create_stats.switch_link_card",
                List.of(),
                List.of(CreateStatsTooltipHelper.note("item.create_stats.switch_link_card.tooltip.note"),
                        CreateStatsTooltipHelper.note("item.create_stats.switch_link_card.tooltip.spent")));
    }
}
