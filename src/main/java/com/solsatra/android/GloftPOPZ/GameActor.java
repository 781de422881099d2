package com.solsatra.android.GloftPOPZ;
import java.io.IOException;

/**
 * Shared game-wide state lives in the static fields and per-actor state in the instance fields.
 * Positions are in pixels; velocities are in 1/256 pixel, as are fixedX and fixedY.
 */
public class GameActor {
    public static CanvasGraphics graphics;
    public static boolean autoMoveActive = false;
    public static int hitDamage;
    public static GameActor companion = null;
    public static GameActor cursor;
    static int lastOffsetX;
    static int frameCounter;
    /**
     * A negative value makes advanceSequence cancel pendingState instead of advancing.
     */
    private static int sequenceIndex = 0;
    public static boolean frozen;
    private static int spawnCooldownTimer;
    private static int auxSlotB;
    private static int auxSlotC;
    public static int cooldown;
    protected static int savedY = 0;
    private static int scrollX;
    private static boolean airborne;
    static boolean grounded = false;
    private static boolean actionLocked = false;
    private static boolean climbing;
    private static boolean canMove = false;
    protected static boolean canMoveLeft;
    protected static boolean autoScroll;
    protected static boolean blockedFlag;
    protected static boolean canAttack;
    protected static boolean canDefend;
    private static int comboStep = 0;
    private static boolean pendingFlip;
    private static boolean waitingForTurn;
    protected static boolean isSwitching;
    private static boolean attackDone;
    private static int aboveTileStatic;
    private static int auxTileB;
    private static int auxTileC;
    private static int auxTileD;
    private static int auxTileE;
    public static int destX;
    public static int destY;
    public static int coinCount = 0;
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
    private static int deathTimer = 0;
    public GameActor attachedEntity;
    public static int renderScale;
    public static int difficulty;
    private static boolean isBossFight;
    public static int stageIndex;
    static int stageCounter;
    static GameActor pendingEntity;
    static GameActor nearbyEnemy;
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
    // First half: states that may chain; second half: key masks that trigger the next state.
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
    /**
     * Vertical aim, -44 to 44 in steps of 2, quantized into the five aim
     * stances 46-50
     */
    static int aimOffset = 0;
    /** Launch origin of the projectile (world px) */
    static int projectileX = 0;
    static int projectileY = 0;
    static int endX = 0;
    static int endY = 0;
    /** Actor carried in states 57-60 */
    static GameActor grabbedEntity = null;
    static int[] hitBox = null;
    /** Projectile launched from the aim stance */
    static GameActor projectile = null;
    /** Launch state saved when the projectile is fired */
    private static int launchX = 0;
    private static int launchY = 0;
    private static int launchAim = 0;
    static int moveCounter = 0;
    /** Launch offsets (x, y) for the five aim stances 46-50 */
    private static int[] aimOffsets = new int[]{20, -37, 20, -43, 20, -49, 20, -54, 20, -57};
    static GameActor[] entityPool = null;
    private static BitmapFont entitySprite = null;
    public static final int[] walkSpeeds = new int[]{700, 700, 700};
    public static final int[] runSpeeds = new int[]{2000, 2000, 2000};
    public static final int[] fleeSpeeds = new int[]{2800, 2800, 2800};
    public static final int[] attackCooldowns = new int[]{1800, 3000, 4000};
    public static final int[] damageByLevel = new int[]{120, 120, 120};
    public static final int[] frameDelays = new int[]{1000, 1000, 1000};
    /**
     * Indexed by GameCore.selectedSlot, so that index must stay within 0 to 2.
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
    static GameActor[] effectPool = new GameActor[5];
    public static int activeEffect = -1;
    protected static short[] tileData = null;
    public static final int[] actionIndexMap = new int[]{0, 2, 2, -1, 5, -1, 6, 7, -1, 8, -1, -1, 9, 10, 6, 11, 12, 13, 14, -1, -2, 15, -1, -1, -1, -1, -1, 16, -1, 17, 3, 18, -1, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, -1, -1, 31, 32, 33, 34, 35, -2, 36, 38, 39, 40, 41, -1, -2, 42, 43, -1, -1, -1, 44, 45, 41, 46, -2, -1, -1, 47, -1, 48, -1, 50, -1, -1, 51, -1, 1};
    public int fixedX;
    public int fixedY;
    public int layer;
    public int flags;
    /** Frame position within the current animation sequence. */
    public int frameIndex;
    /** Sub-frame timer — tracks sub-steps between animation frames. */
    public int frameSubIndex;
    private int comboWindow;
    // collision box [left,top,right,bottom]
    public int[] bounds; // body box
    public int[] attackBox; // attack box
    // secondary collision box
    public int[] altBounds; // extended box
    public boolean boundsStale;
    public boolean animationDone;
    // Display
    public BitmapFont animator;
    public GameActor child;   // linked child (companion/cloth/effect)
    public int attackPhase;
    public int kind;           // entity subtype / variant
    public int targetId;
    protected int phase;
    protected int[] cache;
    // Entity type, behavior
    public int alertTimer;
    public int turnSpeed;
    public GameActor parent;
    private int centerX;
    private int centerY;
    private int headTile;
    private int tileBelowHead;
    private int feetTile;
    private int currentTile;
    public GameActor target;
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
    // Combat
    public int health;
    public int collected;
    public int timer;
    public boolean isAirborne;
    public int animOffset;
    // State machine and AI
    public int itemId;
    public int rangeMax;
    public int comboCount;
    public int chargeLevel;
    private int tileBelowGround;
    private int leftSideTile;
    private int rightSideTile;
    private int groundLeftTile;
    private int groundRightTile;
    private int midLeftTile;
    private int midRightTile;
    private int topLeftTile;
    private int topRightTile;
    private int bottomLeftTile;
    private int bottomRightTile;
    private int prevGroundTile;
    private int leftWallHeight;
    private int rightWallHeight;
    public boolean onGround;
    private boolean hitCeiling;
    private boolean wallOnLeft;
    private boolean wallOnRight;
    private boolean onLevelGround;
    private boolean adjustY;
    private boolean hitWall;
    private boolean aiActive;
    boolean engaged;
    private boolean canAttack2;
    private boolean canTurn;
    /** Horizontal gap between this actor's box and the player's box. */
    int distToPlayer;
    int actionPoints;
    int aggression;
    int attackRange;
    protected int attackCharge = 0;
    private int maxSpeedLeft = 2048;
    private int maxSpeedRight = 2048;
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
    protected GameActor anchor = null;
    protected int idleFrames2 = 5;
    protected int attackFrames = 10;
    boolean isMoving = false;
    public int attackRange2 = 10;
    public int attackSpeed = 1;
    GameActor lastTarget = null;
    GameActor homeTarget = null;
    GameActor leaderEntity = null;
    GameActor followTarget = null;
    int lastAttacker = -1;
    GameActor blockTarget = null;
    protected int[] statBuffer = new int[5];
    boolean inUse;
    boolean hasChild;
    int animChange;
    int markerX;
    int markerY;
    protected int spawnState;
    protected int lastState;
    protected int holdTimer;

    // Members that only GameCore names (level loading, HUD, camera, cutscene tracks).
    /** Checkpoint in memory: 0-1 non-zero once saved, 2-7 x, y, depth, 8-9 facing, 10-15 stats, 16-17 ranks. */
    static byte[] checkpointData = new byte[18];
    /** Level objectives, counted by the constructor (type 12); the results divide scores[3] by it. */
    static int objectiveCount;
    static int idCounter;
    static GameActor cachedActor;
    static GameActor[] linkedActors;
    static GameActor pickupTarget;
    static GameActor current;
    /** Frame shared by the markers along the aim line. */
    static int animFrame;
    static int messageTimer;
    static boolean followEnemy;
    static boolean titleVisible;
    static boolean touchButtonsShown;
    static boolean cameraLocked;
    static boolean grabbing;
    static boolean triggerActive;
    static int triggerStep;
    static int triggerTimer;
    static int triggerX;
    static int triggerY;
    static int selectedIndex;
    static int inputTimer;
    static GameActor bonusTarget;
    static int bonusTimer;
    static int bonusCount;
    static int bonusLevel;
    static boolean bonusReady;
    static boolean bonusFlag;
    static boolean lockFlag;
    static int lockA;
    static int lockB;
    static int lockC;
    static int lockD;
    static boolean pendingReset;
    /** Health-bar maxima by selectedSlot (A, B: kind2 34 kind 0/1; D: kind2 72) and by level type (C: type 4, other). */
    static int[] barMaxA = {100, 100, 100};
    static int[] barMaxB = {100, 100, 100};
    static int[] barMaxC = {100, 100};
    static int[] barMaxD = {100, 100, 100};
    /** Save slot of a level actor (loadLevel); -98 for one added at run time. */
    int listIndex;
    int lifeState;
    int moveDir;
    int stackCount;
    int width;
    int tracking;
    int mode;
    int anchorMode;
    int zoneType;
    int[] camLimits;
    boolean active;
    boolean linked;
    int bonusHp;
    int heldKeys;
    int pressedKeys;
    int releasedKeys;
    int lastKeys;
    int progress;
    int progressMax;
    int lifetime;

    /**
     * Only the idle, hit and death states are kept here; any other state drops back to 0.
     */
    private void updateAction(GameActor target) {
        int frameDelay = GameActor.actionTable[GameCore.selectedSlot];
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
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    updateFacing();
                    this.facingLeft = !this.facingLeft;
                    this.velX = 0;
                    setState(0);
                    if (this.health <= 0) {
                        int pick = GameCore.random(0, 3);
                        // Picks a death state: kind 1 gets even states from 70, other kinds odd
                        // states from 69, stepping by 2 with the random pick.
                        this.pendingState = (this.kind == 1 ? 70 : 69) + (pick << 1);
                        // Setting health to -1000 makes this block run only once, so the kill is
                        // registered a single time even if the death animation ends again.
                        if (this.health > -1000) {
                            GameCore.countKill(0);
                            this.health = -1000;
                        }
                        GameCore.playSound(25, false);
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
    private void updateSweep(GameActor target) {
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
    private void updateBehavior(GameActor target) {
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
                                    cursor.posX = GameCore.player.posX + (((i - 1) * 24) + GameCore.random(-2, 2));
                                    cursor.posY = this.posY;
                                    cursor.targetId = this.stageId;
                                    GameCore.addEntity(cursor);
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
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                // Also proceeds when timer is exactly -8, without waiting for the animation to
                // end.
                if (!this.animationDone && this.timer != -8) {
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
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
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
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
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
                    GameCore.playSound(25, false);
                }
                if (this.health <= 0) {
                    GameCore.bossBarMode = 0;
                }
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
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
                    GameCore.lastTileIndex = 308;
                    GameCore.cinematic = true;
                    GameCore.resetState(GameCore.indexOfKey(308));
                    clampToBounds = false;
                    GameCore.scrollSpeedX = 0;
                    GameCore.scrollSpeedY = 0;
                    break;
                }
                break;
            case 8:
                this.velX = 0;
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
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
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    setState(16);
                    // Pick a spot beside the player that lies within (or near) the allowed range.
                    int cnt = 0;
                    boolean found = false;
                    while (!found) {
                        // comboCount is reused here as the destination X for state 16, 180 pixels
                        // to either side of the player. Example: with the player at 300 and a
                        // range of 100 to 400, 480 is rejected as too far past 400, while 120 is
                        // accepted.
                        this.comboCount = GameCore.player.posX + (GameCore.random(0, 2) == 0 ? 180 : -180);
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
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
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
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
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
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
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
                GameActor chr;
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
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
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
                    GameActor chr2 = GameCore.findActor(this.targetId);
                    if (chr2 != null) {
                        chr2.alphaDefault = this.alphaDefault;
                        break;
                    }
                }
                break;
            // This runs on the projectile launched from state 21. It keeps a marker above the
            // player until timer reaches 9, then flies back toward the actor named by targetId.
            case 23:
                GameActor chr3;
                this.timer--;
                if (this.timer > 9) {
                    spawnChildAt(32, GameCore.player.posX, GameCore.player.posY - 85);
                    this.child.posX = GameCore.player.posX;
                }
                // With 9 frames left, the velocity is set so that those frames cover the gap to
                // the centre of the owner's box.
                if (this.timer == 9) {
                    this.child = null;
                    GameActor chr4 = GameCore.findActor(this.targetId);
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
                    GameActor chr5 = GameCore.findActor(this.targetId);
                    if (chr5 == null) {
                        break;
                    }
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
                    GameCore.playSound(19, false);
                } else if (rectsIntersect(GameCore.player.bounds, this.bounds)) {
                    if (GameCore.player.state == 99) {
                        chr3 = GameCore.findActor(this.targetId);
                        if (chr3 != null) {
                            GameCore.player.facingLeft = chr3.posX < GameCore.player.posX;
                        }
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
                    GameActor chr6 = GameCore.findActor(this.cache[this.cache[3]]);
                    if (chr6 != null) {
                        this.alertTimer = chr6.alphaDefault;
                        this.velX = ((chr6.posX - this.posX) / 3) << 8;
                        this.velY = ((chr6.posY - this.posY) / 3) << 8;
                    }
                    break;
                }
                if (this.timer == 9) {
                    GameActor chr7 = GameCore.findActor(this.cache[this.cache[3]]);
                    if (chr7 != null) {
                        this.posX = chr7.posX;
                        this.posY = chr7.posY;
                        // Adopts the target's alphaDefault as its own size and sprite scale.
                        this.maxHealthDefault = chr7.alphaDefault;
                        this.alphaDefault = this.maxHealthDefault;
                        this.animator.scaleY = this.alphaDefault;
                        this.animator.scaleX = this.alphaDefault;
                    }
                    this.velX = 0;
                    this.velY = 0;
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
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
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
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    setState(29);
                    this.alertTimer = GameCore.player.alphaDefault;
                    break;
                }
                break;
            case 32:
            case 33:
                this.timer--;
                if (this.timer <= 0) {
                    GameActor chr8 = GameCore.findActor(this.targetId);
                    if (chr8 != null) {
                        chr8.setState(31);
                        // Reflected-shot damage is three times the actionTable value for the
                        // current difficulty, which is 180 for every entry of 60.
                        chr8.health -= GameActor.actionTable[GameCore.selectedSlot] * 3;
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
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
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
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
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
        updateCombat(GameActor.actionTable[GameCore.selectedSlot], target);
    }

    /**
     * Only state 5 has its own logic here; any other state except 0 falls back to 0.
     */
    private void updateRetreat(GameActor target) {
        updatePhysics();
        switch (this.state) {
            case 0:
                this.velX = 0;
                break;
            case 5:
                this.child = null;
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    updateFacing();
                    this.facingLeft = !this.facingLeft;
                    this.velX = 0;
                    setState(0);
                    // Health of 0 or less leads to state 6; otherwise the recovery path to state
                    // 10 is taken.
                    if (this.health <= 0) {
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
        int frameDelay = GameActor.actionTable[GameCore.selectedSlot];
        updateCombat(frameDelay, target);
    }

    public int maxHealth = 100;
    public int rangeMin;

    private void runBehavior(GameActor other) {
        GameActor partner; // Target entity for interaction

        // Kind 0 is inert. Reaching the end of the walk range in state 1 turns an actor into kind
        // 0 for good.
        if (this.kind == 0) {
            return;
        }

        if (this.kind == 1 || this.kind == 2 || this.kind == 3) {
            // Kinds 1 to 3 act only while visible. Kinds 1 and 3 keep acting off screen once flag
            // 16 is set, which happens in state 13, and for kind 3 also in states 1 and 11.
            // Returning here skips physics and the whole state machine.
            if (updateVisibility() || ((this.kind == 1 || this.kind == 3) && (this.flags & 0x10) != 0)) {
                GameCore.targetActor = other;
            } else {
                return;
            }
        }

        // Damage from the player's attack box, outside alt mode
        if (this.kind == 1 && !altMode && updateVisibility()) {
            GameCore.enemy.setState(42);
            if (this.state == 13) {
                this.flags |= 16;
            }
            // Damage applies on every tick the boxes overlap. With damageByLevel 300, a combo hit
            // removes 15 and a normal hit removes 3. Because of integer division, a normal hit
            // does nothing when damageByLevel is below 100.
            if (rectsIntersect(this.bounds, GameCore.player.attackBox)) {
                // Handle combo or normal damage
                if (this.state == 17 && this.facingLeft == !GameCore.player.facingLeft) {
                    this.comboCount++;
                    // Setting timer to chargeLevel makes state 17 end on its next tick.
                    this.timer = this.chargeLevel;
                    this.health -= ((damageByLevel[GameCore.selectedSlot] * 5) / 100);
                } else {
                    this.health -= (damageByLevel[GameCore.selectedSlot] / 100);
                }
                spawnHitEffects();

                if (this.health <= 0) {
                    setState(10);
                    this.velX = 0;
                    GameCore.lockState = 0;
                }
            }
        }

        if (altMode) {
            partner = GameCore.enemy;
        } else {
            partner = GameCore.player;
        }
        this.attackRange = altMode ? 100 : 10;
        this.actionPoints = altMode ? -1 : 60;

        updatePhysics();

        // A queued state is applied after physics and before this tick's state logic, then
        // cleared.
        if (this.pendingState != -1) {
            setState(this.pendingState);
            this.pendingState = -1;
        }

        switch (this.state) {
            case 0: // Idle
                this.velX = 0;
                if (this.engaged) {
                    if (this.kind == 1) {
                        // The first engaged kind 1 actor claims companion and sets lockState to 1;
                        // lockState returns to 0 on defeat.
                        if (companion == null) {
                            companion = other;
                            GameCore.lockState = 1;
                        }
                        if (!this.aiActive) {
                            if (this.engaged && this.canAttack2) {
                                setState(1);
                            }
                        } else if (!altMode && this.distToPlayer < 70) {
                            if (this.comboCount < 2) {
                                setState(13);
                            } else {
                                setState(14);
                            }
                        } else {
                            setState(3);
                        }
                    } else if (this.kind == 2 || this.kind == 3) {
                        setState(1);
                    }
                }
                break;

            case 1: // Walking
                if (this.kind == 3) {
                    this.flags |= 16;
                    // Speeds are whole units times 256, matching the 8-bit fixed point of fixedY.
                    // Here facingLeft gives a positive velX.
                    this.velX = this.facingLeft ? (256 * 7) : (-256 * 7);
                } else {
                    this.velX = this.facingLeft ? (256 * 5) : (-256 * 5);
                }

                if (this.kind == 1) {
                    if (this.engaged) {
                        if (this.aiActive) {
                            this.velX = 0;
                            if (!altMode && this.distToPlayer < 70) {
                                if (this.comboCount < 2) {
                                    setState(13);
                                } else {
                                    setState(14);
                                }
                            } else {
                                setState(3);
                            }
                        }
                    } else {
                        setState(0);
                    }
                } else if (this.kind == 2 || this.kind == 3) {
                    // Push the overlapping partner out of the way
                    if (rectsIntersect(this.bounds, partner.bounds)) {
                        // Moves the overlapping partner relative to this actor's left or right
                        // edge, depending on which side of it the partner stands.
                        if (this.posX >= partner.posX) {
                            partner.posX = this.bounds[0] + (partner.bounds[0] - partner.posX);
                        } else if (this.posX <= partner.posX) {
                            partner.posX = this.bounds[2] + (partner.bounds[2] - partner.posX);
                        }
                    }
                    // Stop at the end of the range
                    if ((!this.facingLeft && this.posX <= this.rangeMin) || (this.facingLeft && this.posX >= this.rangeMax)) {
                        this.velX = 0;
                        this.kind = 0;
                        setState(0);
                    }
                }
                break;

            case 3: // Cursor attack
                this.velX = 0;
                // Runs once per animation, on the first subframe of frame 4. cursor is handed to
                // GameCore and then cleared, so a new cursor must exist before this frame comes
                // round again.
                if (this.frameIndex == 4 && this.frameSubIndex == 0) {
                    createEffect(72, 47, 4, this.spriteId);
                    cursor.posX += (this.facingLeft ? 50 : (-50));
                    cursor.posY -= 72;
                    // Horizontal speed in 8-bit fixed point that covers the gap in 6 ticks. A gap
                    // of 120 gives 5120, i.e. 20 per tick. The launched cursor reads it back as
                    // velX in state 4.
                    cursor.rangeMin = ((partner.posX - this.posX) << 8) / 6;
                    if (this.state == 3) {
                        cursor.rangeMax = 0;
                    } else {
                        cursor.rangeMax = ((((partner.bounds[1] + partner.bounds[3]) / 2) - this.posY) << 8) / 6;
                    }

                    cursor.facingLeft = partner.posX >= this.posX;
                    cursor.flags |= 16;
                    cursor.kind = -1;
                    cursor.maxHealth = cursor.alpha = this.maxHealth;
                    GameCore.addEntity(cursor);
                    cursor = null;
                }
                // When the animation has finished, frameIndex is pinned to the last frame of the
                // sequence so it does not wrap before the state changes. The same pattern is used
                // throughout.
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    setState(0);
                }
                break;

            case 4: // Moving with the speed held in rangeMin / rangeMax
                this.velX = this.rangeMin;
                this.velY = this.rangeMax;

                if (rectsIntersect(this.bounds, GameCore.player.attackBox)) {
                    this.velY = 0;
                    this.velX = 0;
                    setState(5);
                } else if (rectsIntersect(this.bounds, partner.bounds)) {
                    this.facingLeft = this.velX >= 0;
                    this.velY = 0;
                    this.velX = 0;
                    setState(5);
                    if (altMode) {
                        partner.handleMessage(42, 25, 0, other);
                        GameCore.sfx = 33;
                        altMode = false;
                        GameCore.enemy.spriteId = 100;
                        GameCore.player.spriteId = 101;
                        GameCore.enemy.setState(42);
                    } else if (!(GameCore.player.state == 99 && GameCore.player.facingLeft == this.facingLeft)) {
                        partner.handleMessage(42, 5, 0, other);
                    }
                } else if (this.posX - GameCore.cameraX > 480 || this.posX - GameCore.cameraX < 0 || this.posY - GameCore.cameraY > 320 || this.posY - GameCore.cameraY < 0) {
                    GameCore.removeEntity(other);
                }
                break;

            case 5:
            case 12:
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    GameCore.removeEntity(other);
                }
                break;

            case 7: // Attack Prep
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    setState(0);
                }
                break;

            case 10: // Defeated
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    spawnEffect();
                    // Leave alt mode
                    if (altMode) {
                        GameCore.sfx = 33;
                        altMode = false;
                        GameCore.enemy.spriteId = 100;
                        GameCore.player.spriteId = 101;
                        GameCore.player.setState(154);
                        GameCore.enemy.setState(42);
                    }
                    setState(12);
                    GameCore.lockState = 0;
                }
                break;

            case 11: // Turn around
                if (this.kind == 3) {
                    this.flags |= 16;
                }
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    if (this.kind == 1) {
                        setState(0);
                        // Leave alt mode
                        if (altMode) {
                            GameCore.sfx = 33;
                            altMode = false;
                            GameCore.enemy.spriteId = 100;
                            GameCore.player.spriteId = 101;
                            GameCore.player.setState(154);
                            GameCore.enemy.setState(42);
                        }
                    } else {
                        setState(1);
                    }
                }
                break;

            case 13: // Special attack 1
            case 14: // Special attack 2
                // The animation cycles in groups of 14 frames. The event sounds and the hit lands
                // only on frame 4 of each cycle, while the push runs from frame 4 onward.
                if (this.frameIndex % 14 == 4) {
                    GameCore.playSound(10, false);
                }
                if (this.frameIndex % 14 >= 4) {
                    // Push the player away
                    if (this.facingLeft && GameCore.player.posX > this.posX && GameCore.player.posX < this.posX + 140) {
                        GameCore.player.posX += 7;
                    } else if (!this.facingLeft && GameCore.player.posX < this.posX && GameCore.player.posX > this.posX - 140) {
                        GameCore.player.posX -= 7;
                    }
                }
                if (rectsIntersect(this.attackBox, partner.bounds) && this.frameIndex % 14 == 4) {
                    if (!(GameCore.player.state == 99 && GameCore.player.facingLeft == this.facingLeft)) {
                        partner.handleMessage(4, 10, 0, other);
                    }
                }
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    setState(16);
                }
                break;

            case 16: // Special Attack Charge
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    spawnChildAt(2, this.posX, this.posY - 150);
                    setState(17);
                    this.timer = 0;
                    // Fewer than two combos give a 70-tick window. Otherwise the window doubles to
                    // 140 and the combo count resets.
                    if (this.comboCount < 2) {
                        this.chargeLevel = 70;
                    } else {
                        this.comboCount = 0;
                        this.chargeLevel = 140;
                    }
                }
                break;

            case 17: // Special Attack Execution
                this.timer++;
                if (GameCore.player.state == 193) {
                    if (this.child == null || (this.child.kind2 == 7 && this.child.state != 5)) {
                        this.child = null;
                        spawnChildAt(5, this.posX, this.posY - 180);
                    }
                    // Holding these keys while the player is in state 193 starts the carry at 3
                    // units per tick.
                    if (GameCore.hasAccumFlag(0x10020)) {
                        setState(18);
                        this.velX = this.facingLeft ? (256 * 3) : (-256 * 3);
                        break;
                    }
                }
                if (this.timer >= this.chargeLevel) {
                    this.velX = 0;
                    setState(0);
                    if (GameCore.player.state == 193) {
                        GameCore.player.setState(101);
                    }
                    this.child = null;
                }
                break;

            case 18: // Carrying the player
                GameCore.player.posX = this.posX + (GameCore.player.facingLeft ? 30 : -30);
                if (this.child != null) {
                    this.child.posX = this.posX;
                }
                // The carry continues until the animation ends, the actor comes within 10 pixels
                // of minX or maxX, or isPaused is set.
                if (!isPaused && this.posX >= minX + 10 && this.posX <= maxX - 10) {
                    if (this.animationDone) {
                        this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                    }
                    if (!this.animationDone) {
                        break;
                    }
                }
                this.velX = 0;
                // isPaused is cleared at the end of every kind 1 tick, so it only takes effect
                // here if set within the same tick.
                if (isPaused) {
                    // Enter alt mode
                    GameCore.sfx = 33;
                    // Alt mode swaps sprite ids 100 and 101 between rival and player. Every exit
                    // path swaps them back and must stay in step with this.
                    altMode = true;
                    GameCore.enemy.health = 150;
                    savedY = GameCore.enemy.posY;
                    attackPending = false;
                    GameCore.buttonSprite1.setState(14);
                    GameCore.enemy.setState(42);
                    GameCore.enemy.spriteId = 101;
                    GameCore.player.spriteId = 100;
                    setState(19);
                    this.child = null;
                    this.timer = 0;
                    break;
                }
                setState(17);
                break;

            case 19: // Alt mode
                this.timer++;
                // After 210 ticks the target turns around; state 11 for kind 1 then leaves alt
                // mode.
                if (this.timer > 210) {
                    GameCore.targetActor.setState(11);
                    this.timer = 0;
                    GameCore.player.setState(101);
                }
                break;
        }

        if (this.kind == 1) {
            isPaused = false;
        }
    }

    /**
     * State machine for actors driven by updateInteraction. Physics is skipped in state 19, and
     * most finished animations lead to a random next state.
     */
    private void updateInteraction(GameActor other) {
        if (this.state != 19) {
            updatePhysics();
        }

        // Applies only on stage 340 and while not paused. A living actor within 160 pixels
        // horizontally and 50 vertically of the player makes the player spawn child 5; this
        // actor's death releases it.
        if (this.stageId == 340 && GameCore.pauseState == 0) {
            if (this.health > 0 && Math.abs(this.posX - GameCore.player.posX) < 160 && Math.abs(this.posY - GameCore.player.posY) < 50) {
                GameCore.player.spawnChildAt(5, (GameCore.player.bounds[0] + GameCore.player.bounds[2]) / 2, GameCore.player.posY - 80);
            }
            if (this.health <= 0) {
                GameCore.player.releaseChild();
            }
            // The player's child follows the player only while this actor is in view
            if (GameCore.player.child != null && GameCore.player.child.kind2 == 7 && GameCore.player.child.state == 5) {
                if (rectsIntersect(GameCore.counters, this.altBounds)) {
                    GameCore.player.child.posX = (GameCore.player.bounds[0] + GameCore.player.bounds[2]) / 2;
                } else {
                    // Out of view, the child is parked 100 pixels left of the camera.
                    GameCore.player.child.posX = GameCore.cameraX - 100;
                }
            }
        }

        switch (this.state) {
            // Falls through into the walking states.
            case 0: // Idle: transition to engaged or walking

            case 1: // Walking
            case 2:
            case 3:
                this.velX = 0;
                if (this.comboCount == 0 && this.engaged) {
                    if (this.aiActive) {
                        setState(7);
                    } else if (this.canAttack2) {
                        setState(6);
                    }
                }
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    // Starting an attack from these states requires comboCount 0, so clearing it
                    // here re-arms them.
                    this.comboCount = 0;
                    int nextState = GameCore.random(0, 4);
                    setState(nextState);
                }
                break;

            case 4: // Running Forward
                // Runs at 15 units per tick only when the player is in a group-one state, faces
                // the same way and is 300 to 479 pixels away. Closer than 300, it stops and moves
                // on to attack.
                if (!isGroupOne(GameCore.player.state) || this.distToPlayer >= 480 || this.facingLeft != GameCore.player.facingLeft) {
                    this.velX = 0;
                } else if (this.distToPlayer < 300) {
                    this.velX = 0;
                    if (this.animationDone) {
                        this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                    }
                    if (this.animationDone) {
                        setState(5);
                    }
                } else {
                    this.velX = this.facingLeft ? (256 * 15) : (-256 * 15);
                }
                break;

            case 5: // Attack
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    setState(6);
                }
                break;

            case 6: // Move towards player for attack setup
                this.velX = this.facingLeft ? (256 * 10) : (-256 * 10);
                if (this.engaged) {
                    if (this.aiActive) {
                        setState(7);
                    }
                } else {
                    setState(0);
                }
                if (!this.canAttack2) {
                    setState(0);
                }
                break;

