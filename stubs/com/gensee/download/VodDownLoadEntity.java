// Stand-in for the Gensee SDK (stubs/, see README): one entry of the download list.
package com.gensee.download;

import java.io.Serializable;

public class VodDownLoadEntity implements Serializable {
    final String downLoadId;
    final String nickName;
    int nStatus;
    int nPercent;
    long nLength;

    VodDownLoadEntity(String downLoadId, String nickName) {
        this.downLoadId = downLoadId;
        this.nickName = nickName;
    }

    public String getDownLoadId() {
        return downLoadId;
    }

    /** The recording's subject: its name on the site. */
    public String getVodSubject() {
        return downLoadId;
    }

    /** Where the recording comes from. */
    public String getNickName() {
        return nickName;
    }

    public int getnStatus() {
        return nStatus;
    }

    public int getnPercent() {
        return nPercent;
    }

    public long getnLength() {
        return nLength;
    }
}
