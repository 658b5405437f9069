/*
 * Lets the user pick a serial device path and a baud rate, and writes each spinner choice at once
 * into the static SerialPortParam fields. onCreate binds the views and buttons before initData
 * fills the spinners from SerialPortFinder and the baud rate resource array. initData then
 * preselects the pair stored under device_id_params. The Save button writes SerialPortParam.Path
 * and Baudrate back under that key in the same path|baud form that initData parses, so the next
 * visit preselects them.
 */
package com.torvirel.aidl.settings;

import android.app.Activity;
import android.os.Bundle;
import android.serialport.api.SerialPortFinder;
import android.serialport.api.SerialPortParam;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.torvirel.aidl.ClientConfig;
import com.torvirel.aidl.R;
import com.ixrorex.provider.ZkcSdkHelper;

public class IDCardSettingsActivity extends Activity implements View.OnClickListener {
    public static final String TAG = "IDCardSettingsActivity";

    Spinner spinner_name, spinner_baud;
    Button btnIdTest, btnSave;
    ZkcSdkHelper zkcSdkHelper;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_config);
        zkcSdkHelper = new ZkcSdkHelper(this);
        initView();
        initData();
    }

    private void initView() {
        spinner_name = (Spinner) findViewById(R.id.spinner_serialport_name);
        spinner_baud = (Spinner) findViewById(R.id.spinner_serialport_baud);
        btnIdTest = (Button) findViewById(R.id.btnIdTest);
        btnSave = (Button) findViewById(R.id.btnSave);
        btnIdTest.setOnClickListener(this);
        btnSave.setOnClickListener(this);
    }

    private void initData() {
        // entries gives display names and entryValues the paths. The spinner shows paths, and
        // entries[position] is assumed to name the same device at that index.
        final String[] entries = mSerialPortFinder.getAllDevices();
        final String[] entryValues = mSerialPortFinder.getAllDevicesPath();
        //搜索串口设备文件列表
        ArrayAdapter<String> allDevicesMath = new ArrayAdapter<String>(this,
                R.layout.adapter_listview, R.id.textview_itemname, entryValues);
        spinner_name.setAdapter(allDevicesMath);
        //从配置文件中获取所有波特率
        String baudrates[] = getResources().getStringArray(R.array.baudrates_value);
        ArrayAdapter<String> baudratesAdapter = new ArrayAdapter<String>(this,
                R.layout.adapter_listview, R.id.textview_itemname, baudrates);
        spinner_baud.setAdapter(baudratesAdapter);
        spinner_name.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                SerialPortParam.Path = (String) spinner_name.getItemAtPosition(position);
                SerialPortParam.Name = entries[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spinner_baud.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Each baudrates_value item must parse as an int, or this listener throws.
                SerialPortParam.Baudrate = Integer.parseInt(spinner_baud.getItemAtPosition(position).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        //初始化默认值
        String data = ClientConfig.getString("device_id_params", "/dev/ttyMT0" + "|" + "230400");
        // split takes a regex, hence the escaped pipe; the default "/dev/ttyMT0|230400" splits
        // into ["/dev/ttyMT0", "230400"].
        String[] configs = data.split("\\|");
        Log.e(TAG, configs[0] + ":" + configs[1]);
        // Both listeners are already registered, so preselecting the stored entries also refreshes
        // SerialPortParam with them when the spinners report the selection.
        if (configs.length > 1) {
            setDefaultItem(spinner_name, configs[0]);
            setDefaultItem(spinner_baud, configs[1]);
        }
    }

    /**
     * Selects the first item whose string form equals value's string form; if none matches, the
     * spinner stays on its current item.
     */
    public static void setDefaultItem(Spinner sp, Object value) {
        for (int i = 0; i < sp.getCount(); i++) {
            String item = sp.getItemAtPosition(i).toString();
            if (item.equals("" + value)) {
                sp.setSelection(i, true);
                break;
            }
        }
    }

    /**
     * Initialized at construction, before onCreate runs initData.
     */
    public SerialPortFinder mSerialPortFinder = new SerialPortFinder();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnIdTest:
                break;
            case R.id.btnSave:
                // Saves whatever SerialPortParam holds at click time. These fields are static and
                // CustomScreenSettingsActivity writes them too, so they hold the last spinner
                // selection made on either screen, stored as for example "/dev/ttyMT0|230400".
                ClientConfig.setValue("device_id_params", SerialPortParam.Path+"|"+SerialPortParam.Baudrate);
                break;
        }
    }
}
