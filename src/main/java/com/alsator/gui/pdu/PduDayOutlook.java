/*
 * An immutable snapshot of the network's projected day, split into steps of stepTicks game ticks.
 * The compact constructor copies the arrays and clamps the counts, so the queries can index rate
 * and clear by step without further checks. Derived values (scale top, deficits, rain cost,
 * deepest step, wet steps) and all display text are computed on demand from rate, clear, the
 * critical load and the sky change. Times are Minecraft day ticks: 1000 ticks per hour, with day
 * time 0 at 06:00.
 */
package com.alsator.gui.pdu;

import com.alsator.power.SolarCurve;

import java.util.ArrayList;
import java.util.List;

/**
 * O outlook ESTIMADO da rede pro dia: a projecao do supply passo a passo, o custo da chuva, a
 * carga critica e o tempo — tudo em step ticks. So o estado calculado; o grafico apenas desenha.
 */
public record PduDayOutlook(
        int stepTicks,
        int[] rate,
        /**
         * O supply esperado no ceu CLARO. Igual ao rate quando ausente ou de tamanho diferente.
         */
        int[] clear,
        /** Um bit por passo: aquela hora ainda nao amostrada o bastante — ninguem pinta o que NAO sabe. */
        long coldMask,
        /** O day time do PRIMEIRO passo — e de onde o grafico tira o HORARIO de cada passo. */
        long startDayTime,
        int criticalFePerTick,
        int shortfallFe,
        boolean certain,
        /** O que os bancos da propria rede seguram contra o deficit. */
        int ownHoldFe,
        /**
         * true = os bancos da propria rede seguram esse valor; false = nenhum banco dela segura.
         */
        boolean ownHeld,
        /** O que os boards nas legs pediram. */
        int peerHoldFe,
        /**
         * Horas do dia ja com sample suficiente (0 a 24): sem curva, o grafico mostra esse
         * progresso.
         */
        int warmBuckets,
        /**
         * O ceu agora (null vira CLEAR): outro que nao o clear conta como molhado.
         */
        SolarCurve.Sky skyNow,
        /** Daqui a quantos ticks o ceu muda do {@link #skyNow()} pro {@link #skyThen()}; negativo = nao muda. */
        int ticksToChange,
        SolarCurve.Sky skyThen) {
    /**
     * One full day in ticks; clock and ticksToNextMark wrap on it.
     */
    public static final int DAY_TICKS = 24000;
    public static final int HOURS = 24;

    public PduDayOutlook {
        // A null rate becomes an empty array, which makes hasCurve false; the clone means later
        // changes to the caller's array do not reach the record.
        rate = rate == null ? new int[0] : rate.clone();
        // clear must match rate's length so it can be indexed by step; when it doesn't, it copies
        // rate and every rain cost becomes 0.
        clear = clear == null || clear.length != rate.length ? rate.clone() : clear.clone();
        stepTicks = Math.max(0, stepTicks);
        criticalFePerTick = Math.max(0, criticalFePerTick);
        shortfallFe = Math.max(0, shortfallFe);
        ownHoldFe = Math.max(0, ownHoldFe);
        peerHoldFe = Math.max(0, peerHoldFe);
        // Kept within 0..24 so the learning bar never lights more cells than it has.
        warmBuckets = Math.max(0, Math.min(HOURS, warmBuckets));
        skyNow = skyNow == null ? SolarCurve.Sky.CLEAR : skyNow;
        // skyNow is already normalised here, so a missing skyThen means the sky does not change.
        skyThen = skyThen == null ? skyNow : skyThen;
    }

    public boolean hasCurve() {
        // Both conditions are required: with stepTicks of 0 the time axis has no length, and with
        // no rates there is nothing to draw.
        return stepTicks > 0 && rate.length > 0;
    }

    public int steps() {
        return rate.length;
    }

    /** A extensao TOTAL do grafico em ticks. */
    public int spanTicks() {
        // For example 48 steps of 500 ticks span 24000 ticks, one day.
        return steps() * stepTicks;
    }

    /** true = esse passo cai numa faixa de hora AINDA fria: NAO CHUTADA (hachurada no grafico). */
    public boolean isCold(int step) {
        // The mask holds only 64 bits, so steps from 64 onward are never cold.
        return step >= 0 && step < 64 && (this.coldMask >>> step & 1L) != 0;
    }

    /** true = TEM pedaco frio no horizonte. */
    public boolean anyCold() {
        for (int i = 0; i < steps(); i++) {
            if (isCold(i)) {
                return true;
            }
        }
        return false;
    }

    /** O custo da chuva NESSE passo: quanto abaixo do ceu claro o supply fica. */
    public int rainCostAt(int step) {
        // For example clear 120 and rate 80 give a cost of 40; steps out of range cost 0.
        return step < 0 || step >= steps() ? 0 : Math.max(0, clear[step] - rate[step]);
    }

    /** true = a chuva custa supply em algum passo. */
    public boolean anyRainCost() {
        for (int i = 0; i < steps(); i++) {
            if (rainCostAt(i) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Quanto o supply NAQUELE passo fica abaixo da carga critica.
     */
    public int deficitAt(int step) {
        // For example a critical load of 100 and a rate of 70 give 30; a supply above the critical
        // load gives 0.
        return step < 0 || step >= steps() ? 0 : Math.max(0, criticalFePerTick - rate[step]);
    }

    /** A altura-teto do grafico: o MAXIMO entre supply (ceu claro & atual) & a carga critica, mais 10%. */
    public int scaleMax() {
        // Held in a long so adding 10% cannot overflow.
        long max = this.criticalFePerTick;
        for (int i = 0; i < steps(); i++) {
            max = Math.max(max, Math.max(rate[i], clear[i]));
        }
        // For example a maximum of 200 becomes 220; an all-zero outlook becomes 1, so dividing by
        // the scale is always safe.
        max = Math.max(1, max + max / 10);
        return (int) Math.min(Integer.MAX_VALUE, max);
    }

    /** O passo onde o saldo ACUMULADO afunda mais: de onde sai a marca "lowest" do grafico; -1 se nunca fica negativo. */
    public int deepestStep() {
        long running = 0;
        long depth = 0;
        int deepest = -1;
        for (int i = 0; i < steps(); i++) {
            // Adds each step's surplus or deficit in FE: (rate - critical) FE/t times stepTicks.
            // With critical 100, stepTicks 500 and rates 80, 60, 120, the running balance goes
            // -10000, -30000, -20000, so the result is step 1.
            running += (long) (rate[i] - this.criticalFePerTick) * this.stepTicks;
            // Because depth starts at 0, the result stays -1 if the balance never drops below 0;
            // the strict < keeps the earliest step on a tie.
            if (running < depth) {
                depth = running;
                deepest = i;
            }
        }
        return deepest;
    }

    /** O passo em que o tempo MUDA (ou -1 se nao muda dentro do horizonte). */
    public int weatherChangeStep() {
        if (this.ticksToChange < 0 || this.stepTicks <= 0) {
            return -1;
        }
        // Integer division gives the step that contains the change; for example 1250 ticks at 500
        // per step gives step 2.
        int step = this.ticksToChange / this.stepTicks;
        return step < steps() ? step : -1;
    }

    /**
     * true = o ceu nesse passo nao e claro: depois da virada do tempo vale o {@link #skyThen()}.
     */
    public boolean wetAt(int step) {
        // A step whose start time is at or after the change uses skyThen. For example step 3 at
        // 500 ticks starts at 1500, which is at or after 1250.
        if (this.ticksToChange >= 0 && (long) step * this.stepTicks >= this.ticksToChange) {
            return this.skyThen != SolarCurve.Sky.CLEAR;
        }
        return this.skyNow != SolarCurve.Sky.CLEAR;
    }

    /** O HORARIO do passo ("21:00"): os 00:00 sao MEIA-NOITE, nao a virada do day time. */
    public String clockAt(int step) {
        return clock(this.startDayTime + (long) step * this.stepTicks);
    }

    /** Day time MC (0 = 06:00, 6000 = meio-dia) ✦ relogio 00:00-23:59. */
    public static String clock(long dayTime) {
        // Adding 6000 moves day time 0 to 06:00, and floorMod wraps negative values and multi-day
        // values; for example 18000 maps to 0, shown as "00:00".
        long t = Math.floorMod(dayTime + 6000, DAY_TICKS);
        int hours = (int) (t / 1000);
        // 1000 ticks per hour, so 500 leftover ticks are 30 minutes.
        int minutes = (int) (t % 1000 * 60 / 1000);
        return String.format(java.util.Locale.ROOT, "%02d:%02d", hours, minutes);
    }

    /** Ticks ate a PROXIMA marcacao redonda de hora do relogio (pro grid do grafico dizer HORARIO, nao tick). */
    public int ticksToNextMark(int markEveryHours) {
        int every = Math.max(1, markEveryHours) * 1000; // 1000 ticks = 1 hora
        // For example a start day time of 1500 is clock tick 7500; with 6-hour marks, 7500 mod
        // 6000 = 1500, so it returns 4500, which lands on 12:00.
        long t = Math.floorMod(Math.floorMod(this.startDayTime + 6000, DAY_TICKS), every);
        return (int) (t == 0 ? 0 : every - t);
    }

    /** O resumo de UMA frase. */
    public String summary(boolean compact) {
        // With no curve, the summary reports learning progress instead of a forecast.
        if (!hasCurve()) {
            return String.format(java.util.Locale.ROOT,
                    compact ? "Learning: %d of %d hours" : "Learning the day: %d of %d hours watched",
                    warmBuckets, HOURS);
        }
        if (criticalFePerTick <= 0) {
            return compact ? "No critical load to bank for" : "No critical load declared, so nothing to bank for";
        }
        if (shortfallFe <= 0) {
            return compact ? "Covered all day" : "Covered: the supply carries the critical load all day";
        }
        // certain appends the note that weather was taken into account.
        return String.format(java.util.Locale.ROOT,
                compact ? "Short %s FE" : "Short %s FE before the supply is back%s",
                compact(shortfallFe), certain ? ", weather allowed for" : "");
    }

    /**
     * O bloco "com que conta": os bancos DA REDE ("own banks hold"/"no bank of its own holds") & o
     * que os boards nas legs pediram ("legs"). null sem curva, sem deficit ou quando ninguem segura nada.
     */
    public String holdLine(boolean compact) {
        // Nothing is shown about holds when there is no curve or no shortfall.
        if (!hasCurve() || shortfallFe <= 0) {
            return null;
        }
        List<String> parts = new ArrayList<>(2);
        // ownHeld selects between the "own banks hold" and "no bank of its own holds" wording for
        // the same amount.
        if (ownHoldFe > 0) {
            parts.add(ownHeld
                    ? (compact ? "own banks " : "own banks hold ") + compact(ownHoldFe)
                    : (compact ? "no bank for " : "no bank of its own holds ") + compact(ownHoldFe));
        }
        if (peerHoldFe > 0) {
            parts.add((compact ? "legs " : "boards on its legs asked for ") + compact(peerHoldFe));
        }
        // Returns null when neither amount is positive.
        return parts.isEmpty() ? null : String.join(compact ? ", " : "; ", parts);
    }

    /** Linhas pro hover: o HORARIO & numero daquele step-tick (passo 0 = o AGORA). */
    public List<String> hoverLines(int step) {
        List<String> out = new ArrayList<>(5);
        if (step < 0 || step >= steps()) {
            return out;
        }
        // Step 0 is the present moment.
        out.add(clockAt(step) + (step == 0 ? " (now)" : ""));
        if (isCold(step)) {
            out.add("Not learned yet: this hour has not been watched enough");
        }
        out.add("Supply " + fmt(rate[step]) + " FE/t");
        if (rainCostAt(step) > 0) {
            out.add("Clear sky " + fmt(clear[step]) + " FE/t, rain takes " + fmt(rainCostAt(step)));
        }
        if (criticalFePerTick > 0) {
            out.add("Critical " + fmt(criticalFePerTick) + " FE/t"
                    + (deficitAt(step) > 0 ? ", short " + fmt(deficitAt(step)) : ""));
        }
        return out;
    }

    static String fmt(int value) {
        // Locale.ROOT always groups digits with commas, for example 12,500.
        return String.format(java.util.Locale.ROOT, "%,d", value);
    }

    static String compact(int value) {
        // For example 2,500,000 gives "2.5M", 45,300 gives "45k" (integer division drops the
        // remainder), and 9,999 stays "9,999".
        if (value >= 1_000_000) {
            return String.format(java.util.Locale.ROOT, "%.1fM", value / 1_000_000d);
        }
        if (value >= 10_000) {
            return String.format(java.util.Locale.ROOT, "%,dk", value / 1_000);
        }
        return String.format(java.util.Locale.ROOT, "%,d", value);
    }
}
