/*
 * The Security Locker: a code- and clearance-gated store. Use runs interact on the server: the
 * holder of an unset locker is asked to choose its mode, an unclaimed code may be set through the
 * keypad, a player the locker admits without a code opens its door, is logged on the panel and
 * gets the menu, a coded locker asks for its code, and anyone else is refused. thunk and deny play
 * the door's latch and refusal sounds. Hitting it is reported as mining. A locker broken in
 * survival drops itself sealed: its payload (items, upgrades, code, owner, mode) is kept in the
 * level's LockerSeals under the id the item carries, and placing that item redeems it once; an
 * unsealed locker is claimed by whoever places it. Only the server ticks the block entity.
 */
package com.alsator.block;

import com.alsator.blockentity.SecurityLockerBE;
import com.alsator.menu.SecurityLockerMenu;
import com.alsator.network.OpenLockerKeypadPacket;
import com.alsator.network.OpenLockerModePacket;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModDataComponents;
import com.alsator.registry.ModSounds;
import com.alsator.security.LockerSeal;
import com.alsator.security.LockerSeals;
import com.alsator.sound.DoorClip;
import com.mojang.serialization.MapCodec;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class SecurityLockerBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public SecurityLockerBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /** The door's latch on opening, its seat on closing. */
    public static void thunk(Level level, BlockPos pos, boolean opening) {
        level.playSound(null, pos, ModSounds.doorClip(opening ? DoorClip.LATCH : DoorClip.SEAT), SoundSource.BLOCKS, 1.0f, 1.0f);
    }

    /** The refusal buzz. */
    public static void deny(Level level, BlockPos pos) {
        level.playSound(null, pos, ModSounds.doorClip(DoorClip.REFUSE), SoundSource.BLOCKS, 1.0f, 1.0f);
    }

    /** What a player's use of the locker leads to; server side. */
    public static void interact(Level level, BlockPos pos, Player player, SecurityLockerBE be) {
        if (!(player instanceof ServerPlayer sp)) return;
        if (be.needsModeChoice(sp)) {
            PacketDistributor.sendToPlayer(sp, new OpenLockerModePacket(pos, be.mode().ordinal()));
        } else if (be.mayClaimCode()) {
            PacketDistributor.sendToPlayer(sp, OpenLockerKeypadPacket.claim(pos));
        } else if (be.mayOpen(sp)) {
            be.setOpen(true);
            be.noteAccess(sp, true);
            thunk(level, pos, true);
            sp.openMenu(be, buf -> SecurityLockerMenu.writeOpenData(be, buf));
        } else if (be.hasCode()) {
            PacketDistributor.sendToPlayer(sp, OpenLockerKeypadPacket.fresh(pos));
        } else {
            deny(level, pos);
            be.noteRefusal(sp, "no clearance");
        }
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(SecurityLockerBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof SecurityLockerBE be)) return InteractionResult.PASS;
        if (!level.isClientSide()) interact(level, pos, player, be);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
        if (level.getBlockEntity(pos) instanceof SecurityLockerBE be) be.noteMining(player);
        super.attack(state, level, pos, player);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof SecurityLockerBE be)) return;
        LockerSeal seal = stack.get(ModDataComponents.LOCKER_SEAL.get());
        LockerSeals seals = LockerSeals.of(level);
        CompoundTag payload = seal == null || seals == null ? null : seals.redeem(seal.id());
        if (payload != null) be.loadSealPayload(payload, level.registryAccess());
        else if (placer instanceof Player player) be.claim(player);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        LockerSeals seals = LockerSeals.of(level);
        if (!player.isCreative() && seals != null && level.getBlockEntity(pos) instanceof SecurityLockerBE be) {
            UUID id = seals.seal(be.sealPayload(level.registryAccess()));
            ItemStack drop = new ItemStack(this);
            drop.set(ModDataComponents.LOCKER_SEAL.get(), new LockerSeal(id, be.ownerName()));
            Block.popResource(level, pos, drop);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SecurityLockerBE(ModBlockEntities.SECURITY_LOCKER.get(), pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide() || type != ModBlockEntities.SECURITY_LOCKER.get()) return null;
        return (lvl, p, st, be) -> ((SecurityLockerBE) be).tick();
    }
}
