// Stands in for Ponder's net.createmod.ponder.foundation.PonderStoryBoardEntry.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.List;

import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.minecraft.resources.ResourceLocation;

public class PonderStoryBoardEntry {

    private final PonderStoryBoard board;
    private final String namespace;
    private final ResourceLocation schematicLocation;
    private final ResourceLocation component;
    private final List<ResourceLocation> tags = new ArrayList<>();

    public PonderStoryBoardEntry(PonderStoryBoard board, String namespace, ResourceLocation schematicLocation,
            ResourceLocation component) {
        this.board = board;
        this.namespace = namespace;
        this.schematicLocation = schematicLocation;
        this.component = component;
    }

    public PonderStoryBoard getBoard() {
        return board;
    }

    public String getNamespace() {
        return namespace;
    }

    public ResourceLocation getSchematicLocation() {
        return schematicLocation;
    }

    public ResourceLocation getComponent() {
        return component;
    }

    public List<ResourceLocation> getTags() {
        return tags;
    }

    public PonderStoryBoardEntry highlightTags(ResourceLocation... tags) {
        this.tags.addAll(List.of(tags));
        return this;
    }
}
