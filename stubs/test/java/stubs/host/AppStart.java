/*
 * Renders the launcher screen in a Robolectric test: the server holds an account with one device,
 * the account is stored, Bluetooth is enabled and the service bound, then MainActivity is shown,
 * the looper idled about a second, two devices advertise, and the drawn decor view is saved as
 * PNG.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.pelmerio.pitrackbike.activity.MainActivity;
import com.pelmerio.pitrackbike.bluetooth.BluetoothLeService;
import com.pelmerio.pitrackbike.model.Account;
import com.pelmerio.pitrackbike.utility.AccountManager;
import com.pelmerio.pitrackbike.utility.CryptoManager;
import com.pelmerio.pitrackbike.utility.StringManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.AccountServer;
import stubs.tracker.TrackerStandIn;

/**
 * The host's part of starting the app in Robolectric: the account server stand-in with an
 * account and its tracker, a stored account, a tracker and a lock stand-in advertising, the
 * service registered for binding; then the launcher activity, whose screen is saved as
 * target/start.png. Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccountServer server = AccountServer.start();
        AccountServer.Account account = server.addAccount("rider@example.com", CryptoManager.sha1("secret"));
        server.addDevice(account, StringManager.macToLongToString("AA:BB:CC:00:00:01"), "Bike 1");
        new AccountManager(app).saveAccount(new Account(account.id, account.email, account.key, account.password));
        shadowOf(TrackerStandIn.adapter()).setEnabled(true);
        TrackerStandIn tracker = new TrackerStandIn("AA:BB:CC:00:00:01", TrackerStandIn.TYPE_TRACKER, "0000");
        TrackerStandIn lock = new TrackerStandIn("AA:BB:CC:00:00:02", TrackerStandIn.TYPE_LOCK, "0000");

        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent()));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        tracker.advertise();
        lock.advertise();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The app's start screen is saved as " + file.getAbsolutePath());
    }
}
