package com.ws.cedf.command;

/**
 * Handles the commands whose command word matches getCommand.
 */
public interface ICommandHandler {
    /**
     * 获取命令字
     *
     * @return 命令字
     */
    String getCommand();

    /**
     * 执行命令
     *
     * @param command 命令
     * @return 执行结果
     */
    boolean handle(CedfCommand command);
}
