import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns the level being played: the isometric tile layout, the pieces placed
 * on it, the camera, the overview map and the path search over the cells.
 *
 * Cell arrays are indexed [row][column]; the path search arrays are indexed
 * [column][row].
 */
public final class LevelMap {

    /** Column offsets of the four orthogonal neighbours, indexed by direction. */
    public static final byte[] deltaX = {0, 0, -1, 1};
    /** Row offsets of the four orthogonal neighbours, indexed by direction. */
    public static final byte[] deltaY = {-1, 1, 0, 0};

    // Current camera offset, in pixels.
    public int posX;
    public int posY;

    // Visible viewport, in pixels.
    public int viewWidth;
    public int viewHeight;

    // Dimensions of one ground tile, in pixels.
    public byte tileWidth;
    /**
     * This is always 16 after loadLevel, while sheet frames are cut 15 px high.
     */
    public byte tileHeight;

    // Occupancy flag of each ground tile.
    private boolean[] cellWalkable;

    // Kind of each ground tile (0, 1 or 2), taken from its flag bits.
    private byte[] tileKind;

    private byte[] tileFlagF; // blocking flag of each ground tile

    private byte[] tileFlagG; // safe-cell flag of each ground tile

    /**
     * Indexed by tile id. Frames are counted row by row across sheetColumns.
     */
    private byte[] tileFrames; // sheet frame index of each ground tile

    // Number of frames in the tile sheet.
    public byte sheetCount;

    // Frame grid of the tile sheet.
    private byte sheetColumns;

    private byte sheetRows;

    // Object sprites.
    public Image[] tileImages;

    // Cell offsets used when stamping a sprite's footprint.
    private byte[] spriteOffsetX;

    private byte[] spriteOffsetY;

    // Pixel anchors used when drawing a sprite.
    private byte[] spriteAnchorX;

    private byte[] spriteAnchorY;

    // Footprint of each sprite, one byte per cell.
    private byte[][] spriteData; // 1 - occupied

    // Footprint size of each sprite, in cells.
    private byte[] spriteWidth;

    private byte[] spriteHeight;

    // Per sprite value handed to whatever is drawn on top of it; above 16
    // the cell counts as heavy.
    public byte[] tileCost;

    // Ground tile id of each cell.
    public byte[][] cellTile;

    // Sprite id (>= 0) or piece id (< 0) on each cell, -128 for none.
    public byte[][] cellObject;

    // Piece id on each cell, -128 for none.
    public byte[][] cellActor;

    // Cells that block movement.
    public boolean[][] cellOccupied;

    // Map size in cells.
    public byte mapColumns;

    public byte mapRows;

    // Cleared each time pieces are loaded.
    public byte[] cellScratch;

    /** Live pieces keyed by their id ({@link Piece#id}). */
    public static Hashtable piecesById = new Hashtable();

    /** The canvas that owns this map. */
    public GameCanvas host;

    // Key of an extra image cached with each map.
    public String backgroundKey;

    // key: image file base name (no ".png"), value: javax.microedition.lcdui.Image.
    public Hashtable imageCache;

    // Optional thumbnail per piece type ("<name>t.png"), null if missing.
    public Image[] thumbnails;

    // Piece type table read from /res/role.bin. Each boolean flag is true
    // where the stored byte is 0.
    public String[] imageNames; // image base name per piece type

    public String[] pieceNames; // animation file base name per piece type

    public boolean[] pieceSolid;

    public boolean[] pieceFlies;

    public boolean[] pieceHidden;

    public boolean[] pieceUsable;

    public boolean[] pieceLocked;

    public boolean[] pieceBlocks;

    public boolean[] pieceMovable;

    public boolean[] pieceJumpable;

    public boolean[] pieceFragile;

    /**
     * Values run 0 to 255, read from an unsigned byte.
     */
    public short[] pieceValue;

    // Pieces with role 2; marked on the overview map.
    public Vector pieceList;

    // Controller drawn on its own cell of the map.
    public PlayerController controller;

    // Arrow sprites marking the facing of pieces on the overview map.
    private Image[] arrowImages;

    private Piece selectedPiece;

    // Target camera offset, in pixels.
    private int scrollX;

    private int scrollY;

    // Camera step per frame toward the target.
    private byte stepX;

    private byte stepY;

    // Draws the overview map border in red.
    public boolean highlighted;

    /** Number of cell objects drawn during the current frame. */
    public static int drawCount = 0;

    /** The piece last looked up by drawActor. */
    public Piece lastDrawnPiece = null;

    // Sheet holding all ground tile frames; cells draw their frame with setClip.
    private Image tileSheet;

    // Diagonal steps used by findNearbyFree.
    private static final byte[] diagonalDeltaX = {1, -1, -1, 1};
    /**
     * Directions 0 and 3 step (+1,-1); directions 1 and 2 step (-1,+1).
     */
    private static final byte[] diagonalDeltaY = {-1, 1, 1, -1};

    // Overview map: two pixels per cell, built from cellOccupied.
    private Image mapImage;

    // A* path search state. Node key: [x, y] byte pair.
    private Vector openList;

    private Vector closedList;

    // Each cell stores: 0-parent x, 1-parent y, 2-g, 3-h, 4-step weight
    private byte[][][] pathNodes;

    /**
     * The total g + h of each cell, indexed [column][row].
     */
    private int[][] pathCost;

    /**
     * Kept equal to openList.size(); the scans loop over it.
     */
    private int openCount;

    private int closedCount;

    /**
     * These are defaults only; findPath overwrites all four.
     */
    public byte goalColumn = 9;
    public byte goalRow = 9;
    public byte startColumn = 0;
    public byte startRow = 0;
    public boolean searching;
    public boolean pathFailed;

