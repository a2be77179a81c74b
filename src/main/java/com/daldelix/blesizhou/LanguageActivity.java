/*
 * Lets the user pick one of three interface languages, stored as 1, 2 or 3 under the "language"
 * key, with one check mark showing the current choice. On start it reads the stored value and
 * shows the matching mark; picking a different language saves it, applies it, finishes every
 * tracked activity and relaunches the app through a delayed handler message.
 */
package com.daldelix.blesizhou;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cynorix.blecarnew.util.ActivityManager;
import com.cynorix.blecarnew.util.ShareParam;

public class LanguageActivity extends BaseActivity implements View.OnClickListener{
	 LinearLayout simple_ll,traditional_ll,english_ll;
	 ImageView simple_iv,traditional_iv,english_iv;
	 /**
	  * Holds the stored language read in onCreate; onClick compares against it to skip a pick of
	  * the language already in use.
	  */
	 private int language=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language);
		simple_ll=(LinearLayout)findViewById(R.id.simple_ll);
		traditional_ll=(LinearLayout)findViewById(R.id.traditional_ll);
		english_ll=(LinearLayout)findViewById(R.id.english_ll);
		simple_ll.setOnClickListener(this);
		traditional_ll.setOnClickListener(this);
		english_ll.setOnClickListener(this);
		
		simple_iv=(ImageView)findViewById(R.id.simple_iv);	
		traditional_iv=(ImageView)findViewById(R.id.traditional_iv);
		english_iv=(ImageView)findViewById(R.id.english_iv);	
		
		// A stored value other than 1, 2 or 3 matches no branch, so the marks keep whatever
		// visibility the layout gives them.
		language=ShareParam.getIntParam(LanguageActivity.this, "language");
		if (language==1) {
			simple_iv.setVisibility(View.VISIBLE);	
			traditional_iv.setVisibility(View.INVISIBLE);
			english_iv.setVisibility(View.INVISIBLE);	
		}else if (language==2) {
			simple_iv.setVisibility(View.INVISIBLE);	
			traditional_iv.setVisibility(View.VISIBLE);
			english_iv.setVisibility(View.INVISIBLE);
		}else if (language==3) {
			simple_iv.setVisibility(View.INVISIBLE);	
			traditional_iv.setVisibility(View.INVISIBLE);
			english_iv.setVisibility(View.VISIBLE);
		}
	}
	
	public void back(View view){
		finish();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.simple_ll:
			if (language!=1) {
				ShareParam.putIntParam(LanguageActivity.this,"language", 1);	
				simple_iv.setVisibility(View.VISIBLE);	
				traditional_iv.setVisibility(View.INVISIBLE);
				english_iv.setVisibility(View.INVISIBLE);
				switchLanguage(1);
				// All activities are finished before the relaunch so none keeps the old language's
				// text.
				ActivityManager.finishAll();	
				restartApp();
			}
			break;
			
		case R.id.traditional_ll:
			if (language!=2) {
				simple_iv.setVisibility(View.INVISIBLE);	
				traditional_iv.setVisibility(View.VISIBLE);
				english_iv.setVisibility(View.INVISIBLE);	
				ShareParam.putIntParam(LanguageActivity.this,"language", 2);
				switchLanguage(2);
				ActivityManager.finishAll();	
				restartApp();
			}
			break;
			
		case R.id.english_ll:
			if (language!=3) {
				simple_iv.setVisibility(View.INVISIBLE);	
				traditional_iv.setVisibility(View.INVISIBLE);
				english_iv.setVisibility(View.VISIBLE);
				ShareParam.putIntParam(LanguageActivity.this,"language", 3);
				switchLanguage(3);
				ActivityManager.finishAll();	
				restartApp();
			}
			break;

		default:
			break;
		}
	}
	
	@SuppressLint("HandlerLeak")  
    private Handler handler = new Handler(){ 
        @Override 
        public void handleMessage(Message msg) { 
            super.handleMessage(msg); 
            switch (msg.what) { 
            // Relaunches the app through the launch intent of the package named here; only what =
            // 1 does anything.
            case 1: 
            	//重新启动APP
                Intent i = getBaseContext().getPackageManager() 
                        .getLaunchIntentForPackage("com.daldelix.blesizhou"); 
                startActivity(i); 
                break; 
 
            default: 
                break; 
            } 
        } 
    }; 
  
    /** 重启整个应用 */ 
    public void restartApp() { 
        // The relaunch runs 50 ms later from the message queue, after finishAll has been called
        // and the click handler has returned.
        handler.sendEmptyMessageDelayed(1, 50); 
    } 
}
