package com.alsator.pa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.alarm.annunciator.AlarmSeverity;
import com.alsator.data.MetricType;
import com.alsator.registry.ModSounds;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Loader;

/** PA speakers play each spoken word as a registered sound event create_stats:pa_voice.&lt;clip&gt;. */
class PaVoiceClipsTest {

    @BeforeAll
    static void start() {
        Loader.start(false);
    }

    @Test
    void everyClipAnAnnouncementUsesIsARegisteredSound() {
        Set<String> clips = Lexicon.allClips();
        List<String> missing = new ArrayList<>();
        for (String clip : clips) {
            if (ModSounds.voiceClip(clip) == null
                    || !BuiltInRegistries.SOUND_EVENT.containsKey(ResourceLocation.fromNamespaceAndPath("create_stats", "pa_voice." + clip))) {
                missing.add(clip);
            }
        }
        assertEquals(List.of(), missing);
        for (MetricType type : new MetricType[] {MetricType.FILL_LEVEL, MetricType.RPM, MetricType.ENERGY_FE, MetricType.STRESS_PERCENT}) {
            for (Verbalizer.Phase phase : Verbalizer.Phase.values()) {
                Verbalizer.Reading reading = new Verbalizer.Reading("tank", new DeviceId("fluid_tank", 12), "level", 1234.5,
                        type, Verbalizer.Trend.RISING, true);
                Utterance said = Verbalizer.say(reading, PaSubscription.Verbosity.FULL, AlarmSeverity.WARNING, phase);
                assertTrue(clips.containsAll(said.clips()), type + " " + phase + " says an unlisted clip: " + said.clips());
            }
        }
        assertNull(ModSounds.voiceClip("no_such_word"));
    }
}
