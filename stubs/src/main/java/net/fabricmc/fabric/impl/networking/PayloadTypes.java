/*
 * Keeps one codec per payload type in a concurrent map; registering a type twice throws, and codec
 * gives null for an unregistered type.
 */
package net.fabricmc.fabric.impl.networking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Stand-in for Fabric API's payload registry: keeps each registered type with its codec. Not Fabric's code. */
public final class PayloadTypes implements PayloadTypeRegistry<FriendlyByteBuf> {
    public static final PayloadTypes PLAY_S2C = new PayloadTypes();

    private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super FriendlyByteBuf, ?>> codecs =
            new ConcurrentHashMap<>();

    private PayloadTypes() {}

    @Override
    public <T extends CustomPacketPayload> void register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type, codec) != null) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered");
        }
    }

    /** The codec of a registered type, or null. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> StreamCodec<? super FriendlyByteBuf, T> codec(
            CustomPacketPayload.Type<T> type) {
        return (StreamCodec<? super FriendlyByteBuf, T>) codecs.get(type);
    }
}
