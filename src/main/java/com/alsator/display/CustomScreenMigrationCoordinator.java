/*
 * Turns a stored or edited layout into one that matches the current module catalog and the sources
 * available now. normalizeLayout works on a copy and runs its passes in a fixed order. First,
 * module types and binding keys are resolved through their aliases and module configs gain missing
 * defaults, so later passes look up contracts under current names. Next, overlays are pruned to
 * existing modules and clamped to each family's grid, then bindings are filtered against each
 * contract. A final normalize drops whatever was left empty or duplicated, and all passes edit the
 * copy's live modules and overlays in place.
 */
package com.alsator.display;

import com.alsator.blockentity.SourceConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.minecraft.nbt.CompoundTag;

public final class CustomScreenMigrationCoordinator {
   private CustomScreenMigrationCoordinator() {
   }

   /**
    * A null tag gives null here, not the default layout that CustomScreenLayout.load returns for
    * null.
    */
   public static CustomScreenLayout loadLayout(CompoundTag tag, Map<String, SourceConfig> availableSources) {
      CustomScreenLayout layout = tag != null ? CustomScreenLayout.load(tag) : null;
      return normalizeLayout(layout, availableSources);
   }

   /**
    * All passes run on the layout returned by copy(), not on the source object itself; a null
    * source gives null.
    */
   public static CustomScreenLayout normalizeLayout(CustomScreenLayout source, Map<String, SourceConfig> availableSources) {
      if (source == null) {
         return null;
      } else {
         CustomScreenLayout layout = source.copy();
         applyAliasesAndMigrations(layout);
         validateVariantOverrides(layout);
         validateBindings(layout, availableSources);
         layout.normalize();
         return layout;
      }
   }

   /**
    * Each module from getModules is the stored instance, so the setters here change the layout
    * copy directly.
    */
   private static void applyAliasesAndMigrations(CustomScreenLayout layout) {
      for (CustomModuleInstance module : layout.getModules()) {
         if (module != null) {
            module.setModuleType(CustomScreenModuleCatalog.resolveModuleTypeId(module.getModuleType()));

            for (CustomModuleBinding binding : module.getBindings()) {
               if (binding != null) {
                  binding.setKey(CustomModuleBinding.resolveBindingKeyAlias(binding.getKey()));
                  binding.normalize();
               }
            }

            migrateModuleConfig(module);
            module.normalize();
         }
      }
   }

   /**
    * Defaults are added only for absent keys, so values already stored are kept. The scene types
    * get a title from the contract's display name, or "Macro Scene" when the catalog has no
    * contract, plus a fixed subtitle.
    */
   private static void migrateModuleConfig(CustomModuleInstance module) {
      CompoundTag config = module.getModuleConfig();
      if (!config.contains("configVersion")) {
         config.putInt("configVersion", 1);
      }

      switch (module.getModuleType()) {
         case "scene_battle_screen_composition":
            if (!config.contains("boardPreset")) {
               config.putString("boardPreset", "STRATEGIC_OVERVIEW");
            }
            break;
         case "scene_aeroline_director":
         case "scene_aero_flight_deck":
         case "scene_diesel_engine_page":
            if (!config.contains("title")) {
               CustomScreenModuleContract contract = CustomScreenModuleCatalog.getContract(module.getModuleType());
               config.putString("title", contract != null ? contract.getDisplayName() : "Macro Scene");
            }

            if (!config.contains("subtitle")) {
               config.putString("subtitle", "Recovered scene");
            }
            break;
         default:
            break;
      }

      // Raises any stored configVersion below 1 to 1: a stored 0 or -3 becomes 1, while 2 stays 2.
      config.putInt("configVersion", Math.max(1, config.getInt("configVersion")));
      module.setModuleConfig(config);
   }

