import javax.microedition.media.Player;

public final class GameEngine {

    private static void clearAttack(int index) {
        setLoaderPhase(index, 0);
    }

    /**
     * Phase machine on field +3. Phase 0 waits for pending commands plus remaining to become
     * positive, then records that total as the spawn time and enters phase 1. Phase 1 finishes
     * when the total reaches 0: it drops key 34, activates, queues 272, and queues 217 on the
     * first link of list 0 if there is one. The animation frame always mirrors the total before
     * any branch.
     */
    private static void updateState(SlotTable slot, int index) {
        int phase = getPhase(index);
        int commands = getCommandCount();
        int remaining = getRemainingSteps();
        setAnimFrame(index, commands + remaining);
        if (phase == 0) {
            if (commands + remaining > 0) {
                setLoaderPhase(index, 1);
                setSpawnTime(index, commands + remaining);
                return;
            }
        } else if (phase == 1) {
            if (commands + remaining == 0) {
                slot.removeKey(34);
                activate();
                refreshEntryAt(slot.slotIndex, 272);
                int firstIndex;
                if ((firstIndex = findSlotByValue(0)) != -1) {
                    refreshEntry(firstIndex, 217);
                }
                return;
            }
            // While commands are still pending they are flushed; the worker is checked only once
            // commands reach 0 with some remaining left.
            if (commands > 0) {
                flushCommands();
                return;
            }
            requestLoading();
        }
    }

    /**
     * Each record in SlotTable.indexMap starts at index, with its fields at fixed offsets after
     * it. Different record kinds reuse the same offsets with their own meanings.
     */
    private static int getSpawnTimeOf(int index) {
        return SlotTable.indexMap[index + 1];
    }

    private static void setSpawnTime(int index, int value) {
        SlotTable.indexMap[index + 1] = value;
    }

    private static int getAnimFrameOf(int index) {
        return SlotTable.indexMap[index + 2];
    }

    private static void setAnimFrame(int index, int value) {
        SlotTable.indexMap[index + 2] = value;
    }

    private static int getPhase(int index) {
        return SlotTable.indexMap[index + 3];
    }

    private static void setLoaderPhase(int index, int value) {
        SlotTable.indexMap[index + 3] = value;
    }

    /**
     * Moves the slot by its stored velocity times scale, where scale has 10 fractional bits (1024
     * means 1.0). For example, moveX 300 at scale 512 gives dx 150. The shift rounds toward
     * negative infinity, so -301 at scale 512 gives -151, not -150. moveX * scale must stay within
     * int range. A scale of 0 leaves the slot and the record untouched.
     */
    private static void moveObject(SlotTable slot, int index, int scale) {
        if (scale == 0) {
            return;
        }
        int moveX = getMoveX(index);
        int moveY = getMoveY(index);
        // scale is fixed point with 10 fractional bits
        int dx = moveX * scale >> 10;
        int dy = moveY * scale >> 10;
        int flip;
        // Only the horizontal step is mirrored, and only when the record's flip field is set and
        // the slot is mirrored.
        if ((flip = getFlip(index)) != 0 && slot.mirrored) {
            dx = -dx;
        }
        int newX = slot.posX;
        int newY = slot.posY;
        int targetX = newX + dx;
        int targetY = newY + dy;
        int blockerIndex;
        int blockerFlags;
        // A horizontal probe runs only when a key-5 record exists, its flags offset reads 0 and
        // there is horizontal motion. Vertical motion is never probed. Box offsets come from the
        // key-16 record and stay 0 when it is missing.
        if ((blockerIndex = slot.findValue(5)) != -1 && (blockerFlags = readFlagsOffset(blockerIndex)) == 0 && dx != 0) {
            int linkIndex = slot.findValue(16);
            int offX = 0;
            int offY = 0;
            if (linkIndex != -1) {
                offX = getOffsetX(linkIndex);
                offY = getOffsetY(linkIndex);
            }
            // On a hit, the stored X velocity is zeroed so later frames stop pushing into the
            // blocker. The target X is clamped to the hit point and event 98 is queued.
            if (hitsWall(newX, newY, offX, offY, targetX)) {
                setMoveX(index, 0);
                targetX = getHitX();
                refreshEntryAt(slot.slotIndex, 98);
            }
        }
        // Position is written only after the probe, so a blocked move lands on the hit X while Y
        // still advances by dy.
        slot.posX = targetX;
        slot.posY = targetY;
    }

