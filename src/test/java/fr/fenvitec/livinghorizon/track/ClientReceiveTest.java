/*
 * Feeds encoded messages to Network.receive and checks what FarPlayerTracker keeps: the online
 * players, the offline players resting in its store, and the mobs. The tracker is reached through
 * a static get and outlives each test, so forget clears it first: it receives an empty players
 * message and wipes both stores. The cases are players replaced by the latest message, bytes that
 * do not decode, offline lists arriving in parts, and mob messages that replace only what lies
 * inside their circle.
 */
package fr.fenvitec.livinghorizon.track;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.fenvitec.livinghorizon.platform.Network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What the client keeps of the messages it receives, through {@link Network#receive}. */
class ClientReceiveTest {
    private static final String OVERWORLD = "minecraft:overworld";
    private final FarPlayerTracker tracker = FarPlayerTracker.get();

    private static PositionsMessage.Player player(String name, boolean online) {
        return new PositionsMessage.Player(name, 1, 2, 3, 4, OVERWORLD, online, false, null);
    }

    private static PositionsMessage.Mob mob(long id, double x) {
        return new PositionsMessage.Mob(new UUID(0, id), x, 64, 0, 1, OVERWORLD, false, 0);
    }

    private List<String> offlineNames() {
        return tracker.resting().spots().stream().map(PositionsMessage.Player::name).toList();
    }

    @BeforeEach
    void forget() {
        Network.receive(PositionsMessage.players(List.of()));
        tracker.resting().forgetAll();
        tracker.mobs().forgetAll();
    }

    @Test
    void playersReplaceTheLastPlayersAndUnreadableMessagesAreIgnored() {
        List<PositionsMessage.Player> online = List.of(player("Alice", true), player("Bob", true));
        Network.receive(PositionsMessage.players(online));
        // Neither the short malformed array nor the empty one may disturb the players from the
        // message before.
        Network.receive(new byte[] {0, 0, 0, 3, 0, 0, 0, 3, 9, 0, 0});
        Network.receive(new byte[0]);
        assertEquals(online, tracker.players());
    }

    @Test
    void offlinePlayersAreKeptOnlyOnceTheirLastPartArrives() {
        List<PositionsMessage.Player> gone = new ArrayList<>();
        for (int i = 0; i < 30; i++) gone.add(player("Sleeper" + i, false));
        List<byte[]> parts = PositionsMessage.offline(gone, 300);
        // A single-part offline message is kept at once, so "Old" is what the store holds while
        // the parts of the longer list are still arriving.
        Network.receive(PositionsMessage.offline(List.of(player("Old", false))).get(0));

        for (int i = 0; i < parts.size() - 1; i++) Network.receive(parts.get(i));
        assertEquals(List.of("Old"), offlineNames());
        Network.receive(parts.getLast());
        assertEquals(gone, tracker.resting().spots());

        // A part out of order drops the digest it belongs to.
        Network.receive(parts.get(0));
        // Receiving only the first part and then the last one leaves the spots from the complete
        // digest above unchanged.
        Network.receive(parts.getLast());
        assertEquals(gone, tracker.resting().spots());
    }

    @Test
    void aMobsMessageReplacesOnlyWhatWasKeptInsideItsCircle() {
        Network.receive(PositionsMessage.mobs(new PositionsMessage.Mobs(
                List.of(mob(1, 10), mob(2, 500)), OVERWORLD, 0, 0, 1000)));
        Network.receive(PositionsMessage.mobs(new PositionsMessage.Mobs(
                List.of(mob(3, 20)), OVERWORLD, 0, 0, 100)));
        // The second circle, radius 100 around the origin, holds mob 1 at x 10 but not mob 2 at x
        // 500. So mob 1 is replaced by mob 3, while mob 2 stays.
        assertEquals(List.of(mob(2, 500), mob(3, 20)), tracker.mobs().mobs());
    }
}
