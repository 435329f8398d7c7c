/*
 * Drives a single-gang switch from a pin program and a mode knob stored in SwitchBE, both checked
 * against the world's day time. On every server tick keepTime asks TimeSwitchProgram whether the
 * contacts should be closed, and it flips POWERED only when that answer differs from the block
 * state. A right-click casts the player's view ray into the dial's frame to find a pin or a mode
 * position. Pin, mode and preset edits each write to the block entity, play their own sound and
 * then re-settle the contacts at once instead of waiting for the next tick. Goggle and item
 * tooltips turn the same pins and mode back into text.
 */
package com.alsator.block;

import com.alsator.blockentity.SwitchBE;
import com.alsator.registry.ModSounds;
import com.alsator.timeswitch.TimeSwitchDial;
import com.alsator.timeswitch.TimeSwitchProgram;
import com.alsator.timeswitch.TimeSwitchText;
import com.alsator.util.CreateStatsTooltipHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Time switch: a dial on a girder whose contacts follow a pin program
 * against the world's day time, overridden by a mode knob. Clicking the
 * dial sets pins or the mode; clicking elsewhere shows the status.
 */
public class TimeSwitchBlock extends SwitchBlock {

    /**
     * This is the base pin click volume; setPins raises it with the number of pins that changed.
     */
    private static final float PIN_VOLUME = 0.42f;
    private static final float DETENT_VOLUME = 0.46f;
    private static final float CONTACT_VOLUME = 0.40f;
    private static final float SWEEP_VOLUME = 0.40f;

    public TimeSwitchBlock(BlockBehaviour.Properties properties) {
        // A single gang with the rocker click, though playContacts below replaces the sound.
        super(properties, LampShapes.TIME_SWITCH, false, Click.ROCKER);
    }

    @Override
    public void tickSwitch(Level level, BlockPos pos, BlockState state, SwitchBE be) {
        // All per-tick work goes through keepTime.
        this.keepTime(level, pos, state, be);
    }

    private void keepTime(Level level, BlockPos pos, BlockState state, SwitchBE be) {
        // Whether the contacts are closed comes from day time, pins and mode together;
        // TimeSwitchProgram decides how they combine.
        boolean closed = TimeSwitchProgram.closed(level.getDayTime(), be.timePins(), be.timeMode());

        // Only a change calls setContacts, so a steady program costs no block writes, sounds or
        // neighbour updates on each tick. isOn also reads POWERED_B, which stays false here
        // because this body is single gang.
        if (closed != isOn(state)) {
            this.setContacts(level, pos, state, POWERED, closed);
        }
    }

    @Override
    protected void playContacts(Level level, BlockPos pos, boolean on) {
        // The volume is fixed; the pitch is 1.0 when closing and 0.84 when opening.
        level.playSound(null, pos, ModSounds.TIME_SWITCH_CONTACT.get(), SoundSource.BLOCKS,
            CONTACT_VOLUME, on ? 1.0f : 0.84f);
    }

    /**
     * Put in or pull out pins, then re-settle the contacts against the
     * new program. The click gets louder the more pins changed.
     *
     * @param pin the pin bit mask
     * @param on put in or pull out
     */
    public void setPins(Level level, BlockPos pos, int pin, boolean on) {
        // The call is ignored on the client or when no SwitchBE is present.
        if (level.isClientSide()
            || !(level.getBlockEntity(pos) instanceof SwitchBE be)) {
            return;
        }

        int before = be.timePins();
        // When setTimePins returns false, no sound plays and the contacts are not re-settled.
        if (!be.setTimePins(TimeSwitchProgram.set(before, pin, on))) {
            return;
        }

        // XOR of the old and new masks leaves only the changed pins, so squares counts the pins
        // that really moved, not the bits set in pin.
        int squares = TimeSwitchProgram.count(before ^ be.timePins());
        float pitch = (on ? 1.04f : 0.92f) + (level.random.nextFloat() - 0.5f) * 0.08f;
        // Volume starts at 0.42 for one pin and adds 0.05 for each extra pin, capped at 0.70:
        // three pins give 0.52, and seven would give 0.72 but are held to 0.70. Pitch is 1.04 when
        // inserting and 0.92 when removing, shifted at random by up to 0.04 either way.
        level.playSound(null, pos, on ? ModSounds.TIME_SWITCH_PIN_IN.get() : ModSounds.TIME_SWITCH_PIN_OUT.get(),
            SoundSource.BLOCKS, Math.min(0.70f, PIN_VOLUME + 0.05f * (squares - 1)), pitch);

        // The state is read fresh from the level, since the caller passes none.
        this.keepTime(level, pos, level.getBlockState(pos), be);
    }