    private static int getMoveX(int index) {
        return SlotTable.indexMap[index + 1];
    }

    private static void setMoveX(int index, int value) {
        SlotTable.indexMap[index + 1] = value;
    }

    private static int getMoveY(int index) {
        return SlotTable.indexMap[index + 2];
    }

    private static void setMoveY(int index, int value) {
        SlotTable.indexMap[index + 2] = value;
    }

    private static int getFlip(int index) {
        return SlotTable.indexMap[index + 3];
    }

    private static void setFlip(int index, int value) {
        SlotTable.indexMap[index + 3] = value;
    }

    /**
     * Does nothing while rangeA is below the minimum distance. Key 44 is removed on every path
     * past that check.
     */
    private static void tickWander(SlotTable slot) {
        int cooldown;
        int phase = getFlagD(cooldown = slot.findValue(43));
        int rangeA;
        if ((rangeA = getGrip(cooldown)) < getFlagL(cooldown)) {
            return;
        }
        int barIndex;
        int barValue;
        // Integer division: phase 25 with a line height of 12 gives 2, and a bar value of 3 then
        // gives a step of 6. Font 1's line height must be nonzero.
        int step = (barValue = dialogPage(barIndex = slot.getValue(55))) * (phase / getLineHeight(1));
        boolean moved;
        // Reaching the end with no spawn flag resets the timer to 1 and the minimum distance to 0.
        // Otherwise the bar advances by one and any ammo is stored in a fresh key-9 record.
        if ((moved = isTextEnd(1, getSpan(cooldown), step, getArm(cooldown), phase)) && getFlagM(cooldown) == 0) {
            setPairFlag(cooldown, 1);
            setFlagL(cooldown, 0);
        } else {
            setDialogPage(barIndex, barValue + 1);
            if (getFlagG(cooldown) > 0) {
                slot.insertKey(9);
                int stepIndex;
                writeStepOffset(stepIndex = slot.findValue(9), getFlagG(cooldown));
            }
        }
        slot.removeKey(44);
    }

    /**
     * Reads the flags from field +1 but stores the sound handle in field +3, and only when sound
     * is on.
     */
    private static void refreshAim(int index) {
        int flags = getHitTimer(index);
        if (isSoundOn()) {
            setHitTimer(index, playMusic(flags));
        }
    }

    /**
     * In auto mode key 37 is dropped at once. With a nonzero cooldown the sound is restarted
     * whenever it has stopped and key 37 is kept. With no cooldown, key 37 is dropped and 293
     * queued once the sound has stopped.
     */
    private static void updateFire(SlotTable slot, int index) {
        if (autoMode) {
            slot.removeKey(37);
            return;
        }
        int flags = getHitTimer(index);
        int cooldown;
        if ((cooldown = getCooldown2(index) != 0 ? 1 : 0) != 0) {
            boolean playing;
            if (!(playing = isSoundPlaying()) && isSoundOn()) {
                setHitTimer(index, playMusic(flags));
            }
            return;
        }
        boolean playing;
        if (!(playing = isSoundPlaying())) {
            slot.removeKey(37);
            refreshEntryAt(slot.slotIndex, 293);
        }
    }

    private static void tickIdle(int index) {
        if (!autoMode) {
            stopMusic();
        }
    }

    /**
     * True while the single sound Player is started; false once it has stopped by itself or was
     * never started.
     */
    private static boolean isSoundPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    private static int getHitTimer(int index) {
        return SlotTable.indexMap[index + 1];
    }

    private static int getCooldown2(int index) {
        return SlotTable.indexMap[index + 2];
    }

    private static void setHitTimer(int index, int value) {
        SlotTable.indexMap[index + 3] = value;
    }

    private static int getFrame(int index) {
        return SlotTable.indexMap[index + 1];
    }

    private static void setFrame(int index, int value) {
        SlotTable.indexMap[index + 1] = value;
    }

    private static int getSpeedCap(int index) {
        return SlotTable.indexMap[index + 2];
    }

