/*
 * Defines what the coil may arc at under each house security state. Each Rule packs into 6 bits:
 * three flags and a members-below threshold kept at 0 or 2..5 so it fits 3 bits. A Grid holds one
 * rule per HouseState in a single int, addressed by ordinal. Edit codes carry one state and one
 * rule together. allows() checks a target and the player's resolved Person against a rule. Policy
 * routes a check either to the coil's own mode through CoilTargets or to a governing house rule.
 */
package com.alsator.stormcoil;

import com.alsator.security.SecurityMode;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Which targets the coil arcs at in each house security state, and how a
 * player's standing decides whether they are one of them.
 */
public final class CoilRules {

	/** Members-below off. */
	public static final int NO_MEMBERS = 0;
	/** Lowest members-below threshold. */
	public static final int MIN_BELOW = 2;
	/**
	 * Fits the 3 bits Rule.pack gives the threshold.
	 */
	public static final int MAX_BELOW = 5;

	private CoilRules() {}

	/** House security states a rule can be set for; LOCKDOWN overrides the security mode. */
	public enum HouseState {
		HOME("home"),
		AWAY("away"),
		CUSTOM("custom"),
		AWAY_PLUS("away_plus"),
		LOCKDOWN("lockdown");

		/**
		 * Ordinals are Grid slot numbers and edit-code states, so reordering constants changes
		 * what existing packed values mean.
		 */
		private static final HouseState[] ORDER = values();

		private final String key;

		HouseState(String key) {
			this.key = key;
		}

		/** Stable lowercase key. */
		public String key() {
			return key;
		}

		/** Plain-text spelling for chat/UI; {@link #AWAY_PLUS} is "AWAY+". */
		public String plain() {
			return this == AWAY_PLUS ? "AWAY+" : name();
		}

		/** Lockdown wins over the security mode; a null mode reads as HOME. */
		public static HouseState of(@Nullable SecurityMode mode, boolean lockdown) {
			if (lockdown) return LOCKDOWN;
			if (mode == null) return HOME;
			return switch (mode) {
				case HOME -> HOME;
				case AWAY -> AWAY;
				case CUSTOM -> CUSTOM;
				case AWAY_PLUS -> AWAY_PLUS;
			};
		}

		/** Out-of-range ordinals give HOME. */
		public static HouseState byOrdinal(int ordinal) {
			// Any ordinal outside 0..4 gives HOME.
			return ordinal >= 0 && ordinal < ORDER.length ? ORDER[ordinal] : HOME;
		}

		public static HouseState[] all() {
			// Returns the same cached array on every call.
			return ORDER;
		}
	}

	/** A player's standing with the coil's owner. */
	public enum Standing {
		/** Not a player; never arced as one. */
		NOT_A_PLAYER,
		/** Not a member. */
		STRANGER,
		/** A member; {@link Person#level()} says how far up. */
		MEMBER,
		/** Holds a key; never arced. */
		KEYHOLDER,
		/** Standing could not be resolved; never arced. */
		UNKNOWN
	}

	/** A resolved standing: facts only, never names. */
	public record Person(Standing standing, int level) {
		public static final Person NOT_A_PLAYER = new Person(Standing.NOT_A_PLAYER, 0);
		public static final Person STRANGER = new Person(Standing.STRANGER, 0);
		public static final Person KEYHOLDER = new Person(Standing.KEYHOLDER, 0);
		public static final Person UNKNOWN = new Person(Standing.UNKNOWN, 0);

		public Person {
			// A null standing becomes UNKNOWN, which is never arced at.
			standing = standing == null ? Standing.UNKNOWN : standing;
		}

		public static Person member(int level) { return new Person(Standing.MEMBER, level); }
	}

	/**
	 * One house state's rule: arc at hostile mobs, transform mobs, arc at
	 * strangers, and arc at members whose level is below
	 * {@link #membersBelow} (0 = off, otherwise 2–5).
	 */
	public record Rule(boolean hostile, boolean transform, boolean strangers, int membersBelow) {

		public static final Rule NOTHING = new Rule(false, false, false, NO_MEMBERS);

		public Rule {
			// Every construction normalises the threshold, so 1 becomes 0 and 9 becomes 5.
			membersBelow = normaliseBelow(membersBelow);
		}

