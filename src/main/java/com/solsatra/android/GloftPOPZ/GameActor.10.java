package com.solsatra.android.GloftPOPZ;

/**
 * Per-actor movement, combat and state machine, driven once per tick by updateState. Positions use
 * the tile grid's units, 24 per tile, so posX / 24 is a column. The static fields are shared by
 * every GameActor, so the per-tick flags written here are seen by all instances. state, prevState
 * and pendingState start at -1, and a pendingState of -1 means nothing is queued.
 */
public class GameActor
{
    public int frameIndex;
    public int frameSubIndex;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public int[] bounds;
    public int[] attackBox;
    public int[] altBounds;
    public int kind;
    public int kind2;
    public int state = -1;
    public int prevState = -1;
    public int pendingState = -1;
    public int health;
    public int collected;
    public int timer;
    public int comboCount;
    public int chargeLevel;
    public int alertTimer;
    public Actor parent;
    public Actor child;
    public BitmapFont animator;
    protected int[] cache;
    public boolean animating;
    private int auxB;
    private int auxC;
    private int fallTicks;
    private int downTimer;
    private int currentTile;
    public boolean facingLeft;
    public boolean onGround;
    int distToPlayer;
    protected Actor anchor = null;
    private static int idleFrames;

    private int auxM;
    private int auxN;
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
    public static boolean clampToBounds;
    public static int minX;
    public static int maxX;
    private static int prevState2;
    private static int dropCounter;
    private static int inputMask;
    public static int cooldown;

    static boolean wasHit = false;
    public static Actor companion;
    private static int scrollX;
    private static boolean actionHandled = true;
    private static boolean chasing = false;
    private static boolean fleeing = false;
    public static boolean autoMoveActive;
    public static boolean altMode;
    protected static int savedY;

    static Actor nearbyEnemy;

