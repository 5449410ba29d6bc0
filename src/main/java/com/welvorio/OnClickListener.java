/*
 * Callback pair for click and long click, each given a tag and an integer type but no view.
 */
package com.welvorio;

/**
 OnClickListener 类型
 */

public interface OnClickListener {
    void onLongClick(Object tag, int type);
    void onClick(Object tag, int type);
}
