/**
 * Simulates a fixed pool of 200 game units each frame: moving them, attaching them to board
 * actors, resolving matches and removing them with effects and score. Positions and velocities are
 * 16.16 fixed point. Units attached to a board (actorIndex >= 0) are placed from integer anchor
 * coordinates through initPlacement. Free units (actorIndex -1 or -2) move by velocity, bounce
 * between leftLimit and rightLimit, and find board units through a grid of 8-pixel cells in
 * findTarget, after which landOn attaches them and applies kind-specific effects. updateAll is the
 * per-frame driver: it frees units flagged F_REMOVE, refreshes grid cells, ticks every live unit
 * from a rotating start index, then recounts with countUnits; scheduleDrop sets a cooldown that
 * tick turns into dropSelf and destroy. initPool must run before loadLevel, updateAll or drawAll,
 * since it creates the units and fetches the sprite fonts they draw with.
 */
public final class Unit
{
	/* -------------------------------------------------------------------------
	 * Static Class Constants & Tables
	 * ------------------------------------------------------------------------- */
	
	// State flags
	public static final int F_EJECTING		= 0x80000;
	/**
	 * Set by setFailed; the unit falls until it reaches floorY and is then destroyed, and isAlive
	 * reports it as not alive.
	 */
	public static final int F_FAILED		= 0x2000000;	
	/**
	 * Set by launchSide and launchCenter; in tick such units reflect off the side limits and the
	 * ceiling and call fire on each bounce.
	 */
	public static final int F_CHASE			= 0x100000;
	/**
	 * While set, tick places the unit on the arc prepared by arcToCatcher or turnGhost instead of
	 * integrating its velocity.
	 */
	public static final int F_SCRIPTED		= 0x8000000;
	/**
	 * Set by enterRetreat; tick then adds the whole velocity each frame and checkExit removes the
	 * unit once it passes the exit point.
	 */
	public static final int F_FLEE			= 0x20000000;
	
	/**
	 * Held units fail isCombatUnit and draw as frame 12 or 56; pressing key 24 in updateAll clears
	 * this flag on every unit.
	 */
	public static final int F_HELD			= 1;
	/**
	 * When scheduleDrop or landOn meets this flag, the unit is queued with lastKind 57 and the
	 * flag is cleared.
	 */
	public static final int F_DEAD			= 2;
	/**
	 * scheduleDrop returns at once for a unit with this flag, so it can never be given a drop
	 * cooldown.
	 */
	public static final int F_LINKED		= 4;
	/**
	 * Selected units are drawn in the first pass of drawAll and their combat frames are offset by
	 * 62.
	 */
	public static final int F_SELECTED		= 8;
	/**
	 * Units with this flag are freed at the start of the next updateAll, so they still tick and
	 * draw for the rest of this frame.
	 */
	public static final int F_REMOVE		= 0x10000;	
	/**
	 * loadLevel sets this on every unit it places; tick calls spawnOnPath only while it is clear.
	 */
	public static final int F_DYING			= 0x400000;
	/**
	 * Toggled for all board units by setMarked; while actionTimer is below 5, marked units draw as
	 * frame 57.
	 */
	public static final int F_MARKED		= 0x800000;
	/**
	 * clearLockFlags clears this on every live unit, and awardPoints drops every unit still
	 * carrying it.
	 */
	public static final int F_COLLECTING	= 0x8000;
	/**
	 * Set on a unit's first side bounce so that Game.wallBounces counts each unit at most once.
	 */
	public static final int F_INVALID		= 0x1000000;
	/**
	 * scheduleDrop leaves units with this flag alone while Game.phase is 1.
	 */
	public static final int F_HEMMED		= 0x4000;
	/**
	 * Set whenever a unit changes and cleared at the end of drawSelf.
	 */
	public static final int F_DIRTY			= 0x20000;
	/**
	 * updateAll copies the tile position into lastTileX/lastTileY and refreshes the grid cell of
	 * every unit with this flag, then clears it.
	 */
	public static final int F_ACTED			= 0x40000;
	/**
	 * Set by awardPoints on units it drops; destroy then plays sound 24 for them.
	 */
	public static final int F_END_QUEUED	= 0x4000000;
	/**
	 * Flipped by toggleHold; held units with it draw as frame 12 instead of 56, and
	 * queueActionFlag compares it across held units.
	 */
	public static final int F_PAUSED		= 0x40000000;
	/**
	 * While set, tick does not call spawnOnPath for the unit.
	 */
	public static final int F_EFFECT		= 0x10000000;
		
	// Item metadata flags
	public static final int F_ITEM_POWER	= 0x20;
	/**
	 * These three item bits map to Game.itemsCollected slots 0, 1 and 2: loadLevel clears a slot
	 * when a loaded unit carries its bit, and landOn sets it when a neighbour of the landing unit
	 * carries it.
	 */
	public static final int F_ITEM_DIGITAL	= 0x40;
	public static final int F_ITEM_COMBO	= 0x80;
	
	/**
	 * For each direction 0..5, five (dx, dy) anchor offsets stored as flat pairs; recolorNeighbors
	 * reads pair t at [t << 1] and [(t << 1) + 1].
	 */
	private static final int[][] NEIGHBOR_OFFSETS = {
		{1,0, 1,-1, 2,-1, 2,0, 2,-2},	// Dir 0
		{0,-1, 1,-1, 1,-2, 0,-2, 2,-2}, // Dir 1
		{-1,0, 0,-1, -1,-1, -2,0, 0,-2},// Dir 2
		{-1,0, -1,1, -2,1, -2,0, -2,2}, // Dir 3
		{-1,1, 0,1, -1,2, -2,2, 0,2},	// Dir 4
		{0,1, 1,0, 1,1, 0,2, 2,0}		// Dir 5
	};
	
	/**
	 * Set by destroy when a kind 53 unit is destroyed with a visible style on levelType 9.
	 */
	static boolean				specialTriggered	= false;
	/**
	 * Rebuilt by loadLevel as a bitmask of the combat kinds (below 7) among the units it loads.
	 */
	static int					kindMask;
	
	/**
	 * Incremented on every side bounce in tick; awardPoints sets Game.bounceBonus once it reaches
	 * 2.
	 */
	static int					bounceCount;
	/**
	 * Cleared at the start of countUnits and set by isAlive the first time it sees a unit with
	 * F_FAILED.
	 */
	static boolean				stuckFlag;
	
	/**
	 * Base and per-100-pixel rate of the bounty delay computed in killGhost.
	 */
	private static int			bountyDelayBase	= 1650;
	/**
	 * Reset each frame by updateAll; tick sets it after adding one alert for a board of type 13,
	 * 19 or 20.
	 */
	private static boolean		alertAdded		= false;
	private static int			bountyDelayRate	= 57;
	
	/* -------------------------------------------------------------------------
	 * Math Utilities
	 * ------------------------------------------------------------------------- */
	
