/*
 * Builds and runs the game's menus. loadMenus reads each menu's definition from the resource
 * section "MENU" into a static table of int arrays keyed by menu id. showMenu looks up an array
 * and opens it on the shared GameState.menu instance, which builds MenuItem objects and panel
 * geometry and becomes the action handler. refresh turns the pressed key into a type-0 Action, and
 * onEvent moves the cursor or dispatches the selected item's id as a new action type; the numbered
 * cases further down carry those ids out. goBack reopens the previous menu or closes the screen,
 * and render draws whichever list or overlay mode is current; loadMenus must run before showMenu,
 * because showMenu reads the static table directly.
 */
import java.util.Hashtable;

public class MenuScreen implements EventHandler {
   /**
    * Horizontal offset for the background image, copied from values[3] of the menu definition.
    */
   private int backgroundX = 0;
   private TileImage background;
   private TextPainter pageText;
   /**
    * String id of the menu title, or -1 for none; a title also adds one row to the panel height
    * calculation in openMenu.
    */
   private int titleId = 0;
   /**
    * Row count taken from values[4], or overridden for menu 50. Cursor moves take it as a modulus,
    * so it must be positive while keys are handled.
    */
   private int itemCount = 0;
   /**
    * Taken from values[12]. 0 shows only the cursor's item with two arrow buttons low on screen, 2
    * shows a compact single item, and any other value draws a vertical list inside a panel.
    */
   private int layout = 1;
   private int reserved = 0;
   private int spare = 0;
   /**
    * Set by openMenu and cleared by goBack and refresh; render draws nothing unless this and
    * active are both true.
    */
   private boolean ready = false;
   boolean active = false;
   private MenuItem[] items;
   /**
    * Dialog chosen in menu 16 and kept until confirm menu 48 closes it in case 306 or 307.
    */
   private Dialog subMenu;
   /**
    * Extra value of the item picked in menu 16, copied to HudRenderer.modeIconId when menu 48 is
    * answered.
    */
   private int savedIndex = 0;
   private MenuData menuData;
   private SpriteLayer leftButton;
   private SpriteLayer rightButton;
   /**
    * Menu id mapped to its definition array: index 0 is the id, 1 the title string, 2 the
    * background tile (negative for none), 3 the background x, 4 the item count, item ids start at
    * 5, and 12 is the layout.
    */
   private static Hashtable menus;
   /**
    * -1 means no menu is open; isMenuActive and render's guard depend on this.
    */
   int menuId = -1;
   int cursor = 0;
   /**
    * One level of history, written by setMenuId before each change and read by goBack.
    */
   private int previousMenuId = -1;
   private int messageId = 0;
   private String pageTitle = "";
   /**
    * Confirm mode wraps subIndex modulo this count; with 1, subIndex stays 0 (0 - 1 = -1, reset to
    * 0, 0 % 1 = 0).
    */
   private int subCount = 1;
   private int subIndex = 0;
   /**
    * Help pages shown in page mode, using string ids 301 to 301 + pageCount - 1.
    */
   private int pageCount = 4;
   private int pageIndex = 0;
   /**
    * Holds the chosen quantity from menu 50 only briefly within case 306.
    */
   private int pendingValue = 0;
   /**
    * Panel rectangle computed in openMenu and drawn by render for list menus that have no overlay
    * open.
    */
   private int panelLeft = 0;
   private int panelTop = 0;
   private int panelWidth = 0;
   private int panelHeight = 0;
   /**
    * Shared decorative sprites, created once by loadFrames and drawn only on title menus with
    * layout 0.
    */
   static SpriteLayer frameLarge;
   static SpriteLayer frameMedium;
   static SpriteLayer frameSmall;
   /**
    * Overlay flags set by actions 203, 204 and 202; while any is set, the item list is hidden,
    * cursor keys drive the overlay, and key 19 clears all three.
    */
   private boolean pageMode = false;
   private boolean textMode = false;
   private boolean confirmMode = false;
   private TextPainter infoText;
   private String infoTitle = "";

   /**
    * Saves the current id as previous before switching; reopening the same id makes both fields
    * equal.
    */
   private void setMenuId(int id) {
      this.previousMenuId = this.menuId;
      this.menuId = id;
   }

   /**
    * Both ids are cleared before goBack, so goBack takes its closing branch instead of reopening
    * the previous menu.
    */
   private void reset() {
      this.menuId = -1;
      this.previousMenuId = -1;
      this.background = null;
      this.goBack();
   }

   /**
    * Releases this handler, then reopens previousMenuId through showMenu unless it is -1 or the
    * sound menu 47. Because openMenu records the menu being left as the new previous, history
    * stays one level deep: going back from 44 to 38 makes 44 the new previous.
    */
   private void goBack() {
      Action.release(this);
      this.ready = false;
      this.active = false;
      if (this.previousMenuId != -1 && this.previousMenuId != 47) {
         int previous = this.previousMenuId;
         showMenu(this.previousMenuId);
         // The title menus 0 and 8 enable their second item only when GameState.noSave is false.
         if (previous == 0 || previous == 8) {
            setItemEnabled(1, !GameState.noSave);
         }
      } else {
         this.setMenuId(-1);
         this.previousMenuId = -1;
      }

   }

