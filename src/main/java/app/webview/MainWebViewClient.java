/*
 * Routes navigation requests, tracks main-frame page loads and recovers from renderer crashes for
 * the activity's WebViews, with the kind value fixed at construction choosing which behavior each
 * callback runs. UrlClassifier sorts navigations into in-app, auth, external-browser, intent or
 * unknown routes, which are then loaded, handed to a dialog, opened externally or blocked; kind 0
 * instead discards the popup WebView and replays its URL in the main WebView. For kind 1,
 * onPageStarted, onReceivedError and onPageFinished share the activity's mainFrameFailed,
 * loadTimeoutArmed and firstPageLoaded flags, its progress bar and a 15-second timeout, and rely
 * on WebView calling them in that order for each load. After a finished, error-free load on a
 * trusted host, a JavaScript bridge script is injected. A renderer loss either rebuilds the main
 * WebView or shows an error, depending on a crash budget kept in preferences.
 */
package app.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.crash.RenderCrashGuard;
import app.dialogs.DownloadDialogs;
import app.links.AuthRoute;
import app.links.ExternalBrowserRoute;
import app.links.InAppWebRoute;
import app.links.IntentRoute;
import app.links.UnknownRoute;
import app.links.UrlClassifier;
import app.links.UrlRouteResult;
import app.prefs.UpdatePrefs;

import com.evvivex.app.MainActivity;
import com.evvivex.app.R;

import kotlin.NoWhenBranchMatchedException;
import kotlin.text.StringsKt;

/**
 * WebViewClient implementations for the main content WebView.
 */
public final class MainWebViewClient extends WebViewClient {
    /**
     * Owning activity. The callbacks keep no state of their own and instead read and write its
     * fields, such as mainFrameFailed, loadTimeoutArmed, progressBar and webView.
     */
    public final MainActivity activity;
    /**
     * For onRenderProcessGone, 0 only discards the popup WebView, and any other value logs the
     * crash and runs the crash budget. For the page callbacks, only 1 tracks progress and errors.
     * For shouldOverrideUrlLoading, 0 consumes every URL, and any other value filters by route.
     */
    public final int kind;

