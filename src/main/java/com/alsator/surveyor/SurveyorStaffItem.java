/*
 * The Surveyor's Staff: draws and edits pathways. On the client a right-click on a block or in the
 * air goes to the staff's input (SurveyorClientHooks.useOnBlock / useAir, reached through
 * SurveyorClientBridge so no client class loads on a server), which starts a survey stroke in
 * survey mode. The server side does nothing for a use.
 */
package com.alsator.surveyor;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class SurveyorStaffItem extends Item {

    public SurveyorStaffItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getLevel().isClientSide()) SurveyorClientBridge.call("useOnBlock", UseOnContext.class, context);
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide) SurveyorClientBridge.call("useAir", Player.class, player);
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}
