// Stands in for Create's com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.
package com.simibubi.create.content.redstone.link;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.createmod.catnip.data.Couple;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public class RedstoneLinkNetworkHandler {

    public static class Frequency {
        public static final Frequency EMPTY = new Frequency(ItemStack.EMPTY);

        private final ItemStack stack;
        private final Item item;

        private Frequency(ItemStack stack) {
            this.stack = stack;
            this.item = stack.getItem();
        }

        public static Frequency of(ItemStack stack) {
            if (stack == null || stack.isEmpty())
                return EMPTY;
            return new Frequency(stack.copy());
        }

        public ItemStack getStack() {
            return stack;
        }

        public Item getItem() {
            return item;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Frequency other && other.item == item;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(item);
        }
    }

    private final Map<LevelAccessor, Map<Couple<Frequency>, Set<IRedstoneLinkable>>> networks = new HashMap<>();

    public void onLoadWorld(LevelAccessor level) {
        networks.put(level, new HashMap<>());
    }

    public void onUnloadWorld(LevelAccessor level) {
        networks.remove(level);
    }

    public Set<IRedstoneLinkable> getNetworkOf(LevelAccessor level, IRedstoneLinkable actor) {
        return networks.computeIfAbsent(level, l -> new HashMap<>())
                .computeIfAbsent(actor.getNetworkKey(), k -> new LinkedHashSet<>());
    }

    public void addToNetwork(LevelAccessor level, IRedstoneLinkable actor) {
        getNetworkOf(level, actor).add(actor);
        updateNetworkOf(level, actor);
    }

    public void removeFromNetwork(LevelAccessor level, IRedstoneLinkable actor) {
        getNetworkOf(level, actor).remove(actor);
        updateNetworkOf(level, actor);
    }

    public boolean hasAnyLoadedPower(Couple<Frequency> frequency) {
        for (Map<Couple<Frequency>, Set<IRedstoneLinkable>> byFrequency : networks.values()) {
            Set<IRedstoneLinkable> network = byFrequency.get(frequency);
            if (network == null)
                continue;
            for (IRedstoneLinkable actor : network) {
                if (actor.isAlive() && !actor.isListening() && actor.getTransmittedStrength() > 0)
                    return true;
            }
        }
        return false;
    }

    public void updateNetworkOf(LevelAccessor level, IRedstoneLinkable actor) {
        Collection<IRedstoneLinkable> network = new ArrayList<>(getNetworkOf(level, actor));
        int power = 0;
        for (IRedstoneLinkable other : network) {
            if (other.isAlive() && !other.isListening())
                power = Math.max(power, other.getTransmittedStrength());
        }
        List<IRedstoneLinkable> listeners = new ArrayList<>();
        for (IRedstoneLinkable other : network) {
            if (other.isAlive() && other.isListening())
                listeners.add(other);
        }
        for (IRedstoneLinkable listener : listeners)
            listener.setReceivedStrength(power);
    }
}
