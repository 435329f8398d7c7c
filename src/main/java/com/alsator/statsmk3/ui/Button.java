/*
 * A clickable label widget. The setters return the button, so style, scale, label and action can
 * be chained after construction. Drawing blends each style's colours by the hover amount and
 * shrinks the rect while pressed.
 */
package com.alsator.statsmk3.ui;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A pressable button with a text label, drawn in one of three styles.
 */
@OnlyIn(Dist.CLIENT)
public final class Button extends Widget {
    public enum Style { PRIMARY, SECONDARY, GHOST }

    private String label;
    private Style style = Style.SECONDARY;
    private Runnable action;
    private float scale = 1F;

    public Button(String label, Runnable action) {
        this.label = label;
        this.action = action;
    }

    public Button style(Style style) { this.style = style; return this; }

    public Button textScale(float scale) { this.scale = scale; return this; }

    public Button setLabel(String label) { this.label = label; return this; }

    public String label() { return label; }

    public Button onClick(Runnable action) { this.action = action; return this; }

    @Override
    protected boolean onClick(double mx, double my, int button) {
        // Only button 0 triggers the action. A missing action returns false, so the click is not
        // reported as handled.
        if (button != 0 || action == null) return false;
        action.run();
        return true;
    }

    @Override
    public void draw(PanelSurface surface) {
        if (!visible || bounds.isEmpty()) return;
        float hover = hoverAmount();
        float pressed = pressAmount();
        // The rect shrinks by 0.75 for each unit of press amount, so a held button looks pushed
        // in.
        Rect rect = bounds.inset(pressed * 0.75F);

        switch (style) {
            case PRIMARY -> {
                int fill = Tokens.mix(0xFFFF5C90, 0xFFFF7AA5, hover);
                surface.roundedRect(rect, 6.8F, enabled ? fill : 0xFF242932);
                // The text starts half a scaled line height above the centre, so the label is
                // centred vertically.
                surface.textCenter(label, rect.centerX(), rect.centerY() - Text.lineHeight(scale) * 0.5F,
                    enabled ? 0xFF1A0710 : 0xFF5F6773, scale);
            }
            case SECONDARY -> {
                surface.card(rect, 6.8F,
                    Tokens.mix(0xFF171A21, 0xFF1E222B, hover),
                    Tokens.mix(0xFF242932, 0xFF323844, hover));
                surface.textCenter(label, rect.centerX(), rect.centerY() - Text.lineHeight(scale) * 0.5F,
                    enabled ? Tokens.mix(0xFF98A0AD, 0xFFECEEF2, hover) : 0xFF5F6773, scale);
            }
            case GHOST -> {
                // A ghost button has no background until hover passes 0.01. Its text colour
                // depends only on hover and never on enabled.
                if (hover > 0.01F) {
                    surface.roundedRect(rect, 6.8F, Tokens.alpha(0xFF171A21, hover));
                }
                surface.textCenter(label, rect.centerX(), rect.centerY() - Text.lineHeight(scale) * 0.5F,
                    Tokens.mix(0xFF5F6773, 0xFFECEEF2, hover), scale);
            }
        }
    }
}
