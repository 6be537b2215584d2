/*
 * Holds one in-memory entry of the virtual FTP tree built by ListenerFileSystemView. The entry has
 * no content, only flags, a size, a timestamp, a listener name and a set of children sorted by
 * name. Each entry fixes its absolute path when it is built, from its parent's path. Write
 * permission decides whether an entry can be removed, except for the root, which never can. mkdir
 * only succeeds under a folder whose listener is PlainListener, and it registers the new folder
 * through the shared view.
 */
package de.callalor.securelistener.ftp.filesystem;

import de.callalor.securelistener.ftp.FtpUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;

/**
 * simple implementation of ftp file object
 * 
 */
public class ListenerFtpFile implements FtpFile, Comparable<ListenerFtpFile>
{
    private boolean _isHidden;
    private boolean _isDirectory;
    private boolean _isFile;
    /**
     * Defaults to true, so entries made on demand report that they exist until setExists(false) is
     * called.
     */
    private boolean _fileExists = true;
    /**
     * Defaults to false; the view sets it from configuration or from the parent.
     */
    private boolean _writePermission;
    private long _fileSize;
    private long _fileLastModified;
    /**
     * Defaults to false, and createInputStream throws IOException while it is false.
     */
    private boolean _fileCanRead;
    private final String _fileName;
    /**
     * Fixed at construction: "/" for the root, otherwise the parent path joined to the name.
     */
    private final String _fullName;
    /**
     * Ordered and de-duplicated by compareTo, that is by short name. Adding a second child with an
     * existing name leaves the first one in place.
     */
    private final Set<ListenerFtpFile> _children = new TreeSet<ListenerFtpFile>();
    /**
     * Null only for the root.
     */
    private final ListenerFtpFile _parent;
    /**
     * The constructor casts the supplied User, so a user of another type fails with
     * ClassCastException.
     */
    private final FtpUser _user;
    private final ListenerFileSystemView _fileSystemView;
    /**
     * Null until set. PlainListener here lets mkdir create children below this entry.
     */
    private String _listener;

    /**
     * Constructor
     */
    protected ListenerFtpFile(final ListenerFtpFile parent, final String fileName, 
            final User user, final boolean isDirectory, ListenerFileSystemView view)
    {
        if (fileName == null)
        {
            throw new IllegalArgumentException("fileName can not be null");
        }
        // The name is trimmed before the empty check, so a name of only whitespace is rejected
        // too.
        this._fileName = fileName.trim();  
        if (this._fileName.length() == 0)
        {
            throw new IllegalArgumentException("fileName can not be empty");
        }
        this._fileSystemView = view;

        // maintain parent
        this._parent = parent;

        if (this._parent != null)
        {
            final String parentFullName = this._parent.getAbsolutePath();
            // Avoids a doubled slash below the root: parent "/" and name "a" give "/a", while
            // parent "/a" and name "b" give "/a/b".
            if (parentFullName.endsWith("/"))
            {
                this._fullName = parentFullName + fileName;
            }
            else
            {
                this._fullName = parentFullName + "/" + fileName;
            }
        }
        else
        {
                    // Any entry without a parent gets the path "/", whatever its name.
                    this._fullName = "/";
        }

        // check directory
        this._isDirectory = isDirectory;

        // maintain the user
        this._user = (FtpUser) user;
    }

    /**
     * The absolute path
     */
    public String getAbsolutePath()
    {
        return this._fullName;
    }

    /**
     * The short file name
     */
    public String getName()
    {
        return this._fileName;
    }

    /**
     * isHidden.
     */
    public boolean isHidden()
    {
        return this._isHidden;
    }

    /**
     * Checks to see if the file represents a valid directory
     */
    public boolean isDirectory()
    {
        return this._isDirectory;
    }

    /**
     * Checks whether the file represents a plain file
     */
    public boolean isFile()
    {
        return this._isFile;
    }

    /**
     * Checks whether the file exists.
     */
    public boolean doesExist()
    {
        return this._fileExists;
    }

    /**
     * isReadable.
     */
    public boolean isReadable()
    {
        return _fileCanRead;
    }

    /**
     * isWritable.
     */
    public boolean isWritable()
    {
        return this._writePermission;
    }

    /**
     * Checks whether the file is removable
     */
    public boolean isRemovable()
    {
        // root cannot be deleted
        if ("/".equals(this._fileName))
        {
            // The root is recognized by its name "/", which the view gives it at construction.
            return false;
        }
        return isWritable();
    }

    /**
     * getOwnerName.
     */
    public String getOwnerName()
    {
        return "user";
    }

