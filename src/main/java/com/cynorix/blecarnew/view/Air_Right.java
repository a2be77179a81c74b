/*
 * Draws a self-centering ball joystick in a square area and turns the ball center into two 0 to
 * 254 values. Touch down and move put the ball at the finger, or on the edge of a circle around
 * the center when the finger is outside it. Release or cancel returns the ball to the center.
 * onDraw recomputes valueX and valueY from the ball position, so they change only after a redraw.
 * While setEnable(false) is in effect, touches are still consumed but move nothing.
 */
package com.cynorix.blecarnew.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.daldelix.blesizhou.R;
import com.cynorix.blecarnew.util.Util;

public class Air_Right extends View {
	public float x = 0;
	public float y = 0;
	private Bitmap ball;
	public int width_ball, height_ball ;
	public int width, height;
	/**
	 * When this is false, onTouchEvent ignores events yet still returns true, so the ball stays
	 * where it is.
	 */
	private boolean enable = true;
	/**
	 * 127 on both axes matches the centered start position.
	 */
	public int valueX = 127, valueY = 127;

	public Air_Right(Context context) {
		super(context);
	}

	/**
	 * Only this constructor loads the ball and sets the sizes; with the others, ball stays null
	 * and nothing is drawn.
	 */
	public Air_Right(Context context, AttributeSet attrs) {
		super(context, attrs);
		Bitmap ball1 = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.btn_yuanxin);
		ball=zoomImg(ball1, 100, 100);
		width_ball = ball.getWidth();//图片宽度
		height_ball = ball.getHeight();//图片高度
		width = Util.Dp2Px(context,200);
		height = Util.Dp2Px(context,200);
		System.out.println("width = "+width+" height = "+height);
		x = width/2;
		y = height/2;	
		System.out.println( "width_ball = " + width_ball);
	}

	public Air_Right(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	/**
	 * Scales bm to newWidth by newHeight, with filtering on.
	 */
	public Bitmap zoomImg(Bitmap bm, int newWidth ,int newHeight){  
        // 获得图片的宽高  
        int width = bm.getWidth();  
        int height = bm.getHeight();  
        // 计算缩放比例  
        float scaleWidth = ((float) newWidth) / width;  
        float scaleHeight = ((float) newHeight) / height;  
        // 取得想要缩放的matrix参数  
        Matrix matrix = new Matrix();  
        matrix.postScale(scaleWidth, scaleHeight);  
        // 得到新的图片  
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);  
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (ball != null) {// 图片不为空
			canvas.drawBitmap(ball, x - width_ball / 2, y - height_ball / 2, null);
			valueX = (int) ((x - width_ball) * 254 / (width - width_ball * 2));
			valueY = (int) (254 - (y - width_ball) * 254 / (height - width_ball * 2));
			// This step flips the one above, so valueY rises downward. With height 400 and a 100
			// pixel ball, y = 100 at the top gives 254 and then 0, and y = 300 at the bottom gives
			// 0 and then 254. There is no clamp here.
			valueY = 254 - valueY;
		}
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(enable){
			switch (event.getAction()) {
			// ACTION_DOWN 0
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				float tempX = event.getX();
				float tempY = event.getY();
				// 设置球的圆心点坐标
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
					sX = width / 2 + sX;
					sY = height / 2 + sY;
	
					// 小球圆心坐标就是上面求的sX和sY的值
					x = sX;
					y = sY;
				} else {
					// 小球圆心点在虚拟圆内，手指在哪里 就画在哪里
					x = tempX;
					y = tempY;
				}
				invalidate();
				break;
			// Release or a cancelled touch always springs back to center, so both values return
			// to 127.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				this.x = width / 2;
				this.y = height / 2;
				invalidate();
				break;
	
			default:
				break;
			}
		}
		return true;
	}

	// 是否在圆内
	public boolean inCircle(float x, float y, float outRadius) {
		// 外圆面积
		double outCircle = Math.PI * outRadius * outRadius;
		// 求手指在圆形区域的面积
		double fingerCircle = Math.PI * (x * x + y * y);
		// Comparing areas is the same as comparing squared distances; a point exactly on the edge
		// counts as outside and goes to the edge-projection branch.
		if (fingerCircle < outCircle) { // 在圆内
			return true;
		}
		return false;
	}

}
