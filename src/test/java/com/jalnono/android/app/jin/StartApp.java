package com.jalnono.android.app.jin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.jalnono.android.app.jin.talk.util.AppPrefs;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import talkserver.TalkServer;

/**
 * The start command (README, "Start"), kept out of the test suite. It starts the stand-in talk
 * server on 127.0.0.1, points the server setting at it and launches the manifest's launcher
 * activity through its lifecycle, as Android does; then prints the texts of the first screen (the
 * activity, then the dialogs over it; hints in brackets) and saves its picture to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system choose a free port. getUrl() gives the real one, which is written
        // to SERVER_URL before launch so the first connection goes there.
        TalkServer server = TalkServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        AppPrefs.putString(app, "SERVER_URL", server.getUrl());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is read from the manifest, so a change of launcher activity needs no
        // change here.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).setup();
        // The condition is never true, so this waits out the full 3000 ms while the connection and
        // the first dialogs settle.
        MainScreen.waitFor(() -> false, 3000);

        View screen = controller.get().getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this depends on setup() having laid out
        // the window.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        System.out.println("== screen");
        print(screen);
        screen.draw(canvas);
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View dialog = windows.getRootView(name);
            // The activity's own window root is listed too; skipping it keeps the screen from
            // being printed and drawn twice.
            if (dialog != screen) {
                System.out.println("== dialog");
                print(dialog);
                // centred over the dimmed screen, as Android shows it
                canvas.drawColor(0x99000000);
                // save/restore undoes the translate, so the next dialog is centred from the origin
                // again.
                canvas.save();
                // Integer halves: a 480 px wide screen and a 400 px dialog leave 40 px on each
                // side.
                canvas.translate((screen.getWidth() - dialog.getWidth()) / 2, (screen.getHeight() - dialog.getHeight()) / 2);
                dialog.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen.png");
        controller.pause().stop().destroy();
        server.close();
    }

    /**
     * Prints visible TextViews (buttons and edit fields included) as their text, or as the hint in
     * brackets when empty. An empty view with no hint prints nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.length() > 0 || text.getHint() != null) {
                System.out.println(text.length() > 0 ? text.getText() : "[" + text.getHint() + "]");
            }
        }
        // The visibility check in the loop condition keeps the walk out of hidden groups and all
        // their children.
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
