package fr.beldelin.wear.watch.guardian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as Android would: the launcher activity of the manifest, then
 * each activity that the one on screen starts. Each screen is saved as target/screens/start-N-NAME.png.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {

  @Test
  @SuppressWarnings("unchecked")
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The loop ends when the activity just shown starts no other; screen counts from 1 and names
    // the saved files.
    for (int screen = 1; intent != null; screen++) {
      Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
      // Runs work posted to the main thread, so that activities started from it are queued before
      // the checks below.
      shadowOf(Looper.getMainLooper()).idle();
      System.out.println("Screen " + screen + ": " + activityClass.getName());
      // A finishing activity gets no picture, but any activity it started is still followed.
      if (!activity.isFinishing()) Screens.save(activity.getWindow().getDecorView(), "start-" + screen + "-" + activityClass.getSimpleName());
      // Takes the next intent from the queue, so each started activity is shown once; null ends
      // the loop.
      intent = shadowOf(app).getNextStartedActivity();
    }
  }
}
