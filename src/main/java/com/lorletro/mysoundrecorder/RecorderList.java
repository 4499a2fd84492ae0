/*
 * Lists the .3gpp recordings found directly under external storage, and lets each row be ticked,
 * renamed, or tapped to show its details. getListData reads the files through tool.getAllFiles and
 * hands that same list to the adapter. getView binds each row to a RecorderViewHolder and attaches
 * listeners that write the tick onto the file's ischeck flag. hideDelete shows the bottom bar
 * while any file is ticked, and isShowDelete then blocks the rename dialog. The bar's buttons
 * clear or set the flags, delete the ticked files and reload, or close the screen.
 */
package com.lorletro.mysoundrecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorletro.fdzpq.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 录音机列表界面
 * 
 */
public class RecorderList extends Activity
{

	private ListView recorderList; // 显示列表

	// 底部删除
	private RelativeLayout lay_delete;
	private ImageView recorder_select_all; // 全选
	private ImageView recorder_delete; // 删除
	private ImageView img_recorder_delete; // 底部返回
	private ImageView recorder_x; // 取消选中

	/**
	 * Set to this activity in findViewById; the rename listener passes it to showDialog.
	 */
	public Context context;
	public boolean isAll = false; // 当前是否全选
	/**
	 * Written by hideDelete and read by the rename button, which does nothing while the bar is
	 * shown.
	 */
	public boolean isShowDelete = false; // 是否显示底部删除栏
	public RecorderListAdapter myRecorderListAdapter; // listView Adapter
	/**
	 * Replaced by getListData on each reload, so flags set before a delete or rename do not carry
	 * over.
	 */
	public ArrayList<MyRecorderFile> mMyRecorderFiles = new ArrayList<MyRecorderFile>(); // 列表本地对象
	/**
	 * Keyed by the text the row shows, so each getView call stores the holder under the name it
	 * now displays.
	 */
	public HashMap<String, RecorderViewHolder> deleteRecorderViewHolders = new HashMap<String, RecorderViewHolder>(); // listView的holder对象
	/**
	 * A new EditText is made for each rename dialog; the dialog's OK listener reads the typed name
	 * from here.
	 */
	public EditText et; // 修改后的名字
	/**
	 * Holds the holder of the row whose rename button was pressed last.
	 */
	public RecorderViewHolder mRecorderViewHolder1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById, or every lookup returns null.
		setContentView(R.layout.recorder_list); // set view

