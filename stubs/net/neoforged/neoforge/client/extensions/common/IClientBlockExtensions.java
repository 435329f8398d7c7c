// Stands in for NeoForge's net.neoforged.neoforge.client.extensions.common.IClientBlockExtensions.
package net.neoforged.neoforge.client.extensions.common;

public interface IClientBlockExtensions {
    IClientBlockExtensions DEFAULT = new IClientBlockExtensions() {
    };
}
