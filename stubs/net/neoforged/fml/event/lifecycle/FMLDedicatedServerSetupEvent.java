// Stands in for FML's net.neoforged.fml.event.lifecycle.FMLDedicatedServerSetupEvent.
package net.neoforged.fml.event.lifecycle;

public class FMLDedicatedServerSetupEvent extends ParallelDispatchEvent {
}
