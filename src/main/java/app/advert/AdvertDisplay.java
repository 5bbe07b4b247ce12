package app.advert;

import android.view.ViewGroup;

import app.ad.loader.AdInfo;

/**
 * AdvertsController uses AdImageView and AdTextView through this interface.
 */
public interface AdvertDisplay {
    //释放广告物料
    abstract void release();

    /**
     * 广告展现
     * @param container 广告展现上下文
     * @param ai    广告物料数据
     */
    void show(ViewGroup container, AdInfo ai);

    /**
     * 获取当前的广告物料
     * @return  广告物料
     */
    AdInfo getAdverts();
}
