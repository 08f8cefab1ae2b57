/*
 * Drives the game from start-up through each title menu entry by key presses and checks the
 * states, pages, saved settings and records that follow. The methods run in name order on one
 * game, and the static menu index follows the title cursor across them, which assumes the title
 * keeps its cursor when a screen returns to it; e ends the MIDlet, so it must come last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start and the title menu's entries, reached through GameCanvas.keyPressed. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest extends Phone {

    /**
     * Index of the title entry under the cursor, as counted by choose; it starts at 0.
     */
    private static int menu;

    /**
     * Moves one entry per press toward the wanted one, mirroring each move in menu, then confirms;
     * going from 3 to 5 takes two DOWN presses.
     */
    private static void choose(int entry) throws InterruptedException {
        while (menu != entry) {
            press(entry > menu ? DOWN : UP);
            menu += entry > menu ? 1 : -1;
        }
        press(FIRE);
    }

    @Test
    public void a_startGoesFromLogoAndLoadingToSplashAndTitle() throws Exception {
        final boolean[] seen = new boolean[14];
        waitFor("the splash", () -> {
            // Marks each state met while polling; the 14 slots cover states 0 to 13.
            seen[GameCanvas.state] = true;
            return GameCanvas.state == 13;
        });
        assertTrue("logo", seen[0]);
        assertTrue("loading", seen[1]);
        press(FIRE);
        assertEquals(3, GameCanvas.state);
    }

    @Test
    public void b_helpAndAboutPageAndAboutEndsWithTheVersion() throws Exception {
        choose(4);
        assertEquals(8, GameCanvas.state);
        assertTrue(game.textPage.pages > 1);
        press(DOWN);
        assertEquals(1, game.textPage.index);
        press(UP);
        assertEquals(0, game.textPage.index);
        press(SOFT_RIGHT);
        assertEquals(3, GameCanvas.state);

        choose(6);
        String version = Main.main.getAppProperty("MIDlet-Version");
        assertNotNull(version);
        // One DOWN per page reaches the last page whatever the count, and the version must be the
        // second-to-last line there.
        for (int i = 0; i < game.textPage.pages; i++) {
            press(DOWN);
        }
        String[] lines = game.textPage.lines;
        assertEquals(game.textPage.pages - 1, game.textPage.index);
        assertEquals(version, lines[lines.length - 2]);
        press(SOFT_RIGHT);
    }

    @Test
    public void c_settingsToggleAndAreSaved() throws Exception {
        choose(5);
        assertTrue(GameCanvas.useMode1);
        press(FIRE);
        assertFalse(GameCanvas.useMode1);
        press(DOWN);
        press(FIRE);
        assertFalse(Settings.mapOn);
        SaveStore store = new SaveStore();
        store.open("ctrl");
        // Both settings are stored as strings, and each reads "1" after being turned off.
        assertEquals("1", SaveStore.getString("value"));
        assertEquals("1", SaveStore.getString("smap"));
        store.close();
        // Confirm on the map entry and then on the one above turns both settings back on.
        press(FIRE);
        press(UP);
        press(FIRE);
        assertTrue(GameCanvas.useMode1 && Settings.mapOn);
        press(SOFT_RIGHT);
        assertEquals(3, GameCanvas.state);
    }

    @Test
    public void d_highScoresListTheRoundsAndShowTheBestThree() throws Exception {
        choose(3);
        assertEquals(13, Texts.roundNames.length);
        assertEquals(0, game.scoreView);
        press(DOWN);
        press(FIRE);
        assertEquals(1, game.scoreView);
        assertEquals("AAA", game.levelRecordNames[1][0]);
        // Round 1's third record holds its reference score plus 30 under the name AAA.
        assertEquals(game.refScores[1] + 30, game.levelRecords[1][2]);
        press(SOFT_RIGHT);
        assertEquals(0, game.scoreView);
        press(SOFT_RIGHT);
        assertEquals(3, GameCanvas.state);
    }

    @Test
    public void e_exitAsksAndYesEndsTheMidlet() throws Exception {
        choose(7);
        assertEquals(7, GameCanvas.state);
        press(SOFT_RIGHT);
        assertEquals(3, GameCanvas.state);
        // The cursor is still on exit, so confirm asks again.
        press(FIRE);
        assertEquals(7, GameCanvas.state);
        key(FIRE, true);
        waitFor("the MIDlet's end", () -> MIDletBridge.getMIDletContext(Main.main) == null);
    }
}
