/*
 * Drives the title front end as a byte state machine. start() creates a SaveTask loading screen
 * and enters STATE_LOADING. loadResources() loads the movie, sprite sheets, story text and music,
 * then switches to STATE_MOVIE or STATE_MENU. On each frame, render() first advances the movie or
 * the story scroll and then draws the screen for the current state. onKeyPressed() moves between
 * the same states, and it starts or continues a game through Main.instance. The static petal,
 * volume-bar and openUrl helpers keep their data in static fields, so they can run without a
 * MainMenu instance; openUrl always ends by destroying the MIDlet.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * render() and onKeyPressed() share every instance field, and the state byte decides which of
 * those fields each call reads.
 */
public final class MainMenu {
  // === Movie / animation ===
  private AnimationPlayer movie;

  // === Background ===
  private Image backImage;

  // === State machine ===
  byte state;
  static final byte STATE_LOADING = 0x01; // resource loading
  static final byte STATE_MOVIE = 0x02; // intro movie
  static final byte STATE_MENU = 0x03; // main menu
  static final byte STATE_HELP = 0x04; // help screen
  static final byte STATE_OPTIONS = 0x05; // game settings (volume)
  static final byte STATE_INTRO = 0x07; // intro text scroll
  static final byte STATE_INTRO_DONE = 0x08; // scroll done, requires a key
  static final byte STATE_ABOUT = 0x09; // about-us text page
  static final byte STATE_LOAD_SAVE = 0x0A; // load saved game
  static final byte STATE_PROMO_LIST = 0x0C; // recommended games list
  static final byte STATE_EXIT_PAGE = 0x0D; // exit page with link

  // === Exit page images ===
  private Image cornerImageA; // soft-key image drawn in a bottom corner
  private Image cornerImageB; // soft-key image drawn in the other bottom corner

  // === Exit image ===
  private Image exitImage;

  // === Promo list ===
  private String[] promoTitles = { "下载{ 剑侠奇缘-龙霸天下 }",
      "下载{ 圣斗士星矢 }", "下载{ 傲剑江湖 }", "下载{ 圣斗士紫龙 }", "下载{ 宠物之王 }", };
  /**
   * Filled only when the promo entry is chosen, with one app property per title, so it runs in
   * parallel with promoTitles.
   */
  private String[] promoUrls; // loaded from jad
  /**
   * Static so that the static drawVolumeBar can use it; drawVolumeBar reloads it whenever it is
   * still null.
   */
  static Image sliderArrow; // arrow image used in the volume slider

  // === Loading & menu ===
  private SaveTask loadScreen; // SaveTask for loading-screen painting
  /**
   * Wraps in both directions in onKeyPressed. drawSelectedItem also uses it as a sprite-sheet
   * frame number.
   */
  private byte selectedIndex; // index of highlighted menu entry
  private String[] menuItems; // main-menu entries
  private String helpText; // help page text (from about.txt)
  private String storyText;
  /**
   * Filled by loadResources; when it is null, starting a new game skips the scroll.
   */
  private String[] creditLines; // pre-wrapped lines for the scroll screen
  private String aboutText; // about-us page text
  private byte saveIndex; // selected slot index in load screen
  /**
   * Starts at the screen height and decreases each frame until it reaches scrollLimit.
   */
  private short scrollY; // current vertical scroll offset
  private short scrollX; // x position of the scrolling text
  private byte scrollSpeed; // scroll speed, set by updateScrollSpeed
  /**
   * Negative: minus the total height of all credit lines, so the scroll ends once the last line
   * has moved past the top.
   */
  private short scrollLimit; // scroll position at which the scroll ends
  private Image titleImageFocus; // focused menu-item sprite sheet
  private Image titleImage; // unfocused menu-item sprite sheet
  /**
   * Repositioned every frame beside the highlighted entry and advanced every other frame.
   */
  private AnimationPlayer selectorMovie; // selection cursor animation
  // === Falling petal effect ===
  private static AnimationPlayer[] petals; // petal animation players
  private static byte petalDriftMax = 2; // max random horizontal drift
  private static byte petalFallMax = 3; // max random downward speed
  private static byte[] petalDriftX; // per-petal horizontal offset per frame
  private static byte[] petalFallY; // per-petal fall speed per frame
  /**
   * Built lazily by render for the help or about page. onKeyPressed sets it to null on BACK, so
   * the next page rebuilds it with the right text.
   */
  private Canvas helpPanel;

  // === Volume bar ===
  static short[] volumeLevels; // current displayed bar heights (bars)
  static short[] volumeTargets; // randomised target heights for each bar

  /**
   * The order in which labels are added matters: render uses each entry's position as its frame in
   * the title sprite sheets. Optional entries shift the frames of later labels. For example,
   * without the settings entry, "关于我们" sits at index 3 instead of 4.
   */
  public MainMenu() {

    Vector vector = new Vector();
    vector.addElement("初涉江湖");
    vector.addElement("再续情缘");
    vector.addElement("游戏帮助");
    if (GameConfig.allowMusic) {
      vector.addElement("游戏设置");
    }
    vector.addElement("关于我们");
    vector.addElement("归隐山林");
    // A null or empty addMenu adds no extra entry. The promo entry only appears when addMenu
    // begins with the given prefix.
    if (SmsConfig.addMenu == null || SmsConfig.addMenu.equals("")) {
    } else {
      vector.addElement(SmsConfig.addMenu);
      if (SmsConfig.addMenu.startsWith("QQ游戏中心")) {
        vector.addElement("精品推荐");
      }
    }

    // onKeyPressed matches entries by label, so the array keeps the exact strings from the Vector.
    this.menuItems = new String[vector.size()];
    for (int i = 0; i < this.menuItems.length; i++) {
      this.menuItems[i] = vector.elementAt(i).toString();
    }
  }

