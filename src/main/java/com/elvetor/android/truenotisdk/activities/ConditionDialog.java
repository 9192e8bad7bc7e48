/*
 * Shows a notification as a modal dialog with up to three buttons, then reports back to the server
 * that the notification was opened. onCreate reads the sender, message and three optional JSON
 * button specs from the launching intent. It turns risky actions into plain Close buttons and
 * hides empty buttons. It then wires every button to switchAction, which runs the chosen action
 * and finishes the activity. sendRead posts the read receipt on a background thread.
 */
package com.elvetor.android.truenotisdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;

import com.elvetor.android.truenotisdk.libraries.Constants;
import com.elvetor.android.truenotisdk.libraries.CustomDialog;
import com.elvetor.android.truenotisdk.libraries.JSONfunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class ConditionDialog extends Activity {
	
	/**
	 * Owns the dialog and exposes its buttons; created in onCreate before any button setup,
	 * because the buttons only exist once its layout is set.
	 */
	private CustomDialog mCustomDialog;
	/**
	 * Raw JSON extras, kept so a later check can see whether the intent carried any button spec at
	 * all.
	 */
	private String strNegative, strNeutral, strPositive;
	/**
	 * Parsed button parts default to "" so that a missing extra or a failed parse leaves the
	 * button hidden, not null.
	 */
	private String negativeTitle = "", negativeAction = "", negativeValue = "";
	private String nuetralTitle = "", nuetralAction = "", nuetralValue = "";
	private String positiveTitle = "", positiveAction = "", positiveValue = "";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Request for no title dialog */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent mIntent = getIntent();
        mCustomDialog = new CustomDialog(this);
        // The dialog is shown before the buttons are set up; the visibility and text changes below
        // apply to the already visible dialog.
        mCustomDialog.requestDialog(mIntent.getStringExtra("sender"), mIntent.getStringExtra("message"));
        
        // One try covers all three specs, so a JSONException on the negative spec also leaves
        // neutral and positive at their "" defaults.
        try {
			strNegative = mIntent.getStringExtra("negative");
        	strNeutral = mIntent.getStringExtra("neutral");
    		strPositive = mIntent.getStringExtra("positive");
    		
	        // Each spec must be a JSON object with title, action and value; getString throws if
	        // any key is missing.
	        if(strNegative != null) {
    			JSONObject jsonNegative = new JSONObject(strNegative);
    			negativeTitle = jsonNegative.getString("title");
    			negativeAction = jsonNegative.getString("action");
    			negativeValue = jsonNegative.getString("value");
    		}
	        
	        if(strNeutral != null) {
	    		JSONObject jsonNuetral = new JSONObject(strNeutral);
	    		nuetralTitle = jsonNuetral.getString("title");
	    		nuetralAction = jsonNuetral.getString("action");
	    		nuetralValue = jsonNuetral.getString("value");
	    	}
	        
	        if(strPositive != null) {
        		JSONObject jsonPositive = new JSONObject(strPositive);
        		positiveTitle = jsonPositive.getString("title");
        		positiveAction = jsonPositive.getString("action");
        		positiveValue = jsonPositive.getString("value");
	        }
		} catch (JSONException e) { e.printStackTrace(); }
        
        // Any non-url action whose value contains '#' becomes a close button; for example action
        // "call" with value "*123#" becomes a "Close" button that only dismisses.
        if(isContainSharp(negativeAction, negativeValue) && !"url".equals(negativeAction)) {
        	negativeTitle = "Close";
        	negativeAction = "close";
        }
        if(isContainSharp(nuetralAction, nuetralValue) && !"url".equals(nuetralAction)) {
        	nuetralAction = "close";
        	// Only one button may read "Close": if negative already does, neutral keeps action
        	// close but gets an empty title, so the visibility check below hides it.
        	if("Close".equals(negativeTitle))
        		nuetralTitle = "";
        	else nuetralTitle = "Close";
        }
        if(isContainSharp(positiveAction, positiveValue) && !"url".equals(positiveAction)) {
        	positiveAction = "close";
        	if("Close".equals(negativeTitle) || "Close".equals(nuetralTitle))
        		positiveTitle = "";
        	else positiveTitle = "Close";
        }

        // A button is shown only when both its title and its action are non-empty; otherwise it
        // takes no layout space.
        if(!"".equals(negativeTitle) && !"".equals(negativeAction))
			mCustomDialog.btn_negative.setText(negativeTitle);
		else mCustomDialog.btn_negative.setVisibility(View.GONE);
        
        if(!"".equals(nuetralTitle) && !"".equals(nuetralAction))
			mCustomDialog.btn_nuetral.setText(nuetralTitle);
		else mCustomDialog.btn_nuetral.setVisibility(View.GONE);
		
        if(!"".equals(positiveTitle) && !"".equals(positiveAction))
			mCustomDialog.btn_positive.setText(positiveTitle);
		else mCustomDialog.btn_positive.setVisibility(View.GONE);
        
        // With no specs at all, the negative button comes back as "Close". Its action stays "",
        // which matches no case in switchAction, so tapping it just dismisses and finishes.
        if(strNegative == null && strNeutral == null && strPositive == null) {
			mCustomDialog.btn_negative.setVisibility(View.VISIBLE);
        	mCustomDialog.btn_negative.setText("Close");
        }
               
		mCustomDialog.btn_negative.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchAction(negativeAction, negativeValue);
			}
		});

		mCustomDialog.btn_nuetral.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchAction(nuetralAction, nuetralValue);
			}
		});

		mCustomDialog.btn_positive.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchAction(positiveAction, positiveValue);
			}
		});
		
		sendRead(mIntent);
	}
	
	/**
	 * Always dismisses first and finishes last. Actions "close", "" or any unknown value just
	 * close the screen; url, sms and call also hand off to another app.
	 */
	private void switchAction(String mAction, String mValue) {
		mCustomDialog.mDialog.dismiss();
		
		switch (mAction) {
			case "url":
				Uri.Builder builder = Uri.parse(mValue).buildUpon();
				builder.appendQueryParameter("redirected", "push");
				String finalUri = builder.build().toString();

				Uri mUri = Uri.parse(finalUri);
				Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
				startActivity(mIntent);
				break;
				
			case "sms":
				// value is "<number>,<message body>"
				String[] separated = mValue.split(",", 2);
				mUri = Uri.parse("smsto:" + separated[0]);
				mIntent = new Intent(Intent.ACTION_SENDTO, mUri);
				// With no comma in the value, the SMS opens with an empty body.
				mIntent.putExtra("sms_body", separated.length > 1 ? separated[1] : "");
				startActivity(mIntent);
				break;

			case "call":
				mUri = Uri.parse("tel:" + mValue);
				// ACTION_DIAL only fills the dialer with the number; the user still has to place
				// the call.
				mIntent = new Intent(Intent.ACTION_DIAL, mUri);
				startActivity(mIntent);
				break;
		}
		
		finish();
	}
	
	private boolean isContainSharp(String mAction, String mValue) {
		// For sms only the number before the first comma is checked, so "12#,hi" is true but
		// "123,hi #" is false; other actions check the whole value.
		return "sms".equals(mAction) ? mValue.split(",", 2)[0].contains("#") : mValue.contains("#");
	}
	
	/**
	 * Sends nothing unless the intent carries noti_ref. The query holds noti_ref and the device's
	 * ANDROID_ID, posted off the main thread; its result is ignored.
	 */
	private void sendRead(Intent intent) {
		if(intent.getStringExtra("noti_ref") != null) {
			Uri.Builder builder = new Uri.Builder();
			builder.appendQueryParameter("noti_ref", intent.getStringExtra("noti_ref"));
			builder.appendQueryParameter("device_identifier", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
			final String queryStr = builder.build().getEncodedQuery();
			
			new Thread(new Runnable() {
				
			    public void run() {
					JSONfunctions.postJSONfromURL(Constants.API_ANC_READ, queryStr);
			    }
			}).start();			
		}
	}
}
