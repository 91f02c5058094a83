/*
 * Mirrors the device screen and playback audio to a computer on the same network. onStartCommand
 * turns the projection permission intent into a MediaProjection, starts the audio server thread on
 * API 29 and above, and calls startCasting. startCasting creates the virtual display and starts
 * three threads: a UDP announcer, a video accept loop and a JPEG encoder. For each video client, a
 * capture thread fills bmpQueue with Bitmaps, EncodeThread turns them into JPEG bytes in jpgQueue,
 * and sendJpg writes them out. Static flags set by controlRead steer the other threads, and
 * bThreadExit, set in onDestroy, ends every loop.
 */
package com.he.ardc;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Icon;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import org.libjpegturbo.turbojpeg.TJ;
import org.libjpegturbo.turbojpeg.TJCompressor;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A started-only service: onBind returns null. Most capture state is static so that the static
 * controlRead thread and the inner thread classes share the same fields.
 */
public class CastService extends Service {
    private static final String TAG = "ARDC";
    private static final String CHANNEL_ID = "ardcsnd";
    private static final String ACTION_RECORD = "com.he.ardc.RECORD";
    private static final String ACTION_STOP = "com.he.ardc.STOP";
    private static final String EXTRA_MEDIA_PROJECTION_DATA = "mediaProjectionData";
    private static final int NOTIFICATION_ID = 1;
    private static final int MSG_CONNECTION_ESTABLISHED = 1;
    private static final int MSG_CONNECTION_DISCONNECT = 2;
    /**
     * Written as the first int of the connection header in setInfo.
     */
    private static final int MAGIC_NUMBER = 20090102;  //ARDC的初始Magic
    /**
     * Type tags that open each message on the video stream: a JPEG tag is followed by a length and
     * the bytes, a screen-state tag by 0 or 1, and a rotation tag by a Surface rotation value.
     */
    private static final int OBJ_JPEG = 0;
    private static final int OBJ_SCREEN_STATE = 1;
    private static final int OBJ_ROTATION = 2;
    /**
     * Notification id used only on the pre-API-29 foreground path; the API 29+ path and
     * ConnectionHandler use NOTIFICATION_ID.
     */
    private int NOTIFICATION = 1905;
    NotificationManager mNManager;
    /**
     * Constructed with the service, so it is bound to the main looper; the audio thread posts
     * connection messages here to update the notification.
     */
    private final Handler handler = new ConnectionHandler(this);
    /**
     * Created by EncodeThread and also used by controlRead, on another thread, to change quality
     * while encoding runs.
     */
    private static TJCompressor tjc;
    private static boolean enableAudio;
    private static boolean enableVideo;
    private MediaProjectionManager mediaProjectionManager;
    private MediaProjection mediaProjection;
    private AudioRecord recorder;
    private Thread recorderThreadAdb;
    private Thread recorderThreadNet;
    /**
     * Default JPEG quality, applied when EncodeThread creates the compressor and replaced by the
     * QUALITY command.
     */
    private static int encodeQuality = 80;
    /**
     * Minimum length in milliseconds of one capture-loop pass; the FPS command recomputes it.
     */
    private static int captureDelayMS = 40;
    private static boolean isPaused;
    private static boolean isQualityChanged;
    /**
     * Crop rectangle set by the OFFSET command; EncodeThread replaces it with the full frame
     * whenever it fails its checks.
     */
    private static int xOffset, yOffset, xWidth, yHeight;
    /**
     * Last captured frame, queued again when the quality or crop changes and no new image is
     * available; cleared when the screen turns off.
     */
    private static Bitmap preBitmap;
    /**
     * Both queues hold at most three items, and the producers use offer, so a frame is dropped
     * rather than blocking the producer when the consumer falls behind.
     */
    private static LinkedBlockingQueue<Bitmap> bmpQueue = new LinkedBlockingQueue<Bitmap>(3);
    private static LinkedBlockingQueue<byte[]> jpgQueue = new LinkedBlockingQueue<byte[]>(3);
    private static String strWifiIP;
    private static int jpegSize;
    private static int jpegWidth;
    private static int jpegHeight;
    private static int rowBytes;
    private static int bmpHeight;
    /**
     * Set by the SHOT command so that one capture pass gets past the pause check; it is cleared
     * just before that capture.
     */
    private static boolean screenshot=false;
    private static boolean mConnected = false;
    private static Point screenSize;
    private static Point captureSize;
    /**
     * -1 never equals a real state or rotation, so the first comparison on a new connection always
     * differs and the client receives the current value.
     */
    private static int preScreenState = -1;
    private static int curScreenState = -1;
    private static int curRotation = -1;
    private static float curScale=1.0f;
    private static final int CHANNELS = 2;
    private static final int SAMPLE_RATE = 48000;
    private static long timeScreenshot;
    private PowerManager mPowerManager;
    private WindowManager mWindowManager;
    BufferedOutputStream mOutputStream;
    /**
     * Destination port for the UDP readiness broadcasts.
     */
    private int BROADCAST_TARGET_PORT = 9873;
    //for mediaProjection
    private VirtualDisplay mVirtualDisplay = null;
    private ImageReader   mImageReader = null;
    private int mScreenDensity = 0;
    private Thread mUDPThread = null;
    private Thread mScreenshotThread = null;
    private Thread mEncodeThread = null;
    private Thread mSendThread = null;
    /**
     * Volatile so that the worker threads see onDestroy's write; each loop checks it on every
     * pass.
     */
    private volatile static boolean bThreadExit = false;
    private Socket mClientSock;
    /**
     * Video server socket on port 9851; mSocket below is the audio server on port 9852.
     */
    private ServerSocket serverSock;
    private ServerSocket mSocket;
    private WiFiReceiver mReceiver;

