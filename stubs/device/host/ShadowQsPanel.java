// Stand-in for the device's side of a Quick Settings tile starting an activity, which Robolectric
// shadows only in the Intent form: from API 34 an app that targets 34 or more is refused that form,
// and the PendingIntent form is sent by System UI, which starts the activity.
package host;

import android.app.PendingIntent;
import android.content.Intent;
import android.service.quicksettings.TileService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class ShadowQsPanel extends ShadowTileService {
    @Implementation
    protected void startActivityAndCollapse(Intent intent) {
        if (RuntimeEnvironment.getApiLevel() >= 34
                && RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 34) {
            throw new UnsupportedOperationException("an Intent may not start an activity from a tile");
        }
        super.startActivityAndCollapse(intent);
    }

    @Implementation(minSdk = 34)
    protected void startActivityAndCollapse(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        pendingIntent.send();
    }
}