		/** Whether the rule arcs at anything at all. */
		public boolean arcsAtAnything() {
			return hostile || transform || arcsAtPlayers();
		}

		public boolean arcsAtPlayers() {
			return strangers || membersBelow != NO_MEMBERS;
		}

		public Rule withHostile(boolean value) {
			return new Rule(value, transform, strangers, membersBelow);
		}

		public Rule withTransform(boolean value) {
			return new Rule(hostile, value, strangers, membersBelow);
		}

		public Rule withStrangers(boolean value) {
			return new Rule(hostile, transform, value, membersBelow);
		}

		public Rule withMembersBelow(int value) {
			return new Rule(hostile, transform, strangers, value);
		}

		/** 6 bits: bit 0 hostile, bit 1 transform, bit 2 strangers, bits 3-5 members-below. */
		public int pack() {
			// For example, Rule(true, false, true, 3) packs to 1 | 4 | 24 = 29.
			return (hostile ? 1 : 0) | (transform ? 2 : 0) | (strangers ? 4 : 0) | (membersBelow << 3);
		}

		public static Rule unpack(int packed) {
			// The three threshold bits can hold 6 or 7, which the constructor turns into 5, while
			// 1 turns into off.
			return new Rule((packed & 1) != 0, (packed & 2) != 0, (packed & 4) != 0,
					(packed >>> 3) & 0x7);
		}

		public String plain() {
			List<String> on = new ArrayList<>(4);
			if (hostile) on.add("hostile mobs");
			if (transform) on.add("transforms");
			if (strangers) on.add("strangers");
			if (membersBelow != NO_MEMBERS) on.add("members below " + membersBelow);
			// For example, this yields "hostile mobs, members below 3".
			return on.isEmpty() ? "nothing" : String.join(", ", on);
		}
	}

	/** The picker's next position: off → 2 → 3 → 4 → 5 → off. */
	public static int nextBelow(int current) {
		// Out-of-range input is normalised first, so 7 counts as 5 and steps to off.
		int it = normaliseBelow(current);
		if (it == NO_MEMBERS) return MIN_BELOW;
		return it >= MAX_BELOW ? NO_MEMBERS : it + 1;
	}

	/** The picker's previous position: off → 5 → 4 → 3 → 2 → off. */
	public static int previousBelow(int current) {
		int it = normaliseBelow(current);
		if (it == NO_MEMBERS) return MAX_BELOW;
		return it <= MIN_BELOW ? NO_MEMBERS : it - 1;
	}

	/** Below MIN_BELOW is off; above MAX_BELOW is clamped to it. */
	private static int normaliseBelow(int raw) {
		if (raw < MIN_BELOW) return NO_MEMBERS;
		return Math.min(MAX_BELOW, raw);
	}

	/** A {@link Rule} for each house state, packed 6 bits per state. */
	public record Grid(int bits) {

		/** Every state NOTHING. */
		public static final Grid NOTHING = new Grid(0);

		private static final int WIDTH = 6;

		public Grid {
			// Keeps only the low 30 bits (5 states × 6) and drops anything above them, sign
			// included.
			bits &= (1 << (WIDTH * HouseState.all().length)) - 1;
		}

		public Rule rule(HouseState state) {
			// LOCKDOWN, ordinal 4, occupies bits 24..29.
			return Rule.unpack((bits >>> (WIDTH * state.ordinal())) & 0x3F);
		}

		public Grid with(HouseState state, Rule rule) {
			int shift = WIDTH * state.ordinal();
			// Clears the state's 6-bit slot before ORing in the new rule.
			return new Grid((bits & ~(0x3F << shift)) | (rule.pack() << shift));
		}

		/** Whether any state's rule arcs at anything. */
		public boolean arcsAtAnything() {
			for (HouseState state : HouseState.all())
				if (rule(state).arcsAtAnything()) return true;
			return false;
		}

		/** A grid that answers the same in every state. */
		public static Grid every(Rule rule) {
			Grid grid = NOTHING;
			for (HouseState state : HouseState.all()) grid = grid.with(state, rule);
			return grid;
		}

		/** The mode's own rule, filled in every state. */
		public static Grid ofMode(CoilTargets.Mode mode) {
			return every(CoilRules.ruleOf(mode));
		}
	}

