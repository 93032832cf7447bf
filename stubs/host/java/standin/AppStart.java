/*
 * The start program: runs the app from its launcher activity (BootSplashActivity) under
 * Robolectric, this app's host here, with a NAS stand-in on the LAN (standin.AppHost, default
 * settings), and writes a screenshot of each activity it reaches to
 * <build directory>/screenshots/<Activity>.png. Run it with `mvn -B test -Dtest=AppStart`; the
 * normal test run does not pick it up. It does the host's part and no more: it starts what the app
 * starts, lets the time pass, and draws the screen.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /** How long the program stays on an activity that starts no other. */
    private static final Duration STAY = Duration.ofSeconds(12);
    private static final Duration STEP = Duration.ofMillis(250);

    @Test
    public void start() throws Exception {
        File screenshots = new File(System.getProperty("build.dir", "target"), "screenshots");
        screenshots.mkdirs();
        try (AppHost host = AppHost.start("nas")) {
            Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            next.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(next, 0).getComponentInfo().getComponentName());
            while (next != null) {
                Activity shown = host.show(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                next = null;
                for (Duration stayed = Duration.ZERO; next == null && stayed.compareTo(STAY) < 0; stayed = stayed.plus(STEP)) {
                    host.run(STEP);
                    next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                }
                File file = new File(screenshots, shown.getClass().getSimpleName() + ".png");
                screenshot(shown, file);
                System.out.println("AppStart: " + shown.getClass().getName() + " -> " + file);
            }
        }
    }

    private static void screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
