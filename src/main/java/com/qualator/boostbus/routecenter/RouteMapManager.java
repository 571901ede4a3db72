/*
 * Keeps a route map that is downloaded from a server, written encrypted to one file under the
 * app's "route" directory, and loaded back into the inherited route table. init has to run first,
 * because it resolves the directory path that every file access builds on. fetchServerMap asks the
 * callback to download the map for the current version. It writes the result to disk, records it
 * through BoostBusEnv, and then calls loadLocalMap. loadLocalMap reads and decrypts the file on
 * the environment executor, parses it into routes, and updates isLoaded and isLoadSuccess on the
 * main thread. mapLock keeps the file read and the file write from overlapping within the process.
 */
package com.qualator.boostbus.routecenter;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.qualator.boostbus.AesUtil;
import com.qualator.boostbus.AssetReader;
import com.qualator.boostbus.BoostBusEnv;
import com.qualator.boostbus.DebugLogger;
import com.qualator.boostbus.NetworkUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对于路由表的管理：初始化、存储、同步
 */
public class RouteMapManager extends RouteMap {
    /**
     * Set through setRouterCallback; fetchServerMap returns without doing anything while this is
     * null.
     */
    private RouteCallback routerCallback;
    /**
     * Shared by the read in loadLocalMap and the write in fetchServerMap. It only orders threads
     * of this process, while the FileLock taken during the write covers other processes.
     */
    private Lock mapLock = new ReentrantLock();
    /**
     * Assigned only in ensureRouteDir, so hasServerMap and the write path depend on init having
     * run.
     */
    private String routeDirPath;

    private static final String SERVER_MAP_FILE_NAME = "server_map.map";
    private static final String ROUTE_DIR_NAME = "route";
    private static long updateIntervalMillis = 8 * 60 * 60 * 1000; //8 hours

    void setRouterCallback(RouteCallback callback) {
        this.routerCallback = callback;
    }

    @Override
    public void persistMap(String mapStr) {
        BoostBusEnv.getInstance().persistMap(mapStr);
    }

    @Override
    public String getMapVersion() {
        return BoostBusEnv.getInstance().getMapVersion();
    }

    /**
     * 确保路由表存储目录存在
     */
    private void ensureRouteDir() throws IllegalStateException {
        File dir = new File(BoostBusEnv.getInstance().getContext().getFilesDir(), ROUTE_DIR_NAME);
        if (!dir.exists()) {
            boolean result = dir.mkdirs();
            if (!result) {
                throw new IllegalStateException("create route dir failed");
            } else {
                routeDirPath = dir.getAbsolutePath();
            }
        } else {
            routeDirPath = dir.getAbsolutePath();
        }
    }

    /**
     * Checks only that the file exists, not that its contents decrypt or parse.
     */
    private boolean hasServerMap() {
        return new File(routeDirPath + File.separator + SERVER_MAP_FILE_NAME).exists();
    }

    /**
     * 检查路由表目录是否存在，不存在的话就创建该目录。
     */
    @Override
    void init() throws IllegalStateException {
        ensureRouteDir();
    }

    @Override
    void loadLocalMap() {
        // With no server map on disk nothing is scheduled, so isLoaded and isLoadSuccess keep
        // their current values.
        if (hasServerMap()) { //仅在已有服务器下发的路由表时加载
            new AsyncTask<String, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {
                    boolean loadResult = false;
                    try {
                        String result;
                        // The lock covers only the file read. Decryption and parsing run after it
                        // is released.
                        mapLock.lock();
                        try {
                            String mapFile = params[0];
                            result = AssetReader.readFile(routeDirPath, mapFile);
                        } finally {
                            mapLock.unlock();
                        }
                        result = AesUtil.decrypt(result);
                        DebugLogger.getInstance().log("BoostBus", result);
                        JSONObject rootJson = new JSONObject(result);
                        // The old routes are cleared only once the JSON has been built. A
                        // JSONException thrown at construction leaves the previous routes in
                        // place, but a failed parse leaves them cleared.
                        clearRoutes();
                        loadResult = RouteMapParser.parse(RouteMapManager.this, rootJson);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return loadResult;
                }

                @Override
                protected void onPostExecute(Boolean loadResult) {
                    super.onPostExecute(loadResult);

                    // Runs on the main thread after every scheduled load, so isLoaded becomes true
                    // even when the caught exceptions made loadResult false.
                    isLoaded = true;
                    if (loadResult != null) {
                        isLoadSuccess = loadResult;
                    }
                }
            }.executeOnExecutor(BoostBusEnv.getInstance().getExecutor(), SERVER_MAP_FILE_NAME);
        }
    }


    public void fetchServerMap() {
        if (routerCallback == null || !NetworkUtils.isNetworkAvailable(BoostBusEnv.getInstance().getContext())) {
            return;
        }

        String httpUrl = "";
        // The test flag selects which endpoint the download callback receives.
        if (BoostBusEnv.getInstance().isTestEnv()) {
            httpUrl = "https://test-api.example/proxy/router.do?rmethod=";
        } else {
            httpUrl = "https://api.example/router.do?rmethod=";
        }

        routerCallback.downloadRouteTable(httpUrl, "proxy_cmn_update_getAppComponent", getMapVersion(), new RouteResultHandler() {
            @Override
            public void onResult(String mapStr) {
                new AsyncTask<String, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(String... params) {
                        String mapContent = params[0];
                        boolean isComplete = false;
                        RandomAccessFile raf = null;
                        FileChannel channel = null;
                        FileLock lock = null;

                        // A null or empty download writes nothing and returns false, so the map is
                        // neither persisted nor reloaded.
                        if (!TextUtils.isEmpty(mapContent)) {
                            File serverMapFile = new File(routeDirPath + File.separator + SERVER_MAP_FILE_NAME);
                            try {
                                mapLock.lock();
                                if (!serverMapFile.exists()) {
                                    serverMapFile.createNewFile();
                                }

                                // 在保存到本地磁盘之前加密
                                mapContent = AesUtil.encrypt(mapContent);

                                raf = new RandomAccessFile(serverMapFile, "rw");
                                // Encoded with the platform default charset, so the reader has to
                                // decode with the same charset.
                                ByteBuffer buffer = Charset.defaultCharset().encode(mapContent);
                                channel = raf.getChannel();
                                // Blocks until this process holds an exclusive lock on the whole
                                // file before it writes.
                                lock = channel.lock();
                                channel.write(buffer);
                                // A shorter map leaves no tail of the previous file behind.
                                channel.truncate(channel.position());
                                isComplete = true;
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                mapLock.unlock();
                                if (lock != null) {
                                    try {
                                        lock.release();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (channel != null) {
                                    try {
                                        channel.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (raf != null) {
                                    try {
                                        raf.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Any failure after the file was created, including one where a
                                // previous map already existed, removes the file. hasServerMap is
                                // then false, and loadLocalMap skips loading.
                                if (!isComplete && serverMapFile.exists()) {
                                    serverMapFile.delete();
                                }
                            }
                        }
                        return isComplete;
                    }

                    @Override
                    protected void onPostExecute(Boolean ret) {
                        // Persisting and reloading happen only after a successful write. The
                        // reload then schedules its own background read of the new file.
                        if (ret) {
                            persistMap(mapStr);
                            loadLocalMap();
                        }
                    }
                }.execute(mapStr);
            }
        });
    }


}
