/*
 * Plays a new game from the title through name entry, stage 0's intro and exit, and stage 1 to its
 * end, checking game fields and the save stores. The methods run in name order on one shared game:
 * b walks on from where a's intro leaves the player, and c expects the name typed in a.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game: the name, stage 0's story and intro, its exit, and stage 1 played to a new record. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends Phone {

    @Test
    public void a_newGameTakesANameThenRunsTheIntroLineByLine() throws Exception {
        toTitle();
        press(FIRE);
        assertEquals(8, GameCanvas.state);
        // The six presses edit the three-character name, and c later reads "BC " back from the
        // high-score store.
        press(DOWN);
        press(RIGHT);
        press(DOWN);
        press(DOWN);
        press(RIGHT);
        press(UP);
        assertEquals("BC ", game.nameBuffer.toString());
        press(SOFT_LEFT);
        waitForState(4);
        assertEquals(0, game.currentStage);
        press(FIRE);
        assertEquals(99, GameCanvas.state);
        while (GameCanvas.state == 99) {
            press(FIRE);
        }
        int lines = 0;
        // Steps one frame at a time until the game is in state 2 outside sub-state 4, confirming
        // each text line shown while the stage is in state 28.
        while (GameCanvas.subState == 4 || GameCanvas.state != 2) {
            if (game.stageController.stageState == 28) {
                lines++;
                press(FIRE);
            }
            frames(1);
        }
        assertEquals(4, lines);
        assertEquals(0, game.stageController.stageState);
    }

    @Test
    public void b_theExitCompletesStageZeroAndUnlocksStageOne() throws Exception {
        steps(RIGHT, 5);
        step(DOWN);
        waitForState(6);
        // Stage 0 ends with a score of -1 rather than a step count.
        assertEquals(-1, game.scores);
        press(FIRE);
        waitForState(4);
        assertEquals(1, game.currentStage);
        SaveStore store = new SaveStore();
        store.open("rms");
        assertEquals(1, SaveStore.getInt("plan", 0));
        store.close();
    }

    @Test
    public void c_theDoorNeedsTheKeyAndTheExitGivesANewRecord() throws Exception {
        toPlay();
        Piece door = game.levelManager.pieceById((byte) 4);
        step(RIGHT);
        steps(UP, 3);
        Piece crate = game.levelManager.pieceById((byte) 2);
        waitFor("the crate to sink", () -> crate.flagged);
        steps(UP, 5);
        step(RIGHT);
        press(FIRE);
        // Without the item, confirm at door 4 sets requestedState 2, and the next step right
        // leaves posX at 4.
        assertEquals(2, door.requestedState);
        step(RIGHT);
        assertEquals(4, game.player.posX);
        steps(LEFT, 3);
        step(DOWN);
        // Stock holds the item picked up here, and opening the door spends it.
        assertEquals(1, game.player.stock);
        step(UP);
        steps(RIGHT, 3);
        press(FIRE);
        waitFor("the door to open", () -> door.requestedState == 0 && GameCanvas.subState == 2);
        assertEquals(0, game.player.stock);
        steps(RIGHT, 8);
        waitForState(6);
        // The 26 steps set newRecord; the next confirm clears it and writes slot 00.
        assertEquals(26, game.scores);
        assertTrue(game.newRecord);
        press(FIRE);
        assertFalse(game.newRecord);
        SaveStore store = new SaveStore();
        store.open("highScore");
        assertEquals("BC ", SaveStore.getString("name00"));
        assertEquals(26, SaveStore.getInt("step00", 0));
        store.close();
    }
}
