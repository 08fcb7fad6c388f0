// Stand-in for what the Hytale server hands a plugin's constructor.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public record JavaPluginInit(String name, Path dataDirectory) {
}
