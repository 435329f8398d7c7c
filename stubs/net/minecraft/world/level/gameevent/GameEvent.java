// Stands in for Minecraft's net.minecraft.world.level.gameevent.GameEvent.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public record GameEvent(int notificationRadius) {
    public static final Holder<GameEvent> BLOCK_ACTIVATE = register();
    public static final Holder<GameEvent> BLOCK_ATTACH = register();
    public static final Holder<GameEvent> BLOCK_CHANGE = register();
    public static final Holder<GameEvent> BLOCK_CLOSE = register();
    public static final Holder<GameEvent> BLOCK_DEACTIVATE = register();
    public static final Holder<GameEvent> BLOCK_DESTROY = register();
    public static final Holder<GameEvent> BLOCK_OPEN = register();
    public static final Holder<GameEvent> BLOCK_PLACE = register();
    public static final Holder<GameEvent> ENTITY_PLACE = register();
    public static final Holder<GameEvent> ITEM_INTERACT_FINISH = register();

    private static Holder<GameEvent> register() {
        return Holder.direct(new GameEvent(16));
    }

    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity sourceEntity) {
            return new Context(sourceEntity, null);
        }

        public static Context of(BlockState affectedState) {
            return new Context(null, affectedState);
        }

        public static Context of(Entity sourceEntity, BlockState affectedState) {
            return new Context(sourceEntity, affectedState);
        }
    }
}
