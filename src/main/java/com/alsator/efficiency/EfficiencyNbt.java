/*
 * Converts the grading model's three stored objects to and from CompoundTags: the display score,
 * the diagnostic trace and the ODE state. Each save method and its load method must use the same
 * key names, because loading reads by key, and a renamed key on one side silently produces a
 * default. The score and the trace reuse some key names, such as Known, Obs, Eeq, Tick and Warm,
 * but they are written into separate tags, so the keys never collide. loadScore and loadState fill
 * missing keys with derived or neutral values. loadTrace mostly relies on the tag getters
 * returning 0 or false for absent keys.
 */
package com.alsator.efficiency;

import net.minecraft.nbt.CompoundTag;

/**
 * NBT serialization for all efficiency grading state, plus the display snapshot.
 * Keys use short, stable names; optional keys are read defensively ({@code contains})
 * and fall back to conservative defaults. All methods are static.
 */
public final class EfficiencyNbt {

    private EfficiencyNbt() {}

    // ── Display snapshot ──────────────────────────────────────────

    public static CompoundTag saveScore(EfficiencyScore score) {
        // Writes every record component under a short key. The dimension array is flattened into
        // Dim0, Dim1 and so on, and its length is never stored, so loadScore sizes the array from
        // the current dimension count.
        CompoundTag tag = new CompoundTag();
        tag.putFloat("Score", score.compositeScore());
        tag.putString("Grade", score.grade());
        tag.putInt("Color", score.gradeColor());
        tag.putLong("Tick", score.computedAtTick());
        tag.putInt("Known", score.knownMask());
        tag.putFloat("Obs", score.observability());
        tag.putFloat("Warm", score.warmup());
        tag.putFloat("Eeq", score.equilibrium());

        float[] dims = score.dimensionScores();
        // A null array writes no Dim keys, and loadScore then reads every dimension as 0.
        if (dims != null) {
            for (int i = 0; i < dims.length; i++) {
                tag.putFloat("Dim" + i, dims[i]);
            }
        }
        return tag;
    }

    public static EfficiencyScore loadScore(CompoundTag tag) {
        // The array is sized by the enum, not by the tag. Extra stored Dim keys are ignored and
        // missing ones read as 0, so a tag holding Dim0 to Dim2 loads into five dimensions as d0,
        // d1, d2, 0, 0.
        int dims = EfficiencyDimension.values().length;
        float[] s = new float[dims];
        for (int i = 0; i < dims; i++) {
            s[i] = tag.contains("Dim" + i) ? tag.getFloat("Dim" + i) : 0f;
        }
        float composite = tag.getFloat("Score");
        // A missing grade or colour is recomputed from the composite through EfficiencyGrader, so
        // the letter and colour still agree with the loaded score.
        String grade = tag.contains("Grade") ? tag.getString("Grade") : EfficiencyGrader.gradeFromScore(composite);
        // A missing mask marks every dimension known. With 5 dimensions, (1 << 5) - 1 = 31, which
        // sets bits 0 to 4.
        int known = tag.contains("Known") ? tag.getInt("Known") : ((1 << dims) - 1);
        // A missing observability or warm-up defaults to 1, so the loaded score reports neither
        // partial nor warming up. A missing equilibrium falls back to the composite itself.
        float obs = tag.contains("Obs") ? tag.getFloat("Obs") : 1f;
        float warm = tag.contains("Warm") ? tag.getFloat("Warm") : 1f;
        float eeq = tag.contains("Eeq") ? tag.getFloat("Eeq") : composite;
        int color = tag.contains("Color") ? tag.getInt("Color") : EfficiencyGrader.gradeColor(composite);
        // Tick has no fallback, so an absent key reads as 0.
        return new EfficiencyScore(composite, grade, color, s, known, obs, warm, eeq,
                tag.getLong("Tick"));
    }

    // ── Diagnostic trace ──────────────────────────────────────────

