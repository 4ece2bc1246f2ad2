import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

/**
 * All state here is static and shared, so every method reads and writes the same camera, text and
 * action tables; nothing is per instance.
 */
public final class GameEngine {
    /**
     * The running total and its state are indexed by action type. The states are 0 fresh, 1 held
     * under the threshold, 2 capped at the threshold, and 3 passing the total.
     */
    public static short[] actionAccumulators;
    public static int nextState = 0;
    public static int cameraMode = 0;
    public static int cameraTarget;
    public static int cameraFocus;
    public static int layerMode;
    /**
     * This caps how far approach moves the camera on each axis per update.
     */
    public static int maxScrollStep = 16;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int targetCameraX = 0;
    public static int targetCameraY = 0;
    public static int viewWidth;
    public static int viewHeight;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int bufferColumns;
    public static int bufferRows;
    public static int visibleLayer = -1;
    /**
     * A scale of 1024 means 1.0 in the 10-bit fixed point used for visibility tests.
     */
    public static int[] layerScalesX = new int[8];
    public static int[] layerScalesY = new int[8];
    public static int tileOffsetX;
    public static int tileOffsetY;
    public static int tileColumn;
    public static int tileRow;
    public static boolean mapVisible = false;
    public static BitmapFont[] fonts = new BitmapFont[3];
    private static int currentTextId = -1;
    private static int visibleLineCount = 0;
    public static Hashtable textCache;
    public static boolean mapFrozen = false;
    public static int currentLevel;
    public static int mapWidth;
    public static int mapHeight;
    public static boolean resumeSaved;
    public static int savedLevel;
    public static boolean stageCleared = false;

