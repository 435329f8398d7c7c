// Stands in for Ponder's net.createmod.ponder.api.element.EntityElement.
package net.createmod.ponder.api.element;

public interface EntityElement extends AnimatedSceneElement {
}
