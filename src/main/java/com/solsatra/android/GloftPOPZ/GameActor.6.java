package com.solsatra.android.GloftPOPZ;

import java.io.IOException;

public class GameActor {

	public static boolean altMode;

	private static int activeCount;

	static boolean attackPending = false;
	static int aimOffset = 0;

	static int defense = 0;
	static int projectileY = 0;
	static int endX = 0;
	static int endY = 0;
	private static int[] hitBox = null;
	static Actor nextTarget = null;
	private static int bufPosA = 0;
	private static int bufPosB = 0;
	private static int bufPosC = 0;
	private static int[] aimOffsets = {
		20, -37, 20, -43, 20, -49, 20, -54, 20, -57
	};
	private static Actor[] entityPool = null;
	private static BitmapFont entitySprite = null;
	static boolean frozen2;
	public int kind;
	public int kind2;
	public BitmapFont animator;
	public int frameIndex;
	public int posX;
	public int posY;
	public int accelX;
	public int accelY;
	public int velX;
	public int velY;
	public int[] bounds;
	protected int[] cache;
	public Actor parent;
	public Actor child;
	public int health;
	public int state = -1;
	public boolean animating;

	public boolean facingLeft;
	public boolean onGround;
	public int attackPhase;

	private int fallTicks;
	private int currentTile;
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
	private boolean latched;
	private boolean aiActive;
	boolean engaged;
	private boolean canAttack2;
	private boolean canTurn;
	int distToPlayer;
	int actionPoints;
	int aggression;
	int attackRange;
	boolean inUse;
	boolean hasChild;
	int animChange;

