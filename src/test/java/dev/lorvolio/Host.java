package dev.lorvolio;

import static org.junit.jupiter.api.Assertions.fail;

import dev.lorvolio.config.LorvoLioConfig;
import dev.lorvolio.sound.PingTracker;
import dev.lorvolio.sound.SeenEvents;
import dev.lorvolio.sound.SoundPing;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;

/**
 * The mod booted once through the stand-in host, as the runner boots it (fabric.mod.json entry
 * points, packs, client start), driven by the runner's script commands.
 */
public final class Host {

    private static Main main;

    private Host() {
    }

    /** Runs script commands, booting the host the first time. */
    public static synchronized void run(String... lines) {
        try {
            if (main == null) {
                main = new Main();
            }
            for (String line : lines) {
                main.run(line);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Leaves the world, closes screens, drops test packs and puts the settings back. */
    public static void reset() {
        run("leave");
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreenAndShow(null);
        if (minecraft.packs.removeIf(pack -> pack.packId().startsWith("file/"))) {
            minecraft.reloadResourcePacks();
        }
        LorvoLioConfig config = LorvoLioConfig.get();
        config.resetToDefaults();
        config.perEvent.clear();
        config.save();
        SeenEvents.clear();
        minecraft.tick();
    }

    public static GuiGraphicsExtractor frame() {
        run();
        return main.frame();
    }

    public static List<SoundPing> pings() {
        return PingTracker.snapshot(System.currentTimeMillis());
    }

    /** Clicks the last text drawn that starts with {@code text}, the way a player would. */
    public static void click(String text, String... button) {
        List<String> texts = frame().texts();
        for (int i = texts.size() - 1; i >= 0; i--) {
            String[] parts = texts.get(i).split(" ", 4);
            if (parts[3].startsWith(text)) {
                int y = Integer.parseInt(parts[2].replace(":", ""));
                run("click " + (Integer.parseInt(parts[1]) + 2) + " " + (y + 2) + " " + String.join(" ", button));
                return;
            }
        }
        fail("no text '" + text + "' in " + texts);
    }

    /** The texts of one frame, joined by new lines. */
    public static String texts() {
        return String.join("\n", frame().texts());
    }

    /** The pixels that differ between two frames inside a GUI-space box, as GUI-space points and colours {x, y, argb}. */
    public static List<int[]> changed(BufferedImage before, BufferedImage after, int x0, int y0, int x1, int y1) {
        List<int[]> out = new ArrayList<>();
        for (int y = y0 * 2; y < y1 * 2; y++) {
            for (int x = x0 * 2; x < x1 * 2; x++) {
                if (before.getRGB(x, y) != after.getRGB(x, y)) {
                    out.add(new int[] {x / 2, y / 2, after.getRGB(x, y)});
                }
            }
        }
        return out;
    }

    /** Whether an ARGB colour is clearly red. */
    public static boolean red(int argb) {
        int r = (argb >> 16) & 0xFF;
        return r > ((argb >> 8) & 0xFF) + 60 && r > (argb & 0xFF) + 60;
    }

    /** Starts the runner afresh in its own JVM in {@code dir} on {@code script}, and returns what it printed. */
    public static String startFresh(Path dir, String... script) throws IOException, InterruptedException {
        Path file = dir.resolve("fresh.script");
        Files.write(file, List.of(script));
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                Main.class.getName(), file.toString())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }
}
