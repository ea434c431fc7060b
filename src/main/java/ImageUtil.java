/*
 * Static drawing helpers and shared values: a default 240x320 screen size, three system fonts and
 * an image loader. drawClippedImage is how BaseScreen cuts one digit frame out of a strip image.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageUtil {
	public static int screenWidth  = 240;
	public static int screenHeight = 320;
	
	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	private static Random random = new Random();
	
	public static Image loadImage(String path) {
		Image image = null;
		
		String loadPath = path;
		// 路径中含有/images时去掉前7个字符
		if(loadPath.indexOf("/images") != -1) {
			// Drops the first seven characters, so "/images/car.png" becomes "/car.png".
			loadPath = loadPath.substring(7);
		}
		
		try {
			//在J2ME中，可以使用createImage()函数创建Image对象，但通常有两种方式：
			//一种是通过字节数组生成，一种是通过文件输入流生成。
			//以下方法是通过文件输入流生成。
			image = Image.createImage(loadPath);
		}catch(Exception e){
		}
		
		// Returns null when the resource cannot be loaded, because the exception is swallowed.
		return image;
	}
	
/**
 * 裁剪图片
 *
 */
	public static void drawClippedImage(Graphics g, Image image, int clipX, int clipY, int imageX, int imageY, int clipWidth, int clipHeight) {
		//备份修剪区域
		int clipOldX = g.getClipX();
		int clipOldY = g.getClipY();
		int clipOldW = g.getClipWidth();
		int clipOldH = g.getClipHeight();
		
		// The old clip is saved first and restored afterwards, so the caller's later drawing keeps
		// its own clip.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		// Shifting the draw position by the source offset puts pixel (imageX, imageY) at (clipX,
		// clipY). For example, digit 3 from a 120 px strip has imageX 36 and is drawn 36 px left
		// of clipX, and the clip shows only its 12 px frame.
		g.drawImage(image, clipX - imageX, clipY - imageY, 0);

		//还原修剪区域
		g.setClip(clipOldX, clipOldY, clipOldW, clipOldH);
	}
}
