/*
 * A level object whose behaviour is chosen by its numeric type. The constructor picks its sprite,
 * box and starting fields from type and params, and update() runs one step of that type's logic.
 * Positions and sizes are fixed-point world units in which a 10 px tile is 4096 (1 << 12), so a
 * unit shifted right by 12 is a tile index for GameCanvas.getTile. The static camera, player and
 * inventory are shared by all objects, and pickups, gates, shots and enemies act on player. The
 * player's checkZones() runs the hint, deadly, checkpoint and event zones, while the player and
 * enemies move through move(), which applies gravity and tile and gate collision.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One thing in a level: the player, an enemy, a zone, a gate and so on, told apart by type. x and y
 * are world units: script px scaled by 8/5, shifted left by 8, so one 10 px tile is 4096 units.
 * Visible kinds stand on x, y (bottom centre); zones have x, y as their top-left corner.
 */
public final class GameObject {
   /**
    * camera's x and y are added to a world position to get a screen position, as in reposition.
    */
   public static GameObject camera;
   public static GameObject player;
   public static int extrasMask;
   // highest inventory slot in use, -1 while none is
   public static int lastSlot = -1;
   /**
    * Three item slots, with 0 meaning empty: collect fills the first empty slot and unlock empties
    * the slot of a key it uses.
    */
   public static int[] inventory = new int[3];
   // frame of sprites[6] that shows items 0 to 10 (item 1 has sprites[4] of its own)
   private static final int[] ICONS = {-1, 0, 2, -1, 4, 8, 0, -1, 6, 3, 1};
   private static final int[] STAND = {0};
   private static final int[] WALK = {0, 1};
   private static final int[] JUMP = {2};
   private static final int[] SWORD = {3};
   private static final int[] ROLL = {4};
   private static final int[] DYING = {5, 6, 7};
   private static final int[] LOOP = {0, 1};
   private static final int[] ITEM = {0, 1, 2, 1};
   private static final int[] OPEN = {1};
   // per-frame speeds in world units
   private static final int WALK_SPEED = 1024;
   private static final int ROLL_SPEED = 2048;
   private static final int ENEMY_SPEED = 410;
   private static final int SHOT_SPEED = 1600;
   private static final int JUMP_SPEED = 2048;
   private static final int HIGH_JUMP_SPEED = 2900;
   private static final int GRAVITY = 300;
   private static final int MAX_FALL = 3500;
   public int type;
   public int layer;
   public int x;
   public int y;
   public int id;
   public int flags;
   public int eventId;
   public int health;
   /**
    * stats[5] is the sand meter, 0 to 100: swings fill it and slowing time costs 25.
    */
   public int[] stats = new int[6];
   /**
    * For the player, 0 is free, 1 a sword swing, 2 a roll and 9 dying; a gate uses 0 for closed
    * and 1 for open.
    */
   public int state;
   public int[] params;
   public Sprite sprite;
   public int screenX;
   public int screenY;
   // box in world units; a zone's box starts at x, y, any other's is centred on x above y
   public int width;
   public int height;
   public boolean zone;
   public boolean facingLeft;
   public int speedX;
   public int speedY;
   public boolean onGround;
   public boolean blocked;
   public int timer;
   /**
    * safeTime counts the steps after a hit in which hurt does nothing; slowTime counts the steps
    * left of slowed time.
    */
   public int safeTime;
   public int slowTime;
   /**
    * startX is the left end of an enemy's patrol.
    */
   public int startX;
   /**
    * inside records whether the player overlapped this zone at the last check, so zone actions
    * fire only on entry.
    */
   public boolean inside;
   public int[] frames = STAND;
   public int frameIndex;
   public boolean looping = true;

   public GameObject() {
   }

