/*
 * Builds a fuel-order QR code and saves it as an image. The user picks one of their cars and a
 * fuel type, types a name and a litre amount, and presses the button. The fuel types and the
 * station come from the launching intent's "types" and "station" extras, and the cars come from
 * the current user. The button's handler turns the fields into labelled text lines, encodes them
 * as a 400-pixel QR bitmap, shows it, and writes a JPEG named after the click time into the app's
 * oil-code directory. The top bar opens MyOilCodeActivity or closes the screen.
 */
package com.example.hddriverassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.util.OtherUtils;
import com.example.view.Topbar;
import com.example.view.Topbar.TopBarOnClickListener;
import com.zxing.encoding.EncodingHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 生成加油的二维码界面
 */
@SuppressLint("SimpleDateFormat") 
public class GenOilCodeActivity extends Activity implements OnClickListener{

    private Topbar mTopbar;
    private TextView stationTV,timeTV;
    private EditText nameET,oilET;
    private Button genOilCodeBtn;
    private Spinner mCardSpinner,mOilTypeSpinner;
    private ArrayList<String> mCarDatas,mOilTypeDatas;
    private ArrayAdapter<String> mCarAdapter,mOilTypeAdapter;
    private String station;
    private ImageView codeIV;
    /**
     * One formatter gives both the time shown on screen and the time in the encoded text, as
     * year-month-day and 24-hour clock with seconds.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_gen_oil_code);
        // initViews must run first, because initDatas fills the spinners and the station label
        // that it looks up.
        initViews();
        initDatas();
    }

    private void initDatas() {
        mCarDatas = new ArrayList<String>();
        // Entries are built in the order of the user's cars list, so spinner position i stands for
        // cars.get(i); onClick depends on this to find the plate.
        for(int i=0;i < MyApplication.getCurrentUser().cars.size();i++){
            mCarDatas.add(MyApplication.getCurrentUser().cars.get(i).name + "\n" + MyApplication.getCurrentUser().cars.get(i).licencePlate);
        }
        mCarAdapter = new ArrayAdapter<String>(this, R.layout.item_simple_text, mCarDatas);
        mCardSpinner.setAdapter(mCarAdapter);
        
        // The fuel-type spinner is backed by the list passed in the intent, and onClick indexes
        // the same list by the selected position.
        mOilTypeDatas = getIntent().getStringArrayListExtra("types");
        station = getIntent().getStringExtra("station");
        stationTV.setText(station);
        mOilTypeAdapter = new ArrayAdapter<String>(this, R.layout.item_simple_text, mOilTypeDatas);
        mOilTypeSpinner.setAdapter(mOilTypeAdapter);
    }

    private void initViews() {
        mTopbar = (Topbar) findViewById(R.id.mTopbar);
        mCardSpinner = (Spinner) findViewById(R.id.mCardSpinner);
        nameET = (EditText) findViewById(R.id.nameET);
        mOilTypeSpinner = (Spinner) findViewById(R.id.mOilTypeSpinner);
        oilET = (EditText) findViewById(R.id.oilET);
        timeTV = (TextView) findViewById(R.id.timeTV);
        genOilCodeBtn = (Button) findViewById(R.id.genOilCodeBtn);
        stationTV = (TextView) findViewById(R.id.stationTV);
        codeIV = (ImageView) findViewById(R.id.codeIV);
        
        genOilCodeBtn.setOnClickListener(this);
        
        mTopbar.setOnClickListener(new TopBarOnClickListener() {
            
            @Override
            public void rightClick() {
                Intent myOilCodeIntent = new Intent(GenOilCodeActivity.this, MyOilCodeActivity.class);
                startActivity(myOilCodeIntent);
            }
            
            @Override
            public void leftClick() {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.genOilCodeBtn:
            String oil = oilET.getText().toString();
            String name = nameET.getText().toString();
            // The plate is read back from the cars list by spinner position, not parsed from the
            // two-line spinner label.
            String car = MyApplication.getCurrentUser().cars.get(mCardSpinner.getSelectedItemPosition()).licencePlate;
            String type = mOilTypeDatas.get(mOilTypeSpinner.getSelectedItemPosition());
            // One timestamp serves both the time text and the file name, so a saved file matches
            // the time encoded in it.
            long timestamp = System.currentTimeMillis();
            String time = sdf.format(timestamp);
            // Only empty fields are rejected; a name or amount made only of spaces passes.
            if("".equals(oil) || "".equals(name)){
                Toast.makeText(this, "生成二维码失败,请填写完整....", Toast.LENGTH_SHORT).show();
            }else{
                String data = "姓名:" + name + "\n车牌:"+ car + "\n加油站:" + station + "\n类型:" + type + "\n加油数:" + oil + "升\n时间:" + time;
                try {
                    Bitmap codeBitmap = EncodingHandler.createQRCode(data, 400);
                    codeIV.setImageBitmap(codeBitmap);
                    
                    // The file name is the raw millisecond count, for example 1700000000000 gives
                    // "1700000000000.jpg".
                    File codeFile = new File(MyApplication.getmOilCodeDir(),String.valueOf(timestamp) + ".jpg");
                    // A white background is added before JPEG compression at quality 90.
                    FileOutputStream codeOut = new FileOutputStream(codeFile);
                    OtherUtils.addBackground2Bitmap(codeBitmap, Color.WHITE).compress(CompressFormat.JPEG, 90, codeOut);
                    codeOut.close();
                    
                    // This runs only after the file is written; if saving throws, the new code
                    // stays shown while the time label keeps its old value.
                    timeTV.setText(time);
                } catch (Exception e) {
                    // Failures are only logged, and the user gets no message.
                    e.printStackTrace();
                }
            }
            break;
        }
    }
    
}
