public final class GameEngine {
    private static void advanceCounter(SlotTable table, int slot) {
        int counter;
        // -32767 is treated as a reset marker. It becomes 0 with no sound and does not count as a
        // step.
        if ((counter = getCounter(slot)) == -32767) {
            setCounter(slot, 0);
            return;
        }
        counter++;
        setCounter(slot, counter);
        if (counter >= getCounterMax(slot)) {
            refreshEntryAt(table.slotIndex, 285);
            return;
        }
        // Step sounds are 276 to 284, capped at counter 9. Reaching the max plays 285 instead.
        refreshEntryAt(table.slotIndex, 275 + (counter > 9 ? 9 : counter));
    }

    private static void checkCounterLimit(SlotTable table, int slot) {
        if (getCounter(slot) >= getCounterMax(slot)) {
            table.removeKey(39);
        }
    }

    /**
     * Each accessor reads a fixed offset after slot in the shared SlotTable.indexMap. Different
     * record kinds reuse the same offsets under other names, so slot must point at a record of the
     * matching kind.
     */
    private static int getCounterMax(int slot) {
        return SlotTable.indexMap[slot + 1];
    }

    private static int getCounter(int slot) {
        return SlotTable.indexMap[slot + 2];
    }

    private static void setCounter(int slot, int value) {
        SlotTable.indexMap[slot + 2] = value;
    }

    private static void transferValue(SlotTable table, int slot, int amount, int kind) {
        int total = kind == 15 ? getStatB(slot) : getLocalY(slot);
        int current = kind == 15 ? getStatA(slot) : getLocalX(slot);
        int distance;
        if ((distance = table.findValue(12)) != -1) {
            int max = getDistance(distance);
            int moved = 0;
            if (total <= 0) {
                table.removeKey(15);
            } else {
                int original = current;
                // Multiplying before dividing keeps the fraction. For example, current 60, amount
                // 25 and total 100 give 15, rest 75, and 45 stored back; the distance then drops
                // by 15.
                current = current * amount / total;
                int rest = total - amount;
                int delta = original - current;
                if (kind == 15) {
                    setStatA(slot, delta);
                } else {
                    setLocalX(slot, delta);
                }
                if (kind == 15) {
                    setStatB(slot, rest);
                } else {
                    setLocalY(slot, rest);
                }
            }
            // When total is zero or below, key 15 is removed, current keeps its full value and the
            // whole amount comes off the distance record. Otherwise only the scaled part comes
            // off. updateRecovery gets the old max so it can tell which band was left.
            setDistance(distance, max - current);
            updateRecovery(table, distance, max);
        }
    }

    private static void refillCounter(SlotTable table, int slot) {
        int distance;
        // A missing key 12 removes key 15 but does not stop the pickup reduction below.
        if ((distance = table.findValue(12)) == -1) {
            table.removeKey(15);
        }
        int pickup;
        if ((pickup = table.findValue(13)) != -1) {
            int stat = getStatA(slot);
            // The reduction is a fraction of 1024. For example, stat 2000 and reduction 256 give
            // 2000 - 500 = 1500.
            setStatA(slot, stat - (stat * getReduction(pickup) >> 10));
        }
    }

    private static void transferWeight(SlotTable table, int slot, int amount) {
        transferValue(table, slot, amount, 15);
    }

    private static int getReduction(int slot) {
        return SlotTable.indexMap[slot + 1];
    }

    private static int getStatA(int slot) {
        return SlotTable.indexMap[slot + 1];
    }

    private static void setStatA(int slot, int value) {
        SlotTable.indexMap[slot + 1] = value;
    }

    private static int getStatB(int slot) {
        return SlotTable.indexMap[slot + 2];
    }

    private static void setStatB(int slot, int value) {
        SlotTable.indexMap[slot + 2] = value;
    }

