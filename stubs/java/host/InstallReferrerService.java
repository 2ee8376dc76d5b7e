// Stand-in for the Play Store's install-referrer service (the one InstallReferrerClient binds to),
// for runs where no Play Store is the host. It answers with the referrer of this install and its
// click and install-begin timestamps, taken from the system properties "host.referrer",
// "host.referrer.click" and "host.referrer.install" (seconds). Not part of the app: the run
// registers it as the host's part only when it is given a referrer.
package host;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public class InstallReferrerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new IGetInstallReferrerService.Stub() {
            // The library's interface names its one call c(Bundle): the referrer details asked for.
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", System.getProperty("host.referrer"));
                details.putLong("referrer_click_timestamp_seconds", Long.getLong("host.referrer.click", 0L));
                details.putLong("install_begin_timestamp_seconds", Long.getLong("host.referrer.install", 0L));
                return details;
            }
        };
    }
}
