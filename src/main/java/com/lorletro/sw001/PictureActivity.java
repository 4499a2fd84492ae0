/*
 * Lets the user choose the screen background from five built-in styles or from a picture on the
 * device. The chosen style number is kept in two places: the sw001 preferences under style, and
 * the static DeviceUUID.style. setBG redraws the background and moves the selection marker to
 * match that number. Picking a picture goes out as an ACTION_GET_CONTENT request and comes back
 * through onActivityResult. There the picture is either loaded from the media store by its id
 * (style 6) or taken as a returned bitmap whose bytes are also stored in the database (style 7).
 */
package com.lorletro.sw001;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorletro.fdzpq.R;
import com.lorletro.tools.DBAdapter;
import com.lorletro.tools.DeviceUUID;
import com.lorletro.tools.tools;

import java.io.IOException;
import java.io.InputStream;

public class PictureActivity extends Activity {
	private RelativeLayout picture;
	private ImageView img_style1;
	private ImageView img_style2;
	private ImageView img_style3;
	private ImageView img_style4;
	private ImageView img_style5;
	private ImageView img_style6;
	private ImageView img_style_n1;
	private ImageView img_style_n2;
	private ImageView img_style_n3;
	private ImageView img_style_n4;
	private ImageView img_style_n5;
	private ImageView img_style_n6;
	/**
	 * Every write of the style key here also sets DeviceUUID.style to the same number.
	 */
	public SharedPreferences settings = null;
	public DBAdapter dbAdapter;
	private Context context ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_avtivity);
		// Application context, used only for the failure toast in onActivityResult.
		context = getApplicationContext();
		img_style1 =  (ImageView) findViewById(R.id.imageView11);
		img_style2 =  (ImageView) findViewById(R.id.imageView12);
		img_style3 =  (ImageView) findViewById(R.id.imageView33);
		img_style4 =  (ImageView) findViewById(R.id.imageView44);
		img_style5 =  (ImageView) findViewById(R.id.imageView55);
		img_style6 =  (ImageView) findViewById(R.id.imageView66);
		// The n views are selection markers, one per style. setBG shows ic_style_n on the marker
		// that matches the current style.
		img_style_n1 =  (ImageView) findViewById(R.id.imageViewn3);
		img_style_n2 =  (ImageView) findViewById(R.id.img_style2);
		img_style_n3 =  (ImageView) findViewById(R.id.img_style3);
		img_style_n4 =  (ImageView) findViewById(R.id.img_style4);
		img_style_n5 =  (ImageView) findViewById(R.id.img_style5);
		img_style_n6 =  (ImageView) findViewById(R.id.img_style6);
		picture = (RelativeLayout) findViewById(R.id.picture);
		img_style1.setOnClickListener(myOnClickListener);
		img_style2.setOnClickListener(myOnClickListener);
		img_style3.setOnClickListener(myOnClickListener);
		img_style4.setOnClickListener(myOnClickListener);
		img_style5.setOnClickListener(myOnClickListener);
		img_style6.setOnClickListener(myOnClickListener);
		settings = getSharedPreferences("sw001", MODE_PRIVATE);
		// Restores the background from the static style before the database is opened, which works
		// because setBG does not touch the adapter.
		setBG(DeviceUUID.style,DeviceUUID.imgId);
		dbAdapter = DBAdapter.init(this);
		dbAdapter.open();
	}

	@Override
	protected void onResume() {
		// Clears the shared flag before the base onResume runs, on every return to the foreground,
		// including after the picker closes.
		DeviceUUID.isCamera = false;
		super.onResume();
	}

	/**
	 * Clears all six markers through setIMG, then sets the background and marker for the given
	 * style; for example, style 3 gives ic_bg_3 and marker n3. Styles 6 and 7 both reuse the
	 * picture held in DeviceUUID.drawable together with the sixth marker. If no picture is held,
	 * the old background stays and no marker is shown. Any other number leaves only the cleared
	 * markers.
	 */
	private void setBG(int style ,String imgId){
		setIMG();
		switch (style) {
		case 1:
			picture.setBackgroundResource(R.drawable.ic_bg_1);
			img_style_n1.setBackgroundResource(R.drawable.ic_style_n);
			break;
		case 2:
			picture.setBackgroundResource(R.drawable.ic_bg_2);
			img_style_n2.setBackgroundResource(R.drawable.ic_style_n);
			break;
		case 3:
			picture.setBackgroundResource(R.drawable.ic_bg_3);
			img_style_n3.setBackgroundResource(R.drawable.ic_style_n);
			break;
		case 4:
			picture.setBackgroundResource(R.drawable.ic_bg_4);
			img_style_n4.setBackgroundResource(R.drawable.ic_style_n);
			break;
		case 5:
			picture.setBackgroundResource(R.drawable.ic_bg_5);
			img_style_n5.setBackgroundResource(R.drawable.ic_style_n);
			break;
		case 6:
			if ( DeviceUUID.drawable != null) {
				picture.setBackground(DeviceUUID.drawable);
				img_style_n6.setBackgroundResource(R.drawable.ic_style_n);
				}
			break;
		case 7:
			if ( DeviceUUID.drawable != null) {
				picture.setBackground(DeviceUUID.drawable);
				img_style_n6.setBackgroundResource(R.drawable.ic_style_n);
				}
			break;
		default:
			break;
		}
	}
	
	public void setIMG(){
		img_style_n1.setBackgroundResource(R.drawable.ic_style_null);
		img_style_n2.setBackgroundResource(R.drawable.ic_style_null);
		img_style_n3.setBackgroundResource(R.drawable.ic_style_null);
		img_style_n4.setBackgroundResource(R.drawable.ic_style_null);
		img_style_n5.setBackgroundResource(R.drawable.ic_style_null);
		img_style_n6.setBackgroundResource(R.drawable.ic_style_null);
	}
	
	/**
	 * Each built-in style button saves its number with commit, which writes synchronously, then
	 * updates the static copy and redraws. The sixth button only starts the picker, so the style
	 * changes only once a picture comes back.
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SharedPreferences.Editor mEditor = settings.edit();
			switch (v.getId()) {
			case R.id.imageView11:
				mEditor.putInt("style", 1);
				mEditor.commit();
				DeviceUUID.style = 1;
				setBG(DeviceUUID.style,DeviceUUID.imgId);
				break;
			case R.id.imageView12:
				mEditor.putInt("style", 2);
				mEditor.commit();
				DeviceUUID.style = 2;
				setBG(DeviceUUID.style,DeviceUUID.imgId);
				break;
			case R.id.imageView33:
				mEditor.putInt("style", 3);
				mEditor.commit();
				DeviceUUID.style = 3;
				setBG(DeviceUUID.style,DeviceUUID.imgId);
				break;
			case R.id.imageView44:
				mEditor.putInt("style", 4);
				mEditor.commit();
				DeviceUUID.style = 4;
				picture.setBackgroundResource(R.drawable.ic_bg_4);
				setBG(DeviceUUID.style,DeviceUUID.imgId);
				break;
			case R.id.imageView55:
				mEditor.putInt("style", 5);
				mEditor.commit();
				DeviceUUID.style = 5;
				setBG(DeviceUUID.style,DeviceUUID.imgId);
				break;
			case R.id.imageView66:
				openPictrue();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Request code 200 is the value onActivityResult matches. The crop and return-data extras ask
	 * the picker to return a bitmap in the result extras, which is the branch taken when the
	 * result has no URI.
	 */
	public void openPictrue(){
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.putExtra("crop", true); 
		intent.putExtra("return-data", true);
		
		
		startActivityForResult(intent, 200);
	}
	
	 /**
	  * Back launches the home screen in a new task and returns true, so the default Back handling,
	  * which would finish this activity, never runs. Other keys go to the default handling.
	  */
	 public boolean onKeyDown(int keyCode, KeyEvent e) {
       switch (keyCode) {
       case KeyEvent.KEYCODE_BACK:
           Intent home = new Intent(Intent.ACTION_MAIN);  
           home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
           home.addCategory(Intent.CATEGORY_HOME);  
           startActivity(home);  
           return true;
       }
      return super.onKeyDown(keyCode, e);
   }
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);  
		// Only results for request 200 that carry an Intent are handled.
		if(requestCode == 200 && data != null){
			Uri uri = data.getData();

			String documentPrefix = "/document/image:";
            String mediaPrefix = "/external/images/media/";
            if (uri == null) {
                Log.e("", " uri == null ");
                //use bundle to get data
                Bundle bundle = data.getExtras();
                // With no URI, falls back to a bitmap stored in the extras under data. If that is
                // missing too, nothing changes.
                if (bundle != null && bundle.get("data") != null) {
                    Bitmap photo = (Bitmap) bundle.get("data"); //get bitmap
					Drawable dw = new BitmapDrawable(photo);
                    picture.setBackground(dw);
					DeviceUUID.drawable = dw;


					// Style 7 is a picture held only as a bitmap. It is saved to preferences and
					// also, as bytes with type 0, into the database row keyed by the fixed string
					// below.
					DeviceUUID.style = 7;
					img_style_n6.setBackgroundResource(R.drawable.ic_style_n);
					setBG(DeviceUUID.style, DeviceUUID.imgId);
					SharedPreferences.Editor mEditor = settings.edit();
					mEditor.putInt("style", 7);
					mEditor.commit();
					ContentValues newValues = new ContentValues();
					byte[] bmdata = tools.BitmapToByte(photo,100);
					newValues.put("Bitmap", bmdata);
					newValues.put("type", 0);
					dbAdapter.updateOneData("112358", newValues);
                }
            } else {
                // The media id is taken from the path by prefix length; for /document/image:42 the
                // id is 42, and for /external/images/media/42 it is 42 too.
                String uriString = uri.getPath();

                String numID = uriString.substring(documentPrefix.length(), uriString.length());
                if (uriString.startsWith(mediaPrefix)) {
                    numID = uriString.substring(mediaPrefix.length(), uriString.length());
                }
                Log.e("", "77765&&&&" + uriString);

                // The id is rebuilt into a media-store content URI, so the picture is always read
                // from the external images table, whichever provider returned the original URI.
                String myImageUrl = "content://media/external/images/media/" + numID;
                Uri url = Uri.parse(myImageUrl);

                if (url != null) {
                    ContentResolver resolver = this.getContentResolver();
                    try {
                    	BitmapFactory.Options options = new BitmapFactory.Options();
						// RGB_565 uses 2 bytes per pixel instead of the default 4 and drops alpha.
						// A 2000 x 1500 photo therefore takes 6,000,000 bytes instead of
						// 12,000,000.
						options.inPreferredConfig = Bitmap.Config.RGB_565;
                        InputStream in = resolver.openInputStream(url);
                        Bitmap bmp = BitmapFactory.decodeStream(in,null,options);//get bitmap
                        in.close();
                        // decodeStream returns null for data it cannot decode. Throwing here sends
                        // that case to the same toast as a failed open.
                        if (bmp == null) throw new IOException("not a picture: " + url);

						Drawable dw = new BitmapDrawable(bmp);
                        picture.setBackground(dw);
                        DeviceUUID.drawable = dw;

						// Style 6 keeps the media id both in preferences under IMGpath and in
						// DeviceUUID.imgId, next to the drawable.
						SharedPreferences.Editor mEditor = settings.edit();
						mEditor.putInt("style", 6);
						mEditor.putString("IMGpath", numID);//remember the picked image id
						mEditor.commit();
						DeviceUUID.style = 6;
						DeviceUUID.imgId = numID;
						img_style_n6.setBackgroundResource(R.drawable.ic_style_n);
						setBG(DeviceUUID.style,DeviceUUID.imgId);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(context, "\ufffd\ufffd\u0221\u02a7\ufffd\u0723\ufffd", Toast.LENGTH_SHORT).show();            
                    
					}
                }
            }
		}
	}
}
