/*
 * Connects an app to two bound Android services, a main device service and an algorithms service,
 * and carries every request and reply as a Message over Messenger IPC. Each public request method
 * stores its listener in a field, packs arguments into a Bundle under a `what` code and sends it
 * to one of the two messengers. Replies arrive on local_messenger, and handleMessage routes them
 * by `what` to a *Result method, which unpacks the Bundle and calls the stored listener.
 * initializeBiometrics must be called first, and the capability fields are filled only when the
 * GET_CONFIGURATION reply arrives. Each operation keeps a single listener slot, so a new request
 * replaces the listener of an earlier one still in flight.
 */
package com.zalrafen.biometrics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;

import com.zalrafen.sdk.DocumentData;
import com.zalrafen.sdk.MRZData;
import com.zalrafen.sdk.PersonalData;
import com.zalrafen.sdk.ServiceConstants;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * The capability fields start with placeholder values ("???", false, null) and keep them until
 * getConfigurationResult overwrites them, so the getters return those placeholders if they are
 * called before the first configuration reply.
 */
@SuppressLint("NewApi")
public class BiometricsManager implements Biometrics {
    private static final String TAG = BiometricsManager.class.getName();
    
    /**
     * getConfigurationResult compares the service's VERSION_CODE against this value. For example,
     * a code of 5 reports OK, while 2, or a missing key (read as 0), reports FAIL to the init
     * listener.
     */
    private static final int MINIMUM_VERSION_CODE = 3;
    /**
     * Passed back to onInitialized next to the service's own version name, so the caller can show
     * both the required and the actual version.
     */
    private static final String MINIMUM_VERSION_NAME = "1.03";
    
    /**
     * Fixed at build time and returned by getDeviceLibraryVersion, so it is available before any
     * service connects.
     */
    private static final String DEVICE_LIBRARY_VERSION = "1.10.80";
    
    /**
     * Stays 0 until a configuration reply arrives; it only feeds the minimum-version check and the
     * log.
     */
    private int version_code;
    private String version_name = "???";
    private String device_id = "???";
    private String product_name = "???";
    private boolean has_card_reader = false;
    private boolean has_fingerprint_scanner = false;
    /**
     * Null until the first configuration reply, then NONE or one of the FAP values chosen in
     * getConfigurationResult.
     */
    private FingerprintScannerType fingerprint_scanner_type;
    private boolean has_face_camera = false;
    private boolean has_iris_scanner = false;
    /**
     * Starts as true, unlike the other capability flags, and is replaced by the USB_CAMERA value
     * from the configuration reply.
     */
    private boolean has_usb_camera = true;
    private boolean has_usb_file_access_enabling = false;
    private boolean has_fmd_matcher = false;
    private boolean has_nfc_card = false;
    /**
     * Set to true when the main service connects, before its configuration reply arrives, and
     * nothing in this class resets it, not even a disconnect or finalizeBiometrics.
     */
    private boolean biometrics_initialized = false;
    private boolean has_mrz_reader = false;
    
    private Context context;
    
    /**
     * Non-null only while the main service is connected. It is both the "already connected" test
     * in initializeBiometrics and the gate that decides whether sendMessageToService sends now or
     * queues.
     */
    private Messenger remote_messenger;
    /**
     * Null until the algorithms service connects. Requests to that service are never queued;
     * sendMessageToAlgorithms just returns false while this is null.
     */
    private Messenger algorithms_messenger;
    /**
     * Handler's no-argument constructor binds to the Looper of the constructing thread, so this
     * object must be built on a thread that has a Looper, and all service replies and listener
     * callbacks run on that thread.
     */
    private final Handler handler = new IncomingHandler(this);
    /**
     * Set as replyTo on every outgoing message, which is how both services know where to send
     * their replies.
     */
    private final Messenger local_messenger =
		    new Messenger(handler);
    /**
     * A single slot: if two requests are made before the main service connects, the second
     * overwrites the first, and only the later one is sent once the connection comes up.
     */
    private Message delayed_msg = null;
    /**
     * Raised by onServiceDisconnected for either service. The next sendMessageToService that finds
     * no remote messenger lowers it and rebinds once, so a burst of queued sends triggers only one
     * re-initialisation.
     */
    private boolean disconnected = false;
    /**
     * Guards the unbind in finalizeBiometrics. Calling unbindService with a connection that is no
     * longer registered throws IllegalArgumentException, so a second finalize call skips it.
     */
    private boolean bound = false;
    
    /**
     * Besides the open and close replies, this listener is also told SYSTEM_OFF when either
     * service disconnects. It is cleared after a close reply or a screen/system-off notification.
     */
    private CardReaderStatusListner cardReaderStatusListener;
    private PreferencesListener preferencesListener;
    private ICAODocumentListener icaoDocumentReaderListener;
    private OnEpassportCommandListener epCommandListener;
    private EpassportReaderStatusListner epReaderStatusListner;
        
    /**
     * Keeps the activity's base context rather than the activity itself, and uses it for starting,
     * binding and stopping services.
     */
    public BiometricsManager(Activity activity) {
        context = activity.getBaseContext();
    }
    
    /**
     * The context is also the source of the class loader that onICAOReaderRead uses to unpack the
     * SDK's Parcelable types.
     */
    public BiometricsManager(Context context) {
        this.context = context;
    }
    
    /************************************************************************
     * Lifecycle
     ***********************************************************************/
    Intent credence_service_intent =
		    new Intent("com.zalrafen.service.SERVICE").setPackage("com.zalrafen.service");
    
    @Override
    public void initializeBiometrics(Biometrics.OnInitializedListener listener) {
        // The listener is stored before the connected check. A second call while already connected
        // therefore replaces the listener, but the new one is not called back, because
        // GET_CONFIGURATION is only requested on a fresh connect.
        initialized_listener = listener;
        if(remote_messenger != null) {
            Log.d(TAG, "initializeBiometrics - already connected");
            return;
        }
	Log.d(TAG, "initializeBiometrics");
        // Starting the service before binding keeps it running after this client unbinds, until
        // stopService is called; binding alone would let it stop with its last client.
        context.startService(credence_service_intent);
        Intent service_intent = new Intent();
        service_intent.setAction("com.zalrafen.service.SERVICE");
        service_intent.setPackage("com.zalrafen.service");
        context.bindService(service_intent, service_connection,
                Context.BIND_AUTO_CREATE);
        
        // Connect to algorithms service
        context.startService(new Intent("com.zalrafen.algorithms" +
			".SERVICE").setPackage("com.zalrafen.algorithms"));
        service_intent = new Intent();
        service_intent.setAction("com.zalrafen.algorithms.SERVICE");
        service_intent.setPackage("com.zalrafen.algorithms");
        
        // Both bindings share service_connection, so onServiceConnected tells the two services
        // apart by package name. BIND_AUTO_CREATE creates the service if starting it did not
        // already do so.
        context.bindService(service_intent, service_connection,
			Context.BIND_AUTO_CREATE);
        // Set as soon as the bind calls return, whatever bindService returned and before any
        // onServiceConnected callback, so finalizeBiometrics will try to unbind even if the
        // connection never completed.
        bound = true;
    }
    
    public boolean biometricsInitialized() {
        return biometrics_initialized;
    }
    
    @Override
    public void finalizeBiometrics(boolean stop_service) {
        Log.d(TAG, "finalizeBiometrics - stop_service: " + stop_service);
        if(bound) {
            Log.d(TAG, "finalizeBiometrics - requesting Unbind Service:" +
                    service_connection.toString());
            // Clearing remote_messenger right after unbinding makes later requests take the
            // not-connected path in sendMessageToService instead of sending through a released
            // binder.
            context.unbindService(service_connection);
            bound = false;
            remote_messenger = null;
        }
        // With stop_service false, the started main service keeps running for other clients; with
        // true, stopService is sent for the main service's intent.
        if(stop_service) {
            context.stopService(credence_service_intent);
            Log.d(TAG, "finalizeBiometrics - requesting Stop Service");
        }
        // With no init listener, sendMessageToService drops requests made after finalize instead
        // of queuing them or rebinding.
        initialized_listener = null;
    }
    
