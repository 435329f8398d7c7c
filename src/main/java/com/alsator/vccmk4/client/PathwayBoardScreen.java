/*
 * Shows the pathway board as a standalone client screen. PathwayBoard does the layout and input
 * logic. The inner Host feeds it pathways, health, terrain, vehicles, trails and the log from
 * PathwayClientCache and the local player, and it turns the board's requests into server packets
 * or staff mode changes. Each frame the board draws into a Recorder, which is then replayed onto
 * the GUI, followed by either the inline text box or the board's tooltip. While a box from askText
 * is up, every mouse, key and character event goes to it until closeEdit runs.
 */
package com.alsator.vccmk4.client;

import com.alsator.client.LocalGuiDensity;
import com.alsator.surveyor.PathwayChecks;
import com.alsator.surveyor.RouteEvents;
import com.alsator.surveyor.RouteTrack;
import com.alsator.surveyor.SurveyorStaffItem;
import com.alsator.surveyor.client.PathwayClientCache;
import com.alsator.surveyor.client.StaffInput;
import com.alsator.surveyor.client.StaffMode;
import com.alsator.surveyor.core.PathHealth;
import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.core.SegmentCheck;
import com.alsator.surveyor.network.PathwayTerrainPacket;
import com.alsator.surveyor.network.RouteActionPacket;
import com.alsator.surveyor.network.SurveyorEditPacket;
import com.alsator.vccmk4.console.BoardHost;
import com.alsator.vccmk4.console.PathwayBoard;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The pathway board as a standalone screen.
 */
public class PathwayBoardScreen extends Screen implements LocalGuiDensity {

	/** The instance currently shown, or null */
	@Nullable
	private static PathwayBoardScreen open;

	/** The board logic this screen hosts */
	private final PathwayBoard board;

	/**
	 * Collects the board's draw calls during render so they can be replayed onto the real
	 * GuiGraphics with this screen's font.
	 */
	private final Vcc4Screen.Recorder recorder = new Vcc4Screen.Recorder();

	/** The inline line editor in use, or null */
	@Nullable
	private EditBox edit;

	/**
	 * Callback that receives the accepted text of the current edit box; it is set and cleared
	 * together with edit.
	 */
	@Nullable
	private Consumer<String> editDone;

	/**
	 * The board gets a fresh Host bound to this screen, so its queries read this screen's font,
	 * width, height and edit state.
	 */
	private PathwayBoardScreen(@Nullable UUID pathway, @Nullable UUID vehicle, int tab) {
		super(Component.translatable("gui.create_stats.pathways.title"));
		board = new PathwayBoard(new Host(), pathway, vehicle, tab);
	}

	/** Opens the board on the given tab; a null tab becomes -1 */
	public static void open(@Nullable UUID pathway, @Nullable UUID vehicle, @Nullable Integer tab) {
		Minecraft.getInstance().setScreen(new PathwayBoardScreen(pathway, vehicle, tab == null ? -1 : tab));
	}

	/**
	 * Needs both checks: open is only cleared in removed(), so this also confirms that the
	 * instance is still the current screen.
	 */
	public static boolean isOpen() {
		return open != null && Minecraft.getInstance().screen == open;
	}

	public static void refresh() {
	}

	@Override
	protected void init() {
		// init can run more than once for the same screen, for example on a resize; re-assigning
		// the same instance is harmless.
		open = this;
	}

	@Override
	public void removed() {
		// Another instance may already have replaced this one in init, so only the owner clears
		// the field.
		if (open == this)
			open = null;
		super.removed();
	}

