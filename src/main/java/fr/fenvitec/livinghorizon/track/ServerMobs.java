package fr.fenvitec.livinghorizon.track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Asks the integrated server where tracked mobs are standing, and which of them
 * are gone.
 * <p>
 * One request is pending at a time; {@link #idle()} tells whether another may be sent.
 */
final class ServerMobs {
    /** Ticks between two asks, about a quarter of a second. */
    static final int EVERY = 5;

    private @Nullable CompletableFuture<Answer> asking;

    /**
     * The client's last known spot for a mob, and whether it was simulated there; a missing mob is
     * counted gone only when that spot is simulated.
     */
    record Asked(UUID id, double x, double y, double z, boolean simulated) {
    }

    /** Where the server found {@code id}: its position, body/head yaw, and whether it is simulated right there. */
    record Where(double x, double y, double z, float body, float head, boolean simulated) {
    }

    record Answer(Map<UUID, Where> found, List<UUID> gone) {
    }

    boolean idle() {
        return asking == null;
    }

    /**
     * @return the server's {@code answer}, once it came back; {@code null} while
     *         pending, and when the request failed.
     */
    @Nullable Answer answer() {
        // Read once into a local so that the checks and the result concern the same request.
        CompletableFuture<Answer> request = asking;
        if (request == null || !request.isDone()) return null;
        // Cleared as soon as it finishes, failed or not, so idle() lets the next ask go out.
        asking = null;
        // Cannot block, since the future is done; a failed request reads as null, just like a
        // pending one.
        return request.isCompletedExceptionally() ? null : request.getNow(null);
    }

    /** Forgets the pending ask. */
    void reset() {
        asking = null;
    }

    /** Asks the server about {@code mobs}, in {@code dimension}, replacing any pending ask. */
    void ask(IntegratedServer server, ResourceKey<Level> dimension, List<Asked> mobs) {
        // The lambda runs on the server thread. Replacing the field drops the previous future
        // without cancelling it, and its answer is never read.
        asking = server.submit(() -> {
            Map<UUID, Where> found = new HashMap<>();
            List<UUID> gone = new ArrayList<>();
            ServerLevel level = server.getLevel(dimension);
            // Dimension not loaded on the server: the answer is empty, so no mob is counted gone.
            if (level == null) return new Answer(found, gone);
            for (Asked mob : mobs) {
                Entity entity = level.getEntity(mob.id());
                if (entity == null || entity.isRemoved() || entity instanceof LivingEntity living && living.isDeadOrDying()) {
                    // Missing or dead on the server: only counted gone where its last known spot is simulated.
                    if (mob.simulated() && level.isPositionEntityTicking(BlockPos.containing(mob.x(), mob.y(), mob.z()))) {
                        gone.add(mob.id());
                    }
                    continue;
                }
                // Non-living entities give their plain yaw, and it serves as the head yaw too.
                float body = entity instanceof LivingEntity livingBody ? livingBody.yBodyRot : entity.getYRot();
                float head = entity instanceof LivingEntity livingHead ? livingHead.yHeadRot : body;
                // This callback runs on the server thread, so the level can be read directly.
                found.put(mob.id(), new Where(entity.getX(), entity.getY(), entity.getZ(), body, head,
                        level.isPositionEntityTicking(entity.blockPosition())));
            }
            return new Answer(found, gone);
        });
    }
}
