package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorrirex.fmt.activity.ScreenSplash;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import cms.CmsServer;

/**
 * Starts FMT as a device would, with Robolectric as the Android host: the stand-in CMS server
 * serves a content folder on 127.0.0.1, the device's FMTv3/settings.json points at it, and the
 * launcher ScreenSplash runs for a while. Prints the texts and dialog on screen and writes a PNG
 * of the screen.
 *
 * Properties: fmt.seconds (default 15), fmt.png (default target/screen.png), fmt.v5 (true: leave
 * api_reseller_path out).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        CmsServer cms = new CmsServer(new File("stubs/server/sample"));
        cms.start();
        try {
            Device.writeSettings(cms.getHost(), "DEMO01",
                    Boolean.getBoolean("fmt.v5") ? null : "reseller/api/");
            Device.restartApp();

            ScreenSplash splash = Robolectric.buildActivity(ScreenSplash.class).setup().get();
            long end = System.currentTimeMillis() + 1000L * Integer.getInteger("fmt.seconds", 15);
            while (System.currentTimeMillis() < end) {
                // In this host, work queued on the main looper runs only during each idle() call,
                // about every 100 ms, whereas a device's main thread runs it as it arrives.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }

            System.out.println("== Screen: " + splash.getClass().getSimpleName());
            printTexts(splash.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            View shown = splash.getWindow().getDecorView();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== Dialog");
                printTexts(dialog.getWindow().getDecorView());
                shown = dialog.getWindow().getDecorView();
            }
            writePng(splash.getWindow().getDecorView(), shown,
                    new File(System.getProperty("fmt.png", "target/screen.png")));
        } finally {
            cms.stop();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view instanceof Button ? "[button] " : "";
            System.out.println("  " + kind + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /** Draws the screen, and the dialog over it centred, into a PNG. */
    private static void writePng(View screen, View dialog, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != screen) {
            canvas.save();
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screen written to " + file.getPath());
    }
}