    private static int findTarget(SlotTable table, int slot, int exclude) {
        int self = slot;
        int startIndex = findSlotByValue(slot);
        int endIndex = invalidSlot();
        int posX = table.posX;
        int posY = table.posY;
        int best = -1;
        int bestDist = Integer.MAX_VALUE;
        int rangeUp = 0;
        int box;
        if ((box = table.findValue(16)) != -1) {
            rangeUp = getOffsetY(box);
        }
        for (int index = startIndex; index != endIndex; index = findEntryIndex(self, index)) {
            int candidate;
            SlotTable other;
            int dist;
            // Only a strictly closer candidate replaces the best one, so ties keep the first
            // found. The table itself and exclude are never returned, and -1 means none matched.
            if ((other = SlotTable.getSlot(candidate = getSlotId(index))) != table && (dist = distanceSquared(posX, posY, other.posX, other.posY)) < bestDist && candidate != exclude) {
                int otherY = other.posY;
                int rangeDown = 1024;
                int otherBox;
                if ((otherBox = other.findValue(16)) != -1) {
                    rangeDown = getOffsetY(otherBox);
                }
                // This accepts either the other bottom inside this box height above this one, or
                // this bottom inside the other box height above it. With no box, the own reach is
                // 0 and the other reach is 1024.
                if (otherY <= posY && otherY >= posY - rangeUp || posY <= otherY && posY >= otherY - rangeDown) {
                    bestDist = dist;
                    best = candidate;
                }
            }
        }
        return best;
    }

    private static void clearTarget(int slot) {
        setMode(slot, 0);
        setPrevTarget(slot, -1);
    }

    private static void steerTarget(SlotTable table, int slot, int mode) {
        if (mode == 0) {
            return;
        }
        int target = findTarget(table, getTargetSlot(slot), -1);
        int posX = table.posX;
        // A new target resets mode to 0 so the matching mode and sound fire again for it.
        if (target != getPrevTarget(slot)) {
            setMode(slot, 0);
            setPrevTarget(slot, target);
        }
        // Having no target shares mode 3 with "far ahead", and its sound plays only when entering
        // that mode.
        if (target == -1) {
            if (getMode(slot) != 3) {
                setMode(slot, 3);
                refreshEntry(findSlotIndex(table.slotIndex), 211);
            }
            return;
        }
        short owner = table.slotIndex;
        SlotTable other = SlotTable.getSlot(target);
        int otherX = other.posX;
        int rangeNear = getRangeNear(slot);
        int rangeFar = getRangeFar(slot);
        int delta = otherX - posX;
        boolean mirrored;
        // Mirrored units measure delta the other way, so a positive delta always means ahead.
        if (mirrored = table.mirrored) {
            delta = -delta;
        }
        int currentMode = getMode(slot);
        int acted = 0;
        // 1 is near ahead (0..rangeNear), 3 is beyond rangeFar ahead, 4 is near behind and 5 is
        // beyond rangeFar behind. At most one change per call, and each change plays its sound
        // once.
        if (currentMode != 1 && delta <= rangeNear && delta >= 0) {
            setMode(slot, 1);
            acted = 1;
            refreshEntry(findSlotIndex(owner), 134);
        }
        if (currentMode != 3 && acted == 0 && delta > rangeFar) {
            setMode(slot, 3);
            acted = 1;
            refreshEntry(findSlotIndex(owner), 211);
        }
        if (currentMode != 4 && acted == 0 && (delta < 0 && delta >= -rangeNear)) {
            setMode(slot, 4);
            acted = 1;
            refreshEntry(findSlotIndex(owner), 135);
        }
        if (currentMode != 5 && acted == 0 && delta < -rangeFar) {
            setMode(slot, 5);
            acted = 1;
            refreshEntry(findSlotIndex(owner), 212);
        }
        // Mode 6 covers a fresh target lying between the near and far ranges.
        if (acted == 0 && getMode(slot) == 0) {
            setMode(slot, 6);
        }
    }

    private static int getTargetSlot(int slot) {
        return SlotTable.indexMap[slot + 1];
    }

    private static int getRangeNear(int slot) {
        return SlotTable.indexMap[slot + 2];
    }

