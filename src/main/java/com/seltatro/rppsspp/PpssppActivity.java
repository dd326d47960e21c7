/*
 * Runs the PPSSPP emulator as a game driven by a remote RTV session. onCreate reads the game path,
 * id and type from the launching intent and hands them to the native activity. onStart binds an
 * RTVGame, and onStop or onDestroy unbind it. JSON key messages from player 1 become NativeApp
 * joystick-axis and button calls under device id 10, while local keys go to NativeApp under device
 * id 0. A screenshot request is answered by asking the renderer for its next frame and sending it
 * back as PNG.
 */
package com.seltatro.rppsspp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.seltatro.rtvgame.RTVGame;
import com.seltatro.rtvgame.RTVGameListener;
import com.seltatro.rtvgame.RTVPlayers;
import com.seltatro.rtvgame.players.RTVPlayersOne;
import com.seltatro.rtvgame.screenshot.IScreenshot;
import com.seltatro.rtvgame.screenshot.ImageType;
import com.seltatro.rtvgame.screenshot.OnScreenshotListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.ppsspp.ppsspp.NativeActivity;
import org.ppsspp.ppsspp.NativeApp;

public class PpssppActivity extends NativeActivity implements RTVGameListener, RTVPlayers.RTVPlayerHandler, OnScreenshotListener{

	private static final String TAG=PpssppActivity.class.getSimpleName();
	private String uuid;
	private RTVGame rtvGame;
	private RTVPlayers rtvPlayers;

	private static boolean m_hasUnsupportedABI = false;
	private static boolean m_hasNoNativeBinary = false;

	
	/**
	 * Maps remote key names to Android gamepad key codes. The map is static but rebuilt by every
	 * constructor call. The letters cross over: remote y and x go to BUTTON_X and BUTTON_Y, and
	 * remote a and b go to BUTTON_B and BUTTON_A.
	 */
	private static Map<String, Integer> btnMaps = null;
	public PpssppActivity() {
		btnMaps = new HashMap<String, Integer>();
		btnMaps.put("com.seltatro.key.start", KeyEvent.KEYCODE_BUTTON_START);
		btnMaps.put("com.seltatro.key.select", KeyEvent.KEYCODE_BUTTON_SELECT);
		btnMaps.put("com.seltatro.key.l1", KeyEvent.KEYCODE_BUTTON_L1);
		btnMaps.put("com.seltatro.key.r1", KeyEvent.KEYCODE_BUTTON_R1);
		btnMaps.put("com.seltatro.key.y", KeyEvent.KEYCODE_BUTTON_X);
		btnMaps.put("com.seltatro.key.x", KeyEvent.KEYCODE_BUTTON_Y);
		btnMaps.put("com.seltatro.key.a", KeyEvent.KEYCODE_BUTTON_B);
		btnMaps.put("com.seltatro.key.b", KeyEvent.KEYCODE_BUTTON_A);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// On the error path the dialog gets its own Looper thread. The calling thread sleeps three
		// seconds so the message can be seen, then the process exits with -1.
		if (m_hasUnsupportedABI || m_hasNoNativeBinary) {
			new Thread() {
				public void run() {
					Looper.prepare();
					AlertDialog.Builder dlgAlert = new AlertDialog.Builder(PpssppActivity.this);
					if (m_hasUnsupportedABI)
						dlgAlert.setMessage(Build.CPU_ABI+" target is not supported.")
								.setTitle("Error starting PPSSPP")
								.create().show();
					else
						dlgAlert.setMessage("The native part of PPSSPP for ABI " + Build.CPU_ABI + " is missing. Try downloading an official build?")
								.setTitle("Error starting PPSSPP")
								.create().show();

					Looper.loop();
				}
			}.start();
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			System.exit(-1);
		} else {
			Intent intent = getIntent();
			// The data URI's scheme-specific part is the game id, so getData() must be non-null
			// here.
			uuid = intent.getData().getSchemeSpecificPart();
			String filePath = intent.getStringExtra("path");
			String extra = intent.getStringExtra("extra");
			String type = "iso";
			if (extra != null) {
				// extra is an &-separated list of key=value pairs. Pairs without '=' are skipped,
				// and the last type pair wins. Example: extra "x=1&type=cso" with path "/g/" and
				// uuid "42" gives the shortcut "/g/42.cso". A null extra keeps "iso".
				for(String pair : extra.split("&")) {

					int delimPos = pair.indexOf('=');
					String key = "";
					String value = "";
					if(delimPos >= 0){
						key = pair.substring(0, delimPos);
						value = pair.substring(delimPos + 1);
						if (key.equals("type")){
							type = value;
						}
					}
				}
			}
			// Both values are set before super.onCreate is called, so they are already in place
			// when it runs.
			super.setShortcutParam(filePath+uuid+"."+type);
			super.setExternalPath(filePath);
			super.onCreate(savedInstanceState);
			rtvPlayers = new RTVPlayersOne(this);
			rtvPlayers.require(1, "com.seltatro.ppsspp.v1_1");
		}
	}

