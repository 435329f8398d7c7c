/*
 * Evaluates arithmetic expressions written as text with a recursive-descent parser and returns
 * either a double with a plain decimal string, or a series of values sampled over a range of x for
 * plotting. Each public entry point builds a fresh Parser that holds the trimmed input, the mode
 * flags, the x value and a cursor index. The parse methods call down from lowest to highest
 * precedence (sums, products, powers, unary signs, primaries), and every one of them advances that
 * shared cursor. Scientific mode gates powers, constants, functions and x, and x also needs the
 * plotting path. Failures, including non-finite intermediate results, surface as
 * EvaluationException.
 */
package com.alsator.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ExpressionEvaluator {
    private ExpressionEvaluator() {
    }

    /**
     * The parser is built with the variable disabled, so any x in the text fails; for example
     * "1/4" yields 0.25, formatted as "0.25".
     */
    public static EvaluationResult evaluate(String expression, boolean scientificMode) throws EvaluationException {
        double value = new Parser(expression, scientificMode, false, 0.0D).parse();
        return new EvaluationResult(value, format(value));
    }

    /**
     * Allows x but still needs scientificMode for it to be accepted, and returns the raw double
     * without formatting.
     */
    public static double evaluateForX(String expression, boolean scientificMode, double xValue) throws EvaluationException {
        return new Parser(expression, scientificMode, true, xValue).parse();
    }

    /**
     * Evaluates at evenly spaced x values that include both ends. Points that fail or don't fit in
     * a float are dropped, so the array can be shorter than sampleCount and its indices then no
     * longer match evenly spaced x.
     */
    public static float[] samplePlot(String expression, boolean scientificMode, double minX, double maxX, int sampleCount) throws EvaluationException {
        // With fewer than two samples the method returns at once, without checking the range or
        // parsing anything.
        if (sampleCount < 2) {
            return new float[0];
        }
        if (maxX <= minX) {
            throw new EvaluationException("Plot range must increase");
        }

        java.util.List<Float> samples = new java.util.ArrayList<>();
        EvaluationException firstError = null;

        for (int i = 0; i < sampleCount; i++) {
            // For example, minX 0, maxX 1 and sampleCount 5 give x = 0, 0.25, 0.5, 0.75 and 1; i =
            // 0 lands on minX.
            double xValue = minX + ((maxX - minX) * i) / (sampleCount - 1);
            try {
                double value = evaluateForX(expression, scientificMode, xValue);
                // Values beyond the float range are skipped rather than cast, since the cast would
                // turn them into infinity.
                if (Double.isFinite(value) && Math.abs(value) <= Float.MAX_VALUE) {
                    samples.add((float) value);
                }
            } catch (EvaluationException e) {
                // Only the first error is kept. A syntax error fails every sample and so surfaces
                // below, while a failure at a few x values, such as division by zero, just leaves
                // gaps.
                if (firstError == null) {
                    firstError = e;
                }
            }
        }

        // Fewer than two usable points cannot form a plot: the first recorded error is rethrown if
        // there is one, otherwise an empty array comes back.
        if (samples.size() < 2) {
            if (firstError != null) {
                throw firstError;
            }
            return new float[0];
        }

        float[] values = new float[samples.size()];
        for (int i = 0; i < samples.size(); i++) {
            values[i] = samples.get(i);
        }
        return values;
    }

    /**
     * BigDecimal.valueOf goes through Double.toString, and stripping zeros before toPlainString
     * avoids exponent notation, so 1.0E10 becomes "10000000000" and 2.50 becomes "2.5".
     */
    public static String format(double value) throws EvaluationException {
        ensureFinite(value);
        BigDecimal decimal = BigDecimal.valueOf(value).stripTrailingZeros();
        String text = decimal.toPlainString();
        if ("-0".equals(text)) {
            text = "0";
        }
        return text;
    }

    /**
     * Returns its argument so it can wrap an operation inline; callers apply it after each step,
     * so an overflow such as 1e308 * 10 fails at that step.
     */
    private static double ensureFinite(double value) throws EvaluationException {
        if (!Double.isFinite(value)) {
            throw new EvaluationException("Result is not finite");
        }
        return value;
    }

    /**
     * Immutable pair of the evaluated number and its formatted text, as produced by evaluate.
     */
    public static final class EvaluationResult {
        private final double value;
        private final String formatted;

        public EvaluationResult(double value, String formatted) {
            this.value = value;
            this.formatted = formatted;
        }

        public double getValue() {
            return value;
        }

        public String getFormatted() {
            return formatted;
        }
    }

    /**
     * Checked exception carrying only a message; it records no position in the input.
     */
    public static class EvaluationException extends Exception {
        public EvaluationException(String message) {
            super(message);
        }
    }

    /**
     * Single-use parser: the index cursor is never reset, so each evaluation creates a new
     * instance.
     */
    private static final class Parser {
        private final String input;
        private final boolean scientificMode;
        private final boolean allowVariable;
        private final double xValue;

        private int index;

        private Parser(String input, boolean scientificMode, boolean allowVariable, double xValue) {
            // Null is treated as empty, so parse reports "Expression is empty"; trimming makes
            // leading and trailing whitespace irrelevant.
            this.input = input != null ? input.trim() : "";
            this.scientificMode = scientificMode;
            this.allowVariable = allowVariable;
            this.xValue = xValue;
            this.index = 0;
        }

        public double parse() throws EvaluationException {
            if (input.isEmpty()) {
                throw new EvaluationException("Expression is empty");
            }

            double value = parseExpression();
            skipWhitespace();
            // Text left over after a full expression, as in "2 3" or a stray ")", is rejected
            // here.
            if (!isAtEnd()) {
                throw error("Unexpected '" + peek() + "'");
            }
            return ensureFinite(value);
        }

        /**
         * The loop makes + and - left-associative: "8-3-2" is (8-3)-2 = 3.
         */
        private double parseExpression() throws EvaluationException {
            double value = parseTerm();
            while (true) {
                skipWhitespace();
                if (match('+')) {
                    value = ensureFinite(value + parseTerm());
                } else if (match('-')) {
                    value = ensureFinite(value - parseTerm());
                } else {
                    return value;
                }
            }
        }

        /**
         * Same loop shape as parseExpression, so "8/4/2" is (8/4)/2 = 1.
         */
        private double parseTerm() throws EvaluationException {
            double value = parsePower();
            while (true) {
                skipWhitespace();
                if (match('*')) {
                    value = ensureFinite(value * parsePower());
                } else if (match('/')) {
                    double denominator = parsePower();
                    // Any denominator with magnitude below 1e-12 counts as zero, so
                    // "1/0.0000000000001" fails as well as "1/0".
                    if (Math.abs(denominator) < 1.0E-12D) {
                        throw error("Division by zero");
                    }
                    value = ensureFinite(value / denominator);
                } else {
                    return value;
                }
            }
        }

        /**
         * The exponent is parsed by recursion into parsePower, making ^ right-associative: "2^3^2"
         * is 2^9 = 512. The base comes from parseUnary, so "-2^2" is (-2)^2 = 4, and "2^-1" is
         * 0.5.
         */
        private double parsePower() throws EvaluationException {
            double value = parseUnary();
            skipWhitespace();
            if (match('^')) {
                // The caret is already consumed when the mode check fails, so the message points
                // at the operator.
                if (!scientificMode) {
                    throw error("Powers need scientific mode");
                }
                value = ensureFinite(Math.pow(value, parsePower()));
            }
            return value;
        }

        /**
         * Signs may repeat: "--3" recurses twice and gives 3.
         */
        private double parseUnary() throws EvaluationException {
            skipWhitespace();
            if (match('+')) {
                return parseUnary();
            }
            if (match('-')) {
                return ensureFinite(-parseUnary());
            }
            return parsePrimary();
        }

        private double parsePrimary() throws EvaluationException {
            skipWhitespace();

            if (match('(')) {
                double value = parseExpression();
                expect(')');
                return value;
            }

            // A leading dot is allowed, so ".5" reads as 0.5.
            if (isDigit(peek()) || peek() == '.') {
                return parseNumber();
            }

            if (isIdentifierStart(peek())) {
                return parseIdentifier();
            }

            // At the end of input peek returns '\0', so an input like "2+" reports that character
            // in the message.
            throw error("Unexpected '" + peek() + "'");
        }

        /**
         * Reads digits with at most one dot and no sign or exponent. "." alone fails in
         * parseDouble and becomes "Invalid number", while "1.2.3" reads 1.2 and then the top level
         * rejects the second dot.
         */
        private double parseNumber() throws EvaluationException {
            int start = index;
            boolean seenDot = false;

            while (!isAtEnd()) {
                char ch = peek();
                if (isDigit(ch)) {
                    index++;
                    continue;
                }
                if (ch == '.' && !seenDot) {
                    seenDot = true;
                    index++;
                    continue;
                }
                break;
            }

            try {
                return ensureFinite(Double.parseDouble(input.substring(start, index)));
            } catch (NumberFormatException ex) {
                throw error("Invalid number");
            }
        }

        private double parseIdentifier() throws EvaluationException {
            // Names are lowercased with Locale.ROOT, so "PI" and "Sin" are accepted.
            String name = readIdentifier().toLowerCase(Locale.ROOT);

            if ("x".equals(name)) {
                // allowVariable is checked first, so in evaluate the message for x is about
                // plotting, whatever the mode.
                if (!allowVariable) {
                    throw error("x is only available while plotting");
                }
                if (!scientificMode) {
                    throw error("x needs scientific mode");
                }
                return xValue;
            }

            if ("pi".equals(name)) {
                if (!scientificMode) {
                    throw error("pi needs scientific mode");
                }
                return Math.PI;
            }

            if ("e".equals(name)) {
                if (!scientificMode) {
                    throw error("e needs scientific mode");
                }
                return Math.E;
            }

            // Every other name is treated as a function call, which must be followed by '(' after
            // optional whitespace; "sin 2" fails with "Expected '('".
            if (!scientificMode) {
                throw error("Functions need scientific mode");
            }

            skipWhitespace();
            expect('(');

            // Arguments are full expressions separated by commas; an empty call like "f()" gets
            // through here and is rejected by the arity checks in applyFunction.
            java.util.List<Double> args = new java.util.ArrayList<>();
            skipWhitespace();
            if (!match(')')) {
                do {
                    args.add(parseExpression());
                    skipWhitespace();
                } while (match(','));
                expect(')');
            }

            return ensureFinite(applyFunction(name, args));
        }

        /**
         * Trig functions work in radians, log is base 10 and ln is natural. Results such as
         * asin(2) are NaN and fail in the ensureFinite call of parseIdentifier. An unknown name is
         * reported only after its arguments have been parsed, so "foo(1)" gives "Unknown function:
         * foo".
         */
        private double applyFunction(String name, java.util.List<Double> args) throws EvaluationException {
            if ("sin".equals(name)) {
                // The argument is read through expectSingleArg, so a call with no arguments
                // fails with an arity message, not an index exception.
                return Math.sin(expectSingleArg(name, args));
            }
            if ("cos".equals(name)) {
                return Math.cos(expectSingleArg(name, args));
            }
            if ("tan".equals(name)) {
                return Math.tan(expectSingleArg(name, args));
            }
            if ("asin".equals(name)) {
                return Math.asin(expectSingleArg(name, args));
            }
            if ("acos".equals(name)) {
                return Math.acos(expectSingleArg(name, args));
            }
            if ("atan".equals(name)) {
                return Math.atan(expectSingleArg(name, args));
            }
            if ("sqrt".equals(name)) {
                double value = expectSingleArg(name, args);
                if (value < 0.0D) {
                    throw error("sqrt needs a non-negative value");
                }
                return Math.sqrt(value);
            }
            if ("log".equals(name)) {
                double value = expectSingleArg(name, args);
                if (value <= 0.0D) {
                    throw error("log needs a positive value");
                }
                return Math.log10(value);
            }
            if ("ln".equals(name)) {
                double value = expectSingleArg(name, args);
                if (value <= 0.0D) {
                    throw error("ln needs a positive value");
                }
                return Math.log(value);
            }
            if ("abs".equals(name)) {
                return Math.abs(expectSingleArg(name, args));
            }
            if ("exp".equals(name)) {
                return Math.exp(expectSingleArg(name, args));
            }
            if ("floor".equals(name)) {
                return Math.floor(expectSingleArg(name, args));
            }
            if ("ceil".equals(name)) {
                return Math.ceil(expectSingleArg(name, args));
            }
            if ("round".equals(name)) {
                // Math.round returns a long here, which widens back to double.
                return Math.round(expectSingleArg(name, args));
            }
            if ("pow".equals(name)) {
                if (args.size() != 2) {
                    throw error("pow expects 2 arguments");
                }
                return Math.pow(args.get(0), args.get(1));
            }
            if ("min".equals(name)) {
                if (args.size() != 2) {
                    throw error("min expects 2 arguments");
                }
                return Math.min(args.get(0), args.get(1));
            }
            if ("max".equals(name)) {
                if (args.size() != 2) {
                    throw error("max expects 2 arguments");
                }
                return Math.max(args.get(0), args.get(1));
            }

            throw error("Unknown function: " + name);
        }

        /**
         * Shared arity check for the single-argument functions; it names the function in the
         * message.
         */
        private double expectSingleArg(String name, java.util.List<Double> args) throws EvaluationException {
            if (args.size() != 1) {
                throw error(name + " expects 1 argument");
            }
            return args.get(0);
        }

        /**
         * Only called when peek is an identifier start, so the returned name is never empty.
         */
        private String readIdentifier() {
            int start = index;
            while (!isAtEnd() && isIdentifierPart(peek())) {
                index++;
            }
            return input.substring(start, index);
        }

        /**
         * Skips whitespace before matching, unlike match, which callers must precede with
         * skipWhitespace themselves.
         */
        private void expect(char expected) throws EvaluationException {
            skipWhitespace();
            if (!match(expected)) {
                throw error("Expected '" + expected + "'");
            }
        }

        /**
         * Consumes the character only on success, so a failed match leaves the cursor where it was
         * for the next alternative.
         */
        private boolean match(char expected) {
            if (isAtEnd() || input.charAt(index) != expected) {
                return false;
            }
            index++;
            return true;
        }

        private void skipWhitespace() {
            while (!isAtEnd() && Character.isWhitespace(input.charAt(index))) {
                index++;
            }
        }

        /**
         * The '\0' sentinel matches no digit, identifier or operator test, so the callers fall
         * through to their error paths at end of input.
         */
        private char peek() {
            return isAtEnd() ? '\0' : input.charAt(index);
        }

        private boolean isAtEnd() {
            return index >= input.length();
        }

        private boolean isDigit(char ch) {
            return ch >= '0' && ch <= '9';
        }

        /**
         * Only ASCII letters and underscore start a name, so accented letters fall through to the
         * "Unexpected" error.
         */
        private boolean isIdentifierStart(char ch) {
            return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || ch == '_';
        }

        private boolean isIdentifierPart(char ch) {
            return isIdentifierStart(ch) || isDigit(ch);
        }

        /**
         * Builds the exception without throwing it; callers write "throw error(...)" so the
         * compiler sees the branch end.
         */
        private EvaluationException error(String message) {
            return new EvaluationException(message);
        }
    }
}
