/*
 * Picks up to a given number of players closest to a point. The generic overload keeps a bounded
 * max-heap, so the farthest kept player is always on top, then returns the survivors sorted
 * nearest first.
 */
package fr.fenvitec.livinghorizon.track;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.ToDoubleFunction;

final class PlayerLists {
    private PlayerLists() {}

    static List<PositionsMessage.Player> nearest(
            Collection<PositionsMessage.Player> players, String dimension, double x, double z, int count) {
        return nearest(players, count, player -> distance(player, dimension, x, z));
    }

    static <P> List<P> nearest(Collection<P> players, int count, ToDoubleFunction<P> distance) {
        if (count <= 0) {
            return List.of();
        }
        Comparator<P> order = Comparator.comparingDouble(distance);
        // Capacity is kept at least 1 because PriorityQueue rejects zero, which an empty
        // collection would otherwise give.
        PriorityQueue<P> closest = new PriorityQueue<>(Math.min(count, Math.max(players.size(), 1)), order.reversed());
        for (P player : players) {
            if (closest.size() < count) {
                closest.add(player);
            } else if (order.compare(player, closest.peek()) < 0) {
                closest.poll();
                closest.add(player);
            }
        }
        List<P> result = new ArrayList<>(closest);
        result.sort(order);
        return result;
    }

    private static double distance(PositionsMessage.Player player, String dimension, double x, double z) {
        // Players in another dimension rank last, yet still fill the list when too few share the
        // dimension.
        return player.dimension().equals(dimension) ? Math.hypot(player.x() - x, player.z() - z) : Double.MAX_VALUE;
    }
}
