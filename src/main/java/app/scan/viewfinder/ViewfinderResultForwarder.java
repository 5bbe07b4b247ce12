/*
 * Adapts ZXing's ResultPointCallback so that each possible result point reported during decoding
 * is passed straight on to the ViewfinderView given at construction.
 */
package app.scan.viewfinder;

import cn.drarito.mobile.tv.zxing.view.ViewfinderView;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/**
 * Forwards result points to the scan viewfinder view.
 *
 * @see ViewfinderView
 */
public final class ViewfinderResultForwarder implements ResultPointCallback {

  public final ViewfinderView v;

  public ViewfinderResultForwarder(ViewfinderView view) {
    this.v = view;
  }

  @Override
  public void foundPossibleResultPoint(ResultPoint result) {
    v.addPossibleResultPoint(result);
  }

}
