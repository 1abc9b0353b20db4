/*
 * serve() never returns: it starts the server through start() and then calls idle() in a loop, so
 * posted looper work and recorded starts, broadcasts and reboots surface about every 10 ms. Tests
 * instead drive start(), idle() and stop() themselves and read events. setUp must finish its
 * shadow and service registrations before server.start(), because the webapp may look up the
 * Context attribute and system services as soon as it is deployed.
 */
package com.norrelio.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.net.ProxyInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;

import com.android.providers.telephony.CarriersProvider;
import com.norrelio.driverManager.DriverManagerService;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Stand-in for the console app, which on the player loads the ADAPI webapp into its servlet
 * container. Under Robolectric it plays the device: the system properties of stubs/device.properties,
 * external storage on a mount point of this machine, the driver manager, the vendor Ethernet
 * service, the telephony carriers provider and the console's activities and media list. It serves
 * src/main/webapp with Jetty on the loopback address, hands the webapp the Application as
 * "com.norrelio.console.httpd.context", and prints the webapp's log and each activity start,
 * broadcast and reboot request while it idles the main looper.
 *
 * Start: mvn -q test-compile exec:exec -Dport=8080 (JUnitCore runs serve()). The tests call start().
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleHost {
    public static final String CONTEXT_ATTRIBUTE = "com.norrelio.console.httpd.context";

    /** Each line printed for an activity start, broadcast or reboot request, in order. */
    public final List<String> events = new CopyOnWriteArrayList<String>();
    public DriverManagerService driverManager;
    public File externalStorage;
    private Server server;
    private Application app;
    /**
     * Robolectric's broadcast and reboot lists keep every entry, so these counts mark how many
     * idle() has already printed; started activities are instead taken off their queue as they are
     * read, so they need no count.
     */
    private int broadcastsSeen = 0;
    private int rebootsSeen = 0;

    @Test
    public void serve() throws Exception {
        ShadowLog.stream = System.out;
        ConsoleHost host = start(Integer.getInteger("adapi.port", 8080));
        System.out.println("ADAPI serving on http://localhost:" + host.getPort() + "/v2/ (Ctrl-C stops it)");
        while (true) {
            host.idle();
        }
    }

    public static ConsoleHost start(int port) throws Exception {
        ConsoleHost host = new ConsoleHost();
        host.setUp(port);
        return host;
    }

    /** The first writable tmpfs mount point of /proc/mounts: ContextListener waits for it there. */
    private static File findMountPoint() throws Exception {
        for (String line : Files.readAllLines(Paths.get("/proc/mounts"))) {
            String[] fields = line.split(" ");
            File dir = new File(fields[1]);
            if (fields[2].equals("tmpfs") && fields[3].startsWith("rw") && dir.isDirectory() && dir.canWrite()) {
                return dir;
            }
        }
        throw new IllegalStateException("no writable tmpfs mount point in /proc/mounts");
    }

    private void setUp(int port) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = new FileReader("stubs/device.properties")) {
            properties.load(reader);
        }
        for (String key : properties.stringPropertyNames()) {
            ShadowSystemProperties.override(key, properties.getProperty(key));
        }

        app = RuntimeEnvironment.getApplication();
        // the console is an app of the player's Android 4.4, so legacy calls such as startUsingNetworkFeature answer
        app.getApplicationInfo().targetSdkVersion = 19;
        externalStorage = findMountPoint();
        ShadowEnvironment.setExternalStorageDirectory(externalStorage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (File dir : new File[] {Environment.getDataDirectory(), externalStorage}) {
            dir.mkdirs();
            ShadowStatFs.registerStats(dir, (int) (dir.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                    (int) (dir.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (dir.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        }

        driverManager = Robolectric.setupService(DriverManagerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.norrelio.driver", DriverManagerService.class.getName()), driverManager.onBind(null));
        Robolectric.setupContentProvider(CarriersProvider.class, "telephony");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, AutoRecoverer.class));
        ComponentName launcher = new ComponentName("com.norrelio.console", SignageLauncher.class.getName());
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        home.addDataScheme(""); // the home description carries the empty uri ''
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, home);

        SharedPreferences media = app.getSharedPreferences("adapi_media_list", Context.MODE_PRIVATE);
        media.edit().putString("external", new JSONObject().put("id", "external").put("label", "External storage")
                .put("path", externalStorage.getAbsolutePath()).toString()).commit();

        final android.net.ethernet.EthernetManager ethernet = new android.net.ethernet.EthernetManager(app);
        final ConnectivityManager connectivity = withGlobalProxy((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        Context context = new android.content.ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return "ethernet".equals(name) ? ethernet
                        : Context.CONNECTIVITY_SERVICE.equals(name) ? connectivity : super.getSystemService(name);
            }
        };

        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setParentLoaderPriority(true);
        webapp.setAttribute(CONTEXT_ATTRIBUTE, context);
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(InetAddress.getLoopbackAddress().getHostAddress());
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(webapp);
        server.start();
    }

    /**
     * The connectivity service keeps the global proxy that setGlobalProxy sets, and hands every
     * other call on to the service Robolectric gives.
     */
    private static ConnectivityManager withGlobalProxy(ConnectivityManager manager) throws Exception {
        Field field = ConnectivityManager.class.getDeclaredField("mService");
        field.setAccessible(true);
        final Object service = field.get(manager);
        final ProxyInfo[] globalProxy = {null};
        Object proxied = Proxy.newProxyInstance(IConnectivityManager.class.getClassLoader(),
                new Class<?>[] {IConnectivityManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setGlobalProxy")) {
                        globalProxy[0] = (ProxyInfo) args[0];
                        return null;
                    }
                    return method.getName().equals("getGlobalProxy") ? globalProxy[0] : method.invoke(service, args);
                });
        return new ConnectivityManager(RuntimeEnvironment.getApplication(), (IConnectivityManager) proxied);
    }

    public int getPort() {
        // The port comes from the connector after start, so start(0) binds a free port and this
        // reports the one chosen, for example 43127 rather than 0.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    private void print(String event) {
        events.add(event);
        System.out.println("[console] " + event);
    }

    private static String describe(Intent intent) {
        Intent proxied = intent.getParcelableExtra("PROXIED_INTENT");
        return intent.toUri(0) + (proxied == null ? "" : " launching " + proxied.toUri(0));
    }

    /**
     * Runs what Android posted to the main looper for the next 10 ms, such as service connections,
     * and prints the activity starts, broadcasts and reboot requests the webapp made since.
     */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            print("activity start: " + describe(intent));
        }
        List<Intent> broadcasts = shadow.getBroadcastIntents();
        for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
            print("broadcast: " + describe(broadcasts.get(broadcastsSeen)));
        }
        List<String> reboots = shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getRebootReasons();
        for (; rebootsSeen < reboots.size(); rebootsSeen++) {
            print("reboot: " + reboots.get(rebootsSeen));
        }
    }

    public void stop() throws Exception {
        server.stop();
    }
}
