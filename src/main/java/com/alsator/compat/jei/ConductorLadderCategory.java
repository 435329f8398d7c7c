/*
 * Builds a JEI category whose pages are TierPage records, one per wire tier, rather than real
 * recipes. pagesFor creates all pages in one pass over the CableTier, WireTier and ConnectorTier
 * enums. It grows one shared machine list as it goes and clamps indexes, so tiers past the end of
 * a shorter array reuse its last entry. setRecipe turns a page into slots with tooltips, and draw
 * paints the text beside those slots from the same row and FROM_Y constants, so slot and text
 * positions must move together. Throughput figures are computed when shown, by combining
 * FeRates.base() with each tier's rate or multiplier.
 */
package com.alsator.compat.jei;

import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.power.CableTier;
import com.alsator.power.ConnectorTier;
import com.alsator.power.FeRates;
import com.alsator.power.WireTier;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The conductor ladder: one generated page per wire tier, showing that
 * tier's cable, wire and (from tier 2 on) connector, what the wire is built
 * from, and a cumulative list of machines.
 */
public class ConductorLadderCategory implements IRecipeCategory<ConductorLadderCategory.TierPage> {

    /** One page per tier, built by {@link #pagesFor(int)}. */
    public record TierPage(int tier, CableTier cable, WireTier wire, @Nullable ConnectorTier connector,
                           ItemStack builtFrom, List<ItemStack> machines, int operations, int arcFePerIngot) {
        /**
         * The switch expression has no default, so adding a CableTier constant stops compilation
         * here until it is mapped to a block.
         */
        public ItemStack cableStack() {
            return switch (cable) {
                case SURFACE -> ModBlocks.SURFACE_CABLE.asStack();
                case TRAY -> ModBlocks.CABLE_TRAY.asStack();
                case DUCT -> ModBlocks.BUS_DUCT.asStack();
                case TRUNK -> ModBlocks.BUSBAR_TRUNK.asStack();
            };
        }
        /**
         * A fresh stack is built on every call, so callers may keep or change it.
         */
        public ItemStack wireStack() { return new ItemStack(ModItems.wireItem(wire)); }
        /**
         * Returns null exactly when the page has no connector, which pagesFor gives only to the
         * first tier.
         */
        @Nullable public ItemStack connectorStack() {
            if (connector == null) return null;
            return switch (connector) {
                case POWER -> ModBlocks.POWER_CONNECTOR.asStack();
                case ADVANCED -> ModBlocks.ADVANCED_POWER_CONNECTOR.asStack();
                case INDUSTRIAL -> ModBlocks.INDUSTRIAL_POWER_CONNECTOR.asStack();
            };
        }
        @Override @Nullable public ConnectorTier connector() { return connector; }
    }

    public static final RecipeType<TierPage> TYPE = RecipeType.create("create_stats", "conductor_ladder", TierPage.class);

    // Layout constants
    private static final int W = 170, H = 146;
    // Output rows: slot tops; the row text starts 2px lower.
    private static final int ROW1 = 16, ROW2 = 35, ROW3 = 54, ROW_H = 19;
    /**
     * The built-from arrow sits between the two slots, starting at x = 64 + 18 + 4 = 86.
     */
    private static final int FROM_Y = 76, FROM_SLOT_X = 64, TO_SLOT_X = 100;
    /**
     * The machines label sits above the catalyst slots, which start 9 px lower.
     */
    private static final int MACH_Y = 97, MACH_SLOT_Y = 106;
    /**
     * The footnote takes two lines, at y 127 and 127 + 9 = 136.
     */
    private static final int FOOT_Y = 127, FOOT_H = 9;
    /**
     * Size of the tier badge filled at the top-left in the tier's color.
     */
    private static final int CHIP_W = 40, CHIP_H = 11;

    private static final int INK = 0xFF404040, INK_DIM = 0xFF7A7A7A, RUNG_OFF = 0xFFA8A8A8;
    // One color per tier, indexed by tier number; index 0 is unused.
    private static final int[] ACCENT = { 0, 0xFFA0441B, 0xFF3A8AD0, 0xFFC8AA3A, 0xFF5B3A9E };

