/*
 * Robolectric tests that drive ViewerActivity through its WebView. They cover the shadowed
 * WebViewClient's request interception and navigation override, the WebChromeClient file chooser,
 * the "TunaExport" JavaScript interface, activity results, the back key and destruction. Each test
 * starts from a freshly set-up activity. Helpers build fake requests and chooser params, call
 * bridge methods by reflection, and answer a create-document request with an in-memory stream
 * registered under one content URI. Every value handed to the chooser callback, null included, is
 * appended to picked in arrival order.
 */
package com.zenmelor.logviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public final class ViewerActivityTest
{
    private static final String PAGE = "https://viewer.logs.example/index.html";
    /**
     * Content URI returned by the simulated pickers and registered by attach as the export target.
     */
    private static final String DOC = "content://docs/one";
    private final List<Uri[]> picked = new ArrayList<>();
    /**
     * Appends whatever the activity delivers, so tests check both how many answers arrived and in
     * what order.
     */
    private final ValueCallback<Uri[]> callback = picked::add;
    private ActivityController<ViewerActivity> controller;
    private ViewerActivity activity;
    private ShadowWebView web;

    @Before
    public void start()
    {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the lookup below.
        controller = Robolectric.buildActivity(ViewerActivity.class).setup();
        activity = controller.get();
        final FrameLayout host = activity.findViewById(android.R.id.content);
        // Expects the WebView to be the first child of a FrameLayout that is itself the first
        // child of the content view; a layout change there breaks every test.
        web = shadowOf((WebView) ((FrameLayout) host.getChildAt(0)).getChildAt(0));
    }

    @Test
    public void launchServesThePageFromTheAssets() throws Exception
    {
        assertEquals(PAGE, web.getLastLoadedUrl());
        final WebResourceResponse page = request(PAGE);
        assertEquals("text/html", page.getMimeType());
        // The relative path resolves against the working directory the tests run in.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/viewer.html")),
                page.getData().readAllBytes());
    }

    @Test
    public void otherRequestsAreEmptyAndNavigationIsRefused() throws Exception
    {
        // Another URL on the same host still gets a response object, only with an empty body.
        assertEquals(0, request("https://viewer.logs.example/app.js").getData().readAllBytes().length);
        // True means the WebView does not load the external URL itself.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(null, at("https://example.org/")));
    }

    @Test
    public void openFilesHandsOnTheChosenContentUris()
    {
        choose(FileChooserParams.MODE_OPEN_MULTIPLE);
        final IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // A second chooser request while one is pending is answered at once with null, and the
        // first stays pending for the result below.
        choose(FileChooserParams.MODE_OPEN_MULTIPLE);
        assertEquals(1, picked.size());
        assertNull(picked.get(0));
        final ClipData clip = ClipData.newRawUri("logs", Uri.parse(DOC));
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/x.log")));
        clip.addItem(new ClipData.Item(Uri.parse("content://docs/two")));
        final Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[] {Uri.parse(DOC), Uri.parse("content://docs/two")}, picked.get(1));
    }

    @Test
    public void singlePickHandsOnItsUriAndCancelHandsOnNull()
    {
        choose(FileChooserParams.MODE_OPEN);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertFalse(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        // A single pick reads the result's data URI, and a cancelled pick with no intent yields
        // null; both answers are recorded in order.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(DOC)));
        choose(FileChooserParams.MODE_OPEN);
        pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[] {Uri.parse(DOC)}, picked.get(0));
        assertNull(picked.get(1));
    }

    @Test
    public void exportWritesTheDecodedChunksIntoTheChosenDocument() throws Exception
    {
        // The second choose returns false because an export is already pending. The title shows
        // that the slash and the tab each become an underscore.
        assertEquals(true, bridge("choose", "logs/a\tb.md", "text/markdown"));
        assertEquals(false, bridge("choose", "other.log", "text/plain"));
        final Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("text/markdown", create.getType());
        assertEquals("logs_a_b.md", create.getStringExtra(Intent.EXTRA_TITLE));
        final Stream document = attach(create);
        // After the document is chosen, the page is told through this call that it can start
        // writing.
        assertEquals("window.tunaWriteExport(true)", web.getLastEvaluatedJavascript());
        assertEquals(true, bridge("write", "aGVsbG8g"));
        // An oversized chunk is refused, but the export stays open because the next write still
        // succeeds.
        assertEquals(false, bridge("write", "A".repeat(65_540)));
        assertEquals(true, bridge("write", "d29ybGQ="));
        assertEquals(true, bridge("finish"));
        // Only the accepted chunks reach the document, concatenated in write order.
        assertEquals("hello world", document.toString("UTF-8"));
        assertTrue(document.closed);
    }

    @Test
    public void badChunkEndsTheExportAndCancelLetsChooseRunAgain() throws Exception
    {
        bridge("choose", "a.log", "text/plain");
        final Stream document = attach(shadowOf(activity).getNextStartedActivity());
        // A chunk that fails to decode closes the document, and every later write is refused.
        assertEquals(false, bridge("write", "aGVsb"));
        assertTrue(document.closed);
        assertEquals(false, bridge("write", "aGVsbG8g"));
        bridge("choose", "a.csv", "text/csv");
        final Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/csv", create.getType());
        shadowOf(activity).receiveResult(create, Activity.RESULT_CANCELED, null);
        // Cancelling the create-document pick reports false to the page and frees the exporter, so
        // choose works again.
        assertEquals("window.tunaWriteExport(false)", web.getLastEvaluatedJavascript());
        assertEquals(true, bridge("choose", "a.log", "text/plain"));
        assertEquals("text/plain", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void withoutAPickerBothRequestsFailAndStayOpen() throws Exception
    {
        // With activity checking on, Robolectric treats intents that no activity resolves as
        // unstartable, which stands in for a device with no document picker.
        shadowOf(activity.getApplication()).checkActivities(true);
        choose(FileChooserParams.MODE_OPEN);
        assertNull(picked.get(0));
        assertEquals("No document picker is available.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // The call itself reports true, but the page is immediately told the export failed.
        assertEquals(true, bridge("choose", "a.log", "text/plain"));
        assertEquals("window.tunaWriteExport(false)", web.getLastEvaluatedJavascript());
        assertEquals("No document picker is available.", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getApplication()).checkActivities(false);
        choose(FileChooserParams.MODE_OPEN);
        // The earlier failed request left nothing pending, so the new chooser is launched instead
        // of being refused with null.
        assertEquals(1, picked.size());
        assertEquals(true, bridge("choose", "a.log", "text/plain"));
        // A missing picker only shows a toast and never closes the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backKeyFinishesOnlyWhenThePageDidNotHandleIt()
    {
        // Back runs a script checking for an open dialog. Its callback result decides the outcome:
        // "true" keeps the activity, "null" finishes it.
        activity.onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("dialog[open]"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyCancelsTheChooserAndClosesTheExport() throws Exception
    {
        choose(FileChooserParams.MODE_OPEN);
        bridge("choose", "a.log", "text/plain");
        final Stream document = attach(shadowOf(activity).getNextStartedActivity());
        // Destroying answers the pending chooser with null and closes the open export stream.
        controller.destroy();
        assertNull(picked.get(0));
        assertTrue(document.closed);
    }

    private WebResourceResponse request(final String url)
    {
        return web.getWebViewClient().shouldInterceptRequest(null, at(url));
    }

    // Only getUrl is called on a request.
    private WebResourceRequest at(final String url)
    {
        // Every method on the proxy returns the parsed Uri, so a call expecting another return
        // type would fail.
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    private void choose(final int mode)
    {
        // The WebView argument is null, so the chrome client must not rely on it here.
        web.getWebChromeClient().onShowFileChooser(null, callback, new Params(mode));
    }

    private Object bridge(final String name, final Object... args) throws Exception
    {
        final Object exporter = web.getJavascriptInterface("TunaExport");
        // Matches by name only and takes the first public method found, so overloads are not told
        // apart and the arguments must fit that method's parameters after boxing.
        for(final Method method : exporter.getClass().getMethods())
        {
            if(method.getName().equals(name))
            {
                // Lets the call go through even when the exporter's class is not public.
                method.setAccessible(true);
                return method.invoke(exporter, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Stream attach(final Intent create)
    {
        final Stream document = new Stream();
        // Registration has to precede the result, because the activity opens the output stream
        // when it receives the chosen URI.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse(DOC), document);
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.parse(DOC)));
        return document;
    }

    /**
     * Records close without discarding the bytes, so tests can read the content and check the
     * close afterwards.
     */
    private static final class Stream extends ByteArrayOutputStream
    {
        boolean closed;

        @Override
        public void close()
        {
            closed = true;
        }
    }

    /**
     * Supplies only the mode; the other getters return fixed empty values, and createIntent gives
     * null.
     */
    private static final class Params extends FileChooserParams
    {
        private final int mode;

        Params(final int mode)
        {
            this.mode = mode;
        }

        @Override public int getMode() { return mode; }
        @Override public String[] getAcceptTypes() { return new String[0]; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }
}
