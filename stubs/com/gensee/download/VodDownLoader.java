// Stand-in for the Gensee SDK (stubs/, see README): downloads the recording X from the resource X
// under the site address in the system property gensee.site, one at a time.
package com.gensee.download;

import android.content.Context;

import com.gensee.utils.GenseeLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import static com.gensee.download.VodDownLoadStatus.*;

public class VodDownLoader {
    public static final String SITE = "gensee.site";

    public interface OnDownloadListener {
        void onDLPrepare(String id);
        void onDLStart(String id);
        void onDLPosition(String id, int percent);
        void onDLFinish(String id, String path);
        void onDLStop(String id);
        void onDLError(String id, int error);
    }

    private final OnDownloadListener listener;
    private final File dir;
    private final File listFile;
    private final List<VodDownLoadEntity> entries = new ArrayList<>();
    private final LinkedList<VodDownLoadEntity> queue = new LinkedList<>();
    private VodDownLoadEntity current;
    private boolean autoDownloadNext;
    private boolean go;
    private boolean released;

    @SuppressWarnings("unchecked")
    private VodDownLoader(OnDownloadListener listener, File dir) {
        this.listener = listener;
        this.dir = dir;
        listFile = new File(dir, "downloads.list");
        if (listFile.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(listFile))) {
                entries.addAll((List<VodDownLoadEntity>) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                GenseeLog.i("VodDownLoader", "list not read: " + e);
            }
        }
        Thread worker = new Thread(this::work, "VodDownLoader");
        worker.setDaemon(true);
        worker.start();
    }

    /** dir null: a folder in the app's files. */
    public static VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
        return new VodDownLoader(listener, dir != null ? new File(dir) : new File(context.getFilesDir(), "vod"));
    }

    public synchronized void setAutoDownloadNext(boolean autoDownloadNext) {
        this.autoDownloadNext = autoDownloadNext;
    }

    public synchronized List<VodDownLoadEntity> getDownloadList() {
        return new ArrayList<>(entries);
    }

    /**
     * @return 0 taken, 1 already in the queue, 3 no download folder, 4 no such recording, 5 empty id, 6 no site address
     */
    public synchronized int download(String id) {
        if (id == null || id.isEmpty()) {
            return 5;
        }
        String site = System.getProperty(SITE, "");
        if (site.isEmpty()) {
            return 6;
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return 3;
        }
        VodDownLoadEntity e = find(id);
        if (e != null && (e == current || queue.contains(e) || e.nStatus == FINISH.getStatus())) {
            return 1;
        }
        if (e == null) {
            try {
                URL url = new URL(site.replaceAll("/?$", "/") + id);
                url.openStream().close();
                e = new VodDownLoadEntity(id, url.toString());
            } catch (IOException x) {
                return 4;
            }
            entries.add(e);
        }
        e.nStatus = WAIT.getStatus();
        queue.add(e);
        go = true;
        save();
        notifyAll();
        return 0;
    }

    public synchronized void stop(String id) {
        VodDownLoadEntity e = find(id);
        if (e == null || e.nStatus == FINISH.getStatus()) {
            return;
        }
        drop(e);
        e.nStatus = STOP.getStatus();
        save();
        listener.onDLStop(id);
    }

    public synchronized void delete(List<String> ids) {
        for (String id : ids) {
            VodDownLoadEntity e = find(id);
            if (e != null) {
                drop(e);
                entries.remove(e);
                new File(dir, id).delete();
            }
        }
        save();
    }

    /** Ends the worker; each entry keeps its status for the next downloader. */
    public synchronized void release() {
        released = true;
        current = null;
        save();
        notifyAll();
    }

    private VodDownLoadEntity find(String id) {
        for (VodDownLoadEntity e : entries) {
            if (e.downLoadId.equals(id)) {
                return e;
            }
        }
        return null;
    }

    private void drop(VodDownLoadEntity e) {
        queue.remove(e);
        if (e == current) {
            current = null;
        }
    }

    private void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(listFile))) {
            out.writeObject(new ArrayList<>(entries));
        } catch (IOException e) {
            GenseeLog.i("VodDownLoader", "list not saved: " + e);
        }
    }

    private void work() {
        while (true) {
            VodDownLoadEntity e;
            synchronized (this) {
                while (!released && (queue.isEmpty() || !go)) {
                    try {
                        wait();
                    } catch (InterruptedException x) {
                        return;
                    }
                }
                if (released) {
                    return;
                }
                e = current = queue.poll();
                e.nStatus = BEGIN.getStatus();
                listener.onDLPrepare(e.downLoadId);
            }
            fetch(e);
        }
    }

    /** Copies the recording; stops as soon as e is no longer the current download. */
    private void fetch(VodDownLoadEntity e) {
        File file = new File(dir, e.downLoadId);
        try {
            URLConnection connection = new URL(e.nickName).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                long length = connection.getContentLengthLong();
                synchronized (this) {
                    if (e != current) {
                        return;
                    }
                    e.nLength = length;
                    e.nPercent = 0;
                    e.nStatus = START.getStatus();
                    listener.onDLStart(e.downLoadId);
                }
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    synchronized (this) {
                        if (e != current) {
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        int percent = length > 0 ? (int) (done * 100 / length) : 0;
                        if (percent != e.nPercent) {
                            e.nPercent = percent;
                            listener.onDLPosition(e.downLoadId, percent);
                        }
                    }
                }
                if (length > 0 && done < length) {
                    throw new IOException("cut short at " + done + " of " + length);
                }
                synchronized (this) {
                    if (e != current) {
                        return;
                    }
                    e.nLength = done;
                    e.nPercent = 100;
                    e.nStatus = FINISH.getStatus();
                    end();
                    listener.onDLFinish(e.downLoadId, file.getPath());
                }
            }
        } catch (IOException x) {
            synchronized (this) {
                if (e == current) {
                    e.nStatus = FAILED.getStatus();
                    end();
                    listener.onDLError(e.downLoadId, 1); // 1: the recording could not be read
                }
            }
        }
    }

    /** The current download is over: the next waits for download() unless auto download next is on. */
    private void end() {
        current = null;
        go = autoDownloadNext;
        save();
    }
}