    @Override 
    protected void onResume() {  
    	super.onResume();
		// Keeps the display on while this activity is in the foreground, and reapplies the flag on
		// every resume.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
    }   

	/**
	 * Hands processCommand to the UI thread, so callers on any thread may post commands.
	 */
	public void postCommand(final String cmd, final String param) {
		runOnUiThread(new Runnable() {
			public void run() {
				processCommand(cmd, param);
			}
		});
	}

	@Override
	public void onRTVPlayerJoin(int playerId) {
		Log.d(TAG,"join game");
	}

	@Override
	public void onRTVPlayerLeave(int playerId) {
        Log.d(TAG,"leave game");
	}

	@Override
	public void onRTVPlayerKey(int playerId, String keyName, String keyEvent) {
		// Only player 1 drives the emulator, and other ids are dropped. keyEvent is parsed once
		// and offered to both handlers, each of which ignores names it does not know. Malformed
		// JSON or a non-numeric dx/dy is logged and the event is lost.
		if(playerId == 1){
			try {
				JSONObject e = new JSONObject(keyEvent);
				handleDirection(keyName, e);
				handleOtherBtn(keyName, e);
			}catch (Exception e){
				Log.e(TAG,"parse key error",e);
			}
		}
    }

	private void handleDirection(String keyName, JSONObject e) throws JSONException {
		float dx=0;
		float dy=0;
		// A key counts as pressed unless the JSON holds "pressed" equal to the string "0", so a
		// missing field means pressed.
		boolean pressed=(e.has("pressed") && "0".equals(e.getString("pressed")))?false:true;
		if(keyName.equals("com.seltatro.key.rocker")){
			// The Y reading is negated, so dy "0.5" is sent as -0.5 on AXIS_Y. On release both
			// stick axes are set to 0.
			dy = -Float.parseFloat(e.getString("dy"));
			dx = Float.parseFloat(e.getString("dx"));
			NativeApp.joystickAxis(10, MotionEvent.AXIS_Y, !pressed?0.0f:dy);
			NativeApp.joystickAxis(10, MotionEvent.AXIS_X, pressed?dx:0.0f);
		} else if (keyName.equals("com.seltatro.key.right")) {
			// Digital directions drive the hat axes with -1, 0 or 1, and each release resets its
			// axis to 0. Holding left and then tapping right therefore leaves HAT_X centred while
			// left is still held.
			NativeApp.joystickAxis(10, MotionEvent.AXIS_HAT_X, pressed?1.0f:0.0f);
		} else if (keyName.equals("com.seltatro.key.left")) {
			NativeApp.joystickAxis(10, MotionEvent.AXIS_HAT_X, pressed?-1.0f:0.0f);
		} else if (keyName.equals("com.seltatro.key.up")) {
			NativeApp.joystickAxis(10, MotionEvent.AXIS_HAT_Y, !pressed?0.0f:-1.0f);
		} else if (keyName.equals("com.seltatro.key.down")) {
			NativeApp.joystickAxis(10, MotionEvent.AXIS_HAT_Y, !pressed?0.0f:1.0f);
		}
	}

