package com.prinevia.zips;

import com.prinevia.messages.cloud.ZCloudProto.CommandType;
import com.prinevia.messages.cloud.ZCloudProto.GeneralCommand;
import com.prinevia.messages.cloud.ZCloudProto.GenericType;
import com.prinevia.messages.cloud.ZCloudProto.ZCloudCommand;
import com.prinevia.protobuf.InvalidProtocolBufferException;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class CommandHelper {
	private ZCloudCommand zCloudCommand;
	private CommandHelper(ZCloudCommand cloudCommand) {
			zCloudCommand = cloudCommand;
		}
	public static CommandHelper getCommandHelper(byte[] data) throws InvalidProtocolBufferException{
		ZCloudCommand zCloudCommand =  ZCloudCommand.parseFrom(data);
		return new CommandHelper(zCloudCommand); 
	}
	
	public String getCommandId() {
		return zCloudCommand.getHeader().getCommandId();
	}
		
	public CommandType getCommandType() {
		return zCloudCommand.getHeader().getCommandType();
	}

	public GeneralCommand getGeneralCmd() {
		return zCloudCommand.getGeneralCmd();
	}
	
	public GenericType getGenericType() {
		return zCloudCommand.getHeader().getGenericType();
	}
	
	public ZipsZcloud.zIPSCommand getZipsCmd () {
		return zCloudCommand.getZipsCmd();
	}	
	
	public ZipsZcloud.zips_command_names getZipsCommand() {
		return zCloudCommand.getHeader().getZipsCommand();
	}
}
