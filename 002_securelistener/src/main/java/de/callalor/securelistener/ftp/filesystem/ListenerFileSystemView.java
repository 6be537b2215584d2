/*
 * Builds an in-memory FTP directory tree for one user out of the configured path-to-listener map,
 * without touching any disk directory. Root "/" and every folder named in a configured path become
 * ListenerFtpFile directory nodes, linked to their parents and indexed by absolute path in a
 * sorted map that getFile and changeWorkingDirectory look up. The last folder of each configured
 * path is tagged with its listener name and made writable unless that name is PLAIN_LISTENER.
 * Below a PLAIN_LISTENER folder, changeWorkingDirectory creates new writable subdirectories on
 * demand. The only mutable cursor is the working directory, which starts at root.
 */
package de.callalor.securelistener.ftp.filesystem;

import de.callalor.securelistener.SecureListener;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;

/**
 * implements the ftp filesystem interface
 * 
 */
public class ListenerFileSystemView implements FileSystemView
{
    /**
     * listener name of directories in which subdirectories may be created
     */
    public static final String PLAIN_LISTENER = "PlainListener";

    // the root directory
    private ListenerFtpFile _rootDir;

    // the current directory
    private ListenerFtpFile _currentDir;

    // map with all directories
    private final TreeMap<String, ListenerFtpFile> _allFiles;

    // the user object
    private User _user;

    /**
     * Constructor
     */
    protected ListenerFileSystemView(User user) throws FtpException
    {
        if (user == null)
        {
            throw new IllegalArgumentException("user can not be null");
        }

        // maintain the user
        this._user = user;

        // Root has no parent, no user, is a directory and keeps the literal name "/", so its
        // absolute path ends in a slash unlike every other node's.
        this._rootDir = new ListenerFtpFile(null, "/", null, true, this);
        this._currentDir = _rootDir;
        this._allFiles = new TreeMap<String, ListenerFtpFile>();
        // Registering root under "/" lets changeWorkingDirectory("/") and the parent lookup for
        // first-level folders find it.
        this._allFiles.put("/", _rootDir);


        // init ftp pathes from config
        Map<String, String> ftpPathes = SecureListener.getInstance().getConfig().getFtpPathes();
        Set<String> pathes = ftpPathes.keySet();
        for (String path : pathes)
        {
            // A path such as "/a/b" splits into "", "a", "b"; empty segments from leading, doubled
            // or trailing slashes are skipped below.
            String[] folders = path.split("/");
            ListenerFtpFile parent = _rootDir;
            for (String folder : folders)
            {
                if (folder.length() > 0)
                {
                    ListenerFtpFile child = new ListenerFtpFile(parent, folder, _user, true, this);
                    // Paths sharing a prefix, e.g. "/a/b" and "/a/c", reuse the "a" node already
                    // in the map so both children hang under one parent.
                    ListenerFtpFile oldChild = this._allFiles.get(child.getAbsolutePath());
                    if (oldChild != null)
                    {
                        child = oldChild;
                    }
                    addChildObject(child);
                    parent = child;
                }
            }
            // parent is the folder of the last segment, also where the path has a trailing,
            // doubled or no leading slash
            String listenerName = ftpPathes.get(path);
            // Folders of any other listener become uploadable; PLAIN_LISTENER folders keep their
            // default permission and instead allow subdirectory creation.
            if (!PLAIN_LISTENER.equals(listenerName))
            {
                parent.setWritePermission(true);
            }
            // A path with no non-empty segment, e.g. "/", leaves parent at root, so root itself
            // takes that listener.
            parent.setListener(listenerName);
        }
    }

    /**
     * getHomeDirectory.
     * 
     * @return ListenerFtpFile
     */
    public FtpFile getHomeDirectory()
    {
        return _rootDir;
    }

    /**
     * getWorkingDirectory
     * 
     * @return _currentDir
     */
    public FtpFile getWorkingDirectory() throws FtpException
    {
        return _currentDir;
    }

