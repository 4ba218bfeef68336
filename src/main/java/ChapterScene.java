/*
 * Shows a chapter intermission screen. loadChapter reads one chapter block from a text file into
 * the fields, paint draws that state every frame, and onKey decides when to leave. Layers are
 * drawn in order: a background color, a still or horizontally scrolling image, an animation, and a
 * text layer that scrolls lines upward, shows only a skip label, or shows nothing, then overlay
 * effects on top. Leaving goes through goNextScene, which enters the next scene and then releases
 * shared effects, petals and cached images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChapterScene {
   private int bgColor;
   private String title;
   private byte[] titleImage;
   private Image contentImage;
   private byte moveType;
   private AnimationPlayer animation;
   private short[] avPos;
   private byte otherMoveType;
   private short[] contentRect;
   private short scrollEnd;
   private int contentColor;
   private byte scrollSpeed = 1;
   private byte scrollStep;
   private String[] contentLines;
   private byte contentShowType;
   private int textColor = 10279673;
   private int textBorderColor = 1720147;
   /**
    * Read from the "nextScene" key; element 0 selects how goNextScene leaves, and the later
    * elements are passed as scene arguments.
    */
   private short[] nextScene;
   private LineParticles transition;
   private boolean titleShown = false;
   /**
    * Decreases without bound; paint reduces it modulo the screen width before use.
    */
   private int scrollOffset;
   private long lastFlashTime;
   private long now;

   /**
    * Returns false when the file has no block between "chapterN:" and "chapterNEnd", for example
    * "chapter3:" and "chapter3End" when chapter is 3, leaving all fields untouched. Music is
    * stopped and effects are released first, so the old scene's audio and effects are gone even on
    * failure.
    */
   public final boolean loadChapter(String path, int chapter) {
      Main.instance.stopMusic();
      GameScene.releaseEffects();
      if (GameConfig.noCache) {
         ImageLoader.clearCache(0);
      }

      String text = DrawUtil.readText(path);
      String section;
      if ((section = DrawUtil.extractSection(text, "chapter" + chapter + ":", "chapter" + chapter + "End")) != null) {
         String music = DrawUtil.readString(section, "music");
         this.bgColor = DrawUtil.parseColor(DrawUtil.readString(section, "bgColor"));
         this.title = DrawUtil.readString(section, "title");
         // Only titles ending in ".png" or ".gf" load image bytes; any other title stays plain
         // text in the title field.
         if (this.title != null && (this.title.endsWith(".png") || this.title.endsWith(".gf"))) {
            this.titleImage = ImageLoader.loadBytes(this.title, 1);
         }

         DrawUtil.getInt(section, "titleY");
         DrawUtil.readString(section, "subtitle");
         DrawUtil.getInt(section, "subtitleY");
         DrawUtil.getCoord(section, "titleCor");
         DrawUtil.getCoord(section, "subtitleCor");
         String contentImg = DrawUtil.readString(section, "contentImg");
         DrawUtil.readShortArray(section, "contentImgPos");
         this.moveType = DrawUtil.readByte(section, "move");
         this.otherMoveType = DrawUtil.readByte(section, "otherMoveType");
         if (contentImg != null && !contentImg.equals("")) {
            if (contentImg.endsWith(".map")) {
               this.contentImage = DrawUtil.loadMapImage(contentImg);
            } else {
               this.contentImage = ImageLoader.loadImage(contentImg, 0);
            }
         }

         String avFile = DrawUtil.readString(section, "av");
         this.avPos = DrawUtil.readShortArray(section, "avPos");
         // The animation is placed at avPos[0] and avPos[1], so an ".av" entry needs an "avPos"
         // entry with at least two values.
         if (avFile != null && !avFile.equals("") && avFile.endsWith(".av")) {
            this.animation = new AnimationPlayer();
            this.animation.load(avFile, "pics", 0);
            this.animation.setPosition(this.avPos[0], this.avPos[1]);
            this.animation.setAnimIndex(3);
         }

         String content = DrawUtil.extractSection(section, "content:", "contentEnd");
         short[] contentPos = DrawUtil.readShortArray(section, "contentPos");
         this.nextScene = DrawUtil.readShortArray(section, "nextScene");
         this.contentShowType = DrawUtil.readByte(section, "contentShowType");
         this.contentColor = DrawUtil.parseColor(DrawUtil.readString(section, "contentColor"));
         // Type 2 skips the text layout entirely, which leaves contentRect and contentLines null,
         // so paint and onKey draw and accept no scrolling text.
         if (this.contentShowType != 2) {
            if (contentPos != null) {
               if (contentPos.length > 2) {
                  this.contentRect = contentPos;
               } else {
                  // With only x and y given, the box is centered horizontally and extends down to
                  // one font height above the bottom; on a 240x320 screen with fontHeight 16, {10,
                  // 20} becomes {10, 20, 220, 284}.
                  this.contentRect = new short[]{contentPos[0], contentPos[1], (short)(Game.ScreenSize.width - (contentPos[0] << 1)), (short)(Game.ScreenSize.height - DrawUtil.fontHeight - contentPos[1])};
               }
            } else {
               this.contentRect = new short[]{10, 10, (short)(Game.ScreenSize.width - 20), (short)(Game.ScreenSize.height - DrawUtil.fontHeight - 10)};
            }

            // Starting the scroll position at the box's bottom edge makes the first line enter
            // from below; in the example above it starts at 304.
            this.scrollEnd = (short)(this.contentRect[1] + this.contentRect[3]);
            // Lines are wrapped to the box width so that each one fits between the clip edges set
            // in paint.
            this.contentLines = DrawUtil.wrapText(content, "\r\n", this.contentRect[2]);
         }

         if (this.otherMoveType == 3) {
            this.transition = new LineParticles();
            // The particle count scales with screen width: 50 at 240 pixels, and 50*176/240 = 36
            // after integer division at 176 pixels.
            int count = 50 * Game.ScreenSize.width / 240;
            this.transition.reset(0, 0, Game.ScreenSize.width, Game.ScreenSize.height, count);
         }

         Main.instance.playMusic(music, -1, GameConfig.barPercent);
         return true;
      } else {
         if (GameConfig.noCache) {
            ImageLoader.clearCache(0);
         }

         return false;
      }
   }

   public final void paint(Graphics graphics) {
      graphics.setColor(this.bgColor);
      graphics.fillRect(0, 0, Game.ScreenSize.width, Game.ScreenSize.height);
      if (this.contentImage != null) {
         if (this.moveType == 1) {
            if (Game.ScreenSize.frameCount % 2 == 0) {
               this.scrollOffset -= 2;
            }

            // Java's remainder keeps the sign of the dividend, so offset runs from -(width-1) to
            // 0; for width 240 and scrollOffset -250, offset is -10 and the width argument is 250.
            int offset = this.scrollOffset % Game.ScreenSize.width;
            GameState.drawScrollingImage(graphics, offset, 0, Game.ScreenSize.width - offset, this.contentImage, 0);
         } else {
            graphics.drawImage(this.contentImage, 0, 0, 20);
         }
      }

      if (this.otherMoveType == 3) {
         // short white flashes in a 3.5 second cycle
         this.now = System.currentTimeMillis();
         // The full-screen white fill is drawn over the background during 3000–3100, 3200–3300 and
         // 3400–3500 ms after lastFlashTime; at 3500 ms or later the timer restarts. It begins at
         // 0, so the first call restarts it at once.
         if (this.now - this.lastFlashTime > 3000L && this.now - this.lastFlashTime < 3100L) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, Game.ScreenSize.width, Game.ScreenSize.height);
         } else if (this.now - this.lastFlashTime >= 3200L && this.now - this.lastFlashTime < 3300L) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, Game.ScreenSize.width, Game.ScreenSize.height);
         } else if (this.now - this.lastFlashTime >= 3400L && this.now - this.lastFlashTime < 3500L) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, Game.ScreenSize.width, Game.ScreenSize.height);
         } else if (this.now - this.lastFlashTime >= 3500L) {
            this.lastFlashTime = this.now;
         }
      }

      if (this.animation != null) {
         this.animation.paint(graphics);
         // The animation advances only on even frames, so it runs at half the paint rate.
         if (Game.ScreenSize.frameCount % 2 == 0) {
            this.animation.nextFrame(true);
         }
      }

      // The text layer is drawn unless a title image was loaded and titleShown is set.
      if (this.titleImage != null && !this.titleShown || this.titleImage == null) {
         if (this.contentShowType != 2) {
            if (this.contentShowType == 1) {
               if (this.contentLines != null && this.contentRect != null) {
                  // holding either scroll key speeds up the text
                  if (!DrawUtil.isKeyHeld(Game.ScreenSize.keyState, 6) && !DrawUtil.isKeyHeld(Game.ScreenSize.keyState, 8)) {
                     this.scrollStep = 0;
                  } else {
                     this.scrollStep = 5;
                  }

                  // The clip is widened by 5 pixels on each side so text borders at the box edges
                  // are not cut off.
                  graphics.setClip(this.contentRect[0] - 5, this.contentRect[1], this.contentRect[2] + 10, this.contentRect[3]);
                  short lineY = 0;
                  graphics.setColor(this.contentColor);

                  for(int i = 0; this.contentLines != null && i < this.contentLines.length; ++i) {
                     // lineY equals (fontHeight + 2) * i, so this tests whether line i lies within
                     // one line height of the box's top or bottom; lines outside are skipped but
                     // still counted.
                     if (lineY + this.scrollEnd > this.contentRect[1] - (DrawUtil.fontHeight + 2) && lineY + this.scrollEnd < this.contentRect[1] + this.contentRect[3] + (DrawUtil.fontHeight + 2)) {
                        if (GameConfig.useEnemyFlash) {
                           DrawUtil.drawText(graphics, this.contentLines[i], this.contentRect[0], this.scrollEnd + (DrawUtil.fontHeight + 2) * i, this.textColor, this.textBorderColor, 20);
                        } else {
                           graphics.setColor(this.textColor);
                           graphics.drawString(this.contentLines[i], this.contentRect[0], this.scrollEnd + (DrawUtil.fontHeight + 2) * i, 20);
                        }
                     }

                     lineY += DrawUtil.fontHeight + 2;
                  }

                  graphics.setClip(0, 0, Game.ScreenSize.width, Game.ScreenSize.height);
                  if (Game.ScreenSize.frameCount % 2 == 0) {
                     // On even frames the text rises by scrollSpeed + scrollStep, which is 1 pixel
                     // normally or 6 while a scroll key is held.
                     this.scrollEnd = (short)(this.scrollEnd - (this.scrollSpeed + this.scrollStep));
                  }

                  // The scroll is finished once the last line has passed the box top; with 10
                  // lines and fontHeight 16, that means scrollEnd is below top - 180. Only then
                  // does the continue prompt replace the skip label.
                  if (this.scrollEnd < this.contentRect[1] - this.contentLines.length * (DrawUtil.fontHeight + 2)) {
                     DrawUtil.drawText(graphics, "\u6309\u786e\u5b9a\u952e\u7ee7\u7eed", Game.ScreenSize.getWidth() / 2, Game.ScreenSize.getHeight() - 2, 16731392, 16777215, 33);
                  } else if (!GameConfig.model.equals("E2") && !GameConfig.model.equals("E398") && !GameConfig.model.equals("L7") && !GameConfig.model.equals("L6") && !GameConfig.model.equals("K1") && !GameConfig.model.equals("V8") && !GameConfig.model.equals("V600")) {
                     DrawUtil.drawText(graphics, "\u8df3\u8fc7", Game.ScreenSize.getWidth() - 2, Game.ScreenSize.getHeight() - 2, 16731392, 16777215, 40);
                     if (GameConfig.useTouchScreen) {
                        // The touch rectangle matches the label's drawn width and one font height
                        // at the bottom-right corner.
                        MenuRenderer.softKeyBackRect = new int[]{Game.ScreenSize.width - DrawUtil.font.stringWidth("\u8df3\u8fc7") - 2, Game.ScreenSize.height - DrawUtil.fontHeight, DrawUtil.font.stringWidth("\u8df3\u8fc7") + 2, DrawUtil.fontHeight};
                     }
                  } else {
                     DrawUtil.drawText(graphics, "\u8df3\u8fc7", 2, Game.ScreenSize.getHeight() - 2, 16731392, 16777215, 36);
                  }
               }
            } else if (!GameConfig.model.equals("E2") && !GameConfig.model.equals("E398") && !GameConfig.model.equals("L7") && !GameConfig.model.equals("L6") && !GameConfig.model.equals("K1") && !GameConfig.model.equals("V8") && !GameConfig.model.equals("V600")) {
               DrawUtil.drawText(graphics, "\u8df3\u8fc7", Game.ScreenSize.getWidth() - 2, Game.ScreenSize.getHeight() - 2, 16731392, 16777215, 40);
               if (GameConfig.useTouchScreen) {
                  MenuRenderer.softKeyBackRect = new int[]{Game.ScreenSize.width - DrawUtil.font.stringWidth("\u8df3\u8fc7") - 2, Game.ScreenSize.height - DrawUtil.fontHeight, DrawUtil.font.stringWidth("\u8df3\u8fc7") + 2, DrawUtil.fontHeight};
               }
            } else {
               DrawUtil.drawText(graphics, "\u8df3\u8fc7", 2, Game.ScreenSize.getHeight() - 2, 16731392, 16777215, 36);
            }
         }
      }

      if (this.otherMoveType == 1) {
         GameScene.drawFallingImages(graphics, -5, -5, Game.ScreenSize.width + 10, Game.ScreenSize.height + 10, 40, 1, 2);
      } else if (this.otherMoveType == 2) {
         MainMenu.updatePetals(graphics, 0, 0, Game.ScreenSize.width, Game.ScreenSize.height);
      }

      if (this.transition != null && this.otherMoveType == 3) {
         this.transition.paint(graphics);
      }

   }

   /**
    * Text type 1 leaves on key 8 only after the scroll has finished, and on BACK at any time;
    * every other type leaves only on BACK.
    */
   public final void onKey(int key) {
      if (this.contentShowType == 2) {
         if (key != 8 && key == KeyCodes.BACK) {
            this.goNextScene();
         }
      } else if (this.contentShowType == 1) {
         if (this.contentLines != null && this.contentRect != null) {
            if (key == 8) {
               if (this.scrollEnd < this.contentRect[1] - this.contentLines.length * DrawUtil.fontHeight) {
                  this.goNextScene();
               }
            } else if (key == KeyCodes.BACK) {
               this.goNextScene();
            }
         }
      } else if (key == KeyCodes.BACK) {
         this.goNextScene();
      }

   }

   /**
    * When nextScene[0] is 1 the scene events run and this screen is detached; when it is 2,
    * nextScene[1] is entered as a scene id; any other value only releases resources. With no
    * nextScene the events still run, so the scene script restarts.
    */
   private void goNextScene() {
      if (this.nextScene != null) {
         if (this.nextScene[0] == 1) {
            this.runSceneEvents();
            Game.ScreenSize.scene.chapterScreen = null;
         } else if (this.nextScene[0] == 2) {
            Game.ScreenSize.scene.enterScene((byte)this.nextScene[1]);
         }
      } else {
         this.runSceneEvents();
      }

      // Cleanup runs on every path, so falling and petal effects and cached images do not carry
      // over into the next scene.
      GameScene.releaseEffects();
      MainMenu.clearPetals();
      if (GameConfig.noCache) {
         ImageLoader.clearCache(0);
      }

   }

   private void runSceneEvents() {
      // needReload is set before enterScene so the target scene loads fresh, using nextScene[1]
      // and nextScene[2] as its two arguments.
      if (this.nextScene != null && this.nextScene.length >= 3) {
         Game.ScreenSize.scene.needReload = true;
         Game.ScreenSize.scene.enterScene(this.nextScene[1], (byte)this.nextScene[2]);
      }

      if (Game.ScreenSize.scene.scriptRunner != null) {
         // The scene script restarts from position 0 whether or not a scene was entered.
         Game.ScreenSize.scene.scriptRunner.jump(0);
      }

   }
}
