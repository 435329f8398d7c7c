// Stands in for Minecraft's net.minecraft.world.entity.Entity.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Nameable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Entity implements Nameable {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private RemovalReason removalReason;
    private boolean onGround;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean invisible;
    private boolean invulnerable;
    private boolean noGravity;
    private boolean silent;
    private boolean glowing;
    private int remainingFireTicks;
    private boolean sharedFlagOnFire;
    private Component customName;
    private boolean customNameVisible;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    public float fallDistance;
    public boolean noPhysics;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean hurtMarked;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.scalable(0.6f, 1.8f) : type.getDimensions();
        setPos(0, 0, 0);
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public String getScoreboardName() {
        return getStringUUID();
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        xo = getX();
        yo = getY();
        zo = getZ();
        xOld = xo;
        yOld = yo;
        zOld = zo;
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
        if (remainingFireTicks > 0) {
            // A burning entity takes one point of fire damage each second, on the server.
            if (remainingFireTicks % 20 == 0 && !fireImmune() && level != null && !level.isClientSide()) {
                hurt(new DamageSources().onFire(), 1.0f);
            }
            remainingFireTicks--;
        }
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        ejectPassengers();
        stopRiding();
    }

    public void onRemovedFromLevel() {
    }

    public void onAddedToLevel() {
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.containing(x, y, z);
        this.bb = dimensions.makeBoundingBox(x, y, z);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z);
    }

    public void moveTo(BlockPos pos, float yRot, float xRot) {
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot);
    }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        moveTo(x, y, z, yRot, xRot);
    }

    public void absMoveTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z);
    }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    public void move(MoverType type, Vec3 delta) {
        setPos(getX() + delta.x, getY() + delta.y, getZ() + delta.z);
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getX(double scale) {
        return position.x + getBbWidth() * scale;
    }

    public double getY(double scale) {
        return position.y + getBbHeight() * scale;
    }

    public double getZ(double scale) {
        return position.z + getBbWidth() * scale;
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public double getRandomX(double scale) {
        return getX((2.0 * Math.random() - 1.0) * scale);
    }

    public double getRandomY() {
        return getY(Math.random());
    }

    public double getRandomZ(double scale) {
        return getZ((2.0 * Math.random() - 1.0) * scale);
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition);
    }

    public BlockPos getOnPos() {
        return BlockPos.containing(position.x, position.y - 0.2, position.z);
    }

    public BlockState getBlockStateOn() {
        return level.getBlockState(getOnPos());
    }

    public BlockState getInBlockState() {
        return level.getBlockState(blockPosition());
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick,
                zo + (getZ() - zo) * partialTick);
    }

    public int getBlockX() {
        return blockPosition.getX();
    }

    public int getBlockY() {
        return blockPosition.getY();
    }

    public int getBlockZ() {
        return blockPosition.getZ();
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void addDeltaMovement(Vec3 motion) {
        setDeltaMovement(deltaMovement.add(motion));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
    }

    public void push(Entity entity) {
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYHeadRot() {
        return yRot;
    }

    public void setYHeadRot(float rot) {
    }

    public void setYBodyRot(float rot) {
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0f ? yRot : yRotO + (yRot - yRotO) * partialTick;
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0f ? xRot : xRotO + (xRot - xRotO) * partialTick;
    }

    public Vec2 getRotationVector() {
        return new Vec2(xRot, yRot);
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(xRot, yRot);
    }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getForward() {
        return Vec3.directionFromRotation(getRotationVector());
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = xRot * (Math.PI / 180.0);
        double yaw = -yRot * (Math.PI / 180.0);
        double cy = Math.cos(yaw);
        double sy = Math.sin(yaw);
        double cp = Math.cos(pitch);
        double sp = Math.sin(pitch);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    public HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                hitFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        Vec3 pos = getPosition(partialTick);
        return new Vec3(pos.x, pos.y + getEyeHeight(), pos.z);
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public float getEyeHeight(Pose pose) {
        return getEyeHeight();
    }

    public Pose getPose() {
        return shiftKeyDown ? Pose.CROUCHING : Pose.STANDING;
    }

    public void setPose(Pose pose) {
        this.shiftKeyDown = pose == Pose.CROUCHING;
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public Direction getMotionDirection() {
        return getDirection();
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    public AABB getBoundingBoxForCulling() {
        return bb;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return dimensions;
    }

    public void refreshDimensions() {
        setPos(getX(), getY(), getZ());
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public boolean closerThan(Entity other, double distance) {
        return distanceToSqr(other) < distance * distance;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isSteppingCarefully() {
        return isShiftKeyDown();
    }

    public boolean isSuppressingBounce() {
        return isShiftKeyDown();
    }

    public boolean isDescending() {
        return isShiftKeyDown();
    }

    public boolean isDiscrete() {
        return isShiftKeyDown();
    }

    public boolean isCrouching() {
        return isShiftKeyDown();
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSwimming() {
        return false;
    }

    public boolean isInWater() {
        return false;
    }

    public boolean isUnderWater() {
        return false;
    }

    public boolean isInWaterOrRain() {
        return isInWater();
    }

    public boolean isInLava() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isCurrentlyGlowing() {
        return glowing;
    }

    public void setGlowingTag(boolean glowing) {
        this.glowing = glowing;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0 || sharedFlagOnFire;
    }

    public void setSharedFlagOnFire(boolean onFire) {
        this.sharedFlagOnFire = onFire;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void igniteForSeconds(float seconds) {
        setRemainingFireTicks(Math.max(remainingFireTicks, (int) (seconds * 20)));
    }

    public void clearFire() {
        setRemainingFireTicks(0);
    }

    public boolean fireImmune() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean isAttackable() {
        return true;
    }

    public boolean hurt(DamageSource source, float amount) {
        return !isInvulnerable() && !isRemoved();
    }

    public void thunderHit(net.minecraft.server.level.ServerLevel level, LightningBolt bolt) {
        igniteForSeconds(8.0f);
        hurt(new DamageSources().lightningBolt(), bolt.getDamage());
    }

    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
    }

    public void playSound(net.minecraft.sounds.SoundEvent sound) {
    }

    public ItemEntity spawnAtLocation(ItemLike item) {
        return spawnAtLocation(new ItemStack(item), 0.0f);
    }

    public ItemEntity spawnAtLocation(ItemStack stack) {
        return spawnAtLocation(stack, 0.0f);
    }

    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level == null || level.isClientSide()) {
            return null;
        }
        ItemEntity drop = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        drop.setDefaultPickUpDelay();
        level.addFreshEntity(drop);
        return drop;
    }

    @Override
    public Component getName() {
        Component custom = getCustomName();
        return custom != null ? custom : getTypeName();
    }

    protected Component getTypeName() {
        return type == null ? Component.literal(getClass().getSimpleName()) : type.getDescription();
    }

    @Override
    public Component getDisplayName() {
        return getName();
    }

    @Override
    public Component getCustomName() {
        return customName;
    }

    @Override
    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public void sendSystemMessage(Component message) {
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.isPassenger()) {
            root = root.getVehicle();
        }
        return root;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public LivingEntity getControllingPassenger() {
        return null;
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public boolean hasIndirectPassenger(Entity entity) {
        for (Entity passenger : passengers) {
            if (passenger.equals(entity) || passenger.hasIndirectPassenger(entity)) {
                return true;
            }
        }
        return false;
    }

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false);
    }

    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this || vehicle == null) {
            return false;
        }
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void removeVehicle() {
        stopRiding();
    }

    public void ejectPassengers() {
        for (Entity passenger : List.copyOf(passengers)) {
            passenger.stopRiding();
        }
    }

    public boolean shouldRiderSit() {
        return true;
    }

    public boolean isSupportedBy(BlockPos pos) {
        return false;
    }

    public boolean save(CompoundTag tag) {
        if (isRemoved()) {
            return false;
        }
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(getX()));
        pos.add(DoubleTag.valueOf(getY()));
        pos.add(DoubleTag.valueOf(getZ()));
        tag.put("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.valueOf(deltaMovement.x));
        motion.add(DoubleTag.valueOf(deltaMovement.y));
        motion.add(DoubleTag.valueOf(deltaMovement.z));
        tag.put("Motion", motion);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        tag.putUUID("UUID", uuid);
        if (persistentData != null) {
            tag.put("NeoForgeData", persistentData.copy());
        }
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", 6);
        if (pos.size() == 3) {
            setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        }
        ListTag motion = tag.getList("Motion", 6);
        if (motion.size() == 3) {
            setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        }
        ListTag rotation = tag.getList("Rotation", 5);
        if (rotation.size() == 2) {
            setYRot(rotation.getFloat(0));
            setXRot(rotation.getFloat(1));
        }
        if (tag.hasUUID("UUID")) {
            uuid = tag.getUUID("UUID");
        }
        if (tag.contains("NeoForgeData")) {
            persistentData = tag.getCompound("NeoForgeData");
        }
        readAdditionalSaveData(tag);
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    public boolean shouldBeSaved() {
        return !isRemoved() && !isPassenger();
    }

    public boolean isAlliedTo(Entity other) {
        return false;
    }

    public boolean is(Entity other) {
        return this == other;
    }

    public boolean canChangeDimensions(Level from, Level to) {
        return isAlive();
    }

    public boolean isControlledByLocalInstance() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Entity other && other.id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX() + ", y="
                + getY() + ", z=" + getZ() + "]";
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
