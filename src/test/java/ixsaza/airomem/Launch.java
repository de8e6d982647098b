package ixsaza.airomem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.android.vending.billing.StoreBillingService;

import ixsaza.airomem.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on these machines, where Robolectric is its host: `mvn -q test -Dtest=Launch`
 * runs MainActivity as a phone would, with the billing service stand-in installed as the store's
 * service, and writes what the window shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /**
     * Installs StoreBillingService as the store's billing service, the part the store app plays
     * on a phone.
     */
    public static StoreBillingService installStore() {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = StoreBillingService.class.getName();
        // Until this is added, queryIntentServices finds nothing for the bind intent and
        // startSetup fails at once.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(
                "com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), info);
        StoreBillingService store = new StoreBillingService(app);
        // bindService then hands this binder to onServiceConnected under that component.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
        return store;
    }

    /**
     * Creates, starts and resumes MainActivity, then waits until the gallery shows its images.
     */
    public static ActivityController<MainActivity> start() {
        // setup() drives the activity through create, start, post-create, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.pagerGaleria);
        // Images load in the background, so the main looper is run until they appear.
        waitFor(() -> imagesShown(pager));
        return controller;
    }

    /**
     * Whether every page view that the pager holds has its image.
     */
    public static boolean imagesShown(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((ImageView) pager.getChildAt(i).findViewById(R.id.image)).getDrawable() == null) {
                return false;
            }
        }
        // An empty pager counts as not shown, even though the loop found nothing missing.
        return pager.getChildCount() > 0;
    }

    /**
     * Runs the main looper until done holds, while background threads finish their work.
     */
    public static void waitFor(BooleanSupplier done) {
        // At most 500 rounds of 10 ms, so about 5 s. When time runs out it returns without
        // failing, and the caller's assertions report the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Runs tasks posted to the main looper, such as IabHelper's listener calls.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption is rethrown unchecked, so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void run() throws Exception {
        installStore();
        View window = start().get().getWindow().getDecorView();
        // Sizes come from the layout that setup() performed.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen is in " + file.getAbsolutePath());
    }
}
