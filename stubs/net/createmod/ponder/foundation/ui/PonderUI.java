// Stands in for Ponder's net.createmod.ponder.foundation.ui.PonderUI.
package net.createmod.ponder.foundation.ui;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.gui.AbstractSimiScreen;
import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.foundation.PonderIndex;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.PonderStoryBoardEntry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class PonderUI extends AbstractSimiScreen {

    public static int ponderTicks;
    public static float ponderPartialTicksPaused;

    private final List<PonderScene> scenes;
    private int index;
    private int extendedTickLength;

    protected PonderUI(List<PonderScene> scenes) {
        super(Component.literal("Ponder"));
        this.scenes = scenes;
    }

    public static PonderUI of(ItemStack item) {
        return of(BuiltInRegistries.ITEM.getKey(item.getItem()));
    }

    public static PonderUI of(ResourceLocation id) {
        List<PonderScene> scenes = new ArrayList<>();
        for (PonderStoryBoardEntry entry : PonderIndex.getSceneRegistry().getStoryBoards(id)) {
            scenes.add(new PonderScene(null, entry.getNamespace(), entry.getSchematicLocation()));
        }
        return new PonderUI(scenes);
    }

    public List<PonderScene> getScenes() {
        return scenes;
    }

    public PonderScene getActiveScene() {
        return scenes.isEmpty() ? null : scenes.get(Math.min(index, scenes.size() - 1));
    }

    public int getExtendedTickLength() {
        return extendedTickLength;
    }

    public Font getFontRenderer() {
        if (font != null) {
            return font;
        }
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? null : minecraft.font;
    }

    public static void renderSpeechBox(GuiGraphics graphics, int x, int y, int w, int h, boolean highlighted,
            Pointing pointing, boolean returnWithLocalTransform) {
    }
}
