/*
 * Hosts the whole app in one activity: a password lock screen, then a console that sends a path
 * and JSON body to local handlers and shows the answer. Vault, PhoneClient and GeekClient are
 * built once in onCreate, slow calls run on a single worker thread, and every view change goes
 * back through the main-thread handler. Unlock state lives in AppSession, so a rebuilt activity
 * skips the lock, and a notice's event id waits in pendingEvent until the console exists. The
 * poller and connect watch run only between onResume and onPause.
 */
package com.calmevo.localmanager;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so requests and password checks run in order and never overlap; onDestroy stops
     * it.
     */
    private final ExecutorService workers = Executors.newSingleThreadExecutor();
    private final int blue = Color.rgb(41, 103, 232);
    private Vault vault;
    private PhoneClient phone;
    private GeekClient geek;
    private FrameLayout frame;
    private TextView pushStatus;
    private EditText path;
    private EditText body;
    private TextView output;
    // An event from a tapped notice, shown once the app is unlocked.
    private String pendingEvent;
    // Polls the inbox now and each minute while in front, and refreshes the push status.
    private final Runnable poller = new Runnable() { @Override public void run() { PushMessages.poll(MainActivity.this); showStatus(); main.postDelayed(this, 60000); } };
    // Follows a running connect until it finishes.
    private final Runnable connectWatch = new Runnable() { @Override public void run() { showStatus(); if(PushMessages.connecting()) main.postDelayed(this, 500); } };

    /**
     * Converts dp to pixels with rounding; for example 10 dp at density 2.75 gives 27.5 + 0.5,
     * cast to 28.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
    private TextView text(String value, int size) { TextView view=new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(blue); return view; }
    private Button button(String label, Runnable run) { Button b=new Button(this); b.setText(label); b.setAllCaps(false); b.setOnClickListener(v -> run.run()); return b; }
    private EditText field(String hint, boolean secret) { EditText e=new EditText(this); e.setHint(hint); if(secret) { e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); e.setSingleLine(true); } return e; }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps keys, card details and answers out of screenshots and recent apps.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // If the vault cannot be opened, an error text replaces the screen and frame stays null,
        // which onNewIntent checks before doing anything.
        try { vault=new Vault(this); phone=new PhoneClient(this,vault); geek=new GeekClient(vault,phone); }
        catch(Exception e) { setContentView(text("无法读取本机安全配置，请返回后重试。",16)); return; }
        frame=new FrameLayout(this); frame.setBackgroundColor(Color.rgb(242,246,251)); setContentView(frame);
        pendingEvent=getIntent().getStringExtra("event_id");
        // AppSession is process-wide, so a recreated activity goes straight to the console.
        if(AppSession.isUnlocked()) console(); else lock();
        // The launch animation plays only on a fresh start, not when the activity is rebuilt from
        // saved state.
        if(state==null) LaunchMotion.show(this);
    }

    /**
     * A new notice replaces any pending event; it is shown at once when unlocked, otherwise
     * console() picks it up after unlock.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); if(intent.getStringExtra("event_id")==null||frame==null) return; pendingEvent=intent.getStringExtra("event_id"); if(AppSession.isUnlocked()) showEvent(); }

    /**
     * The first run sets the app password, at least 6 characters; later runs check it, and from
     * the fifth wrong one in a row each try waits. The wait rounds up to whole seconds.
     */
    private void lock() {
        frame.removeAllViews(); boolean first;
        // A read failure counts as an existing password, so the screen asks to unlock instead of
        // offering to set a new one.
        try { first=vault.get("app_password").isEmpty(); } catch(Exception e) { first=false; }
        boolean setting=first;
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER); box.setPadding(dp(28),dp(28),dp(28),dp(28));
        box.addView(text(setting?"设置 APP 访问密码":"解锁 CALMEVO",25)); EditText input=field(setting?"新密码，至少 6 位":"APP 访问密码",true); box.addView(input,new LinearLayout.LayoutParams(MATCH_PARENT,dp(58))); TextView status=text("",13); box.addView(status);
        // The button starts with an empty action; its real listener is attached below because that
        // listener disables and re-enables this same button.
        Button unlock=button(setting?"设置密码":"解锁",()->{}); box.addView(unlock,new LinearLayout.LayoutParams(MATCH_PARENT,dp(50))); frame.addView(box,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        // The wait rounds up to whole seconds, so 1,200 ms left reads as (1200 + 999) / 1000 = 2.
        // Disabling the button stops a second tap while the worker is busy.
        unlock.setOnClickListener(v -> { long wait=vault.waitMillis(); if(wait>0) { status.setText("请 "+((wait+999)/1000)+" 秒后再试。"); return; } String password=input.getText().toString(); if(setting&&password.length()<6) { status.setText("密码至少 6 位。"); return; } unlock.setEnabled(false);
            // Hashing runs on the worker and the outcome is posted to the main thread; success
            // unlocks the process and clears the failure count, a wrong password records a
            // failure, and an exception re-enables the button without counting as a failure.
            workers.execute(() -> { try { boolean ok; if(setting) { vault.setPassword(password); ok=true; } else ok=vault.verify(password); main.post(() -> { if(ok) { AppSession.unlock(); vault.clearFailures(); console(); } else { vault.failure(); status.setText("密码不正确，请重试。"); unlock.setEnabled(true); } }); } catch(Exception e) { main.post(() -> { status.setText("密码验证失败，请重试。"); unlock.setEnabled(true); }); }}); });
    }

    private void console() {
        frame.removeAllViews(); ScrollView scroll=new ScrollView(this); LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(16),dp(16),dp(16),dp(16)); scroll.addView(box); frame.addView(scroll,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        box.addView(text("CALMEVO",22)); pushStatus=text("",13); box.addView(pushStatus); showStatus();
        LinearLayout bar=new LinearLayout(this); box.addView(bar);
        bar.addView(button("连接设置",this::settings),new LinearLayout.LayoutParams(0,dp(48),1));
        // Removing the watch before posting it keeps a single watch loop even when the button is
        // tapped again.
        bar.addView(button("通知",()->{ PushMessages.connect(this); main.removeCallbacks(connectWatch); main.post(connectWatch); }),new LinearLayout.LayoutParams(0,dp(48),1));
        // The ticket lets the website screen open without asking for the password again; it is
        // accepted once and only within 60 s of issue.
        bar.addView(button("GPT 订阅",()->{ startActivity(new Intent(this,GeekWebsiteActivity.class).putExtra("ticket",WebsiteAccess.issue())); }),new LinearLayout.LayoutParams(0,dp(48),1));
        path=field("接口路径，例如 /api/services",false); path.setText("/api/services"); path.setSingleLine(true); box.addView(path);
        body=field("JSON 请求内容",false); body.setText("{}"); box.addView(body);
        box.addView(button("发送",()->send(path.getText().toString().trim(),body.getText().toString())));
        output=text("",13); box.addView(output);
        // An event that arrived while locked is shown once the console views exist.
        if(pendingEvent!=null) showEvent();
    }

    /**
     * pushStatus is null until the console is built, so polls that arrive while locked change
     * nothing.
     */
    private void showStatus() { if(pushStatus!=null) pushStatus.setText("通知："+PushMessages.status(this)); }

    /**
     * Without the console views the event stays pending. It is cleared before sending, so it is
     * shown once, and the request fills the same path and body fields a user would.
     */
    private void showEvent() { if(path==null) return; try { String id=pendingEvent; pendingEvent=null; path.setText("/api/event-detail"); body.setText(PhoneClient.object("eventId",id).toString()); send("/api/event-detail",body.getText().toString()); } catch(Exception ignored) {} }

    /**
     * A blank field keeps the stored value.
     */
    private void settings() {
        LinearLayout form=new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(22),dp(6),dp(22),dp(12));
        EditText key=field("API Key，已有配置可留空保留",true), secret=field("API Secret，已有配置可留空保留",true), webhook=field("Webhook Secret，已有配置可留空保留",true);
        form.addView(key); form.addView(secret); form.addView(webhook);
        // Each field is cleared after reading; if a put fails partway, entries saved before it
        // stay saved and the failure text is shown.
        new AlertDialog.Builder(this).setTitle("连接设置").setView(form).setNegativeButton("取消",null).setPositiveButton("保存",(d,w)->{ try { String[] names={"apiKey","apiSecret","webhookSecret"}; EditText[] fields={key,secret,webhook}; for(int i=0;i<names.length;i++) { String value=fields[i].getText().toString().trim(); if(!value.isEmpty()) vault.put(names[i],value); fields[i].setText(""); } output.setText("连接设置已保存。"); showStatus(); } catch(Exception e) { output.setText("连接设置保存失败，请重试。"); } }).show();
    }

    /**
     * Runs the request on the worker and shows the answer as JSON, a subscription problem as the
     * server's response, or any other error as its message.
     */
    private void send(String target, String text) {
        output.setText("正在请求…");
        // An empty body is sent as {}. A subscription Problem shows the server's response, and an
        // error with no message shows as "null". The output check skips the view only while it is
        // unset.
        workers.execute(() -> { String shown; try { shown=answer(target,new JSONObject(text.trim().isEmpty()?"{}":text)); } catch(GeekClient.Problem p) { shown=p.response.toString(); } catch(Exception e) { shown=String.valueOf(e.getMessage()); } String result=shown; main.post(() -> { if(output!=null) output.setText(result); }); });
    }

    private String answer(String target, JSONObject request) throws Exception {
        Object value;
        if(target.equals("/api/card-copy")) {
            // A missing field gives "" through optString, which copies every value; a missing
            // cardId throws and its message is shown.
            CardText.Result copied=phone.cardCopy(request.getString("cardId"),request.optString("field"));
            ClipData clip=ClipData.newPlainText("CALMEVO",copied.text);
            // Secrets are marked sensitive so the system does not preview them.
            if(copied.secret) { PersistableBundle extras=new PersistableBundle(); extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE,true); clip.getDescription().setExtras(extras); }
            // The clipboard is set on the main thread, after this answer has already been built,
            // so the reply can arrive before the copy lands.
            main.post(() -> getSystemService(ClipboardManager.class).setPrimaryClip(clip));
            value=PhoneClient.object("copied",true,"secret",copied.secret);
        } else if(target.equals("/gpt/configure")) { geek.configure(request.getString("server"),request.optString("token")); value=PhoneClient.object("saved",true); }
        else if(target.equals("/gpt/verification")) value=geek.verification(request.getString("task_id"));
        else if(target.startsWith("/gpt/")) value=geek.handle(target.substring(5),request);
        else value=phone.handle(target,request);
        // Objects and arrays print with an indent of 2; any other value prints as its string form.
        return value instanceof JSONObject?((JSONObject)value).toString(2):value instanceof JSONArray?((JSONArray)value).toString(2):String.valueOf(value);
    }

    /**
     * Removing the poller before posting keeps one poll loop across repeated resumes; the first
     * poll runs right away.
     */
    @Override protected void onResume() { super.onResume(); RefreshRate.apply(this); main.removeCallbacks(poller); main.post(poller); }
    /**
     * Both loops stop while paused, so nothing polls in the background.
     */
    @Override protected void onPause() { main.removeCallbacks(poller); main.removeCallbacks(connectWatch); super.onPause(); }
    /**
     * shutdownNow interrupts any request still running when the activity is destroyed.
     */
    @Override protected void onDestroy() { workers.shutdownNow(); super.onDestroy(); }
}
