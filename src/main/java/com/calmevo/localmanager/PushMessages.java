/*
 * Connects the app to push delivery and shows a private notification for each new event. connect()
 * asks Firebase for a token and registers it through PushClient. When Google services are missing
 * or the token request fails, it falls back to polling the server inbox through InboxJob.
 * Registration, fallback and poll work all run on one shared single-thread executor. A connecting
 * flag lets only one connect run at a time, and a status string is cached in memory and saved to
 * the vault. A set of seen event ids, guarded by inboxLock, lets push and polling share duplicate
 * checks so an event is not posted twice. Both paths post through postNotice, which spaces out
 * sounds for each channel.
 */
package com.calmevo.localmanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushMessages extends FirebaseMessagingService {
    /**
     * Set from the start of connect() until finish(); while it is set, token refreshes from
     * onNewToken are skipped.
     */
    private static final AtomicBoolean connecting = new AtomicBoolean();
    /**
     * One thread, so register, fallback and poll tasks run in submission order and never overlap.
     */
    private static final ExecutorService registration = Executors.newSingleThreadExecutor();
    /**
     * Guards the read, modify and write of the seen-id preferences in syncInbox and
     * onMessageReceived.
     */
    private static final Object inboxLock = new Object();
    /**
     * Elapsed-realtime of the last notice that was allowed to sound; 0 means none yet in this
     * process.
     */
    private static long lastNoticeSound;
    private static long lastVerificationSound;
    /**
     * Read before the vault copy, which only serves after a process restart.
     */
    private static volatile String currentStatus;
    /**
     * Keeps at most one poll queued or running at a time.
     */
    private static final AtomicBoolean syncing = new AtomicBoolean();

    static boolean connecting() { return connecting.get(); }
    /**
     * The memory copy is set first, so the status still shows if the vault write fails.
     */
    static void status(Context context, String value) {
        currentStatus = value;
        try { new Vault(context).put("push_status", value); } catch (Exception ignore) {}
    }

    /**
     * Disabled notifications or a blocked events channel override any stored status, because
     * pushes could not be shown anyway.
     */
    static String status(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return "未允许通知，请到系统设置开启";
        NotificationChannel channel = manager.getNotificationChannel("calmevo_events");
        if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return "通知渠道已关闭，请到系统设置开启";
        if (currentStatus != null) return currentStatus;
        try {
            String saved = new Vault(context).get("push_status");
            if (!saved.isEmpty()) return saved;
        } catch (Exception ignore) {}
        return "尚未连接";
    }
    /**
     * Safe to call repeatedly. Creating an existing channel again keeps the user's importance
     * settings, and Firebase is set up only once and only when an app id is bundled.
     */
    static void initialize(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel("calmevo_events", "卡片与验证通知", NotificationManager.IMPORTANCE_HIGH);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
        NotificationChannel verification = new NotificationChannel("calmevo_verification", "付款验证", NotificationManager.IMPORTANCE_HIGH);
        verification.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(verification);
        if (FirebaseApp.getApps(context).isEmpty() && !BundledPushConfig.appId().isEmpty()) {
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId(BundledPushConfig.appId()).setGcmSenderId(BundledPushConfig.sender())
                .setApiKey(BundledPushConfig.apiKey()).setProjectId(BundledPushConfig.project()).build());
        }
    }

    static void connect(Context context) {
        // Every exit path, including the async listeners below, must end in finish() or this flag
        // stays set and later taps do nothing.
        if (!connecting.compareAndSet(false, true)) return;
        try {
            initialize(context);
            if (BundledPushConfig.appId().isEmpty()) {
                finish(context, "当前版本未配置通知服务");
                return;
            }
            if (!new PushClient(context, new Vault(context)).configured()) {
                finish(context, "请先在 API 连接中配置 Webhook Secret");
                return;
            }
            // Any result other than 0, which is success, goes straight to inbox polling.
            if (GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) != 0) {
                fallback(context, "谷歌服务暂不可用");
                return;
            }
            status(context, "正在获取通知凭据…");
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            Tasks.withTimeout(FirebaseMessaging.getInstance().getToken(), 30, TimeUnit.SECONDS)
                .addOnSuccessListener(value -> register(context, value, true))
                .addOnFailureListener(error -> fallback(context, googleFailure(error)));
        } catch (Exception error) {
            finish(context, "无法启动通知连接，请检查谷歌服务与配置");
        }
    }

    private static void finish(Context context, String value) {
        status(context, value);
        connecting.set(false);
    }

    /**
     * interactive is true from connect() and false from onNewToken. A background refresh is
     * skipped while a connect runs, never clears the connecting flag, and only reports an error
     * when no connect is in progress.
     */
    private static void register(Context context, String value, boolean interactive) {
        registration.execute(() -> {
            if (!interactive && connecting.get()) return;
            try {
                Vault vault = new Vault(context);
                vault.put("push_fcm_token", value);
                PushClient client = new PushClient(context, vault);
                if (!client.configured()) {
                    if (interactive) finish(context, "请先在 API 连接中配置 Webhook Secret");
                    return;
                }
                status(context, "正在连接通知服务器…");
                client.register(value);
                // Live push replaces polling: clearing the flag makes poll() return early, and
                // cancelling the job stops background syncs.
                context.getSharedPreferences("calmevo_notifications", Context.MODE_PRIVATE).edit().putBoolean("polling", false).apply();
                context.getSystemService(JobScheduler.class).cancel(InboxJob.ID);
                if (interactive) finish(context, "已连接 · 实时推送");
                else status(context, "已连接 · 实时推送");
            } catch (Exception error) {
                String reason = error instanceof PushClient.Failure ? error.getMessage() : "通知服务器连接失败，请检查网络后重试";
                if (interactive) finish(context, reason);
                else if (!connecting.get()) status(context, reason);
            }
        });
    }

    private static String googleFailure(Exception error) {
        // String.valueOf turns a null message into "null" so contains() cannot throw; a timeout is
        // recognised by type before any text match.
        String text = String.valueOf(error.getMessage());
        if (error instanceof TimeoutException) return "谷歌推送连接超时";
        if (text.contains("FIS_AUTH_ERROR") || text.contains("BAD_CONFIG") || text.contains("API_KEY")) return "谷歌推送凭据校验失败";
        return "谷歌推送网络暂不可用";
    }

    /**
     * The first inbox sync must succeed before polling is switched on; a Failure such as a 401
     * ends the fallback with its own message.
     */
    private static void fallback(Context context, String reason) {
        status(context, "正在连接备用通知收件箱…");
        registration.execute(() -> {
            try {
                syncInbox(context);
                context.getSharedPreferences("calmevo_notifications", Context.MODE_PRIVATE).edit().putBoolean("polling", true).apply();
                InboxJob.schedule(context);
                finish(context, "已连接 · 定时同步\n" + reason + "。可允许 CALMEVO 通过可访问谷歌服务的网络连接后，点重新连接恢复实时推送。\n后台约每 15 分钟同步，可能受系统省电限制；打开 APP 后每分钟同步。");
            } catch (Exception error) {
                finish(context, error instanceof PushClient.Failure ? error.getMessage() : "谷歌推送不可用，通知收件箱也连接失败，请检查 CALMEVO 的联网权限后重试");
            }
        });
    }
    static void poll(Context context) {
        // Returns at once unless polling is on and no sync is running; sync errors are dropped,
        // and the finally block always clears syncing.
        if (!context.getSharedPreferences("calmevo_notifications", Context.MODE_PRIVATE).getBoolean("polling", false) ||
            !syncing.compareAndSet(false, true)) return;
        registration.execute(() -> {
            try { syncInbox(context); } catch (Exception ignore) {} finally { syncing.set(false); }
        });
    }

    static void syncInbox(Context context) throws Exception {
        // The network fetch runs outside the lock, so the lock is held only for local preference
        // work.
        JSONArray events = new PushClient(context, new Vault(context)).events();
        synchronized (inboxLock) {
            SharedPreferences store = context.getSharedPreferences("calmevo_notification_cursor", Context.MODE_PRIVATE);
            // On the first successful sync, every event is only recorded as seen, so old events do
            // not each raise a notice.
            boolean initialized = store.getBoolean("initialized", false);
            Set<String> seen = seen(store);
            // Walks from the last index to the first, so ids enter the seen set in that order and
            // the cap below drops the earliest inserted first.
            for (int i = events.length() - 1; i >= 0; i--) {
                JSONObject event = events.optJSONObject(i);
                if (event == null || event.optBoolean("expired")) continue;
                String eventId = event.optString("eventId");
                // The allowed characters exclude commas, so joining and splitting seen_order with
                // "," always round-trips each id.
                if (!eventId.matches("[A-Za-z0-9_.:-]{1,200}") || seen.contains(eventId)) continue;
                if (initialized) {
                    postNotice(context, eventId, "CARD_3DS.OTP_RECEIVED".equals(event.optString("eventType")));
                }
                seen.add(eventId);
            }
            while (seen.size() > 300) seen.remove(seen.iterator().next());
            // initialized becomes true only after a fetch succeeds, so a failed first sync still
            // mutes the next one.
            save(store, seen).putBoolean("initialized", true).apply();
        }
    }
    /** A stored string set keeps no order, so the order the 300 cap drops by is kept beside it. */
    private static Set<String> seen(SharedPreferences store) {
        String order = store.getString("seen_order", null);
        // When only the set is stored, its iteration order decides what the cap drops first.
        return new LinkedHashSet<>(order == null ? store.getStringSet("seen", Collections.emptySet()) : Arrays.asList(TextUtils.split(order, ",")));
    }
    /** Writes the ids both as the set and in their order, the two forms that seen() reads. */
    private static SharedPreferences.Editor save(SharedPreferences store, Set<String> seen) {
        return store.edit().putStringSet("seen", seen).putString("seen_order", TextUtils.join(",", seen));
    }
    /**
     * On API 33 and above without notification permission, this returns without posting.
     */
    private static void postNotice(Context context, String eventId, boolean verification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        Intent activityIntent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            .putExtra("event_id", eventId);
        // Using the id's hash as the request code gives each event its own intent; if two ids
        // collide, FLAG_UPDATE_CURRENT keeps the newer event_id extra.
        PendingIntent pending = PendingIntent.getActivity(context, eventId.hashCode(), activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long elapsed = SystemClock.elapsedRealtime();
        long last = verification ? lastVerificationSound : lastNoticeSound;
        // Quiet if the same kind last sounded under 10 s ago: with last = 50,000 and elapsed =
        // 55,000, the notice is quiet and last is not updated, so the window counts from the last
        // sounding notice.
        boolean quiet = last > 0 && elapsed - last < 10000;
        if (!quiet) {
            if (verification) lastVerificationSound = elapsed; else lastNoticeSound = elapsed;
        }
        Notification.Builder builder = new Notification.Builder(context, verification ? "calmevo_verification" : "calmevo_events")
            .setSmallIcon(context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName()))
            .setContentTitle("CALMEVO")
            .setContentText(verification ? "收到新的付款验证，请解锁 APP 查看" : "有新的卡片动态，请解锁 APP 查看")
            .setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true)
            .setOnlyAlertOnce(true).setContentIntent(pending);
        // Quiet notices join a group where only a summary may alert, so the notice itself makes no
        // sound.
        if (quiet) builder.setGroup("calmevo_quiet").setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
        // The event id is the tag and its hash the numeric id, so posting the same event again
        // replaces its notification.
        context.getSystemService(NotificationManager.class).notify(eventId, eventId.hashCode(), builder.build());
    }

    @Override
    public void onNewToken(String token) { register(getApplicationContext(), token, false); }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The service may start without the app having run, so the channels and Firebase are set
        // up here first.
        initialize(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        String eventId = message.getData().get("event_id");
        if (eventId == null || !eventId.matches("[A-Za-z0-9_.:-]{1,200}")) return;
        synchronized (inboxLock) {
            SharedPreferences store = getSharedPreferences("calmevo_notification_cursor", Context.MODE_PRIVATE);
            Set<String> seen = seen(store);
            // Shares the seen set with inbox sync, so an event that arrives by push is skipped by
            // a later poll and the reverse. Here the verification kind comes from the "kind" data
            // field, not from eventType.
            if (seen.contains(eventId)) return;
            postNotice(this, eventId, "verification".equals(message.getData().get("kind")));
            seen.add(eventId);
            while (seen.size() > 300) seen.remove(seen.iterator().next());
            // Unlike syncInbox, this does not set initialized, so the first inbox sync still
            // records without notifying.
            save(store, seen).apply();
        }
    }
}
