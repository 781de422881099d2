package com.solsatra.android.GloftPOPZ;

public class GameActor {

    // =================================================================
    // STATIC (class-level) FIELDS
    // =================================================================

    public static Actor companion;
    public static Actor cursor;
    public static boolean frozen;
    public static int freezeTimer;
    public static boolean altMode;
    private static int hitThreshold;

    // =================================================================
    // INSTANCE FIELDS
    // =================================================================

    // Display
    public BitmapFont animator;
    public int state = -1;
    public int alpha = 100;

    // Spatial
    public int posX, posY;
    public int depth;
    public int animOffset;
    public int flags;
    public int[] attackBox;
    public boolean facingLeft;
    public boolean onGround;

    // Combat
    public int health;

    // Entity type, behavior
    public int alertTimer;
    public int kind2;
    public Actor target;
    public int fixedY;
    private int stepCount = 0;

    // State machine and AI
    public int itemId;
    public int chargeLevel;
    public int attackPhase;
    public int timer;
    public int kind;           // entity subtype / variant

    /** Frame position within the current animation sequence. */
    public int frameIndex;
    /** Sub-frame timer — tracks sub-steps between animation frames. */
    public int frameSubIndex;

    protected int[] cache;

    public int[] bounds;      // collision box [left,top,right,bottom]
    public int[] altBounds;   // secondary collision box

    public Actor child;
    private int comboWindow;

    public int attackRange2 = 10;
    /** Horizontal gap between this actor's box and the player's box. */
    int distToPlayer;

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
    protected final boolean updateCombat(int dmg, Actor attacker) {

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
                                GameCore.triggerEvent( 19 );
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
                                                        GameCore.triggerEvent(  35 );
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
                                                        GameCore.triggerEvent( 19 );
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
                                GameCore.triggerEvent(  35 );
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
                                GameCore.triggerEvent(  19 );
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
                                    GameCore.triggerEvent(  19 );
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
                            GameCore.notifyDefeat( 0 );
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
        return GameCore.distance(GameCore.player.posX - posX, GameCore.player.posY - (posY + 35)) < 50;
    }

    /** Returns true if the player is within 15px (very close). */
    final boolean isPlayerInRange() {
        return GameCore.distance(GameCore.player.posX - posX, GameCore.player.posY - (posY + 35)) < 15;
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
        Actor target = altMode ? GameCore.secondPlayer : GameCore.player;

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
            GameCore.addActor( cursor );
            cursor = null;

            createEffect( 75 , 49 , 0, 201 );
            cursor.flags |= 0x10;
            cursor.posX = (GameCore.player.attackBox[0] + GameCore.player.attackBox[2]) / 2;
            cursor.posY = ( (GameCore.player.attackBox[ 1 ]) + (GameCore.player.attackBox[ 3 ])) / 2;
            // altMode is false inside this block, so this always picks the player.
            cursor.facingLeft = ((altMode ? GameCore.secondPlayer.posX : GameCore.player.posX) > posX);
            GameCore.addActor( cursor );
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
        cursor.facingLeft = ( ( altMode ? GameCore.secondPlayer.posX : GameCore.player.posX ) > posX );
        GameCore.addActor( cursor );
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
        if (GameCore.stageTypes[GameCore.stageIndex] == 4 && kind2 != 37) {
            // depth-based visibility
            if (depth > (GameCore.cameraDepth >> 8) - 520 && depth < (GameCore.cameraDepth >> 8) - 96) {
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
                rectsIntersect(altMode ? GameCore.secondPlayer.bounds : GameCore.player.bounds, bounds);
        }
        if (kind2 == 64) {
            return rectsIntersect(GameCore.viewRect, bounds);
        }
        // All kinds but 7 and 64 are tested with altBounds, not bounds.
        return rectsIntersect(GameCore.viewRect, altBounds);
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
        Actor target = player2 ? GameCore.secondPlayer : GameCore.player;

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
            createChild( entityKind );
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
        cursor = new Actor();

        // init actor
        cursor.stageId = -1;
        cursor.attackRange2 = 0;
        cursor.kind2 = kind;
        cursor.animator = GameCore.loadSprite(screenId);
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

    final void setTarget(Actor target2) {
        // The old target's 0x100 flag is cleared first, so passing the same actor keeps the flag
        // set and passing null only releases.
        if (target != null) {
            target.flags &= ~0x100;
            target = null;
        }
        if (target2 != null) {
            target = target2;
            target.flags |= 0x100;
        }
    }

    /**
     * Returns true if 'other' is close enough in depth (in stage type 4)
     * and its box collides with this actor's box.
     */
    final boolean canCollideWith(Actor other) {
        if (other == null) return false;

        // Depth limit is (-depthStep) >> 8, e.g. depthStep -4096 gives 16. kind2 29 gets twice
        // that.
        if (GameCore.stageTypes[GameCore.stageIndex] == 4
            && Math.abs(depth - other.depth) > (-GameCore.depthStep >> 8) * 1
            && kind2 != 29) {

            return false;
        }

        if (GameCore.stageTypes[GameCore.stageIndex] == 4
            && Math.abs(depth - other.depth) > (-GameCore.depthStep >> 8) * 2
            && kind2 == 29) {

            return false;
        }
        // The 38/39 pair in stage type 4 and the 29/37 pair in any stage use boxesOverlap instead
        // of rectsIntersect.
        if (kind2 == 38
                && other.kind2 == 39
                && GameCore.stageTypes[GameCore.stageIndex] == 4
                || kind2 == 29 && other.kind2 == 37) {

            return boxesOverlap(bounds, other.bounds);
        }
        return rectsIntersect(bounds, other.bounds);
    }
}
