/*
 * Client-side screen for editing a calculator block entity. It has an expression box, a simple or
 * scientific keypad, a column of pinned formulas and history, and an x-range plot drawn by a
 * GraphWidget. All lasting state lives in the controller block entity: widgets write into it
 * through saveEditingState and its setters, and syncToServer then sends the whole saved state to
 * the server and marks the block's texture dirty. computeLayout must run before any widget is
 * built, because init, render and the history hit test all read the same layout fields. Mode
 * changes, presets and sample changes rebuild by clearing widgets and calling init again; this
 * keeps plotData and plotSamples because the same screen instance is reused.
 */
package com.alsator.client;

import com.alsator.blockentity.CalculatorBE;
import com.alsator.data.MetricType;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.gui.widgets.GraphWidget;
import com.alsator.network.CalculatorStatePacket;
import com.alsator.renderer.CalculatorTextureManager;
import com.alsator.util.ExpressionEvaluator;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

@OnlyIn(Dist.CLIENT)
public class CalculatorScreen extends Screen {
    private static final int OUTER_MARGIN = 14;
    /**
     * Inset of the three columns from the panel edge; the history column, the Done button and the
     * history hit test all offset from it.
     */
    private static final int CONTENT_PAD = 14;
    /**
     * Horizontal gap between the history, main and keypad columns.
     */
    private static final int GUTTER = 10;
    /**
     * Colours are ARGB ints; withAlpha swaps only the top byte, so these can be reused at any
     * translucency.
     */
    private static final int COLOR_FRAME = 0xF20F141B;
    private static final int COLOR_SURFACE = 0xFF151B24;
    private static final int COLOR_TOP_BAR = 0xFF1B2430;
    private static final int COLOR_GLASS = 0xCC1E2733;
    private static final int COLOR_GLASS_DARK = 0xE8141A22;
    private static final int COLOR_BORDER = 0xFF3B4A5A;
    private static final int COLOR_TEXT = 0xFFE7EEF7;
    private static final int COLOR_MUTED = 0xFF94A3B8;
    private static final int COLOR_ACCENT = 0xFF65D6E8;
    private static final int COLOR_AMBER = 0xFFE0B85A;
    private static final int COLOR_ERROR = 0xFFFF6B6B;

    /**
     * The controller of the opened block, not necessarily the block itself. Every read and write
     * of expression, result, history and plot range goes through this object.
     */
    private final CalculatorBE calculator;
    private EditBox expressionBox;
    private EditBox minXBox;
    private EditBox maxXBox;
    private GraphWidget plotWidget;
    /**
     * Sampled y values of the current plot. An empty array means no plot; the stats box and hover
     * trace need at least two samples.
     */
    private float[] plotData;
    /**
     * Number of x samples passed to ExpressionEvaluator.samplePlot; cyclePlotSamples changes it
     * and it survives rebuilds.
     */
    private int plotSamples;
    /**
     * The x range that plotData was sampled over, used by the hover trace.
     */
    private double plotDataMinX;
    private double plotDataMaxX;

    /**
     * Layout fields below are set by computeLayout, or for graphY and graphHeight by init, and are
     * read by render, renderHistory and tryRestoreHistoryAt, so those must all agree.
     */
    private int leftPos;
    private int topPos;
    private int panelWidth;
    private int panelHeight;
    private int historyWidth;
    private int keypadWidth;
    private int mainX;
    private int mainWidth;
    private int keypadX;
    private int contentTop;
    private int contentBottom;
    private int graphY;
    private int graphHeight;
    private int pinnedListY;
    private int historyListY;
    /**
     * screenTicks only counts up. The three pulse counters are set when something happens and
     * count down to zero in tick, which fades the matching highlight.
     */
    private int screenTicks;
    private int resultPulseTicks;
    private int graphPulseTicks;
    private int inputPulseTicks;

    public CalculatorScreen(CalculatorBE blockEntity) {
        super(Component.translatable("gui.create_stats.calculator.title"));
        // The screen works on the controller so that all blocks of a multiblock calculator share
        // one state.
        this.calculator = blockEntity.getControllerBE();
        this.plotData = new float[0];
        // 160 is only the starting value; the cycle never returns to it (it goes 192, 320, 96, 192
        // and so on).
        this.plotSamples = 160;
    }

