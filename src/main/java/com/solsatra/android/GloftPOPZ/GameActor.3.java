package com.solsatra.android.GloftPOPZ;

public class GameActor {
    public static boolean autoMoveActive = false;
    public static Actor companion = null;
    /**
     * A negative value makes advanceSequence cancel pendingState instead of advancing.
     */
    private static int dropCounter = 0;
    protected static int savedY = 0;
    private static boolean grounded = false;
    private static boolean actionLocked = false;
    private static boolean canMove = false;
    private static int comboStep = 0;
    public static int freezeTimer = 0;
    public static int lifeCount;
    public static int ammoCount;
    public static int coinCount = 0;
    private static int deathTimer = 0;
    private static int[] slotCache = new int[4];
    // First half: states that may chain; second half: key masks that trigger the next state.
    private static int[] commandCodes = { 90, 91, 92, 93, 177, 65568, 65568,
        65568, 65568 };
    private static boolean actionHandled = true;
    static boolean exitRequested = false;
    static boolean exitEnabled = false;
    public int frameIndex;
    public int frameSubIndex;
    public int[] bounds;
    public int[] attackBox;
    public int[] altBounds;
    public boolean animating;
    public BitmapFont animator;
    public Actor child;
    public int kind;
    protected int[] cache;
    public int alertTimer;
    public Actor parent;
    private int fallTicks;
    private int downTimer;
    private int currentTile;
    public Actor target;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public boolean facingLeft;
    public int kind2;
    public int spriteId;
    public int health;
    public int timer;
    public int itemId;
    public int rangeMax;
    public int chargeLevel;
    private int aboveTile;
    private int auxB;
    private int auxC;
    private int auxD;
    private int auxE;
    public boolean onGround;
    private boolean isAttacking;
    private boolean alive;
    protected int frameIndex2;
    public int prevState;
    public int pendingState;
    public int state;
    public int alpha;
    protected Actor anchor;

    {
        // -1 means that no state has been set yet.
        this.prevState = -1;
        this.pendingState = -1;
        this.state = -1;
        this.alpha = 100;
        this.anchor = null;
    }

