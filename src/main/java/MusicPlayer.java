/*
 * Loads a sound resource and starts it looping forever on construction; start and stop resume or
 * pause that one Player.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

//背景音乐：创建后即循环播放
public final class MusicPlayer {
    private Player player;

    public MusicPlayer(String path, String type) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), type);
            player.setLoopCount(-1); //无限循环
            player.start();
        } catch (Exception e) {
            System.out.println("music error: " + e);
        }
    }

    public final void start() {
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    public final void stop() {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }
}
