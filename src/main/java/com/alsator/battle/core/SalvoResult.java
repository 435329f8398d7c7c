package com.alsator.battle.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/**
 * The outcome of a salvo: the guns that fired, and each gun that was not ready with its state.
 *
 * <p>A pure value.
 */
public final class SalvoResult {

    /** One gun that did not fire: which gun, what it was doing, and (while slewing) the seconds it has left. */
    public record NotReady(String gun, GunState state, int seconds) {}

    private final List<String> fired;
    private final List<NotReady> notReady;

    public SalvoResult(List<String> fired, List<NotReady> notReady) {
        this.fired = List.copyOf(fired);
        this.notReady = List.copyOf(notReady);
    }

    public List<String> fired() {
        return fired;
    }

    public List<NotReady> notReady() {
        return notReady;
    }

    /**
     * Builds the result as the guns are walked. Seconds are kept only for a slewing gun; otherwise -1.
     */
    public static final class Builder {
        private final List<String> fired = new ArrayList<>();
        private final List<NotReady> notReady = new ArrayList<>();

        public Builder fired(String name) {
            fired.add(name);
            return this;
        }

        public Builder notReady(String name, GunState state, int seconds) {
            notReady.add(new NotReady(name, state, state == GunState.SLEWING ? seconds : -1));
            return this;
        }

        public SalvoResult build() {
            return new SalvoResult(fired, notReady);
        }
    }

    /** The console line, rendered against a lang lookup. */
    public String describe(BiFunction<String, Object[], String> env) {
        if (fired.isEmpty() && notReady.isEmpty())
            return env.apply("salvo.none", new Object[0]);
        String held = reasons(env);
        if (fired.isEmpty())
            return env.apply("salvo.nothing", new Object[]{held});
        String line = env.apply("salvo.fired", new Object[]{String.join(", ", fired)});
        return notReady.isEmpty() ? line
                : line + env.apply("salvo.not_ready", new Object[]{held});
    }

    private String reasons(BiFunction<String, Object[], String> env) {
        List<String> items = new ArrayList<>(notReady.size());
        for (NotReady n : notReady) {
            String state = env.apply("gun.word." + n.state().key(), new Object[0]);
            items.add(n.seconds() >= 0
                    ? env.apply("salvo.item_eta", new Object[]{n.gun(), state, n.seconds()})
                    : env.apply("salvo.item", new Object[]{n.gun(), state}));
        }
        return String.join(", ", items);
    }

    /** Wire form. */
    public String encode() {
        StringBuilder sb = new StringBuilder();
        sb.append(fired.size());
        for (String f : fired) sb.append('\u0001').append(f);
        sb.append('\u0001').append(notReady.size());
        for (NotReady n : notReady)
            sb.append('\u0001').append(n.gun()).append('\u0001')
                    .append(n.state().ordinal()).append('\u0001').append(n.seconds());
        return sb.toString();
    }

    public static SalvoResult decode(String raw) {
        if (raw == null || raw.isEmpty()) return new SalvoResult(List.of(), List.of());
        try {
            String[] f = raw.split("\u0001", -1);
            int i = 0;
            int n = Integer.parseInt(f[i++]);
            List<String> fired = new ArrayList<>(n);
            for (int j = 0; j < n; j++) fired.add(f[i++]);
            int m = Integer.parseInt(f[i++]);
            List<NotReady> notReady = new ArrayList<>(m);
            for (int j = 0; j < m; j++)
                notReady.add(new NotReady(f[i++], GunState.byOrdinal(Integer.parseInt(f[i++])),
                        Integer.parseInt(f[i++])));
            return new SalvoResult(fired, notReady);
        } catch (RuntimeException ignored) {
            return new SalvoResult(List.of(), List.of());
        }
    }
}
