/*
 * Wraps a command received as serialized protobuf bytes: the static factory parses them once into
 * a ZCloudCommand, and the getters read header fields (id, type, generic type, zIPS command name)
 * or one of the payload messages from that parsed object.
 */
package com.prinevia.zips;

import com.prinevia.zcloud.proto.ZCloudProto.CommandType;
import com.prinevia.zcloud.proto.ZCloudProto.GeneralCommand;
import com.prinevia.zcloud.proto.ZCloudProto.GenericType;
import com.prinevia.zcloud.proto.ZCloudProto.ZCloudCommand;
import com.google.protobuf.InvalidProtocolBufferException;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class CommandHelper {
	private ZCloudCommand zCloudCommand;
	private CommandHelper(ZCloudCommand cloudCommand) {
			zCloudCommand = cloudCommand;
		}
	/**
	 * Only way to build an instance; malformed bytes throw InvalidProtocolBufferException instead
	 * of producing a helper.
	 */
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
