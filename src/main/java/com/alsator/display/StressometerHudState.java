/*
 * Holds the editable layout of an on-screen stress HUD: whether it is shown, which source it
 * follows, the overall panel rectangle, style settings, and an ordered list of placed widgets,
 * each tied to a Part and sometimes to one source. Rectangles are stored as thousandths of the
 * screen in Bounds and only become pixels through resolve, so one layout fits any resolution.
 * Widgets are the main record. Most list edits recompute the ten show flags from which bare Part
 * ids exist, and those flags are used to rebuild widgets when none are stored. State moves to and
 * from NBT through save and load, and normalize repairs a state against the current set of
 * sources.
 */
package com.alsator.display;

import com.alsator.blockentity.SourceConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Instances are mutable and have no synchronization. getBounds and the widgets in getWidgets are
 * live objects, so copy() is the way to take an independent snapshot, since it copies every Bounds
 * and PartWidget.
 */
public class StressometerHudState {
	/**
	 * Pixel floors for the whole panel, used by resolve(int,int) and the six-argument
	 * setFromPixels; per-widget sizing uses each Part's own minimums instead.
	 */
	public static final int MIN_WIDTH = 220;
	public static final int MIN_HEIGHT = 150;

	/**
	 * Pixel gap kept between every resolved or pixel-set rectangle and each screen edge, so the
	 * usable space is the screen size minus 16 on each axis.
	 */
	private static final int HUD_MARGIN = 8;

	/**
	 * In AUTO, resolvePreferredSourceId always returns null; FIXED makes it look for the position
	 * and type stored by bindToSource.
	 */
	public enum SourceBindingMode {
		AUTO, FIXED
	}

	/**
	 * Eight names but only four distinct layouts: applyPreset treats TRAIN_DISPATCH like
	 * CARD_STACK, and FACTORY_FLOOR, SHIP_BRIDGE and PILOT_HUD like FULL_PANEL.
	 */
	public enum LayoutPreset {
		FULL_PANEL, COMPACT_ROW, CARD_STACK, MINIMAL,
		FACTORY_FLOOR, SHIP_BRIDGE, TRAIN_DISPATCH, PILOT_HUD
	}

	/**
	 * Groups widgets by the kind of source they read. The label is display text, while save writes
	 * name() and byId matches against it, so renaming a constant changes which saved values are
	 * recognised.
	 */
	public enum SourceCategory {
		STRESSOMETER("Topology"),
		MOTION("Motion"),
		OBSERVERS("Content Detector"),
		STORAGE("Storage"),
		TUNNELS("Tunnels"),
		TRAINS("Trains"),
		SHIPS("Ships"),
		EFFICIENCY("Utility"),
		MACHINES("Machines"),
		OTHER("Other");

		private final String label;

		SourceCategory(String label) {
			this.label = label;
		}

		public String label() {
			return label;
		}

		/**
		 * Matches on the constant name, not the label, and never returns null: null, empty and
		 * unknown ids all fall back to STRESSOMETER, and "TOPOLOGY" is accepted for it too. For
		 * example, byId("TRAINS") gives TRAINS but byId("Trains") gives STRESSOMETER.
		 */
		public static SourceCategory byId(String id) {
			if (id == null || id.isEmpty())
				return STRESSOMETER;
			if ("TOPOLOGY".equals(id))
				return STRESSOMETER;
			for (SourceCategory category : values()) {
				if (category.name()
						.equals(id))
					return category;
			}
			return STRESSOMETER;
		}

		/**
		 * Exact, case-sensitive match on the source type string; null and anything unlisted, such
		 * as a lower-case "stressometer", map to OTHER. createSpecialized uses this to set a new
		 * widget's category.
		 */
		public static SourceCategory forSourceType(String sourceType) {
			if (sourceType == null)
				return OTHER;
			return switch (sourceType) {
				case "Stressometer", "Speedometer", "Safety Clutch", "Auto Variable Clutch",
					"Load Balancer" -> STRESSOMETER;
				case "Velocity Sensor", "Gimbal Sensor", "Altitude Sensor", "Optical Sensor",
					"Laser Sensor" -> MOTION;
				case "Content Observer", "Smart Observer", "Production Detector" -> OBSERVERS;
				case "Stockpile Switch", "Fluid Tank", "Steam Boiler", "Factory Panel" -> STORAGE;
				case "Tunnel" -> TUNNELS;
				case "Train Station", "Freight Manifest", "Dispatch Board", "Navigation Table" -> TRAINS;
				case "Aero Flight Deck", "Aeroline Director" -> SHIPS;
				case "Portable Engine", "Docking Connector", "Steering Wheel", "Linked Typewriter", "Hot Air Burner", "Steam Vent", "Contraption Info", "Mini Display" -> MACHINES;
				default -> OTHER;
			};
		}
	}

	/**
	 * Each constant carries a save id, a display label, a minimum width and height, and a default
	 * width and height. PartWidget.resolveBounds and setBoundsFromPixels apply the minimums as
	 * pixel floors. create and load pass the defaults straight into the Bounds constructor, so
	 * they are read as thousandths of the screen; LOAD_GAUGE's 240, for example, is 24% of the
	 * width.
	 */
	public enum Part {
		HEADER("header", "Header", 72, 14, 180, 24),
		SOURCE_LABEL("source_label", "Source label", 90, 16, 170, 24),
		LOAD_GAUGE("load_gauge", "Stress load gauge", 140, 36, 240, 64),
		USED_CAPACITY("used_capacity", "Used / capacity SU", 96, 28, 150, 44),
		STRESS_PERCENT("stress_percent", "Load percent", 72, 24, 110, 36),
		REMAINING_STRESS("remaining_stress", "Remaining SU", 84, 28, 130, 44),
		RPM("rpm", "Network RPM", 72, 28, 110, 44),
		STATUS("status", "Status badge", 86, 18, 130, 28),
		WARNING("warning", "Overstress warning", 110, 18, 150, 28),
		SOURCE_CARD("source_card", "Source card", 112, 32, 180, 58),
		TRAIN_INFO("train_info", "Next Train", 126, 36, 210, 68),
		GRADE("grade", "Network Grade", 86, 32, 140, 58),
		NETWORK_EFFICIENCY("network_efficiency", "Network Efficiency", 120, 44, 200, 80),
		STOCKPILE_GAUGE("stockpile_gauge", "Threshold Gauge", 150, 70, 210, 90),
		STOCKPILE_OUTPUT("stockpile_output", "Output State", 86, 24, 130, 36),
		STOCKPILE_AMOUNT("stockpile_amount", "Stored Amount", 96, 32, 150, 52),
		STOCKPILE_THRESHOLDS("stockpile_thresholds", "Threshold Range", 120, 34, 180, 56),
		STOCKPILE_TREND("stockpile_trend", "Fill Trend", 130, 42, 190, 64),
		ENGINE_BURN("engine_burn", "Burn Tracker", 140, 46, 210, 76),
		ENGINE_SPEED("engine_speed", "Generated Speed", 96, 32, 150, 52),
		ENGINE_FUEL("engine_fuel", "Fuel Status", 110, 32, 165, 52),
		ENGINE_STATUS("engine_status", "Engine State", 100, 28, 150, 44),
		VELOCITY_AXIS("velocity_axis", "Axis Velocity", 130, 42, 190, 64),
		VELOCITY_HORIZONTAL("velocity_horizontal", "Horizontal Velocity", 110, 32, 165, 52),
		VELOCITY_REDSTONE("velocity_redstone", "Signed Redstone", 104, 32, 156, 52),
		VELOCITY_HEADING("velocity_heading", "Direction / State", 130, 34, 190, 56),
		GIMBAL_ANGLES("gimbal_angles", "X / Z Angles", 120, 34, 180, 56),
		GIMBAL_ATTITUDE("gimbal_attitude", "Pitch / Bank / Yaw", 140, 42, 210, 68),
		GIMBAL_POWER("gimbal_power", "Power Directions", 150, 54, 220, 84),
		ALTITUDE_HEIGHT("altitude_height", "World Height", 96, 32, 150, 52),
		ALTITUDE_AIR_SIGNAL("altitude_air_signal", "Air Pressure Signal", 110, 34, 165, 56),
		ALTITUDE_BAND("altitude_band", "Band Range", 120, 34, 180, 56),
		DOCKING_STATE("docking_state", "Docking State", 112, 32, 170, 52),
		DOCKING_PAIR("docking_pair", "Pair / Distance", 130, 38, 190, 62),
		DOCKING_POWER("docking_power", "Power / Lock", 116, 34, 175, 56),
		DOCKING_POSITION("docking_position", "Pair Position", 150, 40, 220, 64),
		STEERING_ANGLE("steering_angle", "Angle Bar", 130, 42, 190, 64),
		STEERING_SPEED("steering_speed", "Generated / Logical", 130, 36, 190, 58),
		STEERING_ACTIVITY("steering_activity", "Steering Activity", 110, 32, 165, 52),
		LASER_POWER("laser_power", "Laser Power", 96, 32, 150, 52),
		LASER_HIT("laser_hit", "Hit / Range", 116, 34, 175, 56),
		OPTICAL_RAY("optical_ray", "Ray / Hit", 116, 34, 175, 56),
		OPTICAL_BLOCK("optical_block", "Detected Block", 140, 34, 210, 56),
		OPTICAL_POWER("optical_power", "Optical Power", 96, 32, 150, 52),
		NAV_DISTANCE("nav_distance", "Target Distance", 118, 34, 180, 56),
		NAV_DELTA("nav_delta", "Distance Delta", 118, 34, 180, 56),
		NAV_ANGLE("nav_angle", "Relative Angle", 110, 32, 165, 52),
		NAV_POWER("nav_power", "Navigation Power", 150, 54, 220, 84),
		TYPEWRITER_TEXT("typewriter_text", "Live Text", 160, 48, 240, 78),
		TYPEWRITER_STATUS("typewriter_status", "Keys / Power", 112, 32, 170, 52),
		AIR_SIGNAL("air_signal", "Signal / Output", 116, 34, 175, 56),
		AIR_VOLUME("air_volume", "Target / Capacity", 130, 38, 195, 62),
		AIR_FLOW("air_flow", "Gas Flow Rate", 130, 38, 195, 62),
		AIR_LIFT("air_lift", "Balloon Lift", 110, 32, 165, 52),
		CONTRAPTION_SOLVER("contraption_solver", "Solver Panel", 138, 42, 208, 70),
		CONTRAPTION_FORCES("contraption_forces", "Force Cards", 110, 44, 240, 78),
		CONTRAPTION_SUPPORT("contraption_support", "Support Cards", 106, 44, 225, 78),
		CONTRAPTION_MARGINS("contraption_margins", "Solver Footer", 90, 32, 240, 72),
		AERO_HEALTH_STRIP("aero_health_strip", "Source Health Strip", 140, 24, 250, 50),
		AERO_DRIVE("aero_drive", "Drive / Speed", 90, 36, 228, 88),
		AERO_ALTITUDE("aero_altitude", "Altitude Card", 88, 32, 188, 76),
		AERO_RANGE("aero_range", "Range Card", 88, 32, 206, 76),
		AERO_ORIENTATION("aero_orientation", "Orientation / Trim", 106, 40, 254, 108),
		AERO_VERTICAL_MARGIN("aero_vertical_margin", "Vertical Margin", 84, 32, 178, 76),
		AERO_FORWARD_MARGIN("aero_forward_margin", "Forward Margin", 84, 32, 178, 76),
		AERO_BRIDGE_ORDERS("aero_bridge_orders", "Bridge Orders", 100, 36, 228, 84),
		AERO_ENGINE_STRIP("aero_engine_strip", "Propulsion Strip", 108, 38, 238, 90),
		AERO_SHIP_STATUS("aero_ship_status", "Ship Status", 106, 38, 228, 88),
		AERO_HORIZON("aero_horizon", "Attitude Indicator", 68, 64, 120, 120),
		AEROLINE_MODE_BADGE("aeroline_mode_badge", "Mode Badge", 132, 30, 192, 52),
		AEROLINE_STATUS_STRIP("aeroline_status_strip", "Status Strip", 120, 24, 250, 58),
		AEROLINE_DIRECTOR_WINDOW("aeroline_director_window", "Director Window", 190, 110, 290, 180),
		AEROLINE_TARGET_SCOPE("aeroline_target_scope", "Target Scope", 86, 42, 188, 96),
		AEROLINE_VELOCITY_SCOPE("aeroline_velocity_scope", "Velocity Scope", 104, 42, 228, 96),
		AEROLINE_ALTITUDE_SCOPE("aeroline_altitude_scope", "Altitude Scope", 86, 42, 188, 96),
		AEROLINE_FOOTER("aeroline_footer", "Director Footer", 120, 38, 252, 94),
		OBSERVER_SUMMARY("observer_summary", "Observer Status", 130, 38, 180, 60),
		OBSERVER_ITEMS("observer_items", "Item List", 140, 48, 190, 68),
		OBSERVER_FLUIDS("observer_fluids", "Fluid List", 140, 48, 190, 68),
		FLUID_LEVEL("fluid_level", "Tank Level", 120, 50, 170, 72),
		FLUID_VOLUME("fluid_volume", "Fluid Volume", 110, 30, 154, 48),
		FLUID_COMPACT("fluid_compact", "Tank Overview", 130, 40, 188, 64),
		BOILER_HEAT("boiler_heat", "Boiler Heat", 130, 42, 178, 62),
		BOILER_WATER("boiler_water", "Water Supply", 110, 30, 154, 50),
		BOILER_ENGINES("boiler_engines", "Engines / Whistles", 120, 30, 165, 50),
		PRODUCTION_RATE("production_rate", "Throughput", 138, 46, 192, 68),
		PRODUCTION_TOTAL("production_total", "Total Seen", 100, 28, 140, 44),
		PRODUCTION_CONTENT("production_content", "Content View", 148, 54, 220, 88),
		FACTORY_STOCK("factory_stock", "Factory Stock", 138, 46, 192, 68),
		FACTORY_SHORTFALL("factory_shortfall", "Shortfall", 122, 36, 170, 56),
		TRAIN_STATION_STATUS("train_station_status", "Station Status", 116, 32, 178, 58),
		INBOUND_TRAINS("inbound_trains", "Inbound Trains", 148, 44, 204, 68),
		SCHEDULE_DESTINATION("schedule_destination", "Schedule / Destination", 130, 38, 188, 62),
		SIGNAL_WAIT("signal_wait", "Signal Wait", 100, 30, 154, 50);

