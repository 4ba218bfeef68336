/**
 * Runs the scene's scripts. A script is the block "script<N>:" ... "script<N>End" of
 * /data/script.txt, one command a line, cells split by TAB:
 *
 *   say     <roleId>.<text>      a dialogue line; consecutive say lines share one window
 *   ask     <option>|<option>    options in the dialogue window; the chosen one is kept
 *   case    <option>  <label>    go to the label when that option was chosen
 *   phase   <n>  <label>         go to the label when the last battle ended with n (1 won, 0 fled, -1 lost)
 *   label   <name>               a jump target
 *   goto    <label>
 *   key     <key name>  <hint>   wait for the named key (左软键 右软键 上 下 左 右); the hint is shown,
 *                                and again on another key; on the map 左软键 also opens the menu
 *   notice  <text>               a short notice
 *   box     <text>               a message box; waits until it is closed
 *   services <shop id>  <entry>|<entry>   an NPC's function menu (买道具 买装备 卖道具 卖装备 镶嵌 离开);
 *                                          waits until it is closed
 *   buy     <kind>  <note>  <price>  <bonus silver>   one purchase in ItemShop (showFrame); waits
 *                                          until it is closed
 *   menu    <page>               open the in-game menu on a page; waits until it is closed
 *   battle  <enemy id>[,<enemy id>...]   a fight (BattleScreen.begin); waits until it ends, then
 *                                          "phase" branches on the outcome. Under cheatAll (a
 *                                          tutorial fight) the script's key and notice lines run
 *                                          during the fight, answered by battle keys; the next
 *                                          other line waits for its end
 *   silver  <n>                  give (or take, negative) silver
 *   item    <id>  <n>            give (or take, negative) n of an item
 *   combo   <roleId>  <tier>     the party role learns a new combo of tier moves (ComboSkill.addCombo)
 *   artifact <roleId>  <id>      the party role gets an artifact of /data/artifacts.txt
 *   task    accept|complete|handin|submit  <id>   Task.accept (when Task.canAccept allows it),
 *                                          complete, handIn (the reward, off the list,
 *                                          the marker cleared), submit; a reward box shown is
 *                                          waited for
 *   iftask  <id>  none|active|done|handed  <label>   go to the label when the task is in that state
 *                                          (done: can be handed in)
 *   chapter <n>                  show chapter n of /data/story.txt; waits until it is done
 *   scene   <id>  [entry]        enter a scene (ends this script)
 *   emotion <roleId>  <anim>     play an emotion over a character; waits until it has played
 *   flag    cheatAll|blockFlee|noShop  0|1
 *   end
 *
 * A waiting command is resumed through jump(code) by the screen it opened: 0 chapter, battle or
 * message box action done; 2 emotion played; 3 dialogue window or message box closed, or a key
 * pressed. A menu, NPC menu, shop or purchase is waited for until it is closed, whatever closes it.
 * The scene calls update() every frame; the run goes on there.
 */
final class ScriptRunner
{
    /** Waiting for the key named by currentCommand; cleared by the key handler that sees it. */
    boolean running;
    /** The key a "key" command waits for: 左软键, 右软键, 上, 下, 左, 右. */
    String currentCommand;
    /** The hint shown again on a wrong key. */
    String message;
    /** How the last battle ended: 0 fled, 1 won, -1 lost. */
    int phase;
    /** Battle tutorial: skills and combos cost nothing and the script steps after every key. */
    boolean cheatAll;
    /** Fleeing is refused, and a lost battle does not send the player back. */
    boolean blockFlee;
    /** The battle shop and the ultimate are refused. */
    boolean noShop;
    /** Resumed with 3 when the message box closes. */
    boolean waiting;
    /** The in-game menu was opened by the script: BACK on a page closes it whole. */
    boolean waitingResume;
    /** The command being run; choices are set while an "ask" waits. */
    Command current;

    /** One script line. */
    static final class Command
    {
        /**
         * cells[0] is the command name; the others are its arguments.
         */
        String[] cells;
        /**
         * Set only by "ask"; "case" lines compare against the option kept in choice, not against
         * these.
         */
        String[] choices;
    }

