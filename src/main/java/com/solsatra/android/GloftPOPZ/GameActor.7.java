package com.solsatra.android.GloftPOPZ;

public class GameActor {
    public static Actor carrier;
    /**
     * Every field from here to maxCombo is static, so all GameActor instances share one value. A
     * write through this from one actor changes it for every other actor.
     */
    private static int aheadTileRight4;
    private static int aheadTileLeft4;
    private static int aheadTileRight3;
    protected static int savedY;
    private static int walkTicks;
    private static boolean airborne;
    private static boolean grounded;
    private static int aheadTileLeft1;
    private static int aheadTileRight1;
    private static int aheadTileLeft2;
    private static int aheadTileRight2;
    private static int aheadTileLeft3;
    public static boolean clampToBounds;
    private static int lastChoice;
    private static int inputMask;
    public static boolean altMode;
    static boolean wasHit;
    private static boolean chasing;
    private static boolean fleeing;
    static int shieldTimer;
    static boolean exitRequested;
    static boolean exitEnabled;
    private static boolean skipNextFrame;
    private static int maxCombo = 5;
    public int fixedX;
    public int fixedY;
    public int frameIndex;
    public int[] bounds;
    public boolean animating;
    public BitmapFont animator;
    public Actor parent;
    private int centerX;
    private int centerY;
    private int fallTicks;
    private int scratchD;
    private int downTimer;
    private int currentTile;
    public int velX;
    public int velY;
    public int accelX;
    public int posX;
    public int posY;
    public boolean facingLeft;
    public int kind2;
    public int health;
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
    public int state = -1;
    protected Actor heldActor = null;

