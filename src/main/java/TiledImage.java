import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 瓦片图管理类：处理平铺图片的显示和管理
 * 支持将大图片分割成瓦片进行显示，以及各种滚动和绘制功能
 */
public class TiledImage {
    // 图片资源相关
    public Image image;               // 图片对象
    public boolean loaded;            // 图片是否已加载
    private String path;              // 图片路径
    private int cols = 1, rows = 1;   // 瓦片行列数
    
    // 瓦片尺寸相关
    public int imageWidth = 0;        // 完整图片宽度
    public int imageHeight = 0;       // 完整图片高度
    public int tileWidth = 1;         // 单个瓦片宽度
    public int tileHeight = 1;        // 单个瓦片高度
    
    // 滚动偏移量
    private int offset = 0;           // 滚动偏移索引
    
    // 屏幕相关默认值
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    
    /**
     * 构造方法
     * @param imagePath 图片路径
     * @param cols 瓦片列数
     * @param rows 瓦片行数
     * @param loadNow 是否立即加载
     */
    public TiledImage(String imagePath, int cols, int rows, boolean loadNow) {
        // When loadNow is false, loading waits until the first draw call.
        this.path = imagePath;
        this.cols = cols;
        this.rows = rows;
        this.image = null;
        this.loaded = false;
        
        // 根据参数决定是否立即加载图片
        if (loadNow) 
            load();
    }
    
    /**
     * 加载图片
     * @return 加载是否成功
     */
    public boolean load() {
        // A missing resource makes createImage throw. That is caught, loaded becomes false, and
        // the size fields keep their previous values.
        try {
            // 创建图片
            image = Image.createImage(path);
            
            // 获取完整图片尺寸
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
            
            // 计算单个瓦片尺寸
            tileWidth = imageWidth / cols;
            tileHeight = imageHeight / rows;
            
            loaded = true;
            
        } catch (Exception e) {
            // 加载失败处理
            System.out.println("ERROR: chargement d'Image: " + path);
            loaded = false;
        }
        
        return loaded;
    }
    
    /**
     * 在屏幕中央绘制图片
     * 自动计算居中位置
     * @param g 图形上下文
     */
    public void drawCentered(Graphics g) {
        // 如果图片未加载，先加载
        if (!loaded) 
            load();
        
        // 绘制图片
        if (loaded) {
            // Centring uses the fixed 240x320 values, not the real screen size. A tile 200 wide
            // gets x = 20.
            int x = (screenWidth - tileWidth) >> 1;    // 水平居中
            int y = (screenHeight - tileHeight) >> 1;  // 垂直居中
            
            // The clip limits drawing to one tile so the rest of the sheet stays hidden. It is not
            // restored afterwards.
            g.setClip(x, y, tileWidth, tileHeight);
            g.drawImage(image, x, y, 0);
        }
    }
    
    /**
     * 绘制水平居中的瓦片
     * 在指定的y位置居中绘制瓦片图
     * @param g 图形上下文
     * @param y y坐标位置
     */
    public void drawHorizontallyCentered(Graphics g, int y) {
        // 如果图片未加载，先加载
        if (!loaded) 
            load();
        
        // 绘制图片
        if (loaded) {
            int x = (screenWidth - tileWidth) >> 1;  // 水平居中
            
            g.setClip(x, y, tileWidth, tileHeight);
            g.drawImage(image, x, y, 0);
        }
    }
    
    /**
     * 绘制滚动的瓦片图片
     * 根据偏移量绘制不同的瓦片区域，实现滚动效果
     * @param g 图形上下文
     * @param x x坐标
     * @param y y坐标
     */
    public void drawScrolled(Graphics g, int x, int y) {
        // The offset picks a tile as drawTile's index does: column offset % cols, row offset / cols.
        drawTile(g, x, y, offset);
    }
    
    /**
     * 绘制图片的指定瓦片
     * 显示图片中的第i个瓦片
     * @param g 图形上下文
     * @param x x坐标
     * @param y y坐标
     * @param i 瓦片索引
     */
    public void drawTile(Graphics g, int x, int y, int i) {
        // 如果图片未加载，先加载
        if (!loaded) 
            load();
        
        // 绘制指定瓦片
        if (loaded) {
            // 保存当前裁剪区域
            int clipX = g.getClipX(); 
            int clipY = g.getClipY(); 
            int clipWidth = g.getClipWidth(); 
            int clipHeight = g.getClipHeight(); 
            
            // 设置裁剪区域为单个瓦片大小
            g.setClip(x, y, tileWidth, tileHeight);
            
            // 计算在图片中的偏移坐标
            int ox = i % cols;  // 列索引
            
            // 处理负数索引（确保非负）
            if (ox < 0) {
                ox = -ox;
            }
            
            // 计算最终绘制位置
            int dx = x - ox * tileWidth;
            // The index picks column i % cols and row i / cols. For example, cols 3 and i 5 gives
            // column 2, row 1.
            int dy = y - (i / cols) * tileHeight;
            
            // 绘制图片
            g.drawImage(image, dx, dy, 0);
            
            // 恢复原始裁剪区域
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
    
    /**
     * 卸载图片资源
     * 释放内存，图片被标记为未加载状态
     */
    public void unload() {
        // Every draw method reloads the image first when loaded is false.
        image = null;
        loaded = false;
    }
}
