/*
 * Holds a connector's measured figures and derives from them its rated rate, capacity, wiring
 * ceiling and whether power passes through it. appendTo() builds the goggle lines: it computes
 * capacity once, then adds title, flow, capacity, limiter and wire lines and bridge notes. It ends
 * with either the detailed lines or a prompt for more, depending on sneaking.
 */
package com.alsator.power;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * What a connector says of itself to the goggles. The measurements are gathered elsewhere and handed
 * over; everything that follows from them lives here.
 *
 * @param carried        what it is carrying right now
 * @param bridges        how many of its wires reach another mod's network
 * @param sendOnly       how many of {@code bridges} belong to a New Age network, which cannot be drawn from
 * @param buffer         energy held in its buffer
 * @param bufferCapacity size of its buffer
 */
public record ConnectorReadout(
        String name,
        ConnectorTier tier,
        int base,
        List<WireTier> spans,
        int cableFeed,
        int carried,
        int blockFlow,
        boolean servesBlock,
        int branchCeiling,
        int bridges,
        int sendOnly,
        int buffer,
        int bufferCapacity) {

    /** The base rate scaled by the connector's grade. */
    public int rated() {
        // Base 100 on an ADVANCED connector gives 400.
        return base * tier.multiplier();
    }

    public int capacity() {
        return FeRates.connectorThroughput(base, tier, spans, cableFeed);
    }

    /** What the attached cable and wires can carry together. */
    public int wiring() {
        // The sum starts from the cable feed floored at zero, then adds base times each span's
        // multiplier through FeRates.plus, with a null span counted as COPPER.
        int ceiling = Math.max(0, cableFeed);
        for (WireTier span : spans)
            ceiling = FeRates.plus(ceiling, base * (span == null ? WireTier.COPPER : span).multiplier());
        return ceiling;
    }

    /** Whether power moves through this connector rather than only into or out of its block. */
    public boolean passesThrough() {
        // A connector serving no block always passes through. One serving a block passes through
        // only when it carries more than its block's flow in either direction: carrying 500
        // against a flow of -300 passes, and carrying 300 does not.
        return !servesBlock || carried > Math.abs(blockFlow);
    }

    /** The lines the goggles show for it; the detailed ones only when sneaking. */
    public void appendTo(List<Component> lines, boolean sneaking) {
        int capacity = capacity();
        lines.add(FeGoggle.title(name));

        if (passesThrough()) lines.add(FeGoggle.carrying(carried, capacity));
        if (servesBlock) {
            // Idle is said plainly only when power also passes through. When the block is the
            // whole flow, its transfer is shown even at zero.
            if (passesThrough() && blockFlow == 0) lines.add(FeGoggle.dim("Its block: idle"));
            else lines.add(FeGoggle.transfer(blockFlow));
        }
        lines.add(FeGoggle.capacity(capacity));

        // The ceiling is compared unclamped, but a negative ceiling is printed as 0.
        if (branchCeiling < capacity)
            lines.add(FeGoggle.warn(String.format(Locale.ROOT,
                    "Branch held to %,d FE/t by an inline limiter", Math.max(0, branchCeiling))));

        lines.add(FeGoggle.dim(wiresLine()));

        if (bridges > 0)
            lines.add(FeGoggle.dim(String.format(Locale.ROOT,
                    "%d bridging to another mod's network", bridges)));

        if (sendOnly > 0) {
            // When every bridge is send-only the general sentence is used; otherwise the send-only
            // count is named.
            lines.add(FeGoggle.dim(sendOnly == bridges
                    ? "Send only: a New Age network cannot be drawn from"
                    : String.format(Locale.ROOT, "%d of them send only, to New Age", sendOnly)));
            lines.add(FeGoggle.dim("To take their power, bolt their connector to a terminal of ours"));
        }

        if (sneaking) {
            int wires = wiring();
            // This groups as (no spans and no cable) or (wiring at least the rated value). The
            // plain grade line appears when nothing holds the grade back; otherwise both figures
            // are shown.
            if (spans.isEmpty() && cableFeed <= 0 || wires >= rated())
                lines.add(FeGoggle.dim(String.format(Locale.ROOT, "Rated %,d FE/t, its grade", rated())));
            else
                lines.add(FeGoggle.dim(String.format(Locale.ROOT, "Rated %,d FE/t; its wiring carries %,d",
                        rated(), wires)));
            if (cableFeed > 0)
                lines.add(FeGoggle.dim(String.format(Locale.ROOT, "Cable touching it: %,d FE/t", cableFeed)));
            if (!servesBlock)
                lines.add(FeGoggle.dim("Its block takes no power"));
            lines.add(FeGoggle.amount("Buffer", buffer, bufferCapacity));
        } else {
            lines.add(FeGoggle.more());
        }
    }

    public String wiresLine() {
        if (spans.isEmpty()) {
            if (cableFeed > 0) return "No wires, on a cable";
            return servesBlock ? "No wires, serving the block it is on" : "No wires, no cable, and its block takes no power";
        }
        Map<WireTier, Integer> laid = new EnumMap<>(WireTier.class);
        // EnumMap iterates in declaration order, so kinds are listed in WireTier order whatever
        // order they were laid in. Null spans count as COPPER, as in wiring().
        for (WireTier span : spans)
            laid.merge(span == null ? WireTier.COPPER : span, 1, Integer::sum);
        // A POWER connector with three spans starts "3 of 4 wires: ", followed by the per-kind
        // counts.
        StringBuilder line = new StringBuilder(String.format(Locale.ROOT,
                "%d of %d wire%s: ", spans.size(), tier.maxLinks(), tier.maxLinks() == 1 ? "" : "s"));
        boolean first = true;
        for (Map.Entry<WireTier, Integer> entry : laid.entrySet()) {
            if (!first) line.append(", ");
            first = false;
            line.append(entry.getValue()).append(' ').append(entry.getKey().getDisplayName());
        }
        return line.toString();
    }
}