    /**
     * Dispatches an action. Mode 0 applies it, 1 starts it after loading its parameters,
     * 2 ends it and marks its parameters unset, 3 draws it; any other mode runs a command
     * whose arguments come from a short array.
     */
    public static final void handleClickEvent(final int actionId, final SlotTable actor, final int type,
            final int param1, int param2, final int param3, final Object extra) {
        if (actionId == 0) {
            // Register param1 itself is the gate: any non-zero value skips the action. Parameter
            // loading and clearing start at param1 + 1 and never write this slot.
            if (SlotTable.indexMap[param1] != 0) {
                return;
            }
            short xV = actionThresholds[type];
            byte state = actionAccumulatorStates[type];

            // 确定值
            if (param2 > 0) {
                // Only a positive amount goes through the per-type threshold; zero or negative
                // amounts go straight to the switch. The first call for a type (state 0) picks the
                // state that every later positive call for that type repeats.
                if (state == 0) {
                    actionAccumulators[type] += param2;
                    // With threshold 10, a total of 8 and an amount of 4, the total becomes 12 and
                    // exceeds 10. So 10 is applied, the total drops to 2, and the state becomes 2.
                    if (param2 < xV) {
                        // An amount of 4 into an empty total stays at or under 10. The state
                        // becomes 1 and nothing is applied.
                        if (actionAccumulators[type] <= xV) {
                            actionAccumulatorStates[type] = 1;
                            return;
                        }
                        param2 = xV;
                        actionAccumulators[type] -= param2;
                        actionAccumulatorStates[type] = 2;
                    } else {
                        // An amount at or above the threshold applies the whole running total, not
                        // just this amount.
                        param2 = actionAccumulators[type];
                        actionAccumulatorStates[type] = 3;
                    }
                } else {
                    // State 1 is never reset here, so later positive amounts for this type are
                    // dropped.
                    if (state == 1) {
                        return;
                    }
                    if (state == 2) {
                        param2 = xV;
                    } else {
                        param2 = actionAccumulators[type];
                    }
                }
            }

            // 根据类型执行不同的操作
            switch (type) {
                case 0:
                    clampPosition(actor, param1);
                    return;
                case 1:
                    updateAttachment(actor, param1, param2);
                    return;
                case 2:
                    updateCameraLead(actor, param1, param2);
                    return;
                case 3:
                    moveObject(actor, param1, param2);
                    return;
                case 4:
                    resolveCollision(actor, param1, param2);
                    return;
                case 5:
                    return;
                case 6:
                    updateEnergy(actor, param1, param2);
                    return;
                case 7:
                    collideAll(actor, param1, param2);
                    return;
                case 8:
                    attackTarget(actor, param2);
                    return;
                case 9:
                    applyDamage(actor, param1, param2);
                    return;
                case 10:
                    steerTarget(actor, param1, param2);
                    return;
                case 11:
                    spendAmmo(actor, param1, param2);
                    return;
                case 12:
                    return;
                case 13:
                    return;
                case 14:
                    applyVelocity(actor, param1, param2);
                    return;
                case 15:
                    transferWeight(actor, param1, param2);
                    return;
                case 16:
                    return;
                case 17:
                    stopLinkedSound(actor, param2);
                    return;
                case 18:
                    return;
                case 19:
                    return;
                case 20:
                    alignToTarget(actor, param1);
                    return;
                case 21:
                    updateRangeState(actor, param1);
                    return;
                case 22:
                    updateSubMode(actor, param1);
                    return;
                case 23:
                    updateActor(actor, param1);
                    return;
                case 24:
                    compareFacing(actor, param1);
                    return;
                case 25:
                    updateDirection(actor, param1);
                    return;
                case 26:
                    compareFacingAll(actor, param1);
                    return;
                case 27:
                    updateClimb(actor, param1);
                    return;
                case 28:
                    updateSlotFrame(actor, param2);
                    return;
                case 29:
                    return;
                case 30:
                    fireCannon(actor, param2);
                    return;
                case 31:
                    updateDrain(actor, param1, param2);
                    return;
                case 32:
                    return;
                case 33:
                    applyDrift(actor, param1, param2);
                    return;
                case 34:
                    updateState(actor, param1);
                    return;
                case 35:
                    setupHud(actor, param2);
                    return;
                case 36:
                    return;
                case 37:
                    updateFire(actor, param1);
                    return;
                case 38:
                    handlePause(actor, param1);
                    return;
                case 39:
                    checkCounterLimit(actor, param1);
                    return;
                case 40:
                    advanceAnimation(actor, param2);
                    return;
                case 41:
                    updateMeter(param1, param2);
                    return;
                case 42:
                    updateFill(actor, param1, param2);
                    return;
                case 43:
                    updateProgress(actor, param1, param2);
                    break;
                default:
                    break;
            }
            return;
        }
        if (actionId == 3) {
            // This is the same gate as mode 0. For these types, extra must be a Graphics or the
            // cast throws.
            if (SlotTable.indexMap[0 + param1] != 0) {
                return;
            }
            switch (type) { // 此处通常用于图形绘制
                case 45:
                    return;
                case 46:
                    drawSlotSprite(actor, param1, (Graphics) extra);
                    return;
                case 47:
                    drawCenterAnim(param1, (Graphics) extra);
                    return;
                case 48:
                    drawBars(param1, (Graphics) extra);
                    return;
                case 49:
                    drawSprite(actor, param1, (Graphics) extra);
                    return;
                case 50:
                    return;
                case 51:
                    return;
                case 52:
                    drawChain(actor, param1, (Graphics) extra);
                    return;
                case 53:
                    drawTintOverlay(actor, param1, (Graphics) extra);
                    return;
                case 54:
                    drawMeter(param1, (Graphics) extra);
                    return;
                case 55:
                    drawDialog(actor, param1, (Graphics) extra);
                    break;
                default:
                    break;
            }
            return;
        }
        if (actionId == 1) {
            int inputCount = getSecondLength(type);
            int[] values = SlotTable.getIndexMap();
            // -32767 marks a parameter that is not set
            for (int i = 1; i < inputCount; i++) {
                // Input i is read from extra[param3 + i - 1] into register param1 + i. A -32767
                // input keeps the current value, but a current value that is still unset becomes
                // 0.
                short value;
                if ((value = ((short[]) extra)[param3 + i - 1]) != -32767) {
                    values[i + param1] = value;
                } else if (values[i + param1] == -32767) {
                    values[i + param1] = 0;
                }
            }
            // Begin hooks run after the inputs are stored, so they can read them. They also run
            // before the remaining slots are zeroed, so any value a hook writes there survives.
            switch (type) {
                case 8:
                    fireAtTarget(actor, param1);
                    break;
                case 10:
                    clearTarget(param1);
                    break;
                case 14:
                    ensureTerminator(actor);
                    break;
                case 15:
                    refillCounter(actor, param1);
                    break;
                case 16:
                    normalizeBoxSize(param1);
                    break;
                case 17:
                    playLinkedSound(actor, param1);
                    break;
                case 20:
                    resetSpeed(param1);
                    break;
                case 22:
                    clearSubMode(param1);
                    break;
                case 23:
                    scrollBy(param1);
                    break;
                case 24:
                    resolveLink(actor, param1);
                    break;
                case 25:
                    clearMode(param1);
                    break;
                case 27:
                    clearClimbMark(param1);
                    break;
                case 30:
                    fireHoming(actor, param1);
                    break;
                case 31:
                    checkAnchor(actor);
                    break;
                case 32:
                    checkGauge(actor, param1);
                    break;
                case 34:
                    clearAttack(param1);
                    break;
                case 37:
                    refreshAim(param1);
                    break;
                case 38:
                    syncLayer(param1);
                    break;
                case 39:
                    advanceCounter(actor, param1);
                    break;
                case 41:
                    resetMeter(param1);
                    break;
                case 42:
                    updateActorItem(actor, param1);
                    break;
                case 43:
                    resetSlot(param1);
                    break;
                case 44:
                    tickWander(actor);
                    break;
                case 47:
                    initCenterAnim(param1);
                    break;
                case 48:
                    initBars(actor, param1);
                    break;
                case 49:
                    initSprite(actor, param1);
                    break;
                case 50:
                    initEffect(param1);
                    break;
                case 52:
                    initChain(actor, param1);
                    break;
                case 54:
                    initMeter(actor, param1);
                    break;
                case 55:
                    initDialog(actor, param1);
                    break;
                default:
                    break;
            }
            int slotCount = getLength(type);
            // Slots from inputCount up to slotCount have no input. With inputCount 3 and slotCount
            // 5, slots 1 and 2 come from extra, and slots 3 and 4 keep what the hook set or become
            // 0.
            for (int i = inputCount; i < slotCount; i++) {
                if (SlotTable.indexMap[i + param1] == -32767) {
                    SlotTable.indexMap[i + param1] = 0;
                }
            }
            return;
        }
        if (actionId == 2) {
            // End hooks run before the parameters are marked unset, so they still see the values.
            switch (type) {
                case 37:
                    tickIdle(param1);
                    break;
                case 47:
                    releaseCenterAnim(param1);
                    break;
                case 48:
                    releaseBars(param1);
                    break;
                case 49:
                    releaseSprite(param1);
                    break;
                case 50:
                    releaseEffect(param1);
                    break;
                case 52:
                    releaseChainAnim(param1);
                    break;
                case 54:
                    releaseMeter(param1);
                    break;
                case 55:
                    releaseDialog(param1);
                    break;
                default:
                    break;
            }
            int slotCount = getLength(type);
            // Slot param1 (the gate) is left as it was; only slots 1 to slotCount - 1 are marked
            // unset.
            for (int i = 1; i < slotCount; i++) {
                SlotTable.indexMap[i + param1] = -32767;
            }
            return;
        }
        // In any other mode, command arguments are read from extra starting at param3, so extra
        // must be a short[] for every type that takes it.
        switch (type) {
            case 56:
                postSlotEvent(actor, param3, (short[]) extra);
                return;
            case 57:
                applyLinkValue(actor, param3, (short[]) extra);
                return;
            case 58:
                applyGroupValue(actor, param3, (short[]) extra);
                return;
            case 59:
                clearMarkers(param3, (short[]) extra);
                return;
            case 60:
                toggleMirror(actor);
                return;
            case 61:
                applyFixedSlot(actor, param3, (short[]) extra);
                return;
            case 62:
                applyRandomSlot(actor, param3, (short[]) extra);
                return;
            case 63:
                applyChanceSlot(actor, param3, (short[]) extra);
                return;
            case 64:
                setSlotAnim(actor, param3, (short[]) extra);
                return;
            case 65:
                flushSlotLow(actor);
                return;
            case 66:
                flushSlotHigh(actor);
                return;
            case 67:
                stepSlot(actor, param3, (short[]) extra);
                return;
            case 68:
                removeSlotKey(actor, param3, (short[]) extra);
                return;
            case 69:
                removeSlot(actor, param3, (short[]) extra);
                return;
            case 70:
                pressSlot(actor, param3, (short[]) extra);
                return;
            case 71:
                releaseSlot(actor, param3, (short[]) extra);
                return;
            case 72:
                return;
            case 73:
                setMirrorFromArg(actor, param3, (short[]) extra);
                return;
            case 74:
                return;
            case 75:
                hideGroup(param3, (short[]) extra);
                return;
            case 76:
                showGroup(param3, (short[]) extra);
                return;
            case 77:
                setSlotPos(actor, param3, (short[]) extra);
                return;
            case 78:
                moveToLinked(actor, param3, (short[]) extra);
                return;
            case 79:
                checkSlotState(actor);
                return;
            case 80:
                spawnFromBase(actor, param3, (short[]) extra);
                return;
            case 81:
                nextLevel();
                return;
            case 82:
                queueSlotCommand(actor, param3, (short[]) extra);
                return;
            case 83:
                applyColorAction(actor, param3, (short[]) extra);
                return;
            case 84:
                clearGroupFlags(param3, (short[]) extra);
                return;
            case 85:
                setGroupFlagsOn(param3, (short[]) extra);
                return;
            case 86:
                placeSlotAction(actor, param3, (short[]) extra);
                return;
            case 87:
                spawnSlot(param3, (short[]) extra);
                return;
            case 88:
                followSlotAt(param3, (short[]) extra);
                return;
            case 89:
                spawnMenuItem(param3, (short[]) extra);
                return;
            case 90:
                applyTimedSlot(actor, param3, (short[]) extra);
                return;
            case 91:
                checkCapacity(actor);
                return;
            case 92:
                flagSlot(param3, (short[]) extra);
                break;
            default:
                break;
        }
    }

