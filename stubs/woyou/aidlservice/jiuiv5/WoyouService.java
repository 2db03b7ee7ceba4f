/**
 * Stand-in for the printer service behind IWoyouService: a plain replacement so the project's code
 * runs. It logs the drawer kick and answers that it ran.
 */
package woyou.aidlservice.jiuiv5;

import android.os.RemoteException;
import android.util.Log;

public class WoyouService extends IWoyouService.Stub {
    private static final String TAG = "WoyouService";

    @Override
    public void openDrawer(ICallback callback) throws RemoteException {
        Log.i(TAG, "cash drawer opened");
        callback.onRunResult(true);
    }
}
