/*
 * Shows, hides and toggles views with view animations loaded once from the app's anim resources,
 * and runs a rotating spinner animator. toggle and show pick an Animation by TransitionType.
 * animateIn makes the view visible before it starts, while animateOut leaves it visible and a
 * VisibilityListener sets GONE when the animation ends. Each Animation is a single instance per
 * helper, so starting it on a second view replaces the listener attached for the first. FADE,
 * ENTER_BOTTOM and ENTER_TOP reach the default branch of both switches and leave the view
 * untouched.
 */
package app.masjid.actions;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.talrevik.canadamosquesfinder.R;

public class AnimationHelper
{
    private final int longDuration, mediumDuration;
    private final Animation slideIn, slideOut;
    private final Animation fadeIn;
    private final Animation slideInLeft, slideInRight;
    private final Animation growFromMiddle, pushDownIn, pushDownOut;
    private ObjectAnimator animator;
    private final Context context;
    public  enum TransitionType {SLIDE, FADE, ENTER_BOTTOM, ENTER_TOP, SLIDE_IN_LEFT,
        SLIDE_IN_RIGHT, GROW_FROM_MIDDLE, PUSH_DOWN_IN, PUSH_DOWN_OUT}
    private Animation fadeOut;
    /**
     * Duration applied only to entering animations. It stays 0 when the constructor gets 0 or a
     * negative value, and animateIn still passes that 0 to setDuration.
     */
    private int duration = 0;
    /**
     * Reads the platform's short, medium and long animation times and loads the nine view
     * animations up front, once per helper. The Context must therefore have its resources
     * available at construction.
     */
    public AnimationHelper(Context context, int duration)
    {
        this.context = context;
        if (duration > 0)
        {
            this.duration = duration;
        }
        int shortDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        mediumDuration = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
        longDuration = context.getResources().getInteger(android.R.integer.config_longAnimTime);
        fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        growFromMiddle = AnimationUtils.loadAnimation(context, R.anim.grow_from_middle);
        slideIn = AnimationUtils.loadAnimation(context, R.anim.slide_in);
        slideOut = AnimationUtils.loadAnimation(context, R.anim.slide__out);
        slideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
        slideInRight = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
        pushDownIn = AnimationUtils.loadAnimation(context, R.anim.push_down_in);
        pushDownOut = AnimationUtils.loadAnimation(context, R.anim.push_down_out);
        fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
    }

    /**
     * Applies a fixed visibility when the animation ends; start and repeat need no action. The end
     * state goes to the view given at creation, even if the Animation is later started on another
     * view.
     */
    public class VisibilityListener implements Animation.AnimationListener
    {
        private final View view;
        private final int visibilityOnEnd;
        public VisibilityListener(View view, int visibilityOnEnd)
        {
            this.view = view;
            this.visibilityOnEnd = visibilityOnEnd;
        }

        @Override
        public void onAnimationStart(Animation animation)
        {

        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            view.setVisibility(visibilityOnEnd);
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {

        }
    }

    /**
     * The view stays on screen while the animation plays and becomes GONE at its end. Unlike
     * animateIn, the animation keeps its own resource duration here.
     */
    private void animateOut(View view, Animation animation)
    {
        animation.setAnimationListener(new VisibilityListener(view, View.GONE));
        view.startAnimation(animation);
    }

    private void animateIn(View view, Animation animation)
    {
        // Made VISIBLE before starting so the view is drawn while the animation runs; the listener
        // sets VISIBLE again at the end.
        view.setVisibility(View.VISIBLE);
        animation.setAnimationListener(new VisibilityListener(view, View.VISIBLE));
        animation.setDuration(duration);
        view.startAnimation(animation);
    }

    public void startSpinner(View view)
    {
        // A new animator is inflated on every call and replaces the field, so only the latest
        // spinner stays referenced. The cast assumes the spinner resource's root element is an
        // ObjectAnimator.
        animator = (ObjectAnimator)AnimatorInflater.loadAnimator(context, R.animator.spinner);
        animator.setTarget(view);
        // 1500 ms overrides whatever duration the resource declares.
        animator.setDuration(1500L);
        animator.start();
    }

    public Animation getFadeIn()
    {
        return fadeIn;
    }

    /**
     * Picks the direction from current visibility: VISIBLE animates out to GONE, and INVISIBLE or
     * GONE animates in. Paired cases exit with the mirror animation, e.g. SLIDE_IN_LEFT exits with
     * slideInRight and enters with slideInLeft.
     */
    public void toggle(View view, TransitionType transitionType)
    {
        switch (transitionType)
        {
            case GROW_FROM_MIDDLE:
                if (view.getVisibility() == View.VISIBLE)
                {
                    // This case grows out when hiding but fades in when showing.
                    animateOut(view, growFromMiddle);
                }
                else
                {
                    animateIn(view, fadeIn);
                }
                break;
            case PUSH_DOWN_OUT:
                if (view.getVisibility() == View.VISIBLE)
                {
                    animateOut(view, pushDownIn);
                }
                else
                {
                    animateIn(view, pushDownOut);
                }
                break;
            case PUSH_DOWN_IN:
                if (view.getVisibility() == View.VISIBLE)
                {
                    animateOut(view, pushDownOut);
                }
                else
                {
                    animateIn(view, pushDownIn);
                }
                break;
            case SLIDE_IN_LEFT:
                if (view.getVisibility() == View.VISIBLE)
                {
                    animateOut(view, slideInRight);
                }
                else
                {
                    animateIn(view, slideInLeft);
                }
                break;
            case SLIDE_IN_RIGHT:
                if (view.getVisibility() == View.VISIBLE)
                {
                    animateOut(view, slideInLeft);
                }
                else
                {
                    animateIn(view, slideInRight);
                }
                break;
            case SLIDE:
                if (view.getVisibility() == View.VISIBLE)
                {
                    animateOut(view, slideOut);
                }
                else
                {
                    animateIn(view, slideIn);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Always animates in, whatever the current visibility, using the same entry animation toggle
     * would pick; an already visible view replays it.
     */
    public void show(View view, TransitionType transitionType)
    {
        switch (transitionType)
        {
            case GROW_FROM_MIDDLE:
                animateIn(view, fadeIn);
                break;
            case PUSH_DOWN_OUT:
                animateIn(view, pushDownOut);
                break;
            case PUSH_DOWN_IN:
                animateIn(view, pushDownIn);
                break;
            case SLIDE_IN_LEFT:
                animateIn(view, slideInLeft);
                break;
            case SLIDE_IN_RIGHT:
                animateIn(view, slideInRight);
                break;
            case SLIDE:
                animateIn(view, slideIn);
                break;
            default:
                break;
        }
    }
}
