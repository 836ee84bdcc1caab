package com.welvaren.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.welvaren.open.Welvaren;
import com.welvaren.open.callback.SsjjHaiWaiListener;
import com.welvaren.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: one stand-in server per test class loader, a game Activity with the Google
 * packages installed, and Welvaren initialised against the server as a game does it.
 */
public final class TestSdk {

    public static final String CLIENT_ID = "demo_client_id";
    public static final String CLIENT_KEY = "demo_client_key";

    private static StandInServer server;

    private TestSdk() {
    }

    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Play services, Play Games and the Play Store, which the SDK looks up before it uses them. */
    public static void installGooglePackages() {
        for (String name : new String[] {"com.google.android.gms", "com.google.android.play.games", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    public static Activity activity() {
        installGooglePackages();
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Points the SDK at the stand-in server (the setting a game passes before init). */
    public static void pointAtServer(Activity activity) {
        HashMap<String, Object> ext = new HashMap<>();
        ext.put("serverUrl", server().getUrl());
        Welvaren.getInstance().initCustomConfig(activity, ext);
    }

    /** Welvaren.init as a game calls it; answers the init listener's JSON once it has called back. */
    public static String init(Activity activity, Welvaren.payType pay, String googlePublicKey) {
        pointAtServer(activity);
        final AtomicReference<String> answer = new AtomicReference<>();
        Welvaren.getInstance().setInitListener(new SsjjHaiWaiListener() {
            @Override
            public void onCallback(int code, String msg) {
                answer.set(code + ":" + msg);
            }
        });
        Welvaren.getInstance().init(activity, CLIENT_ID, CLIENT_KEY, pay, "1", googlePublicKey);
        idleUntil(() -> answer.get() != null);
        return answer.get();
    }

    /** Runs the main looper (where Volley, dialogs and the SDK's handlers answer) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the type under root (depth first) whose text, when text isn't null, is that text; null if none. */
    public static <T extends android.view.View> T find(android.view.View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null
                || root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Installs an app whose activity answers the intent (a browser, a store app). */
    public static void answer(android.content.Intent intent) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.viewer";
        info.activityInfo.name = "com.example.viewer.ViewActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * AdvWrapper keeps its plug-in, loaded or released, for the process, and the test classes share
     * one: a test of the ads starts them as a new process does, before its init (and after
     * pointAtServer: AdvWrapper reads the server's address when its class loads).
     */
    public static void newAdProcess() {
        try {
            for (String name : new String[] {"advSDKImpl", "isPluginLoaded", "isInit"}) {
                java.lang.reflect.Field field = com.welvaren.kr.adv.AdvWrapper.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, name.equals("advSDKImpl") ? null : Boolean.FALSE);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
