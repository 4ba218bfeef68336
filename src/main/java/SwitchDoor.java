/*
 * A door sprite whose loop animation is chosen by its frame field, together with static tables
 * loaded from /data/switchdoor.txt that describe every switch and door. loadSwitchDoors parses
 * three sections, image paths, switches and doors, with a tab separating the columns of each row.
 * Each switch or door is kept as one index shared across several parallel arrays. openedSwitches
 * is saved and loaded separately, in the same count-then-ids layout as in Switch, and it is a
 * different static field from the one in Switch.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class SwitchDoor
  extends Sprite
{
  private short[] spriteData;
  byte frame;
  
  public SwitchDoor(AnimationPlayer animPlayer)
  {
    this.animator = animPlayer;
    this.priority = 1;
    if (this.animator != null) {
      this.spriteData = this.animator.getBounds();
    }
    if (this.spriteData != null)
    {
      this.width = this.spriteData[2];
      this.height = this.spriteData[3];
    }
  }
  
  public final void draw(Graphics g)
  {
    if ((this.visible) && (this.animator != null))
    {
      // The animation index is reset from frame on every draw, so changing frame switches the
      // animation on the next paint.
      this.animator.setAnimIndex(this.frame);
      this.animator.paint(g);
      // The animation moves on only every other game frame, so it plays at half the game's frame
      // rate.
      if (Game.ScreenSize.frameCount % 2 == 0) {
        this.animator.nextFrame(true);
      }
    }
  }
  
  public final void setPosition(int x, int y)
  {
    this.x = ((short)x);
    this.y = ((short)y);
    if (this.animator != null) {
      this.animator.setPosition(this.x, this.y);
    }
  }
  
  /**
   * Unlike Switch, a door always returns hit boxes whatever its state.
   */
  public final short[] getFrame(int frameIndex)
  {
    if (this.animator != null) {
      return this.animator.getHitBoxes(0, frameIndex);
    }
    return null;
  }
  
  public final short[] getSpriteData()
  {
    return this.spriteData;
  }
  
  public final void drawBack(Graphics g)
  {
    if (this.animator != null) {
      this.animator.paintBoxes(g);
    }
  }
  
  /**
   * clearSwitchDoors leaves this list alone, so the opened state survives a reload of the tables.
   */
  static short[] openedSwitches = null;
  static String[][] imagePaths;
  static short[] switchIds;
  static short[] switchValues;
  static byte[] switchTypes;
  static short[][] switchLinks;
  static short[] doorIds;
  static short[] doorTargets;
  static byte[] doorTypes;
  static short[][] doorLinks;
  static short[][] doorLinkTargets;
  
  public static void loadSwitchDoors()
  {
    // The early return needs both tables to be present; a file with no door or no switch rows
    // leaves one of them null, so the file is parsed again on every call.
    if ((doorIds != null) && (switchIds != null)) {
      return;
    }
    String s3 = DrawUtil.readText("/data/switchdoor.txt");
    // Clearing first is required because append grows the existing arrays instead of replacing
    // them.
    clearSwitchDoors();
    
    imagePaths = DrawUtil.parseSections(s3, "imgPath:", "imgPathEnd", null, "=");
    // A switch row reads as id, value, type, then a comma-separated list of links, for example
    // "5\t1\t0\t3,4" gives the links {3, 4}.
    String[][] switchData1 = DrawUtil.parseSections(s3, "switch:", "switchEnd", null, "\t");
    String[][] doorData1 = DrawUtil.parseSections(s3, "door:", "doorEnd", null, "\t");
    if (switchData1 != null)
    {
      short switchCount = (short)switchData1.length;
      for (short i = 0; i < switchCount; i = (short)(i + 1))
      {
        switchIds = DrawUtil.append(switchIds, DrawUtil.parseShort(switchData1[i][0]));
        switchValues = DrawUtil.append(switchValues, DrawUtil.parseShort(switchData1[i][1]));
        switchTypes = DrawUtil.append(switchTypes, DrawUtil.parseByte(switchData1[i][2]));
        switchLinks = DrawUtil.append(switchLinks, DrawUtil.splitShorts(switchData1[i][3], ","));
      }
    }
    if (doorData1 != null)
    {
      short totalDoors = (short)doorData1.length;
      // This array is sized in advance so that entry d matches door d, while the other door arrays
      // are grown one append at a time.
      doorLinkTargets = new short[totalDoors][];
      for (short d = 0; d < totalDoors; d = (short)(d + 1))
      {
        doorIds = DrawUtil.append(doorIds, DrawUtil.parseShort(doorData1[d][0]));
        doorTargets = DrawUtil.append(doorTargets, DrawUtil.parseShort(doorData1[d][1]));
        doorTypes = DrawUtil.append(doorTypes, DrawUtil.parseByte(doorData1[d][2]));
        doorLinks = DrawUtil.append(doorLinks, DrawUtil.splitShorts(doorData1[d][3], ","));
        // A fifth column of "0" means there are no link targets, and that door's entry stays null.
        if (!doorData1[d][4].equals("0")) {
          doorLinkTargets[d] = DrawUtil.splitShorts(doorData1[d][4], ",");
        }
      }
    }
  }
  
  public static void clearSwitchDoors()
  {
    imagePaths = null;
    switchIds = null;
    switchValues = null;
    switchTypes = null;
    switchLinks = null;
    doorIds = null;
    doorTypes = null;
    doorLinks = null;
    doorLinkTargets = null;
    doorTargets = null;
  }
  
  public static void saveState(DataOutputStream out)
  {
    try
    {
      // A null list is written as a count of 0.
      int opened = openedSwitches != null ? openedSwitches.length : 0;
      out.writeShort(opened);
      if (opened > 0) {
        for (short i = 0; i < opened; i = (short)(i + 1)) {
          out.writeShort(openedSwitches[i]);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public static void loadState(DataInputStream in)
  {
    try
    {
      // A count of 0 or less leaves no switch opened.
      int opened = in.readShort();
      openedSwitches = null;
      if (opened > 0)
      {
        openedSwitches = new short[opened];
        for (short i = 0; i < opened; i = (short)(i + 1)) {
          openedSwitches[i] = in.readShort();
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
