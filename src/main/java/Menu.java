/*
 * One panel class serves both selectable menus and scrolling text. Framed panels move a wrapping
 * highlight and report a confirm key through the static owner's onMenuSelect. Unframed panels
 * scroll their lines and can close on any other key. keyPressed changes selected or top, and
 * refresh keeps the selection inside the visible window. tick drives the blinking arrow that marks
 * more lines below, and draw renders only the current window of items.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//面板：主菜单、系统菜单（有边框，可选择），帮助文本与对话框（无边框，可滚动）
public final class Menu {
    static final int LINE_HEIGHT = 17; //行高

    /**
     * Must be assigned before a confirm key reaches keyPressed, which calls it directly.
     */
    static FoxBattleCanvas owner; //接收选择结果

    public Object listener;
    public int x;
    public int y;
    public int columns;
    public boolean framed = true; //有边框的为选择菜单
    public int textColor = 0xFFFFFF;
    public boolean scrollBar = true;
    public boolean closeOnKey; //上下键以外的任意键关闭面板，不报告选择
    public int state;
    public int focus;
    public int kind;

    private final String[] items;
    private final int rows; //可见行数
    private final int width;
    private int height;
    private int selected;
    private int top; //第一可见行
    private boolean active;
    private int ticks;

    public Menu(Object listener, String[] items, int x, int y, int rows, int columns, int width) {
        this.listener = listener;
        this.items = items == null ? new String[0] : items;
        this.x = x;
        this.y = y;
        this.rows = rows;
        this.columns = columns;
        this.width = width;
        refresh();
    }

    public final void init() {
        selected = 0;
        top = 0;
        active = true;
        refresh();
    }

    //重新布局，保持选中项可见
    public final void refresh() {
        // Height is the rows plus 4 px of padding above and below, so 4 rows give 76 px. top is
        // then shifted just enough to keep selected within [top, top + rows).
        height = rows * LINE_HEIGHT + 8;
        if (selected < top) {
            top = selected;
        } else if (selected >= top + rows) {
            top = selected - rows + 1;
        }
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final int getSelected() {
        return selected;
    }

    public final void keyPressed(int actionId) {
        int delta = 0;
        // 1 and 6 are the Canvas UP and DOWN game actions; the digit keys 2 and 8 do the same.
        if (actionId == 1 || actionId == Canvas.KEY_NUM2) {
            delta = -1;
        } else if (actionId == 6 || actionId == Canvas.KEY_NUM8) {
            delta = 1;
        }
        if (delta != 0 && items.length > 0) {
            if (framed) { //移动选择项，首尾相接
                // Adding the length before the modulo keeps the index non-negative: with 5 items,
                // moving up from 0 gives (0 - 1 + 5) % 5 = 4.
                selected = (selected + delta + items.length) % items.length;
            } else { //滚动文本
                // Clamped to 0..length-rows. When there are fewer items than rows, the upper bound
                // is negative and max pins top at 0.
                top = Math.max(0, Math.min(top + delta, items.length - rows));
                selected = top;
            }
            refresh();
        } else if (closeOnKey) {
            active = false;
        } else if (FoxBattleCanvas.isConfirmKey(actionId)) {
            owner.onMenuSelect(this, 0, selected);
        }
    }

    public final void tick() {
        ticks++;
    }

    public final void draw(Graphics g) {
        if (framed) {
            FoxBattleCanvas.drawPanel(g, x, y, width, height);
        }
        g.setFont(FoxBattleCanvas.smallFont);
        for (int i = top; i < items.length && i < top + rows; i++) {
            int rowY = y + 4 + (i - top) * LINE_HEIGHT;
            if (!framed) {
                FoxBattleCanvas.drawOutlinedString(g, items[i], x + 6, rowY, 0x000000, textColor);
                continue;
            }
            if (i == selected && active) {
                g.setColor(0xCC6600);
                g.fillRect(x + 4, rowY, width - 8, LINE_HEIGHT);
            }
            g.setColor(textColor);
            g.drawString(items[i], x + 8, rowY + 2, (Graphics.TOP | Graphics.LEFT));
        }
        int right = x + width - 4;
        if (scrollBar && items.length > rows) { //滚动条
            g.setColor(0x663300);
            g.fillRect(right - 2, y + 4, 2, rows * LINE_HEIGHT);
            g.setColor(0xFFFFFF);
            // Thumb offset and size scale with the visible share: 4 rows, 8 items and top 2 give a
            // 17 px offset and a 34 px thumb.
            g.fillRect(right - 2, y + 4 + top * rows * LINE_HEIGHT / items.length, 2, rows * rows * LINE_HEIGHT / items.length);
        }
        // (ticks & 2) shows the arrow for two ticks, then hides it for two.
        if (top + rows < items.length && (ticks & 2) == 0) { //下方还有内容，闪烁箭头
            int arrowY = y + rows * LINE_HEIGHT;
            g.setColor(textColor);
            g.fillTriangle(x + 6, arrowY, x + 14, arrowY, x + 10, arrowY + 5);
        }
    }
}