   /**
    * Removes omitted ids and overrides that name no module in the layout, then checks each
    * remaining override against its module's contract. The overlay returned by getVariant is the
    * live one, so these edits apply to the layout.
    */
   private static void validateVariantOverrides(CustomScreenLayout layout) {
      for (CustomScreenLayout.VariantFamily family : CustomScreenLayout.VariantFamily.values()) {
         if (family != CustomScreenLayout.VariantFamily.BASE) {
            CustomScreenLayout.VariantLayout variant = layout.getVariant(family);
            if (variant != null) {
               for (String omittedModuleId : new ArrayList<>(variant.getOmittedModules())) {
                  if (layout.findModule(omittedModuleId) == null) {
                     variant.removeOmittedModule(omittedModuleId);
                  }
               }

               // The entries are copied into a list first because getModuleOverrides is a live
               // view of the map, and removing from the map while iterating it would fail.
               for (Entry<String, CustomModuleInstance.VariantOverride> entry : new ArrayList<>(variant.getModuleOverrides().entrySet())) {
                  String moduleId = entry.getKey();
                  CustomModuleInstance module = layout.findModule(moduleId);
                  if (module == null) {
                     variant.removeModuleOverride(moduleId);
                  } else {
                     // Edits are made on a copy of the override and then written back through
                     // putModuleOverride, or the entry is removed if the copy ends up empty.
                     CustomModuleInstance.VariantOverride override = entry.getValue() != null ? entry.getValue().copy() : null;
                     if (override == null) {
                        variant.removeModuleOverride(moduleId);
                     } else {
                        CustomScreenModuleContract contract = CustomScreenModuleCatalog.getContract(module.getModuleType());
                        if (override.getBounds() != null) {
                           clampBounds(override.getBounds(), contract, family);
                        }

                        // A variant key that the contract does not list is cleared. When there is
                        // no contract, the key is kept, because there is nothing to check it
                        // against.
                        if (contract != null && override.getVariant() != null && !override.getVariant().isEmpty() && !contract.getVariantKeys().contains(override.getVariant())) {
                           override.setVariant("");
                        }

                        if (override.isEmpty()) {
                           variant.removeModuleOverride(moduleId);
                        } else {
                           variant.putModuleOverride(moduleId, override);
                        }
                     }
                  }
               }

               // Removing an overlay that became empty keeps the map free of empty entries,
               // matching what normalize enforces.
               if (variant.isEmpty()) {
                  layout.setVariant(family, null);
               }
            }
         }
      }
   }

   /**
    * With a null source map the whole pass is skipped, and modules whose type has no contract keep
    * their bindings unchanged.
    */
   private static void validateBindings(CustomScreenLayout layout, Map<String, SourceConfig> availableSources) {
      if (availableSources != null) {
         for (CustomModuleInstance module : layout.getModules()) {
            if (module != null) {
               CustomScreenModuleContract contract = CustomScreenModuleCatalog.getContract(module.getModuleType());
               if (contract != null) {
                  List<CustomModuleBinding> normalized = new ArrayList<>();

                  for (CustomModuleBinding binding : module.getBindings()) {
                     if (binding != null) {
                        binding.setKey(CustomModuleBinding.resolveBindingKeyAlias(binding.getKey()));
                        // Bindings whose resolved key is not one of the contract's fields are
                        // dropped from the module.
                        if (!contract.getBindingFields().contains(binding.getKey())) {
                           continue;
                        }

                        // Explicit source no longer available: keep its type filter as a hint
                        if (binding.getMode() == com.alsator.display.CustomModuleBinding.Mode.EXPLICIT_SOURCE
                           && !binding.getSourceId().isEmpty()
                           && !availableSources.containsKey(binding.getSourceId())
                           && !binding.getSourceTypeFilter().isEmpty()) {
                           binding.setSourceTypeHint(binding.getSourceTypeFilter());
                        }

                        binding.normalize();
                        normalized.add(binding.copy());
                     }
                  }

                  // The module's bindings are replaced by copies of the kept ones, in their
                  // original order.
                  module.setBindings(normalized);
                  module.normalize();
               }
            }
         }
      }
   }

   // Keeps the bounds inside the variant's grid and at least the contract's minimum size where space allows
   private static void clampBounds(
      com.alsator.display.CustomModuleInstance.GridBounds bounds, CustomScreenModuleContract contract, CustomScreenLayout.VariantFamily variant
   ) {
      // Example for SQUARE (14 by 14) with a minimum width of 3: x of 20 becomes 13, leaving 1
      // free column, so the width becomes max(min(1, 3), min(1, w)) = 1, below the minimum. x of 2
      // with width 1 leaves 12 columns and gives max(3, 1) = 3. The position is clamped first, so
      // the sizes use the clamped position.
      GridShape shape = GridShape.forVariant(variant);
      int minWidth = contract != null ? contract.getMinAuthoringWidth() : 1;
      int minHeight = contract != null ? contract.getMinAuthoringHeight() : 1;
      bounds.setX(Math.max(0, Math.min(shape.columns - 1, bounds.getX())));
      bounds.setY(Math.max(0, Math.min(shape.rows - 1, bounds.getY())));
      bounds.setWidth(Math.max(Math.min(shape.columns - bounds.getX(), minWidth), Math.min(shape.columns - bounds.getX(), bounds.getWidth())));
      bounds.setHeight(Math.max(Math.min(shape.rows - bounds.getY(), minHeight), Math.min(shape.rows - bounds.getY(), bounds.getHeight())));
   }

   private record GridShape(int columns, int rows) {
      /**
       * Column and row counts depend only on the family, not on the layout's gridSize, and BASE
       * shares WIDE's 18 by 12 shape.
       */
      private static GridShape forVariant(CustomScreenLayout.VariantFamily variant) {
         return switch (variant) {
            case BASE, WIDE -> new GridShape(18, 12);
            case SQUARE -> new GridShape(14, 14);
            case TALL -> new GridShape(10, 16);
            case COMPACT -> new GridShape(10, 8);
         };
      }
   }
}