   public GameObject(int type, int layer, int x, int y, int[] params) {
      this.type = type;
      this.layer = layer;
      // The coordinates are only shifted by 8, not scaled by 8/5, so spawners pass their own x >>
      // 8 and y >> 8 to place a new object on themselves; this drops the low 8 bits.
      this.x = x << 8;
      this.y = y << 8;
      this.startX = this.x;
      if (params != null) {
         this.params = new int[params.length];
         System.arraycopy(params, 0, this.params, 0, params.length);
      }

      switch (type) {
         case 262145:
            this.layer = 2;
            this.sprite = GameCanvas.sprites[0];
            this.setSize(8, 16);
            this.flags = -1073741824;
            break;
         case 458754:
            this.layer = 2;
            this.sprite = GameCanvas.sprites[1];
            this.setSize(8, 14);
            // An enemy takes params[0] hits to defeat; params[1] is its patrol length in px, read
            // in updateEnemy.
            this.health = this.params[0];
            this.frames = LOOP;
            break;
         case 5:
         case 11:
         case 524304:
         case 524305:
            this.zone = true;
            // A zone takes its size in px from params[0] and params[1], and its x, y stays its
            // top-left corner.
            this.setSize(this.params[0], this.params[1]);
            break;
         case 6:
            this.setSize(6, 6);
            // params[0] 0 is a points pickup, 1 is an item with its own sprite, and any other
            // value is an item drawn with ICONS[params[0]]; an ICONS entry of -1 draws nothing,
            // because drawFrame skips frame -1.
            if (this.params[0] == 0) {
               this.sprite = GameCanvas.sprites[3];
               this.frames = LOOP;
            } else if (this.params[0] == 1) {
               this.sprite = GameCanvas.sprites[4];
               this.frames = ITEM;
            } else {
               this.sprite = GameCanvas.sprites[6];
               this.frames = new int[]{ICONS[this.params[0]]};
            }
            break;
         case 131080:
            this.sprite = GameCanvas.sprites[2];
            this.setSize(6, 30);
            this.eventId = this.params[0];
            // params[0] is the event that opens or closes the gate, params[1] the key item, and
            // params[2] the starting state (non-zero means open).
            this.trigger(this.params[2]);
            break;
         case 9:
            this.sprite = GameCanvas.sprites[8];
            this.frames = LOOP;
            break;
         case 10:
            this.layer = 1;
            this.sprite = GameCanvas.sprites[7];
            this.setSize(6, 8);
            break;
         case 524306:
         case 19:
            this.eventId = this.params[0];
            this.flags = 1073741824;
            break;
         case 196622:
            this.sprite = GameCanvas.sprites[5];
            this.setSize(4, 2);
            this.flags = 1073741824;
            // A shot flies right when params[0] is 0 and left otherwise; it moves SHOT_SPEED each
            // step with no gravity.
            this.speedX = this.params[0] == 0 ? SHOT_SPEED : -SHOT_SPEED;
            break;
         default:
            break;
      }

      if (params != null) {
         // Only objects made with non-null params join GameCanvas's lists.
         GameCanvas.addObject(this);
      }
   }

   private final void setSize(int width, int height) {
      this.width = toWorld(width);
      this.height = toWorld(height);
   }

   /**
    * Script px to world units: scaled by 8/5, shifted left by 8.
    */
   private static final int toWorld(int px) {
      // Example: a 10 px tile is (10 << 8) * 8 / 5 = 4096 units, one tile in getTile terms.
      return (px << 8) * 8 / 5;
   }

   /**
    * World units to script px: toWorld undone.
    */
   private static final int toPx(int world) {
      // The shift comes first and drops fractions: 4096 gives 16 * 5 >> 3 = 10 px, and anything
      // under 256 units gives 0.
      return (world >> 8) * 5 >> 3;
   }

   private final int left() {
      return this.zone ? this.x : this.x - this.width / 2;
   }

   private final int top() {
      return this.zone ? this.y : this.y - this.height;
   }

   private final boolean overlaps(GameObject other) {
      return overlaps(other, this.left(), this.top(), this.width, this.height);
   }

   private static final boolean overlaps(GameObject other, int left, int top, int width, int height) {
      // Boxes are half-open, so two boxes that only share an edge do not overlap.
      return left < other.left() + other.width
         && other.left() < left + width
         && top < other.top() + other.height
         && other.top() < top + height;
   }

   /**
    * The player's start or restart: facing left when left is true, full health, standing.
    */
   public final void place(int x, int y, boolean left) {
      this.x = x;
      this.y = y;
      this.facingLeft = left;
      this.health = 100;
      this.state = 0;
      this.speedX = 0;
      this.speedY = 0;
      this.safeTime = 0;
      this.slowTime = 0;
      this.setAnimation(STAND, true);
   }

   public final void reposition() {
      this.screenX = 4 + toPx(this.x + camera.x);
      this.screenY = 9 + toPx(this.y + camera.y);
   }

