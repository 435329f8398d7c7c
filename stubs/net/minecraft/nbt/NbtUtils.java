// Stands in for Minecraft's net.minecraft.nbt.NbtUtils.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {
    }

    public static IntArrayTag createUUID(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag array) || array.getAsIntArray().length != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArrayTag with length 4");
        }
        int[] parts = array.getAsIntArray();
        long most = (long) parts[0] << 32 | parts[1] & 0xFFFFFFFFL;
        long least = (long) parts[2] << 32 | parts[3] & 0xFFFFFFFFL;
        return new UUID(most, least);
    }

    public static Tag writeBlockPos(BlockPos pos) {
        return new IntArrayTag(new int[] {pos.getX(), pos.getY(), pos.getZ()});
    }

    public static Optional<BlockPos> readBlockPos(CompoundTag tag, String key) {
        int[] parts = tag.getIntArray(key);
        if (parts.length == 3) {
            return Optional.of(new BlockPos(parts[0], parts[1], parts[2]));
        }
        return Optional.empty();
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        Map<Property<?>, Comparable<?>> values = state.getValues();
        if (!values.isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
                Property<?> property = entry.getKey();
                properties.putString(property.getName(), valueName(property, entry.getValue()));
            }
            tag.put("Properties", properties);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.contains("Name", Tag.TAG_STRING)) {
            return Blocks.AIR.defaultBlockState();
        }
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        if (id == null) {
            return Blocks.AIR.defaultBlockState();
        }
        Optional<? extends Holder<Block>> holder = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (holder.isEmpty()) {
            return Blocks.AIR.defaultBlockState();
        }
        Block block = holder.get().value();
        BlockState state = block.defaultBlockState();
        if (tag.contains("Properties", Tag.TAG_COMPOUND)) {
            CompoundTag properties = tag.getCompound("Properties");
            StateDefinition<Block, BlockState> definition = block.getStateDefinition();
            for (String name : properties.getAllKeys()) {
                Property<?> property = definition.getProperty(name);
                if (property != null) {
                    state = withValue(state, property, properties.getString(name));
                }
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        Optional<T> parsed = property.getValue(value);
        return parsed.isPresent() ? state.setValue(property, parsed.get()) : state;
    }

    public static String structureToSnbt(CompoundTag tag) {
        StringBuilder out = new StringBuilder();
        pretty(out, tag, 0);
        return out.toString();
    }

    private static void pretty(StringBuilder out, Tag tag, int depth) {
        String indent = "    ".repeat(depth);
        String inner = "    ".repeat(depth + 1);
        if (tag instanceof CompoundTag compound) {
            if (compound.isEmpty()) {
                out.append("{}");
                return;
            }
            out.append("{\n");
            List<String> keys = new ArrayList<>(compound.getAllKeys());
            keys.sort(null);
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                out.append(inner).append(CompoundTag.handleEscape(key)).append(": ");
                pretty(out, compound.get(key), depth + 1);
                out.append(i + 1 < keys.size() ? ",\n" : "\n");
            }
            out.append(indent).append('}');
        } else if (tag instanceof ListTag list) {
            if (list.isEmpty()) {
                out.append("[]");
                return;
            }
            out.append("[\n");
            for (int i = 0; i < list.size(); i++) {
                out.append(inner);
                pretty(out, list.get(i), depth + 1);
                out.append(i + 1 < list.size() ? ",\n" : "\n");
            }
            out.append(indent).append(']');
        } else {
            out.append(tag);
        }
    }
}
