/*
 * Builds the Storm Coil ponder's timed steps: a per-tick coil driver, the energy beads on its
 * wires, the spawned husks and pig, rain, and a lightning bolt. Every step reads the same script
 * frame via CoilPonderScript.at(tick), so the block entity's state, the bead rates, the husks'
 * burning and death, and the bolt all stay in step on one tick count. drive rebuilds a whole
 * client tag each tick and hands it to the real block entity, reading the live mobs through
 * watchAndAim. mobs must have spawned its husks for the beams and watch lamps to find anything,
 * since those read the level rather than the script.
 */
package com.alsator.client.ponder.coil;

import com.alsator.CreateStats;
import com.alsator.block.ConnectorAnchor;
import com.alsator.blockentity.StormCoilBE;
import com.alsator.client.ponder.KitInstruction;
import com.alsator.client.ponder.SceneClock;
import com.alsator.client.ponder.fe.FeFlow;
import com.alsator.client.ponder.fe.FePaths;
import com.alsator.power.MainBreakerStuds;
import com.alsator.power.WireTension;
import com.alsator.power.WireTier;
import com.alsator.renderer.PowerConnectorRenderer;
import com.alsator.stormcoil.CoilForm;
import com.alsator.stormcoil.CoilWatch;
import com.alsator.stormcoil.StormCoilStuds;
import com.alsator.stormcoil.ponder.CoilPonderScript;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.createmod.catnip.outliner.Outline;
import net.createmod.catnip.render.PonderRenderTypes;
import net.createmod.catnip.render.SuperRenderTypeBuffer;
import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector4f;

/**
 * Shared ponder language for the Storm Coil: its stud geometry, wiring, lightning, energy flow and mob burning.
 * The coil's state comes from {@link CoilPonderScript}, the energy from {@link FeFlow}, and the bolt is an outline.
 */
public final class CoilPonder {

  /** All scenes are built against this facing. */
  public static final Direction FACING = Direction.EAST;

  /** Height of a husk's middle above its feet, where the coil aims. */
  static final double HUSK_MID = 0.975;

  /** A dead husk's death animation takes twenty ticks. */
  static final int DEATH_TICKS = 20;

  /**
   * Only static helpers and instruction factories live here, so the class is never instantiated.
   */
  private CoilPonder() {}

  /**
   * The array must hold at least three entries; only the first three are read, as x, y and z.
   */
  static BlockPos pos(int[] xyz) {
    return new BlockPos(xyz[0], xyz[1], xyz[2]);
  }

  /** Quarter turns from the geometry's north to this facing. */
  static int turns() {
    // get2DDataValue numbers south 0, west 1, north 2, east 3, so subtracting 2 puts north at
    // zero; floorMod keeps south at 2 and west at 3 instead of going negative. EAST gives 3 - 2 =
    // 1 turn.
    return Math.floorMod(FACING.get2DDataValue() - 2, 4);
  }

  /** One of the coil's studs, out in world space. */
  public static Vec3 stud(int index) {
    // The anchor is an offset in block units from the coil's corner, so adding the corner's
    // integers gives the world point; power and span treat index 0 as the input stud and 1 as the
    // output.
    double[] anchor = StormCoilStuds.anchor(turns(), index);
    int[] coil = CoilPonderScript.COIL;
    return new Vec3(coil[0] + anchor[0], coil[1] + anchor[1], coil[2] + anchor[2]);
  }

  /** The middle of a connector's flat, out in world space. */
  public static Vec3 connector(int[] at) {
    // The terminal offset is taken for an upward-facing connector at its centre anchor and added
    // to the block's corner, so every connector in these scenes is assumed to face up.
    Vec3 vec = PowerConnectorRenderer.connectorTerminal(Direction.UP, ConnectorAnchor.CENTER);
    return new Vec3(at[0] + vec.x, at[1] + vec.y, at[2] + vec.z);
  }

  /** A breaker's stud, exactly where its cable lands. */
  public static Vec3 breakerStud(MainBreakerStuds.Stud stud) {
    // The breaker is likewise assumed to face up; the anchor offset is added to the breaker's
    // block corner.
    Vec3 vec = MainBreakerStuds.anchor(Direction.UP, stud);
    int[] breaker = CoilPonderScript.BREAKER;
    return new Vec3(breaker[0] + vec.x, breaker[1] + vec.y, breaker[2] + vec.z);
  }