    /**
     * Returns the closest linked slot of a different type code, or -1 if none qualifies. Slots
     * equal to limit or holding a key-19 record are skipped. Strict < keeps the first of equal
     * distances, and negative distances are rejected.
     */
    private static int findNearestTarget2(SlotTable slot, int index, int limit) {
        int current = index;
        int firstLink = findSlotByValue(index);
        int endMarker = invalidSlot();
        int slotX = slot.posX;
        int slotY = slot.posY;
        int linkIndex;
        if ((linkIndex = slot.findValue(16)) != -1) {
            // Both sides subtract their key-16 height from Y, so distances are taken from the box
            // tops.
            slotY -= getOffsetY(linkIndex);
        }
        int bestSlot = -1;
        int bestDist = Integer.MAX_VALUE;
        for (int link = firstLink; link != endMarker; link = findEntryIndex(current, link)) {
            int found;
            SlotTable other;
            if ((other = SlotTable.getSlot(found = getSlotId(link))).typeCode != slot.typeCode && other != slot) {
                int otherX = other.posX;
                int otherY = other.posY;
                int otherLink;
                if ((otherLink = other.findValue(16)) != -1) {
                    otherY -= getOffsetY(otherLink);
                }
                int dist;
                int excluded;
                if ((dist = distanceSquared(slotX, slotY, otherX, otherY)) >= 0 && dist < bestDist && found != limit && (excluded = other.findValue(19)) == -1) {
                    bestDist = dist;
                    bestSlot = found;
                }
            }
        }
        return bestSlot;
    }

    private static void resetSpeed(int index) {
        setShapeType(index, 0);
    }

    /**
     * Two-box hysteresis on field +7: 0 is undecided, 1 is entered, 2 is left. Entering is tested
     * against box A (+2/+3) and leaving against box B (+4/+5). A state of 0 can end in either
     * result or stay 0 when the target overlaps B but not A. No event is queued when there is no
     * target or the slot has no key-16 record.
     */
    private static void alignToTarget(SlotTable slot, int index) {
        int posX = slot.posX;
        int posY = slot.posY;
        boolean mirrored = slot.mirrored;
        int targetSlot;
        if ((targetSlot = findNearestTarget2(slot, getTargetIndex2(index), -1)) == -1) {
            return;
        }
        SlotTable target = SlotTable.getSlot(targetSlot);
        int offX = 0;
        int offY = 0;
        int tX = target.posX;
        int tY = target.posY;
        int tW;
        if ((tW = target.findValue(16)) != -1) {
            offX = getOffsetX(tW);
            offY = getOffsetY(tW);
        }
        int flip = 0;
        // flip is 1 only when the flip flag is set and the target lies to the right of an
        // unmirrored slot or to the left of a mirrored one.
        if (getFlipFlag(index) != 0 && (posX < tX && !mirrored || posX > tX && mirrored)) {
            flip = 1;
        }
        int linkIndex;
        if ((linkIndex = slot.findValue(16)) == -1) {
            return;
        }
        int linkH = getOffsetY(linkIndex);
        int shapeType;
        if ((shapeType = getShapeType(index)) == 0 || shapeType == 2) {
            int width = getWidthA(index);
            int height = getBoxAHeight(index);
            int overlap;
            // The slot's box is centred on posX and on posY minus half the key-16 height. With
            // posX 100 and width 40, left is 80. The target's box spans tX - offX/2 horizontally
            // and rises offY above tY.
            if ((overlap = intersectRects(posX - (width >> 1), posY - (linkH >> 1) - (height >> 1), width, height, tX - (offX >> 1), tY - offY, offX, offY)) != -1) {
                // This returns right after entering, so from state 0 the leave test never runs in
                // the same call.
                setShapeType(index, 1);
                int code = flip != 0 ? 137 : 136;
                refreshEntryAt(slot.slotIndex, code);
                return;
            }
        }
        if (shapeType == 0 || shapeType == 1) {
            int width = getWidthB(index);
            int height = getHeightB(index);
            int overlap;
            if ((overlap = intersectRects(posX - (width >> 1), posY - (linkH >> 1) - (height >> 1), width, height, tX - (offX >> 1), tY - offY, offX, offY)) == -1) {
                setShapeType(index, 2);
                int code = flip != 0 ? 214 : 213;
                refreshEntryAt(slot.slotIndex, code);
                return;
            }
        }
    }