    /**
     * Options 1, 3 and 4 set nextState and then call changeState(2); option 3 also queues the
     * following stage. Other options do nothing, and the result is always false.
     */
    private static boolean handleMenuChoice(int option) {
        switch (option) {
            case 1:
                nextState = 44;
                changeState(2);
                break;
            case 3:
                nextState = 45;
                stageCleared = true;
                savedLevel = currentLevel + 1;
                resumeSaved = true;
                changeState(2);
                break;
            case 4:
                nextState = 22;
                changeState(2);
                break;
            default:
                break;
        }
        return false;
    }

    private static boolean isLoading() {
        return false;
    }

    private static boolean isReady() {
        return true;
    }

    /**
     * Size 33 gives 2 words, size 32 gives 1, and size 0 gives an empty array.
     */
    private static int[] newBitSet(int size) {
        return new int[(size + 31) / 32];
    }

    /**
     * index / 32 picks the word and index % 32 the bit. The index must be non-negative and below
     * 32 times the array length.
     */
    private static void setBit(int[] bits, int index, boolean value) {
        int word = bits[index / 32];
        bits[index / 32] = value ? word | 1 << index % 32 : word & ~(1 << index % 32);
    }

    private static boolean getBit(int[] bits, int index) {
        if ((bits[index / 32] & 1 << index % 32) != 0) {
            return true;
        }
        return false;
    }

