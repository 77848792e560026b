package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the content view, installs the toolbar as the action bar with
 * an up arrow when a parent screen can be reached, and reports the toolbar theme's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Finds out whether one of the screen's parent classes, other than the screen itself, exists.
     */
    public static class ParentChecker
    {
        /**
         * Each entry E of the activity's parent class names names the class
         * <code>packageName + "." + E</code>; the tag is not used.
         *
         * @return <code>true</code> when such a class other than the activity's own class exists.
         */
        public boolean isReachable(Activity activity, String tag)
        {
            if (!(activity instanceof AndromoActivity))
                return false;

            String prefix = activity.getPackageName() + ".";
            for (String entry : ((AndromoActivity)activity).getParentClassNamesArray())
            {
                try
                {
                    Class<?> parent = Class.forName(prefix + entry, false, activity.getClassLoader());
                    if (parent != activity.getClass())
                        return true;
                }
                catch (ClassNotFoundException e)
                {
                    // not part of this app
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Whether the screen paints its own window colour instead of the theme; false by default.
     */
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Whether back navigation skips the parent and goes to the grandparent; false by default.
     */
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Whether a parent screen can be reached; the toolbar shows the up arrow only then.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Class names (relative to the package) of the screen's parents.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * Whether the toolbar colours were reported for this instance.
     */
    private boolean swatchReported;

    /**
     * Reports the toolbar colours on the first start rather than in onCreate, so that the subclass
     * has finished building its views (e.g. inflated its view stubs) when onToolbarSwatchReady
     * runs, and before the subclass's onStart binds its services, whose connections may then set
     * views (e.g. mode indicators) that these colours would otherwise overwrite.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        if (!swatchReported)
        {
            swatchReported = true;
            if (isToolbarEnabled() && getSupportActionBar() != null)
            {
                int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
                if (themeId == 0)
                    onToolbarSwatchReady(-1, -1);
                else
                {
                    int[] colors = ThemeUtils.getThemeColors(this, themeId);
                    onToolbarSwatchReady(colors[0], colors[1]);
                }
            }
        }
    }

    /**
     * Called once the toolbar is set up, with the toolbar theme's colorPrimary as accent and its
     * textColorPrimary as body text colour; -1 means none.
     */
    protected void onToolbarSwatchReady(int accent, int bodyText)
    {
    }

    /**
     * Called when a delayed ad load is due; nothing to do here.
     */
    public void onDelayedAdLoad()
    {
    }

    protected void setToolbarTitle(int titleId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleId);
        else
            setTitle(titleId);
    }

    /**
     * Ends the screen's menu setup.
     *
     * @return <code>true</code>: the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused)
    {
        return true;
    }

    /**
     * Home/up finishes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
