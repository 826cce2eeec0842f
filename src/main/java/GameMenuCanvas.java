/*
 * Runs a complete MIDP puzzle game from one full-screen canvas: run() loads the packed resources
 * and then loops, handling queued keys, updating the menu, the name entry or the 8×8 board, and
 * handing each frame to the event thread to paint before waiting for it. All state sits in static
 * fields shared between the thread running run() and the event-thread callbacks (paint,
 * keyPressed, keyReleased, hideNotify, showNotify). The key queue is guarded by syncLock, and
 * painting is handed over through paintRequested and paintDone. Images are rebuilt in memory from
 * raw pixel records into PNG bytes, sounds and labels come from indexed resource files, and
 * options, the player name and two high-score tables are kept in record stores. The board is an
 * array of AnimFrame cells whose bit flags drive the sliding, clearing, fading and tutorial
 * animations, all timed against gameTime, which follows the smoothed frame clock and stops while a
 * game is paused.
 */
import com.nokia.mid.sound.Sound;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Drawing happens only in paint, through the Graphics it is handed; the rest of the class is
 * static state and helpers that reach the canvas through instance.
 */
public final class GameMenuCanvas extends GameCanvas implements Runnable {

	// CRC-32 lookup table
	public static int[] crcTable;
	/**
	 * Running CRC register shared by updateCrc and writeChunk; writeChunk seeds it before each
	 * chunk.
	 */
	public static int crc;
	/**
	 * Next write index in dataBuffer while a PNG is assembled; pngLength receives its final value.
	 */
	public static int pngPosition;
	public static int pngLength;
	/**
	 * Set by encodePng when the image is raw RGBA (palette id 255), so no PLTE or tRNS chunk is
	 * written.
	 */
	public static boolean hasAlpha;
	/**
	 * Four-byte PNG chunk type names, written before each payload and included in its CRC.
	 */
	public static final byte[] ihdrType = "IHDR".getBytes();
	public static final byte[] plteType = "PLTE".getBytes();
	public static final byte[] trnsType = "tRNS".getBytes();
	public static final byte[] iendType = "IEND".getBytes();
	public static final byte[] idatType = "IDAT".getBytes();
	/**
	 * One array per palette, each entry an RGB565 colour; slot 0 of every palette is never filled.
	 */
	public static short[][] palettes;
	public static boolean palettesLoaded = false;
	/**
	 * Holds one chunk payload at a time; its 4096 bytes bound the stored-block sizes chosen in
	 * encodePng.
	 */
	public static byte[] chunkBuffer = new byte[4096];
	/**
	 * Shared by decoding: raw pixels are read near its end and the finished PNG is written from
	 * index 0.
	 */
	public static byte[] dataBuffer = new byte[22756];
	/**
	 * Palette id of the image being built; 255 means the pixels are raw RGBA.
	 */
	public static int imagePalette;
	/**
	 * When set, encodePng swaps width and height in the header and row layout.
	 */
	public static boolean sizeSwapped;
	public static int imageWidth;
	public static int imageHeight;
	/**
	 * Decoded images by id; ids come in contiguous ranges per group, taken from resourceIndex.
	 */
	public static Image[] images = new Image[99];
	public static boolean[] soundGroupLoaded;
	public static VolumeControl volumeControl;
	public static Player[] players;
	/**
	 * Listener attached to every created Player; it ignores all events.
	 */
	public static PlayerListener noopListener = new PlayerListener() {
		public final void playerUpdate(Player player, String eventName, Object eventData) {
		}
	};
	/**
	 * Sound index (not slot) of the Player-based sound currently started, or -1.
	 */
	public static int currentMusicIndex;
	/**
	 * Nokia Sound objects for type-2 sounds, indexed by slot resourceIndex[44 + sound].
	 */
	public static Sound[] sounds;
	/**
	 * Sound index of the running Sound-based effect, or -1.
	 */
	public static int currentSfxIndex;
	public static boolean soundsInitialized = false;
	/**
	 * Fonts chosen by style codes 0, 1, 2 and 16 in fontFor and fontHeightOf.
	 */
	public static Font fontBoldSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Font fontBoldLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static Font fontPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Colour of the shadow and outline passes in drawString; the main text uses the current
	 * Graphics colour.
	 */
	public static int fontColor;
	/**
	 * Font cache key: setFontStyle skips setFont when Graphics, frame and style all match.
	 */
	public static int lastFontStyle = -1;
	public static int lastFontFrame = -1;
	public static Graphics lastFontGraphics = null;
	/**
	 * Current clip, starting as the whole 176×208 screen that every layout constant in this class
	 * assumes.
	 */
	public static int clipX = 0;
	public static int clipY = 0;
	public static int clipWidth = 176;
	public static int clipHeight = 208;
	/**
	 * Frames counted since the last resetFrameTimer; also part of the font cache key.
	 */
	public static int frameCount;
	/**
	 * Smoothed milliseconds since startTime, advanced by updateFrameTimer.
	 */
	public static int currentTime;
	/**
	 * Milliseconds of play, advanced only while a game runs unpaused; gameTime copies it each game
	 * frame.
	 */
	public static int playTime;
	/**
	 * Smoothed time of the last frame in ms, never negative.
	 */
	public static int frameDelta;
	/**
	 * Toggles every 300 ms; used for blinking arrows and cursors.
	 */
	public static boolean blinkOn;
	public static int lastBlinkTime;
	public static boolean playTimePaused;
	public static int elapsedTime;
	public static int previousFrameTime;
	public static int sampleCount;
	public static int averageFrameTime;
	public static int startTime;
	/**
	 * Real timestamps of the last four frames, oldest first.
	 */
	public static int[] frameSamples = new int[4];
	/**
	 * Ten option bytes saved in store "ropt": [0] sound on, [1] volume 0..64, [3] best normal
	 * level, [4] best hard level, [9] read by updateContinueEntry.
	 */
	public static byte[] optionBytes;
	/**
	 * One type byte per sound index from file "i"; 0 means no sound, 2 a Nokia Sound, 1, 3, 4, 9,
	 * 15 and 16 a Player.
	 */
	public static byte[] soundTypes;
	/**
	 * 248 shorts from file "i", read in slices by offset: key lists, label, image and sound group
	 * bounds, segment sizes, menu records and item records.
	 */
	public static short[] resourceIndex;
	/**
	 * 36 ints from file "i": the label offset, sound stream offsets and sound lengths.
	 */
	public static int[] resourceOffsets;
	public static boolean initialized;
	public static boolean startupComplete;
	public static byte savedVolume;
	/**
	 * Set by showLoadingBox so the next paint draws only the small loading box.
	 */
	public static boolean loadingBoxPending;
	/**
	 * Paint count of the loading box, giving its 1 to 3 dots.
	 */
	public static int loadingTicks;
	/**
	 * The single open resource stream; closeResource sets it to null.
	 */
	public static DataInputStream resourceStream;
	/**
	 * Cached bytes of segment file loadedSegment, or null.
	 */
	public static byte[] segmentData;
	public static int loadedSegment = -1;
	/**
	 * All 74 labels, loaded in one pass by loadLabels.
	 */
	public static String[] stringTable = new String[74];
	/**
	 * Queue of key slots (key code + 50), filled on the event thread and drained by processKeys.
	 */
	public static int[] keyCodes = new int[20];
	/**
	 * Held state per key slot; slots 0..109 cover key codes -50..59.
	 */
	public static boolean[] keyStates = new boolean[110];
	/**
	 * Per queue entry: true for a press, false for a release.
	 */
	public static boolean[] keyPressedFlags = new boolean[20];
	/**
	 * Number of queued key events, read and written only under syncLock.
	 */
	public static int keyQueueSize = 0;
	/**
	 * Set by key events; the paint wait keeps yielding while new keys arrive.
	 */
	public static boolean keyEventPending;
	/**
	 * The Graphics of the paint in progress, used by every draw helper.
	 */
	public static Graphics graphics;
	/**
	 * paintRequested tells paint to draw; paintDone tells the game thread that the paint finished.
	 */
	public static boolean paintRequested = false;
	public static boolean paintDone;
	/**
	 * Scratch streams for record serialisation, set to null after each use.
	 */
	public static ByteArrayOutputStream recordBytes;
	public static DataOutputStream recordWriter;
	public static ByteArrayInputStream loadBuffer;
	public static DataInputStream dataInput;
	/**
	 * True from the start of a round until the game ends, including while paused in the menu.
	 */
	public static boolean gameStarted;
	/**
	 * True while board frames are being updated and painted, false while a menu is shown.
	 */
	public static boolean inGame;
	/**
	 * Set while a loading paint is requested, so paintFrame draws the loading box or screen.
	 */
	public static boolean loadingPaint;
	/**
	 * Set by hideNotify; run stops updating and sleeps while it holds.
	 */
	public static boolean hidden;
	/**
	 * Set on the event thread by hideNotify; run returns to the menu at its next pass.
	 */
	public static boolean pauseRequested;
	/**
	 * Asks run to paint at the end of the current pass.
	 */
	public static boolean repaintNeeded;
	public static boolean fullRedraw;
	public static MainMidlet midlet;
	public static Thread gameThread;
	public static GameMenuCanvas instance;
	public static int lastKeyPressTime;
	/**
	 * Lock for the key queue and the idle wait that keyPressed wakes.
	 */
	public static Object syncLock = new Object();
	/**
	 * Set by paintMenu for a plain menu frame; only then may run sleep.
	 */
	public static boolean idleFrame;
	/**
	 * Set when a command closes the menu; updateMenu then returns false.
	 */
	public static boolean menuClosed;
	/**
	 * True during the opening sun animation, before the first key leaves it.
	 */
	public static boolean inSplash;
	/**
	 * A confirmation prompt is on screen and takes all menu keys.
	 */
	public static boolean confirmShown;
	public static boolean splashStarted;
	public static boolean menuInitialized;
	/**
	 * Item id waiting for confirmation.
	 */
	public static int confirmItem;
	public static String confirmText;
	/**
	 * Menu ids by depth and the selection saved at each depth; five levels at most.
	 */
	public static int[] menuStack = new int[5];
	public static int[] menuSelections = new int[5];
	/**
	 * Item ids of the current list menu, up to eight.
	 */
	public static int[] menuItems = new int[8];
	public static int menuDepth;
	public static int selectedEntry;
	public static int entryCount;
	/**
	 * 0 list, 1 paged text, 2 custom screen.
	 */
	public static int menuType;
	public static int menuTitle;
	public static int scrollOffset;
	/**
	 * Menu pushed over the root on the next refreshMenu, or -1.
	 */
	public static int pendingMenu;
	/**
	 * Menu pushed instead of the pause menu on the next return from a game, or -1.
	 */
	public static int returnMenu;
	public static int textTopLine;
	public static int visibleRows;
	public static int confirmPage;
	/**
	 * List id whose scores are in scoreTable, or -1 before any load.
	 */
	public static int loadedScoreList;
	// Ten rows in five columns: score, rank, value, timestamp, id
	public static int[] scoreTable;
	// Ten rows in two columns: name, extra text
	public static String[] scoreNames;
	/**
	 * Lines per page, lines stored, pages, and the largest top line for scrolling, all set by
	 * wrapLines.
	 */
	public static int linesPerPage;
	public static int lineCount;
	public static int pageCount;
	public static int maxTopLine;
	/**
	 * Per wrapped line: its Graphics anchor, or -65535 for a line with left and right parts.
	 */
	public static int[] lineStyles = new int[150];
	public static String[] lineLeft = new String[150];
	public static String[] lineRight = new String[150];
	/**
	 * False while wrapLines runs, so drawLines draws nothing from half-built buffers.
	 */
	public static boolean linesReady;
	/**
	 * Panel box in pixels, set by drawWrappedText and filled by paintGame.
	 */
	public static int textBoxX;
	public static int textBoxY;
	public static int textBoxWidth;
	public static int textBoxHeight;
	/**
	 * Top-left of the panel text as passed to drawLines.
	 */
	public static int textX;
	public static int textY;
	/**
	 * Widest left line part measured since drawWrappedText last reset it.
	 */
	public static int maxLineWidth;
	public static int textFont;
	public static int textScroll;
	/**
	 * Width that wrapLines fitted lines to; drawLines centres and right-aligns within it.
	 */
	public static int wrapWidth;
	/**
	 * Arguments of the last wrapLines call made with save set, for wrapping the same text again.
	 */
	public static int messageStyle;
	public static int messageWidth;
	public static int messageHeight;
	public static String messageText;
	/**
	 * Text being typed in name entry; inputMaxLength bounds it.
	 */
	public static String inputText;
	public static int inputOkLabel;
	public static boolean inputMode;
	public static int inputMaxLength;
	/**
	 * Digit of the last multi-tap key and when it was pressed, or -1 after a break.
	 */
	public static int lastKeySlot;
	public static int lastKeyTime;
	public static int charCycleIndex;
	/**
	 * Multi-tap tables loaded by editText and released when it returns.
	 */
	public static byte[] keyCharOffsets;
	public static byte[] keyChars;
	public static boolean inputDone;
	public static boolean initialTextCleared;
	public static int lastProgressPaint;
	/**
	 * Paint counter of the animated loading screen and its current frame 0..5.
	 */
	public static int loadingStep;
	public static int loadingFrame;
	public static int dotCount;
	/**
	 * Set by initMenu; the loading screen then shows its artwork instead of text.
	 */
	public static boolean menuArtReady;
	public static int sunStartTime;
	/**
	 * Top line of the score text shown by menu 5.
	 */
	public static int textScreenLine;
	public static boolean soundPlaying;
	/**
	 * Extra pixels between menu rows, 0..2.
	 */
	public static int menuSpacing;
	public static String savedName;
	/**
	 * Set after a new high score was entered; changes menu 5's right soft key.
	 */
	public static boolean afterNewScore;
	public static int newScore;
	/**
	 * Three menu balloons: position, next step time (-1 free), image 16..18 and direction.
	 */
	public static int[] balloonX;
	public static int[] balloonY;
	public static int[] balloonTimers;
	public static int[] balloonFrames;
	public static int[] balloonDirs;
	public static int nextBalloonTime;
	public static int balloonNow;
	/**
	 * Sun position in the splash; sunVisible only during the moving part of each cycle.
	 */
	public static int sunX;
	public static int sunY;
	public static int sunStartY;
	public static int sunEndY;
	public static boolean sunVisible;
	public static int effectIndex;
	public static int nextEffectTime;
	/**
	 * Ring buffer of 30 splash particles: start, end, expiry time (-1 free) and image.
	 */
	public static int[] effectX0;
	public static int[] effectY0;
	public static int[] effectX1;
	public static int[] effectY1;
	public static int[] effectExpire;
	public static int[] effectImage;
	public static Random randomGen;
	/**
	 * Filled in resetState but not read by the shown drawing code.
	 */
	public static int[] particleX;
	/**
	 * First sprite id per layer: [0] for layer 1, [1] for layer 2, [3] for layer 4.
	 */
	public static int[] layerImages;
	/**
	 * Cell indices of the chain being built, doubling as the breadth-first queue of markChain.
	 */
	public static int[] chainCells;
	/**
	 * 80 cells: 0..63 the board (row × 8 + col), 64..79 the tutorial pictures.
	 */
	public static AnimFrame[] cells;
	public static int cellCount;
	public static boolean hintShown;
	public static boolean bonusAwarded;
	public static boolean alarmOn;
	public static int[] tutorialX;
	public static int[] tutorialY;
	public static int enemyCount;
	/**
	 * Enemy cells of a hard level and each enemy's charge 0..5.
	 */
	public static int[] enemyRow;
	public static int[] enemyCol;
	public static int[] enemyCharge;
	public static int nextRandomTime;
	public static int markedCount;
	/**
	 * Marked cells of the level, up to four.
	 */
	public static int[] markedRow;
	public static int[] markedCol;
	public static int markImage;
	public static int markImageStep;
	public static int nextMarkFrame;
	/**
	 * Height in pixels of the filled progress bar, 0..161.
	 */
	public static int progressHeight;
	public static int panelX;
	public static int boardBottom;
	public static int displayScore;
	/**
	 * Index of the selected cell, or -1; selectedRow and selectedCol give its grid position.
	 */
	public static int selectedCell;
	public static int selectedRow;
	public static int selectedCol;
	/**
	 * Target and source cell of the running or last move; -1 when none.
	 */
	public static int moveTarget;
	public static int moveSource;
	/**
	 * Board index of the last move's target while its chain clears, or -1.
	 */
	public static int clearedCell;
	/**
	 * gameTime at which clearChain runs, or -1.
	 */
	public static int clearTime;
	/**
	 * Time window and centre cell of the shake shown after a special clear.
	 */
	public static int shakeEnd;
	public static int shakeStart;
	public static int shakeRow;
	public static int shakeCol;
	/**
	 * The pair found by findMatch for the hint, -1 when none.
	 */
	public static int pairFromRow;
	public static int pairFromCol;
	public static int pairToRow;
	public static int pairToCol;
	/**
	 * When the hint appeared (-1 when none) and when the next hint is due.
	 */
	public static int hintShowTime;
	public static int hintDueTime;
	public static int sidePanelMidX;
	public static int labelY;
	public static int sidePanelX;
	public static int headerY;
	/**
	 * Next flip time of the 0x400 pieces' bob and its direction ±1.
	 */
	public static int bounceTime;
	public static int bounceDir;
	/**
	 * Cells the level needs cleared and cells cleared so far.
	 */
	public static int levelTotal;
	public static int levelDone;
	public static int chainSize;
	/**
	 * Summaries rebuilt by updateCells: any cell sliding, appearing or fading.
	 */
	public static boolean cellsFalling;
	public static boolean cellsAppearing;
	public static boolean cellsFading;
	public static boolean moving;
	/**
	 * Number of cells still clearing, rebuilt each frame by updateCells.
	 */
	public static int clearingCount;
	public static boolean jumpTargetsShown;
	public static int nextNoMoveCheck;
	public static boolean cursorMoved;
	public static int cursorImage;
	public static int nextCursorFrame;
	public static int cursorRow;
	public static int cursorCol;
	/**
	 * Top-left of the 160×160 board square; cells start 4 pixels inside it.
	 */
	public static int boardOffsetX;
	public static int boardOffsetY;
	public static int viewWidth;
	public static boolean arraysNeedInit;
	public static int barWidth;
	public static boolean fixedAnchor;
	public static int anchorX;
	public static int anchorY;
	/**
	 * Level records as ints from segment 0, normal or hard.
	 */
	public static int[] levelTable;
	/**
	 * Level settings loaded by loadLevel: kinds, goal, wild chance in percent, special pieces and
	 * hint delay.
	 */
	public static int kindCount;
	public static int levelGoal;
	public static int wildChance;
	public static boolean bouncingPieces;
	public static boolean lineClearPieces;
	public static boolean paintPieces;
	public static int hintDelay;
	public static int comboEndTime;
	public static String comboText;
	public static int comboX;
	public static int comboY;
	public static int hardLevelCount;
	public static int enemyInterval;
	public static int nextEnemyCheck;
	/**
	 * Hard-level bytes: count, then 9 bytes per level.
	 */
	public static byte[] levelMasks;
	public static int levelCapA;
	public static int levelCapB;
	/**
	 * Which special effect the current clear used; they change sounds, flashes and scoring.
	 */
	public static boolean markUsed;
	public static boolean lineClearUsed;
	public static boolean paintUsed;
	public static int barMargin;
	public static int boardGap;
	public static boolean bonusUsedD;
	public static int barInset;
	public static int topSpace;
	public static int barRight;
	/**
	 * End time, length and type of the board background flash; type -1 when none.
	 */
	public static int flashEnd;
	public static int flashLength;
	public static int flashType;
	/**
	 * Panel shown over the board, or -1; panelEndTime closes it.
	 */
	public static int panelId;
	public static int panelEndTime;
	public static int panelColor;
	public static int panelFont;
	public static boolean largePanel;
	public static int panelStep;
	public static int tutorialStartTime;
	public static int panelTarget;
	public static int panelPhase;
	public static int panelLevel;
	public static int renderOffsetY;
	public static int clipW;
	public static int clipH;
	public static int pivotX;
	public static int pivotY;
	public static int flipState;
	public static int rotation;
	public static int menuTimer;
	public static boolean isTransparent;
	public static int gameScore;
	public static int gameLevel;
	/**
	 * 0 ends the game at the next frame, 1 play, 2 no moves left, 3 level complete, 4 board
	 * dropping in, 5 tutorial page.
	 */
	public static int gameState;
	public static int shakeY;
	/**
	 * Best levels reached per mode, mirrored in option bytes 3 and 4.
	 */
	public static int bestNormalLevel;
	public static int bestHardLevel;
	/**
	 * Game clock in ms, copied from playTime each game frame; gameStep is its last increase.
	 */
	public static int gameTime;
	public static int gameStep;
	public static boolean hardMode;
	/**
	 * One sound to play once gameTime reaches delayedSoundTime (0 when none).
	 */
	public static int delayedSound;
	public static int delayedSoundTime;
	/**
	 * Level picked on the start-level screen; levelConfirmed waits for the select key's release.
	 */
	public static int chosenLevel;
	public static boolean levelConfirmed;

	/**
	 * super(false) keeps keyPressed and keyReleased callbacks coming; the thread is created here
	 * but not started.
	 */
	public GameMenuCanvas(MainMidlet owner) {
		super(false);
		setFullScreenMode(true);
		midlet = owner;
		instance = this;
		gameThread = new Thread(this);
	}


	/**
	 * Standard table-driven CRC-32 as PNG chunks use it: each entry is byte i run through eight
	 * shift steps, xoring the reflected polynomial whenever the low bit is set.
	 */
	private static void initCrcTable() {
		crcTable = new int[256];
		int j;
		for (int i = 0; i < 256; i++) {
			j = i;
			for (int k = 0; k < 8; k++) {
				if ((j & 1) != 0) {
					j = -306674912 ^ j >>> 1;
				} else {
					j >>>= 1;
				}
			}
			crcTable[i] = j;
		}
	}


	/**
	 * Folds len bytes into the static crc register, building the table on first use; the caller
	 * seeds crc.
	 */
	private static void updateCrc(byte[] buf, int len) {
		if (crcTable == null) {
			initCrcTable();
		}
		for (int i = 0; i < len; i++) {
			crc = crcTable[(crc ^ buf[i]) & 255] ^ crc >>> 8;
		}
	}


	/**
	 * Writes v big-endian at off in chunkBuffer, the byte order PNG uses for header fields.
	 */
	private static void putIntAt(int off, int v) {
		chunkBuffer[off] = (byte)(v >>> 24);
		chunkBuffer[off + 1] = (byte)(v >>> 16 & 255);
		chunkBuffer[off + 2] = (byte)(v >>> 8 & 255);
		chunkBuffer[off + 3] = (byte)(v & 255);
	}


	/**
	 * No bounds check: the caller keeps pngPosition inside dataBuffer.
	 */
	private static void appendBytes(byte[] buf, int len) {
		for (int i = 0; i < len; i++) {
			dataBuffer[pngPosition++] = buf[i];
		}
	}


	/**
	 * Appends value big-endian, as PNG lengths and CRCs are stored.
	 */
	private static void appendInt(int value) {
		dataBuffer[pngPosition++] = (byte)(value >>> 24);
		dataBuffer[pngPosition++] = (byte)(value >>> 16);
		dataBuffer[pngPosition++] = (byte)(value >>> 8);
		dataBuffer[pngPosition++] = (byte)value;
	}


	// Writes a PNG chunk whose payload is the first size bytes of chunkBuffer
	private static void writeChunk(byte[] type, int size) {
		// The register starts at all ones and the complement is written, as the PNG CRC requires;
		// it covers the type and payload but not the length field.
		crc = -1;
		appendInt(size);
		appendBytes(type, 4);
		appendBytes(chunkBuffer, size);
		updateCrc(type, 4);
		updateCrc(chunkBuffer, size);
		appendInt(~crc);
	}