		private final String id;
		private final String label;
		private final int minWidth;
		private final int minHeight;
		private final int defaultWidth;
		private final int defaultHeight;
		/**
		 * Extra ids that byId checks only after every current id has failed to match. The map is
		 * filled only through alias and is static, so all callers share it, and being concurrent
		 * it allows registration and lookup from different threads without extra locking.
		 */
		private static final Map<String, Part> PART_ALIASES = new ConcurrentHashMap<>();

		Part(String id, String label, int minWidth, int minHeight, int defaultWidth, int defaultHeight) {
			this.id = id;
			this.label = label;
			this.minWidth = minWidth;
			this.minHeight = minHeight;
			this.defaultWidth = defaultWidth;
			this.defaultHeight = defaultHeight;
		}

		public String id() {
			return id;
		}

		public String label() {
			return label;
		}

		public int minWidth() {
			return minWidth;
		}

		public int minHeight() {
			return minHeight;
		}

		public int defaultWidth() {
			return defaultWidth;
		}

		public int defaultHeight() {
			return defaultHeight;
		}

		/**
		 * Current ids win over aliases because the enum scan runs first. Null, empty and unmatched
		 * ids all give null, and PartWidget.load treats that as an entry to drop.
		 */
		public static Part byId(String id) {
			if (id == null || id.isEmpty())
				return null;
			for (Part part : values()) {
				if (part.id.equals(id))
					return part;
			}
			return PART_ALIASES.get(id);
		}

		/**
		 * Bind a legacy on-disk part id to a current Part. Refuses to shadow a current
		 * Part's id and to rebind an alias already registered to another Part.
		 */
		public static void alias(String legacyId, Part target) {
			if (legacyId == null || legacyId.isEmpty() || target == null)
				throw new IllegalArgumentException("alias requires non-empty legacyId and non-null target");
			for (Part p : values()) {
				if (p.id.equals(legacyId))
					throw new IllegalArgumentException("alias legacyId '" + legacyId + "' collides with current Part id");
			}
			// putIfAbsent makes the check and the insert one atomic step. Registering the same
			// legacy id to the same target again returns that target and passes silently, so
			// repeated setup calls are harmless.
			Part prev = PART_ALIASES.putIfAbsent(legacyId, target);
			if (prev != null && prev != target)
				throw new IllegalArgumentException("alias '" + legacyId + "' already registered to " + prev.id());
		}

		/**
		 * True for the nine parts that the built-in presets and rebuildWidgetsFromLegacyFlags
		 * place; every source-specific part returns false.
		 */
		public boolean isStressometerWidget() {
			return switch (this) {
				case HEADER, SOURCE_LABEL, LOAD_GAUGE, USED_CAPACITY, STRESS_PERCENT, REMAINING_STRESS, RPM, STATUS, WARNING -> true;
				default -> false;
			};
		}
	}

	/**
	 * Switch for the whole HUD; load reads it from "Enabled", and a missing key gives false.
	 */
	private boolean enabled;
	private SourceBindingMode bindingMode;
	/**
	 * Source type recorded by bindToSource; the setters and normalize reset a null or empty value
	 * to "Stressometer".
	 */
	private String boundSourceType;
	/**
	 * Packed position from getSourcePos().asLong(), or Long.MIN_VALUE for none; save leaves the
	 * key out for that value, so load keeps the default.
	 */
	private long boundSourcePos;
	/**
	 * Panel rectangle in thousandths of the screen; Bounds.normalize keeps it inside the 0–1000
	 * range.
	 */
	private Bounds bounds;
	/**
	 * The ten show flags match which bare Part ids are in widgets after the add, remove, clear,
	 * replace and preset calls, and they drive the rebuild when the list is empty; the direct
	 * setters change only the flag, never the list.
	 */
	private boolean showHeader;
	private boolean showNetworkName;
	private boolean showLoadBar;
	private boolean showStressUsed;
	private boolean showStressCapacity;
	private boolean showStressPercent;
	private boolean showStatus;
	private boolean showWarning;
	private boolean showRpm;
	private boolean showRemainingStress;
	private boolean showBackground;
	private boolean textShadow;
	private boolean compact;
	/**
	 * Kept within 0.5 to 1.5 by the setter and by load; widgets with no scale of their own inherit
	 * it through getEffectiveTextScale.
	 */
	private float globalTextScale = 1.0f;
	/**
	 * Kept within -4 to 8; it is added to each widget's own offset rather than replaced by it.
	 */
	private int globalPaddingOffset = 0;
	/**
	 * Id of the widget being edited. ensureValidSelection keeps it pointing at an existing widget;
	 * it is null only when the list is empty.
	 */
	private String selectedWidgetId;
	/**
	 * Ordered list in which every adding path keeps ids unique; a widget's position in the list
	 * when it is added decides its grid slot in PartWidget.create.
	 */
	private ArrayList<PartWidget> widgets;

	/**
	 * Every flag is set to true here, but applyPreset then recomputes them from the FULL_PANEL
	 * widgets. That preset has STATUS but no WARNING, so showWarning stays true through STATUS and
	 * all ten flags end up true.
	 */
	public StressometerHudState() {
		this.enabled = false;
		this.bindingMode = SourceBindingMode.AUTO;
		this.boundSourceType = "Stressometer";
		this.boundSourcePos = Long.MIN_VALUE;
		this.bounds = new Bounds(620, 600, 340, 320);
		this.showHeader = true;
		this.showNetworkName = true;
		this.showLoadBar = true;
		this.showStressUsed = true;
		this.showStressCapacity = true;
		this.showStressPercent = true;
		this.showStatus = true;
		this.showWarning = true;
		this.showRpm = true;
		this.showRemainingStress = true;
		this.showBackground = true;
		this.textShadow = true;
		this.compact = false;
		this.globalTextScale = 1.0f;
		this.globalPaddingOffset = 0;
		this.widgets = new ArrayList<>();
		applyPreset(LayoutPreset.FULL_PANEL);
	}

