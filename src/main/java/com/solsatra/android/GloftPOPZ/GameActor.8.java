package com.solsatra.android.GloftPOPZ;

public class GameActor {

    public static Actor companion;
    public static Actor cursor;
    protected static int savedY;
    private static boolean airborne;
    public static boolean altMode;
    public static int comboCount2;
    static boolean wasHit = false;
    static boolean jumpLocked = false;
    public static final int[] damageTable;
    private static int attackPhaseLimit;

    public int kind;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int timer;
    public int health;
    public int chargeLevel;
    public boolean onGround;
    public int stageId;
    public int kind2;
    private int currentTile;
    private int aboveTile;
    public int spriteId;
    public int flags;
    public int[] bounds; // body box
    public int[] attackBox; // attack box
    public int[] altBounds; // extended box
    public int fixedY;
    public boolean facingLeft;
    public BitmapFont animator;
    public int frameIndex;
    public int frameSubIndex;
    public int prevState = -1;
    public int pendingState = -1;
    public int state = -1;
    public int attackPhase;
    public boolean isVisible;
    public Actor child;   // linked child (companion/cloth/effect)
    private boolean alive;
    private boolean canTurn;
    private int comboWindow;
    private boolean aiActive;
    boolean engaged;
    private boolean canAttack2;
    int distToPlayer;
    int actionPoints;
    protected int attackCharge = 0;
    private int stepCount = 0;
    protected boolean flinching = false;
    public boolean animating;
    protected int[] cache;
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
    protected int attackFrames = 10;