    private static int getRangeFar(int slot) {
        return SlotTable.indexMap[slot + 3];
    }

    private static int getMode(int slot) {
        return SlotTable.indexMap[slot + 4];
    }

    private static void setMode(int slot, int mode) {
        SlotTable.indexMap[slot + 4] = mode;
    }

    private static int getPrevTarget(int slot) {
        return SlotTable.indexMap[slot + 5];
    }

    private static void setPrevTarget(int slot, int target) {
        SlotTable.indexMap[slot + 5] = target;
    }

    private static boolean checkHit(SlotTable table) {
        int width = 0;
        int height = 0;
        int posX = table.posX;
        int posY = table.posY;
        int box;
        if ((box = table.findValue(16)) != -1) {
            width = getOffsetX(box);
            height = getOffsetY(box);
        }
        // The box is centred on posX and extends upward from posY, which is the bottom. With no
        // box it is a zero-size test.
        return isVisible(posX - (width >> 1), posY - height, width, height);
    }

    private static void clearSubMode(int slot) {
        setSubMode(slot, 0);
    }

    private static void updateSubMode(SlotTable table, int slot) {
        int stateB;
        if ((stateB = getStateB(slot)) != 0) {
            int stateC = getStateC(slot);
            boolean hit;
            // 2 and 4 are entry states that play a sound, and 1 and 3 are the steady states they
            // settle into on the next call. A zero stateB turns this off.
            if (hit = checkHit(table)) {
                if (stateC == 2) {
                    setSubMode(slot, 1);
                    return;
                }
                if (stateC == 0 || stateC == 3 || stateC == 4) {
                    setSubMode(slot, 2);
                    int found;
                    if ((found = findSlotIndex(table.slotIndex)) == -1) {
                        registerSlot(table);
                    }
                    refreshEntryAt(table.slotIndex, 139);
                    return;
                }
            } else {
                if (stateC == 4) {
                    setSubMode(slot, 3);
                    return;
                }
                if (stateC == 0 || stateC == 1 || stateC == 2) {
                    setSubMode(slot, 4);
                    refreshEntryAt(table.slotIndex, 216);
                }
            }
        }
    }

    private static int getStateA(int slot) {
        return SlotTable.indexMap[slot + 1];
    }

    private static int getStateB(int slot) {
        return SlotTable.indexMap[slot + 2];
    }

    private static int getStateC(int slot) {
        return SlotTable.indexMap[slot + 3];
    }

    private static void setSubMode(int slot, int mode) {
        SlotTable.indexMap[slot + 3] = mode;
    }

    private static void updateEnergy(SlotTable table, int slot, int scale) {
        int distance;
        int current = getMoveY(distance = table.findValue(3));
        short owner = table.slotIndex;
        int rate;
        // A zero rate skips everything, including the ground probe and any snap.
        if ((rate = getRate(slot)) == 0) {
            return;
        }
        // scale is fixed point with 1024 meaning 1. For example, rate 512 and scale 1024 give a
        // delta of 512.
        int delta = rate * scale >> 10;
        int max = getMaxRate(slot);
        int next;
        if ((next = current + delta) > max) {
            next = max;
        }
        int box;
        int offX = getOffsetX(box = table.findValue(16));
        int offY = getOffsetY(box);
        int posX = table.posX;
        int posY;
        // The probe is the next vertical position plus 1024 / getTileSize(), checked below the
        // current bottom.
        int probeY = (posY = table.posY) + (next * scale >> 10) + 1024 / getTileSize();
        if (hitsFloor(posX, posY, offX, offY, probeY)) {
            table.posY = getHitY();
            // If it was already resting (current 0) it only snaps to the hit line, with no landing
            // sounds. Otherwise the offset resets to 0 and the three landing sounds play.
            if (current == 0) {
                return;
            }
            next = 0;
            refreshEntryAt(owner, 108);
            refreshEntryAt(owner, 98);
            refreshEntryAt(owner, 101);
        }
        setMoveY(distance, next);
        if (current <= 0 && next > 0) {
            refreshEntryAt(owner, 110);
        }
        // This is three quarters of max, for example 1000 gives 500 + 250 = 750.
        int third = (max >> 1) + (max >> 2);
        if (current < third && next >= third) {
            setMoveY(distance, max);
            refreshEntryAt(owner, 109);
        }
        // Crossing three quarters stores max, but this check uses the unclamped next. So 111 plays
        // only when next itself reached max, and 109 and 111 can both play in one call.
        if (current < max && next >= max) {
            setMoveY(distance, max);
            refreshEntryAt(owner, 111);
        }
    }