    private static void showMap() {
        mapVisible = true;
        mapFrozen = false;
        setLayerMode(2);
        updateCamera(true);
    }

    private static void resetScales() {
        for (int i = 0; i < 8; i++) {
            layerScalesX[i] = 1024;
            layerScalesY[i] = 1024;
        }
    }

    // The tile buffer covers the view rounded up to whole tiles, plus one spare tile.
    private static void setViewport(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        // With tileSize 16, a width of 176 gives 176 + 16 = 192. A width of 170 gives 160 + 16 +
        // 16 = 192. Both are 12 columns, enough to cover a view scrolled part-way into a tile.
        bufferWidth = viewWidth / tileSize * tileSize + tileSize;
        if (viewWidth % tileSize != 0) {
            bufferWidth += tileSize;
        }
        bufferHeight = viewHeight / tileSize * tileSize + tileSize;
        if (viewHeight % tileSize != 0) {
            bufferHeight += tileSize;
        }
        bufferColumns = bufferWidth / tileSize;
        bufferRows = bufferHeight / tileSize;
        resetCamera();
    }

    private static void resetCamera() {
        cameraX = 0;
        cameraY = 0;
        targetCameraX = 0;
        targetCameraY = 0;
        mapVisible = false;
    }

    private static void moveCameraScaled(int x, int y, int mode) {
        moveCamera(toPixels(x), toPixels(y), mode);
    }

