/*
 * Lays out, scrolls and paints a grid of menu cells on a MIDP Graphics, and moves a selection
 * cursor through it. Callers set the cell size, then the bounds (which derive the column and row
 * counts), fill the list through the add methods, feed direction keys to handleKey and call paint
 * once per frame. paint keeps the selected row in view, places each visible cell and hands it to
 * drawItem, which picks one rendering style from the mode flags and, for the selected cell,
 * scrolls text wider than its space through updateScroll. The typed getters read back whatever the
 * selected cell holds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds no cells until the first add call; cursor, scroll row, text-scroll offset and most lazily
 * loaded images are per list, while the marker, coin and scrollbar images and the scrollbar
 * colours are static and shared by every list.
 */
public final class MenuList {
  /**
   * Left edge of the list area; setBounds and paint add itemsPerPage to it before placing the
   * first column.
   */
  private short x;
  private short y;
  /**
   * Total width, including the scrollbar strip of MenuRenderer.frameWidth pixels that paint draws
   * at the right edge.
   */
  private short width;
  private short height;
  /**
   * Grows by exactly one slot per add call and is null, not empty, when the list has no cells;
   * every reader checks for null first.
   */
  MenuCell[] items;
  /**
   * Index into items, or -1 for no selection; clear() does not reset it, so the getters re-check
   * it against the current array length.
   */
  short selectedIndex;
  /**
   * Set by setCellSize and then overwritten by setBounds with the width that fills the row, so a
   * second setBounds call starts from the widened value.
   */
  private short cellWidth;
  private short cellHeight;
  /**
   * At least 1 after the constructor, setBounds or clear, which keeps the divisions by columns in
   * handleKey and paint away from zero.
   */
  private byte columns;
  private byte rows;
  /**
   * Index of the first visible row, counted in rows, not cells.
   */
  private short scrollPosition;
  /**
   * When false, paint draws the selected cell like any other, so it gets no highlight box and no
   * text scrolling.
   */
  boolean wrapCursor;
  /**
   * Vertical gap between rows; setBounds replaces the default with the leftover height shared
   * evenly among the rows.
   */
  private short cellSpacing;
  /**
   * Horizontal gap counted once per column when setBounds works out the column count and cell
   * width.
   */
  private short itemGap;
  /**
   * Used as a left inset in pixels by setBounds and paint, not as a count of cells.
   */
  short itemsPerPage;
  /**
   * Vertical space taken from the height before rows are fitted, and the top offset of the first
   * row in paint.
   */
  private short padding;
  /**
   * RGB colours passed to MenuRenderer.drawFramePanel for the scrollbar, set in the static
   * initialiser.
   */
  static int borderColor;
  static int scrollColor;
  /**
   * The mode flags are checked in a fixed order in drawItem (detailed, combo, skill, equip,
   * consumable, artifact, text), so the first one set wins.
   */
  boolean textMode;
  /**
   * When set and there are fewer cells than visible rows, paint shifts the rows down to centre
   * them vertically.
   */
  boolean autoVerticalCentering;
  /**
   * Each of these style flags is turned on by its matching add method; clear() leaves them as they
   * are.
   */
  private boolean equipMode;
  private boolean consumableMode;
  private boolean artifactMode;
  private boolean skillMode;
  private boolean comboMode;
  /**
   * Selects the detailed rendering, which is tested before every other style flag.
   */
  boolean detailed;
  /**
   * Value 1 appends a count or level suffix to captions in the consumable, text and default
   * styles.
   */
  byte displayMode;
  /**
   * Strip of five equal-width frames, loaded on the first skill or combo draw; effect subtype n
   * shows frame n - 1.
   */
  private Image levelBarImage;
  /**
   * Static images shared by all lists and loaded the first time a style needs them.
   */
  public static Image scrollbarImage;
  public static Image coinImage;
  public static Image arrowLeftImage;
  public static Image arrowRightImage;
  /**
   * Horizontal offset of the selected cell's content, zero or negative; updateScroll moves it and
   * handleKey resets it.
   */
  private short animFrame;
  /**
   * Counts calls to updateScroll during the pauses before and after a text scroll.
   */
  private short animInterval;
  /**
   * Pause length in calls; updateScroll sets it to 8 each time it runs.
   */
  private short animDelay;
  /**
   * Four frames stacked vertically, picked by the cell's state (or fixed frame 3 for cells that
   * are not focused); loaded on the first detailed draw.
   */
  private Image frameImage;
  /**
   * Five players of one animation drawn side by side under focused detailed cells, created on
   * first use.
   */
  private AnimationPlayer[] animCharA;

