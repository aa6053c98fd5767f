import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A profile slot: the player's name, wallet, table level, an unfinished tournament and the
 * statistics pages.
 */
final class Player {
    String name;
    int cash;
    int tableLevel;
    int savedType;
    int savedGameType;
    /**
     * 0 best cash, 1 championship titles, 2 tournaments entered, 3 prize money won, 4 hands, 5 split
     * pots, 6 folded, 7 lost, 8 won, 9 biggest pot, 10 money topped up.
     */
    int[] stats = new int[11];
    int[] placeCounts = new int[6];
    int[] handCounts = new int[9];
    int[] handWins = new int[9];

    Player(final String name, final int cash) {
        this.name = name;
        this.cash = cash;
    }

    void addStat(final int i, final int n) {
        stats[i] += n;
    }

    /**
     * Keeps the larger of the stored value and n.
     */
    void recordStat(final int i, final int n) {
        // Used for maximum stats such as best cash and biggest pot; addStat accumulates the rest.
        if (n > stats[i]) {
            stats[i] = n;
        }
    }

    /**
     * Writes every field; read takes them back in the same order.
     */
    void write(final DataOutputStream dos) throws IOException {
        // The field order and the array lengths are the whole format. Changing either makes data
        // written before read wrong.
        dos.writeUTF(name);
        dos.writeInt(cash);
        dos.writeInt(tableLevel);
        dos.writeInt(savedType);
        dos.writeInt(savedGameType);
        writeInts(dos, stats);
        writeInts(dos, placeCounts);
        writeInts(dos, handCounts);
        writeInts(dos, handWins);
    }

    void read(final DataInputStream dis) throws IOException {
        // writeUTF throws when the name encodes to more than 65535 bytes, so anything read here
        // fits that limit.
        name = dis.readUTF();
        cash = dis.readInt();
        tableLevel = dis.readInt();
        savedType = dis.readInt();
        savedGameType = dis.readInt();
        // The arrays are filled in place, so their lengths must match the ones written.
        readInts(dis, stats);
        readInts(dis, placeCounts);
        readInts(dis, handCounts);
        readInts(dis, handWins);
    }

    private static void writeInts(final DataOutputStream dos, final int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            dos.writeInt(values[i]);
        }
    }

    private static void readInts(final DataInputStream dis, final int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = dis.readInt();
        }
    }
}
