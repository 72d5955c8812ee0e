package com.sysdevmobile.MSSTabletV50;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milerel.kclientlibv40.ExampleProject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test; it asserts nothing): lays out the project folder given as
 * -Dproject=DIR in the launcher's data folder, launches KClientDlg as Android launches an app,
 * starts each activity that it and its forms start, lets the main looper run, then prints the
 * texts of the views on screen and saves a PNG of the top window (-Dpng=FILE, target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartProgram {

    @Test
    public void start() throws Exception {
        // The default "example" is taken from the working directory.
        File project = new File(System.getProperty("project", "example"));
        ExampleProject.install(project.getAbsoluteFile(), RuntimeEnvironment.getApplication());

        Activity top = Robolectric.buildActivity(KClientDlg.class).setup().get();
        // At most 20 launches, so a chain of activities that keep starting others still ends.
        for (int started = 0; started < 20; started++) {
            // Runs the posted work first, so startActivity calls made while setting up are
            // recorded before the next intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next == null) {
                break;
            }
            // -Dform=N opens form N in place of the first form
            if (started == 0 && System.getProperty("form") != null) {
                next.putExtra("PAGIDJ", Integer.parseInt(System.getProperty("form")));
            }
            System.out.println("started: " + next.getComponent().getClassName() + " " + next.getExtras());
            // Any Throwable is caught, so a failing activity is reported (app frames only) and the
            // run still prints and saves the screen.
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next);
                // Assigned before setup, so if setup throws, the screen printed and saved is the
                // failing activity's.
                top = controller.get();
                controller.setup();
            } catch (Throwable e) {
                System.out.println("the activity failed: " + e);
                for (StackTraceElement frame : e.getStackTrace()) {
                    if (frame.getClassName().startsWith("com.milerel") || frame.getClassName().startsWith("com.sysdevmobile")) {
                        System.out.println("    at " + frame);
                    }
                }
                break;
            }
        }
        // the form's open event runs on a worker thread: give it a second to load and draw
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = top.getWindow().getDecorView();
        System.out.println("on screen (" + top.getClass().getSimpleName() + "):");
        printTexts(root, "  ");
        // Clamped to 1 because Bitmap.createBitmap throws on a zero width or height, which a root
        // that was never laid out would give.
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + png.getAbsolutePath());
    }

    private static void printTexts(View view, String indent) {
        // A view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + ": \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the same indent, so the output is a flat list.
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
