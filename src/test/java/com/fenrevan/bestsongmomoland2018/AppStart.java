/*
 * Launches the app the way a launcher would. It resolves the launcher activity through the package
 * manager, builds it with Robolectric's full setup, then lets AppHost hand over started services
 * and idle the main looper. The decor view is drawn with native graphics into a bitmap saved as
 * target/screen.png. The titles of the recycler's laid-out rows are printed.
 */
package com.fenrevan.bestsongmomoland2018;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command: launches the manifest's launcher activity in Robolectric, writes the screen
 * to target/screen.png and prints the rows it lists.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        ResolveInfo launcher = host.app.getPackageManager().resolveActivity(launch, 0);
        // Makes the intent explicit so the activity receives the same launch intent the package
        // manager resolved.
        launch.setClassName(host.app, launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity screen = Robolectric.buildActivity(screenClass, launch).setup().get();
        // The broadcasts and task results that fill the list only arrive during this run.
        host.run();

        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are its children, so a long list prints just the
        // visible rows.
        for (int i = 0; i < list.getChildCount(); ++i) {
            System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
        }
        System.out.println("Screen written to target/screen.png");
    }
}
