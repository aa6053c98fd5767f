import java.io.InputStream;

import javax.microedition.media.Manager;

/**
 * Makes media players from the sound resources.
 */
final class SoundLoader {

    /**
     * A realized, prefetched player for the resource (audio/midi for .mid, audio/x-wav else), or
     * null when the resource or the device gives none.
     */
    javax.microedition.media.Player load(final String path) {
        try {
            final InputStream in = getClass().getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            final javax.microedition.media.Player player = Manager.createPlayer(in,
                    path.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
            // Done here so the first start need not realize and prefetch before sound begins.
            player.realize();
            player.prefetch();
            return player;
        } catch (final Throwable e) {
            return null;
        }
    }
}
