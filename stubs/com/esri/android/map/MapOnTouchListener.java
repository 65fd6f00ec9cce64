// Stand-in for the mapping SDK (not served on any registry): the map's touch handling, split into gestures that
// subclasses override. By default a single tap goes to the map's OnSingleTapListener and a drag pans the map.
package com.esri.android.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Point;

/**
 * Passes each event to a GestureDetector for taps, long presses and flings, and tracks drags
 * itself, panning the map by the finger's movement converted to map units. Unlike the SDK's
 * listener, this stub never zooms: neither a pinch nor a double tap changes the scale.
 */
public class MapOnTouchListener implements View.OnTouchListener
{
    private final MapView _map;
    private final GestureDetector _gestures;
    private final int _touchSlop;
    private MotionEvent _down;
    private boolean _dragging;
    private float _lastX;
    private float _lastY;

    public MapOnTouchListener(Context context, MapView view)
    {
        _map = view;
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        _gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                return onSingleTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                MapOnTouchListener.this.onLongPress(e);
            }

            @Override
            public boolean onFling(MotionEvent from, MotionEvent to, float velocityX, float velocityY)
            {
                return MapOnTouchListener.this.onFling(from, to, velocityX, velocityY);
            }
        }, new Handler(Looper.getMainLooper()));
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        _gestures.onTouchEvent(event);
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                _down = MotionEvent.obtain(event);
                _dragging = false;
                _lastX = event.getX();
                _lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (_down == null)
                    break;
                if (!_dragging && event.getPointerCount() == 1
                        && Math.hypot(event.getX() - _down.getX(), event.getY() - _down.getY()) > _touchSlop)
                    _dragging = true;
                if (_dragging)
                {
                    onDragPointerMove(_down, event);
                    _lastX = event.getX();
                    _lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() == 2)
                    onPinchPointersUp(event);
                break;
            case MotionEvent.ACTION_UP:
                if (_dragging && _down != null)
                    onDragPointerUp(_down, event);
                _dragging = false;
                break;
            default:
                break;
        }
        return true;
    }

    /** Hands the tap to the map's OnSingleTapListener, if any. */
    public boolean onSingleTap(MotionEvent point)
    {
        OnSingleTapListener listener = _map.getOnSingleTapListener();
        if (listener == null)
            return false;
        listener.onSingleTap(point.getX(), point.getY());
        return true;
    }

    public void onLongPress(MotionEvent point)
    {
    }

    public boolean onFling(MotionEvent from, MotionEvent to, float velocityX, float velocityY)
    {
        return false;
    }

    /** Pans the map with the finger. */
    public boolean onDragPointerMove(MotionEvent from, MotionEvent to)
    {
        Point last = _map.toMapPoint(_lastX, _lastY);
        Point now = _map.toMapPoint(to.getX(), to.getY());
        _map.pan(last.getX() - now.getX(), last.getY() - now.getY());
        return true;
    }

    public boolean onDragPointerUp(MotionEvent from, MotionEvent to)
    {
        return true;
    }

    public boolean onPinchPointersUp(MotionEvent event)
    {
        return false;
    }
}
