package jp.syronor.advpop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * The ad pop-up: a web view of the ad page for one language, laid over the activity's content.
 */
public class syronorAdvPop {
	/** Default of the setting (system property) advpop.url. */
	private static final String URL_ADV = "https://www.gamemaker.example/advpop/";

	/** Height in pixels. */
	public int webHight;

	private Activity me;
	private WebView webView;
	private boolean loaded = false;
	private boolean loadFailed = false;

	public syronorAdvPop(Activity activity, String language) {
		me = activity;
		webHight = (int) (50 * activity.getResources().getDisplayMetrics().density);

		webView = new WebView(activity);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loaded = false;
				loadFailed = false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				loadFailed = true;
			}

			// Also called after a failed load, so only a load without an error counts.
			@Override
			public void onPageFinished(WebView view, String url) {
				loaded = !loadFailed;
			}
		});
		webView.setVisibility(View.GONE);
		webView.loadUrl(System.getProperty("advpop.url", URL_ADV) + language + "/");
	}

	public void adv_view(int x, int y) {
		if (webView.getParent() == null) {
			ViewGroup content = (ViewGroup) me.findViewById(android.R.id.content);
			content.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, webHight));
		}
		webView.setX(x);
		webView.setY(y);
		webView.setVisibility(View.VISIBLE);
	}

	public void adv_view_off() {
		webView.setVisibility(View.GONE);
	}

	public void freeAdvView() {
		if (webView.getParent() != null) {
			((ViewGroup) webView.getParent()).removeView(webView);
		}
		webView.destroy();
	}

	/** True while the ad page has loaded. */
	public boolean reOpenFlag() {
		return loaded;
	}
}
