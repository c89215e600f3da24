// Stand-in for the game (Minecraft 1.21.11), not the real class: the game client. Tasks handed to execute from
// another thread wait for the game thread's next tick, as in the game.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
	private static class_310 instance;

	public class_638 field_1687;
	private class_3300 resourceManager;
	private final class_1060 textureManager = new class_1060();
	private final class_11701 spriteLookup = new class_11701();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final Thread gameThread = Thread.currentThread();

	public class_310(class_3300 resourceManager) {
		this.resourceManager = resourceManager;
		instance = this;
	}

	public static class_310 method_1551() {
		return instance;
	}

	public class_3300 method_1478() {
		return resourceManager;
	}

	public void setResourceManager(class_3300 resourceManager) {
		this.resourceManager = resourceManager;
	}

	public class_1060 method_1531() {
		return textureManager;
	}

	public class_11701 method_72703() {
		return spriteLookup;
	}

	public void execute(Runnable task) {
		if (Thread.currentThread() == gameThread) {
			task.run();
		} else {
			tasks.add(task);
		}
	}

	/** Runs the tasks other threads handed in; the stand-in game calls it once a tick. */
	public void runTasks() {
		for (Runnable task; (task = tasks.poll()) != null; ) {
			task.run();
		}
	}
}