  // ================================================================
  // start loading resource
  // ================================================================

  public final void start() {
    // render paints the loading screen while the state is STATE_LOADING; loadResources later moves
    // to the next state and drops loadScreen.
    this.loadScreen = new SaveTask();
    this.state = STATE_LOADING;
    this.loadScreen.startSaving();
  }

  /**
   * Reads about.txt only while one of the two texts is still missing. A non-null SmsConfig.aboutUs
   * replaces the about section from the file.
   */
  private void loadAboutText() {
    if (this.helpText == null || this.aboutText == null) {
      final String content = DrawUtil.readText("/data/about.txt");

      this.helpText = DrawUtil.extractSection(content, "help:", "helpEnd");
      if (SmsConfig.aboutUs != null) {
        this.aboutText = SmsConfig.aboutUs;
      } else {
        this.aboutText = DrawUtil.extractSection(content, "aboutUs:", "aboutUsEnd");
      }
    }
  }

  /**
   * Only acts during STATE_INTRO. Holding key 6 or 8 gives speed 10, otherwise 2; render subtracts
   * 3 * speed per frame, so the scroll moves 30 or 6 pixels.
   */
  private void updateScrollSpeed() {
    if (this.state == STATE_INTRO) {
      if (DrawUtil.isKeyHeld(Game.ScreenSize.keyState, 6) || DrawUtil.isKeyHeld(Game.ScreenSize.keyState, 8)) {
        this.scrollSpeed = 10;
      } else {
        this.scrollSpeed = 2;
      }
    }
  }

  // ================================================================
  // onKeyPressed
  // ================================================================

