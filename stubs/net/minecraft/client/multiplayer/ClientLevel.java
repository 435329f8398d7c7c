// Stands in for Minecraft's net.minecraft.client.multiplayer.ClientLevel.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;

    public ClientLevel(ClientPacketListener connection) {
        super(true);
        this.connection = connection;
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    /** An entity the server sent, or the local player at login, joins the level. */
    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }

    /** The level's entities, the local player among them, then its block entities. */
    public void tickEntities() {
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
        tickBlockEntities();
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** The recipes the connection received from the server; a level with no connection keeps its own. */
    @Override
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return connection == null ? super.getRecipeManager() : connection.getRecipeManager();
    }

    public float getSkyDarken(float partialTick) {
        return 1.0F;
    }

    public net.neoforged.neoforge.client.model.data.ModelData getModelData(net.minecraft.core.BlockPos pos) {
        return net.neoforged.neoforge.client.model.data.ModelData.EMPTY;
    }

    @Override
    public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch, boolean distanceDelay) {
        Minecraft.getInstance().getSoundManager().play(new net.minecraft.client.resources.sounds.SimpleSoundInstance(
                sound, source, volume, pitch, net.minecraft.util.RandomSource.create(), x, y, z));
    }

    @Override
    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z,
            double xSpeed, double ySpeed, double zSpeed) {
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    public Minecraft minecraft() {
        return Minecraft.getInstance();
    }
}