  /**
   * Starts with no selection, so the first down or right key press lands on index 0.
   */
  public MenuList() {
    this.selectedIndex = -1;
    this.columns = 1;
    this.rows = 1;
    this.wrapCursor = true;
    this.cellSpacing = 2;
    this.itemGap = 8;
    this.itemsPerPage = 6;
    this.padding = 6;
  }

  
  /**
   * Must be called before setBounds, which divides by cellWidth plus itemGap to count columns and
   * by cellHeight plus cellSpacing to count rows.
   */
  public final void setCellSize(int width, int height) {
    this.cellWidth = (short) width;
    this.cellHeight = (short) height;
  }

  
  /**
   * Fits as many whole cells as the area allows, then widens cells and row gaps to share the
   * leftover space. With width 240, a frameWidth of 10, cellWidth 60 and itemGap 8, (240 - 6 - 10)
   * / 68 gives 3 columns and cellWidth becomes (224 - 24) / 3 = 66. With height 100, padding 6,
   * cellHeight 20 and spacing 2, 94 / 22 gives 4 rows and the spacing becomes (94 - 80) / 4 = 3.
   */
  public final void setBounds(int x, int y, int width, int height) {
    this.x = (short) x;
    this.y = (short) y;
    this.width = (short) width;
    this.height = (short) height;
    int numColumns = (this.width - this.itemsPerPage - MenuRenderer.frameWidth)
        / (this.cellWidth + this.itemGap);
    // An area narrower than one cell gives a count of zero or less and falls back to a single
    // column.
    if (numColumns > 0) {
      this.columns = (byte) numColumns;
    } else {
      this.columns = 1;
    }
    this.cellWidth = (short) ((this.width - this.itemsPerPage
        - MenuRenderer.frameWidth - this.columns * this.itemGap) / this.columns);
    // Rows are fitted the same way, from the height left after padding.
    int visibleRows = (this.height - this.padding) / (this.cellHeight + this.cellSpacing);
    if (visibleRows > 0) {
      this.rows = (byte) visibleRows;
    } else {
      this.rows = 1;
    }
    this.cellSpacing = (short) ((this.height - this.padding - this.rows
        * this.cellHeight) / this.rows);
  }

  
  /**
   * Returns null when nothing is selected, the list is empty, or an index left over from before
   * clear() lies past the end.
   */
  public final String getSelectedName() {
    if (this.selectedIndex >= 0 && this.items != null && this.selectedIndex < this.items.length) {
      return this.items[this.selectedIndex].caption;
    }
    return null;
  }

  
  /**
   * Returns the selected cell's width field, or 0 whenever getSelectedName would return null.
   */
  public final short getSelectedValue() {
    if (this.selectedIndex >= 0 && this.items != null && this.selectedIndex < this.items.length) {
      return this.items[this.selectedIndex].width;
    }
    return 0;
  }

  
  public final MenuCell getSelectedItem() {
    if (this.selectedIndex >= 0 && this.items != null && this.selectedIndex < this.items.length) {
      return this.items[this.selectedIndex];
    }
    return null;
  }

  
  /**
   * This and the following typed getters share the bounds check of getSelectedName and return one
   * field of the selected cell, or null.
   */
  public final Equipment getSelectedEquipment() {
    if (this.selectedIndex >= 0 && this.items != null && this.selectedIndex < this.items.length) {
      return this.items[this.selectedIndex].target;
    }
    return null;
  }

  
  public final Inventory getSelectedGoods() {
    if (this.selectedIndex >= 0 && this.items != null && this.selectedIndex < this.items.length) {
      return this.items[this.selectedIndex].source;
    }
    return null;
  }

  
  public final Artifact getSelectedArtifact() {
    if (this.selectedIndex >= 0 && this.items != null && this.selectedIndex < this.items.length) {
      return this.items[this.selectedIndex].owner;
    }
    return null;
  }

  
  public final Skill getSelectedSkill() {
    if (this.selectedIndex >= 0 && this.items != null && this.selectedIndex < this.items.length) {
      return this.items[this.selectedIndex].skill;
    }
    return null;
  }

  
  public final ComboSkill getSelectedCombo() {
    if (this.selectedIndex >= 0 && this.items != null && this.selectedIndex < this.items.length) {
      return this.items[this.selectedIndex].combo;
    }
    return null;
  }

  
  /**
   * Counts cells, 0 when items is null; paint uses it for vertical centring.
   */
  public final int getItemCount() {
    if (this.items != null) {
      return this.items.length;
    }
    return 0;
  }

  
  /**
   * Appends a plain cell by copying the array into one a slot longer, so building n cells costs
   * about n²/2 element copies. It sets no style flag, so unless another flag is on, these cells
   * are drawn by the text style or the default style, depending on textMode.
   */
  public final void addItem(String caption, Image iconImage, int iconW, int iconH, int iconFrame,
      int value, int count, int color) {
    if (this.items == null) {
      this.items = new MenuCell[1];
    } else {
      MenuCell[] temp = new MenuCell[this.items.length + 1];
      System.arraycopy(this.items, 0, temp, 0, this.items.length);
      this.items = temp;
    }
    this.items[this.items.length - 1] = new MenuCell(caption, iconImage, iconW, iconH, iconFrame,
        value, count, color);
  }

  
  /**
   * Appends an equipment cell and turns on the equipment style.
   */
  public final void addEquipment(Equipment target) {
    if (this.items == null) {
      this.items = new MenuCell[1];
    } else {
      MenuCell[] temp = new MenuCell[this.items.length + 1];
      System.arraycopy(this.items, 0, temp, 0, this.items.length);
      this.items = temp;
    }
    this.items[this.items.length - 1] = new MenuCell(target);
    this.equipMode = true;
  }

  
  /**
   * Sets the cell's state and selected fields, which only the detailed style reads: selected
   * chooses its equipment layout and state picks the frame drawn behind it. No style flag is set,
   * so detailed must be on for either field to matter.
   */
  public final void addEquipmentWithType(Equipment target, byte type) {
    if (this.items == null) {
      this.items = new MenuCell[1];
    } else {
      MenuCell[] temp = new MenuCell[this.items.length + 1];
      System.arraycopy(this.items, 0, temp, 0, this.items.length);
      this.items = temp;
    }
    this.items[this.items.length - 1] = new MenuCell(target);
    this.items[this.items.length - 1].state = type;
    this.items[this.items.length - 1].selected = true;
  }

  
  /**
   * Appends an artifact cell and turns on the artifact style.
   */
  public final void addArtifact(Artifact owner) {
    if (this.items == null) {
      this.items = new MenuCell[1];
    } else {
      MenuCell[] temp = new MenuCell[this.items.length + 1];
      System.arraycopy(this.items, 0, temp, 0, this.items.length);
      this.items = temp;
    }
    this.items[this.items.length - 1] = new MenuCell(owner);
    this.artifactMode = true;
  }

  
  /**
   * Appends an inventory cell and turns on the consumable style.
   */
  public final void addGoods(Inventory source) {
    if (this.items == null) {
      this.items = new MenuCell[1];
    } else {
      MenuCell[] temp = new MenuCell[this.items.length + 1];
      System.arraycopy(this.items, 0, temp, 0, this.items.length);
      this.items = temp;
    }
    this.items[this.items.length - 1] = new MenuCell(source);
    this.consumableMode = true;
  }

  
  /**
   * Like addEquipmentWithType, but sets visible, which the detailed style checks for its inventory
   * layout.
   */
  public final void addGoodsWithType(Inventory source, byte type) {
    if (this.items == null) {
      this.items = new MenuCell[1];
    } else {
      MenuCell[] temp = new MenuCell[this.items.length + 1];
      System.arraycopy(this.items, 0, temp, 0, this.items.length);
      this.items = temp;
    }
    this.items[this.items.length - 1] = new MenuCell(source);
    this.items[this.items.length - 1].state = type;
    this.items[this.items.length - 1].visible = true;
  }

  
  /**
   * Appends a skill cell and turns on the skill style.
   */
  public final void addSkill(Skill skill) {
    if (this.items == null) {
      this.items = new MenuCell[1];
    } else {
      MenuCell[] temp = new MenuCell[this.items.length + 1];
      System.arraycopy(this.items, 0, temp, 0, this.items.length);
      this.items = temp;
    }
    this.items[this.items.length - 1] = new MenuCell(skill);
    this.skillMode = true;
  }

  
  /**
   * Appends a combo cell; the combo style is tested before the skill style, so it wins when both
   * are on.
   */
  public final void addCombo(ComboSkill combo) {
    if (this.items == null) {
      this.items = new MenuCell[1];
    } else {
      MenuCell[] temp = new MenuCell[this.items.length + 1];
      System.arraycopy(this.items, 0, temp, 0, this.items.length);
      this.items = temp;
    }
    this.items[this.items.length - 1] = new MenuCell(combo);
    this.comboMode = true;
  }

  
  /**
   * Appends a cell that wraps no object: the amount goes into height, fontIdx into state (used as
   * the frame index), and enabled lets the detailed style draw it as an amount when that number is
   * positive.
   */
  public final void addCoins(int defaultWidth, byte fontIdx) {
    if (this.items == null) {
      this.items = new MenuCell[1];
    } else {
      MenuCell[] temp = new MenuCell[this.items.length + 1];
      System.arraycopy(this.items, 0, temp, 0, this.items.length);
      this.items = temp;
    }
    this.items[this.items.length - 1] = new MenuCell();
    this.items[this.items.length - 1].height = (short) defaultWidth;
    this.items[this.items.length - 1].state = fontIdx;
    this.items[this.items.length - 1].enabled = true;
  }

  
  /**
   * Drops all cells and returns to the top row; selectedIndex, displayMode and the style flags
   * keep their values.
   */
  public final void clear() {
    this.items = null;
    this.columns = 1;
    this.rows = 1;
    this.scrollPosition = 0;
  }

  
  /**
   * Key codes 2 and 5 move the cursor by one cell, 1 and 6 by one row of columns cells. Returns
   * true only when the cursor sits at an end and keyDown is false, in which case it stays put
   * instead of wrapping; with keyDown true it wraps. Every other case, including an empty list and
   * unknown codes, returns false.
   */
  public final boolean handleKey(int keyCode, boolean keyDown) {
    // Any key, even one that changes nothing, restarts the text scroll of the selected cell.
    this.animInterval = 0;
    this.animFrame = 0;
    if (keyCode == 2) {
      if (this.items != null) {
        // From -1 this falls to the wrap branch, so a keyDown press selects the last cell.
        if (this.selectedIndex > 0) {
          --this.selectedIndex;
        } else {
          if (!keyDown) {
            return true;
          }
          this.selectedIndex = (short) (this.items.length - 1);
        }
      }
      return false;
    }
    if (keyCode == 5) {
      if (this.items != null) {
        // From -1 the index becomes 0.
        if (this.selectedIndex < this.items.length - 1) {
          ++this.selectedIndex;
        } else {
          if (!keyDown) {
            return true;
          }
          this.selectedIndex = 0;
        }
      }
      return false;
    }
    if (keyCode == 1) {
      if (this.items != null) {
        // Moves up a whole row; in the first row it steps one cell left instead, and only index 0
        // (or -1) wraps. With 3 columns, index 4 goes to 1 and index 1 goes to 0.
        if (this.selectedIndex >= this.columns) {
          this.selectedIndex -= this.columns;
        } else if (this.selectedIndex > 0) {
          --this.selectedIndex;
        } else {
          if (!keyDown) {
            return true;
          }
          this.selectedIndex = (short) (this.items.length - 1);
        }
      }
      return false;
    }
    if (keyCode == 6) {
      if (this.items != null) {
        // Moves down a row while that stays inside the list, otherwise one cell right. With 7
        // cells in 3 columns, index 3 goes to 6, index 4 (not below 4) goes to 5, and index 6
        // wraps to 0 or returns true; from -1 the cursor lands on index 2.
        if (this.selectedIndex < this.items.length - this.columns) {
          this.selectedIndex += this.columns;
        } else if (this.selectedIndex + 1 <= this.items.length - 1) {
          ++this.selectedIndex;
        } else {
          if (!keyDown) {
            return true;
          }
          this.selectedIndex = 0;
        }
      }
      return false;
    }
    return false;
  }

  
  /**
   * Draws an optional debug outline, updates scrollPosition, draws the visible window of cells and
   * then the scrollbar if there are more rows than fit. scrollPosition follows the cursor here and
   * not in handleKey, so it catches up on the next paint.
   */
  public final void paint(Graphics graphics) {
    if (GameConfig.debug) {
      graphics.setColor(0);
      graphics.drawRect(this.x, this.y, this.width, this.height);
    }
    short rowOffset = 0;
    // Compares the cell count with the row count, not with rows times columns. With height 100,
    // padding 6, 2 cells, cellHeight 20 and spacing 3, the offset is (94 - 46) / 2 = 24.
    if (this.autoVerticalCentering && this.getItemCount() < this.rows) {
      rowOffset = (short) ((this.height - this.padding - this.getItemCount()
          * (this.cellHeight + this.cellSpacing)) / 2);
    }
    // scrollPosition is counted in rows and is adjusted just enough to keep the selected row
    // visible. With selectedIndex -1 (nothing selected) the window stays where it is.
    if (this.selectedIndex >= 0 && this.selectedIndex / this.columns < this.scrollPosition) {
      this.scrollPosition = (short) (this.selectedIndex / this.columns);
    }
    // With one column and 4 rows, selecting index 9 sets scrollPosition to 9 - 4 + 1 = 6. For -1
    // the row is 0 or -1, never below the window, so this check needs no guard.
    if (this.selectedIndex / this.columns > this.scrollPosition + this.rows - 1) {
      this.scrollPosition = (short) (this.selectedIndex / this.columns - this.rows + 1);
    }
    // Visits at most rows × columns cells, starting at the first cell of the top visible row; the
    // null test sits in the loop condition so an empty list draws nothing.
    for (int i = this.scrollPosition * this.columns; this.items != null && i < this.items.length
        && i < this.scrollPosition * this.columns + this.rows * this.columns; ++i) {
      // Each cell lands in column i % columns and visible row (i - scrollPosition × columns) /
      // columns.
      int originX = this.x + this.itemsPerPage;
      int originY = this.y + this.padding + rowOffset;
      // The selected cell is drawn highlighted only when wrapCursor is set.
      if (this.selectedIndex == i) {
        if (this.wrapCursor) {
          this.drawItem(graphics, this.items[i],
              originX + (this.cellWidth + this.itemGap) * (i % this.columns), originY
                  + (i - this.scrollPosition * this.columns) / this.columns
                  * (this.cellHeight + this.cellSpacing), true);
        } else {
          this.drawItem(graphics, this.items[i],
              originX + (this.cellWidth + this.itemGap) * (i % this.columns), originY
                  + (i - this.scrollPosition * this.columns) / this.columns
                  * (this.cellHeight + this.cellSpacing), false);
        }
      } else if (this.selectedIndex != i) {
        this.drawItem(graphics, this.items[i],
            originX + (this.cellWidth + this.itemGap) * (i % this.columns), originY
                + (i - this.scrollPosition * this.columns) / this.columns
                * (this.cellHeight + this.cellSpacing), false);
      }
    }
    if (this.items != null) {
      // Rounds up, so 7 cells in 3 columns give 3 rows.
      int totalRows = this.items.length / this.columns;
      if (this.items.length % this.columns != 0) {
        ++totalRows;
      }
      // Thumb size and position go in as percentages: 10 cells, 1 column and 4 rows give a size of
      // 40, and index 9 gives 9 × 100 / 9 = 100. totalRows exceeds rows, which is at least 1, so
      // totalRows - 1 is never zero.
      if (totalRows > this.rows) {
        MenuRenderer.drawFramePanel(graphics,
            this.x + this.width - MenuRenderer.frameWidth, this.y, this.height, borderColor,
            scrollColor, this.rows * 100 / totalRows,
            this.selectedIndex / this.columns * 100 / (totalRows - 1), 3);
      }
    }
  }

  
  /**
   * Most styles follow one pattern: for the selected cell draw the box and shift content by
   * animFrame, measure the content, clip to the available width only if it overflows (otherwise
   * drop the shift), draw, restore a full-screen clip, then let updateScroll advance the shift.
   * The text style alone centres its content and never scrolls.
   */
  private void drawItem(Graphics graphics, MenuCell item, int cellX, int cellY,
                          boolean isSelected) {
    if (GameConfig.debug) {
      graphics.setColor(16711680);
      graphics.drawRect(cellX, cellY, this.cellWidth, this.cellHeight);
    }
    // Draws a framed slot and then one layout: equipment, inventory or amount for focused cells,
    // or a placeholder for cells that are not focused.
    if (this.detailed) {
      if (this.frameImage == null) {
        this.frameImage = ImageLoader.loadImage("/battle/240btbx01.png", 0);
      }
      int startX = cellX;
      if (isSelected) {
        MenuScreen.drawBox(graphics, cellX, cellY, this.cellWidth, this.cellHeight);
        // animFrame is zero or negative, so this moves content left; the move is undone below when
        // the content fits.
        cellX += this.animFrame;
      }
      int effectiveWidth = 2;
      short maxWidth = this.cellWidth;
      // Only focused cells get the staggered effect animation drawn under them.
      if (item.focused) {
        if (item.selected && item.target != null) {
          effectiveWidth = 2 + this.frameImage.getWidth();
          short nameIndex = Equipment.findIndex(item.target.equipId);
          if (nameIndex >= 0) {
            Image iconImage = null;
            // Qualities 2 and 3 add a marker image before the name; qualityColors is indexed by
            // quality - 1, so quality must be at least 1.
            if (item.target.quality > 1) {
              if (item.target.quality == 2) {
                if (arrowLeftImage == null) {
                  arrowLeftImage = ImageLoader.loadImage("/sys/240menust49.png", 0);
                }
                iconImage = arrowLeftImage;
              } else if (item.target.quality == 3) {
                if (arrowRightImage == null) {
                  arrowRightImage = ImageLoader.loadImage("/sys/240menust48.png", 0);
                }
                iconImage = arrowRightImage;
              }
              if (iconImage != null) {
                effectiveWidth += iconImage.getWidth();
              }
            }
            // effectiveWidth sums the frame, marker, name, coin icon and the 2-pixel gaps between
            // them, matching the x steps used when drawing.
            effectiveWidth += 2;
            effectiveWidth += DrawUtil.font.stringWidth(Equipment.names[nameIndex]);
            if (item.target.gems != null) {
              if (coinImage == null) {
                coinImage = ImageLoader.loadImage("/sys/240menust44.png", 0);
              }
              effectiveWidth += 2;
              effectiveWidth += coinImage.getWidth();
            }
            // A row that fits is drawn at its unshifted x, so a leftover animFrame cannot move it.
            if (effectiveWidth > maxWidth) {
              graphics.setClip(startX, cellY, maxWidth, this.cellHeight);
            } else {
              cellX = startX;
            }
            int frameX = cellX + 2;
            // The frame height is a quarter of the image and item.state picks the frame; anchor 20
            // is Graphics.TOP | LEFT.
            DrawUtil.drawImageFrame(graphics, this.frameImage, this.frameImage.getWidth(),
                this.frameImage.getHeight() / 4, item.state, frameX, cellY
                    + (this.cellHeight - this.frameImage.getHeight() / 4) / 2, 20, 0);
            int drawX = frameX + this.frameImage.getWidth() + 2;
            if (item.target.quality > 1 && iconImage != null) {
              graphics.drawImage(iconImage, drawX,
                  cellY + (this.cellHeight - iconImage.getHeight()) / 2, 20);
              drawX += iconImage.getWidth();
              drawX += 2;
            }
            graphics.setColor(Equipment.qualityColors[item.target.quality - 1]);
            graphics.drawString(Equipment.names[nameIndex], drawX,
                cellY + (this.cellHeight - DrawUtil.fontHeight) / 2, 20);
            drawX += DrawUtil.font.stringWidth(Equipment.names[nameIndex]);
            drawX += 2;
            // The length of gems is drawn centred over the coin icon; the digit images are loaded
            // on first need.
            if (item.target.gems != null) {
              if (MenuRenderer.battleNumbersD == null) {
                MenuRenderer.loadNumberImages(9);
              }
              graphics.drawImage(coinImage, drawX,
                  cellY + (this.cellHeight - coinImage.getHeight()) / 2, 20);
              DrawUtil
                  .drawNumber(
                      graphics,
                      item.target.gems.length,
                      drawX + (coinImage.getWidth() - MenuRenderer.battleNumbersDWidth) / 2,
                      cellY
                          + (this.cellHeight - MenuRenderer.battleNumbersDHeight)
                          / 2,
                      MenuRenderer.battleNumbersD,
                      MenuRenderer.battleNumbersDWidth,
                      MenuRenderer.battleNumbersDHeight, 20);
            }
          }
        } else if (item.visible && item.source != null) {
          short itemIndex = Inventory.findIndex(item.source.itemId);
          if (itemIndex >= 0) {
            int textStart = 2 + this.frameImage.getWidth();
            Image iconImage = null;
            byte iconW = 0;
            byte iconH = 0;
            byte iconFrame = 0;
            // The first effect value gives the icon id and the second, minus 1, the frame; without
            // effect data the entry has no icon.
            if (Inventory.effectValues != null) {
              byte iconId = Inventory.effectValues[itemIndex][0];
              iconImage = Equipment.getIcon(iconId);
              iconW = Equipment.getIconOffset(iconId)[0];
              iconH = Equipment.getIconOffset(iconId)[1];
              iconFrame = (byte) (Inventory.effectValues[itemIndex][1] - 1);
            }
            if (iconImage != null) {
              textStart += iconW + 2;
            }
            // Shows count minus state after the name, so count 5 and state 2 give " x 3".
            String label = Inventory.names[itemIndex] + " x "
                + (item.source.count - item.source.state);
            effectiveWidth = textStart + 2 + DrawUtil.font.stringWidth(label);
            if (effectiveWidth > maxWidth) {
              graphics.setClip(startX, cellY, maxWidth, this.cellHeight);
            } else {
              cellX = startX;
            }
            int frameX = cellX + 2;
            DrawUtil.drawImageFrame(graphics, this.frameImage, this.frameImage.getWidth(),
                this.frameImage.getHeight() / 4, item.state, frameX, cellY
                    + (this.cellHeight - this.frameImage.getHeight() / 4) / 2, 20, 0);
            int drawX = frameX + this.frameImage.getWidth() + 2;
            if (iconImage != null) {
              DrawUtil.drawImageFrame(graphics, iconImage, iconW, iconH, iconFrame, drawX,
                  cellY + (this.cellHeight - iconH) / 2, 20, 0);
              drawX += iconW + 2;
            }
            graphics.setColor(16777215);
            graphics.drawString(label, drawX,
                cellY + (this.cellHeight - DrawUtil.fontHeight) / 2, 20);
          }
        } else if (item.enabled && item.height > 0) {
          // Cells from addCoins land here; the amount stored in height follows a fixed prefix.
          String label = "\u94f6\u4e24\uff1a" + item.height;
          effectiveWidth = 2 + this.frameImage.getWidth();
          effectiveWidth += 2;
          effectiveWidth += DrawUtil.font.stringWidth(label);
          if (effectiveWidth > maxWidth) {
            graphics.setClip(startX, cellY, maxWidth, this.cellHeight);
          } else {
            cellX = startX;
          }
          int drawX = cellX + 2;
          DrawUtil.drawImageFrame(graphics, this.frameImage, this.frameImage.getWidth(),
              this.frameImage.getHeight() / 4, item.state, drawX, cellY
                  + (this.cellHeight - this.frameImage.getHeight() / 4) / 2, 20, 0);
          drawX += this.frameImage.getWidth();
          drawX += 2;
          graphics.setColor(16777215);
          graphics.drawString(label, drawX,
              cellY + (this.cellHeight - DrawUtil.fontHeight) / 2, 20);
        }
        // The effect row starts at the unshifted x, 10 pixels above the cell's bottom.
        this.drawEffects(graphics, startX, cellY + this.cellHeight - 10);
      } else {
        // Undiscovered entry
        String label = "\uff1f\uff1f\uff1f\uff1f";
        effectiveWidth = 2 + this.frameImage.getWidth();
        effectiveWidth += 2;
        effectiveWidth += DrawUtil.font.stringWidth(label);
        if (effectiveWidth > maxWidth) {
          graphics.setClip(startX, cellY, maxWidth, this.cellHeight);
        } else {
          cellX = startX;
        }
        int drawX = cellX + 2;
        // These cells always use frame 3 rather than their state.
        DrawUtil.drawImageFrame(graphics, this.frameImage, this.frameImage.getWidth(),
            this.frameImage.getHeight() / 4, 3, drawX, cellY
                + (this.cellHeight - this.frameImage.getHeight() / 4) / 2, 20, 0);
        drawX += this.frameImage.getWidth();
        drawX += 2;
        graphics.setColor(16777215);
        graphics.drawString(label, drawX, cellY + (this.cellHeight - DrawUtil.fontHeight) / 2, 20);
      }
      // Restores the full-screen clip only when one of the branches above set a narrower clip.
      if (effectiveWidth > maxWidth) {
        graphics.setClip(0, 0, Game.ScreenSize.width, Game.ScreenSize.height);
      }
      if (GameConfig.debug) {
        graphics.setColor(255);
        graphics.drawRect(startX, cellY, maxWidth, this.cellHeight);
      }
      if (isSelected) {
        this.updateScroll(effectiveWidth, maxWidth);
      }
    } else if (this.comboMode) {
      // Combo cells are drawn entirely by drawCostEntry.
      this.drawCostEntry(graphics, item, cellX, cellY, isSelected);
    } else if (this.skillMode) {
      int startX = cellX;
      if (isSelected) {
        MenuScreen.drawBox(graphics, cellX, cellY, this.cellWidth, this.cellHeight);
        cellX += this.animFrame;
      }
      int color = 0;
      // A cell with no skill shows a fixed black label and returns before any cost or value is
      // drawn.
      if (item.skill == null) {
        graphics.setColor(0);
        graphics.drawString("\u653b\u51fb", startX, cellY
            + (this.cellHeight - DrawUtil.fontHeight) / 2, 20);
        return;
      }
      if (this.levelBarImage == null) {
        this.levelBarImage = ImageLoader.loadImage("/sys/240menust19.png", 0);
      }
      String skillName = Skill.getSkillName(item.skill.skillId);
      byte combatType = Skill.getEffectSubtype(item.skill.skillId);
      int effectiveWidth = 0;
      effectiveWidth += DrawUtil.font.stringWidth(skillName);
      effectiveWidth += 3;
      // Only positive effect subtypes get an icon, a fifth of the strip wide.
      if (combatType > 0) {
        effectiveWidth += this.levelBarImage.getWidth() / 5;
      }
      // Leave room for the two right-aligned numbers
      int availableW = this.cellWidth
          - (3 * MenuRenderer.battleNumbersBWidth + 10)
          - (3 * MenuRenderer.battleNumbersAWidth + 10);
      // The cost is computed for the current hero on every paint; when the hero's stats[5] is
      // below it and cheatAll is off, the name turns grey (0x888888).
      int ap = Skill.calcMpCost(Game.ScreenSize.scene.subScreen.hero, (short) item.skill.skillId,
          item.skill.level, (byte) 1);
      if (Game.ScreenSize.scene.subScreen.hero.stats[5] < ap
          && !Game.ScreenSize.scene.scriptRunner.cheatAll) {
        color = 8947848;
      }
      // With cellWidth 200 and digit widths of 8, availableW is 200 - 34 - 34 = 132, so only names
      // wider than that scroll.
      if (effectiveWidth > availableW) {
        graphics.setClip(startX, cellY, availableW, this.cellHeight);
      } else {
        cellX = startX;
      }
      graphics.setColor(color);
      graphics.drawString(skillName, cellX, cellY + (this.cellHeight - DrawUtil.fontHeight) / 2, 20);
      if (combatType > 0) {
        int labelX = cellX + DrawUtil.font.stringWidth(skillName) + 3;
        // Frame combatType - 1 of the five-frame strip, placed 3 pixels after the name.
        DrawUtil.drawImageFrame(graphics, this.levelBarImage, this.levelBarImage.getWidth() / 5,
            this.levelBarImage.getHeight(), combatType - 1, labelX, cellY
                + (this.cellHeight - this.levelBarImage.getHeight()) / 2, 20, 0);
      }
      if (effectiveWidth > availableW) {
        graphics.setClip(0, 0, Game.ScreenSize.width, Game.ScreenSize.height);
      }
      if (GameConfig.debug) {
        graphics.setColor(255);
        graphics.drawRect(startX, cellY, availableW, this.cellHeight);
      }
      if (isSelected) {
        this.updateScroll(effectiveWidth, availableW);
      }
      if (MenuRenderer.battleNumbersA == null) {
        MenuRenderer.loadNumberImages(7);
      }
      if (MenuRenderer.battleNumbersB == null) {
        MenuRenderer.loadNumberImages(8);
      }
      // Anchor 24 is Graphics.TOP | RIGHT, so both numbers are right-aligned: the cost ends three
      // B-digit widths plus 10 pixels before the cell's right edge, the action value at the edge
      // itself.
      DrawUtil.drawNumber(graphics, ap, startX + this.cellWidth
          - 3 * MenuRenderer.battleNumbersBWidth - 10, cellY
          + (this.cellHeight - MenuRenderer.battleNumbersAHeight) / 2,
          MenuRenderer.battleNumbersA, MenuRenderer.battleNumbersAWidth,
          MenuRenderer.battleNumbersAHeight, 24);
      DrawUtil.drawNumber(graphics,
          Skill.calcActionValue((short) item.skill.skillId, (int) item.skill.level),
          startX + this.cellWidth, cellY
              + (this.cellHeight - MenuRenderer.battleNumbersBHeight) / 2,
          MenuRenderer.battleNumbersB, MenuRenderer.battleNumbersBWidth,
          MenuRenderer.battleNumbersBHeight, 24);
    } else if (this.equipMode) {
      int startX = cellX;
      if (isSelected) {
        MenuScreen.drawBox(graphics, cellX, cellY, this.cellWidth, this.cellHeight);
        cellX += this.animFrame;
      }
      int effectiveWidth = 2;
      short maxWidth = this.cellWidth;
      if (item.target != null) {
        short nameIndex = Equipment.findIndex(item.target.equipId);
        if (nameIndex >= 0) {
          Image iconImage = null;
          // Markers and gem counts are measured and drawn only outside view mode 3, where the name
          // alone is drawn in black; a null scene or view counts as outside.
          if ((Game.ScreenSize.scene == null || Game.ScreenSize.scene.view == null
              || Game.ScreenSize.scene.view.mode != 3)
              && item.target.quality > 1) {
            if (item.target.quality == 2) {
              if (arrowLeftImage == null) {
                arrowLeftImage = ImageLoader.loadImage("/sys/240menust49.png", 0);
              }
              iconImage = arrowLeftImage;
            } else if (item.target.quality == 3) {
              if (arrowRightImage == null) {
                arrowRightImage = ImageLoader.loadImage("/sys/240menust48.png", 0);
              }
              iconImage = arrowRightImage;
            }
            if (iconImage != null) {
              effectiveWidth += iconImage.getWidth();
            }
          }
          effectiveWidth += 2;
          effectiveWidth += DrawUtil.font.stringWidth(Equipment.names[nameIndex]);
          if ((Game.ScreenSize.scene == null || Game.ScreenSize.scene.view == null
              || Game.ScreenSize.scene.view.mode != 3)
              && item.target.gems != null) {
            if (coinImage == null) {
              coinImage = ImageLoader.loadImage("/sys/240menust44.png", 0);
            }
            effectiveWidth += 2;
            effectiveWidth += coinImage.getWidth();
          }
          if (effectiveWidth > maxWidth) {
            graphics.setClip(startX, cellY, maxWidth, this.cellHeight);
          } else {
            cellX = startX;
          }
          // drawX starts after a 2-pixel margin and moves past the marker when one is drawn.
          int drawX = cellX + 2;
          if (Game.ScreenSize.scene != null && Game.ScreenSize.scene.view != null
              && Game.ScreenSize.scene.view.mode == 3) {
            graphics.setColor(0);
          } else {
            if (item.target.quality > 1 && iconImage != null) {
              graphics.drawImage(iconImage, cellX + 2,
                  cellY + (this.cellHeight - iconImage.getHeight()) / 2, 20);
              drawX += iconImage.getWidth();
              drawX += 2;
            }
            graphics.setColor(Equipment.qualityColors[item.target.quality - 1]);
          }
          if (Game.ScreenSize.scene != null && Game.ScreenSize.scene.view != null
              && Game.ScreenSize.scene.view.mode == 3) {
            graphics.setColor(0);
            graphics.drawString(Equipment.names[nameIndex], drawX, cellY
                + (this.cellHeight - DrawUtil.fontHeight) / 2, 20);
          } else {
            // Grey out gear the current role cannot equip
            boolean isActive = true;
            // Sub-mode 4 checks the role at roleIndex and sub-mode 10 the first entry of
            // targetRoles; in any other sub-mode, or without those roles, the name keeps its
            // quality colour.
            if (MenuScreen.subMode == 4) {
              if (MenuScreen.roles != null
                  && MenuScreen.roles[MenuScreen.roleIndex] != null) {
                isActive = item.target.canEquip(MenuScreen.roles[MenuScreen.roleIndex]);
              }
            } else if (MenuScreen.subMode == 10
                && MenuScreen.roles != null
                && Game.ScreenSize.scene.menuScreen.targetRoles != null
                && MenuScreen.roles[Game.ScreenSize.scene.menuScreen.targetRoles[0]] != null) {
              isActive = item.target
                  .canEquip(MenuScreen.roles[Game.ScreenSize.scene.menuScreen.targetRoles[0]]);
            }
            if (!isActive) {
              graphics.setColor(8947848);
              graphics.drawString(Equipment.names[nameIndex], drawX, cellY
                  + (this.cellHeight - DrawUtil.fontHeight) / 2, 20);
            } else {
              DrawUtil.drawText(graphics, Equipment.names[nameIndex], drawX, cellY
                  + (this.cellHeight - DrawUtil.fontHeight) / 2,
                  Equipment.qualityColors[item.target.quality - 1], 0, 20);
            }
          }
          if (Game.ScreenSize.scene == null || Game.ScreenSize.scene.view == null
              || Game.ScreenSize.scene.view.mode != 3) {
            drawX += DrawUtil.font.stringWidth(Equipment.names[nameIndex]);
            drawX += 2;
            if (item.target.gems != null) {
              if (MenuRenderer.battleNumbersD == null) {
                MenuRenderer.loadNumberImages(9);
              }
              graphics.drawImage(coinImage, drawX,
                  cellY + (this.cellHeight - coinImage.getHeight()) / 2, 20);
              DrawUtil
                  .drawNumber(
                      graphics,
                      item.target.gems.length,
                      drawX + (coinImage.getWidth() - MenuRenderer.battleNumbersDWidth) / 2,
                      cellY
                          + (this.cellHeight - MenuRenderer.battleNumbersDHeight)
                          / 2,
                      MenuRenderer.battleNumbersD,
                      MenuRenderer.battleNumbersDWidth,
                      MenuRenderer.battleNumbersDHeight, 20);
            }
          }
        }
      } else {
        // A cell with no equipment shows a fixed label in black.
        String label = "\u5f53\u524d\u88c5\u5907";
        effectiveWidth += 2;
        effectiveWidth += DrawUtil.font.stringWidth(label);
        if (effectiveWidth > maxWidth) {
          graphics.setClip(startX, cellY, maxWidth, this.cellHeight);
        } else {
          cellX = startX;
        }
        int drawX = cellX + 2;
        graphics.setColor(0);
        graphics.drawString(label, drawX, cellY + (this.cellHeight - DrawUtil.fontHeight) / 2, 20);
      }
      if (effectiveWidth > maxWidth) {
        graphics.setClip(0, 0, Game.ScreenSize.width, Game.ScreenSize.height);
      }
      if (GameConfig.debug) {
        graphics.setColor(255);
        graphics.drawRect(startX, cellY, maxWidth, this.cellHeight);
      }
      if (isSelected) {
        this.updateScroll(effectiveWidth, maxWidth);
      }
    } else if (this.consumableMode) {
      int startX = cellX;
      if (isSelected) {
        MenuScreen.drawBox(graphics, cellX, cellY, this.cellWidth, this.cellHeight);
        cellX += this.animFrame;
      }
      int effectiveWidth = 2;
      if (item.source != null) {
        // Icons come from the same effect table as in the detailed style; the text is always
        // black.
        short itemIndex = Inventory.findIndex(item.source.itemId);
        if (itemIndex >= 0) {
          Image iconImage = null;
          byte iconW = 0;
          byte iconH = 0;
          byte iconFrame = 0;
          if (Inventory.effectValues != null) {
            byte iconId = Inventory.effectValues[itemIndex][0];
            iconImage = Equipment.getIcon(iconId);
            iconW = Equipment.getIconOffset(iconId)[0];
            iconH = Equipment.getIconOffset(iconId)[1];
            iconFrame = (byte) (Inventory.effectValues[itemIndex][1] - 1);
          }
          if (iconImage != null) {
            effectiveWidth += 2;
            effectiveWidth += iconW;
          }
          String displayText = Inventory.names[itemIndex];
          // displayMode 1 appends the remaining count, count minus state.
          if (this.displayMode == 1) {
            displayText = Inventory.names[itemIndex] + " x "
                + (item.source.count - item.source.state);
          }
          effectiveWidth += DrawUtil.font.stringWidth(displayText);
          short maxWidth = this.cellWidth;
          if (effectiveWidth > maxWidth) {
            graphics.setClip(startX, cellY, maxWidth, this.cellHeight);
          } else {
            cellX = startX;
          }
          int drawXPos = cellX;
          if (iconImage != null) {
            DrawUtil.drawImageFrame(graphics, iconImage, iconW, iconH, iconFrame, cellX + 2,
                cellY + (this.cellHeight - iconH) / 2, 20, 0);
            drawXPos += 2 + iconW + 2;
          }
          graphics.setColor(0);
          graphics.drawString(displayText, drawXPos,
              cellY + (this.cellHeight - DrawUtil.fontHeight) / 2, 20);
          // Unlike the other styles, clip restore, debug outline and scrolling happen only when
          // the item id was found.
          if (effectiveWidth > maxWidth) {
            graphics.setClip(0, 0, Game.ScreenSize.width, Game.ScreenSize.height);
          }
          if (GameConfig.debug) {
            graphics.setColor(255);
            graphics.drawRect(startX, cellY, maxWidth, this.cellHeight);
          }
          if (isSelected) {
            this.updateScroll(effectiveWidth, maxWidth);
          }
        }
      }
    } else if (this.artifactMode) {
      int startX = cellX;
      if (isSelected) {
        MenuScreen.drawBox(graphics, cellX, cellY, this.cellWidth, this.cellHeight);
        cellX += this.animFrame;
      }
      int color = 0;
      // Greyed when activate() returns false or the unspent rage, ragePool minus rageSpent, is
      // below the cost; activate() is called on every paint of this cell.
      if (!item.owner.activate()
          || GameData.ragePool - GameData.rageSpent < item.owner.getRageCost()) {
        color = 8947848;
      }
      int effectiveWidth = DrawUtil.font.stringWidth(item.owner.artifactName);
      int availableW = this.cellWidth
          - (3 * MenuRenderer.battleNumbersBWidth + 10)
          - (3 * MenuRenderer.battleNumbersAWidth + 10);
      if (effectiveWidth > availableW) {
        graphics.setClip(startX, cellY, availableW, this.cellHeight);
      } else {
        cellX = startX;
      }
      graphics.setColor(color);
      graphics.drawString(item.owner.artifactName, cellX, cellY
          + (this.cellHeight - DrawUtil.fontHeight) / 2, 20);
      if (effectiveWidth > availableW) {
        graphics.setClip(0, 0, Game.ScreenSize.width, Game.ScreenSize.height);
      }
      if (GameConfig.debug) {
        graphics.setColor(255);
        graphics.drawRect(startX, cellY, availableW, this.cellHeight);
      }
      if (isSelected) {
        this.updateScroll(effectiveWidth, availableW);
      }
      if (MenuRenderer.battleNumbersA == null) {
        MenuRenderer.loadNumberImages(7);
      }
      if (MenuRenderer.battleNumbersB == null) {
        MenuRenderer.loadNumberImages(8);
      }
      // Rage cost and action points use the same two right-aligned columns as the skill style.
      DrawUtil.drawNumber(graphics, item.owner.getRageCost(), startX + this.cellWidth
          - 3 * MenuRenderer.battleNumbersBWidth - 10, cellY
          + (this.cellHeight - MenuRenderer.battleNumbersAHeight) / 2,
          MenuRenderer.battleNumbersA, MenuRenderer.battleNumbersAWidth,
          MenuRenderer.battleNumbersAHeight, 24);
      DrawUtil.drawNumber(graphics, item.owner.getActionPoints(), startX + this.cellWidth, cellY
          + (this.cellHeight - MenuRenderer.battleNumbersBHeight) / 2, MenuRenderer.battleNumbersB,
          MenuRenderer.battleNumbersBWidth, MenuRenderer.battleNumbersBHeight, 24);
    } else if (this.textMode) {
      // The box is drawn at the unshifted position and animFrame is never applied here.
      if (isSelected) {
        MenuScreen.drawBox(graphics, cellX, cellY, this.cellWidth, this.cellHeight);
      }
      String renderText = item.caption;
      if (this.displayMode == 1) {
        renderText = item.caption + " x " + item.height;
      }
      // Centre icon and text horizontally in the cell
      int drawPosX = cellX + (this.cellWidth - (item.posX + 2
          + DrawUtil.font.stringWidth(renderText))) / 2;
      // With cellWidth 100, posX 16 and a 40-pixel caption, the block starts (100 - 58) / 2 = 21
      // pixels into the cell. posX and posY serve as the icon frame's width and height and padding
      // as its frame index.
      if (item.image != null) {
        DrawUtil.drawImageFrame(graphics, item.image, item.posX, item.posY, item.padding,
            drawPosX, cellY + (this.cellHeight - item.posY) / 2, 20, 0);
      }
      drawPosX += item.posX + 2;
      graphics.setColor(item.color);
      // Five particular captions are drawn with DrawUtil.drawText in red and white; every other
      // caption uses drawString in the cell's colour and returns early.
      if (!item.caption.equals("\u8d2d\u4e70\u94f6\u4e24") && !item.caption.equals("\u8d85\u503c\u670d\u52a1")
          && !item.caption.equals("\u968f\u8eab\u5546\u5e97") && !item.caption.equals("\u793c\u5305\u5956\u52b1")
          && !item.caption.equals("\u85cf\u7ecf\u9601")) {
        graphics.drawString(renderText, drawPosX, cellY
            + (this.cellHeight - DrawUtil.fontHeight) / 2, 20);
        return;
      }
      DrawUtil.drawText(graphics, renderText, drawPosX, cellY
          + (this.cellHeight - DrawUtil.fontHeight) / 2, 16711680, 16777215, 20);
    } else {
      // Draws an optional icon and the caption; in sub-mode 21 the displayMode 1 suffix reads " lv
      // " instead of " x ".
      int startX = cellX;
      if (isSelected) {
        MenuScreen.drawBox(graphics, cellX, cellY, this.cellWidth, this.cellHeight);
        cellX += this.animFrame;
      }
      int effectiveWidth = 2;
      if (item.image != null) {
        effectiveWidth += 2;
        effectiveWidth += item.posX;
      }
      String renderText = item.caption;
      if (this.displayMode == 1) {
        renderText = item.caption + " x " + item.height;
        if (MenuScreen.subMode == 21) {
          renderText = item.caption + " lv " + item.height;
        }
      }
      effectiveWidth += DrawUtil.font.stringWidth(renderText);
      short widest = this.cellWidth;
      if (effectiveWidth > widest) {
        graphics.setClip(startX, cellY, widest, this.cellHeight);
      } else {
        cellX = startX;
      }
      int drawXPos = cellX;
      if (item.image != null) {
        DrawUtil.drawImageFrame(graphics, item.image, item.posX, item.posY, item.padding,
            cellX + 2, cellY + (this.cellHeight - item.posY) / 2, 20, 0);
        // The caption starts after the icon plus a 2-pixel gap on each side, matching the width
        // measured above.
        drawXPos += 2 + item.posX + 2;
      }
      graphics.setColor(item.color);
      graphics.drawString(renderText, drawXPos, cellY + (this.cellHeight - DrawUtil.fontHeight)
          / 2, 20);
      if (effectiveWidth > widest) {
        graphics.setClip(0, 0, Game.ScreenSize.width, Game.ScreenSize.height);
      }
      if (GameConfig.debug) {
        graphics.setColor(255);
        graphics.drawRect(startX, cellY, widest, this.cellHeight);
      }
      if (isSelected) {
        this.updateScroll(effectiveWidth, widest);
      }
    }
  }

