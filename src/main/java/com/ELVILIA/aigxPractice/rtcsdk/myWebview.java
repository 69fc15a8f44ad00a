/*
 * A plain WebView subclass whose two-argument constructor lets a layout inflate it from XML.
 */
package com.ELVILIA.aigxPractice.rtcsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The page of the auto_phone_chat_view layout.
 */
public class myWebview extends WebView {
    public myWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