   /**
    * Runs once; later calls see the table already built and return. Entries are keyed "1" to the
    * section's count, each a comma-separated int list whose first value is the menu id; a repeated
    * id replaces the earlier array, and the section is released after the last entry.
    */
   public static void loadMenus() {
      if(menus == null) {
         menus = new Hashtable();
         ResourceStore store = ResourceStore.getInstance();
         Hashtable table = store.getSection("MENU");
         int count = Integer.parseInt((String)table.get(""));
         int index = 0;

         while(true) {
            if(index >= count) {
               store.release("MENU");
               break;
            }

            int[] values = ResourceStore.parseInts((String)table.get(new StringBuffer().append("").append(index + 1).toString()), 0, ",", 0);
            menus.put(new Integer(values[0]), values);
            ++index;
         }
      }

   }

   /**
    * Applies a definition array to this screen: fields from fixed indices, one MenuItem per row,
    * shared arrow sprites, soft keys and panel geometry. The cursor is reset to 0 here, so callers
    * that want another start row must set cursor after showMenu.
    */
   private void openMenu(int id, int[] values) {
      this.setMenuId(id);
      this.menuData = MenuData.obtain();
      if(values == null) {
         new StringBuffer().append("").append(this.menuId);
      }

      this.menuData.setValues(values);
      int backgroundTile = this.menuData.values[2];
      this.backgroundX = this.menuData.values[3];
      this.itemCount = this.menuData.values[4];
      this.titleId = this.menuData.values[1];
      this.layout = this.menuData.values[12];
      // Menu 50 is a quantity picker. When the panel has a cost and a sell or trade is pending,
      // the row count becomes that slot's amount. A locked panel whose item passes
      // Checker.checkEquipLevel gets exactly two rows.
      if(this.menuId == 50) {
         PlayerData panel;
         if((panel = GameState.world.getPlayerData()).hasCost() && (GameState.player.isPendingDialog() || GameState.player.isPendingTrade())) {
            this.itemCount = GameState.player.getSlotAmount(panel.getIndex());
         }

         if(panel.isLocked()) {
            int itemType = panel.getValues()[0];
            if(Checker.checkEquipLevel(itemType)) {
               this.itemCount = 2;
            }
         }
      }

      // A fresh array is built on every open, so per-item enabled flags set for one menu do not
      // carry over to the next.
      this.items = new MenuItem[this.itemCount];
      // The arrow sprites are created once and reused by every menu; frames 1 and 2 of image 4 are
      // the left and right images.
      if(this.leftButton == null) {
         this.leftButton = new SpriteLayer();
         this.leftButton.setImage(Resources.loadImage(4));
         this.leftButton.setFrame(1);
      }

      if(this.rightButton == null) {
         this.rightButton = new SpriteLayer();
         this.rightButton.setImage(Resources.loadImage(4));
         this.rightButton.setFrame(2);
      }

      for(int i = 0; i < this.itemCount; ++i) {
         // Quantity rows all use item 500. With a pending sell or trade, values run 1..n so each
         // row is an amount to move; otherwise values run 0..n-1.
         if(this.menuId == 50) {
            this.items[i] = MenuItem.create(500);
            if(this.items[i] != null) {
               if(GameState.player.isPendingDialog() || GameState.player.isPendingTrade()) {
                  this.items[i].value = i + 1;
               } else {
                  this.items[i].value = i;
               }
            }
         } else {
            this.items[i] = MenuItem.create(this.menuData.values[i + 5]);
         }
      }

      if(backgroundTile >= 0) {
         this.background = Resources.loadImage(backgroundTile);
      } else {
         this.background = null;
      }

      this.cursor = 0;
      // Title and death menus get no right soft key, which matches back being ignored for them in
      // onEvent.
      if(!this.isTitleMenu() && !this.isDeathMenu()) {
         GameState.setSoftKeys(0, 1, true);
      } else {
         GameState.setSoftKeys(0, -1, true);
      }

      this.ready = true;
      this.active = true;
      if(!this.isTitleMenu()) {
         // Centres the panel from the row count. With screenWidth 240, four items and a title: top
         // = (240 - 5*18)/2 - 20 = 55 and height = 4*18 + 60 = 132. Layout 2 uses a fixed 78-pixel
         // panel, so top = (240 - 78) >> 1 = 81.
         int top = (Display.screenWidth - (this.items.length + (this.titleId == -1?0:1)) * 18) / 2 - 20;
         int height = this.items.length * 18 + 60;
         if(this.layout == 2) {
            top = Display.screenWidth - 78 >> 1;
            height = 78;
         }

         this.panelTop = top;
         this.panelLeft = 50;
         this.panelWidth = 140;
         this.panelHeight = height;
      }

   }

   /**
    * Writes value into every item whose id is 306; the first argument is not read.
    */
   public final void updateValues(int unused, int value) {
      for(int i = 0; i < this.items.length; ++i) {
         if(this.items[i].itemId == 306) {
            this.items[i].value = value;
         }
      }

   }

   /**
    * Does nothing if the id is already open or a popup is showing in a state other than 4.
    * Otherwise it opens the menu on the shared GameState.menu and installs it as the action
    * handler if it is not already.
    */
   public static void showMenu(int id) {
      if(GameState.menu.menuId != id) {
         if(Popup.current == null || Popup.current.hasState(4)) {
            GameState.menu.openMenu(id, (int[])menus.get(new Integer(id)));
            if(Action.current() != GameState.menu) {
               Action.setHandler(GameState.menu);
            }
         }
      }

   }

