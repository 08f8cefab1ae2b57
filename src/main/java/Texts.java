/** Every text the screens show. */
public final class Texts {

    /**
     * TextLayout ends a line at each '\n', so the "\n\n" leaves one empty line between the
     * question and the two key hints; confirmInfo and versionText are split the same way.
     */
    public static final String intro = "Enable sound ?\n\nLeft soft key: Yes\nRight soft key: No";
    public static final String instruction = "Press 5 to start";
    public static final String ending1 = "Mission failed !";
    public static final String ending2 = "Press 5 to try again, right soft key to return to the menu.";
    public static final String completeThisStage = "Complete this stage !";
    public static final String confirmInfo = "Are you sure ?\n\n5: Yes\nRight soft key: No";
    public static final String versionText = "Solid Weapon 2\nLoading ...";
    public static final String splashInfo = "Press 5";

    /**
     * Eight entries here against nine in pauseMenu, which inserts "More Games" before "About", so
     * an index picked in one list names the same entry in the other only up to index 5.
     */
    public static final String[] titleMenu = {"New Game", "Select Round", "Challenge", "High Scores",
                                              "Help", "Settings", "About", "Exit"};
    public static final String[] pauseMenu = {"New Game", "Select Round", "Challenge", "High Scores",
                                              "Help", "Settings", "More Games", "About", "Exit"};
    public static final String[] settingsMenu = {"Resume", "Restart", "Help", "Settings", "Main Menu", "Exit"};

    /**
     * Seventeen names for stages 0 to 16; roundNames below reads them by index, so this array has
     * to be declared first for its values to be set when roundNames is built.
     */
    private static final String[] stageNames = {"Prologue", "The Outer Fence", "Supply Depot", "Searchlights",
                                                "The Motor Pool", "Barracks", "Radio Contact", "The Canal",
                                                "Cold Storage", "The Laboratory", "Reactor Hall", "Ellen's Message",
                                                "The Vault", "Sewer Lines", "Hangar", "The Last Door", "Escape"};

    /**
     * One name for each of the seventeen rounds 0 to 16 that the Challenge list offers.
     */
    public static final String[] deathLevelNames = {"Challenge 1", "Challenge 2", "Challenge 3", "Special 1",
                                                    "Challenge 4", "Challenge 5", "Challenge 6", "Special 2",
                                                    "Challenge 7", "Challenge 8", "Challenge 9", "Picture 1",
                                                    "Challenge 10", "Challenge 11", "Challenge 12", "Challenge 13",
                                                    "Picture 2"};

    /**
     * Thirteen entries taken from stageNames, leaving out indices 0, 6, 11 and 16.
     */
    public static final String[] roundNames = {stageNames[1], stageNames[2], stageNames[3], stageNames[4],
                                               stageNames[5], stageNames[7], stageNames[8], stageNames[9],
                                               stageNames[10], stageNames[12], stageNames[13], stageNames[14],
                                               stageNames[15]};

    public static final String[] speakerNames = {"Michael", "Colonel", "Anna", "Soldier"};

    public static final String[] bannerTexts = {"More action games", "More puzzle games", "More sports games",
                                                "Visit our website"};

    /**
     * Numbers from one, so stage 3 gives "4. Searchlights"; stage has to lie from 0 to 16 or the
     * array read throws.
     */
    public static String stageName(byte stage) {
        return (stage + 1) + ". " + stageNames[stage];
    }
}
