// The start: runs MainActivity as its host would, under Robolectric (the stand-in for an Android
// device here), with StationStub serving the station's page and the satellite image. Each second
// it runs the main looper and prints what the text views show; after -Dseconds seconds (10 unless
// told) it saves the screen to target/screen.png.
package station;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bravimex.onur.meteo.MainActivity;
import com.bravimex.onur.meteo.R;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** MainActivity's text views, top to bottom. */
    public static final int[] TEXTS = {R.id.txtTarih, R.id.txtSaat, R.id.txtSunset, R.id.txtFlat,
            R.id.txtSicaklik, R.id.txtNem, R.id.txtRuzgar};

    @Test
    public void run() throws Exception {
        StationStub.start();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int second = 1; second <= Integer.getInteger("seconds", 10); second++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            StringBuilder line = new StringBuilder(second + "s");
            for (int id : TEXTS) {
                line.append(" | ").append(((TextView) activity.findViewById(id)).getText());
            }
            System.out.println(line);
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/screen.png");
    }
}
