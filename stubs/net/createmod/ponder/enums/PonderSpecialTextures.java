// Stands in for Ponder's net.createmod.ponder.enums.PonderSpecialTextures.
package net.createmod.ponder.enums;

import net.createmod.catnip.render.BindableTexture;
import net.minecraft.resources.ResourceLocation;

public enum PonderSpecialTextures implements BindableTexture {
    BLANK("blank.png"),
    HIGHLIGHT_CHECKERED("highlighted_checkerboard.png"),
    SELECTION("selection.png");

    private final ResourceLocation location;

    PonderSpecialTextures(String filename) {
        this.location = ResourceLocation.fromNamespaceAndPath("ponder", "textures/special/" + filename);
    }

    @Override
    public ResourceLocation getLocation() {
        return location;
    }
}