            case 7: // Alternative attack or idle animation
                this.velX = 0;
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.timer = GameCore.random(5, 15);
                    setState(8);
                }
                break;

            case 8: // Waiting before retry
                this.velX = 0;
                if (--this.timer <= 0) {
                    setState(9);
                }
                break;

            case 9: // Additional attack
                this.velX = 0;
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.timer = 10; // Cooldown before re-engaging
                    setState(10);
                } else if (this.attackBox[0] != this.attackBox[2] && rectsIntersect(GameCore.player.bounds, this.attackBox)) {
                    // A player in state 99 with this actor ahead receives message 34 instead of
                    // hit message 4.
                    if (GameCore.player.state == 99 && isPlayerAhead()) {
                        GameCore.player.handleMessage(34, 0, 0, other);
                    } else {
                        GameCore.player.handleMessage(4, 0, 0, other);
                    }
                }
                break;

            case 10: // Cooldown and re-engage
                this.velX = 0;
                if (--this.timer <= 0) {
                    if (!this.aiActive) {
                        if (this.engaged && this.canAttack2) {
                            setState(6);
                        }
                    } else {
                        setState(7);
                    }
                }
                break;

            case 11: // Turn direction
                // Drifts 1 unit per tick while turning unless canTurn is false. Once turned,
                // health decides between cooldown (10) and death (12).
                this.velX = this.facingLeft ? -256 : 256;
                if (!this.canTurn) {
                    this.velX = 0;
                }
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    updateFacing();
                    this.facingLeft = !this.facingLeft;
                    this.velX = 0;
                    if (this.health > 0) {
                        setState(10);
                    } else {
                        setState(12);
                    }
                }
                break;

            case 12: // Death
                this.velX = 0;
                this.velY = 0;
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    // Releasing companion lets another kind 1 actor claim it from its idle state
                    // in runBehavior.
                    if (companion == other) {
                        companion = null;
                    }
                    spawnEffect();
                    setState(15);
                    if (isFinalPhase()) {
                        spawnEntity();
                    }
                }
                break;

            case 15: // Despawned / Cleanup
                if (companion == other) {
                    companion = null;
                }
                this.health = 0;
                // -17 clears only bit 16, so the actor stops acting off screen.
                this.flags &= -17;
                break;

            case 17: // Falling until solid ground
                // A tile value of 12 or more counts as solid ground.
                if (GameCore.getTile(this.posX / 24, this.posY / 24) >= 12) {
                    // Snaps the actor to one pixel above the tile row: posY 250 becomes 240, then
                    // (252 / 24) * 24 - 1 = 239. fixedY is reset to match so physics does not move
                    // the actor back.
                    this.posY -= this.posY % 24;
                    this.posY = ((this.posY + 12) / 24) * 24 - 1;
                    this.fixedY = this.posY << 8;
                    int nextState = GameCore.random(0, 4);
                    setState(nextState);
                    this.comboCount = 1;
                } else {
                    // Falls 16 pixels per tick until solid ground.
                    this.posY += 16;
                }
                break;

            case 18: // Step forward onto a ledge
                this.velX = 0;
                this.velY = 0;
                int bottom = this.bounds[3];
                int frontX = this.facingLeft ? this.bounds[0] : this.bounds[2];
                // Steps 10 pixels only when the tile below the front edge is solid and the tiles
                // at foot and head height in front are not.
                if (GameCore.getTile(frontX / 24, bottom / 24 + 1) >= 12
                        && GameCore.getTile(frontX / 24, bottom / 24) < 12
                        && GameCore.getTile(frontX / 24, this.bounds[1] / 24) < 12) {
                    if (this.facingLeft) {
                        this.posX -= 10;
                    } else {
                        this.posX += 10;
                    }
                }
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    int nextState = GameCore.random(0, 4);
                    setState(nextState);
                }
                break;

            case 19: // Final defeat
                this.accelX = 0;
                this.velX = 0;
                // Fires once, on the first subframe of frame 15.
                if (this.frameIndex == 15 && this.frameSubIndex == 0) {
                    GameCore.playSound(23, false);
                }
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    updateFacing();
                    this.facingLeft = !this.facingLeft;
                    this.velX = 0;
                    this.health = 0;
                    setState(15);
                    GameCore.playSound(0, false);
                }
                break;

            case 20:
            case 21:
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.health = 0;
                    setState(15);
                    GameCore.playSound(0, false);
                    GameCore.playSound(23, false);
                }
                break;

            case 26:
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    if (companion == other) {
                        companion = null;
                    }
                    this.health = 0;
                    setState(15);
                }
                break;

            case 27:
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.health = 0;
                    setState(15);
                }
                break;
        }

        // Contact check, skipped in these states
        if (!(this.state == 17 || this.state == 13 || this.state == 14 || this.state == 4 || this.state == 5)) {
            updateCombat((frameDelays[GameCore.selectedSlot] * 2) / 3 + 1, other);
        }
    }

    /**
     * Picks a detection box by kind2, offset from this actor, and passes it to hitsEntity. Any
     * other kind2 leaves a zero-sized box at offset 0.
     */
    private boolean isInRange(GameActor other) {
        int w = 0;
        int h = 0;
        int xOff = 0;
        int yOff = 0;

        switch (this.kind2) {
            case 34:
                // For kind 1, these states never detect, while attackPhase 3 always detects and
                // skips the distance checks.
                if (this.kind == 1) {
                    if (this.state == 23 || this.state == 28 || this.state == 32 || this.state == 33) {
                        return false;
                    }
                    if (this.attackPhase == 3) {
                        return true;
                    }
                }
                // Vertical gate in whole tiles using integer division: a 71-pixel gap passes
                // (71/24 = 2), while 72 fails.
                if (Math.abs(this.posY - other.posY) / 24 > 2) {
                    return false;
                }
                xOff = 0;
                yOff = -70;
                w = 240 + 20;
                h = 144;
                break;

            case 53:
                // Stricter gate: a gap of up to 47 pixels passes, and 48 fails.
                if (Math.abs(this.posY - other.posY) / 24 > 1) {
                    return false;
                }
                xOff = 0;
                yOff = -72;
                w = 150 + 30;
                h = 72 + 0;
                break;

            case 72:
                xOff = -550;
                yOff = -300;
                w = 550 + 0;
                h = 300 + 0;
                break;

            case 27:
                if (Math.abs(this.posY - other.posY) / 24 > 1) {
                    return false;
                }
                xOff = 0;
                yOff = -50;
                w = 480 + 0;
                h = 144;
                break;
        }

        return hitsEntity(other, xOff, yOff, w, h);
    }

    /**
     * Reports whether a blocking tile lies on the grid line between the two bounding-box centers.
     * Tile values 18 to 27 block; every other value lets the line pass.
     */
    private boolean hasWallBetween(GameActor other) {
        // Centers in pixels, then tile indices. For example, bounds 100..148 give center 124 and
        // tile 5.
        int startX = (this.bounds[0] + this.bounds[2]) >> 1;
        int startY = (this.bounds[1] + this.bounds[3]) >> 1;
        int endX = (other.bounds[0] + other.bounds[2]) >> 1;
        int endY = (other.bounds[1] + other.bounds[3]) >> 1;

        int gridX1 = startX / 24;
        int gridX2 = endX / 24;
        int gridY1 = startY / 24;
        int gridY2 = endY / 24;

        int absDX = gridX2 - gridX1;
        int absDY = gridY2 - gridY1;
        int sx, sy;

        if (absDX < 0) {
            absDX = -absDX;
            sx = -1;
        } else {
            sx = 1;
        }
        if (absDY < 0) {
            absDY = -absDY;
            sy = -1;
        } else {
            sy = 1;
        }

        int err;

        // Walk the tile line between both centers
        if (absDX > absDY) {
            err = absDX >> 1;
            while (gridX1 != gridX2) {
                int tile = GameCore.getTile(gridX1, gridY1);
                if ((tile >= 18 && tile <= 23) || (tile >= 24 && tile <= 27)) {
                    return true;
                }
                gridX1 += sx;
                err += absDY;
                if (err > absDX) {
                    gridY1 += sy;
                    err -= absDX;
                }
            }
        } else {
            err = absDY >> 1;
            while (gridY1 != gridY2) {
                int tile = GameCore.getTile(gridX1, gridY1);
                if ((tile >= 18 && tile <= 23) || (tile >= 24 && tile <= 27)) {
                    return true;
                }
                gridY1 += sy;
                err += absDX;
                if (err > absDY) {
                    gridX1 += sx;
                    err -= absDY;
                }
            }
        }

        return false;
    }

    public static int freezeTimer = 0;
    protected int frameIndex2;
    public int prevState = -1;
    public int alpha = 100;

    {
        // -1 means that no state has been set yet.
        this.prevState = -1;
        this.pendingState = -1;
        this.state = -1;
        this.alpha = 100;
        this.anchor = null;
    }

    private void handleAction(int action, GameActor other) {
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
                if (comboStep == 0 && GameCore.hasAccumFlag(8256) || comboStep == 1) {
                    this.facingLeft = false;
                    this.velX = 2560;
                } else if (comboStep == 0 && GameCore.hasAccumFlag(4112) || comboStep == 2) {
                    this.facingLeft = true;
                    this.velX = -2560;
                }
            }
            if ((action == 26 || action == 27)
                    && this.prevState != 167
                    && this.prevState != 168
                    && (this.facingLeft && (GameCore.hasKeyFlag(8256)
                            || GameCore.hasAccumFlag(8256)) || (!this.facingLeft
                            && (GameCore.hasKeyFlag(4112) || GameCore.hasAccumFlag(4112))))) {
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
            // currentTile or tileBelowGround is 12 or more.
            if (currentTile >= 12 && feetTile >= 12 && feetTile != 23
                    || currentTile >= 12 || tileBelowGround >= 12) {
                startJump(false, other);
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
                    // head height beside the actor, a nonzero chargeLevel, no ceiling hit, and a
                    // side tile of 20 or 22. leftSideTile is read when facing left and
                    // rightSideTile when facing right.
                    if (canMove
                            && (action != 10 || frameIndex >= 9)
                            && (facingLeft
                            && GameCore.getTile((this.bounds[0] - 1) / 24,
                                    this.bounds[1] / 24) >= 12
                            || (!facingLeft
                            && GameCore.getTile((this.bounds[2] + 1) / 24,
                                    this.bounds[1] / 24) >= 12))
                            && chargeLevel != 0 && !hitCeiling
                            && ((!facingLeft ? rightSideTile == 20 : leftSideTile == 20)
                            || (!facingLeft ? rightSideTile == 22 : leftSideTile == 22))) {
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
                        if (!facingLeft ? rightSideTile != 22 : leftSideTile != 22) {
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
                        // animationDone marks a finished sequence. frameIndex is pinned to that
                        // sequence's last frame before the state changes, and the same pattern
                        // repeats in the cases below.
                        if (animationDone) {
                            frameIndex = animator.getSequenceCount(state) - 1;
                        }
                        if (animationDone) {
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
                    if (animationDone) {
                        frameIndex = animator.getSequenceCount(state) - 1;
                    }
                    if (animationDone) {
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
                    if ((this.facingLeft ? groundLeftTile : groundRightTile) != 20
                            && (this.facingLeft ? groundLeftTile : groundRightTile) != 22) {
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
                if (comboStep == 0 && GameCore.hasAccumFlag(8256)
                        || comboStep == 1) {
                    this.facingLeft = false;
                    this.velX = 2560;
                } else if (comboStep == 0 && GameCore.hasAccumFlag(4112)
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
                        && !hitCeiling && (!facingLeft ? rightSideTile == 20 : leftSideTile == 20)) {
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
            if (headTile >= 20 && velY <= 0) {
                startCharge(0);
            }
            // Landing collision is checked only while moving downward.
            if (velY > 0 && (currentTile >= 12 && feetTile >= 12 && feetTile != 23
                     || currentTile >= 12 || tileBelowGround >= 12)) {
                startJump(false, other);
            }
            if (animationDone) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animationDone && action != 18) {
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
            if (animationDone) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animationDone) {
                if (prevState == 180) {
                    if (destX == 0
                            && destY == 0) {
                        GameCore.player.setState(21);
                        GameCore.player.velX = GameCore.player.facingLeft ? -2048 : 2048;
                        break;
                    }
                    // The velocity covers the distance to (destX, destY) in 14 ticks at 8
                    // fractional bits. A dx of 28 gives (28 << 8) / 14 = 512. Both being 0 means
                    // no destination.
                    GameCore.player.velX = (destX - GameCore.player.posX << 8) / 14;
                    GameCore.player.velY = (destY - GameCore.player.posY << 8) / 14;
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
                alignPosition(headTile > 12 ? 14 : 0, 9);
            }
            break;
        }

        case 36: {
            if (animationDone) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animationDone) {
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
            if ((facingLeft ? rightSideTile : leftSideTile) >= 19) {
                this.velX = 0;
            }
            if (animationDone) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animationDone) {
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
            if (animationDone) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animationDone) {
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
            if (GameCore.hasKeyFlag(10)) {
                this.facingLeft = GameCore.hasKeyFlag(2);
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
                GameCore.playSound(10, false);
            }
            if (animationDone) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animationDone) {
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
                    // Sets sequenceIndex negative so the next advanceSequence call clears
                    // pendingState.
                    sequenceIndex = -1;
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
            if (GameCore.hasAccumFlag(16388)) {
                velY = -1536;
            } else if (!GameCore.altLabels && GameCore.hasAccumFlag(33024)
                    || GameCore.altLabels && GameCore.hasAccumFlag(33664)) {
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
            if (GameCore.hasKeyFlag(10)) {
                facingLeft = GameCore.hasKeyFlag(2);
                setState(24);
            }
            break;
        }

        case 135: {
            if (animationDone) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animationDone) {
                // chargeLevel 2 is a one-tick latch. It is consumed to 1 right away, so the launch
                // below runs once. Cases 188 and 189 use the same pattern.
                chargeLevel = 2;
            }
            if (chargeLevel == 2) {
                chargeLevel = 1;
                computeBounds();
                posX = (bounds[0] + bounds[2]) / 2;
                posY = bounds[3];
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
            if (animationDone) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animationDone) {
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
            if (currentTile >= 12 && feetTile >= 12 && feetTile != 23
                    || currentTile >= 12 || tileBelowGround >= 12) {
                startJump(false, other);
            } else if (Math.abs(velY) <= 3072) {
                this.accelY = 341;
            } else {
                this.accelY = 1024;
            }
            if (itemId == 0) {
                if (GameCore.hasAccumFlag(4114)) {
                    this.velX = -2048;
                } else if (GameCore.hasAccumFlag(8264)) {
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
            if (animationDone) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animationDone) {
                handleMessage(42, 100, 0, other);
            }
            break;
        }

        case 148: {
            if (animationDone) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (GameCore.hasKeyFlag(65568)) {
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
            if (GameCore.hasKeyFlag(65568)) {
                chargeLevel = 1;
                break;
            }
            if (animationDone) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animationDone) {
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
            if (animationDone) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animationDone) {
                setState(0);
                setTarget(null);
            }
            break;
        }

        case 176: {
            accelX = 0;
            velX = 0;
            grounded = false;
            if (animationDone) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animationDone) {
                grounded = true;
                setState(14);
            }
            break;
        }

        case 180: {
            timer++;
            if (!GameCore.altLabels && GameCore.hasAccumFlag(16388)
                    || GameCore.altLabels && GameCore.hasAccumFlag(16398)) {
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
            if (animationDone) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animationDone) {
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
            if (animationDone) {
                frameIndex = animator.getSequenceCount(state) - 1;
            }
            if (animationDone) {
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
    private boolean hitsEntity(GameActor other, int x1, int y1, int x2, int y2) {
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
        int tileX = goingLeft ? (this.bounds[0] - 1) / 24 - range : (this.bounds[2] + 1)
                / 24 + range;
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
        if (sequenceIndex >= 0) {
            // With the nine-entry commandCodes, half is 5, so states 90 to 93 each chain to the
            // next entry and 93 chains to 177. Each step needs its key mask from index i + half to
            // be pressed.
            int half = (sequence.length + 1) / 2;
            for (i = sequenceIndex; i < half - 1; i++) {
                if (this.state == sequence[i]
                        && GameCore.hasKeyFlag(sequence[i + half])) {
                    this.pendingState = sequence[i + 1];
                    sequenceIndex++;
                    // The fourth step sets pendingState to 177 but resets sequenceIndex and
                    // returns false, so the combo starts again from 90. Only earlier steps clear
                    // child and return true.
                    if (sequenceIndex >= half - 1) {
                        sequenceIndex = 0;
                        return false;
                    }
                    this.child = null;
                    return true;
                }
            }
        } else {
            // A negative sequenceIndex, as set when the gauge completes, cancels any queued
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

/*
 * freezeTimer is static, so every actor shares one gauge.
 */

	protected static boolean isBonusType(int type)
	{
		switch (type)
		{
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 17:
			case 18:
			case 19:
			case 21:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 39:
			case 43:
			case 45:
			case 54:
			case 67:
			case 113:
			case 142:
			case 152:
			case 168:
			case 171:
			case 172:
				return true;
			default:
				return false;
		}
	}

	private static boolean isPowerUpType(int type)
	{
		switch (type)
		{
			case 17:
			case 18:
			case 19:
			case 28:
				return true;
			default:
				return false;
		}
	}

	/**
	 * The same set as isExtendedGroup, minus 13, 15 and 16.
	 */
	protected static boolean isGroupOne(int type)
	{
		switch (type)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 14:
			case 89:
			case 114:
			case 115:
			case 116:
			case 117:
			case 158:
			case 159:
			case 160:
			case 161:
			case 162:
				return true;
			default:
				return false;
		}
	}

	protected static boolean isExtendedGroup(int type)
	{
		switch (type)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 13:
			case 14:
			case 15:
			case 16:
			case 89:
			case 114:
			case 115:
			case 116:
			case 117:
			case 158:
			case 159:
			case 160:
			case 161:
			case 162:
				return true;
			default:
				return false;
		}
	}

	/**
	 * True for every type except the four listed.
	 */
	private static boolean isNotExcluded(int type)
	{
		switch (type)
		{
			case 100:
			case 101:
			case 192:
			case 193:
				return false;
			default:
				return true;
		}
	}

	private static boolean isInRange(int type)
	{
		// The overlapping ranges reduce to 12..17 or 24..33.
		return type >= 14 && type <= 17 ||
			type >= 24 && type <= 27 ||
			type >= 12 && type <= 13 ||
			type >= 28 && type <= 33;
	}

	//adds 6 when the value matches, subtracts 2 otherwise; the gauge is clamped to 0..40 and reports when full
	private static boolean updateGauge(int newValue)
	{
		if (GameCore.hasKeyFlag(newValue))
		{
			freezeTimer += 6;
		}
		else
		{
			freezeTimer -= 2;
		}

		// Example: a gauge at 38 that matches goes to 44 and is clamped to 40, returning true. A
		// gauge at 1 that misses goes to -1 and is clamped to 0.
		freezeTimer = (freezeTimer < 0) ? 0 : freezeTimer;
		freezeTimer = (freezeTimer > 40) ? 40 : freezeTimer;

		return freezeTimer >= 40;
	}

	protected static boolean isFlagged(int type)
	{
		switch (type)
		{
			case 21:
				return true;
			default:
				return false;
		}
	}

	private static boolean isCategoryA(int type)
	{
		switch (type)
		{
			case 0:
			case 16:
			case 17:
			case 39:
			case 40:
			case 41:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Matches isCategoryA plus type 20.
	 */
	protected static boolean isCategoryB(int type)
	{
		switch (type)
		{
			case 0:
			case 16:
			case 17:
			case 20:
			case 39:
			case 40:
			case 41:
				return true;
			default:
				return false;
		}
	}

	//moves the value from health to collected, scaled by the multiplier level when enabled
	private void addToCollected(int value) {
		if (GameCore.multiplierEnabled != 0) {
			// Any level other than 1 or 2 leaves the value unscaled. Example: a value of 5 at
			// level 2 becomes 500.
			if (GameCore.multiplierLevel == 1)
				value *= 2;
			else if (GameCore.multiplierLevel == 2)
				value *= 100;
		}
		
		GameCore.pickupTimer = 20;
		collected += value;
		// The scaled amount is added to collected and also taken from health.
		health -= (value);
	}

    private static boolean turnPending;
    protected static boolean actionRequested;
    protected static GameActor linkedActor;
    public static int comboCount2;
    static boolean exiting = false;
    static boolean hasNextState = false;
    private boolean hitTop;
    public int targetState = -1;

    private void parseCommand(final int currentState, final GameActor other) {
        switch (currentState) {
            case 37:
            case 38:
                // Without a kind2 16 target the state is left untouched this update.
                if (this.target != null && this.target.kind2 == 16) {
                    if (GameCore.hasAccumFlag(16388)) {
                        this.velY = 0;
                        this.velX = 0;
                        this.setState(40);
                        return;
                    }
                    if (GameCore.hasAccumFlag(33024)) {
                        this.accelY = 0;
                        this.velY = 0;
                        this.velX = 0;
                        this.setState(39);
                        return;
                    }
                    if (GameCore.hasAccumFlag(12378)) {
                        this.accelY = 0;
                        this.velY = 0;
                        this.facingLeft = GameCore.hasAccumFlag(4114);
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
                        if ((!GameCore.altLabels && GameCore.hasAccumFlag(10)) || (GameCore.altLabels && GameCore.hasAccumFlag(524298))) {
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
                            if (GameCore.findActor(this.target.targetId) != null) {
                                this.alertTimer = GameCore.findActor(this.target.targetId).alpha;
                                return;
                            }
                            this.alertTimer = 0;
                            this.animator.scaleY = (this.animator.scaleX = (this.alpha = 100));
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
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.setState(42);
                }
                return;
            case 41:
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.setState(37);
                }
                return;
            case 42:
            case 44:
                if (this.target != null && this.target.kind2 == 16) {
                    if (GameCore.hasAccumFlag(16388)) {
                        this.velX = 0;
                        this.velY = -1920;
                        this.setState(43);
                        return;
                    }
                    if (GameCore.hasAccumFlag(33024)) {
                        this.accelY = 0;
                        this.velY = 0;
                        this.velX = 0;
                        this.setState(41);
                        return;
                    }
                    if ((!GameCore.altLabels && GameCore.hasAccumFlag(12378)) || (GameCore.altLabels && GameCore.hasAccumFlag(536666))) {
                        this.facingLeft = GameCore.hasAccumFlag(4114);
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
                        if ((!GameCore.altLabels && GameCore.hasAccumFlag(10)) || (GameCore.altLabels && GameCore.hasAccumFlag(524298))) {
                            this.posY = this.bounds[3] - 10;
                            this.velX = (this.facingLeft ? -3072 : 3072);
                            this.velY = -1024;
                            this.accelY = 256;
                            this.setState(67);
                            if (GameCore.findActor(this.target.targetId) != null) {
                                this.alertTimer = GameCore.findActor(this.target.targetId).alpha;
                                return;
                            }
                            this.alertTimer = 0;
                            this.animator.scaleY = (this.animator.scaleX = (this.alpha = 100));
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
                if (!GameActor.canMoveLeft && (GameCore.hasKeyFlag(61780) || GameCore.hasAccumFlag(61780))) {
                    this.setState(51);
                    return;
                }
                if (GameActor.canMoveLeft) {
                    if (this.animationDone) {
                        this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                    }
                    if (this.animationDone) {
                        this.setState(85);
                        return;
                    }
                }
                return;
            case 51:
                this.velY = 0;
                this.velX = 0;
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    // At the end of 51, holding 61780 advances to 52, otherwise it drops back to
                    // 50.
                    if (GameCore.hasAccumFlag(61780)) {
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
                if (this.prevState != 87 && (GameActor.turnPending || !GameCore.hasKeyFlag(81966))) {
                    if (!GameActor.isSwitching && this.prevState != 87 && ((!this.facingLeft && GameCore.hasKeyFlag(4112)) || (this.facingLeft && GameCore.hasKeyFlag(8256)))) {
                        GameActor.turnPending = true;
                        GameCore.setEffectFrame();
                    }
                }
                else {
                    GameActor.isSwitching = true;
                    if ((!this.facingLeft && GameCore.hasKeyFlag(2)) || (this.facingLeft && GameCore.hasKeyFlag(8))) {
                        GameActor.turnPending = true;
                    }
                }
                final int length = this.animator.getSequenceCount(currentState);
                // Each frame number but 8 is wrapped by the sequence length. At 12 or more frames
                // the checks are frames 8 to 11; at 10 frames they become 8, 9, 0 and 1, so the
                // switch can also fire on the first frames of the loop.
                if (GameActor.isSwitching && (this.frameIndex == 8 || this.frameIndex == 9 % length || this.frameIndex == 10 % length || this.frameIndex == 11 % length)) {
                    GameActor.isSwitching = false;
                    if (GameActor.turnPending) {
                        GameActor.turnPending = false;
                        this.facingLeft = !this.facingLeft;
                    }
                    this.setState(53);
                    GameActor.savedY = this.posY;
                    GameCore.setEffectFrame();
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
                if (GameActor.turnPending && this.frameIndex == 0) {
                    GameActor.turnPending = false;
                    this.facingLeft = !this.facingLeft;
                }
                return;
            }
            case 53:
                if (this.wallOnLeft || this.wallOnRight) {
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
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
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
                if (GameCore.hasKeyFlag(65568)) {
                    GameActor.attackDone = true;
                }
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    if (GameActor.attackDone) {
                        this.velX = 0;
                        this.posX = GameActor.companion.posX;
                        this.posY = GameActor.companion.posY;
                        this.setState(88);
                        GameActor.companion.setState(14);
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
                    GameCore.addEntity(GameActor.cursor);
                }
                return;
            case 67: {
                final int tile = GameCore.getTile((this.bounds[0] + this.bounds[2]) / 2 / 24, this.bounds[3] / 24);
                // Continuing needs the jump key (the mask depends on backFlipEnabled) or
                // chargeLevel 1. It also needs tile 4, tile 3 while facing left, tile 5 while
                // facing right, or a kind2 16 target, and Game.state other than 2.
                if (((!GameCore.altLabels && (GameCore.hasAccumFlag(16398) || this.chargeLevel == 1)) || (GameCore.altLabels && (GameCore.hasAccumFlag(540686) || this.chargeLevel == 1)))
                        && (tile == 4 || (tile == 3 && this.facingLeft) || (tile == 5 && !this.facingLeft) || (this.target != null && this.target.kind2 == 16))
                        && GameCore.gameState != 2) {
                    this.accelY = 256;
                    if (this.onGround) {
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
                    if (!this.wallOnLeft && !this.wallOnRight) {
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
                if (this.frameIndex >= 14) {
                    this.velX = 0;
                    this.velY = 0;
                }
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.setState(26);
                }
                return;
            case 85:
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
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
                if (GameActor.companion.state != 9 && GameActor.companion.state != 15 && GameActor.companion.state != 21 && GameCore.hasKeyFlag(65568)) {
                    if (GameActor.companion.state != 27) {
                        this.setState(87);
                        GameActor.companion.posX = this.posX;
                        GameActor.companion.posY = this.posY;
                        GameActor.companion.setState(15);
                        return;
                    }
                    // Shift binds looser than subtraction, so this is (dx << 8) / 3: the pixel gap
                    // in 1/256-pixel units over three steps. A 30 px gap gives 7680 / 3 = 2560,
                    // i.e. 10 px per frame.
                    GameActor.companion.velX = (this.posX - GameActor.companion.posX << 8) / 3;
                    GameActor.companion.setState(9);
                }
                return;
            case 87:
                GameActor.companion.facingLeft = this.facingLeft;
                this.velY = 0;
                this.velX = 0;
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    // Returns to 52 when the companion has no target, else to 50.
                    if (GameActor.companion.target == null) {
                        this.setState(52);
                        return;
                    }
                    this.setState(50);
                }
                return;
            case 88:
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.posX += (this.facingLeft ? -90 : 90);
                    this.posY += 52;
                    // Requires Game.companion.target to be set. The horizontal speed covers the
                    // pixel gap in five steps: 100 px gives 25600 / 5 = 5120.
                    this.velX = (GameActor.companion.target.posX - this.posX << 8) / 5;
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
                if (GameCore.getTile(edgeX / 24, bottom / 24 + 1) >= 12 && GameCore.getTile(edgeX / 24, bottom / 24) < 12 && GameCore.getTile(edgeX / 24, this.bounds[1] / 24) < 12) {
                    if (this.facingLeft) {
                        this.posX += 5;
                    }
                    else {
                        this.posX -= 5;
                    }
                }
                this.velX = 0;
                this.velY = 0;
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.chooseInput();
                }
                return;
            }
            case 100:
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.setState(101);
                }
                return;
            case 101:
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    // The 73 px step uses the old facing; facing flips only after setState(0).
                    this.posX += (this.facingLeft ? -73 : 73);
                    this.setState(0);
                    this.facingLeft = !this.facingLeft;
                }
                return;
            case 107: {
                if (this.target != null && this.target.kind2 == 17) {
                    boolean started;
                    if (GameCore.hasKeyFlag(10)) {
                        // Facing is set by whether 2 was among the keys just pressed.
                        this.facingLeft = GameCore.hasKeyFlag(2);
                        GameActor.comboStep = (this.facingLeft ? 2 : 1);
                        started = true;
                    }
                    else if (GameCore.hasKeyFlag(16388)) {
                        GameActor.comboStep = (this.facingLeft ? 2 : 1);
                        started = true;
                    }
                    else {
                        if (this.facingLeft ? GameCore.hasAccumFlag(8256) : GameCore.hasAccumFlag(4112)) {
                            this.facingLeft = !this.facingLeft;
                        }
                        started = false;
                    }
                    if (started) {
                        this.setState(17);
                        if (GameCore.findActor(this.target.targetId) != null) {
                            this.alertTimer = GameCore.findActor(this.target.targetId).alpha;
                            return;
                        }
                        this.alertTimer = 0;
                        this.animator.scaleY = (this.animator.scaleX = (this.alpha = 100));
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
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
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
                if (GameCore.hasKeyFlag(4112)) {
                    GameActor.isBossFight = true;
                }
                else if (GameCore.hasKeyFlag(8256)) {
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
                    GameCore.player.velX = 0;
                    GameCore.player.velY = 0;
                    GameCore.player.setState(26);
                    return;
                }
                break;
            case 123:
                this.velX = 0;
                this.velY = 0;
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.setState(0);
                }
                return;
            case 128:
                this.velY = 0;
                this.velX = 0;
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.setState(37);
                }
                return;
            case 130:
                this.velX = 0;
                this.velY = 0;
                // When either side at posY hits a tile of 12 or more, posY drops to the top of its
                // 24 px row: 100 becomes 96.
                if (GameCore.getTile(this.bounds[0] / 24, this.posY / 24) >= 12 || GameCore.getTile(this.bounds[2] / 24, this.posY / 24) >= 12) {
                    this.accelY = 0;
                    this.velY = 0;
                    this.posY -= this.posY % 24;
                }
                if (this.attachedEntity != null) {
                    this.attachedEntity.posY = this.posY - 80;
                    this.attachedEntity.posX = this.posX;
                }
                if (GameCore.hasKeyFlag(4112)) {
                    GameActor.isBossFight = true;
                }
                else if (GameCore.hasKeyFlag(8256)) {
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
                        GameCore.playSound(0, true);
                        this.setState(0);
                    }
                    return;
                }
                // Breaking out moves Game.player to 131 and sets timer to -8. Event 0 is raised on
                // both exits.
                GameCore.player.velX = 0;
                GameCore.player.velY = 0;
                GameCore.player.setState(131);
                this.timer = -8;
                this.attachedEntity = null;
                GameCore.playSound(0, true);
                return;
            case 155:
                // Effectively true whenever currentTile or posY2 is 12 or more; vertical motion
                // then stops before the shared ending.
                if ((this.currentTile >= 12 && this.feetTile >= 12 && this.feetTile != 23) || this.currentTile >= 12 || this.tileBelowGround >= 12) {
                    this.accelY = 0;
                    this.velY = 0;
                }
                // falls through
            case 156:
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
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
                if (GameCore.hasAccumFlag(16388)) {
                    this.velY = -1536;
                }
                else if (GameCore.hasAccumFlag(33024)) {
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
                if (GameCore.hasKeyFlag(4112)) {
                    this.facingLeft = false;
                    GameCore.player.posX = centerX - offset;
                }
                else if (GameCore.hasKeyFlag(8256)) {
                    this.facingLeft = true;
                    GameCore.player.posX = centerX + offset;
                }
                if (this.target.kind2 == 68) {
                    // Upward climbing stops 30 px below the target's top here and 20 px below it
                    // for kind2 79, which also moves to 186.
                    if (this.velY < 0 && this.bounds[1] < this.target.bounds[1] + 30) {
                        this.velY = 0;
                    }
                    else if (this.velY > 0 && this.bounds[1] + (this.velY >> 8) > this.target.bounds[3]) {
                        this.chooseInput();
                        GameCore.player.setTarget(null);
                        return;
                    }
                }
                else if (this.target.kind2 == 79) {
                    if (this.velY < 0 && this.bounds[1] < this.target.bounds[1] + 20) {
                        this.velY = 0;
                        this.setState(186);
                        // The tile at the head centre picks the facing: 3 faces left, 5 faces
                        // right, others keep it.
                        final int tile = GameCore.getTile((this.bounds[0] + this.bounds[2]) / 2 / 24, this.bounds[1] / 24);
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
                        GameCore.player.setTarget(null);
                        return;
                    }
                }
                else {
                    // walk to the last link of the chain
                    GameActor link = this.target;
                    // last stays null unless target has at least one lastTarget link; the
                    // computeBounds call on it below needs that link.
                    GameActor last = null;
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
                            GameCore.player.setTarget(null);
                            return;
                        }
                    }
                    else if (this.velY < 0 && this.bounds[1] < last.bounds[3]) {
                        this.velY = 0;
                    }
                    else if (this.velY > 0 && this.bounds[3] > this.target.bounds[3]) {
                        this.setState(0);
                        GameCore.player.setTarget(null);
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
                            GameCore.player.setTarget(null);
                            return;
                        }
                    }
                }
                else {
                    this.setState(164);
                }
                if (GameCore.hasKeyFlag(10)) {
                    this.facingLeft = GameCore.hasKeyFlag(2);
                    this.setState(24);
                }
                return;
            }
            case 167:
                // Up, left on tiles 26/27 or right on tiles 24/25 starts 168, recording posY in
                // savedY first.
                if (GameCore.hasAccumFlag(16388) || (GameCore.hasAccumFlag(2) && (this.currentTile == 27 || this.currentTile == 26)) || (GameCore.hasAccumFlag(8) && (this.currentTile == 24 || this.currentTile == 25))) {
                    GameActor.savedY = this.posY;
                    this.setState(168);
                }
                if (!this.onGround && this.parent == null && !isInRange(this.currentTile)) {
                    GameActor.airborne = false;
                    this.startCharge(0);
                    this.velX = 0;
                }
                return;
            case 168:
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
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
                if (!GameCore.hasKeyFlag(16388) && (!this.facingLeft || !GameCore.hasKeyFlag(16390)) && (this.facingLeft || !GameCore.hasKeyFlag(16396))) {
                    return;
                }
                // The next state follows Game.player's state, not this actor's.
                final int nextState = (GameCore.player.state == 169) ? 171 : 172;
                GameCore.player.setState(nextState);
                this.target.timer = -5;
                if (this.target.target != null) {
                    this.alertTimer = this.target.target.alpha;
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
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    GameActor.wasHit = true;
                    this.chooseInput();
                }
                return;
            case 174:
                if ((this.currentTile >= 12 && this.feetTile >= 12 && this.feetTile != 23) || this.currentTile >= 12 || this.tileBelowGround >= 12) {
                    this.accelY = 0;
                    this.velY = 0;
                }
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.setState(167);
                }
                return;
            case 175:
                this.accelY = 0;
                this.velY = 0;
                this.accelX = 0;
                this.velX = 0;
                // Runs on every update while frame is 4, not once per animation.
                if (this.frameIndex == 4) {
                    this.target.setState(5);
                    this.target.velX = (this.facingLeft ? -5632 : 5632);
                }
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.setState(0);
                    this.setTarget(null);
                    // setTarget(null) precedes the shift; posX moves 102 px against the facing
                    // direction.
                    this.posX += (this.facingLeft ? 102 : -102);
                }
                return;
            case 186: {
                final int tile = GameCore.getTile((this.bounds[0] + this.bounds[2]) / 2 / 24, this.bounds[1] / 24);
                if (GameCore.hasAccumFlag(10)) {
                    if (GameCore.hasAccumFlag(2)) {
                        this.facingLeft = true;
                    }
                    else if (GameCore.hasAccumFlag(8)) {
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
                if (GameCore.hasAccumFlag(33024) && this.target.state != 0) {
                    this.setState(164);
                    this.velY = 1536;
                }
                return;
            }
            case 187: {
                final int tile = GameCore.getTile((this.bounds[0] + this.bounds[2]) / 2 / 24, this.bounds[1] / 24);
                // Same tile rule as 836, checked at the head. Releasing the key without
                // chargeLevel 1, losing the tile, or being hit or blocked all end the state the
                // same way.
                if ((!GameCore.hasAccumFlag(10) && this.chargeLevel != 1) || (tile != 4 && (tile != 3 || !this.facingLeft) && (tile != 5 || this.facingLeft))) {
                    this.startCharge(0);
                    this.velX /= 2;
                    this.chargeLevel = 0;
                    GameActor.savedY = this.posY + 12;
                    return;
                }
                if (!this.wallOnLeft && !this.wallOnRight) {
                    return;
                }
                this.startCharge(0);
                this.velX /= 2;
                this.chargeLevel = 0;
                GameActor.savedY = this.posY + 12;
                return;
            }
            case 192:
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.setState(193);
                }
                return;
            case 193:
                return;
            default:
                // Event 10 fires on frame 4 of 190 or frame 7 of 191, only when frameTime is 0.
                if (((currentState == 190 && this.frameIndex == 4) || (currentState == 191 && this.frameIndex == 7)) && this.frameSubIndex == 0) {
                    GameCore.playSound(10, false);
                }
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                // When chooseInput returns false, startCharge(0) is the fallback.
                if (this.animationDone && !this.chooseInput()) {
                    this.startCharge(0);
                }
                // exiting is latched only from 191 and only when hasNextState is set.
                if (currentState == 191 && GameActor.hasNextState) {
                    GameActor.exiting = true;
                }
                return;
        }
        // Reached only through break (state 68 and the 118–122 paths); every other case returns
        // first. The view sits 420 px left of posX when facing left, otherwise 60 px left. posX
        // 1000 facing left gives cameraX 580.
        GameCore.cameraX = this.facingLeft ? this.posX - 420 : this.posX - 60;
        GameCore.cameraY = this.posY - 160;
        if (GameActor.autoScroll && (GameCore.hasKeyFlag(16398) || GameCore.hasAccumFlag(16398))) {
            GameActor.actionRequested = true;
        }
    }

    /**
     * Inclusive on all four edges of an array laid out as left, top, right, bottom. With {0, 0,
     * 10, 10}, (10, 10) is inside and (11, 0) is not.
     */
    static boolean inBounds(final int x, final int y, final int[] box) {
        return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
    }

    /**
     * Scans the column just beyond the chosen side (the left one when left is true) from one row above the
     * top through the bottom row. Any tile of 19 or more blocks it.
     */
    private boolean isEdgeFree(final boolean left, final int n) {
        // Division truncates toward zero, so bounds[0] of 0 gives column 0, not -1.
        final int column = left ? ((this.bounds[0] - 1) / 24) : ((this.bounds[2] + 1) / 24);
        int row = this.bounds[1] / 24 - 1;
        final int lastRow = this.bounds[3] / 24;
        for (; row <= lastRow; row++) {
            if (GameCore.getTile(column, row) >= 19) {
                return false;
            }
        }
        return true;
    }

	private boolean latched;

	private boolean boxesOverlap(int[] boxA, int[] boxB) {
		try {
			// Only the x extents, indexes 0 and 2, are compared; touching edges count as overlap.
			// Any exception, such as an array that is too short, gives false.
			if (boxA == null || boxB == null) {
				return false;
			}
			if (kind2 == 29) {
				if (boxA[0] > boxB[2]) {
					return false;
				}
				if (boxA[2] < boxB[0]) {
					return false;
				}
				return true;
			}
			if (boxA[0] > boxB[2]) {
				return false;
			}
			if (boxA[2] < boxB[0]) {
				return false;
			}
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	private boolean isGroundNear() {
		boolean result = false;
		int cellX = posX / 24;
		// The row checked lies 12 pixels above the top of the bounds.
		int cellY = (bounds[1] - 12) / 24;
		// Columns are tried from the centre outward, up to two tiles either side, and the first
		// success ends the search.
		if (tryLedgeClimb(cellX, cellY)
				|| tryLedgeClimb(cellX - 1, cellY)
				|| tryLedgeClimb(cellX + 1, cellY)
				|| tryLedgeClimb(cellX - 2, cellY)
				|| tryLedgeClimb(cellX + 2, cellY)) {
			result = true;
		}
		return result;
	}

	private boolean tryWallTurn() {
		if (velX > 0 && groundLeftTile == 19 && currentTile == 0) {
			facingLeft = true;
			// Snaps to the left edge of the tile column: posX 53 becomes 48, or 72 with the extra
			// 24.
			posX = (posX / 24) * 24;
		} else if (velX < 0 && groundRightTile == 19 && currentTile == 0) {
			facingLeft = false;
			posX = (posX / 24) * 24 + 24;
		} else if (velX == 0 && currentTile == 19 && GameCore.hasAccumFlag(33024)) {
			if (groundLeftTile == 0) {
				facingLeft = false;
			}
			if (groundRightTile == 0) {
				facingLeft = true;
			}
			posX = (posX / 24) * 24 + (facingLeft ? 24 : 0);
		} else {
			return false;
		}
		accelY = 0;
		velY = 0;
		velX = 0;
		alignPosition(36, 16385);
		return true;
	}

	private boolean tryBeginStrike() {
		if (isBonusType(GameCore.player.state) && midLeftTile == 9 && midRightTile == 9) {
			setState(138);
			return true;
		}
		return false;
	}

	private void updateIdle() {
		if (state == 138) {
			if (animationDone) {
				frameIndex = animator.getSequenceCount(state) - 1;
			}
			if (animationDone) {
				computeBounds();
				facingLeft = false;
				setState(137);
				posY = bounds[3];
			}
		} else if (state == 139 || state == 137) {
			boolean driftRest = false;
			velX = 0;
			velY = 0;
			if (GameCore.hasAccumFlag(4112)) {
				facingLeft = true;
				if (topLeftTile < 12 && bottomLeftTile < 12 && midLeftTile < 12) {
					if (headTile < 9 && currentTile < 9 && midLeftTile < 9) {
						driftRest = true;
					} else {
						velX = -2816;
					}
				} else {
					velX = 0;
				}
			} else if (GameCore.hasAccumFlag(8256)) {
				facingLeft = false;
				if (topRightTile < 12 && bottomRightTile < 12 && midRightTile < 12) {
					if (headTile < 9 && currentTile < 9 && midRightTile < 9) {
						driftRest = true;
					} else {
						velX = 2816;
					}
				} else {
					velX = 0;
				}
			}
			if (GameCore.hasAccumFlag(16388)) {
				if (headTile == 21) {
					setState(140);
					// Snaps to the top of the tile row: bounds[1] 100 gives 96.
					posY = bounds[1] / 24 * 24;
					return;
				}
				if (headTile == 9) {
					velY = -2816;
				} else if (headTile < 12) {
				}
			} else if (GameCore.hasAccumFlag(33024)) {
				if (currentTile >= 12) {
					driftRest = true;
					velY = 0;
				} else if (midLeftTile < 9 && midRightTile < 9) {
					driftRest = true;
				} else {
					velY = 2816;
				}
			}
			// With both midLeftTile and midRightTile below 9 the rest path wins, whatever keys were
			// read above.
			if (midLeftTile < 9 && midRightTile < 9) {
				driftRest = true;
			}
			if (driftRest) {
				startCharge(0);
			} else if (velX != 0 || velY != 0) {
				setState(139);
			} else {
				setState(137);
			}
		} else if (state == 140) {
			if (animationDone) {
				frameIndex = animator.getSequenceCount(state) - 1;
			}
			if (animationDone) {
				setState(0);
			}
		}
	}

	private boolean isFinalPhase() {
		if (GameCore.gameMode == 2) {
			return kind2 == 34;
		}
		// Evaluated left to right as (activeCount * maxHealth) / 4. With maxHealth 100 and one
		// active entity this holds once health is 50 or less; with 3 active it never holds.
		return activeCount < 3
			&& GameCore.player.health + activeCount * GameCore.healthCapacity / 4 <= GameCore.healthCapacity * 3 / 4;
	}

	static void initEntities() throws IOException {
		entityPool = new GameActor[3];
		entitySprite = GameCore.loadFrame(37);
		// The three pooled actors share this one sprite, whose frames are loaded before
		// releaseRawData is called.
		entitySprite.loadFrameRange(0, 0, -1, -1);
		entitySprite.releaseRawData();
		for (int idx = 0; idx < entityPool.length; ++idx) {
			entityPool[idx] = new GameActor();
			entityPool[idx].kind2 = -1;
			entityPool[idx].animator = entitySprite;
			entityPool[idx].inUse = false;
		}
		activeCount = 0;
	}

	static void resetEntities() {
		// Does nothing before initEntities or after releaseEntities.
		if (entityPool != null) {
			for (int idx = 0; idx < entityPool.length; ++idx) {
				entityPool[idx].kind2 = -1;
				entityPool[idx].state = 0;
				entityPool[idx].inUse = false;
			}
			activeCount = 0;
		}
	}

	static void releaseEntities() {
		entityPool = null;
		entitySprite = null;
	}

	private void spawnEntity() {
		// Takes the first free slot; with all three in use nothing spawns and activeCount is
		// unchanged.
		for (int idx = 0; idx < entityPool.length; ++idx) {
			if (entityPool[idx].inUse) {
				continue;
			}
			entityPool[idx].inUse = true;
			entityPool[idx].hasChild = false;
			entityPool[idx].posX = posX;
			entityPool[idx].posY = posY - 35;
			entityPool[idx].setState(0);
			entityPool[idx].animChange = 100;
			++activeCount;
			break;
		}
	}

	static void updateEntities() {
		int dx = 0;
		int dy = 0;
		for (int idx = 0; idx < entityPool.length; ++idx) {
			if (!entityPool[idx].inUse) {
				continue;
			}
			entityPool[idx].advanceFrame();
			if (entityPool[idx].child != null) {
				entityPool[idx].child.advanceFrame();
				if (entityPool[idx].child.state == 5) {
					GameActor child = entityPool[idx].child;
					child.animChange -= 1;
					if (entityPool[idx].child.animChange < 0) {
						entityPool[idx].child.setState(6);
					} else {
						// Glide towards the health bar on screen
						int healX = GameCore.player.health * 141 / 100 + 48 + GameCore.cameraX;
						int healY = GameCore.cameraY + 21;
						// Each tick covers 1/(animChange + 1) of the remaining gap; animChange
						// counts down from 8, so the step taken at 0 lands exactly on the target.
						// For health 50, healX is 70 + 48 pixels right of cameraX.
						entityPool[idx].child.posX = entityPool[idx].child.posX + (healX - entityPool[idx].child.posX) / (entityPool[idx].child.animChange + 1);
						entityPool[idx].child.posY = entityPool[idx].child.posY + (healY - entityPool[idx].child.posY) / (entityPool[idx].child.animChange + 1);
					}
				}
			}
			switch (entityPool[idx].state) {
			case 0:
				if (entityPool[idx].animationDone) {
					entityPool[idx].frameIndex = entityPool[idx].animator.getSequenceCount(entityPool[idx].state) - 1;
				}
				if (entityPool[idx].animationDone) {
					entityPool[idx].setState(1);
				}
				// The checks run in order, so being in range overrides being near, and both
				// override the change to state 1 above.
				if (entityPool[idx].isPlayerNear()) {
					entityPool[idx].setState(2);
				}
				if (entityPool[idx].isPlayerInRange()) {
					entityPool[idx].setState(3);
					GameCore.playSound(29, false);
				}
				break;
			case 1:
				GameActor actor = entityPool[idx];
				// animChange counts down from the 100 set in spawnEntity; once below 0 the entity
				// moves to state 4, which frees the slot when its animation ends.
				actor.animChange -= 1;
				if (entityPool[idx].animChange < 0) {
					entityPool[idx].setState(4);
				}
				if (entityPool[idx].isPlayerNear()) {
					entityPool[idx].setState(2);
				}
				if (entityPool[idx].isPlayerInRange()) {
					entityPool[idx].setState(3);
					GameCore.playSound(29, false);
				}
				break;
			case 2:
				if (entityPool[idx].isPlayerInRange()) {
					entityPool[idx].setState(3);
					GameCore.playSound(29, false);
				}
				dx = GameCore.player.posX - entityPool[idx].posX;
				// The +35 undoes the offset used at spawn, so the player is compared with the
				// point 35 pixels below the entity.
				dy = GameCore.player.posY - (entityPool[idx].posY + 35);
				int xStep = dx;
				if (xStep > 0) {
					if (xStep > 20) {
						xStep = 20;
					}
				} else if (xStep < 0) {
					if (xStep < -20) {
						xStep = -20;
					}
				} else {
					xStep = 0;
				}
				int yStep = 0;
				if (dx != 0) {
					// The move is capped at 20 pixels on x and y is scaled by the same ratio to
					// keep the direction: dx 60, dy 30 gives steps of 20 and 10. When dx is 0, y
					// does not move at all.
					yStep = dy * xStep / dx;
				}
				GameActor actor2 = entityPool[idx];
				actor2.posX += xStep;
				GameActor actor3 = entityPool[idx];
				actor3.posY += yStep;
				break;
			case 4:
				if (entityPool[idx].animationDone) {
					entityPool[idx].frameIndex = entityPool[idx].animator.getSequenceCount(entityPool[idx].state) - 1;
				}
				if (entityPool[idx].animationDone) {
					entityPool[idx].inUse = false;
					--activeCount;
				} else {
					if (entityPool[idx].isPlayerNear()) {
						entityPool[idx].setState(2);
					}
					if (entityPool[idx].isPlayerInRange()) {
						entityPool[idx].setState(3);
						GameCore.playSound(29, false);
					}
				}
				break;
			case 3:
			case 7:
				entityPool[idx].posX = GameCore.player.posX;
				entityPool[idx].posY = GameCore.player.posY - 35;
				if (!entityPool[idx].hasChild) {
					int healDrop = 0;
					// Heals by a quarter of maxHealth but never past maxHealth: with a maximum of
					// 100, health 90 gains 10 and health 40 gains 25. hasChild limits this to once
					// per entity.
					if (GameCore.healthCapacity / 4 > GameCore.healthCapacity - GameCore.player.health) {
						healDrop = GameCore.healthCapacity - GameCore.player.health;
					} else {
						healDrop = GameCore.healthCapacity / 4;
					}
					GameCore.player.health += healDrop;
					GameCore.bonus += healDrop;
					entityPool[idx].hasChild = true;
					entityPool[idx].child = new GameActor();
					entityPool[idx].child.kind2 = -1;
					entityPool[idx].child.animator = entitySprite;
					entityPool[idx].child.setState(5);
					entityPool[idx].child.posX = entityPool[idx].posX;
					entityPool[idx].child.posY = entityPool[idx].posY;
					entityPool[idx].child.animChange = 8;
				}
				if (entityPool[idx].state == 3 && entityPool[idx].animationDone) {
					entityPool[idx].frameIndex = entityPool[idx].animator.getSequenceCount(entityPool[idx].state) - 1;
				}
				if (entityPool[idx].state == 3 && entityPool[idx].animationDone) {
					entityPool[idx].setState(7);
				}
				if (entityPool[idx].state == 7 && entityPool[idx].child.state == 6 && entityPool[idx].child.animationDone) {
					entityPool[idx].child.frameIndex = entityPool[idx].child.animator.getSequenceCount(entityPool[idx].child.state) - 1;
				}
				if (entityPool[idx].state == 7 && entityPool[idx].child.state == 6 && entityPool[idx].child.animationDone) {
					// The slot is freed only once the child is in state 6 and its animation is done, and
					// activeCount drops with it.
					entityPool[idx].inUse = false;
					--activeCount;
					entityPool[idx].child = null;
				}
			}
		}
	}

	static void drawEntities() {
		for (int idx = 0; idx < entityPool.length; ++idx) {
			if (entityPool[idx].inUse) {
				entityPool[idx].render(GameCore.cameraX, GameCore.cameraY);
				// The child is drawn only while its glide countdown is 0 or more.
				if (entityPool[idx].child != null && entityPool[idx].child.animChange >= 0) {
					entityPool[idx].child.render(GameCore.cameraX, GameCore.cameraY);
				}
			}
		}
	}

	private void updateFacing() {
		GameActor target = altMode ? GameCore.enemy : GameCore.player;
		facingLeft = target.posX < posX;
	}

	private void updatePhysics() {
		int cellYOffset = refreshTiles();
		if (isInRange(currentTile)) {
			posY -= cellYOffset;
		}
		computeBounds();
		computeEdgeOffset();

		GameActor target = altMode ? GameCore.enemy : GameCore.player;
		engaged = canBeHitBy(target);

		if (engaged) {
			// && binds tighter than ||: any kind2 other than 72 always turns; kind2 72 turns only
			// when kind is not 2 or 3 and state is not 13 or 16 to 19.
			if (kind2 != 72 || kind != 2 && kind != 3 && state != 16 && state != 18 && state != 17 && state != 19 && state != 13) {
				updateFacing();
				// After the flip, facingLeft is true when the target is to the right.
				facingLeft = !facingLeft;
			}
			keepApart(actionPoints, aggression);
		}

		if (health <= 0) {
			child = null;
		}

		if (kind2 == 72) {
			// kind2 72 acts within attackRange or anywhere from 70 to 140 away; others within 95
			// to attackRange, or at 35 or closer.
			aiActive = engaged && (distToPlayer <= attackRange || distToPlayer <= 140 && distToPlayer >= 70);
		} else {
			aiActive = engaged && (distToPlayer <= attackRange && distToPlayer >= 95 || distToPlayer <= 35);
		}

		int footY = (bounds[3] / 24) * 24;
		int edgeFrontX = facingLeft ? bounds[2] : bounds[0];
		int edgeBackX = facingLeft ? bounds[0] : bounds[2];

		boolean safeAhead = GameCore.getTile(edgeFrontX / 24, footY / 24 + 1) >= 12;
		boolean nearEdge = GameCore.getTile(edgeBackX / 24, footY / 24 + 1) >= 12
			&& GameCore.getTile(edgeBackX / 24, footY / 24) < 12
			&& GameCore.getTile(edgeBackX / 24, bounds[1] / 24) < 12;

		canAttack2 = safeAhead;
		canTurn = nearEdge;
	}

	private boolean decideMove() {
		if (frozen2) {
			accelX = 0;
			velX = 0;
			accelY = 0;
			velY = 0;
		} else if (GameCore.hasKeyFlag(1) && (state != 5 || GameCore.getTile((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24 - 1) <= 12)) {
			GameCore.playSound(34, false);
			accelX = 0;
			velX = 0;
			accelY = 0;
			velY = 0;
			setState(48);
			attackPending = true;
			GameCore.controller.setState(16);
			aimOffset = 0;
			// The shift binds after the subtraction, so the index is (state - 46) * 2, the start
			// of an x, y pair in aimOffsets; with state 48 it reads 20 and -49. The x offset is
			// mirrored when facing left.
			projectileX = posX + aimOffsets[state - 46 << 1] * (facingLeft ? -1 : 1);
			projectileY = posY + aimOffsets[(state - 46 << 1) + 1];
			computeLaunchPath();
		} else {
			if (state == 5) {
				if (GameCore.hasAccumFlag(4112)) {
					if (facingLeft) {
						setState(54);
						velX = !isFacingBlocked() && !isBlockedByWall() ? (GameCore.speedLevel < 4 ? -2816 : -3840) : 0;
					} else {
						facingLeft = true;
					}
				} else if (GameCore.hasAccumFlag(8256)) {
					if (!facingLeft) {
						setState(54);
						velX = !isFacingBlocked() && !isBlockedByWall() ? (GameCore.speedLevel < 4 ? 2816 : 3840) : 0;
					} else {
						facingLeft = false;
					}
				}
				if (!GameCore.hasAccumFlag(16388)) {
					return onGround || parent != null;
				}
			}
			if (GameCore.hasAccumFlag(8256)) {
				if (!facingLeft) {
					return tryJump();
				}
				facingLeft = false;
			} else if (GameCore.hasAccumFlag(4112)) {
				if (facingLeft) {
					return tryJump();
				}
				facingLeft = true;
			}
			return tryAttack();
		}
		return true;
	}

	private boolean tryAttack() {
		velX = 0;
		velY = 0;
		if (!onGround && parent == null) {
			startCharge(0);
			return false;
		}
		if (state == 5) {
			if (GameCore.getTile((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24 - 1) <= 12 && GameCore.hasAccumFlag(16388)) {
				setState(55);
				GameCore.triggerCrawlAction();
			}
		} else if (GameCore.hasAccumFlag(33024)) {
			setState(31);
		} else {
			setState(17);
		}
		return true;
	}

	private boolean tryJump() {
		velY = 0;
		if (!onGround) {
			checkSafeZone();
		}
		if (!onGround && parent == null) {
			startCharge(0);
			return false;
		}
		if (GameCore.getTile(posX / 24, bounds[1] / 24) >= 10) {
			setState(31);
			return false;
		}
		setState(20);
		if (currentTile == 25 || currentTile == 24 || currentTile == 26 || currentTile == 27) {
			velX = facingLeft ? (currentTile != 25 && currentTile != 24 ? -4608 : -2048) : (currentTile != 26 && currentTile != 27 ? 4608 : 2048);
		} else if (facingLeft) {
			velX = leftSideTile >= 18 && leftSideTile <= 23 ? -2560 : -4096;
		} else {
			velX = rightSideTile >= 18 && rightSideTile <= 23 ? 2560 : 4096;
		}
		// Follow the slope of the current tile
		if (currentTile == 14 || currentTile == 15 || currentTile == 24 || currentTile == 25) {
			// Right shift is arithmetic, so -4096 >> 1 gives -2048.
			velY = velX >> 1;
		} else if (currentTile == 17 || currentTile == 16 || currentTile == 27 || currentTile == 26) {
			// The unary minus binds before the shift, so this is (-velX) >> 1.
			velY = -velX >> 1;
		} else if (currentTile == 12) {
			velY = velX;
		} else if (currentTile == 13) {
			velY = -velX;
		} else if (currentTile == 28 || currentTile == 29 || currentTile == 30) {
			velY = velX / 3;
		} else if (currentTile == 33 || currentTile == 32 || currentTile == 31) {
			velY = -velX / 3;
		}
		// Only downward movement is kept; slopes that would lift the actor leave velY at 0.
		if (velY < 0) {
			velY = 0;
		}
		return true;
	}

	// Works out how far the actor may move in each direction before it touches a solid tile.
	private void computeLimits() {
		int left = bounds[0];
		int right = bounds[2];
		int top = bounds[1];
		int bottom = posY;

		maxSpeedLeft = 2048;

		maxSpeedRight = 2048;

		jumpSpeed = 2048;

		fallSpeed = 2048;

		dashLimit = 0;

		int checkY = top / 24;
		boolean openLeft = true;
		boolean openRight = true;
		// Each flag stays true only if no tile value of 12 or above lies beside that edge on any
		// row from top to bottom.
		while (checkY <= bottom / 24) {
			if (GameCore.getTile(left / 24 - 1, checkY) >= 12) {
				openLeft = false;
			}
			if (GameCore.getTile(right / 24 + 1, checkY) >= 12) {
				openRight = false;
			}
			checkY++;
		}
		boolean topClear = GameCore.getTile(left / 24, top / 24) < 12 && GameCore.getTile(right / 24, top / 24) < 12;

		boolean hasFreeL = openLeft 
		&& GameCore.getTile(left / 24 - 1, top / 24) != 8 
		&& GameCore.getTile(left / 24 - 1, bottom / 24) != 8;
		boolean hasFreeR = openRight 
		&& GameCore.getTile(right / 24 + 1, top / 24) != 8 
		&& GameCore.getTile(right / 24 + 1, bottom / 24) != 8;
		boolean canRise = topClear 
		&& GameCore.getTile(left / 24, top / 24) != 8 
		&& GameCore.getTile(right / 24, top / 24) != 8;

		boolean noFloor = false;
		int feetX = posX / 24;
		int feetTileY = (bounds[3] + 1) / 24;
		// noFloor needs both tiles below the feet to have a value under 10.
		if (GameCore.getTile(feetX, feetTileY + 1) < 10) {
			feetTileY++;
			if (GameCore.getTile(feetX, feetTileY + 1) < 10) {
				noFloor = true;
			}
		}

		if (!hasFreeL) {
			// Pixels into the current tile, scaled by 256 and capped at 2048, which is 8 pixels:
			// left 50 gives 2 pixels, 512.
			maxSpeedLeft = (left % 24) << 8;
			if (maxSpeedLeft > 2048) {
				maxSpeedLeft = 2048;
			}
		}
		if (!hasFreeR) {
			// Pixels left before the next tile edge, same scale: right 70 gives 23 - 22 = 1 pixel,
			// 256.
			maxSpeedRight = (23 - right % 24) << 8;
			if (maxSpeedRight > 2048) {
				maxSpeedRight = 2048;
			}
		}

		if (!canRise) {
			jumpSpeed = 0;
		}
		// While the player is in state 127 this is held to 768.
		if (GameCore.player.state == 127 && jumpSpeed > 768) {
			jumpSpeed = 768;
		}

		if (!noFloor) {
			fallSpeed = (23 - bottom % 24) << 8;
			if (fallSpeed > 2048) {
				fallSpeed = 2048;
			}
		}

		if ((GameCore.getTile(left / 24, bottom / 24 + 1) >= 12 || GameCore.getTile(right / 24, bottom / 24 + 1) >= 12) && canRise) {
			dashLimit = 2048;
			// Capped at the depth into the tile row plus one, scaled by 256: bottom 30 gives 7
			// pixels, 1792.
			if (dashLimit > (bottom % 24 + 1) << 8) {
				dashLimit = (bottom % 24 + 1) << 8;
			}
		}
	}

	static void beginLaunch() {
		attackPending = true;
		GameCore.controller.setState(16);
	}

	private static void findHitTarget() {
		// Stays null when no visible entity of kind2 56 or 74 exists, and the launch path then
		// ignores targets.
		hitBox = null;
		for (int idx = 0; idx < GameCore.entityCount; ++idx) {
			if (GameCore.entities[idx] == null) {
				continue;
			}
			if (!(GameCore.entities[idx].kind2 == 56 || GameCore.entities[idx].kind2 == 74) || !GameCore.entities[idx].updateVisibility()) {
				continue;
			}
			hitBox = GameCore.entities[idx].computeBounds();
			break;
		}
	}

	// Walks along the aim line until it leaves the screen, hits a solid tile or the target.
	private void computeLaunchPath() {
		findHitTarget();
		int step = facingLeft ? -1 : 1;
		int px = projectileX;
		while (true) {
			// The rise is taken at twice its size so the next steps can round to nearest, half
			// away from zero: a true rise of 1.5 gives 3, then 2; -1.5 gives -3, then -2.
			int rise = (px - projectileX) * 2 * GameCore.sin(aimOffset) / GameCore.cos(aimOffset);
			rise *= step;
			if (rise >= 0) {
				++rise;
				rise /= 2;
			} else {
				rise = (rise - 1) / 2;
			}
			int py = projectileY - rise;
			// The walk stops at the edge of the 480-pixel view, at a tile value of 12 or above, or
			// inside the target box.
			if (px < GameCore.cameraX || px > GameCore.cameraX + 480) {
				break;
			} else if (GameCore.getTile(px / 24, py / 24) >= 12) {
				break;
			} else if (hitBox != null && inBounds(px, py, hitBox)) {
				break;
			}
			px += step;
		}
		// px is the first column that stopped the walk, so stepping back one gives the last free
		// column.
		endX = px - step;
		// This recomputes the rise at single scale with plain integer division, so it truncates
		// towards zero instead of rounding as the loop does.
		endY = projectileY - step * ((endX - projectileX) * GameCore.sin(aimOffset) / GameCore.cos(aimOffset));
	}

	static void updateProjectile() {
		if (projectile != null) {
			projectile.posX += projectile.velX;
			// Same doubled, rounded rise as computeLaunchPath, measured from launchX and launchY
			// with slope index launchAim; the sign of velX gives the direction.
			int rise = (projectile.posX - launchX) * 2 * GameCore.sin(launchAim) / GameCore.cos(launchAim);
			rise *= (projectile.velX < 0) ? -1 : 1;
			if (rise >= 0) {
				++rise;
				rise /= 2;
			} else {
				rise = (rise - 1) / 2;
			}
			projectile.posY = launchY - rise;
			projectile.advanceFrame();
			// The shot ends once it is not visible or its point lies in a tile value of 12 or
			// above.
			if (!projectile.updateVisibility() || GameCore.getTile(projectile.posX / 24, projectile.posY / 24) >= 12) {
				projectile = null;
			}
		}
	}

	static void drawProjectile() {
		if (projectile != null) {
			projectile.render(GameCore.cameraX, GameCore.cameraY);
		}
	}

	private int pickFrame() {
		switch (kind) {
		case 0:
			switch (attackPhase) {
			case 0:
				return 1;
			case 1:
				return 0;
			}
			return 1;
		case 1:
			switch (attackPhase) {
			case 0:
				return cache[4] == 1 ? 3 : 1;
			case 1:
				return cache[4] == 1 ? 3 : 0;
			case 2:
				return 1;
			case 3:
				return cache[4] == 1 ? 2 : 3;
			}
			return 1;
		default:
			return 1;
		}
	}

	private static boolean tryPortal() {
		GameActor player = (altMode ? GameCore.enemy : GameCore.player);
		for (int i = 0; i < GameCore.entityCount; ++i) {
			GameActor portal = GameCore.entities[i];
			if (portal != null && portal.kind2 == 67) {
				// A portal fires only when the player overlaps it, stands on ground or on a
				// parent, and the portal has a target id and orientation 1.
				if (!rectsIntersect(player.bounds, portal.bounds)) {
					continue;
				}
				if ((!player.onGround) && player.parent == null) {
					continue;
				}
				if (portal.targetId == -1) {
					continue;
				}
				if (portal.orientation != 1) {
					continue;
				}
				GameActor destination = GameCore.findActor(portal.targetId);
				if (destination != null && destination.kind2 == 67) {
					// With orientation 0 the portal is skipped by later calls.
					portal.orientation = 0;
					portal.setState(4);
					player.posX = destination.posX;
					player.posY = destination.posY;
					player.velX = 0;
					player.velY = 0;
					player.accelX = 0;
					player.accelY = 0;
					// Places the player at (240, 190) on screen.
					GameCore.cameraX = player.posX - 240;
					GameCore.cameraY = player.posY - 190;
				}
				// The first matching portal returns true even when no destination of kind2 67 is
				// found, so no other portal is tried this call.
				return true;
			}
		}
		return false;
	}

	protected static boolean isSpecialState() {
		switch (GameCore.player.state) {
		case 90:
		case 91:
		case 92:
		case 93:
		case 176:
		case 177:
		case 179: {
			return true;
		}
		}
		return false;
	}

    public static GameActor carrier;
    /**
     * Every field from here to maxCombo is static, so all GameActor instances share one value. A
     * write through this from one actor changes it for every other actor.
     */
    private static int aheadTileRight4;
    private static int aheadTileLeft4;
    private static int aheadTileRight3;
    private static int walkTicks;
    private static int aheadTileLeft1;
    private static int aheadTileRight1;
    private static int aheadTileLeft2;
    private static int aheadTileRight2;
    private static int aheadTileLeft3;
    protected GameActor heldActor = null;

    // Obtiene la entrada de las teclas y establece el movimiento.
    private boolean chooseInput() {
        this.heldActor = null;
        this.chargeLevel = 0;
        this.computeBounds();
        // Tile 34 under the feet and again 3 px below the bottom switches to swing handling
        // instead of normal movement.
        if (this.currentTile == 34) {
            if (GameCore.getTile(this.posX / 24, (this.bounds[3]+3) / 24) == 34) {
                return this.updateSwing();
            }
        }
        this.airborne = true;
        this.grounded = true;
        if (this.state == 14) {
            airborne = false;
            if (GameCore.hasAccumFlag(4112)) { // Izquierda
                if (this.facingLeft) {
                    this.setState(15);
                    this.velX = (!this.isFacingBlocked() && !isBlockedByWall()) ? (GameCore.speedLevel < 4) ? (-2816) : (-3840) : 0;
                } else {
                    this.facingLeft = true;
                }
            } else if (GameCore.hasAccumFlag(8256)) { // Derecha
                if (!this.facingLeft) {
                    this.setState(15);
                    this.velX = (!this.isFacingBlocked() && !isBlockedByWall()) ? (GameCore.speedLevel < 4) ? (2816) : (3840) : 0;
                } else {
                    this.facingLeft = false;
                }
            }
            // In state 14, releasing the hold key (16388, or 16398 with altControls) ends the
            // frame here. It returns false only when the actor is neither on the ground nor on a
            // parent.
            if (!GameCore.altLabels && !GameCore.hasAccumFlag(16388) || GameCore.altLabels && !GameCore.hasAccumFlag(16398)) {
                if (!this.onGround && this.parent == null) {
                    return false;
                }
                return true;
            }
        }
        if (this.state == 5) {
            this.velX = 0;
            if (this.animationDone) {
                this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
            }
            if (this.animationDone) {
                this.facingLeft = !this.facingLeft;
                this.updateJumpSpeed();
            }
            return true;
        }
        if (GameCore.hasAccumFlag(33024)) {
            if (this.velX != 0 && this.parent == null) {
                this.setState(15);
                return true;
            }
        } else {
            if (GameCore.hasAccumFlag(1) && (this.onGround || this.parent != null)) {
                this.velX = 0;
                this.velY = 0;
                this.setState(99);
                return true;
            }
            if (GameCore.hasAccumFlag(8256)) { // Movimiento a derecha
                if (!this.facingLeft) {
                    return this.updateJumpSpeed();
                }
                if (this.state == 2) {
                    this.velX = 0;
                    this.setState(5);
                    return true;
                }
                this.facingLeft = false;
            } else if (GameCore.hasAccumFlag(4112)) { // Movimiento a izquierda
                if (this.facingLeft) {
                    return this.updateJumpSpeed();
                }
                if (this.state == 2) {
                    this.velX = 0;
                    this.setState(5);
                    return true;
                }
                this.facingLeft = true;
            } else if (this.state == 2 && walkTicks >= 8 || this.state == 3) {
                if (this.state != 3) {
                    this.setState(3);
                    this.velX = 0;
                    return true;
                }
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (!this.animationDone) {
                    this.setState(3);
                    this.velX = 0;
                    return true;
                }
            }
        }
        return this.handleIdle();
    }

    private boolean handleIdle() {
        this.velX = 0;
        this.velY = 0;

        // Si no esta en el suelo ni sobre otro actor
        if (!this.onGround && this.parent == null) {
            this.startCharge(0);
            this.airborne = false;
            this.grounded = false;
            return false;
        }

        // headTile holds the tile id at the head row set in refreshTiles.
        if (this.headTile > 12) {
            this.setState(14);
        }

        if (this.state == 14) {
            if (GameCore.getTile(this.posX / 24, (this.bounds[1] / 24)-1) <= 12 && (
                    (!GameCore.altLabels && GameCore.hasAccumFlag(16388)) ||
                    ( GameCore.altLabels && GameCore.hasAccumFlag(16398)))) {
                this.setState(16);
                GameCore.triggerCrawlAction();
            }
        } else if (GameCore.hasAccumFlag(33024)) {
            this.setState(13);
        } else if (GameCore.frameCounter % 40 == 0) {
            this.pickRandomAction();
        } else if (this.isSpecialAnim()) {
            if (this.animationDone) {
                this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
            }
            if (this.animationDone) {
                this.setState(0);
            }
        } else {
            this.setState(0);
        }
        return true;
    }

    private boolean isSpecialAnim() {
        return this.state == 160 || this.state == 161 || this.state == 162;
    }

    private void pickRandomAction() {
        int choice;
        // Elige una accion distinta de la anterior
        for (choice = GameCore.random(160, 163); choice == lastChoice; choice = GameCore.random(160, 163)) {
        }
        lastChoice = choice;
        this.setState(choice);
    }

    private boolean updateJumpSpeed() {
        this.velY = 0;

        // Si no esta en el suelo ni sobre otro actor
        if (!this.onGround && this.parent == null) {
            this.startCharge(0);
            this.airborne = false;
            this.grounded = false;
            return false;
        }
        if (GameCore.getTile(this.posX / 24, this.bounds[1] / 24) >= 10) {
            this.setState(13);
            return false;
        }
        // Se posicionan en el suelo y no hay por donde seguir andando
        if (this.currentTile > 18 && this.currentTile <= 23 && (this.facingLeft && this.leftSideTile == 8 || !this.facingLeft && this.rightSideTile == 8)) {
            this.setState(0);
            this.velX = 0;
        }
        else if (this.currentTile > 18 && this.currentTile <= 23 && (!this.facingLeft && this.groundRightTile < 12 && !this.wallOnRight || this.facingLeft && this.groundLeftTile < 12 && !this.wallOnLeft) && this.parent == null) {
            // At a ledge with no parent, the actor switches to state 4 at ±2816.
            this.setState(4);
            this.velX = (this.facingLeft ? -2816 : 2816);
        }
        else if (this.state != 14 && this.state != 15) {
            if (this.state != 2) {
                walkTicks = 0;
            }
            this.setState(2);
            if (this.currentTile == 25 || this.currentTile == 24 || this.currentTile == 26 || this.currentTile == 27) {
                // On tiles 24..27, moving against the rise is slower. Rightward on 26/27 and
                // leftward on 24/25 use ±2048; the other direction uses ±4608.
                if (!this.facingLeft) {
                    this.velX = (this.currentTile == 26 || this.currentTile == 27) ? 2048 : 4608;
                } else {
                    this.velX = (this.currentTile == 25 || this.currentTile == 24) ? -2048 : -4608;
                }
            } else {
                // A side probe value of 18..23, set in moveWithCollision, slows the walk from 4096
                // to 2560.
                if (!this.facingLeft) {
                    this.velX = (this.rightSideTile < 18 || this.rightSideTile > 23) ? 4096 : 2560;
                } else {
                    this.velX = (this.leftSideTile < 18 || this.leftSideTile > 23) ? -4096 : -2560;
                }
            }
        }
        if (this.currentTile == 14 || this.currentTile == 15 || this.currentTile == 24 || this.currentTile == 25) {
            // e.g. velX 4096 gives velY 2048. A leftward -4096 gives -2048, which the clamp below
            // discards.
            this.velY = this.velX >> 1;
        } else if (this.currentTile == 17 || this.currentTile == 16 || this.currentTile == 27 || this.currentTile == 26) {
            this.velY = -this.velX >> 1;
        } else if (this.currentTile == 12) {
            this.velY = this.velX;
        } else if (this.currentTile == 13) {
            this.velY = -this.velX;
        } else if (this.currentTile == 28 || this.currentTile == 29 || this.currentTile == 30) {
            this.velY = this.velX / 3;
        } else if (this.currentTile == 33 || this.currentTile == 32 || this.currentTile == 31) {
            this.velY = -this.velX / 3;
        }
        // Slope speed only ever pushes down; a negative result from moving uphill is dropped. The
        // upward lift comes from moveWithCollision subtracting the depth returned by refreshTiles.
        if (this.velY < 0) {
            this.velY = 0;
        }
        return true;
    }

    private static boolean isTargetValidForGrab() {
        // Beyond the state lists, the carrier must be within 50 px horizontally and 11 px
        // vertically of the player. States 25 and 51 count only from frame 6 on.
        return !GameActor.exitRequested && GameActor.carrier != null && GameActor.carrier.health > 0 && GameActor.carrier.isPlayerAhead() && (
                (GameActor.carrier.kind2 == 27 && (
                        GameActor.carrier.state != 52 &&
                        GameActor.carrier.state != 53 &&
                        GameActor.carrier.state != 12 &&
                        GameActor.carrier.state != 38 &&
                        GameActor.carrier.state != 69 &&
                        GameActor.carrier.state != 70 &&
                        GameActor.carrier.state != 71 &&
                        GameActor.carrier.state != 72 &&
                        GameActor.carrier.state != 73 &&
                        GameActor.carrier.state != 74 &&
                        GameActor.carrier.state != 67 &&
                        GameActor.carrier.state != 68 &&
                        GameActor.carrier.state != 19 &&
                        (GameActor.carrier.state != 25 && GameActor.carrier.state != 51 || GameActor.carrier.frameIndex >= 6))
                ) || (GameActor.carrier.kind2 == 53
                        && GameActor.carrier.state != 19
                        && GameActor.carrier.state != 12
                        && GameActor.carrier.state != 17
                        && GameActor.carrier.state != 13
                        && GameActor.carrier.state != 14
                        && GameActor.carrier.state != 4
                        && GameActor.carrier.state != 5
                        && GameActor.carrier.state != 21
                        && GameActor.carrier.state != 15
                        && GameActor.carrier.state != 9)
        ) && Math.abs(GameActor.carrier.posX - GameCore.player.posX) < 51 && Math.abs(GameActor.carrier.posY - GameCore.player.posY) < 12;
    }

    private void checkGrabbed() {
        GameActor.chasing = false;
        // chasing is reset on every call and set only when the actor lands on the carrier this
        // frame.
        if (this.state != 155 && this.state != 156 && this.state != 174 && !GameActor.wasHit && GameActor.carrier != null && (GameActor.carrier.kind2 == 27 || GameActor.carrier.kind2 == 53) && GameActor.carrier.health > 0) {
            this.computeBounds();
            int midX = (this.bounds[0] + this.bounds[2]) / 2;
            int bottom = this.bounds[3];
            GameActor.carrier.computeEdgeOffset();
            // Requires falling (velY > 0), a carrier within 31 px of the actor's horizontal
            // middle, and a bottom below carrier.posY - 55.
            if (GameActor.carrier.posX < midX + 32 && GameActor.carrier.posX > midX - 32 && bottom > GameActor.carrier.posY - 55 && this.velY > 0 && isBonusType(GameCore.player.state) && !isPowerUpType(GameCore.player.state)) {
                this.velX = (this.accelX = 0);
                this.posX = GameActor.carrier.posX;

                // Se coloca encima del actor que lo lleva
                this.posY = GameActor.carrier.posY - 20;

                GameActor.chasing = true;
            }
        }
    }

    private void checkHeavyNearby() {
        GameActor.fleeing = false;
        if (this.state != 155 && this.state != 156 && this.state != 174 && GameActor.carrier != null && (GameActor.carrier.kind2 == 27 || GameActor.carrier.kind2 == 53) && GameActor.carrier.health > 0) {
            GameActor.carrier.computeEdgeOffset();
            // fleeing is recomputed each call. It needs the carrier within 45 of the player, not
            // facing it, and the actor grounded.
            if (GameActor.carrier.distToPlayer < 45 && GameActor.carrier.isPlayerAhead() && !GameActor.carrier.isFacingPlayer() && GameCore.hasKeyFlag(65568) && this.grounded) {
                GameActor.fleeing = true;
            }
        }
    }

    private boolean updateSwing() {
        this.airborne = false;
        this.grounded = true;
        // exitRequested stays true afterwards, which makes isTargetValidForGrab return false.
        // shieldTimer is reset only while exitEnabled is false.
        GameActor.exitRequested = true;

        if (GameActor.exitRequested != GameActor.exitEnabled) {
            GameActor.shieldTimer = 0;
            GameActor.skipNextFrame = true;
        }

        if (GameCore.hasAccumFlag(4112)) {
            this.velX = -768;
            this.setState(158);
            this.facingLeft = true;
            // The sign of each push is drawn at random when the push starts, not taken from the
            // key held, so either key can tip the swing either way.
            if (GameActor.skipNextFrame) {
                GameActor.maxCombo = ((GameCore.random(0, 2) > 0) ? 5 : -5);
                GameActor.skipNextFrame = false;
            }
            GameActor.shieldTimer += GameActor.maxCombo;
        } else if (GameCore.hasAccumFlag(8256)) {
            this.velX = 768;
            this.setState(158);
            this.facingLeft = false;
            if (GameActor.skipNextFrame) {
                GameActor.maxCombo = ((GameCore.random(0, 2) > 0) ? 5 : -5);
                GameActor.skipNextFrame = false;
            }
            GameActor.shieldTimer += GameActor.maxCombo;
        } else {
            this.setState(159);
            this.velX = 0;
            // With no key held the swing decays by 5 per frame toward zero. The next key press
            // draws a new sign.
            if (GameActor.shieldTimer > 5) {
                GameActor.shieldTimer -= 5;
            } else if (GameActor.shieldTimer < -5) {
                GameActor.shieldTimer += 5;
            } else {
                GameActor.shieldTimer = 0;
            }
            GameActor.skipNextFrame = true;
        }
        // Se balancea demasiado y se cae
        if (GameActor.shieldTimer / 10 <= -25 || GameActor.shieldTimer / 10 >= 25) {
            GameCore.player.velX = 0;
            GameCore.player.velY = 0;
            GameCore.player.posY += 24;
            GameCore.player.setState(26);
        }
        return true;
    }

    private static void updateInputFlags() {
        if (GameCore.hasKeyFlag(16388) || GameCore.hasAccumFlag(16388)) {
            // Presses stay latched in inputMask until clearInputFlags runs, so tryLedgeClimb still
            // sees a press from earlier.
            GameActor.inputMask |= 0x4004;
        }
        if (GameCore.hasKeyFlag(8) || GameCore.hasAccumFlag(8)) {
            GameActor.inputMask |= 8;
        }
        if (GameCore.hasKeyFlag(2) || GameCore.hasAccumFlag(2)) {
            GameActor.inputMask |= 2;
        }
    }

    public static void clearInputFlags() {
        GameActor.inputMask = 0;
    }

    private boolean isOnSlopeTile() {
        return (this.currentTile >= 12 && this.currentTile <= 17) || (this.currentTile >= 28 && this.currentTile <= 33);
    }

    private int refreshTiles() {
        int lift;
        int footY;
        int column;
        while (true) {
            this.prevGroundTile = this.currentTile;
            boolean onSlope;
            if (this == GameCore.player) {
                onSlope = this.isOnSlopeTile();
            } else {
                onSlope = false;
            }
            this.computeBounds();
            // adjustForSlopes may move the actor, so bounds are computed again before sampling.
            lift = this.adjustForSlopes();
            this.computeBounds();
            int headY = this.bounds[1];
            footY = this.bounds[3] + 1;
            this.onGround = false;
            this.adjustY = (this.velY != 0 || this.velX != 0);
            column = this.posX / 24;
            this.headTile = GameCore.getTile(column, headY / 24);
            this.tileBelowHead = GameCore.getTile(column, headY / 24 + 1);
            this.currentTile = GameCore.getTile(column, footY / 24);
            this.feetTile = GameCore.getTile(column, footY / 24 - 1);
            this.tileBelowGround = GameCore.getTile(column, footY / 24 + 1);
            this.groundLeftTile = GameCore.getTile(column - 1, footY / 24);
            this.groundRightTile = GameCore.getTile(column + 1, footY / 24);
            this.midLeftTile = GameCore.getTile(this.bounds[0] / 24, (this.bounds[1] + this.bounds[3]) / 2 / 24);
            this.midRightTile = GameCore.getTile(this.bounds[2] / 24, (this.bounds[1] + this.bounds[3]) / 2 / 24);
            this.topLeftTile = GameCore.getTile(this.bounds[0] / 24, this.bounds[1] / 24);
            this.topRightTile = GameCore.getTile(this.bounds[2] / 24, this.bounds[1] / 24);
            this.bottomLeftTile = GameCore.getTile(this.bounds[0] / 24, this.bounds[3] / 24);
            this.bottomRightTile = GameCore.getTile(this.bounds[2] / 24, this.bounds[3] / 24);
            // Only the player standing on a slope tile (12..17 or 28..33) repeats the sampling.
            // Every other case runs once.
            if (this != GameCore.player || !onSlope || this.currentTile == this.prevGroundTile) {
                break;
            }
            // El jugador cambio de tile en pendiente: se ajusta a la rejilla y se recalcula
            this.posY = (this.posY + 12) / 24 * 24 - 1;
            this.fixedY = this.posY << 8;
        }
        // Only kind2 13 samples the tiles one to four rows below the feet on both neighbouring
        // columns.
        if (this.kind2 == 13) {
            this.aheadTileLeft1 = GameCore.getTile(column - 1, footY / 24 + 1);
            this.aheadTileRight1 = GameCore.getTile(column + 1, footY / 24 + 1);
            this.aheadTileLeft2 = GameCore.getTile(column - 1, footY / 24 + 2);
            this.aheadTileRight2 = GameCore.getTile(column + 1, footY / 24 + 2);
            this.aheadTileLeft3 = GameCore.getTile(column - 1, footY / 24 + 3);
            this.aheadTileRight3 = GameCore.getTile(column + 1, footY / 24 + 3);
            this.aheadTileLeft4 = GameCore.getTile(column - 1, footY / 24 + 4);
            this.aheadTileRight4 = GameCore.getTile(column + 1, footY / 24 + 4);
        }
        if (this.currentTile >= 10) {
            // lift is how far the pixel below the feet lies into its row. The slope branches
            // subtract the surface height at this column, so moveWithCollision lifts the actor by
            // exactly that much.
            lift = footY % 24;
            // headTile and tileBelowHead hold the tiles at the head row and the row below it. When
            // both are 12 or more, adjustY is cleared so no vertical correction is applied.
            if (this.headTile >= 12 && this.tileBelowHead >= 12) {
                this.adjustY = false;
            } else if (this.feetTile >= 10 && this.feetTile != 34) {
                lift += 24;
                this.tileBelowGround = this.currentTile;
                this.currentTile = this.feetTile;
                this.onLevelGround = false;
            }
            this.onGround = true;
            if ((this.currentTile >= 14 && this.currentTile <= 17) || (this.currentTile >= 24 && this.currentTile <= 27)) {
                // On tiles 14/15 and 24/25 the surface drops as x grows; 16/17 and 26/27 are the
                // mirror case. step runs 0..11 across the tile, e.g. posX%24 of 10 subtracts 5 on
                // tile 14 and 17 on tile 15.
                int step = this.posX % 24 >> 1;
                if (this.currentTile == 14 || this.currentTile == 24) {
                    lift -= step;
                } else if (this.currentTile == 15 || this.currentTile == 25) {
                    step += 12;
                    lift -= step;
                } else if (this.currentTile == 16 || this.currentTile == 26) {
                    lift -= 12 - step + 12;
                } else if (this.currentTile == 17 || this.currentTile == 27) {
                    lift -= 12 - step;
                }
                this.onLevelGround = false;
                this.adjustY = true;
            } else if (this.currentTile == 12) {
                lift -= this.posX % 24;
                this.onLevelGround = false;
                this.adjustY = true;
            } else if (this.currentTile == 13) {
                lift -= 24 - this.posX % 24;
                this.onLevelGround = false;
                this.adjustY = true;
            } else if (this.currentTile >= 28 && this.currentTile <= 33) {
                // For three-tile slopes step runs 0..7. Tiles 28..30 add 0, 8 and 16, while 31..33
                // count down from 24, 16 and 8.
                int step = this.posX % 24 / 3;
                if (this.currentTile == 28) {
                    lift -= step;
                }
                if (this.currentTile == 29) {
                    step += 8;
                    lift -= step;
                } else if (this.currentTile == 30) {
                    step += 16;
                    lift -= step;
                } else if (this.currentTile == 31) {
                    lift -= 24 - step;
                } else if (this.currentTile == 32) {
                    lift -= 16 - step;
                } else if (this.currentTile == 33) {
                    lift -= 8 - step;
                }
                this.onLevelGround = false;
                this.adjustY = true;
            }
        }
        return lift;
    }

    private boolean isBlockedByWall() {
        // True at a ledge: on a tile above 18, the floor tile beside it in the facing direction is
        // below 12, and no wall flag is set on that side.
        return !this.isInRange(this.currentTile) && this.currentTile > 18 && (
                (!this.facingLeft && this.groundRightTile < 12 && !this.wallOnRight)
                        || (this.facingLeft && this.groundLeftTile < 12 && !this.wallOnLeft)
        );
    }

    private boolean isFacingBlocked() {
        // The sign of velX picks the side, and facing is used only when velX is 0. wallOnLeft is
        // the left-wall flag and wallOnRight the right one.
        return this.velX < 0 ? this.wallOnLeft : (this.velX > 0 ? this.wallOnRight : (this.facingLeft ? this.wallOnLeft : this.wallOnRight));
    }

    private int adjustForSlopes() {
        int result = 0;
        if (this.kind2 != 0 || !isBonusType(this.state)) {
            return result;
        }
        if (this.velY <= 0 && (GameCore.getTile(this.posX / 24, this.bounds[1] / 24) >= 12 || GameCore.getTile(this.posX / 24, (this.bounds[1] - 12) / 24) >= 12)) {
            this.liftOutOfWall();
            result = 99;
        }
        final int bottomLeft = GameCore.getTile(this.bounds[0] / 24, this.bounds[3] / 24);
        final int bottomRight = GameCore.getTile(this.bounds[2] / 24, this.bounds[3] / 24);
        final int topLeft = GameCore.getTile(this.bounds[0] / 24, this.bounds[1] / 24);
        final int topRight = GameCore.getTile(this.bounds[2] / 24, this.bounds[1] / 24);
        if (this.velX <= 0 && ((((bottomLeft >= 18 && bottomLeft <= 23) || bottomLeft == 8) && bottomRight < 12) || (((topLeft >= 18 && topLeft <= 23) || topLeft == 8) && topRight < 12))) {
            this.snapRight();
        } else if (this.velX >= 0 && ((((bottomRight >= 18 && bottomRight <= 23) || bottomRight == 8) && bottomLeft < 12) || (((topRight >= 18 && topRight <= 23) || topRight == 8) && topLeft < 12))) {
            this.snapLeft();
        }
        return result;
    }

    private void snapRight() {
        this.hitWall = true;
        // Moves right so bounds[0] lands on the next column boundary, e.g. posX 100 with bounds[0]
        // 88 gives posX 108 and a left edge of 96.
        this.posX += (this.posX - this.bounds[0]) / 24 * 24 + (24 - this.bounds[0] % 24);
        this.fixedX = this.posX << 8;
    }

    private void snapLeft() {
        this.hitWall = true;
        // Moves left so bounds[2] ends on the last pixel of the previous column, e.g. posX 100
        // with bounds[2] 110 gives posX 85 and a right edge of 95.
        this.posX -= (this.bounds[2] - this.posX) / 24 * 24 + (this.bounds[2] % 24 + 1);
        this.fixedX = this.posX << 8;
    }

    private void liftOutOfWall() {
        int headOffset = this.posY - this.bounds[1];
        while (GameCore.getTile(this.posX / 24, (this.posY - headOffset) / 24) < 12) {
            this.posY--;
        }
        this.fixedY = this.posY << 8;
    }

    private void moveWithCollision(boolean move) {
        this.onLevelGround = true;
        this.hitWall = false;
        int lift;
        lift = this.refreshTiles();
        int leftX = this.bounds[0] - 1;
        int rightX = this.bounds[2] + 1;
        int top = this.bounds[1];
        // The lowest 12 pixels (24 in state 2) are left out of the side probes, so a low step at
        // the feet is not taken as a wall.
        int probeBottom = this.bounds[3] - 12;
        if (this.state == 2) {
            probeBottom -= 12;
        }
        this.wallOnRight = false;
        this.hitCeiling = false;
        this.wallOnLeft = false;
        this.rightSideTile = (this.leftSideTile = 0);
        if (move) {
            if (this.adjustY) {
                if (this.currentTile >= 10) {
                    this.posY -= lift;
                } else if (this.headTile >= 12 && this.headTile != 23) {
                    this.hitCeiling = true;
                    // Pushes the top down past the ceiling row it overlaps, e.g. a top at 50 moves
                    // 23 to 73, just below that row.
                    this.posY += 24 - top % 24 + 1;
                }
            }
            this.computeBounds();
            leftX = this.bounds[0] - 1;
            rightX = this.bounds[2] + 1;
            top = this.bounds[1];
            probeBottom = this.bounds[3] - 12;
        }
        // leftAboveHead and rightAboveHead are the side tiles one row above the head. If that row
        // is also a wall, leftWallHeight and rightWallHeight count the wall height from there.
        final int leftAboveHead = GameCore.getTile(leftX / 24, top / 24 - 1);
        final int rightAboveHead = GameCore.getTile(rightX / 24, top / 24 - 1);
        int tile;
        for (int row = top / 24; row <= probeBottom / 24; row++) {
            tile = GameCore.getTile(leftX / 24, row);
            // leftSideTile and rightSideTile keep the highest tile id seen on each side, starting
            // from 0. Tiles 18..23 and 8 count as walls: wallOnLeft marks the left side and
            // wallOnRight the right. The scan stops at the first wall row.
            if (tile > this.leftSideTile) {
                this.leftSideTile = tile;
                if ((this.leftSideTile >= 18 && this.leftSideTile <= 23) || this.leftSideTile == 8) {
                    if (leftAboveHead >= 18 && leftAboveHead <= 23) {
                        this.leftWallHeight = probeBottom / 24 - (top / 24 - 1) + 1;
                    } else {
                        this.leftWallHeight = probeBottom / 24 - row + 1;
                    }
                    this.wallOnLeft = true;
                }
            }
            tile = GameCore.getTile(rightX / 24, row);
            if (tile > this.rightSideTile) {
                this.rightSideTile = tile;
                if ((this.rightSideTile >= 18 && this.rightSideTile <= 23) || this.rightSideTile == 8) {
                    if (rightAboveHead >= 18 && rightAboveHead <= 23) {
                        this.rightWallHeight = probeBottom / 24 - (top / 24 - 1) + 1;
                    } else {
                        this.rightWallHeight = probeBottom / 24 - row + 1;
                    }
                    this.wallOnRight = true;
                }
            }
            if (this.wallOnLeft || this.wallOnRight) {
                break;
            }
        }
        if (move && this.onLevelGround) {
            // A wall on both sides or on neither clears both flags and nothing is pushed. Only a
            // one-sided wall moves the actor.
            if (this.wallOnLeft == this.wallOnRight) {
                this.wallOnRight = false;
                this.wallOnLeft = false;
            } else if (this.velX <= 0) {
                if (this.wallOnLeft) {
                    // Adding 24 keeps the modulo non-negative when leftX is -1. The left probe ends on
                    // the last pixel of its column, e.g. leftX=50 moves right 21.
                    this.posX += 24 - (leftX + 24) % 24 - 1;
                    this.refreshTiles();
                } else {
                    // Moves left by how far the right probe lies into its column, e.g. rightX=77 moves
                    // 5, so the probe lands on the column's first pixel.
                    this.posX -= rightX % 24;
                    this.refreshTiles();
                }
            } else if (this.wallOnRight) {
                this.posX -= rightX % 24;
                this.refreshTiles();
            } else {
                this.posX += 24 - (leftX + 24) % 24 - 1;
                this.refreshTiles();
            }
        }
        this.computeBounds();
        // These are kept for alignPosition flags 0x4 and 0x20.
        this.centerX = this.bounds[0] + this.bounds[2] >> 1;
        this.centerY = this.bounds[1] + this.bounds[3] >> 1;
    }

    private boolean canBeHitBy(final GameActor entity) {
        // kind2 72 ignores walls between actors. An actor with health 0 or less is never hit.
        if (this.kind2 != 72 && this.hasWallBetween(entity) || this.health <= 0) {
            return false;
        }
        Math.abs(this.posX - entity.posX);
        // && binds tighter than ||: being in range is enough, while overlapping bounds count only
        // outside the special state.
        return this.isInRange(entity) || GameActor.rectsIntersect(entity.bounds, this.bounds) && !GameActor.isSpecialState();
    }

    private void alignPosition(final int state, final int flags) {
        if ((this.kind2 == 13) && GameActor.altMode && (state == 25)) {
            GameActor.savedY = this.posY;
        }
        // Without bit 0x1, the new state is set first and its bounds are used. With it, the old
        // bounds are used and the state changes afterwards.
        if ((flags & 0x1) == 0x0) {
            this.setState(state);
            this.computeBounds();
        }
        // Only the first matching flag in each group applies, checked in this order.
        if ((flags & 0x800) != 0x0) {
            this.posX = this.bounds[0];
        } else if ((flags & 0x1000) != 0x0) {
            this.posX = this.bounds[2];
        } else if ((flags & 0x4) != 0x0) {
            this.posX += this.centerX - (this.bounds[0] + this.bounds[2] >> 1);
        } else if ((flags & 0x8) != 0x0) {
            // Centres posX in its column, e.g. 100 becomes 108.
            this.posX -= this.posX % 24 - 12;
        }
        if ((flags & 0x40) != 0x0) {
            this.posY = this.bounds[1];
        } else if ((flags & 0x80) != 0x0) {
            this.posY = this.bounds[3];
        } else if ((flags & 0x2000) != 0x0) {
            // 0x2000 floors the bottom to its row and 0x4000 rounds it to the nearest row; both
            // end one pixel above the boundary.
            this.posY = this.bounds[3] / 24 * 24 - 1;
        } else if ((flags & 0x4000) != 0x0) {
            this.posY = (this.bounds[3] + 12) / 24 * 24 - 1;
        } else if ((flags & 0x100) != 0x0) {
            // 0x100 puts posY on the last pixel of the row above the top, and 0x200 on the last
            // pixel of the top's own row.
            this.posY = this.bounds[1] / 24 * 24 - 1;
        } else if ((flags & 0x200) != 0x0) {
            this.posY = (this.bounds[1] / 24 + 1) * 24 - 1;
        } else if ((flags & 0x20) != 0x0) {
            this.posY += this.centerY - (this.bounds[1] + this.bounds[3] >> 1);
        } else if ((flags & 0x400) != 0x0) {
            this.posY += this.posY - this.bounds[1];
        }
        if ((flags & 0x10) != 0x0) {
            // Centres posY in its row, after any other vertical flag has applied.
            this.posY -= this.posY % 24 - 12;
        }
        if ((flags & 0x1) != 0x0) {
            this.setState(state);
        }
    }

    private boolean tryLedgeClimb(int column, int row) {
        // Refuses when key 2 is latched and the actor's column is left of the given one, or key 8
        // is latched and its column is right of it.
        if (((GameCore.hasKeyFlag(2) || GameCore.hasAccumFlag(2) || (GameActor.inputMask & 2) != 0x0) && this.posX / 24 < column) || ((GameCore.hasKeyFlag(8) || GameCore.hasAccumFlag(8) || (GameActor.inputMask & 8) != 0x0) && this.posX / 24 > column)) {
            return false;
        }
        // A tile of 19 or more in the row above shifts the check up one row.
        if (GameCore.getTile(column, row - 1) >= 19) {
            --row;
        }
        if (GameCore.getTile(column, row) < 19) {
            return false;
        }
        // The left side is tried first, so when both sides are open the actor goes to the left
        // edge of the given column facing right.
        if (GameCore.getTile(column - 1, row) <= 10 && GameCore.getTile(column - 1, row - 1) <= 10 && GameCore.getTile(column, row - 1) <= 10 && GameCore.getTile(column - 1, row + 1) <= 10 && GameCore.getTile(column - 1, row + 2) <= 10) {
            this.posX = column * 24;
            this.facingLeft = false;
            return true;
        }
        if (GameCore.getTile(column + 1, row) <= 10 && GameCore.getTile(column + 1, row - 1) <= 10 && GameCore.getTile(column, row - 1) <= 10 && GameCore.getTile(column + 1, row + 1) <= 10 && GameCore.getTile(column + 1, row + 2) <= 10) {
            this.facingLeft = true;
            this.posX = column * 24 + 24;
            return true;
        }
        return false;
    }

    protected static void activateTrigger(final int id, final int flip) {
        if (GameCore.indexOfKey(id) > -1) {
            // An event with this id takes precedence over an actor with the same id.
            // eventTriggered is set only when flip is 0.
            if (flip == 0) {
                GameCore.cinematic = true;
            }
            GameCore.resetState(GameCore.indexOfKey(id));
        } else {
            final GameActor entity = GameCore.findActor(id);
            if (entity != null) {
                if (entity.kind2 == 32) {
                    // From chargeLevel 2 this takes two triggers. The first sets 1; the second
                    // clears flag bits 0x20 and 0x80, resets the clamp range and sets -1.
                    if (entity.chargeLevel == 1 || entity.chargeLevel == 7) {
                        entity.flags &= 0xFFFFFFDF;
                        entity.flags &= 0xFFFFFF7F;
                        GameActor.clampToBounds = false;
                        GameCore.clampMin = 0;
                        GameCore.clampMax = 0;
                        entity.chargeLevel = -1;
                    } else if (entity.chargeLevel == 2) {
                        entity.chargeLevel = 1;
                    }
                } else if (entity.kind2 == 57) {
                    entity.orientation = 1;
                    entity.setState(1);
                } else if (entity.orientation == 0) {
                    entity.orientation = 1;
                } else {
                    entity.orientation = 0;
                }
            }
        }
    }

    static boolean jumpLocked = false;
    private static int attackPhaseLimit;

    /**
     * Per-frame state machine update.
     */
    private void updateState2(GameActor actor) {
        if (this.stepCount > 0) {
        	this.stepCount--;
        }
        if (this.flinching) {
        	this.updateSweep(actor);
            // Checked after updateSweep has moved pathY. The sweep ends once its x, shifted back
            // to pixels, is again within 48 px on the side the actor started from.
            if ((this.facingLeft && this.pathY >> 8 <= this.posX + 48) || (!this.facingLeft && this.pathY >> 8 >= this.posX - 48)) {
                this.flinching = false;
            }
        }
        // Base damage for the current difficulty. States 10/36 double it and 14/40 multiply it by
        // six. It is taken from health in states 52/53 and passed to updateCombat.
        int damage = damageByLevel[GameCore.selectedSlot];
        // States 52/53 zero their own velocity and skip physics.
        if (this.state != 52 && this.state != 53) {
        	this.updatePhysics();
        }
        // A queued state is applied before the switch, so it takes effect this frame.
        if (this.pendingState != -1) {
            this.setState(this.pendingState);
            this.pendingState = -1;
        }
        switch (this.state) {

            case 2:
            case 28:
                this.velX = this.facingLeft ? 1280 : -1280;
                if (this.engaged) {
                    if (this.aiActive) {
                        this.timer = (this.kind == 1) ? 5 : 0;
                        this.setState(1);
                    }
                } else {
                    this.setState(0);
                }
                // This overrides the move to state 1 above, so an actor that cannot attack always
                // ends this frame idle.
                if (!this.canAttack2) {
                    this.setState(0);
                }
                break;

            case 0:
            case 26:
                this.velX = 0;
                if (this.engaged) {
                    if (this.aiActive) {
                        // Close targets get a short wind-up (5 ticks for kind 1, 0 otherwise) and
                        // far ones 10 ticks.
                        if (this.distToPlayer <= 95) {
                            this.timer = (this.kind == 1) ? 5 : 0;
                        } else {
                            this.timer = 10;
                        }
                        this.setState(1);
                    } else if (--this.timer > 0) {
                    } else if (this.canAttack2) {
                        this.setState(2);
                    }
                }
                break;

            case 1:
            case 27:
                this.velX = 0;
                if (--this.timer > 0) {
                } else if (this.aiActive) {
                    if (this.distToPlayer <= 95) {
                        this.setState((this.kind == 1) ? 64 : 63);
                    } else {
                        // aim a sweep either above or below the player
                        this.isAgainstBoss = (GameCore.random(0, 2) == 0);
                        this.isReturning = false;
                        this.hasHitOnce = false;
                        this.pathX = 0;
                        // pathY holds the sweep's horizontal position in <<8 fixed point, starting
                        // 48 px ahead of the actor; startY starts 48 px above it when aiming high
                        // and 32 px above when aiming low.
                        this.pathY = (this.posX + (this.facingLeft ? 48 : -48)) << 8;
                        this.startY = (this.posY - (this.isAgainstBoss ? 48 : 32)) << 8;
                        // The shift binds looser than the addition, so this is (player x plus or
                        // minus 25) << 8; the same holds for both targets on the next line.
                        this.sweepLimit = GameCore.player.posX + (this.facingLeft ? -25 : 25) << 8;
                        this.sweepSpare = this.isAgainstBoss ? (GameCore.player.posY - 50 << 8) : (GameCore.player.posY + 15 << 8);
                        this.speedX = this.facingLeft ? 1792 : -1792;
                        // Slope of the sweep so it reaches the target height as it reaches the
                        // target x. For example, facing right at (200, 300) with the player at
                        // (100, 300) and aiming low: pathY=152<<8=38912, sweepLimit=125<<8=32000,
                        // startY=268<<8=68608, sweepSpare=315<<8=80640, speedX=-1792, so
                        // speedY=-1792*12032/-6912=3119.
                        this.speedY = this.speedX * (this.sweepSpare - this.startY) / (this.sweepLimit - this.pathY);
                        // 23 aims high and 24 aims low; the shift below turns them into 49/50 for
                        // kind 1.
                        int next = this.isAgainstBoss ? 0 : 1;
                        next += 23;
                        this.setState(next);
                    }
                } else if (this.engaged && this.canAttack2) {
                    this.setState(2);
                }
                break;

            case 5:
            case 6:
            case 31:
            case 32:
                this.velX = 0;
                // animationDone is set once the sequence wraps. Pinning frameIndex to the last frame
                // keeps the final pose for the frame the transition happens in. The same pattern
                // is used throughout.
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.timer = 10;
                    this.setState(1);
                }
                break;

            case 7:
            case 33:
                this.velX = this.facingLeft ? -256 : 256;
                if (!this.canTurn) {
                    this.velX = 0;
                }
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.updateFacing();
                    this.facingLeft = !this.facingLeft;
                    this.velX = 0;
                    if (this.health > 0) {
                        // A remaining stepCount parks the actor in 56/57 until the counter
                        // decremented at the top of this method reaches 0.
                        if (this.stepCount > 0) {
                            this.setState((this.kind == 1) ? 57 : 56);
                        } else {
                            this.setState(0);
                        }
                    } else {
                        int randomIndex = GameCore.random(0, 3);
                        // Death animations alternate by kind: index k gives 69+2k for kind 0 and
                        // 70+2k for kind 1. For k from 0 to 2 this stays within the 69-74 cases
                        // below.
                        this.setState((this.kind == 1) ? (70 + randomIndex * 2) : (69 + randomIndex * 2));
                        GameCore.countKill(0);
                        GameCore.playSound(25, false);
                    }
                }
                break;

            case 9:
            case 35:
                this.velX = this.velY = 0;
                if (this.animationDone) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.setState(10);
                }
                break;

            case 10:
            case 36:
                damage *= 2;
                break;

            case 8:
            case 34:
            case 55:
                if (this.child != null && (this.state == 34 || this.state == 55)) {
                    this.child = null;
                    this.attackPhase = 0;
                }
                this.engaged = true;
                this.velX = this.velY = 0;
                if (this.animationDone) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.setState(9);
                }
                break;

            case 11:
            case 37:
                if (this.animationDone) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    if (this.health > 0) {
                        this.setState(13);
                    } else {
                        this.setState(12);
                        this.onKilled();
                        GameCore.playSound(25, false);
                    }
                }
                break;

            case 12:
            case 38:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
                this.velX = this.velY = 0;
                if (this.animationDone) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.computeBounds();
                    // The shared companion reference is dropped only if it points at this dying
                    // actor.
                    if (companion == actor) {
                        companion = null;
                    }
                    this.setState(19);
                    if (this.isFinalPhase()) {
                        this.spawnEntity();
                    }
                }
                break;

            case 13:
            case 39:
                this.velX = this.velY = 0;
                if (this.animationDone) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.setState(0);
                }
                break;

            case 14:
            case 40:
                damage *= 6;
                break;

            case 15:
            case 41:
                // Sub-index 0 is seen only on the first tick of frame 5, so the message is sent
                // once per pass.
                if (this.frameIndex == 5 && this.frameSubIndex == 0) {
                    GameCore.player.handleMessage(42, 5, 0, actor);
                }
                if (this.animationDone) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.setState(0);
                }
                break;

            case 16:
            case 17:
            case 18:
            case 42:
            case 43:
            case 44:
                this.velX = 0;
                if (GameCore.player.state != 124 && GameCore.player.state != 125 && GameCore.player.state != 126) {
                    this.setState((this.kind == 1) ? 64 : 63);
                }
                break;

            case 19:
            case 45:
                this.health = 0;
                // -17 clears bit 0x10 and keeps all other flags.
                this.flags &= -17;
                break;

            case 20:
            case 46:
                if (this.animationDone) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.setState((this.kind == 0) ? 0 : 26);
                }
                break;

            case 21:
            case 47:
                if (isGroupOne(GameCore.player.state) && this.distToPlayer < 490) {
                    if (this.distToPlayer < 150) {
                        this.velX = 0;
                        if (this.animationDone) {
                        	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                        }
                        if (this.animationDone) {
                            this.setState((this.kind == 0) ? 20 : 46);
                        }
                    } else {
                        this.velX = (this.facingLeft ? 2560 : -2560);
                    }
                } else {
                    this.velX = 0;
                }
                break;

            case 22:
            case 48:
                if (this.animationDone) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.setState((this.kind == 1) ? 64 : 63);
                }
                break;

            case 23:
            case 24:
            case 49:
            case 50:
                // This break leaves the whole switch, so the actor stays on frame 2 while the
                // sweep runs; states 58-61 then wait for flinching to clear.
                if (this.frameIndex == 2) {
                    this.flinching = true;
                    break;
                }
                if (this.animationDone) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    if (this.isAgainstBoss) {
                        this.setState((this.kind == 1) ? 59 : 58);
                    } else {
                        this.setState((this.kind == 1) ? 61 : 60);
                    }
                }
                break;

            case 58:
            case 59:
            case 60:
            case 61:
                if (!this.flinching) {
                    this.setState(0);
                }
                break;

            case 25:
            case 51:
                this.velX = 0;
                if (this.animationDone) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.timer = 5;
                    this.setState(1);
                } else if (this.attackBox[0] != this.attackBox[2] && rectsIntersect(GameCore.player.bounds, this.attackBox)) {
                    if (isBonusType(GameCore.player.state)) {
                        GameCore.player.handleMessage(20, 0, 0, actor);
                    } else if (GameCore.player.state == 99 && this.isPlayerAhead()) {
                        GameCore.player.handleMessage(34, 0, 0, actor);
                    } else {
                        GameCore.player.handleMessage(4, 0, 0, actor);
                    }
                }
                break;

            case 63:
            case 64:
                if (this.animationDone) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.setState(25);
                }
                break;

            case 65:
            case 66:
            case 67:
            case 68:
                if (this.animationDone) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.health = 0;
                    this.setState(19);
                    GameCore.countKill(0);
                    GameCore.playSound(25, false);
                }
                break;

            case 52:
            case 53:
                this.accelX = this.velX = 0;
                if (this.frameIndex == 15 && this.frameSubIndex == 0) {
                    GameCore.playSound(24, false);
                }
                if (this.animationDone) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                	this.health -= damage;
                    // Clearing kind stops the +26 shift for this actor from now on.
                    this.kind = 0;
                    if (this.health > 0) {
                    	this.setState(13);
                    } else {
                        this.setState(12);
                        GameCore.countKill(0);
                        GameCore.playSound(25, false);
                    }
                }
                break;

            case 75:
                if (this.animationDone) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    if (companion == actor) {
                        companion = null;
                    }
                    this.health = 0;
                    this.setState(19);
                }
                break;

            case 54:
                this.velX = this.velY = 0;
                // attackPhase advances only when it equals the limit and the timer has run out.
                if (--this.timer <= 0 && this.attackPhase == hitThreshold)
                {
                    this.attackPhase++;
                }
                if (this.animationDone) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    // Returning from a 63/64 attack resumes the attack instead of idling.
                    if (this.prevState == 63 || this.prevState == 64) {
                        this.setState((this.kind == 1) ? 64 : 63);

                    } else {
                        this.setState(0);
                    }
                }
                break;

            case 56:
            case 57:
                if (this.stepCount <= 0) {
                    this.setState(0);
                }
                break;

            default:
                break;
        }
        // Kind 1 actors use the same states shifted by 26, so the switch handles both numbers of
        // each pair. This runs after the switch, so setState calls above may use kind 0 numbers.
        // States from 26 upward are never shifted.
        if (this.kind == 1 && this.state < 26) {
            this.state += 26;
        }
        // Keeps a child indicator between the actor and player: state 14 when the player is more
        // than actionPoints to the right, 17 when that far to the left, and 29 overhead when
        // closer. A child already in the right state is moved instead of respawned. The overhead
        // marker is never spawned when no child exists.
        if (this.attackPhase >= hitThreshold) {
            if (GameCore.player.posX - this.posX > this.actionPoints) {
                if (this.child != null) {
                    if (this.child.state != 14) {
                        this.child = null;
                        this.spawnChildAt(14, (GameCore.player.posX + this.posX) / 2, this.bounds[3] - 5);
                    } else {
                        this.child.posX = (GameCore.player.posX + this.posX) / 2;
                    }
                } else {
                    this.spawnChildAt(14, (GameCore.player.posX + this.posX) / 2, this.bounds[3] - 5);
                }
            } else if (this.posX - GameCore.player.posX > this.actionPoints) {
                if (this.child != null) {
                    if (this.child.state != 17) {
                        this.child = null;
                        this.spawnChildAt(17, (GameCore.player.posX + this.posX) / 2, this.bounds[3] - 5);
                    }
                    else {
                        this.child.posX = (GameCore.player.posX + this.posX) / 2;
                    }
                } else {
                    this.spawnChildAt(17, (GameCore.player.posX + this.posX) / 2, this.bounds[3] - 5);
                }
            }
            else if (this.child != null) {
                if (this.child.state != 29) {
                    this.child = null;
                    this.spawnChildAt(29, this.posX, this.bounds[1] - 50);
                } else {
                    this.child.posX = this.posX;
                }
            }
        }
        this.updateCombat(damage, actor);
    }

    protected final void onEventLeft(GameActor actor) {
        if (this.animationDone) {
        	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
        }
        if (this.animationDone) {
            GameCore.removeEntity(actor);
        }
    }

    protected final void onEventRight(GameActor actor) {
        if (this.animationDone) {
        	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
        }
        if (this.animationDone) {
            GameCore.removeEntity(actor);
        }
    }

    public final void handleMessage(int type, int value, int extra, GameActor source) {
        // The player (kind2 0) ignores every message while in state 177.
        if (this.kind2 != 0 || this.state != 177) {
            // the player keeps its current animation when hit by these enemies in these states
            boolean react;
            if (source.kind2 != 27 && source.kind2 != 53 && source.kind2 != 38 || this.kind2 != 0 || type != 4 && type != 20
                    || this.state != 124 && this.state != 125 && this.state != 126 && this.state != 153
                    && this.state != 173 && this.state != 179 && this.state != 190 && this.state != 191) {
                react = true;
            } else {
                react = false;
            }
            // A plain hit becomes type 18 while the partner is in state 42 (alt mode) or the
            // player is in a bonus state.
            if (type == 4 && (altMode && GameCore.enemy.state == 42 || !altMode && isBonusType(GameCore.player.state))) {
                type = 18;
                this.velX = 0;
            }
            switch (type) {
                case 4:
                    if (altMode) {
                        if (this.state != 5 && this.state != 54) {
                            this.setState(6);
                        } else {
                            this.setState(7);
                        }
                        this.addToCollected(5);
                        return;
                    }
                    // The player in state 49 takes no hit and returns before bounds are
                    // recomputed.
                    if (GameCore.player.state != 49) {
                        if (this.state != 46 && this.state != 48 && this.state != 47 && this.state != 129) {
                            if (this.state != 14 && this.state != 15) {
                                if (react) {
                                    this.setState(46);
                                }
                            } else {
                                this.setState(47);
                            }
                            if (source.kind2 == 27 || source.kind2 == 34 || source.kind2 == 53) {
                                if (react) {
                                    this.facingLeft = source.posX < this.posX;
                                }
                                if (this.state == 46 && react) {
                                    this.setState(48);
                                }
                            }
                        }
                        if (!altMode) {
                            GameCore.playSound(21, false);
                        }
                        // A flinching kind2 27 source deals 4 instead of 5.
                        if (source.kind2 == 27 && source.flinching) {
                            this.addToCollected(4);
                            break;
                        }
                        this.addToCollected(5);
                        break;
                    }
                    return;
                case 18:
                    if (altMode) {
                        this.setState(25);
                        savedY = this.posY + 12;
                        jumpLocked = false;
                        GameCore.followedActor.setState(14);
                    } else {
                        if (react) {
                            this.setState(26);
                            wasHit = true;
                        }
                        if (!altMode) {
                            GameCore.playSound(21, false);
                        }
                    }
                    this.addToCollected(5);
                    break;
                case 20:
                    if (react) {
                        this.setState(26);
                        wasHit = true;
                    }
                    if (!altMode) {
                        GameCore.playSound(21, false);
                    }
                    this.addToCollected(5);
                    break;
                case 21:
                    // value is the damage amount, e.g. the fall damage sent when landing from
                    // state 27 after 55.
                    this.addToCollected(value);
                    GameCore.playSound(10, false);
                    if (!altMode) {
                        GameCore.playSound(21, false);
                    }
                    break;
                case 34:
                    this.accelY = 0;
                    this.velY = 0;
                    this.velX = 0;
                    GameCore.playSound(35, false);
                    break;
                case 37:
                    this.posX = value;
                    this.posY = 0;
                    break;
                case 42:
                    if (!altMode) {
                        GameCore.playSound(21, false);
                    }
                    this.child = null;
                    this.addToCollected(value);
                    break;
                case 43:
                    this.timer = 30;
                    GameCore.playSound(5, true);
                    GameCore.player.setState(130);
                    GameCore.player.dropToGround();
                    GameCore.player.velX = GameCore.player.velY = 0;
                    comboCount2 = 0;
                    // Relies on spawnEffect to fill child before the next lines use it.
                    if (GameCore.player.child == null) {
                        GameCore.player.spawnEffect(39);
                    }
                    GameCore.player.child.posY = GameCore.player.posY - 80;
                    GameCore.player.child.posX = GameCore.player.posX;
                    GameCore.player.child.facingLeft = false;
                    break;
                case 44:
                    if (GameCore.levelTypes[GameCore.levelIndex] == 4) {
                        // On level type 4, the player in states 6/7 or still hurt ignores this
                        // message entirely.
                        if (GameCore.player.state == 7 || GameCore.player.state == 6 || GameCore.player.collected > 0) {
                            return;
                        }
                        this.setState(6);
                    }
                    if (!altMode) {
                        GameCore.playSound(21, false);
                    }
                    this.addToCollected(5);
                    break;
                default:
                    break;
            }
            if (this.boundsStale) {
                this.computeBounds();
            }
        }
    }

    protected final void startJump(boolean charging, GameActor target) {
        int phase = this.state;
        int type = this.prevState;
        // Snaps to one pixel above a multiple of 24 at the bottom of the body box. For example, a
        // bottom of 250 gives 251/24*24=240, so posY becomes 239.
        this.posY = (this.bounds[3] + 1) / 24 * 24;
        this.posY--;
        // Drops one more tile when the current tile code is below 12 and the one above is 12 or
        // more.
        if (this.currentTile < 12 && this.tileBelowGround >= 12) {
            this.posY += 24;
        }
        this.velY = 0;
        if (this.kind2 == 13) {
            this.setState(19);
            this.velX = 0;
        } else {
            // `<` binds tighter than `==`, so this checks that facingLeft matches the sign of
            // velX. A drop of at least four 24-px tiles while moving fast in the facing direction,
            // or arriving from state 54 or 168, forces state 15.
            if (((this.posY - savedY) / 24 >= 4 && this.facingLeft == this.velX < 0 && Math.abs(this.velX) >= 2304) || this.state == 54 || this.state == 168) {
                this.setState(15);
                this.velX = 0;
                if ((this.posY - savedY) / 24 >= 4) {
                    this.chargeLevel = 2;
                }
            } else {
                if (this.state == 18 || this.state == 28) {
                    this.setState(20);
                    this.posY -= 24;
                    this.dropToGround();
                    if (this.currentTile != 34 && this.tileBelowGround != 34) {
                        airborne = true;
                    }
                } else {
                    this.setState(29);
                }
                this.velX = 0;
            }
            // phase and type were captured before the setState calls above, which overwrite state
            // and prevState.
            if (phase == 27 && type == 55) {
                this.handleMessage(21, GameCore.fallDamage, 0, target);
            } else {
                this.tryAttack(target);
            }
        }
    }

    /**
     * Setting the current state again does nothing, so an animation is never restarted this way.
     */
    final void setState(int newState) {
        if (this.kind2 == 0) {
            // remember the height the player leaves the ground at
            if (newState == 26 || newState == 27 || newState == 17 || newState == 9 || newState == 25 || newState == 112) {
                savedY = this.posY;
            }
            if (newState == 26 && this.state == 31) {
                this.posY += this.bounds[3] - this.bounds[1];
            }
        }
        if (this.kind2 == 13) {
            // kind2 13 in state 40 can only leave to 41.
            if (this.state == 40 && newState != 41) {
                return;
            }
            if (newState == 42) {
                this.accelX = this.velX = 0;
                this.accelY = this.velY = 0;
            }
        }
        if (this.kind2 == 42 && newState == 32) {
            this.spriteId = 102;
        }
        if (newState != this.state) {
            // Leaving 27 keeps prevState, so it still names the state before 27.
            if (this.state != 27) {
                this.prevState = this.state;
            }
            this.state = newState;
            this.frameIndex = 0;
            this.frameSubIndex = 0;
            this.comboWindow = 0;
            // -65 clears the pause bit 0x40 that advanceFrame checks.
            this.flags &= -65;
            // Marks the bounds stale; computeBounds clears this, and handleMessage recomputes only
            // while it is set.
            this.boundsStale = true;
            this.animationDone = false;
        }
    }

    protected final void startCharge(int velocityY) {
        int nextState;
        if (this == GameCore.enemy) {
            nextState = 25;
            if (altMode) {
                savedY = this.posY + 12;
            }
        } else if (this == GameCore.player && this.state == 18) {
            nextState = 28;
        } else if (this == GameCore.player && (this.state == 43 || this.state == 45)) {
            nextState = 45;
        } else if (this == GameCore.player && this.state == 39) {
            nextState = 39;
        } else {
            nextState = 27;
        }
        this.alignPosition(nextState, 32);
        this.posY += 12;
        // The argument becomes the vertical velocity, with a constant downward acceleration of
        // 1536.
        this.velY = velocityY;
        this.accelY = 1536;
    }

    public final void spawnEffect(int subtype) {
        if (this.child != null) {
        	this.child = null;
        }
        this.createEffect(7, 7, subtype, 302);
        // Adopts what createEffect left in cursor and clears cursor so the same actor is not
        // adopted twice.
        this.child = cursor;
        cursor = null;
    }

    /**
     * computeBounds reallocates the three boxes when bounds is null.
     */
    final void releaseBuffers() {
        this.bounds = null;
        this.attackBox = null;
        this.altBounds = null;
        this.child = null;
        this.cache = null;
    }

    final boolean isFrameReady() {
        if (this.animationDone) {
        	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
        }
        return this.animationDone;
    }

    /** Advances the animation timer and frame. */
    final void advanceFrame() {
        // Bit 0x40 pauses animation. A negative frameSubIndex means a single static frame, and a
        // delay of 0 holds the current frame indefinitely.
        if ((this.flags & 0x40) != 0 || this.animator == null || this.frameSubIndex < 0) {
            return;
        }
        int delay = this.animator.getSequenceFrameDelay(this.state, this.frameIndex);
        if (delay == 0) {
            return;
        }
        this.frameSubIndex++;
        this.comboWindow++;
        if (delay <= this.frameSubIndex) {
            this.frameSubIndex = 0;
            this.frameIndex++;
            // On wrap, frameIndex returns to 0 and animationDone stays true until the next setState.
            if (this.frameIndex >= this.animator.getSequenceCount(this.state)) {
                this.frameIndex = 0;
                this.attackCharge = 0;
                this.animationDone = true;
            }
        }
    }

    public final boolean isNearEnemy() {
        if ((this.kind2 == 27 || this.kind2 == 34) && this.engaged && this.health > 0) {
            if (this.kind2 == 27) {
                if (GameCore.approxDistance(this.posX - GameCore.player.posX, this.posY - GameCore.player.posY) < 100 && (this.state == 56 || this.state == 57 || this.state == 33 || this.state == 7 || this.state == 26 || this.state == 0)) {
                    return true;
                }
            } else if (this.kind2 == 34 && GameCore.approxDistance(this.posX - GameCore.player.posX, this.posY - GameCore.player.posY) < 100 && (this.state == 9 || this.state == 10 || this.state == 18 || this.state == 0)) {
                return true;
            }
        }
        return false;
    }

    public final void dropToGround() {
        if (GameCore.levelTypes[GameCore.levelIndex] != 4) {
            // Probes one pixel down at each 24-px step until moveWithCollision reports ground.
            while (true) {
                this.velY = 1;
                this.moveWithCollision(true);
                this.velY = 0;
                if (this.onGround) {
                    break;
                }
                this.posY += 24;
            }
            // Rounds to the nearest tile boundary minus one, e.g. 250 gives 262/24*24-1=239.
            // fixedY is kept in step as posY<<8.
            this.posY = ((this.posY + 12) / 24 * 24 - 1);
            this.fixedY = this.posY << 8;
        }
    }

    public final int[] computeBounds() {
        if (this.kind2 != 10 && (this.kind2 != 4 || this.state == 20 || this.state == 21) && (this.kind2 != 2 || this.state == 8 || this.state == 16) && this.kind2 != 32 && this.kind2 != 15) {
            if (this.kind2 != 7) {
                this.boundsStale = false;
                // The three boxes are allocated together on first use; each is filled with
                // offsets, then moved by the position below.
                if (this.bounds == null) {
                    this.bounds = new int[4];
                    this.attackBox = new int[4];
                    this.altBounds = new int[4];
                }
                if (this.animator != null) {
                    if (this.frameSubIndex >= 0) {
                        this.animator.getSequenceBounds(this.bounds, this.state, this.frameIndex, 0, this.flags, 0, 0);
                    } else if (this.state >= 0) {
                        this.animator.getFrameSize(this.bounds, this.state);
                    } else if (this.frameIndex >= 0) {
                        this.animator.getFrameBounds(this.bounds, this.frameIndex, 0, this.flags, 0, 0);
                    }
                    if (this.frameSubIndex >= 0) {
                        this.animator.getSequenceBounds(this.attackBox, this.state, this.frameIndex, 1, this.flags, 0, 0);
                    } else {
                        this.animator.getFrameBounds(this.attackBox, this.state, 1, this.flags, 0, 0);
                    }
                    if (this.kind2 == 6) {
                        // With the default attackFrames of 10 this spans -120..120 across and
                        // 0..120 down.
                        this.altBounds[0] = -this.attackFrames * 12;
                        this.altBounds[1] = 0;
                        this.altBounds[2] = this.attackFrames * 12;
                        this.altBounds[3] = this.attackFrames * 12;
                    } else if (this.kind2 == 14) {
                        this.altBounds[0] = -this.attackFrames * 12;
                        this.altBounds[1] = 0;
                        this.altBounds[2] = this.attackFrames * 12;
                        this.altBounds[3] = this.attackFrames * 12;
                    } else if (this.kind2 == 18 && this.stageId != -1 && this.state != 11 && this.state != 10) {
                        if (this.state == 0 || this.state == 1) {
                            this.attackBox[0] = this.bounds[0];
                            // Tripled height for this kind. For example, a bottom of 20 in states
                            // 0/1 gives an attack strip at 120..130 and a body bottom of 125.
                            this.attackBox[1] = 0 + this.bounds[3] * 3 + 60;
                            this.attackBox[2] = this.bounds[2];
                            this.attackBox[3] = this.attackBox[1] + 10;
                            this.bounds[3] = this.bounds[3] * 3 + 65;
                        } else {
                            this.attackBox[0] = this.bounds[0];
                            this.attackBox[1] = 0 + this.bounds[3] * 3;
                            this.attackBox[2] = this.bounds[2];
                            this.attackBox[3] = this.attackBox[1] + 10;
                            this.bounds[3] *= 3;
                        }
                        this.altBounds[0] = this.bounds[0];
                        this.altBounds[1] = this.bounds[1];
                        this.altBounds[2] = this.bounds[2];
                        this.altBounds[3] = this.bounds[3];
                    } else if (this.frameSubIndex >= 0) {
                        for (int i = 0; i < 4; i++) {
                            this.altBounds[i] = this.bounds[i];
                        }
                        // An all-zero box falls back to -30,-80 .. 30,20.
                        if (this.altBounds[0] == 0 && this.altBounds[1] == 0 && this.altBounds[2] == 0 && this.altBounds[3] == 0) {
                            this.altBounds[0] = -30;
                            this.altBounds[1] = -80;
                            this.altBounds[2] = 30;
                            this.altBounds[3] = 20;
                        }
                    } else {
                        for (int i = 0; i < 4; i++) {
                            this.altBounds[i] = this.bounds[i];
                        }
                        if (this.altBounds[0] == 0 && this.altBounds[1] == 0 && this.altBounds[2] == 0 && this.altBounds[3] == 0) {
                            this.altBounds[0] = -30;
                            this.altBounds[1] = -80;
                            this.altBounds[2] = 30;
                            this.altBounds[3] = 20;
                        }
                    }
                }
                this.bounds[0] += this.posX;
                this.bounds[1] += this.posY;
                this.bounds[2] += this.posX;
                this.bounds[3] += this.posY;
                this.attackBox[0] += this.posX;
                this.attackBox[1] += this.posY;
                this.attackBox[2] += this.posX;
                this.attackBox[3] += this.posY;
                this.altBounds[0] += this.posX;
                this.altBounds[1] += this.posY;
                this.altBounds[2] += this.posX;
                this.altBounds[3] += this.posY;
                return this.bounds;
            }
            // kind2 7 keeps stored bounds unshifted; kind 1 gets a shifted copy, so the stored
            // array is never modified.
            if (this.kind != 1 || this.bounds == null) {
                return this.bounds;
            }
            return new int[]{
                this.bounds[0] + this.posX,
                this.bounds[1] + this.posY,
                this.bounds[2] + this.posX,
                this.bounds[3] + this.posY
            };
        } else {
            return this.bounds;
        }
    }


    // =================================================================
    // STATIC (class-level) FIELDS
    // =================================================================


    // =================================================================
    // INSTANCE FIELDS
    // =================================================================


    // Spatial

    // =================================================================
    // updateCombat — react to the player's attack box
    // =================================================================

    /**
     * Applies a hit from the player's attack box to this actor.
     *
     * @param dmg      base damage this attack does (subtracted from health)
     * @param attacker stored in companion when this actor grabs the player
     * @return true if a hit was registered, false otherwise
     */
    protected final boolean updateCombat(int dmg, GameActor attacker) {

            // Hits are only handled when isSpecialState() is true, for kind2 38, or for kind2 34
            // in state 34.
            if ( !isSpecialState()   && kind2 != 38
                && ( kind2 != 34 || state != 34 ) ) return false;

            // No hit on an actor that is already dead and has no animOffset, or when the player's
            // attack box has zero width.
            if ( ( health <= 0 && animOffset <= 0 )
                || GameCore.player.attackBox[ 0 ] == GameCore.player.attackBox[ 2 ] // player's attack box has no width
                || ! rectsIntersect( bounds, GameCore.player.attackBox ) ) return false;

            // prev is the health before this hit. Branches that cancel a hit do `health += dmg`,
            // which puts health back to prev and so skips the block at the end (child release,
            // defeat notice, hit effects).
            int prev = health;

            if ( health > 0 ) {
                health -= dmg;
            }

            // Damage was already taken above. While animOffset > 0 only a hit state is set, and
            // the bookkeeping under prev > health does not run.
            if ( animOffset <= 0 ) {

                    if ( kind2 == 27 ) {

                        if ( health <= 0 && GameCore.player.state != 179 && GameCore.getTile( posX / 24 + ( facingLeft ? -2 : 2 ), posY / 24 + 1 ) < 12 ) {
                            setState( 75 );
                            GameCore.player.setState( 190 );
                        } else if ( state == 56 || state == 57 ) {
                            // Grab: a lethal hit with the feet no more than 5 px apart undoes the
                            // damage, puts both actors into the grab states and freezes for 20
                            // ticks.
                            if ( health <= 0 && GameCore.player.state != 177 && Math.abs( posY - GameCore.player.posY ) <= 5 ) {
                                health += dmg;
                                setState( 17 );
                                computeBounds();
                                GameCore.player.setState( 125 );
                                GameCore.player.computeBounds();
                                companion = attacker;
                                if ( GameCore.player.facingLeft ) {
                                    // Both boxes are recomputed first so the player can be placed
                                    // flush against this actor. Facing left, the player's left
                                    // edge meets this actor's right edge; otherwise its right edge
                                    // meets the left edge.
                                    GameCore.player.posX = bounds[ 2 ] + ( GameCore.player.posX - GameCore.player.bounds[ 0 ] );
                                } else {
                                    GameCore.player.posX = bounds[ 0 ] - ( GameCore.player.bounds[ 2 ] - GameCore.player.posX );
                                }
                                freezeTimer = 20;
                                GameCore.playSound( 19, false );
                            } else {
                                setState( kind == 1 ? 33 : 7  );
                                GameCore.playSound( 24 , false );
                            }
                        }
                        else if ( state == 33 || state == 7 ) {

                                                if( stepCount <= 0 && kind == 1  ) {
                                                        health += dmg;
                                                           setState( 54 );
                                                        attackPhase++;
                                                        GameCore.player.setState(  98 );
                                                        GameCore.playSound(  35, false );
                                                }
                                                else {
                                                    if ( health <= 0 && GameCore.player.state != 177 && Math.abs( posY - GameCore.player.posY ) <= 5 ) {
                                                        health += dmg;
                                                        setState( 17 );
                                                        computeBounds();
                                                        GameCore.player.setState(  125 );
                                                        GameCore.player.computeBounds();
                                                        companion = attacker;
                                                        if ( GameCore.player.facingLeft ) {
                                                            GameCore.player.posX = bounds[ 2 ] + ( GameCore.player.posX - GameCore.player.bounds[ 0 ] );
                                                        } else {
                                                            GameCore.player.posX = bounds[ 0 ] - ( GameCore.player.bounds[ 2 ] - GameCore.player.posX );
                                                        }
                                                        freezeTimer = 20;
                                                        GameCore.playSound( 19, false );
                                                    }
                                                    else{
                                                        // Restarts the current hit animation in place
                                                        // without calling setState.
                                                        frameIndex          = 0;
                                                        frameSubIndex       = 0;
                                                        comboWindow      = 0;
                                                        GameCore.playSound(  24, false );
                                                    }

                                                }
                        }
                        else if ( state != 25 && state != 51 || frameIndex >= 6 ) {
                            // When state is 51, reaching this branch needs frameIndex >= 6, so the
                            // second test always fails and this counter never fires from state 51.
                            if ( kind == 1 && GameCore.player.facingLeft == facingLeft && (state != 51 || frameIndex < 6) ) {
                                health += dmg;
                                setState(  54 );
                                attackPhase++;
                                GameCore.player.setState(  98 );
                                GameCore.playSound(  35, false );
                            }
                            else if ( health <= 0 && GameCore.player.state != 177 && Math.abs( posY - GameCore.player.posY ) <= 5 ) {
                                health += dmg;
                                setState(  17 );
                                computeBounds();
                                GameCore.player.setState(  125 );
                                GameCore.player.computeBounds();
                                companion = attacker;
                                if ( GameCore.player.facingLeft ) {
                                    GameCore.player.posX = bounds[ 2 ] + ( GameCore.player.posX - GameCore.player.bounds[ 0 ] );
                                } else {
                                    GameCore.player.posX = bounds[ 0 ] - ( GameCore.player.bounds[ 2 ] - GameCore.player.posX );
                                }
                                freezeTimer = 20;
                                GameCore.playSound(  19, false );
                            }
                            else{
                                if ( state == 25 || state == 51 ) {
                                    // Sets the counter that the kind 1 counter check above tests.
                                    stepCount = 36;
                                }
                                setState( kind == 1 ? 33 : 7 );
                                GameCore.playSound(  24 , false );
                            }
                        } else {
                            health += dmg;
                        }
                    } else if ( kind2 == 34 ) {
                            if(state == 9){
                                if ( kind == 1 ) {
                                    setState(  5 );
                                    GameCore.playSound(  24 , false );
                                    cache[4] = 1;
                                } else {
                                    health += dmg;
                                    GameCore.player.setState(  125 );
                                    setState(  14 );
                                    freezeTimer = 20;
                                    GameCore.playSound(  19, false );
                                }
                            }
                            else if(state == 10){
                                setState(  5 );
                                GameCore.playSound(  24 , false  );
                                cache[4] = 1;
                            }
                            else if(state == 18 ||
                                    state == 0 ||
                                        state == 2 ||
                                        state == 30 ||
                                        state == 20 ||
                                        state == 19 ||
                                        state == 35){
                                // Sets chargeLevel and alertTimer to 100 and timer to 15 along
                                // with the hit state.
                                chargeLevel = 100;
                                alertTimer = 100;
                                setState(  5 );
                                GameCore.playSound(  24 , false );
                                timer = 15;
                                cache[4] = 1;
                            }
                            else if(state == 34 ){
                                // State 34 keeps the damage but gets no new state.
                                GameCore.playSound(  24 , false );
                            }
                            else{
                                health += dmg;
                            }
                            // This runs whether or not the hit was undone above.
                            if ( health <= 0 ) {
                                GameCore.combatPhase = 0;
                                if( isFinalPhase() )
                                    spawnEntity();
                            }
                    }
                    else if ( kind2 == 53) {
                        // The hit is always taken in state 9 or once attackPhase is non-zero.
                        // Otherwise, when random returns 0, it is undone and the actor blocks with
                        // attackPhase = 1, so the next hit always lands.
                        if(GameCore.random(0, 4) > 0 || state == 9 || attackPhase != 0) {
                            if ( health > 0 ) {
                                setState(  11 );
                            }
                            else if ( health <= 0 && GameCore.player.state != 179 && GameCore.getTile( posX / 24 + ( facingLeft ? -2 : 2 ), posY / 24 + 1 ) < 12 ) {
                                setState(  26 );
                                // Moves the actor to 55 px in front of the player, on the side the
                                // player faces.
                                posX = ( GameCore.player.posX + ( GameCore.player.facingLeft ? -55 : 55 ) );
                                GameCore.player.setState(  190 );
                            }
                            else if ( GameCore.frameCounter % 2 != 0 && GameCore.getTile( posX / 24 + ( facingLeft ? 4 : -4 ), posY / 24 + 1 ) >= 12 ) {
                                setState(  27 );
                                posX = GameCore.player.posX;
                                posY = GameCore.player.posY;
                                GameCore.player.setState(  191 );
                            }
                            else {
                                setState(  12 );
                            }
                            GameCore.playSound(  23, false );
                        }
                        else{
                            health += dmg;
                            setState(  18 );
                            attackPhase = 1;
                        }

                    }
                    else if ( kind2 == 38) {
                        // States 16 and 6 ignore the hit, undo the damage and report no hit.
                        if(state == 16) {
                            health += dmg;
                            return false;
                        }
                        if(state == 6) {
                            health += dmg;
                            return false;
                        }
                        if(state == 7) {
                            frameIndex = 0;
                            frameSubIndex =  0;
                            comboWindow = 0;
                        }
                        else{
                            setState(  7 );
                        }
                    }

                    // Only true when damage actually stuck.
                    if ( prev > health ) {
                        child = null;
                        if ( kind2 == 27 && attackPhase > hitThreshold ) {
                            attackPhase = 0;
                        }

                        if ( health <= 0 ) {
                            health = health - dmg;
                            GameCore.countKill( 0 );
                        }
                        if ( kind2 == 27 || kind2 == 53 || kind2 == 34 ) {
                            spawnHitEffects();
                        }
                    }
            } else {

                if(  kind2 == 27 ) {
                    setState(  kind == 1 ? 33 : 7 );
                }
                else if(  kind2 == 34){
                    setState(  5 );
                }
            }
            // True even when a branch undid the damage; only the kind2 38 states 16 and 6 return
            // false after the tests above.
            return true ;
    }


    // =================================================================
    // Player proximity helpers
    // =================================================================

    /** Returns true if the player is within 50px of this entity's position. */
    final boolean isPlayerNear() {
        // Measured to a point 35 px below posY, with GameCore.distance.
        return GameCore.approxDistance(GameCore.player.posX - posX, GameCore.player.posY - (posY + 35)) < 50;
    }

    /** Returns true if the player is within 15px (very close). */
    final boolean isPlayerInRange() {
        return GameCore.approxDistance(GameCore.player.posX - posX, GameCore.player.posY - (posY + 35)) < 15;
    }

    /** Returns true if the player is facing towards this entity. */
    final boolean isPlayerAhead() {
        // At equal posX one clause always holds, so this returns true.
        return GameCore.player.posX <= posX && !GameCore.player.facingLeft
            || GameCore.player.posX >= posX && GameCore.player.facingLeft;
    }

    /** Returns true if this entity is facing away from the player. */
    final boolean isFacingPlayer() {
        // At equal posX one clause always holds, so this returns true.
        return GameCore.player.posX <= posX && !facingLeft
            || GameCore.player.posX >= posX && facingLeft;
    }

    /**
     * Computes and stores the horizontal gap between this entity's box
     * and the player's box.
     */
    final void computeEdgeOffset() {
        GameActor target = altMode ? GameCore.enemy : GameCore.player;

        int gap = posX - target.posX;
        if (gap > 0) {
            // Gap between facing box edges, e.g. own left 90 and player right 70 gives 20. It is
            // negative when the boxes overlap and 0 when posX is equal.
            distToPlayer = bounds[0] - target.bounds[2];
        } else if (gap < 0) {
            distToPlayer = target.bounds[0] - bounds[2];
        } else {
            distToPlayer = 0;
        }
    }

    // =================================================================
    // spawnHitEffects — particle burst at the attack-box midpoint
    // =================================================================

    /**
     * Spawns two effects at the midpoint of the player's attack box.
     * Called from updateCombat after a successful hit.
     */
    public final void spawnHitEffects() {
        if( !altMode && GameCore.player.attackBox != null){
            createEffect( 75 , 49 , 4 , 201 );
            // cursor is a single shared slot: each effect is added and cursor is cleared before
            // the next createEffect overwrites it.
            cursor.flags |= 0x10;
            // Midpoint of the attack box, e.g. box [100,40,140,60] gives (120,50).
            cursor.posX = (GameCore.player.attackBox[0] + GameCore.player.attackBox[2]) / 2;
            cursor.posY = (GameCore.player.attackBox[1] + GameCore.player.attackBox[3]) / 2;
            cursor.facingLeft = (GameCore.player.posX > posX);
            GameCore.addEntity( cursor );
            cursor = null;

            createEffect( 75 , 49 , 0, 201 );
            cursor.flags |= 0x10;
            cursor.posX = (GameCore.player.attackBox[0] + GameCore.player.attackBox[2]) / 2;
            cursor.posY = ( (GameCore.player.attackBox[ 1 ]) + (GameCore.player.attackBox[ 3 ])) / 2;
            // altMode is false inside this block, so this always picks the player.
            cursor.facingLeft = ((altMode ? GameCore.enemy.posX : GameCore.player.posX) > posX);
            GameCore.addEntity( cursor );
            cursor = null;
        }
    }

    // =================================================================
    // spawnEffect — single effect with a randomly chosen sequence
    // =================================================================

    /**
     * Spawns one effect near this actor, using sequence 2 or 3 picked at
     * random.
     */
    public final void spawnEffect() {
        createEffect( 75 , 49 , (GameCore.random(0, 2) == 0 ? 2 : 3) , 201 );
        cursor.flags |= 0x10;
        // This uses cursor.facingLeft while it still holds this actor's facing, copied in
        // createEffect. It must come before the next line turns the effect toward the player.
        cursor.posX += cursor.facingLeft ? -4 : 4;
        cursor.posY -= 20;
        cursor.facingLeft = ( ( altMode ? GameCore.enemy.posX : GameCore.player.posX ) > posX );
        GameCore.addEntity( cursor );
        cursor = null;
    }

    // =================================================================
    // checkSafeZone — tile test under the actor's feet
    // =================================================================

    /**
     * Sets onGround when the tile just below the actor's feet has a
     * code of 10 or more.
     */
    public final void checkSafeZone() {
        computeBounds();
        // One pixel below the bottom of the box, read in 24 px tiles.
        int footY = bounds[3] + 1;
        onGround = false;
        if (GameCore.getTile(posX / 24, footY / 24) >= 10) {
            onGround = true;
        }
    }

    // =================================================================
    // canBeGrabbed — whether this entity can be picked up by the player
    // =================================================================

    /**
     * Returns true if this actor is in one of the states, listed per
     * kind2, in which it can be grabbed.
     */
    public final boolean canBeGrabbed() {
        if (kind2 == 0) {
            switch (state) {
                case 7: case 9: case 10: case 12: case 18:
                case 23: case 24: case 25: case 26: case 27:
                case 28: case 39: case 54: case 113: case 142:
                case 168: case 171: case 172:
                    return true;
            }
            return false;
        }
        if (kind2 == 13) {
            switch (state) {
                case 8: case 23: case 24: case 25:
                    return true;
            }
            return false;
        }
        return false;
    }

    // =================================================================
    // snapToGrid — align an actor's posY to the tile grid
    //
    // Rounds posY to the nearest multiple of 24 pixels (minus one) and
    // updates the fixed-point copy.
    // =================================================================

    final void snapToGrid() {
        // Rounds to the nearest 24 px row, then subtracts 1, e.g. posY 50 gives 62 / 24 = 2, then
        // 47. fixedY keeps the value shifted left 8 bits (47 gives 12032).
        posY = (posY + 12) / 24 * 24 - 1;
        fixedY = posY << 8;
    }

    // =================================================================
    // isReady — check if an enemy is ready to be grabbed / attacked
    //
    // Each kind2 has its own "ready" condition; other kinds use
    // flag bit 0x20.
    // =================================================================

    protected final boolean isReady() {
        // An actor with a positive animOffset is never ready.
        if (animOffset > 0) return false;
        if (kind2 == 27) {
            // For kind2 27 with itemId 1 only health counts, not state.
            if (itemId == 1) return health <= 0;
            return state == 19 || state == 45;
        }
        if (kind2 == 34) {
            return (health <= 0 && kind != 1) || state == 7;
        }
        if (kind2 == 61) return state == 21;
        if (kind2 == 72) return state == 12;
        if (kind2 == 53) return health <= 0 && state == 15;
        if (kind2 == 38) return health <= 0 && state == 20;
        if (kind2 == 42) return state == 6;
        if (kind2 == 57) return state == 7;
        return (flags & 0x20) != 0;
    }

    // =================================================================
    // releaseChild — null out all references so GC can collect the actor
    // =================================================================

    public final void releaseChild() {
        if( child != null){
            GameActor actor = child;
            actor.bounds = null;
            actor.attackBox = null;
            actor.altBounds = null;
            actor.child = null;
            actor.cache = null;
            child = null;
        }
    }

    // =================================================================
    // updateVisibility — radius test + on-screen check
    //
    // In stage type 4 (except kind2 37) visibility is decided by depth
    // alone.  Otherwise attackRange2 is set to the distance from the
    // camera centre in screen units, and the actor's box is tested
    // against the view rectangle (or against the player for kind2 7).
    // =================================================================

    public final boolean updateVisibility() {
        if (GameCore.levelTypes[GameCore.levelIndex] == 4 && kind2 != 37) {
            // depth-based visibility
            if (depth > (GameCore.cameraTilt >> 8) - 520 && depth < (GameCore.cameraTilt >> 8) - 96) {
                if (animator != null) {
                    animator.scaleX = animator.scaleY = alpha;
                }
                computeBounds();
                attackRange2 = 0;
                return true;
            }
            return false;
        }

        // Normal mode — screen proximity check
        int relX = posX - (GameCore.cameraX + 240);
        int relY = posY - (GameCore.cameraY + 160);
        int absY = relY < 0 ? -relY : relY;
        int absX = relX < 0 ? -relX : relX;
        // Distance from the view centre in view halves (240 by 160), e.g. relX 500 and relY -170
        // give 2 + 1 = 3.
        attackRange2 = absX / 240 + absY / 160;

        computeBounds();
        if (kind2 == 7) {
            // A kind2 7 actor with no box always counts as visible; otherwise it is visible only
            // while touching the active player.
            return bounds == null ? true :
                rectsIntersect(altMode ? GameCore.enemy.bounds : GameCore.player.bounds, bounds);
        }
        if (kind2 == 64) {
            return rectsIntersect(GameCore.counters, bounds);
        }
        // All kinds but 7 and 64 are tested with altBounds, not bounds.
        return rectsIntersect(GameCore.counters, altBounds);
    }


    // =================================================================
    // pushPlayer — soft collision between actor and player
    //
    // When the player overlaps this actor, the player is pushed out to
    // the side it came from and its movement is stopped.
    // =================================================================

    protected final void pushPlayer(boolean player2) {
        // Cleared on every call; set again only when a kind2 42 actor pushes the player.
        frozen = false;
        GameActor target = player2 ? GameCore.enemy : GameCore.player;

        // Player 1 in state 177 is never pushed; the second player has no such exception.
        if (!player2 && target.state == 177) return;

        if (rectsIntersect(target.bounds, bounds)) {
            // The player is only pushed while standing still or moving toward this actor. At equal
            // posX it goes to the left side.
            if (target.posX <= posX && target.velX >= 0) {

                // 10 px plus half this actor's box width, e.g. width 40 puts the player 30 px left
                // of posX.
                target.posX = posX - 10 - (bounds[2] - bounds[0]) / 2;

                target.accelX = 0;
                target.velX = 0;
                if(kind2 == 42){
                    frozen = true;
                }
            } else if (target.posX > posX && target.velX <= 0) {

                target.posX = posX + 10 + (bounds[2] - bounds[0]) / 2;

                target.accelX = 0;
                target.velX = 0;
                if(kind2 == 42){
                    frozen = true;
                }
            }
        }
    }

    // =================================================================
    // spawnChildAt — spawn a child actor at a specific (x, y) position
    // =================================================================

    public final void spawnChildAt(int entityKind, int px, int py) {
        // Does nothing while a child already exists.
        if (child == null) {
            spawnEffect( entityKind );
            child.posX = px;
            child.posY = py;
            child.facingLeft = false;
        }
    }

    // =================================================================
    // createEffect — build an effect actor in cursor
    // =================================================================

    /**
     * Builds a new effect actor in cursor, placed at this actor's
     * position and facing, one depth step in front of it.
     *
     * @param kind     kind2 of the effect actor
     * @param screenId index passed to GameCore.loadSprite for its sprite
     * @param seq      initial animation state
     * @param spriteId value stored in the effect's spriteId
     */
    public final void createEffect( int kind,
                                    int screenId,
                                    int seq,
                                    int spriteId
                                    ) {
        cursor = new GameActor();

        // init actor
        cursor.stageId = -1;
        cursor.attackRange2 = 0;
        cursor.kind2 = kind;
        cursor.animator = GameCore.getImage(screenId);
        cursor.setState(seq);
        cursor.spriteId = spriteId;

        // init position
        cursor.posX = posX;
        cursor.posY = posY;
        // One depth step in front of this actor.
        cursor.depth = depth+1;

        cursor.facingLeft = facingLeft;
        cursor.computeBounds();
    }

    // =================================================================
    // setTarget — manage target reference with flag 0x100
    // =================================================================

    final void setTarget(GameActor newTarget) {
        // The old target's 0x100 flag is cleared first, so passing the same actor keeps the flag
        // set and passing null only releases.
        if (target != null) {
            target.flags &= ~0x100;
            target = null;
        }
        if (newTarget != null) {
            target = newTarget;
            target.flags |= 0x100;
        }
    }

    /**
     * Returns true if 'other' is close enough in depth (in stage type 4)
     * and its box collides with this actor's box.
     */
    final boolean canCollideWith(GameActor other) {
        if (other == null) return false;

        // Depth limit is (-depthStep) >> 8, e.g. depthStep -4096 gives 16. kind2 29 gets twice
        // that.
        if (GameCore.levelTypes[GameCore.levelIndex] == 4
            && Math.abs(depth - other.depth) > (-GameCore.depthStep >> 8)
            && kind2 != 29) {

            return false;
        }

        if (GameCore.levelTypes[GameCore.levelIndex] == 4
            && Math.abs(depth - other.depth) > (-GameCore.depthStep >> 8) * 2
            && kind2 == 29) {

            return false;
        }
        // The 38/39 pair in stage type 4 and the 29/37 pair in any stage use boxesOverlap instead
        // of rectsIntersect.
        if (kind2 == 38
                && other.kind2 == 39
                && GameCore.levelTypes[GameCore.levelIndex] == 4
                || kind2 == 29 && other.kind2 == 37) {

            return boxesOverlap(bounds, other.bounds);
        }
        return rectsIntersect(bounds, other.bounds);
    }