    /**
     * One tick runs in this order: timers decay, health and fall speed are checked, the actor
     * moves, per-tick flags are cleared, the switch runs, then the rules below it apply. Only
     * state 49 and the slope check return early.
     */
    protected final void updateState(Actor obj)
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
        if (Game.ambientLevel > 0 && Game.ambientState != 7) Game.startAmbient();
        else if (Game.ambientLevel == 0 && Game.ambientState == 7) Game.stopAmbient();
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
        // state to handleAction and then handleEvent.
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
                Game.autoMoveTimer = 0;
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
                idleFrames++;
                if (velX != 0)
                {
                    // Both values are picked by facing, so the side in front of the actor is the
                    // one tested.
                    int mshort = facingLeft ? auxM : auxN;
                    int tempBx = facingLeft ? auxB : auxC;
                    // In the 19..23 range, mshort 1, 2 and 3 select states 33, 34 and 35, which
                    // later lift the actor by one, two and three tiles.
                    if (tempBx >= 19 && tempBx <= 23)
                    {
                        if (mshort == 1 && parent == null)
                        {
                            velX = 0;
                            velY = 0;
                            setState(33);
                            break stateSwitch;
                        }
                        if (mshort == 2 && parent == null)
                        {
                            velX = 0;
                            velY = 0;
                            setState(34);
                            break stateSwitch;
                        }
                        if (mshort == 3 && parent == null)
                        {
                            velX = 0;
                            velY = 0;
                            setState(35);
                            break stateSwitch;
                        }
                        // idleFrames must exceed 2 before the ledge or jump-up is tried.
                        if (idleFrames > 2 && isPathClear(velX < 0, 0))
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
                Game.autoMoveTimer = 0;
                break;
            case 5:
                chooseInput();
                break stateSwitch;
            case 152:
                // This pattern repeats throughout: once animating is set, frameIndex is pinned to
                // the last frame (count - 1) before the state changes. The count is read for the
                // current state, before setState.
                if (animating)
                    frameIndex = animator.getSequenceCount(state) - 1;
                if (animating)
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
                if ((!Game.altControls && (Game.isKeyHeld(16388) || (facingLeft && Game.isKeyHeld(8264)) || (!facingLeft && Game.isKeyHeld(4114))))
                        || (Game.altControls && (Game.isKeyHeld(16388) || (facingLeft && Game.isKeyHeld(8776)) || (!facingLeft && Game.isKeyHeld(4242)))))
                    setState(8);
                if ((facingLeft ? auxB : auxC) != 20 && (facingLeft ? auxB : auxC) != 22)
                    startCharge(0);
                if (currentTile >= 12)
                    chooseInput();
                break stateSwitch;
            case 8:
                accelY = 0;
                accelX = 0;
                velY = 0;
                velX = 0;
                if (animating)
                    frameIndex = animator.getSequenceCount(state) - 1;
                if (animating)
                {
                    facingLeft = !facingLeft;
                    // Facing is flipped first, so the push of 0xf00 (3840) goes toward the new
                    // facing.
                    velX = facingLeft ? -0xf00 : 0xf00;
                    velY = fallTicks == 20 ? 0 : -0xa00;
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
                if ((facingLeft ? !Game.isKeyHeld(4112) : !Game.isKeyHeld(8256)) && !Game.isKeyHeld(16388) || velY >= 0)
                {
                    actionLocked = false;
                    velX = velY = accelY = 0;
                    alignPosition(152, 36);
                    break stateSwitch;
                }
                actionLocked = true;
                if (animating)
                    frameIndex = animator.getSequenceCount(state) - 1;
                if (animating)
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
                    boolean flag = false;
                    // Checks the current tile row and the one above it for a grabbable edge
                    for (int i = 0; i < 2; i++)
                    {
                        // The subtraction accumulates: pass 0 keeps the row and pass 1 moves one
                        // row up, so rows r and r-1 are checked. More passes would skip rows.
                        ytile -= i;
                        // A match needs a value of at least 19 here, with values of 0 or less
                        // above it and in the inner column on both rows.
                        if (Game.getTile(xtile, ytile) >= 19
                                && Game.getTile(xtile, ytile - 1) <= 0
                                && Game.getTile(innerTile, ytile) <= 0
                                && Game.getTile(innerTile, ytile - 1) <= 0)
                        {
                            flag = true;
                            break;
                        }
                    }
                    if (flag && tryClimbLedge(0))
                        accelY = velY = velX = 0;
                }
                break stateSwitch;
            case 13:
            case 16:
                velX = 0;
                if (animating)
                    frameIndex = animator.getSequenceCount(state) - 1;
                if (animating)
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
                    if ((isFacingBlocked() || (isBlockedByWall() && !Game.isKeyHeld(12368))) && velX != 0)
                    {
                        velX = 0;
                        alignPosition(state, 4);
                        chargeLevel = 0;
                    }
                    if (animating)
                        frameIndex = animator.getSequenceCount(state) - 1;
                    if (animating)
                    {
                        // chargeLevel counts extra repeats. Each finished run with chargeLevel
                        // above 0 restarts state 15 at frame 0, so a value of 2 gives two more
                        // runs. Setting it to 0 when blocked ends the chain.
                        if (chargeLevel > 0)
                        {
                            chargeLevel--;
                            setState(15);
                            animating = false;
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
                                if (fallTicks > 12)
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
                if (comboStep == 0 && Game.isKeyHeld(8256) || comboStep == 1)
                {
                    facingLeft = false;
                    velX = 0xa00;
                    dir = 1;
                }
                else if (comboStep == 0 && Game.isKeyHeld(4112) || comboStep == 2)
                {
                    facingLeft = true;
                    dir = -1;
                    velX = -0xa00;
                }
                else
                {
                    dir = 0;
                }
                if (animating)
                    frameIndex = animator.getSequenceCount(state) - 1;
                // A prevState of 2 starts the jump at once, without waiting for the sequence.
                if (animating || prevState == 2)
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
                // velY <= 0. With fallTicks at 20 or more, state 28 replaces 18 in the same tick.
                if (fallTicks >= 20 && velY <= 0)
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
                if (animating)
                    frameIndex = animator.getSequenceCount(state) - 1;
                if (animating)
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
                Game.autoMoveTimer = 0;
                anchor = null;
                velX = 0;
                velY = 0;
                accelY = 0;
                // Holding 94324 ends the state at once through chooseInput instead of waiting for
                // the sequence.
                if (Game.isKeyHeld(94324))
                {
                    child = null;
                    chooseInput();
                }
                else
                {
                    if (animating)
                        frameIndex = animator.getSequenceCount(state) - 1;
                    if (animating)
                    {
                        child = null;
                        setState(fallTicks > 12 ? 14 : 0);
                    }
                }
                break stateSwitch;
            case 21:
                // The camera target sits 420 behind posX when facing left, 60 behind otherwise,
                // and 160 above. This falls into 22, where velX is kept for 21.
                Game.cameraTargetX = facingLeft ? posX - 420 : posX - 60;
                Game.cameraTargetY = posY - 160;
                // falls through
            case 22:
                if (state == 22)
                    velX = 0;
                velY = 0;
                if (animating)
                    frameIndex = animator.getSequenceCount(state) - 1;
                if (animating)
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
                if (prevState != 36 || Game.isKeyHeld(16388) || (facingLeft && Game.isKeyHeld(4114)) || (!facingLeft && Game.isKeyHeld(8264)))
                    setState(32);
                climbing = true;
                break stateSwitch;
            case 31:
                timer--;
                // timer is decremented before the test, so a timer starting at 0 or below never
                // equals 0 and only the tile test ends the state. The probe looks half a tile
                // ahead, at the row nearest posY.
                if (timer == 0 || Game.getTile((facingLeft ? posX - 12 : posX + 12) / 24, (posY + 12) / 24) < 12)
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
                if (Game.isKeyHeld(16388) || (facingLeft && Game.isKeyHeld(4114)) || (!facingLeft && Game.isKeyHeld(8264)))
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
                if (animating)
                    frameIndex = animator.getSequenceCount(state) - 1;
                if (animating)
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
                    Game.playSound(22);
                }
                // Speed quarters each tick, e.g. 0x1000, 0x400, 0x100. The shift keeps the sign,
                // so -1 stays -1 and a small leftward speed never reaches 0.
                velX >>= 2;
                velY = 0;
                accelY = 0;
                if (animating)
                    frameIndex = animator.getSequenceCount(state) - 1;
                if (animating)
                {
                    if (Game.gameMode == 2)
                    {
                        Game.setGameState(15);
                    }
                    else
                    {
                        Game.setGameState(12);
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
                // Unknown states go to handleAction and, if still unhandled, to handleEvent.
                actionHandled = false;
                break stateSwitch;
            }
            if (state == 14)
                velX = 0;
            // tryWallTurn is called only while 33024 is held.
            if (Game.isKeyHeld(33024) && tryWallTurn())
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
        // This is re-tested, so handleEvent runs only if actionHandled is still false after
        // handleAction.
        if (!actionHandled)
            handleEvent(state, obj);
        // wasHit survives only through states 26, 27 and 29.
        if (state != 26 && state != 27 && state != 29)
            wasHit = false;
        // The held child is kept only in states 46, 47, 48 and 180. Otherwise it is dropped when
        // it is in state 0 or after leaving 26.
        if (state != 46 && state != 48 && state != 47 && state != 180 && child != null && (child.state == 0 || prevState == 26))
            child = null;
        // A value of 2 in currentTile, in fallTicks or in the tile at posX/posY sends the actor to
        // 49 through the else branch. State 177 skips this test.
        if ((currentTile != 2 && fallTicks != 2 && Game.getTile(posX / 24, posY / 24) != 2) || state == 177)
        {
            // With altControls, the assist path also accepts a power-up player state. The enemy
            // must be within 80 on both axes, strictly, and not in state 6, 16, 18 or 20.
            if ((!Game.altControls && (Game.isKeyPressed(65568)) || (Game.altControls && ((Game.isKeyPressed(65568)) || Game.assistEnabled && isPowerUpType(Game.player.state))))
                    && nearbyEnemy != null && nearbyEnemy.state != 6 && nearbyEnemy.state != 16 && nearbyEnemy.state != 18
                    && nearbyEnemy.state != 20 && nearbyEnemy.isPlayerAhead()
                    && (posX < nearbyEnemy.posX + 80) && (posX > nearbyEnemy.posX - 80)
                    && (posY > nearbyEnemy.posY - 80) && (posY < nearbyEnemy.posY + 80))
            {
                setState(173);
                nearbyEnemy.setState(16);
                nearbyEnemy.facingLeft = facingLeft;
                Game.triggerEvent(26, false);
            }
            else if ((Game.isKeyPressed(65568)) && isPowerUpType(Game.player.state))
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
                int companionTile = Game.getTile(companion.posX / 24, companion.posY / 24);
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
                    if ((fallTicks == 6 || currentTile == 6 || downTimer == 6) && Game.frameCounter % 30 == 0)
                        handleMessage(42, 5, 0, obj);
                    if (!canDefend && grounded)
                    {
                        if (Game.isKeyPressed(65568))
                        {
                            if (!blockedFlag)
                            {
                                velX = velY = accelY = 0;
                                if (state != 14)
                                    setState(90);
                                else
                                    setState(176);
                                Game.triggerEvent(18, false);
                                dropCounter = 0;
                                pendingState = -1;
                            }
                        }
                        else if ((!Game.altControls && (Game.isKeyPressed(16388) || Game.isKeyHeld(16388))
                                || Game.altControls && (Game.isKeyPressed(16388) || Game.isKeyHeld(16388) || (Game.isKeyPressed(2) && facingLeft) || (Game.isKeyPressed(8) && !facingLeft)))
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
                            dropCounter = 0;
                            pendingState = -1;
                        }
                    }

                    // The player lands 30 behind the linked actor horizontally and 70 above it.
                    // airborne is cleared so the airborne checks below are skipped this tick.
                    if (Game.linkedActor != null && Game.linkedActor.kind == 1 && !altMode && Game.linkedActor.state == 17
                            && (Game.isKeyPressed(16388) || Game.isKeyHeld(16388) || (facingLeft && (Game.isKeyPressed(2) || Game.isKeyHeld(2))) || (!facingLeft && (Game.isKeyPressed(8) || Game.isKeyHeld(8))))
                            && facingLeft == Game.linkedActor.facingLeft && posX > Game.linkedActor.bounds[0] && posX < Game.linkedActor.bounds[2] && isNotExcluded(Game.player.state))
                    {
                        if (Game.linkedActor.chargeLevel == 70)
                            Game.player.setState(100);
                        else
                        {
                            Game.player.setState(192);
                            Game.linkedActor.timer = 0;
                        }
                        Game.player.velX = Game.player.velY = Game.player.accelY = 0;
                        Game.player.posX = Game.linkedActor.posX + (Game.player.facingLeft ? 30 : -30);
                        Game.player.posY = Game.linkedActor.posY - 70;
                        airborne = false;
                    }

                    // The branches are tried in order and the first match decides the state.
                    // inputMask is cleared only when this block runs.
                    if (airborne)
                    {
                        if ((!Game.altControls && Game.isKeyHeld(16398)
                                || Game.altControls && Game.isKeyHeld(540686))
                                && Game.getTile(bounds[0] / 24, bounds[1] / 24) == 4
                                && Game.getTile(bounds[2] / 24, bounds[1] / 24) == 4
                                && Game.ambientLevel != 2)
                        {
                            if (Game.isKeyPressed(2))
                                facingLeft = true;
                            else if (Game.isKeyPressed(8))
                                facingLeft = false;
                            setState(22);
                            pendingState = 67;
                        }
                        else if (((!Game.altControls && Game.isKeyHeld(16388) && facingLeft)
                                || (Game.altControls && Game.isKeyHeld(540676) && facingLeft)
                                || Game.isKeyHeld(2))
                                && (Game.getTile(bounds[0] / 24, bounds[1] / 24) == 3 || Game.getTile(bounds[2] / 24, bounds[1] / 24) == 3)
                                && Game.ambientLevel != 2)
                        {
                            facingLeft = true;
                            setState(22);
                            pendingState = 67;
                        }
                        else if (((!Game.altControls && Game.isKeyHeld(16388) && !facingLeft)
                                || (Game.altControls && Game.isKeyHeld(540676) && !facingLeft)
                                || Game.isKeyHeld(8))
                                && (Game.getTile(bounds[0] / 24, bounds[1] / 24) == 5 || Game.getTile(bounds[2] / 24, bounds[1] / 24) == 5)
                                && Game.ambientLevel != 2)
                        {
                            facingLeft = false;
                            setState(22);
                            pendingState = 67;
                        }
                        else if (Game.isKeyHeld(16398) && fallTicks == 9)
                            setState(138);
                        else if (Game.isKeyHeld(16388) && isEdgeFree(facingLeft, 0)
                                && (isPathClear(facingLeft, 1) || isPathClear(facingLeft, 2))
                                && (Game.linkedActor == null || Game.linkedActor.kind != 1))
                        {
                            setState(166);
                            velX = facingLeft ? -0x1000 : 0x1000;
                        }
                        else if (!Game.isKeyHeld(16388) && state != 166 || !isPathClear(facingLeft, 0))
                        {
                            if ((Game.isKeyPressed(16398)
                                    || Game.isKeyHeld(16398)
                                    || (inputMask & 0x400e) != 0)
                                    && state != 14 && state != 15 && !canAttack
                                    && (onGround || parent != null))
                            {
                                // A portal takes precedence over the jump.
                                if (tryPortal())
                                {
                                    Game.enterPortal();
                                    setState(0);
                                    Game.playSound(34);
                                }
                                else
                                {
                                    setState(17);
                                    Game.triggerEvent(-1, false);
                                    if (isGroundNear())
                                    {
                                        comboStep = 0;
                                        Game.clearKeys(28766);
                                        velX = 0;
                                    }
                                    if (Game.isKeyPressed(16388) || Game.isKeyHeld(16388)
                                            || (inputMask & 0x4004) != 0)
                                    {
                                        // Later key tests override earlier ones, so with both 2
                                        // and 8 present, comboStep ends at 1 facing right.
                                        if (velX > 0) comboStep = 1;
                                        else if (velX < 0) comboStep = 2;
                                        else comboStep = 0;
                                        Game.clearKeys(16388);
                                    }
                                    if (Game.isKeyPressed(2) || Game.isKeyHeld(2) || (inputMask & 2) != 0)
                                    {
                                        Game.clearKeys(2);
                                        comboStep = 2;
                                        facingLeft = true;
                                    }
                                    if (Game.isKeyPressed(8) || Game.isKeyHeld(8) || (inputMask & 8) != 0)
                                    {
                                        Game.clearKeys(8);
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
                                    if ((velX < 0 && Game.getTile(bounds[0] / 24 - 1, bounds[1] / 24) >= 12)
                                            || (velX > 0 && Game.getTile(bounds[2] / 24 + 1, bounds[1] / 24) >= 12))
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
                    if (climbing && Game.isKeyPressed(33024))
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
                        if (Game.isKeyHeld(16388)
                                || Game.isKeyPressed(16388)
                                || (facingLeft && (Game.isKeyHeld(8264) || Game.isKeyPressed(8264)))
                                || (!facingLeft && (Game.isKeyHeld(4114) || Game.isKeyPressed(4114)))
                                || (Game.altControls && facingLeft && (Game.isKeyHeld(0x200) || Game.isKeyPressed(0x200)))
                                || (Game.altControls && !facingLeft && (Game.isKeyHeld(0x80) || Game.isKeyPressed(0x80))))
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
}
