/*
 * Draws a square icon for a string key at a given position and size. Keys with the entity: prefix
 * resolve to an entity type and are drawn as a rendered living model, falling back to the spawn
 * egg and then a question mark. Other keys are parsed as item ids. Models are created lazily per
 * type and cached, types that cannot be created or rendered are recorded as failed, and both sets
 * are cleared when the client level changes. Rendering overwrites the cached model's rotations and
 * restores them in a finally block, so every draw starts from the same state.
 */
package com.alsator.client.tuner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Icons drawn from a key: an item id, or {@code entity:} followed by an
 * entity type id.
 *
 * <p>Mobs are drawn as a live model, built once per entity type and level and
 * reused.
 */
public final class TunerIcons {

    /**
     * Every icon of a type reuses that type's one cached instance.
     */
    private static final Map<EntityType<?>, LivingEntity> MODELS = new HashMap<>();
    /**
     * Types that gave no model or threw while rendering. They are checked before MODELS so that
     * they are skipped until the level changes.
     */
    private static final Set<EntityType<?>> FAILED = new HashSet<>();

    /** The level the cached models were made in; the cache is cleared when it
     *  changes. */
    @Nullable
    private static Level madeIn;

    private TunerIcons() {
    }

    public static void draw(final GuiGraphics graphics, final String key,
                            final int x, final int y, final int size) {
        if (key.startsWith("entity:")) {
            // For example, entity:minecraft:pig is cut to minecraft:pig before parsing.
            final EntityType<?> type = entityType(key.substring("entity:".length()));
            // An unknown type, or a portrait that returns false, falls through to the egg
            // fallback.
            if (type != null && portrait(graphics, type, x, y, size)) {
                return;
            }
            // Fall back to the spawn egg, then to a question mark.
            final SpawnEggItem egg = type == null ? null : SpawnEggItem.byId(type);
            if (egg != null) {
                item(graphics, new ItemStack(egg), x, y, size);
            } else {
                unknown(graphics, x, y, size);
            }
            return;
        }
        final ResourceLocation id = ResourceLocation.tryParse(key);
        // A malformed key gives a null id from tryParse, and an unregistered id gives an empty
        // Optional; both end at the question mark.
        final Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item != null) {
            item(graphics, new ItemStack(item), x, y, size);
        } else {
            // An id this client doesn't know is shown as a question mark.
            unknown(graphics, x, y, size);
        }
    }

    @Nullable
    private static EntityType<?> entityType(final String id) {
        final ResourceLocation parsed = ResourceLocation.tryParse(id);
        return parsed == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(parsed).orElse(null);
    }

    private static void item(final GuiGraphics graphics, final ItemStack stack,
                             final int x, final int y, final int size) {
        // Items render at 16 pixels, so they are centred: a size of 24 gives an inset of 4, and a
        // size under 16 gives a negative inset.
        final int inset = (size - 16) / 2;
        graphics.renderItem(stack, x + inset, y + inset);
    }

    private static void unknown(final GuiGraphics graphics, final int x, final int y,
                                final int size) {
        final Minecraft minecraft = Minecraft.getInstance();
        // The question mark is centred by its font width horizontally, treating the text as 8
        // pixels tall vertically.
        graphics.drawString(minecraft.font, "?", x + (size - minecraft.font.width("?")) / 2,
            y + (size - 8) / 2, 0xFF404040, false);
    }

    /**
     * Draws a creature's standing portrait, returning false to have a fallback
     * drawn instead. A type whose model fails to render is not tried again in
     * this level.
     */
    private static boolean portrait(final GuiGraphics graphics, final EntityType<?> type,
                                    final int x, final int y, final int size) {
        final LivingEntity model = model(type);
        if (model == null) {
            return false;
        }
        // Scale the creature to fit the icon.
        final float height = model.getBbHeight();
        final float width = model.getBbWidth();
        // fit is pixels per block. The divisor is the height, capped at 1.2 times the width
        // (widths under 0.9 count as 0.9) and never below 0.3. A creature 0.9 wide and 1.8 tall at
        // size 24 gives min(1.8, 1.08) = 1.08 and a fit of about 20.4, so tall thin creatures
        // overflow vertically and the scissor clips them.
        final float fit = (size - 2) / Math.max(0.3f, Math.min(height, Math.max(width, 0.9f) * 1.2f));
        // Where the creature's feet go on screen.
        final float baseY = y + 1 + height * fit;
        // A fixed pose, turned toward the viewer.
        final float yRot = 205f;

        // Saved so the model's rotation can be restored after drawing.
        final float bodyRot = model.yBodyRot;
        final float headRot = model.getYRot();
        final float headXRot = model.getXRot();
        final float headPrevious = model.yHeadRotO;
        final float headCurrent = model.yHeadRot;
        // Body yaw, head yaw and the previous head yaw are all set, so interpolation between ticks
        // cannot turn the head away from the fixed pose.
        model.yBodyRot = yRot;
        model.setYRot(yRot);
        model.setXRot(0);
        model.yHeadRot = model.getYRot();
        model.yHeadRotO = model.getYRot();
        // Half a turn about Z puts the model upright in GUI space, with a
        // slight downward tilt.
        final Quaternionf flip = new Quaternionf().rotateZ((float) Math.PI);
        final Quaternionf tilt = new Quaternionf().rotateX((float) Math.toRadians(-8));
        flip.mul(tilt);

        // The scissor confines the model to the icon square.
        graphics.enableScissor(x, y, x + size, y + size);
        try {
            InventoryScreen.renderEntityInInventory(graphics, x + size / 2f, baseY, fit,
                new Vector3f(), flip, tilt, model);
            return true;
        } catch (final RuntimeException | LinkageError broken) {
            // One that throws would do so every frame; fall back from now on.
            FAILED.add(type);
            // The instance leaves the cache as the type is marked failed, so no half-rendered
            // model is kept.
            MODELS.remove(type);
            return false;
        } finally {
            // This runs on success and failure alike, so the scissor is always closed and the
            // shared model keeps its earlier pose.
            graphics.disableScissor();
            model.yBodyRot = bodyRot;
            model.setYRot(headRot);
            model.setXRot(headXRot);
            model.yHeadRotO = headPrevious;
            model.yHeadRot = headCurrent;
        }
    }

    /** A kept copy of the creature, or null for one that can't make one here. */
    @Nullable
    private static LivingEntity model(final EntityType<?> type) {
        final ClientLevel level = Minecraft.getInstance().level;
        // With no level, nothing can be created and the cache is left untouched.
        if (level == null) {
            return null;
        }
        // Cached models belong to the level they were created in. Switching levels discards them
        // and gives failed types another try.
        if (level != madeIn) {
            MODELS.clear();
            FAILED.clear();
            madeIn = level;
        }
        if (FAILED.contains(type)) {
            return null;
        }
        final LivingEntity cached = MODELS.get(type);
        if (cached != null) {
            return cached;
        }
        try {
            // A null or non-living result from create, like a thrown exception, ends with the type
            // in FAILED.
            if (type.create(level) instanceof final LivingEntity made) {
                MODELS.put(type, made);
                return made;
            }
        } catch (final RuntimeException ignored) {
            // Falls through to marking the type as failed.
        }
        FAILED.add(type);
        return null;
    }
}
