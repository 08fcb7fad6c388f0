// Stand-in for the Hytale server's translations: Server/Languages/<lang>/<file>.lang on the
// classpath and in the server folder, each "key = text" line kept as "<file>.key".
package com.hypixel.hytale.server.core.modules.i18n;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class I18nModule {

    private static volatile I18nModule instance;

    private final Map<String, Map<String, String>> messages = new ConcurrentHashMap<>();

    public I18nModule(Path serverDirectory) {
        try {
            for (URL url : Collections.list(getClass().getClassLoader().getResources("Server/Languages"))) {
                if (url.getProtocol().equals("jar")) {
                    try (FileSystem jar = FileSystems.newFileSystem(url.toURI(), Map.of())) {
                        read(jar.getPath("Server/Languages"));
                    }
                } else {
                    read(Path.of(url.toURI()));
                }
            }
            read(serverDirectory.resolve("Server/Languages"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        instance = this;
    }

    public static I18nModule get() {
        return instance;
    }

    public String getMessage(String language, String key) {
        return messages.getOrDefault(language, Map.of()).get(key);
    }

    private void read(Path languages) throws IOException {
        if (!Files.isDirectory(languages)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(languages, 2)) {
            files = walk.filter(file -> file.toString().endsWith(".lang")).toList();
        }
        for (Path file : files) {
            String prefix = file.getFileName().toString().replace(".lang", "") + ".";
            Map<String, String> language = messages.computeIfAbsent(file.getParent().getFileName().toString(),
                    name -> new ConcurrentHashMap<>());
            for (String line : Files.readAllLines(file)) {
                int equals = line.indexOf('=');
                if (equals > 0 && !line.startsWith("#")) {
                    language.put(prefix + line.substring(0, equals).trim(), line.substring(equals + 1).trim());
                }
            }
        }
    }
}
