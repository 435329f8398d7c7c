// Stands in for Ponder's net.createmod.ponder.api.element.TextElementBuilder.
package net.createmod.ponder.api.element;

import net.createmod.ponder.api.PonderPalette;
import net.minecraft.world.phys.Vec3;

public interface TextElementBuilder {

    TextElementBuilder colored(PonderPalette color);

    TextElementBuilder pointAt(Vec3 vec);

    TextElementBuilder independent(int y);

    default TextElementBuilder independent() {
        return independent(0);
    }

    TextElementBuilder text(String defaultText);

    TextElementBuilder text(String defaultText, Object... params);

    TextElementBuilder sharedText(String key);

    TextElementBuilder placeNearTarget();

    TextElementBuilder attachKeyFrame();
}
