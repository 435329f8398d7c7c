// Stands in for Create's com.simibubi.create.content.equipment.goggles.GogglesItem.
package com.simibubi.create.content.equipment.goggles;

import com.simibubi.create.AllItems;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

public class GogglesItem extends Item {

    private static final List<Predicate<Player>> IS_WEARING_PREDICATES = new ArrayList<>();

    static {
        addIsWearingPredicate(player -> AllItems.GOGGLES.isIn(player.getItemBySlot(EquipmentSlot.HEAD)));
    }

    public GogglesItem(Item.Properties properties) {
        super(properties);
    }

    public static boolean isWearingGoggles(Player player) {
        if (player == null)
            return false;
        for (Predicate<Player> predicate : IS_WEARING_PREDICATES) {
            if (predicate.test(player))
                return true;
        }
        return false;
    }

    public static void addIsWearingPredicate(Predicate<Player> predicate) {
        IS_WEARING_PREDICATES.add(predicate);
    }
}
