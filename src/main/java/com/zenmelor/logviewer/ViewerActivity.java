/*
 * Shows a single log viewer page, served from the app's assets, in a WebView that stays on that
 * page and receives empty responses for every other request. The page's file inputs open the
 * system document picker, and its answer returns through onActivityResult to the stored WebView
 * callback. Exports take three steps: the page calls choose, the user's chosen document is opened
 * and attached in onActivityResult, and the page is told through window.tunaWriteExport whether it
 * may stream base64 chunks into write before calling finish.
 */
package com.zenmelor.logviewer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

// Hosts the bundled log viewer page in a WebView that cannot navigate away or read files.
// Exports are written through the "TunaExport" bridge into a document the user picks.
public final class ViewerActivity extends Activity
{
    private static final String PAGE = "https://viewer.logs.example/index.html";
    private static final int OPEN = 1;
    private static final int SAVE = 2;
    /**
     * Guards its stream and pending flag with its own monitor, because bridge methods run on a
     * WebView background thread while attach and finish also run on the UI thread.
     */
    private final Exporter exporter = new Exporter();
    private WebView viewer;
    /**
     * Holds the file chooser callback the WebView is waiting on; at most one is outstanding, and
     * each must receive exactly one value.
     */
    private ValueCallback<Uri[]> picker;