	private void handleOtherBtn(String keyName, JSONObject e) throws JSONException {
		boolean pressed=(e.has("pressed") && "0".equals(e.getString("pressed")))?false:true;
		// Names missing from btnMaps are ignored, including the direction names handled above.
		// Presses are always sent as non-repeats.
		if(btnMaps.containsKey(keyName)){
			if(pressed){
				NativeApp.keyDown(10, btnMaps.get(keyName), false);
			} else {
				NativeApp.keyUp(10, btnMaps.get(keyName));
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A fresh RTVGame is built on every start and released in onStop, so each visible period
		// holds one binding.
		rtvGame=new RTVGame(uuid, rtvPlayers, this);
		rtvGame.setOnScreenshotListener(this);
		rtvGame.bind(this);// 绑定RTVGame
	}

	@Override
	public void onScreenshot(final IScreenshot screenshot) {
		// The reply comes from the renderer's next drawn frame, not from here. If nativeRenderer
		// is null, the request gets no reply. The renderer also keeps only the first pending
		// listener, so a second request before the next frame is never answered.
		if (nativeRenderer != null) {
				nativeRenderer.setOnScreenshotListener(new PpssppRenderer.OnScreenshotListener() {
					@Override
					public void onScreenshot(Bitmap bitmap) {
						byte[] data = null;
						int width =0, height = 0;
					 	// A null bitmap, which the renderer returns when reading pixels fails, is
					 	// still reported, as width 0, height 0 and null data.
					 	if (bitmap != null) {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
						 	bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
						 	data = baos.toByteArray();
							 width = bitmap.getWidth();
							 height = bitmap.getHeight();
							try {
								baos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
					 	}
						try {
							screenshot.onScreenshot(ImageType.PNG, width, height, data);
						} catch (RemoteException e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
				});
		}
	}

	@Override
	protected void onStop() {
		// rtvGame is already null after onRTVGameDisconnected, and then no unbind is attempted.
		if (rtvGame != null) {
			rtvGame.unbind(this);// 解绑RTVGame
			rtvGame = null;
		}
		super.onStop();
	}

	protected void onDestroy() {
		super.onDestroy();
		if (rtvGame != null) {
			rtvGame.unbind(this);
			rtvGame = null;
		}
	}

	@Override
	public boolean onRTVGameClose() {
		// The process ends inside FinishSimulatorNow, so the return statement is never reached.
		FinishSimulatorNow();
		return true;
	}

	@Override
	public void onRTVGameConnected() {

	}

	@Override
	public void onRTVGameDisconnected() {
		// Clearing the field keeps onStop, onDestroy and the back dialog from unbinding a
		// disconnected game.
		rtvGame = null;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		boolean retval = true;
		boolean repeat = e.getRepeatCount() > 0;
		switch (keyCode) {
		// Back never leaves directly. It opens a confirm dialog whose positive button unbinds and
		// exits the process, and the key is reported as handled. Its key-up is also swallowed in
		// onKeyUp.
		case KeyEvent.KEYCODE_BACK:
			AlertDialog.Builder builder = new AlertDialog.Builder(PpssppActivity.this);
			builder.setTitle("退出游戏");
			builder.setMessage("确定要退出么?");
			builder.setPositiveButton( "确认",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (rtvGame != null) {
								rtvGame.unbind(PpssppActivity.this);
							}
							rtvGame = null;
							FinishSimulatorNow();
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// D-pad keys from a joystick on API 12 or later go to the superclass. Other D-pad
			// keys, like all remaining keys, go to NativeApp as device 0, with the repeat flag
			// taken from the event's repeat count.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && e.getSource() == InputDevice.SOURCE_JOYSTICK)
				retval = super.onKeyDown(keyCode, e);
			else
				retval = NativeApp.keyDown(0, keyCode, repeat);
			break;
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
			// Menu and search are forwarded but reported as handled, whatever NativeApp returns.
			NativeApp.keyDown(0, keyCode, repeat);
			break;
		default:
			retval = NativeApp.keyDown(0, keyCode, repeat);
			break;
		}

		return retval;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent e) {
		boolean retval = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && e.getSource() == InputDevice.SOURCE_JOYSTICK)
				retval = super.onKeyUp(keyCode, e);
			else
				retval = NativeApp.keyUp(0, keyCode);
			break;
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
			// As in onKeyDown, menu and search key-ups are reported as handled regardless of
			// NativeApp.
			NativeApp.keyUp(0, keyCode);
			break;
		default:
			retval = NativeApp.keyUp(0, keyCode);
			break;
		}
		return retval;
	}


	/**
	 * Shut down the app.
	 */
	protected void FinishSimulatorNow() {
		// System.exit stops the process at once, so onStop and onDestroy do not run afterwards.
		System.exit(0);
	}
}
