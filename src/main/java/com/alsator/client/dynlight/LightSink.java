package com.alsator.client.dynlight;

import com.alsator.dynlight.Light;

import net.minecraft.world.phys.Vec3;

/** Destination for dynamic lights. Only ever called on the client thread. */
public interface LightSink {

	/** Adds a light for this tick. Lights beyond {@link #maxDistance} from the camera are dropped. */
	void add(Light light);

	/** Camera position. */
	Vec3 camera();

	/**
	 * The configured distance limit, so collectors can skip far entities before doing any work for
	 * them. The limit is enforced again on add.
	 */
	double maxDistance();
}
