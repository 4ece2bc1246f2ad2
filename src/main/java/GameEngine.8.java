import java.util.Vector;

// Component records are stored in SlotTable.indexMap; each small accessor below reads or
// writes one field at a fixed offset from the start of a record.
public final class GameEngine {

    // Moves a share of a pending amount into the slot's meter, spread over the remaining time,
    // and switches the linked animation when the meter fills up.
    private static void updateFill(SlotTable slot, int data, int delta) {
        int remainingTime = getFillTime(data);
        int step = getFillAmount(data);
        int meter = slot.findValue(41);
        int before = getMeterValue(meter);
        // Once the time has run out, the record is dropped and any amount still pending is applied
        // in one step.
        if (remainingTime <= 0) {
            slot.removeKey(42);
        } else {
            int remainingAmount = step;
            // The share is proportional to the elapsed part of the remaining time. Example: 300
            // pending over 1000 with delta 100 adds 30 and leaves 270 over 900. When delta exceeds
            // the remaining time, the share is capped at the pending amount and the time goes
            // negative, so the next call removes key 42.
            int share = step * delta / remainingTime;
            int timeLeft = remainingTime - delta;
            step = min(share, remainingAmount);
            setFillAmount(data, remainingAmount - step);
            setFillTime(data, timeLeft);
        }
        int after = before + step;
        int capacity = getMeterMax(meter);
        int node;
        if ((node = findSlotByValue(79)) == -1) {
            return;
        }
        SlotTable target = SlotTable.getSlot(getSlotId(node));
        int targetValue = target.getValue(54);
        int targetState = target.findValue(40);
        // The filled animation starts only on the call that crosses the capacity, not on later
        // calls that stay at or above it.
        if (before < capacity && after >= capacity) {
            setSlotOffset(meterAnim(targetValue), getFilledAnimation(targetState), 0, true);
        } else if (after < capacity) {
            int animator = meterAnim(targetValue);
            int animation = getFillingAnimation(targetState);
            // The filling animation is restarted only if it is not already current, so it is not
            // reset on every call.
            if (getSlotDepth(animator) != animation) {
                setSlotOffset(animator, animation, 0, false);
            }
        }
        // The stored value is clamped to [0, max], while the crossing test above uses the
        // unclamped sum.
        setMeterValue(meter, max(min(after, getMeterMax(meter)), 0));
    }

    private static int getFillAmount(int data) {
        return SlotTable.indexMap[data + 1];
    }

    private static void setFillAmount(int data, int value) {
        SlotTable.indexMap[data + 1] = value;
    }

    private static int getFillTime(int data) {
        return SlotTable.indexMap[data + 2];
    }

    private static void setFillTime(int data, int value) {
        SlotTable.indexMap[data + 2] = value;
    }

    private static void checkAnchor(SlotTable slot) {
        if (slot.findValue(12) == -1) {
            slot.removeKey(31);
        }
    }

    // Adds a share of a pending amount to the slot's gauge, spread over the remaining time.
    private static void updateDrain(SlotTable slot, int data, int delta) {
        int remainingTime = getDrainTime(data);
        int step = getDrainAmount(data);
        int gauge = slot.findValue(29);
        int before = getFrame(gauge);
        if (remainingTime <= 0) {
            // Key 31 is also removed by checkAnchor when the slot has no key 12 value.
            slot.removeKey(31);
        } else {
            int remainingAmount = step;
            // This uses the same proportional share as updateFill. Example: 50 pending over 500
            // with delta 100 adds 10 and leaves 40 over 400.
            step = step * delta / remainingTime;
            int timeLeft = remainingTime - delta;
            setDrainAmount(data, remainingAmount - step);
            setDrainTime(data, timeLeft);
        }
        setFrame(gauge, max(min(before + step, getSpeedCap(gauge)), 0));
    }

    private static int getDrainAmount(int data) {
        return SlotTable.indexMap[data + 1];
    }

    private static void setDrainAmount(int data, int value) {
        SlotTable.indexMap[data + 1] = value;
    }

    private static int getDrainTime(int data) {
        return SlotTable.indexMap[data + 2];
    }

    private static void setDrainTime(int data, int value) {
        SlotTable.indexMap[data + 2] = value;
    }