    private static int getTargetIndex2(int index) {
        return SlotTable.indexMap[index + 1];
    }

    private static int getWidthA(int index) {
        return SlotTable.indexMap[index + 2];
    }

    private static int getBoxAHeight(int index) {
        return SlotTable.indexMap[index + 3];
    }

    private static int getWidthB(int index) {
        return SlotTable.indexMap[index + 4];
    }

    private static int getHeightB(int index) {
        return SlotTable.indexMap[index + 5];
    }

    private static int getFlipFlag(int index) {
        return SlotTable.indexMap[index + 6];
    }

    private static int getShapeType(int index) {
        return SlotTable.indexMap[index + 7];
    }

    private static void setShapeType(int index, int value) {
        SlotTable.indexMap[index + 7] = value;
    }

    /**
     * Key 14 is dropped whenever no key-12 record exists.
     */
    private static void ensureTerminator(SlotTable slot) {
        int linkIndex;
        if ((linkIndex = slot.findValue(12)) == -1) {
            slot.removeKey(14);
        }
    }

    /**
     * Grows the value only while it is below the start delay. applyMovement receives the value
     * from before the increment.
     */
    private static void applyVelocity(SlotTable slot, int index, int scale) {
        int count;
        int current;
        int value = current = getDistance(count = slot.findValue(12));
        if (value < getLimitA(count)) {
            setDistance(count, current + (getVelocityScale(index) * scale >> 10));
            updateRecovery(slot, count, value);
        }
    }

    private static int getVelocityScale(int index) {
        return SlotTable.indexMap[index + 1];
    }

    /**
     * Does nothing when the slot has no key-29 record.
     */
    private static void applyDrift(SlotTable slot, int index, int scale) {
        int linkIndex;
        if ((linkIndex = slot.findValue(29)) == -1) {
            return;
        }
        int frame;
        setFrame(linkIndex, (frame = getFrame(linkIndex)) + (getDriftScale(index) * scale >> 10));
    }

    private static int getDriftScale(int index) {
        return SlotTable.indexMap[index + 1];
    }

    /**
     * Stores the index read from the chosen kind's record, or -1 when that record is missing or
     * the kind is not listed.
     */
    private static void resolveLink(SlotTable slot, int index) {
        int kind = getLinkKind(index);
        int linkIndex = slot.findValue(kind);
        int result = -1;
        if (linkIndex != -1) {
            switch (kind) {
                case 4:
                    result = getCollisionTarget(linkIndex);
                    break;
                case 7:
                    result = getLockedIndex(linkIndex);
                    break;
                case 10:
                    result = getPrevTarget(linkIndex);
                    break;
                // Kind 56 reads the locked index from the slot's key-7 record, not from the key-56
                // record.
                case 56:
                    {
                        int linkIndex2;
                        result = getLockedIndex(linkIndex2 = slot.findValue(7));
                        break;
                    }
                default:
                    break;
            }
        }
        setLinkIndex(index, result);
    }