    /**
     * What the run waits for. WAIT_NONE lets update() run the next line.
     */
    private static final byte WAIT_NONE = 0;
    private static final byte WAIT_CODE = 1;
    private static final byte WAIT_KEY = 2;
    // Until the NPC menu, shop or purchase it opened is closed and the map shows again.
    private static final byte WAIT_SCREEN = 3;
    private static final byte WAIT_CHAPTER = 4;

    private String[][] rows;
    private int pc;
    private byte waitFor;
    private int waitCode;
    private String choice;
    // A tutorial fight (cheatAll) runs while the script goes on.
    private boolean fighting;

    /** Starts script id, dropping the one that runs; ids of 0 or less, or a missing block, run nothing. */
    final void start(int id) {
        // Stopping first clears the old script's flags even when the new id runs nothing.
        stop();
        if (id <= 0) {
            return;
        }
        this.rows = DrawUtil.parseSections(DrawUtil.readText("/data/script.txt"), "script" + id + ":", "script" + id + "End", null, "\t");
        this.pc = 0;
    }

    /** Ends the run and clears the flags it set. */
    final void stop() {
        this.rows = null;
        this.current = null;
        this.waitFor = WAIT_NONE;
        this.running = false;
        this.waiting = false;
        this.waitingResume = false;
        this.cheatAll = false;
        this.blockFlee = false;
        this.noShop = false;
        this.choice = null;
        this.fighting = false;
    }

    /** True while a script runs or waits. */
    final boolean isActive() {
        return this.rows != null;
    }

    /** Resumes a run that waits for this code; other codes are ignored. */
    final void jump(int code) {
        // A code other than the one waited for leaves the wait as it is, so a stray 3 does not end
        // a battle wait.
        if (this.waitFor == WAIT_CODE && code == this.waitCode) {
            this.waitFor = WAIT_NONE;
        } else if (this.waitFor == WAIT_CHAPTER && code == 0) {
            // A chapter that leads into no scene is closed here.
            Game.ScreenSize.scene.chapterScreen = null;
            this.waitFor = WAIT_NONE;
        } else if (this.waitFor == WAIT_KEY && code == 3) {
            // Clearing running also ends the polled key wait in update().
            this.running = false;
            this.waitFor = WAIT_NONE;
        }
    }

    /** A chapter is shown: the run waits until it ends (jump(0)) or leads into a scene. */
    final void waitChapter() {
        this.waitFor = WAIT_CHAPTER;
    }

    /** The option chosen in the dialogue window. */
    final void select(String option) {
        this.choice = option;
    }

    /** True when key is the one the "key" command names. */
    final boolean acceptsKey(int key) {
        String name = this.currentCommand;
        if (name == null) {
            return false;
        }
        if (name.equals("左软键")) {
            // Key 8 counts as the left soft key as well as SELECT.
            return key == KeyCodes.SELECT || key == 8;
        }
        if (name.equals("右软键")) {
            return key == KeyCodes.BACK;
        }
        return name.equals("上") && key == 1 || name.equals("下") && key == 6
                || name.equals("左") && key == 2 || name.equals("右") && key == 5;
    }

