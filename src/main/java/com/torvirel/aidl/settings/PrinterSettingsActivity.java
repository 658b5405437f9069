/*
 * Lets the user choose a serial device and baud rate for the printer, test or save that pair, and
 * toggle the permit_cmd flag. Spinner picks go into the activity fields devcie and baudrate rather
 * than into SerialPortParam's path and baud fields; only SerialPortParam.Name is written. initData
 * fills the spinners, then initDefalutValues restores the device_printer_params pair and the
 * permit_cmd radio state. The test button opens the port on a background thread, prints a
 * self-check page when the printer reports available, and only then saves the pair. Save stores
 * the pair without any check.
 */
package com.torvirel.aidl.settings;

import android.app.Activity;
import android.os.Bundle;
import android.serialport.api.SerialPortFinder;
import android.serialport.api.SerialPortParam;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvirel.aidl.ClientConfig;
import com.torvirel.aidl.ExecutorFactory;
import com.torvirel.aidl.R;
import com.ixrorex.provider.ZkcSdkHelper;

public class PrinterSettingsActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    public static final String TAG = "PrinterSettingsActivity";

    Spinner spinner_name, spinner_baud;
    EditText etPrinterSwitchCmd;
    RadioGroup rgPermitCmd;
    Button btnPrinterTest, btnSave;
    RadioButton rbPermitNo, rbPermitYes;
    TextView tvPrinterInfo;
    ZkcSdkHelper zkcSdkHelper;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_config);
        zkcSdkHelper = new ZkcSdkHelper(this);
        initView();
        initData();
    }

    private void initView() {
        spinner_name = (Spinner) findViewById(R.id.spinner_serialport_name);
        spinner_baud = (Spinner) findViewById(R.id.spinner_serialport_baud);
        btnPrinterTest = (Button) findViewById(R.id.btnPrinterTest);
        etPrinterSwitchCmd = (EditText) findViewById(R.id.etPrinterSwitchCmd);
        rgPermitCmd = (RadioGroup) findViewById(R.id.rgPermitCmd);
        btnSave = (Button) findViewById(R.id.btnSave);
        rbPermitNo = (RadioButton) findViewById(R.id.rbPermitNo);
        rbPermitYes = (RadioButton) findViewById(R.id.rbPermitYes);
        tvPrinterInfo = (TextView) findViewById(R.id.tvPrinterInfo);
        btnPrinterTest.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        rgPermitCmd.setOnCheckedChangeListener(this);
    }

    private void initData() {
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
                // The chosen path stays local to this activity; only the name taken from entries
                // at the same index goes to the shared SerialPortParam.
                devcie = (String) spinner_name.getItemAtPosition(position);
                SerialPortParam.Name = entries[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spinner_baud.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String item = spinner_baud.getItemAtPosition(position).toString();
                // Each baudrates_value item must be an integer string, or parseInt throws.
                baudrate = Integer.parseInt(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        initDefalutValues();
    }

    private void initDefalutValues() {
        //初始化读取默认值
        String data = ClientConfig.getString("device_printer_params", "/dev/ttyMT0" + "|" + "230400");
        // The pipe is escaped because split takes a regex; the default "/dev/ttyMT0|230400" yields
        // ["/dev/ttyMT0", "230400"].
        String[] configs = data.split("\\|");
        Log.e(TAG, configs[0] + ":" + configs[1]);
        // The spinner listeners are already set, so these selections also fill devcie and baudrate
        // once the spinners report them.
        if (configs.length > 1) {
            setDefaultItem(spinner_name, configs[0]);
            setDefaultItem(spinner_baud, configs[1]);
        }
        // A missing permit_cmd value counts as true. Checking a radio button here fires
        // onCheckedChanged, registered in initView, which writes the same value back.
        boolean permit = ClientConfig.getBoolean("permit_cmd", true);
        if (permit) {
            rbPermitYes.setChecked(true);
        } else {
            rbPermitNo.setChecked(true);
        }
    }

    /**
     * Linear search on each item's string form; the first match is selected with animation, and
     * with no match the current item stays selected.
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
     * Created at construction, before onCreate reaches initData.
     */
    public SerialPortFinder mSerialPortFinder = new SerialPortFinder();

    /**
     * devcie is null and baudrate 0 until the spinners report a selection. The test task reads
     * both when it runs, not when the button is clicked.
     */
    String devcie;
    int baudrate;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPrinterTest: {
                //打印机打开串口，检测状态，打印自检测试页
                ExecutorFactory.executeThread(new Runnable() {
                    @Override
                    public void run() {
                        String pRet = zkcSdkHelper.openPrinterSerialPort(devcie, baudrate);
                        if (!TextUtils.isEmpty(pRet)) {
                            boolean check = zkcSdkHelper.checkPrinterAvailable();
                            // The test saves a device/baud pair only when the port opened and the
                            // printer passed the availability check.
                            if (check) {
                                zkcSdkHelper.printerSelfChecking();
                                ClientConfig.setValue("device_printer_params", devcie + "|" + baudrate);
                            }
                        }
                    }
                });
            }
            break;
            case R.id.btnSave: {
                // Saves without testing, in the same path|baud form that initDefalutValues splits.
                ClientConfig.setValue("device_printer_params", devcie + "|" + baudrate);
            }
            break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // i is the id of the newly checked button; any other id leaves permit_cmd unchanged.
        switch (i) {
            case R.id.rbPermitYes:
                ClientConfig.setValue("permit_cmd", true);
                break;
            case R.id.rbPermitNo:
                ClientConfig.setValue("permit_cmd", false);
                break;
        }
    }
}