    /**
     * Key 24 is removed before any check, so the key is cleared even when the link is missing or
     * stale.
     */
    private static void compareFacing(SlotTable slot, int index) {
        int linkIndex = getLinkIndex(index);
        slot.removeKey(24);
        if (linkIndex == -1) {
            return;
        }
        if (findSlotIndex(linkIndex) == -1) {
            return;
        }
        SlotTable other = SlotTable.getSlot(linkIndex);
        boolean mirrored = slot.mirrored;
        boolean otherMirrored = other.mirrored;
        int posX = slot.posX;
        int otherX = other.posX;
        int posY = slot.posY;
        int otherY = other.posY;
        int code1 = 0;
        int code2 = 0;
        int codeA;
        int codeB;
        // Each code is 103 when the partner lies on its facing side (right when unmirrored, left
        // when mirrored) and 102 otherwise. At equal X the other counts as left of the slot, and
        // the slot as right of the other.
        if (mirrored) {
            if (!otherMirrored) {
                if (0 < otherX - posX) {
                    codeA = 102;
                    codeB = 102;
                } else {
                    codeA = 103;
                    codeB = 103;
                }
            } else if (0 >= otherX - posX) {
                codeA = 103;
                codeB = 102;
            } else {
                codeA = 102;
                codeB = 103;
            }
        } else if (otherMirrored) {
            if (posX < otherX) {
                codeA = 103;
                codeB = 103;
            } else {
                codeA = 102;
                codeB = 102;
            }
        } else if (posX < otherX) {
            codeA = 103;
            codeB = 102;
        } else {
            codeA = 102;
            codeB = 103;
        }
        int linkCheck;
        if ((linkCheck = slot.findValue(16)) != -1) {
            int width = getOffsetX(linkCheck);
            int linkCheck2 = other.findValue(16);
            int offY = 0;
            if (linkCheck2 != -1) {
                offY = getOffsetY(linkCheck2);
            }
            // The vertical event fires only when the other's X is within half the slot's key-16
            // width, inclusive. With width 30 that is posX - 15 .. posX + 15. The event is 338
            // when the other's mid-height is above posY, else 337.
            if (otherX >= posX - (width >> 1) && otherX <= posX + (width >> 1)) {
                refreshEntryAt(linkIndex, otherY - (offY >> 1) < posY ? 338 : 337);
            }
        }
        // dirA is 255 when the other is left of the slot and dirB is 255 when it is right. Equal X
        // gives 256 to both.
        int dirA = otherX < posX ? 255 : 256;
        int dirB = posX < otherX ? 255 : 256;
        refreshEntryAt(slot.slotIndex, codeA);
        refreshEntryAt(slot.slotIndex, dirA);
        refreshEntryAt(linkIndex, codeB);
        refreshEntryAt(linkIndex, dirB);
    }

    private static int getLinkKind(int index) {
        return SlotTable.indexMap[index + 1];
    }

    private static int getLinkIndex(int index) {
        return SlotTable.indexMap[index + 2];
    }

    private static void setLinkIndex(int index, int value) {
        SlotTable.indexMap[index + 2] = value;
    }

    /**
     * Runs the same facing comparison against every slot in the linked list. Key 26 is removed
     * before the list is checked.
     */
    private static void compareFacingAll(SlotTable slot, int index) {
        int firstLinkIndex = getFirstLink(index);
        slot.removeKey(26);
        if (firstLinkIndex == -1) {
            return;
        }
        int first = findSlotByValue(firstLinkIndex);
        int endMarker = invalidSlot();
        for (int link = first; link != endMarker; link = findEntryIndex(firstLinkIndex, link)) {
            int found;
            SlotTable other = SlotTable.getSlot(found = getSlotId(link));
            boolean mirrored = slot.mirrored;
            boolean otherMirrored = other.mirrored;
            int posX = slot.posX;
            int otherX = other.posX;
            int posY = slot.posY;
            int otherY = other.posY;
            int codeA;
            int codeB;
            if (mirrored) {
                if (!otherMirrored) {
                    if (0 < otherX - posX) {
                        codeA = 102;
                        codeB = 102;
                    } else {
                        codeA = 103;
                        codeB = 103;
                    }
                } else if (0 >= otherX - posX) {
                    codeA = 103;
                    codeB = 102;
                } else {
                    codeA = 102;
                    codeB = 103;
                }
            } else if (otherMirrored) {
                if (posX < otherX) {
                    codeA = 103;
                    codeB = 103;
                } else {
                    codeA = 102;
                    codeB = 102;
                }
            } else if (posX < otherX) {
                codeA = 103;
                codeB = 102;
            } else {
                codeA = 102;
                codeB = 103;
            }
            int linkCheck;
            if ((linkCheck = slot.findValue(16)) != -1) {
                int width = getOffsetX(linkCheck);
                int linkCheck2 = other.findValue(16);
                int offY = 0;
                if (linkCheck2 != -1) {
                    offY = getOffsetY(linkCheck2);
                }
                if (otherX >= posX - (width >> 1) && otherX <= posX + (width >> 1)) {
                    refreshEntryAt(found, otherY - (offY >> 1) < posY ? 338 : 337);
                }
            }
            int dirA = otherX < posX ? 255 : 256;
            int dirB = posX < otherX ? 255 : 256;
            refreshEntryAt(slot.slotIndex, codeA);
            refreshEntryAt(slot.slotIndex, dirA);
            refreshEntryAt(found, codeB);
            refreshEntryAt(found, dirB);
        }
    }

