/*
 * Draws a draggable ball inside a square area and turns its position into two 0 to 254 values:
 * valueX runs across, and valueY rises from the bottom. Touch down and move events put the ball at
 * the finger. When the finger is outside a circle around the center, the ball goes to that
 * circle's edge instead. onDraw then recomputes valueX and valueY from the ball center. On release
 * x springs back to the middle, while onSetY and onResetSetY move y to the middle or back to the
 * bottom.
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

public class Air_Left extends View {
	public float x = 0;
	public float y = 0;
	private Bitmap ball;
	public int width_ball, height_ball ;
	public int width, height;
	public boolean isDinggao = false;
	/**
	 * These start at 127 and 0 to match the start position, which is centered across and resting
	 * at the bottom.
	 */
	public int valueX = 127;
	public int valueY = 0;
	
	public Air_Left(Context context) {
		super(context);
	}

	/**
	 * Only this constructor loads the ball and sizes the view; with the other two, ball stays null
	 * and onDraw draws nothing.
	 */
	public Air_Left(Context context, AttributeSet attrs) {
		super(context, attrs);
		Bitmap ball1 = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.btn_yuanxin);
		ball=zoomImg(ball1, 100, 100);
		width_ball = ball.getWidth();//图片宽度
		height_ball = ball.getHeight();//图片高度
		width = Util.Dp2Px(context,200);
		height = Util.Dp2Px(context,200);
		x = width / 2;
		// The ball starts at the bottom, where valueY works out to 0: with height 400 and a 100
		// pixel ball, y is 300 and 254 - 200 * 254 / 200 = 0.
		y = height - height_ball;
	}

	public Air_Left(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Scales bm by separate x and y factors so the result is newWidth by newHeight, with filtering
	 * on.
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
			// The values are updated only here, so readers see them as of the last draw, which
			// invalidate in the touch handler schedules. With width 400 and a 100 pixel ball, the
			// center travels from 100 to 300, giving 0 to 254, and 127 at the middle.
			valueX = (int) ((x - width_ball) * 254 / (width - width_ball * 2));
			valueY = (int) (254 - (y - width_ball) * 254 / (height - width_ball * 2));
			// Only the low end is clamped here.
			if (valueY < 0) {
				valueY = 0;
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
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			this.x = width / 2;
			// On release or a cancelled touch x always recenters. y returns to center only when
			// isDinggao is set; otherwise it stays where it was released.
			if(isDinggao){
			   this.y = height / 2;
			}			
			invalidate();
			break;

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
		// Comparing the two areas is the same as comparing squared distance with squared radius; a
		// point exactly on the edge counts as outside.
		if (fingerCircle < outCircle) { // 在圆内
			return true;
		}
		return false;
	}
	
	//设置升降位置
	public void onSetY(){
		// Puts the ball at mid height, where valueY becomes 127 after the next draw.
		this.y = height / 2;		
		invalidate();
	}
	
	//复位升降位置
	public void onResetSetY(){
		// Returns the ball to its bottom start position, where valueY is 0.
		this.y = height - height_ball;		
		invalidate();
	}

}