  /**
   * Draws a combo cell in the skill layout: description, one subtype icon per matching skill, then
   * total MP cost and total action value right-aligned. When combo is null or findMatches returns
   * null only the selection box is drawn. drawY never changes; only drawX takes the scroll shift.
   */
  private void drawCostEntry(Graphics graphics, MenuCell item, int originX, int originY,
                          boolean isSelected) {
    int drawX = originX;
    int drawY = originY;
    if (isSelected) {
      MenuScreen.drawBox(graphics, originX, originY, this.cellWidth, this.cellHeight);
      drawX += this.animFrame;
    }
    int color = 0;
    if (item.combo != null) {
      if (this.levelBarImage == null) {
        this.levelBarImage = ImageLoader.loadImage("/sys/240menust19.png", 0);
      }
      Skill[] children = item.combo.findMatches(Game.ScreenSize.scene.subScreen.hero);
      if (children != null) {
        int textWidth = 0;
        textWidth += DrawUtil.font.stringWidth(item.combo.description);
        textWidth += 3;
        // One icon slot is reserved per matched skill even when its subtype draws no icon, and
        // slot i keeps its x, so skipped icons leave gaps.
        textWidth += children.length * (this.levelBarImage.getWidth() / 5);
        int availableW = this.cellWidth
            - (3 * MenuRenderer.battleNumbersBWidth + 10)
            - (3 * MenuRenderer.battleNumbersAWidth + 10);
        int mpCost = item.combo.totalMpCost(Game.ScreenSize.scene.subScreen.hero);
        // Greys the description like the skill style: the hero's stats[5] below the total cost,
        // unless cheatAll is on.
        if (Game.ScreenSize.scene.subScreen.hero.stats[5] < mpCost
            && !Game.ScreenSize.scene.scriptRunner.cheatAll) {
          color = 8947848;
        }
        if (textWidth > availableW) {
          graphics.setClip(originX, originY, availableW, this.cellHeight);
        } else {
          // Content that fits drops the scroll shift.
          drawX = originX;
        }
        graphics.setColor(color);
        graphics.drawString(item.combo.description, drawX, drawY
            + (this.cellHeight - DrawUtil.fontHeight) / 2, 20);
        for (byte i = 0; i < children.length; ++i) {
          byte childType = Skill.getEffectSubtype(children[i].skillId);
          if (childType > 0) {
            int iconX = drawX
                + DrawUtil.font.stringWidth(item.combo.description)
                + 3
                + i
                * (this.levelBarImage.getWidth() / 5);
            DrawUtil.drawImageFrame(graphics, this.levelBarImage,
                this.levelBarImage.getWidth() / 5, this.levelBarImage.getHeight(),
                childType - 1, iconX, drawY
                    + (this.cellHeight - this.levelBarImage.getHeight()) / 2, 20, 0);
          }
        }
        if (textWidth > availableW) {
          graphics.setClip(0, 0, Game.ScreenSize.width, Game.ScreenSize.height);
        }
        if (GameConfig.debug) {
          graphics.setColor(255);
          graphics.drawRect(originX, originY, availableW, this.cellHeight);
        }
        if (isSelected) {
          this.updateScroll(textWidth, availableW);
        }
        if (MenuRenderer.battleNumbersA == null) {
          MenuRenderer.loadNumberImages(7);
        }
        if (MenuRenderer.battleNumbersB == null) {
          MenuRenderer.loadNumberImages(8);
        }
        DrawUtil
            .drawNumber(
                graphics,
                mpCost,
                originX + this.cellWidth
                    - 3 * MenuRenderer.battleNumbersBWidth - 10,
                originY + (this.cellHeight - MenuRenderer.battleNumbersAHeight) / 2,
                MenuRenderer.battleNumbersA, MenuRenderer.battleNumbersAWidth,
                MenuRenderer.battleNumbersAHeight, 24);
        DrawUtil
            .drawNumber(graphics, item.combo.totalActionValue(Game.ScreenSize.scene.subScreen.hero), originX
                + this.cellWidth, originY
                + (this.cellHeight - MenuRenderer.battleNumbersBHeight) / 2,
                MenuRenderer.battleNumbersB, MenuRenderer.battleNumbersBWidth,
                MenuRenderer.battleNumbersBHeight, 24);
      }
    }
  }

