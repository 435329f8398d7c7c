/*
 * Extends the base holographic projector block entity with a HoloMk3Settings instance, saved under
 * the HoloMk3 key in world saves, client update tags and the settings tag. Replacing the settings
 * marks the entity dirty and, on the server, sends a block update so clients receive the new
 * values. The render bounding box grows with the volume size and lift so the projection is not
 * culled.
 */
package com.alsator.holomk3;

import com.alsator.blockentity.HolographicProjectorBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Block entity for the Mk3 projector.
 *
 * @remarks
 * Carries all base holographic-projector state plus the Mk3 settings. Its render bounds expand to
 * cover the projection volume.
 */
public class HoloProjectorMk3BE extends HolographicProjectorBE {
    /**
     * Never null: setMk3Settings replaces null with defaults and loadAdditional only assigns a
     * loaded instance.
     */
    private HoloMk3Settings mk3 = new HoloMk3Settings();

    public HoloProjectorMk3BE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public HoloMk3Settings mk3Settings() {
        return mk3;
    }

    public void setMk3Settings(HoloMk3Settings settings) {
        this.mk3 = settings == null ? new HoloMk3Settings() : settings;
        setChanged();
        if (level != null && !level.isClientSide()) {
            // Flag 3 both notifies neighbors and syncs clients, so the client's copy of the
            // settings and its render bounds follow the change.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    public AABB getRenderBoundingBox() {
        // With defaults, horizontal is max(3.2, 2.0) * 0.5 + 1.5 = 3.1 and vertical is 0.6 + 2.2 +
        // 1.5 = 4.3; the block cube is stretched 4.3 upward and then grown 3.1 on every side,
        // downward included.
        float horizontal = Math.max(mk3.getVolumeWidth(), mk3.getVolumeDepth()) * 0.5f + 1.5f;
        double vertical = mk3.getLift() + mk3.getVolumeHeight() + 1.5f;
        return new AABB(worldPosition).expandTowards(0.0, vertical, 0.0).inflate(horizontal);
    }

    @Override
    public String settingsKey() {
        return "create_stats:holo_projector_mk3";
    }

    @Override
    public void writeSettings(CompoundTag tag, HolderLookup.Provider registries) {
        super.writeSettings(tag, registries);
        tag.put("HoloMk3", mk3.save());
    }

    @Override
    protected void applyProjectorSettings(CompoundTag tag) {
        // The Mk3 part goes through the setter so the change is marked and synced; a tag without
        // the key leaves the current settings untouched.
        if (tag.contains("HoloMk3")) {
            setMk3Settings(HoloMk3Settings.load(tag.getCompound("HoloMk3")));
        }
        super.applyProjectorSettings(tag);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("HoloMk3", mk3.save());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("HoloMk3")) {
            // Assigned directly rather than through setMk3Settings so that loading does not mark
            // the entity dirty or send a block update.
            this.mk3 = HoloMk3Settings.load(tag.getCompound("HoloMk3"));
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Added to the update tag so a newly loading client gets the Mk3 settings along with the
        // base projector state.
        tag.put("HoloMk3", mk3.save());
        return tag;
    }
}