   /**
    * Out-of-range indices and a menu with no items are ignored, which lets callers such as case 20
    * of onEvent loop over seven rows regardless of the actual count.
    */
   public static void setItemEnabled(int index, boolean enabled) {
      if(GameState.menu.items != null) {
         if(index >= 0) {
            if(index <= GameState.menu.items.length - 1) {
               GameState.menu.items[index].enabled = enabled;
               return;
            }
         }
      }

   }

   /**
    * Runs per frame while active. A pressed key is wrapped as a type-0 action carrying the key
    * code and sent through Action.dispatch, so key handling happens in onEvent rather than here.
    */
   public final void refresh() {
      if(this.active) {
         if(Display.getKey() != -1) {
            Action keyAction;
            (keyAction = Action.create(0, null)).setArgs(new int[]{Display.getKey()}, null);
            Action.dispatch(keyAction);
         }

         if(this.leftButton != null) {
            this.leftButton.update(Display.frameTime);
         }

         if(this.rightButton != null) {
            this.rightButton.update(Display.frameTime);
         }

         // A menu id of -1 while still active means the menu was cleared without goBack, so the
         // handler is released and drawing stops here.
         switch(this.menuId) {
         case -1:
            Action.release(this);
            this.ready = false;
            this.active = false;
            break;
         default:
         }
      }
   }

   /**
    * Each frame sprite is created only once and only if its image loads; a failed load leaves the
    * field null, and render skips null sprites. All three are centred at 120,160 with different
    * starting sequences.
    */
   public static void loadFrames() {
      if(frameLarge == null) {
         TileImage tile;
         if((tile = Resources.loadImage(92)) != null) {
            (frameLarge = new SpriteLayer()).setImage(tile);
            frameLarge.setPosition(120, 160);
            frameLarge.setSequence(0, -1);
         }
      }

      if(frameMedium == null) {
         Resources.preload(86);
         TileImage tile;
         if((tile = Resources.loadImage(86)) != null) {
            (frameMedium = new SpriteLayer()).setImage(tile);
            frameMedium.setPosition(120, 160);
            frameMedium.setSequence(4, -1);
         }
      }

      if(frameSmall == null) {
         Resources.preload(3);
         TileImage tile;
         if((tile = Resources.loadImage(3)) != null) {
            (frameSmall = new SpriteLayer()).setImage(tile);
            frameSmall.setPosition(120, 160);
            frameSmall.setSequence(41, -1);
         }
      }

   }