    private static int getFirstLink(int index) {
        return SlotTable.indexMap[index + 1];
    }

    /**
     * A key-49 record takes precedence over a key-50 record. Layer 0 is used when unmirrored and 2
     * when mirrored, and the flag is true only for weapon mode 1.
     */
    private static void fireAtTarget(SlotTable slot, int index) {
        int iconIndex;
        if ((iconIndex = slot.getValue(49)) != -1) {
            int iconHandle = spriteAnim(iconIndex);
            boolean mirrored = slot.mirrored;
            setSlotOffset(iconHandle, getWeaponId(index), !mirrored ? 0 : 2, getWeaponMode(index) == 1);
            return;
        }
        int labelIndex;
        if ((labelIndex = slot.getValue(50)) != -1) {
            int labelHandle = effectAnim(labelIndex);
            boolean mirrored = slot.mirrored;
            setSlotOffset(labelHandle, getWeaponId(index), !mirrored ? 0 : 2, getWeaponMode(index) == 1);
        }
    }

    /**
     * Same precedence as fireAtTarget. A visible target marks key 8 and queues 95. Key 8 is
     * removed only when neither record exists.
     */
    private static void attackTarget(SlotTable slot, int index) {
        int iconIndex = slot.getValue(49);
        int target = -1;
        if (iconIndex != -1) {
            target = spriteAnim(iconIndex);
        } else {
            int labelIndex;
            if ((labelIndex = slot.getValue(50)) != -1) {
                target = effectAnim(labelIndex);
            }
        }
        if (target != -1) {
            setSlotLayer(target, !slot.mirrored ? 0 : 2);
            setSlotFrame(target, index);
            if (isSlotVisible(target)) {
                slot.markPressed(8);
                refreshEntryAt(slot.slotIndex, 95);
            }
            return;
        }
        slot.removeKey(8);
    }

    private static int getWeaponId(int index) {
        return SlotTable.indexMap[index + 1];
    }

    private static int getWeaponMode(int index) {
        return SlotTable.indexMap[index + 2];
    }

