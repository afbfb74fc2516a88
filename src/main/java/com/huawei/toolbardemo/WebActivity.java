package com.huawei.toolbardemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.toolbardemo.callback.BarUrlCallback;

import java.io.File;
import java.io.FileOutputStream;

public class WebActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "MainActivity";
	/**
	 * Non-null from the moment startLoading starts WebViewLoadService until a tap on the text part
	 * of the address field stops it; this is what keeps the service from being started twice.
	 */
	private Intent serviceIntent;
	/**
	 * Java interns string literals, so this and the same "LOCK" literal in WebViewLoadService are
	 * one shared monitor object.
	 */
	private static String LOCK = "LOCK";
	
    private RelativeLayout back, fourd, home;
    private EditText input;
    private WebView mWebView;
    /**
     * Normalised address of the page being shown; startLoadingWithBarUrl reads it when building
     * the wrapper page.
     */
    private String murl;
    private int linkid = -1;
    /**
     * Toolbar script address returned by the server. It stays null until the first successful
     * fetch and is then reused, so later loads skip the request.
     */
    private String barUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_main);
        // initView must run before initListener, which attaches listeners to the views it looks
        // up; initData fills murl and linkid before the first load.
        initView();
        initData();
        initListener();
        // The page is loaded only when a non-empty address was passed in. Otherwise the field
        // stays empty until the user submits one.
        if (!TextUtils.isEmpty(murl)) {
            startLoading(murl);
            input.setText(murl);
        }
    }

    private void initView() {
        input = findViewById(R.id.maininput);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Go action loads the typed text. Returning false leaves the IME's
                // default handling in place.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    Log.d(TAG, "onEditorAction go");
                    if (input.getText() != null) {
                        startLoading(input.getText().toString());
                    }
                }
                return false;
            }
        });
        
        input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean bRet = false;
                // Index 2 picks the right-hand drawable. With no right drawable the touch is
                // ignored and not consumed.
                final Drawable drawable = input.getCompoundDrawables()[DRAWABLE_RIGHT];
                if (null != drawable) {
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        // Counts as a tap on the icon only when the x position lies inside the
                        // icon's width at the right edge. Example: width 600, right padding 20 and
                        // icon 48 give x > 532.
                        if (event.getX() > input.getWidth() - input.getPaddingRight() - drawable.getIntrinsicWidth()) {
                        	Log.d(TAG, "input.setOnTouchListener");
                        	if (input.getText() != null) {
                        		startLoading(input.getText().toString());
                        	}
                            input.clearFocus();
                            // Consuming the up event stops the field from handling this tap
                            // itself.
                            bRet = true;
                        } else {
                        	Log.d(TAG, "setOnTouchListener false");
                        	
                        	// A tap on the text part stops the overlay service and clears
                        	// serviceIntent, so the next startLoading starts it again.
                        	synchronized (LOCK) {
	                        	if (serviceIntent != null) {
		                        	stopService(serviceIntent);
		                        	
		                        	serviceIntent = null;
	                        	}
                        	}
                        }
                    }
                }
                return bRet;
            }
        });
        mWebView = findViewById(R.id.web);
        back = findViewById(R.id.back);
        fourd = findViewById(R.id.fourd);
        home = findViewById(R.id.home);
    }

    private void initData() {
        // Requires the launching intent to carry extras; getExtras() returns null without them,
        // and this line would throw.
        murl = getIntent().getExtras().getString("url");
        Log.d(TAG, "url = " + murl);
        // Bundle.getInt gives 0 when "linkid" is absent, so the -1 field default is overwritten
        // either way.
        linkid = getIntent().getExtras().getInt("linkid");
        Log.d(TAG, "linkid = " + linkid);
    }

    private void initListener() {
        input.setOnClickListener(this);
        back.setOnClickListener(this);
        fourd.setOnClickListener(this);
        home.setOnClickListener(this);
        
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
        	   @Override
        	   public boolean onLongClick(View v) {
             return false;
        	   }
        });
        
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
                // Grants twice what the page asked for. For example, a request for 5 MB receives a
                // 10 MB quota.
                quotaUpdater.updateQuota(requiredStorage * 2);
            }
            
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                	Log.i(TAG, "onProgressChanged newProgress == 100");
                }
                super.onProgressChanged(view, newProgress);
            }
    });
        
    mWebView.setWebViewClient(new WebViewClient() {
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        	Log.i(TAG, "onReceivedHttpAuthRequest");
        }
        
        @SuppressLint("NewApi")
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        	Log.d(TAG, "loadWebView mWebviewclient onReceivedSslError");
        	Log.d(TAG, "loadWebView error = " + error.toString());
             // Any certificate error cancels the load instead of continuing.
             handler.cancel();
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String overrideUrl) {
            Log.d(TAG, "shouldOverrideUrlLoading");
            // Returning false lets the WebView itself load every link in place.
            return false;
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d(TAG, "onReceivedError");
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished");
        }
        
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	Log.d(TAG, "onPageStarted");
            super.onPageStarted(view, url, favicon);
        }
    });
    }

    @Override
    public void onClick(View v) {
        // Back and home both just finish. Clicks on the address field and on fourd fall to the
        // default branch and do nothing.
        switch (v.getId()) {
            case R.id.back:
                Log.d(TAG, "back");
                finish();
                break;
            case R.id.home:
                Log.d(TAG, "home");
                finish();
                break; 
            default:
                break;
        }
    }

    private void startLoading(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                murl = "http://" + url;
            } else {
                murl = url;
            }
        }
        synchronized (LOCK) {
            if (serviceIntent == null) {
                // The service receives the page address, linkid and the screen size as
                // "widthxheight", for example "1080x1920".
                DisplayMetrics dm = getResources().getDisplayMetrics();
                serviceIntent = new Intent(this, WebViewLoadService.class);
                serviceIntent.putExtra("url", murl);
                serviceIntent.putExtra("linkid", linkid);
                serviceIntent.putExtra("resolution", dm.widthPixels + "x" + dm.heightPixels);
                startService(serviceIntent);
            }
        }
        // The bar address is requested when either value is missing. With no SIM in the READY
        // state, mncmcc stays null and the query ends in "mncmcc=null".
        if ((murl == null) || (barUrl == null)) {
        	  String mncmcc = null;
        	  TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        	  if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
        		  //SIM状态为READY时，获取运营商号码
        		  mncmcc = tm.getNetworkOperator();
        	  }
        	  Log.d(TAG, "barUrl == NULL");
        	  String Url = "http://203.0.113.10:7234/toolbar/getBallUrl.action";
        	  String realUrl = Url + "?linkid=" + linkid + "&mncmcc=" + mncmcc;
        	  
            ServerUtil.getBarUrl(realUrl, new BarUrlCallback() {
                @Override
                public void onSuccess(String info) {
                    barUrl = info;
                    Log.d(TAG, "getBarUrl onSuccess barUrl = " + barUrl);
                    // The callback's thread is not fixed here, so the load is posted to the UI
                    // thread, where the WebView must be used. onFailed does nothing, so a failed
                    // request leaves the page unloaded.
                    WebActivity.this.runOnUiThread(new Runnable() {
					@Override
                    public void run() {
                    	startLoadingWithBarUrl();
					}
                    });
                }
                @Override
                public void onFailed() {
                	
                }
            });
        } else {
        	startLoadingWithBarUrl();   
        }
    }
    
	private void startLoadingWithBarUrl() {
		// Builds a page whose body is a full-size iframe holding murl, followed by a script that
		// injects the bar script on top.
		StringBuffer mHtml = new StringBuffer();
		
        mHtml.append("<html>").append("\r\n");
        mHtml.append("<head>").append("\r\n");
        mHtml.append("<meta charset=utf-8>").append("\r\n");
        mHtml.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=no,minimum-scale=1.0,maximum-scale=1.0\"/>")
             .append("\r\n");
        mHtml.append("<style>html{height:100%;overflow:hidden;}</style>").append("\r\n");
        mHtml.append("</head>").append("\r\n");
        mHtml.append("<body style=\"background-color:transparent; margin:0px; height:100%\">").append("\r\n");
        // htmlEncode turns quotes and angle brackets into entities so the address cannot end the
        // src attribute. String.valueOf writes "null" when murl is null.
        mHtml.append("<iframe id='t_c' name='t_c' src='").append(TextUtils.htmlEncode(String.valueOf(murl))).append("' width='100%' height='100%' frameborder='0'></iframe>").append("\r\n");
        mHtml.append("<script language=\"JavaScript\">").append("\r\n");
        // Splitting "<s"+"cript" and "</scr"+"ipt>" keeps the HTML parser from ending the
        // enclosing script early. The Math.random() query gives each load a new script URL, so a
        // cached copy is not reused.
        mHtml.append("document.write(\"<s\"+\"cript type='text/javascript' src='").append(encodeScriptStringUrl(String.valueOf(barUrl))).append("?time=\"+Math.random()+\"'></scr\"+\"ipt>\");")
             .append("\r\n");
        mHtml.append("</script>").append("\r\n");
        mHtml.append("</body>").append("\r\n");
        mHtml.append("</html>").append("\r\n");
        
        Log.d(TAG, "mHtml = " + mHtml.toString());
		File file = new File(getFilesDir(), "myurl.html");
		String urlPath = file.getPath();
		
		// The old file is deleted and rewritten on every load. A write failure is only logged, and
		// loadUrl still opens whatever file is there.
		if (file.exists()) {
			file.delete();
		}
		
	    try {
			FileOutputStream fout = new FileOutputStream(urlPath);
	        byte[] bytes = mHtml.toString().getBytes();
	        fout.write(bytes);
	        fout.close();
	    } catch (Exception e) {
	        Log.e(TAG, "write file failure");
	    }
	    
	    String filepath = Uri.fromFile(file).toString();
	    loadUrl(filepath);
	}

	/**
	 * Makes a value fit both inside an HTML attribute and inside a JavaScript double-quoted
	 * string. htmlEncode runs first, then backslashes are doubled and CR and LF become \r and \n,
	 * so a value "a\nb" is written as a\\nb.
	 */
	private static String encodeScriptStringUrl(String value) {
		return TextUtils.htmlEncode(value).replace("\\", "\\\\")
				.replace("\r", "\\r").replace("\n", "\\n");
	}
	
	/**
	 * Applies the activity's WebView settings and loads the given address, here the file URI of
	 * myurl.html.
	 */
	private void loadUrl(String url) {
    	Log.d(TAG, "loadWebView url = " + url);
    	
    	webSettings = mWebView.getSettings();

    	webSettings.setSavePassword(false);

    	webSettings.setUseWideViewPort(true);
    	webSettings.setLoadWithOverviewMode(true);
    	int densityDpi = getResources().getDisplayMetrics().densityDpi;

    	WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
    	// Low density maps to CLOSE, and high, xhigh and xxhigh map to FAR. The default and any
    	// unlisted density, for example 560 dpi, keep MEDIUM.
    	switch (densityDpi) {
    		case DisplayMetrics.DENSITY_LOW:
    			zoomDensity = WebSettings.ZoomDensity.CLOSE;
    			break;
    		case DisplayMetrics.DENSITY_DEFAULT:
    			zoomDensity = WebSettings.ZoomDensity.MEDIUM;
    			break;
    		case DisplayMetrics.DENSITY_HIGH:
    			zoomDensity = WebSettings.ZoomDensity.FAR;
    			break;
    		case DisplayMetrics.DENSITY_XHIGH:
    			zoomDensity = WebSettings.ZoomDensity.FAR;
    			break;
    		case DisplayMetrics.DENSITY_XXHIGH:
    			zoomDensity = WebSettings.ZoomDensity.FAR;
    			break;
    		default:
    			break;
    	}
    	webSettings.setDefaultZoom(zoomDensity);
    	
    	webSettings.setJavaScriptEnabled(true); //设置可以运行  JavaScript
    	// Render priority is set only on API 17 and below.
    	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    	}
    	
    	webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    	webSettings.setNeedInitialFocus(false);
    	webSettings.setDefaultTextEncodingName("utf-8");
    	mWebView.loadUrl(url);
	}
    
    /**
     * Position of the right drawable in the array from getCompoundDrawables, whose order is left,
     * top, right, bottom.
     */
    private static final int DRAWABLE_RIGHT = 2;
    /**
     * Reassigned from the WebView on each loadUrl call.
     */
    protected WebSettings webSettings;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;
        // Back on key-down finishes the activity. Any other key returns false, which reports it as
        // not handled.
        if ((KeyEvent.KEYCODE_BACK == keyCode) && event.getAction() == KeyEvent.ACTION_DOWN) {
  			finish();
  			bRet = true;
  		} 
        return bRet;
    }
}