    public static CompoundTag saveTrace(EfficiencyTrace t) {
        // Copies every trace field one to one. The three per-dimension arrays are written as
        // indexed Phi, W and T keys using phi's length for all three, so weightApplied and term
        // must be at least as long as phi.
        CompoundTag tag = new CompoundTag();
        tag.putFloat("Cap", t.capacitySU);
        tag.putFloat("Str", t.stressSU);
        tag.putFloat("PeakStr", t.peakStressSU);
        tag.putFloat("U", t.u);
        tag.putFloat("PeakU", t.peakU);
        tag.putFloat("RpmCv", t.rpmCv);
        tag.putBoolean("RpmK", t.rpmKnown);
        tag.putFloat("StrCv", t.stressCv);
        tag.putBoolean("StrCvK", t.stressCvKnown);
        tag.putBoolean("Over", t.overstressed);
        tag.putFloat("Longest", t.longestOverstressRunSeconds);
        tag.putBoolean("ResK", t.resilienceKnown);
        tag.putFloat("OverRate", t.overstressRate);

        for (int i = 0; i < t.phi.length; i++) {
            tag.putFloat("Phi" + i, t.phi[i]);
            tag.putFloat("W" + i, t.weightApplied[i]);
            tag.putFloat("T" + i, t.term[i]);
        }
        tag.putInt("Known", t.knownMask);
        tag.putFloat("TotW", t.totalWeight);
        tag.putFloat("Sum", t.meanSum);
        tag.putFloat("Eeq", t.equilibrium);
        tag.putFloat("Obs", t.observability);

        tag.putFloat("PrevU", t.previousU);
        tag.putFloat("DuDt", t.duDt);
        tag.putFloat("SwingRaw", t.swingRaw);
        tag.putFloat("Swing", t.swingApplied);
        tag.putFloat("Sev", t.severity);
        tag.putFloat("OverPen", t.overstressPenalty);
        tag.putFloat("Psi", t.psi);
        tag.putFloat("PsiPts", t.penaltyPoints);

        tag.putInt("Ticks", t.elapsedTicks);
        tag.putFloat("Dt", t.dtSeconds);
        tag.putBoolean("Clamped", t.stepClamped);
        tag.putFloat("Alpha", t.alpha);
        tag.putBoolean("Rising", t.rising);
        tag.putFloat("Blend", t.relaxBlend);
        tag.putBoolean("Warm", t.warmStart);
        tag.putFloat("Eprev", t.ePrev);
        tag.putFloat("Erlx", t.eRelaxed);
        tag.putFloat("Eraw", t.eBeforeClamp);
        tag.putFloat("Enew", t.eNew);
        tag.putInt("N", t.observations);
        tag.putFloat("UmemA", t.uptimeMemoryBefore);
        tag.putFloat("UmemB", t.uptimeMemoryAfter);
        tag.putLong("Tick", t.computedAtTick);
        return tag;
    }

