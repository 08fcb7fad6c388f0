// Stand-in for the Hytale server's logger: lines go to the server console.
package com.hypixel.hytale.server.core.logger;

import com.hypixel.hytale.server.core.HytaleServer;

import java.util.logging.Level;

public class HytaleLogger {

    private final String name;

    public HytaleLogger(String name) {
        this.name = name;
    }

    public Api at(Level level) {
        return message -> HytaleServer.print("[" + level.getName() + "] [" + name + "] " + message);
    }

    @FunctionalInterface
    public interface Api {
        void log(String message);
    }
}