		// Views are found before listeners are attached and before getListData binds the adapter
		// to recorderList.
		findViewById(); // find view from xml
		initEvents();// add listener
		getListData(); // get list data

	}

	/**
	 * xml上找到view
	 */
	private void findViewById()
	{
		recorderList = (ListView) findViewById(R.id.list_recorder);
		lay_delete = (RelativeLayout) findViewById(R.id.lay_delete);
		recorder_select_all = (ImageView) findViewById(R.id.recorder_select_all);
		recorder_delete = (ImageView) findViewById(R.id.recorder_delete);
		img_recorder_delete = (ImageView) findViewById(R.id.img_recorder_back);
		recorder_x = (ImageView) findViewById(R.id.recorder_x);
		context = this;
	}

	/**
	 * 初始化事件
	 */
	private void initEvents()
	{
        // listView点击每条录音事件
		recorderList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// The position indexes this list directly, because the adapter shows the very same
				// list object.
				MyRecorderFile mMyRecorderFile = mMyRecorderFiles.get(position);
				// Concatenation with "" turns a null path into the text "null" instead of passing
				// null.
				showBuilder("" + mMyRecorderFile.getmPath());
			}
		});
		
		// All four bar buttons share one listener, which tells them apart by view id.
		recorder_delete.setOnClickListener(myOnClickListener);   // 删除
		recorder_x.setOnClickListener(myOnClickListener);        // 取消选中
		recorder_select_all.setOnClickListener(myOnClickListener); // 全选
		img_recorder_delete.setOnClickListener(myOnClickListener);   // 返回

	}

	/**
	 * 更新listview数据
	 */
	private void getListData()
	{
		Log.e("", "getListData!");
		// Only the top level of external storage is scanned, because getAllFiles does not descend
		// into folders.
		File sampleDir = Environment.getExternalStorageDirectory();
		ArrayList<MyRecorderFile> mMyRecorderFiles = tool.getAllFiles(sampleDir);
		// The field and the adapter share one list, so the ticks the checkboxes set survive a
		// rebind of the rows (the list resizes when the delete bar shows).
		this.mMyRecorderFiles = mMyRecorderFiles;
		for (MyRecorderFile mMyRecorderFile : mMyRecorderFiles)
		{
			Log.e("", "getmName = " + mMyRecorderFile.getmName());
			Log.e("", "getmPath = " + mMyRecorderFile.getmPath());
			Log.e("", "getmDate = " + mMyRecorderFile.getmDate());
		}

		// The adapter is made and attached once; later calls reuse it and only swap in the new
		// list.
		if (myRecorderListAdapter == null)
		{
			myRecorderListAdapter = new RecorderListAdapter();
			recorderList.setAdapter(myRecorderListAdapter);
		}
		// Despite its name, this call stores the list in the adapter.
		myRecorderListAdapter.getRecordersList(mMyRecorderFiles);
		// Makes the ListView call getView again for the visible rows.
		myRecorderListAdapter.notifyDataSetChanged();

	}

	public class RecorderListAdapter extends BaseAdapter
	{

		private ArrayList<MyRecorderFile> mRecorders;
		private LayoutInflater mInflator;

		public RecorderListAdapter()
		{
			super();
			// Starts empty, so the list shows no rows until getRecordersList supplies data.
			mRecorders = new ArrayList<MyRecorderFile>();
			mInflator = getLayoutInflater();
		}

		public void clear()
		{
			mRecorders.clear();
		}

		public void getRecordersList(ArrayList<MyRecorderFile> mRecorders)
		{
			// A null list is ignored, and the previous list stays shown.
			if (mRecorders != null)
				this.mRecorders = mRecorders;
		}

		@Override
		public int getCount()
		{
			return mRecorders == null ? 0 : mRecorders.size();
		}

		@Override
		public Object getItem(int i)
		{
			return mRecorders.get(i);
		}

		@Override
		public long getItemId(int i)
		{
			// The row id is just its position.
			return i;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent)
		{
			// 当前录音文件
			final MyRecorderFile mMyRecorderFile = mRecorders.get(position);

			// General ListView optimization code.
			RecorderViewHolder RecorderViewHolder;
			// With no recycled row, a new one is inflated and its child views are cached in a
			// holder through setTag; a recycled row reuses its cached holder.
			if (view == null)
			{
				RecorderViewHolder = new RecorderViewHolder();
				view = mInflator.inflate(R.layout.recorder_listitem, null);

				RecorderViewHolder.checkBox_recorder = (CheckBox) view.findViewById(R.id.checkBox_recorder);
				RecorderViewHolder.recorder_device_name = (TextView) view.findViewById(R.id.recorder_device_name);
				RecorderViewHolder.recorder_set_img = (ImageView) view.findViewById(R.id.recorder_set_img);
				view.setTag(RecorderViewHolder);
			} else
			{
				RecorderViewHolder = (RecorderViewHolder) view.getTag();

			}

			if (mMyRecorderFile != null)
			{
				// spath is the key the checkbox listener uses to find this row's file in
				// mMyRecorderFiles.
				RecorderViewHolder.spath = mMyRecorderFile.getmPath();
				RecorderViewHolder.recorder_device_name.setText(mMyRecorderFile
						.getmName() + "");
				RecorderViewHolder.mMyRecorderFile = mMyRecorderFile;
				Log.e("", "---" + mMyRecorderFile.getmName());
				// Restores the tick from the file's flag. The listener already on a recycled
				// holder reads spath at call time, so any callback fired here writes this same
				// value back to this file.
				RecorderViewHolder.checkBox_recorder.setChecked(mMyRecorderFile.ischeck);

				/**
				 * 修改名称按钮事件
				 */
				RecorderViewHolder.recorder_set_img
						.setOnClickListener(new myOnClickListener().setRecorderViewHolder(RecorderViewHolder));
			}

			// The holder is stored so the bottom bar's buttons can reach the checkboxes on screen.
			deleteRecorderViewHolders.put(RecorderViewHolder.recorder_device_name.getText().toString(), RecorderViewHolder);

			/**
			 * checkBox 选择事件
			 */
			RecorderViewHolder.checkBox_recorder.setOnCheckedChangeListener(new myOnCheckedChangeListener()
					.setRecorderViewHolder(RecorderViewHolder));

			return view;
		}
	}
	
	/**
	 * 修改名称 对话框
	 * 
	 * @param context
	 * @param path
	 * @param mRecorderViewHolder
	 */
	private void showDialog(final Context context, final String path,final RecorderViewHolder mRecorderViewHolder)
	{
		et = new EditText(context);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface v, int which)
			{
				// The new path is built from the old file's folder plus the typed name and the .3gpp
				// suffix, matching the target used by tool.renameFile; the entry is updated only
				// when the rename succeeded.
				String fpath = new File(path).getParent() + "/";
				// The name is only checked for being empty; the dialog does nothing else to it
				// before renameFile.
				if (et != null)
				{
					String newname = et.getText().toString();
					// An empty name shows a toast and leaves the file unchanged.
					if ("".equals(newname))
					{
						Toast.makeText(context, "false!", Toast.LENGTH_SHORT).show();
					} else
					{
						// False when the path is under 25 characters, when the source is missing,
						// or when the target name already exists.
						boolean b = tool.renameFile(path, newname);
						if (b)
						{
							// The holder's file object is updated in place; getListData then
							// rescans and replaces the whole list anyway.
							mRecorderViewHolder.mMyRecorderFile.setmName(newname);
							mRecorderViewHolder.mMyRecorderFile.setmPath(fpath+ newname + ".3gpp");
							getListData();
						}
						// The toast shows "true" or "false".
						Toast.makeText(context, b + "", Toast.LENGTH_SHORT).show();
					}
				}
			}
		};

		// The negative button has no listener, so it only dismisses the dialog.
		new AlertDialog.Builder(context).setTitle("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd")
				.setIcon(android.R.drawable.ic_dialog_info).setView(et)
				.setPositiveButton("\u0237\ufffd\ufffd", listener)
				.setNegativeButton("\u0221\ufffd\ufffd", null).show();
	}
	
	/**
	 * 查看详情 对话框
	 * 
	 * @param path
	 */
	public void showBuilder(String path)
	{
		// Opens a MyDialog in the MyDialog style for the tapped recording, handing it the path
		// before it is shown.
		MyDialog mMyDialog = new MyDialog(RecorderList.this, R.style.MyDialog);
		mMyDialog.setPath(path).show();
	}

	/**
	 * checkBox选择事件，用来显示删除栏
	 * 
	 */
	public class myOnCheckedChangeListener implements
			CompoundButton.OnCheckedChangeListener
	{

		/**
		 * Bound to one row's holder in getView; its spath decides which file the tick updates.
		 */
		RecorderViewHolder RecorderViewHolder;

		public myOnCheckedChangeListener setRecorderViewHolder(
				RecorderViewHolder mRecorderViewHolder)
		{
			this.RecorderViewHolder = mRecorderViewHolder;
			return this;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked)
		{
			if (RecorderViewHolder != null)
			{
				// The file is found by path rather than by position, because holders are recycled
				// between rows; only the first match is updated.
				for (int i = 0; i < mMyRecorderFiles.size(); i++)
				{
					MyRecorderFile mMyRecorderFile = mMyRecorderFiles.get(i);
					if (mMyRecorderFile.getmPath().equals(RecorderViewHolder.spath))
					{
						mMyRecorderFile.ischeck = isChecked;
						// The bar's visibility is recomputed after every tick change.
						hideDelete();
						break;
					}
				}

			}
		}
	}

	/**
	 * 根据是否有选中项显示或隐藏底部删除栏
	 */
	private void hideDelete()
	{
		// Example: flags [false, true] set b to true and show the bar; if every flag is false, the
		// bar is hidden.
		boolean b = false;
		for (MyRecorderFile mMyRecorderFile : mMyRecorderFiles)
		{
			if (mMyRecorderFile.ischeck)
			{
				b = true;
				break;
			}
		}

		if (b)
		{
			lay_delete.setVisibility(View.VISIBLE);
			isShowDelete = true;
		} else
		{
			lay_delete.setVisibility(View.GONE);
			isShowDelete = false;
		}
	}

	/**
	 * 重命名按钮事件
	 *
	 */
	class myOnClickListener implements View.OnClickListener
	{

		/**
		 * An empty default holder; getView replaces it through setRecorderViewHolder.
		 */
		private RecorderViewHolder mRecorderViewHolder = new RecorderViewHolder();

		public myOnClickListener setRecorderViewHolder(
				RecorderViewHolder mRecorderViewHolder)
		{
			this.mRecorderViewHolder = mRecorderViewHolder;
			return this;
		}

		@Override
		public void onClick(View v)
		{
			mRecorderViewHolder1 = mRecorderViewHolder;
			// Renaming is only possible while the delete bar is hidden.
			if (!isShowDelete)
			{
				showDialog(context, mRecorderViewHolder.spath,
						mRecorderViewHolder);
			}
		}
	}

	/**
	 * listView holder
	 * 
	 */
	static class RecorderViewHolder
	{
		public CheckBox checkBox_recorder;
		public TextView recorder_device_name;
		public ImageView recorder_set_img;
		/**
		 * Starts empty until getView sets the row's path.
		 */
		public String spath = "";
		public MyRecorderFile mMyRecorderFile;
	}
	/**
	 * 底部删除事件
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId()) {
			case R.id.img_recorder_back: // 返回
				finish();
				break;

			case R.id.recorder_x: // 取消
				// Unticking each cached checkbox fires its change listener, which clears that
				// file's flag.
				Iterator iter = deleteRecorderViewHolders.keySet()
						.iterator();
				while (iter.hasNext())
				{
					String key = (String) iter.next();
					RecorderViewHolder mRecorderViewHolder = deleteRecorderViewHolders
							.get(key);
					mRecorderViewHolder.checkBox_recorder.setChecked(false);
				}
				isAll = false;
				// Flags of rows not on screen have no checkbox to untick, so every flag is cleared
				// here.
				for (int i = 0; i < mMyRecorderFiles.size(); i++)
				{
					MyRecorderFile mMyRecorderFile = mMyRecorderFiles.get(i);
					mMyRecorderFile.ischeck = false;
				}
				lay_delete.setVisibility(View.GONE);

				break;

			case R.id.recorder_select_all: // 全选
				// Ticking each cached checkbox fires its listener, which sets that file's flag and
				// shows the bar through hideDelete.
				Iterator iter11 = deleteRecorderViewHolders.keySet()
						.iterator();
				while (iter11.hasNext())
				{
					String key = (String) iter11.next();
					RecorderViewHolder mRecorderViewHolder = deleteRecorderViewHolders
							.get(key);
					mRecorderViewHolder.checkBox_recorder.setChecked(true);
				}
				// Flags for rows not currently bound are set directly, so select-all covers every
				// file.
				for (int i = 0; i < mMyRecorderFiles.size(); i++) // 修改 实例中的状态值
				{
					MyRecorderFile mMyRecorderFile = mMyRecorderFiles.get(i);
					mMyRecorderFile.ischeck = true;
				}

				break;

			case R.id.recorder_delete: // 删除
				// The loop only logs each cached row's tick state; it does not change anything.
				Iterator iter1 = deleteRecorderViewHolders.keySet()
						.iterator();
				while (iter1.hasNext())
				{
					String key = (String) iter1.next();
					RecorderViewHolder mRecorderViewHolder = deleteRecorderViewHolders
							.get(key);
					Log.e("", mRecorderViewHolder.recorder_device_name
							.getText().toString()
							+ " isChecked = "
							+ mRecorderViewHolder.checkBox_recorder
									.isChecked());
				}
				// The files' flags decide what goes; the checkboxes and select-all set them, also
				// for rows that are not on screen.
				for (int i = 0; i < mMyRecorderFiles.size(); i++)
				{
					MyRecorderFile mMyRecorderFile = mMyRecorderFiles.get(i);
					if (mMyRecorderFile.ischeck)
					{
						tool.deleteFile(mMyRecorderFile.getmPath());
					}
				}

				Log.e("",
						"len = " + deleteRecorderViewHolders.size());
				// The bar is hidden, and the rescan drops the deleted files from the list.
				lay_delete.setVisibility(View.GONE);
				getListData();
				break;
			}
		}
	};
}
