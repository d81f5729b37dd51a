/*
 * Common-side entry point whose only startup work is one log line; MOD_ID also names the logger
 * and the identifier namespace used on the client.
 */
package com.miradex.automusic;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AutoMusic implements ModInitializer {
    public static final String MOD_ID = "auto_music";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("Auto Music loaded as a client-side mod");
    }
}
