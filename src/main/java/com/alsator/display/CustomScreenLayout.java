/*
 * Holds an editable custom screen layout: a list of module instances, per-family overlays that
 * override or hide those modules for other screen shapes, and a name and notes block, all
 * round-tripped through NBT compound tags. Every entry point that takes outside data (the copy
 * constructor, load and the nested loaders) ends by calling normalize. normalize restores the
 * invariants that save relies on: a non-null mode, a grid size of at least 4, the base variant
 * fixed to BASE, no null or repeated-id modules, and only non-BASE, non-empty overlays. Setters
 * store the result of copy() on incoming modules, overlays and metadata, while getters hand out
 * the live stored objects, so callers can edit those in place.
 */
package com.alsator.display;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class CustomScreenLayout {
   public static final int CURRENT_VERSION = 1;
   public static final int DEFAULT_GRID_SIZE = 16;
   /**
    * Any value other than 1 read from a tag is overwritten with 1 by normalize, so no other
    * version survives a load.
    */
   private int version = 1;
   private CustomScreenLayout.LayoutMode mode = CustomScreenLayout.LayoutMode.CUSTOM;
   /**
    * Two lower bounds apply here. setGridSize raises values below 4 to 4, while normalize replaces
    * values below 4 with 16. A loaded GridSize of 2 therefore ends as 16, but setGridSize(2) gives
    * 4.
    */
   private int gridSize = DEFAULT_GRID_SIZE;
   private CustomScreenLayout.VariantFamily baseVariant = CustomScreenLayout.VariantFamily.BASE;
   /**
    * Insertion order is kept and is the order save writes. After normalize, non-empty ids are
    * unique, while modules with an empty id may repeat.
    */
   private ArrayList<CustomModuleInstance> modules = new ArrayList<>();
   /**
    * After normalize this never holds BASE or an empty overlay. EnumMap iteration follows enum
    * declaration order, which fixes the order save writes.
    */
   private EnumMap<CustomScreenLayout.VariantFamily, CustomScreenLayout.VariantLayout> variants = new EnumMap<>(CustomScreenLayout.VariantFamily.class);
   private CustomScreenLayout.LayoutMeta layoutMeta = new CustomScreenLayout.LayoutMeta();

   public CustomScreenLayout() {
   }

   /**
    * Builds a copy that tolerates a null source and skips null modules and null overlay entries.
    * It then normalizes, so the new layout meets the invariants even when the source did not.
    */
   public CustomScreenLayout(CustomScreenLayout other) {
      this.version = other != null ? other.version : 1;
      this.mode = other != null && other.mode != null ? other.mode : CustomScreenLayout.LayoutMode.CUSTOM;
      this.gridSize = other != null ? other.gridSize : DEFAULT_GRID_SIZE;
      this.baseVariant = other != null && other.baseVariant != null ? other.baseVariant : CustomScreenLayout.VariantFamily.BASE;
      this.modules = new ArrayList<>();
      if (other != null) {
         for (CustomModuleInstance module : other.modules) {
            if (module != null) {
               this.modules.add(module.copy());
            }
         }
      }

      this.variants = new EnumMap<>(CustomScreenLayout.VariantFamily.class);
      if (other != null) {
         for (Entry<CustomScreenLayout.VariantFamily, CustomScreenLayout.VariantLayout> entry : other.variants.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
               this.variants.put(entry.getKey(), entry.getValue().copy());
            }
         }
      }

      this.layoutMeta = other != null && other.layoutMeta != null ? other.layoutMeta.copy() : new CustomScreenLayout.LayoutMeta();
      // Normalizing here means copy() also repairs the result, for example by dropping a second
      // module that reuses an id.
      this.normalize();
   }

   public CustomScreenLayout copy() {
      return new CustomScreenLayout(this);
   }

   public int getVersion() {
      return this.version;
   }

   public CustomScreenLayout.LayoutMode getMode() {
      return this.mode;
   }

   public void setMode(CustomScreenLayout.LayoutMode mode) {
      this.mode = mode != null ? mode : CustomScreenLayout.LayoutMode.CUSTOM;
   }

   public int getGridSize() {
      return this.gridSize;
   }

   public void setGridSize(int gridSize) {
      this.gridSize = Math.max(4, gridSize);
   }

   public CustomScreenLayout.VariantFamily getBaseVariant() {
      return this.baseVariant;
   }

   /**
    * Whatever is passed, the field ends as BASE. The other families are held only as overlays in
    * the variants map.
    */
   public void setBaseVariant(CustomScreenLayout.VariantFamily baseVariant) {
      this.baseVariant = baseVariant != null ? baseVariant : CustomScreenLayout.VariantFamily.BASE;
      if (this.baseVariant != CustomScreenLayout.VariantFamily.BASE) {
         this.baseVariant = CustomScreenLayout.VariantFamily.BASE;
      }
   }

   /**
    * The wrapper blocks adding or removing modules, but its elements are the stored instances, so
    * edits made through them change this layout.
    */
   public List<CustomModuleInstance> getModules() {
      return Collections.unmodifiableList(this.modules);
   }

   /**
    * The list is cleared first, so passing null or an empty list removes all modules. Nulls in the
    * input are skipped, and each kept entry is stored as module.copy(). Ids are not checked here;
    * repeats are removed only by the next normalize.
    */
   public void setModules(List<CustomModuleInstance> modules) {
      this.modules.clear();
      if (modules != null) {
         for (CustomModuleInstance module : modules) {
            if (module != null) {
               this.modules.add(module.copy());
            }
         }
      }
   }

   /**
    * Like setModules, this does not check for a repeated id; a duplicate stays until normalize
    * drops the later one.
    */
   public void addModule(CustomModuleInstance module) {
      if (module != null) {
         this.modules.add(module.copy());
      }
   }

   /**
    * Returns the first stored instance whose id matches, so changes to the result apply to the
    * layout. A null or empty id always gives null, which means modules with an empty id cannot be
    * found by id.
    */
   public CustomModuleInstance findModule(String moduleId) {
      if (moduleId != null && !moduleId.isEmpty()) {
         for (CustomModuleInstance module : this.modules) {
            if (module != null && moduleId.equals(module.getId())) {
               return module;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Removes every module with this id, not just the first, and reports whether any was removed.
    * An empty id is refused, so modules without an id are never removed here.
    */
   public boolean removeModule(String moduleId) {
      if (moduleId != null && !moduleId.isEmpty()) {
         return this.modules.removeIf(module -> module != null && moduleId.equals(module.getId()));
      } else {
         return false;
      }
   }

   /**
    * Returns the live overlay or null. BASE gives null after normalize, since that key is never
    * kept.
    */
   public CustomScreenLayout.VariantLayout getVariant(CustomScreenLayout.VariantFamily family) {
      return family != null ? this.variants.get(family) : null;
   }

   /**
    * Creates and stores an empty overlay on first request for a non-BASE family; BASE or null
    * gives null. If nothing is added to the new overlay, the next normalize removes it again for
    * being empty.
    */
   public CustomScreenLayout.VariantLayout getOrCreateVariant(CustomScreenLayout.VariantFamily family) {
      if (family != null && family != CustomScreenLayout.VariantFamily.BASE) {
         CustomScreenLayout.VariantLayout layout = this.variants.get(family);
         if (layout == null) {
            layout = new CustomScreenLayout.VariantLayout();
            this.variants.put(family, layout);
         }

         return layout;
      } else {
         return null;
      }
   }

   /**
    * A null or empty layout acts as a removal, which is how a family is cleared. Otherwise a copy
    * is stored, so later edits to the argument do not reach this layout. BASE is ignored.
    */
   public void setVariant(CustomScreenLayout.VariantFamily family, CustomScreenLayout.VariantLayout layout) {
      if (family != null && family != CustomScreenLayout.VariantFamily.BASE) {
         if (layout != null && !layout.isEmpty()) {
            this.variants.put(family, layout.copy());
         } else {
            this.variants.remove(family);
         }
      }
   }

   public CustomScreenLayout.LayoutMeta getLayoutMeta() {
      return this.layoutMeta;
   }

   public void setLayoutMeta(CustomScreenLayout.LayoutMeta layoutMeta) {
      this.layoutMeta = layoutMeta != null ? layoutMeta.copy() : new CustomScreenLayout.LayoutMeta();
   }

   /**
    * Only content counts: a layout with no modules, overlays or metadata reports empty whatever
    * its mode, version or grid size.
    */
   public boolean isEmpty() {
      return this.modules.isEmpty() && this.variants.isEmpty() && this.layoutMeta.isEmpty();
   }

   /**
    * Returns whether anything had to be repaired. The fixes run in a fixed order: scalar fields,
    * then modules, then overlays, then metadata.
    */
   public boolean normalize() {
      boolean changed = false;
      if (this.version != 1) {
         this.version = 1;
         changed = true;
      }

      if (this.mode == null) {
         this.mode = CustomScreenLayout.LayoutMode.CUSTOM;
         changed = true;
      }

      if (this.gridSize < 4) {
         this.gridSize = DEFAULT_GRID_SIZE;
         changed = true;
      }

      if (this.baseVariant != CustomScreenLayout.VariantFamily.BASE) {
         this.baseVariant = CustomScreenLayout.VariantFamily.BASE;
         changed = true;
      }

      // Drop null modules and later modules that repeat a non-empty id
      ArrayList<CustomModuleInstance> normalizedModules = new ArrayList<>();
      LinkedHashSet<String> ids = new LinkedHashSet<>();

      for (CustomModuleInstance module : this.modules) {
         if (module == null) {
            changed = true;
         } else {
            // Each module normalizes before its id is read, so the dedupe compares normalized ids.
            // Example: ids a, b, a, "", "" keep a, b, "", "" and drop the second a.
            changed |= module.normalize();
            if (!module.getId().isEmpty() && !ids.add(module.getId())) {
               changed = true;
            } else {
               normalizedModules.add(module);
            }
         }
      }

      // Only a dropped module changes the size, so the list is swapped only then. Modules repaired
      // in place are the same objects already held in the old list.
      if (normalizedModules.size() != this.modules.size()) {
         this.modules = normalizedModules;
         changed = true;
      }

      if (this.variants == null) {
         this.variants = new EnumMap<>(CustomScreenLayout.VariantFamily.class);
         changed = true;
      }

      EnumMap<CustomScreenLayout.VariantFamily, CustomScreenLayout.VariantLayout> normalizedVariants = new EnumMap<>(CustomScreenLayout.VariantFamily.class);

      // Walking values() instead of the map skips any BASE entry and rebuilds the map from the
      // surviving families only. Each kept overlay is the same object, normalized in place.
      for (CustomScreenLayout.VariantFamily family : CustomScreenLayout.VariantFamily.values()) {
         if (family != CustomScreenLayout.VariantFamily.BASE) {
            CustomScreenLayout.VariantLayout variant = this.variants.get(family);
            if (variant != null) {
               changed |= variant.normalize();
               if (!variant.isEmpty()) {
                  normalizedVariants.put(family, variant);
               } else {
                  changed = true;
               }
            }
         }
      }

      // Kept overlays are the same objects, so the maps differ only when a BASE key, a null value
      // or an empty overlay was dropped.
      if (!normalizedVariants.equals(this.variants)) {
         this.variants = normalizedVariants;
         changed = true;
      }

      if (this.layoutMeta == null) {
         this.layoutMeta = new CustomScreenLayout.LayoutMeta();
         changed = true;
      } else {
         changed |= this.layoutMeta.normalize();
      }

      return changed;
   }

   /**
    * Expects a normalized layout, since mode, baseVariant, layoutMeta and each module are
    * dereferenced without null checks. Modules is always written, even as an empty list, while
    * Variants and LayoutMeta are left out when empty. Overlays are keyed by their serialized
    * family name.
    */
   public CompoundTag save() {
      CompoundTag tag = new CompoundTag();
      tag.putInt("Version", this.version);
      tag.putString("Mode", this.mode.getSerializedName());
      tag.putInt("GridSize", this.gridSize);
      tag.putString("BaseVariant", this.baseVariant.getSerializedName());
      ListTag moduleList = new ListTag();

      for (CustomModuleInstance module : this.modules) {
         moduleList.add(module.save());
      }

      tag.put("Modules", moduleList);
      CompoundTag variantsTag = new CompoundTag();

      for (Entry<CustomScreenLayout.VariantFamily, CustomScreenLayout.VariantLayout> entry : this.variants.entrySet()) {
         if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
            variantsTag.put(entry.getKey().getSerializedName(), entry.getValue().save());
         }
      }

      if (!variantsTag.isEmpty()) {
         tag.put("Variants", variantsTag);
      }

      if (!this.layoutMeta.isEmpty()) {
         tag.put("LayoutMeta", this.layoutMeta.save());
      }

      return tag;
   }

   /**
    * A null tag yields a default layout. Missing keys keep the field defaults, and unknown mode or
    * family names fall back to CUSTOM and BASE.
    */
   public static CustomScreenLayout load(CompoundTag tag) {
      CustomScreenLayout layout = new CustomScreenLayout();
      if (tag == null) {
         return layout;
      } else {
         if (tag.contains("Version")) {
            layout.version = tag.getInt("Version");
         }

         if (tag.contains("Mode")) {
            layout.mode = CustomScreenLayout.LayoutMode.fromSerializedName(tag.getString("Mode"));
         }

         if (tag.contains("GridSize")) {
            layout.gridSize = tag.getInt("GridSize");
         }

         if (tag.contains("BaseVariant")) {
            layout.baseVariant = CustomScreenLayout.VariantFamily.fromSerializedName(tag.getString("BaseVariant"));
         }

         // 9 and 10 are the NBT list and compound type ids. Modules must be a list and is read as
         // a list of compounds, while Variants and LayoutMeta must be compounds or they are
         // skipped.
         if (tag.contains("Modules", 9)) {
            layout.modules.clear();
            ListTag moduleList = tag.getList("Modules", 10);

            for (int i = 0; i < moduleList.size(); i++) {
               layout.modules.add(CustomModuleInstance.load(moduleList.getCompound(i)));
            }
         }

         if (tag.contains("Variants", 10)) {
            CompoundTag variantsTag = tag.getCompound("Variants");

            // Only known non-BASE family names are read; other keys in the Variants compound,
            // including "base", are ignored.
            for (CustomScreenLayout.VariantFamily family : CustomScreenLayout.VariantFamily.values()) {
               if (family != CustomScreenLayout.VariantFamily.BASE && variantsTag.contains(family.getSerializedName(), 10)) {
                  layout.variants.put(family, CustomScreenLayout.VariantLayout.load(variantsTag.getCompound(family.getSerializedName())));
               }
            }
         }

         if (tag.contains("LayoutMeta", 10)) {
            layout.layoutMeta = CustomScreenLayout.LayoutMeta.load(tag.getCompound("LayoutMeta"));
         }

         // Repairs whatever the tag held. For example, a stored BaseVariant of "wide" becomes
         // BASE, a GridSize of 0 becomes 16, and a repeated module id is dropped.
         layout.normalize();
         return layout;
      }
   }

   public static enum LayoutMode {
      CUSTOM("custom");

      private final String serializedName;

      private LayoutMode(String serializedName) {
         this.serializedName = serializedName;
      }

      public String getSerializedName() {
         return this.serializedName;
      }

      /**
       * An unknown or null name returns CUSTOM rather than failing, because equals on the stored
       * name is simply false for null.
       */
      public static CustomScreenLayout.LayoutMode fromSerializedName(String serializedName) {
         for (CustomScreenLayout.LayoutMode mode : values()) {
            if (mode.serializedName.equals(serializedName)) {
               return mode;
            }
         }

         return CUSTOM;
      }
   }

   public static enum VariantFamily {
      BASE("base"),
      WIDE("wide"),
      SQUARE("square"),
      TALL("tall"),
      COMPACT("compact");

      private final String serializedName;

      private VariantFamily(String serializedName) {
         this.serializedName = serializedName;
      }

      public String getSerializedName() {
         return this.serializedName;
      }

      /**
       * Uses the same fallback as LayoutMode, returning BASE for unknown or null names.
       */
      public static CustomScreenLayout.VariantFamily fromSerializedName(String serializedName) {
         for (CustomScreenLayout.VariantFamily family : values()) {
            if (family.serializedName.equals(serializedName)) {
               return family;
            }
         }

         return BASE;
      }
   }

   /**
    * Name and notes are never null, because every constructor, setter and load passes through
    * safe.
    */
   public static class LayoutMeta {
      private String name = "";
      private String notes = "";

      public LayoutMeta() {
      }

      public LayoutMeta(CustomScreenLayout.LayoutMeta other) {
         this.name = other != null ? CustomScreenLayout.safe(other.name) : "";
         this.notes = other != null ? CustomScreenLayout.safe(other.notes) : "";
      }

      public CustomScreenLayout.LayoutMeta copy() {
         return new CustomScreenLayout.LayoutMeta(this);
      }

      public String getName() {
         return this.name;
      }

      public void setName(String name) {
         this.name = CustomScreenLayout.safe(name);
      }

      public String getNotes() {
         return this.notes;
      }

      public void setNotes(String notes) {
         this.notes = CustomScreenLayout.safe(notes);
      }

      public boolean isEmpty() {
         return this.name.isEmpty() && this.notes.isEmpty();
      }

      /**
       * Only a null field would be rewritten, and no path in this class leaves one, so this
       * normally returns false.
       */
      public boolean normalize() {
         boolean changed = false;
         String safeName = CustomScreenLayout.safe(this.name);
         if (!safeName.equals(this.name)) {
            this.name = safeName;
            changed = true;
         }

         String safeNotes = CustomScreenLayout.safe(this.notes);
         if (!safeNotes.equals(this.notes)) {
            this.notes = safeNotes;
            changed = true;
         }

         return changed;
      }

      /**
       * Empty strings are not written, so an empty meta saves as an empty compound, and the outer
       * save skips it altogether.
       */
      public CompoundTag save() {
         CompoundTag tag = new CompoundTag();
         if (!this.name.isEmpty()) {
            tag.putString("Name", this.name);
         }

         if (!this.notes.isEmpty()) {
            tag.putString("Notes", this.notes);
         }

         return tag;
      }

      public static CustomScreenLayout.LayoutMeta load(CompoundTag tag) {
         CustomScreenLayout.LayoutMeta meta = new CustomScreenLayout.LayoutMeta();
         if (tag == null) {
            return meta;
         } else {
            if (tag.contains("Name")) {
               meta.name = CustomScreenLayout.safe(tag.getString("Name"));
            }

            if (tag.contains("Notes")) {
               meta.notes = CustomScreenLayout.safe(tag.getString("Notes"));
            }

            meta.normalize();
            return meta;
         }
      }
   }

   /**
    * Overlay for one non-BASE family, holding overrides keyed by module id and the ids of modules
    * hidden in that family. Ids are plain strings, and nothing in this class checks that the named
    * modules exist.
    */
   public static class VariantLayout {
      /**
       * Insertion order is kept and is the order save writes.
       */
      private LinkedHashMap<String, CustomModuleInstance.VariantOverride> moduleOverrides = new LinkedHashMap<>();
      /**
       * Held as a list but kept free of repeats: addOmittedModule refuses them and normalize
       * removes any.
       */
      private ArrayList<String> omittedModules = new ArrayList<>();

      public VariantLayout() {
      }

      /**
       * Copies each non-null override through copy() and adds omitted ids as they are. Unlike the
       * outer copy constructor, no normalize runs here.
       */
      public VariantLayout(CustomScreenLayout.VariantLayout other) {
         this();
         if (other != null) {
            for (Entry<String, CustomModuleInstance.VariantOverride> entry : other.moduleOverrides.entrySet()) {
               if (entry.getKey() != null && entry.getValue() != null) {
                  this.moduleOverrides.put(entry.getKey(), entry.getValue().copy());
               }
            }

            this.omittedModules.addAll(other.omittedModules);
         }
      }

      public CustomScreenLayout.VariantLayout copy() {
         return new CustomScreenLayout.VariantLayout(this);
      }

      /**
       * A read-only view of the live map, so it reflects later changes. Code that removes entries
       * while walking it needs its own snapshot first.
       */
      public Map<String, CustomModuleInstance.VariantOverride> getModuleOverrides() {
         return Collections.unmodifiableMap(this.moduleOverrides);
      }

      /**
       * Null or empty ids and empty overrides are ignored rather than stored, so this cannot clear
       * an entry; removeModuleOverride does that.
       */
      public void putModuleOverride(String moduleId, CustomModuleInstance.VariantOverride override) {
         if (moduleId != null && !moduleId.isEmpty() && override != null && !override.isEmpty()) {
            this.moduleOverrides.put(moduleId, override.copy());
         }
      }

      /**
       * Returns a snapshot rather than a view, so it stays unchanged when ids are later removed.
       */
      public Set<String> getOmittedModules() {
         return Collections.unmodifiableSet(new LinkedHashSet<>(this.omittedModules));
      }

      public void addOmittedModule(String moduleId) {
         if (moduleId != null && !moduleId.isEmpty() && !this.omittedModules.contains(moduleId)) {
            this.omittedModules.add(moduleId);
         }
      }

      public void removeModuleOverride(String moduleId) {
         if (moduleId != null && !moduleId.isEmpty()) {
            this.moduleOverrides.remove(moduleId);
         }
      }

      public void removeOmittedModule(String moduleId) {
         if (moduleId != null && !moduleId.isEmpty()) {
            this.omittedModules.removeIf(moduleId::equals);
         }
      }

      public boolean isEmpty() {
         return this.moduleOverrides.isEmpty() && this.omittedModules.isEmpty();
      }

      /**
       * Rebuilds both collections. Overrides with a null or empty key, a null value, or an
       * override that is empty after normalizing are dropped. Omitted ids lose nulls, empty
       * strings and repeats, keeping the first occurrence; for example, [a, null, a, b] becomes
       * [a, b].
       */
      public boolean normalize() {
         boolean changed = false;
         LinkedHashMap<String, CustomModuleInstance.VariantOverride> normalizedOverrides = new LinkedHashMap<>();

         for (Entry<String, CustomModuleInstance.VariantOverride> entry : this.moduleOverrides.entrySet()) {
            String moduleId = CustomScreenLayout.safe(entry.getKey());
            CustomModuleInstance.VariantOverride override = entry.getValue();
            if (moduleId.isEmpty() || override == null) {
               changed = true;
            } else {
               changed |= override.normalize();
               if (override.isEmpty()) {
                  changed = true;
               } else {
                  normalizedOverrides.put(moduleId, override);
               }
            }
         }

         // Kept overrides are the same objects, so the maps differ only when an entry was dropped,
         // and then the rebuilt map replaces the old one.
         if (!normalizedOverrides.equals(this.moduleOverrides)) {
            this.moduleOverrides = normalizedOverrides;
            changed = true;
         }

         LinkedHashSet<String> omitted = new LinkedHashSet<>();

         for (String moduleId : this.omittedModules) {
            String safeModuleId = CustomScreenLayout.safe(moduleId);
            if (safeModuleId.isEmpty()) {
               changed = true;
            } else if (!omitted.add(safeModuleId)) {
               changed = true;
            }
         }

         // Dropping a null, empty or repeated id always leaves the set smaller than the list, so
         // comparing sizes detects every change.
         if (omitted.size() != this.omittedModules.size()) {
            this.omittedModules = new ArrayList<>(omitted);
            changed = true;
         }

         return changed;
      }

      /**
       * Overrides go into a compound keyed by module id, and omitted ids go into a list of
       * compounds each holding an Id string. Empty sections are left out, so an empty overlay
       * saves as an empty compound.
       */
      public CompoundTag save() {
         CompoundTag tag = new CompoundTag();
         CompoundTag overridesTag = new CompoundTag();

         for (Entry<String, CustomModuleInstance.VariantOverride> entry : this.moduleOverrides.entrySet()) {
            if (entry.getKey() != null && !entry.getKey().isEmpty() && entry.getValue() != null && !entry.getValue().isEmpty()) {
               overridesTag.put(entry.getKey(), entry.getValue().save());
            }
         }

         if (!overridesTag.isEmpty()) {
            tag.put("ModuleOverrides", overridesTag);
         }

         if (!this.omittedModules.isEmpty()) {
            ListTag omittedTag = new ListTag();

            for (String moduleId : this.omittedModules) {
               CompoundTag omittedEntry = new CompoundTag();
               omittedEntry.putString("Id", moduleId);
               omittedTag.add(omittedEntry);
            }

            tag.put("OmittedModules", omittedTag);
         }

         return tag;
      }

      /**
       * Reads the format that save writes. Missing sections leave the collections empty, and the
       * closing normalize drops empty overrides and repeated or empty omitted ids.
       */
      public static CustomScreenLayout.VariantLayout load(CompoundTag tag) {
         CustomScreenLayout.VariantLayout layout = new CustomScreenLayout.VariantLayout();
         if (tag == null) {
            return layout;
         } else {
            if (tag.contains("ModuleOverrides", 10)) {
               CompoundTag overridesTag = tag.getCompound("ModuleOverrides");

               for (String moduleId : overridesTag.getAllKeys()) {
                  layout.moduleOverrides.put(moduleId, CustomModuleInstance.VariantOverride.load(overridesTag.getCompound(moduleId)));
               }
            }

            if (tag.contains("OmittedModules", 9)) {
               ListTag omittedTag = tag.getList("OmittedModules", 10);

               for (int i = 0; i < omittedTag.size(); i++) {
                  layout.omittedModules.add(CustomScreenLayout.safe(omittedTag.getCompound(i).getString("Id")));
               }
            }

            layout.normalize();
            return layout;
         }
      }
   }

   /**
    * Maps null to the empty string and returns every other value unchanged.
    */
   private static String safe(String value) {
      return value != null ? value : "";
   }
}
