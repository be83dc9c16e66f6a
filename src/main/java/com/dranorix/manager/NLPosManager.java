/*
 * Adapts a Newland card-reader terminal to the PosManager interface. It connects over Bluetooth or
 * USB, then drives keys, EMV parameters, display, buzzer, lights, card reads, PIN entry, MAC and
 * second issuance through device modules fetched on each call. Operations report results to the
 * PosManagerDelegateMain wrapper stored by sharedInstance, as a success callback or an ErrorCode
 * pair, rather than by return value. Most operations first pass checkConnection, which also clears
 * the cancel flag. A card read started by startReadCard sends its results through the shared
 * transferListener, which keeps the EMV controller that addSelectApplication and secondIssuance
 * need later. The tag lists given to that read also decide which ICC data those later steps pack.
 */
package com.dranorix.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.newland.depend.PosManager;
import com.newland.depend.PosManagerDelegate;
import com.newland.depend.TransferListener;
import com.newland.depend.entity.CardInfoEntity;
import com.newland.depend.entity.DeviceInformation;
import com.newland.depend.entity.ReadCardInfo;
import com.newland.depend.enums.CARD_STATE;
import com.newland.depend.enums.DataEncryptTypeEnum;
import com.newland.depend.enums.MediaTypeEnum;
import com.newland.me.ConnUtils;
import com.newland.me.DeviceManager;
import com.newland.mtype.BatteryInfoResult;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.ModuleType;
import com.newland.mtype.UpdateAppListener;
import com.newland.mtype.event.AbstractProcessDeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.buzzer.Buzzer;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.CardResultType;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.AIDConfig;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.OnlinePinConfig;
import com.newland.mtype.module.common.emv.PBOCEncryConfig;
import com.newland.mtype.module.common.emv.QPBOCModule;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.emv.TerminalConfig;
import com.newland.mtype.module.common.iccard.ICCardModule;
import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardSlotState;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.light.IndicatorLight;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.KSNKeyType;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.LoadPKResultCode;
import com.newland.mtype.module.common.pin.LoadPKType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.MacResult;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.rfcard.RFCardModule;
import com.newland.mtype.module.common.rfcard.RFCardType;
import com.newland.mtype.module.common.rfcard.RFResult;
import com.newland.mtype.module.common.security.AuthenticationResult;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import com.newland.mtypex.tlv.SimpleTLVPackage;
import com.newland.mtypex.usb.UsbV100ConnParams;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Callers reach one instance through sharedInstance. The static fields below are shared by every
 * instance, so context, delegate and tag lists always reflect the latest call that set them.
 */
public class NLPosManager implements PosManager {

	private static NLPosManager instance; // Singleton object
	/**
	 * Overwritten on each sharedInstance call. It is used to register and unregister the discovery
	 * receiver and to init the device manager.
	 */
	private static Context mContext;
	private DeviceManager mDeviceManager;
	/**
	 * Rebuilt on every sharedInstance call, so all later callbacks go to the delegate passed in
	 * most recently, including those of an operation already under way.
	 */
	private static PosManagerDelegateMain mSwiperCardChangedListener;
	/**
	 * Filled once by sdkInit. getCardInfoEntity and secondIssuance pack these tags whenever the
	 * caller's plain tag list is empty.
	 */
	private static List<Integer> L_55TAGS;
	/**
	 * Card-read timeout in seconds, copied from ReadCardInfo by startReadCard and reused for the
	 * contactless read.
	 */
	private int timeout;
	/**
	 * Kind of the current read: 0 for a swipe, 1 for the IC slot, 2 for contactless. startReadCard
	 * sets it before any CardInfoEntity is built, and each entity copies it.
	 */
	private int mCardType;
	/**
	 * Tag lists from the latest startReadCard call. cipherTag only feeds the encryption config,
	 * while plainTag also decides what getCardInfoEntity and secondIssuance pack, so those need a
	 * startReadCard call first.
	 */
	private static List<Integer> cipherTag, plainTag;
	/**
	 * Devices found in the current scan, one per address. The list is cleared when each scan
	 * starts.
	 */
	private ArrayList<BluetoothDevice> mBluetoothDeviceList;
	private BluetoothAdapter mBluetoothAdapter;
	private IntentFilter mDiscoverIntentFilter;
	/**
	 * Set by cancelTrade and by a cancelled PIN entry, cleared by every checkConnection call.
	 * startReadCard reads it only when its blocking wait is interrupted.
	 */
	private boolean isCancelTrade = false;
	/**
	 * Timer thread of the latest scan, replaced on each scanBlueDevice call.
	 */
	private Thread t;
	/**
	 * Kept by onRequestSelectApplication and onRequestOnline. While it is null,
	 * addSelectApplication skips its work and secondIssuance reports ERR_SECONDISSUANCE.
	 */
	private EmvTransController mEmvTransController;
	private static final DeviceLogger logger = DeviceLoggerFactory
			.getLogger(PosManagerDelegateMain.class);
	private static final String ME3X_DRIVER_NAME = "com.newland.me.ME3xDriver";

	/**
	 * Only prepares Bluetooth discovery and gets the device manager. No link exists until
	 * connectDeviceByBluetooth or connectDeviceByUSB runs.
	 */
	public NLPosManager() {
		mBluetoothDeviceList = new ArrayList<BluetoothDevice>();
		mDeviceManager = ConnUtils.getDeviceManager();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mDiscoverIntentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	}

	/**
	 * Returns the sole instance of this Singleton. The first time this
	 * method is called, creates the sole instance.
	 * 
	 * @param context
	 *            Context
	 * 
	 * @param swiperCardChangedListener
	 *            PosManagerDelegate object to listen for card swipe
	 * 
	 * @return the sole instance of this object
	 */
	@Override
	public PosManager sharedInstance(Context context,
			PosManagerDelegate swiperCardChangedListener) {
		// Context and delegate are replaced on every call, even when the instance already exists,
		// so the latest caller's delegate receives all later callbacks.
		mContext = context;
		mSwiperCardChangedListener = new PosManagerDelegateMain(context,
				swiperCardChangedListener);
		// Only the first call builds the instance and fills the default tag list. Later calls
		// return that same object.
		if (instance == null) {
			instance = new NLPosManager();
			sdkInit();
		}
		return instance;
	}

	/**
	 * Initialize data<br/>
	 * Add 55 tags
	 */
	private static void sdkInit() {
		// A fixed list of tag numbers. It is used wherever the caller's plain tag list is empty.
		L_55TAGS = new ArrayList<Integer>();
		L_55TAGS.add(0x9F26);
		L_55TAGS.add(0x9F27);
		L_55TAGS.add(0x9F10);
		L_55TAGS.add(0x9f37);
		L_55TAGS.add(0x9f36);
		L_55TAGS.add(0x95);
		L_55TAGS.add(0x9a);
		L_55TAGS.add(0x9c);
		L_55TAGS.add(0x9f02);
		L_55TAGS.add(0x5f2a);
		L_55TAGS.add(0x82);
		L_55TAGS.add(0x9f1a);
		L_55TAGS.add(0x9F03);
		L_55TAGS.add(0x9F33);
		L_55TAGS.add(0x9F34);
		L_55TAGS.add(0x9f35);
		L_55TAGS.add(0x9f1e);
		L_55TAGS.add(0x84);
		L_55TAGS.add(0x9F09);
		L_55TAGS.add(0x9f41);
		L_55TAGS.add(0x9f63);
	}

	/**
	 * Check connection<br/>
	 * The device has to be connected first ({@link #connectDeviceByUSB()} or
	 * {@link #connectDeviceByBluetooth(int, String)}), see
	 * {@link #isConnected()}
	 * 
	 * @return boolean connection true or false
	 */
	private boolean checkConnection() {
		// Clearing the flag here means any guarded call, including a new startReadCard, starts
		// with isCancelTrade false. cancelTrade passes through here before it sets the flag to
		// true.
		isCancelTrade = false;
		if (isConnected()) {
			return true;
		} else {
			// With no device, the delegate gets ERR_DEVICENOTCONNECTED and callers return without
			// touching any module.
			mSwiperCardChangedListener
					.onReceiveErrorCode(ErrorCode.ERR_DEVICENOTCONNECTED,
							ErrorCode.MESSAGE_ERR_DEVICENOTCONNECTED);
			return false;
		}
	}

	/**
	 * get LCD instance
	 */
	private LCD getLCD() {
		// Each getter asks the connected device for its module afresh. Callers run them only after
		// checkConnection has found a device.
		return (LCD) mDeviceManager.getDevice().getStandardModule(
				ModuleType.COMMON_LCD);
	}

	/**
	 * get PinInput instance
	 */
	private PinInput getPinInput() {
		return (PinInput) mDeviceManager.getDevice().getStandardModule(
				ModuleType.COMMON_PININPUT);
	}

