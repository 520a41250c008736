/*
 * Fills the activity's RecyclerView and status fields from the inflated view by id, failing at
 * bind time if either view is missing or of another type. unbind nulls them and clears target, so
 * a second unbind throws IllegalStateException.
 */
package com.pelsara.jyeducation803.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsara.jyeducation803.R;

public class DownloadMFileActivity_ViewBinding implements Unbinder {
  private DownloadMFileActivity target;

  public DownloadMFileActivity_ViewBinding(DownloadMFileActivity target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.ei, "field 'mRecyclerView'", RecyclerView.class);
    target.status = Utils.findRequiredViewAsType(source, R.id.fn, "field 'status'", TextView.class);
  }

  @Override
  public void unbind() {
    DownloadMFileActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.status = null;
  }
}
