/*
 * Plays one MIDI or WAV resource at a time through a single MMAPI Player. A static volume from 0
 * to 10 is scaled to the 0 to 100 VolumeControl range. play normalises the path, reuses the
 * current player when the same path is asked for, and otherwise closes it and builds a new one,
 * but only if nothing is still playing. volumeUp and volumeDown change the level and resume or
 * stop playback, and play does nothing while the volume is 0.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 音频播放器类：处理MIDI音乐播放和音量控制
 */
public class SoundPlayer {
    // 播放器相关对象
    private Player player;              // 音频播放器
    private String currentPath;         // 当前播放的音频文件路径
    /**
     * Static, so every instance shares it; volumeUp and volumeDown keep it between 0 and 10.
     */
    public static int volume = 4;       // 音量设置 (0-10)
    
    private VolumeControl volumeControl; // 音量控制对象

    /**
     * 增加音量
     */
    public void volumeUp() {
        if (volume + 1 <= 10) { 
            volume ++;
            applyVolume();
        }
    }

    /**
     * 减少音量
     */
    public void volumeDown() {
        // The level only steps down while the result stays above 0; from 1 it goes to 0 and
        // playback stops, instead of playing at level 0.
        if (volume - 1 > 0) { 
            volume --; 
            applyVolume();
        } else {
            volume = 0;
            // stopPlayback stops without closing, so currentPath is kept, and volumeUp then
            // resumes the same player through applyVolume.
            stopPlayback();
        }
    }
    
    /**
     * 停止当前播放
     */
    private void stopPlayback() {
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException e) {
            }
        }
    }
    
    /**
     * 应用音量设置
     */
    private void applyVolume() { 
        if (player != null) {
            try {
                if (volumeControl != null) {
                    // Multiplying by 10 maps the 0 to 10 range onto 0 to 100; volume 4 gives level
                    // 40.
                    volumeControl.setLevel(volume * 10);
                }
                player.start();
            } catch (MediaException e) {
            }
        } 
    }

    /**
     * 播放音频文件
     * @param path 音频文件路径
     * @param loopCount 循环次数 (-1表示无限循环)
     */
    public void play(String path, int loopCount) {
        if (volume <= 0) { return; }
        
        String p = toResourcePath(path);
        
        // 如果要播放的文件与当前播放的相同，直接用现有播放器播放
        if (p.equals(currentPath)) {
            // For the same path the loop count is applied again and start is called on the
            // existing player, with no reload.
            startPlayback(loopCount, p);
        } else {
            // 否则重新加载播放器
            startPlayer(p, loopCount, true);
        }
    }

    /**
     * 初始化并启动播放器
     */
    private void startPlayer(String path, int loopCount, boolean autoStart) {
        // While a player is running, a request for a different path is dropped and the current
        // sound keeps playing.
        if (player != null && player.getState() == Player.STARTED) {
            return;
        }
        
        // stop closes the old player and clears currentPath before the new player is built.
        stop();
        player = createPlayer(path);
        startPlayback(loopCount, path);
    }
    
    /**
     * 创建播放器实例
     */
    private Player createPlayer(String path) {
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            if (stream == null) {
                // A missing resource gives a null player; startPlayback then does nothing and
                // currentPath stays null.
                return null;
            }
            
            Player p = Manager.createPlayer(stream, mimeType(path));
            p.realize();
            p.prefetch();

            // Each new player replaces volumeControl; it stays null if the player has no such
            // control.
            volumeControl = (VolumeControl) p.getControl("VolumeControl");
            
            return p;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * 开始播放
     */
    private void startPlayback(int loopCount, String path) {
        if (player != null) {
            try {
                // 设置循环次数
                if (loopCount >= 1 || loopCount == -1) {
                    player.setLoopCount(loopCount);
                }

                if (volumeControl != null) {
                    volumeControl.setLevel(volume * 10);
                }
                // currentPath is updated only if start doesn't throw.
                player.start();
                
                // 更新当前播放路径
                currentPath = path;
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * 停止播放
     */
    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException e) {
            }
            // close runs even when stop threw, and the player is then dropped.
            player.close();
            player = null;
        }
        // Clearing the path makes the next play build a new player.
        currentPath = null;
    }
    
    /**
     * 转换为资源路径格式
     * 确保路径以/开头，没有扩展名时添加.mid扩展名
     */
    private String toResourcePath(String path) {
        String p = path;
        
        // 确保路径以/开头
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        
        // 如果没有扩展名，添加.mid扩展名
        if (p.indexOf(".") == -1) {
            // "music" becomes "/music.mid", while any path that already has a dot keeps its name
            // as given.
            p += ".mid";
        }
        
        return p;
    }

    /**
     * 获取文件对应的MIME类型
     */
    private String mimeType(String path) {
        // Only paths ending in ".wav" get the WAV type; everything else is sent as MIDI.
        return path.endsWith(".wav") ? "audio/x-wav" : "audio/midi";
    }
}
