/*
 * Draws a ball that moves only left and right inside a square area and splits its offset from the
 * center into four 0 to 255 direction values. Touch down and move take x from the finger, limited
 * by a circle around the center, and keep y at mid height; release or cancel returns the ball to
 * the center. onDraw chooses the quadrant of the ball center, fills one vertical and one
 * horizontal value, and zeroes the other pair. Because y never leaves the middle, valueShang and
 * valueXia stay 0 and only valueZuo or valueYou moves.
 */
package com.cynorix.blecarnew.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.daldelix.blesizhou.R;
import com.cynorix.blecarnew.util.Util;

public class Car_Right extends View {
	public float x = 0;
	public float y = 0;
	private Bitmap ball;
	public int width_ball, height_ball ;
	public int width, height;
	public int valueShang=0, valueXia=0, valueZuo=0, valueYou=0;
	private int width_center, height_center;

	public Car_Right(Context context) {
		super(context);
	}
	
	/**
	 * Only this constructor loads the ball, unscaled at its drawable size, and sets the sizes and
	 * center; the others leave ball null, so nothing is drawn.
	 */
	public Car_Right(Context context, AttributeSet attrs) {
		super(context, attrs);
		ball = BitmapFactory.decodeResource(context.getResources(),
			R.drawable.youbian_yuan21);
		width_ball = ball.getWidth();//图片宽度
		height_ball = ball.getHeight();//图片高度
		width = Util.Dp2Px(context,220);
		height = Util.Dp2Px(context,220);
		System.out.println("width = "+width+" height = "+height);
		x = width/2 ;
		y = height/2;		
		width_center = width/2;
		height_center = height/2;
		System.out.println("width_ball = "+width_ball);
	}
	
	public Car_Right(Context context, AttributeSet attrs, int defStyle) { 
		super(context, attrs, defStyle); 
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (ball != null) {// 图片不为空
			canvas.drawBitmap(ball, x - width_ball / 2, y - height_ball / 2, null);
			// The travel radius is width_center - width_ball. For example, with width_center 220
			// and an 80 pixel ball, x = 360 gives valueYou = 140 * 255 / 140 = 255 and valueZuo =
			// 0.
			if (x < width_center && y < width_center) {
				valueZuo = (int) (Math.abs(x - width_center) * 255 / (width_center - width_ball));	
				valueShang = (int) (Math.abs(y - height_center) * 255 / (width_center - width_ball));
				valueYou = 0;
				valueXia = 0;
			} else if(x >= width_center && y < width_center){
				valueYou = (int) (Math.abs(x - width_center) * 255 / (width_center - width_ball));				
				valueShang = (int) (Math.abs(y - height_center) * 255 / (width_center - width_ball));
				valueZuo = 0;	
				valueXia = 0;
			} else if(x < width_center && y >= width_center){
				valueZuo = (int) (Math.abs(x - width_center) * 255 / (width_center - width_ball));
				valueXia = (int) (Math.abs(y - height_center) * 255 / (width_center - width_ball));					
				valueYou = 0;	
				valueShang = 0;						
			} else if(x >= width_center && y >= width_center){
				valueYou = (int) (Math.abs(x - width_center) * 255 / (width_center - width_ball));
				valueXia = (int) (Math.abs(y - height_center) * 255 / (width_center - width_ball));
				valueZuo = 0;	
				valueShang = 0;
			}			
		}
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		// ACTION_DOWN 0
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			float tempX = event.getX();
			float tempY = event.getY();
			// The allowed offset from the center is width / 2 - width_ball in every direction.
			if (!inCircle(width / 2 - tempX, height / 2 - tempY, width / 2 - width_ball)) { // 不在虚拟圆内,求球的圆心点
				// 先求出角度 在加上虚拟圆的圆心点 就能求出小球圆心点
				float angle = (float) (Math.atan((tempY - height / 2) / (tempX - width / 2)));
				float sX = (float) ((width / 2 - width_ball) * Math.cos(angle));
				float sY = (float) ((height / 2 - width_ball) * Math.sin(angle));

				if (tempX < width / 2 && tempY <= height / 2) {
					// 第二象限
					sX = -sX;
					sY = -sY;
				} else if (tempX >= width / 2 && tempY < height / 2) {
					// 第一象限

				} else if (tempX < width / 2 && tempY >= height / 2) {
					// 第三象限
					sX = -sX;
					sY = -sY;
				} else {
					// 第四象限

				}
				// 只在水平方向移动
				sX = width / 2 + sX;
				sY = height / 2 ;

				// 小球圆心坐标就是上面求的sX和sY的值
				x = sX;
				y = height/2;
			} else {
				// 小球圆心点在虚拟圆内，只跟随手指左右移动
				x = tempX;
				y = height/2;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Release or a cancelled touch recenters, so all four values go back to 0.
			this.x = width/2;
			this.y = height/2;
			invalidate();
		// ACTION_UP and ACTION_CANCEL fall through to here, which only breaks.
		default:
			break;
		}
		return true;
	}

	// 是否在圆内
	public boolean inCircle(float x, float y, float outRadius) {
		// 外圆面积
		double outCircle = Math.PI * outRadius * outRadius;
		// 求手指在圆形区域的面积
		double fingerCircle = Math.PI * (x * x + y * y);
		// Comparing the areas is the same as comparing squared distances; a point exactly on the
		// edge counts as outside.
		if (fingerCircle < outCircle) { // 在圆内
			return true;
		}
		return false;
	}
}