  protected final void onKeyPressed(final int keyCode) {
    // === Index menu ===

    if (this.state == STATE_MOVIE) {
      // press key to skip; only allowed once the save store exists
      if (keyCode == KeyCodes.SELECT || keyCode == 8) {
        // Skipping is only allowed once the save store exists. render creates that store when the
        // movie plays to its end, so on a first run the movie must finish unless
        // GameConfig.alowDebug is set.
        boolean childExists = false;

        final String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
        for (int stIndex = 0; stores != null && stIndex < stores.length; ++stIndex) {
          if (stores[stIndex].equals(GameData.saveStore)) {
            childExists = true;
            break;
          }
        }
        if (!childExists && !GameConfig.alowDebug) {
          return;
        }

        // jump to the last frame
        if (this.movie != null) {
          // Moves the movie to its last frame and then to animation 1 before the reference is
          // dropped, so the movie will not be drawn again.
          this.movie.setFrameIndex(this.movie.getFrameCountOf(this.movie.getAnimIndex()) - 1);
        }
        if (this.movie != null) {
          this.movie.setAnimIndex(1);
        }
        this.state = STATE_MENU;
        this.movie = null;
      }
    } else if (this.state == STATE_MENU) {
      if (keyCode == KeyCodes.SELECT || keyCode == 8) {
        if (this.menuItems[this.selectedIndex].equals("初涉江湖")) {
          // start a new game, showing the story scroll first
          Main.instance.newGameAllowed = true;
          Main.instance.startTime = System.currentTimeMillis();
          // When Sprite2.isEnabled() is false, neither new game nor continue proceeds; both set
          // Game.gameState to 6 instead.
          if (Sprite2.isEnabled()) {
            if (this.creditLines != null) {
              this.scrollSpeed = 1;
              this.scrollX = 10;
              this.scrollY = Game.ScreenSize.height;
              // Example: 20 credit lines at a font height of 16 give a limit of -320. With scrollY
              // falling from the screen height, the scroll ends when the last line's top offset
              // reaches zero.
              this.scrollLimit = (short) (-this.creditLines.length * DrawUtil.font.getHeight());
              this.state = STATE_INTRO;
            } else {
              // Without credit lines the game starts at once, and the movie and background
              // references are dropped first.
              this.movie = null;
              this.backImage = null;
              if (Main.instance.newGameAllowed) {
                Main.instance.newGame();
              }
            }
            // The petals and scene effects are released whether the scroll was shown or the game
            // started directly.
            clearPetals();
            GameScene.releaseEffects();
          } else {
            Game.gameState = 6;
          }
        } else if (this.menuItems[this.selectedIndex].equals("再续情缘")) {
          if (!Sprite2.isEnabled()) {
            Game.gameState = 6;
            return;
          }
          this.state = STATE_LOAD_SAVE;
          GameData.initCache();
        } else if (this.menuItems[this.selectedIndex].equals("游戏帮助")) {
          this.loadAboutText();
          this.state = STATE_HELP;
        } else if (this.menuItems[this.selectedIndex].equals("游戏设置")) {
          this.state = STATE_OPTIONS;
        } else if (this.menuItems[this.selectedIndex].equals("关于我们")) {
          this.loadAboutText();
          this.state = STATE_ABOUT;
        } else if (this.menuItems[this.selectedIndex].equals("精品推荐")) {
          if (this.promoTitles == null) {} else {
            this.promoUrls = new String[this.promoTitles.length];
            for (byte index = 0; index < this.promoTitles.length; ++index) {
              // Property names run Tj1Url, Tj2Url and so on, one per title. A missing property
              // leaves a null URL, and openUrl skips the request for a null URL.
              this.promoUrls[index] = Main.instance.getAppProperty("Tj" + (index + 1) + "Url");
            }
            MenuScreen.showMenuList(this.promoTitles, false, false);
            this.state = STATE_PROMO_LIST;
          }
        } else if (this.menuItems[this.selectedIndex].equals(SmsConfig.addMenu)) {
          if (SmsConfig.addMenu.startsWith("QQ游戏中心")) {
            final String qqGameUrl = Main.instance.getAppProperty("QQGameUrl");
            openUrl(qqGameUrl);
          } else {
            openUrl(SmsConfig.addMenuLink);
          }
        } else if (this.menuItems[this.selectedIndex].equals("归隐山林")) {
          // Confirmed (ConfirmDialog action 16), the exit page opens; it closes the MIDlet.
          Game.ScreenSize.showMessage("确定要退出游戏吗？", (byte) 1, 16);
        }
      } else if (keyCode == 1) {
        // Key code 1 moves up and wraps from the first entry to the last; key code 6 wraps from
        // the last back to 0.
        if (this.selectedIndex > 0) {
          --this.selectedIndex;
        } else {
          this.selectedIndex = (byte) (this.menuItems.length - 1);
        }
      } else if (keyCode == 6) {
        if (this.selectedIndex < this.menuItems.length - 1) {
          ++this.selectedIndex;
        } else {
          this.selectedIndex = 0;
        }
      }
    } else if (this.state == STATE_LOAD_SAVE) {
      if (keyCode == KeyCodes.BACK) {
        this.state = STATE_MENU;
      } else if (keyCode == 1) {
        if (this.saveIndex > 0) {
          --this.saveIndex;
        } else {
          // The slot range comes from GameData.saveNames, and saveIndex wraps the same way as the
          // menu selection.
          this.saveIndex = (byte) (GameData.saveNames.length - 1);
        }
      } else if (keyCode == 6) {
        if (this.saveIndex < GameData.saveNames.length - 1) {
          ++this.saveIndex;
        } else {
          this.saveIndex = 0;
        }
      } else if (keyCode == 8 || keyCode == KeyCodes.SELECT) {
        // An empty slot only shows a message, and the state stays in STATE_LOAD_SAVE.
        if (GameData.saveData[this.saveIndex] == null) {
          Game.ScreenSize.showMessage("没有存档数据", true);
          return;
        }

        Main.instance.startTime = System.currentTimeMillis();
        this.movie = null;
        this.backImage = null;
        Main.instance.continueFlag = true;
        // The slot and continueFlag are set before continueGame() is called.
        Main.instance.saveSlot = this.saveIndex;
        Main.instance.continueGame();
        clearPetals();
        GameScene.releaseEffects();
      }
    } else if (this.state == STATE_HELP || this.state == STATE_ABOUT) {
      if (keyCode == KeyCodes.BACK) {
        this.state = STATE_MENU;
        this.helpPanel = null;
      } else if (this.helpPanel != null) {
        // Every other key goes to the panel while it exists. render creates the panel, so keys
        // pressed before the first paint are ignored.
        this.helpPanel.handleKey(keyCode);
      }
    } else if (this.state == STATE_OPTIONS) {
      if (keyCode == KeyCodes.BACK) {
        this.state = STATE_MENU;

        // Dropping the bars makes the next visit to settings regrow them from zero height.
        volumeLevels = null;
        volumeTargets = null;
      } else {
        adjustVolume(keyCode);
      }
    } else if (this.state == STATE_INTRO_DONE) {
      // Any key starts the new game after the scroll ends. The state is not changed here.
      this.movie = null;
      this.backImage = null;
      if (Main.instance.newGameAllowed) {
        Main.instance.newGame();
      }
      return;
    } else if (this.state == STATE_PROMO_LIST) {
      // An empty or missing list ignores every key, including BACK.
      if (MenuScreen.helpList == null || MenuScreen.helpList.getItemCount() <= 0) {} else {
        if (keyCode == KeyCodes.SELECT || keyCode == 8) {
          if (this.promoUrls == null || MenuScreen.helpList.selectedIndex >= this.promoUrls.length
              || MenuScreen.helpList.selectedIndex < 0) {} else {
            // The selected list index is bounds-checked against promoUrls before it is used.
            openUrl(this.promoUrls[MenuScreen.helpList.selectedIndex]);
          }
        } else if (keyCode == KeyCodes.BACK) {
          this.state = STATE_MENU;
          MenuScreen.helpList = null;
        } else if (keyCode == 1 || keyCode == 6) {
          MenuScreen.helpList.handleKey(keyCode, true);
        }
      }
    } else if (this.state == STATE_EXIT_PAGE) {
      if (keyCode == KeyCodes.SELECT || keyCode == 8) {
        openUrl(SmsConfig.addMenuLink);
      } else if (keyCode == KeyCodes.BACK) {
        try {
          // BACK on the exit page closes the MIDlet directly; SELECT opens the link, and openUrl
          // also closes it.
          Main.instance.destroyApp(true);
        } catch (final MIDletStateChangeException e) {
          e.printStackTrace();
        }
      }
    }
  }

