package dev.lorvolio.sound;

import dev.lorvolio.rules.Glyph;
import dev.lorvolio.rules.Severity;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;

/**
 * One classified sound, tracked for as long as it should stay on screen.
 *
 * <p>Severity is frozen at capture time. Repeated pings from the same emitter
 * cell keep the same ping alive (bumping {@link #count}) instead of flooding
 * the panel with identical entries.</p>
 */
public final class SoundPing {

    /** Identifier string of the sound (e.g. {@code minecraft:entity.creeper.primed}). */
    public final String soundId;
    public final Component label;
    public final Severity severity;
    public final Glyph glyph;
    public final SoundSource source;
    /** {@code false} for sounds that carry no usable world position. */
    public final boolean positional;
    /** A looping / repeating emitter — its repeats are never counted up. */
    public final boolean sustained;
    public final double worldX;
    public final double worldY;
    public final double worldZ;
    /** World range the engine resolved this sound to (blocks). */
    public final float range;
    /** Listener-to-emitter distance at capture time. */
    public final double emitDistance;

    /** Merge state; the tracker updates these when coalescing repeats. */
    public long firstHeardMs;
    public long lastHeardMs;
    public int count;

    /** Cell size, in blocks, for merging repeat pings from the same emitter. */
    private static final int GROUP_GRID = 4;

    SoundPing(String soundId, Component label, Severity severity, Glyph glyph,
              SoundSource source, boolean positional, double worldX, double worldY, double worldZ,
              float range, double emitDistance, long nowMs) {
        this(soundId, label, severity, glyph, source, positional,
            worldX, worldY, worldZ, range, emitDistance, nowMs, false);
    }

    SoundPing(String soundId, Component label, Severity severity, Glyph glyph,
              SoundSource source, boolean positional, double worldX, double worldY, double worldZ,
              float range, double emitDistance, long nowMs, boolean sustained) {
        this.sustained = sustained;
        this.soundId = soundId;
        this.label = label;
        this.severity = severity;
        this.glyph = glyph;
        this.source = source;
        this.positional = positional;
        this.worldX = worldX;
        this.worldY = worldY;
        this.worldZ = worldZ;
        this.range = range;
        this.emitDistance = emitDistance;
        // A new ping starts as a single hearing, with first and last heard set to now.
        this.firstHeardMs = nowMs;
        this.lastHeardMs = nowMs;
        this.count = 1;
    }

    /**
     * Key used to coalesce repeat pings. Positional sounds group by id + cell so
     * two different zombies both surface; non-positional sounds group by id
     * alone since they have no position to distinguish them.
     */
    public String groupKey() {
        if (!positional) {
            return soundId;
        }
        // floorDiv keeps negative cells 4 blocks wide. Truncating division would merge -3..3 into
        // one cell. For example, floor(-1.5) = -2 and floorDiv(-2, 4) = -1.
        return soundId + '@'
            + Math.floorDiv((int) Math.floor(worldX), GROUP_GRID) + ','
            + Math.floorDiv((int) Math.floor(worldY), GROUP_GRID) + ','
            + Math.floorDiv((int) Math.floor(worldZ), GROUP_GRID);
    }

    /** 0 = just heard, 1 = expired. */
    public float age(long nowMs, float lifetimeMs) {
        // A zero or negative lifetime means the ping is already expired.
        if (lifetimeMs <= 0) {
            return 1.0F;
        }
        // For example, 1500 ms since last heard with a 3000 ms lifetime gives 0.5. A nowMs earlier
        // than lastHeardMs clamps to 0.
        return Math.clamp((nowMs - lastHeardMs) / lifetimeMs, 0.0F, 1.0F);
    }
}
