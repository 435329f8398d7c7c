/*
 * Draws small one-bit icons for topology map nodes into a NativeImage. getIcon maps each NodeType
 * to a static array of row bitmasks, and drawIcon paints the set bits of such an array as solid
 * squares of one color at a chosen scale. Shafts, cogwheels, gearboxes, gearshifts, belts and
 * chains get five-row arrays, and every other type gets seven rows. The caller must pass the array
 * together with its matching side length, which is the array's length. Unset bits write nothing,
 * so an icon overlays whatever the image already holds.
 */
package com.alsator.topology;

import com.alsator.renderer.BitmapFont;
import com.mojang.blaze3d.platform.NativeImage;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Tiny 1-bit pixel icons for topology nodes.
 * Each icon is designed for the node type.
 */
@OnlyIn(Dist.CLIENT)
public final class TopologyIcons {
    
    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated from outside.
     */
    private TopologyIcons() {}
    
    /**
     * Draws a tiny icon at the specified location.
     * Icon size is typically 5x5 or 7x7 pixels (at 1x scale).
     * 
     * @param image The image to draw to
     * @param icon The icon data (bitmap where each row is a bitmask)
     * @param iconSize The icon width/height (square)
     * @param x Screen X position (left)
     * @param y Screen Y position (top)
     * @param color ARGB color to draw with
     * @param scale Scale factor for the icon
     */
    public static void drawIcon(NativeImage image, byte[] icon, int iconSize, 
                                int x, int y, int color, int scale) {
        // The ARGB argument is converted once through BitmapFont.argbToAbgr before the loops, and
        // every setPixelRGBA call receives that converted value, so callers pass plain ARGB.
        int abgr = BitmapFont.argbToAbgr(color);
        // Image bounds are read once here and used to clip each pixel write inside the loops.
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        
        // Mask for the icon size (e.g., 5 bits for 5x5, 7 bits for 7x7)
        int mask = (1 << iconSize) - 1;
        
        // Rows run top to bottom. The icon array must hold at least iconSize entries, or icon[row]
        // throws ArrayIndexOutOfBoundsException; entries past iconSize are never read.
        for (int row = 0; row < iconSize; row++) {
            // A byte is sign-extended when widened to int, so the mask keeps only the low iconSize
            // bits: for iconSize 7 the mask is 127 and for 5 it is 31. This works for sizes up to
            // 8, the width of a byte.
            int rowBits = icon[row] & mask;
            
            // Column col tests bit iconSize-1-col, so the highest used bit is the left pixel. With
            // iconSize 5 and row 0b01110, col 0 tests bit 4 (clear), cols 1 to 3 test bits 3 to 1
            // (set) and col 4 tests bit 0 (clear), which lights the middle three pixels.
            for (int col = 0; col < iconSize; col++) {
                // Check if bit is set (leftmost bit is column 0)
                if ((rowBits & (1 << (iconSize - 1 - col))) != 0) {
                    // Draw pixel(s) at scale
                    for (int sy = 0; sy < scale; sy++) {
                        // Each set bit becomes a scale-by-scale square; a scale of zero or less
                        // draws nothing because these loops never run.
                        for (int sx = 0; sx < scale; sx++) {
                            // Horizontal placement is x + col*scale + sx. With x 10, scale 2 and
                            // col 3 the square covers columns 16 and 17, and the whole icon spans
                            // iconSize*scale pixels.
                            int px = x + col * scale + sx;
                            // Vertical placement mirrors the horizontal one, starting from y, so
                            // row 0 is the top edge of the icon.
                            int py = y + row * scale + sy;
                            
                            // Pixels outside the image are skipped one at a time, so an icon lying
                            // partly off the image is clipped rather than causing an out-of-bounds
                            // write.
                            if (px >= 0 && px < imageWidth && py >= 0 && py < imageHeight) {
                                image.setPixelRGBA(px, py, abgr);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Gets the icon bitmap for the given node type.
     * Each byte is a row, with bits representing pixels.
     * Left bit is column 0.
     */
    public static byte[] getIcon(NodeType type) {
        // This is an exhaustive switch expression over NodeType. It returns the shared static
        // array itself, so writing into the result would change that icon for every later draw. A
        // null type throws NullPointerException.
        return switch (type) {
            // The first seven cases return 5x5 bitmaps, so they must be drawn with iconSize 5.
            case SHAFT -> ICON_SHAFT;
            case COGWHEEL -> ICON_COGWHEEL;
            case LARGE_COGWHEEL -> ICON_LARGE_COGWHEEL;
            case GEARBOX -> ICON_GEARBOX;
            case GEARSHIFT -> ICON_GEARSHIFT;
            case BELT -> ICON_BELT;
            case CHAIN_DRIVE -> ICON_CHAIN;
            // From this case on every bitmap is 7x7 and needs iconSize 7; each of these rows fits
            // in a byte because 7 bits top out at 127.
            case SPEED_CONTROLLER -> ICON_SPEED_CONTROLLER;
            case MECHANICAL_PRESS -> ICON_PRESS;
            case MECHANICAL_MIXER -> ICON_MIXER;
            case MECHANICAL_DRILL -> ICON_DRILL;
            case MECHANICAL_SAW -> ICON_SAW;
            case DEPLOYER -> ICON_DEPLOYER;
            case ENCASED_FAN -> ICON_FAN;
            case MILLSTONE -> ICON_MILLSTONE;
            case CRUSHING_WHEEL -> ICON_CRUSHING;
            case WATER_WHEEL -> ICON_WATER_WHEEL;
            case WINDMILL -> ICON_WINDMILL;
            case HAND_CRANK -> ICON_HAND_CRANK;
            case STEAM_ENGINE -> ICON_STEAM_ENGINE;
            case CREATIVE_MOTOR -> ICON_MOTOR;
            case FLYWHEEL -> ICON_FLYWHEEL;
            case GAUGE -> ICON_GAUGE;
            // Every constant is listed and there is no default branch, so adding a NodeType
            // without a case here is a compile error rather than a silent fallback.
            case OTHER -> ICON_GENERIC;
        };
    }
    
    // 5x5 icons
    
    // Shaft: vertical line
    private static final byte[] ICON_SHAFT = {
        0b00100,
        0b00100,
        0b01110,
        0b00100,
        0b00100
    };
    
    // Cogwheel: gear shape
    private static final byte[] ICON_COGWHEEL = {
        0b01010,
        0b11011,
        0b01110,
        0b11011,
        0b01010
    };
    
    // Large cogwheel: bigger gear
    private static final byte[] ICON_LARGE_COGWHEEL = {
        0b01110,
        0b10101,
        0b11011,
        0b10101,
        0b01110
    };
    
    // Gearbox: box with gear
    private static final byte[] ICON_GEARBOX = {
        0b11111,
        0b10101,
        0b11011,
        0b10101,
        0b11111
    };
    
    // Gearshift: lever
    private static final byte[] ICON_GEARSHIFT = {
        0b00100,
        0b01100,
        0b11111,
        0b10001,
        0b11111
    };
    
    // Belt: loop
    private static final byte[] ICON_BELT = {
        0b01110,
        0b10001,
        0b00000,
        0b10001,
        0b01110
    };
    
    // Chain: links
    private static final byte[] ICON_CHAIN = {
        0b01010,
        0b10101,
        0b01010,
        0b10101,
        0b01010
    };
    
    // Generic machine: box
    private static final byte[] ICON_GENERIC_SMALL = {
        0b11111,
        0b10001,
        0b10101,
        0b10001,
        0b11111
    };
    
    // 7x7 icons for machines
    
    // Water wheel
    private static final byte[] ICON_WATER_WHEEL = {
        0b0011100,
        0b0100010,
        0b1001001,
        0b1011101,
        0b1001001,
        0b0100010,
        0b0011100
    };
    
    // Mechanical press
    private static final byte[] ICON_PRESS = {
        0b1111111,
        0b0000000,
        0b0011100,
        0b0001000,
        0b0001000,
        0b0011100,
        0b0111110
    };
    
    // Steam engine
    private static final byte[] ICON_STEAM_ENGINE = {
        0b0001000,
        0b0001000,
        0b0111110,
        0b1111111,
        0b1111111,
        0b1111111,
        0b0111110
    };
    
    // Encased fan
    private static final byte[] ICON_FAN = {
        0b1111111,
        0b1010101,
        0b1101011,
        0b1011101,
        0b1101011,
        0b1010101,
        0b1111111
    };
    
    // Creative motor
    private static final byte[] ICON_MOTOR = {
        0b0001110,
        0b0011100,
        0b0111000,
        0b0111110,
        0b0001110,
        0b0011100,
        0b0111000
    };
    
    // Mechanical mixer
    private static final byte[] ICON_MIXER = {
        0b0001000,
        0b0001000,
        0b0001000,
        0b0111110,
        0b0101010,
        0b0010100,
        0b0001000
    };
    
    // Mechanical drill
    private static final byte[] ICON_DRILL = {
        0b0111110,
        0b0100010,
        0b0011100,
        0b0011100,
        0b0001000,
        0b0001000,
        0b0001000
    };
    
    // Mechanical saw
    private static final byte[] ICON_SAW = {
        0b0011100,
        0b0101010,
        0b1001001,
        0b1110111,
        0b1001001,
        0b0101010,
        0b0011100
    };
    
    // Deployer
    private static final byte[] ICON_DEPLOYER = {
        0b0000000,
        0b0011110,
        0b0010000,
        0b1111111,
        0b0010000,
        0b0011110,
        0b0000000
    };
    
    // Millstone
    private static final byte[] ICON_MILLSTONE = {
        0b0011100,
        0b0111110,
        0b1111111,
        0b1110111,
        0b1111111,
        0b0111110,
        0b0011100
    };
    
    // Crushing wheel
    private static final byte[] ICON_CRUSHING = {
        0b0011100,
        0b0110110,
        0b1100011,
        0b1000001,
        0b1100011,
        0b0110110,
        0b0011100
    };
    
    // Windmill
    private static final byte[] ICON_WINDMILL = {
        0b0011000,
        0b0011000,
        0b0011000,
        0b1110111,
        0b0001100,
        0b0001100,
        0b0001100
    };
    
    // Hand crank
    private static final byte[] ICON_HAND_CRANK = {
        0b0000000,
        0b0011110,
        0b0010010,
        0b0011110,
        0b0010000,
        0b0010000,
        0b0010000
    };
    
    // Flywheel
    private static final byte[] ICON_FLYWHEEL = {
        0b0011100,
        0b0111110,
        0b1100011,
        0b1100011,
        0b1100011,
        0b0111110,
        0b0011100
    };
    
    // Speed controller
    private static final byte[] ICON_SPEED_CONTROLLER = {
        0b0011100,
        0b0100010,
        0b1001001,
        0b1001101,
        0b1000001,
        0b0100010,
        0b0011100
    };
    
    // Gauge
    private static final byte[] ICON_GAUGE = {
        0b0011100,
        0b0100010,
        0b1001001,
        0b1010001,
        0b1100001,
        0b0100010,
        0b0011100
    };
    
    // Generic "other" icon (question mark style)
    private static final byte[] ICON_GENERIC = {
        0b0111110,
        0b1000001,
        0b1000101,
        0b0001010,
        0b0001000,
        0b0000000,
        0b0001000
    };
}
