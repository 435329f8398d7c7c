// Stands in for Minecraft's com.mojang.blaze3d.shaders.FogShape.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE,
    CYLINDER
}
