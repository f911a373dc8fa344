/*
 * Wraps a FloatingActionMenu from the clans fab library so callers can swap its whole button set
 * in one call. populateFloatingActionButton removes the old buttons and resets icon animation.
 * With two or more descriptors it sets the fab_add icon, adds one mini button per descriptor and
 * makes the main button call close(). With exactly one descriptor the main button itself takes
 * that descriptor's white-tinted icon and its listener. hideIfEmptyShowIfNot then hides or shows
 * the menu. Each FloatingActionButtonDescriptor builds its button once and caches it.
 */
package com.calrevex.app.utils.fab;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.View;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.utils.Log;
import com.mikepenz.iconics.IconicsDrawable;

public class FloatingActionMenuWrapper
{
    private final FloatingActionMenu floatingActionMenu;

    public FloatingActionMenuWrapper(FloatingActionMenu floatingActionMenu)
    {
        this.floatingActionMenu = floatingActionMenu;
    }

    public void populateFloatingActionButton(@Nullable FloatingActionButtonDescriptor... floatingActionButtonDescriptors)
    {
        // Resetting animation to true here keeps the false set by an earlier single-button call
        // from carrying over into this one.
        floatingActionMenu.removeAllMenuButtons();
        floatingActionMenu.setIconAnimated(true);

        if (floatingActionButtonDescriptors != null)
        {
            if (floatingActionButtonDescriptors.length > 1)
            {
                floatingActionMenu.getMenuIconView().setImageDrawable(CalrevexApplication.getAppContext().getResources().getDrawable(R.drawable.fab_add));

                for (FloatingActionButtonDescriptor floatingActionButtonDescriptor : floatingActionButtonDescriptors)
                {
                    floatingActionMenu.addMenuButton(floatingActionButtonDescriptor.getFloatingActionButton());
                }

                // The main button's click is replaced with close(), so tapping it runs close's
                // stopSAM call as well as closing the menu.
                floatingActionMenu.setOnMenuButtonClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        close();
                    }
                });
            }
            else if (floatingActionButtonDescriptors.length == 1)
            {
                FloatingActionButtonDescriptor floatingActionButtonDescriptor = floatingActionButtonDescriptors[0];

                // mutate() stops the white tint below from reaching other drawables that share
                // this icon's state.
                Drawable mutableDrawable = floatingActionButtonDescriptor.getIconicsDrawable();
                mutableDrawable.mutate();
                // SRC_IN paints the icon white while keeping its shape, and alpha 255 makes it
                // fully opaque.
                mutableDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                mutableDrawable.setAlpha(255);

                floatingActionMenu.getMenuIconView().setImageDrawable(mutableDrawable);
                // Turning animation off marks single-button mode, which hideIfEmptyShowIfNot
                // relies on.
                floatingActionMenu.setIconAnimated(false);
                floatingActionMenu.setOnMenuButtonClickListener(floatingActionButtonDescriptor.getOnClickListener());
            }
        }

        hideIfEmptyShowIfNot();
    }

    private void hideIfEmptyShowIfNot()
    {
        Log.d(this.getClass().getName(), "FAB child count " + String.valueOf(floatingActionMenu.getChildCount()));

        // The null and empty cases leave the icon animated and add no buttons, so they are the
        // cases meant to meet this test. The single-button case turns animation off and so always
        // shows.
        if ((floatingActionMenu.getChildCount() == 2) && (floatingActionMenu.isIconAnimated()))
        {
            floatingActionMenu.hideMenu(true);
        }
        else
        {
            floatingActionMenu.showMenu(true);
        }
    }

    /**
     * Calls stopSAM on the home activity when one exists, then animates the menu closed only if it
     * is open.
     */
    public void close()
    {
        if (CalrevexHome.getInstance() != null)
        {
            CalrevexHome.getInstance().stopSAM();
        }

        if (floatingActionMenu.isOpened())
        {
            floatingActionMenu.close(true);
        }
    }

    /**
     * Animates the menu open only when it is closed, so repeated calls do nothing.
     */
    public void open()
    {
        if (!floatingActionMenu.isOpened())
        {
            floatingActionMenu.open(true);
        }
    }

    /**
     * Holds the caption, icon, listener and context for one button; the button view is built from
     * them on first use.
     */
    public static class FloatingActionButtonDescriptor
    {
        private Context context;
        private String caption;
        private IconicsDrawable iconicsDrawable;
        private View.OnClickListener onClickListener;
        private FloatingActionButton floatingActionButton;

        public FloatingActionButtonDescriptor(Context context,String caption, IconicsDrawable iconicsDrawable, View.OnClickListener onClickListener)
        {
            this.context = context;
            this.caption = caption;
            this.iconicsDrawable = iconicsDrawable;
            this.onClickListener = onClickListener;
        }

        /**
         * Built on the first call and cached. Setters called afterwards change the fields but not
         * the cached button: a new caption set after this call leaves the label unchanged. The
         * single-button path never calls this and uses the icon and listener directly.
         */
        public FloatingActionButton getFloatingActionButton()
        {
            if (floatingActionButton == null)
            {
                floatingActionButton = new FloatingActionButton(context);
                floatingActionButton.setLabelText(caption);
                floatingActionButton.setImageDrawable(iconicsDrawable);
                floatingActionButton.setOnClickListener(onClickListener);

                floatingActionButton.setColorNormal(Color.WHITE);
                floatingActionButton.setColorPressed(Color.WHITE);
                floatingActionButton.setButtonSize(FloatingActionButton.SIZE_MINI);
            }

            return floatingActionButton;
        }

        public Context getContext()
        {
            return context;
        }

        public void setContext(Context context)
        {
            this.context = context;
        }

        public String getCaption()
        {
            return caption;
        }

        public void setCaption(String caption)
        {
            this.caption = caption;
        }

        public IconicsDrawable getIconicsDrawable()
        {
            return iconicsDrawable;
        }

        public void setIconicsDrawable(IconicsDrawable iconicsDrawable)
        {
            this.iconicsDrawable = iconicsDrawable;
        }

        public View.OnClickListener getOnClickListener()
        {
            return onClickListener;
        }

        public void setOnClickListener(View.OnClickListener onClickListener)
        {
            this.onClickListener = onClickListener;
        }
    }

}