    /**
     * Category icon, built once in the constructor from the HV line item.
     */
    private final IDrawable icon;

    public ConductorLadderCategory(IGuiHelper helper) {
        this.icon = helper.createDrawableItemLike(ModItems.HV_LINE.get());
    }

    /**
     * One page per wire tier (wire index = tier − 1). {@code fePerIngot} is
     * shown on the tier 4 page only.
     */
    public static List<TierPage> pagesFor(int fePerIngot) {
        // One page is made per WireTier constant. The other arrays are indexed by clamped
        // positions, so they may be shorter.
        CableTier[] cables = CableTier.values();
        WireTier[] wires = WireTier.values();
        ConnectorTier[] connectors = ConnectorTier.values();
        List<ItemStack> machines = new ArrayList<>();
        // The operation count is indexed by tier position and clamped, so any tier past the fourth
        // reuses 19.
        int[] ops = { 2, 4, 9, 19 };
        List<TierPage> pages = new ArrayList<>();
        for (int i = 0; i < wires.length; i++) {
            int tier = i + 1;
            // Machines accumulate: each page lists its own and every lower tier's.
            switch (tier) {
                // Tier 1 starts the shared list with two machines, which every later page also
                // receives.
                case 1 -> { machines.add(AllBlocks.MECHANICAL_PRESS.asStack()); machines.add(AllBlocks.MECHANICAL_SAW.asStack()); }
                case 2 -> { machines.add(AllBlocks.ENCASED_FAN.asStack()); machines.add(AllBlocks.DEPLOYER.asStack()); }
                case 3 -> { machines.add(AllBlocks.MECHANICAL_MIXER.asStack()); machines.add(AllBlocks.SPOUT.asStack()); }
                // The default branch covers tier 4 and any higher tier, so each extra wire tier
                // would add these three machines again.
                default -> { machines.add(ModBlocks.ARC_FURNACE.asStack()); machines.add(AllBlocks.CRUSHING_WHEEL.asStack()); machines.add(AllBlocks.MECHANICAL_CRAFTER.asStack()); }
            }
            // Tier 1 is built from a copper sheet, every later tier from the previous tier's wire.
            ItemStack built = i == 0 ? AllItems.COPPER_SHEET.asStack() : new ItemStack(ModItems.wireItem(wires[i - 1]));
            // List.copyOf snapshots the growing list, so tier 2 keeps its four machines while
            // later tiers add more. Tier 1 gets no connector, tier 2 gets connectors[0], and the
            // arc-furnace value is set only on the tier 4 page.
            pages.add(new TierPage(tier, cables[Math.min(i, cables.length - 1)], wires[i],
                    i == 0 ? null : connectors[Math.min(i - 1, connectors.length - 1)],
                    built, List.copyOf(machines), ops[Math.min(i, ops.length - 1)],
                    tier == 4 ? fePerIngot : 0));
        }
        return pages;
    }

    @Override public RecipeType<TierPage> getRecipeType() { return TYPE; }
    @Override public Component getTitle() { return Component.translatable("create_stats.jei.conductor_ladder"); }
    @Override public int getWidth() { return W; }
    @Override public int getHeight() { return H; }
    @Override public IDrawable getIcon() { return icon; }
    /**
     * The id is unique per tier number, for example conductor_ladder/tier_3.
     */
    @Override public ResourceLocation getRegistryName(TierPage p) { return ResourceLocation.fromNamespaceAndPath("create_stats", "conductor_ladder/tier_" + p.tier()); }

