package com.fenrinia.util;

import com.fenrinia.Main;

import java.util.logging.Level;

/**
 * Plugin log lines with {@link String#format} patterns, written through the plugin's logger.
 * Nothing is written while the plugin is not loaded.
 */
public final class JobsLogger {

    private JobsLogger() {}

    public static void info(String pattern, Object... args) {
        log(Level.INFO, pattern, args);
    }

    public static void warn(String pattern, Object... args) {
        log(Level.WARNING, pattern, args);
    }

    public static void debug(String pattern, Object... args) {
        log(Level.FINE, pattern, args);
    }

    private static void log(Level level, String pattern, Object... args) {
        Main plugin = Main.getInstance();
        if (plugin != null) {
            plugin.getLogger().at(level).log(String.format(pattern, args));
        }
    }
}