  // ================================================================
  // render
  // ================================================================

  public final void render(final Graphics g) {
    // Called first so the intro step below uses this frame's speed; the intro drawing branch calls
    // it a second time.
    this.updateScrollSpeed();
    // === Play the intro movie
    if (this.state == STATE_MOVIE) {
      if (this.movie != null) {
        // Advances one frame on every even frameCount, so the movie plays at half the render rate.
        if (this.movie.getFrameIndex() < this.movie.getFrameCountOf(this.movie.getAnimIndex()) - 1) {
          if (Game.ScreenSize.frameCount % 2 == 0) {
            this.movie.nextFrame(true);
          }
        } else {
          // At the end, the movie is parked on frame 0 of its last animation before being dropped.
          this.movie.setAnimIndex(this.movie.getAnimCount() - 1);
          this.movie.setFrameIndex(0);
          try {
            // Opening with create=true makes the save store exist, which lets onKeyPressed allow
            // skipping on later runs. Any RMS error is only printed, and the menu still opens.
            final RecordStore rs = RecordStore.openRecordStore(GameData.saveStore, true);
            rs.closeRecordStore();
          } catch (final RecordStoreFullException e) {
            e.printStackTrace();
          } catch (final RecordStoreNotFoundException e) {
          } catch (final RecordStoreException e) {
            e.printStackTrace();
          }
          // close movie and enter menu
          this.state = STATE_MENU;
          this.movie = null;
        }
      }
    } else if (this.state == STATE_INTRO) {
      // Example: at speed 2, scrollY drops by 6 per frame. On a 320-pixel screen with a limit of
      // -320, the scroll ends after about 107 frames.
      this.scrollY -= 3 * this.scrollSpeed;
      if (this.scrollY <= this.scrollLimit) {
        // complete !
        this.movie = null;
        this.state = STATE_INTRO_DONE;
      }
    }

    final Graphics gfx = g;
    final MainMenu obj = this;
    // draw background
    gfx.setColor(0x000000);
    gfx.fillRect(0, 0, Game.ScreenSize.width, Game.ScreenSize.height);
    // === Loading screen ===
    if (obj.state == STATE_LOADING) {
      if (obj.loadScreen != null) {
        obj.loadScreen.paintSaving(gfx);
      }
    } else if (obj.state == STATE_MOVIE) {
      // === Play the intro movie
      if (obj.backImage != null) {
        gfx.drawImage(obj.backImage, Game.ScreenSize.width >> 1, Game.ScreenSize.height >> 1, 3);
      }
      if (obj.movie != null) {
        // Covers everything outside a centered 240x320 area with black bars. Example: with a width
        // of 320, diffX is 80, and black bars fill x 0–40 and 280–320.
        final int diffX = Game.ScreenSize.width - 240;
        final int diffY = Game.ScreenSize.height - 320;
        obj.movie.paint(gfx);
        if (diffX > 0) {
          gfx.setColor(0x000000);
          gfx.fillRect(0, 0, diffX / 2, Game.ScreenSize.height);
          gfx.fillRect(240 + diffX / 2, 0, diffX / 2, Game.ScreenSize.height);
        }
        if (diffY > 0) {
          gfx.setColor(0x000000);
          gfx.fillRect(0, 0, Game.ScreenSize.width, diffY / 2);
          gfx.fillRect(0, 320 + diffY / 2, Game.ScreenSize.width, diffY / 2);
        }
      }
    } else if (obj.state == STATE_MENU) {
      if (obj.backImage != null) {
        gfx.drawImage(obj.backImage, Game.ScreenSize.width >> 1, Game.ScreenSize.height >> 1, 3);
      }
      final Graphics _gfx = gfx;
      final MainMenu _menu = obj;
      if (_menu.titleImageFocus != null && _menu.titleImage != null) {
        // Each title sheet stacks 9 frames vertically, and one segment height is one row.
        final int _segHeight = _menu.titleImageFocus.getHeight() / 9;
        int _offX = Game.ScreenSize.width - 15;
        // Entries are anchored at the bottom-right and stacked upward. Example: 7 items with
        // 20-pixel segments on a 320-high screen start at y = 320 − 15 − 140 = 165.
        int _offY = Game.ScreenSize.height - 15 - _menu.menuItems.length * _segHeight;
        byte _itemIndex;
        for (_itemIndex = 0; _itemIndex < _menu.menuItems.length; ++_itemIndex) {
          // the "more games" entry uses a fixed frame of the sprite sheet
          byte _frameIndex = _itemIndex;
          // Any label starting with "更多游戏" always uses frame 8, whatever its position.
          if (_menu.menuItems[_itemIndex].startsWith("更多游戏")) {
            _frameIndex = 8;
          }

          // draw item image
          if (_itemIndex == _menu.selectedIndex) {
            // The selector sits to the left of the focused frame, at 7/8 of the focused sheet's
            // width, and is vertically centered on the item's row.
            _menu.selectorMovie.setPosition(_offX - _menu.titleImageFocus.getWidth() / 8 * 7,
                _offY + _segHeight * _itemIndex + _segHeight / 2);
            _menu.selectorMovie.paint(_gfx);
            if (Game.ScreenSize.frameCount % 2 == 0) {
              _menu.selectorMovie.nextFrame(true);
            }
            DrawUtil.drawImageFrame(_gfx, _menu.titleImageFocus, _menu.titleImageFocus.getWidth(),
                _segHeight, _frameIndex, _offX, _offY + _segHeight * _itemIndex, 24, 0);
          } else {
            // Unfocused frames may be shorter than the focused ones, so they are centered inside
            // the focused segment height.
            DrawUtil.drawImageFrame(_gfx, _menu.titleImage, _menu.titleImage.getWidth(),
                _menu.titleImage.getHeight() / 9, _frameIndex, _offX,
                _offY + _segHeight * _itemIndex
                    + (_segHeight - _menu.titleImage.getHeight() / 9) / 2,
                24, 0);
          }
        }
      } else {
        // Without the title sheets the entries are drawn as text, the selected one in yellow.
        for (int i = 0; i < _menu.menuItems.length; ++i) {
          // Lines stack upward from the bottom with 4 pixels of extra spacing; the last entry is
          // one line above the bottom margin.
          DrawUtil.drawText(_gfx, _menu.menuItems[i], Game.ScreenSize.width - 15,
              Game.ScreenSize.height - 15 - (_menu.menuItems.length - i) * (DrawUtil.fontHeight + 4),
              i == _menu.selectedIndex ? 0xFFE951 : 0xFFFFFF, 0x212121, 24);
        }
      }
      // Both overlay effects cover the screen plus a 5-pixel margin on every side.
      GameScene.drawTitleStars(gfx, -5, -5, Game.ScreenSize.width + 10,
          Game.ScreenSize.height + 10, 15, 0, 2);
      GameScene.drawFallingImages(gfx, -5, -5, Game.ScreenSize.width + 10,
          Game.ScreenSize.height + 10, 10, 0, 2);
    } else if (obj.state == STATE_LOAD_SAVE) {
      MenuScreen.drawBackground(gfx, true, null);
      // The header shows the frame or label of the menu entry that opened this screen, because
      // selectedIndex is unchanged.
      obj.drawSelectedItem(gfx);
      GameData.drawSaveList(gfx, obj.saveIndex, 15, 45, Game.ScreenSize.width - 30);
      MenuRenderer.drawKeyHints(gfx, (byte) 3, MenuRenderer.borderWidth,
          Game.ScreenSize.height - MenuRenderer.borderWidth,
          Game.ScreenSize.width - MenuRenderer.borderWidth);
    } else if (obj.state == STATE_HELP || obj.state == STATE_ABOUT) {
      MenuScreen.drawBackground(gfx, true, null);
      obj.drawSelectedItem(gfx);

      final int helpWidth = Game.ScreenSize.width - 30;
      // The panel starts at y 45 and leaves one font height at the bottom for the key hints.
      final int helpHeight = Game.ScreenSize.height - 45 - DrawUtil.fontHeight;

      if (obj.helpPanel == null) {
        obj.helpPanel = new Canvas();
        obj.helpPanel.setPosition(15, 45);
        obj.helpPanel.setSize(helpWidth, helpHeight);

        if (obj.state == STATE_HELP) {
          // The help text and the about text are split on "|" and given different final arguments;
          // the panel is laid out once, when it is created.
          obj.helpPanel.addLine(obj.helpText, "|", 12289);
        } else {
          obj.helpPanel.addLine(obj.aboutText, "|", 255);
        }
        obj.helpPanel.layout();
      }
      obj.helpPanel.paint(gfx);

      MenuRenderer.drawKeyHints(gfx, (byte) 2, MenuRenderer.borderWidth,
          Game.ScreenSize.height - MenuRenderer.borderWidth,
          Game.ScreenSize.width - MenuRenderer.borderWidth);
    } else if (obj.state == STATE_OPTIONS) {
      MenuScreen.drawBackground(gfx, true, null);
      obj.drawSelectedItem(gfx);

      drawVolumeBar(gfx, GameConfig.barPercent);

      MenuRenderer.drawKeyHints(gfx, (byte) 2, MenuRenderer.borderWidth,
          Game.ScreenSize.height - MenuRenderer.borderWidth,
          Game.ScreenSize.width - MenuRenderer.borderWidth);
    } else if (obj.state == STATE_INTRO) {
      obj.updateScrollSpeed();
      gfx.setColor(0xFFFFFF);

      for (int iLine = 0; obj.creditLines != null && iLine < obj.creditLines.length; ++iLine) {
        gfx.drawString(obj.creditLines[iLine], obj.scrollX,
            obj.scrollY + DrawUtil.fontHeight * iLine, 36);
      }
    } else if (obj.state == STATE_INTRO_DONE) {
      DrawUtil.drawText(gfx, "按任意键开始", Game.ScreenSize.width / 2,
          Game.ScreenSize.height - DrawUtil.fontHeight, 0xFFE951, 0x212121, 33);
    } else if (obj.state == STATE_PROMO_LIST) {
      MenuScreen.drawBackground(gfx, true, null);

      MenuRenderer.drawKeyHints(gfx, (byte) 3, MenuRenderer.borderWidth,
          Game.ScreenSize.height - MenuRenderer.borderWidth,
          Game.ScreenSize.width - MenuRenderer.borderWidth);

      if (obj.promoTitles != null) {
        final int descWidth = Game.ScreenSize.width - 20;
        int descHeight = 80;
        // The description box is 150 pixels tall on screens at least 262 high, otherwise 80; the
        // notice text scrolls in the space below it.
        if (Game.ScreenSize.height >= 262) {
          descHeight = 150;
        }

        MenuScreen.drawFramedBox(gfx, 10, 10, descWidth, descHeight, DrawUtil.fontHeight + 2);

        MenuRenderer.drawScrollingText(gfx, "温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！",
            23, descHeight + 10, Game.ScreenSize.width - 46,
            Game.ScreenSize.height - (descHeight + 10) - 5, 8, 1, 0x373737);
      }
    } else if (obj.state == STATE_EXIT_PAGE) {
      // The three exit-page images are loaded on the first paint of this state. Loading stops once
      // cornerImageA exists, even if the other two failed.
      if (obj.cornerImageA == null) {
        obj.cornerImageA = ImageLoader.loadImage("/bin/03.png", 0);
        obj.cornerImageB = ImageLoader.loadImage("/bin/02.png", 0);
        obj.exitImage = ImageLoader.loadImage("/bin/exit.png", 0);
      }
      gfx.setColor(0);
      gfx.fillRect(0, 0, Game.ScreenSize.width, Game.ScreenSize.height);

      if (obj.exitImage != null) {
        gfx.drawImage(obj.exitImage, Game.ScreenSize.width / 2, Game.ScreenSize.height / 2, 3);
      }
      if (obj.cornerImageA != null) {
        // For the listed GameConfig.model values, the two corner images swap sides. Both positions
        // use cornerImageA's size.
        if (GameConfig.model.equals("E2") || GameConfig.model.equals("E398")
            || GameConfig.model.equals("L7") || GameConfig.model.equals("L6")
            || GameConfig.model.equals("K1") || GameConfig.model.equals("V8")
            || GameConfig.model.equals("V600")) {
          gfx.drawImage(obj.cornerImageB, 0,
              Game.ScreenSize.height - obj.cornerImageA.getHeight(), 20);
          gfx.drawImage(obj.cornerImageA,
              Game.ScreenSize.width - obj.cornerImageA.getWidth(),
              Game.ScreenSize.height - obj.cornerImageA.getHeight(), 20);
        } else {
          gfx.drawImage(obj.cornerImageA, 0,
              Game.ScreenSize.height - obj.cornerImageA.getHeight(), 20);
          gfx.drawImage(obj.cornerImageB,
              Game.ScreenSize.width - obj.cornerImageA.getWidth(),
              Game.ScreenSize.height - obj.cornerImageA.getHeight(), 20);
        }
      }
    }
  }

