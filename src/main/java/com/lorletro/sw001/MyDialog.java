/*
 * Shows a small dialog for one device, identified by the address given to setAddr, where the user
 * can rename it or choose a camera or picture action. Callers set the address, current name and
 * handler with the chained setters before the dialog is first shown, because onCreate reads them
 * at that point. A rename is written to the database row for that address and reported to the
 * handler. The two image buttons only post a message to the handler and close the dialog.
 */
package com.lorletro.sw001;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorletro.fdzpq.R;
import com.lorletro.tools.DBAdapter;
import com.lorletro.tools.tools;

public class MyDialog extends Dialog {

	private ImageView img_camera;
	private ImageView img_picture;
	private ImageView img_close_x;
	public EditText et_name;
    /**
     * Row key for every database update here, and the addr value in every message sent; set it
     * with setAddr before showing the dialog.
     */
    public String sDeviceAdrr = "";
    public int type = 0;
    public String name = "";
    /**
     * Receives every result: what 5 after a rename, what 1 with the address for the camera button,
     * and an empty what 2 for the picture button. It is used without a null check, so it must be
     * set before any of these run.
     */
    public Handler mHandler;
    public DBAdapter dbAdapter;
    public Context context;
    
    public MyDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

    /**
     * The setters return this, so they can be chained before show().
     */
    public MyDialog setAddr(String addr){
		this.sDeviceAdrr = addr;
		return this;
	}
    
    public MyDialog setmHandler(Handler mHandler){
		this.mHandler = mHandler;
		return this;
	}
    
    public MyDialog setName(String name){
		this.name = name;
		return this;
	}
    
    public MyDialog(Context context) {
    	super(context);
    	this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);
		// The shared adapter stays open for the other screens; its close() does nothing.
		dbAdapter = DBAdapter.init(context);
		dbAdapter.open();
		et_name =  (EditText) findViewById(R.id.editText1);	
		img_close_x = (ImageView) findViewById(R.id.cloes_x);
		img_camera = (ImageView) findViewById(R.id.dig_camera);	
		img_picture = (ImageView) findViewById(R.id.dig_pictrue);
		img_camera.setOnClickListener(myOnClickListener);
		img_picture.setOnClickListener(myOnClickListener);
	    et_name.setText(name);
	    // Moves the cursor to the end of the prefilled name so that typing appends to it; the
	    // instanceof guard skips this when the text is not spannable.
	    CharSequence text = et_name.getText();
	    if (text instanceof Spannable) { 
	    	Spannable spanText = (Spannable)text;   
	    	Selection.setSelection(spanText, text.length());   
	    }
	    img_close_x.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mydismiss();
			}
		});
	    et_name.addTextChangedListener(new TextWatcher(){
            private String etName = "";
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			
			});
	    et_name.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				// every key press arrives twice (down and up), save only once, on up
				if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
					saveName(sDeviceAdrr, et_name.getText().toString());
				}
				// Returning false leaves the key unconsumed, so the EditText still gets its normal
				// handling of Enter.
				return false;
			}
		});
	    uiupdata();
	}
    
    /**
     * Close and dismiss go together; the shared database stays open.
     */
    public void mydismiss(){
    	dbAdapter.close();
    	this.dismiss();
    }
    
    public void uiupdata(){
	}
    
    /**
     * Writes only the type column of the addr row and sends nothing to the handler.
     */
    public void saveImgType(int type,String addr) {
		ContentValues newValues = new ContentValues();
		newValues.put("type", type);
		dbAdapter.updateOneData(addr,newValues);
	}
    
    /**
     * Writes the new name into the deviceName column of the addr row, then posts what 5 with a
     * Bundle holding addr and name. The dialog stays open afterwards.
     */
    public void saveName(String addr,String name) {
		ContentValues newValues = new ContentValues();
		newValues.put("deviceName", name);
		dbAdapter.updateOneData(addr,newValues);
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("addr", addr);
		data.putString("name", name);
		msg.what = 5;
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
    
    /**
     * Shared by the camera and picture buttons. It vibrates, then posts what 1 with the device
     * address or an empty what 2, and closes the dialog through mydismiss.
     */
    private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			tools.doVibrator(true,context);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("addr", sDeviceAdrr);
			switch (v.getId()) {
			case R.id.dig_camera:
				msg = new Message();
				data = new Bundle();
				data.putString("addr",sDeviceAdrr);
				msg.setData(data);
				msg.what = 1;
				mHandler.sendMessage(msg);
				mydismiss();
				break;
			case R.id.dig_pictrue:
				mHandler.sendEmptyMessage(2);
				mydismiss();
				break;
			default:
				break;
			}
		}
	};

}
