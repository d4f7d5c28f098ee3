import javax.microedition.lcdui.Graphics;

/**
 * A text box of Main (seven of them, Main.initItems): text wrapped by Main.wrapText into
 * lines and pages (a '|' forces a break), drawn with Main's bitmap fonts. A paged box shows
 * one page at a time (GameUtil turns pages, drawPanel draws the arrow while pages remain).
 * configure(boolean,...) turns it into a crawl that scrolls up by itself: its speed is set
 * by changeSpeed(rate, time) (rate/3 pixels a second, 60 by default) and it is finished once the
 * last line has left the top. paint(Graphics,boolean) draws; update is the step that showPanel
 * runs before drawPanel (it draws nothing). Times are GameUtil.timeInState() ms, i.e. time spent
 * in the current state.
 */
class Display2 {
    private final Main main;
    long rect;
    int font;
    private int gap;
    private int align = Graphics.LEFT;
    private int dx, dy;
    private char[] chars;
    private short[] starts;
    private int lines, perPage, page;
    private boolean visible, scroll, message, overlay, changed;
    private int lead, speed, lastTime, pos;

    Display2(Main main) {
        this.main = main;
    }

    /** Box at rect (x<<48|y<<32|w<<16|h), text font, extra pixels between lines. */
    void configure(long rect, int font, int gap) {
        this.rect = rect;
        this.font = font;
        this.gap = gap;
    }

    /**
     * Turns the box into an auto-scrolling crawl: overlay (drawn over a picture), text offset
     * (x, y), hold = ms before the scroll starts, lead = blank pixels above the first line,
     * font, rate = scroll speed until changeSpeed() changes it.
     */
    void configure(boolean overlay, int x, int y, int hold, int lead, int font, int rate) {
        this.overlay = overlay;
        dx = x;
        dy = y;
        this.lead = lead;
        speed = rate;
        scroll = true;
        message = true;
        layout(font, perPage);
        setDuration(hold);
    }

    void setText(String s) {
        chars = s == null ? new char[0] : s.toCharArray();
        starts = new short[chars.length + 1];
        visible = true;
        layout(font, 60);
        setDuration(0);
    }

    /** Wraps the text in font; a page holds at most n lines (and no more than fit). */
    void layout(int font, int n) {
        this.font = font;
        int h = main.glyphHeightPadded(font) + gap;
        perPage = Main.max(1, Main.min(n, (Main.unpackHeight(rect) - dy + gap) / h));
        lines = chars == null ? 0 : main.wrapText(chars, chars.length, Main.unpackWidth(rect) - dx, starts, font, perPage, !scroll);
        page = 0;
        changed = true;
    }

    /** Restarts the scroll after ms (toggleVersion: 100). */
    void setDuration(int ms) {
        pos = 0;
        lastTime = GameUtil.timeInState() + ms;
        changed = true;
    }

    void setAlign(int anchor) {
        align = anchor;
    }

    /** Scrolls on to time at the speed recorded last, then takes rate as the new speed. */
    void changeSpeed(int rate, int time) {
        if (time > lastTime) {
            pos += speed * (time - lastTime);
            lastTime = time;
            changed = true;
        }
        speed = rate;
    }

    void hide() {
        visible = false;
        scroll = false;
        message = false;
        overlay = false;
        dx = dy = 0;
        align = Graphics.LEFT;
    }

    boolean hasMessage() {
        return message;
    }

    boolean isFinished() {
        if (scroll)
            return pos / 3000 >= lead + lines * (main.glyphHeightPadded(font) + gap);
        return page + 1 >= pageCount();
    }

    int pageCount() {
        return scroll || lines == 0 ? 1 : (lines + perPage - 1) / perPage;
    }

    int currentPage() {
        return page;
    }

    void nextPage() {
        if (page + 1 < pageCount()) {
            page++;
            changed = true;
        }
    }

    boolean isOverlay() {
        return overlay;
    }

    /** An overlay box must clear its rectangle when its text has changed. */
    boolean isOpaque() {
        return changed;
    }

    /** Lays out again for another font and scrolls on to now + ms. */
    void update(int font, Graphics g, boolean step, int ms, Main main) {
        if (font != this.font)
            layout(font, perPage);
        if (step && scroll)
            changeSpeed(speed, GameUtil.timeInState() + ms);
    }

    /** Draws the box inside the current clip; partial: an unchanged overlay box is skipped. */
    void paint(Graphics g, boolean partial) {
        if (!visible || partial && overlay && !changed)
            return;
        changed = false;
        long clip = main.currentClip();
        int x = Main.unpackX(rect) - Main.unpackX(clip) + dx;
        int y = Main.unpackY(rect) - Main.unpackY(clip) + dy;
        int w = Main.unpackWidth(rect) - dx;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, Main.unpackHeight(rect) - dy);
        if ((align & Graphics.HCENTER) != 0)
            x += w / 2;
        else if ((align & Graphics.RIGHT) != 0)
            x += w;
        int h = main.glyphHeightPadded(font) + gap;
        char[] buf = new char[chars.length + 1];
        int first = scroll ? 0 : page * perPage;
        int last = scroll ? lines : Main.min(lines, first + perPage);
        int ty = scroll ? y + lead - pos / 3000 : y;
        for (int i = first; i < last; i++, ty += h) {
            if (ty + h < cy || ty > cy + ch)
                continue;
            int end = i + 1 < lines ? starts[i + 1] - 1 : chars.length;
            int n = 0;
            for (int p = starts[i]; p < end; p++) {
                char c = chars[p];
                if (c != '|' && c != '_' && (c != '\247' || n > 0))
                    buf[n++] = c;
            }
            if (end < chars.length && (chars[end] == '-' || chars[end] == '_'))
                buf[n++] = '-';
            main.drawObject(font, g, buf, 0, n, x, ty, align | Graphics.TOP);
        }
        g.setClip(cx, cy, cw, ch);
    }
}
