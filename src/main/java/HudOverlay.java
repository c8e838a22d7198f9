/**
 * Draws the in-game HUD (heads-up display): two icon lists
 * and the slot panel near the bottom of the screen.
 */
public final class HudOverlay
{
    // HUD image IDs loaded from the HUD config
    private static int[] hudIds = null;

    private static int zeroCount = 0;

    static boolean loaded = false;

    // The slot panel is only drawn while this is positive
    private static int hudCountdown = 60;

    private static Sprite hudIcon = null;
    private static HudPainter hudPainter = null;

    // Slot position — centered near the bottom of the screen
    private static int hudX;

    private static int hudY;

    // Y-position for the first icon; subsequent icons stack upward
    private static int listBottomY;

    private static int selectedId = 0;
    private static int selectedMax = 0;
    private static int slotCount = 0;

    // Message text set by setMessage
    static String[] messages;

    static
    {
        // Half the screen width, e.g. a width of 240 gives 120.
        hudX = Display.screenWidth >> 1;
        hudY = Display.screenHeight;
        // 60 pixels for the slot panel plus a 5 pixel margin.
        listBottomY = Display.screenHeight - 60 - 5;
    }

    static void loadHud()
    {
        // Loads only once; later calls keep the first result.
        if (hudIds != null) return;

        ConfigReader db = ConfigReader.getInstance();
        String raw = db.getValue("HUD", "HEAD");
        hudIds = ConfigReader.parseInts(raw, 0, ",", 0);
        db.close("HUD");
    }

    /**
     * Draws the HUD overlay: the upward icon list, the slot panel
     * with its shortfall bars, and the downward icon list.
     */
    static void draw()
    {
        if (GameState.inventory == null) return;

        // Icon list stacked upward from listBottomY
        if (Slots.slotIcons != null)
        {
            int slotIndex = 0;
            boolean active = false;

            // The last non-null icon is drawn with frame 0 and the rest with frame 14.
            for (int i = Slots.slotIcons.length - 1; i >= 0; i--)
            {
                if (Slots.slotIcons[i] == null) continue;

                int frame = 14;
                if (!active) { active = true; frame = 0; }

                // Each drawn icon sits 20 pixels above the previous one, e.g. the third at
                // listBottomY - 40.
                ImageDrawer.draw(Display.graphics, Slots.slotIcons[i],
                        frame, 5, listBottomY - slotIndex * 20, 20);
                slotIndex++;
            }
        }

        // The slot panel is skipped once the countdown is not positive
        if (hudCountdown <= 0) return;

        int accentColor = Display.accent;
        if (hudPainter != null) hudPainter.setLevel(accentColor);

        int centerX = hudX;
        int bottomY = hudY;

        // HUD background strip
        if (hudIcon == null) hudIcon = ResourceLoader.load(hudIds[0]);
        if (hudIcon != null)
        {
            Sprite bar = hudIcon;
            bar.draw(Display.graphics, 92, centerX, bottomY, 0, 0, 0);
        }

        if (hudPainter == null)
        {
            // Try to load a secondary image when the HUD painter is empty
            Sprite alt = ResourceLoader.load(5);
            if (alt != null)
            {
                if (hudPainter == null) hudPainter = new HudPainter();
                hudPainter.setImage(alt);
            }
        }

        // Slots.slotTable must have at least this many rows.
        slotCount = GameState.inventory.getSize();

        for (int i = 0; i < slotCount; i++)
        {
            int[] item = ItemData.getItemStats(Slots.slotTable[i][0]);
            selectedId   = item[22];
            selectedMax = item[3];

            // Slots are 26 pixels apart from centerX - 47, so slot 1 starts at centerX - 21.
            int slotX = centerX - 47 + i * 26;
            int slotY = bottomY - 18;
            int col   = selectedId;

            if (hudPainter != null)
            {
                hudPainter.setFrame(col, -1, true);
                hudPainter.setPosition(slotX, slotY);
                hudPainter.flush();
            }

            Sprite icon = hudIcon;

            // Slot frames start at 93, after background frame 92.
            if (icon != null) icon.draw(Display.graphics, i + 93, slotX, slotY, 0, 0, 0);

            // Dark bar over the icon, proportional to the shortfall
            int ammoShortage = selectedMax - GameState.inventory.getCount();
            if (ammoShortage > 0)
            {
                // The bar grows with the shortfall, e.g. max 10 and count 5 give 5 * 16 / 10 = 8
                // pixels.
                int barHeight = ammoShortage * 16 / (selectedMax);
                Display.graphics.setColor(0);
                Display.graphics.fillRect(slotX, slotY, 16, barHeight);
            }
        }

        // Second icon list, stacked downward from y = 70
        if (Slots.extraIcons != null)
        {
            int slotIndex = 0;
            boolean active = false;

            for (int i = Slots.extraIcons.length - 1; i >= 0; i--)
            {
                if (Slots.extraIcons[i] == null) continue;

                int frame = 14;
                if (!active) { active = true; frame = 0; }

                // Each drawn icon sits 20 pixels below the previous one, starting at y = 70.
                ImageDrawer.draw(Display.graphics, Slots.extraIcons[i],
                        frame, 5, 70 + slotIndex * 20, 20);
                slotIndex++;
            }
        }
    }

    static void setMessage(String text)
    {
        // A single entry, so each call replaces the previous message.
        if (messages == null) messages = new String[1];
        messages[0] = text;
    }

    static void reset()
    {
        // Clearing these makes the next draw() load the sprite and painter again.
        hudIcon = null;
        hudPainter = null;
    }
}
