/*
 * Adds the locker-specific part of the device panel: a capacity readout taken from the client-side
 * locker block entity and a code section that runs an inline four-digit entry field. Clicking a
 * locker's code toggle calls begin, which records that locker's position in setting and opens the
 * field; only the row whose position matches setting then draws the field. Committing goes through
 * commitCode, which checks the text with LockerCode, sends it through the context and closes the
 * field, while a malformed entry keeps it open with a stricter hint. Personal lockers skip
 * clearance and never get a code field here. Any relayout cancels an edit in progress.
 */
package com.alsator.gui.security;

import com.alsator.blockentity.SecurityLockerBE;
import com.alsator.network.SecuritySyncPacket;
import com.alsator.power.SecurityDevice;
import com.alsator.security.LockerCode;
import com.alsator.security.LockerMode;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.TextField;
import com.alsator.upgrade.UpgradeKind;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Lockers: the capacity and the code of every locker.
 *
 * <p>A personal locker's code cannot be set from this panel; only its holder
 * sets it, at the block.
 */
@OnlyIn(Dist.CLIENT)
public final class LockersView extends DevicesView
{
    /**
     * The single shared entry field; pressing enter calls commitCode with the typed text.
     */
    private final TextField   code = new TextField(this::commitCode)
        .palette(-591113, -15787500, -9996691,
            -1905947, -12947808).textScale(1.0F).placeholder("....");

    /** The locker being given a code in the field, or {@code null}. */
    private BlockPos setting;
    /**
     * True after the last commit failed the format check; it only switches the hint text and is
     * cleared by begin and cancel.
     */
    private boolean  malformed;

    public LockersView(SecurityContext ctx)
    {
        super(ctx, SecurityDevice.DeviceClass.LOCKER);
        // The field stays hidden until a locker's toggle is clicked.
        code.setVisible(false);
    }

    @Override
    protected String passLabel(){return " can open";}

    @Override
    protected boolean usesClearance(SecuritySyncPacket.Row r){return !modeOf(r).personal();}

    @Override
    protected String noClearanceLine(SecuritySyncPacket.Row r)
    {
        // When the locker is not loaded on the client the holder is empty and the line starts with
        // just "Personal."
        String who = holderOf(r);
        return "Personal" + (who.isEmpty() ? "" : ", " + who + "'s") +
            ". It opens for them alone while it is on this network, and asks everybody else for its code. Clearance decides nothing here.";
    }

    @Override
    public void layout(Rect area)
    {
        super.layout(area);
        // A relayout drops a half-typed code, hides the field and forgets the locker being edited.
        cancel();
    }

    @Override
    public void update(float dt)
    {
        super.update(dt);
        // The field is passed frame time along with the rest of the view.
        code.update(dt);
    }

    @Override
    protected float drawExtras(PanelSurface s, Rect a, SecuritySyncPacket.Row r, float y, float mx, float my)
    {
        if(ctx.houseSealed() && !modeOf(r).personal())
            y = note(s, a, y, "AWAY+ is on. The code is the only way into this locker, the owner included. A locker with no code set still runs on clearance, because a box nobody can be asked for a code is a box nobody could open again.") + 8F;

        y = drawUpgrades(s, a, r, y, mx, my);

        SecurityTheme.head(s, a.x, y, "CODE");
        y += Text.lineHeight(0.6666667F) + 4F;

        // Personal lockers get a disabled toggle with a no-op action and return early, so the code
        // field can never open for them.
        if(modeOf(r).personal())
        {
            toggleRow(s, new Rect(a.x, y, a.w, 20F), "A code is set", "PERSONAL", true, false, mx, my, () -> {});
            y = note(s, a, y + 24F,
                "Only its holder can set this locker's code, at the block, and only they open it without typing one. This panel cannot write a code onto it: an admin who could would be able to open it a moment later.") + 8F;
            return note(s, a, y, "Losing power, or losing this panel, puts it on the code for everybody, its holder included. AWAY+ does not touch a personal locker: sealing the house is the household deciding something, and this is the one box it does not decide about.") + 12F;
        }

        // With edit rights the badge always reads CHANGE; without them it reports SET or NONE and
        // the toggle cannot be clicked.
        boolean have = ctx.mayEditDevices();
        // Only the row being edited shows the field; with setting null this is always false.
        if(r.pos().equals(setting))
        {
            Rect field = new Rect(a.x, y, a.w, 20F);
            // Bounds are set on every draw because the row's y depends on everything drawn above
            // it.
            code.setBounds(field);
            code.setVisible(true);
            code.draw(s);
            return note(s, a, y + 24F, malformed
                ? "Four digits, nothing else. Leave it empty and press enter to remove the code."
                : "Type four digits and press enter. Empty removes the code.") + 12F;
        }
        else
        {
            // A locker that is not loaded client-side counts as having no code.
            boolean set = hasCode(r);
            toggleRow(s, new Rect(a.x, y, a.w, 20F), set ? "A code is set" : "No code set",
                have ? "CHANGE" : set ? "SET" : "NONE", set, have, mx, my, () -> begin(r));
            y = note(s, a, y + 24F, set
                ? "Anybody who knows the code opens this locker, whatever the roster says. The panel never shows a code back, so a forgotten one is replaced rather than read."
                : "With no code, clearance is the only way in. Set one to let somebody in who is not on the roster.");
        }
        // Reached only when the field is not open, since the editing branch returns above.
        y = note(s, a, y + 8F, "Three wrong codes in a row shut that locker's keypad for a minute and report tamper here. Losing power, or losing this panel, shuts the locker on the spot and puts it on the code for everyone, the owner included, and it keeps asking after the power is back until somebody types it. Setting a code here clears that too.");
        return y + 12F;
    }

