// Stand-in for the JPush SDK's JPushMessage (cn.jpush.android, not served): the answer to one tag or alias call.
package cn.jpush.android.api;

import java.util.Set;

public class JPushMessage {
    private final int mSequence;
    private final int mErrorCode;
    private final String mAlias;
    private final Set<String> mTags;

    public JPushMessage(int sequence, int errorCode, String alias, Set<String> tags) {
        mSequence = sequence;
        mErrorCode = errorCode;
        mAlias = alias;
        mTags = tags;
    }

    public int getSequence() {
        return mSequence;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getAlias() {
        return mAlias;
    }

    public Set<String> getTags() {
        return mTags;
    }
}