	/**
	 * get CardReader instance
	 */
	private CardReader getCardReader() {
		return (CardReader) mDeviceManager.getDevice().getStandardModule(
				ModuleType.COMMON_CARDREADER);
	}

	/**
	 * get Swiper instance
	 */
	private Swiper getSwiper() {
		return (Swiper) mDeviceManager.getDevice().getStandardModule(
				ModuleType.COMMON_SWIPER);
	}

	/**
	 * get EmvModule instance
	 */
	private EmvModule getEmvModule() {
		return (EmvModule) mDeviceManager.getDevice().getStandardModule(
				ModuleType.COMMON_EMV);
	}

	/**
	 * get QPBOCModule instance
	 */
	private QPBOCModule getQPBOCModule() {
		return (QPBOCModule) mDeviceManager.getDevice().getStandardModule(
				ModuleType.COMMON_QPBOC);
	}

	/**
	 * get Buzzer instance
	 */
	private Buzzer getBuzzer() {
		return (Buzzer) mDeviceManager.getDevice().getStandardModule(
				ModuleType.COMMON_BUZZER);
	}

	/**
	 * get IndicatorLight instance
	 */
	private IndicatorLight getIndicatorLight() {
		return (IndicatorLight) mDeviceManager.getDevice().getStandardModule(
				ModuleType.COMMON_INDICATOR_LIGHT);
	}

	/**
	 * get SecurityModule instance
	 */
	private SecurityModule getSecurity() {
		return (SecurityModule) mDeviceManager.getDevice().getStandardModule(
				ModuleType.COMMON_SECURITY);
	}

	/**
	 * 1.The user not respond that is pressed back key to terminate user.</br>
	 * 2.The exception card reading process.
	 * 
	 * @param event
	 *            AbstractProcessDeviceEvent
	 * 
	 * @param exCode
	 *            exCode exception code
	 * 
	 * @return AbstractProcessDeviceEvent response
	 */
	private <T extends AbstractProcessDeviceEvent> T preEvent(T event,
			int exCode) throws Exception {
		if (!event.isSuccess()) {
			if (event.isUserCanceled()) {
				return null;
			} else {
				Throwable throwable = event.getException();
				if (throwable != null) {
					throw new Exception(event.getException().getMessage());
				}
			}
		}
		return event;
	}

	/**
	 * Analytic byte[] type into a string type </br>
	 * byte[] to String
	 * 
	 * @param track
	 *            track byte[] type
	 * 
	 * @return String
	 */
	private String parseTrack(byte[] track) {
		if (track == null) {
			return null;
		} else {
			String trackStr = new String(track);
			return trackStr;
		}
	}

	/**
	 * Populate card information entity
	 * 
	 * @param context
	 *            EmvTransInfo
	 * 
	 * @return context populate after CardInfoEntity
	 */
	private CardInfoEntity getCardInfoEntity(EmvTransInfo context) {
		// Builds the entity from an EMV result of the contact or contactless path, so mCardType
		// must already be set by startReadCard.
		CardInfoEntity entity = new CardInfoEntity();
		entity.setCardType(mCardType);
		byte[] ksn = context.getKsn();
		// A KSN longer than 10 bytes is split. With 20 bytes, bytes 0 to 9 become the data KSN and
		// bytes 10 to 19 the PIN KSN. With 15 bytes, the PIN KSN holds bytes 10 to 14 followed by
		// five zero bytes.
		if (ksn != null && ksn.length > 10) {
			byte[] ksn1 = new byte[10];
			byte[] ksn2 = new byte[10];
			for (int i = 0; i < ksn.length; i++) {
				if (i < 10) {
					ksn1[i] = ksn[i];
				} else {
					ksn2[i - 10] = ksn[i];
				}
			}
			entity.setKsn(ksn1);
			entity.setPinKsn(ksn2);
		} else {
			// At 10 bytes or fewer, or null, the whole value is the PIN KSN and no data KSN is
			// set.
			entity.setPinKsn(ksn);
		}
		entity.setPinBlock(context.getOnLinePin());
		entity.setCardNo(context.getCardNo());
		entity.setExpiryDate(context.getCardExpirationDate());
		entity.setPanSeqNo(context.getCardSequenceNumber());
		entity.setIccDataEncrypt(context.getPboc_55_DATA());
		entity.setExecuteRslt(context.getExecuteRslt());
		entity.setStrTrack2(context.getTrack_2_eqv_data());
		// Plain ICC data packs the caller's plain tags when any were given, otherwise the default
		// list from sdkInit.
		if (plainTag.isEmpty()) {
			entity.setIccDataPlain(context.setExternalInfoPackage(L_55TAGS)
					.pack());
		} else {
			entity.setIccDataPlain(context.setExternalInfoPackage(plainTag)
					.pack());
		}
		return entity;
	}

	/**
	 * Get Device list
	 * 
	 * @return ArrayList<BluetoothDevice> device list
	 */
	public ArrayList<BluetoothDevice> getBluetoothDeviceList() {
		// Returns the live list, not a copy. It grows as the receiver adds devices and empties
		// when the next scan starts.
		return mBluetoothDeviceList;
	}

