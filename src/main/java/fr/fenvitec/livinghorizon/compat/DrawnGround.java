package fr.fenvitec.livinghorizon.compat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The answer to one question: does the player see ground at a given place?
 * <p>
 * Near places, the game's own loaded chunks answer that; far places are answered by asking the
 * LOD world. The answer is kept per chunk rather than per drawn object, and the last decision for
 * each key is reused while the answer is still unknown.
 */
public final class DrawnGround {

    private DrawnGround() {}

    /** First wait before a chunk that came back without ground is asked about again. */
    private static final long RETRY_NANOS = 1_000_000_000L;

    /** Longest wait between retries: each miss doubles the wait, up to this. */
    private static final long RETRY_MAX_NANOS = 30_000_000_000L;

    /** Chunks remembered before the whole map is forgotten. */
    private static final int CHUNKS_KEPT = 20_000;

    /** How many chunks inside the render distance the loaded ring starts being asked about. */
    private static final int AHEAD = 3;

    enum Answer {
        TERRAIN,
        VOID,
        UNKNOWN
    }

    /** What is known about one chunk. */
    private static final class Chunk {

        /** Ground was found: it is never asked about again. */
        volatile boolean ground;
        /** A request for this chunk is in flight. */
        volatile boolean asking;
        /** When it may be asked about again. */
        volatile long next;
        /** How many requests came back without anything — sets how long the next one waits. */
        volatile int misses;

        Answer answer() {
            // A chunk whose request came back empty is void until ground is found; one never
            // answered yet is unknown.
            return ground ? Answer.TERRAIN : misses > 0 ? Answer.VOID : Answer.UNKNOWN;
        }
    }

    /**
     * Chunk fields are volatile because the reply callback writes them.
     */
    private static final ConcurrentHashMap<Long, Chunk> CHUNKS = new ConcurrentHashMap<>();
    /**
     * Chunks queued for the next request, together with the block coordinates that were asked
     * about, in {@link #askedX} and {@link #askedZ}.
     */
    private static final List<Chunk> ASKED = new ArrayList<>();
    private static int[] askedX = new int[64];
    private static int[] askedZ = new int[64];

    /** The last decision per key, reused while the answer is unknown. */
    private static final Decisions DECISIONS = new Decisions();

    /** The LOD drawn distance, read at most once a second. */
    private static double farDrawn;
    private static long farDrawnAt = Long.MIN_VALUE;

    /** Forgets every chunk and every decision. */
    static void clear() {
        // Requests already in flight still complete, but they update entries that are no longer in
        // the map.
        CHUNKS.clear();
        DECISIONS.clear();
    }

    /**
     * Whether a surface identified by {@code key} is drawn at this place. While the answer is
     * unknown, the last decision for the key is kept.
     */
    public static boolean shown(ClientLevel level, Vec3 eye, Object key, double x, double z) {
        return DECISIONS.decide(key, answer(level, eye, x, z), System.nanoTime());
    }

    /** Is there ground at the foot of this point? */
    private static Answer answer(ClientLevel level, Vec3 eye, double x, double z) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        int cx = bx >> 4;
        int cz = bz >> 4;
        int distance = Minecraft.getInstance().options.getEffectiveRenderDistance();

        long reach = reach(eye, cx, cz);

