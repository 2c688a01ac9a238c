/*
 * Sets a view's background from a drawable resource, resolved against the context's current theme.
 */
package com.u8.sdk.util;

import android.content.Context;
import android.view.View;

public class BckgroundUtil {

    public static void setBackground(Context context, View view, int drawableId) {
        view.setBackground(context.getResources().getDrawable(drawableId, context.getTheme()));
    }
}