    /**
     * A single connection object serves both bindings made in initializeBiometrics, so the package
     * name is the only thing that tells the two services apart. Any package other than
     * "com.zalrafen.algorithms" is treated as the main service.
     */
    private ServiceConnection service_connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected - " + name.getClassName() + ", " + name.getPackageName());
            if(name.getPackageName().equals("com.zalrafen.algorithms")) {
                // Algorithms service connected
                algorithms_messenger = new Messenger(service);
            } else {
                // This flag only records that a binder arrived; the capability fields are still
                // placeholders until the GET_CONFIGURATION reply is handled.
                biometrics_initialized = true;
                remote_messenger = new Messenger(service);
                // Request the device configuration, then send the request queued before the
                // connect, if any.
                sendMessageToService(Message.obtain(null, ServiceConstants.GET_CONFIGURATION, 0, 0));
                // delayed_msg is cleared before it is resent. remote_messenger is already set at
                // this point, so sendMessageToService sends the message directly rather than
                // putting it back in the slot.
                if(delayed_msg != null) {
                    Message msg = delayed_msg;
                    delayed_msg = null;
                    sendMessageToService(msg);
                }
            }
        }
        
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected - " + name.getClassName() + ", " + name.getPackageName());
            // The flag is raised whichever service went away, and the binding itself stays
            // registered; Android reconnects it if the service restarts.
            disconnected = true;
            if(name.getPackageName().equals("com.zalrafen.algorithms")) {
                algorithms_messenger = null;
            } else {
                remote_messenger = null;
            }
            // The card reader listener is told SYSTEM_OFF here but is not cleared, so a later
            // close reply can notify it a second time.
            if(cardReaderStatusListener != null) {
                cardReaderStatusListener.onCardReaderClosed(Biometrics.CloseReasonCode.SYSTEM_OFF);
            }
        }
    };
    
    /**
     * Besides receiving onInitialized, a non-null value makes sendMessageToService queue requests
     * while no connection exists, and makes it re-initialise after a disconnect.
     */
    private OnInitializedListener initialized_listener;
    
    /**
     * Returns nothing, so callers cannot tell whether a request was sent, queued or dropped. For
     * example, a readCard made while the service is down, after initializeBiometrics, is parked in
     * delayed_msg and goes out when the connection comes up. Without an init listener the request
     * is dropped and its listener gets no reply.
     */
    private void sendMessageToService(Message msg) {
        if(remote_messenger == null) {
            Log.w(TAG, "sendMessageToService - no remote_messenger");
            if(initialized_listener != null) {
                // NOTE: This will remain persistent until intialization has completed
                if(disconnected) {
                    disconnected = false;
                    // Reuses the stored listener to restart and rebind. The connection callback
                    // only arrives later on the main thread, so assigning delayed_msg on the next
                    // line still happens before onServiceConnected reads it.
                    initializeBiometrics(initialized_listener);
                }
                delayed_msg = msg;
            }
            return;
        }
        
        try {
            // replyTo is set per message because each Message is a fresh pooled object; without it
            // the service would have no channel for its reply.
            msg.replyTo = local_messenger;
            remote_messenger.send(msg);
        } catch(RemoteException e) {
            Log.e(TAG, "sendMessageToService exception - " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Returns false when the algorithms service is not connected or the send throws.
     * matchBiometric is the only caller that checks this; the other algorithm requests ignore it,
     * so their listeners get no callback in that case.
     */
    private boolean sendMessageToAlgorithms(Message msg) {
        if(algorithms_messenger == null) {
            Log.w(TAG, "sendMessageToAlgorithms - no algorithms_messenger");
            return false;
        }
        try {
            msg.replyTo = local_messenger;
            algorithms_messenger.send(msg);
        } catch(RemoteException e) {
            Log.e(TAG, "sendMessageToAlgorithms exception- " + e.getMessage());
            return false;
        }
        return true;
    }
    
    /**
     * Static, and holding the manager only through a WeakReference, so replies still waiting in
     * the queue do not keep a discarded BiometricsManager alive. Replies that arrive after it has
     * been collected are logged and dropped.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<BiometricsManager> outer;
        
        IncomingHandler(BiometricsManager service) {
            outer = new WeakReference<BiometricsManager>(service);
        }
        
        @Override
        public void handleMessage(Message msg) {
            if(msg == null) {
                Log.d(TAG, "BiometricsManager:: Got NULL message");
                return;
            }
            
            if(outer != null && outer.get() != null) {
                outer.get().handleMessage(msg);
            } else {
                Log.d(TAG, "BiometricsManager:: BiometricsManager is NULL");
            }
        }
    }
    
    /**
     * Replies reuse the request's `what` code, so each case pairs a request with its result
     * handler. Both services reply into this one switch. Some codes are unsolicited events (status
     * changes, SCREEN_OFF, SYSTEM_OFF), and GET_PREFERENCES and SET_PREFERENCES share one handler.
     */
    private void handleMessage(Message msg) {
        if(msg == null) {
            Log.d(TAG, "BiometricsManager:: Got NULL message");
            return;
        }
        switch(msg.what) {
            case ServiceConstants.GET_CONFIGURATION:
                getConfigurationResult(msg);
                break;
            case ServiceConstants.READ_CARD:
                readCardResult(msg);
                break;
            case ServiceConstants.WRITE_CARD:
                writeCardResult(msg);
                break;
            case ServiceConstants.GRAB_FINGERPRINT:
	        Log.d(TAG, "GOT THE GRAB_FINGERPRINT MESSAGE");
                grabFingerprintResult(msg);
                break;
            case ServiceConstants.CAPTURE_IRISES:
                captureIrisesResult(msg);
                break;
            case ServiceConstants.CONVERT_WSQ:
                convertToWsqResult(msg);
                break;
            case ServiceConstants.CONVERT_KIND7:
                convertToKind7Result(msg);
                break;
            case ServiceConstants.GET_FACE_QUALITY:
                getFaceQualityResult(msg);
                break;
            case ServiceConstants.GET_FINGER_QUALITY:
                getFingerQualityResult(msg);
                break;
            case ServiceConstants.CARD_COMMAND:
                cardCommandResult(msg);
		break;
            case ServiceConstants.CHECK_ALGORITHM_LICENSES:
                checkAlgorithmLicensesResult(msg);
		break;
            case ServiceConstants.CONVERT_JPEG:
                convertToJpegResult(msg);
		break;
            case ServiceConstants.CONVERT_FMD:
                convertToFmdResult(msg);
		break;
            case ServiceConstants.COMPARE_FMD:
                compareFmdResult(msg);
		break;
            case ServiceConstants.READ_NFC:
	        Log.d(TAG, "GOT THE READ_NFC MESSAGE");
                grabNfcResult(msg);
		break;
            case ServiceConstants.NFC_STATUS_UPDATE:
	        Log.d(TAG, "GOT THE NFC_STATUS_UPDATE MESSAGE");
                updateNfcResult(msg);
		break;
            /*****************
             * ALGORITHMS
             *****************/
            case ServiceConstants.ENROLL_BIOMETRICS:
	        Log.d(TAG, "GOT THE ENROLL_BIOMETRICS message back");
                enrollResult(msg);
                break;
            case ServiceConstants.MATCH_BIOMETRICS:
	        Log.d(TAG, "GOT THE MATCH_BIOMETRICS message back");
                matchResult(msg);
                break;
            // Sent by the service when a card is inserted or removed, without any request; it goes
            // to the listener set through registerCardStatusListener.
            case ServiceConstants.CARD_STATUS_CHANGE:
					cardStatusChangeResult(msg);
					break;
            // SCREEN_OFF and SYSTEM_OFF come as message codes here, while getReasonCode reads the
            // same constants from arg1 of close replies; both paths end in the same
            // CloseReasonCode values.
            case ServiceConstants.SCREEN_OFF:
                onCloseNotification(CloseReasonCode.SCREEN_OFF);
		break;
            case ServiceConstants.SYSTEM_OFF:
                onCloseNotification(CloseReasonCode.SYSTEM_OFF);
		break;
            case ServiceConstants.CARD_OPEN_COMMAND:
	        Log.d(TAG, "GOT THE CARD_OPEN_COMMAND MESSAGE");
	        onCardReaderOpenStatusResult(msg);
	        break;
            case ServiceConstants.READ_MRZ:
	        Log.d(TAG, "GOT THE READ_MRZ MESSAGE");
	        readMrzResult(msg);
	        break;
            case ServiceConstants.CARD_CLOSE_COMMAND:
	        Log.d(TAG, "GOT THE CARD_CLOSE_COMMAND MESSAGE");
	        onCardCloseStusResult(msg);
	        break;    
            case ServiceConstants.GET_PREFERENCES:
	        Log.d(TAG, "GOT THE GET_PREFERENCES MESSAGE");
	        onPreferences(msg);
	        break;  
            case ServiceConstants.SET_PREFERENCES:
	        Log.d(TAG, "GOT THE SET_PREFERENCES MESSAGE");
	        onPreferences(msg);
	        break;
            case ServiceConstants.OPEN_MRZ:
	        Log.d(TAG, "GOT THE OPEN_MRZ MESSAGE");
	        onMrzOpenStatusResult(msg);
	        break;
            case ServiceConstants.CLOSE_MRZ:
	        Log.d(TAG, "GOT THE CLOSE_MRZ MESSAGE");
	        onMrzCloseStusResult(msg);
	        break;  
            case ServiceConstants.EPASS_CARD_OPEN:
	        Log.d(TAG, "GOT THE EPASS_CARD_OPEN MESSAGE");
	        onEpReaderOpenStatusResult(msg);
	        break;
            case ServiceConstants.EPASS_CARD_COMMAND:
	        ePassportCommandResult(msg);
	        break;
            case ServiceConstants.EPASS_CARD_CLOSE:
	        Log.d(TAG, "GOT THE CARD_CLOSE_COMMAND MESSAGE");
	        onEpReaderCloseStatusResult(msg);
	        break;   
            case ServiceConstants.MRZ_STATUS_CHANGE:
				mrzDocumentStatusChangeResult(msg);
				break;
            case ServiceConstants.CLOSE_FINGERPRINT:
				Log.d(TAG, "GOT THE CLOSE_FINGERPRINT MESSAGE");
				onFingerprintCloseStusResult(msg);
				break;
            case ServiceConstants.SCARD_STATUS_CHANGE:
				epassportCardChangeResult(msg);
				break;
            case ServiceConstants.ICAO_READER_READ:
				Log.d(TAG, "GOT THE ICAO_READER_READ MESSAGE");
				onICAOReaderRead(msg);
				break;
    
            // Codes with no case, including any reply to CANCEL_CAPTURE, ON_PAUSE or
            // CAMERA_FLASH_CONTROL, end up only in this log line.
            default:
                Log.w(TAG, "handleMessage - unexpected message: " + msg.what);
                break;
        }
    }
   
 
    
    /**
     * Only logs. No request code is checked here, so activity results are not routed to any
     * listener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult - requestCode: " + requestCode + ", " +
                "resultCode: " + resultCode);
    }
    /************************************************************************
     * Configuration
     ***********************************************************************/
    private ResultCode getResultCode(Message msg) {
        ResultCode result;
        // arg1 carries the service result. RESULT_OK maps to OK and RESULT_INTERMEDIATE to
        // INTERMEDIATE; every other value, including RESULT_FAIL and any unknown code, becomes
        // FAIL.
        int service_result = msg.arg1;
        if(service_result == ServiceConstants.RESULT_OK) {
            result = ResultCode.OK;
        } else if(service_result == ServiceConstants.RESULT_INTERMEDIATE) {
            result = ResultCode.INTERMEDIATE;
        } else {
            result = ResultCode.FAIL;
        }
        return result;
    }
    
    private CloseReasonCode getReasonCode(Message msg) {
        CloseReasonCode result;
        // Close replies carry their reason in arg1. TIMED_OUT, SCREEN_OFF and SYSTEM_OFF map to
        // their own codes, and any other value becomes NORMAL.
        switch(msg.arg1) {
            case ServiceConstants.TIMED_OUT:
                result = CloseReasonCode.TIMEDOUT;
                break;
            case ServiceConstants.SCREEN_OFF:
                result = CloseReasonCode.SCREEN_OFF;
                break;
            case ServiceConstants.SYSTEM_OFF:
                result = CloseReasonCode.SYSTEM_OFF;
                break;
            default:
                result = CloseReasonCode.NORMAL;
                break;
        }
        return result;
    }
    
    void onPause() {
        Log.d(TAG, "onPause");
        // Package-private and without a listener. It follows the same queue-or-send path as any
        // other request to the main service.
        Message msg = Message.obtain(null, ServiceConstants.ON_PAUSE, 0, 0);
        sendMessageToService(msg);
    }
    
    @Override
    public void cancelCapture() {
        Log.d(TAG, "cancelCapture");
        // No listener is involved. Cancelling only asks the service to stop; whether the
        // interrupted capture reports back depends on what the service replies to that capture's
        // own code.
        Message msg = Message.obtain(null, ServiceConstants.CANCEL_CAPTURE, 0, 0);
        sendMessageToService(msg);
    }
    
    private void getConfigurationResult(Message msg) {
        // A missing boolean key reads as false and a missing string key as null, so a reply
        // without DEVICE_ID replaces the "???" placeholder with null.
        Bundle bundle = msg.getData();
        version_name = bundle.getString("VERSION_NAME");
        version_code = bundle.getInt("VERSION_CODE");
        device_id = bundle.getString("DEVICE_ID");
        product_name = bundle.getString("PRODUCT_NAME");
        has_card_reader = bundle.getBoolean("CARD_READER");
        has_fingerprint_scanner = bundle.getBoolean("FINGERPRINT_SCANNER");
        has_face_camera = bundle.getBoolean("FACE_CAMERA");
        has_usb_camera = bundle.getBoolean("USB_CAMERA");
        has_usb_file_access_enabling = bundle.getBoolean("USB_FILE_ACCESS");
        has_iris_scanner = bundle.getBoolean("IRIS_SCANNER");
        has_nfc_card = bundle.getBoolean("NFC_CARD");
        has_mrz_reader = bundle.getBoolean("MRZ_READER");
        String fp_type = bundle.getString("FINGERPRINT_SCANNER_TYPE");
        // The type is reset to NONE first, so a null value or an unrecognised string such as
        // "FAP60" leaves NONE in place; only the four exact strings select a scanner model.
        fingerprint_scanner_type = FingerprintScannerType.NONE;
        if(fp_type == null) {
            fingerprint_scanner_type = FingerprintScannerType.NONE;
        } else if(fp_type.equals("FAP10")) {
            fingerprint_scanner_type = FingerprintScannerType.FAP10;
        } else if(fp_type.equals("FAP20")) {
            fingerprint_scanner_type = FingerprintScannerType.FAP20;
        } else if(fp_type.equals("FAP30")) {
            fingerprint_scanner_type = FingerprintScannerType.FAP30;
        }else if(fp_type.equals("FAP45")) {
            fingerprint_scanner_type = FingerprintScannerType.FAP45;
        }
        has_fmd_matcher = bundle.getBoolean("FMD_MATCHER");
        Log.d(TAG, "handleGetVersion" + " - code: " + version_code + ", name: " + version_name);
        // Worked example: VERSION_CODE 3 yields OK, VERSION_CODE 2 yields FAIL. This runs on every
        // configuration reply, so each reconnect after a service restart calls onInitialized
        // again.
        ResultCode result = (version_code >= MINIMUM_VERSION_CODE) ? ResultCode.OK : ResultCode.FAIL;
        if(initialized_listener != null) {
            initialized_listener.onInitialized(result, version_name, MINIMUM_VERSION_NAME);
        }
    }
    
    @Override
    public String getSDKVersion() {
        // Returns the service's VERSION_NAME: "???" before the first configuration reply, or null
        // if the reply lacked the key.
        return version_name;
    }
    
    /**
     * Get this device library version.
     */
    @Override
    public String getDeviceLibraryVersion() {
        return DEVICE_LIBRARY_VERSION;
    }
    
    @Override
    public String getDeviceId() {
        return device_id;
    }
    
    @Override
    public boolean hasCardReader() {
        return has_card_reader;
    }
    
    @Override
    public boolean hasFingerprintScanner() {
        return has_fingerprint_scanner;
    }
    
    @Override
    public FingerprintScannerType getFingerprintScannerType() {
        return fingerprint_scanner_type;
    }
    
    @Override
    public boolean hasIrisScanner() {
        return has_iris_scanner;
    }
    
    @Override
    public boolean hasNfcCard() {
        return has_nfc_card;
    }
    
    @Override
    public boolean hasMrzReader() {
        return has_mrz_reader;
    }
    
    /************************************************************************
     * Camera
     ***********************************************************************/
    private static int DEFAULT_FACE_PREVIEW_WIDTH = 320;
    private static int DEFAULT_FACE_PREVIEW_HEIGHT = 240;
    
    /**
     * Public range of activity request codes for this library; RC_TAKE_PHOTO is derived from it as
     * 9000 + 1 = 9001.
     */
    public static final int RESULT_CODE_FIRST = 9000;
    public static final int RESULT_CODE_LAST = 9099;
    
    /**
     * Each field holds the listener of the most recent request of its kind. Two overlapping
     * readCard calls share one slot, so both replies go to the second caller's listener.
     */
    private OnCardReadListener card_read_listener;
    private OnCardWrittenListener card_written_listener;
    private OnCardCommandListener card_command_listener;

    
    @Override
    public boolean cameraFlashControl(boolean flash_state) {
        // Returns true as soon as the request is handed to sendMessageToService, whether it was
        // sent, queued or dropped, and no reply to this code is handled.
        Message msg = Message.obtain(null, ServiceConstants.CAMERA_FLASH_CONTROL, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putBoolean("FLASH_STATE", flash_state);
        msg.setData(bundle);
        sendMessageToService(msg);
        return true;
    }
    
    @SuppressWarnings("unused")
    private static int
    calculateInSampleSize(BitmapFactory.Options options,
                          int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        
        if(height > reqHeight || width > reqWidth) {
            
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            
            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        
        return inSampleSize;
    }
    
    private String photo_path_name;
    private static final int RC_TAKE_PHOTO = RESULT_CODE_FIRST + 1;
    
    private boolean startTakePhotoActivity(Intent intent) {
        if (!has_face_camera) {
            // Face camera is not supported in this platform.
            return false;
        }
        
        boolean status = false;
        final File file = new File(Environment.getExternalStorageDirectory(),
                "photo.jpg");
        photo_path_name = file.getAbsolutePath();
        Uri uri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        try {
            ((Activity) context).startActivityForResult(intent, RC_TAKE_PHOTO);
            status = true;
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "startTakePhotoActivity - " + e.getMessage());
            e.printStackTrace();
        }
        
        return status;
    }
    
    /************************************************************************
     * Card
     ***********************************************************************/
    @Override
    public void readCard(OnCardReadListener listener) {
        Log.d(TAG, "readCard");
        // The listener is stored before sending, so a reply can reach it even if the request went
        // through delayed_msg after a reconnect.
        card_read_listener = listener;
        Message msg = Message.obtain(null, ServiceConstants.READ_CARD, 0, 0);
        sendMessageToService(msg);
    }
    
    private void readCardResult(Message msg) {
        byte sw1 = 0;
        byte sw2 = 0;
        Log.d(TAG, "readCardResult");
        // The listener is not cleared after use, so any later READ_CARD reply is also delivered to
        // the last registered listener.
        if(card_read_listener == null) {
            return;
        }
        
        ResultCode rc = getResultCode(msg);
        byte[] data = null;
        // Message.getData lazily creates an empty Bundle, so a reply without data yields null data
        // and zero status bytes through the Bundle's default values.
        Bundle bundle = msg.getData();
        if(bundle != null) {
            data = bundle.getByteArray("data");
	    sw1= bundle.getByte("sw1");
	    sw2 = bundle.getByte("sw2");
        }
        String str = (data == null) ? "{no data}" : Utils.nullTerminatedByteArrayToString(data);
        // Masking with 0xFF turns the signed byte into its unsigned value for printing; for
        // example, (byte)0x90 is -112 and prints as "90".
        Log.d(TAG, "readCardResult - true, data: " +
                str+
		" sw1 "+Integer.toHexString(sw1 & 0xFF)+
		" sw2 "+Integer.toHexString(sw2 & 0xFF));
	
        card_read_listener.onCardRead(rc, sw1, sw2, data);
    }
    
    @Override
    public void writeCard(byte[] data, OnCardWrittenListener listener) {
        // The data array is stored in the Bundle as given; a null array is allowed and reaches the
        // service as an absent value.
        card_written_listener = listener;
        Message msg = Message.obtain(null, ServiceConstants.WRITE_CARD, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putByteArray("data", data);
        msg.setData(bundle);
        sendMessageToService(msg);
    }
    
    private void writeCardResult(Message msg) {
        byte sw1 = 0;
        byte sw2 = 0;
        Log.d(TAG, "writeCardResult");
        if(card_written_listener == null) {
            return;
        }
        ResultCode rc = getResultCode(msg);
        byte[] data = null;
        Bundle bundle = msg.getData();
        if(bundle != null) {
            data = bundle.getByteArray("data");
	    sw1= bundle.getByte("sw1");
	    sw2 = bundle.getByte("sw2");
	    // This log prints the status bytes as signed decimals, so a 0x90 status appears as -112,
	    // unlike the hex form in readCardResult.
	    Log.d(TAG, "writeCardResult - sw1  "+sw1+" sw2 "+sw2);
        }
        
        card_written_listener.onCardWritten(rc,sw1,sw2, data);
    }
    
    @Override
    public void cardOpenCommand(CardReaderStatusListner listener) {
	// The same listener later receives onCardReaderOpen from the open reply, and
	// onCardReaderClosed from a close reply, a screen/system-off notification or a service
	// disconnect.
	cardReaderStatusListener = listener;
        Message msg =
	    Message.obtain(null, ServiceConstants.CARD_OPEN_COMMAND, 0, 0);
        sendMessageToService(msg);
    }
    
    @Override
    public void cardCloseCommand() {
        // No listener is passed; the close reply is delivered through the listener stored by
        // cardOpenCommand, which onCardCloseStusResult then clears.
        Message msg =
			Message.obtain(null, ServiceConstants.CARD_CLOSE_COMMAND, 0, 0);
        sendMessageToService(msg);
    }
    
    @Override
    public void cardCommand(ApduCommand apdu_command,
							boolean protocol_t0_t1,
							OnCardCommandListener listener) {
        card_command_listener = listener;
        Message msg = Message.obtain(null,
                ServiceConstants.CARD_COMMAND, 0, 0);
        Bundle bundle = new Bundle();
        // The APDU travels as a Parcelable under "APDU"; the T0/T1 flag is passed through for the
        // service to choose the transmission protocol.
        bundle.putParcelable("APDU", apdu_command);
        bundle.putBoolean("PROTOCOL_T0_T1", protocol_t0_t1);

        msg.setData(bundle);
        sendMessageToService(msg);
    }
    
    private void cardCommandResult(Message msg) {
        byte sw1 = 0;
        byte sw2 = 0;
        Log.d(TAG, "cardCommandResult");
        if(card_command_listener == null) return;
        if(msg == null) {
            return;
        }
        // Unlike readCardResult, the data length and status bytes are logged only for OK replies;
        // the listener receives the same fields either way.
        Biometrics.ResultCode rc = getResultCode(msg);
        byte[] data = null;
        Bundle bundle = msg.getData();
        if(bundle != null) {
            data = bundle.getByteArray("data");
	    sw1= bundle.getByte("sw1");
	    sw2 = bundle.getByte("sw2");
        }
        
        if(rc == Biometrics.ResultCode.OK) {
            String ds;
            if (data == null || data.length == 0) {
                ds = "{no data}";
            } else
            ds = "data.length=" + data.length;
            
            // Each status byte is masked and printed as two hex digits, so sw1 = 0x90 and sw2 =
            // 0x00 log as "9000".
            Log.d(TAG, "cardCommandResult: " + rc.name() + " SW1,SW2: " +
                    String.format("%02x",(0xFF & sw1)) +
                    String.format("%02x",(0xFF & sw2)) + " D: " + ds);
        } else {
            Log.d(TAG, "cardCommandResult: " + rc.name());
        }
        
        card_command_listener.onCardCommandComplete(rc, sw1,sw2, data);
    }
    
    
    private void cardStatusChangeResult(Message msg) {
        Log.d(TAG, "cardStatusChangeResult");
        // The ATR and both states are forwarded only when a Bundle is present; a missing state key
        // reads as 0.
        ResultCode rc = getResultCode(msg);
        Bundle bundle = msg.getData();
        if(bundle != null) {
            String ATR = bundle.getString("CARD_ATR");
	    int prevStatus= bundle.getInt("CARD_PREVIOUS_STATUS");
	    int currentStatus= bundle.getInt("CARD_CURRENT_STATUS");
	    Log.d(TAG, "prevStatus "+prevStatus +
							  " currentStatus "+ currentStatus);
	    onCardStatusChanged(ATR,prevStatus,currentStatus);
        }
		else 
		{
	        Log.d(TAG, "bundle is null");
		}
    }
	
	private void mrzDocumentStatusChangeResult(Message msg) {
			Log.d(TAG, "mrzDocumentStatusChangeResult");
			ResultCode rc = getResultCode(msg);
			Bundle bundle = msg.getData();
			if(bundle != null) {
				// Same shape as the card status handler, but it uses MRZ_-prefixed keys and
				// forwards no ATR.
				int prevStatus= bundle.getInt("MRZ_PREVIOUS_STATUS");
				int currentStatus= bundle.getInt("MRZ_CURRENT_STATUS");
				Log.d(TAG, "prevStatus "+prevStatus + " currentStatus "+ currentStatus);
				onMrzDocumentStatusChanged(prevStatus,currentStatus);
			}
			else 
			{
				Log.d(TAG, "bundle is null");
			}
		}

	   
	/**
	 * Set only through registerCardStatusListener. Close notifications and cardOpenCommand never
	 * touch it, so it keeps receiving insert/remove events.
	 */
	private OnCardStatusListener card_status_listener = null;
	
	@Override
	public void registerCardStatusListener(OnCardStatusListener listener) {
		Log.d(TAG,"registerCardStatusListener");
		card_status_listener = listener;
	}
	
	/**
	 * Public, so code outside this class can also push a status change into the registered
	 * listener; without a listener the event is only logged.
	 */
	public void onCardStatusChanged (String ATR,  int prevState, int currentState) {
		if(card_status_listener != null) {
			Log.d(TAG,"Invoking the registered card status change listener");
			card_status_listener.onCardStatusChange(ATR,prevState,currentState);
        } else {
        	Log.d(TAG,"Card status changed no listener registered.");	
        }
	}
    /************************************************************************
     * Working with NFC cards
     ***********************************************************************/
	
    private OnEktpCardReadListener ektpCardReadListner = null;
    private OnNfcUpdateListener nfc_update_listener;
    
	
    @Override
    public void ektpCardReadCommand(int command, byte[] data,
			OnEktpCardReadListener listener) {
	Log.d(TAG, "BiometricsManager sendNfcReadCommand Invoked.");
	
	ektpCardReadListner = listener;
	Message msg = Message.obtain(null, ServiceConstants.READ_NFC, 0, 0);
	// The NFC command code travels in arg1 instead of the Bundle. In the reply, arg1 is the
	// service's result code instead, which getResultCode maps.
	msg.arg1 = command;
	
	Bundle bundle = new Bundle();
        bundle.putByteArray("NFC_DATA", data);
        msg.setData(bundle);
	
        sendMessageToService(msg);
    }
    
    private void grabNfcResult(Message msg) {
        // The listener is reached only through a non-null Bundle, and the result code, status hint
        // and raw bytes are passed through unchanged.
        ResultCode rc = getResultCode(msg);
	Log.d(TAG, "grabNfc result code is:" + rc);
        Bundle bundle = msg.getData();
        byte[] data = null;
        String hint = null;
        if(bundle != null) {
            data = bundle.getByteArray("NFC_DATA");
            hint = bundle.getString("NFC_STATUS_STRING");
	    if (ektpCardReadListner != null){
		ektpCardReadListner.OnEktpCardRead(rc, hint, data);
	    }
        }
    }
	
	
    @Override
    public void updateNfcStatus(OnNfcUpdateListener listener) {
	Log.d(TAG, "BiometricsManager update nfc Invoked.");
	// Only stores the listener and sends nothing; updates arrive later as unsolicited
	// NFC_STATUS_UPDATE messages.
	nfc_update_listener = listener;
    }
    
    //Received message from Bio Manager to update NFC STATUS 
    private void updateNfcResult(Message msg) {
        // Only the status string is forwarded; this reply carries no data bytes.
        ResultCode rc = getResultCode(msg);
	Log.d(TAG, "updateNfcResult result code is:" + rc);
        Bundle bundle = msg.getData();
        String hint = null;
        if(bundle != null) {
            hint = bundle.getString("NFC_STATUS_STRING");
	    if (nfc_update_listener != null){
		nfc_update_listener.onNfcUpdateStatus(rc, hint);
	    }
        }
    }
    /************************************************************************
     * Fingerprint
     ***********************************************************************/
    private OnFingerprintGrabbedListener fingerprint_grabbed_listener;
    private OnFingerprintGrabbedFullListener fingerprint_grabbed_full_listener;
    
    @Override
    public void grabFingerprint(ScanType scan_type, OnFingerprintGrabbedListener listener) {
        // Clearing the other listener slot is what makes grabFingerprintResult use this short
        // form. ScanType becomes a string, and any value not listed, including null, is sent as
        // "SINGLE_FINGER".
        fingerprint_grabbed_listener = listener;
        fingerprint_grabbed_full_listener = null;
        Message msg = Message.obtain(null, ServiceConstants.GRAB_FINGERPRINT, 0, 0);
        Bundle bundle = new Bundle();
	String scan_type_str = "SINGLE_FINGER";
	if (scan_type == ScanType.TWO_FINGERS) {
	    scan_type_str = "TWO_FINGERS";
	} else if (scan_type == ScanType.TWO_FINGERS_SPLIT) {
	    scan_type_str = "TWO_FINGERS_SPLIT";
		}  else if (scan_type == ScanType.ROLL_SINGLE_FINGER) {
				scan_type_str = "ROLL_SINGLE_FINGER";
		}
	bundle.putString("ScanType", scan_type_str);
        msg.setData(bundle);
        sendMessageToService(msg);
    }
    
    @Override
    public void grabFingerprint(ScanType scan_type, OnFingerprintGrabbedFullListener listener) {
        // The full-result counterpart: clearing the short listener lets grabFingerprintResult pass
        // the per-finger bitmaps, ISO templates and file paths to this one.
        fingerprint_grabbed_full_listener = listener;
        fingerprint_grabbed_listener = null;
        Message msg = Message.obtain(null, ServiceConstants.GRAB_FINGERPRINT, 0, 0);
        Bundle bundle = new Bundle();
	String scan_type_str = "SINGLE_FINGER";
	if (scan_type == ScanType.TWO_FINGERS) {
	    scan_type_str = "TWO_FINGERS";
	} else if (scan_type == ScanType.TWO_FINGERS_SPLIT) {
	    scan_type_str = "TWO_FINGERS_SPLIT";
		}else if (scan_type == ScanType.ROLL_SINGLE_FINGER) {
				scan_type_str = "ROLL_SINGLE_FINGER";
			}
	bundle.putString("ScanType", scan_type_str);
        msg.setData(bundle);
        sendMessageToService(msg);
    }
    
    
    @Override
    public void closeFingerprintReader() {
	// The reply is handled by onFingerprintCloseStusResult, which notifies and then clears
	// whichever grab listener is set.
	Message msg = Message.obtain(null, ServiceConstants.CLOSE_FINGERPRINT, 0, 0);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        sendMessageToService(msg);	
    }

    
    private void grabFingerprintResult(Message msg) {
        Log.v(TAG, "grabFingerprintResult");
        // The listeners are not cleared here, so a sequence of replies to one grab, such as
        // intermediate results carrying hints, all reach the same listener until the reader
        // closes.
        if(fingerprint_grabbed_listener == null && fingerprint_grabbed_full_listener == null) {
			Log.e(TAG, "grabFingerprintResult: No Listner availabling");
            return;
        }
        
        ResultCode rc = getResultCode(msg);
        String hint = null;
		Bitmap bm = null;
		Bitmap bm_finger1 = null;
		Bitmap bm_finger2 = null;
		byte[] iso = null;
		byte[] iso_finger1 = null;
		byte[] iso_finger2 = null;
		String filepath = null;
		String filepath_finger1 = null;
		String filepath_finger2 = null;
		Boolean split_image = false;
		
        Bundle bundle = msg.getData();
        if(bundle != null) {
            hint = bundle.getString("FP_HINT");
            bm = bundle.getParcelable("FP_BITMAP");
            bm_finger1 = bundle.getParcelable("FP_BITMAP_FINGER1");
            bm_finger2 = bundle.getParcelable("FP_BITMAP_FINGER2");
            iso = bundle.getByteArray("FP_ISO");
            iso_finger1 = bundle.getByteArray("FP_ISO_FINGER1");
            iso_finger2 = bundle.getByteArray("FP_ISO_FINGER2");
			filepath = bundle.getString("FP_FILEPATH");
			filepath_finger1 = bundle.getString("FP_FINGER1_FILEPATH");
			filepath_finger2 = bundle.getString("FP_FINGER2_FILEPATH");
			
			// Any non-null string under this key marks the image as split. The flag only appears
			// in the log below; it is not passed to either listener.
			if(bundle.getString("TWO_FINGERS_SPLIT") != null) {
				split_image = true;	
			}
        }
		Log.d(TAG, "grabFingerprintResult: split_image      = [" + split_image + "]");
		Log.d(TAG, "grabFingerprintResult: filepath         = [" + filepath + "]");
		Log.d(TAG, "grabFingerprintResult: filepath_finger1 = [" + filepath_finger1 + "]");
		Log.d(TAG, "grabFingerprintResult: filepath_finger2 = [" + filepath_finger2 + "]");
        
        // The full listener wins when both are set. The short listener receives only the combined
        // bitmap, ISO template and path, not the per-finger ones.
        if(fingerprint_grabbed_full_listener != null) {
		fingerprint_grabbed_full_listener.onFingerprintGrabbed(
		rc, bm, bm_finger1, bm_finger2,
		iso, iso_finger1, iso_finger2,
		filepath, filepath_finger1, filepath_finger2,
		hint);
        }
	else if(fingerprint_grabbed_listener != null) {
		fingerprint_grabbed_listener.onFingerprintGrabbed(rc, bm, iso, filepath, hint);
	}
    }
    
    /************************************************************************
     * Iris
     ***********************************************************************/
    private OnIrisesCapturedListener irises_captured_listener;
    
    @Override
    public void captureIrises(EyeSelection eye_selection, OnIrisesCapturedListener listener)
    {
        irises_captured_listener = listener;
        Log.d(TAG, "BiometricsManager::captureIrises");
        // Any eye selection other than LEFT_EYE or RIGHT_EYE, including null, is sent as
        // "BOTH_EYES".
        Message msg = Message.obtain(null, ServiceConstants.CAPTURE_IRISES, 0, 0);
        Bundle bundle = new Bundle();
	String eye_selection_str = "BOTH_EYES";
        if(eye_selection == EyeSelection.LEFT_EYE) {
            eye_selection_str = "LEFT_EYE";
        } else if(eye_selection == EyeSelection.RIGHT_EYE) {
            eye_selection_str = "RIGHT_EYE";
        }
        bundle.putString("EyeSelection", eye_selection_str);
        msg.setData(bundle);
        sendMessageToService(msg);
    }
    
    private void captureIrisesResult(Message msg) {
        Log.v(TAG, "captureIrisesResult");
        if(irises_captured_listener == null) {
            return;
        }
        
        ResultCode rc = getResultCode(msg);
        String status = null;
        Bitmap left_bm = null;
        Bitmap right_bm = null;
        String left_filepath = null;
        String right_filepath = null;
        Bundle bundle = msg.getData();
        if(bundle != null) {
            // Each eye's bitmap and path are absent when that eye was not captured, and then reach
            // the listener as null.
            status = bundle.getString("IRIS_STATUS");
            left_bm = bundle.getParcelable("IRIS_LEFT_BITMAP");
            right_bm = bundle.getParcelable("IRIS_RIGHT_BITMAP");
            left_filepath = bundle.getString("IRIS_LEFT_FILEPATH");
            right_filepath = bundle.getString("IRIS_RIGHT_FILEPATH");
        }
        
        irises_captured_listener.onIrisesCaptured(rc, left_bm, right_bm, left_filepath, right_filepath, status);
    }
    
    @Override
    public void convertToKind7(String left_input_pathname, String right_input_pathname, OnConvertToKind7Listener listener) {
        convert_to_kind7_listener = listener;
        Message msg = Message.obtain(null, ServiceConstants.CONVERT_KIND7, 0, 0);
        Bundle bundle = new Bundle();
        // These keys match the ones in the capture reply, so paths received in onIrisesCaptured
        // can be passed straight back here. The request goes to the algorithms service and its
        // send result is ignored.
        bundle.putString("IRIS_LEFT_FILEPATH", left_input_pathname);
        bundle.putString("IRIS_RIGHT_FILEPATH", right_input_pathname);
        msg.setData(bundle);
        sendMessageToAlgorithms(msg);
    }
    
    private OnConvertToKind7Listener convert_to_kind7_listener;
    
    private void convertToKind7Result(Message msg) {
        if(convert_to_kind7_listener == null) {
            return;
        }
        
        ResultCode rc = getResultCode(msg);
        String left_filepath = null;
        String right_filepath = null;
        IrisQuality left_quality = null;
        IrisQuality right_quality = null;
        int[] lq;
        int[] rq;
        Bundle bundle = msg.getData();
        if(bundle != null) {
            left_filepath = bundle.getString("KIND7_LEFT_FILEPATH");
            right_filepath = bundle.getString("KIND7_RIGHT_FILEPATH");
            // A missing quality array leaves that eye's quality null; otherwise
            // IrisQuality.fromArray builds it from the integers sent by the service.
            lq = bundle.getIntArray("IRIS_QUALITY_LEFT");
            if(lq != null) {
                left_quality = IrisQuality.fromArray(lq);
            }
            rq = bundle.getIntArray("IRIS_QUALITY_RIGHT");
            if(rq != null) {
                right_quality = IrisQuality.fromArray(rq);
            }
        }
        
        convert_to_kind7_listener.onConvertToKind7(rc, left_filepath, left_quality, right_filepath, right_quality);
    }
    
    /************************************************************************
     * ALGORITHMS - WSQ
     ***********************************************************************/
    @Override
    public void convertToWsq(String input_pathname, float bitrate, OnConvertToWsqListener listener) {
        convert_to_wsq_listener = listener;
        // The bitrate must lie in [0, 1], both ends included. For example, 0.75 is sent, while 1.5
        // fails at once with FAIL and a null path, without any IPC.
        if(bitrate < 0 || bitrate > 1) {
            Log.d(TAG, "convertToWsq - bitrate " + String.valueOf(bitrate) + " failed");
            convert_to_wsq_listener.onConvertToWsq(ResultCode.FAIL, null);
            return;
        }
        Log.d(TAG, "convertToWsq - bitrate " + String.valueOf(bitrate));
        Message msg = Message.obtain(null, ServiceConstants.CONVERT_WSQ, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("FP_FILEPATH", input_pathname);
        bundle.putFloat("WSQ_BITRATE", bitrate);
        msg.setData(bundle);
        sendMessageToAlgorithms(msg);
    }

    private OnConvertToWsqListener convert_to_wsq_listener;
    
    private void convertToWsqResult(Message msg) {
        Log.d(TAG, "convertWsqResult");
        if(convert_to_wsq_listener == null) {
            return;
        }
        
        // The converted file's location comes back under WSQ_FILEPATH, not the FP_FILEPATH key
        // used in the request.
        ResultCode rc = getResultCode(msg);
        String wsq_path = null;
        Bundle bundle = msg.getData();
        if(bundle != null) {
            wsq_path = bundle.getString("WSQ_FILEPATH");
        }
        
        convert_to_wsq_listener.onConvertToWsq(rc, wsq_path);
    }
    
    /************************************************************************
     * ALGORITHMS
     ***********************************************************************/
    private OnEnrollListener enroll_listener;
    private OnMatchListener match_listener;
    
    @Override
    public void enrollBiometric(String name,
								String gps,
								String fingerprintFileName,
								String leftIrisFileName,
								String rightIrisFileName,
								String faceFileName,
								OnEnrollListener listener) {
    
	// File names are relative to the external storage root plus "/"; "fp.wsq" becomes
	// "<root>/fp.wsq". A null name leaves its key out of the Bundle, so the service sees that
	// modality as absent.
	String prefix=Environment.getExternalStorageDirectory().getPath()+"/";
	
        enroll_listener = listener;
        Message msg = Message.obtain(null, ServiceConstants.ENROLL_BIOMETRICS, 0, 0);
        Bundle b = new Bundle();
        b.putString("SUBJECT NAME", name);
        b.putString("GPS", gps); 
        if(fingerprintFileName != null)
           b.putString("FP_FILEPATH", prefix + fingerprintFileName);
        if(leftIrisFileName != null)
        b.putString("IRIS_LEFT_FILEPATH", prefix + leftIrisFileName);
        if(rightIrisFileName != null)
        b.putString("IRIS_RIGHT_FILEPATH", prefix + rightIrisFileName);
        if(faceFileName != null)
        b.putString("FACE_FILEPATH", prefix + faceFileName);
        msg.setData(b);
        sendMessageToAlgorithms(msg);
    }
    
    private void enrollResult(Message msg) {
        Log.d(TAG, "convertWsqResult");
        if(enroll_listener == null) {
            return;
        }
       
        // Unlike most handlers, the raw arg1 is passed to onEnroll without going through
        // getResultCode, so callers compare it against the ServiceConstants values.
        int rc = msg.arg1;
        String statusString = null;
        Bundle bundle = msg.getData();
        if(bundle != null) {
	    statusString = bundle.getString("STATUS STRING");
        }
	
        enroll_listener.onEnroll(rc, statusString);
    }
    

    @Override
    public void matchBiometric(String fingerprintFileName,
					String leftIrisFileName,
					String rightIrisFileName,
					String faceFileName,
					OnMatchListener listener) {
    
		// The same prefix rule as enrollBiometric: each name is resolved against the external
		// storage root.
		String prefix=Environment.getExternalStorageDirectory().getPath()+"/";
	
        match_listener = listener;
        Message msg = Message.obtain(null, ServiceConstants.MATCH_BIOMETRICS, 0, 0);
        Bundle bundle = new Bundle();
		
		// All file paths are passed as given, null file names are not checked here.
			bundle.putString("FP_FILEPATH", prefix + fingerprintFileName);

			bundle.putString("IRIS_LEFT_FILEPATH", prefix + leftIrisFileName);

			bundle.putString("IRIS_RIGHT_FILEPATH", prefix + rightIrisFileName);

			bundle.putString("FACE_FILEPATH", prefix + faceFileName);
		

        msg.setData(bundle);
        // When the algorithms service is not connected, the listener is called at once, inside
        // this call, with RESULT_FAIL and empty fields, so callers must be ready for a synchronous
        // callback.
        if(!sendMessageToAlgorithms(msg)) {
            match_listener.onMatch(ServiceConstants.RESULT_FAIL, null, 0, null, 0, 0,0, null);
        };
    }
    
    private void matchResult(Message msg) {		
		String name = null;
		long id = 0;
		String gps = null;
		int fpMatch = 0,irisMatch =0,faceMatch = 0;
		String faceImage = null;

        Log.d(TAG, "matchResult");
        if(match_listener == null) {
			return;
        }
        
        // As with enrollment, arg1 is forwarded as a raw service code. Missing keys fall back to 0
        // for the id and scores and to null for the face image.
        int rc = msg.arg1;
        

        Bundle bundle = msg.getData();
		if(bundle != null){
			id =bundle.getLong("SUBJECT ID", id);
			name = bundle.getString("SUBJECT NAME", gps);
			gps = bundle.getString("GPS", gps);
			fpMatch = bundle.getInt("FPMATCH", fpMatch);
			irisMatch = bundle.getInt("IRISMATCH", irisMatch);
			faceMatch = bundle.getInt("FACEMATCH", faceMatch);
			faceImage = bundle.getString("FACEIMAGE", faceImage);
		}

        match_listener.onMatch(rc, name, id, gps, fpMatch,irisMatch,faceMatch, faceImage);
    }
    
    /************************************************************************
     * ALGORITHMS - CHECK LICENSES
     ***********************************************************************/
    private OnCheckAlgorithmLicensesListener check_algorithm_licenses_listener;
    
    @Override
    public void checkAlgorithmLicenses(OnCheckAlgorithmLicensesListener listener) {
        check_algorithm_licenses_listener = listener;
        Message msg = Message.obtain(null, ServiceConstants.CHECK_ALGORITHM_LICENSES, 0, 0);
        // Sent to the algorithms service; when that service is not connected, nothing is sent and
        // the listener gets no callback.
        sendMessageToAlgorithms(msg);
    }
    
    private void checkAlgorithmLicensesResult(Message msg) {
        Log.d(TAG, "checkAlgorithmLicensesResult");
        if(check_algorithm_licenses_listener == null) {
            return;
        }
        
        ResultCode rc = getResultCode(msg);
        check_algorithm_licenses_listener.onCheckAlgorithmLicenses(rc);
    }
    
    /************************************************************************
     * ALGORITHMS - COMPUTE QUALITY
     ***********************************************************************/
    private OnGetFaceQualityListener get_face_quality_listener;
    
    @Override
    public void getFaceQuality(String input_pathname, OnGetFaceQualityListener listener) {
        get_face_quality_listener = listener;
        Message msg = Message.obtain(null, ServiceConstants.GET_FACE_QUALITY, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("FACE_FILEPATH", input_pathname);
        msg.setData(bundle);
        sendMessageToAlgorithms(msg);
    }
    
    private void getFaceQualityResult(Message msg) {
        Log.d(TAG, "getFaceQualityResult");
        if(get_face_quality_listener == null) {
            return;
        }
        
        ResultCode rc = getResultCode(msg);
        FaceQuality face_quality = null;
        double[] fq;
        Bundle bundle = msg.getData();
        if(bundle != null) {
            fq = bundle.getDoubleArray("FACE_QUALITY");
            if(fq != null) {
                face_quality = FaceQuality.fromArray(fq);
            }
        }
        
        get_face_quality_listener.onGetFaceQuality(rc, face_quality);
    }
    
    /**
     * Package-private, unlike the other listener fields, so code in the same package can read or
     * replace it.
     */
    Biometrics.OnGetFingerQualityListener get_finger_quality_listener;
    
    @Override
    public void getFingerQuality(String input_pathname, OnGetFingerQualityListener listener) {
        get_finger_quality_listener = listener;
        Message msg = Message.obtain(null, ServiceConstants.GET_FINGER_QUALITY, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("FP_FILEPATH", input_pathname);
        msg.setData(bundle);
        sendMessageToAlgorithms(msg);
    }
    
    private void getFingerQualityResult(Message msg) {
        Log.d(TAG, "getFingerQualityResult");
        if(get_finger_quality_listener == null) {
            return;
        }
        
        ResultCode rc = getResultCode(msg);
        FingerQuality finger_quality = null;
        String[] fq;
        Bundle bundle = msg.getData();
        if(bundle != null) {
            // Finger quality arrives as a string array, not numbers, and is converted by
            // FingerQuality.fromArray.
            fq = bundle.getStringArray("FINGER_QUALITY");
            if(fq != null) {
                finger_quality = FingerQuality.fromArray(fq);
            }
        }
        
        get_finger_quality_listener.onGetFingerQuality(rc, finger_quality);
    }
    
    /************************************************************************
     * CONVERT TO JPEG
     ***********************************************************************/
    private OnConvertToJpegListener convert_to_jpeg_listener;
    
    @Override
    public void convertToJpeg(String input_pathname, int quality, OnConvertToJpegListener listener) {
        // A null listener cancels the request before anything is sent. The conversion runs in the
        // main service, and the output path comes back under the same FACE_PNG key used for the
        // input.
        if(listener == null) {
            return;
        }
        convert_to_jpeg_listener = listener;
        Message msg = Message.obtain(null, ServiceConstants.CONVERT_JPEG, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("FACE_PNG", input_pathname);
        bundle.putInt("FACE_QUALITY", quality);
        msg.setData(bundle);
        sendMessageToService(msg);
    }
    
    private void convertToJpegResult(Message msg) {
        if(convert_to_jpeg_listener == null) {
            return;
        }
        
        ResultCode rc = getResultCode(msg);
        String output_pathname = null;
        Bundle bundle = msg.getData();
        if(bundle != null) {
            output_pathname = bundle.getString("FACE_PNG");
        }
        
        convert_to_jpeg_listener.onConvertToJpeg(rc, output_pathname);
    }
    
    
    /************************************************************************
     * USB
     ***********************************************************************/
    @Override
    public void enableFileAccessOverUsb(boolean enable) {
        // One-way: no listener is taken, and no reply to this code is dispatched by handleMessage.
        Message msg = Message.obtain(null, ServiceConstants.ENABLE_FILE_ACCESS_OVER_USB, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putBoolean("USB_FILE_ACCESS", enable);
        msg.setData(bundle);
        sendMessageToService(msg);
    }
    
    @Override
    public boolean hasUsbFileAccessEnabling() {
        return has_usb_file_access_enabling;
    }
    
    @Override
    public String getProductName() {
        return product_name;
    }
    
    private OnConvertToFmdListener convert_to_fmd_listener;
	@Override
	/**
	 * 	Generates FMD using the given input Bitmap.
	 */
	public void convertToFmd(Bitmap inputBitmapImage, FmdFormat format, OnConvertToFmdListener listener) {
		// FMD generation goes to the main service, not the algorithms service, so it is queued
		// across reconnects like the card and capture requests.
		convert_to_fmd_listener = listener;
        Log.d(TAG, "convertToFmd");
        Message msg = Message.obtain(null, ServiceConstants.CONVERT_FMD, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putParcelable("FP_BITMAP", inputBitmapImage);
		bundle.putString("FP_FORMAT", fmdFormatToString(format));
        msg.setData(bundle);
        sendMessageToService(msg);
	}
	
	   private void convertToFmdResult(Message msg) {
	        Log.d(TAG, "convertToFmdResult");
	        if(convert_to_fmd_listener == null) {
	            return;
	        }
	        
	        ResultCode rc = getResultCode(msg);
	        byte[] fmd_data = null;
			Bundle bundle = msg.getData();
	        if(bundle != null) {
	        	// The template comes back under FMD_DATA_1, the same key compareFmd uses for its
	        	// first input.
	        	fmd_data = bundle.getByteArray("FMD_DATA_1");
	        }
	        
	        convert_to_fmd_listener.onConvertToFmd(rc, fmd_data);
	    }

		private OnCompareFmdListener compare_fmd_listener;
		@Override
		/**
		 * 	Compares FMDs
		 */
		public void compareFmd(byte[] fmd1, byte[] fmd2, FmdFormat format, OnCompareFmdListener listener) {
			compare_fmd_listener = listener;
	        Message msg = Message.obtain(null, ServiceConstants.COMPARE_FMD, 0, 0);
	        Bundle bundle = new Bundle();
	        bundle.putByteArray("FMD_DATA_1", fmd1);
			bundle.putByteArray("FMD_DATA_2", fmd2);
			bundle.putString("FP_FORMAT", fmdFormatToString(format));
	        msg.setData(bundle);
	        sendMessageToService(msg);
		}
		   private void compareFmdResult(Message msg) {
		        Log.d(TAG, "compareFmdResult");
		        if(compare_fmd_listener == null) {
		            return;
		        }
		        
		        ResultCode rc = getResultCode(msg);
		        // The initial 1 is used only when there is no Bundle; if the Bundle lacks
		        // FP_SCORE, getFloat returns 0.0.
		        float score = 1F;
				Bundle bundle = msg.getData();
		        if(bundle != null) {
		        	score = bundle.getFloat("FP_SCORE");
		        }
		        
		        compare_fmd_listener.onCompareFmd(rc, score);
		    }


		   private String fmdFormatToString(FmdFormat format) {
				// Any format other than the two named, including null, is sent as "ANSI_378_2004".
				String fmd_format = "ANSI_378_2004";
				if(format == FmdFormat.ANSI_378_2004) {
					fmd_format = "ANSI_378_2004";
				} else if(format == FmdFormat.ISO_19794_2_2005) {
					fmd_format = "ISO_19794_2_2005";
				}
				return fmd_format;
			}
		   
		   /**
			 * Indicates FMD matching function is supported or not.
			 */
			@Override
			public boolean hasFmdMatcher() {
				return has_fmd_matcher;
			}

	 /************************************************************************
     * MRZ
     ***********************************************************************/
	
	private OnMrzReadListener mrz_read_listener;

	/**
	 * Registers the listener which gets called when it finishes reading MRZ information.
	 *
	 * @param mrzReadListener
	 * 		Your implementation of {@link OnMrzReadListener}.
	 */
	@Override
	public void registerMrzReadListener(OnMrzReadListener mrzReadListener) {
		Log.d(TAG,"registerMrzReadListener");
		// Shares its field with readMRZ, which replaces whatever listener was registered here with
		// its own argument.
		mrz_read_listener = mrzReadListener;
	}
	  /**
	 * 
	 * Reads MRZ information.
	 */
	@Override
	public void readMRZ(OnMrzReadListener read_listener) {
		Log.d(TAG, "Biometrics Manager : readMRZ()");
        mrz_read_listener = read_listener;
        Message msg = Message.obtain(null, ServiceConstants.READ_MRZ, 0, 0);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        sendMessageToService(msg);
		
	}
	
	private void readMrzResult(Message msg) {
		Log.d(TAG, "readMrzResult");
		if(mrz_read_listener == null) {
			Log.d(TAG, "readMrzResult: no listener registered");
            return;
        }
        
        // The status hint and the three forms of the MRZ (raw bytes, raw string, parsed string)
        // are forwarded as received; each is null if its key is missing.
        ResultCode rc = getResultCode(msg);
		byte[] rawData = null;
        String rawString = null;
        String parsedString = null;
		String hint = null;

        Bundle bundle = msg.getData();
        if(bundle != null) {
			hint = bundle.getString("MRZ_STATUS_STRING");
			rawData = bundle.getByteArray("MRZ_DATA_RAW_BYTES");
            rawString = bundle.getString("MRZ_DATA_RAW_STRING");
            parsedString = bundle.getString("MRZ_DATA_PARSED_STRING");
        }
        
        mrz_read_listener.onMrzRead(rc, hint, rawData, rawString, parsedString);
		
	} 
	
	/**
	 * Package-private. Set by openMRZ, and cleared after an MRZ close reply or a screen/system-off
	 * notification.
	 */
	MRZStatusListener mrzReaderStatusListener;
	
    @Override
    public void openMRZ(MRZStatusListener listener) {
		mrzReaderStatusListener = listener;
        Message msg = Message.obtain(null, ServiceConstants.OPEN_MRZ, 0, 0);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
		sendMessageToService(msg);
    }
    
    @Override
    public void closeMRZ() {
	   
        // The close reply is routed to onMrzCloseStusResult, which reports the reason and then
        // drops the status listener.
        Message msg = Message.obtain(null, ServiceConstants.CLOSE_MRZ, 0, 0);
       
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        sendMessageToService(msg);
    }
    
     private void onMrzOpenStatusResult(Message msg) {

	// Ignored when openMRZ was not called first, because the status listener is still null then.
	if (mrzReaderStatusListener != null) {

	    ResultCode rc = getResultCode(msg);
		mrzReaderStatusListener.onMRZOpen(rc);
		
	}
	
    } 
    
     private void onMrzCloseStusResult(Message msg) {
	 
		if (mrzReaderStatusListener != null) {
	    // The listener is cleared after reporting, so any later open or close reply is ignored
	    // until openMRZ registers a new one.
	    CloseReasonCode rc = getReasonCode(msg);	
		mrzReaderStatusListener.onMRZClose(rc);
		mrzReaderStatusListener = null;
	}

    }
	
	private OnMrzDocumentStatusListener mrzDocumentStatusListner = null;

	@Override
	public void registerMrzDocumentStatusListener(OnMrzDocumentStatusListener listener) {
		Log.d(TAG,"registerMrzDocumentStatusListener");
		// Set only through this method; close events never clear it, so it keeps receiving
		// document insert/remove changes.
		mrzDocumentStatusListner = listener;
	}
  
	public void onMrzDocumentStatusChanged (int prevState, int currentState) {
		if(mrzDocumentStatusListner != null) {
			Log.d(TAG,"Invoking the registered card status change listener");
			mrzDocumentStatusListner.onMrzDocumentStatusChange( prevState, currentState);
        } else {
        	Log.d(TAG,"Card status changed no listener registered.");	
        }
	}
	
	private OnEpassportCardStatusListener ePassportCardStatusListener = null;

	@Override
	public void registerEpassportCardStatusListener(OnEpassportCardStatusListener listener) {
	    Log.d(TAG,"registerEpassportCardStatusListener");
	    // Registered separately from ePassportOpenCommand's listener; it receives only card
	    // presence changes.
	    ePassportCardStatusListener = listener;
	}
  
	public void onEpassportCardStatusChanged (int prevState, int currentState) {
		if(ePassportCardStatusListener != null) {
			Log.d(TAG,"Invoking the registered epass status change listener");
			ePassportCardStatusListener.onEpassportCardStatusChange( prevState, currentState);
        } else {
        	Log.d(TAG,"ePassport status changed no listener registered.");	
        }
	}

	
	  
    private void epassportCardChangeResult(Message msg) {
	Log.d(TAG,"epassportCardChangeResult");
        ResultCode rc = getResultCode(msg);
        Bundle bundle = msg.getData();
        if(bundle != null) {
    	   // The ePassport card change reuses the MRZ_PREVIOUS_STATUS and MRZ_CURRENT_STATUS keys,
    	   // so both events carry their states under the same names.
    	   int prevStatus= bundle.getInt("MRZ_PREVIOUS_STATUS");
		   int currentStatus= bundle.getInt("MRZ_CURRENT_STATUS");
		   Log.d(TAG, "epassportCardChangeResult: prevStatus "+prevStatus + " currentStatus "+ currentStatus);
	       onEpassportCardStatusChanged(prevStatus,currentStatus);
        }
		else 
		{
	        Log.d(TAG, "bundle is null");
		}
	}

    private void onEpReaderOpenStatusResult(Message msg) {

	// Uses the listener stored by ePassportOpenCommand; if no open command was issued, the reply
	// is dropped.
	if (epReaderStatusListner != null) {

	    ResultCode rc = getResultCode(msg);
		epReaderStatusListner.onEpassportReaderOpen(rc);
	}
	
    } 
     private void onEpReaderCloseStatusResult(Message msg) {

	if (epReaderStatusListner != null) {

	    // The close reason comes from arg1 through getReasonCode, as with the card and MRZ
	    // readers.
	    CloseReasonCode rc = getReasonCode(msg);	
		epReaderStatusListner.onEpassportReaderClosed(rc);
		
	}

    }
     

    
    private void onCardReaderOpenStatusResult(Message msg) {

	// Only the open outcome is reported here; close events for the card reader come through
	// onCardCloseStusResult or onCloseNotification.
	if (cardReaderStatusListener != null) {

	    ResultCode rc = getResultCode(msg);
	    cardReaderStatusListener.onCardReaderOpen(rc);
	}
	
    } 
    
    @Override
    public void setPreferences(String key, String value, PreferencesListener listener) {
		
	// setPreferences and getPreferences share one listener slot and one reply handler, so when
	// both are pending, the listener from the later call receives both replies.
	preferencesListener = listener;
	
	Message msg = Message.obtain(null, ServiceConstants.SET_PREFERENCES,
				     0, 0);
	Bundle bundle = new Bundle();
	bundle.putString("PREFERENCES_KEY", key);
	bundle.putString("PREFERENCES_VALUE", value);
	msg.setData(bundle);
	sendMessageToService(msg);
	
    }
    
   
    @Override
    public void getPreferences(String key, PreferencesListener listener) {
	
	preferencesListener = listener;	
	
	Message msg = Message.obtain(null, ServiceConstants.GET_PREFERENCES,
				     0, 0);
	Bundle bundle = new Bundle();
	bundle.putString("PREFERENCES_KEY", key);
	msg.setData(bundle);
	sendMessageToService(msg);
	
    }
    

    /**
     * Both preference replies echo the key and value, which lets a shared listener tell the
     * replies apart by key.
     */
    private void onPreferences(Message msg) {
        Log.d(TAG, "onPreferences");
        if(preferencesListener == null) {
            return;
        }
        
        ResultCode rc = getResultCode(msg);
        String key = null;
        String value = null;
        
        Bundle bundle = msg.getData();
        if(bundle != null) {
            key = bundle.getString("PREFERENCES_KEY");
            value = bundle.getString("PREFERENCES_VALUE");
          
        }
        
        preferencesListener.onPreferences(rc, key, value);
    }
    
       
    
   
    
    @Override
    public void ePassportOpenCommand(EpassportReaderStatusListner epReaderStatusListner) {
		
	// The parameter has the same name as the field, so "this." is what stores it.
	this.epReaderStatusListner = epReaderStatusListner;
	
	Message msg =
		Message.obtain(null, ServiceConstants.EPASS_CARD_OPEN, 0, 0);
	sendMessageToService(msg);
    }
   
    @Override
    public void ePassportCloseCommand() {
	
	Message msg =
		Message.obtain(null, ServiceConstants.EPASS_CARD_CLOSE, 0, 0);
	sendMessageToService(msg);
    }
    
  
    @Override
    public void ePassportCommand(ApduCommand apdu_command,
							boolean protocol_t0_t1,
							OnEpassportCommandListener listener) {
        epCommandListener = listener;
        Message msg = Message.obtain(null,
                ServiceConstants.EPASS_CARD_COMMAND, 0, 0);
        Bundle bundle = new Bundle();
        // Built the same way as a card reader APDU, but sent under EPASS_CARD_COMMAND, so its
        // reply reaches epCommandListener instead of the card listener.
        bundle.putParcelable("APDU", apdu_command);
        bundle.putBoolean("PROTOCOL_T0_T1", protocol_t0_t1);

        msg.setData(bundle);
        sendMessageToService(msg);
    }
	
	 private void ePassportCommandResult(Message msg) {
        byte sw1 = 0;
        byte sw2 = 0;
        Log.d(TAG, "ePassportCommandResult");
        if (epCommandListener == null) return;
        if (msg == null) {
            return;
        }
        Biometrics.ResultCode rc = getResultCode(msg);
        byte[] data = null;
        Bundle bundle = msg.getData();
        if (bundle != null) {
            data = bundle.getByteArray("data");
	    sw1= bundle.getByte("sw1");
	    sw2 = bundle.getByte("sw2");
        }
        
        // Logging matches cardCommandResult: status bytes as hex pairs, and the data length only
        // for OK results.
        if (rc == Biometrics.ResultCode.OK) {
            String ds;
            if ( ( data == null ) || ( data.length == 0 )) {
                ds = "{no data}";
            } else
            	ds = "data.length=" + data.length;
             
            Log.d(TAG, "ePassportCommandResult: " + rc.name() + " SW1,SW2: " +
                    String.format("%02x",(0xFF & sw1)) +
                    String.format("%02x",(0xFF & sw2)) + " D: " + ds);
        } else {
            Log.d(TAG, "ePassportCommandResult: " + rc.name());
        }
        
        epCommandListener.onEpassportCommandComplete(rc, sw1,sw2, data);
	 }
	 
  
     private void onFingerprintCloseStusResult(Message msg) {
        Log.d(TAG, "onFingerprintCloseStusResult");
        
		// The reason is read once and given to both listener slots. Each one is cleared after it
		// is called, so grab results arriving after a close are dropped.
		CloseReasonCode rc = getReasonCode(msg);
		
        if (fingerprint_grabbed_full_listener != null) {
            fingerprint_grabbed_full_listener.onCloseFingerprintReader(rc);
            fingerprint_grabbed_full_listener = null;
			Log.d(TAG, "onFingerprintCloseStusResult. Setting fingerprint_grabbed_full_listener to null");
        }
		
		if (fingerprint_grabbed_listener != null) {
            fingerprint_grabbed_listener.onCloseFingerprintReader(rc);
            fingerprint_grabbed_listener = null;
			Log.d(TAG, "onFingerprintCloseStusResult. Setting fingerprint_grabbed_listener to null");
        }
    }
	  
    private void onCardCloseStusResult(Message msg) {

	   // After reporting the close reason, the listener is cleared, so onCardReaderOpen will not
	   // reach it again until cardOpenCommand is called.
	   if (cardReaderStatusListener != null) {

	    CloseReasonCode rc = getReasonCode(msg);	
        cardReaderStatusListener.onCardReaderClosed(rc);
		cardReaderStatusListener = null;
	   }

    }
    /**
     * Shared by SCREEN_OFF and SYSTEM_OFF. It closes and clears the MRZ, card and both fingerprint
     * listeners with the same reason, and leaves the ePassport and status-change listeners
     * unchanged.
     */
    private void onCloseNotification(CloseReasonCode reasonCode) {
		
		if (mrzReaderStatusListener != null) {
            mrzReaderStatusListener.onMRZClose(reasonCode);
            mrzReaderStatusListener = null;
        }
		
		if (cardReaderStatusListener != null) {
            cardReaderStatusListener.onCardReaderClosed(reasonCode);
            cardReaderStatusListener = null;
        }

        if (fingerprint_grabbed_listener != null) {
            fingerprint_grabbed_listener.onCloseFingerprintReader(reasonCode);
            fingerprint_grabbed_listener = null;
        }

        if (fingerprint_grabbed_full_listener != null) {
            fingerprint_grabbed_full_listener.onCloseFingerprintReader(reasonCode);
            fingerprint_grabbed_full_listener = null;
        }
    
	
    }
    
  // ICAO Document Reading 
    
	    @Override
		public void readICAODocument(String documentNumber, String dateOfBirth, String expiration, ICAODocumentListener listener) {
			Log.d(TAG, "readICAODocument");
			// The document number, date of birth and expiry date are sent as strings; the reader
			// reports its progress through repeated ICAO_READER_READ replies to this listener.
			icaoDocumentReaderListener = listener;
			Message msg = Message.obtain(null, ServiceConstants.ICAO_READER_READ, 0, 0);
			Bundle bundle = new Bundle();
			bundle.putString("DOCUMENT_NUMBER", documentNumber);
			bundle.putString("EXPIRATION", expiration);
			bundle.putString("DATE_OF_BIRTH", dateOfBirth);
			msg.setData(bundle);
			sendMessageToService(msg);
		}
		
		private void onICAOReaderRead(Message msg) {
			Log.d(TAG, "onICAOReaderRead");
			if (icaoDocumentReaderListener == null) return;
			
			Bundle bundle = msg.getData();
			//Critical step which makes it possible to unpack Parcelable objects
			bundle.setClassLoader(context.getClassLoader());
			
			// DATA_TYPE names the class of the payload under ICAO_DATA. Reading it as a Parcelable
			// relies on the class loader set above; without it, unmarshalling the SDK types fails.
			String dataType = bundle.getString("DATA_TYPE");
			Bitmap faceImage = null;
			PersonalData personalData = null;
			MRZData mrzData = null;
			DocumentData documentData = null;
			String stringData = null;
				
			if(dataType != null) {
				Log.d(TAG, "onICAOReaderRead, dataType=" + dataType);
				// The name is compared case-insensitively with simple class names, so "bitmap" or
				// "PersonalData" selects the matching unpack. The payload is unpacked only when a
				// type matches, and one reply fills at most one of the variables.
				if(dataType.equalsIgnoreCase(Bitmap.class.getSimpleName())) {
					faceImage = bundle.getParcelable("ICAO_DATA");
				}
				if(dataType.equalsIgnoreCase(PersonalData.class.getSimpleName())) {
					personalData = bundle.getParcelable("ICAO_DATA");
				}
				if(dataType.equalsIgnoreCase(MRZData.class.getSimpleName())) {
					mrzData = bundle.getParcelable("ICAO_DATA");
				}
				if(dataType.equalsIgnoreCase(DocumentData.class.getSimpleName())) {
					documentData = bundle.getParcelable("ICAO_DATA");
				}	
				if(dataType.equalsIgnoreCase(String.class.getSimpleName())) {
					stringData = bundle.getString("ICAO_DATA");
				}
			}
																												
			// The hint is read for every reply, but only FAIL and the detailed intermediate stages
			// pass it on.
			String hint = bundle.getString("ICAO_STATUS_STRING");
			
			if(bundle != null) {
				// arg1 is the reading stage and chooses which payload goes out. DGI_1 passes
				// mrzData, DGI_2 and DGI_7 pass the face bitmap, DGI_11 personalData and DGI_12
				// documentData; CAN_READ, BAC_DONE, DGI_3 and EAC pass stringData. If DATA_TYPE
				// does not match the stage, the payload passed is null.
				switch (msg.arg1) {
					
				// The final OK and plain INTERMEDIATE results carry neither hint nor data; only
				// FAIL adds the hint.
				case ServiceConstants.RESULT_OK:
					icaoDocumentReaderListener.onICAODocumentRead(ResultCode.OK, ICAOReadIntermediateCode.NONE, null, null);
                    break;				
								
				case ServiceConstants.RESULT_FAIL:
					icaoDocumentReaderListener.onICAODocumentRead(ResultCode.FAIL, ICAOReadIntermediateCode.NONE, hint, null);
                    break;
				
				case ServiceConstants.RESULT_INTERMEDIATE:
					icaoDocumentReaderListener.onICAODocumentRead(ResultCode.INTERMEDIATE, ICAOReadIntermediateCode.NONE, null, null);
                    break;
				case ServiceConstants.RESULT_INTERMEDIATE_CAN_READ:
					icaoDocumentReaderListener.onICAODocumentRead(ResultCode.INTERMEDIATE, ICAOReadIntermediateCode.CAN_READ, hint, stringData);			
					break;	
				case ServiceConstants.RESULT_INTERMEDIATE_BAC_DONE:
					icaoDocumentReaderListener.onICAODocumentRead(ResultCode.INTERMEDIATE, ICAOReadIntermediateCode.BAC_DONE, hint, stringData);			
					break;	
				case ServiceConstants.RESULT_INTERMEDIATE_DGI_1:
					icaoDocumentReaderListener.onICAODocumentRead(ResultCode.INTERMEDIATE, ICAOReadIntermediateCode.DGI_1, hint, mrzData);			
					break;	
				case ServiceConstants.RESULT_INTERMEDIATE_DGI_2:
					icaoDocumentReaderListener.onICAODocumentRead(ResultCode.INTERMEDIATE, ICAOReadIntermediateCode.DGI_2, hint, faceImage);			
					break;	
				case ServiceConstants.RESULT_INTERMEDIATE_DGI_11:
					icaoDocumentReaderListener.onICAODocumentRead(ResultCode.INTERMEDIATE, ICAOReadIntermediateCode.DGI_11, hint, personalData);			
					break;	
				case ServiceConstants.RESULT_INTERMEDIATE_DGI_12:
					icaoDocumentReaderListener.onICAODocumentRead(ResultCode.INTERMEDIATE, ICAOReadIntermediateCode.DGI_12, hint, documentData);			
					break;
				case ServiceConstants.RESULT_INTERMEDIATE_DGI_3:
					icaoDocumentReaderListener.onICAODocumentRead(ResultCode.INTERMEDIATE, ICAOReadIntermediateCode.DGI_3,  hint,stringData);			
					break;	
				case ServiceConstants.RESULT_INTERMEDIATE_DGI_7:
					icaoDocumentReaderListener.onICAODocumentRead(ResultCode.INTERMEDIATE, ICAOReadIntermediateCode.DGI_7, hint, faceImage);			
					break;
				case ServiceConstants.RESULT_INTERMEDIATE_EAC:
					icaoDocumentReaderListener.onICAODocumentRead(ResultCode.INTERMEDIATE, ICAOReadIntermediateCode.EAC, hint, stringData);			
					break;	
				
				    // Unknown stage codes produce no callback at all.
				    default:
					break;
				}
			 
			} else {
				Log.d(TAG, "bundle is null");
			}
	    }

}