  // ================================================================
  // load resources
  // ================================================================

  public final void loadResources() {
    final MainMenu menu = this;
    // With noCache set, the image cache is cleared both before and after loading.
    if (GameConfig.noCache) {
      ImageLoader.clearCache();
    }
    GameData.startMusic = null;

    // === Load shop contents ===
    ItemShop.loadData();

    // === Load intro movie
    if (GameConfig.useStart) {
      // The movie is created only if useStart is set and no movie exists yet. When no movie exists
      // after loading, the state goes straight to the menu.
      if (menu.movie == null) {
        menu.movie = new AnimationPlayer();
        menu.movie.load("/movie/movie.av", "/movie/pics", 0);
        menu.movie.setPosition(Game.ScreenSize.width / 2, Game.ScreenSize.height / 2);
      }
    }

    // === Main menu images
    menu.titleImageFocus = ImageLoader.loadImage("/movie/titlesl01.png", 0);
    menu.titleImage = ImageLoader.loadImage("/movie/titlesl02.png", 0);
    menu.selectorMovie = new AnimationPlayer();
    menu.selectorMovie.load("/battle/btmenufr01b.av", "/battle/pics/", 0);
    // The progress values 10, 30, 50 and 100 are read by the loading screen that render paints.
    menu.loadScreen.progress = 10;
    menu.backImage = ImageLoader.loadImage("/movie/menuback.jpg", 0);

    // Tries the JPEG background first and falls back to a PNG.
    if (menu.backImage == null) {
      menu.backImage = ImageLoader.loadImage("/movie/menuback.png", 0);
    }

    sliderArrow = ImageLoader.loadImage("/sys/240menuar01.png", 0);

    // === Load intro
    menu.loadScreen.progress = 30;
    String story = DrawUtil.readText("/data/story.txt");
    // The start music name is read from the same story file. When it is null or empty, no music
    // plays, and adjustVolume later passes this same value to playMusic.
    GameData.startMusic = DrawUtil.readString(story, "startMusic");
    menu.storyText = DrawUtil.extractSection(story, "startStory:", "startStoryEnd");
    // Wrapped to the screen width minus 40, which leaves room for scrollX = 10. The raw text is
    // then dropped.
    menu.creditLines = DrawUtil.wrapText(menu.storyText, "\r\n", Game.ScreenSize.width - 40);
    menu.storyText = null;

    // === Play music ===
    menu.loadScreen.progress = 50;
    if (GameData.startMusic != null && !GameData.startMusic.equals("")) {
      Main.instance.playMusic(GameData.startMusic, -1, GameConfig.barPercent);
    }

    menu.loadScreen.progress = 100;

    if (GameConfig.noCache) {
      ImageLoader.clearCache();
    }
    if (this.movie != null) {
      this.state = STATE_MOVIE;
    } else {
      this.state = STATE_MENU;
    }
    // Dropping loadScreen is safe because the loading branch of render checks it for null.
    this.loadScreen = null;
  }

