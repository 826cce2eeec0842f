import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameMenuCanvas extends GameCanvas implements Runnable {
	// CRC-32 lookup table
	public static int[] palette;
	public static int crc;
	public static int cursorX2;
	public static int cursorY2;
	public static boolean hasAlpha;
	public static final byte[] ihdrType = "IHDR".getBytes();
	public static final byte[] plteType = "PLTE".getBytes();
	public static final byte[] trnsType = "tRNS".getBytes();
	public static final byte[] endChunkName = "IEND".getBytes();
	public static final byte[] idatChunkType = "IDAT".getBytes();
	public static short[][] levelMap;
	public static boolean palettesLoaded = false;
	public static byte[] pngBuffer = new byte[4096];
	public static byte[] dataBuffer = new byte[22756];
	public static int colorType;
	public static boolean soundEnabled;
	public static int fontHeight;
	public static int baseHeight;
	public static Image[] images = new Image[99];
	public static boolean[] enabledItems;
	public static VolumeControl volumeControl;
	public static Player[] players;
	public static PlayerListener noopListener = new PlayerListener() {
		public final void playerUpdate(Player player, String eventName, Object eventData) {
		}
	};
	public static int currentMusicIndex;
	public static Sound[] sounds;
	public static int currentSfxIndex;
	public static boolean paused = false;
	public static Font fontLarge = Font.getFont(64, 1, 8);
	public static Font bodyFont = Font.getFont(64, 1, 0);
	public static Font fontSmall = Font.getFont(64, 1, 16);
	public static Font fontPlain = Font.getFont(0, 0, 8);
	public static int backColor;
	public static int keyStatePrev = -1;
	public static int keyStateCur = -1;
	public static Graphics graphics = null;
	public static int viewX = 0;
	public static int mode = 0;
	public static int screenWidth = 176;
	public static int screenHeight = 208;
	public static int frameCount;
	public static int frameTime;
	public static int lastTime;
	public static int cursor;
	public static boolean dirty;
	public static int tickCount;
	public static boolean isGameOver;
	public static int pressedKey;
	public static int releasedKey;
	public static int pointerX;
	public static int pointerY;
	public static int pointerState;
	public static int[] buttonCodes = new int[4];
	public static byte[] dataTable;
	public static byte[] soundTypes;
	public static short[] resourceIndex;
	public static int[] resourceOffsets;
	public static boolean gameOver;
	public static boolean isFirstFrame;
	public static byte defaultVolume;
	public static boolean isLoading;
	public static int streamOffset;
	public static DataInputStream resourceStream;
	public static byte[] levelData;
	public static int pendingAction = -1;
	public static String[] labels = new String[74];
	public static int[] itemCounts = new int[20];
	public static boolean[] flags = new boolean[110];
	public static boolean[] achieved = new boolean[20];
	public static int focusIndex = 0;
	public static boolean needsUpdate;
	public static Graphics graphics2;
	public static boolean isActive = false;
	public static boolean threadReady;
	public static ByteArrayOutputStream recordBytes;
	public static DataOutputStream recordWriter;
	public static ByteArrayInputStream loadBuffer;
	public static DataInputStream dataStream;
	public static boolean canSave;
	public static boolean isHelpOpen;
	public static boolean isSettingsOpen;
	public static boolean isDialogOpen;
	public static boolean isTutorial;
	public static boolean isAutoSave;
	public static MainMidlet sessionData;
	public static Thread gameThread;
	public static GameMenuCanvas instance;
	public static int boardSize;
	public static Object syncLock = new Object();
	public static boolean drawingList;
	public static boolean isHintShown;
	public static boolean isBossDefeated;
	public static boolean hasIntro;
	public static boolean canDismiss;
	public static boolean isKeyFire;
	public static int selectedRoot;
	public static String statusText;
	public static int[] levelStates = new int[5];
	public static int[] enemyStats = new int[5];
	public static int[] itemSlots = new int[8];
	public static int currentLevel;
	public static int lastX;
	public static int attackPower;
	public static int defense;
	public static int gold;
	public static int ballX;
	public static int ballY;
	public static int enemyCount;
	public static int bulletCount;
	public static int hitCount;
	public static int comboCount;
	public static int currentStore;
	public static int[] scoreTable;
	public static String[] dialogLines;
	public static int dialogIndex;
	public static int extraValue;
	public static int boardY;
	public static int maxMenuIndex;
	public static int[] lineStyles = new int[150];
	public static String[] lineLeft = new String[150];
	public static String[] labels2 = new String[150];
	public static boolean isTextScrolling;
	public static int animFrame;
	public static int animSpeed;
	public static int textWidth;
	public static int dropOffset;
	public static int rowOffset;
	public static int columnOffset;
	public static int maxLineWidth;
	public static int boardCols;
	public static int drawFlag;
	public static int lineHeight;
	public static int velocityX;
	public static int velocityY;
	public static int hitbox;
	public static String playerName;
	public static String inputText;
	public static int maxInputLength;
	public static boolean inputMode;
	public static int inputLimit;
	public static int itemQuantity;
	public static int equippedSlot;
	public static int bagSize;
	public static byte[] compressedBuf;
	public static byte[] charTable;
	public static boolean inputDone;
	public static boolean inputInit;
	public static int battleRound;
	public static int introStep;
	public static int actionPoints;
	public static int animPhase;
	public static boolean introVisible;
	public static int comboHits;
	public static int damageDealt;
	public static boolean isCritical;
	public static int menuIndex;
	public static String errorMessage;
	public static boolean inputEnabled;
	public static int cursorIndex;
	public static int[] ballsX;
	public static int[] ballsY;
	public static int[] ballFrames;
	public static int[] ballDirs;
	public static int[] ballTimers;
	public static int mapWidth;
	public static int confirmStep;
	public static int cameraOffsetX;
	public static int cameraOffsetY;
	public static int cursorX;
	public static int cursorY;
	public static boolean isDragging;
	public static int dragStartX;
	public static int dragStartY;
	public static int[] effectX0;
	public static int[] effectY0;
	public static int[] effectX1;
	public static int[] effectY1;
	public static int[] effectExpire;
	public static int[] effectType;
	public static Random randomGen;
	public static int[] particleX;
	public static int[] spriteBases;
	public static int[] cellFlags;
	public static AnimFrame[] cells;
	public static int cellCount;
	public static boolean hintShown;
	public static boolean bonusAwarded;
	public static boolean alarmOn;
	public static int[] bulletX;
	public static int[] bulletY;
	public static int bulletSpeed;
	public static int[] enemyRow;
	public static int[] enemyCol;
	public static int[] enemyHp;
	public static int enemyMaxHp;
	public static int enemySpeed;
	public static int[] itemX;
	public static int[] itemY;
	public static int aiDelay;
	public static int aiStep;
	public static int nextPulseTime;
	public static int barLevel;
	public static int panelX;
	public static int dayCount;
	public static int displayScore;
	public static int seasonIndex;
	public static int moonPhase;
	public static int tideLevel;
	public static int clickedIndex;
	public static int lightLevel;
	public static int highlightIndex;
	public static int hoverTime;
	public static int fadeEnd;
	public static int brightness;
	public static int contrast;
	public static int difficulty;
	public static int speedFactor;
	public static int gravity;
	public static int altRow;
	public static int altCol;
	public static int fadeTarget;
	public static int pendingCell;
	public static int labelX;
	public static int labelY;
	public static int buttonX;
	public static int buttonY;
	public static int blinkTime;
	public static int blinkDir;
	public static int levelTotal;
	public static int levelDone;
	public static int moveCount;
	public static boolean autoPlay;
	public static boolean autoSolve;
	public static boolean autoHint;
	public static boolean isLeverPulled;
	public static int animating;
	public static boolean isChestOpened;
	public static int chestGold;
	public static boolean cursorMoved;
	public static int hintIndex;
	public static int hintTick;
	public static int keyItemId;
	public static int chestItemId;
	public static int boardOffsetX;
	public static int boardOffsetY;
	public static int leverId;
	public static boolean initialized;
	public static int listWidth;
	public static boolean autoSaveEnabled;
	public static int autoSaveTimer;
	public static int lastSaveTime;
	public static int[] boardCells;
	public static int topScore;
	public static int levelLimit;
	public static int spawnChance;
	public static boolean bonusPieceA;
	public static boolean bonusPieceB;
	public static boolean cycleFlag;
	public static int levelTimeLimit;
	public static int lastSelected;
	public static String nameBuffer;
	public static int keyRepeatTimer;
	public static int inputDelay;
	public static int lastKey;
	public static int enemyInterval;
	public static int nextEnemyCheck;
	public static byte[] levelMasks;
	public static int levelCapA;
	public static int levelCapB;
	public static boolean bonusUsedA;
	public static boolean bonusUsedB;
	public static boolean bonusUsedC;
	public static int cardX;
	public static int cardHeight;
	public static boolean bonusUsedD;
	public static int cacheHits;
	public static int cacheMisses;
	public static int cacheSize;
	public static int hoverRow;
	public static int hoverCol;
	public static int dropCell;
	public static int fpsCounter;
	public static int fpsDisplay;
	public static int lagCount;
	public static int pauseTimer;
	public static boolean isFrameSkipped;
	public static int elapsed;
	public static int deadline;
	public static int frameLimit;
	public static int counter;
	public static int renderOffsetX;
	public static int renderOffsetY;
	public static int clipX;
	public static int clipY;
	public static int clipW;
	public static int clipH;
	public static int pivotX;
	public static int pivotY;
	public static int flipState;
	public static int rotation;
	public static int alphaLevel;
	public static boolean isTransparent;
	public static int fadeLevel;
	public static int currentLevel2;
	public static int gameState;
	public static int shakeY;
	public static int leftPresses;
	public static int blinkTimer;
	public static int gameTime;
	public static int glowLevel;
	public static boolean hardMode;
	public static int trailLength;
	public static int trailIndex;

	private static void initCrcTable() {
		palette = new int[256];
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
			palette[i] = j;
		}
	}

	private static void updateCrc(byte[] buf, int len) {
		if (palette == null) {
			initCrcTable();
		}
		for (int i = 0; i < len; i++) {
			crc = palette[(crc ^ buf[i]) & 255] ^ crc >>> 8;
		}
	}

	private static void putIntAt(int off, int v) {
		pngBuffer[off] = (byte)(v >>> 24);
		pngBuffer[off + 1] = (byte)(v >>> 16 & 255);
		pngBuffer[off + 2] = (byte)(v >>> 8 & 255);
		pngBuffer[off + 3] = (byte)(v & 255);
	}

	private static void appendBytes(byte[] buf, int len) {
		for (int i = 0; i < len; i++) {
			dataBuffer[cursorX2++] = buf[i];
		}
	}

	private static void appendInt(int value) {
		dataBuffer[cursorX2++] = (byte)(value >>> 24);
		dataBuffer[cursorX2++] = (byte)(value >>> 16);
		dataBuffer[cursorX2++] = (byte)(value >>> 8);
		dataBuffer[cursorX2++] = (byte)value;
	}

	// Writes a PNG chunk whose payload is the first size bytes of pngBuffer
	private static void writeChunk(byte[] type, int size) {
		crc = -1;
		appendInt(size);
		appendBytes(type, 4);
		appendBytes(pngBuffer, size);
		updateCrc(type, 4);
		updateCrc(pngBuffer, size);
		appendInt(~crc);
	}

	private static int encodePng(int inIdx) throws Exception {
		cursorX2 = 0;
		byte[] signature = new byte[]{(byte) -119, (byte) 80,
			(byte) 78, (byte) 71, (byte) 13, (byte) 10, (byte) 26,
			(byte) 10
		};
		appendBytes(signature, 8);
		// Write IHDR chunk
		int width = soundEnabled ? baseHeight : fontHeight;
		int height = soundEnabled ? fontHeight : baseHeight;
		int paletteIndex = colorType;
		putIntAt(0, width);
		putIntAt(4, height);
		pngBuffer[8] = 8;
		hasAlpha = paletteIndex == 255;
		if (hasAlpha) {
			pngBuffer[9] = 6;
		} else {
			pngBuffer[9] = 3;
		}
		pngBuffer[10] = 0;
		pngBuffer[11] = 0;
		pngBuffer[12] = 0;
		writeChunk(ihdrType, 13);
		// Write PLTE and transparency chunk
		int k;
		short color;
		if (paletteIndex != 255) {
			for (k = 1; k < levelMap[paletteIndex].length; k++) {
				color = levelMap[paletteIndex][k];
				int l = color >> 11 & 31;
				pngBuffer[k * 3] = (byte)((l << 3) + (l >> 2));
				l = color >> 5 & 63;
				pngBuffer[k * 3 + 1] = (byte)((l << 2) + (l >> 4));
				l = color & 31;
				pngBuffer[k * 3 + 2] = (byte)((l << 3) + (l >> 2));
			}
			writeChunk(plteType, levelMap[paletteIndex].length * 3 + 3);
			writeChunk(trnsType, 1);
		}
		// Write IDAT chunk: zlib header, stored deflate blocks and Adler-32 checksum
		pngBuffer[0] = 120;
		pngBuffer[1] = -38;
		writeChunk(idatChunkType, 2);
		int adlerA = 1;
		int adlerB = 0;
		int rowBytes = width + 1;
		int remaining = rowBytes * height;
		int position = 0;
		do {
			int blockLen = remaining;
			if (paletteIndex == 255 && blockLen > 1015) {
				blockLen = 1015;
			} else if (blockLen > 4087) {
				blockLen = 4087;
			}
			remaining -= blockLen;
			if (paletteIndex == 255) {
				int outLen = 0;
				for (int i = 0; i < blockLen; i++) {
					int value = 0;
					// The first byte of each row is the filter type, left as 0
					if (position % rowBytes != 0) {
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
						pngBuffer[outLen + 5] = (byte) red;
						adlerA += red;
						adlerB += adlerA;
						adlerA %= 65521;
						adlerB %= 65521;
						pngBuffer[++outLen + 5] = (byte) green;
						adlerA += green;
						adlerB += adlerA;
						adlerA %= 65521;
						adlerB %= 65521;
						pngBuffer[++outLen + 5] = (byte) blue;
						adlerA += blue;
						adlerB += adlerA;
						adlerA %= 65521;
						adlerB %= 65521;
						value = alpha;
						outLen++;
					}
					position++;
					pngBuffer[outLen + 5] = (byte) value;
					if (value < 0) {
						value += 256;
					}
					adlerA += value;
					adlerB += adlerA;
					adlerA %= 65521;
					adlerB %= 65521;
					outLen++;
				}
				blockLen = outLen;
			} else {
				for (int i = 0; i < blockLen; i++) {
					int value = 0;
					if (position % rowBytes != 0) {
						value = dataBuffer[inIdx++];
					}
					position++;
					pngBuffer[i + 5] = (byte) value;
					if (value < 0) {
						value += 256;
					}
					adlerA += value;
					adlerB += adlerA;
					adlerA %= 65521;
					adlerB %= 65521;
				}
			}
			if (remaining == 0) {
				pngBuffer[0] = 1;
			} else {
				pngBuffer[0] = 0;
			}
			pngBuffer[1] = (byte)(blockLen & 255);
			pngBuffer[2] = (byte)(blockLen >>> 8 & 255);
			pngBuffer[3] = (byte)(65535 - blockLen & 255);
			pngBuffer[4] = (byte)(65535 - blockLen >>> 8 & 255);
			writeChunk(idatChunkType, blockLen + 5);
		}
		while (remaining > 0);
		putIntAt(0, adlerB << 16 | adlerA);
		writeChunk(idatChunkType, 4);
		writeChunk(endChunkName, 0);
		cursorY2 = cursorX2;
		return inIdx;
	}

	private static void loadPalettes() {
		if (palettesLoaded) {
			return;
		}
		try {
			openResourceFile("p", 0L);
			int k;
			if ((k = resourceStream.readByte()) < 0) {
				k += 256;
			}
			levelMap = new short[k][];
			for (int i = 0; i < k; i++) {
				int j;
				if ((j = resourceStream.readByte()) < 0) {
					j += 256;
				}
				levelMap[i] = new short[j];
				for (int l = 1; l < j; l++) {
					levelMap[i][l] = resourceStream.readShort();
				}
			}
			palettesLoaded = true;
		} catch (Exception e) {
		}
	}

	private static Image createImage(byte[] data, int offset, int length) {
		return Image.createImage(data, offset, length);
	}

	private static int getImageHeight(int index) {
		return images[index].getHeight();
	}

	private static int getImageWidth(int index) {
		return images[index].getWidth();
	}

	private static void loadImageGroup(int groupId) {
		int imgCount = resourceIndex[35 + groupId];
		loadPalettes();
		if (images[imgCount] != null) {
			return;
		}
		try {
			openResourceFile(new StringBuffer().append("g").append(groupId).toString(), 0L);
			while (imgCount < resourceIndex[35 + (groupId + 1)]) {
				updateLoadingProgress(2, imgCount);
				imgCount = loadImage(imgCount);
			}
			closeResource();
		} catch (Exception e) {
		}
	}

	// Reads raw pixels to the end of dataBuffer, then builds a PNG at its start
	private static int loadImage(int id) {
		try {
			int k = fontHeight = resourceStream.readUnsignedShort();
			baseHeight = resourceStream.readUnsignedShort();
			colorType = resourceStream.readUnsignedByte();

			if (colorType == 255) {
				k *= 4;
			}

			k *= baseHeight;
			int inputIdx = 22756 - k - 1;
			readResourceBytes(inputIdx, k, dataBuffer);
			soundEnabled = false;
			encodePng(inputIdx);
			images[id] = createImage(dataBuffer, 0, cursorY2);
			resourceStream.readByte();
		} catch (Exception e) {
		}
		return id + 1;
	}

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
		graphics2.drawImage(images[id], x, y, 0);
	}

	private static void setVolume(int volume) {
		if (sounds != null) {
			int c;
			if ((c = volume << 2) > 255) {
				c = 255;
			}
			for (int id = 0; id < 11; id++) {
				if (sounds[id] != null) {
					sounds[id].setGain(c);
				}
			}
		}

		if (currentMusicIndex != -1) {
			applyPlayerVolume(volume, resourceIndex[44 + currentMusicIndex]);
		}
	}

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

	private static void initSounds() {
		int k = 2;
		enabledItems = new boolean[k];
		k++;
		players = new Player[k];
		currentMusicIndex = -1;
		k = 11;
		sounds = new Sound[k];
		currentSfxIndex = -1;
		for (int i = 0; i < 2; i++) {
			enabledItems[i] = false;
		}
		paused = true;
	}

	private static void loadSoundGroup(int id) {
		if (!paused) {
			initSounds();
		}
		if (enabledItems[id]) {
			return;
		}
		short start = resourceIndex[42 + id];
		short count = resourceIndex[40 + id];
		openResourceFile("s", resourceOffsets[4 + start]);

		for (int i = start; i < start + count; i++) {
			updateLoadingProgress(3, i);
			byte type = soundTypes[i];
			int length = resourceOffsets[20 + i];
			short soundId = resourceIndex[44 + i];
			byte[] data = new byte[length];
			try {
				readResourceBytes(0, length, data);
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
					players[soundId].prefetch();
					players[soundId].addPlayerListener(noopListener);
				}
			} catch (Exception e) {
			}
		}

		enabledItems[id] = true;
	}

	private static void stopSoundGroupIfReady(int id) {
		if (!paused) {
			return;
		}
		stopSoundGroup(id);
	}

	private static void playSound(int id, int channel) {
		byte soundType = soundTypes[id];
		if (dataTable[0] == 0 || soundType == 0) {
			return;
		}
		stopAllSounds();
		short soundId = resourceIndex[44 + id];
		if (soundType == 1 || soundType == 4 || soundType == 3 || soundType == 9 || soundType == 16 || soundType == 15) {
			if (currentMusicIndex != -1) {
				stopSound(currentMusicIndex);
			}
			try {
				applyPlayerVolume(dataTable[1], soundId);
				players[soundId].setMediaTime(0L);
				players[soundId].start();
			} catch (Exception e) {
			}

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
		if (enabledItems[id]) {
			short start = resourceIndex[42 + id];
			short count = resourceIndex[40 + id];
			for (int i = start; i < start + count; i++) {
				stopSound(i);
			}
		}
	}

	private static void stopAllSounds() {
		if (paused) {
			for (int i = 0; i < 2; i++) {
				stopSoundGroup(i);
			}
		}
	}

	private static int horizontalAnchor(int anchor, int w) {
		if ((anchor & 1) != 0) {
			return w >> 1;
		}
		if ((anchor & 8) != 0) {
			return w;
		}
		return 0;
	}

	private static int verticalAnchor(int anchor, int h) {
		if ((anchor & 2) != 0) {
			return h >> 1;
		}
		if ((anchor & 32) != 0) {
			return h;
		}
		return 0;
	}
}
