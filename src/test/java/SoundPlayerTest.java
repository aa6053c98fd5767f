/*
 * Checks that SoundPlayer loads eleven effect players and a music player. An effect must reach its
 * end each time it is played while sound is enabled, and none must end once sound is disabled. The
 * private player arrays are read by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import org.junit.Test;

public class SoundPlayerTest {

    private static javax.microedition.media.Player[] slots(final SoundPlayer sound, final String name)
            throws Exception {
        final Field field = SoundPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        return (javax.microedition.media.Player[]) field.get(sound);
    }

    /** Plays effect 1 and counts the ends of media reached within three seconds. */
    private static int play(final SoundPlayer sound) throws Exception {
        final int[] ends = {0};
        // Each call adds a new listener with its own counter; listeners from earlier calls stay
        // registered but count into arrays that nobody reads any more.
        slots(sound, "sounds")[1].addPlayerListener((player, event, data) -> {
            if ("endOfMedia".equals(event)) {
                synchronized (ends) {
                    ends[0]++;
                    ends.notifyAll();
                }
            }
        });
        sound.play(1);
        synchronized (ends) {
            // The count is checked under the lock so an end that arrived before this point is not
            // waited for again; otherwise wait gives up after three seconds and 0 is returned.
            if (ends[0] == 0) {
                ends.wait(3000);
            }
            return ends[0];
        }
    }

    @Test
    public void anEffectSoundsEachTimeItIsPlayedWhileSoundIsOn() throws Exception {
        final SoundPlayer sound = new SoundPlayer();
        sound.init(new SoundLoader());
        sound.setEnabled(true);
        sound.loadSounds();
        assertEquals(11, slots(sound, "sounds").length);
        for (final javax.microedition.media.Player player : slots(sound, "sounds")) {
            assertNotNull(player);
        }
        assertNotNull(slots(sound, "music")[0]);
        assertEquals(1, play(sound));
        assertEquals(1, play(sound));
        sound.setEnabled(false);
        assertEquals(0, play(sound));
    }
}
