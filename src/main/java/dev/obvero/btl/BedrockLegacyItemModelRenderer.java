/*
 * Draws a cached baked model for an item stack in place of the normal item path, and returns
 * whether it drew anything so the caller can skip its own rendering. It looks up the model in
 * BedrockItemModelCache and uses reflection to get an entity-cutout render layer for the model's
 * texture and the vertex buffer for that layer. It then draws the model root inside a pushed and
 * popped matrix. The two reflected methods are cached in static fields after their first lookup.
 */
package dev.obvero.btl;

import java.lang.reflect.Method;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;

public final class BedrockLegacyItemModelRenderer {
	private static Method renderLayerMethod;
	private static Method getBufferMethod;

	private BedrockLegacyItemModelRenderer() {
	}

	public static boolean render(class_1799 stack, Object displayContext, class_4587 matrices, Object vertexConsumers, int light) {
		if (stack.method_7960()) {
			return false;
		}

		BedrockItemModelCache.BakedItemModel model = BedrockItemModelCache.get(stack);
		if (model == null) {
			return false;
		}

		try {
			Object renderLayer = entityCutout(texturePath(model.texture()));
			class_4588 vertices = (class_4588) getBuffer(vertexConsumers, renderLayer);
			matrices.method_22903();
			matrices.method_46416(0.5F, 0.5F, 0.5F);
			matrices.method_22905(0.8F, 0.8F, 0.8F);
			model.root().method_22698(matrices, vertices, light, 0);
			matrices.method_22909();
			return true;
		} catch (Exception exception) {
			BedrockTextureLoaderClient.LOGGER.debug("BTL failed to render legacy Bedrock item model", exception);
			return false;
		}
	}

	private static Object entityCutout(class_2960 texture) throws Exception {
		if (renderLayerMethod == null) {
			// Newer versions expose the factory on RenderLayers, older ones on RenderLayer
			try {
				renderLayerMethod = Class.forName("net.minecraft.client.render.RenderLayers")
						.getMethod("entityCutout", class_2960.class);
			} catch (ReflectiveOperationException ignored) {
				renderLayerMethod = Class.forName("net.minecraft.client.render.RenderLayer")
						.getMethod("getEntityCutout", class_2960.class);
			}
		}
		return renderLayerMethod.invoke(null, texture);
	}

	private static Object getBuffer(Object vertexConsumers, Object renderLayer) throws Exception {
		// The method is looked up again whenever the cached one's declaring class does not accept
		// the object passed in, so a different consumer-provider class still finds its own
		// getBuffer.
		if (getBufferMethod == null || !getBufferMethod.getDeclaringClass().isInstance(vertexConsumers)) {
			getBufferMethod = vertexConsumers.getClass()
					.getMethod("getBuffer", Class.forName("net.minecraft.client.render.RenderLayer"));
		}
		return getBufferMethod.invoke(vertexConsumers, renderLayer);
	}

	/**
	 * Turns a texture id into a full texture path: "item/sword" becomes "textures/item/sword.png",
	 * and "textures/item/sword" only gains ".png".
	 */
	private static class_2960 texturePath(class_2960 texture) {
		String path = texture.method_12832();
		if (path.startsWith("textures/")) {
			return texture.method_48331(".png");
		}
		return texture.method_45138("textures/").method_48331(".png");
	}
}
