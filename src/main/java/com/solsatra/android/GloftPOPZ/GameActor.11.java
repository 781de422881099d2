package com.solsatra.android.GloftPOPZ;

/**
 * Per-actor state plus static fields shared by every instance. altMode, frozen, attackPending,
 * enabled, savedY and the aheadTile values are shared, so one actor's writes are seen by all.
 */
public class GameActor {

    public static GraphicsContext graphics;
    public static boolean autoMoveActive;
    public static int hitDamage;
    static int lastOffsetX;
    static int frameCounter;
    public static boolean frozen;
    private static int aheadTileRight3;
    private static int aheadTileLeft4;
    private static int aheadTileRight4;
    protected static int savedY;
    private static boolean attackDone;
    private static int aheadTileLeft1;
    private static int aheadTileRight1;
    private static int aheadTileLeft2;
    private static int aheadTileRight2;
    private static int aheadTileLeft3;
    private static int lastAction;
    public static boolean altMode;
    public static int targetX;
    static boolean enabled = true;
    static boolean wasHit = false;
    static boolean attackPending = false;
    public int flags;
    public int frameIndex;
    public int frameSubIndex;
    public int[] bounds;
    public int[] attackBox;
    public boolean animating;
    public BitmapFont animator;
    public int attackPhase;
    public int kind;
    public int targetId;
    protected int phase;
    public int alertTimer;
    public Actor parent;
    private int fallTicks;
    private int downTimer;
    private int currentTile;
    public Actor target;
    public int velX;
    public int velY;
    public int accelY;
    public int posX;
    public int posY;
    public int depth;
    public boolean facingLeft;
    public int kind2;
    public int timer;
    public int animation_OFF;
    public int itemId;
    public int rangeMax;
    public int comboCount;
    public int chargeLevel;
    private int aboveTile;
    private int auxB;
    private int auxC;
    private int auxM;
    private int auxN;
    public boolean onGround;
    public int prevState = -1;
    public int state = -1;
    public int alpha = 100;

