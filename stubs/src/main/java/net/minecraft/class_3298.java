// Stand-in for the game (Minecraft 1.21.11), not the real class: a resource of a pack.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;

public class class_3298 {
	private final String packId;
	private final Opener opener;

	public class_3298(String packId, Opener opener) {
		this.packId = packId;
		this.opener = opener;
	}

	public InputStream method_14482() throws IOException {
		return opener.open();
	}

	public String method_14480() {
		return packId;
	}

	public interface Opener {
		InputStream open() throws IOException;
	}
}
