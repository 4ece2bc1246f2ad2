import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameEngine {

    private static int readKindOffset(int index) {
        return SlotTable.indexMap[index + 2];
    }

    private static void updateSlotFrame(SlotTable entry, int index) {
        int valueSlot;
        if ((valueSlot = entry.getValue(52)) == -1) {
            return;
        }
        int handle;
        setSlotFrame(handle = chainAnim(valueSlot), index);
    }

    private static void writeKindOffset(int index, int value) {
        SlotTable.indexMap[index + 2] = value;
    }

    private static int readFlagsOffset(int index) {
        return SlotTable.indexMap[index];
    }

    /**
     * Subtracts amount from the counter at index+1 and writes the result back even when it goes
     * negative. At zero or below the key-9 record is removed and event 230 is posted, so this
     * fires once per record.
     */
    private static void applyDamage(SlotTable entry, int index, int amount) {
        int remaining;
        int left = (remaining = readStepOffset(index)) - amount;
        writeStepOffset(index, left);
        if (left <= 0) {
            entry.removeKey(9);
            refreshEntryAt(entry.slotIndex, 230);
        }
    }

    private static int readStepOffset(int index) {
        return SlotTable.indexMap[index + 1];
    }

    private static void writeStepOffset(int index, int value) {
        SlotTable.indexMap[index + 1] = value;
    }

    private static void clearMode(int index) {
        setModeOffset(index, 2);
    }

    /**
     * Steers this entry toward the nearest target. It only does so while fewer than two other
     * slots of the same type hold an active key-25 record; mode 2 marks a record as inactive.
     */
    private static void updateDirection(SlotTable entry, int index) {
        short typeCodeValue;
        int firstSlot = findSlotByValue(typeCodeValue = entry.typeCode);
        int endSlot = invalidSlot();
        int count = 0;
        int dir = 1;
        for (int cur = firstSlot; cur != endSlot; cur = findEntryIndex(typeCodeValue, cur)) {
            int slotIdx;
            SlotTable other;
            int linkValue;
            if ((other = SlotTable.getSlot(slotIdx = getSlotId(cur))) != entry)
                if ((linkValue = other.findValue(25)) != -1)
                    if (readModeOffset(linkValue) != 2) {
                        count++;
                        dir = readModeOffset(linkValue);
                    }
        }
        // With two or more peers already engaged, this entry's mode and movement stay as they
        // were.
        if (count >= 2) {
            return;
        }
        int targetSlot;
        if ((targetSlot = findNearest(entry, readStateOffset(index), -1)) == -1) {
            return;
        }
        int handleA;
        if ((handleA = entry.findValue(16)) == -1) {
            return;
        }
        int offsetA = getOffsetY(handleA);
        SlotTable other;
        int handleB;
        if ((handleB = (other = SlotTable.getSlot(targetSlot)).findValue(16)) == -1) {
            return;
        }
        // Shifts the target's Y by the difference of the two key-16 offsets, so both are compared
        // at the same vertical reference.
        int delta = offsetA - getOffsetY(handleB);
        int ex = entry.posX;
        int ey = entry.posY;
        int ox = other.posX;
        int oy = other.posY + delta;
        boolean left = ex > ox;
        // Alone, the entry takes a side from where it stands now. With exactly one peer, it takes
        // the side opposite that peer (peer mode 1 gives 0, anything else gives 1).
        if (count == 0)
            setModeOffset(index, left ? 0 : 1);
        else
            setModeOffset(index, dir == 1 ? 0 : 1);
        int handle3;
        if ((handle3 = entry.findValue(3)) == -1) {
            return;
        }
        // True when the facing disagrees with the side the target is on. A zero at index+6 freezes
        // the entry instead of letting it turn.
        if ((left && !entry.mirrored) || (!left && entry.mirrored)) {
            if (readLinkOffset(index) == 0) {
                setMoveX(handle3, 0);
                setMoveY(handle3, 0);
                return;
            }
            entry.mirrored = left;
        }
        int speed = readSpeedOffset(index);
        int targetX;
        if (readModeOffset(index) == 1)
            targetX = ox - speed;
        else
            targetX = ox + speed;
        int dist;
        // Within 64 of the chosen point the entry stops rather than overshooting it.
        if ((dist = distanceSquared(targetX, oy, ex, ey)) <= 64) {
            setFlip(handle3, 0);
            setMoveX(handle3, 0);
            setMoveY(handle3, 0);
            return;
        }
        // The axis delta is scaled by index+4 and divided by sqrt(dist << 10), so the speed
        // depends on the scale and not on how far away the target is.
        int moveX = (targetX - ex) * readScaleOffset(index) / sqrt(dist << 10);
        int moveY = (oy - ey) * readScaleOffset(index) / sqrt(dist << 10);
        // A zero flag at index+2 or index+3 pins movement on that axis.
        if (readFlagXOffset(index) == 0) {
            moveX = 0;
        }
        if (readFlagYOffset(index) == 0) {
            moveY = 0;
        }
        setFlip(handle3, 0);
        setMoveX(handle3, moveX);
        setMoveY(handle3, moveY);
    }

    /**
     * Steering record layout from index: +1 state, +2 X flag, +3 Y flag, +4 scale, +5 side offset,
     * +6 turn allowed, +7 mode.
     */
    private static int readStateOffset(int index) {
        return SlotTable.indexMap[index + 1];
    }

    private static int readFlagXOffset(int index) {
        return SlotTable.indexMap[index + 2];
    }

    private static int readFlagYOffset(int index) {
        return SlotTable.indexMap[index + 3];
    }

    private static int readScaleOffset(int index) {
        return SlotTable.indexMap[index + 4];
    }

    private static int readSpeedOffset(int index) {
        return SlotTable.indexMap[index + 5];
    }

    private static int readLinkOffset(int index) {
        return SlotTable.indexMap[index + 6];
    }

    private static int readModeOffset(int index) {
        return SlotTable.indexMap[index + 7];
    }

    private static void setModeOffset(int index, int value) {
        SlotTable.indexMap[index + 7] = value;
    }

    private static void syncLayer(int index) {
        if (isVibrateOn()) {
            writeLayerOffset(index, startVibration(readLayerOffset(index)));
        }
    }

    private static int startVibration(int ms) {
        vibrate(ms);
        return ms;
    }

    private static void handlePause(SlotTable entry, int index) {
        if (!isPaused()) {
            entry.removeKey(38);
        }
    }

    private static int readLayerOffset(int index) {
        return SlotTable.indexMap[index + 2];
    }

    private static void writeLayerOffset(int index, int value) {
        SlotTable.indexMap[index + 3] = value;
    }

    private static void clearMarkersFor(int index, int value) {
        int firstSlot = findSlotByValue(value);
        int endSlot = invalidSlot();
        int cur = firstSlot;
        while (cur != endSlot) {
            // repeat on the same slot until its occupant no longer changes
            while (true) {
                // The slot index is captured before refreshEntry, so an occupant replaced by that
                // call is examined again on the same slot.
                int slotIdx = getSlotId(cur);
                if (isLinkedTo(getSlotStart(cur), value)) {
                    // Action arguments are offset by 93 before being posted as events, as in every
                    // posting action here.
                    refreshEntry(cur, index + 93);
                }
                int slotIdx2 = getSlotId(cur);
                if (slotIdx == slotIdx2 || slotIdx2 == -1) {
                    cur = findEntryIndex(value, cur);
                    break;
                }
            }
        }
    }

    private static void clearMarkers(int index, short[] data) {
        short v1 = data[index];
        index++;
        clearMarkersFor(v1, data[index]);
    }

    /**
     * Posts only to slots of type v2 whose key-1 record names this entry as owner. spawnFromBase
     * writes that owner through setParentId.
     */
    private static void applyGroupValue(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2;
        int firstSlot = findSlotByValue(v2 = data[index]);
        int endSlot = invalidSlot();
        for (int cur = firstSlot; cur != endSlot; cur = findEntryIndex(v2, cur)) {
            SlotTable other;
            int slotIdx;
            int valueSlot;
            int groupVal;
            if ((valueSlot = (other = SlotTable.getSlot(slotIdx = getSlotId(cur))).findValue(1)) != -1)
                if ((groupVal = getParentId(valueSlot)) == entry.slotIndex) {
                    refreshEntry(cur, v1 + 93);
                }
        }
    }

    private static void applyLinkValue(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        int valueSlot;
        int groupVal;
        if ((valueSlot = entry.findValue(1)) != -1)
            if ((groupVal = getParentId(valueSlot)) >= 0) {
                refreshEntryAt(groupVal, v1 + 93);
            }
    }

    private static void toggleMirror(SlotTable entry) {
        entry.mirrored = !entry.mirrored;
    }

    private static void applyRandomSlot(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        index++;
        short v3 = data[index];
        index++;
        short v4 = data[index];
        index++;
        short v5 = data[index];
        index++;
        short v6 = data[index];
        index++;
        short v7 = data[index];
        // v1, v2 and v3 are cumulative weights out of 1024, and the remainder goes to v7. With 256
        // each: roll < 256 picks v4, < 512 picks v5, < 768 picks v6, otherwise v7.
        int roll = randomBetween(0, 1024);
        short chosen = v7;
        short threshold = v1;
        if (roll < threshold) {
            chosen = v4;
        } else {
            int edge = threshold + v2;
            if (roll < edge) {
                chosen = v5;
            } else if (roll < edge + v3) {
                chosen = v6;
            }
        }
        // Every reassignment here runs clearSlot, releaseChain, resolveSlot, releaseHead in this
        // order.
        int slotA;
        clearSlot(slotA = findSlotIndex(entry.slotIndex));
        releaseChain(slotA);
        resolveSlot(slotA, chosen);
        releaseHead(slotA);
    }

    private static void applyFixedSlot(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        int slotA;
        if ((slotA = findSlotIndex(entry.slotIndex)) != -1) {
            clearSlot(slotA);
            releaseChain(slotA);
            resolveSlot(slotA, v1);
            releaseHead(slotA);
        }
    }

    private static void applyChanceSlot(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        index++;
        short v3 = data[index];
        int slotA;
        clearSlot(slotA = findSlotIndex(entry.slotIndex));
        releaseChain(slotA);
        // v1 is a chance out of 1024 for v2; for example, 512 picks v2 about half the time, else
        // v3.
        if (v1 > randomBetween(0, 1024))
            resolveSlot(slotA, v2);
        else
            resolveSlot(slotA, v3);
        releaseHead(slotA);
    }

    private static void checkCapacity(SlotTable entry) {
        int valueSlot;
        if ((valueSlot = entry.findValue(41)) == -1) {
            return;
        }
        // Event 334 fires on every check while the index stays at or past capacity, not just once.
        if (getMeterValue(valueSlot) >= getMeterMax(valueSlot)) {
            refreshEntryAt(entry.slotIndex, 334);
        }
    }

    private static void flushSlotLow(SlotTable entry) {
        entry.flushLow();
    }

    private static void flushSlotHigh(SlotTable entry) {
        entry.flushHigh();
    }

    private static void removeSlotKey(SlotTable entry, int index, short[] data) {
        entry.removeKey(data[index]);
    }

    private static void removeSlot(SlotTable entry, int index, short[] data) {
        entry.remove(data[index]);
    }

    private static void flagSlot(int index, short[] data) {
        short v1;
        queueFlag(v1 = data[index]);
    }

    private static void hideGroup(int index, short[] data) {
        short v1 = data[index];
        int count = SlotTable.getCapacity();
        for (int i = 0; i < count; i++) {
            SlotTable entry;
            short typeCodeValue;
            if ((typeCodeValue = (entry = SlotTable.getSlot(i)).typeCode) != -1) {
                if (isLinkedTo(typeCodeValue, v1)) {
                    entry.hidden = true;
                }
            }
        }
    }

    private static void postSlotEvent(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        refreshEntryAt(entry.slotIndex, v1 + 93);
    }

    private static void queueSlotCommand(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        int valueSlot;
        if ((valueSlot = entry.findValue(34)) != -1) {
            // The command is queued only when the entry has a key-34 record. Its own values are
            // not passed to queueCommand.
            queueCommand(v1, v2);
        }
    }

    private static void applyColorAction(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        index++;
        short v3 = data[index];
        index++;
        short v4 = data[index];
        index++;
        short v5 = data[index];
        index++;
        short v6 = data[index];
        index++;
        // The colour is set in both branches. A key-34 record chooses setPhase over requestLoading.
        setBackgroundColor(v5, v6, data[index]);
        int valueSlot;
        if ((valueSlot = entry.findValue(34)) != -1)
            setPhase(v1, v2, v3, v4);
        else
            requestLoading();
    }

    private static void nextLevel() {
        int level;
        // The depth is raised before flag 3 is queued.
        setDepth((level = getLevel()) + 1);
        queueFlag(3);
    }

    private static void placeSlotAction(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        replaceEntry(entry.slotIndex, v1, v2);
    }

    private static void pressSlot(SlotTable entry, int index, short[] data) {
        entry.markPressed(data[index]);
    }

    private static void clearGroupFlags(int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        index++;
        short v3 = data[index];
        int count = SlotTable.getCapacity();
        for (int i = 0; i < count; i++) {
            SlotTable entry;
            short typeCodeValue;
            if ((typeCodeValue = (entry = SlotTable.getSlot(i)).typeCode) != -1) {
                if (isLinkedTo(typeCodeValue, v1)) {
                    // Only an argument of exactly 1 changes a flag. Any other value leaves active
                    // or visible as it was; setGroupFlagsOn is the mirror of this.
                    if (v2 == 1) {
                        entry.active = false;
                    }
                    if (v3 == 1) {
                        entry.visible = false;
                    }
                }
            }
        }
    }

    private static void stepSlot(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        int slotA;
        if ((slotA = findSlotIndex(entry.slotIndex)) != -1) {
            clearSlot(slotA);
            releaseChain(slotA);
            int valueI;
            // A slot with no value is freed, and releaseHead is skipped for it. v1 == 0 also
            // leaves the head unreleased.
            if ((valueI = popSlot(slotA)) == -1) {
                removeEntryById(slotA);
                return;
            }
            if (v1 != 0) {
                releaseHead(slotA);
            }
        }
    }

    private static void setSlotAnim(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        int slotA;
        if ((slotA = findSlotIndex(entry.slotIndex)) != -1) {
            clearSlot(slotA);
            insertSlot(slotA, v1);
            releaseHead(slotA);
        }
    }

    private static void releaseSlot(SlotTable entry, int index, short[] data) {
        entry.markReleased(data[index]);
    }

    private static void setGroupFlagsOn(int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        index++;
        short v3 = data[index];
        int count = SlotTable.getCapacity();
        for (int i = 0; i < count; i++) {
            SlotTable entry;
            short typeCodeValue;
            if ((typeCodeValue = (entry = SlotTable.getSlot(i)).typeCode) != -1) {
                if (isLinkedTo(typeCodeValue, v1)) {
                    if (v2 == 1) {
                        entry.active = true;
                    }
                    if (v3 == 1) {
                        entry.visible = true;
                    }
                }
            }
        }
    }

    private static void setMirrorFromArg(SlotTable entry, int index, short[] data) {
        // -1 means mirrored; every other value means the default facing. spawnSlot uses the same
        // convention.
        entry.mirrored = data[index] == -1;
    }

    private static void setSlotPos(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        // positions are stored as fixed point with 10 fractional bits
        int x = v1 << 10;
        int y = v2 << 10;
        entry.posX = x;
        entry.posY = y;
    }

    private static void moveToLinked(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        index++;
        short v3 = data[index];
        int slotA;
        if ((slotA = findNearestTarget2(entry, v1, -1)) == -1) {
            return;
        }
        SlotTable linked = SlotTable.getSlot(slotA);
        // -32767 leaves that axis unchanged
        if (v2 != -32767) {
            entry.posX = linked.posX + (entry.mirrored ? -v2 : (int) v2);
        }
        if (v3 != -32767) {
            entry.posY = linked.posY + v3;
        }
        // When this entry is the camera target, the camera lead is reapplied inside camera mode 1,
        // and the camera mode is reset to 0 afterward.
        if (getCameraTarget() == entry.slotIndex) {
            setCameraMode(1);
            int valueSlot;
            if ((valueSlot = entry.findValue(2)) != -1) {
                updateCameraLead(entry, valueSlot, 0);
            }
            setCameraMode(0);
        }
    }

    private static void followSlot(int index, int arg2, int arg3) {
        int firstSlot;
        // Only the first slot of the type is followed. arg3 == 1 also sets the camera focus, and
        // arg2 == 1 wraps the scroll in camera mode 1.
        if ((firstSlot = findSlotByValue(index)) != -1) {
            int slotIdx = getSlotId(firstSlot);
            if (arg3 == 1) {
                setCameraFocus(slotIdx);
            }
            setCameraTarget(slotIdx);
            SlotTable entry;
            int posXVal = (entry = SlotTable.getSlot(slotIdx)).posX;
            int posYVal = entry.posY;
            if (arg2 == 1) {
                setCameraMode(1);
            }
            moveCameraScaled(posXVal, posYVal, 0);
            if (arg2 == 1) {
                setCameraMode(0);
            }
        }
    }

    private static void followSlotAt(int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        index++;
        followSlot(v1, v2, data[index]);
    }

    private static void spawnSlot(int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        index++;
        short v3 = data[index];
        index++;
        short v4 = data[index];
        SlotTable entry;
        (entry = SlotTable.acquire(v1, v2, v3)).mirrored = v4 == -1;
        registerSlot(entry);
    }

    private static void spawnFromBase(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        index++;
        int v3 = data[index];
        index++;
        int v4 = data[index];
        index++;
        short v5 = data[index];
        index++;
        short v6 = data[index];
        index++;
        short v7 = data[index];
        index++;
        short v8 = data[index];
        index++;
        short v9 = data[index];
        short ownerIndex = entry.slotIndex;
        int posXVal = entry.posX;
        int posYVal = entry.posY;
        // v2 picks the spawn anchor. 1 and 2 raise the point by half or all of the key-16 height
        // (1024 when absent). 3 adds the icon bounds, and 4 aims at the key-18 target. 5 uses the
        // camera's bottom centre, and 6 its top-left; both record owners -2 and -3 instead of a
        // slot.
        switch (v2) {
            default:
                break;
            case 1:
            case 2: {
                int valueSlot = entry.findValue(16);
                int scale = 1024;
                if (valueSlot != -1) {
                    scale = getOffsetY(valueSlot);
                }
                if (v2 == 2) {
                    v4 -= scale;
                } else {
                    v4 -= scale >> 1;
                }
                break;
            }
            case 3: {
                int linkSlot;
                if ((linkSlot = entry.getValue(49)) != -1) {
                    int handleI = spriteAnim(linkSlot);
                    v3 += toFixed(getSlotBoundsLeft(handleI));
                    v4 += toFixed(getSlotBoundsTop(handleI));
                }
                break;
            }
            case 4: {
                int valueSlot;
                if ((valueSlot = entry.findValue(18)) != -1) {
                    v3 += getIndexA(valueSlot) - posXVal;
                    v4 += getIndexB(valueSlot) - posYVal;
                }
                break;
            }
            case 5: {
                int camX = getCameraX();
                int camY = getCameraY();
                posXVal = toFixed(camX + (getScreenWidth() >> 1));
                posYVal = toFixed(camY + getScreenHeight());
                ownerIndex = -2;
                break;
            }
            case 6:
                posXVal = toFixed(getCameraX());
                posYVal = toFixed(getCameraY());
                ownerIndex = -3;
                break;
        }
        boolean mirroredVal = entry.mirrored;
        // With v6 == 1 the X offset follows the owner's facing: an offset of 10 lands at posX - 10
        // when the owner is mirrored.
        if ((v6 == 1) && mirroredVal) {
            v3 = -v3;
        }
        SlotTable spawned = SlotTable.acquire(v1, posXVal + v3, posYVal + v4);
        if (v6 == 1) {
            spawned.mirrored = mirroredVal;
        }
        // v7 copies the owner's facing without flipping the offset.
        if (v7 == 1) {
            spawned.mirrored = mirroredVal;
        }
        registerSlot(spawned);
        if (v5 == 1) {
            // This undoes the earlier negation, so the key-1 record stores the unmirrored offset
            // (10 in the example above) together with v6.
            if ((v6 == 1) && mirroredVal) {
                v3 = -v3;
            }
            int childIdx;
            if ((childIdx = spawned.insertKey(1)) != -1) {
                setOffsetX(childIdx, v3);
                setOffsetY(childIdx, v4);
                setInheritFlip(childIdx, v6);
                // The owner index stored here is what applyGroupValue and applyLinkValue match
                // against.
                setParentId(childIdx, ownerIndex);
                setAttachmentHeader(childIdx, 0);
            }
        }
        if (v8 == 1) {
            refreshEntryAt(spawned.slotIndex, v9 + 93);
        }
    }

    private static void spawnMenuItem(int index, short[] data) {
        short v1 = data[index];
        index++;
        short v2 = data[index];
        index++;
        short v3 = data[index];
        index++;
        short v4 = data[index];
        index++;
        short v5 = data[index];
        index++;
        short v6 = data[index];
        index++;
        short v7 = data[index];
        index++;
        short v8 = data[index];
        index++;
        short v9 = data[index];
        index++;
        short v10 = data[index];
        int targetValue = -1;
        // v6 names a type whose first slot's key-39 record gives remaining = limit - combo. If v7
        // == 0 and nothing remains, no menu is shown; if the record is missing, the value stays
        // -1.
        if (v6 != -1) {
            int firstSlot = findSlotByValue(v6);
            int handleI = -1;
            if (firstSlot != -1) {
                handleI = SlotTable.getSlot(getSlotId(firstSlot)).findValue(39);
            }
            if (handleI != -1) {
                targetValue = getCounterMax(handleI) - getCounter(handleI);
            }
            if (v7 == 0) {
                if (targetValue == 0) {
                    return;
                }
            }
        }
        int menuSlot;
        // At most one type-81 slot exists, because an older one is freed first.
        if ((menuSlot = findSlotByValue(81)) != -1) {
            removeEntryById(menuSlot);
        }
        SlotTable entry;
        registerSlot(entry = SlotTable.acquire(81, 0, 0));
        int valueIdx = entry.findValue(43);
        // With no timeout, slots linked to 61 are deactivated and the camera and rotation move to
        // the menu. Otherwise the key-9 counter at +1 is set to v5, the same field applyDamage
        // counts down.
        if (v5 <= 0) {
            int count = SlotTable.getCapacity();
            for (int i = 0; i < count; i++) {
                SlotTable other;
                short typeCodeValue;
                if ((typeCodeValue = (other = SlotTable.getSlot(i)).typeCode) != -1)
                    if (isLinkedTo(typeCodeValue, 61)) {
                        other.active = false;
                    }
            }
            followSlot(81, 0, 1);
        } else {
            entry.insertKey(9);
            int slotKey;
            writeStepOffset(slotKey = entry.findValue(9), v5);
        }
        setFlagG(valueIdx, v5);
        setDialogTextId(valueIdx, v1);
        setFlagC(valueIdx, v3);
        setFlagH(valueIdx, v4);
        setFlagM(valueIdx, v10);
        setFlagF(valueIdx, targetValue);
        int valueA;
        int barSlot;
        setSlotOffset(barSlot = dialogPortraitAnim(valueA = entry.getValue(55)), v2, 0, false);
        int boundsRight = getSlotBoundsRight(barSlot);
        // v3 == 1 starts the item just off the left edge; any other value starts it past the right
        // edge of the hit width.
        if (v3 == 1)
            setFlagE(valueIdx, 0 - boundsRight);
        else
            setFlagE(valueIdx, getScreenWidth() + boundsRight);
        setFlagJ(valueIdx, v8);
        // If either v8 or v9 is -1, the score target falls back to 81.
        if ((v8 == -1) || (v9 == -1)) {
            v9 = 81;
        }
        setFlagK(valueIdx, v9);
    }

    private static void applyTimedSlot(SlotTable entry, int index, short[] data) {
        short v1 = data[index];
        removeEntry(entry.slotIndex, v1);
    }

    private static void showGroup(int index, short[] data) {
        short v1 = data[index];
        int count = SlotTable.getCapacity();
        for (int i = 0; i < count; i++) {
            SlotTable entry;
            short typeCodeValue;
            if ((typeCodeValue = (entry = SlotTable.getSlot(i)).typeCode) != -1) {
                if (isLinkedTo(typeCodeValue, v1)) {
                    entry.hidden = false;
                }
            }
        }
    }

    private static void checkSlotState(SlotTable entry) {
        removeEntryById(findSlotIndex(entry.slotIndex));
    }

    /**
     * Draws a bar: an outer box, then an inner box inset by borderH horizontally and innerBorderV
     * vertically. The fill is inset a further borderH on every side.
     */
    private static void drawSlotSprite(SlotTable entry, int index, Graphics graphics) {
        int x = toPixels(entry.posX) - getCameraX();
        int y = toPixels(entry.posY) - getCameraY();
        int left = x + readMarkerX(index);
        int top = y + getBlockWord2(index);
        int width = getBlockWord3(index);
        int height = getBlockWord4(index);
        fillColorRect(graphics, left, top, width, height, getBlockWord10(index));
        int fill = getBlockWord7(index);
        int borderH = getBlockWord6(index);
        int innerW = width - (borderH << 1);
        int innerX = left + borderH;
        int innerBorderV = getBlockWord5(index);
        int innerH = height - (innerBorderV << 1);
        int innerY = top + innerBorderV;
        fillColorRect(graphics, innerX, innerY, innerW, innerH, getBlockWord8(index));
        int ratio;
        // fill is a percentage with 10 fractional bits. For innerW 100 and fill 50 << 10 (51200):
        // 100 * 51200 >> 10 = 5000, then / 100 = 50, minus 2 * borderH.
        fillColorRect(graphics, innerX + borderH, innerY + borderH, (ratio = (innerW * fill >> 10)) / 100 - (borderH << 1), innerH - (borderH << 1), getBlockWord9(index));
    }

    private static int readMarkerX(int index) {
        return SlotTable.indexMap[index + 1];
    }

    private static void setDialogTextId(int index, int value) {
        SlotTable.indexMap[index + 6] = value;
    }

}
