package dev.lorvolio.sound;

import dev.lorvolio.LorvoLio;
import dev.lorvolio.config.LorvoLioConfig;
import dev.lorvolio.rules.Classification;
import dev.lorvolio.rules.RuleLoader;
import dev.lorvolio.rules.Severity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEventListener;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * The capture point: a {@code SoundEventListener} that classifies each played
 * sound, reads live options (see {@link LorvoLioConfig}), gates on silence,
 * range and the allow rules, and hands the result to {@link PingTracker}.
 */
public final class SoundCapture implements SoundEventListener {

    /**
     * Volumes at or below this count as silent.
     */
    private static final float SILENT_EPSILON = 0.0001F;

    /**
     * Live continuous emitters keyed by the engine's {@link SoundInstance}
     * identity — exactly the object the sound manager reports as no longer
     * active. Each keeps the classification it had when it started playing.
     */
    private static final Map<SoundInstance, Sustained> SUSTAINED =
        Collections.synchronizedMap(new IdentityHashMap<>());

    /** Cap on concurrently tracked emitters. */
    private static final int MAX_SUSTAINED = 32;

    /** Sustained re-emission cadence. */
    private static final long SUSTAIN_INTERVAL_MS = 250L;
    /**
     * Written from both onPlaySound and tickSustained.
     */
    private static volatile long lastSustainMs;

    private static final class Sustained {
        private final String key;
        private final Classification base;
        private final Component label;
        private final float range;
        private boolean logged;

        private Sustained(String key, Classification base, Component label, float range) {
            this.key = key;
            this.base = base;
            this.label = label;
            this.range = range;
        }
    }

    @Override
    public void onPlaySound(SoundInstance sound, WeighedSoundEvents events, float range) {
        try {
            handle(sound, events, range);
        } catch (Exception e) {
            // A failed classification is logged and must not propagate into
            // the sound engine.
            LorvoLio.LOGGER.error("LorvoLio failed to classify a sound", e);
        }
    }

    private void handle(SoundInstance sound, WeighedSoundEvents events, float range) {
        LorvoLioConfig config = LorvoLioConfig.get();
        if (!config.enabled) {
            return;
        }
        Identifier soundId = sound.getIdentifier();
        if (soundId == null) {
            return;
        }
        String key = soundId.toString();
        SoundSource source = sound.getSource();
        // Classified before the silence and player checks. The base classification is what goes
        // into SeenEvents.
        Classification base = RuleLoader.active().classify(soundId, source);

        // Genuine silence (zero volume, no silent-start) is not hearable and
        // is skipped.
        if (sound.getVolume() <= SILENT_EPSILON && !sound.canStartSilent()) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null) {
            return;
        }

        // Continuous emitters (the RECORDS source, or looping sounds) are
        // routed separately: tracked whole and re-announced from the live
        // position while they play.
        if (isContinuous(sound, source)) {
            // Continuous sounds skip the range and allow checks here. tickSustained applies them
            // on each emission.
            trackSustained(sound, key, base, resolveLabel(base, events, soundId), range);
            return;
        }

        boolean positional = isPositional(sound, range);
        double sx = sound.getX();
        double sy = sound.getY();
        double sz = sound.getZ();
        double emitDistance = 0.0D;
        if (positional) {
            ListenerFrame frame = ListenerFrame.resolve(client);
            emitDistance = frame.distanceTo(sx, sy, sz);
            // Non-positional sounds are never filtered by distance.
            if (emitDistance > range) {
                // The listener is outside the sound's range.
                return;
            }
        }

        // The per-id override from the config wins over the ruleset's own
        // severity.
        Severity override = config.overrideFor(key);
        Classification classification = override != null
            ? base.withSeverity(override) : base;
        if (!classification.severity().isRenderable()
            || !config.allows(key, source, classification.severity())) {
            // Suppressed sounds are still recorded, under the base classification rather than the
            // override.
            SeenEvents.record(key, base, events);
            return;
        }

        long now = System.currentTimeMillis();
        // The ruleset's label key wins over the vanilla subtitle.
        Component label = resolveLabel(classification, events, soundId);

