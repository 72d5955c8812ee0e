package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.widget.AbsoluteLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class HtmlTest {

    @Test
    public void theHtmlViewerOnFormTwoShowsItsInlinePageThroughATempFile() throws Exception {
        Intent second = ExampleProject.launch();
        // the project's app folder (<project>.KIU), which the launcher makes
        File appFolder = new File(CDadosCarregados.appPath);
        CMyFormDlg form = ExampleProject.openForm(second, 2);

        // example/form2c.sql: control 14, an HTML viewer whose page is the HTML in PGDTXT
        HtmlViewer viewer = form.controls.listContainers[0];
        assertEquals(14, viewer.type);
        ShadowWebView web = shadowOf(viewer.webView);
        // the page is written to K_WEB_K_<form>_<control>_TMP.html in the app folder and loaded
        // from there
        File page = new File(appFolder, "K_WEB_K_2_14_TMP.html");
        assertEquals("file://" + page.getPath(), web.getLastLoadedUrl());
        assertEquals("file://" + page.getPath(), viewer.getText2());
        assertEquals("<html><body><h1>Hello</h1><p>From form 2</p></body></html>",
                new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
        assertTrue(viewer.webView.getSettings().getAllowFileAccess());
        // where form2c.sql puts it (design units, 1:1 on this 480 x 800 mdpi screen; the shadow
        // WebView is never measured, so its layout params are what the control sets)
        AbsoluteLayout.LayoutParams area = (AbsoluteLayout.LayoutParams) viewer.webView.getLayoutParams();
        assertEquals(List.of(250, 290, 210, 200), List.of(area.x, area.y, area.width, area.height));
        // pages reach the program through the bridge object K__HtmlViewer__K
        assertTrue(web.getJavascriptInterface("K__HtmlViewer__K") instanceof HtmlViewer.HtmlBridge);
    }

    @Test
    public void aScriptStepRunInTheViewerPutsThePageResultInItsTarget() throws Exception {
        CMyFormDlg form = ExampleProject.openForm(2);
        ShadowWebView web = shadowOf(form.controls.listContainers[0].webView);

        // step 559 (CMyFormDlg.executeScript): control, script expression, result target
        TempVars vars = new TempVars();
        vars.errorState = new CodeEntry();
        vars.m_variaveis[1] = "document.title";
        vars.m_variaveisString[1] = true;
        ScannerState step = new ScannerState();
        step.label = "CTRL(14)" + CMyFormDlg.tokenSeparator + "TVAR(1)" + CMyFormDlg.tokenSeparator + "TVAR(2)";
        step.vars = vars;
        // a script step runs off the UI thread and waits there for the page's answer
        Thread runner = new Thread(() -> form.executeScript(step));
        runner.start();
        ValueCallback<String> page = null;
        for (int i = 0; i < 200 && page == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            page = web.getLastEvaluatedJavascriptCallback();
            if (page == null) Thread.sleep(25);
        }
        assertEquals("document.title", web.getLastEvaluatedJavascript());
        // the page answers with a JSON string; its quotes are taken off
        page.onReceiveValue("\"Hello page\"");
        runner.join(5000);
        assertEquals(false, runner.isAlive());
        assertEquals("Hello page", vars.m_variaveis[2]);
        assertEquals(0, vars.errorState.index);
    }

    @Test
    public void thePageSourceIsWhatTheBridgeSendsAndEmptyWhenThePageNeverAnswers() throws Exception {
        CMyFormDlg form = ExampleProject.openForm(2);
        HtmlViewer viewer = form.controls.listContainers[0];
        HtmlViewer.HtmlBridge bridge = (HtmlViewer.HtmlBridge) shadowOf(viewer.webView).getJavascriptInterface("K__HtmlViewer__K");
        String[] html = new String[1];

        // the page's script hands its source to the bridge, which ends the wait
        Thread reader = new Thread(() -> html[0] = viewer.getPageHtml());
        reader.start();
        while (!shadowOf(viewer.webView).getLastLoadedUrl().startsWith("javascript:")) Thread.sleep(10);
        bridge.showHTML("<html><body>Hi</body></html>");
        reader.join(5000);
        assertEquals("<html><body>Hi</body></html>", html[0]);

        // a page that never answers (not loaded, a script error) ends the wait too, with no source
        // rather than the page read before
        reader = new Thread(() -> html[0] = viewer.getPageHtml());
        reader.setDaemon(true);
        reader.start();
        reader.join(5000);
        assertEquals(false, reader.isAlive());
        assertEquals("", html[0]);
    }
}
