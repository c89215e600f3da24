// Stand-in for the game (Minecraft 1.21.11), not the real class: the resource manager over the
// enabled packs, zip files read for real. A pack later in the list sits above the earlier ones.
package net.minecraft.client.main;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * Looks up assets across the enabled pack zips, with later packs winning, and opens each zip from
 * disk again on every lookup and read. The game's zip packs keep their archive open instead.
 */
public final class ZipResourceManager implements class_3300 {
	private final List<Path> packs;

	public ZipResourceManager(List<Path> packs) {
		this.packs = List.copyOf(packs);
	}

	@Override
	public Map<class_2960, class_3298> method_14488(String folder, Predicate<class_2960> filter) {
		Map<class_2960, class_3298> found = new TreeMap<>();
		for (Path pack : packs) {
			try (ZipFile zip = new ZipFile(pack.toFile())) {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					String[] parts = entries.nextElement().getName().split("/", 3);
					if (parts.length == 3 && parts[0].equals("assets") && parts[2].startsWith(folder + "/")) {
						class_2960 id = class_2960.method_12829(parts[1] + ":" + parts[2]);
						if (id != null && filter.test(id)) {
							found.put(id, resource(pack, id));
						}
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return found;
	}

	@Override
	public Optional<class_3298> method_14486(class_2960 id) {
		for (int i = packs.size() - 1; i >= 0; i--) {
			try (ZipFile zip = new ZipFile(packs.get(i).toFile())) {
				if (zip.getEntry(entryName(id)) != null) {
					return Optional.of(resource(packs.get(i), id));
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return Optional.empty();
	}

	private static class_3298 resource(Path pack, class_2960 id) {
		return new class_3298("file/" + pack.getFileName(), () -> {
			try (ZipFile zip = new ZipFile(pack.toFile())) {
				return new ByteArrayInputStream(zip.getInputStream(zip.getEntry(entryName(id))).readAllBytes());
			}
		});
	}

	private static String entryName(class_2960 id) {
		return "assets/" + id.method_12836() + "/" + id.method_12832();
	}
}
