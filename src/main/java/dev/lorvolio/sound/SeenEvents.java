package dev.lorvolio.sound;

import dev.lorvolio.rules.Classification;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Bounded record of the distinct sounds the player has heard and that were
 * classified.
 *
 * <p>Backed by a {@link ConcurrentHashMap} so {@link #record} can run from any
 * thread. When the cap is exceeded, the least recently seen entries are
 * evicted, so memory stays flat across a long session; {@link #clear()} wipes
 * it.</p>
 */
public final class SeenEvents {

    private SeenEvents() { }

    /**
     * Immutable; every update swaps in a new Entry.
     */
    public record Entry(String soundId, Component label, Classification classification,
                        long lastSeenMs, int hits) { }

    /** Maximum number of distinct sound ids kept. */
    private static final int CAPACITY = 512;

    /**
     * Entries by sound id. The map has no reliable iteration order, so
     * {@link #recent()} and {@link #trim()} both sort by {@code lastSeenMs}.
     */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    /** Serialises trim against concurrent trims. */
    private static final Object TRIM_LOCK = new Object();

    static void record(String soundId, Classification classification, Component label) {
        record(soundId, classification, null, label);
    }

    static void record(String soundId, Classification classification, WeighedSoundEvents events) {
        record(soundId, classification, events, null);
    }

    private static void record(String soundId, Classification classification,
                               WeighedSoundEvents events, Component resolvedLabel) {
        long now = System.currentTimeMillis();
        // Atomic update for a re-sighted sound: computeIfPresent returns null
        // (and runs no remapping function) when the key is absent, so we fall
        // through to compute for the genuinely-new case.
        Entry merged = ENTRIES.computeIfPresent(soundId, (k, prev) -> new Entry(
            k, prev.label(), classification, now, prev.hits() + 1));
        if (merged != null) {
            return;
        }
        // Newly seen sound: resolve its label once.
        Component label = resolvedLabel;
        if (label == null && events != null) {
            // A failing subtitle lookup falls back to the prettified id.
            try {
                label = events.getSubtitle();
            } catch (Exception ignored) {
                // fall back to the prettified id below
            }
        }
        if (label == null) {
            label = Component.literal(SoundCapture.prettify(Identifier.parse(soundId)));
        }
        final Component resolved = label;
        // compute covers a race: another thread may have inserted this id since computeIfPresent.
        // Its label is then kept and the hit still counts.
        ENTRIES.compute(soundId, (k, prev) -> prev == null
            ? new Entry(k, resolved, classification, now, 1)
            : new Entry(k, prev.label(), classification, now, prev.hits() + 1));
        // The size check runs outside the lock, so several threads may call trim. Later ones find
        // little or no excess.
        if (ENTRIES.size() > CAPACITY) {
            trim();
        }
    }

    /**
     * Caps the map to its most-recent {@link #CAPACITY} entries. Only runs once
     * the cap is exceeded, so a full O(n log n) sort is fine.
     */
    private static void trim() {
        synchronized (TRIM_LOCK) {
            List<Entry> byAge = new ArrayList<>(ENTRIES.values());
            byAge.sort(Comparator.comparingLong(Entry::lastSeenMs));
            // For example, 515 entries remove the 3 oldest. Zero or negative excess removes
            // nothing.
            int excess = byAge.size() - CAPACITY;
            for (int i = 0; i < excess; i++) {
                ENTRIES.remove(byAge.get(i).soundId());
            }
        }
    }

    /** Wipes the record. */
    public static void clear() {
        ENTRIES.clear();
    }

    /** Most-recently-seen first. */
    public static List<Entry> recent() {
        // A detached copy; later records do not change the returned list.
        List<Entry> out = new ArrayList<>(ENTRIES.values());
        out.sort(Comparator.comparingLong(Entry::lastSeenMs).reversed());
        return out;
    }

    public static int size() {
        return ENTRIES.size();
    }
}