	private int accelRight = 2048;
	private int accelLeft = 2048;
	private int jumpSpeed = 2048;
	private int fallSpeed = 2048;
	private int dashLimit = 0;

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
		int cellY = (bounds[1] - 12) / 24 - 0;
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
		if (velX > 0 && auxD == 19 && currentTile == 0) {
			facingLeft = true;
			// Snaps to the left edge of the tile column: posX 53 becomes 48, or 72 with the extra
			// 24.
			posX = (posX / 24) * 24;
		} else if (velX < 0 && auxE == 19 && currentTile == 0) {
			facingLeft = false;
			posX = (posX / 24) * 24 + 24;
		} else if (velX == 0 && currentTile == 19 && GameCore.isKeyDown(33024)) {
			if (auxD == 0) {
				facingLeft = false;
			}
			if (auxE == 0) {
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
		if (isBonusType(GameCore.player.state) && auxF == 9 && auxG == 9) {
			setState(138);
			return true;
		}
		return false;
	}

	private void updateIdle() {
		if (state == 138) {
			if (animating) {
				frameIndex = animator.getSequenceCount(state) - 1;
			}
			if (animating) {
				computeBounds();
				facingLeft = false;
				setState(137);
				posY = bounds[3];
			}
		} else if (state == 139 || state == 137) {
			boolean driftRest = false;
			velX = 0;
			velY = 0;
			if (GameCore.isKeyDown(4112)) {
				facingLeft = true;
				if (auxH < 12 && auxJ < 12 && auxF < 12) {
					if (fallTicks < 9 && currentTile < 9 && auxF < 9) {
						driftRest = true;
					} else {
						velX = -2816;
					}
				} else {
					velX = 0;
				}
			} else if (GameCore.isKeyDown(8256)) {
				facingLeft = false;
				if (auxI < 12 && auxK < 12 && auxG < 12) {
					if (fallTicks < 9 && currentTile < 9 && auxG < 9) {
						driftRest = true;
					} else {
						velX = 2816;
					}
				} else {
					velX = 0;
				}
			}
			if (GameCore.isKeyDown(16388)) {
				if (fallTicks == 21) {
					setState(140);
					// Snaps to the top of the tile row: bounds[1] 100 gives 96.
					posY = bounds[1] / 24 * 24;
					return;
				}
				if (fallTicks == 9) {
					velY = -2816;
				} else if (fallTicks < 12) {
				}
			} else if (GameCore.isKeyDown(33024)) {
				if (currentTile >= 12) {
					driftRest = true;
					velY = 0;
				} else if (auxF < 9 && auxG < 9) {
					driftRest = true;
				} else {
					velY = 2816;
				}
			}
			// With both auxF and auxG below 9 the rest path wins, whatever keys were read above.
			if (auxF < 9 && auxG < 9) {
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
			if (animating) {
				frameIndex = animator.getSequenceCount(state) - 1;
			}
			if (animating) {
				setState(0);
			}
		}
	}

	private boolean isFinalPhase() {
		if (GameCore.mode == 2) {
			return kind2 == 34;
		}
		// Evaluated left to right as (activeCount * maxHealth) / 4. With maxHealth 100 and one
		// active entity this holds once health is 50 or less; with 3 active it never holds.
		return activeCount < 3
			&& GameCore.player.health + activeCount * GameCore.maxHealth / 4 <= GameCore.maxHealth * 3 / 4;
	}

	static void initEntities() throws IOException {
		entityPool = new Actor[3];
		entitySprite = GameCore.loadSprite(37);
		// The three pooled actors share this one sprite, whose frames are loaded before
		// releaseRawData is called.
		entitySprite.loadFrameRange(0, 0, -1, -1);
		entitySprite.releaseRawData();
		for (int idx = 0; idx < entityPool.length; ++idx) {
			entityPool[idx] = new Actor();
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
					Actor child = entityPool[idx].child;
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
				if (entityPool[idx].animating) {
					entityPool[idx].frameIndex = entityPool[idx].animator.getSequenceCount(entityPool[idx].state) - 1;
				}
				if (entityPool[idx].animating) {
					entityPool[idx].setState(1);
				}
				// The checks run in order, so being in range overrides being near, and both
				// override the change to state 1 above.
				if (entityPool[idx].isPlayerNear()) {
					entityPool[idx].setState(2);
				}
				if (entityPool[idx].isPlayerInRange()) {
					entityPool[idx].setState(3);
					GameCore.playSound(29);
				}
				break;
			case 1:
				Actor actor = entityPool[idx];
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
					GameCore.playSound(29);
				}
				break;
			case 2:
				if (entityPool[idx].isPlayerInRange()) {
					entityPool[idx].setState(3);
					GameCore.playSound(29);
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
				Actor actor2 = entityPool[idx];
				actor2.posX += xStep;
				Actor actor3 = entityPool[idx];
				actor3.posY += yStep;
				break;
			case 4:
				if (entityPool[idx].animating) {
					entityPool[idx].frameIndex = entityPool[idx].animator.getSequenceCount(entityPool[idx].state) - 1;
				}
				if (entityPool[idx].animating) {
					entityPool[idx].inUse = false;
					--activeCount;
				} else {
					if (entityPool[idx].isPlayerNear()) {
						entityPool[idx].setState(2);
					}
					if (entityPool[idx].isPlayerInRange()) {
						entityPool[idx].setState(3);
						GameCore.playSound(29);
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
					if (GameCore.maxHealth / 4 > GameCore.maxHealth - GameCore.player.health) {
						healDrop = GameCore.maxHealth - GameCore.player.health;
					} else {
						healDrop = GameCore.maxHealth / 4;
					}
					GameCore.player.health += healDrop;
					GameCore.bonus += healDrop;
					entityPool[idx].hasChild = true;
					entityPool[idx].child = new Actor();
					entityPool[idx].child.kind2 = -1;
					entityPool[idx].child.animator = entitySprite;
					entityPool[idx].child.setState(5);
					entityPool[idx].child.posX = entityPool[idx].posX;
					entityPool[idx].child.posY = entityPool[idx].posY;
					entityPool[idx].child.animChange = 8;
				}
				if (entityPool[idx].state == 3 && entityPool[idx].animating) {
					entityPool[idx].frameIndex = entityPool[idx].animator.getSequenceCount(entityPool[idx].state) - 1;
				}
				if (entityPool[idx].state == 3 && entityPool[idx].animating) {
					entityPool[idx].setState(7);
				}
				if (entityPool[idx].state == 7 && entityPool[idx].child.state == 6 && entityPool[idx].child.animating) {
					entityPool[idx].child.frameIndex = entityPool[idx].child.animator.getSequenceCount(entityPool[idx].child.state) - 1;
				}
				if (entityPool[idx].state == 7 && entityPool[idx].child.state == 6 && entityPool[idx].child.animating) {
					// The slot is freed only once the child is in state 6 and animating, and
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
		Actor target = altMode ? GameCore.partner : GameCore.player;
		facingLeft = target.posX < posX;
	}

	private void updatePhysics() {
		int cellYOffset = refreshTiles();
		if (isInRange(currentTile)) {
			posY -= cellYOffset;
		}
		computeBounds();
		computeEdgeOffset();

		Actor target = altMode ? GameCore.partner : GameCore.player;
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

		boolean safeAhead = GameCore.tileAt(edgeFrontX / 24, footY / 24 + 1) >= 12;
		boolean nearEdge = GameCore.tileAt(edgeBackX / 24, footY / 24 + 1) >= 12
			&& GameCore.tileAt(edgeBackX / 24, footY / 24) < 12
			&& GameCore.tileAt(edgeBackX / 24, bounds[1] / 24) < 12;

		canAttack2 = safeAhead;
		canTurn = nearEdge;
	}

	private boolean decideMove() {
		if (frozen2) {
			accelX = 0;
			velX = 0;
			accelY = 0;
			velY = 0;
		} else if (GameCore.isKeyPressed(1) && (state != 5 || GameCore.tileAt((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24 - 1) <= 12)) {
			GameCore.playSound(34);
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
			defense = posX + aimOffsets[state - 46 << 1] * (facingLeft ? -1 : 1);
			projectileY = posY + aimOffsets[(state - 46 << 1) + 1];
			computeLaunchPath();
		} else {
			if (state == 5) {
				if (GameCore.isKeyDown(4112)) {
					if (facingLeft) {
						setState(54);
						velX = !isFacingBlocked() && !isBlockedByWall() ? (GameCore.level < 4 ? -2816 : -3840) : 0;
					} else {
						facingLeft = true;
					}
				} else if (GameCore.isKeyDown(8256)) {
					if (!facingLeft) {
						setState(54);
						velX = !isFacingBlocked() && !isBlockedByWall() ? (GameCore.level < 4 ? 2816 : 3840) : 0;
					} else {
						facingLeft = false;
					}
				}
				if (!GameCore.isKeyDown(16388)) {
					return onGround || parent != null;
				}
			}
			if (GameCore.isKeyDown(8256)) {
				if (!facingLeft) {
					return tryJump();
				}
				facingLeft = false;
			} else if (GameCore.isKeyDown(4112)) {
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
			if (GameCore.tileAt((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24 - 1) <= 12 && GameCore.isKeyDown(16388)) {
				setState(55);
				GameCore.playEffect();
			}
		} else if (GameCore.isKeyDown(33024)) {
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
		if (GameCore.tileAt(posX / 24, bounds[1] / 24) >= 10) {
			setState(31);
			return false;
		}
		setState(20);
		if (currentTile == 25 || currentTile == 24 || currentTile == 26 || currentTile == 27) {
			velX = facingLeft ? (currentTile != 25 && currentTile != 24 ? -4608 : -2048) : (currentTile != 26 && currentTile != 27 ? 4608 : 2048);
		} else if (facingLeft) {
			velX = auxB >= 18 && auxB <= 23 ? -2560 : -4096;
		} else {
			velX = auxC >= 18 && auxC <= 23 ? 2560 : 4096;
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

		accelRight = 2048;

		accelLeft = 2048;

		jumpSpeed = 2048;

		fallSpeed = 2048;

		dashLimit = 0;

		int checkY = top / 24;
		boolean wallLeft = true;
		boolean wallRight = true;
		// Each flag stays true only if no tile value of 12 or above lies beside that edge on any
		// row from top to bottom.
		while (checkY <= bottom / 24) {
			if (GameCore.tileAt(left / 24 - 1, checkY) >= 12) {
				wallLeft = false;
			}
			if (GameCore.tileAt(right / 24 + 1, checkY) >= 12) {
				wallRight = false;
			}
			checkY++;
		}
		boolean canFall = GameCore.tileAt(left / 24, top / 24 - 0) < 12 && GameCore.tileAt(right / 24, top / 24 - 0) < 12;

		boolean hasFreeL = wallLeft 
		&& GameCore.tileAt(left / 24 - 1, top / 24) != 8 
		&& GameCore.tileAt(left / 24 - 1, bottom / 24) != 8;
		boolean hasFreeR = wallRight 
		&& GameCore.tileAt(right / 24 + 1, top / 24) != 8 
		&& GameCore.tileAt(right / 24 + 1, bottom / 24) != 8;
		boolean rightOk = canFall 
		&& GameCore.tileAt(left / 24, top / 24 - 0) != 8 
		&& GameCore.tileAt(right / 24, top / 24 - 0) != 8;

		boolean noTop = false;
		int feetX = posX / 24;
		int feetTileY = (bounds[3] + 1) / 24;
		// noTop needs both tiles below the feet to have a value under 10.
		if (GameCore.tileAt(feetX, feetTileY + 1) < 10) {
			feetTileY++;
			if (GameCore.tileAt(feetX, feetTileY + 1) < 10) {
				noTop = true;
			}
		}

		if (!hasFreeL) {
			// Pixels into the current tile, scaled by 256 and capped at 2048, which is 8 pixels:
			// left 50 gives 2 pixels, 512.
			accelRight = (left % 24) << 8;
			if (accelRight > 2048) {
				accelRight = 2048;
			}
		}
		if (!hasFreeR) {
			// Pixels left before the next tile edge, same scale: right 70 gives 23 - 22 = 1 pixel,
			// 256.
			accelLeft = (23 - right % 24) << 8;
			if (accelLeft > 2048) {
				accelLeft = 2048;
			}
		}

		if (!rightOk) {
			jumpSpeed = 0;
		}
		// While the player is in state 127 this is held to 768.
		if (GameCore.player.state == 127 && jumpSpeed > 768) {
			jumpSpeed = 768;
		}

		if (!noTop) {
			fallSpeed = (23 - bottom % 24) << 8;
			if (fallSpeed > 2048) {
				fallSpeed = 2048;
			}
		}

		if ((GameCore.tileAt(left / 24, bottom / 24 + 1) >= 12 || GameCore.tileAt(right / 24, bottom / 24 + 1) >= 12) && rightOk) {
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
			if (!(GameCore.entities[idx].kind2 == 56 || GameCore.entities[idx].kind2 == 74) || !GameCore.entities[idx].isVisible()) {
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
		int px = defense;
		while (true) {
			// The rise is taken at twice its size so the next steps can round to nearest, half
			// away from zero: a true rise of 1.5 gives 3, then 2; -1.5 gives -3, then -2.
			int rise = (px - defense) * 2 * GameCore.slopeNum(aimOffset) / GameCore.slopeDen(aimOffset);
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
			} else if (GameCore.tileAt(px / 24, py / 24) >= 12) {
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
		endY = projectileY - step * ((endX - defense) * GameCore.slopeNum(aimOffset) / GameCore.slopeDen(aimOffset));
	}

	static void updateProjectile() {
		if (nextTarget != null) {
			nextTarget.posX += nextTarget.velX;
			// Same doubled, rounded rise as computeLaunchPath, measured from bufPosA and bufPosB
			// with slope index bufPosC; the sign of velX gives the direction.
			int rise = (nextTarget.posX - bufPosA) * 2 * GameCore.slopeNum(bufPosC) / GameCore.slopeDen(bufPosC);
			rise *= (nextTarget.velX < 0) ? -1 : 1;
			if (rise >= 0) {
				++rise;
				rise /= 2;
			} else {
				rise = (rise - 1) / 2;
			}
			nextTarget.posY = bufPosB - rise;
			nextTarget.advanceFrame();
			// The shot ends once it is not visible or its point lies in a tile value of 12 or
			// above.
			if (!nextTarget.isVisible() || GameCore.tileAt(nextTarget.posX / 24, nextTarget.posY / 24) >= 12) {
				nextTarget = null;
			}
		}
	}

	static void drawProjectile() {
		if (nextTarget != null) {
			nextTarget.render(GameCore.cameraX, GameCore.cameraY);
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
		Actor player = (altMode ? GameCore.partner : GameCore.player);
		for (int i = 0; i < GameCore.sceneActorCount; ++i) {
			Actor portal = GameCore.sceneActors[i];
			if (portal.kind2 == 67) {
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
				Actor destination = GameCore.findActor(portal.targetId);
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

}
