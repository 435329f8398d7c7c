// Stands in for NeoForge's net.neoforged.neoforge.client.model.data.ModelProperty.
package net.neoforged.neoforge.client.model.data;

public class ModelProperty<T> {
}
