// Stand-in for the game (Minecraft 1.21.11), not the real game: after the loader's part, it takes
// a player's typed commands, one a line (see README.md), and says plainly what the game itself does.
package net.minecraft.client.main;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_12076;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4184;
import net.minecraft.class_4185;
import net.minecraft.class_4587;
import net.minecraft.class_5375;
import net.minecraft.class_638;
import net.minecraft.class_759;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_9975;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Runs typed commands, one per line, against the pack screen, the held item renderer and sky
 * rendering, and prints what the game does. The game's own Main starts the client from a static
 * main method; this class is instead built by the launcher with the game folder, and each command
 * is passed to accept.
 */
public final class Main implements Consumer<String> {
	private static final int WIDTH = 640;
	private static final int HEIGHT = 360;
	private static final int LIGHT = 0xF000F0;

	private final Path packFolder;
	private final class_310 client = new class_310(new ZipResourceManager(List.of()));
	private final List<String> enabled = new ArrayList<>();
	private final class_759 heldItemRenderer = new class_759();
	private final class_9975 skyRendering = new class_9975();
	private class_5375 screen;

	public Main(Path gameDir) {
		packFolder = gameDir.resolve("resourcepacks");
		client.field_1687 = new class_638();
		System.out.println("[game] started in " + gameDir);
	}

	@Override
	public void accept(String line) {
		String[] words = line.trim().split("\\s+");
		List<String> args = Arrays.asList(words).subList(1, words.length);
		try {
			switch (words[0]) {
				case "" -> {
				}
				case "packs" -> openPackScreen();
				case "drop" -> screen().method_29638(args.stream().map(arg -> Path.of(arg).toAbsolutePath()).toList());
				case "select" -> screen().select(String.join(" ", args));
				case "click" -> click(String.join(" ", args));
				case "tick" -> tick(args.isEmpty() ? 1 : Integer.parseInt(args.get(0)));
				case "render" -> screen().method_25394(new class_332(), 0, 0, 0.0F);
				case "enable" -> enable(args);
				case "hold" -> hold(args.get(0), args.size() > 1 ? args.get(1) : "first_person_right_hand");
				case "sky" -> sky(Long.parseLong(args.get(0)), args.size() > 2 ? Float.parseFloat(args.get(1)) : 0.0F, args.size() > 2 ? Float.parseFloat(args.get(2)) : 0.0F);
				default -> System.out.println("[game] unknown command: " + words[0]);
			}
		} catch (RuntimeException e) {
			System.out.println("[game] " + e);
		}
	}

	private void openPackScreen() {
		screen = new class_5375(packFolder, enabled);
		screen.open(client, WIDTH, HEIGHT);
		System.out.println("[game] resource pack screen opened on " + packFolder + " (" + WIDTH + "x" + HEIGHT + ")");
		for (class_364 child : screen.children()) {
			System.out.println("[game] button " + child);
		}
		screen.printLists();
	}

	private class_5375 screen() {
		if (screen == null) {
			throw new IllegalStateException("no pack screen is open; type packs");
		}
		return screen;
	}

	private void click(String label) {
		class_4185 button = screen().children().stream()
				.filter(child -> child instanceof class_4185 candidate && candidate.label().equals(label))
				.map(class_4185.class::cast).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("no button \"" + label + "\""));
		System.out.println("[game] pressed \"" + label + "\"");
		button.press();
	}

	private void tick(int ticks) {
		for (int i = 0; i < ticks; i++) {
			client.runTasks();
			client.field_1687.setTime(client.field_1687.method_8532() + 1);
			if (screen != null) {
				screen.method_25393();
			}
		}
		System.out.println("[game] " + ticks + " ticks; world time " + client.field_1687.method_8532());
	}

	private void enable(List<String> files) {
		enabled.clear();
		List<Path> packs = new ArrayList<>();
		for (String file : files) {
			enabled.add("file/" + file);
			packs.add(packFolder.resolve(file));
		}
		client.setResourceManager(new ZipResourceManager(packs));
		System.out.println("[game] resources reloaded; enabled packs: " + enabled);
	}

	private void hold(String item, String contextName) {
		class_811 context = Arrays.stream(class_811.values()).filter(value -> value.displayName().equals(contextName)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("no display context " + contextName));
		class_2960 id = class_2960.method_12829(item);
		class_4587 matrices = new class_4587();
		class_1799 stack = new class_1799(((class_7923.Items) class_7923.field_41178).get(id), 1);
		// The game's held item renderer receives the entity holding the item and a real render
		// queue. Here the entity is null, and the queue only prints each part's layer and pose.
		heldItemRenderer.method_3233(null, stack, context, matrices, (part, pose, layer, light, overlay, sprite) -> {
			Vector3f translation = pose.pose().getTranslation(new Vector3f());
			Vector3f scale = pose.pose().getScale(new Vector3f());
			Vector3f angles = pose.pose().getUnnormalizedRotation(new Quaternionf()).getEulerAnglesYXZ(new Vector3f());
			System.out.println("[game] queued model part " + part + "\n  layer " + layer + (sprite == null ? "" : ", sprite " + sprite)
					+ ", light " + light + ", overlay " + overlay
					+ String.format("%n  pose: translate %.2f %.2f %.2f, scale %.2f, rotate x %.1f y %.1f z %.1f degrees",
					translation.x, translation.y, translation.z, scale.x,
					Math.toDegrees(angles.x), Math.toDegrees(angles.y), Math.toDegrees(angles.z)));
		}, LIGHT);
	}

	private void sky(long time, float pitch, float yaw) {
		client.field_1687.setTime(time);
		class_12076 state = new class_12076();
		skyRendering.method_74926(client.field_1687, 0.0F, new class_4184(pitch, yaw), state);
		skyRendering.method_62302(0xFF78A7FF);
	}
}
