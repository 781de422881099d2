package com.solsatra.android.GloftPOPZ;

/**
 * Shared game-wide state lives in the static fields and per-actor state in the instance fields.
 * Positions are in pixels; velocities are in 1/256 pixel, as are fixedX and fixedY.
 */
public class GameActor {
    public static CanvasGraphics graphics;
    public static boolean autoMoveActive;
    public static int hitDamage;
    public static Actor companion;
    public static Actor cursor;
    static int lastOffsetX;
    static int frameCounter;
    private static int dropCounter;
    public static boolean frozen;
    private static int spawnCooldownTimer;
    private static int auxSlotB;
    private static int auxSlotC;
    public static int cooldown;
    protected static int savedY;
    private static int scrollX;
    private static int idleFrames;
    private static boolean airborne;
    private static boolean grounded;
    private static boolean actionLocked;
    private static boolean climbing;
    private static boolean canMove;
    protected static boolean canMoveLeft;
    protected static boolean autoScroll;
    protected static boolean blockedFlag;
    protected static boolean canAttack;
    protected static boolean canDefend;
    private static int comboStep;
    private static boolean pendingFlip;
    private static boolean waitingForTurn;
    protected static boolean isSwitching;
    private static boolean attackDone;
    private static int aboveTileStatic;
    private static int auxTileB;
    private static int auxTileC;
    private static int auxTileD;
    private static int auxTileE;
    public static int lifeCount;
    public static int ammoCount;
    public static int coinCount;
    public static int bonusValue;
    public static boolean clampToBounds;
    public static int minX;
    public static int maxX;
    public static int bonusC;
    public static int bonusD;
    private static int prevState2;
    private static int lastChoice;
    private static int inputMask;
    private static int lastAction;
    public static boolean altMode;
    public static int targetX;
    protected static int launchVelocityY;
    private static int deathTimer;
    protected static Actor attachedEntity;
    public static int renderScale;
    public static int difficulty;
    private static boolean isBossFight;
    public static int stageIndex;
    static int stageCounter;
    static Actor pendingEntity;
    static Actor nearbyEnemy;
    private static int activeCount;
    public static boolean isPaused;
    protected static int healthCap;
    public static int rewardA;
    public static int rewardB;
    public static int rewardC;
    public static int rewardD;
    protected static int spawnDelay;
    static boolean enabled = true;
    private static int[] slotCache = new int[4];
    private static int[] commandCodes = new int[]{90, 91, 92, 93, 177, 65568, 65568, 65568, 65568};
    static int spawnCooldown = 0;
    static final int[] actionMasks = new int[]{1, 2, 0x4004, 8, 0x1010, 65568, 0x2040, 128, 0x8100, 512};
    static boolean wasHit = false;
    private static boolean actionHandled = true;
    private static boolean chasing = false;
    private static boolean fleeing = false;
    static int shieldTimer = 0;
    static boolean exitRequested = false;
    static boolean exitEnabled = false;
    private static boolean skipNextFrame = false;
    private static int maxCombo = 5;
    static boolean attackPending = false;
    static int aimOffset = 0;
    static int defense = 0;
    static int projectileY = 0;
    static int endX = 0;
    static int endY = 0;
    static Actor grabbedEntity = null;
    private static int[] hitBox = null;
    static Actor nextTarget = null;
    private static int bufPosA = 0;
    private static int bufPosB = 0;
    private static int bufPosC = 0;
    static int moveCounter = 0;
    private static int[] aimOffsets = new int[]{20, -37, 20, -43, 20, -49, 20, -54, 20, -57};
    private static Actor[] entityPool = null;
    private static BitmapFont entitySprite = null;
    public static final int[] walkSpeeds = new int[]{700, 700, 700};
    public static final int[] runSpeeds = new int[]{2000, 2000, 2000};
    public static final int[] fleeSpeeds = new int[]{2800, 2800, 2800};
    public static final int[] attackCooldowns = new int[]{1800, 3000, 4000};
    public static final int[] damageByLevel = new int[]{120, 120, 120};
    public static final int[] frameDelays = new int[]{1000, 1000, 1000};
    /**
     * Indexed by GameCore.difficultyIndex, so that index must stay within 0 to 2.
     */
    public static final int[] actionTable = new int[]{60, 60, 60};
    private static int hitThreshold = 1;
    public static int renderScaleStatic = 20;
    public static byte[] paletteData = new byte[32];
    static boolean frozen2 = false;
    static int loadStepA = 0;
    static int loadStepB = 0;
    static int loadStepC = 0;
    static boolean loadDone = false;
    static Actor[] effectPool = new Actor[5];
    public static int activeEffect = -1;
    protected static short[] tileData = null;
    public static final int[] actionIndexMap = new int[]{0, 2, 2, -1, 5, -1, 6, 7, -1, 8, -1, -1, 9, 10, 6, 11, 12, 13, 14, -1, -2, 15, -1, -1, -1, -1, -1, 16, -1, 17, 3, 18, -1, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, -1, -1, 31, 32, 33, 34, 35, -2, 36, 38, 39, 40, 41, -1, -2, 42, 43, -1, -1, -1, 44, 45, 41, 46, -2, -1, -1, 47, -1, 48, -1, 50, -1, -1, 51, -1, 1};
    public int fixedX;
    public int fixedY;
    public int layer;
    public int flags;
    public int frameIndex;
    public int frameSubIndex;
    private int comboWindow;
    public int[] bounds;
    public int[] attackBox;
    public int[] altBounds;
    public boolean isVisible;
    public boolean animating;
    public BitmapFont animator;
    public Actor child;
    public int attackPhase;
    public int kind;
    public int targetId;
    protected int phase;
    protected int[] cache;
    public int alertTimer;
    public int turnSpeed;
    public Actor parent;
    private int centerX;
    private int centerY;
    private int fallTicks;
    private int scratchD;
    private int downTimer;
    private int currentTile;
    public Actor target;
    public int velX;
    public int velY;
    public int rotationVel;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public int depth;
    public int lastFixedY;
    public boolean facingLeft;
    public int stageId;
    public int kind2;
    public int spriteId;
    public int previousState = -1;
    public int pendingState = -1;
    public int state = -1;
    public int maxHealthDefault = 100;
    public int alphaDefault = 100;
    public int orientation;
    public int phase2;
    public int health;
    public int collected;
    public int timer;
    public boolean isAirborne;
    public int animOffset;
    public int itemId;
    public int rangeMax;
    public int comboCount;
    public int chargeLevel;
    private int aboveTile;
    private int auxB;
    private int auxC;
    private int auxD;
    private int auxE;
    private int auxF;
    private int auxG;
    private int auxH;
    private int auxI;
    private int auxJ;
    private int auxK;
    private int auxL;
    private int auxM;
    private int auxN;
    public boolean onGround;
    private boolean isAttacking;
    private boolean isHit;
    private boolean isBlocking;
    private boolean alive;
    private boolean isCrouching;
    private boolean hitWall;
    private boolean aiActive;
    boolean engaged;
    private boolean canAttack2;
    private boolean canTurn;
    int distToPlayer;
    int actionPoints;
    int aggression;
    int attackRange;
    protected int attackCharge = 0;
    private int accelRight = 2048;
    private int accelLeft = 2048;
    private int jumpSpeed = 2048;
    private int fallSpeed = 2048;
    private int dashLimit = 0;
    private int stepCount = 0;
    protected boolean flinching = false;
    private boolean isAgainstBoss = false;
    private boolean isReturning = false;
    private boolean hasHitOnce = false;
    protected int pathX = 0;
    protected int pathY = 0;
    protected int startY = 0;
    private int sweepLimit = 0;
    private int sweepSpare = 0;
    private int speedX = 0;
    private int speedY = 0;
    protected Actor anchor = null;
    protected int idleFrames2 = 5;
    protected int attackFrames = 10;
    boolean isMoving = false;
    public int attackRange2 = 10;
    public int attackSpeed = 1;
    Actor lastTarget = null;
    Actor homeTarget = null;
    Actor leaderEntity = null;
    Actor followTarget = null;
    int lastAttacker = -1;
    Actor blockTarget = null;
    protected int[] statBuffer = new int[5];
    boolean inUse;
    boolean hasChild;
    int animChange;
    int markerX;
    int markerY;
    protected int spawnState;
    protected int lastState;
    protected int holdTimer;