    /** Runs commands until one waits or the script ends. */
    final void update() {
        GameScene scene = Game.ScreenSize.scene;
        if (this.rows == null || scene == null) {
            return;
        }
        // These waits end by polling, not by jump(). A key wait ends once running is cleared, a
        // screen wait once no menu is open and subState is back to 0, a chapter wait once
        // chapterScreen is gone.
        if (this.waitFor == WAIT_KEY && !this.running
                || this.waitFor == WAIT_SCREEN && scene.mainMenu == null && scene.subState == 0
                || this.waitFor == WAIT_CHAPTER && scene.chapterScreen == null) {
            this.waitFor = WAIT_NONE;
            this.waitingResume = false;
        }
        // A notice may have replaced the hint during the fight, so the hint is shown again while
        // the key is awaited.
        if (this.fighting && this.running && Game.ScreenSize.noticeText == null) {
            // The fight loads after the key line has shown its hint: it stays up until the key.
            Game.ScreenSize.showMessage(this.message, true);
        }
        // Lines run back to back in one frame until one waits. A goto cycle must pass a waiting
        // line, or this loop never returns.
        while (this.waitFor == WAIT_NONE && this.rows != null) {
            if (this.pc >= this.rows.length) {
                stop();
                return;
            }
            if (this.fighting) {
                String next = this.rows[this.pc][0];
                // The tutorial fight is over once the sub screen is gone.
                this.fighting = scene.subScreen != null;
                // pc is not advanced here, so the held line runs after the fight ends with code 0.
                if (this.fighting && !next.equals("key") && !next.equals("notice")) {
                    waitCode(0);
                    return;
                }
            }
            this.current = new Command();
            // pc moves past the line before it runs, so "say" and goTo can set it further.
            this.current.cells = this.rows[this.pc++];
            try {
                if (execute(scene, this.current.cells)) {
                    // A scene is loading; its own script starts with it.
                    return;
                }
            } catch (RuntimeException e) {
                // A broken line (a bad number, a missing cell) ends the script, not the game.
                e.printStackTrace();
                // Stopping also clears the flags, so a broken line cannot leave cheatAll or
                // blockFlee on.
                stop();
            }
        }
    }

    // Runs one line; true when the run must stop for this frame.
    private boolean execute(GameScene scene, String[] c) {
        String name = c[0];
        // Missing second and third cells read as "". c[3] and c[4] are not guarded, and a short
        // line throws into update()'s catch.
        String a = c.length > 1 ? c[1] : "";
        String b = c.length > 2 ? c[2] : "";
        if (name.equals("say")) {
            String[] lines = { a };
            // Merging stops at the first non-say line or at a say line with no text cell.
            while (this.pc < this.rows.length && this.rows[this.pc][0].equals("say") && this.rows[this.pc].length > 1) {
                lines = DrawUtil.append(lines, this.rows[this.pc++][1]);
            }
            scene.showDialog(lines, null);
            waitCode(3);
        } else if (name.equals("ask")) {
            this.current.choices = split(a, '|');
            // Cleared so an option chosen at an earlier "ask" cannot match this one's "case"
            // lines.
            this.choice = null;
            scene.showDialog(null, this.current.choices);
            waitCode(3);
        } else if (name.equals("case")) {
            // With no option chosen, choice is null and no case matches.
            if (a.equals(this.choice)) {
                goTo(b);
            }
        } else if (name.equals("phase")) {
            if (DrawUtil.parseShort(a) == this.phase) {
                goTo(b);
            }
        } else if (name.equals("goto")) {
            goTo(a);
        } else if (name.equals("key")) {
            this.currentCommand = a;
            this.message = b;
            this.running = true;
            Game.ScreenSize.showMessage(b, true);
            // A key wait is held by running, not by a code; jump(3) or the key handler ends it.
            this.waitFor = WAIT_KEY;
        } else if (name.equals("notice")) {
            Game.ScreenSize.showMessage(a, true);
        } else if (name.equals("box")) {
            // Marks the box as the script's; its close resumes the run with 3.
            this.waiting = true;
            Game.ScreenSize.showMessage(a, (byte)0, 0);
            waitCode(3);
        } else if (name.equals("services")) {
            scene.openServices(DrawUtil.parseShort(a), split(b, '|'));
            this.waitFor = WAIT_SCREEN;
        } else if (name.equals("buy")) {
            // Needs five cells: kind, note, price and bonus silver.
            scene.showFrame(DrawUtil.parseByte(a), b, DrawUtil.parseInt(c[3]), DrawUtil.parseInt(c[4]), (byte)0, (byte)1);
            this.waitFor = WAIT_SCREEN;
        } else if (name.equals("battle")) {
            BattleScreen.begin(DrawUtil.splitShorts(a, ","));
            // With no party or no known enemy no fight starts, and the script goes on.
            if (scene.subScreen != null) {
                // A tutorial fight does not wait here; update() holds every later line but key and
                // notice until the fight ends.
                this.fighting = this.cheatAll;
                if (!this.fighting) {
                    waitCode(0);
                }
            }
        } else if (name.equals("menu")) {
            // Set before the menu opens, so BACK on the first page already closes it whole.
            this.waitingResume = true;
            Player.openMenu(DrawUtil.parseShort(a));
            this.waitFor = WAIT_SCREEN;
        } else if (name.equals("silver")) {
            GameData.addGold(DrawUtil.parseInt(a));
        } else if (name.equals("item")) {
            int n = DrawUtil.parseInt(b);
            // n of 0 goes to removeItem with 0.
            if (n > 0) {
                Inventory.addItem(DrawUtil.parseShort(a), n);
            } else {
                Inventory.removeItem(DrawUtil.parseShort(a), -n);
            }
        } else if (name.equals("combo")) {
            ComboSkill.addCombo(Sprites.findSpriteByRole(DrawUtil.parseShort(a)), DrawUtil.parseByte(b));
        } else if (name.equals("artifact")) {
            Hero hero = Sprites.findSpriteByRole(DrawUtil.parseShort(a));
            if (hero != null) {
                Artifact.addArtifact(hero, DrawUtil.parseShort(b));
            }
        } else if (name.equals("task")) {
            int id = DrawUtil.parseShort(b);
            if (a.equals("accept")) {
                if (Task.canAccept(id)) {
                    Task.accept(id);
                }
            } else if (a.equals("complete")) {
                Task.complete(id);
            } else if (a.equals("handin")) {
                Task.handIn(id);
            } else if (a.equals("submit")) {
                Task.submit(id);
            }
            // Only a dialog box opened by the task call makes the run wait.
            if (Game.ScreenSize.dialogBox != null) {
                // The reward box resumes the run when it is closed.
                waitCode(0);
            }
        } else if (name.equals("iftask")) {
            if (taskState(DrawUtil.parseShort(a)).equals(b)) {
                goTo(c[3]);
            }
        } else if (name.equals("chapter")) {
            scene.showChapter(DrawUtil.parseShort(a));
        } else if (name.equals("scene")) {
            // The stop comes before enterScene, so the new scene can start its own script
            // unhindered.
            stop();
            scene.needReload = true;
            // With no entry cell, entry 0 is used.
            scene.enterScene(DrawUtil.parseShort(a), b.length() > 0 ? DrawUtil.parseShort(b) : 0);
            return true;
        } else if (name.equals("emotion")) {
            // When no emotion is shown, the run goes on at once.
            if (scene.showEmotion(DrawUtil.parseShort(a), DrawUtil.parseShort(b))) {
                waitCode(2);
            }
        } else if (name.equals("flag")) {
            // Any value but "1" turns the flag off.
            boolean on = b.equals("1");
            if (a.equals("cheatAll")) {
                this.cheatAll = on;
            } else if (a.equals("blockFlee")) {
                this.blockFlee = on;
            } else if (a.equals("noShop")) {
                this.noShop = on;
            }
        } else if (name.equals("end")) {
            stop();
        }
        // "label" lines and unknown commands do nothing.
        return false;
    }

