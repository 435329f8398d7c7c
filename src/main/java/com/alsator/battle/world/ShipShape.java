/*
 * Projects every surveyed block of a ship record onto the ship's fore, starboard and up axes.
 * build makes two passes over the same store: the first finds the extents on all three axes, and
 * the second rasterises each block into a plan grid and a profile grid sized by Projection.frame
 * with 256 and 128 as limits. face reuses the stored frame and plan grid. It copies the plan,
 * stamps the record's lost positions as class 3, and hands the result to Projection.face and
 * pack2. Both methods map positions through the record's ShipFrame, so that frame must be the same
 * one build used.
 */
package com.alsator.battle.world;

import com.alsator.battle.core.BattleSystem;
import com.alsator.battle.core.PackedPos;
import com.alsator.battle.core.Projection;
import com.alsator.battle.core.ShipFrame;
import com.alsator.battle.core.SurveyStore;

/** The packed survey as two projections on the ship frame: plan (fore
 *  against starboard) and profile (fore against height).  Cells hold
 *  1 for lift blocks and 2 for everything else. */
public final class ShipShape {
    /**
     * Extents in ship-frame blocks, inclusive at both ends, and all zero when the survey is empty.
     */
    public final int minFore, maxFore, minStbd, maxStbd, minUp, maxUp;
    public final Projection.Frame frame;

    public final byte[] plan;
    public final byte[] profile;

    private ShipShape(int minFore, int maxFore, int minStbd, int maxStbd,
                      int minUp, int maxUp, Projection.Frame frame,
                      byte[] plan, byte[] profile) {
        this.minFore = minFore;
        this.maxFore = maxFore;
        this.minStbd = minStbd;
        this.maxStbd = maxStbd;
        this.minUp = minUp;
        this.maxUp = maxUp;
        this.frame = frame;
        this.plan = plan;
        this.profile = profile;
    }

    static ShipShape build(ShipRecord r) {
        SurveyStore store = r.store;
        ShipFrame f = r.frame();
        int minF = Integer.MAX_VALUE, maxF = Integer.MIN_VALUE;
        int minS = Integer.MAX_VALUE, maxS = Integer.MIN_VALUE;
        int minU = Integer.MAX_VALUE, maxU = Integer.MIN_VALUE;
        for (int i = 0; i < store.size(); i++) {
            int p = store.packedAt(i);
            int dx = PackedPos.dx(p), dz = PackedPos.dz(p);
            int fore = f.fore(dx, dz), stbd = f.stbd(dx, dz);
            int dy = PackedPos.dy(p);
            minF = Math.min(minF, fore);
            maxF = Math.max(maxF, fore);
            minS = Math.min(minS, stbd);
            maxS = Math.max(maxS, stbd);
            minU = Math.min(minU, dy);
            maxU = Math.max(maxU, dy);
        }
        // An empty store would leave the MAX/MIN sentinels in place, so they are reset to zero to
        // give Projection.frame sane extents instead of inverted ones.
        if (store.isEmpty()) minU = maxU = minF = maxF = minS = maxS = 0;

        Projection.Frame cells = Projection.frame(
                minF, maxF, minS, maxS, minU, maxU, 256, 128);
        byte[] plan = new byte[cells.planW() * cells.planH()];
        byte[] side = new byte[cells.profileW() * cells.profileH()];
        for (int i = 0; i < store.size(); i++) {
            int p = store.packedAt(i);
            int dx = PackedPos.dx(p), dz = PackedPos.dz(p);
            // Both grids share the fore column x, so plan and profile line up along the ship's
            // length.
            int cls = store.systemAt(i) == BattleSystem.LIFT ? 1 : 2;
            int x = cells.x(f.fore(dx, dz));
            Projection.put(plan, cells.planW(), x, cells.planY(f.stbd(dx, dz)), (byte) cls);
            Projection.put(side, cells.profileW(), x, cells.profileY(PackedPos.dy(p)), (byte) cls);
        }
        return new ShipShape(minF, maxF, minS, maxS, minU, maxU, cells, plan, side);
    }

    /** The plan view with lost blocks marked as 3, turned into a face
     *  and packed. */
    byte[] face(ShipRecord r) {
        // An empty survey yields an empty array without touching the projections.
        if (r.store.isEmpty()) return new byte[0];
        // Cloned so that marking lost blocks never alters the cached plan that later calls start
        // from.
        byte[] plan = this.plan.clone();
        ShipFrame f = r.frame();
        for (int p : r.store.lostPositions()) {
            int dx = PackedPos.dx(p), dz = PackedPos.dz(p);
            Projection.put(plan, frame.planW(),
                    frame.x(f.fore(dx, dz)), frame.planY(f.stbd(dx, dz)),
                    (byte) 3);
        }
        return Projection.pack2(Projection.face(plan, frame.planW(), frame.planH()));
    }
}
