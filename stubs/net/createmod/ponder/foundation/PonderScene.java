// Stands in for Ponder's net.createmod.ponder.foundation.PonderScene.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.catnip.outliner.Outliner;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.PonderElement;
import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.foundation.instruction.PonderInstruction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class PonderScene {

    private final PonderLevel world;
    private final String namespace;
    private final ResourceLocation location;
    private final Outliner outliner = new Outliner();
    private final SceneTransform transform = new SceneTransform();
    private final List<PonderInstruction> schedule = new ArrayList<>();
    private final List<PonderElement> elements = new ArrayList<>();
    private final Map<UUID, PonderElement> linkedElements = new HashMap<>();
    private String sceneId = "";
    private String title = "";
    private int currentTime;
    private Vec3 pointOfInterest = Vec3.ZERO;

    public PonderScene(PonderLevel world, String namespace, ResourceLocation location) {
        this.world = world;
        this.namespace = namespace;
        this.location = location;
    }

    public PonderLevel getWorld() {
        return world;
    }

    public String getNamespace() {
        return namespace;
    }

    public ResourceLocation getLocation() {
        return location;
    }

    public Outliner getOutliner() {
        return outliner;
    }

    public SceneTransform getTransform() {
        return transform;
    }

    public List<PonderInstruction> getSchedule() {
        return schedule;
    }

    public List<PonderElement> getElements() {
        return elements;
    }

    public void addElement(PonderElement element) {
        elements.add(element);
    }

    public <E extends PonderElement> void linkElement(E element, ElementLink<E> link) {
        linkedElements.put(link.getId(), element);
    }

    public <E extends PonderElement> E resolve(ElementLink<E> link) {
        PonderElement element = linkedElements.get(link.getId());
        return element == null ? null : link.cast(element);
    }

    public <E extends PonderElement> void forEach(Class<E> type, Consumer<E> function) {
        for (PonderElement element : new ArrayList<>(elements)) {
            if (type.isInstance(element)) {
                function.accept(type.cast(element));
            }
        }
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public String getSceneId() {
        return sceneId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(int currentTime) {
        this.currentTime = currentTime;
    }

    public Vec3 getPointOfInterest() {
        return pointOfInterest;
    }

    public void setPointOfInterest(Vec3 pointOfInterest) {
        this.pointOfInterest = pointOfInterest;
    }

    public static class SceneTransform {

        public LerpedFloat xRotation = LerpedFloat.angular().startWithValue(-35);
        public LerpedFloat yRotation = LerpedFloat.angular().startWithValue(55 + 90);

        public Vec2 sceneToScreen(Vec3 vec, float partialTicks) {
            return new Vec2((float) vec.x, (float) vec.y);
        }
    }
}
