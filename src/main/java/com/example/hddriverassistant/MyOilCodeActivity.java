/*
 * Lists the QR-code image files in the app's code directory, showing each one by the date-time
 * parsed from its file name, and lets the user view or delete it. initDatas reads the directory
 * into mFiles and builds parallel display strings in mDatas, so a row position indexes straight
 * into mFiles. A tap decodes the file into bitmap and shows it in codeDialog, whose dismissal
 * recycles that bitmap. A long press saves the position and asks for confirmation, then deletes
 * the file and re-reads the directory.
 */
package com.example.hddriverassistant;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.view.Topbar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 二维码管理界面，列出二维码图片文件
 */
public class MyOilCodeActivity extends Activity implements DialogInterface.OnClickListener, AdapterView.OnItemLongClickListener,
        DialogInterface.OnDismissListener, AdapterView.OnItemClickListener {

    private Topbar               mTopbar;
    private ListView             mListView;
    private TextView             tipTV;

    private AlertDialog          delConfirmDialog;

    private Dialog               codeDialog;
    private ImageView            imageView;

    private ArrayAdapter<String> mAdapter;
    private List<String>         mDatas;
    /**
     * Raw file names in directory order; row i of mDatas was built from mFiles[i].
     */
    private String[]             mFiles;
    private SimpleDateFormat     sdf      = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // 当前选中的item的position
    private int                  cntPosition;
    /**
     * Decoded image currently shown; recycled and cleared when codeDialog is dismissed.
     */
    private Bitmap               bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_oil_code);

        initViews();

        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        initDialog();
        initDatas();
    }

    private void initDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, R.style.mAlertDialog);
        builder.setMessage("是否需要删除该二维码?");
        builder.setCancelable(false);
        builder.setPositiveButton("是", this);
        // A null listener means "否" simply closes the dialog without touching any file.
        builder.setNegativeButton("否", null);
        delConfirmDialog = builder.create();

        codeDialog = new Dialog(this, R.style.CustomDialog);
        codeDialog.setCancelable(true);
        // One ImageView is reused for every image shown, and setContentView attaches it each time.
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        codeDialog.setOnDismissListener(this);
    }

    private void initDatas() {
        File codeDir = new File(MyApplication.getmOilCodeDir());
        mFiles = codeDir.list();
        mDatas = new ArrayList<String>();
        for (int i = 0; i < mFiles.length; i++) {
            // 把文件名的时间戳从文件名中单独拿出来
            long timestamp = Long.valueOf(mFiles[i].split("\\.")[0]);
            // The long is boxed, and DateFormat.format(Object) accepts a Number as milliseconds.
            mDatas.add(sdf.format(timestamp));
        }
        // A new adapter is built on every call, so initDatas also serves as the refresh after a
        // delete.
        mAdapter = new ArrayAdapter<String>(this, R.layout.item_simple_text, mDatas);
        mListView.setAdapter(mAdapter);

        if (mDatas.size() == 0) {
            tipTV.setVisibility(View.VISIBLE);
        } else {
            tipTV.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        mTopbar = (Topbar) findViewById(R.id.mTopbar);
        mListView = (ListView) findViewById(R.id.mListView);
        tipTV = (TextView) findViewById(R.id.tipTV);

        mTopbar.setRightIsVisible(false);
        mTopbar.setOnClickListener(new Topbar.TopBarOnClickListener() {

            @Override
            public void rightClick() {

            }

            @Override
            public void leftClick() {
                finish();
            }
        });
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button is wired to this listener, so reaching here means the deletion
        // was confirmed.
        File delFile = new File(MyApplication.getmOilCodeDir(), mFiles[cntPosition]);
        if (delFile.exists()) {
            delFile.delete();
        }
        // Re-reads the whole directory rather than removing one entry, so mFiles and mDatas stay
        // aligned.
        initDatas();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        cntPosition = position;
        delConfirmDialog.show();
        // Returns true, so the long press is consumed and does not also fire onItemClick.
        return true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The path is joined by plain concatenation, so getmOilCodeDir() must end with a separator
        // here. onClick uses File(parent, child) instead.
        bitmap = BitmapFactory.decodeFile(MyApplication.getmOilCodeDir() + mFiles[position]);
        imageView.setImageBitmap(bitmap);
        // The height is fixed at 400 pixels, and CENTER_INSIDE scales the image down to fit
        // without cropping.
        codeDialog.setContentView(imageView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, 400));
        codeDialog.show();
    }
}
