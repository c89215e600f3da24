// Stand-in for Fabric Loader, not the real one: Mixin's global properties, kept in a map.
package standin.loader;

import java.util.HashMap;
import java.util.Map;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

public final class GlobalProperties implements IGlobalPropertyService {
	private final Map<String, Object> values = new HashMap<>();

	@Override
	public IPropertyKey resolveKey(String name) {
		return new Key(name);
	}

	@Override
	public synchronized <T> T getProperty(IPropertyKey key) {
		return getProperty(key, null);
	}

	@Override
	public synchronized void setProperty(IPropertyKey key, Object value) {
		values.put(((Key) key).name(), value);
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized <T> T getProperty(IPropertyKey key, T fallback) {
		return (T) values.getOrDefault(((Key) key).name(), fallback);
	}

	@Override
	public synchronized String getPropertyString(IPropertyKey key, String fallback) {
		Object value = values.get(((Key) key).name());
		return value == null ? fallback : value.toString();
	}

	private record Key(String name) implements IPropertyKey {
	}
}
