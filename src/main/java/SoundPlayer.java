/**
 * Plays the sound effects and the music of AudioPaths while sound is on. A device without audio
 * plays nothing, and no call throws.
 */
final class SoundPlayer {
    private SoundLoader loader;
    private javax.microedition.media.Player[] sounds;
    private javax.microedition.media.Player[] music;
    private javax.microedition.media.Player effect;
    private javax.microedition.media.Player song;
    private boolean enabled;

    void init(final SoundLoader loader) {
        this.loader = loader;
    }

    void loadSounds() {
        // Without init, both arrays stay null, so play and playMusic do nothing.
        if (loader == null) {
            return;
        }
        sounds = new javax.microedition.media.Player[AudioPaths.getSoundCount()];
        for (int i = 0; i < sounds.length; i++) {
            sounds[i] = loader.load(AudioPaths.getSoundPath(i));
        }
        music = new javax.microedition.media.Player[AudioPaths.musicFiles.length];
        for (int i = 0; i < music.length; i++) {
            music[i] = loader.load(AudioPaths.getMusicPath(i));
        }
    }

    /**
     * Plays sound i once, stopping the effect before it. A started player may be spent (some hosts
     * close it when it stops), so slot i takes a fresh one for the next play.
     */
    void play(final int i) {
        if (!enabled || sounds == null) {
            return;
        }
        halt(effect);
        effect = sounds[i];
        start(effect, 1);
        // Only a used slot is reloaded; a slot whose load gave null stays null.
        if (effect != null) {
            sounds[i] = loader.load(AudioPaths.getSoundPath(i));
        }
    }

    /**
     * Loops music i.
     */
    void playMusic(final int i) {
        if (!enabled || music == null) {
            return;
        }
        halt(song);
        // A null track still stops the one before.
        song = music[i];
        start(song, -1);
    }

    void stop() {
        halt(effect);
        halt(song);
    }

    /**
     * Off also stops what is playing.
     */
    void setEnabled(final boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            stop();
        }
    }

    private static void start(final javax.microedition.media.Player player, final int loops) {
        if (player == null) {
            return;
        }
        // Errors from the device are ignored so that no call throws.
        try {
            // 1 is the default count; the -1 from playMusic loops without end.
            if (loops != 1) {
                player.setLoopCount(loops);
            }
            // Rewinds so a reused player, such as a music track, starts from the beginning.
            player.setMediaTime(0);
            player.start();
        } catch (final Throwable e) {
        }
    }

    private static void halt(final javax.microedition.media.Player player) {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (final Throwable e) {
        }
    }
}
