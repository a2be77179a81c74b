/*
 * A vertical stepping slider that draws a knob bitmap in a 20 by 160 dp track and moves it one
 * step per tap. A tap above the middle calls shang and a tap below calls xia; each moves y, keeps
 * iClickNum within 0-63, redraws, plays a click sound and may save iClickNum. onDraw turns y back
 * into valueY and plays a second sound when the knob lands on 127 after a tap. Only the
 * two-argument constructor loads the bitmap, sounds and sizes.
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
import android.view.MotionEvent;
import android.view.View;

import com.daldelix.blesizhou.NSTApplication;
import com.daldelix.blesizhou.R;
import com.cynorix.blecarnew.util.Util;

import java.util.HashMap;
import java.util.Map;

public class ShutiaoView extends View{
	
	private Bitmap ball;//滑动
	private float width,height,y,x,split;//宽度,长度,当前Y轴坐标，当前X轴坐标，步进
	private boolean isClick = false;
	private int width_ball,height_ball;//滑动宽度、长度
	public int iClickNum = 32;//should be 0-63
	public String shutiao = "";
	public int valueY = 127;
	private SoundPool soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
    private Map<Integer, Integer> map = new HashMap<Integer, Integer>();

	public ShutiaoView(Context context) {
		super(context);
	}

	public ShutiaoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ShutiaoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ball = BitmapFactory.decodeResource(context.getResources(), R.drawable.tiaojie_heng);
		map.put(0, soundPool.load(this.getContext(), R.raw.btn_middle, 1));
        map.put(1, soundPool.load(this.getContext(), R.raw.btn_turn, 1));
		width_ball = ball.getWidth();
		height_ball = ball.getHeight();
		width = Util.Dp2Px(context, 20);
		height = Util.Dp2Px(context, 160);
		// Starts centred, e.g. a 160 px track and a 16 px knob give y = 72.
		y = height/2 - height_ball/2;
		// Splits the track into 64 steps, e.g. 160 px gives 2.5 px per step.
		split = height/64;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (ball != null){
			canvas.drawBitmap(ball, width/2 - width_ball/2 , y, null);
			// map the slider position onto 0-254
			valueY = (int)(y*254f/(height - height_ball));
			// Clearing isClick makes the centre sound play once per tap, not on every redraw.
			if(valueY == 127 && isClick){
				isClick = false;
				if(NSTApplication.getInstance().mySP.getInt("fineSound", 1) == 1){
					soundPool.play(map.get(0), 1, 1, 1, 0, 1);
				}
			}
		}
		super.onDraw(canvas);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float seat = event.getY();
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN :
				// A tap exactly on the middle line moves nothing.
				if( seat > height/2){
					xia(true);
					autoSave();
				}else if (seat < height/2){
					shang(true);
					autoSave();
				}
				break;
				
			case MotionEvent.ACTION_UP:
				break;
		}
		return true;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		soundPool.release();
	}

	public void shang(boolean isClick) {
		// Keeps y from going above the top of the track.
		if(y >= split) {
			y -= split;
			if(iClickNum<63){
				iClickNum++;
			}
		}
		invalidate();
		// Always set so onDraw can play the centre sound; the parameter only controls the step
		// sound.
		this.isClick = true;
		if(isClick){
			if(NSTApplication.getInstance().mySP.getInt("fineSound", 1) == 1)
				soundPool.play(map.get(1), 1, 1, 1, 0, 1);
		}
	}
	
	public void xia(boolean isClick) {
		// Keeps the knob's bottom edge inside the track.
		if(y + split <= height - height_ball) {
			y += split;
			if(iClickNum>0){
				iClickNum--;
			}
		}
		invalidate();
		this.isClick = true;
		if(isClick){
			if(NSTApplication.getInstance().mySP.getInt("fineSound", 1) == 1)
				soundPool.play(map.get(1), 1, 1, 1, 0, 1);
		}
	}
	
	private void autoSave(){
		if(NSTApplication.getInstance().mySP.getInt("autosave", 1) == 1){
			// With no key set, nothing is saved.
			if(!shutiao.equals("")){
				SharedPreferences.Editor et = NSTApplication.getInstance().mySP.edit();
				et.putInt(shutiao, this.iClickNum);
				et.commit();
			}
		}
	}
}
