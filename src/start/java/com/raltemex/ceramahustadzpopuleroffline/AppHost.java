package com.raltemex.ceramahustadzpopuleroffline;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Starts the app under Robolectric, which plays Android's part here: it starts the app's
 * services as Android does and prints every local broadcast that the app sends. It holds none of
 * the app's logic. The commands come from the system property app.commands, separated by ';':
 * <ul>
 * <li>{@code -n <service class> -a <action> [--es K V] [--ez K true|false] [--el K N] [--ei K N|@array/name]}
 * starts a service as {@code am startservice} does;</li>
 * <li>{@code push <file>} copies a file into the app's private files, as {@code adb push} would;</li>
 * <li>{@code grid <width> <spanCount>} shows a RecyclerView of that width with a
 * ColumnGridLayoutManager in an Activity and prints its span count.</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PrintedBroadcasts.class)
public class AppHost {
    private final Application application = RuntimeEnvironment.getApplication();
    /** Started services that are not IntentServices stay alive, as Android keeps them. */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Grows with every start and is never reset, so each start gets a new id as Android gives.
     */
    private int startId;

    public AppHost() {
        // Background tasks run where they are started; their results come back on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void start() throws Exception {
        // An unset property yields one empty command, which the length check below skips; a
        // trailing ';' adds nothing.
        for (String command : System.getProperty("app.commands", "").split(";")) {
            // Trimming first keeps leading spaces from making args[0] empty.
            String[] args = command.trim().split("\\s+");
            if (args[0].equals("grid")) {
                grid(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
            } else if (args[0].equals("push")) {
                Path file = Paths.get(args[1]);
                // Only the file name is kept, so the copy lands directly in the files directory
                // and replaces any file of that name.
                Files.copy(file, new File(application.getFilesDir(), file.getFileName().toString()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } else if (args[0].length() > 0) {
                startService(intent(args));
                // Services the app starts in answer to a command run before the next command is
                // read.
                runStartedServices();
            }
        }
    }

    /**
     * Creates the intent's service unless it is alive, then hands it the intent. An IntentService
     * handles it on its own thread and is destroyed when done.
     */
    public Service startService(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            // A service is created once per class name; later starts reuse the controller kept in
            // running.
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        if (controller.get() instanceof IntentService) {
            // Idling the IntentService's own looper makes it handle the queued intent before it is
            // destroyed, so the intent is not dropped.
            Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
            shadowOf(looper).idle();
            controller.destroy();
        } else {
            // Stored after the start, so the next intent for this class reaches the same instance.
            running.put(name, controller);
        }
        return controller.get();
    }

    /**
     * Stops the services that stay alive, as Android does at stopService or when the app ends.
     */
    public void stopServices() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    /**
     * Runs, in turn, every service that the app started, until the main looper is idle and no
     * service is left to start.
     */
    public void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = nextStartedService()) != null) {
            startService(intent);
        }
    }

    private Intent nextStartedService() {
        // Results posted back by background tasks run here first, since they may start further
        // services.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric removes the intent it returns, so each started service runs once.
        return shadowOf(application).getNextStartedService();
    }

    private Intent intent(String[] args) {
        Intent intent = new Intent();
        for (int i = 0; i < args.length; i++) {
            String option = args[i];
            // Every option takes a name and the value options take one more argument, so the index
            // moves past what each option reads.
            String name = args[++i];
            if (option.equals("-n")) {
                // "a.b.C" is used as it stands; "C" or ".C" gets the package name prefixed, so
                // ".C" becomes "<package>.C".
                intent.setClassName(application, name.contains(".") && !name.startsWith(".") ? name
                        : application.getPackageName() + "." + name.replaceFirst("^\\.", ""));
            } else if (option.equals("-a")) {
                intent.setAction(name);
            } else if (option.equals("--es")) {
                intent.putExtra(name, args[++i]);
            } else if (option.equals("--ez")) {
                // Any text but "true", in any case, gives false.
                intent.putExtra(name, Boolean.parseBoolean(args[++i]));
            } else if (option.equals("--el")) {
                intent.putExtra(name, Long.parseLong(args[++i]));
            } else if (option.equals("--ei")) {
                String value = args[++i];
                // Seven characters strip "@array/", so "@array/talks" looks up "talks"; Android
                // gives 0 when no such array exists.
                intent.putExtra(name, value.startsWith("@array/") ? application.getResources().getIdentifier(
                        value.substring(7), "array", application.getPackageName()) : Integer.parseInt(value));
            } else {
                throw new IllegalArgumentException("Unknown option " + option);
            }
        }
        return intent;
    }

    private void grid(int width, int spanCount) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, spanCount);
        view.setLayoutManager(manager);
        activity.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // Lets the posted layout pass run before the span count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Prints the width actually laid out, which may differ from the one asked for.
        System.out.println("grid width=" + view.getWidth() + " spanCount=" + manager.getSpanCount());
    }

    /**
     * Prints each local broadcast, its action and extras, as it is sent.
     */
    @Implements(LocalBroadcastManager.class)
    public static class PrintedBroadcasts {
        @RealObject
        private LocalBroadcastManager realManager;

        @Implementation
        protected boolean sendBroadcast(Intent intent) {
            StringBuilder line = new StringBuilder(intent.getAction());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Bundle key order is not fixed; sorting keeps the printed line the same from run
                // to run.
                for (String key : new TreeSet<>(extras.keySet())) {
                    // Only the part after the last dot is printed, so "x.extra.STATUS" shows as
                    // "STATUS"; a key without a dot prints whole.
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
                }
            }
            System.out.println(line);
            // The direct call runs the real sendBroadcast, so receivers still get the intent;
            // calling realManager.sendBroadcast would re-enter this shadow.
            return reflector(Sender.class, realManager).sendBroadcast(intent);
        }

        @ForType(LocalBroadcastManager.class)
        interface Sender {
            @Direct
            boolean sendBroadcast(Intent intent);
        }
    }
}
