// Stands in for FML's net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent.
package net.neoforged.fml.event.lifecycle;

public class FMLLoadCompleteEvent extends ParallelDispatchEvent {
}
