// Stand-in for the Hytale server's UI command builder: the page changes sent to the client.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.ArrayList;
import java.util.List;

public class UICommandBuilder {

    /** One change: kind is "append", "set" or "clear"; document is the appended .ui path. */
    public record Command(String kind, String selector, String document, Object value) {
    }

    private final List<Command> commands = new ArrayList<>();

    public void append(String document) {
        commands.add(new Command("append", null, document, null));
    }

    public void append(String selector, String document) {
        commands.add(new Command("append", selector, document, null));
    }

    public void clear(String selector) {
        commands.add(new Command("clear", selector, null, null));
    }

    public void set(String selector, String value) {
        commands.add(new Command("set", selector, null, value));
    }

    public void set(String selector, boolean value) {
        commands.add(new Command("set", selector, null, value));
    }

    public List<Command> getCommands() {
        return commands;
    }
}
