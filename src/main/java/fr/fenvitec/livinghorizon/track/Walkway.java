package fr.fenvitec.livinghorizon.track;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Sees a world of blocks, and walks over it.
 * <p>
 * Column heights are read from the world once, then memorized: nothing is read again
 * until {@link #forget()}.
 * <p>
 * A {@link Survey} reads every walkable spot around a start, cheapest first; a
 * {@link Route} searches one path to a target. Both can be grown a few spots at a
 * time, so the reading is spread over several ticks.
 * <p>
 * Nothing of this cares for Minecraft: everything comes in through
 * {@link Ground#stand}.
 */
public final class Walkway {
    /** Highest rise a single step climbs, in blocks. */
    static final double CLIMB = 1.25;
    /** Largest fall a single step allows, in blocks. */
    static final double DROP = 2.2;

    /**
     * Reads a world: the ground of a column.
     */
    public interface Ground {
        /**
         * @return the height where a man sets foot over {@code x, z}, at level {@code y},
         *         or {@link Double#NaN} if nothing bears there.
         */
        double stand(int x, int y, int z);
    }

    /**
     * A place on a path: a column, a level and a foot height.
     *
     * @param y the level the man stands at.
     */
    public record Step(int x, int y, int z, double height) {
        /**
         * Horizontal distance only; the level is ignored.
         */
        double distanceSqr(int ox, int oz) {
            double dx = x - ox;
            double dz = z - oz;
            return dx * dx + dz * dz;
        }
    }

    /**
     * Four straight directions, then four diagonals; diagonals are filtered by neighbour() so no
     * corner is cut.
     */
    private static final int[][] DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    private final Ground ground;
    /** Heights memoized: {@code NaN} if no foot holds there, both are definitive. */
    private final Map<Long, Double> heights = new HashMap<>();

    public Walkway(Ground ground) {
        this.ground = ground;
    }

    /** Drops the memoized heights. */
    public void forget() {
        heights.clear();
    }

    /**
     * Reads every walkable spot from a start at once, on a fresh walkway over {@code ground}.
     * <p>
     * {@code x, y, z} is the start; {@code cx, cz} and {@code radius} bound the area read.
     *
     * @return {@code null} when no foot holds near the start.
     */
    public static @Nullable Survey around(Ground ground, int x, int y, int z, int cx, int cz, int radius, int budget) {
        // A fresh walkway, so its memoized heights start empty and go away with the survey.
        Survey survey = new Walkway(ground).survey(x, y, z, cx, cz, radius, budget);
        // Grows until done; only the budget and the radius bound it.
        if (survey != null) survey.grow(Integer.MAX_VALUE);
        return survey;
    }

    /** Opens a survey, to be grown step by step. */
    public @Nullable Survey survey(int x, int y, int z, int cx, int cz, int radius, int budget) {
        Step start = start(x, y, z);
        return start == null ? null : new Survey(start, cx, cz, radius, budget);
    }

    /** Opens a search for a path to {@code target}. */
    public @Nullable Route route(int x, int y, int z, Step target, int cx, int cz, int radius, int budget) {
        Step start = start(x, y, z);
        return start == null ? null : new Route(start, target, cx, cz, radius, budget);
    }

    /** The foot held at {@code x, z}, looked for at {@code y}, then one higher, then one lower. */
    private @Nullable Step start(int x, int y, int z) {
        // The given level wins over one higher, which wins over one lower.
        Step start = step(x, y, z);
        if (start == null) start = step(x, y + 1, z);
        if (start == null) start = step(x, y - 1, z);
        return start;
    }

    /** Every spot reachable from a start, read a few at a time, cheapest first. */
    public final class Survey {
        private final Map<Long, Step> steps = new HashMap<>();
        private final Map<Long, Long> previous = new HashMap<>();
        private final Map<Long, Double> costs = new HashMap<>();
        /**
         * Ordered by cost alone, so spots come out cheapest first. A spot may be queued several
         * times; stale entries are skipped when polled.
         */
        private final PriorityQueue<Open> open = new PriorityQueue<>((a, b) -> Double.compare(a.cost(), b.cost()));
        private final int cx, cz, budget;
        private final double limit;
        private @Nullable List<Step> spots;

        private Survey(Step start, int cx, int cz, int radius, int budget) {
            this.cx = cx;
            this.cz = cz;
            this.budget = budget;
            // Measured from cx, cz, not from the start. With radius 10 the limit is 110.25, so
            // offset 10, 3 (109) is kept and 10, 4 (116) is not.
            this.limit = (radius + 0.5) * (radius + 0.5);
            costs.put(Walkway.key(start), 0.0);
            open.add(new Open(start, 0.0, 0.0));
        }

        /**
         * Continues the reading by at most that many spots.
         *
         * @return {@code true} once every spot is read, or the budget spent.
         */
        public boolean grow(int spots) {
            int read = 0;
            // budget caps the spots read over the survey's whole life; spots caps this call only.
            while (!open.isEmpty() && steps.size() < budget && read < spots) {
                Open next = open.poll();
                Step at = next.step();
                long atKey = Walkway.key(at);
                // A stale queue entry for an already read spot; it does not count toward read.
                if (steps.containsKey(atKey)) continue;

                steps.put(atKey, at);
                read++;

                for (int[] d : DIRECTIONS) {
                    Step to = neighbour(at, d[0], d[1]);
                    if (to == null || to.distanceSqr(cx, cz) > limit) continue;

                    long toKey = Walkway.key(to);
                    if (steps.containsKey(toKey)) continue;
                    double cost = next.cost() + Walkway.cost(at, to, d);
                    Double known = costs.get(toKey);
                    // Only a strictly cheaper cost replaces the recorded predecessor.
                    if (known == null || known > cost) {
                        costs.put(toKey, cost);
                        previous.put(toKey, atKey);
                        open.add(new Open(to, cost, cost));
                    }
                }
            }
            return done();
        }

        /** Every reachable spot is read, or the budget is spent. */
        public boolean done() {
            return open.isEmpty() || steps.size() >= budget;
        }

        /** The spots read so far, cached until more are read. */
        public List<Step> spots() {
            // steps only ever grows, so a size mismatch means more spots were read since the list
            // was built.
            if (spots == null || spots.size() != steps.size()) spots = new ArrayList<>(steps.values());
            return spots;
        }

        /** The spot read at {@code x, y, z}, or {@code null} if it was not read. */
        public @Nullable Step reached(int x, int y, int z) {
            return steps.get(Walkway.key(x, y, z));
        }

        /** The path from the start to {@code target}, which must be among the spots read. */
        public List<Step> pathTo(Step target) {
            return walk(target, steps, previous);
        }
    }

    /** One path searched from a place to another, stepped until it is found or given up upon. */
    public final class Route {
        private final Map<Long, Step> closed = new HashMap<>();
        private final Map<Long, Long> previous = new HashMap<>();
        private final Map<Long, Double> costs = new HashMap<>();
        /**
         * Ordered by cost plus the guess to the target, so promising places are entered first.
         */
        private final PriorityQueue<Open> open = new PriorityQueue<>((a, b) -> Double.compare(a.rank(), b.rank()));
        private final Step target;
        private final int cx, cz, budget;
        private final double limit;
        private boolean finished;
        private @Nullable List<Step> path;

        private Route(Step start, Step target, int cx, int cz, int radius, int budget) {
            this.target = target;
            this.cx = cx;
            this.cz = cz;
            this.budget = budget;
            this.limit = (radius + 0.5) * (radius + 0.5);
            costs.put(Walkway.key(start), 0.0);
            // The start costs 0, so its rank is the guess alone.
            open.add(new Open(start, 0.0, guess(start)));
        }

        /**
         * @param steps at most that many places are entered into the search.
         * @return {@code true} once the path was found, or there is no such path.
         */
        public boolean grow(int steps) {
            int read = 0;
            while (!finished && read < steps) {
                // Checked before polling, so a spent budget ends the search even with places still
                // open.
                if (open.isEmpty() || closed.size() >= budget) {
                    // No path within reach or budget.
                    finished = true;
                    break;
                }
                Open next = open.poll();
                Step at = next.step();
                long atKey = Walkway.key(at);
                if (closed.containsKey(atKey)) continue;
                closed.put(atKey, at);
                read++;
                // The target is matched by column and level; its height is not compared.
                if (at.x() == target.x() && at.y() == target.y() && at.z() == target.z()) {
                    path = walk(at, closed, previous);
                    finished = true;
                    break;
                }
                for (int[] d : DIRECTIONS) {
                    Step to = neighbour(at, d[0], d[1]);
                    if (to == null || to.distanceSqr(cx, cz) > limit) continue;
                    long toKey = Walkway.key(to);
                    if (closed.containsKey(toKey)) continue;
                    double cost = next.cost() + Walkway.cost(at, to, d);
                    Double known = costs.get(toKey);
                    if (known == null || known > cost) {
                        costs.put(toKey, cost);
                        previous.put(toKey, atKey);
                        open.add(new Open(to, cost, cost + guess(to)));
                    }
                }
            }
            return finished;
        }

        /** Whether the search has ended. */
        public boolean done() {
            return finished;
        }

        /** The path once found: {@code null} until then and while there is none. */
        public @Nullable List<Step> path() {
            return path;
        }

        /**
         * Estimated remaining cost to the target: the flat distance plus half the
         * height difference.
         */
        private double guess(Step step) {
            double dx = step.x() - target.x();
            double dy = step.height() - target.height();
            double dz = step.z() - target.z();
            // dx 3, dz 4 and a height difference of 2 give 5 + 1 = 6.
            return Math.sqrt(dx * dx + dz * dz) + Math.abs(dy) * 0.5;
        }
    }

    private record Open(Step step, double cost, double rank) {
    }

    private static double cost(Step at, Step to, int[] d) {
        // The diagonal run is about the square root of two. A diagonal step rising 1 block costs
        // 1.414 + 0.5 = 1.914.
        double run = d[0] != 0 && d[1] != 0 ? 1.414 : 1.0;
        // Climbing costs extra; going down costs nothing more.
        return run + Math.max(0, to.height() - at.height()) * 0.5;
    }

    /**
     * The start has no predecessor, so it is left out: the path runs from the first step to the
     * target, and is empty when the target is the start. seen stops a loop in previous.
     */
    private static List<Step> walk(Step target, Map<Long, Step> steps, Map<Long, Long> previous) {
        Deque<Step> path = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        long at = key(target);
        while (previous.containsKey(at) && seen.add(at)) {
            Step step = steps.get(at);
            if (step == null) break;
            path.addFirst(step);
            at = previous.get(at);
        }
        return new ArrayList<>(path);
    }

    /** A column to walk to in one step, seen from {@code from}. */
    private @Nullable Step neighbour(Step from, int dx, int dz) {
        Step to = over(from, from.x() + dx, from.z() + dz);
        // Straight steps need no side check.
        if (to == null || dx == 0 || dz == 0) return to;
        // On the diagonal, both side columns must hold a foot at the same level,
        // so no corner is cut.
        Step side = over(from, from.x() + dx, from.z());
        Step other = over(from, from.x(), from.z() + dz);
        return side != null && other != null && side.y() == to.y() && other.y() == to.y() ? to : null;
    }

    /** The foot reachable at {@code x, z} from {@code from}. */
    private @Nullable Step over(Step from, int x, int z) {
        // Same level first, then one up, one down and two down; the first foot within CLIMB and
        // DROP wins.
        for (int dy : new int[]{0, 1, -1, -2}) {
            Step to = step(x, from.y() + dy, z);
            if (to == null) continue;
            double up = to.height() - from.height();
            // From height 64.0, a foot at 65.5 is too high (1.5 > 1.25); 62.0 is accepted (drop
            // 2.0) and 61.5 is refused (drop 2.5).
            if (up > CLIMB || -up > DROP) continue;
            return to;
        }
        return null;
    }

    private @Nullable Step step(int x, int y, int z) {
        double height = height(x, y, z);
        return Double.isNaN(height) ? null : new Step(x, y, z, height);
    }

    private double height(int x, int y, int z) {
        // NaN is memoized too, so a column with no foot is not read again until forget().
        return heights.computeIfAbsent(key(x, y, z), k -> ground.stand(x, y, z));
    }

    private static long key(Step step) {
        return key(step.x(), step.y(), step.z());
    }

    /** 26 bits for each horizontal axis, 12 for the level. */
    static long key(int x, int y, int z) {
        // Masks keep x and z modulo 2^26 and y modulo 4096, so keys stay distinct only within
        // those spans. A negative y wraps: -1 becomes 4095.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /**
     * A shuffled copy of the spots.
     */
    static List<Step> shuffled(List<Step> spots, Random random) {
        // The input list is left in its order.
        List<Step> copy = new ArrayList<>(spots);
        Collections.shuffle(copy, random);
        return copy;
    }
}