    /**
     * Acts only above API 26; on API 26 and below it returns without starting the service. The
     * projection result intent travels as an extra for onStartCommand.
     */
    public static void start(Context context, Intent mpintent) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            Intent audioCaptureIntent = new Intent(context, CastService.class);
            audioCaptureIntent.setAction(ACTION_RECORD);
            audioCaptureIntent.putExtra(EXTRA_MEDIA_PROJECTION_DATA, mpintent);
            context.startForegroundService(audioCaptureIntent);
        }
    }
/** 判断wifi补助否打开 */
private boolean IsWiFiEnable() {

    // Reports false when the Wi-Fi service is unavailable.
    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    if (wifiManager != null) {
        return wifiManager.isWifiEnabled();
    }
    return false;
}
    @Override
    public void onCreate() {
        super.onCreate();
        // The flag is static and onDestroy of an earlier instance leaves it true, so it must be
        // reset here or every new thread loop would exit at once.
        bThreadExit = false;
        mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mNManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Keeps strWifiIP current as Wi-Fi or connectivity state changes; the receiver is
        // unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mReceiver = new WiFiReceiver();
        registerReceiver(mReceiver, filter);
        Log.d(TAG, "欢迎使用ARDC(B1928).");
        Log.d(TAG, "ARDC的网络直连模式，不依赖于ADB,无需打开USB调试,安卓和电脑在同一局域网内即可投屏.此模式仅支持屏幕和声音投射,不支持反控.");
        Log.d(TAG, "使用方法如下:");
        Log.d(TAG, "1、安卓和电脑连接至同一局域网,查看安卓设备的IP地址.");
        Log.d(TAG, "2、在电脑端ARDC菜单-视图，选择网络直连(无需ADB).");
        Log.d(TAG, "3、正常情况下会自动连接并投屏,若无法自动连接,请在电脑端ARDC菜单-视图-设置安卓IP，设置安卓的IP地址.");
        Log.d(TAG, "4、投屏成功后,可在电脑端打开菜单帮助——音频传输,开启声音传输功能.");
        // When the device is acting as a hotspot, a fixed address is used instead of asking the
        // Wi-Fi connection.
        if (isWifiApEnabled()) {
            Log.d(TAG, "当前安卓设备用作热点.");
            strWifiIP = "192.168.43.1";
            Log.d(TAG, "本机IP: " + strWifiIP);
        } else {
            strWifiIP=getWifiIp();
            // A null address here only affects the log; UDPBroadcastThread checks again before
            // each broadcast.
            if (strWifiIP==null) {
                if (IsWiFiEnable()) {
                    Log.d(TAG,  "请连接无线路由器.");
                } else {
                    Log.d(TAG, "请打开WiFi并连接无线路由器.");
                }
            }
        }
            //start foreground service with Notification
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            Notification notification = createNotification(false);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_NONE);
            getNotificationManager().createNotificationChannel(channel);
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            //start foreground service with Notification
            CharSequence text = getText(R.string.app_name);
            Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.setClass(this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Tapping the notification brings MainActivity forward without creating a second copy,
            // because of CLEAR_TOP and SINGLE_TOP.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            Notification.Builder builder = new Notification.Builder(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getNotificationManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_NONE));
                builder.setChannelId(CHANNEL_ID);
            }
            Notification notification = builder
                    .setSmallIcon(R.drawable.ardc)  // the status icon
                    .setTicker(text)  // the status text
                    .setWhen(System.currentTimeMillis())  // the time stamp
                    .setContentTitle(getText(R.string.app_name))  // the label of the entry
                    .setContentText(text)  // the contents of the entry
                    .setContentIntent(contentIntent)  // The intent to send when the entry is clicked
                    .build();
            // Plain assignment replaces whatever flags the builder set, before the two flags below
            // are added.
            notification.flags=Notification.FLAG_ONGOING_EVENT;
            // don't clear the notification
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // mark it as the notification of a foreground service
            notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
            // Send the notification.
            mNManager.notify(NOTIFICATION, notification);
            startForeground(NOTIFICATION, notification);
        }
    }
    /**
     * 获取 设备当前wifi状态下的 ip地址
     * 需添加权限 <uses-permission android:name="android.permission.ACCESS_WIFI_STATE">
     */
    String getWifiIp() {
        //获取wifi管理服务
        WifiManager wifiManager = (WifiManager) this.getApplication().getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo=wifiManager.getConnectionInfo();
        if(wifiInfo==null) {
            return null;
        }
        int i = wifiInfo.getIpAddress();
        if(i==0) {return null;}
        return intToIp(i);
    }
    //将获取的int转为真实IP地址
    String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }
    /**
     * Re-reads the address on every registered broadcast, so strWifiIP can become null when Wi-Fi
     * drops.
     */
    private class WiFiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            strWifiIP = getWifiIp();
            Log.d(TAG, "本机IP: " + strWifiIP);
        }
    }
    /**
     * Holds the service explicitly and ignores messages once isRunning is false, which happens
     * after onDestroy clears the audio thread reference.
     */
    private static final class ConnectionHandler extends Handler {
        private CastService service;

        ConnectionHandler(CastService service) {
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            if (!service.isRunning()) {
                return;
            }
            if (msg.what == MSG_CONNECTION_ESTABLISHED) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    Notification notification = service.createNotification(true);
                    service.getNotificationManager().notify(NOTIFICATION_ID, notification);
                }
            } else if (msg.what == MSG_CONNECTION_DISCONNECT) {
                Notification notification = service.createNotification(false);
                service.getNotificationManager().notify(NOTIFICATION_ID, notification);
            }
        }
    }

    /**
     * Picks a downscale factor from the pixel count. For example, 2400x1080 is 2,592,000 pixels,
     * which falls in the 0.6 band, giving a 1440x648 capture. Above 8,294,400 pixels no branch
     * matches and curScale keeps its previous value, starting at 1.0.
     */
    private void prepareScreenCapture() {
        captureSize=new Point();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        int winWidth  = displayMetrics.widthPixels;
        int winHeight = displayMetrics.heightPixels;
        screenSize=new Point(winWidth, winHeight);
        int captureWidth = winWidth;
        int captureHeight = winHeight;
        int size=winWidth*winHeight;
        if (size<=921600) { //1280x720
            curScale=1.0f;
        } else if (size<=2073600) { //1920x1080
            curScale=0.8f;
        } else if (size<=3686400) { //2560x1440
            curScale=0.6f;
        } else if (size<=8294400) {//3840x2160
            curScale=0.4f;
        }
        captureWidth=(int)(curScale*winWidth);
        captureHeight=(int)(curScale*winHeight);
        captureSize.x=captureWidth;
        captureSize.y=captureHeight;
        mScreenDensity = displayMetrics.densityDpi;
        // The reader holds at most two RGBA images; getBitmap always takes the newest one.
        mImageReader = ImageReader.newInstance(captureSize.x, captureSize.y, PixelFormat.RGBA_8888, 2);
    }
    /**
     * Rotations 0 and 180 keep the dimensions measured by prepareScreenCapture, while 90 and 270
     * swap them so the virtual display matches the rotated screen. Both fields are overwritten
     * without releasing the old objects, so callers run stopVirtualDisplay first.
     */
    void rotationChanged(int rotation) {
        if (rotation==Surface.ROTATION_0 || rotation==Surface.ROTATION_180) {
            mImageReader = ImageReader.newInstance(captureSize.x, captureSize.y, PixelFormat.RGBA_8888, 2);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                mVirtualDisplay = mediaProjection.createVirtualDisplay("ScreenCapture", captureSize.x, captureSize.y, mScreenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY, mImageReader.getSurface(), null, null);
            }
        } else {
            mImageReader = ImageReader.newInstance(captureSize.y, captureSize.x, PixelFormat.RGBA_8888, 2);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                mVirtualDisplay = mediaProjection.createVirtualDisplay("ScreenCapture", captureSize.y, captureSize.x, mScreenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY, mImageReader.getSurface(), null, null);
            }
        }
    }
    private void tearDownMediaProjection() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            if (mediaProjection != null) {
                // stop ends the projection the capture and audio paths rely on; the field is
                // nulled so a repeated call does nothing.
                mediaProjection.stop();
                mediaProjection = null;
            }
        }
    }
    /**
     * Returns null when no new image has arrived since the last call. The bitmap is widened to
     * cover the row padding so that copyPixelsFromBuffer can take the whole plane. For example,
     * width 1440, pixel stride 4 and row stride 5888 give padding 128 and a bitmap width of 1472;
     * EncodeThread later crops the extra columns off through its width and pitch.
     */
    private Bitmap getBitmap() {
        Image image = mImageReader.acquireLatestImage();
        if (image == null)
            return null;

        final Image.Plane[] planes = image.getPlanes();
        final ByteBuffer buffer = planes[0].getBuffer();

        int width = image.getWidth();
        int height = image.getHeight();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        int rowPadding = rowStride - pixelStride * width;

        // create bitmap
        Bitmap bmp = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
        if (bmp == null)
            return null;
        bmp.copyPixelsFromBuffer(buffer);
        image.close();
        return bmp;
    }
    /**
     * Writes little-endian, since write keeps only the low 8 bits of each shifted value: 1928
     * becomes bytes 0x88, 0x07, 0, 0.
     */
    private static void writeInt(OutputStream output, int v) throws IOException {
        output.write(v >> 0);
        output.write(v >> 8);
        output.write(v >> 16);
        output.write(v >> 24);
    }

    /**
     * Sends a 32-byte header of eight little-endian ints: magic, screen size, capture size, a
     * zero, the scale in percent and a fixed constant. With curScale 0.8f the percentage is 80. It
     * is flushed before captureStart runs, so it precedes every other message on the stream.
     * Errors are only logged.
     */
    private static void setInfo(Socket sock){
        try {
            int scale=(int)(curScale*100);
            BufferedOutputStream output = new BufferedOutputStream(sock.getOutputStream());
            writeInt(output, MAGIC_NUMBER);      //Magic
            writeInt(output, screenSize.x);    //screenWidth
            writeInt(output, screenSize.y);     //screenHeight
            writeInt(output, captureSize.x);    //captrueWidth
            writeInt(output, captureSize.y);    //captrueHeight
            writeInt(output, 0);    //reserve
            writeInt(output, scale);    //百分比
            writeInt(output, 1928);
            output.flush();
       } catch (Exception e) {
           e.printStackTrace();
       }
    }
    /**
     * Calls a WifiManager method that the public API does not expose, through reflection. Any of
     * the caught reflection failures yields false.
     */
    protected Boolean isWifiApEnabled() {
        try {
            WifiManager wifiManager =(WifiManager) this.getApplication().getApplicationContext().getSystemService(WIFI_SERVICE);
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(wifiManager);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Computes the subnet broadcast from the DHCP lease using the same low-byte-first order as
     * intToIp. With address octets 10, 0, 0, 7 and mask octets 255, 255, 255, 0, the result has
     * octets 10, 0, 0, 255. It falls back to the limited broadcast address when there is no lease
     * info.
     */
    public InetAddress getBroadcastAddress() throws UnknownHostException {
        if (isWifiApEnabled()) return InetAddress.getByName("192.168.43.255");
        WifiManager wifi = (WifiManager)this.getApplication().getApplicationContext().getSystemService(WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if (dhcp==null) {
            return InetAddress.getByName("255.255.255.255");
        }
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        return InetAddress.getByAddress(quads);
    }
    /**
     * Opens a new socket for each message, and try-with-resources closes it. Send failures are
     * only logged.
     */
    void UDPSend(String strMsg) {
        try (DatagramSocket dataSocket=new DatagramSocket()) {
            dataSocket.setBroadcast(true);
            dataSocket.setReuseAddress(true);
            InetAddress addr=getBroadcastAddress();
            byte message[]=strMsg.getBytes();
            DatagramPacket dataPacket=new DatagramPacket(message,message.length,addr,BROADCAST_TARGET_PORT);
            dataSocket.send(dataPacket);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Expects "x#y#w#h". All four fields are parsed before any is stored, so a short or
     * non-numeric string leaves the old crop entirely unchanged.
     */
    private static void handleOffset(String offset) {
        try {
            String sz[]=offset.split("#");
            int v[]={Integer.parseInt(sz[0]), Integer.parseInt(sz[1]), Integer.parseInt(sz[2]), Integer.parseInt(sz[3])};
            xOffset=v[0];
            yOffset=v[1];
            xWidth=v[2];
            yHeight=v[3];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Runs one capture thread per accepted client. It shares mOutputStream with a fresh sendJpg
     * thread and stops when the client disconnects (mConnected false) or the service exits. Each
     * pass checks, in order: screen off, pause, missing projection, rotation change and video
     * disabled, and only then captures.
     */
    private void captureStart(Socket sock) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                    try {
                    mOutputStream = new BufferedOutputStream(sock.getOutputStream());
                    mSendThread = new sendJpg();
                    mSendThread.start();
                    while (!isInterrupted() && !bThreadExit && mConnected) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                            curScreenState = mPowerManager.isInteractive() ? 1 : 0;
                        } else {
                            curScreenState = mPowerManager.isScreenOn() ? 1 : 0;
                        }
                        if (curScreenState!=preScreenState) {
                           preScreenState=curScreenState;
                           // shared with sendJpg so that messages on the stream do not interleave
                           synchronized (CastService.this) {
                                writeInt(mOutputStream, OBJ_SCREEN_STATE);
                                writeInt(mOutputStream, curScreenState);
                                mOutputStream.flush();
                           }
                           if (curScreenState==0) {
                                preBitmap = null;
                           }
                       }
                      // While the screen is off nothing is captured, and the loop polls every 100
                      // ms.
                      if (curScreenState==0) {
                            sleep(100);  //100ms
                            continue;
                        }
                        // A SHOT request gets through a pause for exactly one pass, because
                        // screenshot is cleared at the capture below.
                        if (isPaused && !screenshot) {
                            sleep(100);  //100ms
                            continue;
                        }
                        if (mediaProjection==null) {
                                sleep(50);  //50ms
                                continue;
                            }
                        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                        int rotation = display.getRotation();
                        // curRotation is reset to -1 for each connection, so the first pass always
                        // comes here. The pass rebuilds the reader and display for the current
                        // orientation, drops queued frames of the old orientation and tells the
                        // client the new rotation, then starts over so the next capture uses the
                        // new display.
                        if (rotation!=curRotation) {
                            stopVirtualDisplay();
                            bmpQueue.clear();
                            jpgQueue.clear();
                            curRotation=rotation;
                            rotationChanged(curRotation);
                            synchronized (CastService.this) {
                                writeInt(mOutputStream, OBJ_ROTATION);
                                writeInt(mOutputStream, curRotation);
                                mOutputStream.flush();
                            }
                            continue;
                        }
                        if (!enableVideo) {
                                sleep(100);  //100ms
                                continue;
                        }
                        timeScreenshot = System.nanoTime();
                        screenshot=false;
                        Bitmap bmp=getBitmap();
                        if (bmp!=null) {
                            bmpQueue.offer(bmp);
                            preBitmap=bmp;
                        } else {
                            // With a static screen acquireLatestImage returns null. After a
                            // quality or crop change the last frame is queued again so the client
                            // receives a re-encoded image.
                            if (isQualityChanged) {
                                isQualityChanged=false;
                                if (preBitmap != null) {
                                    bmpQueue.offer(preBitmap);
                                }
                            }
                        }
                        // Sleeps for the rest of the frame interval: with captureDelayMS 40 and a
                        // 12 ms capture, the thread sleeps 28 ms.
                        timeScreenshot = (System.nanoTime() - timeScreenshot) / 1000000;
                        if (timeScreenshot < captureDelayMS) {
                            sleep(captureDelayMS - timeScreenshot);
                        }
                    }
                } catch (Exception e) {
                        e.printStackTrace();
                   }
               }
        }.start();
    }

     /**
      * Reads newline-terminated commands, each a keyword followed by an integer. A bad argument is
      * caught by the inner handler, so the loop continues. End of stream or a read error sets
      * mConnected false, which ends the capture loop, and then closes the socket.
      */
     private static void controlRead(Socket sock) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                BufferedReader br;
                try {
                    br= new BufferedReader(new InputStreamReader(sock.getInputStream()));
                    String command;
                    while(!bThreadExit) {
                        try {
                            command = br.readLine();
                            if (command == null) {
                                throw new Exception();
                            }
                            try {
                                if (command.startsWith("AUDIO")) {
                                    enableAudio=(Integer.parseInt(command.substring(5))!=0);
                                } else if (command.startsWith("MJPG")) {
                                    enableVideo=(Integer.parseInt(command.substring(4))!=0);
                                } else if (command.startsWith("QUALITY")) {
                                    isQualityChanged=true;
                                    encodeQuality=Integer.parseInt(command.substring(7));
                                    // Before EncodeThread has created tjc this throws and is
                                    // logged, but encodeQuality is already updated and
                                    // EncodeThread applies it when it creates the compressor.
                                    tjc.setJPEGQuality(encodeQuality);
                                    } else if (command.startsWith("PAUSE")) {
                                        isPaused=(Integer.parseInt(command.substring(5))!=0);
                                    } else if (command.startsWith("FPS")) {
                                        // "FPS25" gives 988/25 = 39 ms per pass; "FPS0" throws
                                        // ArithmeticException, which is caught, and the delay
                                        // stays unchanged.
                                        captureDelayMS=988/Integer.parseInt(command.substring(3));
                                    } else if (command.startsWith("OFFSET")) {
                                        handleOffset(command.substring(6));
                                        // Marks the quality as changed so that the last frame is
                                        // re-sent with the new crop even when the screen is
                                        // static.
                                        isQualityChanged=true;
                                } else if (command.startsWith("SHOT")) {
                                        screenshot=true;
                                } else if (command.startsWith("QUIT")) {
                                        Log.i(TAG, "投屏连接已断开.");
                                        mConnected=false;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            } catch (Exception e) {
                            mConnected=false;
                            break;
                            }
                        }
                        // Closing the shared socket also makes the capture and send threads fail
                        // on their next write.
                        sock.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
               }
           }
       }.start();
     }

    /**
     * Closes the reader before releasing the display and nulls both, so repeated calls are
     * harmless.
     */
    private void stopVirtualDisplay() {
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
    }
    /**
     * Blocks on jpgQueue and writes each frame as tag, length and bytes under the stream lock. Any
     * failure, including the interrupt ScreenshotThread sends for a new client, ends the thread
     * and sets mConnected false.
     */
    private class sendJpg extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                while (!isInterrupted()&& !bThreadExit) {
                    byte []jpeg=jpgQueue.take();
                    int bytesToWrite=jpeg.length;
                    synchronized (CastService.this) {
                        writeInt(mOutputStream, OBJ_JPEG);
                        writeInt(mOutputStream,bytesToWrite);
                        mOutputStream.write(jpeg, 0, bytesToWrite);
                        mOutputStream.flush();
                    }
                }
            } catch (Exception e) {
                mConnected=false;
                e.printStackTrace();
            }
        }
    }
    /**
     * One encoder serves every connection. It takes bitmaps, drops them when the screen has
     * rotated since capture, crops and compresses to JPEG with 4:2:0 subsampling, and queues the
     * trimmed bytes.
     */
    private class EncodeThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                tjc=new  TJCompressor();
                tjc.setSubsamp(TJ.SAMP_420);
                tjc.setJPEGQuality(encodeQuality);
                while (!isInterrupted()&& !bThreadExit) {
                    Bitmap bmp=bmpQueue.take();
                    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    int rotation = display.getRotation();
                    // A rotation mismatch means the capture thread is about to rebuild for the new
                    // orientation, so frames already queued are discarded.
                    if (rotation!=curRotation) {
                        bmpQueue.clear();
                        jpgQueue.clear();
                        continue;
                    }
                    rowBytes=bmp.getRowBytes();
                    bmpHeight=bmp.getHeight();
                    // A bitmap height different from captureSize.y means the frame was captured
                    // rotated, so the output dimensions are swapped.
                    if (bmpHeight!=captureSize.y) {
                        jpegWidth=captureSize.y;
                        jpegHeight=captureSize.x;
                    } else {
                        jpegWidth=captureSize.x;
                        jpegHeight=captureSize.y;
                    }
                    // A zero xWidth is caught first, before the division. rowBytes 5888 with
                    // xWidth 1440 gives 4 in integer division and passes; any other ratio, or a
                    // crop below the bottom edge, falls back to the full frame.
                    if ((xWidth==0) || (rowBytes/xWidth!=4) || (yOffset+yHeight>jpegHeight)) { //offset错误，恢复为不剪切
                        xOffset=0;
                        yOffset=0;
                        xWidth=jpegWidth;
                        yHeight=jpegHeight;
                    }
                    ByteBuffer buffer = ByteBuffer.allocate(rowBytes*bmpHeight);
                    bmp.copyPixelsToBuffer(buffer);
                    // rowBytes is passed as the pitch, so row padding past xWidth pixels is
                    // skipped during compression.
                    tjc.setSourceImage(buffer.array(), xOffset, yOffset, xWidth, rowBytes, yHeight, TJ.PF_RGBA);
                    byte jpeg[]=tjc.compress(TJ.FLAG_FASTDCT);
                    jpegSize=tjc.getCompressedSize();
                    // compress returns a buffer that can be larger than the JPEG, so it is trimmed
                    // to getCompressedSize.
                    byte []jpg=Arrays.copyOfRange(jpeg,0,jpegSize);
                    jpgQueue.offer(jpg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Accepts video clients on port 9851, one after another. Each accept resets the per-connection
     * state, then sends the header and starts the command reader and the capture thread for the
     * new socket. It ends when onDestroy closes serverSock and accept throws.
     */
    private class ScreenshotThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                serverSock = new ServerSocket(9851);
                while (!isInterrupted()&& !bThreadExit) {
                    jpgQueue.clear();
                    preScreenState = -1;  //这里要设置为-1,为的是重新连接时，把屏幕状态发送给PC
                    mClientSock = serverSock.accept();
                    mClientSock.setKeepAlive(true);
                    // A 4 MiB send buffer and disabled Nagle batching let large frames stream
                    // without small writes being held back.
                    mClientSock.setSendBufferSize(1024*1024*4);
                    mClientSock.setTcpNoDelay(true);
                    // The old sender is interrupted and joined before mConnected is set true, so
                    // its exit path setting mConnected false cannot land after the new connection
                    // is marked live.
                    if (mSendThread != null) {  // the previous connection's sender waits on jpgQueue
                        mSendThread.interrupt();
                        mSendThread.join();
                    }
                    mConnected=true;
                    // Forces the capture loop's rotation branch on its first pass, which sends the
                    // rotation to the new client.
                    curRotation=-1;
                    setInfo(mClientSock);
                    controlRead(mClientSock);
                    captureStart(mClientSock);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Every 500 ms while no video client is connected and a Wi-Fi address or hotspot exists,
     * broadcasts a text message naming the product.
     */
    private class UDPBroadcastThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (!isInterrupted()&& !bThreadExit) {
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!mConnected && (getWifiIp()!=null||isWifiApEnabled())) {
                    UDPSend(Build.PRODUCT+"is ready now...");
                }
            }
        }
    }
    /**
     * Requires mediaProjection to be set already, as onStartCommand does. The null checks start
     * each worker thread at most once per service instance, though the capture setup is redone on
     * each call.
     */
    void startCasting() {
        prepareScreenCapture();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            mVirtualDisplay = mediaProjection.createVirtualDisplay("ARDC", captureSize.x, captureSize.y, mScreenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY, mImageReader.getSurface(), null, null);
        }
        if (mUDPThread==null) {
            mUDPThread = new UDPBroadcastThread();
            mUDPThread.start();
        }
        if (mScreenshotThread==null) {
            mScreenshotThread = new ScreenshotThread();
            mScreenshotThread.start();
        }
        if (mEncodeThread==null) {
            mEncodeThread = new EncodeThread();
            mEncodeThread.start();
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action in the notification delivers this intent.
        if (ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // isRunning becomes true only once the audio thread exists, which happens only above API
        // 28; on lower versions every start intent reaches startCasting again.
        if (isRunning()) {
            return START_NOT_STICKY;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            Intent mpIntent = intent.getParcelableExtra(EXTRA_MEDIA_PROJECTION_DATA);
            mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // Turns the permission result carried in the extra into a projection.
            mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, mpIntent);
        }

        // Playback capture needs API 29. Without a projection there is nothing to capture, so the
        // service stops.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (mediaProjection!=null) {
                recorder = createAudioRecord(mediaProjection);
                startRecording();
            } else {
                stopSelf();
                return START_NOT_STICKY;
            }
        } else {
            Log.d(TAG, "音频传输功能仅支持29及以上系统.");
            Log.d(TAG, "当前系统版本为"+Build.VERSION.SDK_INT+",不支持音频传输功能.");
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            startCasting();
        }
        return START_NOT_STICKY;
    }
    /**
     * Returns null below API 29. The connected flag chooses between the forwarding and waiting
     * texts, and the notification carries a stop action.
     */
    private Notification createNotification(boolean connected) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(getText(connected ? R.string.notification_forwarding : R.string.notification_waiting));
            builder.setSmallIcon(R.drawable.ic_album_black_24dp);
            builder.addAction(createStopAction());
            return builder.build();
        } else return null;
    }
    private Intent createStopIntent() {
        Intent intent = new Intent(this, CastService.class);
        intent.setAction(ACTION_STOP);
        return intent;
    }
    private Notification.Action createStopAction() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            // FLAG_ONE_SHOT lets the stop intent fire only once.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, createStopIntent(), PendingIntent.FLAG_ONE_SHOT);
            Icon icon = Icon.createWithResource(this, R.drawable.ic_close_24dp);
            String title = getString(R.string.action_stop);
            return new Notification.Action.Builder(icon, title, pendingIntent).build();
        } else return null;
    }
    private static AudioPlaybackCaptureConfiguration createAudioPlaybackCaptureConfig(MediaProjection mediaProjection) {
        AudioPlaybackCaptureConfiguration.Builder builder = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection);
        builder.addMatchingUsage(AudioAttributes.USAGE_MEDIA);
        builder.addMatchingUsage(AudioAttributes.USAGE_GAME);
        builder.addMatchingUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT);
        builder.addMatchingUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION);
        builder.addMatchingUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING);
        builder.addMatchingUsage(AudioAttributes.USAGE_UNKNOWN);
        return builder.build();
    }
    private static AudioFormat createAudioFormat() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            AudioFormat.Builder builder = new AudioFormat.Builder();
            builder.setEncoding(AudioFormat.ENCODING_PCM_16BIT);
            builder.setSampleRate(SAMPLE_RATE);
            builder.setChannelMask(AudioFormat.CHANNEL_IN_STEREO);
            return builder.build();
        } else return null;
    }
    /**
     * 16-bit stereo at 48 kHz is 192,000 bytes per second, so the 1 MiB buffer holds about 5.5 s
     * of audio.
     */
    private static AudioRecord createAudioRecord(MediaProjection mediaProjection) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            AudioRecord.Builder builder = new AudioRecord.Builder();
            builder.setAudioFormat(createAudioFormat());
            builder.setBufferSizeInBytes(1024 * 1024);
            builder.setAudioPlaybackCaptureConfig(createAudioPlaybackCaptureConfig(mediaProjection));
            return builder.build();
        } else return null;
    }
    /**
     * Serves audio clients on port 9852 one at a time. Each connection starts recording and
     * streams raw PCM until a write fails, then closes the socket, updates the notification and
     * waits for the next client.
     */
    private void startRecording() {
        recorderThreadNet = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mSocket = new ServerSocket(9852);
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                    while (!bThreadExit) {
                        Log.d(TAG, "等待音频连接...");
                        Socket socket = mSocket.accept();
                        BufferedOutputStream output = new BufferedOutputStream(socket.getOutputStream());
                        handler.sendEmptyMessage(MSG_CONNECTION_ESTABLISHED);
                        Log.d(TAG, "音频传输已连接.");
                        recorder.startRecording();
                        // 576 bytes is 144 stereo 16-bit frames, about 3 ms at 48 kHz.
                        int bufferSize = 576;  //视音频需求调整
                        byte[] buffer = new byte[bufferSize];
                        while (!bThreadExit) {
                            try {
                                int bytesRead = recorder.read(buffer, 0, buffer.length);
                                // Reads continue while audio is disabled, so the recorder is
                                // drained and the data discarded instead of piling up.
                                if (enableAudio) {
                                    output.write(buffer, 0, bytesRead);
                                    output.flush();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        socket.close();
                        handler.sendEmptyMessage(MSG_CONNECTION_DISCONNECT);
                        Log.d(TAG, "音频连接已断开.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    recorder.stop();
                    recorder.release();
                }
            }
        });
        recorderThreadNet.start();
    }
    private boolean isRunning() {
        // The audio thread reference doubles as the running flag and is cleared in onDestroy.
        return recorderThreadNet != null;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        // The exit flag is set before sockets are closed and threads interrupted, so threads woken
        // by those actions see it and leave their loops. Closing the server sockets makes blocked
        // accept calls throw, and the interrupts wake threads blocked on queue takes.
        bThreadExit = true;
        tearDownMediaProjection();
        stopVirtualDisplay();
        unregisterReceiver(mReceiver);
        try {
            if (serverSock != null) serverSock.close();
            if (mSocket != null) mSocket.close();
            if (mClientSock != null) mClientSock.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mEncodeThread != null) mEncodeThread.interrupt();
        if (mSendThread != null) mSendThread.interrupt();
        if (recorderThreadAdb != null) {
            recorderThreadAdb.interrupt();
            recorderThreadAdb = null;
        }
        if (recorderThreadNet != null) {
            recorderThreadNet.interrupt();
            recorderThreadNet = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
}
