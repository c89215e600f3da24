// Stand-in for the game (Minecraft 1.21.11), not the real class: the held item renderer. Its own drawing is a line
// that says the game drew the item.
package net.minecraft;

public class class_759 {
	public void method_3233(class_1309 entity, class_1799 stack, class_811 displayContext, class_4587 matrices, class_11659 queue, int light) {
		System.out.println("[game] the game draws " + class_7923.field_41178.method_10221(stack.method_7909()) + " itself (" + displayContext.displayName() + ")");
	}
}
