package com.prinevia.zdetection.internal;

import android.content.Context;

import com.prinevia.zcloud.proto.ZCloudProto;
import com.prinevia.zdetection.TRMHelper;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Carries out the commands the cloud sends through the engine.
 */
public class CommandInterpreter {

    /**
     * A ping is recorded; a sync-rate command sets the engine's sync rate.
     */
    public void handleGenericCommand(Context context, ZCloudProto.GenericType type, ZCloudProto.GeneralCommand command) {
        switch (type) {
            case GENERIC_PING:
                ZipsStatistics.setStat("STAT_LAST_PING", System.currentTimeMillis());
                break;
            case GENERIC_SYNC_RATE:
                Zcloud.setSyncRate(command.getSyncRate());
                break;
        }
    }

    /**
     * A TRM update replaces the threat texts and severities, records its date and polls the
     * commands URL it carries.
     */
    public void handleZipsCommand(Context context, ZipsZcloud.zips_command_names name, ZipsZcloud.zIPSCommand command, String commandId) {
        ZLog.i("CommandInterpreter: command", "name", name, "id", commandId);
        switch (name) {
            case COMMAND_UPDATE_TRM:
                TRMHelper.INSTANCE.updateTRM(command.getTrmUpdate());
                ZipsStatistics.setStat("STAT_TRM_DOWNLOAD_DATE", System.currentTimeMillis());
                ZcloudRunnerService.queueCommandPoll(0L);
                break;
        }
    }
}