    @Override
    public void onCreate(final Bundle saved)
    {
        super.onCreate(saved);
        this.viewer = new WebView(this);
        final FrameLayout host = new FrameLayout(this);
        host.setBackgroundColor(0xFF0B101B);
        host.addView(this.viewer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            // Pads the host by the system bars and display cutout so the page is not drawn beneath
            // them; this is done only from API 30, where these inset types exist.
            host.setOnApplyWindowInsetsListener((view, insets) -> {
                final Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                return insets;
            });
        }
        this.setContentView(host);

        final WebSettings settings = this.viewer.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        this.viewer.addJavascriptInterface(this.exporter, "TunaExport");
        this.viewer.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                // Returning true blocks every navigation the page attempts, so the WebView never
                // leaves PAGE.
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
            {
                // Only the viewer page itself is served, from the app's assets.
                if(PAGE.equals(request.getUrl().toString()))
                {
                    try
                    {
                        return new WebResourceResponse("text/html", "UTF-8",
                                getAssets().open("viewer.html"));
                    }
                    catch(IOException failed)
                    {
                        return empty();
                    }
                }
                // Every other URL, including scripts, styles or images the page might reference,
                // gets an empty body, so the page must be self-contained.
                return empty();
            }

            private WebResourceResponse empty()
            {
                return new WebResourceResponse("text/plain", "UTF-8",
                        new ByteArrayInputStream(new byte[0]));
            }
        });
        this.viewer.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams parameters)
            {
                // A second chooser request while one is open is cancelled at once with null, and
                // true tells the WebView the request was handled.
                if(picker != null)
                {
                    callback.onReceiveValue(null);
                    return true;
                }
                picker = callback;
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*");
                pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                        parameters.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                try
                {
                    startActivityForResult(pick, OPEN);
                }
                catch(ActivityNotFoundException failed)
                {
                    // Clearing the stored callback here keeps a later chooser request from being
                    // refused as a duplicate.
                    picker = null;
                    callback.onReceiveValue(null);
                    notice("No document picker is available.");
                }
                return true;
            }
        });
        this.viewer.loadUrl(PAGE);
    }

    private void notice(final String text)
    {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(final int request, final int result, final Intent value)
    {
        super.onActivityResult(request, result, value);
        // This one URI serves both flows: the single pick when choosing files to open, and the
        // created document when saving.
        final Uri picked = result == RESULT_OK && value != null ? value.getData() : null;
        if(request == OPEN && picker != null)
        {
            final ArrayList<Uri> chosen = new ArrayList<>();
            final ClipData clip = result == RESULT_OK && value != null
                    ? value.getClipData() : null;
            // Multiple selections arrive in ClipData, a single selection in getData; in both cases
            // only content URIs are kept.
            if(clip != null)
            {
                for(int i = 0; i < clip.getItemCount(); i++)
                {
                    final Uri item = clip.getItemAt(i).getUri();
                    if(isDocument(item))
                    {
                        chosen.add(item);
                    }
                }
            }
            else if(isDocument(picked))
            {
                chosen.add(picked);
            }
            final ValueCallback<Uri[]> callback = picker;
            picker = null;
            // An empty list becomes null, which the WebView treats as a cancelled choice.
            callback.onReceiveValue(chosen.isEmpty() ? null : chosen.toArray(new Uri[0]));
        }
        if(request == SAVE)
        {
            boolean opened = false;
            if(isDocument(picked))
            {
                try
                {
                    // Mode "wt" opens for writing and truncates, so a previously existing document
                    // is overwritten rather than appended to.
                    opened = exporter.attach(getContentResolver()
                            .openOutputStream(picked, "wt"));
                }
                catch(IOException | SecurityException failed)
                {
                    notice("Could not open the selected destination.");
                }
            }
            if(!opened)
            {
                // Resets the pending export and closes any stream attach stored despite returning
                // false, so choose can run again.
                exporter.finish();
            }
            // Reports to the page whether a destination stream is now attached.
            viewer.evaluateJavascript("window.tunaWriteExport(" + opened + ")", null);
        }
    }

    private static boolean isDocument(final Uri value)
    {
        return value != null && "content".equals(value.getScheme());
    }

    @Override
    public void onBackPressed()
    {
        // The script closes an open dialog, or returns from a hidden home screen through the
        // backToLogs button, and returns true when it handled the key.
        viewer.evaluateJavascript("(function(){const d=document.querySelector("
                + "'dialog[open]');if(d){d.close();return true;}"
                + "if(document.getElementById('homeScreen').hidden)"
                + "{document.getElementById('backToLogs').click();return true;}"
                + "return false;})()", result -> {
            // The callback receives the result as a JSON string, so anything other than "true",
            // including a missing function or script error, closes the activity.
            if(!"true".equals(result))
            {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // Cancels an outstanding chooser request so the page is not left waiting on a callback
        // that will never be called.
        if(picker != null)
        {
            picker.onReceiveValue(null);
            picker = null;
        }
        // Closing the export stream before the bridge is removed and the WebView destroyed keeps
        // the chosen document from being left open.
        exporter.finish();
        viewer.removeJavascriptInterface("TunaExport");
        viewer.destroy();
        super.onDestroy();
    }

    private final class Exporter
    {
        // Asks the user for a destination document; only one export may be pending at a time.
        @JavascriptInterface
        public synchronized boolean choose(final String suggested, final String mime)
        {
            if(pending)
            {
                return false;
            }
            pending = true;
            // Replaces slashes, backslashes and control characters with underscores, so
            // "logs/a\tb.md" becomes "logs_a_b.md".
            final String name = suggested.replaceAll("[\\\\/\\p{Cntrl}]", "_");
            runOnUiThread(() -> {
                final Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE);
                final String type;
                if("text/html".equals(mime))
                {
                    type = "text/html";
                }
                else if("application/json".equals(mime))
                {
                    type = "application/json";
                }
                else if("text/csv".equals(mime))
                {
                    type = "text/csv";
                }
                else
                {
                    // Any other MIME type falls back by name, so "notes.md" is saved as
                    // text/markdown and "notes.log" as text/plain.
                    type = name.endsWith(".md") ? "text/markdown" : "text/plain";
                }
                create.setType(type).putExtra(Intent.EXTRA_TITLE, name);
                try
                {
                    startActivityForResult(create, SAVE);
                }
                catch(ActivityNotFoundException failed)
                {
                    // Inside Exporter this unqualified call resolves to Exporter.finish, so it
                    // resets the pending export instead of closing the activity.
                    finish();
                    viewer.evaluateJavascript("window.tunaWriteExport(false)", null);
                    notice("No document picker is available.");
                }
            });
            return true;
        }

        private OutputStream output;
        private boolean pending;

        synchronized boolean attach(final OutputStream value)
        {
            output = value;
            // Stores the stream even when no export is pending, yet returns true only when one is
            // pending and the stream is non-null, so a false result leaves the caller to call
            // finish.
            return pending && output != null;
        }

        @JavascriptInterface
        public synchronized boolean write(final String encoded)
        {
            // The 65,536-character limit caps each decoded chunk at 49,152 bytes, since every four
            // base64 characters decode to three bytes.
            if(output == null || encoded.length() > 65_536)
            {
                return false;
            }
            try
            {
                // Each chunk arrives as base64 without line breaks.
                output.write(Base64.decode(encoded, Base64.NO_WRAP));
                return true;
            }
            catch(IOException | IllegalArgumentException failed)
            {
                // A bad chunk or a write failure closes the stream and resets the export, so every
                // later write returns false until choose is called again.
                finish();
                return false;
            }
        }

        @JavascriptInterface
        public synchronized boolean finish()
        {
            boolean closed = true;
            try
            {
                if(output != null)
                {
                    output.close();
                }
            }
            catch(IOException ignored)
            {
                // A failed close is reported as false, but the stream and pending flag are still
                // cleared.
                closed = false;
            }
            output = null;
            pending = false;
            return closed;
        }
    }
}
