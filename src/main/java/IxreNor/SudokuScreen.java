/*
 * Runs a game's screens on one canvas: a start menu, a difficulty pick, a stage that loads over
 * several frames and then scrolls parallax bands while sprites appear on a 3-by-3 grid, a results
 * tally, two end images and a high-score table. The high word of the state given to the
 * constructor decides which load step runs, which draw method paint calls and what release frees.
 * Each draw method returns the next state, paint keeps it in pendingAction, and update passes any
 * state other than 1001 to GameTopLevel.requestScreen. Stage progress, score, health and the
 * loaded stage assets sit in static fields that these steps share, and the score table lives in
 * save data at offset 800.
 */
package IxreNor;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SudokuScreen extends BaseCanvas {
	/**
	 * baseLocation is the first stage, and location - baseLocation is the offset used to pick
	 * stage resources and dialog states.
	 */
	public static int baseLocation;
	public static int maxLocation;
	public static int score;
	public static int location;
	public static String nextAddress;

	private static int frameCount = 0;
	private static Image titleImage1;
	private static Image titleImage2;
	private static Image titleImage3;
	private static int splashFrame;
	/**
	 * pressedAction holds the game action while a key is down; lastAction keeps it until paint
	 * clears it, so each press reaches at most one frame.
	 */
	int pressedAction;
	int lastAction;
	private int[] recordScore;
	private int[] recordStage;
	private static String stageLabel;
	private Image endImage;
	public static int loadProgress;
	/**
	 * Next state for update to request; the high word 1001 means stay on this screen.
	 */
	int pendingAction = makeState(1001);
	String headerText;
	private String line1;
	private String line2;
	private String line3;
	public static int difficulty;
	/**
	 * Stage script read by loadStageHeader; dataPos walks it as waves and spawn entries are
	 * consumed.
	 */
	static byte[] stageData;
	static byte scrollMode;
	static byte farBandId;
	static byte middleBandId;
	static byte nearBandId;
	static byte tileSheetId;
	static byte wavesLeft;
	static int dataPos;
	/**
	 * waveDistance is the scroll distance left in the current wave, scrollSpeed the pixels moved
	 * per frame (0..8) and scrollAccel is +1 while speeding up, -1 while braking and 0 when
	 * stopped.
	 */
	static int waveDistance;
	static int scrollSpeed;
	static int scrollAccel;
	public static int health;
	public static int bombCount;
	public static int stageBonus;
	public static int boardHeight;
	public static int bandHeight;
	public static int middleRowY;
	public static int boardBottom;
	/**
	 * Spawn queue of the current wave: count left, frames to wait, and the fields decoded from the
	 * next entry.
	 */
	static int spawnLeft;
	static int spawnWait;
	static int spawnSlot;
	static int spawnCell;
	static int spawnEntry;
	static int spawnItemType;
	/**
	 * Sprites of the wave not yet removed; the wave ends when this reaches zero.
	 */
	static int cellsLeft;
	/**
	 * Nine sprite slots; mode 0 marks a free slot.
	 */
	public static Sprite[] cells;
	static Image nearBand;
	static Image tileSheet;
	static FrameRect[] tileRects;
	static int nearOffset;
	/**
	 * Foreground strip items: tile index, gap from the previous item (the first counts from the
	 * left edge), and vertical offset; stripHead is the first item still on screen.
	 */
	static int stripCount;
	static byte[] stripIndex;
	static short[] stripPos;
	static short[] stripYs;
	static int stripHead;
	static Image middleBand;
	static Image smallTileSheet;
	static int middleOffset;
	/**
	 * Row items drawn from the two-thirds-size sheet, laid out like the strip but without a
	 * vertical offset.
	 */
	static int rowCount;
	static byte[] rowIndex;
	static short[] rowPos;
	static int rowHead;
	static Image farBand;
	static Image imageR;
	static int farOffset;
	/**
	 * HUD bar top edge, its slide speed and the frames it stays fully shown.
	 */
	static int hudBarY;
	static int hudVelocity;
	static int hudHoldTimer;
	/**
	 * Frames left in the grace period after taking damage.
	 */
	static int hitTimer;
	static Image spriteSheet;
	/**
	 * A negative x means no flash or hit mark is pending; each one is drawn for a single frame.
	 */
	static int flashX;
	static int flashY;
	static int hitX;
	static int hitY;
	static int bannerX;
	static int bannerY;
	static int bannerSrcX;
	static int bannerSrcY;
	static int bannerW;
	static int bannerH;
	static int bannerVel;
	static String hintText;
	static String okText;
	static String cancelText;
	/**
	 * Set by clearCells so the next game frame ends with a full-screen fill.
	 */
	private static boolean clearPending;
	/**
	 * While true, drawGame shows only the hint box and the game is paused.
	 */
	private static boolean showMessage;
	/**
	 * Toggled on every call to drawCandidates so the candidate marks blink.
	 */
	boolean blinkToggle;
	private static String resultsTitle;
	private static String[] resultLines;
	private static String resultsFooter;
	/**
	 * Health bonus still to add, the widest label in the results list, and the frame counter that
	 * times the automatic bonus transfer.
	 */
	private static int healthBonus;
	private static int maxLineLen;
	private static int tick;
	/**
	 * Counts down one pixel per frame toward half the screen height on the timed overlay.
	 */
	private int introY;

	/**
	 * Builds the four-item start menu from string table 1 and sets font palette entry 1 to white
	 * before setup reads the font.
	 */
	private static void showStartMenu() {
		String[] items = new String[4];
		String menuLabel = PakReader.readString(1, 0);
		for (int i = 0; i < 4; i++)
			items[i] = PakReader.readString(1, i + 1);
		String selectLabel = PakReader.readString(3, 2);
		String backLabel = PakReader.readString(3, 3);

		GameTopLevel.getFontSheet().setPaletteEntry(1, 255, 255, 255);
		GameTopLevel.getFontSheet().rebuildImage();
		// The state array lines up with items: item 0 opens difficulty 1017, item 1 the dialog
		// state 77 handled by onMenuCommand, item 2 the score table 1024, and item 3 passes 7 on.
		MenuScreen.setup(menuLabel, selectLabel, backLabel, items, new int[] { makeState(1017), TextDialog.packState(77),
				makeState(1024), 7 }, 96, 54, null, null);
	}

	public static void startGame() {
		// Sets one bit at save offset 1144 and stores the data again before the menu is built.
		openRecords();
		GameTopLevel.getInstance().getSaveData().seek(1144);
		GameTopLevel.getInstance().getSaveData().writeBits(1, 1);
		closeRecords();
		SoundPlayer.loadClips(2);
		showStartMenu();
		stageLabel = PakReader.readString(4, 0);
		SoundPlayer.stopClip();
		SoundPlayer.playClip(0);
		GameTopLevel.requestScreen(2);
	}

	// Puts the screen id into the high word and sets the low bit.
	public static int makeState(int value) {
		// For 1010 (0x3F2) this gives 0x03F20001; the shift binds tighter than the mask, and the
		// mask only clears bits that the shift already left at zero.
		return (value << 16) & ~0xffff | 1;
	}

	public static boolean drawSplash(Graphics graphics, boolean flag) {
		// Images 2 and 3 are loaded whenever image 1 is null, but image 1 itself only while
		// splashFrame is below 5, so after resetSplash it stays unloaded.
		if (titleImage1 == null) {
			if (splashFrame < 5)
				titleImage1 = PakReader.loadImage(6);
			titleImage2 = PakReader.loadImage(7);
			titleImage3 = PakReader.loadImage(8);
		}
		Gfx.fillWhiteRect(graphics, 0, 0, GameTopLevel.screenWidth,
				GameTopLevel.screenHeight);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, GameTopLevel.screenWidth, GameTopLevel.screenHeight);
		// Frames 1-19 show image 1, frames 20-39 image 3 and frames 40-59 image 2; from frame 60
		// on the method returns true.
		splashFrame++;
		if (splashFrame < 20) {
			// Centred vertically, but kept at the top when the image is taller than the screen.
			int imgY = GameTopLevel.screenHeight - titleImage1.getHeight() >> 1;
			if (imgY < 0)
				imgY = 0;
			graphics.drawImage(titleImage1,
					GameTopLevel.screenWidth - titleImage1.getWidth() >> 1, imgY, Graphics.TOP | Graphics.LEFT);
			// Frame 5 is used to load the hint text, the shared sprite sheet and the dialog labels
			// that the game screens need later.
			if (splashFrame == 5) {
				hintText = PakReader.readString(4, 4);
				spriteSheet = PakReader.loadImage(72);
				okText = PakReader.readString(3, 0);
				cancelText = PakReader.readString(3, 1);
			}
			return false;
		}
		if (splashFrame < 40) {
			graphics.fillRect(0, 0, GameTopLevel.screenWidth, GameTopLevel.screenHeight);
			graphics.drawImage(titleImage3,
					GameTopLevel.screenWidth - titleImage3.getWidth() >> 1,
					GameTopLevel.screenHeight - titleImage3.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			return false;
		}
		graphics.fillRect(0, 0, GameTopLevel.screenWidth, GameTopLevel.screenHeight);
		graphics.drawImage(titleImage2,
				GameTopLevel.screenWidth - titleImage2.getWidth() >> 1,
				GameTopLevel.screenHeight - titleImage2.getHeight() >> 1,
				Graphics.TOP | Graphics.LEFT);
		if (splashFrame < 60)
			return false;
		return true;
	}

	/**
	 * Restarting at frame 20 skips the first image phase, so the null image 1 is never drawn.
	 */
	public static void resetSplash() {
		titleImage1 = null;
		titleImage3 = null;
		splashFrame = 20;
	}

	public static void onLevelChoice(int action, int selection) {
		int idx = BaseCanvas.toHighWord(action);
		// Dialog states 9..24 carry a stage offset of 0..15 from drawDifficulty and drawResults.
		// Selection 1 starts that stage; anything else records a positive score and goes back to
		// the menu.
		if (idx >= 9 && idx <= 24) {
			if (selection == 1) {
				GameTopLevel.getFontSheet().setPaletteEntry(1, 0, 0, 0);
				GameTopLevel.getFontSheet().rebuildImage();
				GameTopLevel.requestScreen(makeState(1010));
			} else {
				if (score > 0)
					insertScore(location, score);
				showStartMenu();
				GameTopLevel.requestScreen(2);
			}
		} else {
			showStartMenu();
			GameTopLevel.requestScreen(2);
		}
	}

	public void release() {
		// Must free what the constructor loaded for the same high word; 1019 keeps nothing but its
		// end image.
		switch (getHighWord()) {
		case 1010:
			releaseStage();
			break;

		case 1012:
			releaseResults();
			break;

		case 1017:
			releaseDifficulty();
			break;

		case 1018:
			releaseTimedOverlay();
			break;

		case 1019:
			releaseOverlay();
			break;

		case 1024:
			headerText = null;
			recordStage = null;
			recordScore = null;
			break;
		}
	}

	public SudokuScreen(int state) {

		// The state is set first because getHighWord reads it for the switch below.
		BaseCanvas.setState(state);
		switch (getHighWord()) {
		case 1010:
			// The stage itself is loaded step by step from paint through advanceLoad.
			loadProgress = 0;
			break;

		case 1012:
			loadResults();
			break;

		case 1017:
			loadDifficulty();
			break;

		case 1018:
			loadTimedOverlay();
			break;

		case 1019:
			loadOverlay();
			// The end screen follows the stage, so the stage assets are freed here.
			releaseStage();
			break;

		case 1024:
			GameTopLevel.getFontSheet().setPaletteEntry(1, 255, 255, 255);
			GameTopLevel.getFontSheet().rebuildImage();
			headerText = PakReader.readString(1, 3);
			SaveData sd = GameTopLevel.getInstance().getSaveData();
			recordScore = new int[3];
			recordStage = new int[3];
			sd.load();
			sd.rewind();
			// Three (score, stage) slots at offset 800, the layout insertScore writes.
			sd.seek(800);
			for (int i = 0; i < 3; i++) {
				recordScore[i] = sd.readInt();
				recordStage[i] = sd.readInt();
			}
			break;
		}
	}

	public static void onMenuCommand(int action) {
		int idx = BaseCanvas.toHighWord(action);
		switch (idx) {
		// Dialog with a blank first item and the back label; the action is forwarded in either
		// case.
		case 77:
			String[] items = new String[2];
			items[0] = " ";
			items[1] = PakReader.readString(3, 3);
			TextDialog.show(0, 0, GameTopLevel.screenWidth, GameTopLevel.screenHeight,
					"", true, items, null);
			break;
		}
		GameTopLevel.requestScreen(action);
	}

	public void update() {
		int idx = BaseCanvas.toHighWord(pendingAction);
		// 1001 is the idle state, so nothing is requested.
		if (idx == 1001) {
		} else {
			// State 2 is the menu, which is rebuilt before it is requested.
			if (pendingAction == 2)
				showStartMenu();
			GameTopLevel.requestScreen(pendingAction);
			// For the two in-game dialogs the state is reset so the dialog is requested only once.
			if (idx == 70 || idx == 71) {
				pendingAction = makeState(1001);
			}
		}
	}

	void drawLoading(Graphics graphics) {
		Gfx.fillWhiteRect(graphics, 0, 0, getWidth(),
				getHeight());
		String loadingText = "Loading...";
		Gfx.drawText(graphics, loadingText,
				getWidth() - GameTopLevel.getCharWidth() * loadingText.length() >> 1,
				getHeight() - GameTopLevel.getCharHeight() >> 1,
				Graphics.TOP | Graphics.LEFT, null);
		// The bar fills loadProgress pixels, so it reaches 92 once loading is complete.
		graphics.drawRect(0, 50, GameTopLevel.screenWidth - 1, 12);
		graphics.fillRect(2, 52, loadProgress, 9);
	}

	protected void paint(Graphics graphics) {
		// While BaseCanvas is loading, drawing is left to the base class and no state changes.
		if (!BaseCanvas.loading) {
			pendingAction = makeState(1001);
			switch (getHighWord()) {
			case 1010:
				// Each frame runs one step of advanceLoad until loadProgress reaches 92, then the
				// game draws.
				if (loadProgress < 92) {
					advanceLoad();
					drawLoading(graphics);
				} else {
					pendingAction = drawGame(graphics);
				}
				break;

			case 1012:
				pendingAction = drawResults(graphics);
				break;

			case 1017:
				pendingAction = drawDifficulty(graphics);
				break;

			case 1018:
				pendingAction = drawTimedOverlay(graphics);
				break;

			case 1019:
				pendingAction = drawOverlay(graphics);
				break;

			case 1024:
				pendingAction = drawScores(graphics);
				break;
			}
			// Clearing here makes each key press act in one frame only.
			lastAction = 0;
			frameCount++;
		} else {
			super.paint(graphics);
		}
	}

	protected void keyPressed(int keyCode) {
		// Maps the key code to a MIDP game action such as UP 1, LEFT 2, RIGHT 5, DOWN 6 or FIRE 8.
		pressedAction = super.getGameAction(keyCode);
		lastAction = pressedAction;
	}

	protected void keyReleased(int i) {
		pressedAction = 0;
	}

	int drawScores(Graphics graphics) {
		int w = GameTopLevel.screenWidth;
		int h = GameTopLevel.screenHeight;
		graphics.fillRect(0, 0, w, h);
		graphics.setColor(0, 0, 0);
		graphics.drawRect(0, 0, w, h);
		// Centres the header from its character count times the fixed character width.
		int pad = w - headerText.length() * GameTopLevel.getCharWidth() >> 1;
		int pty = 2;
		int hh = GameTopLevel.getCharHeight();
		Gfx.drawText(graphics, headerText, pad, pty, Graphics.TOP | Graphics.LEFT, null);
		pty += hh - 3;
		// Each slot takes two lines: rank and score, then the stage label and stage.
		for (int i = 0; i < 3; i++) {
			pty += hh;
			Gfx.drawText(graphics, new StringBuffer().append("").append(i + 1).append(". ").append(recordScore[i]).toString(),
					5, pty, Graphics.TOP | Graphics.LEFT, null);
			pty += hh;
			Gfx.drawText(graphics, new StringBuffer().append("   ").append(stageLabel).append(": ").append(recordStage[i]).toString(),
					5, pty, Graphics.TOP | Graphics.LEFT, null);
		}

		// Any key returns to the menu state 2.
		if (lastAction != 0)
			return 2;
		return makeState(1001);
	}

	private void loadDifficulty() {
		// Each new game starts with difficulty 0 and full health of 100.
		difficulty = 0;
		health = 100;
		line1 = PakReader.readString(4, 1);
		line2 = PakReader.readString(4, 2);
		line3 = PakReader.readString(4, 3);
	}

	public void releaseDifficulty() {
		titleImage2 = null;
		line1 = null;
		line2 = null;
		line3 = null;
	}

	private int drawDifficulty(Graphics graphics) {
		graphics.fillRect(0, 0, GameTopLevel.screenWidth, GameTopLevel.screenHeight);
		graphics.drawImage(titleImage2,
				GameTopLevel.screenWidth - titleImage2.getWidth() >> 1,
				GameTopLevel.screenHeight - titleImage2.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
		int result = makeState(1001);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 16, GameTopLevel.screenWidth, GameTopLevel.screenHeight - 10);
		graphics.setColor(181, 33, 0);
		// The highlight bar sits at y 34 + 10 * difficulty, behind line2 at 36 for 0 or line3 at
		// 46 for 1.
		graphics.fillRect(GameTopLevel.screenWidth / 8, 34 + 10 * difficulty, GameTopLevel.screenWidth / 4 * 3, 10);
		Gfx.drawText(graphics, line1,
				GameTopLevel.screenWidth - line1.length() * GameTopLevel.getCharWidth() >> 1, 20,
				Graphics.TOP | Graphics.LEFT, null);
		Gfx.drawText(graphics, line2,
				GameTopLevel.screenWidth - line2.length() * GameTopLevel.getCharWidth() >> 1, 36,
				Graphics.TOP | Graphics.LEFT, null);
		Gfx.drawText(graphics, line3,
				GameTopLevel.screenWidth - line3.length() * GameTopLevel.getCharWidth() >> 1, 46,
				Graphics.TOP | Graphics.LEFT, null);
		switch (lastAction) {
		// UP picks difficulty 0 and DOWN picks 1.
		case 1:
			difficulty = 0;
			break;

		case 6:
			difficulty = 1;
			break;

		// FIRE or action 256 starts at baseLocation with score 0; the dialog state 9 + 0 = 9 is
		// then handled by onLevelChoice.
		case 8:
		case 256:
			location = baseLocation;
			score = 0;
			String prompt = PakReader.readString(3, 4);
			String cancel = PakReader.readString(3, 3);
			String[] choices = { prompt, cancel };
			TextDialog.show(0, 0, GameTopLevel.screenWidth, GameTopLevel.screenHeight,
					"", true, choices, null);
			result = TextDialog.packState(9 + (location - baseLocation));
			break;

		case 257:
			// Action 257 returns to the menu.
			result = 2;
			break;
		}
		return result;
	}

	/**
	 * Scales from an 87-pixel design width; on a 128-wide screen 43 becomes 43 * 128 / 87 = 63.
	 */
	public static short scaleWidth(short value) {
		return (short) (value * GameTopLevel.screenWidth / 87);
	}

	/**
	 * Scales from a 65-pixel design height; with boardHeight 128, 8 becomes 8 * 128 / 65 = 15.
	 */
	public static short scaleBoardHeight(short value) {
		return (short) (value * boardHeight / 65);
	}

	/**
	 * Multiplies by 65 over the screen height; with height 128, 20 becomes 20 * 65 / 128 = 10.
	 */
	public static short unscaleHeight(short value) {
		return (short) (value * 65 / GameTopLevel.screenHeight);
	}

	/**
	 * Returns value + (value - 1) + ... + 1, for example 36 for 8, and 0 for zero or negative
	 * input; advanceTurn uses it as the distance still covered when speed drops by one per frame.
	 */
	public int triangularSum(int value) {
		int result = 0;
		while (value > 0) {
			result += value;
			value--;
		}
		return result;
	}

	private void advanceLoad() {
		// The steps must run in this order: the header fills stageData and the image ids, images
		// need tileSheetId, and strips need tileRects and scrollMode.
		switch (loadProgress) {
		case 0:
			loadProgress = 10;
			stageBonus = 0;
			showMessage = false;
			clearPending = false;
			bannerX = -255;
			hitTimer = 0;
			boardHeight = GameTopLevel.screenHeight;
			// The near band starts two-thirds of the way down the board; row items stand on this
			// line.
			bandHeight = boardHeight / 3 * 2;
			cells = new Sprite[9];
			// All nine sprite slots are created here, so later loops over cells can assume they
			// exist.
			for (int i = 0; i < 9; i++)
				cells[i] = new Sprite();

			break;

		case 10:
			loadProgress = 20;
			loadStageHeader();
			break;

		case 20:
			loadProgress = 30;
			loadStageCells();
			break;

		case 30:
			loadProgress = 40;
			loadStageImages();
			break;

		case 40:
			loadProgress = 60;
			loadStageTiles();
			break;

		case 60:
			loadProgress = 80;
			loadStageStrips();
			break;

		case 80:
			loadProgress = 92;
			middleRowY = boardHeight / 3 * 2 + scaleBoardHeight((short) 8);
			boardBottom = boardHeight;
			flashX = -1;
			flashY = -1;
			hitX = -1;
			hitY = -1;
			// With boardHeight equal to the screen height from step 0, the HUD starts just below
			// the screen and slides in only when checkHudLayout starts it.
			if (boardHeight + 14 > GameTopLevel.screenHeight)
				hudBarY = GameTopLevel.screenHeight;
			else
				hudBarY = boardHeight;
			hudVelocity = 0;
			hudHoldTimer = 0;
			SoundPlayer.stopClip();
			SoundPlayer.playClip(1);
			break;

		default:
			break;
		}
	}

	public void loadStageHeader() {

		// Each stage has its own resource at 17 + offset: a length int, then bytes 0-6 hold scroll
		// mode, far, middle and near band ids, tile sheet id, wave count and sprite count.
		PakReader reader = PakReader.open(17 + (location - baseLocation));
		stageData = reader.readBytes(reader.readInt());
		scrollMode = stageData[0];
		farBandId = stageData[1];
		middleBandId = stageData[2];
		nearBandId = stageData[3];
		tileSheetId = stageData[4];
		wavesLeft = stageData[5];
		byte cellCount = stageData[6];
		// dataPos now points at the list of sprite types, one byte per sprite.
		dataPos = 7;
		Sprite.allocate(cellCount);
	}

	public void loadStageCells() {
		byte cellCount = stageData[6];
		PakReader reader = PakReader.open(38);
		int rawLen = reader.readInt();
		// The first byte of resource 38 is skipped, so rawData holds the remaining rawLen - 1
		// bytes.
		reader.readByte();
		byte rawData[] = reader.readBytes(rawLen - 1);
		for (int i = 0; i < cellCount; i++) {
			byte type = stageData[dataPos];
			dataPos++;
			Sprite.loadSprite(i, type, rawData);
		}

		// dataPos is left on the first wave's distance byte; advanceTurn later reads the spawn
		// count at dataPos + 1 and moves past both.
		waveDistance = scaleWidth((short) stageData[dataPos]);
		scrollSpeed = 0;
		scrollAccel = 1;
	}

	public void loadStageImages() {
		tileSheet = PakReader.loadImage(39 + tileSheetId);
		PakReader reader = PakReader.open(42 + tileSheetId);
		byte rectData[] = reader.readBytes(reader.readInt());
		// Resource 42 + id holds a count and then four bytes per tile: x, y, width and height.
		tileRects = new FrameRect[rectData[0]];
		int pos = 1;
		for (int i = 0; i < rectData[0]; i++) {
			tileRects[i] = new FrameRect();
			tileRects[i].srcX = rectData[pos];
			// x and y are read as unsigned bytes (0..255) by adding 256 to negative values; width
			// and height are kept signed.
			if (tileRects[i].srcX < 0)
				tileRects[i].srcX += 256;
			tileRects[i].srcY = rectData[pos + 1];
			if (tileRects[i].srcY < 0)
				tileRects[i].srcY += 256;
			tileRects[i].width = rectData[pos + 2];
			tileRects[i].height = rectData[pos + 3];
			pos += 4;
		}

		// Integer two-thirds of each side: a 120 by 90 sheet gives 80 by 60.
		smallTileSheet = Image.createImage(tileSheet.getWidth() - tileSheet.getWidth() / 3,
				tileSheet.getHeight() - tileSheet.getHeight() / 3);
		// Fills smallTileSheet with the tile sheet shrunk to two-thirds, the size row items are drawn at.
		int w = tileSheet.getWidth();
		int bw = smallTileSheet.getWidth();
		int bh = smallTileSheet.getHeight();
		short[] sheet = new short[w * tileSheet.getHeight()];
		short[] shrunk = new short[bw * bh];
		// Nokia DirectGraphics copies pixels as 16-bit 4444 ARGB values, keeping the alpha for the
		// copy.
		DirectUtils.getDirectGraphics(tileSheet.getGraphics()).getPixels(sheet, 0, w, 0, 0, w, tileSheet.getHeight(), 4444);
		for (int y = 0; y < bh; y++)
			for (int x = 0; x < bw; x++)
				shrunk[y * bw + x] = sheet[y * 3 / 2 * w + x * 3 / 2];
		DirectUtils.getDirectGraphics(smallTileSheet.getGraphics()).drawPixels(shrunk, false, 0, bw, 0, 0, bw, bh, 0, 4444);
	}

	public void loadStageTiles() {
		farBand = PakReader.loadImage(45 + farBandId);
		nearBand = PakReader.loadImage(48 + nearBandId);
		middleBand = PakReader.loadImage(51 + middleBandId);
		farOffset = 0;
		middleOffset = 0;
		nearOffset = 0;
	}

	public void loadStageStrips() {
		// Strip resource 54 + offset: a count, then three bytes per item giving tile index, gap
		// and vertical value.
		PakReader reader = PakReader.open(54 + (location - baseLocation));
		byte bandData[] = reader.readBytes(reader.readInt());
		stripCount = bandData[0];
		stripIndex = new byte[stripCount];
		stripPos = new short[stripCount];
		stripYs = new short[stripCount];
		int pos = 1;
		for (int i = 0; i < stripCount; i++) {
			stripIndex[i] = bandData[pos];
			stripPos[i] = bandData[pos + 1];
			// A gap of 0 after the first item means the item directly follows the previous one: in
			// mode 0 the previous item's width, in mode 1 minus its own width; a zero first item
			// stays at 0.
			if (stripPos[i] == 0) {
				if (i > 0) {
					switch (scrollMode) {
					case 0:
						stripPos[i] = (short) tileRects[stripIndex[i - 1]].width;
						break;
					case 1:
						stripPos[i] = (short) -tileRects[stripIndex[i]].width;
						break;
					}
				}
			} else {
				stripPos[i] = scaleWidth(stripPos[i]);
			}
			stripYs[i] = bandData[pos + 2];
			stripYs[i] = unscaleHeight(stripYs[i]);
			pos += 3;
		}

		stripHead = 0;
		// Row resource 62 + offset uses two bytes per item, and its default gaps use two-thirds
		// widths to match smallTileSheet.
		reader = PakReader.open(62 + (location - baseLocation));
		byte bandBData[] = reader.readBytes(reader.readInt());
		rowCount = bandBData[0];
		rowIndex = new byte[rowCount];
		rowPos = new short[rowCount];
		int p = 1;
		for (int i = 0; i < rowCount; i++) {
			rowIndex[i] = bandBData[p];
			rowPos[i] = bandBData[p + 1];
			if (rowPos[i] == 0) {
				if (i > 0) {
					switch (scrollMode) {
					case 0:
						rowPos[i] = (short) (tileRects[rowIndex[i - 1]].width -
								tileRects[rowIndex[i - 1]].width / 3);
						break;
					case 1:
						rowPos[i] = (short) -(tileRects[rowIndex[i]].width -
								tileRects[rowIndex[i]].width / 3);
						break;
					}
				}
			} else {
				rowPos[i] = scaleWidth(rowPos[i]);
			}
			p += 2;
		}

		rowHead = 0;
	}

	public void releaseStage() {
		Sprite.releaseAll();
		stageData = null;
		imageR = null;
		smallTileSheet = null;
		tileSheet = null;
		releaseAll(tileRects);
		tileRects = null;
		farBand = null;
		middleBand = null;
		nearBand = null;
		stripIndex = null;
		stripPos = null;
		stripYs = null;
		rowIndex = null;
		rowPos = null;
		releaseAll(cells);
		cells = null;
	}

	private int drawGame(Graphics graphics) {
		// 1001 keeps the game screen; other results come from dialogs, health or the end of the
		// stage.
		int result = makeState(1001);

		// The hint box pauses the game; action 35 closes it again.
		if (showMessage) {
			int msgX = GameTopLevel.screenWidth - hintText.length() * 6 >> 1;
			int msgY = GameTopLevel.screenHeight - 8 >> 1;
			Gfx.fillWhiteRect(graphics, msgX - 2, msgY - 2,
					hintText.length() * 6 + 2, 10);
			graphics.drawRect(msgX - 2, msgY - 2, hintText.length() * 6 + 2,
					10);
			Gfx.drawText(graphics, hintText, msgX, msgY,
					Graphics.TOP | Graphics.LEFT, null);
			if (lastAction == 35)
				showMessage = false;
			return result;
		}
		boolean scrolled = false;
		// advanceTurn returns 0 to scroll this frame, 1 to keep still, and 2 once the last wave is
		// done.
		switch (advanceTurn()) {
		case 0:
			scrolled = true;
			break;

		case 1:
			scrolled = false;
			break;

		case 2:
			return makeState(1012);
		}

		if (scrolled) {
			// Parallax: the far band moves at a quarter of the speed, the middle band at half and
			// the near band at full speed.
			farOffset = scrollImage(farBand, farOffset, scrollSpeed >> 2);
			middleOffset = scrollImage(middleBand, middleOffset, scrollSpeed >> 1);
			nearOffset = scrollImage(nearBand, nearOffset, scrollSpeed);
			scrollRow();
			scrollStrip();
		}
		// The bands are drawn at 0, one third and two thirds of the board height, and everything
		// below the near band is filled white.
		int bandY = 0;

		tileRow(graphics, farBand, farOffset, bandY);
		bandY += boardHeight / 3;
		tileRow(graphics, middleBand, middleOffset, bandY);
		bandY += boardHeight / 3;
		tileRow(graphics, nearBand, nearOffset, bandY);
		bandY += nearBand.getHeight();
		Gfx.fillWhiteRect(graphics, 0, bandY, GameTopLevel.screenWidth, GameTopLevel.screenHeight - (bandY - 1));
		// Drawing order sets the layering: row items, then active sprites, then the strip in front
		// of them, then finished sprites and effects on top.
		drawBandItems(graphics);
		drawActiveCells(graphics);
		drawStrip(graphics);
		drawFinishedCells(graphics);
		drawHitFlash(graphics);
		drawFlash(graphics);
		drawBanner(graphics);
		// Grid cell labels are shown only on the first two stages.
		if (location < 2)
			drawCandidates(graphics);
		drawHud(graphics);
		// Set by a bomb; the fill uses the colour the previous drawing left on graphics.
		if (clearPending) {
			graphics.fillRect(0, 0, GameTopLevel.screenWidth, GameTopLevel.screenHeight);
			clearPending = false;
		}
		if (lastAction == 35)
			showMessage = true;
		if (lastAction == 257) {
			String[] items = { okText, cancelText };
			TextDialog.show(0, 0, GameTopLevel.screenWidth, GameTopLevel.screenHeight,
					"", true, items, null);
			result = Gfx.overlayState(70);
		}
		// Checked after the 257 dialog, so running out of health replaces that result with dialog
		// 71.
		if (health <= 0) {
			String[] items = { okText, cancelText };
			GameTopLevel.getFontSheet().setPaletteEntry(1, 255, 255, 255);
			GameTopLevel.getFontSheet().rebuildImage();
			TextDialog.show(0, 0, GameTopLevel.screenWidth, GameTopLevel.screenHeight,
					"", true, items, null);
			result = Gfx.overlayState(71);
		}
		// The grace period counts down once per drawn game frame.
		if (hitTimer > 0)
			hitTimer--;
		return result;
	}

	public void drawCandidates(Graphics graphics) {
		if (!blinkToggle) {
			blinkToggle = true;
			return;
		}
		blinkToggle = false;
		// Cells are numbered 0-8 row by row; a cell holding any active sprite is outlined and
		// labelled 1-9, once per sprite found there.
		for (int digit = 0; digit < 9; digit++) {
			for (int idx = 0; idx < 9; idx++) {
				if (cells[idx].mode != 0 && cells[idx].isAtCell(digit)) {
					int x = digit % 3 * (GameTopLevel.screenWidth / 3);
					int y = digit / 3 * (boardHeight / 3);
					Gfx.fillWhiteRect(graphics, x + 1, y + 1,
							GameTopLevel.getCharWidth(), GameTopLevel.getCharHeight());
					graphics.drawRect(x, y, GameTopLevel.screenWidth / 3, boardHeight / 3);
					Gfx.drawText(graphics, new StringBuffer().append("").append(digit + 1).toString(),
							x + 1, y + 1, Graphics.TOP | Graphics.LEFT, null);
				}
			}

		}
	}

	/**
	 * Returns true when no sprite's mode equals the given value.
	 */
	public boolean isDigitFree(int digit) {
		for (int idx = 0; idx < 9; idx++)
			if (cells[idx].mode == digit)
				return false;

		return true;
	}

	public void updateCells() {
		if (spawnLeft > 0) {
			// The next queued spawn waits out spawnWait frames and the isDigitFree check, then
			// takes the first free slot.
			if (spawnWait > 0) {
				spawnWait--;
			} else if (isDigitFree(spawnCell)) {
				for (int i = 0; i < 9; i++) {
					if (cells[i].mode == 0) {
						cells[i].configure(spawnSlot, spawnCell, spawnEntry, spawnItemType);
						break;
					}
				}

				// After a spawn the next entry is decoded with the same layout that advanceTurn
				// uses.
				spawnLeft--;
				if (spawnLeft > 0) {
					spawnWait = (stageData[dataPos] & 0xf) * 2;
					if (spawnWait == 0)
						spawnWait = 1;
					spawnSlot = (stageData[dataPos] & 0xf0) >> 4;
					spawnCell = stageData[dataPos + 1] & 0xf;
					spawnEntry = (stageData[dataPos + 1] & 0xf0) >> 4;
					dataPos += 2;
					if (Sprite.isItem(spawnSlot)) {
						spawnItemType = stageData[dataPos];
						dataPos++;
					} else {
						spawnItemType = 10;
					}
				}
			}
		}
		// Every active sprite moves once per frame, including while spawns are still waiting.
		for (int i = 0; i < 9; i++)
			if (cells[i].mode != 0)
				cells[i].move();

	}

	public int advanceTurn() {
		// Speeding up: speed rises by one per frame up to 8, and checkHudLayout slides the HUD in
		// during this phase.
		if (scrollAccel > 0) {
			checkHudLayout();
			scrollSpeed += scrollAccel;
			if (scrollSpeed >= 8)
				scrollSpeed = 8;
		}
		// Braking: speed drops by one per frame; at zero the byte after the distance gives the
		// wave's spawn count.
		if (scrollAccel < 0) {
			if (waveDistance <= 0) {
				scrollAccel = 0;
				scrollSpeed = 0;
			}
			scrollSpeed += scrollAccel;
			if (scrollSpeed <= 0) {
				scrollAccel = 0;
				scrollSpeed = 0;
				spawnLeft = stageData[dataPos + 1];
				cellsLeft = spawnLeft;
				dataPos += 2;
				if (spawnLeft > 0) {
					// Spawn entry, first byte: the low nibble times two is the wait in frames (at
					// least 1) and the high nibble is the slot. For 0x35 that is a wait of 10 and
					// slot 3. Second byte: the low nibble is the cell and the high nibble the entry.
					// Masking before the shift keeps a nibble in 0..15 even though the bytes are
					// signed.
					spawnWait = (stageData[dataPos] & 0xf) * 2;
					if (spawnWait == 0)
						spawnWait = 1;
					spawnSlot = (stageData[dataPos] & 0xf0) >> 4;
					spawnCell = stageData[dataPos + 1] & 0xf;
					spawnEntry = (stageData[dataPos + 1] & 0xf0) >> 4;
					dataPos += 2;
					// Only an item slot carries an item-type byte; other sprites get 10, which
					// configure takes as their waiting time, and no extra byte is consumed.
					if (Sprite.isItem(spawnSlot)) {
						spawnItemType = stageData[dataPos];
						dataPos++;
					} else {
						spawnItemType = 10;
					}
				}
			}
		}
		// Stopped: the grid is live, sprites spawn and move, and the keys pick cells to hit.
		if (scrollSpeed == 0) {
			updateCells();
			// Every cell of the wave is gone. wavesLeft counts the waves still to play, and at
			// zero drawGame switches to the results screen 1012. Otherwise the next record's
			// distance starts a new scroll.
			if (cellsLeft == 0) {
				wavesLeft--;
				if (wavesLeft == 0)
					return 2;
				waveDistance = scaleWidth((short) stageData[dataPos]);
				scrollAccel = 1;
				return 0;
			}
			int lastX = -1;
			// The game actions pick the edge and centre cells (UP 1, LEFT 3, RIGHT 5, DOWN 7, FIRE
			// 4) and 49, 51, 55 and 57 pick the corners 0, 2, 6 and 8.
			switch (lastAction) {
			case 1:
				lastX = 1;
				break;

			case 2:
				lastX = 3;
				break;

			case 5:
				lastX = 5;
				break;

			case 6:
				lastX = 7;
				break;

			case 8:
				lastX = 4;
				break;

			case 42:
				// Action 42 spends a bomb that removes every active sprite and adds 30 bonus for
				// each one.
				if (bombCount > 0) {
					SoundPlayer.stopClip();
					SoundPlayer.playClip(4);
					bombCount--;
					clearCells(true);
				}
				break;

			case 49:
				lastX = 0;
				break;

			case 51:
				lastX = 2;
				break;

			case 55:
				lastX = 6;
				break;

			case 57:
				lastX = 8;
				break;
			}
			if (lastX >= 0) {
				SoundPlayer.stopClip();
				SoundPlayer.playClip(3);
				int idx;
				// Only the first active sprite at the chosen cell is hit, for 1 + location / 6
				// damage, for example 2 on stage 7.
				for (idx = 0; idx < 9; idx++) {
					if (cells[idx].mode != 0 && cells[idx].isAtCell(lastX)) {
						cells[idx].takeDamage(1 + location / 6);
						setHitPos(cells[idx].posX, cells[idx].posY,
								cells[idx].width, cells[idx].height);
						break;
					}
				}
				// A miss costs one point of stage bonus while any is left.
				if (idx == 9 && stageBonus > 0)
					stageBonus--;
				return 1;
			}
			return 1;
		} else {
			// Braking starts once the distance left is less than what a full slowdown covers: at
			// speed 8 that is below 36.
			waveDistance -= scrollSpeed;
			if (waveDistance < triangularSum(scrollSpeed) && scrollAccel > 0)
				scrollAccel = -1;
		}
		return 0;
	}

	/**
	 * Mode 0 moves left and keeps the offset in (-width, 0]; mode 1 moves right and keeps it in
	 * [-width, 0). For width 100, offset -98 moved by 4 in mode 0 gives -102, which wraps to -2.
	 */
	public int scrollImage(Image image, int offset, int amount) {
		switch (scrollMode) {
		case 0:
			offset -= amount;
			if (offset <= -image.getWidth())
				offset += image.getWidth();
			break;

		case 1:
			offset += amount;
			if (offset >= 0)
				offset -= image.getWidth();
			break;
		}
		return offset;
	}

	/**
	 * Only the head item moves, at half speed; the later items follow because their positions are
	 * gaps added onto the head's position.
	 */
	public void scrollRow() {
		switch (scrollMode) {
		case 0:
			rowPos[rowHead] -= scrollSpeed >> 1;
			int i = tileRects[rowIndex[rowHead]].width;
			// Once the head has passed its own two-thirds width off the left edge, the next item
			// becomes head; the two lines below add and subtract the same width, so in effect the
			// old head's position is added to the next gap.
			if (rowPos[rowHead] <= -(i - i / 3)) {
				// The last item stays head and keeps moving off to the left.
				if (rowHead == rowCount - 1)
					return;
				rowHead++;
				rowPos[rowHead] += (i - i / 3) + rowPos[rowHead - 1];
				rowPos[rowHead] -= i - i / 3;
			}
			break;

		case 1:
			rowPos[rowHead] += scrollSpeed >> 1;
			if (rowPos[rowHead] >= GameTopLevel.screenWidth) {
				if (rowHead == rowCount - 1)
					return;
				rowHead++;
				// In mode 1 the head is dropped once it passes the right edge, and its position is
				// added to the next item's gap.
				rowPos[rowHead] += rowPos[rowHead - 1];
			}
			break;
		}
	}

	/**
	 * Same scheme as scrollRow at full speed with full tile widths: a head at -95 with width 90
	 * and a next gap of 40 puts the new head at -55.
	 */
	public void scrollStrip() {
		switch (scrollMode) {
		case 0:
			stripPos[stripHead] -= scrollSpeed;
			int i = tileRects[stripIndex[stripHead]].width;
			if (stripPos[stripHead] <= -i) {
				if (stripHead == stripCount - 1)
					return;
				stripHead++;
				stripPos[stripHead] += i + stripPos[stripHead - 1];
				stripPos[stripHead] -= i;
			}
			break;

		case 1:
			stripPos[stripHead] += scrollSpeed;
			if (stripPos[stripHead] >= GameTopLevel.screenWidth) {
				if (stripHead == stripCount - 1)
					return;
				stripHead++;
				stripPos[stripHead] += stripPos[stripHead - 1];
			}
			break;
		}
	}

	public void tileRow(Graphics graphics, Image image, int x, int y) {
		// Starting at an offset of 0 or less, copies are drawn until the right edge is covered.
		while (x < GameTopLevel.screenWidth) {
			graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
			x += image.getWidth();
		}
	}

	public void drawBandItems(Graphics graphics) {
		int advance = 0;
		for (int idx = rowHead; idx < rowCount; idx++) {
			// The running sum of gaps gives each item's x; drawing stops at the first item
			// starting past the right edge.
			advance += rowPos[idx];
			if (advance > GameTopLevel.screenWidth)
				return;
			byte kind = rowIndex[idx];
			int srcX = tileRects[kind].srcX;
			int srcY = tileRects[kind].srcY;
			int width = tileRects[kind].width;
			int height = tileRects[kind].height;
			// Source coordinates and sizes are cut to two-thirds to match smallTileSheet.
			int smallX = srcX - srcX / 3;
			int smallY = srcY - srcY / 3;
			int smallW = width - width / 3;
			int smallH = height - height / 3;
			// An item that ends at or left of the edge stops the loop, so the items after it are
			// not drawn this frame.
			if (advance + smallW <= 0)
				return;
			int rowY = bandHeight - 2 - smallH;
			Gfx.drawImageRegion(graphics, smallTileSheet, advance, rowY, Graphics.TOP | Graphics.LEFT, smallX, smallY, smallW, smallH, 0);
		}
	}

	public void drawStrip(Graphics graphics) {
		int advance = 0;
		for (int idx = stripHead; idx < stripCount; idx++) {
			advance += stripPos[idx];
			if (advance > GameTopLevel.screenWidth)
				return;
			byte kind = stripIndex[idx];
			int srcX = tileRects[kind].srcX;
			int srcY = tileRects[kind].srcY;
			int width = tileRects[kind].width;
			int height = tileRects[kind].height;
			if (advance + width <= 0)
				return;
			// Strip items stand on the board bottom, moved by their own vertical value.
			int groundY = boardHeight - height + stripYs[idx];
			Gfx.drawImageRegion(graphics, tileSheet, advance, groundY, Graphics.TOP | Graphics.LEFT, srcX, srcY, width, height, 0);
		}
	}

	public void drawActiveCells(Graphics graphics) {
		for (int cellIdx = 0; cellIdx < 9; cellIdx++) {
			int mode = cells[cellIdx].mode;
			// Modes 1-6 draw behind the strip and modes above 6 in front of it; zero and negative
			// modes are not drawn.
			if (mode <= 0)
				continue;
			if (mode < 7)
				cells[cellIdx].draw(graphics);
		}
	}

	public void drawFinishedCells(Graphics graphics) {
		for (int cellIdx = 0; cellIdx < 9; cellIdx++)
			if (cells[cellIdx].mode > 6)
				cells[cellIdx].draw(graphics);

	}

	public void drawHitFlash(Graphics graphics) {
		if (hitX >= 0) {
			// Moves the point up and left so the 14 by 12 mark is roughly centred on it.
			hitX -= 7;
			hitY -= 6;
			Gfx.drawImageRegion(graphics, spriteSheet, hitX, hitY, Graphics.TOP | Graphics.LEFT,
					63, 6, 14, 12, 0);
			hitX = -1;
		}
	}

	public void drawFlash(Graphics graphics) {
		if (flashX >= 0) {
			Gfx.drawImageRegion(graphics, spriteSheet, flashX, flashY, Graphics.TOP | Graphics.LEFT,
					0, 0, 32, 32, 0);
			flashX = -1;
		}
	}

	static void clearCells(boolean bonus) {
		// Each active sprite is removed at once and counted off cellsLeft, which can end the wave
		// in advanceTurn.
		clearPending = true;
		for (int i = 0; i < 9; i++) {
			if (cells[i].mode != 0) {
				if (bonus)
					stageBonus += 30;
				cells[i].hitPoints = 0;
				if (cells[i].hitPoints <= 0) {
					cells[i].mode = 0;
					cellsLeft--;
				}
			}
		}

	}

	static void drawIcon(Graphics graphics, int x, int y, boolean big) {
		int w, h, srcX, srcY;
		if (big) {
			srcX = 32;
			srcY = 6;
			w = 20;
			h = 20;
		} else {
			srcX = 52;
			srcY = 7;
			w = 11;
			h = 11;
		}
		// The icon is centred on (x, y): 20 by 20 when big, 11 by 11 otherwise.
		Gfx.drawImageRegion(graphics, spriteSheet, x - (w >> 1), y - (h >> 1),
				Graphics.TOP | Graphics.LEFT, srcX, srcY, w, h, 0);
	}

	public static void onHit(int amount) {
		// A new flash position is picked on every hit, even during the grace period; Java % can
		// give negative values, hence the sign flips.
		flashX = Gfx.randomInt() % (GameTopLevel.screenWidth - 32);
		flashY = Gfx.randomInt() % (boardHeight - 32);
		if (flashX < 0)
			flashX = -flashX;
		if (flashY < 0)
			flashY = -flashY;
		// Damage is taken only outside the grace period. Difficulty 0 gives 10 frames of grace at
		// normal damage, and difficulty 1 gives 5 frames at double damage.
		if (hitTimer == 0) {
			SoundPlayer.stopClip();
			SoundPlayer.playClip(5);
			if (difficulty == 0)
				health -= amount;
			else
				health -= amount << 1;
			checkHudLayout();
			if (difficulty == 0)
				hitTimer = 10;
			else
				hitTimer = 5;
		}
	}

	public void setHitPos(int x, int y, int w, int h) {
		// Centre plus a random offset between minus and plus a quarter of the size; w and h need
		// to be at least 4 since w >> 2 is the modulus.
		hitX = x + (w >> 1) + Gfx.randomInt() % (w >> 2);
		hitY = y + (h >> 1) + Gfx.randomInt() % (h >> 2);
	}

	// Slides the HUD bar in when it does not fit below the board.
	public static void checkHudLayout() {
		if (boardHeight + 14 > GameTopLevel.screenHeight)
			hudVelocity = -2;
	}

	public void drawHud(Graphics graphics) {
		Gfx.drawImageRegion(graphics, spriteSheet, 0, hudBarY, Graphics.TOP | Graphics.LEFT, 0, 32, 56, 14, 0);
		graphics.setColor(255, 0, 0);
		// Health 100 gives a 40-pixel bar (100 / 5 * 2).
		graphics.fillRect(10, hudBarY + 6, health / 5 * 2, 2);
		Gfx.drawImageRegion(graphics, spriteSheet, GameTopLevel.screenWidth - 17, hudBarY, Graphics.TOP | Graphics.LEFT, 56, 32, 17, 14, 0);
		// The bomb count picks a 4-pixel-wide digit from the sheet, at x 32 + 4 * bombCount.
		Gfx.drawImageRegion(graphics, spriteSheet, GameTopLevel.screenWidth - 5, hudBarY + 4, Graphics.TOP | Graphics.LEFT, 32 + bombCount * 4, 0, 4, 6, 0);
		// The bar slides up 2 pixels per frame until fully shown, stays for 12 frames, then slides
		// down 2 per frame and stops once off the bottom of the screen.
		if (boardHeight + 14 > GameTopLevel.screenHeight) {
			hudBarY += hudVelocity;
			if (hudBarY < GameTopLevel.screenHeight - 14) {
				hudBarY = GameTopLevel.screenHeight - 14;
				if (hudVelocity != 0) {
					hudVelocity = 0;
					hudHoldTimer = 12;
				}
			}
			if (hudBarY >= GameTopLevel.screenHeight) {
				hudBarY = GameTopLevel.screenHeight;
				hudVelocity = 0;
			}
			if (hudVelocity == 0 && hudBarY < GameTopLevel.screenHeight) {
				hudHoldTimer--;
				if (hudHoldTimer < 0)
					hudVelocity = 2;
			}
		}
	}

	public static void setBanner(int type, int x, int y) {
		switch (type) {
		case 1:
			bannerVel = -4;
			bannerSrcX = 32;
			bannerSrcY = 26;
			bannerW = 17;
			bannerH = 6;
			break;

		case 2:
			bannerVel = 4;
			bannerSrcX = 58;
			bannerSrcY = 36;
			bannerW = 6;
			bannerH = 6;
			break;

		case 3:
			bannerVel = 4;
			bannerSrcX = 50;
			bannerSrcY = 26;
			bannerW = 23;
			bannerH = 5;
			break;
		}
		// bannerX of -255 means no banner. A new banner is centred on (x, y); type 1 rises, types
		// 2 and 3 fall. An unknown type keeps the previous size and speed.
		bannerX = x - (bannerW >> 1);
		bannerY = y - (bannerH >> 1);
	}

	public void drawBanner(Graphics graphics) {
		// The banner moves by bannerVel each frame and is cleared once it leaves the board at the
		// top or bottom.
		if (bannerX > -255) {
			Gfx.fillWhiteRect(graphics, bannerX - 1, bannerY - 1, bannerW + 2,
					bannerH + 2);
			Gfx.drawImageRegion(graphics, spriteSheet, bannerX, bannerY,
					Graphics.TOP | Graphics.LEFT, bannerSrcX, bannerSrcY, bannerW, bannerH, 0);
			bannerY += bannerVel;
			if (bannerY > boardHeight || bannerY < -bannerH)
				bannerX = -255;
		}
	}

	private void loadResults() {
		GameTopLevel.getFontSheet().setPaletteEntry(1, 255, 255, 255);
		GameTopLevel.getFontSheet().rebuildImage();
		resultsTitle = PakReader.readString(4, 5);
		resultLines = new String[4];
		for (int idx = 0; idx < resultLines.length; idx++)
			resultLines[idx] = PakReader.readString(4, 6 + idx);

		resultsFooter = PakReader.readString(4, 10);
		StringBuffer buf = new StringBuffer();
		// The first line gets the number of the stage just played, counted from 1.
		resultLines[0] = buf.append(resultLines[0]).append(" ").append(location + 1).toString();
		maxLineLen = 0;
		for (int idx = 1; idx < resultLines.length; idx++)
			if (resultLines[idx].length() > maxLineLen)
				maxLineLen = resultLines[idx].length();

		tick = 0;
		// Remaining health is worth 10 points each, so full health gives 1000.
		healthBonus = health * 10;
		SoundPlayer.stopClip();
		SoundPlayer.playClip(2);
	}

	public void releaseResults() {
		resultsTitle = null;
		resultsFooter = null;
		releaseAll(resultLines);
		resultLines = null;
		// Health carries into the next stage with 25 added, up to 100.
		health += 25;
		if (health >= 100)
			health = 100;
	}


	private int drawResults(Graphics graphics) {
		int result = makeState(1001);
		int w = GameTopLevel.screenWidth;
		int h = GameTopLevel.screenHeight;
		graphics.fillRect(0, 0, GameTopLevel.screenWidth, GameTopLevel.screenHeight);
		Gfx.drawText(graphics, resultsTitle,
				w - resultsTitle.length() * 6 >> 1, 2, Graphics.TOP | Graphics.LEFT,
				null);
		Gfx.drawText(graphics, resultsFooter, w - resultsFooter.length() * 6 >> 1,
				h - 9, Graphics.TOP | Graphics.LEFT, null);
		graphics.setColor(181, 33, 0);
		graphics.drawRect(0, 0, w - 1, 10);
		graphics.drawRect(0, h - 11, w - 1, 10);
		// Text is centred assuming 6-pixel characters.
		int pad = w - resultLines[0].length() * 6 >> 1;
		int pty = 12;
		Gfx.drawText(graphics, resultLines[0], pad, pty, Graphics.TOP | Graphics.LEFT, null);
		pty += 10;
		int listY = (h - 10 - pty - 24) >> 1;
		listY += 10;
		// Centres a row of maxLineLen + 6 characters; values start one character after the longest
		// label.
		int listX = w - (maxLineLen + 6) * 6 >> 1;
		int valX = listX + (maxLineLen + 1) * 6;
		// Bonuses move into the score at tick 20 and 40, or earlier on a confirm press; a press
		// used for this is cleared, so the same press does not also move on to the next stage.
		if (stageBonus != 0)
			if (tick == 20 || lastAction == 256 || lastAction == 8) {
				score += stageBonus;
				stageBonus = 0;
				lastAction = 0;
			}
		if (healthBonus != 0)
			if (tick == 40 || lastAction == 256 || lastAction == 8) {
				score += healthBonus;
				healthBonus = 0;
				lastAction = 0;
			}
		for (int idx = 1; idx < resultLines.length; idx++) {
			StringBuffer buf = new StringBuffer(32);
			int val = 0, div = 100000;
			switch (idx) {
			case 1:
				val = stageBonus;
				break;

			case 2:
				val = healthBonus;
				break;

			case 3:
				val = score;
				break;
			}
			// Six digits, zero padded.
			while (div > 0) {
				buf.append(val / div % 10);
				div /= 10;
			}
			listY += 10;
			Gfx.drawText(graphics, resultLines[idx], listX, listY, Graphics.TOP | Graphics.LEFT, null);
			Gfx.drawText(graphics, buf.toString(), valX, listY, Graphics.TOP | Graphics.LEFT, null);
		}

		tick++;
		// A confirm press with no bonus left moves on: past maxLocation the score is recorded, and
		// from stage 15 the timed end screen follows; otherwise a dialog with PakReader.psID and
		// nextAddress is shown under state 76.
		if (lastAction == 256 || lastAction == 8) {
			location++;
			if (location > maxLocation) {
				insertScore(location, score);
				if (location >= 15) {
					result = makeState(1018);
				} else {
					String prompt = PakReader.readString(3, 4);
					String cancel = " ";
					String name = PakReader.psID
							+ '\r' + nextAddress + '\r';
					String[] choices = { prompt, cancel };
					TextDialog.show(0, 0, GameTopLevel.screenWidth, GameTopLevel.screenHeight, name,
							true, choices, null);
					result = TextDialog.packState(76);
				}
			} else {
				String prompt = PakReader.readString(3, 4);
				String cancel = PakReader.readString(3, 3);
				String[] choices = { prompt, cancel };
				TextDialog.show(0, 0, GameTopLevel.screenWidth, GameTopLevel.screenHeight,
						"", true, choices, null);
				// Dialog state 9 + offset leads to onLevelChoice, which starts the next stage.
				result = TextDialog.packState(9 + (location - baseLocation));
			}
		}
		return result;
	}

	private void loadOverlay() {
		endImage = PakReader.loadImage(73);
		SoundPlayer.stopClip();
		SoundPlayer.playClip(6);
	}

	public void releaseOverlay() {
		endImage = null;
	}

	private int drawOverlay(Graphics graphics) {
		int result = makeState(1001);
		graphics.fillRect(0, 0, GameTopLevel.screenWidth, GameTopLevel.screenHeight);
		graphics.drawImage(endImage,
				GameTopLevel.screenWidth - endImage.getWidth() >> 1,
				GameTopLevel.screenHeight - endImage.getHeight() >> 1,
				Graphics.TOP | Graphics.LEFT);
		if (lastAction == 256 || lastAction == 8 || lastAction == 257) {
			// Records the score with the stage after the current one, then returns to the menu.
			insertScore(location + 1, score);
			result = 2;
		}
		return result;
	}

	private void loadTimedOverlay() {
		endImage = PakReader.loadImage(74);
		introY = GameTopLevel.screenHeight + 16;
		SoundPlayer.stopClip();
		SoundPlayer.playClip(7);
	}

	public void releaseTimedOverlay() {
		endImage = null;
	}


	private int drawTimedOverlay(Graphics graphics) {
		int result = makeState(1001);
		graphics.fillRect(0, 0, GameTopLevel.screenWidth, GameTopLevel.screenHeight);
		graphics.drawImage(endImage,
				GameTopLevel.screenWidth - endImage.getWidth() >> 1,
				GameTopLevel.screenHeight - endImage.getHeight() >> 1,
				Graphics.TOP | Graphics.LEFT);

		if (introY > GameTopLevel.screenHeight / 2)
			introY--;
		// Any of the confirm or back actions opens dialog state 75.
		if (lastAction == 256 || lastAction == 8 || lastAction == 257) {
			String prompt = PakReader.readString(3, 4);
			String cancel = " ";
			String[] choices = { prompt, cancel };
			TextDialog.show(0, 0, GameTopLevel.screenWidth, GameTopLevel.screenHeight,
					"", true, choices, null);
			result = TextDialog.packState(75);
		}
		return result;
	}

	static void openRecords() {
		// load and save wrap the whole save buffer; startGame calls them around its write.
		GameTopLevel.getInstance().getSaveData().load();
	}

	static void closeRecords() {
		GameTopLevel.getInstance().getSaveData().save();
	}

	// Inserts the entry into the three-slot high score table kept at offset 800.
	private static void insertScore(int stage, int points) {
		SaveData sd = GameTopLevel.getInstance().getSaveData();
		// The table is read fresh from storage each time, so it sees any earlier writes.
		sd.load();
		sd.rewind();
		sd.seek(800);
		int[] slotScore = new int[3];
		int[] slotStage = new int[3];
		for (int i = 0; i < 3; i++) {
			slotScore[i] = sd.readInt();
			slotStage[i] = sd.readInt();
		}

		// The table stays sorted with the largest score on top; a tie on the score goes to the
		// incoming pair when its stage is at least as large. The incoming pair swaps into the
		// first slot it beats and the displaced pair carries on down, so the pair pushed out of
		// slot 3 is dropped. Example: scores 500, 300, 100 plus 400 give 500, 400, 300.
		for (int i = 0; i < 3; i++) {
			if (points >= slotScore[i]
					&& (points != slotScore[i] || stage >= slotStage[i])) {
				int tmp = points;
				points = slotScore[i];
				slotScore[i] = tmp;
				tmp = stage;
				stage = slotStage[i];
				slotStage[i] = tmp;
			}
		}
		// Writes all three pairs back in order and saves after each one.
		sd.rewind();
		sd.seek(800);
		for (int i = 0; i < 3; i++) {
			sd.writeInt(slotScore[i]);
			sd.writeInt(slotStage[i]);
			sd.save();
		}

	}
}
