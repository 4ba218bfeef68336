/**
 * Parses the enemy definitions in /data/enemy.txt once into static tables, one entry per row, and
 * builds enemy instances that each copy one row. findIndex calls load() on every lookup, so the
 * tables fill lazily on first use; the constructor finds its row through findIndex. After reset()
 * the next load parses the file again. An id with no row leaves every instance field at its
 * default.
 */
public final class EnemyData {

   /**
    * Number of integer stats per row, read from columns 3 to 12.
    */
   private static byte statCount = 10;
   static String[] descriptions;
   static String[] enemyNames;
   static String[] enemyTitles;
   static short[] enemyIds;
   private static int[][] enemyStats;
   private static short[][] skillIds;
   private static short[][] skillLevels;
   private static short[][] itemIds;
   private static short[][] itemCounts;
   private static short[][][] attackPatterns;
   private static short[][] attributes;
   private static short[] goldRewards;
   private static byte[] flags;
   /**
    * The text between "attack:" and "attackEnd" is read on the first load only; reset() does not
    * clear it.
    */
   static String attackText;
   int[] stats;
   short[] skillIdList;
   short[] skillLevelList;
   short[] itemIdList;
   short[] itemCountList;
   short[][] attackPatternList;
   short[] attributeValues;
   short goldReward;
   byte flag;


   public static void reset() {
      enemyIds = null;
      itemCounts = null;
      itemIds = null;
      skillLevels = null;
      skillIds = null;
      enemyTitles = null;
      enemyNames = null;
      enemyStats = null;
      attackPatterns = null;
      flags = null;
	  descriptions = null;
	  attributes = null;
	  goldRewards = null;
   }

   public static void load() {
	   // enemyNames serves as the loaded marker; it is null until a parse succeeds or after
	   // reset().
	   if(enemyNames==null){
		  String data = DrawUtil.readText("/data/enemy.txt");
		  if(attackText==null){
			  attackText = DrawUtil.extractSection(data, "attack:", "attackEnd");
		  }
		  String[][] fields;
		  if((fields = DrawUtil.parseSections(data, "enemy:", "end", null, "\t")) != null) {
			  // Clears the earlier tables before refilling, since ids, names, titles, gold and
			  // descriptions are appended one row at a time.
			  reset();
			  enemyStats = new int[fields.length][];
			  skillIds = new short[fields.length][];
			  skillLevels = new short[fields.length][];
			  itemIds = new short[fields.length][];
			  itemCounts = new short[fields.length][];
			  attackPatterns = new short[fields.length][][];
			  attributes = new short[fields.length][];
			  flags = new byte[fields.length];

			  for (short i = 0; i < fields.length; ++i) {
				  enemyIds = DrawUtil.append(enemyIds, DrawUtil.parseShort(fields[i][0]));
				  enemyNames = DrawUtil.append(enemyNames, fields[i][1]);
				  enemyTitles = DrawUtil.append(enemyTitles, fields[i][2]);
				  enemyStats[i] = new int[statCount];

				  for (int col = 0; col < statCount; ++col) {
					  enemyStats[i][col] = DrawUtil.parseInt(fields[i][col + 3]);
				  }

				  // Columns 13 and 14 hold matching comma lists of skill ids and levels, such as
				  // "3,7" and "2,5"; "-1" or "0" means none and leaves the row null.
				  if (!fields[i][13].equals("-1") && !fields[i][13].equals("0")) {
					  skillIds[i] = DrawUtil.splitShorts(fields[i][13], ",");
					  skillLevels[i] = DrawUtil.splitShorts(fields[i][14], ",");
				  }

				  // Columns 15 and 16 pair item ids with counts in the same way.
				  if (!fields[i][15].equals("-1") && !fields[i][15].equals("0")) {
					  itemIds[i] = DrawUtil.splitShorts(fields[i][15], ",");
					  itemCounts[i] = DrawUtil.splitShorts(fields[i][16], ",");
				  }

				  if (fields[i].length >= 18 && !fields[i][17].equals("-1") && !fields[i][17].equals("0")) {
					  // Column 17 is split on "|" and then on "," into rows of shorts.
					  attackPatterns[i] = MenuRenderer.parseShortGrid(fields[i][17], "|", ",");
				  }

				  if (!fields[i][18].equals("-1") && !fields[i][18].equals("0")) {
					  attributes[i] = DrawUtil.splitShorts(fields[i][18], ",");
				  }

				  // Column 19 is the gold reward and column 20 the description.
				  goldRewards = DrawUtil.append(goldRewards, DrawUtil.parseShort(fields[i][19]));
				  descriptions = DrawUtil.append(descriptions, fields[i][20]);
				  // A row without a twenty-second column keeps a flag of zero.
				  if (fields[i].length >= 22) {
					  flags[i] = DrawUtil.parseByte(fields[i][21]);
				  }
			  }
		  }
	  }
   }

   /**
    * Copies every array out of the row, so changes to an instance never reach the shared tables.
    * The level and count lists are read at the same indices as their id lists.
    */
   public EnemyData(int enemyId, String name) {
      short index;
      if((index = findIndex(enemyId)) >= 0) {
         this.stats = new int[statCount];

         for(byte i = 0; i < statCount; ++i) {
            this.stats[i] = enemyStats[index][i];
         }

         if(skillIds[index] != null) {
            int len = skillIds[index].length;
            this.skillIdList = new short[len];
            this.skillLevelList = new short[len];

            for(byte i = 0; i < len; ++i) {
               this.skillIdList[i] = skillIds[index][i];
               this.skillLevelList[i] = skillLevels[index][i];
            }
         }

         if(itemIds[index] != null) {
            int len = itemIds[index].length;
            this.itemIdList = new short[len];
            this.itemCountList = new short[len];

            for(byte i = 0; i < len; ++i) {
               this.itemIdList[i] = itemIds[index][i];
               this.itemCountList[i] = itemCounts[index][i];
            }
         }

         if(attackPatterns[index] != null) {
            int len = attackPatterns[index].length;
            this.attackPatternList = new short[len][];

            for(byte i = 0; i < len; ++i) {
               int sublen = attackPatterns[index][i].length;
               this.attackPatternList[i] = new short[sublen];

               for(byte j = 0; j < sublen; ++j) {
                  this.attackPatternList[i][j] = attackPatterns[index][i][j];
               }
            }
         }

         // Only the first two attribute values are kept; a row with none starts from two zeros.
         this.attributeValues = attributes[index] == null ? new short[2] : new short[]{attributes[index][0], attributes[index][1]};
         if(this.attributeValues.length != 2) {
            System.out.println("怪物" + 5 + "行属性数据错误");
         }

         // A first attribute of 0, including the two-zero default, is replaced by
         // MenuRenderer.randomInRange(1, 5).
         if(this.attributeValues[0] == 0) {
            this.attributeValues[0] = (byte) MenuRenderer.randomInRange(1, 5);
         }

         this.goldReward = goldRewards[index];
         if(flags != null) {
            this.flag = flags[index];
         }

      }
   }

   /**
    * Linear search, and the first matching row wins; an id of 0 or below, or an unloaded table,
    * returns -1.
    */
   public static short findIndex(int enemyId) {
	   load();
      short result = -1;

      for(short i = 0; enemyId > 0 && enemyIds != null && i < enemyIds.length; ++i) {
         if(enemyIds[i] == enemyId) {
            result = i;
            break;
         }
      }

      return result;
   }

}