    private static int getLinkValue(int data) {
        return SlotTable.indexMap[data + 1];
    }

    // Finds the first slot of the collision group that overlaps this one and pushes this slot
    // out of it, stopping its movement on the blocked axis.
    private static void resolveCollision(SlotTable slot, int data, int maxOverlap) {
        int x = slot.posX;
        int y = slot.posY;
        int box = slot.findValue(16);
        int motion = slot.findValue(3);
        if (box == -1) {
            return;
        }
        int velocityX = 0;
        int velocityY = 0;
        if (motion != -1) {
            velocityX = getMoveX(motion);
            velocityY = getMoveY(motion);
            int flip = getFlip(motion);
            if (slot.mirrored && flip != 0) {
                velocityX = -velocityX;
            }
        }
        int width = getBoxWidth(box);
        int height = getBoxHeight(box);
        if (width > 0 && height > 0) {
            // Boxes hang from the position: x is the horizontal centre and y the bottom edge.
            int left = x - (width >> 1);
            int top = y - height;
            int group = getCollisionGroup(data);
            int first = findSlotByValue(group);
            int end = invalidSlot();
            boolean hit = false;
            // Cleared on every call, so the stored target only ever names a slot hit during this
            // call.
            setCollisionTarget(data, -1);
            int otherId = -1;
            int otherWidth = 0;
            for (int node = first; node != end; node = findEntryIndex(group, node)) {
                int candidateId;
                SlotTable other;
                int otherBox;
                if ((other = SlotTable.getSlot(candidateId = getSlotId(node))) != slot && (otherBox = other.findValue(16)) != -1) {
                    otherWidth = getBoxWidth(otherBox);
                    int otherHeight = getBoxHeight(otherBox);
                    if (otherWidth > 0 && otherHeight > 0) {
                        int otherX = other.posX;
                        int otherY = other.posY;
                        int otherLeft = otherX - (otherWidth >> 1);
                        int otherTop = otherY - otherHeight;
                        int otherMotion = other.findValue(3);
                        int otherVelocityX = 0;
                        int otherVelocityY = 0;
                        if (otherMotion != -1) {
                            otherVelocityX = getMoveX(otherMotion);
                            otherVelocityY = getMoveY(otherMotion);
                            int flip = getFlip(otherMotion);
                            if (other.mirrored && flip != 0) {
                                otherVelocityX = -otherVelocityX;
                            }
                        }
                        int overlap;
                        // Only an overlap in [0, maxOverlap) counts, and a negative result is
                        // never accepted. Because of the break below, only the first accepted slot
                        // in list order is handled.
                        if ((overlap = sweepRects(left, top, width, height, otherLeft, otherTop, otherWidth, otherHeight, velocityX, velocityY, otherVelocityX, otherVelocityY)) >= 0 && overlap < maxOverlap) {
                            hit = true;
                            int previous = getCollisionTarget(data);
                            // Event order is 97 to the other slot, 96 to this one, then 100 to the
                            // other. This slot gets 100 after the push.
                            refreshEntryAt(candidateId, 97);
                            refreshEntryAt(slot.slotIndex, 96);
                            if (previous == -1) {
                                setCollisionTarget(data, candidateId);
                                otherId = candidateId;
                            } else {
                                otherId = previous;
                            }
                            refreshEntryAt(candidateId, 100);
                            break;
                        }
                    }
                }
            }
            if (hit) {
                SlotTable other;
                int otherX = (other = SlotTable.getSlot(otherId)).posX;
                int otherY = other.posY;
                int centerX = left + (width >> 1);
                int bottom = top + height;
                // The horizontal push happens only while this slot moves toward the other.
                // velocityX is 0 without a motion record, so setMoveX is reached only when
                // motion is valid.
                if (velocityX > 0 && centerX <= otherX || velocityX < 0 && centerX >= otherX) {
                    setMoveX(motion, 0);
                    // The shift binds looser than the addition, so this is (otherWidth + width) /
                    // 2, the centre distance at which the boxes just touch, plus a 128 margin.
                    // Example: widths 4096 and 2048 with centres 1000 apart give a push of 3072 -
                    // 1000 + 128 = 2200, leaving the centres 3200 apart. otherWidth still holds
                    // the hit slot's width because the loop stops at the first hit.
                    int push = (otherWidth + width >> 1) - abs(centerX - otherX) + 128;
                    int newX;
                    if (centerX <= otherX) {
                        newX = centerX - push;
                    } else {
                        newX = centerX + push;
                    }
                    slot.posX = newX;
                }
                // Vertical resolution applies only to type 2 against type 14 and uses this slot's
                // height alone. posY is the box bottom, since top was taken as y - height.
                if (slot.typeCode == 2 && other.typeCode == 14 && (velocityY > 0 && bottom <= otherY || velocityY < 0 && bottom >= otherY)) {
                    setMoveY(motion, 0);
                    int push = height - abs(bottom - otherY) + 128;
                    int newY;
                    if (bottom <= otherY) {
                        newY = bottom - push;
                    } else {
                        newY = bottom + push;
                    }
                    slot.posY = newY;
                }
                refreshEntryAt(slot.slotIndex, 100);
            }
            return;
        }
    }

