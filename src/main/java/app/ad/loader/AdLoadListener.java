package app.ad.loader;

import java.util.List;

/***
 * 广告数据加载完成通知接口
 * 
 *
 */
public interface AdLoadListener {

    /**
     * 加载完成广告数据后触发该方法
     * 
     * @param ads
     *            广告数据集合
     */
    void onAdsLoaded(List<AdInfo> ads);
}
