/*
 * Plays single stages and Challenge rounds on one emulated phone. The superclass starts the phone
 * first; unlockAll then stores progress 16 for both lists and restarts, so every stage and round
 * can be picked. Tests run in name order and each but the last goes back to the title, because the
 * next one begins there with select. Pieces are reached by the ids of the loaded level, and a
 * removed piece reads as null.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stages played from Select Round and Challenge, with every stage and round unlocked. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest extends Phone {

    @BeforeClass
    public static void unlockAll() throws Exception {
        toTitle();
        SaveStore store = new SaveStore();
        store.open("rms");
        store.put("plan", "16");
        store.put("deathModePlan", "16");
        store.close();
        // The values are read when the game starts, so it must restart to see them.
        restart();
        toTitle();
    }

    private static Piece piece(int id) {
        return game.levelManager.pieceById((byte) id);
    }

    @Test
    public void a_walkInBothModesPushTheCrateFindPathsAndPauseOnACall() throws Exception {
        select(0, 1);
        toPlay();
        LevelMap map = game.levelManager;
        // Each path entry is byte[]{x, y}, while cellOccupied is indexed by row then column, hence
        // cell[1] before cell[0].
        Vector path = map.findPath(9, 7, 5, 7);
        assertEquals(6, path.size());
        for (int i = 0; i < path.size(); i++) {
            byte[] cell = (byte[]) path.elementAt(i);
            assertFalse(map.cellOccupied[cell[1]][cell[0]]);
        }
        assertNull("behind the shut door", map.findPath(6, 1, 4, 1));

        step(RIGHT);
        steps(UP, 2);
        // After two steps up the player is at row 7 with crate 2 one row ahead of him at row 6.
        assertEquals(7, game.player.posY);
        assertEquals(6, piece(2).posY);
        step(UP);
        waitFor("the crate to sink", () -> piece(2).flagged);
        // Once sunk, the crate no longer blocks row 5, column 3.
        assertFalse(map.cellOccupied[5][3]);
        steps(UP, 2);
        assertEquals(4, game.player.posY);

        // With useMode1 off the same keys move along other axes: after up the player is expected
        // still in column 4, and after left in row 3.
        GameCanvas.useMode1 = false;
        step(UP);
        assertEquals(4, game.player.posX);
        step(LEFT);
        assertEquals(3, game.player.posY);
        GameCanvas.useMode1 = true;

        // Putting another screen in front of the canvas pauses the game, and the right soft key
        // resumes it.
        Display.getDisplay(Main.main).setCurrent(new Form("A call"));
        waitFor("the pause", () -> GameCanvas.paused);
        Display.getDisplay(Main.main).setCurrent(game);
        press(SOFT_RIGHT);
        assertFalse(GameCanvas.paused);
        quitToTitle();
    }

    @Test
    public void b_theLeverOpensTheGateAndStartsTheLiftPipesCarryOverTheWaterATrapKills() throws Exception {
        select(0, 1);
        toPlay();
        steps(RIGHT, 2);
        step(DOWN);
        press(FIRE);
        // The lever's script sets piece 11 to state 2 and frees row 10, column 9, and lift 13 then
        // leaves column 6.
        waitFor("the lever's script", () -> GameCanvas.subState == 2 && piece(11).requestedState == 2);
        assertFalse(game.levelManager.cellOccupied[10][9]);
        waitFor("the lift to move", () -> piece(13).posX != 6);
        steps(UP, 2);
        step(RIGHT);
        press(FIRE);
        waitFor("the hold", () -> game.player.posX == 6 && game.player.state == 0);
        steps(RIGHT, 2);
        assertEquals(8, game.player.posX);
        press(FIRE);
        waitFor("the drop", () -> game.player.posX == 9 && game.player.state == 0);
        assertEquals(8, game.player.posY);
        step(DOWN);
        step(RIGHT);
        step(DOWN);
        assertEquals(0, piece(12).requestedState);
        step(RIGHT);
        // Stepping onto the trap ends in state 5; the right soft key from there goes back to the
        // title.
        waitForState(5);
        press(SOFT_RIGHT);
        waitForState(3);
    }

    @Test
    public void bb_thePlayerHugsTheBlocksAndClimbsAlongThem() throws Exception {
        select(0, 1);
        toPlay();
        steps(RIGHT, 2);
        steps(UP, 3);
        steps(RIGHT, 3);
        step(UP);
        // State 3 is the player clinging to the blocks; he keeps it while moving along them and
        // loses it on stepping down.
        assertEquals(3, game.player.state);
        assertEquals(6, game.player.posY);
        step(RIGHT);
        assertEquals(8, game.player.posX);
        assertEquals(3, game.player.state);
        step(DOWN);
        assertEquals(0, game.player.state);
        quitToTitle();
    }

    @Test
    public void c_aBombBreaksTheWallAndKillsWhoStandsBesideIt() throws Exception {
        select(0, 1);
        toPlay();
        step(LEFT);
        steps(UP, 3);
        // BOMB is key 48, the 0 key: the first press plants a bomb, taking the player from 2 bombs
        // to the 1 asserted below, and the next blows it up.
        press(BOMB);
        PlayerController bomb = game.levelManager.controller;
        waitFor("the bomb", () -> bomb.hasItem());
        assertEquals(1, game.player.bombs);
        steps(RIGHT, 3);
        press(BOMB);
        // The blast removes pieces 7 and 8 three cells away, and the player there survives with
        // state 0.
        waitFor("the wall and the barrel to break", () -> piece(7) == null && piece(8) == null);
        assertEquals(0, game.player.state);
        steps(LEFT, 3);
        step(UP);
        assertEquals(5, game.player.posY);
        step(DOWN);
        press(BOMB);
        waitFor("the bomb", () -> bomb.hasItem());
        step(RIGHT);
        press(BOMB);
        // A bomb blown up beside the player ends the stage in state 5; FIRE retries it, and the
        // stage starts again with 2 bombs.
        waitForState(5);
        press(FIRE);
        toPlay();
        assertEquals(2, game.player.bombs);
        quitToTitle();
    }

    @Test
    public void d_theWatchSpotsAndCatchesTakenFromBehindHeIsCapturedAndBombsRunOut() throws Exception {
        select(1, 3);
        toPlay();
        assertEquals(12, game.levelManager.mapColumns);
        steps(RIGHT, 4);
        // Four steps right put the player in the watch's sight, which fails the round in state 5.
        waitForState(5);
        press(FIRE);
        toPlay();

        press(BOMB);
        waitFor("the bomb", () -> game.levelManager.controller.hasItem());
        steps(UP, 3);
        press(BOMB);
        assertFalse(game.levelManager.controller.hasItem());
        press(BOMB);
        // The refusal text is private, so it is read through reflection.
        Field message = GameCanvas.class.getDeclaredField("message");
        message.setAccessible(true);
        assertEquals("You don't have a bomb !", message.get(game));
        assertEquals(0, game.player.state);

        steps(RIGHT, 8);
        steps(DOWN, 3);
        assertNotNull("the guard's portrait", game.levelManager.thumbnails[piece(2).pieceType]);
        press(FIRE);
        // Confirming at guard 2 runs its line, shown while stageState is 28; after it the guard is
        // gone.
        waitFor("the guard's release line", () -> game.stageController.stageState == 28);
        press(FIRE);
        waitFor("play", () -> GameCanvas.subState == 2);
        assertNull(piece(2));
        quitToTitle();
    }

    @Test
    public void e_scriptsRunToTheirEndAndAGuardScriptRefuses() throws Exception {
        select(1, 7);
        toPlay();
        assertEquals(2, game.levelManager.pieceList.size());
        // Two commands: 3 argument bytes GIVE, 0, 1 and a text of length 0, then 2 bytes WAIT, 5
        // and again length 0; the guard is one NEED, 0, 1 command whose text is "no".
        byte[] bytes = {2, 3, StageController.GIVE, 0, 1, 0, 0, 2, StageController.WAIT, 5, 0, 0};
        Vector script = ScriptReader.readScript(new DataInputStream(new ByteArrayInputStream(bytes)));
        Vector guard = ScriptReader.readScript(new DataInputStream(new ByteArrayInputStream(
                new byte[]{1, 3, StageController.NEED, 0, 1, 0, 2, 'n', 'o'})));
        // The count of kind 0 is below 1 here, so the guard refuses; after the GIVE it reads 1 and
        // passes.
        assertFalse(game.stageController.tryQueue(guard));
        game.startReplay(script);
        // A replay holds subState 4 until its last command is done; WAIT 5 returns false on ticks
        // 0 to 4 and ends on the sixth draw.
        assertEquals(4, GameCanvas.subState);
        waitFor("the script's end", () -> GameCanvas.subState == 2);
        assertEquals(1, game.player.stock);
        assertTrue(game.stageController.tryQueue(guard));

        LevelMap map = game.levelManager;
        byte x = game.player.posX, y = game.player.posY;
        // The camera target puts the player's cell at half the view width and 104 pixels down,
        // half the screen's 208 rows.
        int targetX = -map.toPixelX(x, y) + map.viewWidth / 2, targetY = -map.toPixelY(x, y) + 104;
        map.posX = targetX + 6;
        // Starting 6 and 7 pixels off the target, the camera step must still end the script.
        map.posY = targetY + 7;
        game.startReplay(ScriptReader.readScript(new DataInputStream(new ByteArrayInputStream(
                new byte[]{1, 3, StageController.CAMERA, x, y, 0, 0}))));
        waitFor("the camera on a target a few pixels off", () -> GameCanvas.subState == 2);
        quitToTitle();
    }

    @Test
    public void ee_levelDataIsReadWholeFromStreamsThatDeliverItInParts() throws Exception {
        DataInputStream parts = new DataInputStream(new SequenceInputStream(
                new ByteArrayInputStream(new byte[]{1, 2}), new ByteArrayInputStream(new byte[]{3, 4})));
        // The stream gives 2 bytes and then 2 more, so readBytes has to keep reading until all 4
        // are in.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, LevelMap.readBytes(parts, 4));
        DataInputStream buffered = new DataInputStream(new BufferedInputStream(
                new ByteArrayInputStream(new byte[]{0, 0, 5, 1, 2, 3, 4, 5, 0, 0, 42}), 4));
        LevelMap.skipEntries(buffered, 1);
        // Skipping one entry has to consume the first ten bytes, though the buffer holds only four
        // at a time, so 42 comes next.
        assertEquals(42, buffered.readByte());
    }

    @Test
    public void f_challengeStepsCountDownAndRunningOutEndsTheRound() throws Exception {
        select(1, 14);
        toPlay();
        // Round 14 starts with refScores[11] + 6 steps, and each step takes one away: after step
        // i, refScores[11] + 6 - i - 1 remain.
        assertEquals(game.refScores[11] + 6, game.stepsLeft);
        for (int i = 0; GameCanvas.state == 2; i++) {
            step(i % 2 == 0 ? RIGHT : LEFT);
            assertEquals(game.refScores[11] + 6 - i - 1, game.stepsLeft);
        }
        waitForState(5);
        // At zero steps left, play ends in state 5.
        assertEquals(0, game.stepsLeft);
        press(SOFT_RIGHT);
        waitForState(3);
    }

    @Test
    public void g_picturesRoundsShowTheirPicturesThenComplete() throws Exception {
        select(1, 16);
        // Round 16 skips play: it shows its one picture in state 101, reaches the clear state 6,
        // and FIRE leads to state 12. This test is last by name, so it does not return to the
        // title.
        waitForState(101);
        assertEquals(1, game.endImages.length);
        waitForState(6);
        press(FIRE);
        waitForState(12);
        assertNotNull(game.levelManager);
    }
}
