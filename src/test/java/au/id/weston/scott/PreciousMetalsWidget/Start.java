/*
 * Runs the app once by hand rather than as a check. It places a widget, starts the update service
 * and waits up to 20 seconds for a fetched ask. Then it prints the widget's fields and the info
 * page that the launcher screen loads. Destroying the service stops its timer before the launcher
 * screen is built.
 */
package au.id.weston.scott.PreciousMetalsWidget;

import static au.id.weston.scott.PreciousMetalsWidget.Widgets.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app in Robolectric against the running stand-in feed, doing the host's part and no
 * more, and prints what it shows. Not part of the test run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        int id = place();
        ServiceController<PreciousMetalsWidget.UpdateService> service = startService();
        await(() -> !text(id, R.id.ask).isEmpty());
        System.out.printf("Widget: %s, %s%n  ask %s  bid %s%n  market %s, updated %s %s%n",
                text(id, R.id.metal), text(id, R.id.currency), text(id, R.id.ask), text(id, R.id.bid),
                text(id, R.id.marketstatus), text(id, R.id.updated), text(id, R.id.updatedtext));
        service.destroy();

        PreciousMetals info = launch();
        String page = shadowOf((WebView) info.findViewById(R.id.webview)).getLastLoadedUrl();
        System.out.println("Info page: " + page);
        // The loaded URL is turned back into an asset path so that AssetManager can open the same
        // file.
        System.out.println(new String(info.getAssets().open(page.replace("file:///android_asset/", "")).readAllBytes()));
    }
}
