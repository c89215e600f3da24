// Stand-in for the game (Minecraft 1.21.11), not the real class: a screen. open() is how the stand-in game shows it:
// it sets the size, then calls init and the layout, as the game does.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_437 {
	protected final class_2561 field_22785;
	protected class_310 field_22787;
	protected int field_22789;
	protected int field_22790;
	protected class_327 field_22793;
	private final List<class_364> children = new ArrayList<>();

	protected class_437(class_2561 title) {
		this.field_22785 = title;
	}

	public void open(class_310 client, int width, int height) {
		field_22787 = client;
		field_22789 = width;
		field_22790 = height;
		field_22793 = new class_327();
		children.clear();
		method_25426();
		method_48640();
	}

	public List<class_364> children() {
		return children;
	}

	protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
		children.add(child);
		return child;
	}

	protected void method_25426() {
	}

	protected void method_48640() {
	}

	public void method_25393() {
	}

	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		for (class_364 child : children) {
			if (child instanceof class_4068 drawable) {
				drawable.method_25394(context, mouseX, mouseY, delta);
			}
		}
	}

	public void method_29638(List<java.nio.file.Path> paths) {
	}
}
