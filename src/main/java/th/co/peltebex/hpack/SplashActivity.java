/*
 * Shows a fade-in/fade-out splash at most once per 24 hours, then hands off to ForceUpdateSdk,
 * which opens MainActivity after its update check. onCreate decides: with an unexpired cache it
 * goes straight to gotoHome without a layout, otherwise it sets the layout and stores the next
 * expiry. onResume then runs the animations when online, and the end of the fade-out calls
 * gotoHome.
 */
package th.co.peltebex.hpack;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.elvetor.android.forceupdatesdk.ForceUpdateSdk;

import th.co.peltebex.hpack.util.ConnectionDetector;
import th.co.peltebex.hpack.util.MyPreference;

public class SplashActivity extends AppCompatActivity implements Animation.AnimationListener{
	View layout;
    Animation fadeIn;
	Animation fadeOut;    
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Seconds, not milliseconds: 24*3600 = 86400, matching timestamp below.
		long timeInterval 	= 24*3600; //24 hour
		long timestamp 		= System.currentTimeMillis() / 1000;
		long cacheTimestamp = MyPreference.getSplashCache(this);
		// Example: a splash shown at 1000 stores 87400; a launch at 50000 skips it, one at 90000
		// shows it again.
		if( cacheTimestamp > timestamp ){
			gotoHome();
		} else {
			setContentView(R.layout.activity_splash);
			timestamp += timeInterval;//add time for set-cache
			MyPreference.setSplashCache(this, timestamp);
		}
		// Set on every launch, whichever branch ran.
		MyPreference.setIsFirstTime(this, true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		doIntent();
	}
	
	private void doIntent() {

		// Offline, only a toast is shown; gotoHome is not reached until a later resume finds a
		// connection.
		if(!ConnectionDetector.isConnected(this))
			Toast.makeText(this, getString(R.string.error_connect), Toast.LENGTH_LONG).show();
		else {
			fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
	    	fadeIn.setDuration(1080);
	    	fadeIn.setFillBefore(true);
	    	fadeIn.setAnimationListener(this);
	    	
	    	fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
	    	fadeOut.setDuration(1080);
	    	fadeOut.setFillAfter(true);
	    	fadeOut.setAnimationListener(this);
	    	
	    	layout = findViewById(R.id.layout);
			// Null when onCreate skipped setContentView, so no animation runs then.
			if(layout != null){
				layout.startAnimation(fadeIn);
			}
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Compared by identity: fadeIn's end chains to fadeOut, whose fill keeps the layout
		// hidden, and fadeOut's end leads to gotoHome.
		if(animation == fadeIn) {
			layout.startAnimation(fadeOut);	
		} else {
			gotoHome();
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {}
	
	@Override
	public void onAnimationRepeat(Animation animation) { }
	
	private void gotoHome() {
		ForceUpdateSdk fus = new ForceUpdateSdk(this, MainActivity.class);// ต้องกำหนดทุกครั้ง , where ยืนยัน class ที่จะไป load หลังเช็ค update
		fus.setOnForceUpdateListener(new ForceUpdateSdk.OnUpdateCallback() {

			@Override
			public void onCallbackFailure(String strMessage, int iErrorCode) {
				// Opens MainActivity without a transition and finishes the splash so Back does not
				// return to it.
				Intent it = new Intent(SplashActivity.this, MainActivity.class);
    			it.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        	startActivity(it);
	        	finish();
			}
			@Override
			public void onCallbackLater() {}
			
			@Override
			public void onCallbackUpdateAlready() {}
		});

	}

}
