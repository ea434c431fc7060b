import javax.microedition.lcdui.Graphics;

/**
 * 天空背景类：管理游戏中的天空背景图像
 * 提供天空背景的加载、选择和绘制功能
 */
public class SkyBackground {
    /**
     * sky stays null until chooseSky is called, and drawSky draws nothing until then.
     */
    private TiledImage sky;
    
    /**
     * 加载天空背景
     * 根据序号提供不同的天空背景图片
     * @param idx 背景图片索引
     */
    public void chooseSky(int idx) {
        // 释放当前资源
        sky = null;
        
        // 根据索引选择不同背景
        if (idx % 3 == 2) {
            sky = new TiledImage("/sky_02.png", 1, 1, true);
        } else {
            sky = new TiledImage("/sky.png", 1, 1, true);
        }
    }
    
    /**
     * 绘制天空背景
     * 根据提供的y位置绘制多个瓦片形成连续背景
     * 
     * @param g 图形上下文
     * @param y 垂直位置参考点
     */
    public void drawSky(Graphics g, int y) {
        // 确保背景已加载
        if (null != sky) {
            // 计算需要绘制的瓦片数量
            int l = (y - 5) / sky.tileHeight + 1;
            
            // 从下到上循环绘制每个瓦片
            for (int i = 1; i <= l; i++) {
                // 绘制左侧瓦片
                sky.drawScrolled(g, 0, y - sky.tileHeight * i - 5);
                // 绘制右侧瓦片
                sky.drawScrolled(g, sky.tileWidth, y - sky.tileHeight * i - 5);
            }
        }
    }
}
