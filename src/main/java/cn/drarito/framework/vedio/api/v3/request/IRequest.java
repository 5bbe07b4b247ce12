package cn.drarito.framework.vedio.api.v3.request;

import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;

import java.util.Map;

public interface IRequest{

    interface RequestCallback {
        /**
         * Shared no-op callback for callers that need no result.
         */
        AbsCallback EMPTY = new AbsCallback() {

        };

        /**
         * 请求成功回调
         *
         * @param request
         */
        void success(IRequest request);

        /**
         * 请求失败回调
         *
         * @param request
         * @param t
         */
        void failure(IRequest request, Throwable t);

        /**
         * 携带一个参数的回调
         * @param <E>
         */
        abstract class AbsParmCallback<E> extends AbsCallback {
            /**
             * Holds a value given at construction so the success or failure handling can reach it.
             */
            public E parm = null;

            public AbsParmCallback(E parm) {
                this.parm = parm;
            }

            public E getParm() {
                return parm;
            }
        }

    }

    /**
     * Empty defaults let subclasses override only the callback they need.
     */
    abstract class AbsCallback implements RequestCallback {
        @Override
        public void success(IRequest request) {

        }

        @Override
        public void failure(IRequest request, Throwable t) {

        }

        /**
         * Returns 2 unless a subclass overrides it.
         */
        public int getErrorHeader() {
            return 2;
        }
    }

    /**
     * request the data
     * <p>
     * from a http service (this.http())
     *
     * @param callback
     */
    void request(RequestCallback callback);

    /**
     * http service
     */
    OkHttpClient http();

    /**
     * HTTP Success Respond
     *
     * @param response
     */
    void onSuccess(ResponseBody response);

    /**
     * HTTP Failure Respond
     *
     * @param t
     */
    void onFailure(Throwable t);

    /**
     * set the main url value
     */
    String setDomain();

    /**
     * set the non main url vaule
     */
    String setPath();

    /**
     * set the request param
     */
    Map<String, String> setParm();
}