    /**
     * Turn the mode knob to a mode, then re-settle the contacts.
     *
     * @param mode the new mode
     */
    public void setMode(Level level, BlockPos pos, TimeSwitchProgram.Mode mode) {
        if (level.isClientSide()
            || !(level.getBlockEntity(pos) instanceof SwitchBE be)) {
            return;
        }

        // Kept so that, after the change, the method can tell whether the knob jumped across AUTO.
        var before = be.timeMode();
        // No change means no detent, no scheduled tick and no re-settle.
        if (!be.setTimeMode(mode)) {
            return;
        }

        detent(level, pos, mode);

        // Turning straight between ON and OFF passes the AUTO detent:
        // its click follows a moment later from tick().
        if ((before == TimeSwitchProgram.Mode.ON && mode == TimeSwitchProgram.Mode.OFF)
            || (before == TimeSwitchProgram.Mode.OFF && mode == TimeSwitchProgram.Mode.ON)) {
            // Two ticks later, tick below plays the AUTO detent, so the turn gives two clicks.
            level.scheduleTick(pos, this, 2);
        }

        this.keepTime(level, pos, level.getBlockState(pos), be);
    }

    private static void detent(Level level, BlockPos pos, TimeSwitchProgram.Mode mode) {
        // The pitch tells the detents apart: 1.0 for AUTO, 1.08 for ON and 0.9 for any other mode.
        level.playSound(null, pos, ModSounds.TIME_SWITCH_DETENT.get(), SoundSource.BLOCKS, DETENT_VOLUME,
            mode == TimeSwitchProgram.Mode.AUTO ? 1.0f : mode == TimeSwitchProgram.Mode.ON ? 1.08f : 0.9f);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The only tick this class schedules is setMode's, so this just plays the AUTO detent that
        // the turn passed through.
        detent(level, pos, TimeSwitchProgram.Mode.AUTO);
    }

    /**
     * Program the pins from a preset, then re-settle the contacts.
     *
     * @param preset the preset to apply
     */
    public void applyPreset(Level level, BlockPos pos, TimeSwitchProgram.Preset preset) {
        if (level.isClientSide()
            || !(level.getBlockEntity(pos) instanceof SwitchBE be)) {
            return;
        }

        // The preset is built from the current pins; a false result from setTimePins skips the
        // sweep sound and the re-settle.
        if (!be.setTimePins(TimeSwitchProgram.preset(preset, be.timePins(), 13000L, 23000L))) {
            return;
        }

        level.playSound(null, pos, ModSounds.TIME_SWITCH_SWEEP.get(), SoundSource.BLOCKS, SWEEP_VOLUME, 1.0f);
        this.keepTime(level, pos, level.getBlockState(pos), be);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
        BlockHitResult hit) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        // Without the block entity there is nothing to aim at, so the click is passed on.
        if (!(level.getBlockEntity(pos) instanceof SwitchBE be)) {
            return InteractionResult.PASS;
        }

        // The current mode and hour go into the hit test; the dial's rotation follows the hour, so
        // the same look can land on a different pin later.
        var aim = aim(state, pos, player.getEyePosition(), player.getViewVector(1), be.timeMode(),
            TimeSwitchProgram.hourOf(level.getDayTime()));

        switch (aim.kind()) {
            // A pin click toggles that pin: in becomes out and out becomes in.
            case PIN -> this.setPins(level, pos, TimeSwitchProgram.bit(aim.index()),
                !TimeSwitchProgram.isIn(be.timePins(), aim.index()));
            case MODE -> this.setMode(level, pos, TimeSwitchProgram.Mode.byId(aim.index()));
            // Any other aim kind shows the status on the player's action bar.
            default -> player.displayClientMessage(TimeSwitchText.status(isOn(state),
                be.timePins(), be.timeMode(), level.getDayTime()).copy().withStyle(ChatFormatting.GRAY), true);
        }

