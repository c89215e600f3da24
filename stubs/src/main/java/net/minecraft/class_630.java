// Stand-in for the game (Minecraft 1.21.11), not the real class: a model part: cuboids and named children, placed
// by an origin and angles. It draws nothing; its fields show what was built.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class class_630 {
	public final List<class_628> cuboids;
	public final Map<String, class_630> children;
	public float originX;
	public float originY;
	public float originZ;
	public float pitch;
	public float yaw;
	public float roll;
	public boolean field_3665 = true;

	public class_630(List<class_628> cuboids, Map<String, class_630> children) {
		this.cuboids = cuboids;
		this.children = children;
	}

	public void method_2851(float x, float y, float z) {
		originX = x;
		originY = y;
		originZ = z;
	}

	public void method_33425(float pitch, float yaw, float roll) {
		this.pitch = pitch;
		this.yaw = yaw;
		this.roll = roll;
	}

	public void method_22698(class_4587 matrices, class_4588 vertices, int light, int overlay) {
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("part[" + cuboids.size() + " cuboids" + (field_3665 ? "" : ", hidden"));
		children.forEach((name, child) -> text.append(", ").append(name).append('=').append(child));
		return text.append(']').toString();
	}

	/**
	 * A box with its faces in the order down, up, west, north, east, south (those in the set).
	 * Face texture coordinates follow the box layout: up and down in the top row, then east,
	 * north, west and south in the row below, corners in the order (max u, min v), (min u,
	 * min v), (min u, max v), (max u, max v), as fractions of the texture.
	 */
	public static class class_628 {
		public final float minX;
		public final float minY;
		public final float minZ;
		public final float maxX;
		public final float maxY;
		public final float maxZ;
		public final class_593[] field_3649;

		public class_628(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ, float extraX, float extraY,
				float extraZ, boolean mirror, float textureWidth, float textureHeight, Set<class_2350> directions) {
			minX = x - extraX;
			minY = y - extraY;
			minZ = z - extraZ;
			maxX = x + sizeX + extraX;
			maxY = y + sizeY + extraY;
			maxZ = z + sizeZ + extraZ;
			float[][] layout = {
					{u + sizeZ + sizeX, v, sizeX, sizeZ},
					{u + sizeZ, v, sizeX, sizeZ},
					{u + sizeZ + sizeX, v + sizeZ, sizeZ, sizeY},
					{u + sizeZ, v + sizeZ, sizeX, sizeY},
					{u, v + sizeZ, sizeZ, sizeY},
					{u + 2 * sizeZ + sizeX, v + sizeZ, sizeX, sizeY}
			};
			class_2350[] order = {class_2350.field_11033, class_2350.field_11036, class_2350.field_11039, class_2350.field_11043, class_2350.field_11034, class_2350.field_11035};
			List<class_593> faces = new ArrayList<>();
			for (int i = 0; i < order.length; i++) {
				if (directions.contains(order[i])) {
					float[] box = layout[i];
					float minU = box[0] / textureWidth;
					float maxU = (box[0] + box[2]) / textureWidth;
					float minV = box[1] / textureHeight;
					float maxV = (box[1] + box[3]) / textureHeight;
					if (mirror) {
						float swap = minU;
						minU = maxU;
						maxU = swap;
					}
					faces.add(new class_593(new class_618[]{
							new class_618(maxU, minV), new class_618(minU, minV), new class_618(minU, maxV), new class_618(maxU, maxV)
					}, order[i]));
				}
			}
			field_3649 = faces.toArray(class_593[]::new);
		}
	}

	public record class_593(class_618[] comp_3184, class_2350 direction) {
	}

	/** A corner's texture coordinates; the stand-in keeps no position, as nothing is drawn. */
	public record class_618(float u, float v) {
		public class_618 method_2837(float u, float v) {
			return new class_618(u, v);
		}
	}
}