    @Override
    protected void init() {
        super.init();

        // Positions below depend on contentTop, mainX, mainWidth and keypadX, so layout must be
        // computed first.
        computeLayout();

        // Example with contentTop 56 and mainWidth 416: plotControlY 122, rangeButtonY 154, and
        // since 416 < 520 graphY is 154 + 34 = 188.
        int plotControlY = contentTop + 66;
        int rangeButtonY = plotControlY + 32;
        boolean wideLayout = mainWidth >= 520;
        // Wide layouts reserve an extra 28 pixels below the range row for the formula preset
        // buttons added further down.
        graphY = rangeButtonY + (wideLayout ? 62 : 34);
        // The graph fills the rest of the main column but never drops below 96 pixels, even if
        // that pushes it past contentBottom.
        graphHeight = Math.max(96, contentBottom - graphY);
        int modeY = contentTop + 6;
        int expressionButtonY = modeY + 30;
        // In scientific mode the keypad starts below the three 22-pixel function rows (for example
        // 92 + 72 = 164); in simple mode it sits just under the mode button.
        int keypadStartY = this.calculator.isScientificMode() ? expressionButtonY + 72 : expressionButtonY + 4;

        this.expressionBox = new EditBox(this.font, mainX, contentTop + 20, mainWidth, 20,
                Component.translatable("gui.create_stats.calculator.expression"));
        this.expressionBox.setMaxLength(256);
        this.expressionBox.setValue(this.calculator.getExpression());
        // Every edit, including setValue calls made by this class, is copied into the block entity
        // and the block's texture is marked dirty. It is not sent to the server until syncToServer
        // runs.
        this.expressionBox.setResponder(value -> {
            calculator.setExpression(value);
            CalculatorTextureManager.markDirty(calculator.getBlockPos());
        });
        addRenderableWidget(expressionBox);

        addRenderableWidget(button(Component.translatable("gui.create_stats.calculator.done"),
                leftPos + panelWidth - 76, topPos + 10, 62, 18, ignored -> onClose()));

        // The mode toggle saves the typed expression and range first, because rebuildScreen
        // re-reads them from the block entity when it recreates the boxes.
        addRenderableWidget(button(modeLabel(), keypadX, modeY, keypadWidth, 20, ignored -> {
            saveEditingState();
            calculator.setScientificMode(!calculator.isScientificMode());
            syncToServer();
            rebuildScreen();
        }));

        addRenderableWidget(button(Component.translatable("gui.create_stats.calculator.evaluate"),
                mainX, plotControlY, 92, 20, ignored -> evaluateExpression()));
        addRenderableWidget(button(Component.translatable("gui.create_stats.calculator.clear"),
                mainX + 100, plotControlY, 82, 20, ignored -> {
                    // Unlike the C keypad key, this button also syncs the cleared entry to the
                    // server.
                    this.calculator.clearEntry();
                    this.expressionBox.setValue("");
                    this.plotData = new float[0];
                    syncToServer();
                    plotWidget.setData(this.plotData);
                }));
        // Sits 24 pixels above contentBottom, below the history click region, which ends at
        // contentBottom - 32, so clicks on it never restore a history row.
        addRenderableWidget(button(Component.translatable("gui.create_stats.calculator.clear_history"),
                leftPos + CONTENT_PAD + 8, contentBottom - 24, historyWidth - 16, 18, ignored -> {
                    this.calculator.clearHistory();
                    syncToServer();
                }));
        // Placed at contentTop + 24, above pinnedListY, so it stays clear of the pinned-row click
        // region.
        addRenderableWidget(button(Component.translatable("gui.create_stats.calculator.pin_formula"),
                leftPos + CONTENT_PAD + 8, contentTop + 24, historyWidth - 16, 18, ignored -> pinCurrentFormula()));
        if (this.calculator.isScientificMode()) {
            addFunctionGrid(expressionButtonY);
        }

        int rangeX = mainX + 44;
        minXBox = new EditBox(this.font, rangeX, rangeButtonY, 88, 20,
                Component.translatable("gui.create_stats.calculator.min_x"));
        minXBox.setMaxLength(16);
        // The filter accepts partial numbers such as "-" or "1." so typing is not blocked.
        // parseRange later turns anything Double cannot parse into null.
        minXBox.setFilter(value -> value.isEmpty() || value.matches("-?[0-9]*\\.?[0-9]*"));
        // Range boxes are filled from the stored plot range each time init runs, so a rebuild
        // shows the last saved range.
        minXBox.setValue(formatRangeValue(calculator.getPlotMinX()));
        addRenderableWidget(minXBox);

        maxXBox = new EditBox(this.font, rangeX + 96, rangeButtonY, 88, 20,
                Component.translatable("gui.create_stats.calculator.max_x"));
        maxXBox.setMaxLength(16);
        maxXBox.setFilter(value -> value.isEmpty() || value.matches("-?[0-9]*\\.?[0-9]*"));
        maxXBox.setValue(formatRangeValue(calculator.getPlotMaxX()));
        addRenderableWidget(maxXBox);

        addRenderableWidget(button(Component.translatable("gui.create_stats.calculator.plot"),
                rangeX + 196, rangeButtonY, 72, 20, ignored -> plotExpression()));
        addRenderableWidget(button(Component.translatable("gui.create_stats.calculator.ans"),
                mainX + 190, plotControlY, 62, 20, ignored -> insertAnswer()));
        // Extra controls appear only when the main column is wide enough: samples from 360 pixels,
        // range presets from 560.
        if (mainWidth >= 360) {
            addRenderableWidget(button(Component.translatable("gui.create_stats.calculator.samples", plotSamples),
                    mainX + 260, plotControlY, 96, 20, ignored -> cyclePlotSamples()));
        }
        if (mainWidth >= 560) {
            addRenderableWidget(button(Component.literal("-10..10"), rangeX + 278, rangeButtonY, 64, 20,
                    ignored -> applyPlotRange(-10, 10)));
            addRenderableWidget(button(Component.literal("0..100"), rangeX + 350, rangeButtonY, 62, 20,
                    ignored -> applyPlotRange(0, 100)));
            addRenderableWidget(button(Component.literal("-pi..pi"), rangeX + 420, rangeButtonY, 68, 20,
                    ignored -> applyPlotRange(-Math.PI, Math.PI)));
        }
        // Uses the same 520 threshold that moved graphY down, so the preset row has room.
        if (wideLayout) {
            int presetY = rangeButtonY + 26;
            addRenderableWidget(button(Component.literal("sin(x)"), mainX, presetY, 66, 20,
                    ignored -> applyFormulaPreset("sin(x)")));
            addRenderableWidget(button(Component.literal("x^2"), mainX + 72, presetY, 58, 20,
                    ignored -> applyFormulaPreset("x^2")));
            addRenderableWidget(button(Component.literal("abs(x)"), mainX + 136, presetY, 66, 20,
                    ignored -> applyFormulaPreset("abs(x)")));
            addRenderableWidget(button(Component.literal("sqrt(abs(x))"), mainX + 208, presetY, 104, 20,
                    ignored -> applyFormulaPreset("sqrt(abs(x))")));
        }

        plotWidget = new GraphWidget(mainX, graphY, mainWidth, graphHeight);
        // The plot uses a fresh settings object with a grid and no axis labels or min/max/avg,
        // because this screen draws its own stats box.
        StatsDisplaySettings settings = new StatsDisplaySettings();
        settings.setGraphType(StatsDisplaySettings.GraphType.LINE_CHART);
        settings.setShowGrid(true);
        settings.setShowAxisLabels(false);
        settings.setShowMinMaxAvg(false);
        plotWidget.setSettings(settings);
        plotWidget.setMetricType(MetricType.GENERIC);
        addRenderableWidget(plotWidget);
        // After a rebuild this restores the existing samples straight away.
        plotWidget.setData(plotData);
        // On first open there is no plot yet, so one is sampled from the stored expression and
        // range if an expression exists.
        if (plotData.length == 0 && !this.calculator.getExpression().isEmpty()) {
            boolean wasScientific = this.calculator.isScientificMode();
            tryRestorePlot();
            if (!wasScientific && this.calculator.isScientificMode()) {
                rebuildScreen();
                return;
            }
        }

        // Rows are 26 pixels apart for 22-pixel buttons, leaving a 4-pixel gap; five rows span 126
        // pixels from keypadStartY.
        addKeypadRow(keypadX, keypadStartY, keypadWidth, "C", "(", ")", "DEL");
        addKeypadRow(keypadX, keypadStartY + 26, keypadWidth, "7", "8", "9", "/");
        addKeypadRow(keypadX, keypadStartY + 52, keypadWidth, "4", "5", "6", "*");
        addKeypadRow(keypadX, keypadStartY + 78, keypadWidth, "1", "2", "3", "-");
        addKeypadRow(keypadX, keypadStartY + 104, keypadWidth, "0", ".", "=", "+");
    }

