/*
 * A one-shot switch sprite that plays its opening animation once and then reports itself as
 * opened. While animation 2 plays, draw steps it one frame every other game frame. On the last
 * frame it moves to state 1, adds its id to the shared openedSwitches list and stops the player's
 * movement in the scene. saveState and loadState write that list to a save stream and read it back
 * as a short count followed by the ids.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Switch
  extends Sprite
{
  private short[] spriteData;
  short[] cells;
  
  public Switch(AnimationPlayer animPlayer)
  {
    this.animator = animPlayer;
    this.priority = 1;
    if (this.animator != null) {
      // spriteData holds the bounds, with width at index 2 and height at index 3.
      this.spriteData = this.animator.getBounds();
    }
    if (this.spriteData != null)
    {
      this.width = this.spriteData[2];
      this.height = this.spriteData[3];
    }
  }
  
  byte state;
  
  public final void draw(Graphics g)
  {
    if ((this.visible) && (this.animator != null))
    {
      this.animator.paint(g);
      // Animation 2 is played without looping (nextFrame(false)) until its final frame, and only
      // then does the switch change state.
      if (this.animator.getAnimIndex() == 2)
      {
        if (this.animator.getFrameIndex() >= this.animator.getCurrentFrameCount() - 1)
        {
          this.animator.setAnimIndex(1);
          this.state = 1;
          // contains keeps an id from being stored twice if the switch finishes opening more than
          // once.
          if (!DrawUtil.contains(openedSwitches, this.id)) {
            openedSwitches = DrawUtil.append(openedSwitches, this.id);
          }
          Game.ScreenSize.showMessage("机关开启", true);
          // Stopping movement and clearing the path target and the pending room keeps the player
          // in place while the message is shown.
          Game.ScreenSize.scene.canMove = false;
          Game.ScreenSize.scene.followingPath = false;
          Game.ScreenSize.scene.targetSprite = null;
          Game.ScreenSize.scene.pendingRoom = null;
        }
        else if (Game.ScreenSize.frameCount % 2 == 0)
        {
          this.animator.nextFrame(false);
        }
      }
      else
      {
        // In any other animation the index follows state, and that animation loops.
        this.animator.setAnimIndex(this.state);
        if (Game.ScreenSize.frameCount % 2 == 0) {
          this.animator.nextFrame(true);
        }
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
  
  public final short[] getFrame(int frameIndex)
  {
    // A switch gives hit boxes only while its state is 0, so once it is opened nothing can collide
    // with it.
    if (this.state == 0)
    {
      if (this.animator != null) {
        return this.animator.getHitBoxes(0, frameIndex);
      }
      return null;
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
  
  static short[] openedSwitches = null;
  
  public static void saveState(DataOutputStream out)
  {
    try
    {
      // A null list is saved as a count of 0, which loadState reads back as null.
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
      // Any read failure is printed and swallowed, which can leave a half-filled array behind.
      int opened = in.readShort();
      // A count of 0 or less leaves no switch opened.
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
