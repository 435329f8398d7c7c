/*
 * Keeps a stock card per item key: an opening count, items received and issued since the period
 * opened, and in/out totals for the current and previous day. Counts arrive either as full
 * snapshots through reconcile, which books each key's difference from its card balance, or as
 * deltas through apply; both roll the day first. close starts a new period from the current
 * balances, export and restore round-trip the state, and keys beyond maxKeys are pooled under
 * OTHER.
 */
package com.alsator.inventory.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BinCardLedger {

    /**
     * OTHER collects keys beyond the cap and never counts toward maxKeys.
     */
    public static final String OTHER = "#other";
    public static final int MAX_KEYS = 64;

    public static final long TICKS_A_DAY = 24000L;

    public static final class Card {
        long opening, received, issued;
        long todayIn, todayOut, yesterdayIn, yesterdayOut, yesterdayClose;
        /**
         * When false, the yesterday fields do not describe the day before today and read as zero.
         */
        boolean hasYesterday;

        public long opening() { return opening; }
        public long received() { return received; }
        public long issued() { return issued; }

        public long balance() { return opening + received - issued; }

        public long todayIn() { return todayIn; }
        public long todayOut() { return todayOut; }
        public long yesterdayIn() { return yesterdayIn; }
        public long yesterdayOut() { return yesterdayOut; }
        public long yesterdayClose() { return yesterdayClose; }
        public boolean hasYesterday() { return hasYesterday; }

        /**
         * Sums the cards field by field for total(); hasYesterday is true if any card has it.
         */
        void add(Card o) {
            opening += o.opening;
            received += o.received;
            issued += o.issued;
            todayIn += o.todayIn;
            todayOut += o.todayOut;
            yesterdayIn += o.yesterdayIn;
            yesterdayOut += o.yesterdayOut;
            yesterdayClose += o.yesterdayClose;
            hasYesterday |= o.hasYesterday;
        }
    }

    private final int maxKeys;

    public BinCardLedger() {
        this(MAX_KEYS);
    }

    public BinCardLedger(int maxKeys) {
        // At least one named key is always allowed.
        this.maxKeys = Math.max(1, maxKeys);
    }

    private final Map<String, Card> cards = new LinkedHashMap<>();

    /**
     * The day the today totals belong to; MIN_VALUE means unset.
     */
    private int today = Integer.MIN_VALUE;

    /**
     * Day the current period began; MIN_VALUE means the ledger is not open.
     */
    private int openedDay = Integer.MIN_VALUE;

    public static int dayOf(long worldTick) {
        // floorDiv keeps ticks before zero in negative days, so tick -1 is day -1.
        return (int) Math.floorDiv(worldTick, TICKS_A_DAY);
    }

    public boolean isOpen() { return openedDay != Integer.MIN_VALUE; }

    public int openedDay() { return openedDay; }

    public int today() { return today; }

    /**
     * Discards all cards. A zero count makes no card, and keys over the cap pool their opening
     * into OTHER.
     */
    public void open(int day, Map<String, Long> counts) {
        cards.clear();
        today = day;
        openedDay = day;
        for (Map.Entry<String, Long> e : counts.entrySet()) {
            long n = e.getValue() == null ? 0 : e.getValue();
            if (n != 0) cardFor(e.getKey()).opening += n;
        }
    }

    public void reconcile(int day, Map<String, Long> counts) {
        // The first snapshot opens the ledger instead of booking, so existing stock is not counted
        // as received.
        if (!isOpen()) { open(day, counts); return; }
        roll(day);

        Map<String, Long> delta = new LinkedHashMap<>();
        Map<String, Long> currentBalance = new LinkedHashMap<>();
        for (Map.Entry<String, Card> e : cards.entrySet())
            currentBalance.put(e.getKey(), e.getValue().balance());

        // If a snapshot has iron 12 and iron's balance is 10, the delta is +2 and is booked as
        // received.
        for (Map.Entry<String, Long> e : counts.entrySet()) {
            // cards does not change in this loop, so the cap is judged by the cards held before
            // this snapshot, and keys past it are summed into OTHER.
            String key = cards.containsKey(e.getKey()) || namedCards() < maxKeys
                    ? e.getKey() : OTHER;
            long n = e.getValue() == null ? 0 : e.getValue();
            delta.merge(key, n, Long::sum);
        }
        // Subtracting every balance makes a key missing from the snapshot read as zero, so a card
        // with balance 5 gets 5 booked as issued.
        for (Map.Entry<String, Long> e : currentBalance.entrySet())
            delta.merge(e.getKey(), -e.getValue(), Long::sum);

        for (Map.Entry<String, Long> d : delta.entrySet()) {
            if (d.getValue() != 0) book(d.getKey(), d.getValue());
        }
    }

    public void apply(int day, Map<String, Long> deltas) {
        // apply on an unopened ledger sets openedDay but no opening, so all stock enters as
        // received.
        if (!isOpen()) openedDay = day;
        roll(day);
        for (Map.Entry<String, Long> e : deltas.entrySet()) {
            long d = e.getValue() == null ? 0 : e.getValue();
            if (d != 0) book(e.getKey(), d);
        }
    }

    private void book(String key, long delta) {
        Card c = cardFor(key);
        // Positive deltas go to received and today's in; anything else goes to issued and today's
        // out.
        if (delta > 0) {
            c.received += delta;
            c.todayIn += delta;
        } else {
            c.issued += -delta;
            c.todayOut += -delta;
        }
    }

    public void roll(int day) {
        // The first roll only records the day.
        if (today == Integer.MIN_VALUE) { today = day; return; }
        if (day == today) return;
        // A jump of more than one day, or a step backward, clears yesterday instead of copying
        // today into it.
        boolean consecutive = day == today + 1;
        for (Card c : cards.values()) {
            if (consecutive) {
                c.yesterdayIn = c.todayIn;
                c.yesterdayOut = c.todayOut;
                // Captured before today's totals are zeroed. Those totals do not enter balance(),
                // so the order only matters for yesterdayIn and yesterdayOut.
                c.yesterdayClose = c.balance();
                c.hasYesterday = true;
            } else {
                c.yesterdayIn = 0;
                c.yesterdayOut = 0;
                c.yesterdayClose = 0;
                c.hasYesterday = false;
            }
            c.todayIn = 0;
            c.todayOut = 0;
        }
        today = day;
    }

    /**
     * Rolls first so the daily totals land on the right day, then folds received and issued into
     * opening without changing the balance: opening 10, received 5 and issued 3 become opening 12
     * with 0 and 0.
     */
    public void close(int day) {
        roll(day);
        for (Card c : cards.values()) {
            c.opening = c.balance();
            c.received = 0;
            c.issued = 0;
        }
        openedDay = day;
    }

    private Card cardFor(String key) {
        Card c = cards.get(key);
        if (c != null) return c;
        // A new key at the cap falls into OTHER, and OTHER itself is always admitted.
        String k = OTHER.equals(key) || namedCards() < maxKeys ? key : OTHER;
        return cards.computeIfAbsent(k, x -> new Card());
    }

    private int namedCards() {
        return cards.containsKey(OTHER) ? cards.size() - 1 : cards.size();
    }

    /**
     * An unknown key gets a zeroed card that is not stored in the ledger.
     */
    public Card card(String key) {
        Card c = cards.get(key);
        return c != null ? c : new Card();
    }

    public Card total() {
        Card t = new Card();
        for (Card c : cards.values()) t.add(c);
        return t;
    }

    public List<String> keys() {
        return Collections.unmodifiableList(new ArrayList<>(cards.keySet()));
    }

    public record Row(String key, long opening, long received, long issued,
                      long todayIn, long todayOut,
                      long yesterdayIn, long yesterdayOut, long yesterdayClose,
                      boolean hasYesterday) {
        public long balance() { return opening + received - issued; }
    }

    public List<Row> export() {
        List<Row> out = new ArrayList<>();
        for (Map.Entry<String, Card> e : cards.entrySet()) {
            Card c = e.getValue();
            out.add(new Row(e.getKey(), c.opening, c.received, c.issued,
                    c.todayIn, c.todayOut, c.yesterdayIn, c.yesterdayOut,
                    c.yesterdayClose, c.hasYesterday));
        }
        return out;
    }

    public void restore(int today, int openedDay, List<Row> rows) {
        cards.clear();
        this.today = today;
        this.openedDay = openedDay;
        for (Row r : rows) {
            Card c = new Card();
            c.opening = r.opening();
            c.received = r.received();
            c.issued = r.issued();
            c.todayIn = r.todayIn();
            c.todayOut = r.todayOut();
            c.yesterdayIn = r.yesterdayIn();
            c.yesterdayOut = r.yesterdayOut();
            c.yesterdayClose = r.yesterdayClose();
            c.hasYesterday = r.hasYesterday();
            // Keeps at most maxKeys + 1 cards, the named keys plus OTHER, in row order; later rows
            // are dropped.
            if (cards.size() < maxKeys + 1) cards.put(r.key(), c);
        }
    }

    public void clear() {
        // Makes isOpen false, so the next reconcile opens the ledger again.
        cards.clear();
        today = Integer.MIN_VALUE;
        openedDay = Integer.MIN_VALUE;
    }
}