    /**
     * Both fields are final, so a client's behavior is chosen once here and cannot change for the
     * WebView it is attached to.
     */
    public MainWebViewClient(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the WebView's own load and false lets it proceed. Kind 0 always
        // returns true; other kinds return false only for in-app main-frame URLs, for subframe
        // requests whose route is neither intent nor unknown, and for requests without a URL.
        switch (kind) {
            default:
                // A null request, URI or URL string falls through to the final return false, so
                // the WebView loads it without any route check.
                if (request != null) {
                    Uri uri = request.getUrl();
                    if (uri != null) {
                        String url = uri.toString();
                        if (url != null) {
                            boolean isMainFrame = request.isForMainFrame();
                            boolean hasGesture = request.hasGesture();
                            UrlRouteResult route = UrlClassifier.classify(url);
                            // Unknown schemes are consumed in any frame, with or without a user
                            // gesture.
                            if (route.equals(UnknownRoute.INSTANCE)) {
                                Log.w("QimenMainActivity", "Blocked unsafe navigation scheme");
                                return true;
                            }
                            if (route.equals(IntentRoute.INSTANCE)) {
                                String originUrl;
                                // The origin is the page this WebView currently shows; when it has
                                // none, the activity's requestedUrl is used instead.
                                if (view != null && (originUrl = view.getUrl()) != null) {
                                    // keep current
                                } else {
                                    originUrl = activity.requestedUrl;
                                }
                                // Scheme detection runs on the trimmed URL, so leading or trailing
                                // whitespace cannot hide an intent or payment scheme; the
                                // untrimmed url is what gets opened.
                                String normalizedUrl = StringsKt.trim((CharSequence) url).toString();
                                String scheme = normalizedUrl != null ? UrlClassifier.extractScheme(normalizedUrl) : null;
                                // Payment app schemes and intent URLs need a trusted payment HTTPS
                                // origin plus either a main-frame request or a user gesture.
                                // Example: a gesture-triggered intent link inside an iframe of a
                                // trusted payment page opens, while the same link from an
                                // untrusted origin is blocked.
                                if (scheme != null && (UrlClassifier.paymentAppSchemes.contains(scheme) || scheme.equals("intent"))) {
                                    if (UrlClassifier.isTrustedPaymentHttps(originUrl) && (isMainFrame || hasGesture)) {
                                        MainActivity.openExternalUrl(activity, url);
                                        return true;
                                    }
                                } else if (isMainFrame && hasGesture) {
                                    // Any other external app scheme needs both a main-frame
                                    // request and a gesture, so neither a script redirect nor a
                                    // navigation inside an iframe can launch it.
                                    MainActivity.openExternalUrl(activity, url);
                                    return true;
                                }
                                Log.w("QimenMainActivity", "Blocked external app scheme outside trusted payment/gesture context");
                                // Every intent route not opened above is still consumed, so the
                                // WebView never tries to load the scheme itself.
                                return true;
                            }
                            // Only main-frame requests reach this route switch; subframe requests
                            // for in-app, auth or external-browser routes skip it, return false
                            // and load inside their frame.
                            if (isMainFrame) {
                                if (route.equals(InAppWebRoute.INSTANCE)) {
                                    // Records the URL as current and falls through to return
                                    // false, letting this WebView perform the load itself.
                                    activity.setCurrentUrl(url);
                                } else if (route.equals(AuthRoute.INSTANCE)) {
                                    // Auth pages are not loaded in the WebView; the confirm dialog
                                    // is shown and the navigation is cancelled.
                                    MainActivity.showConfirmDialog(activity);
                                    return true;
                                } else if (route.equals(ExternalBrowserRoute.INSTANCE)) {
                                    // External-browser routes open a download dialog, styled by
                                    // the activity's isDarkTheme, instead of loading.
                                    DownloadDialogs.showDownloadDialog(activity, url, activity.isDarkTheme);
                                    return true;
                                } else if (!route.equals(IntentRoute.INSTANCE) && !route.equals(UnknownRoute.INSTANCE)) {
                                    // A route value that is none of the five known kinds throws
                                    // rather than being allowed through.
                                    throw new NoWhenBranchMatchedException();
                                } else {
                                    return true;
                                }
                            }
                        }
                    }
                }
                return false;
            // Kind 0 consumes every URL: the popup is destroyed first and the URL is then routed
            // to the main WebView or a dialog.
            case 0:
                String current;
                if (request != null) {
                    Uri uri = request.getUrl();
                    if (uri != null) {
                        current = uri.toString();
                    } else {
                        current = null;
                    }
                } else {
                    current = null;
                }
                // The popup is torn down before routing, even when the URL is null or blank and
                // nothing else happens.
                this.activity.destroyPopupWebView();
                if (current != null && !StringsKt.isBlank(current)) {
                    UrlRouteResult route = UrlClassifier.classify(current);
                    if (route.equals(InAppWebRoute.INSTANCE)) {
                        this.activity.setCurrentUrl(current);
                        WebView webView = this.activity.webView;
                        if (webView != null) {
                            // The URL loads in the main WebView, not the popup; if the main
                            // WebView is null, only the current URL is updated.
                            webView.loadUrl(current);
                        }
                    } else if (route.equals(AuthRoute.INSTANCE)) {
                        MainActivity.showConfirmDialog(this.activity);
                    } else if (route.equals(IntentRoute.INSTANCE)) {
                        WebView mainWebView = this.activity.webView;
                        // Intent routes from a popup check the main WebView's current URL against
                        // trusted payment hosts and ignore frame and gesture; when the check fails
                        // they are dropped without a log entry.
                        if (UrlClassifier.isTrustedPaymentHttps(mainWebView != null ? mainWebView.getUrl() : null)) {
                            MainActivity.openExternalUrl(this.activity, current);
                        }
                    } else if (route.equals(ExternalBrowserRoute.INSTANCE)) {
                        DownloadDialogs.showDownloadDialog(this.activity, current, this.activity.isDarkTheme);
                    } else if (!route.equals(UnknownRoute.INSTANCE)) {
                        // Unknown routes fall through and are dropped; only a value outside the
                        // five kinds throws.
                        throw new NoWhenBranchMatchedException();
                    }
                }
                // True in every case, so the popup never loads the URL itself.
                return true;
        }
    }
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Only kind 1 tracks loads; every other kind keeps the default WebViewClient behavior.
        switch (kind) {
            default:
                super.onPageStarted(view, url, favicon);
                return;
            case 1:
                super.onPageStarted(view, url, favicon);
                // onReceivedError sets mainFrameFailed. Clearing it here lets the next onPageFinished
                // hide the error view. loadTimeoutArmed stays true until the page finishes, a
                // main-frame error arrives or the renderer is lost.
                this.activity.mainFrameFailed = false;
                this.activity.loadTimeoutArmed = true;
                // A null or blank URL leaves the activity's current URL unchanged.
                if (url != null && !StringsKt.isBlank(url)) {
                    this.activity.setCurrentUrl(url);
                }
                ProgressBar progressBar = this.activity.progressBar;
                progressBar.setVisibility(View.VISIBLE);
                ProgressBar progressBar2 = this.activity.progressBar;
                // Progress is reset to 15 at each page start, so a new load restarts the bar there
                // even if the previous load had advanced further.
                progressBar2.setProgress(15);
                View view2 = this.activity.rootContainer;
                MainActivityTask loadTimeoutRunnable = this.activity.loadTimeoutRunnable;
                // Any pending timeout is removed before reposting, so only one loadTimeoutRunnable
                // stays queued and the 15000 ms window restarts at each page start; without the
                // removal, a timeout from an earlier load could fire in the middle of this one.
                view2.removeCallbacks(loadTimeoutRunnable);
                View view3 = this.activity.rootContainer;
                view3.postDelayed(loadTimeoutRunnable, 15000L);
                return;
        }
    }
    @Override
    public void onPageFinished(WebView view, String url) {
        switch (kind) {
            default:
                super.onPageFinished(view, url);
                return;
            case 1:
                super.onPageFinished(view, url);
                // Clearing the flag and removing the queued runnable keeps the timeout posted in
                // onPageStarted from firing after the page has finished.
                this.activity.loadTimeoutArmed = false;
                this.activity.cancelLoadTimeout();
                // firstPageLoaded is set on finish and also on a main-frame error, so either
                // outcome marks the first load as ended.
                this.activity.firstPageLoaded = true;
                ProgressBar progressBar = this.activity.progressBar;
                progressBar.setVisibility(View.GONE);
                // A main-frame error during this load leaves mainFrameFailed true, so the error view
                // stays and no script is injected.
                if (!this.activity.mainFrameFailed) {
                    this.activity.hideError();
                    // Injection needs a non-null view, webMessageBridgeEnabled and a trusted HTTPS
                    // host for the finished URL; if any of these fails the script is skipped, but
                    // hideError has already run.
                    if (view != null && this.activity.webMessageBridgeEnabled && UrlClassifier.isTrustedHttpsHost(url)) {
                        // The script installs once per page behind a window flag, and on later
                        // runs it only re-syncs theme and locale. It posts JSON through the bridge
                        // object's postMessage for dark-class and lang changes on the root element
                        // and for exports of blob, data or same-origin HTTPS assets. Fetched
                        // assets are capped at 15 MB by content-length and streamed byte count,
                        // inline data URLs at 20 MB of characters, fetches time out after 12 s,
                        // only one export runs at a time, and failures post an error message with
                        // a reason.
                        view.evaluateJavascript("(function() {\n  if (window.__qimenAndroidBridgeInstalled) {\n    if (typeof window.__qimenSyncNativeTheme === 'function') {\n      window.__qimenSyncNativeTheme();\n    }\n    return;\n  }\n  window.__qimenAndroidBridgeInstalled = true;\n\n  var MAX_IMAGE_BYTES = 15 * 1024 * 1024;\n  var FETCH_TIMEOUT_MS = 12000;\n  var exportInFlight = false;\n\n  function postNative(payload) {\n    try {\n      if (!window.QimenAndroidBridge || typeof window.QimenAndroidBridge.postMessage !== 'function') {\n        return false;\n      }\n      window.QimenAndroidBridge.postMessage(JSON.stringify(payload));\n      return true;\n    } catch (_) {\n      return false;\n    }\n  }\n\n  function reportTheme() {\n    try {\n      var isDark = document.documentElement.classList.contains('dark');\n      if (window.__qimenLastReportedDark !== isDark) {\n        window.__qimenLastReportedDark = isDark;\n        postNative({ type: 'theme', dark: isDark });\n      }\n    } catch (_) {}\n  }\n\n  function reportLocale() {\n    try {\n      var lang = (document.documentElement.getAttribute('lang') || '').trim();\n      if (lang && window.__qimenLastReportedLang !== lang) {\n        window.__qimenLastReportedLang = lang;\n        postNative({ type: 'locale', lang: lang });\n      }\n    } catch (_) {}\n  }\n\n  window.__qimenSyncNativeTheme = function() {\n    reportTheme();\n    reportLocale();\n  };\n  reportTheme();\n  reportLocale();\n\n  try {\n    var observer = new MutationObserver(function() {\n      reportTheme();\n      reportLocale();\n    });\n    observer.observe(document.documentElement, {\n      attributes: true,\n      attributeFilter: ['class', 'lang']\n    });\n  } catch (_) {}\n\n  function isAllowedAssetUrl(url, allowPdfData) {\n    if (!url || typeof url !== 'string') return false;\n    if (url.indexOf('blob:') === 0) return true;\n    if (!allowPdfData && url.indexOf('data:image/') === 0) return true;\n    if (allowPdfData && url.indexOf('data:application/pdf;base64,') === 0) return true;\n    try {\n      var parsed = new URL(url, window.location.href);\n      return parsed.protocol === 'https:' && parsed.origin === window.location.origin;\n    } catch (_) {\n      return false;\n    }\n  }\n\n  function blobToDataUrl(blob) {\n    return new Promise(function(resolve, reject) {\n      if (!blob || blob.size === 0) {\n        reject(new Error('empty_image'));\n        return;\n      }\n      if (blob.size > MAX_IMAGE_BYTES) {\n        reject(new Error('image_too_large'));\n        return;\n      }\n      var reader = new FileReader();\n      reader.onloadend = function() {\n        if (typeof reader.result === 'string') {\n          resolve(reader.result);\n        } else {\n          reject(new Error('read_failed'));\n        }\n      };\n      reader.onerror = function() { reject(new Error('read_error')); };\n      reader.readAsDataURL(blob);\n    });\n  }\n\n  function readResponseBounded(resp, controller, isLocalBlob) {\n    var rawLength = resp.headers && resp.headers.get('content-length');\n    var hasValidContentLength = rawLength !== null && rawLength !== '' && isFinite(Number(rawLength)) && Number(rawLength) >= 0;\n    if (hasValidContentLength && Number(rawLength) > MAX_IMAGE_BYTES) {\n      if (controller) controller.abort();\n      return Promise.reject(new Error('image_too_large'));\n    }\n    if (resp.body && typeof resp.body.getReader === 'function') {\n      var reader = resp.body.getReader();\n      var chunks = [];\n      var total = 0;\n      var mime = (resp.headers && resp.headers.get('content-type')) || 'image/png';\n      function pump() {\n        return reader.read().then(function(result) {\n          if (result.done) {\n            return new Blob(chunks, { type: mime });\n          }\n          var chunk = result.value;\n          total += chunk.byteLength;\n          if (total > MAX_IMAGE_BYTES) {\n            try { reader.cancel(); } catch (_) {}\n            if (controller) controller.abort();\n            throw new Error('image_too_large');\n          }\n          chunks.push(chunk);\n          return pump();\n        });\n      }\n      return pump();\n    }\n    if (!isLocalBlob) {\n      if (controller) controller.abort();\n      return Promise.reject(new Error('bounded_read_unsupported'));\n    }\n    return resp.blob().then(function(blob) {\n      if (!blob || blob.size > MAX_IMAGE_BYTES) {\n        throw new Error('image_too_large');\n      }\n      return blob;\n    });\n  }\n\n  function exportAssetUrl(url, filename, shareAfterSave, kind) {\n    if (!window.QimenAndroidBridge || typeof window.QimenAndroidBridge.postMessage !== 'function') {\n      return;\n    }\n    var isPdf = kind === 'pdf';\n    var defaultName = isPdf ? 'qimen-report.pdf' : 'qimen-chart.png';\n    var nativeType = isPdf ? 'savePdf' : 'saveImage';\n    var errorType = isPdf ? 'pdfExportError' : 'exportError';\n    if (!isAllowedAssetUrl(url, isPdf)) {\n      postNative({ type: errorType, reason: 'untrusted_url' });\n      return;\n    }\n    if (exportInFlight) {\n      postNative({ type: errorType, reason: 'export_busy' });\n      return;\n    }\n    if ((!isPdf && url.indexOf('data:image/') === 0) || (isPdf && url.indexOf('data:application/pdf;base64,') === 0)) {\n      if (url.length > 20 * 1024 * 1024) {\n        postNative({ type: errorType, reason: 'image_too_large' });\n        return;\n      }\n      postNative({\n        type: nativeType,\n        dataUrl: url,\n        fileName: filename || defaultName,\n        shareAfterSave: !!shareAfterSave\n      });\n      return;\n    }\n\n    var isLocalBlob = url.indexOf('blob:') === 0;\n    if (typeof AbortController !== 'function') {\n      if (!isLocalBlob) {\n        postNative({ type: errorType, reason: 'bounded_read_unsupported' });\n        return;\n      }\n    }\n\n    exportInFlight = true;\n    var controller = typeof AbortController === 'function' ? new AbortController() : null;\n    var timedOut = false;\n    var timeoutId = setTimeout(function() {\n      timedOut = true;\n      if (controller) controller.abort();\n    }, FETCH_TIMEOUT_MS);\n\n    fetch(\n      url,\n      controller ? { signal: controller.signal, credentials: 'same-origin' } : { credentials: 'same-origin' }\n    ).then(function(resp) {\n      if (timedOut) {\n        if (controller) controller.abort();\n        throw new Error('timeout');\n      }\n      if (!resp.ok) {\n        if (controller) controller.abort();\n        try { if (resp.body && typeof resp.body.cancel === 'function') resp.body.cancel(); } catch (_) {}\n        throw new Error('http_' + resp.status);\n      }\n      return readResponseBounded(resp, controller, isLocalBlob);\n    }).then(function(blob) {\n      if (timedOut) throw new Error('timeout');\n      return blobToDataUrl(blob);\n    }).then(function(dataUrl) {\n      if (timedOut) throw new Error('timeout');\n      postNative({\n        type: nativeType,\n        dataUrl: dataUrl,\n        fileName: filename || defaultName,\n        shareAfterSave: !!shareAfterSave\n      });\n    }).catch(function(err) {\n      var reason = timedOut ? 'timeout' : (err && err.message ? String(err.message) : 'export_failed');\n      postNative({ type: errorType, reason: reason });\n    }).finally(function() {\n      exportInFlight = false;\n      clearTimeout(timeoutId);\n    });\n  }\n\n  function exportImageUrl(url, filename, shareAfterSave) {\n    exportAssetUrl(url, filename, shareAfterSave, 'image');\n  }\n\n  function exportPdfUrl(url, filename, shareAfterSave) {\n    exportAssetUrl(url, filename, shareAfterSave, 'pdf');\n  }\n\n  window.__qimenNativeExportImage = exportImageUrl;\n  window.__qimenNativeExportPdf = exportPdfUrl;\n\n  document.addEventListener('click', function(event) {\n    if (!window.QimenAndroidBridge) return;\n    var target = event.target;\n    if (!target || typeof target.closest !== 'function') return;\n    var anchor = target.closest('a[download]');\n    if (!anchor) return;\n    var href = anchor.getAttribute('href') || anchor.href || '';\n    var filename = anchor.getAttribute('download') || '';\n    var anchorType = (anchor.getAttribute('type') || '').toLowerCase();\n    var isPdfDownload = anchorType === 'application/pdf' || /\\.pdf$/i.test(filename) || href.indexOf('data:application/pdf') === 0;\n    if (isPdfDownload && (href.indexOf('blob:') === 0 || href.indexOf('data:application/pdf;base64,') === 0)) {\n      event.preventDefault();\n      exportPdfUrl(href, filename || 'qimen-report.pdf', true);\n      return;\n    }\n    if (href.indexOf('blob:') === 0 || href.indexOf('data:image/') === 0) {\n      event.preventDefault();\n      exportImageUrl(href, filename || 'qimen-chart.png', false);\n    }\n  }, true);\n})();", null);
                    }
                }
                // Cookies are flushed to persistent storage after every finished kind-1 load,
                // including loads that ended with a main-frame error.
                CookieManager.getInstance().flush();
                return;
        }
    }
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        switch (kind) {
            default:
                super.onReceivedError(view, request, error);
                return;
            case 1:
                super.onReceivedError(view, request, error);
                // Subresource and subframe errors go only to super and leave the error view, the
                // timer and the progress bar as they are.
                if (request != null && request.isForMainFrame()) {
                    // A null error maps to -1, which differs from ERROR_UNSUPPORTED_SCHEME and is
                    // therefore handled as a real failure.
                    int errorCode = error != null ? error.getErrorCode() : -1;
                    // An unsupported scheme leaves the progress, timer and error state untouched.
                    if (errorCode != ERROR_UNSUPPORTED_SCHEME) {
                        this.activity.loadTimeoutArmed = false;
                        this.activity.cancelLoadTimeout();
                        // mainFrameFailed stays true until the next onPageStarted, which keeps
                        // onPageFinished from hiding the error view or injecting the script for
                        // this load.
                        this.activity.mainFrameFailed = true;
                        this.activity.firstPageLoaded = true;
                        ProgressBar progressBar = this.activity.progressBar;
                        progressBar.setVisibility(View.GONE);
                        MainActivity activity = this.activity;
                        String description = null;
                        if (error != null) {
                            CharSequence rawDescription = error.getDescription();
                            if (rawDescription != null) {
                                description = rawDescription.toString();
                            }
                        }
                        // A missing description still shows the error view, with an empty string
                        // as its text.
                        activity.showError(description != null ? description : "");
                        return;
                    }
                    return;
                }
                return;
        }
    }
    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true tells WebView the loss was handled, which keeps the app process alive;
        // both branches return true, and each one destroys the WebView it can no longer use.
        switch (kind) {
            case 0:
                this.activity.destroyPopupWebView();
                return true;
            default:
                // Below SDK 26 the log always reports didCrash=true; from 26 on it reports
                // detail.didCrash(), or false when detail is null.
                Log.e("QimenMainActivity", "WebView render process gone didCrash=" + (Build.VERSION.SDK_INT < 26 || (detail != null && detail.didCrash())));
                // The load timeout is disarmed first so it cannot fire against a WebView that is
                // about to be destroyed.
                this.activity.loadTimeoutArmed = false;
                this.activity.cancelLoadTimeout();
                this.activity.destroyPopupWebView();
                // The reload target is resolved from requestedUrl and firstPartyUrl before
                // destroyWebView runs, and it is used only if recovery is allowed.
                String trustedUrl = UrlClassifier.resolveZpayReturnUrl(this.activity.requestedUrl, this.activity.firstPartyUrl);
                this.activity.destroyWebView();
                final RenderCrashGuard renderCrashGuard = this.activity.renderCrashGuard;
                long now = System.currentTimeMillis();
                UpdatePrefs updatePrefs = renderCrashGuard.store;
                boolean recoverNow = false;
                // Missing keys read as 0, which the budget treats as no recorded crash.
                int attemptCount = updatePrefs.prefs.getInt("attempt_count", 0);
                long firstCrashAtMs = updatePrefs.prefs.getLong("first_crash_at_ms", 0L);
                long deadlineAtMs = updatePrefs.prefs.getLong("deadline_at_ms", 0L);
                // Crash budget: at most two recoveries within 600000 ms (10 minutes) of the first
                // counted crash. Example: crashes at t and t+1 min recover, leaving counts 1 and
                // 2, and a third at t+2 min shows the error. A count of 0, an unset timestamp or
                // an expired window restarts the window at now.
                if (deadlineAtMs > 0 && now > deadlineAtMs) {
                    attemptCount = 0;
                }
                long effectiveFirstCrashAtMs = attemptCount == 0 || firstCrashAtMs <= 0 ? now : firstCrashAtMs;
                // If the count is nonzero but no deadline is stored, the deadline is rebuilt from
                // the stored first-crash time, which may already have passed and then sends this
                // crash to the error branch.
                if (attemptCount == 0 || deadlineAtMs <= 0) {
                    deadlineAtMs = effectiveFirstCrashAtMs + 600000;
                }
                // recoverNow takes the result of commit(), which writes synchronously, so a failed
                // write shows the error instead of recovering without recording the attempt.
                if (attemptCount < 2 && now <= deadlineAtMs) {
                    boolean committed = updatePrefs.prefs.edit().putInt("attempt_count", attemptCount + 1).putLong("first_crash_at_ms", effectiveFirstCrashAtMs).putLong("deadline_at_ms", deadlineAtMs).commit();
                    recoverNow = committed;
                } else {
                    // Once the budget is spent the count stays at least 2, so later crashes in
                    // the same window also show the error.
                    int i = Math.max(attemptCount, 2);
                    // The result of this write is ignored, since the error is shown whether or not
                    // it commits.
                    updatePrefs.prefs.edit().putInt("attempt_count", i).putLong("first_crash_at_ms", effectiveFirstCrashAtMs).putLong("deadline_at_ms", deadlineAtMs).commit();
                }
                if (recoverNow) {
                    // A new WebView replaces the destroyed one, the error view is cleared and the
                    // resolved URL is loaded; the load is skipped if webView is still null after
                    // createWebView.
                    this.activity.createWebView();
                    this.activity.hideError();
                    WebView webView = this.activity.webView;
                    if (webView != null) {
                        webView.loadUrl(trustedUrl);
                    }
                } else {
                    // With the budget spent, no WebView is recreated and the error view shows the
                    // render_crash_bad_state_body string instead.
                    String message = this.activity.getString(R.string.render_crash_bad_state_body);
                    this.activity.showError(message);
                }
                return true;
        }
    }
}
