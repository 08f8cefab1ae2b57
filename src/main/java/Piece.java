/*
 * Models one piece on a tile board: its cell and pixel position, a per-frame state machine,
 * cell-to-cell stepping, and the scripts it fires when it touches other pieces. update and
 * drawWithOffset are called each frame and between them run every state change; key handlers pick
 * a movement mode through beginMove, and update dispatches state 1 by role and mode to a stepping
 * method. Each step lasts moveFrames+1 frames: stepPixels shifts pixels every frame, and at one
 * claim frame flagMove moves the piece into currentPath and rewrites the LevelMap cell grids.
 * Role-2 pieces watch game.player through canReach, patrol their waypoints, and detour through
 * startPath and setRoute, restoring a saved snapshot afterwards. All pieces share the LevelMap
 * grids, its piecesById table and the GameCanvas player.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Piece {

	/**
	 * Patrol cells as byte[2] {x, y} entries from readWaypoints; advanceWaypoint walks them
	 * forwards or backwards, and startPath reads their count, so this must be set before any
	 * detour starts.
	 */
	public Vector waypoints;

	/**
	 * Detour route from LevelMap.findPath; setRoute points waypointIndex at its last entry and
	 * stepAlongPath consumes it down to index 0.
	 */
	public Vector pathVectors;

	/**
	 * While set, stepPixels also shifts the board offset against the piece's pixel motion;
	 * claimAndRefresh moves this flag from the player to this piece.
	 */
	public boolean moving;

	/**
	 * Written into cellActor as id and into cellObject as -id, and used as the piecesById key.
	 */
	public byte id;

	public PieceAnimation idleAnim;

	public PieceAnimation tipAnim;

	public boolean finished;

	/**
	 * Kind code that selects the drawing path in drawWithOffset, the stepping method in update and
	 * the record layout in readState.
	 */
	public byte role;

	/**
	 * While set, setAnimByMode shows the opposite direction's sequence; stepAlongPath turns the
	 * piece round and clears it on arrival.
	 */
	public boolean promoted;

	/**
	 * Request code cycling 0, 1, 2, 3: advanceAnim starts the 0-to-1 and 2-to-3 transitions and
	 * drawSprite completes them, landing on 2 and 0.
	 */
	public byte requestedState;

	public byte targetX;

	public byte targetY;

	public boolean selected;

	public boolean blocksOthers;

	public boolean movable;

	public boolean jumpable;

	public boolean fragile;

	public boolean solid;

	public boolean autoReset;

	public boolean breakable;

	public byte bombs;

	public byte stock;

	public boolean onPlayerSide;

	/**
	 * Set by drawWithOffset and cleared by update, so update can tell whether a frame went by
	 * without drawing.
	 */
	public boolean drawn;

	public boolean hidden;

	public boolean busy;

	private boolean forcedMove;

	/**
	 * Index of the tip overlay drawTip plays; 10 means no tip. setAnimPhase writes this field.
	 */
	private byte tipIndex;

	/**
	 * 0 while a tip's intro sequence plays and 1 once drawTip sees it finish; states 5 and 7 in
	 * update wait for 1.
	 */
	private byte animPhase;

	public boolean removed;

	/**
	 * Horizontal pixels per frame; moveStep is the vertical pixels per frame and moveFrames the
	 * last frame index of a step. Full speed is 4 and 2, half speed 2 and 1; with tileHeight 16
	 * both travel 16 pixels across and 8 down per step, in 4 or 8 frames.
	 */
	public byte moveDivisor;

	public byte moveStep;

	public byte moveFrames;

	/**
	 * State before the last setStateCode, read by resumeAfterDone and by the state 13 drawing.
	 */
	private byte prevState;

	/**
	 * Per-state frame counter; setStateCode and setAnimPhase both reset it.
	 */
	private byte stateTimer;

	/**
	 * Set when no route back to the saved cell was found, so the next completed route stops the
	 * piece instead of resuming its patrol.
	 */
	private boolean restoreFlag;

	/**
	 * Index into waypoints during a patrol and into pathVectors during a detour.
	 */
	private short waypointIndex;

	/**
	 * Direction along waypoints: when set indices rise, otherwise they fall.
	 */
	public boolean reversed;

	/**
	 * Patrol kind from the level data: 1 ping-pongs along waypoints, 2 loops forwards, 0 and 4
	 * stand still, 3 only keeps a facing; with 4, drawAndUpdate also cycles facings from
	 * sequenceDirs.
	 */
	private byte pathMode;

	/**
	 * Facing read from the level, restored when patrol kinds 0 and 3 resume after a detour.
	 */
	private byte savedFacing;

	/**
	 * Entry in sequenceDirs and frames spent on it, for patrol kind 4.
	 */
	private byte sequenceIndex;

	private byte sequenceTick;

	private boolean contacted;

	private byte contactStart;

	private boolean playerHere;

	/**
	 * Set by moveAlongRoute when its next cell is missing or blocked; followPath reads it on the
	 * pushed piece to end a facing-1 push.
	 */
	public boolean blocked;

	public int probeX;

	public int probeY;

	/**
	 * Set when a facing-1 step starts in moveAlongRoute; followPath lets the pusher's own facing-1
	 * step begin without checking the pushed piece's next cell while it is set, then clears it.
	 */
	public boolean turned;

	/**
	 * Halt at a patrol end for role 14, counted by pauseTicks; setRequested also sets it.
	 */
	public boolean pausing;

	private byte pauseTicks;

	/**
	 * Piece found on this piece's own cell by the last tryAttack; if jumpable it gets request 0
	 * and signal 0 when this piece steps off.
	 */
	public Piece blockingPiece;

	public byte pieceType;

	public LevelMap board;

	public GameCanvas game;

	public byte posX;

	public byte posY;

	public int pixelX;

	public int pixelY;

	/**
	 * Role 3 starts at 16 from readState and loses 4 every frame that request sequence 1 is drawn.
	 */
	public byte fallSpeed;

	public byte state;

	/**
	 * Frame within the current step, 0..moveFrames; 0 means the piece is between cells, which is
	 * when input, stop requests and the next cell are taken.
	 */
	public byte stepCounter = 0;

	/**
	 * Cell {x, y} the piece is moving into; flagMove adopts it as the position at the claim frame.
	 */
	public byte[] currentPath;

	/**
	 * When set, the piece stops at the end of its current step; the stepping methods only check it
	 * while stepCounter is 0.
	 */
	public boolean needsPath = true;

	/**
	 * Direction 0..3 indexing the tables below; keyToDirection maps up, down, left, right to 0, 1,
	 * 2, 3.
	 */
	public byte facing = 0;

	/**
	 * Board offset change per direction, the negation of pixelDx and pixelDy, so a scrolling piece
	 * keeps its screen position while the board moves under it.
	 */
	public static final byte[] boardDx = { 1, -1, 1, -1 };

	public static final byte[] boardDy = { 1, -1, -1, 1 };

	/**
	 * Pixel sign per direction: 0 goes up and left, 1 down and right, 2 down and left, 3 up and
	 * right, each scaled by the step's x and y speeds.
	 */
	public static final byte[] pixelDx = { -1, 1, -1, 1 };

	public static final byte[] pixelDy = { -1, 1, 1, -1 };

	/**
	 * Scripts keyed by signal code as a string; engage consults guardMap first, then attackMap.
	 */
	public Hashtable attackMap;

	public Hashtable guardMap;

	/**
	 * One-shot vertical shift: applyPixelMove adds moveSpeed for moveDir 1, subtracts it for 2, at
	 * the next claim frame, then clears moveDir.
	 */
	private byte moveSpeed;

	private byte moveDir;

	/**
	 * Neighbour chosen by findNextTarget; stepMove sends it signal 1 after each completed step.
	 */
	private Piece targetPiece;

	public boolean attacking;

	public byte pendingX;

	public byte pendingY;

	/**
	 * True when the player was in sight on the previous update; advanceWaypoint freezes the patrol
	 * while it is set.
	 */
	public boolean stalled;

	/**
	 * Consecutive frames with the player in sight; at 10 the player is caught.
	 */
	public byte contactTicks;

	public boolean flagged;

	/**
	 * Movement mode set by beginMove; it picks the stepping method in update, the pixel rule in
	 * stepPixels and the sequence in setAnimByMode.
	 */
	private byte mode;

	private boolean holding;

	/**
	 * Piece being pushed in mode 2; it runs its own moveAlongRoute step while followPath moves
	 * this piece behind it.
	 */
	public Piece pushTarget;

	/**
	 * Last screen coordinates from drawAndUpdate; beginMove copies them into savedDrawX and
	 * savedDrawY.
	 */
	private short drawX;

	private short drawY;

	private short savedDrawX;

	private short savedDrawY;

	/**
	 * Piece riding on this one: advanceWaypoint moves the rider's pixels with this piece's, and
	 * the rider's flagMove copies this piece's currentPath.
	 */
	public Piece leader;

	public boolean hasLeader;

	public boolean followingLeader;

	/**
	 * Keeps a pausing role-14 piece from leaving while a rider is boarding it.
	 */
	public boolean leaderWaiting;

	private Piece followTarget;

	/**
	 * Mode per facing for attackNeighbor's moves: facings 0 and 3 use mode 1, facings 1 and 2 use
	 * mode 3.
	 */
	private static final byte[] SLOT_A = { 1, 3, 3, 1 };

	/**
	 * moveDir per facing for the side shift in handleBlocked: facings 0 and 3 shift 16 pixels up,
	 * facings 1 and 2 shift 16 down.
	 */
	private static final byte[] SLOT_B = { 2, 1, 1, 2 };

	private Piece heldPiece;

	/**
	 * Nonzero once startPath has taken its snapshot; setState and resetMove clear it, so while a
	 * detour is running only the first startPath records where to return.
	 */
	private byte pathSaved;

	private byte savedWaypoint;

	private boolean pathRequested;

	public boolean moveDone;

	private byte savedState;

	private byte savedDir;

	private byte savedStep;

	private int savedPixelX;

	private int savedPixelY;

	/**
	 * Cleared by beginMove and set once handleBlocked has checked the first cell, so its switch to
	 * state 3 only happens on the first cell of a move.
	 */
	private boolean cellChecked;

	/**
	 * Facing last applied through setFacing; handleBlocked spends one frame when facing was
	 * changed directly.
	 */
	private byte lastFacing;

	private byte savedX;

	private byte savedY;

	/**
	 * Direction stored when state 3 is entered from handleBlocked, opposite to the facing then; it
	 * offsets the sequences of states 3, 4, 13 and mode 9.
	 */
	private byte altDir;

	public Piece() {
		// Creates only the script tables; board, game and every position field keep their
		// defaults.
		this.attackMap = new Hashtable();
		this.guardMap = new Hashtable();
	}

	public Piece(LevelMap board, byte id, byte pieceType) {
		this.guardMap = new Hashtable();
		this.attackMap = new Hashtable();
		// Starts at full speed: moveFrames = tileHeight/4 - 1, for example 3 when tileHeight is
		// 16.
		this.moveDivisor = 4;
		this.moveStep = 2;
		this.moveFrames = (byte) (board.tileHeight / this.moveDivisor - 1);
		this.currentPath = new byte[2];
		this.board = board;
		this.game = board.host;
		// For any non-negative index the stored id is at least 1, so the -id a flagged piece
		// writes into cellObject is negative.
		this.id = (byte) (id + 1);
		this.pieceType = pieceType;
		this.setStateCode((byte) 0);
		this.removed = false;
		// 10 is the no-tip value drawTip checks.
		this.tipIndex = 10;
	}

	public final void draw(Graphics g) {
		// Draws at the piece's own position with no extra offset.
		this.drawWithOffset(g, 0, 0, (short) 0);
	}

	public final void drawWithOffset(Graphics g, final int offsetX,
			final int offsetY, final short offsetZ) {
		// Completions of one-shot sequences are detected here, so this runs the frame-driven state
		// changes as well as drawing; g is null when update calls it for an undrawn piece.
		this.drawn = true;
		if (this.removed) {
			return;
		}
		final int x = this.pixelX + this.board.posX + offsetX;
		int y = this.pixelY + this.board.posY + offsetY;
		// offsetZ raises every role except 1 and 7: role 1 subtracts it and adds it back, role 7
		// skips both.
		if (this.role != 7) {
			y -= offsetZ;
		}
		if (this.role == 1) {
			y += offsetZ;
		}
		switch (this.state) {
		case 8: {
			break;
		}
		case 9: {
			// Blink: drawn on even frames, and the check stops at stateTimer 10, so it lasts 11
			// frames with 6 drawn (0, 2, 4, 6, 8, 10) before state 0.
			if (this.stateTimer % 2 == 0) {
				this.drawSprite(g, x, y);
			}
			if (this.stateTimer++ >= 10) {
				this.busy = false;
				this.setStateCode((byte) 0);
				break;
			}
			break;
		}
		case 12: {
			// Held sequence: role 0 uses 36 plus facing, others 8 plus facing; when it ends role 2
			// is removed and the piece returns to idle.
			if (this.role == 0) {
				this.idleAnim.setSequence(36 + this.facing);
			} else {
				this.idleAnim.setSequence(8 + this.facing);
			}
			if (this.idleAnim.drawSequence(g, x, y)) {
				if (this.role == 0) {
					this.busy = false;
				}
				if (this.role == 2) {
					this.captureAndRemove();
				}
				this.resetMove();
				break;
			}
			break;
		}
		case 10: {
			// Destruction: role 0 ends the game when its sequence ends; other roles leave the
			// board, then take the signals of whatever lies on their cell.
			switch (this.role) {
			case 0: {
				this.idleAnim.setSequence(44);
				if (this.idleAnim.drawSequence(g, x, y)) {
					this.game.showGameOver();
					break;
				}
				break;
			}
			case 2: {
				this.idleAnim.setSequence(12);
				if (this.idleAnim.drawSequence(g, x, y)) {
					this.busy = false;
					this.captureAndRemove();
					this.tryAttack();
					this.engage(this, SIGNAL_RELEASE);
					break;
				}
				break;
			}
			default: {
				this.idleAnim.setSequence(3);
				if (this.idleAnim.drawSequence(g, x, y)) {
					this.busy = false;
					this.captureAndRemove();
					this.tryAttack();
					if (this.role == 3 && this.flagged) {
						this.board.setCellOccupied(this.posX, this.posY, true);
					}
					// autoReset pieces spread destruction to their 3x3 neighbourhood, which can
					// chain through neighbouring breakable or autoReset pieces.
					if (this.autoReset) {
						this.updateNeighbors();
					}
					break;
				}
				break;
			}
			}
			break;
		}
		case 13: {
			// hidden stays set once chosen, so later frames keep the altDir sequence even after
			// prevState changes.
			if (this.prevState == 3 || this.hidden || this.mode == 9) {
				this.hidden = true;
				this.idleAnim.setSequence(40 + this.altDir);
			} else {
				this.idleAnim.setSequence(40 + this.facing);
			}
			if (this.idleAnim.drawSequence(g, x, y)) {
				this.game.showGameOver();
				this.attacking = false;
				break;
			}
			break;
		}
		default: {
			// Roles 0, 1 and 2 animate by state and facing; every other role only animates its
			// request cycle.
			switch (this.role) {
			case 2:
			case 0:
			case 1: {
				this.drawAndUpdate(g, x, y);
				this.hidden = false;
				break;
			}
			default: {
				this.drawSprite(g, x, y);
				break;
			}
			}
			break;
		}
		}
	}

	public final void drawSprite(final Graphics g, final int drawX,
			final int drawY) {
		// Role 5 gets a shadow centred 11 pixels left and 6 up of its position.
		if (g != null && this.role == 5) {
			g.drawImage(GameCanvas.shadowImage, drawX - 11, drawY - 6, 0);
		}
		this.idleAnim.setSequence(this.requestedState);
		final boolean sequenceFinished = this.idleAnim.drawSequence(g, drawX,
				drawY);
		// During a role-3 transition needRedraw stays set, which makes handleKeyPress ignore keys
		// until the transition ends.
		if ((this.requestedState == 1 || this.requestedState == 3)
				&& this.role == 3) {
			this.game.needRedraw = true;
		}
		switch (this.requestedState) {
		case 1: {
			if (sequenceFinished) {
				this.requestedState = 2;
				this.busy = false;
				this.setRequested(this.requestedState);
				// Role 14 starts patrolling in the rising direction once it lands on request 2.
				if (this.role == 14) {
					this.setState((byte) 1, true);
				}
				if (this.role == 3) {
					this.markLink(false);
				}
				this.game.needRedraw = false;
			}
			this.fallSpeed -= 4;
			break;
		}
		case 3: {
			if (sequenceFinished) {
				this.requestedState = 0;
				this.busy = false;
				this.setRequested(this.requestedState);
				this.game.needRedraw = false;
				break;
			}
			break;
		}
		}
	}

	public final void advanceAnim() {
		// Starts a transition: 0 becomes 1 and 2 becomes 3, while 1 and 3 are left running.
		// setRequested is not called here, so its cell updates happen when drawSprite lands on 2
		// or 0.
		this.idleAnim.speed = 1;
		switch (this.requestedState) {
		case 0: {
			if (this.role == 8) {
				this.finished = true;
			}
			this.requestedState = 1;
			break;
		}
		case 2: {
			this.finished = false;
			this.requestedState = 3;
			break;
		}
		}
	}

	public final void setFacing(final byte facing) {
		// Updates lastFacing as well, which handleBlocked compares with facing.
		this.lastFacing = facing;
		this.facing = facing;
	}

	public final void drawAndUpdate(final Graphics g, final int drawX,
			final int drawY) {
		// Kept for beginMove, which copies them into the saved draw position.
		this.drawX = (short) drawX;
		this.drawY = (short) drawY;
		// Role 1 only gets a shadow for piece types 20 and 21.
		if (g != null && (this.role != 1 || this.pieceType == 20 || this.pieceType == 21)) {
			g.drawImage(GameCanvas.shadowImage, drawX - 11, drawY - 6, 0);
		}
		switch (this.state) {
		case 5: {
			// state == 5
		}
		case 7: {
			// state == 7
		}
		case 0: {
			// state == 0
			this.idleAnim.setSequence(this.facing);
			if (this.role == 2 && pathMode == 4) {
				// With sequenceLengths[0] = 3 the piece faces sequenceDirs[0] for three frames:
				// ticks 0, 1 and 2 pass, tick 3 moves to the next entry. An index past the end or
				// a direction outside 0..3 wraps to entry 0.
				if (sequenceTick >= sequenceLengths[sequenceIndex]) {
					sequenceIndex++;
					if (sequenceIndex >= sequenceLengths.length
							|| sequenceDirs[sequenceIndex] < 0
							|| sequenceDirs[sequenceIndex] > 3) {
						sequenceIndex = 0;
					}
					sequenceTick = 0;
				}
				this.setFacing(sequenceDirs[sequenceIndex]);
				sequenceTick++;
			}
			break;
		}
		case 2: {
			// state == 2
			if (this.idleAnim.drawSequence(g, drawX, drawY)) {
				this.busy = false;
				this.setStateCode((byte) 0);
			}
			return;
		}
		case 1: {
			// state == 1
			this.setAnimByMode(drawX, drawY, this.facing);
			break;
		}
		case 3: {
			// state == 3
			this.idleAnim.setSequence(20 + this.altDir);
			break;
		}
		case 4: {
			// state == 4
			this.idleAnim.setSequence(28 + this.altDir);
			if (this.idleAnim.drawSequence(g, drawX, drawY)) {
				this.setStateCode((byte) 3);
				// After the state 4 sequence the piece settles in state 3 and sends every piece
				// within 5 cells to its cell.
				this.pushNeighbors(this.posX, this.posY, 5, false);
			}
			return;
		}
		case 11: {
			// state == 11
			this.idleAnim.setSequence(32 + this.facing);
			if (this.idleAnim.drawSequence(g, drawX, drawY)) {
				this.setStateCode((byte) 0);
				// Item use is applied when the sequence ends, not when the key is pressed.
				this.board.controller.useItem();
			}
			return;
		}
		}
		boolean b = false;
		final boolean sequenceFinished = this.idleAnim.drawSequence(g, drawX,
				drawY);
		// The state 3 sequence keeps role 0 busy until it completes once.
		if (this.role == 0 && this.state == 3 && sequenceFinished) {
			this.busy = false;
		}
		if (this.state == 1 && (this.mode == 7 || this.mode == 6)
				&& this.attacking && sequenceFinished) {
			this.setStateCode((byte) 13);
		}
		// The tip overlay is drawn for every role except 0.
		if (this.role != 0) {
			this.drawTip(g, drawX, drawY);
		}
	}

	// Sends every board piece within range that is not already rerouting towards the given cell.
	public final void pushNeighbors(final int x, final int y, final int range,
			final boolean forced) {
		final Vector pieces = this.board.pieceList;
		for (int i = 0; i < pieces.size(); ++i) {
			final Piece piece = (Piece) pieces.elementAt(i);
			// forced lets state 5 take the route even while the player's onPlayerSide is set.
			// isWithin compares x and y distances separately, so range 5 covers an 11 by 11
			// square.
			if (!piece.pathRequested && piece.state != 10
					&& isWithin(piece.posX, piece.posY, x, y, range)) {
				piece.forcedMove = forced;
				piece.startPath((byte) x, (byte) y);
			}
		}
	}

	public final void handleKey(final int pieceId) {
		// Plays the given sequence once through state 2.
		this.idleAnim.setSequence(pieceId);
		this.setStateCode((byte) 2);
	}

	public final void markBlocked() {
		// Byte.MIN_VALUE is the empty marker in the cell grids; flagged pieces clear cellObject,
		// others cellActor, and role 0 leaves its entry in place.
		this.removed = true;
		if (this.role == 0) {
			return;
		}
		(this.flagged ? this.board.cellObject : this.board.cellActor)[this.posY][this.posX] = Byte.MIN_VALUE;
	}

	public final void moveTo(final byte x, final byte y) {
		// Places the piece, recentres its pixels and writes its id to the new cell without
		// clearing the old one.
		this.removed = false;
		this.posX = x;
		this.posY = y;
		this.refresh(false);
		this.setCellValue(this.id);
	}

	public final void captureAndRemove() {
		// Runs the piece's own release scripts before it leaves the board and the id table.
		this.engage(this, SIGNAL_RELEASE);
		this.finished = true;
		if (this.role == 2) {
			this.board.pieceList.removeElement(this);
		}
		LevelMap.piecesById.remove("" + id);
		this.markBlocked();
	}

	public final void stepAlongPath() {
		// Targets are taken only between cells: face the next route cell, then step.
		if (this.stepCounter == 0) {
			final byte[] pathStep = (byte[]) this.pathVectors
					.elementAt(this.waypointIndex);
			this.facing = LevelMap.directionBetween(this.posX, this.posY, pathStep[0], pathStep[1]);
			// A role-2 piece whose next cell holds the player puts the player in state 13 instead
			// of stepping.
			if (this.role == 2 && this.game.player.posX == pathStep[0] && this.game.player.posY == pathStep[1]) {
				this.game.player.setStateCode((byte) 13);
				return;
			}
			// A blocked cell leaves stepCounter at 0, so the piece retries the same cell next
			// frame.
			if (this.board.isCellBlocked(pathStep[0], pathStep[1], true)) {
				return;
			}
			--this.waypointIndex;
			this.currentPath = pathStep;
		}
		this.stepPixels(this.facing, this.stepCounter, this.moveFrames, this.moveDivisor, this.moveStep);
		if (this.stepCounter >= this.moveFrames) {
			this.stepCounter = 0;
			// waypointIndex below 0 means the last route cell was reached.
			if (this.waypointIndex < 0) {
				this.busy = false;
				if (this.promoted) {
					this.facing = LevelMap.oppositeDirection(this.facing);
					this.promoted = false;
				}
				if (this.role == 2) {
					this.resumeAfterDone();
				} else {
					this.resetMove();
				}
			}
			if (this.role == 0) {
				this.findNextTarget();
			}
			// Every completed step fires whatever lies on the new cell.
			this.tryAttack();
		} else {
			++this.stepCounter;
		}
	}

	public final void setPosition(final byte[] pos) {
		this.posX = pos[0];
		this.posY = pos[1];
	}

	private void resumeAfterDone() {
		// prevState 7 means this route was the way back from the look-round, so the patrol
		// resumes, or the piece stops when restoreFlag is set; otherwise the detour's end starts
		// the look-round.
		if (this.prevState == 7) {
			if (this.restoreFlag) {
				this.resetMove();
			} else {
				this.setState(this.pathMode, false);
			}
			this.setAnimPhase((byte) 10);
		} else {
			this.startRecover();
		}
	}

	private void startRecover() {
		// Tip 2 must finish its intro before state 7 starts turning.
		this.contactStart = 0;
		this.setAnimPhase((byte) 2);
		this.setStateCode((byte) 7);
	}

	public final void setStateCode(final byte state) {
		// prevState lets resumeAfterDone and the state 13 drawing see the earlier state; resetting
		// stateTimer restarts counters such as the state 9 blink and the state 7 turns.
		this.prevState = this.state;
		this.state = state;
		this.stateTimer = 0;
	}

	public final void setRoute(final Vector path) {
		// A null path from findPath stops the piece where it is.
		if (path == null) {
			this.resetMove();
			return;
		}
		this.refresh(false);
		this.targetPiece = null;
		// Routes are consumed from the last entry down, so the index starts at size - 1.
		this.waypointIndex = (short) (path.size() - 1);
		this.beginMove((byte) 8, (byte[]) null);
		this.pathVectors = path;
		this.needsPath = false;
		this.stepCounter = 0;
	}

	public final void setState(final byte pathMode, final boolean b) {
		// b is true for the initial setup from level data and false when resuming after a detour,
		// when the startPath snapshot is restored.
		this.contactStart = 0;
		this.contacted = false;
		this.pathRequested = false;
		this.pathSaved = 0;
		this.pathMode = pathMode;
		switch (pathMode) {
		case 0: {
			this.resetMove();
			if (!b) {
				this.setFacing(this.savedFacing);
				return;
			}
			return;
		}
		case 1:
		case 2: {
			// A fresh patrol starts at index 1 going up, so the first target is the second
			// waypoint.
			if (b) {
				this.reversed = true;
				this.waypointIndex = 1;
			} else {
				this.waypointIndex = this.savedWaypoint;
				this.stepCounter = this.savedStep;
				this.setFacing(this.savedDir);
				this.pixelX = this.savedPixelX;
				this.pixelY = this.savedPixelY;
			}
			this.beginMove((byte) 0, (byte[]) null);
			return;
		}
		case 3: {
			if (!b) {
				this.setFacing(this.savedFacing);
				return;
			}
			return;
		}
		case 4: {
			this.resetMove();
			if (!b) {
				this.setFacing(this.savedDir);
				return;
			}
			return;
		}
		}
	}

	private void setAnimByMode(final int drawX, final int drawY,
			final byte facing) {
		// The sequence is a base per mode plus direction; for example mode 2 with facing 3 plays
		// sequence 11, and mode 9 uses altDir instead.
		byte seq = facing;
		if (this.promoted) {
			seq = LevelMap.oppositeDirection(facing);
		}
		switch (this.mode) {
		case 0:
		case 5:
		case 8:
		case 10: {
			this.idleAnim.setSequence(seq + 4);
			break;
		}
		case 3:
		case 7: {
			this.idleAnim.setSequence(seq + 16);
			break;
		}
		case 2: {
			this.idleAnim.setSequence(seq + 8);
			break;
		}
		case 1:
		case 6: {
			this.idleAnim.setSequence(seq + 12);
			break;
		}
		case 9: {
			this.idleAnim.setSequence(this.altDir + 24);
			break;
		}
		}
	}

	private void moveAlongRoute() {
		// Taken before the step so the controller can be carried along when it started the step on
		// this cell.
		this.playerHere = (this.board.controller.posX == this.posX && this.board.controller.posY == this.posY);
		if (this.needsPath && this.stepCounter == 0) {
			this.setStateCode((byte) 0);
			return;
		}
		// Only at the start of a step is the next cell checked; a missing or blocked cell stops
		// this piece, and the player too when it is pushing in mode 2.
		if (this.stepCounter == 0) {
			if (this.facing == 0) {
				this.probeX = this.posX - 1;
				this.probeY = this.posY - 1;
			} else if (this.facing == 1) {
				this.probeX = this.posX - 1;
				this.probeY = this.posY;
				this.turned = true;
			}
			final byte[] nextCell = this.board.neighbourCell(this.posX,
					this.posY, this.facing);
			if (nextCell == null
					|| this.board.isBlocked(nextCell[0], nextCell[1])) {
				this.resetMove();
				this.blocked = true;
				if (this.game.player.mode == 2) {
					this.game.player.resetMove();
				}
				return;
			}
			this.currentPath = nextCell;
			this.blocked = false;
		}
		// Route pieces always move at half speed: 2 pixels across and 1 down per frame.
		this.moveStep = 1;
		this.moveDivisor = 2;
		this.moveFrames = (byte) (this.board.tileHeight / this.moveDivisor - 1);
		this.advanceStep(this.facing, this.moveStep, this.moveDivisor);
		// While the controller stands on this piece it is told the new position every frame, so it
		// travels with it.
		if (!this.board.controller.locked && this.playerHere) {
			this.board.controller.notifyArrival(this.posX, this.posY,
					this.pixelX, this.pixelY);
		}
		// stepCounter is back at 0 only when advanceStep has just finished a step; on a safe cell
		// both pieces stop and the request cycle advances.
		if (this.stepCounter == 0 && this.board.isSafeCell(this.posX, this.posY)) {
			this.resetMove();
			this.game.player.resetMove();
			this.advanceAnim();
		}
		this.playerHere = false;
	}

	private void advanceStep(final byte facing, final byte stepSize,
			final byte stepCount) {
		this.stepPixels(facing, this.stepCounter, this.moveFrames, stepCount,
				stepSize);
		if (this.stepCounter >= this.moveFrames) {
			this.tryAttack();
			this.stepCounter = 0;
		} else {
			++this.stepCounter;
		}
	}

	public final byte[] currentPathCells() {
		// Cell the piece would enter next, or null when LevelMap has none that way.
		return this.board
				.neighbourCell(this.posX, this.posY, this.facing);
	}

	public final Piece pieceAhead() {
		// Actor on the next cell, used by handleMoveInput to decide whether to push.
		final byte[] next = this.board
				.neighbourCell(this.posX, this.posY, this.facing);
		if (next != null) {
			return this.board.actorAt(next[0], next[1]);
		}
		return null;
	}

	private void followPath() {
		// Pushing: the pusher only starts a step when the pushed piece can make its own.
		if (this.needsPath && this.stepCounter == 0) {
			this.setStateCode((byte) 0);
			return;
		}
		if (this.stepCounter == 0) {
			final byte[] pt = this.pushTarget.currentPathCells();
			// Facing 1 relies on the pushed piece's blocked flag; other facings check its next
			// cell here.
			if (this.facing == 1) {
				if (this.pushTarget.blocked) {
					this.resetMove();
					this.pushTarget.resetMove();
					return;
				}
			} else if (pt == null || this.board.isBlocked(pt[0], pt[1])) {
				this.resetMove();
				this.pushTarget.resetMove();
				return;
			}
			this.currentPath = this.board.neighbourCell(this.posX, this.posY,
					this.facing);
		}
		this.moveStep = 1;
		this.moveDivisor = 2;
		// A facing-1 step waits, without moving, until the pushed piece has started its step or
		// its next cell is free.
		if (this.stepCounter == 0 && this.facing == 1 && this.pushTarget != null) {
			if (!this.pushTarget.turned) {
				final byte[] nc = this.pushTarget.board
						.neighbourCell(this.pushTarget.posX,
								this.pushTarget.posY, this.pushTarget.facing);
				if (nc == null
						|| this.pushTarget.board.isBlocked(nc[0], nc[1])) {
					return;
				}
			}
			this.pushTarget.turned = false;
		}
		this.moveFrames = (byte) (this.board.tileHeight / this.moveDivisor - 1);
		this.advanceStep(this.facing, this.moveStep, this.moveDivisor);
	}

	private void advanceWaypoint() {
		// Role 14 rests 13 frames at each end (pauseTicks 0 to 12) and stays longer while a rider
		// is boarding.
		if (this.role == 14) {
			this.playerHere = (this.board.controller.posX == this.posX && this.board.controller.posY == this.posY);
			if (this.pausing) {
				if (this.pauseTicks++ >= 12 && !this.leaderWaiting) {
					this.pauseTicks = 0;
					this.pausing = false;
				}
				return;
			}
		}
		if (this.stalled) {
			return;
		}
		// the next waypoint is taken halfway through a step
		if (this.stepCounter == this.moveFrames / 2) {
			final byte[] waypoint = (byte[]) this.waypoints
					.elementAt(this.waypointIndex);
			this.facing = LevelMap.directionBetween(this.posX, this.posY, waypoint[0], waypoint[1]);
			// A role-2 piece facing a blocked waypoint waits with stepCounter unchanged.
			if (this.role == 2 && this.board.isCellBlocked(waypoint[0], waypoint[1], true)) {
				return;
			}
			if (this.reversed) {
				++this.waypointIndex;
			} else {
				--this.waypointIndex;
			}
			this.currentPath = waypoint;
		}
		// A rider moves by the same pixels as the piece it rides.
		if (this.hasLeader) {
			this.leader.stepPixels(this.facing, this.stepCounter, (byte) 7, (byte) 2, (byte) 1);
		}
		// Patrols use fixed 7 as the last frame, 2 pixels across and 1 down per frame, whatever
		// moveFrames holds.
		this.stepPixels(this.facing, this.stepCounter, (byte) 7, (byte) 2, (byte) 1);
		if (this.role == 14 && !this.board.controller.locked && this.playerHere) {
			this.board.controller.notifyArrival(this.posX, this.posY,
					this.pixelX, this.pixelY);
		}
		// With 4 waypoints a ping-pong patrol visits 3, 2, 1, 0, then 1, 2, 3, then 2; kind 2
		// instead wraps from past the end back to 0.
		if (this.stepCounter >= 7) {
			final int size = this.waypoints.size();
			if (this.pathMode == 2) {
				if (this.waypointIndex >= size) {
					this.waypointIndex = 0;
				}
			} else if (this.waypointIndex < 0) {
				this.waypointIndex = 1;
				this.reversed = true;
				if (this.role == 14) {
					this.pausing = true;
				}
			} else if (this.waypointIndex >= size) {
				this.waypointIndex = (short) (byte) (size - 2);
				this.reversed = false;
				if (this.role == 14) {
					this.pausing = true;
				}
			}
			this.stepCounter = 0;
		} else {
			++this.stepCounter;
		}
	}

	public final void retreat() {
		// resetMove sets state 0 first, so prevState becomes 0 before state 3.
		this.resetMove();
		this.setStateCode((byte) 3);
	}

	public final void resetMove() {
		// Clearing pathSaved lets the next startPath take a fresh snapshot; needsPath makes the
		// next input start a new move.
		this.pathSaved = 0;
		this.needsPath = true;
		this.setStateCode((byte) 0);
		this.stepCounter = 0;
		this.pathRequested = false;
	}

	private void stepMove() {
		// Marks that the piece moved, which role-2 pieces use to follow it after losing sight.
		this.moveDone = true;
		this.stepPixels(this.facing, this.stepCounter, this.moveFrames,
				this.moveDivisor, this.moveStep);
		if (this.stepCounter >= this.moveFrames) {
			if (this.role == 0) {
				// A stop requested during the step takes effect at its end; mode 9 stops into
				// state 3 and the board is recentred on the piece.
				if (this.needsPath) {
					this.setStateCode((byte) ((this.mode == 9) ? 3 : 0));
					this.claimAndRefresh();
				}
				this.tryAttack();
				this.findNextTarget();
				this.engage(this.targetPiece, (byte) 1);
			}
			this.stepCounter = 0;
		} else {
			++this.stepCounter;
		}
	}

	private void applyPixelMove() {
		// Applied once at the claim frame and then cleared, so a shift never repeats.
		switch (this.moveDir) {
		case 1: {
			this.pixelY += this.moveSpeed;
			break;
		}
		case 2: {
			this.pixelY -= this.moveSpeed;
			break;
		}
		}
		this.moveDir = 0;
	}

	public final void setMoveDir(final byte dir, final byte speed) {
		this.moveDir = dir;
		this.moveSpeed = speed;
	}

	public final void stepPixels(final byte direction, final byte counter,
			final byte frames, final byte scale, final byte speed) {
		// Modes 0, 2, 4, 5, 8, 9 and 10 move pixels; modes 1, 3, 6 and 7 only set needsPath, so
		// the step ends in a stop, though the cell still changes at the claim frame.
		switch (this.mode) {
		case 0:
		case 4:
		case 5:
		case 8:
		case 9:
		case 10: {
			if (this.moving) {
				this.board.posY += speed * Piece.boardDy[direction];
				this.board.posX += scale * Piece.boardDx[direction];
			}
			this.pixelY += speed * Piece.pixelDy[direction];
			this.pixelX += scale * Piece.pixelDx[direction];
			break;
		}
		case 2: {
			if (this.moving) {
				this.board.posY += speed * Piece.boardDy[direction];
				this.board.posX += scale * Piece.boardDx[direction];
			}
			this.pixelY += speed * Piece.pixelDy[direction];
			this.pixelX += scale * Piece.pixelDx[direction];
			break;
		}
		default: {
			this.needsPath = true;
			break;
		}
		}
		// the frame at which the piece takes over its next cell
		byte claimAt = (byte) (frames / 2);
		// Role 3 facing 0 claims one frame before the end and facing 1 on the first frame; with
		// moveFrames 7 that is frame 6 or 0 instead of 3.
		if (this.role == 3) {
			if (this.facing == 0) {
				claimAt = (byte) (this.moveFrames - 1);
			} else if (this.facing == 1) {
				claimAt = 0;
			}
		}
		if (this.role == 0) {
			if (this.mode == 9) {
				if (this.facing == 0) {
					claimAt = frames;
				} else if (this.facing == 1) {
					claimAt = 0;
				}
			} else if (this.mode == 2 && this.facing == 0) {
				claimAt = (byte) (this.moveFrames - 1);
			}
		}
		// The board position and the one-shot shift change only on the claim frame, not every
		// frame.
		if (counter == claimAt) {
			this.applyPixelMove();
			this.flagMove();
		}
	}

	public final void findNextTarget() {
		// Directions are checked 0 to 3 and the first valid neighbour wins; role 7 is skipped in
		// directions 1 and 2, and finished pieces and roles 8 and 9 clear the target.
		for (int i = 0; i < 4; ++i) {
			final byte[] path = this.board.neighbourCell(this.posX, this.posY, (byte) i);
			if (path != null) {
				Piece cell = this.board.actorAt(path[0], path[1]);
				if (cell == null) {
					cell = this.board.objectPieceAt(path[0], path[1]);
				}
				switch (i) {
				case 1:
				case 2: {
					if (cell != null && cell.role == 7) {
						continue;
					}
					break;
				}
				}
				if (cell == null
						|| cell.finished
						|| (cell.role == 9 || cell.role == 8)) {
					this.targetPiece = null;
					this.setAnimPhase((byte) 10);
					continue;
				}
				this.targetPiece = cell;
				this.setAnimPhase((byte) 1);
				return;
			}
		}
	}

	public void update() {
		// An undrawn piece still runs drawWithOffset, with a null Graphics, so its sequence-end
		// state changes still happen.
		if (!this.drawn) {
			this.draw(null);
		}
		this.drawn = false;
		switch (this.state) {
		case 1: {
			// Full speed is restored every moving frame; the route and pushing methods drop it to
			// half speed again.
			this.moveDivisor = 4;
			this.moveStep = 2;
			this.moveFrames = (byte) (this.board.tileHeight / this.moveDivisor - 1);
			if (this.mode == 8) {
				this.stepAlongPath();
				break;
			}
			switch (this.role) {
			case 3: {
				this.moveAlongRoute();
				break;
			}
			case 1:
			case 2:
			case 14: {
				this.advanceWaypoint();
				break;
			}
			default: {
				switch (this.mode) {
				case 5: {
					this.stepMove();
					if (this.stepCounter == 0) {
						this.followTarget.hasLeader = true;
						this.followTarget.leader = this;
						this.followTarget.leaderWaiting = false;
						this.followingLeader = true;
						this.resetMove();
						this.mode = 4;
					}
					break;
				}
				case 0:
				case 1:
				case 3:
				case 6:
				case 7:
				case 9: {
					if (this.mode == 9) {
						this.moveStep = 1;
						this.moveDivisor = 2;
						this.moveFrames = (byte) (this.board.tileHeight / this.moveDivisor - 1);
					}
					this.handleBlocked();
					break;
				}
				case 2: {
					this.followPath();
					break;
				}
				case 10: {
					this.stepMove();
					if (this.stepCounter == 0) {
						this.resetMove();
					}
					break;
				}
				}
				break;
			}
			}
			break;
		}
		case 5: {
			// state == 5
			if (this.animPhase == 1) {
				// Once the tip intro ends, the piece takes the detour when a path exists and
				// either the move was forced or the player is off that side; otherwise it looks
				// round.
				if (this.pathVectors != null
						&& (this.forcedMove || !this.game.player.onPlayerSide)) {
					this.pathRequested = true;
					this.setRoute(this.pathVectors);
				} else {
					this.startRecover();
				}
				this.forcedMove = false;
			}
			break;
		}
		case 7: {
			// state == 7
			if (this.animPhase == 1) {
				// Looking round: turn one way at frame 0, the other way at 10 and 20, and decide
				// at frame 30, 31 frames in all.
				if (this.stateTimer == 0) {
					this.setFacing(LevelMap.turnDirection(this.facing, true));
				} else if (this.stateTimer == 10 || this.stateTimer == 20) {
					this.setFacing(LevelMap.turnDirection(this.facing, false));
				}
				if (this.stateTimer++ >= 30) {
					// After a detour the piece heads back to the cell saved by startPath; without
					// a detour it restores the saved facing and state.
					if (this.pathRequested) {
						final Vector path = this.board.findPath(this.posX,
								this.posY, (int) this.savedX, this.savedY);
						if (path != null) {
							this.setRoute(path);
							this.setAnimPhase((byte) 10);
						} else {
							this.restoreFlag = true;
							this.resetMove();
						}
					} else {
						this.game.player.cancelMove();
						this.setAnimPhase((byte) 10);
						this.setFacing(this.savedDir);
						this.setStateCode(this.savedState);
					}
				}
				break;
			}
			break;
		}
		}
		// When the player's onPlayerSide is set, sight is dropped and no chase starts.
		if (this.game.player.onPlayerSide) {
			this.board.highlighted = false;
			this.contactTicks = 0;
			this.stalled = false;
			if (this.contacted && !this.pathRequested) {
				this.setAnimPhase((byte) 10);
			}
			return;
		}
		if (this.role != 2 || this.state == 10 || this.game.player.state == 13) {
			return;
		}
		boolean reached = false;
		// Sight needs the player within 3 cells on both axes and inside the cone that canReach
		// checks.
		if (isWithin(this.game.player.posX, this.game.player.posY, this.posX,
				this.posY, 3) && this.state != 10) {
			reached = this.canReach(this.game.player.posX, this.game.player.posY);
		}
		if (!reached) {
			// A piece that lost sight follows the player's cell once the player has moved, keeping
			// it in pendingX and pendingY.
			if (this.stalled && this.game.player.moveDone) {
				this.startPath(this.pendingX = this.game.player.posX,
						this.pendingY = this.game.player.posY);
			}
			if (this.stalled && !this.game.player.moveDone
					&& this.state != 5 && this.state != 7) {
				this.setAnimPhase((byte) 10);
			}
			this.board.highlighted = false;
			this.contactTicks = 0;
		} else {
			if (this.contactStart <= 0) {
				++this.contactStart;
			}
			this.contacted = true;
			this.board.highlighted = true;
			this.setAnimPhase((byte) 0);
			++this.contactTicks;
			// Ten consecutive frames in sight stop this piece and catch the player unless it is
			// already in state 10 or in a mode 6 or 7 move.
			if (this.contactTicks >= 10) {
				this.resetMove();
				if (this.game.player.state != 10
						&& (this.game.player.state != 1 || (this.game.player.mode != 6 && this.game.player.mode != 7))) {
					this.game.player.setStateCode((byte) 13);
				}
				if (this.game.player.state == 1 && (this.game.player.mode != 6 || this.game.player.mode != 7)) {
					this.game.player.attacking = true;
				}
			}
		}
		// Remembered for the next frame, where it also freezes the patrol.
		this.stalled = reached;
	}

	public final void cancelMove() {
		// Drops the contact count and the board highlight without touching the state.
		this.contactTicks = 0;
		this.board.highlighted = false;
	}

	public final void flagMove() {
		// A rider takes the cell of the piece it follows and never writes the grid.
		if (this.followingLeader) {
			this.setPosition(this.followTarget.currentPath);
			return;
		}
		// The old cell is cleared before the position changes and the new cell written afterwards.
		this.setCellValue(Byte.MIN_VALUE);
		this.setPosition(this.currentPath);
		this.setCellValue(this.id);
		this.setFacing(this.facing);
		// Role 0 cell changes count: game mode 0 adds to scores after stage 0; game mode 1 uses up
		// stepsLeft outside rounds 3, 7, 11 and 16 and ends the game at 0.
		if (GameCanvas.subState != 4 && this.role == 0
				&& this.game.currentStage != 0 && this.game.gameMode == 0) {
			++this.game.scores;
		} else if (GameCanvas.subState != 4
				&& this.role == 0
				&& this.game.gameMode == 1
				&& this.game.modeRound != 3
				&& this.game.modeRound != 7
				&& this.game.modeRound != 11
				&& this.game.modeRound != 16) {
			if (this.game.stepsLeft > 0) {
				--this.game.stepsLeft;
			}
			if (this.game.stepsLeft <= 0) {
				this.game.showGameOver();
			}
		}
	}

	public final void clearFlag() {
		this.moving = false;
	}

	public final void claimAndRefresh() {
		// Only the piece holding moving scrolls the board, so the player's flag is dropped first.
		if (this.game.player != null) {
			this.game.player.moving = false;
		}
		this.moving = true;
		this.board.centerOn(this.posX, this.posY);
		this.centerOnCell();
	}

	public final void refresh(final boolean flag) {
		// flag true also writes the id into the current cell.
		if (flag) {
			this.setCellValue(this.id);
		}
		this.centerOnCell();
	}

	public final void centerOnCell() {
		// Pixel position is the cell's tile origin plus half a tile, the tile centre.
		this.pixelX = this.board.toPixelX(this.posX, this.posY)
				+ this.board.tileWidth / 2;
		this.pixelY = this.board.toPixelY(this.posX, this.posY)
				+ this.board.tileHeight / 2;
	}

	public final void setCellValue(final byte id) {
		// Piece type 0 writes nothing; others write id into cellActor, or -id into cellObject when
		// flagged. An out-of-range cell is printed and skipped.
		if (this.pieceType != 0) {
			try {
				if (!this.flagged) {
					this.board.cellActor[this.posY][this.posX] = id;
				} else {
					this.board.cellObject[this.posY][this.posX] = (byte) (-id);
				}
			} catch (Exception e) {
				System.out.println("y" + this.posY + " x" + this.posX + "  t" + id);
			}
		}
		// Evaluated for every piece type, including 0.
		this.onPlayerSide = (this.board.cellObject[this.posY][this.posX] >= 0);
	}

	public final void markLink(final boolean flag) {
		// The actor entry is cleared only if it holds this id, so another piece's entry survives.
		byte val = this.board.cellActor[this.posY][this.posX];
		if (val != this.id) {
			this.board.cellActor[this.posY][this.posX] = val;
		} else {
			this.board.cellActor[this.posY][this.posX] = Byte.MIN_VALUE;
		}
		LevelMap.piecesById.put("" + id, this);
		this.board.cellObject[this.posY][this.posX] = (byte) (-this.id);
		this.flagged = true;
		this.board.setCellOccupied(this.posX, this.posY, flag);
	}

	public final void handleKeyPress(final int keyCode, final int action) {
		// Keys are ignored while a role-3 transition holds needRedraw.
		if (this.game.needRedraw) {
			return;
		}
		switch (this.state) {
		case 3: {
			// Action 8 is Canvas.FIRE and key code 48 is Canvas.KEY_NUM0.
			if (action == 8) {
				if (this.tryBomb()) {
					break;
				}
				this.moveDone = false;
				this.setStateCode((byte) 4);
				break;
			} else if (keyCode == 48) {
				this.dropBomb();
				break;
			} else {
				final byte dir = keyToDirection(action);
				// In state 3 the stored direction's key leaves it on a kind-0 cell, and a
				// direction for which LevelMap.facingOf gives 1 starts a mode 9 move.
				if (this.altDir == keyToDirection(action)
						&& this.board.cellKindAt(this.posX, this.posY) == 0) {
					this.resetMove();
					this.setFacing(this.altDir);
				} else if (dir != -1
						&& LevelMap.facingOf(dir, this.altDir) == 1) {
					this.setFacing(dir);
					this.beginMove((byte) 9, (byte[]) null);
				}
				return;
			}
		}
		case 0: {
			if (action == 8) {
				this.attackNeighbor();
				break;
			} else if (keyCode == 48) {
				this.dropBomb();
				break;
			} else {
				this.handleMoveInput(action);
				break;
			}
		}
		}
	}

	private boolean tryBomb() {
		// Grabs an adjacent role-2 piece, putting both into state 12; true when one was grabbed.
		this.heldPiece = this.findHeldPiece();
		if (this.heldPiece != null && this.state != 12) {
			this.setStateCode((byte) 12);
			return true;
		}
		return false;
	}

	private void dropBomb() {
		// No item goes down on a type-11 object or on tiles 12 to 15, 17 and 18.
		final Piece obj = this.board.objectPieceAt(this.posX, this.posY);
		if (obj != null && obj.pieceType == 11) {
			return;
		}
		final byte tile = this.board.cellTile[this.posY][this.posX];
		if ((tile >= 12 && tile <= 15) || tile == 17 || tile == 18) {
			return;
		}
		if (this.board.controller.hasItem()) {
			this.board.controller.useItem();
		} else if (this.bombs <= 0 && (this.bombs != 0 || !this.board.controller.hasStock())) {
			this.game.showMessage("You don't have a bomb !");
		} else if (!this.onPlayerSide) {
			this.setStateCode((byte) 11);
		}
	}

	private Piece findHeldPiece() {
		// Directions are tried 0 to 3; the grabbed piece gets this piece's facing after this piece
		// turns towards it.
		if (this.holding) {
			return null;
		}
		for (int i = 0; i < 4; ++i) {
			final byte[] nc = this.board.neighbourCell(this.posX, this.posY, (byte) i);
			if (nc != null) {
				final Piece neighbour = this.board.actorAt(nc[0], nc[1]);
				if (neighbour != null && neighbour.role == 2 && neighbour.state != 12) {
					this.cancelMove();
					neighbour.resetMove();
					neighbour.setStateCode((byte) 12);
					this.setFacing(LevelMap.directionBetween(this.posX, this.posY, neighbour.posX, neighbour.posY));
					neighbour.setFacing(this.facing);
					return neighbour;
				}
			}
		}
		return null;
	}

	private void attackNeighbor() {
		// A grab takes priority over every other fire action.
		if (this.tryBomb()) {
			return;
		}
		final byte[] path = this.board.stepCell(this.posX, this.posY, this.facing);
		byte ahead = Byte.MIN_VALUE;
		final byte[] currentPath = this.currentPathCells();
		if (currentPath != null) {
			ahead = this.board.cellKindAt(currentPath[0], currentPath[1]);
		}
		// path[2] is the step cell's kind: kind 1 picks up a selected actor or puts one down
		// (facing 0 or 3 only), kind 0 steps into an empty cell.
		if (ahead != Byte.MIN_VALUE && path != null) {
			final Piece next = this.board.actorAt(path[0], path[1]);
			switch (path[2]) {
			case 1: {
				if (!this.holding) {
					if (next != null && next.selected) {
						this.holding = true;
						this.beginMove(SLOT_A[this.facing], path);
					}
					break;
				}
				if (next == null
						&& (this.facing == 0 || this.facing == 3)) {
					this.holding = false;
					this.beginMove(SLOT_A[this.facing], path);
					break;
				}
				break;
			}
			case 0: {
				if (!this.holding && next == null) {
					this.beginMove(SLOT_A[this.facing], path);
					break;
				}
				break;
			}
			}
		}
		// Putting down into a free front cell uses mode 7; picking up a selected front piece uses
		// mode 6. A later beginMove here overrides an earlier one's mode and target.
		final byte[] front = this.board.neighbourCell(this.posX, this.posY, this.facing);
		if (front != null) {
			final Piece frontPiece = this.board.actorAt(front[0], front[1]);
			if (this.holding
					&& !this.board.isCellBlocked(front[0], front[1], true)) {
				this.holding = false;
				this.beginMove((byte) 7, front);
			} else if (frontPiece != null && frontPiece.selected && !this.holding) {
				if (this.blockingPiece != null && this.blockingPiece.jumpable) {
					this.blockingPiece.setRequested((byte) 0);
					this.engage(this.blockingPiece, (byte) 0);
					this.blockingPiece = null;
				}
				this.holding = true;
				this.beginMove((byte) 6, front);
			}
		}
		// A solid neighbour gets signal 0 when the fire key is pressed while not holding.
		if (this.targetPiece != null && this.targetPiece.solid && !this.holding) {
			this.engage(this.targetPiece, (byte) 0);
		}
		// Fire boards a pausing role-14 piece ahead via mode 5, or steps off it via mode 10 when
		// the cell ahead is free.
		if (!this.followingLeader) {
			final byte[] tail = this.board.neighbourCell(this.posX, this.posY, this.facing);
			if (tail != null) {
				final Piece piece = this.board.objectPieceAt(tail[0],
						tail[1]);
				if (piece != null && piece.role == 14 && piece.pausing) {
					piece.leaderWaiting = true;
					this.followTarget = piece;
					this.beginMove((byte) 5, tail);
				}
			}
		} else if (this.followTarget.pausing) {
			final byte[] tail = this.board.neighbourCell(this.posX, this.posY, this.facing);
			if (tail != null && !this.board.isCellBlocked(tail[0], tail[1], true)) {
				this.followTarget.hasLeader = false;
				this.followTarget.leader = null;
				this.followingLeader = false;
				this.beginMove((byte) 10, tail);
			}
		}
	}

	public final void startPath(final byte ox, final byte oy) {
		// Repeated requests only replace the route; the snapshot for the return trip is taken once
		// per detour.
		this.pathVectors = this.board.findPath(this.posX, this.posY, ox, oy);
		if (this.pathSaved == 0) {
			this.savedWaypoint = (byte) this.waypointIndex;
			this.savedX = this.posX;
			this.savedY = this.posY;
			if (this.pathVectors != null) {
				this.centerOnCell();
			}
			final int waypointCount = this.waypoints.size();
			// Saved as the step frame so a resumed patrol sees a finished step and takes its next
			// waypoint.
			this.stepCounter = this.moveFrames;
			if (this.pathMode == 2 && this.waypointIndex >= waypointCount) {
				this.waypointIndex = 0;
			}
			++this.pathSaved;
			this.savedState = this.state;
			this.savedDir = this.facing;
			this.savedPixelX = this.pixelX;
			this.savedPixelY = this.pixelY;
			this.savedStep = this.stepCounter;
		}
		this.game.player.moveDone = false;
		this.setAnimPhase((byte) 0);
		this.setStateCode((byte) 5);
	}

	public final void beginMove(final byte mode, final byte[] path) {
		// cellChecked is cleared so handleBlocked rechecks the first cell of every new move.
		this.cellChecked = false;
		if (path != null) {
			this.currentPath = path;
		}
		this.needsPath = false;
		this.setStateCode((byte) 1);
		this.mode = mode;
		this.savedDrawX = this.drawX;
		this.savedDrawY = this.drawY;
	}

	private void handleMoveInput(final int action) {
		final byte dir = keyToDirection(action);
		final boolean validMove = dir != -1;
		if (this.followingLeader) {
			// A rider can only turn.
			if (dir >= 0) {
				this.setFacing(dir);
			}
			return;
		}
		// Input only starts a move while the piece is stopped between cells.
		if (this.needsPath && this.stepCounter == 0) {
			if (validMove) {
				this.facing = dir;
				Piece nextPiece = null;
				if (!this.holding) {
					nextPiece = this.pieceAhead();
				}
				// Without a blocking piece in the 0 request, a plain walk starts; otherwise that
				// piece is pushed in mode 2 and the previous push target is released.
				if (nextPiece == null || !nextPiece.blocksOthers
						|| nextPiece.requestedState != 0) {
					this.beginMove((byte) 0, (byte[]) null);
					return;
				}
				if (this.pushTarget != null) {
					this.pushTarget.blocked = false;
				}
				(this.pushTarget = nextPiece).setFacing(this.facing);
				this.pushTarget.beginMove((byte) 0, (byte[]) null);
				this.beginMove((byte) 2, (byte[]) null);
			}
		}
	}

	public static byte keyToDirection(final int action) {
		// MIDP game actions UP 1, DOWN 6, LEFT 2 and RIGHT 5 become directions 0 to 3; any other
		// action gives -1.
		switch (action) {
		case 1: {
			return 0;
		}
		case 6: {
			return 1;
		}
		case 2: {
			return 2;
		}
		case 5: {
			return 3;
		}
		default: {
			return -1;
		}
		}
	}

	public final void onKeyReleased(final int direction) {
		// Releasing any key but FIRE stops the piece, and its push target, at the end of the
		// current step.
		if (direction != 8) {
			this.needsPath = true;
			if (this.role == 0 && this.mode == 2 && this.pushTarget != null) {
				this.pushTarget.turned = false;
			}
			if (this.pushTarget != null) {
				this.pushTarget.needsPath = true;
			}
		}
	}

	public static void readState(final Piece piece, final DataInputStream in) throws Exception {
		// Reads the role-specific part of a piece record; roles not listed read nothing.
		switch (piece.role) {
		case 0: {
			piece.setFacing(in.readByte());
			in.readByte();
			in.readByte();
			in.readByte();
			in.readByte();
			piece.stock = in.readByte();
			in.readByte();
			piece.bombs = in.readByte();
			piece.tipAnim = new PieceAnimation("/res/tip.dat", GameCanvas.tipImage);
			break;
		}
		case 2: {
			piece.tipAnim = new PieceAnimation("/res/tip.dat", GameCanvas.tipImage);
			piece.setFacing(in.readByte());
			piece.savedFacing = piece.facing;
			final byte nextState = in.readByte();
			// Both branches consume 8 bytes, so the record length does not depend on the patrol
			// kind.
			if (nextState == 4) {
				piece.sequenceDirs = new byte[4];
				piece.sequenceLengths = new byte[4];
				for (int j = 0; j < 4; ++j) {
					piece.sequenceDirs[j] = in.readByte();
					piece.sequenceLengths[j] = in.readByte();
				}
			} else {
				LevelMap.readBytes(in, 8);
			}
			piece.setState(nextState, true);
			break;
		}
		case 1: {
			piece.setFacing(in.readByte());
			piece.removed = (in.readByte() == 0);
			break;
		}
		case 3: {
			piece.fallSpeed = 16;
			break;
		}
		case 5: {
			in.readByte();
			break;
		}
		case 6: {
			in.readByte();
			if (in.readByte() == 0) {
				piece.markBlocked();
			}
			piece.fragile = (in.readByte() == 0);
			break;
		}
		case 7: {
			in.readByte();
			break;
		}
		case 8: {
			piece.setRequested(in.readByte());
			in.readByte();
			break;
		}
		case 9: {
			final byte closed = in.readByte();
			piece.targetX = in.readByte();
			piece.targetY = in.readByte();
			// Role 9 and role 10 go to request 2 when the byte is 0; role 14 does when it is
			// nonzero.
			piece.setRequested((closed == 0) ? ((byte) 2) : 0);
			break;
		}
		case 10: {
			piece.setRequested((byte) ((in.readByte() == 0) ? 2 : 0));
			break;
		}
		case 14: {
			piece.setRequested((byte) ((in.readByte() != 0) ? 2 : 0));
			break;
		}
		case 11: {
			break;
		}
		}
	}

	public final void readWaypoints(final DataInputStream in) throws Exception {
		// Count byte followed by that many {x, y} byte pairs; a negative count makes the Vector
		// constructor throw.
		final byte nb = in.readByte();
		this.waypoints = new Vector(nb);
		for (int i = 0; i < nb; ++i) {
			this.waypoints.addElement(new byte[] { in.readByte(), in.readByte() });
		}
	}

	public final void setRequested(final byte r) {
		// Finished pieces ignore requests.
		if (this.finished) {
			return;
		}
		this.requestedState = r;
		switch (r) {
		case 0:
		case 2: {
			switch (this.role) {
			case 10: {
				// Role 10 occupies its cell at request 2; role 9 occupies its own and target cells
				// at request 0, and a player on either goes to state 10.
				this.board.setCellOccupied(this.posX, this.posY, r != 0);
				break;
			}
			case 9: {
				this.board.setCellOccupied(this.posX, this.posY, r == 0);
				this.board.setCellOccupied(this.targetX, this.targetY, r == 0);
				if (this.game.player != null
						&& ((this.game.player.posX == this.posX && this.game.player.posY == this.posY) || (this.game.player.posX == this.targetX && this.game.player.posY == this.targetY))) {
					this.game.player.setStateCode((byte) 10);
				}
				break;
			}
			}
			break;
		}
		}
		// Every accepted request also restarts a pause.
		this.pausing = true;
		this.pauseTicks = 0;
	}

	public final int getCount(final byte kind) {
		// Kind 0 is stock, any other kind bombs.
		if (kind == 0) {
			return this.stock;
		}
		return this.bombs;
	}

	public final void setCount(final byte count, final byte kind) {
		if (kind == 0) {
			this.stock = count;
		} else {
			this.bombs = count;
		}
	}

	public final void moveAndMark(final byte x, final byte y) {
		// Blinks in state 9 at the new cell; a flagged piece relinks its object entry, occupied
		// when movable.
		this.setStateCode((byte) 9);
		this.removed = false;
		this.posX = x;
		this.posY = y;
		this.refresh(true);
		if (this.flagged) {
			this.markLink(this.movable);
		}
	}

	// Reads the attack and guard scripts for every signal type.
	public final void readScripts(final DataInputStream in) throws Exception {
		// Stream order is attack then guard for signals 0, 1 and 2 in turn; keys are the code as a
		// string, matching the lookups in hasAttackTarget and hasGuardTarget.
		for (int i = 0; i < keyTypes.length; ++i) {
			final Vector attacks = ScriptReader.readScript(in);
			this.attackMap.put(keyTypes[i] + "", attacks);
			final Vector guards = ScriptReader.readScript(in);
			this.guardMap.put(keyTypes[i] + "", guards);
		}
	}

	public final boolean canReach(final byte tx, final byte ty) {
		// Builds 13 cells ahead of the facing, in rows of 3, 5 and 5 at distances 1 to 3; each
		// entry is {x, y, visited, hidden}.
		final byte[][] cells = new byte[13][];
		for (int w = neighbourDx[this.facing].length, i = 0; i < w; ++i) {
			cells[i] = new byte[] {
					(byte) (this.posX + neighbourDx[this.facing][i]),
					(byte) (this.posY + neighbourDy[this.facing][i]),
					-1, -1 };
		}
		// Each group walks one line outward; once isOpenCell is true for a cell, that cell and the
		// rest of its group are hidden, and a cell hidden by an earlier group stays hidden.
		for (int x = neighbourGroups.length, j = 0; j < x; ++j) {
			boolean foundOpen = false;
			for (int y = neighbourGroups[j].length, k = 0; k < y; ++k) {
				final byte[] cell = cells[neighbourGroups[j][k]];
				cell[2] = 1;
				if (this.board.isOpenCell(cell[0], cell[1])) {
					foundOpen = true;
				}
				cell[3] = (byte) (foundOpen ? 1 : ((cell[2] == 1 && cell[3] == 1) ? 1
						: 0));
			}
		}
		// The target counts only on a visited, unhidden cell; with group {0, 4, 9}, isOpenCell
		// true for cell 4 hides cells 4 and 9 but not cell 0.
		for (int i = 0; i < cells.length; ++i) {
			if (cells[i][2] == 1 && cells[i][3] == 0 && tx == cells[i][0] && ty == cells[i][1]) {
				return true;
			}
		}
		return false;
	}

	public final Vector updateNeighbors() {
		// Covers the 3x3 square around the piece, its own cell included.
		final byte[] iList = { -1, 0, 1, -1, 0, 1, -1, 0, 1 };
		final byte[] jList = { -1, -1, -1, 0, 0, 0, 1, 1, 1 };
		Vector br = new Vector();
		for (int c = iList.length, l = 0; l < c; ++l) {
			final byte x = (byte) (this.posX + iList[l]);
			final byte y = (byte) (this.posY + jList[l]);
			triggerBreak(this.board.actorAt(x, y));
			triggerBreak(this.board.objectPieceAt(x, y));
			// A player inside the square goes to state 10 too.
			if (this.game.player.posX == x && this.game.player.posY == y && this.game.player.state != 10) {
				this.game.player.setStateCode((byte) 10);
			}
		}
		return br;
	}

	private static void triggerBreak(final Piece occupant) {
		// Pieces already in state 10 are skipped, which keeps a chain from restarting them.
		if (occupant != null
				&& (occupant.breakable || occupant.autoReset)
				&& occupant.state != 10) {
			occupant.setStateCode((byte) 10);
		}
	}

	public final void sacrifice() {
		// A role-2 piece drops its hold on the player before going to state 10.
		if (this.role == 2) {
			this.game.player.cancelMove();
		}
		this.setStateCode((byte) 10);
		this.pendingAction = 2;
		this.updateNeighbors();
	}

	public final void toggleRequested() {
		// Flips between requests 0 and 2; 1 and 3 both go to 2.
		this.setRequested((byte) ((this.requestedState != 2) ? 2 : 0));
	}

	public final boolean tryAttack() {
		// A role-0 piece that is holding fires nothing.
		if (this.role == 0 && this.holding) {
			return false;
		}
		// Leaving a jumpable piece sends it request 0 and signal 0; if that destroyed this piece,
		// nothing else runs.
		if (this.blockingPiece != null && this.blockingPiece.jumpable) {
			this.blockingPiece.setRequested((byte) 0);
			this.engage(this.blockingPiece, (byte) 0);
			this.blockingPiece = null;
			if (this.state == 10) {
				return true;
			}
		}
		// Object pieces take priority over actors on the same cell.
		Piece attacker = this.board.objectPieceAt(this.posX, this.posY);
		if (attacker == null) {
			attacker = this.board.actorAt(this.posX, this.posY);
		}
		this.blockingPiece = attacker;
		// A jumpable piece is switched to request 2; an unfinished role-8 piece at request 0
		// destroys any mover except role 3.
		if (attacker != null && attacker.jumpable) {
			attacker.setRequested((byte) 2);
		} else if (attacker != null && !attacker.finished && attacker.role == 8 && attacker.requestedState == 0 && this.role != 3) {
			if (this.role == 2) {
				this.game.player.cancelMove();
			}
			this.setStateCode((byte) 10);
			return true;
		}
		return this.engage(attacker, (byte) 0);
	}

	public final boolean engage(final Piece attacker, final byte attackMode) {
		// The attack scripts run only when the guard passes; when both report true the mover
		// stops, and a role-3 mover also stops the player.
		if (attacker != null && !attacker.finished) {
			if (attacker.hasGuardTarget(attackMode)
					&& attacker.hasAttackTarget(attackMode)) {
				this.resetMove();
				if (this.role == 3) {
					this.game.player.resetMove();
				}
				return true;
			}
		}
		return false;
	}

	public final boolean hasAttackTarget(final byte eventType) {
		// Scripts of a jumpable, non-fragile piece are only queued and return false; others replay
		// at once and return true.
		final Vector targets = (Vector) this.attackMap.get("" + eventType);
		if (targets != null && targets.size() > 0) {
			if (this.jumpable && !this.fragile) {
				this.game.stageController.queue(targets);
				return false;
			}
			this.game.startReplay(targets);
			return true;
		}
		return false;
	}

	public final boolean hasGuardTarget(final byte moveType) {
		// A missing or empty guard passes; otherwise the stage controller decides.
		final Vector guards = (Vector) this.guardMap.get("" + moveType);
		return (guards == null || guards.size() <= 0)
				|| this.game.stageController.tryQueue(guards);
	}

	public static boolean isWithin(final int x, final int y, final int targetX, final int targetY, final int range) {
		// Distances compared per axis: (2, 5) against (4, 3) with range 3 gives 2 and 2, so true.
		return Math.abs(x - targetX) <= range
				&& Math.abs(y - targetY) <= range;
	}

	private void drawTip(final Graphics g, final int x, final int y) {
		// Each tip has two sequences, intro at tipIndex*2 and loop at tipIndex*2+1; tipIndex 1
		// plays 2 then 3.
		if (this.tipIndex == 10 || this.tipAnim == null) {
			return;
		}
		this.tipAnim.setSequence(this.tipIndex * 2 + this.animPhase);
		if (this.animPhase == 0) {
			// The intro is held while the board is highlighted, so states waiting on animPhase 1
			// wait too.
			if (!this.board.highlighted) {
				this.animPhase = (byte) (this.tipAnim.drawSequence(g, x, y) ? 1 : 0);
			} else {
				this.tipAnim.drawSequence(g, x, y);
			}
		} else {
			this.tipAnim.drawSequence(g, x, y);
		}
	}

	public final void setAnimPhase(byte phase) {
		// Sets tipIndex, restarts its intro, and resets stateTimer.
		this.animPhase = 0;
		this.tipIndex = phase;
		this.stateTimer = 0;
	}

	private void handleBlocked() {
		// A stop waiting at a cell boundary ends the move; mode 9 stops into state 3.
		if (this.needsPath && this.stepCounter == 0) {
			this.setStateCode((byte) ((this.mode == 9) ? 3 : 0));
			return;
		}
		if (this.stepCounter == 0) {
			// A facing changed directly, as handleMoveInput does, costs one frame while lastFacing
			// catches up.
			if (this.lastFacing != this.facing) {
				this.setFacing(this.facing);
				return;
			}
			byte[] nc = this.board.neighbourCell(this.posX, this.posY,
					this.facing);
			final byte[] next = this.board.stepCell(this.posX, this.posY, this.facing);
			if (nc == null) {
				this.resetMove();
				return;
			}
			switch (this.mode) {
			case 9: {
				boolean retreat;
				// Mode 9 steps only when the cell past the next one, against altDir, passes the
				// heavy-cell and occupant checks and the next cell is not free; otherwise it
				// retreats into state 3.
				final byte[] upWay = this.board.neighbourCell(
						nc[0], nc[1],
						LevelMap.oppositeDirection(this.altDir));
				final boolean free = this.board.isFreeCell(nc[0],
						nc[1]);
				if (upWay != null) {
					final Piece blocker = this.board.actorAt(upWay[0], upWay[1]);
					if (blocker != null) {
						if (!this.board.isHeavyCell(upWay[0], upWay[1])) {
							retreat = true;
						} else if (this.board.cellActor[upWay[1]][upWay[0]] != Byte.MIN_VALUE
								&& blocker.pieceType != 29 && blocker.pieceType != 30) {
							retreat = true;
						} else {
							retreat = LevelMap.isSolidPiece(this.board.actorAt(nc[0], nc[1]));
						}
					} else if (!this.board.isHeavyCell(upWay[0], upWay[1])) {
						retreat = true;
					} else if (this.board.cellActor[upWay[1]][upWay[0]] != Byte.MIN_VALUE) {
						retreat = true;
					} else {
						retreat = LevelMap.isSolidPiece(this.board.actorAt(nc[0], nc[1]));
					}
				} else {
					retreat = true;
				}
				if (!retreat) {
					retreat = free;
				}
				if (retreat) {
					this.retreat();
					return;
				}
				this.currentPath = nc;
				break;
			}
			case 0: {
				if (this.board.isCellBlocked(nc[0], nc[1], true)) {
					boolean handled = false;
					// A blocked cell may still be entered: holding a selected piece ahead, or
					// shifting 16 pixels onto a step cell of kind below 1 to pick up a selected
					// piece or put one down.
					sideStep: {
						if (nc != null) {
							final Piece ahead = this.board.actorAt(nc[0], nc[1]);
							if (this.holding) {
								if (ahead != null && ahead.selected) {
									handled = true;
								}
							} else if (ahead != null && ahead.role == 2 && ahead.facing == LevelMap.oppositeDirection(this.facing)) {
								this.setStateCode((byte) 13);
							}
							if (next != null && next[2] < 1) {
								final Piece side = this.board.actorAt(next[0], next[1]);
								if (side != null && side.selected) {
									this.holding = true;
								} else {
									if (side != null || !this.holding) {
										break sideStep;
									}
									this.holding = false;
								}
								this.setMoveDir(SLOT_B[this.facing], (byte) 16);
								handled = true;
								nc = next;
							}
						}
					}
					// An unhandled block stops the piece; on the first cell of a move a heavy cell
					// with an empty actor entry, or holding type 29 or 30, switches it to state 3
					// facing back.
					if (!handled) {
						final Piece cell = this.board.actorAt(nc[0], nc[1]);
						this.resetMove();
						if (cell != null
								&& !this.cellChecked
								&& this.board.isHeavyCell(nc[0],
										nc[1])
								&& (this.board.cellActor[nc[1]][nc[0]] == Byte.MIN_VALUE
										|| cell.pieceType == 29 || cell.pieceType == 30)
								&& !this.holding) {
							this.setStateCode((byte) 3);
							this.altDir = LevelMap.oppositeDirection(this.facing);
							return;
						}
						if (!this.cellChecked
								&& this.board.isHeavyCell(nc[0],
										nc[1])
								&& this.board.cellActor[nc[1]][nc[0]] == Byte.MIN_VALUE
								&& !this.holding) {
							this.setStateCode((byte) 3);
							this.altDir = LevelMap.oppositeDirection(this.facing);
						}
						return;
					}
				} else if (this.holding) {
					// While holding, the move continues only onto a selected actor's cell.
					final Piece cell = this.board.actorAt(nc[0], nc[1]);
					if (cell == null || !cell.selected) {
						this.resetMove();
						return;
					}
				}
				this.currentPath = nc;
				break;
			}
			case 6:
			case 7: {
				this.currentPath = nc;
				break;
			}
			}
			// Only the first cell of a move is checked for the state 3 switch.
			this.cellChecked = true;
		}
		this.stepMove();
	}

	/**
	 * Signal codes used as script keys.
	 */
	public static byte SIGNAL_NONE = 0;

	public static byte SIGNAL_ACTIVATE = 1;

	public static byte SIGNAL_RELEASE = 2;

	/**
	 * Order in which readScripts reads the script pairs.
	 */
	private static byte[] keyTypes = new byte[] { SIGNAL_NONE, SIGNAL_ACTIVATE,
			SIGNAL_RELEASE };

	/**
	 * Per facing, 13 cell offsets in three rows at distances 1, 2 and 3 ahead; facing 0 looks
	 * towards lower y, 1 higher y, 2 lower x, 3 higher x.
	 */
	public static final byte[][] neighbourDx = {
			{ -1, 0, 1, -2, -1, 0, 1, 2, -2, -1, 0, 1, 2 },
			{ -1, 0, 1, -2, -1, 0, 1, 2, -2, -1, 0, 1, 2 },
			{ -1, -1, -1, -2, -2, -2, -2, -2, -3, -3, -3, -3, -3 },
			{ 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3 } };

	public static final byte[][] neighbourDy = {
			{ -1, -1, -1, -2, -2, -2, -2, -2, -3, -3, -3, -3, -3 },
			{ 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3 },
			{ -1, 0, 1, -2, -1, 0, 1, 2, -2, -1, 0, 1, 2 },
			{ -1, 0, 1, -2, -1, 0, 1, 2, -2, -1, 0, 1, 2 } };

	public byte pendingAction;

	/**
	 * Facings and frame counts for patrol kind 4, four entries each, from readState.
	 */
	public byte[] sequenceDirs;

	public byte[] sequenceLengths;

	/**
	 * Five lines of sight through the 13 cells, listed from near to far; together they cover every
	 * cell once or twice.
	 */
	public static final byte[][] neighbourGroups = {
			{ 0, 3, 4, 8 },
			{ 0, 4, 9 },
			{ 1, 5, 10 },
			{ 2, 6, 11 },
			{ 2, 6, 7, 12 } };

}
