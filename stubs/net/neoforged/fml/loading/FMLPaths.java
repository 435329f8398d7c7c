// Stands in for FML's net.neoforged.fml.loading.FMLPaths.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR(""),
    MODSDIR("mods"),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path root = Paths.get(System.getProperty("standin.gamedir", "target/run")).toAbsolutePath().normalize();
        Path path = relative.isEmpty() ? root : root.resolve(relative);
        try {
            Files.createDirectories(path);
        } catch (IOException ignored) {
            // A directory that cannot be made shows up later as a failed write, as on the host.
        }
        return path;
    }
}
