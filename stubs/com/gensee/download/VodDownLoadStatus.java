// Stand-in for the Gensee SDK (stubs/, see README): a download's states.
package com.gensee.download;

public enum VodDownLoadStatus {
    BEGIN, START, WAIT, DENY, STOP, FINISH, FAILED;

    public int getStatus() {
        return ordinal();
    }
}
