/**
 * Draws the heads-up display once per frame from static state shared with the rest of the game. A
 * panel offset is animated first: it eases out while panelOpening is set, eases back when it is
 * cleared, and then gives a short shake. The offset moves the stat bars, skill row, mode text and
 * minimap, while a slide offset moves the scrolling message strip. loadHud fills the layout table
 * once; the bars and level digits are drawn only when it is present. reset drops the cached
 * background image and icon sprite so the next draw reloads them.
 */
public final class HudRenderer {
    private static SpriteLayer iconSprite = null;
    private static SpriteLayer bannerSprite = null;
    private static boolean expChanged = false;
    /**
     * Integers parsed from the "HUD"/"HEAD" entry: index 0 is the image id, 1 the panel frame, 2
     * to 4 the HP, MP and EXP bar frames, and 5 and 6 the panel's x and y.
     */
    private static int[] hudLayout = null;
    /**
     * Rises by slideStep while opening and falls while closing; it pushes the strip's background
     * left and its text right.
     */
    private static int slideOffset = 0;
    /**
     * Bars are drawn at hudY minus this value and the skill row at rowBaseY plus it; once it
     * reaches panelMax, everything after the message buffer is skipped.
     */
    private static int panelOffset = 0;
    static boolean panelOpening = false;
    /**
     * Set when a closing panel reaches zero, and cleared when the shake ends.
     */
    static boolean panelClosed = false;
    /**
     * Counts turns of the shake; the shake ends once it passes flashLimit.
     */
    private static int flashCount = 0;
    private static int flashLimit = 1;
    private static int flashStep = 1;
    private static boolean flashReverse = false;
    private static int slideStep = 40;
    /**
     * Grows by accelStep each frame so the panel speeds up; it is put back to 5 when the panel
     * reaches either end.
     */
    private static int accel = 5;
    private static int accelStep = 1;
    private static int slideLimit = Display.screenWidth;
    private static int panelMax = 60;
    private static TileImage hudBackground = null;
    private static int rowCenterX = Display.screenWidth >> 1;
    private static int rowBaseY = Display.screenHeight;
    private static int currentIconId = 0;
    private static int cooldown = 0;
    private static int skillCount = 0;
    private static int messageY = Display.screenHeight - 45;
    private static int messageWidth = Display.screenWidth;
    private static TextPainter messageLabel = null;
    private static int defaultMessageId = 141;
    static String[] messages = null;
    private static int messageIndex = 0;
    static boolean messageFlash = false;
    private static int flashTimer = 0;
    /**
     * Cached frame bounds read once from the panel image, used as left, top, right, bottom.
     */
    private static int[] hpBarClip = null;
    private static int[] mpBarClip = null;
    private static int[] expBarClip = null;
    /**
     * Last exp seen; any difference starts the banner.
     */
    private static int lastExp = 0;
    /**
     * String id for the mode text; 0 hides it.
     */
    public static int modeIconId = 0;
    private static int hudBottomY = Display.screenHeight - 60 - 5;

    /**
     * Parses the layout only on the first call; the "HUD" resource is released after parsing.
     */
    static void loadHud() {
        if (hudLayout != null) {
            return;
        }

        ResourceStore store = ResourceStore.getInstance();
        String layoutText = store.getValue("HUD", "HEAD");
        hudLayout = ResourceStore.parseInts(layoutText, 0, ",", 0);
        store.release("HUD");
    }

