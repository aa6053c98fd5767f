/**
 * Contains the paths to all audio resources used in the game.
 */
public class AudioPaths {

    /**
     * Sound effect resource paths; callers choose one by position, so reordering entries changes
     * which sound each index plays.
     */
    public static final String[] soundFiles = {
        "/menu.wav",
        "/card.wav",
        "/chips.wav",
        "/betcall.wav",
        "/folds.wav",
        "/panel.wav",
        "/reveal.wav",
        "/markerin.wav",
        "/markerout.wav",
        "/shuffle.wav",
        "/cardsbelive.wav"
    };

    public static final String[] musicFiles = {
        "/open.mid"
    };

    /**
     * No range check is made: an index outside 0 to getSoundCount() - 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getSoundPath(int index) {
        return soundFiles[index];
    }

    public static int getSoundCount() {
        return soundFiles.length;
    }

    public static String getMusicPath(int index) {
        return musicFiles[index];
    }
}
