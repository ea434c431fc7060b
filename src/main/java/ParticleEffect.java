/*
 * Draws a white speck effect over the race view whose strength follows the car's tile flags. While
 * bit 2 of car.currentTileKind is set, intensity climbs by 6 per paint up to 180. Once the bit is
 * clear, it drops by 8 per paint, and drawing continues until intensity is no longer positive.
 * Intensity sets how often free slots spawn a falling particle and how many one-frame specks are
 * scattered.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class ParticleEffect {
	private int maxIntensity;
	private int intensity = 0;
	
	//数量大的时候模拟波闪
	private int[] xs;
	private int[] ys;
	private int[] ages;
	
	private Random random;
	private int width;
	private int height;
	
	private Car car;
	
	public ParticleEffect(Car car, Random random, int width, int height) {
		this.car = car;
		this.random = random;
		this.width  = width;
		this.height = height;
		
		maxIntensity = 180;
		intensity = 0;
		
		xs   = new int[50];
		ys   = new int[50];
		ages = new int[50];
	}
	
	public void paint(Graphics g) {
		if (((car.currentTileKind & 2) == 2)
			|| (intensity > 0)) {
			if ((intensity < maxIntensity) && ((car.currentTileKind & 2) == 2)) {
				intensity += 6;
			}
			 
			if (((car.currentTileKind & 2) != 2) && (intensity > 0)) {
				// Falling from 180 in steps of 8 ends at -4, so a later ramp-up starts from there.
				intensity -= 8;
			}
			
			g.setColor(255, 255, 255);
			g.setClip(0, 0, width, height);

			//大量粒子特效
			for (int i = 0; i < 50; i++) {
				if(ages[i] != 0) {
					// Size is age/2, so ages 1..7 give 0, 1, 1, 2, 2, 3, 3 px. The particle drifts
					// down 1 px per paint until age 8 frees the slot.
					g.fillRect(xs[i], ys[i], ages[i] >> 1, ages[i] >> 1);
					ys[i]++;
					ages[i]++;
					
					if(ages[i] == 8) {
						ages[i] = 0;
					}
				}
				else {
					// random.nextInt() & 255 gives 0..255, so a free slot spawns with chance
					// intensity/256, about 70% at 180.
					if((random.nextInt() & 255) < intensity) {
						xs[i] = random.nextInt(width);
						ys[i] = random.nextInt(height);
						ages[i] = 1;
					}
				}
			}

			//背景动态碎晶，闪烁效果
			for(int i = 0; i < intensity / 6; i++) {
				g.fillRect(random.nextInt(width),
						random.nextInt(height),
						2, 2);
			}
		}
	}
}
