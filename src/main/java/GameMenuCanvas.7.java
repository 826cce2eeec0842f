import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// This file is one part of the GameMenuCanvas class. It holds the board drawing,
// cell selection, hint and timer logic. The other parts declare the members below.
// Used here, declared in other parts:
//   private static void drawRegion(int x, int y, int w, int h)
//   private static void drawImageAligned(int spriteId, int x, int y, int anchor, int flags)
//   private static void drawLabel(int id, String text, int x, int y, int anchor)
//   private static void drawNumber(int value, int x, int y, int mode, int digits, int width)
//   private static void fillGradient(int x, int y, int w, int h, int colorA, int colorB, int steps)
//   private static void updateHighlights(boolean on)
//   private static void playSound(int soundId, int volume)
//   private static int blendColor(int colorA, int colorB, int ratio)
//   private static boolean isTileMatch(int tileA, int tileB)
//   private static boolean canMoveTo(int from, int to)
//   private static int toFrameTicks(int value)
//   private static int toDelayPixels(int value)
//   private static int absValue(int value)
public final class GameMenuCanvas extends GameCanvas implements Runnable {
    public static int[] palette;
    public static int imageWidth;
    public static int imageHeight;
    public static final byte[] endChunkName = "IEND".getBytes();
    public static final byte[] idatChunkType = "IDAT".getBytes();
    public static PlayerListener noopListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {
        }
    };
    public static int frameCounter;
    public static int backColor;
    public static int menuIndex;
    public static boolean soundEnabled;
    public static boolean vibraEnabled;
    public static int menuX;
    public static int menuY;
    public static byte[] resourceData;
    public static short[] resourceIndex;
    public static boolean needsRepaint;
    public static Graphics graphics2;
    public static DataInputStream dataStream;
    public static int[] keyCodes = new int[5];
    public static String[] dialogLines;
    public static int marginLeft;
    public static int marginRight;
    public static int marginTop;
    public static int marginBottom;
    public static int levelScaleLeft;
    public static int levelScaleRight;
    public static int listTimer;
    public static int listHead;
    public static int listTail;
    public static int cursorIndex;
    public static int dataIndex;
    public static int levelTimer;
    public static int[] lineCounts;
    public static AnimFrame[] cells;
    public static int bulletSpeed;
    public static int[] enemyRow;
    public static int[] enemyCol;
    public static int[] enemyHp;
    public static int enemySpeed;
    public static int[] itemX;
    public static int[] itemY;
    public static int aiDelay;
    public static int barLevel;
    public static int panelX;
    public static int dayCount;
    public static int displayScore;
    public static int seasonIndex;
    public static int moonPhase;
    public static int tideLevel;
    public static int clickedIndex;
    public static int lightLevel;
    public static int hoverTime;
    public static int speedFactor;
    public static int gravity;
    public static int altRow;
    public static int altCol;
    public static int fadeTarget;
    public static int dropCell;
    public static int labelX;
    public static int labelY;
    public static int buttonX;
    public static int buttonY;
    public static int blinkTime;
    public static int blinkDir;
    public static boolean autoPlay;
    public static boolean isLeverPulled;
    public static int animating;
    public static boolean isChestOpened;
    public static int chestGold;
    public static boolean cursorMoved;
    public static int cursorSprite;
    public static int keyItemId;
    public static int chestItemId;
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static int listWidth;
    public static int levelTimeLimit;
    public static int lastSelected;
    public static String nameBuffer;
    public static int keyRepeatTimer;
    public static int inputDelay;
    public static int nextEnemyCheck;
    public static int levelCapA;
    public static int levelCapB;
    public static int cacheHits;
    public static int cacheSize;
    public static int hoverRow;
    public static int hoverCol;
    public static int flashType;
    public static int currentLevel2;
    public static int gameState;
    public static int gameTime;
    public static boolean hardMode;
    public static int trailLength;
    public static int trailIndex;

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

    private static void startLeverPull(int cellIndex) {
        isLeverPulled = true;
        clickedIndex = cellIndex;
        lightLevel = seasonIndex;
        int selected = lightLevel;
        cells[selected].flags |= 0x100;
        cells[selected].animEnd = gameTime + 400;
        cells[selected].animLength = 400;
        queueAction(7);
        fadeTarget = -1;
    }

    private static void queueAction(int action) {
        queueAfter(action, 0);
    }

    // Plays the sound at once, or schedules it when a delay is given.
    private static void queueAfter(int action, int delay) {
        if (gameState == 5) {
            return;
        }
        if (delay == 0) {
            playSound(action, 1);
            return;
        }
        trailIndex = gameTime + delay;
        trailLength = action;
    }

    private static void checkAutoMove() {
        if (gameState != 1) {
            return;
        }
        if (gameTime <= dropCell) {
            return;
        }
        if (!isIdle()) {
            return;
        }
        if (findMatch(true)) {
            fadeTarget = gameTime;
            dropCell = gameTime + levelTimeLimit;
            queueAction(6);
            return;
        }
        dropCell = gameTime + levelTimeLimit;
        queueAction(5);
    }

    private static boolean isIdle() {
        boolean busy = false;
        if (autoPlay || isLeverPulled || hoverTime > gameTime || animating > 0) {
            busy = true;
        }
        return !busy;
    }

    private static boolean handleCellTap() {
        cursorMoved = false;
        if (gameState != 1) {
            return false;
        }
        if (!isIdle()) {
            return false;
        }
        int cell = keyItemId * 8 + chestItemId;
        if (seasonIndex == -1) {
            seasonIndex = cell;
            moonPhase = keyItemId;
            tideLevel = chestItemId;
            queueAction(8);
            updateHighlights(false);
        } else if (seasonIndex == cell) {
            seasonIndex = -1;
            queueAction(5);
            updateHighlights(true);
        } else {
            updateHighlights(true);
            if (canMoveTo(seasonIndex, cell)) {
                startLeverPull(cell);
                chestGold = gameTime + 3000;
            } else {
                queueAfter(5, 300);
                seasonIndex = -1;
            }
        }
        return true;
    }

    // Looks for a pair of matching cells; the result goes to speedFactor/gravity and altRow/altCol.
    private static boolean findMatch(boolean searchAll) {
        if (fadeTarget != -1) {
            return true;
        }
        speedFactor = -1;
        gravity = -1;
        altRow = -1;
        altCol = -1;
        boolean anchorFound = false;
        int index = -1;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                index++;
                int tile = cells[index].tile;
                int layers = cells[index].flags & 7;
                int matchRow = -1;
                int matchCol = -1;
                if (speedFactor == -1 && (cells[index].flags & 0x400) != 0) {
                    // a cell flagged 0x400 may pair with any cell on the board
                    boolean found = false;
                    int other = -1;
                    for (int otherRow = 0; otherRow < 8 && !found; otherRow++) {
                        for (int otherCol = 0; otherCol < 8 && !found; otherCol++) {
                            if (++other != index && (layers & (cells[other].flags & 7)) == 0
                                    && isTileMatch(tile, cells[other].tile)) {
                                altRow = otherRow;
                                altCol = otherCol;
                                found = true;
                            }
                        }
                    }
                    if (found) {
                        speedFactor = row;
                        gravity = col;
                        anchorFound = true;
                        if (!searchAll) {
                            return true;
                        }
                    }
                } else if (speedFactor != -1 && !anchorFound) {
                    // with a pair already known, prefer a neighbour whose layers complete the set
                    if (searchAll) {
                        if (col < 7 && (layers & (cells[index + 1].flags & 7)) == 0
                                && (layers | cells[index + 1].flags & 7) == 7
                                && isTileMatch(tile, cells[index + 1].tile)) {
                            matchRow = row;
                            matchCol = col + 1;
                        }
                        if (col < 7 && row < 7 && (layers & (cells[index + 1 + 8].flags & 7)) == 0
                                && (layers | cells[index + 1 + 8].flags & 7) == 7
                                && isTileMatch(tile, cells[index + 1 + 8].tile)) {
                            matchRow = row + 1;
                            matchCol = col + 1;
                        }
                        if (row < 7 && (layers & (cells[index + 8].flags & 7)) == 0
                                && (layers | cells[index + 8].flags & 7) == 7
                                && isTileMatch(tile, cells[index + 8].tile)) {
                            matchRow = row + 1;
                            matchCol = col;
                        }
                        if (col > 0 && row < 7 && (layers & (cells[index + 8 - 1].flags & 7)) == 0
                                && (layers | cells[index + 8 - 1].flags & 7) == 7
                                && isTileMatch(tile, cells[index + 8 - 1].tile)) {
                            matchRow = row + 1;
                            matchCol = col - 1;
                        }
                        if (matchRow != -1 && matchCol != -1) {
                            altRow = matchRow;
                            altCol = matchCol;
                            speedFactor = row;
                            gravity = col;
                            return true;
                        }
                    }
                } else {
                    if (col < 7 && (layers & (cells[index + 1].flags & 7)) == 0
                            && isTileMatch(tile, cells[index + 1].tile)) {
                        matchCol = col + 1;
                        matchRow = row;
                    }
                    if (col < 7 && row < 7 && (layers & (cells[index + 1 + 8].flags & 7)) == 0
                            && isTileMatch(tile, cells[index + 1 + 8].tile)) {
                        matchCol = col + 1;
                        matchRow = row + 1;
                    }
                    if (row < 7 && (layers & (cells[index + 8].flags & 7)) == 0
                            && isTileMatch(tile, cells[index + 8].tile)) {
                        matchCol = col;
                        matchRow = row + 1;
                    }
                    if (col > 0 && row < 7 && (layers & (cells[index + 8 - 1].flags & 7)) == 0
                            && isTileMatch(tile, cells[index + 8 - 1].tile)) {
                        matchCol = col - 1;
                        matchRow = row + 1;
                    }
                    if (matchCol != -1 && matchRow != -1) {
                        altRow = matchRow;
                        altCol = matchCol;
                        speedFactor = row;
                        gravity = col;
                        anchorFound = false;
                        if (!searchAll) {
                            return true;
                        }
                    }
                }
            }
        }
        boolean matched = false;
        if (speedFactor != -1 && gravity != -1) {
            matched = true;
        }
        return matched;
    }

    private static void drawNameLabel() {
        if (lastSelected != -1 && gameState != 5) {
            graphics2.setColor(11259647);
            backColor = 17801;
            drawLabel(1024, nameBuffer, toFrameTicks(keyRepeatTimer), toDelayPixels(inputDelay), 36);
        }
    }

    private static void drawBoard(boolean skipBars) {
        graphics2.setColor(6798301);
        graphics2.fillRect(0, 0, 176, 208);
        int baseColor = 5541794;
        int shadeColor = 3367056;
        int remaining = 0;
        int fade = 0;
        int split = 76;
        int speed = 1;
        int flash = 0;
        int mode = 0;
        int tint = 16777215;
        if (hoverRow > gameTime) {
            remaining = hoverRow - gameTime;
            fade = remaining;
            if (remaining > hoverCol - 256) {
                fade = 256 - (remaining - (hoverCol - 256));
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
                if (hoverCol <= 1024) {
                    fade >>= 1;
                } else if (hoverCol <= 768) {
                    fade /= 3;
                } else if (hoverCol <= 512) {
                    fade >>= 2;
                }
            }
        } else {
            hoverRow = -1;
            hoverCol = 0;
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
        if (flash == 1 && hoverRow > gameTime) {
            int glow;
            if ((glow = hoverRow - gameTime - (hoverCol - 256)) < 0) {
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
        int width = listWidth;
        int barX = 88 - (width >> 1);
        drawImageAligned(48, barX, 194, 20, 0);
        for (int offset = 8; offset < width - 8; offset += 8) {
            drawImageAligned(49, barX + offset, 194, 20, 0);
        }
        drawImageAligned(50, barX + width, 194, 24, 0);
        int y = boardOffsetY + 4;
        for (int row = 0; row < 8; row++) {
            int x = boardOffsetX + 4;
            for (int col = 0; col < 8; col++) {
                drawImageAligned(19, x, y, 20, 0);
                x += 19;
            }
            y += 19;
        }
        drawRegion(boardOffsetX, boardOffsetY, 160, 160);
        int rightX = boardOffsetX + 4 + 152;
        int bottomY = boardOffsetY + 152 + 4;
        drawImageAligned(21, rightX, boardOffsetY + 4, 20, 0);
        drawImageAligned(20, boardOffsetX, boardOffsetY + 4, 20, 0);
        drawImageAligned(23, boardOffsetX + 4, bottomY, 20, 0);
        drawImageAligned(22, boardOffsetX + 4, boardOffsetY, 20, 0);
        bottomY += 4;
        drawImageAligned(27, boardOffsetX, bottomY, 36, 0);
        drawImageAligned(25, boardOffsetX + 8 + 152, boardOffsetY, 24, 0);
        drawImageAligned(26, boardOffsetX + 8 + 152, bottomY, 40, 0);
        drawImageAligned(24, boardOffsetX, boardOffsetY, 20, 0);
        drawRegion(0, 0, 176, 208);
        int panelLeft = panelX;
        int panelY = dayCount;
        drawImageAligned(77, panelLeft, panelY, 36, 0);
        panelY -= 23;
        for (int segment = 0; segment < 5; segment++) {
            drawImageAligned(78, panelLeft, panelY, 36, 0);
            panelY -= 23;
        }
        drawImageAligned(79, panelLeft, panelY, 36, 0);
        drawImageAligned(51, buttonX, buttonY, 20, 0);
        if (!skipBars) {
            drawTopBar();
            drawLevelValue();
            drawScoreValue();
        }
    }

    private static void drawCounters() {
        boolean showHint = gameTime > dropCell;
        if (gameState == 5) {
            showHint = false;
        }
        if (showHint) {
            drawImageAligned(83, cacheHits, 208, 36, 0);
        }
        drawImageAligned(84, cacheSize, 208, 40, 0);
    }

    private static void fillRoundRect(int x, int y, int width, int height, int diameter) {
        int arcDiameter = diameter;
        int startAngle = 0;
        int arcAngle = 360;

        graphics2.fillArc(x, y, arcDiameter, arcDiameter, startAngle, arcAngle);
        graphics2.fillArc(x + width - arcDiameter, y, arcDiameter, arcDiameter, startAngle, arcAngle);
        graphics2.fillArc(x + width - arcDiameter, y + height - arcDiameter, arcDiameter, arcDiameter, startAngle, arcAngle);
        graphics2.fillArc(x, y + height - arcDiameter, arcDiameter, arcDiameter, startAngle, arcAngle);
        graphics2.fillRect(x + arcDiameter / 2, y, width - arcDiameter, arcDiameter);
        graphics2.fillRect(x, y + arcDiameter / 2, width, height - arcDiameter);
        graphics2.fillRect(x + arcDiameter / 2, y + height - arcDiameter, width - arcDiameter, arcDiameter);
    }

    private static void drawEnemies() {
        if (gameState != 1 && gameState != 5) {
            return;
        }
        for (int enemy = 0; enemy < bulletSpeed; enemy++) {
            int x = boardOffsetX + 4 + enemyCol[enemy] * 19 + 9;
            int y = boardOffsetY + 4 + enemyRow[enemy] * 19 + 9;
            int sprite = 72 + enemyHp[enemy];
            drawImageAligned(sprite, x, y, 3, 0);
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
        drawNumber(seconds, x, labelY, 0, 3, 62);
    }

    private static void drawTopBar() {
        int x = panelX;
        int y = dayCount;
        drawRegion(0, y - barLevel, 176, barLevel);
        drawImageAligned(80, x, y, 36, 0);
        y -= 23;
        for (int segment = 0; segment < 5; segment++) {
            drawImageAligned(81, x, y, 36, 0);
            y -= 23;
        }
        drawImageAligned(82, x, y, 36, 0);
        drawRegion(0, 0, 176, 208);
    }

    private static void drawScoreValue() {
        drawNumber(displayScore, 88, 202, 1, 3, 52);
    }

    private static void drawLevelValue() {
        drawNumber(currentLevel2, labelX, labelY, 1, 3, 52);
    }

    private static void drawCursor() {
        int x = boardOffsetX + 4 + chestItemId * 19 + 9;
        int y = boardOffsetY + 4 + keyItemId * 19 + 9;
        if (keyItemId == 7 && y + 11 > 208) {
            y--;
        }
        // the cursor blinks while it has not been used
        if (!cursorMoved || cursorMoved && gameTime % 600 < 300) {
            drawImageAligned(cursorSprite, x, y, 3, 0);
        }
        if (seasonIndex != -1) {
            drawImageAligned(30, boardOffsetX + 4 + tideLevel * 19 + 9, boardOffsetY + 4 + moonPhase * 19 + 9, 3, 0);
        }
    }

    private static void drawIcon(int spriteId, int x, int y) {
        drawImageAligned(spriteId, x, y, 20, 0);
    }

    private static void drawCellFlags(int cellIndex, int x, int y, int detailLevel) {
        if (detailLevel < 5) {
            return;
        }
        if (detailLevel < 50) {
            return;
        }
        if ((cells[cellIndex].flags & 0x400) != 0) {
            int phase;
            if ((phase = 1000 - (blinkTime - gameTime)) > 500) {
                phase = 1000 - phase;
            }
            y += blinkDir * 9 * phase / 1000;
        }
        if ((cells[cellIndex].flags & 4) != 0) {
            int sprite = lineCounts[3] + cells[cellIndex].tile;
            drawIcon(sprite, x, y);
        }
        if ((cells[cellIndex].flags & 2) != 0) {
            int sprite = lineCounts[1] + cells[cellIndex].tile;
            drawIcon(sprite, x, y);
        }
        if ((cells[cellIndex].flags & 1) != 0) {
            int sprite = lineCounts[0] + cells[cellIndex].tile;
            drawIcon(sprite, x, y);
        }
        if ((cells[cellIndex].flags & 0x10) != 0 && animating == 0 && gameTime > cells[cellIndex].animEnd) {
            drawImageAligned(31, x + 9, y + 9, 3, 0);
        }
        if (detailLevel >= 95) {
            return;
        }
    }

    private static void drawItems() {
        if (gameState != 1 && gameState != 5) {
            return;
        }
        for (int item = 0; item < enemySpeed; item++) {
            int x = boardOffsetX + 4 + itemY[item] * 19 + 9;
            int y = boardOffsetY + 4 + itemX[item] * 19 + 9;
            drawImageAligned(aiDelay, x, y, 3, 0);
        }
    }

    private static void drawChests() {
        if (!isChestOpened) {
            return;
        }
        int y = boardOffsetY + 4;
        int index = 0;
        for (int row = 0; row < 8; row++) {
            int x = boardOffsetX + 4;
            for (int col = 0; col < 8; col++) {
                if ((cells[index].flags & 0x1000) != 0) {
                    drawImageAligned(34, x + 9, y + 9, 3, 0);
                }
                index++;
                x += 19;
            }
            y += 19;
        }
    }

    // Draws an arrow between the hinted neighbours, or rings around the hinted cell.
    private static void drawPath() {
        if (fadeTarget != -1 && gameTime >= fadeTarget && gravity != -1 && speedFactor != -1) {
            int rowDist = absValue(altRow - speedFactor);
            int colDist = absValue(altCol - gravity);
            boolean adjacent = false;
            if (rowDist <= 1 && colDist <= 1) {
                adjacent = true;
            }
            if (altRow != -1 && altCol != -1 && adjacent) {
                int fromX = boardOffsetX + 4 + gravity * 19 + 9;
                int fromY = boardOffsetY + 4 + speedFactor * 19 + 9;
                int toX = boardOffsetX + 4 + altCol * 19 + 9;
                int toY = boardOffsetY + 4 + altRow * 19 + 9;
                int midX = (fromX + toX) / 2;
                int midY = (fromY + toY) / 2;
                if (altRow > speedFactor) {
                    if (altCol > gravity) {
                        drawImageAligned(45, midX, midY, 3, 0);
                    }
                    if (altCol == gravity) {
                        drawImageAligned(47, midX, midY, 3, 0);
                    }
                    if (altCol < gravity) {
                        drawImageAligned(42, midX, midY, 3, 0);
                    }
                } else if (altRow < speedFactor) {
                    if (altCol > gravity) {
                        drawImageAligned(44, midX, midY, 3, 0);
                    }
                    if (altCol == gravity) {
                        drawImageAligned(46, midX, midY, 3, 0);
                    }
                    if (altCol < gravity) {
                        drawImageAligned(41, midX, midY, 3, 0);
                    }
                } else {
                    if (altCol > gravity) {
                        drawImageAligned(43, midX, midY, 3, 0);
                    }
                    if (altCol < gravity) {
                        drawImageAligned(40, midX, midY, 3, 0);
                    }
                }
                return;
            }
            drawRegion(boardOffsetX + 4 - 1, boardOffsetY + 4 - 1, 153, 153);
            int cycle = (gameTime - fadeTarget) % 3000;
            for (int ring = 0; ring < 3; ring++) {
                int progress = 100 * cycle / 3000;
                int radius = 15 * ((progress + ring * 33) % 100) / 100;
                int centerX = boardOffsetX + 4 + gravity * 19 + 9;
                int centerY = boardOffsetY + 4 + speedFactor * 19 + 9;
                graphics2.setColor(11909821);
                graphics2.drawArc(centerX - radius, centerY - radius, radius * 2, radius * 2, 0, 360);
            }
            drawRegion(0, 0, 176, 208);
        }
    }
}