	/**
	 * Builds a complete PNG at the start of dataBuffer and returns the input index advanced past
	 * the pixel bytes it consumed; the file length is left in pngLength.
	 */
	private static int encodePng(int inIdx) throws Exception {
		pngPosition = 0;
		// The fixed eight-byte PNG signature.
		byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
		appendBytes(signature, 8);
		// Write IHDR chunk
		int width = sizeSwapped ? imageHeight : imageWidth;
		int height = sizeSwapped ? imageWidth : imageHeight;
		putIntAt(0, width);
		putIntAt(4, height);
		// Bit depth 8; colour type 6 (8-bit RGBA) for palette id 255, otherwise 3 (indexed).
		// Compression, filter and interlace bytes are all 0.
		chunkBuffer[8] = 8;
		hasAlpha = imagePalette == 255;
		if (hasAlpha) {
			chunkBuffer[9] = 6;
		} else {
			chunkBuffer[9] = 3;
		}
		chunkBuffer[10] = 0;
		chunkBuffer[11] = 0;
		chunkBuffer[12] = 0;
		writeChunk(ihdrType, 13);
		// Write PLTE and transparency chunk
		int k;
		short color;
		if (imagePalette != 255) {
			// Each RGB565 field is widened to 8 bits by repeating its top bits: red 31 gives
			// (31<<3)+(31>>2) = 255 and green 63 gives (63<<2)+(63>>4) = 255, so full intensity
			// stays full.
			for (k = 1; k < palettes[imagePalette].length; k++) {
				color = palettes[imagePalette][k];
				int l = color >> 11 & 31;
				chunkBuffer[k * 3] = (byte)((l << 3) + (l >> 2));
				l = color >> 5 & 63;
				chunkBuffer[k * 3 + 1] = (byte)((l << 2) + (l >> 4));
				l = color & 31;
				chunkBuffer[k * 3 + 2] = (byte)((l << 3) + (l >> 2));
			}
			writeChunk(plteType, palettes[imagePalette].length * 3 + 3);
			// tRNS carries one byte, chunkBuffer[0], which still holds the top byte of the width
			// written for IHDR; widths come from an unsigned short, so that byte is 0 and palette
			// index 0 becomes fully transparent.
			writeChunk(trnsType, 1);
		}
		// Write IDAT chunk: zlib header, stored deflate blocks and Adler-32 checksum
		chunkBuffer[0] = 120;
		chunkBuffer[1] = -38;
		writeChunk(idatType, 2);
		int adlerA = 1;
		int adlerB = 0;
		// Each row is one filter-type byte plus one position per pixel, so remaining counts
		// positions, not output bytes: a 10×4 image has 11 × 4 = 44.
		int rowBytes = width + 1;
		int remaining = rowBytes * height;
		int position = 0;
		do {
			int blockLen = remaining;
			// Limits keep each stored block plus its 5-byte header inside chunkBuffer: 4087 + 5 =
			// 4092 for indexed data, and for RGBA, where a position can become four bytes, 1015 ×
			// 4 + 5 = 4065.
			if (imagePalette == 255 && blockLen > 1015) {
				blockLen = 1015;
			} else if (blockLen > 4087) {
				blockLen = 4087;
			}
			remaining -= blockLen;
			if (imagePalette == 255) {
				int outLen = 0;
				for (int i = 0; i < blockLen; i++) {
					int value = 0;
					// The first byte of each row is the filter type, left as 0
					if (position % rowBytes != 0) {
						// Raw pixels are stored blue, green, red, alpha and reordered to PNG's
						// red, green, blue, alpha; adding 256 turns the signed bytes into 0..255
						// for the Adler sums.
						int blue = dataBuffer[inIdx++];
						int green = dataBuffer[inIdx++];
						int red = dataBuffer[inIdx++];
						int alpha = dataBuffer[inIdx++];
						if (alpha < 0) {
							alpha += 256;
						}
						if (red < 0) {
							red += 256;
						}
						if (green < 0) {
							green += 256;
						}
						if (blue < 0) {
							blue += 256;
						}
						chunkBuffer[outLen + 5] = (byte) red;
						// Adler-32 of the uncompressed stream: adlerA sums bytes starting from 1,
						// adlerB sums the running adlerA, both mod 65521, reduced after every byte
						// so neither can overflow.
						adlerA += red;
						adlerB += adlerA;
						adlerA %= 65521;
						adlerB %= 65521;
						chunkBuffer[++outLen + 5] = (byte) green;
						adlerA += green;
						adlerB += adlerA;
						adlerA %= 65521;
						adlerB %= 65521;
						chunkBuffer[++outLen + 5] = (byte) blue;
						adlerA += blue;
						adlerB += adlerA;
						adlerA %= 65521;
						adlerB %= 65521;
						// The alpha byte is written by the shared tail below, the same path that
						// writes a row's filter byte, so outLen grows by 4 per pixel and by 1 per
						// filter byte.
						value = alpha;
						outLen++;
					}
					position++;
					chunkBuffer[outLen + 5] = (byte) value;
					if (value < 0) {
						value += 256;
					}
					adlerA += value;
					adlerB += adlerA;
					adlerA %= 65521;
					adlerB %= 65521;
					outLen++;
				}
				// The stored block length is the number of bytes produced, not positions consumed.
				blockLen = outLen;
			} else {
				for (int i = 0; i < blockLen; i++) {
					int value = 0;
					if (position % rowBytes != 0) {
						value = dataBuffer[inIdx++];
					}
					position++;
					chunkBuffer[i + 5] = (byte) value;
					if (value < 0) {
						value += 256;
					}
					adlerA += value;
					adlerB += adlerA;
					adlerA %= 65521;
					adlerB %= 65521;
				}
			}
			// Stored deflate block header: BFINAL 1 only on the last block with block type 00,
			// then LEN little-endian and NLEN, its ones' complement; blockLen 300 gives 0x2C 0x01
			// then 0xD3 0xFE.
			if (remaining == 0) {
				chunkBuffer[0] = 1;
			} else {
				chunkBuffer[0] = 0;
			}
			chunkBuffer[1] = (byte)(blockLen & 255);
			chunkBuffer[2] = (byte)(blockLen >>> 8 & 255);
			chunkBuffer[3] = (byte)(65535 - blockLen & 255);
			chunkBuffer[4] = (byte)(65535 - blockLen >>> 8 & 255);
			writeChunk(idatType, blockLen + 5);
		}
		while (remaining > 0);
		// The Adler-32 trailer goes out big-endian as its own IDAT chunk, then IEND with an empty
		// payload ends the file.
		putIntAt(0, adlerB << 16 | adlerA);
		writeChunk(idatType, 4);
		writeChunk(iendType, 0);
		pngLength = pngPosition;
		return inIdx;
	}


	/**
	 * Reads palette file "p" once: an unsigned palette count, then for each palette an unsigned
	 * colour count followed by count−1 RGB565 shorts, slot 0 left zero. After a failure
	 * palettesLoaded stays false, so the next image load tries again.
	 */
	private static void loadPalettes() {
		if (palettesLoaded) {
			return;
		}
		try {
			openResource("p", 0L);
			int paletteCount;
			if ((paletteCount = resourceStream.readByte()) < 0) {
				paletteCount += 256;
			}
			palettes = new short[paletteCount][];
			for (int i = 0; i < paletteCount; i++) {
				int colorCount;
				if ((colorCount = resourceStream.readByte()) < 0) {
					colorCount += 256;
				}
				palettes[i] = new short[colorCount];
				for (int l = 1; l < colorCount; l++) {
					palettes[i][l] = resourceStream.readShort();
				}
			}
			palettesLoaded = true;
		} catch (Exception e) {
		}
	}


	/**
	 * Decodes the PNG bytes just built; loadImage stores the result before dataBuffer is reused
	 * for the next image.
	 */
	private static Image createImage(byte[] data, int offset, int length) {
		return Image.createImage(data, offset, length);
	}


	private static int getImageHeight(int index) {
		return images[index].getHeight();
	}


	private static int getImageWidth(int index) {
		return images[index].getWidth();
	}


	/**
	 * Loads group groupId from file "g<groupId>": ids from resourceIndex[35+groupId] up to the
	 * next group's first id, read back to back. Only the first id is checked, so a group counts as
	 * loaded once its first image exists; ids whose reading fails stay null.
	 */
	private static void loadImageGroup(int groupId) {
		int imageId = resourceIndex[35 + groupId];
		loadPalettes();
		if (images[imageId] != null) {
			return;
		}
		try {
			openResource(new StringBuffer().append("g").append(groupId).toString(), 0L);
			while (imageId < resourceIndex[35 + (groupId + 1)]) {
				// Keeps the loading screen moving between images.
				loadingTick(2, imageId);
				imageId = loadImage(imageId);
			}
			closeResource();
		} catch (Exception e) {
		}
	}


	// Reads raw pixels to the end of dataBuffer, then builds a PNG at its start
	private static int loadImage(int id) {
		// Record layout: width and height as unsigned shorts, a palette byte (255 for RGBA), the
		// pixels (one or four bytes each), then one byte skipped after decoding. Pixels go at the
		// end of dataBuffer so the PNG can grow from index 0 while they are read; a 20×10 indexed
		// image starts at 22756 − 200 − 1 = 22555.
		try {
			int byteCount = imageWidth = resourceStream.readUnsignedShort();
			imageHeight = resourceStream.readUnsignedShort();
			imagePalette = resourceStream.readUnsignedByte();

			if (imagePalette == 255) {
				byteCount *= 4;
			}

			byteCount *= imageHeight;
			int inputIdx = dataBuffer.length - byteCount - 1;
			readBytes(inputIdx, byteCount, dataBuffer);
			sizeSwapped = false;
			encodePng(inputIdx);
			images[id] = createImage(dataBuffer, 0, pngLength);
			resourceStream.readByte();
		} catch (Exception e) {
		}
		// Returns the next id even after a failure, so the group loop keeps advancing.
		return id + 1;
	}


