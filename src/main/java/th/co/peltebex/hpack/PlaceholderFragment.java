package th.co.peltebex.hpack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import th.co.peltebex.hpack.util.APIs;
import th.co.peltebex.hpack.util.MappingData;
import th.co.peltebex.hpack.util.MyPreference;

/**
 * Fragment showing a web page in a WebView.
 */
public class PlaceholderFragment extends Fragment{
	/**
	 * Static, so it always refers to the WebView of the most recently created instance.
	 */
	public static WebView mWebView;
	private ProgressBar mProgress;
	private Activity mActivity;
	/**
	 * Argument handed to the page's callweb function after each load; an app link whose url has a
	 * fragment replaces it with the text after the #.
	 */
	private String mParam;
	private AQuery aq;
	/**
	 * Filled by LoadWeb, so it is null until onCreateView has run.
	 */
	private Map<String, String> extraHeaders;
	
	final static int FILECHOOSER_RESULTCODE = 1;
	/**
	 * Only one pending file-input callback is kept; a later chooser overwrites an unanswered one.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Carried through to setMenus after the profile reload.
	 */
	private int lastPosition = 0;
	
    /**
     * Returns a new instance of this fragment for the given link,
     * parameter and drawer position.
     */
    public static PlaceholderFragment newInstance(String mLink, String mParam, int lastPosition) {
    	PlaceholderFragment fragment = new PlaceholderFragment();
        // The values go in the arguments bundle rather than fields, so they are still there when
        // the system recreates the fragment through the empty constructor.
        Bundle args = new Bundle();
        args.putString("mLink", mLink);
		args.putString("mParam", mParam);
		args.putInt("lastPosition", lastPosition);
        fragment.setArguments(args);
        return fragment;
    }
    
    public PlaceholderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        mWebView = rootView.findViewById(R.id.wv);
        mProgress = rootView.findViewById(R.id.progressBar);
        mActivity = getActivity();
        aq = new AQuery(mActivity);
        String mLink 	= getArguments().getString("mLink");
		mParam 			= getArguments().getString("mParam");
		lastPosition	= getArguments().getInt("lastPosition");
        LoadWeb(mLink);

