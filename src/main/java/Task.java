/*
 * Loads a tab-separated task table from /data/task.txt into parallel static arrays and per-task
 * rule grids, then answers questions about one task id at a time by finding its row with indexOf.
 * Active tasks sit in GameData.tasks as Task objects that carry a status and progress rows. accept
 * adds a task with status 1, complete or submit set status 2, and handIn pays the reward and
 * removes the task; both handIn and submit record the id in finishedTaskIds. canAccept checks item
 * rules, canComplete checks condition rules against live game state, and showReward both applies
 * and reports bonus rules. writeState and readState persist the active list and the finished ids,
 * while the level-up helpers grow hero or saved stats and build the text shown to the player.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Task
{
  /**
   * Copied from taskParams[row][0] when the object is built. accept puts kind 1 at the front of
   * the list, showReward picks its heading from kinds 3 to 5, and condition 9 counts tasks of kind
   * 1 or 2.
   */
  byte kind;
  /**
   * Key into the static tables. Every query looks the row up again through indexOf, so an instance
   * holds no table data except kind.
   */
  short taskId;
  /**
   * Rows of {id, count} added and raised by onItemObtained. Column 0 is matched by
   * indexOfProgress, and canComplete compares column 1 against type-1 condition targets.
   */
  private short[][] progress;
  /**
   * Set to 0 by the constructor and to 1 by accept. complete and submit set it to 2, and readState
   * sets it to the saved byte. At 2, canComplete returns true without checking anything, and
   * onItemObtained only counts tasks at 1.
   */
  byte status;
  /**
   * A null value means the table is not loaded yet: loadTasks returns at once while this is
   * non-null, and indexOf triggers the load. A row index here lines up with taskNames,
   * taskDescriptions, taskParams and the three rule arrays.
   */
  static short[] taskIds;
  private static String[] taskNames;
  private static String[] taskDescriptions;
  /**
   * One comma-split short list per task. Entry 0 becomes kind, entry 1 names the hero whose task
   * marker handIn clears, and an entry 2 equal to 1 stops isFinished from trusting
   * finishedTaskIds.
   */
  static short[][] taskParams;
  /**
   * Per task, rows of {type, value...} read from column 4. An entry stays null when that column is
   * "-1" or "0". canAccept reads types 1 to 6.
   */
  private static short[][][] itemRules;
  /**
   * Per task, int rows of {type, value...} read from column 5 and checked by canComplete. A null
   * entry makes canComplete return false unless the status is 2.
   */
  private static int[][][] conditionRules;
  /**
   * Per task, rows of {type, value...} read from column 6. Any non-null entry makes hasReward
   * true, and showReward, describe and sumTaskValue read them.
   */
  private static short[][][] bonusRules;
  static Image[] images;
  /**
   * Ids added by handIn and submit, and restored by readState. loadTasks keeps this array across
   * its reset, so a save loaded earlier survives the first table load.
   */
  static short[] finishedTaskIds;
  static boolean ready = true;
  /**
   * Loaded on first use by drawCompare and cleared by reset.
   */
  static Image arrowImage;

  /**
   * Leaves kind at 0 when the id has no table row. readState also builds tasks through this
   * constructor, so a saved id missing from the table gives a kind-0 task.
   */
  private Task(int id) {
    Equipment.nextId();
    this.status = 0;
    this.taskId = (short)id;
    int i = Task.indexOf(this.taskId);
    if (i >= 0)
      this.kind = (byte)taskParams[i][0];
  }

  /**
   * Each row needs at least seven tab-separated columns: id, name, description, comma-separated
   * params, then item, condition and bonus grids whose rows split on "|" and whose cells split on
   * ",".
   */
  public static void loadTasks()
  {
    if (taskIds != null)
      return;
    String text = DrawUtil.readText("/data/task.txt");
    String[][] rows = DrawUtil.parseSections(text, "task:", "end", null, "\t");
    // reset() also clears images and arrowImage, not just the table arrays; the finished ids are
    // kept, since a save may have restored them before this first load.
    short[] finished = finishedTaskIds;
    Task.reset();
    finishedTaskIds = finished;
    // The rule arrays are sized up front and filled by index, while the other arrays grow by
    // append. They stay aligned because each row appends exactly once. When parsing yields no
    // rows, taskIds stays null, so the next indexOf tries the load again.
    if (rows != null) {
      itemRules = new short[rows.length][][];
      conditionRules = new int[rows.length][][];
      bonusRules = new short[rows.length][][];
    }
    for (short s = 0; (rows != null) && (s < rows.length); s = (short)(s + 1)) {
      taskIds = DrawUtil.append(taskIds, DrawUtil.parseShort(rows[s][0]));
      taskNames = DrawUtil.append(taskNames, rows[s][1]);
      taskDescriptions = DrawUtil.append(taskDescriptions, rows[s][2]);
      taskParams = DrawUtil.append(taskParams, DrawUtil.splitShorts(rows[s][3], ","));
      // For example, a column of "-1" leaves itemRules[s] null, which every reader treats as
      // having no rules of any type.
      if ((!rows[s][4].equals("-1")) && (!rows[s][4].equals("0")))
        itemRules[s] = DrawUtil.parseShortGrid(rows[s][4], "|", ",");
      if ((!rows[s][5].equals("-1")) && (!rows[s][5].equals("0")))
        conditionRules[s] = DrawUtil.parseIntGrid(rows[s][5], "|", ",");
      if ((!rows[s][6].equals("-1")) && (!rows[s][6].equals("0")))
        bonusRules[s] = DrawUtil.parseShortGrid(rows[s][6], "|", ",");
    }
  }

  /**
   * Linear scan that returns the first row holding id. For example, with taskIds {5, 9, 12},
   * indexOf(9) returns 1. An id of 0 or less returns -1 without scanning, as does a table that
   * failed to load.
   */
  public static short indexOf(int id)
  {
    short s = -1;
    if (taskIds == null)
      loadTasks();
    for (short i = 0; (id > 0) && (taskIds != null) && (i < taskIds.length); i = (short)(i + 1))
      if (taskIds[i] == id) {
        s = i;
        break;
      }
    return s;
  }

  /**
   * Collects column 1 of every item-rule row of the given type, in file order, and returns null
   * when none match. For example, rows {3,7}, {4,2} and {3,8} give getItems(id, 3) = {7, 8}.
   */
  private static short[] getItems(int id, int type)
  {
    int i = Task.indexOf(id);
    if (i < 0)
      return null;
    short[] result = null;
    if ((itemRules != null) && (i < itemRules.length) && (itemRules[i] != null)) {
      short[][] rules = itemRules[i];
      for (short s = 0; (rules != null) && (s < rules.length); s = (short)(s + 1)) {
        byte b = (byte)rules[s][0];
        if (b == type)
          result = DrawUtil.append(result, rules[s][1]);
      }
    }
    return result;
  }

  /**
   * Like getItems, but each match yields the pair {column 1, column 2}. For example, rows {1,40,3}
   * and {1,41,1} give {{40,3},{41,1}} for type 1.
   */
  private static short[][] getItemPairs(int id, int type) {
    int i = Task.indexOf(id);
    if (i < 0)
      return null;
    short[][] result = null;
    if ((itemRules != null) && (i < itemRules.length) && (itemRules[i] != null)) {
      short[][] rules = itemRules[i];
      for (short s = 0; (rules != null) && (s < rules.length); s = (short)(s + 1)) {
        byte b = (byte)rules[s][0];
        if (b == type) {
          result = DrawUtil.append(result, new short[] { rules[s][1], rules[s][2] });
        }
      }
    }
    return result;
  }

  /**
   * True when any condition row has this type. The value columns are ignored, so a row like {9} is
   * enough.
   */
  private static boolean hasCondition(int id, int type) {
    int i = Task.indexOf(id);
    if (i < 0)
      return false;
    if ((conditionRules != null) && (i < conditionRules.length) && (conditionRules[i] != null)) {
      int[][] rules = conditionRules[i];
      for (short s = 0; (rules != null) && (s < rules.length); s = (short)(s + 1)) {
        byte b = (byte)rules[s][0];
        if (b == type)
          return true;
      }
    }
    return false;
  }

  /**
   * The loop does not break, so the last matching row wins: rows {5,100} and {5,300} give 300. It
   * returns 0 when nothing matches, and callers treat 0 as no condition through their "> 0" tests.
   */
  private static int getConditionValue(int id, int type) {
    int i = Task.indexOf(id);
    if (i < 0)
      return 0;
    int j = 0;
    if ((conditionRules != null) && (i < conditionRules.length) && (conditionRules[i] != null)) {
      int[][] rules = conditionRules[i];
      for (short s = 0; (rules != null) && (s < rules.length); s = (short)(s + 1)) {
        byte b = (byte)rules[s][0];
        if (b == type)
          j = rules[s][1];
      }
    }
    return j;
  }

  /**
   * Type-17 rows yield three values {hero, stat, min}, and every other type yields two. A matching
   * row must be long enough for the columns read.
   */
  public static int[][] getConditions(int id, int type) {
    int i = Task.indexOf(id);
    if (i < 0)
      return null;
    int[][] result = null;
    if ((conditionRules != null) && (conditionRules[i] != null)) {
      int[][] rules = conditionRules[i];
      for (short s = 0; (rules != null) && (s < rules.length); s = (short)(s + 1)) {
        byte b = (byte)rules[s][0];
        if (b == type)
          if (type == 17)
            result = DrawUtil.append(result, new int[] { rules[s][1], rules[s][2], rules[s][3] });
          else
            result = DrawUtil.append(result, new int[] { rules[s][1], rules[s][2] });
      }
    }
    return result;
  }

  /**
   * Returns the first matching row without its type column. For example, {1,50,4,6} becomes
   * {50,4,6}. Later rows of the same type are ignored.
   */
  private static short[] getBonus(int id, int type) {
    int i = Task.indexOf(id);
    if (i < 0)
      return null;
    short[] result = null;
    if ((bonusRules != null) && (i < bonusRules.length) && (bonusRules[i] != null)) {
      short[][] rules = bonusRules[i];
      for (short s = 0; (rules != null) && (s < rules.length); s = (short)(s + 1)) {
        byte b = (byte)rules[s][0];
        if (b == type) {
          result = new short[rules[s].length - 1];
          System.arraycopy(rules[s], 1, result, 0, result.length);
          break;
        }
      }
    }
    return result;
  }

  /**
   * Rows with at least four entries yield three values. For example, {4,20,1,7} gives {20,1,7},
   * which showReward uses as equipment id, count and extra argument. Shorter rows yield a pair.
   */
  private static short[][] getBonusPairs(int id, int type) {
    int i = Task.indexOf(id);
    if (i < 0)
      return null;
    short[][] result = null;
    if ((bonusRules != null) && (i < bonusRules.length) && (bonusRules[i] != null)) {
      short[][] rules = bonusRules[i];
      for (short s = 0; (rules != null) && (s < rules.length); s = (short)(s + 1)) {
        byte b = (byte)rules[s][0];
        if (b == type) {
          result = DrawUtil.append(result, rules[s].length >= 4 ? new short[] { rules[s][1], rules[s][2], rules[s][3] } : new short[] { rules[s][1], rules[s][2] });
        }
      }
    }
    return result;
  }

  /**
   * As in getConditionValue, the last matching bonus row wins, and 0 means there is no bonus of
   * that type.
   */
  private static int getBonusValue(int id, int type) {
    int i = Task.indexOf(id);
    if (i < 0)
      return 0;
    int j = 0;
    if ((bonusRules != null) && (i < bonusRules.length) && (bonusRules[i] != null)) {
      short[][] rules = bonusRules[i];
      for (short s = 0; (rules != null) && (s < rules.length); s = (short)(s + 1)) {
        byte b = (byte)rules[s][0];
        if (b == type)
          j = rules[s][1];
      }
    }
    return j;
  }

  /**
   * Checks condition types in a fixed order and returns false at the first one that fails. It
   * returns true only when every present condition passes. Status 2 short-circuits to true before
   * any check.
   */
  public final boolean canComplete() {
    if (this.status == 2)
      return true;
    int i = Task.indexOf(this.taskId);
    if (i < 0) {
      return false;
    }
    if ((conditionRules != null) && (conditionRules[i] != null)) {
      // Type 1: each {id, count} needs a progress row whose column 0 is id and whose count has
      // reached the target. Those rows come only from onItemObtained and readState.
      int[][] countConditions = getConditions(this.taskId, 1);
      if (countConditions != null) {
        for (byte b = 0; b < countConditions.length; b++) {
          short id = (short)countConditions[b][0];
          short index;
          if ((index = Task.indexOfProgress(this.progress, (byte)0, id)) < 0) {
            return false;
          }
          if (this.progress[index][1] < countConditions[b][1]) {
            return false;
          }
        }
      }
      // Type 2: the inventory must hold at least the given count of each item id.
      int[][] itemConditions = getConditions(this.taskId, 2);
      if (itemConditions != null) {
        for (byte b = 0; b < itemConditions.length; b++) {
          if (Inventory.countOf(itemConditions[b][0]) < itemConditions[b][1]) {
            return false;
          }
        }
      }
      // Type 3: GameData.getStat(first value) must be at least the second value.
      int[][] attrConditions = getConditions(this.taskId, 3);
      if (attrConditions != null) {
        for (byte b = 0; b < attrConditions.length; b++) {
          if (GameData.getStat(attrConditions[b][0]) < attrConditions[b][1]) {
            return false;
          }
        }
      }
      // Type 4: the hero id must be in the party, with stats[0] at least the target. For example,
      // {12, 20} needs party member 12 with stats[0] >= 20.
      int[][] heroConditions = getConditions(this.taskId, 4);
      if (heroConditions != null) {
        for (byte b = 0; b < heroConditions.length; b++) {
          short id = (short)heroConditions[b][0];
          boolean found = false;
          short level = 0;
          for (byte b1 = 0; (GameData.party != null) && (b1 < GameData.party.length); b1++)
            if (GameData.party[b1].id == id) {
              found = true;
              level = (short)GameData.party[b1].stats[0];
              break;
            }
          if (!found) {
            return false;
          }
          if (level < heroConditions[b][1]) {
            return false;
          }
        }
      }
      int minGold;
      // Type 5 is enforced only for a positive value and compares against GameData.silver.
      if (((minGold = Task.getConditionValue(this.taskId, 5)) > 0) && (GameData.silver < minGold))
        return false;
      // Inline form of collecting column 1 of every type-6 condition row. Every collected id must
      // appear in GameData.ownedIds.
      int n = Task.indexOf(this.taskId);
      int[] ownedConditions;
      if (n < 0)
      {
        ownedConditions = null;
      }
      else
      {
        int[] itemIds = null;
        if ((conditionRules != null) && (n < conditionRules.length) && (conditionRules[n] != null)) {
          int[][] rules = conditionRules[n];
          for (short s = 0; (rules != null) && (s < rules.length); s = (short)(s + 1)) {
            byte type = (byte)rules[s][0];
            if (type == 6)
              itemIds = DrawUtil.append(itemIds, rules[s][1]);
          }
        }
        ownedConditions = itemIds;
      }
      if (ownedConditions != null) {
        for (byte b = 0; b < ownedConditions.length; b++)
          if (!DrawUtil.contains(GameData.ownedIds, ownedConditions[b])) {
            return false;
          }
      }
      int minReputation;
      // Type 8 compares GameData.reputation with the last type-8 value, when that value is
      // positive.
      if (((minReputation = Task.getConditionValue(this.taskId, 8)) > 0) && (GameData.reputation < minReputation)) {
        return false;
      }
      // Condition 9 compares two counts of kind-1 or kind-2 tasks: the number among
      // finishedTaskIds and the number among all loaded tasks. It fails while the first is
      // smaller. Duplicates in finishedTaskIds would inflate the first count, but handIn and
      // submit only append ids not already present.
      if (Task.hasCondition(this.taskId, 9))
      {
        // every task of kind 1 or 2 must already be finished
        Task.loadTasks();
        int total = 0;
        if (finishedTaskIds != null) {
          for (int j = 0; j < finishedTaskIds.length; j++) {
            short index;
            if (((index = Task.indexOf(finishedTaskIds[j])) >= 0) && ((taskParams[index][0] == 1) || (taskParams[index][0] == 2))) {
              total++;
            }
          }
        }
        int finished = total;

        Task.loadTasks();
        total = 0;
        if (taskIds != null) {
          for (int j = 0; j < taskIds.length; j++) {
            short index;
            if (((index = Task.indexOf(taskIds[j])) >= 0) && ((taskParams[index][0] == 1) || (taskParams[index][0] == 2))) {
              total++;
            }
          }
        }
        if (finished < total)
          return false;
      }
      // Type 10 needs at least three party members and every passive of every member to report
      // isActive. A null member is skipped by the inner loop's guard.
      if (Task.hasCondition(this.taskId, 10)) {
        if ((GameData.party == null) || (GameData.party.length < 3))
          return false;
        for (byte b = 0; b < GameData.party.length; b++) {
          for (byte b1 = 0; (GameData.party[b] != null) && (GameData.party[b].passives != null) && (b1 < GameData.party[b].passives.length); b1++) {
            if (!GameData.party[b].passives[b1].isActive())
              return false;
          }
        }
      }
      int minAttribute2;
      // Looks first in the party's equipment and then in the bag. Only items with Equipment level
      // 1 qualify for condition 11, and level 2 for condition 12. Each needs a strictly greater
      // attribute value.
      if ((minAttribute2 = Task.getConditionValue(this.taskId, 11)) > 0) {
        boolean found = false;
        // The break leaves only the inner loop. found stays true, and it also keeps the bag loop
        // below from starting.
        for (byte b = 0; (GameData.party != null) && (b < GameData.party.length); b++) {
          for (byte b1 = 0; (GameData.party[b].equipments != null) && (b1 < GameData.party[b].equipments.length); b1++) {
            short index;
            if ((GameData.party[b].equipments[b1] != null)
                && ((index = Equipment.findIndex(GameData.party[b].equipments[b1].equipId)) >= 0)
                && (Equipment.levels[index] == 1) && (GameData.party[b].equipments[b1].getAttribute2() > minAttribute2)) {
              found = true;
              break;
            }
          }
        }
        for (byte b = 0; (!found) && (GameData.equipBag != null) && (b < GameData.equipBag.length); b++) {
          for (byte b1 = 0; (GameData.equipBag[b] != null) && (b1 < GameData.equipBag[b].length); b1++) {
            short index;
            if ((GameData.equipBag[b][b1] != null)
                && ((index = Equipment.findIndex(GameData.equipBag[b][b1].equipId)) >= 0)
                && (Equipment.levels[index] == 1) && (GameData.equipBag[b][b1].getAttribute2() > minAttribute2)) {
              found = true;
              break;
            }
          }
        }
        if (!found) {
          return false;
        }
      }
      int minAttribute3;
      if ((minAttribute3 = Task.getConditionValue(this.taskId, 12)) > 0) {
        boolean found = false;
        for (byte b = 0; (GameData.party != null) && (b < GameData.party.length); b++) {
          for (byte b1 = 0; (GameData.party[b].equipments != null) && (b1 < GameData.party[b].equipments.length); b1++) {
            short index;
            if ((GameData.party[b].equipments[b1] != null)
                && ((index = Equipment.findIndex(GameData.party[b].equipments[b1].equipId)) >= 0)
                && (Equipment.levels[index] == 2) && (GameData.party[b].equipments[b1].getAttribute3() > minAttribute3)) {
              found = true;
              break;
            }
          }
        }
        for (byte b = 0; (!found) && (GameData.equipBag != null) && (b < GameData.equipBag.length); b++) {
          for (byte b1 = 0; (GameData.equipBag[b] != null) && (b1 < GameData.equipBag[b].length); b1++) {
            short index;
            if ((GameData.equipBag[b][b1] != null)
                && ((index = Equipment.findIndex(GameData.equipBag[b][b1].equipId)) >= 0)
                && (Equipment.levels[index] == 2) && (GameData.equipBag[b][b1].getAttribute3() > minAttribute3)) {
              found = true;
              break;
            }
          }
        }
        if (!found) {
          return false;
        }
      }
      // Type 13 needs at least three party members and every skill of each member at max level.
      if (Task.hasCondition(this.taskId, 13)) {
        if ((GameData.party == null) || (GameData.party.length < 3))
          return false;
        for (byte b = 0; b < GameData.party.length; b++) {
          for (byte b1 = 0; b1 < GameData.party[b].skills.length; b1++) {
            if (!GameData.party[b].skills[b1].isMaxLevel())
              return false;
          }
        }
      }
      int levelLimit;
      // Type 14 needs Player.level strictly above the value. A value of 30 fails at level 30 and
      // passes at 31.
      if (((levelLimit = Task.getConditionValue(this.taskId, 14)) > 0) && (Player.level <= levelLimit))
        return false;
      int minSilver;
      // Type 15 reads GameState.silver, a different field from the GameData.silver checked by type
      // 5.
      if (((minSilver = Task.getConditionValue(this.taskId, 15)) > 0) && (GameState.silver < minSilver))
        return false;
      // Type 16 needs GameData.unlocks to have at least Progression.minUnlocks entries, plus the
      // same full-party skill rule as type 13.
      if (Task.hasCondition(this.taskId, 16)) {
        if (GameData.unlocks == null)
          return false;
        if (GameData.unlocks.length < Progression.minUnlocks)
          return false;
        if ((GameData.party == null) || (GameData.party.length < 3))
          return false;
        for (byte b = 0; b < GameData.party.length; b++) {
          for (byte b1 = 0; b1 < GameData.party[b].skills.length; b1++) {
            if (!GameData.party[b].skills[b1].isMaxLevel())
              return false;
          }
        }
      }
      // Type 17 rows are {heroId, stat, min}, and the hero is searched in GameData.heroes rather
      // than the party. Stat codes 0 to 6 pick a computed value, and any other code leaves value
      // at 0. For example, {3, 2, 150} needs hero 3's calcAttack() >= 150.
      int[][] statConditions = Task.getConditions(this.taskId, 17);
      if (statConditions != null) {
        for (byte b = 0; b < statConditions.length; b++) {
          short heroId = (short)statConditions[b][0];
          short stat = (short)statConditions[b][1];
          boolean found = false;
          int value = 0;
          for (byte b1 = 0; (GameData.heroes != null) && (b1 < GameData.heroes.length); b1++) {
            if (GameData.heroes[b1].id != heroId)
              continue;
            found = true;
            if (stat == 0) {
              value = GameData.heroes[b1].calcMaxHp();
            } else if (stat == 1) {
              value = GameData.heroes[b1].calcMaxMp();
            } else if (stat == 2) {
              value = GameData.heroes[b1].calcAttack();
            } else if (stat == 3) {
              value = GameData.heroes[b1].calcDefense();
            } else if (stat == 4) {
              value = GameData.heroes[b1].calcMagic();
            } else if (stat == 5) {
              value = GameData.heroes[b1].calcSpeed();
            } else if (stat == 6) {
              value = GameData.heroes[b1].calcLuck();
            }
            break;
          }
          if (!found) {
            return false;
          }
          if (value < statConditions[b][2])
            return false;
        }
      }
      return true;
    }
    // Reached when the task has a table row but no condition rules.
    return false;
  }

  /**
   * Applies the rewards and builds the message in the same pass: silver (type 2), items (3),
   * equipment (4), skills (5), experience (1) and reputation (7). Types 8, 13, 14 and 15 are only
   * added to the text here. It returns without a message when the task has no bonus rows.
   */
  private void showReward() {
    if (!hasReward()) {
      return;
    }
    StringBuffer text = new StringBuffer();
    // Kinds 3, 4 and 5 each get their own heading, and every other kind shares the last one.
    if (this.kind == 3)
      text.append("获得威名“<1>" + getName() + "</>”");
    else if (this.kind == 4)
      text.append("完成修行“<1>" + getName() + "</>”");
    else if (this.kind == 5)
      text.append("发现成就“<1>" + getName() + "</>”");
    else {
      text.append("完成任务“<1>" + getName() + "</>”");
    }
    text.append("，奖励：|");
    int silver;
    if ((silver = Task.getBonusValue(this.taskId, 2)) > 0) {
      GameData.addGold(silver);
      text.append("银两<1>" + silver + "</>，");
    }
    short[][] pairs = Task.getBonusPairs(this.taskId, 3);
    if (pairs != null) {
      for (byte b = 0; b < pairs.length; b++) {
        short index;
        // An item id that Inventory does not know is skipped, so it is neither shown nor granted.
        if ((index = Inventory.findIndex(pairs[b][0])) >= 0) {
          text.append("<1>" + Inventory.names[index] + pairs[b][1] + "个</>，");
          Inventory.addItem(pairs[b][0], pairs[b][1]);
        }
      }
    }
    if ((pairs = Task.getBonusPairs(this.taskId, 4)) != null) {
      for (byte b = 0; b < pairs.length; b++) {
        short index;
        if ((index = Equipment.findIndex(pairs[b][0])) >= 0) {
          text.append("<1>" + Equipment.names[index] + pairs[b][1] + "件</>，");
          // Adds the equipment one piece per loop turn, count times. It passes the third bonus
          // value when the row has one, and -1 otherwise.
          for (byte b1 = 0; b1 < pairs[b][1]; b1++)
            if (pairs[b].length >= 3) {
              GameData.addEquipment(pairs[b][0], pairs[b][2]);
            } else
              GameData.addEquipment(pairs[b][0], -1);
        }
      }
    }
    Hero hero;
    if ((pairs = Task.getBonusPairs(this.taskId, 5)) != null) {
      for (byte b = 0; b < pairs.length; b++) {
        short heroId = pairs[b][0];
        // A skill is taught only when Sprites.findSpriteByRole finds the hero. Otherwise the pair
        // adds nothing to the text.
        if ((hero = Sprites.findSpriteByRole(heroId)) != null) {
          byte skill = (byte)pairs[b][1];
          GameData.teachSkill(hero, skill, 0);
          text.append("<1>" + hero.name + "</>学到技能<1>" + Skill.getSkillName(skill) + "</>，");
        }
      }
    }
    short[] exp;
    // Experience rows are {amount, saveId...}. With save ids listed, each matching EquipSave gains
    // the amount. Without them, every in-party hero gains it. An amount of 0 or less skips both
    // paths.
    if (((exp = Task.getBonus(this.taskId, 1)) != null) && (exp[0] > 0))
    {
      if (exp.length > 1) {
        for (byte b = 1; b < exp.length; b++) {
          EquipSave save;
          if ((save = GameData.findEquipSave(exp[b])) != null) {
            save.attributes[1] += exp[0];
            short oldLevel = (short)save.attributes[0];
            // Levels up as often as the gained total allows. For example, attributes[1]=80,
            // [2]=100 and +50 give 130, so the level rises by one, 30 stays, and the next
            // threshold comes from expForLevel(new level).
            while (save.attributes[1] >= save.attributes[2]) {
              save.attributes[0] += 1;
              GameData.recordEvent(1, 1, 0);
              save.attributes[1] -= save.attributes[2];
              save.attributes[2] = GameState.expForLevel(save.attributes[0]);
            }
            // save.level is used as a role id to find a display name. An unknown role leaves the
            // name empty.
            short heroIndex = GameData.findRole(save.level);
            String heroName = "";
            if (heroIndex >= 0)
              heroName = GameData.roleNames[heroIndex];
            text.append("<1>" + heroName + "</>+经验<1>" + exp[0] + "</>|");
            text.append(Task.buildLevelUpText(save, heroName, (byte)(save.attributes[0] - oldLevel)));
            // Each changed save is written back on its own, right after its text is built.
            GameData.setEquipSaves(new EquipSave[] { save });
          }
        }
      } else {
        for (byte b = 0; (GameData.heroes != null) && (b < GameData.heroes.length); b++)
          if (((hero = GameData.heroes[b]) != null) && (hero.inParty)) {
            hero.stats[1] += exp[0];
            short oldLevel = (short)hero.stats[0];
            while (hero.stats[1] >= hero.stats[2]) {
              hero.stats[0] += 1;
              GameData.recordEvent(1, 1, 0);
              hero.stats[1] -= hero.stats[2];
              hero.stats[2] = GameState.expForLevel(hero.stats[0]);
            }
            text.append("<1>" + hero.name + "</>+经验<1>" + exp[0] + "</>|");
            // Mode 1 with no canvas makes levelUp return its lines as text instead of drawing
            // them.
            text.append(Task.levelUp(hero, (byte)(hero.stats[0] - oldLevel), null, 1));
          }
        // Saves the whole hero array once, after every in-party hero has been raised.
        GameData.saveHeroes(GameData.heroes);
      }
    }

    int reputation;
    if ((reputation = Task.getBonusValue(this.taskId, 7)) > 0) {
      GameData.reputation += reputation;
      text.append("声望<1>+" + reputation + "</>，");
    }
    short[] attrBonus;
    // The attribute bonus {attr, amount} is only shown here. sumTaskValue reads it later from
    // finished tasks of kinds 3 to 5.
    if (((attrBonus = Task.getBonus(this.taskId, 8)) != null) && (attrBonus.length >= 2) && (attrBonus[1] > 0)) {
      text.append(Hero.attrNames[attrBonus[0]] + "<1>" + attrBonus[1] + "</>，");
    }
    int value;
    if ((value = Task.getBonusValue(this.taskId, 13)) > 0) {
      text.append("战斗胜利获得经验<1>+" + value + "%</>，");
    }
    if ((value = Task.getBonusValue(this.taskId, 14)) > 0) {
      text.append("战斗胜利回复生命法力<1>" + value + "</>，");
    }
    if ((value = Task.getBonusValue(this.taskId, 15)) > 0) {
      text.append("战斗胜利获得银两<1>+" + value + "%</>");
    }
    // Swaps a trailing full-width comma separator for "|". Text ending with the type-15 line has
    // no such comma and is left as it is.
    if ((text.length() > 0) && (text.toString().charAt(text.toString().length() - 1) == '，')) {
      text.deleteCharAt(text.toString().length() - 1);
      text.append("|");
    }
    Game.ScreenSize.showMessage(text.toString(), (byte)0, 1);
  }

  /**
   * True for any bonus rows, including rows of types showReward does not act on.
   */
  public final boolean hasReward() {
    short s = Task.indexOf(this.taskId);
    if ((s >= 0) && (bonusRules != null) && (bonusRules[s] != null))
      return true;
    return false;
  }

  /**
   * Item-rule types checked in order: 1 inventory counts, 2 stats, 3 hero sprite exists, 4
   * prerequisite tasks finished, 5 party hero level, 6 owned ids. A known task with no item rules
   * can be accepted.
   */
  public static boolean canAccept(int id) {
    Task.loadTasks();
    int i = Task.indexOf(id);
    if (i < 0) {
      return false;
    }
    short[][] pairs = Task.getItemPairs(id, 1);
    if (pairs != null) {
      for (byte b = 0; b < pairs.length; b++) {
        if (Inventory.countOf(pairs[b][0]) < pairs[b][1])
          return false;
      }
    }
    pairs = Task.getItemPairs(id, 2);
    if (pairs != null) {
      for (byte b = 0; b < pairs.length; b++) {
        if (GameData.getStat(pairs[b][0]) < pairs[b][1])
          return false;
      }
    }
    short[] values;
    if ((values = Task.getItems(id, 3)) != null) {
      for (byte b = 0; b < values.length; b++) {
        short heroId = values[b];
        if (Sprites.findSpriteByRole(heroId) == null)
          return false;
      }
    }
    // isFinished may call canComplete on a prerequisite that is still active, so live conditions
    // can satisfy a prerequisite.
    if ((values = Task.getItems(id, 4)) != null) {
      for (byte b = 0; b < values.length; b++)
        if (!Task.isFinished(values[b]))
          return false;
    }
    if ((pairs = Task.getItemPairs(id, 5)) != null) {
      for (byte b = 0; b < pairs.length; b++) {
        short heroId = pairs[b][0];
        boolean found = false;
        short level = 0;
        for (byte b1 = 0; (GameData.party != null) && (b1 < GameData.party.length); b1++) {
          if (GameData.party[b1].id == heroId) {
            found = true;
            level = (short)GameData.party[b1].stats[0];
            break;
          }
        }
        if (!found)
          return false;
        if (level < pairs[b][1])
          return false;
      }
    }
    if ((values = Task.getItems(id, 6)) != null) {
      for (byte b = 0; b < values.length; b++)
        if (!DrawUtil.contains(GameData.ownedIds, values[b]))
          return false;
    }
    return true;
  }

  /**
   * Does nothing for an unknown id or for an id already in the active list, whatever its status. A
   * new task starts at status 1.
   */
  public static void accept(int id)
  {
    int i = Task.indexOf(id);
    if (i < 0)
      return;
    if (Task.indexOfTask(GameData.tasks, (short)id) >= 0)
      return;
    Task task = new Task(id);
    task.status = 1;
    if (task.kind == 1) {
      // tasks of kind 1 are put at the front of the list
      Task[] tasks = GameData.tasks;
      Task[] grown = new Task[tasks != null ? tasks.length + 1 : 1];
      grown[0] = task;
      if (tasks != null)
        System.arraycopy(tasks, 0, grown, 1, tasks.length);
      GameData.tasks = grown;
    } else {
      GameData.tasks = Task.appendTask(GameData.tasks, task);
    }
    Game.ScreenSize.scene.notifyChanged(id);
  }

  /**
   * Marks the task done without paying a reward, then notifies the scene and records event 7 with
   * the id.
   */
  public static void complete(int id)
  {
    int i = Task.indexOf(id);
    if (i < 0)
      return;
    int j = Task.indexOfTask(GameData.tasks, (short)id);
    if (j < 0)
      return;
    GameData.tasks[j].status = 2;
    Game.ScreenSize.scene.notifyChanged(id);
    GameData.recordEvent(7, 1, id);
  }

  public static void handIn(int id)
  {
    int i = Task.indexOf(id);
    if (i < 0)
      return;
    int j = Task.indexOfTask(GameData.tasks, (short)id);
    if (j < 0)
      return;
    GameData.tasks[j].showReward();
    // Looks the index up again so that the removal uses the list as it stands after showReward.
    if ((j = Task.indexOfTask(GameData.tasks, (short)id)) >= 0) {
      Task[] tasks = GameData.tasks;
      if ((tasks != null) && (tasks.length != 1)) {
        // Shifts the later entries left and then drops the last slot. For example, removing j=1
        // from [A,B,C] gives [A,C,C], then [A,C]. A one-element list becomes null.
        for (int k = j; k < tasks.length - 1; k = (short)(k + 1))
          tasks[k] = tasks[k + 1];
        Task[] shrunk = new Task[tasks.length - 1];
        System.arraycopy(tasks, 0, shrunk, 0, tasks.length - 1);
        tasks = shrunk;
      }
      else
        tasks = null;
      GameData.tasks = tasks;
    }
    // finishedTaskIds acts as the list of handed-in tasks and is kept free of duplicates.
    if (!DrawUtil.contains(finishedTaskIds, id))
      finishedTaskIds = DrawUtil.append(finishedTaskIds, id);
    short heroId;
    Hero hero;
    if ((taskParams != null) && (taskParams[i] != null) && (taskParams[i].length >= 2))
    {
      // Clears the task marker of the hero named in taskParams[i][1]. This only happens when that id
      // is positive and the session finds the hero.
      if (((heroId = taskParams[i][1]) > 0) && ((hero = Game.ScreenSize.scene.findHero(heroId)) != null))
        hero.taskMarker = null;
    }
  }

  /**
   * Unlike handIn, this keeps the task in the list and does not clear a task marker.
   */
  public static void submit(int id) {
    int i = Task.indexOf(id);
    if (i < 0)
      return;
    int j = Task.indexOfTask(GameData.tasks, (short)id);
    if (j < 0)
      return;
    // Sets status 2 before the reward, so the task stays listed as complete and canComplete
    // returns true for it.
    GameData.tasks[j].status = 2;
    GameData.tasks[j].showReward();
    if (!DrawUtil.contains(finishedTaskIds, id))
      finishedTaskIds = DrawUtil.append(finishedTaskIds, id);
    GameData.recordEvent(7, 1, id);
  }

  /**
   * Returns the first position whose taskId matches, and -1 for a null list. It reads taskId
   * directly, so the entries it reaches must be non-null.
   */
  public static short indexOfTask(Task[] tasks, int id) {
    for (short s = 0; (tasks != null) && (s < tasks.length); s = (short)(s + 1)) {
      if (tasks[s].taskId == id)
        return s;
    }
    return -1;
  }

  /**
   * Builds a new array one longer with the task last. The array passed in is not changed.
   */
  public static Task[] appendTask(Task[] tasks, Task task) {
    if (tasks == null)
      return new Task[] { task };
    Task[] result = new Task[tasks.length + 1];
    System.arraycopy(tasks, 0, result, 0, tasks.length);
    result[(result.length - 1)] = task;
    return result;
  }

  /**
   * A task counts as finished if it is in finishedTaskIds and its third param is absent or not 1.
   * Failing that, it counts if it is still in the active list and its conditions are met now.
   */
  public static boolean isFinished(int id) {
    short s = Task.indexOf(id);
    if (s >= 0) {
      if (((taskParams[s].length < 3) || (taskParams[s][2] != 1)) &&
        (DrawUtil.contains(finishedTaskIds, id))) {
        return true;
      }
      int i;
      // When the task is not in finishedTaskIds, or param 2 is 1, an active entry that passes
      // canComplete still counts.
      if (((i = Task.indexOfTask(GameData.tasks, (short)id)) >= 0) &&
        (GameData.tasks[i].canComplete())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Save layout: a byte for the task count, then for each task its id (short), status (byte) and
   * progress rows. Each row is written as a byte column count followed by shorts. After the tasks
   * come a short count and the finished ids. readState must read in exactly this order. Counts are
   * written as bytes, so more than 127 tasks or rows would read back negative. A null task is
   * skipped after its count is already written, which would misalign the read.
   */
  public static void writeState(DataOutputStream out)
  {
    try {
      int count = GameData.tasks != null ? GameData.tasks.length : 0;
      out.writeByte(count);
      if (count > 0) {
        for (short s = 0; s < count; s = (short)(s + 1)) {
          if (GameData.tasks[s] != null) {
            out.writeShort(GameData.tasks[s].taskId);
            out.writeByte(GameData.tasks[s].status);
            byte rows = (byte)(GameData.tasks[s].progress != null ? GameData.tasks[s].progress.length : 0);
            out.writeByte(rows);
            if (rows > 0) {
              for (byte b = 0; b < rows; b = (byte)(b + 1)) {
                byte cols = (byte)(GameData.tasks[s].progress[b] != null ? GameData.tasks[s].progress[b].length : 0);
                out.writeByte(cols);
                if (cols > 0)
                  for (byte b1 = 0; b1 < cols; b1 = (byte)(b1 + 1))
                    out.writeShort(GameData.tasks[s].progress[b][b1]);
              }
            }
          }
        }
      }
      int finishedCount = finishedTaskIds != null ? finishedTaskIds.length : 0;
      out.writeShort(finishedCount);
      if (finishedCount > 0)
        for (short s = 0; s < finishedCount; s = (short)(s + 1))
          out.writeShort(finishedTaskIds[s]);
    } catch (Exception ex) {
      // Errors are printed and swallowed, so whatever bytes were written before the failure stay
      // in the stream.
      ex.printStackTrace();
    }
  }

  /**
   * Reads fields in the order writeState writes them. Each task is rebuilt through the
   * constructor, so its kind comes from the current table, and its status is then overwritten. On
   * an exception, the tasks read so far stay in GameData.tasks.
   */
  public static void readState(DataInputStream in)
  {
    try
    {
      byte count;
      // A count of zero or less leaves no task active.
      GameData.tasks = null;
      if ((count = in.readByte()) > 0) {
        GameData.tasks = new Task[count];
        for (byte b = 0; b < count; b = (byte)(b + 1)) {
          short id = in.readShort();
          GameData.tasks[b] = new Task(id);
          GameData.tasks[b].status = in.readByte();
          byte rows;
          if ((rows = in.readByte()) > 0) {
            GameData.tasks[b].progress = new short[rows][];
            for (byte row = 0; row < rows; row = (byte)(row + 1)) {
              byte cols = in.readByte();
              // A row saved with zero columns comes back as an empty array, not null, which
              // indexOfProgress skips.
              GameData.tasks[b].progress[row] = new short[cols];
              if (cols > 0)
                for (byte col = 0; col < cols; col = (byte)(col + 1))
                  GameData.tasks[b].progress[row][col] = in.readShort();
            }
          }
        }
      }
      short finishedCount;
      // As with the tasks, a zero count leaves no task finished.
      finishedTaskIds = null;
      if ((finishedCount = in.readShort()) > 0) {
        finishedTaskIds = new short[finishedCount];
        for (short s = 0; s < finishedCount; s = (short)(s + 1))
          finishedTaskIds[s] = in.readShort();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * For each status-1 task whose type-1 conditions name this item, it raises the matching progress
   * count by one, up to the target, or starts a row {itemId, 1}. For example, with a target of 3,
   * a count of 2 becomes 3, and later pickups leave it at 3.
   */
  public static void onItemObtained(short itemId) {
    for (short s = 0; (GameData.tasks != null) && (s < GameData.tasks.length); s = (short)(s + 1)) {
      if (GameData.tasks[s].status != 1)
        continue;
      int[][] conditions;
      if ((conditions = Task.getConditions(GameData.tasks[s].taskId, 1)) == null)
        continue;
      for (byte b = 0; b < conditions.length; b = (byte)(b + 1)) {
        short id;
        if ((id = (short)conditions[b][0]) == itemId)
        {
          int i;
          if ((i = Task.indexOfProgress(GameData.tasks[s].progress, (byte)0, itemId)) >= 0)
          {
            if (GameData.tasks[s].progress[i][1] < conditions[b][1])
              GameData.tasks[s].progress[i][1] = (short)(GameData.tasks[s].progress[i][1] + 1);
          }
          else
            GameData.tasks[s].progress = DrawUtil.append(GameData.tasks[s].progress, new short[] { itemId, 1 });
          // Only the first condition naming the item is handled per task.
          break;
        }
      }
    }
  }

  /**
   * Returns the first row whose given column equals value, skipping null rows and rows too short
   * for that column. It returns -1 for a null array or when nothing matches.
   */
  private static short indexOfProgress(short[][] entries, byte column, short value) {
    if (entries == null)
      return -1;
    for (short s = 0; s < entries.length; s = (short)(s + 1))
      if ((entries[s] != null) && (column < entries[s].length) && (entries[s][column] == value))
        return s;
    return -1;
  }

  /**
   * Adds levels × gemValues[b] to a fixed attributes slot for each positive growth entry, so
   * building the text also changes the save. For example, levels=2 and gemValues[2]=5 add 10 to
   * attributes[11]. Entry 12 also adds Balance.expRates[1] × levels. Returns an empty string when
   * levels is 0 or less.
   */
  private static String buildLevelUpText(EquipSave save, String heroName, byte levels) {
    StringBuffer text = new StringBuffer();
    if (levels > 0) {
      text.append("<1>" + heroName + "</>升到<1>" + save.attributes[0] + "级</>|");
      if (save.gemValues != null)
        for (byte b = 0; b < save.gemValues.length; b = (byte)(b + 1))
          if (save.gemValues[b] > 0) {
            int i = levels * save.gemValues[b];
            if (b == 0)
              save.attributes[13] += i;
            else if (b == 1)
              save.attributes[14] += i;
            else if (b == 2)
              save.attributes[11] += i;
            else if (b == 3)
              save.attributes[12] += i;
            else if (b == 4)
              save.attributes[15] += i;
            else if (b == 5)
              save.attributes[16] += i;
            else if (b == 6)
              save.attributes[32] += i;
            else if (b == 7)
              save.attributes[24] += i;
            else if (b == 8)
              save.attributes[25] += i;
            else if (b == 9)
              save.attributes[26] += i;
            else if (b == 10)
              save.attributes[27] += i;
            else if (b == 11)
              save.attributes[28] += i;
            else if (b == 12) {
              i += Balance.expRates[1] * levels;
              save.attributes[29] += i;
            } else if (b == 13) {
              save.attributes[30] += i;
            }
            text.append(Hero.attrNames[b] + "<1>+" + i + "</>，");
          }
      if ((text.length() > 0) && (text.toString().charAt(text.toString().length() - 1) == '，')) {
        text.deleteCharAt(text.toString().length() - 1);
        text.append("|");
      }
    }
    return text.toString();
  }

  /**
   * Same growth-to-stat mapping as buildLevelUpText, applied to hero.stats. Mode 0 with a canvas
   * draws each line on the canvas, and the level line there omits the hero name. Any other call
   * builds the returned text. Returns null for a hero not in the party.
   */
  public static String levelUp(Hero hero, byte levels, Canvas canvas, int mode)
  {
    if (!hero.inParty)
      return null;
    StringBuffer text = new StringBuffer();
    if (levels > 0) {
      if ((mode == 0) && (canvas != null)) {
        canvas.addLine("升到<1>" + hero.stats[0] + "级</>", null, 3618615);
      } else
        text.append("<1>" + hero.name + "</>升到<1>" + hero.stats[0] + "级</>|");
      if (hero.growth != null) {
        for (byte b = 0; b < hero.growth.length; b = (byte)(b + 1))
          if (hero.growth[b] > 0) {
            int i = levels * hero.growth[b];
            if (b == 0) {
              hero.calcMaxHp();
              hero.stats[13] += i;
              hero.calcMaxHp();
            } else if (b == 1) {
              hero.calcMaxMp();
              hero.stats[14] += i;
              hero.calcMaxMp();
            } else if (b == 2) {
              hero.calcAttack();
              hero.stats[11] += i;
              hero.calcAttack();
            } else if (b == 3) {
              hero.calcDefense();
              hero.stats[12] += i;
              hero.calcDefense();
            } else if (b == 4) {
              hero.calcMagic();
              hero.stats[15] += i;
              hero.calcMagic();
            } else if (b == 5) {
              hero.calcSpeed();
              hero.stats[16] += i;
              hero.calcSpeed();
            } else if (b == 6) {
              hero.calcLuck();
              hero.stats[32] += i;
              hero.calcLuck();
            } else if (b == 7) {
              hero.stats[24] += i;
            } else if (b == 8) {
              hero.stats[25] += i;
            } else if (b == 9) {
              hero.stats[26] += i;
            } else if (b == 10) {
              hero.stats[27] += i;
            } else if (b == 11) {
              hero.stats[28] += i;
            } else if (b == 12) {
              i += Balance.expRates[1] * levels;
              hero.stats[29] += i;
            } else if (b == 13) {
              hero.stats[30] += i;
            }
            if ((mode == 0) && (canvas != null)) {
              canvas.addLine(Hero.attrNames[b] + "<1>+" + i + "</>", null, 3618615);
            } else
              text.append(Hero.attrNames[b] + "<1>+" + i + "</>，");
          }
        if ((text.length() > 0) && (text.toString().charAt(text.toString().length() - 1) == '，')) {
          text.deleteCharAt(text.toString().length() - 1);
          text.append("|");
        }
      }
      // After the growth, stats[3] and stats[5] are set to the freshly computed maximum HP and MP.
      hero.stats[3] = hero.calcMaxHp();
      hero.stats[5] = hero.calcMaxMp();
    }
    return text.toString();
  }

  /**
   * Applies the same growth as levelUp without the calc calls around each raise. It returns plain
   * text without markup and without a trailing "|". Returns null for a hero not in the party.
   */
  public static String levelUpQuietly(Hero hero, byte levels) {
    if (!hero.inParty)
      return null;
    StringBuffer text = new StringBuffer();
    if (levels > 0) {
      if (hero.growth != null) {
        for (byte b = 0; b < hero.growth.length; b = (byte)(b + 1))
          if (hero.growth[b] > 0) {
            int i = levels * hero.growth[b];
            if (b == 0) {
              hero.stats[13] += i;
            } else if (b == 1) {
              hero.stats[14] += i;
            } else if (b == 2) {
              hero.stats[11] += i;
            } else if (b == 3) {
              hero.stats[12] += i;
            } else if (b == 4) {
              hero.stats[15] += i;
            } else if (b == 5) {
              hero.stats[16] += i;
            } else if (b == 6) {
              hero.stats[32] += i;
            } else if (b == 7) {
              hero.stats[24] += i;
            } else if (b == 8) {
              hero.stats[25] += i;
            } else if (b == 9) {
              hero.stats[26] += i;
            } else if (b == 10) {
              hero.stats[27] += i;
            } else if (b == 11) {
              hero.stats[28] += i;
            } else if (b == 12) {
              i += Balance.expRates[1] * levels;
              hero.stats[29] += i;
            } else if (b == 13) {
              hero.stats[30] += i;
            }
            text.append(Hero.attrNames[b] + "+" + i + "，");
          }
        if ((text.length() > 0) && (text.toString().charAt(text.toString().length() - 1) == '，')) {
          text.deleteCharAt(text.toString().length() - 1);
        }
      }
      hero.stats[3] = hero.calcMaxHp();
      hero.stats[5] = hero.calcMaxMp();
    }
    return text.toString();
  }

  /**
   * Draws the label, the old number, an arrow and the new number, with both numbers using frame
   * 35. It does nothing without a canvas or a digit image.
   */
  public static void drawCompare(Canvas canvas, String label, int oldValue, int newValue, Image digits, int x, int y)
  {
    if ((canvas != null) && (digits != null)) {
      if (arrowImage == null)
        arrowImage = ImageLoader.loadImage("/sys/arrow05.png", 0);
      canvas.drawTextLine(label, 3618615);
      canvas.addSpacing(2);
      Task.drawScaledImage(canvas, digits, x, y, oldValue, 35);
      if (arrowImage != null)
        canvas.addImage(arrowImage, arrowImage.getWidth() / 2, arrowImage.getHeight(), 1);
      canvas.addSpacing(8);
      Task.drawScaledImage(canvas, digits, x, y, newValue, 35);
      canvas.setAlignment((byte)0);
    }
  }

  /**
   * Draws a number with a digit-strip image. Despite its name, pAnchor is the number being drawn,
   * not an anchor. When GameConfig.cutImg is positive the split digit images are queued on the
   * canvas instead of drawn now. Each queued entry adds one element to imageQueue, one {pFrame}
   * row to queueOffsets and one length of 6 to queueLengths, so the three stay index-aligned.
   */
  private static void drawScaledImage(Canvas c,Image pImg, int pX, int pY, int pAnchor, int pFrame)
  {
	if(c==null)
		return;
	if(pImg==null)
		return;

	if(GameConfig.cutImg>0)
	{
		// A null result from splitDigitImages queues nothing, so the three queues stay the same
		// length.
		Image [] is=MenuRenderer.splitDigitImages(pAnchor,pImg,pX,pY);

		// queue the split digit images for later drawing
		if(is!=null)
		{
		  if(c.imageQueue==null)
		  {
		  	// When the queue is first created, offsets and lengths are cleared so that all three
		  	// start empty and aligned.
		  	c.imageQueue=new Vector();
		  	c.queueOffsets=null;
		  	c.queueLengths=null;
		  }
		  c.imageQueue.addElement(is);

		  c.queueOffsets=DrawUtil.append(c.queueOffsets,new int[]{pFrame});

		  c.queueLengths=DrawUtil.append(c.queueLengths,6);
		}
	}
	else
	{
		// Without cut images, the whole number is drawn at once from the digit indices of the
		// value.
		c.drawImageEx(pImg,pX,pY,MenuRenderer.digitsToShortIndices(pAnchor),pFrame);
	}
  }

  /**
   * Clears every static table, including finishedTaskIds, so the next indexOf reloads the file.
   * loadTasks puts the finished ids back after calling this; other callers lose them.
   */
  public static void reset()
  {
    finishedTaskIds = null;
    taskIds = null;
    taskNames = null;
    taskDescriptions = null;
    taskParams = null;
    bonusRules = null;
    conditionRules = null;
    itemRules = null;
    images = null;
    arrowImage = null;
  }

  /**
   * Lists the description, a state taken from canComplete() rather than from status, and one line
   * per reward type. This mirrors showReward's text without applying any reward.
   */
  public final void describe(Canvas canvas) {
    if (canvas == null)
      return;
    canvas.addLine("<0xffe25c-0xee7217>说明：</>", "|", 3618615);
    int i = Task.indexOf(this.taskId);
    canvas.addLine(i >= 0 ? taskDescriptions[i] : "", "|", 3618615);
    String state;
    if (canComplete())
      state = "状态：已完成";
    else
      state = "状态：未完成";
    canvas.addLine("<0xffe25c-0xee7217>" + state + "</>", null, 3618615);
    if (hasReward()) {
      byte category = 0;
      short frame = 0;
      canvas.addLine("<0xffe25c-0xee7217>奖励：</>", null, 3618615);
      short[][] pairs;
      short index;
      if ((pairs = Task.getBonusPairs(this.taskId, 4)) != null) {
        for (byte b = 0; b < pairs.length; b = (byte)(b + 1))
          if ((index = Equipment.findIndex(pairs[b][0])) >= 0) {
            canvas.drawTextLine(Equipment.names[index] + " x " + pairs[b][1], 3618615);
            canvas.setAlignment((byte)0);
          }
      }
      if ((pairs = Task.getBonusPairs(this.taskId, 3)) != null) {
        for (byte b = 0; b < pairs.length; b = (byte)(b + 1))
          if ((index = Inventory.findIndex(pairs[b][0])) >= 0)
          {
            // category and frame keep their last values when effectValues is null, so an item icon
            // then reuses the previous item's icon, or category 0 and frame 0 for the first item.
            if (Inventory.effectValues != null)
              category = Inventory.effectValues[index][0];
            Image icon = Equipment.getIcon(category);
            byte iconX = Equipment.getIconOffset(category)[0];
            byte iconY = Equipment.getIconOffset(category)[1];
            if (Inventory.effectValues != null)
              frame = (short)(Inventory.effectValues[index][1] - 1);
            if (icon != null)
              canvas.addImage(icon, iconX, iconY, frame);
            canvas.drawTextLine(Inventory.names[index] + " x " + pairs[b][1], 3618615);
            canvas.setAlignment((byte)0);
          }
      }
      short[] bonus;
      if (((bonus = Task.getBonus(this.taskId, 1)) != null) && (bonus[0] > 0))
      {
        canvas.addLine("经验：" + bonus[0], null, 3618615);
      }
      int value;
      if ((value = Task.getBonusValue(this.taskId, 2)) > 0)
        canvas.addLine("银两：" + value, null, 3618615);
      if ((pairs = Task.getBonusPairs(this.taskId, 5)) != null) {
        for (byte b = 0; b < pairs.length; b = (byte)(b + 1)) {
          short heroId = pairs[b][0];
          if ((index = GameData.findRole(heroId)) >= 0) {
            byte skill = (byte)pairs[b][1];
            canvas.addLine(GameData.roleNames[index] + "学到技能：" + Skill.getSkillName(skill), null, 3618615);
          }
        }
      }
      if ((value = Task.getBonusValue(this.taskId, 7)) > 0)
        canvas.addLine("声望：" + value, null, 3618615);
      if (((bonus = Task.getBonus(this.taskId, 8)) != null) && (bonus.length >= 2) && (bonus[1] > 0))
      {
        canvas.addLine(Hero.attrNames[bonus[0]] + "：" + bonus[1], null, 3618615);
      }

      if ((value = Task.getBonusValue(this.taskId, 13)) > 0)
        canvas.addLine("战斗胜利获得经验+" + value + "%", null, 3618615);
      if ((value = Task.getBonusValue(this.taskId, 14)) > 0)
        canvas.addLine("战斗胜利回复生命法力+" + value, null, 3618615);
      if ((value = Task.getBonusValue(this.taskId, 15)) > 0)
        canvas.addLine("战斗胜利获得银两+" + value + "%", null, 3618615);
    }
  }

  /**
   * Accepts every task whose param 0 is 3 or more. accept skips tasks that are already in the
   * active list.
   */
  public static void autoAcceptSpecial()
  {
    Task.loadTasks();
    for (short s = 0; (taskIds != null) && (s < taskIds.length); s = (short)(s + 1))
      if (taskParams[s][0] >= 3)
        Task.accept(taskIds[s]);
  }

  /**
   * For a type above 6, this sums that bonus value over finished tasks of kinds 3–5. Otherwise it
   * sums the type-8 attribute amounts that name that attribute.
   */
  public static int sumTaskValue(int type)
  {
    // For example, type 7 with two finished kind-3 tasks whose type-7 bonuses are 10 and 15 gives
    // 25. For a type of 6 or below, getBonus(…, 8) returns {attr, amount}, and the amount counts
    // only when attr equals type.
    int i = 0;
    if (finishedTaskIds != null) {
      byte[] kinds = { 3, 4, 5 };
      for (int j = 0; j < finishedTaskIds.length; j++) {
        short index;
        if (((index = Task.indexOf(finishedTaskIds[j])) >= 0) &&
          (taskParams != null) && (taskParams[index] != null) &&
          (DrawUtil.contains(kinds, (byte)taskParams[index][0]))) {
          if (type > 6) {
            i += Task.getBonusValue(finishedTaskIds[j], type);
          } else {
            short[] bonus;
            if (((bonus = Task.getBonus(finishedTaskIds[j], 8)) != null) && (bonus.length >= 2) && (bonus[0] == type) && (bonus[1] > 0))
            {
              i += bonus[1];
            }
          }
        }
      }
    }
    return i;
  }

  /**
   * Returns an empty string for an id that has no table row.
   */
  public final String getName()
  {
    int i = Task.indexOf(this.taskId);
    if (i >= 0)
      return taskNames[i];
    return "";
  }
}
