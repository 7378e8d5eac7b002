/*
 * Runs a started background service that drives the VOD downloader, mirrors each download's state
 * into the local database, and broadcasts the current download list to the UI. On creation it
 * resumes downloads left in an active or waiting state, then registers a receiver for add, delete,
 * begin, stop and list-refresh actions. Each downloader callback updates the matching LiveVod row
 * and then calls notifyData. notifyData copies the downloader's whole list into serializable
 * VodDownEntity objects and sends them in one broadcast. The downloader must exist before the
 * receiver is registered, and it is released in onDestroy.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener{
    /**
     * Log输出标识
     */
    private static final String TAG = "DownloadService";
    /**
     * The one downloader instance, created in onCreate; every receiver branch and notifyData call
     * into it, so it must be non-null while the receiver is registered.
     */
    private VodDownLoader mVodDownLoader;
    private LiveReceiver receiver;
    private IntentFilter filter;
    private DatabaseUtil baseUtil;//数据库对象
    private String currentVodId;
	private static final int DURTIME = 2000;
	/**
	 * Static counter sent as the "index" extra and post-incremented on every broadcast, so each
	 * list broadcast in the process carries a distinct, increasing number, even across service
	 * restarts.
	 */
	private static int index = 0;
    
	@Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound; clients reach it only
        // through broadcasts.
        return null;
    }
	
    @Override
    public void onCreate() {
        super.onCreate();
        baseUtil = new DatabaseUtil(this);//初始化数据
        // 初始化sdk环境
        ChatResource.initChatResource(this);
        // 获取VodDownLoader实例
        mVodDownLoader = VodDownLoader.instance(this, this, null);
        // Auto-advance is enabled before resuming, so that when one item finishes the downloader
        // moves on to the next queued one.
        mVodDownLoader.setAutoDownloadNext(true);//继续下载后面的
        List<VodDownLoadEntity> downloadlist = mVodDownLoader.getDownloadList();
        // Restarts every entry whose status is START, BEGIN, WAIT or DENY; entries in other
        // states, such as STOP, FAILED or FINISH, are left as they are.
        for(int i=0;i<downloadlist.size(); i++){
			if(downloadlist.get(i).getnStatus() == VodDownLoadStatus.START.getStatus()         //start
					|| downloadlist.get(i).getnStatus() == VodDownLoadStatus.BEGIN.getStatus() //begin
					|| downloadlist.get(i).getnStatus() == VodDownLoadStatus.WAIT.getStatus()  //wait
					|| downloadlist.get(i).getnStatus() == VodDownLoadStatus.DENY.getStatus()){ //deny
				mVodDownLoader.download(downloadlist.get(i).getDownLoadId());
			}
		}
        // The receiver is registered only after the downloader exists, because every action
        // handler calls into mVodDownLoader.
        receiver = new LiveReceiver();
        filter = new IntentFilter();
        filter.addAction("com.solvito.WNKzhengquan.tiku.live.vod.add");
        filter.addAction("com.solvito.WNKzhengquan.tiku.live.vod.delete");
        filter.addAction("com.solvito.WNKzhengquan.tiku.live.vod.begin");
        filter.addAction("com.solvito.WNKzhengquan.tiku.live.vod.stop");
        filter.addAction("com.solvito.WNKzhengquan.tiku.live.vod.notifylist.service");
        registerReceiver(receiver, filter);
    }
    
    @Override
	public void onDLFinish(String id, String path) {
    	//服务器返回回放下载完成
		LiveVod vodBean = baseUtil.queryByVodId(id);
		// The status column holds the SDK's numeric status code as a string; the finished file
		// path is stored next to it.
		vodBean.status = "" + VodDownLoadStatus.FINISH.getStatus();
		vodBean.localPath = path;
		baseUtil.UpdateVodId(vodBean, id);
		// Each callback passes its own tag to notifyData; only tag 5 adds the extra list logging.
		notifyData(5);
	Log.v("LiveLoad", "vodBean.status -- " + vodBean.status +", localPath= "+path);
    }

    @Override
	public void onDLPosition(String id, int position) {
    	//回放下载进度数据更新
    	notifyData(6);
    }

    @Override
	public void onDLPrepare(String id) {
    	GenseeLog.i(TAG, "onDLPrepare downLoadId = " + id);
    	currentVodId = id;
    	LiveVod vodBean = baseUtil.queryByVodId(id);
        vodBean.status = "100";
        baseUtil.UpdateVodId(vodBean, id);
        notifyData(7);
    }

    @Override
	public void onDLStart(String id) {
    	//回放下载开始
    	GenseeLog.i(TAG, "onDLStart downLoadId = " + id);
    	LiveVod vodBean = baseUtil.queryByVodId(id);
        vodBean.status = "" + VodDownLoadStatus.START.getStatus();
        baseUtil.UpdateVodId(vodBean, id);
        notifyData(8);
    }

    @Override
	public void onDLStop(String id) {
    	//回放下载停止
    	LiveVod vodBean = baseUtil.queryByVodId(id);
    	// A row whose status is the empty string is left untouched and no broadcast is sent; any
    	// other row is set to STOP.
    	if(!"".equals(vodBean.status)){
    		vodBean.status = "" + VodDownLoadStatus.STOP.getStatus();
            baseUtil.UpdateVodId(vodBean, id);
            notifyData(9);
    	}
    }

    @Override
	public void onDLError(String id, int error) {
    	//回放下载出错
    	LiveVod vodBean = baseUtil.queryByVodId(id);
        // The error code is not stored; every error is recorded the same way, as FAILED.
        vodBean.status = "" + VodDownLoadStatus.FAILED.getStatus();
        baseUtil.UpdateVodId(vodBean, id);
        notifyData(10);
    }
    
    @Override
    public void onDestroy() {
    	// The receiver is unregistered before the downloader is released and nulled, so no action
    	// handler can run against a released instance.
    	unregisterReceiver(receiver);
        mVodDownLoader.release();
        mVodDownLoader = null;
        super.onDestroy();
    }
    
    /**
     * "add" goes through download() for toast feedback and sends no list itself, leaving that to
     * the downloader callbacks; "begin" calls the downloader directly with no feedback; every
     * other branch broadcasts the list right away.
     */
    protected class LiveReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v("LiveLoad", "action: "+action);
            if("com.solvito.WNKzhengquan.tiku.live.vod.add".equals(action)){
            	//下载提交
                String vodId = intent.getStringExtra("vodId");
            	download(vodId);
            }else if("com.solvito.WNKzhengquan.tiku.live.vod.delete".equals(action)){
            	//下载删除
                ArrayList<String> vodlist = intent.getStringArrayListExtra("vodlist");
                // The "vodlist" extra carries every id to delete in a single call.
                mVodDownLoader.delete(vodlist);
                notifyData(1);
            }else if("com.solvito.WNKzhengquan.tiku.live.vod.begin".equals(action)){
            	//下载开始
                String vodId = intent.getStringExtra("vodId");
                mVodDownLoader.download(vodId);
                notifyData(2);
            }else if("com.solvito.WNKzhengquan.tiku.live.vod.stop".equals(action)){
            	//下载暂停
            	String vodId = intent.getStringExtra("vodId");
                mVodDownLoader.stop(vodId);
                notifyData(3);
            }else if("com.solvito.WNKzhengquan.tiku.live.vod.notifylist.service".equals(action)){
            	//返回数据
            	notifyData(4);
            }
        }
    }
    /**
     * 添加下载项，并按返回结果提示错误
     * 
     * @param vodId 录制件id
     */
    private void download(String vodId) {
        // The return code of download is mapped to a toast: codes 1 and 3 to 6 each get a message,
        // and any other code shows nothing. The block is synchronized on the service, so calls
        // made through this method are serialised.
        mVodDownLoader.setAutoDownloadNext(true);
        synchronized (this) {
            int ret = mVodDownLoader.download(vodId);
            switch (ret) {
            case 1:
                Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
                break;
            case 3:
                Toast.makeText(this, "SD卡异常", DURTIME).show();
                break;
            case 4:
                Toast.makeText(this, "目标不存在", DURTIME).show();
                break;
            case 5:
                Toast.makeText(this, "传入参数为空", DURTIME).show();
                break;
            case 6:
                Toast.makeText(this, "下载地址为空", DURTIME).show();
                break;
            default:
                break;
            }
        }
    }

	/**
	 * 通知列表更新
	 * @param tag 标识，用于打印执行的接口
	 */
	private void notifyData(final int tag) {
		// Copies the status, subject, percent, id and length of every downloader entry into a new
		// list. An empty downloader list still produces a broadcast, carrying an empty list.
		List<VodDownLoadEntity> downloadlist = mVodDownLoader.getDownloadList();
		List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
		
		if(tag == 5){
			Log.v("LiveLoad", "downloadList : " + downloadlist.size());
			for(int i=0; i<downloadlist.size();i++){
				Log.v("LiveLoadDownload", "downloadList : " + downloadlist.get(i).getNickName());
			}
		}
		for(int i=0;i<downloadlist.size(); i++){
			VodDownEntity entity = new VodDownEntity();
			entity.getnStatus = downloadlist.get(i).getnStatus();
			entity.getVodSubject = downloadlist.get(i).getVodSubject();
			entity.getnPercent = downloadlist.get(i).getnPercent();
			entity.getDownloadId = downloadlist.get(i).getDownLoadId();
			entity.getnLength = downloadlist.get(i).getnLength();
			downlist.add(entity);
		}
		Intent intent = new Intent("com.solvito.WNKzhengquan.tiku.live.vod.notifyWTKlist");
		// The ArrayList is cast to Serializable so the whole list travels as one extra, which
		// requires VodDownEntity to be serializable as well.
		intent.putExtra("vodentity", (Serializable)downlist);
		intent.putExtra("index", index++);
		sendBroadcast(intent);
	}
}