    private static int getCollisionGroup(int data) {
        return SlotTable.indexMap[data + 1];
    }

    private static int getCollisionTarget(int data) {
        return SlotTable.indexMap[data + 2];
    }

    private static void setCollisionTarget(int data, int value) {
        SlotTable.indexMap[data + 2] = value;
    }

    // Negative sizes are stored as their unsigned 16-bit counterparts.
    private static void normalizeBoxSize(int box) {
        int width = getBoxWidth(box);
        int height = getBoxHeight(box);
        if (width < 0) {
            // Example: a width of -16 is stored as 65519.
            setBoxWidth(box, 65535 + width);
        }
        if (height < 0) {
            setBoxHeight(box, 65535 + height);
        }
    }

    private static int getBoxWidth(int box) {
        return SlotTable.indexMap[box + 1];
    }

    private static void setBoxWidth(int box, int value) {
        SlotTable.indexMap[box + 1] = value;
    }

    private static int getBoxHeight(int box) {
        return SlotTable.indexMap[box + 2];
    }

    private static void setBoxHeight(int box, int value) {
        SlotTable.indexMap[box + 2] = value;
    }

    // Moves the camera ahead of the followed slot, weighted by its speed and facing.
    private static void updateCameraLead(SlotTable slot, int data, int delta) {
        // Only the slot the camera follows is handled; other slots holding this record return
        // here.
        if (SlotTable.getSlot(getCameraTarget()) != slot) {
            return;
        }
        int motion = slot.findValue(3);
        int leadX = getScreenWidth();
        int leadY = getScreenHeight();
        boolean flipped = slot.mirrored;
        int speedX = 0;
        int speedY = 0;
        if (motion != -1) {
            int velocityX = getMoveX(motion);
            int velocityY = getMoveY(motion);
            speedX = toPixels(velocityX);
            speedY = toPixels(velocityY);
            if (flipped && getFlip(motion) == 1) {
                speedX = -speedX;
            }
        }
        // A mirrored slot gets its lead on the other side, so the camera stays ahead of its
        // facing.
        if (flipped) {
            leadX = -leadX;
        }
        // Weights are 1/1024 fixed point, so 1024 applies the full speed or view size and 512
        // applies half. Example: a view width of 240 with a lead weight of 256 gives a lead of 60.
        int offsetX = (speedX * getVelocityWeightX(data) >> 10) + (leadX * getLeadWeightX(data) >> 10);
        int offsetY = (speedY * getVelocityWeightY(data) >> 10) + (leadY * getLeadWeightY(data) >> 10);
        // Snap is set only for this move and cleared right after, so it never carries into other
        // camera moves.
        if (getSnapFlag(data) == 1) {
            setCameraMode(1);
        }
        moveCameraScaled(slot.posX + toFixed(offsetX), slot.posY + toFixed(offsetY), 0);
        setCameraMode(0);
        updateCamera(true);
    }

    private static int getLeadWeightX(int data) {
        return SlotTable.indexMap[data + 1];
    }

    private static int getLeadWeightY(int data) {
        return SlotTable.indexMap[data + 2];
    }

