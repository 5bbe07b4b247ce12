package app.push;

import com.itv.android.cpush.core.CrystalException;
import com.itv.android.cpush.core.CrystalPushMessage;
import com.itv.android.cpush.core.ICrystalPushDeliveryToken;

/**
 * Wrapper around an ICrystalPushDeliveryToken.
 */
public class DeliveryToken {
    /**
     * Only getTopics, isComplete and getError delegate to the token; the other getters return
     * fixed values.
     */
    public ICrystalPushDeliveryToken token = null;

    public DeliveryToken(ICrystalPushDeliveryToken token) {
        super();
        this.token = token;
    }

    /**
     * Copies only the message of the token's exception, not its type or stack.
     */
    public Exception getError() {
        return new Exception(token.getException().getMessage());
    }

    public int getMessageId() {
        return 0;
    }

    public Object getUserContext() {
        return null;
    }

    public String[] getTopics() {
        return token.getTopics();
    }


    public boolean isComplete() {
        return token.isComplete();
    }

    public CrystalPushMessage getMessage2() throws CrystalException {
        return null;
    }
}
