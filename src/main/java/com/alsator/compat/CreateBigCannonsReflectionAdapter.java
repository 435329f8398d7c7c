/*
 * Reads cannon state out of another mod's objects through reflection, so this code runs without
 * linking to those classes. Each public entry point first checks
 * CreateBigCannonsCompat.isAvailable(), then walks from a controller block entity through
 * getContraption() to a carriage and again to the inner contraption. It reads fields such as
 * blocks and presentBlockEntities and turns them into small records or a BoreCheck.Bore.
 * Reflection failures are caught per call, logged at debug level and replaced by an empty or
 * neutral result, so callers never see the exception. The later helpers cache method, field and
 * subtype lookups per runtime class and keep shell properties and two static lookups in shared
 * static state.
 */
package com.alsator.compat;

import com.alsator.CreateStats;
import com.alsator.battle.core.BoreCheck;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Static helpers only. Every target type and member is named by string, so nothing here needs the
 * target classes at compile time.
 */
public final class CreateBigCannonsReflectionAdapter {
	/**
	 * Fully qualified names that isA compares against a runtime class, its superclasses and its
	 * interfaces, or that are loaded through the contraption's class loader; PROPELLANT_CONTEXT
	 * joins a nested class name with '$'.
	 */
	private static final String BIG_CONTRAPTION = "rbasamoyai.createbigcannons.cannon_control.contraption.MountedBigCannonContraption";
	private static final String PROPELLANT_CONTEXT = BIG_CONTRAPTION + "$PropellantContext";
	private static final String BIG_CANNON_BE = "rbasamoyai.createbigcannons.cannons.big_cannons.IBigCannonBlockEntity";
	private static final String QF_BREECH = "rbasamoyai.createbigcannons.cannons.big_cannons.breeches.quickfiring_breech.QuickfiringBreechBlockEntity";
	private static final String CHARGE_BLOCK = "rbasamoyai.createbigcannons.munitions.big_cannon.propellant.BigCannonPropellantBlock";
	private static final String SHELL_BLOCK = "rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlock";
	private static final String INTEGRATED = "rbasamoyai.createbigcannons.munitions.big_cannon.propellant.IntegratedPropellantProjectile";
	private static final String CONFIGS = "rbasamoyai.createbigcannons.config.CBCConfigs";
	/**
	 * Upper bound on the cells readBore walks, so a bore with no ending cell stops after 256
	 * steps.
	 */
	private static final int MAX_BORE = 256;

	private CreateBigCannonsReflectionAdapter() {}

	/**
	 * Combines three sources: the "moving" state property, the block or item held by the block
	 * entity's cannon behavior, and a breech-open flag. Without a block entity only the state
	 * check applies. If reflection throws partway through, the state-only result is returned and
	 * the partial behavior read is dropped instead of merged.
	 */
	public static LoadInspection inspect(@Nullable BlockEntity blockEntity, BlockState state) {
		if (!CreateBigCannonsCompat.isAvailable())
			return LoadInspection.none();

		LoadInspection result = inspectVisibleState(state);
		if (blockEntity == null)
			return result;

		try {
			// merge sums the counters and keeps the higher-priority state, and the breech fields
			// come from the right-hand side when known, so the breech result goes last.
			return result.merge(inspectContainedBlock(blockEntity)).merge(inspectBreechOpen(blockEntity));
		} catch (ReflectiveOperationException | RuntimeException e) {
			CreateStats.LOGGER.debug("[CBC compat] Skipping reflective weapon payload read for {}: {}", blockEntity.getBlockPos(), e.toString());
			return result;
		}
	}

	/**
	 * Two hops: controller.getContraption() gives a carriage, and carriage.getContraption() gives
	 * the contraption whose blocks map is keyed by local BlockPos. Each cell that passes
	 * isLikelyWeaponBlock becomes a VirtualBlockInspection keyed by virtualKey(baseKey,
	 * local.asLong()), so the same controller and cell always get the same key. Any missing hop
	 * gives an empty list.
	 */
	public static List<VirtualBlockInspection> inspectMountedCannon(@Nullable BlockEntity controller, long baseKey) {
		if (!CreateBigCannonsCompat.isAvailable() || controller == null)
			return List.of();

		try {
			Method getContraption = noArgMethod(controller.getClass(), "getContraption");
			if (getContraption == null)
				return List.of();

			Object carriage = getContraption.invoke(controller);
			if (carriage == null)
				return List.of();

			Method getBig = noArgMethod(carriage.getClass(), "getContraption");
			if (getBig == null)
				return List.of();

			Object contraption = getBig.invoke(carriage);
			if (contraption == null)
				return List.of();

			Map<?, ?> blocks = extractMapField(contraption, "blocks");
			if (blocks == null || blocks.isEmpty())
				return List.of();

			Map<?, ?> presentBlockEntities = extractMapField(contraption, "presentBlockEntities");
			List<VirtualBlockInspection> cells = new ArrayList<>();

			for (Map.Entry<?, ?> entry : blocks.entrySet()) {
				// The map is read raw, so entries whose key is not a BlockPos are skipped.
				if (!(entry.getKey() instanceof BlockPos local))
					continue;
				BlockState cellState = extractBlockState(entry.getValue());
				if (cellState == null || cellState.isAir() || !CreateBigCannonsCompat.isLikelyWeaponBlock(cellState))
					continue;

				BlockEntity cellEntity = null;
				// A cell with no stored block entity, or no presentBlockEntities map at all, is
				// still reported, with a null block entity.
				if (presentBlockEntities != null && presentBlockEntities.get(local) instanceof BlockEntity candidate)
					cellEntity = candidate;

				cells.add(new VirtualBlockInspection(virtualKey(baseKey, local.asLong()), cellState, cellEntity));
			}
			return cells;
		} catch (ReflectiveOperationException | RuntimeException e) {
			CreateStats.LOGGER.debug("[CBC compat] Skipping mounted cannon contraption read for {}: {}", controller.getBlockPos(), e.toString());
			return List.of();
		}
	}

	/**
	 * Uses the same two hops, then turns local cell positions into world positions by offsetting
	 * them from the carriage's blockPosition(). Example: a carriage at (10,64,10) and a local
	 * (0,0,2) gives (10,64,12). Cells are kept when isCreateBigCannonsBlock accepts them, which is
	 * a different test from the isLikelyWeaponBlock used by inspectMountedCannon. The
	 * LinkedHashMap keeps the order in which the contraption's map iterates.
	 */
	public static Map<BlockPos, BlockState> collectAssembledCannonWorldBlocks(@Nullable BlockEntity controller) {
		if (!CreateBigCannonsCompat.isAvailable() || controller == null)
			return Map.of();
		try {
			Method getContraption = noArgMethod(controller.getClass(), "getContraption");
			if (getContraption == null)
				return Map.of();
			Object carriage = getContraption.invoke(controller);
			if (carriage == null)
				return Map.of();
			Method getBig = noArgMethod(carriage.getClass(), "getContraption");
			if (getBig == null)
				return Map.of();
			Object contraption = getBig.invoke(carriage);
			if (contraption == null)
				return Map.of();
			Map<?, ?> blocks = extractMapField(contraption, "blocks");
			if (blocks == null || blocks.isEmpty())
				return Map.of();
			Method blockPositionMethod = noArgMethod(carriage.getClass(), "blockPosition");
			BlockPos carriagePos = null;
			if (blockPositionMethod != null && blockPositionMethod.invoke(carriage) instanceof BlockPos pos)
				carriagePos = pos;
			// Without a carriage position no world coordinate can be formed, so an empty map is
			// returned.
			if (carriagePos == null)
				return Map.of();
			Map<BlockPos, BlockState> result = new LinkedHashMap<>();
			for (Map.Entry<?, ?> entry : blocks.entrySet()) {
				if (!(entry.getKey() instanceof BlockPos local))
					continue;
				BlockState state = extractBlockState(entry.getValue());
				if (state == null || state.isAir()) continue;
				if (!CreateBigCannonsCompat.isCreateBigCannonsBlock(state)) continue;
				result.put(carriagePos.offset(local), state);
			}
			return result;
		} catch (ReflectiveOperationException | RuntimeException e) {
			CreateStats.LOGGER.debug("[CBC compat] Skipping assembled cannon world capture for {}: {}", controller.getBlockPos(), e.toString());
			return Map.of();
		}
	}

