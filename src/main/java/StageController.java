import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Runs a stage's scripts: the intro when the stage starts, a piece's script as
 * a cut-scene or at once during play, and the tests of its guard scripts.
 */
public final class StageController {

    // Commands, the first argument byte of each.
    public static final byte SAY = 0;      // speaker's piece type; text: the line
    public static final byte CLEAR = 1;    // the stage is complete
    public static final byte REQUEST = 2;  // piece id, requested state
    public static final byte TOGGLE = 3;   // piece id
    public static final byte MOVE = 4;     // piece id, x, y
    public static final byte SHOW = 5;     // piece id, x, y
    public static final byte ANIM = 6;     // piece id, sequence
    public static final byte GIVE = 7;     // count kind (0 keys, 1 bombs), amount added
    public static final byte NEED = 8;     // count kind, least amount; text: the refusal
    public static final byte REMOVE = 9;   // piece id
    public static final byte CAMERA = 10;  // cell x, y
    public static final byte WAIT = 11;    // frames

    /** 0 nothing runs, 1 a script runs, 28 a line waits for the confirm key. */
    public byte stageState;
    private final GameCanvas game;
    private Vector intro = new Vector();
    private Vector script;
    private int line;
    private int ticks;

    public StageController(GameCanvas game) {
        this.game = game;
    }

    public void readScript(DataInputStream in) throws IOException {
        intro = ScriptReader.readScript(in);
    }

    /** Runs the intro from the given line, then hands play back to the game. */
    public void enter(int from) {
        run(intro, from);
    }

    public void startReplay(Vector commands) {
        run(commands, 0);
    }

    private void run(Vector commands, int from) {
        script = commands;
        // A line other than 0 lets the intro resume part way through.
        line = from;
        ticks = 0;
        stageState = 1;
    }

    /** Carries out a script at once, without leaving play. */
    public void queue(Vector commands) {
        for (int i = 0; i < commands.size(); i++) {
            exec((Object[]) commands.elementAt(i));
        }
    }

    /** Tests a guard script: false, with its message, when the player lacks what it needs. */
    public boolean tryQueue(Vector commands) {
        for (int i = 0; i < commands.size(); i++) {
            Object[] command = (Object[]) commands.elementAt(i);
            byte[] args = (byte[]) command[0];
            // exec has no NEED case, so inside a running script a NEED line passes at once; it
            // only refuses here.
            if (args[0] == NEED && game.player.getCount(args[1]) < args[2]) {
                game.showMessage((String) command[1]);
                return false;
            }
        }
        return true;
    }

    public void draw(Graphics g) {
        // Runs commands one after another in the same frame until one still has frames left, a
        // line waits (28) or the state changes; ticks restart for each command.
        while (stageState == 1 && line < script.size() && exec((Object[]) script.elementAt(line))) {
            line++;
            ticks = 0;
        }
        if (stageState == 1 && line >= script.size()) {
            stageState = 0;
            // Play resumes only when the game is in state 2.
            if (GameCanvas.state == 2) {
                game.enterLevel();
            }
        }
        if (stageState == 28) {
            Object[] command = (Object[]) script.elementAt(line);
            String text = (String) command[1];
            // Box height is lines times line height plus 8: two lines of 14 pixels give 36, so the
            // speaker is drawn at 208 - 36 - 5 = 167.
            int height = new TextLayout(text, 158, Settings.lineHeight, 10, Settings.font, true).lines.length
                    * Settings.lineHeight + 8;
            game.drawTip(g, text);
            game.drawSpeaker(g, 5, 208 - height - 5, ((byte[]) command[0])[1]);
        }
    }

    public void onKey(int keyCode, int gameAction) {
        // Only FIRE (game action 8) moves past a line.
        if (stageState == 28 && gameAction == 8) {
            line++;
            ticks = 0;
            stageState = 1;
        }
    }

    // Returns false while the command still has frames to run.
    private boolean exec(Object[] command) {
        byte[] args = (byte[]) command[0];
        switch (args[0]) {
            case SAY:
                // Stops the loop in draw; onKey moves on to the next line.
                stageState = 28;
                return false;
            case CLEAR:
                game.showEndScreen();
                break;
            case REQUEST:
                piece(args).setRequested(args[2]);
                break;
            case TOGGLE:
                piece(args).toggleRequested();
                break;
            case MOVE:
                piece(args).moveTo(args[2], args[3]);
                break;
            case SHOW:
                piece(args).moveAndMark(args[2], args[3]);
                break;
            case ANIM:
                piece(args).handleKey(args[2]);
                break;
            case GIVE:
                // The sum is cast to byte, so counts past 127 wrap.
                game.player.setCount((byte) (game.player.getCount(args[1]) + args[2]), args[1]);
                break;
            case REMOVE:
                piece(args).captureAndRemove();
                break;
            case CAMERA:
                // The first tick starts the scroll; later ticks only step it until stepCamera
                // reports the target reached.
                if (ticks++ == 0) {
                    game.player.clearFlag();
                    game.levelManager.scrollTowards(args[1], args[2]);
                }
                return game.levelManager.stepCamera();
            case WAIT:
                // With 5 the command returns false for ticks 0 to 4 and ends on the sixth frame.
                return ticks++ >= args[1];
        }
        return true;
    }

    private Piece piece(byte[] args) {
        return game.levelManager.pieceById(args[1]);
    }
}
