/*
 * Stand-in for the badge view of xaf.clean.materialbadge, which no registry serves: a count in a
 * coloured round badge, shown or hidden.
 */
package xaf.clean.materialbadge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class BadgedView extends TextView {

    public BadgedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable badge = new GradientDrawable();
        badge.setShape(GradientDrawable.OVAL);
        badge.setColor(Color.parseColor("#FF5722"));
        setBackground(badge);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setMinWidth((int) (20 * getResources().getDisplayMetrics().density));
    }

    public void setBadgeVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }
}
