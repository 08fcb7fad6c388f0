// Stand-in for the Hytale server's connected player: identity, position, language,
// permissions, connection and the player's entity.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;

public class PlayerRef implements CommandSender {

    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>();

    private final UUID uuid;
    private final String username;
    private final PacketHandler packetHandler;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private volatile Vector3d position = new Vector3d();
    private volatile String language = "";
    private volatile Ref<EntityStore> reference;

    public PlayerRef(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
        this.packetHandler = new PacketHandler(username);
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public Transform getTransform() {
        return new Transform(new Vector3d(position));
    }

    public void setPosition(Vector3d position) {
        this.position = position;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /** The permissions the player holds; the console adds to them. */
    public Set<String> getPermissions() {
        return permissions;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    public void setReference(Ref<EntityStore> reference) {
        this.reference = reference;
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    @Override
    public void sendMessage(Message message) {
        packetHandler.write(message.toString());
    }
}
