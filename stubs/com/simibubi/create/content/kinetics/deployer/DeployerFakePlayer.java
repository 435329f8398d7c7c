// Stands in for Create's com.simibubi.create.content.kinetics.deployer.DeployerFakePlayer.
package com.simibubi.create.content.kinetics.deployer;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.util.FakePlayer;

public class DeployerFakePlayer extends FakePlayer {

    public static final UUID fallbackID = UUID.fromString("9e2faded-cafe-4ec2-c314-dad129ae971d");

    public UUID owner;

    public DeployerFakePlayer(ServerLevel level, UUID owner) {
        super(level, new GameProfile(fallbackID, "Deployer"));
        this.owner = owner;
    }
}
