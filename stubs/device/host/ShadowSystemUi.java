// Stand-in for System UI's answer to a tile request, which Robolectric does not shadow: it keeps
// what the app offers and answers the app's callback on its executor with the chosen result.
package host;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.graphics.drawable.Icon;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowStatusBarManager;

@Implements(StatusBarManager.class)
public class ShadowSystemUi extends ShadowStatusBarManager {
    public static int answer = StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED;
    public static ComponentName component;
    public static CharSequence label;
    public static Icon icon;

    @Resetter
    public static void reset() {
        ShadowStatusBarManager.reset();
        answer = StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED;
        component = null;
        label = null;
        icon = null;
    }

    @Implementation
    protected void requestAddTileService(ComponentName tileServiceComponentName, CharSequence tileLabel, Icon tileIcon,
            Executor resultExecutor, Consumer<Integer> resultCallback) {
        component = tileServiceComponentName;
        label = tileLabel;
        icon = tileIcon;
        int result = answer;
        resultExecutor.execute(() -> resultCallback.accept(result));
    }
}
