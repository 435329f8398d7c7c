// Stands in for Minecraft's net.minecraft.client.particle.TerrainParticle.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class TerrainParticle extends TextureSheetParticle {
    private final BlockPos pos;

    public TerrainParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
            BlockState state) {
        this(level, x, y, z, xd, yd, zd, state, BlockPos.containing(x, y, z));
    }

    public TerrainParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
            BlockState state, BlockPos pos) {
        super(level, x, y, z, xd, yd, zd);
        this.pos = pos;
        this.gravity = 1.0F;
        this.rCol = 0.6F;
        this.gCol = 0.6F;
        this.bCol = 0.6F;
        this.quadSize /= 2.0F;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.TERRAIN_SHEET;
    }
}
