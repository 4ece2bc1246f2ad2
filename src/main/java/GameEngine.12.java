import javax.microedition.lcdui.Graphics;

/**
 * This class holds global game state and the init, draw and release routines for records stored in
 * SlotTable.indexMap. Each record is a base index followed by words at fixed offsets.
 */
public final class GameEngine {
    // Raw accessors for the words of a record stored in SlotTable.indexMap.
    private static void setBlockWord1(int base, int value) {
        SlotTable.indexMap[base + 1] = value;
    }

    private static int getBlockWord2(int base) {
        return SlotTable.indexMap[base + 2];
    }

    private static void setBlockWord2(int base, int value) {
        SlotTable.indexMap[base + 2] = value;
    }

    private static int getBlockWord3(int base) {
        return SlotTable.indexMap[base + 3];
    }

    private static void setBlockWord3(int base, int value) {
        SlotTable.indexMap[base + 3] = value;
    }

    private static int getBlockWord4(int base) {
        return SlotTable.indexMap[base + 4];
    }

    private static void setBlockWord4(int base, int value) {
        SlotTable.indexMap[base + 4] = value;
    }

    private static int getBlockWord5(int base) {
        return SlotTable.indexMap[base + 5];
    }

    private static void setBlockWord5(int base, int value) {
        SlotTable.indexMap[base + 5] = value;
    }

    private static int getBlockWord6(int base) {
        return SlotTable.indexMap[base + 6];
    }

    private static void setBlockWord6(int base, int value) {
        SlotTable.indexMap[base + 6] = value;
    }

    private static int getBlockWord7(int base) {
        return SlotTable.indexMap[base + 7];
    }

    private static void setBlockWord7(int base, int value) {
        SlotTable.indexMap[base + 7] = value;
    }

    private static int getBlockWord8(int base) {
        return SlotTable.indexMap[base + 8];
    }

    private static void setBlockWord8(int base, int value) {
        SlotTable.indexMap[base + 8] = value;
    }

    private static int getBlockWord9(int base) {
        return SlotTable.indexMap[base + 9];
    }

    private static void setBlockWord9(int base, int value) {
        SlotTable.indexMap[base + 9] = value;
    }

    private static int getBlockWord10(int base) {
        return SlotTable.indexMap[base + 10];
    }

    private static void setBlockWord10(int base, int value) {
        SlotTable.indexMap[base + 10] = value;
    }

    private static int getBlockWord11(int base) {
        return SlotTable.indexMap[base + 11];
    }

    private static void setBlockWord11(int base, int value) {
        SlotTable.indexMap[base + 11] = value;
    }

    /**
     * These three read the tint record found through attribute 51, not the overlay record itself.
     */
    private static int overlayHue(int index) {
        return SlotTable.indexMap[index + 1];
    }

    private static int overlayShade(int index) {
        return SlotTable.indexMap[index + 3];
    }

    private static int overlayStrength(int index) {
        return SlotTable.indexMap[index + 4];
    }

    // A handle of 0 or -32767 means no animation has been allocated yet.
    private static void initMeter(SlotTable entity, int record) {
        int animSet = meterAnimSet(record);
        int animGroup = meterAnimGroup(record);
        int anim;
        // The existing handle is reused and a new one is allocated only when none is set, so
        // repeated init reloads the same animation instead of taking another.
        if ((anim = meterAnim(record)) == 0 || anim == -32767) {
            anim = allocAnim();
            setMeterAnim(record, anim);
        }
        setSlotPosition(anim, animSet, animGroup);
        setSlotOffset(anim, -1, 0, false);
    }