	/**
	 * A null argument gives the same defaults as the no-argument constructor; with other null,
	 * compact is false, so the preset is always FULL_PANEL. With a non-null argument, every widget
	 * is deep-copied, an empty widget list stays empty, and the show flags are copied as they are
	 * rather than recomputed from the widgets.
	 */
	public StressometerHudState(StressometerHudState other) {
		this.enabled = other != null && other.enabled;
		this.bindingMode = other != null ? other.bindingMode : SourceBindingMode.AUTO;
		this.boundSourceType = other != null && other.boundSourceType != null && !other.boundSourceType.isEmpty()
			? other.boundSourceType
			: "Stressometer";
		this.boundSourcePos = other != null ? other.boundSourcePos : Long.MIN_VALUE;
		// Bounds and widgets are copied, so edits made through the copy never move the original's
		// rectangles.
		this.bounds = other != null ? other.bounds.copy() : new Bounds(620, 600, 340, 320);
		this.showHeader = other == null || other.showHeader;
		this.showNetworkName = other == null || other.showNetworkName;
		this.showLoadBar = other == null || other.showLoadBar;
		this.showStressUsed = other == null || other.showStressUsed;
		this.showStressCapacity = other == null || other.showStressCapacity;
		this.showStressPercent = other == null || other.showStressPercent;
		this.showStatus = other == null || other.showStatus;
		this.showWarning = other == null || other.showWarning;
		this.showRpm = other == null || other.showRpm;
		this.showRemainingStress = other == null || other.showRemainingStress;
		this.showBackground = other == null || other.showBackground;
		this.textShadow = other == null || other.textShadow;
		this.compact = other != null && other.compact;
		this.globalTextScale = other != null ? other.globalTextScale : 1.0f;
		this.globalPaddingOffset = other != null ? other.globalPaddingOffset : 0;
		this.selectedWidgetId = other != null ? other.selectedWidgetId : null;
		this.widgets = new ArrayList<>();
		if (other != null) {
			for (PartWidget widget : other.widgets)
				this.widgets.add(widget.copy());
		}
		if (other == null && this.widgets.isEmpty())
			applyPreset(compact ? LayoutPreset.COMPACT_ROW : LayoutPreset.FULL_PANEL);
		// After the deep copy the same ids exist, so this changes something only when the
		// original's selection was already stale.
		ensureValidSelection();
	}

