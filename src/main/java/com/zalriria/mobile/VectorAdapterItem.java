/*
 * Base for rows shown by VectorAdapter: subclasses supply the view and view type. By default a row
 * is enabled, is not a header and ignores clicks. VectorAdapter writes miHeaderPosition.
 */
package com.zalriria.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

abstract class VectorAdapterItem
  {
    public int miHeaderPosition;
    
    public abstract View getView (LayoutInflater inflater, View view, ViewGroup parent);
    public abstract int getViewType ();

    public boolean isEnabled ()
      {
        return (true);
      }

    public boolean isHeader ()
      {
        return (false);
      }
    
    public void onClick (Context context)
      {
        // do nothing
      }

  }
