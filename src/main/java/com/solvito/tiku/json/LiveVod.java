/*
 * Plain holder for one stored row's status and path; both start empty, not null.
 */
package com.solvito.tiku.json;

/**
 * 回放录制件的下载状态
 */
public class LiveVod {
    public String status = "";
    public String localPath = "";
}
