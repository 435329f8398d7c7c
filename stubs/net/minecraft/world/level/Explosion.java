// Stands in for Minecraft's net.minecraft.world.level.Explosion.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final ExplosionDamageCalculator damageCalculator = new ExplosionDamageCalculator();
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    public void explode() {
        if (blockInteraction == BlockInteraction.KEEP || blockInteraction == BlockInteraction.TRIGGER_BLOCK) {
            return;
        }
        int r = (int) Math.ceil(radius);
        BlockPos centre = BlockPos.containing(x, y, z);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    if (distance > radius) {
                        continue;
                    }
                    BlockPos pos = centre.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) {
                        continue;
                    }
                    float power = (float) ((radius - distance) * 1.3);
                    float resistance = damageCalculator.getBlockExplosionResistance(this, level, pos, state, level.getFluidState(pos)).orElse(0.0F);
                    if ((resistance + 0.3F) * 0.3F < power && damageCalculator.shouldBlockExplode(this, level, pos, state, power)) {
                        toBlow.add(pos);
                    }
                }
            }
        }
    }

    public void finalizeExplosion(boolean spawnParticles) {
        if (level.isClientSide) {
            return;
        }
        for (BlockPos pos : toBlow) {
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) {
                state.getBlock().wasExploded(level, pos, this);
                level.setBlock(pos, level.getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
            }
        }
    }

    public Vec3 center() {
        return new Vec3(x, y, z);
    }

    public float radius() {
        return radius;
    }

    public boolean isFire() {
        return fire;
    }

    public LivingEntity getIndirectSourceEntity() {
        return source instanceof LivingEntity living ? living : null;
    }

    public Level getLevel() {
        return level;
    }

    public enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY,
        TRIGGER_BLOCK
    }
}