   /**
    * True when the screen box meets the 120 x 110 view grown by margin tiles on each side.
    */
   public final boolean isInRange(int margin) {
      int left = 4 + toPx(this.left() + camera.x);
      int top = 9 + toPx(this.top() + camera.y);
      int width = toPx(this.width);
      int height = toPx(this.height);
      margin *= 10;
      // Example: with margin 1, an object counts as in range while any of it lies within 10 px
      // outside the 4..124 by 9..119 view.
      return left + width >= 4 - margin && left <= 124 + margin && top + height >= 9 - margin && top <= 119 + margin;
   }

   private final void setAnimation(int[] frames, boolean looping) {
      // Frame lists are compared by identity, so setting the current list again each step keeps
      // its progress, while LOOP and WALK count as different lists even though their contents are
      // equal.
      if (this.frames != frames) {
         this.frames = frames;
         this.frameIndex = 0;
         this.looping = looping;
      }
   }

   public final void animate() {
      if (this.frameIndex < this.frames.length - 1) {
         ++this.frameIndex;
      } else if (this.looping) {
         this.frameIndex = 0;
      }
   }

   public final boolean isFinished() {
      return !this.looping && this.frameIndex == this.frames.length - 1;
   }

   public final void paint(Graphics g) {
      if (this.sprite != null) {
         int variant = 0;
         // Slowed time takes priority over after-hit safe time; the variant goes above the mirror
         // bit, as Sprite.drawFrame expects.
         if (this.slowTime > 0) {
            variant = 1;
         } else if (this.safeTime > 0) {
            variant = 2;
         }

         this.sprite.drawFrame(g, this.frames[this.frameIndex], this.screenX, this.screenY, (this.facingLeft ? 1 : 0) | variant << 1, 0, 0);
      }
   }

   public final int[] saveState() {
      // The record layout is id, x, y, state, timer; restoreState reads the same positions and
      // does not use id.
      return new int[]{this.id, this.x, this.y, this.state, this.timer};
   }

   public final void restoreState(int[] saved) {
      this.x = saved[1];
      this.y = saved[2];
      this.timer = saved[4];
      // Only gates get their state back, and they get it through trigger so their frames match it.
      if (this.type == 131080) {
         this.trigger(saved[3]);
      }
   }

   /**
    * An event reaches the object: a gate opens (value not 0) or closes, a camera cue takes the
    * camera, a timer starts.
    */
   public final void trigger(int value) {
      switch (this.type) {
         case 131080:
            this.state = value != 0 ? 1 : 0;
            this.frames = value != 0 ? OPEN : STAND;
            break;
         case 524306:
            GameCanvas.cameraTarget = this;
            GameCanvas.panelState = 1;
            // While the timer runs the camera follows this object; update() counts params[1] steps
            // down and then releases the camera.
            this.timer = this.params[1];
            break;
         case 19:
            if (value != 0) {
               this.timer = this.params[1];
            }
            break;
         default:
            break;
      }
   }

   public final void update() {
      switch (this.type) {
         case 262145:
            this.updatePlayer();
            break;
         case 458754:
            this.updateEnemy();
            break;
         case 6:
            if (this.overlaps(player) && player.state != 9) {
               this.collect();
            }
            break;
         case 131080:
            // a closed gate blocks, so touching it means standing within a few px of it
            if (this.state == 0
               && player.state != 9
               && overlaps(player, this.left() - 1024, this.top(), this.width + 2048, this.height)) {
               this.unlock();
            }
            break;
         case 524306:
            // The decrement only happens while the timer is positive, so the release fires once,
            // on the step the timer reaches zero.
            if (this.timer > 0 && --this.timer == 0) {
               GameCanvas.cameraTarget = null;
               GameCanvas.panelState = 3;
            }
            break;
         case 19:
            if (this.timer > 0 && --this.timer == 0) {
               GameCanvas.applyEvent(this.params[2], this.params[3]);
            }
            break;
         case 196621:
            // Fires a shot from this point every params[0] steps, with its direction taken from
            // params[1].
            if (++this.timer >= this.params[0]) {
               this.timer = 0;
               new GameObject(196622, 2, this.x >> 8, this.y >> 8, new int[]{this.params[1]});
            }
            break;
         case 15:
            // ++timer is evaluated before the limit is checked, so the count keeps rising while
            // params[0] enemies are tracked, and a new enemy appears on the first step there is
            // room.
            if (++this.timer >= this.params[1] && GameCanvas.trackedCount < this.params[0]) {
               this.timer = 0;
               new GameObject(458754, 2, this.x >> 8, this.y >> 8, new int[]{this.params[2], this.params[3]});
            }
            break;
         case 196622:
            this.x += this.speedX;
            if (this.overlaps(player) && player.state != 9) {
               // The shot is spent even when hurt ignores the hit during the player's safe time or
               // roll.
               player.hurt(20);
               GameCanvas.removeObject(this);
            } else if (GameCanvas.getTile(this.x >> 12, (this.y - 1) >> 12) > 0 || !this.isInRange(1)) {
               GameCanvas.removeObject(this);
            }
            break;
         default:
            break;
      }
   }