  // Scrolls overlong text to the left after a pause, then snaps back
  private void updateScroll(int totalWidth, int availableWidth) {
    // Trace with total 100 and available 80: the interval counts up over 8 calls, then animFrame
    // drops by one per call to -20, where 80 fits and the interval resets; after 8 more calls
    // animFrame snaps back to 0 and the cycle repeats. Content that fits keeps animFrame at 0.
    this.animDelay = 8;
    if (this.animFrame + totalWidth > availableWidth) {
      if (this.animInterval < this.animDelay) {
        ++this.animInterval;
      } else {
        --this.animFrame;
        if (this.animFrame + totalWidth <= availableWidth) {
          this.animInterval = 0;
        }
      }
    } else if (this.animInterval < this.animDelay) {
      ++this.animInterval;
    } else if (this.animFrame < 0) {
      this.animFrame = 0;
      this.animInterval = 0;
    }
  }

  /**
   * Staggers five copies of one animation 40 pixels apart: a copy waits at frame 0 until the one
   * before it is at least 3 frames ahead, and each shown copy advances on every third game frame.
   * The players belong to the list, so every focused detailed cell drawn in one frame paints and
   * advances the same five players.
   */
  private void drawEffects(Graphics graphics, int originX, int originY) {
    if (this.animCharA == null) {
      this.animCharA = new AnimationPlayer[5];
      for (byte i = 0; i < this.animCharA.length; ++i) {
        this.animCharA[i] = new AnimationPlayer();
        this.animCharA[i].load("/sys/levelup01.av", "/sys/pics", 0);
      }
    }
    for (byte i = 0; this.animCharA != null && i < this.animCharA.length; ++i) {
      boolean visible = true;
      // Copy 0 has no predecessor and is always shown.
      if (i - 1 >= 0) {
        if (this.animCharA[i].getFrameIndex() == 0
            && this.animCharA[i - 1].getFrameIndex() - this.animCharA[i].getFrameIndex() < 3) {
          visible = false;
        }
      }
      if (visible) {
        this.animCharA[i].paintAt(graphics, originX + i * 40, originY);
        // A copy that reaches its last frame has looping switched off.
        if (this.animCharA[i].getFrameIndex() == this.animCharA[i].getFrameCountOf(this.animCharA[i].getAnimIndex()) - 1) {
          this.animCharA[i].looping = false;
        }
        if (Game.ScreenSize.frameCount % 3 == 0) {
          this.animCharA[i].nextFrame(false);
        }
      }
    }
  }

  static {
    // Scrollbar border and fill colours as RGB integers, used by every list's paint.
    MenuList.borderColor = 3542542;
    MenuList.scrollColor = 16771948;
  }
}
