// Stand-in for the game (Minecraft 1.21.11), not the real class: the ordered render command queue.
package net.minecraft;

public interface class_11659 {
	void method_73491(class_630 part, class_4587 matrices, class_1921 layer, int light, int overlay, class_1058 sprite);
}