    /**
     * Reports what is in the locker's upgrade rack. Upgrades are only changed
     * at the locker itself, so nothing here can be clicked.
     */
    private float drawUpgrades(PanelSurface s, Rect a, SecuritySyncPacket.Row r, float y, float mx, float my)
    {
        SecurityTheme.head(s, a.x, y, "CAPACITY");
        y += Text.lineHeight(0.6666667F) + 4F;

        // A null locker means its block entity is not available on the client, reported as out of
        // range.
        SecurityLockerBE box = lockerAt(r);
        if(box == null)
            return note(s, a, y, "Out of range from here. Stand nearer this locker to read its capacity.") + 12F;
        if(!box.reportsUpgrades())
            return note(s, a, y, "A personal locker does not report its capacity to the house. Its holder can see it on the box.") + 12F;

        int slots = box.upgradeCount(UpgradeKind.SLOTS);
        int stacks = box.upgradeCount(UpgradeKind.STACK);

        // Capacity is rows times nine slots, so three rows show "27 slots"; the toggle only shows
        // state and is never clickable.
        toggleRow(s, new Rect(a.x, y, a.w, 20F), box.rows() * 9 + " slots, " + box.stackCap() + " to a stack",
            installedBadge(slots, stacks), slots + stacks > 0, false, mx, my, () -> {});
        y = note(s, a, y + 24F, slots + stacks == 0
            ? "No upgrades installed. A locker takes three, in the rack on the right of its grid: Slot Upgrades make it taller and Stack Upgrades make each slot deeper."
            : describeRack(slots, stacks) + " Upgrades are installed and removed at the locker itself, behind its lock. One cannot be taken out while the box is too full for the smaller size, which is refused rather than spilled.");
        return y + 12F;
    }

    private static String installedBadge(int slots, int stacks)
    {
        // Two slot upgrades and one stack upgrade give "2 + 1".
        return slots + stacks == 0 ? "NONE" : slots + " + " + stacks;
    }

    /**
     * Called only when at least one upgrade is present: 2 and 1 give "2 Slot Upgrades and 1 Stack
     * Upgrade installed.", while 0 and 1 give "1 Stack Upgrade installed."
     */
    private static String describeRack(int slots, int stacks)
    {
        StringBuilder s = new StringBuilder();
        if(slots > 0) s.append(slots).append(slots == 1 ? " Slot Upgrade" : " Slot Upgrades");
        if(stacks > 0)
        {
            if(s.length() > 0) s.append(" and ");
            s.append(stacks).append(stacks == 1 ? " Stack Upgrade" : " Stack Upgrades");
        }
        return s.append(" installed.").toString();
    }

    private boolean hasCode(SecuritySyncPacket.Row r)
    {
        SecurityLockerBE be = lockerAt(r);
        return be != null && be.hasCode();
    }

    private LockerMode modeOf(SecuritySyncPacket.Row r)
    {
        SecurityLockerBE be = lockerAt(r);
        // Unloaded lockers report UNSET rather than null, so callers can call personal() on the
        // result directly.
        return be == null ? LockerMode.UNSET : be.mode();
    }

    private String holderOf(SecuritySyncPacket.Row r)
    {
        SecurityLockerBE be = lockerAt(r);
        return be == null ? "" : be.holderName();
    }

    @Nullable
    private SecurityLockerBE lockerAt(SecuritySyncPacket.Row r)
    {
        ClientLevel level = Minecraft.getInstance().level;
        // The pattern match fails for a null or non-locker block entity, so this returns null when
        // no level is loaded or the position holds something else.
        return level != null && level.getBlockEntity(r.pos()) instanceof SecurityLockerBE be ? be : null;
    }

    private void begin(SecuritySyncPacket.Row r)
    {
        setting = r.pos();
        malformed = false;
        code.begin("");
        code.setVisible(true);
    }

    private void cancel()
    {
        code.cancel();
        code.setVisible(false);
        setting = null;
        malformed = false;
    }

    /**
     * Rechecks edit rights at commit time, so a permission lost while typing abandons the edit
     * instead of sending it.
     */
    private void commitCode(String text)
    {
        if(setting == null || !ctx.mayEditDevices()){cancel(); return;}
        // Null and whitespace count as empty, which is sent as a request to remove the code.
        String typed = text == null ? "" : text.trim();
        if(!typed.isEmpty() && !LockerCode.wellFormed(typed))
        {
            malformed = true;
            // A malformed code keeps setting unchanged and restarts the field empty on the same
            // locker.
            code.begin("");
            return;
        }
        ctx.setLockerCode(setting, typed);
        cancel();
    }

    @Override
    public boolean click(double mx, double my)
    {
        // A click inside the open field goes to it; a click anywhere else while editing commits
        // the typed text and is swallowed.
        if(code.visible() && code.mouseDown(mx, my, 0)) return true;
        if(code.editing()){code.commit(); return true;}
        return super.click(mx, my);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods)
    {
        // The field sees keys and characters first and the view only gets those it leaves
        // unhandled.
        return code.keyPressed(key, scan, mods) || super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean charTyped(char ch, int mods)
    {
        return code.charTyped(ch, mods) || super.charTyped(ch, mods);
    }

    /**
     * Wraps the text to the area width, adding one line height plus 1 per wrapped line, and
     * returns the y under the last line.
     */
    private float note(PanelSurface s, Rect a, float y, String text)
    {
        for(String line: Text.wrap(s, text, a.w, 0.6666667F))
        {
            s.text(line, a.x, y, -9996691, 0.6666667F);
            y += Text.lineHeight(0.6666667F) + 1;
        }
        return y;
    }
}
