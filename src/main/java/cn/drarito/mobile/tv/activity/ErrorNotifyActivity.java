/*
 * Checks whether configured server domains can be reached, timing the DNS lookup and a TCP
 * connect-and-write, and shows the results in a list and in a manual test panel. onCreate binds
 * the views, then startDetection builds one SourceInfo row per domain and starts one worker thread
 * per row, each running probe. probe fills its row in place and posts a message id to handler. On
 * the main thread, handler attaches the adapter, refreshes the list, or copies testResult into the
 * test views. The test button runs the same probe on the typed domain, and the testing flag blocks
 * a second run until the worker finishes.
 */
package cn.drarito.mobile.tv.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.drarito.mobile.tv.R;
import core.app.client.common.ClientSettings;
import app.ui.adapter.ErrorDetailsAdapter;
import app.model.SourceInfo;
import app.adverts.net.UrlUtils;
import app.config.AppConfig;
import app.launcher.data.AppPreferences;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.ConnectTimeoutException;

public class ErrorNotifyActivity extends PerMissionActivity implements View.OnClickListener{
	public ImageView backImage;
	public ErrorDetailsAdapter resultAdapter;
	/**
	 * Each probe thread writes into one of these rows, which the adapter reads on the main thread
	 * when a refresh message arrives.
	 */
	public SourceInfo primaryResult,customResult, backupResult, testResult;
	/**
	 * Handed to ErrorDetailsAdapter, so startDetection clears and refills this same instance.
	 */
	public List<SourceInfo> results = new ArrayList<SourceInfo>();
	public TextView testButton;
	public EditText domainInput;
	public TextView ipText,parseTimeText,connectTimeText;
	/**
	 * Handled by handler: loadMessage attaches the adapter, MSG_REFRESH_LIST redraws the rows, and
	 * MSG_SHOW_RESULT fills the manual test panel.
	 */
	public final int loadMessage = 0x01;
	public static final int MSG_REFRESH_LIST=0x02;
	public static final int MSG_SHOW_RESULT = 0x03;
	public ListView listView;
	public String timeUnit="ms";
	/**
	 * Set on the main thread when a manual test starts and cleared by its worker after probe
	 * returns; while it is true, the test button only hides the keyboard.
	 */
	public boolean testing = false;
	public static final String TAG="ErrorNotifyActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error_notify);
		
		listView=(ListView)findViewById(R.id.error_details_listview);
		backImage=(ImageView)findViewById(R.id.error_back_img);
		testButton=(TextView)findViewById(R.id.error_details_title_test);
		domainInput=(EditText)findViewById(R.id.error_details_domain_test_content);
		ipText=(TextView)findViewById(R.id.error_details_ip_test_content);
		parseTimeText=(TextView)findViewById(R.id.error_item_parsing_time_content_test);
		connectTimeText=(TextView)findViewById(R.id.error_item_connect_time_content_test);
       
