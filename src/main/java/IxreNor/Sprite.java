/*
 * Sprites run from one shared static table of 13-byte records, one record per loaded slot, plus a
 * matching array of strip images; allocate must run before loadSprite, and loadSprite must fill a
 * slot before configure or draw use it. configure copies a record into the instance and picks a
 * start point, velocity and target from mode and kind: mode values 1 to 9 name the cells of a
 * three-by-three board, and kind sets the entry direction. move steps the sprite to its target,
 * idles there while counting down and shooting, then sends it back. draw paints the current frame
 * and, when shotDelay is 0, fires through SudokuScreen.onHit. Each exit path in move and
 * takeDamage retires the sprite by setting mode to 0 and decrementing SudokuScreen.cellsLeft.
 */
package IxreNor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	/**
	 * Nulls each element but keeps the array itself; the null check in the loop condition makes a
	 * null array a no-op.
	 */
	public static void clearArray(Object[] objs) {
		for (int i = 0; objs != null && i < objs.length; i++) {
			objs[i] = null;
		}
	}

	// Rendering
	private static byte[] spriteData;
	/**
	 * Strip images indexed by slot; frame n of a strip starts at x = n * width.
	 */
	private static Image[] images;
	public int slot;
	public int posX, posY;
	public byte width, height;
	/**
	 * Current frame index within the strip; draw multiplies it by width to find the source x.
	 */
	public int frameTick;
	/**
	 * First frame of the sequence now playing; move wraps frameTick back here once animLength
	 * frames have passed.
	 */
	public int animState;
	public byte leftAnimStart, leftAnimLength;
	public byte rightAnimStart, rightAnimLength;
	public byte idleAnimStart, idleAnimLength;
	public int animLength;
	/**
	 * Ticks until the next shot: draw fires when this is 0, and move sets it to 255 while the
	 * sprite leaves.
	 */
	public int shotDelay;
	public byte offsetX, offsetY;

	// Movement
	public int targetX, targetY;
	public int velX, velY;
	/**
	 * Ticks spent waiting at the target before leaving: 20 for items, otherwise the itemType
	 * argument of configure.
	 */
	public int countdown;

	// Status
	public int hitPoints;
	public int itemType;
	/**
	 * Board cell 1 to 9 while the sprite is active; 0 means it has been retired.
	 */
	public int mode = 0;
	public int kind;

	/**
	 * Each slot gets one image and 13 record bytes: 0 width, 1 height, 2 to 7 start and length of
	 * the left, right and idle animations, 8 and 9 shot offsets, 10 speed, 11 damage, 12 hit
	 * points.
	 */
	public static void allocate(int nFrames) {
		images = new Image[nFrames];
		int size = 13 * nFrames;
		spriteData = new byte[size];
	}

	public static void releaseAll() {
		spriteData = null;
		clearArray(images);
		images = null;
	}

	/**
	 * Copies record id from the full table data into slot index, so id picks both the bytes at 13
	 * * id and image resource 25 + id; id 2 takes bytes 26 to 38 and resource 27.
	 */
	public static void loadSprite(int index, int id, byte[] data) {
		// sprite images start at resource 25
		images[index] = PakReader.loadImage(25 + id);

		// copy sprite structure from big buffer
		for (int i = 0; i < 13; i++)
			spriteData[13 * index + i] = data[13 * id + i];
	}

	/**
	 * A record whose shot offsets are both negative is an item, which never shoots. allocate must
	 * have run, and index must be within it.
	 */
	public static boolean isItem(int index) {
		int offs = 13 * index;
		byte x = spriteData[offs + 8]; // offsX +8
		byte y = spriteData[offs + 9]; // offsY +9
		if (x < 0 && y < 0)
			return true;
		return false;
	}

	public void configure(int n, int mode, int kind, int itemType) {
		int offs = 13 * n;// our 13 content is located from
							// 13*n offset
		this.width = spriteData[offs + 0]; // offset 0
		this.height = spriteData[offs + 1]; // +1
		this.leftAnimStart = spriteData[offs+ 2]; // +2
		this.leftAnimLength = spriteData[offs+ 3]; // +3
		this.rightAnimStart = spriteData[offs+ 4]; // +4
		this.rightAnimLength = spriteData[offs+ 5]; // +5
		this.idleAnimStart = spriteData[offs + 6]; // +6
		this.idleAnimLength = spriteData[offs + 7]; // +7
		this.offsetX = spriteData[offs + 8]; // +8
		this.offsetY = spriteData[offs + 9]; // +9
		// byte 10 - speed, read below
		// byte 11 - damage, read when shooting
		this.hitPoints = spriteData[offs + 12]; // +12

		// slot is kept so that draw can index both images and spriteData.
		this.slot = n;
		this.kind = kind;
		// Both offsets at -1 mark an item. An item keeps itemType for its pickup effect and waits
		// 20 ticks; any other sprite uses the itemType argument as its waiting time.
		if (this.offsetX == -1 && this.offsetY == -1) {
			this.countdown = 20;
			this.itemType = itemType;
		} else {
			this.countdown = itemType;
			this.itemType = 0;
		}

		this.mode = mode;
		// byte 10 - shooting speed
		{
			// Faster records shoot more often: speed 3 gives 12 - 6 = 6 ticks, while speed 6 or
			// more gives 0 or less, which is clamped to 1 because 0 would make draw fire at once.
			this.shotDelay = 12 - ((int) spriteData[offs + 10] << 1);
			if (this.shotDelay <= 0) {
				this.shotDelay = 1;
			}
		}

		// Modes 1 to 3 are the top row, 4 to 6 the middle row and 7 to 9 the bottom row, and (mode
		// - 1) % 3 gives the column. Kind 0 enters from the left edge, 1 from the right, 2 drops
		// from above, 3 rises from below and 4 appears at its target. A kind not listed for a row
		// leaves position and velocity unchanged.
		switch (this.mode) {
		case 1:
		case 2:
		case 3: /* top */
		{
			switch (this.kind) {
			case 0:
				// byte 10 - speed
				this.posX = -this.width;
				this.posY = 0;
				this.velX = SudokuScreen.scaleWidth(spriteData[offs + 10]);
				this.velY = 0;
				this.frameTick = this.rightAnimStart;
				this.animLength = this.rightAnimLength;
				break;
			case 1:
				this.posX = GameTopLevel.screenWidth;
				this.posY = 0;
				this.velX = SudokuScreen
						.scaleWidth((short) -spriteData[offs + 10]);
				this.velY = 0;
				this.frameTick = this.leftAnimStart;
				this.animLength = this.leftAnimLength;
				break;
			case 2:
				this.posX = (GameTopLevel.screenWidth / 3)
						* ((this.mode - 1) % 3)
						+ (GameTopLevel.screenWidth / 3 - this.width) / 2;
				this.posY = -this.height;
				this.velX = 0;
				this.velY = SudokuScreen
						.scaleBoardHeight(spriteData[offs + 10]);
				this.frameTick = this.idleAnimStart;
				this.animLength = this.idleAnimLength;
				break;
			}
			// The target centres the sprite in its column: on a 176-pixel screen a column is 58
			// wide, so mode 5 with width 20 gives 58 * 1 + (58 - 20) / 2 = 77.
			this.targetX = (GameTopLevel.screenWidth / 3) * ((this.mode - 1) % 3)
					+ (GameTopLevel.screenWidth / 3 - this.width) / 2;
			this.targetY = 0;
			break;
		}
		case 4: /* middle */
		case 5:
		case 6: {
			switch (this.kind) {
			case 0:
				// byte 10 - speed
				this.posX = -this.width;
				this.posY = SudokuScreen.middleRowY - this.height;
				this.velX = SudokuScreen.scaleWidth(spriteData[offs + 10]);
				this.velY = 0;
				this.frameTick = this.rightAnimStart;
				this.animLength = this.rightAnimLength;
				break;
			case 1:
				this.posX = GameTopLevel.screenWidth;
				this.posY = SudokuScreen.middleRowY - this.height;
				this.velX = SudokuScreen
						.scaleWidth((short) -spriteData[offs + 10]);
				this.velY = 0;
				this.frameTick = this.leftAnimStart;
				this.animLength = this.leftAnimLength;
				break;
			case 2:
				this.posX = (GameTopLevel.screenWidth / 3)
						* ((this.mode - 1) % 3)
						+ (GameTopLevel.screenWidth / 3 - this.width) / 2;
				this.posY = -this.height;
				this.velX = 0;
				this.velY = SudokuScreen
						.scaleBoardHeight(spriteData[offs + 10]);
				this.frameTick = this.rightAnimStart;
				this.animLength = this.rightAnimLength;
				break;
			case 4:
				this.posX = (GameTopLevel.screenWidth / 3)
						* ((this.mode - 1) % 3)
						+ (GameTopLevel.screenWidth / 3 - this.width) / 2;
				this.posY = SudokuScreen.middleRowY - this.height;
				this.velX = 0;
				this.velY = 0;
				this.frameTick = this.rightAnimStart;
				this.animLength = this.rightAnimLength;
				break;
			}
			this.targetX = (GameTopLevel.screenWidth / 3) * ((this.mode - 1) % 3)
					+ (GameTopLevel.screenWidth / 3 - this.width) / 2;
			// Middle-row targets put the sprite's bottom edge on middleRowY, just as bottom-row
			// targets put it on boardHeight.
			this.targetY = SudokuScreen.middleRowY - this.height;
			break;
		}
		case 7: /* bottom */
		case 8:
		case 9: {
			switch (this.kind) {
			case 0:
				// byte 10 - speed
				this.posX = -this.width;
				this.posY = SudokuScreen.boardHeight - this.height;
				this.velX = SudokuScreen.scaleWidth(spriteData[offs + 10]);
				this.velY = 0;
				this.frameTick = this.rightAnimStart;
				this.animLength = this.rightAnimLength;
				break;
			case 1:
				this.posX = GameTopLevel.screenWidth;
				this.posY = SudokuScreen.boardHeight - this.height;
				this.velX = SudokuScreen
						.scaleWidth((short) -spriteData[offs + 10]);
				this.velY = 0;
				this.frameTick = this.leftAnimStart;
				this.animLength = this.leftAnimLength;
				break;
			case 3:
				this.posX = (GameTopLevel.screenWidth / 3)
						* ((this.mode - 1) % 3)
						+ (GameTopLevel.screenWidth / 3 - this.width) / 2;
				this.posY = SudokuScreen.boardHeight;
				this.velX = 0;
				this.velY = SudokuScreen
						.scaleBoardHeight((short) -spriteData[offs + 10]);
				this.frameTick = this.idleAnimStart;
				this.animLength = this.idleAnimLength;
				break;
			}
			this.targetX = (GameTopLevel.screenWidth / 3) * ((this.mode - 1) % 3)
					+ (GameTopLevel.screenWidth / 3 - this.width) / 2;
			this.targetY = SudokuScreen.boardHeight - this.height;
			break;
		}
		}
		// Hard (difficulty 1) speeds sprites up by half and halves the shot delay, so velocity 4
		// becomes 6 and delay 6 becomes 3. The delay stays at least 1 because 0 means firing.
		if (SudokuScreen.difficulty == 1) {
			this.velX += this.velX >> 1;
			this.velY += this.velY >> 1;
			this.shotDelay >>= 1;
			if (this.shotDelay <= 0) {
				this.shotDelay = 1;
			}
		}
		// animState starts at the first frame of the entry animation, so move can tell when that
		// sequence has finished.
		this.animState = this.frameTick;
	}
	
	public void draw(Graphics g) {
		/* animation */
		int bx = this.frameTick * this.width; 
		
		// The source rectangle is frame frameTick of the strip: with width 16, frame 3 is taken
		// from x = 48.
		Gfx.drawImageRegion(g, images[this.slot], posX, posY,
		Graphics.TOP | Graphics.LEFT, bx, 0, width, height, 0);
		// shotDelay is only counted down to 0 in the resting branch of move, so shots come from
		// sprites standing at their target.
		if (this.shotDelay == 0) {		
			int x1 = posX + this.offsetX;
			int y1 = posY + this.offsetY;
			
			// Modes below 7 are the top and middle rows; the flag passed to drawIcon separates
			// them from the bottom row.
			if (mode < 7)
			{
				SudokuScreen.drawIcon(g, x1, y1, true);
			}
			else
			{
				SudokuScreen.drawIcon(g, x1, y1, false);
			}
			int id = this.slot * 13;
			int dmg = spriteData[id + 11];
			// A third of the record's damage, rounded down, is dropped, so damage 9 hits for 6 and
			// damage 2 hits for 2.
			dmg -= dmg / 3;
			SudokuScreen.onHit( dmg );
		}
	}
	
	public void move() {
		// On the first tick at the target the sprite only switches to its idle animation and
		// returns; later ticks count down and shoot. Kind 4 skips both the switch and the
		// countdown.
		if (this.posX == this.targetX && this.posY == this.targetY) {
			if (this.kind != 4) {
				if (this.animState != this.idleAnimStart) {
					this.animState = this.idleAnimStart;
					this.frameTick = this.idleAnimStart;
					this.animLength = this.idleAnimLength;
					return;
				}
			}
			{
				if (this.kind != 4) {
					this.countdown--;
				}
				if (this.countdown <= 0) {
					// When the wait ends, a kind-2 sprite in the middle row is retired in place.
					// Any other sprite reverses its velocity, turns its animation to match the new
					// direction and takes one step along it, so the next call treats it as moving.
					if (this.mode > 3 && this.mode < 7 && this.kind == 2) {
						this.mode = 0;
						SudokuScreen.cellsLeft--;
					} else {
						/* return back */
						this.velX = -this.velX;
						this.velY = -this.velY;
						if (this.velX < 0) {
							this.animState = this.leftAnimStart;
							this.frameTick = this.leftAnimStart;
							this.animLength = this.leftAnimLength;
						}
						if (this.velX > 0) {
							this.animState = this.rightAnimStart;
							this.frameTick = this.rightAnimStart;
							this.animLength = this.rightAnimLength;
						}
						this.posX += this.velX;
						this.posY += this.velY;
						// 255 stops the sprite from firing while it leaves.
						this.shotDelay = 255;
					}
				} else {
					// Items never shoot. For other sprites, a delay that reaches 0 lets draw fire,
					// and the next call resets it to 1, so the call after that brings it back to
					// 0.
					if (this.offsetX != -1 && this.offsetY != -1) {
						if (this.shotDelay > 0) {
							this.shotDelay--;
						} else {
							this.shotDelay = 1;
						}
					}
				}
			}
		} else {
			/* moving */
			if ((this.posX <= this.targetX && this.posX + this.velX >= this.targetX)
					|| (this.posX >= this.targetX && this.posX + this.velX <= this.targetX)) {
				// A step that would reach or pass the target lands exactly on it, so the equality
				// test above becomes true: at x 70 with velocity 10 and target 77, x becomes 77.
				this.posX = this.targetX;
			} else {
				this.posX += this.velX;
			}
			if ((this.posY <= this.targetY && this.posY + this.velY >= this.targetY)
					|| (this.posY >= this.targetY && this.posY + this.velY <= this.targetY)) {
				this.posY = this.targetY;
			} else {
				this.posY += this.velY;
			}
		}
		/* animation */
		this.frameTick++;
		// When a sequence ends, kind 4 switches to idle frames. For other kinds, an idle sequence
		// longer than one frame collapses onto its last frame, so idle start 4 and length 3 become
		// start 6 and length 1, and the sprite holds that pose.
		if (this.frameTick >= this.animState + this.animLength) {
			if (this.kind == 4) {
				this.animState = this.idleAnimStart;
				this.animLength = this.idleAnimLength;
			} else {
				if (this.animState == this.idleAnimStart
						&& this.idleAnimLength > 1) {
					this.idleAnimStart += this.idleAnimLength - 1;
					this.animState = this.idleAnimStart;
					this.idleAnimLength = 1;
					this.animLength = 1;
				}
			}
			this.frameTick = this.animState;
		}
		/* checks if not in visible area */
		if (this.posX <= -this.width || this.posX >= GameTopLevel.screenWidth
				|| this.posY <= -this.height
				|| this.posY >= SudokuScreen.boardHeight) {
			// The test runs after the step, so a sprite spawned just outside the board survives
			// once its first step carries it inward; crossing the board edge on the way out
			// retires it.
			this.mode = 0;
			SudokuScreen.cellsLeft--;

		}
	}

	/**
	 * Maps the sprite's centre to a cell 0 to 8 as column plus three times row, clamping each to
	 * 0..2. A centre at x 100, y 20 on a 176-wide screen with a 90-high board gives column 1, row
	 * 0, cell 1.
	 */
	public boolean isAtCell(int cell) {
		int center_x = this.posX + (this.width >> 1);
		int center_y = this.posY + (this.height >> 1);
		int x = center_x / (GameTopLevel.screenWidth / 3);
		if (x > 2)
			x = 2;
		if (x < 0)
			x = 0;
		int y = center_y / (SudokuScreen.boardHeight / 3);
		if (y > 2)
			y = 2;
		if (y < 0)
			y = 0;
		if (x + y * 3 == cell)
			return true;
		return false;
	}

	public void takeDamage(int damage) {
		this.hitPoints -= damage;
		// Every hit on a sprite with non-negative shot offsets scores 10, or 20 on Hard
		// (difficulty 1), whether or not it dies.
		if (this.offsetX >= 0 && this.offsetY >= 0) {
			if (SudokuScreen.difficulty == 0)
				SudokuScreen.stageBonus += 10;
			else
				SudokuScreen.stageBonus += 20;
		}

		// Death retires the sprite. An item then applies its effect, with bombs capped at 9 and
		// health at 100, and shows a banner at the sprite's centre.
		if (this.hitPoints <= 0) {
			this.mode = 0;
			SudokuScreen.cellsLeft--;
			if (this.offsetX == -1 && this.offsetY == -1) {
				switch (this.itemType) {
				case 1: // points
					SudokuScreen.stageBonus += 100;
					break;
				case 2: // extra bomb
					SudokuScreen.bombCount++;
					if (SudokuScreen.bombCount > 9)
						SudokuScreen.bombCount = 9;
					SudokuScreen.checkHudLayout();
					break;
				case 3: // heal
					SudokuScreen.health += 20;
					if (SudokuScreen.health > 100)
						SudokuScreen.health = 100;
					SudokuScreen.checkHudLayout();
					break;
				case 4: // harm
					SudokuScreen.health -= 30;
					SudokuScreen.checkHudLayout();
					SudokuScreen.clearCells(false);
					// Harm returns before setBanner, so it shows no banner.
					return;
				}
				SudokuScreen.setBanner(this.itemType, this.posX
						+ (this.width >> 1), this.posY + (this.height >> 1));
			}
		}
	}
}