    // Obtiene la entrada de las teclas y establece el movimiento.
    private boolean chooseInput() {
        this.heldActor = null;
        this.chargeLevel = 0;
        this.computeBounds();
        // Tile 34 under the feet and again 3 px below the bottom switches to swing handling
        // instead of normal movement.
        if (this.currentTile == 34) {
            if (GameCore.tileAt(this.posX / 24, (this.bounds[3]+3) / 24) == 34) {
                return this.updateSwing();
            }
        }
        this.airborne = true;
        this.grounded = true;
        if (this.state == 14) {
            airborne = false;
            if (GameCore.isKeyDown(4112)) { // Izquierda
                if (this.facingLeft) {
                    this.setState(15);
                    this.velX = (!this.isFacingBlocked() && !isBlockedByWall()) ? (GameCore.speedLevel < 4) ? (-2816) : (-3840) : 0;
                } else {
                    this.facingLeft = true;
                }
            } else if (GameCore.isKeyDown(8256)) { // Derecha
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
            if (!GameCore.altControls && !GameCore.isKeyDown(16388) || GameCore.altControls && !GameCore.isKeyDown(16398)) {
                if (!this.onGround && this.parent == null) {
                    return false;
                }
                return true;
            }
        }
        if (this.state == 5) {
            this.velX = 0;
            if (this.animating) {
                this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
            }
            if (this.animating) {
                this.facingLeft = !this.facingLeft;
                this.updateJumpSpeed();
            }
            return true;
        }
        if (GameCore.isKeyDown(33024)) {
            if (this.velX != 0 && this.parent == null) {
                this.setState(15);
                return true;
            }
        } else {
            if (GameCore.isKeyDown(1) && (this.onGround || this.parent != null)) {
                this.velX = 0;
                this.velY = 0;
                this.setState(99);
                return true;
            }
            if (GameCore.isKeyDown(8256)) { // Movimiento a derecha
                if (!this.facingLeft) {
                    return this.updateJumpSpeed();
                }
                if (this.state == 2) {
                    this.velX = 0;
                    this.setState(5);
                    return true;
                }
                this.facingLeft = false;
            } else if (GameCore.isKeyDown(4112)) { // Movimiento a izquierda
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
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (!this.animating) {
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

        // fallTicks holds the tile id at the head row set in refreshTiles, not a tick count.
        if (this.fallTicks > 12) {
            this.setState(14);
        }

        if (this.state == 14) {
            if (GameCore.tileAt(this.posX / 24, (this.bounds[1] / 24)-1) <= 12 && (
                    (!GameCore.altControls && GameCore.isKeyDown(16388)) ||
                    ( GameCore.altControls && GameCore.isKeyDown(16398)))) {
                this.setState(16);
                GameCore.triggerCrawlAction();
            }
        } else if (GameCore.isKeyDown(33024)) {
            this.setState(13);
        } else if (GameCore.frameCounter % 40 == 0) {
            this.pickRandomAction();
        } else if (this.isSpecialAnim()) {
            if (this.animating) {
                this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
            }
            if (this.animating) {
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
        int j;
        // Elige una accion distinta de la anterior
        for (j = GameCore.randomInt(160, 163); j == lastChoice; j = GameCore.randomInt(160, 163)) {
        }
        int s;
        lastChoice = s = j;
        this.setState(s);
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
        if (GameCore.tileAt(this.posX / 24, this.bounds[1] / 24) >= 10) {
            this.setState(13);
            return false;
        }
        // Se posicionan en el suelo y no hay por donde seguir andando
        if (this.currentTile > 18 && this.currentTile <= 23 && (this.facingLeft && this.auxB == 8 || !this.facingLeft && this.auxC == 8)) {
            this.setState(0);
            this.velX = 0;
        }
        else if (this.currentTile > 18 && this.currentTile <= 23 && (!this.facingLeft && this.auxE < 12 && !this.isBlocking || this.facingLeft && this.auxD < 12 && !this.isHit) && this.parent == null) {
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
                    this.velX = (this.auxC < 18 || this.auxC > 23) ? 4096 : 2560;
                } else {
                    this.velX = (this.auxB < 18 || this.auxB > 23) ? -4096 : -2560;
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
            if (GameActor.carrier.distToPlayer < 45 && GameActor.carrier.isPlayerAhead() && !GameActor.carrier.isFacingPlayer() && GameCore.isKeyPressed(65568) && this.grounded) {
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

        if (GameCore.isKeyDown(4112)) {
            this.velX = -768;
            this.setState(158);
            this.facingLeft = true;
            // The sign of each push is drawn at random when the push starts, not taken from the
            // key held, so either key can tip the swing either way.
            if (GameActor.skipNextFrame) {
                GameActor.maxCombo = ((GameCore.randomInt(0, 2) > 0) ? 5 : -5);
                GameActor.skipNextFrame = false;
            }
            GameActor.shieldTimer += GameActor.maxCombo;
        } else if (GameCore.isKeyDown(8256)) {
            this.velX = 768;
            this.setState(158);
            this.facingLeft = false;
            if (GameActor.skipNextFrame) {
                GameActor.maxCombo = ((GameCore.randomInt(0, 2) > 0) ? 5 : -5);
                GameActor.skipNextFrame = false;
            }
            GameActor.shieldTimer += GameActor.maxCombo;
        } else {
            this.setState(159);
            this.velX = 0;
            // With no key held the swing decays by 5 per frame toward zero. The next key press
            // draws a new sign.
            if (GameActor.shieldTimer > 5) {
                final int n2 = GameActor.shieldTimer - 5;
                GameActor.shieldTimer = n2;
            } else if (GameActor.shieldTimer < -5) {
                final int n3 = GameActor.shieldTimer + 5;
                GameActor.shieldTimer = n3;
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
        if (GameCore.isKeyPressed(16388) || GameCore.isKeyDown(16388)) {
            // Presses stay latched in inputMask until clearInputFlags runs, so tryLedgeClimb still
            // sees a press from earlier.
            GameActor.inputMask |= 0x4004;
        }
        if (GameCore.isKeyPressed(8) || GameCore.isKeyDown(8)) {
            GameActor.inputMask |= 8;
        }
        if (GameCore.isKeyPressed(2) || GameCore.isKeyDown(2)) {
            GameActor.inputMask |= 2;
        }
    }

    public static void clearInputFlags() {
        GameActor.inputMask = 0;
    }

    private boolean isOnMovingTile() {
        return (this.currentTile >= 12 && this.currentTile <= 17) || (this.currentTile >= 28 && this.currentTile <= 33);
    }

    private int refreshTiles() {
        int n2;
        int n4;
        int n5;
        while (true) {
            this.auxL = this.currentTile;
            boolean ck;
            if (this == GameCore.player) {
                ck = this.isOnMovingTile();
            } else {
                ck = false;
            }
            this.computeBounds();
            // adjustForSlopes may move the actor, so bounds are computed again before sampling.
            n2 = this.adjustForSlopes();
            this.computeBounds();
            int n3 = this.bounds[1];
            n4 = this.bounds[3] + 1;
            this.onGround = false;
            this.isCrouching = (this.velY != 0 || this.velX != 0);
            n5 = this.posX / 24;
            this.fallTicks = GameCore.tileAt(n5, n3 / 24);
            this.scratchD = GameCore.tileAt(n5, n3 / 24 + 1);
            this.currentTile = GameCore.tileAt(n5, n4 / 24);
            this.downTimer = GameCore.tileAt(n5, n4 / 24 - 1);
            this.aboveTile = GameCore.tileAt(n5, n4 / 24 + 1);
            this.auxD = GameCore.tileAt(n5 - 1, n4 / 24);
            this.auxE = GameCore.tileAt(n5 + 1, n4 / 24);
            this.auxF = GameCore.tileAt(this.bounds[0] / 24, (this.bounds[1] + this.bounds[3]) / 2 / 24);
            this.auxG = GameCore.tileAt(this.bounds[2] / 24, (this.bounds[1] + this.bounds[3]) / 2 / 24);
            this.auxH = GameCore.tileAt(this.bounds[0] / 24, this.bounds[1] / 24);
            this.auxI = GameCore.tileAt(this.bounds[2] / 24, this.bounds[1] / 24);
            this.auxJ = GameCore.tileAt(this.bounds[0] / 24, this.bounds[3] / 24);
            this.auxK = GameCore.tileAt(this.bounds[2] / 24, this.bounds[3] / 24);
            // Only the player standing on a slope tile (12..17 or 28..33) repeats the sampling.
            // Every other case runs once.
            if (this != GameCore.player || !ck || this.currentTile == this.auxL) {
                break;
            }
            // El jugador cambio de tile en pendiente: se ajusta a la rejilla y se recalcula
            this.posY = (this.posY + 12) / 24 * 24 - 1;
            this.fixedY = this.posY << 8;
        }
        // Only kind2 13 samples the tiles one to four rows below the feet on both neighbouring
        // columns.
        if (this.kind2 == 13) {
            this.aheadTileLeft1 = GameCore.tileAt(n5 - 1, n4 / 24 + 1);
            this.aheadTileRight1 = GameCore.tileAt(n5 + 1, n4 / 24 + 1);
            this.aheadTileLeft2 = GameCore.tileAt(n5 - 1, n4 / 24 + 2);
            this.aheadTileRight2 = GameCore.tileAt(n5 + 1, n4 / 24 + 2);
            this.aheadTileLeft3 = GameCore.tileAt(n5 - 1, n4 / 24 + 3);
            this.aheadTileRight3 = GameCore.tileAt(n5 + 1, n4 / 24 + 3);
            this.aheadTileLeft4 = GameCore.tileAt(n5 - 1, n4 / 24 + 4);
            this.aheadTileRight4 = GameCore.tileAt(n5 + 1, n4 / 24 + 4);
        }
        if (this.currentTile >= 10) {
            // n2 is how far the pixel below the feet lies into its row. The slope branches
            // subtract the surface height at this column, so moveWithCollision lifts the actor by
            // exactly that much.
            n2 = n4 % 24;
            // fallTicks and scratchD hold the tiles at the head row and the row below it. When
            // both are 12 or more, isCrouching is cleared so no vertical correction is applied.
            if (this.fallTicks >= 12 && this.scratchD >= 12) {
                this.isCrouching = false;
            } else if (this.downTimer >= 10 && this.downTimer != 34) {
                n2 += 24;
                this.aboveTile = this.currentTile;
                this.currentTile = this.downTimer;
                this.alive = false;
            }
            this.onGround = true;
            if ((this.currentTile >= 14 && this.currentTile <= 17) || (this.currentTile >= 24 && this.currentTile <= 27)) {
                // On tiles 14/15 and 24/25 the surface drops as x grows; 16/17 and 26/27 are the
                // mirror case. n7 runs 0..11 across the tile, e.g. posX%24 of 10 subtracts 5 on
                // tile 14 and 17 on tile 15.
                int n7 = this.posX % 24 >> 1;
                if (this.currentTile == 14 || this.currentTile == 24) {
                    n2 -= n7;
                } else if (this.currentTile == 15 || this.currentTile == 25) {
                    n7 += 12;
                    n2 -= n7;
                } else if (this.currentTile == 16 || this.currentTile == 26) {
                    n2 -= 12 - n7 + 12;
                } else if (this.currentTile == 17 || this.currentTile == 27) {
                    n2 -= 12 - n7;
                }
                this.alive = false;
                this.isCrouching = true;
            } else if (this.currentTile == 12) {
                n2 -= this.posX % 24;
                this.alive = false;
                this.isCrouching = true;
            } else if (this.currentTile == 13) {
                n2 -= 24 - this.posX % 24;
                this.alive = false;
                this.isCrouching = true;
            } else if (this.currentTile >= 28 && this.currentTile <= 33) {
                // For three-tile slopes n8 runs 0..7. Tiles 28..30 add 0, 8 and 16, while 31..33
                // count down from 24, 16 and 8.
                int n8 = this.posX % 24 / 3;
                if (this.currentTile == 28) {
                    n2 -= n8;
                }
                if (this.currentTile == 29) {
                    n8 += 8;
                    n2 -= n8;
                } else if (this.currentTile == 30) {
                    n8 += 16;
                    n2 -= n8;
                } else if (this.currentTile == 31) {
                    n2 -= 24 - n8;
                } else if (this.currentTile == 32) {
                    n2 -= 16 - n8;
                } else if (this.currentTile == 33) {
                    n2 -= 8 - n8;
                }
                this.alive = false;
                this.isCrouching = true;
            }
        }
        return n2;
    }

    private boolean isBlockedByWall() {
        // True at a ledge: on a tile above 18, the floor tile beside it in the facing direction is
        // below 12, and no wall flag is set on that side.
        return !this.isIgnoredTile(this.currentTile) && this.currentTile > 18 && (
                (!this.facingLeft && this.auxE < 12 && !this.isBlocking)
                        || (this.facingLeft && this.auxD < 12 && !this.isHit)
        );
    }

    private boolean isFacingBlocked() {
        // The sign of velX picks the side, and facing is used only when velX is 0. isHit is the
        // left-wall flag and isBlocking the right one.
        return this.velX < 0 ? this.isHit : (this.velX > 0 ? this.isBlocking : (this.facingLeft ? this.isHit : this.isBlocking));
    }

    private int adjustForSlopes() {
        int n = 0;
        if (this.kind2 != 0 || !isBonusType(this.state)) {
            return n;
        }
        if (this.velY <= 0 && (GameCore.tileAt(this.posX / 24, this.bounds[1] / 24) >= 12 || GameCore.tileAt(this.posX / 24, (this.bounds[1] - 12) / 24) >= 12)) {
            this.liftOutOfWall();
            n = 99;
        }
        final int i = GameCore.tileAt(this.bounds[0] / 24, this.bounds[3] / 24);
        final int j = GameCore.tileAt(this.bounds[2] / 24, this.bounds[3] / 24);
        final int k = GameCore.tileAt(this.bounds[0] / 24, this.bounds[1] / 24);
        final int l = GameCore.tileAt(this.bounds[2] / 24, this.bounds[1] / 24);
        if (this.velX <= 0 && ((((i >= 18 && i <= 23) || i == 8) && j < 12) || (((k >= 18 && k <= 23) || k == 8) && l < 12))) {
            this.snapRight();
        } else if (this.velX >= 0 && ((((j >= 18 && j <= 23) || j == 8) && i < 12) || (((l >= 18 && l <= 23) || l == 8) && k < 12))) {
            this.snapLeft();
        }
        return n;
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
        int l = this.posY - this.bounds[1];
        while (GameCore.tileAt(this.posX / 24, (this.posY - l) / 24) < 12) {
            this.posY--;
        }
        this.fixedY = this.posY << 8;
    }

    private void moveWithCollision(boolean move) {
        this.alive = true;
        this.hitWall = false;
        int l;
        l = this.refreshTiles();
        int i = this.bounds[0] - 1;
        int j = this.bounds[2] + 1;
        int k = this.bounds[1];
        // The lowest 12 pixels (24 in state 2) are left out of the side probes, so a low step at
        // the feet is not taken as a wall.
        int l2 = this.bounds[3] - 12;
        if (this.state == 2) {
            l2 -= 12;
        }
        this.isBlocking = false;
        this.isAttacking = false;
        this.isHit = false;
        this.auxC = (this.auxB = 0);
        if (move) {
            if (this.isCrouching) {
                if (this.currentTile >= 10) {
                    this.posY -= l;
                } else if (this.fallTicks >= 12 && this.fallTicks != 23) {
                    this.isAttacking = true;
                    // Pushes the top down past the ceiling row it overlaps, e.g. a top at 50 moves
                    // 23 to 73, just below that row.
                    this.posY += 24 - k % 24 + 1;
                }
            }
            this.computeBounds();
            i = this.bounds[0] - 1;
            j = this.bounds[2] + 1;
            k = this.bounds[1];
            l2 = this.bounds[3] - 12;
        }
        // i2 and j2 are the side tiles one row above the head. If that row is also a wall, auxM
        // and auxN count the wall height from there.
        final int i2 = GameCore.tileAt(i / 24, k / 24 - 1);
        final int j2 = GameCore.tileAt(j / 24, k / 24 - 1);
        int j3;
        for (int i3 = k / 24; i3 <= l2 / 24; i3++) {
            j3 = GameCore.tileAt(i / 24, i3);
            // auxB and auxC keep the highest tile id seen on each side, starting from 0. Tiles
            // 18..23 and 8 count as walls: isHit marks the left side and isBlocking the right. The
            // scan stops at the first wall row.
            if (j3 > this.auxB) {
                this.auxB = j3;
                if ((this.auxB >= 18 && this.auxB <= 23) || this.auxB == 8) {
                    if (i2 >= 18 && i2 <= 23) {
                        this.auxM = l2 / 24 - (k / 24 - 1) + 1;
                    } else {
                        this.auxM = l2 / 24 - i3 + 1;
                    }
                    this.isHit = true;
                }
            }
            j3 = GameCore.tileAt(j / 24, i3);
            if (j3 > this.auxC) {
                this.auxC = j3;
                if ((this.auxC >= 18 && this.auxC <= 23) || this.auxC == 8) {
                    if (j2 >= 18 && j2 <= 23) {
                        this.auxN = l2 / 24 - (k / 24 - 1) + 1;
                    } else {
                        this.auxN = l2 / 24 - i3 + 1;
                    }
                    this.isBlocking = true;
                }
            }
            if (this.isHit || this.isBlocking) {
                break;
            }
        }
        if (move && this.alive) {
            // A wall on both sides or on neither clears both flags and nothing is pushed. Only a
            // one-sided wall moves the actor.
            if (this.isHit == this.isBlocking) {
                this.isBlocking = false;
                this.isHit = false;
            } else if (this.velX <= 0) {
                if (this.isHit) {
                    // Adding 24 keeps the modulo non-negative when i is -1. The left probe ends on
                    // the last pixel of its column, e.g. i=50 moves right 21.
                    this.posX += 24 - (i + 24) % 24 - 1;
                    this.refreshTiles();
                } else {
                    // Moves left by how far the right probe lies into its column, e.g. j=77 moves
                    // 5, so the probe lands on the column's first pixel.
                    this.posX -= j % 24;
                    this.refreshTiles();
                }
            } else if (this.isBlocking) {
                this.posX -= j % 24;
                this.refreshTiles();
            } else {
                this.posX += 24 - (i + 24) % 24 - 1;
                this.refreshTiles();
            }
        }
        this.computeBounds();
        // These are kept for alignPosition flags 0x4 and 0x20.
        this.centerX = this.bounds[0] + this.bounds[2] >> 1;
        this.centerY = this.bounds[1] + this.bounds[3] >> 1;
    }

    private boolean canBeHitBy(final Actor entity) {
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

    private boolean tryLedgeClimb(int n, int n2) {
        // Refuses when key 2 is latched and the actor's column is left of n, or key 8 is latched
        // and its column is right of n.
        if (((GameCore.isKeyPressed(2) || GameCore.isKeyDown(2) || (GameActor.inputMask & 2) != 0x0) && this.posX / 24 < n) || ((GameCore.isKeyPressed(8) || GameCore.isKeyDown(8) || (GameActor.inputMask & 8) != 0x0) && this.posX / 24 > n)) {
            return false;
        }
        // A tile of 19 or more in the row above shifts the check up one row.
        if (GameCore.tileAt(n, n2 - 1) >= 19) {
            --n2;
        }
        if (GameCore.tileAt(n, n2) < 19) {
            return false;
        }
        // The left side is tried first, so when both sides are open the actor goes to the left
        // edge of column n facing right.
        if (GameCore.tileAt(n - 1, n2) <= 10 && GameCore.tileAt(n - 1, n2 - 1) <= 10 && GameCore.tileAt(n, n2 - 1) <= 10 && GameCore.tileAt(n - 1, n2 + 1) <= 10 && GameCore.tileAt(n - 1, n2 + 2) <= 10) {
            this.posX = n * 24;
            this.facingLeft = false;
            return true;
        }
        if (GameCore.tileAt(n + 1, n2) <= 10 && GameCore.tileAt(n + 1, n2 - 1) <= 10 && GameCore.tileAt(n, n2 - 1) <= 10 && GameCore.tileAt(n + 1, n2 + 1) <= 10 && GameCore.tileAt(n + 1, n2 + 2) <= 10) {
            this.facingLeft = true;
            this.posX = n * 24 + 24;
            return true;
        }
        return false;
    }

    protected static void activateTrigger(final int id, final int flip) {
        if (GameCore.findEventIndex(id) > -1) {
            // An event with this id takes precedence over an actor with the same id.
            // eventTriggered is set only when flip is 0.
            if (flip == 0) {
                GameCore.eventTriggered = true;
            }
            GameCore.startEvent(GameCore.findEventIndex(id));
        } else {
            final Actor entity = GameCore.findActor(id);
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
}
