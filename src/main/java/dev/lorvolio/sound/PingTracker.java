package dev.lorvolio.sound;

import dev.lorvolio.config.LorvoLioConfig;
import dev.lorvolio.rules.Severity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Live sound-ping aggregator.
 *
 * <p>The producer side calls {@link #offer(SoundPing)} which merely enqueues;
 * the consumer side calls {@link #snapshot} which drains the inbox into the
 * active set — coalescing repeated sounds from the same emitter into a single
 * counted ping — prunes expired ones, and returns a priority-sorted, capped
 * list.</p>
 */
public final class PingTracker {

    private static final int MAX_INBOX = 512;
    private static final ArrayBlockingQueue<SoundPing> INBOX = new ArrayBlockingQueue<>(MAX_INBOX);

    /** Insertion-ordered so the overflow trim below evicts the oldest ping. */
    private static final Map<String, SoundPing> ACTIVE = new LinkedHashMap<>();

    /** Upper bound on the number of retained active pings. */
    private static final int MAX_ACTIVE = 96;
    /**
     * Per-pass drain bound. Anything still queued after this many pings is
     * picked up by a later snapshot.
     */
    private static final int MAX_DRAIN_PER_PASS = 256;

    /**
     * Suffix that keeps ungrouped keys unique. It only advances under the ACTIVE lock.
     */
    private static long sequence;
    /**
     * Starts in grouped mode, so a first snapshot with grouping off clears the set, which is still
     * empty.
     */
    private static boolean lastGroupingMode = true;
    /**
     * Snapshot reuse window (ms). Repeated {@link #snapshot} calls within this
     * window return the cached list instead of re-running the prune, copy and
     * sort.
     */
    private static final long SNAPSHOT_REUSE_MS = 4;
    private static boolean snapshotValid;
    private static long snapshotAtMs;
    private static List<SoundPing> snapshotCache = List.of();

    /** Full span of one emergency pulse. */
    public static final long PULSE_MS = 620;
    /** Attack part of one emergency pulse. */
    public static final long PULSE_ATTACK_MS = PULSE_MS * 15 / 100;

    /**
     * When the most recent pulse started and at what severity.
     */
    public record PulseState(long timeMs, Severity severity) { }

    private static volatile PulseState lastPulse = new PulseState(0L, Severity.IGNORED);

    private PingTracker() {}

    public static void offer(SoundPing ping) {
        // Never blocks the producer. When the inbox is full, the oldest queued pings are discarded
        // until the new one fits.
        while (!INBOX.offer(ping)) {
            INBOX.poll();
        }
        // Invalidated under the same lock that snapshot reads the flag under.
        synchronized (ACTIVE) {
            snapshotValid = false;
        }
    }

    public static void clearPings() {
        INBOX.clear();
        synchronized (ACTIVE) {
            ACTIVE.clear();
            snapshotValid = false;
            snapshotCache = List.of();
        }
    }

    public static void clear() {
        clearPings();
        lastPulse = new PulseState(0L, Severity.IGNORED);
    }

    /**
     * Records one emergency pulse. A new trigger inside the active window of
     * the previous pulse keeps the higher of the two severities and starts no
     * earlier than one attack span before now.
     */
    static void notePulse(Severity severity, long nowMs) {
        PulseState previous = lastPulse;
        // A negative elapsed time (clock stepped back) counts as not live, so a fresh pulse
        // starts.
        long elapsed = nowMs - previous.timeMs();
        boolean live = previous.severity().isRenderable()
            && elapsed >= 0 && elapsed < PULSE_MS;
        if (!live) {
            lastPulse = new PulseState(nowMs, severity);
            return;
        }
        // The incoming severity wins unless the previous one outranks it.
        Severity kept = previous.severity().outranks(severity)
            ? previous.severity() : severity;
        // The start never moves backwards. For example, previous at 1000 and now 1400 give
        // max(1000, 1307) = 1307.
        long start = Math.max(previous.timeMs(), nowMs - PULSE_ATTACK_MS);
        lastPulse = new PulseState(start, kept);
    }

    /** The most recent pulse start + its severity — one volatile read. */
    public static PulseState pulse() {
        return lastPulse;
    }

    /**
     * Returns the active pings, pruned and priority-sorted. Calls within the
     * reuse window get the cached list.
     */
    public static List<SoundPing> snapshot(long nowMs) {
        LorvoLioConfig config = LorvoLioConfig.get();
        // The longer linger decides expiry, so neither view loses a ping early. For example, 3 s
        // and 5 s give 5000 ms.
        float lifetimeMs = Math.max(config.ringLingerSeconds, config.panelLingerSeconds) * 1000F;

        synchronized (ACTIVE) {
            long since = nowMs - snapshotAtMs;
            // A negative gap (clock stepped back) forces a rebuild instead of a reuse.
            if (snapshotValid && since >= 0 && since < SNAPSHOT_REUSE_MS) {
                return snapshotCache;
            }

            // Keys differ between grouped and ungrouped mode, so the active set
            // is dropped whenever the setting changes.
            if (config.panelGroupDuplicates != lastGroupingMode) {
                ACTIVE.clear();
                lastGroupingMode = config.panelGroupDuplicates;
            }

            // Drain at most MAX_DRAIN_PER_PASS pings; the rest stay queued.
            int drained = 0;
            SoundPing incoming;
            // The counter is checked before poll, so no ping is dequeued once the bound is hit.
            while (drained++ < MAX_DRAIN_PER_PASS && (incoming = INBOX.poll()) != null) {
                if (config.panelGroupDuplicates || incoming.sustained) {
                    String key = incoming.groupKey();
                    SoundPing existing = ACTIVE.get(key);
                    // A different severity under the same key replaces the old ping, and its count
                    // restarts at 1.
                    if (existing != null && existing.severity == incoming.severity) {
                        incoming.firstHeardMs = existing.firstHeardMs;
                        // Sustained repeats do NOT count — a record never reads
                        // "10x" — but they still re-queue so the panel lifetime
                        // keeps refreshing.
                        incoming.count = incoming.sustained ? existing.count : existing.count + 1;
                        // A plain put on an existing key would keep its old position. Removing
                        // first moves it to the newest end.
                        ACTIVE.remove(key); // re-insert at the end
                    } else {
                        ACTIVE.remove(key);
                    }
                    ACTIVE.put(key, incoming);
                } else {
                    // Every ungrouped ping gets its own entry, even from an identical emitter.
                    ACTIVE.put(incoming.groupKey() + "#" + (sequence++), incoming);
                }
            }

            // Age reaches 1 once lastHeardMs is at least lifetimeMs old. A zero lifetime expires
            // everything.
            ACTIVE.entrySet().removeIf(entry -> entry.getValue().age(nowMs, lifetimeMs) >= 1.0F);

            // Hard ceiling on retained pings: drop the OLDEST (insertion order)
            // so the brand-new drain is what survives a storm.
            while (ACTIVE.size() > MAX_ACTIVE) {
                Iterator<String> it = ACTIVE.keySet().iterator();
                it.next();
                it.remove();
            }

            List<SoundPing> out = new ArrayList<>(ACTIVE.values());
            out.sort(Comparator
                .<SoundPing>comparingInt(ping -> ping.severity.weight()).reversed()
                .thenComparing(Comparator.<SoundPing>comparingLong(ping -> ping.lastHeardMs).reversed()));
            // Immutable copy, so callers cannot alter the cached list.
            snapshotCache = List.copyOf(out);
            snapshotAtMs = nowMs;
            snapshotValid = true;
            return snapshotCache;
        }
    }
}