  // ================================================================
  // draw title of the selected entry
  // ================================================================

  private void drawSelectedItem(final Graphics g) {
    // Uses selectedIndex as the frame directly; it draws at the top center anchored by 17, with
    // text as a fallback when the sheet is missing.
    if (this.titleImageFocus != null) {
      DrawUtil.drawImageFrame(g, this.titleImageFocus, this.titleImageFocus.getWidth(),
          this.titleImageFocus.getHeight() / 9, this.selectedIndex,
          Game.ScreenSize.getWidth() / 2, 7, 17, 0);
    } else {
      DrawUtil.drawText(g, this.menuItems[this.selectedIndex],
          Game.ScreenSize.getWidth() / 2, 7, 0xFFFF00, 0x000000, 17);
    }
  }

  // ================================================================
  // draw falling petals
  // ================================================================

  public static void updatePetals(final Graphics g, final int x, final int y, final int w, final int h) {
    // The first call only creates the petals and draws nothing. Later calls paint, move and
    // respawn them. Both w and h must be positive because they are used as divisors.
    if (petals == null) {
      petals = new AnimationPlayer[10];
      petalDriftX = new byte[10];
      petalFallY = new byte[10];
      for (int i = 0; i < petals.length; ++i) {
        petals[i] = new AnimationPlayer();
        petals[i].load("/movie/piaohua.av", 1);
        // Each petal's starting animation comes from a random number taken modulo its animation
        // count.
        byte index = (byte) (Game.random.nextInt() % petals[i].getAnimCount());
        petals[i].setAnimIndex(index);
        // abs(r % w) falls in 0..w−1, so the start x lies in 1..w; y works the same way with h.
        petals[i].x = (short) (w - Math.abs(Game.random.nextInt() % w));
        petals[i].y = (short) (h - Math.abs(Game.random.nextInt() % h));

        // random speed
        petalDriftX[i] = (byte) MenuRenderer.randomInRange(-petalDriftMax, petalDriftMax);
        petalFallY[i] = (byte) MenuRenderer.randomInRange(1, petalFallMax);
      }
    } else {
      for (int i = 0; i < petals.length; ++i) {
        petals[i].paint(g);
        // advance animation
        if (Game.ScreenSize.frameCount % 3 == 0) {
          petals[i].nextFrame(true);
        }
        petals[i].x += petalDriftX[i];
        petals[i].y += petalFallY[i];
        // A petal respawns once it is more than 10 pixels past the left, right or bottom edge.
        // There is no top check because petals only fall.
        if (petals[i].x < -10 || petals[i].x > w + 10 || petals[i].y > h + 10) {
          // restart from top
          petals[i].x = (short) (w - Math.abs(Game.random.nextInt() % w));
          // Respawns in -10..-1, just above the top edge, with new random drift and fall speeds.
          petals[i].y = (short) (Math.abs(Game.random.nextInt() % 10) - 10);
          // random speed
          petalDriftX[i] = (byte) MenuRenderer.randomInRange(-petalDriftMax, petalDriftMax);
          petalFallY[i] = (byte) MenuRenderer.randomInRange(1, petalFallMax);
        }
      }
    }
  }

