package com.alsator.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import org.junit.jupiter.api.Test;

/** The Home Security Panel's household: owner, members and clearance gates, and who the panel asks for the password. */
class HouseholdRosterTest {

    @Test
    void clearanceGatesTheMembersButNeverTheOwner() {
        SecurityHousehold house = new SecurityHousehold(UUID.randomUUID());
        int[] changes = {0};
        house.onChange(() -> changes[0]++);
        SecurityRoster roster = house.roster();
        UUID owner = UUID.randomUUID();
        UUID guest = UUID.randomUUID();
        roster.setOwner(owner, "Ada");
        assertTrue(roster.add(guest, "Bo"));
        assertTrue(changes[0] > 0, "roster changes reach the household");
        assertTrue(roster.passes(owner, 5));
        assertFalse(roster.passes(guest, 3));
        assertTrue(roster.setLevel(guest, 9));
        assertEquals(Clearance.MAX, roster.levelOf(guest));
        assertTrue(roster.passes(guest, 99), "the gate's floor is clamped too");
        assertFalse(roster.setRole(guest, SecurityRole.OWNER), "ownership moves only through setOwner");
        assertFalse(roster.remove(owner));
        assertEquals(SecurityRole.MEMBER, roster.roleOf(UUID.randomUUID()));

        SecurityRoster copy = new SecurityRoster();
        copy.load(roster.save());
        assertTrue(copy.isOwner(owner));
        assertEquals(Clearance.MAX, copy.levelOf(guest));
    }

    @Test
    void thePanelAsksForThePasswordUnlessOpenTrustedOrAKeyholder() {
        assertEquals(PanelAccess.Entry.OPEN, PanelAccess.demand(false, true, false, 0));
        assertEquals(PanelAccess.Entry.PASSWORD, PanelAccess.demand(true, true, true, 9), "a password gate asks everyone");
        assertEquals(PanelAccess.Entry.OPEN, PanelAccess.demand(true, false, true, 0));
        assertEquals(PanelAccess.Entry.PASSWORD, PanelAccess.demand(true, false, false, 4));
        assertEquals(PanelAccess.Entry.OPEN, PanelAccess.demand(true, false, false, PanelAccess.KEYHOLDER));
    }
}