    // none, active, done (can be handed in) or handed.
    private static String taskState(int id) {
        // Handed-in tasks are checked first, so a handed task never reads as none.
        if (DrawUtil.contains(Task.finishedTaskIds, id)) {
            return "handed";
        }
        int at = Task.indexOfTask(GameData.tasks, id);
        return at < 0 ? "none" : GameData.tasks[at].canComplete() ? "done" : "active";
    }

    private void waitCode(int code) {
        this.waitFor = WAIT_CODE;
        this.waitCode = code;
    }

    private void goTo(String label) {
        // The first matching label wins. An unknown label leaves pc alone, and the run goes on
        // with the next line.
        for (int i = 0; i < this.rows.length; i++) {
            if (this.rows[i].length > 1 && this.rows[i][0].equals("label") && this.rows[i][1].equals(label)) {
                this.pc = i + 1;
                return;
            }
        }
    }

    /**
     * Empty fields are kept: "a||b" gives a, "", b; "" gives one empty string; a trailing
     * separator gives a trailing "".
     */
    private static String[] split(String s, char sep) {
        String[] parts = new String[0];
        int from = 0;
        for (int at; (at = s.indexOf(sep, from)) >= 0; from = at + 1) {
            parts = DrawUtil.append(parts, s.substring(from, at));
        }
        return DrawUtil.append(parts, s.substring(from));
    }
}
