package com.solsatra.android.GloftPOPZ;

/**
 * Per-frame state machine for a player-controlled actor. States are plain ints and tiles are 24 px
 * squares. Several fields are static, so their values are shared by every instance.
 */
public class GameActor {
    protected static int  savedY;
    public static boolean clampToBounds;
    public static int     minX, maxX, bonusC,
                              bonusD;
    private static int    lastAction;

    private int           accelRight    = 2048;
    private int           accelLeft     = 2048;
    private int           jumpSpeed     = 2048;
    private int           fallSpeed     = 2048;
    private int           dashLimit     = 0;
    static boolean        frozen2;
    public boolean        animating;
    public boolean        facingLeft;
    public boolean        onGround;
    public BitmapFont     animator;
    public Actor          parent;
    public int[]          bounds;
    public int            accelX, accelY;
    public int            velX, velY;
    public int            posX, posY;
    public int            frameIndex;
    public int            frameSubIndex;
    public int            health;
    public int            prevState     = -1;
    public int            state         = -1;
    public int            chargeLevel;
    private int           auxM, auxN;
    private int           auxB, auxC;
    private int           fallTicks;
    private int           downTimer;
    private int           aboveTile;
    private int           currentTile;

    /** Launch offsets (x, y) for the five aim stances 46-50 */
    private static int[]  aimOffsets    = {20, -37, 20, -43, 20, -49, 20, -54, 20, -57};
    /** Launch state saved when the projectile is fired */
    private static int    bufPosA       = 0;
    private static int    bufPosB       = 0;
    private static int    bufPosC       = 0;

    static boolean attackPending = false;
    /**
     * Vertical aim, -44 to 44 in steps of 2, quantized into the five aim
     * stances 46-50
     */
    static int     aimOffset     = 0;
    /** Launch origin of the projectile (world px) */
    static int     defense       = 0;
    static int     projectileY   = 0;
    /** Actor carried in states 57-60 */
    static Actor   grabbedEntity = null;
    /** Projectile launched from the aim stance */
    static Actor   nextTarget    = null;