	/**
	 * Registered by scanBlueDevice while discovery runs. Each new address is added to the list and
	 * reported at once through onScannerResult.
	 */
	private BroadcastReceiver mDiscoveryReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Devices without an address are dropped, because the duplicate check below
				// compares addresses.
				if (device == null || device.getAddress() == null) {
					return;
				}
				boolean canAdd = true;
				// Linear duplicate check by address, so a device seen twice in one scan is
				// reported only once.
				for (BluetoothDevice tmp : mBluetoothDeviceList) {
					if (tmp.getAddress().equals(device.getAddress())) {
						canAdd = false;
						break;
					}
				}
				if (canAdd) {
					mBluetoothDeviceList.add(device);
					mSwiperCardChangedListener.onScannerResult(device);
				}
			}

		}
	};
	
	/**
	 * 
	 * Scan bluetooth devices for the specified time; the device list is
	 * cleared before scanning
	 * 
	 * @param scanTime
	 * 				  Scan time in milliseconds
	 */
	@Override
	public void scanBlueDevice(int scanTime) {
		// Clearing first keeps results of an earlier scan out of this one.
		mBluetoothDeviceList.clear();
		// The receiver is registered only when discovery actually starts. If startDiscovery
		// returns false, nothing is found and the timer still ends with the timeout error.
		if (mBluetoothAdapter.startDiscovery()) {
			mContext.registerReceiver(mDiscoveryReciever, mDiscoverIntentFilter);
		}
		final long sleepTime = scanTime;
		// After scanTime milliseconds the timer stops discovery. It reports
		// ERR_SEARCHDEVICETIMEOUT for an empty list, or discoverComplete with the list, on this
		// background thread.
		t = new Thread(new Runnable() {
			/**
			 * Timer Search device
			 */
			@Override
			public void run() {
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					mBluetoothAdapter.cancelDiscovery();
					if (mBluetoothDeviceList.size() <= 0) {
						mSwiperCardChangedListener.onReceiveErrorCode(
								ErrorCode.ERR_SEARCHDEVICETIMEOUT,
								ErrorCode.MESSAGE_ERR_SEARCHDEVICETIMEOUT);
					} else {
						mSwiperCardChangedListener
								.discoverComplete(mBluetoothDeviceList);
					}
					return;
				} catch (Throwable e1) {
					mBluetoothAdapter.cancelDiscovery();
					if (mBluetoothDeviceList.size() <= 0) {
						mSwiperCardChangedListener.onReceiveErrorCode(
								ErrorCode.ERR_SEARCHDEVICETIMEOUT,
								ErrorCode.MESSAGE_ERR_SEARCHDEVICETIMEOUT);
						return;
					} else {
						mSwiperCardChangedListener
								.discoverComplete(mBluetoothDeviceList);
					}
					throw e1;
				}
				mBluetoothAdapter.cancelDiscovery();
				if (mBluetoothDeviceList.size() <= 0) {
					mSwiperCardChangedListener.onReceiveErrorCode(
							ErrorCode.ERR_SEARCHDEVICETIMEOUT,
							ErrorCode.MESSAGE_ERR_SEARCHDEVICETIMEOUT);
				} else {
					mSwiperCardChangedListener
							.discoverComplete(mBluetoothDeviceList);
				}
			}
		});
		t.start();

	}

	/**
	 * Stop scan bluetooth device
	 */
	@Override
	public void stopScanning() {
		// The receiver is unregistered only when cancelDiscovery returns true. Otherwise it stays
		// registered.
		if (mBluetoothAdapter.cancelDiscovery()) {
			mContext.unregisterReceiver(mDiscoveryReciever);
		}
	}

	/**
	 * Connect to bluetooth device
	 * 
	 * @param connectTimeOut
	 *            Connection timeout (not used)
	 * @param mac
	 *            Bluetooth address of the device
	 */
	@Override
	public void connectDeviceByBluetooth(int connectTimeOut, String mac) {
		// An empty address is rejected with ERR_INPUTPARAMETE before the manager is initialised.
		if (mac.length() <= 0) {
			mSwiperCardChangedListener.onReceiveErrorCode(
					ErrorCode.ERR_INPUTPARAMETE,
					ErrorCode.MESSAGE_ERR_INPUTPARAMETE);
			return;
		}
		// Binds the manager to the driver class and Bluetooth address. The listener maps a clean
		// close to onDeviceDisconnect and a failed close to ERR_BTDISCONNECTED.
		mDeviceManager.init(mContext, "com.newland.me.ME3xDriver",
				new BlueToothV100ConnParams(mac),
				new DeviceEventListener<ConnectionCloseEvent>() {

					@Override
					public void onEvent(ConnectionCloseEvent event, Handler handle) {
						if (event.isSuccess()) {
							mSwiperCardChangedListener.onDeviceDisconnect();
						} else if (event.isFailed()) {
							mSwiperCardChangedListener.onReceiveErrorCode(
									ErrorCode.ERR_BTDISCONNECTED,
									ErrorCode.MESSAGE_ERR_BTDISCONNECTED);
						}
					}

					@Deprecated
					@Override
					public Handler getUIHandler() {
						return null;
					}
				});

		// A returning connect() yields onConnectSucc. Any exception, whatever its cause, is
		// reported to the delegate as a connect timeout.
		try {
			mDeviceManager.connect();
			mSwiperCardChangedListener.onConnectSucc();
		} catch (Exception e) {
			e.printStackTrace();
			mSwiperCardChangedListener.onConnectTimeOut();
		}
	}

	/**
	 * Connect to USB device
	 */
	@Override
	public void connectDeviceByUSB() {
		// Same setup as the Bluetooth path with USB parameters. A failed close is still reported
		// with the Bluetooth disconnect code.
		mDeviceManager.init(mContext, "com.newland.me.ME3xDriver",
				new UsbV100ConnParams(),
				new DeviceEventListener<ConnectionCloseEvent>() {

					@Override
					public void onEvent(ConnectionCloseEvent event, Handler handle) {
						if (event.isSuccess()) {
							mSwiperCardChangedListener.onDeviceDisconnect();
						} else if (event.isFailed()) {
							mSwiperCardChangedListener.onReceiveErrorCode(
									ErrorCode.ERR_BTDISCONNECTED,
									ErrorCode.MESSAGE_ERR_BTDISCONNECTED);
						}
					}

					@Deprecated
					@Override
					public Handler getUIHandler() {
						return null;
					}
				});

		try {
			mDeviceManager.connect();
			mSwiperCardChangedListener.onConnectSucc();
		} catch (Exception e) {
			e.printStackTrace();
			mSwiperCardChangedListener.onConnectTimeOut();
		}
	}

	/**
	 * Check device connection status
	 * 
	 * @return boolean true on connection, false not connect
	 * 
	 */
	@Override
	public boolean isConnected() {
	    // Connected means only that the manager holds a device object. The link itself is not
	    // probed here.
	    if (mDeviceManager != null && mDeviceManager.getDevice() != null) {
	        return true;
	    }
		return false;
	}

	/**
	 * Disconnect device
	 * 
	 */
	@Override
	public void disconnectDevice() {
		try {
			// Any failure while disconnecting is reported as ERR_DEVICEBUSY.
			mDeviceManager.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			mSwiperCardChangedListener.onReceiveErrorCode(
					ErrorCode.ERR_DEVICEBUSY, ErrorCode.MESSAGE_ERR_DEVICEBUSY);
		}
	}

	/**
	 * Retrieve device information
	 * 
	 */
	@Override
	public void getDeviceInfo() {
		if (!checkConnection()) {
			return;
		} else {
			try {
				DeviceInfo deviceInfo = mDeviceManager.getDevice()
						.getDeviceInfo();
				if (deviceInfo != null) {
					DeviceInformation devInfo = new DeviceInformation();
					devInfo.setSn(deviceInfo.getSN());
					devInfo.setAppVer(deviceInfo.getAppVer());
					devInfo.setBootVersion(deviceInfo.getBootVersion());
					devInfo.setFirmwareVer(deviceInfo.getFirmwareVer());
					devInfo.setSupportLCD(deviceInfo.isSupportLCD());
					devInfo.setSupportPrint(deviceInfo.isSupportPrint());
					// The battery level arrives as a string. A non-numeric value makes parseInt
					// throw, which lands in the catch below as ERR_GETDEVICE_INFO, so the delegate
					// never receives partly filled info.
					BatteryInfoResult battery = mDeviceManager.getDevice()
							.getBatteryInfo();
					devInfo.setBattery(Integer.parseInt(battery
							.getElectricBattery()));
					mSwiperCardChangedListener.onGetDeviceInfo(devInfo);
				} else {
					mSwiperCardChangedListener.onReceiveErrorCode(
							ErrorCode.ERR_GETDEVICE_INFO,
							ErrorCode.MESSAGE_ERR_GETDEVICE_INFO);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_GETDEVICE_INFO,
						ErrorCode.MESSAGE_ERR_GETDEVICE_INFO);
			}
		}

	}

	/**
	 * Retrieve device time
	 * 
	 */
	@Override
	public void getDeviceDateTime() {
		if (!checkConnection()) {
			return;
		} else {
			try {
				// Device time goes to the delegate as a 14-digit yyyyMMddHHmmss string in the
				// phone's default time zone.
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				mSwiperCardChangedListener.onGetDateTimeSucc(df
						.format(mDeviceManager.getDevice().getDeviceDate()));
			} catch (Exception e) {
				e.printStackTrace();
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_GETTIME, ErrorCode.MESSAGE_ERR_GETTIME);
			}
		}
	}

	/**
	 * Set device time
	 * 
	 * @param date
	 *            Device time
	 */
	@Override
	public void setDeviceDateTime(Date date) {
		if (!checkConnection()) {
			return;
		} else {
			// There is no try block, so a device failure propagates to the caller and
			// onSetDateTimeSucc is not sent.
			mDeviceManager.getDevice().setDeviceDate(date);
			mSwiperCardChangedListener.onSetDateTimeSucc();
		}
	}

	/**
	 * Set device parameter
	 * 
	 * @param tag
	 *            Parameter Type
	 * @param value
	 *            Need to set parameter values
	 */
	@Override
	public void setParam(int tag, byte[] value) {
		if (!checkConnection()) {
			return;
		} else {
			// The value is wrapped in a one-entry TLV package under the given tag. As in
			// setDeviceDateTime, failures propagate to the caller instead of reaching the
			// delegate.
			TLVPackage tlvpackage = ISOUtils.newTlvPackage();
			tlvpackage.append(tag, value);
			mDeviceManager.getDevice().setDeviceParams(tlvpackage);
			mSwiperCardChangedListener.onSetParamSucc();
		}
	}

	/**
	 * Get device parameter
	 * 
	 * @param tag
	 *            Parameter Type
	 * 
	 */
	@Override
	public void getParam(int tag) {
		if (!checkConnection()) {
			return;
		} else {
			// The device answers with a TLV package, and the value is looked up under the tag
			// reduced by getOrginTag. As in setParam, a device failure propagates to the caller.
			TLVPackage pack = mDeviceManager.getDevice().getDeviceParams(tag);
			mSwiperCardChangedListener.onGetParamSucc(pack
					.getValue(getOrginTag(tag)));
		}

	}

	/**
	 * Strips a leading 0xFF byte. 0xFF1234 gives 0x1234, 0xFF05 gives 0x05, and 0x9F26 matches
	 * neither mask and is returned unchanged. The three-byte test runs first, so 0xFFFF05 gives
	 * 0xFF05, not 0x05.
	 */
	private int getOrginTag(int tag) {
		if ((tag & 0xff0000) == 0xff0000) {
			return tag & 0xffff;
		}
		if ((tag & 0xff00) == 0xff00) {
			return tag & 0xff;
		}
		return tag;
	}

	/**
	 * Load Masterkey
	 * 
	 * @param mkIndex
	 *            Masterkey Index
	 * @param tlkIndex
	 *            TLK Index
	 * @param keyData
	 *            Masterkey cipher
	 * @param checkValue
	 *            Masterkey checkvalue
	 * 
	 */
	@Override
	public void loadMainKey(int mkIndex, int tlkIndex, byte[] keyData,
			byte[] checkValue) {
		if (!checkConnection()) {
			return;
		} else {
			// A null key or check value is rejected before any device call. Any exception from the
			// load itself is reported as ERR_LOADMAINKEY.
			if (keyData == null || checkValue == null) {
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_INPUTPARAMETE,
						ErrorCode.MESSAGE_ERR_INPUTPARAMETE);
				return;
			}
			try {
				PinInput pinInput = getPinInput();
				pinInput.loadMainKeyAndVerify(KekUsingType.MAIN_KEY, mkIndex,
						keyData, checkValue, tlkIndex);
				mSwiperCardChangedListener.onLoadMainKeySucc();
			} catch (Exception e) {
				e.printStackTrace();
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_LOADMAINKEY,
						ErrorCode.MESSAGE_ERR_LOADMAINKEY);
			}
		}

	}

	/**
	 * loadWorkingkey Method
	 * 
	 * @param workingKeyType
	 *            The working key type
	 * @param mkIndex
	 *            Masterkey Index
	 * @param encryData
	 *            Workingkey cipher
	 * @param checkValue
	 *            Workingkey checkvalue
	 * @param keyIndex
	 *            Workingkey Index
	 * 
	 */
	@Override
	public void loadWorkingKey(WorkingKeyType workingKeyType, int mkIndex,
			byte[] encryData, byte[] checkValue, int keyIndex) {
		if (!checkConnection()) {
			return;
		} else {
			if (encryData == null || checkValue == null) {
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_INPUTPARAMETE,
						ErrorCode.MESSAGE_ERR_INPUTPARAMETE);
				return;
			}
			try {
				PinInput pinInput = getPinInput();
				// The device call takes the working key index before the master key index, the
				// reverse of this method's parameter order.
				pinInput.loadWorkingKeyAndVerify(workingKeyType, keyIndex,
						mkIndex, encryData, checkValue);
				mSwiperCardChangedListener.onLoadWorkingKeySucc();
			} catch (Exception e) {
				e.printStackTrace();
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_LOADWORKINGKEY,
						ErrorCode.MESSAGE_ERR_LOADWORKINGKEY);
			}
		}

	}

	/**
	 * loadIpek Method
	 * 
	 * @param mkIndex
	 *            Masterkey Index
	 * @param ksn
	 *            KSN
	 * @param ipekData
	 *            IPEK cipher
	 * @param checkValue
	 *            IPEK checkvalue
	 * @param keyIndex
	 *            Key Index
	 * 
	 */
	@Override
	public void loadIpek(int mkIndex, byte[] ksn, byte[] ipekData,
			byte[] checkValue, int keyIndex) {
		if (!checkConnection()) {
			return;
		} else {
			// All three byte arrays must be present. The KSN is stored with the IPEK under
			// keyIndex, and the key type is always MAINKEY_TYPE.
			if (ipekData == null || checkValue == null || ksn == null) {
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_INPUTPARAMETE,
						ErrorCode.MESSAGE_ERR_INPUTPARAMETE);
				return;
			}
			try {
				PinInput pinInput = getPinInput();
				pinInput.ksnLoad(KSNKeyType.MAINKEY_TYPE, keyIndex, ksn, ipekData,
						mkIndex, checkValue);
				mSwiperCardChangedListener.onLoadIPEKSucc();
			} catch (Exception e) {
				e.printStackTrace();
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_LOADIPEK, ErrorCode.MESSAGE_ERR_LOADIPEK);
			}
		}

	}

	/**
	 * Add AID
	 * 
	 * @param medidType
	 *            Card type
	 * @param paramString
	 *            aid
	 */
	@Override
	public void addAID(MediaTypeEnum medidType, String paramString) {
		if (!checkConnection()) {
			return;
		} else {
			if (paramString == null) {
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_INPUTPARAMETE,
						ErrorCode.MESSAGE_ERR_INPUTPARAMETE);
				return;
			}
			try {
				EmvModule mEmv = getEmvModule();
				// The hex AID record gets a media suffix: DF700100 for contact, DF700101 for
				// contactless. Any other media type is sent unchanged. The whole string then goes
				// through hex2byte, so it must be valid hex.
				if (medidType == MediaTypeEnum.CONTACT) {
					paramString = paramString + "DF700100";
				}
				if (medidType == MediaTypeEnum.CONTACTLESS) {
					paramString = paramString + "DF700101";
				}
				boolean isSuccess = mEmv.addAIDWithDataSource(ISOUtils
						.hex2byte(paramString));
				// A false result from the device sends no callback at all. Only an exception
				// reports ERR_ADDAID. addCAPublicKey, clearAIDs, clearCAPKs and setTerminalParams
				// follow the same pattern.
				if (isSuccess) {
					mSwiperCardChangedListener.onAddAIDSucc();
				}
			} catch (Exception e) {
				e.printStackTrace();
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_ADDAID, ErrorCode.MESSAGE_ERR_ADDAID);
			}
		}

	}

	/**
	 * Add Ca PublicKey
	 * 
	 * @param publicKey
	 *            CAPK
	 */
	@Override
	public void addCAPublicKey(String publicKey) {
		if (!checkConnection()) {
			return;
		} else {
			if (publicKey == null) {
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_INPUTPARAMETE,
						ErrorCode.MESSAGE_ERR_INPUTPARAMETE);
				return;
			}
			try {
				EmvModule mEmv = getEmvModule();
				// The key record arrives as hex text and is converted whole to bytes. Conversion
				// or device errors are reported as ERR_ERR_ADDCAPK.
				boolean isSuccess = mEmv.addCAPublicKeyWithDataSource(ISOUtils
						.hex2byte(publicKey));
				if (isSuccess) {
					mSwiperCardChangedListener.onAddCAPKSucc();
				}
			} catch (Exception e) {
				e.printStackTrace();
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_ERR_ADDCAPK,
						ErrorCode.MESSAGE_ERR_ADDCAPK);
			}
		}

	}

	/**
	 * Get AID list
	 */
	@Override
	public void getAIDInfoList() {
		if (!checkConnection()) {
			return;
		} else {
			try {
				List<AIDConfig> aidList = new ArrayList<AIDConfig>();
				EmvModule mEmv = getEmvModule();
				// fetchAllAID gives the stored AIDs, and each one is fetched again by its id to
				// get its full config. The delegate receives one entry per AID in that order, and
				// an empty device list gives an empty list, not an error.
				List<AIDConfig> aidConfigList = mEmv.fetchAllAID();
				for (AIDConfig conf : aidConfigList) {
					AIDConfig aidConfig = mEmv.fetchSpecifiedAID(conf.getAid());
					aidList.add(aidConfig);
				}
				mSwiperCardChangedListener.onGetAIDListSucc(aidList);
			} catch (Exception e) {
				e.printStackTrace();
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_GETADDAIDINFOLIST,
						ErrorCode.MESSAGE_ERR_GETADDAIDINFOLIST);
			}
		}

	}

	/**
	 * Clear all aid
	 */
	@Override
	public void clearAIDs() {
		if (!checkConnection()) {
			return;
		} else {
			try {
				EmvModule mEmv = getEmvModule();
				boolean issuccess = mEmv.clearAllAID();
				if (issuccess) {
					mSwiperCardChangedListener.onClearAIDsSucc();
				}
			} catch (Exception e) {
				e.printStackTrace();
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_CLEARAID, ErrorCode.MESSAGE_ERR_CLEARAID);
			}
		}

	}

	/**
	 * Clear Ca PublicKey
	 */
	@Override
	public void clearCAPKs() {
		if (!checkConnection()) {
			return;
		} else {
			try {
				EmvModule mEmv = getEmvModule();
				boolean issuccess = mEmv.clearAllCAPublicKey();
				if (issuccess) {
					mSwiperCardChangedListener.onClearCAPKSucc();
				}
			} catch (Exception e) {
				e.printStackTrace();
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_CLEARCAPK,
						ErrorCode.MESSAGE_ERR_CLEARCAPK);
			}
		}

	}

	/**
	 * Show information in LCD
	 * 
	 * @param msg
	 *            show message in LCD
	 * @param showtime
	 *            how long the message is shown
	 * 
	 */
	@Override
	public void showMessageWithinTime(String msg, int showtime) {
		if (!checkConnection()) {
			return;
		} else {
			try {
				LCD lcd = getLCD();
				// Clearing first keeps the new message from being drawn over earlier screen
				// content.
				lcd.clearScreen();
				lcd.drawWithinTime(msg, showtime);
				mSwiperCardChangedListener.onShowMessageSucc();
			} catch (Exception e) {
				e.printStackTrace();
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_SHOWMESSAGE,
						ErrorCode.MESSAGE_ERR_SHOWMESSAGE);
			}
		}
	}

	/**
	 * Clear screen
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void clearScreen() {
		if (!checkConnection()) {
			return;
		} else {
			try {
				LCD lcd = getLCD();
				lcd.clearScreen();
				mSwiperCardChangedListener.onClearScreenSucc();
			} catch (Exception e) {
				e.printStackTrace();
				mSwiperCardChangedListener
						.onReceiveErrorCode(ErrorCode.ERR_CLEARSCREEN,
								ErrorCode.MESSAGE_ERR_CLEARSCREEN);
			}
		}

	}

	/**
	 * Arguments go to Buzzer.call unchanged. Any exception is reported as ERR_CALLBUZZER.
	 */
	@Override
	public void callBuzzer(int times, int frequence, int pertime, int interval) {
		if (!checkConnection()) {
			return;
		} else {
			try {
				Buzzer buzzer = getBuzzer();
				buzzer.call(times, frequence, pertime, interval);
				mSwiperCardChangedListener.onCallBuzzerSucc();
			} catch (Exception e) {
				e.printStackTrace();
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_CALLBUZZER,
						ErrorCode.MESSAGE_ERR_CALLBUZZER);
			}
		}

	}

	/**
	 * Operate Light
	 * 
	 * @param lightType
	 *            the light type
	 * 
	 * @param times
	 *            number of times
	 * 
	 * @param color
	 *            the color of the lamp
	 * 
	 * @param interval
	 *            every time bright interval
	 * 
	 */
	@Override
	public void operateLight(String lightType, int times, int color,
			int interval) {
		if (!checkConnection()) {
			return;
		} else {
			try {
				IndicatorLight light = getIndicatorLight();
				// The colour is narrowed to a byte, so only its low 8 bits reach the light: 0x1FF
				// arrives as 0xFF.
				light.operateLight(lightType, times, (byte) color, interval);
				mSwiperCardChangedListener.onOperateLightSucc();
			} catch (Exception e) {
				e.printStackTrace();
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_OPERATELIGHT,
						ErrorCode.MESSAGE_ERR_OPERATELIGHT);
			}
		}

	}

	/**
	 * Cancel for Payment
	 * 
	 */
	@Override
	public void cancelTrade() {
		if (!checkConnection()) {
			return;
		} else {
			try {
				// The flag is set before the reset, so a startReadCard whose wait is then
				// interrupted takes its cancelled branch. If the reset throws, the flag is
				// restored to false.
				isCancelTrade = true;
				mDeviceManager.getDevice().reset();
				mSwiperCardChangedListener.onCancelTradeSucc();
			} catch (Exception e) {
				isCancelTrade = false;
				e.printStackTrace();
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_CANCELCMD, ErrorCode.MESSAGE_ERR_CANCELCMD);
			}
		}

	}

	/**
	 * Start reading card(open module and selectApplication read card
	 * information)
	 * 
	 * @param paramsInfo
	 *            read card info
	 * 
	 */
	@Override
	public void startReadCard(ReadCardInfo paramsInfo) {
		if (!checkConnection()) {
			return;
		} else {
			// The read runs only after a connection check, which also clears isCancelTrade.
			timeout = paramsInfo.getTimeout();
			logger.debug("----->Obtain the transaction amount");
			// The cashback value is read twice. cashBack feeds the contact EMV start and cashback
			// feeds the contactless read, and both hold the same value.
			BigDecimal amt = paramsInfo.getAmout();
			BigDecimal cashBack = paramsInfo.getCashback();
			logger.debug("----->Obtain the cashback amount");
			BigDecimal cashback = paramsInfo.getCashback();
			String msg = paramsInfo.getText();
			DataEncryptTypeEnum encryptType = paramsInfo.getType();
			// DUKPT selects BY_MCP_MODEL and any other type BY_UNIONPAY_MODEL. The same test picks
			// DUKPT or MKSK PIN management below. The string is the encryption mode for both the
			// swipe read and the PBOC config.
			String encryptModel = encryptType == DataEncryptTypeEnum.DUKPT ? "BY_MCP_MODEL"
					: "BY_UNIONPAY_MODEL";
			int wkIndex = paramsInfo.getWkIndex();
			int pkIndex = paramsInfo.getPkIndex();
			// These static lists outlive the read, because getCardInfoEntity and secondIssuance
			// read plainTag later.
			cipherTag = paramsInfo.getCipherTag();
			plainTag = paramsInfo.getPlainTag();
			OpenCardType[] openCardType = paramsInfo.getOpenCardType();
			// An empty card-type array is rejected before any reader opens.
			if (openCardType.length <= 0) {
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_INPUTPARAMETE,
						ErrorCode.MESSAGE_ERR_INPUTPARAMETE);
				return;
			}
			CardReader cardReader = getCardReader();
			EventHolder<OpenCardReaderEvent> listener = new EventHolder<OpenCardReaderEvent>();
			// Opens every requested reader at once, showing msg, with the timeout in seconds. The
			// event arrives in the holder.
			cardReader.openCardReader(openCardType, timeout, TimeUnit.SECONDS,
					msg, CardRule.UN_ALLOW_LOWER, listener);

			try {
				// Because this wait blocks, the whole read, including the swipe and contactless
				// reads below, runs on the caller's thread.
				listener.startWait();// block
			} catch (InterruptedException e) {
				// On interrupt without a cancel, the reader is closed and nothing is reported.
				// After cancelTrade, the delegate gets the read timeout error instead.
				if (!isCancelTrade) {
					cardReader.cancelCardRead();
					return;
				} else {
					mSwiperCardChangedListener.onReceiveErrorCode(
							ErrorCode.ERR_READCARDINFO_TIMEOUT,
							ErrorCode.MESSAGE_ERR_READCARDINFO_TIMEOUT);
					return;
				}
			}

			OpenCardReaderEvent event = listener.getEvent();
			// The checks run in order. No event or a user cancel gives ERR_CANCEL, a failed swipe
			// gives ERR_READCARDINFO, and any other failure gives the timeout error. Testing the
			// swipe result before isFailed keeps a failed swipe from being reported as a timeout.
			if (event == null) {
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_CANCEL, ErrorCode.MESSAGE_ERR_CANCEL);
				return;
			}

			if (event.isUserCanceled()) {
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_CANCEL, ErrorCode.MESSAGE_ERR_CANCEL);
				return;
			}

			if (event.getCardResultType() == CardResultType.SWIPE_CARD_FAILED) {
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_READCARDINFO,
						ErrorCode.MESSAGE_ERR_READCARDINFO);
				return;
			}

			if (event.isFailed()) {
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_READCARDINFO_TIMEOUT,
						ErrorCode.MESSAGE_ERR_READCARDINFO_TIMEOUT);
				return;
			}

			ModuleType[] openedModuleTypes = event.getOpenedCardReaders();

			if (openedModuleTypes != null && openedModuleTypes.length > 0) {
				// Only the first opened reader decides the path, even if several were opened.
				switch (openedModuleTypes[0]) {
				case COMMON_SWIPER: // swiper
					mCardType = 0;
					SwipResult swipResult;
					try {
						Swiper swiper = getSwiper();
						// Reads all three tracks encrypted with working key wkIndex in
						// encryptModel. A successful result goes straight to onSwipMagneticCard
						// without any EMV controller.
						swipResult = swiper.readEncryptResult(new SwiperReadModel[]{SwiperReadModel.READ_FIRST_TRACK,SwiperReadModel.READ_SECOND_TRACK,SwiperReadModel.READ_THIRD_TRACK},
								new WorkingKey(wkIndex), encryptModel);
						if (SwipResultType.SUCCESS == swipResult.getRsltType()) {
							transferListener.onSwipMagneticCard(swipResult);
						} else {
							mSwiperCardChangedListener.onReceiveErrorCode(
									ErrorCode.ERR_READCARDINFO,
									ErrorCode.MESSAGE_ERR_READCARDINFO);
							return;
						}
					} catch (Exception e) {
						mSwiperCardChangedListener.onReceiveErrorCode(
								ErrorCode.ERR_READCARDINFO,
								ErrorCode.MESSAGE_ERR_READCARDINFO);
						return;
					}
					break;
				case COMMON_ICCARD: // IC card slot
					mCardType = 1;
					EmvModule emvModule = getEmvModule();
					// The online PIN config uses pkIndex, while data encryption below uses
					// wkIndex. Its timeout and maximum length are fixed and ignore the read's own
					// timeout.
					OnlinePinConfig config = new OnlinePinConfig();
					config.setWorkingKey(new WorkingKey(pkIndex));
					config.setPinManageType(encryptType == DataEncryptTypeEnum.DUKPT?PinManageType.DUKPT:PinManageType.MKSK);
					config.setPinPadding(new byte[]{'F','F','F','F','F','F','F','F','F','F'});
					config.setDisplayContent(paramsInfo.getDisplayContent());
					config.setTimeout(30);
					config.setInputMaxLen(6);
					config.setEnterEnabled(true);
					emvModule.setOnlinePinConfig(config);
					// Encryption is configured only when requested. Tags become hex text through
					// listToString, and a fixed suffix is added to the plain tags, so an empty
					// plainTag yields the suffix alone.
					if (paramsInfo.isEncrypt()) {
						PBOCEncryConfig pbocEncryConfig = new PBOCEncryConfig();
						pbocEncryConfig.setCipherTag(listToString(cipherTag));// Encryption Tag
						pbocEncryConfig.setPlainTag(listToString(plainTag)
								+ "DF75DF76DF36DF79");// Plains Additional Tag
						pbocEncryConfig.setEncryptAlgorithm(encryptModel);// Data encryption methods
						pbocEncryConfig.setKeyIndex(wkIndex);// Encryption Key Index
						emvModule.setPBOCEncryConfig(pbocEncryConfig);
					}
					// Multi-application selection is enabled only when asked for. With it,
					// onRequestSelectApplication can be called.
					if(paramsInfo.isEFSupportAppsel()){
						emvModule.setMuitiAppSelectFlag((byte) 1);
					}
					// The contact path ends here. Its results arrive through transferListener
					// callbacks, with onRequestOnline delivering the card entity.
					EmvTransController controller = emvModule
							.getEmvTransController(transferListener);
					controller.startEmv(amt, cashBack,
							paramsInfo.isForceOnline());
					break;
				// NCCARD shares the contactless path.
				case COMMON_NCCARD:
				case COMMON_RFCARD: // RF card slot
					mCardType = 2;
					QPBOCModule qPBOCModule = getQPBOCModule();
					OnlinePinConfig config2 = new OnlinePinConfig();
					config2.setWorkingKey(new WorkingKey(pkIndex));
					config2.setPinManageType(encryptType == DataEncryptTypeEnum.DUKPT?PinManageType.DUKPT:PinManageType.MKSK);
					config2.setPinPadding(new byte[]{'F','F','F','F','F','F','F','F','F','F'});
					config2.setDisplayContent(paramsInfo.getDisplayContent());
					config2.setTimeout(30);
					config2.setInputMaxLen(6);
					config2.setEnterEnabled(true);
					qPBOCModule.setOnlinePinConfig(config2);
					if (paramsInfo.isEncrypt()) {
						PBOCEncryConfig pbocEncryConfig = new PBOCEncryConfig();
						pbocEncryConfig.setCipherTag(listToString(cipherTag));// Encryption Tag
						pbocEncryConfig.setPlainTag(listToString(plainTag)
								+ "DF75DF76DF36DF79");// Plains Additional Tag
						pbocEncryConfig.setEncryptAlgorithm(encryptModel);// Data encryption methods
						pbocEncryConfig.setKeyIndex(wkIndex);// Encryption Key Index
						qPBOCModule.setPBOCEncryConfig(pbocEncryConfig);
					}
					try {
						// Uses the same timeout and cashback as the reader. The result goes
						// straight to onQpbocFinished, and an exception is reported as
						// ERR_READCARDINFO.
						EmvTransInfo emvTransInfo = qPBOCModule.startQPBOC(0x00,
								0x80, amt, cashback, timeout, TimeUnit.SECONDS,
								true);
						transferListener.onQpbocFinished(emvTransInfo);
					} catch (Exception e) {
						mSwiperCardChangedListener.onReceiveErrorCode(
								ErrorCode.ERR_READCARDINFO,
								ErrorCode.MESSAGE_ERR_READCARDINFO);
						return;
					}
					break;
				default:
					mSwiperCardChangedListener.onReceiveErrorCode(
							ErrorCode.ERR_READCARDINFO,
							ErrorCode.MESSAGE_ERR_READCARDINFO);
					return;
				}
			} else {
				// An event with no opened reader is reported as a cancel.
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_CANCEL, ErrorCode.MESSAGE_ERR_CANCEL);
				return;
			}
		}

	}

	/**
	 * Intercept a card information listener</br>
	 * TransferListener
	 */
	private TransferListener transferListener = new TransferListener() {

		// Terminal confirmation is not handled. The EMV flow is cancelled and a read error
		// reported.
		@Override
		public void onRequestTransferConfirm(EmvTransController emvTransController,
				EmvTransInfo transInfo) throws Exception {
			emvTransController.cancelEmv();
			mSwiperCardChangedListener.onReceiveErrorCode(
					ErrorCode.ERR_READCARDINFO,
					ErrorCode.MESSAGE_ERR_READCARDINFO);
		}

		@Override
		public void onRequestSelectApplication(
				EmvTransController emvTransController, EmvTransInfo contex)
				throws Exception {
			// The flow is cancelled before the choice is handed to the delegate; the controller is
			// kept for addSelectApplication, which restarts it with the chosen application. An empty
			// candidate list produces no callback at all.
			mEmvTransController = emvTransController;
			emvTransController.cancelEmv();
		    byte[] arr = contex.getMultiAppSelectValue();
            if (arr.length > 0) {
                mSwiperCardChangedListener.requestSelectApplication(arr);
            }
		}

		@Override
		public void onRequestPinEntry(EmvTransController emvTransController,
				EmvTransInfo transInfo) throws Exception {
			// A PIN entry request also cancels the EMV flow and is reported as a read error.
			emvTransController.cancelEmv();
			mSwiperCardChangedListener.onReceiveErrorCode(
					ErrorCode.ERR_READCARDINFO,
					ErrorCode.MESSAGE_ERR_READCARDINFO);
		}

		@Override
		public void onFallback(EmvTransInfo transInfo) throws Exception {
			// Fallback is only reported. No swipe is started from here.
			mSwiperCardChangedListener.onReceiveErrorCode(
					ErrorCode.ERR_READCARDINFO,
					ErrorCode.MESSAGE_ERR_READCARDINFO);
		}

		@Override
		public void onError(EmvTransController emvTransController, Exception e) {
			// The exception itself is dropped, and the delegate gets only the generic read error.
			mSwiperCardChangedListener.onReceiveErrorCode(
					ErrorCode.ERR_READCARDINFO,
					ErrorCode.MESSAGE_ERR_READCARDINFO);
		}

		@Override
		public void onRequestOnline(EmvTransController emvTransController,
				EmvTransInfo transInfo) throws Exception {

            // Keeping the controller lets secondIssuance send the host reply into this same
            // transaction. The entity is built by getCardInfoEntity and delivered as a success.
            mEmvTransController = emvTransController;
            CardInfoEntity cardInfoEntity = getCardInfoEntity(transInfo);
            mSwiperCardChangedListener.onReadCardSucc(cardInfoEntity);
		}

		@Override
		public void onEmvFinished(boolean isSucc, EmvTransInfo transInfo)
				throws Exception {
			// A successful finish sends nothing. Only a failure reaches the delegate.
			if (!isSucc) {
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_READCARDINFO,
						ErrorCode.MESSAGE_ERR_READCARDINFO);
			}
		}

		@Override
		public void onSwipMagneticCard(SwipResult swipResult) {
			// Built from the swipe result alone: the KSN is set as the data KSN, and no PIN block
			// or ICC data is filled.
			CardInfoEntity entity = new CardInfoEntity();
			entity.setCardType(mCardType);
			entity.setKsn(swipResult.getKsn());
			entity.setCardNo(swipResult.getAccount().getAcctNo());
			entity.setExpiryDate(swipResult.getValidDate());
			entity.setStrTrack1(swipResult.getFirstTrackData());
			entity.setStrTrack2(swipResult.getSecondTrackData());
			entity.setStrTrack3(swipResult.getThirdTrackData());
			mSwiperCardChangedListener.onReadCardSucc(entity);
		}

		@Override
		public void onQpbocFinished(EmvTransInfo transInfo) {
			// Execute results 0, 1, 3, 15, 16 and 17 are treated as success and produce the card
			// entity. Any other value reports a read error.
			switch (transInfo.getExecuteRslt()) {
			case 0:
			case 1:
			case 15:
			case 16:
			case 17:
			case 3:
				CardInfoEntity cardInfoEntity = getCardInfoEntity(transInfo);
				mSwiperCardChangedListener.onReadCardSucc(cardInfoEntity);
				break;
			default:
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_READCARDINFO,
						ErrorCode.MESSAGE_ERR_READCARDINFO);
			}
		}

		@Override
		public void onRequestEmvAidFinished(boolean isSucc, EmvTransInfo transInfo)
				throws Exception {
		}

	};

	/**
	 * Return value encryption fields
	 * 
	 * @return encrypted field</br>
	 *         String
	 */
	public String listToString(List<Integer> list) {
		// An empty list gives an empty string, so the encryption config then holds no tags of its
		// own.
		if (list.isEmpty()) {
			return "";
		}
		String tag = "";
		StringBuilder stringBuilder = new StringBuilder(tag);
		// Tags above 0xFF take two bytes and others take one, so [0x9F26, 0x95] yields the hex
		// digits 9F26 then 95. Tags above 0xFFFF keep only their low 16 bits.
		for (int itme : list) {
			if (itme > 0xFF) {
				stringBuilder.append(ISOUtils.hexString(intToTwoBytes(itme)));
			} else {
				stringBuilder.append(ISOUtils.hexString(intToOneBytes(itme)));
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * The integer is converted to byte array 2
	 * 
	 * @param value
	 *            int type(Tag)
	 * 
	 * @return byte[] 2
	 */
	public static byte[] intToTwoBytes(int value) {
		byte[] src = new byte[2];
		// Big-endian: 0x9F26 gives {0x9F, 0x26}. Bits above the low 16 are dropped.
		src[0] = (byte) ((value >> 8) & 0xFF);
		src[1] = (byte) (value & 0xFF);
		return src;
	}

	/**
	 * The integer is converted to byte array 1
	 * 
	 * @param value
	 *            int type(Tag)
	 * 
	 * @return byte[] 1
	 */
	public static byte[] intToOneBytes(int value) {
		byte[] src = new byte[1];
		// Only the low 8 bits are kept, so 0x195 gives 0x95.
		src[0] = (byte) (value & 0xFF);
		return src;
	}

	/**
	 * Add select application
	 * 
	 * @param aid
	 *            aid data
	 * 
	 */
	@Override
	public void addSelectApplication(byte[] aid) {
		if (!checkConnection()) {
			return;
		} else {
			try {
				// Selection is forwarded only while a controller from a selection or online request
				// exists. Otherwise the call does nothing.
				if (mEmvTransController != null) {
					// The stored controller receives the chosen AID. Any exception is reported as
					// ERR_ADDSELECTAPPCATION.
					mEmvTransController.selectApplication(aid);
				}
			} catch (Exception e) {
				mSwiperCardChangedListener
						.onReceiveErrorCode(ErrorCode.ERR_ADDSELECTAPPCATION,
								ErrorCode.MESSAGE_ERR_ADDSELECTAPPCATION);
			}
		}

	}

	/**
	 * Calculate PinBlock
	 * 
	 * @param manageType
	 *            the manage type(constants:DUKPT;MK/SK)
	 * @param pkIndex
	 *            PinBlock secret keyIndex
	 * @param pan
	 *            card number
	 * @param maxLen
	 *            pin input maximum length
	 * @param timeout
	 *            pin input timeout in seconds
	 * @param strDisplayContent
	 *            LCD content
	 */
	@Override
	public void startPinInput(PinManageType manageType, int pkIndex,
			String pan, int maxLen, String timeout, String strDisplayContent) {
		if (!checkConnection()) {
			return;
		} else {
			// An empty PAN is rejected, because the PIN block is formed with the account
			// (USE_ACCOUNT).
			if (pan.length() == 0) {
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_INPUTPARAMETE,
						ErrorCode.MESSAGE_ERR_INPUTPARAMETE);
				return;
			}
			try {
				PinInput pinInput = getPinInput();
				// The timeout string is parsed as whole seconds. A non-numeric value makes
				// parseLong throw, which is reported as ERR_INPUTPASSWORD.
				PinInputEvent pinInputEvent = pinInput
						.startStandardPinInput(new WorkingKey(pkIndex),
								manageType, AccountInputType.USE_ACCOUNT, pan,
								maxLen, new byte[]{70,70,70,70,70,70,70,70,70,70}, true,
								strDisplayContent, Long.parseLong(timeout),
								TimeUnit.SECONDS);
				// A null event or a user cancel sets the cancel flag and reports ERR_CANCEL.
				// Success passes the encrypted PIN and KSN, and any other outcome is reported as a
				// timeout.
				if (pinInputEvent == null || pinInputEvent.isUserCanceled()) {
					isCancelTrade = true;
					mSwiperCardChangedListener.onReceiveErrorCode(
							ErrorCode.ERR_CANCEL, ErrorCode.MESSAGE_ERR_CANCEL);
					return;
				} else if (pinInputEvent.isSuccess()) {
					byte[] pin = pinInputEvent.getEncrypPin();
					byte[] ksn = pinInputEvent.getKsn();
					mSwiperCardChangedListener.onInputPinCompleted(pin, ksn);
				} else {
					mSwiperCardChangedListener.onReceiveErrorCode(
							ErrorCode.ERR_TIMEOUT, ErrorCode.MESSAGE_ERR_TIMEOUT);
				}
			} catch (Exception e) {
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_INPUTPASSWORD,
						ErrorCode.MESSAGE_ERR_INPUTPASSWORD);
			}
		}

	}

	/**
	 * calculate mac
	 * 
	 * @param manageType
	 *            the manage type(constants:DUKPT;MK/SK)
	 * @param wkIndex
	 *            MAC secret keyIndex
	 * @param macData
	 *            mac raw data bytes data
	 * @param macAlgorithm
	 *            specify algorithm for calculating MAC
	 * 
	 */
	@Override
	public void calculateMAC(PinManageType manageType, int wkIndex,
			byte[] macData, MacAlgorithm macAlgorithm) {
		if (!checkConnection()) {
			return;
		} else {
			// Empty MAC data is rejected before the device is asked.
			if (macData.length <= 0) {
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_INPUTPARAMETE,
						ErrorCode.MESSAGE_ERR_INPUTPARAMETE);
				return;
			}
			try {
				PinInput pinInput = getPinInput();
				// The result carries the KSN used, and both it and the MAC go to the delegate.
				MacResult result = pinInput.calcMacWithKsn(macAlgorithm,
						manageType, new WorkingKey(wkIndex), macData);
				mSwiperCardChangedListener.onGetMACSucc(result.getMac(),
						result.getKsn());
			} catch (Exception e) {
				e.printStackTrace();
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_CALCULATEMAC,
						ErrorCode.MESSAGE_ERR_CALCULATEMAC);
			}
		}

	}

	/**
	 * Second Issuance
	 * 
	 * @param onLineData
	 *            onlinedata
	 * 
	 */
	@Override
	public void secondIssuance(String onLineData) {
		if (!checkConnection()) {
			return;
		} else {
			try {
				// Needs the controller kept by onRequestOnline or onRequestSelectApplication.
				// Without one, the delegate gets ERR_SECONDISSUANCE.
				if (mEmvTransController != null) {
					SimpleTLVPackage unpackPackage = new SimpleTLVPackage();
					// onLineData is hex text of a TLV package. The values under tags 0x8a, 0x91,
					// 0x71, 0x72 and 0x89 fill the request, and the first is turned into a String.
					unpackPackage.unpack(ISOUtils.hex2byte(onLineData));
					SecondIssuanceRequest request = new SecondIssuanceRequest();
					request.setAuthorisationResponseCode(new String(
							unpackPackage.getValue(0x8a)));
					request.setIssuerAuthenticationData(unpackPackage
							.getValue(0x91));
					request.setIssuerScriptTemplate1(unpackPackage
							.getValue(0x71));
					request.setIssuerScriptTemplate2(unpackPackage
							.getValue(0x72));
					request.setAuthorisationCode(unpackPackage.getValue(0x89));
					EmvTransInfo emvTransInfo = mEmvTransController
							.secondIssuance(request);
					logger.debug("----->sevond issuance rslt = "
							+ emvTransInfo.getExecuteRslt());
					// Uses the same tag choice as getCardInfoEntity: plainTag when set, else the
					// default list. The delegate gets the execute result and the packed bytes.
					if (plainTag.isEmpty()) {
						TLVPackage tlvPackage = emvTransInfo
								.setExternalInfoPackage(L_55TAGS);
						mSwiperCardChangedListener.onSecondIssuance(
								emvTransInfo.getExecuteRslt(),
								tlvPackage.pack());
					} else {
						TLVPackage tlvPackage = emvTransInfo
								.setExternalInfoPackage(plainTag);
						mSwiperCardChangedListener.onSecondIssuance(
								emvTransInfo.getExecuteRslt(),
								tlvPackage.pack());
					}
				} else {
					mSwiperCardChangedListener.onReceiveErrorCode(
							ErrorCode.ERR_SECONDISSUANCE,
							ErrorCode.MESSAGE_ERR_SECONDISSUANCE);
				}
			} catch (Exception e) {
				// Any exception, including bad hex in onLineData, is reported as
				// ERR_SECONDISSUANCE.
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_SECONDISSUANCE,
						ErrorCode.MESSAGE_ERR_SECONDISSUANCE);
			}
		}

	}

	/**
	 * Update firmware
	 * 
	 * @param filePath
	 *            the bin file path
	 * 
	 */
	@Override
	public void updateFirmware(String filePath) {
		if (!checkConnection()) {
			return;
		} else {
			UpdateAppListener updateAppListener = new UpdateAppListener() {

				@Override
				public void onUpdateProgress(long percent, long currentSize) {
					// Percent is scaled to a fraction, so 45 arrives as 0.45.
					mSwiperCardChangedListener
							.onUpdateFirmwareProcess((float) percent / 100);
				}

				@Override
				public void onDownloadStart(long fileSize) {
					// The start of the download is reported as progress 0.
					mSwiperCardChangedListener.onUpdateFirmwareProcess(0.0F);
				}

				@Override
				public void onDownloadError(String errorMsg, Throwable t) {
					t.printStackTrace();
					mSwiperCardChangedListener.onReceiveErrorCode(
							ErrorCode.ERR_FIRMWAREUPDATEMODE,
							ErrorCode.MESSAGE_ERR_FIRMWAREUPDATEMODE);
				}

				@Override
				public void onDownloadComplete() {
					mSwiperCardChangedListener.onUpdateFirmwareSucc();
				}
			};
			try {
				// Failures while starting the update are caught here. Errors during the transfer
				// come through onDownloadError instead.
				mDeviceManager.getDevice().updateApp(new File(filePath),
						updateAppListener);
			} catch (Exception e) {
				e.printStackTrace();
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_FIRMWAREUPDATEMODE,
						ErrorCode.MESSAGE_ERR_FIRMWAREUPDATEMODE);
			}
		}

	}

	/***
	 * Set Terminal params
	 * 
	 * @param paramTerminalConfig
	 *            the terminal params
	 */
	@Override
	public void setTerminalParams(TerminalConfig paramTerminalConfig) {
		if (!checkConnection()) {
			return;
		} else {
			EmvModule emvModule = getEmvModule();
			try {
				boolean isSuccess = emvModule
						.setTrmnlParams(paramTerminalConfig);
				if (isSuccess) {
					mSwiperCardChangedListener.onSetTerminalParamsSucc();
				}
			} catch (Exception e) {
				e.printStackTrace();
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_SETTERMINALPARAMS,
						ErrorCode.MESSAGE_ERR_SETTERMINALPARAMS);
			}
		}

	}

	/**
	 * Increase KSN by an encrypted track read in BY_FUIOU_MODEL
	 * 
	 * @param increaseKSNIndex
	 *            Working key index used for the read
	 * 
	 */
	@Override
	public void increaseKSN(int increaseKSNIndex) {
		if (!checkConnection()) {
			return;
		} else {
			try {
				// Performs a full encrypted three-track read in this mode only for its effect on
				// the device. The read result is discarded, and success is reported whenever no
				// exception occurs.
				String encryptMode_increaseKSN = "BY_FUIOU_MODEL";
				Swiper swiper = getSwiper();
				swiper.readEncryptResult(new SwiperReadModel[]{SwiperReadModel.READ_FIRST_TRACK,SwiperReadModel.READ_SECOND_TRACK,SwiperReadModel.READ_THIRD_TRACK},
						new WorkingKey(increaseKSNIndex),
				        encryptMode_increaseKSN);
				mSwiperCardChangedListener.onIncreaseKsnSucc();
			} catch (Exception e) {
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_INCREASEKSN,
						ErrorCode.MESSAGE_ERR_INCREASEKSN);
			}
		}

	}

	/**
	 * Check card State
	 */
	public void checkCardState() {
		if (!checkConnection()) {
			return;
		} else {
			try {
				boolean isCardExist = false;
				// IC slots are checked first. Any slot not in NO_CARD means IC_CARD, and the
				// contactless reader is then not probed.
				ICCardModule iccardModule = (ICCardModule) mDeviceManager
						.getDevice().getStandardModule(ModuleType.COMMON_ICCARD);
				Map<ICCardSlot, ICCardSlotState> checkSlotsState = iccardModule
						.checkSlotsState();
				Collection<ICCardSlotState> CardSlotStates = checkSlotsState
						.values();
				ArrayList<ICCardSlotState> mList = new ArrayList<ICCardSlotState>();
				mList.addAll(CardSlotStates);
				for (ICCardSlotState iCCardSlotState : mList) {
					logger.debug("iCCardSlotState ----->" + iCCardSlotState);
					if (iCCardSlotState != ICCardSlotState.NO_CARD) {
						isCardExist = true;
					}
				}
				if (isCardExist) {
					logger.debug(" card type = IC_CARD");
					mSwiperCardChangedListener
							.onCheckCardStateSucc(CARD_STATE.IC_CARD);
				} else {
					RFCardModule qpCardModule = (RFCardModule) mDeviceManager
							.getDevice().getStandardModule(ModuleType.COMMON_RFCARD);
					// The contactless reader is probed by a power-on with a timeout of 1. A null
					// result means NO_CARD.
					int ntimeout = 1;
					RFResult rFResult = qpCardModule.powerOn(
							RFCardType.ABM1CARD, ntimeout);
					if (rFResult == null) {
						mSwiperCardChangedListener
								.onCheckCardStateSucc(CARD_STATE.NO_CARD);
						logger.debug("RFResult = null  ; card type = NO_CARD");
						return;
					} else {
						int qpcardtype = rFResult.getQpCardType();
						// A positive card type or a non-empty serial number counts as a
						// contactless card.
						if (qpcardtype > 0 || rFResult.getCardSerialNo().length > 0) {
							logger.debug("card type = RF_CARD");
							mSwiperCardChangedListener
									.onCheckCardStateSucc(CARD_STATE.RF_CARD);
						} else {
							logger.debug("card type = NO_CARD");
							mSwiperCardChangedListener
									.onCheckCardStateSucc(CARD_STATE.NO_CARD);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_CHECKCARDSTATE,
						ErrorCode.MESSAGE_ERR_CHECKCARDSTATE);
			}
		}

	}

	/**
	 * Set language to be displayed on the screen
	 * 
	 * @param msg
	 *            language type, lower-cased and trimmed before it is set
	 * 
	 */
	@Override
	public void setLanguageTpye(String msg) {
		if (!checkConnection()) {
			return;
		} else {

			try {
				SecurityModule securityModule = getSecurity();
				// The language string is lower-cased with the default locale and then trimmed
				// before it is sent.
				msg = msg.toLowerCase();
				msg = ISOUtils.trim(msg);
				Locale.getDefault();
				securityModule.setLanguageType(msg);
				mSwiperCardChangedListener.onSetLanguageTypeSucc();
			} catch (Exception e) {
				e.printStackTrace();
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_SETLANGUAGE,
						ErrorCode.MESSAGE_ERR_SETLANGUAGE);
			}
		}

	}

	/**
	 * Import public key cipher
	 * 
	 * @param keytype
	 *            Public key types
	 * @param publickeyIndex
	 *            Public key index
	 * @param publickeyLength
	 *            Public key length
	 * @param paramArrayOfByte1
	 *            new public key
	 * @param paramArrayOfByte3
	 *            public key checkValue
	 * @param paramArrayOfByte4
	 *            session key checkValue
	 */
	public void loadPublicKey(LoadPKType keytype, int publickeyIndex,
			String publickeyLength, byte[] paramArrayOfByte1,
			byte[] paramArrayOfByte2, byte[] paramArrayOfByte3,
			byte[] paramArrayOfByte4) {

		if (!checkConnection()) {
			return;
		} else {
			try {
				PinInput pinInput = getPinInput();
				// The arguments are forwarded in order. Any result but SUCCESS, or any exception,
				// is reported as ERR_LOADPUBLICKEY.
				LoadPKResultCode loadPKResultCode = pinInput.loadPublicKey(
						keytype, publickeyIndex, publickeyLength,
						paramArrayOfByte1, paramArrayOfByte2,
						paramArrayOfByte3, paramArrayOfByte4);
				if (loadPKResultCode != LoadPKResultCode.SUCCESS) {
					mSwiperCardChangedListener.onReceiveErrorCode(
							ErrorCode.ERR_LOADPUBLICKEY,
							ErrorCode.MESSAGE_ERR_LOADPUBLICKEY);
					return;
				} else {
					mSwiperCardChangedListener.onLoadpublickeySucc();
				}
			}catch (Exception e) {
				e.printStackTrace();
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_LOADPUBLICKEY,
						ErrorCode.MESSAGE_ERR_LOADPUBLICKEY);
			}
		}

	}

	/**
	 * 
	 * @param publickeyIndex
	 *            public key index
	 * @param randomLength
	 *            random length
	 * @param transportkeyIndex
	 *            transport key index
	 * 
	 */
	public void getTransportSessionKey(int publickeyIndex, int randomLength,
			int transportkeyIndex) {
		if (!checkConnection()) {
			return;
		} else {
			try {
				SecurityModule securityModule = getSecurity();
				AuthenticationResult authenticationResult = securityModule
						.generateAsymmetricData(publickeyIndex, randomLength, transportkeyIndex);
				// On success the result data goes out as hex, and only the first four bytes of the
				// check value do, which is eight hex digits.
				if (AuthenticationResult.ResultCode.SUCCESS != authenticationResult.getResultCode()) {
					mSwiperCardChangedListener.onReceiveErrorCode(
							ErrorCode.ERR_GETTRANSPORTSESSIONKEY,
							ErrorCode.MESSAGE_ERR_GETTRANSPORTSESSIONKEY);
					return;
				} else {
					mSwiperCardChangedListener.onGetTransportSessionKey(
							ISOUtils.hexString(authenticationResult
									.getResultData()),
							ISOUtils.hexString(
									authenticationResult.getCheckValue(), 0, 4));
				}
			} catch (Exception e) {
				e.printStackTrace();
				mSwiperCardChangedListener.onReceiveErrorCode(
						ErrorCode.ERR_GETTRANSPORTSESSIONKEY,
						ErrorCode.MESSAGE_ERR_GETTRANSPORTSESSIONKEY);
			}
		}

	}
}
