/*
 * Checks what the record stores keep across a restart of the MIDlet. The first test reads the
 * seeded high scores, finishes stage 0 with the code, goes back to the title and through the
 * menus, writes one high score straight into the "highScore" store, sets two static flags against
 * their saved values and restarts; the asserts then show the game reloaded everything from the
 * stores. The second test covers keys that are not there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** What the record store keeps across a restart. */
public class SaveTest extends Phone {

    @Test
    public void progressSettingsNameAndScoresSurviveARestart() throws Exception {
        toTitle();
        assertEquals("AAA", game.levelRecordNames[0][0]);
        assertEquals("CCC", game.levelRecordNames[12][2]);
        // The third seeded record of round 12 is that round's reference score plus 30.
        assertEquals(game.refScores[12] + 30, game.levelRecords[12][2]);

        press(FIRE);
        press(DOWN);
        press(SOFT_LEFT);
        toPlay();
        for (char c : "97319731".toCharArray()) {
            press(c);
        }
        waitForState(6);
        press(FIRE);
        waitForState(4);
        toPlay();
        quitToTitle();
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        press(FIRE);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(SOFT_RIGHT);
        SaveStore store = new SaveStore();
        store.open("highScore");
        // The keys "step40" and "name40" come back as levelRecords[4][0] and
        // levelRecordNames[4][0] after the restart.
        store.put("step40", "50");
        store.put("name40", "ZED");
        store.close();

        // Both flags are set to true here, so the false values asserted after the restart can only
        // come from the saved settings.
        GameCanvas.useMode1 = true;
        Settings.mapOn = true;
        restart();
        toTitle();
        assertFalse(GameCanvas.useMode1);
        assertFalse(Settings.mapOn);
        assertEquals("BAA", game.playerName);
        assertEquals(50, game.levelRecords[4][0]);
        assertEquals("ZED", game.levelRecordNames[4][0]);
        press(FIRE);
        // With progress saved, New Game first asks for confirmation in state 7, with exitTarget 1.
        assertEquals("New Game asks to delete the progress", 7, GameCanvas.state);
        assertEquals(1, game.exitTarget);
    }

    @Test
    public void aMissingKeyReadsAsTheDefault() throws Exception {
        SaveStore store = new SaveStore();
        store.open("rms");
        // A missing key yields the given default for an int and null for a string.
        assertEquals(7, SaveStore.getInt("no such key", 7));
        assertNull(SaveStore.getString("no such key"));
        store.close();
    }
}