    /**
     * getGroupName.
     */
    public String getGroupName()
    {
        return "group";
    }

    /**
     * link count: 3 for directories, 1 otherwise.
     */
    public int getLinkCount()
    {
        // Directories report 3 links and other entries 1.
        return this._isDirectory ? 3 : 1;
    }

    /**
     * getLastModified.
     */
    public long getLastModified()
    {
        return this._fileLastModified;
    }

    /**
     * setLastModified
     */
    public boolean setLastModified(long time)
    {
        this._fileLastModified = time;
        // Always reports success, because only the stored value changes.
        return true;
    }

    /**
     * getSize.
     */
    public long getSize()
    {
        return this._fileSize;
    }

    /**
     * mkdir.
     */
    public boolean mkdir()
    {
        // create dir if parent allowed
        if (ListenerFileSystemView.PLAIN_LISTENER.equals(getParent().getListener()))
        {
            // Marks this entry as a folder and adds it to both the parent's children and the
            // view's index. It also takes on PlainListener, so further folders can be created
            // beneath it.
            this._isDirectory = true;
            _fileSystemView.addChildObject(this);
            setListener(ListenerFileSystemView.PLAIN_LISTENER);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * delete.
     */
    public boolean delete()
    {
        boolean retVal = false;

        if (isRemovable())
        {
            // The result simply equals isRemovable; nothing is taken out of the parent's children
            // or the view's index.
            retVal = true;
        }
        return retVal;
    }

    /**
     * move.
     */
    public boolean move(final FtpFile destination)
    {
        // Moving is never allowed.
        return false;
    }

    /**
     * listFiles.
     */
    public List<FtpFile> listFiles()
    {

        // is this a file?
        if (!isDirectory())
        {
            // Null signals "not a directory" to the caller.
            return null;
        }

        // A new list in name order, so changes to it do not affect _children.
        return new ArrayList<FtpFile>(_children);
    }

    /**
     * createOutputStream.
     */
    public OutputStream createOutputStream(final long offset) throws IOException
    {
        return null;
    }

    /**
     * createInputStream.
     */
    public InputStream createInputStream(final long offset) throws IOException
    {
        // not permitted, throw exception
        if (!isReadable())
        {
            throw new IOException("No read permission : " + _fileName);
        }

        return null;
    }

    /**
     * adds a child object to map
     */
    public void addChildObject(ListenerFtpFile child)
    {
        // Has no effect when a child with the same name is already present.
        this._children.add(child);
    }

    /**
     * Get child, given name.
     */
    public ListenerFtpFile getChild(String childName)
    {
        ListenerFtpFile child = null;
        Iterator<ListenerFtpFile> iter = this._children.iterator();
        while (iter.hasNext())
        {
            child = iter.next();
            String fileName = child.getName();
            // Exact, case-sensitive match on the trimmed name; the result stays null when nothing
            // matches.
            if (fileName.equals(childName)) {
                break;
            } else {
                child = null;
            }
        }
        return child;
    }

    /**
     * compareTo.
     */
    public int compareTo(ListenerFtpFile o)
    {
        // Compares names only, so entries under different parents with the same name compare
        // equal.
        return getName().compareTo(o.getName());
    }

    /**
     * returns parent ftp file
     * 
     * @return parent
     */
    public ListenerFtpFile getParent()
    {
        // The view walks up with this, and ".." uses it; it is null for the root.
        return this._parent;
    }

    /**
     * getFtpUser.
     */
    public FtpUser getFtpUser()
    {
        return this._user;
    }

    /**
     * sets the write permission.
     */
    public void setWritePermission(boolean writePermission)
    {
        // Also decides isRemovable for every entry except the root.
        this._writePermission = writePermission;
    }

    /**
     * getListener
     * 
     * @return listener
     */
    public String getListener()
    {
        return this._listener;
    }


    /**
     * set listener
     */
    public void setListener(String listener)
    {
        // mkdir on a child checks this value on the parent.
        this._listener = listener;
    }

    /**
     * sets the size of the transmitted file
     * 
     * @param transmittedBytes
     */
    public void setSize(long transmittedBytes) 
    {
        // Sets the value getSize reports.
        this._fileSize = transmittedBytes;
    }

    /**
     * sets whether the file exists
     * 
     * @param exists
     */
    public void setExists(boolean exists)
    {
        this._fileExists = exists;
    }

    /**
     * sets whether this is a plain file
     * 
     * @param isFile
     */
    public void setFile(boolean isFile)
    {
        this._isFile = isFile;
    }

    @Override
    public Object getPhysicalFile() {
        return null;
    }
}
