// Stands in for Link Tablet's com.modpack.linktablet.api.client.TabletFaceContext.
package com.modpack.linktablet.api.client;

import com.modpack.linktablet.theme.ScreenTheme;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface TabletFaceContext {

    float width();

    float height();

    ScreenTheme theme();

    BlockEntity blockEntity();

    void text(String text, float x, float y, float scale, int color);

    void fill(float x, float y, float width, float height, int color);
}
