/*
 * Each test draws the HUD through the host and reads pixels back from the frame image or the drawn
 * texts. Only the element under test is left on, so any pixel change belongs to it, and the player
 * joins at 0 64 0 with yaw 0 before each test. Pixel boxes are given in GUI units; Host.changed
 * doubles them into image pixels.
 */
package dev.lorvolio.hud;

import static dev.lorvolio.Host.changed;
import static dev.lorvolio.Host.frame;
import static dev.lorvolio.Host.red;
import static dev.lorvolio.Host.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lorvolio.Host;
import dev.lorvolio.config.LorvoLioConfig;

import java.awt.image.BufferedImage;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J4, J5 and J6: one frame each, read back from the image and the texts drawn. */
class HudTest {

    /** The crosshair's centre, which the ring is drawn round. */
    private static final int CX = 213;
    private static final int CY = 119;
    /**
     * Half the side of the square searched for ring pixels. With CX 213 this spans GUI x 138 to
     * 288, and with CY 119 it spans y 44 to 194.
     */
    private static final int RING = 75;

    @BeforeEach
    void reset() {
        Host.reset();
        // The pulse and the panel are switched off so that a ring test sees only ring pixels; the
        // tests that need the other elements turn them back on.
        LorvoLioConfig.get().pulseEnabled = false;
        LorvoLioConfig.get().panelEnabled = false;
        run("join 0 64 0 0");
    }

    /**
     * The changed pixels inside the ring's square, each as GUI x, y and the colour in the second
     * frame.
     */
    private static List<int[]> ringChange(BufferedImage before, BufferedImage after) {
        return changed(before, after, CX - RING, CY - RING, CX + RING, CY + RING);
    }

    @Test
    void aSoundOnTheRightGetsARedArcOnTheRightOfTheRing() {
        BufferedImage scaffold = frame().image();
        // Yaw 0 faces +Z, so the player's right is -X.
        run("sound minecraft:entity.creeper.primed hostile -5 64 0");
        // The scaffold frame is taken before the sound, so the difference is only the arc.
        List<int[]> arc = ringChange(scaffold, frame().image());
        assertFalse(arc.isEmpty());
        // Every changed pixel must lie more than 30 GUI pixels right of the centre, x above 243,
        // and within 15 of its height, so the arc sits at the ring's right, where the sound is.
        assertTrue(arc.stream().allMatch(p -> p[0] > CX + 30 && Math.abs(p[1] - CY) < 15), "arc right of the crosshair");
        // The creeper hiss is LETHAL, and LETHAL in the default palette is 0xFFFF3030, so more
        // than 50 pixels must pass Host.red, whose red channel beats green and blue by over 60.
        assertTrue(arc.stream().filter(p -> red(p[2])).count() > 50);
    }

    @Test
    void theRingShowsItsScaffoldUnlessMarkersOnlyOrUnderAnotherMenu() {
        LorvoLioConfig config = LorvoLioConfig.get();
        BufferedImage withScaffold = frame().image();
        config.ringEnabled = false;
        BufferedImage bare = frame().image();
        // With no sound heard, the only ring pixels are the scaffold, so turning the ring off must
        // change something.
        assertFalse(ringChange(bare, withScaffold).isEmpty());

        config.ringEnabled = true;
        config.markersOnly = true;
        // Markers-only with nothing heard draws exactly what the disabled ring draws.
        assertTrue(ringChange(bare, frame().image()).isEmpty());

        config.markersOnly = false;
        run("sound minecraft:entity.creeper.primed hostile -5 64 0");
        // With a marker live and another screen open, hideRingInMenus (on by default) keeps the
        // ring away, so the frame matches the one with the ring off.
        Minecraft.getInstance().setScreenAndShow(new Screen(Component.literal("Other")) { });
        BufferedImage underMenu = frame().image();
        config.ringEnabled = false;
        assertTrue(ringChange(frame().image(), underMenu).isEmpty());
    }

    @Test
    void thePanelRowShowsLabelCountAndDistance() {
        LorvoLioConfig.get().panelEnabled = true;
        run("sound minecraft:entity.creeper.primed hostile -5 64 0", "sound minecraft:entity.creeper.primed hostile -5 64 0");
        String texts = Host.texts();
        // Grouping is on by default, so two identical hisses from one spot make one row with x2
        // after the label. Each drawn text ends in a line break here because the texts are joined
        // by new lines.
        assertTrue(texts.contains(": Creeper hissing x2\n"), texts);
        // The distance is the last text drawn, in whole metres.
        assertTrue(texts.endsWith(": 5m"), texts);
    }

    @Test
    void anUrgentSoundBloomsTheEdgesInItsColour() {
        LorvoLioConfig.get().pulseEnabled = true;
        BufferedImage calm = frame().image();
        // The hiss is LETHAL and reaches the default pulse threshold; the wait lets the bloom
        // build before the frame is read.
        run("sound minecraft:entity.creeper.primed hostile -5 64 0", "wait 90");
        BufferedImage pulse = frame().image();
        // Image pixel (400, 0) is on the top edge and (400, 479) on the bottom; the centre pixel
        // (400, 240) must not change at all.
        assertTrue(red(pulse.getRGB(400, 0)) && !red(calm.getRGB(400, 0)));
        assertTrue(red(pulse.getRGB(400, 479)));
        assertEquals(calm.getRGB(400, 240), pulse.getRGB(400, 240));
    }
}
