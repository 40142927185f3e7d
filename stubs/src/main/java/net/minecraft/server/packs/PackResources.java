// Stand-in for Minecraft (see README): one resource pack, read from folders that hold assets/.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

/**
 * A class here; the game's PackResources is an interface, listed per pack type and namespace
 * rather than by directory across all namespaces.
 */
public class PackResources {

    private final String id;
    private final List<Path> roots;
    private final Predicate<String> namespaces;

    /** A pack of every {@code assets/<ns>/} under {@code roots} whose namespace passes. */
    public PackResources(String id, List<Path> roots, Predicate<String> namespaces) {
        this.id = id;
        this.roots = roots;
        this.namespaces = namespaces;
    }

    public String packId() {
        return id;
    }

    /** Every file under {@code assets/<ns>/<directory>/}, by id, in path order. */
    public Map<Identifier, Path> list(String directory) {
        Map<Identifier, Path> files = new LinkedHashMap<>();
        for (Path root : roots) {
            Path assets = root.resolve("assets");
            if (!Files.isDirectory(assets)) continue;
            try (Stream<Path> spaces = Files.list(assets)) {
                for (Path space : spaces.sorted().toList()) {
                    String namespace = space.getFileName().toString().replace("/", "");
                    Path dir = space.resolve(directory);
                    if (!namespaces.test(namespace) || !Files.isDirectory(dir)) continue;
                    try (Stream<Path> walk = Files.walk(dir)) {
                        walk.filter(Files::isRegularFile).sorted().forEach(file -> files.put(
                                Identifier.fromNamespaceAndPath(namespace,
                                        space.relativize(file).toString().replace('\\', '/')), file));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return files;
    }
}
