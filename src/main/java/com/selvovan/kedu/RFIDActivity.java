/*
 * Runs an RFID equipment inventory for one task: it loads the task's items from a server, connects
 * a Bluetooth UHF reader, and marks an item found when a read tag contains its code. initViews
 * starts ConnectTask, which fills the two lists and scanStates through loadTasks on a background
 * thread, then tries the saved reader address. Starting an inventory, by button or reader key,
 * launches ReadThread, which drains the reader buffer and posts each tag to tagHandler on the main
 * thread. tagHandler flips the code's scanStates entry to true and calls submitCheck, whose
 * successful response moves the item through markScanned and refreshes the counts with uiHandler
 * message 20. A timer posts countdown message 10 each second after 31 s while the reader is
 * connected and idle.
 */
package com.selvovan.kedu;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rscja.deviceapi.RFIDWithUHFBLE;
import com.rscja.deviceapi.entity.TagInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.StatusListener;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RFIDActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Content type of the body that submitCheck posts.
     */
    public static final MediaType JSON_MEDIA_TYPE =
            MediaType.parse("application/json; charset=utf-8");
    /**
     * The list the adapter displays; loadTasks appends items that are already checked, and
     * markScanned inserts new finds at index 0.
     */
    private List<EquipmentItem> scannedItems;
    /**
     * Items still coded "unPanDian"; when markScanned empties it, reading stops.
     */
    private List<EquipmentItem> unscannedItems;
    private EquipmentAdapter adapter;
    private Button searchButton;
    private Button stopButton;
    private TextView statusText;
    private TextView backText;
    private TextView totalText;
    private TextView scanCountText;
    private TextView unscanCountText;
    private ImageView leftBackImage;
    private ImageView unconnectedImage;
    private ImageView connectedImage;
    private Button startLoopButton;
    private Button stopLoopButton;
    int loopCount;
    /**
     * The starting intent, later handed back as the result intent in finishWithToken.
     */
    private Intent launchIntent;
    /**
     * Sent as the "token" header on both the load and the submit requests.
     */
    private String token;
    private String taskId;

    /**
     * Process-wide reader instance; init in onCreate and free in onDestroy bracket its use here.
     */
    public RFIDWithUHFBLE readerManager = RFIDWithUHFBLE.getInstance();
    ConnectionListener connectionListener = new ConnectionListener();
    private ReadThread readThread = null;
    /**
     * Loop condition of ReadThread and the idle test for the countdown and buttons; written on the
     * main thread, read by ReadThread.
     */
    private boolean scanning = false;

    public BluetoothAdapter bluetoothAdapter = null;
    public BluetoothDevice bluetoothDevice = null;

    /**
     * Set once when the activity object is built and not reassigned, so the countdown measures
     * time since construction.
     */
    private long startTime = System.currentTimeMillis();

    OkHttpClient httpClient;
    /**
     * Keyed by qrCode: false means still to be found, true means found or a submit in flight; read
     * by tagHandler and written by the network callbacks.
     */
    private Map<String, Boolean> scanStates;

    /**
     * The task first runs 31000 ms after construction, then every 1000 ms on the Timer's own
     * thread; only the task is kept, so cancelTimer cancels the task, not the Timer.
     */
    public RFIDActivity() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        new Timer().schedule(timerTask = new TimeoutTask(), 31000, 1000);
        httpClient = new OkHttpClient();
        scanStates = new HashMap<>();
    }

    /**
     * Created on the main thread, so both messages update views there: 10 carries the remaining
     * milliseconds as a Long, 20 refreshes counters and the list.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    long remain = (Long) msg.obj;
                    refreshCountdown(remain);
                    break;
                case 20:
                    // Total is the sum of both lists, e.g. 3 found and 5 pending show 8.
                    totalText.setText("应盘总数：" + (scannedItems.size() + unscannedItems.size()));
                    scanCountText.setText("盘到：" + scannedItems.size());
                    unscanCountText.setText("未盘到：" + unscannedItems.size());
                    // The adapter override also copies the current list size into its count here.
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Shows the countdown on stopButton only while connected, idle, past 30 s and with the timer
     * alive; if any of these fails, it resets the views to the disconnected state and stops
     * reading. Example: remain 125000 ms becomes 125 s, minute 2, so the minute string gets 2;
     * remain 45000 gives minute 0, so the second string gets 45.
     */
    private void refreshCountdown(long remain) {
        if (readerManager.getConnectStatus() == ConnectionStatus.CONNECTED && !scanning && System.currentTimeMillis() - startTime > 30000 && timerTask != null) {
            remain /= 1000;
            String message;
            long minute = remain / 60;
            if (minute > 0) {
                message = getString(R.string.disConnectForMinute, minute);
            } else {
                message = getString(R.string.disConnectForSecond, remain);
            }
            stopButton.setText(message);
        } else {
            statusText.setText("蓝牙未连接");
            statusText.setTextColor(getColor(R.color.black_1));
            stopReading();
            unconnectedImage.setVisibility(View.VISIBLE);
            connectedImage.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Request code 2 asks to enable Bluetooth; code 1 opens the device list, whose result
     * onActivityResult handles. Opening the list also ends the countdown for good.
     */
    private void openBluetoothPicker(boolean isShowConnectedHistory) {
        if (bluetoothAdapter == null) {
            showMessage("Bluetooth is not available");
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                Log.i("RFIDActivity", "onClick - BT not enabled yet");
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, 2);
            } else {
                Intent serverIntent = new Intent(this, DeviceListActivity.class);
                // 对设备列表传递一个参数
                serverIntent.putExtra("showHistoryConnectedList", isShowConnectedHistory);
                // 启动设备列表
                startActivityForResult(serverIntent, 1);
                cancelTimer();
            }
        }
    }

    /**
     * Posts only while connected and idle; the value is ten minutes minus the time since
     * startTime.
     */
    private class TimeoutTask extends TimerTask {
        public void run() {
            if (readerManager.getConnectStatus() == ConnectionStatus.CONNECTED && !scanning) {
                Message message = uiHandler.obtainMessage(10);
                // 10 * 60 * 1000 is 600000; with startTime 40000 ms ago the message carries
                // 560000, and the long result is boxed to the Long that uiHandler casts.
                message.obj = 10 * 60 * 1000 - (System.currentTimeMillis() - startTime);
                uiHandler.sendMessage(message);
            }
        }
    }

    private TimeoutTask timerTask;

    /**
     * Runs on the main thread, one TagInfo per message from ReadThread, so list and map access
     * here is serialized with markScanned.
     */
    Handler tagHandler = new Handler() {
        public void handleMessage(Message msg) {
            TagInfo res = (TagInfo) msg.obj;
            String sCode = res.getEpc();
            // The EPC hex is decoded to text before matching, because keys are qrCodes, not hex.
            Log.e("ZZ", "TAG=" + HexStringDecoder.decodeHex(sCode));
            // Returns the first key found inside the decoded text, in HashMap order; if keys
            // overlap, such as "A1" and "A12" both inside "xA12", which one matches is not fixed.
            String scanKey = findMatchingKey(HexStringDecoder.decodeHex(sCode));
            if (scanKey == null) return;
            Log.e("QQQ", "TAG=" + scanKey);
            if (scanStates.get(scanKey) == null) {
                return;
            }
            // True means already found or already submitting, so repeated reads of one tag while
            // its request is pending send only one POST.
            if (scanStates.get(scanKey)) {
                //如果已被扫描，就不做后续处理
                return;
            }
            Log.e("QQ", "TAG=" + scanKey);
            // Set before the request so later reads are dropped; the callbacks put false back on
            // failure.
            scanStates.put(scanKey, true);
            EquipmentItem item = findUnscannedItem(scanKey);
            // When no pending item has the code, the state stays true and nothing is sent.
            if (item == null) return;
            try {
                submitCheck(item.getId(), item.getQrCode());
            } catch (Exception e) {
                e.printStackTrace();
                // A JSONException from building the body restores false, so a later read of the
                // tag tries again.
                scanStates.put(scanKey, false);
            }
        }
    };

    /**
     * Linear search by exact qrCode equality; when items share a code, only the first pending one
     * is returned.
     */
    private EquipmentItem findUnscannedItem(String scanKey) {
        for (EquipmentItem item : unscannedItems) {
            if (scanKey.equals(item.getQrCode())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Substring match: a key counts when it appears anywhere in the tag text, not only as the
     * whole text.
     */
    private String findMatchingKey(String tag) {
        for (Map.Entry<String, Boolean> entry : scanStates.entrySet()) {
            if (tag.indexOf(entry.getKey()) > -1) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Runs on the main thread, where the list and the tag matching read both lists. The item goes
     * to index 0, so the latest scan shows at the top of the list. Views are refreshed through
     * uiHandler rather than touched here.
     */
    private synchronized void markScanned(String scanKey) {
        // A second success for the same code finds no pending item and returns, so an item is
        // never listed twice.
        EquipmentItem item = findUnscannedItem(scanKey);
        if (item == null) return;
        scannedItems.add(0, item);
        unscannedItems.remove(item);
        // On the main thread runOnUiThread runs at once, so reading stops as soon as the last
        // pending item is found.
        if (unscannedItems.size() == 0) {
            runOnUiThread(() -> {
                stopReading();
            });
        }
        // Counters and list refresh when the handler next runs, after this call returns.
        uiHandler.sendEmptyMessage(20);
    }

    /**
     * Used by back press and both back views; the result code is 4 with the launch intent as data.
     */
    private void finishWithToken() {
        launchIntent.putExtra("test", "test");
        setResult(4, launchIntent);
        finish();
    }

    /**
     * Returns false only when fine location is missing on API 23 and up, after requesting it with
     * code 100; the location-off dialog is shown on its own and does not change the result.
     */
    private boolean checkLocationPermission() {
        boolean fineLocationGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        100);
                fineLocationGranted = false;
            }
        }
        if (!isLocationEnabled()) {
            SoundPlayer.showAlertDialog(this, R.string.get_location_permission, getString(R.string.tips_open_the_ocation_permission), R.drawable.webtext,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Request code 3; onActivityResult here reacts only to code 1.
                            startActivityForResult(intent, 3);
                        }
                    });
        }
        return fineLocationGranted;
    }

    /**
     * Exactly one of the two loop buttons is visible, chosen by scanning.
     */
    private void updateButtons() {
        if (!scanning) {
            startLoopButton.setVisibility(View.VISIBLE);
            stopLoopButton.setVisibility(View.GONE);
        } else {
            startLoopButton.setVisibility(View.GONE);
            stopLoopButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Views are looked up first because ConnectTask and the key callback touch them; the lists are
     * created before ConnectTask starts, since loadTasks fills them.
     */
    private void initViews() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        backText = findViewById(R.id.back);
        backText.setOnClickListener(this);
        leftBackImage = findViewById(R.id.left_back);
        leftBackImage.setOnClickListener(this);
        unconnectedImage = findViewById(R.id.unble);
        connectedImage = findViewById(R.id.ble);
        statusText = findViewById(R.id.tvAddress);
        totalText = findViewById(R.id.total_num);
        scanCountText = findViewById(R.id.scan_num);
        unscanCountText = findViewById(R.id.unscan_num);

        stopButton = findViewById(R.id.btn_stop);
        stopButton.setOnClickListener(this);
        startLoopButton = findViewById(R.id.btnInventoryLoop);
        stopLoopButton = findViewById(R.id.btStop);
        startLoopButton.setOnClickListener(this);
        stopLoopButton.setOnClickListener(this);

        searchButton = findViewById(R.id.btn_search);
        searchButton.setOnClickListener(this);
        updateButtons();

        scannedItems = new ArrayList<EquipmentItem>();
        unscannedItems = new ArrayList<EquipmentItem>();
        // The adapter holds this same list object, so additions show after notifyDataSetChanged.
        adapter = new EquipmentAdapter(this, scannedItems);
        ListView scannedListView = findViewById(R.id.new_devices);
        View headerView = View.inflate(this, R.layout.equ_elem_header, null);
        // The header sits at ListView position 0; adapter indices are unaffected because the
        // ListView offsets them.
        scannedListView.addHeaderView(headerView);
        scannedListView.setAdapter(adapter);

        // Loads the task items, then tries the saved reader address.
        ConnectTask task = new ConnectTask();
        task.execute();
        //扫描按钮
        readerManager.setKeyEventCallback(keycode -> {
            if (readerManager.getConnectStatus() == ConnectionStatus.CONNECTED) {
                if (scanning) {
                    stopReading();
                } else {
                    if (readerManager.startInventoryTag()) {
                        // The null check keeps a single read thread; scanning turns true only when
                        // a thread is created.
                        if (readThread == null) {
                            scanning = true;
                            readThread = new ReadThread();
                            readThread.start();
                        }
                    }
                    updateButtons();
                }
            } else {
                Toast.makeText(RFIDActivity.this, "请先连接蓝牙", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * From KitKat on, a missing LOCATION_MODE setting counts as off; before that, any non-empty
     * allowed-providers string counts as on.
     */
    private boolean isLocationEnabled() {
        int locationMode = 0;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Clearing scanning first is what ends ReadThread's loop, since SystemClock.sleep ignores
     * interrupts; the 50 ms sleep blocks the caller before the buttons update.
     */
    private void stopReading() {
        scanning = false;
        readerManager.stopInventory();
        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
            SystemClock.sleep(50);
        }
        updateButtons();
    }

    /**
     * Back finishes with the result from finishWithToken instead of the default finish.
     */
    @Override
    public void onBackPressed() {
        finishWithToken();
    }

    /**
     * btn_stop shows the countdown and disconnects when tapped; btn_search opens the picker only
     * when idle, not connecting, and with location permission.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_stop:
                if (readerManager.getConnectStatus() == ConnectionStatus.CONNECTED) {
                    resetScan(true);
                }
                break;
            case R.id.btn_search:
                if (scanning) {
                    showMessage(R.string.title_stop_read_card);
                } else {
                    if (readerManager.getConnectStatus() == ConnectionStatus.CONNECTING) {
                        showMessage(R.string.connecting);
                    } else {
                        //点击按钮时，检查权限
                        if (checkLocationPermission()) {
                            openBluetoothPicker(false);
                        }
                    }
                }
                break;
            case R.id.btnInventoryLoop:
                if (readerManager.getConnectStatus() == ConnectionStatus.CONNECTED) {
                    if (scanning) {
                        Toast.makeText(RFIDActivity.this, "正在盘点", Toast.LENGTH_SHORT).show();
                        // Returning here skips updateButtons, which already show the stop button
                        // while scanning.
                        return;
                    }
                    if (readerManager.startInventoryTag()) {
                        if (readThread == null) {
                            scanning = true;
                            readThread = new ReadThread();
                            readThread.start();
                        }
                    }
                } else {
                    Toast.makeText(RFIDActivity.this, "请先连接蓝牙！", Toast.LENGTH_SHORT).show();
                }
                // Runs also when startInventoryTag failed, so the buttons match scanning.
                updateButtons();
                break;
            case R.id.btStop:
                stopReading();
                break;
            case R.id.back:
            case R.id.left_back:
                finishWithToken();
                break;
        }
    }

    /**
     * Polls the reader buffer until scanning turns false; a null list means nothing buffered and
     * costs a 1 ms sleep. Tags are posted, not matched here, so matching and list changes stay on
     * the main thread.
     */
    class ReadThread extends Thread {
        public void run() {
            loopCount = 0;
            while (scanning) {
                List<TagInfo> list = readerManager.readTagFromBufferList();
                if (list == null) {
                    SystemClock.sleep(1);
                    continue;
                }
                for (int k = 0; k < list.size(); k++) {
                    tagHandler.sendMessage(tagHandler.obtainMessage(1, list.get(k)));
                }
            }
        }
    }


    /**
     * token and taskId must be read before initViews, because ConnectTask sends them at once; the
     * reader is initialized before its key callback is set.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rfidactivity);
        launchIntent = getIntent();
        token = launchIntent.getStringExtra("token");
        taskId = launchIntent.getStringExtra("taskId");
        readerManager.init(getApplicationContext());
        SoundPlayer.loadSounds(getApplicationContext());
        initViews();
    }

    /**
     * Clearing scanning lets ReadThread leave its loop before the reader is freed.
     */
    @Override
    protected void onDestroy() {
        scanning = false;
        readerManager.stopInventory();
        readerManager.free();
        SoundPlayer.release();
        super.onDestroy();
    }

    /**
     * Once null, refreshCountdown stops showing the countdown and no new task replaces it in this
     * class.
     */
    public void cancelTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Status callback passed to every connect; the views change on the main thread, and o is the
     * BluetoothDevice.
     */
    class ConnectionListener implements StatusListener<Object> {
        @Override
        public void onStatusChanged(final ConnectionStatus connectionStatus, final Object o) {
            runOnUiThread(new Runnable() {
                public void run() {
                    BluetoothDevice btDev = (BluetoothDevice) o;
                    if (connectionStatus == ConnectionStatus.CONNECTED) {
                        // %S prints the device name in upper case.
                        statusText.setText(String.format("蓝牙已连接 %S", btDev.getName()));
                        statusText.setTextColor(getColor(R.color.blue_1));
                        unconnectedImage.setVisibility(View.GONE);
                        connectedImage.setVisibility(View.VISIBLE);
                        showMessage(R.string.connect_success);
                        stopButton.setVisibility(View.VISIBLE);
                        searchButton.setVisibility(View.GONE);
                        // The saved address is what ConnectTask reconnects to on the next launch.
                        SharedPrefsHelper.putPreference(RFIDActivity.this, "ble_address", btDev.getAddress());
                    } else if (connectionStatus == ConnectionStatus.DISCONNECTED) {
                        statusText.setText("蓝牙未连接");
                        statusText.setTextColor(getColor(R.color.black_1));
                        // A dropped link also stops any running inventory.
                        stopReading();
                        unconnectedImage.setVisibility(View.VISIBLE);
                        connectedImage.setVisibility(View.GONE);
                        stopButton.setVisibility(View.GONE);
                        searchButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Handles only the device list, code 1, with RESULT_OK; an existing connection is dropped
     * first, then the chosen address is connected.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                //蓝牙地址
                if (null == data) {
                    return;
                }
                if (readerManager.getConnectStatus() == ConnectionStatus.CONNECTED) {
                    resetScan(true);
                }
                String address = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);

                // 要使用sdk的方法，首先需要获得一个蓝牙设备对象
                bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                // Shows the connecting state until ConnectionListener reports the outcome.
                statusText.setText(String.format("蓝牙正在连接 %S", bluetoothDevice.getName()));

                connectDevice(address);
            }
        }
    }

    /**
     * The inventory server's address: a setting, by default the production server.
     */
    private String serverAddress() {
        return (String) SharedPrefsHelper.getPreference(this, "server_address", "https://inventory.example");
    }

    /**
     * Posts the item id with code "normal"; qrCode is not sent, only used to key the callback's
     * state changes.
     */
    public void submitCheck(Integer id, String qrCode) throws JSONException {
        String json = new JSONObject()
                .put("panDianDepartEquId", id)
                .put("panDianCode", "normal")
                .toString();
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);
        Request.Builder builder = new Request.Builder();
        builder.url(serverAddress() + "/v2/pandians");
        builder.post(body);
        builder.addHeader("token", token);
        Request request = builder.build();
        // markScanned runs on the main thread for a successful response only; an error status or an
        // IOException puts the key back to false, so the next read retries.
        httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // string() reads the whole body for the log before the status is checked.
                    Log.i("put 返回结果：", response.body().string());
                    if (response.isSuccessful()) {
                        runOnUiThread(() -> markScanned(qrCode));
                    } else {
                        scanStates.put(qrCode, false);
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    scanStates.put(qrCode, false);
                }
            }
        );
    }

    /**
     * Cancels the countdown and disconnects; ConnectionListener then resets the views on
     * DISCONNECTED.
     */
    public void resetScan(boolean resetBle) {
        cancelTimer();
        readerManager.disconnect();
    }


    /**
     * A request while connecting only shows a message; otherwise connect uses the shared listener.
     */
    public void connectDevice(String blAddress) {
        ConnectionStatus status = readerManager.getConnectStatus();
        if (status == ConnectionStatus.CONNECTING) {
            showMessage(R.string.connecting);
        } else {
            readerManager.connect(blAddress, connectionListener);
        }
    }

    /**
     * Blocking call, so it runs only from ConnectTask.doInBackground. A response without the items
     * throws, as a network failure does. Items coded "unPanDian"
     * start unscanned with state false. All others count as already scanned with state true. Items
     * sharing a qrCode share one scanStates entry.
     */
    public void loadTasks() throws IOException {
        // The task id is appended to the path; the token header authorizes the request.
        String url = serverAddress() + "/app/pandians-equ/" + taskId;
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.addHeader("token", token);
        Request request = builder.build();
        // execute blocks; try-with-resources closes the response even when parsing throws.
        try (Response response = httpClient.newCall(request).execute()) {
            String string = response.body().string();
            Log.i("返回整个task设备", string);
            JSONObject object = new JSONObject(string);
            JSONArray array = object.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                Integer id = json.getInt("panDianDepartEquId");
                String name = json.getString("equName");
                String model = json.getString("model");
                String panDianCode = json.getString("panDianCode");
                String qrCode = json.getString("qrCode");
                EquipmentItem item = new EquipmentItem(id, name, model, panDianCode, qrCode);
                Log.i("二维码：", item.qrCode);
                // Only the exact code "unPanDian" counts as pending.
                if (panDianCode.equals("unPanDian")) {
                    unscannedItems.add(item);
                    scanStates.put(item.getQrCode(), false);
                } else {
                    scannedItems.add(item);
                    scanStates.put(item.getQrCode(), true);
                }
            }
        } catch (JSONException e) {
            // Wrapped so callers handle one exception type for network and parse failures.
            throw new IOException(e);
        }
    }

    /**
     * Loads the task items, then auto-connects to the saved reader while a progress dialog blocks
     * the screen; the Integer result is 0, -1 or -2 and picks the toast in onPostExecute.
     */
    public class ConnectTask extends AsyncTask<String, Integer, Integer> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(RFIDActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("正在加载数据...");
            // Touching outside does not close the dialog; only onPostExecute cancels it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                loadTasks();
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(RFIDActivity.this, "加载数据失败！", Toast.LENGTH_SHORT).show());
            }
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sent from this background thread; uiHandler refreshes the counters on the main
            // thread.
            uiHandler.sendEmptyMessage(20);
            runOnUiThread(() -> progressDialog.setMessage("正在蓝牙连接..."));
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int connectionType = -1;
            String bleAddress = (String) SharedPrefsHelper.getPreference(RFIDActivity.this, "ble_address", "");
            Log.i("=========>bleAddress: ", bleAddress);
            // Only a saved address is tried; with none the result stays -1.
            if (!TextUtils.isEmpty(bleAddress)) {
                readerManager.connect(bleAddress, connectionListener);
                // a timeout without a final state also counts as success
                connectionType = 0;
                //等待结果
                for (int i = 0; i < 60; i++) {
                    SystemClock.sleep(1000);
                    if (readerManager.getConnectStatus() == ConnectionStatus.CONNECTED) {
                        connectionType = 0;
                        break;
                    } else if (readerManager.getConnectStatus() == ConnectionStatus.DISCONNECTED) {
                        // DISCONNECTED during the wait means the saved device could not be
                        // reached.
                        connectionType = -2;
                        break;
                    }
                }
                return connectionType;
            }
            return connectionType;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            progressDialog.cancel();
            switch (result) {
                case -2:
                    Toast.makeText(RFIDActivity.this, "连接失败！", Toast.LENGTH_SHORT).show();
                    // A failed address is removed so the next launch does not try it again.
                    SharedPrefsHelper.removePreference(RFIDActivity.this, "ble_address");
                    break;
                case -1:
                    Toast.makeText(RFIDActivity.this, "请先连接蓝牙！", Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    Toast.makeText(RFIDActivity.this, "连接成功！", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Holds what a row shows plus the id posted back in submitCheck.
     */
    class EquipmentItem {
        private Integer id;
        private String name;
        private String model;
        private String qrCode;

        public EquipmentItem(Integer id, String name, String model, String status, String qrCode) {
            this.id = id;
            this.name = name;
            this.model = model;
            this.qrCode = qrCode;
        }

        public String getModel() {
            return model;
        }

        public String getName() {
            return name;
        }

        public Integer getId() {
            return id;
        }

        public String getQrCode() {
            return qrCode;
        }
    }

    /**
     * Adapter over scannedItems; count is frozen between notifyDataSetChanged calls.
     */
    class EquipmentAdapter extends BaseAdapter {

        LayoutInflater inflater;
        List<EquipmentItem> items;
        // The size when the list was last told of a change: items grows off the main thread, and
        // a ListView whose adapter's count changes before notifyDataSetChanged throws.
        int count;

        public EquipmentAdapter(Context context, List<EquipmentItem> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public void notifyDataSetChanged() {
            // The snapshot is taken before the base call so the views redraw with the new size.
            count = items.size();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as id; items have no stable ids here.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // Reuses a recycled row when given; otherwise inflates one without a parent.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.equ_elem, null);
            }

            // i is an adapter index; the ListView has already taken the header position away.
            EquipmentItem item = items.get(i);

            TextView qrCode = convertView.findViewById(R.id.qr_code);
            TextView name = convertView.findViewById(R.id.equ_name);
            TextView model = convertView.findViewById(R.id.equ_model);

            qrCode.setText(item.getQrCode());
            name.setText(item.getName());
            model.setText(item.getModel());
            return convertView;
        }

    }
}
