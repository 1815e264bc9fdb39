package net.fabricmc.fabric.impl.networking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Stand-in for the connection between the server and this JVM's one client: the client's payload receivers, and
 * the server player it plays as once joined. Other players have a client without the mod. Not Fabric's code.
 */
public final class LocalClient {
    private static final Map<CustomPacketPayload.Type<?>, ClientPlayNetworking.PlayPayloadHandler<?>> RECEIVERS =
            new ConcurrentHashMap<>();
    private static final ClientPlayNetworking.Context CONTEXT = new ClientPlayNetworking.Context() {};
    private static volatile @Nullable ServerPlayer player;

    private LocalClient() {}

    /** Connects this client to the server as that player, in place of any earlier one. */
    public static void join(ServerPlayer joined) {
        player = joined;
    }

    /** Disconnects this client; no player receives through it any more. */
    public static void leave() {
        player = null;
    }

    /** The player this client plays as, or null when not joined. */
    public static @Nullable ServerPlayer player() {
        return player;
    }

    /** Adds a receiver; false when the type already has one. */
    public static boolean addReceiver(CustomPacketPayload.Type<?> type, ClientPlayNetworking.PlayPayloadHandler<?> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Whether that player is this client's, and the client receives that type. */
    public static boolean canReceive(ServerPlayer target, CustomPacketPayload.Type<?> type) {
        return target == player && RECEIVERS.containsKey(type);
    }

    /** Hands a decoded payload to the receiver of its type. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(CustomPacketPayload.Type<T> type, T payload) {
        var handler = (ClientPlayNetworking.PlayPayloadHandler<T>) RECEIVERS.get(type);
        if (handler == null) throw new IllegalStateException("The client has no receiver for " + type.id());
        handler.receive(payload, CONTEXT);
    }
}
