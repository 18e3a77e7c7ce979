/*
 * Hosts a content fragment supplied by a subclass and checks for an app update when it is created.
 * If the network is down it shows a dialog whose settings button sends message 2 to `handler`.
 * Otherwise a background thread fills `updateMethod` and posts message 0, or 3 on failure. On
 * message 0 the handler may turn on the `umxp` flag and offer the update; accepting it starts the
 * shared `DownloadThread`. `tipDialog` is shared by both dialogs, and the back key needs two
 * presses within two seconds to exit.
 */
package com.talmevio.dmv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.talmevio.common.DensityUtil;
import com.talmevio.common.PhoneUtils;
import com.talmevio.download.DownloadThread;
import com.talmevio.library.push.PushMessageReceiver;
import com.talmevio.protocol.ProtocolUtil;
import com.talmevio.protocol.UpdateMethod;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

public abstract class StartupActivity extends FragmentActivity {
    private Fragment mFragment;
    UpdateMethod updateMethod;
    DownloadThread download_thread;
    private long exitTime = 0;
    /**
     * Static flag shared with `umxpimageview`. Whichever of `setUmxp` or `setUmxpImageView` runs
     * first, the view ends up visible once both have run with the flag true.
     */
    public static boolean umxp = false;
    public static ImageView umxpimageview = null;
    
    /**
     * Holds the activity only through a `WeakReference`. `handler` below is an anonymous subclass
     * that adds the message handling.
     */
    static class MyHandler extends Handler {
        WeakReference <StartupActivity> mActivity; 
        MyHandler(StartupActivity activity) { 
            mActivity = new WeakReference<StartupActivity>(activity); 
        } 
    } 
    
    /**
     * Only ever makes the view visible. Passing false just clears the flag and leaves the current
     * visibility alone.
     */
    public static void setUmxp(boolean bShow) {
		umxp = bShow;
		if (umxpimageview != null && umxp) {
			umxpimageview.setVisibility(View.VISIBLE);
		}
	}
    
    /**
     * Applies the current flag straight away, so `view` must be non-null or the call throws a
     * `NullPointerException`.
     */
    public static void setUmxpImageView(ImageView view) {
		umxpimageview = view;
		if (umxp) {
			umxpimageview.setVisibility(View.VISIBLE);
		} else {
			umxpimageview.setVisibility(View.GONE);
		}
	}

	private Handler handler = new MyHandler(this) {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // `what` 0 comes from `requestInfo` on success and 2 from the network dialog's
            // settings button. The 3 posted on a failed request gets nothing beyond the default
            // dispatch.
            if(msg.what == 0) {
            	// `compareTo` returns 0 only when the value is exactly "1".
            	if(updateMethod.getUmxp().compareTo("1") == 0) {
            		setUmxp(true);
            	}
            	// The update is offered only when both the tip and the URL are non-empty. Any
            	// dialog still held in `tipDialog`, such as the network prompt, is cancelled first
            	// so the two never stack.
            	if(!"".equals(updateMethod.getUpdateTip()) && !"".equals(updateMethod.getUpdateUrl())) {
                	if (tipDialog != null && tipDialog.isShowing()) {
                		tipDialog.cancel();
                    }
            		AlertDialog.Builder customBuilder = new AlertDialog.Builder(StartupActivity.this);
            		customBuilder.setTitle(R.string.text_updatetip)
            		.setMessage(updateMethod.getUpdateTip())
            		.setIcon(android.R.drawable.ic_dialog_info)
            		.setPositiveButton(R.string.text_update,
	            		new DialogInterface.OnClickListener() {
            				public void onClick(DialogInterface dialog,int which) {
        						dialog.dismiss();
        						// While a download is still running, `GetInstance` returns that
        						// same thread. The `isAlive` check then avoids calling `start` on
        						// it again, which would throw `IllegalThreadStateException`.
        						download_thread = DownloadThread.GetInstance(StartupActivity.this, updateMethod.getUpdateUrl());
        						if (!download_thread.isAlive()) {
        							download_thread.start();
        						}
	            			}
            			}
            		)
            		.setNegativeButton(R.string.text_cancal,
	            		new DialogInterface.OnClickListener() {
	            			public void onClick(DialogInterface dialog,int which) {
	            				dialog.dismiss();
	            			}
            			}
            		);
            		tipDialog = customBuilder.create();
            		if (!tipDialog.isShowing()) {
    					tipDialog.show();
    				}
        		}
            } else if (msg.what == 2) {
            	// Opens the system wireless settings screen with request code 0.
            	startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 0);
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        setContentView(R.layout.activity_singlepane_empty);
        PhoneUtils.init(this, this);
        DensityUtil.init(this);
        if(!ProtocolUtil.checkNetworkAvailable(this)){
			ShowNetworkDialog();
        } else {
        	requestInfo();
        }
        // After a recreation the fragment manager restores the pane itself, so adding a new one
        // here would duplicate it.
        if (savedInstanceState == null) {
            mFragment = onCreatePane();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root_container, mFragment).commit();
        }
        PushMessageReceiver.init(this);
    }
    
    @Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ret = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) { //如果返回键按下 
			// `exitTime` starts at 0, so the first press always shows the toast. For example, a
			// press at t and another at t+1500 ms exits, while a press at t+2500 ms shows the
			// toast again and restarts the window.
			if ( (System.currentTimeMillis() - exitTime) > 2000 ) { //大于2秒 
				Toast.makeText( getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show(); //提示 
				exitTime = System.currentTimeMillis(); //更新exitTime 
			} else { 
	    		finish(); //关闭当前Activity 
	    		System.exit(0);//使程序完全的退出
			} 
			ret = true;
		}else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret; 
	}
    
    private void requestInfo() {
        new Thread() {
            public void run() {
                int ret = 0;
                try {
                	// The field is written on this worker thread and read by the handler on the
                	// main thread only after the message below arrives.
                	updateMethod = new UpdateMethod();
                    updateMethod.doRequest(StartupActivity.this);
                    sleep(200);
                } catch (Exception e) {
                    ret = 3;
                }
                // Sends 0 after the request plus a 200 ms pause, or 3 if anything threw.
                handler.sendEmptyMessage(ret);
            }
        }.start();
    }
    
    @Override
	protected void onPause() {
    	super.onPause();
        MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Last dialog shown by either the network prompt or the update prompt.
	 */
	AlertDialog tipDialog;
    public void ShowNetworkDialog(){
    	// Skips building a new prompt while the previous dialog is still on screen.
    	if (tipDialog == null || !tipDialog.isShowing()) {
    		AlertDialog.Builder customBuilder = new AlertDialog.Builder(this);
    		customBuilder.setTitle(R.string.text_tip)
    		.setMessage(R.string.text_network)
    		.setPositiveButton(R.string.text_setting,
	    		new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog,int which) {
						// 打开网络设置
    					dialog.dismiss();
    			        // Goes through the handler, which turns message 2 into the settings
    			        // screen.
    			        handler.sendEmptyMessage(2);
	    			}
    			}
    		)
    		.setNegativeButton(R.string.text_cancal,
	    		new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog,int which) {
	    				dialog.dismiss();
	    			}
    			}
    		);
    		tipDialog = customBuilder.create();
    		if (!tipDialog.isShowing()) {
    			tipDialog.show();
    		}
    	}
	}
    
    /**
     * Subclasses return the fragment placed in `R.id.root_container` on first creation.
     */
    protected abstract Fragment onCreatePane();
}