	/**
	 * Adds up getChargePower over every present block entity whose behavior holds a block
	 * classified as PROPELLANT. For each entity, the object from behavior.block() is both where
	 * the state is read and the argument passed to getChargePower. Example: three charges
	 * reporting 1.0 each give 3.0. A negative total is clamped to 0. A reflective failure on any
	 * entity returns 0 for the whole cannon, even if some charges were already added.
	 */
	public static float resolveBigCannonChargePower(@Nullable BlockEntity controller) {
		if (!CreateBigCannonsCompat.isAvailable() || controller == null)
			return 0.0f;
		try {
			Method getContraption = noArgMethod(controller.getClass(), "getContraption");
			if (getContraption == null)
				return 0.0f;
			Object carriage = getContraption.invoke(controller);
			if (carriage == null)
				return 0.0f;
			Method getBig = noArgMethod(carriage.getClass(), "getContraption");
			if (getBig == null)
				return 0.0f;
			Object contraption = getBig.invoke(carriage);
			if (contraption == null)
				return 0.0f;
			Map<?, ?> presentBlockEntities = extractMapField(contraption, "presentBlockEntities");
			if (presentBlockEntities == null || presentBlockEntities.isEmpty())
				return 0.0f;
			float power = 0.0f;
			for (Object candidate : presentBlockEntities.values()) {
				// Entities without a behavior, a block() method or a readable state are skipped
				// and add nothing to the total.
				if (!(candidate instanceof BlockEntity entity)) continue;
				Method cannonBehaviorMethod = noArgMethod(entity.getClass(), "cannonBehavior");
				if (cannonBehaviorMethod == null) continue;
				Object behavior = cannonBehaviorMethod.invoke(entity);
				if (behavior == null) continue;
				Method blockMethod = noArgMethod(behavior.getClass(), "block");
				if (blockMethod == null) continue;
				Object info = blockMethod.invoke(behavior);
				BlockState state = extractBlockState(info);
				if (state == null || state.isAir()) continue;
				if (CreateBigCannonsCompat.classifyPart(state) != CreateBigCannonsCompat.WeaponPart.PROPELLANT) continue;
				Method getChargePower = chargePowerMethod(state.getBlock().getClass());
				if (getChargePower == null) continue;
				// info is passed as-is; if its runtime type does not fit the matched parameter,
				// invoke throws IllegalArgumentException, which the catch below turns into 0.
				Object value = getChargePower.invoke(state.getBlock(), info);
				power += floatValue(value);
			}
			return Math.max(0.0f, power);
		} catch (ReflectiveOperationException | RuntimeException e) {
			CreateStats.LOGGER.debug("[CBC compat] Big cannon charge power read failed for {}: {}", controller.getBlockPos(), e.toString());
			return 0.0f;
		}
	}

