package com.alsator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import com.alsator.block.MugContent;
import com.alsator.item.CoffeeMugItem;
import com.alsator.registry.ModBlocks;
import com.alsator.util.ClientScreenAccess;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Client joins: the reflective screen dispatcher and the mug content model property. */
@Tag("client")
class ClientHooksTest {

    @BeforeAll
    static void startClient() {
        standin.Loader.start(true);
    }

    @Test
    void everyScreenOpenerReachesAHelperMethodOfTheSameSignature() {
        List<String> missing = new ArrayList<>();
        int openers = 0;
        for (Method access : ClientScreenAccess.class.getDeclaredMethods()) {
            if (!Modifier.isPublic(access.getModifiers()) || !Modifier.isStatic(access.getModifiers())) {
                continue;
            }
            openers++;
            try {
                Method helper = ClientScreenHelper.class.getMethod(access.getName(), access.getParameterTypes());
                if (!Modifier.isStatic(helper.getModifiers())) {
                    missing.add(access.getName() + " (not static)");
                }
            } catch (NoSuchMethodException e) {
                missing.add(access.getName());
            }
        }
        assertTrue(openers > 30);
        assertEquals(List.of(), missing);
    }

    @Test
    void mugModelPropertyFollowsItsContent() {
        ResourceLocation content = ResourceLocation.fromNamespaceAndPath("create_stats", "content");
        for (ItemStack mug : List.of(ModBlocks.CERAMIC_MUG.asStack(), ModBlocks.ENAMEL_MUG.asStack(), ModBlocks.STEEL_MUG.asStack())) {
            var property = ItemProperties.getProperty(mug, content);
            assertNotNull(property);
            assertEquals(MugContent.EMPTY.ordinal(), property.call(mug, null, null, 0), 0f);
            // Minecraft clamps the value to 0..1, so only empty and filled are told apart here.
            ItemStack filled = CoffeeMugItem.withContent(mug.copy(), MugContent.LATTE);
            assertEquals(MugContent.LATTE, CoffeeMugItem.contentOf(filled));
            assertTrue(property.call(filled, null, null, 0) > 0f);
        }
    }
}
