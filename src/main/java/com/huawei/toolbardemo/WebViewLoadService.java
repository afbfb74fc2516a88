/*
 * Shows a small transparent WebView as a system overlay window anchored at the bottom-right of the
 * screen. Each start command removes any old overlay and inflates a fresh WebView. It then asks
 * the server for size and margins through ServerUtil.getLayoutParam; on success, refresh sizes and
 * attaches the window and loadUrl opens the toolbar menu page. The page can resize the window or
 * shut the service down through the ToolBarJSInterface bridge. A timer ticking every second hides
 * the window while another app's activity is on top and re-adds it when this app returns.
 * viewAdded and isRun, both guarded by LOCK, track attachment and whether showing is allowed.
 */
package com.huawei.toolbardemo;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.http.SslError;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.huawei.toolbardemo.callback.CallBack;
import com.huawei.toolbardemo.callback.ParamInfo;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WebViewLoadService extends Service {
	/**
	 * True only while view is attached to windowManager. Each add and remove path checks and
	 * updates it under LOCK.
	 */
	private boolean viewAdded = false;
	private WindowManager windowManager;
	private LayoutParams layoutParams;
	private View view;
	/**
	 * Set by each start command and cleared by closeWeb and onDestroy. refresh and the timer add
	 * the window only while it is true.
	 */
	private boolean isRun = false;
	private static final String TAG = "WebViewLoadService";
	private String resolution;
	private String url;
	private int linkid = -1;
	private Handler handler;

	/**
	 * Replaced with a newly inflated WebView on every start command.
	 */
	private static WebView mWebView;
	/**
	 * The same interned object as WebActivity's LOCK.
	 */
	private static String LOCK = "LOCK";

	/**
	 * Gives a bound client direct access to this service instance.
	 */
	public class MyBinder extends Binder {  
		public WebViewLoadService getService() {
			return WebViewLoadService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new MyBinder();
	}

	@Override
	public void onCreate() {
		// Created on the main thread, so runnables posted to it can touch views and WindowManager.
		handler = new Handler();
	}

	@Override
	@SuppressLint("NewApi")
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "isRun = " + isRun);
		isRun = true;
		// Detaching the previous overlay first keeps a second start command from leaving the old
		// window on screen before view is replaced.
		removeView();
		view = LayoutInflater.from(this)
				.inflate(R.layout.service_webview, null);
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		mWebView = view.findViewById(R.id.web);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.getBackground().setAlpha(0);

		loadWebView(mWebView);
		initListener(mWebView);

		// A null intent carries no address, so the service stops itself instead of loading
		// anything.
		if (null != intent) {
			resolution = intent.getStringExtra("resolution");
			url = intent.getStringExtra("url");
			linkid = intent.getIntExtra("linkid", -1);
			
			int densityDpi = getResources().getDisplayMetrics().densityDpi;

			String mncmcc = null;
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
				// SIM状态为READY时，获取运营商号码
				mncmcc = tm.getNetworkOperator();
			}
			String Url = "http://203.0.113.10:7234/toolbar/getlayoutparam.action";

			// The query sent to the server carries the screen resolution, page address, density
			// and network operator.
			String realUrl = ServerUtil.getUrl(Url, resolution, url, densityDpi,
					mncmcc);
			Log.d(TAG, "realUrl = " + realUrl);
			ServerUtil.getLayoutParam(realUrl, new CallBack() {

				@Override
				public void onSuccess(final ParamInfo info) {
					Log.d(TAG, "getLayoutParam | onSuccess, info=" + info);

					// The answer is applied on the main thread because refresh changes views and
					// the window.
					handler.post(new Runnable() {

						@Override
						public void run() {
							refresh(info.width, info.high, info.marginright,
									info.marginbottom);
							loadUrl(mWebView);
						}
					});
				}

				@Override
				public void onFailed() {
					Log.d(TAG, "getLayoutParam | onFailed");
				}
			});

			// Cancelling the previous timer stops repeated start commands from piling up
			// foreground checkers.
			if (null != foregroundTimer) {
				foregroundTimer.cancel();
			}
			foregroundTimer = new Timer();
			if (foregroundTimer != null) {
				try {
					foregroundTimer.schedule(new ForegroundCheckTask(), 1000, 1000);
				} catch (Exception e) {
					Log.d(TAG, "foregroundTimer.schedule exception");
				}
			}

			return super.onStartCommand(intent, flags, startId);
		} else {
			this.stopSelf();
			return START_NOT_STICKY;
		}
	}

	private void loadWebView(WebView mWebView) {
		if (null != mWebView) {
			WebSettings webSettings = mWebView.getSettings();

			webSettings.setSavePassword(false);

			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
			int densityDpi = getResources().getDisplayMetrics().densityDpi;

			WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
			// Only low, default and high are matched here. xhigh and xxhigh keep MEDIUM, which
			// differs from WebActivity.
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
				default:
					break;
			}
			webSettings.setDefaultZoom(zoomDensity);

			webSettings.setJavaScriptEnabled(true);
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
			}

			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			webSettings.setNeedInitialFocus(false);
			webSettings.setDefaultTextEncodingName("utf-8");
			// Page scripts can call the bridge as ToolBarJSInterface; JavaScript is enabled just
			// above.
			mWebView.addJavascriptInterface(toolBarJSInterface,
					"ToolBarJSInterface");
		}
	}

    /**
     * WebView calls bridge methods on its own background thread, so each one posts its work to
     * handler.
     */
    private ToolBarJSInterface toolBarJSInterface = new ToolBarJSInterface() {

        @Override
        @JavascriptInterface
        public void notifyLayoutParam(final int width, final int high,
                                      final int marginbottom, final int marginright) {
            Log.d(TAG, "toolBarJSInterface | notifyLayoutParam, width="
                    + width + "high=" + high + "marginbottom=" + marginbottom
                    + "marginright=" + marginright);
            handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The bridge receives marginbottom before marginright, but refresh
                            // takes marginright first, so the arguments are reordered here.
                            refresh(width, high, marginright, marginbottom);
                        }
                    });
        }

        @Override
        @JavascriptInterface
        public void close() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    closeWeb();
                }
            });
        }
    };

	/**
	 * Turns server and page values into pixels as value * densityDpi / 160. At 480 dpi a width of
	 * 60 becomes 180 px and a margin of 10 becomes 30 px. It resizes the WebView and builds
	 * non-focusable window parameters. Right|bottom gravity makes x and y offsets from the right
	 * and bottom edges.
	 */
	private void refresh(int width, int high, int marginright, int marginbottom) {
		Log.d(TAG, "refresh");
		int densityDpi = getResources().getDisplayMetrics().densityDpi;
		Log.d(TAG, "refresh | screenDensity=" + densityDpi);
		ViewGroup.LayoutParams params = mWebView.getLayoutParams();
		params.height = high * densityDpi / DisplayMetrics.DENSITY_DEFAULT;
		params.width = width * densityDpi / DisplayMetrics.DENSITY_DEFAULT;
		mWebView.setLayoutParams(params);

		layoutParams = new LayoutParams(width * densityDpi / DisplayMetrics.DENSITY_DEFAULT, high
				* densityDpi / DisplayMetrics.DENSITY_DEFAULT, LayoutParams.TYPE_PHONE, LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSPARENT);
		layoutParams.type = LayoutParams.TYPE_PHONE;
		layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		layoutParams.x = marginright * densityDpi / DisplayMetrics.DENSITY_DEFAULT;
		layoutParams.y = marginbottom * densityDpi / DisplayMetrics.DENSITY_DEFAULT;

		synchronized (LOCK) {
			// An attached window is updated in place. Otherwise it is added once, and viewAdded
			// then blocks a second add.
			if (viewAdded && isRun) {
				windowManager.updateViewLayout(view, layoutParams);
			}

			if (!viewAdded && isRun) {
				windowManager.addView(view, layoutParams);

				viewAdded = true;
			}
		}
		Log.d(TAG, "view.width = " + mWebView.getLayoutParams().width);
	}

	/**
	 * Clearing isRun before stopSelf stops the timer from re-adding the window before onDestroy
	 * cancels it.
	 */
	private void closeWeb() {
		Log.d(TAG, "closeWeb");
		synchronized (LOCK) {
			if (viewAdded && isRun) {
				windowManager.removeView(view);
				viewAdded = false;
			}
			isRun = false;
		}

		stopSelf();
	}

	private void initListener(WebView mWebView) {
		if (null != mWebView) {
			mWebView.setWebViewClient(new WebViewClient() {
			    @Override
			    public void onPageStarted(WebView view, String url, Bitmap favicon) {
			        Log.i(TAG,"onPageStarted url = " + url);
			        Log.i(TAG,"Started start time = " + System.currentTimeMillis());
			        super.onPageStarted(view, url, favicon);
			    }
			    
			    public void onPageFinished(WebView view, String url) {
			        Log.i(TAG,"onPageFinished url = " + url);
			        Log.i(TAG,"Finished end time = " + System.currentTimeMillis());
			    }
			    
			    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			    	Log.d(TAG, "mWebviewclient onReceivedSslError");
			        // Any certificate error cancels the load.
			        handler.cancel();
			    }
			    
			    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			        super.onReceivedError(view, errorCode, description, failingUrl);
			        Log.d(TAG, "mWebviewclient onReceivedError");
			    }
			});
			mWebView.setWebChromeClient(new WebChromeClient() {
			    public void onProgressChanged(WebView view, int newProgress) {
			        if (newProgress == 100) {
			        	Log.i(TAG, "onProgressChanged newProgress = " + newProgress);
			        }
			    }
			    
			});
		}
	}

	/**
	 * Builds the menu page address with the same query as the layout request, then adds linkId.
	 * The "&" assumes getUrl already returns a query string.
	 */
	private void loadUrl(WebView mWebView) {
		if (null != mWebView) {
			String mncmcc = null;
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
				// SIM状态为READY时，获取运营商号码
				mncmcc = tm.getNetworkOperator();
			}
			int densityDpi = getResources().getDisplayMetrics().densityDpi;
			String Url = "http://203.0.113.10:7234/toolbar/initmenu.action";
			String rUrl = ServerUtil.getUrl(Url, resolution, url, densityDpi,
					mncmcc);
			String realUrl = rUrl + "&linkId=" + linkid;
			Log.d(TAG, "loadUrl realUrl = " + realUrl);
			mWebView.loadUrl(realUrl);
		}
	}

	public void removeView() {
		synchronized (LOCK) {
			if (viewAdded) {
				windowManager.removeView(view);
				viewAdded = false;
			}
		}
	}

	protected Timer foregroundTimer;
	/**
	 * Created when the service object is built, on the main thread, so the timer task can post
	 * window changes through it.
	 */
	protected Handler mHandler = new Handler();

	/**
	 * The check runs on the timer's thread, and the window change is posted to mHandler on the
	 * main thread.
	 */
	protected class ForegroundCheckTask extends TimerTask {

		@Override
		public void run() {
			final boolean isBack = isApplicationBroughtToBackground(getApplicationContext());
			Log.d(TAG, "isApplicationBroughtToBackground = " + isBack);

			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (isBack) {
						// 如果手机后台,则隐藏
						synchronized (LOCK) {
							if (viewAdded) {
								windowManager.removeView(view);
								viewAdded = false;
							}
						}
					} else {
						// 如果手机在前台,则显示
						synchronized (LOCK) {
							// A null layoutParams means refresh has not run yet, so there is no
							// size to add the window with.
							if (!viewAdded && isRun && null != layoutParams) {
								windowManager.addView(view, layoutParams);
								viewAdded = true;
							}
						}
					}
				}
			});
		}

	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		removeView();
		isRun = false;
		// Stops the once-per-second checks so a destroyed service does not re-add its window.
		if (null != foregroundTimer) {
			Log.d(TAG, "foregroundTimer cancel");
			foregroundTimer.cancel();
			foregroundTimer.purge();
		}
	}

	private boolean isApplicationBroughtToBackground(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is examined. The app counts as in the background when that task's top
		// activity belongs to another package. An empty list reports false.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}
}