    private static int getVelocityWeightX(int data) {
        return SlotTable.indexMap[data + 3];
    }

    private static int getVelocityWeightY(int data) {
        return SlotTable.indexMap[data + 4];
    }

    private static int getSnapFlag(int data) {
        return SlotTable.indexMap[data + 5];
    }

    private static void checkGauge(SlotTable slot, int data) {
        int gauge;
        if ((gauge = slot.findValue(29)) == -1) {
            return;
        }
        int value = getFrame(gauge);
        int threshold = getThreshold(data);
        // The check runs once per key 32. The key is removed whether the gauge meets the threshold
        // (event 264) or not (event 265). Without a gauge the key stays, and the check repeats on
        // the next call.
        slot.removeKey(32);
        if (threshold <= value) {
            refreshEntryAt(slot.slotIndex, 264);
            return;
        }
        refreshEntryAt(slot.slotIndex, 265);
    }

    private static int getThreshold(int data) {
        return SlotTable.indexMap[data + 1];
    }

    // Places the slot at an offset from its parent slot, or from the camera when the parent
    // id is -2 (view bottom center) or -3 (view corner).
    private static void updateAttachment(SlotTable slot, int data, int delta) {
        int parentId = getParentId(data);
        SlotTable parent = null;
        if (parentId != -2 && parentId != -3 && findSlotIndex(parentId) == -1) {
            return;
        }
        int baseX = 0;
        int baseY = 0;
        // Parent -1 leaves the base at 0, so the offsets act as an absolute position.
        if (parentId != -1) {
            if (parentId != -2 && parentId != -3) {
                baseX = (parent = SlotTable.getSlot(parentId)).posX;
                baseY = parent.posY;
            } else {
                int cameraX = getCameraX();
                int cameraY = getCameraY();
                // Camera values are converted with toFixed to position units. -2 uses the bottom
                // centre of the view, and -3 then overwrites that with the camera origin.
                baseX = toFixed(cameraX + (getScreenWidth() >> 1));
                baseY = toFixed(cameraY + getScreenHeight());
                if (parentId == -3) {
                    baseX = toFixed(cameraX);
                    baseY = toFixed(cameraY);
                }
            }
        }
        int offsetX = getOffsetX(data);
        int offsetY = getOffsetY(data);
        int motion;
        if ((motion = slot.findValue(3)) != -1) {
            int velocityX = getMoveX(motion);
            int velocityY = getMoveY(motion);
            if (getFlip(motion) != 0 && slot.mirrored) {
                velocityX = -velocityX;
            }
            // The offset advances by velocity * delta >> 10 and is stored before mirroring, so the
            // saved offset stays unmirrored.
            offsetX += velocityX * delta >> 10;
            offsetY += velocityY * delta >> 10;
        }
        setOffsetX(data, offsetX);
        setOffsetY(data, offsetY);
        if (getInheritFlip(data) == 1) {
            boolean flipped;
            // Parent -2 never mirrors the slot. Other parents pass their facing on, and the
            // horizontal offset is mirrored with it.
            if (flipped = parentId == -2 ? false : parent.mirrored) {
                offsetX = -offsetX;
            }
            slot.mirrored = flipped;
        }
        slot.posX = baseX + offsetX;
        slot.posY = baseY + offsetY;
    }

    private static void setAttachmentHeader(int data, int value) {
        SlotTable.indexMap[data] = value;
    }

    private static int getOffsetX(int data) {
        return SlotTable.indexMap[data + 1];
    }

    private static void setOffsetX(int data, int value) {
        SlotTable.indexMap[data + 1] = value;
    }

    private static int getOffsetY(int data) {
        return SlotTable.indexMap[data + 2];
    }

    private static void setOffsetY(int data, int value) {
        SlotTable.indexMap[data + 2] = value;
    }

    private static int getInheritFlip(int data) {
        return SlotTable.indexMap[data + 3];
    }

    private static void setInheritFlip(int data, int value) {
        SlotTable.indexMap[data + 3] = value;
    }

    private static int getParentId(int data) {
        return SlotTable.indexMap[data + 4];
    }

    private static void setParentId(int data, int value) {
        SlotTable.indexMap[data + 4] = value;
    }