    protected final void applyAction(Actor actor) {
        switch (state) {
            case 101:
                // Pins frameIndex to the last frame of the current sequence before the transition
                // that follows.
                if (animating) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animating) {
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
                if (GameCore.partner.state != 42) {
                    posY += 63;
                    setState(27);
                }
                break;
            case 27:
                moveWithCollision(true);
                // The first clause is covered by the second, so landing happens when currentTile
                // or aboveTile is 12 or more.
                if (currentTile >= 12 && downTimer >= 12 && downTimer != 23 || currentTile >= 12 || aboveTile >= 12) {
                    savedY = posY;
                    startJump(false, actor);
                } else {
                    // Gravity keeps acting until solid ground is found.
                    accelY = 1536;
                }
                break;
            case 29:
                if (animating) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animating) {
                    setState(0);
                    GameCore.pendingMode = 33;
                    altMode = false;
                    GameCore.messagePending = true;
                    GameCore.showText(GameCore.getText(249));
                }
                break;
            default:
                break;
        }
    }

    public final boolean tryAttack(Actor actor) {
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
    protected final void interact(Actor actor) {
        switch (state) {
            case 3: {
                // While auto-move is running, this counts down. At zero, controls are unlocked,
                // flag 0x20 is set and the actor is removed.
                if (autoMoveActive) {
                    if (--timer <= 0) {
                        autoMoveActive = false;
                        GameCore.controlLock = 0;
                        flags |= 0x20;
                        break;
                    }
                    return;
                }
                Actor player = GameCore.player;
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
                Actor player = GameCore.player;
                // In level type 4 the trigger also fires once this actor's depth passes
                // cameraDepth >> 8, even without contact.
                if (player.state != 49 && rectsIntersect(player.bounds, bounds)
                        || (GameCore.levelTypes[GameCore.levelIndex] == 4 && depth > GameCore.cameraDepth >> 8)) {
                    if (GameCore.levelTypes[GameCore.levelIndex] == 4) {
                        GameCore.controlLock = 40;
                        GameCore.sceneStep = 1;
                        break;
                    }
                    GameCore.triggerEvent(15);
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
                GameCore.eventActor.setState(14);
                activateTrigger(kind, chargeLevel);
                break;
            case 11:
                GameCore.triggerEvent(12);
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
                    GameCore.partner.health = 150;
                    savedY = GameCore.partner.posY;
                    attackPending = false;
                    GameCore.eventActor.setState(14);
                    if (GameCore.partner.state == 42 && rectsIntersect(GameCore.partner.bounds, bounds)) {
                        GameCore.player.setState(127);
                        GameCore.player.posX = GameCore.partner.posX + 0;
                        GameCore.player.posY = GameCore.partner.posY - 6;
                    } else {
                        GameCore.partner.dropToGround();
                        GameCore.partner.setState(17);
                        if (GameCore.player.state != 182) {
                            GameCore.partner.spriteId = 101;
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
                    GameCore.partner.spriteId = 100;
                    GameCore.player.spriteId = 101;
                    GameCore.player.setState(154);
                    if (attackPhase == 0) {
                        GameCore.partner.setState(41);
                    } else {
                        GameCore.partner.setState(17);
                    }
                }
                target.accelY = target.accelX = target.velY = target.velX = 0;
                GameCore.pendingMode = 33;
                GameCore.controlLock = 0;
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
                    GameCore.removeActor(actor);
                    return;
                }
                // kind is used as an actor id here. chargeLevel and attackPhase serve as the
                // destination.
                Actor act = GameCore.findActor(kind);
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
        GameCore.removeActor(actor);
    }

    protected final void updateAttack(Actor actor) {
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

    protected final boolean isFacingTarget(Actor actor) {
        return (actor.posX < posX) == facingLeft;
    }

    final void render(int camX, int camY) {
        // Records the screen position of the tracked character. In altMode, kind2 13 stands in for
        // kind2 0, and zero positions are ignored.
        if (GameCore.trackingEnabled && (GameCore.gameState == 8 || GameCore.gameState == 21)) {
            if (GameCore.levelTypes[GameCore.levelIndex] == 4) {
                if (kind2 == 37 && posX != 0 && posY != 0) {
                    GameCore.setPlayerScreenPos(posX - camX, posY - camY);
                    lastOffsetX = camX;
                    frameCounter = camY;
                }
            } else if ((kind2 == 0 && !altMode || kind2 == 13 && altMode) && posX != 0 && posY != 0
                    && (camX != 0 || camY != 0)) {
                GameCore.setPlayerScreenPos(posX - camX, posY - camY);
                lastOffsetX = camX;
                frameCounter = camY;
            } else if (kind2 == 7 && (state == 32 || state == 48)) {
                GameCore.setObjectScreenPos(posX - camX, posY - camY);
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
                        || (kind2 == 37 && GameCore.sceneStep >= 10)
                        || (kind2 == 43)
                        || (kind2 == 61 && state == 0)) {
                    // Projects depth into a percentage scale. newValue must be nonzero, because it
                    // is the divisor on the next lines. For example, depth - (cameraDepth >> 8) =
                    // -800 gives newValue 100. The ratio is then |(-150 * 2000) / -23000| = 13.
                    int newValue = ((depth - (GameCore.cameraDepth >> (8))) / (-8));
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
                        animator.setCurrentFrame(0);
                        enabled = true;
                        paletteIndex = 56;
                    } else if (kind == 1) {
                        animator.setCurrentFrame(1);
                        enabled = true;
                        paletteIndex = 28;
                    } else if (kind == 2) {
                        animator.setCurrentFrame(2);
                        enabled = false;
                        paletteIndex = 56;
                    } else {
                        animator.setCurrentFrame(0);
                        enabled = true;
                        paletteIndex = 56;
                    }
                    animator.drawAnimFrame(graphics, state + paletteIndex, frameIndex, renderX, renderY, flags, camX, camY);
                } else {
                    animator.drawAnimFrame(graphics, state, frameIndex, renderX, renderY, flags, camX, camY);
                }
            } else if (state >= 0) {
                animator.drawAnim(graphics, state, renderX, renderY, flags);
            } else if (frameIndex >= 0) {
                animator.drawFrame(graphics, frameIndex, renderX, renderY, flags, camX, camY);
            }
        }
    }

    protected final void updateAi(Actor actor) {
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
                    if (animating) {
                        frameIndex = animator.getSequenceCount(state) - 1;
                    }
                    if (animating) {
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
                if (animating) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                break;
            case 64:
                if (animating) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animating) {
                    setState(65);
                }
                break;

            case 65:
            case 66: {
                computeBounds();
                Actor player = altMode ? GameCore.partner : GameCore.player;
                if (rectsIntersect(attackBox, player.bounds)) {
                    // In altMode the partner is hit with 14, otherwise the player with 5.
                    player.handleMessage(42, altMode ? 14 : 5, 0, actor);
                }
                // comboCount 66 keeps the attack looping in place of ending in state 67.
                if (comboCount != 66) {
                    if (animating) {
                        frameIndex = animator.getSequenceCount(state) - 1;
                    }
                    if (animating) {
                        setState(67);
                    }
                }
                break;
            }
            case 67:
                if (animating) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                // Staggers actors that share a kind value. For example, with kind 4 and phase 1
                // the actor restarts on frames 1, 5, 9 and so on. kind must be nonzero here.
                if (GameCore.frameCount % kind == phase) {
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
                if (animating) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animating) {
                    GameCore.removeActor(actor);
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
            Actor other = altMode ? GameCore.partner : GameCore.player;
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

    protected final void updateMovement(Actor actor) {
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
                if (animating) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animating) {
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
                if (animating) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animating) {
                    setState(17);
                }
                break;
            case 22:
                velY = 0;
                velX = 0;
                if (animating) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animating) {
                    setState(23);
                    velX = facingLeft ? -2304 : 2304;
                    velY = -3840;
                }
                break;

            case 13:
                if (animating) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animating) {
                }
                break;

            case 15:
                if (animating) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animating) {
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
                if (animating) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animating) {
                }
                break;
            case 28:
                if (prevState != 30) {
                    setState(29);
                }
                break;
            case 29:
                if (animating) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animating) {
                    posX += facingLeft ? -12 : 12;
                    // Longer falls, over 12 ticks, pick a different alignment than short ones.
                    alignPosition(fallTicks > 12 ? 5 : 17, 9);
                }
                break;
            case 42:
                if (GameCore.escort != null && GameCore.escort.kind == 1 && GameCore.escort.updateVisibility()) {
                    // The follower is re-placed just above the view when it is outside viewTop to
                    // viewTop + 370.
                    if (posY < GameCore.viewTop || posY > GameCore.viewTop + 320 + 50) {
                        posY = GameCore.viewTop - 5;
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
                if (animating) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animating) {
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
                if (animating) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animating) {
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
                if (animating) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animating) {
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
                        ledge = this.auxM;
                    } else {
                        ledge = auxN;
                    }
                    // An edge value of 19 or more on the facing side, combined with ledge codes 1
                    // to 3, picks climb states 33 to 35. Code 4 leaps instead.
                    if ((facingLeft ? auxB : auxC) >= 19) {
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
                if (animating) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animating) {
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
                // Still rising after 20 ticks of fallTicks aborts into a charge.
                if (fallTicks >= 20 && velY < 0) {
                    startCharge(0);
                }
                // Only a descending actor lands, so take-off over a solid tile is not cut short.
                if (velY > 0 && ((currentTile >= 12 && downTimer >= 12 && downTimer != 23) || currentTile >= 12 || aboveTile >= 12)) {
                    startJump(false, actor);
                }
                if (animating) {
                    frameIndex = animator.getSequenceCount(state) - 1;
                }
                if (animating) {
                    alignPosition(25, 36);
                    moveWithCollision(true);
                }
                break;
            case 24:
            case 25:
                // Gravity applies only while neither tile is solid. A successful ledge grab
                // cancels all motion.
                if (currentTile < 12 && aboveTile < 12) {
                    accelY = 1536;
                    if (tryClimbLedge(0)) {
                        accelY = 0;
                        velY = velX = 0;
                    }
                    if (state != 24) {
                        if (animating) {
                            frameIndex = animator.getSequenceCount(state) - 1;
                        }
                        if (animating) {
                            setState(24);
                        }
                    }
                } else {
                    startJump(false, actor);
                }
                break;
        }
    }
}