    // Draws the meter in the lower right corner, with the empty part covered by a bar.
    private static void drawMeter(int record, Graphics graphics) {
        // Meter positions are measured two pixels in from the right and bottom edges.
        int left = getScreenWidth() - 2;
        int bottom = getScreenHeight() - 2;
        int target;
        // When no entity of kind 2 exists, kind 3 is used instead. With neither, nothing is drawn.
        if ((target = findSlotByValue(2)) == -1) {
            target = findSlotByValue(3);
        }
        if (target == -1) {
            return;
        }
        int index;
        SlotTable entity;
        int meter;
        if ((meter = (entity = SlotTable.getSlot(index = getSlotId(target))).findValue(41)) == -1) {
            return;
        }
        int value = getMeterValue(meter);
        int maximum = getMeterMax(meter);
        // In mode 1 (word +10, the count also drawn as the label, is 1) the meter appears only once
        // value has reached maximum, so the cover bar below is never drawn in that mode.
        if (getMeterReserve(meter) == 1 && value < maximum) {
            return;
        }
        int offsetY = getMeterRecoverPercent(meter);
        int offsetX = getMeterFillPercent(meter);
        int top = bottom + offsetY;
        int labelX = left + offsetX;
        int anim;
        int width = getSlotBoundsRight(anim = meterAnim(record));
        int height = getSlotBoundsBottom(anim);
        // The label goes 4 pixels above the meter animation's height, measured from the bottom
        // reference.
        drawNumber(graphics, getMeterReserve(meter), labelX, bottom - height - 4);
        drawSlot(meterAnim(record), left, top, graphics);
        if (value < maximum) {
            int barX = left + getSlotBoundsLeft(anim);
            int barY = top + getSlotBoundsTop(anim);
            // Multiplying before dividing keeps precision, and integer division rounds down. For
            // example, value 30, maximum 120 and width 40 give (90 * 40) / 120 = 30, so the last
            // 30 pixels are covered from barX + 10. A maximum of 0 makes this division throw
            // ArithmeticException.
            int emptyWidth = (maximum - value) * width / maximum;
            fillColorRect(graphics, barX + width - emptyWidth, barY, emptyWidth, height, 5670846);
        }
    }

    private static void releaseMeter(int record) {
        int anim;
        freeAnim(anim = meterAnim(record));
        // -32767 marks the handle as released, so the next init allocates a fresh one.
        setMeterAnim(record, -32767);
    }

    private static int meterAnimSet(int record) {
        return SlotTable.indexMap[record + 1];
    }

    private static int meterAnimGroup(int record) {
        return SlotTable.indexMap[record + 2];
    }

    private static int meterAnim(int record) {
        return SlotTable.indexMap[record + 3];
    }

    private static void setMeterAnim(int record, int value) {
        SlotTable.indexMap[record + 3] = value;
    }

    private static void initCenterAnim(int record) {
        int anim;
        if ((anim = centerAnim(record)) == 0 || anim == -32767) {
            anim = allocAnim();
            setCenterAnim(record, anim);
        }
        setSlotPosition(anim, centerAnimSet(record), 0);
        setSlotOffset(anim, 0, 0, false);
    }

    private static void drawCenterAnim(int record, Graphics graphics) {
        // The shifts halve the screen size, placing the animation at the screen centre.
        drawSlot(centerAnim(record), getScreenWidth() >> 1, getScreenHeight() >> 1, graphics);
    }

    private static void releaseCenterAnim(int record) {
        freeAnim(centerAnim(record));
        setCenterAnim(record, -32767);
    }

    private static int centerAnimSet(int record) {
        return SlotTable.indexMap[record + 1];
    }

    private static int centerAnim(int record) {
        return SlotTable.indexMap[record + 2];
    }

    private static void setCenterAnim(int record, int value) {
        SlotTable.indexMap[record + 2] = value;
    }

    private static void initBars(SlotTable entity, int record) {
        int bars;
        int healthSequence = getPipeTarget(bars = entity.findValue(30));
        int energySequence = energyBarSequence(bars);
        int source;
        int animSet = spriteAnimSet(source = entity.findValue(49));
        int animGroup = spriteAnimGroup(source);
        int firstAnim;
        if ((firstAnim = firstBarAnim(record)) == 0 || firstAnim == -32767) {
            firstAnim = allocAnim();
            setFirstBarAnim(record, firstAnim);
        }
        setSlotPosition(firstAnim, animSet, animGroup);
        setSlotOffset(firstAnim, healthSequence, 0, false);
        int secondAnim;
        if ((secondAnim = secondBarAnim(record)) == 0 || secondAnim == -32767) {
            secondAnim = allocAnim();
            setSecondBarAnim(record, secondAnim);
        }
        setSlotPosition(secondAnim, animSet, animGroup);
        setSlotOffset(secondAnim, energySequence, 0, false);
    }