    // Mode 1 moves the target by (x, y); any other mode centres the view on (x, y).
    private static void moveCamera(int x, int y, int mode) {
        // A mode other than 1 centres the view. With viewWidth 176, x = 300 gives a target of 300
        // - 88 = 212.
        int newX;
        int newY;
        if (mode == 1) {
            newX = targetCameraX + x;
            newY = targetCameraY + y;
        } else {
            newX = x - (viewWidth >> 1);
            newY = y - (viewHeight >> 1);
        }
        // The lower bound is applied last, so a map narrower than the view clamps to 0. With
        // mapWidth 400 and viewWidth 176, the target is at most 223.
        int maxX = mapWidth - viewWidth - 1;
        int maxY = mapHeight - viewHeight - 1;
        if (newX > maxX) {
            newX = maxX;
        }
        if (newX < 0) {
            newX = 0;
        }
        if (newY > maxY) {
            newY = maxY;
        }
        if (newY < 0) {
            newY = 0;
        }
        targetCameraX = newX;
        targetCameraY = newY;
        // Camera mode 1 snaps straight to the target and recomputes the tile indices. In any other
        // mode, updateCamera eases toward the target on later calls.
        if (cameraMode == 1) {
            cameraX = targetCameraX;
            cameraY = targetCameraY;
            updateCamera(true);
        }
    }

    /**
     * Passing true recomputes the tile position even when the camera did not move.
     */
    private static void updateCamera(boolean changed) {
        if (cameraX != targetCameraX) {
            cameraX = approach(cameraX, targetCameraX);
            changed = true;
        }
        if (cameraY != targetCameraY) {
            cameraY = approach(cameraY, targetCameraY);
            changed = true;
        }
        if (changed) {
            // The camera is clamped to non-negative values, so % and / give an offset in
            // 0..tileSize-1. cameraX 37 with tileSize 16 gives column 2 and offset 5, and drawMap
            // then starts drawing at x = -5.
            tileOffsetX = cameraX % tileSize;
            tileOffsetY = cameraY % tileSize;
            tileColumn = cameraX / tileSize;
            tileRow = cameraY / tileSize;
        }
    }

    // Moves a quarter of the remaining distance, capped at maxScrollStep, and at least one pixel.
    private static int approach(int current, int target) {
        int step;
        // Subtraction binds before the shift. A distance of 100 gives 25, capped to 16. A distance
        // of -100 gives -25, capped to -16. A distance of -3 gives -1, because the shift rounds
        // toward negative infinity.
        if ((step = target - current >> 2) != 0) {
            if (step > maxScrollStep) {
                step = maxScrollStep;
            } else if (step < -maxScrollStep) {
                step = -maxScrollStep;
            }
            current += step;
        } else if (target > current) {
            current++;
        } else if (target < current) {
            current--;
        }
        return current;
    }

    private static void setBackgroundColor(int red, int green, int blue) {
        // The components are not masked, so each must already be in 0..255.
        backgroundColor = (red << 16) + (green << 8) + blue;
    }

    private static void drawMap(Graphics graphics) {
        if (!mapVisible) {
            return;
        }
        drawTiles(graphics, -tileOffsetX, -tileOffsetY, tileColumn, tileRow, bufferColumns, bufferRows);
    }

    private static int getCameraX() {
        return cameraX;
    }

    private static int getCameraY() {
        return cameraY;
    }

    private static int getCameraAngle() {
        return 0;
    }

    private static int getScaleX() {
        return 1024;
    }

    private static int getScaleY() {
        return 1024;
    }

    private static boolean isVisible(int x, int y, int width, int height) {
        return isVisibleInLayer(x, y, width, height, visibleLayer);
    }

    private static boolean isVisibleInLayer(int x, int y, int width, int height, int layer) {
        if (!mapVisible) {
            return false;
        }
        int scaleX = getScaleX();
        int scaleY = getScaleY();
        int screenX = toPixels(x) - cameraX;
        int screenY = toPixels(y) - cameraY;
        int pixelWidth = toPixels(width);
        int pixelHeight = toPixels(height);
        // A scale of 1024 means 1.0 (10 fractional bits). Rectangles whose edges only touch still
        // count as visible.
        if (intersectRects(0, 0, screenWidth, screenHeight, screenX * scaleX >> 10, screenY * scaleY >> 10,
                pixelWidth * scaleX >> 10, pixelHeight * scaleY >> 10) != -1) {
            return true;
        }
        return false;
    }

