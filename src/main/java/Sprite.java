/*
 * Holds one map sprite or the player. The constructor reads size, hit box, step and frame resource
 * from the shared type table and loads the frames. move and moveWithin shift the map and screen
 * coordinates. The scrolling draw turns map position into screen position with the camera offset,
 * paints the frame and advances the animation. The health-bar overload uses the drawX/drawY that
 * draw leaves behind, so it must run after it in each frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 地图精灵与主角。
 * 类型表 /x.spr（FoxBattleCanvas.spriteData）：每个类型一条记录，类型 t 的记录从 t * spriteRecordSize 字节处开始：
 *   0 宽  1 高  2 碰撞区X偏移  3 碰撞区Y偏移  4 碰撞区宽  5 碰撞区高  6 步长
 *   7 路径长度 n  8.. n 个ASCII字符：framePath
 * framePath 是该类型的资源名：帧图为公共资源包中的 framePath + ".i"（按宽高切成帧）；
 * 宝石（类型4）被拾取时运行同名脚本 framePath。路径为空的类型（主角）不由本类绘制。
 * 方向：facing 为碰撞/巡逻方向（1下 2左 3上 4右）；move、moveWithin、face 的参数为移动方向（1上 2右 3下 4左）。
 */
public final class Sprite {
    public int type;
    public int id;
    public int x; //地图坐标
    public int y;
    public int drawX; //屏幕坐标
    public int drawY;
    public int width;
    public int height;
    public int hitOffsetX;
    public int hitOffsetY;
    public int hitWidth;
    public int hitHeight;
    public int step;
    public byte facing = 1;
    public int intendedDirection;
    public int animCounter;
    public boolean activated;
    public int chaseDirection;
    public String framePath;
    public int side;

    //属性
    public int level;
    public int hp;
    public int maxHp;
    public int mana;
    public int maxMana;
    public int stamina;
    public int maxStamina;
    public int energy;
    public int points;
    public int ups;
    public int attack;
    public int magic;
    public int attackCount;
    public int magicCount;
    public int staminaCount;
    public int manaCount;

    private Image[] frames;
    private int frame;

    public Sprite(int type, int id) {
        this.type = type;
        this.id = id;
        byte[] data = FoxBattleCanvas.spriteData;
        // Each field is one signed byte, so every value lies in -128..127.
        int pos = type * FoxBattleCanvas.spriteRecordSize;
        width = data[pos];
        height = data[pos + 1];
        hitOffsetX = data[pos + 2];
        hitOffsetY = data[pos + 3];
        hitWidth = data[pos + 4];
        hitHeight = data[pos + 5];
        step = data[pos + 6];
        // Takes the recorded number of bytes from pos + 8 and decodes them with the default
        // charset. A length of 0 gives an empty path, so no frames are loaded.
        framePath = new String(data, pos + 8, data[pos + 7]);
        if (framePath.length() > 0) {
            frames = FoxBattleCanvas.loadSpriteFrames(FoxBattleCanvas.extraResources, framePath + ".i", width, height);
        }
    }

    public final void reset() {
        x = 0;
        y = 0;
        drawX = 0;
        drawY = 0;
        animCounter = 0;
        activated = false;
    }

    //按移动方向设置碰撞方向：上->3 右->4 下->1 左->2
    public final void face(int dir) {
        // Worked: up 1 -> (2 % 4) + 1 = 3, right 2 -> 4, down 3 -> 1, left 4 -> (5 % 4) + 1 = 2.
        facing = (byte) ((dir + 1) % 4 + 1);
    }

    public final void setDirection(int dir) {
        facing = (byte) dir;
        intendedDirection = dir;
    }

    private int stepX(int dir) {
        // Movement directions: right adds step to x, left subtracts it, and up and down leave x
        // unchanged.
        return dir == 2 ? step : (dir == 4 ? -step : 0);
    }

    private int stepY(int dir) {
        // Down adds step to y, because screen y grows downward; up subtracts it.
        return dir == 3 ? step : (dir == 1 ? -step : 0);
    }

    //在地图上移动（镜头随之滚动，屏幕位置不变）
    public final void move(int dir) {
        x += stepX(dir);
        y += stepY(dir);
    }

    //精灵仍在区域内时，在地图和屏幕上同时移动
    public final void moveWithin(int dir, int left, int top, int right, int bottom) {
        // Tests the drawn rectangle for overlap with the area, so a sprite that is only partly
        // inside still moves.
        if (drawX + width > left && drawX < right && drawY + height > top && drawY < bottom) {
            move(dir);
            drawX += stepX(dir);
            drawY += stepY(dir);
        }
    }

    //点(px, py)是否在碰撞区内
    public final boolean hitBoxContains(int px, int py) {
        // The ranges are half-open: a 16-wide box at offset 0 covers x..x+15.
        return px >= x + hitOffsetX && px < x + hitOffsetX + hitWidth
                && py >= y + hitOffsetY && py < y + hitOffsetY + hitHeight;
    }

    public final void updateAnimation() {
        if (frames != null) {
            frame = (frame + 1) % frames.length;
        }
    }

    public final void draw(Graphics g, int scrollX, int scrollY) {
        drawX = x + scrollX;
        drawY = y + scrollY;
        if (frames == null) {
            return;
        }
        // Facing 4 draws the frame mirrored; every other facing draws it as stored.
        if (facing == 4) {
            FoxBattleCanvas.drawRotatedImage(g, frames[frame], drawX, drawY, FoxBattleCanvas.flipHorizontal);
        } else {
            FoxBattleCanvas.drawImageIfPresent(g, frames[frame], drawX, drawY);
        }
        // The frame advances once per draw, so animation speed follows the paint rate.
        updateAnimation();
    }

    //受伤后在头顶绘制血条
    public final void draw(Graphics g) {
        if (hp > 0 && hp < maxHp) {
            g.setColor(0xFF0000);
            // Bar length scales with the remaining hp: width 32 with hp 3 of 4 gives 24 px. The hp
            // range check also keeps maxHp above 0 for the division.
            g.fillRect(drawX, drawY - 3, width * hp / maxHp, 2);
        }
    }
}
