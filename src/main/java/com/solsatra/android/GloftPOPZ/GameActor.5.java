package com.solsatra.android.GloftPOPZ;

public class GameActor
{
    public static Actor cursor;
    protected static int savedY;
    private static boolean airborne;
    protected static boolean canMoveLeft;
    protected static boolean autoScroll;
    private static int comboStep;
    private static boolean turnPending;
    private static boolean isSwitching;
    protected static boolean actionRequested;
    private static boolean attackDone;
    protected static int launchVelocityY;
    protected static Actor linkedActor;
    public static int comboCount2;
    private static boolean isBossFight;
    protected static int healthCap;
    static boolean wasHit = false;
    static boolean exiting = false;
    static boolean hasNextState = false;
    public int frame;
    public int frameTime;
    public int[] bounds;
    public boolean renderReady;
    public BitmapFont anim;
    public Actor attachedEntity;
    public int alertStatus;
    public Actor parent;
    private int lastTile2;
    private int currentTile;
    public Actor target;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public boolean facingLeft;
    public int timer;
    public int chargeLevel;
    private int posY2;
    public boolean isGrounded;
    private boolean isHit;
    private boolean isBlocking;
    private boolean hitTop;
    private boolean hitWall;
    public int prevState = -1;
    public int targetState = -1;
    public int state = -1;
    public int alpha = 100;

