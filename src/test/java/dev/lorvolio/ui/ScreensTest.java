/*
 * Drives the options screen and the per-sound screen through the host's text commands, clicking
 * widgets by their labels, and checks the results in three ways: the fields of the live
 * LorvoLioConfig, the JSON written to config/lorvolio.json, and the texts drawn on screen or HUD.
 * Drawn texts come back from texts() as lines of the form "text X Y: label", so a contains check
 * with a leading ": " only matches a label at the start of a drawn text. Two tests start the
 * program anew to read the saved file back, and one drives OptionSlider directly with no host.
 */
package dev.lorvolio.ui;

import static dev.lorvolio.Host.click;
import static dev.lorvolio.Host.run;
import static dev.lorvolio.Host.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.lorvolio.Host;
import dev.lorvolio.config.DisplayMode;
import dev.lorvolio.config.LorvoLioConfig;
import dev.lorvolio.config.Palette;
import dev.lorvolio.rules.Severity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J7, J8 and J9: the two screens, clicked as a player would, and the settings file. */
class ScreensTest {

    /**
     * Event ids passed to the host's sound command and used as keys of the per-event overrides;
     * the per-sound list draws them as text, so the search check can look for them there.
     */
    private static final String CREEPER = "minecraft:entity.creeper.primed";
    private static final String ZOMBIE = "minecraft:entity.zombie.ambient";

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Reads the file on each call, so an assertion sees what is on disk at that moment; the
     * relative path is the config folder that the FabricLoader stub puts under the working
     * directory.
     */
    private static JsonObject saved() throws IOException {
        return JsonParser.parseString(Files.readString(Path.of("config", "lorvolio.json"))).getAsJsonObject();
    }

    /**
     * Clicks the widget labelled text, with an optional button name such as right, then runs one
     * tick; the bare click is used where a result is checked straight away.
     */
    private static void clickThenTick(String text, String... button) {
        click(text, button);
        run("tick");
    }

    @Test
    void theOptionsScreenChangesSavesAndResetsEachKindOfOption() throws IOException {
        LorvoLioConfig config = LorvoLioConfig.get();
        run("menu");
        assertTrue(texts().contains(": 32 sound rules loaded"));
        clickThenTick("Markers Only: OFF");
        clickThenTick("Palette: Default");
        clickThenTick("Radius: 40px");
        clickThenTick("Show: All Sounds");
        assertEquals(DisplayMode.THREATS, config.displayMode);
        // Right clicks step backwards: Threats goes back to All Sounds, and All Sounds then wraps
        // round to Lethal, the value checked below.
        clickThenTick("Show: Threats", "right");
        clickThenTick("Show: All Sounds", "right");
        // Scrolls the options list at (200, 150) by -10 so the Pulse At row can be clicked.
        run("scroll 200 150 -10");
        // One click moves the pulse threshold from Lethal on to Dangerous.
        clickThenTick("Pulse At: Lethal");

        assertTrue(config.markersOnly);
        assertEquals(Palette.COLORBLIND, config.palette);
        assertEquals(DisplayMode.LETHAL, config.displayMode);
        assertEquals(Severity.DANGEROUS, config.pulseThreshold);
        // The radius slider is clicked at a position other than the one for 40, so only a change
        // is checked; the saved value must match whatever it became.
        assertTrue(config.ringRadius != 40);
        JsonObject saved = saved();
        assertTrue(saved.get("markersOnly").getAsBoolean());
        assertEquals("COLORBLIND", saved.get("palette").getAsString());
        assertEquals("LETHAL", saved.get("displayMode").getAsString());
        assertEquals("DANGEROUS", saved.get("pulseThreshold").getAsString());
        assertEquals(config.ringRadius, saved.get("ringRadius").getAsInt());
        assertTrue(texts().contains(": Pulse At: Dangerous"));

        // Reset restores the defaults in memory and also writes them out, as the saved ringRadius
        // of 40 shows.
        clickThenTick("Reset");
        assertEquals(Palette.DEFAULT, config.palette);
        assertEquals(40, saved().get("ringRadius").getAsInt());
        run("escape");
        assertNull(Minecraft.getInstance().gui.screen());
    }

    @Test
    void theHudFollowsTheDisplayMode() {
        run("menu");
        clickThenTick("Show: All Sounds");
        // A door in the block category and a zombie in the hostile category are heard; under
        // Threats only the zombie label is drawn.
        run("escape", "join 0 64 0 0", "sound minecraft:block.wooden_door.open block 2 64 2",
                "sound " + ZOMBIE + " hostile 0 64 -3");
        String texts = texts();
        assertTrue(texts.contains(": Zombie"), texts);
        assertFalse(texts.contains(": Door"), texts);
    }

