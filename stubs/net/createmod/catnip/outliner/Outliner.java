// Stands in for Catnip's net.createmod.catnip.outliner.Outliner.
package net.createmod.catnip.outliner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Outliner {

    private static final Outliner INSTANCE = new Outliner();

    private final Map<Object, OutlineEntry> outlines = Collections.synchronizedMap(new HashMap<>());
    private final Map<Object, OutlineEntry> outlinesView = Collections.unmodifiableMap(outlines);

    public static Outliner getInstance() {
        return INSTANCE;
    }

    public Outline.OutlineParams showOutline(Object slot, Outline outline) {
        OutlineEntry entry = new OutlineEntry(outline);
        outlines.put(slot, entry);
        return outline.getParams();
    }

    public Outline.OutlineParams showLine(Object slot, Vec3 start, Vec3 end) {
        if (!(get(slot) instanceof LineOutline line) || line instanceof LineOutline.EndChasingLineOutline) {
            return showOutline(slot, new LineOutline().set(start, end));
        }
        line.set(start, end);
        return keepAndParams(slot);
    }

    public Outline.OutlineParams endChasingLine(Object slot, Vec3 start, Vec3 end, float chasingProgress, boolean lockStart) {
        if (!(get(slot) instanceof LineOutline.EndChasingLineOutline line)) {
            LineOutline.EndChasingLineOutline created = new LineOutline.EndChasingLineOutline(lockStart);
            created.set(start, end);
            created.setProgress(chasingProgress);
            return showOutline(slot, created);
        }
        line.set(start, end);
        line.setProgress(chasingProgress);
        return keepAndParams(slot);
    }

    public Outline.OutlineParams showAABB(Object slot, AABB bb) {
        if (!(get(slot) instanceof AABBOutline outline)) {
            return showOutline(slot, new AABBOutline(bb));
        }
        outline.setBounds(bb);
        return keepAndParams(slot);
    }

    public Outline.OutlineParams chaseAABB(Object slot, AABB bb) {
        if (!(get(slot) instanceof ChasingAABBOutline outline)) {
            return showOutline(slot, new ChasingAABBOutline(bb));
        }
        outline.target(bb);
        return keepAndParams(slot);
    }

    public void keep(Object slot) {
        OutlineEntry entry = outlines.get(slot);
        if (entry != null) {
            entry.ticksTillRemoval = 1;
        }
    }

    public void remove(Object slot) {
        outlines.remove(slot);
    }

    public Outline.OutlineParams edit(Object slot) {
        keep(slot);
        OutlineEntry entry = outlines.get(slot);
        return entry == null ? new Outline.OutlineParams() : entry.outline.getParams();
    }

    public Map<Object, OutlineEntry> getOutlines() {
        return outlinesView;
    }

    public void tickOutlines() {
        synchronized (outlines) {
            Iterator<OutlineEntry> it = outlines.values().iterator();
            while (it.hasNext()) {
                OutlineEntry entry = it.next();
                entry.tick();
                if (!entry.isAlive()) {
                    it.remove();
                }
            }
        }
    }

    private Outline get(Object slot) {
        OutlineEntry entry = outlines.get(slot);
        return entry == null ? null : entry.outline;
    }

    private Outline.OutlineParams keepAndParams(Object slot) {
        keep(slot);
        return outlines.get(slot).outline.getParams();
    }

    public static class OutlineEntry {

        public static final int FADE_TICKS = 8;

        private final Outline outline;
        private int ticksTillRemoval = 1;

        public OutlineEntry(Outline outline) {
            this.outline = outline;
        }

        public Outline getOutline() {
            return outline;
        }

        public boolean isAlive() {
            return ticksTillRemoval >= -FADE_TICKS;
        }

        public boolean isFading() {
            return ticksTillRemoval < 0;
        }

        public void tick() {
            ticksTillRemoval--;
            outline.tick();
        }
    }
}
