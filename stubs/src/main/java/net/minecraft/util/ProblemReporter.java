package net.minecraft.util;

/** Stand-in for the game's ProblemReporter: where saving tells what it could not write. Not the game's code. */
public interface ProblemReporter {
    /** Drops every problem. */
    ProblemReporter DISCARDING = problem -> {};

    void report(Problem problem);

    /** One thing that went wrong. */
    interface Problem {
        String description();
    }
}
