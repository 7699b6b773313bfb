/*
 * Keeps one TCP link at a time: connect marks state 2 and starts a worker thread that opens the
 * socket with a 5 s timeout, sets state 3, reads until the stream ends, then calls ended and
 * reports the loss. socket and state are volatile because that worker, the send threads and the
 * caller all touch them. disconnect only closes the socket; the blocked read then fails and the
 * worker does the cleanup and reporting.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * WiFi 连接：与蓝牙串口同样的用法。connect 在自己的线程上打开 TCP 连接并读取数据，
 * 监听器都在主线程上回调。状态：0 无，1 监听，2 连接中，3 已连接。
 */
public class SocketClient {

    public interface DataListener {
        void onReceive(byte[] data, String deviceAddress);
    }

    public interface ConnectionListener {
        void onConnected(String deviceAddress, String deviceName);

        void onDisconnected();

        void onConnectionFailed();
    }

    private static final int CONNECT_TIMEOUT = 5000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DataListener dataListener;
    private ConnectionListener connectionListener;
    private volatile Socket socket;
    private volatile int state;

    public SocketClient(Context context) {
        this.context = context;
    }

    public void setOnDataReceivedListener(DataListener listener) {
        dataListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    /** WiFi 已打开。 */
    public boolean isAvailable() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /** 准备服务：本对象即服务，无需其他准备。 */
    public void setupService() {
    }

    /**
     * Only moves 0 to 1; any other state is kept, so a call while connected does not reset it.
     */
    public void startService(boolean other) {
        if (state == 0) {
            state = 1;
        }
    }

    public int getServiceState() {
        return state;
    }

    /** 在新线程上连接 host:port，连接成功后在同一线程上读取数据直到断开。 */
    public void connect(final String host, final int port) {
        // Set before the thread starts, so getServiceState reads 2 as soon as connect returns.
        state = 2;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket s = new Socket();
                // Published before connecting, so disconnect during the 5 s wait closes it, makes
                // connect throw and takes the failure path.
                socket = s;
                try {
                    s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                } catch (IOException | RuntimeException e) {
                    ended(s);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (connectionListener != null) {
                                connectionListener.onConnectionFailed();
                            }
                        }
                    });
                    return;
                }
                state = 3;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (connectionListener != null) {
                            connectionListener.onConnected(host + ":" + port, host);
                        }
                    }
                });
                try {
                    InputStream in = s.getInputStream();
                    byte[] buffer = new byte[1024];
                    int count;
                    // read returns -1 at end of stream, so the loop stops when the peer closes; a
                    // close from disconnect throws instead and lands in the catch.
                    while ((count = in.read(buffer)) > 0) {
                        // Copied because buffer is overwritten by the next read, possibly before
                        // the posted runnable runs.
                        final byte[] data = Arrays.copyOf(buffer, count);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (dataListener != null) {
                                    dataListener.onReceive(data, host);
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    // 被 disconnect 关闭或读取出错
                }
                ended(s);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (connectionListener != null) {
                            connectionListener.onDisconnected();
                        }
                    }
                });
            }
        }).start();
    }

    /** 在新线程上发送（主线程不做网络操作），crlf 为 true 时追加 \r\n。 */
    public void send(final byte[] data, final boolean crlf) {
        // Read once into a local so a concurrent ended clearing the field cannot change it
        // mid-send; sends before state 3 or after the end are dropped without notice.
        final Socket s = socket;
        if (s == null || state != 3) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Locking the socket keeps two sends started close together from mixing their
                    // bytes, so data and its CRLF go out as one unit.
                    synchronized (s) {
                        OutputStream out = s.getOutputStream();
                        out.write(data);
                        if (crlf) {
                            out.write(new byte[]{'\r', '\n'});
                        }
                        out.flush();
                    }
                } catch (IOException e) {
                    // 读取线程会报告断开
                }
            }
        }).start();
    }

    /** 关闭连接，读取线程随后报告 onDisconnected。 */
    public void disconnect() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // 已关闭
            }
        }
    }

    public void stopService() {
        // Cleared first so ended keeps state at 0 instead of dropping it to 1.
        state = 0;
        disconnect();
    }

    private synchronized void ended(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // 已关闭
        }
        // Only the current socket clears the field, so a worker from an earlier connect that
        // finishes late does not wipe a newer link.
        if (socket == s) {
            socket = null;
            if (state != 0) {
                state = 1;
            }
        }
    }

    private void post(Runnable r) {
        handler.post(r);
    }
}