    private void handleAction(int action, Actor other) {
        actionHandled = true;
        switch (action) {

        // There is no break here, so after placing the camera, action 25 runs the shared movement
        // and fall handling below.
        case 25: {
            GameCore.cameraX = this.facingLeft ? this.posX - 420 : this.posX - 60;
            GameCore.cameraY = this.posY - 160;
        }
        case 7:
        case 9:
        case 10:
        case 26:
        case 27:
        case 28:
        case 39:
        case 54:
        case 113: {
            canMove = true;
            actionLocked = true;
            if (action == 28) {
                updateInputFlags();
                // comboStep 1 forces a rightward push and 2 a leftward one. At 0 the held
                // direction key decides, and with no key velX is left unchanged.
                if (comboStep == 0 && GameCore.isKeyDown(8256) || comboStep == 1) {
                    this.facingLeft = false;
                    this.velX = 2560;
                } else if (comboStep == 0 && GameCore.isKeyDown(4112) || comboStep == 2) {
                    this.facingLeft = true;
                    this.velX = -2560;
                }
            }
            if ((action == 26 || action == 27)
                    && this.prevState != 167
                    && this.prevState != 168
                    && (this.facingLeft && (GameCore.isKeyPressed(8256)
                            || GameCore.isKeyDown(8256)) || (!this.facingLeft
                            && (GameCore.isKeyPressed(4112) || GameCore.isKeyDown(4112))))) {
                this.facingLeft = !this.facingLeft;
                if (tryClimbLedge(1)) {
                    this.accelY = 0;
                    this.velY = 0;
                    this.velX = 0;
                    actionLocked = false;
                    break;
                }
                this.facingLeft = !this.facingLeft;
            }
            // The first clause already needs currentTile >= 12, so tile collision runs whenever
            // currentTile or aboveTile is 12 or more.
            if (currentTile >= 12 && downTimer >= 12 && downTimer != 23
                    || currentTile >= 12 || aboveTile >= 12) {
                handleTileCollision(false, other);
            } else {
                if (action == 28) {
                    this.accelY = 3328;
                } else if (action == 113) {
                    this.accelY = 1024;
                } else if (action == 9) {
                    this.accelX = this.facingLeft ? 512 : -512;
                    // Accelerates against the facing direction. Once velocity is already moving
                    // that way, horizontal motion stops entirely.
                    if (this.velX > 0 && this.facingLeft
                            || this.velX < 0 && !this.facingLeft) {
                        this.accelX = 0;
                        this.velX = 0;
                    }
                    this.accelY = 4608;
                } else {
                    this.accelY = 1536;
                }
                if (isFacingBlocked()) {
                    moveWithCollision(true);
                    // Wall grab: canMove must be set, action 10 only from frame 9, a solid tile at
                    // head height beside the actor, a nonzero chargeLevel, no attack, and a side
                    // tile of 20 or 22. auxB is read when facing left and auxC when facing right.
                    if (canMove
                            && (action != 10 || frameIndex >= 9)
                            && (facingLeft
                            && GameCore.getTile((this.bounds[0] - 1) / 24,
                                    this.bounds[1] / 24) >= 12
                            || (!facingLeft
                            && GameCore.getTile((this.bounds[2] + 1) / 24,
                                    this.bounds[1] / 24) >= 12))
                            && chargeLevel != 0 && !isAttacking
                            && ((!facingLeft ? auxC == 20 : auxB == 20)
                            || (!facingLeft ? auxC == 22 : auxB == 22))) {
                        chargeLevel = 0;
                        if (action == 7
                                || action == 10) {
                            this.accelY = 0;
                            this.accelX = 0;
                            this.velY = 0;
                            this.velX = 0;
                            posY = this.bounds[3];
                            setState(8);
                            computeBounds();
                            if (this.facingLeft) {
                                // Snaps the left edge to its tile boundary while keeping the posX
                                // offset. With bounds[0] = 50 and posX = 62, posX becomes 48 + 12
                                // = 60.
                                this.posX = this.bounds[0] / 24 * 24
                                        + (this.posX - this.bounds[0]);
                                break;
                            }
                            // Snaps the right edge to the next tile boundary. With bounds[2] = 70
                            // and posX = 58, posX becomes 72 - 12 = 60.
                            this.posX = this.bounds[2] / 24 * 24 + 24
                                    - (this.bounds[2] - this.posX);
                            break;
                        }
                    } else if (this.velX != 0) {
                        // Keeps the direction but resets horizontal speed to exactly 2560.
                        this.velX = this.velX > 0 ? 2560 : -2560;
                    }
                    if (action != 7
                            && this.prevState != 7
                            && action != 10) {
                        if (!facingLeft ? auxC != 22 : auxB != 22) {
                            // Enters state 7 only when tile 20 sits both one row above the top and
                            // at the bottom row of the adjacent column.
                            if (!facingLeft
                                    ? (GameCore.getTile(
                                            (this.bounds[2] + 1) / 24,
                                            this.bounds[1] / 24 - 1) == 20 && GameCore
                                            .getTile((this.bounds[2] + 1) / 24,
                                                    this.bounds[3] / 24) == 20)
                                    : (GameCore.getTile(
                                            (this.bounds[0] - 1) / 24,
                                            this.bounds[1] / 24 - 1) == 20 && GameCore
                                            .getTile((this.bounds[0] - 1) / 24,
                                                    this.bounds[3] / 24) == 20)) {
                                this.accelY = 0;
                                this.accelX = 0;
                                this.velY = 0;
                                this.velX = 0;
                                setState(7);
                            }
                        } else {
                            this.accelY = 0;
                            this.accelX = 0;
                            this.velY = 0;
                            this.velX = 0;
                            setState(10);
                            pendingState = 7;
                        }
                    }
                    if (action == 10) {
                        this.accelY = 0;
                        this.accelX = 0;
                        this.velY = 0;
                        this.velX = 0;
                        // animating marks a finished sequence. frameIndex is pinned to that
                        // sequence's last frame before the state changes, and the same pattern
                        // repeats in the cases below.
                        if (animating) {
                            frameIndex = animator.getSequenceCount(state) - 1;
                        }
                        if (animating) {
                            if (pendingState == 7) {
                                setState(pendingState);
                                pendingState = -1;
                            } else {
                                posY = this.bounds[3];
                                setState(8);
                                pendingState = -1;
                            }
                        }
                    }
                    computeBounds();
                    if (this.facingLeft) {
                        this.posX = this.bounds[0] / 24 * 24
                                + (this.posX - this.bounds[0]);
                    } else {
                        this.posX = this.bounds[2] / 24 * 24 + 24
                                - (this.bounds[2] - this.posX);
                    }
                }
                if (action == 26) {
                    if (animating) {
                        frameIndex = animator.getSequenceCount(state) - 1;
                    }
                    if (animating) {
                        setState(27);
                        break;
                    }
                }
                if (action == 7) {
                    if (this.prevState == 10) {
                        // Coming out of state 10, the descent uses low acceleration, starting at
                        // 256 if still and capped at 2560.
                        this.accelY = 85;
                        if (this.velY == 0) {
                            this.velY = 256;
                        }
                        if (this.velY > 2560) {
                            this.velY = 2560;
                        }
                    } else {
                        this.velY = 2560;
                    }
                    if ((this.facingLeft ? auxD : auxE) != 20
                            && (this.facingLeft ? auxD : auxE) != 22) {
                        this.velX = 0;
                        this.accelX = 0;
                        startCharge(2560);
                    }
                    savedY = posY;
                    actionLocked = false;
                }
            }
            break;
        }

        case 12:
        case 18:
        case 23:
        case 24:
        case 171:
        case 172: {
            actionLocked = true;

            if (action == 18) {
                this.accelY = 3328;
            } else if (action == 171
                    || action == 172) {
                this.accelY = 0;
            } else {
                this.accelY = 1536;
            }
            if (action == 18) {
                if (comboStep == 0 && GameCore.isKeyDown(8256)
                        || comboStep == 1) {
                    this.facingLeft = false;
                    this.velX = 2560;
                } else if (comboStep == 0 && GameCore.isKeyDown(4112)
                        || comboStep == 2) {
                    this.facingLeft = true;
                    this.velX = -2560;
                }
                if (this.velY >= 0) {
                    setState(19);
                    this.accelY = 3328;
                }
            } else if (this.frameIndex == 1 && this.frameSubIndex == 0
                    && this.prevState != 88) {
                if (action == 12) {
                    this.velX = this.facingLeft ? -3840 : 3840;
                } else {
                    this.velX = this.facingLeft ? -2304 : 2304;
                }
                if (action == 12) {
                    this.velY = -2560;
                } else if (action != 171 && action != 172) {
                    this.velY = -3840;
                }
            }
            if (isFacingBlocked()) {
                if (canMove && prevState != 67
                        && (facingLeft
                         && GameCore.getTile(
                        (bounds[0] - 1) / 24,
                        bounds[1] / 24) >= 12
                         || !facingLeft
                         && GameCore.getTile(
                        (bounds[2] + 1) / 24,
                         bounds[1] / 24) >= 12) && chargeLevel != 0
                        && !isAttacking && (!facingLeft ? auxC == 20 : auxB == 20)) {
                    chargeLevel = 0;
                    accelY = 0;
                    accelX = 0;
                    velY = 0;
                    velX = 0;
                    if (facingLeft) {
                        // Places the actor one pixel inside the wall tile's edge before the grab
                        // transition.
                        posX = this.bounds[0] / 24 * 24 + 1;
                    } else {
                        posX = this.bounds[2] / 24 * 24 + 24 - 1;
                    }
                    setState(10);
                    pendingState = 8;
                    break;
                }
                if (action == 23) {
                    velX = 0;
                }
            }
            if (fallTicks >= 20 && velY <= 0) {
                startCharge(0);
            }
            // Landing collision is checked only while moving downward.
            if (velY > 0 && (currentTile >= 12 && downTimer >= 12 && downTimer != 23
                     || currentTile >= 12 || aboveTile >= 12)) {
                handleTileCollision(false, other);
            }
            if (animating) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animating && action != 18) {
                if (action == 12) {
                    setState(9);
                } else {
                    alignPosition(26, 36);
                }
                moveWithCollision(true);
            }
            break;
        }

        case 32: {
            velX = 0;
            if (animating) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animating) {
                if (prevState == 180) {
                    if (lifeCount == 0
                            && ammoCount == 0) {
                        GameCore.player.setState(21);
                        GameCore.player.velX = GameCore.player.facingLeft ? -2048 : 2048;
                        break;
                    }
                    // The velocity covers the distance to (lifeCount, ammoCount) in 14 ticks at 8
                    // fractional bits. A dx of 28 gives (28 << 8) / 14 = 512. Both being 0 means
                    // no destination.
                    GameCore.player.velX = (lifeCount - GameCore.player.posX - 0 << 8) / 14;
                    GameCore.player.velY = (ammoCount - GameCore.player.posY - 0 << 8) / 14;
                    GameCore.player.alertTimer = coinCount;
                    // alertTimer is copied from coinCount and compared with alpha to choose state
                    // 70 or 69.
                    if (GameCore.player.alertTimer < GameCore.player.alpha) {
                        GameCore.player.setState(70);
                        break;
                    }
                    GameCore.player.setState(69);
                    break;
                }
                posX += this.facingLeft ? -12 : 12;
                alignPosition(fallTicks > 12 ? 14 : 0, 9);
            }
            break;
        }

