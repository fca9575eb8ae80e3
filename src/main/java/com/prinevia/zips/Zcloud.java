/*
 * Bridges Java code to the native zcloud library. The static block loads the library and calls
 * setApp(0) the first time the class is initialized, and no_op_load lets other classes trigger
 * that step; every native method depends on it. Inbound traffic arrives as serialized protobuf
 * bytes in runnerEvent and cloudCommand, which decode it and dispatch to the shared interpreters.
 * Outbound, the notify and send methods build ZCloudCommand or ZCloudEvent messages, serialize
 * them and pass the bytes to the native notifyCommand or notifyEvent.
 */
package com.prinevia.zips;

import com.prinevia.zcloud.proto.ZCloudProto;
import com.prinevia.zdetection.internal.CommandInterpreter;
import com.prinevia.zdetection.internal.EventInterpreter;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZCommandHelper;
import com.prinevia.zips.zcloud.ZEventHelper;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class Zcloud {

    /**
     * Single shared instances used by runnerEvent and cloudCommand for every dispatch; being
     * public and non-final, reassigning one changes where all later messages go.
     */
    public static com.prinevia.zdetection.internal.CommandInterpreter commandInterpreter = new CommandInterpreter();
    public static com.prinevia.zdetection.internal.EventInterpreter eventInterpreter = new EventInterpreter();

    // Static method to load this class
    // so that static code is executed
    public static void no_op_load(){
        // Any static method call forces class initialization, so calling this runs the static
        // block once; later calls only log.
        ZLog.d("Loading libzcloud","class", Zcloud.class.getName());
    }

    static {
        ZLog.i("Zcloud", "loading zcloud");
        // Loading must come before setApp or any native call. If it throws, class initialization
        // fails and every later use of Zcloud fails with NoClassDefFoundError.
        System.loadLibrary("zcloud");

        setApp(0);
    }

    public static native void init();
    public static native void init2(String local_path, String comms_channel);
    public static native void terminate();
    public static native void setApp(int value);
    public static native void setVerboseLevel(int value);
    public static native void setLocalPath(String localPath);
    public static native void setCommunicationChannel(String commChannel);
    public static native void setSecureCommunicationChannel(String channel, String key);
    public static native void setTrackingIds(String zDeviceGUID, String zSessionGUID);
    public static native void setUniqueDeviceId(String uniqueDeviceId);
    public static native void setTenantId(String tenantId);

    /**
     * login is overloaded by arity: one argument returns an int, two arguments return a String.
     */
    public static native int login(String appLicense);
    public static native String loginForGood(String gracePeriod);
    public static native String login(String email, String password);
    public static native String loginWithIam(String email, String password, String mdmProfileUUID, String activationUUID);
    public static native String loginWithSoftbank(String email, String password, String mdmProfileUUID, String activationUUID);
    public static native String loginWithInTune(String adClientId, String adResourceURI);
    public static native String loginWithActivationId(String activationId);
    public static native void logout();
    public static native int resetPassword( String userIdentifier );

    public static native long testInitilizeDetection();

    /** Scanning tests **/
    public static native long testShutdown();
    public static native long testScanFile(String sourceDirectory);
    public static native long testLoadingClassifier(int timeToRun);
    public static native long testSHAHash(String sourceString);
    public static native long testSHAFile(String path);
    public static native long testAPKParser(String filePath);
    public static native long testAPKParserTR(String filePath);

    /** Encryption tests **/
    public static native long testEncryption(int timeToRun);

    /** NetSec tests **/
    public static native long testSSLMITM();
    public static native long testCertPinNotEnforced(int delay);
    public static native long testCertPinEncorcedShoudFail(int delay);
    public static native long testCertPinEnforcedShouldSucceed(int delay);
    public static native long testCertPinEnforcedShouldFailException(int delay);
    public static native long testCertPinEnforcedShouldSucceed2(int i);

    public static native long testSSLDowngrade();
    public static native long testCaptivePortal();
    public static native long testRunActiveNetwork();

    public static native long getFileHash(String fullPath);

    public static native void setVersion(String major, String minor, String rev, String build);
    public static native long getSHA256Hash(String filePath);
    public static native long decryptionAndEncryption(int iterations);
    public static native void setSyncRate(int secs);

    public static native void sendSync();
    public static native void setConnectionState(int state);

    public static void runnerEvent(byte[] eventData) {
        // eventData.length is read outside the try, so a null array throws to the caller instead
        // of being logged.
        ZLog.i("[*] Received an event", "bytes", eventData.length);

        ZEventHelper eventHelper;
        try {
            // Decode errors and exceptions thrown by the interpreter's handler land in the same
            // catch, so both are logged as an invalid protobuf and swallowed.
            eventHelper = ZEventHelper.getEventHelper(eventData);
            ZLog.i("[*] " + eventHelper.getZipsInternalEventName() );
            eventInterpreter.handleEvent(ZDetectionInternal.getAppContext(), eventHelper.getZipsInternalEventName(), eventHelper.getZipsInternalEvent());
        } catch (Exception e) {
            ZLog.errorException("[*] Data received is not a valid protobuf command", e);
        }

    }

    public static void cloudCommand(byte[] commandData) {
        // As in runnerEvent, a null array throws here before the try.
        ZLog.i("[*] Received a command from the cloud", "bytes", commandData.length);
        try {
            CommandHelper commandHelper = CommandHelper.getCommandHelper(commandData);
            ZCloudProto.CommandType commandType = commandHelper.getCommandType();
            // Only GENERIC_COMMAND and ZIPS_COMMAND are dispatched; any other command type leaves
            // the switch with no action and no log. A null type throws NullPointerException, which
            // the catch below logs.
            switch (commandType) {
                case GENERIC_COMMAND:
                    ZLog.i("Received Generic Command", "type", commandHelper.getGenericType());
                    commandInterpreter.handleGenericCommand(ZDetectionInternal.getAppContext(), commandHelper.getGenericType(), commandHelper.getGeneralCmd());
                    break;
                case ZIPS_COMMAND:
                    ZLog.i("Received Zips Command", "type", commandHelper.getZipsCommand());
                    // Zips commands also pass the command id from the header, which generic
                    // commands do not receive.
                    commandInterpreter.handleZipsCommand(ZDetectionInternal.getAppContext(), commandHelper.getZipsCommand(), commandHelper.getZipsCmd(), commandHelper.getCommandId());
                    break;
            }
        } catch (Exception e) {
            ZLog.errorException("[*] Data received is not a valid protobuf command", e);
        }
    }

    public static native void notifyScreenOn();

    public static native void notifyScreenOff();

    /** Low Level JNI functions  **/
    public static native void notifyCommand(byte[] cmd);

    public static native void notifyEvent(byte[] event);

    /** JavaObject ( notification ) functions  **/
    public static void notifyCommandObj(ZCloudProto.ZCloudCommand cmd) {
        // Same path as sendCommand: serialize with ZCommandHelper, then hand the bytes to the
        // native side.
        notifyCommand(ZCommandHelper.toByteArray(cmd));
    }

    public static void notifyEventObj(ZCloudProto.ZCloudEvent event) {
        notifyEvent(ZEventHelper.toByteArray(event));
    }

    public static void notifyZipsCommand(ZipsInternal.zips_command_names cmdType, ZipsInternal.zIPSCommand cmdObject) {
        // The header carries the ZIPS_INTERNAL_COMMAND type and the command name with an empty
        // command id; the payload goes in the zipsInternalCommand field.
        ZCloudProto.CommandHeader cmdHeader = ZCloudProto.CommandHeader.newBuilder()
                .setCommandType(ZCloudProto.CommandType.ZIPS_INTERNAL_COMMAND)
                .setCommandId("")
                .setZipsInternalCommandName(cmdType)
                .build();

        ZCloudProto.ZCloudCommand zcloudCommand = ZCloudProto.ZCloudCommand.newBuilder()
                .setHeader(cmdHeader)
                .setZipsInternalCommand(cmdObject)
                .build();

        Zcloud.notifyCommandObj(zcloudCommand);
    }

    /**
     * Overloaded with the ZipsZcloud version below, and Java picks by the argument types. This one
     * tags the header ZIPS_INTERNAL_EVENT and fills zipsInternalEvent; the other tags ZIPS_EVENT
     * and fills zipsEvent.
     */
    public static void notifyZipsEvent(ZipsInternal.zips_event_names eventName, ZipsInternal.zIPSEvent zipsEventObj) {
        ZCloudProto.EventHeader eventHeader = ZCloudProto.EventHeader.newBuilder()
                .setEventType(ZCloudProto.EventType.ZIPS_INTERNAL_EVENT)
                .setZipsInternalEventName(eventName)
                .build();

        ZCloudProto.ZCloudEvent zcloudEvent = ZCloudProto.ZCloudEvent.newBuilder()
                .setHeader(eventHeader)
                .setZipsInternalEvent(zipsEventObj)
                .build();

        Zcloud.notifyEventObj(zcloudEvent);
    }

    public static void notifyZcloudSubscriptionEnded() {
        // The subscription-ended message carries no fields; its presence in zIPSEvent is the
        // signal. The ZipsZcloud types make Java pick the ZIPS_EVENT overload of notifyZipsEvent.
        ZipsZcloud.zEventSubscriptionEnded subscription_expired =
                ZipsZcloud.zEventSubscriptionEnded.newBuilder().build();

        ZipsZcloud.zIPSEvent zips_event =
                ZipsZcloud.zIPSEvent.newBuilder().setSubscriptionEnded(subscription_expired).build();

        notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_SUBSCRIPTION_ENDED, zips_event);
    }

    public static void notifyZipsEvent(ZipsZcloud.zips_event_names eventName, ZipsZcloud.zIPSEvent zipsEventObj) {
        ZCloudProto.EventHeader eventHeader = ZCloudProto.EventHeader.newBuilder()
                .setEventType(ZCloudProto.EventType.ZIPS_EVENT)
                .setZipsEventName(eventName)
                .build();

        ZCloudProto.ZCloudEvent zcloudEvent = ZCloudProto.ZCloudEvent.newBuilder()
                .setHeader(eventHeader)
                .setZipsEvent(zipsEventObj)
                .build();

        Zcloud.notifyEventObj(zcloudEvent);
    }

    /**
     * Does the same as notifyCommandObj; both are entry points for outgoing commands.
     */
    public static void sendCommand(ZCloudProto.ZCloudCommand zCloudCommand) {
        // to notify commands to the cloud
        Zcloud.notifyCommand(ZCommandHelper.toByteArray(zCloudCommand));
    }

    public static void sendEvent(ZCloudProto.ZCloudEvent zCloudEvent) {
        // to notify events to the cloud
        Zcloud.notifyEvent(ZEventHelper.toByteArray(zCloudEvent));
    }
}