  /** A husk's spot, relative to the coil's corner, as {@link StormCoilBE} wants it. */
  static float[] target(int index) {
    // The result is the husk's feet minus the coil corner, with y raised by HUSK_MID; a husk
    // standing at the coil's floor one block east gives (1, 0.975, 0).
    double[] husk = CoilPonderScript.HUSK_AT[index];
    int[] coil = CoilPonderScript.COIL;
    return new float[] {
      (float) (husk[0] - coil[0]),
      (float) (husk[1] + HUSK_MID - coil[1]),
      (float) (husk[2] - coil[2])
    };
  }

  /*
   * The coil
   */

  /**
   * Feeds the real {@link StormCoilBE} its client state for each tick, taken from the script's frame, so the render
   * shows the scripted charge, wires, strikes and beams.
   */
  public static KitInstruction drive(int start, int length) {
    // Block positions are resolved once, when the instruction is built, and captured by every
    // step.
    BlockPos coil = pos(CoilPonderScript.COIL);
    BlockPos inFar = pos(CoilPonderScript.IN_CONNECTOR);
    BlockPos outFar = pos(CoilPonderScript.OUT_CONNECTOR);
    return new KitInstruction(start, length) {
      @Override
      protected void step(PonderScene scene, int tick, boolean live) {
        PonderLevel world = scene.getWorld();
        // The clock is set before the block-entity check, so it advances even on ticks where the
        // coil is absent.
        SceneClock.set(world, tick);
        if (!(world.getBlockEntity(coil) instanceof StormCoilBE be)) {
          return;
        }

        CoilPonderScript.Frame frame = CoilPonderScript.at(tick);
        CompoundTag tag = new CompoundTag();
        // Every field is written every tick, so the block entity never keeps a value from an
        // earlier frame.
        tag.putInt("Stage", frame.stage());
        tag.putInt("BlockedAt", 0);
        tag.putString("Blocker", "");
        tag.putBoolean("Redstone", false);
        tag.putBoolean("Shared", false);
        tag.putBoolean("Corona", frame.corona());
        // Long.MIN_VALUE marks "never happened" in the frame; the key is left out rather than
        // written as that value.
        if (frame.lastStrike() != Long.MIN_VALUE) {
          tag.putLong("LastStrike", frame.lastStrike());
        }
        if (frame.lastZap() != Long.MIN_VALUE) {
          tag.putLong("LastZap", frame.lastZap());
        }

        // At most two targets are sent, matching the two husks that mobs spawns; a volley of 3
        // becomes 2 and fills six ints.
        int count = Math.min(frame.volley(), 2);
        int[] volleyAt = new int[count * 3];
        for (int v = 0; v < count; v++) {
          float[] aim = target(v);
          // The float offsets travel in an int array, so each is stored by its exact bit pattern
          // rather than rounded to an int.
          for (int c = 0; c < 3; c++) volleyAt[v * 3 + c] = Float.floatToIntBits(aim[c]);
        }
        /* The primary target the flash anchors its ball to. */
        float[] aim = target(0);
        tag.putFloat("ZapX", aim[0]);
        tag.putFloat("ZapY", aim[1]);
        tag.putFloat("ZapZ", aim[2]);
        tag.putInt("Volley", count);
        tag.putIntArray("VolleyAt", volleyAt);
        tag.putBoolean("Primed", frame.primed());
        // The count is only ever 0 or 1: one once the frame records any strike.
        tag.putInt("Strikes", frame.lastStrike() == Long.MIN_VALUE ? 0 : 1);
        tag.putInt("Capacitor", frame.capacitor());
        tag.putInt("Bank", frame.bank());
        tag.putInt("CapacitorSize", frame.capacitorSize());
        tag.putInt("BankSize", frame.bankSize());
        tag.putInt("InDraw", frame.in());
        tag.putInt("OutExport", frame.out());

        /* The wires, as the snapshot reads them off the studs. A stud that is not listed is empty. */
        ListTag wires = new ListTag();
        // Side 0 is the input stud, wired to the input connector, and side 1 the output; each is
        // listed only while the frame says it is wired.
        if (frame.inWired()) wires.add(span(0, inFar, CoilPonderScript.IN_WIRE_TIER));
        if (frame.outWired()) wires.add(span(1, outFar, CoilPonderScript.OUT_WIRE_TIER));
        tag.put("StudWires", wires);

        /* The husks and the mobs around the coil, for the watched model and the beams. Read from the stage, so
         * once a husk is gone its beam goes with it. */
        watchAndAim(world, tag, tick);

        try {
          be.readClient(tag, world.registryAccess());
        } catch (RuntimeException e) {
          /* The ponder has to keep rolling whatever the block entity's client read does. */
          CreateStats.LOGGER.warn("[Ponder] the Storm Coil's state could not be set: {}", e.toString());
        }
      }
    };
  }