/*
 * Per-actor movement, combat and state machine, driven once per tick by updateState. Positions use
 * the tile grid's units, 24 per tile, so posX / 24 is a column. The static fields are shared by
 * every GameActor, so the per-tick flags written here are seen by all instances. state, prevState
 * and pendingState start at -1, and a pendingState of -1 means nothing is queued.
 */

    /**
     * One tick runs in this order: timers decay, health and fall speed are checked, the actor
     * moves, per-tick flags are cleared, the switch runs, then the rules below it apply. Only
     * state 49 and the slope check return early.
     */
    protected final void updateState(GameActor obj)
    {
        if (cooldown > 0) cooldown--;
        // collected drops 3 per tick and is floored at 0, e.g. 10, 7, 4, 1, 0.
        if (collected > 0) { collected -= 3; if (collected < 0) collected = 0; }
        // This is checked every tick, so an actor with no health is forced into 49 even while
        // already in it.
        if (health <= 0) { collected = 0; health = 0; setState(49); }
        // Downward speed is capped at 0x1400 (5120). scrollX counts consecutive capped ticks and
        // returns to 0 on the first uncapped one.
        if (velY > 0x1400) { velY = 0x1400; scrollX++; }
        else { scrollX = 0; }
        // Ambient sound starts only when ambientState is not already 7 and stops only when it is.
        // Each call therefore happens once per change rather than every tick.
        if (GameCore.endCountdown > 0 && GameCore.currentScene != 7) GameCore.selectOption();
        else if (GameCore.endCountdown == 0 && GameCore.currentScene == 7) GameCore.selectOption();
        // Movement runs before the flags are cleared and before the switch, so the switch works on
        // this tick's moved position.
        moveWithCollision(state <= 26 || state == 29);
        // These flags live for one tick: the switch sets them and the code after it reads them.
        // Clearing them here stops values from an earlier tick or another actor carrying over.
        airborne = false;
        grounded = false;
        actionLocked = false;
        climbing = false;
        canMove = false;
        if (prevState2 != state)
        {
            prevState2 = state;
        }
        checkGrabbed();
        // This stays true for every listed state. Only the default case clears it, which hands the
        // state to handleAction and then parseCommand.
        actionHandled = true;
        // A plain "break" runs the shared input check after the switch; "break stateSwitch" skips it
        stateSwitch:
        {
            switch (state)
            {
            // Cases ending in a plain break, including the empty group below, go on to the shared
            // input check after the switch.
            case 0:
                autoMoveActive = false;
                GameCore.autoMoveTimer = 0;
                break;
            case 1:
            case 3:
            case 4:
            case 14:
            case 89:
            case 114:
            case 115:
            case 116:
            case 117:
            case 160:
            case 161:
            case 162:
                break;
            case 2:
                walkTicks++;
                if (velX != 0)
                {
                    // Both values are picked by facing, so the side in front of the actor is the
                    // one tested.
                    int wallHeight = facingLeft ? leftWallHeight : rightWallHeight;
                    int wallTile = facingLeft ? leftSideTile : rightSideTile;
                    // In the 19..23 range, wallHeight 1, 2 and 3 select states 33, 34 and 35, which
                    // later lift the actor by one, two and three tiles.
                    if (wallTile >= 19 && wallTile <= 23)
                    {
                        if (wallHeight == 1 && parent == null)
                        {
                            velX = 0;
                            velY = 0;
                            setState(33);
                            break stateSwitch;
                        }
                        if (wallHeight == 2 && parent == null)
                        {
                            velX = 0;
                            velY = 0;
                            setState(34);
                            break stateSwitch;
                        }
                        if (wallHeight == 3 && parent == null)
                        {
                            velX = 0;
                            velY = 0;
                            setState(35);
                            break stateSwitch;
                        }
                        // walkTicks must exceed 2 before the ledge or jump-up is tried.
                        if (walkTicks > 2 && isEdgeFree(velX < 0, 0))
                        {
                            if (tryClimbLedge(0))
                            {
                                accelY = velY = velX = 0;
                                break stateSwitch;
                            }
                            setState(11);
                            velX = 0;
                            // A negative velY is upward, matching the moves that subtract from
                            // posY.
                            velY = -3072;
                            break stateSwitch;
                        }
                    }
                }
                autoMoveActive = false;
                GameCore.autoMoveTimer = 0;
                break;
            case 5:
                chooseInput();
                break stateSwitch;
            case 152:
                // This pattern repeats throughout: once animationDone is set, frameIndex is pinned to
                // the last frame (count - 1) before the state changes. The count is read for the
                // current state, before setState.
                if (animationDone)
                    frameIndex = animator.getSequenceCount(state) - 1;
                if (animationDone)
                {
                    velX = 0;
                    velY = 0x100;
                    accelY = 0x600;
                    // There is no break, so the state 6 checks run for 152 every tick, including
                    // the tick of this switch to 6.
                    setState(6);
                }
                // falls through
            case 6:
                // These checks are not exclusive, so startCharge and chooseInput below can still
                // run after setState(8) in the same tick.
                if ((!GameCore.altLabels && (GameCore.hasAccumFlag(16388) || (facingLeft && GameCore.hasAccumFlag(8264)) || (!facingLeft && GameCore.hasAccumFlag(4114))))
                        || (GameCore.altLabels && (GameCore.hasAccumFlag(16388) || (facingLeft && GameCore.hasAccumFlag(8776)) || (!facingLeft && GameCore.hasAccumFlag(4242)))))
                    setState(8);
                if ((facingLeft ? leftSideTile : rightSideTile) != 20 && (facingLeft ? leftSideTile : rightSideTile) != 22)
                    startCharge(0);
                if (currentTile >= 12)
                    chooseInput();
                break stateSwitch;
            case 8:
                accelY = 0;
                accelX = 0;
                velY = 0;
                velX = 0;
                if (animationDone)
                    frameIndex = animator.getSequenceCount(state) - 1;
                if (animationDone)
                {
                    facingLeft = !facingLeft;
                    // Facing is flipped first, so the push of 0xf00 (3840) goes toward the new
                    // facing.
                    velX = facingLeft ? -0xf00 : 0xf00;
                    velY = headTile == 20 ? 0 : -0xa00;
                    if (velY == 0)
                        startCharge(0);
                    else
                    {
                        // bounds must be recomputed before they are read. The actor is placed at
                        // bottom centre, e.g. bounds 100..140 give posX 120.
                        computeBounds();
                        posX = (bounds[0] + bounds[2]) >> 1;
                        posY = bounds[3];
                        setState(12);
                    }
                }
                break stateSwitch;
            case 11:
                accelY = 512;
                // && binds tighter than ||, so velY reaching 0 or more ends this state even with
                // the keys held.
                if ((facingLeft ? !GameCore.hasAccumFlag(4112) : !GameCore.hasAccumFlag(8256)) && !GameCore.hasAccumFlag(16388) || velY >= 0)
                {
                    actionLocked = false;
                    velX = velY = accelY = 0;
                    alignPosition(152, 36);
                    break stateSwitch;
                }
                actionLocked = true;
                if (animationDone)
                    frameIndex = animator.getSequenceCount(state) - 1;
                if (animationDone)
                {
                    // Adding 12 before dividing by 24 rounds to the nearest row for non-negative
                    // values, e.g. 30 gives row 1 and 36 gives row 2. Java division truncates
                    // toward zero, so negative sums round toward 0.
                    int ytile = (bounds[1] + 12) / 24;
                    int xtile;
                    int innerTile;
                    if (facingLeft)
                    {
                        // xtile is the column just past the front edge, and innerTile is the one
                        // beside it on the actor's side.
                        xtile = (bounds[0] - 12) / 24;
                        innerTile = xtile + 1;
                    }
                    else
                    {
                        xtile = (bounds[2] + 12) / 24;
                        innerTile = xtile - 1;
                    }
                    boolean edgeFound = false;
                    // Checks the current tile row and the one above it for a grabbable edge
                    for (int i = 0; i < 2; i++)
                    {
                        // The subtraction accumulates: pass 0 keeps the row and pass 1 moves one
                        // row up, so rows r and r-1 are checked. More passes would skip rows.
                        ytile -= i;
                        // A match needs a value of at least 19 here, with values of 0 or less
                        // above it and in the inner column on both rows.
                        if (GameCore.getTile(xtile, ytile) >= 19
                                && GameCore.getTile(xtile, ytile - 1) <= 0
                                && GameCore.getTile(innerTile, ytile) <= 0
                                && GameCore.getTile(innerTile, ytile - 1) <= 0)
                        {
                            edgeFound = true;
                            break;
                        }
                    }
                    if (edgeFound && tryClimbLedge(0))
                        accelY = velY = velX = 0;
                }
                break stateSwitch;
            case 13:
            case 16:
                velX = 0;
                if (animationDone)
                    frameIndex = animator.getSequenceCount(state) - 1;
                if (animationDone)
                {
                    if (state == 13)
                        setState(14);
                    else
                    {
                        setState(1);
                    }
                }
                break stateSwitch;
            case 15:
                airborne = false;
                if (onGround || parent != null)
                {
                    if (state == 15)
                        velX = facingLeft ? -0xf00 : 0xf00;
                    if ((isFacingBlocked() || (isBlockedByWall() && !GameCore.hasAccumFlag(12368))) && velX != 0)
                    {
                        velX = 0;
                        alignPosition(state, 4);
                        chargeLevel = 0;
                    }
                    if (animationDone)
                        frameIndex = animator.getSequenceCount(state) - 1;
                    if (animationDone)
                    {
                        // chargeLevel counts extra repeats. Each finished run with chargeLevel
                        // above 0 restarts state 15 at frame 0, so a value of 2 gives two more
                        // runs. Setting it to 0 when blocked ends the chain.
                        if (chargeLevel > 0)
                        {
                            chargeLevel--;
                            setState(15);
                            animationDone = false;
                            frameIndex = 0;
                            frameSubIndex = 0;
                        }
                        else
                        {
                            velX = 0;
                            setState(prevState == 14 ? 14 : 0);
                            if (state == 0)
                            {
                                refreshTiles();
                                if (headTile > 12)
                                    setState(14);
                            }
                        }
                    }
                }
                else
                {
                    airborne = false;
                    startCharge(0);
                }
                break stateSwitch;
            case 17:
            {
                actionLocked = true;
                velX = velY = 0;
                int dir;
                // && binds tighter than ||, so comboStep 1 or 2 forces a direction without keys.
                // At comboStep 0 the right test comes first, so it wins when both keys are held.
                if (comboStep == 0 && GameCore.hasAccumFlag(8256) || comboStep == 1)
                {
                    facingLeft = false;
                    velX = 0xa00;
                    dir = 1;
                }
                else if (comboStep == 0 && GameCore.hasAccumFlag(4112) || comboStep == 2)
                {
                    facingLeft = true;
                    dir = -1;
                    velX = -0xa00;
                }
                else
                {
                    dir = 0;
                }
                if (animationDone)
                    frameIndex = animator.getSequenceCount(state) - 1;
                // A prevState of 2 starts the jump at once, without waiting for the sequence.
                if (animationDone || prevState == 2)
                {
                    setState(18);
                    if (dir == -1)
                    {
                        posX -= 10;
                        velX = -0xa00;
                    }
                    else if (dir == 1)
                    {
                        posX += 10;
                        velX = 0xa00;
                    }
                    velY = -0x1800;
                    accelY = 0xd00;
                    // Any refreshTiles result other than 99 raises the actor one tile.
                    if (refreshTiles() != 99)
                        posY -= 24;
                }
                // This runs after the transition above, and its velY of -0x1800 already passes
                // velY <= 0. With headTile at 20 or more, state 28 replaces 18 in the same tick.
                if (headTile >= 20 && velY <= 0)
                {
                    setState(28);
                    accelY = 0x600;
                    velY = 0;
                }
                break stateSwitch;
            }
            case 19:
                actionLocked = true;
                accelY = 0xd00;
                if (animationDone)
                    frameIndex = animator.getSequenceCount(state) - 1;
                if (animationDone)
                {
                    setState(28);
                    posY += 4;
                    accelY = 0xd00;
                }
                break stateSwitch;
            case 20:
                actionLocked = true;
                // falls through
            case 29:
                // actionLocked is set only for 20; the rest is shared with 29.
                if (currentTile != 34)
                    airborne = true;
                autoMoveActive = false;
                GameCore.autoMoveTimer = 0;
                anchor = null;
                velX = 0;
                velY = 0;
                accelY = 0;
                // Holding 94324 ends the state at once through chooseInput instead of waiting for
                // the sequence.
                if (GameCore.hasAccumFlag(94324))
                {
                    child = null;
                    chooseInput();
                }
                else
                {
                    if (animationDone)
                        frameIndex = animator.getSequenceCount(state) - 1;
                    if (animationDone)
                    {
                        child = null;
                        setState(headTile > 12 ? 14 : 0);
                    }
                }
                break stateSwitch;
            case 21:
                // The camera target sits 420 behind posX when facing left, 60 behind otherwise,
                // and 160 above. This falls into 22, where velX is kept for 21.
                GameCore.cameraX2 = facingLeft ? posX - 420 : posX - 60;
                GameCore.cameraY2 = posY - 160;
                // falls through
            case 22:
                if (state == 22)
                    velX = 0;
                velY = 0;
                if (animationDone)
                    frameIndex = animator.getSequenceCount(state) - 1;
                if (animationDone)
                {
                    // The airborne checks below queue 67 together with state 22. It moves the
                    // actor one tile forward and one tile up, then pendingState returns to -1 so
                    // it applies once.
                    if (pendingState == 67)
                    {
                        posX = posX + (facingLeft ? -24 : 24);
                        posY -= 24;
                        velX = facingLeft ? -3328 : 3328;
                        velY = -1280;
                        accelY = 128;
                        setState(pendingState);
                        pendingState = -1;
                    }
                    else if (state == 21)
                    {
                        setState(25);
                        accelY = 0x600;
                    }
                    else
                    {
                        setState(23);
                        velX = facingLeft ? -2304 : 2304;
                        velY = -3840;
                    }
                }
                break stateSwitch;
            case 30:
                velX = 0;
                // The key masks paired with each facing here are swapped compared with case 6. Any
                // entry other than from 36 goes straight to 32.
                if (prevState != 36 || GameCore.hasAccumFlag(16388) || (facingLeft && GameCore.hasAccumFlag(4114)) || (!facingLeft && GameCore.hasAccumFlag(8264)))
                    setState(32);
                climbing = true;
                break stateSwitch;
            case 31:
                timer--;
                // timer is decremented before the test, so a timer starting at 0 or below never
                // equals 0 and only the tile test ends the state. The probe looks half a tile
                // ahead, at the row nearest posY.
                if (timer == 0 || GameCore.getTile((facingLeft ? posX - 12 : posX + 12) / 24, (posY + 12) / 24) < 12)
                {
                    // The same release is repeated below and in the climbing branch.
                    if (child != null)
                    {
                        // Release the held object
                        child.bounds = null;
                        child.attackBox = null;
                        child.altBounds = null;
                        child.child = null;
                        child.cache = null;
                        child = null;
                    }
                    // This needs bounds to be non-null. It moves the actor down by its own height.
                    posY += bounds[3] - bounds[1];
                    startCharge(0);
                }
                // This can run in the same tick as the release above; the child null check covers
                // that case.
                if (GameCore.hasAccumFlag(16388) || (facingLeft && GameCore.hasAccumFlag(4114)) || (!facingLeft && GameCore.hasAccumFlag(8264)))
                {
                    if (child != null)
                    {
                        child.bounds = null;
                        child.attackBox = null;
                        child.altBounds = null;
                        child.child = null;
                        child.cache = null;
                        child = null;
                    }
                    setState(32);
                }
                break stateSwitch;
            case 33:
            case 34:
            case 35:
                if (animationDone)
                    frameIndex = animator.getSequenceCount(state) - 1;
                if (animationDone)
                {
                    // Without a parent the lift is (state - 32) tiles: 24, 48 or 72. With a
                    // parent, posY is set to one past parent.bounds[1].
                    if (parent == null)
                        posY -= (state - 33 + 1) * 24;
                    else
                        posY = parent.bounds[1] + 1;
                    // States 33 and 34 step half a tile forward, and 35 steps a full tile.
                    posX += facingLeft ? (state == 35 ? -24 : -12) : (state == 35 ? 24 : 12);
                    setState(0);
                }
                break stateSwitch;
            case 49:
                // Frame 1, sub-frame 0 occurs once per run, so the sound plays once.
                if (frameIndex == 1 && frameSubIndex == 0)
                {
                    health = 0;
                    child = null;
                    GameCore.playSound(22, false);
                }
                // Speed quarters each tick, e.g. 0x1000, 0x400, 0x100. The shift keeps the sign,
                // so -1 stays -1 and a small leftward speed never reaches 0.
                velX >>= 2;
                velY = 0;
                accelY = 0;
                if (animationDone)
                    frameIndex = animator.getSequenceCount(state) - 1;
                if (animationDone)
                {
                    if (GameCore.gameMode == 2)
                    {
                        GameCore.changeScene(15);
                    }
                    else
                    {
                        GameCore.changeScene(12);
                    }
                    // Both paths return, so the post-switch rules, including the wasHit reset and
                    // the bounds clamp, never run in state 49.
                    return;
                }
                return;
            case 166:
                airborne = true;
                break stateSwitch;
            default:
                // Unknown states go to handleAction and, if still unhandled, to parseCommand.
                actionHandled = false;
                break stateSwitch;
            }
            if (state == 14)
                velX = 0;
            // tryWallTurn is called only while 33024 is held.
            if (GameCore.hasAccumFlag(33024) && tryWallTurn())
                child = null;
            else if (!chooseInput())
            {
                child = null;
                airborne = false;
                startCharge(0);
            }
        }
        if (!actionHandled)
            handleAction(state, obj);
        // This is re-tested, so parseCommand runs only if actionHandled is still false after
        // handleAction.
        if (!actionHandled)
            parseCommand(state, obj);
        // wasHit survives only through states 26, 27 and 29.
        if (state != 26 && state != 27 && state != 29)
            wasHit = false;
        // The held child is kept only in states 46, 47, 48 and 180. Otherwise it is dropped when
        // it is in state 0 or after leaving 26.
        if (state != 46 && state != 48 && state != 47 && state != 180 && child != null && (child.state == 0 || prevState == 26))
            child = null;
        // A value of 2 in currentTile, in headTile or in the tile at posX/posY sends the actor to
        // 49 through the else branch. State 177 skips this test.
        if ((currentTile != 2 && headTile != 2 && GameCore.getTile(posX / 24, posY / 24) != 2) || state == 177)
        {
            // With altControls, the assist path also accepts a power-up player state. The enemy
            // must be within 80 on both axes, strictly, and not in state 6, 16, 18 or 20.
            if ((!GameCore.altLabels && (GameCore.hasKeyFlag(65568)) || (GameCore.altLabels && ((GameCore.hasKeyFlag(65568)) || GameCore.assistEnabled && isPowerUpType(GameCore.player.state))))
                    && nearbyEnemy != null && nearbyEnemy.state != 6 && nearbyEnemy.state != 16 && nearbyEnemy.state != 18
                    && nearbyEnemy.state != 20 && nearbyEnemy.isPlayerAhead()
                    && (posX < nearbyEnemy.posX + 80) && (posX > nearbyEnemy.posX - 80)
                    && (posY > nearbyEnemy.posY - 80) && (posY < nearbyEnemy.posY + 80))
            {
                setState(173);
                nearbyEnemy.setState(16);
                nearbyEnemy.facingLeft = facingLeft;
                GameCore.playSound(26, false);
            }
            else if ((GameCore.hasKeyFlag(65568)) && isPowerUpType(GameCore.player.state))
            {
                // The companion must be still, with distToPlayer at most 65 and less than 72
                // (three tiles) away vertically. It is then placed 50 in front and dropped to the
                // ground.
                if (companion != null && companion.kind2 == 34 && companion.comboCount != -1 && companion.isPlayerAhead() && companion.state != 34 && companion.state != 35 && companion.state != 36 && companion.state != 11 && companion.state != 12 && companion.velX == 0 && companion.velY == 0 && companion.distToPlayer <= 65 && Math.abs(posY - companion.posY) < 72)
                {
                    setState(173);
                    dropToGround();
                    companion.chargeLevel = companion.alertTimer = 100;
                    companion.setState(34);
                    companion.facingLeft = facingLeft;
                    companion.posX = posX + (facingLeft ? -50 : 50);
                    companion.dropToGround();
                }
                else
                {
                    setState(179);
                }
            }
            else if (chasing)
            {
                // companion is dereferenced here without a null test, so it must be set whenever
                // chasing is true.
                int companionTile = GameCore.getTile(companion.posX / 24, companion.posY / 24);
                if (companionTile >= 24 && companionTile <= 27)
                {
                    // Tiles 26 and 27 face left and 24 and 25 face right, matching the slope push
                    // further down.
                    facingLeft = companionTile > 25;
                    setState(174);
                }
                else
                {
                    setState(155);
                }
                if (companion.kind2 == 27)
                    companion.setState(kind == 1 ? 66 : 65);
                else
                {
                    companion.setState(20);
                }
            }
            else
            {
                // This must run before fleeing is read.
                checkHeavyNearby();
                if (fleeing)
                {
                    setState(156);
                    if (companion.kind2 == 27)
                        companion.setState(kind == 1 ? 68 : 67);
                    else
                        companion.setState(21);
                }
                else
                {
                    // This fires on one tick in 30 while a value of 6 is present.
                    if ((headTile == 6 || currentTile == 6 || feetTile == 6) && GameCore.frameCounter % 30 == 0)
                        handleMessage(42, 5, 0, obj);
                    if (!canDefend && grounded)
                    {
                        if (GameCore.hasKeyFlag(65568))
                        {
                            if (!blockedFlag)
                            {
                                velX = velY = accelY = 0;
                                if (state != 14)
                                    setState(90);
                                else
                                    setState(176);
                                GameCore.playSound(18, false);
                                sequenceIndex = 0;
                                pendingState = -1;
                            }
                        }
                        else if ((!GameCore.altLabels && (GameCore.hasKeyFlag(16388) || GameCore.hasAccumFlag(16388))
                                || GameCore.altLabels && (GameCore.hasKeyFlag(16388) || GameCore.hasAccumFlag(16388) || (GameCore.hasKeyFlag(2) && facingLeft) || (GameCore.hasKeyFlag(8) && !facingLeft)))
                                && isTargetValidForGrab())
                        {
                            airborne = false;
                            velX = velY = accelY = 0;
                            setState(153);
                            if (companion.kind2 == 27)
                                companion.setState(companion.kind == 1 ? 53 : 52);
                            else
                                companion.setState(19);
                            companion.child = null;
                            sequenceIndex = 0;
                            pendingState = -1;
                        }
                    }

                    // The player lands 30 behind the linked actor horizontally and 70 above it.
                    // airborne is cleared so the airborne checks below are skipped this tick.
                    if (GameActor.linkedActor != null && GameActor.linkedActor.kind == 1 && !altMode && GameActor.linkedActor.state == 17
                            && (GameCore.hasKeyFlag(16388) || GameCore.hasAccumFlag(16388) || (facingLeft && (GameCore.hasKeyFlag(2) || GameCore.hasAccumFlag(2))) || (!facingLeft && (GameCore.hasKeyFlag(8) || GameCore.hasAccumFlag(8))))
                            && facingLeft == GameActor.linkedActor.facingLeft && posX > GameActor.linkedActor.bounds[0] && posX < GameActor.linkedActor.bounds[2] && isNotExcluded(GameCore.player.state))
                    {
                        if (GameActor.linkedActor.chargeLevel == 70)
                            GameCore.player.setState(100);
                        else
                        {
                            GameCore.player.setState(192);
                            GameActor.linkedActor.timer = 0;
                        }
                        GameCore.player.velX = GameCore.player.velY = GameCore.player.accelY = 0;
                        GameCore.player.posX = GameActor.linkedActor.posX + (GameCore.player.facingLeft ? 30 : -30);
                        GameCore.player.posY = GameActor.linkedActor.posY - 70;
                        airborne = false;
                    }

                    // The branches are tried in order and the first match decides the state.
                    // inputMask is cleared only when this block runs.
                    if (airborne)
                    {
                        if ((!GameCore.altLabels && GameCore.hasAccumFlag(16398)
                                || GameCore.altLabels && GameCore.hasAccumFlag(540686))
                                && GameCore.getTile(bounds[0] / 24, bounds[1] / 24) == 4
                                && GameCore.getTile(bounds[2] / 24, bounds[1] / 24) == 4
                                && GameCore.endCountdown != 2)
                        {
                            if (GameCore.hasKeyFlag(2))
                                facingLeft = true;
                            else if (GameCore.hasKeyFlag(8))
                                facingLeft = false;
                            setState(22);
                            pendingState = 67;
                        }
                        else if (((!GameCore.altLabels && GameCore.hasAccumFlag(16388) && facingLeft)
                                || (GameCore.altLabels && GameCore.hasAccumFlag(540676) && facingLeft)
                                || GameCore.hasAccumFlag(2))
                                && (GameCore.getTile(bounds[0] / 24, bounds[1] / 24) == 3 || GameCore.getTile(bounds[2] / 24, bounds[1] / 24) == 3)
                                && GameCore.endCountdown != 2)
                        {
                            facingLeft = true;
                            setState(22);
                            pendingState = 67;
                        }
                        else if (((!GameCore.altLabels && GameCore.hasAccumFlag(16388) && !facingLeft)
                                || (GameCore.altLabels && GameCore.hasAccumFlag(540676) && !facingLeft)
                                || GameCore.hasAccumFlag(8))
                                && (GameCore.getTile(bounds[0] / 24, bounds[1] / 24) == 5 || GameCore.getTile(bounds[2] / 24, bounds[1] / 24) == 5)
                                && GameCore.endCountdown != 2)
                        {
                            facingLeft = false;
                            setState(22);
                            pendingState = 67;
                        }
                        else if (GameCore.hasAccumFlag(16398) && headTile == 9)
                            setState(138);
                        else if (GameCore.hasAccumFlag(16388) && isEdgeFree(facingLeft, 0)
                                && (isEdgeFree(facingLeft, 1) || isEdgeFree(facingLeft, 2))
                                && (GameActor.linkedActor == null || GameActor.linkedActor.kind != 1))
                        {
                            setState(166);
                            velX = facingLeft ? -0x1000 : 0x1000;
                        }
                        else if (!GameCore.hasAccumFlag(16388) && state != 166 || !isEdgeFree(facingLeft, 0))
                        {
                            if ((GameCore.hasKeyFlag(16398)
                                    || GameCore.hasAccumFlag(16398)
                                    || (inputMask & 0x400e) != 0)
                                    && state != 14 && state != 15 && !canAttack
                                    && (onGround || parent != null))
                            {
                                // A portal takes precedence over the jump.
                                if (tryPortal())
                                {
                                    GameCore.enterPortal();
                                    setState(0);
                                    GameCore.playSound(34, false);
                                }
                                else
                                {
                                    setState(17);
                                    GameCore.playSound(-1, false);
                                    if (isGroundNear())
                                    {
                                        comboStep = 0;
                                        GameCore.clearFlags(28766);
                                        velX = 0;
                                    }
                                    if (GameCore.hasKeyFlag(16388) || GameCore.hasAccumFlag(16388)
                                            || (inputMask & 0x4004) != 0)
                                    {
                                        // Later key tests override earlier ones, so with both 2
                                        // and 8 present, comboStep ends at 1 facing right.
                                        if (velX > 0) comboStep = 1;
                                        else if (velX < 0) comboStep = 2;
                                        else comboStep = 0;
                                        GameCore.clearFlags(16388);
                                    }
                                    if (GameCore.hasKeyFlag(2) || GameCore.hasAccumFlag(2) || (inputMask & 2) != 0)
                                    {
                                        GameCore.clearFlags(2);
                                        comboStep = 2;
                                        facingLeft = true;
                                    }
                                    if (GameCore.hasKeyFlag(8) || GameCore.hasAccumFlag(8) || (inputMask & 8) != 0)
                                    {
                                        GameCore.clearFlags(8);
                                        comboStep = 1;
                                        facingLeft = false;
                                    }
                                    // Only a jump started from state 2 keeps its horizontal speed.
                                    if (prevState != 2)
                                        velX = 0;
                                    // bounds must be current for the wall probe. A value of 12 or
                                    // more one tile past the front edge, on the top row, cancels
                                    // the horizontal part.
                                    computeBounds();
                                    if ((velX < 0 && GameCore.getTile(bounds[0] / 24 - 1, bounds[1] / 24) >= 12)
                                            || (velX > 0 && GameCore.getTile(bounds[2] / 24 + 1, bounds[1] / 24) >= 12))
                                    {
                                        velX = 0;
                                        if (comboStep > 0)
                                            comboStep = 0;
                                    }
                                }
                            }
                        }
                        else if (tryClimbLedge(0))
                        {
                            accelY = velY = velX = 0;
                        }
                        else
                        {
                            setState(11);
                            velX = 0;
                            velY = -3072;
                        }
                        inputMask = 0;
                    }

                    // Both calls can succeed in one tick, because the first does not clear
                    // actionLocked.
                    if (actionLocked && tryClimbLedge(0))
                        velX = accelX = velY = accelY = 0;
                    if (actionLocked && tryBeginStrike())
                        velX = accelX = velY = accelY = 0;
                    if (climbing && GameCore.hasKeyFlag(33024))
                    {
                        startCharge(0x0a00);
                        if (child != null && child.kind2 == 7)
                        {
                            child.bounds = null;
                            child.attackBox = null;
                            child.altBounds = null;
                            child.child = null;
                            child.cache = null;
                            child = null;
                        }
                        // The actor is nudged by one unit after the snap: right after snapRight,
                        // left after snapLeft. savedY records posY after this.
                        if (prevState == 30)
                        {
                            computeBounds();
                            if (facingLeft)
                            {
                                snapRight();
                                posX++;
                            }
                            else
                            {
                                snapLeft();
                                posX--;
                            }
                        }
                        savedY = posY;
                    }
                    if (canMove)
                        if (GameCore.hasAccumFlag(16388)
                                || GameCore.hasKeyFlag(16388)
                                || (facingLeft && (GameCore.hasAccumFlag(8264) || GameCore.hasKeyFlag(8264)))
                                || (!facingLeft && (GameCore.hasAccumFlag(4114) || GameCore.hasKeyFlag(4114)))
                                || (GameCore.altLabels && facingLeft && (GameCore.hasAccumFlag(0x200) || GameCore.hasKeyFlag(0x200)))
                                || (GameCore.altLabels && !facingLeft && (GameCore.hasAccumFlag(0x80) || GameCore.hasKeyFlag(0x80))))
                        {
                            chargeLevel = 1;
                        }
                    // Tiles 24 and 25 push right and 26 and 27 push left, with state 168 faster
                    // than 167. Any other state except 174 dies and returns, skipping the flag
                    // reset and the clamp.
                    if (currentTile == 24 || currentTile == 25 || currentTile == 26 || currentTile == 27)
                    {
                        if (state == 167)
                        {
                            velX = currentTile != 26 && currentTile != 27 ? 0x1000 : -0x1000;
                            velY = 2048;
                        }
                        else if (state == 168)
                        {
                            velX = currentTile != 26 && currentTile != 27 ? 4608 : -4608;
                            velY = 2304;
                        }
                        else if (state != 174)
                        {
                            velY = accelY = 0;
                            setState(49);
                            return;
                        }
                    }
                    // These are reset once per tick, on this path only.
                    canMoveLeft = autoScroll = blockedFlag = canAttack = canDefend = false;
                    if (clampToBounds)
                    {
                        // This keeps posX at least 12 inside each limit, e.g. minX 0 gives 12. If
                        // maxX - minX is under 24, only the lower limit is applied.
                        if (posX < minX + 12)
                            posX = minX + 12;
                        else if (posX > maxX - 12)
                            posX = maxX - 12;
                    }
                }
            }
        }
        else
        {
            velY = 0;
            accelY = 0;
            setState(49);
        }
    }

