/*
 * Exposes device file storage as a standard storage module, turning each operation into one
 * command sent over the connection given at construction rather than through the inherited
 * invoker. Rename, delete, existence and space queries block on connection.execute and read their
 * answer from the typed response, while openDirect hands the same connection and path to a
 * DeviceFileDirectorImpl.
 */
package com.newland.me.fileio;

import com.newland.me.command.fileio.CmdDeleteFile;
import com.newland.me.command.fileio.CmdFileExists;
import com.newland.me.command.fileio.CmdFileSpace;
import com.newland.me.command.fileio.CmdRenameFile;
import com.newland.me.command.fileio.DeviceFileDirectorImpl;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.fileio.DeviceFileDirector;
import com.newland.mtype.module.common.fileio.DeviceFileIO;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceInvoker;
import com.newland.mtypex.conn.DeviceConnection;

import java.nio.channels.FileChannel;

public class FileIOModule extends AbstractDeviceModule implements
        DeviceFileIO {

    /**
     * Set once in the constructor and shared by every command this module sends and by each
     * director that openDirect creates.
     */
    private DeviceConnection connection;

    public FileIOModule(DeviceInvoker deviceInvoker, DeviceConnection connection) {
        super(deviceInvoker);
        this.connection = connection;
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
        return new DeviceFileDirectorImpl(connection, path);
    }

    @Override
    public FileChannel open(String path) {
        return null;
    }

    @Override
    public void close(String path) {
    }

    @Override
    public void rename(String src, String des) {
        connection.execute(new CmdRenameFile(src, des));
    }

    @Override
    public void delete(String path) {
        connection.execute(new CmdDeleteFile(path));
    }

    @Override
    public boolean exists(String path) {
        CmdFileExists.Response stat = connection.execute(new CmdFileExists(path));
        return stat.exists();
    }

    @Override
    public int totalSpace() {
        // Each space query sends its own CmdFileSpace, so calling totalSpace and then usedSpace
        // costs two round trips and the two answers may describe different moments.
        CmdFileSpace.Response res =
                connection.execute(new CmdFileSpace());
        return res.getTotalSpace();
    }

    @Override
    public int usedSpace() {
        CmdFileSpace.Response res =
                connection.execute(new CmdFileSpace());
        return res.getUsedSpace();
    }
}