   /**
    * Drawing order matters: background (over a black fill), then frames or panel, the preloading
    * notice, the items and arrows, and last any full-screen overlay on top.
    */
   public final void render() {
      if(this.ready && this.active && this.isMenuActive()) {
         if(this.background != null) {
            Display.graphics.setColor(0);
            Display.graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
            this.background.draw(Display.graphics, this.backgroundX, 0, 0, 0, 0, 0);
         }

         if(this.isTitleMenu() && this.layout == 0) {
            if(frameLarge != null) {
               frameLarge.update(Display.frameTime);
               frameLarge.draw();
            }

            if(frameMedium != null) {
               frameMedium.update(Display.frameTime);
               frameMedium.draw();
            }

            if(frameSmall != null) {
               frameSmall.update(Display.frameTime);
               frameSmall.draw();
            }
         } else if(!this.isTitleMenu() && !this.pageMode && !this.confirmMode && !this.textMode) {
            Effects.drawPanel(this.panelLeft, this.panelTop, this.panelWidth, this.panelHeight, 0);
         }

         if(GameState.preloading) {
            TextPainter.drawText(Display.graphics, Resources.getString(145), 120, 20, 17);
         }

         if(!this.pageMode && !this.textMode) {
            if(!this.confirmMode) {
               int titleY;
               // Example with screenWidth 240 and four items: titleY = (240 - 5*18)/2 = 75, so the
               // first row is at itemsY = 105 and row i at 105 + 18*i.
               int itemsY = (titleY = (Display.screenWidth - (this.items.length + 1) * 18) / 2) + 30;
               if(this.layout == 2) {
                  titleY = Display.screenWidth - 18 >> 1;
               }

               if(this.layout != 0) {
                  if(this.titleId != -1) {
                     TextPainter.drawText(Display.graphics, Resources.getString(this.titleId), 4, 120, titleY, 20 + (Display.screenHeight >> 1), 30, 0, 3);
                  }
               }

               // Layouts 0 and 2 show only the item under the cursor; the arrow buttons on either
               // side indicate that more entries exist.
               if(this.layout == 0) {
                  this.items[this.cursor].draw(2, 120, 220);
               } else if(this.layout == 2) {
                  this.items[this.cursor].draw(1, 120, 180);
               } else {
                  for(int i = 0; i < this.items.length; ++i) {
                     int state = 0;
                     if(this.cursor == i) {
                        state = 2;
                     }

                     this.items[i].draw(state, 120, itemsY + 18 * i);
                  }
               }

               // In list layout the right arrow sprite serves as the pointer, placed 13 pixels
               // above the row baseline plus 5, at x 70; menus 44 and 16 shift it 20 pixels
               // further left.
               int cursorY = itemsY - 13 + this.cursor * 18;
               int cursorX = 70;
               if(this.layout == 0) {
                  if(this.leftButton != null) {
                     this.leftButton.setPosition(75, 212);
                     this.leftButton.draw();
                  }

                  if(this.rightButton != null) {
                     this.rightButton.setPosition(150, 212);
                     this.rightButton.draw();
                  }
               } else if(this.layout == 2) {
                  if(this.leftButton != null) {
                     this.leftButton.setPosition(95, 172);
                     this.leftButton.draw();
                  }

                  if(this.rightButton != null) {
                     this.rightButton.setPosition(130, 172);
                     this.rightButton.draw();
                  }
               } else {
                  if(this.menuId == 44 || this.menuId == 16) {
                     cursorX -= 20;
                  }

                  if(this.rightButton != null) {
                     this.rightButton.setPosition(cursorX, cursorY + 5);
                     this.rightButton.draw();
                  }
               }
            }
         }

         // Page mode covers the screen and shows help page pageIndex, numbered from 1, as "<n/4>".
         // The TextPainter is created once and only given new text when the page string changes,
         // so its layout is not rebuilt every frame.
         if(this.pageMode) {
            Display.setFillColor(-1358954496);
            Display.fillArea(Display.graphics, 0, 0, Display.screenWidth, Display.screenHeight);
            GameState.setSoftKeys(-1, 1, true);
            TextPainter.drawText(Display.graphics, Resources.getString(8), 4, 120, 10, 3);
            TextPainter.drawText(Display.graphics, "<", 0, 98, 310, 3);
            TextPainter.drawText(Display.graphics, String.valueOf(this.pageIndex + 1), 8, 105, 310, 3);
            TextPainter.drawText(Display.graphics, new StringBuffer().append("/").append(this.pageCount).append(">").toString(), 0, 120, 310, 3);
            this.pageTitle = Resources.getString(this.pageIndex + 301);
            if(this.pageText == null) {
               this.pageText = TextPainter.create(this.pageTitle, 19, 30, 202, 270, 1, 1, 20);
            } else if(!this.pageText.getText().equals(this.pageTitle)) {
               this.pageText.setText(this.pageTitle);
            }

            this.pageText.update();
            TextPainter.setFontStyle(15);
            this.pageText.draw();
         }

         // Text mode shows the single info string 401 in its own reusable TextPainter, using the
         // same create-once, replace-on-change pattern as page mode.
         if(this.textMode) {
            Display.setFillColor(-1358954496);
            Display.fillArea(Display.graphics, 0, 0, Display.screenWidth, Display.screenHeight);
            GameState.setSoftKeys(-1, 1, true);
            TextPainter.drawText(Display.graphics, Resources.getString(9), 4, 120, 10, 3);
            this.infoTitle = Resources.getString(401);
            if(this.infoText == null) {
               this.infoText = TextPainter.create(this.infoTitle, 30, 80, 180, 200, 1, 1, 17);
            } else if(!this.infoText.getText().equals(this.infoTitle)) {
               this.infoText.setText(this.infoTitle);
            }

            this.infoText.update();
            TextPainter.setFontStyle(15);
            this.infoText.draw();
         }

         // The confirm overlay shows the current sound state: string 26 followed by 27 when sound
         // is on and 28 when off, using stateOffset.
         if(this.confirmMode) {
            Display.setFillColor(-1358954496);
            Display.fillArea(Display.graphics, 0, 0, Display.screenWidth, Display.screenHeight);
            GameState.setSoftKeys(0, 1, true);
            TextPainter.drawText(Display.graphics, Resources.getString(7), 4, 120, 10, 3);
            TextPainter.drawText(Display.graphics, Resources.getString(211), 7, 120, 70, 180, 50, 0, 3);
            int stateOffset = GameState.soundEnabled?0:1;
            String label = new StringBuffer().append(Resources.getString(26)).append("").append(Resources.getString(stateOffset + 27)).toString();
            TextPainter.drawText(Display.graphics, label, 0, 120, 160, 3);
         }

      }
   }

   /**
    * Menus 0, 8, 7 and 40 count as title menus: no panel is drawn, back does nothing and the right
    * soft key is hidden.
    */
   private boolean isTitleMenu() {
      return this.menuId == 0 || this.menuId == 8 || this.menuId == 7 || this.menuId == 40;
   }

   private boolean isSoundMenu() {
      return this.menuId == 47;
   }

   public final boolean isMenuActive() {
      return this.menuId != -1;
   }

   private boolean isDeathMenu() {
      return this.menuId == 42;
   }

