// Stand-in for Fabric Loader, not the real one: loads the game's and the mod's classes with
// their bytes passed through the mixin transformer; everything else comes from the parent.
package standin.loader;

import java.io.IOException;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class GameClassLoader extends ClassLoader {
	static {
		registerAsParallelCapable();
	}

	private final IMixinTransformer transformer;

	GameClassLoader(ClassLoader parent, IMixinTransformer transformer) {
		super(parent);
		this.transformer = transformer;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (!name.startsWith("net.minecraft.") && !name.startsWith("dev.obvero.")) {
			return super.loadClass(name, resolve);
		}
		synchronized (getClassLoadingLock(name)) {
			Class<?> loaded = findLoadedClass(name);
			if (loaded == null) {
				byte[] bytes;
				try {
					bytes = Launcher.classBytes(name);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
				if (bytes == null) {
					throw new ClassNotFoundException(name);
				}
				bytes = transformer.transformClassBytes(name, name, bytes);
				loaded = defineClass(name, bytes, 0, bytes.length);
			}
			if (resolve) {
				resolveClass(loaded);
			}
			return loaded;
		}
	}
}