    private static int getRate(int slot) {
        return SlotTable.indexMap[slot + 1];
    }

    private static int getMaxRate(int slot) {
        return SlotTable.indexMap[slot + 2];
    }

    private static void updateRecovery(SlotTable table, int slot, int amount) {
        int distance = getDistance(slot);
        int limit = getLimitA(slot);
        short owner = table.slotIndex;
        if (distance >= limit) {
            setDistance(slot, limit);
            refreshEntryAt(owner, 131);
            return;
        }
        if (distance <= 0) {
            setDistance(slot, 0);
            refreshEntryAt(owner, 130);
            return;
        }
        // This division only runs with 0 < distance < limit, because both ends return above, so
        // limit is positive here.
        int percent = distance * 100 / limit;
        int previous = amount * 100 / limit;
        // A band sound plays only when the value enters that band from outside it. Only one sound
        // per call, checked from the top band down. For example, limit 200, old 160 (80%) and new
        // 130 (65%) play 127.
        if (percent <= 90 && percent > 75 && (previous > 90 || previous <= 75)) {
            refreshEntryAt(owner, 129);
            return;
        }
        if (percent <= 75 && percent > 66 && (previous > 75 || previous <= 66)) {
            refreshEntryAt(owner, 128);
            return;
        }
        if (percent <= 66 && percent > 50 && (previous > 66 || previous <= 50)) {
            refreshEntryAt(owner, 127);
            return;
        }
        if (percent <= 50 && percent > 33 && (previous > 50 || previous <= 33)) {
            refreshEntryAt(owner, 126);
            return;
        }
        if (percent <= 33 && percent > 25 && (previous > 33 || previous <= 25)) {
            refreshEntryAt(owner, 125);
            return;
        }
        if (percent <= 25 && percent > 10 && (previous > 25 || previous <= 10)) {
            refreshEntryAt(owner, 124);
            return;
        }
        if (percent <= 10 && percent > 0 && previous > 10) {
            refreshEntryAt(owner, 123);
        }
    }

    private static int getDistance(int slot) {
        return SlotTable.indexMap[slot + 1];
    }

    private static void setDistance(int slot, int value) {
        SlotTable.indexMap[slot + 1] = value;
    }

    private static int getLimitA(int slot) {
        return SlotTable.indexMap[slot + 2];
    }

    private static int getIndexA(int slot) {
        return SlotTable.indexMap[slot + 1];
    }

    private static void setIndexA(int slot, int value) {
        SlotTable.indexMap[slot + 1] = value;
    }

    private static int getIndexB(int slot) {
        return SlotTable.indexMap[slot + 2];
    }

    private static void setIndexB(int slot, int value) {
        SlotTable.indexMap[slot + 2] = value;
    }

    private static void playLinkedSound(SlotTable table, int slot) {
        int found;
        if ((found = table.findValue(47)) != -1) {
            int unit;
            setSlotOffset(unit = centerAnim(found), getLinkA(slot), 0, getLinkB(slot) == 1);
        }
    }

    private static void stopLinkedSound(SlotTable table, int slot) {
        int found;
        if ((found = table.findValue(47)) == -1) {
            return;
        }
        int unit;
        setSlotFrame(unit = centerAnim(found), slot);
    }

