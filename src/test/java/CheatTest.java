/*
 * Plays the whole story on the emulated phone: from the title it starts a new game, then for each
 * stage 0 to 16 enters play, checks that the map and the player piece are loaded, and types the
 * code until the clear state 6. After the last stage it confirms through the ending, state 100,
 * and state 12 until the title, then reads the saved progress from the record store "rms".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The code 9 7 3 1 9 7 3 1 through every story stage, to the ending and the credits. */
public class CheatTest extends Phone {

    @Test
    public void theCodeFinishesEachStageUpToTheEndingAndTheCredits() throws Exception {
        toTitle();
        press(FIRE);
        press(SOFT_LEFT);
        for (int stage = 0; stage <= 16; stage++) {
            toPlay();
            assertEquals(stage, game.currentStage);
            assertTrue(game.levelManager.mapColumns > 0);
            assertNotNull(game.player);
            assertEquals(game.player, game.levelManager.findPieceByType((byte) 0));
            for (char c : "97319731".toCharArray()) {
                press(c);
            }
            waitForState(6);
            // A stage finished by the code must not count as a new record.
            assertFalse(game.newRecord);
            press(FIRE);
        }
        waitForState(100);
        while (GameCanvas.state == 100) {
            press(FIRE);
        }
        assertEquals(12, GameCanvas.state);
        // At most 300 presses, so credits that never lead back to the title fail the assertion
        // instead of hanging the test.
        for (int i = 0; i < 300 && GameCanvas.state != 3; i++) {
            press(FIRE);
        }
        assertEquals("the credits end on the title", 3, GameCanvas.state);
        SaveStore store = new SaveStore();
        store.open("rms");
        // 16, the last stage's index, is the progress the run must leave behind.
        assertEquals(16, SaveStore.getInt("plan", 0));
        store.close();
    }
}
