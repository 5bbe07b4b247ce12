/*
 * Caches the login nodes in a process-wide singleton. requestLoginNodes sends a
 * UserLoginCenterRequest only while the cache is empty and otherwise replies at once. success
 * stores the nodes and failure clears them, and both notify the callback registered last. A
 * separate helper checks whether an active network is available.
 */
package app.launcher.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import cn.drarito.framework.vedio.api.v3.bean.LoginNode;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.UserLoginCenterRequest;

import java.util.ArrayList;
import java.util.List;

public class LoginNodeManager implements IRequest.RequestCallback {
    public interface LoginNodeCallback {
        void onLoginNodesLoaded(List<LoginNode> nodes);

        void failure(Throwable t);
    }

    public static LoginNodeManager instance;
    public List<LoginNode> loginNodes = new ArrayList<LoginNode>();
    public LoginNodeCallback callback;

    public static LoginNodeManager getInstance() {
        if (instance == null) {
            synchronized (LoginNodeManager.class) {
                if (instance == null) {
                    instance = new LoginNodeManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false for a null context or when no active network is reported; otherwise it returns
     * that network's isAvailable flag.
     */
    private boolean isNetworkAvailable(Context context) {
        if (null != context) {
            ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectMgr.getActiveNetworkInfo();
            if (null != info) {
                return info.isAvailable();
            }
        }
        return false;
    }

    public void clear() {
        loginNodes.clear();
    }

    public List<LoginNode> getLoginNodes() {
        return this.loginNodes;
    }

    /**
     * performance reaches only the UserLoginCenterRequest constructor and is ignored on a cache
     * hit, so a later call with a different value still gets the nodes cached by the first one.
     */
    public void requestLoginNodes(LoginNodeCallback callback, String performance) {
        // Overwrites any earlier callback; a caller still waiting on a request will not be
        // notified.
        this.callback = callback;
        if (loginNodes.isEmpty()) {
            Log.d("itvapp.multi", "requestNodes");
            UserLoginCenterRequest request = new UserLoginCenterRequest(performance);
            request.request(this);
        } else if (callback != null) {
            this.callback.onLoginNodesLoaded(loginNodes);
        }
    }

    @Override
    public void failure(IRequest request, Throwable t) {
        // Emptying the cache makes the next requestLoginNodes retry.
        loginNodes.clear();
        Log.d("itvapp.multi", "requestNodes failed");
        if (callback != null) {
            callback.failure(t);
        }
    }

    @Override
    public void success(IRequest request) {
        UserLoginCenterRequest r = (UserLoginCenterRequest) request;
        // The cache becomes whatever list the request returns, replacing the old one.
        loginNodes = r.getAllLoginNodes();
        if (callback != null) {
            callback.onLoginNodesLoaded(loginNodes);
        }
        Log.d("itvapp.multi", "loadNodes success");
    }
}
