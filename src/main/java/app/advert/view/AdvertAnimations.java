/*
 * Builds two 500 ms linear vertical slides and sets them as an AdvertsView's enter and exit
 * animations.
 */
package app.advert.view;

import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import cn.drarito.client.adverts.widget.AdvertsView;

public class AdvertAnimations {
    public TranslateAnimation inAnimation;
    public TranslateAnimation outAnimation;

    public AdvertAnimations() {
        this.inAnimation = null;
        this.outAnimation = null;
        // The type arguments follow Animation: 1 is relative to the view and 2 to its parent, so
        // the entering view rises from one own height below into its place.
        this.inAnimation = new TranslateAnimation(2, 0.0F, 2, 0.0F, 1, 1.0F, 2, 0.0F);
        this.inAnimation.setInterpolator(new LinearInterpolator());
        this.inAnimation.setDuration(500L);
        // The leaving view moves up from its place by one parent height, with no sideways move.
        this.outAnimation = new TranslateAnimation(2, 0.0F, 2, 0.0F, 1, 0.0F, 2, -1.0F);
        this.outAnimation.setInterpolator(new LinearInterpolator());
        this.outAnimation.setDuration(500L);
    }

    public void bindAnimations(AdvertsView adsView) {
        adsView.setInAnimation(this.inAnimation);
        adsView.setOutAnimation(this.outAnimation);
    }
}
