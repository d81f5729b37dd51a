// Stand-in for Fabric Loader: reads fabric.mod.json from the class path, creates and runs its main
// then client entrypoints, and reads each mixin config it lists.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.MixinInjector;
import net.minecraftforge.fml.loading.FMLPaths;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** config/ under the game directory. */
    public Path getConfigDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    /** Starts the mod as the loader does for a client. */
    public static void launch() throws ReflectiveOperationException, IOException {
        JsonObject mod = readJson("fabric.mod.json");
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        // A missing main or client array throws here and entries must be class names, whereas
        // Fabric Loader allows absent keys and adapter objects.
        for (JsonElement name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) create(name.getAsString())).onInitialize();
        }
        for (JsonElement name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(name.getAsString())).onInitializeClient();
        }
        // Mixins are registered only after every entrypoint has run, whereas Fabric applies them
        // as classes load.
        for (JsonElement configName : mod.getAsJsonArray("mixins")) {
            JsonObject config = readJson(configName.getAsString());
            String mixinPackage = config.get("package").getAsString();
            for (String side : new String[]{"mixins", "client"}) {
                if (config.has(side)) {
                    for (JsonElement mixin : config.getAsJsonArray(side)) {
                        MixinInjector.register(mixinPackage + "." + mixin.getAsString());
                    }
                }
            }
        }
    }

    private static Object create(String className) throws ReflectiveOperationException {
        return Class.forName(className).getConstructor().newInstance();
    }

    private static JsonObject readJson(String resource) throws IOException {
        try (InputStream input = FabricLoader.class.getClassLoader().getResourceAsStream(resource)) {
            if (input == null) {
                throw new IOException("Not on the class path: " + resource);
            }
            return JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
