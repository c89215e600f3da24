/*
 * Records camera pitch and yaw at the end of method_74926, then at the start of method_62302 asks
 * BedrockSkyRenderer to draw the sky with them, cancelling the original when it does. require = 0
 * lets either hook fail to apply without stopping the game. The sky uses the angles from the last
 * capture, which are zero before any capture has happened.
 */
package dev.obvero.btl.mixin;

import dev.obvero.btl.BedrockSkyRenderer;

import net.minecraft.class_12076;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_9975;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_9975.class)
public abstract class SkyRenderingMixin {
	@Unique private float btl$skyPitch;
	@Unique private float btl$skyYaw;

	@Inject(method = "method_74926", at = @At("TAIL"), require = 0)
	private void btl$captureCamera(class_638 world, float tickProgress, class_4184 camera, class_12076 state, CallbackInfo ci) {
		this.btl$skyPitch = camera.method_19329();
		this.btl$skyYaw = camera.method_19330();
	}

	@Inject(method = "method_62302", at = @At("HEAD"), cancellable = true, require = 0)
	private void btl$renderBedrockSky(int color, CallbackInfo ci) {
		if (BedrockSkyRenderer.render(this.btl$skyPitch, this.btl$skyYaw)) {
			ci.cancel();
		}
	}
}