        return InteractionResult.CONSUME;
    }

    /**
     * Aim a view ray at the dial. The ray is brought into the dial's
     * face-up frame (in sixteenths of a block for the origin) and then
     * tested against the dial.
     *
     * @param world the block's position
     * @param origin the ray origin, world space
     * @param direction the ray direction, world space
     * @param mode the current mode
     * @param hour the current hour, for the dial's rotation
     * @return what the ray hits
     */
    public static TimeSwitchDial.Aim aim(BlockState state, BlockPos world, Vec3 origin, Vec3 direction,
        TimeSwitchProgram.Mode mode, double hour) {
        Direction facing = state.getValue(FACING);
        // The origin is made relative to the block corner and mapped as a point; the direction is
        // mapped as a plain vector without the centre offset.
        double[] at = TimeSwitchMount.toAuthored(facing, origin.x - world.getX(), origin.y - world.getY(),
            origin.z - world.getZ(), true);
        double[] out = TimeSwitchMount.toAuthored(facing, direction.x, direction.y, direction.z, false);
        // Only the origin is scaled by 16 into sixteenths, and the hour is turned into dial
        // degrees before the test.
        return TimeSwitchDial.aim(at[0] * 16, at[1] * 16, at[2] * 16, out[0], out[1], out[2],
            TimeSwitchDial.dialDegrees(hour), mode);
    }

    /**
     * Goggle lines: contact state, the reason for it, the program, the
     * next change, the time and mode, warnings and linked fixtures.
     */
    @Override
    public boolean addGoggleLines(SwitchBE be, java.util.List<net.minecraft.network.chat.Component> tooltip,
        boolean isPlayerSneaking) {
        var level = be.getLevel();
        // Without a level there is no day time to report, and nothing has been added yet.
        if (level == null) {
            return false;
        }

        long day = level.getDayTime();
        // The contact state is read from the block entity, not from the block state.
        boolean closed = be.isClosed();
        int pins = be.timePins();
        var mode = be.timeMode();

        tooltip.add(com.alsator.power.FeGoggle.title(net.minecraft.network.chat.Component.translatable(
            "block.create_stats.time_switch")));
        tooltip.add(closed
            ? com.alsator.power.FeGoggle.ok(
                net.minecraft.network.chat.Component.translatable("create_stats.time_switch.closed").getString())
            : com.alsator.power.FeGoggle.warn(
                net.minecraft.network.chat.Component.translatable("create_stats.time_switch.open").getString()));

        tooltip.add(com.alsator.power.FeGoggle.dim(
            TimeSwitchText.why(closed, pins, mode, day).getString()));
        tooltip.add(com.alsator.power.FeGoggle.dim(TimeSwitchText.program(pins).getString()));

        var next = TimeSwitchText.next(closed, pins, mode, day);
        if (next != null) {
            tooltip.add(com.alsator.power.FeGoggle.dim(next.getString()));
        }

        tooltip.add(com.alsator.power.FeGoggle.dim(net.minecraft.network.chat.Component
            .translatable("create_stats.time_switch.now", TimeSwitchText.now(day), TimeSwitchText.mode(mode))
            .getString()));

        // Adds a note for dimension types that are not natural.
        if (!level.dimensionType().natural()) {
            tooltip.add(com.alsator.power.FeGoggle.dim(net.minecraft.network.chat.Component
                .translatable("create_stats.time_switch.overworld_time").getString()));
        }
        // Warns when the daylight cycle game rule is off, since day time then stops advancing.
        if (!level.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DAYLIGHT)) {
            tooltip.add(com.alsator.power.FeGoggle.warn(net.minecraft.network.chat.Component
                .translatable("create_stats.time_switch.frozen").getString()));
        }

        int linked = be.linkedFixtures().size();
        tooltip.add(com.alsator.power.FeGoggle.dim(linked == 0
            ? net.minecraft.network.chat.Component.translatable("create_stats.time_switch.linked.none").getString()
            : net.minecraft.network.chat.Component
                .translatable("create_stats.time_switch.linked", linked).getString()));

        // The transfer rate is shown only while the contacts are closed.
        if (closed) {
            tooltip.add(com.alsator.power.FeGoggle.capacity(be.transferRate()));
        }

        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip,
        TooltipFlag flag) {
        List<Component> stats = new ArrayList<>();
        CustomData customData = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (customData != null) {
            CompoundTag tag = customData.copyTag();
            if (tag.contains("TimePins") || tag.contains("TimeMode")) {
                // Only the low 24 bits of the stored int are kept as pins; a missing TimePins
                // reads as 0.
                int pins = tag.getInt("TimePins") & 0xFFFFFF;
                TimeSwitchProgram.Mode mode = TimeSwitchProgram.Mode
                    .byId(tag.contains("TimeMode") ? tag.getByte("TimeMode") : 0);
                stats.add(CreateStatsTooltipHelper.spec("block.create_stats.time_switch.tooltip.program",
                    TimeSwitchText.program(pins), TimeSwitchText.mode(mode)));
            }
        }
        // stats may be empty, as when the stack carries no block entity data or neither key.
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, stack.getItem().getDescriptionId(), stats);
    }
}