		domainInput.clearFocus();
		testButton.setOnClickListener(this);
		backImage.setOnClickListener(this);
		startDetection();
	}
	
	
	private String extractDomain(String url) {
		if (url == null || url.trim().equals("")) {
			return null;
		}
			
		String pattern = "(?<=//|)(([\\w-])+\\.)+[\\w-]+";
		Pattern p = Pattern.compile(pattern);
		Matcher matcher = p.matcher(url);
		String domain = "";
		if (matcher.find()) {
			domain = matcher.group();
		}

		if (domain == "" || domain.length() == 0)
			domain = url;

		return domain;
	}
	
	
	/**
	 * Cutting at the first colon only matters when extractDomain returned the whole input, e.g.
	 * "localhost:8080" becomes "localhost".
	 */
	private String extractHost(String src) 
	{
		String host = extractDomain(src);
		if (host == null)
			return null;
		
		int index = host.indexOf(":");

		if (index >= 0) {
			host = host.substring(0, index);
		}

		return host;
	}
	
	
	/**
	 * Lines are joined by newlines: the request line with the full url, then Host from
	 * extractHost, no-cache headers, and Referer from extractDomain, all encoded as ISO-8859-1.
	 */
	private byte[] buildHttpRequest(String url) {
		StringBuffer requestMsg = new StringBuffer();
		requestMsg.append("Get").append(" ").append(url).append("\n").append(
				"Host:").append(" ").append(extractHost(url)).append("\n")
				.append("Accept:").append(" ").append("*/*").append("\n")
				.append("Pragma:").append(" ").append("no-cache").append("\n")
				.append("Cache-Control:").append(" ").append("no-cache")
				.append("\n").append("Referer:").append(" ").append(
						extractDomain(url)).append("\n").append("User-Agent:")
				.append(" ").append(
						"Mozilla/4.04[en](Win95;I;Nav) Android Net Speed");

		try {
			byte[] request = requestMsg.toString().getBytes("ISO-8859-1");
			return request;
		} catch (Exception e) {
			return null;
		}
	}
	
	
	/**
	 * Resolves through InetAddress.getByName. A failed lookup is logged and returned as null,
	 * which probe treats as unreachable.
	 */
	private String resolveIp(String url) {
		String domain = extractDomain(url);
			
		if (url == null || url.length() == 0 || url == "") {
			return null;
		}

		String ip = "";
		try {
			InetAddress inetAddress = InetAddress.getByName(domain);
			ip = inetAddress.getHostAddress();
		} catch (UnknownHostException e) {
			ip = "";
			e.printStackTrace();
		}

		if (ip == "" || ip.length() == 0)
			ip = null;
		return ip;
	}
	
	
	private int resolvePort(String url, int defaultPort) {
		if (defaultPort > 65535 || defaultPort < 0)
			defaultPort = 80;

		return parsePort(url, defaultPort);
	}
	
	
	/**
	 * Parses what follows the first colon of the UrlUtils.getHostWithPort result, so "host:8080"
	 * gives 8080. A null or empty remainder gives defaultPort, but text that Integer.parseInt
	 * rejects gives 80 whatever defaultPort is.
	 */
	private int parsePort(String src, int defaultPort) {
		String portStr = UrlUtils.getHostWithPort(src);
		if (portStr == null)
			return defaultPort;
		int index = portStr.indexOf(":");
		
		if (index >= 0)
			portStr = portStr.substring(index + 1);

		if (portStr == null || portStr.trim().length() == 0)
			return defaultPort;

		int port = -1;

		try {
			port = Integer.parseInt(portStr.trim());
		} catch (Exception e) {
			port = 80;
		}
		return port;
	}
	
	
	private void startDetection() {
		final String testDomain=ClientSettings.testDomain;
		final String primaryDomain=AppConfig.loginDomain;
		final String backupDomain=AppPreferences.getInstance(this).getString(AppPreferences.KEY_DOMAIN_BACKUP, null);
		if(results==null){
			results=new ArrayList<SourceInfo>();
		}
		results.clear();
		// With domain testing on, the test domain is listed first and prefilled in the input;
		// otherwise the input shows the login domain.
		if(ClientSettings.domainTestEnabled){//域名测试            
		   customResult=new SourceInfo();
		   customResult.setFirst(testDomain);
		   results.add(customResult);
		   domainInput.setText(extractDomain(testDomain));
		   domainInput.clearFocus();
		}else{     
			domainInput.setText(extractDomain(primaryDomain));
			domainInput.clearFocus();
		} 
		// Without a login domain nothing is probed and no adapter is attached, even if a test row
		// was added above.
		if(primaryDomain!=null){
			primaryResult=new SourceInfo();
			primaryResult.setFirst(extractDomain(primaryDomain));
			results.add(primaryResult);
			if(backupDomain!=null){
				backupResult=new SourceInfo();
				backupResult.setFirst(extractDomain(backupDomain));
				results.add(backupResult);
			}
			// This is sent before any worker starts, so the adapter is attached before any refresh
			// message is handled.
			handler.sendEmptyMessage(loadMessage);
			if(ClientSettings.domainTestEnabled){//域名测试
				if(testDomain!=null){
					new Thread(new Runnable(){
						@Override
						public void run() {
							probe(testDomain,handler,customResult,MSG_REFRESH_LIST,80);
						}
					}).start();
				}
			}
			new Thread(new Runnable(){
				@Override
				public void run() {
					probe(primaryDomain,handler,primaryResult,MSG_REFRESH_LIST,80);
				}
			}).start();
			if(backupDomain!=null){
					 new Thread(new Runnable(){
						 @Override
						 public void run() {
							probe(backupDomain,handler,backupResult,MSG_REFRESH_LIST,80);
						}
					 }).start();
					}  
		}
	}
	
	/**
	 * The no-argument constructor binds to the looper of the thread constructing the activity, so
	 * updates posted by probe's worker threads run there.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case loadMessage:
			if (results != null) {
			    if (resultAdapter == null) {
					resultAdapter = new ErrorDetailsAdapter(ErrorNotifyActivity.this,results);
				    }
				    listView.setAdapter(resultAdapter);
				  }
				break;
			case MSG_REFRESH_LIST:
				if (resultAdapter != null) {
					resultAdapter.notifyDataSetChanged();
				}
				break;
			case MSG_SHOW_RESULT:
				if (testResult != null) {
				    ipText.setText(testResult.getSecond());
				    parseTimeText.setText(testResult.getThird());
				    connectTimeText.setText(testResult.getFourth());
				}
				break;
			}
		}
	};
	

	@Override
	public void onClick(View v) {
		final int id=v.getId();
		InputMethodManager imm =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if(id==R.id.error_details_title_test){
			if(testing){
			 imm.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			 domainInput.clearFocus();
			}else{
				if(testResult==null){
					testResult=new SourceInfo();
				}
				// Loading placeholders go in before the worker starts overwriting the fields.
				testResult.setSecond(getResources().getString(R.string.error_details_loading));
				testResult.setThird(getResources().getString(R.string.error_details_loading));
				testResult.setFourth(getResources().getString(R.string.error_details_loading));
				handler.sendEmptyMessage(MSG_SHOW_RESULT);
				imm.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				domainInput.clearFocus();
				testing=true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						probe(domainInput.getText().toString(),handler,testResult,MSG_SHOW_RESULT,80);
						testing=false;
					}
				}).start();
			}
		}else if(id==R.id.error_back_img){
			onBackPressed();
		}
	}
	
	
	// 解析域名并测试连接耗时，结果写入 result
	public void probe(String url, Handler handler, SourceInfo result, int report, int defaultPort) {
		if(url==null){
			return;
		}
		// Timing starts before domain extraction, so the resolve time also covers extraction. For
		// example, 234 ms shows as "234ms", and 1234 ms shows as "1,234ms" because of the grouping
		// pattern.
		long startTime=System.currentTimeMillis();
		String domain = extractDomain(url);
		result.setFirst(domain);
		String ip = resolveIp(domain);
		result.setSecond(ip);
		// When resolution fails, all timing fields are cleared and one report is still posted, so
		// the row drops any earlier values.
		if (ip == null) {
			Log.d("itvapp","ErrorNotifyActivity_ip == null");
			result.setThird(null);
			result.setFifth(null);
			result.setFourth(null);
			handler.sendEmptyMessage(report);
			return;
		}
		Log.d("itvapp","ErrorNotifyActivity_ip = "+ip);
		long hostResolveStart = System.currentTimeMillis();
		result.setThird(new DecimalFormat(",###").format((hostResolveStart - startTime)) + timeUnit);
		// This report shows the IP and resolve time before the connect, which may block for up to
		// 10 seconds.
		handler.sendEmptyMessage(report);
		long connectTime =-1;
		boolean res=false;
		int port = resolvePort(url, defaultPort);
		Socket socket=null;
		OutputStream writer=null;
        long writeTime = System.currentTimeMillis();
		try {
		    socket= new Socket();
			// Connect time covers connecting, writing and flushing: a start at 5000 and a flush
			// ending at 5080 shows "80ms".
			connectTime=System.currentTimeMillis();
			socket.connect(new InetSocketAddress(ip, port), 10*1000);
			socket.setSoTimeout(Integer.MAX_VALUE);
			writer = socket.getOutputStream();
			writer.write(buildHttpRequest(url));
			writer.flush();
			res=true;
			connectTime=System.currentTimeMillis()-connectTime;
			result.setFourth(new DecimalFormat(",###").format((connectTime))+timeUnit);
			handler.sendEmptyMessage(report);
		}catch (UnknownHostException uhe) {
			uhe.printStackTrace();
			result.setSecond(null);
			result.setThird(null);
			result.setFourth(null);
			result.setFifth(null);
		}catch (SocketTimeoutException ste) {
			if (res == false) {
				long writeRequestFinishTime = System.currentTimeMillis();
				result.setFourth(new DecimalFormat(",###").format((writeRequestFinishTime - writeTime))+timeUnit);
				result.setFifth(null);
			}
			handler.sendEmptyMessage(report);
		}catch (ConnectTimeoutException cte) {
			if (res == false) {
				connectTime=System.currentTimeMillis()-writeTime;
				result.setFourth(new DecimalFormat(",###").format((connectTime)) + timeUnit);
				result.setFifth(null);
			}
			Log.e(TAG,cte.getMessage()+"---Domain="+domain+"---ip="+ip+"----ConnectTime="+connectTime+"---ResonpseTime=");
			handler.sendEmptyMessage(report);
			cte.printStackTrace();
		}catch (IOException ioe) {
			if (res == false) {
				connectTime=System.currentTimeMillis()-writeTime;
				result.setFourth(new DecimalFormat(",###").format((connectTime))+timeUnit);
				result.setFifth(null);
			}
			handler.sendEmptyMessage(report);
			ioe.printStackTrace();
		}finally {
			try {
				if(socket!=null){
				socket.close();
				}
				if(writer!=null){
				writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
}