  /**
   * Dropping all three arrays makes the next updatePetals call rebuild every petal.
   */
  public static void clearPetals() {
    // release petals
    petals = null;
    petalDriftX = null;
    petalFallY = null;
  }

  // ================================================================
  // draw volume bar
  // ================================================================

  public static void drawVolumeBar(final Graphics g, int barPercent) {
    // With music off, both the shown value and the stored setting are forced to 0.
    if (!GameConfig.playMusic) {
      GameConfig.barPercent = 0;
      barPercent = 0;
    }
    g.setColor(0x1C86FF);
    // The blue grid is 20 columns at a 7-pixel pitch and 15 rows at a 4-pixel pitch, so 140 by 60
    // pixels, centered and raised by 10.
    final int startX = (Game.ScreenSize.width - 140) / 2;
    final int startY = (Game.ScreenSize.height - 60) / 2 - 10;
    for (int row = 0; row < 15; ++row) {
      for (int column = 0; column < 20; ++column) {
        g.fillRect(startX + column * 7, startY + row * 4, 5, 2);
      }
    }

    // draw red bars

    // bar count
    final int count = barPercent / 5;
    // check size
    if (volumeLevels != null && volumeTargets != null) {
      if (count >= volumeLevels.length || count >= volumeTargets.length) {
        // new bar used
        int delta = count;
        if (volumeTargets != null) {
          delta -= volumeTargets.length;
        }
        for (int i = 0; i < delta; ++i) {
          volumeLevels = DrawUtil.append(volumeLevels, 0);
          volumeTargets = DrawUtil.append(volumeTargets, Math.abs(Game.random.nextInt()) % 60);
        }
      } else if (count == 0) {
        // clear all bars
        volumeLevels = null;
        volumeTargets = null;
      } else {
        // shrink to the new bar count
        short[] temp = new short[count];
        System.arraycopy(volumeLevels, 0, temp, 0, count - 1);
        volumeLevels = temp;
        temp = new short[count];
        System.arraycopy(volumeTargets, 0, temp, 0, count - 1);
        volumeTargets = temp;
      }
    } else {
      // create bars sized by volume
      final int delta = count;
      for (int i = 0; i < delta; ++i) {
        volumeLevels = DrawUtil.append(volumeLevels, 0);
        volumeTargets = DrawUtil.append(volumeTargets, Math.abs(Game.random.nextInt()) % 60);
      }
    }
    // A bar below its target rises by 4 per frame, and a bar above it falls by 1. On reaching the
    // target it snaps to it and gets a new random target.
    for (int i = 0; volumeLevels != null && volumeTargets != null && i < volumeLevels.length
        && i < volumeTargets.length; ++i) {
      // make bar up
      if (volumeLevels[i] < volumeTargets[i]) {
        volumeLevels[i] += 4;
        if (volumeLevels[i] >= volumeTargets[i]) {
          volumeLevels[i] = volumeTargets[i];
          // random
          volumeTargets[i] = (short) (Math.abs(Game.random.nextInt()) % 60);
        }
      } else {
        // bar down
        --volumeLevels[i];
        if (volumeLevels[i] <= volumeTargets[i]) {
          volumeLevels[i] = volumeTargets[i];
          volumeTargets[i] = (short) (Math.abs(Game.random.nextInt()) % 60);
        }
      }

      // draw bar
      final int bottom = startY + 60 - 2;
      final int barY = bottom - volumeLevels[i];
      g.setColor(0xFF0200);
      g.fillRect(startX + i * 7, barY, 5, volumeLevels[i]);
    }

    // text
    g.setColor(0);
    final String sVolume = "音量：" + barPercent;
    final int textY = startY + 60 + 10;
    g.drawString(sVolume, Game.ScreenSize.width / 2, textY, 17);
    // The text width places the two arrows 10 pixels plus arrowOffset beyond each side of the
    // label.
    final int textWidth = DrawUtil.font.stringWidth(sVolume);
    // arrows
    if (sliderArrow != null) {
      // The arrow image holds two frames side by side: frame 0 is drawn left of the label, frame 1
      // right.
      DrawUtil.drawImageFrame(g, sliderArrow, sliderArrow.getWidth() / 2, sliderArrow.getHeight(),
          0, Game.ScreenSize.width / 2 - textWidth / 2 - 10 - Game.ScreenSize.arrowOffset, textY
              + (DrawUtil.fontHeight - sliderArrow.getHeight()) / 2, 24, 0);
      DrawUtil.drawImageFrame(g, sliderArrow, sliderArrow.getWidth() / 2, sliderArrow.getHeight(),
          1, Game.ScreenSize.width / 2 + textWidth / 2 + 10 + Game.ScreenSize.arrowOffset, textY
              + (DrawUtil.fontHeight - sliderArrow.getHeight()) / 2, 20, 0);
    } else {
      // Reloading here lets the arrows appear on a later frame if the load in loadResources
      // failed.
      sliderArrow = ImageLoader.loadImage("/sys/240menuar01.png", 0);
    }
  }