    // Each bar shows only the part that is still filled, clipped from the right.
    private static void drawBars(int record, Graphics graphics) {
        int target;
        if ((target = findSlotByValue(2)) == -1) {
            target = findSlotByValue(3);
        }
        if (target == -1) {
            return;
        }
        int index;
        SlotTable entity;
        int health;
        if ((health = (entity = SlotTable.getSlot(index = getSlotId(target))).findValue(12)) == -1) {
            return;
        }
        int healthNow = getDistance(health);
        int healthMax = getLimitA(health);
        int energy;
        int energyNow = getFrame(energy = entity.findValue(29));
        int energyMax = getSpeedCap(energy);
        int firstAnim;
        int firstWidth = getSlotBoundsRight(firstAnim = firstBarAnim(record));
        int firstHeight = getSlotBoundsBottom(firstAnim);
        int firstX = getSlotBoundsLeft(firstAnim);
        int firstY = getSlotBoundsTop(firstAnim);
        // For example, health 75 of 100 with a 48-pixel bar gives 25 * 48 / 100 = 12, so the
        // rectangle starts at firstX + 36 and is 12 pixels wide. healthMax must be nonzero or the
        // division throws.
        int firstEmpty = (healthMax - healthNow) * firstWidth / healthMax;
        drawSlotClipped(firstAnim, 0, 0, firstX + firstWidth - firstEmpty, firstY, firstEmpty, firstHeight, graphics);
        int secondAnim;
        int secondWidth = getSlotBoundsRight(secondAnim = secondBarAnim(record));
        int secondHeight = getSlotBoundsBottom(secondAnim);
        int secondX = getSlotBoundsLeft(secondAnim);
        int secondY = getSlotBoundsTop(secondAnim);
        // This is the same split as for health, applied to energy. energyMax must be nonzero.
        int secondEmpty = (energyMax - energyNow) * secondWidth / energyMax;
        drawSlotClipped(secondAnim, 0, 0, secondX + secondWidth - secondEmpty, secondY, secondEmpty, secondHeight, graphics);
    }

    private static void releaseBars(int record) {
        int firstAnim;
        freeAnim(firstAnim = firstBarAnim(record));
        setFirstBarAnim(record, -32767);
        int secondAnim;
        freeAnim(secondAnim = secondBarAnim(record));
        setSecondBarAnim(record, -32767);
    }

    private static int firstBarAnim(int record) {
        return SlotTable.indexMap[record + 1];
    }

    private static void setFirstBarAnim(int record, int value) {
        SlotTable.indexMap[record + 1] = value;
    }

    private static int secondBarAnim(int record) {
        return SlotTable.indexMap[record + 2];
    }

    private static void setSecondBarAnim(int record, int value) {
        SlotTable.indexMap[record + 2] = value;
    }

    private static int energyBarSequence(int bars) {
        return SlotTable.indexMap[bars + 2];
    }

    private static void initDialog(SlotTable entity, int record) {
        int cursorAnim;
        if ((cursorAnim = dialogCursorAnim(record)) == 0 || cursorAnim == -32767) {
            cursorAnim = allocAnim();
            setDialogCursorAnim(record, cursorAnim);
        }
        setSlotPosition(cursorAnim, dialogAnimSet(record), dialogAnimGroup(record));
        setSlotOffset(cursorAnim, dialogCursorSequence(entity.findValue(43)), 0, true);
        int portraitAnim;
        if ((portraitAnim = dialogPortraitAnim(record)) == 0 || portraitAnim == -32767) {
            portraitAnim = allocAnim();
            setDialogPortraitAnim(record, portraitAnim);
        }
        setSlotPosition(portraitAnim, dialogAnimSet(record), dialogAnimGroup(record));
    }

