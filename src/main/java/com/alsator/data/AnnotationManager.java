/*
 * Keeps at most MAX_ANNOTATIONS annotations in one list, and re-sorts it by start tick after every
 * add and every load, so getAll and getInRange return tick order. add enforces the cap and rejects
 * a second annotation at the same tick with the same case-insensitive label. edit trims labels and
 * caps them at 48 characters. getInRange treats markers as points and regions as intervals. Saving
 * and syncing write the count or list, then delegate each entry to Annotation in list order.
 */
package com.alsator.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Manages a collection of annotations on a graph timeline.
 * Annotations are kept sorted by timestamp.
 */
public class AnnotationManager {
    
    /**
     * add refuses once the list holds this many, so the 65th add returns false.
     */
    public static final int MAX_ANNOTATIONS = 64;
    
    private final List<Annotation> annotations;
    
    public AnnotationManager() {
        this.annotations = new ArrayList<>();
    }
    
    /**
     * Add a new annotation, returning true if added successfully.
     * Automatically sorts by tick stamp after insertion.
     * Rejects if at capacity or duplicate tick+label.
     */
    public boolean add(Annotation annotation) {
        if (annotations.size() >= MAX_ANNOTATIONS) return false;
        // Prevent duplicate at same tick with same label
        for (Annotation existing : annotations) {
            // Only the start tick and the case-insensitive label are compared. "Boiler" at tick
            // 1200 blocks "BOILER" at 1200 but not at 1201, and type and end tick play no part.
            if (existing.getTickStamp() == annotation.getTickStamp() &&
                existing.getLabel().equalsIgnoreCase(annotation.getLabel())) {
                return false;
            }
        }
        annotations.add(annotation);
        // The whole list is re-sorted after each insert. ArrayList.sort is stable, so annotations
        // with equal ticks keep their insertion order.
        annotations.sort(Comparator.comparingLong(Annotation::getTickStamp));
        return true;
    }
    
    /** Remove annotation by UUID. Returns true if found and removed. */
    public boolean remove(UUID annotationId) {
        // Every entry with the id is removed, and the method returns false when none match.
        return annotations.removeIf(a -> a.getId().equals(annotationId));
    }
    
    /** Update label and color of an existing annotation. Returns true if found and the label is non-empty. */
    public boolean edit(UUID annotationId, String newLabel, int newColor) {
        for (Annotation a : annotations) {
            if (a.getId().equals(annotationId)) {
                // Trim and validate non-empty
                String trimmed = newLabel.trim();
                // A blank label after trimming returns false before anything is changed, so the
                // colour stays as it was too.
                if (trimmed.isEmpty()) return false;
                // Labels are cut to 48 characters to fit the limit Annotation.writeToBuf uses for
                // labels.
                if (trimmed.length() > 48) trimmed = trimmed.substring(0, 48);
                a.setLabel(trimmed);
                // setColor forces the alpha byte opaque, whatever alpha newColor carries.
                a.setColor(newColor);
                return true;
            }
        }
        return false;
    }

    /** Get an annotation by its UUID. Returns null if not found. */
    public Annotation getById(UUID annotationId) {
        for (Annotation a : annotations) {
            if (a.getId().equals(annotationId)) return a;
        }
        return null;
    }
    
    /** Get unmodifiable view of all annotations, sorted by tick. */
    public List<Annotation> getAll() {
        // The view tracks later changes to the list but throws if a caller tries to modify it.
        return Collections.unmodifiableList(annotations);
    }
    
    /** Get annotations within a time range [startTick, endTick]. */
    public List<Annotation> getInRange(long startTick, long endTick) {
        List<Annotation> result = new ArrayList<>();
        for (Annotation a : annotations) {
            if (a.getType() == Annotation.AnnotationType.REGION) {
                // Region: include if it overlaps the range
                if (a.getTickStamp() <= endTick && a.getEndTickStamp() >= startTick) {
                    result.add(a);
                }
            } else {
                // Marker: include if within range
                if (a.getTickStamp() >= startTick && a.getTickStamp() <= endTick) {
                    result.add(a);
                }
            }
        }
        return result;
    }
    
    public int size() {
        return annotations.size();
    }
    
    public void clear() {
        annotations.clear();
    }
    
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Annotation a : annotations) {
            list.add(a.save());
        }
        tag.put("List", list);
        return tag;
    }
    
    public static AnnotationManager load(CompoundTag tag) {
        AnnotationManager mgr = new AnnotationManager();
        if (tag.contains("List", Tag.TAG_LIST)) {
            // Asking for compound elements means a list saved with another element type yields no
            // annotations.
            ListTag list = tag.getList("List", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                mgr.annotations.add(Annotation.load(list.getCompound(i)));
            }
            // Sorting after loading restores tick order even if the saved list was out of order.
            mgr.annotations.sort(Comparator.comparingLong(Annotation::getTickStamp));
        }
        return mgr;
    }

    public void writeToBuf(FriendlyByteBuf buf) {
        // The count goes first as a VarInt so readFromBuf knows how many entries to read.
        buf.writeVarInt(annotations.size());
        for (Annotation a : annotations) {
            a.writeToBuf(buf);
        }
    }
    
    public static AnnotationManager readFromBuf(FriendlyByteBuf buf) {
        AnnotationManager mgr = new AnnotationManager();
        int count = buf.readVarInt();
        for (int i = 0; i < count; i++) {
            mgr.annotations.add(Annotation.readFromBuf(buf));
        }
        mgr.annotations.sort(Comparator.comparingLong(Annotation::getTickStamp));
        return mgr;
    }
}
