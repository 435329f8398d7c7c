// Stands in for Create's com.simibubi.create.content.redstone.link.LinkBehaviour.
package com.simibubi.create.content.redstone.link;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;

public class LinkBehaviour extends BlockEntityBehaviour implements IRedstoneLinkable {

    public static final BehaviourType<LinkBehaviour> TYPE = new BehaviourType<>();

    private final boolean listening;
    private RedstoneLinkNetworkHandler.Frequency frequencyFirst = RedstoneLinkNetworkHandler.Frequency.EMPTY;
    private RedstoneLinkNetworkHandler.Frequency frequencyLast = RedstoneLinkNetworkHandler.Frequency.EMPTY;
    private int transmitted;
    private int received;

    public LinkBehaviour(SmartBlockEntity be, boolean listening) {
        super(be);
        this.listening = listening;
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    @Override
    public int getTransmittedStrength() {
        return transmitted;
    }

    @Override
    public void setReceivedStrength(int power) {
        this.received = power;
    }

    public int getReceivedStrength() {
        return received;
    }

    @Override
    public boolean isListening() {
        return listening;
    }

    @Override
    public boolean isAlive() {
        return !blockEntity.isRemoved();
    }

    @Override
    public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() {
        return Couple.create(frequencyFirst, frequencyLast);
    }

    @Override
    public BlockPos getLocation() {
        return getPos();
    }
}
