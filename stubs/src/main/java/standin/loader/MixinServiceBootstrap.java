// Stand-in for Fabric Loader, not the real one: names the stand-in launcher's Mixin service.
package standin.loader;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class MixinServiceBootstrap implements IMixinServiceBootstrap {
	@Override
	public String getName() {
		return "stand-in launcher";
	}

	@Override
	public String getServiceClassName() {
		return MixinService.class.getName();
	}

	@Override
	public void bootstrap() {
	}
}