   /**
    * An action that names its own handler is passed on unchanged. Otherwise type 0 handles keys,
    * and every other type is a menu item id selected earlier; every path that is not delegated
    * returns true.
    */
   public final boolean onEvent(Action action) {
      EventHandler handler;
      if((handler = action.getHandler()) != null) {
         return handler.onEvent(action);
      } else {
         int type = action.getType();
         PlayerData panel = null;
         if(GameState.world != null) {
            panel = GameState.world.getPlayerData();
         }

         switch(type) {
         case 0:
            // Keys 18, 11 and 5 select, and 19 goes back. Keys 14, 2, 12 and 4 step forward and 8,
            // 1, 10 and 3 step back; only 14, 2, 8 and 1 also move subIndex in confirm mode.
            if(!Display.isKeyPressed(18) && !Display.isKeyPressed(11) && !Display.isKeyPressed(5)) {
               if(Display.isKeyPressed(19)) {
                  // An open overlay is closed first and the list soft keys restored, so back from
                  // an overlay never leaves the menu.
                  if(this.pageMode || this.textMode || this.confirmMode) {
                     this.pageMode = false;
                     this.textMode = false;
                     this.confirmMode = false;
                     this.pageIndex = 0;
                     if(!this.isTitleMenu()) {
                        GameState.setSoftKeys(0, 1, true);
                     } else {
                        GameState.setSoftKeys(0, -1, true);
                     }
                     break;
                  }

                  // Title, sound and death menus ignore back; other menus drop any pending trade
                  // before returning to the previous menu.
                  if(!this.isTitleMenu() && !this.isSoundMenu() && !this.isDeathMenu()) {
                     GameState.player.setPendingTrade(false);
                     this.goBack();
                     if(GameState.world.getPlayerData().hasNext()) {
                        GameState.setSoftKeys(0, 1, true);
                     } else {
                        GameState.setSoftKeys(36, 29, true);
                     }
                  }
               } else if(!Display.isKeyPressed(14) && !Display.isKeyPressed(2)) {
                  if(!Display.isKeyPressed(8) && !Display.isKeyPressed(1)) {
                     if(!Display.isKeyPressed(10) && !Display.isKeyPressed(3)) {
                        if(Display.isKeyPressed(12) || Display.isKeyPressed(4)) {
                           if(!this.pageMode && !this.textMode && !this.confirmMode) {
                              ++this.cursor;
                              // Wraps forward: with 3 items, cursor 2 becomes 3 % 3 = 0.
                              this.cursor %= this.itemCount;
                           }

                           if(this.pageMode) {
                              ++this.pageIndex;
                              if(this.pageIndex > this.pageCount - 1) {
                                 this.pageIndex = 0;
                              }
                           }
                        }
                     } else {
                        if(!this.pageMode && !this.textMode && !this.confirmMode) {
                           --this.cursor;
                           // Wraps backward: with 3 items, cursor 0 becomes -1 and is reset to 2.
                           if(this.cursor < 0) {
                              this.cursor = this.itemCount - 1;
                           }

                           this.cursor %= this.itemCount;
                        }

                        if(this.pageMode) {
                           --this.pageIndex;
                           if(this.pageIndex < 0) {
                              this.pageIndex = this.pageCount - 1;
                           }
                        }
                     }
                  } else {
                     if(!this.pageMode && !this.textMode && !this.confirmMode) {
                        --this.cursor;
                        if(this.cursor < 0) {
                           this.cursor = this.itemCount - 1;
                        }

                        this.cursor %= this.itemCount;
                     }

                     if(this.confirmMode) {
                        --this.subIndex;
                        if(this.subIndex < 0) {
                           this.subIndex = this.subCount - 1;
                        }

                        this.subIndex %= this.subCount;
                     }

                     if(this.pageMode) {
                        --this.pageIndex;
                        if(this.pageIndex < 0) {
                           this.pageIndex = this.pageCount - 1;
                        }
                     }
                  }
               } else {
                  if(!this.pageMode && !this.textMode && !this.confirmMode) {
                     ++this.cursor;
                     this.cursor %= this.itemCount;
                  }

                  if(this.confirmMode) {
                     ++this.subIndex;
                     this.subIndex %= this.subCount;
                  }

                  if(this.pageMode) {
                     ++this.pageIndex;
                     if(this.pageIndex > this.pageCount - 1) {
                        this.pageIndex = 0;
                     }
                  }
               }
            } else {
               if(this.pageMode || this.textMode || this.confirmMode) {
                  // the confirm screen toggles the sound setting
                  if(this.confirmMode) {
                     if(!(GameState.soundEnabled = !GameState.soundEnabled)) {
                        Cursor.reset();
                        break;
                     }

                     Cursor.show(0, -1);
                  }
                  break;
               }

               // A disabled row swallows the selection without dispatching anything.
               if(!this.items[this.cursor].enabled) {
                  return true;
               }

               switch(this.menuId) {
               case 0:
               case 1:
               case 2:
               case 3:
               case 4:
               case 5:
               case 6:
               case 7:
               case 8:
               case 9:
               case 30:
               case 31:
               case 32:
               case 33:
               case 35:
               case 36:
               case 37:
               case 38:
               case 40:
               case 41:
               case 42:
               case 43:
               case 44:
               case 46:
               case 47:
               case 48:
               case 50:
                  // For these menus, selecting dispatches an action whose type is the item's id;
                  // the type cases below (200 to 403) act on it.
                  this.messageId = this.items[this.cursor].itemId;
                  new StringBuffer().append("putmsg: ").append(this.messageId);
                  Action.dispatch(Action.create(this.messageId, null));
                  break;
               case 16:
                  // Keeps the chosen dialog and extra value, then asks for confirmation in menu
                  // 48, whose answer in case 306 or 307 closes the dialog and applies savedIndex.
                  this.subMenu = Dialog.get(this.items[this.cursor].value);
                  this.savedIndex = this.items[this.cursor].extra;
                  this.goBack();
                  showMenu(48);
                  break;
               case 20:
                  // Opens level menu 16 and disables rows at index unlocked and above. Example:
                  // level 0 with difficulty 0 and volume 3 disables rows 3 to 6; with difficulty
                  // above 0 all seven stay enabled. Level indexes other than 0 to 2 leave unlocked
                  // at 0, which disables every row.
                  GameState.levelIndex = this.items[this.cursor].value;
                  this.cursor = 0;
                  this.goBack();
                  showMenu(16);
                  int unlocked = 0;
                  switch(GameState.levelIndex) {
                  case 0:
                     if(GameState.difficulty > 0) {
                        unlocked = 7;
                     } else {
                        unlocked = GameState.volume;
                     }
                     break;
                  case 1:
                     if(GameState.difficulty > 1) {
                        unlocked = 7;
                     } else {
                        unlocked = GameState.volume;
                     }
                     break;
                  case 2:
                     unlocked = GameState.volume;
                  }

                  for(int i = 0; i < 7; ++i) {
                     if(i > unlocked - 1) {
                        setItemEnabled(i, false);
                     }
                  }
                  break;
               default:
                  break;
               }

               return true;
            }
            break;
         case 200:
            // While preloading, a toast is shown instead of starting.
            if(GameState.preloading) {
               Toast.post(2, 8221, -1, false);
               break;
            }

            // With saving allowed, this shows menu 7 with its second row selected; cursor is set
            // after showMenu because openMenu resets it.
            if(!GameState.noSave) {
               PlayerCharacter.setNeedLoad(true);
               PlayerCharacter.setNeedInit(true);
               Action.release(this);
               showMenu(7);
               this.cursor = 1;
               break;
            }

            Effects.stopEffects();
            PlayerCharacter.setNeedInit(true);
            GameState.loadPending = true;
            // falls through to start the game
         case 208:
            // Starts play: input and autosave are turned on, the menu is closed by reset, and the
            // game moves to pending state 4 with load phase 3 and next phase 5.
            if(GameState.preloading) {
               Toast.post(2, 8221, -1, false);
            } else {
               GameState.setAllowInput(true);
               PlayerCharacter.setNeedLoad(true);
               SaveManager.setAutoSave(true);
               GameState.resetTarget();
               this.reset();
               GameState.loadPhase = 3;
               GameState.nextPhase = 5;
               GameState.setPendingState(4);
            }
            break;
         case 202:
            // Cases 202 to 204 only raise an overlay flag; render and the type-0 key handling act
            // on it.
            this.confirmMode = true;
            break;
         case 203:
            this.pageMode = true;
            break;
         case 204:
            this.textMode = true;
            break;
         case 205:
            // Unlike 206, this releases the handler without goBack before opening title menu 40
            // with its second row selected.
            Action.release(this);
            showMenu(40);
            this.cursor = 1;
            break;
         case 206:
            this.goBack();
            showMenu(38);
            this.cursor = 1;
            break;
         case 207:
            // Only the death menu 42 applies the penalty; for any menu, dialog 15 is closed and
            // the screen fully closed by reset.
            if(this.menuId == 42) {
               GameState.player.applyDeathPenalty();
            }

            Dialog.get(15).close();
            this.reset();
            GameState.resetTarget();
            break;
         case 209:
            this.goBack();
            // With item 86 the player is sent to menu 43; otherwise payment is tried and a sound
            // plays on success, or a toast appears.
            if(PlayerCharacter.hasItem(86)) {
               showMenu(43);
            } else if(Shop.canPay(4)) {
               GameState.playSound(4);
            } else {
               Toast.show(3, 120, 1000);
            }
            break;
         case 210:
            this.goBack();
            showMenu(44);
            break;
         case 211:
            if(Shop.canPay(3)) {
               GameState.playSound(3);
               // The score limit comes from the selected row's value. This row is read before
               // goBack, which may reopen another menu and replace the item array.
               GameState.scoreLimit = this.items[this.cursor].value;
            }

            this.goBack();
            GameState.setSoftKeys(36, 29, true);
            break;
         case 212:
            this.goBack();
            if(GameState.world.getPlayerData().hasNext()) {
               GameState.setSoftKeys(0, 1, true);
            } else {
               GameState.setSoftKeys(36, 29, true);
            }
            break;
         case 213:
            // Cases 213 to 215 share a pattern: payment is checked first, then inventory item 1,
            // then an item-specific condition, and every outcome ends by closing the menu.
            if(Shop.canPay(5)) {
               if(!Inventory.has(1)) {
                  Toast.show(3, 152, 2000);
               } else if(PlayerCharacter.isMaxLevel()) {
                  PlayerCharacter.showNotice("\u4f60\u5df2\u7ecf\u6ee1\u7ea7\uff01", 1500);
               } else {
                  GameState.playSound(5);
               }
            } else {
               Toast.show(3, 209, 1500);
            }

            this.goBack();
            GameState.setSoftKeys(36, 29, true);
            break;
         case 214:
            if(Shop.canPay(6)) {
               if(!Inventory.has(1)) {
                  Toast.show(3, 152, 2000);
               } else if(Inventory.has(6)) {
                  Toast.show(3, 117, 1000);
               } else {
                  GameState.playSound(6);
               }
            } else {
               Toast.show(3, 209, 1500);
            }

            this.goBack();
            GameState.setSoftKeys(36, 29, true);
            break;
         case 215:
            if(Shop.canPay(7)) {
               if(!Inventory.has(1)) {
                  Toast.show(3, 152, 2000);
               } else if(Inventory.has(7) && PlayerCharacter.hasItem(85)) {
                  Toast.show(3, 117, 1000);
               } else if(PlayerCharacter.canAddItem(85, 1)) {
                  GameState.playSound(7);
               } else {
                  Toast.show(3, 150, 2000);
               }
            } else {
               Toast.show(3, 209, 1500);
            }

            this.goBack();
            GameState.setSoftKeys(36, 29, true);
            break;
         case 300: {
            int slot;
            // Uses the selected panel slot. The panel is refreshed unless the slot held the item
            // PlayerCharacter.isReturnScroll matches.
            boolean returnScroll = PlayerCharacter.isReturnScroll(slot = panel.getIndex());
            GameState.player.useSlot(slot);
            if(!returnScroll) {
               GameState.world.getPlayerData().setOption(GameState.world.getPlayerData().getOption(3));
               GameState.world.getPlayerData().refreshItems();
               GameState.world.getPlayerData().refreshStats();
               GameState.world.getPlayerData().refreshPanel();
            }

            this.goBack();
            break;
         }
         case 301:
            this.goBack();
            // The pending-trade flag must be set before showMenu(50), because openMenu reads it to
            // size the quantity list and to number its rows from 1.
            GameState.player.setPendingTrade(true);
            showMenu(50);
            break;
         case 302: {
            // An item is equipped when the panel is in enabled-only mode, or otherwise when the
            // panel mode is 0, 1 or 2; the panel is refreshed either way.
            int[] values = panel.getValues();
            if(!panel.isEnabledOnly()) {
               switch(panel.getMode()) {
               case 0:
               case 1:
               case 2:
                  GameState.player.equipItem(values[0]);
                  break;
               default:
                  break;
               }
            } else {
               GameState.player.equipItem(values[0]);
            }

            GameState.world.getPlayerData().setOption(GameState.world.getPlayerData().getOption(3));
            GameState.world.getPlayerData().refreshItems();
            GameState.world.getPlayerData().refreshStats();
            this.goBack();
            break;
         }
         case 304: {
            this.goBack();
            int shopId = GameState.player.targetShopId;
            int value;
            // A row value of -1 keeps the player's target shop. Any other value picks that shop
            // and keeps PlayerData locked only for the duration of the request.
            if((value = this.items[this.cursor].value) != -1) {
               shopId = value;
               PlayerData.setLocked(true);
            }

            PlayerData.sendRequest(PlayerData.CMD_SHOP, 5, shopId);
            PlayerData.setLocked(false);
            break;
         }
         case 305:
            this.goBack();
            // The pending-dialog flag makes a later quantity choice in menu 50 sell rather than
            // drop.
            GameState.player.setPendingDialog(true);
            PlayerData.sendRequest(PlayerData.CMD_SELL, 3, 0);
            GameState.world.getPlayerData().closePanel();
            break;
         case 306: {
            // Confirm handler: the action depends on which menu is open, and afterwards soft keys
            // are restored and the menu closed unless a branch already went back.
            int closeAfter = 1;
            switch(this.menuId) {
            case 4:
               try {
                  // A failure while refreshing status is printed and ignored, so the menu still
                  // closes.
                  GameState.refreshStatus();
               } catch (Exception e) {
                  e.printStackTrace();
               }
               break;
            case 7:
               // Menu 7 performs the same start sequence as action 208 and also clears HudRenderer
               // messages.
               Effects.stopEffects();
               PlayerCharacter.setNeedInit(true);
               GameState.setAllowInput(true);
               PlayerCharacter.setNeedLoad(true);
               SaveManager.setAutoSave(true);
               GameState.resetTarget();
               this.reset();
               GameState.loadPhase = 3;
               GameState.nextPhase = 5;
               GameState.setPendingState(4);
               GameState.loadPending = true;
               HudRenderer.messages = null;
               break;
            case 37: {
               int[] values = GameState.world.getPlayerData().getValues();
               if(GameState.world.getPlayerData().isComplete()) {
                  // Crafting passes fixed indices of the panel's values array, and only when the
                  // panel reports complete.
                  GameState.player.craftItem(values[0], values[8], values[9], values[10], values[11], values[12], values[13], values[14], values[15], values[5], values[16]);
                  GameState.world.getPlayerData().refreshItems();
                  GameState.world.getPlayerData().refreshStats();
               }
               break;
            }
            case 38:
               GameState.resetTarget();
               this.reset();
               GameState.loadPhase = 2;
               GameState.nextPhase = 3;
               GameState.setPendingState(4);
               GameState.player.resetData();
               break;
            case 40:
               Display.pendingKey = -1;
               break;
            case 43:
               if(GameState.player.tryUseReviveScroll()) {
                  GameState.player.restoreHpMp(PlayerCharacter.baseHp, PlayerCharacter.baseMp);
               }
               break;
            case 46:
               SaveManager.selectSlot(this.items[this.cursor].value);
               GameState.world.getPlayerData().setSelecting();
               Action.release(GameState.world.getPlayerData());
               break;
            case 47:
               GameState.soundEnabled = true;
               this.goBack();
               GameState.loadPhase = 1;
               GameState.nextPhase = 2;
               GameState.setPendingState(4);
               break;
            case 48:
               GameState.refreshStatus();
               if(this.subMenu != null) {
                  this.subMenu.close();
               }

               this.subMenu = null;
               HudRenderer.modeIconId = this.savedIndex;
               break;
            case 50: {
               // The quantity is copied before goBack, because going back can reopen another menu
               // and replace the items that cursor indexes; closeAfter is cleared since the menu
               // is already closed.
               this.pendingValue = this.items[this.cursor].value;
               this.goBack();
               closeAfter = 0;
               int[] values = GameState.world.getPlayerData().getValues();
               int amount = this.pendingValue;
               this.pendingValue = 0;
               // A positive amount on a locked panel is a purchase, with item type in values[0]
               // and price in values[5]. Otherwise the pending flags choose between selling and
               // dropping.
               if(amount > 0 && GameState.world.getPlayerData().isLocked()) {
                  int itemType = values[0];
                  int price = values[5];
                  if(GameState.player.buyItem(itemType, amount, price)) {
                     if(Checker.isUsable(itemType)) {
                        GameState.world.getPlayerData().setOption(GameState.world.getPlayerData().getOption(5));
                        GameState.world.getPlayerData().refreshItems();
                        GameState.world.getPlayerData().refreshStats();
                        GameState.world.getPlayerData().refreshPanel();
                     }

                     if(GameState.player.targetShopId == 6) {
                        String message = new StringBuffer().append(Resources.getString(105)).append("\n\\6").append(Resources.getString(206)).toString();
                        Effects.clearEffects();
                        Toast.show(3, 105, 1000);
                        Popup.current.show(message, 3);
                        GameState.world.getPlayerData().refreshItems();
                        GameState.world.getPlayerData().refreshStats();
                     } else {
                        // Normally a success toast appears; a set silentSave flag suppresses it
                        // once and is then cleared.
                        if(!GameState.player.silentSave) {
                           Toast.show(3, 105, 1000);
                        }

                        GameState.player.silentSave = false;
                     }
                  }
               } else if(GameState.world.getPlayerData().canSpend()) {
                  if(GameState.player.isPendingDialog()) {
                     GameState.player.sellItem(panel.getIndex(), amount);
                     GameState.world.getPlayerData().setOption(GameState.world.getPlayerData().getOption(3));
                     GameState.world.getPlayerData().refreshItems();
                     GameState.world.getPlayerData().refreshStats();
                  } else if(GameState.player.isPendingTrade()) {
                     GameState.player.setPendingTrade(false);
                     int itemType = panel.getValues()[0];
                     if(GameState.player.isItemValid(itemType)) {
                        // The slot index is doubled for dropItem, so slot 3 is passed as 6.
                        GameState.player.dropItem(panel.getIndex() << 1, amount);
                        GameState.world.getPlayerData().setOption(GameState.world.getPlayerData().getOption(3));
                        GameState.world.getPlayerData().refreshItems();
                        GameState.world.getPlayerData().refreshStats();
                     }
                  }
               }
               break;
            }
            default:
               break;
            }

            // Title and sound menus keep the title soft keys; other menus get list keys when the
            // panel has a next entry, and keys 36 and 29 otherwise.
            if(!this.isTitleMenu() && !this.isSoundMenu()) {
               if(GameState.world != null) {
                  if(GameState.world.getPlayerData().hasNext()) {
                     GameState.setSoftKeys(0, 1, true);
                  } else {
                     GameState.setSoftKeys(36, 29, true);
                  }
               }
            } else {
               GameState.setSoftKeys(0, -1, true);
            }

            if(closeAfter != 0) {
               this.goBack();
            }
            break;
         }
         case 307: {
            int closeAfter = 1;
            // Cancel handler. For revive menu 43, it applies the penalty and closes dialog 15
            // instead of reviving, then clears the menu id.
            if(this.menuId == 43) {
               GameState.player.applyDeathPenalty();
               this.goBack();
               Dialog.get(15).close();
               this.setMenuId(-1);
               GameState.resetTarget();
            } else {
               if(this.menuId == 47) {
                  // Declining sound still advances the game to load phase 1, as case 306 does for
                  // menu 47.
                  GameState.soundEnabled = false;
                  GameState.loadPhase = 1;
                  GameState.nextPhase = 2;
                  GameState.setPendingState(4);
               } else if(this.menuId == 48) {
                  if(this.subMenu != null) {
                     this.subMenu.close();
                  }

                  this.subMenu = null;
                  HudRenderer.modeIconId = this.savedIndex;
               } else if(this.menuId == 38) {
                  // Returning from menu 38 goes to menu 1 when there is no save data and menu 2
                  // otherwise; closeAfter stays 0 so that new menu is not closed again.
                  closeAfter = 0;
                  this.goBack();
                  if(!GameState.hasSaveData()) {
                     showMenu(1);
                  } else {
                     showMenu(2);
                  }
               }

               if(!this.isTitleMenu() && !this.isSoundMenu()) {
                  if(GameState.world.getPlayerData().hasNext()) {
                     GameState.setSoftKeys(0, 1, true);
                  } else {
                     GameState.setSoftKeys(36, 29, true);
                  }
               } else {
                  GameState.setSoftKeys(0, -1, true);
               }

               if(closeAfter != 0) {
                  this.goBack();
               }
            }
            break;
         }
         case 310:
            // Hands input to the player data panel after opening its main view.
            this.goBack();
            PlayerData.open(PlayerData.CMD_MAIN);
            panel.sendCode(12);
            Action.setHandler(panel);
            break;
         case 401:
            this.goBack();
            showMenu(33);
            break;
         case 402:
            this.goBack();
            // Cases 402 and 403 close the menu and send a panel request, then show list soft keys
            // while waiting.
            PlayerData.sendRequest(PlayerData.CMD_QUEST, 10, -1);
            GameState.setSoftKeys(0, 1, true);
            break;
         case 403:
            this.goBack();
            PlayerData.sendRequest(PlayerData.CMD_MAIN, 12, 0);
            GameState.setSoftKeys(0, 1, true);
            break;
         default:
            break;
         }

         return true;
      }
   }
}
