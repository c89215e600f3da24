/*
 * Hooks the start of class_759's method_3233 so that BedrockItemModelRenderer can draw the stack
 * first. When it reports success, the original rendering is cancelled; otherwise the original code
 * runs unchanged.
 */
package dev.obvero.btl.mixin;

import dev.obvero.btl.BedrockItemModelRenderer;

import net.minecraft.class_11659;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_759;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_759.class)
public abstract class HeldItemRendererMixin {
	@Inject(method = "method_3233", at = @At("HEAD"), cancellable = true)
	private void btl$renderBedrockItemModel(class_1309 entity, class_1799 stack, class_811 displayContext, class_4587 matrices, class_11659 queue, int light, CallbackInfo ci) {
		if (BedrockItemModelRenderer.render(stack, displayContext, matrices, queue, light)) {
			ci.cancel();
		}
	}
}
