// Stands in for Catnip's net.createmod.catnip.nbt.NBTHelper.
package net.createmod.catnip.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class NBTHelper {

    private NBTHelper() {
    }

    public static void iterateCompoundList(ListTag list, Consumer<CompoundTag> consumer) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            consumer.accept(list.getCompound(i));
        }
    }

    public static <T> List<T> readCompoundList(ListTag list, Function<CompoundTag, T> reader) {
        List<T> out = new ArrayList<>();
        iterateCompoundList(list, tag -> out.add(reader.apply(tag)));
        return out;
    }

    public static <T> ListTag writeCompoundList(Iterable<T> list, Function<T, CompoundTag> writer) {
        ListTag out = new ListTag();
        for (T t : list) {
            CompoundTag tag = writer.apply(t);
            if (tag != null) {
                out.add(tag);
            }
        }
        return out;
    }

    public static void writeResourceLocation(CompoundTag tag, String key, ResourceLocation location) {
        if (location == null) {
            return;
        }
        tag.putString(key, location.toString());
    }

    public static ResourceLocation readResourceLocation(CompoundTag tag, String key) {
        if (!tag.contains(key, Tag.TAG_STRING)) {
            return null;
        }
        return ResourceLocation.tryParse(tag.getString(key));
    }
}
