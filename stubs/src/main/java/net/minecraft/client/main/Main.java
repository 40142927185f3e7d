// Stand-in for Minecraft's client and Fabric Loader (see README): the host's part. It loads the
// mods on the class path by their fabric.mod.json, loads the packs, starts the client, then plays
// a script of what the game and the player do, one command a line ('#' starts a comment).
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.sounds.SoundSource;

public final class Main {

    private final Minecraft minecraft = Minecraft.getInstance();
    private final List<ModMenuApi> menus = new ArrayList<>();

    /**
     * Unlike the game's entry point, which parses launch options and runs the game loop, main
     * takes args[0] as a script path and feeds each line to run, with AWT set headless.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Main main = new Main();
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            main.run(line);
        }
    }

    /** Runs each mod's client entry points, loads the packs, then starts the client. */
    public Main() throws IOException, ReflectiveOperationException, URISyntaxException {
        ClassLoader loader = Main.class.getClassLoader();
        List<Path> modRoots = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            Path file = path(url);
            modRoots.add(file.getParent());
            JsonObject entrypoints = JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                    .getAsJsonObject("entrypoints");
            // Only the client and modmenu lists are read; Fabric Loader also runs the main
            // entrypoints (ModInitializer) before the client ones, and this stub skips them.
            for (String name : entrypoints(entrypoints, "client")) {
                ((ClientModInitializer) create(loader, name)).onInitializeClient();
            }
            for (String name : entrypoints(entrypoints, "modmenu")) {
                menus.add((ModMenuApi) create(loader, name));
            }
        }
        Path vanilla = path(loader.getResource("assets/minecraft/lang/en_us.json")).getParent().getParent().getParent().getParent();
        minecraft.packs.add(new PackResources("vanilla", List.of(vanilla), namespace -> namespace.equals("minecraft")));
        minecraft.packs.add(new PackResources("mods", modRoots, namespace -> !namespace.equals("minecraft")));
        minecraft.reloadResourcePacks();
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(minecraft);
    }

    private static List<String> entrypoints(JsonObject entrypoints, String key) {
        return entrypoints == null || !entrypoints.has(key) ? List.of()
                : entrypoints.getAsJsonArray(key).asList().stream().map(JsonElement::getAsString).toList();
    }

    /**
     * Each name must be a class with a no-argument constructor; Fabric's default adapter also
     * accepts Class::field and Class::method values.
     */
    private static Object create(ClassLoader loader, String name) throws ReflectiveOperationException {
        return loader.loadClass(name).getDeclaredConstructor().newInstance();
    }

    private static Path path(URL url) throws IOException, URISyntaxException {
        URI uri = url.toURI();
        if (uri.getScheme().equals("jar")) {
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException e) {
                // opened for an earlier file of the same jar
            }
        }
        return Path.of(uri);
    }

    /** Runs one script command. */
    public void run(String line) throws IOException, InterruptedException {
        int hash = line.indexOf('#');
        String command = (hash < 0 ? line : line.substring(0, hash)).trim();
        String[] w = command.split("\\s+");
        Screen screen = minecraft.gui.screen();
        switch (w[0]) {
            case "" -> { }
            case "pack" -> {
                Path dir = Path.of(w[1]);
                minecraft.packs.add(new PackResources("file/" + dir.getFileName(), List.of(dir), namespace -> true));
                minecraft.reloadResourcePacks();
            }
            case "reload" -> minecraft.reloadResourcePacks();
            case "join" -> {
                minecraft.player = new LocalPlayer(number(w[1]), number(w[2]), number(w[3]),
                        (float) number(w[4]), w.length > 5 ? (float) number(w[5]) : 0F);
                minecraft.level = new ClientLevel();
            }
            case "leave" -> {
                ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), minecraft);
                minecraft.getSoundManager().stop(null);
                minecraft.player = null;
                minecraft.level = null;
            }
            case "sound" -> sound(w);
            case "stop" -> minecraft.getSoundManager().stop(Identifier.parse(w[1]));
            case "tick" -> {
                for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) {
                    minecraft.tick();
                }
            }
            case "wait" -> Thread.sleep(Long.parseLong(w[1]));
            // Mod Menu passes its mod list screen as the parent; here the parent is null.
            case "menu" -> menus.forEach(menu -> minecraft.setScreenAndShow(menu.getModConfigScreenFactory().create(null)));
            case "click" -> {
                MouseButtonEvent event = new MouseButtonEvent(number(w[1]), number(w[2]),
                        w.length > 3 && w[3].equals("right") ? 1 : 0);
                // A click is always a single click here, and its release follows the press at
                // once.
                screen.mouseClicked(event, false);
                screen.mouseReleased(event);
            }
            case "type" -> screen.charTyped(command.substring(4).trim());
            case "scroll" -> screen.mouseScrolled(number(w[1]), number(w[2]), 0, number(w[3]));
            case "escape" -> screen.onClose();
            case "shot" -> {
                GuiGraphicsExtractor frame = frame();
                ImageIO.write(frame.image(), "png", Path.of(w[1]).toFile());
                frame.texts().forEach(System.out::println);
                System.out.println("shot " + w[1]);
            }
            default -> throw new IllegalArgumentException("unknown command: " + line);
        }
    }

    /** sound ID SOURCE X Y Z [VOLUME [FLAGS [SUBTITLE…]]], FLAGS '-' or a comma list of loop, relative, global, silentstart. */
    private void sound(String[] w) {
        Set<String> flags = w.length > 7 && !w[7].equals("-") ? Set.of(w[7].split(",")) : Set.of();
        SoundSource source = Arrays.stream(SoundSource.values())
                .filter(s -> s.getName().equalsIgnoreCase(w[2]) || s.name().equalsIgnoreCase(w[2]))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("unknown sound source: " + w[2]));
        SoundInstance sound = new SimpleSoundInstance(Identifier.parse(w[1]), source,
                w.length > 6 ? (float) number(w[6]) : 1F, number(w[3]), number(w[4]), number(w[5]),
                flags.contains("loop"), flags.contains("relative"),
                flags.contains("global") ? SoundInstance.Attenuation.NONE : SoundInstance.Attenuation.LINEAR,
                flags.contains("silentstart"));
        String subtitle = w.length > 8 ? String.join(" ", Arrays.copyOfRange(w, 8, w.length)) : null;
        minecraft.getSoundManager().play(sound, new WeighedSoundEvents(subtitle));
    }

    private static double number(String text) {
        return Double.parseDouble(text);
    }

    /** One frame, twice the GUI size: a plain sky and ground with a crosshair, the HUD, then the open screen. */
    public GuiGraphicsExtractor frame() {
        int width = Minecraft.GUI_WIDTH;
        int height = Minecraft.GUI_HEIGHT;
        GuiGraphicsExtractor gfx = new GuiGraphicsExtractor(width, height, 2);
        // The game renders the world at this point; this frame paints only a gradient and a
        // hand-drawn crosshair.
        gfx.fillGradient(0, 0, width, height, 0xFF7FA6D6, 0xFF4E6B3A);
        int cx = (width - 15) / 2 + 7;
        int cy = (height - 15) / 2 + 7;
        gfx.fill(cx - 4, cy, cx + 5, cy + 1, 0xFFFFFFFF);
        gfx.fill(cx, cy - 4, cx + 1, cy + 5, 0xFFFFFFFF);
        HudElementRegistry.elements().forEach(element -> element.extractRenderState(gfx, DeltaTracker.ONE));
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            // The mouse goes in as -1, -1 with partial tick 0; the game passes the cursor position
            // and frame time.
            screen.extractRenderState(gfx, -1, -1, 0F);
        }
        return gfx;
    }
}