  /**
   * Puts the watch lamps on the mobs actually near the coil and aims a beam at each husk that is not yet dying.
   */
  static void watchAndAim(PonderLevel level, CompoundTag tag, int tick) {
    // Watch entries and aim ids are built separately because dying husks drop out of both, while
    // non-husks appear only in the watch list.
    List<CoilWatch.Entry> entries = new ArrayList<>();
    List<Integer> targets = new ArrayList<>();
    // The box spans the scene's nine-by-nine floor and eight blocks of height; only mobs still in
    // the level are counted.
    for (Mob mob : level.getEntitiesOfClass(Mob.class, new AABB(0, 0, 0, 9, 8, 9),
        m -> !m.isRemoved())) {
      if (mob instanceof Husk husk) {
        // A husk whose death animation has started is left out entirely, so its lamp and beam
        // vanish as soon as mobs begins its death.
        if (husk.deathTime == 0) {
          entries.add(new CoilWatch.Entry(husk.getId(), CoilWatch.Verdict.TARGET));
          targets.add(husk.getId());
        }
      } else {
        entries.add(new CoilWatch.Entry(mob.getId(), CoilWatch.Verdict.IGNORED));
      }
    }
    tag.putIntArray("Watch", CoilWatch.pack(entries));
    // With no live husk the aim time is the same never-sentinel used for strikes, which turns the
    // beams off.
    tag.putLong("AimAt", targets.isEmpty() ? Long.MIN_VALUE : CoilPonderScript.aimAt(tick));
    tag.putIntArray("AimIds", targets.stream().mapToInt(Integer::intValue).toArray());
  }

  /**
   * S is the stud side, P the connector's packed position and T the tier's ordinal, so reordering
   * WireTier would change what the snapshot decodes.
   */
  private static CompoundTag span(int side, BlockPos pos, WireTier tier) {
    CompoundTag tag = new CompoundTag();
    tag.putByte("S", (byte) side);
    tag.putLong("P", pos.asLong());
    tag.putByte("T", (byte) tier.ordinal());
    return tag;
  }

  /*
   * Power
   */

  /**
   * Energy flowing from the breaker to the input connector, on into the coil, and out of the coil to the output
   * connector.
   */
  public static KitInstruction power(Object target, int start, int length) {
    // All three runs sag with the same standard slack, so the beads follow the same curves the
    // wires are drawn with.
    double slack = WireTension.STANDARD.slack();
    Vec3 inTerm = connector(CoilPonderScript.IN_CONNECTOR);
    Vec3 outTerm = connector(CoilPonderScript.OUT_CONNECTOR);
    // The feed runs from the breaker's input stud to the input connector, the roof from that
    // connector to stud 0, and the out run from stud 1 to the output connector.
    FePaths.Path inFeed = new FePaths.Path(
        FePaths.catenary(breakerStud(MainBreakerStuds.Stud.INPUT), inTerm, slack));
    FePaths.Path roof = new FePaths.Path(
        FePaths.catenary(inTerm, stud(0), slack));
    FePaths.Path outRun = new FePaths.Path(
        FePaths.catenary(stud(1), outTerm, slack));

    return FeFlow.beads(target, List.of(
        /* The breaker never stops feeding the input connector. */
        FeFlow.Stream.wire(inFeed, t -> CoilPonderScript.at(t).in(), CoilPonderScript.IN_WIRE_TIER, t -> true),
        FeFlow.Stream.wire(roof, t -> CoilPonderScript.at(t).in(), CoilPonderScript.IN_WIRE_TIER, CoilPonderScript::inWired),
        FeFlow.Stream.wire(outRun, t -> CoilPonderScript.at(t).out(), CoilPonderScript.OUT_WIRE_TIER, CoilPonderScript::outWired)),
        0x58DC7A, start, length);
  }

  /*
   * The husks and the pig
   */

