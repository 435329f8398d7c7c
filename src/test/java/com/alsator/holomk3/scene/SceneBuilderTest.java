package com.alsator.holomk3.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.blockentity.HolographicProjectorBE;
import com.alsator.holomk3.HoloMk3Settings;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** The Holographic Projector Mk III's scene: live channels become lanes, focused first; nothing live says NO SIGNAL. */
class SceneBuilderTest {

    private static HolographicProjectorBE.DataChannel channel(String id, int samples) {
        HolographicProjectorBE.DataChannel channel = new HolographicProjectorBE.DataChannel(id, id.toUpperCase());
        for (int i = 0; i < samples; i++) channel.getStore().addSampleDirect(i * 2f);
        return channel;
    }

    @Test
    void liveChannelsBecomeLanesWithTheFocusedOneFirst() {
        HoloMk3Settings settings = new HoloMk3Settings();
        settings.setFocusChannelId("c");
        List<HolographicProjectorBE.DataChannel> channels = List.of(channel("a", 20), channel("b", 0), channel("c", 20),
                channel("d", 20));
        HoloScene scene = SceneBuilder.build(channels, Set.of("d"), settings, 100L, 1f, 1.5f, 32);
        assertFalse(scene.empty);
        assertEquals(List.of("C", "A"), scene.lanes.stream().map(lane -> lane.label).toList(),
                "no samples and hidden channels are left out");
        assertTrue(scene.lanes.getFirst().focused);
        assertEquals("2 channels", scene.subtitle);
        assertEquals(1f, scene.boot);

        HoloScene dark = SceneBuilder.build(List.of(channel("b", 0)), Set.of(), settings, 100L, 1f, -0.2f, 32);
        assertTrue(dark.empty);
        assertEquals("NO SIGNAL", dark.title);
        assertEquals(0f, dark.boot);
    }
}
