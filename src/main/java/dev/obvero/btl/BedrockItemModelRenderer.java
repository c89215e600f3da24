/*
 * Draws a cached Bedrock model for an item stack, returning false so the caller can render
 * normally when no model applies. On success it pushes the matrix stack, centres and scales for
 * the display context, spins end crystals, and submits the model root to the queue. The texture
 * comes either from its own file or from a sprite in atlas field_64467. It then pops the stack.
 */
package dev.obvero.btl;

import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4722;
import net.minecraft.class_4730;
import net.minecraft.class_7833;
import net.minecraft.class_811;

public final class BedrockItemModelRenderer {
    private BedrockItemModelRenderer() {
    }

    /**
     * Returns false, without touching the matrix stack, for an empty stack, a missing client or
     * method_72703 result, or an item with no cached model. The push and pop below must stay
     * paired.
     */
    public static boolean render(class_1799 stack, class_811 context, class_4587 matrices, class_11659 queue, int light) {
        if (stack.method_7960()) {
            return false;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.method_72703() == null) {
            return false;
        }

        BedrockItemModelCache.BakedItemModel model = BedrockItemModelCache.get(stack);
        if (model == null) {
            return false;
        }

        matrices.method_22903();
        applyDisplayTransform(context, matrices);
        animate(model, context, matrices, client);

        // Entity and armor paths are bound as standalone texture files; any other path is looked
        // up as a sprite in the atlas.
        if (usesEntityTexture(model.texture())) {
            queue.method_73491(
                    model.root(),
                    matrices,
                    class_12249.method_76000(texturePath(model.texture())),
                    light,
                    0,
                    null
            );
        } else {
            class_1058 sprite = client.method_72703().method_73030(new class_4730(class_1059.field_64467, model.texture()));
            queue.method_73491(
                    model.root(),
                    matrices,
                    class_4722.method_29382(),
                    light,
                    0,
                    sprite
            );
        }

        matrices.method_22909();
        return true;
    }

    private static void applyDisplayTransform(class_811 context, class_4587 matrices) {
        // Translating first means the scale below is applied about the shifted point
        // (0.5,0.5,0.5).
        matrices.method_46416(0.5F, 0.5F, 0.5F);

        // The three listed contexts scale by 0.9, contexts where method_29998 is true by 0.75, and
        // all others by 0.8.
        if (context == class_811.field_4317 || context == class_811.field_4318 || context == class_811.field_4319) {
            matrices.method_22905(0.9F, 0.9F, 0.9F);
        } else if (context.method_29998()) {
            matrices.method_22905(0.75F, 0.75F, 0.75F);
        } else {
            matrices.method_22905(0.8F, 0.8F, 0.8F);
        }
    }

    /**
     * Applies only to items whose path is "end_crystal", in any namespace. The angle is world time
     * modulo 24000 times 3 degrees, so time 100 gives 300 degrees; with no world loaded, time is
     * 0.
     */
    private static void animate(BedrockItemModelCache.BakedItemModel model, class_811 context, class_4587 matrices, class_310 client) {
        if (!model.item().method_12832().equals("end_crystal")) {
            return;
        }

        long time = client.field_1687 == null ? 0L : client.field_1687.method_75260();
        float spin = (float) (time % 24000L) * 3.0F;

        if (context == class_811.field_4317) {
            matrices.method_22907(class_7833.field_40714.rotationDegrees(18.0F));
        }
        matrices.method_22907(class_7833.field_40716.rotationDegrees(spin));
    }

    private static boolean usesEntityTexture(class_2960 texture) {
        String path = texture.method_12832();
        return path.startsWith("entity/") || path.startsWith("models/armor/") || path.startsWith("textures/entity/");
    }

    /**
     * Example: entity/end_crystal/end_crystal becomes textures/entity/end_crystal/end_crystal.png;
     * a path already under "textures/" only gets ".png".
     */
    private static class_2960 texturePath(class_2960 texture) {
        String path = texture.method_12832();
        if (path.startsWith("textures/")) {
            return texture.method_48331(".png");
        }
        return texture.method_45138("textures/").method_48331(".png");
    }
}
