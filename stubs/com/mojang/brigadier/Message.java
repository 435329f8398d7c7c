// Stands in for Brigadier's com.mojang.brigadier.Message.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
