/*
 * Adds two reload buttons and an import status line with a moving bar to the pack screen, and
 * sends dropped Bedrock archives to BedrockPackConverter. Every import or reload goes through
 * btl$runImport, which runs the task on a daemon thread. btl$importing stops a second task from
 * starting, and btl$status carries the outcome back to rendering. The buttons are repositioned
 * after init and after method_48640.
 */
package dev.obvero.btl.mixin;

import dev.obvero.btl.BedrockPackConverter;
import dev.obvero.btl.BedrockTextureLoaderClient;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_521;
import net.minecraft.class_5375;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_5375.class)
public abstract class PackScreenMixin extends class_437 {
	@Shadow @Final private Path field_25474;
	@Shadow private class_521 field_25472;
	@Shadow private class_521 field_25473;
	@Shadow private long field_25788;

	/**
	 * volatile because the import thread writes these while the screen's tick and render read
	 * them.
	 */
	@Unique private volatile boolean btl$importing;
	@Unique private volatile String btl$status = "";
	@Unique private int btl$progressTicks;
	@Unique private class_4185 btl$reloadAllButton;
	@Unique private class_4185 btl$reloadSelectedButton;

	protected PackScreenMixin(class_2561 title) {
		super(title);
	}

	@Inject(method = "method_25426", at = @At("TAIL"))
	private void btl$addButtons(CallbackInfo ci) {
		btl$reloadAllButton = class_4185.method_46430(class_2561.method_43470("Reload Bedrock Packs"), button -> {
			btl$runImport("Reloading Bedrock Packs", () -> BedrockPackConverter.reconvertAll(BedrockTextureLoaderClient.LOGGER));
		}).method_46437(150, 20).method_46431();
		btl$reloadSelectedButton = class_4185.method_46430(class_2561.method_43470("Reload Selected BTL"), button -> {
			btl$reloadSelected();
		}).method_46437(145, 20).method_46431();
		this.method_37063(btl$reloadAllButton);
		this.method_37063(btl$reloadSelectedButton);
		btl$positionButtons();
	}

	@Inject(method = "method_48640", at = @At("TAIL"))
	private void btl$positionButtonsAfterRefresh(CallbackInfo ci) {
		btl$positionButtons();
	}

	@Inject(method = "method_25393", at = @At("TAIL"))
	private void btl$tickStatus(CallbackInfo ci) {
		if (btl$importing) {
			btl$progressTicks++;
		}
	}

	@Inject(method = "method_25394", at = @At("TAIL"))
	private void btl$renderImportStatus(class_332 context, int mouseX, int mouseY, float deltaTicks, CallbackInfo ci) {
		if (!btl$importing && btl$status.isBlank()) {
			return;
		}

		// The dot count cycles 0 to 3 every 15 ticks; at 47 ticks it shows three dots.
		String text = btl$importing ? "Importing Bedrock Pack" + ".".repeat((btl$progressTicks / 15) % 4) : btl$status;
		int y = this.field_22790 - 54;
		context.method_27534(this.field_22793, class_2561.method_43470(text), this.field_22789 / 2, y, btl$importing ? 0xFFFFFF55 : 0xFF55FF55);

		if (btl$importing) {
			int barWidth = 180;
			int x = this.field_22789 / 2 - barWidth / 2;
			// fill stays in 32..179, and the lit segment spans the 32 pixels ending at fill. At 10
			// ticks fill is 62, so pixels 30..62 are lit before the segment wraps.
			int fill = 32 + ((btl$progressTicks * 3) % (barWidth - 32));
			context.method_25294(x, y + 12, x + barWidth, y + 16, 0xAA202020);
			context.method_25294(x + fill - 32, y + 12, x + fill, y + 16, 0xFF55FF55);
		}
	}

	@Inject(method = "method_29638", at = @At("HEAD"), cancellable = true)
	private void btl$importDroppedBedrockPacks(List<Path> paths, CallbackInfo ci) {
		List<Path> bedrock = paths.stream().filter(BedrockPackConverter::isBedrockArchive).toList();
		if (bedrock.isEmpty()) {
			return;
		}

		List<Path> javaPacks = paths.stream().filter(path -> !BedrockPackConverter.isBedrockArchive(path)).toList();
		// Once any Bedrock archive is present, the whole drop is cancelled. Java packs are passed
		// back to method_29638 on the client thread after conversion, where this hook finds no
		// Bedrock archive and lets them through.
		ci.cancel();
		btl$runImport("Importing Bedrock Pack", () -> {
			for (Path path : bedrock) {
				BedrockPackConverter.convertForDrop(path, field_25474, BedrockTextureLoaderClient.LOGGER);
			}
			if (!javaPacks.isEmpty() && this.field_22787 != null) {
				this.field_22787.execute(() -> ((class_5375) (Object) this).method_29638(javaPacks));
			}
		});
	}

	@ModifyVariable(method = "method_29638", at = @At("HEAD"), argsOnly = true)
	private List<Path> btl$convertDroppedPacks(List<Path> paths) {
		return paths;
	}

	@Unique
	private void btl$positionButtons() {
		if (btl$reloadAllButton == null || btl$reloadSelectedButton == null) {
			return;
		}

		// Both buttons sit 28 pixels above the bottom edge, one 240 pixels left of center and the
		// other 90 pixels right of it.
		int y = this.field_22790 - 28;
		btl$reloadAllButton.method_48229(this.field_22789 / 2 - 240, y);
		btl$reloadSelectedButton.method_48229(this.field_22789 / 2 + 90, y);
	}

	@Unique
	private void btl$reloadSelected() {
		String selected = btl$selectedPackId();
		if (selected == null || selected.isBlank()) {
			btl$status = "No Bedrock pack selected";
			return;
		}

		btl$runImport("Reloading Bedrock Pack", () -> {
			if (!BedrockPackConverter.reconvertConverted(selected, BedrockTextureLoaderClient.LOGGER)) {
				// This message differs from the task's starting status, so btl$runImport keeps it
				// instead of reporting success.
				btl$status = "Selected pack is not a Bedrock source";
			}
		});
	}

	@Unique
	private String btl$selectedPackId() {
		// The selection in field_25473 is preferred, with field_25472 as the fallback, and the
		// chosen entry's method_48279 value is used as the pack id.
		class_521.class_11778 selected = this.field_25473 == null ? null
				: (class_521.class_11778) (Object) this.field_25473.method_25334();
		if (selected == null && this.field_25472 != null) {
			selected = (class_521.class_11778) (Object) this.field_25472.method_25334();
		}
		return selected == null ? null : selected.method_48279();
	}

	@Unique
	private void btl$runImport(String status, Runnable task) {
		// A request made while another task is running is dropped without changing the status.
		if (btl$importing) {
			return;
		}

		btl$importing = true;
		btl$status = status;
		btl$progressTicks = 0;

		Thread thread = new Thread(() -> {
			try {
				task.run();
				// Keep a status message the task set itself
				if (status.equals(btl$status)) {
					btl$status = "Converted Bedrock Pack";
				}
			} catch (Exception exception) {
				btl$status = "Bedrock import failed";
				BedrockTextureLoaderClient.LOGGER.warn("BTL import task failed", exception);
			} finally {
				btl$importing = false;
				if (this.field_22787 != null) {
					// Runs on the client thread through execute, whether the task succeeded or
					// threw.
					this.field_22787.execute(() -> this.field_25788 = 2L);
				}
			}
		}, "BTL-PackImport");
		thread.setDaemon(true);
		thread.start();
	}
}
