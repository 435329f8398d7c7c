// Stands in for FML's net.neoforged.fml.config.IConfigSpec.
package net.neoforged.fml.config;

public interface IConfigSpec {
    boolean isEmpty();
}
