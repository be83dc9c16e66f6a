/*
 * Exposes the device's file storage as the standard storage module by turning each file operation
 * into a command and running it over the connection handed in at construction. Rename, delete,
 * existence and space queries each send one command and read their answer from that command's
 * reply. Directory access passes the same connection on to a director bound to one path.
 */
package com.newland.me.module.fileio;

import com.newland.me.command.fileio.DeleteFileCommand;
import com.newland.me.command.fileio.FileExistsCommand;
import com.newland.me.command.fileio.RenameFileCommand;
import com.newland.me.command.fileio.QuerySpaceCommand;
import com.newland.me.command.fileio.FileDirectorImpl;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.fileio.DeviceFileDirector;
import com.newland.mtype.module.common.fileio.DeviceFileIO;
import com.newland.mtypex.AbstractDevice;
import com.newland.mtypex.conn.DeviceConnection;
import com.newland.mtypex.AbstractDeviceModule;

import java.nio.channels.FileChannel;

public class FileIOModule extends AbstractDeviceModule implements DeviceFileIO {
    /**
     * Every file command here runs on this connection, not through the execute inherited from the
     * module base.
     */
    private DeviceConnection channel;

    public FileIOModule(AbstractDevice deviceService, DeviceConnection channel) {
        super(deviceService);
        this.channel = channel;
    }

    @Override
    public boolean isStandardModule() {
        return true;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.COMMON_STORAGE;
    }

    @Override
    public String getExModuleType() {
        return null;
    }

    @Override
    public DeviceFileDirector openDirect(String path) {
        // Each call builds a new director for the given path, sharing only the connection.
        return new FileDirectorImpl(channel, path);
    }

    @Override
    public FileChannel open(String path) {
        return null;
    }

    @Override
    public void close(String path) {
        
    }

    @Override
    public void rename(String path, String dest) {
        channel.execute(new RenameFileCommand(path, dest));
        
    }

    @Override
    public void delete(String path) {
        channel.execute(new DeleteFileCommand(path));
    }

    @Override
    public boolean exists(String path) {
        return channel.execute(new FileExistsCommand(path)).isExists();
    }

    @Override
    public int totalSpace() {
        // Total and used space are fetched by separate commands, so reading both takes two round
        // trips and the figures may come from different moments.
        return channel.execute(new QuerySpaceCommand()).getTotalSpace();
    }

    @Override
    public int usedSpace() {
        return channel.execute(new QuerySpaceCommand()).getUsedSpace();
    }

}