   private final void collect() {
      // A points pickup always vanishes; an item vanishes only once it fits in the inventory.
      if (this.params[0] == 0) {
         GameCanvas.awardPoints(this.params[1]);
      } else {
         int slot = 0;

         while(slot < inventory.length && inventory[slot] != 0) {
            ++slot;
         }

         // With every slot full, the item stays in the level and can be picked up later.
         if (slot == inventory.length) {
            return;
         }

         inventory[slot] = this.params[0];
         if (slot > lastSlot) {
            lastSlot = slot;
         }

         GameCanvas.setHudMessage(5, 30);
         GameCanvas.playSound(5);
      }

      GameCanvas.removeObject(this);
   }

   private final void unlock() {
      for(int slot = 0; slot < inventory.length; ++slot) {
         // A params[1] of 0 means no item opens the gate; otherwise the first slot holding the key
         // is emptied and the gate opens.
         if (this.params[1] != 0 && inventory[slot] == this.params[1]) {
            inventory[slot] = 0;
            this.trigger(1);
            GameCanvas.setHudMessage(2, 30);
            return;
         }
      }

      GameCanvas.setHudMessage(3, 30);
   }

   private final void updatePlayer() {
      if (this.safeTime > 0) {
         --this.safeTime;
      }

      // slowTime counts down to zero, and on that step the frame delay is set back to 1.
      if (this.slowTime > 0 && --this.slowTime == 0) {
         GameCanvas.frameDelay = 1;
      }

      // While dying the player gets no input, but still falls and collides through move().
      if (this.state == 9) {
         this.speedX = 0;
      } else {
         int held = GameCanvas.keysHeld;
         int pressed = GameCanvas.keysPressed;
         // Swing and roll end when their timer runs out, which returns the player to state 0.
         if (this.state != 0 && --this.timer <= 0) {
            this.state = 0;
         }

         // in the air, and on the frame it takes off, the player keeps its speed unless a
         // direction is held: a key press replaces the one held, so up ends a held walk
         if (this.state != 2) {
            // This block is skipped in state 2, so a roll keeps its speed for all of its steps.
            if (this.onGround && (pressed & 1028) == 0) {
               this.speedX = 0;
            }

            if ((held & 4112) != 0) {
               this.speedX = -WALK_SPEED;
               this.facingLeft = true;
            } else if ((held & 8256) != 0) {
               this.speedX = WALK_SPEED;
               this.facingLeft = false;
            }
         }

         // a double tap up (tapState 2) jumps higher, even when it comes during the first jump
         if ((pressed & 1028) != 0) {
            // Example: a first jump leaves speedY below 0, so a double tap while still rising
            // replaces it with HIGH_JUMP_SPEED; tapState is then cleared so the high jump fires
            // once.
            if (GameCanvas.tapState == 2 && (this.onGround || this.speedY < 0)) {
               this.speedY = -HIGH_JUMP_SPEED;
               GameCanvas.tapState = 0;
            } else if (this.onGround) {
               this.speedY = -JUMP_SPEED;
            }
         }

         // A roll needs ground and state 0; tapState 4 rolls left and 6 rolls right, at ROLL_SPEED
         // for 8 steps.
         if (this.onGround && this.state == 0 && (GameCanvas.tapState == 4 || GameCanvas.tapState == 6)) {
            this.facingLeft = GameCanvas.tapState == 4;
            GameCanvas.tapState = 0;
            this.state = 2;
            this.timer = 8;
            this.speedX = this.facingLeft ? -ROLL_SPEED : ROLL_SPEED;
         }

         // The sword hits once, on the press, and then holds state 1 for 4 steps.
         if ((pressed & 16416) != 0 && this.state == 0) {
            this.state = 1;
            this.timer = 4;
            GameCanvas.playSound(2);
            this.swing();
         }

         // Costs 25 sand, and cannot start again while slowTime is still running.
         if ((pressed & 1) != 0 && this.stats[5] >= 25 && this.slowTime == 0) {
            this.stats[5] -= 25;
            GameCanvas.frameDelay = 2;
            this.slowTime = 50;
            GameCanvas.setHudMessage(4, 30);
         }
      }

      // Zones are checked after the move, so they see this step's position.
      this.move();
      this.checkZones();
      // y >> 12 is the tile row of the feet; once it passes mapHeight the player dies.
      if (this.y >> 12 > GameCanvas.mapHeight) {
         this.die();
      }

      if (this.state == 9) {
         this.setAnimation(DYING, false);
      } else if (this.state == 1) {
         this.setAnimation(SWORD, true);
      } else if (this.state == 2) {
         this.setAnimation(ROLL, true);
      } else if (!this.onGround) {
         this.setAnimation(JUMP, true);
      } else {
         this.setAnimation(this.speedX != 0 ? WALK : STAND, true);
      }
   }

