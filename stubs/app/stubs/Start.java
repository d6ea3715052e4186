// The start: brings up the stub server, runs the app under Robolectric (the host here) from its
// launcher intent and prints the texts and buttons that MainActivity shows. Run it as the README
// says; it checks nothing.
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() throws Exception {
    StubServer.start();
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.calmevo.localmanager");
    Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("== " + activity.getClass().getSimpleName() + " ==");
    print(activity.getWindow().getDecorView(), "");
  }

  static void print(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      String kind = view instanceof Button ? "[按钮] " : view instanceof EditText ? "[输入] " : "";
      String shown = text.getText().length() == 0 && text.getHint() != null ? "(" + text.getHint() + ")" : text.getText().toString();
      if (!shown.isEmpty()) System.out.println(indent + kind + shown);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
  }
}