    private static int getLinkA(int slot) {
        return SlotTable.indexMap[slot + 1];
    }

    private static int getLinkB(int slot) {
        return SlotTable.indexMap[slot + 2];
    }

    /**
     * This restarts both accumulators and sets the cap record to 1 before the next updateProgress.
     */
    private static void resetSlot(int slot) {
        setSpeedB(slot, 0);
        setDelayA(slot, 0);
        setFlagL(slot, 1);
    }

    private static void updateProgress(SlotTable table, int slot, int amount) {
        int stepCount = getLineHeight(1);
        // The default cap is 30% of the hit height. A positive FlagI replaces it with the step
        // count plus four times HeightA.
        int limit = getScreenHeight() * 30 / 100;
        if (getFlagI(slot) > 0) {
            limit = stepCount + (getHeightA(slot) << 2);
        }
        setFlagL(slot, limit);
        // SpeedB stops accumulating once grip has reached the cap.
        if (getGrip(slot) < limit) {
            setSpeedB(slot, getSpeedB(slot) + amount);
        }
        int speed;
        // SpeedA is per mille. For example, 200 × 3000 / 1000 gives 600, then the cap applies.
        if ((speed = getSpeedA(slot) * getSpeedB(slot) / 1000) > limit) {
            speed = limit;
        }
        setGrip(slot, speed);
        int cellA;
        setSlotFrame(dialogCursorAnim(cellA = table.findValue(55)), amount);
        // Without an overlay this returns only for paired slots. Unpaired slots carry on to the
        // bar code.
        if (getSlotDepth(dialogPortraitAnim(cellA)) == -1) {
            int handle;
            // A handle of -1 falls back to 298.
            if ((handle = getFlagJ(slot)) == -1) {
                handle = 298;
            }
            if (getPairFlag(slot) == 1) {
                clearMarkersFor(handle, getFlagK(slot));
                return;
            }
        }
        int cellB;
        int barLimit = getSlotBoundsRight(cellB = dialogPortraitAnim(cellA));
        setDelayA(slot, getDelayA(slot) + amount);
        int barSpeed;
        if ((barSpeed = getSpeedA(slot) * getDelayA(slot) / 1000) > barLimit) {
            barSpeed = barLimit;
            if (getPairFlag(slot) == 1) {
                int handle;
                if ((handle = getFlagJ(slot)) == -1) {
                    handle = 298;
                }
                clearMarkersFor(handle, getFlagK(slot));
                return;
            }
        }
        // Paired bars slide outward from the edge by barSpeed. Unpaired bars start barLimit
        // outside and slide back in.
        if (getPairFlag(slot) == 1) {
            if (getFlagC(slot) == 1) {
                setFlagE(slot, 0 - barSpeed);
                return;
            }
            setFlagE(slot, getScreenWidth() + barSpeed);
            return;
        }
        if (getFlagC(slot) == 1) {
            setFlagE(slot, 0 - barLimit + barSpeed);
            return;
        }
        setFlagE(slot, getScreenWidth() + barLimit - barSpeed);
    }

    private static int getHeightA(int slot) {
        return SlotTable.indexMap[slot + 1];
    }

    private static int getSpeedA(int slot) {
        return SlotTable.indexMap[slot + 2];
    }

    private static int getSpeedB(int slot) {
        return SlotTable.indexMap[slot + 3];
    }

    private static void setSpeedB(int slot, int value) {
        SlotTable.indexMap[slot + 3] = value;
    }

    private static int getArm(int slot) {
        return SlotTable.indexMap[slot + 4];
    }

    private static void setArm(int slot, int value) {
        SlotTable.indexMap[slot + 4] = value;
    }

    private static int getGrip(int slot) {
        return SlotTable.indexMap[slot + 5];
    }

    private static void setGrip(int slot, int value) {
        SlotTable.indexMap[slot + 5] = value;
    }

    private static int getSpan(int slot) {
        return SlotTable.indexMap[slot + 6];
    }

    private static int getFlagC(int slot) {
        return SlotTable.indexMap[slot + 8];
    }

