/*
 * Hosts a screenshot-blocked WebView on one subscription site, keeps it behind a password lock
 * screen, and can fill the site's payment form with card details fetched from a local card
 * service. onCreate builds the interface once, then shows the lock screen unless the app session
 * is already unlocked or a launch ticket is consumed on a fresh create. Card queries and password
 * checks run on a small worker pool and post their results to the main handler, where the epoch
 * counter and current() drop results that arrive after lock, pause or destroy. After each trusted
 * page finishes loading, injected JavaScript applies a stylesheet and the stored website key, and
 * any URL that fails WebsitePolicy.trusted is sent to an external browser.
 */
package com.calmevo.localmanager;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GeekWebsiteActivity extends Activity {
    /**
     * Every UI update coming from a worker thread is posted through this handler onto the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Two threads let a card fetch and a password check run at once; onDestroy calls shutdownNow,
     * which interrupts running tasks.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    private final int blue = Color.rgb(41, 103, 232);
    private Vault vault;
    private PhoneClient cards;
    private WebView browser;
    private ProgressBar progress;
    private FrameLayout frame;
    private LinearLayout lockScreen;
    private AlertDialog dialog;
    /**
     * True only while the page may be shown and used; every toolbar button checks it, and lock()
     * clears it.
     */
    private boolean unlocked;
    /**
     * Set in onResume and cleared in onPause; notices, external launches and worker results are
     * suppressed while it is false.
     */
    private boolean foreground;
    // Bumped on lock/destroy so that stale background results are ignored.
    private int epoch;
    /**
     * Time and URL hash of the last successful external launch, which external() uses to drop
     * quick repeats.
     */
    private long lastExternalAt;
    private int lastExternalHash;
    /**
     * Asset text is loaded lazily on first use and cached for the activity's lifetime.
     */
    private String siteScript;
    private String siteStyle;

    /**
     * Converts dp to pixels, rounding to the nearest pixel; at density 2.75, dp(44) is 121 + .5 =
     * 121.5, which truncates to 121.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
    private TextView text(String value, int size) { TextView view=new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(blue); return view; }
    /**
     * Clicks do nothing while locked, so the toolbar stays inert behind the lock screen.
     */
    private Button action(String label, Runnable run) { Button b=new Button(this); b.setText(label); b.setTextSize(13); b.setAllCaps(false); b.setTextColor(blue); b.setOnClickListener(v -> {if(unlocked) run.run();}); return b; }
    /**
     * Pairs alternating arguments into keys and values, so object("pageNum",1,"pageSize",100)
     * yields {"pageNum":1,"pageSize":100}; an odd count throws ArrayIndexOutOfBoundsException and
     * a non-String key throws ClassCastException.
     */
    private static JSONObject object(Object... values) throws Exception { JSONObject out=new JSONObject(); for(int i=0;i<values.length;i+=2) out.put((String)values[i], values[i+1]); return out; }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays, because keys
        // and card numbers appear on screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        try {
            vault=new Vault(this); cards=new PhoneClient(this,vault);
            // The bundled key is stored only when the vault holds no key, so a key the user saved
            // is never overwritten.
            if(vault.get("gxy_website_key").isEmpty()) { String bundle=BundledWebsiteKey.value(); if(!bundle.isEmpty()) vault.put("gxy_website_key",bundle); }
            // The ticket is consumed even on a recreated activity, where the next line ignores it.
            boolean ticket=WebsiteAccess.consume(getIntent().getStringExtra("ticket"));
            // A ticket counts only on a fresh create (state is null); after recreation, only
            // AppSession can skip the lock.
            unlocked=AppSession.isUnlocked()||(state==null&&ticket);
            // build() must run first because lock() places its screen inside frame and returns
            // early while frame is null.
            build(); if(!unlocked) lock();
        } catch(Exception e) { setContentView(text("无法读取本机安全配置，请返回后重试。",16)); }
    }

    /**
     * Appends a call calmevoWebsiteAction(mode, value) to the cached asset script; mode is
     * JSON-quoted and a String value is quoted too, so text such as a key cannot break out of the
     * literal: mode "key" with value abc gives calmevoWebsiteAction("key","abc"). A JSONObject
     * value is inserted as raw JSON, and any other type throws ClassCastException.
     */
    private String script(String mode, Object value) throws Exception {
        if(siteScript==null) try(InputStream input=getAssets().open("website-inject.js"); ByteArrayOutputStream output=new ByteArrayOutputStream()) { byte[] b=new byte[4096]; int n; while((n=input.read(b))!=-1) output.write(b,0,n); siteScript=output.toString("UTF-8"); }
        return siteScript+"\ncalmevoWebsiteAction("+JSONObject.quote(mode)+","+(value instanceof JSONObject?value.toString():JSONObject.quote((String)value))+")";
    }

    /**
     * Lays out the toolbar, a 2dp progress bar and a frame filling the rest, puts the WebView in
     * that frame, and loads the start page; lock() later stacks its screen on top in the same
     * frame.
     */
    private void build() {
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(242,246,251));
        LinearLayout bar=new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(4),0,dp(4),0);
        // Goes back through page history when possible and otherwise closes the activity.
        bar.addView(action("‹",()->{if(browser.canGoBack()) browser.goBack(); else finish();}),new LinearLayout.LayoutParams(dp(44),dp(46)));
        TextView labelView=text("GPT 订阅",16); bar.addView(labelView,new LinearLayout.LayoutParams(0,dp(42),1)); labelView.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(action("选卡",this::chooseCard),new LinearLayout.LayoutParams(dp(54),dp(46))); bar.addView(action("密钥",this::keySettings),new LinearLayout.LayoutParams(dp(54),dp(46))); bar.addView(action("↻",()->browser.reload()),new LinearLayout.LayoutParams(dp(44),dp(46))); bar.addView(action("×",this::finish),new LinearLayout.LayoutParams(dp(44),dp(46)));
        root.addView(bar); progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); progress.setMax(100); root.addView(progress,new LinearLayout.LayoutParams(MATCH_PARENT,dp(2)));
        frame=new FrameLayout(this); root.addView(frame,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        // Turns off file and content access, saved form data, mixed content, caching and
        // third-party cookies; multiple windows are enabled so that popups reach onCreateWindow
        // instead of replacing the page.
        browser=new WebView(this); browser.setBackgroundColor(Color.WHITE); WebSettings s=browser.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setSaveFormData(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setSafeBrowsingEnabled(true); s.setSupportMultipleWindows(true); s.setJavaScriptCanOpenWindowsAutomatically(true); s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false); s.setLoadWithOverviewMode(true); s.setUseWideViewPort(true); s.setCacheMode(WebSettings.LOAD_NO_CACHE); CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(browser,false); WebView.setWebContentsDebuggingEnabled(false);
        browser.setWebViewClient(new WebViewClient() {
            // Subframe navigations load normally; only main-frame navigations go through
            // navigate().
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return !request.isForMainFrame()?false:navigate(request.getUrl().toString()); }
            // This older overload receives no frame information, so it sends every URL through
            // navigate().
            @SuppressWarnings("deprecation") @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return navigate(url); }
            // Catches main-frame loads that reach an untrusted HTTPS page without passing
            // shouldOverrideUrlLoading, such as server redirects, stops them and hands the URL to
            // external().
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) { if(view==browser&&WebsitePolicy.https(url)&&!WebsitePolicy.trusted(url)) { view.stopLoading(); external(url); } }
            // Both the finished URL and the view's current URL must be trusted before injecting,
            // since the two can differ after a redirect.
            @Override public void onPageFinished(WebView view, String url) { progress.setVisibility(View.GONE); if(view==browser&&unlocked&&WebsitePolicy.trusted(url)&&WebsitePolicy.trusted(view.getUrl())) injectKey(); }
            // Only main-frame failures raise a notice; failed subresources are ignored.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { if(request.isForMainFrame()) notice("网页连接暂时不可用，可点右上角刷新。若已提交，请先查询原任务。"); }
        });
        browser.setWebChromeClient(new WebChromeClient() { @Override public void onProgressChanged(WebView view,int value) { progress.setProgress(value); progress.setVisibility(value>=100?View.GONE:View.VISIBLE); }
            // Popups get a script-less child view whose first real URL is handed to the external browser.
            @Override public boolean onCreateWindow(WebView view,boolean dialog,boolean gesture,Message message) { if(!WebsitePolicy.allowPopup(unlocked,foreground,view==browser,browser.getUrl())) return false; WebView child=new WebView(GeekWebsiteActivity.this); child.getSettings().setJavaScriptEnabled(false);child.getSettings().setAllowFileAccess(false);child.getSettings().setAllowContentAccess(false); child.setWebViewClient(new WebViewClient() { private boolean opened; private void open(String url) { if(!opened&&!"about:blank".equals(url)) { opened=true; child.stopLoading(); external(url); child.post(child::destroy); } } @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest request) { open(request.getUrl().toString()); return true; } @Override public void onPageStarted(WebView v,String url,Bitmap icon) { open(url); } }); ((WebView.WebViewTransport)message.obj).setWebView(child); message.sendToTarget(); return true; }
            // Every page permission request, such as camera or microphone, is denied.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); } });
        frame.addView(browser,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); setContentView(root);
        // Pads the root by the system-bar and cutout insets; before Android 11 it uses the stable
        // insets instead.
        root.setOnApplyWindowInsetsListener((v,insets)->{ if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) { Insets i=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()); v.setPadding(i.left,i.top,i.right,i.bottom);} else v.setPadding(insets.getStableInsetLeft(),insets.getStableInsetTop(),insets.getStableInsetRight(),insets.getStableInsetBottom()); return insets; });
        browser.loadUrl("https://subscription.example/");
    }
    /**
     * Returns false to let a trusted URL load in place; otherwise it opens the URL externally and
     * returns true to cancel the in-app load.
     */
    private boolean navigate(String url) { if(WebsitePolicy.trusted(url)) return false; external(url); return true; }
    // Opens untrusted links in the default browser, ignoring the same link repeated within two seconds.
    private void external(String url) { if(!unlocked||!foreground||!WebsitePolicy.https(url)) { notice("仅支持安全的 HTTPS 链接"); return; } long now=SystemClock.elapsedRealtime(); int hash=url.hashCode(); if(hash==lastExternalHash&&now-lastExternalAt<2000L) return; try { Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE); Intent probe=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER); ResolveInfo resolved=getPackageManager().resolveActivity(probe,PackageManager.MATCH_DEFAULT_ONLY); if(resolved!=null&&resolved.activityInfo!=null&&!"android".equals(resolved.activityInfo.packageName)) { Intent pinned=new Intent(intent).setPackage(resolved.activityInfo.packageName); if(pinned.resolveActivity(getPackageManager())!=null) intent=pinned; } startActivity(intent); lastExternalHash=hash; lastExternalAt=now; } catch(Exception e) { notice("无法打开浏览器，请检查手机默认浏览器设置。"); } }
    /**
     * Toasts are shown only in the foreground, so background callbacks stay silent.
     */
    private void notice(String value) { if(foreground) Toast.makeText(this,value,Toast.LENGTH_LONG).show(); }
    /**
     * Loads and caches the stylesheet, then injects the style before the key; with an empty stored
     * key only the style is applied. A failure while reading the asset or the vault shows a notice
     * instead.
     */
    private void injectKey() { if(!unlocked||browser==null||!WebsitePolicy.trusted(browser.getUrl())) return; try { if(siteStyle==null) try(InputStream input=getAssets().open("website-clean.css"); ByteArrayOutputStream output=new ByteArrayOutputStream()) { byte[] b=new byte[2048]; int n; while((n=input.read(b))!=-1) output.write(b,0,n); siteStyle=output.toString("UTF-8"); } browser.evaluateJavascript(script("style",siteStyle),null); String key=vault.get("gxy_website_key"); if(key.isEmpty()) return; browser.evaluateJavascript(script("key",key),null); } catch(Exception e) { notice("无法读取访问密钥，可在右上角密钥设置中更新。"); } }

    /**
     * Builds the key dialog; a blank entry keeps the stored key.
     */
    private void keySettings() {
        // A text field with the password variation masks the key; autofill is also turned off for
        // it.
        LinearLayout form=new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(22),dp(6),dp(22),dp(12)); EditText key=new EditText(this); key.setHint("网站 API 密钥，已有配置可留空保留"); key.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); key.setSingleLine(true); key.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO); form.addView(key,new LinearLayout.LayoutParams(MATCH_PARENT,dp(54)));
        // A non-blank key must be at least 16 characters with no line breaks after trimming, or
        // nothing is saved. On a trusted page, the page's keyChange element is clicked first (if
        // it exists), and the start page reloads once that script returns; otherwise the start
        // page reloads at once.
        track(new AlertDialog.Builder(this).setTitle("网站访问密钥").setView(form).setNegativeButton("取消",null).setPositiveButton("保存并重新进入",(d,w)->{ try { String value=key.getText().toString().trim(); if(!value.isEmpty()) { if(value.length()<16||value.contains("\n")||value.contains("\r")) { notice("密钥格式不正确"); return; } vault.put("gxy_website_key",value); } key.setText(""); if(WebsitePolicy.trusted(browser.getUrl())) browser.evaluateJavascript("(function(){var b=document.getElementById('keyChange');if(b)b.click();})()",result->browser.loadUrl("https://subscription.example/")); else browser.loadUrl("https://subscription.example/"); } catch(Exception e) { notice("密钥保存失败，请重试。"); } }).create());
    }
    /**
     * Keeps one tracked dialog so that lock() and onDestroy can dismiss it; the listener clears
     * the reference only if it still points to this dialog, so an older dialog being dismissed
     * cannot forget a newer one.
     */
    private void track(AlertDialog value) { dialog=value; value.setOnDismissListener(d -> {if(dialog==value) dialog=null;}); value.show(); }

    /**
     * Fetches pages of 100 and keeps ACTIVE cards, stopping when list is missing or empty or when
     * page*100 reaches total. For example, with total 250 it reads pages 1 to 3, then 300 ≥ 250
     * ends the loop. Without a total, the page length is used, so a short page ends it. Labels
     * show the name and the last four mask characters; Math.max handles masks shorter than four.
     */
    private void chooseCard() { if(!WebsitePolicy.trusted(browser.getUrl())) return; int generation=epoch; notice("正在读取现有卡片…"); workers.execute(() -> { try { ArrayList<JSONObject> choices=new ArrayList<>(); for(int page=1;;page++) { JSONObject result=(JSONObject)cards.handle("/api/query",object("operation","cards","payload",object("pageNum",page,"pageSize",100))); JSONArray list=result.optJSONArray("list"); if(list==null) break; int total=result.optInt("total",list.length()); for(int i=0;i<list.length();i++) { JSONObject item=list.getJSONObject(i); if("ACTIVE".equals(item.optString("cardStatus"))) choices.add(object("id",item.getString("cardId"),"name",item.optString("remark","支付卡"),"mask",item.optString("cardNoMask"))); } if(list.length()==0||page*100>=total) break; } main.post(() -> { if(!current(generation)) return; if(choices.isEmpty()) { notice("暂无正常状态的卡片，请先在卡片工作台核对。"); return; } String[] labels=new String[choices.size()]; for(int i=0;i<labels.length;i++) { JSONObject c=choices.get(i); String mask=c.optString("mask"); labels[i]=(c.optString("name").isEmpty()?"支付卡":c.optString("name"))+" · "+mask.substring(Math.max(0,mask.length()-4)); } track(new AlertDialog.Builder(this).setTitle("选择现有支付卡").setItems(labels,(d,i)->fillCard(choices.get(i).optString("id"))).setNegativeButton("取消",null).create()); }); } catch(Exception e) { main.post(() -> { if(current(generation)) notice("卡片读取失败，请检查 CalmeVo 连接和 Webhook Secret。"); }); }}); }
    /**
     * Gate for every worker result: still foreground, unlocked, same epoch, browser alive and on a
     * trusted URL.
     */
    private boolean current(int generation) { return foreground&&unlocked&&epoch==generation&&browser!=null&&WebsitePolicy.trusted(browser.getUrl()); }
    // Card details are stripped from the response object once the fill script has been built.
    private void fillCard(String id) { int generation=epoch; workers.execute(() -> { JSONObject card=null; try { card=(JSONObject)cards.handle("/api/sensitive",object("operation","private-info","payload",object("cardId",id))); String number=card.optString("cardNumber"), expiry=WebsitePolicy.expiry(card.optString("expiryDate")), cvv=card.optString("cvv"); if(number.isEmpty()||expiry.isEmpty()||cvv.isEmpty()) throw new Exception("Missing card details"); String fill=script("card",object("number",number,"expiry",expiry,"cvv",cvv)); main.post(() -> { if(current(generation)) browser.evaluateJavascript(fill,result->notice("0".equals(result)?"请先打开网站的支付资料表单，再选择卡片。":"已填写所选卡片，请在网站核对后提交。"));}); } catch(Exception e) { main.post(() -> { if(current(generation)) notice("无法读取该卡完整资料，请核对 Webhook Secret 和卡片状态。"); }); } finally { if(card!=null) { card.remove("cardNumber"); card.remove("cvv"); card.remove("expiryDate"); } }}); }

    /**
     * Increments epoch to void pending work, dismisses the dialog, hides and pauses the WebView,
     * and replaces any existing lock screen. A click during the throttle shows the wait rounded up
     * to seconds, so 1500 ms becomes (1500+999)/1000 = 2. A result arriving after the epoch
     * changed is dropped, and one arriving in the background only re-enables the button. Success
     * unlocks the session, clears failures, removes the overlay, resumes the page and injects the
     * key; a wrong password is recorded through vault.failure().
     */
    private void lock() { unlocked=false; epoch++; if(dialog!=null) {dialog.dismiss(); dialog=null;} if(browser!=null) {browser.setVisibility(View.INVISIBLE); browser.onPause();} if(frame==null) return; if(lockScreen!=null) frame.removeView(lockScreen); lockScreen=new LinearLayout(this); lockScreen.setOrientation(LinearLayout.VERTICAL); lockScreen.setGravity(Gravity.CENTER); lockScreen.setPadding(dp(28),dp(28),dp(28),dp(28)); lockScreen.setBackgroundColor(Color.rgb(242,246,251)); TextView label=text("解锁 GPT 订阅",25); lockScreen.addView(label); EditText input=new EditText(this); input.setHint("APP 访问密码"); input.setSingleLine(true); input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); lockScreen.addView(input,new LinearLayout.LayoutParams(MATCH_PARENT,dp(58))); TextView status=text("",13); lockScreen.addView(status); Button unlock=new Button(this); unlock.setText("解锁"); lockScreen.addView(unlock,new LinearLayout.LayoutParams(MATCH_PARENT,dp(50))); frame.addView(lockScreen,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); unlock.setOnClickListener(v -> { long wait=vault.waitMillis(); if(wait>0) { status.setText("请 "+((wait+999)/1000)+" 秒后再试。"); return; } int generation=epoch; String password=input.getText().toString(); unlock.setEnabled(false); workers.execute(() -> { try { boolean ok=vault.verify(password); main.post(() -> { if(generation!=epoch) return; if(!foreground) { unlock.setEnabled(true); return; } if(ok) { AppSession.unlock(); vault.clearFailures(); input.setText(""); frame.removeView(lockScreen); lockScreen=null; unlocked=true; browser.setVisibility(View.VISIBLE); browser.onResume(); injectKey(); } else { vault.failure(); status.setText("密码不正确，请重试。"); unlock.setEnabled(true); } }); } catch(Exception e) { main.post(() -> { status.setText("密码验证失败，请重试。"); unlock.setEnabled(true); }); }}); }); }

    /**
     * Syncs with AppSession: locks again if the session ended, or unlocks without a password if it
     * was unlocked elsewhere, then resumes the WebView and re-injects the key.
     */
    @Override protected void onResume() { super.onResume(); RefreshRate.apply(this); foreground=true; if(!AppSession.isUnlocked()&&unlocked) lock(); if(AppSession.isUnlocked()&&!unlocked) { unlocked=true; if(lockScreen!=null) { frame.removeView(lockScreen); lockScreen=null; } if(browser!=null) browser.setVisibility(View.VISIBLE); } if(browser!=null&&unlocked) {browser.onResume(); injectKey(); } }
    @Override protected void onPause() { foreground=false; if(browser!=null) browser.onPause(); super.onPause(); }
    /**
     * The transition animations are looked up by name; getIdentifier returns 0 for a missing one,
     * which means no animation.
     */
    @Override public void finish() { super.finish(); overridePendingTransition(getResources().getIdentifier("page_enter","anim",getPackageName()),getResources().getIdentifier("page_exit","anim",getPackageName())); }
    @Override public void onBackPressed() { if(unlocked&&browser!=null&&browser.canGoBack()) browser.goBack(); else finish(); }
    /**
     * Bumps epoch so already-posted results are dropped, stops the workers, and blanks the page
     * before destroying the WebView; setting browser to null makes later null checks skip it.
     */
    @Override protected void onDestroy() { epoch++; workers.shutdownNow(); if(dialog!=null) {dialog.dismiss(); dialog=null;} if(browser!=null) { browser.stopLoading(); browser.loadUrl("about:blank"); browser.destroy(); browser=null; } super.onDestroy(); }
}
