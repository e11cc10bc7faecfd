/*
 * Single-method callback that hands back one result, which may be null.
 */
package com.valritix.fflauncher2.util;

import android.support.annotation.Nullable;

public interface Callback<T> {

    void call(@Nullable T param);

}
