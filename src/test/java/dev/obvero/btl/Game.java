package dev.obvero.btl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.Consumer;

import standin.loader.Launcher;

/** The game started through the stand-in launcher, mixins applied, driven by typed commands. */
final class Game {
	private final Consumer<String> game;

	Game(Path gameDir) throws Exception {
		game = Launcher.start(gameDir);
	}

	/** Runs the commands and returns what the game printed. */
	synchronized String run(String... commands) {
		PrintStream original = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			for (String command : commands) {
				game.accept(command);
			}
		} finally {
			System.setOut(original);
		}
		return buffer.toString(StandardCharsets.UTF_8);
	}

	/** Ticks until the pack screen rescans its folder after an import, and returns what the ticks printed. */
	String awaitRescan() throws InterruptedException {
		StringBuilder printed = new StringBuilder();
		for (int i = 0; i < 400 && !printed.toString().contains("rescans"); i++) {
			Thread.sleep(25);
			printed.append(run("tick"));
		}
		return printed.toString();
	}
}
