/*
 * Sets the element's fade to 1 on construction, so subclasses control visibility through their own
 * level and alpha.
 */
package com.alsator.client.ponder.fe;

import net.createmod.ponder.foundation.element.AnimatedOverlayElementBase;

/**
 * Base for the kit's overlays: an {@link AnimatedOverlayElementBase} that
 * starts fully faded in, so its own level controls visibility.
 */
abstract class FeOverlay extends AnimatedOverlayElementBase
{
    FeOverlay()
    {
        setFade(1);
        setFade(1);
    }
}
