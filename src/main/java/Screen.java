/*
 * Each instance is a grid piece that falls toward the lowest free cell of its column, as reported
 * by Scene.findFreeRow, and locks into Scene's grid when it stops. Pieces listed in
 * Scene.activePieces form the player's line. The static tick reads keys to turn or shift that line
 * and runs a landing countdown shared by the whole line; it uses hitCount, which advance raises
 * when a controlled piece reaches its floor. advance moves a piece and runs its timed states,
 * which setState enters along with their timers and Scene.lockCount changes. paint draws the piece
 * with an easing offset after shifts and a flight toward a target in the later states, while
 * propagate collects connected settled pieces of the same lane into a list.
 */
import javax.microedition.lcdui.Graphics;

public final class Screen extends Actor {
   public static SpriteSet spriteSheet;
   public static SpriteSet bossSprite = null;
   public static final int[] walkFrames = new int[]{0, 1, 2, 1};
   public static final int[] frameOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 12, 13, 15, 8, 9, 10, 11, 11};
   public static int[] typeIds = new int[]{1, 2, 3, 4, 5, 6, 7};
   /**
    * Spawn tallies indexed by a piece's lane, raised in spawn together with totalSpawned. pickKind
    * turns them into percentages to keep each kind near its drop odds. The array is sized to
    * typeIds, so lane must stay below typeIds.length.
    */
   public static int[] spawnCounts = new int[typeIds.length];
   public static int totalSpawned = 0;
   /**
    * Length in milliseconds of the flight in state 8. paint interpolates by (fullDuration -
    * deathTimer) / fullDuration, so the piece is halfway at a deathTimer of 350.
    */
   public static int fullDuration = 700;
   public static int altSize = 100;
   public static int deadFrames = 11;
   public static int hitRange = 200;
   public static int flashFrames = 8;
   public static int flashFrame = 9;
   public static int deathFrame = 14;
   /**
    * State code: 0 is falling and 1 is settled in the grid. States -1, 6 and 10 count down
    * stateTimer, states 3, 7 and 8 animate, and states 4 and 9 end with the piece inactive.
    */
   public int state2;
   /**
    * Selects the drawn frame through typeIds and the spawn tally slot; propagate only joins
    * neighbours with an equal lane.
    */
   public int lane;
   public int depth;
   /**
    * Milliseconds left in states -1, 6 and 10; setState loads 400.
    */
   public int stateTimer;
   /**
    * Milliseconds left of a flight toward target: 400 when entering state 2 and fullDuration when
    * entering state 8. paint and states 3 and 8 read it.
    */
   public int deathTimer;
   public Point target = new Point();
   /**
    * Milliseconds left of the visual ease after a shift. paint offsets the piece by knockVelocity
    * * knockback / 300, so the offset shrinks to zero as this counts from 300 down to 0.
    */
   public int knockback;
   public Point knockVelocity = new Point();
   /**
    * Target column and row. The piece falls until its screen y reaches row * cellSize.
    */
   public Point gridPos = new Point();
   public ListNode sweepA = new ListNode(this);
   public ListNode sweepB = new ListNode(this);
   public ListNode sweepC = new ListNode(this);
   /**
    * When false, vertical motion stops for every controlled piece, so the line stays together
    * while one of its pieces rests. tick rebuilds it every frame.
    */
   public static boolean canMove = true;
   /**
    * Controlled pieces that reached their floor since the last tick; advance raises it and tick
    * reads and clears it.
    */
   public static int hitCount = 0;
   /**
    * Set when the landing countdown runs out. While it is true, controlled pieces may lock, and
    * the line cannot be turned or shifted.
    */
   public static boolean cooldownOver = false;
   public static int cooldown;
   /**
    * Orientation of the controlled line, from 0 to 3, passed to shiftLine as its direction.
    */
   public static int laneIndex;
   /**
    * The comboCount value at this piece's last visit by propagate, so a single sweep adds the
    * piece at most once.
    */
   public int lastPulse;
   public int speedCap;
   public int speed;
   public int acceleration;
   public static int baseSpeed = GameUtils.FIXED_ONE;
   public static int resetSpeed = 0;
   public static int turnSpeed = 6;
   /**
    * Pixel size of a cell, shared by all pieces. spawn overwrites it with the sprite frame width,
    * so every cell-to-pixel conversion uses the current sheet.
    */
   public static int cellSize = 16;
   /**
    * Number of columns; controlled pieces must keep their columns between 0 and laneCount - 1.
    */
   public static int laneCount = 6;
   public static int lockFrames = 10;
   /**
    * Length of the landing countdown in milliseconds.
    */
   public static int pauseLength = 400;

   /**
    * Resets the piece for a new fall from cell (col, row) and registers it as controlled. It
    * returns false without activating the piece when the column's free row is negative, though the
    * spawn tallies are raised either way.
    */
   public final boolean spawn(int col, int row, int lane, int type, int maxSpeed) {
      super.begin(spriteSheet, 0);
      this.lane = lane;
      this.lastPulse = 0;
      this.state2 = 0;
      // Lower rows fall faster: with baseSpeed as one unit, row 2 gives (2+1)/3 = one, so
      // acceleration is baseSpeed/4 + 15*baseSpeed/4 = 4*baseSpeed.
      this.acceleration = baseSpeed / 4 + GameUtils.fixedMultiply(baseSpeed * 4 - baseSpeed / 4, GameUtils.intToFixed(row + 1) / 3);
      this.speed = 0;
      this.speedCap = maxSpeed;
      // Read before placeAtCell so the pixel position uses this sheet's cell size.
      cellSize = spriteSheet.frameSize.posX;
      this.sweepB.next = null;
      this.sweepB.previous = null;
      this.sweepA.previous = null;
      this.sweepA.previous = null;
      this.depth = 0;
      ++totalSpawned;
      ++spawnCounts[lane];
      this.knockVelocity.posX = 0;
      this.knockVelocity.posY = 0;
      this.knockback = 0;
      this.deathTimer = 0;
      this.placeAtCell(col, row);
      this.gridPos.posX = col;
      this.gridPos.posY = Scene.findFreeRow(col);
      if (this.gridPos.posY >= 0) {
         super.active = true;
         Scene.setPieceActive(this, 0);
         Game.setObjectGroup(this, -1);
         return true;
      } else {
         return false;
      }
   }

   public final void placeAtCell(int col, int row) {
      this.setPosition(col * cellSize, row * cellSize);
   }

   public final void advance(int deltaTime) {
      this.knockback -= deltaTime;
      if (this.knockback < 0) {
         this.knockback = 0;
         this.knockVelocity.posX = 0;
         this.knockVelocity.posY = 0;
      }

      if (this.state2 == 0) {
         // Refreshed every frame because the free row changes as other pieces lock into or leave
         // the column.
         this.gridPos.posY = Scene.findFreeRow(this.gridPos.posX);
         this.speed += this.acceleration * deltaTime;
         if (this.speed > this.speedCap) {
            this.speed = this.speedCap;
         }

         super.velocity.posY = this.speed;
         boolean isMoving = false;
         // Only pieces in Scene.activePieces steer sideways and obey canMove and the speed keys;
         // others fall straight down.
         if (isActive(this)) {
            isMoving = true;
            // Slides toward the target column at turnSpeed cells per time unit; any overshoot is
            // clamped further down.
            if (super.screenPos.posX < this.gridPos.posX * cellSize) {
               super.velocity.posX = GameUtils.intToFixed(cellSize * turnSpeed);
            } else if (super.screenPos.posX > this.gridPos.posX * cellSize) {
               super.velocity.posX = -GameUtils.intToFixed(cellSize * turnSpeed);
            }

            if (!canMove) {
               super.velocity.posY = 0;
            }

            // Key 6 triples the fall speed and key 1 halves it; if both are held, 6 wins.
            if (Game.isKeyHeld(6)) {
               super.velocity.posY = super.velocity.posY * 3;
            } else if (Game.isKeyHeld(1)) {
               super.velocity.posY = super.velocity.posY / 2;
            }
         }

         super.advance(deltaTime);
         // Snaps the piece onto its floor row. A controlled piece landing here counts toward
         // hitCount, which starts tick's countdown.
         if (super.screenPos.posY >= this.gridPos.posY * cellSize) {
            if (isMoving) {
               ++hitCount;
            }

            super.velocity.posY = 0;
            super.screenPos.posY = this.gridPos.posY * cellSize;
            super.worldPos.posY = GameUtils.intToFixed(super.screenPos.posY);
         }

         if (super.velocity.posX > 0) {
            if (super.screenPos.posX > this.gridPos.posX * cellSize) {
               super.velocity.posX = 0;
               super.screenPos.posX = this.gridPos.posX * cellSize;
               super.worldPos.posX = GameUtils.intToFixed(super.screenPos.posX);
            }
         } else if (super.velocity.posX < 0 && super.screenPos.posX < this.gridPos.posX * cellSize) {
            super.velocity.posX = 0;
            super.screenPos.posX = this.gridPos.posX * cellSize;
            super.worldPos.posX = GameUtils.intToFixed(super.screenPos.posX);
         }

         // Settled on its target cell: lock in place or drop out if the cell is taken
         if (super.velocity.posY == 0 && (super.velocity.posX == 0 && this.knockback == 0 && cooldownOver || !isMoving)) {
            // Pieces outside Scene.activePieces lock as soon as they stop falling. Controlled pieces
            // also need no sideways motion, no knockback, and cooldownOver set by tick.
            this.knockVelocity.posX = 0;
            this.knockVelocity.posY = 0;
            // If Scene.placePiece refuses the cell, the piece ends in state 4 and is deactivated
            // by the final check on its next advance.
            if (!Scene.placePiece(this.gridPos.posX, this.gridPos.posY, this)) {
               this.setState(4);
               return;
            }

            this.state2 = 1;
            return;
         }
      } else if (-1 == this.state2) {
         this.stateTimer = this.stateTimer - deltaTime;
         if (this.stateTimer <= 0) {
            this.setState(0);
            return;
         }
      } else if (this.state2 == 3) {
         super.advance(deltaTime);
         this.deathTimer = this.deathTimer - deltaTime;
         if (this.deathTimer <= 0) {
            this.setState(4);
            return;
         }
      } else if (this.state2 == 10) {
         this.stateTimer = this.stateTimer - deltaTime;
         if (this.stateTimer <= 0) {
            this.setState(0);
            return;
         }
      } else if (this.state2 == 6) {
         this.stateTimer = this.stateTimer - deltaTime;
         if (this.stateTimer <= 0) {
            this.setState(7);
            return;
         }
      } else if (this.state2 == 7) {
         super.advance(deltaTime);
         if (super.frameIndex == 0) {
            this.setState(8);
            return;
         }
      } else if (this.state2 == 8) {
         super.advance(deltaTime);
         // Keeps the same mask raised in Scene.dirtyFlags on every frame of the flight.
         Scene.dirtyFlags |= 239;
         this.deathTimer = this.deathTimer - deltaTime;
         if (this.deathTimer <= 0) {
            this.setState(9);
            // After the flight, state 9 restores the layer link and the level advances.
            Scene.advanceLevel();
            return;
         }
      } else if (this.state2 == 9) {
         super.active = false;
         return;
      }

      // Also reached on the frame after setState(4) from a failed placement.
      if (this.state2 == 4) {
         super.active = false;
      }

   }

   /**
    * Draws at the fixed-point world position minus the layer offset. It returns false when nothing
    * is drawn, which happens in state 4 and in state 9 and above, except for 7 and 8.
    */
   public final boolean paint(Graphics g, LayerGroup parentScene) {
      int px = super.worldPos.posX - parentScene.preciseOffset.posX;
      int py = super.worldPos.posY - parentScene.preciseOffset.posY;
      if (this.state2 > 3 && (this.state2 < 5 || this.state2 >= 7)) {
         if (this.state2 != 8 && this.state2 != 7) {
            return false;
         } else {
            // The flight is measured from Scene.boardOrigin, and px is rebuilt from worldPos on
            // each paint, so this is a plain linear blend from the piece's spot to target by
            // elapsed time.
            if (this.deathTimer > 0) {
               px += GameUtils.intToFixed(Scene.boardOrigin.posX);
               py += GameUtils.intToFixed(Scene.boardOrigin.posY);
               px += (this.target.posX - px) * (fullDuration - this.deathTimer) / fullDuration;
               py += (this.target.posY - py) * (fullDuration - this.deathTimer) / fullDuration;
            }

            // State 7 always uses the piece's own sheet; state 8 switches to bossSprite when one
            // is loaded, which matches the frame setup in setState.
            if (bossSprite != null && this.state2 != 7) {
               bossSprite.paintFrame(g, GameUtils.fixedToInt(px), GameUtils.fixedToInt(py), super.frameIndex, 0, 0);
            } else {
               super.spr.paintFrame(g, GameUtils.fixedToInt(px), GameUtils.fixedToInt(py), super.frameIndex, 0, 0);
            }

            return true;
         }
      } else {
         // Draws the piece near its pre-shift spot and eases it toward the real one; with
         // knockback at 150, it sits half the stored offset away.
         if (this.knockback > 0) {
            px += (this.knockVelocity.posX - 0) * this.knockback / 300;
            py += (this.knockVelocity.posY - 0) * this.knockback / 300;
         }

         // The same linear flight, over 400 ms, for the deathTimer set by state 2, without the
         // board origin adjustment.
         if (this.deathTimer > 0) {
            px += (this.target.posX - px) * (400 - this.deathTimer) / 400;
            py += (this.target.posY - py) * (400 - this.deathTimer) / 400;
         }

         // Draws the base frame from typeIds[lane], overlays frame flashFrame during the whole
         // flight, and adds frame flashFrames a third of a cell up and to the right while
         // deathTimer is above 200.
         drawSprite(g, GameUtils.fixedToInt(px), GameUtils.fixedToInt(py), typeIds[this.lane]);
         if (this.deathTimer > 0) {
            drawSprite(g, GameUtils.fixedToInt(px), GameUtils.fixedToInt(py), flashFrame);
            if (this.deathTimer > 200) {
               drawSprite(g, GameUtils.fixedToInt(px) + cellSize / 3, GameUtils.fixedToInt(py) - cellSize / 3, flashFrames);
            }
         }

         return true;
      }
   }

   // Flood-fills through settled neighbours of the same lane, collecting them into the list
   public final boolean propagate(DoublyLinkedList list, Screen from, int dist) {
      // Joins only settled pieces not yet visited under the current Scene.comboCount, so
      // comboCount must change between sweeps. A null from starts a sweep with no lane check.
      // depth counts steps from the start piece, which gets dist + 1. It returns true only for a
      // piece that joins.
      if (this.state2 == 1 && Scene.comboCount != this.lastPulse) {
         if (from != null && from.lane != this.lane) {
            return false;
         } else {
            this.depth = dist + 1;
            this.lastPulse = Scene.comboCount;
            // Marked and appended before recursing, so neighbours that look back find it already
            // visited and stop.
            list.addLast(this.sweepB);
            Screen neighbor;
            if ((neighbor = Scene.pieceAt(this.getColumn(), this.getRow() - 1)) != null) {
               neighbor.propagate(list, this, this.depth);
            }

            if ((neighbor = Scene.pieceAt(this.getColumn(), this.getRow() + 1)) != null) {
               neighbor.propagate(list, this, this.depth);
            }

            if ((neighbor = Scene.pieceAt(this.getColumn() - 1, this.getRow())) != null) {
               neighbor.propagate(list, this, this.depth);
            }

            if ((neighbor = Scene.pieceAt(this.getColumn() + 1, this.getRow())) != null) {
               neighbor.propagate(list, this, this.depth);
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Applies the entry actions of the new state, then, when leaving state 1, puts the piece back
    * into falling from its current cell. Scene.lockCount rises on entering 2 and 6 and falls on
    * entering 4 and 9.
    */
   public final void setState(int state) {
      if (-1 == state) {
         this.stateTimer = 400;
      }

      if (state == 10) {
         this.stateTimer = 400;
      } else if (state == 2) {
         this.deathTimer = 400;
         ++Scene.lockCount;
      } else if (state == 4) {
         --Scene.lockCount;
      } else if (state == 6) {
         ++Scene.lockCount;
         this.stateTimer = 400;
      } else if (state == 7) {
         // Starts an animation at frame deadFrames that steps every hitRange ms; advance waits for
         // it to wrap to frame 0.
         super.frameDuration = hitRange;
         super.frameTimer = hitRange;
         super.frameIndex = deadFrames;
      } else if (state == 8) {
         // The piece leaves the main scene layers for the flight; state 9 puts it back at the
         // head.
         Game.mainScene.layers.remove(super.link2);
         Scene.placeBottomRight(this.target);
         // Converted to fixed point to match worldPos, which paint blends from.
         this.target.posX = GameUtils.intToFixed(this.target.posX);
         this.target.posY = GameUtils.intToFixed(this.target.posY);
         this.deathTimer = fullDuration;
         // Without bossSprite, the still frame deathFrame is shown; with it, an animation runs
         // from frame 0 at altSize ms per frame.
         if (bossSprite == null) {
            super.frameDuration = 0;
            super.frameTimer = 0;
            super.frameIndex = deathFrame;
         } else {
            super.frameDuration = altSize;
            super.frameTimer = altSize;
            super.frameIndex = 0;
         }
      } else if (state == 9) {
         Game.mainScene.layers.addFirst(super.link2);
         --Scene.lockCount;
      }

      // Leaving the settled state: start falling again from the current cell
      if (1 != state && 1 == this.state2) {
         // Uses the same row-based acceleration as spawn plus a random term, clears the speed,
         // takes the piece out of Scene's grid and re-targets the current column.
         this.speedCap = resetSpeed;
         this.speed = 0;
         this.acceleration = baseSpeed / 4 + GameUtils.fixedMultiply(baseSpeed * 4 - baseSpeed / 4, GameUtils.intToFixed(this.getRow() + 1) / 3) + GameUtils.intToFixed(Game.random.nextInt() % 10 + 5) / 20;
         Scene.removePiece(this);
         this.gridPos.posX = this.getColumn();
         this.gridPos.posY = Scene.findFreeRow(this.gridPos.posX);
      }

      // Written last so the leave-settled check above still compares against the previous state.
      this.state2 = state;
   }

   public static void drawSprite(Graphics g, int x, int y, int index) {
      spriteSheet.paintFrame(g, x, y, index, 0, 0);
   }

   // Picks a random kind whose share of spawns is still below its odds for the chapter
   public static int pickKind(int chapter) {
      // The chapter picks the dropTable row, capped at the last row, so chapter must be at least
      // 1. Odds are percentages compared with each kind's share of totalSpawned, and kinds with
      // zero odds are redrawn without using up an attempt. Example: odds of 30 with 4 of 10 spawns
      // gives a ratio of 40, so that kind is redrawn. After 50 such rejections, the last kind
      // drawn is returned anyway.
      int attempts = 0;

      int rnd;
      do {
         rnd = Math.abs(Game.random.nextInt() % typeIds.length);
         int odds;
         if ((odds = Scene.dropTable[Math.min(Scene.dropTable.length - 1, chapter - 1)][rnd]) != 0) {
            // With no spawns yet, every kind with non-zero odds is accepted.
            int ratio = totalSpawned == 0 ? 0 : 100 * spawnCounts[rnd] / totalSpawned;
            if (ratio < odds) {
               return rnd;
            }

            ++attempts;
         }
      } while(attempts < 50);

      return rnd;
   }

   /**
    * Runs the player's input and the shared landing countdown once per frame, consuming the
    * hitCount gathered by advance since the previous call. Keys 10, 12 and 8 turn the line
    * forward, keys 9 and 11 turn it back, and keys 2 and 5 shift it left and right.
    */
   public static void tick(int deltaTime) {
      if (Game.isKeyPressed(10) || Game.isKeyPressed(12) || Game.isKeyPressed(8)) {
         stepLane(true, 0);
      } else if (Game.isKeyPressed(9) || Game.isKeyPressed(11)) {
         stepLane(false, 0);
      }

      if (Game.isKeyPressed(2) && canShift(true)) {
         shiftAll(true);
      }

      if (Game.isKeyPressed(5) && canShift(false)) {
         shiftAll(false);
      }

      // A landing starts a pauseLength countdown, and canMove stays false while a piece keeps
      // resting. When the countdown expires, canMove and cooldownOver turn on so resting pieces
      // can lock; cooldownOver is cleared only on a later tick that finds no countdown running.
      if (cooldown > 0) {
         cooldown -= deltaTime;
         if (cooldown <= 0) {
            cooldown = 0;
            canMove = true;
            cooldownOver = true;
         }
      } else {
         cooldownOver = false;
         canMove = hitCount == 0;
      }

      // If no piece rested this frame, the countdown is cancelled so the line keeps falling.
      if (hitCount == 0) {
         cooldown = 0;
         canMove = true;
      } else if (cooldown == 0) {
         cooldown = pauseLength;
      }

      hitCount = 0;
   }

   public static void resetState() {
      cooldownOver = false;
      cooldown = 0;
      canMove = true;
      hitCount = 0;
      // Orientation 0 lays the followers out to the right of the leader.
      laneIndex = 0;
   }

   // Lines up the followers behind the leader in the given direction
   public static void shiftLine(int direction, int verticalOffset) {
      // Follower steps per position after the leader: direction 0 is right, 1 is up, 2 is left and
      // 3 is down. Any other value stacks the followers on the leader.
      int deltaX = 0;
      int deltaY = 0;
      switch(direction) {
      case 0:
         deltaX = 1;
         break;
      case 1:
         deltaY = -1;
         break;
      case 2:
         deltaX = -1;
         break;
      case 3:
         deltaY = 1;
      }

      // Slot 0 is the anchor. A verticalOffset moves it and sets a knock offset, so it is still
      // drawn where it was and eases over 300 ms.
      Screen leader = Scene.activePieces[0];
      if (verticalOffset != 0) {
         leader.screenPos.posY += verticalOffset;
         leader.worldPos.posY = GameUtils.intToFixed(leader.screenPos.posY);
         // Carries over the still-visible offset from an earlier ease, so repeated turns keep the
         // drawn position continuous.
         int knockY = (leader.knockVelocity.posY - 0) * leader.knockback / 300;
         leader.knockVelocity.posY = knockY - GameUtils.intToFixed(verticalOffset);
         leader.knockback = 300;
      }

      for(int i = 1; i < Scene.activeCount; ++i) {
         Screen follower;
         if ((follower = Scene.activePieces[i]) != null) {
            int xBefore = follower.screenPos.posX;
            int yBefore = follower.screenPos.posY;
            // Example: with direction 1, a cellSize of 16 and i of 2, the follower sits 32 pixels
            // above the leader, and its knock offset is its old y minus the new one.
            follower.screenPos.posX = leader.screenPos.posX + i * deltaX * cellSize;
            follower.screenPos.posY = leader.screenPos.posY + i * deltaY * cellSize;
            int previousKnockX = (follower.knockVelocity.posX - 0) * follower.knockback / 300;
            int previousKnockY = (follower.knockVelocity.posY - 0) * follower.knockback / 300;
            follower.knockVelocity.posX = GameUtils.intToFixed(xBefore - follower.screenPos.posX) + previousKnockX;
            follower.knockVelocity.posY = GameUtils.intToFixed(yBefore - follower.screenPos.posY) + previousKnockY;
            follower.knockback = 300;
            // Only the column is set here; advance recomputes the row from Scene.findFreeRow on each
            // tick.
            follower.gridPos.posX = leader.gridPos.posX + i * deltaX;
            follower.worldPos.posX = GameUtils.intToFixed(follower.screenPos.posX);
            follower.worldPos.posY = GameUtils.intToFixed(follower.screenPos.posY);
         }
      }

   }

   // Rotates the line, turning further (up to three retries) while the result does not fit
   private static void stepLane(boolean forward, int retry) {
      // Refuses once cooldownOver is set or after three retries, and never turns a single piece.
      // Each call turns laneIndex one step, wrapping between 0 and 3, so four failed turns bring
      // it back to its start.
      if (!cooldownOver && retry <= 3) {
         if (countActive() <= 1) {
            return;
         }

         boolean needsRetry = false;
         int savedLane = laneIndex;
         if (forward) {
            ++laneIndex;
            if (laneIndex > 3) {
               laneIndex = 0;
            }
         } else {
            --laneIndex;
            if (laneIndex < 0) {
               laneIndex = 3;
            }
         }

         int verticalOffset = 0;
         // Orientation 3 stacks the followers below the leader. Entering it lifts the leader by
         // the line's length and leaving it drops the leader back, so the lowest cell stays at the
         // same height; three pieces at a cellSize of 16 give 32 pixels.
         if (savedLane == 3) {
            verticalOffset = cellSize * (countActive() - 1);
         } else if (laneIndex == 3) {
            verticalOffset = -cellSize * (countActive() - 1);
         }

         shiftLine(laneIndex, verticalOffset);
         Screen s;
         for(int i = 0; i < Scene.activeCount; ++i) {
            if ((s = Scene.activePieces[i]) != null) {
               // A turn fails if a piece leaves the columns, if its free row is above where it
               // already is, or if that row is 0 or below.
               if (s.gridPos.posX >= 0 && s.gridPos.posX < laneCount) {
                  s.gridPos.posY = Scene.findFreeRow(s.gridPos.posX);
                  if (s.gridPos.posY * cellSize < s.screenPos.posY || s.gridPos.posY <= 0) {
                     needsRetry = true;
                  }
               } else {
                  needsRetry = true;
               }
            }
         }

         if (needsRetry) {
            stepLane(forward, retry + 1);
         }

      }
   }

   /**
    * Moves only the target columns, with true meaning left; advance then slides each piece
    * sideways. canShift is checked first in tick.
    */
   private static void shiftAll(boolean direction) {
      for(int i = 0; i < Scene.activeCount; ++i) {
         Screen s;
         if ((s = Scene.activePieces[i]) != null) {
            if (direction) {
               --s.gridPos.posX;
            } else {
               ++s.gridPos.posX;
            }

            s.gridPos.posY = Scene.findFreeRow(s.gridPos.posX);
         }
      }

   }

   /**
    * Allows a one-column shift only while cooldownOver is clear, every controlled piece stays
    * within 0 to laneCount - 1, and none is already lower than the free row of its new column. It
    * returns true when there are no controlled pieces.
    */
   private static boolean canShift(boolean dir) {
      if (cooldownOver) {
         return false;
      } else {
         for(int i = 0; i < Scene.activeCount; ++i) {
            Screen s;
            if ((s = Scene.activePieces[i]) != null) {
               if (dir && s.gridPos.posX <= 0) {
                  return false;
               }

               if (!dir && s.gridPos.posX >= laneCount - 1) {
                  return false;
               }

               int nextCol = s.gridPos.posX;
               if (dir) {
                  --nextCol;
               } else {
                  ++nextCol;
               }

               int nextRow = Scene.findFreeRow(nextCol);
               if (s.screenPos.posY > nextRow * cellSize) {
                  return false;
               }
            }
         }

         return true;
      }
   }

   /**
    * Identity search over the first activeCount slots; the result decides whether advance treats a
    * piece as player-controlled.
    */
   public static boolean isActive(Screen instance) {
      for(int i = 0; i < Scene.activeCount; ++i) {
         if (Scene.activePieces[i] == instance) {
            return true;
         }
      }

      return false;
   }

   /**
    * Slots may hold null, so the result can be below Scene.activeCount.
    */
   private static int countActive() {
      int n = 0;

      for(int i = 0; i < Scene.activeCount; ++i) {
         if (Scene.activePieces[i] != null) {
            ++n;
         }
      }

      return n;
   }

   /**
    * Reports whether the piece is active; the entity is not examined.
    */
   public final boolean collidesWith(LayerGroup entity) {
      return super.active;
   }

   public final int getColumn() {
      // Integer division, so a piece partway between cells reports the lower column.
      return super.screenPos.posX / cellSize;
   }

   public final int getRow() {
      return super.screenPos.posY / cellSize;
   }
}