	public static final int pointDistance(int x1, int y1, int x2, int y2)
	{
		// Manhattan distance |dx| + |dy|; for example (0,0) to (3,-4) gives 7.
		int dx = x2 - x1;
		int dy = y2 - y1;
		return (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
	}
	
	/**
	 * Manhattan distance between two units' 16.16 positions, so the result is also 16.16; the
	 * 1572864 limit in resolveMatch is therefore 24 pixels.
	 */
	public static final int manhattanDist(Unit u1, Unit u2)
	{
		int dx = u2.posX - u1.posX;
		int dy = u2.posY - u1.posY;
		return (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
	}
	
	/**
	 * True when the tile position lies inside the rectangle grown by 6 pixels on every side, edges
	 * included.
	 */
	final boolean inRect(int rx, int ry, int rw, int rh)
	{
		if (tileX >= rx - 6 && tileX <= rx + rw + 6 &&
			tileY >= ry - 6 && tileY <= ry + rh + 6) return true;
		return false;
	}
	
	/* -------------------------------------------------------------------------
	 * Spatial Grid System
	 * ------------------------------------------------------------------------- */
	// 8x8 pixel grid buckets used to find nearby units.
	private static int gridCols, gridRows;
	/**
	 * Each cell holds at most one unit; a later write to the same cell replaces the earlier unit.
	 */
	private static Unit[][] grid;
	/**
	 * Scratch list filled by buildNearby; its 25 entries fit the 5 by 5 window that findTarget
	 * asks for.
	 */
	private static Unit[] nearby;
	private static int nearbyCount;
	/**
	 * Board unit found by the last successful findTarget, read by tick and landOn.
	 */
	public static Unit target;
	/**
	 * Side 0..5 of target on which contact was found; landOn uses it to pick the attach slot and
	 * the sideOffset of the new anchor.
	 */
	private static int targetSide;
	/**
	 * 16.16 contact point from findTarget; tick snaps the unit there before deflecting it.
	 */
	private static int hitX, hitY;
	/**
	 * Counts the effects created by destroy; reset by initPool and freePool.
	 */
	public static int effectCount;
	/**
	 * Cleared by landOn and set whenever scheduleDrop reaches a unit, so after landOn it tells
	 * whether any drop was scheduled; that choice drives successStreak and failStreak.
	 */
	public static boolean actionPossible;
	

	/**
	 * Per-frame update of one unit, called only from updateAll. A moving unit (actorIndex -1)
	 * either follows its scripted arc or advances in sub-steps, bouncing and testing for contact
	 * with board units; other units are snapped to their anchor or fall, flee or drift by
	 * velocity. Every unit then runs its cooldown, which removes it when it reaches zero, and its
	 * actionTimer countdown.
	 */
	private void tick()
	{
		// Saved before anything below can change actorIndex, so dropSelf still releases the board
		// the unit started the frame on.
		lastActorIndex = actorIndex;
		
		// The fade timer only runs while an animated overlay is attached.
		if (overlay != null && overlay.anim != null) fadeTimer -= Game.frameTime;
		
		// Free units leaving the screen are removed.
		if ((actorIndex == -2 || actorIndex == -1) && 
			(flags & Unit.F_FLEE) == 0 && (flags & Unit.F_SCRIPTED) == 0 && 
			(tileX < -12 || tileX > Game.screenWidth + 12 || tileY < -12 || tileY > Game.screenHeight + 12)) 
		{
			// Only free units that are neither fleeing nor scripted leave this way.
			flags |= Unit.F_REMOVE;
			
			// A lost moving unit (kind 28 excepted) either fires event 11 once the exit is reached
			// or counts as missed and requests a respawn.
			if (actorIndex == -1 && kind != 28) 
			{
				if (Game.exitReached) Game.triggerEvent(11);
				else 
				{
					spawnCount++;
					spawnPending = true;
					Game.missedCount++;
					Game.updateMissed();
				}
			}
		}

		// Moving unit that has not yet attached to a board.
		if (actorIndex == -1)
		{
			// On levelType above 17, moving kinds 46..50 and 86 are frozen and skip the rest of
			// tick.
			if ((this.kind >= 46 && this.kind <= 50 || 
				this.kind == 86) && Game.levelType > 17) return;
			
			flags |= Unit.F_DIRTY;
			flags |= Unit.F_ACTED;
			lastSelectedKind = this.kind;

			// Free flight: velocity integrated in sub-steps, with contact tests after each one.
			if ((flags & Unit.F_SCRIPTED) == 0)
			{
				// Gravity while ejecting: with frameTime 50, 204 * 50 / 1000 = 10, so velY grows
				// by 10 << 16.
				if ((flags & Unit.F_EJECTING) != 0) velY += 204 * Game.frameTime / 1000 << 16;
	
				// One sub-step per 4 ms-equivalent of travel: frameTime 40 gives 12000 / 1000 / 4
				// = 3 steps; frames shorter than 14 ms give 0 and are clamped to 1.
				int steps = 300 * Game.frameTime / 1000 / 4;
				if (steps < 1) steps = 1;
	
				// Move in sub-steps.
				int moveX = velX / 1000 * Game.frameTime;
				// Dividing by 1000 first keeps velY * frameTime inside int range, at the cost of
				// the velocity's lowest three decimal digits.
				int moveY = velY / 1000 * Game.frameTime;
				// Per-step share of the frame's movement; the remainder of moveX / steps is
				// dropped.
				int stepX = moveX / steps;
				int stepY = moveY / steps;
	
				// A chasing combat unit whose overlay animation has finished turns into a ghost
				// and ends its tick here.
				if ((flags & Unit.F_CHASE) != 0 && isCombatUnit() && overlay != null && overlay.anim.isFinished())
				{
					Effect.releaseEffect(overlay);
					overlay = null; turnGhost();
					return;
				}
				
				// Each pass moves one sub-step, then handles bounces, contacts and per-step game
				// hooks.
				for (int t = 0; t < steps; t++)
				{
					posX += stepX; posY += stepY;
					boolean hit = false;
					boolean edgeHit = false;
	
					// Reflects the overshoot about the limit: with leftLimit at 10 px and posX at
					// 8 px, posX becomes 12 px and every velocity term flips sign.
					if (posX < leftLimit && !hostileNear())
					{
						posX += 2 * (leftLimit - posX);
						stepX = -stepX; moveX = -moveX; velX = -velX;
						updateFacing();
						fleeing = true; hit = true;
						// Chasing units fire on each wall bounce.
						if ((flags & Unit.F_CHASE) != 0) fire();
					}
					else if (posX > rightLimit && !hostileNear())
					{
						posX -= 2 * (posX - rightLimit);
						stepX = -stepX; moveX = -moveX; velX = -velX;
						updateFacing();
						fleeing = true; hit = true;
						if ((flags & Unit.F_CHASE) != 0) fire();
					}
					else if ((flags & Unit.F_CHASE) != 0 && !hostileNear())
					{
						// Ceiling is 6 pixels below a table value; only chasing units test it.
						int ceiling = Game.tableValue(3, 7, 3) + 6;
	
						// Mirrors the overshoot below the ceiling the same way the side walls do.
						if (posY < ceiling << 16)
						{
							posY += 2 * ((ceiling << 16) - posY);
							stepY = -stepY; velY = -velY;
							updateFacing(); fire();
							edgeHit = true;
						}
						else if (posY >= Game.floorY + 36 << 16 && overlay != null && overlay.anim != null)
						{
							// Kinds 46..50 and 86 already flagged for removal are not dropped
							// again.
							if (!(kind >= 46 && kind <= 50 || kind == 86) || (flags & Unit.F_REMOVE) == 0)
								scheduleDrop(this, 0, true);
	
							edgeHit = true;
						}
					}
	
					// Only side-wall hits count toward bounceCount and the once-per-unit wall
					// bounce statistic.
					if (hit)
					{
						bounceCount++;
						if ((flags & Unit.F_INVALID) == 0)
						{
							Game.wallBounces++;
							flags |= Unit.F_INVALID;
						}
					}
	
					if (hit || edgeHit)
					{
						// Outside modes 2 and 3, a bounce by a non-chasing unit leaves a path
						// marker at the wall or floor it hit.
						if (Game.mode != 2 && Game.mode != 3 && (flags & Unit.F_CHASE) == 0)
						{
							int markX;
							int markY;
	
							if (hit)
							{
								// The marker sits at the wall the unit has just left, which velX
								// now points away from.
								markX = velX < 0 ? Game.screenWidth - boundsRight : boundsLeft;
								markY = tileY;
								Game.angleOf(velY, -moveX);
							}
							else
							{
								markX = tileX;
								markY = velY < 0 ? Game.floorY : Game.topY;
								Game.angleOf(velY, -moveX);
							}
	
							Effect.createAnimated(Unit.pathSprite, 0, markX, markY, 0, 0, 10, 1);
						}
					}
	
					// Contact tests run only below the top edge of the screen.
					if (posY > 0)
					{
						boolean found = Unit.findTarget(posX, posY, stepX, stepY);
	
						// Clearing lastTarget once contact is lost lets the same unit deflect this
						// one again on a later approach.
						if (!found) lastTarget = null;
	
						if (found)
						{
							// Kind 28 glances off held units and drops the units it hits that are
							// not held.
							if (this.kind == 28)
							{
								if ((Unit.target.flags & Unit.F_HELD) != 0)
								{
									if (Unit.target != lastTarget)
									{
										// Deflection: snap to the traced contact point, then
										// reflect the heading about the direction to the target.
										posX = hitX; posY = hitY;
										int toTarget = Game.gridIndex(Unit.target.posX - posX >> 16, 
											Unit.target.posY - posY >> 16);
										int heading = Game.gridIndex(velX >> 16, velY >> 16);
										
										int corner = Game.cornerIndex(heading, toTarget);
										// The new heading mirrors the old one about the corner
										// between heading and target direction, measured in Game's
										// angle steps.
										int angle = heading + Game.angleBase - (corner << 1);
										
										// Rebuilds the 16.16 velocity from the table value for the
										// new angle scaled by speedScale.
										velX = Game.gridVal(angle) * Game.speedScale << 8;
										velY = Game.gridVal(Game.angleSum - angle) * Game.speedScale << 8;
	
										// Sub-steps for the rest of this frame follow the new
										// velocity.
										moveX = velX / 1000 * Game.frameTime;
										int newMoveY = velY / 1000 * Game.frameTime;
										stepX = moveX / steps; stepY = newMoveY / steps;
										updateFacing();
									}
								}
								else scheduleDrop(Unit.target, 0, false);
	
								lastTarget = Unit.target;
							}
							else if (Unit.target.kind == 52)
							{
								// In combat mode the target takes this unit's kind into its queue;
								// otherwise the target finishes its action, and either way this
								// unit drops.
								if (Game.isCombatMode())
								{
									setKindQueue(Unit.target, this.kind);
									scheduleDrop(this, 0, true);
								}
								else
								{
									finishAction(Unit.target);
									scheduleDrop(this, 2, false);
								}
							}
							else if (Unit.target.kind == 44) Unit.target.release();
							else if (Unit.target.kind == 83)
							{
								// Kind 83 targets are destroyed with style 14 and score a hit,
								// while this unit drops after 2 ticks.
								scheduleDrop(this, 2, false); Game.addPoints(Game.scoreHit, 0);
								Game.spawnEffect(Unit.target.posX, Unit.target.posY, 33);
								destroy(Unit.target, 14);
							}
							else if (Unit.target.kind == 43)
							{
								// Kind 43 deflects like kind 28 but first lets Game adjust both
								// indices, and only once per target.
								if (Unit.target != lastTarget)
								{
									posX = hitX; posY = hitY;
									int toTarget = Game.gridIndex(Unit.target.posX - posX >> 16, 
										Unit.target.posY - posY >> 16);
									int heading = Game.gridIndex(velX >> 16, velY >> 16);
	
									int adjust = Game.adjustIndex(toTarget, heading);
	
									if (adjust != 0) { toTarget += adjust; heading += Game.adjustOther(heading); }
	
									int corner = Game.cornerIndex(heading, toTarget);
									int angle = heading + Game.angleBase - (corner << 1);
	
									velX = Game.gridVal(angle) * Game.speedScale << 8;
									velY = Game.gridVal(Game.angleSum - angle) * Game.speedScale << 8;
	
									moveX = velX / 1000 * Game.frameTime;
									int newMoveY = velY / 1000 * Game.frameTime;
									stepX = moveX / steps; stepY = newMoveY / steps;
									updateFacing();
	
									lastTarget = Unit.target;
								}
							}
							else
							{
								// Any other target: attach through landOn, which ends this unit's
								// flight, so the rest of tick is skipped.
								forcedRetreat = true;
								landOn(Unit.target, Unit.target.actorIndex, 0, 0);
								lastTarget = Unit.target;
								return;
							}
	
							lastTarget = Unit.target;
						}
						else if (Game.isBlocked(posX, posY))
						{
							// A blocked cell drops the unit (kind 28 excepted) and marks it so
							// destroy shows no score countdown.
							if (this.kind != 28)
							{
								scheduleDrop(this, 0, true);
								statusFlags |= 0x8000;
							}
	
							Game.hitUnit(Game.pendX, Game.pendY, this.kind);
						}
					}
	
					// Tile coordinates must be refreshed first, since move, bounceOffCatcher and
					// checkCatch all read tileX/tileY.
					updatePos(); move(); bounceOffCatcher(this); checkCatch(this);
	
					// In playMode 3 the unit is handed to Game.removeUnit on every sub-step.
					if (Game.playMode == 3) Game.removeUnit(this);
					else if (actorIndex > -1 && Game.actors[actorIndex].type == 25 && Game.isLimit(this))
					{
						// Reaching the limit on a type 25 board removes the unit at once and
						// switches to mode 28.
						flags |= Unit.F_REMOVE; velX = 0; velY = 0;
						destroy(this, 0);
						Game.setMode(28);
					}
	
					Game.dispatchUnit(this);
	
					// Game hooks 0..4 run for every sub-step.
					for (int slot = 0; slot < 5; slot++) Game.applyUnit(this, slot);
	
					// subMode 3 removes the unit; subMode 4 runs a second set of hooks.
					switch (Game.subMode)
					{
						case 3:
							Game.removeUnit(this);
							break;
						case 4:
							for (int slot = 0; slot < 5; slot++) Game.applyUnitAlt(this, slot);
							break;
						default:
							break;
					}
	
					// Floor checks apply only above pixel row 190.
					if (posY >> 16 < 190) Game.checkFloor(this);
					// Once the unit is attached or has a pending drop, its remaining sub-steps are
					// skipped.
					if (actorIndex != -1 || cooldown >= 0) break;
				}
	
				// Records which side the unit was moving toward when last below topY: 0 for
				// rightward, 3 otherwise.
				if (tileY > Game.topY) exitSide = velX > 0 ? 0 : 3;
			}
			else
			{
				// Scripted arc: x advances by velX pixels per frame away from goalX, and y comes
				// from Game.arcHeight.
				int r;
	
				// Follow the scripted arc.
				if (direction == 5)
				{
					// Moving right: with posX at 100 px, goalX 90 and velX 2 px, r = 12 and posX
					// becomes 102 px.
					r = (posX >> 16) - goalX + (velX >> 16);
					posX = goalX + r << 16;
				}
				else
				{
					r = goalX - (posX >> 16) + (velX >> 16);
					posX = goalX - r << 16;
				}
	
				// Height is sampled at three quarters of the horizontal distance travelled.
				int height = Game.arcHeight(moveRange, goalY, r * 3 / 4);
				posY = goalBaseY - height << 16;
				updatePos(); move(); bounceOffCatcher(this); checkCatch(this);
	
				// Ghost kinds that sink 24 pixels below floorY are dropped.
				if ((kind >= 46 && kind <= 50 || kind == 86) && tileY >= Game.floorY + 24) 
					scheduleDrop(this, 0, true);
			}
		}
		else
		{
			// Units already flagged for removal do nothing more this frame.
			if ((flags & Unit.F_REMOVE) != 0) return;
	
			// Board units are re-placed from their anchor every frame, so board movement carries
			// them along.
			if (actorIndex >= 0) resetToAnchor();
			else // Units not on a board.
			{
				// Units at actorIndex -2 drift by velocity scaled to the frame time.
				posX += velX / 1000 * Game.frameTime;
				posY += velY / 1000 * Game.frameTime;
	
				if ((flags & Unit.F_EJECTING) != 0)
				{
					velY += 204 * Game.frameTime / 1000 << 16;
				}
				else if ((flags & Unit.F_FAILED) != 0)
				{
					// While the mode captured by setFailed is no longer current, the unit sinks
					// 17600 * frameTime per frame; 20 ms adds 352000, about 5.4 pixels.
					if (Game.curMode != Game.prevMode)
					{
						posY += 17600 * Game.frameTime;
						recoverTimer -= Game.frameTime;
	
						// On levelType 9 or in bonus mode the recover timer restarts at 150 once
						// it runs out.
						if (recoverTimer < 0 && (Game.levelType == 9 || Game.bonusMode)) recoverTimer = 150;
					}
	
					// Reaching the floor destroys a failed unit with style 2, which plays a sound
					// instead of showing an effect.
					if (posY >= Game.floorY << 16)
					{
						destroy(this, 2);
						flags |= Unit.F_REMOVE;
					}
				}
				else if ((flags & Unit.F_FLEE) != 0)
				{
					// This branch adds the whole velocity each frame without frame-time scaling.
					posX += velX; posY += velY;
					updatePos(); checkExit();
				}
			}
	
			updatePos();
	
			// A ghost kind with status bit 2 whose overlay has finished starts its retreat.
			if ((kind >= 46 && kind <= 50 || kind == 86) && overlay != null && overlay.anim.isFinished() &&
				(statusFlags & 2) != 0)
			{
				Effect.releaseEffect(overlay);
				overlay = null;
				enterRetreat();
			}
	
			if (posY >> 16 < 190) Game.checkFloor(this);
			Game.placeObject(this);
	
			// A board unit on a type 25 board that is near its target or unsupported is passed to
			// spawnOnPath, unless it is dying or carries F_EFFECT.
			if ((flags & Unit.F_DYING) == 0 && actorIndex >= 0 && Game.actors[actorIndex].type == 25 &&
				(Game.isNear(this) || !Game.isSupported(this)) && (flags & Unit.F_EFFECT) == 0)
				Game.spawnOnPath(Game.actors[actorIndex].pathIndex, this);
	
			// The warning starts when a board unit comes within 15 pixels of floorY, except on
			// type 24 boards or during the landing pause.
			if (!Game.paused && actorIndex >= 0 && Game.actors[actorIndex].type != 24 && pauseTimer <= 0 &&
				tileY > Game.floorY - 15 && Game.warnTimer <= 0) Game.warnTimer = 10000;
	
			// A board unit below floorY tries to use the selected item; if none is used, mode 51
			// is entered.
			if (!Game.paused && actorIndex >= 0 && Game.actors[actorIndex].type != 24 && pauseTimer <= 0 &&
				tileY > Game.floorY)
			{
				if (Game.playMode != 2)
				{
					boolean placed = useItem();
	
					// On stage 15 of chapters 4 and 6, once unlocked, the unit counts as placed
					// even without an item.
					if (Game.chapter == 4 && Game.stage == 15 && Game.stageUnlocked ||
						Game.chapter == 6 && Game.stage == 15 && Game.stageUnlocked) placed = true;
	
					if (!placed)
					{
						// The use count of the selected item is kept before switching to mode 51.
						if (Game.selectedItem >= 0) Game.lastItemUses = Game.itemUses[Game.selectedItem];
						Game.setMode(51);
					}
					else
					{
						int type = Game.actors[actorIndex].type;
	
						// alertAdded is reset each frame by updateAll, so at most one such alert is
						// added per frame.
						if ((type == 13 || type == 19 || type == 20) && !alertAdded)
						{
							Game.addAlert(actorIndex, 0, 0, 0, -6553600);
							alertAdded = true;
						}
					}
				}
				else Game.resetPoint();
			}
	
			// Mark as moved when the tile position changed.
			int dx = lastTileX - tileX;
			// lastTileX/lastTileY hold the position updateAll recorded at the start of the frame.
			int dy = lastTileY - tileY;
	
			if (dx != 0 || dy != 0)
			{
				// rotateIndex also shifts where the next frame's tick loop starts.
				Unit.moveCounter++; Unit.rotateIndex++;
				flags |= Unit.F_DIRTY; flags |= Unit.F_ACTED;
			}
		}
	
		// A finished overlay is released so the plain sprite is drawn again.
		if (overlay != null && overlay.anim.isFinished())
		{
			Effect.releaseEffect(overlay);
			overlay = null;
		}
	
		// A positive cooldown counts down in milliseconds and clamps at 0; the removal itself
		// happens on the following frame, when it is seen as exactly 0.
		if (cooldown > 0)
		{
			cooldown -= Game.frameTime;
			if (cooldown < 0) cooldown = 0;
		}
		else if (cooldown == 0)
		{
			// Cleared only for held board units, which keep their place and get cooldown -1.
			boolean finished = true;
	
			switch (kind)
			{
				// Kind 7 collects every non-held neighbour.
				case 7:
					collectNearbyAll();
					break;
				case 8:
				case 9:
					{
						// Without a board the bonus stays 300.
						int bonus = 300;
	
						if (actorIndex >= 0)
						{
							// Kind 9 walks sides 3 then 0, kind 8 sides 5 then 2.
							int side = kind == 9 ? 3 : 5;
							int chain = 1;
							int longest = 0;

							for (int t = 0; t < 2; t++)
							{
								// Follows each chain of neighbours on one side until it ends or
								// reaches a held unit.
								for (Unit u = followers[side]; u != null && (u.flags & F_HELD) == 0; u = u.followers[side])
								{
									// prevX/prevY become this neighbour's offset from the popping
									// unit.
									u.prevX = u.posX - posX;
									u.prevY = u.posY - posY;
									Game.addPoints(Game.scorePop, 0); u.statusFlags |= 0x1000;
									// Each further link waits longer: chain 1 gives 62 ms, chain 2
									// gives 125 ms.
									scheduleDrop(u, chain, true); chain++;
								}

								// chain is one past the chain length, so three neighbours give 4
								// and a bonus of 300 + 4 * 50 = 500.
								if (chain > longest) longest = chain;
								side = kind == 9 ? 0 : 2;
								chain = 1;
							}

							bonus = 300 + longest * 50;
						}
	
						Game.clearUnit(this);
						destroy(this, 0);
						Game.addScore(bonus);
						Game.collectedTotal++;
	
						if (Game.phase == 2) Game.setMode(98);
						break;
					}
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					// Kinds 21..27 recolor the neighbours that face the direction stored in
					// prevX/prevY before vanishing.
					if (actorIndex >= 0) recolorNeighbors(prevX >> 16, prevY >> 16);
					Game.clearUnit(this); destroy(this, 3);
					break;
				default:
					// Held board units are not removed; cooldown -1 cancels the pending drop.
					if ((flags & Unit.F_HELD) != 0 && actorIndex >= 0 && Game.playMode != 3)
					{
						finished = false;
						break;
					}
	
					// A selected unit also clears its board neighbours from their board.
					if ((flags & Unit.F_SELECTED) != 0)
					{
						for (int t = 0; t < 6; t++)
						{
							Unit u = followers[t];
							if (u != null && u.actorIndex >= 0) Game.clearUnit(u);
						}
					}
					Game.clearUnit(this);
					destroy(this, 3);
					break;
			}
	
			// Removal completes through dropSelf, which also releases the board the unit started
			// the frame on.
			if (finished) dropSelf();
			else cooldown = -1;
		}
	
		// queueAction starts this at 9: actionDelay counts frames first, then actionTimer drops by
		// one per frame.
		if (actionTimer > 0)
		{
			if (actionDelay-- <= 0) { actionTimer--; flags |= Unit.F_ACTED; }
	
			// While counting, Game.actionPending is set again each frame and the rest of tick is
			// skipped.
			if (actionTimer > 0) { Game.actionPending = true; return; }
	
			// When the countdown ends with a pending removal, the match is resolved once unless
			// the unit is detached.
			if (pendingRemoval)
			{
				if (actorIndex != -2) resolveMatch(0);
				pendingRemoval = false; return;
			}
	
			// Otherwise the overlay matching the unit's kind is rebuilt.
			spawnFor(this);
		}
	}

	
	/* -------------------------------------------------------------------------
	 * Instance Fields
	 * ------------------------------------------------------------------------- */
	
	private short		spriteId;

	/**
	 * 16.16 fixed-point screen position; tileX = posX >> 16.
	 */
	int					posX, posY;
	/**
	 * 16.16 velocity; most branches of tick scale it by frameTime / 1000, while the F_FLEE branch
	 * adds it whole each frame.
	 */
	int					velX, velY;
	private int			direction;				// Facing side, 0..5.
	
	/**
	 * Holds the landing velocity in landOn, or a unit's offset from a popping unit in tick;
	 * recolorNeighbors reads it in whole pixels.
	 */
	int					prevX, prevY;
	/**
	 * Whole-pixel copy of posX/posY, refreshed by updatePos.
	 */
	int					tileX, tileY;
	
	/**
	 * Tile position at the start of the frame, used to detect movement in tick.
	 */
	private int			lastTileX, lastTileY;

	/**
	 * Wobble direction in 1024 steps per turn, set by initMotion and read by drawSelf.
	 */
	private int			wanderAngle;
	/**
	 * Wobble amplitude in pixels.
	 */
	private int			wanderSpeed;
	/**
	 * Frames of wobble left and the total it started from; drawSelf decrements wanderLeft.
	 */
	private int			wanderLeft, wanderTotal;

	/**
	 * Grid cell this unit occupies, or -1 when it is not in the grid.
	 */
	private int			gridCellX, gridCellY;

	/**
	 * Values below 7 are combat kinds: isCombatUnit tests for them, and they index kindCounts and
	 * occupiedKinds.
	 */
	int					kind;

	/**
	 * Frame drawn last; queueAction copies it into restoreKind.
	 */
	int					lastKind;

	/**
	 * Index into Game.actors when attached, -1 while in free flight, -2 when detached.
	 */
	int					actorIndex;
	private int			lastActorIndex;
	
	/**
	 * Integer board coordinates that initPlacement converts into screen positions.
	 */
	int					anchorX, anchorY;
	/**
	 * -1 means no drop is pending; 0 or more is the time left before tick removes the unit.
	 */
	int					cooldown;
	int					flags;
	
	/**
	 * Bits read elsewhere: 0x8000 hides the hit countdown in destroy, 0x1000 and 0x800 choose
	 * score countdowns, 0x2000, 0x80 and 8 shake the sprite, and 2 lets a ghost kind retreat.
	 */
	int					statusFlags;
	/**
	 * Extra delay added when awardPoints drops this unit.
	 */
	int					delayTicks;
	
	/**
	 * Frame shown while actionTimer is 5 or more.
	 */
	private int			restoreKind;
	/**
	 * actionTimer counts down from 9 after actionDelay frames have passed; see the end of tick.
	 */
	private int			actionTimer, actionDelay;
	/**
	 * When set, the end of the action countdown resolves a match instead of rebuilding the
	 * overlay.
	 */
	boolean				pendingRemoval;
	
	/**
	 * With Game.showMarks, values 1..1999 draw frame 300 and values above 2000 draw frame 301.
	 */
	int					hitFlash;
	
	/**
	 * queueAction, initMotion and scheduleDrop walk leaders up to the root unit and act on it.
	 */
	Unit				leader;
	
	/**
	 * Six neighbour slots indexed by side; detachAll clears both this slot and the neighbour's
	 * opposite slot.
	 */
	Unit[]				followers;
	
	/**
	 * Arc parameters for scripted flight, set by arcToCatcher and turnGhost.
	 */
	private int			goalY, moveRange;
	private int			goalX, goalBaseY;
	
	/**
	 * Number of fire calls that still slow the unit and may start a burst.
	 */
	private int			burstTicks;
	
	/**
	 * Set or stepped by setKindQueue.
	 */
	byte				queueIndex;
	
	/**
	 * Animated effect shown instead of the sprite; drawSelf skips units that have one.
	 */
	Effect				overlay;
	private int			fadeTimer;
	private int			recoverTimer;
	/**
	 * Low byte holds cargo A and bits 16..23 hold cargo B; see getCargoA and getCargoB.
	 */
	private int			cargoBits;
	
	
	// Units of kind 51 whose drawing is deferred.
	static Unit[]		deferredDraw;
	/**
	 * drawSelf appends kind 51 units here instead of drawing them while deferDraw is set; 20
	 * slots.
	 */
	static int			deferredCount;
	static boolean		deferDraw;
	
	// Result of initPlacement.
	static int			screenX, screenY;

	/**
	 * Fonts 28, 42 and 43, fetched by initPool and cleared by freePool.
	 */
	private static Font	unitSprite, pathSprite;
	public static Font	selectSprite;
	/**
	 * Per-kind count of live combat units, rebuilt by countUnits.
	 */
	static int[]		kindCounts;
	/**
	 * idleUnits counts live units for which canSteer holds, excluding removed units and kind 39.
	 */
	public static int	occupiedKinds,						// Bitmask of active unit types on field.
						idleUnits;
	
	/**
	 * anyFlying is recomputed by countUnits: true while a free unit other than a ghost kind
	 * exists.
	 */
	public static boolean anyFlying, alertActive;
	/**
	 * Set by side bounces and cleared by countUnits once no free unit is left; resolveMatch adds a
	 * nudge alert only while it is set.
	 */
	private static boolean fleeing;
	/**
	 * Set when a unit leaves unseen and cleared by obtain.
	 */
	public static boolean spawnPending;
	
	/**
	 * exitSide is 0 or 3 depending on the last horizontal direction of a moving unit.
	 */
	public static int	spawnCount, lastSelectedKind, exitSide;
	/**
	 * Board unit the moving unit touched on its last contact, used so a deflection happens once
	 * per touch.
	 */
	private static Unit lastTarget;
	/**
	 * Consecutive landings with and without a scheduled drop; each resets the other.
	 */
	public static int	successStreak, failStreak;
	/**
	 * Number of board or detached units with a pending drop, counted by countUnits; its fall from
	 * positive to zero switches to mode 31.
	 */
	private static int	prevAlive;
	
	/**
	 * Set when a moving unit lands; reset at the start of each updateAll.
	 */
	public static boolean forcedRetreat;
	public static int	lostUnits;
	/**
	 * moveCounter counts units whose tile moved this frame; rotateIndex is the start of the tick
	 * loop.
	 */
	private static int	moveCounter, rotateIndex,
						boundsLeft, boundsRight;
	/**
	 * Inner wall positions in 16.16, set by updateBounds.
	 */
	public static int	leftLimit, rightLimit;
	/**
	 * Set to 500 or 1250 by landOn and reduced by frameTime each updateAll; floor checks in tick
	 * wait until it is 0 or less.
	 */
	private static int	pauseTimer;
	// Counts of board units by height band.
	private static int	lowCount, midLowCount, midHighCount, highCount;
	/**
	 * Board units whose bottom is past Game.dangerLine.
	 */
	public static int	nearLimitCount;

	/**
	 * allStill is false when any board unit sits at a non-zero anchorY; needsRebuild asks
	 * updateAll to rebuild the grid.
	 */
	public static boolean allStill, needsRebuild;
	/**
	 * minBottom is the smallest tileY of board units; tickIndex cycles 0..4.
	 */
	private static int	minBottom, tickIndex;
	

	public static int	deathCount, killCount;
	/**
	 * Anchor offset per side, used to find the neighbour slot on each side.
	 */
	public static byte[] sideOffsetX, sideOffsetY;
	public static byte[][] sideTable;

	/**
	 * slotDirs[t] is the side that points back at this unit from its neighbour on side t.
	 */
	public static byte[] slotDirs;
	
	/**
	 * Indexed by spriteId and never reordered; freeUnit finds a unit through it.
	 */
	private static Unit[] unitPool;
	/**
	 * The first liveCount entries are live; freeUnit swaps a freed unit to the end of that range.
	 */
	static Unit[]		liveUnits, reserveUnits;
	public static int	liveCount;
	/**
	 * Per-unit tables of 200 entries, one per pool slot.
	 */
	static short[]		triggerSlots, unitRadii;
	static int[]		unitTimers;
	static short[]		unitSizes, unitWeights;
	static Effect[]		effectSlots;
	
	public static int	spawnTotal, spawnWave, launchIndex;
	
	
	/**
	 * Sizes the 8-pixel grid from the screen and allocates the pool arrays; the units themselves
	 * are created later by initPool.
	 */
	static
	{
		int[] angleSteps = {145, 178, 113, 209, 81, 242, 51, 273};
		int[] paletteIds = {80, 160, 240};

		deferredDraw = new Unit[20];
		deferredCount = 0;
		deferDraw = true;
		kindCounts = new int[7];

		sideTable = new byte[][]{	
			{-1, 3, 4},
			{2, -1, 5},
			{1, 0, -1}
		};

		// One cell per 8 pixels plus one for the remainder; a 240-pixel width gives 31 columns.
		gridCols = (Game.screenWidth >> 3) + 1;
		gridRows = (Game.fieldHeight >> 3) + 1;
		grid = new Unit[gridCols][gridRows];
		nearby = new Unit[25];

		// Initialize the static pool of units.
		unitPool = new Unit[200];
		liveUnits = new Unit[200];
		reserveUnits = new Unit[200];
		triggerSlots = new short[200];
		unitRadii = new short[200];
		unitTimers = new int[200];
		unitSizes = new short[200];
		unitWeights = new short[200];
		effectSlots = new Effect[200];
	}
	
	
	/**
	 * Builds an empty unit whose spriteId is its index in unitPool.
	 */
	private Unit(short spriteId)
	{
		this.spriteId = spriteId;
		followers = new Unit[6];
		gridCellX = -1; gridCellY = -1;
		reset();
	}
	
	/**
	 * Returns the unit to its pooled state: hidden, unattached, with no drop pending.
	 */
	private void reset()
	{
		// Position is set to a large negative value to hide the sprite
		// off-screen by default until spawned or initialized.
		posX = -1000 << 16; posY = -1000 << 16;
		velX = 0; velY = 0;
		direction = -1;
		tileX = 0; tileY = 0; lastTileX = 0; lastTileY = 0;
		// Called before actorIndex is reset, but the negative position set above gives cell -1, so
		// the unit's old grid entry is cleared.
		wanderLeft = 0; updateGridCell();
		kind = 0; lastKind = 0;
		actorIndex = -1; anchorX = 0; anchorY = 0;
		cooldown = -1; actionTimer = 0;
		pendingRemoval = false; actionDelay = 0;
		hitFlash = 0; leader = null; flags = 0; statusFlags = 0;
		// F_ACTED makes the next updateAll refresh this unit's tile and grid snapshot.
		flags |= Unit.F_ACTED;

		for (int t = 0; t < 6; t++) followers[t] = null;
		
		queueIndex = 0; Effect.releaseEffect(overlay);
		overlay = null; fadeTimer = 0;
		recoverTimer = 0; cargoBits = 0;
	}


	/* -------------------------------------------------------------------------
	 * Spawning & Pooling
	 * ------------------------------------------------------------------------- */
	
	private void landOn(Unit target, int actorIndex, int actionType, int actionArg)
	{
		// Ends a free flight by attaching this unit to a board or to a neighbour on it, then
		// applies each neighbour's kind effect, scores the match and starts the landing wobble. It
		// sets mode 21 and the landing pause first.
		Game.setMode(21);
		
		// Outside combat mode every landing counts as a lost unit.
		if (!Game.isCombatMode()) lostUnits++;
		Game.pendingFlag = true; actionPossible = false;
		// Floor checks in tick wait 500 ms after a combat unit lands and 1250 ms after any other.
		pauseTimer = isCombatUnit() ? 500 : 1250;
		// The landing velocity is kept for placeActor, resolveMatch and neighbours that drop.
		prevX = velX; prevY = velY;
		
		if (actorIndex < 0) return;
		
		Actor b = Game.actors[actorIndex];
		
		if (target != null)
		{
			// Boards of type 24 throw the unit off: it becomes detached, keeps a quarter of velX,
			// falls at 48 px in 16.16 and starts ejecting.
			if (b.type == 24)
			{
				this.actorIndex = -2; velX >>= 2; velY = 3 << 20;
				flags |= Unit.F_EJECTING; return;
			}
			
			// Computes where the chosen side slot would sit on screen.
			initPlacement(Unit.target.actorIndex, 
							Unit.target.anchorX + Unit.sideOffsetX[Unit.targetSide], 
							Unit.target.anchorY + Unit.sideOffsetY[Unit.targetSide], 
							true, true);
							
			// If that slot lies beyond a wall, targetSide turns to an adjacent side, (side + 5) %
			// 6 or (side + 1) % 6 depending on whether the unit arrived below or above the target,
			// when that slot is empty.
			if (Unit.screenX < leftLimit)
			{
				if (posY >= Unit.target.posY) 
				{
					if (Unit.target.followers[(Unit.targetSide + 5) % 6] == null) 
						Unit.targetSide = (Unit.targetSide + 5) % 6;
				}
				else 
				{
					if (Unit.target.followers[(Unit.targetSide + 1) % 6] == null) 
						Unit.targetSide = (Unit.targetSide + 1) % 6;
				}
			}
			
			if (Unit.screenX > rightLimit)
			{
				if (posY >= Unit.target.posY) 
				{
					if (Unit.target.followers[(Unit.targetSide + 1) % 6] == null) 
						Unit.targetSide = (Unit.targetSide + 1) % 6;
				}
				else 
				{
					if (Unit.target.followers[(Unit.targetSide + 5) % 6] == null) 
						Unit.targetSide = (Unit.targetSide + 5) % 6;
				}
			}
			
			// With no target the unit is placed on the board at anchor (0, 0).
			Game.attach(this, target, Unit.targetSide);
		}
		else Game.placeOnActor(this, actorIndex, 0, 0);
		
		// The new anchor must be in the grid before neighbours are counted.
		updateGridCell();
		// Sum of neighbour positions, averaged below for placeActor.
		int avgX = 0, avgY = 0;
		int n = 0;
		
		for (int t = 0; t < 6; t++)
		{
			Unit u = followers[t];
			
			if (u != null)
			{
				avgX += u.posX; avgY += u.posY;
				n++;
				// Each free neighbour wobbles away from side t.
				if ((u.flags & F_HELD) == 0 && u.kind != 51) u.initMotion(t, false);
				
				if ((u.flags & Unit.F_ITEM_POWER) != 0) Game.itemsCollected[0] = true;
				if ((u.flags & Unit.F_ITEM_DIGITAL) != 0) Game.itemsCollected[1] = true;
				if ((u.flags & Unit.F_ITEM_COMBO) != 0) Game.itemsCollected[2] = true;
				// A kind 53 unit landing next to kind 7 is destroyed.
				if (u.kind == 7 && kind == 53)
					destroy(this, 3);
					
				if ((u.flags & Unit.F_DEAD) != 0)
				{
					u.lastKind = 57;
					u.queueAction(0); u.flags &= ~Unit.F_DEAD;
				}
				
				// In combat mode the landing unit and each non-combat neighbour get its kind
				// queued.
				if (Game.isCombatMode())
				{
					setKindQueue(this, this.kind);
					
					if (!u.isCombatUnit())
						setKindQueue(u, this.kind);
				}
				else if ((u.flags & Unit.F_HELD) != 0)
				{
					// Landing beside a held unit flips its pause flag and may finish the holding
					// stage.
					Unit.toggleHold(u);
					Unit.queueActionFlag((u.flags & Unit.F_PAUSED) != 0);
				}
				else if (u.kind != 7 && u.kind != 9 && u.kind != 8 && (u.kind < 21 || u.kind > 27))
				{
					// Kinds 14..20 clear every non-held unit of kind minus 14 with increasing
					// delays; kind 16 clears kind 2, for example.
					if (u.kind >= 14 && u.kind <= 20)
					{
						int chain = 0;
						int match = u.kind - 14;

						for (int h = 0; h < Unit.liveCount; h++)
						{
							Unit y = Unit.liveUnits[h];
							if (y.kind == match && (y.flags & F_HELD) == 0)
							{
								Unit.scheduleDrop(y, chain, true);
								chain++;
							}
						}

						Unit.scheduleDrop(u, 0, false);
					}
					else if (u.kind == 10)
					{
						// Only a combat unit recolours a kind 10 neighbour to its own kind.
						if (isCombatUnit())
						{
							u.kind = kind;
							
							// The neighbour keeps its F_HEMMED flag; on type 25 boards it only
							// loses F_COLLECTING, elsewhere it copies this unit's flags without
							// F_DYING and F_COLLECTING.
							if ((u.flags & Unit.F_HEMMED) != 0)
							{
								if (u.actorIndex > -1 && Game.actors[u.actorIndex].type == 25)
									u.flags &= ~Unit.F_COLLECTING;
								else u.flags = flags & ~(F_DYING | F_COLLECTING);
								
								u.flags |= Unit.F_HEMMED;
							}
							else if (u.actorIndex > -1 && Game.actors[u.actorIndex].type == 25)
								u.flags &= ~Unit.F_COLLECTING;
							else u.flags = flags & ~(F_DYING | F_COLLECTING);
							
							u.flags |= Unit.F_ACTED;
							u.queueAction(0);
							Game.playSfx(23);
						}
					}
					else if (u.kind == 42)
					{
						// Combat units release a kind 42 neighbour and drop it.
						if (isCombatUnit())
						{
							Game.releaseUnit(u);
							Unit.scheduleDrop(u, 0, true);
						}
					}
					else if (u.kind == 41)
					{
						if ((u.flags & Unit.F_HELD) == 0) Unit.scheduleDrop(u, 0, false);
					}
					else if (u.kind == 40)
					{
						if ((u.flags & F_HELD) == 0)
						{
							// Kind 40 neighbours turn into kind 55.
							u.kind = 55; Game.playSfx(27);
						}
					}
					else if (u.kind == 55)
					{
						if ((u.flags & F_HELD) == 0) Unit.scheduleDrop(u, 0, false);
					}
					else if (u.kind == 52)
					{
						// A kind 52 neighbour finishes its action and this unit drops.
						if ((u.flags & F_HELD) == 0)
						{
							finishAction(u);
							Unit.scheduleDrop(this, 0, true);
						}
					}
					else if (u.kind == 44)
					{
						u.release();
					}
				}
				else if ((u.flags & Unit.F_HELD) == 0)
				{
					// Popping neighbours of kinds 7, 8, 9 and 21..27 inherit the landing velocity.
					u.prevX = prevX;
					u.prevY = prevY;
					Unit.scheduleDrop(u, 0, false);
				}
			}
		}
		
		// With no neighbours the landing only continues on type 25 boards, where the unit's own
		// position is unused and the zero sum is placed.
		if (n == 0 && Game.actors[actorIndex].type == 25) n = 1;
		else if (n == 0) return;
				
		// The board reacts at the neighbours' average position and the landing velocity.
		Game.placeActor(actorIndex, avgX / n, avgY / n, prevX, prevY);
		
		int bonus = 0;
		
		// Type 18 boards drop the landing unit and suppress its score countdown.
		if (Game.actors[actorIndex].type == 18)
		{
			Unit.scheduleDrop(this, 0, true);
			statusFlags |= 0x8000;
		}
		else if (isCombatUnit()) { bonus = resolveMatch(prevX); Game.afterAttack(this); }
		else if (kind == 10)
		{
			// A kind 10 unit takes the kind of its nearest combat neighbour, counted in sides
			// around the ring.
			Unit best = null;
			int bestDist = 6;
			
			for (int t = 0; t < 6; t++)
			{
				Unit y = followers[t];
				if (y != null && (y.isCombatUnit() || y.leader != null && y.leader.isCombatUnit()))
				{
					// Ring distance: direction 0 and side 5 give 5, folded to 1.
					int s = Math.abs(direction - t);
					if (s > 3) s = 6 - s;
					// bestDist 6 means none chosen yet, so the first candidate is always taken.
					if (bestDist == 6 || s < bestDist) { best = y; bestDist = s; }
				}
			}
			
			// A follower of a combat leader stands in for that leader.
			if (best != null && best.leader != null) best = best.leader;
			
			if (best != null)
			{
				kind = best.kind;

				if (actorIndex > -1 && Game.actors[actorIndex].type == 25)
					flags &= ~(F_COLLECTING | F_SELECTED);
				else flags = best.flags & ~(F_DYING | F_COLLECTING | F_SELECTED);
				
				flags |= Unit.F_ACTED;
				queueAction(0);
				Game.playSfx(38);
				
				bonus = resolveMatch(prevX);
			}
			else if (actorIndex > -1 && Game.actors[actorIndex].type == 25)
			{
				// With no combat neighbour on a type 25 board, Game picks the kind.
				kind = Game.pickKind(this);
				flags |= Unit.F_ACTED;
				queueAction(0);
				Game.playSfx(38);
				
				bonus = resolveMatch(prevX);
			}
		}
		else if (kind == 42)
		{
			Game.releaseUnit(this); Unit.scheduleDrop(this, 0, true);
		}
		else if (kind == 52)
		{
			finishAction(this);
		}
		else if (kind == 40)
		{
			kind = 55;
			Game.playSfx(27);
		}
		else if (kind == 55)
		{
			Unit.scheduleDrop(this, 0, true);
		}
		else if (kind == 44)
		{
			Unit.scheduleDrop(this, 0, true);
		}
		
		// The board's state is updated with the match bonus (0 when nothing matched).
		Game.setActorState(actorIndex, bonus);
		
		// Kinds 21..27 recolour every combat or kind 10 neighbour to kind minus 21 and drop; kinds
		// 7, 8 and 9 just drop.
		if (kind != 7 && kind != 9 && kind != 8)
		{
			if (kind >= 21 && kind <= 27)
			{
				int newKind = kind - 21;
				
				for (int et = 0; et < 6; et++)
				{
					Unit u = this.followers[et];
					if (u != null && (u.isCombatUnit() || u.kind == 10))
					{
						u.kind = newKind; u.queueAction(0);
					}
				}
				
				Unit.scheduleDrop(this, 0, true);
			}
		}
		else Unit.scheduleDrop(this, 0, true);
		
		// actionPossible was cleared at the start and is set by any scheduleDrop above.
		if (actionPossible)
		{
			successStreak++;
			failStreak = 0;
		}
		else
		{
			successStreak = 0;
			failStreak++;
		}
		
		// The unit wobbles away from the side it landed against, with reduced amplitude.
		initMotion(Unit.slotDirs[Unit.targetSide], true);
		
		// Landings that scheduled no drop play sound 23.
		if (!actionPossible) Game.playSfx(23);
	}
	
	final int resolveMatch(int vel)
	{
		// Counts the matching group around this unit and scores it when large enough, returning
		// shots - 2 as the board bonus, or 0 when nothing matched or in combat mode.
		int fx = 0;

		// Cleared first so awardPoints only sees F_COLLECTING set after this point.
		clearLockFlags();
		if (Game.isCombatMode()) return 0;
		
		int shots;
		
		// Outside mode 8 and type 25 boards, matches are counted by kind around this unit.
		if (Game.mode != 8 && !(actorIndex > -1 && Game.actors[actorIndex].type == 25))
		{
			Game.nearCount = 0;
			shots = Game.countNear(this, 1, this.kind);
		
			// Adds the group of at most one other same-kind unit on another board within 24
			// pixels.
			if (Game.countLive(false) > 1)
			{
				for (int t = 0; t < Unit.liveCount; t++)
				{
					Unit y = Unit.liveUnits[t];
					if (y.actorIndex != actorIndex && y.kind == this.kind && (y.flags & Unit.F_HELD) == 0
						&& Unit.manhattanDist(this, y) < 1572864)
					{
						shots += Game.countNear(y, 1, this.kind);
						break;
					}
				}
			}
		}
		else
		{
			// In mode 8 and on type 25 boards, the count comes from countBlocked.
			shots = Game.countBlocked(this);
		}
		
		Actor b = Game.actors[actorIndex];
		
		// A match needs 3 units, or 2 for kind 44.
		if ((this.kind != 44 && shots < 3) || (this.kind == 44 && shots < 2))
		{
			// A failed match after a wall bounce nudges a type 0 board 6 pixels away from the
			// bounce direction.
			if (Unit.fleeing && b.type == 0)
				Game.addAlert(actorIndex, (vel < 0 ? -6 : 6) << 16, 0, 0, 0);
		}
		else
		{
			// Each match uses up one of the board's shots.
			b.shotCount--;
			
			if (b.type == 0)
			{
				// The alert pushes 6 pixels in the sign of originX - target.posX.
				int x = (b.originX - Unit.target.posX < 0 ? -6 : 6) << 16;
				// Quarter of the pixel gap, truncated and back in 16.16: a 40-pixel gap gives 10
				// << 16.
				int offset = b.originX - Unit.target.posX >> 18 << 16;
				Game.addAlert(actorIndex, x, 0, offset, 0);
			}
			
			Unit.awardPoints(shots);
			// The bonus is shots - 2, so 5 matched units give 3.
			fx = shots - 2;
		}
		return fx;
	}
	
	static final void awardPoints(int shots)
	{
		// Adds the matched count to score, then drops every unit flagged F_COLLECTING with an
		// effect, and updates combo, best combo, points and meter.
		Game.score += shots; Game.levelScore += shots;
		Game.refreshScore();
		
		if (Unit.bounceCount >= 2) Game.bounceBonus = true; 
		
		for (int t = 0; t < Unit.liveCount; t++)
		{
			Unit y = Unit.liveUnits[t];
			
			if ((y.flags & F_COLLECTING) != 0)
			{
				y.flags |= Unit.F_END_QUEUED;
				int fx;
				// Combat units show frame 69 + kind, kind 44 shows 77 and others 69.
				if (y.isCombatUnit()) fx = 69 + y.kind;
				else if (y.kind == 44) fx = 77;
				else fx = 69;
				
				if (y.overlay != null)
				{
					Effect.releaseEffect(y.overlay); y.overlay = null;
				}

				y.overlay = Effect.createAnimated(Game.fonts[28], 0, y.tileX, y.tileY, fx, 200, 30, 15);
				// Matched units drop one tick later than their own delayTicks.
				Unit.scheduleDrop(y, 1 + y.delayTicks, true);
			}
		}
		
		Game.comboCount++;
		if (shots > Game.bestCombo) Game.bestCombo = shots;
		Game.addPoints(shots * Game.scoreHit, 0); Game.addMeter(shots);
		
		// Phase 2 moves to mode 98 after any scored match.
		if (shots > 0 && Game.phase == 2) Game.setMode(98);
	}
	
	private void recolorNeighbors(int x, int y)
	{
		// Turns up to five units in the direction of (x, y) into kind minus 21.
		int newKind = this.kind - 21;
		// Maps the grid angle to one of 6 directions; a value equal to angleSteps gives 6, which
		// wraps to 0.
		int dir = Game.gridIndex(x, y) * 6 / Game.angleSteps;
		if (dir == 6) dir = 0;
		
		for (int t = 0; t < 5; t++)
		{
			// Each pair in the table is an anchor offset from this unit.
			int mx = anchorX + NEIGHBOR_OFFSETS[dir][t << 1];
			int my = anchorY + NEIGHBOR_OFFSETS[dir][(t << 1) + 1];
			Unit u = Game.unitAt(actorIndex, mx, my);
			
			if (u != null && (u.isCombatUnit() || u.kind == 10))
			{
				u.kind = newKind; u.queueAction(0);
			}
		}
	}
	
	final boolean isAlive()
	{
		// Also sets stuckFlag the first time a failed unit is checked.
		boolean good = ((flags & Unit.F_FAILED) == 0);
		if (!stuckFlag && !good) stuckFlag = true;
		return good;
	}
	
	final boolean isCombatUnit()
	{
		// Combat units are kinds below 7 that are not held.
		if (kind < 7 && (flags & Unit.F_HELD) == 0) return true;
		return false;
	}
	
	final void queueAction(int delay)
	{
		// Always acts on the root of the leader chain, so a whole group shares one countdown.
		Unit root = this; while (root.leader != null) root = root.leader;
		
		root.actionDelay = delay;
		// actionTimer 9 gives 9 frames of countdown after actionDelay frames; restoreKind is shown
		// for the first 4.
		root.restoreKind = root.lastKind; root.actionTimer = 9;
		Game.actionPending = true;
	}
	
	private void initMotion(int side, boolean reduced)
	{
		Unit root = this;

		// Climbs to the root leader; in modes 2, 3, 10 and 11, or when the root is kind 51,
		// nothing happens.
		while (Game.mode != 2 && Game.mode != 3 && Game.mode != 11 && Game.mode != 10 && root.kind != 51)
		{
			if (root.leader != null)
			{
				root = root.leader;
				continue;
			}

			// Centres the angle on side * 170 of a 1024-step turn (six sides make 1020) with a
			// random spread of 170 around it.
			root.wanderAngle = side * 170 - 85 + Game.randInt(170);

			if (root.actorIndex >= 0)
			{
				int angle = Game.actors[root.actorIndex].angle;
				// Converts the board angle (1/256 degrees) to 1024 steps per turn, as wanderAngle.
				if (angle != 0) root.wanderAngle += (angle << 2) / 360;
			}

			// Normal landings wobble 6..12 pixels, reduced ones 3..6.
			int min = 6; int max = 12;
			if (reduced) { min = 3; max = 6; }
			root.wanderSpeed = Game.randBetween(min, max);
			// The wobble lasts 6..8 frames.
			root.wanderLeft = root.wanderTotal = Game.randBetween(6, 8);
			return;
		}
	}
	
	
	/* -------------------------------------------------------------------------
	 * Per-Frame Processing
	 * ------------------------------------------------------------------------- */
	
	final void updateFacing()
	{
		// Horizontal-dominant motion faces 0 or 3; otherwise up (velY < 0) faces 4 or 5 and down
		// faces 2 or 1, for example velX -3 and velY -5 gives 4; with no horizontal motion the
		// side is random.
		int absY = Math.abs(velY); int sideA = velY < 0 ? 4 : 2; int sideB = velY < 0 ? 5 : 1;
		
		if (velX < 0)
		{
			if (-velX > absY) direction = 3;
			else direction = sideA;
		}
		else if (velX > 0)
		{
			if (velX > absY) direction = 0;
			else direction = sideB;
		}
		else { if (Game.randInt(2) == 0) direction = sideA; else direction = sideB; }
	}

	final void drawSelf()
	{
		// Draws one unit sprite with wobble, shake, state frames and countdown numbers; removed
		// units, kind 39 and units with an overlay draw nothing.
		if ((flags & Unit.F_REMOVE) != 0 || kind == 39 || overlay != null) return;
		
		// Units on a type 25 board above the table line plus 12 pixels are hidden.
		if (actorIndex > -1 && Game.actors[actorIndex].type == 25 && tileY < Game.tableValue(3, 7, 3) + 12) return;
		
		// Unit's center.
		int x = tileX, y = tileY;
		
		// Wobble after a knock.
		if (wanderLeft > 0)
		{
			// Phase runs from 0 to 768 over the wobble; with total 8 and 4 left it is 384.
			int phase = (wanderTotal - wanderLeft) * 768 / wanderTotal;
			int r = Game.sin(phase);
			
			// After the first quarter turn the swing is halved and raised by 0.5 in 16.16.
			if (phase > 256) r = r / 2 + 32768;
			// Scales the 16.16 swing to whole pixels of amplitude.
			r = r * wanderSpeed >> 16;
			int dirY = Game.sin(wanderAngle);
			// sin(angle + 256) is the cosine in 1024 steps per turn.
			x += Game.sin(wanderAngle + 256) * r >> 16;
			y += dirY * r >> 16;
			
			wanderLeft--;
		}
		
		int k = kind;

		// Held units show frame 12 when paused and 56 otherwise.
		if ((flags & Unit.F_HELD) != 0)
		{
			if ((flags & Unit.F_PAUSED) != 0) k = 12;
			else k = 56;
		}
		
		// Late in the countdown marked or dead units show 57; early in it the unit shows
		// restoreKind.
		if (actionTimer < 5)
		{
			if ((flags & Unit.F_MARKED) != 0 || (flags & Unit.F_DEAD) != 0) 
				k = 57;
		}
		else if ((flags & Unit.F_HELD) == 0) k = restoreKind;
		
		// Selected units use the highlighted frames: combat kinds + 62, and 57 becomes 69.
		if ((flags & Unit.F_SELECTED) != 0)
		{
			if (k < 7) k += 62;
			else if (k == 57) k = 69;
		}
		
		// Any of these status bits makes the sprite shake by up to 3 pixels.
		if ((statusFlags & 8) != 0 || 
			(statusFlags & 0x80) != 0 ||
			(statusFlags & 0x2000) != 0)
		{
			x += Game.randBetween(-3, 3);
			y += Game.randBetween(-3, 3);
		}
		
		// Kind 51 units are stored for later drawing while deferral is on.
		if (k == 51 && Unit.deferDraw)
		{
			Unit.deferredDraw[Unit.deferredCount] = this;
			Unit.deferredCount++;
			return;
		}

		Unit.unitSprite.draw(Game.graphics, k, x, y, 0, 0, 0);
		
		if (Game.showMarks)
		{
			if (hitFlash > 0 && hitFlash < 2000)
				Game.fonts[28].draw(Game.graphics, 300, tileX, tileY, 0, 0, 0);
			else if (hitFlash > 2000)
				Game.fonts[28].draw(Game.graphics, 301, tileX, tileY, 0, 0, 0);
		}
		
		// queueAction copies this into restoreKind, so the frame before a change shows early in
		// the countdown.
		lastKind = k;
		
		// The remaining countdown is drawn over the unit once its delay has passed.
		if (actionTimer > 0 && actionDelay <= 0)
		{
			Unit.selectSprite.drawNumber(Game.graphics, (flags & Unit.F_SELECTED) != 0 ? 4 : 0, actionTimer, x, y, 0, 0, 0);
		}
		
		flags &= ~Unit.F_DIRTY;
	}
	
	final void syncPrev()
	{
		// Marks the current tile position as the start of the frame.
		updatePos(); lastTileX = tileX; lastTileY = tileY;
		flags |= Unit.F_ACTED;
	}
	
	final void resetToAnchor()
	{
		// Re-places the unit at its anchor in screen coordinates; detached or free units are left
		// alone.
		if (actorIndex >= 0)
		{
			initPlacement(actorIndex, anchorX, anchorY, true, true);
			posX = Unit.screenX; posY = Unit.screenY;
			updatePos();
		}
	}
	
	static final void initPlacement(int actorIndex, int anchorX, int anchorY, boolean absoluteOffset, boolean applyRotation)
	{
		// Converts board anchor (ax, ay) to a 16.16 screen offset of 12 * ax + 5.5 * ay and -11 *
		// ay pixels, rotated by the board angle; with absoluteOffset the board origin is added,
		// and the result lands in screenX/screenY.
		Actor b = Game.actors[actorIndex];
		
		// Anchor (2, 1) gives x = 29.5 px and y = -11 px before rotation.
		screenX = anchorX * 786432 + anchorY * 360448;
		screenY = anchorY * -720896;

		if (b.angle != 0)
		{
			int dr = 0;
			// Type 19 boards rotate about a point 6 pixels lower.
			if (b.type == 19) dr = 393216;

			screenY -= dr;
			
			// Drops 8 fraction bits before the rotation products.
			screenX >>= 8; screenY >>= 8;
			// Rounds each fixed-point product by adding half of 1 << Bits.shift.
			int rx = (int)((long)screenX * b.cos + (1 << Bits.shift - 1) >> Bits.shift) -
					 (int)((long)screenY * b.sin + (1 << Bits.shift - 1) >> Bits.shift);
			int ry = (int)((long)screenX * b.sin + (1 << Bits.shift - 1) >> Bits.shift) + 
					 (int)((long)screenY * b.cos + (1 << Bits.shift - 1) >> Bits.shift);
			screenX = rx << 8; screenY = ry << 8;
			screenY += dr;
		}
		
		// Masks off the fraction so units land on whole pixels.
		screenX &= ~0xffff; screenY &= ~0xffff;
		if (absoluteOffset) { screenX += b.originX; screenY += b.originY; }
	}
	
	final void updatePos()
	{
		tileX = posX >> 16; tileY = posY >> 16;
		// Keeps an animated overlay on the unit.
		if (overlay != null && overlay.anim != null) Effect.setPosition(overlay, tileX, tileY);
	}
	
	final void detachAll()
	{
		// Unlinks the unit from its neighbours on both sides of each link.
		for (int t = 0; t < 6; t++)
		{
			Unit u = followers[t];
			if (u != null)
			{
				followers[t] = null;
				u.followers[slotDirs[t]] = null;
			}
		}
	}
	
	final boolean canPlaceSide(int side, boolean unused)
	{
		// A slot qualifies if it lies between the walls, between ceilingY and floorY, not above
		// the board origin, and on type 25 boards not within 6 pixels of another board unit.
		if (actorIndex < 0) return false;
		
		Actor b = Game.actors[actorIndex];
		initPlacement(actorIndex, anchorX + sideOffsetX[side], anchorY + sideOffsetY[side], true, true);
		int x = screenX;
		int y = screenY;
		
		if (b.type == 25 && isNearAny(x, y, 6)) return false;
		if (y > Game.floorY << 16) return false;
		if (y < Game.ceilingY << 16) return false;
		if (y < b.originY) return false;
		if (x >= leftLimit && x <= rightLimit) return true;
		return false;
	}
	
	public static final void initPool()
	{
		// Creates missing units once, fills liveUnits in pool order with no unit live, resets
		// counters and grid, and fetches the three sprite fonts.
		spawnWave = 0;
		spawnTotal = 0;
		liveCount = 0;
		
		for (short index = 0; index < 200; index++)
		{
			if (unitPool[index] == null)
			{
				Unit u = new Unit(index);
				unitPool[index] = u;
				liveUnits[index] = u;
			}
		}
		
		effectCount = 0;
		anyFlying = false;
		pauseTimer = 0;
		spawnCount = 0;
		successStreak = 0;
		failStreak = 0;
		deathCount = 0;
		killCount = 0;
		lostUnits = 0;
		lastSelectedKind = -1;
		clearGrid();
		Game.resetStats();
		unitSprite = Game.fonts[28];
		pathSprite = Game.fonts[42];
		selectSprite = Game.fonts[43];
	}
	
	public static final void freePool()
	{
		// Drops all units and actors and the sprite fonts; initPool must run again before use.
		for (short index = 0; index < 200; index++)
		{
			unitPool[index] = null;
			liveUnits[index] = null;
		}
		
		Game.resetEffects();
		
		for (int t = 0; t < Game.actors.length; t++)
		{
			if (Game.actors[t] != null) Game.actors[t].units = null;
			Game.actors[t] = null;
		}
		
		effectCount = 0;
		unitSprite = null;
		pathSprite = null;
		selectSprite = null;
	}
	
	/**
	 * boundsRight holds the right-wall margin. Both limits are pulled 6 px in from the walls, and
	 * the limits are stored in 16.16.
	 */
	public static final void updateBounds()
	{
		// Example: screenWidth 240 and rightWall 10 give boundsRight 16 and rightLimit 224 << 16.
		boundsLeft = Game.leftWall + 6;
		boundsRight = Game.rightWall + 6;
		leftLimit = boundsLeft << 16;
		rightLimit = Game.screenWidth - boundsRight << 16;
	}
	
	public static final void clearLockFlags()
	{
		// Clears F_COLLECTING on every live unit.
		for (int t = 0; t < liveCount; t++) liveUnits[t].flags &= ~F_COLLECTING;
	}
	
	public static final void countUnits()
	{
		// Recomputes per-frame aggregates over live units that are not failed: kind counts,
		// occupied kinds, idle units, height bands and whether any free unit is flying.
		allStill = true;
		stuckFlag = false;
		
		for (int t = 0; t < 7; t++) kindCounts[t] = 0;
		
		anyFlying = false;
		occupiedKinds = 0;
		idleUnits = 0;
		nearLimitCount = 0;
		highCount = 0;
		midHighCount = 0;
		midLowCount = 0;
		lowCount = 0;
		int previous = prevAlive;
		prevAlive = 0;
		minBottom = Game.screenHeight;
		
		for (int t = 0; t < liveCount; t++)
		{
			Unit u = liveUnits[t];
			
			// isAlive also sets stuckFlag when a failed unit is seen.
			if (u.isAlive())
			{
				if (u.kind < 7)
				{
					kindCounts[u.kind]++;
					// Only free-standing, non-held combat units with no pending drop mark their
					// kind in occupiedKinds.
					if ((u.flags & F_HELD) == 0 && u.cooldown < 0 && (u.flags & F_FAILED) == 0)
						occupiedKinds |= 1 << u.kind;
				}
				
				if (u.canSteer() && (u.flags & F_REMOVE) == 0 && u.kind != 39) idleUnits++;
				if (u.actorIndex != -1 && u.cooldown != -1) prevAlive++;
				
				if (u.actorIndex >= 0)
				{
					if (u.anchorY != 0 && u.kind != 39) allStill = false;
					
					// Bottom edge is 6 pixels below the unit's 16.16 centre.
					int bottom = u.posY + 393216;
					if (bottom < Game.zoneA) lowCount++;
					else if (bottom < Game.zoneB) midLowCount++;
					else if (bottom < Game.zoneC) midHighCount++;
					else highCount++;
					
					if (bottom > Game.dangerLine) nearLimitCount++;
					if (u.tileY < minBottom) minBottom = u.tileY;
				}
				
				if (u.actorIndex == -1)
				{
					if (!(u.kind >= 46 && u.kind <= 50 || u.kind == 86)) anyFlying = true;
					if (Game.playMode == 2) alertActive = true;
				}
			}
		}
		
		if (!anyFlying) fleeing = false;
		// When the last pending drop finishes, mode 31 is entered.
		if (previous > 0 && prevAlive == 0) Game.setMode(31);
	}
	
	public static final void scanLevel(byte[] data)
	{
		// Reads the same record layout as loadLevel but only records whether any board of type 1,
		// 6, 9 or 11 exists; a read failure ends the scan.
		try
		{
			byte actorCount = Game.readByte(data);
			
			for (int t = 0; t < actorCount; t++)
			{
				// Board record: x, y, wave, type, three bytes, a short, a byte, then the unit
				// count.
				Game.readShort(data);
				Game.readShort(data);
				Game.readByte(data);
				byte type = Game.readByte(data);
				Game.readByte(data);
				Game.readByte(data);
				Game.readByte(data);
				Game.readShort(data);
				Game.readByte(data);
				
				switch (type)
				{
					case 1:
					case 6:
					case 9:
					case 11:
						Game.featureFlags[0] = true;
						break;
					default:
						break;
				}
				
				int unitCount = Game.readInt(data);
				
				for (int slot = 0; slot < unitCount; slot++)
				{
					// Unit record: two anchor bytes, kind, int flags, and two cargo bytes for kind
					// 51.
					Game.readByte(data);
					Game.readByte(data);
					byte unitKind = Game.readByte(data);
					Game.readInt(data);
					
					if (unitKind == 51)
					{
						Game.readByte(data);
						Game.readByte(data);
					}
				}
			}
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}
	
	public static final void loadLevel(byte[] data)
	{
		try
		{
			// Reads every board record and creates units only for the current wave, placing them
			// on their anchors, then recounts and shuffles the update order; any read error
			// becomes a RuntimeException.
			Game.goalUnits = 0;
			// Units after the first wave settle in with a staggered countdown, except in playMode
			// 2.
			boolean settle = Game.currentWave > 0;
			if (Game.playMode == 2) settle = false;
			
			int actorCount = Game.readByte(data);
			kindMask = 0;
			Game.totalSlots = 0;
			Game.loadedUnits = 0;
			Game.resetLevel();
			
			int first;
			// Mode 9 starts at a random board index and extends the end by the same amount, so as
			// many records are read.
			if (Game.mode == 9)
			{
				first = Game.randInt(Game.levelSize - 1) + 1;
				actorCount += first;
			}
			else first = 0;
			
			for (int t = first; t < actorCount; t++)
			{
				short px = Game.readShort(data);
				short py = Game.readShort(data);
				// px is in thousandths of 176 pixels from x = 72: 500 gives 88 + 72 = 160.
				int x = px * 176 / 1000 + 72;
				int y = Game.boardTop + py * Game.boardScale / 1000;
				
				if (Game.chapter == 5 && Game.stageVariant == 13) y += 20;
				
				Game.setActorPos(t, x << 16, y - 8 << 16);
				Game.actors[t].restY = y - 8 << 16;
				
				byte wave = Game.readByte(data);
				byte type = Game.readByte(data);
				byte arg1 = Game.readByte(data);
				byte arg2 = Game.readByte(data);
				byte arg3 = Game.readByte(data);
				short arg4 = Game.readShort(data);
				byte arg5 = Game.readByte(data);
				
				// Type 0 boards sit 8 pixels lower.
				if (type == 0) Game.setActorPos(t, x << 16, (y - 8 << 16) + 524288);
				
				Game.initActor(t, type, arg1, arg2, arg3, arg4, arg5);
				
				if (wave >= Game.waveCount) Game.waveCount = wave + 1;
				
				if (type == 14)
				{
					Game.bossWave = wave;
					// The boss board is centred and placed 11 pixels above ceilingY + 6.
					int top = (Game.ceilingY + 6 << 16) - 720896;
					Game.setActorPos(t, Game.screenWidth >> 1 << 16, top);
				}
				
				if (type == 20)
				{
					Game.splitActor = Game.actors[t];
					Game.splitIndex = t;
				}
				
				int unitCount = Game.readInt(data);
				Game.totalSlots += unitCount;
				
				// Four ints of chain data per unit.
				if (type == 21) Game.chainData[t] = new int[unitCount << 2];
				
				for (int slot = 0; slot < unitCount; slot++)
				{
					// Records of other waves are read and skipped to keep the stream aligned.
					if (wave == Game.currentWave)
					{
						Game.loadedUnits++;
						Unit u = obtain();
						byte ax = Game.readByte(data);
						byte ay = Game.readByte(data);
						u.kind = Game.readByte(data);
						u.flags |= Game.readInt(data);
						
						if (type == 21)
						{
							Game.addChain(t, slot, ax, ay, u.kind);
							
							// Chain units beyond the first board are only recorded and go back to
							// the pool, after reading their cargo bytes.
							if (t > 0)
							{
								if (u.kind == 51) { Game.readByte(data); Game.readByte(data); }
								freeUnit(u.spriteId);
								continue;
							}
						}
						
						if ((u.flags & F_HELD) == 0) spawnFor(u);
						
						if (u.kind == 51)
						{
							byte cargoA = Game.readByte(data);
							// Cargo A goes to the low byte and cargo B to bits 16..23.
							u.cargoBits |= cargoA & 0xff;
							byte cargoB = Game.readByte(data);
							u.cargoBits |= (0xff & cargoB) << 16;
							Game.registerCargo(u);
						}
						
						if ((u.flags & F_ITEM_POWER) != 0) Game.itemsCollected[0] = false;
						if ((u.flags & F_ITEM_DIGITAL) != 0) Game.itemsCollected[1] = false;
						if ((u.flags & F_ITEM_COMBO) != 0) Game.itemsCollected[2] = false;
						if (u.kind == 53) Game.goalUnits++;
						if (type == 19) Game.addBind(t, ax, ay, u.kind);
						if (type == 20) Game.addSplitUnit(ax, ay, u, true);
						if (u.isCombatUnit()) kindMask |= 1 << u.kind;
						
						Game.placeOnActor(u, t, ax, ay);
						// Every loaded unit starts dying, and its tile and grid snapshot are taken
						// at its anchor.
						u.flags |= F_DYING;
						u.syncPrev();
						u.updateGridCell();
						
						if (settle)
						{
							u.lastKind = 39;
							// Units settle in one frame apart by slot.
							u.queueAction(slot);
						}
					}
					else
					{
						Game.readByte(data);
						Game.readByte(data);
						byte skipped = Game.readByte(data);
						Game.readInt(data);
						if (skipped == 51) { Game.readByte(data); Game.readByte(data); }
					}
				}
				
				Game.finalizeActor(t);
				Actor b = Game.actors[t];
				b.remaining = b.initial;
				b.progress = 0;
				b.shotCount = 0;
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException("bad level data: " + e);
		}
		
		// Anchors are resolved only after all boards are placed.
		for (int t = 0; t < liveCount; t++) liveUnits[t].resetToAnchor();
		
		countUnits();
		// Band counts from the load pass are discarded.
		nearLimitCount = 0;
		highCount = 0;
		midHighCount = 0;
		midLowCount = 0;
		lowCount = 0;
		
		// Shuffle the update order.
		for (int t = 0; t < liveCount; t++)
		{
			// Swaps each unit with a randomly chosen one so the tick order is mixed.
			int other = Game.randInt(liveCount - 1);
			Unit u = liveUnits[t];
			liveUnits[t] = liveUnits[other];
			liveUnits[other] = u;
		}
	}
	
	public static final void setMarked(boolean mark, boolean silent)
	{
		// Marks or unmarks every board unit; unless silent, each change starts a countdown, and
		// every unit is flagged for a refresh.
		if (mark) Game.onMark();
		
		for (int t = 0; t < liveCount; t++)
		{
			Unit u = liveUnits[t];
			
			if (mark)
			{
				// Kind 58 is never marked.
				if ((u.flags & F_MARKED) == 0 && u.actorIndex >= 0 && u.kind != 58)
				{
					u.lastKind = u.kind;
					if (!silent) u.queueAction(0);
					u.flags |= F_MARKED;
				}
			}
			else if ((u.flags & F_MARKED) != 0)
			{
				u.lastKind = 57;
				if (!silent) u.queueAction(0);
				u.flags &= ~F_MARKED;
			}
			
			u.flags |= F_ACTED;
		}
	}
	
	public static final boolean isNearAny(int x, int y, int range)
	{
		// True when a grid unit within the 4 by 4 cell window around (x, y) is within range pixels
		// in Manhattan distance.
		if (buildNearby(x >> 19, y >> 19, 4))
		{
			for (int t = 0; t < nearbyCount; t++)
			{
				Unit u = nearby[t];
				int dx = x - u.posX;
				int dy = y - u.posY;
				if ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy) <= range << 16) return true;
			}
		}
		return false;
	}
	
	public static final void updateAll()
	{
		// tickIndex cycles 0..4.
		tickIndex = ++tickIndex % 5;
		
		// Keys 44 and 45 mark and unmark all board units.
		if (Game.isPressed(44)) setMarked(true, false);
		if (Game.isPressed(45)) setMarked(false, false);
		
		// Key 24 releases every held unit and lowers its board's held count.
		if (Game.isPressed(24))
		{
			for (int t = 0; t < liveCount; t++)
			{
				Unit u = liveUnits[t];
				if ((u.flags & F_HELD) != 0)
				{
					u.queueAction(0);
					u.flags &= ~F_HELD;
					u.flags &= ~F_PAUSED;
					if (u.actorIndex >= 0) Game.actors[u.actorIndex].heldCount--;
				}
			}
		}
		
		Game.preUpdate();
		
		// Units flagged F_REMOVE in the previous frame return to the pool before anything ticks.
		for (int t = 0; t < liveCount; t++)
		{
			Unit u = liveUnits[t];
			if ((u.flags & F_REMOVE) != 0) freeUnit(u.spriteId);
		}
		
		// Snapshots the tile of each changed unit for tick's movement test.
		for (int t = 0; t < liveCount; t++)
		{
			Unit u = liveUnits[t];
			if ((u.flags & F_ACTED) != 0)
			{
				u.flags &= ~F_ACTED;
				u.lastTileX = u.tileX;
				u.lastTileY = u.tileY;
				if (Game.mode != 8 && Game.mode != 9) u.updateGridCell();
			}
		}
		
		// Modes 8 and 9 rebuild the whole grid instead of updating cells one by one.
		if (Game.mode == 8 || Game.mode == 9) rebuildGrid();
		
		forcedRetreat = false;
		alertAdded = false;
		moveCounter = 0;
		
		if (liveCount > 0) rotateIndex %= liveCount;
		
		// Start updating at a rotating offset.
		int start = rotateIndex;
		// Ticks every live unit once, starting at rotateIndex and wrapping.
		for (int t = 0; t < liveCount; t++)
		{
			int index = (t + start) % liveCount;
			liveUnits[index].tick();
		}
		
		countUnits();
		Game.postUpdate();
		Game.updateTriggers();
		
		// When the field empties in modes 0 or 8 of playMode 1, the next wave loads or, after the
		// last wave, mode 50 starts.
		if ((Game.mode == 0 || Game.mode == 8) && Game.playMode == 1 && Game.countLive(false) == 0 && !Game.paused &&
			Game.bossWave != Game.currentWave)
		{
			if (++Game.currentWave < Game.waveCount && Game.bossWave != Game.currentWave) Game.nextWave();
			else Game.setMode(50);
		}
		
		// The landing pause runs down once per frame.
		pauseTimer -= Game.frameTime;
		
		if (needsRebuild)
		{
			rebuildGrid();
			needsRebuild = false;
		}
	}
	
	public static final void drawAll()
	{
		// Selected units are drawn first, then combat kinds, then everything else, so later passes
		// appear on top.
		Game.beginDraw();
		
		for (int t = 0; t < liveCount; t++)
		{
			Unit u = liveUnits[t];
			if ((u.flags & F_SELECTED) != 0) u.drawSelf();
		}
		
		for (int t = 0; t < liveCount; t++)
		{
			Unit u = liveUnits[t];
			if ((u.flags & F_SELECTED) == 0 && u.kind < 7) u.drawSelf();
		}
		
		for (int t = 0; t < liveCount; t++)
		{
			Unit u = liveUnits[t];
			if ((u.flags & F_SELECTED) == 0 && u.kind >= 7) u.drawSelf();
		}
	}
	
	private static void clearGrid()
	{
		// Empties every grid cell.
		for (int row = 0; row < gridRows; row++)
			for (int col = 0; col < gridCols; col++) grid[col][row] = null;
	}
	
	private static void rebuildGrid()
	{
		// Each board unit is placed by its 8-pixel cell; when two share a cell the later unit in
		// liveUnits wins, and units outside the grid get cell -1.
		clearGrid();
		
		for (int t = 0; t < liveCount; t++)
		{
			Unit u = liveUnits[t];
			
			if (u != null)
			{
				if (u.actorIndex >= 0)
				{
					u.gridCellX = u.posX >> 19;
					u.gridCellY = u.posY >> 19;
					
					if (u.gridCellX >= 0 && u.gridCellX < grid.length && u.gridCellY >= 0 && u.gridCellY < grid[0].length)
						grid[u.gridCellX][u.gridCellY] = u;
					else
					{
						u.gridCellY = -1;
						u.gridCellX = -1;
					}
				}
				else
				{
					u.gridCellY = -1;
					u.gridCellX = -1;
				}
			}
		}
	}
	
	private static boolean buildNearby(int cellX, int cellY, int size)
	{
		// Collects the units in a size by size window of cells around (cellX, cellY), clamped to
		// the grid; cell (10, 10) with size 5 covers 8..12 each way.
		nearbyCount = 0;
		
		int x0 = cellX - (size >> 1);
		int x1 = x0 + size;
		if (x0 < 0) x0 = 0;
		// x1 is exclusive, so clamping to gridCols keeps the last column.
		if (x1 >= gridCols) x1 = gridCols;
		
		int y0 = cellY - (size >> 1);
		int y1 = y0 + size;
		if (y0 < 0) y0 = 0;
		if (y1 >= gridRows) y1 = gridRows;
		
		for (int gx = x0; gx < x1; gx++)
		{
			for (int gy = y0; gy < y1; gy++)
			{
				Unit u = grid[gx][gy];
				if (u != null)
				{
					nearby[nearbyCount] = u;
					nearbyCount++;
				}
			}
		}
		
		if (nearbyCount > 0) return true;
		return false;
	}
	
	final void updateGridCell()
	{
		// Units off the board give up their grid cell.
		if (actorIndex < 0)
		{
			int cellX = gridCellX;
			int cellY = gridCellY;
			if (cellX >= 0 && cellY >= 0) grid[cellX][cellY] = null;
			gridCellX = -1;
			gridCellY = -1;
		}
		
		int oldX = gridCellX;
		int oldY = gridCellY;
		int newX = -1;
		int newY = -1;
		
		// Non-positive positions, such as the hidden position set by reset, have no cell.
		if (posX > 0 && posY > 0)
		{
			newX = posX >> 19;
			newY = posY >> 19;
		}
		
		if (oldX != newX || oldY != newY)
		{
			if (oldX >= 0) grid[oldX][oldY] = null;
			
			// Only board units inside the grid are stored; others keep cell -1.
			if (actorIndex >= 0 && newX >= 0 && newX < gridCols && newY >= 0 && newY < gridRows)
				grid[newX][newY] = this;
			else
			{
				newX = -1;
				newY = -1;
			}
			
			gridCellX = newX;
			gridCellY = newY;
		}
	}
	
	public static final boolean findTarget(int x, int y, int velX, int velY)
	{
		// Looks for the first board unit without a pending drop that lies within 11 pixels of the
		// point; on contact it sets target, targetSide and hitX/hitY and returns true.
		boolean found = false;
		
		buildNearby(x >> 19, y >> 19, 5);
		
		for (int t = 0; t < Unit.nearbyCount; t++)
		{
			Unit u = Unit.nearby[t];
			
			if (found || u.actorIndex < 0 || u.cooldown >= 0) continue;
			
			int dx = u.tileX - (x >> 16);
			// Cheap 17-pixel box test before the 11-pixel circle test (121 = 11 squared).
			if ((dx < 0 ? -dx : dx) > 17) continue;
			
			int dy = u.tileY - (y >> 16);
			if ((dy < 0 ? -dy : dy) > 17) continue;
			
			if (dx * dx + dy * dy >= 121) continue;
			
			// The step is retraced in as many one-pixel samples as its larger component, starting
			// from the previous position.
			int absVX = (velX < 0 ? -velX : velX) >> 16;
			int absVY = (velY < 0 ? -velY : velY) >> 16;
			
			int count = absVX > absVY ? absVX : absVY;
			
			int absX = x - velX;
			int absY = y - velY;
			int stepX;
			int stepY;
			
			if (count != 0) { stepX = velX / count; stepY = velY / count; }
			else { stepX = 0; stepY = 0; }
			
			// Trace back along the last step to find the contact point.
			while (count-- > 0)
			{
				int tx = absX >> 16, ty = absY >> 16;
				int dx2 = u.tileX - tx;
				int dy2 = u.tileY - ty;
				if (dx2 * dx2 + dy2 * dy2 < 121)
				{
					Actor b = Game.actors[u.actorIndex];
					int rx = tx - u.tileX;
					// Angle of the contact point around the target, in 1024 steps per turn.
					int angle = Game.angleOf(ty - u.tileY, rx);
					// Board rotation is stored in 1/256 degrees, and angleOf uses 1024 steps per
					// turn. (angle << 2) / 360 converts the former to the latter, with wrap-around
					// kept non-negative.
					if (b.angle != 0 && (angle -= (b.angle << 2) / 360) < 0) angle += 1024;
					// Rounds to the nearest of six 170-step sides: angle 300 gives 385 / 170 = 2.
					Unit.targetSide = (angle + 85) / 170 % 6;
					
					// On type 0 boards with a base level or ungrounded, sides 4 and 5 of units at
					// anchorY 0 or above do not count as contact.
					if (b.type != 0 || b.baseLevel == 0 && b.grounded || u.anchorY < 0
						|| Unit.targetSide != 4 && Unit.targetSide != 5)
					{
						Unit.target = u; found = true;
						Unit.hitX = absX; Unit.hitY = absY;
						break;
					}
				}
				
				absX += stepX;
				absY += stepY;
			}
		}
		
		return found;
	}
	
	public static final void scheduleDrop(Unit u, int delay, boolean stop)
	{
		// Walks to the root leader; linked units, and in phase 1 hemmed units or kind 39, are left
		// unchanged.
		while ((u.flags & F_LINKED) == 0 && (Game.phase != 1 || (u.flags & F_HEMMED) == 0 && u.kind != 39))
		{
			if (u.leader != null)
			{
				u = u.leader;
				continue;
			}
			
			// delay is in 1/16 s units: delay 2 gives 125 ms.
			int ticks = delay * 1000 / 16;
			actionPossible = true;
			
			if ((u.flags & F_DEAD) != 0)
			{
				u.lastKind = 57;
				u.queueAction(0);
				u.flags &= ~F_DEAD;
			}
			
			// An earlier pending drop is kept; a stop also zeroes velocity and ends ejection.
			if (u.cooldown < 0 || u.cooldown > ticks)
			{
				u.cooldown = ticks;
				
				if (stop)
				{
					u.velX = 0;
					u.velY = 0;
					u.flags &= ~F_EJECTING;
				}
			}
			return;
		}
	}
	
	public static final void destroy(Unit u, int style)
	{
		// Chooses the removal sound, effect frame and layer for a unit, adds any score for it, and
		// plays the sound; the unit itself is removed later by its F_REMOVE flag or cooldown.
		int sfx = -1;
		
		// Most kinds below 83 without status bit 0x800 are silent, except 21..27; the listed
		// special kinds score 300 unless they are ghost kinds.
		if (u.kind != 7 && u.kind != 8 && u.kind != 9 && (u.kind < 14 || u.kind > 20) && u.kind < 83 && (u.statusFlags & 0x800) == 0)
		{
			if (u.kind >= 21 && u.kind <= 27) sfx = 26;
		}
		else if (!(u.kind >= 46 && u.kind <= 50 || u.kind == 86))
		{
			sfx = 25;
			Game.addScore(300);
		}
		
		if ((u.flags & F_END_QUEUED) != 0) sfx = 24;
		
		// Chasing units that escape use style 3 and are counted as burst or plain escapes.
		if ((u.flags & F_CHASE) != 0)
		{
			if (u.kind >= 46 && u.kind <= 50 || u.kind == 86) style = 0;
			else if (u.burstTicks > 0)
			{
				style = 3;
				Game.burstEscapes++;
			}
			else
			{
				style = 3;
				Game.plainEscapes++;
			}
		}
		
		if ((u.flags & 0x200) != 0) style = 0;
		
		// Style 3 becomes 3 + kind for combat units, so kind 4 gives 7, and 10 for others.
		if (style == 3)
		{
			if (u.isCombatUnit()) style += u.kind;
			else style = 10;
		}
		
		int fontIndex = 38;
		
		if (u.kind == 52)
		{
			style = 106;
			fontIndex = 28;
		}
		else if (u.kind != 55 && u.kind != 40 || style == 2)
		{
			if (u.kind != 10 && u.kind != 42)
			{
				if (u.kind >= 21 && u.kind <= 27)
				{
					fontIndex = 38;
					// Kinds 21..27 map to frames 30..36.
					style = 30 + (u.kind - 21);
				}
			}
			else
			{
				fontIndex = 38;
				style = 37;
			}
		}
		else
		{
			// Kinds 40 and 55 use frame 130 from font 28, unless style is 2.
			style = 130;
			fontIndex = 28;
			Game.addScore(100);
		}
		
		if (u.kind == 55)
		{
			sfx = 28;
			Game.addScore(100);
		}
		
		// Styles below 3 sort at z 100 in their layer, all others at z 200.
		int z = style < 3 ? 100 : 200;
		
		if (u.kind >= 46 && u.kind <= 50 || u.kind == 86)
		{
			fontIndex = 38;
			style = 26;
		}
		else if (Game.paused && !Game.bonusMode)
		{
			fontIndex = 38;
			// While paused outside bonus mode, the style is 0 about one time in three, else 1.
			if (Game.randBetween(0, 100) < 33) style = 0;
			else style = 1;
		}
		
		Effect fx = null;
		
		// Style 2 shows no effect and plays sound 22.
		if (style == 2) sfx = 22;
		else fx = Effect.createAnimatedFull(Game.fonts[fontIndex], 0, u.tileX, u.tileY, style, z, 10, 4, 282);
		
		if (fx != null)
		{
			effectCount++;
			Effect.markPersistent(fx);
		}
		
		if (u.kind == 53 && style != 2 && Game.levelType == 9)
		{
			// The label rises 70 pixels per crystal, cycling every three.
			Effect.createLabel(122, 3, 0, Game.tableValue(3, 52, 2) + (Game.tableValue(3, 52, 5) >> 1),
				Game.tableValue(3, 52, 3) + (Game.tableValue(3, 52, 6) >> 1) - Game.crystalCount % 3 * 70, 1, false, 100);
			Game.setMode(101);
			specialTriggered = true;
			sfx = 35;
			Game.crystalCount++;
		}
		
		if (Game.levelType == 9 && u.kind == 41 && (Game.mode != 11 || !Game.hintsOff))
		{
			Game.startEscape();
			sfx = 32;
		}
		
		// Combat units removed with a visible style show a countdown chosen by their status bits.
		if (u.isCombatUnit() && style != 2 && style != 1 && style != 0)
		{
			int variant = Game.levelType == 17 ? 3 : 0;
			
			if (Game.levelType != 17 || u.tileY < Game.floorY - 6)
			{
				if ((u.statusFlags & 0x800) != 0)
				{
					Game.score++;
					Game.levelScore++;
					Game.addPoints(Game.scoreBonus, 0);
					Effect.createCountdown(Game.scoreBonus, 3, 0, u.tileX, u.tileY, 1, false);
				}
				else if ((u.statusFlags & 0x1000) != 0)
				{
					Game.score++;
					Game.levelScore++;
					Effect.createCountdown(Game.scorePop, 3, variant, u.tileX, u.tileY, 1, false);
				}
				else if ((u.statusFlags & 0x8000) == 0)
				{
					Effect.createCountdown(Game.scoreHit, 3, variant, u.tileX, u.tileY, 1, false);
				}
			}
		}
		else if (style == 0)
		{
			if ((u.statusFlags & 0x200) != 0)
			{
				Effect.createCountdown(-1000, 3, 1, u.tileX, u.tileY, 1, false);
			}
			else if ((u.statusFlags & 0x800) != 0)
			{
				Game.addPoints(Game.scoreBonus, 0);
				Effect.createCountdown(Game.scoreBonus, 3, 0, u.tileX, u.tileY, 1, false);
			}
			else if ((u.flags & F_FAILED) == 0)
			{
				Effect.createCountdown(Game.scorePop, 3, 0, u.tileX, u.tileY, 1, false);
			}
			sfx = 25;
		}
		
		// A style 2 removal adds one point outside levelType 17.
		if (Game.levelType != 17 && (u.statusFlags & 0x200) == 0 && style == 2)
		{
			Game.score++;
			Game.levelScore++;
		}
		
		// Shows the mode 11 hint once.
		if (Game.mode == 11 && !Game.hintShown && !Game.hintsOff)
		{
			Effect.createFixed(95, 800, 12);
			Game.hintShown = true;
		}
		
		if (Game.trackKinds)
		{
			boolean tracked = false;
			
			for (int t = 0; t < Game.trackedKinds.length; t++)
			{
				if (u.kind == Game.trackedKinds[t])
				{
					tracked = true;
					break;
				}
			}
			
			if (tracked) Game.trackUnit(u);
		}
		
		if (sfx >= 0)
		{
			// Sound 35 stops music and sleeps 300 ms on the calling thread.
			if (sfx == 35 && Settings.isEnabled(0) && !Game.isMuted())
			{
				Game.stopMusic();
				try
				{
					Thread.sleep(300L);
				}
				catch (Exception e) {}
			}
			
			Game.playSfx(sfx);
		}
	}
	
	public static final Unit obtain()
	{
		// Hands out the next pooled unit after the live range, or null when all 200 are live.
		if (liveCount >= 200) return null;
		
		Unit u = liveUnits[liveCount];
		spawnPending = false;
		liveCount++;
		u.flags |= 0x2000;
		return u;
	}
	
	private static void freeUnit(short index)
	{
		// Returns the unit to the pool: unlinks it from its board and neighbours, swaps it to the
		// end of the live range and resets it.
		Unit u = index == -1 ? null : unitPool[index];
		liveCount--;
		Game.unlinkUnit(u);
		u.detachAll();
		
		int t;
		// Linear search of the live array for the unit.
		for (t = 0; liveUnits[t] != u; t++) {}
		
		liveUnits[t] = liveUnits[liveCount];
		liveUnits[liveCount] = u;
		u.reset();
	}
	
	public static final void resetAll()
	{
		// Resets every pooled unit without recreating any.
		for (short index = 0; index < 200; index++)
		{
			if (unitPool[index] != null) unitPool[index].reset();
		}
		
		liveCount = 0;
		Game.resetEffects();
		clearGrid();
	}
	
	public static void setFailed(Unit u)
	{
		// Detaches the unit and starts its fall; Game.prevMode records the current mode so tick
		// knows when the mode changes.
		u.actorIndex = -2;
		u.velX = 0;
		u.velY = 0;
		u.flags |= F_FAILED;
		Game.prevMode = Game.curMode;
		u.recoverTimer = 150;
	}
	
	final void arcToCatcher(boolean withEffect)
	{
		// Sends the unit along an arc to the catch point; for tileX 100 and goal 160 it faces 5,
		// gets moveRange 80, goalX 80 and velX 2.
		flags &= ~F_CHASE;
		flags |= F_SCRIPTED;
		
		int goal = Game.catchXs[Game.catchIndex];
		int top = Effect.getY(Game.playerActor);
		
		direction = tileX <= goal ? 5 : 4;
		moveRange = 4 * (goal - tileX < 0 ? -(goal - tileX) : goal - tileX) / 3;
		// The arc is at least 26 pixels wide and 48 pixels high.
		moveRange = moveRange < 26 ? 26 : moveRange;
		goalY = 4 * (top - tileY < 0 ? -(top - tileY) : top - tileY) / 3;
		goalY = goalY < 48 ? 48 : goalY;
		goalX = direction == 5 ? tileX - (moveRange >> 2) : tileX + (moveRange >> 2);
		goalBaseY = top;
		
		// Wider arcs move faster: below 36 at 1 px, below 108 at 2 px, else 3 px per frame.
		if (moveRange < 36) velX = 1 << 16;
		else if (moveRange < 108) velX = 2 << 16;
		else velX = 3 << 16;
		
		if (withEffect)
		{
			Effect.releaseEffect(overlay);
			overlay = Effect.createAnimated(Game.fonts[28], 0, tileX, tileY, 81, 800, 30, 15);
			Effect.chainAnim(overlay, 61, 20);
			Effect.markPersistent(overlay);
		}
	}
	
	final void launchSide(int index)
	{
		// Slot index % 3 of 0 starts high, the others start low and 3 pixels further right each.
		if (index % 3 < 1)
		{
			posX = 173 + 3 * (index % 3) << 16;
			posY = 94 + 30 * (index % 3) << 16;
		}
		else
		{
			posX = 188 + 3 * (index % 3) << 16;
			posY = 274 - 30 * (index % 3) << 16;
		}
		
		direction = 5;
		// index 1 gives velX (-10 << 16) / 10, which is -65536.
		velX = (-13 + 3 * (index % 3) << 16) / 10;
		velY = -(Game.randBetween(10, 12) << 16) / 10;
		flags |= F_CHASE;
		
		if (direction == 4) Game.randBetween(120, 350);
		else Game.randBetween(-300, -120);
		
		// slow is 1 when velX is below 2.0 in 16.16, which includes every leftward velocity; those
		// units lose a third of their speed after scaling.
		int slow = velX < 131072 ? 1 : 0;
		// Integer scaling: speedScale 3 multiplies the velocity by 2.
		velX *= 2 * Game.speedScale / 3;
		velY *= 2 * Game.speedScale / 3;
		updateFacing();
		velX -= slow * velX / 3;
		velY -= slow * velY / 3;
		burstTicks = 3;
	}
	
	final void launchCenter()
	{
		posX = 160 << 16;
		posY = 192 << 16;
		
		// Alternates sides by launchIndex, or picks one at random for ghost kinds.
		int side = launchIndex % 2;
		if (kind >= 46 && kind <= 50 || kind == 86) side = Game.randBetween(0, 2);
		
		direction = side == 0 ? 4 : 5;
		velX = direction == 4 ? -(Game.randBetween(1, 3) << 16) : Game.randBetween(1, 3) << 16;
		velY = -(Game.randBetween(1, 3) << 16);
		flags |= F_CHASE;
		
		if (direction == 4) Game.randBetween(120, 350);
		else Game.randBetween(-300, -120);
		
		int slow = velX < 131072 ? 1 : 0;
		// Scales by the integer speedScale / 3.
		velX *= Game.speedScale / 3;
		velY *= Game.speedScale / 3;
		updateFacing();
		velX -= slow * velX / 3;
		velY -= slow * velY / 3;
		burstTicks = 3;
	}
	
	private void fire()
	{
		// Makes sure an animated overlay exists, then slows the burst and may start a burst
		// marker.
		if (!(overlay != null && overlay.anim != null))
		{
			if (overlay != null)
			{
				Effect.releaseEffect(overlay);
				overlay = null;
			}
			overlay = Effect.createAnimated(Game.fonts[28], 0, tileX, tileY, kind, 300, 20, 15);
			Effect.markPersistent(overlay);
		}
		
		if (burstTicks > 0)
		{
			// Ghost kinds do not use up their burst ticks.
			if (!(kind >= 46 && kind <= 50 || kind == 86)) burstTicks--;

			// Each call removes one sixth of the velocity.
			int dx = velX / 6; int dy = velY / 6;
			velX -= dx; velY -= dy;
			
			if (!(kind >= 46 && kind <= 50 || kind == 86) && burstTicks > 0)
			{
				Game.burstTick++;
				
				// A burst needs a speed above about 105 px (squared speed 11000) and, after the
				// first burst, burstDelay ticks since the last one.
				if ((velX >> 16) * (velX >> 16) + (velY >> 16) * (velY >> 16) < 11000 ||
					Game.burstCount > 0 && Game.burstTick < Game.burstDelay) return;

				int roll = Game.randBetween(0, 100);

				if (Game.burstCount > 0)
				{
					// Bursts only happen more than 24 pixels above floorY.
					if (roll < Game.burstChanceRepeat && tileY < Game.floorY - 24)
					{
						launchBurstMarker();
						return;
					}
				}
				else if (roll < Game.burstChanceFirst && tileY < Game.floorY - 24) launchBurstMarker();
			}
		}
	}
	
	private void enterRetreat()
	{
		// Switches to the flee state and aims at the table exit point.
		flags &= ~Unit.F_FAILED; flags &= ~Unit.F_EJECTING;
		flags |= Unit.F_FLEE; this.actorIndex = -2;
		if (overlay != null) { Effect.releaseEffect(overlay); overlay = null; }
		short tx = Game.tableValue(3, 51, 2);
		short ty = Game.tableValue(3, 51, 3);
		// Velocity is a whole-pixel eleventh of the distance, added whole per frame by tick, so
		// about 11 frames reach the exit.
		int kx = (tx - tileX) / 11, ky = (ty - tileY) / 11;
		velX = kx << 16; velY = ky << 16;
		Effect.markPersistent(Effect.createAnimated(Game.fonts[73], 0, 0, 0, 1, 400, 10, 1));
	}
	
	private void turnGhost()
	{
		// Turns the unit into a ghost arcing toward the screen bottom at y 192, away from the
		// nearer side.
		if (Game.alwaysCatch || !Game.canCatch()) destroy(this, 3);
		
		flags &= ~Unit.F_CHASE; flags |= Unit.F_SCRIPTED;
		direction = tileX <= Game.screenWidth >> 1 ? 5 : 4;
		// Random arc width of 53 to 146 pixels.
		moveRange = Game.randBetween(53, 146);
		goalY = 192 - tileY;
		goalX = direction == 5 ? tileX - (moveRange >> 1) : tileX + (moveRange >> 1);
		goalBaseY = 192;
		
		if (moveRange < 36) velX = 1 << 16;
		else if (moveRange < 108) velX = 2 << 16;
		else velX = 3 << 16;

		kind = 86;
		spawnFor(this);
		Game.activeGhost = this;
	}
	
	private void launchBurstMarker()
	{
		// Shows frame 62 + kind and cuts velocity to a sixth; an overlay already on that frame is
		// left as is.
		int frame = 62 + kind;
		
		if (overlay == null)
			overlay = Effect.createAnimated(Game.fonts[28], 0, tileX, tileY, frame, 800, 30, 15);
		else
		{
			if (Effect.getAnimIndex(overlay) == frame) return;
			
			Effect.releaseEffect(overlay);
			overlay = Effect.createAnimated(Game.fonts[28], 0, tileX, tileY, frame, 800, 30, 15);
		}
		
		velX /= 6; velY /= 6;
		Game.burstCount++;
		Game.burstTick = 0;
	}
	
	
	/* -------------------------------------------------------------------------
	 * Game Logic Helpers
	 * ------------------------------------------------------------------------- */
	
	private boolean hostileNear()
	{
		// True only for a chasing unit with no burst left and no animated overlay; tick then skips
		// its wall and ceiling bounces.
		if ((flags & Unit.F_CHASE) != 0 && burstTicks <= 0 && !(overlay != null && overlay.anim != null)) return true;
		return false;
	}
	
	private void checkExit()
	{
		// Ghost kinds beyond the exit point on their side of travel are rescued and removed.
		if (kind >= 46 && kind <= 50 || kind == 86)
		{
			short tx = Game.tableValue(3, 51, 2);
			short ty = Game.tableValue(3, 51, 3);
			
			if ((velX < 0 && tileX <= tx && tileY <= ty) || (velX >= 0 && tileX > tx && tileY <= ty))
			{
				// Adds kind - 85, which is 1 for kind 86.
				Game.rescuedCount += kind - 86 + 1;
				flags |= Unit.F_REMOVE;
			}
		}
	}
	
	final boolean canSteer()
	{
		// True only for units in no special motion state, not held and with no pending drop.
		if ((flags & Unit.F_FAILED) != 0) return false;
		if ((flags & Unit.F_CHASE) != 0) return false;
		if ((flags & Unit.F_SCRIPTED) != 0 || (flags & Unit.F_FLEE) != 0) return false;
		if ((flags & Unit.F_HELD) != 0) return false;
		if (cooldown >= 0) return false;
		return true;
	}
	
	final void doCollect()
	{
		// Becomes kind 83 with a collect animation.
		kind = 83;
		overlay = Effect.createAnimated(Game.fonts[28], 0, tileX, tileY, 59, 200, 20, 15);
		Game.playSfx(31);
	}
	
	final void release()
	{
		// Resolves a match, frees the board, and destroys the unit with style 3.
		resolveMatch(0);
		Game.clearUnit(this);
		Game.releaseActor(actorIndex, false);
		destroy(this, 3);
		flags |= Unit.F_REMOVE;
	}
	
	private void move()
	{
		// Ghost kinds use the bounds of their current frame to test whether they are clear of
		// obstacles.
		if (kind >= 46 && kind <= 50 || kind == 86)
		{
			if (overlay != null && overlay.anim != null)
			{
				int frame = overlay.anim.frameNum;
				Game.fonts[28].getRect(frame, 0, Game.rect, 0);
			}
			else Game.fonts[28].getRect(kind, 0, Game.rect, 0);
			
			// A clear ghost below the table line arcs to the catcher and scores a touch.
			if ((Game.alwaysCatch || !Game.canCatch()) && tileY > Game.tableValue(3, 7, 3) 
				&& Game.canUse(0) && 
				Game.isClear(tileX + Game.rect[0], tileY + Game.rect[1], 
							Game.rect[2], Game.rect[3])) 
			{
				arcToCatcher(true);

				Effect.createCountdown(Game.scoreTouch, 3, 4, tileX, tileY, 1, false);
				Game.addPoints(Game.scoreTouch, 2);
				Game.playSfx(52); Game.addScore(100);
			}
		}
	}
	
	private static void checkCatch(Unit u)
	{
		// Only chasing or scripted units with an animated overlay can be caught.
		if ((u.flags & Unit.F_CHASE) == 0 && (u.flags & Unit.F_SCRIPTED) == 0) return;
		
		if (u.overlay != null && u.overlay.anim != null)
		{
			int frame = Game.playerActor.anim.frameNum;
			int x = Effect.getX(Game.playerActor);
			int y = Effect.getY(Game.playerActor);
			// The player's rectangle is mirrored unless flag 0x20 is set.
			int mirror = (Game.playerActor.flags & 0x20) != 0 ? 0 : 1;
			Game.fonts[55].getRect(frame, 0, Game.rect, mirror);
		
			int left = x + Game.rect[0];
			int top = y + Game.rect[1];
		
			// Ghost kinds inside the player's rectangle are caught.
			if ((u.kind >= 46 && u.kind <= 50 || u.kind == 86) &&
				u.tileX >= left && u.tileX <= left + Game.rect[2] && u.tileY >= top && u.tileY <= top + Game.rect[3])
			{
				fallAway(u, true);
				return;
			}

			// Others must be at least 6 pixels below its top.
			if (u.tileX >= left && u.tileX <= left + Game.rect[2] && u.tileY >= top + 6 && u.tileY <= top + Game.rect[3])
			{
				u.actorIndex = -2; u.velX = 0; u.velY = 0;
				u.flags &= ~Unit.F_EJECTING;
				Effect.releaseEffect(u.overlay);
				u.overlay = null;

				int frame2 = Game.playerActor.anim.frameNum;
				int x2 = Effect.getX(Game.playerActor);
				int y2 = Effect.getY(Game.playerActor);
				int mirror2 = (Game.playerActor.flags & 0x20) != 0 ? 0 : 1;
				Game.fonts[55].getRect(frame2, 0, Game.rect, mirror2);

				int left2 = x2 + Game.rect[0];
				int top2 = y2 + Game.rect[1];
			
				Effect.markPersistent(Effect.createAnimated(Game.fonts[38], 0, left2 + (Game.rect[2] >> 1), top2, 20, 200, 10, 1));
				u.flags |= Unit.F_REMOVE;
				Effect.createCountdown(10, 3, 4, left2 + (Game.rect[2] >> 1), top2, 1, false);
				Game.addPoints(10, 2);
			}
		}
	}
	
	private static void bounceOffCatcher(Unit u)
	{
		// Tests the unit's sprite box against the player's rectangles 1 and then 2.
		if ((u.flags & Unit.F_CHASE) == 0 && (u.flags & Unit.F_SCRIPTED) == 0) return;

		if (u.overlay != null && u.overlay.anim != null)
		{
			int w = Game.fonts[28].width(u.kind);
			int h = Game.fonts[28].height(u.kind);
			int cx = u.tileX - (w >> 1);
			int cy = u.tileY - (h >> 1);

			int frame = Game.playerActor.anim.frameNum;
			int x = Effect.getX(Game.playerActor);
			int y = Effect.getY(Game.playerActor);
			int mirror = (Game.playerActor.flags & 0x20) != 0 ? 0 : 1;
			Game.fonts[55].getRect(frame, 1, Game.rect, mirror);
			
			int left = x + Game.rect[0];
			int top = y + Game.rect[1];
			int right = left + Game.rect[2];
			int bottom = top + Game.rect[3];
			int unitBottom = cy + h;
			int unitRight = cx + w;
			
			if (right >= cx && left <= unitRight && bottom >= cy && top <= unitBottom)
			{
				// Ghost kinds touching from above arc back to the catcher.
				if (u.tileY < top && (u.kind >= 46 && u.kind <= 50 || u.kind == 86))
				{
					u.arcToCatcher(false); return;
				}
				
				// Reverses velX only when moving toward the rectangle and more than 3 pixels off
				// its left edge.
				if (cx - left < -3 && u.velX > 0 || cx - left > 3 && u.velX < 0)
					u.velX = -u.velX;
				
				u.updateFacing();
				u.updatePos();
				return;
			}
			
			Game.fonts[55].getRect(frame, 2, Game.rect, mirror);
			int left2 = x + Game.rect[0];
			int top2 = y + Game.rect[1];
			int right2 = left2 + Game.rect[2];
			int bottom2 = top2 + Game.rect[3];

			if (right2 >= cx && left2 <= unitRight && bottom2 >= cy && top2 <= unitBottom)
			{
				if (u.tileY < top2 && (u.kind >= 46 && u.kind <= 50 || u.kind == 86))
				{
					u.arcToCatcher(false); return;
				}
				
				if (cx - left2 < -3 && u.velX > 0 || cx - left2 > 3 && u.velX < 0)
					u.velX = -u.velX;
				
				u.updateFacing();
				u.updatePos();
				return;
			}
		}
	}
	
	final void setKindFrom(int kind, boolean combatOnly, int delay)
	{
		// Changes kind and starts a countdown only when the kind differs; with combatOnly,
		// non-combat units are left alone.
		if (combatOnly && !isCombatUnit()) return;
			
		if (kind != this.kind)
		{
			lastKind = this.kind;
			this.kind = kind;
			queueAction(delay);
			Game.playSfx(38);
		}
	}
	
	final int getCargoA()
	{
		// Cargo values exist only on kind 51; others return -1.
		if (kind == 51) return cargoBits & 255;
		else return -1;
	}
	
	final int getCargoB()
	{
		if (kind == 51) return cargoBits >> 16;
		else return -1;
	}
	
	private boolean useItem()
	{
		// Applies the selected item if it has uses left and returns whether one was used.
		if (Game.itemsLocked) return false;
		boolean good;
		
		// Item 2 drops or finishes every non-held unit more than 22 pixels above this one's top.
		if (Game.selectedItem == 2 && Game.itemUses[2] < Game.itemLimits[2])
		{
			Game.itemUses[2]++;
			Game.triggerEvent(2);

			int head = this.tileY - 22;
			for (int i = 0; i < Unit.liveCount; i++)
			{
				Unit u = Unit.liveUnits[i];
				if (u.tileY > head)
				{
					if (u != null && (u.flags & Unit.F_HELD) == 0)
					{
						if (u.kind == 52)
							finishAction(u);
						else
						{
							u.statusFlags |= 0x1000;
							scheduleDrop(u, 0, true);
							destroy(u, 0);
						}
					}
				}
			}

			Game.playSfx(25);
			Game.setHud(Game.tableValue(77, Game.itemRow(2), 6));
			good = true;
		}
		else if (Game.selectedItem == 1 && Game.itemUses[1] < Game.itemLimits[1])
		{
			// Item 1 destroys this unit with style 14.
			Game.itemUses[1]++; Game.triggerEvent(1);
			Game.spawnEffect(posX, posY, 33);
			destroy(this, 14);
			Game.playSfx(25);
			Game.setHud(Game.tableValue(77, Game.itemRow(1), 6));
			good = true;
		}
		else if (Game.selectedItem == 0 && Game.itemUses[0] < Game.itemLimits[0])
		{
			// Item 0 destroys this unit with style 0.
			Game.itemUses[0]++; Game.triggerEvent(0);
			Game.spawnEffect(posX, posY, 22);
			destroy(this, 0);
			Game.playSfx(25);
			Game.setHud(Game.tableValue(77, Game.itemRow(0), 6));
			good = true;
		}
		else good = false;

		if (good && Game.phase == 2) Game.setMode(98);

		return good;
	}
	
	private void collectNearbyAll()
	{
		// Drops each free neighbour with increasing delay, pulls the board back toward its origin,
		// and then removes this unit for 300 points.
		int n = 1;
		
		for (int t = 0; t < 6; t++)
		{
			Unit u = followers[t];
			
			if (u != null && (u.flags & Unit.F_HELD) == 0 && u.kind != 39)
			{
				u.prevX = u.posX - posX;
				u.prevY = u.posY - posY;
				Game.addPoints(Game.scorePop, 0);
				if (u.kind == 52) finishAction(u);
				else { u.statusFlags |= 0x1000; scheduleDrop(u, n++, true); }

				Actor b = Game.actors[actorIndex];
				// Offset of this unit from the board origin, moved back by -rx, -ry per neighbour.
				int rx = posX - b.originX;
				int ry = posY - b.originY;
				Game.moveActor(actorIndex, -rx, -ry);
			}
		}
		
		if (actorIndex > -1 && Game.actors[actorIndex].type == 25) Game.hold(this);
		Game.clearUnit(this);
		destroy(this, 0);
		Game.addScore(300); Game.collectedTotal++;
		if (Game.phase == 2) Game.setMode(98);
	}

	
	/* -------------------------------------------------------------------------
	 * Lifecycle
	 * ------------------------------------------------------------------------- */
	
	private void dropSelf()
	{
		// Flags the unit for removal at the next updateAll and releases the board it started the
		// frame on.
		flags |= Unit.F_REMOVE;
		
		if (lastActorIndex >= 0)
			Game.releaseActor(lastActorIndex, false);
		
		Game.dropUnit(this);
	}
	
	/* -------------------------------------------------------------------------
	 * Static Utilities & Event Handlers
	 * ------------------------------------------------------------------------- */
	
	static final void killGhost(Unit u)
	{
		// Removes the ghost with effects, 1000 points and a queued bounty.
		Effect.releaseEffect(u.overlay); u.overlay = null;
		Effect.createAnimated(Game.fonts[28], 0, u.tileX, u.tileY, 104, 200, 10, 7);
		Effect.createCountdown(1000, 3, 4, u.tileX, u.tileY, 1, false);
		u.flags |= Unit.F_REMOVE; Game.setMode(100);
		Game.addPoints(1000, 1);
		Game.bonusKills++;
		// The bounty's delay grows 57/100 per pixel of height above the field bottom from a base of
		// 1650. It is then scaled by 25/1000 and by (difficulty + 1)/25. For example, 100 px up at
		// difficulty 0 gives (1650 + 57) * 25 / 1000 = 42, then 42 / 25 = 1.
		int delay = bountyDelayBase + bountyDelayRate * (Game.fieldHeight - u.tileY) / 100;
		delay = delay * 25 / 1000;
		delay = delay * (Game.difficulty + 1) / 25;
		int frame;
		// Chapters 3 and 4 use bounty frames 2 and 1, others 0.
		switch (Game.chapter)
		{
			case 3: frame = 2; break;
			case 4: frame = 1; break;
			default: frame = 0; break;
		}
		Effect.queueSpawn(30, frame, u.tileX - 50, Game.bountyY, 0, 100, delay, 0);
				
		Game.playSfx(34);
	}

	static final void fallAway(Unit u, boolean caught)
	{
		// Detaches and stops the unit, scores a catch or a mid-air drop, and counts the rescue.
		u.actorIndex = -2; u.velX = 0; u.velY = 0;
		u.flags &= ~Unit.F_EJECTING;
		Effect.releaseEffect(u.overlay); u.overlay = null;
		
		if (caught)
		{
			int frame = Game.playerActor.anim.frameNum;
			int x = Effect.getX(Game.playerActor);
			int y = Effect.getY(Game.playerActor);
			int mirror = (Game.playerActor.flags & 0x20) != 0 ? 0 : 1;
			Game.fonts[55].getRect(frame, 0, Game.rect, mirror);

			x += Game.rect[0];
			y += Game.rect[1];
			
			Effect.createAnimated(Game.fonts[38], 0, x + (Game.rect[2] >> 1), y, 21, 200, 10, 1);

			Effect.createCountdown(Game.scoreCatch, 3, 4, x + (Game.rect[2] >> 1), y, 1, false);
			Game.addPoints(Game.scoreCatch, 2);
		}
		
		Game.rescuedCount += u.kind - 86 + 1;
		u.flags |= Unit.F_REMOVE;

		// A drop above floorY - 12 scores and returns.
		if (u.tileY < Game.floorY - 12 && !caught)
		{
			Effect.createCountdown(Game.scoreDrop, 3, 4, u.tileX, u.tileY, 1, false);
			Game.addPoints(Game.scoreDrop, 2);
			return;
		}
		
		if (caught) Game.startScene(51, 1, false, false);
	}

	static final void toCargo(Unit u)
	{
		if (u.overlay != null)
		{
			Effect.releaseEffect(u.overlay);
			u.overlay = null;
		}

		// Becomes kind 52 with a chained animation.
		u.kind = 52; u.overlay = Effect.createAnimated(Game.fonts[28], 0, 
					u.tileX, u.tileY, 105, 200, 
					30, 15);
		Effect.markPersistent(u.overlay); Effect.chainAnim(u.overlay, 52, 20);
	}

	static final void finishAction(Unit u)
	{
		// Destroying a kind 52 unit on levelType 9 counts as a goal.
		if (u.kind == 52 && Game.levelType == 9) Game.onGoalDestroyed();
		Game.clearCount();
		scheduleDrop(u, 0, true);
	}

	static final boolean isEdgeKind(int kind, int tile)
	{
		// True for kind 0 with tile 0 or -1, and kind 1 with tile -1.
		if (kind == 0 && tile == 0 || kind == 0 && tile == -1 || kind == 1 && tile == -1) return true;
		return false;
	}
	
	static final void toggleHold(Unit u)
	{
		if ((u.flags & Unit.F_PAUSED) != 0) u.flags &= ~F_PAUSED;
		else u.flags |= F_PAUSED;

		Game.playSfx(29);
	}

	static void queueActionFlag(boolean b)
	{
		// Succeeds when every held board unit matches state b, or when exactly one differs and no
		// other held unit exists; success enters mode 24. A second mismatch returns at once.
		int heldCount = 0;
		int mismatched = 0;

		for (int t = 0; t < Unit.liveCount; t++)
		{
			Unit u = Unit.liveUnits[t];
			if ((u.flags & Unit.F_FAILED) == 0 && u.actorIndex > -1)
			{
				if ((u.flags & Unit.F_HELD) != 0 && ((u.flags & Unit.F_PAUSED) != 0) != b)
				{
					if (mismatched != 0) return;
					mismatched++;
				}
				else if ((u.flags & Unit.F_HELD) != 0) heldCount++;
			}
		}

		if (mismatched == 0 || mismatched == 1 && heldCount == 0)
		{
			Game.setMode(24);
			Game.playSfx(30);
		}
	}
	
	static final void spawnFor(Unit u)
	{
		int frame;

		// Rebuilds the overlay for kinds 7, 52, 53 and 86; other kinds end up with no overlay.
		if (u.overlay != null)
		{
			Effect.releaseEffect(u.overlay);
			u.overlay = null;
		}

		switch (u.kind)
		{
			case 7: frame = 7; break;
			case 52: frame = 52; break;
			case 53: frame = 53; break;
			case 86: frame = 61; break;
			default: return;
		}

		u.overlay = Effect.createAnimated(Game.fonts[28], 0, u.tileX, u.tileY, frame, 800, 20, 15);
		Effect.markPersistent(u.overlay);
	}
	
	private static void setKindQueue(Unit u, int index)
	{
		// Marks the unit to shake; kind 10 stores index, kinds 40 and 55 step their queue.
		u.statusFlags |= 0x2000;

		if (u.kind == 10)
		{
			u.queueIndex = (byte)index;
			return;
		}
		
		if (u.kind == 40 || u.kind == 55)
			u.queueIndex++;
	}

	static boolean isCombatKind(Unit u)
	{
		// True only for kinds 81, 82 and 83.
		if (u.kind != 81 && u.kind != 82 && u.kind != 83)
			return false;
			
		return true;
	}
	
	final boolean isIdle()
	{
		// True for non-held combat kinds and for kinds 40 and 55.
		if ((kind < 7 && (flags & Unit.F_HELD) == 0) ||
			kind == 40 || kind == 55)
			return true;
			
		return false;
	}
}