    @Override
    public void setRecipe(IRecipeLayoutBuilder b, TierPage p, IFocusGroup f) {
        // Both values are read once per layout and captured by the tooltip lambdas below, so
        // tooltips show the values from when the page was laid out.
        int base = FeRates.base();
        int spanBlocks = PowerConnectorBE.wireRange();

        b.addSlot(RecipeIngredientRole.OUTPUT, 2, ROW1)
                .setStandardSlotBackground()
                .addItemStack(p.cableStack())
                .addRichTooltipCallback((v, t) -> {
                    t.add(Component.translatable("create_stats.jei.conductor_ladder.tip.cable", FeRates.perTick(p.cable().rate(base))));
                    t.add(Component.translatable("create_stats.jei.conductor_ladder.tip.half"));
                });
        b.addSlot(RecipeIngredientRole.OUTPUT, 2, ROW2)
                .setStandardSlotBackground()
                .addItemStack(p.wireStack())
                .addRichTooltipCallback((v, t) -> {
                    t.add(Component.translatable("create_stats.jei.conductor_ladder.tip.wire", FeRates.perTick(base * p.wire().multiplier()), spanBlocks));
                    t.add(Component.translatable("create_stats.jei.conductor_ladder.tip.built_from", p.builtFrom().getHoverName()));
                    WireTier[] wires = WireTier.values();
                    // The last wire has no next tier, so its tooltip leaves out the upgrade line.
                    if (p.wire().ordinal() + 1 < wires.length) {
                        t.add(Component.translatable("create_stats.jei.conductor_ladder.tip.upgrades",
                                new ItemStack(ModItems.wireItem(wires[p.wire().ordinal() + 1])).getHoverName()));
                    }
                });
        ItemStack con = p.connectorStack();
        // Both checks agree, because connectorStack returns null only when connector is null. The
        // local c gives the lambda a non-null reference.
        if (con != null && p.connector() != null) {
            ConnectorTier c = p.connector();
            b.addSlot(RecipeIngredientRole.OUTPUT, 2, ROW3)
                    .setStandardSlotBackground()
                    .addItemStack(con)
                    .addRichTooltipCallback((v, t) -> {
                        t.add(Component.translatable("create_stats.jei.conductor_ladder.tip.connector", FeRates.perTick(base * c.multiplier()), c.maxLinks()));
                        t.add(Component.translatable("create_stats.jei.conductor_ladder.tip.equals"));
                    });
        }

        // The built-from stack is the page's only input, so looking up that item's uses finds this
        // page.
        b.addSlot(RecipeIngredientRole.INPUT, FROM_SLOT_X, FROM_Y)
                .setStandardSlotBackground()
                .addItemStack(p.builtFrom());
        // The wire is drawn again as the arrow's target without becoming a second output of the
        // page.
        b.addSlot(RecipeIngredientRole.RENDER_ONLY, TO_SLOT_X, FROM_Y)
                .setStandardSlotBackground()
                .addItemStack(p.wireStack());

        // Machines are laid out 18 px apart from x = 2. The tier 4 page holds nine, so the last
        // starts at 2 + 8·18 = 146, inside W = 170.
        int mx = 2;
        for (ItemStack m : p.machines()) {
            b.addSlot(RecipeIngredientRole.CATALYST, mx, MACH_SLOT_Y)
                    .setStandardSlotBackground()
                    .addItemStack(m);
            mx += 18;
        }
    }

