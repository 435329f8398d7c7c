/*
 * Holds one calculator block's state (expression, result, error, mode, history, pinned formulas,
 * plot range and last key pressed) and links same-facing neighbouring calculators into one
 * rectangular multiblock. Only the controller block keeps the working calculator state: button
 * presses on any member are forwarded to it, and the client texture is keyed by its position.
 * Server-side, detectAndFormMultiblock floods the cluster, picks the largest rectangle and writes
 * controller, width and height into every member; onRemoved undoes that and re-forms from a
 * survivor. State reaches clients through getUpdateTag and the data packet, both of which end in
 * loadAdditional.
 */
package com.alsator.blockentity;

import com.alsator.renderer.CalculatorTextureManager;
import com.alsator.util.ExpressionEvaluator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class CalculatorBE extends BlockEntity {
    /**
     * Caps applied on every write and load: history and pinned lists are cut from the end, and
     * text is truncated by trimText. FACE_PRESS_DURATION is in game ticks.
     */
    private static final int MAX_HISTORY = 24;
    private static final int MAX_PINNED_FORMULAS = 12;
    private static final int MAX_EXPRESSION_LENGTH = 256;
    private static final int MAX_RESULT_LENGTH = 96;
    private static final int FACE_PRESS_DURATION = 6;

    private String expression = "";
    private String lastResultText = "";
    private String errorMessage = "";
    private boolean scientificMode = false;
    private final List<String> history = new ArrayList<>();
    private final List<String> pinnedFormulas = new ArrayList<>();
    private double plotMinX = -10.0;
    private double plotMaxX = 10.0;
    /**
     * Multiblock link, written only by detectAndFormMultiblock and onRemoved and persisted in
     * saveAdditional. A non-controller member stores the same controllerPos, width and height as
     * its controller, so getMultiblockMembers gives the same rectangle from any member.
     */
    private boolean isController = true;
    private BlockPos controllerPos = null;
    private int multiblockWidth = 1;
    private int multiblockHeight = 1;
    /**
     * Together these drive the pressed-key highlight. The tick default here is the same value
     * loadCalculatorState uses when the key is absent.
     */
    private String lastPressedToken = "";
    private long lastPressedTick = -2305843009213693952L;

    public CalculatorBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.controllerPos = pos;  // Default to self as controller
        this.multiblockWidth = 1;
        this.multiblockHeight = 1;
        this.lastPressedToken = "";
        this.lastPressedTick = -2305843009213693952L;
    }

    public boolean isController() {
        return isController;
    }

    public BlockPos getControllerPos() {
        return controllerPos;
    }

    /**
     * Falls back to this block when the level is not yet set, when no controller is recorded, or
     * when the controller position no longer holds a CalculatorBE. Callers therefore never get
     * null.
     */
    public CalculatorBE getControllerBE() {
        if (isController) {
            return this;
        }
        if (level == null || controllerPos == null) {
            return this;
        }
        BlockEntity be = level.getBlockEntity(controllerPos);
        return be instanceof CalculatorBE ? (CalculatorBE) be : this;
    }

    public int getMultiblockWidth() {
        return multiblockWidth;
    }

    public int getMultiblockHeight() {
        return multiblockHeight;
    }

    public String getExpression() {
        return this.expression;
    }

    public String getLastResultText() {
        return this.lastResultText;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public boolean isScientificMode() {
        return this.scientificMode;
    }

    public List<String> getHistory() {
        return Collections.unmodifiableList(this.history);
    }

    public List<String> getPinnedFormulas() {
        return Collections.unmodifiableList(this.pinnedFormulas);
    }

    public double getPlotMinX() {
        return this.plotMinX;
    }

    public double getPlotMaxX() {
        return this.plotMaxX;
    }

    /**
     * Shows the token only for FACE_PRESS_DURATION ticks after the press. For example, a press at
     * tick 100 is shown through tick 106 (difference 6) and is blank from tick 107.
     */
    public String getRenderedPressedToken(long gameTime) {
        if (this.lastPressedToken == null || this.lastPressedToken.isEmpty()) {
            return "";
        }
        if (gameTime - this.lastPressedTick > FACE_PRESS_DURATION) {
            return "";
        }
        return this.lastPressedToken;
    }

    /**
     * Each setter truncates through trimText, so null becomes an empty string, and then requests a
     * client texture repaint. The repaint only happens on the client.
     */
    public void setExpression(String expression) {
        this.expression = trimExpression(expression);
        this.markTextureDirtyClient();
    }

    public void setLastResultText(String resultText) {
        this.lastResultText = trimText(resultText, MAX_RESULT_LENGTH);
        this.markTextureDirtyClient();
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = trimText(formatErrorMessage(errorMessage), MAX_RESULT_LENGTH);
        this.markTextureDirtyClient();
    }

    public void setScientificMode(boolean scientificMode) {
        this.scientificMode = scientificMode;
        this.markTextureDirtyClient();
    }

    /**
     * An empty or reversed range is widened to one unit above minX. For example, (5, 5) and (5, 2)
     * both become 5 to 6. Unlike the other setters, this one requests no repaint.
     */
    public void setPlotRange(double minX, double maxX) {
        if (maxX <= minX) {
            maxX = minX + 1.0;
        }
        this.plotMinX = minX;
        this.plotMaxX = maxX;
    }

    public void clearEntry() {
        this.expression = "";
        this.lastResultText = "";
        this.errorMessage = "";
        this.markTextureDirtyClient();
    }

    public void clearHistory() {
        this.history.clear();
        this.markTextureDirtyClient();
    }

    /**
     * Pins act as a most-recent-first set: an existing equal entry is removed and re-added at
     * index 0. Once past MAX_PINNED_FORMULAS, the oldest entries at the end are dropped. Blank or
     * null input pins nothing and returns false.
     */
    public boolean pinFormula(String expression) {
        String normalized = trimExpression(expression);
        if (normalized.isEmpty()) {
            return false;
        }

        this.pinnedFormulas.remove(normalized);
        this.pinnedFormulas.add(0, normalized);
        this.trimPinnedFormulas();
        this.markTextureDirtyClient();
        return true;
    }

    public void clearPinnedFormulas() {
        this.pinnedFormulas.clear();
        this.markTextureDirtyClient();
    }

    /**
     * Any member forwards the press to its controller, so only the controller's expression ever
     * changes. The isController check below stops a block that getControllerBE resolved to itself,
     * because its controller was missing, from editing its own state.
     */
    public boolean pressFaceButton(String token) {
        CalculatorBE controller = this.getControllerBE();
        if (controller != this) {
            return controller.pressFaceButton(token);
        }

        if (!this.isController) {
            return false;
        }

        if (token == null || token.isEmpty()) {
            return false;
        }

        this.lastPressedToken = token;
        // Without a level the press is stamped at tick 0.
        this.lastPressedTick = this.level != null ? this.level.getGameTime() : 0L;

        // "C" clears expression, result and error; "__backspace__" drops the last character; "="
        // evaluates. Any other token is appended as-is and the result is cut to
        // MAX_EXPRESSION_LENGTH, so typing past 256 characters silently discards the overflow.
        if ("C".equals(token)) {
            clearEntry();
        } else if ("__backspace__".equals(token)) {
            if (!this.expression.isEmpty()) {
                this.expression = this.expression.substring(0, this.expression.length() - 1);
            }
            this.errorMessage = "";
        } else if ("=".equals(token)) {
            evaluateExpression();
        } else {
            this.expression = trimExpression(this.expression + token);
            this.errorMessage = "";
        }

        // syncState marks the block changed and, on the server, pushes the new state to clients.
        // On the client, it repaints instead.
        syncState();
        return true;
    }

    /**
     * Whitespace-only input counts as empty and is reported through the same friendly text as an
     * evaluator error. On success the result is truncated to MAX_RESULT_LENGTH and recorded as
     * "expression = result" in history.
     */
    public boolean evaluateExpression() {
        if (this.expression == null || this.expression.trim().isEmpty()) {
            this.errorMessage = formatErrorMessage("Expression is empty");
            this.lastResultText = "";
            this.markTextureDirtyClient();
            return false;
        }

        try {
            this.lastResultText = trimText(
                    ExpressionEvaluator.evaluate(this.expression, this.scientificMode).getFormatted(),
                    MAX_RESULT_LENGTH);
            this.errorMessage = "";
            this.addHistoryEntry(this.expression + " = " + this.lastResultText);
            this.markTextureDirtyClient();
            return true;
        } catch (ExpressionEvaluator.EvaluationException e) {
            this.lastResultText = "";
            this.errorMessage = trimText(formatErrorMessage(e.getMessage()), MAX_RESULT_LENGTH);
            this.markTextureDirtyClient();
            return false;
        }
    }

    /**
     * Replaces the whole calculator state from a tag and then pushes or repaints through
     * syncState.
     */
    public void applyClientState(CompoundTag tag) {
        loadCalculatorState(tag);
        syncState();
    }

    /**
     * Multiblock fields are not written here; saveAdditional adds them beside this compound. This
     * method and loadCalculatorState must use the same key names.
     */
    public CompoundTag saveCalculatorState() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Expression", this.expression);
        tag.putString("Result", this.lastResultText);
        tag.putString("Error", this.errorMessage);
        tag.putBoolean("Scientific", this.scientificMode);
        tag.putDouble("PlotMinX", this.plotMinX);
        tag.putDouble("PlotMaxX", this.plotMaxX);
        tag.putString("LastPressedToken", this.lastPressedToken);
        tag.putLong("LastPressedTick", this.lastPressedTick);

        ListTag historyTag = new ListTag();
        for (String entry : this.history) {
            historyTag.add(StringTag.valueOf(entry));
        }
        tag.put("History", historyTag);

        ListTag pinnedTag = new ListTag();
        for (String formula : this.pinnedFormulas) {
            pinnedTag.add(StringTag.valueOf(formula));
        }
        tag.put("PinnedFormulas", pinnedTag);

        return tag;
    }

    /**
     * Every field is overwritten, so a missing string key reads as empty and a missing boolean as
     * false. The plot range falls back to -10 to 10, and a reversed stored range is repaired the
     * same way as in setPlotRange.
     */
    public void loadCalculatorState(CompoundTag tag) {
        this.expression = trimExpression(tag.getString("Expression"));
        this.lastResultText = trimText(tag.getString("Result"), MAX_RESULT_LENGTH);
        this.errorMessage = trimText(tag.getString("Error"), MAX_RESULT_LENGTH);
        this.scientificMode = tag.getBoolean("Scientific");
        this.plotMinX = tag.contains("PlotMinX") ? tag.getDouble("PlotMinX") : -10.0;
        this.plotMaxX = tag.contains("PlotMaxX") ? tag.getDouble("PlotMaxX") : 10.0;
        this.lastPressedToken = trimText(tag.getString("LastPressedToken"), 32);
        this.lastPressedTick = tag.contains("LastPressedTick") ? tag.getLong("LastPressedTick") : -2305843009213693952L;
        if (this.plotMaxX <= this.plotMinX) {
            this.plotMaxX = this.plotMinX + 1.0;
        }

        this.history.clear();
        // History entries are cut to 128 characters each, and the list to MAX_HISTORY, keeping the
        // first entries.
        if (tag.contains("History", Tag.TAG_LIST)) {
            ListTag historyTag = tag.getList("History", Tag.TAG_STRING);
            for (int i = 0; i < historyTag.size(); i++) {
                this.history.add(trimText(historyTag.getString(i), 128));
            }
        }
        this.trimHistory();

        this.pinnedFormulas.clear();
        // Blank and duplicate pins are skipped, keeping the first occurrence, so a hand-edited tag
        // cannot break the set rule that pinFormula keeps.
        if (tag.contains("PinnedFormulas", Tag.TAG_LIST)) {
            ListTag pinnedTag = tag.getList("PinnedFormulas", Tag.TAG_STRING);
            for (int i = 0; i < pinnedTag.size(); i++) {
                String normalized = trimExpression(pinnedTag.getString(i));
                if (!normalized.isEmpty() && !this.pinnedFormulas.contains(normalized)) {
                    this.pinnedFormulas.add(normalized);
                }
            }
        }
        this.trimPinnedFormulas();
    }

    /**
     * Same most-recent-first rule as pinFormula. Re-evaluating an identical expression and result
     * moves that entry to the top rather than duplicating it.
     */
    private void addHistoryEntry(String entry) {
        String normalized = trimText(entry, 128);
        if (normalized.isEmpty()) {
            return;
        }
        this.history.remove(normalized);
        this.history.add(0, normalized);
        this.trimHistory();
    }

    private void trimHistory() {
        while (this.history.size() > MAX_HISTORY) {
            this.history.remove(this.history.size() - 1);
        }
    }

    private void trimPinnedFormulas() {
        while (this.pinnedFormulas.size() > MAX_PINNED_FORMULAS) {
            this.pinnedFormulas.remove(this.pinnedFormulas.size() - 1);
        }
    }

    private static String trimExpression(String expression) {
        return trimText(expression, MAX_EXPRESSION_LENGTH);
    }

    /**
     * Truncation is by UTF-16 char count, so a cut can split a surrogate pair.
     */
    private static String trimText(String value, int limit) {
        if (value == null) {
            return "";
        }
        if (value.length() <= limit) {
            return value;
        }
        return value.substring(0, limit);
    }

    /**
     * Maps known evaluator messages to player-facing text and passes unknown messages through
     * unchanged. The match is exact, so a message that differs in case or wording falls through to
     * default.
     */
    public static String formatErrorMessage(String errorMessage) {
        if (errorMessage == null || errorMessage.isBlank()) {
            return "";
        }
        return switch (errorMessage) {
            case "Expression is empty" -> "Enter a formula";
            case "x is only available while plotting" -> "Use Plot to graph x-based formulas";
            case "x needs scientific mode" -> "Enable Scientific to use x";
            case "pi needs scientific mode" -> "Enable Scientific to use pi";
            case "e needs scientific mode" -> "Enable Scientific to use e";
            case "Powers need scientific mode" -> "Enable Scientific to use ^";
            case "Functions need scientific mode" -> "Enable Scientific to use sin, cos, log, etc.";
            case "Plot range must increase" -> "Set x min below x max";
            case "Result is not finite" -> "Result is too large or undefined";
            case "Division by zero" -> "Division by zero";
            // The evaluator reports running out of input as the NUL character.
            case "Unexpected '\0'" -> "Unexpected end of expression";
            default -> errorMessage;
        };
    }

    private void syncState() {
        this.setChanged();
        if (this.level == null) {
            return;
        }
        if (this.level.isClientSide()) {
            markTextureDirtyClient();
            return;
        }
        BlockState state = this.getBlockState();
        // Flag 3 both notifies neighbours and sends the block to clients, which triggers
        // getUpdatePacket.
        this.level.sendBlockUpdated(this.worldPosition, state, state, 3);
    }

    private void markTextureDirtyClient() {
        if (this.level != null && this.level.isClientSide()) {
            // Texture is keyed by the controller's position, so all members of a multiblock share
            // and repaint one texture.
            CalculatorTextureManager.markDirty(getControllerBE().getBlockPos());
        }
    }

    /**
     * Dissolves the multiblock this block belongs to into single blocks and lets
     * a surviving member re-form the largest remaining rectangle.
     */
    public void onRemoved() {
        // Reshaping runs only on the server, since the results reach clients through the block
        // update packets.
        if (this.level == null || this.level.isClientSide()) return;

        // Members must be read before the reset below, because getMultiblockMembers derives the
        // rectangle from this block's controllerPos, width and height.
        List<BlockPos> members = getMultiblockMembers();

        // First, make all remaining members singletons
        this.isController = true;
        this.controllerPos = this.worldPosition;
        this.multiblockWidth = 1;
        this.multiblockHeight = 1;
        for (BlockPos pos : members) {
            if (pos.equals(this.worldPosition)) continue;
            BlockEntity be = this.level.getBlockEntity(pos);
            if (be instanceof CalculatorBE other) {
                other.isController = true;
                other.controllerPos = pos;
                other.multiblockWidth = 1;
                other.multiblockHeight = 1;
                other.setChanged();
                // Each reset member is sent to clients at once, so any member the re-detection
                // below leaves outside the new rectangle still shows as a singleton.
                this.level.sendBlockUpdated(pos, other.getBlockState(), other.getBlockState(), 3);
            }
        }

        // Pick any alive member and re-detect — it'll form the new rectangle.
        for (BlockPos pos : members) {
            if (pos.equals(this.worldPosition)) continue; // this is about to vanish
            BlockEntity be = this.level.getBlockEntity(pos);
            if (be instanceof CalculatorBE survivor) {
                // One survivor's flood fill reaches every connected same-facing block, so a single
                // call re-forms the whole remaining cluster. Survivors split into separate groups
                // by the removal are left as singletons.
                survivor.detectAndFormMultiblock();
                break;
            }
        }
    }

    /**
     * Detects all adjacent CalculatorBE blocks with the same facing and forms
     * the largest rectangle contained in that cluster. Among rectangles of
     * area 6, a 2-wide, 3-tall one is preferred.
     */
    public void detectAndFormMultiblock() {
        if (this.level == null || this.level.isClientSide()) {
            return;
        }

        BlockState state = this.getBlockState();
        // Blocks without a horizontal facing cannot form a multiblock and keep their current link.
        if (!state.hasProperty(HorizontalDirectionalBlock.FACING)) return;

        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);

        // Cluster of position-contiguous same-facing blocks (any BE, not just controllers).
        java.util.Set<BlockPos> contiguous = new java.util.HashSet<>();
        java.util.Queue<BlockPos> toVisit = new java.util.LinkedList<>();
        contiguous.add(this.worldPosition);
        toVisit.add(this.worldPosition);

        while (!toVisit.isEmpty()) {
            BlockPos current = toVisit.poll();
            // Expansion is only sideways along the face and vertically; blocks in front or behind
            // are never joined. A neighbour must also share the exact facing.
            for (Direction dir : new Direction[]{
                    facing.getClockWise(), facing.getClockWise().getOpposite(),
                    Direction.UP, Direction.DOWN}) {
                BlockPos neighbor = current.relative(dir);
                if (contiguous.contains(neighbor)) continue;
                BlockEntity be = this.level.getBlockEntity(neighbor);
                if (!(be instanceof CalculatorBE)) continue;
                BlockState neighborState = be.getBlockState();
                if (!neighborState.hasProperty(HorizontalDirectionalBlock.FACING)
                        || neighborState.getValue(HorizontalDirectionalBlock.FACING) != facing) continue;
                contiguous.add(neighbor);
                toVisit.add(neighbor);
            }
        }

        // Convert to (horizontal, vertical) coords relative to a reference.
        BlockPos ref = contiguous.iterator().next();
        int refH = dotAlongAxis(ref, facing.getClockWise());
        int refV = ref.getY();
        java.util.Set<Long> occupied = new java.util.HashSet<>();
        int hMin = Integer.MAX_VALUE, hMax = Integer.MIN_VALUE, vMin = Integer.MAX_VALUE, vMax = Integer.MIN_VALUE;
        for (BlockPos pos : contiguous) {
            int h = dotAlongAxis(pos, facing.getClockWise()) - refH;
            int v = pos.getY() - refV;
            occupied.add(packHV(h, v));
            hMin = Math.min(hMin, h);
            hMax = Math.max(hMax, h);
            vMin = Math.min(vMin, v);
            vMax = Math.max(vMax, v);
        }

        // Find the largest area rectangle fully inside the occupied set.
        int bestArea = 0;
        int bestH0 = hMin, bestV0 = vMin, bestW = 1, bestH = 1;
        // For each occupied start cell, the height grows row by row, and the width is the shortest
        // run of occupied cells to the right across those rows. Width only shrinks as height
        // grows, so the loop stops once it reaches 0. For example, with bottom row runs 3 and
        // second row run 2, heights 1 and 2 give areas 3 and 4.
        for (int v0 = vMin; v0 <= vMax; v0++) {
            for (int h0 = hMin; h0 <= hMax; h0++) {
                if (!occupied.contains(packHV(h0, v0))) continue;
                int maxW = hMax - h0 + 1;
                for (int h = 1; h <= vMax - v0 + 1; h++) {
                    // For this height, the allowed width is the run of occupied cells
                    // right of h0 in each row from v0 to v0+h-1, then take min.
                    int w = 0;
                    int row = v0;
                    while (row < v0 + h) {
                        int run = 0;
                        while (run < maxW && occupied.contains(packHV(h0 + run, row))) run++;
                        w = (row == v0) ? run : Math.min(w, run);
                        row++;
                    }
                    maxW = Math.min(maxW, w);
                    if (maxW <= 0) break;
                    int area = maxW * h;
                    // A larger area always wins; otherwise the first rectangle found is kept. The
                    // one exception is an equal area of 6, where a 2-wide by 3-tall rectangle
                    // replaces a 3-wide by 2-tall one found earlier.
                    if (area > bestArea || (area == bestArea && area == 6 && maxW == 2 && h == 3)) {
                        bestArea = area;
                        bestH0 = h0; bestV0 = v0; bestW = maxW; bestH = h;
                    }
                }
            }
        }

        // Tag contiguous blocks: inside best rect → coord-relative; outside → singleton.
        java.util.Set<BlockPos> inRect = new java.util.HashSet<>();
        for (BlockPos pos : contiguous) {
            int h = dotAlongAxis(pos, facing.getClockWise()) - refH;
            int v = pos.getY() - refV;
            if (h >= bestH0 && h < bestH0 + bestW && v >= bestV0 && v < bestV0 + bestH) {
                inRect.add(pos);
            }
        }
        // The controller is the lowest rectangle cell, with ties broken by the smallest h. This is
        // the corner from which getMultiblockMembers steps clockwise and upward, so the rectangle
        // can be rebuilt from it.
        BlockPos controllerPos = inRect.stream()
                .min(java.util.Comparator.comparing((BlockPos p) -> p.getY())
                        .thenComparing(p -> dotAlongAxis(p, facing.getClockWise())))
                .orElse(this.worldPosition);

        // Every block in the cluster is rewritten, so blocks outside the rectangle drop any older
        // link and become their own one-block controllers.
        for (BlockPos pos : contiguous) {
            BlockEntity be = this.level.getBlockEntity(pos);
            if (!(be instanceof CalculatorBE calc)) continue;
            if (inRect.contains(pos)) {
                calc.isController = pos.equals(controllerPos);
                calc.controllerPos = controllerPos;
                calc.multiblockWidth = bestW;
                calc.multiblockHeight = bestH;
            } else {
                calc.isController = true;
                calc.controllerPos = pos;
                calc.multiblockWidth = 1;
                calc.multiblockHeight = 1;
            }
            calc.setChanged();
            this.level.sendBlockUpdated(pos, calc.getBlockState(), calc.getBlockState(), 3);
        }
    }

    /**
     * h goes in the high 32 bits. v is masked to its low 32 bits so a negative v does not
     * sign-extend over h. For example, (1, -1) packs to 0x00000001FFFFFFFF, distinct from (0, -1),
     * which packs to 0x00000000FFFFFFFF.
     */
    private static long packHV(int h, int v) {
        return (long) h << 32 | (v & 0xffffffffL);
    }

    /**
     * Projects a position onto a horizontal axis. For east this returns x, and for west it returns
     * -x, so values grow in that axis's direction. The parameter receives the clockwise direction,
     * not the block's facing.
     */
    private static int dotAlongAxis(BlockPos pos, Direction facing) {
        return pos.getX() * facing.getStepX() + pos.getZ() * facing.getStepZ();
    }

    /**
     * Returns all block positions in the multiblock structure.
     */
    public java.util.List<BlockPos> getMultiblockMembers() {
        java.util.List<BlockPos> members = new java.util.ArrayList<>();
        // Cells are enumerated from the controller corner using this block's width and height.
        // This is correct for any member because all members of a rectangle store the same three
        // values.
        BlockPos start = controllerPos != null ? controllerPos : this.worldPosition;
        
        // Without a level or with a non-positive size, the block counts only itself.
        if (this.level == null || multiblockWidth <= 0 || multiblockHeight <= 0) {
            members.add(this.worldPosition);
            return members;
        }

        BlockState state = this.getBlockState();
        if (!state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            members.add(this.worldPosition);
            return members;
        }

        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        // Calculate horizontal direction (rightward, width)
        Direction horizontal = facing.getClockWise();
        
        for (int row = 0; row < multiblockHeight; row++) {
            for (int col = 0; col < multiblockWidth; col++) {
                members.add(start.relative(horizontal, col).above(row));
            }
        }
        
        return members;
    }

    /**
     * Rendering bounds cover every member of the rectangle plus one block of margin on each side,
     * so the shared face is drawn from the controller even when it is off screen.
     */
    public AABB getRenderBoundingBox() {
        AABB bounds = new AABB(this.worldPosition);
        java.util.List<BlockPos> members = this.getMultiblockMembers();

        for (BlockPos pos : members) {
            bounds = bounds.minmax(new AABB(pos));
        }

        return bounds.inflate(1.0);
    }

    @Override
    public void setRemoved() {
        if (this.level != null && this.level.isClientSide()) {
            // Releases the shared texture under the controller's position, the same key
            // markTextureDirtyClient uses.
            CalculatorTextureManager.cleanup(getControllerBE().getBlockPos());
        }
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Calculator state is nested under one compound, while the multiblock link is stored at
        // the top level. ControllerPos is omitted when null, and loadAdditional then falls back to
        // the block's own position.
        tag.put("CalculatorState", this.saveCalculatorState());
        tag.putBoolean("IsController", this.isController);
        if (this.controllerPos != null) {
            tag.putLong("ControllerPos", this.controllerPos.asLong());
        }
        tag.putInt("MBWidth", this.multiblockWidth);
        tag.putInt("MBHeight", this.multiblockHeight);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A tag without CalculatorState reads only the three text fields from top-level keys and
        // leaves the other calculator state as it was.
        if (tag.contains("CalculatorState")) {
            this.loadCalculatorState(tag.getCompound("CalculatorState"));
        } else {
            this.expression = trimExpression(tag.getString("Expression"));
            this.lastResultText = trimText(tag.getString("Result"), MAX_RESULT_LENGTH);
            this.errorMessage = trimText(tag.getString("Error"), MAX_RESULT_LENGTH);
        }
        // A missing IsController key means controller, so a tag without multiblock data loads as a
        // singleton.
        this.isController = !tag.contains("IsController") || tag.getBoolean("IsController");
        if (tag.contains("ControllerPos")) {
            this.controllerPos = BlockPos.of(tag.getLong("ControllerPos"));
        } else if (this.controllerPos == null) {
            this.controllerPos = this.worldPosition;
        }
        // Missing size keys read as 0 and are raised to 1, which keeps getMultiblockMembers from
        // returning an empty rectangle.
        this.multiblockWidth = Math.max(1, tag.getInt("MBWidth"));
        this.multiblockHeight = Math.max(1, tag.getInt("MBHeight"));
        // This is the client path for server updates, since handleUpdateTag and onDataPacket both
        // end here, so the texture is repainted after each sync.
        if (this.level != null && this.level.isClientSide()) {
            markTextureDirtyClient();
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The full save is sent to clients, so they receive the calculator state and the
        // multiblock link together.
        this.saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet's contents come from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(net.minecraft.network.Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        // A packet without a tag leaves the client state unchanged.
        CompoundTag tag = packet.getTag();
        if (tag != null) {
            this.handleUpdateTag(tag, registries);
        }
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        this.loadAdditional(tag, registries);
    }
}