    /**
     * Sweeps the slot's key-49 shape against every slot linked from the search list and reports
     * hits on each target. A slot with no key-49 record is skipped entirely.
     */
    private static void collideAll(SlotTable slot, int index, int limit) {
        int collided = 0;
        int iconIndex;
        if ((iconIndex = slot.getValue(49)) != -1) {
            int iconHandle = spriteAnim(iconIndex);
            int posX = slot.posX;
            int posY = slot.posY;
            int velX = 0;
            int velY = 0;
            int moveIndex;
            if ((moveIndex = slot.findValue(3)) != -1) {
                velX = getMoveX(moveIndex);
                velY = getMoveY(moveIndex);
                int flip = getFlip(moveIndex);
                // Own velocity comes from the key-3 record and is negated only when mirrored with
                // flip 1. Without a key-3 record it is treated as zero.
                if (slot.mirrored && flip == 1) {
                    velX = -velX;
                }
            }
            int searchIndex;
            // searchIndex must lie in 0 .. getLinkCount() - 1. Otherwise nothing is scanned and
            // the locked index keeps its old value.
            if ((searchIndex = getSearchIndex(index)) >= 0 && searchIndex < getLinkCount()) {
                int firstLinkIndex = findSlotByValue(searchIndex);
                int endMarker = invalidSlot();
                // Reset before the scan so only the first hit of this call is locked.
                setLockedIndex(index, -1);
                for (int link = firstLinkIndex; link != endMarker; link = findEntryIndex(searchIndex, link)) {
                    int found;
                    SlotTable other;
                    int noRange;
                    int boxIndex;
                    // Candidates are other slots with no key-19 record and a key-16 box. Boxes
                    // with a non-positive width or height are ignored.
                    if ((other = SlotTable.getSlot(found = getSlotId(link))) != slot && (noRange = other.findValue(19)) == -1 && (boxIndex = other.findValue(16)) != -1) {
                        int boxW = getOffsetX(boxIndex);
                        int boxH = getOffsetY(boxIndex);
                        if (boxW > 0 && boxH > 0) {
                            int otherX = other.posX;
                            int otherY = other.posY;
                            int relX = otherX;
                            int relY = otherY;
                            int dxRel = relX - posX;
                            int dyRel = relY - posY;
                            int hA = getSlotBoundsRight(iconHandle);
                            int hB = getSlotBoundsBottom(iconHandle);
                            // These limits come from the shape, not the candidate, so a
                            // non-positive value ends the whole scan rather than skipping one
                            // target.
                            if (hA <= 0 || hB <= 0) {
                                break;
                            }
                            int hC = getSlotBoundsLeft(iconHandle);
                            int hD = getSlotBoundsTop(iconHandle);
                            int uA = toFixed(hC);
                            int uB = toFixed(hD);
                            int uC = toFixed(hA);
                            int uD = toFixed(hB);
                            // The candidate box is relative to the slot, centred on X and standing
                            // on its Y. Other at (120, 200), slot at (100, 180) and box 20x30 give
                            // left 10 and top -10.
                            int boxLeft = dxRel - (boxW >> 1);
                            int boxTop = dyRel - boxH;
                            int otherVelX = 0;
                            int otherVelY = 0;
                            int otherMove;
                            if ((otherMove = other.findValue(3)) != -1) {
                                otherVelX = getMoveX(otherMove);
                                otherVelY = getMoveY(otherMove);
                                int flip = getFlip(otherMove);
                                if (other.mirrored && flip == 1) {
                                    otherVelX = -otherVelX;
                                }
                            }
                            int hit;
                            // Only hits from 0 up to limit count. A hit of 0 queues code 100 and
                            // later hits queue 101.
                            if ((hit = sweepRects(boxLeft, boxTop, boxW, boxH, uA, uB, uC, uD, velX, velY, otherVelX, otherVelY)) >= 0 && hit <= limit) {
                                int code = 101;
                                int refIndex;
                                if ((refIndex = other.findValue(18)) != -1) {
                                    int savedY = uB;
                                    setIndexA(refIndex, otherX);
                                    setIndexB(refIndex, posY + savedY);
                                }
                                if (getLockedIndex(index) == -1) {
                                    setLockedIndex(index, found);
                                }
                                int kindIndex;
                                // With a key-56 record, the first hit is written there and the
                                // scan stops. That hit queues no events and does not set collided.
                                if ((kindIndex = slot.findValue(56)) != -1) {
                                    writeKindOffset(kindIndex, found);
                                    break;
                                }
                                if (hit == 0) {
                                    code = 100;
                                }
                                refreshEntryAt(found, 220);
                                refreshEntryAt(found, code);
                                collided = 1;
                            }
                        }
                    }
                }
                // Key 7 and event 219 on the slot only follow a hit that queued events on a
                // target.
                if (collided != 0) {
                    slot.markPressed(7);
                    refreshEntryAt(slot.slotIndex, 219);
                }
                return;
            }
        }
    }

    private static int getSearchIndex(int index) {
        return SlotTable.indexMap[index + 1];
    }

    private static int getLockedIndex(int index) {
        return SlotTable.indexMap[index + 2];
    }

    private static void setLockedIndex(int index, int value) {
        SlotTable.indexMap[index + 2] = value;
    }

    /**
     * Does nothing without a key-48 record, and always uses layer 0 with the flag off.
     */
    private static void fireHoming(SlotTable slot, int index) {
        int iconIndex;
        if ((iconIndex = slot.getValue(48)) == -1) {
            return;
        }
        int pairB;
        setSlotOffset(pairB = firstBarAnim(iconIndex), getPipeTarget(index), 0, false);
    }

    /**
     * Key 30 is marked only when the slot is visible after the frame is set.
     */
    private static void fireCannon(SlotTable slot, int index) {
        int iconIndex;
        int pairB;
        setSlotFrame(pairB = firstBarAnim(iconIndex = slot.getValue(48)), index);
        if (isSlotVisible(pairB)) {
            slot.markPressed(30);
        }
    }

    private static int getPipeTarget(int index) {
        return SlotTable.indexMap[index + 1];
    }

}