    @Test
    void thePerSoundScreenSetsClearsAndSearchesOverrides() throws IOException {
        LorvoLioConfig config = LorvoLioConfig.get();
        run("join 0 64 0 0", "sound " + CREEPER + " hostile -5 64 0", "sound " + ZOMBIE + " hostile 0 64 -3", "menu",
                "scroll 200 150 -10");
        clickThenTick("Per-sound Settings...");
        assertInstanceOf(SoundEventScreen.class, Minecraft.getInstance().gui.screen());
        assertTrue(texts().contains(": 2 of 2 sounds"));

        // A click cycles the creeper from its rule's LETHAL to IGNORED: muted at once, arc and row.
        click("Creeper primed");
        // The creeper's rule is LETHAL, so one click moves it to IGNORED.
        assertEquals(Severity.IGNORED, config.overrideFor(CREEPER));
        assertEquals("IGNORED", saved().getAsJsonObject("perEvent").get(CREEPER).getAsString());
        // The first escape leaves the per-sound screen and the second leaves the options screen,
        // back to the HUD.
        run("escape", "escape");
        String hud = texts();
        assertFalse(hud.contains("Creeper"), hud);
        assertTrue(hud.contains(": Zombie"), hud);

        run("menu", "scroll 200 150 -10");
        clickThenTick("Per-sound Settings...");
        // A right click removes the override, leaving no entry for the creeper.
        click("Creeper primed", "right");
        assertNull(config.overrideFor(CREEPER));
        // Two new overrides give the Changed filter and Clear All entries to work on.
        click("Zombie ambient");
        click("Creeper primed");
        clickThenTick("Show: All");
        assertTrue(texts().contains(": Show: Changed"));
        // Clear All empties the map in memory and on disk together, with no tick after the click.
        click("Clear All");
        assertTrue(config.perEvent.isEmpty());
        assertTrue(saved().getAsJsonObject("perEvent").isEmpty());

        run("escape");
        clickThenTick("Per-sound Settings...");
        // Typed text goes to the focused EditBox, the search field; zomb matches only the zombie
        // id.
        run("type zomb");
        String list = texts();
        assertTrue(list.contains(": 1 of 2 sounds"), list);
        assertTrue(list.contains(ZOMBIE), list);
        assertFalse(list.contains(CREEPER), list);
    }

    @Test
    void aFreshStartReadsTheSavedSettingsBack() throws IOException, InterruptedException {
        run("menu");
        clickThenTick("Palette: Default");
        // Starts the program again in the current directory, so Colorblind can only come from the
        // file the click above saved.
        String out = Host.startFresh(Path.of("").toAbsolutePath(), "menu", "shot fresh.png");
        assertTrue(out.contains(": Palette: Colorblind"), out);
    }

    @Test
    void missingKeysKeepTheirDefaultsAndAnUnreadableFileGivesDefaults(@TempDir Path dir)
            throws IOException, InterruptedException {
        Files.createDirectories(dir.resolve("config"));
        // A file holding one key: that key is read, and every other setting keeps its default.
        Files.writeString(dir.resolve("config/lorvolio.json"), "{\"markersOnly\": true}");
        String out = Host.startFresh(dir, "menu", "shot fresh.png");
        assertTrue(out.contains(": Markers Only: ON") && out.contains(": Palette: Default"), out);

        // Cut-off JSON cannot be parsed, so a warning is logged and every setting, markersOnly
        // too, falls back to its default.
        Files.writeString(dir.resolve("config/lorvolio.json"), "{\"markersOnly\": tru");
        out = Host.startFresh(dir, "menu", "shot fresh.png");
        assertTrue(out.contains("WARN lorvolio") && out.contains(": Markers Only: OFF"), out);
    }

    @Test
    void theSliderStepsFromZeroAndStaysInRange() {
        double[] sunk = new double[1];
        // Width 108, from 0.4 to 12.0 in steps of 0.2, starting at 3.0; the last argument records
        // each applied value in sunk. The stub slider turns a click at x into the position (x - 4)
        // / 100, since its handle is 8 wide.
        OptionSlider slider = new OptionSlider(0, 0, 108, 20, 0.4, 12.0, 0.2, 3.0,
                value -> Component.literal("v" + value), value -> sunk[0] = value);
        assertEquals(3.0, slider.actualValue(), 1e-9);
        // Position 0.5 is 6.2 exactly, a multiple of the step.
        slider.onClick(new MouseButtonEvent(54, 10, 0));
        assertEquals(6.2, sunk[0], 1e-9);
        // Position 0.13 is 1.908, which rounds to the nearest step.
        slider.onClick(new MouseButtonEvent(17, 10, 0));
        assertEquals(2.0, sunk[0], 1e-9);
        // x = 0 gives -0.04, clamped to 0, which is the minimum 0.4; the message is rebuilt from
        // that value.
        slider.onClick(new MouseButtonEvent(0, 10, 0));
        assertEquals(0.4, sunk[0], 1e-9);
        assertEquals("v0.4", slider.getMessage().getString());
    }
}
