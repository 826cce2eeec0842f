import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameMenuCanvas extends GameCanvas
    implements Runnable {

    public static int[] intTable;
    public static int posX;
    public static int posY;
    public static short[][] levelMap;
    public static byte[] dataBuffer = new byte[22756];
    public static int stageIndex;
    public static int stageCount;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object data) {}
    };
    public static boolean started = false;
    public static int outlineColor;
    public static int screenTop = 0;
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static int prevTime;
    public static int currentTime;
    public static int elapsedTime;
    public static int frameCount;
    public static boolean textChanged;
    public static byte[] settings;
    public static short[] resourceIndex;
    public static boolean isFirstFrame;
    public static boolean isLoading;
    public static String[] labels = new String[74];
    public static boolean needsUpdate;
    public static Graphics graphics2;
    public static boolean threadReady;
    public static boolean isTutorial;
    public static boolean isHelpOpen;
    public static boolean isDialogOpen;
    public static boolean fullRedraw;
    public static boolean inputActive;
    public static Thread gameThread;
    public static GameMenuCanvas instance;
    public static boolean menuChanged;
    public static boolean hasIntro;
    public static int[] levelStates = new int[5];
    public static int currentLevel;
    public static int menuSelection;
    public static int menuFirstItem;
    public static int menuItemCount;
    public static int dialogIndex;
    public static int previousLevel;
    public static int nextLevel;
    public static int levelTimer;
    public static int selectedOption;
    public static int optionCount;
    public static int scoreValue;
    public static int highScore;
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    public static int maxScroll;
    public static int[] lineStyles = new int[150];
    public static String[] lineLeft = new String[150];
    public static String[] lineRight = new String[150];
    public static boolean isTextScrolling;
    public static int textBoxX;
    public static int textBoxY;
    public static int textBoxWidth;
    public static int textBoxHeight;
    public static int textX;
    public static int textY;
    public static int maxLineWidth;
    public static int textFont;
    public static int textScroll;
    public static int wrapWidth;
    public static int savedFont;
    public static int savedWidth;
    public static int savedHeight;
    public static String savedText;
    public static String inputText;
    public static int inputType;
    public static boolean inputMode;
    public static int inputMaxLength;
    public static int lastKeySlot;
    public static int lastKeyTime;
    public static int charCycleIndex;
    public static byte[] keyCharOffsets;
    public static byte[] keyChars;
    public static boolean inputDone;
    public static boolean inputInit;
    public static int lastCommitTime;
    public static int loadingStep;
    public static int loadingFrame;
    public static int dotCount;
    public static boolean introVisible;
    public static int sunStartTime;
    public static int textScrollOffset;
    public static boolean soundPlaying;
    public static int menuSpacing;
    public static boolean showBackKey;
    public static int sceneStep;
    public static int[] balloonX;
    public static int[] balloonY;
    public static int[] balloonTimers;
    public static int[] balloonFrames;
    public static int[] balloonDirs;
    public static int nextBalloonTime;
    public static int balloonNow;
    public static int sunX;
    public static int sunY;
    public static int sunStartY;
    public static int sunEndY;
    public static boolean sunVisible;
    public static int effectIndex;
    public static int nextEffectTime;
    public static int[] effectX0;
    public static int[] effectY0;
    public static int[] effectX1;
    public static int[] effectY1;
    public static int[] effectExpire;
    public static int[] effectType;
    public static int menuAction;
    public static int menuParam;
    public static int menuTimer;
    public static int transitionParam;
    public static int transitionTarget;
    public static int normalProgress;
    public static int hardProgress;
    public static boolean hardMode;

    // Splits text into lines that fit the given width; control characters switch line styles
    private static void wrapLines(int font, String text, int width, int height, boolean save) {
        if (save) {
            savedFont = font;
            savedText = text;
            savedWidth = width;
            savedHeight = height;
        }
        int currentPosition = 0;
        int currentLine = -1;
        int lastWhiteSpace = -1;
        int pipeBehaviour = 17;

        for (int i = 0; i < 150; i++) {
            lineLeft[i] = null;
            lineRight[i] = null;
        }

        System.gc();

        wrapWidth = width;
        linesPerPage = height / getFontHeight(font);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        lineCount = 0;

        String pipeText = null;
        int pipePosition = -1;
        boolean needsWrapping = false;
        int lastYield = (int) System.currentTimeMillis();
        isTextScrolling = false;

        // Main character iteration
        for (; currentPosition < text.length(); currentPosition++) {

            // Throttle event pumping to every 250 ms
            if ((!isTutorial || !isHelpOpen && isTutorial) && (int) (System.currentTimeMillis() - lastYield) > 250) {
                pumpEvents();
                lastYield = (int) System.currentTimeMillis();
            }

            boolean availableSpace = true;
            boolean splitWord = false;
            int forwardPos = currentPosition;
            int newPipeBehaviour = -1;
            char c;

            // Handle special characters; a newline forces a break
            if ((c = text.charAt(currentPosition)) != '\n') {
                if (c == '\u0014') {
                    newPipeBehaviour = 20;
                } else if (c == '\u0016') {
                    newPipeBehaviour = 17;
                } else if (c == '\u0015') {
                    if (pipeBehaviour == 20 && pipePosition < 0) {
                        pipeText = text.substring(currentLine + 1, currentPosition);
                        pipePosition = currentPosition;
                        availableSpace = false;
                        c = ' ';
                    } else {
                        newPipeBehaviour = 24;
                    }
                } else {
                    needsWrapping = true;
                    availableSpace = false;
                }
            }

            if (!needsWrapping && newPipeBehaviour != -1) {
                pipeBehaviour = newPipeBehaviour;
                availableSpace = false;
                newPipeBehaviour = -1;
                currentLine++;
            } else if (!availableSpace && measureText(font, text.substring(currentLine + 1, currentPosition + 1)) >= wrapWidth) {
                availableSpace = true;
                if (pipePosition >= 0) {
                    forwardPos = pipePosition;
                    pipePosition = -1;
                    newPipeBehaviour = 24;
                } else if (lastWhiteSpace != -1) {
                    forwardPos = lastWhiteSpace;
                } else {
                    forwardPos = currentPosition - 1;
                    splitWord = true;
                }
            }

            // Track whitespace
            if (c == ' ') {
                lastWhiteSpace = currentPosition;
            }

            // Force break at end of text
            if (!availableSpace && currentPosition == text.length() - 1) {
                availableSpace = true;
                forwardPos = text.length();
            }

            if (availableSpace) {
                // Store line content
                if (pipePosition >= 0) {
                    lineLeft[lineCount] = pipeText;
                    lineRight[lineCount] = text.substring(pipePosition + 1, forwardPos);
                    lineStyles[lineCount] = -65535; // marks a two-column line
                    pipePosition = -1;
                } else {
                    lineLeft[lineCount] = text.substring(currentLine + 1, forwardPos);
                    lineStyles[lineCount] = pipeBehaviour;
                }

                currentLine = forwardPos;
                currentPosition = forwardPos;

                if (splitWord) {
                    currentLine--;
                }
                lineCount++;
                lastWhiteSpace = -1;
                needsWrapping = false;
                if (newPipeBehaviour != -1) {
                    pipeBehaviour = newPipeBehaviour;
                }

                // Track maximum width
                int lineWidth;
                if ((lineWidth = measureText(font, lineLeft[lineCount - 1])) > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
            }
        }

        // Calculate page count
        pageCount = 0;
        while (pageCount * linesPerPage < lineCount) {
            pageCount++;
        }
        maxScroll = lineCount - linesPerPage;

        isTextScrolling = true;
        isLoading = false;
        System.gc();
    }

    private static void drawLines(int font, int lx, int ly, int row) {
        if (!isTextScrolling) {
            return;
        }

        for (int line = row; line < row + linesPerPage && line < lineCount; line++) {
            // Skip invalid line index
            if (line < 0 || line >= 150) {
                continue;
            }

            int lineBehaviour = lineStyles[line];
            int dx = lx;
            boolean hasTwoSegments = false;

            // Line with two columns
            if (lineBehaviour == -65535) {
                lineBehaviour = 20;
                hasTwoSegments = true;
            }

            // Align center
            if ((lineBehaviour & 1) != 0) {
                dx = lx + (wrapWidth >> 1);
            }

            // Align right
            if ((lineBehaviour & 8) != 0) {
                dx = lx + wrapWidth;
            }

            drawText(font, lineLeft[line], dx, ly, lineBehaviour);

            if (hasTwoSegments) {
                drawText(font, lineRight[line], dx + wrapWidth, ly, 24);
            }

            ly += getFontHeight(font);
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
        if ((textTotalHeight = lineCount * getFontHeight(font)) < textBoxHeight) {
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

    private static void resetInput() {
        if (!inputInit) {
            inputInit = true;
            inputText = "";
        }
    }

    private static String editText(String title, String initialText, int type, int maxLength) {
        inputType = type;
        keyChars = loadBytes(0, 0, 51, (byte[]) null);
        keyCharOffsets = loadBytes(0, 51, 11, (byte[]) null);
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
        boolean wasHelpOpen = isHelpOpen;
        isHelpOpen = false;
        resetSession();
        fullRedraw = true;
        inputActive = true;
        inputInit = false;

        // Input loop
        while (!inputDone && gameThread != null) {
            while (isDialogOpen) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) {
                    break;
                }
            }
            renderFrame();
            tickGame();
            if (gameThread == null) {
                break;
            }

            instance.render();

            // Wait until the frame has been painted
            do {
                needsUpdate = false;
                try {
                    Thread.yield();
                } catch (Exception e) {}
            } while (!threadReady || needsUpdate);
            fullRedraw = false;
        }

        keyChars = null;
        keyCharOffsets = null;
        inputMode = false;
        isHelpOpen = wasHelpOpen;

        return inputText;
    }

    // Multi-tap text entry: repeated presses of one key within a second cycle its letters
    private static void handleKey(int key) {
        if (hasKey(key, 46)) {
            lastKeySlot = -1;
            return;
        }

        int slot;
        if ((slot = keyToSlot(key)) != -1) {
            resetInput();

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
        if (hasKey(key, 262148)) {
            inputDone = true;
            return;
        }

        // Delete last character
        if (hasKey(key, 196625)) {
            resetInput();
            if (inputText.length() > 0) {
                inputText = inputText.substring(0, inputText.length() - 1);
                charCycleIndex = 0;
                textChanged = true;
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
                graphics2.setColor(r << 8 & 0xFF0000 | g & 0xFF00 | b >> 8 & 0xFF);
                graphics2.fillRect(x, yPos >> 8, w, bandHeight);
                r += rDelta;
                g += gDelta;
                b += bDelta;
            }
            return;
        }
    }

    private static void updateTimer() {
        if (lastCommitTime > currentTime) {
            lastCommitTime = currentTime - 1000;
        }

        if (currentTime - lastCommitTime > 200) {
            commitPending();
            lastCommitTime = currentTime;
        }
    }

    private static void drawIntroText() {
        if (!isFirstFrame || !introVisible) {
            // Clear screen
            graphics2.setColor(0);
            graphics2.fillRect(0, 0, 176, 208);

            graphics2.setColor(16777215);
            String menuMsg = labels[18];

            // Animate dots
            dotCount++;
            if (dotCount > 3 || dotCount < 1) {
                dotCount = 1;
            }

            int textWidth = measureText(0, menuMsg);
            for (int i = 0; i < dotCount; i++) {
                menuMsg = menuMsg + '.';
            }

            drawText(0, menuMsg, 88 - (textWidth >> 1), 104, 36);

            if (!isFirstFrame) {
                return;
            }
        }

        if (introVisible && loadingStep >= 0) {
            clearScreen(false, false);

            int startX = 0;
            int startY = 0;

            drawImageAligned(1, 88, 21, 3, 0);
            drawImageAligned(0, 88, 205, 33, 0);
            int baseIndex = 0;

            graphics2.setColor(16777215);
            outlineColor = 8105727;
            drawText(512, labels[30], 88, 103, 33);

            int animStep = loadingStep % 10;
            int prevFrame = loadingFrame;

            if (animStep == 0) {
                loadingFrame = (loadingFrame + 1) % 6;
            } else {
                int posX = 3;
                if (animStep != 1) {
                    // First item
                    drawImageAligned(2 + prevFrame, 3, 103, 20, 0);
                    posX += 19;

                    // Intermediate items
                    int imgIdx = 2 + prevFrame;
                    for (int j = 1; j < animStep - 1; j++) {
                        drawImageAligned(imgIdx, posX, 103, 20, 0);
                        posX += 19;
                    }

                    // Final item
                    drawImageAligned(2 + prevFrame, posX, 103, 20, 0);
                } else {
                    drawImageAligned(2 + prevFrame, 3, 103, 20, 0);
                }
            }

            loadingStep++;
        }
    }

    private static void initParticles() {
        sunStartTime = 0;
        textScrollOffset = 0;
        soundPlaying = false;
        menuSpacing = 0;
        sunVisible = false;
        sunX = 0;
        sunY = 0;
        sunStartY = 0;
        sunEndY = 0;
        sceneStep = 0;
        balloonX = new int[3];
        balloonY = new int[3];
        balloonFrames = new int[3];
        balloonDirs = new int[3];
        balloonTimers = new int[3];
        balloonNow = currentTime;
        for (int i = 0; i < 3; i++) {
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
        effectType = new int[30];
        for (int i = 0; i < 30; i++) {
            effectExpire[i] = -1;
        }
    }

    // Spawn a single effect in the circular buffer
    private static void spawnEffect(int x0, int y0, int x1, int y1, int id) {
        effectIndex++;
        if (effectIndex >= 30) {
            effectIndex = 0;
        }

        effectX0[effectIndex] = x0;
        effectY0[effectIndex] = y0;
        effectX1[effectIndex] = x1;
        effectY1[effectIndex] = y1;
        effectExpire[effectIndex] = currentTime + 750; // effect lasts 750ms
        effectType[effectIndex] = id;
    }

    private static void drawEffects() {
        for (int i = 0; i < 30; i++) {
            if (effectExpire[i] != -1 && currentTime < effectExpire[i]) {
                int t = 750 - (effectExpire[i] - currentTime); // elapsed time
                int x = effectX0[i] + (effectX1[i] - effectX0[i]) * t / 750;
                int y = effectY0[i] + (effectY1[i] - effectY0[i]) * t / 750;
                drawImageAligned(effectType[i], x, y, 3, 0);
            }
        }
    }

    private static void initMenu() {
        updateSoundFlag();
        introVisible = true;

        menuSpacing = 147 - getFontHeight(1024) * 7;
        menuSpacing /= 6;
        if (menuSpacing > 2) {
            menuSpacing = 2;
        }
        if (menuSpacing < 0) {
            menuSpacing = 0;
        }
        showBackKey = false;
    }

    private static void updateSoundFlag() {
        if (settings[9] == 1) {
            resourceIndex[146] = 0;
            return;
        }
        resourceIndex[146] = 2;
    }

    private static void startTransition(int target, int param) {
        resetDrag();
        transitionTarget = target;
        transitionParam = param;
        menuTimer = 0;
        menuChanged = true;
    }

    private static void handleAction(int action) {
        if (action == 1 || action == 20 || action == 21) {
            boolean hard = false;
            if (action == 21) {
                hard = true;
            }
            hardMode = hard;
            if (hardMode && hardProgress > 1 || !hardMode && normalProgress > 1) {
                pushMenu(9);
            } else {
                startTransition(1, 0);
            }
        }

        if (action == 0) {
            resetPlayer();
            menuChanged = true;
        }

        if (action == 11) {
            menuChanged = true;
            spawnEnemy();
        }

        if (action == 16) {
            tickEnemy();
            menuChanged = true;
        }

        if (action == 10) {
            menuChanged = true;
        }
    }

    private static void resetSunTimer() {
        sunStartTime = currentTime;

        // Sun arc from y 166 to y 20
        sunStartY = 166;
        sunEndY = 20;
    }

    private static void drawSunScene() {
        fillArea(0, 0, 176, 208);
        clearScreen(false, false);

        // Restrict drawing to the area behind the sun
        int posX = sunX < 176 ? sunX - 18 : sunX;
        int posY = sunY > 0 ? sunY + 18 : sunY;
        fillArea(0, posY, posX, 208 - posY);

        if (currentTime > sunStartTime + 200) {
            clearScreen(false, false);
            drawImageAligned(9, 88, 104, 3, 0);
        }

        if (currentTime > sunStartTime + 2000) {
            clearScreen(false, false);
            drawImageAligned(0, 88, 190, 33, 0);
            drawImageAligned(11, 88, 75, 3, 0);
        }

        if (currentTime > sunStartTime + 4000) {
            clearScreen(false, false);
            drawImageAligned(10, 88, 104, 3, 0);
        }
        fillArea(0, 0, 176, 208);

        if (sunVisible && currentTime < sunStartTime + 6000) {
            drawImageAligned(12, sunX, sunY, 3, 0);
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
                startSound(2, 1);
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

                int particleType = randomPositive() % 3 + 13;
                spawnEffect(sunX - 18, sunY + 18, targetX, targetY, particleType);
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
        graphics2.setColor(5541794);
        graphics2.fillRect(0, 0, 176, 208);

        if (withBalloons) {
            updateBalloons();
        }
        if (withLogo) {
            drawImageAligned(1, 88, 21, 3, 0);
        }
    }

    private static void updateBalloons() {
        balloonNow = currentTime;
        if (balloonNow > nextBalloonTime) {
            nextBalloonTime = balloonNow + 1500;
            int freeSlot = -1;
            for (int i = 0; i < 3; i++) {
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
        for (int i = 0; i < 3; i++) {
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
                drawImageAligned(balloonFrames[i], balloonX[i], balloonY[i], 20, 0);
            }
        }
    }

    private static void drawMenu() {
        int state = levelStates[currentLevel];
        boolean dialog = false;
        boolean flag = false;
        boolean paused = false;
        if (!isHelpOpen && isTutorial) {
            paused = true;
        }
        boolean animate = !paused;

        if (!introVisible) {
            graphics2.setColor(3186627);
            graphics2.fillRect(0, 0, 176, 208);
            return;
        }

        if (!hasIntro) {
            if (state != 0 && state != 3 && state != 6 && state != 8 && state != 7) {
                flag = true;
            } else {
                dialog = true;
            }
        }

        clearScreen(animate, dialog);

        if (flag) {
            String title = labels[dialogIndex];
            if (state == 0) {
                title = labels[51];
            }

            graphics2.setColor(2763298);
            outlineColor = 8105727;
            drawText(513, title, 88, 13, 17);
        }
    }

    private static void checkPaused(int mode) {
        if (mode == 0) {
            if (settings[0] == 0) {
                soundPlaying = false;
                return;
            }
            if (!soundPlaying) {
                soundPlaying = true;
            }
        }
    }

    private static void handleEvent(int eventID) {
        // Scrolling text window
        if (eventID == 5) {
            graphics2.setColor(3355435);

            drawLines(1024, 8, 36, textScrollOffset);

            boolean canScrollUp = false;
            if (textScrollOffset > 0) {
                canScrollUp = true;
            }

            boolean canScrollDown = false;
            if (textScrollOffset + linesPerPage < lineCount) {
                canScrollDown = true;
            }

            drawScrollArrows(canScrollUp, canScrollDown);

            drawSoftKeys(-1, showBackKey ? 50 : 5);
        }

        if (eventID == 9) {
            drawCursor();
        }
    }
}
