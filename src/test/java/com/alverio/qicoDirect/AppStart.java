package com.alverio.qicoDirect;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.alverio.qicoDirect.stubs.dongle.DongleBox;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pcserver.PcServer;

/**
 * Starts the app in Robolectric from its manifest (PscApplication, then MainActivity, and the
 * service it binds; see AppRun) with the box stand-in (stubs/dongle) linked to the PC stand-in
 * (stubs/pc, on target/pc/store, target/pc/outbox and target/pc/clipboard.txt), lets it run for
 * -Dstart.seconds (default 5) and saves what the screen shows to target/screen.png.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        PcServer pc = new PcServer(new File("target/pc/store"), new File("target/pc/outbox"), new File("target/pc/clipboard.txt"));
        pc.start();
        AppRun app = new AppRun();
        DongleBox.get().linkPc(pc);
        MainActivity activity = app.start(new Intent(Intent.ACTION_MAIN));
        // Background work runs on real threads: real time passes beside the main looper's clock.
        app.run(Duration.ofSeconds(Long.getLong("start.seconds", 5)));
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
        pc.stop();
    }
}
