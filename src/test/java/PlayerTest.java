/*
 * Checks that a Player survives a write and read through Data streams. Every field set on one
 * player comes back equal, including the stats, hand and place arrays. A second player written
 * right after it still reads correctly, which shows that a read consumes exactly one record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class PlayerTest {

    @Test
    public void aSlotWrittenAndReadBackKeepsEveryField() throws Exception {
        final Player player = new Player("Zoe.9", 1234);
        player.tableLevel = 3;
        player.savedType = 5;
        player.savedGameType = 9;
        for (int i = 0; i < 11; i++) {
            player.addStat(i, 100 + i);
        }
        // The expected stats below keep 100 at index 0 but show 5000 at index 9, so recording 50
        // against 100 leaves the value while recording 5000 replaces 109.
        player.recordStat(0, 50);
        player.recordStat(9, 5000);
        for (int i = 0; i < 9; i++) {
            player.handCounts[i] = 20 + i;
            player.handWins[i] = 30 + i;
        }
        for (int i = 0; i < 6; i++) {
            player.placeCounts[i] = 40 + i;
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        player.write(out);
        // A second record sits behind the first: if read took too few or too many bytes, the name
        // and cash read at the end would come out wrong.
        new Player("Next", 7).write(out);
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        final Player read = new Player("", 0);
        read.read(in);
        assertEquals("Zoe.9", read.name);
        assertEquals(1234, read.cash);
        assertEquals(3, read.tableLevel);
        assertEquals(5, read.savedType);
        assertEquals(9, read.savedGameType);
        assertArrayEquals(new int[] {100, 101, 102, 103, 104, 105, 106, 107, 108, 5000, 110}, read.stats);
        assertArrayEquals(player.placeCounts, read.placeCounts);
        assertArrayEquals(player.handCounts, read.handCounts);
        assertArrayEquals(player.handWins, read.handWins);
        final Player next = new Player("", 0);
        next.read(in);
        assertEquals("Next", next.name);
        assertEquals(7, next.cash);
    }
}