    /**
     * Creates an empty map holder, preloads the arrow sprites of the overview
     * map and reads the piece type table.
     */
    public LevelMap(GameCanvas host) throws Exception {
        backgroundKey = "bom";
        pieceList = new Vector(5);
        openList = new Vector();
        closedList = new Vector();
        arrowImages = new Image[2];
        // These loads are outside the try, so a missing arrow image fails the constructor.
        for (int i = 0; i < this.arrowImages.length; ++i)
            this.arrowImages[i] = Image.createImage("/res/jc" + i + ".png");
        this.host = host;
        try {
            this.imageCache = new Hashtable();
            final DataInputStream din = new DataInputStream(
                    this.getClass().getResourceAsStream("/res/role.bin"));
            // role.bin layout: a short count, then per type an unsigned value byte, image name,
            // animation name and nine flag bytes in the order read below. Changing the read order
            // misreads every later record.
            final int count = din.readShort();
            this.thumbnails = new Image[count];
            this.imageNames = new String[count];
            this.pieceNames = new String[count];
            this.pieceSolid = new boolean[count];
            this.pieceBlocks = new boolean[count];
            this.pieceMovable = new boolean[count];
            this.pieceJumpable = new boolean[count];
            this.pieceHidden = new boolean[count];
            this.pieceFlies = new boolean[count];
            this.pieceUsable = new boolean[count];
            this.pieceLocked = new boolean[count];
            this.pieceFragile = new boolean[count];
            this.pieceValue = new short[count];
            for (int i = 0; i < count; ++i) {
                this.pieceValue[i] = (short) din.readUnsignedByte();
                this.imageNames[i] = din.readUTF();
                this.pieceNames[i] = din.readUTF();
                this.pieceSolid[i] = din.readByte() == 0;
                this.pieceUsable[i] = din.readByte() == 0;
                this.pieceFlies[i] = din.readByte() == 0;
                this.pieceHidden[i] = din.readByte() == 0;
                this.pieceLocked[i] = din.readByte() == 0;
                this.pieceBlocks[i] = din.readByte() == 0;
                this.pieceMovable[i] = din.readByte() == 0;
                this.pieceJumpable[i] = din.readByte() == 0;
                this.pieceFragile[i] = din.readByte() == 0;
            }
            din.close();
        }
        catch (Exception e) {
            // A missing or short role.bin ends here. The piece tables then stay null or partly
            // filled, while imageCache already exists.
            Main.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Loads the tile set: the tile sheet image, the frame and flag bytes of
     * each ground tile and the object sprites with their footprints.
     */
    public final void loadLevel(GameCanvas host, String str) throws Exception {
        this.host = host;
        try {
            final DataInputStream dis = new DataInputStream(
                    this.getClass().getResourceAsStream(str));
            // Encoded image of the tile sheet.
            final int imageLength = dis.readInt();
            final byte[] imageData = readBytes(dis, imageLength);

            // The stored tile height is replaced by a fixed 16.
            this.tileWidth = dis.readByte();
            this.tileHeight = dis.readByte();
            this.tileHeight = 16;
            this.sheetColumns = dis.readByte();
            this.sheetRows = dis.readByte();
            this.sheetCount = (byte) (this.sheetColumns * this.sheetRows);
            this.tileSheet = Image.createImage(imageData, 0, imageLength);
            // Counts are signed bytes. Above 127 they read negative, the allocation throws, and
            // the catch below prints it.
            final byte cellCount = dis.readByte();
            this.tileFrames = readBytes(dis, cellCount);
            // This block is read and not used.
            readBytes(dis, cellCount);
            this.cellWalkable = new boolean[cellCount];
            this.tileKind = new byte[cellCount];
            this.tileFlagF = new byte[cellCount];
            this.tileFlagG = new byte[cellCount];
            byte[] cfgBuf = readBytes(dis, cellCount);
            int tile = 0;
            byte flagG, flagF, kindTwo, kindOne;
            while (tile < cellCount) {
                // Flag byte layout, low bit first: bit 0 is the safe flag, bit 1 the blocking
                // flag, bits 2 and 3 are ignored, bit 4 is kind 2, bit 5 is kind 1 and bit 6 is
                // cellWalkable. For example, 0x51 gives safe, kind 2 and cellWalkable true.
                flagG = (byte) (cfgBuf[tile] & 0x01);
                this.tileFlagG[tile] = flagG;
                cfgBuf[tile] >>= 1;

                flagF = (byte) (cfgBuf[tile] & 0x01);
                this.tileFlagF[tile] = flagF;
                cfgBuf[tile] >>= 1;
                cfgBuf[tile] >>= 1;
                cfgBuf[tile] >>= 1;
                kindTwo = (byte) (cfgBuf[tile] & 0x01);
                cfgBuf[tile] >>= 1;
                kindOne = (byte) (cfgBuf[tile] & 0x01);
                cfgBuf[tile] >>= 1;
                this.cellWalkable[tile] = (cfgBuf[tile] & 0x01) == 1;
                // Kind 2 wins when bits 4 and 5 are both set. With neither set, the kind stays 0.
                if (kindTwo == 1)
                    this.tileKind[tile] = 2;
                else if (kindOne == 1)
                    this.tileKind[tile] = 1;
                ++tile;
            }
            final byte tileCount = dis.readByte();
            this.spriteOffsetX = new byte[tileCount];
            this.spriteOffsetY = new byte[tileCount];
            this.spriteAnchorX = new byte[tileCount];
            this.spriteAnchorY = new byte[tileCount];
            this.spriteData = new byte[tileCount][];
            this.spriteWidth = new byte[tileCount];
            this.spriteHeight = new byte[tileCount];
            this.tileCost = new byte[tileCount];
            this.tileImages = new Image[tileCount];
            for (int i = 0; i < tileCount; i++) {
                this.loadSprite(dis, i);
            }
            dis.close();
        }
        catch (Exception e) {
            // A failure keeps the fields assigned so far; the rest keep the values of the previous
            // tile set.
            e.printStackTrace();
        }

    }

    /** Sets the size of the screen viewport in pixels. */
    public final void setViewSize(final int width, final int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    /** Sets the ground tile of a cell and its occupancy. */
    public final void setCellTile(int x, int y, byte type) {
        this.cellTile[y][x] = type;
        // type indexes cellWalkable directly, so it must be a tile id below the tile count.
        boolean occupied = this.cellWalkable[type];
        this.setCellOccupied(x, y, occupied);
    }

    /** Updates if a cell is occupied. */
    public final void setCellOccupied(int x, int y, boolean val) {
        this.cellOccupied[y][x] = val;
        redrawMapImage();
    }

    /**
     * Sets the object of a cell; unless it is cleared (-128), the object's
     * footprint is stamped into the occupancy grid.
     */
    public final void setCellObject(int x, int y, byte obj) {
        this.cellObject[y][x] = obj;
        // Clearing to -128 leaves the occupancy as it was.
        if (obj != -128) {
            stampSprite(x, y, obj);
        }
    }

    /** Piece standing on this cell, or null if none. */
    public final Piece actorAt(int x, int y) {
        byte actorId = this.cellActor[y][x];
        return pieceById(actorId);
    }

    /** Piece stored as the object of this cell (negative id), or null. */
    public final Piece objectPieceAt(int x, int y) {
        byte obj = this.cellObject[y][x];
        if (obj < 0) {
            // An empty cell (-128) also lands here. abs(-128) is still -128 as a byte, and
            // readPieces only stores ids from 0, so null is returned.
            return pieceById((byte) Math.abs(obj));
        }
        return null;
    }

    /** Piece with the given id, or null if absent. */
    public final Piece pieceById(byte id) {
        return (Piece) piecesById.get("" + id);
    }

    /** First live piece with the given type, or null if absent. */
    public final Piece findPieceByType(final byte pceType) {
        final Enumeration keys = LevelMap.piecesById.keys();
        while (keys.hasMoreElements()) {
            final Object key = keys.nextElement();
            final Piece elem;
            // Hashtable order is unspecified, so with several pieces of one type any one of them
            // may be returned.
            if ((elem = (Piece) LevelMap.piecesById.get(key)).pieceType == pceType)
                return elem;
        }
        return null;
    }

    /**
     * Skips a leading byte, then <code>count</code> chunks, each a
     * <code>short</code> length followed by that many bytes, then one more
     * <code>short</code>.
     */
    public static void skipEntries(final DataInputStream din, final int count) throws Exception {
        // Count 2 reads the header byte, two length-prefixed chunks and one short; count 0 reads
        // only the byte and the short. A length above 32767 reads negative and fails in readBytes.
        din.readByte();
        int i = 0;
        while (i++ < count) {
            readBytes(din, din.readShort());
        }
        din.readShort();
    }

    /**
     * Reads map number <code>patch</code> from <code>str</code>: the map size,
     * the ground tiles, the placed objects, and the piece types whose images
     * are then loaded into the cache. Finally builds the overview map.
     */
    public final void loadMapFile(final String str, final int patch) {
        try {
            final DataInputStream dis = new DataInputStream(
                    this.getClass().getResourceAsStream(str));
            skipEntries(dis, patch);
            dis.readByte();
            this.mapColumns = dis.readByte();
            this.mapRows = dis.readByte();

            // The search arrays are [column][row]; the cell arrays below are [row][column].
            this.pathCost = new int[this.mapColumns][this.mapRows];
            this.pathNodes = new byte[this.mapColumns][this.mapRows][5];
            this.cellActor = new byte[this.mapRows][this.mapColumns];
            this.cellScratch = new byte[this.mapColumns * this.mapRows];
            this.cellTile = new byte[this.mapRows][this.mapColumns];
            for (int t = 0; t < this.mapRows; ++t) {
                this.cellTile[t] = readBytes(dis, this.mapColumns);
            }

            this.cellObject = new byte[this.mapRows][this.mapColumns];

            for (int row = 0; row < this.mapRows; ++row) {
                for (int col = 0; col < this.mapColumns; ++col) {
                    this.cellObject[row][col] = -128;
                }
            }

            final int xsLen = dis.readInt();
            // This must exist before the footprints below are stamped into it.
            this.cellOccupied = new boolean[this.mapRows][this.mapColumns];
            if (xsLen > 0) {
                final byte[] types = readBytes(dis, xsLen);
                final byte[] xs = readBytes(dis, xsLen);
                final byte[] ys = readBytes(dis, xsLen);
                for (int i = 0; i < xsLen; ++i) {
                    // Objects are placed [row][column] from ys then xs. Each sprite's footprint is
                    // stamped right away.
                    this.cellObject[ys[i]][xs[i]] = types[i];
                    this.stampSprite(xs[i], ys[i], types[i]);
                }
            }
            // Footprints win, because this pass only fills cells not yet occupied. A missing tile
            // (-1) with no object becomes occupied; other tiles take cellWalkable, skipping ids
            // outside its range.
            for (int row = 0; row < this.mapRows; ++row) {
                for (int col = 0; col < this.mapColumns; ++col) {
                    final byte cTile;
                    if ((cTile = this.cellTile[row][col]) == -1 && !this.cellOccupied[row][col]
                        && this.cellObject[row][col] == -128) {
                        this.cellOccupied[row][col] = true;
                    }
                    else {
                        if (cTile < 0 || cTile >= this.cellWalkable.length || this.cellOccupied[row][col])
                            continue;
                        this.cellOccupied[row][col] = this.cellWalkable[cTile];
                    }
                }
            }
            final short pceImgCount = dis.readShort();
            int pceId = 0;
            while (pceId < pceImgCount) {
                // pceImgId indexes the piece type tables, so it must be below the role.bin count.
                final byte pceImgId = dis.readByte(); // piece type
                // Each image is loaded once per name and shared by later maps while imageCache
                // lives.
                if (this.imageCache.get(this.imageNames[pceImgId]) == null) {
                    try {
                        final Image img = Image.createImage("/res/" + this.imageNames[pceImgId]
                                + ".png");
                        // cached by image base name
                        this.imageCache.put(this.imageNames[pceImgId], img);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (this.thumbnails[pceImgId] == null) {
                    try {
                        this.thumbnails[pceImgId] = Image.createImage("/res/"
                                + this.imageNames[pceImgId] + "t.png");
                    }
                    catch (Exception e) {
                        // Thumbnails are optional. A missing one stays null, and the load is tried
                        // again on the next map.
                        this.thumbnails[pceImgId] = null;
                    }
                }
                ++pceId;
            }
            if (this.imageCache.get(this.backgroundKey) == null) {
                try {
                    final Image img = Image.createImage("/res/" + this.backgroundKey
                            + ".png");
                    this.imageCache.put(this.backgroundKey, img);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // This is built last, from the final occupancy.
                this.createMapImage();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            dis.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the pieces of level number <code>levelIndex</code> from
     * <code>str</code> and places them on the board.
     */
    public final void loadPieces(final String str, final boolean editLevels, final byte levelIndex)
            throws Exception {
        final DataInputStream dis = new DataInputStream(
                this.getClass().getResourceAsStream(str));
        skipEntries(dis, levelIndex);
        this.readPieces(dis, editLevels);
        dis.close();
    }

    /** Clears all piece slots and prepares for a fresh piece layout. */
    private void resetBoard() {
        int x, y;
        y = 0;
        while (y < this.mapRows) {
            x = 0;
            while (x < this.mapColumns) {
                this.cellActor[y][x] = -128;
                // Negative object ids are pieces and are cleared here; sprite objects (0 and
                // above) stay.
                if (this.cellObject[y][x] < 0) {
                    this.cellObject[y][x] = -128;
                }
                ++x;
            }
            ++y;
        }
        // This must run before the clear. It picks the type 0 piece of the previous layout, which
        // the clear then drops from the table.
        this.selectedPiece = findPieceByType((byte) 0);
        LevelMap.piecesById.clear();
        this.highlighted = false;
    }

    /**
     * Reads the piece block of a level record: type and cell of each piece,
     * then its role, stats and waypoints.
     */
    private void readPieces(final DataInputStream dis, final boolean editLevels) throws Exception {
        int i = 0;
        Piece elem = null;
        this.pieceList.removeAllElements();
        this.resetBoard();
        final byte pceCount = dis.readByte();

        int arrLen = cellScratch.length;
        i = 0;
        while (i < arrLen) {
            cellScratch[i] = 0;
            ++i;
        }
        if (pceCount > 0) {
            // Three parallel arrays of pceCount bytes come first, then each piece's role byte,
            // state and waypoints, in record order.
            final byte[] types = readBytes(dis, pceCount);
            final byte[] cellX = readBytes(dis, pceCount);
            final byte[] cellY = readBytes(dis, pceCount);
            i = 0;
            while (i < pceCount) {
                final byte creatureType = types[i];
                final String fileName = "/res/"
                        + this.pieceNames[types[i]] + ".dat";
                (elem = new Piece(this, (byte) i, creatureType)).idleAnim = new PieceAnimation(
                        fileName, (Image) this.imageCache
                                .get(this.imageNames[creatureType]));
                // The piece id is its index in this record, so ids run from 0 to pceCount - 1.
                elem.posX = cellX[i];
                elem.posY = cellY[i];
                // pieceValue is 0 to 255, so values above 127 turn negative as a byte; for
                // example, 200 gives -56.
                elem.fallSpeed = (byte) this.pieceValue[creatureType];
                elem.solid = this.pieceSolid[creatureType];
                // Table flags pair with Piece fields as written here, not by name. pieceBlocks
                // sets jumpable, pieceHidden sets breakable, pieceFlies sets autoReset,
                // pieceLocked sets blocksOthers and pieceUsable sets selected.
                elem.jumpable = this.pieceBlocks[creatureType];
                elem.movable = this.pieceMovable[creatureType];
                elem.breakable = this.pieceHidden[creatureType];
                elem.autoReset = this.pieceFlies[creatureType];
                elem.blocksOthers = this.pieceLocked[creatureType];
                elem.selected = this.pieceUsable[creatureType];
                elem.refresh(true);
                if (this.pieceJumpable[creatureType]) {
                    elem.markLink(elem.movable);
                }
                elem.role = dis.readByte();
                Piece.readState(elem, dis);
                elem.readWaypoints(dis);
                // Role 0 makes the piece the host's player. If several pieces have role 0, the
                // last one read wins.
                if (elem.role == 0) {
                    this.host.player = elem;
                }
                else if (elem.role == 2) {
                    this.pieceList.addElement(elem);
                }
                // Keys are the id as a decimal string, the same form pieceById and the draw code
                // build.
                LevelMap.piecesById.put("" + elem.id, elem);
                ++i;
            }
        }
        this.controller = new PlayerController(this.host, this);
    }

    /** Updates every live piece and the controller; called after each frame. */
    private void updatePieces() {
        final Enumeration keys = LevelMap.piecesById.keys();
        while (keys.hasMoreElements()) {
            final Object key = keys.nextElement();
            final Piece elem;
            if ((elem = (Piece) LevelMap.piecesById.get(key)) != null) {
                elem.update();
            }
        }
        // This needs a controller, which readPieces creates.
        this.controller.update();
    }

    /** Horizontal pixel position of a cell relative to the map origin. */
    public final int toPixelX(final int x, final int y) {
        // In the isometric layout each column and each row adds half a tile width. With tileWidth
        // 32, cell (9,0) is at 144 and (0,1) at 16.
        final int x2 = x * (this.tileWidth / 2) + y * (this.tileWidth / 2);
        // The added and removed half tiles cancel, so this equals x2.
        return x2 + this.tileWidth / 2 - this.tileWidth / 2;
    }

    /** Vertical pixel position of a cell relative to the map origin. */
    public final int toPixelY(final int x, final int y) {
        // The last column sits at the top. With tileHeight 16 and 10 columns, cell (9,0) is at 0
        // and (0,0) at 72, and each row adds 8.
        final int y2 = (this.mapColumns - 1) * (this.tileHeight / 2) - x * (this.tileHeight / 2) + y * (this.tileHeight / 2);
        return y2 + this.tileHeight / 2 - this.tileHeight / 2;
    }

    /**
     * Immediately centres the viewport on <code>x, y</code>: both the target
     * and the current camera offset are set.
     */
    public final void centerOn(final byte x, final byte y) {
        final int pixelX = this.toPixelX(x, y);
        final int pixelY = this.toPixelY(x, y);
        // The half tile is subtracted so the tile's middle, not its left edge, lands mid-screen.
        this.scrollX = -pixelX + this.viewWidth / 2 - this.tileWidth / 2;
        this.scrollY = -pixelY + this.viewHeight / 2;
        this.posX = this.scrollX;
        this.posY = this.scrollY;
    }

    /**
     * Sets the camera target on <code>x, y</code> and a fixed step of 5
     * pixels per axis in the direction of the target.
     */
    public final void scrollTowards(final short x, final short y) {
        final int pixelX = this.toPixelX(x, y);
        final int pixelY = this.toPixelY(x, y);
        this.scrollX = -pixelX + this.viewWidth / 2;
        // 104 is half of the 208 px screen height used in paint. Unlike centerOn, no half tile is
        // subtracted horizontally.
        this.scrollY = -pixelY + 104;
        // The step sign is fixed here, and stepCamera snaps to the target once within one step.
        this.stepX = (byte) (this.scrollX < this.posX ? -5 : 5);
        this.stepY = (byte) (this.scrollY < this.posY ? -5 : 5);
    }

    /** Moves the camera one step toward its target; true once it is there. */
    public final boolean stepCamera() {
        // Within one step the camera snaps to the target. For example, from 0 toward 12 at step 5
        // it goes 5, 10, 12.
        this.posX = Math.abs(this.scrollX - this.posX) <= Math.abs(this.stepX) ? this.scrollX : this.posX + this.stepX;
        this.posY = Math.abs(this.scrollY - this.posY) <= Math.abs(this.stepY) ? this.scrollY : this.posY + this.stepY;
        return this.posX == this.scrollX && this.posY == this.scrollY;
    }

    /**
     * Loads one object sprite: its encoded image, footprint offsets, drawing
     * anchors, footprint size, cost value and footprint bytes.
     */
    private void loadSprite(final DataInputStream dis, final int i) throws Exception {
        final int length = dis.readInt();
        final byte[] buf = readBytes(dis, length);
        this.tileImages[i] = Image.createImage(buf, 0, buf.length);
        this.spriteOffsetX[i] = dis.readByte();
        this.spriteOffsetY[i] = dis.readByte();
        this.spriteAnchorX[i] = dis.readByte();
        this.spriteAnchorY[i] = dis.readByte();
        this.spriteWidth[i] = dis.readByte();
        this.spriteHeight[i] = dis.readByte();
        this.tileCost[i] = dis.readByte();
        this.spriteData[i] = readBytes(dis, this.spriteWidth[i] * this.spriteHeight[i]);
    }

    /** Draws the overview map if the settings permit. */
    public final void drawOverlay(final Graphics g) {
        final int frameColor = 10679285;
        final int borderColor = 4408131;
        g.setColor(frameColor);
        // The frame colour is set even when the map is off, so it stays the current colour for the
        // caller.
        if (!Settings.mapOn)
            return;
        // After this call the clip is left at this 40 by 40 window.
        g.setClip(134, 2, 40, 40);
        // The map image is shifted so the player's cell lands at the centre of the 40 px window.
        // For example, player column 7 gives 134 + 20 - 14 = 140.
        final int mmOffX = 134 + (40 / 2 - host.player.posX * 2);
        final int mmOffY = 2 + (40 / 2 - host.player.posY * 2);
        g.drawImage(mapImage, mmOffX, mmOffY, 0);

        // Draw each listed piece as a dot with an arrow for its facing.
        for (int i = 0; i < pieceList.size(); ++i) {
            Piece obj = (Piece) pieceList.elementAt(i);
            int dotColor = 0x00FFFF00; // yellow
            g.setColor(dotColor);
            // Dots are 4 px wide, centred on the 2 px cell by starting one pixel up and left.
            int drawX = mmOffX + obj.posX * 2 - 1;
            int drawY = mmOffY + obj.posY * 2 - 1;
            g.fillRect(drawX, drawY, 4, 4);
            int baseW = arrowImages[0].getWidth() >> 1;
            int baseH = arrowImages[0].getHeight();
            switch (obj.facing) {
            case 0: {
                // Facings 0 and 1 use arrow 0, and facings 2 and 3 use arrow 1. The value 180
                // rotates the image half a turn, for facings 1 and 2.
                DirectUtils.getDirectGraphics(g).drawImage(arrowImages[0], drawX - baseW / 2 - 1, drawY - baseH + 2, 0, 0);
                break;
            }
            case 1: {
                DirectUtils.getDirectGraphics(g).drawImage(arrowImages[0], drawX - baseW / 2 - 1, drawY + 2, 0, 180);
                break;
            }
            case 2: {
                DirectUtils.getDirectGraphics(g).drawImage(arrowImages[1], drawX - 2 - baseW, drawY - baseH / 2, 0, 180);
                break;
            }
            case 3: {
                DirectUtils.getDirectGraphics(g).drawImage(arrowImages[1], drawX + 2, drawY - baseH / 2, 0, 0);
                break;
            }
            }
        }

        // Draw the player as a red square in the centre.
        int playerColor = 0x00FF0000;
        g.setColor(playerColor);
        // 134 + 20 - 1 and 2 + 20 - 1 put a 4 px square at the window centre, where the player's
        // cell is placed.
        g.fillRect(134 + 40 / 2 - 1, 2 + 40 / 2 - 1, 4, 4);

        // Draw the border around the overview map.
        g.setColor(this.highlighted ? 0x00FF0000 : borderColor);
        // 39 is used because drawRect covers width plus one pixel, giving a 40 px box.
        g.drawRect(134, 2, 39, 39);
    }

    /**
     * Draws a frame: ground tiles first, then objects and pieces cell by cell,
     * then updates the pieces.
     */
    public final void paint(final Graphics g) {
        g.setColor(3865);
        g.fillRect(0, 0, 176, 208);
        try {
            drawTerrain(g);
            drawActors(g);
            g.setClip(0, 0, 176, 208);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The view size is set after drawing, so this frame was culled with the size from the
        // previous call.
        this.setViewSize(176, 208);
        // Pieces are updated after drawing, so a change shows on the next frame.
        this.updatePieces();
    }

    /**
     * Painter's-algorithm pass over the cells: for each visible cell draws its
     * object, the piece standing on it, the controller, the player and pieces
     * of type 28, from the back rows to the front.
     */
    private void drawActors(final Graphics g) {
        LevelMap.drawCount = 0;

        // When the player holds a linked piece, that piece is drawn again
        // right after the piece it belongs to.
        final Piece p = host.player;
        final boolean playerCarrying = p.pushTarget != null;
        final int linkedCol = playerCarrying ? p.pushTarget.posX : 0;
        final int linkedRow = playerCarrying ? p.pushTarget.posY : 0;

        int tz, tx;
        // Cache rendering state as locals for faster access in the inner loops.
        final int scrollX = this.posX;
        final int scrollY = this.posY;

        // Precompute half-tile delta values used in the iso cell-walking loop.
        final int twHalf = (this.tileWidth / 2);
        final int thHalf = (this.tileHeight / 2);

        // tx = draw-x of the last column of map row 0.
        tx = (this.mapColumns * twHalf) - twHalf;

        // Outer loop: iterate map rows.
        Piece occupant;
        for (int row = 0; row < this.mapRows; ++row) {
            // Each row starts half a tile right of and half a tile below the previous one. Each
            // step to a lower column moves half a tile left and down, for example 16 and 8 px for
            // a 32 by 16 tile.
            tz = tx + scrollX + row * twHalf;
            int ty = scrollY + row * thHalf;

            // Inner loop: iterate along the row from the last column to the first.
            for (int column = this.mapColumns - 1; column >= 0; --column) {
                // Cull cells that are entirely outside the visible viewport.
                if (tz + this.tileWidth <= 0 || tz >= this.viewWidth + 10 || ty + this.tileHeight <= 0
                        || ty - this.tileHeight > this.viewHeight + 10) {
                    // Culled cells still advance the cursor; without the step, every later cell in
                    // the row would be drawn shifted.
                    tz -= twHalf;
                    ty += thHalf;
                } else {
                    // Cells reach here up to 10 px past the right edge and up to 10 px plus one
                    // tile height past the bottom. Sprites drawn upward from their anchors into
                    // the view are therefore still drawn.
                    byte obj;
                    if ((obj = this.cellObject[row][column]) != -128) {
                        this.drawTile(g, tz, ty, obj);
                    }
                    // Value passed to whatever stands on this cell's object.
                    short comp = obj >= 0 ? (short) this.tileCost[obj] : (short) 0;
                    byte actorOnScreen = this.cellActor[row][column];

                    // This is reset per cell, so the carry check below only matches a piece drawn
                    // on this cell.
                    this.lastDrawnPiece = null;
                    if (actorOnScreen != -128) {
                        // comp becomes the drawn piece's fall speed when it is jumpable, otherwise
                        // 0. It is then handed to the controller and player drawn on this cell.
                        comp = (short) this.drawActor(g, actorOnScreen, comp);
                    }

                    if (playerCarrying && lastDrawnPiece != null && lastDrawnPiece == p.pushTarget) {
                        byte linkedActorId = this.cellActor[linkedRow][linkedCol];
                        if (linkedActorId != -128) {
                            comp = (short) this.drawActor(g, linkedActorId, (short) 0);
                        }
                    }

                    if (this.controller.posX == column && this.controller.posY == row) {
                        this.controller.draw(g, comp);
                    }

                    // Draw the player at this cell.
                    if (this.host.player.posX == column && this.host.player.posY == row) {
                        this.host.player.drawWithOffset(g, 0, 0, comp);
                    }

                    byte actorAtCell;
                    occupant = null;
                    if ((actorAtCell = this.cellActor[row][column]) != -128) {
                        // Math.abs maps a negative id to its key; for example, -3 looks up "3".
                        occupant = (Piece) LevelMap.piecesById.get("" + Math.abs(actorAtCell));
                    }

                    // Pieces of type 28 are skipped by drawActor and drawn here.
                    if (occupant != null && occupant.pieceType == 28 && occupant.posX == column && occupant.posY == row) {
                        occupant.drawWithOffset(g, 0, 0, comp);
                    }

                    // Restore draw clip to full screen (pieces may have narrowed it).
                    g.setClip(0, 0, 176, 208);

                    // Sprite 4 is drawn on top of everything on its cell.
                    if (obj == 4)
                    {
                    g.drawImage(this.tileImages[obj], tz - this.spriteAnchorX[obj], ty - this.spriteAnchorY[obj], 0);
                    }

                    // Step one map cell to the previous column.
                    tz -= twHalf;
                    ty += thHalf;
                }
            }
        }
    }

    /** Paints the ground tile of each visible cell so pieces can be layered. */
    private void drawTerrain(final Graphics g) {
        // Cache rendering state as locals for inner-loop speed.
        final int scrollX = this.posX;
        final int scrollY = this.posY;

        // Precompute half-tile delta values used in the iso cell-walking loop.
        final int twHalf = (this.tileWidth / 2);
        final int thHalf = (this.tileHeight / 2);

        // tz, ty = screen cursor of the current cell.
        int tz, tx, ty;

        // tx = draw-x of the last column of map row 0.
        tx = (this.mapColumns * twHalf) - twHalf;

        // Outer loop: iterate map rows.
        for (int row = 0; row < this.mapRows; ++row) {
            tz = tx + scrollX + row * twHalf;
            ty = scrollY + row * thHalf;

            // Inner loop: iterate columns from the last to the first.
            for (int column = this.mapColumns - 1; column >= 0; --column) {
                // Cull cells that are entirely outside the visible viewport.
                if (tz + this.tileWidth >= 0 && tz < this.viewWidth && ty + this.tileHeight >= 0 && ty < this.viewHeight) {
                    // Terrain is culled to the exact viewport, which is tighter than the object
                    // pass.
                    final int cellType;
                    // Tiles with bit 6 set are not drawn; the low 6 bits are the tile id.
                    if (((cellType = this.cellTile[row][column]) >> 6 & 1) != 1) {
                        // A missing tile (-1) has bit 6 set after sign extension and is skipped
                        // too. For example, 0x45 is skipped while 0x05 draws tile 5.
                        this.drawCellTile(g, tz, ty, (byte) (cellType & 63));
                    }
                }

                // Step one map cell to the previous column.
                tz -= twHalf;
                ty += thHalf;
            }
        }
    }

    /**
     * Kind of the ground tile at <code>(posX, posY)</code>: 0 when out of the
     * map or not a sheet tile, else the kind read with the tile flags (1 or 2).
     */
    public final byte cellKindAt(final int posX, final int posY) {
        if (!this.inBounds(posX, posY)) {
            return 0;
        }

        // Ids outside the sheet, including negative ones, give kind 0.
        if (this.cellTile[posY][posX] < this.sheetCount && this.cellTile[posY][posX] >= 0)
            return this.tileKind[this.cellTile[posY][posX]];
        return 0;
    }

    /** Returns true when the cell lies inside the map. */
    private boolean inBounds(final int x, final int y) {
        return x >= 0 && x < this.mapColumns && y >= 0
                && y < this.mapRows;
    }

    /**
     * Draws the piece with id |<code>id</code>| unless it has type 28, and
     * records it as {@link #lastDrawnPiece}.
     *
     * @return the piece's fall speed when it is drawn and jumpable, otherwise 0
     */
    private byte drawActor(final Graphics g, final byte id, final short offsetZ) {
        final Piece elem = (Piece) LevelMap.piecesById.get("" + Math.abs(id));
        this.lastDrawnPiece = elem;
        if (elem != null && elem.pieceType != 28) {
            elem.drawWithOffset(g, 0, 0, offsetZ);
            if (elem.jumpable)
                return (byte) elem.fallSpeed;
        }
        return 0;
    }

    /** Direction from cell (a, b) toward cell (c, d). */
    public static byte directionBetween(byte a, byte b, byte c, byte d) {
        // Same row: 3 toward a higher column, otherwise 2, including when both cells are equal.
        // Same column: 1 downward, 0 upward. Diagonal: 3 if the column grows, otherwise 1, so
        // (0,0) to (1,1) gives 3.
        if (d == b)
            if (c > a)
                return 3;
            else
                return 2;
        else if (c == a)
            if (d > b)
                return 1;
            else
                return 0;
        else if (c > a)
            return 3;
        else
            return 1;
    }

    /**
     * Checks if the given cell is safe to stand on: it has a ground tile,
     * no object, and the tile's safe flag is set.
     */
    public final boolean isSafeCell(final int posX, final int posY) {
        final int tile = cellTile[posY][posX];
        final byte occupant = cellObject[posY][posX];
        // Masking keeps the value within 0 to 63, so tileId >= 0 always holds; only tile != -1
        // excludes a missing tile.
        final byte tileId = (byte) (tile & 0x3F);
        return tile != -1 && tileId >= 0 && occupant == -128
                       && tileFlagG[tileId] == 1;
    }

    /**
     * Determines whether the cell blocks movement: a piece, a sprite object,
     * the busy controller, an occupied unsafe cell, a blocking ground tile or
     * a missing ground tile.
     */
    public final boolean isBlocked(final int posX, final int posY) {
        byte occupant;
        if ((occupant = this.cellActor[posY][posX]) != -128) {
            return true;
        }
        // Pieces stored as objects (negative ids) do not block here; only sprites do.
        if ((occupant = this.cellObject[posY][posX]) != -128 && occupant >= 0) {
            return true;
        }
        if (!this.controller.idle && this.controller.posX == posX && this.controller.posY == posY) {
            return true;
        }

        final byte tile = cellTile[posY][posX];
        final byte tileId = (byte) (tile & 0x3F);
        // An occupied cell still passes when isSafeCell holds for it.
        if (cellOccupied[posY][posX] && !isSafeCell(posX, posY)) {
            return true;
        }
        // tileId is always 0 to 63, so this reduces to the tile's blocking flag, and a missing
        // tile (-1) blocks.
        return tile != -1 && tileId >= 0 ? tileFlagF[tileId] == 1
                : tile < 0;
    }

    /**
     * Returns true when the cell is outside the map or occupied. With
     * <code>checkActors</code> it is also blocked by a solid piece on it, or by
     * the player standing there while on the player side.
     */
    public final boolean isCellBlocked(final int posX, final int posY, final boolean checkActors) {
        if (posY < 0 || posX < 0 || posY >= this.mapRows || posX >= this.mapColumns || posY >= 176) {
            return true;
        }
        if (this.cellOccupied[posY][posX]) {
            return true;
        }
        if (checkActors) {
            byte actorId;
            Piece actor;
            if ((actorId = this.cellActor[posY][posX]) != -128
                    && (actor = this.pieceById(actorId)) != null) {
                // With a piece on the cell, the answer is isSolidPiece alone, and the player test
                // below is not reached.
                return isSolidPiece(actor);
            }
            if (posX == this.host.player.posX && posY == this.host.player.posY
                    && this.host.player.onPlayerSide) {
                return true;
            }
        }

        return false;
    }

    /** A piece blocks when it is movable and its state is not 10. */
    public static boolean isSolidPiece(Piece otherActor) {
        if (otherActor != null) {
            return otherActor.state != 10 && otherActor.movable;
        }
        return false;
    }

    /**
     * Returns whether the cell is occupied, except that an empty occupied
     * cell whose ground tile has kind 2 counts as not occupied.
     */
    public final boolean isFreeCell(final int posX, final int posY) {
        final boolean occupied;
        if ((occupied = this.cellOccupied[posY][posX]) && this.cellObject[posY][posX] == -128
                && this.cellActor[posY][posX] == -128 && this.cellKindAt(posX, posY) == 2) {
            return false;
        }
        return occupied;
    }

    /**
     * Relation of two directions: 0 when equal, 2 when opposite, 1 otherwise.
     */
    public static byte facingOf(final byte from, final byte to) {
        if (from == to) { return 0; }
        // For example, 0 and 1 give 2, while 0 and 3 give 1.
        return (from == oppositeDirection(to)) ? (byte)2 : (byte)1;
    }

    /**
     * Turns a direction a quarter: directions 0 and 1 become 2 (clockwise) or 3,
     * directions 2 and 3 become 0 (clockwise) or 1.
     */
    public static byte turnDirection(final byte arrow, final boolean clockwise) {
        byte turnDir;
        switch (arrow) {
            case 0:
            case 1:
                turnDir = clockwise ? (byte) 2 : (byte) 3;
                break;
            case 2:
            case 3:
                turnDir = clockwise ? (byte) 0 : (byte) 1;
                break;
            default: {
                // Any value outside 0 to 3 becomes 0.
                turnDir = 0;
                break;
            }
        }
        return turnDir;
    }

    /** Maps a direction to the opposite one. */
    public static byte oppositeDirection(final byte arrow) {
        byte opposite;
        switch (arrow) {
            case 0: {
                opposite = 1;
                break;
            }
            case 1: {
                opposite = 0;
                break;
            }
            case 2: {
                opposite = 3;
                break;
            }
            case 3: {
                opposite = 2;
                break;
            }
            default: {
                opposite = 0;
                break;
            }
        }
        return opposite;
    }

    /**
     * Steps diagonally from <code>(cellX, cellY)</code> in the given direction
     * looking for a cell of kind 0 that is not blocked. Returns
     * byte[]{cx, cy, depth} for that cell, or null if none is found.
     */
    private byte[] findNearbyFree(final int cellX, final int cellY, final byte direction, final int maxSteps) {
        int cx = cellX, cy = cellY;
        byte depth = 0;
        // At least one step is checked even when maxSteps is 0. depth counts the steps after the
        // first. From (4,4) in direction 0 with maxSteps 2, it tries (5,3) at depth 0, then (6,2)
        // at depth 1.
        do {
            cx += diagonalDeltaX[direction];
            cy += diagonalDeltaY[direction];
            // Off-map cells report kind 0, but isCellBlocked then rejects them.
            if (this.cellKindAt(cx, cy) == 0 && !this.isCellBlocked(cx, cy, false)) {
                return new byte[]{(byte) cx, (byte) cy, depth};
            }
        } while (++depth < maxSteps);
        return null;
    }

    /**
     * Returns the orthogonal neighbour [x, y] in the given direction, or null
     * if it is outside the map.
     */
    public final byte[] neighbourCell(final int cellX, final int cellY, final byte direction) {
        final byte[] out = new byte[2];
        final int nextX = (cellX + deltaX[direction]);
        final int nextY = (cellY + deltaY[direction]);
        out[0] = (byte) nextX;
        out[1] = (byte) nextY;
        if (nextX < 0 || nextY < 0 || nextX >= this.mapColumns || nextY >= this.mapRows) {
            return null;
        }
        return out;
    }

    /**
     * When the neighbour in the given direction has ground kind 1, returns
     * the free cell found diagonally from it; otherwise null.
     */
    public final byte[] stepCell(final int cellX, final int cellY, final byte direction) {
        final byte[] nb;
        if ((nb = this.neighbourCell(cellX, cellY, direction)) == null) { return null; }

        if (this.cellKindAt(nb[0], nb[1]) == 1) {
            // Only a kind 1 neighbour leads on, searching up to two diagonal steps past it.
            return this.findNearbyFree(nb[0], nb[1], direction, 2);
        }
        return null;
    }

    /** Checks if the cell holds a sprite object whose cost value exceeds 16. */
    public final boolean isHeavyCell(final int cellX, final int cellY) {
        byte obj;
        return (obj = this.cellObject[cellY][cellX]) >= 0 && obj != -128 && tileCost[obj] > 16;
    }

    /**
     * Returns true when the cell is outside the map or holds a sprite object.
     */
    public final boolean isOpenCell(final int cellX, final int cellY) {
        if (!this.inBounds(cellX, cellY)) {
            return true;
        }
        return this.cellObject[cellY][cellX] >= 0;
    }


    /**
     * Draws a cell object: a sprite for ids >= 0 (except 4, which is drawn
     * later), or the piece with id |objectId| for negative ids.
     *
     * @param g Graphics context to paint onto.
     * @param posX Screen pixel x of the cell.
     * @param posY Screen pixel y of the cell.
     * @param objectId Object id of the cell.
     */
    private void drawTile(final Graphics g, final int posX, final int posY, final int objectId) {
        // Sprite 4 is counted too, though nothing is drawn for it here.
        ++LevelMap.drawCount;
        if (objectId >= 0 && objectId != 4) {
            // Compute the pixel position of this sprite from its anchor point.
            final int doffX = posX - this.spriteAnchorX[objectId];
            final int doffY = posY - this.spriteAnchorY[objectId];
            g.drawImage(this.tileImages[objectId], doffX, doffY, 0);
            return;
        }
        if (objectId < 0) {
            this.drawActor(g, (byte) Math.abs(objectId), (short) 0);
            return;
        }
    }

    /**
     * Draws the ground tile of one cell by clipping its frame out of the tile
     * sheet. Frames are 15 px high.
     */
    private void drawCellTile(final Graphics g, final int posX, final int posY, final int tileId) {
        if (tileId >= this.sheetCount) {
            return;
        }
        final byte tl = this.tileFrames[tileId];
        try {
            if (tl < this.sheetCount) {
                // Frames are numbered row by row. Frame 7 in a 4-column sheet is row 1, column 3,
                // so the sheet is drawn 3 tile widths left and 15 px up.
                final int row = tl / this.sheetColumns;
                final int col = tl % this.sheetColumns;
                // Draw the sheet shifted so the wanted frame falls inside the clip.
                g.setClip(posX, posY, this.tileWidth, 15);
                g.drawImage(this.tileSheet, posX + (-col * this.tileWidth),
                        posY + (-row * 15), 0);
                // Restore clip to the full screen.
                g.setClip(0, 0, 176, 208);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Frees the level arrays, the overview map and the piece animations. */
    public final void release() {
        this.controller = null;
        this.mapImage = null;
        this.pathCost = (int[][]) null;
        this.pathNodes = (byte[][][]) null;
        this.cellActor = (byte[][]) null;
        this.cellObject = (byte[][]) null;
        this.cellOccupied = (boolean[][]) null;
        this.cellTile = (byte[][]) null;
        this.cellScratch = null;

        // Pieces stay in piecesById; only their animations are released.
        final Enumeration keys = LevelMap.piecesById.keys();
        while (keys.hasMoreElements()) {
            final Object key = keys.nextElement();
            final Piece elem;
            if ((elem = (Piece) LevelMap.piecesById.get(key)).idleAnim != null) {
                elem.idleAnim.release();
            }
        }
    }

    /** Creates the overview map image and draws it. */
    private void createMapImage() {
        mapImage = Image.createImage(mapColumns * 2, mapRows * 2);
        redrawMapImage();
    }

    /** Redraws the overview map from the occupied cells. */
    private void redrawMapImage() {
        // Nothing is drawn while mapImage is null, which holds before the first createMapImage and
        // after release.
        if (mapImage == null)
            return;
        final Graphics g = mapImage.getGraphics();
        g.setColor(0x292929);
        g.fillRect(0, 0, mapImage.getWidth(), mapImage.getHeight());
        for (int y = 0; y < mapRows; ++y) {
            int xpx = 0, ypx = y * 2;
            for (int x = 0; x < mapColumns; ++x) {
                if (cellOccupied[y][x]) {
                    g.setColor(0xC5C2C2);
                    g.fillRect(xpx, ypx, 2, 2);
                }
                xpx += 2;
            }
        }
    }

    /** Reads <code>len</code> bytes from <code>dis</code> into a new array. */
    public static final byte[] readBytes(final DataInputStream dis, final int len)
            throws Exception {
        final byte[] result = new byte[len];
        // readFully throws EOFException if the stream ends before len bytes. A negative len fails
        // at the allocation.
        dis.readFully(result, 0, len);
        return result;
    }

    /**
     * Resets the search state and returns a path from the start cell toward
     * the goal cell, or null if unreachable. The Vector holds byte[2] cells,
     * beginning with the start cell; the goal cell is not included.
     *
     * @param goalX goal column
     * @param goalY goal row
     * @param startX start column
     * @param startY start row
     */
    public final Vector findPath(final int goalX, final int goalY, final int startX, final int startY) {
        // The goal comes first, then the start. Coordinates are kept as bytes and index the
        // [column][row] search arrays.
        this.goalColumn = (byte) goalX;
        this.goalRow = (byte) goalY;
        this.startColumn = (byte) startX;
        this.startRow = (byte) startY;
        // The reset must follow setting the goal and start, because it seeds every cell's
        // distances from them.
        this.resetPathSearch();
        return this.buildPath();
    }


    /**
     * Resets all A* search data structures and initializes the cost arrays.
     * Called before each new search.
     */
    private void resetPathSearch() {
        this.pathFailed = false;
        this.searching = false;
        this.openCount = 0;
        this.closedCount = 0;
        this.openList.removeAllElements();
        this.closedList.removeAllElements();
        for (int x = 0; x < this.mapColumns; ++x) {
            for (int y = 0; y < this.mapRows; ++y) {
                this.pathCost[x][y] = 0;
                for (int i = 0; i < 5; ++i) {
                    this.pathNodes[x][y][i] = 0;
                }
            }
        }
        for (int y2 = 0; y2 < this.mapRows; ++y2) {
            for (int x2 = 0; x2 < this.mapColumns; ++x2) {
                // Every cell starts as its own parent, and a cell the search never reaches keeps
                // that.
                this.pathNodes[x2][y2][0] = (byte) x2;
                this.pathNodes[x2][y2][1] = (byte) y2;
                // Before the search, [2] holds the cell's Manhattan distance to the goal and [3]
                // its distance to the start. For example, cell (2,3) with goal (9,9) and start
                // (0,0) gets 13 and 5, so its first total is 18. Both are stored as bytes, so
                // these distances must stay below 128.
                this.pathNodes[x2][y2][2] = (byte) (Math.abs(y2 - this.goalRow) + Math.abs(x2 - this.goalColumn));
                this.pathNodes[x2][y2][3] = (byte) (Math.abs(y2 - this.startRow) + Math.abs(x2 - this.startColumn));
                // Each step costs 1. pathCost adds this weight to the parent's g.
                this.pathNodes[x2][y2][4] = 1;
                this.pathCost[x2][y2] = this.pathNodes[x2][y2][2] + this.pathNodes[x2][y2][3];
            }
        }
    }

    /**
     * Searches from the goal cell until the start cell is reached, then
     * follows the parents from the start. Returns a Vector of [x, y] byte
     * pairs from the start up to, but not including, the goal, or null if
     * the path could not be found.
     */
    private Vector buildPath() {
        // The search runs from the goal toward the start. The goal gets g 0, so its neighbours,
        // costed through it, start at g 1.
        this.pathNodes[this.goalColumn][this.goalRow][2] = 0;
        this.addClosed(this.goalColumn, this.goalRow);

        // All candidate neighbour offsets
        final byte[] offsetX = {1, -1, 0, 0};
        final byte[] offsetY = {0, 0, 1, -1};
        byte x, y;

        // Seeding opens the goal's free neighbours with the goal as parent. isCellBlocked rejects
        // off-map neighbours, including the byte -1 produced at column or row 0.
        for (int i = 0; i < offsetX.length; ++i) {
            x = (byte) (this.goalColumn + offsetX[i]);
            y = (byte) (this.goalRow + offsetY[i]);
            if (!this.isCellBlocked(x, y, true)) {
                this.addOpen(x, y);
                this.setParent(x, y, this.goalColumn, this.goalRow);
                this.updateNodeCost(x, y);
            }
        }

        // The search is initialized - kicks off the algorithm.
        this.searching = true;
        // stepSearch clears searching when it reaches the start, or when the open list is empty,
        // which also sets pathFailed.
        while (searching) {
            this.stepSearch();
        }

        final Vector path = new Vector();
        if (this.pathFailed) {
            return null;
        }

        // Trace back from start.
        final byte[] start = {this.startColumn, this.startRow};
        path.addElement(start);
        byte x2 = this.pathNodes[this.startColumn][this.startRow][0];
        byte y2 = this.pathNodes[this.startColumn][this.startRow][1];
        while (x2 != this.goalColumn || y2 != this.goalRow) {
            final byte[] node = new byte[2];
            node[0] = x2;
            node[1] = y2;
            path.addElement(node);
            x2 = this.pathNodes[node[0]][node[1]][0];
            y2 = this.pathNodes[node[0]][node[1]][1];
        }
        return path;
    }

    /**
     * Advances the A* search by one step: takes the lowest-f cell from
     * the open list, closes it, adds new neighbours to the open list,
     * and stops when the start cell is reached.
     */
    private void stepSearch() {
        // With no open cells left the start is unreachable, and buildPath returns null.
        if (this.openList.size() == 0) {
            this.searching = false;
            this.pathFailed = true;
            return;
        }
        final int nextIndex = this.findBestOpen();
        final byte[] bestCell;
        byte x, y;
        x = (bestCell = (byte[]) this.openList.elementAt(nextIndex))[0];
        y = bestCell[1];
        this.addClosed(x, y);
        this.removeOpen(x, y);
        final byte[] offsetX = {1, -1, 0, 0};
        final byte[] offsetY = {0, 0, 1, -1};
        for (int i = 0; i < offsetX.length; ++i) {
            if (!this.isCellBlocked((byte) (x + offsetX[i]), (byte) (y + offsetY[i]), true)
                    && !this.isClosed((byte) (x + offsetX[i]), (byte) (y + offsetY[i]))) {
                if (this.isOpen((byte) (x + offsetX[i]), (byte) (y + offsetY[i]))) {
                    // An open neighbour is re-parented only if going through the current cell
                    // gives a strictly lower g. Equal costs keep the old parent.
                    if (this.pathNodes[x + offsetX[i]][y + offsetY[i]][2] <= this.pathCost(x, y)
                            + this.pathNodes[x + offsetX[i]][y + offsetY[i]][4]) {
                        continue;
                    }
                    this.setParent((byte) (x + offsetX[i]), (byte) (y + offsetY[i]), x, y);
                } else {
                    this.addOpen((byte) (x + offsetX[i]), (byte) (y + offsetY[i]));
                    this.setParent((byte) (x + offsetX[i]), (byte) (y + offsetY[i]), x, y);
                    // The stop fires when either the new neighbour is the start or the current
                    // cell is. The latter happens when the seeding in buildPath opened the start
                    // beside the goal. Stopping here leaves the start's parent set for the trace.
                    if ((x + offsetX[i] == this.startColumn && y + offsetY[i] == this.startRow)
                            || (x == this.startColumn && y == this.startRow)) {
                        this.searching = false;
                        return;
                    }
                }
                this.updateNodeCost((byte) (x + offsetX[i]), (byte) (y + offsetY[i]));
            }
        }
    }

    /**
     * Scans the open list and returns the index of the entry with the lowest total cost.
     */
    private int findBestOpen() {
        byte[] best = (byte[]) this.openList.elementAt(0);
        int bestCost = this.pathCost[best[0]][best[1]];
        int  bestIdx  = 0;
        // This is a linear scan. On equal cost the earliest entry wins, because the test is
        // strict.
        for (int i = 0; i < this.openCount; ++i) {
            best = (byte[]) this.openList.elementAt(i);
            if (bestCost > this.pathCost[best[0]][best[1]]) {
                bestCost = this.pathCost[best[0]][best[1]];
                bestIdx  = i;
            }
        }
        return bestIdx;
    }

    /**
     * Removes the open-list entry for the given cell, if present.
     */
    private void removeOpen(final byte x0, final byte y0) {
        for (int i = 0; i < this.openCount; ++i) {
            final byte[] node;
            if ((node = (byte[]) this.openList.elementAt(i))[0] == x0 && node[1] == y0) {
                this.openList.removeElementAt(i);
                --this.openCount;
                return;
            }
        }
    }

    /** Returns true if the given cell appears in the open list. */
    private boolean isOpen(final byte x0, final byte y0) {
        for (int i = 0; i < this.openCount; ++i) {
            final byte[] node;
            if ((node = (byte[]) this.openList.elementAt(i))[0] == x0 && node[1] == y0) {
                return true;
            }
        }
        return false;
    }

    /** Returns true if the given cell appears in the closed list. */
    private boolean isClosed(final byte x0, final byte y0) {
        for (int i = 0; i < this.closedCount; ++i) {
            final byte[] node;
            if ((node = (byte[]) this.closedList.elementAt(i))[0] == x0 && node[1] == y0) {
                return true;
            }
        }
        return false;
    }

    /** Adds the given cell to the open list. */
    private void addOpen(final byte x0, final byte y0) {
        final byte[] addOpen = new byte[2];
        addOpen[0] = x0;
        addOpen[1] = y0;
        this.openList.addElement(addOpen);
        // openCount and closedCount must equal the Vector sizes, since every scan loops over the
        // counts.
        ++this.openCount;
    }

    /** Adds the given cell to the closed list. */
    private void addClosed(final byte x0, final byte y0) {
        final byte[] addClosed = new byte[2];
        addClosed[0] = x0;
        addClosed[1] = y0;
        this.closedList.addElement(addClosed);
        ++this.closedCount;
    }

    /**
     * Records <code>(fromX, fromY)</code> as the parent of
     * <code>(toX, toY)</code> during path search.
     */
    private void setParent(final byte toX, final byte toY, final byte fromX, final byte fromY) {
        this.pathNodes[toX][toY][0] = fromX;
        this.pathNodes[toX][toY][1] = fromY;
    }

    /** Manhattan distance from the cell to the start cell. */
    private byte heuristic(final byte cellX, final byte cellY) {
        return (byte) (Math.abs(cellX - this.startColumn) + Math.abs(cellY - this.startRow));
    }

    /**
     * Gets the g-cost of the path leading to given cell.
     */
    private byte pathCost(final byte x, final byte y) {
        // The parent's stored g plus this cell's step weight; for example, parent g 3 and weight 1
        // give 4. The sum is cast to a byte and wraps past 127.
        return (byte) (this.pathNodes[this.pathNodes[x][y][0]][this.pathNodes[x][y][1]][2]
                + this.pathNodes[x][y][4]);
    }

    /** Returns the total (g + h) cost of the given cell. */
    private int totalCost(final int x, final int y) {
        return this.pathNodes[x][y][2] + this.pathNodes[x][y][3];
    }


    /**
     * Writes the footprint of sprite <code>actorId</code> into the occupancy
     * grid, offset by the sprite's footprint offsets. Footprint bytes equal
     * to 1 mark a cell occupied; others clear it.
     */
    private void stampSprite(final int cellX, final int cellY, final int actorId) {
        // Footprint rows run upward from cellY + offsetY, and columns run rightward from cellX -
        // offsetX. Cell (5,5) with offsets (1,0) and size 2 by 2 covers columns 4 and 5, rows 5
        // and 4.
        final int y0 = cellY + this.spriteOffsetY[actorId];
        final int x0 = cellX - this.spriteOffsetX[actorId];
        final byte w = this.spriteWidth[actorId];
        final byte h = this.spriteHeight[actorId];
        final byte[] buf = this.spriteData[actorId];

        for (int dy = 0; dy < h; ++dy) {
            int y = y0 - dy;
            for (int dx = 0; dx < w; ++dx) {
                final int x = x0 + dx;
                if (x >= 0 && y >= 0 && x < this.mapColumns && y < this.mapRows) {
                    byte px = buf[dy * w + dx];
                    // Every in-map footprint cell is overwritten, so a 0 byte clears occupancy
                    // rather than leaving it.
                    this.cellOccupied[y][x] = (px == 1);
                }
            }
        }
        // The whole overview map is redrawn on every stamp.
        redrawMapImage();
    }

    /**
     * Recomputes g, h (distance to the start cell) and the combined
     * f = g + h for the cell.
     */
    private void updateNodeCost(final byte x0, final byte y0) {
        // g must be written before the total, since totalCost reads [2] and [3].
        this.pathNodes[x0][y0][2] = this.pathCost(x0, y0);
        this.pathNodes[x0][y0][3] = this.heuristic(x0, y0);
        this.pathCost[x0][y0] = this.totalCost(x0, y0);
    }
}
