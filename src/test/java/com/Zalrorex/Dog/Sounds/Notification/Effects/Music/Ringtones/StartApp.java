/*
 * Launches the app's launcher activity under Robolectric with native graphics, reads the visible
 * text off the screen and writes a PNG of it. AppHost is installed before the activity is built
 * and settled once setup finishes. The test then prints the toolbar title, each laid-out list
 * row's title and description, and the now-playing line. Finally it draws the window's decor view
 * into a bitmap.
 */
package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: launches the manifest's launcher screen through its real lifecycle with
 * AppHost playing the device, prints what the screen shows and saves a screenshot to
 * target/screen.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @After
    public void tearDown()
    {
        // Runs after every test, including a failed one, so AppHost state does not leak into later
        // tests.
        AppHost.shutdown();
    }

    @Test
    public void start() throws Exception
    {
        AppHost.install();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() moves the activity through create, start, resume and visible, so views are laid
        // out before being read.
        Audio462338 screen = Robolectric.buildActivity(Audio462338.class, launch).setup().get();
        AppHost.settle();

        System.out.println("Title: " + ((Toolbar)screen.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        // getChildCount covers only rows the RecyclerView has laid out, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + ((TextView)row.findViewById(R.id.item_title)).getText()
                    + " - " + ((TextView)row.findViewById(R.id.item_description)).getText());
        }
        System.out.println("Now playing: " + ((TextView)screen.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView)screen.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView)screen.findViewById(R.id.time_total)).getText());

        View root = screen.getWindow().getDecorView();
        // createBitmap throws if the decor view's width or height is still zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the write fails if the target
        // directory does not exist.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