        SoundPing ping = new SoundPing(
            key,
            label,
            classification.severity(),
            classification.glyph(),
            source,
            positional,
            sx, sy, sz, range, emitDistance,
            now);
        PingTracker.offer(ping);
        SeenEvents.record(key, base, events);
        // Only pings that were actually offered can trigger a pulse. The threshold comparison
        // includes equal weights.
        if (config.pulseEnabled
            && classification.severity().weight() >= config.pulseThreshold.weight()) {
            PingTracker.notePulse(classification.severity(), now);
        }
    }

    /**
     * A continuous emitter? Anything on the RECORDS source, or any sound the
     * engine loops.
     */
    private static boolean isContinuous(SoundInstance sound, SoundSource source) {
        return source == SoundSource.RECORDS || sound.isLooping();
    }

    /**
     * Does the sound carry its own usable world position? Not when it has no
     * attenuation, is relative to the listener, or has no finite range.
     */
    private static boolean isPositional(SoundInstance sound, float range) {
        return sound.getAttenuation() != SoundInstance.Attenuation.NONE
            && !sound.isRelative()
            && Float.isFinite(range);
    }

    private static void trackSustained(SoundInstance sound, String key,
                                       Classification base, Component label, float range) {
        synchronized (SUSTAINED) {
            // An identity map has no insertion order, so the evicted emitter is whichever comes
            // first in iteration. Re-adding a tracked instance only replaces its state, which
            // resets logged.
            if (SUSTAINED.size() >= MAX_SUSTAINED && !SUSTAINED.containsKey(sound)) {
                Iterator<SoundInstance> it = SUSTAINED.keySet().iterator();
                if (it.hasNext()) {
                    it.next();
                    it.remove();
                }
            }
            SUSTAINED.put(sound, new Sustained(key, base, label, range));
        }
        // Reset the throttle so the next tick re-emits right away.
        lastSustainMs = 0L;
    }

    /**
     * Re-emits every live sustained emitter as a fresh ping (lifetime refresh
     * without a re-classification), and reaps instances the engine stopped.
     * Throttled to {@link #SUSTAIN_INTERVAL_MS}.
     */
    public static void tickSustained(Minecraft client) {
        long now = System.currentTimeMillis();
        // A negative gap (clock stepped back) does not throttle.
        if (now - lastSustainMs < SUSTAIN_INTERVAL_MS && now - lastSustainMs >= 0) {
            return;
        }
        // Stamped before the early exits, so an empty or disabled pass also waits a full interval.
        lastSustainMs = now;
        if (SUSTAINED.isEmpty()) {
            return;
        }
        LorvoLioConfig config = LorvoLioConfig.get();
        if (client.player == null || client.level == null) {
            // With no player or level, all tracking is dropped.
            clearSustained();
            return;
        }
        List<Map.Entry<SoundInstance, Sustained>> live;
        synchronized (SUSTAINED) {
            // The sound manager decides when an instance has stopped.
            SUSTAINED.keySet().removeIf(inst -> !client.getSoundManager().isActive(inst));
            // Copied so the emission loop runs without holding the map lock.
            live = new ArrayList<>(SUSTAINED.entrySet());
        }
        // Stopped instances are still reaped while disabled, but nothing is emitted.
        if (!config.enabled) {
            return;
        }
        ListenerFrame frame = ListenerFrame.resolve(client);
        for (Map.Entry<SoundInstance, Sustained> e : live) {
            SoundInstance sound = e.getKey();
            Sustained s = e.getValue();
            boolean positional = isPositional(sound, s.range);
            double sx = sound.getX(), sy = sound.getY(), sz = sound.getZ();
            double emitDistance = 0.0D;
            if (positional) {
                emitDistance = frame.distanceTo(sx, sy, sz);
                if (emitDistance > s.range) {
                    continue;
                }
            }
            if (!s.logged) {
                // Recorded once, the first time the emitter is within range.
                s.logged = true;
                SeenEvents.record(s.key, s.base, s.label);
            }
            Severity override = config.overrideFor(s.key);
            Classification classification = override != null
                ? s.base.withSeverity(override) : s.base;
            if (!classification.severity().isRenderable()
                || !config.allows(s.key, sound.getSource(), classification.severity())) {
                continue;
            }
            PingTracker.offer(new SoundPing(
                s.key, s.label, classification.severity(), classification.glyph(),
                sound.getSource(),
                positional, sx, sy, sz, s.range, emitDistance, now, true));
        }
    }

    /** Drops all sustained tracking. */
    public static void clearSustained() {
        SUSTAINED.clear();
    }

    /**
     * The ping's label: a translation for rules that carry a labelKey, the
     * vanilla subtitle for everything else, and a prettified identifier as the
     * floor.
     */
    private static Component resolveLabel(
        Classification classification, WeighedSoundEvents events, Identifier soundId
    ) {
        String labelKey = classification.labelKey();
        if (labelKey != null && !labelKey.isBlank()) {
            // Without a translation the raw key is shown.
            return Component.translatableWithFallback(labelKey, labelKey);
        }
        if (events != null) {
            Component subtitle = events.getSubtitle();
            if (subtitle != null) {
                return subtitle;
            }
        }
        return Component.literal(prettify(soundId));
    }

    /**
     * {@code minecraft:music_disc.cat} -> {@code "Cat"}. Drops the namespace
     * and everything up to the first dot of the path, turns dots and
     * underscores into spaces, then capitalises the first letter and
     * lower-cases the rest.
     */
    static String prettify(Identifier soundId) {
        String path = soundId.getPath();
        // Keep the whole path when there is no dot or nothing follows it.
        int dot = path.indexOf('.');
        // "music_disc.cat" gives "cat". A path with no dot, or only a trailing dot, is kept whole.
        String tail = dot >= 0 && dot + 1 < path.length()
            ? path.substring(dot + 1) : path;
        String spaced = tail.replace('.', ' ').replace('_', ' ').trim();
        // This happens when the path is only dots, underscores or spaces, for example "_". The raw
        // path is returned.
        if (spaced.isEmpty()) {
            return path;
        }
        // "entity.zombie.ambient" becomes "zombie ambient", which gives "Zombie ambient".
        return Character.toUpperCase(spaced.charAt(0))
            + spaced.substring(1).toLowerCase(Locale.ROOT);
    }
}
