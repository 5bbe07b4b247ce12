package cn.drarito.mobile.tv;

import android.content.Context;

import app.task.PooledTask;
import app.launcher.data.DeviceInfo;

import d.g.a.a.b.e.f_2;
import d.g.a.b.c_2;
import d.g.a.b.d_2;
import d.g.a.b.e_2;
import d.g.a.b.j.g_2;

public class Application extends android.app.Application {
	public static Application instance;
	public static boolean debugEnabled = false; 
	public static synchronized Application getInstance() {
		return instance;
	}
	private void initImageLoader(Context context) {
		e_2 config = new e_2.a_2(context)
				.v()
				.E(new d.g.a.a.a.d.c_2())
				.P(g_2.LIFO)
				.S()
				.K(240, 320)
				.Q(3)
				.R(4)
				.P(g_2.FIFO)
				.v()
				.J(new f_2(1024 * 1024))
				.L(2 * 1024 * 1024)
				.M(13)
				.u(c_2.t())
				.t();
		d_2.v().A(config);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		initImageLoader(getApplicationContext());
		PooledTask.setThreadPoolSize(8);
		DeviceInfo.init(this);
	}
}