    // Returns the id of the closest other slot in the group, skipping excludedId; -1 if none.
    private static int findNearest(SlotTable slot, int group, int excludedId) {
        int listGroup = group;
        int first = findSlotByValue(group);
        int end = invalidSlot();
        int x = slot.posX;
        int y = slot.posY;
        int nearestId = -1;
        int nearestDistance = Integer.MAX_VALUE;
        for (int node = first; node != end; node = findEntryIndex(listGroup, node)) {
            int candidateId;
            SlotTable other;
            int distance;
            // Squared distances avoid a square root. The strict comparison keeps the first slot
            // found on a tie. The result is -1 when no other, non-excluded slot is in the group.
            if ((other = SlotTable.getSlot(candidateId = getSlotId(node))) != slot && (distance = distanceSquared(x, y, other.posX, other.posY)) < nearestDistance && candidateId != excludedId) {
                nearestDistance = distance;
                nearestId = candidateId;
            }
        }
        return nearestId;
    }

    // Classifies the nearest target as near/far and in front/behind, sending an event on change.
    private static void updateRangeState(SlotTable slot, int data) {
        int targetId = findNearest(slot, getTargetGroup(data), -1);
        int x = slot.posX;
        int y = slot.posY;
        // A new nearest target resets the state to 0, so its first in-band classification always
        // sends an event.
        if (targetId != getRangeTarget(data)) {
            setRangeState(data, 0);
            setRangeTarget(data, targetId);
        }
        // With no target the state becomes 3, and event 208 is posted straight to the slot's own
        // state row.
        if (targetId == -1) {
            if (getRangeState(data) != 3) {
                setRangeState(data, 3);
                refreshEntry(findSlotIndex(slot.slotIndex), 208);
            }
            return;
        }
        SlotTable target;
        int targetX = (target = SlotTable.getSlot(targetId)).posX;
        int targetY = target.posY;
        int box = slot.findValue(16);
        int targetBox = target.findValue(16);
        if (box != -1 && targetBox != -1) {
            int height = getBoxHeight(box);
            int targetHeight = getBoxHeight(targetBox);
            int centerY = y - (height >> 1);
            int targetCenterY = targetY - (targetHeight >> 1);
            int nearRange = getNearRange(data);
            int farRange = getFarRange(data);
            int distance = distanceSquared(x, centerY, targetX, targetCenterY);
            boolean flipped;
            // a target behind the slot gets a negative distance
            if (!(flipped = slot.mirrored) && targetX - x < 0 || flipped && targetX - x >= 0) {
                distance = -distance;
            }
            // The bands are 1 near in front, 3 far in front, 4 near behind and 5 far behind, with
            // 6 marking a first classification between the two ranges. A band and its event are
            // entered only when the state differs, and at most one change happens per call.
            // Between the ranges the last state is kept.
            int state = getRangeState(data);
            boolean changed = false;
            if (state != 1) {
                int range = nearRange;
                // Range limits are squared and divided by 1024 to compare with the squared
                // distance. Example: a near range of 2048 gives 4096.
                if (distance >= 0 && distance < range * range >> 10) {
                    setRangeState(data, 1);
                    changed = true;
                    refreshEntryAt(slot.slotIndex, 132);
                }
            }
            if (state != 3 && !changed) {
                int range = farRange;
                if (distance > range * range >> 10) {
                    setRangeState(data, 3);
                    changed = true;
                    refreshEntryAt(slot.slotIndex, 208);
                }
            }
            if (state != 4 && !changed) {
                int range = nearRange;
                if (distance < 0 && distance >= -(range * range >> 10)) {
                    setRangeState(data, 4);
                    changed = true;
                    refreshEntryAt(slot.slotIndex, 133);
                }
            }
            if (state != 5 && !changed) {
                int range = farRange;
                if (distance < -(range * range >> 10)) {
                    setRangeState(data, 5);
                    changed = true;
                    refreshEntryAt(slot.slotIndex, 209);
                }
            }
            if (!changed && getRangeState(data) == 0) {
                setRangeState(data, 6);
            }
            return;
        }
    }

    private static int getTargetGroup(int data) {
        return SlotTable.indexMap[data + 1];
    }