  /**
   * Two husks and a pig beside the coil. Zapped husks burn, and after the last volley they die and vanish.
   */
  public static KitInstruction mobs(int appear, int start, int length) {
    return new KitInstruction(start, length) {
      private Husk[] husks;
      private boolean[] burning;
      private Mob pig;

      @Override
      protected void begin(PonderScene scene) {
        // Clearing the references on begin means a replayed scene respawns fresh mobs instead of
        // driving ones from an earlier run.
        husks = null;
        pig = null;
      }

      @Override
      protected void step(PonderScene scene, int tick, boolean live) {
        PonderLevel world = scene.getWorld();
        // Mobs spawn only on the tick equal to appear; until then husks stays null and the husk
        // logic below is skipped.
        if (tick == appear) {
          husks = new Husk[2];
          burning = new boolean[husks.length];
          for (int k = 0; k < husks.length; k++) {
            Husk husk = EntityType.HUSK.create(world);
            // A husk that fails to create leaves a null slot, which the loop below skips.
            if (husk == null) continue;
            place(husk, CoilPonderScript.HUSK_AT[k]);
            world.addFreshEntity(husk);
            husks[k] = husk;
            puff(world, CoilPonderScript.HUSK_AT[k], 12);
          }
          Mob mob = EntityType.PIG.create(world);
          if (mob != null) {
            place(mob, CoilPonderScript.PIG_AT);
            world.addFreshEntity(mob);
            pig = mob;
            puff(world, CoilPonderScript.PIG_AT, 8);
          }
        }

        // Holding every tick pins the mobs, which have no AI, against any drift.
        if (pig != null) hold(pig, CoilPonderScript.PIG_AT);
        if (husks == null) return;

        CoilPonderScript.Frame frame = CoilPonderScript.at(tick);
        int lastVolley = CoilPonderScript.lastVolley();
        for (int k = 0; k < husks.length; k++) {
          Husk husk = husks[k];
          if (husk == null || husk.isRemoved()) continue;
          hold(husk, CoilPonderScript.HUSK_AT[k]);

          /* A zap flashes the hurt tint and sets the husk burning. */
          if (frame.lastZap() == tick) {
            husk.hurtTime = 10;
            husk.hurtDuration = 10;
            burning[k] = true;
          }
          /* After the last volley the husk plays its death animation, then goes. */
          if (lastVolley >= 0 && tick > lastVolley) {
            int age = tick - lastVolley;
            husk.deathTime = Math.min(DEATH_TICKS, age);
            if (age >= DEATH_TICKS) {
              puff(world, CoilPonderScript.HUSK_AT[k], 20);
              husk.discard();
              // The continue skips the fire flag for a husk that has just been discarded.
              continue;
            }
          }
          husk.setSharedFlagOnFire(burning[k]);
        }
      }
    };
  }

  static void place(Mob mob, double[] at) {
    // No AI, silence and persistence keep the spawned mob still, quiet and present for the whole
    // scene.
    mob.setNoAi(true);
    mob.setSilent(true);
    mob.setPersistenceRequired();
    hold(mob, at);
  }

  /** Pins a mob where it stands, and turned toward the coil. */
  static void hold(Mob mob, double[] at) {
    int[] coil = CoilPonderScript.COIL;
    // atan2 of the offset to the coil's centre, converted from radians to degrees and turned by
    // -90, faces the mob at the coil; a mob due west of the coil gets atan2(0, positive) = 0, so
    // yaw -90, facing east.
    float yaw = (float) (Mth.atan2(coil[2] + 0.5 - at[2], coil[0] + 0.5 - at[0]) * 57.2957763671875) - 90;
    mob.setPos(at[0], at[1], at[2]);
    mob.setYRot(yaw);
    // Setting the previous rotations too stops the renderer interpolating a turn from an earlier
    // angle.
    mob.yRotO = yaw;
    mob.yBodyRot = yaw;
    mob.yBodyRotO = yaw;
    mob.yHeadRot = yaw;
    mob.yHeadRotO = yaw;
  }

  /** A little burst, so a mob is seen coming or going rather than snapping in or away. */
  static void puff(PonderLevel level, double[] at, int count) {
    // The seed comes from the count and position, so the same burst looks identical on every
    // replay.
    Random random = new Random(count * 31L + (long) (at[0] * 7 + at[2] * 13));
    for (int k = 0; k < count; k++) {
      level.addParticle(ParticleTypes.POOF,
          at[0] + random.nextGaussian() * 0.3, at[1] + 0.2 + random.nextDouble() * 1.4,
          at[2] + random.nextGaussian() * 0.3,
          random.nextGaussian() * 0.02, 0.02 + random.nextDouble() * 0.04, random.nextGaussian() * 0.02);
    }
  }

  /*
   * The weather and the bolt
   */

