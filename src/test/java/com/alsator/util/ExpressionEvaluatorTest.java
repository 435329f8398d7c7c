package com.alsator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** The calculator block evaluates its expression through ExpressionEvaluator, as CalculatorBE does. */
class ExpressionEvaluatorTest {

    @Test
    void evaluatesWithPrecedenceAsTheCalculatorFeedsIt() throws Exception {
        ExpressionEvaluator.EvaluationResult r = ExpressionEvaluator.evaluate(" 2 + 3 * 4 - 10 / 4 ", false);
        assertEquals(11.5, r.getValue(), 1e-9);
        assertEquals(ExpressionEvaluator.format(11.5), r.getFormatted());
    }

    @Test
    void powersAreRightAssociativeAndNeedScientificMode() throws Exception {
        assertEquals(512.0, ExpressionEvaluator.evaluate("2^3^2", true).getValue(), 1e-9);
        assertThrows(ExpressionEvaluator.EvaluationException.class, () -> ExpressionEvaluator.evaluate("2^3", false));
    }

    @Test
    void rejectsDivisionByZeroTrailingInputAndEmptyText() {
        assertThrows(ExpressionEvaluator.EvaluationException.class, () -> ExpressionEvaluator.evaluate("1/0", false));
        assertThrows(ExpressionEvaluator.EvaluationException.class, () -> ExpressionEvaluator.evaluate("2 3", false));
        assertThrows(ExpressionEvaluator.EvaluationException.class, () -> ExpressionEvaluator.evaluate("   ", false));
    }

    @Test
    void plotsOnlyFiniteSamplesOfX() throws Exception {
        assertEquals(9.0, ExpressionEvaluator.evaluateForX("x*x", true, 3.0), 1e-9);
        float[] samples = ExpressionEvaluator.samplePlot("x*2", true, 0.0, 4.0, 5);
        assertEquals(5, samples.length);
    }

    @Test
    void aOneArgumentFunctionCalledWithNoArgumentsGivesAnArityErrorTheCalculatorCanShow() {
        ExpressionEvaluator.EvaluationException e = assertThrows(ExpressionEvaluator.EvaluationException.class,
                () -> ExpressionEvaluator.evaluate("sin()", true));
        assertEquals("sin expects 1 argument", e.getMessage());
        assertThrows(ExpressionEvaluator.EvaluationException.class, () -> ExpressionEvaluator.evaluate("round()", true));
    }
}
