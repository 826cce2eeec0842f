import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameMenuCanvas extends GameCanvas implements Runnable {
    public static int[] palette;
    public static int columnOffset;
    public static int maxLineWidth;
    public static final byte[] endChunkName = "IEND".getBytes();
    public static boolean paused = false;
    public static Font fontPlain = Font.getFont(0, 0, 8);
    public static int keyActive = -1;
    public static Graphics graphics = null;
    public static int mode = 0;
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static int frameCount;
    public static boolean dirty;
    public static int keyStateCur;
    public static int keyRepeat;
    public static byte[] dataTable;
    public static short[] resourceIndex;
    public static boolean needsRepaint;
    public static int[] itemCounts = new int[20];
    public static boolean[] achieved = new boolean[20];
    public static DataInputStream dataStream;
    public static int selectedOption;
    public static String[] texts = new String[150];
    public static int boardSize;
    public static int boardCols;
    public static int drawFlag;
    public static int hintTime;
    public static int[] cellFlags;
    public static AnimFrame[] cells;
    public static boolean hintShown;
    public static boolean autoSolveReveal;
    public static boolean alarmOn;
    public static int bulletSpeed;
    public static int[] enemyRow;
    public static int[] enemyCol;
    public static int[] enemyHp;
    public static int enemyMaxHp;
    public static int markerCount;
    public static int[] itemX;
    public static int[] itemY;
    public static int aiDelay;
    public static int aiStep;
    public static int nextPulseTime;
    public static int barLevel;
    public static int displayScore;
    public static int seasonIndex;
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
    public static int blinkTime;
    public static int blinkDir;
    public static int levelTotal;
    public static int levelDone;
    public static int moveCount;
    public static boolean busy;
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
    public static int lastKey;
    public static int enemyInterval;
    public static int nextEnemyCheck;
    public static byte[] levelMasks;
    public static int levelCapA;
    public static int levelCapB;
    public static boolean bonusUsedA;
    public static boolean bonusUsedB;
    public static boolean bonusUsedC;
    public static boolean bonusUsedD;
    public static int hoverRow;
    public static int hoverCol;
    public static int dropCell;
    public static int fadeLevel;
    public static int currentLevel2;
    public static int gameState;
    public static int leftPresses;
    public static int blinkTimer;
    public static int gameTime;
    public static boolean hardMode;

        private static void updateCooldowns()
        {
            int rowY = boardOffsetY + 4;
            if( busy || autoSolve || autoHint || animating != 0 )
            {
                busy = false;
                autoSolve = false;
                autoHint = false;
                animating = 0;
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
                                if ( moveCount > 1 && !bonusUsedA && !bonusUsedB && !bonusUsedC)
                                {
                                    fadeLevel += 500;
                                }
                                else
                                {
                                    fadeLevel += 250;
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
                            busy = true;
                        }
                        if ( ( cells[i].flags & 0x20 ) != 0 )
                        {
                            autoSolve = true;
                        }
                        if ( ( cells[i].flags & 0x800 ) != 0 )
                        {
                            autoHint = true;
                        }
                        if ( ( cells[i].flags & 0x40 ) != 0 )
                        {
                            animating++;
                        }
                        colX += 19;
                        i++;
                    }

                    rowY += 19;
                }

                // once every removal has finished, let each column slide down into its lowest gap
                if ( cleared && animating == 0 )
                {
                    for ( int col = 0; col < 8; col++ )
                    {
                        int index = 56 + col;
                        boolean found = false;
                        for ( int row = 7; !found && row >= 0; row-- )
                        {
                            if ( ( cells[index].flags & 0x200 ) != 0 )
                            {
                                fadeLevel += 150;
                                launchSlide( row, col, 1, 0 );
                                found = true;
                            }
                            index -= 8;
                        }

                    }

                    highlightIndex = -1;
                }
            }
        }

        private static boolean completeMove()
        {
            if ( !isLeverPulled )
            {
                return false;
            }
            int fromIndex = lightLevel;
            int toIndex = clickedIndex;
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
                int fromRow = lightLevel / 8;
                int fromCol = lightLevel % 8;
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
                seasonIndex = -1;
                isLeverPulled = false;
                hoverTime = gameTime + 700;
                done = true;
            }
            return done;
        }

        private static void launchSlide(int startRow, int startCol, int dRow, int dCol)
        {
            int count = 0;
            int row = startRow;
            int col = startCol;
            int pad = 0;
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
                    busy = true;
                    if ( highlightIndex == lastIndex && bonusPieceA )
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
                autoSolve = true;
                if ( highlightIndex == idx && bonusPieceA )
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
            if ( barLevel != target )
            {
                if ( gameState == 5 )
                {
                    barLevel = 0;
                }
                else
                {
                    barLevel = ( barLevel * 7 + target ) >> 3;
                    if ( barLevel < target )
                    {
                        barLevel++;
                    }
                    if ( barLevel > target )
                    {
                        barLevel--;
                    }
                }
            }
            if ( fadeLevel != displayScore )
            {
                if ( gameState != 5 )
                {
                    displayScore = ( displayScore * 3 + fadeLevel ) >> 2;
                    if ( displayScore < fadeLevel )
                    {
                        displayScore++;
                    }
                    if ( displayScore > fadeLevel )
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
            if ( level > boardCells[0] )
            {
                count = boardCells[0];
                beyondTable = true;
                if ( hardMode )
                {
                    wrapped = true;
                    count = ( count - 1 ) % boardCells[0] + 1;
                }
            }
            int pos = 1;

            for ( int i = 0; i < count; i++ )
            {
                topScore = boardCells[pos++];
                levelLimit = boardCells[pos++];
                markerCount = boardCells[pos++];
                for ( int k = 0; k < markerCount; k++ )
                {
                    itemY[k] = boardCells[pos++];
                    itemX[k] = boardCells[pos++];
                }

                boolean flagA = false;
                if ( boardCells[pos++] == 1 )
                {
                    flagA = true;
                }
                bonusPieceA = flagA;
                spawnChance = boardCells[pos++];

                boolean flagB = false;
                if ( boardCells[pos++] == 1 )
                {
                    flagB = true;
                }
                bonusPieceB = flagB;

                boolean flagC = false;
                if ( boardCells[pos++] == 1 )
                {
                    flagC = true;
                }
                cycleFlag = flagC;

                pos++; // entry not read here

                levelTimeLimit = boardCells[pos++];
            }

            if ( beyondTable && !wrapped )
            {
                levelLimit += ( level - count );
                if ( ( randomPositive() % 100 ) > 70 )
                {
                    bonusPieceB = true;
                    cycleFlag = false;
                }
                else
                {
                    bonusPieceB = false;
                    cycleFlag = true;
                }
                spawnChance = randomPositive() % 25;
            }
        }

        private static void setRandomCell( int row, int col )
        {
            int kind;
            int maxKind = topScore;
            if ( bonusPieceB )
            {
                maxKind++;
            }
            if ( cycleFlag )
            {
                maxKind++;
            }
            kind = randomPositive() % maxKind;
            if ( kind >= topScore )
            {
                if ( bonusPieceB && ( kind == topScore ) )
                {
                    kind = 4;
                }
                else if ( cycleFlag )
                {
                    kind = 5;
                }
            }
            boolean special = false;
            if ( ( randomPositive() % 100 ) < spawnChance )
            {
                special = true;
            }
            boolean wasSpecial = special;
            if ( special)
            {
                kind = 6;
            }
            int roll = randomPositive() % 3;
            int bits = 1;
            if ( roll != 0 )
            {
                bits = roll == 1 ? 2 : 4;
            }
            int flagBits = bits;
            cells[row * 8 + col].kind = kind;
            cells[row * 8 + col].duration = 0;
            cells[row * 8 + col].endTime = gameTime;
            cells[row * 8 + col].flags = flagBits;
        }

        private static void resetLevel()
        {
            busy = false;
            autoSolve = false;
            autoHint = false;
            isLeverPulled = false;
            isChestOpened = false;
            animating = 0;
            blinkTime = gameTime + 1000;
            blinkDir = 1;
            markerCount = 0;
            fadeEnd = -1;
            brightness = -1;
            contrast = 0;
            difficulty = 0;
            hoverTime = -1;
            fadeTarget = -1;
            moveCount = 0;
            nextPulseTime = gameTime + 350;
            aiDelay = 32;
            aiStep = 1;
            highlightIndex = -1;
            pendingCell = 0;
            hintShown = false;
            autoSolveReveal = false;
            alarmOn = false;
            bulletSpeed = 0;
            enemyMaxHp = gameTime + 50;
            bonusUsedA = false;
            bonusUsedB = false;
            bonusUsedC = false;
            chestGold = gameTime + 3000;
            lastSelected = -1;
            bonusUsedD = false;
            if ( currentLevel2 < 1 )
            {
                currentLevel2 = 1;
            }
            if ( currentLevel2 == 1 )
            {
                displayScore = 0;
            }
            hoverRow = -1;
            hoverCol = 0;
            dropCell = -1;
            if ( !hardMode && currentLevel2 > leftPresses )
            {
                leftPresses = currentLevel2 < 255 ? currentLevel2 : 255;
                dataTable[3] = (byte) leftPresses;
                saveProgress();
            }
            if ( hardMode && currentLevel2 > blinkTimer )
            {
                blinkTimer = currentLevel2 < 255 ? currentLevel2 : 255;
                dataTable[4] = (byte) blinkTimer;
                saveProgress();
            }
            loadLevel( currentLevel2 );
            levelTotal = levelLimit;
            levelDone = 0;
            seasonIndex = -1;
            clickedIndex = -1;
            lightLevel = -1;
            isLeverPulled = false;
            animating = 0;
            isChestOpened = false;
            cursorMoved = false;
            hintIndex = 28;
            hintTick = gameTime + 250;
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
                        busy = true;
                    }
                }
            }
            while ( !hasValidMoves( false ) );

            if ( hardMode )
            {
                int levelInCycle = ( currentLevel2 - 1 ) % lastKey + 1;
                int cycle = ( currentLevel2 - 1 ) / lastKey;
                bulletSpeed = 0;
                int pos = ( levelInCycle - 1 ) * 9 + 1;
                enemyInterval = levelMasks[pos++] * 1000;
                if ( cycle > 0 )
                {
                    enemyInterval /= 2 * cycle;
                }
                for ( int row = 0; row < 8; row++ )
                {
                    byte rowBits = levelMasks[pos];
                    for ( int bit = 0; bit < 8 && bulletSpeed < 58; bit++ )
                    {
                        if ( ( rowBits & 1 << bit ) != 0 )
                        {
                            enemyRow[bulletSpeed] = row;
                            enemyCol[bulletSpeed] = bit;
                            enemyHp[bulletSpeed] = 0;
                            bulletSpeed++;
                        }
                    }

                    pos++;
                }

            }
            nextEnemyCheck = gameTime + enemyInterval;
            setGameState( 4 );
        }

        private static boolean tryMoveSelected()
        {
            if ( seasonIndex == -1 )
            {
                return false;
            }
            int cellIdx = 0;
            boolean moved = false;
            int targetIdx = keyItemId * 8 + chestItemId;
            int combined;
            if ( canMoveTo( seasonIndex, targetIdx ) && ( ( combined = ( cells[seasonIndex].flags & 7 ) | ( cells[targetIdx].flags & 7 ) ) == 7 ) )
            {
                markReachable( cells[seasonIndex].kind, cells[targetIdx].flags & 7, keyItemId, chestItemId );
                moved = true;
            }
            if ( !moved )
            {
                for ( int row = 0; row < 8; row++ )
                {
                    for ( int col = 0; col < 8; col++ )
                    {
                        cells[cellIdx].flags &= ~0x10;
                        cellIdx++;
                    }
                }
                moveCount = 0;
                return moved;
            }
            return moved;
        }

        private static void tickEnemies()
        {
            if ( gameOver() )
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
                for ( int idx = 0; idx < bulletSpeed; idx++ )
                {
                    if ( enemyHp[idx] <= 4 )
                    {
                        enemyHp[idx]++;
                    }
                }
                nextEnemyCheck = gameTime + enemyInterval;
            }
            if ( enemyMaxHp != -1 && gameTime > enemyMaxHp )
            {
                randomPositive();
                randomPositive();
                enemyMaxHp = gameTime + 50;
            }
            boolean changed = false;
            for ( int e = 0; e < bulletSpeed; e++ )
            {
                int cell = enemyRow[e] * 8 + enemyCol[e];
                if ( enemyHp[e] >= 3 && enemyHp[e] <= 4 )
                {
                    cells[cell].flags |= 0x4000;
                    continue;
                }
                if ( enemyHp[e] > 4 )
                {
                    int oldFlags = cells[cell].flags & 7;
                    boolean blocked = false;
                    if ( ( cells[cell].flags & 8 ) != 0 || ( cells[cell].flags & 0x10 ) != 0 || ( cells[cell].flags & 0x40 ) != 0 || ( cells[cell].flags & 0x100 ) != 0 || ( cells[cell].flags & 0x200 ) != 0 || ( cells[cell].flags & 0x20 ) != 0 || ( cells[cell].flags & 0x80 ) != 0 )
                    {
                        blocked = true;
                    }
                    if ( fadeTarget != -1 )
                    {
                        int cellRow = cell / 8;
                        int cellCol = cell % 8;
                        if ( altRow == cellRow && altCol == cellCol || speedFactor == cellRow && gravity == cellCol )
                        {
                            blocked = true;
                        }
                    }
                    if ( !blocked && ( ( cells[cell].flags & 4 ) != 0 || ( cells[cell].flags & 2 ) != 0 ) )
                    {
                        cells[cell].flags &= ~7;
                        cells[cell].flags |= oldFlags >> 1;
                        changed = true;
                    }
                    cells[cell].flags &= ~0x4000;
                    enemyHp[e] = 0;
                }
            }

            if ( changed )
            {
                triggerFeedback(15);
                if ( hasSelection() )
                {
                    tryMoveSelected();
                }
            }
        }

        private static void updateHighlights( boolean clearAll )
        {
            if ( seasonIndex == -1 )
            {
                clearAll = true;
            }
            int bonusFlag = 0;
            if ( !clearAll && ( cells[seasonIndex].flags & 0x400 ) != 0 )
            {
                bonusFlag = 1;
            }
            boolean highlight = bonusFlag != 0;
            isChestOpened = false;
            int index = 0;
            for ( int row = 0; row < 8; row++ )
            {
                for ( int col = 0; col < 8; col++ )
                {
                    if ( !clearAll && highlight && canMoveTo( seasonIndex, index ) )
                    {
                        cells[index].flags |= 0x1000;
                        isChestOpened = true;
                    }
                    else
                    {
                        cells[index].flags &= ~0x1000;
                    }
                    index++;
                }
            }
        }

        private static int addReachable( int cell, int tile, int flag, int count )
        {
            if ( count == 64 || ( cells[cell].flags & 0x10 ) != 0 )
            {
                return count;
            }
            if ( ( cells[cell].flags & 7 ) != flag )
            {
                return count;
            }
            if ( isTileMatch( cells[cell].kind, tile ) )
            {
                cells[cell].flags |= 0x10;
                cellFlags[count++] = cell;
                int row = cell / 8;
                int col = cell % 8;
                int distRow = keyItemId - row > 0 ? keyItemId - row :-( keyItemId - row );
                int distCol = chestItemId - col > 0 ? chestItemId - col :-( chestItemId - col );
                cells[cell].endTime = gameTime + ( distRow + distCol ) * 50;
            }
            return count;
        }

        private static void markReachable( int tile, int flag, int row, int col )
        {
            int start = row * 8 + col;
            cellFlags[0] = start;
            cells[cellFlags[0]].flags |= 0x10;
            cells[start].endTime = gameTime;
            int k = 0;
            int count = 0;
            int scanIdx = 0;
            int spare = 0;
            int spare2 = 0;
            if ( moveCount > 1 )
            {
                for ( int scanRow = 0; scanRow < 8; scanRow++ )
                {
                    for ( int scanCol = 0; scanCol < 8; scanCol++ )
                    {
                        scanIdx++;
                        if ( ( cells[scanIdx].flags & 0x10 ) != 0 )
                        {
                            count++;
                        }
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
                    int r = ( cell = cellFlags[k] ) / 8;
                    int c = cell % 8;
                    if ( r > 0 )
                    {
                        if ( c > 0 )
                        {
                            count = addReachable( cell - 1 - 8, tile, flag, count );
                        }
                        count = addReachable( cell - 8, tile, flag, count );
                        if ( c < 7 )
                        {
                            count = addReachable( cell + 1 - 8, tile, flag, count );
                        }
                    }
                    if ( c > 0 )
                    {
                        count = addReachable( cell - 1, tile, flag, count );
                    }
                    if ( c < 7 )
                    {
                        count = addReachable( cell + 1, tile, flag, count );
                    }
                    if ( r < 7 )
                    {
                        if ( c > 0 )
                        {
                            count = addReachable( cell - 1 + 8, tile, flag, count );
                        }
                        count = addReachable( cell + 8, tile, flag, count );
                        if ( c < 7 )
                        {
                            count = addReachable( cell + 1 + 8, tile, flag, count );
                        }
                    }
                }
              
            moveCount = count;
        }

        private static void moveCursorBy( int dRow, int dCol )
        {
            setCursor( keyItemId + dCol, chestItemId + dRow );
        }

        private static void setCursor( int col, int row )
        {
            if ( isLeverPulled )
            {
                return;
            }
            if ( row < 0 )
            {
                row = 0;
            }
            if ( row > 7 )
            {
                row = 7;
            }
            if ( col < 0 )
            {
                col = 0;
            }
            if ( col > 7 )
            {
                col = 7;
            }
            keyItemId = col;
            chestItemId = row;
            tryMoveSelected();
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

    
}