    private static void setFlagC(int slot, int value) {
        SlotTable.indexMap[slot + 8] = value;
    }

    private static int getFlagD(int slot) {
        return SlotTable.indexMap[slot + 9];
    }

    private static void setFlagD(int slot, int value) {
        SlotTable.indexMap[slot + 9] = value;
    }

    private static int getDelayA(int slot) {
        return SlotTable.indexMap[slot + 10];
    }

    private static void setDelayA(int slot, int value) {
        SlotTable.indexMap[slot + 10] = value;
    }

    private static int getPairFlag(int slot) {
        return SlotTable.indexMap[slot + 11];
    }

    private static void setPairFlag(int slot, int value) {
        SlotTable.indexMap[slot + 11] = value;
    }

    private static int getFlagE(int slot) {
        return SlotTable.indexMap[slot + 12];
    }

    private static void setFlagE(int slot, int value) {
        SlotTable.indexMap[slot + 12] = value;
    }

    private static int getFlagF(int slot) {
        return SlotTable.indexMap[slot + 13];
    }

    private static void setFlagF(int slot, int value) {
        SlotTable.indexMap[slot + 13] = value;
    }

    private static int getFlagG(int slot) {
        return SlotTable.indexMap[slot + 14];
    }

    private static void setFlagG(int slot, int value) {
        SlotTable.indexMap[slot + 14] = value;
    }

    private static int getFlagH(int slot) {
        return SlotTable.indexMap[slot + 15];
    }

    private static void setFlagH(int slot, int value) {
        SlotTable.indexMap[slot + 15] = value;
    }

    private static int getFlagI(int slot) {
        return SlotTable.indexMap[slot + 16];
    }

    private static void setFlagI(int slot, int value) {
        SlotTable.indexMap[slot + 16] = value;
    }

    private static int getFlagJ(int slot) {
        return SlotTable.indexMap[slot + 17];
    }

    private static void setFlagJ(int slot, int value) {
        SlotTable.indexMap[slot + 17] = value;
    }

    private static int getFlagK(int slot) {
        return SlotTable.indexMap[slot + 18];
    }

    private static void setFlagK(int slot, int value) {
        SlotTable.indexMap[slot + 18] = value;
    }

    private static int getFlagL(int slot) {
        return SlotTable.indexMap[slot + 19];
    }

    private static void setFlagL(int slot, int value) {
        SlotTable.indexMap[slot + 19] = value;
    }

    private static int getFlagM(int slot) {
        return SlotTable.indexMap[slot + 20];
    }

    private static void setFlagM(int slot, int value) {
        SlotTable.indexMap[slot + 20] = value;
    }

    private static int getLocalX(int slot) {
        return SlotTable.indexMap[slot + 1];
    }

    private static void setLocalX(int slot, int value) {
        SlotTable.indexMap[slot + 1] = value;
    }

    private static int getLocalY(int slot) {
        return SlotTable.indexMap[slot + 2];
    }

    private static void setLocalY(int slot, int value) {
        SlotTable.indexMap[slot + 2] = value;
    }

    private static void spendAmmo(SlotTable table, int slot, int amount) {
        if (hasAmmo(slot)) {
            int ammo;
            int left;
            // Only a positive remainder is stored. At zero or below, key 11 is removed and the
            // stored amount is left unchanged.
            if ((left = (ammo = getAmount(slot)) - amount) > 0) {
                setAmount(slot, left);
                return;
            }
            table.removeKey(11);
            refreshEntryAt(table.slotIndex, 141);
        } else {
            table.removeKey(11);
            refreshEntryAt(table.slotIndex, 141);
        }
    }

    private static boolean hasAmmo(int slot) {
        return getAmount(slot) > 0;
    }

    private static int getAmount(int slot) {
        return SlotTable.indexMap[slot + 1];
    }

    private static void setAmount(int slot, int value) {
        SlotTable.indexMap[slot + 1] = value;
    }