  public static void adjustVolume(final int keyIndex) {
    // Key code 2 lowers the volume by 10, with a floor of 0. Reaching 0 turns music off and stops
    // it, and drawVolumeBar then keeps the value at 0.
    if (keyIndex == 2) {
      GameConfig.barPercent -= 10;
      if (GameConfig.barPercent < 0) {
        GameConfig.barPercent = 0;
      }
      if (GameConfig.barPercent == 0) {
        GameConfig.playMusic = false;
        Main.instance.stopMusic();
      } else {
        if (Main.music != null) {
          Main.music.setVolume(GameConfig.barPercent);
        }
      }
    } else if (keyIndex == 5) {
      // Key code 5 raises the volume by 10, capped at 100. When music was off, it is turned back
      // on and restarted with the start music at the new volume.
      GameConfig.barPercent += 10;
      if (GameConfig.barPercent > 100) {
        GameConfig.barPercent = 100;
      }
      if (GameConfig.barPercent > 0) {
        if (!GameConfig.playMusic) {
          GameConfig.playMusic = true;
          Main.instance.playMusic(GameData.startMusic, -1, GameConfig.barPercent);
        } else {
          // refresh volume
          if (Main.music != null) {
            Main.music.setVolume(GameConfig.barPercent);
          }
        }
      }
    }
  }

  /**
   * Stops the thread and detaches the menu before requesting the link, then always destroys the
   * app. Errors from either step are only printed.
   */
  private static void openUrl(final String szlink) {
    Main.instance.stopThread();
    Main.instance.canvas.mainMenu = null;
    try {
      String link = szlink;
      if (link != null) {
        Main.instance.platformRequest(link);
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
    try {
      Main.instance.destroyApp(true);
    } catch (final MIDletStateChangeException e) {
      e.printStackTrace();
    }
  }
}