	/**
	 * Scans the class's public methods, which include inherited public ones, for getChargePower
	 * taking a single parameter whose simple name is StructureBlockInfo. The parameter is matched
	 * by name rather than by Class. The first match is returned; null when there is none or when
	 * the scan throws.
	 */
	private static @Nullable Method chargePowerMethod(Class<?> blockClass) {
		try {
			for (Method method : blockClass.getMethods())
				if ("getChargePower".equals(method.getName())
					&& method.getParameterTypes().length == 1
					&& "StructureBlockInfo".equals(method.getParameterTypes()[0].getSimpleName())) {
					method.setAccessible(true);
					return method;
				}
			return null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Prefers the carriage's no-arg tryFiringShot(); otherwise it finds a two-argument fireShot on
	 * the contraption that accepts this level and carriage. It counts projectile and propellant
	 * cells before and after the call and reports success only when the count fell. Example: 3
	 * before and 1 after gives true; 2 and 2 gives false.
	 */
	public static boolean tryFireMountedCannon(@Nullable BlockEntity controller, ServerLevel level) {
		if (!CreateBigCannonsCompat.isAvailable() || controller == null || level == null)
			return false;

		try {
			Method getContraption = noArgMethod(controller.getClass(), "getContraption");
			if (getContraption == null)
				return false;

			Object carriage = getContraption.invoke(controller);
			if (carriage == null)
				return false;

			Method getBig = noArgMethod(carriage.getClass(), "getContraption");
			// The contraption may be null here. Its count is then -1, and the tryFiringShot path
			// can still fire.
			Object contraption = getBig == null ? null : getBig.invoke(carriage);
			int destroyedBefore = countLoadedMunitionCells(contraption);

			Method publicFire = noArgMethod(carriage.getClass(), "tryFiringShot");
			if (publicFire != null) {
				publicFire.invoke(carriage);
			} else {
				if (contraption == null)
					return false;
				Method fireShot = matchingFireShotMethod(contraption.getClass(), level, carriage);
				if (fireShot == null)
					return false;
				fireShot.invoke(contraption, level, carriage);
			}

			int destroyedAfter = countLoadedMunitionCells(contraption);
			// When either count could not be read (-1), a fire call that returned without throwing
			// is reported as success.
			if (destroyedBefore < 0 || destroyedAfter < 0)
				return true;
			return destroyedAfter < destroyedBefore;
		} catch (ReflectiveOperationException | RuntimeException e) {
			CreateStats.LOGGER.debug("[CBC compat] Mounted cannon fire command failed for {}: {}", controller.getBlockPos(), e.toString());
			return false;
		}
	}

	/**
	 * Returns -1 for "unreadable" so callers can tell it apart from 0 loaded cells. Only cells
	 * classified as PROJECTILE or PROPELLANT are counted; air and other parts are not.
	 */
	private static int countLoadedMunitionCells(@Nullable Object contraption) {
		if (contraption == null)
			return -1;
		try {
			Map<?, ?> presentBlockEntities = extractMapField(contraption, "presentBlockEntities");
			if (presentBlockEntities == null)
				return -1;
			int count = 0;
			for (Object candidate : presentBlockEntities.values()) {
				if (!(candidate instanceof BlockEntity entity))
					continue;
				Method cannonBehavior = noArgMethod(entity.getClass(), "cannonBehavior");
				if (cannonBehavior == null)
					continue;
				Object behavior = cannonBehavior.invoke(entity);
				if (behavior == null)
					continue;
				Method blockMethod = noArgMethod(behavior.getClass(), "block");
				if (blockMethod == null)
					continue;
				BlockState cell = extractBlockState(blockMethod.invoke(behavior));
				if (cell == null || cell.isAir())
					continue;
				CreateBigCannonsCompat.WeaponPart part = CreateBigCannonsCompat.classifyPart(cell);
				if (part == CreateBigCannonsCompat.WeaponPart.PROJECTILE || part == CreateBigCannonsCompat.WeaponPart.PROPELLANT)
					count += 1;
			}
			return count;
		} catch (ReflectiveOperationException | RuntimeException e) {
			return -1;
		}
	}

	/**
	 * Calls the controller's five-argument onRedstoneUpdate (four booleans, then an int). The
	 * first two arguments both get the value hasBooleanProperty gives for assembly_powered, and
	 * the fourth gets the one for fire_powered. powered drives the third argument and the int. The
	 * int is at least 1 when powered and 0 otherwise, so power 0 with powered true sends 1. true
	 * means only that the call was made.
	 */
	public static boolean setMountedFireSignal(@Nullable BlockEntity controller, boolean powered, int power) {
		if (!CreateBigCannonsCompat.isAvailable() || controller == null)
			return false;
		try {
			Method update = matchingRedstoneUpdateMethod(controller.getClass());
			if (update == null)
				return false;
			BlockState state = controller.getBlockState();
			boolean assemblyPowered = CreateBigCannonsCompat.hasBooleanProperty(state, "assembly_powered", true);
			boolean loader = CreateBigCannonsCompat.hasBooleanProperty(state, "fire_powered", true);
			update.invoke(controller, assemblyPowered, assemblyPowered, powered, loader, powered ? Math.max(1, power) : 0);
			return true;
		} catch (ReflectiveOperationException | RuntimeException e) {
			CreateStats.LOGGER.debug("[CBC compat] Mounted fire-side signal failed for {}: {}", controller.getBlockPos(), e.toString());
			return false;
		}
	}

	/**
	 * Needs a way to read running (isRunning() or a running field) and some aim source
	 * (getContraption() or the yaw/pitch fields); otherwise it returns none(). Yaw and pitch come
	 * from the cannonYaw and cannonPitch fields, and speeds from getYawSpeed and getPitchSpeed,
	 * each 0 when absent. The entity id is Integer.MIN_VALUE when the carriage is not an Entity,
	 * the same value none() uses.
	 */
	public static MountedAimInspection inspectMountedAim(@Nullable BlockEntity controller) {
		if (!CreateBigCannonsCompat.isAvailable() || controller == null)
			return MountedAimInspection.none();

		try {
			Method getContraption = noArgMethod(controller.getClass(), "getContraption");
			Method getInteractionLocation = noArgMethod(controller.getClass(), "getInteractionLocation");
			Method isRunning = noArgMethod(controller.getClass(), "isRunning");
			Field running = field(controller.getClass(), "running");
			Field cannonYaw = field(controller.getClass(), "cannonYaw");
			Field cannonPitch = field(controller.getClass(), "cannonPitch");
			if ((isRunning == null && running == null)
				|| (getContraption == null && cannonYaw == null && cannonPitch == null))
				return MountedAimInspection.none();

			// Nested ternary: with no getInteractionLocation the expression is null and the next
			// check uses the block centre. With the method present but returning a non-Vec3, the
			// block centre is used directly.
			Vec3 interaction = getInteractionLocation == null ? null : getInteractionLocation.invoke(controller) instanceof Vec3 value
				? value
				: Vec3.atCenterOf(controller.getBlockPos());
			if (interaction == null)
				interaction = Vec3.atCenterOf(controller.getBlockPos());

			Object carriage = getContraption == null ? null : getContraption.invoke(controller);
			MountedAimGeometry geometry = inspectMountedAimGeometry(carriage, interaction);
			int entityId = carriage instanceof Entity entity ? entity.getId() : Integer.MIN_VALUE;
			// isRunning() wins when it returns a Boolean; otherwise the running field is read, and
			// the result is false if neither gives a Boolean.
			boolean running_result = (isRunning == null ? null : isRunning.invoke(controller)) instanceof Boolean value
				? value
				: running != null && booleanFieldValue(controller, "running");
			// Mount kind is decided only by whether the runtime class's simple name contains
			// FixedCannonMount.
			boolean fixedMount = controller.getClass().getSimpleName().contains("FixedCannonMount");
			return new MountedAimInspection(
				true,
				running_result,
				fixedMount,
				entityId,
				interaction,
				floatFieldValue(controller, "cannonYaw"),
				floatFieldValue(controller, "cannonPitch"),
				floatValue(invokeNoArg(controller, "getYawSpeed")),
				floatValue(invokeNoArg(controller, "getPitchSpeed")),
				geometry.origin(),
				geometry.forwardPoint()
			);
		} catch (ReflectiveOperationException | RuntimeException e) {
			CreateStats.LOGGER.debug("[CBC compat] Skipping reflective mount aim read for {}: {}", controller.getBlockPos(), e.toString());
			return MountedAimInspection.none();
		}
	}

	/**
	 * Maps two local points through carriage.toGlobalVector(vec, 0f): the centre of local block
	 * zero, and the centre of the block extension+1 steps from startPos along initialOrientation.
	 * Example: startPos (0,0,0), NORTH and extension 2 give the local forward point
	 * (0.5,0.5,-2.5). Any missing piece, any exception, or world points within a squared distance
	 * of 1e-6 of each other fall back to the pivot and pivot+(0,0,1). The result therefore always
	 * has two distinct points.
	 */
	private static MountedAimGeometry inspectMountedAimGeometry(@Nullable Object carriage, Vec3 fallbackPivot) {
		if (carriage == null)
			return MountedAimGeometry.fallback(fallbackPivot);
		try {
			Method getBig = noArgMethod(carriage.getClass(), "getContraption");
			Object contraption = getBig == null ? null : getBig.invoke(carriage);
			if (contraption == null)
				return MountedAimGeometry.fallback(fallbackPivot);

			Object startPos = fieldValue(contraption, "startPos");
			Object initialOrientation = fieldValue(contraption, "initialOrientation");
			if (!(startPos instanceof BlockPos controllerPos) || !(initialOrientation instanceof Direction facing))
				return MountedAimGeometry.fallback(fallbackPivot);

			// A missing, non-numeric or negative frontExtensionLength counts as 0.
			int extension = Math.max(0, maxInt(fieldValue(contraption, "frontExtensionLength"), 0));

			Method transform = method(carriage.getClass(), "toGlobalVector", Vec3.class, float.class);
			if (transform == null)
				return MountedAimGeometry.fallback(fallbackPivot);

			Vec3 localOrigin = Vec3.atCenterOf(BlockPos.ZERO);
			Vec3 localForward = Vec3.atCenterOf(controllerPos.relative(facing, Math.max(1, extension + 1)));
			Object origin = transform.invoke(carriage, localOrigin, 0.0F);
			Object forwardPoint = transform.invoke(carriage, localForward, 0.0F);
			if (origin instanceof Vec3 worldOrigin && forwardPoint instanceof Vec3 worldForward
				&& worldOrigin.distanceToSqr(worldForward) > 1.0e-6)
				return new MountedAimGeometry(worldOrigin, worldForward);
		} catch (ReflectiveOperationException | RuntimeException ignored) {}
		return MountedAimGeometry.fallback(fallbackPivot);
	}

	/**
	 * A true "moving" property counts as one loading block; any other state gives none().
	 */
	private static LoadInspection inspectVisibleState(BlockState state) {
		if (CreateBigCannonsCompat.hasBooleanProperty(state, "moving", true))
			return LoadInspection.loading(1);
		return LoadInspection.none();
	}

	/**
	 * Returns none() when the entity has no cannonBehavior() or it returns null; otherwise it
	 * merges the behavior's block view and item view.
	 */
	private static LoadInspection inspectContainedBlock(BlockEntity blockEntity) throws ReflectiveOperationException {
		Method cannonBehavior = noArgMethod(blockEntity.getClass(), "cannonBehavior");
		if (cannonBehavior == null)
			return LoadInspection.none();

		Object behavior = cannonBehavior.invoke(blockEntity);
		if (behavior == null)
			return LoadInspection.none();

		LoadInspection blockInspection = inspectBehaviorBlock(behavior);
		LoadInspection itemInspection = inspectBehaviorItem(behavior);
		return blockInspection.merge(itemInspection);
	}

	/**
	 * The total comes from getTotalCount, but maxInt floors it at the main plus tracer stack
	 * counts. Example: getTotalCount 5 with stacks of 3 and 4 gives 7, and a missing getTotalCount
	 * also gives 7. Capacity is the sum of the two capacities, each floored at 0. creative is true
	 * only when isCreativeContainer returns true.
	 */
	public static AmmoContainerInspection inspectAmmoContainer(@Nullable BlockEntity blockEntity) {
		if (!CreateBigCannonsCompat.isAvailable() || blockEntity == null)
			return AmmoContainerInspection.none();

		try {
			ItemStack main = extractItemStack(blockEntity, "getMainAmmoStack");
			ItemStack tracer = extractItemStack(blockEntity, "getTracerStack");
			int mainCount = main == null ? 0 : main.getCount();
			int tracerCount = tracer == null ? 0 : tracer.getCount();
			int total = maxInt(invokeNoArg(blockEntity, "getTotalCount"), mainCount + tracerCount);
			int mainCapacity = maxInt(invokeNoArg(blockEntity, "getMainAmmoCapacity"), 0);
			int tracerCapacity = maxInt(invokeNoArg(blockEntity, "getTracerAmmoCapacity"), 0);
			boolean creative = booleanValue(invokeNoArg(blockEntity, "isCreativeContainer"));
			return new AmmoContainerInspection(Math.max(0, total), Math.max(0, mainCapacity + tracerCapacity), Math.max(0, tracerCount), creative);
		} catch (ReflectiveOperationException | RuntimeException e) {
			CreateStats.LOGGER.debug("[CBC compat] Skipping reflective autocannon ammo read for {}: {}", blockEntity.getBlockPos(), e.toString());
			return AmmoContainerInspection.none();
		}
	}

	/**
	 * canFireKnown separates a missing or non-boolean canFire from a real false; the fire rate is
	 * floored at 0.
	 */
	public static AutocannonControlInspection inspectAutocannonControl(@Nullable BlockEntity blockEntity) {
		if (!CreateBigCannonsCompat.isAvailable() || blockEntity == null)
			return AutocannonControlInspection.none();

		try {
			int fireRate = maxInt(invokeNoArg(blockEntity, "getActualFireRate"), 0);
			Object rawCanFire = invokeNoArg(blockEntity, "canFire");
			boolean canFireKnown = rawCanFire instanceof Boolean;
			boolean canFire = rawCanFire instanceof Boolean value && value;
			return new AutocannonControlInspection(Math.max(0, fireRate), canFireKnown, canFire);
		} catch (ReflectiveOperationException | RuntimeException e) {
			CreateStats.LOGGER.debug("[CBC compat] Skipping reflective autocannon control read for {}: {}", blockEntity.getBlockPos(), e.toString());
			return AutocannonControlInspection.none();
		}
	}

	/**
	 * speed = base + perBarrel * min(rounds, maxBonus). Example: base 2.0, perBarrel 0.5, maxBonus
	 * 4 and 6 rounds give 2.0 + 0.5*4 = 4.0. Negative rounds count as 0, and a negative
	 * maxSpeedIncreases is floored to 0, which leaves the base speed. A speed at or below 0 gives
	 * none(), so an available result always has a positive speed.
	 */
	public static AutocannonBallisticsInspection inspectAutocannonBallistics(BlockState seatedState, int loadedRounds) {
		if (!CreateBigCannonsCompat.isAvailable() || seatedState == null || seatedState.isAir())
			return AutocannonBallisticsInspection.none();

		try {
			Method getMaterial = noArgMethod(seatedState.getBlock().getClass(), "getAutocannonMaterial");
			if (getMaterial == null)
				return AutocannonBallisticsInspection.none();
			Object material = getMaterial.invoke(seatedState.getBlock());
			if (material == null)
				return AutocannonBallisticsInspection.none();
			Object properties = invokeNoArg(material, "properties");
			if (properties == null)
				return AutocannonBallisticsInspection.none();
			float base = floatValue(invokeNoArg(properties, "baseSpeed"));
			float perBarrel = floatValue(invokeNoArg(properties, "speedIncreasePerBarrel"));
			int maxBonus = maxInt(invokeNoArg(properties, "maxSpeedIncreases"), 0);
			int rounds = Math.max(0, loadedRounds);
			float speed = base + perBarrel * Math.min(rounds, maxBonus);
			if (speed <= 0.0f)
				return AutocannonBallisticsInspection.none();
			return new AutocannonBallisticsInspection(true, speed, base, perBarrel, maxBonus);
		} catch (ReflectiveOperationException | RuntimeException e) {
			CreateStats.LOGGER.debug("[CBC compat] Skipping reflective autocannon ballistics read for {}: {}", seatedState.getBlock(), e.toString());
			return AutocannonBallisticsInspection.none();
		}
	}

	/**
	 * A null state gives none() (nothing learned), while an air state counts as an inspected empty
	 * payload. Projectile and propellant blocks are counted by kind. Other blocks accepted by
	 * isCreateBigCannonsBlock become an unknown payload, and any remaining block gives none().
	 */
	private static LoadInspection inspectBehaviorBlock(Object cannonBehavior) throws ReflectiveOperationException {
		Method blockMethod = noArgMethod(cannonBehavior.getClass(), "block");
		if (blockMethod == null)
			return LoadInspection.none();

		BlockState state = extractBlockState(blockMethod.invoke(cannonBehavior));
		if (state == null)
			return LoadInspection.none();
		if (state.isAir())
			return LoadInspection.emptyPayload();

		return switch (CreateBigCannonsCompat.classifyPart(state)) {
			case PROJECTILE -> LoadInspection.loadedProjectile();
			case PROPELLANT -> LoadInspection.loadedPropellant();
			default -> CreateBigCannonsCompat.isCreateBigCannonsBlock(state)
				? LoadInspection.inspectedUnknownPayload()
				: LoadInspection.none();
		};
	}

	/**
	 * Mirrors inspectBehaviorBlock for the behavior's getItem() stack: a null stack or missing
	 * method gives none(), and an empty stack counts as an empty payload.
	 */
	private static LoadInspection inspectBehaviorItem(Object cannonBehavior) throws ReflectiveOperationException {
		ItemStack stack = extractItemStack(cannonBehavior, "getItem");
		if (stack == null)
			return LoadInspection.none();
		if (stack.isEmpty())
			return LoadInspection.emptyPayload();

		return switch (CreateBigCannonsCompat.classifyPayloadItem(stack)) {
			case PROJECTILE -> LoadInspection.loadedProjectile();
			case PROPELLANT -> LoadInspection.loadedPropellant();
			default -> CreateBigCannonsCompat.isCreateBigCannonsItem(stack)
				? LoadInspection.inspectedUnknownPayload()
				: LoadInspection.none();
		};
	}

	/**
	 * Breech state is recorded only when isOpen() exists and returns a Boolean.
	 */
	private static LoadInspection inspectBreechOpen(BlockEntity blockEntity) throws ReflectiveOperationException {
		Method isOpen = noArgMethod(blockEntity.getClass(), "isOpen");
		if (isOpen == null)
			return LoadInspection.none();
		return isOpen.invoke(blockEntity) instanceof Boolean open
			? LoadInspection.breechOpen(open)
			: LoadInspection.none();
	}

	/**
	 * Tries a no-arg state() method first, then a field named state up the superclass chain; the
	 * value must be a BlockState, else null.
	 */
	private static @Nullable BlockState extractBlockState(@Nullable Object behavior) throws ReflectiveOperationException {
		if (behavior == null)
			return null;
		Method state = noArgMethod(behavior.getClass(), "state");
		if (state != null && state.invoke(behavior) instanceof BlockState blockState)
			return blockState;

		Field field = field(behavior.getClass(), "state");
		if (field != null && field.get(behavior) instanceof BlockState blockState)
			return blockState;
		return null;
	}

	/**
	 * Returns null both when the method is absent and when it returns anything other than an
	 * ItemStack.
	 */
	private static @Nullable ItemStack extractItemStack(@Nullable Object behavior, String methodName) throws ReflectiveOperationException {
		if (behavior == null)
			return null;
		Method method = noArgMethod(behavior.getClass(), methodName);
		if (method == null)
			return null;
		return method.invoke(behavior) instanceof ItemStack stack ? stack : null;
	}

	/**
	 * A null target or a missing method gives null, which floatValue, maxInt and booleanValue then
	 * turn into their fallbacks.
	 */
	private static @Nullable Object invokeNoArg(@Nullable Object target, String methodName) throws ReflectiveOperationException {
		if (target == null)
			return null;
		Method method = noArgMethod(target.getClass(), methodName);
		return method == null ? null : method.invoke(target);
	}

	/**
	 * The fallback is also a floor: maxInt(-3, 0) is 0, maxInt(9, 0) is 9 and a non-number gives
	 * the fallback. intValue() truncates fractions.
	 */
	private static int maxInt(@Nullable Object raw, int fallback) {
		return raw instanceof Number number ? Math.max(fallback, number.intValue()) : fallback;
	}

	private static boolean booleanValue(@Nullable Object raw) {
		return raw instanceof Boolean value && value;
	}

	/**
	 * A missing field or a non-Boolean value reads as false.
	 */
	private static boolean booleanFieldValue(Object target, String fieldName) throws ReflectiveOperationException {
		Field field = field(target.getClass(), fieldName);
		if (field == null)
			return false;
		return field.get(target) instanceof Boolean value && value;
	}

	/**
	 * A missing field or a non-numeric value reads as 0.
	 */
	private static float floatFieldValue(Object target, String fieldName) throws ReflectiveOperationException {
		Field field = field(target.getClass(), fieldName);
		if (field == null)
			return 0.0f;
		return field.get(target) instanceof Number value ? value.floatValue() : 0.0f;
	}

	private static float floatValue(@Nullable Object value) {
		return value instanceof Number number ? number.floatValue() : 0.0f;
	}

	/**
	 * The public lookup finds inherited public methods first. When it fails, declared methods are
	 * searched from the runtime class up through its superclasses, so non-public methods are found
	 * too; interfaces are not searched in that fallback. setAccessible can throw a
	 * RuntimeException under module access rules, and this propagates to the caller's catch.
	 */
	private static @Nullable Method noArgMethod(Class<?> type, String name) {
		try {
			Method method = type.getMethod(name);
			method.setAccessible(true);
			return method.getParameterCount() == 0 ? method : null;
		} catch (NoSuchMethodException ignored) {
			for (Class<?> current = type; current != null; current = current.getSuperclass()) {
				try {
					Method method = current.getDeclaredMethod(name);
					method.setAccessible(true);
					return method.getParameterCount() == 0 ? method : null;
				} catch (NoSuchMethodException ignoredToo) {
				}
			}
			return null;
		}
	}

	/**
	 * Same search as noArgMethod, but the parameter types must match exactly as declared.
	 */
	private static @Nullable Method method(Class<?> type, String name, Class<?>... parameterTypes) {
		try {
			Method method = type.getMethod(name, parameterTypes);
			method.setAccessible(true);
			return method;
		} catch (NoSuchMethodException ignored) {
			for (Class<?> current = type; current != null; current = current.getSuperclass()) {
				try {
					Method method = current.getDeclaredMethod(name, parameterTypes);
					method.setAccessible(true);
					return method;
				} catch (NoSuchMethodException ignoredToo) {
				}
			}
			return null;
		}
	}

	/**
	 * Null when the field is missing or its value is not a Map.
	 */
	private static @Nullable Map<?, ?> extractMapField(Object target, String fieldName) throws ReflectiveOperationException {
		Field field = field(target.getClass(), fieldName);
		if (field == null)
			return null;
		return field.get(target) instanceof Map<?, ?> map ? map : null;
	}

	/**
	 * Walks superclasses from the runtime class upward, so a field declared nearer the runtime
	 * class hides one of the same name higher up. Interfaces are not searched.
	 */
	private static @Nullable Field field(Class<?> type, String fieldName) {
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			try {
				Field field = current.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException ignored) {
			}
		}
		return null;
	}

	private static @Nullable Object fieldValue(Object target, String fieldName) throws ReflectiveOperationException {
		Field field = field(target.getClass(), fieldName);
		return field == null ? null : field.get(target);
	}

	/**
	 * Folds the base key and the packed local position into one long. The local value is
	 * multiplied by a constant and rotated 27 bits before the XOR with base. Then two
	 * xor-shift-by-33 rounds around a multiply spread the bits, and the last XOR flips only the
	 * sign bit. The same inputs always give the same key; since two longs fold into one, distinct
	 * inputs can still collide.
	 */
	private static long virtualKey(long base, long localPos) {
		long value = base ^ Long.rotateLeft(localPos * 0x9E3779B97F4A7C15L, 27);
		value = (value ^ (value >>> 33)) * 0xff51afd7ed558ccdL;
		value = value ^ (value >>> 33);
		return value ^ 0x8000000000000000L;
	}

	/**
	 * Searches declared methods from the nearest class upward for a two-parameter fireShot. A
	 * parameter whose type is a supertype of the actual level or carriage still matches, because
	 * isInstance is used.
	 */
	private static @Nullable Method matchingFireShotMethod(Class<?> contraptionClass, ServerLevel level, Object carriage) {
		for (Class<?> current = contraptionClass; current != null; current = current.getSuperclass()) {
			for (Method method : current.getDeclaredMethods()) {
				if (!"fireShot".equals(method.getName()) || method.getParameterCount() != 2)
					continue;
				Class<?>[] params = method.getParameterTypes();
				if (params[0].isInstance(level) && params[1].isInstance(carriage)) {
					method.setAccessible(true);
					return method;
				}
			}
		}
		return null;
	}

	/**
	 * Accepts primitive or boxed parameter types, in the order four booleans then an int; the
	 * first match from the nearest class wins.
	 */
	private static @Nullable Method matchingRedstoneUpdateMethod(Class<?> carriageClass) {
		for (Class<?> current = carriageClass; current != null; current = current.getSuperclass()) {
			for (Method method : current.getDeclaredMethods()) {
				if (!"onRedstoneUpdate".equals(method.getName()) || method.getParameterCount() != 5)
					continue;
				Class<?>[] params = method.getParameterTypes();
				if ((params[0] == boolean.class || params[0] == Boolean.class)
					&& (params[1] == boolean.class || params[1] == Boolean.class)
					&& (params[2] == boolean.class || params[2] == Boolean.class)
					&& (params[3] == boolean.class || params[3] == Boolean.class)
					&& (params[4] == int.class || params[4] == Integer.class)) {
					method.setAccessible(true);
					return method;
				}
			}
		}
		return null;
	}

	/**
	 * The fallback forward point is one block toward +Z from the pivot, so the direction is never
	 * zero.
	 */
	private record MountedAimGeometry(Vec3 origin, Vec3 forwardPoint) {
		private static MountedAimGeometry fallback(Vec3 pivot) {
			return new MountedAimGeometry(pivot, pivot.add(0.0, 0.0, 1.0));
		}
	}

	/**
	 * none() uses available false and Integer.MIN_VALUE for the entity id, the same id a live read
	 * reports when the carriage is not an Entity.
	 */
	public record MountedAimInspection(
		boolean available,
		boolean running,
		boolean fixedMount,
		int mountedEntityId,
		Vec3 interactionLocation,
		float yawDegrees,
		float pitchDegrees,
		float yawSpeed,
		float pitchSpeed,
		Vec3 aimOriginLocation,
		Vec3 aimForwardLocation
	) {
		public static MountedAimInspection none() {
			return new MountedAimInspection(false, false, false, Integer.MIN_VALUE, Vec3.ZERO, 0.0f, 0.0f, 0.0f, 0.0f, Vec3.ZERO, Vec3.ZERO);
		}
	}

	/**
	 * fireRateRpm is getActualFireRate floored at 0; canFire counts only when canFireKnown is
	 * true.
	 */
	public record AutocannonControlInspection(int fireRateRpm, boolean canFireKnown, boolean canFire) {
		public static AutocannonControlInspection none() {
			return new AutocannonControlInspection(0, false, false);
		}
	}

	public record AutocannonBallisticsInspection(
		boolean available,
		float projectileSpeed,
		float baseSpeed,
		float speedIncreasePerBarrel,
		int maxSpeedIncreases
	) {
		public static AutocannonBallisticsInspection none() {
			return new AutocannonBallisticsInspection(false, 0.0f, 0.0f, 0.0f, 0);
		}
	}

	/**
	 * Both totals are floored at 0. totalCapacity is the sum of the main and tracer capacities.
	 */
	public record AmmoContainerInspection(int totalRounds, int totalCapacity, int tracerRounds, boolean creative) {
		public static AmmoContainerInspection none() {
			return new AmmoContainerInspection(0, 0, 0, false);
		}
	}

	/**
	 * key comes from virtualKey; blockEntity is null when the contraption stores none for that
	 * cell.
	 */
	public record VirtualBlockInspection(long key, BlockState state, @Nullable BlockEntity blockEntity) {}

	/**
	 * Counters add up on merge, and loadedState keeps the higher rank of LOADING > LOADED > EMPTY
	 * > UNKNOWN > NOT_APPLICABLE. inspectedPayloads counts each source that reached a verdict,
	 * including empty ones.
	 */
	public record LoadInspection(
		String loadedState,
		int projectileBlocks,
		int propellantBlocks,
		int loadingBlocks,
		int inspectedPayloads,
		int emptyPayloads,
		boolean breechOpenKnown,
		boolean breechOpen
	) {
		public static LoadInspection none() {
			return new LoadInspection("NOT_APPLICABLE", 0, 0, 0, 0, 0, false, false);
		}

		public static LoadInspection emptyPayload() {
			return new LoadInspection("EMPTY", 0, 0, 0, 1, 1, false, false);
		}

		public static LoadInspection loadedProjectile() {
			return new LoadInspection("LOADED", 1, 0, 0, 1, 0, false, false);
		}

		public static LoadInspection loadedPropellant() {
			return new LoadInspection("LOADED", 0, 1, 0, 1, 0, false, false);
		}

		/**
		 * The count is clamped to at least 1 even when blocks is 0 or negative.
		 */
		public static LoadInspection loading(int blocks) {
			return new LoadInspection("LOADING", 0, 0, Math.max(1, blocks), 1, 0, false, false);
		}

		public static LoadInspection inspectedUnknownPayload() {
			return new LoadInspection("UNKNOWN", 0, 0, 0, 1, 0, false, false);
		}

		/**
		 * Carries no payload counts and keeps the lowest-rank state, so merging it changes only
		 * the breech fields.
		 */
		public static LoadInspection breechOpen(boolean open) {
			return new LoadInspection("NOT_APPLICABLE", 0, 0, 0, 0, 0, true, open);
		}

		/**
		 * Example: loadedProjectile merged with emptyPayload gives LOADED (rank 4 beats 3), 1
		 * projectile block, 2 inspected and 1 empty. The breech value is taken from the right side
		 * when it is known, otherwise the left value is kept, and the known flags are ORed.
		 */
		public LoadInspection merge(LoadInspection other) {
			if (other == null)
				return this;
			boolean knownBreech = this.breechOpenKnown || other.breechOpenKnown;
			boolean breechOpen = other.breechOpenKnown ? other.breechOpen : this.breechOpen;
			return new LoadInspection(
				higherPriorityState(this.loadedState, other.loadedState),
				this.projectileBlocks + other.projectileBlocks,
				this.propellantBlocks + other.propellantBlocks,
				this.loadingBlocks + other.loadingBlocks,
				this.inspectedPayloads + other.inspectedPayloads,
				this.emptyPayloads + other.emptyPayloads,
				knownBreech,
				breechOpen
			);
		}

		/**
		 * On equal rank the left state is kept.
		 */
		private static String higherPriorityState(String left, String right) {
			return priority(right) > priority(left) ? right : left;
		}

		private static int priority(String state) {
			return switch (state) {
				case "LOADING" -> 5;
				case "LOADED" -> 4;
				case "EMPTY" -> 3;
				case "UNKNOWN" -> 2;
				case "NOT_APPLICABLE" -> 1;
				// Unrecognised strings rank with NOT_APPLICABLE, so they never win over a known
				// state.
				default -> 1;
			};
		}
	}

	/**
	 * Exact parameter signatures passed to call(); their class names also form part of the method
	 * cache key.
	 */
	private static final Class<?>[] ARGS_INFO = {StructureTemplate.StructureBlockInfo.class};
	private static final Class<?>[] ARGS_INFO_DIR = {StructureTemplate.StructureBlockInfo.class, Direction.class};
	private static final Class<?>[] ARGS_CHARGE_VALID = {StructureTemplate.StructureBlockInfo.class, int.class, Direction.class};
	private static final Class<?>[] ARGS_SHELL_VALID = {List.class, StructureTemplate.StructureBlockInfo.class, int.class, Direction.class};
	private static final Class<?>[] ARGS_LIST_DIR = {List.class, Direction.class};
	private static final Class<?>[] ARGS_LEVEL_LIST = {Level.class, List.class};

	/**
	 * One map per runtime Class, from a name-plus-parameters key to an Optional. An empty Optional
	 * records a miss, so an absent method is not searched for again.
	 */
	private static final ClassValue<Map<String, Optional<Method>>> METHODS = new ClassValue<>() {
		@Override protected Map<String, Optional<Method>> computeValue(Class<?> type) {
			return new ConcurrentHashMap<>();
		}
	};
	/**
	 * Per-class field cache keyed by field name; an empty Optional marks a missing field.
	 */
	private static final ClassValue<Map<String, Optional<Field>>> FIELDS = new ClassValue<>() {
		@Override protected Map<String, Optional<Field>> computeValue(Class<?> type) {
			return new ConcurrentHashMap<>();
		}
	};
	/**
	 * Per-class memo of isA answers, keyed by the fully qualified target type name.
	 */
	private static final ClassValue<Map<String, Boolean>> KINDS = new ClassValue<>() {
		@Override protected Map<String, Boolean> computeValue(Class<?> type) {
			return new ConcurrentHashMap<>();
		}
	};

	/**
	 * readAt holds System.nanoTime() at read time and sets when the entry expires.
	 */
	private record ShellProps(float added, float minimum, boolean canSquib, boolean integrated, float power, float stress, long readAt) {}

	/**
	 * Defaults used when there is no level or getProjectile fails: no added power, minimum 1.0,
	 * squib allowed, not integrated.
	 */
	private static final ShellProps STOCK_SHELL = new ShellProps(0.0f, 1.0f, true, false, 0.0f, 0.0f, 0L);
	/**
	 * Keyed by the shell Block alone. Entries older than SHELL_KEEP_NANOS (60 s in nanoseconds)
	 * are read again.
	 */
	private static final Map<Block, ShellProps> SHELLS = new ConcurrentHashMap<>();
	private static final long SHELL_KEEP_NANOS = 60_000_000_000L;
	/**
	 * Three states: null means not looked up yet, an empty Optional means looked up and absent,
	 * and a present value is the method. Concurrent first calls may each look it up; the last
	 * write stays.
	 */
	private static volatile @Nullable Optional<Method> safeLoadRef;

	/**
	 * Reaches the inner contraption through two getContraption hops, then walks from startPos
	 * along initialOrientation, one cell per step and at most MAX_BORE cells. Each cell is
	 * classified from its cannonBehavior().block() as empty, charge, shell or other, and carries
	 * the joint check. The walk stops at the first position without a cannon block entity and
	 * block info. Any missing required field, unreadable cell or reflection failure gives null.
	 */
	public static @Nullable BoreCheck.Bore readBore(@Nullable BlockEntity breech) {
		if (!CreateBigCannonsCompat.isAvailable() || breech == null)
			return null;
		try {
			Object carriage = call(call(breech, "getContraption"), "getContraption");
			// The carriage must be the big-cannon contraption type, and all five reads must
			// succeed; otherwise there is no bore.
			if (!isA(carriage, BIG_CONTRAPTION) || !(fieldValueCached(carriage, "startPos") instanceof BlockPos start)
				|| !(fieldValueCached(carriage, "initialOrientation") instanceof Direction facing)
				|| !(fieldValueCached(carriage, "blocks") instanceof Map<?, ?> blocks)
				|| !(fieldValueCached(carriage, "presentBlockEntities") instanceof Map<?, ?> presents)
				|| !(call(carriage, "getMaxSafeCharges") instanceof Number maxCharges))
				return null;

			boolean dropMortar = call(carriage, "isDropMortar") instanceof Boolean flag && flag;
			// The breech is the present block entity one step behind startPos. It is open only
			// when it is the quick-firing breech type with getOpenProgress above 0.
			Object joint = presents.get(start.relative(facing.getOpposite()));
			boolean breechOpen = isA(joint, QF_BREECH) && call(joint, "getOpenProgress") instanceof Number open && open
				.intValue() > 0;
			Object material = call(fieldValueCached(carriage, "cannonMaterial"), "properties");
			// Without readable material properties, the velocity per barrel defaults to 1.0 and
			// the spread to 0.
			double velocityPerBarrel = call(material, "minimumVelocityPerBarrel") instanceof Number velocity
				? velocity.doubleValue() : 1.0;
			float minSpread = call(material, "minimumSpread") instanceof Number spread ? spread.floatValue() : 0.0f;
			// The carriage's own class loader is used so Class.forName finds the target classes
			// from the same loader.
			ClassLoader loader = carriage.getClass().getClassLoader();
			Method safeLoad = safeLoadMethod(loader);

			List<BoreCheck.Cell> cells = new ArrayList<>();
			List<StructureTemplate.StructureBlockInfo> charges = new ArrayList<>();
			List<StructureTemplate.StructureBlockInfo> shell = new ArrayList<>();
			ShellProps shellProps = null;
			BlockPos at = start;
			// `at` advances one step along facing per cell, and after the loop it points at the
			// first position not walked.
			for (int i = 0; i < MAX_BORE; i++) {
				Object cellBe = presents.get(at);
				// The walk ends here without failing. A cannon cell whose loaded info cannot be
				// read (below) aborts the whole read with null instead.
				if (!isA(cellBe, BIG_CANNON_BE) || !(blocks.get(at) instanceof StructureTemplate.StructureBlockInfo where))
					break;
				if (!(call(call(cellBe, "cannonBehavior"), "block") instanceof StructureTemplate.StructureBlockInfo info))
					return null;

				// jointOk is the cannon block's blockCanHandle answer for the cell's own structure
				// info.
				boolean jointOk = call(cellBe, "blockCanHandle", ARGS_INFO, where) instanceof Boolean b && b;
				Block part = info.state().getBlock();
				// A block that is both a charge and a shell takes the shell branches, since the
				// charge branch excludes shells.
				if (info.state().isAir())
					cells.add(BoreCheck.Cell.empty(jointOk));
				else if (isA(part, CHARGE_BLOCK) && !isA(part, SHELL_BLOCK)) {
					charges.add(info);
					// safeLoad sees the charges gathered so far, so each charge cell records
					// whether the stack up to and including itself passes.
					cells.add(BoreCheck.Cell.charge(jointOk,
						floatValue(call(part, "getChargePower", ARGS_INFO, info)),
						floatValue(call(part, "getStressOnCannon", ARGS_INFO, info)),
						call(part, "canBeIgnited", ARGS_INFO_DIR, info, facing) instanceof Boolean b && b,
						safeLoad(safeLoad, charges, facing)));
				} else if (isA(part, SHELL_BLOCK) && shellProps == null) {
					// Only the first completed shell is assembled. Once shellProps is set, later
					// shell blocks fall through to the invalid-shell branch. Each new piece
					// re-checks the whole list: the piece at index a must be a shell and pass
					// isValidAddition(list, piece, a, facing). Example: for a two-piece shell, the
					// first cell is incomplete and the second completes it.
					shell.add(info);
					List<StructureTemplate.StructureBlockInfo> candidate = List.copyOf(shell);
					boolean fits = true;
					for (int a = 0; a < candidate.size() && fits; a++) {
						Block piece = candidate.get(a).state().getBlock();
						fits = isA(piece, SHELL_BLOCK)
							&& call(piece, "isValidAddition", ARGS_SHELL_VALID, candidate, candidate.get(a), a, facing) instanceof Boolean b
							&& b;
					}
					// Completeness is asked of the newest piece's block, and only when every piece
					// fits.
					boolean complete = fits && call(part, "isComplete", ARGS_LIST_DIR, candidate, facing) instanceof Boolean b && b;
					// A complete shell cell carries the read properties. An incomplete one records
					// only whether the pieces so far fit.
					if (complete) {
						shellProps = shellProps(part, candidate, breech.getLevel());
						cells.add(BoreCheck.Cell.shell(jointOk, true, true, shellProps.added(), shellProps.minimum(),
							shellProps.canSquib()));
					} else
						cells.add(BoreCheck.Cell.shell(jointOk, fits, false, 0f, 0f, false));
				} else if (isA(part, SHELL_BLOCK))
					cells.add(BoreCheck.Cell.shell(jointOk, false, false, 0f, 0f, false));
				else
					cells.add(BoreCheck.Cell.other(jointOk));
				at = at.relative(facing);
			}

			// finish looks only at the blocks map at the first position past the walk: any non-air
			// block there counts, with or without a block entity.
			boolean finish = blocks.get(at) instanceof StructureTemplate.StructureBlockInfo info && !info.state().isAir();
			BoreCheck.Integrated integrated = null;
			// For an integrated shell, the charges plus the first shell piece are checked together
			// by safeLoad. Power and stress come from the shell's built projectile.
			if (shellProps != null && shellProps.integrated() && !shell.isEmpty()) {
				List<StructureTemplate.StructureBlockInfo> pair = new ArrayList<>(charges);
				pair.add(shell.get(0));
				integrated = new BoreCheck.Integrated(safeLoad(safeLoad, pair, facing), shellProps.power(),
					shellProps.stress());
			}
			// Failure chances are re-read from the server config on every call.
			return new BoreCheck.Bore(cells, breechOpen, dropMortar, maxCharges.intValue(), velocityPerBarrel, minSpread,
				chances(loader), finish, integrated);
		} catch (ReflectiveOperationException | RuntimeException e) {
			CreateStats.LOGGER.debug("[CBC compat] Bore read failed for {}: {}", breech.getBlockPos(), e.toString());
			return null;
		}
	}

	/** Checks the charges with PropellantContext.safeLoad when it was found, otherwise with each charge's own isValidAddition. */
	private static boolean safeLoad(@Nullable Method safeLoad, List<StructureTemplate.StructureBlockInfo> charges,
		Direction facing) throws ReflectiveOperationException {
		// The copy freezes the list passed in. Without safeLoad, each charge is checked at its own
		// index and the first rejection returns false; an empty list returns true.
		List<StructureTemplate.StructureBlockInfo> fed = List.copyOf(charges);
		if (safeLoad != null)
			return safeLoad.invoke(null, fed, facing) instanceof Boolean b && b;
		for (int i = 0; i < fed.size(); i++)
			if (!(call(fed.get(i).state().getBlock(), "isValidAddition", ARGS_CHARGE_VALID, fed.get(i), i, facing)
				instanceof Boolean b && b))
				return false;
		return true;
	}

	private static @Nullable Method safeLoadMethod(ClassLoader loader) {
		// Looked up once per process. The first caller's class loader decides the result for all
		// later calls.
		Optional<Method> cached = safeLoadRef;
		if (cached != null)
			return cached.orElse(null);
		Method found = null;
		try {
			// Loads the class without initialising it and asks for a public safeLoad(List,
			// Direction); invoke later passes a null receiver.
			found = Class.forName(PROPELLANT_CONTEXT, false, loader).getMethod("safeLoad", List.class, Direction.class);
			found.setAccessible(true);
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Falls back to the per-charge rule.
			CreateStats.LOGGER.debug("[CBC compat] PropellantContext.safeLoad not found, using each charge's rule: {}", e
				.toString());
		}
		safeLoadRef = Optional.ofNullable(found);
		return found;
	}

	/**
	 * Asks the shell block to build its projectile with getProjectile(level, list), then reads
	 * addedChargePower, minimumChargePower and canSquib. Power and stress are read only for an
	 * integrated projectile. A missing or non-boolean canSquib counts as allowed. Stock results
	 * from a null level or a failed read are cached as well, so a fresh read waits out the
	 * 60-second window.
	 */
	private static ShellProps shellProps(Block shell, List<StructureTemplate.StructureBlockInfo> charges, @Nullable Level level) {
		long now = System.nanoTime();
		ShellProps known = SHELLS.get(shell);
		// The cache key is only the block, so a different list for the same block within the
		// window reuses the earlier read.
		if (known != null && now - known.readAt() < SHELL_KEEP_NANOS)
			return known;
		ShellProps props = new ShellProps(STOCK_SHELL.added(), STOCK_SHELL.minimum(), STOCK_SHELL.canSquib(), false, 0f, 0f, now);
		if (level != null) {
			try {
				Object built = call(shell, "getProjectile", ARGS_LEVEL_LIST, level, charges);
				if (built != null) {
					boolean integrated = isA(built, INTEGRATED);
					props = new ShellProps(floatValue(call(built, "addedChargePower")),
						call(built, "minimumChargePower") instanceof Number minimum ? minimum.floatValue() : STOCK_SHELL.minimum(),
						!(call(built, "canSquib") instanceof Boolean allowed) || allowed, integrated,
						integrated ? floatValue(call(built, "getChargePower")) : 0f,
						integrated ? floatValue(call(built, "getStressOnCannon")) : 0f, now);
				}
			} catch (ReflectiveOperationException | RuntimeException e) {
				// Keep the stock shell rules.
				CreateStats.LOGGER.debug("[CBC compat] Shell properties read failed for {}: {}", shell, e.toString());
			}
		}
		SHELLS.put(shell, props);
		return props;
	}

	/**
	 * Reads failure settings from the server config spec. A true disableAllFailure turns the first
	 * Chances flag off, and each chance falls back to its stock value when its getF() gives no
	 * number.
	 */
	private static BoreCheck.Chances chances(ClassLoader loader) {
		try {
			Method serverMethod = serverConfigMethod(loader);
			Object spec = serverMethod == null ? null : serverMethod.invoke(null);
			Object failure = fieldValueCached(spec, "failure");
			if (failure == null)
				return BoreCheck.Chances.STOCK;
			boolean safeMode = call(fieldValueCached(failure, "disableAllFailure"), "get") instanceof Boolean off && off;
			BoreCheck.Chances stock = BoreCheck.Chances.STOCK;
			return new BoreCheck.Chances(!safeMode, configFloat(failure, "squibChance", stock.squib()),
				configFloat(failure, "barrelChargeBurstChance", stock.barrelBurst()),
				configFloat(failure, "overloadBurstChance", stock.overload()),
				configFloat(failure, "interruptedIgnitionChance", stock.interrupted()));
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Keep the stock chances when the config can't be read.
			return BoreCheck.Chances.STOCK;
		}
	}

	/**
	 * Same three states as safeLoadRef: null means not looked up, and an empty Optional means no
	 * server() accessor.
	 */
	private static volatile @Nullable Optional<Method> serverConfigRef;

	private static @Nullable Method serverConfigMethod(ClassLoader loader) {
		Optional<Method> cached = serverConfigRef;
		if (cached != null)
			return cached.orElse(null);
		Method found = null;
		try {
			found = Class.forName(CONFIGS, false, loader).getMethod("server");
		} catch (ReflectiveOperationException | RuntimeException e) {
			// No config accessor: the stock chances are used.
		}
		serverConfigRef = Optional.ofNullable(found);
		return found;
	}

	/**
	 * A missing field, a missing getF() or a non-numeric result all give the fallback.
	 */
	private static float configFloat(Object failure, String name, float fallback) throws ReflectiveOperationException {
		return call(fieldValueCached(failure, name), "getF") instanceof Number value ? value.floatValue() : fallback;
	}

	/**
	 * Null is returned both for a missing method and for a method that returns null; callers
	 * cannot tell them apart.
	 */
	private static @Nullable Object call(@Nullable Object target, String name) throws ReflectiveOperationException {
		if (target == null)
			return null;
		Method method = cachedMethod(target.getClass(), name);
		return method == null ? null : method.invoke(target);
	}

	/**
	 * args must line up with params. The cached method is found by exact types, and invoke checks
	 * the arguments at runtime.
	 */
	private static @Nullable Object call(@Nullable Object target, String name, Class<?>[] params, Object... args)
		throws ReflectiveOperationException {
		if (target == null)
			return null;
		Method method = cachedMethod(target.getClass(), name, params);
		return method == null ? null : method.invoke(target, args);
	}

	/**
	 * The key is the name, "(", then each parameter class name followed by a comma; with no
	 * parameters the key is just "getContraption(". Misses are stored as empty Optionals.
	 */
	private static @Nullable Method cachedMethod(Class<?> type, String name, Class<?>... params) {
		StringBuilder key = new StringBuilder(name).append('(');
		for (Class<?> param : params)
			key.append(param.getName()).append(',');
		return METHODS.get(type).computeIfAbsent(key.toString(),
			k -> Optional.ofNullable(params.length == 0 ? noArgMethod(type, name) : method(type, name, params)))
			.orElse(null);
	}

	private static @Nullable Object fieldValueCached(@Nullable Object target, String name) throws IllegalAccessException {
		if (target == null)
			return null;
		Class<?> type = target.getClass();
		// Misses are cached per class, so a field absent from one runtime class is never searched
		// for again on that class.
		Field field = FIELDS.get(type).computeIfAbsent(name, k -> Optional.ofNullable(field(type, k))).orElse(null);
		return field == null ? null : field.get(target);
	}

	/**
	 * Memoised per runtime class and target name, so the hierarchy walk runs once per pair.
	 */
	private static boolean isA(@Nullable Object value, String type) {
		if (value == null)
			return false;
		Class<?> clazz = value.getClass();
		return KINDS.get(clazz).computeIfAbsent(type, name -> isA(clazz, name));
	}

	/**
	 * Compares fully qualified names down the interface graph, including superinterfaces, and up
	 * the superclass chain, so the target type never has to be loaded. Returns false once the
	 * chain passes Object.
	 */
	private static boolean isA(@Nullable Class<?> clazz, String type) {
		if (clazz == null)
			return false;
		if (clazz.getName().equals(type))
			return true;
		for (Class<?> interfaceType : clazz.getInterfaces())
			if (isA(interfaceType, type))
				return true;
		return isA(clazz.getSuperclass(), type);
	}
}
