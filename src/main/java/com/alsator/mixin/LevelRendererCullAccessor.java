/*
 * Generated accessors let outside code read and replace LevelRenderer's section occlusion graph
 * and visible section list, read its view area, and read and overwrite its stored previous camera
 * position and rotation. Because they are exposed as pairs, the camera values can be saved and
 * then restored.
 */
package com.alsator.mixin;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelRenderer.class)
public interface LevelRendererCullAccessor {
    @Accessor("sectionOcclusionGraph")
    SectionOcclusionGraph createstats$graph();

    @Mutable
    @Accessor("sectionOcclusionGraph")
    void createstats$setGraph(SectionOcclusionGraph g);

    @Accessor("visibleSections")
    ObjectArrayList<SectionRenderDispatcher.RenderSection> createstats$visible();

    /**
     * Replaces the whole list object rather than changing its contents.
     */
    @Mutable
    @Accessor("visibleSections")
    void createstats$setVisible(ObjectArrayList<SectionRenderDispatcher.RenderSection> s);

    @Accessor("viewArea")
    ViewArea createstats$viewArea();

    /**
     * prevCamX, Y and Z each have a getter and setter, so all three can be overwritten together.
     */
    @Accessor("prevCamX")
    double createstats$prevCamX();

    @Accessor("prevCamX")
    void createstats$setPrevCamX(double v);

    @Accessor("prevCamY")
    double createstats$prevCamY();

    @Accessor("prevCamY")
    void createstats$setPrevCamY(double v);

    @Accessor("prevCamZ")
    double createstats$prevCamZ();

    @Accessor("prevCamZ")
    void createstats$setPrevCamZ(double v);

    /**
     * Rotation has X and Y only; no Z rotation field is exposed.
     */
    @Accessor("prevCamRotX")
    double createstats$prevCamRotX();

    @Accessor("prevCamRotX")
    void createstats$setPrevCamRotX(double v);

    @Accessor("prevCamRotY")
    double createstats$prevCamRotY();

    @Accessor("prevCamRotY")
    void createstats$setPrevCamRotY(double v);
}
