// Stand-in for the ad service, which is not rebuilt: no ads are loaded, and the ad area is hidden.
package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Ad placement for the screens; this stand-in leaves the ad area empty.
 */
public final class AdHelper
{
    private AdHelper()
    {
    }

    /**
     * Hides the ad area.
     */
    public static void showAd(Activity activity, LinearLayout layout)
    {
        if (layout != null)
            layout.setVisibility(View.GONE);
    }

    /**
     * Resumes ads after the screen comes back; there are none.
     */
    public static void resume()
    {
    }
}
