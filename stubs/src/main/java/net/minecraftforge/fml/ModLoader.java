// Stand-in for Forge's mod loading on a client: reads the mod id from META-INF/mods.toml, finds the
// classes beside it, constructs the @Mod class of that id, registers the client's
// @Mod.EventBusSubscriber classes of that mod on their bus, then posts RegisterKeyMappingsEvent and
// FMLClientSetupEvent on the mod bus and runs the queued setup work.
package net.minecraftforge.fml;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Loads only the one mod named by the first modId in mods.toml, and only from a class folder, then
 * posts just key mappings and client setup on the mod bus, where Forge loads every mod, from jars
 * too, through its full lifecycle.
 */
public final class ModLoader {
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");

    private ModLoader() {
    }

    public static void load() throws IOException, URISyntaxException, ReflectiveOperationException {
        URL manifest = ModLoader.class.getClassLoader().getResource("META-INF/mods.toml");
        if (manifest == null) {
            throw new IOException("META-INF/mods.toml is not on the class path");
        }
        Matcher modId = MOD_ID.matcher(new String(manifest.openStream().readAllBytes()));
        if (!modId.find()) {
            throw new IOException("mods.toml names no modId");
        }
        String id = modId.group(1);
        ModList.get().add(id);

        Path root = Path.of(manifest.toURI()).getParent().getParent();
        List<Class<?>> classes;
        try (Stream<Path> files = Files.walk(root)) {
            classes = files.filter(file -> file.toString().endsWith(".class")).map(file -> root.relativize(file).toString())
                    .map(name -> name.substring(0, name.length() - ".class".length()).replace('/', '.'))
                    .map(ModLoader::load).toList();
        }
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(id)) {
                type.getConstructor().newInstance();
            }
        }
        EventBus modBus = new EventBus();
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            // An empty modid never matches here, whereas Forge takes it as the subscriber's own
            // mod.
            if (subscriber != null && subscriber.modid().equals(id) && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
            }
        }
        modBus.post(new RegisterKeyMappingsEvent());
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        modBus.post(setup);
        setup.runQueuedWork();
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, false, ModLoader.class.getClassLoader());
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
