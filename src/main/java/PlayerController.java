import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's bomb: the first press of 0 plants it on his cell, the next
 * blows it up, breaking what is breakable around it.
 */
public final class PlayerController extends Piece {

    /** True while no bomb is planted. */
    public boolean idle = true;
    /** When set, a crate or platform moving under the bomb leaves it behind. */
    public boolean locked;
    private int blast;

    public PlayerController(GameCanvas host, LevelMap map) {
        this.game = host;
        this.board = map;
        this.posX = -1;
        this.posY = -1;
    }

    public boolean hasItem() {
        return !idle;
    }

    public boolean hasStock() {
        return stock > 0;
    }

    /** Plants a bomb on the player's cell, or blows up the planted one. */
    public void useItem() {
        if (idle) {
            Piece player = game.player;
            if (player.bombs > 0) {
                player.bombs--;
            } else {
                stock--;
            }
            posX = player.posX;
            posY = player.posY;
            centerOnCell();
            idle = false;
        } else {
            idle = true;
            blast = 6;
            updateNeighbors();
        }
    }

    public void notifyArrival(int x, int y, int pixelX, int pixelY) {
        this.posX = (byte) x;
        this.posY = (byte) y;
        this.pixelX = pixelX;
        this.pixelY = pixelY;
    }

    public void draw(Graphics g, short comp) {
        int x = pixelX + board.posX;
        int y = pixelY + board.posY - comp;
        if (!idle) {
            Image bomb = (Image) board.imageCache.get(board.backgroundKey);
            g.drawImage(bomb, x - bomb.getWidth() / 2, y - bomb.getHeight(), 0);
        } else if (blast > 0) {
            g.setColor(0xFFCC00);
            g.fillArc(x - blast * 4, y - blast * 2, blast * 8, blast * 4, 0, 360);
        }
    }

    public void update() {
        if (blast > 0) {
            blast--;
        }
    }
}
