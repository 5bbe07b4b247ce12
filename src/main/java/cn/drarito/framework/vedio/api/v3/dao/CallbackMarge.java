/*
 * Merges concurrent loads that share a key into one request whose progress is broadcast to every
 * caller. marge registers a caller's ICallback under the key, and only the first caller gets back
 * a MargeCallback, which it must hand to the real loader. Each lifecycle call on that
 * MargeCallback is recorded in the key's MCallback and forwarded to all registered callbacks.
 * Callers that join later are replayed the recorded steps. end removes the key, so the next marge
 * for it starts a new request.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import app.adverts.net.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CallbackMarge {

	public static final int STEPS_START = 0;
	public static final int STEPS_LOADING = 1;
	public static final int STEPS_SUCCESS = 2;
	public static final int STEPS_FAILURE = 3;
	public static final int STEPS_END = 4;

	public static class MCallback {
		/**
		 * Steps are kept in the order they were reported, so they can be replayed to late joiners.
		 */
		public List<Integer> steps = Collections.synchronizedList(new ArrayList<Integer>());
		public Set<ICallback> set = Collections.synchronizedSet(new HashSet<ICallback>());
		public Object relust = null;
		public Throwable exception = null;

		private MCallback() {}
	}
	
	public class MargeCallback implements ICallback {
		public String key = null;
		
		private MargeCallback(String key) {
			this.key = key;
		}

		@Override
		public void start() {
			MCallback m = requests.get(key);
			if (m != null) {
				m.steps.add(STEPS_START);
				// Iterating over a copy lets listeners be added while the broadcast runs; an
				// exception from one listener is printed and the others still run.
				for (ICallback callback : new HashSet<ICallback>(m.set)) {
					try {
						callback.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
		}

		@Override
		public void loading() {
			MCallback m = requests.get(key);
			if (m != null) {
				m.steps.add(STEPS_LOADING);
				for (ICallback callback : new HashSet<ICallback>(m.set)) {
					try {
						callback.loading();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void success(Object result) {
			MCallback m = requests.get(key);
			if (m != null) {
				m.steps.add(STEPS_SUCCESS);
				m.relust = result;
				for (ICallback callback : new HashSet<ICallback>(m.set)) {
					try {
						callback.success(m.relust);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void failure(Throwable e) {
			MCallback m = requests.get(key);
			if (m != null) {
				m.steps.add(STEPS_FAILURE);
				m.exception = e;
				for (ICallback callback : new HashSet<ICallback>(m.set)) {
					try {
						callback.failure(m.exception);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		}

		@Override
		public void end() {
			MCallback m = requests.get(key);
			if (m != null) {
				m.steps.add(STEPS_END);
				for (ICallback callback : new HashSet<ICallback>(m.set)) {
					try {
						callback.end();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				// Removing the entry after end means a later marge with the same key gets a fresh
				// MargeCallback and triggers a new request.
				requests.remove(key);
			}
		}
	}
	
	public Map<String, MCallback> requests = Collections.synchronizedMap(new HashMap<String, MCallback>());

	public synchronized ICallback marge(String key, ICallback source) {
		
		// A blank key or null source skips merging and returns source itself, so the caller loads
		// on its own.
		if (StringUtils.isBlank(key) || source == null) {
			return source;
		}
		
		// only the first caller for a key gets a callback to drive the request; later callers get null
		ICallback callback = null;
		MCallback m = requests.get(key);
		if (m == null) {
			m = new MCallback();
			requests.put(key, m);
			callback = new MargeCallback(key);
		}
		m.set.add(source);

		// replay the steps already reached to the newly added callback
		for (int step : new ArrayList<Integer>(m.steps)) {
			// These listener calls are not guarded by try, so an exception thrown by source
			// propagates out of marge.
			switch (step) {
				case STEPS_START:
					source.start();
				break;
				case STEPS_LOADING:
					source.loading();
				break;
				case STEPS_SUCCESS:
					source.success(m.relust);
				break;
				case STEPS_FAILURE:
					source.failure(m.exception);
				break;
				case STEPS_END:
					source.end();
				break;
			}
		}
		return callback;
	}
	
}