    private static int getNearRange(int data) {
        return SlotTable.indexMap[data + 2];
    }

    private static int getFarRange(int data) {
        return SlotTable.indexMap[data + 3];
    }

    private static int getRangeState(int data) {
        return SlotTable.indexMap[data + 7];
    }

    private static void setRangeState(int data, int value) {
        SlotTable.indexMap[data + 7] = value;
    }

    private static int getRangeTarget(int data) {
        return SlotTable.indexMap[data + 8];
    }

    private static void setRangeTarget(int data, int value) {
        SlotTable.indexMap[data + 8] = value;
    }

    private static int getOffsetValue(int data) {
        return SlotTable.indexMap[data + 1];
    }

    private static int getExtentValue(int data) {
        return SlotTable.indexMap[data + 2];
    }

    private static void clearClimbMark(int data) {
        setClimbMarkY(data, 0);
    }

    // Keeps the slot on the carrier of group 3 and probes upward in steps for a ledge to reach.
    private static void updateClimb(SlotTable slot, int data) {
        int carrierId;
        if ((carrierId = getSlotId(findSlotByValue(3))) == -1) {
            return;
        }
        SlotTable carrier = SlotTable.getSlot(carrierId);
        int anchor;
        if ((anchor = slot.findValue(1)) == -1) {
            return;
        }
        int anchorY = carrier.posY + getOffsetY(anchor);
        int y = slot.posY;
        if (slot.getValue(52) == -1) {
            return;
        }
        // The slot is locked to the carrier's x on every call that gets past the key 52 check,
        // even if the reach check then stops it.
        slot.posX = carrier.posX;
        if (anchorY - y > getClimbReach(data)) {
            refreshEntryAt(slot.slotIndex, 259);
            return;
        }
        int probeX = carrier.posX;
        int top;
        // Probing starts 4096 above the carrier's box top, and only if that point is still above
        // 0.
        int above = (top = carrier.posY - getBoxHeight(carrier.findValue(16))) - 4096;
        int landingY = -1;
        if (above > 0) {
            int reach = getClimbReach(data);
            int distance = 4096;
            boolean last = false;
            // Probes step by 4096 up to the reach. The distance is clamped to the reach, so the
            // last probe sits exactly at it and the loop ends even when the reach is not a
            // multiple of 4096. Probe y is clamped to 0.
            while (!last) {
                if (distance == reach) {
                    last = true;
                }
                int probeY;
                if ((probeY = top - distance) < 0) {
                    probeY = 0;
                }
                if (hitsFloor(probeX, probeY, 512, 512, top)) {
                    landingY = getHitY();
                    // A hit whose y exceeds the slot's by more than 2048 is dropped while the mark
                    // is greater than the hit. Otherwise it is stored as the target and ends the
                    // search.
                    if (landingY - slot.posY > 2048 && getClimbMarkY(data) > landingY) {
                        landingY = -1;
                    } else {
                        setClimbTargetY(data, landingY);
                    }
                    if (landingY != -1) {
                        break;
                    }
                }
                // The mark records the slot's y after each probe that did not end the search.
                setClimbMarkY(data, slot.posY);
                if ((distance += 4096) >= reach) {
                    distance = reach;
                }
            }
        }
        if (landingY == -1) {
            return;
        }
        int targetY = getClimbTargetY(data);
        // The slot moves only when its y is smaller than the target's; this never lowers posY.
        if (slot.posY < targetY) {
            slot.posY = targetY;
            refreshEntry(findSlotIndex(slot.slotIndex), 121);
        }
    }

    private static int getClimbReach(int data) {
        return SlotTable.indexMap[data + 1];
    }

    private static int getClimbTargetY(int data) {
        return SlotTable.indexMap[data + 2];
    }

    private static void setClimbTargetY(int data, int value) {
        SlotTable.indexMap[data + 2] = value;
    }

    private static int getClimbMarkY(int data) {
        return SlotTable.indexMap[data + 3];
    }

    private static void setClimbMarkY(int data, int value) {
        SlotTable.indexMap[data + 3] = value;
    }

    private static void resetMeter(int meter) {
        setMeterFillPercent(meter, 100);
        setMeterRecoverPercent(meter, 100);
        setMeterFillElapsed(meter, 5000);
        setMeterRecoverElapsed(meter, 5000);
        setMeterState(meter, 1);
    }