    public static EfficiencyTrace loadTrace(CompoundTag tag) {
        // Starts from a fresh trace, so the arrays already have the current dimension count.
        // Absent keys read as 0 or false.
        EfficiencyTrace t = new EfficiencyTrace();
        t.capacitySU = tag.getFloat("Cap");
        t.stressSU = tag.getFloat("Str");
        t.peakStressSU = tag.getFloat("PeakStr");
        t.u = tag.getFloat("U");
        t.peakU = tag.getFloat("PeakU");
        t.rpmCv = tag.getFloat("RpmCv");
        t.rpmKnown = tag.getBoolean("RpmK");
        t.stressCv = tag.getFloat("StrCv");
        t.stressCvKnown = tag.getBoolean("StrCvK");
        t.overstressed = tag.getBoolean("Over");
        t.longestOverstressRunSeconds = tag.getFloat("Longest");
        t.resilienceKnown = tag.getBoolean("ResK");
        t.overstressRate = tag.getFloat("OverRate");

        // Loops over the fresh array length, so the number of stored Phi keys does not matter:
        // extra keys are skipped and missing ones read as 0.
        for (int i = 0; i < t.phi.length; i++) {
            t.phi[i] = tag.getFloat("Phi" + i);
            t.weightApplied[i] = tag.getFloat("W" + i);
            t.term[i] = tag.getFloat("T" + i);
        }
        t.knownMask = tag.getInt("Known");
        t.totalWeight = tag.getFloat("TotW");
        t.meanSum = tag.getFloat("Sum");
        t.equilibrium = tag.getFloat("Eeq");
        t.observability = tag.getFloat("Obs");

        // PrevU is the only trace key with an explicit default, -1. A plain 0 would make
        // hasPreviousU report a previous value that was never recorded.
        t.previousU = tag.contains("PrevU") ? tag.getFloat("PrevU") : -1f;
        t.duDt = tag.getFloat("DuDt");
        t.swingRaw = tag.getFloat("SwingRaw");
        t.swingApplied = tag.getFloat("Swing");
        t.severity = tag.getFloat("Sev");
        t.overstressPenalty = tag.getFloat("OverPen");
        t.psi = tag.getFloat("Psi");
        t.penaltyPoints = tag.getFloat("PsiPts");

        t.elapsedTicks = tag.getInt("Ticks");
        t.dtSeconds = tag.getFloat("Dt");
        t.stepClamped = tag.getBoolean("Clamped");
        t.alpha = tag.getFloat("Alpha");
        t.rising = tag.getBoolean("Rising");
        t.relaxBlend = tag.getFloat("Blend");
        t.warmStart = tag.getBoolean("Warm");
        t.ePrev = tag.getFloat("Eprev");
        t.eRelaxed = tag.getFloat("Erlx");
        t.eBeforeClamp = tag.getFloat("Eraw");
        t.eNew = tag.getFloat("Enew");
        t.observations = tag.getInt("N");
        t.uptimeMemoryBefore = tag.getFloat("UmemA");
        t.uptimeMemoryAfter = tag.getFloat("UmemB");
        t.computedAtTick = tag.getLong("Tick");
        return t;
    }

    // ── ODE state ─────────────────────────────────────────────────

    public static CompoundTag saveState(ODEState state) {
        // Writes all six fields every time. A state saved here therefore always carries E,
        // GradeIdx and Seeded, and loadState takes its first branch for each of them.
        CompoundTag tag = new CompoundTag();
        tag.putFloat("E", state.currentE);
        tag.putFloat("PrevU", state.previousU);
        tag.putFloat("Uptime", state.uptimeMemory);
        tag.putInt("Obs", state.observations);
        tag.putInt("GradeIdx", state.gradeIndex);
        tag.putBoolean("Seeded", state.uptimeSeeded);
        return tag;
    }

    public static ODEState loadState(CompoundTag tag) {
        // A field whose key is missing keeps the value a new ODEState starts with, unless a line
        // below assigns it explicitly.
        ODEState state = new ODEState();
        if (tag.contains("E")) state.currentE = tag.getFloat("E");
        // previousU == -1 round-trips as the "unset" sentinel.
        state.previousU = tag.contains("PrevU") ? tag.getFloat("PrevU") : -1f;
        // A stored 0 is also mapped to -1, so after a load previousU is either -1 or a nonzero
        // value.
        if (state.previousU == 0f) state.previousU = -1f;
        if (tag.contains("Uptime")) state.uptimeMemory = tag.getFloat("Uptime");
        state.observations = tag.contains("Obs") ? tag.getInt("Obs") : 0;

        // Without a stored grade index, derive it from E when present.
        if (tag.contains("GradeIdx")) {
            state.gradeIndex = tag.getInt("GradeIdx");
        } else if (tag.contains("E")) {
            // GradeScale.indexFor maps the loaded E to a grade index. A value of -1 marks that
            // there is no grade, used when neither an index nor E was stored.
            state.gradeIndex = GradeScale.indexFor(state.currentE);
        } else {
            state.gradeIndex = -1;
        }
        // When Seeded is absent, the uptime memory counts as seeded exactly when an Uptime value
        // was stored.
        state.uptimeSeeded = tag.contains("Seeded") ? tag.getBoolean("Seeded") : tag.contains("Uptime");
        return state;
    }
}