    @Override
    public void draw(TierPage p, IRecipeSlotsView v, GuiGraphics g, double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;
        int base = FeRates.base();
        // The accent is looked up directly by tier number, which is why ACCENT keeps an unused
        // slot at index 0.
        int accent = ACCENT[p.tier()];

        // ── Header: tier badge in the tier's color.
        g.fill(2, 2, 2 + CHIP_W, 2 + CHIP_H, accent);
        g.drawString(font, Component.translatable("create_stats.jei.conductor_ladder.tier", p.tier()),
                5, 4, 0xFFFFFFFF, false);
        // Four ticks, filled up to the current tier.
        for (int i = 1; i <= 4; i++) {
            // The ticks start at x 46, 55, 64 and 73. Ticks up to the current tier take their own
            // tier's color and the rest are drawn grey.
            int px = 2 + CHIP_W + 4 + (i - 1) * 9;
            g.fill(px, 6, px + 7, 10, i <= p.tier() ? ACCENT[i] : RUNG_OFF);
        }
        MutableComponent name = Component.translatable("create_stats.jei.conductor_ladder.name." + p.tier());
        // The tier name is right-aligned so it ends 2 px from the right edge.
        g.drawString(font, name, W - 2 - font.width(name), 4, accent, false);

        // ── Cable, wire and connector rows: name · throughput · per-unit note ──
        row(g, font, 0, p.cableStack().getHoverName(),
                FeRates.perTick(p.cable().rate(base)), Component.translatable("create_stats.jei.conductor_ladder.per_block"), accent);
        // Wire throughput is the base rate times the wire's multiplier, the same figure shown in
        // the wire slot's tooltip.
        row(g, font, 1, p.wireStack().getHoverName(),
                FeRates.perTick(base * p.wire().multiplier()), Component.translatable("create_stats.jei.conductor_ladder.per_span"), accent);
        ItemStack con = p.connectorStack();
        if (con != null && p.connector() != null) {
            ConnectorTier c = p.connector();
            row(g, font, 2, con.getHoverName(),
                    FeRates.perTick(base * c.multiplier()), Component.translatable("create_stats.jei.conductor_ladder.links", c.maxLinks()), accent);
        } else {
            // Drawn at the text column used by row() and offset like its rows, so it lines up with
            // the cable and wire text.
            g.drawString(font, Component.translatable("create_stats.jei.conductor_ladder.no_connector"),
                    2 + 16 + 6, ROW3 + 5, INK_DIM, false);
        }

        // ── Built from: previous stock → this tier's wire ──
        g.drawString(font, Component.translatable("create_stats.jei.conductor_ladder.built_from"),
                2, FROM_Y + 5, INK, false);
        // A 10×2 px shaft is drawn from x 86 to 96 at FROM_Y + 8. The arrowhead starts at x 94,
        // and its two pixel diagonals converge one row at a time onto the shaft at x 96.
        int ax = FROM_SLOT_X + 18 + 4;
        g.fill(ax, FROM_Y + 8, ax + 10, FROM_Y + 10, INK);
        int tx = ax + 8;
        for (int i = 0; i < 3; i++) { // arrowhead
            g.fill(tx + i, FROM_Y + 6 + i, tx + i + 1, FROM_Y + 7 + i, INK);
            g.fill(tx + i, FROM_Y + 11 - i, tx + i + 1, FROM_Y + 12 - i, INK);
        }
        // Tier 1 is labelled as raw stock and later tiers name the tier below them, matching the
        // built-from stack chosen in pagesFor.
        g.drawString(font, p.tier() == 1 ? Component.translatable("create_stats.jei.conductor_ladder.raw")
                        : Component.translatable("create_stats.jei.conductor_ladder.from_tier", p.tier() - 1),
                TO_SLOT_X + 18 + 4, FROM_Y + 5, INK_DIM, false);

        g.drawString(font, Component.translatable("create_stats.jei.conductor_ladder.machines"),
                2, MACH_Y, INK, false);

        // ── Footnote: operation count and arc furnace FE per ingot ──
        g.drawString(font, Component.translatable("create_stats.jei.conductor_ladder.ops", p.operations()),
                2, FOOT_Y, INK_DIM, false);
        // The FE line appears only when the value is positive, which only the tier 4 page can
        // have. Every other page shows the no-grid text.
        g.drawString(font, p.arcFePerIngot() > 0
                        ? Component.translatable("create_stats.jei.conductor_ladder.fe", FeRates.amount(p.arcFePerIngot()))
                        : Component.translatable("create_stats.jei.conductor_ladder.no_grid"),
                2, FOOT_Y + FOOT_H, INK_DIM, false);
    }

    /** One row: item name over its throughput on the left, the note right-aligned in the accent color. */
    private static void row(GuiGraphics g, Font font, int i, Component item, String number, Component rate, int accent) {
        // Row i sits at 16 + 19·i, giving 16, 35 and 54 to match ROW1 to ROW3. Text starts at x =
        // 24, past the 16 px item at x 2 plus a 6 px gap.
        int y = ROW1 + i * ROW_H;
        g.drawString(font, item, 2 + 16 + 6, y + 2, INK, false);
        g.drawString(font, number, 2 + 16 + 6, y + 10, INK_DIM, false);
        g.drawString(font, rate, W - 2 - font.width(rate), y + 10, accent, false);
    }
}