/*
 * Per-actor state plus static fields shared by every instance. altMode, frozen, attackPending,
 * enabled, savedY and the aheadTile values are shared, so one actor's writes are seen by all.
 */
    public int animation_OFF;

    protected final void applyAction(GameActor actor) {
        switch (state) {
            case 101:
                // Pins frameIndex to the last frame of the current sequence before the transition
                // that follows.
                if (animationDone) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animationDone) {
                    // Moves 73 units forward, then turns around after returning to state 0.
                    posX += facingLeft ? -73 : 73;
                    setState(0);
                    facingLeft = !facingLeft;
                }
                break;
            case 154:
                velY = velX = 0;
                break;
            case 127:
                // Waits until the partner leaves state 42, then drops 63 units into the falling
                // state.
                if (GameCore.enemy.state != 42) {
                    posY += 63;
                    setState(27);
                }
                break;
            case 27:
                moveWithCollision(true);
                // The first clause is covered by the second, so landing happens when currentTile
                // or tileBelowGround is 12 or more.
                if (currentTile >= 12 && feetTile >= 12 && feetTile != 23 || currentTile >= 12 || tileBelowGround >= 12) {
                    savedY = posY;
                    startJump(false, actor);
                } else {
                    // Gravity keeps acting until solid ground is found.
                    accelY = 1536;
                }
                break;
            case 29:
                if (animationDone) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animationDone) {
                    setState(0);
                    GameCore.introTimer = 33;
                    altMode = false;
                    GameCore.messagePending = true;
                    GameCore.showText(GameCore.getLabel(GameCore.firstEntryIndex + GameCore.levelIndex, 249));
                }
                break;
            default:
                break;
        }
    }

    public final boolean tryAttack(GameActor actor) {
        boolean attacked = false;
        // Distance fallen, in 24-unit rows, measured from savedY. It is positive only when posY
        // has grown. Under 6 rows does no damage, and 11 or more deals the full fallDamage.
        int yDiff = (posY - savedY) / 24;
        if (yDiff >= 6) {
            if (yDiff >= 11) {
                handleMessage(21, GameCore.fallDamage, 0, actor);
                attacked = true;
            } else {
                int minValue = GameCore.fallDamage / 6;
                int maxValue = GameCore.fallDamage * 7 / 10;
                int normalizedDiff = yDiff - 6;
                // Linear between fallDamage/6 at 6 rows and 7/10 of fallDamage at 10 rows. With
                // fallDamage 60, min is 10 and max is 42, so 8 rows gives 2 * 32 / 4 + 10 = 26.
                int calculatedValue = normalizedDiff * (maxValue - minValue) / 4 + minValue;
                handleMessage(21, calculatedValue, 0, actor);
                attacked = true;
            }
        }
        return attacked;
    }

    /**
     * Exits by break fall through to removeActor, so the trigger actor is consumed. Exits by
     * return keep it alive for the next call.
     */
    protected final void interact(GameActor actor) {
        switch (state) {
            case 3: {
                // While auto-move is running, this counts down. At zero, controls are unlocked,
                // flag 0x20 is set and the actor is removed.
                if (autoMoveActive) {
                    if (--timer <= 0) {
                        autoMoveActive = false;
                        GameCore.inputSkipFrames = 0;
                        flags |= 0x20;
                        break;
                    }
                    return;
                }
                GameActor player = GameCore.player;
                if (rectsIntersect(player.bounds, bounds)) {
                    int hits = attackPhase;
                    autoMoveActive = true;
                    hitDamage = hits;
                    if (hitDamage <= 0) {
                        hitDamage = 1;
                    }
                    // Auto-move lasts chargeLevel / 40 calls, so 400 gives 10. The damage is
                    // attackPhase, raised to at least 1.
                    timer = chargeLevel / 40;
                }
                return;
            }

            case 4: {
                GameActor player = GameCore.player;
                // In level type 4 the trigger also fires once this actor's depth passes
                // cameraDepth >> 8, even without contact.
                if (player.state != 49 && rectsIntersect(player.bounds, bounds)
                        || (GameCore.levelTypes[GameCore.levelIndex] == 4 && depth > GameCore.cameraTilt >> 8)) {
                    if (GameCore.levelTypes[GameCore.levelIndex] == 4) {
                        GameCore.inputSkipFrames = 40;
                        GameCore.endCountdown = 1;
                        break;
                    }
                    GameCore.changeScene(15);
                }
                return;
            }

            case 8:
            case 18:
                if (target == null) {
                    target = GameCore.player;
                }
                if (!rectsIntersect(target.bounds, bounds)) {
                    return;
                }
                if (target.kind2 == 56 && target.state != 9 && target.state != 21) {
                    return;
                }
                if (target.kind2 == 66 && target.orientation != 5) {
                    return;
                }
                if (target.kind2 == 65 && (target.state == 5 || target.state == 7) && target.orientation == 1) {
                    target.orientation = 4;
                }
                // The assignment always yields false. The whole test is true only when the target
                // can be grabbed and its tryAttack succeeds. Otherwise attackPending is cleared
                // and the trigger fires.
                if ((target.canBeGrabbed() && target.tryAttack(actor))
                        || (attackPending = false)) {
                    return;
                }
                GameCore.buttonSprite1.setState(14);
                activateTrigger(kind, chargeLevel);
                break;
            case 11:
                GameCore.changeScene(12);
                return;
            case 15: {
                // Here only a positive targetId is looked up. Cases 16 and 17 look up anything
                // except -1.
                if (target == null && targetId > 0) {
                    target = GameCore.findActor(targetId);
                }
                if (target != null && !target.isReady()) {
                    return;
                }
                activateTrigger(kind, chargeLevel);
                break;
            }

            case 16: {
                if (target == null && targetId != -1) {
                    target = GameCore.findActor(targetId);
                }
                // With no target found, the player becomes the target but the check waits until
                // the next call.
                if (target == null) {
                    target = GameCore.player;
                    return;
                }
                computeBounds();
                if (!rectsIntersect(target.bounds, bounds)) {
                    return;
                }
                if (target.kind2 == 56 && target.state != 9 && target.state != 21) {
                    return;
                }
                if (target.kind2 == 66 && target.orientation != 5) {
                    return;
                }
                if (target.kind2 == 0) {
                    altMode = true;
                    GameCore.enemy.health = 150;
                    savedY = GameCore.enemy.posY;
                    attackPending = false;
                    GameCore.buttonSprite1.setState(14);
                    if (GameCore.enemy.state == 42 && rectsIntersect(GameCore.enemy.bounds, bounds)) {
                        GameCore.player.setState(127);
                        GameCore.player.posX = GameCore.enemy.posX + 0;
                        GameCore.player.posY = GameCore.enemy.posY - 6;
                    } else {
                        GameCore.enemy.dropToGround();
                        GameCore.enemy.setState(17);
                        if (GameCore.player.state != 182) {
                            GameCore.enemy.spriteId = 101;
                            GameCore.player.spriteId = 100;
                            if (attackPhase == 0) {
                                GameCore.player.setState(154);
                            } else {
                                GameCore.player.setState(0);
                            }
                        }
                    }
                } else {
                    altMode = false;
                    GameCore.enemy.spriteId = 100;
                    GameCore.player.spriteId = 101;
                    GameCore.player.setState(154);
                    if (attackPhase == 0) {
                        GameCore.enemy.setState(41);
                    } else {
                        GameCore.enemy.setState(17);
                    }
                }
                target.accelY = target.accelX = target.velY = target.velX = 0;
                GameCore.introTimer = 33;
                GameCore.inputSkipFrames = 0;
                activateTrigger(kind, chargeLevel);
                break;
            }

            case 17: {
                if (target == null && targetId != -1) {
                    target = GameCore.findActor(targetId);
                }
                if (target == null) {
                    target = GameCore.player;
                }
                if (!rectsIntersect(target.bounds, bounds)) {
                    return;
                }
                if (target.kind2 == 56 && target.state != 9 && target.state != 21) {
                    return;
                }
                if (target.kind2 == 66 && target.orientation != 5) {
                    return;
                }
                if (target.kind2 == 65 && (target.state == 5 || target.state == 7) && target.orientation == 1) {
                    target.orientation = 4;
                    GameCore.removeEntity(actor);
                    return;
                }
                // kind is used as an actor id here. chargeLevel and attackPhase serve as the
                // destination.
                GameActor act = GameCore.findActor(kind);
                if (act != null) {
                    act.accelY = act.accelX = 0;
                    act.velY = act.velX = 0;
                    // The pair (0, 1) means the actor keeps its position. A negative itemId leaves
                    // its state unchanged.
                    if (chargeLevel != 0 || attackPhase != 1) {
                        act.posX = chargeLevel;
                        act.posY = attackPhase;
                    }
                    if (itemId >= 0) {
                        act.setState(itemId);
                    }
                }
                break;
            }

            default:
                return;
        }
        GameCore.removeEntity(actor);
    }

    protected final void updateAttack(GameActor actor) {
        computeBounds();
        // A negative counter restarts at 37 ticks when the player enters state 177. While it runs,
        // each kind2 uses its alternate routine.
        if (animation_OFF < 0 && GameCore.player.state == 177) {
            animation_OFF = 37;
        }
        switch (kind2) {
            case 27:
                if (animation_OFF > 0) {
                    animation_OFF--;
                    updateAction(actor);
                } else {
                    updateState2(actor);
                }
                break;
            case 72:
                if (animation_OFF > 0) {
                    animation_OFF--;
                } else {
                    runBehavior(actor);
                }
                break;
            case 34:
                if (animation_OFF > 0) {
                    animation_OFF--;
                    updateRetreat(actor);
                } else {
                    updateBehavior(actor);
                }
                break;
            case 53:
                updateInteraction(actor);
                break;
            default:
                break;
        }
    }

    protected final boolean isFacingTarget(GameActor actor) {
        return (actor.posX < posX) == facingLeft;
    }

    final void render(int camX, int camY) {
        // Records the screen position of the tracked character. In altMode, kind2 13 stands in for
        // kind2 0, and zero positions are ignored.
        if (GameCore.altLabels && (GameCore.gameState == 8 || GameCore.gameState == 21)) {
            if (GameCore.levelTypes[GameCore.levelIndex] == 4) {
                if (kind2 == 37 && posX != 0 && posY != 0) {
                    GameCore.drawTouchOverlay(posX - camX, posY - camY);
                    lastOffsetX = camX;
                    frameCounter = camY;
                }
            } else if ((kind2 == 0 && !altMode || kind2 == 13 && altMode) && posX != 0 && posY != 0
                    && (camX != 0 || camY != 0)) {
                GameCore.drawTouchOverlay(posX - camX, posY - camY);
                lastOffsetX = camX;
                frameCounter = camY;
            } else if (kind2 == 7 && (state == 32 || state == 48)) {
                GameCore.checkTouchButton(posX - camX, posY - camY);
            }
        }
        if (animator != null) {
            int renderX = posX;
            int renderY = posY;
            if (GameCore.levelTypes[GameCore.levelIndex] == 4) {
                // Scale and project toward the camera by depth
                if ((kind2 == 39 && state != 2)
                        || (kind2 == 38 && (state < 9 || state == 15) && GameCore.levelTypes[GameCore.levelIndex] == 4)
                        || kind2 == 41
                        || (kind2 == 29 && state == 1)
                        || (kind2 == 37 && GameCore.endCountdown >= 10)
                        || (kind2 == 43)
                        || (kind2 == 61 && state == 0)) {
                    // Projects depth into a percentage scale. newValue must be nonzero, because it
                    // is the divisor on the next lines. For example, depth - (cameraDepth >> 8) =
                    // -800 gives newValue 100. The ratio is then |(-150 * 2000) / -23000| = 13.
                    int newValue = ((depth - (GameCore.cameraTilt >> (8))) / (-8));
                    int ratioNumerator = (newValue - 250) * 20 * 100;
                    int ratioDenominator = newValue * (-230);
                    // Integer division truncates before the sign is dropped. newValue 250 gives a
                    // ratio of 0, and newValue 50 gives 34.
                    int ratio = ratioNumerator / ratioDenominator;
                    if (ratio < 0) {
                        ratio = -ratio;
                    }
                    alertTimer = ratio;

                    // These multipliers change only the drawn scale in alertTimer. The position
                    // below still uses the unmodified ratio.
                    if (kind2 == 38 && GameCore.levelTypes[GameCore.levelIndex] == 4) {
                        alertTimer = alertTimer * 100 / 80;
                    }
                    if (kind2 == 41) {
                        alertTimer = alertTimer * 2;
                    }
                    if (kind2 == 43) {
                        alertTimer = alertTimer * 3;
                    }

                    int camPosX = GameCore.cameraX;
                    int camPosY = GameCore.cameraY;

                    // Pulls the draw position toward the camera by ratio percent. For example,
                    // posX = cameraX + 200 with a ratio of 50 draws at cameraX + 100.
                    int offsetX = posX;
                    int offsetX_component = (offsetX - camPosX) * ratio;
                    offsetX = offsetX_component / 100 + camPosX;

                    int offsetY = posY;
                    int offsetY_component = (offsetY - camPosY) * ratio;
                    offsetY = offsetY_component / 100 + camPosY;

                    renderX = offsetX;
                    renderY = offsetY;
                } else {
                    alertTimer = 100;
                }
                alpha = alertTimer;
                animator.scaleX = alpha;
                animator.scaleY = alpha;
            } else if (alertTimer != 0 && alertTimer != alpha) {
                alpha = (alertTimer + alpha) / 2;
                if (Math.abs(alertTimer - alpha) <= 1) {
                    alpha = alertTimer;
                }
                animator.scaleX = alpha;
                animator.scaleY = alpha;
            }
            if (frameSubIndex >= 0) {
                if (kind2 == 53) {
                    int paletteIndex;
                    // kind selects both the frame and a sequence offset added to state. It also
                    // sets the shared static enabled flag as a side effect.
                    if (kind == 100) {
                        animator.setPalette(0);
                        enabled = true;
                        paletteIndex = 56;
                    } else if (kind == 1) {
                        animator.setPalette(1);
                        enabled = true;
                        paletteIndex = 28;
                    } else if (kind == 2) {
                        animator.setPalette(2);
                        enabled = false;
                        paletteIndex = 56;
                    } else {
                        animator.setPalette(0);
                        enabled = true;
                        paletteIndex = 56;
                    }
                    animator.drawGlyph(graphics, state + paletteIndex, frameIndex, renderX, renderY, flags, camX, camY);
                } else {
                    animator.drawGlyph(graphics, state, frameIndex, renderX, renderY, flags, camX, camY);
                }
            } else if (state >= 0) {
                animator.drawSprite(graphics, state, renderX, renderY, flags);
            } else if (frameIndex >= 0) {
                animator.drawSequenceFrame(graphics, frameIndex, renderX, renderY, flags, camX, camY);
            }
        }
    }

    protected final void updateAi(GameActor actor) {
        switch (state) {
            case 31:
                if (frameIndex == 0 && frameSubIndex == 0) {
                    computeBounds();
                    markTiles(bounds, false);
                }
                // Uses > 12 here, unlike the >= 12 checks elsewhere. It lifts the top edge one row
                // when that tile qualifies.
                if (GameCore.getTile(posX / 24, bounds[1] / 24) > 0xC) {
                    bounds[1] -= 0x18;
                }
                if (rectsIntersect(GameCore.player.bounds, bounds)) {
                    setState(32);
                    timer = rangeMax;
                }
                break;
            case 32:
                timer--;
                if (timer < 0) {
                    if (animationDone) {
                        frameIndex = animator.getSequenceCount(state) - 1;
                    }
                    if (animationDone) {
                        setState(33);
                    }
                }
                break;
            case 33:
                if (frameIndex == 1 && frameSubIndex == 0) {
                    markTiles(bounds, true);
                }
            // Case 33 falls through, so it also gets the last-frame pin.
            case 71:
                if (animationDone) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                break;
            case 64:
                if (animationDone) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animationDone) {
                    setState(65);
                }
                break;

            case 65:
            case 66: {
                computeBounds();
                GameActor player = altMode ? GameCore.enemy : GameCore.player;
                if (rectsIntersect(attackBox, player.bounds)) {
                    // In altMode the partner is hit with 14, otherwise the player with 5.
                    player.handleMessage(42, altMode ? 14 : 5, 0, actor);
                }
                // comboCount 66 keeps the attack looping in place of ending in state 67.
                if (comboCount != 66) {
                    if (animationDone) {
                        frameIndex = animator.getSequenceCount(state) - 1;
                    }
                    if (animationDone) {
                        setState(67);
                    }
                }
                break;
            }
            case 67:
                if (animationDone) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                // Staggers actors that share a kind value. For example, with kind 4 and phase 1
                // the actor restarts on frames 1, 5, 9 and so on. kind must be nonzero here.
                if (frameCounter % kind == phase) {
                    timer = rangeMax;
                    setState(69);
                }
                break;
            case 69:
                timer--;
                if (timer < 0) {
                    setState(64);
                }
                break;
            case 70:
                if (animationDone) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animationDone) {
                    GameCore.removeEntity(actor);
                }
                break;
            default:
                break;
        }
    }

    /**
     * leftDist is a minimum gap and rightDist a maximum gap between this actor and the controlled
     * character. Either one set to -1 is skipped. The other character is clamped only while moving
     * to break the limit, and its horizontal motion is then zeroed.
     */
    protected final void keepApart(int leftDist, int rightDist) {
        if (!frozen) {
            GameActor other = altMode ? GameCore.enemy : GameCore.player;
            // During a bonus state without a power-up, and when not hit, the minimum gap is lifted
            // so the player can close in.
            if (!altMode && isBonusType(GameCore.player.state) && !isPowerUpType(GameCore.player.state) && !wasHit) {
                leftDist = -1;
            }
            if (leftDist != -1) {
                if (other.posX <= posX && posX - other.posX < leftDist && other.velX > 0) {
                    other.posX = posX - leftDist;
                    other.accelX = other.velX = 0;
                } else if (other.posX > posX && other.posX - posX < leftDist && other.velX < 0) {
                    other.posX = posX + leftDist;
                    other.accelX = other.velX = 0;
                }
            }
            if (rightDist != -1) {
                if (other.posX <= posX && posX - other.posX > rightDist && other.velX < 0) {
                    other.posX = posX - rightDist;
                    other.accelX = other.velX = 0;
                } else if (other.posX > posX && other.posX - posX > rightDist && other.velX > 0) {
                    other.posX = posX + rightDist;
                    other.accelX = other.velX = 0;
                }
            }
        }
    }

    protected final void updateMovement(GameActor actor) {
        if (state <= 0) {
            state = 0;
        }
        // Chasing starts only when the player is more than 60 units away horizontally. Same height
        // means within 12 units vertically.
        boolean chaseLeft = posX - GameCore.player.posX > 60;
        boolean chaseRight = GameCore.player.posX - posX > 60;
        boolean sameHeight = Math.abs(posY - GameCore.player.posY) <= 12;
        // Jumping is considered only when the player is within 120 units vertically but not at the
        // same height.
        boolean canJump = GameCore.player.posY - posY < 120 && posY - GameCore.player.posY < 120 && !sameHeight;

        if (lastAction != state) {
            lastAction = state;
        }

        moveWithCollision(state <= 25);
        // Tiles of 12 or more count as blocking. With none of the four tiles ahead blocking,
        // jumping is ruled out.
        if ((facingLeft && aheadTileLeft1 < 12 && aheadTileLeft2 < 12 && aheadTileLeft3 < 12 && aheadTileLeft4 < 12) || (!facingLeft && aheadTileRight1 < 12 && aheadTileRight2 < 12 && aheadTileRight3 < 12 && aheadTileRight4 < 12)) {
            canJump = false;
        }

        switch (state) {
            case 9:
                if (frameIndex >= 3) {
                    velX = 0;
                }
                if (frameIndex >= animator.getSequenceCount(state) - 1) {
                    velX = 0;
                    posX = GameCore.player.posX;
                    posY = GameCore.player.posY;
                    GameCore.player.setState(87);
                    setState(15);
                }
                break;
            case 21:
                if (animationDone) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animationDone) {
                    if (target != null) {
                        posX = target.posX;
                        posY = target.posY;
                        velX = 0;
                        setState(13);
                        GameCore.player.setState(55);
                        savedY = GameCore.player.posY;
                        GameCore.player.spawnChildAt(32, posX, GameCore.player.posY - 30);
                        attackDone = false;
                        // Spreads the pull over 14 ticks using the << 8 scaling, stopping 41 units
                        // short on the facing side. For example, a 181 unit gap facing right gives
                        // (140 << 8) / 14 = 2560 per tick.
                        GameCore.player.velX = ((posX - GameCore.player.posX - (facingLeft ? -41 : 41)) << 8) / 14;
                    } else {
                        startCharge(0);
                    }
                }
                break;
            case 19:
                velX = 0;
                velY = 0;
                accelY = 0;
                if (animationDone) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animationDone) {
                    setState(17);
                }
                break;
            case 22:
                velY = 0;
                velX = 0;
                if (animationDone) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animationDone) {
                    setState(23);
                    velX = facingLeft ? -2304 : 2304;
                    velY = -3840;
                }
                break;

            case 13:
                if (animationDone) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animationDone) {
                }
                break;

            case 15:
                if (animationDone) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animationDone) {
                    if (target != null) {
                        // Exits 90 units forward and 52 down. It then closes on the target over 8
                        // ticks, or without one leaps at 4 forward and 5 up.
                        posX += facingLeft ? -90 : 90;
                        posY += 52;
                        velX = ((target.posX - posX) << 8) / 8;
                        velY = 0;
                    } else {
                        posX += facingLeft ? -90 : 90;
                        posY += 52;
                        velX = facingLeft ? -1024 : 1024;
                        velY = -1280;
                    }
                    setState(21);
                }
                break;
            case 27:
                if (animationDone) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animationDone) {
                }
                break;
            case 28:
                if (prevState != 30) {
                    setState(29);
                }
                break;
            case 29:
                if (animationDone) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animationDone) {
                    posX += facingLeft ? -12 : 12;
                    // Longer falls, over 12 ticks, pick a different alignment than short ones.
                    alignPosition(headTile > 12 ? 5 : 17, 9);
                }
                break;
            case 42:
                if (GameCore.escort != null && GameCore.escort.kind == 1 && GameCore.escort.updateVisibility()) {
                    // The follower is re-placed just above the view when it is outside viewTop to
                    // viewTop + 370.
                    if (posY < GameCore.cameraY || posY > GameCore.cameraY + 320 + 50) {
                        posY = GameCore.cameraY - 5;
                    }
                    int offsetX = GameCore.player.facingLeft ? 15 : -15;
                    int targetPosX = GameCore.player.posX + offsetX;
                    int targetPosY = GameCore.player.posY - 50;
                    velY = velX = 0;
                    // The dead zone of 10 is wider than the half-step of 2048 (8 units), so the
                    // follower settles instead of jittering around the target.
                    if (Math.abs(posX - targetPosX) > 10) {
                        velX = (posX > targetPosX) ? -2048 : 2048;
                    }
                    if (Math.abs(posY - targetPosY) > 10) {
                        velY = (posY > targetPosY) ? -2048 : 2048;
                    }
                }
                break;
            case 33:
            case 34:
            case 35:
                if (animationDone) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animationDone) {
                    if (parent == null) {
                        // Climb heights are 24, 48 and 72 units for states 33, 34 and 35. An actor
                        // with a parent is instead placed one unit below the parent's top edge.
                        posY -= 24 * (state - 33 + 1);
                    } else {
                        posY = parent.bounds[1] + 1;
                    }
                    posX += !facingLeft ? (bounds[2] - bounds[0]) / 2 : -(bounds[2] - bounds[0]) / 2;
                    alignPosition(17, 9);
                }
                break;
            default:
                if (animationDone) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animationDone) {
                    setState(17);
                }
                break;
            case 32:
                break;
            case 61:
                facingLeft = GameCore.npc.posX <= posX;
                break;
            case 62:
                facingLeft = GameCore.npc.posX <= posX;
                if (animationDone) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animationDone) {
                }
                break;
            case 63:
                facingLeft = GameCore.npc.posX <= posX;
                velX = facingLeft ? -4096 : 4096;
                if (Math.abs(GameCore.npc.posX - posX) <= 55) {
                    velX = 0;
                    if (Math.abs(GameCore.npc.posX - GameCore.player.posX) <= 40) {
                        setState(62);
                        GameCore.npc.setState(17);
                        GameCore.npc.velX = 0;
                        // Sends the npc toward the player's height over 12 ticks.
                        GameCore.npc.velY = (GameCore.player.posY - GameCore.npc.posY << 8) / 12;
                    }
                }
                break;
            case 64:
                facingLeft = targetX <= posX;
                velX = facingLeft ? -4096 : 4096;
                // 4096 scaled down by 8 bits is 16 units per tick. Snapping within 16 therefore
                // reaches targetX without stepping past it.
                if (Math.abs(targetX - posX) <= 16) {
                    posX = targetX;
                    velX = 0;
                    setState(61);
                }
                break;
            case 16:
            case 39:
            case 40:
            case 41:
                velY = 0;
                velX = 0;
                break;
            case 17:
                velY = 0;
                velX = 0;
                facingLeft = GameCore.player.posX <= posX;
                if (!canJump && (!chaseLeft && !chaseRight || !sameHeight) || Math.abs(posX - GameCore.player.posX) <= 20) {
                    break;
                }
                setState(20);
                velX = facingLeft ? -4096 : 4096;
                break;
            case 20:
                // Walk toward the player
                facingLeft = GameCore.player.posX <= posX;
                velX = facingLeft ? -4096 : 4096;
                // Speed doubles beyond 120 units of horizontal gap.
                if (Math.abs(posX - GameCore.player.posX) > 120) {
                    velX *= 2;
                }
                // Airborne without a parent: a wall ahead halves speed and charges. Within 5 rows
                // (120 units) of the player it leaps, and farther away it stops and waits.
                if (!onGround && parent == null) {
                    if ((facingLeft && (aheadTileLeft1 >= 12 || aheadTileLeft2 >= 12 || aheadTileLeft3 >= 12 || aheadTileLeft4 >= 12)) || (!facingLeft && (aheadTileRight1 >= 12 || aheadTileRight2 >= 12 || aheadTileRight3 >= 12 || aheadTileRight4 >= 12))) { // Hit a wall
                        velX /= 2;
                        startCharge(0);
                        break;
                    } else {
                        if (Math.abs(posX - GameCore.player.posX) / 24 < 5) {
                            setState(22);
                        } else {
                            velX = 0;
                            setState(16);
                        }
                        break;
                    }
                }
                if (velX != 0) {
                    int ledge;
                    if (facingLeft) {
                        ledge = this.leftWallHeight;
                    } else {
                        ledge = rightWallHeight;
                    }
                    // An edge value of 19 or more on the facing side, combined with ledge codes 1
                    // to 3, picks climb states 33 to 35. Code 4 leaps instead.
                    if ((facingLeft ? leftSideTile : rightSideTile) >= 19) {
                        if (ledge == 1 && parent == null) {
                            velX = 0;
                            velY = 0;
                            setState(33);
                            break;
                        }
                        if (ledge == 2 && parent == null) {
                            velX = 0;
                            velY = 0;
                            setState(34);
                            break;
                        }
                        if (ledge == 3 && parent == null) {
                            velX = 0;
                            velY = 0;
                            setState(35);
                            break;
                        }
                        if (ledge == 4 && parent == null) {
                            setState(22);
                            break;
                        }
                    }
                }
                if (!canJump && (!chaseLeft && !chaseRight || !sameHeight)) {
                    if (canJump && (!sameHeight || Math.abs(posX - GameCore.player.posX) > 20)) {
                        break;
                    }
                    velX = 0;
                    setState(17);
                    break;
                }
                setState(20);
                if (Math.abs(posX - GameCore.player.posX) <= 20) {
                    velX = 0;
                    setState(17);
                }
                break;
            case 14:
                if (animationDone) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animationDone) {
                    setState(27);
                }
                break;
            case 23:
                accelY = 1536;
                // The leap impulse is 9 units forward and 15 up per tick at frame 1 of the
                // animation.
                if (frameIndex == 1 && frameSubIndex == 0 && state != 21) {
                    velX = (facingLeft) ? -256 * 9 : 256 * 9;
                    velY = -256 * 15;
                }
                if (isFacingBlocked() && (state == 23 || state == 21)) {
                    velX = velX > 0 ? 256 * 10 : -256 * 10;
                }
                // A head tile of 20 or more while still rising aborts into a charge.
                if (headTile >= 20 && velY < 0) {
                    startCharge(0);
                }
                // Only a descending actor lands, so take-off over a solid tile is not cut short.
                if (velY > 0 && ((currentTile >= 12 && feetTile >= 12 && feetTile != 23) || currentTile >= 12 || tileBelowGround >= 12)) {
                    startJump(false, actor);
                }
                if (animationDone) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animationDone) {
                    alignPosition(25, 36);
                    moveWithCollision(true);
                }
                break;
            case 24:
            case 25:
                // Gravity applies only while neither tile is solid. A successful ledge grab
                // cancels all motion.
                if (currentTile < 12 && tileBelowGround < 12) {
                    accelY = 1536;
                    if (tryClimbLedge(0)) {
                        accelY = 0;
                        velY = velX = 0;
                    }
                    if (state != 24) {
                        if (animationDone) {
                            frameIndex = animator.getSequenceCount(state) - 1;
                        }
                        if (animationDone) {
                            setState(24);
                        }
                    }
                } else {
                    startJump(false, actor);
                }
                break;
        }
    }