	public StressometerHudState copy() {
		return new StressometerHudState(this);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public SourceBindingMode getBindingMode() {
		return bindingMode;
	}

	public void setBindingMode(SourceBindingMode bindingMode) {
		// Null resets to AUTO, so this setter never leaves the field null.
		this.bindingMode = bindingMode != null ? bindingMode : SourceBindingMode.AUTO;
	}

	public String getBoundSourceType() {
		return boundSourceType;
	}

	public void setBoundSourceType(String boundSourceType) {
		this.boundSourceType = boundSourceType != null && !boundSourceType.isEmpty() ? boundSourceType : "Stressometer";
	}

	public long getBoundSourcePos() {
		return boundSourcePos;
	}

	public void setBoundSourcePos(long boundSourcePos) {
		this.boundSourcePos = boundSourcePos;
	}

	public Bounds getBounds() {
		return bounds;
	}

	public void setBounds(Bounds bounds) {
		// Stores a copy, so later edits to the caller's Bounds do not move the panel; null
		// restores the default 620, 600, 340, 320 rectangle.
		this.bounds = bounds != null ? bounds.copy() : new Bounds(620, 600, 340, 320);
	}

	public boolean isHeaderVisible() {
		return showHeader;
	}

	public void setHeaderVisible(boolean value) {
		this.showHeader = value;
	}

	public boolean isNetworkNameVisible() {
		return showNetworkName;
	}

	/**
	 * This setter and those for the other primary fields pass their component id to
	 * ensurePrimaryContentVisible, so switching off the last of the seven primary fields turns
	 * another one back on. The header, load bar and warning setters skip this, because those
	 * fields are not counted as primary.
	 */
	public void setNetworkNameVisible(boolean value) {
		this.showNetworkName = value;
		ensurePrimaryContentVisible("source_label");
	}

	public boolean isLoadBarVisible() {
		return showLoadBar;
	}

	public void setLoadBarVisible(boolean value) {
		this.showLoadBar = value;
	}

	public boolean isStressUsedVisible() {
		return showStressUsed;
	}

	public void setStressUsedVisible(boolean value) {
		this.showStressUsed = value;
		ensurePrimaryContentVisible("stress_used");
	}

	public boolean isStressCapacityVisible() {
		return showStressCapacity;
	}

	public void setStressCapacityVisible(boolean value) {
		this.showStressCapacity = value;
		ensurePrimaryContentVisible("stress_capacity");
	}

	public boolean isStressPercentVisible() {
		return showStressPercent;
	}

	public void setStressPercentVisible(boolean value) {
		this.showStressPercent = value;
		ensurePrimaryContentVisible("stress_percent");
	}

	public boolean isStatusVisible() {
		return showStatus;
	}

	public void setStatusVisible(boolean value) {
		this.showStatus = value;
		ensurePrimaryContentVisible("status");
	}

	public boolean isWarningVisible() {
		return showWarning;
	}

	public void setWarningVisible(boolean value) {
		this.showWarning = value;
	}

	public boolean isRpmVisible() {
		return showRpm;
	}

	public void setRpmVisible(boolean value) {
		this.showRpm = value;
		ensurePrimaryContentVisible("rpm");
	}

	public boolean isRemainingStressVisible() {
		return showRemainingStress;
	}

	public void setRemainingStressVisible(boolean value) {
		this.showRemainingStress = value;
		ensurePrimaryContentVisible("remaining_stress");
	}

	public boolean isBackgroundVisible() {
		return showBackground;
	}

	public void setBackgroundVisible(boolean value) {
		this.showBackground = value;
	}

	public boolean hasTextShadow() {
		return textShadow;
	}

	public void setTextShadow(boolean value) {
		this.textShadow = value;
	}

	public boolean isCompact() {
		return compact;
	}

	public float getGlobalTextScale() {
		return globalTextScale;
	}

	public void setGlobalTextScale(float scale) {
		// Clamped, so 2.0 becomes 1.5 and 0.1 becomes 0.5.
		this.globalTextScale = Math.max(0.5f, Math.min(1.5f, scale));
	}

	public int getGlobalPaddingOffset() {
		return globalPaddingOffset;
	}

	public void setGlobalPaddingOffset(int offset) {
		// Clamped to -4..8; for example, 12 becomes 8.
		this.globalPaddingOffset = Math.max(-4, Math.min(8, offset));
	}

	/**
	 * Stored, and saved under Style; changing it does not rebuild the widget list.
	 */
	public void setCompact(boolean compact) {
		this.compact = compact;
	}

	public List<PartWidget> getWidgets() {
		// Read-only view of the live list, so it shows later adds and removes; the PartWidget
		// objects inside can still be changed.
		return Collections.unmodifiableList(this.widgets);
	}

	public String getSelectedWidgetId() {
		return selectedWidgetId;
	}

	/**
	 * Any id is accepted, but one that matches no widget is replaced at once by the first widget's
	 * id, or by null when the list is empty.
	 */
	public void setSelectedWidgetId(String id) {
		this.selectedWidgetId = id;
		ensureValidSelection();
	}

	public PartWidget getSelectedWidget() {
		return getWidget(selectedWidgetId);
	}

	/**
	 * Linear scan; null and empty ids return null without scanning. The first match wins, though
	 * ids are kept unique.
	 */
	public PartWidget getWidget(String id) {
		if (id == null || id.isEmpty())
			return null;
		for (PartWidget widget : widgets) {
			if (id.equals(widget.getId()))
				return widget;
		}
		return null;
	}

	/**
	 * Looks only for a widget whose id is exactly the part's id. Specialized widgets, whose ids
	 * start with "source_", and duplicates never count, so hasPart(Part.RPM) is false when only a
	 * duplicated RPM widget is left.
	 */
	public boolean hasPart(Part part) {
		return getWidget(part.id()) != null;
	}

	/**
	 * Keeps one bare widget per Part: if it exists, it is selected and returned unchanged. A new
	 * widget takes the grid slot of the current list size, so with five widgets it lands in column
	 * 2, row 1.
	 */
	public PartWidget addWidget(Part part) {
		if (part == null)
			return null;
		PartWidget existing = getWidget(part.id());
		if (existing != null) {
			selectedWidgetId = existing.getId();
			return existing;
		}
		PartWidget widget = PartWidget.create(part, widgets.size());
		widgets.add(widget);
		selectedWidgetId = widget.getId();
		// Keeps the show flags matching the list; adding RPM, for example, turns showRpm on.
		syncLegacyFlagsFromWidgets();
		return widget;
	}

	/**
	 * Uses the part of the first catalog definition for the source's type; a type with no
	 * definitions gives null and adds nothing.
	 */
	public PartWidget addSourceCard(SourceConfig source) {
		if (source == null)
			return null;
		List<SpecializedHudWidgetCatalog.Definition> definitions = SpecializedHudWidgetCatalog.definitionsFor(source.getSourceType());
		if (definitions.isEmpty())
			return null;
		return addSpecializedWidget(source, definitions.get(0)
			.part());
	}

	/**
	 * Reuses and selects any widget that findSpecializedWidget already ties to this source and
	 * part. Unlike addWidget, it leaves the show flags alone, because the new id never equals a
	 * bare Part id.
	 */
	public PartWidget addSpecializedWidget(SourceConfig source, Part part) {
		if (source == null || part == null)
			return null;
		PartWidget existing = findSpecializedWidget(source, part);
		if (existing != null) {
			selectedWidgetId = existing.getId();
			return existing;
		}
		// definitionFor may return null; createSpecialized then uses metric key "auto" and the
		// source type as the label.
		PartWidget widget = PartWidget.createSpecialized(source, part, SpecializedHudWidgetCatalog.definitionFor(source.getSourceType(), part), widgets.size());
		widgets.add(widget);
		selectedWidgetId = widget.getId();
		return widget;
	}

	/**
	 * Tries the derived id first, then scans for a widget of the same part that matches by source
	 * id, then position, then type. The last test compares only the type, so a widget made for one
	 * source can match another source of the same type, and the first such widget in list order is
	 * returned.
	 */
	public PartWidget findSpecializedWidget(SourceConfig source, Part part) {
		if (source == null || part == null)
			return null;
		PartWidget direct = getWidget(PartWidget.specializedWidgetId(source, part));
		if (direct != null)
			return direct;
		for (PartWidget widget : widgets) {
			if (widget != null && widget.matchesSpecializedSource(source, part))
				return widget;
		}
		return null;
	}

	public boolean hasSpecializedWidget(SourceConfig source, Part part) {
		return findSpecializedWidget(source, part) != null;
	}

	/**
	 * Leaves the list empty and every show flag false. A later normalize then turns
	 * showStressPercent on and rebuilds, which gives a single STRESS_PERCENT widget.
	 */
	public void clearWidgets() {
		widgets.clear();
		selectedWidgetId = null;
		syncLegacyFlagsFromWidgets();
	}

	/**
	 * Null or empty input is ignored and keeps the current list rather than clearing it. Entries
	 * are copied and nulls skipped; for a repeated id only the first occurrence is kept, because
	 * getWidget checks the list as it is being filled.
	 */
	public void replaceWidgets(List<PartWidget> replacements) {
		if (replacements == null || replacements.isEmpty())
			return;
		widgets.clear();
		for (PartWidget widget : replacements) {
			if (widget != null && getWidget(widget.getId()) == null)
				widgets.add(widget.copy());
		}
		ensureValidSelection();
		syncLegacyFlagsFromWidgets();
	}

	/**
	 * The fixed id "train_info" equals the TRAIN_INFO part id, so hasPart(Part.TRAIN_INFO) sees
	 * it; the grade widget uses "network_grade", which differs from GRADE's id "grade".
	 */
	public PartWidget addTrainInfoWidget() {
		return addUtilityWidget("train_info", Part.TRAIN_INFO);
	}

	public PartWidget addGradeWidget() {
		return addUtilityWidget("network_grade", Part.GRADE);
	}

	/**
	 * An existing id is selected and returned even if that widget holds a different part. A new
	 * widget gets TRAINS or EFFICIENCY as its category and the part id as its metric key; the show
	 * flags are not resynced.
	 */
	public PartWidget addUtilityWidget(String id, Part part) {
		PartWidget existing = getWidget(id);
		if (existing != null) {
			selectedWidgetId = existing.getId();
			return existing;
		}
		PartWidget widget = PartWidget.createUtility(id, part, widgets.size());
		widgets.add(widget);
		selectedWidgetId = widget.getId();
		return widget;
	}

	/**
	 * Removes every widget with that id, moves the selection to the first widget if the removed
	 * one was selected, and recomputes the show flags.
	 */
	public void removeWidget(String id) {
		if (id == null || id.isEmpty())
			return;
		widgets.removeIf(w -> id.equals(w.getId()));
		ensureValidSelection();
		syncLegacyFlagsFromWidgets();
	}

	/**
	 * Returns null when the id is missing. The copy keeps part, source and style. Its rectangle is
	 * the original's resolved pixel rectangle shifted by the given offsets and turned back into
	 * thousandths through setBoundsFromPixels, so the shift is clamped to keep the copy within the
	 * margins. The new widget is selected, but the flags are not updated because its id is not a
	 * bare part id.
	 */
	public PartWidget duplicateWidget(String id, int pixelOffsetX, int pixelOffsetY, int screenWidth, int screenHeight) {
		if (id == null || id.isEmpty()) return null;
		PartWidget original = getWidget(id);
		if (original == null) return null;
		PartWidget duplicate = original.copy();
		// New id derived from the original; at most 8 attempts to avoid an id already in use.
		String baseId = original.getId() + "_dup";
		String newId;
		int attempts = 0;
		do {
			// For example, the id "rpm" gives "rpm_dup" followed by up to four hex digits from the
			// low 16 bits of System.nanoTime.
			newId = baseId + Integer.toHexString((int) (System.nanoTime() & 0xFFFFL));
			attempts++;
		} while (getWidget(newId) != null && attempts < 8);
		duplicate.setId(newId);
		// Uses the scale-aware resolve, so the starting rectangle matches what is drawn for the
		// original at the current text scale.
		Bounds.ResolvedBounds src = original.resolveBounds(screenWidth, screenHeight, this);
		duplicate.setBoundsFromPixels(
			src.x() + pixelOffsetX,
			src.y() + pixelOffsetY,
			src.width(),
			src.height(),
			screenWidth,
			screenHeight
		);
		widgets.add(duplicate);
		selectedWidgetId = duplicate.getId();
		return duplicate;
	}

	/**
	 * Discards every widget, including specialized and utility ones, and lays out the chosen
	 * preset's parts. create passes the positions and sizes straight to Bounds, so they are
	 * thousandths of the screen; FULL_PANEL's load gauge, for example, spans 850 of 1000 across.
	 * Null selects FULL_PANEL.
	 */
	public void applyPreset(LayoutPreset preset) {
		LayoutPreset selected = preset != null ? preset : LayoutPreset.FULL_PANEL;
		widgets.clear();
		switch (selected) {
			case COMPACT_ROW -> {
				widgets.add(PartWidget.create(Part.SOURCE_LABEL, 0, 20, 30, 260, 55));
				widgets.add(PartWidget.create(Part.STRESS_PERCENT, 1, 300, 30, 130, 55));
				widgets.add(PartWidget.create(Part.USED_CAPACITY, 2, 450, 30, 250, 55));
				widgets.add(PartWidget.create(Part.STATUS, 3, 720, 30, 180, 55));
			}
			case CARD_STACK, TRAIN_DISPATCH -> {
				widgets.add(PartWidget.create(Part.HEADER, 0, 30, 30, 320, 60));
				widgets.add(PartWidget.create(Part.SOURCE_LABEL, 1, 30, 100, 380, 60));
				widgets.add(PartWidget.create(Part.LOAD_GAUGE, 2, 30, 180, 460, 150));
				widgets.add(PartWidget.create(Part.STRESS_PERCENT, 3, 30, 360, 210, 110));
				widgets.add(PartWidget.create(Part.STATUS, 4, 260, 360, 230, 110));
				widgets.add(PartWidget.create(Part.RPM, 5, 30, 500, 210, 110));
				widgets.add(PartWidget.create(Part.REMAINING_STRESS, 6, 260, 500, 230, 110));
			}
			case MINIMAL -> {
				widgets.add(PartWidget.create(Part.STRESS_PERCENT, 0, 20, 60, 220, 80));
				widgets.add(PartWidget.create(Part.STATUS, 1, 20, 150, 240, 70));
			}
			case FACTORY_FLOOR, SHIP_BRIDGE, PILOT_HUD, FULL_PANEL -> {
				widgets.add(PartWidget.create(Part.HEADER, 0, 30, 30, 260, 58));
				widgets.add(PartWidget.create(Part.SOURCE_LABEL, 1, 30, 90, 360, 58));
				widgets.add(PartWidget.create(Part.STATUS, 2, 650, 30, 230, 70));
				widgets.add(PartWidget.create(Part.LOAD_GAUGE, 3, 30, 180, 850, 180));
				widgets.add(PartWidget.create(Part.USED_CAPACITY, 4, 30, 410, 270, 120));
				widgets.add(PartWidget.create(Part.STRESS_PERCENT, 5, 330, 410, 220, 120));
				widgets.add(PartWidget.create(Part.RPM, 6, 580, 410, 140, 120));
				widgets.add(PartWidget.create(Part.REMAINING_STRESS, 7, 740, 410, 180, 120));
			}
		}
		// Selects the first widget of the preset and recomputes the flags. MINIMAL, for example,
		// leaves only STRESS_PERCENT and STATUS, so showHeader and showRpm become false, while
		// showWarning stays true through STATUS.
		selectedWidgetId = widgets.isEmpty() ? null : widgets.get(0)
			.getId();
		syncLegacyFlagsFromWidgets();
	}

	/**
	 * Maps component ids to the show flags, with "network_name" and "source_label" sharing one
	 * flag; unknown ids report false. A null id throws NullPointerException, as any switch on a
	 * null String does.
	 */
	public boolean isComponentVisible(String id) {
		return switch (id) {
			case "header" -> showHeader;
			case "network_name", "source_label" -> showNetworkName;
			case "load_bar" -> showLoadBar;
			case "stress_used" -> showStressUsed;
			case "stress_capacity" -> showStressCapacity;
			case "stress_percent" -> showStressPercent;
			case "status" -> showStatus;
			case "warning" -> showWarning;
			case "rpm" -> showRpm;
			case "remaining_stress" -> showRemainingStress;
			default -> false;
		};
	}

	/**
	 * Unknown ids return before the primary-content check and change nothing; known ids change
	 * only the flag, not the widget list.
	 */
	public void setComponentVisible(String id, boolean value) {
		switch (id) {
			case "header" -> showHeader = value;
			case "network_name", "source_label" -> showNetworkName = value;
			case "load_bar" -> showLoadBar = value;
			case "stress_used" -> showStressUsed = value;
			case "stress_capacity" -> showStressCapacity = value;
			case "stress_percent" -> showStressPercent = value;
			case "status" -> showStatus = value;
			case "warning" -> showWarning = value;
			case "rpm" -> showRpm = value;
			case "remaining_stress" -> showRemainingStress = value;
			default -> {
				return;
			}
		}
		ensurePrimaryContentVisible(id);
	}

	/**
	 * Resets the position and type as well as the mode, so no earlier binding is left over after a
	 * return to AUTO.
	 */
	public void setAutoBinding() {
		this.bindingMode = SourceBindingMode.AUTO;
		this.boundSourcePos = Long.MIN_VALUE;
		this.boundSourceType = "Stressometer";
	}

	/**
	 * A missing source or position falls back to AUTO. Otherwise the position is packed to a long,
	 * and a null or empty type is stored as "Stressometer".
	 */
	public void bindToSource(SourceConfig source) {
		if (source == null || source.getSourcePos() == null) {
			setAutoBinding();
			return;
		}
		this.bindingMode = SourceBindingMode.FIXED;
		this.boundSourcePos = source.getSourcePos()
			.asLong();
		this.boundSourceType =
			source.getSourceType() != null && !source.getSourceType()
				.isEmpty() ? source.getSourceType() : "Stressometer";
	}

	/**
	 * Returns the key of the first entry, in the map's iteration order, whose position equals the
	 * bound one and whose type equals the bound type; an empty bound type, which load can produce,
	 * accepts any type. Returns null in AUTO mode, for a null or empty map, or when nothing
	 * matches.
	 */
	public String resolvePreferredSourceId(Map<String, SourceConfig> sources) {
		if (bindingMode != SourceBindingMode.FIXED || sources == null || sources.isEmpty())
			return null;
		for (Map.Entry<String, SourceConfig> entry : sources.entrySet()) {
			SourceConfig source = entry.getValue();
			if (source == null || source.getSourcePos() == null)
				continue;
			if (source.getSourcePos()
				.asLong() == boundSourcePos) {
				if (boundSourceType.isEmpty() || boundSourceType.equals(source.getSourceType()))
					return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Repairs the state in a fixed order and returns whether anything changed, so the caller can
	 * tell whether saving is needed. The steps are: default the type, clamp the panel, force
	 * stress percent on if no primary field is visible, rebuild widgets from the flags if the list
	 * is empty, normalize each widget (which may migrate its part), fix the selection, and finally
	 * drop a FIXED binding that matches none of the given sources.
	 */
	public boolean normalize(Map<String, SourceConfig> sources) {
		boolean changed = false;
		if (boundSourceType == null || boundSourceType.isEmpty()) {
			boundSourceType = "Stressometer";
			changed = true;
		}
		if (bounds.normalize())
			changed = true;
		// Runs before the rebuild below, so the flags it reads always include at least one primary
		// field.
		if (!hasPrimaryContentVisible()) {
			showStressPercent = true;
			changed = true;
		}
		if (widgets.isEmpty()) {
			rebuildWidgetsFromLegacyFlags();
			changed = true;
		}
		for (PartWidget widget : widgets) {
			if (widget.normalize())
				changed = true;
		}
		ensureValidSelection();
		// A null or empty sources map also counts as no match here, so normalizing without the
		// source list unbinds a FIXED HUD.
		if (bindingMode == SourceBindingMode.FIXED && resolvePreferredSourceId(sources) == null) {
			setAutoBinding();
			changed = true;
		}
		return changed;
	}

	/**
	 * Pixel rectangle of the whole panel, using MIN_WIDTH and MIN_HEIGHT as floors.
	 */
	public Bounds.ResolvedBounds resolveBounds(int screenWidth, int screenHeight) {
		return bounds.resolve(screenWidth, screenHeight);
	}

	public void setBoundsFromPixels(int x, int y, int width, int height, int screenWidth, int screenHeight) {
		bounds.setFromPixels(x, y, width, height, screenWidth, screenHeight);
	}

	/**
	 * Places the panel in the bottom-right corner. The width is 54% of the screen capped at 340
	 * and the height 42% capped at 190; each is raised to the minimum and then cut to fit within
	 * the margins. For 1920×1080 this gives 340×190 at (1572, 882); for 300×200 it gives 220×150
	 * at (72, 42).
	 */
	public void resetBoundsToDefault(int screenWidth, int screenHeight) {
		int width = Math.min(screenWidth - HUD_MARGIN * 2, Math.max(MIN_WIDTH, Math.min(340, screenWidth * 54 / 100)));
		int height = Math.min(screenHeight - HUD_MARGIN * 2, Math.max(MIN_HEIGHT, Math.min(190, screenHeight * 42 / 100)));
		int x = Math.max(HUD_MARGIN, screenWidth - width - HUD_MARGIN);
		int y = Math.max(HUD_MARGIN, screenHeight - height - HUD_MARGIN);
		bounds.setFromPixels(x, y, width, height, screenWidth, screenHeight);
	}

	/**
	 * load reads back every key written here. The position is left out when unset, and a null
	 * selection is saved as an empty string, which load's ensureValidSelection turns into the
	 * first widget.
	 */
	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putBoolean("Enabled", enabled);
		tag.putString("BindingMode", bindingMode.name());
		tag.putString("BoundSourceType", boundSourceType);
		if (boundSourcePos != Long.MIN_VALUE)
			tag.putLong("BoundSourcePos", boundSourcePos);
		tag.put("Bounds", bounds.save());
		tag.put("Components", saveComponents());
		tag.put("Style", saveStyle());
		tag.putString("SelectedWidgetId", selectedWidgetId != null ? selectedWidgetId : "");
		tag.put("PartWidgets", savePartWidgets());
		return tag;
	}

	/**
	 * Starts from a fresh default state, so any key missing from the tag keeps its default value;
	 * a null tag returns that default state unchanged.
	 */
	public static StressometerHudState load(CompoundTag tag) {
		StressometerHudState state = new StressometerHudState();
		if (tag == null)
			return state;
		state.enabled = tag.getBoolean("Enabled");
		if (tag.contains("BindingMode")) {
			try {
				// An unknown mode name falls back to AUTO instead of failing the whole load.
				state.bindingMode = SourceBindingMode.valueOf(tag.getString("BindingMode"));
			} catch (IllegalArgumentException e) {
				state.bindingMode = SourceBindingMode.AUTO;
			}
		}
		if (tag.contains("BoundSourceType"))
			state.boundSourceType = tag.getString("BoundSourceType");
		if (tag.contains("BoundSourcePos"))
			state.boundSourcePos = tag.getLong("BoundSourcePos");
		if (tag.contains("Bounds", Tag.TAG_COMPOUND))
			state.bounds = Bounds.load(tag.getCompound("Bounds"));
		if (tag.contains("Components", Tag.TAG_COMPOUND)) {
			CompoundTag components = tag.getCompound("Components");
			// Each flag defaults to true when its key is missing, matching the constructor.
			state.showHeader = !components.contains("Header") || components.getBoolean("Header");
			state.showNetworkName = !components.contains("NetworkName") || components.getBoolean("NetworkName");
			state.showLoadBar = !components.contains("LoadBar") || components.getBoolean("LoadBar");
			state.showStressUsed = !components.contains("StressUsed") || components.getBoolean("StressUsed");
			state.showStressCapacity = !components.contains("StressCapacity") || components.getBoolean("StressCapacity");
			state.showStressPercent = !components.contains("StressPercent") || components.getBoolean("StressPercent");
			state.showStatus = !components.contains("Status") || components.getBoolean("Status");
			state.showWarning = !components.contains("Warning") || components.getBoolean("Warning");
			state.showRpm = !components.contains("Rpm") || components.getBoolean("Rpm");
			state.showRemainingStress = !components.contains("RemainingStress") || components.getBoolean("RemainingStress");
		}
		if (tag.contains("Style", Tag.TAG_COMPOUND)) {
			CompoundTag style = tag.getCompound("Style");
			state.showBackground = !style.contains("Background") || style.getBoolean("Background");
			state.textShadow = !style.contains("TextShadow") || style.getBoolean("TextShadow");
			// getBoolean gives false for a missing key, so Compact defaults to off.
			state.compact = style.getBoolean("Compact");
			// Clamped to the same ranges as the setters, so stored values outside them are pulled
			// back in.
			state.globalTextScale = style.contains("GlobalTextScale") ? Math.max(0.5f, Math.min(1.5f, style.getFloat("GlobalTextScale"))) : 1.0f;
			state.globalPaddingOffset = style.contains("GlobalPaddingOffset") ? Math.max(-4, Math.min(8, style.getInt("GlobalPaddingOffset"))) : 0;
		}
		// A saved widget list takes priority: loadPartWidgets resyncs the show flags from it,
		// overwriting the Components values read above. Without a list, the widgets are rebuilt
		// from those flags instead.
		if (tag.contains("PartWidgets", Tag.TAG_LIST)) {
			state.loadPartWidgets(tag.getList("PartWidgets", Tag.TAG_COMPOUND));
		} else {
			state.rebuildWidgetsFromLegacyFlags();
		}
		if (tag.contains("SelectedWidgetId"))
			state.selectedWidgetId = tag.getString("SelectedWidgetId");
		// Runs after the widgets exist, so a stale or empty saved id can be replaced with the
		// first widget.
		state.ensureValidSelection();
		// Passing "stress_percent" means that if no primary field is visible, showNetworkName is
		// the one turned back on; only the flag changes, not the widget list.
		state.ensurePrimaryContentVisible("stress_percent");
		return state;
	}

	/**
	 * Writes all ten show flags; load reads each back and defaults to true when its key is
	 * missing.
	 */
	public CompoundTag saveComponents() {
		CompoundTag components = new CompoundTag();
		components.putBoolean("Header", showHeader);
		components.putBoolean("NetworkName", showNetworkName);
		components.putBoolean("LoadBar", showLoadBar);
		components.putBoolean("StressUsed", showStressUsed);
		components.putBoolean("StressCapacity", showStressCapacity);
		components.putBoolean("StressPercent", showStressPercent);
		components.putBoolean("Status", showStatus);
		components.putBoolean("Warning", showWarning);
		components.putBoolean("Rpm", showRpm);
		components.putBoolean("RemainingStress", showRemainingStress);
		return components;
	}

	public CompoundTag saveStyle() {
		CompoundTag style = new CompoundTag();
		style.putBoolean("Background", showBackground);
		style.putBoolean("TextShadow", textShadow);
		style.putBoolean("Compact", compact);
		style.putFloat("GlobalTextScale", globalTextScale);
		style.putInt("GlobalPaddingOffset", globalPaddingOffset);
		return style;
	}

	/**
	 * The seven fields counted as content; header, load bar and warning are not counted.
	 */
	private boolean hasPrimaryContentVisible() {
		return showNetworkName || showStressUsed || showStressCapacity || showStressPercent || showStatus || showRpm || showRemainingStress;
	}

	/**
	 * Does nothing while any primary field is on. Otherwise it turns showStressPercent on when the
	 * id is "network_name" or "source_label", and showNetworkName on for any other id.
	 */
	private void ensurePrimaryContentVisible(String changedComponent) {
		if (hasPrimaryContentVisible())
			return;
		if ("network_name".equals(changedComponent) || "source_label".equals(changedComponent)) {
			showStressPercent = true;
			return;
		}
		showNetworkName = true;
	}

	private ListTag savePartWidgets() {
		ListTag list = new ListTag();
		for (PartWidget widget : widgets)
			list.add(widget.save());
		return list;
	}

	/**
	 * Keeps at most 24 widgets and stops as soon as that many are accepted. Entries with an
	 * unknown part come back null and are skipped, as are repeats of an id already loaded, so the
	 * first copy wins.
	 */
	private void loadPartWidgets(ListTag list) {
		widgets.clear();
		for (int i = 0; i < list.size() && widgets.size() < 24; i++) {
			PartWidget widget = PartWidget.load(list.getCompound(i));
			if (widget != null && getWidget(widget.getId()) == null)
				widgets.add(widget);
		}
		syncLegacyFlagsFromWidgets();
	}

	/**
	 * Builds one widget per shown flag in a fixed order, each in the next grid slot. Used and
	 * capacity share USED_CAPACITY, and WARNING is added only when STATUS is not, because
	 * syncLegacyFlagsFromWidgets treats STATUS as covering the warning. If nothing is shown, a
	 * single STRESS_PERCENT widget is added. The flags are not resynced here.
	 */
	private void rebuildWidgetsFromLegacyFlags() {
		widgets.clear();
		if (showHeader)
			widgets.add(PartWidget.create(Part.HEADER, widgets.size()));
		if (showNetworkName)
			widgets.add(PartWidget.create(Part.SOURCE_LABEL, widgets.size()));
		if (showLoadBar)
			widgets.add(PartWidget.create(Part.LOAD_GAUGE, widgets.size()));
		if (showStressUsed || showStressCapacity)
			widgets.add(PartWidget.create(Part.USED_CAPACITY, widgets.size()));
		if (showStressPercent)
			widgets.add(PartWidget.create(Part.STRESS_PERCENT, widgets.size()));
		if (showStatus)
			widgets.add(PartWidget.create(Part.STATUS, widgets.size()));
		if (showWarning && !showStatus)
			widgets.add(PartWidget.create(Part.WARNING, widgets.size()));
		if (showRpm)
			widgets.add(PartWidget.create(Part.RPM, widgets.size()));
		if (showRemainingStress)
			widgets.add(PartWidget.create(Part.REMAINING_STRESS, widgets.size()));
		if (widgets.isEmpty())
			widgets.add(PartWidget.create(Part.STRESS_PERCENT, 0));
		ensureValidSelection();
	}

	/**
	 * Makes each flag depend only on which bare Part ids exist. A single USED_CAPACITY widget, for
	 * example, sets both showStressUsed and showStressCapacity, and STATUS alone also sets
	 * showWarning.
	 */
	private void syncLegacyFlagsFromWidgets() {
		showHeader = hasPart(Part.HEADER);
		showNetworkName = hasPart(Part.SOURCE_LABEL);
		showLoadBar = hasPart(Part.LOAD_GAUGE);
		showStressUsed = hasPart(Part.USED_CAPACITY);
		showStressCapacity = hasPart(Part.USED_CAPACITY);
		showStressPercent = hasPart(Part.STRESS_PERCENT);
		showStatus = hasPart(Part.STATUS);
		showWarning = hasPart(Part.WARNING) || hasPart(Part.STATUS);
		showRpm = hasPart(Part.RPM);
		showRemainingStress = hasPart(Part.REMAINING_STRESS);
	}

	/**
	 * Leaves a valid selection as it is; a null, empty or unknown id becomes the first widget's
	 * id, or null when there are no widgets.
	 */
	private void ensureValidSelection() {
		if (getWidget(selectedWidgetId) == null)
			selectedWidgetId = widgets.isEmpty() ? null : widgets.get(0)
				.getId();
	}

	/**
	 * One placed element of the HUD: a part, its rectangle in thousandths of the screen, its
	 * style, and for source widgets the source id, type, packed position and metric it reads.
	 * Every constructor path ends in the fourteen-argument one, which fills in nulls, trims
	 * strings and runs normalize, so a widget may already have moved to another part by the time
	 * it is returned.
	 */
	public static class PartWidget {
		private String id;
		private Part part;
		private Bounds bounds;
		private boolean background;
		private boolean textShadow;
		private SourceCategory sourceCategory;
		private String sourceId;
		private String sourceType;
		/**
		 * Long.MIN_VALUE means no position; save leaves it out, and matchesSpecializedSource skips
		 * the position test.
		 */
		private long sourcePos;
		private String metricKey;
		private String metricLabel;
		/**
		 * 0 means inherit the HUD's global scale; getEffectiveTextScale treats any value up to
		 * 0.01 that way.
		 */
		private float textScale;
		/**
		 * Added to the global offset rather than replacing it.
		 */
		private int paddingOffset;
		/**
		 * Free-form style tag of at most 32 characters; empty means no variant, and it is then not
		 * saved.
		 */
		private String renderVariant;

		/**
		 * Form without a source: category STRESSOMETER, empty strings, no position, inherited
		 * scale, zero padding and no variant.
		 */
		private PartWidget(String id, Part part, Bounds bounds, boolean background, boolean textShadow) {
			this(id, part, bounds, background, textShadow, SourceCategory.STRESSOMETER, "", "", Long.MIN_VALUE, "", "", 0.0f, 0);
		}

		private PartWidget(String id, Part part, Bounds bounds, boolean background, boolean textShadow, SourceCategory sourceCategory, String sourceId, String sourceType, long sourcePos, String metricKey, String metricLabel) {
			this(id, part, bounds, background, textShadow, sourceCategory, sourceId, sourceType, sourcePos, metricKey, metricLabel, 0.0f, 0);
		}

		private PartWidget(String id, Part part, Bounds bounds, boolean background, boolean textShadow, SourceCategory sourceCategory, String sourceId, String sourceType, long sourcePos, String metricKey, String metricLabel, float textScale, int paddingOffset) {
			this(id, part, bounds, background, textShadow, sourceCategory, sourceId, sourceType, sourcePos, metricKey, metricLabel, textScale, paddingOffset, "");
		}

		private PartWidget(String id, Part part, Bounds bounds, boolean background, boolean textShadow,
			SourceCategory sourceCategory, String sourceId, String sourceType, long sourcePos,
			String metricKey, String metricLabel, float textScale, int paddingOffset, String renderVariant) {
			// A null or empty id falls back to the part's id, which makes the widget count for
			// hasPart.
			this.id = id != null && !id.isEmpty() ? id : part.id();
			this.part = part != null ? part : Part.STRESS_PERCENT;
			this.bounds = bounds != null ? bounds.copy() : new Bounds(80, 80, 120, 60);
			this.background = background;
			this.textShadow = textShadow;
			this.sourceCategory = sourceCategory != null ? sourceCategory : SourceCategory.STRESSOMETER;
			// Strings are cut to 96 characters and null becomes empty, so later code can call
			// isEmpty and equals on them without null checks.
			this.sourceId = limit(sourceId, 96);
			this.sourceType = limit(sourceType, 96);
			this.sourcePos = sourcePos;
			this.metricKey = limit(metricKey, 96);
			this.metricLabel = limit(metricLabel, 96);
			this.textScale = textScale;
			this.paddingOffset = paddingOffset;
			this.renderVariant = limit(renderVariant != null ? renderVariant : "", 32);
			// Migration and bound clamping run on every construction, including copy and load.
			normalize();
		}

		/**
		 * Places widgets on a three-column grid in thousandths of the screen: the column is index
		 * mod 3, at 40, 340 or 640, and the row is index / 3, at 40 plus 170 per row, capped at
		 * 780. For example, index 4 lands at (340, 210) and index 15 at (40, 780). A negative
		 * index counts as 0, and the part's default size is used.
		 */
		public static PartWidget create(Part part, int index) {
			int col = Math.max(0, index) % 3;
			int row = Math.max(0, index) / 3;
			return create(part, index, 40 + col * 300, Math.min(780, 40 + row * 170), part.defaultWidth(), part.defaultHeight());
		}

		/**
		 * The four position and size values are handed straight to the Bounds constructor, so they
		 * are stored as thousandths of the screen; the widget takes the part's id and has
		 * background and shadow on.
		 */
		public static PartWidget create(Part part, int index, int xPixels, int yPixels, int widthPixels, int heightPixels) {
			return new PartWidget(part.id(), part, new Bounds(xPixels, yPixels, widthPixels, heightPixels), true, true);
		}

		/**
		 * No catalog definition is passed, so the metric key is "auto" and the label is the source
		 * type, although normalize may then move the card to another part.
		 */
		public static PartWidget createSourceCard(SourceConfig source, int index) {
			return createSpecialized(source, Part.SOURCE_CARD, null, index);
		}

		/**
		 * source must not be null, since its type is read directly. Only the grid position of a
		 * temporary bare widget is kept; the id comes from specializedWidgetId and the category
		 * from the source type.
		 */
		public static PartWidget createSpecialized(SourceConfig source, Part part, SpecializedHudWidgetCatalog.Definition definition, int index) {
			PartWidget base = create(part, index);
			String metricKey = definition != null ? definition.primaryKey() : "auto";
			String metricLabel = definition != null ? definition.label() : source.getSourceType();
			return new PartWidget(specializedWidgetId(source, part), part, base.bounds, true, true,
				SourceCategory.forSourceType(source.getSourceType()), source.getSourceId(), source.getSourceType(),
				source.getSourcePos() != null ? source.getSourcePos()
					.asLong() : Long.MIN_VALUE,
				metricKey, metricLabel);
		}

		/**
		 * The position comes from the grid slot. No source is attached, so
		 * matchesSpecializedSource never pairs this widget with a source.
		 */
		public static PartWidget createUtility(String id, Part part, int index) {
			PartWidget base = create(part, index);
			SourceCategory category = part == Part.TRAIN_INFO ? SourceCategory.TRAINS : SourceCategory.EFFICIENCY;
			return new PartWidget(id, part, base.bounds, true, true, category, "", "", Long.MIN_VALUE,
				part.id(), part.label());
		}

		public static String sourceWidgetId(SourceConfig source) {
			return specializedWidgetId(source, Part.SOURCE_CARD);
		}

		/**
		 * Builds "source_" + sanitized source id + "_" + sanitized part id; for example, source id
		 * "Main Tank#2" with FLUID_LEVEL gives "source_main_tank_2_fluid_level". A null source or
		 * empty id puts "unknown" in its place, so all such sources share one id per part.
		 */
		public static String specializedWidgetId(SourceConfig source, Part part) {
			String sourceId = source != null ? source.getSourceId() : "";
			String partId = part != null ? part.id() : "source";
			return "source_" + sanitizeId(sourceId) + "_" + sanitizeId(partId);
		}

		/**
		 * Goes through the full constructor, so the copy gets its own Bounds and is normalized
		 * again.
		 */
		public PartWidget copy() {
			return new PartWidget(id, part, bounds, background, textShadow, sourceCategory, sourceId, sourceType, sourcePos, metricKey, metricLabel, textScale, paddingOffset, renderVariant);
		}

		public String getId() {
			return id;
		}

		/**
		 * Package-private, so only code in this package can rename a widget; a null or empty id
		 * keeps the old one.
		 */
		void setId(String newId) {
			this.id = newId != null && !newId.isEmpty() ? newId : this.id;
		}

		public Part getPart() {
			return part;
		}

		public SourceCategory getSourceCategory() {
			return sourceCategory;
		}

		public String getSourceId() {
			return sourceId;
		}

		public String getSourceType() {
			return sourceType;
		}

		public long getSourcePos() {
			return sourcePos;
		}

		public String getMetricKey() {
			return metricKey;
		}

		public String getMetricLabel() {
			return metricLabel;
		}

		public boolean isStressometerPart() {
			return part.isStressometerWidget();
		}

		public boolean hasBackground() {
			return background;
		}

		public void setBackground(boolean value) {
			this.background = value;
		}

		public boolean hasTextShadow() {
			return textShadow;
		}

		public void setTextShadow(boolean value) {
			this.textShadow = value;
		}

		public Bounds getBounds() {
			return bounds;
		}

		public float getTextScale() {
			return textScale;
		}

		/**
		 * Clamped to 0..1.5; any value up to 0.01, including 0, makes the widget inherit the
		 * global scale.
		 */
		public void setTextScale(float scale) {
			this.textScale = Math.max(0.0f, Math.min(1.5f, scale));
		}

		public int getPaddingOffset() {
			return paddingOffset;
		}

		public void setPaddingOffset(int offset) {
			this.paddingOffset = Math.max(-4, Math.min(8, offset));
		}

		public String getRenderVariant() {
			return renderVariant;
		}

		public void setRenderVariant(String value) {
			this.renderVariant = limit(value != null ? value : "", 32);
		}

		/**
		 * For example, an own scale of 0 with global 1.2 gives 1.2, while an own scale of 0.8
		 * gives 0.8 whatever the global value is.
		 */
		public float getEffectiveTextScale(float globalScale) {
			return textScale > 0.01f ? textScale : globalScale;
		}

		/**
		 * The sum is not clamped again: a global 8 and an own 8 give 16.
		 */
		public int getEffectivePaddingOffset(int globalOffset) {
			return globalOffset + paddingOffset;
		}

		/**
		 * Pixel rectangle using the part's raw minimums, ignoring text scale.
		 */
		public Bounds.ResolvedBounds resolveBounds(int screenWidth, int screenHeight) {
			return bounds.resolve(screenWidth, screenHeight, part.minWidth(), part.minHeight());
		}

		/**
		 * Scales the part's minimum size by the effective text scale, with a floor of 8 pixels;
		 * LOAD_GAUGE at 0.5, for example, needs only 70×18 instead of 140×36. A null state uses
		 * scale 1.
		 */
		public Bounds.ResolvedBounds resolveBounds(int screenWidth, int screenHeight, StressometerHudState state) {
			float scale = state != null ? getEffectiveTextScale(state.getGlobalTextScale()) : 1.0f;
			int adjustedMinWidth = Math.max(8, Math.round(part.minWidth() * scale));
			int adjustedMinHeight = Math.max(8, Math.round(part.minHeight() * scale));
			return bounds.resolve(screenWidth, screenHeight, adjustedMinWidth, adjustedMinHeight);
		}

		/**
		 * Converts a pixel rectangle into thousandths using the part's raw minimums; a screen of
		 * zero or negative size leaves the bounds untouched.
		 */
		public void setBoundsFromPixels(int x, int y, int width, int height, int screenWidth, int screenHeight) {
			bounds.setFromPixels(x, y, width, height, screenWidth, screenHeight, part.minWidth(), part.minHeight());
		}

		/**
		 * Runs the source-card migration first, so a card that became a specialized part can go
		 * through the replacement table in the same pass; returns true if the part, metrics or
		 * bounds changed.
		 */
		public boolean normalize() {
			boolean changed = migrateSourceCard();
			if (migrateLegacySpecializedPart())
				changed = true;
			if (bounds.normalize())
				changed = true;
			return changed;
		}

		/**
		 * Only SOURCE_CARD widgets migrate, taking the first catalog part for their type along
		 * with its key and label; with no definitions, the card stays as it is.
		 */
		private boolean migrateSourceCard() {
			if (part != Part.SOURCE_CARD)
				return false;
			List<SpecializedHudWidgetCatalog.Definition> definitions = SpecializedHudWidgetCatalog.definitionsFor(sourceType);
			if (definitions.isEmpty())
				return false;
			SpecializedHudWidgetCatalog.Definition definition = definitions.get(0);
			part = definition.part();
			metricKey = limit(definition.primaryKey(), 96);
			metricLabel = limit(definition.label(), 96);
			return true;
		}

		/**
		 * Swaps the part when legacyReplacement redirects it for this source type. The metrics are
		 * refreshed only when the catalog knows the new part; otherwise the old ones remain.
		 */
		private boolean migrateLegacySpecializedPart() {
			Part replacement = legacyReplacement(sourceType, part);
			if (replacement == null || replacement == part)
				return false;
			part = replacement;
			SpecializedHudWidgetCatalog.Definition definition = SpecializedHudWidgetCatalog.definitionFor(sourceType, replacement);
			if (definition != null) {
				metricKey = limit(definition.primaryKey(), 96);
				metricLabel = limit(definition.label(), 96);
			}
			return true;
		}

		/**
		 * The part must match exactly; after that, any one of three tests is enough, checked in
		 * order: the same non-empty source id, the same stored position, or the same non-empty
		 * source type.
		 */
		public boolean matchesSpecializedSource(SourceConfig source, Part targetPart) {
			if (source == null || targetPart == null || part != targetPart)
				return false;
			if (!sourceId.isEmpty() && sourceId.equals(source.getSourceId()))
				return true;
			if (sourcePos != Long.MIN_VALUE && source.getSourcePos() != null && sourcePos == source.getSourcePos()
				.asLong())
				return true;
			return !sourceType.isEmpty() && sourceType.equals(source.getSourceType());
		}

		/**
		 * Position, scale, padding and variant are written only when set, so load's defaults
		 * restore the same values. A scale at or below 0.01 is left out, and load reads it back as
		 * 0, which means inherit.
		 */
		public CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.putString("Id", id);
			tag.putString("Part", part.id());
			tag.putString("SourceCategory", sourceCategory.name());
			tag.putString("SourceId", sourceId);
			tag.putString("SourceType", sourceType);
			if (sourcePos != Long.MIN_VALUE)
				tag.putLong("SourcePos", sourcePos);
			tag.putString("MetricKey", metricKey);
			tag.putString("MetricLabel", metricLabel);
			tag.put("Bounds", bounds.save());
			CompoundTag style = new CompoundTag();
			style.putBoolean("Background", background);
			style.putBoolean("TextShadow", textShadow);
			if (textScale > 0.01f)
				style.putFloat("TextScale", textScale);
			if (paddingOffset != 0)
				style.putInt("PaddingOffset", paddingOffset);
			if (!renderVariant.isEmpty())
				style.putString("Variant", renderVariant);
			tag.put("Style", style);
			return tag;
		}

		/**
		 * Returns null for a null tag or for a part id that is neither current nor aliased, so the
		 * caller drops that entry. Missing bounds default to (60, 60) with the part's default
		 * size, and missing style flags default to true.
		 */
		public static PartWidget load(CompoundTag tag) {
			if (tag == null)
				return null;
			Part part = Part.byId(tag.getString("Part"));
			if (part == null)
				return null;
			Bounds bounds = new Bounds(60, 60, part.defaultWidth(), part.defaultHeight());
			if (tag.contains("Bounds", Tag.TAG_COMPOUND))
				bounds = Bounds.load(tag.getCompound("Bounds"));
			boolean background = true;
			boolean textShadow = true;
			SourceCategory sourceCategory = SourceCategory.byId(tag.getString("SourceCategory"));
			String sourceId = tag.getString("SourceId");
			String sourceType = tag.getString("SourceType");
			long sourcePos = tag.contains("SourcePos") ? tag.getLong("SourcePos") : Long.MIN_VALUE;
			String metricKey = tag.getString("MetricKey");
			String metricLabel = tag.getString("MetricLabel");
			if (tag.contains("Style", Tag.TAG_COMPOUND)) {
				CompoundTag style = tag.getCompound("Style");
				background = !style.contains("Background") || style.getBoolean("Background");
				textShadow = !style.contains("TextShadow") || style.getBoolean("TextShadow");
			}
			// Scale, padding and variant fall back to 0, 0 and empty when Style or the key is
			// missing.
			float textScale = tag.contains("Style", Tag.TAG_COMPOUND) && tag.getCompound("Style").contains("TextScale")
				? tag.getCompound("Style").getFloat("TextScale") : 0.0f;
			int paddingOffset = tag.contains("Style", Tag.TAG_COMPOUND) && tag.getCompound("Style").contains("PaddingOffset")
				? tag.getCompound("Style").getInt("PaddingOffset") : 0;
			String renderVariant = tag.contains("Style", Tag.TAG_COMPOUND) && tag.getCompound("Style").contains("Variant")
				? tag.getCompound("Style").getString("Variant") : "";
			// The constructor replaces an empty Id with the part's id.
			return new PartWidget(tag.getString("Id"), part, bounds, background, textShadow, sourceCategory, sourceId, sourceType, sourcePos, metricKey, metricLabel, textScale, paddingOffset, renderVariant);
		}

		/**
		 * Lowercases, then replaces every character outside a–z, 0–9 and underscore with an
		 * underscore; "Main Tank#2", for example, becomes "main_tank_2".
		 */
		private static String sanitizeId(String value) {
			if (value == null || value.isEmpty())
				return "unknown";
			return value.toLowerCase()
				.replaceAll("[^a-z0-9_]", "_");
		}

		/**
		 * Fixed redirect table keyed by exact source type, then by part; pairs not listed give
		 * null, which means keep the part. For example, a "Gimbal Sensor" widget on
		 * GIMBAL_ATTITUDE becomes GIMBAL_ANGLES.
		 */
		private static Part legacyReplacement(String sourceType, Part part) {
			if (sourceType == null || part == null)
				return null;
			return switch (sourceType) {
				case "Aero Flight Deck" -> switch (part) {
					case VELOCITY_AXIS -> Part.AERO_DRIVE;
					case ALTITUDE_HEIGHT -> Part.AERO_ALTITUDE;
					case GIMBAL_ATTITUDE -> Part.AERO_ORIENTATION;
					case CONTRAPTION_MARGINS -> Part.AERO_VERTICAL_MARGIN;
					case STATUS -> Part.AERO_SHIP_STATUS;
					default -> null;
				};
				case "Aeroline Director" -> switch (part) {
					case VELOCITY_AXIS -> Part.AEROLINE_STATUS_STRIP;
					case ALTITUDE_HEIGHT -> Part.AEROLINE_ALTITUDE_SCOPE;
					case GIMBAL_ATTITUDE -> Part.AEROLINE_DIRECTOR_WINDOW;
					case CONTRAPTION_MARGINS -> Part.AEROLINE_FOOTER;
					case STATUS -> Part.AEROLINE_MODE_BADGE;
					default -> null;
				};
				case "Gimbal Sensor" -> switch (part) {
					case GIMBAL_ATTITUDE -> Part.GIMBAL_ANGLES;
					default -> null;
				};
				default -> null;
			};
		}

		/**
		 * Null becomes empty; longer strings are cut to their first maxLength characters.
		 */
		private static String limit(String value, int maxLength) {
			if (value == null)
				return "";
			return value.length() > maxLength ? value.substring(0, maxLength) : value;
		}
	}

	/**
	 * Rectangle stored as four integers in thousandths of the screen. After normalize, width and
	 * height are in 10..1000, and x and y keep the rectangle inside 0..1000.
	 */
	public static class Bounds {
		private int xPermille;
		private int yPermille;
		private int widthPermille;
		private int heightPermille;

		public Bounds(int xPermille, int yPermille, int widthPermille, int heightPermille) {
			this.xPermille = xPermille;
			this.yPermille = yPermille;
			this.widthPermille = widthPermille;
			this.heightPermille = heightPermille;
			normalize();
		}

		public Bounds(Bounds other) {
			// A null argument gives the HUD's default rectangle 620, 600, 340, 320.
			this(other != null ? other.xPermille : 620, other != null ? other.yPermille : 600, other != null ? other.widthPermille : 340, other != null ? other.heightPermille : 320);
		}

		public Bounds copy() {
			return new Bounds(this);
		}

		/**
		 * The size is clamped first so the position limits can use it; for example, x 900 with
		 * width 340 becomes x 660. Returns whether any value changed.
		 */
		public boolean normalize() {
			int oldX = xPermille;
			int oldY = yPermille;
			int oldWidth = widthPermille;
			int oldHeight = heightPermille;
			widthPermille = clamp(widthPermille, 10, 1000);
			heightPermille = clamp(heightPermille, 10, 1000);
			xPermille = clamp(xPermille, 0, 1000 - widthPermille);
			yPermille = clamp(yPermille, 0, 1000 - heightPermille);
			return oldX != xPermille || oldY != yPermille || oldWidth != widthPermille || oldHeight != heightPermille;
		}

		public ResolvedBounds resolve(int screenWidth, int screenHeight) {
			return resolve(screenWidth, screenHeight, MIN_WIDTH, MIN_HEIGHT);
		}

		/**
		 * Converts to pixels: the size is raised to the minimums and cut to the screen less its
		 * margins, unless the minimum is larger, and then the position is kept within the margins.
		 * For 1920×1080 and 620, 600, 340, 320 with floors of 220×150, this gives width 653,
		 * height 346, x 1190 and y 648. A non-positive screen size returns a minimum-size
		 * rectangle at the origin.
		 */
		public ResolvedBounds resolve(int screenWidth, int screenHeight, int minWidth, int minHeight) {
			if (screenWidth <= 0 || screenHeight <= 0)
				return new ResolvedBounds(0, 0, Math.max(1, minWidth), Math.max(1, minHeight));
			// The integer product is taken first, then the float division; for example, 1920 × 340
			// = 652800, divided by 1000 is 652.8, which rounds to 653.
			int width = Math.max(minWidth, Math.round(screenWidth * widthPermille / 1000.0f));
			int height = Math.max(minHeight, Math.round(screenHeight * heightPermille / 1000.0f));
			width = Math.min(width, Math.max(minWidth, screenWidth - HUD_MARGIN * 2));
			height = Math.min(height, Math.max(minHeight, screenHeight - HUD_MARGIN * 2));
			int x = Math.round(screenWidth * xPermille / 1000.0f);
			int y = Math.round(screenHeight * yPermille / 1000.0f);
			// When the rectangle is wider than the space between the margins, the upper limit
			// falls to the margin, so x becomes 8 and the right edge can pass the right margin.
			x = clamp(x, HUD_MARGIN, Math.max(HUD_MARGIN, screenWidth - width - HUD_MARGIN));
			y = clamp(y, HUD_MARGIN, Math.max(HUD_MARGIN, screenHeight - height - HUD_MARGIN));
			return new ResolvedBounds(x, y, width, height);
		}

		public void setFromPixels(int x, int y, int width, int height, int screenWidth, int screenHeight) {
			setFromPixels(x, y, width, height, screenWidth, screenHeight, StressometerHudState.MIN_WIDTH, StressometerHudState.MIN_HEIGHT);
		}

		/**
		 * Inverse of resolve: clamps the pixel rectangle the same way, then stores each value as a
		 * rounded share of the screen. On a 1000×500 screen, for example, x 980 with width 300 is
		 * pulled back to x 692 and stored as 692 and 300. A non-positive screen leaves the bounds
		 * unchanged.
		 */
		public void setFromPixels(int x, int y, int width, int height, int screenWidth, int screenHeight, int minWidth, int minHeight) {
			if (screenWidth <= 0 || screenHeight <= 0)
				return;
			width = Math.min(Math.max(minWidth, width), Math.max(minWidth, screenWidth - HUD_MARGIN * 2));
			height = Math.min(Math.max(minHeight, height), Math.max(minHeight, screenHeight - HUD_MARGIN * 2));
			x = clamp(x, HUD_MARGIN, Math.max(HUD_MARGIN, screenWidth - width - HUD_MARGIN));
			y = clamp(y, HUD_MARGIN, Math.max(HUD_MARGIN, screenHeight - height - HUD_MARGIN));
			// Math.max(1, …) repeats the earlier guard, so the divisor is never zero.
			this.xPermille = Math.round(x * 1000.0f / Math.max(1, screenWidth));
			this.yPermille = Math.round(y * 1000.0f / Math.max(1, screenHeight));
			this.widthPermille = Math.round(width * 1000.0f / Math.max(1, screenWidth));
			this.heightPermille = Math.round(height * 1000.0f / Math.max(1, screenHeight));
			normalize();
		}

		public CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.putInt("XPermille", xPermille);
			tag.putInt("YPermille", yPermille);
			tag.putInt("WidthPermille", widthPermille);
			tag.putInt("HeightPermille", heightPermille);
			return tag;
		}

		/**
		 * Missing keys read as 0, which the constructor's normalize turns into a 10 by 10
		 * rectangle at the origin.
		 */
		public static Bounds load(CompoundTag tag) {
			return new Bounds(tag.getInt("XPermille"), tag.getInt("YPermille"), tag.getInt("WidthPermille"), tag.getInt("HeightPermille"));
		}

		/**
		 * If min is greater than max, min wins, because Math.max is applied last.
		 */
		private static int clamp(int value, int min, int max) {
			return Math.max(min, Math.min(max, value));
		}

		/**
		 * Pixel rectangle produced by resolve after its clamping.
		 */
		public record ResolvedBounds(int x, int y, int width, int height) {}
	}
}
