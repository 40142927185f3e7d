// Stand-in for Fabric API (see README): the reload listeners registered for one pack type.
package net.fabricmc.fabric.api.resource.v1;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public final class ResourceLoader {

    private static final Map<PackType, ResourceLoader> LOADERS = new EnumMap<>(PackType.class);

    private final Map<Identifier, ResourceManagerReloadListener> reloaders = new LinkedHashMap<>();

    public static ResourceLoader get(PackType type) {
        return LOADERS.computeIfAbsent(type, key -> new ResourceLoader());
    }

    public void registerReloader(Identifier id, ResourceManagerReloadListener listener) {
        reloaders.put(id, listener);
    }

    /** The registered listeners, in registration order. */
    public Collection<ResourceManagerReloadListener> reloaders() {
        return reloaders.values();
    }
}
