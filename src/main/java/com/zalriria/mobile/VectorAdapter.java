/*
 * Adapts a shared Vector of VectorAdapterItem rows to a PinnedHeaderListView and passes view, type
 * and enabled queries on to each item. initHeaders records in each item the index of the closest
 * header at or before it. It runs at construction and on every notifyDataSetChanged, so callers
 * that change the vector from getItems must call notifyDataSetChanged. The list then asks
 * getPinnedHeaderState whether the section header shows, is pushed up, or is gone, and
 * configurePinnedHeader refills the single shared header view for the current section.
 */
package com.zalriria.mobile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Vector;

class VectorAdapter 
  extends BaseAdapter
  implements PinnedHeaderListView.Adapter
    {
        /**
         * The same Vector the caller passed in, handed back by getItems so it can be edited in
         * place.
         */
        private Vector<VectorAdapterItem> mvItems;
        private LayoutInflater mInflater;
        private int miViewTypeCount;
        private PinnedHeaderListView mviewList;
        private View mviewPinnedHeader;

        public VectorAdapter (PinnedHeaderListView viewList, Vector<VectorAdapterItem> vItems, int iViewTypeCount, LayoutInflater inflater)
          {
            mviewList = viewList;
            mvItems = vItems;
            miViewTypeCount = iViewTypeCount;
            mInflater = inflater;
            initHeaders();
            // initHeaders must run first, because it creates the header view passed to the list
            // here.
            mviewList.setPinnedHeaderView (getPinnedHeaderView ());
          }

        @Override
        public int getCount ()
          {
            return (mvItems.size());
          }

        @Override
        public Object getItem (int iItem)
          {
            Object obj = null;
            
            try
              {
                obj = mvItems.get (iItem);
              }
            catch (Exception x)
              {
                Util.log ("Exception (VectorAdapter.getItem): " + x.getMessage ());
                // An index out of range is logged and yields the boxed Integer 0 instead of an
                // item.
                obj = 0;
              }

            return (obj);
          }

        @Override
        public long getItemId (int iItem)
          {
            // The item id is simply the position.
            return (iItem);
          }

        @Override
        public View getView (int iItem, View viewConverted, ViewGroup viewParent)
          {
            View view = null;
            
            try
              {
                // If the item lookup or its getView throws, null is returned to the list.
                view = mvItems.get (iItem).getView (mInflater, viewConverted, viewParent);
              }
            catch (Exception x)
              {
                Util.log ("Exception (VectorAdapter.getView): " + x.getMessage ());
              }

            return (view);
          }
        
        @Override
        public int getItemViewType (int iItem)
          {
            int iViewType = 0;
            
            try
              {
                // Falls back to type 0. Types returned by items must stay below miViewTypeCount.
                iViewType = mvItems.get (iItem).getViewType ();
              }
            catch (Exception x)
              {
                Util.log ("Exception (VectorAdapter.getItemViewType): " + x.getMessage ());
              }
            
            return (iViewType);
          }

        @Override
        public int getViewTypeCount ()
          {
            return (miViewTypeCount);
          }

        @Override
        public boolean isEnabled (int iItem)
          {
            boolean bEnabled = false;
            
            try
              {
                // A row that cannot be looked up counts as disabled.
                bEnabled = mvItems.get (iItem).isEnabled();
              }
            catch (Exception x)
              {
                Util.log ("Exception (VectorAdapter.isEnabled): " + x.getMessage ());
              }
            
            return (bEnabled);
          }

        @Override
        public void notifyDataSetChanged ()
          {
            try
              {
                // Headers are recomputed before the superclass notifies the list, so the redraw
                // sees current section positions.
                initHeaders ();
                mviewList.setPinnedHeaderView (getPinnedHeaderView ());
                super.notifyDataSetChanged();
              }
            catch (Exception x)
              {
                Util.log ("Exception (VectorAdapter.notifyDataSetChanged): " + x.getMessage ());
              }
          }
        
        public Vector<VectorAdapterItem> getItems ()
          {
            return (mvItems);
          }

        public View getPinnedHeaderView ()
          {
            return (mviewPinnedHeader);
          }

        private void initHeaders ()
          {
            // Example: items [H, a, b, H, c] get header positions 0, 0, 0, 3, 3. Items before the
            // first header get -1.
            int iHeaderPosition = -1;
            
            for (int i = 0; i < mvItems.size(); ++i)
              {
                VectorAdapterItem item = mvItems.get (i);
                if (item.isHeader())
                  {
                    iHeaderPosition = i;
                    
                    // The pinned view is built only once, from the first header ever found, and is
                    // reused after that.
                    if (mviewPinnedHeader == null)
                      mviewPinnedHeader = item.getView (mInflater, null, mviewList);
                  }
                
                item.miHeaderPosition = iHeaderPosition;
              }
          }
        
        @Override
        public PinnedHeaderListView.Adapter.State getPinnedHeaderState (int iItem)
          {
            PinnedHeaderListView.Adapter.State state;
            
            try
              {
                // A negative position or an empty list means no pinned header.
                if ((iItem >= 0) && (getCount() > 0))
                  {
                    VectorAdapterItem itemThis = mvItems.get (iItem);
                    
                    if (itemThis.miHeaderPosition < 0)
                      {
                        state = State.PINNED_HEADER_GONE;
                      }
                    else
                      {
                        int iItemNext = iItem + 1;
                        // With [H, a, b, H, c], item 1 is VISIBLE because item 2 shares header 0.
                        // Item 2 is PUSHED_UP because item 3 starts a new section, and item 4 is
                        // PUSHED_UP because it is last.
                        state = ((iItemNext < getCount()) && (mvItems.get (iItemNext).miHeaderPosition == itemThis.miHeaderPosition))
                            ? State.PINNED_HEADER_VISIBLE : State.PINNED_HEADER_PUSHED_UP;
                      }
                  }
                else
                  {
                    state = State.PINNED_HEADER_GONE;
                  }
              }
            catch (Exception x)
              {
                state = State.PINNED_HEADER_GONE;
                Util.log ("Exception (VectorAdapter.getPinnedHeaderState): " + x.getMessage ());
              }
            
            return (state);
          }

        @Override
        public void configurePinnedHeader (View viewHeader, int iItem, int iAlpha)
          {
            try
              {
                // Passes the shared header view as the view to reuse, so the section's header item
                // rebinds it.
                int iHeaderPosition = mvItems.get (iItem).miHeaderPosition;
                if (iHeaderPosition >= 0)
                  mvItems.get (iHeaderPosition).getView (mInflater, viewHeader, mviewList);
              }
            catch (Exception x)
              {
                Util.log ("Exception (VectorAdapter.configurePinnedHeader): " + x.getMessage ());
              }
          }
        
    }
