/*
 * Reads an entry pack in order. The constructor scans it once to record every entry name and, when
 * cached, its bytes; later lookups map a name to its index. getBytes returns the stored bytes or
 * rescans the stream up to the wanted entry, and getImage and getText decode those bytes. init
 * must run before getText so the charset is chosen.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/*
 * 资源包 (.pak)，以 DataInputStream 顺序读取（大端）：
 *   int    条目数 n
 *   n 个条目，每个：UTF 条目名（以'/'开头，如 "/x.spr"），int 长度，该长度的数据字节
 * 条目内容：.i 为 PNG 图片；.s 及无后缀的脚本为 UTF-8 文本，每行以 '\r' 结束；
 * .m 为地图，/x.spr 为精灵类型表（格式见 FoxBattleCanvas.loadStage 与 Sprite）。
 */
public final class PakFile {
    private static String encoding; //脚本文本编码

    private final String path;
    private final boolean cached; //true：打开时读入全部数据；false：每次取条目时重读资源包
    private final Vector names = new Vector();
    private final Vector entries = new Vector();

    //选择文本编码：支持UTF-8时用UTF-8，否则用平台默认编码
    public static final void init() {
        try {
            // If decoding throws, the platform lacks UTF-8; encoding is left null and getText
            // falls back to the default charset.
            new String(new byte[0], "UTF-8");
            encoding = "UTF-8";
        } catch (Exception e) {
            encoding = null;
        }
    }

    public PakFile(String path, boolean cached) {
        this.path = path;
        this.cached = cached;
        scan(null);
    }

    //顺序读取资源包：wanted为null时登记全部条目，否则返回该条目的数据
    private byte[] scan(String wanted) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(getClass().getResourceAsStream(path));
            for (int i = in.readInt(); i > 0; i--) {
                String name = in.readUTF();
                // Every entry is read fully even when it is not wanted, since the format has no
                // index to skip past it.
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (wanted == null) {
                    names.addElement(name);
                    if (cached) {
                        entries.addElement(data);
                    }
                } else if (wanted.equals(name)) {
                    // Returns from inside the try, so the finally still closes the stream.
                    return data;
                }
            }
        } catch (Exception e) {
            // A failure part-way keeps the names recorded so far; the later entries are simply
            // absent.
            System.out.println("pak error: " + path + " " + e);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    //条目索引，不存在时返回-1
    public final int indexOf(String name) {
        return names.indexOf(name);
    }

    public final byte[] getBytes(String name) {
        int index = indexOf(name);
        if (index < 0) {
            return null;
        }
        // Uncached lookups reopen and reread the pack up to this entry on every call.
        return cached ? (byte[]) entries.elementAt(index) : scan(name);
    }

    public final Image getImage(String name) {
        byte[] data = getBytes(name);
        if (data == null) {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    public final String getText(String name) {
        byte[] data = getBytes(name);
        if (data == null) {
            return null;
        }
        try {
            return encoding == null ? new String(data) : new String(data, encoding);
        } catch (Exception e) {
            return new String(data);
        }
    }
}
