import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameMenuCanvas
extends GameCanvas implements Runnable {
    public static int[] workInts;
    public static int workValue;
    public static final byte[] headerChunkName = "IHDR".getBytes();
    public static final byte[] paletteChunkName = "PLTE".getBytes();
    public static final byte[] endChunkName = "IEND".getBytes();
    public static final byte[] dataChunkName = "IDAT".getBytes();
    public static short[][] levelMap;
    public static byte[] pngBuffer = new byte[4096];
    public static byte[] dataBuffer = new byte[22756];
    public static int imageWidth;
    public static int imageHeight;
    public static int imageCursor;
    public static Image[] images = new Image[99];
    public static boolean[] imageFlags;
    public static int imageCount;
    public static Font fontBoldSmall = Font.getFont(64, 1, 8);
    public static Font fontBold = Font.getFont(64, 1, 0);
    public static Font fontBoldLarge = Font.getFont(64, 1, 16);
    public static Font fontPlain = Font.getFont(0, 0, 8);
    public static int textOutlineColor;
    public static int lastFontStyle = -1;
    public static int lastFontFrame = -1;
    public static Graphics lastFontGraphics = null;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 176;
    public static int clipHeight = 208;
    public static int frameCount;
    public static int frameTime;
    public static int playTime;
    public static int frameDelta;
    public static boolean blinkOn;
    public static int lastBlinkTime;
    public static boolean paused;
    public static int elapsedTime;
    public static int previousFrameTime;
    public static int sampleCount;
    public static int averageFrameTime;
    public static int startTime;
    public static int[] frameSamples = new int[4];
    public static byte[] options;
    public static byte[] resourceHeader;
    public static short[] resourceIndex;
    public static int[] resourceOffsets;
    public static boolean initialized;
    public static boolean startupComplete;
    public static byte defaultVolume;
    public static boolean isLoading;
    public static int loadingTicks;
    public static DataInputStream resourceStream;
    public static byte[] segmentData;
    public static int loadedSegment = -1;
    public static String[] labels = new String[74];
    public static int[] keyCodes = new int[20];
    public static boolean[] keyStates = new boolean[110];
    public static boolean[] keyPressedFlags = new boolean[20];
    public static int keyQueueSize = 0;
    public static boolean keyEventPending;
    public static Graphics graphics;
    public static boolean paintRequested = false;
    public static boolean paintDone;
    public static boolean gameStarted;
    public static boolean inGame;
    public static boolean loadingPaint;
    public static boolean hidden;
    public static boolean repaintNeeded;
    public static boolean fullRedraw;
    public static MainMidlet midlet;
    public static Thread gameThread;
    public static GameMenuCanvas instance;
    public static int lastKeyTime;
    public static Object syncLock = new Object();
    public static boolean idleFrame;
    public static boolean startRequested;
    public static boolean inSplash;
    public static boolean statusShown;
    public static boolean splashStarted;
    public static boolean menuInitialized;
    public static int statusItem;
    public static String statusText;
    public static int selectedIndex;
    public static int itemCount;
    public static int scrollOffset;
    public static int highlightedItem;
    public static int scrollTop;
    public static int pendingMenu;
    public static int returnMenu;
    public static int visibleRows;
    public static int statusTicks;
    public static int currentStore;
    public static int dialogState;
    public static int messageStyle;
    public static int messageWidth;
    public static int messageHeight;
    public static String messageText;
    public static boolean inputMode;
    public static int lineSpacing;
    public static int menuTimer;
    public static int menuState;
    public static int menuPhase;
    public static int menuTick;

    // Style bits: low 7 bits pick the font, 0x200 adds a drop shadow, 0x400 an outline.
    private static void drawString(int style, String text, int x, int y, int anchor) {
        setFontStyle(graphics, style & 0x7f);
        int color = graphics.getColor();
        graphics.setColor(textOutlineColor);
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

    private static int textWidth(int style, String text) {
        return fontFor(style).stringWidth(text);
    }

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
        if (y3 >= 0 && y1 <= 208) {
            int upperHeight = y2 - y1;
            int fullHeight = y3 - y1;
            int lowerHeight = y3 - y2;
            int upperSlope = 0;
            int fullSlope = 0;
            int lowerSlope = 0;
            // slopes in 8.8 fixed point
            if (upperHeight != 0) {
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
            return;
        }
    }

    private static void drawTriangleOutline(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x3, y3, x1, y1);
    }

    private static void initTimer() {
        startTime = (int) System.currentTimeMillis();
        frameTime = 0;
        elapsedTime = 0;
        previousFrameTime = 0;
        resetFrameTimer();
    }

    private static void resetFrameTimer() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        playTime = 0;
        paused = false;
        frameTime = (int) System.currentTimeMillis() - startTime;
        for (int index = 0; index < 4; index++) {
            frameSamples[index] = 0;
        }
        blinkOn = true;
        lastBlinkTime = 0;
    }

    // Smooths the frame time over the last four samples and toggles the blink flag every 300 ms.
    private static void updateFrameTimer() {
        frameCount++;
        previousFrameTime = frameTime;
        elapsedTime = (int) System.currentTimeMillis() - startTime;
        int step = elapsedTime - previousFrameTime;
        for (int index = 0; index < 3; index++) {
            frameSamples[index] = frameSamples[index + 1];
        }
        frameSamples[3] = elapsedTime;
        if (sampleCount < 4) {
            sampleCount++;
        }
        averageFrameTime = (elapsedTime - frameSamples[4 - sampleCount]) / sampleCount;
        frameDelta = frameTime;
        frameTime += averageFrameTime;
        frameTime += elapsedTime - frameTime >> 2;
        frameDelta = frameTime - frameDelta;
        if (step < -1000 || step > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (inGame && !paused) {
            playTime += frameDelta;
        }
        if (frameTime - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = frameTime;
        }
    }

    private static void loadOptions() {
        options = loadRecord("ropt");
        if (options == null || options.length != 10) {
            options = new byte[10];
            for (int index = 0; index < 10; index++) {
                options[index] = 0;
            }
            options[0] = 1;
            options[1] = 0;
        }
        defaultVolume = options[1];
        options[1] = 0;
    }

    private static void saveOptions() {
        saveRecord("ropt", options);
    }

    private static void loadResources() {
        try {
            openResource("i", 0L);
            resourceHeader = new byte[16];
            readBytes(0, 16, resourceHeader);
            resourceIndex = new short[248];
            for (int index = 0; index < 248; index++) {
                resourceIndex[index] = resourceStream.readShort();
            }
            resourceOffsets = new int[36];
            for (int index = 0; index < 36; index++) {
                resourceOffsets[index] = resourceStream.readInt();
            }
            closeResource();
            return;
        } catch (IOException e) {
            return;
        }
    }

    private static void paintFrame() {
        if (loadingPaint) {
            if (isLoading) {
                String text = labels[18];
                for (int index = 0; index < 1 + loadingTicks % 3; index++) {
                    text = text + '.';
                }
                loadingTicks++;
                int labelWidth;
                int boxWidth = (labelWidth = textWidth(0, labels[18] + "...")) + (labelWidth >> 2);
                int height = fontBoldSmall.getHeight();
                int top = 104 - (height >> 1) - height;
                graphics.setColor(0);
                graphics.fillRect(88 - (boxWidth >> 1) - 1, top + 2, boxWidth, height << 1);
                graphics.setColor(5541794);
                graphics.fillRect(88 - (boxWidth >> 1), top, boxWidth, height << 1);
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(88 - (boxWidth >> 1), top, boxWidth, height << 1);
                graphics.setColor(0xFFFFFF);
                drawString(0, text, 88 - (textWidth(0, labels[18] + "...") >> 1), 104, 36);
                isLoading = false;
                return;
            }
            paintLoadingScreen();
            return;
        }
        if (inputMode) {
            paintInputScreen();
            return;
        }
        if (!inGame) {
            paintMenu();
            return;
        }
        paintGame();
    }

    private static void tickGame(int step, int offset) {
        if (!initialized) {
            return;
        }
        updateFrameTimer();
        updateTimer();
        fullRedraw = true;
    }

    private static void requestRedraw() {
        isLoading = true;
        requestRepaintAndWait();
    }

    public final void hideNotify() {
        if (inSplash && !statusShown) {
            instance.keyPressed(resourceIndex[4] - 50);
        }
        fullRedraw = true;
        stopAllSounds();
        if (inGame) {
            returnToMenu();
        }
        hidden = true;
    }

    public final void showNotify() {
        resetKeys();
        fullRedraw = true;
        repaintNeeded = true;
        if (inSplash && !statusShown) {
            instance.keyPressed(resourceIndex[4] - 50);
        }
        hidden = false;
    }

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

    private static void openResource(String name, long offset) {
        try {
            tickGame(4, (int) offset);
            closeResource();
            DataInputStream stream = new DataInputStream(((Object) instance).getClass().getResourceAsStream("/" + name));

            while (offset > 0L) {
                offset -= stream.skip(offset);
            }

            resourceStream = stream;
        } catch (Exception e) {
        }

    }

    private static void readBytes(int offset, int length, byte[] buffer) throws IOException {
        int read;
        for (; length > 0; length -= read) {
            read = resourceStream.read(buffer, offset, length);
            offset += read;
        }
    }

    // Keeps the last loaded segment file in memory and opens a stream at the given position.
    private static void seekSegment(int segment, int position) {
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

        resourceStream = new DataInputStream(new ByteArrayInputStream(segmentData, position, size - position));
    }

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
            return buffer;
        } catch (IOException e) {
        }

        return buffer;
    }

    private static void loadLabels(int group) {
        if (labels[resourceIndex[30 + group]] != null) {
            return;
        }
        try {
            openResource("l", resourceOffsets[0]);

            for (int index = 0; index < 74; ++index) {
                labels[index] = resourceStream.readUTF();
            }

            closeResource();
        } catch (Exception e) {
        }
    }

    // Replaces the first "%<number>" placeholder in the text.
    private static String replaceToken(String text, String value, int number) {
        int position = text.indexOf("%" + number);
        if (position == -1) {
            return text;
        }
        return text.substring(0, position) + value + text.substring(position + 2, text.length());
    }

    private static void resetKeys() {
        keyQueueSize = 0;

        for (int index = 0; index < 110; ++index) {
            keyStates[index] = false;
        }

    }

    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();
        synchronized (syncLock) {
            syncLock.notifyAll();
        }

        boolean tooHigh = keyCode + 50 >= 110;
        boolean tooLow = keyCode < -50;
        if (tooHigh | tooLow) {
            return;
        }

        keyEventPending = true;
        if (keyQueueSize >= 19) {
            resetKeys();
        }

        keyCodes[keyQueueSize] = keyCode + 50;
        keyPressedFlags[keyQueueSize] = true;
        ++keyQueueSize;
    }

    public final void keyReleased(int keyCode) {
        boolean tooHigh = keyCode + 50 >= 110;
        boolean tooLow = keyCode < -50;
        if (tooHigh | tooLow) {
            return;
        }

        keyEventPending = true;
        if (keyQueueSize >= 19) {
            resetKeys();
        }

        keyCodes[keyQueueSize] = keyCode + 50;
        keyPressedFlags[keyQueueSize] = false;
        ++keyQueueSize;
    }

    private static void processKeys() {
        for (int index = 0; index < keyQueueSize; ++index) {
            int key = keyCodes[index];
            if (keyPressedFlags[index]) {
                keyStates[key] = true;
                if (inputMode) {
                    handleInputKey(key);
                } else if (!inGame) {
                    handleMenuKey(key);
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

        keyQueueSize = 0;
    }

    // Values from 65536 up encode a list: count in the high half, start in resourceIndex in the low half.
    private static boolean containsValue(int value, int entry) {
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

    private static int keyToDigit(int key) {
        int digit = key - 98;
        return digit >= 0 && digit <= 9 ? digit : -1;
    }

    private void requestPaint() {
        paintDone = false;
        paintRequested = true;
        this.repaint();
        this.serviceRepaints();
    }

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

    private static void initOnce() {
        if (initialized) {
            return;
        }
        initTimer();
        loadOptions();
        initFlags();
        initMenuState();
        loadLabels(0);
        initialized = true;
        loadImageGroup(0);
        startupComplete = true;
    }

    public final void run() {
        initialized = false;
        currentStore = -1;
        paintDone = true;
        loadResources();
        initOnce();
        gameStarted = false;
        inGame = false;
        loadingPaint = false;
        repaintNeeded = false;
        fullRedraw = true;
        inputMode = false;
        isLoading = false;
        hidden = false;
        refreshMenu();
        resetKeys();
        mainLoop:
        while (true) {
            if (gameThread == null) {
                return;
            }
            idleFrame = false;
            do {
                if (!hidden) {
                    updateFrameTimer();
                    processKeys();
                    if (gameThread == null) {
                        return;
                    }
                    if (inputMode) {
                        fullRedraw = false;
                        repaintNeeded = true;
                    } else if (inGame) {
                        if (!isRunning()) {
                            if (gameThread == null) {
                                return;
                            }
                            finishRound();
                            resetFrameTimer();
                            gameStarted = false;
                            inGame = false;
                            fullRedraw = true;
                            repaintNeeded = false;
                            refreshMenu();
                            resetKeys();
                        }
                    } else if (!updateScroll()) {
                        if (gameThread == null) {
                            return;
                        }
                        repaintNeeded = false;
                        fullRedraw = true;
                        inGame = true;
                        if (!gameStarted) {
                            clearStatus();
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
                    if (lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                        inactive = true;
                    }
                    if (canSleep & inactive) {
                        synchronized (syncLock) {
                            try {
                                syncLock.wait(10000L);
                            } catch (Exception e) {
                                lastKeyTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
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

    public static void stopGame() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void endSession() {
        midlet.shutdown();
    }

    private static void returnToMenu() {
        stopAllSounds();
        inGame = false;
        fullRedraw = true;
        refreshMenu();
    }

    private static void initFlags() {
        inSplash = true;
        pendingMenu = -1;
        splashStarted = false;
        menuInitialized = false;
        highlightedItem = -1;
        returnMenu = -1;
        statusShown = false;
    }

    private static void setPendingMenu(int menu) {
        pendingMenu = menu;
    }

    private static void refreshMenu() {
        if (inSplash) {
            loadImageGroup(1);
            loadLabels(1);
            loadSoundGroup(0);
            options[0] = 0;
            showStatusFor(9);
            return;
        }
        visibleRows = 147 / (fontHeightOf(1024) + lineSpacing);
        startRequested = false;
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

    private static void clearStatus() {
        statusText = null;
    }

    private static boolean updateScroll() {
        if (inSplash) {
            if (!statusShown) {
                if (!splashStarted) {
                    startSplash();
                    splashStarted = true;
                }
                updateSplash();
            }
            repaintNeeded = true;
            return true;
        }
        if (startRequested) {
            return false;
        }
        // keep the selected entry inside the visible rows
        while (scrollTop > selectedIndex) {
            --scrollTop;
        }
        while (scrollTop + visibleRows <= selectedIndex) {
            ++scrollTop;
        }
        if (scrollOffset == 0) {
            fontHeightOf(1024);
        }
        repaintNeeded = true;
        return true;
    }

    private static boolean showStatusFor(int item) {
        short kind = resourceIndex[144 + (item * 4 + 1)];
        if (!statusShown && kind == 1) {
            statusShown = true;
            statusItem = item;
            statusText = replaceToken(labels[3], labels[resourceIndex[144 + (item * 4 + 3)]], 1);
            wrapLines(1024, statusText, 160, 147, false);
            statusTicks = 0;
            return false;
        }
        return true;
    }
}