        return rootView;
    }
    
    @SuppressLint("SetJavaScriptEnabled")
	private void LoadWeb(String url){
    	// Rebuilt on every call; headersFor hands out this same map for portal URLs.
    	extraHeaders = new HashMap<String, String>();
    	extraHeaders.put("device", MainActivity.device);
    	extraHeaders.put("version", "1.5.1");
    	extraHeaders.put("unique_key", MainActivity.ANDROID_ID);
    	
    	WebSettings wSetting = mWebView.getSettings();
		wSetting.setJavaScriptEnabled(true);
		wSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		wSetting.setDomStorageEnabled(true);
		wSetting.setLoadWithOverviewMode(true);    
		wSetting.setUseWideViewPort(true);
		//For control zoom-in/zoom-out
		wSetting.setBuiltInZoomControls(true);
		wSetting.setDisplayZoomControls(false);
		
    	mWebView.setWebViewClient(new WebViewClient() {
    		
            @Override
            public void onReceivedError(WebView wv, int errorCode, String description, String failingUrl) {
            	String errorMsg;
            	// Uses the Thai message only when the stored language is "th", English otherwise,
            	// and replaces the failed page with it.
            	if("th".equals(MyPreference.getLang(mActivity))){
            		errorMsg = getString(R.string.error_response_th);
            	} else {
            		errorMsg = getString(R.string.error_response_en);
            	}
            	wv.loadData("<h1>"+errorMsg+"</h1>", "text/html; charset=utf-8", null); 
            	super.onReceivedError(wv, errorCode, description, failingUrl);
            }
            
            @Override
			public void onPageFinished(WebView wv, String url) {
				// Runs after every finished load, the error page included; mParam is quoted first
				// so its text cannot break out of the call.
				wv.loadUrl("javascript:callweb(" + jsStringLiteral(mParam) + ")");
				super.onPageFinished(wv, url);
			}
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView wv, String url) {
            	// Non-network schemes such as mailto: or tel: go to whichever app handles them.
            	if (!URLUtil.isNetworkUrl(url)) {
        			Intent i = new Intent(Intent.ACTION_VIEW);
        			i.setData(Uri.parse(url));
        			startActivity(i);
    			} else if(url.startsWith("http://app/")){
    				//Parse app link query (msisdn, url)
    				try {
    					String[] arrays 	= url.split("://app/");
    					String returnStr 	= arrays[1].substring(1);
    					Map<String, String> qy = splitQuery(returnStr);
    					if( "callapp".equals(qy.get("r")) ){
    						String newUrl = qy.get("url");
    						if(qy.get("msisdn") != null){
    	    					// Swaps the number's first digit for "66": "0812345678" becomes
    	    					// "66812345678".
    	    					MainActivity.MSISDN = "66"+qy.get("msisdn").substring(1);
    						}
    						if(newUrl != null){
    							MainActivity.mLink = newUrl;
    							// Only a # after the first character counts; for ".../p#a" mParam
    							// becomes "a".
    							if( newUrl.indexOf("#") > 0 ){
    								String[] array = newUrl.split("#");
    								mParam = array[1];
    							}
    							wv.loadUrl(newUrl, headersFor(newUrl));
    						}
    					}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// Runs for every app link, whether or not r was callapp, with whatever MSISDN
					// is current.
					doAjax(MainActivity.MSISDN);
    			} else {
    				MainActivity.mLink = url;
    				wv.loadUrl(url, headersFor(url));
    			}
	        	// Always true, so the WebView never loads a URL by itself: every branch either
	        	// hands it off or loads it with the matching headers.
	        	return true;
	        }
    	});
    	
        mWebView.setWebChromeClient(new WebChromeClient(){
            // These overloads carry no @Override; the WebView finds them by signature, and each
            // stores the callback for onActivityResult to answer.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            	mUploadMessage = uploadMsg;
            	Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            	i.addCategory(Intent.CATEGORY_OPENABLE);
            	i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType){
            	mUploadMessage = uploadMsg;
            	Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            	i.addCategory(Intent.CATEGORY_OPENABLE);
            	// Unlike the other two overloads this one accepts any type; acceptType itself is
            	// not consulted.
            	i.setType("*/*");
                startActivityForResult(
                    Intent.createChooser(i, "File Browser"),
                    FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
            	mUploadMessage = uploadMsg;  
            	Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
            	i.addCategory(Intent.CATEGORY_OPENABLE);
            	i.setType("image/*");
            	startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }
            
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				mProgress.setVisibility(View.VISIBLE);// show the progress bar
				mProgress.setProgress(newProgress);
				if (newProgress==100) // When already finished loading
				{
				    mProgress.setVisibility(View.INVISIBLE); // hide the progress bar
				}
			}
        });
        
        //For download, open the file URL in an external viewer
        mWebView.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String useragent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
        mWebView.loadUrl(url, extraHeaders);
    }
    
    /** The device headers go to the portal's own pages alone. */
    private Map<String, String> headersFor(String url) {
    	return Uri.parse(Constant.DOMAIN).getHost().equals(Uri.parse(url).getHost()) ? extraHeaders : new HashMap<String, String>();
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent it) {
		if(requestCode==FILECHOOSER_RESULTCODE) {
	        if (null == mUploadMessage)
	            return;
	        // A cancelled pick or missing intent still answers with null, so the page's file input
	        // is released; clearing the field keeps it from being answered twice.
	        Uri result = it == null || resultCode != Activity.RESULT_OK ? null : it.getData();
	        mUploadMessage.onReceiveValue(result);
	        mUploadMessage = null;
	    }
		super.onActivityResult(requestCode, resultCode, it);
	}
    
    public void doAjax(String msisdn) {
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		String link = APIs.FEED + msisdn;
		// The reply reaches jsonCb by name through a weakly held handler, so that method must stay
		// public with this signature.
		cb.url(link).type(JSONObject.class).weakHandler(this, "jsonCb");
		cb.header("device", MainActivity.device);
		cb.header("version", "1.5.1");
		cb.header("unique_key", MainActivity.ANDROID_ID);
		aq.ajax(cb);
	}
    
    public void jsonCb(String url, JSONObject json, AjaxStatus status) {
        if(json != null){
        	Map<String, String> jsonProfile = MappingData.profiles(json);
        	// A msisdn of "-" leaves the current MSISDN unchanged.
        	if( !"-".equals(jsonProfile.get("msisdn")) ){
				MainActivity.MSISDN =  "66"+jsonProfile.get("msisdn").substring(1);
			}
        	// Gives "&msisdn=...&unique_key=...", appended directly to APIs.GET_LANG.
        	String params 	= "";
        	params 			+= "&msisdn="+ MainActivity.MSISDN;
    		params 			+= "&unique_key=" + MainActivity.ANDROID_ID;
    		aq.ajax(APIs.GET_LANG+params, JSONObject.class, new AjaxCallback<JSONObject>() {
    			@Override
    		    public void callback(String url, JSONObject json, AjaxStatus status) {
    				 if(json != null){
    					 try {
    						 // A missing key throws JSONException, which is logged and leaves
    						 // title, flag and stored language unchanged.
    						 JSONObject response 		= json.getJSONObject("response");
    						 JSONObject data 			= response.getJSONObject("data");
    						 
    						 String langCode 			= data.getString(APIs.JSON_LANG_CODE);
    						 MainActivity.mMenuItem.setTitle(langCode);
    						 MainActivity.showFlagIcon(mActivity, data.getString(APIs.JSON_LANG_ICON));
    						 MyPreference.setLang(mActivity, langCode);
    					 } catch (JSONException e) {
    						 e.printStackTrace();
    					}
    				 }
    		        super.callback(url, json, status);
    		    }
    		});
        	
        	// Runs right after the language request is sent, not after it returns, so the drawer
        	// can update before the language does.
        	NavigationDrawerFragment mNavigationDrawerFragment 		= (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        	//Mapping
        	mNavigationDrawerFragment.setMenus(false, MappingData.menus(json), jsonProfile, lastPosition);
        }
	}
    
    private static String jsStringLiteral(String value) {
    	// String.valueOf turns null into the text "null" before quoting; % is escaped so no %
    	// sequence is read as a URL escape in the javascript: URL, and U+2028/U+2029 are escaped
    	// because they end a line in JavaScript source.
    	return JSONObject.quote(String.valueOf(value))
    			.replace("%", "\\u0025")
    			.replace(String.valueOf((char) 0x2028), "\\u2028")
    			.replace(String.valueOf((char) 0x2029), "\\u2029");
    }
    
    public static Map<String, String> splitQuery(String queryString) throws UnsupportedEncodingException {
	    // LinkedHashMap keeps query order and a repeated key keeps its last value; both sides are
	    // URL-decoded as UTF-8, so "a%20b=c+d" maps "a b" to "c d".
	    Map<String, String> query_pairs 	= new LinkedHashMap<String, String>();
	    String[] pairs 						= queryString.split("&");
	    for (String pair : pairs) {
	        int idx 				= pair.indexOf("=");
	        query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
	    }
	    return query_pairs;
	}
    
}
