package com.solrerix.tablet2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrerix.rest.communication.RestClientSettings;
import com.solrerix.tablet2.repositories.RestClientSettingsSQLRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import backend.BackEndServer;
import roboguice.RoboGuice;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the back-end stand-in, saves a client that points at it, runs
 * the app from the manifest's launcher activity, follows the activities it starts, then prints the
 * visible screen's text and saves it as target/screen.png. Not a test of its own: run it with
 * -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        BackEndServer server = BackEndServer.start(Integer.getInteger("stub.port", 0));
        System.out.println("Back-end stand-in: " + server.getBaseUrl());
        try {
            RestClientSettings client = new RestClientSettings();
            client.Name = "Stand-in";
            client.Scheme = "http";
            client.Host = server.getHost();
            RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(RestClientSettingsSQLRepository.class).Add(client);
            Activity activity = Launch();
            System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
            View root = activity.getWindow().getDecorView();
            PrintText(root);
            File png = new File("target/screen.png");
            Save(root, png);
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Starts the launcher activity and each activity started after it; returns the last one.
     */
    public static Activity Launch() throws Exception {
        ForgetFileProviderRoots();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            ShadowLooper.idleMainLooper();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /**
     * The support FileProvider keeps the folders of its paths in a static cache made on first use, as a
     * process would; Robolectric gives every test new app folders in one process, so a new start forgets them.
     */
    private static void ForgetFileProviderRoots() throws Exception {
        Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static void PrintText(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                PrintText(((ViewGroup) view).getChildAt(i));
    }

    private static void Save(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
