/*
 * A ScrollView whose focus-reveal scroll delta is always zero, so focusing a child never moves the
 * scroll position.
 */
package com.zalsanix.monitor.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.ScrollView

/** 控制面板的滚动容器：子控件获焦（输入框、按钮）时不自动滚动，面板停在用户滚到的位置。 */
class NoFocusScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ScrollView(context, attrs) {
    override fun computeScrollDeltaToGetChildRectOnScreen(rect: Rect?): Int = 0
}
