/*
 * A map sprite's position, look and motion. GameScreen.frame calls update once a frame, which
 * moves the sprite by its pending delta and toward any moveTo target, at most speed pixels per
 * axis for each.
 */
package unnamed;

public final class Sprite {
    public int id;
    public int posX;
    public int posY;
    public int deltaX;
    public int deltaY;
    public int frame;
    public int direction;
    public int layer;
    /** Pixels a frame at the most. */
    public int speed = 4;
    public boolean enabled = true;
    public boolean active;
    private int targetX;
    private int targetY;
    private boolean moving;

    public Sprite(int id, int posX, int posY) {
        this.id = id;
        this.posX = posX;
        this.posY = posY;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void moveTo(int x, int y) {
        this.targetX = x;
        this.targetY = y;
        this.moving = true;
    }

    public boolean isMoving() {
        return this.moving;
    }

    /** One frame: spends the delta, then walks toward the moveTo target. */
    public void update() {
        // The delta is spent first, capped by speed: with speed 4, a deltaX of 10 moves 4, then 4,
        // then 2 over three frames. A frame that also walks toward a target can move up to twice
        // speed on one axis.
        int x = this.step(this.deltaX);
        int y = this.step(this.deltaY);
        this.deltaX -= x;
        this.deltaY -= y;
        this.posX += x;
        this.posY += y;
        if (this.moving) {
            this.posX += this.step(this.targetX - this.posX);
            this.posY += this.step(this.targetY - this.posY);
            this.moving = this.posX != this.targetX || this.posY != this.targetY;
        }
    }

    /**
     * Clamps a distance to the range -speed to speed; with speed 0 nothing moves.
     */
    private int step(int distance) {
        return Math.max(-this.speed, Math.min(this.speed, distance));
    }
}
