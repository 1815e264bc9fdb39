/*
 * Checks ShareRules, which filters a list of players for a viewer according to the server
 * settings. The settings cover whether sharing is on, hidden names and dimensions, a horizontal
 * range and a teams-only mode; teams come from the TEAMS map. There are four fixed players: three
 * in the overworld at 0, 50 and 300 from the origin, where every viewer stands, and Dave in the
 * nether.
 */
package fr.fenvitec.livinghorizon.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import fr.fenvitec.livinghorizon.ServerConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShareRulesTest {
    private static final String OVERWORLD = "minecraft:overworld";
    private static final String NETHER = "minecraft:the_nether";

    private static PositionsMessage.Player player(String name, String dimension, double x, double z) {
        return new PositionsMessage.Player(name, x, 64, z, 0, dimension, true, false, null);
    }

    private static final List<PositionsMessage.Player> PLAYERS = List.of(
            player("Alice", OVERWORLD, 0, 0),
            player("Bob", OVERWORLD, 30, 40),
            player("Carol", OVERWORLD, 300, 0),
            player("Dave", NETHER, 0, 0));

    /**
     * Dave has no entry, so his team lookup gives null.
     */
    private static final Map<String, String> TEAMS = Map.of("Alice", "red", "Bob", "red", "Carol", "blue");

    private static ShareRules rules(ServerConfig config) {
        return new ShareRules(config, TEAMS::get);
    }

    private static ShareRules.Viewer viewer(String name) {
        return new ShareRules.Viewer(name, OVERWORLD, 0, 0, TEAMS.get(name));
    }

    private static List<String> names(List<PositionsMessage.Player> players) {
        return players.stream().map(PositionsMessage.Player::name).toList();
    }

    @Test
    void withoutSharingAViewerSeesOnlyHimselfAndNoOfflinePlayers() {
        ServerConfig config = new ServerConfig();
        config.sharePlayers = false;
        config.shareOfflinePlayers = false;
        // The viewer is named "bob" in lower case and Bob comes back, so the viewer is matched to
        // a player without regard to case. With no viewer at all, nobody is returned.
        assertEquals(List.of("Bob"), names(rules(config).online(PLAYERS, viewer("bob"))));
        assertEquals(List.of(), rules(config).online(PLAYERS, null));
        assertEquals(List.of(), rules(config).offline(PLAYERS, viewer("Bob")));
    }

    @Test
    void hiddenNamesAndDimensionsAreLeftOutButNeverTheViewer(@TempDir Path dir) throws IOException {
        ServerConfig config = new ServerConfig();
        // Entries are written with stray spaces, other letter case and a blank line; reading the
        // file back must tidy them so they still match.
        config.hiddenPlayers.add(" ALICE ");
        config.hiddenPlayers.add("Bob");
        config.hiddenDimensions.add("Minecraft:The_Nether");
        config.hiddenDimensions.add("   ");
        ShareRules rules = new ShareRules(readBack(config, dir), TEAMS::get);
        // Bob is hidden but is the viewer, so he stays; Alice is hidden by name and Dave by his
        // dimension, which leaves Bob and Carol.
        assertEquals(List.of("Bob", "Carol"), names(rules.online(PLAYERS, viewer("Bob"))));
        // sameForAll holds with hidden lists alone, but turns false once playerRange is set, as
        // the next test shows.
        assertTrue(rules.sameForAll());
        assertFalse(rules.mobs(NETHER));
        assertTrue(rules.mobs(OVERWORLD));
    }

    @Test
    void rangeIsHorizontalAndStopsAtOtherDimensions() {
        ServerConfig config = new ServerConfig();
        config.playerRange = 50;
        ShareRules rules = rules(config);
        assertFalse(rules.sameForAll());
        // Around Alice at the origin with a range of 50, Bob at (30, 40) lies at exactly 50 and is
        // kept, while Carol at 300 is not. Dave, also at the origin but in the nether, is dropped
        // because of his dimension.
        assertEquals(List.of("Alice", "Bob"), names(rules.online(PLAYERS, viewer("Alice"))));
        // Without a viewer no range applies.
        assertEquals(4, rules.online(PLAYERS, null).size());
    }

    @Test
    void teamsOnlyShowsTheViewersTeamAndNobodyToTheTeamless() {
        ServerConfig config = new ServerConfig();
        config.teamsOnly = true;
        ShareRules rules = rules(config);
        assertEquals(List.of("Alice", "Bob"), names(rules.online(PLAYERS, viewer("Alice"))));
        // Dave is teamless and gets nobody else, yet still himself.
        assertEquals(List.of("Dave"), names(rules.online(PLAYERS, viewer("Dave"))));
    }

    /** The settings as the server reads them from its file, tidied. */
    private static ServerConfig readBack(ServerConfig config, Path dir) throws IOException {
        Path file = dir.resolve(ServerConfig.FILE);
        Files.writeString(file, new Gson().toJson(config));
        // Watched takes the file, refresh reads it, and get returns the tidied settings.
        ServerConfig.Watched watched = new ServerConfig.Watched(file);
        watched.refresh();
        return watched.get();
    }
}