        case 36: {
            if (animating) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animating) {
                setState(30);
            }
            break;
        }

        case 46:
        case 47:
        case 48: {
            // Horizontal speed halves every tick while the actor is in this state.
            this.velX /= 2;
            this.velY = 0;
            this.accelY = 0;
            // The child is carried along, except when it has kind2 7 and is in state 5.
            if (child != null
                    && (child.kind2 != 7 || child.state != 5)) {
                child.facingLeft = facingLeft;
                child.posX = posX;
                child.posY = posY;
            }
            if (!onGround && parent == null) {
                startCharge(0);
            }
            if ((facingLeft ? auxC : auxB) >= 19) {
                this.velX = 0;
            }
            if (animating) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animating) {
                this.child = null;
                if (action == 47) {
                    setState(14);
                } else {
                    chooseInput();
                }
            }
            if (exitEnabled) {
                exitRequested = true;
            }
            break;
        }

        case 56:
        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
        case 62:
        case 63: {
            // anchor must be non-null in these states. The camera side depends on whether
            // anchor.frameIndex2 has moved past the last stored value.
            if (deathTimer <= anchor.frameIndex2) {
                GameCore.cameraX = this.posX - 120;
            } else {
                GameCore.cameraX = this.posX - 360;
            }
            deathTimer = anchor.frameIndex2;
            autoMoveActive = false;
            GameCore.cameraMode = 0;
            break;
        }

        case 64:
        case 65:
        case 66:
            break;

        case 71:
        case 72:
        case 73:
        case 74:
        case 75:
        case 76:
        case 77:
        case 78: {
            if (animating) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animating) {
                // States 71 to 77 step to the next state. 78 goes to 133 when target.kind is 1 and
                // otherwise loops back to 71, so target must be non-null.
                if (action == 78) {
                    if (this.target.kind == 1) {
                        setState(133);
                    } else {
                        setState(71);
                    }
                } else {
                    setState(action + 1);
                }
            }
            if (action != 71 && action != 76 && action != 77
                    && action != 78) {
                GameCore.cameraX = this.posX - 360;
                spriteId = 102;
            } else {
                GameCore.cameraX = this.posX - 120;
                spriteId = 98;
            }
            if (GameCore.isKeyPressed(10)) {
                this.facingLeft = GameCore.isKeyPressed(2);
                setState(24);
            }
            break;
        }

        // There is no break, so these combo states also run the action 153 block: sequence
        // advance, end-of-animation handling and chooseInput.
        case 90:
        case 91:
        case 92:
        case 93:
        case 177: {
            accelX = 0;
            velX = 0;
            if (action == 177 &&
                    frameIndex == 29 && frameSubIndex == 0) {
                GameCore.vibrate(20);
            }
            if (exitEnabled) {
                exitRequested = true;
            }
        }
        case 153: {
            grounded = false;
            if (pendingState == -1) {
                advanceSequence(commandCodes);
            }
            if (action == 153 && frameIndex == 4 && frameSubIndex == 0) {
                GameCore.playSound(18, false);
            }
            if (action == 153 && frameIndex == 15 && frameSubIndex == 0) {
                GameCore.playEffect(10, false);
            }
            if (animating) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animating) {
                // A queued 177 is dropped unless specialUnlocked is set.
                if (pendingState == 177
                        && !GameCore.specialUnlocked) {
                    pendingState = -1;
                }
                if (pendingState != -1) {
                    GameCore.playSound(18, false);
                    setState(pendingState);
                    pendingState = -1;
                    break;
                }
                chooseInput();
            }
            break;
        }

        case 124:
        case 125:
        case 126: {
            // companion must be non-null here. freezeTimer above 26 selects 126, below 13 selects
            // 124, and the range 13 to 26 selects 125.
            if (companion.bounds != null) {
                spawnChildAt(32,
                        (posX + companion.posX) / 2,
                        companion.bounds[1] - 57);
            }
            if (freezeTimer > 26) {
                setState(126);
                if (companion.kind2 == 27) {
                    if (companion.state != 18
                            && companion.state != 44) {
                        companion.setState(18);
                    }
                } else if (companion.kind2 == 34) {
                    companion.setState(15);
                }
            } else if (freezeTimer < 13) {
                setState(124);
                if (companion.kind2 == 27) {
                    if (companion.state != 16
                            && companion.state != 42) {
                        companion.setState(16);
                    }
                } else if (companion.kind2 == 34) {
                    companion.setState(13);
                }
            } else {
                setState(125);
                if (companion.kind2 == 27) {
                    if (companion.state != 17
                            && companion.state != 43) {
                        companion.setState(17);
                    }
                } else if (companion.kind2 == 34) {
                    companion.setState(14);
                }
            }
            if (updateGauge(65568)) {
                GameCore.playSound(18, false);
                setState(90);
                if (companion.kind2 == 27) {
                    companion.health = 0;
                    // Sets dropCounter negative so the next advanceSequence call clears
                    // pendingState.
                    dropCounter = -1;
                    companion.setState(companion.kind == 1 ? 33 : 7);
                } else {
                    if (companion.kind2 == 34) {
                        companion.timer = 15;
                        companion.setState(5);
                    }
                }
                // -1 keeps freezeTimer at or below zero after the gauge completes.
                freezeTimer = -1;
                this.child = null;
                break;
            }
            if (freezeTimer <= 0) {
                setState(129);
                if (companion.kind2 == 27) {
                    if (companion.state != 22
                            && companion.state != 48) {
                        companion.setState(22);
                    }
                } else if (companion.kind2 == 34) {
                    companion.setState(11);
                }
                this.child = null;
            }
            break;
        }

        case 133:
        case 134: {
            velY = 0;
            if (GameCore.isKeyDown(16388)) {
                velY = -1536;
            } else if (!GameCore.altKeyMap && GameCore.isKeyDown(33024)
                    || GameCore.altKeyMap && GameCore.isKeyDown(33664)) {
                velY = 1536;
            }
            // Climbing stops at the target's top and bottom edges, so target must be non-null.
            if (velY < 0 && bounds[1] < target.bounds[1]
                    || velY > 0 && bounds[3] > target.bounds[3]) {
                velY = 0;
            }
            if (velY == 0) {
                setState(133);
            } else {
                setState(134);
            }
            if (GameCore.isKeyPressed(10)) {
                facingLeft = GameCore.isKeyPressed(2);
                setState(24);
            }
            break;
        }

        case 135: {
            if (animating) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animating) {
                // chargeLevel 2 is a one-tick latch. It is consumed to 1 right away, so the launch
                // below runs once. Cases 188 and 189 use the same pattern.
                chargeLevel = 2;
            }
            if (chargeLevel == 2) {
                chargeLevel = 1;
                computeBounds();
                posX = (bounds[0] + bounds[2]) / 2 + 0;
                posY = bounds[3] + 0;
                setState(67);
                velX = facingLeft ? -3584 : 3584;
                velY = -1536;
                accelY = 256;
            }
            break;
        }

        case 137:
        case 138:
        case 139:
        case 140: {
            updateIdle();
            break;
        }

        case 141: {
            if (animating) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animating) {
                int chargeValue;
                // The default launch is -10240. A nonzero chargeLevel replaces it and is cleared.
                chargeValue = -10240;
                if (chargeLevel != 0) {
                    chargeValue = chargeLevel;
                    chargeLevel = 0;
                }
                velY = chargeValue;
                // itemId supplies horizontal speed. Its sign sets the facing, and zero keeps the
                // current facing.
                velX = itemId;
                if (velX < 0) {
                    this.facingLeft = true;
                } else if (velX > 0) {
                    this.facingLeft = false;
                }
                setState(142);
                savedY = posY;
                // rangeMax stores the launch x, which limits air control in state 142.
                rangeMax = posX;
            }
            break;
        }

        case 142: {
            canMove = true;
            actionLocked = true;
            if (currentTile >= 12 && downTimer >= 12 && downTimer != 23
                    || currentTile >= 12 || aboveTile >= 12) {
                handleTileCollision(false, other);
            } else if (Math.abs(velY) <= 3072) {
                this.accelY = 341;
            } else {
                this.accelY = 1024;
            }
            if (itemId == 0) {
                if (GameCore.isKeyDown(4114)) {
                    this.velX = -2048;
                } else if (GameCore.isKeyDown(8264)) {
                    this.velX = 2048;
                } else {
                    this.velX = 0;
                }
                // Air steering is allowed only with itemId 0, and motion stops once 144 pixels
                // from the launch x.
                if (Math.abs(rangeMax - posX) >= 144) {
                    this.velX = 0;
                }
            }
            break;
        }

        case 144: {
            if (animating) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animating) {
                handleMessage(42, 100, 0, other);
            }
            break;
        }

        case 148: {
            if (animating) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (GameCore.isKeyPressed(65568)) {
                setState(141);
            } else {
                timer++;
                if (timer > rangeMax) {
                    setState(26);
                }
            }
            break;
        }

        case 149: {
            velX = 0;
            if (GameCore.isKeyPressed(65568)) {
                chargeLevel = 1;
                break;
            }
            if (animating) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animating) {
                if (chargeLevel == 1) {
                    setState(149);
                    frameIndex = 0;
                    frameSubIndex = 0;
                } else {
                    setState(0);
                    setTarget(null);
                }
                chargeLevel = 0;
            }
            break;
        }

        case 150:
        case 151: {
            velX = 0;
            if (animating) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animating) {
                setState(0);
                setTarget(null);
            }
            break;
        }

        case 176: {
            accelX = 0;
            velX = 0;
            grounded = false;
            if (animating) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animating) {
                grounded = true;
                setState(14);
            }
            break;
        }

        case 180: {
            timer++;
            if (!GameCore.altKeyMap && GameCore.isKeyDown(16388)
                    || GameCore.altKeyMap && GameCore.isKeyDown(16398)) {
                setState(32);
            } else if (timer > chargeLevel) {
                posY += 70;
                setState(26);
            }
            spawnChildAt(29, GameCore.player.posX,
                    GameCore.player.posY - 40);
            this.child.posY = (this.posY - 40);
            if (action != 180) {
                if (this.child != null) {
                    GameActor oldChild = this.child;
                    oldChild.bounds = null;
                    oldChild.attackBox = null;
                    oldChild.altBounds = null;
                    oldChild.child = null;
                    oldChild.cache = null;
                    this.child = null;
                }
            }
            break;
        }

        case 188: {
            if (animating) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animating) {
                chargeLevel = 2;
            }
            if (chargeLevel == 2) {
                chargeLevel = 1;
                setState(187);
                velX = facingLeft ? -3584 : 3584;
            }
            break;
        }

        case 189: {
            if (animating) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animating) {
                chargeLevel = 2;
            }
            if (chargeLevel == 2) {
                chargeLevel = 1;
                facingLeft = !facingLeft;
                computeBounds();
                // After turning, state 10 is chosen when tile 22 is at the foot on the new front
                // edge, and state 11 otherwise.
                if (GameCore.getTile((facingLeft ? bounds[0] : bounds[2]) / 24,
                        bounds[3] / 24) == 22) {
                    setState(10);
                } else {
                    setState(11);
                }
                velX = 0;
                velY = -3072;
            }
            break;
        }

        default:
            // Lets the caller know that this action has no handler.
            actionHandled = false;
            break;
        }
    }

    // Fills (remove == false) or clears (remove == true) the tiles covered by the box.
    private static void markTiles(int[] bounds, boolean remove) {

        // Bounds are inset by half a tile, so only tiles whose centers lie inside are changed.
        // Bounds x from 10 to 40 give tiles 0 and 1.
        int tx1 = (bounds[0] + 12) / 24;
        int tx2 = (bounds[2] - 12) / 24;
        int ty1 = (bounds[1] + 12) / 24;
        int ty2 = (bounds[3] - 12) / 24;

        for (int tx = tx1; tx <= tx2; tx++) {
            for (int ty = ty1; ty <= ty2; ty++) {
                if (remove) {
                    GameCore.setTile(tx, ty, 0);
                } else {
                    GameCore.setTile(tx, ty, 20);
                }
            }
        }

    }

    static boolean containsPoint(int x, int y, int[] bounds) {
        // All four edges count as inside.
        if (x < bounds[0])
            return false;
        if (x > bounds[2])
            return false;
        if (y < bounds[1])
            return false;
        if (y > bounds[3])
            return false;
        return true;
    }

    // Tests whether the other actor's center lies in a box relative to this actor's center,
    // mirrored when facing right.
    private boolean hitsEntity(Actor other, int x1, int y1, int x2, int y2) {
        // The sum is taken before the shift, giving the midpoint.
        int centerX = other.bounds[0] + other.bounds[2] >> 1;
        int centerY = other.bounds[1] + other.bounds[3] >> 1;
        int thisX = this.bounds[0] + this.bounds[2] >> 1;
        int thisY = this.bounds[1] + this.bounds[3] >> 1;
        int relX1;
        int relX2;
        if (this.facingLeft) {
            relX1 = x1;
            relX2 = x2;
        } else {
            relX1 = -x2;
            relX2 = -x1;
        }

        // slotCache is shared static storage and is overwritten on every call.
        slotCache[0] = thisX + relX1;
        slotCache[1] = thisY + y1;
        slotCache[2] = thisX + relX2;
        slotCache[3] = thisY + y2;
        return containsPoint(centerX, centerY, slotCache);
    }

    private boolean startJump(boolean goingLeft, int range) {
        // Tests the column range tiles past the front edge, from one row above the top down to the
        // bottom row. Every tile must be at least 19, and the neighbor toward the actor must not
        // be 8.
        int tileX = goingLeft ? (this.bounds[0] - 1) / 24 - 0 - range : (this.bounds[2] + 1)
                / 24 + 0 + range;
        int ty = this.bounds[1] / 24 - 1;
        int tileEnd = this.bounds[3] / 24;

        for (int dy = ty; dy <= tileEnd; dy++) {
            if (GameCore.getTile(tileX, dy) < 19
                    || GameCore.getTile(tileX + (goingLeft ? 1 : -1), dy) == 8)
                return false;
        }

        return true;
    }

    // Advances the combo when the current state and the matching key mask agree;
    // the second half of the array holds the key masks.
    private boolean advanceSequence(int[] sequence) {
        int i;
        if (dropCounter >= 0) {
            // With the nine-entry commandCodes, half is 5, so states 90 to 93 each chain to the
            // next entry and 93 chains to 177. Each step needs its key mask from index i + half to
            // be pressed.
            int half = (sequence.length + 1) / 2;
            for (i = dropCounter; i < half - 1; i++) {
                if (this.state == sequence[i]
                        && GameCore.isKeyPressed(sequence[i + half])) {
                    this.pendingState = sequence[i + 1];
                    dropCounter++;
                    // The fourth step sets pendingState to 177 but resets dropCounter and returns
                    // false, so the combo starts again from 90. Only earlier steps clear child and
                    // return true.
                    if (dropCounter >= half - 1) {
                        dropCounter = 0;
                        return false;
                    }
                    this.child = null;
                    return true;
                }
            }
        } else {
            // A negative dropCounter, as set when the gauge completes, cancels any queued
            // follow-up instead of advancing the combo.
            this.pendingState = -1;
        }
        return false;
    }

    static boolean rectsIntersect(int[] first, int[] second) {
        try {
            // Edges touching counts as overlap. A box collapsed to a single point never
            // intersects.
            return first[0] <= second[2] && first[2] >= second[0]
                    && first[1] <= second[3] && first[3] >= second[1]
                    && (first[0] != first[2] || first[1] != first[3])
                    && (second[0] != second[2] || second[1] != second[3]);
        } catch (Exception e) {
        }
        return false;
    }

    private boolean tryClimbLedge(int distance) {
        // Samples the tile row just below a point 12 pixels above the top, probing 12 pixels ahead
        // of the front edge.
        int ledgeY = (this.bounds[1] - 12) / 24 + 1;
        int tileX1;
        int tileX2;
        int tileX3;
        if (this.facingLeft) {
            tileX1 = (this.bounds[0] - 12) / 24;
            tileX2 = tileX1 + 1;
            tileX3 = tileX1 - 1;
        } else {
            tileX1 = (this.bounds[2] + 12) / 24;
            tileX2 = tileX1 - 1;
            tileX3 = tileX1 + 1;
        }
        // If there is no solid tile at that height, the probe moves one row down.
        if (GameCore.getTile(tileX1, ledgeY) < 19) {
            ledgeY++;
        }
        int frontTile = GameCore.getTile(tileX1, ledgeY);
        int beyondTile = GameCore.getTile(tileX1 + (this.facingLeft ? -1 : 1), ledgeY);
        // Distance 0 ignores the tile beyond and skips the headroom check at tileX3.
        if (distance == 0) {
            beyondTile = 18;
        }
        if ((frontTile >= 19 || beyondTile >= 19)
                && prevState != 31
                && GameCore.getTile(tileX1, ledgeY - 1) <= 10
                && GameCore.getTile(tileX2, ledgeY) <= 10
                && GameCore.getTile(tileX2, ledgeY - 1) <= 10
                && (GameCore.getTile(tileX3, ledgeY - 1) <= 10 || distance == 0)
                && GameCore.getTile(tileX2, ledgeY + 1) <= 10) {
            if (GameCore.getTile(tileX2, ledgeY + 2) <= 10) {
                this.posX = this.facingLeft ? tileX1 * 24 + 24 : tileX1 * 24;
                if (frontTile < 19 && beyondTile >= 19) {
                    this.posX += this.facingLeft ? -24 : 24;
                }
                // Stands the actor one pixel above the ledge top. ledgeY 5 gives posY 119.
                this.posY = ledgeY * 24 - 1;
                if (this.kind2 == 13) {
                    setState(28);
                } else {
                    setState(30);
                }
                return true;
            }
        }
        return false;
    }

}