    private static void updateMeter(int meter, int delta) {
        if (getMeterActive(meter) > 0) {
            setMeterActiveElapsed(meter, getMeterActiveElapsed(meter) + delta);
            // An active meter counts up to its duration, then clears active and returns to state 0
            // so the percents start advancing.
            if (getMeterActiveElapsed(meter) >= getMeterDuration(meter)) {
                setMeterActive(meter, 0);
                setMeterState(meter, 0);
            }
        }
        // Only state 0 advances the counters. resetMeter sets state 1 with both percents at 100,
        // which holds them.
        if (getMeterState(meter) == 0) {
            // Fill advances only while the value is below max.
            if (getMeterValue(meter) < getMeterMax(meter)) {
                setMeterFillElapsed(meter, getMeterFillElapsed(meter) + delta);
                // Elapsed time maps to a percent over 1000 units, e.g. 250 elapsed gives 25. The
                // stored percent is capped at 100.
                int percent = getMeterFillElapsed(meter) * 100 / 1000;
                setMeterState(meter, percent >= 100 ? 1 : 0);
                setMeterFillPercent(meter, min(percent, 100));
            }
            setMeterRecoverElapsed(meter, getMeterRecoverElapsed(meter) + delta);
            int percent = getMeterRecoverElapsed(meter) * 100 / 1000;
            setMeterState(meter, percent >= 100 ? 1 : 0);
            setMeterRecoverPercent(meter, min(percent, 100));
        }
    }

    private static int getMeterValue(int meter) {
        return SlotTable.indexMap[meter + 1];
    }

    private static void setMeterValue(int meter, int value) {
        SlotTable.indexMap[meter + 1] = value;
    }

    private static int getMeterMax(int meter) {
        return SlotTable.indexMap[meter + 2];
    }

    private static int getMeterDuration(int meter) {
        return SlotTable.indexMap[meter + 3];
    }

    private static int getMeterActive(int meter) {
        return SlotTable.indexMap[meter + 4];
    }

    private static void setMeterActive(int meter, int value) {
        SlotTable.indexMap[meter + 4] = value;
    }

    private static int getMeterState(int meter) {
        return SlotTable.indexMap[meter + 11];
    }

    private static void setMeterState(int meter, int value) {
        SlotTable.indexMap[meter + 11] = value;
    }

    private static int getMeterFillPercent(int meter) {
        return SlotTable.indexMap[meter + 5];
    }

    private static void setMeterFillPercent(int meter, int value) {
        SlotTable.indexMap[meter + 5] = value;
    }

    private static int getMeterRecoverPercent(int meter) {
        return SlotTable.indexMap[meter + 6];
    }

    private static void setMeterRecoverPercent(int meter, int value) {
        SlotTable.indexMap[meter + 6] = value;
    }

    private static int getMeterActiveElapsed(int meter) {
        return SlotTable.indexMap[meter + 7];
    }

    private static void setMeterActiveElapsed(int meter, int value) {
        SlotTable.indexMap[meter + 7] = value;
    }

    private static int getMeterFillElapsed(int meter) {
        return SlotTable.indexMap[meter + 8];
    }

    private static void setMeterFillElapsed(int meter, int value) {
        SlotTable.indexMap[meter + 8] = value;
    }

    private static int getMeterRecoverElapsed(int meter) {
        return SlotTable.indexMap[meter + 9];
    }

    private static void setMeterRecoverElapsed(int meter, int value) {
        SlotTable.indexMap[meter + 9] = value;
    }

    private static int getMeterReserve(int meter) {
        return SlotTable.indexMap[meter + 10];
    }

    private static void setMeterReserve(int meter, int value) {
        SlotTable.indexMap[meter + 10] = value;
    }

    private static void advanceAnimation(SlotTable slot, int time) {
        setSlotFrame(meterAnim(slot.getValue(54)), time);
    }

    private static int getFillingAnimation(int data) {
        return SlotTable.indexMap[data + 1];
    }

    private static int getFilledAnimation(int data) {
        return SlotTable.indexMap[data + 3];
    }
}
