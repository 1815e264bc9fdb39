package fr.fenvitec.livinghorizon.track;

import fr.fenvitec.livinghorizon.ServerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * Which of the tracked players a viewer sees, and where the mobs show as well.
 */
final class ShareRules {
    private final ServerConfig config;
    /**
     * Maps a player name to his team, or null. It is compared with equals against the viewer's
     * team, so two teamless players never match.
     */
    private final Function<String, @Nullable String> teams;
    /** Compared against lowercased names. */
    private final Set<String> hiddenNames;
    private final Set<String> hiddenDimensions;

    /**
     * Who is receiving positions.
     *
     * @param team the scoreboard team, {@code null} if he has none.
     */
    record Viewer(String name, String dimension, double x, double z, @Nullable String team) {
    }

    ShareRules(ServerConfig config, Function<String, @Nullable String> teams) {
        this.config = config;
        this.teams = teams;
        this.hiddenNames = config.hiddenNames();
        this.hiddenDimensions = config.hiddenDimensionIds();
    }

    /** Can the snapshot be sent to everybody, whoever the viewer is? */
    boolean sameForAll() {
        // Unshared players, a range or a team rule make each viewer's list differ, so the snapshot
        // must be built per viewer.
        return config.sharePlayers && config.playerRange <= 0 && !config.teamsOnly;
    }

    /** The online players the viewer may see; only himself when players are not shared. */
    List<PositionsMessage.Player> online(List<PositionsMessage.Player> players, @Nullable Viewer viewer) {
        return config.sharePlayers ? shared(players, viewer) : self(players, viewer);
    }

    /** The offline players the viewer may see; none when they are not shared. */
    List<PositionsMessage.Player> offline(List<PositionsMessage.Player> players, Viewer viewer) {
        return config.shareOfflinePlayers ? shared(players, viewer) : List.of();
    }

    /** Are mobs to be indicated at all, there? */
    boolean mobs(String dimension) {
        // Looked up lowercased, like players' dimensions in shared().
        return config.shareMobs && !hiddenDimensions.contains(dimension.toLowerCase(Locale.ROOT));
    }

    private List<PositionsMessage.Player> shared(List<PositionsMessage.Player> players, @Nullable Viewer viewer) {
        String team = viewer == null ? null : viewer.team();
        List<PositionsMessage.Player> kept = new ArrayList<>(players.size());
        for (PositionsMessage.Player player : players) {
            // The viewer himself is kept before any hidden-name, hidden-dimension, range or team
            // check, matched by name ignoring case.
            if (viewer != null && player.name().equalsIgnoreCase(viewer.name())) {
                kept.add(player);
                continue;
            }
            if (hiddenNames.contains(player.name().toLowerCase(Locale.ROOT))) continue;
            if (hiddenDimensions.contains(player.dimension().toLowerCase(Locale.ROOT))) continue;
            // Players out of range are dropped; without a viewer no range applies.
            if (viewer != null && config.playerRange > 0 && !within(player, viewer)) {
                continue;
            }
            // A viewer without a team sees no one else when only teams are shared.
            if (viewer != null && config.teamsOnly && (team == null || !team.equals(teams.apply(player.name())))) {
                continue;
            }
            kept.add(player);
        }
        return kept;
    }

    /**
     * With no viewer nobody is returned. If several names match ignoring case, only the first is
     * kept.
     */
    private static List<PositionsMessage.Player> self(List<PositionsMessage.Player> players, @Nullable Viewer viewer) {
        if (viewer == null) return List.of();
        for (PositionsMessage.Player player : players) {
            if (player.name().equalsIgnoreCase(viewer.name())) return List.of(player);
        }
        return List.of();
    }

    /**
     * A player in another dimension is never within range. The distance is horizontal only: dx 30
     * and dz 40 give 50, kept when playerRange is 50 or more.
     */
    private boolean within(PositionsMessage.Player player, Viewer viewer) {
        return player.dimension().equals(viewer.dimension())
                && Math.hypot(player.x() - viewer.x(), player.z() - viewer.z()) <= config.playerRange;
    }
}
