package com.calmevo.localmanager;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.window.SplashScreenView;

final class LaunchMotion {
  private static final int BLUE = Color.rgb(41, 103, 232);

  static void show(Activity activity) {
    // A duration scale of 0 means animations are off; then no overlay is shown and the splash is
    // removed at once.
    boolean systemMotion = Settings.Global.getFloat(activity.getContentResolver(),
        Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
    if (!systemMotion) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) activity.getSplashScreen().setOnExitAnimationListener(SplashScreenView::remove);
      return;
    }
    ViewGroup content = (ViewGroup) activity.getWindow().getDecorView();
    FrameLayout sheet = new FrameLayout(activity);
    sheet.setBackgroundColor(BLUE);
    // Clickable so touches do not reach the UI underneath while the overlay shows.
    sheet.setClickable(true);
    sheet.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    float density = activity.getResources().getDisplayMetrics().density;
    LinkMark mark = new LinkMark(activity);
    int markSize = Math.round(128 * density);
    sheet.addView(mark, new FrameLayout.LayoutParams(markSize, markSize, Gravity.CENTER));
    TextView wordmark = new TextView(activity);
    wordmark.setText("CALMEVO");
    wordmark.setTextSize(22f);
    wordmark.setTextColor(Color.WHITE);
    wordmark.setTypeface(null, Typeface.BOLD);
    wordmark.setLetterSpacing(.18f);
    wordmark.setGravity(Gravity.CENTER);
    wordmark.setAlpha(0f);
    wordmark.setTranslationY(12f * density);
    FrameLayout.LayoutParams wordmarkParams = new FrameLayout.LayoutParams(MATCH_PARENT, Math.round(40 * density),
        Gravity.CENTER);
    // With centre gravity this puts the wordmark's centre 176 dp below the mark's centre, clear of
    // the 128 dp mark.
    wordmarkParams.topMargin = Math.round(176 * density);
    sheet.addView(wordmark, wordmarkParams);
    content.addView(sheet, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    ValueAnimator join = ValueAnimator.ofFloat(0f, 1f);
    join.setDuration(750);
    join.setInterpolator(new PathInterpolator(.22f, .8f, .25f, 1f));
    join.addUpdateListener(animation -> mark.progress((float) animation.getAnimatedValue()));
    join.addListener(new AnimatorListenerAdapter() {
      private boolean cancelled;
      @Override public void onAnimationCancel(Animator animation) { cancelled = true; }
      @Override public void onAnimationEnd(Animator animation) {
        // No fade runs if the join was cancelled or the overlay is gone; the detach listener
        // already cancelled everything.
        if (cancelled || !sheet.isAttachedToWindow()) return;
        // Join 750 ms, then 280 ms delay and 320 ms fade: about 1.35 s until the overlay removes
        // itself.
        sheet.animate().alpha(0f).translationY(-8f * density).setStartDelay(280).setDuration(320)
            .withEndAction(() -> content.removeView(sheet)).start();
      }
    });
    Runnable start = () -> {
      // Rechecked because the start runs later, after a post.
      if (sheet.isAttachedToWindow() && !activity.isFinishing() && !activity.isDestroyed()) {
        join.start();
        wordmark.animate().alpha(1f).translationY(0f).setStartDelay(240).setDuration(480)
            .setInterpolator(new PathInterpolator(.22f, .8f, .25f, 1f)).start();
      }
    };
    sheet.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View view) {}
      @Override public void onViewDetachedFromWindow(View view) {
        join.cancel(); wordmark.animate().cancel(); sheet.animate().cancel(); sheet.removeCallbacks(start);
      }
    });
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // On API 31+ the overlay starts only once the system splash exits, taking its place.
      activity.getSplashScreen().setOnExitAnimationListener(view -> { view.remove(); sheet.post(start); });
    } else sheet.post(start);
  }

  private static final class LinkMark extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path left = polygon(29,75, 48,33, 60,33, 41,75);
    private final Path right = polygon(58,45, 79,75, 65,75, 51,55);
    private final Path beam = polygon(42,58, 58,58, 64,65, 39,65);
    private float progress;

    LinkMark(Context context) { super(context); }
    void progress(float value) { progress = value; invalidate(); }

    private static Path polygon(float... pairs) {
      Path path = new Path(); path.moveTo(pairs[0], pairs[1]);
      for (int index = 2; index < pairs.length; index += 2) path.lineTo(pairs[index], pairs[index + 1]);
      path.close(); return path;
    }

    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas); canvas.save();
      // Shapes are drawn in a 108-unit square scaled to the view size.
      canvas.scale(getWidth() / 108f, getHeight() / 108f);
      paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.8f); paint.setColor(Color.WHITE);
      // As progress goes 0 to 1, the ring fades from alpha 32 to 0 and grows from radius 34 to 46.
      paint.setAlpha(Math.round((1f - progress) * 32));
      canvas.drawCircle(54, 54, 34 + progress * 12, paint);
      paint.setStyle(Paint.Style.FILL);
      // Bars go from alpha 80 to 255 and slide in from 8 units apart.
      paint.setAlpha(Math.round(80 + progress * 175));
      canvas.save(); canvas.translate((1f - progress) * -8f, 0f); canvas.drawPath(left, paint); canvas.restore();
      canvas.save(); canvas.translate((1f - progress) * 8f, 0f); canvas.drawPath(right, paint); canvas.restore();
      paint.setColor(Color.rgb(184, 240, 218)); paint.setAlpha(255);
      // The beam is revealed left to right; clip width 0 to 25 covers its x range of 39 to 64.
      canvas.save(); canvas.clipRect(39f, 58f, 39f + progress * 25f, 66f); canvas.drawPath(beam, paint); canvas.restore();
      canvas.restore();
    }
  }
}
