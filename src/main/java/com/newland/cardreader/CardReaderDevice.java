/*
 * Drives the terminal's card reader by sending open and close commands over the device transport,
 * offering swiper, IC and RF readers. Each open call turns the timeout into whole seconds, forces
 * the RF reader alone on the N510 model, builds an OpenCardReaderRequest and sends it either
 * blocking or with a listener, waiting three seconds longer than the device's own search time.
 * Open calls store their request in pendingRequest so cancelCardRead can cancel it. Successful
 * responses record the reader types they report in lastReaderTypes, which getLastReaderTypes
 * returns.
 */
package com.newland.cardreader;

import android.util.Log;

import com.newland.device.command.basic.CloseCardReaderRequest;
import com.newland.device.command.cardreader.open.OpenCardReaderRequest;
import com.newland.device.command.cardreader.open.OpenCardReaderRequest.CardReaderFailureResponse;
import com.newland.device.command.cardreader.open.OpenCardReaderRequest.OpenCardReaderResponse;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.cardreader.K21CardReader;
import com.newland.mtype.module.common.cardreader.K21CardReaderEvent;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.cardreader.OpenCardReaderResult;
import com.newland.mtype.module.common.cardreader.SearchCardRule;
import com.newland.mtype.module.common.rfcard.RFCardType;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtypex.DeviceInvoker;
import com.newland.mtypex.DeviceTransport;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.request.CancelableCommand;
import com.newland.ndk.NdkApiManager;

import java.util.concurrent.TimeUnit;

public class CardReaderDevice extends BaseCardReaderModule implements K21CardReader {
	private DeviceLogger logger = DeviceLoggerFactory
			.getLogger(CardReaderDevice.class);
	/**
	 * Replaced by every open call and cleared only by cancelCardRead.
	 */
	private CancelableCommand pendingRequest = null;

	public CardReaderDevice(DeviceTransport deviceTransport) {
		super(deviceTransport);
	}

	@Override
	public boolean isStandardModule() {
		return true;
	}

	@Override
	public ModuleType getStandardModuleType() {
		return ModuleType.COMMON_CARDREADER;
	}

	@Override
	public String getExModuleType() {
		return null;
	}

	/**
	 * The three reader kinds an open call may ask for in its types array.
	 */
	@Override
	public ModuleType[] getSupportCardReaderModule() {
		return new ModuleType[] { ModuleType.COMMON_SWIPER, ModuleType.COMMON_ICCARDREADER,
				ModuleType.COMMON_RFCARDREADER };
	}

	@Override
	public void closeCardReader() {
		// Sent without waiting for a reply; pendingRequest is left as it is.
		CloseCardReaderRequest request = new CloseCardReaderRequest();
		sendCommand(request);
	}

	@Override
	public void cancelCardRead() {
		if (pendingRequest != null) {
			// Copying to a local and clearing the field before cancelling means a second call
			// finds null and does nothing, so each stored request is cancelled at most once from
			// here.
			CancelableCommand pendingRequest = this.pendingRequest;
			this.pendingRequest = null;
			pendingRequest.cancel(1);
		}
	}
	/**
	 * Reader types from the last successful open response. Async opens set it to null when they
	 * send and fill it from the response handler, so it stays null while a search is running or
	 * after a failed one.
	 */
	private ModuleType[] lastReaderTypes;
	@Override
	public ModuleType[] getLastReaderTypes() {
		return lastReaderTypes;
	}

	@Override
	public OpenCardReaderResult openCardReader(String description,
											   ModuleType[] types, RFCardType[] rfCardTypes,
											   boolean isCheckIntegrity, boolean autoCloseWhenCardFinded,
											   long timeout, TimeUnit tu) {	
		// toSeconds truncates, so a 1500 ms timeout becomes 1 second and anything under 1000 ms
		// becomes 0.
		int seconds = (int) tu.toSeconds(timeout);
		// on the N510 model only the RF card reader is used
		if (android.newland.os.NlBuild.VERSION.MODEL.equals("N510")) {
			types=new ModuleType[]{ModuleType.COMMON_RFCARDREADER};
		}
		OpenCardReaderRequest request = new OpenCardReaderRequest(description,
				types, false, autoCloseWhenCardFinded, seconds,SearchCardRule.NORMAL);
		// The host waits three seconds past the device's search time, e.g. a 60 s timeout gives 63
		// s, so the device's own timeout reply can come back before the host gives up.
		int overtime = seconds + 3;
		// Stored before sending so cancelCardRead can reach the request while this thread is
		// blocked in sendCommandAndWait.
		pendingRequest = request;
		OpenCardReaderResponse response = (OpenCardReaderResponse) sendCommandAndWait(request, overtime, TimeUnit.SECONDS);
		// A null response gives null to the caller and leaves lastReaderTypes as earlier calls
		// left it, since this blocking path never clears it.
		if (response == null) {
			return null;
		}
		lastReaderTypes = response.getReaderTypes();
		return response.getResult();
	}

