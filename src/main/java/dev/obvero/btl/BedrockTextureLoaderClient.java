/*
 * Client entrypoint that converts Bedrock packs once at startup, then starts the converter's
 * watchers with the shared mod logger.
 */
package dev.obvero.btl;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BedrockTextureLoaderClient implements ClientModInitializer {
	public static final String MOD_ID = "bedrocktextureloader";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitializeClient() {
		BedrockPackConverter.convertAll(LOGGER);
		BedrockPackConverter.startWatchers(LOGGER);
	}
}
