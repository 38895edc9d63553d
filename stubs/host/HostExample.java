package host;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lantevik.plugin.memsearch.BuildConfig;
import com.lantevik.plugin.memsearch.PluginEntry;
import com.lantevik.plugin.memsearch.R;

import game.GameMemory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the host app that loads the plugin into a running game. Under Robolectric it maps
 * the stand-in game memory and puts a few values in it, creates an Activity, creates the plugin
 * with it and shows it, then prints what the plugin shows. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * What a host does: create the plugin with its Activity and show it. Returns the plugin's window.
     */
    public static View start(Activity activity) {
        new PluginEntry(activity).show();
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        return windows.get(windows.size() - 1);
    }

    @Test
    public void run() {
        GameMemory.map();
        GameMemory.put(GameMemory.BASE + 0x100, 4242);
        GameMemory.put(GameMemory.BASE + 0x2000, 4242);
        GameMemory.put(GameMemory.BASE + 0x3000, 100);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        View window = start(game);

        System.out.println("memsearch " + BuildConfig.VERSION_NAME
                + ", game memory at 0x" + Integer.toHexString(GameMemory.BASE));
        System.out.println("shown panel: " + (window.findViewById(R.id.search_input_layout).isShown()
                ? "search screen" : "another"));
        System.out.println("search mode: " + text(window, R.id.search_mode_select));
        System.out.println("input mode: " + text(window, R.id.input_mode));
        System.out.println("value: " + text(window, R.id.input_value));
        System.out.println("keypad: " + (window.findViewById(R.id.search_exact_input_layout).isShown()
                ? "exact" : "fuzzy"));
    }

    private static CharSequence text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText();
    }
}
