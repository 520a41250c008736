/*
 * Binds the views of one DownloadAdapter.ViewHolder to its fields and wires its clicks through
 * ButterKnife's helper classes. The constructor looks up each required view by id; ButterKnife
 * throws if one is absent. It then sets debounced listeners that call start, remove and restart on
 * the holder. unbind clears those fields and listeners and may run only once.
 */
package com.pelsara.jyeducation803.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.view.NumberProgressBar;

public class DownloadAdapter$ViewHolder_ViewBinding implements Unbinder {
  private DownloadAdapter.ViewHolder target;

  private View downloadView;
  private View removeView;
  private View restartView;

  public DownloadAdapter$ViewHolder_ViewBinding(final DownloadAdapter.ViewHolder target, View source) {
    this.target = target;

    target.name = Utils.findRequiredViewAsType(source, R.id.dx, "field 'name'", TextView.class);
    target.priority = Utils.findRequiredViewAsType(source, R.id.ed, "field 'priority'", TextView.class);
    target.downloadSize = Utils.findRequiredViewAsType(source, R.id.bh, "field 'downloadSize'", TextView.class);
    target.netSpeed = Utils.findRequiredViewAsType(source, R.id.dy, "field 'netSpeed'", TextView.class);
    target.pbProgress = Utils.findRequiredViewAsType(source, R.id.ea, "field 'pbProgress'", NumberProgressBar.class);

    // One view fills the download field and also carries the start click, so it is looked up once
    // and then cast.
    View view = Utils.findRequiredView(source, R.id.fl, "field 'download' and method 'start'");
    target.download = Utils.castView(view, R.id.fl, "field 'download'", Button.class);
    downloadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.start();
      }
    });
    // The remove and restart views have no field on the holder. The references kept here are what
    // let unbind clear their listeners.
    view = Utils.findRequiredView(source, R.id.ej, "method 'remove'");
    removeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.remove();
      }
    });
    view = Utils.findRequiredView(source, R.id.el, "method 'restart'");
    restartView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.restart();
      }
    });
  }

  @Override
  public void unbind() {
    DownloadAdapter.ViewHolder target = this.target;
    // target is nulled on the first call, so any second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
    target.priority = null;
    target.downloadSize = null;
    target.netSpeed = null;
    target.pbProgress = null;
    target.download = null;

    downloadView.setOnClickListener(null);
    downloadView = null;
    removeView.setOnClickListener(null);
    removeView = null;
    restartView.setOnClickListener(null);
    restartView = null;
  }
}
