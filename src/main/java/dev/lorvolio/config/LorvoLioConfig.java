package dev.lorvolio.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.lorvolio.LorvoLio;
import dev.lorvolio.rules.Severity;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.sounds.SoundSource;

/**
 * The player's options, kept in {@code config/lorvolio.json}. One shared instance, read the first
 * time it is asked for and written whole on every change. Keys missing from the file keep their
 * defaults.
 */
public final class LorvoLioConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static LorvoLioConfig instance;

    public boolean enabled = true;
    public Palette palette = Palette.DEFAULT;
    public DisplayMode displayMode = DisplayMode.ALL;

    public boolean ringEnabled = true;
    public boolean markersOnly = false;
    /** Radius of the innermost track, in GUI pixels. */
    public int ringRadius = 40;
    /** Percent. */
    public int ringOpacity = 80;
    public float ringLingerSeconds = 3;
    public boolean hideRingInMenus = true;

    public boolean panelEnabled = true;
    public boolean panelShowDistance = true;
    public boolean panelShowDirection = true;
    public boolean panelGroupDuplicates = true;
    public int panelMaxRows = 6;
    public float panelLingerSeconds = 5;
    public float panelScale = 1;
    public float panelFontScale = 1;

    public boolean pulseEnabled = true;
    public Severity pulseThreshold = Severity.LETHAL;
    /** Percent. */
    public int pulseOpacity = 60;

    /** The player's severity for a sound id, over the ruleset's. */
    public Map<String, Severity> perEvent = new HashMap<>();

    /** The shared instance, loaded on first use. */
    public static synchronized LorvoLioConfig get() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("lorvolio.json");
    }

    private static LorvoLioConfig load() {
        Path path = path();
        if (Files.notExists(path)) {
            return new LorvoLioConfig();
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            LorvoLioConfig loaded = GSON.fromJson(reader, LorvoLioConfig.class);
            // An empty file reads as null.
            return loaded != null ? loaded : new LorvoLioConfig();
        } catch (IOException | JsonParseException e) {
            LorvoLio.LOGGER.warn("Could not read {}; using the default settings", path, e);
            return new LorvoLioConfig();
        }
    }

    /** Writes the whole config; a failure is logged, not thrown. */
    public void save() {
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            LorvoLio.LOGGER.error("Could not write {}", path, e);
        }
    }

    /** Puts every option of the options screen back; the per-sound overrides stay. */
    public void resetToDefaults() {
        LorvoLioConfig defaults = new LorvoLioConfig();
        enabled = defaults.enabled;
        palette = defaults.palette;
        displayMode = defaults.displayMode;
        ringEnabled = defaults.ringEnabled;
        markersOnly = defaults.markersOnly;
        ringRadius = defaults.ringRadius;
        ringOpacity = defaults.ringOpacity;
        ringLingerSeconds = defaults.ringLingerSeconds;
        hideRingInMenus = defaults.hideRingInMenus;
        panelEnabled = defaults.panelEnabled;
        panelShowDistance = defaults.panelShowDistance;
        panelShowDirection = defaults.panelShowDirection;
        panelGroupDuplicates = defaults.panelGroupDuplicates;
        panelMaxRows = defaults.panelMaxRows;
        panelLingerSeconds = defaults.panelLingerSeconds;
        panelScale = defaults.panelScale;
        panelFontScale = defaults.panelFontScale;
        pulseEnabled = defaults.pulseEnabled;
        pulseThreshold = defaults.pulseThreshold;
        pulseOpacity = defaults.pulseOpacity;
    }

    /** The player's override for a sound, or null. */
    public Severity overrideFor(String soundId) {
        return perEvent.get(soundId);
    }

    /** Sets the player's override for a sound; null removes it. */
    public void setOverride(String soundId, Severity severity) {
        if (severity == null) {
            perEvent.remove(soundId);
        } else {
            perEvent.put(soundId, severity);
        }
    }

    /**
     * Whether the HUD shows a sound. A sound the player muted (override IGNORED) never shows, even
     * though the HUD passes the severity it had when it was heard; otherwise the severity, the
     * override where there is one, must be drawable and reach the display mode's lowest.
     */
    public boolean allows(String soundId, SoundSource source, Severity severity) {
        Severity override = overrideFor(soundId);
        if (override == Severity.IGNORED) {
            return false;
        }
        Severity shown = override != null ? override : severity;
        return shown.isRenderable() && shown.weight() >= displayMode.minimum().weight();
    }

    /** {@link #ringOpacity} as an alpha of 0..255. */
    public int ringAlpha() {
        return Math.round(ringOpacity * 255F / 100F);
    }

    /** {@link #pulseOpacity} as an alpha of 0..255. */
    public int pulseAlpha() {
        return Math.round(pulseOpacity * 255F / 100F);
    }
}