/*
 * Per-frame state machine for a player-controlled actor. States are plain ints and tiles are 24 px
 * squares. Several fields are static, so their values are shared by every instance.
 */

    /**
     * Runs once per frame in this order: movement and collision, bounds clamping, global checks,
     * the per-state switch, then the hazard-tile check. The hazard check comes last, so it
     * overrides any transition made by the switch in the same frame.
     */
    protected final void update(final GameActor parentActor) {
        int netLeft, netUp, s3;

        // Negative states, including the initial -1, are normalized to 0 before anything reads
        // them.
        if (this.state <= 0) {
            this.state = 0;
        }
        Math.abs(this.posY - GameCore.player.posY);
        if (lastAction != this.state)
          lastAction = this.state;

        // Collision runs before the clamping below, so the clamps correct the position that was
        // just moved. States above 25 pass false.
        this.moveWithCollision(this.state <= 25);

        // A limit of 0 or less turns that side off. The x limits keep posX at least 12 px inside,
        // e.g. minX = 100 holds posX at 112 or more.
        if (clampToBounds) {
            if (minX > 0 && this.posX < minX + 12) {
                this.posX = minX + 12;
            } else if (maxX > 0 && this.posX > maxX - 12) {
                this.posX = maxX - 12;
            }
            if (bonusC > 0 && this.bounds[1] < bonusC) {
                // Shifts posY by the same amount bounds[1] is moved, so the top edge lands on
                // bonusC and the posY-to-top offset is kept.
                this.posY = bonusC + (this.posY - this.bounds[1]);
            } else if (bonusD > 0 && this.posY > bonusD) {
                this.posY = bonusD;
                // Reaching the bottom limit while in state 24 or 25 ends in state 8.
                if (this.state == 25 || this.state == 24)
                  this.setState(8);
            }
        }

        if (this.state != 8) {
            // Health at or below zero is pinned to 0 and forces state 8. Because this block is
            // skipped in state 8, it fires only once.
            if (this.health <= 0) {
                this.health = 0;
                this.setState(8);
            }

            // Caps downward speed at 5120 before any state logic reads it.
            if (this.velY > 5120) {
                this.velY = 5120;
            }

            // Regenerates 1 health on every 5th frame, capped at 150.
            if (isCategoryA(this.state)
                    && GameCore.frameCounter % 5 == 0) {
                this.health++;
                if (this.health > 150) {
                    this.health = 150;
                }
            }

            // The attack key is ignored while an attack is pending or while the actor is in one of
            // the listed states.
            if (GameCore.hasKeyFlag(16398)
                    && !attackPending && this.state != 5 && this.state != 54
                    && this.state != 55
                    && this.state != 31
                    && this.state != 44
                    && this.state != 45) {
                // The held direction at the moment of the press decides facing before the new
                // state starts.
                if (GameCore.hasKeyFlag(2))
                  this.facingLeft = true;
                else if (GameCore.hasKeyFlag(8))
                  this.facingLeft = false;

                if (tryPortal()) {
                    this.setState(17);
                } else {
                    this.setState(42);
                    attackPending = true;
                    GameCore.playSound(15, false);
                }
                // Returns early, so neither the state switch nor the hazard-tile check runs on
                // this frame.
                GameCore.clearFlags(34);
                frozen2 = false;
                return;
            }
        }

        switch (this.state) {
            case 5:
                this.velX = 0;
                if (!this.decideMove()) {
                    this.startCharge(0);
                }
                break;
            case 55:
            case 31:
                this.velX = 0;
                // Recurring pattern: once the sequence reports animationDone, frameIndex is
                // pinned to the last frame, and the following check then performs the transition.
                if (this.animationDone) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.setState(this.state == 31 ? 5 : 17);
                }
                break;
            case 44:
            case 45:
                this.velX = 0;
                if (this.animationDone) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.setState(0);
                    this.setTarget((GameActor) null);
                    attackPending = false;
                    GameCore.playSound(14, false);
                }
                break;
            case 22:
                this.velY = 0;
                this.velX = 0;
                if (this.animationDone) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.setState(23);
                    // These are the same launch values state 23 applies on its frame 1.
                    this.velX = this.facingLeft ? -2304 : 2304;
                    this.velY = -3840;
                }
                break;
            case 6:
            case 7:
                attackPending = false;
                GameCore.playSound(14, false);
                if (this.animationDone) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    if (this.state == 7) {
                        this.setState(5);
                        break;
                    }

                    this.setState(17);
                }
                break;
            case 16:
            case 39:
            case 40:
            case 41:
                this.velY = 0;
                this.velX = 0;
                break;
            case 19:
                this.velX = 0;
                this.accelX = 0;
                this.velY = 0;
                this.accelY = 0;
                if (this.animationDone) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.setState(17);
                    attackPending = false;
                    GameCore.playSound(14, false);
                }
                break;
            case 28:
                // Entered from state 30, state 28 holds. From anywhere else it passes straight to
                // 29.
                if (this.prevState != 30) {
                    this.setState(29);
                }
                break;
            case 29:
                if (this.animationDone) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    // Steps half a tile (12 px) toward the facing side. The landing state then
                    // depends on whether headTile exceeds 12.
                    this.posX += this.facingLeft ? -12 : 12;
                    this.alignPosition(this.headTile > 12 ? 5 : 17, 9);
                }
                break;
            case 54:
                this.moveWithCollision(true);
                if (this.onGround || this.parent != null) {
                    // Each remaining chargeLevel replays state 54 from frame 0. A wall hit sets
                    // chargeLevel to 0, which ends the chain at the next sequence end.
                    if (this.state == 54) {
                        this.velX = this.facingLeft ? -3840 : 3840;
                    }

                    if ((this.isFacingBlocked()
                            || this.isBlockedByWall() && !GameCore.hasAccumFlag(12368))
                            && this.velX != 0) {
                        this.velX = 0;
                        this.alignPosition(this.state, 4);
                        this.chargeLevel = 0;
                    }

                    if (this.animationDone) {
                        this.frameIndex =
                                this.animator.getSequenceCount(this.state) - 1;
                    }

                    if (this.animationDone) {
                        if (this.chargeLevel > 0) {
                            --this.chargeLevel;
                            this.setState(54);
                            this.animationDone = false;
                            this.frameIndex = 0;
                            this.frameSubIndex = 0;
                        } else {
                            this.velX = 0;
                            this.setState(this.prevState == 5 ? 5 : 17);
                            if (this.state == 17) {
                                this.refreshTiles();
                                if (this.headTile > 12) {
                                    this.setState(5);
                                }
                            }
                        }
                        break;
                    }
                } else {
                    this.startCharge(0);
                }
                break;
            case 42:
                this.computeLimits();
                if (GameCore.player.state == 127) {
                    GameCore.player.posX = GameCore.enemy.posX;
                    GameCore.player.posY = GameCore.enemy.posY - 6;
                    if (GameCore.player.health <= 0) {
                        GameCore.changeScene(12);
                        break;
                    }
                } else if (GameCore.player.state == 49) {
                    GameCore.changeScene(12);
                    break;
                }
                this.velX = 0;
                this.velY = 0;
                netLeft = 0;
                netUp = 0;
                // This key cancels aiming, clears attackPending and plays sound 14.
                if (GameCore.hasKeyFlag(1)) {
                    this.velY = 0;
                    this.velX = 0;
                    this.startCharge(0);
                    attackPending = false;
                    GameCore.playSound(14, false);
                } else {
                    // netLeft and netUp sum the held directions. The diagonal keys add to both
                    // axes, so opposite keys cancel, e.g. 2 plus 8 leaves netLeft at 0 and netUp
                    // at 2.
                    if (GameCore.hasAccumFlag(4112)) {
                        ++netLeft;
                    }

                    if (GameCore.hasAccumFlag(8256)) {
                        --netLeft;
                    }

                    if (GameCore.hasAccumFlag(16388)) {
                        ++netUp;
                    }

                    if (GameCore.hasAccumFlag(33024)) {
                        --netUp;
                    }

                    if (GameCore.hasAccumFlag(128)) {
                        ++netLeft;
                        --netUp;
                    }

                    if (GameCore.hasAccumFlag(512)) {
                        --netLeft;
                        --netUp;
                    }

                    if (GameCore.hasAccumFlag(2)) {
                        ++netLeft;
                        ++netUp;
                    }

                    if (GameCore.hasAccumFlag(8)) {
                        --netLeft;
                        ++netUp;
                    }

                    // A positive netLeft faces left and moves at -maxSpeedLeft. A negative netLeft
                    // faces right and moves at maxSpeedRight.
                    if (netLeft > 0) {
                        this.facingLeft = true;
                        this.velX = -this.maxSpeedLeft;
                    } else if (netLeft < 0) {
                        this.facingLeft = false;
                        this.velX = this.maxSpeedRight;
                    }

                    if (netUp > 0) {
                        this.velY = -this.jumpSpeed;
                    } else if (netUp < 0) {
                        this.velY = this.fallSpeed;
                        // With fallSpeed at 0, pressing down leaves this state for 43 instead of
                        // moving.
                        if (this.fallSpeed == 0) {
                            this.velX = 0;
                            this.setState(43);
                            break;
                        }
                    }

                    // With no vertical input, the actor rises at dashLimit when that is nonzero.
                    // Otherwise it sinks at fallSpeed capped at 512. With the default 2048 that
                    // gives 512.
                    if (this.velY == 0) {
                        if (this.dashLimit != 0) {
                            this.velY = -this.dashLimit;
                        } else {
                            this.velY = this.fallSpeed > 512
                                    ? 512 : this.fallSpeed;
                        }
                    }
                }
                break;
            case 43:
                // Falls at a fixed 2048 until it lands or gets a parent, then returns to 17 and
                // clears the pending attack.
                this.velY = 2048;
                if (this.onGround || this.parent != null) {
                    this.setState(17);
                    attackPending = false;
                    GameCore.playSound(14, false);
                    GameCore.refresh();
                }
                break;
            case 8:
                this.accelX = 0;
                this.velX = 0;
                this.accelY = 0;
                this.velY = 0;
                if (this.animationDone) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }

                if (this.animationDone) {
                    GameCore.changeScene(12);
                }
                break;
            case 17:
                this.decideMove();
                break;
            case 20:
                if (this.velX != 0) {
                    // wall kind and tile on the facing side
                    s3 = this.facingLeft ? this.leftWallHeight : this.rightWallHeight;
                    if ((this.facingLeft ? this.leftSideTile : this.rightSideTile) >= 19) {
                        if (s3 == 1 && this.parent == null) {
                            this.velX = 0;
                            this.velY = 0;
                            this.setState(33);
                            break;
                        }

                        if (s3 == 2 && this.parent == null) {
                            this.velX = 0;
                            this.velY = 0;
                            this.setState(34);
                            break;
                        }

                        if (s3 == 3 && this.parent == null) {
                            this.velX = 0;
                            this.velY = 0;
                            this.setState(35);
                            break;
                        }
                    }
                }

                this.decideMove();
                break;
            case 33:
            case 34:
            case 35:
                if (this.animationDone) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    if (this.parent == null) {
                        // Raises the actor by one, two or three rows: state 33 gives 24 px, 34
                        // gives 48 px and 35 gives 72 px. With a parent it snaps just below
                        // parent.bounds[1] instead.
                        this.posY -= (this.state - 33
                                + 1) * 24;
                    } else {
                        this.posY = this.parent.bounds[1] + 1;
                    }

                    // Moves half the actor's width toward the facing side, e.g. bounds 10..34
                    // gives a 12 px shift.
                    this.posX += !this.facingLeft
                            ? (this.bounds[2] - this.bounds[0]) / 2
                            : -(this.bounds[2] - this.bounds[0]) / 2;
                    this.alignPosition(17, 9);
                }
                break;
            case 25:
            case 24:
                // While both the current tile and the tile above have ids below 12, the actor
                // keeps accelerating downward at 1536 and can grab a ledge.
                if (this.currentTile < 12
                        && this.tileBelowGround < 12) {
                    this.accelY = 1536;
                    if (this.tryClimbLedge(0)) {
                        this.accelY = 0;
                        this.velY = 0;
                        this.velX = 0;
                    }

                    if (this.state != 24) {
                        if (this.animationDone) {
                            this.frameIndex =
                                    this.animator.getSequenceCount(this.state) - 1;
                        }

                        if (this.animationDone) {
                            this.setState(24);
                        }
                    }
                    break;
                }
                // A drop of more than 144 px (6 rows) below savedY ends in state 8.
                if (this.posY - savedY > 144) {
                    this.setState(8);
                    break;
                }
                this.startJump(false, parentActor);
                break;
            case 23:
                this.accelY = 1536;
                // Applies the jump impulse only on the first tick of frame 1, so it is not
                // reapplied while that frame repeats.
                if (this.frameIndex == 1
                        && this.frameSubIndex == 0
                        && this.state != 21) {
                    this.velX = this.facingLeft ? -2304 : 2304;
                    this.velY = -3840;
                }

                if (this.isFacingBlocked() && this.state == 21) {
                    this.velX = this.velX > 0 ? 2560 : -2560;
                }
                // Still rising after 20 fall ticks cancels the jump into startCharge.
                if (this.headTile >= 20 && this.velY < 0) {
                    this.startCharge(0);
                }
                if (this.velY > 0
                        && (this.currentTile >= 12 && this.feetTile >= 12 && this.feetTile != 23 || this.currentTile >= 12 || this.tileBelowGround >= 12)) {
                    this.startJump(false, parentActor);
                }

                if (this.animationDone) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }

                if (this.animationDone) {
                    this.alignPosition(25, 36);
                    this.moveWithCollision(true);
                }
                break;
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
                if (GameCore.hasKeyFlag(1)) {
                    this.setState(17);
                    attackPending = false;
                    GameCore.playSound(14, false);
                } else if (GameCore.hasKeyFlag(65568)) {
                    this.setState(51);
                } else {
                    // Aim control differs by mode. One-player mode uses up and down. Two-player
                    // mode also accepts horizontal keys, read relative to the partner's facing.
                    if (!GameCore.altLabels && GameCore.hasAccumFlag(16388)
                            || GameCore.altLabels
                                    && (GameCore.hasAccumFlag(16398)
                                            || GameCore.hasAccumFlag(8256) && GameCore.enemy.facingLeft
                                            || GameCore.hasAccumFlag(4112)
                                                    && !GameCore.enemy.facingLeft)) {
                        if (aimOffset < 44) {
                            aimOffset += 2;
                            // Quantizes aimOffset into stances 46-50, e.g. -44 gives 1/18 = 0
                            // (46), 0 gives 45/18 = 2 (48), 10 gives 55/18 = 3 (49) and 44 gives
                            // 89/18 = 4 (50). The clamps keep s3 in 0..4, so the aimOffsets index
                            // stays within its 10 entries.
                            s3 = (aimOffset + 45) / 18;
                            if (s3 < 0) {
                                s3 = 0;
                            }

                            if (s3 > 4) {
                                s3 = 4;
                            }

                            this.setState(46 + s3);
                            // Mirrors the x offset when facing left. Stance 48 facing left at
                            // (100, 200) gives a launch point of (80, 151).
                            projectileX = this.posX + aimOffsets[(this.state - 46) * 2]
                                    * (this.facingLeft ? -1 : 1);
                            projectileY = this.posY + aimOffsets[(this.state - 46) * 2 + 1];
                        }
                    } else if (!GameCore.altLabels && GameCore.hasAccumFlag(33024)
                            || GameCore.altLabels
                                    && (GameCore.hasAccumFlag(33664)
                                            || GameCore.hasAccumFlag(8256) && !GameCore.enemy.facingLeft
                                            || GameCore.hasAccumFlag(4112)
                                                    && GameCore.enemy.facingLeft)) {
                        if (aimOffset > -44) {
                            aimOffset -= 2;
                            s3 = (aimOffset + 45) / 18;
                            if (s3 < 0) {
                                s3 = 0;
                            }

                            if (s3 > 4) {
                                s3 = 4;
                            }

                            this.setState(46 + s3);
                            projectileX = this.posX + aimOffsets[(this.state - 46) * 2]
                                    * (this.facingLeft ? -1 : 1);
                            projectileY = this.posY + aimOffsets[(this.state - 46) * 2 + 1];
                        }
                    }
                }

                this.computeLaunchPath();
                break;
            case 51:
                // The projectile spawns once, on the first tick of frame 2, at the launch point
                // computed while aiming, moving ±10 with facing. The launch values are copied to
                // the bufPos fields.
                if (this.frameIndex == 2 && this.frameSubIndex == 0) {
                    projectile = new GameActor();
                    projectile.kind2 = -1;
                    projectile.animator = this.animator;
                    projectile.setState(52);
                    projectile.posX = projectileX;
                    projectile.posY = projectileY;
                    projectile.velX = this.facingLeft ? -10 : 10;
                    launchX = projectileX;
                    launchY = projectileY;
                    launchAim = aimOffset;
                }

                if (this.animationDone) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    // State 65 then holds the actor still for as long as projectile is non-null.
                    this.setState(65);
                }
                break;
            case 56:
                this.velX = 0;
                this.accelX = 0;
                this.velY = 0;
                this.accelY = 0;
                if (this.animationDone) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.setState(57);
                }
                break;
            case 65:
                this.accelX = 0;
                this.velX = 0;
                this.accelY = 0;
                this.velY = 0;
                if (projectile == null) {
                    this.setState(66);
                    attackPending = false;
                    GameCore.playSound(14, false);
                }
                break;
            case 66:
                this.accelX = 0;
                this.velX = 0;
                this.accelY = 0;
                this.velY = 0;
                if (this.animationDone) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.setState(17);
                }
                break;
            case 57:
            case 59:
                // Any of these three keys releases the grab through state 58.
                if (!GameCore.hasKeyFlag(65568)
                        && !GameCore.hasKeyFlag(33024)
                        && !GameCore.hasKeyFlag(1)) {
                    if (GameCore.hasAccumFlag(4112)) {
                        if (!this.facingLeft) {
                            this.velX = 0;
                            this.facingLeft = true;
                            // Pressing toward the back turns the actor instead of moving it. State
                            // 60 plays first, and the grabbed actor's timer is set to the length
                            // of sequence 60.
                            this.setState(60);
                            grabbedEntity.health = 4;
                            grabbedEntity.timer = GameCore.enemy.animator.getSequenceCount(60);
                            break;
                        }

                        // Off the ground with no parent, the grab is dropped and grabbedEntity is
                        // cleared.
                        if (!this.onGround && this.parent == null) {
                            this.startCharge(0);
                            grabbedEntity.setupPatrol();
                            attackPending = false;
                            GameCore.playSound(14, false);
                            grabbedEntity = null;
                            break;
                        }

                        // Probes the column 8 px left of bounds[0] at foot level and one pixel
                        // below. If that column is not floored, or is itself a tile of 12 or more,
                        // the move is cut to the distance to the tile edge shifted left by 8. For
                        // example, bounds[0] = 50 gives 50 % 24 = 2 and velX = -512 instead of
                        // -2048.
                        int nextTile = GameCore.getTile((this.bounds[0] - 8) / 24, (this.bounds[3] + 1) / 24);
                        int currentTile = GameCore.getTile((this.bounds[0] - 8) / 24, this.bounds[3] / 24);
                        this.velX = nextTile < 12
                                || currentTile >= 12
                                        ? -(this.bounds[0] % 24 << 8)
                                        : -2048;
                        this.setState(59);
                        break;
                    }

                    if (GameCore.hasAccumFlag(8256)) {
                        if (this.facingLeft) {
                            this.velX = 0;
                            this.facingLeft = false;
                            this.setState(60);
                            grabbedEntity.health = 4;
                            grabbedEntity.timer = GameCore.enemy.animator.getSequenceCount(60);
                            break;
                        }

                        if (!this.onGround && this.parent == null) {
                            this.startCharge(0);
                            grabbedEntity.setupPatrol();
                            attackPending = false;
                            GameCore.playSound(14, false);
                            grabbedEntity = null;
                            break;
                        }

                        int nextTile = GameCore.getTile((this.bounds[2] + 8) / 24, (this.bounds[3] + 1) / 24);
                        int currentTile = GameCore.getTile((this.bounds[2] + 8) / 24, this.bounds[3] / 24);
                        // Mirror of the left case. bounds[2] = 50 gives 24 - 2 - 1 = 21, so velX =
                        // 21 << 8 = 5376 instead of 2048.
                        this.velX = nextTile < 12
                                || currentTile >= 12
                                        ? (24 - this.bounds[2] % 24 - 1) << 8
                                        : 2048;
                        this.setState(59);
                        break;
                    }

                    this.velX = 0;
                    this.setState(57);
                    break;
                }

                // Reached only when a release key was pressed.
                this.velX = 0;
                this.setState(58);
                grabbedEntity.setupPatrol();
                break;
            case 58:
                if (this.animationDone) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.setState(17);
                    attackPending = false;
                    GameCore.playSound(14, false);
                    grabbedEntity = null;
                }
                break;
            case 60:
                this.velX = 0;
                if (this.animationDone) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animationDone) {
                    this.setState(57);
                }
                break;
            default:
                if (this.animationDone) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }

                if (this.animationDone) {
                    this.setState(17);
                }
                break;
        }

        // Tile id 2 under posY, under the current tile, or in headTile forces state 8 with
        // vertical motion stopped.
        if (this.currentTile == 2 || this.headTile == 2
                || GameCore.getTile(this.posX / 24, this.posY / 24) == 2) {
            this.velY = 0;
            this.accelY = 0;
            this.setState(8);
        } else {
            // Tile id 6 sends message 42 with value 10 on every 30th frame while the condition
            // holds.
            if ((this.headTile == 6 || this.currentTile == 6 || this.feetTile == 6)
                    && GameCore.frameCounter % 30 == 0) {
                this.handleMessage(42, 10, 0, parentActor);
            }

            frozen2 = false;
        }

    }

    /** An actor built in code: effects, pooled and HUD actors. */
    GameActor() {
    }

    /**
     * Builds a level actor from one record of the level's actor list (loadLevel): d[0] type, kept
     * in kind2, whose sprite set is actionIndexMap[type]; d[1] x and d[2] y of the feet; d[3] 1 to
     * face left; d[4] the mode filter, read by loadLevel only; d[5] state; d[6] id; d[7] kind;
     * d[8] health, 0 keeping maxHealth; d[9] depth. Types 10 and 32 keep the box they are given
     * (computeBounds leaves it alone), so for them d[8] is its width and d[9] its height above the
     * feet. Type 12 is a level objective.
     */
    GameActor(short[] d) {
        kind2 = d[0];
        posX = d[1];
        posY = d[2];
        fixedX = posX << 8;
        fixedY = posY << 8;
        facingLeft = d[3] == 1;
        stageId = d[6];
        kind = d[7];
        // A trigger (type 10) names its target's id in d[4]; 0 or no such actor means the player.
        targetId = kind2 == 10 ? d[4] : -1;
        itemId = -1;
        if (actionIndexMap[kind2] >= 0) {
            animator = GameCore.getImage(actionIndexMap[kind2]);
        }
        setState(d[5]);
        depth = d[10];
        if (kind2 == 10 || kind2 == 32) {
            bounds = new int[]{posX, posY - d[9], posX + d[8], posY};
            altBounds = bounds;
            attackBox = bounds;
        } else {
            health = d[8] != 0 ? d[8] : maxHealth;
            computeBounds();
        }
        if (kind2 == 12) {
            objectiveCount++;
        }
    }

    /**
     * Parameters of a type-77 record of the actor list. Nothing in the game reads them, so they
     * are skipped.
     */
    static void readChunkParams(byte[] data, int off) {
    }

    /** Clears what one level leaves in the shared actor slots before the next one loads. */
    static void resetLevelState() {
        companion = null;
        carrier = null;
        cursor = null;
        projectile = null;
        grabbedEntity = null;
        pendingEntity = null;
        nearbyEnemy = null;
        altMode = false;
        autoMoveActive = false;
        attackPending = false;
        clampToBounds = false;
    }

    static void beginLoading() {
        loadDone = false;
    }

    static void endLoading() {
        loadDone = true;
    }

    /** True while current holds an actor for the camera to follow. */
    static boolean findTarget() {
        return current != null;
    }

    /**
     * The per-frame step of survival mode (gameMode 2), where level 0 keeps only the player and
     * the type-57 actors: once no fighter is left standing (none engaged, GameCore.activeCount,
     * and no type 27 alive), each type-57 actor lets a new fighter (type 27) in where it stands,
     * facing its way, with the type-57 record's d[8] as health.
     */
    static void updateSurvival() {
        if (GameCore.activeCount > 0) {
            return;
        }
        for (int i = 0; i < GameCore.entityCount; i++) {
            if (GameCore.entities[i] != null && GameCore.entities[i].kind2 == 27 && GameCore.entities[i].health > 0) {
                return;
            }
        }
        for (int i = GameCore.entityCount - 1; i >= 0; i--) {
            GameActor door = GameCore.entities[i];
            if (door != null && door.kind2 == 57) {
                GameCore.addEntity(new GameActor(new short[]{27, (short) door.posX, (short) door.posY,
                        (short) (door.facingLeft ? 1 : 0), 0, 0, 0, 0, (short) door.health, 0, (short) door.depth}));
            }
        }
    }

    /** Runs after the actors have been updated each frame; nothing is left to release. */
    static void cleanup() {
    }

    /** Moves the pooled actors and the aimed projectile one frame on. */
    static void updateEffects() {
        updateEntities();
        updateProjectile();
    }

    /**
     * One update of this actor by kind2: the player, the partner, the fighters with their
     * alternate routines, and the trigger boxes.
     */
    final void step() {
        switch (kind2) {
            // While the partner has control (altMode) it takes the input and the hero runs only its
            // scripted states; otherwise the hero plays and the partner runs its own states (stand,
            // follow the hero).
            case 0:
            case 37:
                if (altMode) {
                    applyAction(this);
                } else {
                    updateState(this);
                }
                break;
            case 13:
                if (altMode) {
                    update(this);
                } else {
                    updateMovement(this);
                }
                break;
            case 27:
            case 34:
            case 53:
            case 72:
                updateAttack(this);
                break;
            case 3:
            case 10:
                interact(this);
                break;
            case 12:
                // An objective is picked up when the player's box touches it: the HUD counter and
                // the results count scores[3] against objectiveCount.
                if (rectsIntersect(GameCore.player.bounds, bounds)) {
                    GameCore.scores[3]++;
                    GameCore.removeEntity(this);
                }
                break;
            default:
                break;
        }
        // The routines set velocities and accelerations in 1/256 px a frame; the position moves
        // here. posX/posY stay authoritative (snaps and pushes set them), fixedX/fixedY keep the
        // fraction.
        velX += accelX;
        velY += accelY;
        fixedX = (posX << 8 | fixedX & 0xFF) + velX;
        fixedY = (posY << 8 | fixedY & 0xFF) + velY;
        posX = fixedX >> 8;
        posY = fixedY >> 8;
    }

    /** Draws this actor in the world view and takes its animation one frame on. */
    final void render() {
        render(GameCore.cameraX, GameCore.cameraY);
        advanceFrame();
    }

    /** Back to standing still in state 0. */
    final void reset() {
        velX = velY = 0;
        accelX = accelY = 0;
        setState(0);
    }

    /** A released actor stands again where it was dropped. */
    final void setupPatrol() {
        velX = velY = 0;
        setState(0);
    }

    final boolean isOnLevelGround() {
        return onLevelGround;
    }

    /** True for the actor the partner carries (states 57-60). */
    final boolean isCarried() {
        return this == grabbedEntity;
    }

    /** Keeps fixedX and fixedY in step after posX and posY were set directly. */
    final void updatePosition() {
        fixedX = posX << 8;
        fixedY = posY << 8;
    }

    final void setKind(int newKind) {
        kind = newKind;
    }

    final void setFrame(int frame) {
        frameIndex = frame;
    }

    /** A script command sends this actor message type with value. */
    final void applyEffect(short type, short value) {
        handleMessage(type, value, 0, this);
    }

    /** The kill notice, as the other deaths give it. */
    private void onKilled() {
        GameCore.countKill(0);
    }
}