   /**
    * The sword hits tracked enemies and tagged pots up to 16 px in front of the player.
    */
   private final void swing() {
      // reach is toWorld(16) = 6553 units; the hit box covers the player's height and reaches that
      // far from x in the facing direction.
      int reach = toWorld(16);
      int left = this.facingLeft ? this.x - reach : this.x;

      for(int index = GameCanvas.trackedCount - 1; index >= 0; --index) {
         GameObject enemy = GameCanvas.trackedObjects[index];
         // Each hit takes one health; an enemy at 0 is removed, counted, and gives 20 sand.
         if (overlaps(enemy, left, this.top(), reach, this.height) && --enemy.health <= 0) {
            GameCanvas.removeObject(enemy);
            ++GameCanvas.enemiesDefeated;
            this.addSand(20);
         }
      }

      for(int index = GameCanvas.taggedCount - 1; index >= 0; --index) {
         GameObject pot = GameCanvas.taggedObjects[index];
         if (overlaps(pot, left, this.top(), reach, this.height)) {
            GameCanvas.removeObject(pot);
            // A pot breaks on its first hit and gives params[0] sand.
            this.addSand(pot.params[0]);
         }
      }
   }

   private final void addSand(int sand) {
      this.stats[5] += sand;
      if (this.stats[5] > 100) {
         this.stats[5] = 100;
      }
   }

   private final void checkZones() {
      boolean inHint = false;

      for(int index = 0; index < GameCanvas.zoneCount; ++index) {
         GameObject zone = GameCanvas.zoneObjects[index];
         // entered is this step's overlap; checked against zone.inside, it tells a fresh entry
         // from staying inside.
         boolean entered = this.overlaps(zone);
         switch (zone.type) {
            case 5:
               if (entered && GameCanvas.hintsOn) {
                  inHint = true;
                  if (GameCanvas.hintId != zone.params[2]) {
                     GameCanvas.setHint(zone.params[2]);
                  }
               }
               break;
            case 11:
               if (entered) {
                  this.die();
               }
               break;
            case 524304:
               if (entered && !zone.inside && this.state != 9) {
                  // The checkpoint is the zone's top-left in px, with the player's current facing;
                  // params[2] is passed on to setCheckpoint.
                  GameCanvas.setCheckpoint(toPx(zone.x), toPx(zone.y), this.facingLeft, zone.params[2]);
                  GameCanvas.setHudMessage(0, 30);
               }
               break;
            case 524305:
               if (entered && !zone.inside && this.state != 9) {
                  GameCanvas.applyEvent(zone.params[2], zone.params[3]);
               }
               break;
            default:
               break;
         }

         // inside is updated for every zone, of whatever type, after that zone's action.
         zone.inside = entered;
      }

      // Leaving every hint zone, or having hints off, clears a hint that is showing.
      if (!inHint && GameCanvas.hintId >= 0) {
         GameCanvas.clearHint();
      }
   }

