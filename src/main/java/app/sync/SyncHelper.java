package app.sync;

/**
 * 同步辅助方法类
 */
public class SyncHelper{
	
	/**
	 * 触碰一下（空操作）
	 */
	public static synchronized void touch(){
	}
	
	
}
