// Stand-in for the JPush SDK's JCommonService (cn.jpush.android, not served): the service base that the app's
// push service extends; the stand-in keeps no connection, so nothing binds to it.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