    private void computeLayout() {
        // The panel is at least 520 by 332, but the next checks shrink it to leave a 4-pixel
        // margin on each side of small screens.
        panelWidth = Math.max(520, this.width - 28);
        panelHeight = Math.max(332, this.height - 28);

        if (panelWidth > this.width - 8) {
            panelWidth = Math.max(1, this.width - 8);
        }
        if (panelHeight > this.height - 8) {
            panelHeight = Math.max(1, this.height - 8);
        }

        // Centring: on an 854 by 480 screen the panel is 826 by 452, so leftPos and topPos are
        // both 14, contentTop 56 and contentBottom 452.
        leftPos = (this.width - panelWidth) / 2;
        topPos = (this.height - panelHeight) / 2;
        contentTop = topPos + 42;
        contentBottom = topPos + panelHeight - CONTENT_PAD;

        // Side columns scale with panel width within fixed bounds. For 826 wide: history
        // clamp(165) = 156, keypad clamp(206) = 206, mainX 194, keypadX 620, mainWidth 416.
        historyWidth = clamp(panelWidth / 5, 116, 156);
        keypadWidth = clamp(panelWidth / 4, 172, 228);
        mainX = leftPos + CONTENT_PAD + historyWidth + GUTTER;
        keypadX = leftPos + panelWidth - CONTENT_PAD - keypadWidth;
        mainWidth = keypadX - mainX - GUTTER;

        // Narrow screens fall back to fixed side columns so the main area stays usable
        if (mainWidth < 260) {
            historyWidth = 112;
            keypadWidth = 168;
            mainX = leftPos + CONTENT_PAD + historyWidth + GUTTER;
            keypadX = leftPos + panelWidth - CONTENT_PAD - keypadWidth;
            // On a 400-wide screen the fallback gives mainX 140 and keypadX 214, but mainWidth is
            // still forced to 220 whatever the gap between them.
            mainWidth = Math.max(220, keypadX - mainX - GUTTER);
        }
        // 74 pixels give room for four 13-pixel pinned rows plus the history heading above
        // historyListY.
        pinnedListY = contentTop + 58;
        historyListY = pinnedListY + 74;
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private void rebuildScreen() {
        // Rebuilding re-runs computeLayout and recreates every widget from block-entity state.
        // Anything held only in an edit box must be saved before this call.
        clearWidgets();
        init();
    }

    private void addFunctionGrid(int y) {
        String[][] functions = {
                {"sin", "sin("}, {"cos", "cos("}, {"tan", "tan("},
                {"log", "log("}, {"ln", "ln("}, {"sqrt", "sqrt("},
                {"x", "x"}, {"^", "^"}, {"pi", "pi"}
        };
        // Three equal columns with two 5-pixel gaps. With keypadWidth 206 each button is 65 wide
        // at offsets 0, 70 and 140.
        int buttonWidth = (keypadWidth - 10) / 3;
        for (int i = 0; i < functions.length; i++) {
            String label = functions[i][0];
            String token = functions[i][1];
            int column = i % 3;
            int row = i / 3;
            // The token differs from the label for functions, so pressing "sin" inserts "sin("
            // ready for an argument.
            addRenderableWidget(button(Component.literal(label),
                    keypadX + column * (buttonWidth + 5), y + row * 22, buttonWidth, 18,
                    ignored -> insertToken(token)));
        }
    }

    private void addKeypadRow(int x, int y, int rowWidth, String... labels) {
        // Width is shared after 6-pixel gaps. For 206 and four labels: (206 - 18) / 4 = 47, at
        // offsets 0, 53, 106 and 159.
        int buttonWidth = (rowWidth - (labels.length - 1) * 6) / labels.length;
        for (int i = 0; i < labels.length; i++) {
            String label = labels[i];
            addRenderableWidget(button(Component.literal(label), x + i * (buttonWidth + 6), y, buttonWidth, 22,
                    ignored -> handleKeypadToken(label)));
        }
    }

    private Button button(Component message, int x, int y, int width, int height, Button.OnPress onPress) {
        // All buttons go through this factory so they use the custom CalculatorButton rendering.
        return new CalculatorButton(x, y, width, height, message, onPress);
    }

    private void handleKeypadToken(String token) {
        // "=", "C" and "DEL" are commands; every other keypad label is inserted as text at the
        // cursor.
        if ("=".equals(token)) {
            evaluateExpression();
        } else if ("C".equals(token)) {
            // C clears the entry and the plot only on the client side; the next syncToServer
            // carries the change.
            calculator.clearEntry();
            expressionBox.setValue("");
            plotData = new float[0];
            plotWidget.setData(plotData);
            inputPulseTicks = 8;
        } else if ("DEL".equals(token)) {
            // deleteChars(-1) removes one character before the cursor; the value is then mirrored
            // into the block entity.
            expressionBox.deleteChars(-1);
            calculator.setExpression(expressionBox.getValue());
            inputPulseTicks = 8;
        } else {
            insertToken(token);
        }
    }

    private Component modeLabel() {
        return Component.translatable(calculator.isScientificMode()
                ? "gui.create_stats.calculator.mode.scientific"
                : "gui.create_stats.calculator.mode.simple");
    }

    private void insertToken(String token) {
        // Focusing first makes the inserted token land at the box's cursor and leaves the box
        // ready for typing.
        this.expressionBox.setFocused(true);
        this.expressionBox.insertText(token);
        calculator.setExpression(this.expressionBox.getValue());
        inputPulseTicks = 8;
    }

    private void insertAnswer() {
        String answer = calculator.getLastResultText();
        // Does nothing when there is no previous result, so "Ans" never inserts an empty or null
        // token.
        if (answer != null && !answer.isBlank()) {
            insertToken(answer);
        }
    }

    private void pinCurrentFormula() {
        saveEditingState();
        // pinFormula reports whether anything changed; the server is updated and the pulse shown
        // only then.
        if (calculator.pinFormula(expressionBox.getValue())) {
            syncToServer();
            inputPulseTicks = 10;
        }
    }

    private void restoreHistoryEntry(String entry) {
        String expression = entry;
        // History entries are stored as "expression = result", so "2+3 = 5" restores "2+3".
        // Entries without the separator, such as pinned formulas, are used whole.
        int separator = entry.indexOf(" = ");
        if (separator >= 0) {
            expression = entry.substring(0, separator);
        }
        expressionBox.setValue(expression);
        expressionBox.setCursorPosition(expression.length());
        calculator.setExpression(expression);
        // The old plot belongs to the previous formula, so it is dropped until Plot is pressed
        // again.
        plotData = new float[0];
        plotWidget.setData(plotData);
        inputPulseTicks = 8;
    }

    /**
     * Copies the box contents into the block entity before any action that reads them, rebuilds or
     * syncs.
     */
    private void saveEditingState() {
        calculator.setExpression(expressionBox.getValue());
        Double min = parseRange(minXBox.getValue());
        Double max = parseRange(maxXBox.getValue());
        // An unparsable or inverted range is not stored, so the block keeps its previous range.
        // For example min 5 and max 5 are ignored.
        if (min != null && max != null && max > min) {
            calculator.setPlotRange(min, max);
        }
    }

    private void evaluateExpression() {
        saveEditingState();
        // The block entity evaluates its stored expression, which is why saveEditingState must run
        // first; syncToServer then sends the result and history.
        calculator.evaluateExpression();
        syncToServer();
        resultPulseTicks = 16;
    }

    private void plotExpression() {
        saveEditingState();
        boolean wasScientific = calculator.isScientificMode();
        Double min = parseRange(minXBox.getValue());
        Double max = parseRange(maxXBox.getValue());
        // Any missing, unparsable or non-increasing bound clears the plot and shows a range error
        // instead of sampling.
        if (min == null || max == null || max <= min) {
            calculator.setErrorMessage(Component.translatable(
                    "gui.create_stats.calculator.error.plot_range").getString());
            plotData = new float[0];
            plotWidget.setData(plotData);
            syncToServer();
            resultPulseTicks = 16;
            return;
        }
        calculator.setPlotRange(min, max);
        try {
            plotDataMinX = min;
            plotDataMaxX = max;
            plotData = sampleCurrentPlot(min, max);
            plotWidget.setData(plotData);
            // Fewer than two samples cannot form a line; this usually means the formula gave no
            // usable points over the range.
            if (plotData.length >= 2) {
                calculator.setErrorMessage("");
                graphPulseTicks = 22;
            } else {
                calculator.setErrorMessage("Try a wider x range or an x-based formula");
                resultPulseTicks = 16;
            }
            syncToServer();
        } catch (ExpressionEvaluator.EvaluationException e) {
            calculator.setErrorMessage(e.getMessage());
            plotData = new float[0];
            plotWidget.setData(plotData);
            syncToServer();
            resultPulseTicks = 16;
        }
        if (!wasScientific && calculator.isScientificMode()) {
            rebuildScreen();
        }
    }

    /**
     * Uses the stored range rather than the boxes, because it runs inside init.
     */
    private void tryRestorePlot() {
        try {
            plotDataMinX = calculator.getPlotMinX();
            plotDataMaxX = calculator.getPlotMaxX();
            plotData = sampleCurrentPlot(plotDataMinX, plotDataMaxX);
            plotWidget.setData(plotData);
            if (plotData.length >= 2) {
                calculator.setErrorMessage("");
                // Syncs only on success. On failure the plot is just cleared, without touching the
                // stored message.
                syncToServer();
            }
        } catch (ExpressionEvaluator.EvaluationException ignored) {
            plotData = new float[0];
            plotWidget.setData(plotData);
        }
    }

    /**
     * Blank or partial input such as "-" or "." gives null, which callers treat as an invalid
     * bound.
     */
    private Double parseRange(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Uses the evaluator's formatting where possible and falls back to Double.toString if that
     * throws.
     */
    private String formatRangeValue(double value) {
        try {
            return ExpressionEvaluator.format(value);
        } catch (ExpressionEvaluator.EvaluationException ignored) {
            return Double.toString(value);
        }
    }

    /**
     * Presets update the boxes and the stored range, then plot at once; plotExpression re-reads
     * the boxes, which now hold these values.
     */
    private void applyPlotRange(double min, double max) {
        minXBox.setValue(formatRangeValue(min));
        maxXBox.setValue(formatRangeValue(max));
        calculator.setPlotRange(min, max);
        plotExpression();
    }

    /**
     * The rebuild after plotting lets a mode switch made by sampleCurrentPlot add the function
     * grid.
     */
    private void applyFormulaPreset(String expression) {
        expressionBox.setValue(expression);
        expressionBox.setCursorPosition(expression.length());
        calculator.setExpression(expression);
        plotExpression();
        rebuildScreen();
    }

    /**
     * Samples the stored expression, not the box contents. Callers run saveEditingState or
     * setExpression first.
     */
    private float[] sampleCurrentPlot(double min, double max) throws ExpressionEvaluator.EvaluationException {
        String expression = calculator.getExpression();
        boolean needsExponentParser = requiresScientificPlotMode(expression);
        // Sampling uses the scientific parser if either the block is already in that mode or the
        // formula needs it, for example "x^2" in simple mode.
        boolean scientificMode = calculator.isScientificMode() || needsExponentParser;
        // Formulas using x or functions switch the calculator to scientific mode automatically
        if (scientificMode && !calculator.isScientificMode()) {
            // This changes only the stored mode; the screen's widgets follow on the next rebuild.
            calculator.setScientificMode(true);
        }
        return ExpressionEvaluator.samplePlot(expression, scientificMode, min, max, plotSamples);
    }

    /**
     * Package-private and static, so it can be tested without a screen. Any caret, or any listed
     * name standing alone as a word, means the formula needs the scientific parser.
     */
    static boolean requiresScientificPlotMode(String expression) {
        if (expression == null || expression.isBlank()) {
            return false;
        }
        // Lowercasing lets "SIN(X)" match, and it also makes the lowercase-only isIdentifierPart
        // check enough.
        String normalized = expression.toLowerCase();
        if (normalized.indexOf('^') >= 0) {
            return true;
        }
        String[] scientificNames = {"x", "pi", "e", "sin", "cos", "tan", "asin", "acos", "atan",
                "sqrt", "log", "ln", "abs", "exp", "floor", "ceil", "round", "pow", "min", "max"};
        for (String name : scientificNames) {
            if (containsIdentifier(normalized, name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds name as a whole word. For "max(3,4)" and "x", the x at index 2 follows 'a', so it is
     * skipped; "max" itself then matches later. In "2x" the x follows a digit, which also counts
     * as an identifier part, so it does not match.
     */
    private static boolean containsIdentifier(String expression, String name) {
        int index = expression.indexOf(name);
        while (index >= 0) {
            int before = index - 1;
            int after = index + name.length();
            boolean boundedBefore = before < 0 || !isIdentifierPart(expression.charAt(before));
            boolean boundedAfter = after >= expression.length() || !isIdentifierPart(expression.charAt(after));
            if (boundedBefore && boundedAfter) {
                return true;
            }
            // Searching from index + 1 rather than past the whole match also finds overlapping
            // occurrences.
            index = expression.indexOf(name, index + 1);
        }
        return false;
    }

    /**
     * Only lowercase letters, digits and underscore are checked; this relies on the caller
     * lowercasing first.
     */
    private static boolean isIdentifierPart(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '_';
    }

    /**
     * Cycle: 160 or 191 goes to 192, 192 to 319 goes to 320, 320 and above wrap to 96.
     */
    private void cyclePlotSamples() {
        if (plotSamples < 192) {
            plotSamples = 192;
        } else if (plotSamples < 320) {
            plotSamples = 320;
        } else {
            plotSamples = 96;
        }
        saveEditingState();
        // Replots only when there is a formula, so the new sample count takes effect at once.
        if (!calculator.getExpression().isBlank()) {
            plotExpression();
        }
        // Rebuilding refreshes the samples button, whose label was built with the old count.
        rebuildScreen();
    }

    private void syncToServer() {
        // Sends the full saved calculator state for this block position, not just the field that
        // changed.
        PacketDistributor.sendToServer(new CalculatorStatePacket(calculator.getBlockPos(), calculator.saveCalculatorState()));
        CalculatorTextureManager.markDirty(calculator.getBlockPos());
    }

    @Override
    public void onClose() {
        // Saving before the sync makes text still sitting in the boxes reach the server when the
        // screen closes.
        saveEditingState();
        syncToServer();
        super.onClose();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter and keypad enter evaluate the expression
        if (keyCode == 257 || keyCode == 335) {
            evaluateExpression();
            return true;
        }
        // Other keys go to the focused widget first. If it used the key, the expression is copied
        // again so the block entity matches the box.
        boolean handled = super.keyPressed(keyCode, scanCode, modifiers);
        if (handled && expressionBox != null && expressionBox.isFocused()) {
            calculator.setExpression(expressionBox.getValue());
        }
        return handled;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters follow the same path as keyPressed, copying the box value into the
        // block entity when the box took them.
        boolean handled = super.charTyped(codePoint, modifiers);
        if (handled && expressionBox != null && expressionBox.isFocused()) {
            calculator.setExpression(expressionBox.getValue());
        }
        return handled;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Left clicks are tested against the pinned and history rows before widgets; none of the
        // widgets lie in those rows.
        if (button == 0 && tryRestoreHistoryAt(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void tick() {
        // Each counter stops at zero, so pulse() returns 0 and nothing extra is drawn once it runs
        // out.
        super.tick();
        screenTicks++;
        if (resultPulseTicks > 0) {
            resultPulseTicks--;
        }
        if (graphPulseTicks > 0) {
            graphPulseTicks--;
        }
        if (inputPulseTicks > 0) {
            inputPulseTicks--;
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the calculator is open.
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop is drawn once here, because renderBackground below is left empty.
        this.renderTransparentBackground(graphics);

        int inputY = contentTop + 20;
        int controlRowY = contentTop + 46;
        int outputY = controlRowY;
        // Repeats the formula from init (plotControlY + 32); the two must change together or the
        // label moves away from the range boxes.
        int rangeButtonY = contentTop + 66 + 32;

        // Drawing order matters: frame, surface, top bar, then column and box panels, all before
        // super.render so widgets appear on top.
        graphics.fill(leftPos, topPos, leftPos + panelWidth, topPos + panelHeight, COLOR_FRAME);
        graphics.fill(leftPos + 1, topPos + 1, leftPos + panelWidth - 1, topPos + panelHeight - 1, COLOR_SURFACE);
        graphics.fill(leftPos + 1, topPos + 1, leftPos + panelWidth - 1, topPos + 36, COLOR_TOP_BAR);
        drawPanel(graphics, leftPos + CONTENT_PAD, contentTop, historyWidth, contentBottom - contentTop, COLOR_GLASS, COLOR_BORDER);
        drawPanel(graphics, mainX - 8, contentTop, mainWidth + 16, contentBottom - contentTop, COLOR_GLASS, COLOR_BORDER);
        drawPanel(graphics, keypadX - 8, contentTop, keypadWidth + 16, contentBottom - contentTop, COLOR_GLASS, COLOR_BORDER);
        drawPanel(graphics, mainX, inputY, mainWidth, 20, COLOR_GLASS_DARK, COLOR_BORDER);
        drawPanel(graphics, mainX, outputY, mainWidth, 22, COLOR_GLASS_DARK, COLOR_BORDER);
        drawPanel(graphics, mainX, graphY, mainWidth, graphHeight, COLOR_GLASS_DARK, COLOR_BORDER);
        // One-pixel accent line along the top inside edge of the graph panel.
        graphics.fill(mainX + 1, graphY + 1, mainX + mainWidth - 1, graphY + 2, COLOR_ACCENT);
        renderInputPulse(graphics, partialTick);

        graphics.drawString(this.font, Component.translatable("gui.create_stats.calculator.title"), leftPos + CONTENT_PAD, topPos + 9, COLOR_TEXT, false);
        graphics.drawString(this.font, Component.translatable(calculator.isScientificMode()
                ? "gui.create_stats.calculator.subtitle.scientific"
                : "gui.create_stats.calculator.subtitle.simple"), leftPos + CONTENT_PAD, topPos + 22, COLOR_MUTED, false);
        graphics.drawString(this.font, Component.translatable("gui.create_stats.calculator.history"), leftPos + CONTENT_PAD + 8, contentTop + 10, COLOR_MUTED, false);
        graphics.drawString(this.font, Component.translatable("gui.create_stats.calculator.expression"), mainX, contentTop + 8, COLOR_MUTED, false);
        graphics.drawString(this.font, Component.translatable("gui.create_stats.calculator.result"), mainX, contentTop + 36, COLOR_MUTED, false);
        if (calculator.isScientificMode()) {
            graphics.drawString(this.font, Component.translatable("gui.create_stats.calculator.functions"), keypadX, contentTop + 26, COLOR_MUTED, false);
        }
        graphics.drawString(this.font, Component.translatable("gui.create_stats.calculator.range"), mainX, rangeButtonY + 6, COLOR_MUTED, false);
        // The same 520 threshold as wideLayout in init, so the preset label shows only when the
        // preset buttons exist.
        if (mainWidth >= 520) {
            graphics.drawString(this.font, Component.translatable("gui.create_stats.calculator.formula_presets"), mainX, rangeButtonY + 18, COLOR_MUTED, false);
        }
        // The label position switches with the mode to sit just above the keypad rows.
        graphics.drawString(this.font, Component.translatable("gui.create_stats.calculator.keypad"), keypadX, keypadLabelY(), COLOR_MUTED, false);

        // Widgets, including the GraphWidget, are drawn here; the result text, empty state, stats
        // and trace below are drawn over them.
        super.render(graphics, mouseX, mouseY, partialTick);

        renderResultPulse(graphics, partialTick);
        String result = resultLine();
        graphics.drawString(this.font, truncateText(result, mainWidth - 16), mainX + 8, outputY + 7,
                calculator.getErrorMessage().isEmpty() ? COLOR_ACCENT : COLOR_ERROR, false);
        if (plotData.length == 0) {
            // The empty-state message covers the graph area whenever there are no samples.
            renderPlotEmptyState(graphics, mainX, graphY, mainWidth, graphHeight);
        }
        renderGraphPulse(graphics, partialTick);
        renderGraphStats(graphics);
        renderGraphTrace(graphics, mouseX, mouseY);

        renderHistory(graphics);
    }

    /**
     * Drawing nothing here leaves the call at the top of render as the only backdrop, so the
     * panels drawn before super.render are not covered.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Draws the left column: up to four pinned formulas, the first in amber, then as many history
     * lines as fit. Row spacing and positions must match tryRestoreHistoryAt.
     */
    private void renderHistory(GuiGraphics graphics) {
        List<String> pinned = calculator.getPinnedFormulas();
        graphics.drawString(this.font, Component.translatable("gui.create_stats.calculator.pinned"),
                leftPos + CONTENT_PAD + 10, pinnedListY - 12, COLOR_MUTED, false);
        if (pinned.isEmpty()) {
            graphics.drawString(this.font, Component.translatable("gui.create_stats.calculator.pinned_hint_1"),
                    leftPos + CONTENT_PAD + 10, pinnedListY, COLOR_MUTED, false);
            graphics.drawString(this.font, Component.translatable("gui.create_stats.calculator.pinned_hint_2"),
                    leftPos + CONTENT_PAD + 10, pinnedListY + 13, COLOR_MUTED, false);
        } else {
            // Only four pinned rows are shown; this matches the 52-pixel click region of four
            // 13-pixel rows.
            int pinnedSlots = Math.min(4, pinned.size());
            for (int i = 0; i < pinnedSlots; i++) {
                int y = pinnedListY + i * 13;
                graphics.drawString(this.font, truncateText(pinned.get(i), historyWidth - 20),
                        leftPos + CONTENT_PAD + 10, y, i == 0 ? COLOR_AMBER : COLOR_TEXT, false);
            }
        }

        graphics.drawString(this.font, Component.translatable("gui.create_stats.calculator.history"),
                leftPos + CONTENT_PAD + 10, historyListY - 12, COLOR_MUTED, false);
        List<String> history = calculator.getHistory();
        if (history.isEmpty()) {
            graphics.drawString(this.font, Component.translatable("gui.create_stats.calculator.no_history"),
                    leftPos + CONTENT_PAD + 10, historyListY, COLOR_MUTED, false);
            graphics.drawString(this.font, Component.translatable("gui.create_stats.calculator.history_hint_1"),
                    leftPos + CONTENT_PAD + 10, historyListY + 14, COLOR_MUTED, false);
            graphics.drawString(this.font, Component.translatable("gui.create_stats.calculator.history_hint_2"),
                    leftPos + CONTENT_PAD + 10, historyListY + 28, COLOR_MUTED, false);
            return;
        }
        int y = historyListY;
        // Lines that fit above the clear-history button. With historyListY 188 and contentBottom
        // 452: (452 - 188 - 32) / 13 = 17 lines, and never fewer than 1.
        int maxLines = Math.max(1, (contentBottom - historyListY - 32) / 13);
        for (int i = 0; i < history.size() && i < maxLines; i++) {
            String text = truncateText(history.get(i), historyWidth - 20);
            graphics.drawString(this.font, text, leftPos + CONTENT_PAD + 10, y, i == 0 ? COLOR_TEXT : COLOR_MUTED, false);
            y += 13;
        }
    }

    /**
     * Chooses one of three messages: no formula yet, an error (shown truncated), or a formula that
     * produced no plot, with a hint that depends on the mode.
     */
    private void renderPlotEmptyState(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, COLOR_GLASS_DARK);
        String title;
        String detail;
        if (calculator.getExpression().isBlank()) {
            title = Component.translatable("gui.create_stats.calculator.plot_empty.enter_formula").getString();
            detail = Component.translatable("gui.create_stats.calculator.plot_empty.press_plot").getString();
        } else if (!calculator.getErrorMessage().isEmpty()) {
            title = Component.translatable("gui.create_stats.calculator.plot_empty.unavailable").getString();
            detail = truncateText(calculator.getErrorMessage(), 180);
        } else {
            title = Component.translatable("gui.create_stats.calculator.plot_empty.constants").getString();
            detail = calculator.isScientificMode()
                    ? Component.translatable("gui.create_stats.calculator.plot_empty.use_x").getString()
                    : Component.translatable("gui.create_stats.calculator.plot_empty.enable_scientific").getString();
        }
        int cx = x + width / 2;
        int cy = y + height / 2;
        graphics.drawCenteredString(this.font, title, cx, cy - 8, COLOR_MUTED);
        graphics.drawCenteredString(this.font, truncateText(detail, width - 20), cx, cy + 6, COLOR_MUTED);
    }

    private void renderInputPulse(GuiGraphics graphics, float partialTick) {
        // Highlights the keypad column and the expression box after input. Starting at 8 ticks
        // against a 10-tick duration, the strength begins near 0.8.
        float strength = pulse(inputPulseTicks, partialTick, 10.0F);
        if (strength <= 0.0F) {
            return;
        }
        int color = withAlpha(COLOR_AMBER, (int) (80.0F * strength));
        drawGlowBorder(graphics, keypadX - 8, contentTop, keypadWidth + 16, contentBottom - contentTop, color);
        drawGlowBorder(graphics, mainX, contentTop + 20, mainWidth, 20, color);
    }

    private void renderResultPulse(GuiGraphics graphics, float partialTick) {
        // Flashes the result box in the accent or error colour. At full strength the fill alpha is
        // 70 and the border alpha 120.
        float strength = pulse(resultPulseTicks, partialTick, 16.0F);
        if (strength <= 0.0F) {
            return;
        }
        int color = calculator.getErrorMessage().isEmpty() ? COLOR_ACCENT : COLOR_ERROR;
        // contentTop + 47 to + 67 is the inside of the 22-pixel result box drawn at contentTop +
        // 46.
        graphics.fill(mainX + 1, contentTop + 47, mainX + mainWidth - 1, contentTop + 67,
                withAlpha(color, (int) (70.0F * strength)));
        drawGlowBorder(graphics, mainX, contentTop + 46, mainWidth, 22, withAlpha(color, (int) (120.0F * strength)));
    }

    private void renderGraphPulse(GuiGraphics graphics, float partialTick) {
        // After a successful plot the graph border glows, fading over its full 22-tick duration.
        float strength = pulse(graphPulseTicks, partialTick, 22.0F);
        if (strength <= 0.0F) {
            return;
        }
        drawGlowBorder(graphics, mainX, graphY, mainWidth, graphHeight, withAlpha(COLOR_ACCENT, (int) (135.0F * strength)));
        graphics.fill(mainX + 2, graphY + 2, mainX + mainWidth - 2, graphY + 4,
                withAlpha(COLOR_ACCENT, (int) (55.0F * strength)));
    }

    private void renderGraphStats(GuiGraphics graphics) {
        // Stats need at least two samples, matching the cases in which the plot counts as
        // successful.
        if (plotData.length < 2) return;
        float minY = minPlotValue();
        float maxY = maxPlotValue();
        float avgY = avgPlotValue();
        int statsX = mainX + mainWidth - 118;
        int statsY = graphY + 10;
        graphics.fill(statsX - 6, statsY - 5, statsX + 112, statsY + 35, withAlpha(COLOR_SURFACE, 205));
        drawGlowBorder(graphics, statsX - 6, statsY - 5, 118, 40, withAlpha(COLOR_BORDER, 150));
        graphics.drawString(this.font, Component.translatable("gui.create_stats.calculator.plot_max", formatPlotValue(maxY)),
                statsX, statsY, COLOR_TEXT, false);
        graphics.drawString(this.font, Component.translatable("gui.create_stats.calculator.plot_avg", formatPlotValue(avgY)),
                statsX, statsY + 11, COLOR_AMBER, false);
        graphics.drawString(this.font, Component.translatable("gui.create_stats.calculator.plot_min", formatPlotValue(minY)),
                statsX, statsY + 22, COLOR_MUTED, false);
    }

    /**
     * Draws a crosshair, a point and an x/y label for the sample under the mouse; it does nothing
     * when the mouse is outside the graph's inner area.
     */
    private void renderGraphTrace(GuiGraphics graphics, int mouseX, int mouseY) {
        if (plotData.length < 2) return;
        int innerX = mainX + 4;
        int innerY = graphY + 4;
        int innerWidth = Math.max(1, mainWidth - 8);
        int innerHeight = Math.max(1, graphHeight - 8);
        if (mouseX < innerX || mouseX > innerX + innerWidth || mouseY < innerY || mouseY > innerY + innerHeight) return;

        // The mouse position is mapped to the nearest sample. With innerWidth 408 and 160 samples,
        // the midpoint gives ratio 0.5 and index round(79.5) = 80.
        float ratio = Math.max(0, Math.min(1, (float) (mouseX - innerX) / innerWidth));
        int index = Math.max(0, Math.min(plotData.length - 1, Math.round(ratio * (plotData.length - 1))));
        float min = minPlotValue();
        float max = maxPlotValue();
        // A flat plot has max equal to min; the 0.001 floor avoids dividing by zero and puts the
        // point at the bottom edge.
        float range = Math.max(0.001f, max - min);
        int px = innerX + Math.round((float) index / (plotData.length - 1) * innerWidth);
        int py = innerY + innerHeight - Math.round((plotData[index] - min) / range * innerHeight);
        // The x value is found back from the range the samples were taken over by linear
        // interpolation over the sample index, so it assumes the samples are evenly spaced from min to max.
        double x = plotDataMinX + (plotDataMaxX - plotDataMinX) * index / (plotData.length - 1);
        graphics.fill(px, innerY, px + 1, innerY + innerHeight, withAlpha(COLOR_ACCENT, 130));
        graphics.fill(px - 2, py - 2, px + 3, py + 3, COLOR_ACCENT);
        String label = "x " + formatPlotValue((float) x) + "   y " + formatPlotValue(plotData[index]);
        int labelWidth = this.font.width(label) + 14;
        // The label is kept inside the graph: it starts 8 pixels right of the cursor but is pushed
        // left when it would overflow the right edge.
        int labelX = Math.min(Math.max(px + 8, innerX + 4), innerX + innerWidth - labelWidth - 4);
        int labelY = Math.max(innerY + 8, py - 24);
        graphics.fill(labelX, labelY, labelX + labelWidth, labelY + 18, withAlpha(COLOR_SURFACE, 225));
        drawGlowBorder(graphics, labelX, labelY, labelWidth, 18, withAlpha(COLOR_ACCENT, 150));
        graphics.drawString(this.font, label, labelX + 7, labelY + 5, COLOR_TEXT, false);
    }

    /**
     * With no samples this returns Float.MAX_VALUE; callers check the length first.
     */
    private float minPlotValue() {
        float min = Float.MAX_VALUE;
        for (float value : plotData) min = Math.min(min, value);
        return min;
    }

    private float maxPlotValue() {
        float max = -Float.MAX_VALUE;
        for (float value : plotData) max = Math.max(max, value);
        return max;
    }

    private float avgPlotValue() {
        float sum = 0;
        for (float value : plotData) sum += value;
        // The empty case returns 0 to avoid dividing by zero.
        return plotData.length == 0 ? 0 : sum / plotData.length;
    }

    /**
     * Fewer decimals for larger values: 123.4 gives "123", 12.34 gives "12.3" and 1.234 gives
     * "1.23". Locale.ROOT keeps a '.' as the decimal point.
     */
    private String formatPlotValue(float value) {
        if (Math.abs(value) >= 100) return String.format(Locale.ROOT, "%.0f", value);
        if (Math.abs(value) >= 10) return String.format(Locale.ROOT, "%.1f", value);
        return String.format(Locale.ROOT, "%.2f", value);
    }

    // Fades from 1 to 0 as the remaining ticks run out, smoothed by the partial tick
    private float pulse(int ticks, float partialTick, float duration) {
        // Example: 8 ticks left, partial tick 0.5 and duration 10 give 0.75. The result is clamped
        // to 0..1.
        if (ticks <= 0) {
            return 0.0F;
        }
        return Math.max(0.0F, Math.min(1.0F, (ticks - partialTick) / duration));
    }

    private void drawGlowBorder(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        // Four one-pixel fills trace the rectangle's outline without filling its inside.
        graphics.fill(x, y, x + width, y + 1, color);
        graphics.fill(x, y + height - 1, x + width, y + height, color);
        graphics.fill(x, y, x + 1, y + height, color);
        graphics.fill(x + width - 1, y, x + width, y + height, color);
    }

    private static int withAlpha(int color, int alpha) {
        // Alpha is clamped to 0..255 and replaces the colour's top byte; for example strength 0.5
        // with a base of 80 gives alpha 40.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height, int fill, int border) {
        // Fill first, then the four border lines over its edges.
        graphics.fill(x, y, x + width, y + height, fill);
        graphics.fill(x, y, x + width, y + 1, border);
        graphics.fill(x, y + height - 1, x + width, y + height, border);
        graphics.fill(x, y, x + 1, y + height, border);
        graphics.fill(x + width - 1, y, x + width, y + height, border);
    }

    private String truncateText(String text, int width) {
        // Text that fits is returned unchanged. Otherwise the text is cut to leave room for the
        // ".." that is then added, so the result fits the width.
        if (this.font.width(text) <= width) {
            return text;
        }
        return this.font.plainSubstrByWidth(text, Math.max(0, width - this.font.width(".."))) + "..";
    }

    /**
     * Maps a click in the left column to a pinned or history row using the same 13-pixel spacing
     * as renderHistory, and restores that entry into the expression box.
     */
    private boolean tryRestoreHistoryAt(double mouseX, double mouseY) {
        int rowX = leftPos + CONTENT_PAD + 8;
        int rowWidth = historyWidth - 16;
        if (mouseX < rowX || mouseX > rowX + rowWidth) {
            return false;
        }

        List<String> pinned = calculator.getPinnedFormulas();
        // The pinned region is four rows of 13 pixels. Clicks there never fall through to the
        // history check.
        if (mouseY >= pinnedListY && mouseY < pinnedListY + 52) {
            int index = (int) ((mouseY - pinnedListY) / 13.0);
            if (index >= 0 && index < pinned.size() && index < 4) {
                restoreHistoryEntry(pinned.get(index));
                return true;
            }
            return false;
        }

        // Clicks between the pinned block and historyListY, or in the bottom 32 pixels where the
        // clear button sits, are ignored.
        if (mouseY < historyListY || mouseY > contentBottom - 32) {
            return false;
        }

        List<String> history = calculator.getHistory();
        int index = (int) ((mouseY - historyListY) / 13.0);
        // Uses the same maxLines formula as renderHistory so only visible rows can be clicked. For
        // example mouseY 200 with historyListY 188 gives row 0.
        int maxLines = Math.max(1, (contentBottom - historyListY - 32) / 13);
        if (index >= 0 && index < history.size() && index < maxLines) {
            restoreHistoryEntry(history.get(index));
            return true;
        }
        return false;
    }

    private String resultLine() {
        // An error message takes priority over the last result, which is shown prefixed with "= ".
        // With neither, a ready prompt is shown.
        if (!calculator.getErrorMessage().isEmpty()) {
            return calculator.getErrorMessage();
        }
        if (!calculator.getLastResultText().isEmpty()) {
            return "= " + calculator.getLastResultText();
        }
        return Component.translatable("gui.create_stats.calculator.ready").getString();
    }

    private int keypadLabelY() {
        // Must stay just above keypadStartY from init: 104 fits above the scientific start at
        // contentTop + 108, and 32 above the simple start at contentTop + 40.
        return contentTop + (calculator.isScientificMode() ? 104 : 32);
    }

    /**
     * Button drawn in the screen's flat style; it is static, so it relies on the static colour
     * constants and withAlpha.
     */
    private static class CalculatorButton extends Button {
        private CalculatorButton(int x, int y, int width, int height, Component message, OnPress onPress) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Hover and keyboard focus share the same accent fill, border and inner top line.
            boolean highlighted = this.isHoveredOrFocused();
            int fill = highlighted ? withAlpha(COLOR_ACCENT, 72) : withAlpha(COLOR_GLASS_DARK, 230);
            int border = highlighted ? COLOR_ACCENT : COLOR_BORDER;
            int textColor = this.active ? COLOR_TEXT : COLOR_MUTED;
            graphics.fill(getX(), getY(), getX() + width, getY() + height, fill);
            graphics.fill(getX(), getY(), getX() + width, getY() + 1, border);
            graphics.fill(getX(), getY() + height - 1, getX() + width, getY() + height, border);
            graphics.fill(getX(), getY(), getX() + 1, getY() + height, border);
            graphics.fill(getX() + width - 1, getY(), getX() + width, getY() + height, border);
            if (highlighted) {
                graphics.fill(getX() + 2, getY() + 2, getX() + width - 2, getY() + 3, withAlpha(COLOR_ACCENT, 95));
            }
            // The text is centred horizontally and offset by (height - 8) / 2 vertically, for
            // example 6 pixels for a 20-high button.
            graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, textColor);
        }
    }
}