    // Draws the dialog background, portrait, framed text box, the current page of text and the cursor.
    private static void drawDialog(SlotTable entity, int record, Graphics graphics) {
        int dialog;
        int boxHeight = getGrip(dialog = entity.findValue(43));
        int border = getHeightA(dialog);
        int rowHeight = getLineHeight(1);
        int areaHeight = getFlagL(dialog);
        // The box spans the screen width minus one border on each side.
        int boxWidth = getScreenWidth() - (border << 1);
        int boxLeft = border;
        // Subtraction binds tighter than the shift, so this is border + (areaHeight - boxHeight) /
        // 2. With area 100, box 60 and border 4 it gives 24, centring the box in the area.
        int boxTop = border + (areaHeight - boxHeight >> 1);
        // Word +15 dims the screen; word +20 (picture mode) draws scanlines and hides the box.
        if (getFlagH(dialog) == 1) {
            fillColorRect(graphics, 0, 0, getScreenWidth(), getScreenHeight(), 0);
        } else if (getFlagM(dialog) == 1) {
            // Every second row gets a 1-pixel line, so the scene shows through the rows in
            // between.
            for (int lineY = 0; lineY < getScreenHeight(); lineY += 2) {
                fillColorRect(graphics, 0, lineY, getScreenWidth(), 1, 857890);
            }
        }
        // The portrait is drawn only when its animation has an image loaded, anchored at the
        // bottom of the screen.
        if (getSlotDepth(dialogPortraitAnim(record)) != -1) {
            drawSlot(dialogPortraitAnim(record), getFlagE(dialog), getScreenHeight(), graphics);
        }
        // When the box is hidden, only the background and portrait are drawn.
        if (getFlagM(dialog) == 1) {
            return;
        }
        // The order matters because each fill covers the previous one. First a black shadow offset
        // by border, then the frame colour, then the white inner panel inset by border on every
        // side.
        fillRgbRect(graphics, boxLeft + border, boxTop + border, boxWidth, boxHeight, 0, 0, 0);
        fillColorRect(graphics, boxLeft, boxTop, boxWidth, boxHeight, 4873835);
        fillRgbRect(graphics, boxLeft + border, boxTop + border, boxWidth - (border << 1), boxHeight - (border << 1), 255, 255, 255);
        // Text is inset by two borders on each side. When the cursor mode (the auto-advance time,
        // word +14) is 0 or less, the cursor sits under the text and its height is taken from the
        // text area too.
        int textHeight = areaHeight - border * 4;
        if (getFlagG(dialog) <= 0) {
            textHeight -= getSlotBoundsBottom(dialogCursorAnim(record));
        }
        int textWidth = boxWidth - border * 4;
        // The computed text size is written back into the dialog component on every draw.
        setFlagD(dialog, textHeight);
        setArm(dialog, textWidth);
        int firstLine = dialogPage(record) * (textHeight / rowHeight);
        int spare = textHeight % rowHeight;
        // Text and cursor are drawn only once the box height has reached the full area height.
        if (boxHeight >= areaHeight) {
            int mode = getFlagG(dialog) <= 0 ? 4 : 1;
            drawText(graphics, boxLeft + (border << 1), boxTop + (border << 1), textWidth, textHeight - spare, 1, getSpan(dialog), firstLine, mode, 16, getFlagF(dialog));
            if (getFlagG(dialog) <= 0) {
                // The cursor goes at the right edge of the text area, just below the last row.
                drawSlot(dialogCursorAnim(record), boxLeft + (border << 1) + textWidth, boxTop + (border << 2) + textHeight, graphics);
            }
        }
    }

    private static void releaseDialog(int record) {
        int cursorAnim;
        freeAnim(cursorAnim = dialogCursorAnim(record));
        setDialogCursorAnim(record, -32767);
        int portraitAnim;
        freeAnim(portraitAnim = dialogPortraitAnim(record));
        setDialogPortraitAnim(record, -32767);
    }

    private static int dialogPage(int record) {
        return SlotTable.indexMap[record + 1];
    }

    private static void setDialogPage(int record, int value) {
        SlotTable.indexMap[record + 1] = value;
    }

    private static int dialogAnimSet(int record) {
        return SlotTable.indexMap[record + 2];
    }