    private void parseCommand(final int n, final Actor other) {
        switch (n) {
            case 37:
            case 38:
                // Without a kind2 16 target the state is left untouched this update.
                if (this.target != null && this.target.kind2 == 16) {
                    if (Game.keyPressed(16388)) {
                        this.velY = 0;
                        this.velX = 0;
                        this.setState(40);
                        return;
                    }
                    if (Game.keyPressed(33024)) {
                        this.accelY = 0;
                        this.velY = 0;
                        this.velX = 0;
                        this.setState(39);
                        return;
                    }
                    if (Game.keyPressed(12378)) {
                        this.accelY = 0;
                        this.velY = 0;
                        this.facingLeft = Game.keyPressed(4114);
                        // Only a kind 1 target allows sliding, and only toward its far edge: 2816
                        // is 11 px per frame.
                        if (this.target.kind == 1 && this.bounds[0] > this.target.bounds[0] && this.facingLeft) {
                            this.velX = -2816;
                            this.setState(38);
                            return;
                        }
                        if (this.target.kind == 1 && this.bounds[2] < this.target.bounds[2] && !this.facingLeft) {
                            this.velX = 2816;
                            this.setState(38);
                            return;
                        }
                        if ((!Game.backFlipEnabled && Game.keyPressed(10)) || (Game.backFlipEnabled && Game.keyPressed(524298))) {
                            // Launch from the vertical centre of bounds; the 42/44 path uses
                            // bottom - 10 instead. 3072 is 12 px per frame sideways with -1024 up
                            // and gravity 256.
                            this.posY = (this.bounds[1] + this.bounds[3]) / 2;
                            this.velX = (this.facingLeft ? -3072 : 3072);
                            this.velY = -1024;
                            this.accelY = 256;
                            this.setState(67);
                            // When the target's targetId resolves, its alpha is copied into
                            // alertStatus. Otherwise alertStatus is 0 and alpha and both scales
                            // reset to 100.
                            if (Game.getActorByID(this.target.targetId) != null) {
                                this.alertStatus = Game.getActorByID(this.target.targetId).alpha;
                                return;
                            }
                            this.alertStatus = 0;
                            this.anim.scaleY = (this.anim.scaleX = (this.alpha = 100));
                            return;
                        }
                        this.velX = 0;
                        this.setState(37);
                        return;
                    }
                    this.velX = 0;
                    this.setState(37);
                }
                return;
            case 40:
                // The frame is pinned to the last frame of the current sequence before setState.
                // It is read while state still names the finishing animation. The same two-step
                // ending recurs in most cases below.
                if (this.renderReady) {
                    this.frame = this.anim.getSequenceCount(this.state) - 1;
                }
                if (this.renderReady) {
                    this.setState(42);
                }
                return;
            case 41:
                if (this.renderReady) {
                    this.frame = this.anim.getSequenceCount(this.state) - 1;
                }
                if (this.renderReady) {
                    this.setState(37);
                }
                return;
            case 42:
            case 44:
                if (this.target != null && this.target.kind2 == 16) {
                    if (Game.keyPressed(16388)) {
                        this.velX = 0;
                        this.velY = -1920;
                        this.setState(43);
                        return;
                    }
                    if (Game.keyPressed(33024)) {
                        this.accelY = 0;
                        this.velY = 0;
                        this.velX = 0;
                        this.setState(41);
                        return;
                    }
                    if ((!Game.backFlipEnabled && Game.keyPressed(12378)) || (Game.backFlipEnabled && Game.keyPressed(536666))) {
                        this.facingLeft = Game.keyPressed(4114);
                        this.accelY = 0;
                        this.velY = 0;
                        if (this.target.kind == 1 && this.bounds[0] > this.target.bounds[0] && this.facingLeft) {
                            this.velX = -2816;
                            this.setState(44);
                            return;
                        }
                        if (this.target.kind == 1 && this.bounds[2] < this.target.bounds[2] && !this.facingLeft) {
                            this.velX = 2816;
                            this.setState(44);
                            return;
                        }
                        if ((!Game.backFlipEnabled && Game.keyPressed(10)) || (Game.backFlipEnabled && Game.keyPressed(524298))) {
                            this.posY = this.bounds[3] - 10;
                            this.velX = (this.facingLeft ? -3072 : 3072);
                            this.velY = -1024;
                            this.accelY = 256;
                            this.setState(67);
                            if (Game.getActorByID(this.target.targetId) != null) {
                                this.alertStatus = Game.getActorByID(this.target.targetId).alpha;
                                return;
                            }
                            this.alertStatus = 0;
                            this.anim.scaleY = (this.anim.scaleX = (this.alpha = 100));
                            return;
                        }
                        this.velX = 0;
                        this.setState(42);
                        return;
                    }
                    this.velX = 0;
                    this.setState(42);
                }
                return;
            case 50:
                this.velY = 0;
                this.velX = 0;
                // Without canMoveLeft, 61780 leads to 51; with it, the animation plays out into
                // 85.
                if (!GameActor.canMoveLeft && (Game.justPressed(61780) || Game.keyPressed(61780))) {
                    this.setState(51);
                    return;
                }
                if (GameActor.canMoveLeft) {
                    if (this.renderReady) {
                        this.frame = this.anim.getSequenceCount(this.state) - 1;
                    }
                    if (this.renderReady) {
                        this.setState(85);
                        return;
                    }
                }
                return;
            case 51:
                this.velY = 0;
                this.velX = 0;
                if (this.renderReady) {
                    this.frame = this.anim.getSequenceCount(this.state) - 1;
                }
                if (this.renderReady) {
                    // At the end of 51, holding 61780 advances to 52, otherwise it drops back to
                    // 50.
                    if (Game.keyPressed(61780)) {
                        this.setState(52);
                        return;
                    }
                    this.setState(50);
                }
                return;
            case 52: {
                this.velY = 0;
                this.velX = 0;
                // A turn can be queued only when not coming from 87 and not already switching. A
                // fresh press of 81966 with no turn pending, or arriving from 87, starts the
                // switch instead. From 87 the switch begins on the very first update.
                if (this.prevState != 87 && (GameActor.turnPending || !Game.justPressed(81966))) {
                    if (!GameActor.isSwitching && this.prevState != 87 && ((!this.facingLeft && Game.justPressed(4112)) || (this.facingLeft && Game.justPressed(8256)))) {
                        GameActor.turnPending = true;
                        Game.setEffectFrame();
                    }
                }
                else {
                    GameActor.isSwitching = true;
                    if ((!this.facingLeft && Game.justPressed(2)) || (this.facingLeft && Game.justPressed(8))) {
                        GameActor.turnPending = true;
                    }
                }
                final int length = this.anim.getSequenceCount(n);
                // Each frame number but 8 is wrapped by the sequence length. At 12 or more frames
                // the checks are frames 8 to 11; at 10 frames they become 8, 9, 0 and 1, so the
                // switch can also fire on the first frames of the loop.
                if (GameActor.isSwitching && (this.frame == 8 || this.frame == 9 % length || this.frame == 10 % length || this.frame == 11 % length)) {
                    GameActor.isSwitching = false;
                    if (GameActor.turnPending) {
                        GameActor.turnPending = false;
                        this.facingLeft = !this.facingLeft;
                    }
                    this.setState(53);
                    GameActor.savedY = this.posY;
                    Game.setEffectFrame();
                    // The linked actor is always released, but its orientation and chargeLevel are
                    // reset only while orientation is below 2.
                    if (GameActor.linkedActor != null) {
                        if (GameActor.linkedActor.orientation < 2) {
                            GameActor.linkedActor.orientation = 1;
                            GameActor.linkedActor.chargeLevel = 0;
                        }
                        GameActor.linkedActor = null;
                    }
                }
                // A turn still pending when the animation wraps to frame 0 is applied there, not
                // at the switch frames.
                if (GameActor.turnPending && this.frame == 0) {
                    GameActor.turnPending = false;
                    this.facingLeft = !this.facingLeft;
                }
                return;
            }
            case 53:
                if (this.isHit || this.isBlocking) {
                    this.accelY = 0;
                    this.velY = 0;
                    this.accelX = 0;
                    this.velX = 0;
                    this.computeBounds();
                    if (!this.facingLeft) {
                        // computeBounds must run first so bounds match the current position. This
                        // snaps the body to the 24 px grid while keeping the posX–edge offset.
                        // Facing right with bounds[0] 53 and posX 60: 48 + 7 = 55. Facing left
                        // with bounds[2] 70: 72 - 10 = 62, so the right edge sits at 72.
                        this.posX = this.bounds[0] / 24 * 24 + (this.posX - this.bounds[0]);
                    }
                    else {
                        this.posX = this.bounds[2] / 24 * 24 + 24 - (this.bounds[2] - this.posX);
                    }
                }
                if (this.renderReady) {
                    this.frame = this.anim.getSequenceCount(this.state) - 1;
                }
                if (this.renderReady) {
                    this.computeBounds();
                    // At the end the actor recentres on its bounds, stands on its bottom, and
                    // leaves at 6 px sideways and 3 px down per frame.
                    this.posX = (this.bounds[0] + this.bounds[2]) / 2;
                    this.posY = this.bounds[3];
                    this.velX = (this.facingLeft ? -1536 : 1536);
                    this.velY = 768;
                    this.setState(54);
                }
                return;
            case 55:
                // An attack press anywhere in the animation is latched and decided only at its
                // end. The latch is cleared on both outcomes so it cannot carry into the next use
                // of 55.
                if (Game.justPressed(65568)) {
                    GameActor.attackDone = true;
                }
                if (this.renderReady) {
                    this.frame = this.anim.getSequenceCount(this.state) - 1;
                }
                if (this.renderReady) {
                    if (GameActor.attackDone) {
                        this.velX = 0;
                        this.posX = Game.companion.posX;
                        this.posY = Game.companion.posY;
                        this.setState(88);
                        Game.companion.setState(14);
                        this.createEffect(3, 7, 40, 102);
                    }
                    else {
                        this.velX /= 2;
                        this.posX += 0;
                        this.posY += 130;
                        this.velY = 5120;
                        this.setState(27);
                        this.createEffect(3, 7, 41, 102);
                    }
                    GameActor.attackDone = false;
                    // attachedEntity and cursor must both be non-null here. The fixed coordinates
                    // are set from the pixel ones so both describe the same spot before spawning.
                    GameActor.cursor.posX = this.attachedEntity.posX;
                    GameActor.cursor.posY = this.attachedEntity.posY;
                    GameActor.cursor.fixedX = GameActor.cursor.posX << 8;
                    GameActor.cursor.fixedY = GameActor.cursor.posY << 8;
                    Game.spawn(GameActor.cursor);
                }
                return;
            case 67: {
                final int tile = Game.getTile((this.bounds[0] + this.bounds[2]) / 2 / 24, this.bounds[3] / 24);
                // Continuing needs the jump key (the mask depends on backFlipEnabled) or
                // chargeLevel 1. It also needs tile 4, tile 3 while facing left, tile 5 while
                // facing right, or a kind2 16 target, and Game.state other than 2.
                if (((!Game.backFlipEnabled && (Game.keyPressed(16398) || this.chargeLevel == 1)) || (Game.backFlipEnabled && (Game.keyPressed(540686) || this.chargeLevel == 1)))
                        && (tile == 4 || (tile == 3 && this.facingLeft) || (tile == 5 && !this.facingLeft) || (this.target != null && this.target.kind2 == 16))
                        && Game.state != 2) {
                    this.accelY = 256;
                    if (this.isGrounded) {
                        this.setState(0);
                        this.accelY = 0;
                        this.accelX = 0;
                        this.velY = 0;
                        this.velX = 0;
                        this.chargeLevel = 0;
                        return;
                    }
                    // Airborne and neither hit nor blocking: keep state 67 and its gravity. A hit
                    // or block ends it like losing the condition above.
                    if (!this.isHit && !this.isBlocking) {
                        return;
                    }
                    this.startCharge(-1024);
                    this.velX /= 2;
                    this.chargeLevel = 0;
                    return;
                }
                this.startCharge(-1024);
                this.velX /= 2;
                this.chargeLevel = 0;
                return;
            }
            case 68:
                break;
            case 69:
            case 70:
                // From frame 14 on, motion stops each update.
                if (this.frame >= 14) {
                    this.velX = 0;
                    this.velY = 0;
                }
                if (this.renderReady) {
                    this.frame = this.anim.getSequenceCount(this.state) - 1;
                }
                if (this.renderReady) {
                    this.setState(26);
                }
                return;
            case 85:
                if (this.renderReady) {
                    this.frame = this.anim.getSequenceCount(this.state) - 1;
                }
                if (this.renderReady) {
                    // A pending 127 is consumed once and reset to -1.
                    if (this.targetState == 127) {
                        this.setState(this.targetState);
                        this.targetState = -1;
                        return;
                    }
                    this.setState(86);
                }
                return;
            case 86:
            case 127:
                // No action while the companion is in 9, 15 or 21. In 27 it is pulled toward this
                // actor over three steps; otherwise the two swap into 87 and 15 at this position.
                if (Game.companion.state != 9 && Game.companion.state != 15 && Game.companion.state != 21 && Game.justPressed(65568)) {
                    if (Game.companion.state != 27) {
                        this.setState(87);
                        Game.companion.posX = this.posX;
                        Game.companion.posY = this.posY;
                        Game.companion.setState(15);
                        return;
                    }
                    // Shift binds looser than subtraction, so this is (dx << 8) / 3: the pixel gap
                    // in 1/256-pixel units over three steps. A 30 px gap gives 7680 / 3 = 2560,
                    // i.e. 10 px per frame.
                    Game.companion.velX = (this.posX - Game.companion.posX << 8) / 3;
                    Game.companion.setState(9);
                }
                return;
            case 87:
                Game.companion.facingLeft = this.facingLeft;
                this.velY = 0;
                this.velX = 0;
                if (this.renderReady) {
                    this.frame = this.anim.getSequenceCount(this.state) - 1;
                }
                if (this.renderReady) {
                    // Returns to 52 when the companion has no target, else to 50.
                    if (Game.companion.target == null) {
                        this.setState(52);
                        return;
                    }
                    this.setState(50);
                }
                return;
            case 88:
                if (this.renderReady) {
                    this.frame = this.anim.getSequenceCount(this.state) - 1;
                }
                if (this.renderReady) {
                    this.posX += (this.facingLeft ? -90 : 90);
                    this.posY += 52;
                    // Requires Game.companion.target to be set. The horizontal speed covers the
                    // pixel gap in five steps: 100 px gives 25600 / 5 = 5120.
                    this.velX = (Game.companion.target.posX - this.posX << 8) / 5;
                    this.velY = -1280;
                    this.setState(24);
                    this.attachedEntity = null;
                }
                return;
            case 98: {
                final int bottom = this.bounds[3];
                int edgeX = this.bounds[0];
                if (this.facingLeft) {
                    edgeX = this.bounds[2];
                }
                // edgeX is the edge behind the facing direction. The actor is nudged 5 px toward
                // it when the tile below that edge is 12 or more and the foot and head tiles there
                // are below 12.
                if (Game.getTile(edgeX / 24, bottom / 24 + 1) >= 12 && Game.getTile(edgeX / 24, bottom / 24) < 12 && Game.getTile(edgeX / 24, this.bounds[1] / 24) < 12) {
                    if (this.facingLeft) {
                        this.posX += 5;
                    }
                    else {
                        this.posX -= 5;
                    }
                }
                this.velX = 0;
                this.velY = 0;
                if (this.renderReady) {
                    this.frame = this.anim.getSequenceCount(this.state) - 1;
                }
                if (this.renderReady) {
                    this.chooseInput();
                }
                return;
            }
            case 100:
                if (this.renderReady) {
                    this.frame = this.anim.getSequenceCount(this.state) - 1;
                }
                if (this.renderReady) {
                    this.setState(101);
                }
                return;
            case 101:
                if (this.renderReady) {
                    this.frame = this.anim.getSequenceCount(this.state) - 1;
                }
                if (this.renderReady) {
                    // The 73 px step uses the old facing; facing flips only after setState(0).
                    this.posX += (this.facingLeft ? -73 : 73);
                    this.setState(0);
                    this.facingLeft = !this.facingLeft;
                }
                return;
            case 107: {
                if (this.target != null && this.target.kind2 == 17) {
                    boolean started;
                    if (Game.justPressed(10)) {
                        // Facing is set by whether 2 was among the keys just pressed.
                        this.facingLeft = Game.justPressed(2);
                        GameActor.comboStep = (this.facingLeft ? 2 : 1);
                        started = true;
                    }
                    else if (Game.justPressed(16388)) {
                        GameActor.comboStep = (this.facingLeft ? 2 : 1);
                        started = true;
                    }
                    else {
                        if (this.facingLeft ? Game.keyPressed(8256) : Game.keyPressed(4112)) {
                            this.facingLeft = !this.facingLeft;
                        }
                        started = false;
                    }
                    if (started) {
                        this.setState(17);
                        if (Game.getActorByID(this.target.targetId) != null) {
                            this.alertStatus = Game.getActorByID(this.target.targetId).alpha;
                            return;
                        }
                        this.alertStatus = 0;
                        this.anim.scaleY = (this.anim.scaleX = (this.alpha = 100));
                    }
                    return;
                }
                this.handleIdle();
                return;
            }
            case 112:
                this.accelY = 0;
                this.velY = 0;
                this.accelX = 0;
                this.velX = 0;
                if (this.renderReady) {
                    this.frame = this.anim.getSequenceCount(this.state) - 1;
                }
                if (this.renderReady) {
                    // launchVelocityY >> 8 is its pixel step. -2560 gives -10 - 31 = -41 px before
                    // the launch values take over.
                    this.posY += (GameActor.launchVelocityY >> 8) - 31;
                    this.velY = GameActor.launchVelocityY;
                    this.velX = GameActor.healthCap;
                    this.setState(113);
                }
                return;
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
                if (this.attachedEntity != null) {
                    this.attachedEntity.posY = this.posY - 80;
                    this.attachedEntity.posX = this.posX + (this.facingLeft ? -30 : 30);
                }
                if (Game.justPressed(4112)) {
                    GameActor.isBossFight = true;
                }
                else if (Game.justPressed(8256)) {
                    GameActor.isBossFight = false;
                }
                if (GameActor.isBossFight) {
                    GameActor.comboCount2 -= 13;
                }
                else {
                    GameActor.comboCount2 += 13;
                }
                // Integer division truncates toward zero, so the band spans -249..249. Going from
                // 0 at 13 per frame leaves it on frame 20 (260). The state bands are /10 <= -15 →
                // 120, -14..-5 → 119, -4..5 → 121, 6..15 → 118, above 15 → 122.
                if (GameActor.comboCount2 / 10 > -25 && GameActor.comboCount2 / 10 < 25) {
                    if (GameActor.comboCount2 / 10 <= -15) {
                        this.setState(120);
                        break;
                    }
                    if (GameActor.comboCount2 / 10 > 15) {
                        this.setState(122);
                        break;
                    }
                    if (GameActor.comboCount2 / 10 <= -5 && GameActor.comboCount2 / 10 > -15) {
                        this.setState(119);
                        break;
                    }
                    if (GameActor.comboCount2 / 10 <= 5 && GameActor.comboCount2 / 10 > -5) {
                        this.setState(121);
                        break;
                    }
                    if (GameActor.comboCount2 / 10 <= 15 && GameActor.comboCount2 / 10 > 5) {
                        this.setState(118);
                    }
                    break;
                }
                // Out of the band: without autoScroll Game.player is stopped in state 26 and the
                // camera update is skipped. With autoScroll the break still reaches it.
                if (!GameActor.autoScroll) {
                    Game.player.velX = 0;
                    Game.player.velY = 0;
                    Game.player.setState(26);
                    return;
                }
                break;
            case 123:
                this.velX = 0;
                this.velY = 0;
                if (this.renderReady) {
                    this.frame = this.anim.getSequenceCount(this.state) - 1;
                }
                if (this.renderReady) {
                    this.setState(0);
                }
                return;
            case 128:
                this.velY = 0;
                this.velX = 0;
                if (this.renderReady) {
                    this.frame = this.anim.getSequenceCount(this.state) - 1;
                }
                if (this.renderReady) {
                    this.setState(37);
                }
                return;
            case 130:
                this.velX = 0;
                this.velY = 0;
                // When either side at posY hits a tile of 12 or more, posY drops to the top of its
                // 24 px row: 100 becomes 96.
                if (Game.getTile(this.bounds[0] / 24, this.posY / 24) >= 12 || Game.getTile(this.bounds[2] / 24, this.posY / 24) >= 12) {
                    this.accelY = 0;
                    this.velY = 0;
                    this.posY -= this.posY % 24;
                }
                if (this.attachedEntity != null) {
                    this.attachedEntity.posY = this.posY - 80;
                    this.attachedEntity.posX = this.posX;
                }
                if (Game.justPressed(4112)) {
                    GameActor.isBossFight = true;
                }
                else if (Game.justPressed(8256)) {
                    GameActor.isBossFight = false;
                }
                if (GameActor.isBossFight) {
                    GameActor.comboCount2 -= 8;
                }
                else {
                    GameActor.comboCount2 += 8;
                }
                // Tighter band than 118–122: -149..149 at 8 per frame, so going from 0 it breaks
                // out on frame 19 (152). Inside the band, timer counting to 0 ends the state and
                // raises event 0.
                if (GameActor.comboCount2 / 10 > -15 && GameActor.comboCount2 / 10 < 15) {
                    if (--this.timer <= 0) {
                        this.attachedEntity = null;
                        Game.triggerEvent(0, true);
                        this.setState(0);
                    }
                    return;
                }
                // Breaking out moves Game.player to 131 and sets timer to -8. Event 0 is raised on
                // both exits.
                Game.player.velX = 0;
                Game.player.velY = 0;
                Game.player.setState(131);
                this.timer = -8;
                this.attachedEntity = null;
                Game.triggerEvent(0, true);
                return;
            case 155:
                // Effectively true whenever currentTile or posY2 is 12 or more; vertical motion
                // then stops before the shared ending.
                if ((this.currentTile >= 12 && this.lastTile2 >= 12 && this.lastTile2 != 23) || this.currentTile >= 12 || this.posY2 >= 12) {
                    this.accelY = 0;
                    this.velY = 0;
                }
                // falls through
            case 156:
                if (this.renderReady) {
                    this.frame = this.anim.getSequenceCount(this.state) - 1;
                }
                if (this.renderReady) {
                    this.chooseInput();
                }
                return;
            case 158:
            case 159:
                this.chooseInput();
                return;
            case 163:
            case 182:
                this.velX = 0;
                this.velY = 0;
                return;
            case 164:
            case 165: {
                this.velY = 0;
                if (Game.keyPressed(16388)) {
                    this.velY = -1536;
                }
                else if (Game.keyPressed(33024)) {
                    this.velY = 1536;
                }
                // target must be set in 164/165. The player is placed offset from the target's
                // centre, 8 px, or 0 for kind2 79, on the side chosen.
                final int centerX = (this.target.bounds[0] + this.target.bounds[2]) / 2;
                int offset;
                switch (this.target.kind2) {
                    case 68:
                        offset = 8;
                        break;
                    case 79:
                        offset = 0;
                        break;
                    default:
                        offset = 8;
                        break;
                }
                if (Game.justPressed(4112)) {
                    this.facingLeft = false;
                    Game.player.posX = centerX - offset;
                }
                else if (Game.justPressed(8256)) {
                    this.facingLeft = true;
                    Game.player.posX = centerX + offset;
                }
                if (this.target.kind2 == 68) {
                    // Upward climbing stops 30 px below the target's top here and 20 px below it
                    // for kind2 79, which also moves to 186.
                    if (this.velY < 0 && this.bounds[1] < this.target.bounds[1] + 30) {
                        this.velY = 0;
                    }
                    else if (this.velY > 0 && this.bounds[1] + (this.velY >> 8) > this.target.bounds[3]) {
                        this.chooseInput();
                        Game.player.setTarget(null);
                        return;
                    }
                }
                else if (this.target.kind2 == 79) {
                    if (this.velY < 0 && this.bounds[1] < this.target.bounds[1] + 20) {
                        this.velY = 0;
                        this.setState(186);
                        // The tile at the head centre picks the facing: 3 faces left, 5 faces
                        // right, others keep it.
                        final int tile = Game.getTile((this.bounds[0] + this.bounds[2]) / 2 / 24, this.bounds[1] / 24);
                        if (tile == 3) {
                            this.facingLeft = true;
                            return;
                        }
                        if (tile == 5) {
                            this.facingLeft = false;
                        }
                        return;
                    }
                    if (this.velY > 0 && this.bounds[1] + (this.velY >> 8) > this.target.bounds[3]) {
                        this.chooseInput();
                        Game.player.setTarget(null);
                        return;
                    }
                }
                else {
                    // walk to the last link of the chain
                    Actor link = this.target;
                    // last stays null unless target has at least one lastTarget link; the
                    // computeBounds call on it below needs that link.
                    Actor last = null;
                    while (link.lastTarget != null) {
                        last = link.lastTarget;
                        link = link.lastTarget;
                    }
                    this.target.computeBounds();
                    last.computeBounds();
                    // With target.timer 2, going up stops at the target's bottom and going down
                    // past the last link's bottom drops off. Otherwise the roles swap: up stops at
                    // the last link's bottom, and down ends in state 0 once the body's bottom
                    // passes the target's bottom.
                    if (this.target.timer == 2) {
                        if (this.velY < 0 && this.bounds[1] < this.target.bounds[3]) {
                            this.velY = 0;
                        }
                        else if (this.velY > 0 && this.bounds[1] + (this.velY >> 8) > last.bounds[3]) {
                            this.chooseInput();
                            Game.player.setTarget(null);
                            return;
                        }
                    }
                    else if (this.velY < 0 && this.bounds[1] < last.bounds[3]) {
                        this.velY = 0;
                    }
                    else if (this.velY > 0 && this.bounds[3] > this.target.bounds[3]) {
                        this.setState(0);
                        Game.player.setTarget(null);
                        return;
                    }
                }
                // No vertical input idles in 165. A kind2 68 target then slides the actor down 384
                // (1 px per frame) and drops it off past the bottom.
                if (this.velY == 0) {
                    this.setState(165);
                    if (this.target.kind2 == 68) {
                        this.velY = 384;
                        if (this.bounds[1] + (this.velY >> 8) > this.target.bounds[3]) {
                            this.chooseInput();
                            Game.player.setTarget(null);
                            return;
                        }
                    }
                }
                else {
                    this.setState(164);
                }
                if (Game.justPressed(10)) {
                    this.facingLeft = Game.justPressed(2);
                    this.setState(24);
                }
                return;
            }
            case 167:
                // Up, left on tiles 26/27 or right on tiles 24/25 starts 168, recording posY in
                // savedY first.
                if (Game.keyPressed(16388) || (Game.keyPressed(2) && (this.currentTile == 27 || this.currentTile == 26)) || (Game.keyPressed(8) && (this.currentTile == 24 || this.currentTile == 25))) {
                    GameActor.savedY = this.posY;
                    this.setState(168);
                }
                if (!this.isGrounded && this.parent == null && !isInRange(this.currentTile)) {
                    GameActor.airborne = false;
                    this.startCharge(0);
                    this.velX = 0;
                }
                return;
            case 168:
                if (this.renderReady) {
                    this.frame = this.anim.getSequenceCount(this.state) - 1;
                }
                if (this.renderReady) {
                    this.setState(167);
                }
                // On tiles of 12 or more other than 24–27 the actor jumps off instead.
                if (this.currentTile >= 12 && this.currentTile != 24 && this.currentTile != 27 && this.currentTile != 25 && this.currentTile != 26) {
                    this.startJump(false, other);
                    return;
                }
                if (this.hitWall) {
                    GameActor.airborne = false;
                    this.startCharge(0);
                    this.velX = 0;
                }
                return;
            case 169:
            case 170: {
                this.velY = 0;
                this.velX = 0;
                // Proceeds only on a fresh 16388, on 16390 while facing left, or on 16396 while
                // facing right.
                if (!Game.justPressed(16388) && (!this.facingLeft || !Game.justPressed(16390)) && (this.facingLeft || !Game.justPressed(16396))) {
                    return;
                }
                // The next state follows Game.player's state, not this actor's.
                final int nextState = (Game.player.state == 169) ? 171 : 172;
                Game.player.setState(nextState);
                this.target.timer = -5;
                if (this.target.target != null) {
                    this.alertStatus = this.target.target.alpha;
                    // Aimed at the target's own target over seven steps: dx 70 gives 17920 / 7 =
                    // 2560. target is read here before it is cleared below.
                    this.velX = (this.target.target.posX - this.target.posX << 8) / 7;
                    this.velY = (this.target.target.posY - this.target.posY << 8) / 7;
                }
                else {
                    this.velX = (this.facingLeft ? -4608 : 4608);
                    this.velY = 0;
                }
                this.target = null;
                return;
            }
            case 173:
            case 179:
                this.accelX = 0;
                this.velX = 0;
                this.accelY = 0;
                this.velY = 0;
                if (this.renderReady) {
                    this.frame = this.anim.getSequenceCount(this.state) - 1;
                }
                if (this.renderReady) {
                    GameActor.wasHit = true;
                    this.chooseInput();
                }
                return;
            case 174:
                if ((this.currentTile >= 12 && this.lastTile2 >= 12 && this.lastTile2 != 23) || this.currentTile >= 12 || this.posY2 >= 12) {
                    this.accelY = 0;
                    this.velY = 0;
                }
                if (this.renderReady) {
                    this.frame = this.anim.getSequenceCount(this.state) - 1;
                }
                if (this.renderReady) {
                    this.setState(167);
                }
                return;
            case 175:
                this.accelY = 0;
                this.velY = 0;
                this.accelX = 0;
                this.velX = 0;
                // Runs on every update while frame is 4, not once per animation.
                if (this.frame == 4) {
                    this.target.setState(5);
                    this.target.velX = (this.facingLeft ? -5632 : 5632);
                }
                if (this.renderReady) {
                    this.frame = this.anim.getSequenceCount(this.state) - 1;
                }
                if (this.renderReady) {
                    this.setState(0);
                    this.setTarget(null);
                    // setTarget(null) precedes the shift; posX moves 102 px against the facing
                    // direction.
                    this.posX += (this.facingLeft ? 102 : -102);
                }
                return;
            case 186: {
                final int tile = Game.getTile((this.bounds[0] + this.bounds[2]) / 2 / 24, this.bounds[1] / 24);
                if (Game.keyPressed(10)) {
                    if (Game.keyPressed(2)) {
                        this.facingLeft = true;
                    }
                    else if (Game.keyPressed(8)) {
                        this.facingLeft = false;
                    }
                    // 187 needs tile 4, tile 3 facing left or tile 5 facing right; any other tile
                    // gives a plain jump (24).
                    if (tile != 4 && (tile != 3 || !this.facingLeft) && (tile != 5 || this.facingLeft)) {
                        this.setState(24);
                        return;
                    }
                    this.setState(187);
                    // posY snaps to the target's top edge.
                    this.posY = this.target.bounds[1];
                    this.velX = (this.facingLeft ? -3584 : 3584);
                    return;
                }
                if (Game.keyPressed(33024) && this.target.state != 0) {
                    this.setState(164);
                    this.velY = 1536;
                }
                return;
            }
            case 187: {
                final int tile = Game.getTile((this.bounds[0] + this.bounds[2]) / 2 / 24, this.bounds[1] / 24);
                // Same tile rule as 836, checked at the head. Releasing the key without
                // chargeLevel 1, losing the tile, or being hit or blocked all end the state the
                // same way.
                if ((!Game.keyPressed(10) && this.chargeLevel != 1) || (tile != 4 && (tile != 3 || !this.facingLeft) && (tile != 5 || this.facingLeft))) {
                    this.startCharge(0);
                    this.velX /= 2;
                    this.chargeLevel = 0;
                    GameActor.savedY = this.posY + 12;
                    return;
                }
                if (!this.isHit && !this.isBlocking) {
                    return;
                }
                this.startCharge(0);
                this.velX /= 2;
                this.chargeLevel = 0;
                GameActor.savedY = this.posY + 12;
                return;
            }
            case 192:
                if (this.renderReady) {
                    this.frame = this.anim.getSequenceCount(this.state) - 1;
                }
                if (this.renderReady) {
                    this.setState(193);
                }
                return;
            case 193:
                return;
            default:
                // Event 10 fires on frame 4 of 190 or frame 7 of 191, only when frameTime is 0.
                if (((n == 190 && this.frame == 4) || (n == 191 && this.frame == 7)) && this.frameTime == 0) {
                    Game.triggerEvent(10, false);
                }
                if (this.renderReady) {
                    this.frame = this.anim.getSequenceCount(this.state) - 1;
                }
                // When chooseInput returns false, startCharge(0) is the fallback.
                if (this.renderReady && !this.chooseInput()) {
                    this.startCharge(0);
                }
                // exiting is latched only from 191 and only when hasNextState is set.
                if (n == 191 && GameActor.hasNextState) {
                    GameActor.exiting = true;
                }
                return;
        }
        // Reached only through break (state 68 and the 118–122 paths); every other case returns
        // first. The view sits 420 px left of posX when facing left, otherwise 60 px left. posX
        // 1000 facing left gives cameraX 580.
        Game.cameraX = this.facingLeft ? this.posX - 420 : this.posX - 60;
        Game.cameraY = this.posY - 160;
        if (GameActor.autoScroll && (Game.justPressed(16398) || Game.keyPressed(16398))) {
            GameActor.actionRequested = true;
        }
    }

    /**
     * Inclusive on all four edges of an array laid out as left, top, right, bottom. With {0, 0,
     * 10, 10}, (10, 10) is inside and (11, 0) is not.
     */
    static boolean inBounds(final int n, final int n2, final int[] array) {
        return n >= array[0] && n <= array[2] && n2 >= array[1] && n2 <= array[3];
    }

    /**
     * Scans the column just beyond the chosen side (left when b is true) from one row above the
     * top through the bottom row. Any tile of 19 or more blocks it.
     */
    private boolean isEdgeFree(final boolean b, final int n) {
        // Division truncates toward zero, so bounds[0] of 0 gives column 0, not -1.
        final int column = b ? ((this.bounds[0] - 1) / 24 - 0 - 0) : ((this.bounds[2] + 1) / 24 + 0 + 0);
        int row = this.bounds[1] / 24 - 1;
        final int lastRow = this.bounds[3] / 24;
        for (; row <= lastRow; row++) {
            if (Game.getTile(column, row) >= 19) {
                return false;
            }
        }
        return true;
    }
}