	/** The rule matching a coil's own target mode. */
	public static Rule ruleOf(CoilTargets.Mode mode) {
		// A null mode arcs at nothing.
		if (mode == null) return Rule.NOTHING;
		return switch (mode) {
			case HOSTILE -> new Rule(true, false, false, NO_MEMBERS);
			case TRANSFORM -> new Rule(false, true, false, NO_MEMBERS);
			// STORM_ONLY arcs at no targets.
			case STORM_ONLY -> Rule.NOTHING;
		};
	}

	/** Whether a rule lets the coil arc at this target; players only when pvp is on. */
	public static boolean allows(@Nullable Rule rule, CoilTargets.Target target,
			Person person, boolean pvp) {
		if (rule == null || target == null) return false;
		// Dead, creative and spectator targets are never arced at.
		if (!target.alive() || target.creativeOrSpectator()) return false;
		if (target.kind() == CoilTargets.Kind.PLAYER) {
			// With pvp off, every player is spared whatever the rule says.
			if (!pvp || person == null) return false;
			return switch (person.standing()) {
				// Only strangers and low-level members can be arced at.
				case NOT_A_PLAYER, KEYHOLDER, UNKNOWN -> false;
				case STRANGER -> rule.strangers();
				// The comparison is strict, so with threshold 3 a level-2 member is arced at and a
				// level-3 member is not.
				case MEMBER -> rule.membersBelow() != NO_MEMBERS
						&& person.level() < rule.membersBelow();
			};
		}
		// Golems and tamed, named or leashed mobs are never arced at.
		if (target.kind() == CoilTargets.Kind.GOLEM
				|| target.tamedOrOwned() || target.named() || target.leashed()) return false;
		// The hostile flag covers creepers as well as hostile mobs.
		if (rule.hostile()
				&& (target.kind() == CoilTargets.Kind.HOSTILE || target.kind() == CoilTargets.Kind.CREEPER))
			return true;
		// Already-zapped mobs and charged creepers are not transformed again.
		return rule.transform() && CoilTargets.transforms(target.kind()) && !target.alreadyZapped()
				&& !(target.kind() == CoilTargets.Kind.CREEPER && target.charged());
	}

	/** A coil's targeting: its own mode, or a governing house rule. */
	public record Policy(CoilTargets.Mode mode, @Nullable Rule rule, boolean pvp) {

		public static Policy own(CoilTargets.Mode mode) {
			// With no rule, checks go through CoilTargets and pvp is never consulted.
			return new Policy(mode, null, false);
		}

		public static Policy governed(Rule rule, boolean pvp) {
			// The mode is set but unused while the rule is non-null, and a null rule becomes
			// NOTHING so the policy stays governed.
			return new Policy(CoilTargets.Mode.HOSTILE, rule == null ? Rule.NOTHING : rule, pvp);
		}

		public boolean governedByAHouse() {
			return rule != null;
		}

		public boolean allows(CoilTargets.Target target, Person person) {
			// Without a rule, the player's standing is ignored.
			return rule == null ? CoilTargets.allows(mode, target) : CoilRules.allows(rule, target, person, pvp);
		}

		/** Whether this policy arcs at anything. */
		public boolean arcsAtAnything() {
			return rule == null ? mode.zaps() : rule.arcsAtAnything();
		}

		/** The governing rule, or null for the coil's own mode. */
		@Nullable
		public Rule rule() {
			return rule;
		}
	}

	/**
	 * Packs a house-state edit into one int.
	 *
	 * <pre>
	 *   state.ordinal() * 64 + rule.pack()     // rule.pack() fits 6 bits
	 * </pre>
	 */
	public static int edit(HouseState state, Rule rule) {
		// For example, AWAY (ordinal 1) with rule 29 gives 64 + 29 = 93.
		return state.ordinal() * 64 + rule.pack();
	}

	/** The edited state; {@code null} for a negative code or an unknown state. */
	@Nullable
	public static HouseState editState(int code) {
		if (code < 0) return null;
		// The unsigned shift drops the rule bits, so 93 reads as state 1, AWAY.
		int state = code >>> 6;
		return state < HouseState.all().length ? HouseState.all()[state] : null;
	}

	public static Rule editRule(int code) {
		// Reads only the low 6 bits, ignoring the state.
		return Rule.unpack(code & 0x3F);
	}
}
