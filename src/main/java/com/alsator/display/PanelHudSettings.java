/*
 * Holds a panel's HUD layout, where the only widget is a stressometer built from a single
 * StressometerHudState. The widget list is rebuilt from that state before every read, save and
 * normalize, so it always holds exactly one stressometer widget that mirrors the state. save
 * writes a version, the widget list and a separate Stressometer compound. load reads the widget
 * list only for the current version, and otherwise falls back to the Stressometer compound or to
 * defaults.
 */
package com.alsator.display;

import com.alsator.blockentity.SourceConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public class PanelHudSettings
{
    /**
     * Only tags saved with exactly this version have their widget list read.
     */
    private static final int VERSION = 3;

    private StressometerHudState stressometerHud;
    /**
     * This list is derived from stressometerHud and never holds independent data, because every
     * sync clears and refills it.
     */
    private List<HudWidgetState> widgets;

    public PanelHudSettings()
    {
        this.stressometerHud = new StressometerHudState();
        this.widgets = new ArrayList<>();
        syncWidgetsFromStressometer();
    }

    public PanelHudSettings(PanelHudSettings other)
    {
        // Only the stressometer state is copied. The widgets are rebuilt, and a null source gives
        // default settings.
        this.stressometerHud = other != null ? other.getStressometerHud().copy() : new StressometerHudState();
        this.widgets = new ArrayList<>();
        syncWidgetsFromStressometer();
    }

    public StressometerHudState getStressometerHud()
    {
        // This returns the live state object, so changes made through it affect these settings.
        // Widgets pick those changes up at their next rebuild.
        return stressometerHud;
    }

    public void setStressometerHud(StressometerHudState stressometerHud)
    {
        // The state passed in is copied, so the caller's object stays separate. A null argument
        // resets to defaults.
        this.stressometerHud = stressometerHud != null ? stressometerHud.copy() : new StressometerHudState();
        syncWidgetsFromStressometer();
    }

    public List<HudWidgetState> getWidgets()
    {
        // The list is rebuilt on each call, so the returned read-only view holds a fresh widget.
        syncWidgetsFromStressometer();
        return Collections.unmodifiableList(widgets);
    }

    public PanelHudSettings copy()
    {
        return new PanelHudSettings(this);
    }

    public boolean normalize(Map<String, SourceConfig> sources)
    {
        // The return value reports whether normalizing against the given sources changed the
        // stressometer state.
        boolean changed = stressometerHud.normalize(sources);
        syncWidgetsFromStressometer();
        return changed;
    }

    public CompoundTag save()
    {
        syncWidgetsFromStressometer();
        CompoundTag tag = new CompoundTag();
        tag.putInt("Version", VERSION);
        ListTag widgetList = new ListTag();
        for (HudWidgetState widget : widgets)
            widgetList.add(widget.save());
        tag.put("Widgets", widgetList);
        tag.put("Stressometer", stressometerHud.save());
        return tag;
    }

    public static PanelHudSettings load(CompoundTag tag)
    {
        PanelHudSettings settings = new PanelHudSettings();
        if (tag == null)
            return settings;

        if (tag.getInt("Version") == VERSION && tag.contains("Widgets", Tag.TAG_LIST))
        {
            settings.widgets.clear();
            ListTag widgetList = tag.getList("Widgets", Tag.TAG_COMPOUND);
            // Null entries and non-stressometer widgets are skipped. Only the first stressometer
            // widget is kept, and the loop stops once 8 widgets are held.
            for (int i = 0; i < widgetList.size() && settings.widgets.size() < 8; i++)
            {
                HudWidgetState widget = HudWidgetState.load(widgetList.getCompound(i));
                if (widget == null)
                    continue;
                if ("stressometer".equals(widget.getType()) && settings.findStressometerWidget() == null)
                {
                    settings.widgets.add(widget);
                    // The loaded widget's own state becomes the settings' state. The widget stays
                    // in the list until the next sync replaces it.
                    settings.stressometerHud = widget.getStressometerState();
                }
            }
            // When the list held no stressometer widget, the separate Stressometer compound is
            // used. If that is missing too, the constructor's defaults remain.
            if (settings.findStressometerWidget() == null)
            {
                if (tag.contains("Stressometer", Tag.TAG_COMPOUND))
                    settings.stressometerHud = StressometerHudState.load(tag.getCompound("Stressometer"));
                settings.syncWidgetsFromStressometer();
            }
            return settings;
        }

        // Tags with another version, or without a widget list, are read only from the Stressometer
        // compound.
        if (tag.contains("Stressometer", Tag.TAG_COMPOUND))
        {
            settings.stressometerHud = StressometerHudState.load(tag.getCompound("Stressometer"));
            settings.syncWidgetsFromStressometer();
        }
        return settings;
    }

    private HudWidgetState findStressometerWidget()
    {
        for (HudWidgetState widget : widgets)
        {
            if (widget != null && "stressometer".equals(widget.getType()))
                return widget;
        }
        return null;
    }

    private void syncWidgetsFromStressometer()
    {
        widgets.clear();
        widgets.add(HudWidgetState.stressometer(stressometerHud));
    }
}
