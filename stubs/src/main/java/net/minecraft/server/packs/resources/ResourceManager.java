// Stand-in for Minecraft (see README): the loaded packs, lowest first.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;

/**
 * A class here over a fixed pack list; in the game ResourceManager is an interface.
 */
public class ResourceManager {

    private final List<PackResources> packs;

    public ResourceManager(List<PackResources> packs) {
        this.packs = List.copyOf(packs);
    }

    /** Every pack's copy of each file under {@code assets/<ns>/<directory>/}, lowest pack first. */
    public Map<Identifier, List<Resource>> listResourceStacks(String directory, Predicate<Identifier> filter) {
        Map<Identifier, List<Resource>> stacks = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        for (PackResources pack : packs) {
            pack.list(directory).forEach((id, file) -> {
                if (filter.test(id)) {
                    stacks.computeIfAbsent(id, key -> new ArrayList<>()).add(new Resource(pack.packId(), file));
                }
            });
        }
        return stacks;
    }

    public Stream<PackResources> listPacks() {
        return packs.stream();
    }
}
