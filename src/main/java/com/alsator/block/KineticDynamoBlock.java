/*
 * Turns rotation into FE as a Create kinetic block spun on a vertical axis through a shaft on its
 * bottom face, with its block entity class and type supplied through IBE. Each instance holds a
 * DynamoTier that chooses its shape, its spark height and its tooltip figures. The tooltip scales
 * the tier's per-RPM rates to TOP_RPM. Client effects read the block entity's current speed, so
 * sparks and smoke grow more frequent as the speed nears TOP_RPM.
 */
package com.alsator.block;

import com.alsator.blockentity.KineticDynamoBE;
import com.alsator.power.DynamoTier;
import com.alsator.power.FeRates;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A kinetic-to-FE generator driven through a shaft on its bottom face; state and FE are
 * handled by {@link KineticDynamoBE}.
 *
 * <h3>Tiers</h3>
 * All tiers share this block class and BE but have their own FE rate and stress load
 * (see {@link DynamoTier}) and their own shape.
 */
public class KineticDynamoBlock extends KineticBlock implements IBE<KineticDynamoBE> {

	/**
	 * Boxes are in sixteenths of a block, and none of the shapes depend on the block state, so
	 * they are never rotated.
	 */
	private static final VoxelShape OPEN_FRAME_SHAPE = Shapes.or(
		Block.box(1, 0, 1, 15, 2, 15),         // base plate
		Block.box(2, 2, 5, 14, 12, 11),
		Block.box(5, 2, 5, 11, 15, 11)
	);

	/**
	 * The last box reaches x 16, the block's east edge, in world space whatever way the block was
	 * placed.
	 */
	private static final VoxelShape STANDARD_SHAPE = Shapes.or(
		Block.box(2, 0, 2, 14, 2, 14),          // base platform
		Block.box(2, 2, 2, 14, 12, 14),         // main body
		Block.box(4, 12, 4, 12, 15, 12),
		Block.box(13, 4, 6, 16, 9, 10)
	);

	/**
	 * This tier's top box reaches full height (16), the same height as its spark terminal.
	 */
	private static final VoxelShape INDUSTRIAL_SHAPE = Shapes.or(
		Block.box(3, 0, 3, 13, 2, 13),          // base plate
		Block.box(3.4, 2, 3.4, 12.6, 13.5, 12.6),
		Block.box(5, 13.5, 5, 11, 16, 11),
		Block.box(12, 5, 6, 16, 10, 10)
	);

	/** RPM at which the tooltip rates are given and the effects peak. */
	public static final int TOP_RPM = 256;

	/** Speed ratio above which the dynamo starts venting smoke. */
	public static final float SMOKE_LOAD = 0.75F;

	/**
	 * Set once in the constructor; every shape, effect and tooltip value is chosen from it.
	 */
	private final DynamoTier tier;

	public KineticDynamoBlock(BlockBehaviour.Properties props, DynamoTier tier) {
		super(props);
		this.tier = tier;
	}

	public DynamoTier tier() {
		return tier;
	}

	@Override
	public Direction.Axis getRotationAxis(BlockState state) {
		// The axis is always vertical; together with hasShaftTowards, only the face below accepts
		// a shaft.
		return Direction.Axis.Y;
	}

	@Override
	public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
		return face == Direction.DOWN;
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
		// The switch expression has no default, so a new tier constant will not compile until it
		// gets a shape here and a height in terminalHeight.
		return switch (tier) {
			case OPEN_FRAME -> OPEN_FRAME_SHAPE;
			case STANDARD -> STANDARD_SHAPE;
			case INDUSTRIAL -> INDUSTRIAL_SHAPE;
		};
	}

	@Override
	public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
		// Without a dynamo block entity there is no speed to read, so no effects are shown.
		KineticDynamoBE be = level.getBlockEntity(pos) instanceof KineticDynamoBE d ? d : null;
		if (be == null)
			return;

		// Rotation direction does not matter, and at 1 RPM or less nothing is shown.
		float rpm = Math.abs(be.getSpeed());
		if (rpm <= 1f)
			return;

		// Capped at 1: 128 RPM gives 0.5, and 512 RPM gives 1, the same as 256.
		float ratio = Math.min(1f, rpm / (float) TOP_RPM);

		// Spark frequency scales with speed.
		float sparkProb = ratio * 0.9f;
		// At ratio 0.5 there is a 45% chance of one spark; at full speed there is a 90% chance of
		// two, because two appear once the ratio exceeds 0.6.
		int sparks = 0;
		if (random.nextFloat() < sparkProb)
			sparks = ratio > 0.6f ? 2 : 1;

		// Spawn the sparks at the tier's terminal height.
		double termY = terminalHeight();
		for (int i = 0; i < sparks; i++) {
			// Sparks stay in the middle of the top, between 0.32 and 0.68 of the block on x and z.
			double px = pos.getX() + 0.32 + random.nextDouble() * 0.36;
			double py = pos.getY() + termY;
			double pz = pos.getZ() + 0.32 + random.nextDouble() * 0.36;
			// Upward speed goes from 0.01 at rest to 0.03 at full speed.
			double vy = 0.01 + 0.02 * ratio;
			level.addParticle(ParticleTypes.ELECTRIC_SPARK, px, py, pz, 0.0, vy, 0.0);
		}

		// Smoke at high speed.
		if (ratio > SMOKE_LOAD && random.nextFloat() < (ratio - SMOKE_LOAD) * 2f) {
			// Smoke comes with chance (ratio - 0.75) * 2: none up to 0.75, 25% at 0.875, 50% at
			// full speed.
			double sx = pos.getX() + 0.5 + (random.nextDouble() - 0.5) * 0.3;
			double sy = pos.getY() + termY + 0.08;
			double sz = pos.getZ() + 0.5 + (random.nextDouble() - 0.5) * 0.3;
			level.addParticle(ParticleTypes.SMOKE, sx, sy, sz, 0.0, 0.015, 0.0);
		}
	}

	private double terminalHeight() {
		// Height above the block's base where the sparks appear, per tier.
		return switch (tier) {
			case OPEN_FRAME -> 0.8;
			case STANDARD -> 0.94;
			case INDUSTRIAL -> 1.0;
		};
	}

	@Override
	public Class<KineticDynamoBE> getBlockEntityClass() {
		return KineticDynamoBE.class;
	}

	@Override
	public BlockEntityType<? extends KineticDynamoBE> getBlockEntityType() {
		return ModBlockEntities.KINETIC_DYNAMO.get();
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		// The rate line shows FE per tick at TOP_RPM as round(fePerRpm * 256), the stress as
		// round(stressPerRpm * 256) with thousands separators, and FE per stress to four places.
		// Locale.ROOT keeps the separators and the decimal point fixed whatever the system locale.
		CreateStatsTooltipHelper.addBlockTooltip(tooltip, stack.getItem().getDescriptionId(),
			List.of(CreateStatsTooltipHelper.spec("tooltip.create_stats.dynamo_rate",
				FeRates.perTick((int) Math.round(tier.fePerRpm() * (double) TOP_RPM)), TOP_RPM,
				String.format(Locale.ROOT, "%,d", Math.round(tier.stressPerRpm() * (double) TOP_RPM)),
				String.format(Locale.ROOT, "%.4f", tier.fePerStress()))));
	}
}
