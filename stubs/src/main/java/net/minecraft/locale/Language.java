// Stand-in for Minecraft (see README): the en_us strings of every loaded pack.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class Language {

    private static volatile Map<String, String> strings = Map.of();

    private Language() {
    }

    /** Reads {@code assets/<ns>/lang/en_us.json} from every pack; a higher pack's string wins. */
    public static void load(ResourceManager manager) {
        Map<String, String> loaded = new HashMap<>();
        // Only en_us is read; the game layers the selected language over en_us.
        for (List<Resource> stack : manager.listResourceStacks("lang", id -> id.getPath().equals("lang/en_us.json")).values()) {
            for (Resource resource : stack) {
                try (Reader reader = resource.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    // The game also rewrites %d and %f to %s while loading.
                    json.keySet().forEach(key -> loaded.put(key, json.get(key).getAsString()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        strings = loaded;
    }

    public static String getOrDefault(String key, String fallback) {
        return strings.getOrDefault(key, fallback);
    }
}
