// Stand-in for the Hytale client's copy of an open custom page. It loads the .ui documents the
// page appends from the classpath under Common/UI/Custom/, keeps their elements by id, and
// refuses, as the client does, a set or binding on an element they do not declare. Each value
// set is shown on the console.
package com.hypixel.hytale.server.core.ui;

import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClientPage {

    private static final Pattern HEADER = Pattern.compile("(\\w+)\\s*(?:#(\\w+))?\\s*$");
    private static final Pattern PART = Pattern.compile("#(\\w+)(?:\\[(\\d+)])?");

    /** One element of a document: its type, its id (or null) and its children. */
    private record Element(String type, String id, List<Element> children) {
    }

    private final PacketHandler client;
    private final Element root = new Element("Page", null, new ArrayList<>());
    private final Map<String, EventData> bindings = new HashMap<>();

    public ClientPage(PacketHandler client) {
        this.client = client;
    }

    public void apply(UICommandBuilder commands, UIEventBuilder events) {
        for (UICommandBuilder.Command command : commands.getCommands()) {
            switch (command.kind()) {
                case "append" -> find(command.selector()).children().addAll(load(command.document()));
                case "clear" -> find(command.selector()).children().clear();
                default -> {
                    String selector = command.selector();
                    int dot = selector.indexOf('.', selector.lastIndexOf('#'));
                    find(selector.substring(0, dot));
                    client.write("ui " + selector + " = " + command.value());
                }
            }
        }
        for (UIEventBuilder.Binding binding : events.getBindings()) {
            find(binding.selector());
            bindings.put(binding.selector(), binding.data());
        }
    }

    /** The data bound to the element, as the client sends it when the element is clicked. */
    public EventData bindingAt(String selector) {
        EventData data = bindings.get(selector);
        if (data == null) {
            throw new IllegalArgumentException("Nothing is bound to " + selector);
        }
        return data;
    }

    private Element find(String selector) {
        Element current = root;
        if (selector == null) {
            return current;
        }
        for (String part : selector.trim().split("\\s+")) {
            Matcher matcher = PART.matcher(part);
            Element found = matcher.matches() ? descendant(current, matcher.group(1)) : null;
            if (found != null && matcher.group(2) != null) {
                int index = Integer.parseInt(matcher.group(2));
                found = index < found.children().size() ? found.children().get(index) : null;
            }
            if (found == null) {
                throw new IllegalStateException("UI element not found: " + selector);
            }
            current = found;
        }
        return current;
    }

    private static Element descendant(Element parent, String id) {
        for (Element child : parent.children()) {
            Element found = id.equals(child.id()) ? child : descendant(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Reads the elements of a document: each "Type #Id {" or "Type {" opens one, "}" closes it. */
    private static List<Element> load(String path) {
        String text;
        try (InputStream in = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream("Common/UI/Custom/" + path)) {
            if (in == null) {
                throw new IllegalStateException("UI document not found: " + path);
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("UI document unreadable: " + path, e);
        }
        text = text.replaceAll("//[^\n]*", "").replaceAll("\"(\\\\.|[^\"\\\\])*\"", "\"\"");
        Element top = new Element("Document", null, new ArrayList<>());
        Deque<Element> open = new ArrayDeque<>();
        open.push(top);
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') {
                Matcher matcher = HEADER.matcher(text.substring(start, i));
                if (!matcher.find()) {
                    throw new IllegalStateException("Bad element in " + path + " at " + i);
                }
                Element element = new Element(matcher.group(1), matcher.group(2), new ArrayList<>());
                open.peek().children().add(element);
                open.push(element);
            } else if (c == '}') {
                open.pop();
            }
            if (c == '{' || c == '}' || c == ';') {
                start = i + 1;
            }
        }
        return top.children();
    }
}
