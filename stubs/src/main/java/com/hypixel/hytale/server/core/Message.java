// Stand-in for the Hytale server's chat message: its text is what the console shows.
package com.hypixel.hytale.server.core;

import java.awt.Color;

public final class Message {

    private final String text;

    private Message(String text) {
        this.text = text;
    }

    public static Message raw(String text) {
        return new Message(text);
    }

    public Message color(Color color) {
        return this;
    }

    public Message bold(boolean bold) {
        return this;
    }

    @Override
    public String toString() {
        return text;
    }
}
