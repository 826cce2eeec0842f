import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameMenuCanvas extends GameCanvas implements Runnable {

    // ───────────────────────────────────────────────
    // STATIC FIELDS
    // ───────────────────────────────────────────────

    public static int[] valueTable;

    public static int tick;

    public static final byte[] trnsChunk = "tRNS".getBytes();

    public static final byte[] pngDataType = "IDAT".getBytes();

    public static short[][] glyphWidths;

    public static byte[] scratchBuffer4k = new byte[4096];

    public static byte[] scratchBufferLarge = new byte[22756];

    public static boolean soundEnabled;

    public static int sceneIndex;

    public static boolean[] visibleFlags;

    public static VolumeControl volumeControl;

    public static Player[] players;

    public static Sound[] sounds;

    public static int updateCount;

    public static Font fontSmall = Font.getFont(64, 1, 0);

    public static int fontColor;

    public static int lastFontStyle = -1;

    public static int lastFontFrame = -1;

    public static int clipX = 0;

    public static int clipY = 0;

    public static int clipWidth = 176;

    public static int frameSeq;

    public static int elapsedMs;

    public static int frameAccumulator;

    public static int frameDelta;

    public static boolean blinkPhase;

    public static int blinkTimer;

    public static int nowMs;

    public static int avgFrameMs;

    public static int[] buttonCodes = new int[4];

    public static byte[] optionBytes;

    public static short[] levelData;

    public static byte savedOption;

    public static boolean showingMessage;

    public static int messageTick;

    public static int pendingSelect = -1;

    public static String[] stringTable = new String[74];

    public static boolean[] flags = new boolean[110];

    public static int menuDepth = 0;

    public static Graphics graphics;

    public static ByteArrayOutputStream recordBytes;

    public static DataOutputStream recordWriter;

    public static ByteArrayInputStream loadBuffer;

    public static DataInputStream dataInput;

    public static boolean gameStarted;

    public static int lastInputMs;

    public static boolean idleFlag;

    public static boolean skipUpdate;

    public static boolean demoMode;

    public static boolean messageShown;

    public static boolean menuLoaded;

    public static int messageKind;

    public static int[] keyCounts = new int[5];

    public static int[] enemyStats = new int[5];

    public static int[] itemSlots = new int[8];

    public static int currentLevel;

    public static int targetScroll;

    public static int gameCounter;

    public static int fadeLevel;

    public static int pendingKey;

    public static int scrollOffset;

    public static int bulletCount;

    public static int lineHeight;

    public static int textOffset;

    public static int lastMenuItem;

    // Ten rows in five columns: score, rank, value, timestamp, id
    public static int[] scoreTable;

    // Ten rows in two columns: name, extra text
    public static String[] labels;

    public static int cursorPos;

    public static int itemCount;

    public static int maxMenuIndex;

    public static int spacing;

    private static void activateItem(int itemIndex, int action) {
        short itemType = levelData[144 + itemIndex * 4];
        short targetId = levelData[144 + (itemIndex * 4 + 1)];
        if (itemType == 1 && action == 1) {
            pushMenu(targetId);
        }

        if (itemType == 4 && action == 1) {
            optionBytes[targetId] = (byte) (1 - optionBytes[targetId]);
            refreshState();
            if (targetId == 0) {
                stopAllSounds();
            }

            checkPaused(targetId);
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

            refreshState();
            checkPaused(targetId);
        }

        if (itemType == 2 && action == 1 && isVisible(itemIndex)) {
            runCommand(itemIndex);
        }

        if (itemType == 3 && action == 1 && isVisible(itemIndex)) {
            handleAction(itemIndex);
        }

    }

    private static void runCommand(int command) {
        if (command == 10) {
            skipUpdate = true;
        }

        if (command == 5) {
            updateTimer();
        }

        if (command == 12) {
            popMenu();
        }

        if (command == 13) {
            activateItem(messageKind, 1);
            messageShown = false;
        }

        if (command == 14) {
            messageShown = false;
        }

        if (command == 7) {
            resetAllScores();
        }

        if (command == 9) {
            optionBytes[1] = savedOption;
            if (optionBytes[1] == 0) {
                optionBytes[1] = 64;
            }

            optionBytes[0] = 1;
            setVolume(optionBytes[1]);
        }

    }

    private static void handleKey(int keys) {
        int direction;
        if (messageShown) {
            if (hasKey(keys, 262148)) {
                activateItem(13, 1);
            }

            if (hasKey(keys, 43)) {
                activateItem(14, 1);
            }

            if (hasKey(keys, 131072)) {
                --textOffset;
                if (textOffset < 0) {
                    textOffset = 0;
                }
            }

            if (hasKey(keys, 131074)) {
                ++textOffset;
                if (textOffset >= itemCount - 1) {
                    textOffset = itemCount - 1;
                }
            }

            return;
        }

        if (demoMode) {
            if (menuLoaded && hasKey(keys, 327688)) {
                demoMode = false;
                stopSoundGroupIfReady(0);
                resetState();
                clearPending();
            }

            return;
        }


        int selectedItem;
        short itemState;
        switch (fadeLevel) {
        case 0:
            direction = 0;
            if (hasKey(keys, 131072)) {
                direction = -1;
            }

            if (hasKey(keys, 131074)) {
                direction = 1;
            }

            // Skip entries that cannot be selected
            while (direction != 0) {
                blinkPhase = true;
                blinkTimer = elapsedMs;
                targetScroll += direction;
                if (targetScroll < 0) {
                    targetScroll = gameCounter - 1;
                }

                if (targetScroll >= gameCounter) {
                    targetScroll = 0;
                }

                if ((itemState = levelData[144 + (itemSlots[targetScroll] * 4 + 2)]) != 0) {
                    continue;
                }

                direction = 0;
            }

            selectedItem = itemSlots[targetScroll];
            if (hasKey(keys, 262148) || hasKey(keys, 131085) || hasKey(keys, 131087)) {
                direction = 1;
                if (!hasKey(keys, 262148)) {
                    if (hasKey(keys, 131085)) {
                        direction = 2;
                    } else if (hasKey(keys, 131087)) {
                        direction = 3;
                    }
                }

                activateItem(selectedItem, direction);
            }
            break;
        case 1:
            if (hasKey(keys, 131074)) {
                bulletCount += cursorPos;
            }

            if (hasKey(keys, 131072)) {
                bulletCount -= cursorPos;
            }

            if (bulletCount > maxMenuIndex) {
                bulletCount = maxMenuIndex;
            }

            if (bulletCount < 0) {
                bulletCount = 0;
            }
            break;
        case 2:
            handleScreenKey(keys, keyCounts[currentLevel]);
            if (hasKey(keys, 131072) || hasKey(keys, 131074)) {
                blinkPhase = true;
                blinkTimer = elapsedMs;
            }

            return;
        default:
            break;
        }

        if (hasKey(keys, 43)) {
            if (currentLevel == 0) {
                if (gameStarted) {
                    activateItem(10, 1);
                }

                return;
            }

            activateItem(12, 1);
        }

    }

    private static void handleHeldKey(int keys) {
        if (fadeLevel == 2 && !hasKey(keys, 43)) {
            handleActionEvent(keys, keyCounts[currentLevel]);
        }

    }

    private static void resetMenuStack() {
        currentLevel = -1;
    }

    private static void loadMenuLevel() {
        int menuId = keyCounts[currentLevel];
        short menuOffset = levelData[130 + menuId];
        fadeLevel = levelData[61 + menuOffset];
        pendingKey = levelData[61 + (menuOffset + 1)];
        gameCounter = 0;
        scrollOffset = 0;
        if (fadeLevel == 0) {
            int firstSelectable = -1;

            for (int entry = 3; entry < levelData[61 + (menuOffset + 2)] + 3; ++entry) {
                short itemId;
                if ((itemId = levelData[61 + (menuOffset + entry)]) != -1
                        && levelData[144 + (itemId * 4 + 2)] != 2) {
                    itemSlots[gameCounter] = itemId;
                    if (firstSelectable == -1) {
                        firstSelectable = gameCounter;
                    }

                    ++gameCounter;
                }
            }

            if (targetScroll >= gameCounter && firstSelectable > -1) {
                targetScroll = firstSelectable;
            }
        } else if (fadeLevel == 1) {
            String text = "";
            short source = levelData[61 + (menuOffset + 2)];
            short textId = levelData[61 + (menuOffset + 3)];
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
            bulletCount = 0;
            ++gameCounter;
        } else if (fadeLevel == 2) {
            handleHeldKeyLevel(menuId);
        }

        enterScreen(menuId);
    }

    private static void pushMenu(int levelId) {
        if (currentLevel >= 0) {
            enemyStats[currentLevel] = targetScroll;
        }

        ++currentLevel;
        keyCounts[currentLevel] = levelId;
        targetScroll = 0;
        loadMenuLevel();
    }

    private static void popMenu() {
        --currentLevel;
        targetScroll = enemyStats[currentLevel];
        loadMenuLevel();
    }

    private static void drawScrollArrows(boolean up, boolean down) {
        if (showingMessage) {
            return;
        }

        graphics.setColor(3355435);
        if (up) {
            drawTriangle(81, 198, 89, 190, 97, 198);
        }

        if (down) {
            drawTriangle(81, 200, 89, 208, 97, 200);
        }

        graphics.setColor(8105727);
        if (up) {
            outlineTriangle(81, 198, 89, 190, 97, 198);
        }

        if (down) {
            outlineTriangle(81, 200, 89, 208, 97, 200);
        }

    }

    private static void drawSideArrows(boolean left, boolean right, int width, int height) {
        if (showingMessage) {
            return;
        }

        int cy = height + (getFontHeight(1024) + spacing >> 1);
        int tipH = getFontHeight(1024) + spacing >> 1;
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
        if (clamped && !blinkPhase) {
            return;
        }

        graphics.setColor(3355435);
        if (left) {
            drawTriangle(leftX - 1, cy - tipH, leftX - tipW, cy, leftX - 1, cy + tipH);
        }

        if (right) {
            drawTriangle(rightX + 1, cy - tipH, rightX + tipW, cy, rightX + 1, cy + tipH);
        }

    }

    private static void drawSoftKeys(int leftLabel, int rightLabel) {
        if (showingMessage) {
            return;
        }

        fontColor = 8105727;
        graphics.setColor(3355435);
        if (leftLabel != -1) {
            drawText(1024, stringTable[leftLabel], 2, 192, 20);
        }

        if (rightLabel != -1) {
            drawText(1024, stringTable[rightLabel], 174, 192, 24);
        }

    }

    private static void paintScreen() {
        clearRect(0, 0, 176, 208);
        if (messageShown) {
            drawHeader();
            fontColor = 8105727;
            graphics.setColor(3355435);
            drawLines(1024, 8, 42, textOffset * cursorPos);
            boolean up = false;
            if (textOffset > 0) {
                up = true;
            }

            boolean down = false;
            if (textOffset < itemCount - 1) {
                down = true;
            }

            drawScrollArrows(up, down);
            drawSoftKeys(1, 2);
            return;
        }

        if (demoMode) {
            drawLockedPanel();
            drawSoftKeys(41, -1);
            return;
        }


        idleFlag = true;
        drawHeader();
        int y = 42;
        int leftKey = -1;
        int rightKey = -1;
        boolean up = false;
        boolean down = false;
        if (currentLevel > 0) {
            rightKey = 5;
        } else if (gameStarted) {
            rightKey = 8;
        }

        switch (fadeLevel) {
        case 0:
            for (int row = scrollOffset; row < gameCounter && row - scrollOffset < lineHeight; ++row) {
                int entry = itemSlots[row] * 4;
                short itemType = levelData[144 + entry];
                short targetId = levelData[144 + (entry + 1)];
                short itemState = levelData[144 + (entry + 2)];
                short labelId = levelData[144 + (entry + 3)];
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

                int textX = 88;
                if (itemType == 5) {
                    label = new StringBuffer().append(label).append(" : ").toString();
                    // Label and volume bar are centred together; the bar follows the label
                    int labelWidth = measureText(1024, label);
                    int barX = 88 - (labelWidth + getValueWidth() >> 1) + labelWidth;
                    textX = barX - (labelWidth >> 1);
                    if (targetId == 0) {
                        drawVolumeBar(barX, y, getValueWidth(),
                                getFontHeight(1024) + spacing, optionBytes[1]);
                    } else {
                        drawVolumeBar(barX, y, getValueWidth(),
                                getFontHeight(1024) + spacing, optionBytes[targetId]);
                    }
                }

                if (itemState == 1) {
                    textColor = 12303291;
                } else if (row == targetScroll) {
                    textColor = 16777215;
                    if (itemType == 4) {
                        leftKey = 6;
                    } else if (itemType == 5) {
                        if (targetId == 0) {
                            leftKey = optionBytes[1] != 0 ? 1 : 0;
                            leftKey += 9;
                        } else {
                            leftKey = optionBytes[targetId] != 0 ? 1 : 0;
                            leftKey += 9;
                        }
                    } else {
                        leftKey = 4;
                    }
                }

                fontColor = 8105727;
                graphics.setColor(textColor);
                drawText(1024, label, textX, y, 17);
                if ((itemType == 5 || itemType == 6) && row == targetScroll) {
                    int labelWidth = measureText(1024,
                            new StringBuffer().append(stringTable[levelData[144 + ((entry >> 2) * 4 + 3)]])
                            .append(itemType == 5 ? " : " : "").toString());
                    int valueWidth = 1;
                    if (itemType == 5) {
                        valueWidth = getValueWidth();
                    }

                    drawSideArrows(true, true, labelWidth + valueWidth + 2 + 2, y);
                }

                y += getFontHeight(1024) + spacing;
            }

            if (scrollOffset > 0) {
                up = true;
            }

            if (scrollOffset < gameCounter - lineHeight) {
                down = true;
            }

            drawScrollArrows(up, down);
            drawSoftKeys(leftKey, rightKey);
            return;
        case 1:
            graphics.setColor(3355435);
            drawLines(1024, 8, 42, bulletCount);
            if (bulletCount > 0) {
                up = true;
            }

            if (bulletCount < maxMenuIndex) {
                down = true;
            }

            drawScrollArrows(up, down);
            drawSoftKeys(-1, rightKey);
            return;
        case 2:
            drawChildScreen(keyCounts[currentLevel]);
            break;
        default:
            break;
        }
    }

    private static void adjustVolume(int target, int amount) {
        if (target == 0) {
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
                checkPaused(1);
            }

            setVolume(optionBytes[1]);
        }

    }

    private static int getValueWidth() {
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

    private static int addScoreEntry(int listId, String name, int score, int rank, int extra, String extra2) {
        if (lastMenuItem != listId || scoreTable == null) {
            loadScores(listId);
        }

        int inserted = -1;
        int slot = 0;

        while (slot < 10) {
            if (score <= scoreTable[slot]) {
                ++slot;
                continue;
            }

            if (extra == 0) {
                for (int row = 8; row >= slot; --row) {
                    for (int column = 0; column < 5; ++column) {
                        scoreTable[row + 1 + 10 * column] = scoreTable[row + 10 * column];
                    }

                    for (int column = 0; column < 2; ++column) {
                        labels[row + 1 + 10 * column] = labels[row + 10 * column];
                    }
                }
            } else {
                int existing = -1;

                for (int row = 0; row < 10; ++row) {
                    if (scoreTable[row + 40] == extra) {
                        existing = row;
                    }
                }

                if (existing == -1) {
                    for (int row = 8; row >= slot; --row) {
                        for (int column = 0; column < 5; ++column) {
                            scoreTable[row + 1 + 10 * column] = scoreTable[row + 10 * column];
                        }

                        for (int column = 0; column < 2; ++column) {
                            labels[row + 1 + 10 * column] = labels[row + 10 * column];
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
                                labels[row + 1 + 10 * column] = labels[row + 10 * column];
                            }
                        }
                    }
                }
            }

            scoreTable[slot] = score;
            scoreTable[slot + 10] = slot;
            scoreTable[slot + 20] = rank;
            scoreTable[slot + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreTable[slot + 40] = extra;
            labels[slot] = name;
            labels[slot + 10] = extra2 == null ? "" : extra2;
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
            labels = new String[20];
        }

        lastMenuItem = listId;
        byte[] record;
        if ((record = loadRecord(new StringBuffer("420").append(lastMenuItem).toString())) != null) {
            try {
                loadBuffer = new ByteArrayInputStream(record);
                dataInput = new DataInputStream(loadBuffer);

                int index;
                for (index = 0; index < scoreTable.length; ++index) {
                    scoreTable[index] = dataInput.readInt();
                }

                for (index = 0; index < labels.length; ++index) {
                    labels[index] = dataInput.readUTF();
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
        if (lastMenuItem < 0) {
            return false;
        } else {
            boolean saved = false;

            try {
                recordBytes = new ByteArrayOutputStream();
                recordWriter = new DataOutputStream(recordBytes);

                int index;
                for (index = 0; index < scoreTable.length; ++index) {
                    recordWriter.writeInt(scoreTable[index]);
                }

                for (index = 0; index < labels.length; ++index) {
                    recordWriter.writeUTF(labels[index]);
                }

                byte[] record = recordBytes.toByteArray();
                recordBytes = null;
                recordWriter = null;
                return writeRecord(new StringBuffer("420").append(lastMenuItem).toString(), record);
            } catch (Exception ignored) {
                return saved;
            }
        }
    }

    private static void resetAllScores() {
        int previousList = lastMenuItem;

        for (int listId = 0; listId < 2; ++listId) {
            initDefaultScores(listId);
        }

        lastMenuItem = previousList;
    }

    private static void initDefaultScores(int listId) {
        if (scoreTable == null) {
            scoreTable = new int[50];
            labels = new String[20];
        }

        lastMenuItem = listId;

        for (int row = 0; row < 10; ++row) {
            scoreTable[row + 10] = row + 1;
            scoreTable[row] = getDefaultCount();
            scoreTable[row + 20] = getDefaultIndex();
            labels[row] = getGameCode();
            scoreTable[row + 40] = 0;
            scoreTable[row + 30] = (int) (System.currentTimeMillis() / 1000L);
            labels[row + 10] = "";
        }

        saveScores();
    }

    private static String scoreListText(int listId) {
        if (lastMenuItem != listId) {
            loadScores(listId);
        }

        StringBuffer buffer = new StringBuffer();

        for (int row = 0; row < 10; ++row) {
            buffer.append('\u0014');
            buffer.append(scoreTable[row + 10]);
            buffer.append(' ');
            buffer.append(labels[row]);
            buffer.append('\u0015');
            buffer.append(scoreTable[row]);
        }

        return buffer.toString();
    }

}
