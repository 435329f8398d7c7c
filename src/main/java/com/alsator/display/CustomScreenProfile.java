/*
 * Gives a screen layout an id and a display name so it can be stored and chosen by id. Every
 * constructor copies the incoming layout and runs normalize, which fills a missing id, trims or
 * defaults the name, normalizes the layout, and gives the layout metadata a name when it has none.
 * save normalizes first, then writes Id, Name and Layout to an NBT compound. load reads them back,
 * and any missing entries are repaired by the constructor.
 */
package com.alsator.display;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public class CustomScreenProfile
{
    public static final String DEFAULT_PROFILE_ID = "default_custom";

    private String id;
    private String name;
    private CustomScreenLayout layout;

    public CustomScreenProfile()
    {
        this(DEFAULT_PROFILE_ID, "Default Custom", new CustomScreenLayout());
    }

    /**
     * Stores layout.copy(), or a new layout when null, and normalizes before returning, so an
     * empty id is already replaced here.
     */
    public CustomScreenProfile(String id, String name, CustomScreenLayout layout)
    {
        this.id = safe(id);
        this.name = safe(name);
        this.layout = layout != null ? layout.copy() : new CustomScreenLayout();
        normalize();
    }

    /**
     * Goes through the main constructor, so the other profile's layout is copied again and the
     * result is normalized; a null argument gives the default profile.
     */
    public CustomScreenProfile(CustomScreenProfile other)
    {
        this(other != null ? other.id : DEFAULT_PROFILE_ID,
            other != null ? other.name : "Default Custom",
            other != null ? other.layout : new CustomScreenLayout());
    }

    public CustomScreenProfile copy()
    {
        return new CustomScreenProfile(this);
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = safe(id);
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = safe(name);
    }

    /**
     * Returns the stored layout itself, so edits made through it change this profile.
     */
    public CustomScreenLayout getLayout()
    {
        return layout;
    }

    /**
     * Does not normalize; save will normalize before writing.
     */
    public void setLayout(CustomScreenLayout layout)
    {
        this.layout = layout != null ? layout.copy() : new CustomScreenLayout();
    }

    /**
     * Returns true when any field or the layout changed. The id is fixed before the name, so an
     * empty id is generated from the name as it is, before trimming. createProfileId trims anyway,
     * and a blank name gives "custom_" plus 8 random characters. Each call that finds an empty id
     * makes a new random id.
     */
    public boolean normalize()
    {
        boolean changed = false;
        String normalizedId = safe(id);
        if (!normalizedId.equals(id))
        {
            id = normalizedId;
            changed = true;
        }
        if (id.isEmpty())
        {
            id = createProfileId(name);
            changed = true;
        }

        // A name made only of whitespace trims to empty and then becomes "Custom Layout".
        String normalizedName = safe(name).trim();
        if (!normalizedName.equals(name))
        {
            name = normalizedName;
            changed = true;
        }
        if (name.isEmpty())
        {
            name = "Custom Layout";
            changed = true;
        }

        if (layout == null)
        {
            layout = new CustomScreenLayout();
            changed = true;
        }
        else
        {
            changed |= layout.normalize();
        }

        // The metadata name is filled only when empty; after that, renaming the profile does not
        // update it.
        CustomScreenLayout.LayoutMeta meta = layout.getLayoutMeta() != null
            ? layout.getLayoutMeta().copy()
            : new CustomScreenLayout.LayoutMeta();
        if (meta.getName().isEmpty())
        {
            meta.setName(name);
            layout.setLayoutMeta(meta);
            changed = true;
        }
        return changed;
    }

    /**
     * Normalizes this profile before writing, so save can change id, name or layout.
     */
    public CompoundTag save()
    {
        normalize();
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", id);
        tag.putString("Name", name);
        tag.put("Layout", layout.save());
        return tag;
    }

    public static CustomScreenProfile load(CompoundTag tag)
    {
        if (tag == null)
            return new CustomScreenProfile();

        String id = tag.contains("Id") ? tag.getString("Id") : "";
        String name = tag.contains("Name") ? tag.getString("Name") : "";
        // NBT type 10 is a compound tag, so a Layout entry of any other type is ignored and an
        // empty layout is used.
        CustomScreenLayout layout = tag.contains("Layout", 10) ? CustomScreenLayout.load(tag.getCompound("Layout")) : new CustomScreenLayout();
        return new CustomScreenProfile(id, name, layout);
    }

    /**
     * Always creates a new id from the name, even if a profile with that name already exists.
     */
    public static CustomScreenProfile create(String name, CustomScreenLayout layout)
    {
        return new CustomScreenProfile(createProfileId(name), name, layout);
    }

    /**
     * Lowercases the name and keeps only a to z and 0 to 9; each run of other characters becomes
     * one underscore, and leading ones are dropped. The first 8 characters of a random UUID are
     * then appended. Example: "My Deck!" becomes "my_deck_", so the id is "my_deck__" followed by
     * 8 hex digits.
     */
    private static String createProfileId(String rawName)
    {
        String normalized = safe(rawName).trim().toLowerCase(Locale.ROOT);
        StringBuilder slug = new StringBuilder();
        for (int i = 0; i < normalized.length(); i++)
        {
            char c = normalized.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))
            {
                slug.append(c);
            }
            else if (slug.length() > 0 && slug.charAt(slug.length() - 1) != '_')
            {
                slug.append('_');
            }
        }
        String base = slug.isEmpty() ? "custom" : slug.toString();
        return base + "_" + UUID.randomUUID().toString().substring(0, 8);
    }

    private static String safe(String value)
    {
        return value != null ? value : "";
    }
}
