// Stands in for Minecraft's net.minecraft.core.GlobalPos.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    public static final Codec<GlobalPos> CODEC = Codec.STRING.xmap(GlobalPos::parse, GlobalPos::format);
    public static final StreamCodec<ByteBuf, GlobalPos> STREAM_CODEC = StreamCodec.composite(
            ResourceKey.streamCodec(Registries.DIMENSION), GlobalPos::dimension,
            BlockPos.STREAM_CODEC, GlobalPos::pos,
            GlobalPos::of);

    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos);
    }

    private static GlobalPos parse(String text) {
        int at = text.lastIndexOf('@');
        ResourceLocation id = ResourceLocation.parse(text.substring(0, at));
        return of(ResourceKey.create(Registries.DIMENSION, id), BlockPos.of(Long.parseLong(text.substring(at + 1))));
    }

    private static String format(GlobalPos pos) {
        return pos.dimension.location() + "@" + pos.pos.asLong();
    }

    public boolean isCloseEnough(ResourceKey<Level> otherDimension, BlockPos otherPos, int distance) {
        return dimension.equals(otherDimension) && pos.distManhattan(otherPos) <= distance;
    }

    @Override
    public String toString() {
        return dimension + " " + pos;
    }
}
