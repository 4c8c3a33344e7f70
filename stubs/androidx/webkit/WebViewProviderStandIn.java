package androidx.webkit;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the system WebView provider (the WebView package), which these machines lack.
 * install() hands the framework a provider whose statics parse a file chooser's result into the
 * picked URIs; the rest of the provider is not there.
 */
public final class WebViewProviderStandIn {
    private WebViewProviderStandIn() {
    }

    public static void install() throws ReflectiveOperationException {
        ClassLoader loader = WebViewFactoryProvider.class.getClassLoader();
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[]{WebViewFactoryProvider.Statics.class}, (proxy, method, args) -> {
            if (method.getName().equals("parseFileChooserResult")) {
                return parseFileChooserResult((Integer) args[0], (Intent) args[1]);
            }
            // Every other Statics call fails here, where a real WebView package's provider would
            // answer it.
            throw new UnsupportedOperationException(method.getName());
        });
        Object provider = Proxy.newProxyInstance(loader, new Class<?>[]{WebViewFactoryProvider.class}, (proxy, method, args) -> {
            if (method.getName().equals("getStatics")) {
                return statics;
            }
            throw new UnsupportedOperationException(method.getName());
        });
        Field instance = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance");
        instance.setAccessible(true);
        instance.set(null, provider);
    }

    /** Every picked URI of a successful result, or null. */
    static Uri[] parseFileChooserResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = clip.getItemAt(i).getUri();
            }
            return uris;
        }
        return data.getData() == null ? null : new Uri[]{data.getData()};
    }
}
