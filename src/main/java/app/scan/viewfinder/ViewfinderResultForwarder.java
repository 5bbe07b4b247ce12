package app.scan.viewfinder;

import cn.drarito.mobile.tv.zxing.view.ViewfinderView;

import d.d.c.p;
import d.d.c.q;

/**
 * Forwards result points to the scan viewfinder view.
 *
 * @see ViewfinderView
 */
public final class ViewfinderResultForwarder implements q {

  public final ViewfinderView v;

  public ViewfinderResultForwarder(ViewfinderView view) {
    this.v = view;
  }

  /**
   * Each point is passed to the view unchanged; this class keeps no state of its own.
   */
  @Override
  public void a(p result) {
    v.addPossibleResultPoint(result);
  }

}