    private static int getCameraTarget() {
        return cameraTarget;
    }

    private static void setCameraTarget(int target) {
        cameraTarget = target;
    }

    private static void setCameraFocus(int focus) {
        cameraFocus = focus;
    }

    private static void setCameraMode(int mode) {
        cameraMode = mode;
    }

    private static void setLayerMode(int mode) {
        layerMode = mode;
    }

    private static int getScreenWidth() {
        return screenWidth;
    }

    private static int getScreenHeight() {
        return screenHeight;
    }

    private static int packColor(int red, int green, int blue) {
        // Each component is masked to 8 bits, so 256 becomes 0.
        return (red & 0xff) << 16 | (green & 0xff) << 8 | blue & 0xff;
    }

    private static void fillColorRect(Graphics graphics, int x, int y, int width, int height, int color) {
        resetClip(graphics);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    private static void fillRgbRect(Graphics graphics, int x, int y, int width, int height, int red, int green,
            int blue) {
        resetClip(graphics);
        graphics.setColor(packColor(red, green, blue));
        graphics.fillRect(x, y, width, height);
    }

    // True when the page starting at firstLine reaches the last line of the text.
    private static boolean isTextEnd(int font, int textId, int firstLine, int width, int height) {
        if (currentTextId != textId) {
            loadText(font, textId, width, height, -1);
        }
        // With 12 lines and 5 visible, firstLine 7 gives 12 >= 12, which is the end.
        if (visibleLineCount + firstLine >= textLines[1].length) {
            return true;
        }
        return false;
    }

    private static void initFonts(boolean separate) {
        // All three slots share one instance, so anything done to one font affects all of them.
        if (!separate) {
            fonts[0] = new BitmapFont();
            fonts[0].load(33555053, 50332273);
            for (int i = 1; i < 3; i++) {
                fonts[i] = fonts[0];
            }
            return;
        }
        // Only slots 1 and 2 are created here. fonts[0] must already exist from an earlier call,
        // or the load below throws.
        for (int i = 1; i < 3; i++) {
            fonts[i] = new BitmapFont();
        }
        fonts[0].load(33555053, 50332273);
        fonts[1].load(33555051, 50332283);
        fonts[2].load(33555066, 50332271);
    }

    private static void drawNumber(Graphics graphics, int value, int x, int y) {
        resetClip(graphics);
        // The "%i" in the text template is replaced with the decimal value.
        String text = replaceAll(getString(570360420), "%i", new StringBuffer().append(value).append("").toString());
        fonts[2].drawString(graphics, text, x, y, 40);
    }

    private static void drawText(Graphics graphics, int x, int y, int width, int height, int font, int textId,
            int firstLine, int align, int flags, int value) {
        // A text with an inserted value is not cached, so it is wrapped again on every call.
        if (currentTextId != textId || value != -1) {
            loadText(font, textId, width, height, value);
        }
        int lineX = align == 1 ? x + (width >> 1) : x;
        int anchor = align | flags;
        int lineY = y;
        // textLines[0] holds the characters, and [1] and [2] hold each line's start and end
        // offsets. The line count is the length of [1].
        int end = Math.min(firstLine + visibleLineCount, textLines[1].length);
        for (int line = firstLine; line < end; line++) {
            resetClip(graphics);
            char[] chars = textLines[0];
            char[] starts = textLines[1];
            char[] ends = textLines[2];
            fonts[font].drawTextClipped(graphics, chars, starts[line], ends[line], lineX, lineY, x, y, width, height,
                    anchor);
            lineY += fonts[font].lineHeight;
            y += fonts[font].lineHeight;
        }
        resetClip(graphics);
    }

    private static int getLineHeight(int font) {
        return fonts[font].lineHeight;
    }

    // Wraps text to the given width; texts without an inserted value are cached by id.
    private static final void loadText(int font, int textId, int width, int height, int value) {
        currentTextId = textId;
        // The cache key is the id alone. Width, height and font are not part of it, so a cached
        // wrap keeps the width used when it was first stored.
        Integer key = new Integer(textId);
        Object cached;
        if ((cached = textCache.get(key)) != null) {
            textLines = (char[][]) cached;
            // At least one line is always shown, even when the height is less than one line, so
            // paging always moves forward.
            visibleLineCount = Math.min(textLines[1].length, height / getLineHeight(font));
            if (visibleLineCount == 0) {
                visibleLineCount++;
            }
            return;
        }
        String text = getString(570360064 + textId);
        if (value != -1) {
            text = replaceAll(text, "%i", new StringBuffer().append(value).append("").toString());
        }
        textLines = fonts[font].wrapText(text, width);
        // Substituted text differs from call to call, so only plain text is stored.
        if (value == -1) {
            textCache.put(new Integer(textId), textLines);
        }
        visibleLineCount = Math.min(textLines[1].length, height / getLineHeight(font));
        if (visibleLineCount == 0) {
            visibleLineCount++;
        }
    }

    private static int abs(int value) {
        return Math.abs(value);
    }

    private static int min(int first, int second) {
        return Math.min(first, second);
    }

    private static int max(int first, int second) {
        return Math.max(first, second);
    }

    private static int sqrt(int value) {
        return fastSqrt(value);
    }

    private static int lengthSquared(int dx, int dy) {
        // The shift keeps the 10-bit fixed point: dx = 2048 (2.0) gives 4096 (4.0). Each of dx and
        // dy must stay below 32768 in magnitude, or the sum overflows.
        return dx * dx + dy * dy >> 10;
    }

    private static int distanceSquared(int x1, int y1, int x2, int y2) {
        return lengthSquared(x2 - x1, y2 - y1);
    }

    private static int intersectRects(int x1, int y1, int width1, int height1, int x2, int y2, int width2,
            int height2) {
        // Touching edges count as overlap: x1 = 0, width1 = 10 against x2 = 10 returns 1. The
        // result is 1 or -1, not a boolean.
        if ((x1 >= x2 && x2 + width2 >= x1 || x1 < x2 && x1 + width1 >= x2)
                && (y1 >= y2 && y2 + height2 >= y1 || y1 < y2 && y1 + height1 >= y2)) {
            return 1;
        }
        return -1;
    }

    // Returns 0 if the rectangles overlap, the time (1024 = one step) at which the moving
    // rectangles meet, or -1 if they do not meet.
    private static int sweepRects(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2,
            int moveX1, int moveY1, int moveX2, int moveY2) {
        if (intersectRects(x1, y1, width1, height1, x2, y2, width2, height2) == 1) {
            return 0;
        }
        // Rectangles at x 0 and 300, both 100 wide, with moveX1 = 400 and no other motion, return
        // 512: they meet halfway through the step.
        int right1 = x1 + width1;
        int bottom1 = y1 + height1;
        int right2 = x2 + width2;
        int bottom2 = y2 + height2;
        int relativeX = moveX1 - moveX2;
        int relativeY = moveY1 - moveY2;
        int enterX;
        int exitX;
        // A relative speed under 102 (about a tenth of 1024) counts as no motion on that axis.
        // That avoids dividing by a tiny value, so the axis either overlaps for the whole step or
        // never.
        if (Math.abs(relativeX) < 102) {
            if (right1 < x2 || x1 >= right2) {
                return -1;
            }
            enterX = 0;
            exitX = 1024;
        } else {
            // The gap is scaled by 1024 and divided by the relative motion to give the time in
            // 1024ths of a step. Motion in the negative direction gives the times in reverse
            // order, hence the swap.
            enterX = (x2 - right1 << 10) / relativeX;
            exitX = (right2 - x1 << 10) / relativeX;
            if (enterX > exitX) {
                int swap = enterX;
                enterX = exitX;
                exitX = swap;
            }
        }
        int enterY;
        int exitY;
        if (Math.abs(relativeY) < 102) {
            if (bottom1 < y2 || y1 >= bottom2) {
                return -1;
            }
            enterY = 0;
            exitY = 1024;
        } else {
            enterY = (y2 - bottom1 << 10) / relativeY;
            exitY = (bottom2 - y1 << 10) / relativeY;
            if (enterY > exitY) {
                int swap = enterY;
                enterY = exitY;
                exitY = swap;
            }
        }
        // The rectangles meet only if the entry and exit intervals on the two axes overlap.
        if (enterX <= exitY && enterY <= exitX) {
            int max;
            // The later entry time is the meeting time; a negative value is returned as its
            // magnitude. The result is not limited to 1024, so a caller wanting only this step
            // must compare against 1024.
            if ((max = Math.max(enterX, enterY)) < 0) {
                max = -max;
            }
            return max;
        }
        return -1;
    }
}