    private static int dialogAnimGroup(int record) {
        return SlotTable.indexMap[record + 3];
    }

    private static int dialogCursorAnim(int record) {
        return SlotTable.indexMap[record + 4];
    }

    private static void setDialogCursorAnim(int record, int value) {
        SlotTable.indexMap[record + 4] = value;
    }

    private static int dialogPortraitAnim(int record) {
        return SlotTable.indexMap[record + 5];
    }

    private static void setDialogPortraitAnim(int record, int value) {
        SlotTable.indexMap[record + 5] = value;
    }

    private static int dialogCursorSequence(int dialog) {
        return SlotTable.indexMap[dialog + 7];
    }

    private static void drawTintOverlay(SlotTable entity, int record, Graphics graphics) {
        int tint;
        if ((tint = entity.findValue(51)) != -1) {
            int hue = overlayHue(tint);
            int shade = overlayShade(tint);
            int shadeAgain = overlayShade(tint);
            int strength;
            // The fill is drawn only when strength is positive. Strength only gates the fill and
            // is not passed to packColor.
            if ((strength = overlayStrength(tint)) > 0) {
                fillColorRect(graphics, overlayX(record), overlayY(record), overlayWidth(record), overlayHeight(record), packColor(hue, shade, shadeAgain));
            }
        }
    }

    private static int overlayX(int record) {
        return SlotTable.indexMap[record + 1];
    }

    private static int overlayY(int record) {
        return SlotTable.indexMap[record + 2];
    }

    private static int overlayWidth(int record) {
        return SlotTable.indexMap[record + 3];
    }

    private static void setOverlayWidth(int record, int value) {
        SlotTable.indexMap[record + 3] = value;
    }

    private static int overlayHeight(int record) {
        return SlotTable.indexMap[record + 4];
    }

    private static void setOverlayHeight(int record, int value) {
        SlotTable.indexMap[record + 4] = value;
    }

    private static void initSprite(SlotTable entity, int record) {
        int anim;
        if ((anim = spriteAnim(record)) == 0 || anim == -32767) {
            anim = allocAnim();
            setSpriteAnim(record, anim);
        }
        setSlotPosition(anim, spriteAnimSet(record), spriteAnimGroup(record));
        int sprite;
        if ((sprite = entity.findValue(8)) != -1) {
            boolean flipped = entity.mirrored;
            // Direction 2 is used when the entity is flipped and 0 otherwise. Looping is on only
            // when the sprite component's loop word is 1.
            setSlotOffset(anim, getWeaponId(sprite), !flipped ? 0 : 2, getWeaponMode(sprite) == 1);
        }
    }

    // Draws at the entity's screen position, or at the anchor while the controller is in state 3.
    private static void drawSprite(SlotTable entity, int record, Graphics graphics) {
        int sprite = entity.findValue(8);
        int anchor = entity.findValue(56);
        // Nothing is drawn when the entity has neither a sprite nor an anchor component.
        if (sprite == -1 && anchor == -1) {
            return;
        }
        int x = 0;
        int y = 0;
        int fixed;
        // Without attribute 48, the position is the entity's world position turned into pixels and
        // shifted by the camera. With it, the sprite stays at 0,0 unless the anchor applies.
        if ((fixed = entity.findValue(48)) == -1) {
            x = toPixels(entity.posX) - getCameraX();
            y = toPixels(entity.posY) - getCameraY();
        }
        int anchored;
        int controller;
        int state;
        // In controller state 3 the anchor position replaces any position computed above.
        if ((anchored = entity.findValue(56)) != -1 && (controller = entity.findValue(22)) != -1 && (state = getStateC(controller)) == 3) {
            x = anchorX(anchored);
            y = anchorY(anchored);
        }
        drawSlot(spriteAnim(record), x, y, graphics);
    }

    private static void releaseSprite(int record) {
        int anim;
        freeAnim(anim = spriteAnim(record));
        setSpriteAnim(record, -32767);
    }

    private static int spriteAnimSet(int record) {
        return SlotTable.indexMap[record + 1];
    }

    private static int spriteAnimGroup(int record) {
        return SlotTable.indexMap[record + 2];
    }

