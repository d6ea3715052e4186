/*
 * Tests GeekWebsiteActivity, the WebView screen that MainActivity's GPT 订阅 button starts. show()
 * builds the activity from an intent and keeps the screen and its first WebView in site and
 * browser, which the other helpers read. open() takes that intent from an unlocked, configured
 * app, while the locked test builds one by hand. The WebView client callbacks are called directly
 * through Robolectric's shadow, and script() reads the last JavaScript the screen evaluated.
 * WebsitePolicy's URL, popup and expiry rules are checked on their own at the end.
 */
package com.calmevo.localmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
  private GeekWebsiteActivity site;
  private WebView browser;

  /** Opens the screen as MainActivity's GPT 订阅 button does, with its ticket. */
  private Harness open() throws Exception {
    Harness app = Harness.launch().unlocked().configured();
    app.click("GPT 订阅");
    // The intent MainActivity asked to start is taken from its shadow and built here, since it is
    // not launched on its own.
    show(shadowOf(app.activity).getNextStartedActivity());
    return app;
  }

  private void show(Intent intent) {
    ActivityController<GeekWebsiteActivity> controller = Robolectric.buildActivity(GeekWebsiteActivity.class, intent).setup();
    site = controller.get();
    // The page is the first WebView in the window's tree.
    browser = Harness.views(site.getWindow().getDecorView(), WebView.class).get(0);
    Harness.idle();
  }

  private List<TextView> texts() { return Harness.views(site.getWindow().getDecorView(), TextView.class); }

  private void click(String label) {
    // Clicks every button with that label, not just the first.
    for (TextView view : texts()) if (view instanceof Button && view.getText().toString().equals(label)) view.performClick();
    Harness.idle();
  }

  private String script() { return shadowOf(browser).getLastEvaluatedJavascript(); }

  @Test public void opensUnlockedWithATicketAndInjectsOnTheTrustedPage() throws Exception {
    open();
    // With a ticket the screen opens unlocked and loads the subscription page at once.
    assertEquals("https://subscription.example/", shadowOf(browser).getLastLoadedUrl());
    assertEquals(View.VISIBLE, browser.getVisibility());
    // The key is stored after loading, so the script built at page finish reads it then: it
    // defines calmevoWebsiteAction and ends by calling it with "key" and the key.
    new Vault(site).put("gxy_website_key", "site-key-0123456789");
    shadowOf(browser).getWebViewClient().onPageFinished(browser, "https://subscription.example/");
    assertTrue(script().endsWith("calmevoWebsiteAction(\"key\",\"site-key-0123456789\")"));
    assertTrue(script().contains("function calmevoWebsiteAction(mode, value)"));
  }

  @Test public void withoutTicketItLocksUntilThePasswordIsGiven() throws Exception {
    Harness.launch().unlocked();
    Harness.reset(AppSession.class, "unlocked", false);
    // Harness.launch() supplies the context and clears the unlock flag again; the plain intent
    // carries no ticket, so the screen asks for the password first.
    show(new Intent(Harness.launch().activity, GeekWebsiteActivity.class));
    EditText input = Harness.views(site.getWindow().getDecorView(), EditText.class).get(0);
    input.setText("wrong-password");
    click("解锁");
    // A wrong password shows the refusal; the right one then makes the browser visible and unlocks
    // the app session as a whole.
    Harness.until(() -> texts().stream().anyMatch(v -> v.getText().toString().equals("密码不正确，请重试。")));
    input.setText(Harness.PASSWORD);
    click("解锁");
    Harness.until(() -> browser.getVisibility() == View.VISIBLE);
    assertTrue(AppSession.isUnlocked());
  }

  @Test public void keySettingsKeepOnlyALongKey() throws Exception {
    open();
    // "short" has 5 characters and is refused, while "site-key-abcdefghijkl" has 21 and is kept,
    // and the accepted key is pushed to the page with a keyChange script.
    for (String key : new String[]{"short", "site-key-abcdefghijkl"}) {
      click("密钥");
      AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
      Harness.views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(key);
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      Harness.idle();
    }
    assertEquals("site-key-abcdefghijkl", new Vault(site).get("gxy_website_key"));
    assertTrue(script().contains("keyChange"));
  }

  @Test public void chooseCardFillsTheForm() throws Exception {
    Harness app = open();
    String card = app.newCard();
    // The latest dialog is still the connection settings from open(); it is kept so the wait can
    // tell when 选卡 opens its own list.
    AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
    click("选卡");
    Harness.until(() -> ShadowAlertDialog.getLatestAlertDialog() != settings);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    Harness.until(() -> script() != null && script().contains("calmevoWebsiteAction(\"card\""));
    // The script must end with the card as JSON: a 16-digit number, an MM/YY expiry whose slash
    // the JSON writer escaped as \/, and a three-digit cvv; the Java literal \\\\/ becomes the
    // regex \\/, which matches that escape.
    assertTrue(script(), script().matches("(?s).*\\{\"number\":\"[0-9]{16}\",\"expiry\":\"[0-9]{2}\\\\/[0-9]{2}\",\"cvv\":\"[0-9]{3}\"\\}\\)$"));
    assertTrue(card.startsWith("card_"));
  }

  @Test public void linksPopupsAndClosing() throws Exception {
    open();
    // An HTTPS link off the trusted site is kept out of the WebView and opened as a new activity
    // with the link as its data.
    assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "https://elsewhere.example/help"));
    assertEquals("https://elsewhere.example/help", shadowOf(site).getNextStartedActivity().getDataString());
    // A plain http link is also kept out, but it opens nothing and shows a toast instead.
    assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "http://elsewhere.example/plain"));
    assertNull(shadowOf(site).getNextStartedActivity());
    assertEquals("仅支持安全的 HTTPS 链接", ShadowToast.getTextOfLatestToast());
    // A trusted HTTPS page is left for the WebView itself to load.
    assertFalse(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "https://subscription.example/pay"));
    // The popup message carries a WebViewTransport; a window is granted only for the screen's own
    // browser, and the same request from another WebView is refused.
    Message popup = Message.obtain(new Handler(Looper.getMainLooper()));
    popup.obj = browser.new WebViewTransport();
    assertTrue(shadowOf(browser).getWebChromeClient().onCreateWindow(browser, false, true, popup));
    assertFalse(shadowOf(browser).getWebChromeClient().onCreateWindow(new WebView(site), false, true, popup));
    // The × button finishes the screen.
    click("×");
    assertTrue(site.isFinishing());
  }

  @Test public void websitePolicyRules() {
    // https() needs the https scheme and gives false for null. trusted() compares hosts without
    // case, rejects a longer host that only begins with the trusted one, and needs https.
    // allowPopup() refuses when its second flag is false or the URL is not trusted. expiry() turns
    // "2027-05" and "05/2027" into "05/27" and gives "" for month 13 or a form with no separator.
    assertTrue(WebsitePolicy.https("https://a.example/x"));
    assertFalse(WebsitePolicy.https("http://a.example/"));
    assertFalse(WebsitePolicy.https(null));
    assertTrue(WebsitePolicy.trusted("https://SUBSCRIPTION.example/a?b=1"));
    assertFalse(WebsitePolicy.trusted("https://subscription.example.evil/"));
    assertFalse(WebsitePolicy.trusted("http://subscription.example/"));
    assertTrue(WebsitePolicy.allowPopup(true, true, true, "https://subscription.example/"));
    assertFalse(WebsitePolicy.allowPopup(true, false, true, "https://subscription.example/"));
    assertFalse(WebsitePolicy.allowPopup(true, true, true, "https://other.example/"));
    assertEquals("05/27", WebsitePolicy.expiry("2027-05"));
    assertEquals("05/27", WebsitePolicy.expiry("05/27"));
    assertEquals("05/27", WebsitePolicy.expiry("05/2027"));
    assertEquals("", WebsitePolicy.expiry("13/27"));
    assertEquals("", WebsitePolicy.expiry("0527"));
  }
}
