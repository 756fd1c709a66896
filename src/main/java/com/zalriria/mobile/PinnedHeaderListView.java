package com.zalriria.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that draws a section header pinned at its top for the first visible row. The adapter
 * says for each row whether the header is gone, visible or pushed up by the next section's header,
 * and binds the header to the row's section.
 */
public class PinnedHeaderListView
    extends ListView
  {
    public interface Adapter
      {
        public enum State
          {
            PINNED_HEADER_GONE, PINNED_HEADER_VISIBLE, PINNED_HEADER_PUSHED_UP
          }

        State getPinnedHeaderState (int position);

        void configurePinnedHeader (View header, int position, int alpha);
      }

    private Adapter mAdapter;
    private View mviewHeader;

    public PinnedHeaderListView (Context oContext, AttributeSet oAttributes)
      {
        super (oContext, oAttributes);
      }

    public PinnedHeaderListView (Context oContext, AttributeSet oAttributes, int iStyle)
      {
        super (oContext, oAttributes, iStyle);
      }

    public void setPinnedHeaderView (View view)
      {
        mviewHeader = view;
        requestLayout ();
      }

    @Override
    public void setAdapter (ListAdapter adapter)
      {
        super.setAdapter (adapter);
        mAdapter = (adapter instanceof Adapter) ? (Adapter) adapter : null;
      }

    @Override
    protected void dispatchDraw (Canvas canvas)
      {
        super.dispatchDraw (canvas);
        if (configurePinnedHeader ())
          drawChild (canvas, mviewHeader, getDrawingTime ());
      }

    /**
     * Lays the header out for the first visible row. Pushed up, it moves up by as much of it as the
     * first row's bottom no longer covers. Returns whether it is to be drawn.
     */
    boolean configurePinnedHeader ()
      {
        if ((mviewHeader == null) || (mAdapter == null) || (getChildCount () == 0))
          return (false);

        int iPosition = getFirstVisiblePosition ();
        int iTop = 0;
        int iAlpha = 255;

        switch (mAdapter.getPinnedHeaderState (iPosition))
          {
            case PINNED_HEADER_GONE:
              return (false);

            case PINNED_HEADER_PUSHED_UP:
              int iHeaderHeight = mviewHeader.getHeight ();
              int iBottom = getChildAt (0).getBottom ();
              if ((iHeaderHeight > 0) && (iBottom < iHeaderHeight))
                {
                  iTop = iBottom - iHeaderHeight;
                  iAlpha = 255 * iBottom / iHeaderHeight;
                }
              break;

            default:
              break;
          }

        mAdapter.configurePinnedHeader (mviewHeader, iPosition, iAlpha);
        mviewHeader.measure (MeasureSpec.makeMeasureSpec (getWidth (), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec (0, MeasureSpec.UNSPECIFIED));
        mviewHeader.layout (0, iTop, getWidth (), iTop + mviewHeader.getMeasuredHeight ());
        return (true);
      }

  }
