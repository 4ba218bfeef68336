/*
 * Shows dialogue in a box at the bottom of the screen, either as paged text typed out line by line
 * or as a scrollable list of options. prepareText takes the entry at lineIndex, splits off an
 * optional speaker id, loads that speaker's face and name, places an emotion bubble over the
 * speaker and wraps the text in a Canvas. paint advances the typing on every second frame and
 * draws the page, the arrows and the cursor. handleKey reveals the page, scrolls, moves to the
 * next entry, or hands the chosen option to the scene's script runner. reset clears open together
 * with shared scene state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageWindow
{
    boolean open;
    /**
     * Dialogue entries; lineIndex picks the one shown, and each may wrap over several pages.
     */
    String[] lines;
    byte lineIndex;
    private String speakerName;
    String[] options;
    private byte optionCursor;
    /**
     * Either MODE_TEXT or MODE_OPTIONS; decides which half of paint and handleKey runs.
     */
    byte mode;
    private static byte MODE_TEXT = 0;
    static byte MODE_OPTIONS = 1;
    private short boxWidth;
    private short boxHeight;
    private short textWidth;
    /**
     * Height of the text area, which is visibleLines line spacings.
     */
    private short scrollHeight;
    private short padding = 8;
    private short margin = 8;
    /**
     * Rebuilt by prepareText for each entry. Holds the wrapped lines of the current entry.
     */
    private Canvas layout;
    private byte lineCount;
    private byte visibleLines;
    /**
     * Index of the first wrapped line on the visible page.
     */
    private byte topLine;
    private boolean canScrollUp;
    private boolean canScrollDown;
    /**
     * Shared by all windows. paint draws it as two frames of half its height, frame 0 for the up
     * arrow and frame 1 for the down arrow.
     */
    static Image arrowImage;
    private AnimationPlayer cursorAnim;
    private Image faceImage;
    /**
     * Wrapped line being typed. Lines above it on the page are drawn in full, lines below it not
     * at all.
     */
    private byte currentLine;
    /**
     * Revealed part of currentLine. It is compared with getLineWidth and used as the clip width in
     * pixels when that line is drawn.
     */
    private short charsShown;
    private byte lineSpacing;
    short speakerId;
    private Image boxImage;
    /**
     * When set, the box is drawn at y 1 instead of at the bottom of the screen.
     */
    boolean hidden;
    private Image headImage;
    /**
     * First option on screen. paint moves it so that optionCursor stays visible.
     */
    private byte optionTop;
    private boolean typing;

    public MessageWindow()
    {
        this.optionTop = 0;

        this.lineSpacing = 18;
        this.visibleLines = 3;
        this.speakerName = null;

        // Line spacing is the font height plus 3, but never less than 18: a 12 pixel font gives
        // 15, which is raised to 18.
        this.lineSpacing = ((byte)(DrawUtil.fontHeight + 3));
        if (this.lineSpacing < 18) {
            this.lineSpacing = 18;
        }

        // The box holds three lines plus padding above and below; with spacing 18 it is 3 * 18 +
        // 16 = 70 high.
        this.boxHeight = ((short)(this.visibleLines * this.lineSpacing + (this.padding << 1)));
        this.boxWidth = Game.ScreenSize.width;
        this.textWidth = ((short)(this.boxWidth - (this.padding << 1)));

        this.scrollHeight = ((short)(this.visibleLines * this.lineSpacing));
        if (arrowImage == null)
        {
            arrowImage = ImageLoader.loadImage("/sys/arrow11.png", 0);
        }

        if (this.cursorAnim == null)
        {
            this.cursorAnim = new AnimationPlayer();
            this.cursorAnim.load("/sys/anjian01.av", "/sys/pics", 0);
        }

        if (this.boxImage == null)
        {
            this.boxImage = ImageLoader.loadImage("/sys/pics/240dlfr01.png", 0);
        }
    }


    public final void reset()
    {
        this.open = false;
        this.lineIndex = 0;
        this.optionCursor = 0;
        this.mode = MODE_TEXT;

        // Drops the speaker's emotion bubble, so the next prepareText creates a new one.
        if (Game.ScreenSize.scene.emotionBubble != null)
        {
            Game.ScreenSize.scene.emotionBubble.visible = false;

            Game.ScreenSize.scene.emotionBubble = null;
        }

        // The arrow image is static, so clearing it here drops it for every window until the next
        // prepareText loads it again.
        arrowImage = null;

        Game.ScreenSize.scene.scriptRunner.jump(3);

        GameState.dirty = true;

        if (GameConfig.noCache)
        {
            ImageLoader.clearCache(0);
        }
    }

    // Reveals the rest of the visible page, or scrolls to the next page once it is fully shown
    private void advanceLine()
    {
        // The first press on a partly shown page jumps to its last line and reveals it fully. With
        // topLine 0, 3 visible lines and 5 lines in all, currentLine becomes 2.
        if ((this.currentLine < this.topLine + this.visibleLines - 1) && 
                (this.currentLine < this.lineCount - 1))
        {
            this.currentLine = ((byte)(this.topLine + this.visibleLines - 1));
            if (this.currentLine > this.lineCount - 1) {
                this.currentLine = ((byte)(this.lineCount - 1));
            }
            this.charsShown = this.layout.getLineWidth(this.currentLine);
            return;
        }else if (this.charsShown < this.layout.getLineWidth(this.currentLine))
        {
            this.currentLine = ((byte)(this.topLine + this.visibleLines - 1));
            if (this.currentLine > this.lineCount - 1) {
                this.currentLine = ((byte)(this.lineCount - 1));
            }
            this.charsShown = this.layout.getLineWidth(this.currentLine);
            return;
        }else if (this.topLine + this.visibleLines - 1 < this.lineCount - 1)
        {
            this.topLine = ((byte)(this.topLine + this.visibleLines));
        }

        // Keeps topLine on an existing line; 4 lines in all cap it at 3.
        if (this.topLine > this.lineCount - 1) {
            this.topLine = ((byte)(this.lineCount - 1));
        }
    }

    public final void prepareText()
    {
        if (GameConfig.noCache)
        {
            ImageLoader.clearCache(0);
        }
        String text = null;
        // An index outside lines leaves text null, so the old layout and line count are kept while
        // the typing state below is reset.
        if ((this.lineIndex >= 0) && 
                (this.lines != null) && (this.lineIndex < this.lines.length)) {
            text = this.lines[this.lineIndex];
        }
        this.speakerName = null;
        this.faceImage = null;
        if (arrowImage == null)
            arrowImage = ImageLoader.loadImage("/sys/arrow11.png", 0);

        // A line of the form "<speaker id>.<text>" names its speaker
        int i = text != null ? text.indexOf(".") : -1;
        // For an entry such as 12.Hello, the speaker id is 12 and the text is Hello. Only the
        // first dot splits it.
        if (i != -1)
        {
            this.speakerId = DrawUtil.parseShort(text.substring(0, i));

            String body = text.substring(i + 1);
            text = body;

            short role = GameData.findRole(this.speakerId);
			String facePath = null;
            if (role >= 0)
            {
                facePath = GameData.roleFaces[role];
                // Face names without a slash are looked up under /face/.
                if ((facePath != null) && (facePath.indexOf("/") < 0)) {
                    facePath = "/face/" + facePath;
                }
            }
            if ((facePath != null) && (!facePath.equals(""))) {
                this.faceImage = ImageLoader.loadImage(facePath, 0);
            }

            // Speaker 1 takes its name from the first party member instead of from the role table.
            if (this.speakerId == 1) {
                this.speakerName = ((Hero)GameData.party[0]).name;
            } else if (role >= 0) {
                this.speakerName = GameData.roleNames[role];
            }
            // A known speaker's name is prefixed in a colour tag for the layout to render.
            if (this.speakerName != null)
                text = "<0xff0000>" + this.speakerName + "：</>" + text;

            Hero speaker = Game.ScreenSize.scene.findHero(this.speakerId);
            // The bubble is created once and stays in the scene until reset clears it.
            if ((GameData.emotions != null) && (Game.ScreenSize.scene.emotionBubble == null))
            {
                Game.ScreenSize.scene.emotionBubble = new AnimationPlayer();

                Game.ScreenSize.scene.emotionBubble.load("/emotion/em.av", "/emotion/pics", 0);

                Game.ScreenSize.scene.emotionBubble.visible = false;
            }

            if ((speaker != null) && (Game.ScreenSize.scene.emotionBubble != null))
            {
                // The bubble sits 6 pixels right of the speaker's x and 3 pixels below the top of
                // the speaker's height.
                int j = (short)(speaker.x + 6);
                int k = (short)(speaker.y - speaker.height + 3);
                Game.ScreenSize.scene.emotionBubble.setPosition(j, k);

                Game.ScreenSize.scene.emotionBubble.visible = true;
            }
        }

        if (text != null)
        {
            // Each entry gets a fresh layout, placed at the padding and sized to the text area.
            this.layout = new Canvas();
            this.layout.setPosition(this.padding, 8);
            this.layout.setSize(this.textWidth, this.scrollHeight);
            this.layout.addLine(text, "\r\n", 1321063);
            this.lineCount = ((byte)this.layout.getLineCount());
        }

        // Every prepared entry starts in text mode at the top of its first page, with nothing
        // revealed.
        this.mode = MODE_TEXT;
        this.topLine = 0;
        this.currentLine = this.topLine;
        this.charsShown = 0;
        this.typing = true;
    }

    public final void paint(Graphics g)
    {
        if ((Game.ScreenSize.scene.subScreen != null) && (GameState.phase == 1)) {
            return;
        }
        if (!this.open) {
            return;
        }
        int i;
        // Typing moves on only on even frames, by DrawUtil.typeSpeed pixels per step, and then
        // goes to the next line on the page. It never passes the page's last line, which waits for
        // a key.
        if (Game.ScreenSize.frameCount % 2 == 0)
        {
            if (this.typing)
            {
                if (this.charsShown < this.layout.getLineWidth(this.currentLine)) {
                    this.charsShown = ((short)(this.charsShown + DrawUtil.typeSpeed));
                }
                else if ((this.currentLine < this.topLine + this.visibleLines - 1) && 
                        (this.currentLine < this.lineCount - 1))
                {
                    i = this.currentLine; this.currentLine = ((byte)(i + 1)); this.charsShown = 0;
                }

                // Typing ends once the last wrapped line is fully revealed.
                if ((this.currentLine >= this.lineCount - 1) && 
                        (this.charsShown >= this.layout.getLineWidth(this.currentLine)))
                {
                    this.typing = false;
                }
            }
        }

        i = Game.ScreenSize.height - this.boxHeight;
        if (this.hidden) {
            i = 1;
        }
        MenuScreen.drawFramedBox(g, 0, i, Game.ScreenSize.width, this.boxHeight, 3, this.boxImage);
        if (this.mode == MODE_TEXT)
        {
            if (this.faceImage != null)
            {
                g.drawImage(this.faceImage, 1, i, 36);
                int role;
                // For speaker 1, a head image is laid over the face when that role has one
                // particular name. It is loaded on first use and kept.
                if (this.speakerId == 1) {
                    role = GameData.findRole(this.speakerId);
                    if ((role >= 0) && (GameData.roleNames[role].equals("崇龙")))
                    {
                        if (this.headImage == null) {
                            this.headImage = ImageLoader.loadImage("/battle/240head00.png", 0);
                        }
                        if (this.headImage != null) {
                            g.drawImage(this.headImage, 4, i - 3, 36);
                        }
                    }
                }
            }
            int j = 0;
            // j adds up each line's height, so the lines stack from the top margin of the box.
            for (byte k = this.topLine; k < this.topLine + this.visibleLines; k++)
            {
                if ((this.layout != null) && (k < this.layout.getLineCount()))
                {
                    if (k < this.currentLine) {
                        this.layout.paintLine(g, k, this.padding, i + this.margin + j, 0);
                    } else if (k == this.currentLine)
                    {
                        int m = this.layout.getLineHeight(k);
                        // Clipping to charsShown pixels is what makes the current line look typed
                        // out.
                        g.setClip(this.padding, i + this.margin + j, this.charsShown, m);

                        this.layout.paintLine(g, k, this.padding, i + this.margin + j, 0);

                        // Afterwards the clip is set to the full screen.
                        g.setClip(0, 0, Game.ScreenSize.width, Game.ScreenSize.height);
                    }

                    j += this.layout.getLineHeight(k);
                }
            }

            // The arrow flags are recomputed on each paint. With topLine 3, 3 visible lines and 5
            // lines in all, the up arrow shows and the down arrow is hidden, since 5 >= 4.
            if (this.topLine > 0) {
                this.canScrollUp = true;
            }
            if (this.topLine + this.visibleLines - 1 < this.lineCount - 1) {
                this.canScrollDown = true;
            }
            if (this.topLine == 0) {
                this.canScrollUp = false;
            }
            if (this.topLine + this.visibleLines - 1 >= this.lineCount - 1) {
                this.canScrollDown = false;
            }
            int n;
            if ((this.canScrollUp) && (arrowImage != null))
            {
                n = this.boxWidth / 2;
                DrawUtil.drawImageFrame(g, arrowImage, arrowImage.getWidth(), arrowImage.getHeight() / 2, 0, n, i, 17, 0);
            }

            if ((this.canScrollDown) && (arrowImage != null))
            {
                n = this.boxWidth / 2;
                int i1 = i + this.boxHeight;

                DrawUtil.drawImageFrame(g, arrowImage, arrowImage.getWidth(), arrowImage.getHeight() / 2, 1, n, i1, 33, 0);
            }

            if (this.cursorAnim != null) {
                // The cursor shows only once the page's last line, or the entry's final line, is
                // fully revealed. Its animation steps every third frame and loops.
                if ((this.layout != null) && (this.charsShown >= this.layout.getLineWidth(this.currentLine)) && 
                        ((this.currentLine == this.topLine + this.visibleLines - 1) || (this.currentLine == this.lineCount - 1)))
                {
                    this.cursorAnim.setPosition(Game.ScreenSize.width - 3 - 6, i + this.boxHeight - 5);

                    this.cursorAnim.paint(g);

                    if (Game.ScreenSize.frameCount % 3 == 0) {
                        this.cursorAnim.nextFrame(true);
                    }
                }
            }
        } else if (this.mode == MODE_OPTIONS)
        {
            // Scrolls the option list so that the cursor stays within visibleLines rows; cursor 4
            // with 3 visible rows gives optionTop 2.
            if ((this.optionCursor < this.optionTop) && (this.optionCursor >= 0)) {
                this.optionTop = this.optionCursor;
            }
            if (this.optionCursor > this.optionTop + this.visibleLines - 1) {
                this.optionTop = ((byte)(this.optionCursor - this.visibleLines + 1));
            }
            for (int i4 = this.optionTop; (this.options != null) && (i4 < this.options.length) && (i4 < this.optionTop + this.visibleLines); i4++)
            {
                if (i4 == this.optionCursor)
                {
                    if (this.options[i4] != null) {
                        // The selected option is drawn with MenuRenderer's scrolling text; the
                        // others are plain strings with a top-left anchor.
                        MenuRenderer.drawScrollingTextClipped(g, this.options[i4], this.padding, i + this.margin + (i4 - this.optionTop) * this.lineSpacing, Game.ScreenSize.width - 20, this.lineSpacing + 2, 1, 1, 15169300, 7606791);
                    }
                }
                else if (this.options[i4] != null)
                {
                    g.setColor(1321063);
                    g.drawString(this.options[i4], this.padding, i + this.margin + (i4 - this.optionTop) * this.lineSpacing, 20);
                }
            }
            if (this.options.length > this.visibleLines) {
                // The scroll bar is drawn only when the options overflow, which also keeps the
                // divisor above zero. With 6 options, 3 visible and optionTop 2, the values are 50
                // and 66.
                MenuRenderer.drawFramePanel(g, Game.ScreenSize.getWidth() - this.padding, i + this.margin, this.scrollHeight, MenuList.borderColor, MenuList.scrollColor, this.visibleLines * 100 / this.options.length, this.optionTop * 100 / (this.options.length - this.visibleLines), 3);
            }
        }
    }

    public final void handleKey(int key)
    {
        // Input is ignored under the same sub-screen condition that stops paint, while a menu
        // screen exists but is inactive, and while the window is closed.
        if ((Game.ScreenSize.scene.subScreen != null) && (GameState.phase == 1)) {
            return;
        }
        if ((Game.ScreenSize.scene.menuScreen != null) && (!Game.ScreenSize.scene.menuScreen.active)) {
            return;
        }
        if (!this.open) {
            return;
        }
        if (this.mode == MODE_TEXT)
        {
            if (key == 6)
            {
                advanceLine();
            } else if (key == 1)
            {
                // Goes back one page, clamped at 0, without changing currentLine or charsShown.
                this.topLine = ((byte)(this.topLine - this.visibleLines));
                if (this.topLine < 0) this.topLine = 0;
            } else if (key == 8)
            {
                boolean pageShown = false;
                // Confirm only moves on once the final page is fully shown. On the last line it
                // calls closeMessageWindow; before that it goes to the next line. Otherwise it just
                // reveals the rest.
                if ((this.topLine + this.visibleLines - 1 >= this.lineCount - 1) && 
                        (this.charsShown >= this.layout.getLineWidth(this.currentLine)))
                {
                    pageShown = true;
                }
                if (pageShown)
                {
                    if (this.lineIndex >= this.lines.length - 1)
                    {
                        Game.ScreenSize.scene.closeMessageWindow();
                    }
                    else
                    {
                        // Before the final entry, the same reveal as advanceLine runs first, and
                        // it also stops typing.
                        if ((this.currentLine < this.topLine + this.visibleLines - 1) && 
                                (this.currentLine < this.lineCount - 1))
                        {
                            this.currentLine = ((byte)(this.topLine + this.visibleLines - 1));
                            if (this.currentLine > this.lineCount - 1) {
                                this.currentLine = ((byte)(this.lineCount - 1));
                            }
                            this.charsShown = this.layout.getLineWidth(this.currentLine);
                            this.typing = false;
                        }
                        else if (this.charsShown < this.layout.getLineWidth(this.currentLine))
                        {
                            this.currentLine = ((byte)(this.topLine + this.visibleLines - 1));
                            if (this.currentLine > this.lineCount - 1) {
                                this.currentLine = ((byte)(this.lineCount - 1));
                            }
                            this.charsShown = this.layout.getLineWidth(this.currentLine);
                            this.typing = false;
                        }
                        else if (this.lineIndex < this.lines.length - 1)
                        {
                            // Moves to the next entry and rebuilds the layout from the top.
                            this.lineIndex++;
                            if (this.lineIndex > this.lines.length - 1) {
                                this.lineIndex = ((byte)(this.lines.length - 1));
                            }
                            this.topLine = 0;
                            prepareText();
                        }
                    }
                }
                else
                {
                    advanceLine();
                }
            }
        }
        else if (this.mode == MODE_OPTIONS)
        {
            if (key == 6)
            {
                // The cursor wraps around in both directions.
                if (this.optionCursor < this.options.length - 1)
                {
                    this.optionCursor++;
                }
                else
                {
                    this.optionCursor = 0;
                }
            } else if (key == 1)
            {
                if (this.optionCursor > 0)
                {
                    this.optionCursor--;
                }
                else
                {
                    this.optionCursor = ((byte)(this.options.length - 1));
                }
            } else if (key == 8)
            {
                // The chosen option text goes to the script runner before the window closes.
                if (Game.ScreenSize.scene.scriptRunner != null) {
                    Game.ScreenSize.scene.scriptRunner.select(this.options[this.optionCursor]);
                }
                Game.ScreenSize.scene.closeMessageWindow();
            }
            else if ((key == KeyCodes.BACK) && 
                    (Game.ScreenSize.scene.scriptRunner != null) && (Game.ScreenSize.scene.scriptRunner.current != null) && (Game.ScreenSize.scene.scriptRunner.current.choices != null))
            {
                // Going back picks the last option
                Game.ScreenSize.scene.closeMessageWindow();
                this.optionCursor = ((byte)(this.options.length - 1));
                Game.ScreenSize.scene.scriptRunner.select(this.options[this.optionCursor]);
            }
        }
    }
}
