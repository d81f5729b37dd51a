// Stand-in for the game's Language: English texts read from every assets/*/lang/en_us.json on the
// class path.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Only English is read, from every assets folder on the class path at the first lookup, whereas
 * the game loads the chosen language through its resource packs and reloads it when they change.
 */
public final class Language {
    private static Map<String, String> texts;

    private Language() {
    }

    /** The text for a key, or the key itself when no file holds it. */
    public static synchronized String getOrDefault(String key) {
        if (texts == null) {
            texts = load();
        }
        return texts.getOrDefault(key, key);
    }

    private static Map<String, String> load() {
        Map<String, String> loaded = new HashMap<>();
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(path(roots.nextElement().toURI()))) {
                    for (Path namespace : namespaces) {
                        Path file = namespace.resolve("lang/en_us.json");
                        if (Files.isRegularFile(file)) {
                            loaded.putAll(new Gson().<Map<String, String>>fromJson(Files.readString(file), new TypeToken<Map<String, String>>() {}.getType()));
                        }
                    }
                }
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Unable to read the language files", exception);
        }
        return loaded;
    }

    private static Path path(URI uri) throws IOException {
        if ("jar".equals(uri.getScheme())) {
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException ignored) {
                // Opened by an earlier call.
            }
        }
        return Path.of(uri);
    }
}