    /**
     * Only the idle, hit and death states are kept here; any other state drops back to 0.
     */
    private void updateAction(Actor target) {
        int frameDelay = GameActor.actionTable[GameCore.difficultyIndex];
        updatePhysics();
        switch (this.state) {
            case 0:
            case 26:
                this.velX = 0;
                break;
            case 7:
            case 33:
                this.velX = 0;
                // Once the animation has finished, this holds the last frame of the sequence; the
                // next check then acts on that end.
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    updateFacing();
                    this.facingLeft = !this.facingLeft;
                    this.velX = 0;
                    setState(0);
                    if (this.health <= 0) {
                        int j = GameCore.randomInt(0, 3);
                        // Picks a death state: kind 1 gets even states from 70, other kinds odd
                        // states from 69, stepping by 2 with the random pick.
                        this.pendingState = (this.kind == 1 ? 70 : 69) + (j << 1);
                        // Setting health to -1000 makes this block run only once, so the kill is
                        // registered a single time even if the death animation ends again.
                        if (this.health > -1000) {
                            GameCore.registerKill(0);
                            this.health = -1000;
                        }
                        GameCore.playEffect(25);
                        // This break only leaves the switch; the state offset and updateCombat
                        // below still run.
                        break;
                    }
                }
                break;
            default:
                this.velX = 0;
                setState(0);
                break;
        }
        if (this.kind == 1 && this.state < 26) {
            // Kind 1 uses the same states shifted up by 26. This is why 26 and 33 share cases with
            // 0 and 7.
            this.state += 26;
        }
        if (this.child != null) {
            this.child.posX = this.posX;
        }
        updateCombat(frameDelay, target);
    }

    /**
     * Moves a hit box along a path and back while cycling through the frames of sequence 62. It
     * can hit the player at most once per sweep.
     */
    private void updateSweep(Actor target) {
        this.pathX++;
        if (this.pathX >= this.animator.getSequenceCount(62)) {
            this.pathX = 0;
        }
        if (this.isReturning) {
            // pathY and startY are in 1/256 pixel; they are shifted down by 8 when added to the
            // frame box.
            this.pathY -= this.speedX;
            this.startY -= this.speedY;
        } else {
            this.pathY += this.speedX;
            this.startY += this.speedY;
            // The limit test flips with facing, so the sweep travels toward sweepLimit from either
            // side before turning back.
            if ((this.facingLeft && this.pathY >= this.sweepLimit)
                    || (!this.facingLeft && this.pathY <= this.sweepLimit)) {
                this.isReturning = true;
            }
        }
        if (!this.hasHitOnce) {
            int[] box = new int[4];
            this.animator.getSequenceBounds(box, 62, this.pathX, 1, this.flags, 0, 0);
            box[0] += this.pathY >> 8;
            box[1] += this.startY >> 8;
            box[2] += this.pathY >> 8;
            box[3] += this.startY >> 8;
            // The hit is skipped only against a boss while the player is in state 99 and
            // isPlayerAhead() holds.
            if (rectsIntersect(GameCore.player.bounds, box)
                    && (!this.isAgainstBoss || GameCore.player.state != 99 || !isPlayerAhead())) {
                GameCore.player.handleMessage(4, 0, 0, target);
                this.hasHitOnce = true;
            }
        }
    }

    /**
     * Per-frame boss logic. It applies a queued state, runs the state machine, then updates the
     * marker child and combat. cache holds three target ids in slots 0 to 2, the current slot
     * index in slot 3, a 0/1 value in slot 4 and a landed-hit count in slot 5.
     */
    private void updateBehavior(Actor target) {
        updatePhysics();
        if (this.pendingState != -1) {
            // The queued state is applied before the switch so it takes effect this frame, then
            // cleared.
            setState(this.pendingState);
            this.pendingState = -1;
        }
        switch (this.state) {
            case 0:
                this.velX = 0;
                if (this.engaged) {
                    // The first engaged actor claims companion and turns on the boss bar; later
                    // ones leave both alone.
                    if (companion == null) {
                        companion = target;
                        GameCore.bossBarMode = 1;
                    }
                    if (--this.timer <= 0) {
                        this.attackPhase = pickFrame();
                        this.cache[4] = 0;
                        switch (this.attackPhase) {
                            case 0:
                                setState(2);
                                break;
                            case 1:
                                setState(17);
                                for (int i = 0; i < 3; i++) {
                                    createEffect(42, 28, 33, 102);
                                    cursor.flags |= 16;
                                    // The three drops land at about -24, 0 and +24 pixels from the
                                    // player, each nudged by randomInt(-2, 2).
                                    cursor.posX = GameCore.player.posX + (((i - 1) * 24) + GameCore.randomInt(-2, 2));
                                    cursor.posY = this.posY;
                                    cursor.targetId = this.stageId;
                                    GameCore.addActor(cursor);
                                    // cursor is cleared after each hand-off so the same actor is
                                    // not added twice.
                                    cursor = null;
                                }
                                break;
                            case 2:
                                this.alertTimer = 100;
                                this.chargeLevel = 100;
                                this.timer = 11;
                                setState(20);
                                break;
                            case 3:
                                // The teleport is only attempted when the slot selected by
                                // cache[3] holds an id; -1 marks an empty slot.
                                if (this.cache != null && this.cache[this.cache[3]] != -1) {
                                    setState(27);
                                    this.timer = 17;
                                    break;
                                }
                                break;
                        }
                    }
                } else {
                    this.facingLeft = GameCore.player.facingLeft;
                    break;
                }
                break;
            case 1:
                if (this.chargeLevel > 100) {
                    this.chargeLevel -= 10;
                    this.alertTimer = this.chargeLevel;
                }
                this.timer = GameCore.player.timer;
                if (this.timer <= 0) {
                    this.alertTimer = 100;
                    this.timer = 30;
                    this.chargeLevel = 100;
                    setState(0);
                    break;
                }
                break;
            case 2:
                this.velX = 0;
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                // Also proceeds when timer is exactly -8, without waiting for the animation to
                // end.
                if (!this.animating && this.timer != -8) {
                    break;
                }
                this.timer = 0;
                if (!this.aiActive) {
                    if (this.engaged && this.canAttack2) {
                        setState(4);
                    }
                    break;
                }
                this.timer = 0;
                setState(3);
                break;
            case 3:
                this.velX = 0;
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    // timer is zeroed when leaving state 2 and set to 1 when a hit lands. So a
                    // landed hit leads to state 11 and a miss leads to state 8.
                    if (this.timer > 0) {
                        setState(11);
                        break;
                    }
                    setState(8);
                    break;
                }
                // An attack box whose left and right edges are equal has no width, and counts as
                // no active hit this frame.
                if (this.attackBox[0] != this.attackBox[2] && rectsIntersect(GameCore.player.bounds, this.attackBox)) {
                    if (GameCore.player.state == 99 && isPlayerAhead()) {
                        GameCore.player.handleMessage(34, 0, 0, target);
                        break;
                    } else if (GameCore.player.state == 131) {
                        this.timer = 1;
                        GameCore.player.handleMessage(42, 5, 0, target);
                        break;
                    } else {
                        this.timer = 1;
                        int[] counts = this.cache;
                        // Counts landed hits. After three, kind 0 in attack phase 0 shows a marker
                        // above the player; see the check after the switch.
                        counts[5] = counts[5] + 1;
                        GameCore.player.handleMessage(4, 0, 0, target);
                        break;
                    }
                }
                break;
            case 4:
                // 5120 is 20 pixels a frame; the movement direction is opposite to facingLeft.
                this.velX = !this.facingLeft ? -5120 : 5120;
                if (this.engaged) {
                    if (this.aiActive) {
                        this.velX = 0;
                        setState(3);
                    }
                } else {
                    setState(0);
                }
                if (!this.canAttack2) {
                    setState(0);
                }
                break;
            case 5:
                this.child = null;
                GameCore.player.velX = 0;
                this.velX = 0;
                GameCore.setShake(0, true);
                if (this.health <= 0) {
                    GameCore.bossBarMode = 0;
                }
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    updateFacing();
                    this.facingLeft = !this.facingLeft;
                    this.velX = 0;
                    if (this.health > 0) {
                        this.timer--;
                        if (this.timer <= 0) {
                            setState(11);
                            break;
                        } else {
                            setState(10);
                            break;
                        }
                    } else {
                        setState(6);
                        break;
                    }
                }
                break;
            case 6:
                this.velX = 0;
                this.velY = 0;
                // The sound plays only on the first frame of the death sequence, and never for
                // kind 0.
                if (!(this.kind == 0 || this.frameIndex != 0 || this.frameSubIndex != 0)) {
                    GameCore.playEffect(25);
                }
                if (this.health <= 0) {
                    GameCore.bossBarMode = 0;
                }
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    if (companion == target) {
                        companion = null;
                    }
                    spawnEffect();
                    setState(7);
                    break;
                }
                break;
            case 7:
                GameCore.bossBarMode = 0;
                // Stage 164 ends in event 308 and releases the camera bounds and scrolling.
                if (this.stageId == 164) {
                    GameCore.nextEventId = 308;
                    GameCore.eventTriggered = true;
                    GameCore.startEvent(GameCore.getEvent(308));
                    clampToBounds = false;
                    GameCore.scrollSpeedX = 0;
                    GameCore.scrollSpeedY = 0;
                    break;
                }
                break;
            case 8:
                this.velX = 0;
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    this.timer = 25;
                    setState(9);
                    this.child = null;
                    if (this.kind == 0) {
                        // For kind 0 only, the marker appears 24 pixels above the top of this
                        // actor's bounds.
                        spawnChildAt(32, this.posX, this.bounds[1] - 24);
                        break;
                    }
                }
                break;
            case 9:
            case 10:
                this.velX = 0;
                this.timer--;
                if (this.timer <= 0) {
                    setState(11);
                    break;
                }
                break;
            case 11:
                this.child = null;
                this.velX = 0;
                this.comboCount = 0;
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    setState(16);
                    // Pick a spot beside the player that lies within (or near) the allowed range.
                    int cnt = 0;
                    boolean found = false;
                    while (!found) {
                        // comboCount is reused here as the destination X for state 16, 180 pixels
                        // to either side of the player. Example: with the player at 300 and a
                        // range of 100 to 400, 480 is rejected as too far past 400, while 120 is
                        // accepted.
                        this.comboCount = GameCore.player.posX + (GameCore.randomInt(0, 2) == 0 ? 180 : -180);
                        if (this.comboCount > this.itemId && this.comboCount < this.rangeMax) {
                            found = true;
                        } else if (this.comboCount < this.itemId && this.comboCount > this.itemId - 36) {
                            this.comboCount = this.itemId;
                            found = true;
                        } else if (this.comboCount > this.rangeMax && this.comboCount < this.rangeMax + 36) {
                            this.comboCount = this.rangeMax;
                            found = true;
                        } else if (cnt++ > 5000) {
                            if (this.posX > (this.itemId + this.rangeMax) / 2) {
                                this.comboCount = this.itemId;
                            } else {
                                this.comboCount = this.rangeMax;
                            }
                            found = true;
                        }
                    }
                    break;
                }
                break;
            case 12:
                this.velX = 0;
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    setState(0);
                    break;
                }
                break;
            case 13:
            case 14:
            case 15:
                this.child = null;
                this.velX = 0;
                // This state is held only while the player stays in states 124 to 126.
                if (GameCore.player.state != 124 && GameCore.player.state != 125 && GameCore.player.state != 126) {
                    setState(0);
                    break;
                }
                break;
            case 16:
                this.engaged = true;
                // Stops once the remaining gap is no larger than one frame's step, then snaps onto
                // the target so it does not overshoot back and forth. velX is in 1/256 pixel, so
                // 5120 is a 20-pixel step.
                if (Math.abs(this.posX - this.comboCount) - Math.abs(this.velX >> 8) > 0) {
                    if (this.posX >= this.comboCount) {
                        this.facingLeft = true;
                    } else {
                        this.facingLeft = false;
                    }
                    this.velX = this.facingLeft ? -5120 : 5120;
                    break;
                }
                this.velX = 0;
                this.posX = this.comboCount;
                setState(12);
                break;
            case 17:
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    setState(18);
                    this.timer = 30;
                    break;
                }
                break;
            case 18:
                this.timer--;
                if (this.timer <= 0) {
                    setState(0);
                    break;
                }
                break;
            case 19:
                this.velX = 0;
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    this.timer = 5;
                    setState(1);
                    break;
                }
                // Hits only when the player is within 12 pixels vertically.
                if (this.attackBox[0] != this.attackBox[2] && Math.abs(GameCore.player.posY - this.posY) < 12) {
                    GameCore.player.handleMessage(43, 0, 0, target);
                }
                break;
            case 20:
                this.child = null;
                // Charge grows by 4 per step up to 150 and drives alertTimer. On timeout
                // everything is locked at 150, including the sprite scale.
                if (this.chargeLevel < 150) {
                    this.chargeLevel += 4;
                    this.alertTimer = this.chargeLevel;
                }
                this.timer--;
                if (this.timer <= 0) {
                    this.alertTimer = 150;
                    this.alphaDefault = this.alertTimer;
                    this.chargeLevel = 150;
                    this.animator.scaleY = this.animator.scaleX = this.alertTimer;
                    setState(19);
                    break;
                }
                break;
            case 21:
                Actor chr;
                if (!(this.attackBox[0] == this.attackBox[2] || (chr = GameCore.findActor(this.targetId)) == null)) {
                    chr.posX = this.attackBox[0];
                    chr.posY = this.attackBox[1];
                    chr.alertTimer = GameCore.player.alphaDefault;
                    chr.timer = 18;
                    // Aims at the centre of the player's box and spreads the trip over timer/2
                    // frames, which is 9 for a timer of 18. A 90-pixel gap gives 10 pixels a
                    // frame, stored as 2560 after the shift by 8. Integer division drops the
                    // remainder, so the shot can stop a few pixels short.
                    chr.velX = ((((GameCore.player.bounds[0] + GameCore.player.bounds[2]) / 2) - chr.posX) / (chr.timer / 2)) << 8;
                    chr.velY = ((((GameCore.player.bounds[1] + GameCore.player.bounds[3]) / 2) - chr.posY) / (chr.timer / 2)) << 8;
                    chr.targetId = this.stageId;
                    chr.setState(23);
                    chr.comboCount = 0;
                }
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    this.velX = 0;
                    this.velY = 0;
                    this.timer = 20;
                    setState(22);
                    break;
                }
                break;
            case 22:
                this.actionPoints = 0;
                this.velX = 0;
                this.velY = 0;
                this.timer--;
                if (this.timer <= 0) {
                    // Each timeout fires another shot via state 21. Starting from comboCount 0,
                    // that gives three shots, and the fourth timeout moves on to state 29.
                    this.comboCount++;
                    if (this.comboCount > 3) {
                        this.comboCount = 0;
                        setState(29);
                        this.alertTimer = GameCore.player.alphaDefault;
                        this.cache[4] = 1;
                        break;
                    }
                    setState(21);
                    Actor chr2 = GameCore.findActor(this.targetId);
                    if (chr2 != null) {
                        chr2.alphaDefault = this.alphaDefault;
                        break;
                    }
                }
                break;
            // This runs on the projectile launched from state 21. It keeps a marker above the
            // player until timer reaches 9, then flies back toward the actor named by targetId.
            case 23:
                Actor chr3;
                this.timer--;
                if (this.timer > 9) {
                    spawnChildAt(32, GameCore.player.posX, GameCore.player.posY - 85);
                    this.child.posX = GameCore.player.posX;
                }
                // With 9 frames left, the velocity is set so that those frames cover the gap to
                // the centre of the owner's box.
                if (this.timer == 9) {
                    this.child = null;
                    Actor chr4 = GameCore.findActor(this.targetId);
                    if (chr4 != null) {
                        this.alertTimer = chr4.alphaDefault;
                        this.velX = ((((chr4.bounds[0] + chr4.bounds[2]) / 2) - this.posX) / this.timer) << 8;
                        this.velY = ((((chr4.bounds[1] + chr4.bounds[3]) / 2) - this.posY) / this.timer) << 8;
                    }
                } else if (this.timer == 0) {
                    setState(28);
                }
                // A touch while isSpecialState() and isPlayerAhead() both hold sends the shot back
                // at its owner within 4 frames. State 33 is used when the owner's distToPlayer is
                // below 20, otherwise state 32.
                if (rectsIntersect(GameCore.player.bounds, this.bounds) && isSpecialState() && isPlayerAhead()) {
                    this.child = null;
                    Actor chr5 = GameCore.findActor(this.targetId);
                    if (chr5.distToPlayer < 20) {
                        setState(33);
                    } else {
                        this.facingLeft = chr5.posX < this.posX;
                        setState(32);
                    }
                    this.alertTimer = chr5.alphaDefault;
                    this.timer = 4;
                    this.velX = ((((chr5.bounds[0] + chr5.bounds[2]) / 2) - this.posX) / this.timer) << 8;
                    this.velY = ((((chr5.bounds[1] + chr5.bounds[3]) / 2) - this.posY) / this.timer) << 8;
                    GameCore.playEffect(19);
                } else if (rectsIntersect(GameCore.player.bounds, this.bounds)) {
                    if (GameCore.player.state == 99) {
                        chr3 = GameCore.findActor(this.targetId);
                        GameCore.player.facingLeft = chr3.posX < GameCore.player.posX;
                        GameCore.player.handleMessage(34, 0, 0, target);
                        break;
                    } else if (this.comboCount == 0) {
                        this.comboCount = 1;
                        GameCore.player.handleMessage(4, 0, 0, target);
                        break;
                    }
                }
                break;
            case 27:
                this.actionPoints = 0;
                this.timer--;
                // At 12 the velocity covers a third of the gap per frame, so the three frames down
                // to 9 reach the target. At 9 the position is snapped exactly to absorb rounding.
                if (this.timer == 12) {
                    Actor chr6 = GameCore.findActor(this.cache[this.cache[3]]);
                    if (chr6 != null) {
                        this.alertTimer = chr6.alphaDefault;
                        this.velX = ((chr6.posX - this.posX) / 3) << 8;
                        this.velY = ((chr6.posY - this.posY) / 3) << 8;
                    }
                    break;
                }
                if (this.timer == 9) {
                    Actor chr7 = GameCore.findActor(this.cache[this.cache[3]]);
                    if (chr7 != null) {
                        this.posX = chr7.posX;
                        this.posY = chr7.posY;
                    }
                    this.velX = 0;
                    this.velY = 0;
                    // Adopts the target's alphaDefault as its own size and sprite scale.
                    this.maxHealthDefault = chr7.alphaDefault;
                    this.alphaDefault = this.maxHealthDefault;
                    this.animator.scaleY = this.alphaDefault;
                    this.animator.scaleX = this.alphaDefault;
                    this.alertTimer = 100;
                    break;
                }
                if (this.timer <= 0) {
                    this.timer = 5;
                    setState(22);
                    this.comboCount = 0;
                }
                break;
            case 29:
                this.actionPoints = 0;
                // Falls with an acceleration of 1536 per frame, with speed capped at 5120 (20
                // pixels a frame). Tiles with a value of 12 or more count as ground.
                this.accelY = 1536;
                if (this.velY > 5120) {
                    this.velY = 5120;
                }
                if (GameCore.getTile(this.posX / 24, this.posY / 24) >= 12) {
                    // Snap to the nearest tile boundary, one pixel above it.
                    this.posY /= 24;
                    this.posY *= 24;
                    this.posY += 12;
                    this.posY /= 24;
                    this.posY *= 24;
                    this.posY--;
                    // fixedY is kept equal to posY in 1/256 units so the snap is not undone on the
                    // next frame.
                    this.fixedY = this.posY << 8;
                    this.accelY = 0;
                    this.velY = 0;
                    if (this.health > 0) {
                        this.actionPoints = 65;
                        setState(30);
                        break;
                    } else {
                        setState(6);
                        break;
                    }
                }
                break;
            case 30:
                GameCore.setShake(5, true);
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    GameCore.setShake(0, true);
                    int[] slots = this.cache;
                    int next = slots[3] + 1;
                    slots[3] = next;
                    // Advances to the next of the three target slots, wrapping 2 back to 0.
                    slots[3] = next % 3;
                    setState(0);
                    break;
                }
                break;
            case 31:
                this.actionPoints = 65;
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    setState(29);
                    this.alertTimer = GameCore.player.alphaDefault;
                    break;
                }
                break;
            case 32:
            case 33:
                this.timer--;
                if (this.timer <= 0) {
                    Actor chr8 = GameCore.findActor(this.targetId);
                    if (chr8 != null) {
                        chr8.setState(31);
                        // Reflected-shot damage is three times the actionTable value for the
                        // current difficulty, which is 180 for every entry of 60.
                        chr8.health -= GameActor.actionTable[GameCore.difficultyIndex] * 3;
                        GameCore.playSound(24, false);
                        chr8.cache[4] = 1;
                    }
                    setState(28);
                    break;
                }
                break;
            case 34:
                this.comboCount = -1;
                GameCore.setShake(0, true);
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    setState(35);
                    this.timer = 15;
                    break;
                }
                break;
            case 35:
                if (this.health <= 0) {
                    GameCore.bossBarMode = 0;
                    if (companion == this) {
                        companion = null;
                    }
                    setState(7);
                } else {
                    this.timer--;
                    if (this.timer <= 0) {
                        setState(36);
                        break;
                    }
                }
                break;
            case 36:
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    setState(0);
                    break;
                }
                break;
        }
        // The marker above the player appears during states 2 to 4 only for kind 0, in attack
        // phase 0, after three landed hits, and not while the player is in state 99.
        if (this.engaged && (this.state == 3 || this.state == 4 || this.state == 2)) {
            if (GameCore.player.state == 99 || this.kind != 0 || this.attackPhase != 0 || this.cache[5] < 3) {
                this.child = null;
            } else {
                spawnChildAt(0, GameCore.player.posX, GameCore.player.posY - 85);
                this.child.posX = GameCore.player.posX;
            }
        }
        updateCombat(GameActor.actionTable[GameCore.difficultyIndex], target);
    }

    /**
     * Only state 5 has its own logic here; any other state except 0 falls back to 0.
     */
    private void updateRetreat(Actor target) {
        updatePhysics();
        switch (this.state) {
            case 0:
                this.velX = 0;
                break;
            case 5:
                this.child = null;
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    updateFacing();
                    this.facingLeft = !this.facingLeft;
                    this.velX = 0;
                    setState(0);
                    // Health of exactly 0 takes the recovery path to state 10; only negative
                    // health leads to state 6.
                    if (this.health < 0) {
                        this.pendingState = 6;
                        break;
                    } else {
                        this.pendingState = 10;
                        break;
                    }
                }
                break;
            default:
                setState(0);
                break;
        }
        int frameDelay = GameActor.actionTable[GameCore.difficultyIndex];
        updateCombat(frameDelay, target);
    }

}
