/*
 * Runs a 176x208 game as a full-screen canvas. The run loop repaints every frameInterval
 * milliseconds, paint draws whichever screen the static state names, and keyPressed moves between
 * screens by rewriting state, subState, infoType or exitTarget. Loading always goes through state
 * 1: startLoading spawns a repaint thread, drawLoading animates a bar and sets preDraw, run then
 * calls updateLoading to do the work chosen by loadMode, and finishLoading picks the next screen.
 * Play in state 2 is delegated to LevelMap, Piece and StageController. Stage unlocks, control
 * settings, the player name and per-round best step counts are kept in SaveStore record stores.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Screen selector read by paint, keyPressed, run and hideNotify: -1 intro prompt whose keys
     * set sound on or off, 0 logo, 1 loading, 2 play, 3 title menu, 4 stage intro, 5 game over, 6
     * stage complete panel, 7 confirm dialog, 8 info pages, 9 round select, 12 credits, 13 splash,
     * 14 fade before the next stage, 15 level with round name, 99 and 100 story pages, 101 end
     * pictures, 102 step-limit hint.
     */
    public static byte state;
    /**
     * Work the next loading pass does and where finishLoading goes afterwards: 6 first start-up, 0
     * the same loads, 2 a stage, 3 leaving play for the ending, 5 back to the title.
     */
    private static byte loadMode;
    /**
     * Sub-screen inside state 2: 2 normal play with HUD, 4 a StageController scene between damper
     * bars, 13 a fade of the middle band that advances to the next stage, 14 the background
     * quarters sliding apart before startStage(0).
     */
    public static byte subState;
    /**
     * When true, state 2 draws and drives the pause menu instead of the level; set by key code 6
     * or hideNotify, cleared by menu choices, loadStage and resumeGame.
     */
    public static boolean paused;
    public Image background;
    public static DirectGraphics directGraphics;
    /**
     * Cleared by loadStage; while true, subState 4 skips painting the level under the scene.
     */
    public boolean walkOnHalfGrid;
    public LevelMap levelManager;
    public Piece player;
    /**
     * Pop-up panel state set by showMessage and advanced by drawMessage: messageTimer counts
     * paints and messageY is the remaining inset of the opening animation.
     */
    private boolean messageOn;
    private String message;
    private byte messageTimer;
    public SoundManager sound;
    /**
     * Logo images and how many paints each stays on screen; state 0 steps through them and then
     * starts loading in mode 6.
     */
    private Image[] logoImages;
    private int[] logoDurations;
    private byte logoIndex;
    private byte logoTimer;
    public StageController stageController;
    /**
     * Set by initUrl from the URL_ECAP_GMG application property; it chooses between the two title
     * menu lists, shifts the later title indices by one, and makes resetCover load the banner
     * images.
     */
    private boolean moreGamesReady;
    public String[] menuItems;
    /**
     * preDraw tells run that the loading screen has been painted at least once; animDone tells
     * updateLoading that the bar has reached its end so finishLoading may run.
     */
    private boolean preDraw;
    private boolean animDone;
    public Image[] moreGameImages;
    /**
     * Context for the confirm and info screens: helpDone means they were opened from the pause
     * menu and return to state 2 rather than the title, helpMode makes the confirm dialog quit the
     * MIDlet instead of opening the title, and exitTarget picks which question state 7 asks.
     */
    private boolean helpMode;
    public byte exitTarget;
    private boolean helpDone;
    private Image coverImage;
    private byte frameCounter = 0;
    /**
     * Two scroll positions stepped left one pixel per splash or title paint and wrapped from -176
     * back to 176.
     */
    private short coverX;
    private short coverX2;
    /**
     * Bob offset of the side arrows, counted 0 to 5 and back by drawTitle and the settings page,
     * with arrowDirection giving the current way.
     */
    public int arrowOffset;
    public boolean arrowDirection;
    /**
     * Page shown in state 8: 1 help, 2 settings, 3 about, 4 more games, 5 high scores, 6 name
     * entry.
     */
    private byte infoType;
    /**
     * Highlighted entry of the title menu or the pause menu; both share this field, and it is
     * reset to 0 when the pause menu opens and by openSubmenu.
     */
    private byte menuIndex;
    /**
     * Direction key layout; false makes mirrorDirection turn each move a quarter turn. It is
     * stored as "0" or "1" under ctrl/value.
     */
    public static boolean useMode1 = true;
    private byte settingsIndex;
    /**
     * Paged layout for help and about, built by showInfo and paged by onAction through handleKey.
     */
    public TextLayout textPage;
    public String[] infoLines;
    public String infoText;
    private Image hudBadge;
    private Image keyIcon;
    private byte messageY;
    /**
     * Flipped by paint every 16 paints; several screens skip their prompt text while it is true,
     * which makes the prompt blink.
     */
    private boolean blinkOn;
    private byte blinkTimer;
    public boolean needRedraw;
    /**
     * Digits 1, 3, 7 and 9 typed during play within a five-second window; keyBufferTimer holds
     * when the window opened and keyBufferActive whether one is open. run closes the window after
     * five seconds so the next key starts a new buffer.
     */
    public StringBuffer keyBuffer = new StringBuffer();
    public long keyBufferTimer = 0L;
    public boolean keyBufferActive;
    /**
     * Set when the key sequence ends a story stage; showEndScreen then skips the high-score check,
     * and loadStage clears it for the next stage.
     */
    public boolean cheatUsed;
    /**
     * Round-select list: cursorRow is the highlighted visible row and scrollRow the index of the
     * first visible round, so the selected round is their sum; pickedRow is that sum taken before
     * a downward move.
     */
    private int cursorRow;
    private int scrollRow;
    private int pickedRow;
    /**
     * Extra pixels between list rows, added to Settings.lineHeight for the round and high-score
     * lists.
     */
    public byte levelRowH = 4;
    public Image arrowImage;
    public Image fingerImage;
    public Image barImage;
    /**
     * Opening width of the selection bar animation in drawArrowRow; input handlers set it to 0 so
     * the animation restarts after each move.
     */
    public int chooseLevelAnimX;
    /**
     * False while the selection bar is still opening; the round list, pause menu and high scores
     * ignore keys until drawArrowRow reports the animation finished.
     */
    public boolean selectionValid = true;
    /**
     * Index of the last visible list row, Settings.rowCount - 1.
     */
    private byte lastRow = 0;
    /**
     * Loading bar fill and frame widths; startLoading sets barW to 156 and drawLoading fills up to
     * barW - 4.
     */
    public static int barX;
    public static int barW;
    /**
     * Set once the current loadMode work is done so later updateLoading calls do not repeat it.
     */
    public boolean animReady;
    /**
     * Credits scroll distance; mode 3 loading starts it at 140 so the first text line is drawn at
     * 348 - 140 = 208, just below the screen, and each paint adds 3.
     */
    private int scrollY;
    /**
     * resReady marks that the credits have scrolled out and the short closing screen is shown;
     * titleDone lets a confirm key on that screen return to the title.
     */
    private boolean resReady;
    private boolean titleDone;
    /**
     * Lets subState 13 keep drawing the damper bars during its fade; cleared when the next stage
     * is started.
     */
    public boolean damperOn;
    /**
     * Highest unlocked story stage, saved as plan; the initial 15 is replaced by loadProgress, and
     * nextStage raises it when the last unlocked stage is cleared.
     */
    private byte maxPage = 15;
    public boolean showConfirm;
    public static byte barH;
    /**
     * Lines per help or about page; this value is replaced in calcLevelRowH and again in the
     * constructor once the bitmap font is loaded, so it ends as 140 divided by the font height,
     * for example 10 lines for a 14-pixel font.
     */
    private static byte pageLines = (byte) (140 / Settings.lineHeight);
    private boolean running = true;
    /**
     * Sleep between run loop frames in milliseconds; each frame takes this long plus the time of
     * the frame's own work.
     */
    private byte frameInterval = 50;
    /**
     * Cleared while the game over or stage complete quarters slide together, so keys cannot act
     * before the screen is complete; paint sets it again once animateIn finishes.
     */
    private boolean keysEnabled;
    /**
     * Story stage index, 0 to 16; stages 0, 6, 11 and 16 have no step count and no high-score
     * table.
     */
    public byte currentStage;
    public static Image shadowImage;
    public static Image tipImage;
    private Image buttonImage;
    /**
     * Fade state shared with other classes through the static startFade and fadeRect: fadeIn
     * chooses the direction, canDraw enables drawing, and the top byte of fadeColor is the current
     * alpha.
     */
    public static boolean fadeIn;
    public static boolean canDraw;
    public static int fadeColor;
    private static Image numsImage;
    /**
     * Keeps the loading repaint thread alive; updateLoading clears it once its work is done.
     */
    public static boolean loadingActive;
    public String roundName;
    public static Image panelBarImage;
    public boolean coverActive = false;
    private Image smallArrowImage;
    /**
     * x and y of the four 88x104 quarters of the slide transition, in the order top-left,
     * top-right, bottom-left, bottom-right.
     */
    private int[] quarterPos = new int[8];
    /**
     * Slide transition geometry: slideX and slideY are the resting origin, viewWidth and
     * viewHeight a quarter's size, slideStep the pixels moved per paint on each axis,
     * slideDistance how far a quarter travels and slideOffset how far it has moved so far.
     */
    private int slideX;
    private int slideY;
    private int viewWidth;
    private int viewHeight;
    private int slideStep = 8;
    private int slideDistance;
    private int slideOffset;
    public static String url;
    /**
     * More-games carousel: four banners, moreGameState 0 at rest or 1 sliding, moreGameDir the
     * slide direction, moreGameCurrent and moreGameNext the banners involved, moreGameAnimOffset
     * the slide progress up to 150, and moreGameBob the bob of the corner arrows.
     */
    public Image[] moreGameBanners;
    public Image moreGameArrow;
    public int moreGameAnimOffset = 0;
    public int moreGameState = 0;
    public int moreGameDir = 0;
    public int moreGameCurrent = 0;
    public int moreGameNext = 0;
    public int moreGameBob = 0;
    public boolean moreGameBobUp;
    /**
     * Paged story layout used by states 99 and 100, built by setStoryText.
     */
    public TextLayout storyText;
    /**
     * Steps used on the current stage, printed on the complete panel; -1 marks the stepless stages
     * 0, 6, 11 and 16, and other stages start at 0.
     */
    public short scores = -1;
    /**
     * Row of levelRecords for the current story stage: stages 1-5 map to rows 0-4, 7-10 to 5-8 and
     * 12-15 to 9-12; on the stepless stages it keeps its previous value.
     */
    public int recordIndex;
    /**
     * High-score screen: scoreCursor and scoreScroll work like cursorRow and scrollRow over
     * Texts.roundNames, and scoreView is 0 for the list or 1 for one round's table.
     */
    public byte scoreScroll;
    public byte scoreCursor;
    public byte scoreView;
    /**
     * Three best step counts per round, lowest first, with the matching player names at the same
     * positions.
     */
    public short[][] levelRecords = new short[Texts.roundNames.length][3];
    public String[][] levelRecordNames = new String[Texts.roundNames.length][3];
    /**
     * One reference step count per scored round, in recordIndex order; initHighScores seeds the
     * default tables from it and death mode gives the reference plus 6 steps.
     */
    public final short[] refScores = new short[]{117, 59, 121, 95, 83, 105, 43, 62, 36,
                                                79, 153, 31, 140};
    /**
     * Set by recordHighScore when the last run beat a table entry; the complete screen prints a
     * note and its confirm key saves the table.
     */
    public boolean newRecord;
    /**
     * Name being entered, three characters, started as three copies of the character set's first
     * character; resetName rebuilds it the same way.
     */
    public StringBuffer nameBuffer = new StringBuffer(new StringBuffer()
            .append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".substring(0, 1))
            .append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".substring(0, 1))
            .append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".substring(0, 1)).toString());
    /**
     * playerName is the confirmed name saved under playerName/player; nameCursor is the position
     * being edited and charIndex that character's index in the character set, with currentChar as
     * scratch for the lookup.
     */
    public String playerName;
    public int nameCursor;
    public int charIndex;
    public int currentChar;
    /**
     * Bitmap font loaded once from /res/font.ssf and shared by all instances; its height sizes
     * pages, menus and message panels.
     */
    public static BitmapFont font;
    /**
     * Step budget shown during death-mode rounds, set by loadStage.
     */
    public short stepsLeft = 0;
    public byte gameMode = 0; //0 story mode 1 death mode
    /**
     * deathModePlan is the highest unlocked death-mode round, saved beside plan; modeRound is the
     * round being played.
     */
    public byte deathModePlan = 0;
    public byte modeRound = 0;
    /**
     * End-picture sequence for death rounds 11 and 16: the images, whether they are loaded, when
     * state 101 began, and the picture shown.
     */
    public Image[] endImages;
    public boolean endImagesLoaded;
    public long endAnimStart;
    public byte endAnimFrame;

    static {
        url = null;
    }

    /**
     * Sets up the logo screen; only the logo image and the font are read here, and everything else
     * waits for loading mode 6. An exception is printed and construction still completes, leaving
     * any field not yet assigned unset.
     */
    public GameCanvas() throws Exception {
        logoIndex = 0;
        logoTimer = 0;
        keysEnabled = true;
        stageController = new StageController(this);
        // calcLevelRowH needs only Settings.lineHeight, so it can run before the font is read.
        calcLevelRowH();
        try {
            logoImages = new Image[]{Image.createImage("/res/logo2.png")};
            // 110 paints with the 50 ms frame sleep keeps the logo up for at least 5.5 seconds
            // unless a key skips it.
            logoDurations = new int[]{110};
            state = 0;
            // Reading the application property in initUrl needs the MIDlet instance; without it
            // moreGamesReady stays false.
            if (Main.main != null) {
                initUrl();
            }
            if (font == null) {
                font = new BitmapFont(new DataInputStream(this.getClass().getResourceAsStream("/res/font.ssf")));
            }
            pageLines = (byte) (140 / font.height);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sizes the list screens from Settings.lineHeight: rows of lineHeight + levelRowH pixels over
     * the 208-pixel height, less four rows for the title bands, capped at 17. With a 12-pixel line
     * height, 208 / 16 = 13, minus 4 gives 9 rows and lastRow 8.
     */
    private void calcLevelRowH() {
        pageLines = (byte) (208 / Settings.lineHeight - 4);
        barH = 16;
        Settings.rowCount = (byte) (208 / (Settings.lineHeight + levelRowH) - 4);
        if (Settings.rowCount > 17) {
            Settings.rowCount = 17;
        }
        lastRow = (byte) (Settings.rowCount - 1);
    }

    /**
     * Draws one frame of the current state, reports any exception through Main.report, and then
     * advances the shared blink timer so blinkOn flips every 16 paints.
     */
    public final void paint(Graphics g) {

        // Each paint takes a fresh DirectGraphics for this Graphics; the static fadeRect draws its
        // translucent fills through it.
        directGraphics = DirectUtils.getDirectGraphics(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        System.currentTimeMillis();
        try {
            switch (state) {
                case -1:
                    drawBackground(g, 0, 0, "", true, (byte) 0);
                    drawText(g, Texts.intro, 8, 104 - Settings.lineHeight, (byte) 2, new int[]{10679285, 6710886}, 160, 10, true);
                    drawSoftKeys(g, "", "");
                    break;
                case 0: {
                    // Logo screen: each paint counts logoTimer up to the image's duration and then
                    // steps to the next image; past the last one the images are dropped and
                    // start-up loading begins.
                    if (logoIndex >= logoImages.length) {
                        logoImages = null;
                        // Returns at once because startLoading has already switched state to the
                        // loading screen.
                        startLoading((byte) 6);
                        return;
                    }
                    if (logoIndex == logoImages.length - 1) {
                    }
                    g.setColor(16777215);
                    g.fillRect(0, 0, 176, 208);
                    // Centres the logo on a white screen from its own size.
                    int transitionX = (176 - logoImages[logoIndex].getWidth()) / 2;
                    int transitionY = (208 - logoImages[logoIndex].getHeight()) / 2;
                    g.drawImage(logoImages[logoIndex], transitionX, transitionY, 0);
                    if (logoTimer >= logoDurations[logoIndex]) {
                        ++logoIndex;
                        logoTimer = 0;
                    } else {
                        ++logoTimer;
                    }
                    break;
                }
                case 1: {
                    drawLoading(g);
                    break;
                }
                case 2: {
                    drawGame(g);
                    break;
                }
                case 3: {
                    drawTitle(g);
                    break;
                }
                case 4: {
                    drawBackground(g, 0, 0, "", true, (byte) 0);
                    drawStageName(g);
                    // The layout is built only to count lines, so the blinking instruction sits
                    // half a line above the bottom edge however many lines it wraps to.
                    TextLayout instructionText = new TextLayout(Texts.instruction, 160, Settings.lineHeight, 10, Settings.font, true);
                    if (!blinkOn) {
                        int textY = 208 - Settings.lineHeight * instructionText.lines.length - Settings.lineHeight / 2;
                        drawText(g, Texts.instruction, 8, textY, (byte) 2, new int[]{10679285, 6710886}, 160, 10, true);
                    }
                    break;
                }
                case 5: {
                    // Game over: animateIn slides the four background quarters together first, and
                    // only when it reports done are keys enabled again and the text drawn.
                    if (animateIn(g)) {
                        keysEnabled = true;
                        drawBackground(g, 0, 0, "", true, (byte) 0);
                        // The block is centred assuming two lines plus 10 pixels; the second text
                        // starts below however many lines the first one used.
                        int textHeight = Settings.lineHeight * 2 + 10;
                        int textY = (208 - textHeight) / 2;
                        int endingLines = drawText(g, Texts.ending1, 8, textY, (byte) 1, new int[]{10679285, 0}, 160, 10, true);
                        drawText(g, Texts.ending2, 8, textY + Settings.lineHeight * endingLines, (byte) 1, new int[]{10679285, 0}, 160, 10, true);
                        drawSoftKeys(g, "", "");
                        return;
                    }
                    break;
                }
                case 6: {

                    // Stage complete: after the same slide-in, a panel sized to its content is
                    // centred with the player's thumbnail above it.
                    if (animateIn(g)) {
                        keysEnabled = true;
                        drawBackground(g, 0, 0, "", true, (byte) 0);
                        g.setClip(0, 0, 176, 208);
                        // Panel height is the wrapped title text, plus the label lines and one
                        // line for the number when the stage has a step count, plus 22 pixels of
                        // padding, plus the record note when newRecord is set.
                        int bound = (new TextLayout(Texts.completeThisStage, 95, Settings.lineHeight, 10, Settings.font, true)).lines.length * Settings.lineHeight;
                        // Each temporary layout is only counted and dropped; the collector is
                        // asked to run between them to keep heap use low.
                        System.gc();
                        Thread.yield();
                        int stepsHeight;
                        if (scores != -1) {
                            stepsHeight = (new TextLayout("The steps you used :", 95, Settings.lineHeight, 10, Settings.font, true).lines.length + 1) * Settings.lineHeight + 22;
                        } else {
                            stepsHeight = 22;
                        }
                        int panelHeight = bound + stepsHeight;
                        System.gc();
                        Thread.yield();
                        if (newRecord) {
                            panelHeight += (new TextLayout("Congratulations! New record !", 95, Settings.lineHeight, 10, Settings.font, true)).lines.length * Settings.lineHeight;
                        }
                        System.gc();
                        Thread.yield();
                        // Centred vertically, then moved down by half the thumbnail height so
                        // panel and thumbnail are centred as a pair; a 40-pixel panel under a
                        // 30-pixel thumbnail lands at 84 + 15 = 99.
                        int panelY = (208 - panelHeight) / 2;
                        if (levelManager != null && levelManager.thumbnails != null && player != null && levelManager.thumbnails[player.pieceType] != null) {
                            panelY += levelManager.thumbnails[player.pieceType].getHeight() / 2;
                        }
                        if (levelManager != null && levelManager.thumbnails != null && player != null && levelManager.thumbnails[player.pieceType] != null) {
                            g.drawImage(levelManager.thumbnails[player.pieceType], 29, panelY - levelManager.thumbnails[player.pieceType].getHeight(), 0);
                        }
                        drawPanel(g, 29, panelY, 117, panelHeight);
                        int titleLines = drawText(g, Texts.completeThisStage, 40, panelY + 11, (byte) 0, new int[]{10679285, 10679285}, 95, 10, true);
                        int stepLines = 0;
                        // The step count and the record note are printed only in story mode.
                        if (scores != -1 && gameMode == 0) {
                            stepLines = drawText(g, "The steps you used :", 40, panelY + 11 + titleLines * Settings.lineHeight, (byte) 0, new int[]{10679285, 10679285}, 95, 10, true);
                            drawText(g, "" + scores, 40, panelY + 11 + (titleLines + stepLines) * Settings.lineHeight, (byte) 0, new int[]{15725074, 15725074}, 95, 10, true);
                        }
                        if (newRecord && gameMode == 0) {
                            drawText(g, "Congratulations! New record !", 40, panelY + 11 + (titleLines + stepLines + 1) * Settings.lineHeight, (byte) 0, new int[]{15725074, 15725074}, 95, 10, true);
                        }
                        drawSoftKeys(g, "", null);
                        System.gc();
                        Thread.yield();
                        return;
                    }
                    break;
                }
                case 7: {
                    // Confirm dialog: exitTarget 0 asks before leaving (to the title or out of the
                    // MIDlet), 1 before deleting the saved progress.
                    switch (exitTarget) {
                        case 0: {
                            drawBackground(g, 0, 0, "", true, (byte) 0);
                            drawText(g, Texts.confirmInfo, 8, 104 - Settings.lineHeight, (byte) 2, new int[]{10679285, 6710886}, 160, 10, true);
                            break;
                        }
                        case 1: {
                            drawBackground(g, 0, 0, "", true, (byte) 0);
                            drawText(g, "The saved game will be deleted . Continue ?", 8, 104 - Settings.lineHeight * 2, (byte) 2, new int[]{10679285, 6710886}, 160, 10, true);
                            break;
                        }
                    }
                    drawSoftKeys(g, "", "");
                    break;
                }
                case 8: {
                    drawHelpSettings(g);
                    break;
                }
                case 9: {
                    drawLevelSelect(g);
                    drawSoftKeys(g, "", "");
                    break;
                }
                case 12: {
                    drawBackground(g, 0, 0, "", false, (byte) 0);
                    if (resReady) {
                        g.setClip(0, 0, 176, 208);
                        // Closing screen after the credits, shown once resReady is set; drawing it
                        // also sets titleDone so the confirm key can leave.
                        String s2 = "More fun games\nwww.examplegames.example";
                        int n39 = (208 - 2 * (Settings.lineHeight + 2)) / 2;
                        TextLayout textLayout;
                        (textLayout = new TextLayout(s2, 140, Settings.lineHeight, 100, Settings.font, true)).setStyle((byte) 3, 10679285, -1, 0);
                        textLayout.draw(g, 18, n39);
                        drawSoftKeys(g, "", null);
                        titleDone = true;
                        return;
                    }
                    g.setClip(0, 0, 176, 208);
                    String s = "Solid Weapon 2\n\nDeveloped and published by examplegames - 100% game juice\nDeveloping and distributing high-quality games .\nWebsite\nwww.examplegames.example\n\nCredits\n\nProducer\nAlex\nSam\n\nDesign\nSam\nRobin\nAlex\nCasey\n\nGRAPHIC DESIGN\nCasey\nJordan\nTaylor\nMorgan\nRiley\n\nORIGINAL MUSIC\nQuinn\n\nPROGRAMMER\nAlex\nAvery\nDrew\n\nMarketing\nBlake\n\nQUALITY ASSURANCE\nCameron\nParker\nQuinn\nReese";
                    // Credits start at 348 - scrollY and rise 3 pixels a paint; they count as
                    // finished once their top is more than the block's full height plus 140 pixels
                    // above the screen.
                    int textY = 348 - scrollY;
                    boolean finished = false;
                    TextLayout creditsText;
                    (creditsText = new TextLayout(s, 140, Settings.lineHeight, 100, Settings.font, true)).setStyle((byte) 3, 10679285, -1, 0);
                    creditsText.draw(g, 18, textY);
                    int fontHeight = font.height;
                    if (textY < -(creditsText.lines.length * fontHeight + 140)) {
                        finished = true;
                    }
                    if (!finished) {
                        scrollY += 3; // scroll speed
                        break;
                    }
                    resReady = true;
                    startFade(true, 0);
                    break;
                }
                case 13: {
                    drawCover(g);
                    // Splash over the cover image, with the prompt placed two font heights above
                    // the bottom and blinking.
                    TextLayout splashText = new TextLayout(Texts.splashInfo, 142, Settings.lineHeight, 10, Settings.font, true);
                    int fontHeight = font.height;
                    if (!blinkOn) {
                        drawText(g, Texts.splashInfo, 17, 208 - splashText.lines.length * fontHeight - fontHeight * 2, (byte) 2, new int[]{10679285, 0}, 142, 10, true);
                    }
                    break;
                }
                case 14: {
                    // Fades the whole screen to black; once fadeRect reports done, the next stage
                    // or round is loaded.
                    if (fadeRect(g, 0, 0, 176, 208)) {
                        advanceKey();
                    }
                    break;
                }
                case 15: {
                    levelManager.paint(g);
                    TextLayout roundText;
                    (roundText = new TextLayout(roundName, 166, Settings.lineHeight, 10, Settings.font, true)).setStyle((byte) 0, 16776960, 0, 0);
                    // Black strip at the bottom sized to the wrapped round name plus 5 pixels,
                    // with the text 5 pixels in from its left and top.
                    int size = roundText.lines.length * Settings.lineHeight + 5;
                    int textY = 208 - size + 5;
                    g.setColor(0);
                    g.fillRect(0, 208 - size, 176, size);
                    roundText.draw(g, 5, textY);
                    drawSoftKeys(g, "", null);
                    break;
                }
                case 99: {
                    drawBackground(g, 0, 0, "", true, (byte) 0);
                    // Opening story page; keyPressed pages it and starts play after the last page.
                    storyText.draw(g, 17, 34);
                    drawSoftKeys(g, "", null);
                    break;
                }
                case 100: {
                    drawBackground(g, 0, 0, "", false, (byte) 0);
                    if (storyText != null) {
                        storyText.draw(g, 17, 34);
                    }
                    drawSoftKeys(g, "", null);
                    break;
                }
                case 101: {
                    drawEndAnim(g);
                    break;
                }
                case 102: {
                    drawBackground(g, 0, 0, "", true, (byte) 0);
                    drawSoftKeys(g, "", null);
                    TextLayout hintText;
                    (hintText = new TextLayout("You have limited steps to pass the stage.", 160, Settings.lineHeight, 10, Settings.font, true)).setStyle((byte) 3, 16776960, 0, 0);
                    hintText.draw(g, 8, 104);
                    break;
                }
            }
        } catch (Exception ex) {
            Main.report(ex);
            ex.printStackTrace();
        }
        if (blinkTimer >= 16) {
            blinkTimer = 0;
            blinkOn = !blinkOn;
        }
        ++blinkTimer;
    }

    /**
     * Picks one of three text looks and returns the number of wrapped lines, which callers use to
     * place the next text: mode 0 is plain color[0], mode 1 the same with a one-pixel shadow, mode
     * 2 color[0] with color[1] through drawStyledText. Any other mode draws nothing and returns 1.
     */
    private int drawText(Graphics g, String s, int x, int y, byte mode, int[] color, int width, int max, boolean isStatic) {
        int lines = 1;
        switch (mode) {
            case 0:
                lines = drawShadowedText(g, s, x, y, color[0], false, width, max, Settings.font, (byte) 3, isStatic);
                break;
            case 1:
                lines = drawShadowedText(g, s, x, y, color[0], true, width, max, Settings.font, (byte) 3, isStatic);
                break;
            case 2:
                lines = drawStyledText(g, s, x, y, color[0], color[1], true, width, max, Settings.font, 3, isStatic);
                break;
        }
        return lines;
    }

    /**
     * Draws the loading bar, a centred 156-pixel frame at y 178 with a fill of barX pixels, plus
     * version text in start-up mode or the stage name in stage mode. The fill grows 3 pixels a
     * paint up to barW - 4; animDone turns true once it is full, and preDraw lets run start
     * updateLoading.
     */
    private void drawLoading(Graphics g) {
        int barEnd = barW - 4;
        drawBackground(g, 0, 0, "", true, (byte) 0);
        int width = (176 - barW) / 2;
        g.setColor(10679285);
        g.fillRect(width + 2, 180, barX, 5);
        g.setColor(11920359);
        g.drawRect(width, 178, barW, 8);
        if (loadMode == 6) {
            int textY = 104 - Settings.lineHeight * 2;
            int lines = drawText(g, Texts.versionText, 8, textY, (byte) 2, new int[]{10679285, 0}, 160, 10, false);
            int nextY = textY + Settings.lineHeight * lines;
            drawText(g, "2006-2008", 0, nextY + Settings.lineHeight * lines, (byte) 2, new int[]{10679285, 0}, 176, 10, false);
        } else if (loadMode == 2) {
            drawStageName(g);
        }
        if (barX < barEnd) {
            // Clamped so the last step stops at the end rather than passing it: a fill of 150 goes
            // to 152, not 153.
            barX = barX + 3 <= barEnd ? barX + 3 : barEnd;
        }
        animDone = barX >= barEnd;
        preDraw = true;
    }

    /**
     * Drops the more-games images and asks for a collection; finishLoading calls it after every
     * loading pass.
     */
    private void releaseImages() {
        if (moreGameImages != null) {
            int i = 0;
            while (i < moreGameImages.length) {
                moreGameImages[i] = null;
                ++i;
            }
            moreGameImages = null;
        }
        System.gc();
        Thread.yield();
    }

    /**
     * Opens the confirm dialog (state 7) with its return and action context.
     */
    private void setNextScreen(boolean helpDone, boolean helpMode, byte exitTarget) {
        this.helpMode = helpMode;
        this.helpDone = helpDone;
        state = 7;
        this.exitTarget = exitTarget;
    }

    /**
     * Opens an info page. Only help and about build textPage here; the other types draw their
     * content anew each paint. About appends the MIDlet-Version application property and a closing
     * line to its text before it is laid out.
     */
    private void showInfo(boolean helpDone, byte type) {
        infoType = type;
        state = 8;
        this.helpDone = helpDone;
        settingsIndex = 0;
        infoLines = null;
        infoText = null;
        if (infoType == 1) {
            infoText = "Game Introduction\n\nDr.King is working on a secret weapon that threatens all humanity. Michael, knowing his evil plan, is determined to stop him. Will Michael succeed and save Ellen confronted with the looming dangers?\n\nInstructions:\n\nPlayer should try to avoid detection and complete all the missions .\n\nHow to play:\n\n1.Use navigation key or number keys 2 ,4 ,6 ,8 to move .\n2.Press Center key on pad or number 5 key to confirm.\n3.Press 0 key to plant and detonate the bomb.";
        } else if (infoType == 3) {
            infoText = "Solid Weapon 2\n\nDeveloped and published by examplegames - 100% game juice\nDeveloping and distributing high-quality games .\n\nWebsite\nwww.examplegames.example\n\nCredits\n\nProducer\nAlex\nSam\n\nDesign\nSam\nRobin\nAlex\nCasey\n\nGRAPHIC DESIGN\nCasey\nJordan\nTaylor\nMorgan\nRiley\n\nORIGINAL MUSIC\nQuinn\n\nPROGRAMMER\nAlex\nAvery\nDrew\n\nMarketing\nBlake\n\nQUALITY ASSURANCE\nCameron\nParker\nQuinn\nReese\n\nVersion\n";
        }
        if (infoLines != null || infoText != null) {
            if (infoType == 1) {
                textPage = new TextLayout(infoText, 160, Settings.lineHeight, pageLines, Settings.font, true);
            } else {
                if (infoType != 3) {
                    return;
                }
                if (infoLines != null) {
                    infoLines[infoLines.length - 2] = Main.main.getAppProperty("MIDlet-Version");
                } else {
                    infoText = new StringBuffer().append(infoText).append(Main.main.getAppProperty("MIDlet-Version")).append("\n(c) 2007 ExampleGames.").toString();
                }
                textPage = new TextLayout(infoText, 160, Settings.lineHeight, pageLines, Settings.font, true);
            }
            textPage.setStyle((byte) 3, 10679285, 997176, 0);
        }
    }

    /**
     * Marks the cover as active, steps the two scroll positions and draws the cover image at the
     * origin.
     */
    private void drawCover(Graphics g) {
        coverActive = true;
        coverX += -1;
        coverX2 += -1;
        if (coverX <= -176) {
            coverX = 176;
        }
        if (coverX2 <= -176) {
            coverX2 = 176;
        }
        g.drawImage(coverImage, 0, 0, 0);
    }

    /**
     * Shows one title entry at a time near the bottom, with two 9-pixel arrows on either side that
     * bob outward and back by arrowOffset.
     */
    private void drawTitle(Graphics g) {
        drawCover(g);
        menuItems = !moreGamesReady ? Texts.titleMenu : Texts.pauseMenu;
        int n2 = font.height;
        int stringWidth = font.measure(menuItems[menuIndex].toCharArray());
        int n3 = (176 - stringWidth) / 2 - 9;
        // Text top is three font heights above the bottom; the arrows sit (height - 9) / 2 lower
        // to centre them on it, so a 14-pixel font puts the text at 166 and the arrows at 168.
        int c = 208 - n2 - n2 * 2 + (n2 - 9) / 2;
        drawArrow(g, n3 - arrowOffset, c, 0);
        drawArrow(g, n3 + stringWidth + 9 + arrowOffset, c, 3);
        drawText(g, menuItems[menuIndex], 0, 208 - n2 - n2 * 2, (byte) 0, new int[]{10679285, -14277081}, 176, 10, true);
        drawSoftKeys(g, "", "");
        if (arrowDirection) {
            if (arrowOffset < 5) {
                ++arrowOffset;
            } else {
                arrowDirection = false;
            }
        } else if (arrowOffset > 0) {
            --arrowOffset;
        } else {
            arrowDirection = true;
        }
    }

    /**
     * Clears to black and tiles the background image from (x, y), one column and row beyond 176
     * and 208 divided by the tile size so the screen stays covered when the origin is shifted.
     * With showTitle it blanks 34-pixel bands at top and bottom and centres the title in the top
     * band. With no background image only the black fill is drawn.
     */
    private void drawBackground(Graphics g, int x, int y, String title, boolean showTitle, byte align) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (background == null) {
            return;
        }
        int col;
        int row;
        for (col = 0; col < 176 / background.getWidth() + 1; ++col) {
            for (row = 0; row < 208 / background.getHeight() + 1; ++row) {
                g.drawImage(background, x + col * background.getWidth(), y + row * background.getHeight(), 0);
            }
        }
        if (showTitle) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 34);
            g.fillRect(0, 174, 176, 34);
            drawStyledText(g, title, 2, 17 - Settings.lineHeight / 2, 10679285, 997176, true, 172, 10, Settings.font, align, true);
        }
    }

    /**
     * Pause menu: the list is centred from the item count and pushed 15 pixels down;
     * selectionValid stays false until the bar animation behind the highlighted row has opened.
     */
    private void drawMainMenu(Graphics g) throws Exception {
        drawBackground(g, 0, 0, "", true, (byte) 0);
        int lineHeight = Settings.lineHeight + 4;
        int n3 = (176 - lineHeight * Texts.settingsMenu.length) / 2 + 15;
        selectionValid = drawArrowRow(g, 44, n3 + menuIndex * lineHeight + 1);
        for (int i = 0; i < Texts.settingsMenu.length; ++i) {
            if (i == menuIndex) {
                drawText(g, Texts.settingsMenu[i], 43, n3 + 3, (byte) 0, new int[]{10679285, 10679285}, 90, 10, true);
            } else {
                drawText(g, Texts.settingsMenu[i], 43, n3 + 3, (byte) 2, new int[]{997176, 9276813}, 90, 10, true);
            }
            n3 += lineHeight;
        }
        drawSoftKeys(g, "", "");
    }

    private void drawHelpSettings(Graphics g) throws Exception {
        String title = "";
        switch (infoType) {
            case 1: {
                title = "Help";
                break;
            }
            case 2: {
                title = "Settings";
                break;
            }
            case 3: {
                title = "About";
                break;
            }
        }
        drawBackground(g, 0, 0, title, true, (byte) 0);
        switch (infoType) {
            case 1:
            case 3: {
                // The page arrows appear only when there are pages before or after the current
                // one.
                if (textPage.index > 0) {
                    drawArrow(g, 83, 25, 2);
                }
                if (textPage.index < textPage.pages - 1) {
                    drawArrow(g, 83, 174, 1);
                }
                if (textPage != null) {
                    textPage.draw(g, 8, 37);
                }
                drawSoftKeys(g, null, "");
                return;
            }
            case 2: {
                // n5 is the running y of the settings rows and n6 the wrapped line count of the
                // last row, so a row that wraps pushes the next one down.
                int n5 = 44;
                int n6 = 1;
                g.setClip(0, 0, 176, 208);
                for (int i = 0; i < 2; ++i) {
                    switch (i) {
                        case 0: {
                            n6 = drawStyledText(g, "Direction Control" + "  " + (useMode1 ? "Mode1" : "Mode2"), 10, n5, (i == settingsIndex) ? 6710886 : 997176, (i == settingsIndex) ? 10679285 : 9276813, true, 156, n5, Settings.font, 3, true);
                            if (i == settingsIndex) {
                                drawArrow(g, 10 - arrowOffset, n5, 3);
                                drawArrow(g, 157 + arrowOffset, n5, 0);
                            }
                            break;
                        }
                        case 1: {
                            n6 = drawStyledText(g, "Map" + "  " + (Settings.mapOn ? "On" : "Off"), 10, n5, (i == settingsIndex) ? 6710886 : 997176, (i == settingsIndex) ? 10679285 : 9276813, true, 156, n5, Settings.font, 3, true);
                            if (i == settingsIndex) {
                                drawArrow(g, 10 - arrowOffset, n5, 3);
                                drawArrow(g, 157 + arrowOffset, n5, 0);
                            }
                            break;
                        }
                        case 2: {
                            n6 = drawStyledText(g, "Sound effects" + "  " + (SoundManager.muted ? "Off" : "On"), 10, n5, (i == settingsIndex) ? 6710886 : 997176, (i == settingsIndex) ? 10679285 : 9276813, true, 156, n5, Settings.font, 3, true);
                            if (i == settingsIndex) {
                                drawArrow(g, 10 - arrowOffset, n5, 3);
                                drawArrow(g, 157 + arrowOffset, n5, 0);
                            }
                            break;
                        }
                    }
                    n5 += n6 * Settings.lineHeight;
                }
                // While the direction row is selected, two hint lines show which digit keys move
                // diagonally in the current mode.
                if (settingsIndex == 0) {
                    int hintY = n5 + (Settings.lineHeight + 2);
                    int n7 = drawStyledText(g, "Up Left" + (useMode1 ? "2" : "4") + " " + "Up Right" + (useMode1 ? "6" : "2"), 10, hintY, 6710886, 10679285, true, 156, 10, Settings.font, 3, true);
                    int n8 = hintY + n7 * Settings.lineHeight;
                    drawStyledText(g, "Down Left" + (useMode1 ? "4" : "8") + " " + "Down Right" + (useMode1 ? "8" : "6"), 10, n8, 6710886, 10679285, true, 156, 10, Settings.font, 3, true);
                }
                drawSoftKeys(g, "", "");
                if (arrowDirection) {
                    if (arrowOffset < 5) {
                        ++arrowOffset;
                    } else {
                        arrowDirection = false;
                    }
                } else if (arrowOffset > 0) {
                    --arrowOffset;
                } else {
                    arrowDirection = true;
                }
                return;
            }
            case 4: {
                drawMoreGames(g);
                return;
            }
            case 5: {
                drawHighScores(g);
                return;
            }
            case 6: {
                drawNameEntry(g);
                return;
            }
        }
    }

    /**
     * Routes keys on the info pages by infoType. Key code 7 leaves to play or title on every page
     * except high scores, where scoreKey uses it to step back from a round's table first.
     */
    private void onAction(int index, int direction) {
        if (index == 7 && infoType != 5) {
            state = (byte) (helpDone ? 2 : 3);
            return;
        }
        switch (infoType) {
            case 0:
            case 1:
            case 3: {
                if (textPage != null) {
                    textPage.handleKey(index, direction, (byte) 1);
                    return;
                }
                return;
            }
            case 2: {
                // Confirm (fire or key code 6) toggles the selected setting and stores it at once,
                // so the choice survives a restart; updateLoading reads the values back on
                // start-up.
                if (direction == 8 || index == 6) {
                    switch (settingsIndex) {
                        case 0: {
                            useMode1 = !useMode1;
                            saveRecord("ctrl", "value", useMode1 ? "0" : "1");
                            return;
                        }
                        case 1: {
                            Settings.mapOn = !Settings.mapOn;
                            saveRecord("ctrl", "smap", Settings.mapOn ? "0" : "1");
                            return;
                        }
                        case 2: {
                            toggleSound();
                            return;
                        }
                    }
                    return;
                }
                if (direction == 1) {
                    if (settingsIndex > 0) {
                        --settingsIndex;
                    }
                    return;
                }
                if (direction != 6) {
                    return;
                }
                if (settingsIndex < 1) {
                    ++settingsIndex;
                    return;
                }
                return;
            }
            case 4: {
                moreGamesInput(direction);
                return;
            }
            case 5: {
                if (!selectionValid) {
                    return;
                }
                scoreKey(index, direction);
                return;
            }
            case 6: {
                handleNameKey(index, direction);
                return;
            }
        }
    }

    /**
     * Pause menu keys: back resumes; confirm on entries 0 to 5 resumes, reloads the stage, opens
     * help or settings (both return to play), asks before going to the title, or asks before
     * quitting. Up and down wrap around Texts.settingsMenu.
     */
    private void onMenuKey(int index, int direction) throws Exception {
        chooseLevelAnimX = 0;
        if (direction == 7) {
            paused = false;
            return;
        }
        if (direction == 8 || index == 6) {
            switch (menuIndex) {
                case 0: {
                    paused = false;
                    return;
                }
                case 1: {
                    startLoading((byte) 2);
                    return;
                }
                case 2: {
                    showInfo(true, (byte) 1);
                    return;
                }
                case 3: {
                    showInfo(true, (byte) 2);
                    return;
                }
                case 4: {
                    setNextScreen(true, false, (byte) 0);
                    return;
                }
                case 5: {
                    setNextScreen(true, true, (byte) 0);
                    return;
                }
            }
            return;
        }
        switch (direction) {
            case 1: {
                if (menuIndex > 0) {
                    --menuIndex;
                    return;
                }
                menuIndex = (byte) (Texts.settingsMenu.length - 1);
                return;
            }
            case 6: {
                if (menuIndex < Texts.settingsMenu.length - 1) {
                    ++menuIndex;
                    return;
                }
                menuIndex = 0;
                return;
            }
        }
    }

    /**
     * Draws play, the pause menu while paused, and then any pop-up message on top.
     */
    private void drawGame(Graphics g) throws Exception {
        if (paused) {
            drawMainMenu(g);
            return;
        }
        switch (subState) {
            case 2: {
                levelManager.paint(g);
                drawHud(g);
                levelManager.drawOverlay(g);
                // Death mode shows the remaining step budget except on the special rounds 3, 7, 11
                // and 16, which load no budget.
                if (gameMode == 1 && modeRound != 3 && modeRound != 7 && modeRound != 11 && modeRound != 16) {
                    int textHeight = font.height * 3 / 2;
                    g.setClip(0, 0, 176, 208);
                    drawText(g, new StringBuffer().append("Steps:").append(stepsLeft).toString(), 0, 208 - textHeight, (byte) 2, new int[]{9276813, 10679285}, 176, 10, true);
                }
                drawArrow(g, 0, 199, 1);
                break;
            }
            case 4: {
                if (!walkOnHalfGrid) {
                    levelManager.paint(g);
                }
                drawDamper(g, 40);
                stageController.draw(g);
                break;
            }
            case 13: {
                if (damperOn) {
                    drawDamper(g, 40);
                }
                // Fades only the 128-pixel band between the damper bars; the next stage starts
                // when the fade completes.
                if (fadeRect(g, 0, 40, 176, 128)) {
                    advanceAfterDraw();
                }
                break;
            }
            case 14: {
                levelManager.paint(g);
                // The level is painted first, so the background quarters sliding outward uncover
                // it; startStage(0) runs when they are fully out.
                if (animateOut(g)) {
                    startStage(0);
                }
                break;
            }
        }
        drawMessage(g);
        System.currentTimeMillis();
    }

    /**
     * HUD: the badge and count while bombs remain, and the key icon while the player holds stock.
     */
    private void drawHud(Graphics g) {
        if (player.bombs > 0) {
            g.drawImage(hudBadge, 5, 5, 0);
            drawNumber(g, new StringBuffer().append(player.bombs).append("").toString(), 25, 5, 0);
        }
        if (player.stock > 0) {
            g.drawImage(keyIcon, 45, 2, 0);
        }
    }

    /**
     * Shows a pop-up text panel for about 11 paints; calling it again restarts the timer and the
     * opening animation with the new text.
     */
    public final void showMessage(String message) {
        messageOn = true;
        messageTimer = 0;
        this.message = message;
        messageY = 10;
    }

    /**
     * Measures the text, capped at 116 pixels, keeps a tenth of that width as margin on each side
     * and wraps into the rest, so 100 pixels of text wraps at 80. The panel opens as messageY
     * falls from 10 by 4 a paint, drawn smaller by twice messageY; text appears only once messageY
     * has gone to 0 or below, on the fourth paint. The panel hides after the paint on which
     * messageTimer reaches 10.
     */
    private void drawMessage(Graphics g) {
        if (messageOn) {
            int n = font.measure(message.toCharArray());
            if (n > 116) {
                n = 116;
            }
            int n2 = n / 10;
            TextLayout textLayout;
            (textLayout = new TextLayout(message, n - n2 * 2, Settings.lineHeight, 10, Settings.font, true)).setStyle((byte) 3, 10679285, -1, 0);
            int n4 = font.height;
            int a = textLayout.lines.length * n4 + 10;
            g.setClip(0, 0, 176, 208);
            drawPanel(g, 4, 2 + messageY, n, a - messageY * 2);
            if (messageTimer >= 10) {
                messageOn = false;
            }
            ++messageTimer;
            if (messageY > 0) {
                messageY -= 4;
            } else {
                textLayout.draw(g, 4 + n2, 5);
                messageY = 0;
            }
        }
    }

    /**
     * In Mode2, turns each direction a quarter turn: up becomes right, left becomes up, right
     * becomes down and down becomes left; Mode1 and other actions pass through unchanged.
     */
    private int mirrorDirection(int gameAction) {
        int mirrored = gameAction;
        if (!useMode1) {
            switch (gameAction) {
                case 1: {
                    mirrored = 5;
                    break;
                }
                case 2: {
                    mirrored = 1;
                    break;
                }
                case 5: {
                    mirrored = 6;
                    break;
                }
                case 6: {
                    mirrored = 2;
                    break;
                }
            }
        }
        return mirrored;
    }

    /**
     * Takes the piece of type 0 from the loaded level as the player and starts play.
     */
    public final void enterLevel() {
        player = levelManager.findPieceByType((byte) 0);
        startLevel();
    }

    /**
     * Black bars from the top down to height and from y 155 to the bottom, each edged by a grey
     * line; it always returns true.
     */
    private static boolean drawDamper(Graphics g, int height) {
        g.setColor(0);
        g.fillRect(0, 0, 176, height);
        g.fillRect(0, 155, 176, 53);
        g.setColor(6710886);
        g.drawLine(0, height, 176, height);
        g.drawLine(0, 155, 176, 155);
        return true;
    }

    /**
     * Switches to normal play and lets the player piece claim and refresh; it does nothing while
     * game over is showing, so that screen is not replaced.
     */
    private void startLevel() {
        if (state == 5) {
            return;
        }
        state = 2;
        subState = 2;
        player.claimAndRefresh();
    }

    public final void showNotify() {
    }

    /**
     * When the canvas is hidden during play, the game pauses so the pause menu is shown on return.
     */
    public final void hideNotify() {
        switch (state) {
            case 2: {
                pauseIfPlaying();
                return;
            }
            case 12: {
                return;
            }
        }
    }

    private void pauseIfPlaying() {
        if (state == 2) {
            paused = true;
        }
    }

    public final void keyPressed(int n) {
        if (!keysEnabled) {
            return;
        }
        // During a StageController scene, keys are ignored unless its stageState is 0 or 28 or the
        // pause menu is open.
        if (state == 2 && subState == 4 && stageController.stageState != 28 && stageController.stageState != 0 && !paused) {
            return;
        }
        // Negative key codes are folded to positive, so the FullCanvas soft keys -6 and -7 arrive
        // as 6 and 7; getGameAction then maps arrows and digits to game actions.
        int c = Math.abs(n);
        int gameAction = getGameAction(c);
        try {
            switch (state) {
                case -1: {
                    // Fire or key code 6 turns sound on, key code 7 turns it off, and both move to
                    // the splash screen.
                    if (gameAction == 8 || c == 6) {
                        SoundManager.muted = false;
                        state = 13;
                        return;
                    }
                    if (c == 7) {
                        SoundManager.muted = true;
                        state = 13;
                    }
                    return;
                }
                case 0: {
                    ++logoIndex;
                    logoTimer = 0;
                    return;
                }
                case 2: {
                    // Key code 6 opens the pause menu from play, with menuIndex reset so it opens
                    // on its first entry.
                    if (!paused && isSelectKey(c)) {
                        menuIndex = 0;
                        pauseIfPlaying();
                        return;
                    }
                    if (paused) {
                        if (!selectionValid) {
                            return;
                        }
                        onMenuKey(c, gameAction);
                        return;
                    }
                    // Key code 35, the '#' key, is ignored during play.
                    if (c == 35) {
                        return;
                    }
                    switch (subState) {
                        case 2: {
                            // Movement is remapped for the chosen control mode before the player
                            // piece sees it.
                            final int mirrorDirection = mirrorDirection(gameAction);
                            player.handleKeyPress(c, mirrorDirection);
                            break;
                        }
                        case 4: {
                            stageController.onKey(c, gameAction);
                            break;
                        }
                    }
                    // The first key after the window closed starts a new empty buffer and a new
                    // five-second window.
                    if (!keyBufferActive) {
                        keyBufferActive = true;
                        keyBufferTimer = System.currentTimeMillis();
                        keyBuffer = null;
                        keyBuffer = new StringBuffer();
                    }
                    switch (c) {
                        case 49: {
                            keyBuffer.append("1");
                            break;
                        }
                        case 51: {
                            keyBuffer.append("3");
                            break;
                        }
                        case 55: {
                            keyBuffer.append("7");
                            break;
                        }
                        case 57: {
                            keyBuffer.append("9");
                            break;
                        }
                    }
                    // A digit typed more than five seconds after the window opened discards the
                    // whole buffer, including the digit just added.
                    if (System.currentTimeMillis() - keyBufferTimer > 5000L) {
                        keyBufferActive = false;
                        keyBuffer = null;
                        keyBuffer = new StringBuffer();
                    }
                    // cheat code: finishes the current stage at once
                    if (keyBuffer.toString().equals("97319731")) {
                        // In story mode the flag keeps this finish out of the high-score tables;
                        // death mode records no high scores.
                        if (gameMode == 0) {
                            cheatUsed = true;
                        }
                        showEndScreen();
                        keyBuffer = null;
                        keyBuffer = new StringBuffer();
                        keyBufferActive = false;
                        return;
                    }
                    return;
                }
                case 3: {
                    if (gameAction == 8 || c == 6) {
                        // Two menu lists: with the more-games entry present, index 6 does nothing
                        // here and About and Exit move down to 7 and 8.
                        if (moreGamesReady) {
                            switch (menuIndex) {
                                case 0: {
                                    // New game: with progress saved (maxPage above 0) a confirm
                                    // dialog asks before deleting it; otherwise both unlock
                                    // counters are reset and name entry opens.
                                    if (maxPage > 0) {
                                        setNextScreen(false, false, (byte) 1);
                                        return;
                                    }
                                    maxPage = 0;
                                    deathModePlan = 0;
                                    resetName();
                                    showInfo(false, (byte) 6);
                                    return;
                                }
                                case 1: {
                                    // Story and death mode both open the round list with the
                                    // cursor on the highest unlocked round.
                                    gameMode = 0;
                                    clampCursor();
                                    state = 9;
                                    return;
                                }
                                case 2: {
                                    gameMode = 1;
                                    clampDeathCursor();
                                    state = 9;
                                    return;
                                }
                                case 3: {
                                    showInfo(false, (byte) 5);
                                    scoreView = 0;
                                    return;
                                }
                                case 4: {
                                    showInfo(false, (byte) 1);
                                    return;
                                }
                                case 5: {
                                    showInfo(false, (byte) 2);
                                    return;
                                }
                                case 6: {
                                    return;
                                }
                                case 7: {
                                    showInfo(false, (byte) 3);
                                    return;
                                }
                                case 8: {
                                    setNextScreen(false, true, (byte) 0);
                                    return;
                                }
                                default: {
                                    return;
                                }
                            }
                        } else {
                            switch (menuIndex) {
                                case 0: {
                                    if (maxPage > 0) {
                                        setNextScreen(false, false, (byte) 1);
                                        return;
                                    }
                                    maxPage = 0;
                                    deathModePlan = 0;
                                    resetName();
                                    showInfo(false, (byte) 6);
                                    return;
                                }
                                case 1: {
                                    gameMode = 0;
                                    clampCursor();
                                    state = 9;
                                    return;
                                }
                                case 2: {
                                    gameMode = 1;
                                    clampDeathCursor();
                                    state = 9;
                                    return;
                                }
                                case 3: {
                                    showInfo(false, (byte) 5);
                                    scoreView = 0;
                                    return;
                                }
                                case 4: {
                                    showInfo(false, (byte) 1);
                                    return;
                                }
                                case 5: {
                                    showInfo(false, (byte) 2);
                                    return;
                                }
                                case 6: {
                                    showInfo(false, (byte) 3);
                                    return;
                                }
                                case 7: {
                                    setNextScreen(false, true, (byte) 0);
                                    return;
                                }
                                default: {
                                    return;
                                }
                            }
                        }
                    }
                    if (c == 7) {
                        setNextScreen(false, true, (byte) 0);
                        return;
                    }
                    // Up and left move to the previous entry and down and right to the next,
                    // wrapping at both ends.
                    switch (gameAction) {
                        case 1:
                        case 2: {
                            if (menuIndex > 0) {
                                --menuIndex;
                            } else {
                                menuIndex = (byte) (menuItems.length - 1);
                            }
                            return;
                        }
                        case 5:
                        case 6: {
                            if (menuIndex < menuItems.length - 1) {
                                ++menuIndex;
                            } else {
                                menuIndex = 0;
                            }
                            return;
                        }
                        default:
                            return;
                    }
                }
                case 4: {
                    // Story stage 0 shows the opening story before play; death round 0 shows the
                    // step-limit hint; any other stage starts the slide-out into play.
                    if (currentStage == 0 && gameMode != 1) {
                        if (gameAction == 8) {
                            state = 99;
                            setStoryText("After Michael thwarted Dr.King's plan to mass-produce a bio-chemical weapon, everyone believed that peace had been restored, except for Michael. He knew Dr.King was still alive. It turned out that he was right. Ellen, Dr.King's ex-assistant, was kidnapped and Michael followed the tracks to Dr.King's new base.");
                        }
                        return;
                    }
                    if (gameAction == 8) {
                        if (gameMode == 1 && modeRound == 0) {
                            state = 102;
                            return;
                        }
                        resumeGame();
                    }
                    return;
                }
                case 5: {
                    if (gameAction == 8 || c == 6) {
                        int n2;
                        // Retrying after game over resets the step count (-1 for the stepless
                        // stages, 0 otherwise) and reloads the same stage.
                        if (currentStage != 0 && currentStage != 6 && currentStage != 11 && currentStage != 16) {
                            n2 = 0;
                        } else {
                            n2 = -1;
                        }
                        scores = (short) n2;
                        startLoading((byte) 2);
                        return;
                    }

                    if (gameAction == 7) {
                        openSubmenu();
                        return;
                    }
                    return;
                }
                case 6: {
                    if (gameAction == 8 || c == 6) {
                        // Confirming the complete screen saves the round's table in story mode
                        // when a new record was set, then fades to black; state 14 loads the next
                        // stage when the fade ends.
                        if (!newRecord) {
                            state = 14;
                            startFade(true, 0);
                        } else {
                            if (gameMode == 0) {
                                saveHighScores();
                            }
                            newRecord = false;
                            state = 14;
                            startFade(true, 0);
                        }
                    }
                    return;
                }
                case 7: {
                    switch (exitTarget) {
                        case 0: {
                            if (gameAction == 7) {
                                state = (byte) (helpDone ? 2 : 3);
                                return;
                            }
                            if (gameAction == 8 || c == 6) {
                                if (helpMode) {
                                    Main.main.destroyApp(true);
                                    return;
                                }
                                openSubmenu();
                                return;
                            }
                            return;
                        }
                        case 1: {
                            if (gameAction == 7) {
                                state = 3;
                                return;
                            }
                            // Deleting the save resets both unlock counters in memory and goes to
                            // name entry; they reach the record store when the stage load saves
                            // progress.
                            if (gameAction == 8 || c == 6) {
                                maxPage = 0;
                                deathModePlan = 0;
                                resetName();
                                showInfo(false, (byte) 6);
                                return;
                            }
                            return;
                        }
                        default:
                            return;
                    }
                }
                case 8: {
                    onAction(c, gameAction);
                    return;
                }
                case 9: {
                    // Keys wait until the selection bar has opened; back returns to the title and
                    // confirm loads the selected round.
                    if (!selectionValid) {
                        return;
                    }
                    if (gameAction == 7) {
                        state = 3;
                        return;
                    }
                    if (gameAction == 8 || c == 6) {
                        selectStage();
                    } else {
                        moveLevelCursor(gameAction);
                    }
                    return;
                }
                case 12: {
                    if (gameAction != 8 && c != 6) {
                        return;
                    }
                    // Before the credits have finished, the confirm key does nothing.
                    if (titleDone) {
                        openSubmenu();
                        return;
                    }
                    return;
                }
                case 13: {
                    if (gameAction == 8) {
                        state = 3;
                        return;
                    }
                    return;
                }
                case 15: {
                    if (gameAction == 8) {
                        state = 2;
                        return;
                    }
                    return;
                }
                case 99: {
                    // handleKey returns true once the story has been paged past its end.
                    if (storyText.handleKey(c, gameAction, (byte) 0)) {
                        resumeGame();
                        return;
                    }
                    return;
                }
                case 100: {
                    if (!storyText.handleKey(c, gameAction, (byte) 0)) {
                        return;
                    }
                    state = 12;
                    return;
                }
                case 102: {
                    if (gameAction != 8 && c != 6) {
                        return;
                    }
                    resumeGame();
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lazily loads the finger and bar images, then draws the selection bar opening from the centre
     * of the 88-pixel row at x, with the two halves of the finger image moving outward on each
     * side. It returns false while the animation is still opening and true once it has opened.
     */
    private boolean drawArrowRow(Graphics g, int x, int y) {
        if (fingerImage == null) {
            try {
                fingerImage = Image.createImage("/res/chooseLevelFinger.png");
                barImage = Image.createImage("/res/chooseLevelBar.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        int n2 = fingerImage.getWidth() / 2;
        final int height = fingerImage.getHeight();
        final int width2 = (176 - barImage.getWidth()) / 2;
        final int height2 = barImage.getHeight();
        int n3 = x + (44 - n2);
        int right = n3 + n2;
        // The bar is clipped to a window that widens by chooseLevelAnimX on each side; the
        // finger's left half is clipped to move left with the window and its right half to move
        // right.
        g.setClip(n3 - chooseLevelAnimX, y, chooseLevelAnimX * 2 + n2 * 2, height2);
        g.drawImage(barImage, width2, y, 0);
        g.setClip(n3 - chooseLevelAnimX, y, n2, height);
        g.drawImage(fingerImage, n3 - chooseLevelAnimX, y, 0);
        g.setClip(right + chooseLevelAnimX, y, n2, height);
        g.drawImage(fingerImage, right + chooseLevelAnimX - n2, y, 0);
        g.setClip(0, 0, 176, 208);
        // Steps are 0, 13, 26, 39, 52: four paints return false and the fifth, with 52 at least
        // 44, returns true; the value is capped at 88.
        if (chooseLevelAnimX < 44) {
            chooseLevelAnimX = (chooseLevelAnimX + 13 < 88) ? chooseLevelAnimX + 13 : 88;
            return false;
        }
        return true;
    }

    /**
     * Lists Settings.rowCount rounds from scrollRow, centred vertically, with the selected one
     * highlighted behind the opening bar. The top half of the arrow image shows above the list
     * when the selection is past the first round, and its bottom half below when a further
     * unlocked round exists; rounds past the unlock counter are shown as locked.
     */
    private void drawLevelSelect(Graphics g) {

        // Top of the list, centring all rows of lineHeight + levelRowH pixels in the 208-pixel
        // height.
        int n = (208 - Settings.rowCount * (Settings.lineHeight + levelRowH)) / 2;
        g.setClip(0, 0, 176, 208);
        drawBackground(g, 0, 0, "Select Round", true, (byte) 0);
        if (arrowImage == null) {
            try {
                arrowImage = Image.createImage("/res/chooseLevelArrow.png");
            } catch (IOException ex) {
            }
        }
        final int width = arrowImage.getWidth();
        final int n2 = arrowImage.getHeight() >> 1;
        final int x = (176 - width) / 2;
        if (gameMode == 0) {
            if (cursorRow + scrollRow > 0) {
                g.setClip(x, n - 10, width, n2);
                g.drawImage(arrowImage, x, n - 10, 0);
            }
            if (cursorRow + scrollRow < maxPage) {
                g.setClip(x, n + (levelRowH + Settings.lineHeight) * Settings.rowCount + 1, width, n2);
                // The image is drawn half its height above the clip so only its lower half shows.
                g.drawImage(arrowImage, x, n + (levelRowH + Settings.lineHeight) * Settings.rowCount + 1 - n2, 0);
            }
            g.setColor(16777215);
            selectionValid = drawArrowRow(g, 44, n + cursorRow * (levelRowH + Settings.lineHeight) - 2);
            for (int i = 0; i < Settings.rowCount; ++i) {
                int stage = i + scrollRow;
                String s = Texts.stageName((byte) stage);
                if (stage == cursorRow + scrollRow) {
                    drawText(g, s, 8, n + i * (levelRowH + Settings.lineHeight), (byte) 0, new int[]{10679285, 10679285}, 160, 10, true);
                } else {
                    drawText(g, (stage <= maxPage) ? s : "Deactivated", 8, n + i * (levelRowH + Settings.lineHeight), (byte) 2, new int[]{997176, 9276813}, 160, 10, true);
                }
            }
            return;
        }
        if (gameMode == 1) {
            if (cursorRow + scrollRow > 0) {
                g.setClip(x, n - 10, width, n2);
                g.drawImage(arrowImage, x, n - 10, 0);
            }
            if (cursorRow + scrollRow < deathModePlan) {
                g.setClip(x, n + (levelRowH + Settings.lineHeight) * Settings.rowCount + 1, width, n2);
                g.drawImage(arrowImage, x, n + (levelRowH + Settings.lineHeight) * Settings.rowCount + 1 - n2, 0);
            }
            g.setColor(16777215);
            selectionValid = drawArrowRow(g, 44, n + cursorRow * (levelRowH + Settings.lineHeight) - 2);
            for (int j = 0; j < Settings.rowCount; ++j) {
                int stage = j + scrollRow;
                String s = Texts.deathLevelNames[stage];
                if (stage == cursorRow + scrollRow) {
                    drawText(g, s, 8, n + j * (levelRowH + Settings.lineHeight), (byte) 0, new int[]{10679285, 10679285}, 160, 10, true);
                } else {
                    // the special rounds stay hidden until they are reached
                    String s2 = (stage <= deathModePlan) ? s : ((stage != 3 && stage != 7 && stage != 11 && stage != 16) ? "Deactivated" : "?????");
                    drawText(g, s2, 8, n + j * (levelRowH + Settings.lineHeight), (byte) 2, new int[]{997176, 9276813}, 160, 10, true);
                }
            }
        }

    }

    /**
     * Moves the round-select cursor up or down, scrolling the list at its edges; other actions
     * only restart the bar animation.
     */
    private void moveLevelCursor(int n) {
        chooseLevelAnimX = 0;
        if (gameMode == 0) {
            switch (n) {
                case 1: {
                    if (cursorRow > 0) {
                        --cursorRow;
                        break;
                    }
                    if (cursorRow <= 0 && scrollRow > 0) {
                        --scrollRow;
                        break;
                    }
                    break;
                }
                case 6: {
                    pickedRow = cursorRow + scrollRow;
                    // The cursor may not pass the last visible row or the last unlocked round; on
                    // the last row the list scrolls while a further unlocked round remains. With
                    // maxPage 12 and lastRow 8, the cursor walks rows 0 to 8 and then the list
                    // scrolls until scrollRow is 4 and round 12 is the bottom row.
                    byte b = lastRow > maxPage ? maxPage : lastRow;
                    if (cursorRow < b) {
                        ++cursorRow;
                        break;
                    }
                    if (cursorRow >= lastRow && pickedRow < maxPage) {
                        ++scrollRow;
                    }
                    break;
                }
            }
        } else if (gameMode == 1) {
            switch (n) {
                case 1: {
                    if (cursorRow > 0) {
                        --cursorRow;
                        break;
                    }
                    if (cursorRow <= 0 && scrollRow > 0) {
                        --scrollRow;
                        break;
                    }
                    break;
                }
                case 6: {
                    pickedRow = cursorRow + scrollRow;
                    byte b = lastRow > deathModePlan ? deathModePlan : lastRow;
                    if (cursorRow < b) {
                        ++cursorRow;
                        break;
                    }
                    if (cursorRow >= lastRow && pickedRow < deathModePlan) {
                        ++scrollRow;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Maps folded key codes to MIDP game-action values: arrow codes 1-4 and the digits 2, 8, 4 and
     * 6 (key codes 50, 56, 52, 54) to UP 1, DOWN 6, LEFT 2 and RIGHT 5; code 5 and digit 5 to FIRE
     * 8; codes 7 and 11 to 7, which handlers here treat as back. Anything else gives 10000, which
     * none of the handlers in this class test.
     */
    public final int getGameAction(int n) {
        switch (n) {
            case 1:
            case 50: {
                return 1;
            }
            case 2:
            case 56: {
                return 6;
            }
            case 3:
            case 52: {
                return 2;
            }
            case 4:
            case 54: {
                return 5;
            }
            case 5:
            case 53: {
                return 8;
            }
            case 7:
            case 11: {
                return 7;
            }
        }
        return 10000;
    }

    /**
     * True only for key code 6.
     */
    private static boolean isSelectKey(int i) {
        if (i == 6) {
            return true;
        }

        return false;
    }

    /**
     * Forwards the release to the player as a game action, with the same scene filter as
     * keyPressed but without the exception for the pause menu.
     */
    public final void keyReleased(int n) {
        if (state == 2 && subState == 4 && stageController.stageState != 28 && stageController.stageState != 0) {
            return;
        }
        final int gameAction = getGameAction(Math.abs(n));

        if (player != null) {
            player.onKeyReleased(gameAction);
        }
    }

    /**
     * Switches to the loading screen and resets its bar and flags. A short-lived thread repaints
     * every 20 ms while loadingActive is set, so the bar keeps being drawn while updateLoading
     * blocks the run thread with resource loads; after loadingActive is cleared it paints once
     * more and ends.
     */
    private void startLoading(final byte mode) throws Exception {
        state = 1;
        loadMode = mode;
        barX = 0;
        barW = 156;
        preDraw = false;
        animDone = false;
        animReady = false;
        // Drops the more-games banners before loading; resetCover reloads them for the title.
        resetTransition();
        new Thread() {
            private final GameCanvas canvas;

            {
                canvas = GameCanvas.this;
                loadingActive = true;
            }

            public final void run() {
                while (true) {
                    try {
                        while (true) {
                            canvas.repaint(0, 0, 176, 208);
                            if (!loadingActive) {
                                break;
                            }
                            Thread.sleep(20L);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        continue;
                    }
                    canvas.repaint(0, 0, 176, 208);
                    return;
                }
            }
        }.start();
    }

    /**
     * Called by run on each frame of state 1 once the screen has been painted. The first call does
     * the loadMode work and sets animReady; every call then jumps the bar to full and stops the
     * repaint thread, and the call that finds animDone set by the following paint moves on through
     * finishLoading.
     */
    private void updateLoading() throws Exception {
        if (!animReady) {
            switch (loadMode) {
                case 0:
                case 6: {
                    // Start-up reads the saved store, the control and map settings, the unlock
                    // counters, the player name with its high scores, and the shared images.
                    loadRecord("rms", "record");
                    final String s = loadRecord("ctrl", "value");
                    // A missing control setting means Mode1; only a stored "1" selects Mode2, and
                    // likewise only "1" turns the map off.
                    useMode1 = (s == null || !s.equals("1"));
                    final String mapSetting = loadRecord("ctrl", "smap");
                    if (mapSetting != null) {
                        Settings.mapOn = !mapSetting.equals("1");
                    }
                    loadProgress();
                    loadPlayerName();
                    loadImages();
                    resetCover();
                    final String[] array = {"/res/title.mid", "/res/win.mid", "/res/kill.wav", "/res/bomb.wav", "/res/knock.wav", "/res/tip.mid", "/res/lose.mid", "/res/open.mid", "/res/alarm.mid"};
                    sound = new SoundManager();
                    animReady = true;
                    break;
                }
                case 2: {
                    int scores;
                    if (currentStage != 0 && currentStage != 6 && currentStage != 11 && currentStage != 16) {
                        scores = 0;
                    } else {
                        scores = -1;
                    }
                    this.scores = (short) scores;
                    loadStage(false);
                    // The unlock counters are stored on every stage load, so progress made by
                    // nextStage is saved as the new stage starts.
                    saveProgress();
                    animReady = true;
                    break;
                }
                case 3: {
                    scrollY = 140;
                    if (levelManager != null) {
                        levelManager.release();
                    }
                    resetCover();
                    break;
                }
                case 5: {
                    resetCover();
                    animReady = true;
                    break;
                }
            }
        }
        barX = barW - 4;
        loadingActive = false;
        repaint();
        if (animDone) {
            finishLoading();
        }
    }

    /**
     * Enters a StageController scene (subState 4) with the given entry.
     */
    private void startStage(final int n) throws Exception {
        state = 2;
        subState = 4;
        stageController.enter(n);
    }

    public final void startReplay(final Vector vector) {
        try {
            state = 2;
            subState = 4;
            stageController.startReplay(vector);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the event data for one stage from a packed resource: LevelMap skips to entry b,
     * StageController reads the stage script, then a count byte gives how many pieces follow, and
     * the pieces with ids 1 to count that exist in the level read their scripts in order.
     */
    private void loadResource(final String s, final byte b) throws Exception {
        DataInputStream stream;
        LevelMap.skipEntries(stream = new DataInputStream(this.getClass().getResourceAsStream(s)), b);
        stageController.readScript(stream);
        byte count = stream.readByte();
        for (int i = 0; i < count; i++) {
            Piece piece;
            if ((piece = levelManager.pieceById((byte) (i + 1))) != null) {
                piece.readScripts(stream);
            }
        }
        stream.close();
    }

    /**
     * Goes back to the title through loading mode 5, freeing the level and restarting the title
     * menu at its first entry.
     */
    private void openSubmenu() throws Exception {
        if (levelManager != null) {
            levelManager.release();
        }
        menuIndex = 0;
        startLoading((byte) 5);
    }

    /**
     * Game over: prepares the quarters off screen for animateIn and blocks keys until they have
     * met.
     */
    public final void showGameOver() {
        state = 5;
        resetSlideOut();
        keysEnabled = false;
    }

    /**
     * Leaves play for the ending; the mode 3 load releases the level, and the credits flags are
     * cleared so the credits scroll from the start.
     */
    public final void finishGame() throws Exception {
        startLoading((byte) 3);
        titleDone = false;
        resReady = false;
    }

    /**
     * Stage complete: checks for a new story record unless the stage was skipped by the key
     * sequence, drops any end pictures, and prepares the slide-in with keys blocked.
     */
    public final void showEndScreen() {
        state = 6;
        if (gameMode == 0 && !cheatUsed) {
            recordHighScore();
        }
        if (endImagesLoaded) {
            unloadEndImages();
        }
        resetSlideOut();
        keysEnabled = false;
    }

    /**
     * Starts the round chosen in the list; the step count and recordIndex are then taken from
     * currentStage.
     */
    private void selectStage() throws Exception {
        if (gameMode == 0) {
            currentStage = (byte) (cursorRow + scrollRow);
        } else if (gameMode == 1) {
            modeRound = (byte) (cursorRow + scrollRow);
        }
        if (currentStage != 0 && currentStage != 6 && currentStage != 11 && currentStage != 16) {
            scores = 0;
        } else {
            scores = -1;
        }
        // Maps the stage to its table row; stage 8 gives row 6.
        if (currentStage > 0 && currentStage < 6) {
            recordIndex = currentStage - 1;
        } else if (currentStage > 6 && currentStage < 11) {
            recordIndex = currentStage - 2;
        } else if (currentStage > 11 && currentStage < 16) {
            recordIndex = currentStage - 3;
        }
        startLoading((byte) 2);
    }

    private void advanceKey() throws Exception {
        nextStage();
    }

    /**
     * Moves to the following stage or round and loads it; after story stage 16 or the last death
     * round it goes to the ending instead. Clearing the highest unlocked entry also raises its
     * counter, so finishing stage 3 with maxPage 3 sets both to 4, while replaying stage 1 with
     * maxPage 3 only moves to stage 2.
     */
    public final void nextStage() throws Exception {
        if (gameMode == 0) {
            if (currentStage + 1 >= 17) {
                finishGame();
                return;
            }
            if (currentStage < maxPage) {
                currentStage++;
            } else if (currentStage >= maxPage) {
                currentStage++;
                maxPage++;
            }
        } else if (gameMode == 1) {
            if (modeRound >= Texts.deathLevelNames.length - 1) {
                finishGame();
                return;
            }
            if (modeRound < deathModePlan) {
                modeRound++;
            } else if (modeRound >= deathModePlan) {
                modeRound++;
                deathModePlan++;
            }
        }
        if (currentStage > 0 && currentStage < 6) {
            recordIndex = currentStage - 1;
        } else if (currentStage > 6 && currentStage < 11) {
            recordIndex = currentStage - 2;
        } else if (currentStage > 11 && currentStage < 16) {
            recordIndex = currentStage - 3;
        }
        if (currentStage != 0 && currentStage != 6 && currentStage != 11 && currentStage != 16) {
            scores = 0;
        } else {
            scores = -1;
        }
        startLoading((byte) 2);
    }

    private void advanceAfterDraw() throws Exception {
        nextStage();
        damperOn = false;
    }

    /**
     * Draws wrapped text in a panel 5 pixels above the bottom edge and sets showConfirm.
     */
    public final void drawTip(Graphics g, String s) {
        TextLayout textLayout;
        (textLayout = new TextLayout(s, 158, Settings.lineHeight, 10, Settings.font, true)).setStyle((byte) 0, 9298906, 0, 0);
        int height = textLayout.lines.length * Settings.lineHeight + 8;
        int y = 208 - height - 5;
        drawPanel(g, 5, y, 166, height);
        textLayout.draw(g, 9, y + 4 + 2);
        showConfirm = true;
    }

    /**
     * Draws a speaker's thumbnail with its bottom at y and the name, with a colon, to its right
     * one line above y; type 0, 21 and 20 pick the first three names and any other type the
     * fourth. Nothing is drawn when the type has no thumbnail.
     */
    public final void drawSpeaker(Graphics g, int x, int y, int type) {
        int nameIndex;
        if (type == 0) {
            nameIndex = 0;
        } else if (type == 21) {
            nameIndex = 1;
        } else if (type == 20) {
            nameIndex = 2;
        } else {
            nameIndex = 3;
        }
        String s = Texts.speakerNames[nameIndex];
        if (levelManager.thumbnails[type] != null) {
            g.drawImage(levelManager.thumbnails[type], x, y - levelManager.thumbnails[type].getHeight(), 0);
            drawStyledText(g, new StringBuffer().append(s).append(":").toString(), x + levelManager.thumbnails[type].getWidth(), y - Settings.lineHeight,
                    15725074, 71447, true, 176 - x - levelManager.thumbnails[type].getWidth(), 10, Settings.font, 0, true);
        }
    }

    /**
     * Main loop on the thread running this Runnable: repaints, closes the key-buffer window after
     * five seconds and sleeps frameInterval ms. In the loading state it waits for preDraw, so
     * updateLoading does not run before the loading screen has been painted. Exceptions are
     * printed and the loop goes on while running is true.
     */
    public final void run() {
        while (running) {
            try {
                repaint();
                if (keyBufferActive && System.currentTimeMillis() - keyBufferTimer > 5000L) {
                    keyBufferActive = false;
                }
                switch (state) {
                    case 1:
                        if (!preDraw) {
                            break;
                        }
                        updateLoading();
                        Thread.sleep(frameInterval);
                        break;
                    default:
                        Thread.sleep(frameInterval);
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Cycles 0 to 4, one step per loop.
            frameCounter++;
            if (frameCounter >= 5) {
                frameCounter = 0;
            }
        }
    }

    /**
     * Starts play through the slide-out transition: resetSlideIn places the quarters covering the
     * screen and subState 14 moves them outward over the level.
     */
    private void resumeGame() {
        paused = false;
        state = 2;
        subState = 14;
        resetSlideIn();
    }

    private void enterHelp() {
        state = 4;
    }

    /**
     * Loads the level for the current story stage or death round into the shared LevelMap, centres
     * the view on the player and clears the player's attacking flag.
     */
    private void loadStage(final boolean b) throws Exception {
        cheatUsed = false;
        // The level holder and its shared data from /res/0.mpd are created once and reused; each
        // stage load only releases and refills it.
        if (levelManager == null) {
            levelManager = new LevelMap(this);
            levelManager.loadLevel(this, "/res/0.mpd");
        }
        walkOnHalfGrid = false;
        paused = false;
        levelManager.release();
        if (gameMode == 0) {
            levelManager.loadMapFile("/res/map.pak", currentStage);
            levelManager.setViewSize(176, 208);
            levelManager.loadPieces("/res/spit.pak", b, currentStage);
            loadResource("/res/event.pak", currentStage);
        } else if (gameMode == 1) {
            // Death rounds 3 and 7 use special maps 0 and 1 from the m0, s0 and e0 packs; rounds
            // 11 and 16 load only the end pictures; other rounds reuse story maps, skipping the
            // stepless stages: rounds 0-2 play stages 1-3, 4-5 stages 4-5, 6 stage 7, 8-10 stages
            // 8-10 and 12-15 stages 12-15.
            int special = 0;
            byte b3;
            if (modeRound < 3) {
                b3 = (byte) (modeRound + 1);
            } else if (modeRound > 3 && modeRound < 6) {
                b3 = modeRound;
            } else if (modeRound > 5 && modeRound < 7) {
                b3 = (byte) (modeRound + 1);
            } else if (modeRound > 7 && modeRound < 11) {
                b3 = modeRound;
            } else {
                if (modeRound <= 11 || modeRound >= 16) {
                    if (modeRound == 3) {
                        special = 0;
                    } else if (modeRound == 7) {
                        special = 1;
                    } else if (modeRound == 11 || modeRound == 16) {
                        loadEndImages();
                        return;
                    }
                    levelManager.loadMapFile("/res/m0.pak", special);
                    levelManager.setViewSize(176, 208);
                    levelManager.loadPieces("/res/s0.pak", b, (byte) special);
                    loadResource("/res/e0.pak", (byte) special);
                    levelManager.centerOn(player.posX, player.posY);
                    needRedraw = false;
                    if (player != null) {
                        player.attacking = false;
                    }
                    return;
                }
                b3 = modeRound;
            }
            levelManager.loadMapFile("/res/map.pak", b3);
            levelManager.setViewSize(176, 208);
            levelManager.loadPieces("/res/spit.pak", b, b3);
            loadResource("/res/event.pak", b3);
            int n = 0;
            if (b3 > 0 && b3 < 6) {
                n = b3 - 1;
            } else if (b3 > 6 && b3 < 11) {
                n = b3 - 2;
            } else if (b3 > 11 && b3 < 16) {
                n = b3 - 3;
            }
            // The step budget is the stage's reference count plus 6; round 8 plays stage 8, row 6,
            // so it gets 43 + 6 = 49 steps.
            stepsLeft = (short) (refScores[n] + 6);
        }
        levelManager.centerOn(player.posX, player.posY);
        needRedraw = false;
        if (player != null) {
            player.attacking = false;
        }
        if (currentStage > 0 && currentStage < 6) {
            recordIndex = currentStage - 1;
        } else if (currentStage > 6 && currentStage < 11) {
            recordIndex = currentStage - 2;
        } else if (currentStage > 11 && currentStage < 16) {
            recordIndex = currentStage - 3;
        }
    }

    /**
     * Stores both unlock counters in the rms record store; failures are printed and ignored.
     */
    private void saveProgress() {
        try {
            final SaveStore store;
            (store = new SaveStore()).open("rms");
            store.put("plan", "" + maxPage);
            store.put("deathModePlan", "" + deathModePlan);
            store.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the unlock counters, 0 when absent, and places both list cursors on the highest
     * unlocked entry.
     */
    private void loadProgress() {
        try {
            final SaveStore store;
            (store = new SaveStore()).open("rms");
            maxPage = (byte) SaveStore.getInt("plan", 0);
            deathModePlan = (byte) SaveStore.getInt("deathModePlan", 0);
            store.close();
            clampCursor();
            clampDeathCursor();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Places the cursor on the highest unlocked stage: with maxPage 12 and lastRow 8 the cursor is
     * on row 8 with scrollRow 4, so round 12 is selected and at the bottom.
     */
    private void clampCursor() {
        cursorRow = maxPage > lastRow ? lastRow : maxPage;
        scrollRow = (byte) (maxPage - cursorRow);
    }

    private void loadImages() throws Exception {
        numsImage = Image.createImage("/res/nums.png");
        shadowImage = Image.createImage("/res/shadow.png");
        tipImage = Image.createImage("/res/tip.png");
        smallArrowImage = Image.createImage("/res/jiantou.png");
        buttonImage = Image.createImage("/res/button.png");
        hudBadge = Image.createImage("/res/b.png");
        keyIcon = Image.createImage("/res/key.png");
    }

    /**
     * buttonImage holds two 20-pixel icons side by side: a non-null first label shows the first at
     * the bottom-left corner and a non-null second label the second at the bottom right. The label
     * text itself is not drawn; null hides an icon.
     */
    private void drawSoftKeys(Graphics g, String s, String s2) {
        int height = 208 - buttonImage.getHeight();
        int width = 176 - buttonImage.getWidth() / 2 - 3;
        if (s != null) {
            g.setClip(3, height, 20, 20);
            g.drawImage(buttonImage, 3, height, 0);
        }
        if (s2 != null) {
            g.setClip(width, height, 20, 20);
            g.drawImage(buttonImage, width - 20, height, 0);
        }
    }

    /**
     * A fade-in starts fully transparent and a fade-out at alpha 0xEE, both over the given color.
     */
    public static void startFade(boolean in, int color) {
        fadeIn = in;
        fadeColor = (in ? 0 : -301989888) | color;
        canDraw = true;
    }

    // steps the alpha byte of fadeColor each frame; returns true once the fade has finished
    public static final boolean fadeRect(Graphics graphics, int x, int y, int width, int height) {
        // 0x11000000 changes only the alpha byte. A fade-in from 0 reaches 0xEE after 14 paints
        // and then fills solid black; a fade-out from 0xEE finishes once it is back down to 0x11,
        // after 13 paints. Without canDraw it never reports done.
        final int fadeStep = 285212672;
        if (canDraw) {
            if (fadeIn) {
                if ((fadeColor & 0xFF000000) == 0xEE000000) {
                    graphics.setColor(0);
                    graphics.fillRect(x, y, width, height);
                    return true;
                }
                directGraphics.fillPolygon(new int[]{x, x + width, x + width, x}, 0, new int[]{y, y, y + height, y + height}, 0, 4, fadeColor);
                fadeColor += fadeStep;
            } else {
                if ((fadeColor & 0xFF000000) == fadeStep) {
                    return true;
                }
                directGraphics.fillPolygon(new int[]{x, x + width, x + width, x}, 0, new int[]{y, y, y + height, y + height}, 0, 4, fadeColor);
                fadeColor -= fadeStep;
            }
        }
        return false;
    }

    /**
     * Wraps s to maxWidth and maxLines, draws it with fill color and outline color at the given
     * alignment and returns the line count. Without an outline the fill color is passed negated.
     */
    private static int drawStyledText(Graphics g, String s, int x, int y, int outline, int color, boolean hasOutline, int maxWidth, int maxLines, Font font, int align, boolean isGrid) {
        final TextLayout layout = new TextLayout(s, maxWidth, Settings.lineHeight, maxLines, font, isGrid);
        if (!hasOutline) {
            color = -color;
        }
        switch (align) {
            case 0: {
                layout.setStyle((byte) 0, color, outline, 0);
                break;
            }
            case 1: {
                layout.setStyle((byte) 1, color, outline, 0);
                break;
            }
            case 3: {
                layout.setStyle((byte) 3, color, outline, 0);
                break;
            }
        }
        layout.draw(g, x, y);
        return layout.lines.length;
    }

    /**
     * Draws the text in color, optionally over a black copy one pixel down and right, and returns
     * the line count.
     */
    private static int drawShadowedText(Graphics g, String s, int x, int y, int color, boolean hasShadow, int maxWidth, int maxLines, Font font, byte align, boolean isGrid) {
        TextLayout main;
        (main = new TextLayout(s, maxWidth, Settings.lineHeight, maxLines, font, isGrid)).setStyle(align, color, -1, 0);
        if (hasShadow) {
            TextLayout shadow;
            (shadow = new TextLayout(s, maxWidth, Settings.lineHeight, maxLines, font, isGrid)).setStyle(align, 0, -1, 0);
            shadow.draw(g, x + 1, y + 1);
        }
        main.draw(g, x, y);
        return main.lines.length;
    }

    /**
     * Draws a non-negative number from numsImage, one 8x11 cell per character; a string starting
     * with "-" draws nothing.
     */
    private static void drawNumber(final Graphics graphics, final String s, int startX, final int y, final int spacing) {
        if (s.startsWith("-")) {
            return;
        }
        int x = startX;
        int i = 1;
        final int length = s.length();
        if (s.equals("0")) {
            graphics.setClip(startX, y, 8, 11);
            graphics.drawImage(numsImage, startX, y, 0);
        } else {
            for (int k = 0; k < length; k++) {
                // numsImage is a strip of 8x11 cells, digits 0 to 9 and then '/' as cell 10. The
                // strip is shifted left 8 pixels per digit so the wanted cell falls inside an
                // 8-pixel clip at x: for "12" at x 25, '1' is clipped to 25-32 from a strip at 17,
                // then x moves on by 7 + spacing to 32.
                String substring = s.substring(k, i);
                int digit = substring.equals("/") ? 10 : Integer.parseInt(substring);
                int drawX = x - 8 * digit;
                graphics.setClip(drawX + 8 * digit, y, 8, 11);
                graphics.drawImage(numsImage, drawX, y, 0);
                ++i;
                x += spacing + 8 - 1;
            }
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Writes one key to the named record store; failures are printed and ignored.
     */
    private static void saveRecord(final String name, final String key, final String value) {
        try {
            final SaveStore store;
            (store = new SaveStore()).open(name);
            store.put(key, value);
            store.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads one key from the named record store, returning null when it is missing or the store
     * fails.
     */
    private static String loadRecord(final String name, final String key) {
        String string = null;
        try {
            final SaveStore store;
            (store = new SaveStore()).open(name);
            string = SaveStore.getString(key);
            store.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return string;
    }

    /**
     * Chooses the screen that follows loading by loadMode and then frees the more-games images.
     */
    private void finishLoading() {
        switch (loadMode) {
            case 0:
            case 5: {
                state = 3;
                break;
            }
            case 2: {
                // A death-round load that fetched end pictures goes straight to state 101; other
                // stage loads show the stage intro.
                if (!endImagesLoaded) {
                    enterHelp();
                    break;
                }
                state = 101;
                endAnimStart = System.currentTimeMillis();
                break;
            }
            case 3: {
                startFade(false, 0);
                // The story ending shows the closing story, which leads to the credits; death mode
                // goes straight to the credits.
                if (gameMode == 0) {
                    state = 100;
                    setStoryText("Michael and Ellen successfully got out of the base. Ellen lived incognito and Michael kept up the chase for Dr.King and his bio-chemical weapon.");
                    break;
                }
                if (gameMode == 1) {
                    state = 12;
                }
                break;
            }
            case 6: {
                state = 13;
                break;
            }
        }
        releaseImages();
    }

    private static void toggleSound() {
        SoundManager.muted = !SoundManager.muted;
    }

    /**
     * Draws the framed box used by pop-ups and panels: two outline rectangles, two nested fills
     * and 2-pixel strips along the top and bottom edges.
     */
    private static void drawPanel(final Graphics g, final int x, final int y, final int width, final int height) {
        if (panelBarImage == null) {
            try {
                panelBarImage = Image.createImage("/res/bar.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        GraphicsHelper.prepare(g);
        g.setColor(6545616);
        g.drawRect(x, y, width, height);
        g.setColor(4697506);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(71447);
        g.fillRect(x + 2, y + 2, width - 3, height - 3);
        g.setColor(473402);
        g.fillRect(x + 4, y + 4, width - 7, height - 7);
        g.setColor(2652019);
        g.fillRect(x, y, width, 2);
        g.fillRect(x, y + height - 1, width, 2);
    }

    /**
     * Loads the cover image once, resets its scroll positions and reloads the more-games banners
     * when they are in use.
     */
    private void resetCover() throws Exception {
        if (coverImage == null) {
            coverImage = Image.createImage("/res/coverb.png");
        }
        coverX = 0;
        coverX2 = 176;
        coverActive = false;
        if (moreGamesReady) {
            loadMoreGames();
        }
    }

    private void resetTransition() {
        coverActive = false;
        unloadMoreGames();
    }

    private static void log(final String x) {
        System.out.println(x);
    }

    /**
     * smallArrowImage holds 9x9 arrow frames in a row; frame picks the cell, drawn through a 9x9
     * clip. Callers use frame 2 above content, frame 1 below it, and 0 and 3 for the side arrows.
     */
    private void drawArrow(final Graphics g, int x, int y, final int frame) {
        g.setClip(x, y, 9, 9);
        g.drawImage(smallArrowImage, x - frame * 9, y, 0);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the four background quarters and moves them apart, returning true once they have
     * travelled slideDistance; with no background it returns true at once.
     */
    private boolean animateOut(Graphics g) {
        if (background == null) {
            return true;
        }
        g.setClip(quarterPos[0], quarterPos[1], viewWidth, viewHeight);
        // Each quarter draws the background from the origin the whole screen would have, so the
        // four clips join into one seamless image before moving.
        drawBackground(g, quarterPos[0], quarterPos[1], "", true, (byte) 0);
        g.setClip(quarterPos[2], quarterPos[3], viewWidth, viewHeight);
        drawBackground(g, quarterPos[2] - viewWidth, quarterPos[3], "", true, (byte) 0);
        g.setClip(quarterPos[4], quarterPos[5], viewWidth, viewHeight);
        drawBackground(g, quarterPos[4], quarterPos[5] - viewHeight, "", true, (byte) 0);
        g.setClip(quarterPos[6], quarterPos[7], viewWidth, viewHeight);
        drawBackground(g, quarterPos[6] - viewWidth, quarterPos[7] - viewHeight, "", true, (byte) 0);
        g.setClip(0, 0, 176, 208);
        // Each paint moves every quarter 8 pixels outward on both axes; with slideDistance 104
        // that takes 13 paints.
        if (slideOffset < slideDistance) {
            int[] array = {-1, -1, 1, -1, -1, 1, 1, 1};
            int i = 0;
            while (i < quarterPos.length) {
                quarterPos[i] += array[i] * slideStep;
                ++i;
            }
            slideOffset += slideStep;
            return false;
        }
        return true;
    }

    /**
     * Moves the quarters inward, the reverse of animateOut, and when done snaps them to their
     * exact resting places.
     */
    private boolean animateIn(Graphics g) {
        if (background == null) {
            return true;
        }
        g.setClip(quarterPos[0], quarterPos[1], viewWidth, viewHeight);
        drawBackground(g, quarterPos[0], quarterPos[1], "", true, (byte) 0);
        g.setClip(quarterPos[2], quarterPos[3], viewWidth, viewHeight);
        drawBackground(g, quarterPos[2] - viewWidth, quarterPos[3], "", true, (byte) 0);
        g.setClip(quarterPos[4], quarterPos[5], viewWidth, viewHeight);
        drawBackground(g, quarterPos[4], quarterPos[5] - viewHeight, "", true, (byte) 0);
        g.setClip(quarterPos[6], quarterPos[7], viewWidth, viewHeight);
        drawBackground(g, quarterPos[6] - viewWidth, quarterPos[7] - viewHeight, "", true, (byte) 0);
        g.setClip(0, 0, 176, 208);
        int[] array = {1, 1, -1, 1, 1, -1, -1, -1};
        if (slideOffset < slideDistance) {
            int i = 0;
            while (i < quarterPos.length) {
                quarterPos[i] += slideStep * array[i];
                ++i;
            }
            slideOffset += slideStep;
            return false;
        }
        quarterPos[0] = slideX;
        quarterPos[1] = slideY;
        quarterPos[2] = slideX + viewWidth;
        quarterPos[3] = slideY;
        quarterPos[4] = slideX;
        quarterPos[5] = slideY + viewHeight;
        quarterPos[6] = slideX + viewWidth;
        quarterPos[7] = slideY + viewHeight;
        return true;
    }

    /**
     * Sets up animateIn: with slideX and slideY at 0 the distance is slideY + viewHeight = 104,
     * and each quarter starts 104 pixels out on both axes from its resting place. Nothing is set
     * without a background, since both animations then return true at once.
     */
    private void resetSlideOut() {
        if (background == null) {
            return;
        }
        slideX = 0;
        slideY = 0;
        slideOffset = 0;
        viewWidth = 88;
        viewHeight = 104;
        int n;
        int n2;
        if (slideX > slideY) {
            n = slideX;
            n2 = viewWidth;
        } else {
            n = slideY;
            n2 = viewHeight;
        }
        slideDistance = n + n2;
        quarterPos[0] = slideX - slideDistance;
        quarterPos[1] = slideY - slideDistance;
        quarterPos[2] = slideX + viewWidth + slideDistance;
        quarterPos[3] = slideY - slideDistance;
        quarterPos[4] = slideX - slideDistance;
        quarterPos[5] = slideY + viewHeight + slideDistance;
        quarterPos[6] = slideX + viewWidth + slideDistance;
        quarterPos[7] = slideY + viewHeight + slideDistance;
    }

    /**
     * Sets up animateOut with the same distance, the quarters starting at their resting places so
     * they cover the screen.
     */
    private void resetSlideIn() {
        if (background == null) {
            return;
        }
        slideX = 0;
        slideY = 0;
        slideOffset = 0;
        viewWidth = 88;
        viewHeight = 104;
        int n;
        int n2;
        if (slideX > slideY) {
            n = slideX;
            n2 = viewWidth;
        } else {
            n = slideY;
            n2 = viewHeight;
        }
        slideDistance = n + n2;
        log(new StringBuffer().append("distance=").append(slideDistance).toString());
        quarterPos[0] = slideX;
        quarterPos[1] = slideY;
        quarterPos[2] = slideX + viewWidth;
        quarterPos[3] = slideY;
        quarterPos[4] = slideX;
        quarterPos[5] = slideY + viewHeight;
        quarterPos[6] = slideX + viewWidth;
        quarterPos[7] = slideY + viewHeight;
    }

    /**
     * Draws the name of the current story stage or death round centred on the screen.
     */
    private void drawStageName(Graphics g) {
        String s = null;
        if (gameMode == 0) {
            s = Texts.stageName(currentStage);
        } else if (gameMode == 1) {
            s = Texts.deathLevelNames[modeRound];
        }
        drawText(g, s, 8, (208 - (Settings.lineHeight + 2)) / 2 + 1, (byte) 2, new int[]{10679285, 997176}, 160, 10, true);
    }

    /**
     * Draws the more-games page on black: a still banner with bobbing corner arrows and text, or a
     * diagonal slide between two banners.
     */
    private void drawMoreGames(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (moreGameArrow == null || moreGameBanners == null) {
            return;
        }
        int n4 = (176 - moreGameBanners[moreGameCurrent].getWidth()) / 2;
        int n5 = (208 - moreGameBanners[moreGameCurrent].getHeight()) / 2 - 27;
        int n6 = (176 - moreGameBanners[moreGameNext].getWidth()) / 2;
        int n7 = (208 - moreGameBanners[moreGameNext].getHeight()) / 2 - 27;
        // The last banner is raised 8 more pixels.
        if (moreGameCurrent == moreGameBanners.length - 1) {
            n5 -= 8;
        }
        if (moreGameNext == moreGameBanners.length - 1) {
            n7 -= 8;
        }
        switch (moreGameState) {
            case 0: {
                // At rest: the banner with arrows at its top-left and bottom-right corners, each
                // showing one half of moreGameArrow and bobbing outward by up to 3 pixels, and the
                // banner text centred in the space left above the soft-key buttons.
                final int n8 = moreGameArrow.getWidth() >> 1;
                g.drawImage(moreGameBanners[moreGameCurrent], n4, n5, 0);
                int n12 = n4 - 7;
                int n13 = n4 + moreGameBanners[moreGameCurrent].getWidth() - (n8 - 7);
                int n14 = n5 - 7;
                int n15 = n5 + moreGameBanners[moreGameCurrent].getHeight() - (moreGameArrow.getHeight() - 7);
                g.setClip(n12 - moreGameBob, n14 - moreGameBob, n8, moreGameArrow.getHeight());
                g.drawImage(moreGameArrow, n12 - moreGameBob, n14 - moreGameBob, 0);
                g.setClip(n13 + moreGameBob, n15 + moreGameBob, n8, moreGameArrow.getHeight());
                g.drawImage(moreGameArrow, n13 - n8 + moreGameBob, n15 + moreGameBob, 0);
                g.setClip(0, 0, 176, 208);
                final int textSpace = 208 - (n5 + moreGameBanners[moreGameCurrent].getHeight() + 7);
                TextLayout bannerText = new TextLayout(Texts.bannerTexts[moreGameCurrent], 160, Settings.lineHeight, 10, Settings.font, true);
                int textY = n5 + moreGameBanners[moreGameCurrent].getHeight() + 7 + (textSpace - bannerText.lines.length * Settings.lineHeight - buttonImage.getHeight()) / 2;
                bannerText.setStyle((byte) 3, 10679285, 0, 0);
                bannerText.draw(g, 8, textY);
                if (moreGameBobUp) {
                    if (moreGameBob < 3) {
                        ++moreGameBob;
                    } else {
                        moreGameBobUp = false;
                    }
                } else if (moreGameBob > 0) {
                    --moreGameBob;
                } else {
                    moreGameBobUp = true;
                }
                drawSoftKeys(g, null, "");
                break;
            }
            case 1: {
                switch (moreGameDir) {
                    case 0: {
                        // Sliding: the current banner moves diagonally by the offset while the
                        // next comes in from 150 pixels away on the other side, 5 pixels a paint,
                        // so a change takes 30 paints.
                        g.drawImage(moreGameBanners[moreGameNext], n6 + 150 - moreGameAnimOffset, n7 + 150 - moreGameAnimOffset, 0);
                        g.drawImage(moreGameBanners[moreGameCurrent], n4 - moreGameAnimOffset, n5 - moreGameAnimOffset, 0);
                        break;
                    }
                    case 1: {
                        g.drawImage(moreGameBanners[moreGameNext], n6 - 150 + moreGameAnimOffset, n7 - 150 + moreGameAnimOffset, 0);
                        g.drawImage(moreGameBanners[moreGameCurrent], n4 + moreGameAnimOffset, n5 + moreGameAnimOffset, 0);
                        break;
                    }
                }
                if (moreGameAnimOffset < 150) {
                    if (moreGameAnimOffset + 5 <= 150) {
                        moreGameAnimOffset += 5;
                    } else {
                        moreGameAnimOffset = 150;
                    }
                } else {
                    moreGameState = 0;
                    moreGameCurrent = moreGameNext;
                }
            }
        }
    }

    /**
     * Loads the four banners and the arrow and shows the first banner at rest.
     */
    private void loadMoreGames() throws Exception {
        moreGameBanners = new Image[4];
        for (int i = 0; i < 4; ++i) {
            moreGameBanners[i] = Image.createImage(new StringBuffer().append("/res/moreGame").append(i).append(".png").toString());
        }
        moreGameArrow = Image.createImage("/res/moreGame_arrow.png");
        moreGameCurrent = 0;
        moreGameNext = 0;
        moreGameState = 0;
        moreGameAnimOffset = 0;
    }

    private void unloadMoreGames() {
        if (moreGameBanners != null) {
            for (int i = 0; i < moreGameBanners.length; ++i) {
                moreGameBanners[i] = null;
            }
        }
        moreGameBanners = null;
        moreGameArrow = null;
        System.gc();
        Thread.yield();
    }

    /**
     * Starts a slide only when at rest: right or down selects the next banner and left or up the
     * previous, wrapping over the four.
     */
    private void moreGamesInput(final int n) {
        if (moreGameState == 0) {
            if (n == 5 || n == 6 || n == 54 || n == 56) {
                moreGameNext = ((moreGameCurrent < 3) ? (moreGameCurrent + 1) : 0);
                moreGameDir = 1;
            } else {
                if (n != 2 && n != 1 && n != 50 && n != 52) {
                    return;
                }
                moreGameNext = ((moreGameCurrent > 0) ? (moreGameCurrent - 1) : 3);
                moreGameDir = 0;
            }
            moreGameAnimOffset = 0;
            moreGameState = 1;
        }
    }

    /**
     * More games are offered only when the URL_ECAP_GMG property is present, not empty and not
     * "0"; any failure leaves them off.
     */
    private void initUrl() {
        try {
            if (Main.main != null) {
                url = Main.main.getAppProperty("URL_ECAP_GMG");
            }
            if (url != null) {
                if (url.equals("0")) {
                    moreGamesReady = false;
                } else if (url.equals("")) {
                    moreGamesReady = false;
                } else {
                    moreGamesReady = true;
                }
            } else {
                moreGamesReady = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            moreGamesReady = false;
        }
    }

    /**
     * Builds a story page layout 142 pixels wide with as many lines as fit in 140 pixels of font
     * height.
     */
    private void setStoryText(String s) {
        storyText = null;
        int fontHeight = font.height;
        storyText = new TextLayout(s, 142, fontHeight, 140 / fontHeight, Settings.font, true);
        storyText.setStyle((byte) 3, 10679285, 997176, 0);
    }

    /**
     * High scores: view 0 lists the rounds like the round select, with the down arrow until the
     * last round; view 1 shows one round's table.
     */
    private void drawHighScores(final Graphics graphics) {
        final int n = (208 - Settings.rowCount * (Settings.lineHeight + levelRowH)) / 2;
        graphics.setClip(0, 0, 176, 208);
        drawBackground(graphics, 0, 0, "High Scores", true, (byte) 0);
        if (arrowImage == null) {
            try {
                arrowImage = Image.createImage("/res/chooseLevelArrow.png");
            } catch (IOException ex) {
            }
        }
        final int width = arrowImage.getWidth();
        final int n3 = arrowImage.getHeight() >> 1;
        final int n4 = (176 - width) / 2;
        switch (scoreView) {
            case 0: {
                if (scoreCursor + scoreScroll > 0) {
                    graphics.setClip(n4, n - 10, width, n3);
                    graphics.drawImage(arrowImage, n4, n - 10, 0);
                }
                if (scoreCursor + scoreScroll < Texts.roundNames.length - 1) {
                    graphics.setClip(n4, n + (levelRowH + Settings.lineHeight) * Settings.rowCount + 1, width, n3);
                    graphics.drawImage(arrowImage, n4, n + (levelRowH + Settings.lineHeight) * Settings.rowCount + 1 - n3, 0);
                }
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(16777215);
                selectionValid = drawArrowRow(graphics, 44, n + scoreCursor * (levelRowH + Settings.lineHeight) - 2);
                int n5 = Settings.rowCount;
                if (n5 > Texts.roundNames.length) {
                    n5 = Texts.roundNames.length;
                }
                for (int i = 0; i < n5; ++i) {
                    int stage = i + scoreScroll;
                    final String s2 = Texts.roundNames[stage];
                    if (stage == scoreCursor + scoreScroll) {
                        drawText(graphics, s2, 8, n + i * (levelRowH + Settings.lineHeight), (byte) 0, new int[]{10679285, 10679285}, 160, 10, true);
                    } else {
                        drawText(graphics, s2, 8, n + i * (levelRowH + Settings.lineHeight), (byte) 2, new int[]{997176, 9276813}, 160, 10, true);
                    }
                }
                drawSoftKeys(graphics, "", "");
                break;
            }
            case 1: {
                // Table view: the round name, then three lines with rank and name on the left and
                // the step count right-aligned to x 147, spaced a line and a half apart.
                int gap = Settings.lineHeight >> 1;
                int top = (208 - 4 * (Settings.lineHeight + gap)) / 2;
                int stage = scoreCursor + scoreScroll;
                int y = top + drawText(graphics, Texts.roundNames[stage], 8, top, (byte) 2, new int[]{10679285, 997176}, 160, 10, true) * (Settings.lineHeight + gap);
                for (int j = 0; j < levelRecords[stage].length; ++j) {
                    drawStyledText(graphics, new StringBuffer().append(j + 1).append(".").append(levelRecordNames[stage][j]).toString(), 29, y, 10679285, 10679285, false, 118, 10, Settings.font, 0, true);
                    final String string = new StringBuffer().append(levelRecords[stage][j]).append(" ").append("Steps").toString();
                    int textWidth = font.measure(string.toCharArray());
                    drawStyledText(graphics, new StringBuffer().append(levelRecords[stage][j]).append(" ").append("Steps").toString(), 147 - textWidth, y, 10679285, 10679285, false, 118, 10, Settings.font, 0, true);
                    y += Settings.lineHeight + gap;
                }
                drawSoftKeys(graphics, null, "");
                break;
            }
        }
    }

    /**
     * Keys on the high-score page: up and down move through the rounds, scrolling once the cursor
     * is on the last visible row, and fire opens the table for the selected round.
     */
    private void scoreKey(final int n, final int n2) {
        chooseLevelAnimX = 0;
        int n3;
        if ((n3 = Settings.rowCount) > Texts.roundNames.length) {
            n3 = Texts.roundNames.length;
        }
        switch (scoreView) {
            case 0: {
                switch (n2) {
                    case 1: {
                        if (scoreCursor > 0) {
                            --scoreCursor;
                            break;
                        }
                        if (scoreCursor <= 0 && scoreScroll > 0) {
                            --scoreScroll;
                            break;
                        }
                        break;
                    }
                    case 6: {
                        if (scoreCursor < n3 - 1) {
                            ++scoreCursor;
                            break;
                        }
                        if (scoreCursor + scoreScroll < Texts.roundNames.length - 1) {
                            ++scoreScroll;
                            break;
                        }
                        break;
                    }
                    case 8: {
                        scoreView = 1;
                        break;
                    }
                }
                // Key code 7 in the list leaves the page; key code 6 opens the table, like fire.
                if (n == 7) {
                    state = (byte) (helpDone ? 2 : 3);
                }
                if (n == 6) {
                    scoreView = 1;
                    return;
                }
                break;
            }
            case 1: {
                if (n == 7) {
                    scoreView = 0;
                    return;
                }
                break;
            }
        }
    }

    /**
     * Default tables for each round: the reference count, then 15 and 30 more, under placeholder
     * names; round 0 starts as 117, 132 and 147.
     */
    private void initHighScores() {
        for (int i = 0; i < levelRecords.length; ++i) {
            for (int j = 0; j < levelRecords[i].length; ++j) {
                switch (j) {
                    case 0: {
                        levelRecords[i][j] = refScores[i];
                        levelRecordNames[i][j] = "AAA";
                        break;
                    }
                    case 1: {
                        levelRecords[i][j] = (short) (refScores[i] + 15);
                        levelRecordNames[i][j] = "BBB";
                        break;
                    }
                    case 2: {
                        levelRecords[i][j] = (short) (refScores[i] + 30);
                        levelRecordNames[i][j] = "CCC";
                        break;
                    }
                }
            }
        }
    }


    /**
     * Inserts the current step count into the round's table when it is strictly lower than an
     * entry; count ends as the 1-based position of the first beaten entry. With 59, 74, 89 and a
     * score of 70, count is 2, 74 moves down over 89 and the table becomes 59, 70, 74. Scores of
     * -1 and 0 are ignored.
     */
    private void recordHighScore() {
        int count = 0;
        if (scores != -1 && scores != 0) {
            for (int i = 0; i < levelRecords[recordIndex].length; ++i) {
                count++;
                if (scores < levelRecords[recordIndex][i]) {
                    newRecord = true;
                    break;
                }
            }
            if (newRecord) {
                for (int j = levelRecords[recordIndex].length - 1; j > count - 1; --j) {
                    levelRecords[recordIndex][j] = levelRecords[recordIndex][j - 1];
                    levelRecordNames[recordIndex][j] = levelRecordNames[recordIndex][j - 1];
                }
                levelRecords[recordIndex][count - 1] = scores;
                levelRecordNames[recordIndex][count - 1] = playerName;
            }
        }
    }

    /**
     * Writes only the current round's three entries, keyed step or name plus round and rank, so
     * round 10 rank 2 is step102. Record store errors are dropped.
     */
    private void saveHighScores() {
        final SaveStore store = new SaveStore();
        try {
            store.open("highScore");
            for (int i = 0; i < levelRecords[recordIndex].length; ++i) {
                store.put(new StringBuffer().append("step").append(recordIndex).append(i).toString(), "" + levelRecords[recordIndex][i]);
                store.put(new StringBuffer().append("name").append(recordIndex).append(i).toString(), levelRecordNames[recordIndex][i]);
            }
            store.close();
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreFullException ex2) {
        } catch (RecordStoreException ex3) {
        }
    }

    /**
     * Reads every round's table with the same keys; a missing count reads as 0.
     */
    private void loadHighScores() {
        final SaveStore store = new SaveStore();
        try {
            store.open("highScore");
            for (int i = 0; i < levelRecords.length; ++i) {
                for (int j = 0; j < levelRecords[i].length; ++j) {
                    levelRecords[i][j] = (short) SaveStore.getInt(new StringBuffer().append("step").append(i).append(j).toString(), 0);
                    levelRecordNames[i][j] = SaveStore.getString(new StringBuffer().append("name").append(i).append(j).toString());
                }
            }
            store.close();
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreFullException ex2) {
        } catch (RecordStoreException ex3) {
        }
    }

    /**
     * Centres an 88-pixel panel at x 44; characters sit 14 pixels apart and centred, so three of
     * them start at 74, 88 and 102, with arrows above and below the one being edited.
     */
    private void drawNameEntry(Graphics graphics) {
        final int fontHeight = font.height;
        final TextLayout textLayout = new TextLayout("Please enter your name :", 76, fontHeight, 10, Settings.font, true);
        final int n5 = 12 + textLayout.lines.length * fontHeight + 18 + fontHeight + 10;
        final int n2 = (208 - n5) / 2;
        drawPanel(graphics, 44, n2, 88, n5);
        drawText(graphics, "Please enter your name :", 50, n2 + 6, (byte) 2, new int[]{10679285, 997176}, 76, 10, true);
        int n10 = n2 + (textLayout.lines.length * fontHeight + 5 + 9);
        int n11 = (88 - nameBuffer.length() * 7 * 2) / 2 + 44 + 7;
        drawArrow(graphics, n11 + nameCursor * 7 * 2 - 2, n10, 2);
        int n12 = n10 + 9;
        for (int i = 0; i < nameBuffer.length(); ++i) {
            drawStyledText(graphics, String.valueOf(nameBuffer.charAt(i)), n11 + i * 7 * 2, n12, 10679285, 997176, true, 88, 10, Settings.font, 0, true);
        }
        drawArrow(graphics, n11 + nameCursor * 7 * 2 - 2, n12 + fontHeight, 1);
        drawSoftKeys(graphics, "", "");
    }

    /**
     * Name entry keys: up and down step the edited character backward or forward through the
     * character set with wrap-around, left and right move the cursor with wrap-around and resync
     * charIndex from the character now under it.
     */
    private void handleNameKey(final int n, final int n2) {
        switch (n2) {
            case 1: {
                charIndex = ((charIndex > 0) ? charIndex : "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".length()) - 1;
                nameBuffer.setCharAt(nameCursor, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".charAt(charIndex));
                break;
            }
            case 2: {
                nameCursor = ((nameCursor == 0) ? nameBuffer.length() : nameCursor) - 1;
                currentChar = nameBuffer.charAt(nameCursor);
                int i = 0;
                while (i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".length()) {
                    if (currentChar == "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".charAt(i)) {
                        charIndex = i;
                        break;
                    }
                    ++i;
                }
                break;
            }
            case 5: {
                nameCursor = (nameCursor < nameBuffer.length() - 1) ? (nameCursor + 1) : 0;
                currentChar = nameBuffer.charAt(nameCursor);
                int i = 0;
                while (i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".length()) {
                    if (currentChar == "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".charAt(i)) {
                        charIndex = i;
                        break;
                    }
                    ++i;
                }
                break;
            }
            case 6: {
                charIndex = (charIndex < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".length() - 1) ? (charIndex + 1) : 0;
                nameBuffer.setCharAt(nameCursor, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".charAt(charIndex));
                break;
            }
        }
        // Only key code 6 confirms: the name is saved and the story starts from the current unlock
        // counter, which is 0 after a reset.
        if (n == 6) {
            playerName = nameBuffer.toString();
            savePlayerName();
            log(new StringBuffer().append("this.playerName=").append(playerName).toString());
            currentStage = maxPage;
            try {
                startLoading((byte) 2);
            } catch (Exception ex) {
            }
            gameMode = 0;
        }
    }

    /**
     * Restores the default three-character name with the cursor on its first character.
     */
    private void resetName() {
        nameBuffer = new StringBuffer(new StringBuffer().append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".substring(0, 1)).append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".substring(0, 1)).append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ".substring(0, 1)).toString());
        nameCursor = 0;
        charIndex = 0;
    }

    private void savePlayerName() {
        final SaveStore store = new SaveStore();
        try {
            store.open("playerName");
            store.put("player", playerName);
            store.close();
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreFullException ex2) {
        } catch (RecordStoreException ex3) {
        }
    }

    /**
     * With no name stored this counts as a first run: the default name is saved and the default
     * tables are built and written for every round; otherwise every table is loaded.
     */
    private void loadPlayerName() {
        final SaveStore store = new SaveStore();
        try {
            store.open("playerName");
            playerName = SaveStore.getString("player");
            store.close();
            if (playerName == null) {
                playerName = nameBuffer.toString();
                initHighScores();
                savePlayerName();
                final SaveStore saveStore = new SaveStore();
                saveStore.open("highScore");
                for (int i = 0; i < levelRecords.length; ++i) {
                    for (int j = 0; j < levelRecords[i].length; ++j) {
                        saveStore.put(new StringBuffer().append("step").append(i).append(j).toString(), "" + levelRecords[i][j]);
                        saveStore.put(new StringBuffer().append("name").append(i).append(j).toString(), levelRecordNames[i][j]);
                    }
                }
                saveStore.close();
            } else {
                loadHighScores();
            }
            log(new StringBuffer().append("this.playerName=").append(playerName).toString());
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreFullException ex2) {
        } catch (RecordStoreException ex3) {
        }
    }

    /**
     * Same as clampCursor for the death-mode unlock counter.
     */
    private void clampDeathCursor() {
        cursorRow = deathModePlan > lastRow ? lastRow : deathModePlan;
        scrollRow = (byte) (deathModePlan - cursorRow);
    }

    /**
     * Round 11 gets four end pictures and the other end round one; a picture that fails to load is
     * left null.
     */
    private void loadEndImages() {
        if (modeRound == 11) {
            endImages = new Image[4];
            for (int i = 0; i < endImages.length; ++i) {
                try {
                    endImages[i] = Image.createImage(new StringBuffer().append("/res/show").append(i).append(".png").toString());
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            endImages = new Image[1];
            for (int i = 0; i < endImages.length; ++i) {
                try {
                    endImages[i] = Image.createImage("/res/show4.png");
                } catch (IOException ex2) {
                    ex2.printStackTrace();
                }
            }
        }
        endImagesLoaded = true;
        endAnimFrame = 0;
    }

    private void unloadEndImages() {
        endImages = null;
        endImagesLoaded = false;
        System.gc();
        Thread.yield();
    }

    /**
     * Shows the end pictures centred on black. Round 11 moves to its next picture at 5, 10 and 15
     * seconds and shows the complete screen after 20; the other round shows its one picture for 8
     * seconds.
     */
    private void drawEndAnim(final Graphics graphics) {
        if (endImages != null) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);

            if (modeRound == 11) {
                final int width = endImages[endAnimFrame].getWidth();
                graphics.drawImage(endImages[endAnimFrame], (176 - width) / 2, (208 - endImages[endAnimFrame].getHeight()) / 2, 0);
            } else {
                final int width = endImages[0].getWidth();
                graphics.drawImage(endImages[0], (176 - width) / 2, (208 - endImages[0].getHeight()) / 2, 0);
            }
            final long n2 = System.currentTimeMillis() - endAnimStart;
            if (modeRound == 11) {
                if (n2 > 20000L) {
                    showEndScreen();
                    return;
                }
                if (n2 > 5000L && n2 < 10000L) {
                    endAnimFrame = 1;
                    return;
                }
                if (n2 > 10000L && n2 < 15000L) {
                    endAnimFrame = 2;
                    return;
                }
                if (n2 > 15000L && n2 < 20000L) {
                    endAnimFrame = 3;
                }
            } else if (n2 > 8000L) {
                showEndScreen();
            }
        }
    }
}