    /**
     * getFile.
     * 
     * @return FtpFile
     */
    public FtpFile getFile(final String file)
    {
        // get actual file object
        String absoluteFileName = null;
        // Only the exact string "./" is treated as the working directory; other relative forms go
        // through the path join below.
        if (file.equals("./"))
        {
            return _currentDir;
        }
        else if (file.startsWith("/"))
        {
            absoluteFileName = file;
        }
        else if (this._currentDir.equals(_rootDir))
        {
            // Root's path already ends in "/", so "x" becomes "/x" here, while in "/a" it becomes
            // "/a/x" in the next branch.
            absoluteFileName = _currentDir.getAbsolutePath() + file;
        }
        else
        {
            absoluteFileName = _currentDir.getAbsolutePath() + "/" + file;                    
        }
        // Only directories are in the map, so a hit is always a known directory node.
        FtpFile existing = _allFiles.get(absoluteFileName);

        if (existing == null)
        {
            // Any unknown name yields a fresh non-directory node that is not added to the map or
            // the parent, keeps the name as passed and inherits the working directory's write
            // permission.
            ListenerFtpFile e = new ListenerFtpFile(_currentDir, file, this._user, false, this);
            final boolean writePermission = _currentDir.isWritable();
            e.setWritePermission(writePermission);
            existing = e;
        }
        return existing;
    }

    /**
     * changeWorkingDirectory.
     * 
     * @return boolean
     */
    public boolean changeWorkingDirectory(final String dir)
    {
        // get actual file object
        ListenerFtpFile newDir = null;
        if (dir.startsWith("/"))
        {
            if ("/".equals(dir))
            {
                newDir = this._allFiles.get(dir);
            }
            else
            {
                // check for an trailing "/" and remove it if necessary
                if (dir.endsWith("/"))
                {
                    // "/a/" is looked up as "/a", matching how nodes are keyed.
                    newDir = this._allFiles.get(dir.substring(0, dir.length() - 1));
                }
                else
                {
                    newDir = this._allFiles.get(dir);
                }
            }
            // if the directory wasn't found in cache
            if (newDir == null)
            {
                // Not a known directory: try creating it as a direct child of a PLAIN_LISTENER
                // folder, e.g. "/plain/new/" gives fixedDir "/plain/new", index 6, parentPath
                // "/plain", childName "new".
                String fixedDir = dir;
                int index = fixedDir.lastIndexOf('/');
                // if dir ends with "/"
                if (index == fixedDir.length() - 1)
                {
                    fixedDir = fixedDir.substring(0, index);
                    index = fixedDir.lastIndexOf("/");
                }
                // if parent is root
                if (index == 0)
                {
                    // For "/x" the last slash is at 0; moving it to 1 makes parentPath "/" so root
                    // is found.
                    index = 1;
                }

                // check for allowed parent directory
                String parentPath = fixedDir.substring(0, index);
                ListenerFtpFile parent = this._allFiles.get(parentPath);
                // Only one level is created per call; a deeper path whose parent is not in the map
                // fails.
                if (parent != null && PLAIN_LISTENER.equals(parent.getListener()))
                {
                    // create new Directory-Object
                    String childName = null;
                    if (parent.getParent() == null)
                    {
                        // Root's path ends in "/", so the name starts right after it: "/x" gives
                        // "x".
                        childName = fixedDir.substring(parentPath.length());
                    }
                    else
                    {
                        childName = fixedDir.substring(parentPath.length() + 1);
                    }
                    ListenerFtpFile child = new ListenerFtpFile(parent, childName, this._user, true, this);
                    child.setWritePermission(true);
                    // The new folder inherits PLAIN_LISTENER, so further subfolders can be created
                    // inside it.
                    child.setListener(parent.getListener());
                    addChildObject(child);
                    newDir = child;
                }
            }
        }
        else
        {
            if (dir.equals(".."))
            {
                if (this._currentDir.equals(_rootDir))
                {
                    // ".." at root stays at root rather than failing.
                    newDir = _currentDir;
                }
                else
                {
                    newDir = _currentDir.getParent();
                }
            }
            else
            {
                if (this._currentDir.equals(_rootDir))
                {
                    // Any other relative name is made absolute and resolved by the branch above
                    // through recursion.
                    return changeWorkingDirectory(_currentDir.getAbsolutePath() + dir);
                }
                else
                {
                    return changeWorkingDirectory(_currentDir.getAbsolutePath() +"/"+ dir);
                }
            }
        }
        // On failure the working directory is left unchanged and false is returned.
        if (newDir != null && newDir.isDirectory())
        {
            this._currentDir = newDir; 
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * adds an object to directory
     * 
     * @param file The file or directory to add.
     */
    public void addChildObject(final ListenerFtpFile file)
    {
        // Linking to the parent and keying by absolute path replaces any earlier map entry with
        // the same path.
        if (!(file.getParent() == null))
        {
            file.getParent().addChildObject(file);
        }
        this._allFiles.put(file.getAbsolutePath(), file);
    }

    /**
     * isRandomAccessible.
     * 
     * @return boolean
     */
    public boolean isRandomAccessible()
    {
        // Always reports the view as not randomly accessible.
        return false;
    }

    /**
     * dispose file system view
     */
    public void dispose()
    {
    }
}