    private static int spriteAnim(int record) {
        return SlotTable.indexMap[record + 3];
    }

    private static void setSpriteAnim(int record, int value) {
        SlotTable.indexMap[record + 3] = value;
    }

    private static int anchorX(int anchor) {
        return SlotTable.indexMap[anchor + 3];
    }

    private static int anchorY(int anchor) {
        return SlotTable.indexMap[anchor + 4];
    }

    private static void initEffect(int record) {
        int anim;
        if ((anim = effectAnim(record)) == 0 || anim == -32767) {
            anim = allocAnim();
            setEffectAnim(record, anim);
        }
        setSlotPosition(anim, effectAnimSet(record), effectAnimGroup(record));
    }

    private static void releaseEffect(int record) {
        int anim;
        freeAnim(anim = effectAnim(record));
        setEffectAnim(record, -32767);
    }

    private static int effectAnimSet(int record) {
        return SlotTable.indexMap[record + 1];
    }

    private static int effectAnimGroup(int record) {
        return SlotTable.indexMap[record + 2];
    }

    private static int effectAnim(int record) {
        // The effect handle is kept at word 7, not right after the set and group words like the
        // other records.
        return SlotTable.indexMap[record + 7];
    }

    private static void setEffectAnim(int record, int value) {
        SlotTable.indexMap[record + 7] = value;
    }

    private static void initChain(SlotTable entity, int record) {
        int anim;
        if ((anim = chainAnim(record)) == 0 || anim == -32767) {
            anim = allocAnim();
            setChainAnim(record, anim);
        }
        setSlotPosition(anim, chainAnimSet(record), chainAnimGroup(record));
        boolean flipped = entity.mirrored;
        // The chain animation always loops, facing direction 2 when the entity is flipped.
        setSlotOffset(anim, chainSequence(record), !flipped ? 0 : 2, true);
    }

    // Draws links at fixed spacing from the entity down to the top of the target entity.
    private static void drawChain(SlotTable entity, int record, Graphics graphics) {
        int link;
        if ((link = entity.findValue(1)) == -1) {
            return;
        }
        // The link state is set before the target lookup, so it is set even on frames where no
        // target exists and nothing is drawn.
        setAttachmentHeader(link, 1);
        int target;
        int index;
        if ((index = getSlotId(target = findSlotByValue(3))) == -1) {
            return;
        }
        SlotTable other;
        int body;
        int halfHeight = getBoxHeight(body = (other = SlotTable.getSlot(index)).findValue(16)) >> 1;
        // endY is the top edge of the target's body, its y minus half the body height.
        int endY = other.posY - halfHeight;
        int startY = entity.posY;
        int spacing = chainSpacing(record);
        int targetX = other.posX;
        // Drawing also moves this entity's x onto the target's x, so the chain follows the target
        // horizontally.
        entity.posX = targetX;
        int screenX = toPixels(targetX) - getCameraX();
        // Links start one spacing below the entity and stop before endY, in world units. With
        // startY 100, spacing 20 and endY 170, links go at 120, 140 and 160. A spacing of 0 or
        // less would keep linkY from ever reaching endY.
        for (int linkY = startY + spacing; linkY < endY; linkY += spacing) {
            int screenY = toPixels(linkY) - getCameraY();
            drawSlot(chainAnim(record), screenX, screenY, graphics);
        }
    }

    private static void releaseChainAnim(int record) {
        int anim;
        freeAnim(anim = chainAnim(record));
        setChainAnim(record, -32767);
    }

    private static int chainAnimSet(int record) {
        return SlotTable.indexMap[record + 1];
    }

    private static int chainAnimGroup(int record) {
        return SlotTable.indexMap[record + 2];
    }

    private static int chainSequence(int record) {
        return SlotTable.indexMap[record + 3];
    }

    private static int chainSpacing(int record) {
        return SlotTable.indexMap[record + 4];
    }

    private static int chainAnim(int record) {
        return SlotTable.indexMap[record + 5];
    }

    private static void setChainAnim(int record, int value) {
        SlotTable.indexMap[record + 5] = value;
    }
}
