/*
 * Checks the encoding in PositionsMessage. Offline lists are split into parts under a byte cap,
 * and each part must decode on its own. A player too large for the cap loses its mount and look,
 * and mobs that overflow are cut down to the nearest. Further cases cover the version check in the
 * header and the round trip of the saved file. The dressed helper fills in a mount and a look, so
 * these round trips compare full records.
 */
package fr.fenvitec.livinghorizon.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PositionsMessageTest {
    private static final String OVERWORLD = "minecraft:overworld";

    /**
     * Even indices use the overworld and odd ones another dimension, so a list of these players
     * mixes dimensions; the name and the coordinates vary with i, so no two are equal.
     */
    private static PositionsMessage.Player dressed(int i) {
        return new PositionsMessage.Player("Player" + i, i, 64, -i, 90, i % 2 == 0 ? OVERWORLD : "mod:sky",
                false, true, null,
                new PositionsMessage.Mount("minecraft:horse", "{Variant:3}", 0, 1, 0, 45, 0),
                new PositionsMessage.Look("skin" + i, null, List.of("", "{id:\"minecraft:shield\"}")), 1000L + i, false);
    }

    @Test
    void anOfflineListTooLongForOneMessageGoesInPartsReadableEachAlone() {
        List<PositionsMessage.Player> players = new ArrayList<>();
        for (int i = 0; i < 40; i++) players.add(dressed(i));
        // Forty dressed players cannot fit one 1000-byte message. Each part carries its index and
        // the total count, and joining their players in order must give back the list.
        List<byte[]> parts = PositionsMessage.offline(players, 1_000);
        assertTrue(parts.size() > 1);

        List<PositionsMessage.Player> read = new ArrayList<>();
        for (int i = 0; i < parts.size(); i++) {
            assertTrue(parts.get(i).length <= 1_000);
            PositionsMessage.Decoded decoded = PositionsMessage.read(parts.get(i));
            assertNotNull(decoded);
            assertEquals(PositionsMessage.OFFLINE, decoded.kind());
            assertEquals(new PositionsMessage.Part(i, parts.size()), decoded.part());
            read.addAll(decoded.players());
        }
        assertEquals(players, read);
    }

    @Test
    void anEmptyOfflineListIsOneWholePart() {
        List<byte[]> parts = PositionsMessage.offline(List.of());
        assertEquals(1, parts.size());
        PositionsMessage.Decoded decoded = PositionsMessage.read(parts.get(0));
        // An empty list still yields exactly one part, marked WHOLE rather than given an index and
        // a total.
        assertEquals(PositionsMessage.Part.WHOLE, decoded.part());
        assertEquals(List.of(), decoded.players());
    }

    @Test
    void aPlayerThatDoesNotFitIsSentWithoutMountAndLook() {
        PositionsMessage.Player big = new PositionsMessage.Player("Big", 1, 2, 3, 4, OVERWORLD, true, true, null,
                new PositionsMessage.Mount("minecraft:horse", "x".repeat(400), 0, 1, 0, 0, 0), null, 0, false);
        // The mount's 400-character data cannot fit in 200 bytes, so the player is written in its
        // plain form, and decoding returns that form.
        PositionsMessage.Decoded decoded = PositionsMessage.read(PositionsMessage.players(PositionsMessage.PLAYERS,
                List.of(big), 200));
        assertEquals(List.of(big.plain()), decoded.players());
    }

    @Test
    void mobsThatDoNotFitLeaveTheNearestWithTheCircleShrunkShortOfTheFirstLeftOut() {
        List<PositionsMessage.Mob> mobs = new ArrayList<>();
        // Mobs are added from x 200 down to x 10, farthest first, so keeping the nearest means
        // ordering them by distance from the centre at the origin.
        for (int i = 20; i > 0; i--)
            mobs.add(new PositionsMessage.Mob(new UUID(0, i), i * 10, 64, 0, 1, OVERWORLD, false, 0));
        PositionsMessage.Mobs around = new PositionsMessage.Mobs(mobs, OVERWORLD, 0, 0, 1000);
        PositionsMessage.Decoded decoded = PositionsMessage.read(PositionsMessage.mobs(around, 400));

        PositionsMessage.Mobs read = decoded.mobs();
        int kept = read.mobs().size();
        assertTrue(kept > 0 && kept < 20);
        // If k mobs fit, they are those at x 10 up to 10k, and the radius becomes the largest
        // double below 10(k+1), the distance of the first mob left out. For example, with 5 kept
        // the radius is just under 60, and the mob at 50 is still covered.
        assertEquals(10.0 * kept, read.mobs().get(kept - 1).x());
        assertEquals(Math.nextDown(10.0 * (kept + 1)), read.radius());
        assertTrue(read.covers(OVERWORLD, 10.0 * kept, 0));
    }

    @Test
    void aNewerMessageIsReadOnlyWhenItSaysThisVersionMayReadIt() {
        byte[] data = PositionsMessage.players(List.of(dressed(1)));
        // The ints at offsets 0 and 4 are rewritten. With 4 and 3 the message is still read, with
        // 4 and 4 it is refused, and a six-byte array is refused too.
        ByteBuffer.wrap(data).putInt(0, 4).putInt(4, 3);
        assertNotNull(PositionsMessage.read(data));
        ByteBuffer.wrap(data).putInt(4, 4);
        assertNull(PositionsMessage.read(data));
        assertNull(PositionsMessage.read(new byte[] {0, 0, 0, 3, 0, 0}));
    }

    @Test
    void theSavedFileKeepsPlayersAndMobsWithTheirDimensions() {
        List<PositionsMessage.Player> players = List.of(dressed(1), dressed(2));
        List<PositionsMessage.Mob> mobs = List.of(
                new PositionsMessage.Mob(UUID.randomUUID(), 1, 2, 3, 5, "mod:sky", true, 2047, "{Sheared:1b}"));
        // The mob uses the longer constructor, with extra data and a dimension other than the
        // overworld; both lists must come back equal after writing and reading.
        PositionsMessage.Saved saved = PositionsMessage.readSaved(PositionsMessage.saved(players, mobs));
        assertEquals(players, saved.players());
        assertEquals(mobs, saved.mobs());
    }
}
