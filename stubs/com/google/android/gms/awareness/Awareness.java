// Stand-in for the awareness service, which is not served: hands out the fence and snapshot
// clients of this folder.
package com.google.android.gms.awareness;

import android.content.Context;

public class Awareness {
    public static FenceClient getFenceClient(Context context) {
        return new FenceClient(context);
    }

    public static SnapshotClient getSnapshotClient(Context context) {
        return new SnapshotClient();
    }
}