	/**
	 * Computes the top-left corner from the anchor and always draws with TOP|LEFT. Transforms 1,
	 * 3, 6 and 7 only swap the width and height used for that offset; the image itself is drawn
	 * untransformed.
	 */
	private static void drawImageAligned(int id, int x, int y, int anchor, int transform) {
		int w = getImageWidth(id);
		int h = getImageHeight(id);

		if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
			int swap = w;
			w = h;
			h = swap;
		}
		x -= horizontalAnchor(anchor, w);
		y -= verticalAnchor(anchor, h);
		graphics.drawImage(images[id], x, y, Graphics.TOP | Graphics.LEFT);
	}


	/**
	 * Applies a 0..64 volume: each loaded Sound gets gain volume × 4 capped at 255 (64 → 255, 32 →
	 * 128), and the Player of the current Player-based sound its own level.
	 */
	private static void setVolume(int volume) {
		if (sounds != null) {
			int gain;
			if ((gain = volume << 2) > 255) {
				gain = 255;
			}
			for (int id = 0; id < sounds.length; id++) {
				if (sounds[id] != null) {
					sounds[id].setGain(gain);
				}
			}
		}

		if (currentMusicIndex != -1) {
			applyPlayerVolume(volume, resourceIndex[44 + currentMusicIndex]);
		}
	}


	/**
	 * Maps 0..64 to VolumeControl's 0..100 through (volume × 100 >> 6) × 256 >> 8, e.g. 32 → 50
	 * and 64 → 100, then clamps; errors from a missing control are swallowed.
	 */
	private static void applyPlayerVolume(int volume, int id) {
		if (players != null && players[id] != null) {
			int v;
			if ((v = (volume * 100 >> 6) * 256 >> 8) > 100) {
				v = 100;
			} else if (v < 0) {
				v = 0;
			}

			try {
				volumeControl = (VolumeControl) players[id].getControl("VolumeControl");
				volumeControl.setLevel(v);
			} catch (Exception e) {
			}
		}
	}


	/**
	 * Two sound groups, three Player slots and eleven Sound slots; slots are reached through
	 * resourceIndex[44 + sound], not by sound index.
	 */
	private static void initSounds() {
		soundGroupLoaded = new boolean[2];
		players = new Player[3];
		currentMusicIndex = -1;
		sounds = new Sound[11];
		currentSfxIndex = -1;
		for (int i = 0; i < soundGroupLoaded.length; i++) {
			soundGroupLoaded[i] = false;
		}
		soundsInitialized = true;
	}


	/**
	 * Group id covers sound indices from resourceIndex[42+id] for resourceIndex[40+id] sounds,
	 * stored back to back in "s" from resourceOffsets[4+start], each resourceOffsets[20+i] bytes
	 * long. A failing sound is skipped, and the group is marked loaded either way.
	 */
	private static void loadSoundGroup(int id) {
		if (!soundsInitialized) {
			initSounds();
		}
		if (soundGroupLoaded[id]) {
			return;
		}
		short start = resourceIndex[42 + id];
		short count = resourceIndex[40 + id];
		// One stream read in order, so sounds must be read in index order.
		openResource("s", resourceOffsets[4 + start]);

		for (int i = start; i < start + count; i++) {
			loadingTick(3, i);
			byte type = soundTypes[i];
			int length = resourceOffsets[20 + i];
			short soundId = resourceIndex[44 + i];
			byte[] data = new byte[length];
			try {
				readBytes(0, length, data);
				int needsPlayer = 0;
				String mime = null;
				switch (type) {
					case 1: {
						mime = "audio/midi";
						needsPlayer = 1;
						break;
					}
					case 2: {
						sounds[soundId] = new Sound(data, 1);
						break;
					}
					case 3: {
						mime = "audio/x-wav";
						needsPlayer = 1;
						break;
					}
					case 4: {
						mime = "audio/amr";
						needsPlayer = 1;
						break;
					}
					case 9: {
						mime = "audio/mpeg";
						needsPlayer = 1;
						break;
					}
					case 15: {
						mime = "audio/aac";
						needsPlayer = 1;
						break;
					}
					case 16: {
						mime = "audio/mp4";
						needsPlayer = 1;
						break;
					}
				}
				if (needsPlayer != 0) {
					players[soundId] = Manager.createPlayer(new ByteArrayInputStream(data, 0, length), mime);
					// prefetch moves the Player to PREFETCHED at load time, leaving less work for
					// start().
					players[soundId].prefetch();
					players[soundId].addPlayerListener(noopListener);
				}
			} catch (Exception e) {
			}
		}

		soundGroupLoaded[id] = true;
	}


	/**
	 * Lets callers stop a group before initSounds has created the arrays.
	 */
	private static void stopSoundGroupIfReady(int id) {
		if (!soundsInitialized) {
			return;
		}
		stopSoundGroup(id);
	}


	/**
	 * Nothing plays while option byte 0 is 0 or the type is 0. Every loaded sound is stopped
	 * first, so at most one plays at a time; Players restart from media time 0 at the live volume.
	 */
	private static void playSound(int id, int channel) {
		byte soundType = soundTypes[id];
		if (optionBytes[0] == 0 || soundType == 0) {
			return;
		}
		stopAllSounds();
		short soundId = resourceIndex[44 + id];
		if (soundType == 1 || soundType == 4 || soundType == 3 || soundType == 9 || soundType == 16 || soundType == 15) {
			if (currentMusicIndex != -1) {
				stopSound(currentMusicIndex);
			}
			try {
				applyPlayerVolume(optionBytes[1], soundId);
				players[soundId].setMediaTime(0L);
				players[soundId].start();
			} catch (Exception e) {
			}

			// Sound indices are recorded, so stopSound can tell which sound is active.
			currentMusicIndex = id;
		}
		if (soundType == 2) {
			if (currentSfxIndex != -1) {
				stopSound(currentSfxIndex);
			}
			try {
				sounds[soundId].play(1);
			} catch (Exception e) {
			}

			currentSfxIndex = id;
		}
	}


	/**
	 * Acts only if id is the sound recorded for its kind; the record is cleared before stop is
	 * tried, and stop errors are ignored.
	 */
	private static void stopSound(int id) {
		short soundId = resourceIndex[44 + id];
		byte soundType;
		if (((soundType = soundTypes[id]) == 1 || soundType == 4 || soundType == 3 || soundType == 9 || soundType == 16 || soundType == 15) && id == currentMusicIndex) {
			currentMusicIndex = -1;
			try {
				players[soundId].stop();
			} catch (Exception e) {
			}
		}
		if (soundType == 2 && id == currentSfxIndex) {
			currentSfxIndex = -1;
			try {
				sounds[soundId].stop();
			} catch (Exception e) {
			}
		}
	}


	private static void stopSoundGroup(int id) {
		if (soundGroupLoaded[id]) {
			short start = resourceIndex[42 + id];
			short count = resourceIndex[40 + id];
			for (int i = start; i < start + count; i++) {
				stopSound(i);
			}
		}
	}


	/**
	 * Does nothing until initSounds has run; then it walks both groups, and stopSound acts only on
	 * the active sounds.
	 */
	private static void stopAllSounds() {
		if (soundsInitialized) {
			for (int i = 0; i < soundGroupLoaded.length; i++) {
				stopSoundGroup(i);
			}
		}
	}


	/**
	 * Distance from the anchor point to the left edge: half the width for HCENTER, all of it for
	 * RIGHT, 0 otherwise.
	 */
	private static int horizontalAnchor(int anchor, int w) {
		if ((anchor & Graphics.HCENTER) != 0) {
			return w >> 1;
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			return w;
		}
		return 0;
	}


	/**
	 * Distance from the anchor point to the top: half the height for VCENTER, all of it for
	 * BOTTOM, 0 otherwise.
	 */
	private static int verticalAnchor(int anchor, int h) {
		if ((anchor & Graphics.VCENTER) != 0) {
			return h >> 1;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			return h;
		}
		return 0;
	}


    // Style bits: low 7 bits pick the font, 0x200 adds a drop shadow, 0x400 an outline.
    private static void drawString(int style, String text, int x, int y, int anchor) {
        // The font is set through the per-frame cache, so repeated text in one style skips
        // setFont.
        setFontStyle(graphics, style & 0x7f);
        // Shadow and outline passes use fontColor, and the caller's colour is saved and used for
        // the main text last; callers set the text colour with setColor and the edge colour in
        // fontColor. Style 1024 is font 0 outlined, 513 font 1 with a shadow.
        int color = graphics.getColor();
        graphics.setColor(fontColor);
        if ((style & 0x200) != 0) {
            graphics.drawString(text, x - 1, y + 1, anchor);
        }
        if ((style & 0x400) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }


    /**
     * Measures the plain string; the extra pixel of a shadow or outline is not counted.
     */
    private static int textWidth(int style, String text) {
        return fontFor(style).stringWidth(text);
    }


    /**
     * Only the low seven bits choose: 0, 1 and 2 are bold proportional small, medium and large, 16
     * plain small system; other values give null.
     */
    private static Font fontFor(int style) {
        switch (style & 0x7f) {
            case 0:
                return fontBoldSmall;
            case 1:
                return fontBold;
            case 2:
                return fontBoldLarge;
            case 16:
                return fontPlain;
            default:
                return null;
        }
    }


    /**
     * paint resets lastFontStyle to -1, so the first text of every paint sets its font even when
     * frameCount has not changed.
     */
    private static void setFontStyle(Graphics g, int style) {
        int fontStyle = style & 0x7f;
        if (lastFontGraphics == g && lastFontFrame == frameCount && lastFontStyle == fontStyle) {
            return;
        }
        lastFontGraphics = g;
        lastFontFrame = frameCount;
        lastFontStyle = fontStyle;
        g.setFont(fontFor(fontStyle));
    }


    /**
     * Same style mapping as fontFor; returns -1 for an unknown style.
     */
    private static int fontHeightOf(int style) {
        switch (style & 0x7f) {
            case 0:
                return fontBoldSmall.getHeight();
            case 1:
                return fontBold.getHeight();
            case 2:
                return fontBoldLarge.getHeight();
            case 16:
                return fontPlain.getHeight();
            default:
                return -1;
        }
    }


    /**
     * Stores the rectangle so applyClip can set it again; drawing code that narrows the clip sets
     * the full 176×208 screen back afterwards.
     */
    private static void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip();
    }


    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }


    /**
     * Fills from the smaller x up to, not including, the larger one; equal ends draw nothing.
     */
    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
        }
        graphics.fillRect(x1, y, x2 - x1, 1);
    }


    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // sort the corners by y
        if (y2 < y1) {
            int swapY = y2;
            y2 = y1;
            y1 = swapY;
            int swapX = x2;
            x2 = x1;
            x1 = swapX;
        }
        if (y3 < y2) {
            int swapY = y3;
            y3 = y2;
            y2 = swapY;
            int swapX = x3;
            x3 = x2;
            x2 = swapX;
        }
        if (y2 < y1) {
            int swapY = y2;
            y2 = y1;
            y1 = swapY;
            int swapX = x2;
            x2 = x1;
            x1 = swapX;
        }
        // Skipped when the whole triangle lies above the screen (y3 < 0) or below the 208-pixel
        // bottom.
        if (y3 >= 0 && y1 <= 208) {
            int upperHeight = y2 - y1;
            int fullHeight = y3 - y1;
            int lowerHeight = y3 - y2;
            int upperSlope = 0;
            int fullSlope = 0;
            int lowerSlope = 0;
            // slopes in 8.8 fixed point
            if (upperHeight != 0) {
                // Edge steps in 8.8 fixed point; a flat edge keeps slope 0 instead of dividing by
                // zero.
                upperSlope = (x2 - x1 << 8) / upperHeight;
            }
            if (fullHeight != 0) {
                fullSlope = (x3 - x1 << 8) / fullHeight;
            }
            if (lowerHeight != 0) {
                lowerSlope = (x3 - x2 << 8) / lowerHeight;
            }
            int upperStep = 0;
            int fullStep = 0;
            // The upper part spans edges 1→2 and 1→3, the lower part 2→3 and the rest of 1→3,
            // whose step carries on from here. For (81,198),(89,190),(97,198), sorted to apex
            // (89,190), the slopes are −256 and +256: row 190 spans 89..89 (empty), row 197 spans
            // 82..96, and y2 = y3 leaves the lower loop empty.
            for (int row = y1; row < y2; row++) {
                drawHLine(x1 + (upperStep >> 8), row, x1 + (fullStep >> 8));
                upperStep += upperSlope;
                fullStep += fullSlope;
            }
            int lowerStep = 0;
            for (int row = y2; row < y3; row++) {
                drawHLine(x2 + (lowerStep >> 8), row, x1 + (fullStep >> 8));
                lowerStep += lowerSlope;
                fullStep += fullSlope;
            }
        }
    }


    private static void drawTriangleOutline(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x3, y3, x1, y1);
    }


    /**
     * startTime is the truncated millisecond clock; later times are int differences from it, which
     * stay right across int wraparound while under about 24 days apart.
     */
    private static void initTimer() {
        startTime = (int) System.currentTimeMillis();
        currentTime = 0;
        elapsedTime = 0;
        previousFrameTime = 0;
        resetFrameTimer();
    }


    /**
     * Restarts frame statistics and playTime without moving startTime, so currentTime jumps to the
     * real elapsed time and gameTime for the next round starts from 0.
     */
    private static void resetFrameTimer() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        playTime = 0;
        playTimePaused = false;
        currentTime = (int) System.currentTimeMillis() - startTime;
        for (int index = 0; index < frameSamples.length; index++) {
            frameSamples[index] = 0;
        }
        blinkOn = true;
        lastBlinkTime = 0;
    }


    // Smooths the frame time over the last four samples and toggles the blink flag every 300 ms.
    private static void updateFrameTimer() {
        // currentTime advances by the averaged frame time, then by a quarter of the remaining gap
        // to the real clock: currentTime 1000, real 1040 and average 30 give 1030, then 1030 + (10
        // >> 2) = 1032, so frameDelta is 32.
        frameCount++;
        previousFrameTime = currentTime;
        elapsedTime = (int) System.currentTimeMillis() - startTime;
        int step = elapsedTime - previousFrameTime;
        // The average is the newest sample minus the oldest one kept, divided by the number of
        // samples taken so far (at most 4).
        for (int index = 0; index < frameSamples.length - 1; index++) {
            frameSamples[index] = frameSamples[index + 1];
        }
        frameSamples[frameSamples.length - 1] = elapsedTime;
        if (sampleCount < frameSamples.length) {
            sampleCount++;
        }
        averageFrameTime = (elapsedTime - frameSamples[frameSamples.length - sampleCount]) / sampleCount;
        frameDelta = currentTime;
        currentTime += averageFrameTime;
        currentTime += elapsedTime - currentTime >> 2;
        frameDelta = currentTime - frameDelta;
        // A real step over a second either way counts as only 10 ms of play, and negative deltas
        // as 0, so playTime never jumps or runs backwards.
        if (step < -1000 || step > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        // playTime feeds gameTime, so game timers freeze in menus, in name entry and while
        // playTimePaused is set.
        if (inGame && !playTimePaused) {
            playTime += frameDelta;
        }
        if (currentTime - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = currentTime;
        }
    }


    /**
     * A record that is missing or not exactly ten bytes is replaced by defaults: sound on, volume
     * 0.
     */
    private static void loadOptions() {
        optionBytes = loadRecord("ropt");
        if (optionBytes == null || optionBytes.length != 10) {
            optionBytes = new byte[10];
            for (int index = 0; index < optionBytes.length; index++) {
                optionBytes[index] = 0;
            }
            optionBytes[0] = 1;
            optionBytes[1] = 0;
        }
        // The saved volume is parked in savedVolume and the live volume starts at 0; command item
        // 9 restores it (64 if it was 0) and turns sound on. Best levels come back unsigned, so a
        // stored 200 stays 200.
        savedVolume = optionBytes[1];
        optionBytes[1] = 0;
        bestNormalLevel = optionBytes[3] & 0xFF;
        bestHardLevel = optionBytes[4] & 0xFF;
    }


    /**
     * Saves all ten bytes, including whatever live volume byte 1 holds at the time.
     */
    private static void saveOptions() {
        saveRecord("ropt", optionBytes);
    }


    /**
     * Index file "i": 16 sound type bytes, 248 shorts for resourceIndex, then 36 ints for
     * resourceOffsets. run calls it before anything reads the index; an I/O failure leaves the
     * arrays partly filled.
     */
    private static void loadResources() {
        try {
            openResource("i", 0L);
            soundTypes = new byte[16];
            readBytes(0, soundTypes.length, soundTypes);
            resourceIndex = new short[248];
            for (int index = 0; index < resourceIndex.length; index++) {
                resourceIndex[index] = resourceStream.readShort();
            }
            resourceOffsets = new int[36];
            for (int index = 0; index < resourceOffsets.length; index++) {
                resourceOffsets[index] = resourceStream.readInt();
            }
            closeResource();
        } catch (IOException e) {
        }
    }


    /**
     * Chooses one screen per paint: loading box, loading screen, name entry, menu or game, in that
     * order of priority.
     */
    private static void paintFrame() {
        if (loadingPaint) {
            if (loadingBoxPending) {
                String text = stringTable[18];
                // The label gets 1 to 3 dots from loadingTicks, but the box is sized for three
                // dots plus a quarter (a 60-pixel width gives 75) and the label starts at a fixed
                // x, so nothing moves as the dots change.
                for (int index = 0; index < 1 + loadingTicks % 3; index++) {
                    text = text + '.';
                }
                loadingTicks++;
                int labelWidth;
                int boxWidth = (labelWidth = textWidth(0, stringTable[18] + "...")) + (labelWidth >> 2);
                int height = fontBoldSmall.getHeight();
                int top = 104 - (height >> 1) - height;
                graphics.setColor(0);
                // A black copy one pixel left and two down forms the shadow under the filled box
                // and its white border.
                graphics.fillRect(88 - (boxWidth >> 1) - 1, top + 2, boxWidth, height << 1);
                graphics.setColor(5541794);
                graphics.fillRect(88 - (boxWidth >> 1), top, boxWidth, height << 1);
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(88 - (boxWidth >> 1), top, boxWidth, height << 1);
                drawString(0, text, 88 - (labelWidth >> 1), 104, Graphics.BOTTOM | Graphics.LEFT);
                // The box is drawn once per showLoadingBox over whatever the screen shows, then
                // the flag is cleared.
                loadingBoxPending = false;
                return;
            }
            drawLoadingScreen();
            return;
        }
        if (inputMode) {
            drawNameEntry();
            return;
        }
        if (!inGame) {
            paintMenu();
            return;
        }
        paintGame();
    }


    /**
     * Does nothing until initOnce sets initialized; after that each resource step advances the
     * clock and repaints the loading screen, at most once per 200 ms.
     */
    private static void loadingTick(int step, int offset) {
        if (!initialized) {
            return;
        }
        updateFrameTimer();
        repaintLoadingScreen();
        fullRedraw = true;
    }


    /**
     * Blocks the game thread until the event thread has drawn the box.
     */
    private static void showLoadingBox() {
        loadingBoxPending = true;
        requestRepaintAndWait();
    }


    public final void hideNotify() {
        // Runs on the event thread. While the splash shows without a prompt, it queues the key
        // code stored at resourceIndex[4]; keyPressed adds back the 50 subtracted here. updateSun
        // injects the same key after six seconds.
        if (inSplash && !confirmShown) {
            instance.keyPressed(resourceIndex[4] - 50);
        }
        fullRedraw = true;
        stopAllSounds();
        // the game thread goes back to the menu on its next frame, not this event thread
        pauseRequested = true;
        // run stops updating and sleeps in 100 ms steps until showNotify clears this.
        hidden = true;
    }


    public final void showNotify() {
        // Drops queued and held keys so presses made while hidden do not act on return.
        resetKeys();
        fullRedraw = true;
        repaintNeeded = true;
        if (inSplash && !confirmShown) {
            instance.keyPressed(resourceIndex[4] - 50);
        }
        hidden = false;
    }


    /**
     * Reads record 1 of the named store without creating it; returns null when the store or record
     * is missing or any error occurs, and closes the store on every path.
     */
    private static byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] record = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            record = store.getRecord(1);
        } catch (Exception e) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return record;
    }


    /**
     * Creates the store if needed, then adds the first record or overwrites record 1, so each
     * store holds one record. Returns false if opening or writing fails; close errors are ignored.
     */
    private static boolean saveRecord(String name, byte[] record) {
        RecordStore store = null;
        boolean saved = true;

        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(record, 0, record.length);
            byte[] bytes = stream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            saved = false;
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return saved;
    }


    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }

            resourceStream = null;
        }

    }


    /**
     * Closes the previous stream first, so one resource is open at a time. skip may skip less than
     * asked, hence the loop. On failure resourceStream stays null and later reads throw into their
     * callers' catch blocks.
     */
    private static void openResource(String name, long offset) {
        try {
            loadingTick(4, (int) offset);
            closeResource();
            // Names such as "i", "p", "l", "s", "g0" and "b0" are looked up from the root of the
            // application's resources.
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));

            while (offset > 0L) {
                offset -= stream.skip(offset);
            }

            resourceStream = stream;
        } catch (Exception e) {
        }

    }


    /**
     * read may return fewer bytes than requested, so it loops until length bytes are stored from
     * offset.
     */
    private static void readBytes(int offset, int length, byte[] buffer) throws IOException {
        int read;
        for (; length > 0; length -= read) {
            read = resourceStream.read(buffer, offset, length);
            offset += read;
        }
    }


    // Keeps the last loaded segment file in memory and opens a stream at the given position.
    private static void seekSegment(int segment, int position) {
        // The first request for a segment reads resourceIndex[60+segment] bytes of "b<segment>"
        // into segmentData; later requests only wrap a new stream over the cached bytes.
        // Requesting another segment replaces the cache.
        short size = resourceIndex[60 + segment];
        if (loadedSegment != segment) {
            segmentData = null;
            segmentData = new byte[size];
            openResource("b" + segment, 0L);

            try {
                resourceStream.readFully(segmentData);
            } catch (Exception e) {
            }

            closeResource();
            loadedSegment = segment;
        }

        // The stream starts at position and ends at the segment's size.
        resourceStream = new DataInputStream(new ByteArrayInputStream(segmentData, position, size - position));
    }


    /**
     * Reuses the caller's buffer when it is large enough, else allocates; editText passes null and
     * gets buffers of exactly 51 and 11 bytes.
     */
    private static byte[] readSegmentBytes(int segment, int position, int length, byte[] buffer) {
        if (buffer == null || buffer.length < length) {
            buffer = new byte[length];
        }

        try {
            seekSegment(segment, position);
            readBytes(0, length, buffer);
            closeResource();
        } catch (IOException e) {
        }

        return buffer;
    }


    /**
     * length is in bytes and read as length/4 big-endian ints; resetState's normal table, 928
     * bytes from offset 62, gives 232 ints.
     */
    private static int[] readSegmentInts(int segment, int position, int length, int[] buffer) {
        if (buffer == null || buffer.length < length >> 2) {
            buffer = new int[length >> 2];
        }

        try {
            seekSegment(segment, position);

            for (int index = 0; index < length >> 2; ++index) {
                buffer[index] = resourceStream.readInt();
            }

            closeResource();
        } catch (IOException e) {
        }

        return buffer;
    }


    /**
     * group only decides whether to load: if its first label,
     * stringTable[resourceIndex[30+group]], is still null, all 74 labels are read as UTF from "l"
     * at resourceOffsets[0], so one call fills every group.
     */
    private static void loadLabels(int group) {
        if (stringTable[resourceIndex[30 + group]] != null) {
            return;
        }
        try {
            openResource("l", resourceOffsets[0]);

            for (int index = 0; index < stringTable.length; ++index) {
                stringTable[index] = resourceStream.readUTF();
            }

            closeResource();
        } catch (Exception e) {
        }
    }


    // Replaces the first "%<number>" placeholder in the text.
    private static String replaceToken(String text, String value, int number) {
        // The placeholder is taken as two characters, so only numbers 0..9 fit: replacing %1 in
        // "Level %1" with "5" gives "Level 5"; text without it comes back unchanged.
        int position = text.indexOf("%" + number);
        if (position == -1) {
            return text;
        }
        return text.substring(0, position) + value + text.substring(position + 2, text.length());
    }


    /**
     * Clearing the held states too means releases of keys pressed before the reset are ignored,
     * since processKeys only handles releases of held keys.
     */
    private static void resetKeys() {
        synchronized (syncLock) {
            keyQueueSize = 0;
        }

        for (int index = 0; index < keyStates.length; ++index) {
            keyStates[index] = false;
        }

    }


    /**
     * Runs on the event thread. Every press refreshes lastKeyPressTime and wakes a game thread
     * waiting on syncLock, even when the code is out of range.
     */
    public final void keyPressed(int keyCode) {
        lastKeyPressTime = (int) System.currentTimeMillis();
        synchronized (syncLock) {
            syncLock.notifyAll();
        }

        // Codes are stored shifted by +50 so negative soft-key codes can index keyStates; codes
        // -50..59 are accepted, e.g. KEY_NUM0 (48) becomes slot 98 and -6 slot 44.
        if (keyCode + 50 >= keyStates.length || keyCode < -50) {
            return;
        }

        keyEventPending = true;
        synchronized (syncLock) {
            // With 19 events waiting the queue is dropped before adding, so a stalled game thread
            // loses old keys instead of running past keyCodes. resetKeys locks syncLock again,
            // which the same thread already holds.
            if (keyQueueSize >= keyCodes.length - 1) {
                resetKeys();
            }

            keyCodes[keyQueueSize] = keyCode + 50;
            keyPressedFlags[keyQueueSize] = true;
            ++keyQueueSize;
        }
    }


    /**
     * Queues a release; unlike keyPressed it neither wakes the idle wait nor refreshes the idle
     * timer.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode + 50 >= keyStates.length || keyCode < -50) {
            return;
        }

        keyEventPending = true;
        synchronized (syncLock) {
            if (keyQueueSize >= keyCodes.length - 1) {
                resetKeys();
            }

            keyCodes[keyQueueSize] = keyCode + 50;
            keyPressedFlags[keyQueueSize] = false;
            ++keyQueueSize;
        }
    }


    /**
     * Runs on the game thread. A press marks the key held and goes to the handler of the current
     * mode; a release counts only if that key is held, and only menus act on releases.
     */
    private static void processKeys() {
        for (int index = 0; ; ++index) {
            // the queue is emptied in the same step that finds it handled, so a key added meanwhile stays
            synchronized (syncLock) {
                if (index >= keyQueueSize) {
                    keyQueueSize = 0;
                    return;
                }
            }
            int key = keyCodes[index];
            if (keyPressedFlags[index]) {
                keyStates[key] = true;
                if (inputMode) {
                    handleInputKey(key);
                } else if (!inGame) {
                    handleKey(key);
                } else {
                    handleGameKey(key);
                }
            } else if (keyStates[key]) {
                keyStates[key] = false;
                if (!inGame) {
                    handleMenuKeyRelease(key);
                }
            }
        }
    }


    // Values from 65536 up encode a list: count in the high half, start in resourceIndex in the low half.
    private static boolean containsValue(int value, int entry) {
        // For example 131072 is 2<<16 | 0, so the key matches resourceIndex[0] or [1]; 262148 is
        // 4<<16 | 4, the four entries from resourceIndex[4]; 43 is compared directly.
        if (entry < 65536) {
            return value == entry;
        }
        for (int index = 0; index < entry >> 16; ++index) {
            if (resourceIndex[(entry & 0xFFFF) + index] == value) {
                return true;
            }
        }

        return false;
    }


    /**
     * Undoes the +50 shift and subtracts Canvas.KEY_NUM0 (48): slot 100 gives digit 2, anything
     * outside 0..9 gives -1.
     */
    private static int keyToDigit(int key) {
        int digit = key - 50 - KEY_NUM0;
        return digit >= 0 && digit <= 9 ? digit : -1;
    }


    /**
     * paint ignores repaints it was not asked for, so the flags are set first; serviceRepaints
     * asks for the pending paint to run before returning, and callers still wait on paintDone.
     */
    private void requestPaint() {
        paintDone = false;
        paintRequested = true;
        this.repaint();
        this.serviceRepaints();
    }


    /**
     * System-initiated repaints find paintRequested false and draw nothing.
     */
    public final void paint(Graphics g) {
        lastFontStyle = -1;
        if (!paintRequested) {
            return;
        }

        paintRequested = false;
        graphics = g;
        paintFrame();
        paintDone = true;
    }


    /**
     * Used from the game thread while loading; returns at once if a paint is still in progress.
     * loadingPaint routes paintFrame to the loading box or screen, and the loop yields until paint
     * reports done.
     */
    private static void requestRepaintAndWait() {
        if (!paintDone) {
            return;
        }
        repaintNeeded = false;
        loadingPaint = true;
        instance.requestPaint();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!paintDone);
        loadingPaint = false;
        fullRedraw = true;
    }


    /**
     * Order matters: the timer and options exist before anything reads them; labels load while
     * initialized is still false, so no loading frame draws stringTable[18] before it is read;
     * startupComplete is set only after image group 0 has loaded.
     */
    private static void initOnce() {
        if (initialized) {
            return;
        }
        initTimer();
        loadOptions();
        initFlags();
        initMenuAnimations();
        loadLabels(0);
        initialized = true;
        loadImageGroup(0);
        startupComplete = true;
    }


    /**
     * Body of the game thread: resources and one-time setup first, then the first screen from
     * refreshMenu, then one frame per pass of the labelled loop.
     */
    public final void run() {
        initialized = false;
        loadedScoreList = -1;
        paintDone = true;
        loadResources();
        initOnce();
        gameStarted = false;
        inGame = false;
        loadingPaint = false;
        repaintNeeded = false;
        fullRedraw = true;
        inputMode = false;
        loadingBoxPending = false;
        hidden = false;
        refreshMenu();
        resetKeys();
        mainLoop:
        while (true) {
            // stopGame clears gameThread; the loop checks it after every step that may take time
            // or call out.
            if (gameThread == null) {
                return;
            }
            idleFrame = false;
            do {
                // The switch to the menu is made here on the game thread, not in hideNotify on the
                // event thread.
                if (pauseRequested) {
                    pauseRequested = false;
                    if (inGame) {
                        returnToMenu();
                    }
                }
                if (!hidden) {
                    updateFrameTimer();
                    processKeys();
                    if (gameThread == null) {
                        return;
                    }
                    // Name entry normally runs inside editText's own loop; this branch only keeps
                    // painting if inputMode is found set here.
                    if (inputMode) {
                        fullRedraw = false;
                        repaintNeeded = true;
                    } else if (inGame) {
                        // false means the game ended: board arrays are dropped, the clock restarts
                        // and the menu is rebuilt from the root, with any pending score menu
                        // pushed on top.
                        if (!updateGame()) {
                            if (gameThread == null) {
                                return;
                            }
                            releaseArrays();
                            resetFrameTimer();
                            gameStarted = false;
                            inGame = false;
                            fullRedraw = true;
                            repaintNeeded = false;
                            refreshMenu();
                            resetKeys();
                        }
                    } else if (!updateMenu()) {
                        if (gameThread == null) {
                            return;
                        }
                        repaintNeeded = false;
                        fullRedraw = true;
                        inGame = true;
                        if (!gameStarted) {
                            clearConfirm();
                            resetFrameTimer();
                            gameStarted = true;
                            startRound();
                        } else if (messageText != null) {
                            wrapLines(messageStyle, messageText, messageWidth, messageHeight, false);
                        }
                        resetKeys();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    // Waits for the event thread to finish painting and keeps yielding while key
                    // events keep arriving, so queued input is read before the next update.
                    if (repaintNeeded) {
                        instance.requestPaint();
                        do {
                            keyEventPending = false;
                            try {
                                Thread.yield();
                            } catch (Exception e) {
                            }
                        } while (!paintDone || keyEventPending);
                        repaintNeeded = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception e) {
                        }
                    }
                    // sleep while idle in the menu and no key was pressed for ten seconds
                    boolean canSleep = !inGame & idleFrame;
                    boolean inactive = false;
                    if (lastKeyPressTime + 10000 < (int) System.currentTimeMillis()) {
                        inactive = true;
                    }
                    // The wait ends after ten seconds or earlier when keyPressed calls notifyAll;
                    // idleFrame is set only by paintMenu when it drew a plain menu.
                    if (canSleep & inactive) {
                        synchronized (syncLock) {
                            try {
                                syncLock.wait(10000L);
                            } catch (Exception e) {
                                lastKeyPressTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    // A visible frame restarts the outer loop; only a hidden canvas reaches the
                    // 100 ms sleep below.
                    continue mainLoop;
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            } while (gameThread != null);
            return;
        }
    }


    /**
     * May be called from another thread; run notices the cleared field at its next check. Options
     * are saved with the volume byte as it is at that moment.
     */
    public static void stopGame() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }


    private static void endSession() {
        midlet.shutdown();
    }


    /**
     * gameStarted stays true, so refreshMenu opens returnMenu or the pause menu 2 rather than the
     * root.
     */
    private static void returnToMenu() {
        stopAllSounds();
        inGame = false;
        fullRedraw = true;
        refreshMenu();
    }


    /**
     * -1 means none for pendingMenu, menuTitle and returnMenu.
     */
    private static void initFlags() {
        inSplash = true;
        pendingMenu = -1;
        splashStarted = false;
        menuInitialized = false;
        menuTitle = -1;
        returnMenu = -1;
        confirmShown = false;
    }


    private static void setPendingMenu(int menu) {
        pendingMenu = menu;
    }


    /**
     * In the splash phase it loads the splash art, labels and sound group 0, turns sound off and
     * asks for confirmation of item 9, whose command turns sound back on.
     */
    private static void refreshMenu() {
        if (inSplash) {
            loadImageGroup(1);
            loadLabels(1);
            loadSoundGroup(0);
            optionBytes[0] = 0;
            confirmOrProceed(9);
            return;
        }
        // Rows that fit the 147-pixel list area, e.g. 147 / (15 + 2) = 8 with a 15-pixel font and
        // spacing 2.
        visibleRows = 147 / (fontHeightOf(1024) + menuSpacing);
        menuClosed = false;
        resetMenuStack();
        if (gameStarted) {
            if (returnMenu != -1) {
                pushMenu(returnMenu);
                returnMenu = -1;
            } else {
                pushMenu(2);
            }
            stopAllSounds();
            return;
        }
        // initMenu runs only the first time the root is built; a pending menu, such as a score
        // table after a new entry, goes on top of the root so Back leads to it.
        loadImageGroup(2);
        loadLabels(2);
        if (!menuInitialized) {
            initMenu();
            menuInitialized = true;
        }
        pushMenu(0);
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }


    private static void clearConfirm() {
        confirmText = null;
    }


    /**
     * Returns true to stay in the menu and false once menuClosed is set; in the splash phase it
     * only drives the sun until a prompt appears.
     */
    private static boolean updateMenu() {
        if (inSplash) {
            if (!confirmShown) {
                if (!splashStarted) {
                    resetSunTimer();
                    splashStarted = true;
                }
                updateSun();
            }
            repaintNeeded = true;
            return true;
        }
        if (menuClosed) {
            return false;
        }
        // keep the selected entry inside the visible rows
        while (scrollOffset > selectedEntry) {
            --scrollOffset;
        }
        // With 8 visible rows, offset 0 and selection 9, the offset becomes 2 and rows 2..9 show.
        while (scrollOffset + visibleRows <= selectedEntry) {
            ++scrollOffset;
        }
        if (menuType == 0) {
            fontHeightOf(1024);
        }
        repaintNeeded = true;
        return true;
    }


    /**
     * Field 1 of the item record serves as a needs-confirm flag. The first activation shows
     * stringTable[3] with the item's label in place of %1, wrapped to 160×147, and returns false;
     * confirming activates the item again while confirmShown is still set, so this passes.
     */
    private static boolean confirmOrProceed(int item) {
        short needsConfirm = resourceIndex[144 + (item * 4 + 1)];
        if (!confirmShown && needsConfirm == 1) {
            confirmShown = true;
            confirmItem = item;
            confirmText = replaceToken(stringTable[3], stringTable[resourceIndex[144 + (item * 4 + 3)]], 1);
            wrapLines(1024, confirmText, 160, 147, false);
            confirmPage = 0;
            return false;
        }
        return true;
    }


    /**
     * Item records are four shorts at resourceIndex[144 + item × 4]: type, target, state, label.
     * Type 1 opens menu target, 4 toggles option byte target, 5 changes a volume (action 1
     * toggles, 2 up, 3 down), 2 runs a command and 3 a game action, both after confirmation.
     */
    private static void activateItem(int itemIndex, int action) {
        short itemType = resourceIndex[144 + itemIndex * 4];
        short targetId = resourceIndex[144 + (itemIndex * 4 + 1)];
        if (itemType == 1 && action == 1) {
            pushMenu(targetId);
        }

        if (itemType == 4 && action == 1) {
            // Option bytes hold 0 or 1, so 1 − value flips them.
            optionBytes[targetId] = (byte) (1 - optionBytes[targetId]);
            updateContinueEntry();
            if (targetId == 0) {
                stopAllSounds();
            }

            updateSoundPlaying(targetId);
        }

        if (itemType == 5) {
            if (action == 1) {
                adjustVolume(targetId, 100);
            }

            if (action == 2) {
                adjustVolume(targetId, 1);
            }

            if (action == 3) {
                adjustVolume(targetId, -1);
            }

            if (targetId == 0 && optionBytes[targetId] == 0) {
                stopAllSounds();
            }

            updateContinueEntry();
            updateSoundPlaying(targetId);
        }

        if (itemType == 2 && action == 1 && confirmOrProceed(itemIndex)) {
            runCommand(itemIndex);
        }

        if (itemType == 3 && action == 1 && confirmOrProceed(itemIndex)) {
            handleAction(itemIndex);
        }

    }


    /**
     * Commands by item id: 10 closes the menu, 5 ends the session, 12 goes back, 13 and 14 answer
     * the prompt, 7 resets the scores, 9 turns sound on.
     */
    private static void runCommand(int item) {
        if (item == 10) {
            menuClosed = true;
        }

        if (item == 5) {
            endSession();
        }

        if (item == 12) {
            popMenu();
        }

        if (item == 13) {
            // The item acts before confirmShown is cleared, so confirmOrProceed treats the prompt
            // as answered.
            activateItem(confirmItem, 1);
            confirmShown = false;
        }

        if (item == 14) {
            confirmShown = false;
        }

        if (item == 7) {
            resetAllScores();
        }

        if (item == 9) {
            // Restores the volume parked by loadOptions, using full volume 64 when it was 0.
            optionBytes[1] = savedVolume;
            if (optionBytes[1] == 0) {
                optionBytes[1] = 64;
            }

            optionBytes[0] = 1;
            setVolume(optionBytes[1]);
        }

    }


    /**
     * A prompt takes every key; the splash reacts only after its animation started; otherwise
     * menuType decides, and key 43 goes back a level, or at the root resumes a paused game.
     */
    private static void handleKey(int key) {
        int direction;
        if (confirmShown) {
            // 262148 answers yes and 43 no; 131072 and 131074, the two-key lists from
            // resourceIndex[0] and [2], page through the prompt within 0..pageCount−1.
            if (containsValue(key, 262148)) {
                activateItem(13, 1);
            }

            if (containsValue(key, 43)) {
                activateItem(14, 1);
            }

            if (containsValue(key, 131072)) {
                --confirmPage;
                if (confirmPage < 0) {
                    confirmPage = 0;
                }
            }

            if (containsValue(key, 131074)) {
                ++confirmPage;
                if (confirmPage >= pageCount - 1) {
                    confirmPage = pageCount - 1;
                }
            }

            return;
        }

        if (inSplash) {
            // 327688 is the five-key list from resourceIndex[8].
            if (splashStarted && containsValue(key, 327688)) {
                inSplash = false;
                stopSoundGroupIfReady(0);
                refreshMenu();
                resetKeys();
            }

            return;
        }


        int selectedItem;
        switch (menuType) {
        case 0:
            direction = 0;
            if (containsValue(key, 131072)) {
                direction = -1;
            }

            if (containsValue(key, 131074)) {
                direction = 1;
            }

            // Skip entries that cannot be selected
            while (direction != 0) {
                blinkOn = true;
                lastBlinkTime = currentTime;
                selectedEntry += direction;
                // With 5 entries, moving up from entry 0 wraps to 4, and down from 4 to 0.
                if (selectedEntry < 0) {
                    selectedEntry = entryCount - 1;
                }

                if (selectedEntry >= entryCount) {
                    selectedEntry = 0;
                }

                if (resourceIndex[144 + (menuItems[selectedEntry] * 4 + 2)] != 0) {
                    continue;
                }

                direction = 0;
            }

            selectedItem = menuItems[selectedEntry];
            // Select (262148) gives action 1; 131085 and 131087, the lists from resourceIndex[13]
            // and [15], give actions 2 and 3, which volume items use to step up and down.
            if (containsValue(key, 262148) || containsValue(key, 131085) || containsValue(key, 131087)) {
                int action = 1;
                if (!containsValue(key, 262148)) {
                    if (containsValue(key, 131085)) {
                        action = 2;
                    } else if (containsValue(key, 131087)) {
                        action = 3;
                    }
                }

                activateItem(selectedItem, action);
            }
            break;
        case 1:
            if (containsValue(key, 131074)) {
                // Text menus move a page at a time; textTopLine is clamped to 0..maxTopLine, and
                // the lower clamp wins when maxTopLine is negative.
                textTopLine += linesPerPage;
            }

            if (containsValue(key, 131072)) {
                textTopLine -= linesPerPage;
            }

            if (textTopLine > maxTopLine) {
                textTopLine = maxTopLine;
            }

            if (textTopLine < 0) {
                textTopLine = 0;
            }
            break;
        case 2:
            // Custom screens handle their own keys, including Back, so the generic Back below is
            // skipped.
            customMenuKey(key, menuStack[menuDepth]);
            if (containsValue(key, 131072) || containsValue(key, 131074)) {
                blinkOn = true;
                lastBlinkTime = currentTime;
            }

            return;
        default:
            break;
        }

        if (containsValue(key, 43)) {
            if (menuDepth == 0) {
                if (gameStarted) {
                    activateItem(10, 1);
                }

                return;
            }

            activateItem(12, 1);
        }

    }


    /**
     * Releases go to custom screens only, and never the release of key 43.
     */
    private static void handleMenuKeyRelease(int key) {
        if (menuType == 2 && !containsValue(key, 43)) {
            customMenuKeyRelease(key, menuStack[menuDepth]);
        }

    }


    private static void resetMenuStack() {
        menuDepth = -1;
    }


    private static void loadMenu() {
        int menuId = menuStack[menuDepth];
        short menuOffset = resourceIndex[130 + menuId];
        menuType = resourceIndex[61 + menuOffset];
        menuTitle = resourceIndex[61 + (menuOffset + 1)];
        entryCount = 0;
        scrollOffset = 0;
        if (menuType == 0) {
            int firstSelectable = -1;

            for (int entry = 3; entry < resourceIndex[61 + (menuOffset + 2)] + 3; ++entry) {
                short itemId;
                if ((itemId = resourceIndex[61 + (menuOffset + entry)]) != -1
                        && resourceIndex[144 + (itemId * 4 + 2)] != 2) {
                    menuItems[entryCount] = itemId;
                    if (firstSelectable == -1) {
                        firstSelectable = entryCount;
                    }

                    ++entryCount;
                }
            }

            if (selectedEntry >= entryCount && firstSelectable > -1) {
                selectedEntry = firstSelectable;
            }
        } else if (menuType == 1) {
            String text = "";
            short source = resourceIndex[61 + (menuOffset + 2)];
            short textId = resourceIndex[61 + (menuOffset + 3)];
            switch (source) {
            case 1:
                text = stringTable[textId];
                if (menuId == 3) {
                    text = new StringBuffer().append(text).append("\n\n").append(stringTable[44]).toString();
                }
                break;
            case 2:
                if (textId < 256) {
                    text = scoreListText(textId);
                }
                break;
            default:
                break;
            }

            wrapLines(1024, text, 160, 147, false);
            textTopLine = 0;
            ++entryCount;
        } else if (menuType == 2) {
            prepareMenu(menuId);
        }

        onMenuLoaded(menuId);
    }


    private static void pushMenu(int menuId) {
        if (menuDepth >= 0) {
            menuSelections[menuDepth] = selectedEntry;
        }

        ++menuDepth;
        menuStack[menuDepth] = menuId;
        selectedEntry = 0;
        loadMenu();
    }


    private static void popMenu() {
        --menuDepth;
        selectedEntry = menuSelections[menuDepth];
        loadMenu();
    }


    private static void drawScrollArrows(boolean up, boolean down) {
        if (loadingBoxPending) {
            return;
        }

        graphics.setColor(3355435);
        if (up) {
            fillTriangle(81, 198, 89, 190, 97, 198);
        }

        if (down) {
            fillTriangle(81, 200, 89, 208, 97, 200);
        }

        graphics.setColor(8105727);
        if (up) {
            drawTriangleOutline(81, 198, 89, 190, 97, 198);
        }

        if (down) {
            drawTriangleOutline(81, 200, 89, 208, 97, 200);
        }

    }


    private static void drawSideArrows(boolean left, boolean right, int width, int y) {
        if (loadingBoxPending) {
            return;
        }

        int cy = y + (fontHeightOf(1024) + menuSpacing >> 1);
        int tipH = fontHeightOf(1024) + menuSpacing >> 1;
        int halfW = width >> 1;
        int leftX = 88 - halfW;
        int rightX = 88 + halfW;
        int tipW = (tipH & 1) != 0 ? tipH : tipH + 1;
        boolean clamped = false;
        if (leftX - tipW < 0) {
            leftX = tipW;
            clamped = true;
        }

        if (rightX + tipW >= 176) {
            rightX = 176 - tipW;
            clamped = true;
        }

        // Arrows pushed against the screen edge are only drawn while blinking
        if (clamped && !blinkOn) {
            return;
        }

        graphics.setColor(3355435);
        if (left) {
            fillTriangle(leftX - 1, cy - tipH, leftX - tipW, cy, leftX - 1, cy + tipH);
        }

        if (right) {
            fillTriangle(rightX + 1, cy - tipH, rightX + tipW, cy, rightX + 1, cy + tipH);
        }

    }


    private static void drawSoftKeys(int leftLabel, int rightLabel) {
        if (loadingBoxPending) {
            return;
        }

        fontColor = 8105727;
        graphics.setColor(3355435);
        if (leftLabel != -1) {
            drawString(1024, stringTable[leftLabel], 2, 192, Graphics.TOP | Graphics.LEFT);
        }

        if (rightLabel != -1) {
            drawString(1024, stringTable[rightLabel], 174, 192, Graphics.TOP | Graphics.RIGHT);
        }

    }


    private static void paintMenu() {
        setClipRect(0, 0, 176, 208);
        if (confirmShown) {
            drawMenuBackground();
            fontColor = 8105727;
            graphics.setColor(3355435);
            drawLines(1024, 8, 42, confirmPage * linesPerPage);
            boolean up = false;
            if (confirmPage > 0) {
                up = true;
            }

            boolean down = false;
            if (confirmPage < pageCount - 1) {
                down = true;
            }

            drawScrollArrows(up, down);
            drawSoftKeys(1, 2);
            return;
        }

        if (inSplash) {
            drawSunScene();
            drawSoftKeys(41, -1);
            return;
        }


        idleFrame = true;
        drawMenuBackground();
        int y = 42;
        int leftLabel = -1;
        int rightLabel = -1;
        boolean up = false;
        boolean down = false;
        if (menuDepth > 0) {
            rightLabel = 5;
        } else if (gameStarted) {
            rightLabel = 8;
        }

        switch (menuType) {
        case 0:
            for (int row = scrollOffset; row < entryCount && row - scrollOffset < visibleRows; ++row) {
                int entry = menuItems[row] * 4;
                short itemType = resourceIndex[144 + entry];
                short targetId = resourceIndex[144 + (entry + 1)];
                short itemState = resourceIndex[144 + (entry + 2)];
                short labelId = resourceIndex[144 + (entry + 3)];
                String label = stringTable[labelId];
                int textColor = 3355435;
                if (itemType == 4) {
                    String prefix = new StringBuffer().append(label).append(" : ").toString();
                    if (optionBytes[targetId] == 1) {
                        label = new StringBuffer().append(prefix).append(stringTable[9]).toString();
                    } else {
                        label = new StringBuffer().append(prefix).append(stringTable[10]).toString();
                    }
                }

                int labelX = 88;
                if (itemType == 5) {
                    label = new StringBuffer().append(label).append(" : ").toString();
                    // Label and volume bar are centred together; the bar follows the label
                    int labelWidth = textWidth(1024, label);
                    int barX = 88 - (labelWidth + volumeBarWidth() >> 1) + labelWidth;
                    labelX = barX - (labelWidth >> 1);
                    if (targetId == 0) {
                        drawVolumeBar(barX, y, volumeBarWidth(),
                                fontHeightOf(1024) + menuSpacing, optionBytes[1]);
                    } else {
                        drawVolumeBar(barX, y, volumeBarWidth(),
                                fontHeightOf(1024) + menuSpacing, optionBytes[targetId]);
                    }
                }

                if (itemState == 1) {
                    textColor = 12303291;
                } else if (row == selectedEntry) {
                    textColor = 16777215;
                    if (itemType == 4) {
                        leftLabel = 6;
                    } else if (itemType == 5) {
                        if (targetId == 0) {
                            leftLabel = optionBytes[1] != 0 ? 1 : 0;
                            leftLabel += 9;
                        } else {
                            leftLabel = optionBytes[targetId] != 0 ? 1 : 0;
                            leftLabel += 9;
                        }
                    } else {
                        leftLabel = 4;
                    }
                }

                fontColor = 8105727;
                graphics.setColor(textColor);
                drawString(1024, label, labelX, y, Graphics.TOP | Graphics.HCENTER);
                if ((itemType == 5 || itemType == 6) && row == selectedEntry) {
                    int labelWidth = textWidth(1024,
                            new StringBuffer().append(stringTable[resourceIndex[144 + ((entry >> 2) * 4 + 3)]])
                            .append(itemType == 5 ? " : " : "").toString());
                    int valueWidth = 1;
                    if (itemType == 5) {
                        valueWidth = volumeBarWidth();
                    }

                    drawSideArrows(true, true, labelWidth + valueWidth + 2 + 2, y);
                }

                y += fontHeightOf(1024) + menuSpacing;
            }

            if (scrollOffset > 0) {
                up = true;
            }

            if (scrollOffset < entryCount - visibleRows) {
                down = true;
            }

            drawScrollArrows(up, down);
            drawSoftKeys(leftLabel, rightLabel);
            return;
        case 1:
            graphics.setColor(3355435);
            drawLines(1024, 8, 42, textTopLine);
            if (textTopLine > 0) {
                up = true;
            }

            if (textTopLine < maxTopLine) {
                down = true;
            }

            drawScrollArrows(up, down);
            drawSoftKeys(-1, rightLabel);
            return;
        case 2:
            paintCustomMenu(menuStack[menuDepth]);
            break;
        default:
            break;
        }
    }


    private static void adjustVolume(int optionId, int amount) {
        if (optionId == 0) {
            byte previousVolume = optionBytes[1];
            if (amount == 100) {
                if (optionBytes[1] > 0) {
                    optionBytes[1] = 0;
                } else {
                    optionBytes[1] = 64;
                }
            } else if (amount > 0) {
                optionBytes[1] += 8;
                if (optionBytes[1] > 64) {
                    optionBytes[1] = 0;
                }
            } else {
                optionBytes[1] -= 8;
                if (optionBytes[1] < 0) {
                    optionBytes[1] = 64;
                }
            }

            if (optionBytes[1] == 0) {
                optionBytes[0] = 0;
            } else {
                optionBytes[0] = 1;
            }

            if (optionBytes[1] == 0 && previousVolume != 0 || optionBytes[1] != 0 && previousVolume == 0) {
                updateSoundPlaying(1);
            }

            setVolume(optionBytes[1]);
        }

    }


    private static int volumeBarWidth() {
        return 44;
    }


    private static void drawVolumeBar(int x, int y, int width, int height, int level) {
        // Segment width in 8.8 fixed point
        int segmentWidth = (width << 8) / 8;

        for (int segment = 0; segment < 8; ++segment) {
            if (level * 8 >> 6 > segment) {
                graphics.setColor(-1);
            } else {
                graphics.setColor(-12303292);
            }

            graphics.fillRect(x + segment * (segmentWidth >> 8), y + 1, (segmentWidth >> 8) - 1, height - 2);
        }

    }


    private static int addScoreEntry(int listId, String name, int score, int value, int id, String extraText) {
        if (loadedScoreList != listId || scoreTable == null) {
            loadScores(listId);
        }

        int inserted = -1;
        int slot = 0;

        while (slot < 10) {
            if (score <= scoreTable[slot]) {
                ++slot;
                continue;
            }

            if (id == 0) {
                for (int row = 8; row >= slot; --row) {
                    for (int column = 0; column < 5; ++column) {
                        scoreTable[row + 1 + 10 * column] = scoreTable[row + 10 * column];
                    }

                    for (int column = 0; column < 2; ++column) {
                        scoreNames[row + 1 + 10 * column] = scoreNames[row + 10 * column];
                    }
                }
            } else {
                int existing = -1;

                for (int row = 0; row < 10; ++row) {
                    if (scoreTable[row + 40] == id) {
                        existing = row;
                    }
                }

                if (existing == -1) {
                    for (int row = 8; row >= slot; --row) {
                        for (int column = 0; column < 5; ++column) {
                            scoreTable[row + 1 + 10 * column] = scoreTable[row + 10 * column];
                        }

                        for (int column = 0; column < 2; ++column) {
                            scoreNames[row + 1 + 10 * column] = scoreNames[row + 10 * column];
                        }
                    }
                } else {
                    // An entry with the same id already ranks higher
                    if (existing < slot) {
                        break;
                    }

                    if (existing > slot) {
                        for (int row = existing - 1; row >= slot; --row) {
                            for (int column = 0; column < 5; ++column) {
                                scoreTable[row + 1 + 10 * column] = scoreTable[row + 10 * column];
                            }

                            for (int column = 0; column < 2; ++column) {
                                scoreNames[row + 1 + 10 * column] = scoreNames[row + 10 * column];
                            }
                        }
                    }
                }
            }

            scoreTable[slot] = score;
            scoreTable[slot + 10] = slot;
            scoreTable[slot + 20] = value;
            scoreTable[slot + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreTable[slot + 40] = id;
            scoreNames[slot] = name;
            scoreNames[slot + 10] = extraText == null ? "" : extraText;
            inserted = slot;
            break;
        }

        if (inserted < 0) {
            return -1;
        }

        // Recompute displayed ranks; equal scores with an id share a rank
        int sharedRank = 1;
        int previousScore = -1;

        for (int row = 0; row < 10; ++row) {
            if (scoreTable[row] == previousScore && scoreTable[row + 40] != 0) {
                scoreTable[row + 10] = sharedRank;
            } else {
                scoreTable[row + 10] = row + 1;
                sharedRank = row + 1;
                previousScore = scoreTable[row];
            }
        }

        saveScores();
        return inserted;
    }


    private static boolean loadScores(int listId) {
        if (scoreTable == null) {
            scoreTable = new int[50];
            scoreNames = new String[20];
        }

        loadedScoreList = listId;
        byte[] record;
        if ((record = loadRecord(new StringBuffer("420").append(loadedScoreList).toString())) != null) {
            try {
                loadBuffer = new ByteArrayInputStream(record);
                dataInput = new DataInputStream(loadBuffer);

                int index;
                for (index = 0; index < scoreTable.length; ++index) {
                    scoreTable[index] = dataInput.readInt();
                }

                for (index = 0; index < scoreNames.length; ++index) {
                    scoreNames[index] = dataInput.readUTF();
                }

                loadBuffer = null;
                dataInput = null;
            } catch (Exception ignored) {
                return true;
            }

            return true;
        } else {
            initDefaultScores(listId);
            return false;
        }
    }


    private static boolean saveScores() {
        if (loadedScoreList < 0) {
            return false;
        } else {
            try {
                recordBytes = new ByteArrayOutputStream();
                recordWriter = new DataOutputStream(recordBytes);

                int index;
                for (index = 0; index < scoreTable.length; ++index) {
                    recordWriter.writeInt(scoreTable[index]);
                }

                for (index = 0; index < scoreNames.length; ++index) {
                    recordWriter.writeUTF(scoreNames[index]);
                }

                byte[] record = recordBytes.toByteArray();
                recordBytes = null;
                recordWriter = null;
                return saveRecord(new StringBuffer("420").append(loadedScoreList).toString(), record);
            } catch (Exception ignored) {
                return false;
            }
        }
    }


    private static void resetAllScores() {
        int previousList = loadedScoreList;

        for (int listId = 0; listId < 2; ++listId) {
            initDefaultScores(listId);
        }

        loadedScoreList = previousList;
    }


    private static void initDefaultScores(int listId) {
        if (scoreTable == null) {
            scoreTable = new int[50];
            scoreNames = new String[20];
        }

        loadedScoreList = listId;

        for (int row = 0; row < 10; ++row) {
            scoreTable[row + 10] = row + 1;
            scoreTable[row] = defaultScore();
            scoreTable[row + 20] = defaultScoreValue();
            scoreNames[row] = defaultScoreName();
            scoreTable[row + 40] = 0;
            scoreTable[row + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[row + 10] = "";
        }

        saveScores();
    }


    private static String scoreListText(int listId) {
        if (loadedScoreList != listId) {
            loadScores(listId);
        }

        StringBuffer buffer = new StringBuffer();

        for (int row = 0; row < 10; ++row) {
            buffer.append('\u0014');
            buffer.append(scoreTable[row + 10]);
            buffer.append(' ');
            buffer.append(scoreNames[row]);
            buffer.append('\u0015');
            buffer.append(scoreTable[row]);
        }

        return buffer.toString();
    }


    // Splits text into lines that fit the given width; control characters switch line styles
    private static void wrapLines(int font, String text, int width, int height, boolean save) {
        if (save) {
            messageStyle = font;
            messageText = text;
            messageWidth = width;
            messageHeight = height;
        }
        int currentPosition = 0;
        int lastBreak = -1;
        int lastWhiteSpace = -1;
        int lineAnchor = Graphics.TOP | Graphics.HCENTER;

        for (int i = 0; i < lineLeft.length; i++) {
            lineLeft[i] = null;
            lineRight[i] = null;
        }

        System.gc();

        wrapWidth = width;
        linesPerPage = height / fontHeightOf(font);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        lineCount = 0;

        String leftColumn = null;
        int columnBreak = -1;
        boolean lineHasText = false;
        int lastLoadingBox = (int) System.currentTimeMillis();
        linesReady = false;

        // Main character iteration
        for (; currentPosition < text.length(); currentPosition++) {

            // Outside a running game, show the loading box every 250 ms while the text is wrapped
            if ((!gameStarted || !inGame && gameStarted) && (int) (System.currentTimeMillis() - lastLoadingBox) > 250) {
                showLoadingBox();
                lastLoadingBox = (int) System.currentTimeMillis();
            }

            boolean endLine = true;
            boolean splitWord = false;
            int breakPos = currentPosition;
            int newLineAnchor = -1;
            char c;

            // Handle special characters; a newline forces a break
            if ((c = text.charAt(currentPosition)) != '\n') {
                if (c == '\u0014') {
                    newLineAnchor = Graphics.TOP | Graphics.LEFT;
                } else if (c == '\u0016') {
                    newLineAnchor = Graphics.TOP | Graphics.HCENTER;
                } else if (c == '\u0015') {
                    if (lineAnchor == (Graphics.TOP | Graphics.LEFT) && columnBreak < 0) {
                        leftColumn = text.substring(lastBreak + 1, currentPosition);
                        columnBreak = currentPosition;
                        endLine = false;
                        c = ' ';
                    } else {
                        newLineAnchor = Graphics.TOP | Graphics.RIGHT;
                    }
                } else {
                    lineHasText = true;
                    endLine = false;
                }
            }

            if (!lineHasText && newLineAnchor != -1) {
                lineAnchor = newLineAnchor;
                endLine = false;
                newLineAnchor = -1;
                lastBreak++;
            } else if (!endLine && textWidth(font, text.substring(lastBreak + 1, currentPosition + 1)) >= wrapWidth) {
                endLine = true;
                if (columnBreak >= 0) {
                    breakPos = columnBreak;
                    columnBreak = -1;
                    newLineAnchor = Graphics.TOP | Graphics.RIGHT;
                } else if (lastWhiteSpace != -1) {
                    breakPos = lastWhiteSpace;
                } else {
                    breakPos = currentPosition - 1;
                    splitWord = true;
                }
            }

            // Track whitespace
            if (c == ' ') {
                lastWhiteSpace = currentPosition;
            }

            // Force break at end of text
            if (!endLine && currentPosition == text.length() - 1) {
                endLine = true;
                breakPos = text.length();
            }

            if (endLine) {
                // Store line content
                if (columnBreak >= 0) {
                    lineLeft[lineCount] = leftColumn;
                    lineRight[lineCount] = text.substring(columnBreak + 1, breakPos);
                    lineStyles[lineCount] = -65535; // marks a two-column line
                    columnBreak = -1;
                } else {
                    lineLeft[lineCount] = text.substring(lastBreak + 1, breakPos);
                    lineStyles[lineCount] = lineAnchor;
                }

                lastBreak = breakPos;
                currentPosition = breakPos;

                if (splitWord) {
                    lastBreak--;
                }
                lineCount++;
                lastWhiteSpace = -1;
                lineHasText = false;
                if (newLineAnchor != -1) {
                    lineAnchor = newLineAnchor;
                }

                // Track maximum width
                int lineWidth;
                if ((lineWidth = textWidth(font, lineLeft[lineCount - 1])) > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
            }
        }

        // Calculate page count
        pageCount = 0;
        while (pageCount * linesPerPage < lineCount) {
            pageCount++;
        }
        maxTopLine = lineCount - linesPerPage;

        linesReady = true;
        loadingBoxPending = false;
        System.gc();
    }


    private static void drawLines(int font, int lx, int ly, int firstLine) {
        if (!linesReady) {
            return;
        }

        for (int line = firstLine; line < firstLine + linesPerPage && line < lineCount; line++) {
            // Skip invalid line index
            if (line < 0 || line >= lineLeft.length) {
                continue;
            }

            int anchor = lineStyles[line];
            int dx = lx;
            boolean hasTwoSegments = false;

            // Line with two columns
            if (anchor == -65535) {
                anchor = Graphics.TOP | Graphics.LEFT;
                hasTwoSegments = true;
            }

            // Align center
            if ((anchor & Graphics.HCENTER) != 0) {
                dx = lx + (wrapWidth >> 1);
            }

            // Align right
            if ((anchor & Graphics.RIGHT) != 0) {
                dx = lx + wrapWidth;
            }

            drawString(font, lineLeft[line], dx, ly, anchor);

            if (hasTwoSegments) {
                drawString(font, lineRight[line], dx + wrapWidth, ly, Graphics.TOP | Graphics.RIGHT);
            }

            ly += fontHeightOf(font);
        }
    }


    private static void drawWrappedText(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean save) {
        maxLineWidth = 0;

        // Wrap inside the padded area
        wrapLines(font, text, width - (padX << 1), height - (padY << 1), save);

        textBoxX = x + padX;
        textBoxY = y + padY;
        textBoxWidth = width - (padX << 1);
        textBoxHeight = height - (padY << 1);
        textX = textBoxX;
        textY = textBoxY;

        // Center text vertically if it's smaller than the area
        int textTotalHeight;
        if ((textTotalHeight = lineCount * fontHeightOf(font)) < textBoxHeight) {
            textY = textY + (textBoxHeight >> 1) - (textTotalHeight >> 1);
        }

        if (align != 0) {
            // Vertical alignment only when everything fits on one page
            if (pageCount == 1) {
                int spaceVertical = height - (padY << 1) - textTotalHeight;

                if ((align & 4) != 0 && (align & 8) != 0) {
                    textBoxY += spaceVertical >> 1;
                    textBoxHeight -= spaceVertical;
                } else if ((align & 4) != 0) {
                    textY = textBoxY + textBoxHeight - textTotalHeight;
                    textBoxY = textY;
                    textBoxHeight = textTotalHeight;
                } else if ((align & 8) != 0) {
                    textY = textBoxY;
                    textBoxHeight = textTotalHeight;
                }
            }

            // Horizontal alignment
            int spaceHorizontal = width - (padX << 1) - maxLineWidth;

            if ((align & 1) != 0 && (align & 2) != 0) {
                textBoxX += spaceHorizontal >> 1;
                textBoxWidth -= spaceHorizontal;
            } else if ((align & 1) != 0) {
                textBoxX += spaceHorizontal >> 1;
                textBoxWidth -= spaceHorizontal >> 1;
            } else if ((align & 2) != 0) {
                textBoxWidth -= spaceHorizontal >> 1;
            }
        }

        // Apply padding offsets
        textBoxX -= padX;
        textBoxY -= padY;
        textBoxWidth += padX << 1;
        textBoxHeight += padY << 1;

        textFont = font;
        textScroll = 0;
    }


    private static void clearInitialText() {
        if (!initialTextCleared) {
            initialTextCleared = true;
            inputText = "";
        }
    }


    private static String editText(String title, String initialText, int okLabel, int maxLength) {
        inputOkLabel = okLabel;
        keyChars = readSegmentBytes(0, 0, 51, null);
        keyCharOffsets = readSegmentBytes(0, 51, 11, null);
        inputMaxLength = maxLength;

        if (initialText == null) {
            inputText = "";
        } else {
            inputText = initialText;
        }

        charCycleIndex = 0;
        inputMode = true;
        inputDone = false;
        lastKeySlot = -1;
        lastKeyTime = currentTime;
        boolean wasInGame = inGame;
        inGame = false;
        resetKeys();
        repaintNeeded = true;
        fullRedraw = true;
        initialTextCleared = false;

        // Input loop
        while (!inputDone && gameThread != null) {
            while (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) {
                    break;
                }
            }
            updateFrameTimer();
            processKeys();
            if (gameThread == null) {
                break;
            }

            instance.requestPaint();

            // Wait until the frame has been painted
            do {
                keyEventPending = false;
                try {
                    Thread.yield();
                } catch (Exception e) {}
            } while (!paintDone || keyEventPending);
            repaintNeeded = false;
        }

        keyChars = null;
        keyCharOffsets = null;
        inputMode = false;
        inGame = wasInGame;

        return inputText;
    }


    // Multi-tap text entry: repeated presses of one key within a second cycle its letters
    private static void handleInputKey(int key) {
        if (containsValue(key, 46)) {
            lastKeySlot = -1;
            return;
        }

        int slot;
        if ((slot = keyToDigit(key)) != -1) {
            clearInitialText();

            if (lastKeySlot == slot && currentTime - lastKeyTime < 1000) {
                if (++charCycleIndex == keyCharOffsets[slot + 1] - keyCharOffsets[slot]) {
                    charCycleIndex = 0;
                }
                if (inputText.length() > 0) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                inputText += (char) keyChars[keyCharOffsets[slot] + charCycleIndex];
            } else if (lastKeySlot != slot || currentTime - lastKeyTime >= 1000) {
                charCycleIndex = 0;
                if (inputText.length() == inputMaxLength) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                inputText += (char) keyChars[keyCharOffsets[slot] + charCycleIndex];
            }

            lastKeyTime = currentTime;
            lastKeySlot = slot;
            return;
        }

        // Confirm
        if (containsValue(key, 262148)) {
            inputDone = true;
            return;
        }

        // Delete last character
        if (containsValue(key, 196625)) {
            clearInitialText();
            if (inputText.length() > 0) {
                inputText = inputText.substring(0, inputText.length() - 1);
                charCycleIndex = 0;
                blinkOn = true;
            }
            lastKeyTime = currentTime;
            lastKeySlot = -1;
        }
    }


    private static int blendColor(int src, int dst, int alpha) {
        // Multiply and blend each channel according to alpha (0-256)
        int src_rb = src & 0xFF00FF;
        int dst_rb = dst & 0xFF00FF;
        int blended_rb = ((src_rb * (256 - alpha)) + (dst_rb * alpha)) & 0xFF00FF00;

        int src_g = src & 0x00FF00;
        int dst_g = dst & 0x00FF00;
        int blended_g = ((src_g * (256 - alpha)) + (dst_g * alpha)) & 0x00FF0000;

        // Combine and scale back down
        return (blended_rb | blended_g) >> 8;
    }


    // Vertical gradient from color0 to color1 drawn in the given number of bands
    private static void fillGradient(int x, int y, int w, int h, int color0, int color1, int steps) {
        if (x < 176 && x + w >= 0 && y < 208 && y + h >= 0 && w >= 0 && h >= 0) {
            int yStep;
            int bandHeight = ((yStep = (h << 8) / steps) >> 8) + 1;

            int r0 = color0 >> 16 & 0xFF;
            int g0 = color0 >> 8 & 0xFF;
            int b0 = color0 & 0xFF;

            // Color increments in 8.8 fixed point
            int rDelta = ((color1 >> 16 & 0xFF) - r0 << 8) / steps;
            int gDelta = ((color1 >> 8 & 0xFF) - g0 << 8) / steps;
            int bDelta = ((color1 & 0xFF) - b0 << 8) / steps;

            int r = r0 << 8;
            int g = g0 << 8;
            int b = b0 << 8;

            for (int yPos = y << 8; yPos < y + h << 8; yPos += yStep) {
                if (yPos >> 8 >= 208) {
                    return;
                }
                graphics.setColor(r << 8 & 0xFF0000 | g & 0xFF00 | b >> 8 & 0xFF);
                graphics.fillRect(x, yPos >> 8, w, bandHeight);
                r += rDelta;
                g += gDelta;
                b += bDelta;
            }
        }
    }


    private static void repaintLoadingScreen() {
        if (lastProgressPaint > currentTime) {
            lastProgressPaint = currentTime - 1000;
        }

        if (currentTime - lastProgressPaint > 200) {
            requestRepaintAndWait();
            lastProgressPaint = currentTime;
        }
    }


    private static void drawLoadingScreen() {
        if (!startupComplete || !menuArtReady) {
            // Clear screen
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);

            graphics.setColor(16777215);
            String loadingText = stringTable[18];

            // Animate dots
            dotCount++;
            if (dotCount > 3 || dotCount < 1) {
                dotCount = 1;
            }

            int textWidth = textWidth(0, loadingText);
            for (int i = 0; i < dotCount; i++) {
                loadingText = loadingText + '.';
            }

            drawString(0, loadingText, 88 - (textWidth >> 1), 104, Graphics.BOTTOM | Graphics.LEFT);

            if (!startupComplete) {
                return;
            }
        }

        if (menuArtReady && loadingStep >= 0) {
            clearScreen(false, false);

            drawImageAligned(1, 88, 21, Graphics.HCENTER | Graphics.VCENTER, 0);
            drawImageAligned(0, 88, 205, Graphics.BOTTOM | Graphics.HCENTER, 0);

            graphics.setColor(16777215);
            fontColor = 8105727;
            drawString(512, stringTable[30], 88, 103, Graphics.BOTTOM | Graphics.HCENTER);

            int animStep = loadingStep % 10;
            int prevFrame = loadingFrame;

            if (animStep == 0) {
                loadingFrame = (loadingFrame + 1) % 6;
            } else {
                int posX = 3;
                if (animStep != 1) {
                    // First item
                    drawImageAligned(2 + prevFrame, 3, 103, Graphics.TOP | Graphics.LEFT, 0);
                    posX += 19;

                    // Intermediate items
                    int imgIdx = 2 + prevFrame;
                    for (int j = 1; j < animStep - 1; j++) {
                        drawImageAligned(imgIdx, posX, 103, Graphics.TOP | Graphics.LEFT, 0);
                        posX += 19;
                    }

                    // Final item
                    drawImageAligned(2 + prevFrame, posX, 103, Graphics.TOP | Graphics.LEFT, 0);
                } else {
                    drawImageAligned(2 + prevFrame, 3, 103, Graphics.TOP | Graphics.LEFT, 0);
                }
            }

            loadingStep++;
        }
    }


    private static void initMenuAnimations() {
        sunStartTime = 0;
        textScreenLine = 0;
        soundPlaying = false;
        menuSpacing = 0;
        sunVisible = false;
        sunX = 0;
        sunY = 0;
        sunStartY = 0;
        sunEndY = 0;
        newScore = 0;
        balloonX = new int[3];
        balloonY = new int[3];
        balloonFrames = new int[3];
        balloonDirs = new int[3];
        balloonTimers = new int[3];
        balloonNow = currentTime;
        for (int i = 0; i < balloonTimers.length; i++) {
            balloonTimers[i] = -1;
        }
        nextBalloonTime = balloonNow + 1500;
        effectIndex = 0;
        nextEffectTime = currentTime;
        effectX0 = new int[30];
        effectY0 = new int[30];
        effectX1 = new int[30];
        effectY1 = new int[30];
        effectExpire = new int[30];
        effectImage = new int[30];
        for (int i = 0; i < effectExpire.length; i++) {
            effectExpire[i] = -1;
        }
    }


    // Spawn a single effect in the circular buffer
    private static void spawnEffect(int x0, int y0, int x1, int y1, int image) {
        effectIndex++;
        if (effectIndex >= effectExpire.length) {
            effectIndex = 0;
        }

        effectX0[effectIndex] = x0;
        effectY0[effectIndex] = y0;
        effectX1[effectIndex] = x1;
        effectY1[effectIndex] = y1;
        effectExpire[effectIndex] = currentTime + 750; // effect lasts 750ms
        effectImage[effectIndex] = image;
    }


    private static void drawEffects() {
        for (int i = 0; i < effectExpire.length; i++) {
            if (effectExpire[i] != -1 && currentTime < effectExpire[i]) {
                int t = 750 - (effectExpire[i] - currentTime); // elapsed time
                int x = effectX0[i] + (effectX1[i] - effectX0[i]) * t / 750;
                int y = effectY0[i] + (effectY1[i] - effectY0[i]) * t / 750;
                drawImageAligned(effectImage[i], x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
        }
    }


    private static void initMenu() {
        updateContinueEntry();
        menuArtReady = true;

        menuSpacing = 147 - fontHeightOf(1024) * 7;
        menuSpacing /= 6;
        if (menuSpacing > 2) {
            menuSpacing = 2;
        }
        if (menuSpacing < 0) {
            menuSpacing = 0;
        }
        afterNewScore = false;
    }


    private static void updateContinueEntry() {
        if (optionBytes[9] == 1) {
            resourceIndex[146] = 0;
            return;
        }
        resourceIndex[146] = 2;
    }


    private static void startGameAt(int level, int score) {
        resetState();
        gameLevel = level;
        gameScore = score;
        menuTimer = 0;
        menuClosed = true;
    }


    private static void handleAction(int item) {
        if (item == 1 || item == 20 || item == 21) {
            hardMode = item == 21;
            if (hardMode && bestHardLevel > 1 || !hardMode && bestNormalLevel > 1) {
                pushMenu(9);
            } else {
                startGameAt(1, 0);
            }
        }

        if (item == 0) {
            continueGame();
            menuClosed = true;
        }

        if (item == 11) {
            menuClosed = true;
            restartLevel();
        }

        if (item == 16) {
            quitGame();
            menuClosed = true;
        }

        if (item == 10) {
            menuClosed = true;
        }
    }


    private static void resetSunTimer() {
        sunStartTime = currentTime;

        // Sun arc from y 166 to y 20
        sunStartY = 166;
        sunEndY = 20;
    }


    private static void drawSunScene() {
        setClipRect(0, 0, 176, 208);
        clearScreen(false, false);

        // Restrict drawing to the area behind the sun
        int posX = sunX < 176 ? sunX - 18 : sunX;
        int posY = sunY > 0 ? sunY + 18 : sunY;
        setClipRect(0, posY, posX, 208 - posY);

        if (currentTime > sunStartTime + 200) {
            clearScreen(false, false);
            drawImageAligned(9, 88, 104, Graphics.HCENTER | Graphics.VCENTER, 0);
        }

        if (currentTime > sunStartTime + 2000) {
            clearScreen(false, false);
            drawImageAligned(0, 88, 190, Graphics.BOTTOM | Graphics.HCENTER, 0);
            drawImageAligned(11, 88, 75, Graphics.HCENTER | Graphics.VCENTER, 0);
        }

        if (currentTime > sunStartTime + 4000) {
            clearScreen(false, false);
            drawImageAligned(10, 88, 104, Graphics.HCENTER | Graphics.VCENTER, 0);
        }
        setClipRect(0, 0, 176, 208);

        if (sunVisible && currentTime < sunStartTime + 6000) {
            drawImageAligned(12, sunX, sunY, Graphics.HCENTER | Graphics.VCENTER, 0);
        }

        drawEffects();
    }


    // Update sun position in arc and spawn effects
    private static void updateSun() {
        int t = (currentTime - sunStartTime) % 2000;
        if (currentTime - sunStartTime < 2000) {
            t -= 200;
        }

        if (t >= 0 && t < 1000) {
            int deltaY = sunEndY - sunStartY;
            sunX = t * 176 / 1000;

            int remaining = 1000 - t;
            sunY = sunStartY + deltaY - remaining * remaining * deltaY / 1000 / 1000;

            if (!sunVisible && currentTime - sunStartTime < 6000) {
                playSound(2, 1);
            }
            sunVisible = true;

            // Spawn particles
            if (currentTime > nextEffectTime) {
                int targetX = sunX - 104 - randomPositive() % 52;
                int targetY = sunY + randomPositive() % 52 - 26;

                if (randomPositive() % 100 > 50) {
                    targetX = sunX + randomPositive() % 52 - 26;
                    targetY = sunY + 104 + randomPositive() % 52;
                }

                int particleImage = randomPositive() % 3 + 13;
                spawnEffect(sunX - 18, sunY + 18, targetX, targetY, particleImage);
                nextEffectTime = currentTime + 20;
            }
        } else {
            sunX = 176;
            sunY = 0;
            sunVisible = false;
        }

        // After 6 sec, proceed to next scene
        if (currentTime > sunStartTime + 6000) {
            instance.keyPressed(resourceIndex[4] - 50);
        }
    }


    private static void clearScreen(boolean withBalloons, boolean withLogo) {
        graphics.setColor(5541794);
        graphics.fillRect(0, 0, 176, 208);

        if (withBalloons) {
            updateBalloons();
        }
        if (withLogo) {
            drawImageAligned(1, 88, 21, Graphics.HCENTER | Graphics.VCENTER, 0);
        }
    }


    private static void updateBalloons() {
        balloonNow = currentTime;
        if (balloonNow > nextBalloonTime) {
            nextBalloonTime = balloonNow + 1500;
            int freeSlot = -1;
            for (int i = 0; i < balloonTimers.length; i++) {
                if (balloonTimers[i] == -1) {
                    freeSlot = i;
                    break;
                }
            }
            if (freeSlot == -1) {
                return;
            }
            balloonX[freeSlot] = randomPositive() % 176;
            balloonY[freeSlot] = randomPositive() % 69;
            balloonFrames[freeSlot] = 16;
            balloonTimers[freeSlot] = balloonNow + 400;
            balloonDirs[freeSlot] = 1;
        }
        for (int i = 0; i < balloonTimers.length; i++) {
            // Animate frames 16..18 forward and back, then remove
            if (balloonTimers[i] != -1 && balloonNow > balloonTimers[i]) {
                balloonTimers[i] = balloonNow + 400;
                if (balloonFrames[i] == 16 && balloonDirs[i] == -1) {
                    balloonTimers[i] = -1;
                } else if (balloonFrames[i] == 18 && balloonDirs[i] == 1) {
                    balloonDirs[i] = -1;
                } else {
                    balloonFrames[i] += balloonDirs[i];
                }
            }
            if (balloonTimers[i] != -1) {
                drawImageAligned(balloonFrames[i], balloonX[i], balloonY[i], Graphics.TOP | Graphics.LEFT, 0);
            }
        }
    }


    private static void drawMenuBackground() {
        int menuId = menuStack[menuDepth];
        boolean showLogo = false;
        boolean showTitle = false;
        boolean gamePaused = false;
        if (!inGame && gameStarted) {
            gamePaused = true;
        }
        boolean animate = !gamePaused;

        if (!menuArtReady) {
            graphics.setColor(3186627);
            graphics.fillRect(0, 0, 176, 208);
            return;
        }

        if (!confirmShown) {
            if (menuId != 0 && menuId != 3 && menuId != 6 && menuId != 8 && menuId != 7) {
                showTitle = true;
            } else {
                showLogo = true;
            }
        }

        clearScreen(animate, showLogo);

        if (showTitle) {
            String title = stringTable[menuTitle];
            if (menuId == 0) {
                title = stringTable[51];
            }

            graphics.setColor(2763298);
            fontColor = 8105727;
            drawString(513, title, 88, 13, Graphics.TOP | Graphics.HCENTER);
        }
    }


    private static void updateSoundPlaying(int optionId) {
        if (optionId == 0) {
            if (optionBytes[0] == 0) {
                soundPlaying = false;
                return;
            }
            if (!soundPlaying) {
                soundPlaying = true;
            }
        }
    }


    private static void paintCustomMenu(int menuId) {
        // Scrolling text window
        if (menuId == 5) {
            graphics.setColor(3355435);

            drawLines(1024, 8, 36, textScreenLine);

            boolean canScrollUp = false;
            if (textScreenLine > 0) {
                canScrollUp = true;
            }

            boolean canScrollDown = false;
            if (textScreenLine + linesPerPage < lineCount) {
                canScrollDown = true;
            }

            drawScrollArrows(canScrollUp, canScrollDown);

            drawSoftKeys(-1, afterNewScore ? 50 : 5);
        }

        if (menuId == 9) {
            drawLevelChoice();
        }
    }


   // One board cell: its kind, state flags and animation timing.
   static final class AnimFrame {
      public int kind;
      public int flags;
      public int x;
      public int y;
      public int endTime;
      public int duration;
   }


   private static void customMenuKey(int key, int menuId) {
      if (menuId == 5) {
         if (containsValue(key, 43)) {
            afterNewScore = false;
            activateItem(12, 1);
         } else if (containsValue(key, 131074)) {
            textScreenLine++;
            if (textScreenLine > maxTopLine) {
               textScreenLine = maxTopLine;
            }
         } else if (containsValue(key, 131072)) {
            textScreenLine--;
            if (textScreenLine < 0) {
               textScreenLine = 0;
            }
         }
      }

      if (menuId == 9)
         levelChoiceKey(key);
   }


   private static void customMenuKeyRelease(int key, int menuId) {
      if (menuId == 9) {
         levelChoiceRelease();
      }
   }


   private static void onMenuLoaded(int menuId) {
      if (menuId == 12 || menuId == 13)
         prepareMenu(menuId);
      if (menuId == 0) {
         if (!soundPlaying && optionBytes[0] == 1) {
            soundPlaying = true;
         }
      }
   }


   // Menus 12 and 13 load one of the two high score tables; menu 9 sets up the start-level choice.
   private static void prepareMenu(int menuId) {
      if (menuId == 12 || menuId == 13) {
         int offset = 0;
         if (menuId == 12) {
            offset = 1;
         }
         int table = 1 - offset;
         loadScores(table);
         textScreenLine = 0;
         wrapLines(1024, buildHighScoreText(), 160, 153, true);
      }
      if (menuId == 9) {
         initLevelChoice();
      }
   }


   private static String defaultScoreName() {
      return "GH";
   }


   private static int defaultScoreValue() {

      return 0;
   }


   private static int defaultScore() {

      return 0;
   }


   // Builds the text of the high score screen.
   // Each of the ten entries: '\u0014', scoreTable[10 + i], ". ", name, '\u0015', scoreTable[i].
   private static String buildHighScoreText() {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < 10; ++i) {
         buffer.append('\u0014').append(scoreTable[i + 10]).append(". ").append(scoreNames[i]).append('\u0015').append(String.valueOf(scoreTable[i]));
      }
      return buffer.toString();
   }


   // The saved player name, which prefills the name entry.
   private static String loadPlayerName() {
      String name = "";
      byte[] data;
      if ((data = loadRecord("hsname")) != null) {
         try {
            loadBuffer = new ByteArrayInputStream(data);
            dataInput = new DataInputStream(loadBuffer);
            name = dataInput.readUTF();
            loadBuffer = null;
            dataInput = null;
         } catch (Exception e) {
         }
      }
      return name;
   }


   private static void savePlayerName(String name) {
      try {
         recordBytes = new ByteArrayOutputStream();
         recordWriter = new DataOutputStream(recordBytes);
         recordWriter.writeUTF(name);
         byte[] data = recordBytes.toByteArray();
         recordBytes = null;
         recordWriter = null;
         saveRecord("hsname", data);
      } catch (Exception e) {
      }
   }


   // If the score beats the last table entry, asks for a name,
   //   adds the entry, stores the name and saves the table.
   private static void recordScore(int listId, int score) {
      loadScores(listId);
      newScore = score;
      afterNewScore = false;
      if (score > scoreTable[9]) {
         savedName = loadPlayerName();
         String name = editText(stringTable[28], savedName, 33, 8);
         int menuOffset = 0;
         if (listId == 0) {
            menuOffset = 1;
         }
         addScoreEntry(listId, name, score, 0, 0, null);
         savePlayerName(name);
         setPendingMenu(13 - menuOffset);
         afterNewScore = true;
         saveScores();
      }
   }


   // Title and new score, the name prompt, then the name
   // input box with a blinking underline cursor, and the soft keys.
   private static void drawNameEntry() {
      int lineHeight = fontHeightOf(0);
      String name = inputText;
      String score = (new StringBuffer()).append(newScore).toString();
      clearScreen(false, false);
      graphics.setColor(2763298);
      fontColor = 8105727;
      drawString(513, stringTable[29], 88, 13, Graphics.TOP | Graphics.HCENTER);
      // score below the title
      int y = 13 + (fontHeightOf(513) + (lineHeight >> 1));
      drawString(513, score, 88, y, Graphics.TOP | Graphics.HCENTER);
      // name prompt
      y += fontHeightOf(513) + lineHeight;
      graphics.setColor(16777215);
      drawString(0, stringTable[28], 88, y, Graphics.TOP | Graphics.HCENTER);
      int boxY;
      if ((boxY = y + lineHeight + (lineHeight >> 3)) < 93) boxY = 93;
      // input box
      int textY = boxY + 11 - (lineHeight >> 1);
      graphics.setColor(11393000);
      graphics.fillRect(41, boxY, 94, 21);
      graphics.setColor(4737088);
      graphics.drawRect(41, boxY, 94, 21);
      // name text + cursor
      graphics.setColor(3355435);
      drawString(0, name, 46, textY, Graphics.TOP | Graphics.LEFT);
      String shown;
      int length;
      int cursorWidth;
      if ((length = (shown = inputText).length()) < inputMaxLength && (length <= 0 || currentTime - lastKeyTime > 1000)) {
         cursorWidth = textWidth(0, "_");
      } else {
         cursorWidth = textWidth(0, shown.substring(length - 1, length));
         shown = shown.substring(0, length - 1);
      }
      int cursorX = 46 + textWidth(0, shown);
      int cursorY = textY + lineHeight - 1;
      graphics.drawLine(cursorX, cursorY, cursorX + cursorWidth, cursorY);
      drawSoftKeys(inputOkLabel, 32);
   }


   private static int absValue(int val) {
      if (val < 0)
         return -val;
      return val;
   }


   // A non-negative random int.
   private static int randomPositive() {
      if (randomGen == null)
         randomGen = new Random();

      return absValue(randomGen.nextInt());
   }


   // Draws the digits from right to left with the digit images
   // starting at imageBase; anchor takes Graphics anchor values.
   private static void drawNumber(int val, int x, int y, int spacing, int anchor, int imageBase) {
      int width = measureNumber(val, spacing, imageBase);
      if (anchor != Graphics.HCENTER && anchor != (Graphics.BOTTOM | Graphics.HCENTER)
              && anchor != (Graphics.TOP | Graphics.HCENTER) && anchor != (Graphics.HCENTER | Graphics.VCENTER)) {
         if (anchor == Graphics.LEFT || anchor == (Graphics.BOTTOM | Graphics.LEFT)
                 || anchor == (Graphics.TOP | Graphics.LEFT) || anchor == (Graphics.VCENTER | Graphics.LEFT))
            x += width;
      } else {
         x += width >> 1;
      }

      int digitAnchor;
      if (anchor != Graphics.VCENTER && anchor != (Graphics.HCENTER | Graphics.VCENTER)
              && anchor != (Graphics.VCENTER | Graphics.LEFT) && anchor != (Graphics.VCENTER | Graphics.RIGHT)) {
         if (anchor != Graphics.TOP && anchor != (Graphics.TOP | Graphics.HCENTER)
                 && anchor != (Graphics.TOP | Graphics.LEFT) && anchor != (Graphics.TOP | Graphics.RIGHT)) {
            digitAnchor = Graphics.BOTTOM | Graphics.RIGHT;
         } else {
            digitAnchor = Graphics.TOP | Graphics.RIGHT;
         }
      } else {
         digitAnchor = Graphics.VCENTER | Graphics.RIGHT;
      }

      int digit;
      do {
         digit = val % 10;
         val /= 10;
         drawImageAligned(imageBase + digit, x, y, digitAnchor, 0);
         x -= getImageWidth(imageBase + digit) + spacing;
      } while (val > 0);

   }


   // The total pixel width that drawNumber takes.
   private static int measureNumber(int val, int spacing, int imageBase) {
      int width = 0;
      do {
         width += getImageWidth(imageBase + val % 10) + spacing;
      } while ((val /= 10) > 0);
      return width;
   }


   private static void allocateArrays() {
      arraysNeedInit = true;
      chainCells = new int[64];
      layerImages = new int[7];
      particleX = new int[5];
      markedRow = new int[4];
      markedCol = new int[4];
      enemyRow = new int[58];
      enemyCol = new int[58];
      enemyCharge = new int[58];
      tutorialX = new int[16];
      tutorialY = new int[16];
      cells = null;
   }


   // Resets the per-game state and loads the level tables.
   private static void resetState() {
      if (arraysNeedInit) {
         layerImages[0] = 2;
         layerImages[1] = 85;
         layerImages[3] = 92;
         layerImages[2] = -1;
         layerImages[4] = -1;
         layerImages[5] = -1;
         layerImages[6] = -1;
         particleX[0] = 0;
         particleX[1] = 0;
         particleX[2] = 1;
         particleX[3] = 1;
         particleX[4] = 2;
         layoutBoard();
         arraysNeedInit = false;
         levelTable = null;
         levelMasks = null;
      }
      resetPanel();
      displayScore = 0;
      levelDone = 0;
      levelTotal = 0;
      cellsFalling = false;
      cellsAppearing = false;
      cellsFading = false;
      markedCount = 0;
      chainSize = 0;
      nextMarkFrame = gameTime + 350;
      markImage = 32;
      markImageStep = 1;
      clearedCell = -1;
      enemyCount = 0;
      nextRandomTime = 0;
      nextNoMoveCheck = -1;
      comboEndTime = -1;
      progressHeight = 0;
      cursorRow = 4;
      cursorCol = 4;
      flashEnd = -1;
      flashLength = 0;
      flashType = -1;
      if (levelTable == null) {
         if (hardMode) {
            levelTable = readSegmentInts(0, 1288, 1448, null);
         } else {
            levelTable = readSegmentInts(0, 62, 928, null);
         }
      }
      if (levelMasks == null) {
         levelMasks = readSegmentBytes(0, 990, 298, null);
         hardLevelCount = levelMasks[0];
      }

      if (cells == null) {
         cellCount = 64 + 16;
         cells = new AnimFrame[cellCount];
         for (int i = 0; i < cellCount; ++i) {
            cells[i] = new AnimFrame();
            cells[i].flags = 128;
         }
      }
   }


   // Drops the board and the level tables so that they can be collected.
   private static void releaseArrays() {
      for (int i = 0; i < cellCount; ++i) {
         cells[i] = null;
      }

      cells = null;
      levelTable = null;
      levelMasks = null;
   }


   // Type 6 matches every type except 4 and 5.
   private static boolean isTileMatch(int cellType, int tileType) {
      boolean matched = false;
      if(cellType == tileType || (cellType == 6 && tileType != 4 && tileType != 5) || (tileType == 6 && cellType != 4 && cellType != 5)) {
         matched = true;
      }

      return matched;
   }


   // Computes the board position and the positions of the panels around it.
   private static void layoutBoard() {
      viewWidth = 176;
      boardOffsetX = 8;
      if (boardOffsetX < 0) {
         boardOffsetX = 0;
      }

      if (boardOffsetX + 176 > 88 + (viewWidth >> 1) - 4) {
         int overflow;
         if ((overflow = viewWidth - 176) < 0) {
            overflow = 0;
         }
         boardOffsetX = 0 - overflow / 6;
         if (boardOffsetX < 0) {
            boardOffsetX = 0;
         }
      }

      int viewRight = 88 + (viewWidth >> 1);
      panelX = boardOffsetX + 160 + viewRight - 15 >> 1;
      if (panelX > 161) {
         panelX = 161;
      }

      boardOffsetY = 13;
      if (boardOffsetY < 0) {
         boardOffsetY = 0;
      }
      boardOffsetY += 8;
      int spaceAbove = boardOffsetY - 8;
      int spaceBelow = 194 - (boardOffsetY + 160);
      int gap;
      if ((gap = (spaceAbove + spaceBelow) / 3) > 2000) {
         gap = 2000;
      }
      int headerShift = 0;
      if (spaceAbove > 0 && spaceBelow > 0) {
         boardOffsetY += spaceBelow - gap;
         headerShift = gap;
         if (gap > 2000) {
            headerShift = 2000;
         }
      }
      boardGap = gap;
      boardBottom = boardOffsetY + 80 + 80;
      if (boardBottom > 194) {
         boardBottom = 194;
      }
      headerY = boardOffsetY - 17 - headerShift;
      sidePanelX = panelX + 7 - 26;
      if (sidePanelX + 52 > 176) {
         sidePanelX = 124;
      }
      sidePanelMidX = sidePanelX + 26;
      labelY = headerY + 8;
      barMargin = 45;
      int width;
      if ((width = viewWidth - barMargin - barMargin) > 160) {
         width = 160;
      }
      barWidth = width;
      fixedAnchor = false;
      if (!fixedAnchor) {
         anchorX = boardOffsetX;
         anchorY = boardOffsetY;
      }
      barInset = 0;
      barRight = 176;
      barInset = 88 - (barWidth >> 1) - boardGap - barMargin;
      if (barInset < 9) {
         barInset = 0;
      }
      barRight = 176 - barInset;
      topSpace = headerY < boardOffsetY ? headerY : boardOffsetY;
      if (fixedAnchor && anchorY < topSpace) {
         topSpace = anchorY;
      }
      if (topSpace > 64) {
         anchorX = 88;
         anchorY = (topSpace >> 1) + (topSpace >> 3);
         if (anchorY + 43 > topSpace) {
            anchorY = topSpace >> 1;
         }
      }
   }


   private static boolean isMarked(int row, int col) {
      for(int i = 0; i < markedCount; ++i) {
         if(markedRow[i] == row && markedCol[i] == col) {
            return true;
         }
      }

      return false;
   }


   // Clears the marked chain: applies the special cases of the target cell
   // (marked cell, kind 5, kind 4), then starts the clear animation on every
   // marked cell and sets up sounds, timers and the combo text.
   private static void clearChain() {
      clearTime = -1;
      int row = -1;
      int col = -1;
      markUsed = false;
      lineClearUsed = false;
      paintUsed = false;
      if((cells[moveTarget].flags & 16) != 0) {
         clearedCell = moveTarget;
         row = moveTarget / 8;
         col = moveTarget % 8;
         int rowStart = 0;
         if (row - 1 > 0) {
            rowStart = row - 1;
         }
         int rowEnd = row + 1 < 7 ? row + 1 : 7;
         int colStart = 0;
         if (col - 1 > 0) {
            colStart = col - 1;
         }
         int colEnd = col + 1 < 7 ? col + 1 : 7;
         shakeStart = gameTime + 300;
         shakeEnd = shakeStart + 500;
         shakeRow = row;
         shakeCol = col;
         if(isMarked(row, col)) {
            markUsed = true;
            playGameSound(10);

            for(int r = rowStart; r <= rowEnd; ++r) {
               for(int column = colStart; column <= colEnd; ++column) {
                  int index = r * 8 + column;
                  cells[index].flags |= 16;
                  cells[index].endTime = gameTime;
               }
            }

            if(flashEnd < 0) {
               flashLength = 768;
               flashEnd = gameTime + flashLength;
               flashType = 1006;
            }
         } else if(cells[moveTarget].kind == 5) {
            paintUsed = true;
            playGameSoundAfter(14, 0);

            for(int r = rowStart; r <= rowEnd; ++r) {
               for(int column = colStart; column <= colEnd; ++column) {
                  int index = r * 8 + column;
                  if(cells[index].kind < 4) {
                     cells[index].kind = 6;
                  }
               }
            }

            if(flashEnd < 0) {
               flashLength = 1024;
               flashEnd = gameTime + flashLength;
               flashType = 1004;
            }
         }

         if(cells[moveTarget].kind == 4) {
            if(flashEnd < 0) {
               flashLength = 2048;
               flashEnd = gameTime + flashLength;
               flashType = 1005;
            }

            lineClearUsed = true;
            playGameSoundAfter(13, 0);

            for(int r = 0; r < 8; ++r) {
               int index = r * 8 + col;
               cells[index].flags |= 16;
               cells[index].endTime = gameTime;
            }

            for(int column = 0; column < 8; ++column) {
               int index = row * 8 + column;
               cells[index].flags |= 16;
               cells[index].endTime = gameTime;
            }
         }
      }

      int index = 0;
      for(int r = 0; r < 8; ++r) {
         for(int column = 0; column < 8; ++column) {
            if((cells[index].flags & 16) != 0) {
               cells[index].flags |= 64;
               int distance = (r - row > 0 ? r - row : -(r - row)) + (column - col > 0 ? column - col : -(column - col));
               if(row == -1 || col == -1) {
                  distance = 0;
               }

               int delay = distance * 100;
               cells[index].flags |= 7;
               cells[index].endTime = gameTime + 1000 + delay;
               cells[index].duration = 1000;
               ++clearingCount;
               if(flashType < 0) {
                  if(cells[index].kind == 0) {
                     flashType = 1000;
                  }

                  if(cells[index].kind == 1) {
                     flashType = 1002;
                  }

                  if(cells[index].kind == 2) {
                     flashType = 1001;
                  }

                  if(cells[index].kind == 3) {
                     flashType = 1003;
                  }
               }

               ++levelDone;
            }

            ++index;
         }
      }

      if(clearingCount == 1 && !markUsed && !lineClearUsed && !paintUsed) {
         playGameSoundAfter(11, 0);
         if(flashEnd < 0) {
            flashLength = 512;
            flashEnd = gameTime + flashLength;
         }
      }

      boolean bigBlast = clearingCount > 9 && markUsed;

      if(clearingCount > 1 && (!markUsed || bigBlast) && !lineClearUsed && !paintUsed) {
         if(flashEnd < 0) {
            flashLength = 512 + 256 * clearingCount;
            if(flashLength > 3072) {
               flashLength = 3072;
            }

            flashEnd = gameTime + flashLength;
         }

         playGameSoundAfter(12, 0);

         if(clearingCount >= 3) {
            comboEndTime = gameTime + 1500;
            comboX = boardOffsetX + 4 + (col - 2) * 19 + 9;
            comboY = boardOffsetY + 4 + (row + 2) * 19 + 9;
            switch(clearingCount) {
            case 3:  comboText = stringTable[35]; break;

            case 4:
            case 5:  comboText = stringTable[36]; break;

            case 6:
            case 7:  comboText = stringTable[37]; break;

            default: comboText = stringTable[38]; break;
            }

            int textWidth = textWidth(1024, comboText);
            int textHeight = fontHeightOf(1024);
            if(comboX + textWidth > 176) {
               comboX = 176 - textWidth;
            }

            if(comboX < 0) {
               comboX = 0;
            }

            if(comboY - textHeight < boardOffsetY + 4) {
               comboY = boardOffsetY + 4 + textHeight;
            }

            if(comboY > 208 - textHeight) {
               comboY = 208 - textHeight;
            }

            comboX = toSubpixelX(comboX);
            comboY = toSubpixelY(comboY);
         }
      }

      moveTarget = -1;
   }


   // Per-frame update of the board's timers, animations and state changes.
   private static void updateFrame() {
      if(gameTime > nextCursorFrame) {
         ++cursorImage;
         if(cursorImage > 29) {
            cursorImage = 28;
         }

         nextCursorFrame = gameTime + 250;
      }

      if(comboEndTime != -1) {
         if(gameTime > comboEndTime) {
            comboEndTime = -1;
         } else {
            int rise = gameStep * 20;
            comboY -= rise;
            int shift = gameStep * -20;
            comboX += shift;
         }
      }

      if(gameTime > nextMarkFrame) {
         if(markImage == 32 && markImageStep == -1) {
            markImageStep = 1;
         } else {
            markImage += markImageStep;
         }

         if(markImage == 33) {
            markImageStep = -1;
         }

         nextMarkFrame = gameTime + 350;
      }

      smoothGauges();
      updateCells();
      completeMove();
      if(hardMode) {
         tickEnemies();
      }

      if(gameTime > bounceTime) {
         bounceTime = gameTime + 1000;
         bounceDir = -bounceDir;
      }

      if(gameState == 1 || gameState == 5) {
         if(clearTime != -1 && gameTime >= clearTime) {
            clearChain();
         }

         if(shakeEnd != -1 && gameTime > shakeEnd) {
            shakeEnd = -1;
         }

         if(isIdle()) {
            if(gameState == 5) {
               if(bonusAwarded && alarmOn && !hintShown) {
                  hintShown = true;
               }
               return;
            }

            if(levelDone >= levelTotal) {
               hintShowTime = -1;
               progressHeight = 161;
               setGameState(3);
               return;
            }

            if( nextNoMoveCheck != -1 && gameTime > nextNoMoveCheck) {
               nextNoMoveCheck = gameTime + 3000;
               if(!findMatch(false)) {
                  hintShowTime = -1;
                  setGameState(2);
               }
            }
         }
      }
   }



   // Keeps up to ten cells that hold only the large ring (4) and leaves every other cell with only the small ring (1).
   private static void clearHintMarks() {
      int kept = 0;
      for(int i = 0; i < cellCount; ++i) {
         if ((cells[i].flags & 7) == 4 && kept < 10) {
            ++kept;
         } else {
            AnimFrame cell;

            (cell = cells[i]).flags &= -8;
            cell.flags |= 1;
         }
      }
   }


   // Sets flag 0x800 (fade out) on all 64 board cells with a 2000 ms timer.
   private static void fadeOutCells() {
      for(int i = 0; i < 64; ++i) {
         cells[i].flags |= 2048;
         cells[i].endTime = gameTime + 2000;
         cells[i].duration = 2000;
      }
   }


        private static void updateCells()
        {
            int rowY = boardOffsetY + 4;
            if( cellsFalling || cellsAppearing || cellsFading || clearingCount != 0 )
            {
                cellsFalling = false;
                cellsAppearing = false;
                cellsFading = false;
                clearingCount = 0;
                boolean cleared = false;
                int i = 0;
                for ( int row = 0; row < 8; row++ )
                {
                    int colX = boardOffsetX + 4;
                    for ( int col = 0; col < 8; col++ )
                    {
                        if ( ( cells[i].flags & 8 ) != 0 )
                        {
                            if ( gameState == 3  )
                            {
                                if ( gameTime > cells[i].endTime )
                                {
                                    cells[i].flags &= ~8;
                                    cells[i].flags |= 0x80;
                                }
                            }
                            else if ( gameTime > cells[i].endTime )
                            {
                                // falling finished: snap the cell to its grid position
                                cells[i].flags &= ~8;
                                cells[i].y = rowY;
                                cells[i].x = colX;
                            }
                        }
                        cells[i].flags &= ~0x4000;
                        if ( ( cells[i].flags & 0x20 ) != 0 && gameTime > cells[i].endTime )
                        {
                            cells[i].flags &= ~0x20;
                        }
                        if ( ( cells[i].flags & 0x800 ) != 0 && gameTime > cells[i].endTime)
                        {
                            cells[i].flags &= ~0x800;
                            cells[i].flags |= 0x80;
                        }
                        if ( ( cells[i].flags & 0x40 ) != 0 )
                        {
                            if ( gameTime > cells[i].endTime - ( cells[i].duration >> 1 ) && ( cells[i].flags & 0x10 ) != 0 )
                            {
                                cells[i].flags &= ~0x10;
                                if ( chainSize > 1 && !markUsed && !lineClearUsed && !paintUsed)
                                {
                                    gameScore += 500;
                                }
                                else
                                {
                                    gameScore += 250;
                                }
                            }
                            if ( gameTime > cells[i].endTime )
                            {
                                cells[i].flags &= ~0x40;
                                cells[i].flags &= ~0x10;
                                cells[i].flags |= 0x200;
                                cleared = true;
                            }
                        }
                        if ( ( cells[i].flags & 8 ) != 0 )
                        {
                            cellsFalling = true;
                        }
                        if ( ( cells[i].flags & 0x20 ) != 0 )
                        {
                            cellsAppearing = true;
                        }
                        if ( ( cells[i].flags & 0x800 ) != 0 )
                        {
                            cellsFading = true;
                        }
                        if ( ( cells[i].flags & 0x40 ) != 0 )
                        {
                            clearingCount++;
                        }
                        colX += 19;
                        i++;
                    }

                    rowY += 19;
                }

                // once every removal has finished, let each column slide down into its lowest gap
                if ( cleared && clearingCount == 0 )
                {
                    for ( int col = 0; col < 8; col++ )
                    {
                        int index = 56 + col;
                        boolean found = false;
                        for ( int row = 7; !found && row >= 0; row-- )
                        {
                            if ( ( cells[index].flags & 0x200 ) != 0 )
                            {
                                gameScore += 150;
                                launchSlide( row, col, 1, 0 );
                                found = true;
                            }
                            index -= 8;
                        }

                    }

                    clearedCell = -1;
                }
            }
        }


        private static boolean completeMove()
        {
            if ( !moving )
            {
                return false;
            }
            int fromIndex = moveSource;
            int toIndex = moveTarget;
            boolean done = false;
            if ( gameTime > cells[fromIndex].endTime )
            {
                cells[fromIndex].flags &= ~0x100;
                int flags = ( cells[fromIndex].flags & 7 ) | ( cells[toIndex].flags & 7 );
                cells[toIndex].flags |= flags;
                if ( cells[toIndex].kind == 6 && cells[fromIndex].kind != 6)
                {
                    cells[toIndex].kind = cells[fromIndex].kind;
                }
                int toRow = toIndex / 8;
                int toCol = toIndex % 8;
                int fromRow = moveSource / 8;
                int fromCol = moveSource % 8;
                int dRow = toRow - fromRow;
                int dCol = toCol - fromCol;
                if ( dRow > 1 )
                {
                    dRow = 1;
                }
                if ( dRow < -1 )
                {
                    dRow = -1;
                }
                if ( dCol > 1 )
                {
                    dCol = 1;
                }
                if ( dCol < -1 )
                {
                    dCol = -1;
                }
                cells[fromIndex].flags |= 0x200;
                launchSlide( fromRow, fromCol, dRow, dCol );
                selectedCell = -1;
                moving = false;
                clearTime = gameTime + 700;
                done = true;
            }
            return done;
        }


        private static void launchSlide(int startRow, int startCol, int dRow, int dCol)
        {
            int count = 0;
            int row = startRow;
            int col = startCol;
            int lastIndex = 0;
            while ( row >= 0 && row < 8 && col >= 0 && col < 8 )
            {
                int index = row * 8 + col;
                if ( ( cells[index].flags & 0x200 ) != 0 )
                {
                    count++;
                }
                else
                {
                    lastIndex = ( row + dRow * count ) * 8 + ( col + dCol * count );
                    copyCell( lastIndex, index );
                    cells[lastIndex].flags |= 8;
                    cells[lastIndex].endTime = gameTime + 600;
                    cells[lastIndex].duration = 600;
                    cellsFalling = true;
                    if ( clearedCell == lastIndex && bouncingPieces )
                    {
                        cells[lastIndex].flags |= 0x400;
                    }
                }
                row -= dRow;
                col -= dCol;
            }

            // fill the freed cells at the far end with new pieces
            int nextRow = row + dRow * count;
            int nextCol = col + dCol * count;
            while ( nextRow >= 0 && nextRow < 8 
                && ( ( nextCol >= 0 & nextCol < 8 ) ) )
            {
                setRandomCell( nextRow, nextCol );
                int idx = nextRow * 8 + nextCol;
                cells[idx].flags |= 0x20;
                cells[idx].endTime = gameTime + 400;
                cells[idx].duration = 400;
                cellsAppearing = true;
                if ( clearedCell == idx && bouncingPieces )
                {
                    cells[idx].flags |= 0x400;
                }

                nextRow -= dRow;
                nextCol -= dCol;
            }
        }


        private static void copyCell(int to, int from)
        {
            cells[to].kind = cells[from].kind;
            cells[to].flags = cells[from].flags;
            cells[to].x = cells[from].x;
            cells[to].y = cells[from].y;
            cells[to].endTime = cells[from].endTime;
            cells[to].duration = cells[from].duration;
        }


        private static void smoothGauges()
        {
            int target;
            if ( levelTotal != 0 )
            {
                target = 161 * levelDone / levelTotal;
            }
            else
            {
                target = 0;
            }
            if ( levelDone < levelTotal && target > 158 )
            {
                target = 158;
            }
            if ( target > 161 )
            {
                target = 161;
            }
            if ( progressHeight != target )
            {
                if ( gameState == 5 )
                {
                    progressHeight = 0;
                }
                else
                {
                    progressHeight = ( progressHeight * 7 + target ) >> 3;
                    if ( progressHeight < target )
                    {
                        progressHeight++;
                    }
                    if ( progressHeight > target )
                    {
                        progressHeight--;
                    }
                }
            }
            if ( gameScore != displayScore )
            {
                if ( gameState != 5 )
                {
                    displayScore = ( displayScore * 3 + gameScore ) >> 2;
                    if ( displayScore < gameScore )
                    {
                        displayScore++;
                    }
                    if ( displayScore > gameScore )
                    {
                        displayScore--;
                    }
                }
            }
        }


        private static void loadLevel(int level)
        {
            boolean beyondTable = false;
            boolean wrapped = false;
            int count = level;
            if ( level > levelTable[0] )
            {
                count = levelTable[0];
                beyondTable = true;
                if ( hardMode )
                {
                    wrapped = true;
                    count = ( level - 1 ) % levelTable[0] + 1;
                }
            }
            int pos = 1;

            for ( int i = 0; i < count; i++ )
            {
                kindCount = levelTable[pos++];
                levelGoal = levelTable[pos++];
                markedCount = levelTable[pos++];
                for ( int k = 0; k < markedCount; k++ )
                {
                    markedCol[k] = levelTable[pos++];
                    markedRow[k] = levelTable[pos++];
                }

                bouncingPieces = levelTable[pos++] == 1;
                wildChance = levelTable[pos++];

                lineClearPieces = levelTable[pos++] == 1;

                paintPieces = levelTable[pos++] == 1;

                pos++; // entry not read here

                hintDelay = levelTable[pos++];
            }

            if ( beyondTable && !wrapped )
            {
                levelGoal += ( level - count );
                if ( ( randomPositive() % 100 ) > 70 )
                {
                    lineClearPieces = true;
                    paintPieces = false;
                }
                else
                {
                    lineClearPieces = false;
                    paintPieces = true;
                }
                wildChance = randomPositive() % 25;
            }
        }


        private static void setRandomCell( int row, int col )
        {
            int kind;
            int maxKind = kindCount;
            if ( lineClearPieces )
            {
                maxKind++;
            }
            if ( paintPieces )
            {
                maxKind++;
            }
            kind = randomPositive() % maxKind;
            if ( kind >= kindCount )
            {
                if ( lineClearPieces && ( kind == kindCount ) )
                {
                    kind = 4;
                }
                else if ( paintPieces )
                {
                    kind = 5;
                }
            }
            if ( ( randomPositive() % 100 ) < wildChance )
            {
                kind = 6;
            }
            int roll = randomPositive() % 3;
            int layer = 1;
            if ( roll != 0 )
            {
                layer = roll == 1 ? 2 : 4;
            }
            cells[row * 8 + col].kind = kind;
            cells[row * 8 + col].duration = 0;
            cells[row * 8 + col].endTime = gameTime;
            cells[row * 8 + col].flags = layer;
        }


        private static void resetLevel()
        {
            cellsFalling = false;
            cellsAppearing = false;
            cellsFading = false;
            moving = false;
            jumpTargetsShown = false;
            clearingCount = 0;
            bounceTime = gameTime + 1000;
            bounceDir = 1;
            markedCount = 0;
            shakeEnd = -1;
            shakeStart = -1;
            shakeRow = 0;
            shakeCol = 0;
            clearTime = -1;
            hintShowTime = -1;
            chainSize = 0;
            nextMarkFrame = gameTime + 350;
            markImage = 32;
            markImageStep = 1;
            clearedCell = -1;
            hintDueTime = 0;
            hintShown = false;
            bonusAwarded = false;
            alarmOn = false;
            enemyCount = 0;
            nextRandomTime = gameTime + 50;
            markUsed = false;
            lineClearUsed = false;
            paintUsed = false;
            nextNoMoveCheck = gameTime + 3000;
            comboEndTime = -1;
            bonusUsedD = false;
            if ( gameLevel < 1 )
            {
                gameLevel = 1;
            }
            if ( gameLevel == 1 )
            {
                displayScore = 0;
            }
            flashEnd = -1;
            flashLength = 0;
            flashType = -1;
            if ( !hardMode && gameLevel > bestNormalLevel )
            {
                bestNormalLevel = gameLevel < 255 ? gameLevel : 255;
                optionBytes[3] = (byte) bestNormalLevel;
                saveOptions();
            }
            if ( hardMode && gameLevel > bestHardLevel )
            {
                bestHardLevel = gameLevel < 255 ? gameLevel : 255;
                optionBytes[4] = (byte) bestHardLevel;
                saveOptions();
            }
            loadLevel( gameLevel );
            levelTotal = levelGoal;
            levelDone = 0;
            selectedCell = -1;
            moveTarget = -1;
            moveSource = -1;
            cursorMoved = false;
            cursorImage = 28;
            nextCursorFrame = gameTime + 250;
    randomPositive();
            int pattern = randomPositive() % 5;
            // fill the board with pieces dropping in from above until a usable layout comes up
            do
            {
                for ( int r = 0; r < 8; r++ )
                {
                    for ( int c = 0; c < 8; c++ )
                    {
                        setRandomCell( r, c );
                        int x = boardOffsetX + 4 + c * 19;
                        int baseY = boardOffsetY + 4;
                        int y;
                        if ( pattern == 0 )
                        {
                            y = baseY - ( 19 * 4 * ( 8 - r ) + ( 8 - r ) );
                        }
                        else if ( pattern == 1 )
                        {
                            y = baseY - ( ( 8 - r ) * 19 * 2 + c * 19 );
                        }
                        else
                        {
                            int stagger = -( 19 * 4 * ( 8 - r ) );
                            if ( ( r % 2 != 0 && pattern == 3 ) || ( r % 2 == 0 && pattern != 3 ) )
                            {
                                y = baseY + ( stagger + ( 8 - c - 1 ) * 9 );
                            }
                            else
                            {
                                y = baseY + ( stagger + ( c * 19 >> 1 ) );
                            }
                        }
                        int cellIndex = r * 8 + c;
                        cells[cellIndex].x = x;
                        cells[cellIndex].y = y;
                        cells[cellIndex].flags |= 8;
                        cells[cellIndex].duration = 600;
                        cells[cellIndex].endTime = gameTime + 600;
                        cellsFalling = true;
                    }
                }
            }
            while ( !findMatch( false ) );

            if ( hardMode )
            {
                int levelInCycle = ( gameLevel - 1 ) % hardLevelCount + 1;
                int cycle = ( gameLevel - 1 ) / hardLevelCount;
                enemyCount = 0;
                int pos = ( levelInCycle - 1 ) * 9 + 1;
                enemyInterval = levelMasks[pos++] * 1000;
                if ( cycle > 0 )
                {
                    enemyInterval /= 2 * cycle;
                }
                for ( int row = 0; row < 8; row++ )
                {
                    byte rowBits = levelMasks[pos];
                    for ( int bit = 0; bit < 8 && enemyCount < enemyRow.length; bit++ )
                    {
                        if ( ( rowBits & 1 << bit ) != 0 )
                        {
                            enemyRow[enemyCount] = row;
                            enemyCol[enemyCount] = bit;
                            enemyCharge[enemyCount] = 0;
                            enemyCount++;
                        }
                    }

                    pos++;
                }

            }
            nextEnemyCheck = gameTime + enemyInterval;
            setGameState( 4 );
        }


        private static boolean previewChain()
        {
            if ( selectedCell == -1 )
            {
                return false;
            }
            int cellIdx = 0;
            boolean chainMarked = false;
            int targetIdx = cursorRow * 8 + cursorCol;
            if ( canMoveTo( selectedCell, targetIdx ) && ( ( ( cells[selectedCell].flags & 7 ) | ( cells[targetIdx].flags & 7 ) ) == 7 ) )
            {
                markChain( cells[selectedCell].kind, cells[targetIdx].flags & 7, cursorRow, cursorCol );
                chainMarked = true;
            }
            if ( !chainMarked )
            {
                for ( int row = 0; row < 8; row++ )
                {
                    for ( int col = 0; col < 8; col++ )
                    {
                        cells[cellIdx].flags &= ~0x10;
                        cellIdx++;
                    }
                }
                chainSize = 0;
            }
            return chainMarked;
        }


        private static void tickEnemies()
        {
            if ( boardFrozen() )
            {
                nextEnemyCheck = gameTime + enemyInterval;
                return;
            }
            if ( gameState == 5 )
            {
                nextEnemyCheck = gameTime + enemyInterval;
                return;
            }
            if ( nextEnemyCheck != -1 && gameTime > nextEnemyCheck )
            {
                for ( int idx = 0; idx < enemyCount; idx++ )
                {
                    if ( enemyCharge[idx] <= 4 )
                    {
                        enemyCharge[idx]++;
                    }
                }
                nextEnemyCheck = gameTime + enemyInterval;
            }
            if ( nextRandomTime != -1 && gameTime > nextRandomTime )
            {
                randomPositive();
                randomPositive();
                nextRandomTime = gameTime + 50;
            }
            boolean changed = false;
            for ( int e = 0; e < enemyCount; e++ )
            {
                int cell = enemyRow[e] * 8 + enemyCol[e];
                if ( enemyCharge[e] >= 3 && enemyCharge[e] <= 4 )
                {
                    cells[cell].flags |= 0x4000;
                    continue;
                }
                if ( enemyCharge[e] > 4 )
                {
                    int oldLayers = cells[cell].flags & 7;
                    boolean blocked = false;
                    if ( ( cells[cell].flags & 8 ) != 0 || ( cells[cell].flags & 0x10 ) != 0 || ( cells[cell].flags & 0x40 ) != 0 || ( cells[cell].flags & 0x100 ) != 0 || ( cells[cell].flags & 0x200 ) != 0 || ( cells[cell].flags & 0x20 ) != 0 || ( cells[cell].flags & 0x80 ) != 0 )
                    {
                        blocked = true;
                    }
                    if ( hintShowTime != -1 )
                    {
                        int cellRow = cell / 8;
                        int cellCol = cell % 8;
                        if ( pairToRow == cellRow && pairToCol == cellCol || pairFromRow == cellRow && pairFromCol == cellCol )
                        {
                            blocked = true;
                        }
                    }
                    if ( !blocked && ( ( cells[cell].flags & 4 ) != 0 || ( cells[cell].flags & 2 ) != 0 ) )
                    {
                        cells[cell].flags &= ~7;
                        cells[cell].flags |= oldLayers >> 1;
                        changed = true;
                    }
                    cells[cell].flags &= ~0x4000;
                    enemyCharge[e] = 0;
                }
            }

            if ( changed )
            {
                playGameSound(15);
                if ( hasSelection() )
                {
                    previewChain();
                }
            }
        }


        private static void markJumpTargets( boolean clearAll )
        {
            if ( selectedCell == -1 )
            {
                clearAll = true;
            }
            boolean highlight = !clearAll && ( cells[selectedCell].flags & 0x400 ) != 0;
            jumpTargetsShown = false;
            int index = 0;
            for ( int row = 0; row < 8; row++ )
            {
                for ( int col = 0; col < 8; col++ )
                {
                    if ( !clearAll && highlight && canMoveTo( selectedCell, index ) )
                    {
                        cells[index].flags |= 0x1000;
                        jumpTargetsShown = true;
                    }
                    else
                    {
                        cells[index].flags &= ~0x1000;
                    }
                    index++;
                }
            }
        }


        private static int addToChain( int cell, int kind, int layers, int count )
        {
            if ( count == chainCells.length || ( cells[cell].flags & 0x10 ) != 0 )
            {
                return count;
            }
            if ( ( cells[cell].flags & 7 ) != layers )
            {
                return count;
            }
            if ( isTileMatch( cells[cell].kind, kind ) )
            {
                cells[cell].flags |= 0x10;
                chainCells[count++] = cell;
                int row = cell / 8;
                int col = cell % 8;
                int distRow = cursorRow - row > 0 ? cursorRow - row :-( cursorRow - row );
                int distCol = cursorCol - col > 0 ? cursorCol - col :-( cursorCol - col );
                cells[cell].endTime = gameTime + ( distRow + distCol ) * 50;
            }
            return count;
        }


        private static void markChain( int kind, int layers, int row, int col )
        {
            int start = row * 8 + col;
            chainCells[0] = start;
            cells[chainCells[0]].flags |= 0x10;
            cells[start].endTime = gameTime;
            int k = 0;
            int count = 0;
            int scanIdx = 0;
            if ( chainSize > 1 )
            {
                for ( int scanRow = 0; scanRow < 8; scanRow++ )
                {
                    for ( int scanCol = 0; scanCol < 8; scanCol++ )
                    {
                        if ( ( cells[scanIdx].flags & 0x10 ) != 0 )
                        {
                            count++;
                        }
                        scanIdx++;
                    }
                }
            }
            else
            {
                count = 1;
            }
            // breadth-first walk over the eight neighbours of every cell found so far
	    for(;k!=count;k++ )
	    {
            
                    int cell;
                    int r = ( cell = chainCells[k] ) / 8;
                    int c = cell % 8;
                    if ( r > 0 )
                    {
                        if ( c > 0 )
                        {
                            count = addToChain( cell - 1 - 8, kind, layers, count );
                        }
                        count = addToChain( cell - 8, kind, layers, count );
                        if ( c < 7 )
                        {
                            count = addToChain( cell + 1 - 8, kind, layers, count );
                        }
                    }
                    if ( c > 0 )
                    {
                        count = addToChain( cell - 1, kind, layers, count );
                    }
                    if ( c < 7 )
                    {
                        count = addToChain( cell + 1, kind, layers, count );
                    }
                    if ( r < 7 )
                    {
                        if ( c > 0 )
                        {
                            count = addToChain( cell - 1 + 8, kind, layers, count );
                        }
                        count = addToChain( cell + 8, kind, layers, count );
                        if ( c < 7 )
                        {
                            count = addToChain( cell + 1 + 8, kind, layers, count );
                        }
                    }
                }
              
            chainSize = count;
        }


        private static void moveCursorBy( int dCol, int dRow )
        {
            setCursor( cursorRow + dRow, cursorCol + dCol );
        }


        private static void setCursor( int row, int col )
        {
            if ( moving )
            {
                return;
            }
            if ( col < 0 )
            {
                col = 0;
            }
            if ( col > 7 )
            {
                col = 7;
            }
            if ( row < 0 )
            {
                row = 0;
            }
            if ( row > 7 )
            {
                row = 7;
            }
            cursorRow = row;
            cursorCol = col;
            previewChain();
            cursorMoved = false;
        }


        private static boolean isAdjacent( int cellA, int cellB )
        {
            int rowA = cellA / 8;
            int rowB = cellB / 8;
            int colA = cellA % 8;
            int colB = cellB % 8;
            int dRow = rowA - rowB;
            int dCol = colA - colB;
            boolean result = false;
            if ( dRow >= -1 && dRow <= 1 && dCol >= -1 && dCol <= 1 )
            {
                result = true;
            }
            return result;
        }


        private static boolean canMoveTo( int from, int to )
        {
            if ( from == -1 || to == -1 )
            {
                return false;
            }
            if ( ( cells[from].flags & 0x400 ) == 0 && !isAdjacent( from, to ) )
            {
                return false;
            }
            if ( ( ( cells[from].flags & 7 ) & ( cells[to].flags & 7 ) ) != 0 )
            {
                return false;
            }
            return isTileMatch( cells[from].kind, cells[to].kind );
        }


        private static String levelLabel()
        {
            int level = hardMode ? levelCapB / 12 : levelCapA / 12;
            return new StringBuffer().append( level ).toString();
        }


    private static String formatCap() {
        int minutes;
        if (hardMode) {
            int hours = levelCapB / 12;
            minutes = (levelCapB - hours * 12) * 5;
        } else {
            int hours = levelCapA / 12;
            minutes = (levelCapA - hours * 12) * 5;
        }
        if (minutes == 0) {
            return "00";
        }
        if (minutes == 5) {
            return "05";
        }
        return new StringBuffer().append(minutes).toString();
    }


    private static void startMove(int cellIndex) {
        moving = true;
        moveTarget = cellIndex;
        moveSource = selectedCell;
        cells[moveSource].flags |= 0x100;
        cells[moveSource].endTime = gameTime + 400;
        cells[moveSource].duration = 400;
        playGameSound(7);
        hintShowTime = -1;
    }


    private static void playGameSound(int sound) {
        playGameSoundAfter(sound, 0);
    }


    // Plays the sound at once, or schedules it when a delay is given.
    private static void playGameSoundAfter(int sound, int delay) {
        if (gameState == 5) {
            return;
        }
        if (delay == 0) {
            playSound(sound, 1);
            return;
        }
        delayedSoundTime = gameTime + delay;
        delayedSound = sound;
    }


    private static void updateMoveHint() {
        if (gameState != 1) {
            return;
        }
        if (gameTime <= hintDueTime) {
            return;
        }
        if (!isIdle()) {
            return;
        }
        if (findMatch(true)) {
            hintShowTime = gameTime;
            hintDueTime = gameTime + hintDelay;
            playGameSound(6);
            return;
        }
        hintDueTime = gameTime + hintDelay;
        playGameSound(5);
    }


    private static boolean isIdle() {
        boolean blocked = false;
        if (cellsFalling || moving || clearTime > gameTime || clearingCount > 0) {
            blocked = true;
        }
        return !blocked;
    }


    private static boolean handleCellTap() {
        cursorMoved = false;
        if (gameState != 1) {
            return false;
        }
        if (!isIdle()) {
            return false;
        }
        int cell = cursorRow * 8 + cursorCol;
        if (selectedCell == -1) {
            selectedCell = cell;
            selectedRow = cursorRow;
            selectedCol = cursorCol;
            playGameSound(8);
            markJumpTargets(false);
        } else if (selectedCell == cell) {
            selectedCell = -1;
            playGameSound(5);
            markJumpTargets(true);
        } else {
            markJumpTargets(true);
            if (canMoveTo(selectedCell, cell)) {
                startMove(cell);
                nextNoMoveCheck = gameTime + 3000;
            } else {
                playGameSoundAfter(5, 300);
                selectedCell = -1;
            }
        }
        return true;
    }


    // Looks for a pair of matching cells; the result goes to pairFromRow/pairFromCol and pairToRow/pairToCol.
    private static boolean findMatch(boolean searchAll) {
        if (hintShowTime != -1) {
            return true;
        }
        pairFromRow = -1;
        pairFromCol = -1;
        pairToRow = -1;
        pairToCol = -1;
        boolean anchorFound = false;
        int index = -1;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                index++;
                int tile = cells[index].kind;
                int layers = cells[index].flags & 7;
                int matchRow = -1;
                int matchCol = -1;
                if (pairFromRow == -1 && (cells[index].flags & 0x400) != 0) {
                    // a cell flagged 0x400 may pair with any cell on the board
                    boolean found = false;
                    int other = -1;
                    for (int otherRow = 0; otherRow < 8 && !found; otherRow++) {
                        for (int otherCol = 0; otherCol < 8 && !found; otherCol++) {
                            if (++other != index && (layers & (cells[other].flags & 7)) == 0
                                    && isTileMatch(tile, cells[other].kind)) {
                                pairToRow = otherRow;
                                pairToCol = otherCol;
                                found = true;
                            }
                        }
                    }
                    if (found) {
                        pairFromRow = row;
                        pairFromCol = col;
                        anchorFound = true;
                        if (!searchAll) {
                            return true;
                        }
                    }
                } else if (pairFromRow != -1 && !anchorFound) {
                    // with a pair already known, prefer a neighbour whose layers complete the set
                    if (searchAll) {
                        if (col < 7 && (layers & (cells[index + 1].flags & 7)) == 0
                                && (layers | cells[index + 1].flags & 7) == 7
                                && isTileMatch(tile, cells[index + 1].kind)) {
                            matchRow = row;
                            matchCol = col + 1;
                        }
                        if (col < 7 && row < 7 && (layers & (cells[index + 1 + 8].flags & 7)) == 0
                                && (layers | cells[index + 1 + 8].flags & 7) == 7
                                && isTileMatch(tile, cells[index + 1 + 8].kind)) {
                            matchRow = row + 1;
                            matchCol = col + 1;
                        }
                        if (row < 7 && (layers & (cells[index + 8].flags & 7)) == 0
                                && (layers | cells[index + 8].flags & 7) == 7
                                && isTileMatch(tile, cells[index + 8].kind)) {
                            matchRow = row + 1;
                            matchCol = col;
                        }
                        if (col > 0 && row < 7 && (layers & (cells[index + 8 - 1].flags & 7)) == 0
                                && (layers | cells[index + 8 - 1].flags & 7) == 7
                                && isTileMatch(tile, cells[index + 8 - 1].kind)) {
                            matchRow = row + 1;
                            matchCol = col - 1;
                        }
                        if (matchRow != -1 && matchCol != -1) {
                            pairToRow = matchRow;
                            pairToCol = matchCol;
                            pairFromRow = row;
                            pairFromCol = col;
                            return true;
                        }
                    }
                } else {
                    if (col < 7 && (layers & (cells[index + 1].flags & 7)) == 0
                            && isTileMatch(tile, cells[index + 1].kind)) {
                        matchCol = col + 1;
                        matchRow = row;
                    }
                    if (col < 7 && row < 7 && (layers & (cells[index + 1 + 8].flags & 7)) == 0
                            && isTileMatch(tile, cells[index + 1 + 8].kind)) {
                        matchCol = col + 1;
                        matchRow = row + 1;
                    }
                    if (row < 7 && (layers & (cells[index + 8].flags & 7)) == 0
                            && isTileMatch(tile, cells[index + 8].kind)) {
                        matchCol = col;
                        matchRow = row + 1;
                    }
                    if (col > 0 && row < 7 && (layers & (cells[index + 8 - 1].flags & 7)) == 0
                            && isTileMatch(tile, cells[index + 8 - 1].kind)) {
                        matchCol = col - 1;
                        matchRow = row + 1;
                    }
                    if (matchCol != -1 && matchRow != -1) {
                        pairToRow = matchRow;
                        pairToCol = matchCol;
                        pairFromRow = row;
                        pairFromCol = col;
                        anchorFound = false;
                        if (!searchAll) {
                            return true;
                        }
                    }
                }
            }
        }
        boolean matched = false;
        if (pairFromRow != -1 && pairFromCol != -1) {
            matched = true;
        }
        return matched;
    }


    private static void drawComboText() {
        if (comboEndTime != -1 && gameState != 5) {
            graphics.setColor(11259647);
            fontColor = 17801;
            drawString(1024, comboText, toPixelX(comboX), toPixelY(comboY), Graphics.BOTTOM | Graphics.LEFT);
        }
    }


    private static void drawBoard(boolean skipBars) {
        graphics.setColor(6798301);
        graphics.fillRect(0, 0, 176, 208);
        int baseColor = 5541794;
        int shadeColor = 3367056;
        int remaining = 0;
        int fade = 0;
        int split = 76;
        int speed = 1;
        int flash = 0;
        int mode = 0;
        int tint = 16777215;
        if (flashEnd > gameTime) {
            remaining = flashEnd - gameTime;
            fade = remaining;
            if (remaining > flashLength - 256) {
                fade = 256 - (remaining - (flashLength - 256));
            }
            if (fade > 256) {
                fade = 256;
            }
            // tint colour and pulse mode of each flash effect
            if (flashType == 1000) {
                tint = 16737843;
                mode = -1;
            }
            if (flashType == 1001) {
                tint = 65331;
                mode = 1;
            }
            if (flashType == 1002) {
                tint = 3394815;
                mode = -1;
            }
            if (flashType == 1003) {
                tint = 16711935;
                mode = 1;
            }
            if (flashType == 1004) {
                tint = 3407769;
                mode = 0;
                speed = 2;
            }
            if (flashType == 1006) {
                tint = 16724753;
                mode = 0;
                speed = 6;
                flash = 1;
            }
            if (flashType == 1005) {
                tint = 16750848;
                mode = 2;
                flash = 1;
            }
            if (flashType == 1007) {
                tint = 16777215;
                mode = 0;
                remaining = 0;
            }
            if (flashType != 1006) {
                if (flashLength <= 512) {
                    fade >>= 2;
                } else if (flashLength <= 768) {
                    fade /= 3;
                } else if (flashLength <= 1024) {
                    fade >>= 1;
                }
            }
        } else {
            flashEnd = -1;
            flashLength = 0;
            flashType = -1;
        }
        int topColor;
        int bottomColor;
        if (mode != 2) {
            int phase;
            if ((phase = remaining * speed >> 1 & 0x1ff) > 256) {
                phase = 512 - phase;
            }
            if (mode == -1) {
                phase = 256 - phase;
            }
            if (phase > 256) {
                phase = 256;
            }
            if (mode == 0) {
                topColor = blendColor(blendColor(shadeColor, tint, 256 - phase), shadeColor, 256 - fade);
            } else {
                topColor = blendColor(blendColor(shadeColor, tint, phase), shadeColor, 256 - fade);
            }
            bottomColor = blendColor(blendColor(baseColor, tint, 256 - phase), baseColor, 256 - fade);
        } else {
            // colours swap over, then pulse towards the tint
            int swap = fade;
            if (remaining > 256) {
                swap = fade << 1;
            }
            if (swap < 0) {
                swap = 0;
            }
            int swapClamped = swap;
            if (swap > 128) {
                swapClamped = 128;
            }
            int swappedTop = blendColor(shadeColor, baseColor, swapClamped);
            int swappedBottom = blendColor(baseColor, shadeColor, swapClamped);
            topColor = swappedTop;
            bottomColor = swappedBottom;
            if (swap >= 128) {
                split = 0;
                int pulse;
                if ((pulse = remaining / 3 % 512) > 256) {
                    pulse = 512 - pulse;
                }
                int settle;
                if ((settle = 256 - (swap - 128) << 1) < 0) {
                    settle = 0;
                }
                if (settle > 256) {
                    settle = 256;
                }
                int pulsedTop = blendColor(topColor, tint, pulse);
                int pulsedBottom = blendColor(bottomColor, tint, 256 - pulse);
                topColor = blendColor(pulsedTop, swappedTop, settle);
                bottomColor = blendColor(pulsedBottom, swappedBottom, settle);
            }
        }
        if (flash == 1 && flashEnd > gameTime) {
            int glow;
            if ((glow = flashEnd - gameTime - (flashLength - 256)) < 0) {
                glow = 0;
            }
            if (glow > 256) {
                glow = 256;
            }
            int glowSquared = glow * glow >> 8;
            topColor = blendColor(topColor, 16777215, glowSquared);
            bottomColor = blendColor(bottomColor, 16777215, glowSquared);
        }
        if (152 >> 1 + split > 152) {
            split = 76;
        }
        if (152 >> 1 + split < 0) {
            split = -76;
        }
        fillGradient(boardOffsetX + 4, boardOffsetY + 4, 152, 76 + split, topColor, bottomColor, 16);
        fillGradient(boardOffsetX + 4, boardOffsetY + 4 + 76 + split, 152, 152 - (76 + split), bottomColor, topColor, 16);
        int width = barWidth;
        int barX = 88 - (width >> 1);
        drawImageAligned(48, barX, 194, Graphics.TOP | Graphics.LEFT, 0);
        for (int offset = 8; offset < width - 8; offset += 8) {
            drawImageAligned(49, barX + offset, 194, Graphics.TOP | Graphics.LEFT, 0);
        }
        drawImageAligned(50, barX + width, 194, Graphics.TOP | Graphics.RIGHT, 0);
        int y = boardOffsetY + 4;
        for (int row = 0; row < 8; row++) {
            int x = boardOffsetX + 4;
            for (int col = 0; col < 8; col++) {
                drawImageAligned(19, x, y, Graphics.TOP | Graphics.LEFT, 0);
                x += 19;
            }
            y += 19;
        }
        setClipRect(boardOffsetX, boardOffsetY, 160, 160);
        int rightX = boardOffsetX + 4 + 152;
        int bottomY = boardOffsetY + 152 + 4;
        drawImageAligned(21, rightX, boardOffsetY + 4, Graphics.TOP | Graphics.LEFT, 0);
        drawImageAligned(20, boardOffsetX, boardOffsetY + 4, Graphics.TOP | Graphics.LEFT, 0);
        drawImageAligned(23, boardOffsetX + 4, bottomY, Graphics.TOP | Graphics.LEFT, 0);
        drawImageAligned(22, boardOffsetX + 4, boardOffsetY, Graphics.TOP | Graphics.LEFT, 0);
        bottomY += 4;
        drawImageAligned(27, boardOffsetX, bottomY, Graphics.BOTTOM | Graphics.LEFT, 0);
        drawImageAligned(25, boardOffsetX + 8 + 152, boardOffsetY, Graphics.TOP | Graphics.RIGHT, 0);
        drawImageAligned(26, boardOffsetX + 8 + 152, bottomY, Graphics.BOTTOM | Graphics.RIGHT, 0);
        drawImageAligned(24, boardOffsetX, boardOffsetY, Graphics.TOP | Graphics.LEFT, 0);
        setClipRect(0, 0, 176, 208);
        int panelLeft = panelX;
        int panelY = boardBottom;
        drawImageAligned(77, panelLeft, panelY, Graphics.BOTTOM | Graphics.LEFT, 0);
        panelY -= 23;
        for (int segment = 0; segment < 5; segment++) {
            drawImageAligned(78, panelLeft, panelY, Graphics.BOTTOM | Graphics.LEFT, 0);
            panelY -= 23;
        }
        drawImageAligned(79, panelLeft, panelY, Graphics.BOTTOM | Graphics.LEFT, 0);
        drawImageAligned(51, sidePanelX, headerY, Graphics.TOP | Graphics.LEFT, 0);
        if (!skipBars) {
            drawProgressBar();
            drawLevelValue();
            drawScoreValue();
        }
    }


    private static void drawCounters() {
        boolean hintDue = gameTime > hintDueTime;
        if (gameState == 5) {
            hintDue = false;
        }
        if (hintDue) {
            drawImageAligned(83, barInset, 208, Graphics.BOTTOM | Graphics.LEFT, 0);
        }
        drawImageAligned(84, barRight, 208, Graphics.BOTTOM | Graphics.RIGHT, 0);
    }


    private static void fillRoundRect(int x, int y, int width, int height, int arcDiameter) {
        int startAngle = 0;
        int arcAngle = 360;

        graphics.fillArc(x, y, arcDiameter, arcDiameter, startAngle, arcAngle);
        graphics.fillArc(x + width - arcDiameter, y, arcDiameter, arcDiameter, startAngle, arcAngle);
        graphics.fillArc(x + width - arcDiameter, y + height - arcDiameter, arcDiameter, arcDiameter, startAngle, arcAngle);
        graphics.fillArc(x, y + height - arcDiameter, arcDiameter, arcDiameter, startAngle, arcAngle);
        graphics.fillRect(x + arcDiameter / 2, y, width - arcDiameter, arcDiameter);
        graphics.fillRect(x, y + arcDiameter / 2, width, height - arcDiameter);
        graphics.fillRect(x + arcDiameter / 2, y + height - arcDiameter, width - arcDiameter, arcDiameter);
    }


    private static void drawEnemies() {
        if (gameState != 1 && gameState != 5) {
            return;
        }
        for (int enemy = 0; enemy < enemyCount; enemy++) {
            int x = boardOffsetX + 4 + enemyCol[enemy] * 19 + 9;
            int y = boardOffsetY + 4 + enemyRow[enemy] * 19 + 9;
            int sprite = 72 + enemyCharge[enemy];
            drawImageAligned(sprite, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
        }
    }


    private static void drawTimer() {
        if (gameState != 1 && gameState != 5) {
            return;
        }
        int remaining = nextEnemyCheck - gameTime;
        if (remaining < 0) {
            remaining = 0;
        }
        int seconds = (remaining - 1) / 1000 + 1;
        int x = boardOffsetX + 4 + 95;
        drawNumber(seconds, x, labelY, 0, Graphics.HCENTER | Graphics.VCENTER, 62);
    }


    private static void drawProgressBar() {
        int x = panelX;
        int y = boardBottom;
        setClipRect(0, y - progressHeight, 176, progressHeight);
        drawImageAligned(80, x, y, Graphics.BOTTOM | Graphics.LEFT, 0);
        y -= 23;
        for (int segment = 0; segment < 5; segment++) {
            drawImageAligned(81, x, y, Graphics.BOTTOM | Graphics.LEFT, 0);
            y -= 23;
        }
        drawImageAligned(82, x, y, Graphics.BOTTOM | Graphics.LEFT, 0);
        setClipRect(0, 0, 176, 208);
    }


    private static void drawScoreValue() {
        drawNumber(displayScore, 88, 202, 1, Graphics.HCENTER | Graphics.VCENTER, 52);
    }


    private static void drawLevelValue() {
        drawNumber(gameLevel, sidePanelMidX, labelY, 1, Graphics.HCENTER | Graphics.VCENTER, 52);
    }


    private static void drawCursor() {
        int x = boardOffsetX + 4 + cursorCol * 19 + 9;
        int y = boardOffsetY + 4 + cursorRow * 19 + 9;
        if (cursorRow == 7 && y + 11 > 208) {
            y--;
        }
        // the cursor blinks once cursorMoved is set
        if (!cursorMoved || cursorMoved && gameTime % 600 < 300) {
            drawImageAligned(cursorImage, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
        }
        if (selectedCell != -1) {
            drawImageAligned(30, boardOffsetX + 4 + selectedCol * 19 + 9, boardOffsetY + 4 + selectedRow * 19 + 9, Graphics.HCENTER | Graphics.VCENTER, 0);
        }
    }


    private static void drawIcon(int spriteId, int x, int y) {
        drawImageAligned(spriteId, x, y, Graphics.TOP | Graphics.LEFT, 0);
    }


    private static void drawCell(int cellIndex, int x, int y, int alpha) {
        if (alpha < 50) {
            return;
        }
        if ((cells[cellIndex].flags & 0x400) != 0) {
            int phase;
            if ((phase = 1000 - (bounceTime - gameTime)) > 500) {
                phase = 1000 - phase;
            }
            y += bounceDir * 9 * phase / 1000;
        }
        if ((cells[cellIndex].flags & 4) != 0) {
            int sprite = layerImages[3] + cells[cellIndex].kind;
            drawIcon(sprite, x, y);
        }
        if ((cells[cellIndex].flags & 2) != 0) {
            int sprite = layerImages[1] + cells[cellIndex].kind;
            drawIcon(sprite, x, y);
        }
        if ((cells[cellIndex].flags & 1) != 0) {
            int sprite = layerImages[0] + cells[cellIndex].kind;
            drawIcon(sprite, x, y);
        }
        if ((cells[cellIndex].flags & 0x10) != 0 && clearingCount == 0 && gameTime > cells[cellIndex].endTime) {
            drawImageAligned(31, x + 9, y + 9, Graphics.HCENTER | Graphics.VCENTER, 0);
        }
    }


    private static void drawMarks() {
        if (gameState != 1 && gameState != 5) {
            return;
        }
        for (int item = 0; item < markedCount; item++) {
            int x = boardOffsetX + 4 + markedCol[item] * 19 + 9;
            int y = boardOffsetY + 4 + markedRow[item] * 19 + 9;
            drawImageAligned(markImage, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
        }
    }


    private static void drawJumpTargets() {
        if (!jumpTargetsShown) {
            return;
        }
        int y = boardOffsetY + 4;
        int index = 0;
        for (int row = 0; row < 8; row++) {
            int x = boardOffsetX + 4;
            for (int col = 0; col < 8; col++) {
                if ((cells[index].flags & 0x1000) != 0) {
                    drawImageAligned(34, x + 9, y + 9, Graphics.HCENTER | Graphics.VCENTER, 0);
                }
                index++;
                x += 19;
            }
            y += 19;
        }
    }


    // Draws an arrow between the hinted neighbours, or rings around the hinted cell.
    private static void drawMoveHint() {
        if (hintShowTime != -1 && gameTime >= hintShowTime && pairFromCol != -1 && pairFromRow != -1) {
            int rowDist = absValue(pairToRow - pairFromRow);
            int colDist = absValue(pairToCol - pairFromCol);
            boolean adjacent = false;
            if (rowDist <= 1 && colDist <= 1) {
                adjacent = true;
            }
            if (pairToRow != -1 && pairToCol != -1 && adjacent) {
                int fromX = boardOffsetX + 4 + pairFromCol * 19 + 9;
                int fromY = boardOffsetY + 4 + pairFromRow * 19 + 9;
                int toX = boardOffsetX + 4 + pairToCol * 19 + 9;
                int toY = boardOffsetY + 4 + pairToRow * 19 + 9;
                int midX = (fromX + toX) / 2;
                int midY = (fromY + toY) / 2;
                if (pairToRow > pairFromRow) {
                    if (pairToCol > pairFromCol) {
                        drawImageAligned(45, midX, midY, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                    if (pairToCol == pairFromCol) {
                        drawImageAligned(47, midX, midY, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                    if (pairToCol < pairFromCol) {
                        drawImageAligned(42, midX, midY, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                } else if (pairToRow < pairFromRow) {
                    if (pairToCol > pairFromCol) {
                        drawImageAligned(44, midX, midY, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                    if (pairToCol == pairFromCol) {
                        drawImageAligned(46, midX, midY, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                    if (pairToCol < pairFromCol) {
                        drawImageAligned(41, midX, midY, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                } else {
                    if (pairToCol > pairFromCol) {
                        drawImageAligned(43, midX, midY, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                    if (pairToCol < pairFromCol) {
                        drawImageAligned(40, midX, midY, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                }
                return;
            }
            setClipRect(boardOffsetX + 4 - 1, boardOffsetY + 4 - 1, 153, 153);
            int cycle = (gameTime - hintShowTime) % 3000;
            for (int ring = 0; ring < 3; ring++) {
                int progress = 100 * cycle / 3000;
                int radius = 15 * ((progress + ring * 33) % 100) / 100;
                int centerX = boardOffsetX + 4 + pairFromCol * 19 + 9;
                int centerY = boardOffsetY + 4 + pairFromRow * 19 + 9;
                graphics.setColor(11909821);
                graphics.drawArc(centerX - radius, centerY - radius, radius * 2, radius * 2, 0, 360);
            }
            setClipRect(0, 0, 176, 208);
        }
    }


    // Draws the countdown indicator over cells that carry a running timer (flag 0x40).
    // With mainBoard false, the 16 tutorial cells starting at index 64 are used instead.
    private static void drawCellTimers(boolean mainBoard) {
        int cell = 0;
        int y = boardOffsetY + 4;
        boolean done = false;
        if (mainBoard && clearingCount == 0) {
            return;
        }
        if (!mainBoard) {
            cell += 64;
        }
        for (int row = 0; !done && row < 8; row++) {
            int x = boardOffsetX + 4;
            for (int col = 0; !done && col < 8; col++) {
                if (!mainBoard) {
                    int slot = cell - 64;
                    if (slot >= tutorialX.length) {
                        done = true;
                        continue;
                    }
                    x = tutorialX[slot];
                    y = tutorialY[slot];
                }
                int remaining;
                if ((cells[cell].flags & 0x40) != 0 && (remaining = cells[cell].endTime - gameTime) < cells[cell].duration && remaining > 0) {
                    drawImageAligned(38 + (2 - remaining * 2 / cells[cell].duration - 1), x + 9, y + 9, Graphics.HCENTER | Graphics.VCENTER, 0);
                }
                x += 19;
                cell++;
            }
            y += 19;
        }
    }


    // Draws all visible cells, applying slide, fade and shake offsets.
    private static void drawCells(boolean mainBoard) {
        int y = boardOffsetY + 4;
        int cell = 0;
        setClipRect(boardOffsetX + 4 - 1, boardOffsetY + 4 - 1, 153, 153);
        int shake = 0;
        if (shakeEnd != -1 && gameTime > shakeStart) {
            int progress;
            shake = (progress = 255 * (gameTime - shakeStart) / (shakeEnd - shakeStart)) <= 128 ? progress * 9 / 128 : (255 - progress) * 9 / 128;
        }
        if (!mainBoard) {
            cell += 64;
        }
        boolean done = false;
        for (int row = 0; !done && row < 8; row++) {
            int x = boardOffsetX + 4;
            for (int col = 0; !done && col < 8; col++) {
                if (!mainBoard) {
                    int slot = cell - 64;
                    if (slot >= tutorialX.length) {
                        done = true;
                        continue;
                    }
                    x = tutorialX[slot];
                    y = tutorialY[slot];
                }
                if ((cells[cell].flags & 0x80) == 0 && (cells[cell].flags & 0x200) == 0) {
                    int offsetX = 0;
                    int offsetY = 0;
                    int duration = cells[cell].duration;
                    int alpha = 100;
                    if ((cells[cell].flags & 0x2000) != 0) {
                        offsetX = cells[cell].x - x;
                        offsetY = cells[cell].y - y;
                    }
                    if ((cells[cell].flags & 8) != 0 && gameTime <= cells[cell].endTime) {
                        offsetX = (cells[cell].x - x) * (cells[cell].endTime - gameTime) / duration;
                        offsetY = (cells[cell].y - y) * (cells[cell].endTime - gameTime) / duration;
                    }
                    if ((cells[cell].flags & 0x100) != 0) {
                        offsetX = (cells[moveTarget].x - cells[cell].x) * (duration - (cells[cell].endTime - gameTime)) / duration;
                        offsetY = (cells[moveTarget].y - cells[cell].y) * (duration - (cells[cell].endTime - gameTime)) / duration;
                    }
                    if ((cells[cell].flags & 0x20) != 0) {
                        int elapsed;
                        if ((elapsed = cells[cell].duration - (cells[cell].endTime - gameTime)) < 200) {
                            alpha = 0;
                        } else {
                            elapsed -= 200;
                            alpha = 100 * elapsed / 200;
                        }
                    }
                    if ((cells[cell].flags & 0x800) != 0) {
                        int elapsed;
                        if ((elapsed = cells[cell].duration - (cells[cell].endTime - gameTime)) < 1000) {
                            alpha = 100;
                        } else {
                            elapsed -= 1000;
                            alpha = 100 - 100 * elapsed / 1000;
                        }
                    }
                    // Neighbours of the shaken cell are pushed away from it.
                    if (shake > 0 && offsetX == 0 && offsetY == 0 && row >= shakeRow - 1 && row <= shakeRow + 1 && col >= shakeCol - 1 && col <= shakeCol + 1) {
                        if (col == shakeCol - 1) {
                            offsetX -= shake;
                        }
                        if (col == shakeCol + 1) {
                            offsetX += shake;
                        }
                        if (row == shakeRow - 1) {
                            offsetY -= shake;
                        }
                        if (row == shakeRow + 1) {
                            offsetY += shake;
                        }
                    }
                    drawCell(cell, x + offsetX, y + offsetY, alpha);
                    x += 19;
                    cell++;
                } else {
                    x += 19;
                    cell++;
                }
            }
            y += 19;
        }
        setClipRect(0, 0, 176, 208);
    }


    private static void resetPanel() {
        panelId = -1;
        largePanel = false;
        panelStep = 0;
        tutorialStartTime = -1;
        panelFont = 1;
        panelTarget = -1;
        panelPhase = 0;
    }


    private static int getPanelHeight() {
        if (largePanel) {
            return 160;
        }
        return 80;
    }


    private static int getPanelWidth() {
        return 160;
    }


    // Shows the message panel with the given id centred on the board for the given time.
    private static void showPanel(int panel, int duration) {
        panelId = panel;
        panelTarget = -1;
        panelStep = 0;
        tutorialStartTime = -1;
        largePanel = false;
        panelPhase = 0;
        if (panel >= 6) {
            largePanel = true;
            tutorialStartTime = gameTime + 1500;
        }
        panelColor = 2144233;
        String text;
        switch (panel) {
            case 0:
                panelColor = 13375004;
                text = stringTable[58];
                break;
            case 1:
                panelColor = 2144233;
                text = replaceToken(stringTable[57], new StringBuffer().append(panelLevel).toString(), 1);
                break;
            case 2:
                panelColor = 2144233;
                text = stringTable[61];
                break;
            case 3:
                panelColor = 13375004;
                if (bonusUsedD) {
                    text = stringTable[60];
                    break;
                }
                text = stringTable[59];
                break;
            case 4:
                panelColor = 2144233;
                text = stringTable[62];
                break;
            case 5:
                {
                    panelColor = 2144233;
                    text = replaceToken(replaceToken(stringTable[63], levelLabel(), 1), formatCap(), 2);
                    break;
                }
            case 6:
                text = stringTable[64];
                panelFont = 0;
                break;
            case 7:
                text = stringTable[65];
                panelFont = 0;
                break;
            case 8:
                text = stringTable[66];
                panelFont = 0;
                break;
            case 9:
                text = stringTable[67];
                panelFont = 0;
                break;
            case 10:
                text = stringTable[68];
                panelFont = 0;
                break;
            case 11:
                text = stringTable[69];
                panelFont = 0;
                break;
            case 12:
                text = stringTable[70];
                panelFont = 0;
                break;
            case 13:
                text = stringTable[71];
                panelFont = 0;
                break;
            default:
                {
                    panelId = -1;
                    return;
                }
        }
        int centerX = boardOffsetX + 80 + 9;
        int centerY = boardOffsetY + 80 + 9;
        int panelHeight = getPanelHeight();
        int panelWidth = getPanelWidth();
        drawWrappedText(panelFont, text, centerX - (panelWidth >> 1), centerY - (panelHeight >> 1), panelWidth, panelHeight, 4, 4, 15, true);
        panelEndTime = gameTime + duration;
    }


    // Places 16 tutorial cells around position pos and assigns their pieces.
    private static void layoutTutorialGrid(int first, int pos) {
        cells[first].x = tutorialX[pos] + 19;
        cells[first].y = tutorialY[pos];
        tutorialX[pos + 1] = tutorialX[pos];
        tutorialY[pos + 1] = tutorialY[pos];
        tutorialX[pos + 2] = tutorialX[pos] - 19;
        tutorialY[pos + 2] = tutorialY[pos];
        tutorialX[pos + 3] = tutorialX[pos] - 19;
        tutorialY[pos + 3] = tutorialY[pos] - 19;
        tutorialX[pos + 4] = tutorialX[pos];
        tutorialY[pos + 4] = tutorialY[pos] - 19;
        tutorialX[pos + 5] = tutorialX[pos] + 19;
        tutorialY[pos + 5] = tutorialY[pos] - 19;
        tutorialX[pos + 6] = tutorialX[pos] - 19;
        tutorialY[pos + 6] = tutorialY[pos] + 19;
        tutorialX[pos + 7] = tutorialX[pos];
        tutorialY[pos + 7] = tutorialY[pos] + 19;
        tutorialX[pos + 8] = tutorialX[pos] + 19;
        tutorialY[pos + 8] = tutorialY[pos] + 19;
        tutorialX[pos + 9] = tutorialX[pos] - 19 - 19;
        tutorialY[pos + 9] = tutorialY[pos] + 19;
        tutorialX[pos + 10] = tutorialX[pos] - 19 - 19;
        tutorialY[pos + 10] = tutorialY[pos];
        tutorialX[pos + 11] = tutorialX[pos] - 19 - 19;
        tutorialY[pos + 11] = tutorialY[pos] - 19;
        tutorialX[pos + 12] = tutorialX[pos] - 19 - 19;
        tutorialY[pos + 12] = tutorialY[pos] - 19 - 19;
        tutorialX[pos + 13] = tutorialX[pos] - 19;
        tutorialY[pos + 13] = tutorialY[pos] - 19 - 19;
        tutorialX[pos + 14] = tutorialX[pos];
        tutorialY[pos + 14] = tutorialY[pos] - 19 - 19;
        tutorialX[pos + 15] = tutorialX[pos] + 19;
        tutorialY[pos + 15] = tutorialY[pos] - 19 - 19;
        cells[first].flags |= 4;
        cells[first + 1].flags |= 3;
        cells[first + 2].flags |= 4;
        cells[first + 3].flags |= 1;
        cells[first + 4].flags |= 6;
        cells[first + 5].flags |= 2;
        cells[first + 6].flags |= 1;
        cells[first + 7].flags |= 4;
        cells[first + 8].flags |= 5;
        cells[first + 9].flags |= 2;
        cells[first + 10].flags |= 3;
        cells[first + 11].flags |= 4;
        cells[first + 12].flags |= 2;
        cells[first + 13].flags |= 1;
        cells[first + 14].flags |= 2;
        cells[first + 15].flags |= 4;
    }


    // Resets the tutorial cells (64..79) and arranges them for the given tutorial page.
    private static void setupTutorial(int page) {
        for (int i = 0; i < tutorialX.length; i++) {
            int cell = i + 64;
            cells[cell].flags &= ~0x3ff8;
            cells[cell].flags &= ~7;
            cells[cell].kind = 0;
            cells[cell].x = 0;
            cells[cell].y = 0;
            cells[cell].endTime = -1;
        }
        int usedTiles = 0;
        switch (page) {
            case 6:
                tutorialX[0] = 76 + (boardOffsetX + 4);
                tutorialY[0] = 76 + (boardOffsetY + 4);
                cells[64].x = tutorialX[0];
                cells[64].y = tutorialY[0] - 19;
                cells[64].flags |= 0x2000;
                tutorialX[1] = tutorialX[0];
                tutorialY[1] = tutorialY[0];
                tutorialX[2] = tutorialX[0] - 19;
                tutorialY[2] = tutorialY[0];
                cells[64].flags |= 2;
                cells[65].flags |= 1;
                cells[66].flags |= 4;
                usedTiles = 3;
                break;
            case 7:
                tutorialX[0] = 76 + (boardOffsetX + 4) + 19;
                tutorialY[0] = 76 + (boardOffsetY + 4);
                cells[64].x = tutorialX[0];
                cells[64].y = tutorialY[0];
                cells[64].flags |= 0x400;
                tutorialX[1] = tutorialX[0] - 19;
                tutorialY[1] = tutorialY[0];
                tutorialX[2] = tutorialX[0] - 38;
                tutorialY[2] = tutorialY[0];
                tutorialX[3] = tutorialX[0] - 57;
                tutorialY[3] = tutorialY[0];
                cells[64].flags |= 3;
                cells[65].flags |= 2;
                cells[66].flags |= 4;
                cells[67].flags |= 1;
                usedTiles = 4;
                break;
            case 8:
                tutorialX[0] = 76 + (boardOffsetX + 4) - 19;
                tutorialY[0] = 76 + (boardOffsetY + 4);
                tutorialX[1] = tutorialX[0];
                tutorialY[1] = tutorialY[0];
                cells[64].x = tutorialX[0] + 19;
                cells[64].y = tutorialY[0];
                cells[64].flags |= 0x2000;
                cells[64].flags |= 5;
                cells[65].flags |= 2;
                cells[64].kind = 6;
                usedTiles = 2;
                break;
            case 9:
                tutorialX[0] = 76 + (boardOffsetX + 4);
                tutorialY[0] = 76 + (boardOffsetY + 4);
                cells[64].flags |= 0x2000;
                layoutTutorialGrid(64, 0);
                usedTiles = 9;
                break;
            case 10:
                tutorialX[0] = 76 + (boardOffsetX + 4);
                tutorialY[0] = 76 + (boardOffsetY + 4);
                cells[64].flags |= 0x2000;
                layoutTutorialGrid(64, 0);
                cells[64].kind = 4;
                cells[65].kind = 4;
                usedTiles = 9;
                break;
            case 11:
                tutorialX[0] = 76 + (boardOffsetX + 4);
                tutorialY[0] = 76 + (boardOffsetY + 4);
                cells[64].flags |= 0x2000;
                layoutTutorialGrid(64, 0);
                cells[64].kind = 5;
                cells[65].kind = 5;
                usedTiles = 9;
                break;
            case 12:
                tutorialX[0] = 76 + (boardOffsetX + 4);
                tutorialY[0] = 76 + (boardOffsetY + 4);
                layoutTutorialGrid(64, 0);
                cells[64].flags |= 4;
                tutorialX[1] += 19;
                usedTiles = 9;
                break;
            case 13:
                tutorialX[0] = 76 + (boardOffsetX + 4);
                tutorialY[0] = 76 + (boardOffsetY + 4);
                cells[64].flags |= 0x10;
                cells[64].flags |= 0x2000;
                cells[64].endTime = gameTime;
                cells[64].duration = 0;
                layoutTutorialGrid(64, 0);
                usedTiles = 9;
                for (int i = 0; i < 9; i++) {
                    cells[64 + i].flags &= ~7;
                }
                cells[64].flags |= 3;
                cells[65].flags |= 4;
                cells[66].flags |= 4;
                cells[67].flags |= 4;
                cells[68].flags |= 1;
                cells[69].flags |= 2;
                cells[70].flags |= 1;
                cells[71].flags |= 1;
                cells[72].flags |= 1;
                cells[73].flags |= 2;
                cells[74].flags |= 1;
                cells[75].flags |= 2;
                cells[76].flags |= 1;
                cells[77].flags |= 2;
                cells[78].flags |= 2;
                cells[79].flags |= 1;
                break;
            default:
                break;
        }
        // Hide the tutorial cells that this page does not use.
        for (int i = usedTiles; i < tutorialX.length; i++) {
            cells[64 + i].flags |= 0x80;
        }
    }


    // Starts the animation of the tutorial cells for the given tutorial page.
    private static void startTutorialAnimation(int page) {
        switch (page) {
            case 6:
                cells[64].flags |= 8;
                cells[64].flags &= ~0x2000;
                cells[64].endTime = gameTime + 1200;
                cells[64].duration = 1200;
                return;
            case 7:
                cells[64].flags |= 0x400;
                cells[64].endTime = gameTime + 600;
                cells[64].duration = 600;
                return;
            case 8:
                cells[64].flags |= 8;
                cells[64].flags &= ~0x2000;
                cells[64].endTime = gameTime + 1200;
                cells[64].duration = 1200;
                return;
            case 9:
                cells[64].flags |= 8;
                cells[64].flags &= ~0x2000;
                cells[64].endTime = gameTime + 1200;
                cells[64].duration = 1200;
                return;
            case 10:
                cells[64].flags |= 8;
                cells[64].flags &= ~0x2000;
                cells[64].endTime = gameTime + 1200;
                cells[64].duration = 1200;
                return;
            case 11:
                cells[64].flags |= 8;
                cells[64].flags &= ~0x2000;
                cells[64].endTime = gameTime + 1200;
                cells[64].duration = 1200;
                return;
            case 12:
                cells[64].endTime = gameTime + 350;
                cells[64].duration = 350;
                return;
            case 13:
                cells[65].flags |= 0x10;
                cells[65].endTime = gameTime + 1200;
                cells[65].duration = 1200;
                cells[66].flags |= 0x10;
                cells[66].endTime = gameTime + 2400;
                cells[66].duration = 2400;
                cells[67].flags |= 0x10;
                cells[67].endTime = gameTime + 3600;
                cells[67].duration = 3600;
                break;
            default:
                break;
        }
    }

    // Game start: loads the game's images and sounds, sets up the board and drops in the first level.
    private static void startRound() {
        loadImageGroup(3);
        loadSoundGroup(1);
        gameTime = playTime;
        delayedSoundTime = 0;
        allocateArrays();
        resetState();
        resetLevel();
    }


    private static void setGameState(int state) {
        gameState = state;
        if (state == 1) {
            hintDueTime = gameTime + hintDelay;
        }
        if (state == 2 || state == 3) {
            fadeOutCells();
            showPanel(state == 3 ? 2 : 0, 2000);
        }
    }


    // One game frame: advances the game clock and the board; false once the game is over.
    private static boolean updateGame() {
        gameStep = playTime - gameTime;
        gameTime = playTime;
        repaintNeeded = true;
        if (gameState == 0) {
            return false;
        }
        if (delayedSoundTime != 0 && gameTime >= delayedSoundTime) {
            delayedSoundTime = 0;
            playSound(delayedSound, 1);
        }
        updateFrame();
        updateMoveHint();
        if (panelId != -1) {
            if (tutorialStartTime != -1 && gameTime >= tutorialStartTime) {
                tutorialStartTime = -1;
                startTutorialAnimation(panelId);
            }
            if (gameTime >= panelEndTime) {
                panelId = -1;
            }
        }
        if (gameState == 4 && !cellsFalling) {
            // normal levels 1..8 each open with the tutorial page of what they bring in
            if (!hardMode && gameLevel <= 8) {
                setupTutorial(gameLevel + 5);
                showPanel(gameLevel + 5, 8000);
                setGameState(5);
            } else {
                panelLevel = gameLevel;
                showPanel(1, 1500);
                setGameState(1);
            }
        }
        if (panelId == -1) {
            if (gameState == 5) {
                setGameState(1);
            }
            if (gameState == 3) {
                gameLevel++;
                resetLevel();
            }
            if (gameState == 2) {
                recordScore(hardMode ? 1 : 0, gameScore);
                return false;
            }
        }
        return true;
    }


    private static void paintGame() {
        drawBoard(false);
        drawCells(true);
        drawCellTimers(true);
        drawJumpTargets();
        drawMarks();
        drawEnemies();
        if (hardMode) {
            drawTimer();
        }
        drawMoveHint();
        drawCursor();
        drawCounters();
        drawComboText();
        if (panelId != -1) {
            graphics.setColor(panelColor);
            fillRoundRect(textBoxX, textBoxY, textBoxWidth, textBoxHeight, 10);
            if (largePanel) {
                drawCells(false);
                drawCellTimers(false);
            }
            graphics.setColor(16777215);
            fontColor = 3355435;
            drawLines(textFont, textX, textY, textScroll);
        }
    }


    // In-game key press: the right soft key pauses, any other key first closes an open message panel;
    // then the arrows move the cursor and select picks or moves a piece.
    private static void handleGameKey(int key) {
        if (containsValue(key, 43)) {
            returnToMenu();
            return;
        }
        if (panelId != -1) {
            panelId = -1;
            return;
        }
        if (containsValue(key, 131072)) {
            moveCursorBy(0, -1);
        }
        if (containsValue(key, 131074)) {
            moveCursorBy(0, 1);
        }
        if (containsValue(key, 131087)) {
            moveCursorBy(-1, 0);
        }
        if (containsValue(key, 131085)) {
            moveCursorBy(1, 0);
        }
        if (containsValue(key, 262148)) {
            handleCellTap();
        }
    }


    // Enemies stand still while a message panel is open or the board is not in play.
    private static boolean boardFrozen() {
        return gameState != 1 || panelId != -1;
    }


    private static boolean hasSelection() {
        return selectedCell != -1;
    }


    // The combo text position is kept in 1/1024 pixels so that it can rise by fractions of a pixel.
    private static int toSubpixelX(int x) {
        return x << 10;
    }


    private static int toSubpixelY(int y) {
        return y << 10;
    }


    private static int toPixelX(int x) {
        return x >> 10;
    }


    private static int toPixelY(int y) {
        return y >> 10;
    }


    // Start-level screen (menu 9): the choice starts at the best level reached in the chosen mode.
    private static int bestLevel() {
        return hardMode ? bestHardLevel : bestNormalLevel;
    }


    private static void initLevelChoice() {
        chosenLevel = bestLevel();
        levelConfirmed = false;
    }


    private static void levelChoiceKey(int key) {
        int best = bestLevel();
        if (containsValue(key, 43)) {
            activateItem(12, 1);
            return;
        }
        if (containsValue(key, 131072) || containsValue(key, 131085)) {
            chosenLevel++;
        }
        if (containsValue(key, 131074) || containsValue(key, 131087)) {
            chosenLevel--;
        }
        if (chosenLevel > best) {
            chosenLevel = best;
        }
        if (chosenLevel < 1) {
            chosenLevel = 1;
        }
        levelConfirmed = containsValue(key, 262148);
    }


    // Select starts the game at the chosen level when the key is let go.
    private static void levelChoiceRelease() {
        if (levelConfirmed) {
            levelConfirmed = false;
            startGameAt(chosenLevel, 0);
        }
    }


    private static void drawLevelChoice() {
        int best = bestLevel();
        String text = stringTable[43] + " " + chosenLevel;
        fontColor = 8105727;
        graphics.setColor(16777215);
        drawString(1024, text, 88, 96, Graphics.TOP | Graphics.HCENTER);
        drawSideArrows(chosenLevel > 1, chosenLevel < best, textWidth(1024, text) + 4, 96);
        drawSoftKeys(4, 5);
    }


    // Menu item 0: continue a normal game from the best level reached.
    private static void continueGame() {
        hardMode = false;
        startGameAt(bestNormalLevel, 0);
    }


    // Menu item 11: restart the current level.
    private static void restartLevel() {
        resetPanel();
        resetLevel();
    }


    // Menu item 16: leave the game for the main menu (state 0 ends it at the next frame).
    private static void quitGame() {
        setGameState(0);
    }
}
