/*
 * Contract for the callbacks run each tick: collect receives the current client level and a sink
 * for this tick's lights.
 */
package com.alsator.client.dynlight;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Something that contributes dynamic lights. It is called every client tick, so it must stay fast.
 *
 * <p>A source that throws is switched off until restart.
 */
@FunctionalInterface
public interface LightSource {

	void collect(ClientLevel level, LightSink sink);
}
