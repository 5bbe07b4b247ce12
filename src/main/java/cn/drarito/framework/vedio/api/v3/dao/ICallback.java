/*
 * Defines the progress protocol the loaders call in order: start, loading, success or failure,
 * then end. AbsCallback gives no-op defaults, EMPTY is the shared do-nothing instance, and
 * AbsParmCallback carries one extra value.
 */
package cn.drarito.framework.vedio.api.v3.dao;

public interface ICallback{
	
	void start();
	void loading();
	void success(Object result);
	void failure(Throwable e);
	void end();
	
	static final ICallback EMPTY = new AbsCallback() {};
	
	static abstract class AbsCallback implements ICallback{

		@Override
		public void start() {}

		@Override
		public void loading() {}

		@Override
		public void success(Object result) {}

		@Override
		public void failure(Throwable e) {}

		@Override
		public void end() {}
		
		public int getErrorHeader() {
			return 2;
		}
	}
	
	static abstract class AbsParmCallback<E> extends AbsCallback{
		public E parm = null;

		public AbsParmCallback(E parm) {
			super();
			this.parm = parm;
		}

		public E getParm() {
			return parm;
		}
		
	}
}
