package dji.sdk.api.RangeExtender;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import dji.sdk.a.b.b;
import dji.sdk.api.DJIDrone;
import dji.sdk.api.RangeExtender.DJIRangeExtenderMsgTypeDef.RangeExtenderActionResult;
import dji.sdk.interfaces.DJIRangeExtenderActionCallback;
import dji.sdk.util.WifiStateUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.b.b.f;
import org.b.b.n;

/**
 * This class is used to implement the function of setting rangeExtender.
 * 
 */
public class DJIPhantomRangeExtender extends DJIRangeExtender {
	/**
	 * TAG -- string TAG for LOG
	 */
	private static final String TAG = "DJIPhantomRangeExtender"; 
	/**
	 * SSHConnectReceiver is the ssh connected action.
	 */
	public static final String SSHConnectReceiver = "android.intent.action.sshconnect";
	/**
	 * SSHDisconnectReceiver is the ssh disconnect action.
	 */
	public static final String SSHDisconnectReceiver = "android.intent.action.sshdisconnect";
	/**
	 * mContext -- main Context
	 */
	Context mContext;
	/**
	 * SshStateReceiver -- object of broadcast.
	 */
	SshStateReceiver receiver; // get the broadcast
	/**
	 * requested -- object of Uri
	 */
	protected Uri requested; 
	/**
	 * bound -- the bound ssh service
	 */
	protected n bound = null; 
	/**
	 * requestedBridge -- the ssh bridge to the range extender
	 */
	public f requestedBridge; 
	/**
	 * SshConnectTimes -- if initialization is unsuccessful, try again times. The value is recorded in this integer. If the value of it reaches 3, initialization fails.
	 */
	static int SshConnectTimes = 0; 
	/**
	 * NeedBindSSHService -- whether need connect ssh target or not, if need ,it will be true.
	 */
	private static boolean NeedBindSSHService = false;

