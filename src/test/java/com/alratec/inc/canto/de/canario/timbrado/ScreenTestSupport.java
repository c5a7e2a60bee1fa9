/*
 * Runs the app's services and screens under Robolectric as the system would, so screen tests can
 * step through whole flows. The constructor creates AudioService and AudioCacheService once and
 * hands their binders to every bind, and drive() delivers queued service starts to those same
 * instances, so binds and starts reach shared state. The screen helpers click dialogs, grant
 * permissions and then call drive(), so they rely on that order. asset() gives the same data
 * source key that the constructor's descriptor transform produces, which lets a test register
 * media for a bundled file. serve() and url() give tracks over HTTP on loopback.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Process;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

/**
 * Shared by the screen tests: the app's services bound and started as the system would, bundled
 * tracks as data sources for the shadow MediaPlayer and MediaMetadataRetriever, and a server on
 * loopback.
 */
final class ScreenTestSupport {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created but not started; drive() sends start commands straight to these instances instead of
     * making new ones.
     */
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();

    /**
     * Binding AudioCacheService yields the running cache service, any other binding the running
     * AudioService. AsyncTasks run at once on the calling thread.
     */
    ScreenTestSupport() {
        // A descriptor's data source is its offset in the package, the same for every open.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    /**
     * Hands each service start the app made to its service until none is left: the bound
     * services get it as a start command, an IntentService handles it at once, others start.
     */
    void drive() throws Exception {
        // Runs posted main-thread work first, since that work is what queues service starts.
        ShadowLooper.idleMainLooper();
        // The looper is idled after each start because handling one can queue more; the loop ends
        // only when the start queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Every start is given flags 0 and start id 1.
                audio.get().onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                // Binds are listed too; the cache service is bound with an intent without action.
                if (intent.getAction() != null) {
                    cache.get().onStartCommand(intent, 0, 1);
                }
            } else {
                // asSubclass throws if the named class is not a Service.
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                // A fresh controller is built for each start, with the intent attached.
                ServiceController<? extends Service> started = Robolectric.buildService(type, intent).create();
                if (started.get() instanceof IntentService) {
                    // getDeclaredMethod finds onHandleIntent only where the class itself declares
                    // it; setAccessible is needed because the method is protected.
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(started.get(), intent);
                    // Destroyed after one intent, as an IntentService stops once its work is done.
                    started.destroy();
                } else {
                    // Other services stay created and started; nothing here destroys them.
                    started.startCommand(0, 1);
                }
            }
        }
    }

    /**
     * Leaves the screen, comes back and leaves again before its services connect: no binding
     * may stay behind.
     */
    void leaveBeforeServicesConnect(ActivityController<?> controller) {
        controller.pause().stop().restart().stop();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /**
     * Confirms the write-settings dialog, comes back from the system's settings screen with the
     * setting allowed, and grants the storage permission the screen asks for next.
     */
    void passWriteSettingsAndStorageSteps(Activity screen) throws Exception {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run, which is what starts the settings screen.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Allowed before the result is delivered, so the screen finds write-settings granted when
        // it checks on return.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result carries no data intent.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Granted in the shadow before the callback, so a later permission check agrees with the
        // granted result.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Handles the service starts that the screen makes once storage is granted.
        drive();
    }

    /**
     * Long-presses a row and picks the context menu entry with the given title.
     */
    static void pickContextEntry(Activity screen, View row, int title) {
        row.performLongClick();
        // Robolectric shows a long-press context menu as an AlertDialog whose list items are
        // MenuItems.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Titles are matched against the resolved string, and the first match is clicked.
            if (((MenuItem) entries.getItem(i)).getTitle().equals(screen.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no context menu entry " + screen.getString(title));
    }

    /**
     * The data source a bundled file is played or read from.
     */
    DataSource asset(String path) throws IOException {
        AssetFileDescriptor descriptor = app.getAssets().openFd(path);
        // Only the start offset is needed, and it stays readable after close; for an asset at
        // offset 1024 this gives "asset@1024", the key the constructor's transform makes when the
        // app opens that file.
        descriptor.close();
        return DataSource.toDataSource("asset@" + descriptor.getStartOffset());
    }

    /**
     * Serves each path's body on 127.0.0.1; other paths get 404.
     */
    static HttpServer serve(Map<String, byte[]> bodies) throws IOException {
        // Port 0 lets the system choose a free port; url() reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            // Length -1 sends headers with no body, used for 404.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        // Runs on the server's own thread until the caller stops it.
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
