/*
 * Callback for a click that passes both the clicked view and a tag object attached to it.
 */
package com.welvorio;

import android.view.View;

/**
 OnClickListener view类型
 */

public interface OnClickEvents {
    void onClick(View v, Object tag);
}
