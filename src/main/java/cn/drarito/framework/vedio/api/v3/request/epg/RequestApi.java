/*
 * A Retrofit service interface whose methods take a full URL through @Url, so each call can reach
 * any host, and return the raw ResponseBody as an RxJava Observable. The form-encoded variants
 * send a field map, while the others send a prebuilt RequestBody. Two overloads add per-call
 * headers.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

import java.util.Map;

public interface RequestApi {
	// get请求，要求传入完整的url
	@GET
	public Observable<ResponseBody> getGetData(@Url String url);

	//post 请求，要求传入完整的url
	@FormUrlEncoded
	@POST
	public Observable<ResponseBody> getPostData(@Url String url,
							    @FieldMap Map<String, String> body);

	// 通用POST请求，添加动态header
	@FormUrlEncoded
	@POST
	public Observable<ResponseBody> getPostData(@HeaderMap Map<String, String> header,@Url String url,
								@FieldMap Map<String,String> body);

	//post 请求，要求传入完整的url,和请求体
	@POST
	public Observable<ResponseBody> getPostData(@Url String url, @Body RequestBody body);

	// 通用POST请求，添加动态header
	@POST
	public Observable<ResponseBody> getPostData(@HeaderMap Map<String, String> header,@Url String url,  @Body RequestBody body);
}