	/** The largest scale, up to the chosen one, at which the board still fits the window */
	@Override
	public int maxEffectiveGuiScale() {
		Window window = Minecraft.getInstance().getWindow();
		// Example: a 1920x1080 window at gui scale 4 gives 480x270, which fails the 280 height
		// check; scale 3 gives 640x360 and is returned. Scale 1 is the floor whatever the window
		// size.
		int max = Math.max(1, (int) Math.round(window.getGuiScale()));
		for (int s = max; s > 1; s--)
			if (window.getWidth() / s >= 464 && window.getHeight() / s >= 280)
				return s;
		return 1;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
		super.render(graphics, mouseX, mouseY, partial);

		// Drawing order matters: the board first, then the edit box or the tooltip over it, so
		// overlays are never covered by board content.
		recorder.begin();
		// while a line is being edited the board does not see the cursor
		board.render(recorder, width, height, edit != null ? -100 : mouseX, edit != null ? -100 : mouseY);
		recorder.replay(graphics, font);

		if (edit != null) {
			// Backdrop extends 4 pixels around the box and 16 above it to make room for the prompt
			// line drawn 12 above.
			graphics.fill(edit.getX() - 4, edit.getY() - 16, edit.getX() + edit.getWidth() + 4,
					edit.getY() + edit.getHeight() + 4, 0xE0101010);
			graphics.drawString(font, I18n.get("gui.create_stats.pathways.name_prompt"), edit.getX(),
					edit.getY() - 12, 0xFFE4B763, false);
			edit.render(graphics, mouseX, mouseY, partial);
		} else {
			List<String> tip = board.tooltip();
			if (!tip.isEmpty()) {
				List<Component> lines = new ArrayList<>(tip.size());
				for (String line : tip)
					lines.add(Component.literal(line));
				graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
			}
		}
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// An open edit box captures every click: a click outside it cancels the edit rather than
		// reaching the board.
		if (edit != null) {
			if (!edit.isMouseOver(mouseX, mouseY))
				closeEdit(false);
			else
				edit.mouseClicked(mouseX, mouseY, button);
			return true;
		}
		if (board.mouseClicked(mouseX, mouseY, button))
			return true;
		return super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
		// Drag and release skip the board while editing but still fall through to the base screen,
		// which forwards them to the box widget.
		return edit == null && board.mouseDragged(mouseX, mouseY, button)
				|| super.mouseDragged(mouseX, mouseY, button, dx, dy);
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		return edit == null && board.mouseReleased(mouseX, mouseY, button)
				|| super.mouseReleased(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double h, double v) {
		if (edit != null)
			return true;
		return board.mouseScrolled(mouseX, mouseY, v) || super.mouseScrolled(mouseX, mouseY, h, v);
	}

	@Override
	public boolean keyPressed(int key, int scan, int mods) {
		if (edit != null) {
			// Two codes commit the text and one discards it; every other key goes to the box and
			// is reported as handled even if the box ignores it.
			if (key == 257 || key == 335)
				closeEdit(true);
			else if (key == 256)
				closeEdit(false);
			else if (!edit.keyPressed(key, scan, mods)) {
				/* swallowed: a hotkey must not fire under the box */
			}
			return true;
		}
		if (board.keyPressed(key))
			return true;
		// The inventory key closes the board, but only after the board has declined the key.
		if (minecraft != null && minecraft.options.keyInventory.matches(key, scan)) {
			onClose();
			return true;
		}
		return super.keyPressed(key, scan, mods);
	}

	@Override
	public boolean charTyped(char ch, int mods) {
		if (edit != null)
			return edit.charTyped(ch, mods);
		return super.charTyped(ch, mods);
	}

	private void closeEdit(boolean accept) {
		// Both fields are cleared before the callback runs, so a callback that opens another
		// askText is not wiped out afterwards.
		EditBox box = edit;
		Consumer<String> done = editDone;
		edit = null;
		editDone = null;
		if (box != null)
			removeWidget(box);
		if (accept && box != null && done != null) {
			String text = box.getValue().strip();
			// Whitespace-only or empty text is dropped silently and the callback never fires.
			if (!text.isEmpty())
				done.accept(text);
		}
	}

	/**
	 * Adapter the board calls for all client data and actions; as an inner class it reads and
	 * changes the enclosing screen's fields.
	 */
	private final class Host implements BoardHost {

		@Override
		public List<Line> pathways() {
			UUID me = Minecraft.getInstance().player == null ? new UUID(0, 0)
					: Minecraft.getInstance().player.getUUID();
			List<Line> out = new ArrayList<>();
			for (PathwayClientCache.Entry entry : PathwayClientCache.all()) {
				Pathway p = entry.pathway;
				PathwayChecks.Result check = entry.lastChecks();
				int level = 0;
				String why = "";
				// Level encoding for the board: 2 for red, 1 for amber, 0 for none. why is the
				// localized warning prefix plus the reason text.
				PathHealth.Item first = PathHealth.first(PathwayClientCache.health(p.id()));

				/* live health first, else the worst finding of the last check */
				if (first != null) {
					level = first.level() == SegmentCheck.Level.RED ? 2 : 1;
					why = (level == 2 ? I18n.get("gui.create_stats.pathways.warn_red")
							: I18n.get("gui.create_stats.pathways.warn_amber")) + " " + first.why();
				} else if (check != null) {
					SegmentCheck.Level worst = SegmentCheck.worst(check.findings());
					level = worst == SegmentCheck.Level.RED ? 2 : worst == SegmentCheck.Level.AMBER ? 1 : 0;
					// Takes the first finding at the worst level. FINE and UNKNOWN never give a
					// reason, so a check whose worst level is FINE leaves level 0 and why empty.
					for (SegmentCheck.Finding f : check.findings()) {
						if (f.level() != worst || f.level() == SegmentCheck.Level.FINE
								|| f.level() == SegmentCheck.Level.UNKNOWN)
							continue;
						why = (worst == SegmentCheck.Level.RED ? I18n.get("gui.create_stats.pathways.warn_red")
								: I18n.get("gui.create_stats.pathways.warn_amber")) + " " + f.why();
						break;
					}
				}

				boolean mine = p.owner().equals(me);
				// Editable if owned by the local player, shared, or the player has permission
				// level 2 or higher.
				boolean canEdit = mine || p.shared() || Minecraft.getInstance().player != null
						&& Minecraft.getInstance().player.hasPermissions(2);
				out.add(new Line(p, entry.owner, PathwayClientCache.vehiclesOn(p.id()).size(), level, why, mine,
						canEdit));
			}
			/* mine first, then by name */
			out.sort((a, b) -> {
				if (a.mine() != b.mine())
					return a.mine() ? -1 : 1;
				return a.pathway().name().compareToIgnoreCase(b.pathway().name());
			});
			return out;
		}

		@Override
		public List<Health> health(UUID pathway) {
			List<Health> out = new ArrayList<>();
			// Enum ordinals are passed as ints, so reordering the level or fix enums changes what
			// the board receives.
			for (PathHealth.Item item : PathwayClientCache.health(pathway))
				out.add(new Health(item.level().ordinal(), item.from(), item.to(), item.why(),
						item.fix().ordinal(), item.node(), item.at()));
			return out;
		}

		@Override
		public boolean healthKnown(UUID pathway) {
			return PathwayClientCache.healthKnown(pathway);
		}

		/**
		 * Built colour arrays per pathway, together with the packet each was built from; entries
		 * are replaced, not removed.
		 */
		private final Map<UUID, Terrain> terrainCache = new HashMap<>();
		private final Map<UUID, PathwayTerrainPacket> terrainFrom = new HashMap<>();

		@Override
		public List<Terrain> terrain() {
			List<Terrain> out = new ArrayList<>();
			/* the colours are rebuilt only when a fresh sample lands */
			for (PathwayTerrainPacket t : PathwayClientCache.terrain()) {
				// Reference comparison: only a new packet object rebuilds the colours, so repeated
				// frames reuse the cached array.
				if (terrainFrom.get(t.pathway()) != t) {
					int[] argb = new int[t.colours().length];
					for (int i = 0; i < argb.length; i++) {
						// The byte is masked to 0..255; id 0 leaves the cell at 0, fully
						// transparent.
						int col = t.colours()[i] & 0xFF;
						if (col != 0) {
							// Example: rgb 0x112233 becomes 0xFF332211, with alpha forced opaque.
							int rgb = MapColor.getColorFromPackedId(col);
							/* the API is ABGR, the renderer is ARGB: red and blue trade places */
							argb[i] = 0xFF000000 | (rgb & 0xFF) << 16 | rgb & 0xFF00 | rgb >> 16 & 0xFF;
						}
					}
					terrainCache.put(t.pathway(), new Terrain(t.x0(), t.z0(), t.cell(), t.w(), t.h(), argb));
					terrainFrom.put(t.pathway(), t);
				}
				out.add(terrainCache.get(t.pathway()));
			}
			return out;
		}

		@Override
		public List<BoardHost.Vehicle> vehicles() {
			List<BoardHost.Vehicle> out = new ArrayList<>();
			double serverNow = PathwayClientCache.serverTime();
			for (PathwayClientCache.Vehicle v : PathwayClientCache.vehicles()) {
				// Vehicles without a current track are left off the board.
				if (v.now == null)
					continue;
				RouteTrack n = v.now;
				// The interpolated position uses elements 0, 2 and 3 of the array; game time falls
				// back to 0 with no level.
				double[] at = v.at(Minecraft.getInstance().level == null ? 0.0
						: Minecraft.getInstance().level.getGameTime());
				out.add(new Vehicle(n.console(), n.pathway(), n.name(), n.state(), n.reason(),
						at[0], at[2], (float) at[3], n.speed(), n.s(), n.nextStop(), n.eta(),
						n.waitFraction(), n.waitText(), n.laps(), n.lastLap(), n.cargo()));
			}
			return out;
		}

		@Override
		public List<Trail> trails(UUID pathway) {
			List<Trail> out = new ArrayList<>();
			for (PathwayClientCache.Vehicle v : PathwayClientCache.vehiclesOn(pathway)) {
				PathwayClientCache.Trail trail = v.trail();
				// Vehicles with no recorded trail samples are skipped.
				if (trail.time().length == 0)
					continue;
				out.add(new Trail(v.now.console(), v.now.name(), trail.time(), trail.s(), trail.laps()));
			}
			return out;
		}

		@Override
		public List<LogLine> log() {
			List<LogLine> out = new ArrayList<>();
			for (RouteEvents.Line line : PathwayClientCache.log())
				out.add(new LogLine(line.time(), line.pathway(), line.text()));
			return out;
		}

		@Override
		public long now() {
			return PathwayClientCache.serverTime();
		}

		@Override
		@Nullable
		public double[] you() {
			LocalPlayer player = Minecraft.getInstance().player;
			return player == null ? null : new double[] { player.getX(), player.getZ() };
		}

		@Override
		public double groundY(double x, double z, double near) {
			ClientLevel level = Minecraft.getInstance().level;
			if (level == null)
				return near;
			/* probe from the given height, then 16 blocks higher, else keep the given height */
			double y = PathwayChecks.groundAt(level, x, near, z, new BlockPos.MutableBlockPos());
			if (!Double.isNaN(y))
				return y;
			y = PathwayChecks.groundAt(level, x, near + 16, z, new BlockPos.MutableBlockPos());
			return Double.isNaN(y) ? near : y;
		}

		@Override
		public String heldItem() {
			LocalPlayer player = Minecraft.getInstance().player;
			if (player == null)
				return "";
			ItemStack stack = player.getMainHandItem();
			// The staff is skipped in favour of the off hand, so holding the staff with an item in
			// the other hand reports that item. The result is a registry id, or "" for an empty
			// hand.
			if (stack.isEmpty() || stack.getItem() instanceof SurveyorStaffItem)
				stack = player.getOffhandItem();
			return stack.isEmpty() ? ""
					: BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
		}

		@Override
		public String heldFluid() {
			LocalPlayer player = Minecraft.getInstance().player;
			if (player == null)
				return "";
			/* a bucket in either hand, empty excluded */
			for (ItemStack stack : List.of(player.getMainHandItem(), player.getOffhandItem()))
				if (stack.getItem() instanceof BucketItem bucket
						&& bucket.content != Fluids.EMPTY)
					return BuiltInRegistries.FLUID.getKey(bucket.content).toString();
			return "";
		}

		@Override
		public String itemName(String id) {
			// Lookup order is item, then fluid, then the raw id; an unparseable id is also
			// returned unchanged.
			ResourceLocation rl = ResourceLocation.tryParse(id);
			if (rl == null)
				return id;
			Optional<Item> item = BuiltInRegistries.ITEM.getOptional(rl);
			if (item.isPresent())
				return new ItemStack(item.get()).getHoverName().getString();
			Optional<Fluid> fluid = BuiltInRegistries.FLUID.getOptional(rl);
			return fluid.isPresent() ? fluid.get().getFluidType().getDescription().getString() : id;
		}

		@Override
		public void sendEdit(int op, UUID pathway, long time, int node, double x, double z, double y, int toTime,
				String name, byte[] points) {
			PacketDistributor.sendToServer(new SurveyorEditPacket(op, pathway, time, node, x, z, y, toTime, name, points));
		}

		@Override
		public void sendOrder(int op, UUID pathway, UUID vehicle, int value) {
			// Route orders carry 0L in the packet's time field.
			PacketDistributor.sendToServer(new RouteActionPacket(op, pathway, 0L, vehicle, value));
		}

		@Override
		public void useWithStaff(UUID pathway) {
			// Selects the pathway for the staff and closes the board, handing control back to the
			// world.
			StaffInput.select(pathway);
			PathwayBoardScreen.this.onClose();
		}

		@Override
		public void startNew() {
			/* a new pathway starts in survey mode with nothing selected */
			StaffInput.select(null);
			StaffInput.setMode(StaffMode.SURVEY);
			PathwayBoardScreen.this.onClose();
			LocalPlayer player = Minecraft.getInstance().player;
			if (player != null)
				player.displayClientMessage(Component.translatable("create_stats.surveyor.hud.start_hint"), true);
		}

		@Override
		public void askText(String start, int max, Consumer<String> done) {
			// Box is centred; example: on a 180-wide screen w is 140 and x is 20. It sits 8 above
			// the vertical centre.
			int w = Math.min(200, width - 40);
			EditBox box = new EditBox(font, (width - w) / 2, height / 2 - 8, w, 16, Component.empty());
			box.setMaxLength(max);
			box.setValue(start == null ? "" : start);
			box.setFocused(true);
			edit = box;
			editDone = done;
			// Registering the widget and focusing it makes the base screen's handlers reach it;
			// closeEdit removes it again.
			addRenderableWidget(box);
			PathwayBoardScreen.this.setFocused(box);
		}

		@Override
		public void pin(UUID vehicle) {
			StaffInput.pin(vehicle);
			// Pins the vehicle and switches the staff to watch mode before leaving the screen.
			StaffInput.setMode(StaffMode.WATCH);
			PathwayBoardScreen.this.onClose();
		}

		@Override
		public int width(String s) {
			return font.width(s);
		}

		@Override
		public String tr(String key, Object... args) {
			return I18n.get(key, args);
		}

		@Override
		public String name(String id) {
			// Null or empty gives ""; otherwise an existing translation key is translated, and
			// anything else is shown as given.
			if (id == null || id.isEmpty())
				return "";
			return I18n.exists(id) ? I18n.get(id) : id;
		}

		@Override
		public String keyName(int key) {
			return Vcc4Keys.name(key);
		}

		@Override
		public List<String> keyAlso(int code) {
			return Vcc4Keys.alsoBound(code);
		}

		@Override
		public boolean keyLeavesSeat(int code) {
			return Vcc4Keys.leavesSeat(code);
		}

		@Override
		public int resolveKey(int key, int scan) {
			return Vcc4Keys.resolve(key, scan);
		}

		@Override
		public int resolveMouse(int button) {
			return Vcc4Keys.resolveMouse(button);
		}

		@Override
		public void send(int verb, int qualifier, int speed, long time) {
			// nothing to send from this screen
		}

		@Override
		public void click() {
			// UI click sound at normal pitch.
			Minecraft.getInstance().getSoundManager()
					.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
		}
	}
}
