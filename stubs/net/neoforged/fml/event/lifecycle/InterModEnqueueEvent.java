// Stands in for FML's net.neoforged.fml.event.lifecycle.InterModEnqueueEvent.
package net.neoforged.fml.event.lifecycle;

public class InterModEnqueueEvent extends ParallelDispatchEvent {
}