   public final void hurt(int damage) {
      // Example: from 100 health, shots of 20 kill on the fifth hit, with at least 15 safe steps
      // between hits.
      if (this.state != 9 && this.state != 2 && this.safeTime == 0) {
         this.health -= damage;
         this.safeTime = 15;
         if (this.health <= 0) {
            this.die();
         }
      }
   }

   private final void die() {
      // The sound and speed reset happen only the first time, so a later deadly zone or fall
      // changes nothing.
      if (this.state != 9) {
         this.health = 0;
         this.state = 9;
         this.speedX = 0;
         GameCanvas.playSound(7);
      }
   }

   /**
    * Turns at walls, ledges and the ends of its patrol, and hurts the player it touches.
    */
   private final void updateEnemy() {
      // ahead is the first unit past the leading edge; row y >> 12 is the row under the feet when
      // standing, so a tile of 0 or less there is a ledge.
      int ahead = this.facingLeft ? this.left() - 1 : this.left() + this.width;
      if (this.onGround && GameCanvas.getTile(ahead >> 12, this.y >> 12) <= 0
         || !this.facingLeft && this.x >= this.startX + toWorld(this.params[1])
         || this.facingLeft && this.x <= this.startX) {
         this.facingLeft = !this.facingLeft;
      }

      this.speedX = this.facingLeft ? -ENEMY_SPEED : ENEMY_SPEED;
      this.move();
      // A wall in move() leaves x unchanged, and turning here makes the enemy walk the other way
      // on the next step.
      if (this.blocked) {
         this.facingLeft = !this.facingLeft;
      }

      if (this.overlaps(player)) {
         player.hurt(10);
      }
   }

   /**
    * Moves by the speed and gravity. Solid tiles stop it from every side, the map's sides and
    * closed gates from the sides.
    */
   private final void move() {
      int oldX = this.x;
      this.x += this.speedX;
      this.blocked = false;
      if (this.speedX != 0) {
         // The leading column is the box's last unit when moving right and its left edge when
         // moving left.
         int column = (this.speedX > 0 ? this.left() + this.width - 1 : this.left()) >> 12;
         int first = this.top() >> 12;

         // Rows run from the top, clamped to 0, to the row holding y - 1, the lowest unit of the
         // box, so the floor row under the feet is not counted.
         for(int row = first < 0 ? 0 : first; row <= (this.y - 1) >> 12; ++row) {
            // Sideways, any non-zero tile blocks, while solidRow only counts tiles above 0.
            if (GameCanvas.getTile(column, row) != 0) {
               this.blocked = true;
            }
         }

         for(int index = 0; index < GameCanvas.objectCount; ++index) {
            GameObject gate = GameCanvas.objects[index];
            if (gate.type == 131080 && gate.state == 0 && this.overlaps(gate)) {
               this.blocked = true;
            }
         }

         if (this.blocked) {
            // A blocked step is undone in full rather than moved up to the wall.
            this.x = oldX;
         }
      }

      int oldY = this.y;
      this.speedY += GRAVITY;
      // MAX_FALL stays under a tile's 4096 units, so one step cannot pass over a whole row.
      if (this.speedY > MAX_FALL) {
         this.speedY = MAX_FALL;
      }

      this.y += this.speedY;
      this.onGround = false;
      if (this.speedY > 0) {
         int row = this.y >> 12;
         // The body lands only if its feet were at or above the row's top before the step.
         // Example: standing at y = 4096, gravity gives speedY 300 and y becomes 4396 in row 1;
         // since 4096 <= 4096 it snaps back, so onGround stays true each step.
         if (oldY <= row << 12 && this.solidRow(row)) {
            this.y = row << 12;
            this.speedY = 0;
            this.onGround = true;
         }
      } else {
         int row = this.top() >> 12;
         if (row >= 0 && this.solidRow(row)) {
            // Rising into a solid row puts the top just under that row: y = (row + 1) * 4096 +
            // height.
            this.y = (row + 1 << 12) + this.height;
            this.speedY = 0;
         }
      }
   }

   private final boolean solidRow(int row) {
      // Checks every column the box touches, from its left edge to its last unit.
      for(int column = this.left() >> 12; column <= (this.left() + this.width - 1) >> 12; ++column) {
         if (GameCanvas.getTile(column, row) > 0) {
            return true;
         }
      }

      return false;
   }
}
