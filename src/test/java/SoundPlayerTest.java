import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class SoundPlayerTest {

    @Test
    public void everyCallReturnsQuietlyAndNothingStartsWhileOff() throws Exception {
        final SoundPlayer sound = new SoundPlayer();
        sound.stop();
        sound.play(0);
        sound.init(new SoundLoader());
        sound.setEnabled(false);
        sound.loadSounds();
        for (int i = 0; i < AudioPaths.getSoundCount(); i++) {
            sound.play(i);
        }
        sound.playMusic(0);
        final Field field = SoundPlayer.class.getDeclaredField("sounds");
        field.setAccessible(true);
        for (final javax.microedition.media.Player player : (javax.microedition.media.Player[]) field.get(sound)) {
            if (player != null) {
                assertNotEquals(javax.microedition.media.Player.STARTED, player.getState());
            }
        }
        sound.setEnabled(true);
        sound.play(1);
        sound.playMusic(0);
        sound.stop();
        sound.setEnabled(false);
    }
}