  /** Rain falling across the scene. */
  public static KitInstruction rain(int start, int length) {
    return new KitInstruction(start, length) {
      @Override
      protected void step(PonderScene scene, int tick, boolean live) {
        // Seeding by tick makes each tick's six drops the same on every replay, spread over the
        // nine-by-nine floor between heights 6.5 and 8.5.
        Random random = new Random(tick * 977L);
        for (int k = 0; k < 6; k++) {
          scene.getWorld().addParticle(ParticleTypes.FALLING_WATER,
              random.nextDouble() * 9.0, 6.5 + random.nextDouble() * 2.0, random.nextDouble() * 9.0,
              0, -0.4, 0);
        }
      }
    };
  }

  /**
   * A lightning bolt down to the coil's crown, drawn as a jagged outline with a bright core and a blue halo.
   */
  static final class Bolt extends Outline {
    int seed;
    float alpha;
    /** Last tick's, so the render gets interpolated changes and a strike does not snap from off to on. */
    float prevAlpha;
    Vec3 top = Vec3.ZERO;
    Vec3 bottom = Vec3.ZERO;

    @Override
    public void render(PoseStack ms, SuperRenderTypeBuffer buffer, Vec3 camera, float pt) {
      float alpha = Mth.lerp(pt, prevAlpha, this.alpha);
      // Below this faint alpha nothing is drawn at all.
      if (alpha <= 0.02f) return;
      VertexConsumer consumer = buffer.getBuffer(PonderRenderTypes.outlineSolid());
      Vector4f core = new Vector4f(1f, 1f, 1f, alpha);
      Vector4f halo = new Vector4f(0.61f, 0.85f, 1f, alpha * 0.6f);

      /* A jagged path down between the two. The seed moves it, so the bolt flickers instead of sitting frozen. */
      Random random = new Random(seed);
      int joints = 9;
      Vec3 from = top;
      for (int j = 1; j <= joints; j++) {
        Vec3 to = top.lerp(bottom, j / (double) joints);
        // Only the inner joints are jittered, so the bolt always starts exactly at top and ends
        // exactly at bottom.
        if (j < joints) {
          to = to.add((random.nextDouble() - 0.5) * 0.9,
              (random.nextDouble() - 0.5) * 0.3,
              (random.nextDouble() - 0.5) * 0.9);
        }
        Vector3d a = new Vector3d(from.x, from.y, from.z);
        Vector3d b = new Vector3d(to.x, to.y, to.z);
        // The wide, more transparent halo goes down before the thin white core along the same
        // segment.
        bufferCuboidLine(ms, consumer, Vec3.ZERO, a, b, 0.22f, halo, 15728880, false);
        bufferCuboidLine(ms, consumer, Vec3.ZERO, a, b, 0.08f, core, 15728880, false);
        from = to;
      }
    }
  }

  /**
   * A lightning strike on the coil's crown, with a burst of sparks where it lands.
   */
  public static KitInstruction strike(Object slot, int start, int length) {
    int[] coil = CoilPonderScript.COIL;
    // Stage 4's form gives the crown height; orbY plus orb is in sixteenths of a block, added to
    // the coil's floor.
    CoilForm form = CoilForm.at(4);
    Vec3 crown = new Vec3(coil[0] + 0.5, coil[1] + (form.orbY + form.orb) / 16.0, coil[2] + 0.5);

    return new KitInstruction(start, length) {
      private Bolt bolt;

      @Override
      protected void begin(PonderScene scene) {
        bolt = new Bolt();
        // The bolt starts nine blocks above the crown, nudged sideways, so it comes in slightly
        // slanted.
        bolt.top = crown.add(0.4, 9, -0.3);
        bolt.bottom = crown;
        scene.getOutliner().showOutline(slot, bolt).lineWidth(1 / 32f);
        /* A burst of sparks at the crown. */
        Random random = new Random(start);
        for (int k = 0; k < 24; k++) {
          scene.getWorld().addParticle(ParticleTypes.ELECTRIC_SPARK, crown.x, crown.y, crown.z,
              random.nextGaussian() * 0.25, 0.1 + random.nextDouble() * 0.3, random.nextGaussian() * 0.25);
        }
      }

      @Override
      protected void step(PonderScene scene, int tick, boolean live) {
        if (bolt == null) return;
        int age = tick - start;
        bolt.prevAlpha = bolt.alpha;
        /* Bright on the strike with a flicker, then fading out over a few ticks. */
        bolt.alpha = age < 2 ? 1f : age < 3 ? 0.35f : age < 5 ? 0.9f : Math.max(0f, 1f - (age - 4) / 4f);
        // The seed changes every second tick, so the jagged path redraws at half the tick rate.
        bolt.seed = start * 17 + age / 2;
        // When the step is not live the outline is kept in its slot, so the bolt is still shown.
        if (!live) scene.getOutliner().keep(slot);
      }
    };
  }
}
