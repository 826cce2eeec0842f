import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameMenuCanvas extends GameCanvas implements Runnable {

   public static int[] palette;
   public static int cursorX2;
   public static int cursorY2;
   public static short[][] levelMap;
   public static byte[] pngBuffer = new byte[4096];
   public static byte[] dataBuffer = new byte[22756];
   public static boolean soundEnabled;
   public static int fontHeight;
   public static int currentMusicIndex;
   public static Sound[] sounds;
   public static boolean showOverlay = false;
   public static Font smallFont = Font.getFont(64, 1, 8);
   public static Font mediumFont = Font.getFont(64, 1, 0);
   public static Font largeFont = Font.getFont(64, 1, 16);
   public static int backColor;
   public static int pendingAction = -1;
   public static int pendingState = -1;
   public static int menuIndex = 0;
   public static int frameTime;
   public static int stateTimer;
   public static int stateCounter;
   public static int waitTime;
   public static int[] keyBuffer = new int[4];
   public static byte[] dataTable;
   public static short[] shortTable;
   public static int[] intTable;
   public static byte[] byteTable;
   public static int activeIndex = -1;
   public static String[] labels = new String[74];
   public static boolean[] unlockFlags = new boolean[110];
   public static boolean[] optionFlags = new boolean[20];
   public static Graphics graphics2;
   public static boolean repaintPending = false;
   public static ByteArrayOutputStream recordBytes;
   public static DataOutputStream recordWriter;
   public static ByteArrayInputStream loadBuffer;
   public static DataInputStream dataStream;
   public static int counter;
   public static int[] scoreTable;
   public static String[] dialogLines;
   public static int menuTop;
   public static int menuLeft;
   public static int menuWidth;
   public static int maxMenuIndex;
   public static int menuItemHeight;
   public static int menuScroll;
   public static int menuCount;
   public static int menuX;
   public static int menuY;
   public static int menuHeight;
   public static int menuSpacing;
   public static String enteredName;
   public static int maxInputLength;
   public static int equippedSlot;
   public static int menuOffset;
   public static int damageDealt;
   public static boolean isCritical;
   public static String inputText;
   public static boolean inputEnabled;
   public static int cursorIndex;
   public static int scrollOffset;
   public static Random randomGen;
   public static int[] particleX;
   public static int[] lineCounts;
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
   public static int boardBottom;
   public static int displayScore;
   public static int clickedIndex;
   public static int highlightIndex;
   public static int hoverTime;
   public static int fadeEnd;
   public static int fadeStart;
   public static int clickedRow;
   public static int clickedCol;
   public static int fadeTarget;
   public static int sidePanelMidX;
   public static int headerTextY;
   public static int sidePanelX;
   public static int headerY;
   public static int blinkTime;
   public static int blinkDir;
   public static int levelTotal;
   public static int levelDone;
   public static int moveCount;
   public static boolean autoPlay;
   public static boolean autoSolve;
   public static boolean autoHint;
   public static int animating;
   public static int chestGold;
   public static int hintIndex;
   public static int hintTick;
   public static int keyItemId;
   public static int chestItemId;
   public static int boardOffsetX;
   public static int boardOffsetY;
   public static int viewWidth;
   public static boolean initialized;
   public static int barWidth;
   public static boolean fixedAnchor;
   public static int anchorX;
   public static int anchorY;
   public static int[] boardCells;
   public static int lastSelected;
   public static String nameBuffer;
   public static int keyRepeatTimer;
   public static int inputDelay;
   public static int lastKey;
   public static byte[] levelMasks;
   public static boolean bonusUsedA;
   public static boolean bonusUsedB;
   public static boolean bonusUsedC;
   public static int barMargin;
   public static int boardGap;
   public static int barInset;
   public static int topSpace;
   public static int barRight;
   public static int hoverRow;
   public static int hoverCol;
   public static int dropCell;
   public static int gameState;
   public static int gameTime;
   public static int glowLevel;
   public static boolean hardMode;

   // One board cell: its kind, state flags and animation timing.
   static final class AnimFrame {
      public int kind;
      public int flags;
      public int groupId;
      public int level;
      public int stamp;
      public int span;
   }

   private static void handleKey(int keyCode, int eventType) {
      if (eventType == 5) {
         if (isKeyPressed(keyCode, 43)) {
            inputEnabled = false;
            activateItem(12, 1);
         } else if (isKeyPressed(keyCode, 131074)) {
            damageDealt++;
            if (damageDealt > maxMenuIndex) {
               damageDealt = maxMenuIndex;
            }
         } else if (isKeyPressed(keyCode, 131072)) {
            damageDealt--;
            if (damageDealt < 0) {
               damageDealt = 0;
            }
         }
      }

      if (eventType == 9)
         handleSelect(keyCode);
   }

   private static void handleActionEvent(int keyCode, int eventType) {
      if (eventType == 9) {
         confirmExit();
      }
   }

   private static void handleSoftKey(int keyCode) {
      if (keyCode == 12 || keyCode == 13)
         handleMenuKey(keyCode);
      if (keyCode == 0) {
         if (!isCritical && dataTable[0x0] == 1) {
            isCritical = true;
         }
      }
   }

   // Keys 12 and 13 open one of the two high score tables; key 9 closes the dialog.
   private static void handleMenuKey(int keyCode) {
      if (keyCode == 12 || keyCode == 13) {
         int offset = 0;
         if (keyCode == 12) {
            offset = 1;
         }
         int table = 1 - offset;
         loadScores(table);
         damageDealt = 0;
         wrapLines(1024, buildHighScoreText(), 160, 153, true);
      }
      if (keyCode == 9) {
         closeDialog();
      }
   }

   private static String getGameCode() {
      return "GH";
   }

   private static int getDefaultIndex() {

      return 0;
   }

   private static int getDefaultCount() {

      return 0;
   }

   // buildHighScoreText(): builds display text for the high score screen.
   // Each of the ten entries: '\u0014', scoreTable[10 + i], ". ", name, '\u0015', scoreTable[i].
   private static String buildHighScoreText() {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < 10; ++i) {
         buffer.append('\u0014').append(scoreTable[i + 10]).append(". ").append(dialogLines[i]).append('\u0015').append(String.valueOf(scoreTable[i]));
      }
      return buffer.toString();
   }

   // loadPlayerName(): saved player name (used to prefill input).
   private static String loadPlayerName() {
      String name = "";
      byte[] data;
      if ((data = readRecord("hsname")) != null) {
         try {
            loadBuffer = new ByteArrayInputStream(data);
            dataStream = new DataInputStream(loadBuffer);
            name = dataStream.readUTF();
            loadBuffer = null;
            dataStream = null;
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
         writeRecord("hsname", data);
      } catch (Exception e) {
      }
   }

   // recordScore(): if the score beats the last table entry, asks for a name,
   //   adds the entry, stores the name and saves the table.
   private static void recordScore(int slotIndex, int score) {
      loadScores(slotIndex);
      cursorIndex = score;
      inputEnabled = false;
      if (score > scoreTable[9]) {
         inputText = loadPlayerName();
         String savedName = inputText;
         String name = editText(labels[28], savedName, 33, 8);
         int rankOffset;
         rankOffset = 0;
         if (slotIndex == 0) {
            rankOffset = 1;
         }
         addScoreEntry(slotIndex, name, score, 0, 0, null);
         savePlayerName(name);
         showDialog(13 - rankOffset);
         inputEnabled = true;
         saveScores();
      }
   }

   // drawResultScreen(): title and new score, the name prompt, then the name
   // input box with a blinking underline cursor, and the soft keys.
   private static void drawResultScreen() {
      int lineHeight = measureFontHeight(0);
      int extra = 0;
      String name = enteredName;
      String score = (new StringBuffer()).append(cursorIndex).toString();
      clearScreen(false, false);
      graphics2.setColor(2763298);
      backColor = 8105727;
      drawText(513, labels[29], 88, 13, 17);
      // score below the title
      int y = 13 + (measureFontHeight(513) + (lineHeight >> 1));
      drawText(513, score, 88, y, 17);
      // name prompt
      y += measureFontHeight(513) + lineHeight;
      graphics2.setColor(16777215);
      drawText(0, labels[28], 88, y, 17);
      int boxY;
      if ((boxY = y + lineHeight + (lineHeight >> 3)) < 93) boxY = 93;
      // input box
      int textY = boxY + 11 - (lineHeight >> 1);
      graphics2.setColor(11393000);
      graphics2.fillRect(41, boxY, 94, 21);
      graphics2.setColor(4737088);
      graphics2.drawRect(41, boxY, 94, 21);
      // name text + cursor
      graphics2.setColor(3355435);
      drawText(0, name, 46, textY, 20);
      String shown;
      int length;
      int cursorWidth;
      if ((length = (shown = enteredName).length()) < 8 && (length <= 0 || frameTime - equippedSlot > 1000)) {
         cursorWidth = measureText(0, "_");
      } else {
         cursorWidth = measureText(0, shown.substring(length - 1, length));
         shown = shown.substring(0, length - 1);
      }
      int cursorX = 46 + measureText(0, shown);
      int cursorY = textY + lineHeight - 1;
      graphics2.drawLine(cursorX, cursorY, cursorX + cursorWidth, cursorY);
      drawSoftKeys(maxInputLength, 32);
   }

   // absValue(): absolute value of an int.
   private static int absValue(int val) {
      if (val < 0)
         return -val;
      return val;
   }

   // randomPositive(): returns a non-negative random int.
   private static int randomPositive() {
      if (randomGen == null)
         randomGen = new Random();

      return absValue(randomGen.nextInt());
   }

   // drawNumber(): draws the digits from right to left with the digit images
   // starting at imageBase; anchor takes Graphics anchor values.
   private static void drawNumber(int val, int col, int row, int spacing, int anchor, int imageBase) {
      int width = measureNumber(val, spacing, imageBase);
      if (anchor != 1 && anchor != 33 && anchor != 17 && anchor != 3) {
         if (anchor == 4 || anchor == 36 || anchor == 20 || anchor == 6)
            col += width;
      } else {
         col += width >> 1;
      }

      int digitAnchor;
      if (anchor != 2 && anchor != 3 && anchor != 6 && anchor != 10) {
         if (anchor != 16 && anchor != 17 && anchor != 20 && anchor != 24) {
            digitAnchor = 40;
         } else {
            digitAnchor = 24;
         }
      } else {
         digitAnchor = 10;
      }

      int digit;
      do {
         digit = val % 10;
         val /= 10;
         drawImageAligned(imageBase + digit, col, row, digitAnchor, 0);
         col -= getImageWidth(imageBase + digit) + spacing;
      } while (val > 0);

   }

   // measureNumber(value, spacing, index) -- total pixel width of drawNumber.
   private static int measureNumber(int val, int spacing, int index) {
      int width = 0;
      do {
         width += getImageWidth(index + val % 10) + spacing;
      } while ((val /= 10) > 0);
      return width;
   }

   // allocateArrays(): allocate runtime arrays.
   private static void allocateArrays() {
      initialized = true;
      cellFlags = new int[64];
      lineCounts = new int[7];
      particleX = new int[5];
      itemX = new int[4];
      itemY = new int[4];
      enemyRow = new int[58];
      enemyCol = new int[58];
      enemyHp = new int[58];
      bulletX = new int[16];
      bulletY = new int[16];
      cells = null;
   }

   // resetState(): reset per-level state and load level data.
   private static void resetState() {
      if (initialized) {
         lineCounts[0] = 2;
         lineCounts[1] = 85;
         lineCounts[3] = 92;
         lineCounts[2] = -1;
         lineCounts[4] = -1;
         lineCounts[5] = -1;
         lineCounts[6] = -1;
         particleX[0] = 0;
         particleX[1] = 0;
         particleX[2] = 1;
         particleX[3] = 1;
         particleX[4] = 2;
         layoutBoard();
         initialized = false;
         boardCells = null;
         levelMasks = null;
      }
      resetState2();
      displayScore = 0;
      levelDone = 0;
      levelTotal = 0;
      autoPlay = false;
      autoSolve = false;
      autoHint = false;
      enemySpeed = 0;
      moveCount = 0;
      nextPulseTime = gameTime + 350;
      aiDelay = 32;
      aiStep = 1;
      highlightIndex = -1;
      bulletSpeed = 0;
      enemyMaxHp = 0;
      chestGold = -1;
      lastSelected = -1;
      barLevel = 0;
      keyItemId = 4;
      chestItemId = 4;
      hoverRow = -1;
      hoverCol = 0;
      dropCell = -1;
      if (boardCells == null) {
         if (hardMode) {
            boardCells = readIntArray(0, 1288, 1448, (int[]) null);
         } else {
            boardCells = readIntArray(0, 62, 928, (int[]) null);
         }
      }
      if (levelMasks == null) {
         levelMasks = readByteArray(0, 990, 298, (byte[]) null);
         lastKey = levelMasks[0];
      }

      if (cells == null) {
         cellCount = 64;
         cellCount += 16;
         cells = new AnimFrame[cellCount];
         for (int i = 0; i < cellCount; ++i) {
            cells[i] = new AnimFrame();
            cells[i].flags = 128;
         }
         return;
      }
   }

   // releaseArrays(): drop runtime arrays so GC can reclaim them.
   private static void releaseArrays() {
      for (int i = 0; i < cellCount; ++i) {
         cells[i] = null;
      }

      cells = null;
      boardCells = null;
      boardCells = null;
      levelMasks = null;
      levelMasks = null;
      cells = null;
   }

   // Type 6 matches every type except 4 and 5.
   private static boolean isTileMatch(int cellType, int tileType) {
      boolean matched = false;
      if(cellType == tileType || (cellType == 6 && tileType != 4 && tileType != 5) || (tileType == 6 && cellType != 4 && cellType != 5)) {
         matched = true;
      }

      return matched;
   }

   // layoutBoard(): computes the board position and the positions of the panels around it.
   private static void layoutBoard() {
      int extra = 0;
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
      headerTextY = headerY + 8;
      barMargin = 45;
      int width;
      if ((width = viewWidth - 45 - 45) > 160) {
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

   private static boolean isPicked(int row, int col) {
      for(int i = 0; i < enemySpeed; ++i) {
         if(itemX[i] == row && itemY[i] == col) {
            return true;
         }
      }

      return false;
   }

   // onCellClicked(): resolves the clicked cell, applies the special kinds
   // (picked cell, kind 5, kind 4), then starts the clear animation on every
   // marked cell and sets up sounds, timers and the combo text.
   private static void onCellClicked() {
      hoverTime = -1;
      int row = -1;
      int col = -1;
      bonusUsedA = false;
      bonusUsedB = false;
      bonusUsedC = false;
      if((cells[clickedIndex].flags & 16) != 0) {
         highlightIndex = clickedIndex;
         row = clickedIndex / 8;
         col = clickedIndex % 8;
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
         fadeStart = gameTime + 300;
         fadeEnd = fadeStart + 500;
         clickedRow = row;
         clickedCol = col;
         if(isPicked(row, col)) {
            bonusUsedA = true;
            triggerEffect(10);

            for(int r = rowStart; r <= rowEnd; ++r) {
               for(int column = colStart; column <= colEnd; ++column) {
                  int index = r * 8 + column;
                  cells[index].flags |= 16;
                  cells[index].stamp = gameTime;
               }
            }

            if(hoverRow < 0) {
               hoverCol = 768;
               hoverRow = gameTime + hoverCol;
               dropCell = 1006;
            }
         } else if(cells[clickedIndex].kind == 5) {
            bonusUsedC = true;
            playFeedback(14, 0);

            for(int r = rowStart; r <= rowEnd; ++r) {
               for(int column = colStart; column <= colEnd; ++column) {
                  int index = r * 8 + column;
                  if(cells[index].kind < 4) {
                     cells[index].kind = 6;
                  }
               }
            }

            if(hoverRow < 0) {
               hoverCol = 1024;
               hoverRow = gameTime + hoverCol;
               dropCell = 1004;
            }
         }

         if(cells[clickedIndex].kind == 4) {
            if(hoverRow < 0) {
               hoverCol = 2048;
               hoverRow = gameTime + hoverCol;
               dropCell = 1005;
            }

            bonusUsedB = true;
            playFeedback(13, 0);

            for(int r = 0; r < 8; ++r) {
               int index = r * 8 + col;
               cells[index].flags |= 16;
               cells[index].stamp = gameTime;
            }

            for(int column = 0; column < 8; ++column) {
               int index = row * 8 + column;
               cells[index].flags |= 16;
               cells[index].stamp = gameTime;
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
               cells[index].stamp = gameTime + 1000 + delay;
               cells[index].span = 1000;
               ++animating;
               if(dropCell < 0) {
                  if(cells[index].kind == 0) {
                     dropCell = 1000;
                  }

                  if(cells[index].kind == 1) {
                     dropCell = 1002;
                  }

                  if(cells[index].kind == 2) {
                     dropCell = 1001;
                  }

                  if(cells[index].kind == 3) {
                     dropCell = 1003;
                  }
               }

               ++levelDone;
            }

            ++index;
         }
      }

      if(animating == 1 && !bonusUsedA && !bonusUsedB && !bonusUsedC) {
         playFeedback(11, 0);
         if(hoverRow < 0) {
            hoverCol = 512;
            hoverRow = gameTime + hoverCol;
         }
      }

      int bigBlast = 0;
      if(animating > 9 && bonusUsedA) {
         bigBlast = 1;
      }

      if(animating > 1 && (!bonusUsedA || bigBlast != 0) && !bonusUsedB && !bonusUsedC) {
         if(hoverRow < 0) {
            hoverCol = 512 + 256 * animating;
            if(hoverCol > 3072) {
               hoverCol = 3072;
            }

            hoverRow = gameTime + hoverCol;
         }

         playFeedback(12, 0);

         if(animating >= 3) {
            lastSelected = gameTime + 1500;
            keyRepeatTimer = boardOffsetX + 4 + (col - 2) * 19 + 9;
            inputDelay = boardOffsetY + 4 + (row + 2) * 19 + 9;
            switch(animating) {
            case 3:  nameBuffer = labels[35]; break;

            case 4:
            case 5:  nameBuffer = labels[36]; break;

            case 6:
            case 7:  nameBuffer = labels[37]; break;

            default: nameBuffer = labels[38]; break;
            }

            int textWidth = measureText(1024, nameBuffer);
            int textHeight = measureFontHeight(1024);
            if(keyRepeatTimer + textWidth > 176) {
               keyRepeatTimer = 176 - textWidth;
            }

            if(keyRepeatTimer < 0) {
               keyRepeatTimer = 0;
            }

            if(inputDelay - textHeight < boardOffsetY + 4) {
               inputDelay = boardOffsetY + 4 + textHeight;
            }

            if(inputDelay > 208 - textHeight) {
               inputDelay = 208 - textHeight;
            }

            keyRepeatTimer = clampX(keyRepeatTimer);
            inputDelay = clampY(inputDelay);
         }
      }

      clickedIndex = -1;
   }

   // updateFrame(): updates the per-frame state for the current state.
   private static void updateFrame() {
      if(gameTime > hintTick) {
         ++hintIndex;
         if(hintIndex > 29) {
            hintIndex = 28;
         }

         hintTick = gameTime + 250;
      }

      if(lastSelected != -1) {
         if(gameTime > lastSelected) {
            lastSelected = -1;
         } else {
            int rise = glowLevel * 20;
            inputDelay -= rise;
            int shift = glowLevel * -20;
            keyRepeatTimer += shift;
         }
      }

      if(gameTime > nextPulseTime) {
         if(aiDelay == 32 && aiStep == -1) {
            aiStep = 1;
         } else {
            aiDelay += aiStep;
         }

         if(aiDelay == 33) {
            aiStep = -1;
         }

         nextPulseTime = gameTime + 350;
      }

      updateDamage();
      updateCooldowns();
      completeMove();
      if(hardMode) {
         tickEnemies();
      }

      if(gameTime > blinkTime) {
         blinkTime = gameTime + 1000;
         blinkDir = -blinkDir;
      }

      if(gameState == 1 || gameState == 5) {
         if(hoverTime != -1 && gameTime >= hoverTime) {
            onCellClicked();
         }

         if(fadeEnd != -1 && gameTime > fadeEnd) {
            fadeEnd = -1;
         }

         boolean complete;
         if(complete = isLevelComplete()) {
            if(gameState == 5) {
               if(bonusAwarded && alarmOn && !hintShown) {
                  hintShown = true;
               }
               return;
            }

            if(levelDone >= levelTotal) {
               fadeTarget = -1;
               barLevel = 161;
               setGameState(3);
               return;
            }

            if( chestGold != -1 && gameTime > chestGold) {
               chestGold = gameTime + 3000;
               if(!tryConsumeLife(false)) {
                  fadeTarget = -1;
                  setGameState(2);
               }
            }
         }
      }
   }


   // clearHintMarks(): keeps up to ten cells in state 4 and puts every other cell into state 1.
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

   // markCellsRevealed(): sets flag 0x800 on all 64 board cells with a 2000 ms timer.
   private static void markCellsRevealed() {
      for(int i = 0; i < 64; ++i) {
         cells[i].flags |= 2048;
         cells[i].stamp = gameTime + 2000;
         cells[i].span = 2000;
      }
   }
}
