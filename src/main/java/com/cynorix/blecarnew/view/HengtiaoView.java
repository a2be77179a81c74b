/*
 * Draws a horizontal trim slider whose thumb moves one fixed step at a time, tracking a step count
 * iClickNum from 0 to 63 and a position value valueX from 0 to 254. A tap right or left of the
 * middle calls you or zuo. These move the thumb by split, adjust iClickNum, schedule a redraw and
 * may play a click. onDraw then recomputes valueX and plays a second sound when a step lands on
 * 127. After each tap, the count is stored in shared preferences under the key in hengtiao when
 * autosave is on.
 */
package com.cynorix.blecarnew.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.daldelix.blesizhou.NSTApplication;
import com.daldelix.blesizhou.R;
import com.cynorix.blecarnew.util.Util;

import java.util.HashMap;
import java.util.Map;

public class HengtiaoView extends View {
	private float x, y;
	/**
	 * Starts at 32 and changes only when the thumb actually moves, clamped to 0 through 63.
	 */
	public int iClickNum = 32;
	public String hengtiao = "";
	public int valueX = 127;	
	private Bitmap ball;
	private int width_ball, height_ball;
	private float width, height;
	private float split;
	private boolean isClick = false;
	private SoundPool soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
	/**
	 * Key 0 holds the sound played on reaching the center, and key 1 the sound played on each
	 * step.
	 */
	private Map<Integer, Integer> map = new HashMap<Integer, Integer>();
	
	public HengtiaoView(Context context) {
		super(context);
	}

	public HengtiaoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ball = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.tiaojie);
		width_ball = ball.getWidth();//图片宽度
		height_ball = ball.getHeight();//图片高度
		width = Util.Dp2Px(context,160);
		height = Util.Dp2Px(context,20);
		map.put(0, soundPool.load(getContext(), R.raw.btn_middle, 1));
		map.put(1, soundPool.load(getContext(), R.raw.btn_turn, 1));
		// Places the thumb's left edge so the thumb is centered. For example, with width 320 and a
		// 40 pixel thumb, x is 140 and valueX is 140 * 254 / 280 = 127.
		x = width/2.0f-width_ball/2;
		// Divides the width into 69 steps; the thumb stops once a further step would pass width -
		// width_ball.
		split = width/69.0f;
	}

	public HengtiaoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (ball != null) {// 图片不为空
			canvas.drawBitmap(ball, x, height/2.0f-height_ball/2, null);
			valueX = (int) (x * 254 / (width - width_ball));
			System.out.println("this.valueX = " + valueX);
			// isClick makes the center sound play once per step that lands on 127, not on every
			// redraw.
			if(valueX == 127 && isClick){
				isClick = false;
				if (NSTApplication.getInstance().mySP.getInt("fineSound", 1) == 1) {
					soundPool.play(map.get(0), 1, 1, 1, 0, 1.0f);
				}
			}
		}
		super.onDraw(canvas);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Frees the sound pool when the view leaves the window.
		soundPool.release();
	}

	public void zuo(boolean button) {
		if(x >= split){
			x -= split;
			if(iClickNum > 0){
				iClickNum --;
			}
		}
		invalidate();
		// invalidate only schedules onDraw, so isClick set after it is still seen there.
		isClick = true;
		if(button){
			if (NSTApplication.getInstance().mySP.getInt("fineSound", 1) == 1) {
				soundPool.play(map.get(1), 1, 1, 1, 0, 1.0f);
			}
		}
	}

	public void you(boolean button) {
		if(x + split <= width-width_ball){
			x += split;
			if(iClickNum < 63){
				iClickNum ++;
			}
		}
		invalidate();
		isClick = true;
		if(button){
			if (NSTApplication.getInstance().mySP.getInt("fineSound", 1) == 1) {
				soundPool.play(map.get(1), 1, 1, 1, 0, 1.0f);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float seat = event.getX();
		switch (event.getAction()) {
		// ACTION_DOWN 0
		case MotionEvent.ACTION_DOWN:
			// A tap exactly on the middle moves and saves nothing; events other than ACTION_DOWN
			// are ignored.
			if (seat > width / 2.0f) {
				you(true);
				autoSave();
			} else if (seat < width / 2.0f) {
				zuo(true);
				autoSave();
			}
			int hh = (int)seat;
			Log.e("robin", hh+"");
			break;
		}
		return true;
	}

	private void autoSave(){
		// Both the autosave and fineSound settings read as 1 when unset, and an empty key skips
		// saving; commit writes synchronously.
		if (NSTApplication.getInstance().mySP.getInt("autosave", 1) == 1 && !hengtiao.equals("")) {
			SharedPreferences.Editor speditor = NSTApplication.getInstance().mySP.edit();
			speditor.putInt(hengtiao, iClickNum);
			speditor.commit();
		}
	}
}