	@Override
	public void openCardReader(String description, ModuleType[] types,
							   RFCardType[] rfCardTypes, boolean ignoreSwipeMagneticStripeSecurityFailure,
							   boolean onlyAuthorization, long timeout, TimeUnit tu,
							   DeviceEventListener<OpenCardReaderEvent> listener) {
		int seconds = (int) tu.toSeconds(timeout);
		if (android.newland.os.NlBuild.VERSION.MODEL.equals("N510")) {
			types=new ModuleType[]{ModuleType.COMMON_RFCARDREADER};
		}
		// This overload sends false for the magnetic stripe security flag and forwards
		// onlyAuthorization as the fourth argument.
		OpenCardReaderRequest request = new OpenCardReaderRequest(description,
				types, false, onlyAuthorization, seconds,SearchCardRule.NORMAL);
		int overtime = seconds + 3;
		// Cleared before sending so nobody reads the previous search's types while this one is
		// pending.
		lastReaderTypes=null;
		sendCommandAsync(request, overtime, TimeUnit.SECONDS, listener,
				new DeviceInvoker.ResponseEventHandler() {
					// Turns the raw response into the listener's event: a null from checkResponse
					// gives an empty event, otherwise the response's result is wrapped and its
					// reader types stored; any exception, including a failed cast, becomes an
					// error event instead of propagating.
					public OpenCardReaderEvent handleVTException(CommandResponse response) {
						OpenCardReaderEvent openCardReaderEvent = null;
						try {
							CommandResponse r = checkResponse(response);
							if (r == null) {
								openCardReaderEvent = new OpenCardReaderEvent();
							} else {
								OpenCardReaderResponse response1 = (OpenCardReaderResponse) r;
								lastReaderTypes = response1.getReaderTypes();
								openCardReaderEvent = new OpenCardReaderEvent(
										response1.getResult());
							}
						} catch (Exception e) {
							openCardReaderEvent = new OpenCardReaderEvent(e);
						}
						return openCardReaderEvent;
					}

					@Override
					public DeviceEvent createExWhenVTException(CommandResponse response) {
						return handleVTException(response);
					}
				});
		// Set only after sendCommandAsync returns, so a cancel issued before this point finds the
		// previous request.
		pendingRequest = request;
	}

	@Override
	@Deprecated
	public void openCardReader(String description, ModuleType[] types,
							   boolean ignoreSwipeMagneticStripeSecurityFailure,
							   boolean onlyAuthorization, long timeout, TimeUnit tu,
							   final DeviceEventListener<K21CardReaderEvent> listener) {
		int seconds = (int) tu.toSeconds(timeout);
		if (android.newland.os.NlBuild.VERSION.MODEL.equals("N510")) {
			types=new ModuleType[]{ModuleType.COMMON_RFCARDREADER};
		}
		// Unlike the overload above, the caller's ignoreSwipeMagneticStripeSecurityFailure flag is
		// forwarded here.
		OpenCardReaderRequest request = new OpenCardReaderRequest(description,
				types, ignoreSwipeMagneticStripeSecurityFailure,
				onlyAuthorization, seconds,SearchCardRule.NORMAL);
		int overtime = seconds + 3;
		lastReaderTypes=null;
		sendCommandAsync(request, overtime, TimeUnit.SECONDS, listener,
				new DeviceInvoker.ResponseEventHandler() {
					public K21CardReaderEvent handleVTException(CommandResponse response) {
						K21CardReaderEvent openCardReaderEvent = null;
						try {
							CommandResponse r = checkResponse(response);
							if (r == null) {
								openCardReaderEvent = new K21CardReaderEvent();
							} else {
								// A failure response carries its own exception, which reaches the
								// listener as an error event and leaves lastReaderTypes null.
								if (r instanceof CardReaderFailureResponse) {
									CardReaderFailureResponse failureResponse = (CardReaderFailureResponse) r;
									openCardReaderEvent = new K21CardReaderEvent(
											failureResponse.getException());
								} else {
									OpenCardReaderResponse response1 = (OpenCardReaderResponse) r;
									lastReaderTypes = response1.getReaderTypes();
									openCardReaderEvent = new K21CardReaderEvent(
											response1.getResult());
								}
							}
						} catch (Exception e) {
							openCardReaderEvent = new K21CardReaderEvent(e);
						}

						return openCardReaderEvent;
					}

					@Override
					public DeviceEvent createExWhenVTException(CommandResponse response) {
						return handleVTException(response);
					}

				});
		pendingRequest = request;
	}

	/**
	 * Overwrites the value getLastReaderTypes returns; the next async open resets it to null.
	 */
	public void setLastReaderTypes(ModuleType[] lastReaderTypes) {
		this.lastReaderTypes = lastReaderTypes;
	}