    static void drawHud() {
        if (GameState.player == null) {
            return;
        }

        // Trace with step 1 and the offset starting at 0: it goes -1, -2 (turns, count 1), then
        // -1, 0, 1, 2 (turns, count 2). Count 2 exceeds the limit of 1, so the offset goes back to
        // 0 after six frames.
        if (panelClosed) {
            // short shake after the panel has closed
            if (flashReverse) {
                panelOffset += flashStep;
                if (panelOffset == 2) {
                    flashReverse = false;
                    ++flashCount;
                }
            } else {
                panelOffset -= flashStep;
                if (panelOffset == -2) {
                    flashReverse = true;
                    ++flashCount;
                }
            }

            if (flashCount > flashLimit) {
                flashCount = 0;
                panelClosed = false;
                panelOffset = 0;
            }
        } else if (panelOpening) {
            accel += accelStep;
            if (panelOffset < panelMax) {
                panelOffset += accel;
            } else {
                panelOffset = panelMax;
                accel = 5;
            }

            if (slideOffset < slideLimit) {
                slideOffset += slideStep;
            }
        } else {
            // When the eased close reaches or passes zero, the shake starts on the next frame.
            if (panelOffset > 0) {
                panelOffset -= accel;
                if (panelOffset <= 0) {
                    panelOffset = 0;
                    accel = 5;
                    panelClosed = true;
                }
            } else {
                panelOffset = 0;
                accel = 5;
            }

            if (slideOffset > 0) {
                slideOffset -= slideStep;
            }

            accel += accelStep;
        }

        // The newest non-null line is drawn at hudBottomY in colour 0; older ones stack 20 px
        // higher each, in colour 14. This runs even while the panel is fully out.
        if (PlayerCharacter.messageBuffer != null) {
            int lineCount = 0;
            boolean firstDrawn = false;

            for (int index = PlayerCharacter.messageBuffer.length - 1; index >= 0; --index) {
                if (PlayerCharacter.messageBuffer[index] != null) {
                    int color = 14;
                    if (!firstDrawn) {
                        firstDrawn = true;
                        color = 0;
                    }

                    TextPainter.drawText(Display.graphics, PlayerCharacter.messageBuffer[index], color, 5, hudBottomY - lineCount * 20, 20);
                    ++lineCount;
                }
            }
        }

        // With the panel fully out, the bars, skill row, strip and minimap are not drawn.
        if (panelOffset >= panelMax) {
            return;
        }

        int delta = Display.frameTime;
        if (iconSprite != null) {
            iconSprite.update(delta);
        }

        int panelShift = -panelOffset;
        if (hudLayout != null) {
            // Created lazily on the first draw after the layout is present, or after reset.
            if (hudBackground == null) {
                hudBackground = Resources.loadImage(hudLayout[0]);
            }

            if (bannerSprite == null) {
                bannerSprite = new SpriteLayer();
                bannerSprite.setImage(Resources.loadImage(72));
            }

            int hudX = hudLayout[5];
            int hudY = hudLayout[6] + panelShift;
            if (hudBackground != null) {
                hudBackground.draw(Display.graphics, hudLayout[1], hudX, hudY, 0, 0, 0);
                int value = PlayerCharacter.hp;
                int maxValue = PlayerCharacter.baseHp;
                if (hpBarClip == null) {
                    hpBarClip = new int[4];
                    hudBackground.getFrameBounds(hpBarClip, hudLayout[2], 0, 0, 0);
                }

                // Filled width is the frame width scaled by hp/baseHp, e.g. a 100 px frame at 30
                // of 120 hp gives 25 px; the clip then cuts the bar frame to that width.
                int barWidth = (hpBarClip[2] - hpBarClip[0]) * value / maxValue;
                int barHeight = hpBarClip[3] - hpBarClip[1];
                int clipX = hudX + hpBarClip[0];
                int clipY = hudY + hpBarClip[1];
                Display.graphics.setClip(clipX, clipY, barWidth, barHeight);
                hudBackground.draw(Display.graphics, hudLayout[2], hudX, hudY, 0, 0, 0);
                value = PlayerCharacter.mp;
                maxValue = PlayerCharacter.baseMp;
                if (mpBarClip == null) {
                    mpBarClip = new int[4];
                    hudBackground.getFrameBounds(mpBarClip, hudLayout[3], 0, 0, 0);
                }

                barWidth = (mpBarClip[2] - mpBarClip[0]) * value / maxValue;
                barHeight = mpBarClip[3] - mpBarClip[1];
                clipX = hudX + mpBarClip[0];
                clipY = hudY + mpBarClip[1];
                Display.graphics.setClip(clipX, clipY, barWidth, barHeight);
                hudBackground.draw(Display.graphics, hudLayout[3], hudX, hudY, 0, 0, 0);
                int exp = PlayerCharacter.exp;
                // Any change of exp replays the banner until its sequence is done.
                if (lastExp != exp) {
                    expChanged = true;
                    lastExp = exp;
                }

                int expNeeded = PlayerCharacter.nextLevelExp;
                int levelExp = PlayerCharacter.levelStartExp;
                if (expBarClip == null) {
                    expBarClip = new int[4];
                    hudBackground.getFrameBounds(expBarClip, hudLayout[4], 0, 0, 0);
                }

                int expWidth;
                // Progress counts from the level's start, e.g. width 80, start 100, next 300, exp
                // 150 gives 80*50/200 = 20 px. An empty or negative range draws the full bar.
                if (expNeeded - levelExp > 0) {
                    expWidth = (expBarClip[2] - expBarClip[0]) * (exp - levelExp) / (expNeeded - levelExp);
                } else {
                    expWidth = expBarClip[2] - expBarClip[0];
                }

                int expHeight = expBarClip[3] - expBarClip[1];
                clipX = hudX + expBarClip[0];
                clipY = hudY + expBarClip[1];
                Display.graphics.setClip(clipX, clipY, expWidth, expHeight);
                hudBackground.draw(Display.graphics, hudLayout[4], hudX, hudY, 0, 0, 0);
                // The clip is restored so the banner is not cut off by the EXP clip.
                Display.graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                // The banner sits 4 px past the filled end of the EXP bar and below it, and plays
                // until its sequence is done.
                if (bannerSprite != null && expChanged) {
                    bannerSprite.setSequence(0, 1);
                    bannerSprite.setPosition(hudX + expBarClip[0] + expWidth + 4, hudY + expBarClip[1] + 10 + expHeight);
                    bannerSprite.update(GameState.lastTick);
                    bannerSprite.draw();
                    if (bannerSprite.isDone()) {
                        expChanged = false;
                    }
                }
            }

            // Restored again for the case where the panel image was not loaded and no bar was
            // drawn.
            Display.graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
            int level = PlayerCharacter.level;
            // Each digit uses its own frame, e.g. level 12 uses frames 79 and 80. Every step is
            // the width of the first digit's frame plus 1 px.
            int digitX = hudX + 72;
            int digitY = hudY + 21;
            String levelText = String.valueOf(level);
            int length = levelText.length();
            int advance = 0;
            int offset = 0;
            TileImage digits;
            if ((digits = Resources.loadImage(hudLayout[0])) != null && length != 0) {
                for (int index = 0; index < length; ++index) {
                    // digit frames start at 78 in the HUD sheet
                    int frame = 78 + levelText.charAt(index) - 48;
                    digits.draw(Display.graphics, frame, digitX + offset, digitY, 0, 0, 0);
                    if (advance == 0) {
                        advance = digits.getWidth(frame);
                    }

                    offset += advance + 1;
                }
            }
        }

        GameState.player.renderCombo();
        int rowX = rowCenterX;
        // The skill row moves down off the bottom of the screen as the panel opens.
        int rowY = rowBaseY + panelOffset;
        if (hudBackground == null) {
            hudBackground = Resources.loadImage(hudLayout[0]);
        }

        if (hudBackground != null) {
            hudBackground.draw(Display.graphics, 92, rowX, rowY, 0, 0, 0);
        }

        TileImage iconImage;
        if (iconSprite == null && (iconImage = Resources.loadImage(5)) != null) {
            if (iconSprite == null) {
                iconSprite = new SpriteLayer();
            }

            iconSprite.setImage(iconImage);
        }

        // Each slot takes its icon from stats[22] and its cooldown from stats[3]. Slots are 26 px
        // apart, starting 47 px left of centre, and frame 93 plus the slot index is drawn over
        // each.
        skillCount = GameState.player.getLearnedSkillCount();

        for (int slot = 0; slot < skillCount; ++slot) {
            int skillId = PlayerCharacter.skillSlots[slot][0];
            int[] stats = Skill.getSkillStats(skillId);
            currentIconId = stats[22];
            cooldown = stats[3];
            int slotX = rowX - 47 + slot * 26;
            int slotY = rowY - 18;
            if (iconSprite != null) {
                iconSprite.setSequence(currentIconId, -1);
                iconSprite.setPosition(slotX, slotY);
                iconSprite.draw();
            }

            if (hudBackground != null) {
                hudBackground.draw(Display.graphics, slot + 93, slotX, slotY, 0, 0, 0);
            }
            int remaining;
            // The shade height is the remaining share of a 16 px slot, e.g. cooldown 30 and idle
            // time 10 give 20*16/30 = 10 px.
            if ((remaining = cooldown - GameState.player.getIdleTime()) > 0) {
                int shadeHeight = remaining * 16 / cooldown;
                Display.setFillColor(-1358954496);
                Display.fillArea(Display.graphics, slotX, slotY, 16, shadeHeight);
            }
        }

        // Quest lines run down from y = 70, with the newest first in colour 0.
        if (PlayerCharacter.questMessages != null) {
            int lineCount = 0;
            boolean firstDrawn = false;

            for (int index = PlayerCharacter.questMessages.length - 1; index >= 0; --index) {
                if (PlayerCharacter.questMessages[index] != null) {
                    int color = 14;
                    if (!firstDrawn) {
                        firstDrawn = true;
                        color = 0;
                    }

                    TextPainter.drawText(Display.graphics, PlayerCharacter.questMessages[index], color, 5, 70 + lineCount * 20, 20);
                    ++lineCount;
                }
            }
        }

        int barX = 0 - slideOffset;
        int barY = messageY;
        // Limits drawing to the 20 px strip.
        Display.graphics.setClip(0, barY, Display.screenWidth, 20);
        // The timer rises each frame and the bar is filled white only on even values, here 2, 4
        // and 6. At 6 the timer passes 4, so the flash ends after that fill.
        if (messageFlash) {
            ++flashTimer;
            if (flashTimer % 2 == 0) {
                if (flashTimer > 4) {
                    flashTimer = 0;
                    messageFlash = false;
                }

                Display.graphics.setColor(16777215);
                Display.graphics.fillRect(barX, barY, messageWidth, 20);
            }
        } else {
            Effects.drawPanel(barX, barY, messageWidth, 20, 1);
        }

        // A missing or empty first entry is replaced with the default string, so messages is
        // non-null past this point.
        if (messages == null) {
            setMessage(Resources.getString(defaultMessageId));
        }

        if (messages != null && (messages[0] == null || messages[0].length() == 0)) {
            setMessage(Resources.getString(defaultMessageId));
        }

        int textX = 0 + slideOffset;
        int textY = barY + 3;
        // Created once from the first entry and set to loop; after that its text changes only when
        // the current entry differs and is not null.
        if (messageLabel == null) {
            messageLabel = TextPainter.create(messages[0], textX, textY, messageWidth, 20, 3, 2, 20);
            messageLabel.setLooping(true);
        } else if (!messageLabel.getText().equals(messages[messageIndex]) && messages[messageIndex] != null) {
            messageLabel.setText(messages[messageIndex]);
        }

        messageLabel.setPosition(textX, textY);
        messageLabel.update();
        // When the text has scrolled fully off the left edge, the next entry is shown. The index
        // wraps to 0 at the end of the array or at the first null entry.
        if (messageLabel.getX() + messageLabel.getTextWidth() < 0) {
            ++messageIndex;
            messageLabel.setX(messageLabel.getResetX());
            if (messageIndex >= messages.length || messages[messageIndex] == null) {
                messageIndex = 0;
            }
        }

        TextPainter.setFontStyle(15);
        messageLabel.draw();
        int iconY = 3 - panelOffset;
        int markerWidth = 40;
        int markerHeight = 40;
        int mapY = iconY + 16;
        // The mode text changes only while stageId is 0. Otherwise the last value stays.
        if (GameState.stageId == 0) {
            if (GameState.sceneId == 1) {
                modeIconId = 138;
            } else if (GameState.sceneId == 2) {
                modeIconId = 139;
            } else {
                modeIconId = 0;
            }
        }

        if (modeIconId > 0) {
            TextPainter.setFontStyle(0);
            TextPainter.drawText(Display.graphics, Resources.getString(modeIconId), 235, iconY, 24);
        }

        // The minimap is a 40x40 box at x = 195. World pixels are shifted right by 4, so 16 world
        // px make one map px, e.g. 320 px maps to 195 + 20.
        Display.setFillColor(-1358954496);
        Display.fillArea(Display.graphics, 195, mapY, 40, 40);
        Display.graphics.setColor(0);
        Display.graphics.drawRect(194, mapY - 1, 42, 42);
        Display.graphics.setColor(16777215);
        Display.graphics.drawRect(194, mapY - 1, 41, 41);
        int dotY = 0;
        int dotX = 0;
        if (GameState.player != null) {
            dotX = 195 + (Display.toPixel(GameState.player.posX) >> 4);
            dotY = mapY + (Display.toPixel(GameState.player.posY) >> 4);
            markerWidth = 2;
            markerHeight = 2;
            Display.graphics.setColor(65280);
            Display.graphics.fillRect(dotX, dotY, 2, 2);
            Display.graphics.setColor(16777215);
            Display.graphics.drawRect(dotX - 1, dotY - 1, 3, 3);
        }

        // The loop stops at the first null entry. Badge kinds 11, 10 and 9 use frames 44, 45 and
        // 46 of image 41, with a text mark if the image is missing. An NPC with no badge gets a
        // square sized by the player block above, which set it to 2x2.
        MonsterCharacter npc;
        if (Toast.npcs != null) {
            for (int index = 0; index < Toast.npcs.length && (npc = (MonsterCharacter) Toast.npcs[index]) != null; ++index) {
                if (Geometry.contains(Display.toPixel(npc.posX), Display.toPixel(npc.posY))) {
                    dotX = 195 + (Display.toPixel(npc.posX) >> 4);
                    dotY = mapY + (Display.toPixel(npc.posY) >> 4);
                    TileImage markerImage = Resources.loadImage(41);
                    if (npc.badge != null) {
                        int kind;
                        if ((kind = npc.badge.getKind()) == 11) {
                            if (markerImage != null) {
                                markerImage.draw(Display.graphics, 44, dotX, dotY, 0, 0, 0);
                            } else {
                                TextPainter.drawText(Display.graphics, "?", 14, dotX, dotY, 6);
                            }
                        } else if (kind == 10) {
                            if (markerImage != null) {
                                markerImage.draw(Display.graphics, 45, dotX, dotY, 0, 0, 0);
                            } else {
                                TextPainter.drawText(Display.graphics, "?", 1, dotX, dotY, 6);
                            }
                        } else if (kind == 9) {
                            if (markerImage != null) {
                                markerImage.draw(Display.graphics, 46, dotX, dotY, 0, 0, 0);
                            } else {
                                TextPainter.drawText(Display.graphics, "!", 1, dotX, dotY, 6);
                            }
                        }
                    } else {
                        Display.graphics.setColor(15885601);
                        Display.graphics.fillRect(dotX, dotY, markerWidth, markerHeight);
                    }
                }
            }
        }

        // Dead monsters are skipped. Flagged ones get a 4x4 red square with a yellow outline on
        // frames where frameCount % 10 is 6 to 9; others get a 2x2 red square.
        Actor monster;
        if (Toast.monsters != null) {
            for (int index = 0; index < Toast.monsters.length && (monster = Toast.monsters[index]) != null; ++index) {
                if (!Toast.monsters[index].isDead() && Geometry.contains(Display.toPixel(monster.posX), Display.toPixel(monster.posY))) {
                    dotX = 195 + (Display.toPixel(monster.posX) >> 4);
                    dotY = mapY + (Display.toPixel(monster.posY) >> 4);
                    if (((Npc) monster).flagged) {
                        markerWidth = 4;
                        markerHeight = 4;
                        Display.graphics.setColor(16711680);
                        Display.graphics.fillRect(dotX, dotY, markerWidth, markerHeight);
                        if (Display.frameCount % 10 > 5) {
                            Display.graphics.setColor(16776960);
                            Display.graphics.drawRect(dotX - 1, dotY - 1, markerWidth + 1, markerHeight + 1);
                        }
                    } else {
                        markerWidth = 2;
                        markerHeight = 2;
                        Display.graphics.setColor(16711680);
                        Display.graphics.fillRect(dotX, dotY, markerWidth, markerHeight);
                    }
                }
            }
        }

        // Each marker is 4x4, moved left by 2 to centre it, and shown only on frames where
        // frameCount % 16 is 9 to 15.
        Actor player;
        if (Toast.players != null) {
            for (int index = 0; index < Toast.players.length && (player = Toast.players[index]) != null; ++index) {
                if (Geometry.contains(Display.toPixel(player.posX), Display.toPixel(player.posY))) {
                    markerWidth = 4;
                    markerHeight = 4;
                    dotX = 195 + (Display.toPixel(player.posX) >> 4) - (markerWidth >> 1);
                    dotY = mapY + (Display.toPixel(player.posY) >> 4);
                    if (Display.frameCount % 16 > 8) {
                        Display.graphics.setColor(2612207);
                        Display.graphics.fillRect(dotX, dotY, markerWidth, markerHeight);
                    }
                }
            }
        }

    }

    /**
     * Makes a one-slot array if none exists and replaces only slot 0; any later entries are kept.
     */
    static void setMessage(String text) {
        if (messages == null) {
            messages = new String[1];
        }

        messages[0] = text;
    }

    /**
     * The clip arrays, banner sprite and layout stay cached.
     */
    static void reset() {
        hudBackground = null;
        iconSprite = null;
    }
}
