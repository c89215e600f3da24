// Stand-in for the game (Minecraft 1.21.11), not the real class: the resource pack screen over a pack folder. It
// lists the Java packs there (zip files and folders with a pack.mcmeta) as available or, when
// enabled, selected; it rescans when its refresh countdown runs out.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

public class class_5375 extends class_437 {
	private final Path field_25474;
	private final List<String> enabled;
	private class_521 field_25472;
	private class_521 field_25473;
	private long field_25788;

	public class_5375(Path packFolder, List<String> enabled) {
		super(class_2561.method_43470("Select Resource Packs"));
		this.field_25474 = packFolder;
		this.enabled = enabled;
	}

	@Override
	protected void method_25426() {
		rescan();
	}

	@Override
	protected void method_48640() {
	}

	/**
	 * This only counts the refresh timer down, and nothing in this class starts it, while the
	 * game's screen also sets it when its folder watcher reports a change.
	 */
	@Override
	public void method_25393() {
		if (field_25788 > 0 && --field_25788 == 0) {
			System.out.println("[game] the pack screen rescans " + field_25474);
			rescan();
			printLists();
		}
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		context.method_27534(field_22793, field_22785, field_22789 / 2, 8, 0xFFFFFFFF);
		drawList(context, "Available", field_22789 / 4, field_25472);
		drawList(context, "Selected", field_22789 * 3 / 4, field_25473);
		super.method_25394(context, mouseX, mouseY, delta);
	}

	/**
	 * This only prints the dropped paths and copies nothing, unlike the game, which asks for
	 * confirmation and then copies them into the pack folder.
	 */
	@Override
	public void method_29638(List<Path> paths) {
		System.out.println("[game] the pack screen got dropped files, to copy into " + field_25474 + ": " + paths);
	}

	public void select(String packId) {
		field_25472.select(packId);
		field_25473.select(packId);
	}

	public void printLists() {
		System.out.println("[game] available packs: " + field_25472.ids());
		System.out.println("[game] selected packs: " + field_25473.ids());
	}

	private void drawList(class_332 context, String heading, int centreX, class_521 list) {
		int y = 24;
		context.method_27534(field_22793, class_2561.method_43470(heading), centreX, y, 0xFFFFFFFF);
		for (String id : list.ids()) {
			y += 12;
			context.method_27534(field_22793, class_2561.method_43470(id + (list.method_25334() != null && list.method_25334().method_48279().equals(id) ? " (selected)" : "")), centreX, y, 0xFFFFFFFF);
		}
	}

	private void rescan() {
		List<String> packs;
		try (Stream<Path> files = Files.list(field_25474)) {
			packs = files.filter(class_5375::isJavaPack).map(file -> "file/" + file.getFileName()).sorted().toList();
		} catch (IOException e) {
			packs = List.of();
		}
		field_25472 = new class_521(packs.stream().filter(id -> !enabled.contains(id)).toList());
		field_25473 = new class_521(enabled.stream().filter(packs::contains).toList());
	}

	private static boolean isJavaPack(Path file) {
		if (Files.isDirectory(file)) {
			return Files.isRegularFile(file.resolve("pack.mcmeta"));
		}
		try (ZipFile zip = new ZipFile(file.toFile())) {
			return zip.getEntry("pack.mcmeta") != null;
		} catch (IOException e) {
			return false;
		}
	}
}
