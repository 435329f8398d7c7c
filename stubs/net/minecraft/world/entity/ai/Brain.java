// Stands in for Minecraft's net.minecraft.world.entity.ai.Brain.
package net.minecraft.world.entity.ai;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Optional<?>> memories = new HashMap<>();

    public void registerMemory(MemoryModuleType<?> type) {
        memories.putIfAbsent(type, Optional.empty());
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        return checkMemory(type, MemoryStatus.VALUE_PRESENT);
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) {
        if (memories.containsKey(type)) {
            memories.put(type, Optional.empty());
        }
    }

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        if (memories.containsKey(type)) {
            memories.put(type, Optional.ofNullable(value));
        }
    }

    public <U> void setMemory(MemoryModuleType<U> type, Optional<? extends U> value) {
        if (memories.containsKey(type)) {
            memories.put(type, value);
        }
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        Optional<?> value = memories.get(type);
        return value == null ? Optional.empty() : (Optional<U>) value;
    }

    public boolean checkMemory(MemoryModuleType<?> type, MemoryStatus status) {
        Optional<?> value = memories.get(type);
        if (value == null) {
            return false;
        }
        return status == MemoryStatus.REGISTERED
                || status == MemoryStatus.VALUE_PRESENT && value.isPresent()
                || status == MemoryStatus.VALUE_ABSENT && value.isEmpty();
    }
}