	/**
	 * BindSSHServiceFlag -- whether the ssh service is currently bound, if bound ,it will be true.
	 */
	static boolean BindSSHServiceFlag = false; 
	/**
	 * SshConnectFlag -- if the ssh connection success, it will be true. The default value is false.
	 */
	static boolean SshConnectFlag = false; 
	/**
	 * HaveBindedFlag -- indicate whether the drone have bonded the range extender. If the range extender is bonded, it will be true. The default value is false.
	 */
	static boolean HaveBindedFlag = false; 
	/**
	 * WifiReapterSSID -- the String of SSID of the range extender.
	 */
	static String WifiReapterSSID = null; 
	/**
	 * BindedSsid -- range extender SSID that drone has binded.
	 */
	static String BindedSsid = null; 
	/**
	 * BindedMac -- range extender Mac address that drone has binded.
	 */
	static String BindedMac = null; 
	/**
	 * WifiNewBindSsid -- the range extender SSID that need to bind.
	 */
	static String WifiNewBindSsid = null;
	/**
	 * WifiNewBindMac -- the range extender Mac address that need to bind.
	 */
	static String WifiNewBindMac = null; 
	/**
	 * WifiRenameSsid -- the range extender SSID that need to rename.
	 */
	static String WifiRenameSsid = null; 
	/**
	 * WifiReapterTxPower -- the range extender power.
	 */
	static String WifiReapterTxPower = null; 
	/**
	 * WifiReapterEncryption -- the range extender encryption type.
	 */
	static String WifiReapterEncryption = null; 
	/**
	 * WifiReapterKey -- the range extender key.
	 */
	static String WifiReapterKey = null; 
	/**
	 * WifiNewPassword -- the range extender key,format like "xxxxxxxxx".
	 */
	static String WifiNewPassword = null; 
	/**
	 * mActionType -- after initialization, the command will do something. The value 1,2,3 indicates bind, rename, set password.
	 */
	static int mActionType = 0; 
	/**
	 * mActionCallback -- the object of callback.
	 */
	DJIRangeExtenderActionCallback mActionCallback = null; 
	/**
	 * MSG_SSH_CONNECTED -- value of ssh connected.
	 */
	static final int MSG_SSH_CONNECTED = 0; 
	/**
	 * MSG_SSH_DISCONNECTED -- value of ssh disconnected.
	 */
	static final int MSG_SSH_DISCONNECTED = 1; 
	/**
	 * MSG_SSH_NONEED_CONNECT -- value of ssh does not need to connect.
	 */
	static final int MSG_SSH_NONEED_CONNECT = 2; 
	/**
	 * MSG_SSH_PUT_CONFIG_FILE -- value of ssh put the config file.
	 */
	static final int MSG_SSH_PUT_CONFIG_FILE = 3; 
	/**
	 * MSG_SSH_READ_CONFIG_FILE -- value of ssh read the config file.
	 */
	static final int MSG_SSH_READ_CONFIG_FILE = 4; 
	/**
	 * MSG_SSH_REBOOT -- reboot message, currently ignored.
	 */
	static final int MSG_SSH_REBOOT = 5; 
	/**
	 * MSG_SSH_RECONNECT -- message of reconnection.
	 */
	static final int MSG_SSH_RECONNECT = 6; 
	/**
	 * connection -- object of ServiceConnection.
	 */
	ServiceConnection connection = new ServiceConnection() {
		// Runs when the bind made by connectRangeExtender or by a reconnect completes.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			bound = ((n.c) binder).a();
			bound.f = disconnectHandler;
			bound.a(true);
			String fragment = null;
			if (requested != null) {
				fragment = requested.getFragment();
			}

			requestedBridge = bound.a(fragment);
			if (fragment != null && requestedBridge == null) {
				try {
					requestedBridge = bound.a(requested);
				} catch (Exception e) {
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// notify every bridge held by the service
			synchronized (bound.a) {
				for (f bridge : bound.a) {
					bridge.n.a(null);
				}
			}
			// From here, requestedBridge stays null until the service connects again.
			bound = null;
			requestedBridge = null;
		}
	};

	/**
	 * SshStateReceiver is the broadcast receiver for the ssh connecton and disconnection state.
	 */
	public class SshStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Both actions are handled 1 s after the broadcast, on StateHandler.
			if (SSHConnectReceiver.equalsIgnoreCase(action)) {
				StateHandler
						.sendMessageDelayed(StateHandler.obtainMessage(MSG_SSH_CONNECTED), 1000);
			} else if (SSHDisconnectReceiver.equalsIgnoreCase(action)) {
				StateHandler
						.sendMessageDelayed(StateHandler.obtainMessage(MSG_SSH_DISCONNECTED), 1000);
			}
		}
	}

	/**
	 * disconnectHandler -- object of Handler
	 */
	protected Handler disconnectHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj must be an f, and any other object fails the cast.
			f bridge = (f) msg.obj;
			if (bridge.m())
				closeBridge(bridge);
		}
	};
	/**
	 * StateHandler -- Handler
	 */
	@SuppressLint("HandlerLeak")
	Handler StateHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			if (msg.what == MSG_SSH_CONNECTED) {
				SshConnectFlag = true;
				SshConnectTimes = 0;
				int ReadConfigFlag = 0;
				try {
					// If reading throws, the flag stays 0 and none of the cached values are
					// refreshed, yet the connection is still reported as successful.
					ReadConfigFlag = requestedBridge.h.c();
				} catch (Exception e) {

				}
				// Flag 1 means a config without a binding, and flag 2 one that also holds a bound
				// SSID and MAC. HaveBindedFlag follows that.
				if (ReadConfigFlag == 1) {
					HaveBindedFlag = false;
					WifiReapterSSID = requestedBridge.h.f();
					WifiReapterTxPower = requestedBridge.h.g();
					WifiReapterEncryption = requestedBridge.h.h();
					WifiReapterKey = requestedBridge.h.i();
				} else if (ReadConfigFlag == 2) {
					HaveBindedFlag = true;
					BindedSsid = requestedBridge.h.e();
					BindedMac = requestedBridge.h.d();
					WifiReapterSSID = requestedBridge.h.f();
					WifiReapterTxPower = requestedBridge.h.g();
					WifiReapterEncryption = requestedBridge.h.h();
					WifiReapterKey = requestedBridge.h.i();
				}
				SshConnectFlag = true;

				if(mActionCallback!=null) {
					mActionCallback.onResult(RangeExtenderActionResult.Connect_Result_Successed);
				}
			} else if (msg.what == MSG_SSH_DISCONNECTED) {
				// Retry limit: connectRangeExtender makes the first bind and sets the count to 1,
				// and each reconnect rebinds and adds one. So after the third bind, a further
				// disconnect reports Connect_Result_Failed instead of retrying. Example: bind 1,
				// disconnect, bind 2, disconnect, bind 3, disconnect, failure.
				if (SshConnectTimes >= 3) {
					SshConnectTimes = 0;
					SshConnectFlag = false;
					if(mActionCallback!=null) {
						mActionCallback.onResult(RangeExtenderActionResult.Connect_Result_Failed);
					}
				} else {
					// When no bind is outstanding, a disconnect below the limit is dropped with no
					// callback.
					if (BindSSHServiceFlag == true) {
						BindSSHServiceFlag = false;
						SshConnectFlag = false;

						requestedBridge.a(true);
						try {
							mContext.unbindService(connection);
						} catch (Exception e) {
						}
						// The reconnect waits 1.5 s after unbinding, giving a late connect event
						// the chance to cancel it.
						StateHandler.sendMessageDelayed(StateHandler.obtainMessage(MSG_SSH_RECONNECT), 1500);
					}
				}

			} else if (msg.what == MSG_SSH_NONEED_CONNECT) {
				SshConnectFlag = false;
				if(mActionCallback!=null) {
					mActionCallback.onResult(RangeExtenderActionResult.Connect_Result_Failed);
				}
			} else if (msg.what == MSG_SSH_PUT_CONFIG_FILE) {
				// The config prepared by the action method is sent here, and the read-back is
				// scheduled 1 s later.
				requestedBridge.h.j();
				StateHandler.sendMessageDelayed(StateHandler.obtainMessage(MSG_SSH_READ_CONFIG_FILE),
						1000);
			} else if (msg.what == MSG_SSH_READ_CONFIG_FILE) {
				// Read-back step of every write: the config is read again and compared with the
				// requested value, and mActionType chooses which field is compared. An action
				// result therefore arrives about 2.5 s after the call (1.5 s before the put, then
				// 1 s before the read).
				int ReadConfigFlag = requestedBridge.h.c();

				if (mActionType == 1) {
					if (ReadConfigFlag == 2) {
						String Sbssid = requestedBridge.h.e();
						String Smac = requestedBridge.h.d();

						// Both SSID and MAC must match the requested ones, ignoring case. h.k()
						// runs only after a verified match.
						if ((Sbssid != null) && (Smac != null) && (WifiNewBindSsid.equalsIgnoreCase(Sbssid)) && (WifiNewBindMac.equalsIgnoreCase(Smac))) {
							BindedSsid = Sbssid;
							BindedMac = Smac;
							HaveBindedFlag = true;
							if(mActionCallback!=null) {
								mActionCallback.onResult(RangeExtenderActionResult.Bind_Result_Successed);
							}
							requestedBridge.h.k();
						} else {
							if(mActionCallback!=null) {
								mActionCallback.onResult(RangeExtenderActionResult.Bind_Result_Failed);
							}
						}
					} else
					{
						if(mActionCallback!=null) {
							mActionCallback.onResult(RangeExtenderActionResult.Bind_Result_Failed);
						}
					}
				} else if (mActionType == 2)// Rename
				{
					if ((ReadConfigFlag == 1) || (ReadConfigFlag == 2)) {
						String SrenameSsid = requestedBridge.h.f();
						if ((WifiRenameSsid != null) && (SrenameSsid != null) && (SrenameSsid.equalsIgnoreCase(WifiRenameSsid))) {
							WifiReapterSSID = SrenameSsid;
							if(mActionCallback!=null) {
								mActionCallback.onResult(RangeExtenderActionResult.Rename_Result_Successed);
							}
							requestedBridge.h.k();
						} else {
							if(mActionCallback!=null) {
								mActionCallback.onResult(RangeExtenderActionResult.Rename_Result_Failed);
							}
						}
					} else
					{
						if(mActionCallback!=null) {
							mActionCallback.onResult(RangeExtenderActionResult.Rename_Result_Failed);
						}
					}
				} else if (mActionType == 3)// Set Password
				{
					if ((ReadConfigFlag == 1) || (ReadConfigFlag == 2)) {
						String Snew_password = requestedBridge.h.i();
						if ((WifiNewPassword != null) && (Snew_password != null) && (Snew_password.equalsIgnoreCase(WifiNewPassword))) {
							WifiReapterKey = Snew_password;
							WifiReapterEncryption = requestedBridge.h.h();
							if(mActionCallback!=null) {
								mActionCallback.onResult(RangeExtenderActionResult.SetPassword_Result_Successed);
							}
							requestedBridge.h.k();
						} else {
							if(mActionCallback!=null) {
								mActionCallback.onResult(RangeExtenderActionResult.SetPassword_Result_Failed);
							}
						}
					} else
					{
						if(mActionCallback!=null) {
							mActionCallback.onResult(RangeExtenderActionResult.SetPassword_Result_Failed);
						}
					}
				}

			} else if (msg.what == MSG_SSH_REBOOT) {
				// reboot is not handled
			} else if (msg.what == MSG_SSH_RECONNECT) {
				// A connect event that lands during the reconnect delay sets SshConnectFlag, so
				// this rebind is skipped.
				if (SshConnectFlag == false)
				{
					mContext.bindService(new Intent(mContext, n.class), connection, Context.BIND_AUTO_CREATE);
					BindSSHServiceFlag = true;
					SshConnectTimes++;
				}

			}
		}
	};

	final void closeBridge(f bridge) {
	}

	/**
	 * This constructor method of the DJIPhantomRangeExtender. All implementation of range extender action is in this class.
	 */
	public DJIPhantomRangeExtender() {
	}
	
	/**
	 * 
	 * @return whether the level 1 functions are valid; always true.
	 */
	private static boolean checkLevel1IsValid(){
		return true;
	}
	
	/**
	 * 
	 * @return whether the level 2 functions are valid.
	 */
	private static boolean checkLevel2IsValid(){
		return DJIDrone.getLevel() == 2;
	}


	/**
	 * This method will check the Range Extender password is valid or not.
	 * @param strPW -- password String that need to check.
	 * @return  it returns false if "strPW" is not a valid Range Extender password, and true otherwise
	 */
	private boolean RepeaterPasswordCheck(String strPW) {
		// Matches letters and digits only. An empty string also matches, but
		// setRangeExtenderWifiPassword never passes one here.
		String regPW = "[A-Z0-9a-z" + "]*";
		Pattern patternPW = Pattern.compile(regPW);
		Matcher matcherPW = patternPW.matcher(strPW);
		return matcherPW.matches();
	}

	/**
	 * This method will check the Range Extender SSID is valid or not.
	 * @param strSsid -- String that need to check.
	 * @return  it returns false if "strSsid" is not a valid Range Extender SSID, and true otherwise
	 */
	private boolean RepeaterSsidCheck(String strSsid) {
		// Letters, digits and underscore only; length is checked separately by the caller.
		String regSsid = "[A-Z0-9a-z_]*";
		Pattern patternSsid = Pattern.compile(regSsid);
		Matcher matcherSsid = patternSsid.matcher(strSsid);
		return matcherSsid.matches();
	}

	@Override
	public void connectRangeExtender(Context context,DJIRangeExtenderActionCallback callback) {
		if (checkLevel1IsValid()) {
			if (receiver != null) mContext.unregisterReceiver(receiver);
			mContext = context;
			BindSSHServiceFlag = false;
			SshConnectFlag = false;
			SshConnectTimes = 0;
			// When the service connects, only the fragment of this Uri is tried first. The full
			// Uri is tried only when that gives no bridge.
			requested = Uri.parse("ssh://root@192.168.1.2:22/#root@192.168.1.2:22");
			// A new receiver is registered on every connect, in place of an earlier connect's.
			receiver = new SshStateReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(SSHConnectReceiver);
			intentFilter.addAction(SSHDisconnectReceiver);
			mContext.registerReceiver(receiver, intentFilter);

			boolean isOpen = WifiStateUtil.isWifiActive(mContext);
			String ssid = "";
			if (!isOpen) {
				NeedBindSSHService = false;
			} else {
				ssid = WifiStateUtil.getWifiSSID(mContext);
				if (ssid != null) {
					// Only a current Wi-Fi SSID starting with "phantom", in any case, leads to
					// binding the SSH service. Otherwise the caller gets Connect_Result_Failed
					// after 200 ms.
					if (ssid.toLowerCase().startsWith("phantom")) {
						NeedBindSSHService = true;
					} else {
						NeedBindSSHService = false;
					}
				} else {
					NeedBindSSHService = false;
				}
			}

			if (!NeedBindSSHService) {
				StateHandler.sendMessageDelayed(StateHandler.obtainMessage(MSG_SSH_NONEED_CONNECT),
						200);
			} else {
				mContext.bindService(new Intent(mContext, n.class), connection,
						Context.BIND_AUTO_CREATE);
				// The phone's current SSID is cached here until the config read on connect
				// replaces it.
				WifiReapterSSID = ssid;
				BindSSHServiceFlag = true;
				SshConnectTimes++;
			}
			// The callback is stored after the message is queued, which works because it is read
			// only when StateHandler runs later.
			this.mActionCallback = callback;
		}
	}


	@Override
	public void disconnectRangeExtender(Context context,DJIRangeExtenderActionCallback callback) {
		if (checkLevel1IsValid()) {
			mContext = context;

			if (BindSSHServiceFlag == true) {
				BindSSHServiceFlag = false;
				try {
					requestedBridge.a(true);
					mContext.unbindService(connection);
				} catch (Exception e) {
				}
			}
			SshConnectFlag = false;
			StateHandler.removeMessages(MSG_SSH_RECONNECT);
			if (receiver != null) mContext.unregisterReceiver(receiver);
			receiver = null;
			this.mActionCallback = callback;
			// Success is reported whether or not a bind was outstanding and whether or not
			// unbinding threw.
			this.mActionCallback.onResult(RangeExtenderActionResult.DisConnect_Result_Successed);
		}
	}


	@Override
	public void destroy() {
	}


	@Override
	public void bindRangeExtenderWithCameraMAC(String CameraMac, String CameraSsid,DJIRangeExtenderActionCallback callback) {
		if (checkLevel1IsValid()) {
			// Failures found here go to the callback given in this call. The stored callback is
			// replaced only once the request is accepted.
			if((SshConnectFlag == false) || (CameraMac == null) ||(CameraSsid == null))
			{
				callback.onResult(RangeExtenderActionResult.Bind_Result_Failed);
				return;
			}
			mActionType = 1;
			this.mActionCallback = callback;
			WifiNewBindSsid = CameraSsid;
			WifiNewBindMac = CameraMac;

			// With encryption "none" the key is passed through as read. Otherwise it is wrapped as
			// an option line, so key "abc12345" becomes "option key 'abc12345'".
			if ("none".equalsIgnoreCase(WifiReapterEncryption)) {
				requestedBridge.h.a(CameraMac, CameraSsid, WifiReapterSSID, WifiReapterTxPower, WifiReapterEncryption, WifiReapterKey);
			} else {
				requestedBridge.h.a(CameraMac, CameraSsid, WifiReapterSSID, WifiReapterTxPower, WifiReapterEncryption, "option key '" + WifiReapterKey + "'");
			}
			StateHandler.sendMessageDelayed(StateHandler.obtainMessage(MSG_SSH_PUT_CONFIG_FILE), 1500);
		}
	}

	@Override
	public String getCurrentBindingMAC() {
		// Returns "" while not connected. Once connected it returns BindedMac, which is null if no
		// binding was ever read.
		if (checkLevel1IsValid()) {
		String ReturnCameraMAC = "";
		if (SshConnectFlag == false) {
			ReturnCameraMAC = "";
		} else 	{
			ReturnCameraMAC = BindedMac;
		}
		return ReturnCameraMAC;
		} else {
			return "";
		}
	}

	@Override
	public String getCurrentBindingSSID() {
		if (checkLevel1IsValid()) {
		String ReturnCameraSSID = "";
		if (SshConnectFlag == false) {
			ReturnCameraSSID = "";
		} else {
			ReturnCameraSSID = BindedSsid;
		}

		return ReturnCameraSSID;
	} else {
		return "";
	}
	}


	@Override
	public void renameSsidOfRangeExtender(String SSID,DJIRangeExtenderActionCallback callback) {
		if (checkLevel1IsValid()) {
			if((SshConnectFlag == false) || (SSID == null))
			{
				callback.onResult(RangeExtenderActionResult.Rename_Result_Failed);
				return;
			}

			// mActionType and the stored callback are set before the format checks, so a rejected
			// name still leaves them in place.
			mActionType = 2;
			this.mActionCallback = callback;
			WifiRenameSsid = SSID;
			// Accepted names start with "Phantom_", have at most 32 characters and use only
			// letters, digits and underscore. "Phantom_Cam_1" (13 characters) passes, while
			// "Phantom-1" fails.
			if (!WifiRenameSsid.startsWith("Phantom_")) {
				callback.onResult(RangeExtenderActionResult.Rename_Result_Failed);
				return;
			}
			
			if (WifiRenameSsid.length() > 32) {
				callback.onResult(RangeExtenderActionResult.Rename_Result_Failed);
				return;
			}
			if (RepeaterSsidCheck(WifiRenameSsid) == false) {
				callback.onResult(RangeExtenderActionResult.Rename_Result_Failed);
				return;
			}
			// A missing TX power is written as "0".
			if (WifiReapterTxPower == null) {
				WifiReapterTxPower = "0";
			}

			// When a binding exists, its MAC and SSID are written back with the new settings so
			// the rename keeps them.
			if ("none".equalsIgnoreCase(WifiReapterEncryption)) {
				if (HaveBindedFlag == true) {
					requestedBridge.h.a(BindedMac, BindedSsid, WifiRenameSsid, WifiReapterTxPower, WifiReapterEncryption, WifiReapterKey);
				} else {
					requestedBridge.h.a(WifiRenameSsid, WifiReapterTxPower, WifiReapterEncryption, WifiReapterKey);
				}
			} else {
				if (HaveBindedFlag == true) {
					requestedBridge.h
							.a(BindedMac, BindedSsid, WifiRenameSsid, WifiReapterTxPower, WifiReapterEncryption, "option key '" + WifiReapterKey + "'");

				} else {
					requestedBridge.h.a(WifiRenameSsid, WifiReapterTxPower, WifiReapterEncryption, "option key '" + WifiReapterKey + "'");

				}
			}
			StateHandler.sendMessageDelayed(StateHandler.obtainMessage(MSG_SSH_PUT_CONFIG_FILE), 1500);
		}
	}


	@Override
	public void setRangeExtenderWifiPassword(String password,DJIRangeExtenderActionCallback callback) {
		if (checkLevel1IsValid()) {
			if((SshConnectFlag == false) || (password == null))
			{
				callback.onResult(RangeExtenderActionResult.SetPassword_Result_Failed);
				return;
			}
			mActionType = 3;
			this.mActionCallback = callback;
			WifiNewPassword = password;

			// An empty password turns encryption off ("none"). Any other password must be 8 to 16
			// letters or digits and is written with "psk2".
			if ("".equalsIgnoreCase(WifiNewPassword)) {
				if (WifiReapterTxPower == null) {
					WifiReapterTxPower = "0";
				}
				if (HaveBindedFlag == true) {
					requestedBridge.h.a(BindedMac, BindedSsid, WifiReapterSSID, WifiReapterTxPower, "none", WifiNewPassword);
				} else {
					requestedBridge.h.a(WifiReapterSSID, WifiReapterTxPower, "none", WifiNewPassword);
				}
			} else	{
				// password must be 8 to 16 characters long
				if((WifiNewPassword.length() > 16) || (WifiNewPassword.length() < 8))
					{
						callback.onResult(RangeExtenderActionResult.SetPassword_Result_Failed);
						return;
					}
				if (RepeaterPasswordCheck(WifiNewPassword) == false) {
					callback.onResult(RangeExtenderActionResult.SetPassword_Result_Failed);
					return;
				}
				if (WifiReapterTxPower == null) {
					WifiReapterTxPower = "0";
				}
				if (HaveBindedFlag == true) {
					requestedBridge.h.a(BindedMac, BindedSsid, WifiReapterSSID, WifiReapterTxPower, "psk2", "option key '" + WifiNewPassword + "'");
				} else {
					requestedBridge.h.a(WifiReapterSSID, WifiReapterTxPower, "psk2", "option key '" + WifiNewPassword + "'");
				}
			}
			StateHandler.sendMessageDelayed(StateHandler.obtainMessage(MSG_SSH_PUT_CONFIG_FILE), 1500);
		}

	}


	@Override
	public int getRangeExtenderPowerLevel() {
		// checkLevel1IsValid always returns true, so the -1 branch is never taken.
		if (checkLevel1IsValid()) {
		return b.a();
	}  else {
		return -1;
	}
	}


	@Override
	public String getRangeExtenderWifiPassword() {
		if (checkLevel1IsValid()) {
		String RetReapterKey = "";
		if (SshConnectFlag == false) {
			RetReapterKey = "";
		} else {
			RetReapterKey = WifiReapterKey;
		}
		return RetReapterKey;
	}  else{ 
		return "";
	}
	}

}