    /**
     * Per-frame state machine update.
     */
    private void updateState2(Actor actor) {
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
        int n = damageTable[GameCore.difficulty];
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
                        this.isAgainstBoss = (GameCore.randomInt(0, 2) == 0);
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
                // animating is set once the sequence wraps. Pinning frameIndex to the last frame
                // keeps the final pose for the frame the transition happens in. The same pattern
                // is used throughout.
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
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
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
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
                        int randomIndex = GameCore.randomInt(0, 3);
                        // Death animations alternate by kind: index k gives 69+2k for kind 0 and
                        // 70+2k for kind 1. For k from 0 to 2 this stays within the 69-74 cases
                        // below.
                        this.setState((this.kind == 1) ? (70 + randomIndex * 2) : (69 + randomIndex * 2));
                        GameCore.onEnemyDeath(0);
                        GameCore.addScore(25);
                    }
                }
                break;

            case 9:
            case 35:
                this.velX = this.velY = 0;
                if (this.animating) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    this.setState(10);
                }
                break;

            case 10:
            case 36:
                n *= 2;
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
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    this.setState(9);
                }
                break;

            case 11:
            case 37:
                if (this.animating) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    if (this.health > 0) {
                        this.setState(13);
                    } else {
                        this.setState(12);
                        this.onKilled();
                        GameCore.addScore(25);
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
                if (this.animating) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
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
                if (this.animating) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    this.setState(0);
                }
                break;

            case 14:
            case 40:
                n *= 6;
                break;

            case 15:
            case 41:
                // Sub-index 0 is seen only on the first tick of frame 5, so the message is sent
                // once per pass.
                if (this.frameIndex == 5 && this.frameSubIndex == 0) {
                    GameCore.player.handleMessage(42, 5, 0, actor);
                }
                if (this.animating) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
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
                if (this.animating) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    this.setState((this.kind == 0) ? 0 : 26);
                }
                break;

            case 21:
            case 47:
                if (isGroupOne(GameCore.player.state) && this.distToPlayer < 490) {
                    if (this.distToPlayer < 150) {
                        this.velX = 0;
                        if (this.animating) {
                        	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                        }
                        if (this.animating) {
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
                if (this.animating) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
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
                if (this.animating) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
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
                if (this.animating) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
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
                if (this.animating) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    this.setState(25);
                }
                break;

            case 65:
            case 66:
            case 67:
            case 68:
                if (this.animating) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    this.health = 0;
                    this.setState(19);
                    GameCore.onEnemyDeath(0);
                    GameCore.addScore(25);
                }
                break;

            case 52:
            case 53:
                this.accelX = this.velX = 0;
                if (this.frameIndex == 15 && this.frameSubIndex == 0) {
                    GameCore.playSound(24, false);
                }
                if (this.animating) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                	this.health -= n;
                    // Clearing kind stops the +26 shift for this actor from now on.
                    this.kind = 0;
                    if (this.health > 0) {
                    	this.setState(13);
                    } else {
                        this.setState(12);
                        GameCore.onEnemyDeath(0);
                        GameCore.addScore(25);
                    }
                }
                break;

            case 75:
                if (this.animating) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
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
                if (--this.timer <= 0 && this.attackPhase == attackPhaseLimit)
                {
                    this.attackPhase++;
                }
                if (this.animating) {
                	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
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
        if (this.attackPhase >= attackPhaseLimit) {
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
        this.updateCombat(n, actor);
    }

    protected final void onEventLeft(Actor actor) {
        if (this.animating) {
        	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
        }
        if (this.animating) {
            GameCore.removeActor(actor);
        }
    }

    protected final void onEventRight(Actor actor) {
        if (this.animating) {
        	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
        }
        if (this.animating) {
            GameCore.removeActor(actor);
        }
    }

    public final void handleMessage(int type, int value, int extra, Actor source) {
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
            if (type == 4 && (altMode && GameCore.partner.state == 42 || !altMode && isBonusType(GameCore.player.state))) {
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
                        this.takeDamage(5);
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
                            this.takeDamage(4);
                            break;
                        }
                        this.takeDamage(5);
                        break;
                    }
                    return;
                case 18:
                    if (altMode) {
                        this.setState(25);
                        savedY = this.posY + 12;
                        jumpLocked = false;
                        GameCore.focusActor.setState(14);
                    } else {
                        if (react) {
                            this.setState(26);
                            wasHit = true;
                        }
                        if (!altMode) {
                            GameCore.playSound(21, false);
                        }
                    }
                    this.takeDamage(5);
                    break;
                case 20:
                    if (react) {
                        this.setState(26);
                        wasHit = true;
                    }
                    if (!altMode) {
                        GameCore.playSound(21, false);
                    }
                    this.takeDamage(5);
                    break;
                case 21:
                    // value is the damage amount, e.g. the fall damage sent when landing from
                    // state 27 after 55.
                    this.takeDamage(value);
                    GameCore.playEffect(10, false);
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
                    this.takeDamage(value);
                    break;
                case 43:
                    this.timer = 30;
                    GameCore.playEffect(5, true);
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
                        if (GameCore.player.state == 7 || GameCore.player.state == 6 || GameCore.player.hurtTimer > 0) {
                            return;
                        }
                        this.setState(6);
                    }
                    if (!altMode) {
                        GameCore.playSound(21, false);
                    }
                    this.takeDamage(5);
                    break;
                default:
                    break;
            }
            if (this.isVisible) {
                this.computeBounds();
            }
        }
    }

    protected final void startJump(boolean charging, Actor target) {
        int phase = this.state;
        int type = this.prevState;
        // Snaps to one pixel above a multiple of 24 at the bottom of the body box. For example, a
        // bottom of 250 gives 251/24*24=240, so posY becomes 239.
        this.posY = (this.bounds[3] + 1) / 24 * 24;
        this.posY--;
        // Drops one more tile when the current tile code is below 12 and the one above is 12 or
        // more.
        if (this.currentTile < 12 && this.aboveTile >= 12) {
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
                    if (this.currentTile != 34 && this.aboveTile != 34) {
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
    final void setState(int s) {
        if (this.kind2 == 0) {
            // remember the height the player leaves the ground at
            if (s == 26 || s == 27 || s == 17 || s == 9 || s == 25 || s == 112) {
                savedY = this.posY;
            }
            if (s == 26 && this.state == 31) {
                this.posY += this.bounds[3] - this.bounds[1];
            }
        }
        if (this.kind2 == 13) {
            // kind2 13 in state 40 can only leave to 41.
            if (this.state == 40 && s != 41) {
                return;
            }
            if (s == 42) {
                this.accelX = this.velX = 0;
                this.accelY = this.velY = 0;
            }
        }
        if (this.kind2 == 42 && s == 32) {
            this.spriteId = 102;
        }
        if (s != this.state) {
            // Leaving 27 keeps prevState, so it still names the state before 27.
            if (this.state != 27) {
                this.prevState = this.state;
            }
            this.state = s;
            this.frameIndex = 0;
            this.frameSubIndex = 0;
            this.comboWindow = 0;
            // -65 clears the pause bit 0x40 that advanceFrame checks.
            this.flags &= -65;
            // Marks the bounds stale; computeBounds clears this, and handleMessage recomputes only
            // while it is set.
            this.isVisible = true;
            this.animating = false;
        }
    }

    protected final void startCharge(int dx) {
        int s1;
        if (this == GameCore.partner) {
            s1 = 25;
            if (altMode) {
                savedY = this.posY + 12;
            }
        } else if (this == GameCore.player && this.state == 18) {
            s1 = 28;
        } else if (this == GameCore.player && (this.state == 43 || this.state == 45)) {
            s1 = 45;
        } else if (this == GameCore.player && this.state == 39) {
            s1 = 39;
        } else {
            s1 = 27;
        }
        this.alignPosition(s1, 32);
        this.posY += 12;
        // The argument becomes the vertical velocity, with a constant downward acceleration of
        // 1536.
        this.velY = dx;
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
        if (this.animating) {
        	this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
        }
        return this.animating;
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
            // On wrap, frameIndex returns to 0 and animating stays true until the next setState.
            if (this.frameIndex >= this.animator.getSequenceCount(this.state)) {
                this.frameIndex = 0;
                this.attackCharge = 0;
                this.animating = true;
            }
        }
    }

    public final boolean isNearEnemy() {
        if ((this.kind2 == 27 || this.kind2 == 34) && this.engaged && this.health > 0) {
            if (this.kind2 == 27) {
                if (GameCore.distance(this.posX - GameCore.player.posX, this.posY - GameCore.player.posY) < 100 && (this.state == 56 || this.state == 57 || this.state == 33 || this.state == 7 || this.state == 26 || this.state == 0)) {
                    return true;
                }
            } else if (this.kind2 == 34 && GameCore.distance(this.posX - GameCore.player.posX, this.posY - GameCore.player.posY) < 100 && (this.state == 9 || this.state == 10 || this.state == 18 || this.state == 0)) {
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
                this.isVisible = false;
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
}
