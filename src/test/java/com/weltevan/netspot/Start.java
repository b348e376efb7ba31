package com.weltevan.netspot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command, not a test: starts the server stand-in and runs the app in its host,
 * Robolectric, as Android launches it, for a few seconds of its clock. It prints each screen it
 * reaches and saves the last one to target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    private Object shown;

    @Override
    protected void follow() {
        super.follow();
        if (screen != null && screen.get() != shown) {
            shown = screen.get();
            System.out.println("Screen: " + shown.getClass().getSimpleName());
        }
    }

    @Test
    public void run() throws Exception {
        System.out.println("Server stand-in: " + server.base());
        launch();
        advance(3000);

        View decor = screen.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