    private static void clampPosition(SlotTable table, int slot) {
        int posX = table.posX;
        int posY = table.posY;
        int cell = table.findValue(16);
        int width = 0;
        int height = 0;
        if (cell != -1) {
            width = getOffsetX(cell);
            height = getOffsetY(cell);
        }
        int left = posX - (width >> 1);
        int right = posX + (width >> 1);
        int top = posY - height;
        int bottom = posY;
        if (left < 0) {
            posX = width >> 1;
        }
        // The right check runs after the left one and uses the original posX. If the box is wider
        // than the area, the right clamp wins.
        if (right > getMapWidth()) {
            posX = getMapWidth() - (width >> 1);
        }
        if (top < 0) {
            posY = height;
        }
        // The bottom is clamped only in clamp mode 1. Otherwise the unit may stay below the area,
        // with an optional alert sound.
        if (bottom > getMapHeight()) {
            if (getClampMode(slot) == 1) {
                posY = getMapHeight();
            } else if (getClampAlert(slot) == 1) {
                refreshEntry(findSlotIndex(table.slotIndex), 306);
            }
        }
        table.posX = posX;
        table.posY = posY;
    }

    private static int getClampMode(int slot) {
        return SlotTable.indexMap[slot + 1];
    }

    private static int getClampAlert(int slot) {
        return SlotTable.indexMap[slot + 2];
    }

    private static void setupHud(SlotTable table, int slot) {
        int animCount = table.findValue(46);
        int cell;
        if ((cell = table.findValue(34)) != -1) {
            int handle;
            if ((handle = table.findValue(53)) != -1) {
                setOverlayWidth(handle, toFixed(getScreenWidth()));
                setOverlayHeight(handle, toFixed(getScreenHeight()));
            }
            int blockOffset;
            // A spawn time of 0 returns here, which also keeps the division on the last line from
            // dividing by zero.
            if ((blockOffset = getSpawnTimeOf(cell)) == 0) {
                return;
            }
            int animFrame;
            // Frame 1 hands off to press(46) and skips the bar layout.
            if ((animFrame = getAnimFrameOf(cell)) == 1) {
                table.press(46);
                return;
            }
            int halfW = getScreenWidth() >> 1;
            int step = getScreenHeight() / 25;
            if (animCount != -1) {
                // The bar starts at a quarter of the hit width, spans half of it, sits at three
                // quarters of the height and is 1/25 of the height thick.
                setBlockWord1(animCount, halfW - (halfW >> 1));
                setBlockWord2(animCount, getScreenHeight() * 3 / 4);
                setBlockWord5(animCount, 1);
                setBlockWord6(animCount, 1);
                setBlockWord3(animCount, halfW);
                setBlockWord4(animCount, step);
                setBlockWord9(animCount, packColor(65, 109, 156));
                setBlockWord8(animCount, packColor(0, 0, 0));
                // slot accumulates as elapsed time in slot 11.
                setBlockWord11(animCount, getBlockWord11(animCount) + slot);
                // Blue channel fades out over the first 1000 units and back in over the next 1000.
                int slot11;
                if ((slot11 = getBlockWord11(animCount)) / 1000 == 0) {
                    setBlockWord10(animCount, packColor(0, 0, 255 - slot11 * 255 / 1000));
                } else if (slot11 / 1000 == 1) {
                    setBlockWord10(animCount, packColor(0, 0, 0 + (slot11 - 1000) * 255 / 1000));
                }
                int rest;
                // A value of 2000 or more skips the colour update for that call, and then 2000 is
                // taken off once.
                if ((rest = slot11 - 2000) >= 0) {
                    setBlockWord11(animCount, rest);
                }
                // This is a percentage in 1024 fixed point. For example, spawn time 10 and frame 2
                // give 100 << 10 = 102400, and frame 6 gives 60 << 10 = 61440.
                setBlockWord7(animCount, (blockOffset - animFrame + 2) * 100 / blockOffset << 10);
            }
        }
    }
}
