package com.solsatra.android.GloftPOPZ;

public class GameActor {

    public static final int[] damageByLevel;
    public static Actor companion;
    public static Actor cursor;
    public static boolean altMode;
    public static boolean isPaused;
    public static int minX;
    public static int maxX;
    protected static int savedY;
    public static final int[] frameDelays;
    static boolean attackPending = false;
    public Actor child;
    public int[] bounds;
    public int[] attackBox;
    public int[] altBounds;
    public int posX;
    public int posY;
    public int pendingState = -1;
    public int spriteId;
    public int kind;
    public int velY;
    public int accelX;
    public int timer;
    public boolean animating;
    public int state = -1;
    public int velX;
    public int rangeMax;
    public int stageId;
    public int flags;
    public int health;
    public int maxHealth = 100;
    public int kind2;
    public int rangeMin;
    public int comboCount;
    public int chargeLevel;
    public int attackPhase;
    public boolean facingLeft;
    public int fixedY;
    public int frameIndex;
    public int frameSubIndex;
    public BitmapFont animator;
    private boolean aiActive;
    boolean engaged;
    private boolean canAttack2;
    private boolean canTurn;
    int distToPlayer;
    int actionPoints;
    int attackRange;

    private void runBehavior(Actor other) {
        Actor partner; // Target entity for interaction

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
                GameCore.target = other;
            } else {
                return;
            }
        }

        // Damage from the player's attack box, outside alt mode
        if (this.kind == 1 && !altMode && updateVisibility()) {
            GameCore.rival.setState(42);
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
                    this.health -= ((damageByLevel[GameCore.difficulty] * 5) / 100);
                } else {
                    this.health -= (damageByLevel[GameCore.difficulty] / 100);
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
            partner = GameCore.rival;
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

                    cursor.facingLeft = partner.posY < this.posY;
                    cursor.flags |= 16;
                    cursor.kind = -1;
                    cursor.maxHealth = cursor.alpha = this.maxHealth;
                    GameCore.addEntity(cursor);
                    cursor = null;
                }
                // When the animation has finished, frameIndex is pinned to the last frame of the
                // sequence so it does not wrap before the state changes. The same pattern is used
                // throughout.
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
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
                        partner.sendMessage(42, 25, 0, other);
                        GameCore.sfx = 33;
                        altMode = false;
                        GameCore.rival.spriteId = 100;
                        GameCore.player.spriteId = 101;
                        GameCore.rival.setState(42);
                    } else if (!(GameCore.player.state == 99 && GameCore.player.facingLeft == this.facingLeft)) {
                        partner.sendMessage(42, 5, 0, other);
                    }
                } else if (this.posX - GameCore.cameraX > 480 || this.posX - GameCore.cameraX < 0 || this.posY - GameCore.cameraY > 320 || this.posY - GameCore.cameraY < 0) {
                    GameCore.restartTarget(other);
                }
                break;

            case 5:
            case 12:
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    GameCore.restartTarget(other);
                }
                break;

            case 7: // Attack Prep
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    setState(0);
                }
                break;

            case 10: // Defeated
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    spawnEffect();
                    // Leave alt mode
                    if (altMode) {
                        GameCore.sfx = 33;
                        altMode = false;
                        GameCore.rival.spriteId = 100;
                        GameCore.player.spriteId = 101;
                        GameCore.player.setState(154);
                        GameCore.rival.setState(42);
                    }
                    setState(12);
                    GameCore.lockState = 0;
                }
                break;

            case 11: // Turn around
                if (this.kind == 3) {
                    this.flags |= 16;
                }
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    if (this.kind == 1) {
                        setState(0);
                        // Leave alt mode
                        if (altMode) {
                            GameCore.sfx = 33;
                            altMode = false;
                            GameCore.rival.spriteId = 100;
                            GameCore.player.spriteId = 101;
                            GameCore.player.setState(154);
                            GameCore.rival.setState(42);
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
                    GameCore.playEvent(10, false);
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
                        partner.sendMessage(4, 10, 0, other);
                    }
                }
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    setState(16);
                }
                break;

            case 16: // Special Attack Charge
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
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
                    if (GameCore.isKeyHeld(0x10020)) {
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
                    if (this.animating) {
                        this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                    }
                    if (!this.animating) {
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
                    GameCore.rival.health = 150;
                    savedY = GameCore.rival.posY;
                    attackPending = false;
                    GameCore.hud.setState(14);
                    GameCore.rival.setState(42);
                    GameCore.rival.spriteId = 101;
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
                    GameCore.target.setState(11);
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
    private void updateInteraction(Actor other) {
        if (this.state != 19) {
            updatePhysics();
        }

        // Applies only on stage 340 and while not paused. A living actor within 160 pixels
        // horizontally and 50 vertically of the player makes the player spawn child 5; this
        // actor's death releases it.
        if (this.stageId == 340 && GameCore.pauseFlag == 0) {
            if (this.health > 0 && Math.abs(this.posX - GameCore.player.posX) < 160 && Math.abs(this.posY - GameCore.player.posY) < 50) {
                GameCore.player.spawnChildAt(5, (GameCore.player.bounds[0] + GameCore.player.bounds[2]) / 2, GameCore.player.posY - 80);
            }
            if (this.health <= 0) {
                GameCore.player.releaseChild();
            }
            // The player's child follows the player only while this actor is in view
            if (GameCore.player.child != null && GameCore.player.child.kind2 == 7 && GameCore.player.child.state == 5) {
                if (rectsIntersect(GameCore.viewRect, this.altBounds)) {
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
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    // Starting an attack from these states requires comboCount 0, so clearing it
                    // here re-arms them.
                    this.comboCount = 0;
                    int nextState = GameCore.randomInt(0, 4) + 0;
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
                    if (this.animating) {
                        this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                    }
                    if (this.animating) {
                        setState(5);
                    }
                } else {
                    this.velX = this.facingLeft ? (256 * 15) : (-256 * 15);
                }
                break;

            case 5: // Attack
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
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
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    this.timer = GameCore.randomInt(5, 15);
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
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    this.timer = 10; // Cooldown before re-engaging
                    setState(10);
                } else if (this.attackBox[0] != this.attackBox[2] && rectsIntersect(GameCore.player.bounds, this.attackBox)) {
                    // A player in state 99 with this actor ahead receives message 34 instead of
                    // hit message 4.
                    if (GameCore.player.state == 99 && isPlayerAhead()) {
                        GameCore.player.sendMessage(34, 0, 0, other);
                    } else {
                        GameCore.player.sendMessage(4, 0, 0, other);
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
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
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
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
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
                if (GameCore.tileAt(this.posX / 24, this.posY / 24) >= 12) {
                    // Snaps the actor to one pixel above the tile row: posY 250 becomes 240, then
                    // (252 / 24) * 24 - 1 = 239. fixedY is reset to match so physics does not move
                    // the actor back.
                    this.posY -= this.posY % 24;
                    this.posY = ((this.posY + 12) / 24) * 24 - 1;
                    this.fixedY = this.posY << 8;
                    int nextState = GameCore.randomInt(0, 4) + 0;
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
                if (GameCore.tileAt(frontX / 24, bottom / 24 + 1) >= 12
                        && GameCore.tileAt(frontX / 24, bottom / 24) < 12
                        && GameCore.tileAt(frontX / 24, this.bounds[1] / 24) < 12) {
                    if (this.facingLeft) {
                        this.posX -= 10;
                    } else {
                        this.posX += 10;
                    }
                }
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    int nextState = GameCore.randomInt(0, 4) + 0;
                    setState(nextState);
                }
                break;

            case 19: // Final defeat
                this.accelX = 0;
                this.velX = 0;
                // Fires once, on the first subframe of frame 15.
                if (this.frameIndex == 15 && this.frameSubIndex == 0) {
                    GameCore.triggerEvent(23, false);
                }
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    updateFacing();
                    this.facingLeft = !this.facingLeft;
                    this.velX = 0;
                    this.health = 0;
                    setState(15);
                    GameCore.playTrack(0);
                }
                break;

            case 20:
            case 21:
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    this.health = 0;
                    setState(15);
                    GameCore.playTrack(0);
                    GameCore.triggerEvent(23, false);
                }
                break;

            case 26:
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    if (companion == other) {
                        companion = null;
                    }
                    this.health = 0;
                    setState(15);
                }
                break;

            case 27:
                if (this.animating) {
                    this.frameIndex = this.animator.getSequenceCount(this.state) - 1;
                }
                if (this.animating) {
                    this.health = 0;
                    setState(15);
                }
                break;
        }

        // Contact check, skipped in these states
        if (!(this.state == 17 || this.state == 13 || this.state == 14 || this.state == 4 || this.state == 5)) {
            updateCombat((frameDelays[GameCore.difficulty] * 2) / 3 + 1, other);
        }
    }

    /**
     * Picks a detection box by kind2, offset from this actor, and passes it to hitsEntity. Any
     * other kind2 leaves a zero-sized box at offset 0.
     */
    private boolean isInRange(Actor other) {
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
    private boolean hasWallBetween(Actor other) {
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
                int tile = GameCore.tileAt(gridX1, gridY1);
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
                int tile = GameCore.tileAt(gridX1, gridY1);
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
}