	@Override
	public void openCardReaderAndCheckTrackData(String description,
			ModuleType[] types, boolean onlyAuthorization, SwiperReadModel[] swiperReadModes, long timeout, TimeUnit tu, final DeviceEventListener<K21CardReaderEvent> listener) {
		int seconds = (int) tu.toSeconds(timeout);
		
		if (android.newland.os.NlBuild.VERSION.MODEL.equals("N510")) {
			types=new ModuleType[]{ModuleType.COMMON_RFCARDREADER};
		}
		OpenCardReaderRequest request = new OpenCardReaderRequest(description,
				types, false, swiperReadModes, seconds);
		int overtime = seconds + 3;
		lastReaderTypes=null;
		sendCommandAsync(request, overtime, TimeUnit.SECONDS, listener,
				new DeviceInvoker.ResponseEventHandler() {
					public K21CardReaderEvent handleVTException(CommandResponse response) {
						K21CardReaderEvent openCardReaderEvent = null;
						try {
							CommandResponse r = checkResponse(response);
							if (r == null) {
								openCardReaderEvent = new K21CardReaderEvent();
							} else {
								if (r instanceof CardReaderFailureResponse) {
									CardReaderFailureResponse failureResponse = (CardReaderFailureResponse) r;
									openCardReaderEvent = new K21CardReaderEvent(
											failureResponse.getException());
								} else {
									OpenCardReaderResponse response1 = (OpenCardReaderResponse) r;
									lastReaderTypes = response1.getReaderTypes();
									openCardReaderEvent = new K21CardReaderEvent(
											response1.getResult());
								}
							}
						} catch (Exception e) {
							openCardReaderEvent = new K21CardReaderEvent(e);
						}

						return openCardReaderEvent;
					}

					@Override
					public DeviceEvent createExWhenVTException(CommandResponse response) {
						return handleVTException(response);
					}

				});
		pendingRequest = request;
		
	}

	@Override
	public void setCurrReaderTypes(ModuleType types) {
		// Logged at error level; the given type replaces the whole array, so getLastReaderTypes
		// then returns a one-element array.
		logger.error("setCurrReaderTypes moduleType="+types);
		lastReaderTypes = new ModuleType[] { types };

	}
	   /**
	    * Queries printer status through the NDK; a nonzero return code or any exception yields 0,
	    * otherwise the status value written into the one-element array is returned.
	    */
	   public int getPrinterStatus() {    
	        try {
	            int[] status = new int[1];

	            int ret = NdkApiManager.getNdkApiManager().getPrint().NDK_PrnGetStatus(status);
	            Log.d("Printer2","[getStatus]== ret=" + ret+" status[0]="+status[0]);
	            if (ret != 0){
	              return 0;
	            }
	            return status[0];
	          } catch (Exception e) {
	            e.printStackTrace();
             }return 0;
	    }

	@Override
	public void openCardReader(ModuleType[] types, boolean swipeMagneticCardForIntegrityCheck,
							   long timeout, TimeUnit tu,
							   final DeviceEventListener<K21CardReaderEvent> listener, SearchCardRule searchCardRule) {
		Log.d("Printer2","openCardReader======");
		// printer status 8: report an error event to the listener instead of opening the reader
		if(getPrinterStatus()==8 && listener != null){
			// The event wraps a bare Exception and the second onEvent argument is null; with no
			// listener the check is skipped and the reader opens as normal.
			listener
					.onEvent(new K21CardReaderEvent(new Exception()),

							null);
			return;
		}



		int seconds = (int) tu.toSeconds(timeout);

		if (android.newland.os.NlBuild.VERSION.MODEL.equals("N510")) {
			types=new ModuleType[]{ModuleType.COMMON_RFCARDREADER};
		}


		// No description is sent here, and the caller's searchCardRule is forwarded instead of the
		// NORMAL rule the other overloads use.
		OpenCardReaderRequest request = new OpenCardReaderRequest(null,
				types, false,
				swipeMagneticCardForIntegrityCheck, seconds,searchCardRule);
		int overtime = seconds + 3;
		lastReaderTypes = null;
		sendCommandAsync(request, overtime, TimeUnit.SECONDS, listener,
				new DeviceInvoker.ResponseEventHandler() {
					public K21CardReaderEvent handleVTException(CommandResponse response) {
						K21CardReaderEvent openCardReaderEvent = null;
						try {
							CommandResponse r = checkResponse(response);
							if (r == null) {
								openCardReaderEvent = new K21CardReaderEvent();
							} else {
								if (r instanceof CardReaderFailureResponse) {
									CardReaderFailureResponse failureResponse = (CardReaderFailureResponse) r;
									openCardReaderEvent = new K21CardReaderEvent(
											failureResponse.getException());
								} else {
									OpenCardReaderResponse response1 = (OpenCardReaderResponse) r;
									lastReaderTypes = response1.getReaderTypes();
									openCardReaderEvent = new K21CardReaderEvent(
											response1.getResult());
								}
							}
						} catch (Exception e) {
							openCardReaderEvent = new K21CardReaderEvent(e);
						}

						return openCardReaderEvent;
					}

					@Override
					public DeviceEvent createExWhenVTException(CommandResponse response) {
						return handleVTException(response);
					}

				});
		pendingRequest = request;
	}
}
