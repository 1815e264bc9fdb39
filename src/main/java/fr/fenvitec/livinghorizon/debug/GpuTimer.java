package fr.fenvitec.livinghorizon.debug;

import fr.fenvitec.livinghorizon.LivingHorizonClient;
import fr.fenvitec.livinghorizon.Profile;
import fr.fenvitec.livinghorizon.render.DepthFar;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.Map;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL33C;

/**
 * The GPU time of the profile's sections, measured with timer queries and read
 * back once their results are available: never a stall of the pipeline.
 *
 * The sections nest, and only one time query can run at a time: opening a
 * query cuts the one which is running and closing one reopens the outer one.
 *
 * Every piece remembers which section it comes from: the pieces of a section
 * are summed, and the total goes to the section when its last piece is read.
 */
final class GpuTimer {
    /**
     * A stuck GPU makes the results unavailable: beyond this many pending
     * pieces, they are thrown away.
     */
    private static final int MAX_PENDING = 128;

    /**
     * A section in progress: its query, or 0 while a child section holds the
     * timer.
     */
    private static final class Open {
        final Profile.Section section;
        int query;
        /**
         * At least one child has cut it: its time comes in pieces, and its end
         * must be recorded even without a running query.
         */
        boolean split;

        Open(Profile.Section section, int query) {
            this.section = section;
            this.query = query;
        }
    }

    /**
     * A finished piece of a query: its result only goes to the section when
     * the last one, the closing one, arrives, which avoids showing
     * half-finished numbers.
     */
    private record Piece(int query, Profile.Section section, boolean last) {}

    /**
     * The sections that are open, innermost on top.
     */
    private static final ArrayDeque<Open> STACK = new ArrayDeque<>();
    /**
     * Finished pieces in the order they ended. collect() reads them back in that same order.
     */
    private static final ArrayDeque<Piece> PENDING = new ArrayDeque<>();
    /**
     * Query names freed after reading, reused instead of generating new ones.
     */
    private static final ArrayDeque<Integer> POOL = new ArrayDeque<>();
    /** Time already read back per section, until its last piece arrives. */
    private static final Map<Profile.Section, Long> SUM = new EnumMap<>(Profile.Section.class);
    /**
     * Once set, it stays set for the rest of the session.
     */
    private static boolean broken;

    private GpuTimer() {}

    /** A measurement worth taking: watched, OpenGL backend, OpenGL 3.3 available. */
    private static boolean usable() {
        if (broken || !ProfileHook.watched() || !DepthFar.openGl()) {
            return false;
        }
        if (!GL.getCapabilities().OpenGL33) {
            // glGetQueryObjecti64 follows from OpenGL 3.3
            broken = true;
            return false;
        }
        return true;
    }

    /** Called back from {@link ProfileHook#begin}: opens (or cuts and opens) the section's query. */
    static void begin(Profile.Section section) {
        try {
            // The outer query is cut whether or not this section gets a query of its own.
            boolean on = usable();
            Open outer = STACK.peek();
            // GL allows only one GL_TIME_ELAPSED query to be active at a time. The outer one is
            // ended and its piece is queued as not last.
            if (outer != null && outer.query != 0) {
                GL15C.glEndQuery(GL33C.GL_TIME_ELAPSED);
                PENDING.add(new Piece(outer.query, outer.section, false));
                outer.query = 0;
                outer.split = true;
            }
            // Pushed even without a query, so that end() finds the section on top and pops it.
            STACK.push(new Open(section, on ? start() : 0));
        } catch (Throwable e) {
            fail(e);
        }
    }

    /** Called back from {@link ProfileHook#end}: closes the section and reopens the outer query. */
    static void end(Profile.Section section) {
        try {
            Open open = STACK.peek();
            if (open == null || open.section != section) {
                // not the section on top (opened before the timer, or after a
                // failure): nothing to close
                return;
            }
            STACK.pop();
            if (open.query != 0) {
                GL15C.glEndQuery(GL33C.GL_TIME_ELAPSED);
            }
            // A split section whose last stretch had no query still queues a last piece with query
            // 0, so the sum of its earlier pieces gets recorded.
            if (open.query != 0 || open.split) {
                PENDING.add(new Piece(open.query, section, true));
            }
            // usable() again: watching may have stopped meanwhile
            Open outer = STACK.peek();
            // Only a split outer section is reopened. One whose query was 0 from the start stays
            // without GPU time.
            if (outer != null && outer.split && outer.query == 0 && usable()) {
                outer.query = start();
            }
        } catch (Throwable e) {
            fail(e);
        }
    }

    private static int start() {
        if (GL15C.glGetQueryi(GL33C.GL_TIME_ELAPSED, GL15C.GL_CURRENT_QUERY) != 0) {
            // another time query is already running: glBeginQuery would put an
            // error, this section will only have a CPU time
            return 0;
        }
        int query = POOL.isEmpty() ? GL15C.glGenQueries() : POOL.pop();
        GL15C.glBeginQuery(GL33C.GL_TIME_ELAPSED, query);
        return query;
    }

    /**
     * Reads back the queries which are awaited: to be called once per frame,
     * outside of any section.
     */
    static void collect() {
        if (PENDING.isEmpty()) {
            return;
        }
        try {
            while (!PENDING.isEmpty()) {
                Piece piece = PENDING.peek();
                // a piece without a query has nothing to wait for
                if (piece.query != 0
                        && GL15C.glGetQueryObjecti(piece.query, GL15C.GL_QUERY_RESULT_AVAILABLE) == 0) {
                    // Reading stops at the first unavailable result and later pieces wait too, so
                    // a section's last piece is never handled before its earlier ones.
                    break;
                }
                PENDING.poll();
                if (piece.query != 0) {
                    long nanos = GL33C.glGetQueryObjecti64(piece.query, GL15C.GL_QUERY_RESULT);
                    SUM.merge(piece.section, nanos, Long::sum);
                    POOL.push(piece.query);
                }
                if (piece.last) {
                    // Null when none of the section's pieces had a query, and then nothing is
                    // recorded.
                    Long total = SUM.remove(piece.section);
                    if (total != null) {
                        Profile.recordGpu(piece.section, total);
                    }
                }
            }
            if (PENDING.size() > MAX_PENDING) {
                // nothing is read back any more: the GPU is stuck. The pieces are
                // thrown away, we start from scratch with the next frame.
                for (Piece piece : PENDING) {
                    if (piece.query != 0) {
                        // Deleted rather than pooled, since their results were never read.
                        GL15C.glDeleteQueries(piece.query);
                    }
                }
                PENDING.clear();
                SUM.clear();
            }
        } catch (Throwable e) {
            fail(e);
        }
    }

    /**
     * Turns the GPU timing off for the rest of the session: otherwise it would
     * cost a stack of errors on every frame. The pieces pending at that
     * instant are lost.
     */
    private static void fail(Throwable e) {
        broken = true;
        // The stack is cleared too, so end() calls for sections opened before the failure find
        // nothing and return.
        STACK.clear();
        PENDING.clear();
        SUM.clear();
        LivingHorizonClient.LOGGER.warn("GPU timing of the mod's sections turned off", e);
    }
}
