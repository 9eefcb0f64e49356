package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Fabric Loader: the config folder, which the host sets, and the entrypoints that
 * each fabric.mod.json on the class path names.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path configDir = Path.of("config");

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return configDir;
    }

    /** Host: where the game keeps its config files. */
    public void setConfigDir(Path configDir) {
        this.configDir = configDir;
    }

    /** Creates the classes that the mods' metadata lists under the key, in class-path order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        try {
            for (URL metadata : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                JsonObject mod;
                try (Reader reader = new InputStreamReader(metadata.openStream(), StandardCharsets.UTF_8)) {
                    mod = JsonParser.parseReader(reader).getAsJsonObject();
                }
                JsonObject declared = mod.getAsJsonObject("entrypoints");
                if (declared == null || !declared.has(key)) {
                    continue;
                }
                for (JsonElement name : declared.getAsJsonArray(key)) {
                    // Only class names work here; Fabric's adapter also takes Class::field and
                    // Class::method forms.
                    entrypoints.add(type.cast(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()));
                }
            }
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not create the '" + key + "' entrypoints", exception);
        }
        return entrypoints;
    }
}
