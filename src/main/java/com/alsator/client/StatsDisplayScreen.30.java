package com.alsator.client;
import com.alsator.blockentity.AutoTransmissionClutchSettings;
import com.alsator.blockentity.LoadBalancerSettings;
import com.alsator.blockentity.MiniDisplaySettings;
import com.alsator.blockentity.SafetyClutchSettings;
import com.alsator.blockentity.StatsDisplayPanelBE;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    /**
     * Cargo-match verdict for a freight row. A verdict other than NONE puts its short label in the
     * row's top-right corner in place of the entry's usual label. NONE is never drawn, because the
     * caller checks for it first.
     */
    private enum IncomingCargoMatch {
        NONE(""),
        GOOD("GOOD"),
        PARTIAL("PART"),
        WRONG("WRONG");

        private final String label;

        IncomingCargoMatch(String label) {
            this.label = label;
        }
    }
    /**
     * Bounds of the page's content area. This page reads them as the panel rectangle it splits
     * into a list column and a detail column.
     */
    private int graphLeft, graphTop, graphWidth, graphHeight;
    
    /**
     * Text colours: TEXT for selected row names, DIM for unselected or secondary text, ACCENT for
     * headings and highlighted values.
     */
    private int TEXT;
    private int DIM;
    private int ACCENT;
    
    // Factory Controls state
    private String factorySelectedClutchId;
    /**
     * Scroll offset of the control list, counted in whole 22-pixel rows, not pixels. Section
     * headers count as rows too.
     */
    private int factoryClutchScroll;
    /**
     * Click rectangles collected while rows are drawn. It is cleared and rebuilt on every render,
     * so its entries always match the rows currently on screen.
     */
    private final List<FactoryClickTarget> factoryClickTargets;

    /**
     * Renders the Factory Controls tab content.
     */
    private void renderFactoryControlsPage(GuiGraphics graphics, int mouseX, int mouseY) {
        // Clear before drawing so rectangles from the previous frame, such as rows since scrolled
        // away or removed, don't linger.
        factoryClickTargets.clear();
        int pLeft = graphLeft;
        int pTop = graphTop;
        int pWidth = graphWidth;
        int pHeight = graphHeight;

        // Two-column layout: left = control list, right = detail
        int leftMargin = pLeft + 10;
        // Inner width after a 10-pixel margin on each side, shared between the list column, a
        // 10-pixel gap and the detail column.
        int totalInner = pWidth - 20;

        var clutchLinks = getFactoryClutchLinks();
        var flywheelLinks = getFactoryFlywheelLinks();
        var transLinks = getFactoryTransmissionLinks();
        var loadBalancerLinks = getFactoryLoadBalancerLinks();
        var miniDisplayLinks = getFactoryMiniDisplayLinks();
        // Freight rows come from both the manifest links and the train-station links, combined
        // into one entry list.
        var freightEntries = getFactoryFreightEntries(getFactoryManifestLinks(), getFactoryTrainStationLinks());

        // No controls linked at all
        if (clutchLinks.isEmpty() && flywheelLinks.isEmpty() && transLinks.isEmpty() && loadBalancerLinks.isEmpty() && miniDisplayLinks.isEmpty() && freightEntries.isEmpty()) {
            // The title is drawn in the empty case as well, so the page header stays the same
            // whether or not anything is linked.
            graphics.drawString(font, "⚙ Factory Controls", leftMargin, pTop + 4, ACCENT);
            graphics.drawCenteredString(font, "No controls linked", pLeft + pWidth / 2, pTop + pHeight / 2 - 16, DIM);
            graphics.drawCenteredString(font, "Connect a Safety Clutch, Kinetic Flywheel, Auto Variable Clutch, Load Balancer, or Mini Display,", pLeft + pWidth / 2, pTop + pHeight / 2, 0xFF444466);
            graphics.drawCenteredString(font, "or a Train Station / Freight Manifest Clipboard via Display Link", pLeft + pWidth / 2, pTop + pHeight / 2 + 14, 0xFF444466);
            return;
        }

        graphics.drawString(font, "⚙ Factory Controls", leftMargin, pTop + 4, ACCENT);

        // List column
        int listWidth = Math.min(Math.max(140, totalInner / 3), 200);
        // List width is a third of the inner width, clamped to 140–200 pixels. For example,
        // totalInner 400 gives 133, raised to 140; totalInner 900 gives 300, capped at 200.
        int listLeft = leftMargin;
        int listTop = pTop + 18;
        int listHeight = pHeight - 24;
        // Number of whole 22-pixel rows that fit, never below 1. A pHeight of 200 gives listHeight
        // 176 and 8 visible rows.
        int visibleRows = Math.max(1, listHeight / 22);

        // Runs before any row is drawn, so the selected id and scroll offset read by the loops and
        // the detail dispatch below are the values it leaves.
        normalizeFactorySelection(clutchLinks, flywheelLinks, transLinks, loadBalancerLinks, miniDisplayLinks, freightEntries, visibleRows);

        boolean hasClutches = !clutchLinks.isEmpty();
        boolean hasFlywheels = !flywheelLinks.isEmpty();
        boolean hasTransSensors = !transLinks.isEmpty();
        boolean hasLoadBalancers = !loadBalancerLinks.isEmpty();
        boolean hasMiniDisplays = !miniDisplayLinks.isEmpty();
        boolean hasFreight = !freightEntries.isEmpty();

        // List background
        graphics.fill(listLeft, listTop, listLeft + listWidth, listTop + listHeight, 0xFF181818);
        drawGUIBorder(graphics, listLeft, listTop, listWidth, listHeight, 0xFF334466);

        // Render control list (with scroll offset); rows scrolled above the list are skipped
        int rowY = listTop - factoryClutchScroll * 22;
        if (hasClutches) {
            // A header is drawn while any part of its row is visible. Its y is clamped to listTop
            // + 2, so a half-scrolled header stays inside the list.
            if (rowY >= listTop - 22 && rowY < listTop + listHeight) {
                graphics.drawString(font, "⚠ Safety Clutches", listLeft + 4, Math.max(listTop + 2, rowY + 2), ACCENT);
            }
            // The header uses up a row even when it isn't drawn. This keeps the layout the same
            // for every scroll value.
            rowY += 22;
            // The loop stops once rowY reaches the list bottom. After that, later sections fail
            // their own visibility checks and draw nothing.
            for (int i = 0; i < clutchLinks.size() && rowY < listTop + listHeight; i++, rowY += 22) {
                // Rows lying wholly above the list are skipped, but the loop increment still moves
                // rowY down by 22.
                if (rowY + 22 <= listTop) continue;

                StatsDisplayPanelBE.SafetyClutchLink link = clutchLinks.get(i);
                SafetyClutchSettings settings = link.getSettings();
                // One selected id covers every section, not only clutches. Only the row whose id
                // matches is highlighted, and the id's prefix later chooses the detail renderer.
                boolean selected = link.getId().equals(factorySelectedClutchId);
                // The hover span matches the filled row exactly: x from listLeft + 1 up to
                // listLeft + listWidth - 5, and 22 pixels of height.
                boolean hovered = mouseX >= listLeft + 1 && mouseX < listLeft + listWidth - 5 && mouseY >= rowY && mouseY < rowY + 22;
                // Selection takes precedence over hover; otherwise the plain row background is
                // used.
                int rowBg = selected ? 0xFF263F26 : hovered ? 0xFF1B1B73 : 0xFF161616;
                // The fill stops one pixel short of the next row, leaving a one-pixel separator
                // line.
                graphics.fill(listLeft + 1, rowY, listLeft + listWidth - 5, rowY + 22 - 1, rowBg);
                // Status strip, 4 pixels wide, inset 4 pixels top and bottom, coloured by the same
                // inputs as the status text below.
                graphics.fill(listLeft + 4, rowY + 4, listLeft + 8, rowY + 22 - 4, getSafetyClutchStatusColor(settings, link.isTripped(), link.isNetworkRunning()));

                String locLabel = safetyClutchLocationLabel(link.getSourcePos());
                // The name is truncated to listWidth - 50 to leave room for the right-aligned
                // percentage on the same line.
                graphics.drawString(font, truncate(locLabel, listWidth - 50), listLeft + 12, rowY + 3, selected ? TEXT : DIM);
                String stressLabel = String.format("%.0f%%", link.getStressPercent());
                // Right-aligned: the label's own width is subtracted so its right edge sits 10
                // pixels inside the list edge.
                graphics.drawString(font, stressLabel, listLeft + listWidth - font.width(stressLabel) - 10, rowY + 3, selected ? ACCENT : DIM);

                String stLabel = getSafetyClutchStatusLabel(settings, link.isTripped(), link.isNetworkRunning());
                graphics.drawString(font, stLabel, listLeft + 12, rowY + 13, getSafetyClutchStatusColor(settings, link.isTripped(), link.isNetworkRunning()));
                // The click target is listWidth - 6 by 21 pixels, the same rectangle as the row
                // fill, so clicks match what is drawn.
                addFactoryClickTarget(FactoryClickAction.SELECT_CLUTCH, listLeft + 1, rowY, listWidth - 6, 21, link.getId());
            }
        }

        // Render flywheel bank rows
        if (hasFlywheels) {
            if (rowY >= listTop - 22 && rowY < listTop + listHeight) {
                graphics.drawString(font, "🕋 Flywheel Banks", listLeft + 4, Math.max(listTop + 2, rowY + 2), ACCENT);
            }
            rowY += 22;
            for (int i = 0; i < flywheelLinks.size() && rowY < listTop + listHeight; i++, rowY += 22) {
                if (rowY + 22 <= listTop) continue;

                var link = flywheelLinks.get(i);
                boolean selected = link.getId().equals(factorySelectedClutchId);
                boolean hovered = mouseX >= listLeft + 1 && mouseX < listLeft + listWidth - 5 && mouseY >= rowY && mouseY < rowY + 22;
                int rowBg = selected ? 0xFF263F26 : hovered ? 0xFF1B1B73 : 0xFF161616;
                graphics.fill(listLeft + 1, rowY, listLeft + listWidth - 5, rowY + 22 - 1, rowBg);
                graphics.fill(listLeft + 4, rowY + 4, listLeft + 8, rowY + 22 - 4, getFlywheelStatusColor(link));

                // Flywheel rows reuse the safety-clutch location formatter for their position
                // label.
                String locLabel = safetyClutchLocationLabel(link.getSourcePos());
                graphics.drawString(font, truncate(locLabel, listWidth - 50), listLeft + 12, rowY + 3, selected ? TEXT : DIM);
                String chargeLabel = String.format("%.0f%%", link.getChargePercent());
                graphics.drawString(font, chargeLabel, listLeft + listWidth - font.width(chargeLabel) - 10, rowY + 3, selected ? ACCENT : DIM);
                graphics.drawString(font, getFlywheelStatusLabel(link), listLeft + 12, rowY + 13, getFlywheelStatusColor(link));
                addFactoryClickTarget(FactoryClickAction.SELECT_FLYWHEEL, listLeft + 1, rowY, listWidth - 6, 21, link.getId());
            }
        }

        // Render transmission clutch rows
        if (hasTransSensors) {
            if (rowY >= listTop - 22 && rowY < listTop + listHeight) {
                graphics.drawString(font, "⚙ Auto Variable", listLeft + 4, Math.max(listTop + 2, rowY + 2), ACCENT);
            }
            rowY += 22;
            for (int i = 0; i < transLinks.size() && rowY < listTop + listHeight; i++, rowY += 22) {
                if (rowY + 22 <= listTop) continue;

                var link = transLinks.get(i);
                AutoTransmissionClutchSettings settings = link.getSettings();
                boolean selected = link.getId().equals(factorySelectedClutchId);
                boolean hovered = mouseX >= listLeft + 1 && mouseX < listLeft + listWidth - 5 && mouseY >= rowY && mouseY < rowY + 22;
                int rowBg = selected ? 0xFF263F26 : hovered ? 0xFF1B1B73 : 0xFF161616;
                graphics.fill(listLeft + 1, rowY, listLeft + listWidth - 5, rowY + 22 - 1, rowBg);

                graphics.fill(listLeft + 4, rowY + 4, listLeft + 8, rowY + 22 - 4, getTransmissionStatusColor(settings, link.getAlarmState(), link.isNetworkRunning(), link.getCurrentModifier()));
                String locLabel = safetyClutchLocationLabel(link.getSourcePos());
                graphics.drawString(font, truncate(locLabel, listWidth - 50), listLeft + 12, rowY + 3, selected ? TEXT : DIM);
                // The modifier is a fraction; 0.75 is shown as "75%".
                String speedLabel = String.format("%.0f%%", link.getCurrentModifier() * 100.0F);
                graphics.drawString(font, speedLabel, listLeft + listWidth - font.width(speedLabel) - 10, rowY + 3, selected ? ACCENT : DIM);
                graphics.drawString(font, getTransmissionStatusLabel(settings, link.getAlarmState(), link.isNetworkRunning(), link.getCurrentModifier()), listLeft + 12, rowY + 13, getTransmissionStatusColor(settings, link.getAlarmState(), link.isNetworkRunning(), link.getCurrentModifier()));
                addFactoryClickTarget(FactoryClickAction.SELECT_TRANSMISSION, listLeft + 1, rowY, listWidth - 6, 21, link.getId());
            }
        }

        if (hasLoadBalancers) {
            if (rowY >= listTop - 22 && rowY < listTop + listHeight) {
                graphics.drawString(font, "⇄ Load Balancers", listLeft + 4, Math.max(listTop + 2, rowY + 2), ACCENT);
            }
            rowY += 22;
            for (int i = 0; i < loadBalancerLinks.size() && rowY < listTop + listHeight; i++, rowY += 22) {
                if (rowY + 22 <= listTop) continue;

                var link = loadBalancerLinks.get(i);
                LoadBalancerSettings settings = link.getSettings();
                boolean selected = link.getId().equals(factorySelectedClutchId);
                boolean hovered = mouseX >= listLeft + 1 && mouseX < listLeft + listWidth - 5 && mouseY >= rowY && mouseY < rowY + 22;
                int rowBg = selected ? 0xFF263F26 : hovered ? 0xFF1B1B73 : 0xFF161616;
                // A balancer counts as limited when either side's modifier is more than 0.01 away
                // from 1.0. For example, 0.98 is limited, while 0.995 is not.
                boolean limited = Math.abs(link.getCurrentModifierLeft() - 1.0F) > 0.01F
                    || Math.abs(link.getCurrentModifierRight() - 1.0F) > 0.01F;
                graphics.fill(listLeft + 1, rowY, listLeft + listWidth - 5, rowY + 22 - 1, rowBg);
                graphics.fill(listLeft + 4, rowY + 4, listLeft + 8, rowY + 22 - 4,
                    getLoadBalancerStatusColor(settings, link.getTopologyStatus(), link.isNetworkRunning(), limited));

                String bLocLabel = safetyClutchLocationLabel(link.getSourcePos());
                // The truncation here is 6 pixels tighter than in other sections, because the
                // share label is wider than a percentage.
                graphics.drawString(font, truncate(bLocLabel, listWidth - 56), listLeft + 12, rowY + 3, selected ? TEXT : DIM);
                // Both shares are rounded to whole numbers; 60.0 and 40.0 are shown as "60/40".
                String bShare = String.format("%.0f/%.0f", settings.getLeftSharePct(), settings.getRightSharePct());
                graphics.drawString(font, bShare, listLeft + listWidth - font.width(bShare) - 10, rowY + 3, selected ? ACCENT : DIM);
                graphics.drawString(font, getLoadBalancerStatusLabel(settings, link.getTopologyStatus(), link.isNetworkRunning(), limited),
                    listLeft + 12, rowY + 13, getLoadBalancerStatusColor(settings, link.getTopologyStatus(), link.isNetworkRunning(), limited));
                addFactoryClickTarget(FactoryClickAction.SELECT_LOAD_BALANCER, listLeft + 1, rowY, listWidth - 6, 21, link.getId());
            }
        }

        if (hasMiniDisplays) {
            if (rowY >= listTop - 22 && rowY < listTop + listHeight) {
                graphics.drawString(font, "◫ Stats Links", listLeft + 4, Math.max(listTop + 2, rowY + 2), ACCENT);
            }
            rowY += 22;
            for (int i = 0; i < miniDisplayLinks.size() && rowY < listTop + listHeight; i++, rowY += 22) {
                if (rowY + 22 <= listTop) continue;

                var link = miniDisplayLinks.get(i);
                MiniDisplaySettings settings = link.getSettings();
                boolean selected = link.getId().equals(factorySelectedClutchId);
                boolean hovered = mouseX >= listLeft + 1 && mouseX < listLeft + listWidth - 5 && mouseY >= rowY && mouseY < rowY + 22;
                int rowBg = selected ? 0xFF263F26 : hovered ? 0xFF1B1B73 : 0xFF161616;
                int miniColor = getMiniDisplayStatusColor(link.getDisplayState());
                // The tag shows whether the display takes its data from a linked source or a local
                // one; any mode other than LINKED is shown as LOCAL.
                String mTag = settings.getSourceMode() == MiniDisplaySettings.SourceMode.LINKED ? "LINK" : "LOCAL";
                graphics.fill(listLeft + 1, rowY, listLeft + listWidth - 5, rowY + 22 - 1, rowBg);
                graphics.fill(listLeft + 4, rowY + 4, listLeft + 8, rowY + 22 - 4, miniColor);

                String mLoc = safetyClutchLocationLabel(link.getSourcePos());
                // The name width shrinks by the tag's width but never drops below 48 pixels, so a
                // narrow list still shows part of the name.
                graphics.drawString(font, truncate(mLoc, Math.max(48, listWidth - font.width(mTag) - 24)), listLeft + 12, rowY + 3, selected ? TEXT : DIM);
                graphics.drawString(font, mTag, listLeft + listWidth - font.width(mTag) - 10, rowY + 3, selected ? ACCENT : DIM);
                // The second line uses the same status colour as the strip, truncated to nearly
                // the full row width.
                graphics.drawString(font, truncate(getMiniDisplayListSummary(link), listWidth - 22), listLeft + 12, rowY + 13, miniColor);
                addFactoryClickTarget(FactoryClickAction.SELECT_MINI_DISPLAY, listLeft + 1, rowY, listWidth - 6, 21, link.getId());
            }
        }

        if (hasFreight) {
            if (rowY >= listTop - 22 && rowY < listTop + listHeight) {
                graphics.drawString(font, "🚂 Freight", listLeft + 4, Math.max(listTop + 2, rowY + 2), ACCENT);
            }
            rowY += 22;
            for (int i = 0; i < freightEntries.size() && rowY < listTop + listHeight; i++, rowY += 22) {
                if (rowY + 22 <= listTop) continue;

                var entry = freightEntries.get(i);
                boolean selected = entry.id.equals(factorySelectedClutchId);
                boolean hovered = mouseX >= listLeft + 1 && mouseX < listLeft + listWidth - 5 && mouseY >= rowY && mouseY < rowY + 22;
                int rowBg = selected ? 0xFF263F26 : hovered ? 0xFF1B1B73 : 0xFF161616;
                int statusColor = getFactoryFreightStatusColor(entry);
                IncomingCargoMatch cargoMatch = getIncomingCargoMatch(entry);
                // A cargo-match verdict replaces the entry's normal top-right label; with NONE,
                // the entry's own label is used.
                String topRight = cargoMatch != IncomingCargoMatch.NONE ? cargoMatch.label : getFactoryFreightTopRightLabel(entry);
                // Verdict labels get their own colour; normal labels follow the
                // selected/unselected accent rule used by other sections.
                int topRightColor = cargoMatch != IncomingCargoMatch.NONE
                    ? getIncomingCargoMatchColor(cargoMatch)
                    : (selected ? ACCENT : DIM);
                graphics.fill(listLeft + 1, rowY, listLeft + listWidth - 5, rowY + 22 - 1, rowBg);
                graphics.fill(listLeft + 4, rowY + 4, listLeft + 8, rowY + 22 - 4, statusColor);

                // The name is truncated against the top-right label's actual width, with a
                // 48-pixel minimum, so the two don't overlap.
                graphics.drawString(font, truncate(entry.getDisplayName(), Math.max(48, listWidth - font.width(topRight) - 26)), listLeft + 12, rowY + 3, selected ? TEXT : DIM);
                graphics.drawString(font, topRight, listLeft + listWidth - font.width(topRight) - 10, rowY + 3, topRightColor);
                graphics.drawString(font, truncate(getFactoryFreightStatusText(entry), listWidth - 22), listLeft + 12, rowY + 13, statusColor);
                addFactoryClickTarget(FactoryClickAction.SELECT_FREIGHT, listLeft + 1, rowY, listWidth - 6, 21, entry.id);
            }
        }

        // Detail column
        int detailLeft = listLeft + listWidth + 10;
        // The detail column gets the width left after the list and a 10-pixel gap. For example,
        // pWidth 240 gives totalInner 220, listWidth 140 and detailWidth 70.
        int detailWidth = totalInner - listWidth - 10;
        // Below 80 pixels the detail panel is dropped entirely. The list and its click targets are
        // already drawn by this point, so rows can still be selected.
        if (detailWidth < 80) return; // too small
        int detailTop = listTop;
        int detailHeight = listHeight;
        graphics.fill(detailLeft, detailTop, detailLeft + detailWidth, detailTop + detailHeight, 0xFF181818);
        drawGUIBorder(graphics, detailLeft, detailTop, detailWidth, detailHeight, 0xFF334466);

        // The detail renderer is chosen by the selected id's prefix, and each renderer gets only
        // its own section's list. Any id without a known prefix falls through to the safety-clutch
        // detail.
        if (factorySelectedClutchId.startsWith("flywheel_")) {
            renderKineticFlywheelDetail(graphics, mouseX, mouseY, detailLeft, detailTop, detailWidth, detailHeight, flywheelLinks);
        } else if (factorySelectedClutchId.startsWith("trans_")) {
            renderTransmissionDetail(graphics, mouseX, mouseY, detailLeft, detailTop, detailWidth, detailHeight, transLinks);
        } else if (factorySelectedClutchId.startsWith("bal_")) {
            renderLoadBalancerDetail(graphics, mouseX, mouseY, detailLeft, detailTop, detailWidth, detailHeight, loadBalancerLinks);
        } else if (factorySelectedClutchId.startsWith("mini_")) {
            renderMiniDisplayDetail(graphics, mouseX, mouseY, detailLeft, detailTop, detailWidth, detailHeight, miniDisplayLinks);
        } else if (factorySelectedClutchId.startsWith("freight:")) {
            renderFactoryFreightDetail(graphics, mouseX, mouseY, detailLeft, detailTop, detailWidth, detailHeight, freightEntries);
        } else {
            renderSafetyClutchDetail(graphics, mouseX, mouseY, detailLeft, detailTop, detailWidth, detailHeight, clutchLinks);
        }
    }

}
