package fr.beldelin.wear.watch.frameworkmobile.activity.welcome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

/**
 * A pager that can refuse the swipe to the next page; the listener is told when it does. Swiping
 * back is always allowed.
 */
public class IntroViewPager extends ViewPager {

  public interface OnNextPageRequestedListener {

    void onRequestedNextPageBlocked();
  }

  /**
   * How far, in pixels, the finger must move left before a move counts as a forward swipe.
   */
  private final int mTouchSlop;
  private boolean mCanSwipe = true;
  private OnNextPageRequestedListener mListener;
  private float mDownX;
  private boolean mToldListener;

  public IntroViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  public void canSwipe(boolean canSwipe) {
    mCanSwipe = canSwipe;
  }

  public void setOnNextPageRequestedListener(OnNextPageRequestedListener listener) {
    mListener = listener;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Intercepting keeps refused moves from child views; onTouchEvent then swallows them so the
    // pager never scrolls.
    return isForwardSwipeRefused(event) || super.onInterceptTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return isForwardSwipeRefused(event) || super.onTouchEvent(event);
  }

  /**
   * True for the moves of a forward swipe while swiping is refused; the listener is told once a
   * swipe.
   */
  private boolean isForwardSwipeRefused(MotionEvent event) {
    // Each gesture starts fresh: a new start x, and the listener may be told again.
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      mDownX = event.getX();
      mToldListener = false;
      return false;
    }
    // Only a leftward move past the slop is refused. With a slop of 24, a down at 300 and a move
    // to 250 gives 50 > 24, so the move is refused. Rightward moves, ups and cancels always reach
    // the pager.
    if (mCanSwipe || event.getActionMasked() != MotionEvent.ACTION_MOVE || mDownX - event.getX() <= mTouchSlop) {
      return false;
    }
    if (!mToldListener && mListener != null) {
      mToldListener = true;
      mListener.onRequestedNextPageBlocked();
    }
    return true;
  }
}
