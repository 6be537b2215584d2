/*
 * Gives the FTP server a new ListenerFileSystemView for every call, so each view starts at the
 * root and keeps its own working directory and path index.
 */
package de.callalor.securelistener.ftp.filesystem;

import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;

/**
 * Creates the listener's ftp file system views
 * 
 */
public class ListenerFileSystemFactory implements FileSystemFactory
{
    /*
     * (non-Javadoc)
     * 
     * @see
     * org.apache.ftpserver.ftplet.FileSystemFactory#createFileSystemView(org.
     * apache.ftpserver.ftplet.User)
     */
    public FileSystemView createFileSystemView(final User user) throws FtpException
    {
        // A null user is rejected by the view constructor with IllegalArgumentException.
        return new ListenerFileSystemView(user);
    }
}
