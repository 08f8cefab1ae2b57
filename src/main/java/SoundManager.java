/** Sound on or off: nothing in the game plays a sound, so it only keeps the setting. */
public final class SoundManager {

    public static boolean muted;

    public SoundManager() {
    }
}