        // A chunk the game has loaded within its render distance is ground.
        if (reach < (long) distance * distance && level.hasChunk(cx, cz)) {
            // Near the edge of the render distance the LOD world is asked too, so the answer is
            // already known when the chunk unloads.
            int inner = Math.max(0, distance - AHEAD);
            // Only the outer ring is asked about. With a render distance of 12, that is reach from
            // 81 up to 144.
            if (reach >= (long) inner * inner && LodWorld.present() && withinFar(eye, x, z)) {
                chunk(cx, cz, bx, bz);
            }
            return Answer.TERRAIN;
        }
        // Past the game's chunks: only the LOD world can answer.
        if (!LodWorld.installed()) return Answer.VOID;
        if (!LodWorld.present()) return Answer.UNKNOWN;
        // Past the LOD drawn distance nothing is asked.
        if (!withinFar(eye, x, z)) return Answer.VOID;
        // A chunk queued just now stays UNKNOWN until its first reply arrives.
        return chunk(cx, cz, bx, bz).answer();
    }

    /**
     * Squared distance in chunks from the player's chunk, not counting the chunks directly
     * next to it.
     */
    private static long reach(Vec3 eye, int cx, int cz) {
        // Neighbouring chunks count as distance 0. A chunk two columns away gives dx=1, so its
        // reach is 1.
        long dx = Math.max(0, Math.abs(cx - (Mth.floor(eye.x) >> 4)) - 1);
        long dz = Math.max(0, Math.abs(cz - (Mth.floor(eye.z) >> 4)) - 1);
        return dx * dx + dz * dz;
    }

    private static boolean withinFar(Vec3 eye, double x, double z) {
        double far = farDrawn();
        double dx = x - eye.x;
        double dz = z - eye.z;

        // A distance of zero or less puts no limit on the LOD distance.
        return far <= 0 || dx * dx + dz * dz <= far * far;
    }

    /** The entry for a chunk; a request for it is queued if one is due. */
    private static Chunk chunk(int cx, int cz, int bx, int bz) {
        // Past the limit everything is forgotten and asked about again.
        if (CHUNKS.size() > CHUNKS_KEPT) CHUNKS.clear();
        // The chunk X goes in the high 32 bits and Z in the low 32. Z is masked so a negative Z
        // cannot sign-extend over X: cx=1, cz=-1 gives 0x00000001_FFFFFFFF.
        Chunk c = CHUNKS.computeIfAbsent(((long) cx << 32) | (cz & 0xFFFFFFFFL), key -> new Chunk());

        if (!c.ground && !c.asking && System.nanoTime() >= c.next) {
            c.asking = true;
            int i = ASKED.size();
            // Both arrays grow together, so index i always matches the chunk's position in ASKED.
            if (i == askedX.length) {
                askedX = Arrays.copyOf(askedX, i * 2);
                askedZ = Arrays.copyOf(askedZ, i * 2);
            }
            askedX[i] = bx;
            askedZ[i] = bz;
            ASKED.add(c);
        }

        return c;
    }

    /** Sends the queued requests; their answers are stored when they arrive. */
    public static void ask() {
        if (ASKED.isEmpty()) return;

        // The queue is copied and emptied before the request is sent, so chunks queued while it is
        // in flight go into the next batch. The arrays are trimmed because askedX may be longer
        // than the queue.
        Chunk[] chunks = ASKED.toArray(new Chunk[0]);
        int[] xs = Arrays.copyOf(askedX, chunks.length);
        int[] zs = Arrays.copyOf(askedZ, chunks.length);
        ASKED.clear();

        LodWorld.fresh(xs, zs).whenComplete((found, error) -> {
            long now = System.nanoTime();

            for (int i = 0; i < chunks.length; i++) {
                Chunk c = chunks[i];
                if (error != null || found == null || found[i] == null) {
                    // Nothing came back: ask again later, waiting longer after each miss.
                    int misses = Math.min(c.misses, 5);
                    // The shift is capped at 5, so it cannot overflow. Waits run 1, 2, 4, 8 and 16
                    // seconds, then 32 seconds, which is cut to 30.
                    c.next = now + Math.min(RETRY_MAX_NANOS, RETRY_NANOS << misses);
                    c.misses = misses + 1;
                } else {
                    // Found. It does not change again, and it does not need asking about again.
                    c.ground = true;
                }
                // This is cleared only after next or ground is written. A caller that sees asking
                // as false also sees the new retry time.
                c.asking = false;
            }
        });
    }

    /** The LOD drawn distance, re-read at most once a second. */
    private static double farDrawn() {
        long now = System.nanoTime();
        // The sentinel forces the first read. It also keeps now - farDrawnAt from overflowing.
        if (farDrawnAt == Long.MIN_VALUE || now - farDrawnAt > 1_000_000_000L) {
            farDrawn = LodWorld.drawnDistance();
            farDrawnAt = now;
        }
        return farDrawn;
    }

    /**
     * The decisions that had been made, kept for between one and two {@link #FORGET_NANOS}.
     */
    static final class Decisions {

        /** How often the recent decisions become the older ones. */
        static final long FORGET_NANOS = 20_000_000_000L;

        private Map<Object, Boolean> recent = new HashMap<>();
        private Map<Object, Boolean> older = new HashMap<>();
        private long turnedAt = Long.MIN_VALUE;

        /** Whether the key is shown; an unknown answer repeats the last decision, or hides. */
        boolean decide(Object key, Answer answer, long now) {
            if (turnedAt == Long.MIN_VALUE) turnedAt = now;
            // The maps are swapped every 20 seconds. A key not decided in two swaps, about 20 to
            // 40 seconds, is forgotten.
            if (now - turnedAt > FORGET_NANOS) {
                older = recent;
                recent = new HashMap<>();
                turnedAt = now;
            }

            boolean shown = switch (answer) {
                case TERRAIN -> true;
                case VOID -> false;
                case UNKNOWN -> {
                    @Nullable Boolean last = recent.get(key);
                    if (last == null) last = older.get(key);
                    // An unknown answer with no earlier decision hides the surface.
                    yield last != null && last;
                }
            };

            // The decision is kept, so a later unknown answer repeats it.
            recent.put(key, shown);
            return shown;
        }

        void clear() {
            recent.clear();
            older.clear();
            turnedAt = Long.MIN_VALUE;
        }

    }
}