    /**
     * Runs once per frame in this order: movement and collision, bounds clamping, global checks,
     * the per-state switch, then the hazard-tile check. The hazard check comes last, so it
     * overrides any transition made by the switch in the same frame.
     */
    protected final void update(final Actor parentActor) {
        int s1, s2, s3;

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
            if (GameCore.isPressed(16398)
                    && !attackPending && this.state != 5 && this.state != 54
                    && this.state != 55
                    && this.state != 31
                    && this.state != 44
                    && this.state != 45) {
                // The held direction at the moment of the press decides facing before the new
                // state starts.
                if (GameCore.isPressed(2))
                  this.facingLeft = true;
                else if (GameCore.isPressed(8))
                  this.facingLeft = false;

                if (tryPortal()) {
                    this.setState(17);
                } else {
                    this.setState(42);
                    attackPending = true;
                    GameCore.runtime.playSound(15);
                }
                // Returns early, so neither the state switch nor the hazard-tile check runs on
                // this frame.
                GameCore.consumeKey(34);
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
                // Recurring pattern: once the sequence reports it is animating, frameIndex is
                // pinned to the last frame, and the following check then performs the transition.
                if (this.animating) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    this.setState(this.state == 31 ? 5 : 17);
                }
                break;
            case 44:
            case 45:
                this.velX = 0;
                if (this.animating) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    this.setState(0);
                    this.setTarget((Actor) null);
                    attackPending = false;
                    GameCore.runtime.playSound(14);
                }
                break;
            case 22:
                this.velY = 0;
                this.velX = 0;
                if (this.animating) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    this.setState(23);
                    // These are the same launch values state 23 applies on its frame 1.
                    this.velX = this.facingLeft ? -2304 : 2304;
                    this.velY = -3840;
                }
                break;
            case 6:
            case 7:
                attackPending = false;
                GameCore.runtime.playSound(14);
                if (this.animating) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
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
                if (this.animating) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    this.setState(17);
                    attackPending = false;
                    GameCore.runtime.playSound(14);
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
                if (this.animating) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    // Steps half a tile (12 px) toward the facing side. The landing state then
                    // depends on whether fallTicks exceeds 12.
                    this.posX += this.facingLeft ? -12 : 12;
                    this.alignPosition(this.fallTicks > 12 ? 5 : 17, 9);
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
                            || this.isBlockedByWall() && !GameCore.isHeld(12368))
                            && this.velX != 0) {
                        this.velX = 0;
                        this.alignPosition(this.state, 4);
                        this.chargeLevel = 0;
                    }

                    if (this.animating) {
                        this.frameIndex =
                                this.animator.getSequenceCount(this.state) - 1;
                    }

                    if (this.animating) {
                        if (this.chargeLevel > 0) {
                            --this.chargeLevel;
                            this.setState(54);
                            this.animating = false;
                            this.frameIndex = 0;
                            this.frameSubIndex = 0;
                        } else {
                            this.velX = 0;
                            this.setState(this.prevState == 5 ? 5 : 17);
                            if (this.state == 17) {
                                this.refreshTiles();
                                if (this.fallTicks > 12) {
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
                    GameCore.player.posX = GameCore.partner.posX;
                    GameCore.player.posY = GameCore.partner.posY - 6;
                    if (GameCore.player.health <= 0) {
                        GameCore.triggerEvent(12);
                        break;
                    }
                } else if (GameCore.player.state == 49) {
                    GameCore.triggerEvent(12);
                    break;
                }
                this.velX = 0;
                this.velY = 0;
                s1 = 0;
                s2 = 0;
                // This key cancels aiming, clears attackPending and plays sound 14.
                if (GameCore.isPressed(1)) {
                    this.velY = 0;
                    this.velX = 0;
                    this.startCharge(0);
                    attackPending = false;
                    GameCore.runtime.playSound(14);
                } else {
                    // s1 and s2 sum the held directions. The diagonal keys add to both axes, so
                    // opposite keys cancel, e.g. 2 plus 8 leaves s1 at 0 and s2 at 2.
                    if (GameCore.isHeld(4112)) {
                        ++s1;
                    }

                    if (GameCore.isHeld(8256)) {
                        --s1;
                    }

                    if (GameCore.isHeld(16388)) {
                        ++s2;
                    }

                    if (GameCore.isHeld(33024)) {
                        --s2;
                    }

                    if (GameCore.isHeld(128)) {
                        ++s1;
                        --s2;
                    }

                    if (GameCore.isHeld(512)) {
                        --s1;
                        --s2;
                    }

                    if (GameCore.isHeld(2)) {
                        ++s1;
                        ++s2;
                    }

                    if (GameCore.isHeld(8)) {
                        --s1;
                        ++s2;
                    }

                    // A positive s1 faces left and moves at -accelRight. A negative s1 faces right
                    // and moves at accelLeft.
                    if (s1 > 0) {
                        this.facingLeft = true;
                        this.velX = -this.accelRight;
                    } else if (s1 < 0) {
                        this.facingLeft = false;
                        this.velX = this.accelLeft;
                    }

                    if (s2 > 0) {
                        this.velY = -this.jumpSpeed;
                    } else if (s2 < 0) {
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
                    GameCore.runtime.playSound(14);
                    GameCore.refresh();
                }
                break;
            case 8:
                this.accelX = 0;
                this.velX = 0;
                this.accelY = 0;
                this.velY = 0;
                if (this.animating) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }

                if (this.animating) {
                    GameCore.triggerEvent(12);
                }
                break;
            case 17:
                this.decideMove();
                break;
            case 20:
                if (this.velX != 0) {
                    // wall kind and tile on the facing side
                    s3 = this.facingLeft ? this.auxM : this.auxN;
                    if ((this.facingLeft ? this.auxB : this.auxC) >= 19) {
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
                if (this.animating) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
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
                        && this.aboveTile < 12) {
                    this.accelY = 1536;
                    if (this.tryClimbLedge(0)) {
                        this.accelY = 0;
                        this.velY = 0;
                        this.velX = 0;
                    }

                    if (this.state != 24) {
                        if (this.animating) {
                            this.frameIndex =
                                    this.animator.getSequenceCount(this.state) - 1;
                        }

                        if (this.animating) {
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
                if (this.fallTicks >= 20 && this.velY < 0) {
                    this.startCharge(0);
                }
                if (this.velY > 0
                        && (this.currentTile >= 12 && this.downTimer >= 12 && this.downTimer != 23 || this.currentTile >= 12 || this.aboveTile >= 12)) {
                    this.startJump(false, parentActor);
                }

                if (this.animating) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }

                if (this.animating) {
                    this.alignPosition(25, 36);
                    this.moveWithCollision(true);
                }
                break;
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
                if (GameCore.isPressed(1)) {
                    this.setState(17);
                    attackPending = false;
                    GameCore.runtime.playSound(14);
                } else if (GameCore.isPressed(65568)) {
                    this.setState(51);
                } else {
                    // Aim control differs by mode. One-player mode uses up and down. Two-player
                    // mode also accepts horizontal keys, read relative to the partner's facing.
                    if (!GameCore.twoPlayer && GameCore.isHeld(16388)
                            || GameCore.twoPlayer
                                    && (GameCore.isHeld(16398)
                                            || GameCore.isHeld(8256) && GameCore.partner.facingLeft
                                            || GameCore.isHeld(4112)
                                                    && !GameCore.partner.facingLeft)) {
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
                            defense = this.posX + aimOffsets[(this.state - 46) * 2]
                                    * (this.facingLeft ? -1 : 1);
                            projectileY = this.posY + aimOffsets[(this.state - 46) * 2 + 1];
                        }
                    } else if (!GameCore.twoPlayer && GameCore.isHeld(33024)
                            || GameCore.twoPlayer
                                    && (GameCore.isHeld(33664)
                                            || GameCore.isHeld(8256) && !GameCore.partner.facingLeft
                                            || GameCore.isHeld(4112)
                                                    && GameCore.partner.facingLeft)) {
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
                            defense = this.posX + aimOffsets[(this.state - 46) * 2]
                                    * (this.facingLeft ? -1 : 1);
                            projectileY = this.posY + aimOffsets[(this.state - 46) * 2 + 1];
                        }
                    }
                }

                this.computeLaunchPath();
                break;
            case 51:
                // The projectile spawns on frame 2 at the launch point computed while aiming,
                // moving ±10 with facing. The launch values are copied to the bufPos fields.
                if (this.frameIndex == 2) {
                    nextTarget = new Actor();
                    nextTarget.kind2 = -1;
                    nextTarget.animator = this.animator;
                    nextTarget.setState(52);
                    nextTarget.posX = defense;
                    nextTarget.posY = projectileY;
                    nextTarget.velX = this.facingLeft ? -10 : 10;
                    bufPosA = defense;
                    bufPosB = projectileY;
                    bufPosC = aimOffset;
                }

                if (this.animating) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    // State 65 then holds the actor still for as long as nextTarget is non-null.
                    this.setState(65);
                }
                break;
            case 56:
                this.velX = 0;
                this.accelX = 0;
                this.velY = 0;
                this.accelY = 0;
                if (this.animating) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    this.setState(57);
                }
                break;
            case 65:
                this.accelX = 0;
                this.velX = 0;
                this.accelY = 0;
                this.velY = 0;
                if (nextTarget == null) {
                    this.setState(66);
                    attackPending = false;
                    GameCore.runtime.playSound(14);
                }
                break;
            case 66:
                this.accelX = 0;
                this.velX = 0;
                this.accelY = 0;
                this.velY = 0;
                if (this.animating) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    this.setState(17);
                }
                break;
            case 57:
            case 59:
                // Any of these three keys releases the grab through state 58.
                if (!GameCore.isPressed(65568)
                        && !GameCore.isPressed(33024)
                        && !GameCore.isPressed(1)) {
                    if (GameCore.isHeld(4112)) {
                        if (!this.facingLeft) {
                            this.velX = 0;
                            this.facingLeft = true;
                            // Pressing toward the back turns the actor instead of moving it. State
                            // 60 plays first, and the grabbed actor's timer is set to the length
                            // of sequence 60.
                            this.setState(60);
                            grabbedEntity.health = 4;
                            grabbedEntity.timer = GameCore.partner.animator.getSequenceCount(60);
                            break;
                        }

                        // Off the ground with no parent, the grab is dropped and grabbedEntity is
                        // cleared.
                        if (!this.onGround && this.parent == null) {
                            this.startCharge(0);
                            grabbedEntity.setupPatrol();
                            attackPending = false;
                            GameCore.runtime.playSound(14);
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

                    if (GameCore.isHeld(8256)) {
                        if (this.facingLeft) {
                            this.velX = 0;
                            this.facingLeft = false;
                            this.setState(60);
                            grabbedEntity.health = 4;
                            grabbedEntity.timer = GameCore.partner.animator.getSequenceCount(60);
                            break;
                        }

                        if (!this.onGround && this.parent == null) {
                            this.startCharge(0);
                            grabbedEntity.setupPatrol();
                            attackPending = false;
                            GameCore.runtime.playSound(14);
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
                if (this.animating) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    this.setState(17);
                    attackPending = false;
                    GameCore.runtime.playSound(14);
                    grabbedEntity = null;
                }
                break;
            case 60:
                this.velX = 0;
                if (this.animating) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    this.setState(57);
                }
                break;
            default:
                if (this.animating) {
                    this.frameIndex =
                            this.animator.getSequenceCount(this.state) - 1;
                }

                if (this.animating) {
                    this.setState(17);
                }
                break;
        }

        // Tile id 2 under posY, under the current tile, or in fallTicks forces state 8 with
        // vertical motion stopped.
        if (this.currentTile == 2 || this.fallTicks == 2
                || GameCore.getTile(this.posX / 24, this.posY / 24) == 2) {
            this.velY = 0;
            this.accelY = 0;
            this.setState(8);
        } else {
            // Tile id 6 sends message 42 with value 10 on every 30th frame while the condition
            // holds.
            if ((this.fallTicks == 6 || this.currentTile == 6 || this.downTimer == 6)
                    && GameCore.frameCounter % 30 == 0) {
                this.handleMessage(42, 10, 0, parentActor);
            }

            frozen2 = false;
        }

    }
}
