import javax.microedition.lcdui.game.GameCanvas;

public final class GameMenuCanvas extends GameCanvas implements Runnable {
    public static int[] workBuffer;
    public static int workOffset;
    public static int workLength;
    public static final byte[] endChunkName = "IEND".getBytes();
    public static final byte[] idatChunkType = "IDAT".getBytes();
    public static int scrollX;
    public static int scrollY;
    public static int pointerX;
    public static int pointerY;
    public static String[] stringTable = new String[74];
    public static int[] keyCounts = new int[5];
    public static int[] enemyStats = new int[5];
    public static String[] labels2 = new String[150];
    public static int stateCounter;
    public static AnimFrame[] cells;
    public static int[] tileX;
    public static int[] tileY;
    public static int targetCell;
    public static int shakeEnd;
    public static int shakeStart;
    public static int shakeRow;
    public static int shakeCol;
    public static int activeTimers;
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static boolean hintVariant;
    public static int hintId;
    public static int hintEndTime;
    public static int hintColor;
    public static int hintFrameStyle;
    public static boolean largeHint;
    public static int hintStep;
    public static int hintAutoTime;
    public static int hintTarget;
    public static int hintPhase;
    public static int hintCounter;
    public static int gameTime;

    // Draws the countdown indicator over cells that carry a running timer (flag 0x40).
    // With mainBoard false, the 16 tutorial cells starting at index 64 are used instead.
    private static void drawCellTimers(boolean mainBoard) {
        int cell = 0;
        int y = boardOffsetY + 4;
        boolean done = false;
        if (mainBoard && activeTimers == 0) {
            return;
        }
        if (!mainBoard) {
            cell += 64;
        }
        for (int row = 0; !done && row < 8; row++) {
            int x = boardOffsetX + 4;
            for (int col = 0; !done && col < 8; col++) {
                if (!mainBoard) {
                    int tile = cell - 64;
                    if (tile >= 16) {
                        done = true;
                        continue;
                    }
                    x = tileX[tile];
                    y = tileY[tile];
                }
                int remaining;
                if ((cells[cell].flags & 0x40) != 0 && (remaining = cells[cell].endTime - gameTime) < cells[cell].duration && remaining > 0) {
                    drawSprite(38 + (2 - remaining * 2 / cells[cell].duration - 1), x + 9, y + 9, 3, 0);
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
        setClip(boardOffsetX + 4 - 1, boardOffsetY + 4 - 1, 153, 153);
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
                    int tile = cell - 64;
                    if (tile >= 16) {
                        done = true;
                        continue;
                    }
                    x = tileX[tile];
                    y = tileY[tile];
                }
                if ((cells[cell].flags & 0x80) == 0 && (cells[cell].flags & 0x200) == 0) {
                    int offsetX = 0;
                    int offsetY = 0;
                    int duration = cells[cell].duration;
                    int alpha = 100;
                    if ((cells[cell].flags & 0x2000) != 0) {
                        offsetX = cells[cell].targetX - x;
                        offsetY = cells[cell].targetY - y;
                    }
                    if ((cells[cell].flags & 8) != 0) {
                        if (gameTime > cells[cell].endTime) {
                            break;
                        }
                        offsetX = (cells[cell].targetX - x) * (cells[cell].endTime - gameTime) / duration;
                        offsetY = (cells[cell].targetY - y) * (cells[cell].endTime - gameTime) / duration;
                    }
                    if ((cells[cell].flags & 0x100) != 0) {
                        offsetX = (cells[targetCell].targetX - cells[cell].targetX) * (duration - (cells[cell].endTime - gameTime)) / duration;
                        offsetY = (cells[targetCell].targetY - cells[cell].targetY) * (duration - (cells[cell].endTime - gameTime)) / duration;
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
        setClip(0, 0, 176, 208);
    }

    private static void resetHint() {
        hintId = -1;
        largeHint = false;
        hintStep = 0;
        hintAutoTime = -1;
        hintFrameStyle = 1;
        hintTarget = -1;
        hintPhase = 0;
    }

    private static int getPanelHeight() {
        if (largeHint) {
            return 160;
        }
        return 80;
    }

    private static int getPanelWidth() {
        return 160;
    }

    // Shows the hint panel with the given id centred on the board for the given time.
    private static void showHint(int hint, int duration) {
        hintId = hint;
        hintTarget = -1;
        hintStep = 0;
        hintAutoTime = -1;
        largeHint = false;
        hintPhase = 0;
        if (hint >= 6) {
            largeHint = true;
            hintAutoTime = gameTime + 1500;
        }
        hintColor = 2144233;
        String text;
        switch (hint) {
            case 0:
                hintColor = 13375004;
                text = stringTable[58];
                break;
            case 1:
                hintColor = 2144233;
                text = replacePlaceholder(stringTable[57], new StringBuffer().append(hintCounter).toString(), 1);
                break;
            case 2:
                hintColor = 2144233;
                text = stringTable[61];
                break;
            case 3:
                hintColor = 13375004;
                if (hintVariant) {
                    text = stringTable[60];
                    break;
                }
                text = stringTable[59];
                break;
            case 4:
                hintColor = 2144233;
                text = stringTable[62];
                break;
            case 5:
                {
                    hintColor = 2144233;
                    String partial;
                    text = replacePlaceholder(partial = replacePlaceholder(stringTable[63], firstHintValue(), 1), secondHintValue(), 2);
                    break;
                }
            case 6:
                text = stringTable[64];
                hintFrameStyle = 0;
                break;
            case 7:
                text = stringTable[65];
                hintFrameStyle = 0;
                break;
            case 8:
                text = stringTable[66];
                hintFrameStyle = 0;
                break;
            case 9:
                text = stringTable[67];
                hintFrameStyle = 0;
                break;
            case 10:
                text = stringTable[68];
                hintFrameStyle = 0;
                break;
            case 11:
                text = stringTable[69];
                hintFrameStyle = 0;
                break;
            case 12:
                text = stringTable[70];
                hintFrameStyle = 0;
                break;
            case 13:
                text = stringTable[71];
                hintFrameStyle = 0;
                break;
            default:
                {
                    hintId = -1;
                    return;
                }
        }
        int centerX = boardOffsetX + 80 + 9;
        int centerY = boardOffsetY + 80 + 9;
        int panelHeight = getPanelHeight();
        int panelWidth = getPanelWidth();
        drawWrappedText(hintFrameStyle, text, centerX - (panelWidth >> 1), centerY - (panelHeight >> 1), panelWidth, panelHeight, 4, 4, 15, true);
        hintEndTime = gameTime + duration;
    }

    // Places 16 tutorial cells around position pos and assigns their pieces.
    private static void layoutTutorialGrid(int first, int pos) {
        cells[first].targetX = tileX[pos] + 19;
        cells[first].targetY = tileY[pos];
        tileX[pos + 1] = tileX[pos];
        tileY[pos + 1] = tileY[pos];
        tileX[pos + 2] = tileX[pos] - 19;
        tileY[pos + 2] = tileY[pos];
        tileX[pos + 3] = tileX[pos] - 19;
        tileY[pos + 3] = tileY[pos] - 19;
        tileX[pos + 4] = tileX[pos];
        tileY[pos + 4] = tileY[pos] - 19;
        tileX[pos + 5] = tileX[pos] + 19;
        tileY[pos + 5] = tileY[pos] - 19;
        tileX[pos + 6] = tileX[pos] - 19;
        tileY[pos + 6] = tileY[pos] + 19;
        tileX[pos + 7] = tileX[pos];
        tileY[pos + 7] = tileY[pos] + 19;
        tileX[pos + 8] = tileX[pos] + 19;
        tileY[pos + 8] = tileY[pos] + 19;
        tileX[pos + 9] = tileX[pos] - 19 - 19;
        tileY[pos + 9] = tileY[pos] + 19;
        tileX[pos + 10] = tileX[pos] - 19 - 19;
        tileY[pos + 10] = tileY[pos];
        tileX[pos + 11] = tileX[pos] - 19 - 19;
        tileY[pos + 11] = tileY[pos] - 19;
        tileX[pos + 12] = tileX[pos] - 19 - 19;
        tileY[pos + 12] = tileY[pos] - 19 - 19;
        tileX[pos + 13] = tileX[pos] - 19;
        tileY[pos + 13] = tileY[pos] - 19 - 19;
        tileX[pos + 14] = tileX[pos];
        tileY[pos + 14] = tileY[pos] - 19 - 19;
        tileX[pos + 15] = tileX[pos] + 19;
        tileY[pos + 15] = tileY[pos] - 19 - 19;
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

    // Resets the tutorial cells (64..79) and arranges them for the given hint.
    private static void setupTutorial(int hint) {
        for (int i = 0; i < 16; i++) {
            int cell = i + 64;
            cells[cell].flags &= ~0x3ff8;
            cells[cell].flags &= ~7;
            cells[cell].kind = 0;
            cells[cell].targetX = 0;
            cells[cell].targetY = 0;
            cells[cell].endTime = -1;
        }
        int usedTiles = 0;
        switch (hint) {
            case 6:
                tileX[0] = 76 + (boardOffsetX + 4);
                tileY[0] = 76 + (boardOffsetY + 4);
                cells[64].targetX = tileX[0];
                cells[64].targetY = tileY[0] - 19;
                cells[64].flags |= 0x2000;
                tileX[1] = tileX[0];
                tileY[1] = tileY[0];
                tileX[2] = tileX[0] - 19;
                tileY[2] = tileY[0];
                cells[64].flags |= 2;
                cells[65].flags |= 1;
                cells[66].flags |= 4;
                usedTiles = 3;
                break;
            case 7:
                tileX[0] = 76 + (boardOffsetX + 4) + 19;
                tileY[0] = 76 + (boardOffsetY + 4);
                cells[64].targetX = tileX[0];
                cells[64].targetY = tileY[0];
                cells[64].flags |= 0x400;
                tileX[1] = tileX[0] - 19;
                tileY[1] = tileY[0];
                tileX[2] = tileX[0] - 38;
                tileY[2] = tileY[0];
                tileX[3] = tileX[0] - 57;
                tileY[3] = tileY[0];
                cells[64].flags |= 3;
                cells[65].flags |= 2;
                cells[66].flags |= 4;
                cells[67].flags |= 1;
                usedTiles = 4;
                break;
            case 8:
                tileX[0] = 76 + (boardOffsetX + 4) - 19;
                tileY[0] = 76 + (boardOffsetY + 4);
                tileX[1] = tileX[0];
                tileY[1] = tileY[0];
                cells[64].targetX = tileX[0] + 19;
                cells[64].targetY = tileY[0];
                cells[64].flags |= 0x2000;
                cells[64].flags |= 5;
                cells[65].flags |= 2;
                cells[64].kind = 6;
                usedTiles = 2;
                break;
            case 9:
                tileX[0] = 76 + (boardOffsetX + 4);
                tileY[0] = 76 + (boardOffsetY + 4);
                cells[64].flags |= 0x2000;
                layoutTutorialGrid(64, 0);
                usedTiles = 9;
                break;
            case 10:
                tileX[0] = 76 + (boardOffsetX + 4);
                tileY[0] = 76 + (boardOffsetY + 4);
                cells[64].flags |= 0x2000;
                layoutTutorialGrid(64, 0);
                cells[64].kind = 4;
                cells[65].kind = 4;
                usedTiles = 9;
                break;
            case 11:
                tileX[0] = 76 + (boardOffsetX + 4);
                tileY[0] = 76 + (boardOffsetY + 4);
                cells[64].flags |= 0x2000;
                layoutTutorialGrid(64, 0);
                cells[64].kind = 5;
                cells[65].kind = 5;
                usedTiles = 9;
                break;
            case 12:
                tileX[0] = 76 + (boardOffsetX + 4);
                tileY[0] = 76 + (boardOffsetY + 4);
                layoutTutorialGrid(64, 0);
                cells[64].flags |= 4;
                tileX[1] += 19;
                usedTiles = 9;
                break;
            case 13:
                tileX[0] = 76 + (boardOffsetX + 4);
                tileY[0] = 76 + (boardOffsetY + 4);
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
        // Hide the tutorial cells that this hint does not use.
        for (int i = usedTiles; i < 16; i++) {
            cells[64 + i].flags |= 0x80;
        }
    }

    // Starts the animation of the tutorial cells for the given hint.
    private static void startTutorialAnimation(int hint) {
        switch (hint) {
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
}
