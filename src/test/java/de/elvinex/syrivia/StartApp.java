/*
 * Starts the app the way a launcher would, with native graphics, and records what the first screen
 * shows. It resolves the MAIN/LAUNCHER activity through the package manager and builds it with
 * that intent. Because Robolectric only queues the services the app starts, it then creates and
 * starts each one. After the main looper idles, it draws the decor view into a PNG, prints the
 * visible texts depth-first and lists every activity the app started meanwhile.
 */
package de.elvinex.syrivia;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under Robolectric: launches the activity that the manifest marks MAIN/LAUNCHER,
 * does the host's part for the services that the app starts, draws the window into
 * target/start.png and prints the visible texts. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        // The first match is taken. If no activity is marked as launcher, get(0) throws.
        String name = found.get(0).activityInfo.name;
        // The class name is set on the same intent, so the activity receives what a launcher would
        // send.
        launch.setClassName(app, name);
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get();
        startServices(app);
        // Runs work that the activity and the started services posted, before the window is drawn.
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        // A view that was not laid out reports 0 by 0, and createBitmap rejects zero sizes, so
        // each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target directory, so it must already exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + name + "; window drawn to target/start.png; visible texts:");
        printTexts(root);
        Intent next;
        // Drains the queue and prints each activity in the order it was started.
        while ((next = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("It then opened " + next.getComponent().getClassName());
        }
    }

    /** Creates and starts each service that the app asked the system to start, as Android would. */
    private static void startServices(Application app) throws Exception {
        Intent intent;
        // A service that starts another one during its start adds to this same queue, and the loop
        // picks that one up too.
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // startCommand with flags 0 and start id 1, as for a first start.
            Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible skips its whole subtree, so only texts a user could see are
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
