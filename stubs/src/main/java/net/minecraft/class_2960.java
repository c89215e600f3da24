// Stand-in for the game (Minecraft 1.21.11), not the real class: an identifier, "namespace:path".
package net.minecraft;

public final class class_2960 implements Comparable<class_2960> {
	private final String namespace;
	private final String path;

	private class_2960(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	public static class_2960 method_60655(String namespace, String path) {
		class_2960 id = valid(namespace, path) ? new class_2960(namespace, path) : null;
		if (id == null) {
			throw new IllegalArgumentException("Invalid identifier " + namespace + ":" + path);
		}
		return id;
	}

	public static class_2960 method_60656(String path) {
		return method_60655("minecraft", path);
	}

	/** Null when the text is not a valid identifier; without a colon the namespace is minecraft. */
	public static class_2960 method_12829(String id) {
		if (id == null) {
			return null;
		}
		int colon = id.indexOf(':');
		String namespace = colon >= 0 ? id.substring(0, colon) : "minecraft";
		String path = colon >= 0 ? id.substring(colon + 1) : id;
		if (namespace.isEmpty()) {
			namespace = "minecraft";
		}
		return valid(namespace, path) ? new class_2960(namespace, path) : null;
	}

	private static boolean valid(String namespace, String path) {
		return namespace.matches("[a-z0-9_.-]+") && path.matches("[a-z0-9/._-]+");
	}

	public String method_12836() {
		return namespace;
	}

	public String method_12832() {
		return path;
	}

	public class_2960 method_48331(String suffix) {
		return method_60655(namespace, path + suffix);
	}

	public class_2960 method_45138(String prefix) {
		return method_60655(namespace, prefix + path);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	/**
	 * This orders by the whole "namespace:path" text, unlike the game, whose identifiers compare
	 * by path first and by namespace only on a tie.
	 */
	@Override
	public int compareTo(class_2960 other) {
		return toString().compareTo(other.toString());
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
