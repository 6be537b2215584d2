/*
 * Presents an in-memory virtual directory tree to an FTP session, built per user from the
 * configured map of FTP paths to listener names. The constructor splits each configured path into
 * folders under a shared root, reusing folders already indexed, and tags the deepest folder with
 * its listener. Nodes are indexed by absolute path in a sorted map that getFile, findParent and
 * changeWorkingDirectory consult. The current directory is the only navigation state and starts at
 * the root; changeWorkingDirectory can add subdirectories beneath a PlainListener folder.
 */
package de.callalor.securelistener.ftp.filesystem;

import de.callalor.securelistener.SecureListener;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;

public class ListenerFileSystemView implements FileSystemView {
	public static final String PLAIN_LISTENER = "PlainListener";
    private ListenerFtpFile _rootDir;
    private ListenerFtpFile _currentDir;
	/**
	 * Index of the root and every node added through addChildObject, keyed by absolute path such
	 * as "/a/b"; path lookups in this class consult it.
	 */
	private final TreeMap<String, ListenerFtpFile> _allFiles;
	private User _user;

	protected ListenerFileSystemView(final User user) throws FtpException {
		if (user == null) {
			throw new IllegalArgumentException("user can not be null");
		}
		_user = user;
		_rootDir = new ListenerFtpFile(null, "/", null, true, this);
		_currentDir = _rootDir;
		_allFiles = new TreeMap<>();
		_allFiles.put("/", _rootDir);

		var ftpPathes = SecureListener.getInstance().getConfig().getFtpPathes();
		var pathes = ftpPathes.keySet();
		for (var p: pathes) {
			var folders = p.split("/");
			var parent = _rootDir;
			for (var f: folders) {
				if (f.length() > 0) {
					var child = new ListenerFtpFile(parent, f, _user, true, this);
					// Reusing an indexed node keeps a shared prefix, like /a in /a/b and /a/c, as
					// one folder.
					var oldChild = _allFiles.get(child.getAbsolutePath());
					if (oldChild != null) {
						child = oldChild;
					}
					addChildObject(child);
					parent = child;
				}
			}
			// Only the folder of the full configured path, the last parent, receives the listener
			// name; intermediate folders keep none. Any listener other than PlainListener makes the
			// folder writable.
			var listenerName = ftpPathes.get(p);
			if (!PLAIN_LISTENER.equals(listenerName)) {
				parent.setWritePermission(true);
			}
			parent.setListener(listenerName);
		}
	}

    @Override
    public FtpFile getHomeDirectory() {
        return _rootDir;
    }

    @Override
    public FtpFile getWorkingDirectory() throws FtpException {
        return _currentDir;
    }

    @Override
    public FtpFile getFile(String file) {
        if (file.equals("./")) {
            return _currentDir;
        }
		String absoluteFileName;
		if (file.startsWith("/")) {
			absoluteFileName = file;
		} else {
			// Relative names join onto the current path, adding a slash except at the root: in /a,
			// "x" becomes /a/x, at / it becomes /x.
			absoluteFileName = _currentDir.getAbsolutePath() + (_currentDir.getAbsolutePath().endsWith("/") ? "" : "/") + file;
		}
		FtpFile existing = _allFiles.get(absoluteFileName);
		if (existing == null) {
			// An unknown path yields a new non-directory node that is not added to the index, so
			// later lookups of the same name still miss.
			var path = Path.of(absoluteFileName);
			// does a parent exist?
			final Optional<Map.Entry<String, ListenerFtpFile>> parent = findParent(path);
			// create a new ListenerFtpFile instance for a potentially not yet existing file
			var e = new ListenerFtpFile(parent.isPresent() ? parent.get().getValue() : _currentDir,
					parent.map(f -> path.toString().replaceAll(f.getKey() + "/", "")).orElse(file),
					_user, false, this);
			parent.ifPresentOrElse(f -> e.setWritePermission(f.getValue().isWritable()),
					() -> e.setWritePermission(_currentDir.isWritable()));
			existing = e;
		}
		return existing;
    }

    /**
     * With /x/plain/y unindexed, /x/plain/y/z retries one level up because its grandparent ends in
     * "plain", and can resolve to /x/plain.
     */
    private Optional<Map.Entry<String, ListenerFtpFile>> findParent(Path path) {
		var parent = _allFiles.entrySet()
				.stream().filter(e -> e.getKey().equals(path.getParent().toString())).findFirst();
		if (parent.isPresent()) {
			return parent;
		}
		else if (path.getParent() != null && path.getParent().getParent() != null && Path.of("plain").equals(path.getParent().getParent().getFileName())){
			return findParent(path.getParent());
		} else {
			return Optional.empty();
		}
	}

	/*
	Absolute paths are resolved against the directories generated from the configured ftpPathes.
	Below a directory of the PlainListener, missing subdirectories are created on demand.
	 */
	@Override
	public boolean changeWorkingDirectory(String dir) {
		ListenerFtpFile newDir = null;
		if (dir.startsWith("/")) {
			if ("/".equals(dir)) {
				newDir = _allFiles.get(dir);
			} else if (dir.endsWith("/")) {
				newDir = _allFiles.get(dir.substring(0, dir.length() - 1));
			} else {
				newDir = _allFiles.get(dir);
			}

			if (newDir == null) {
				// check whether the parent exists and supports taking a new folder
				String fixedDir = dir;
				// Trailing slashes are dropped first: "/a/b/" gives parentPath "/a", while "/b"
				// has index 0, raised to 1, giving parentPath "/".
				int index = fixedDir.lastIndexOf('/');
				if (index == fixedDir.length() - 1) {
					fixedDir = fixedDir.substring(0, index);
					index = fixedDir.lastIndexOf("/");
				}
				if (index == 0) {
					index = 1;
				}
				var parentPath = fixedDir.substring(0, index);

				var parent = _allFiles.get(parentPath);
				if (parent != null && PLAIN_LISTENER.equals(parent.getListener())) {
					// create the new subdir
					String childName;
					if (parent.getParent() == null) {
						// The root key "/" already ends in a slash, so no extra character is
						// skipped.
						childName = fixedDir.substring(parentPath.length()); // root directory!
					} else {
						childName = fixedDir.substring(parentPath.length() + 1);
					}
					var child = new ListenerFtpFile(parent, childName, _user, true, this);
					child.setWritePermission(true);
					child.setListener(parent.getListener()); // a subdir of a plain dir is also plain
					addChildObject(child);
					newDir = child;
				}
			}
		} else if (dir.equals("..")) {
			// ".." at the root stays at the root.
			if (_currentDir.equals(_rootDir)) {
				newDir = _currentDir;
			} else {
				newDir = _currentDir.getParent();
			}
		} else {
			// Relative names are made absolute and rerun through the absolute branch, including
			// on-demand creation.
			if (_currentDir.equals(_rootDir)) {
				return changeWorkingDirectory(_currentDir.getAbsolutePath() + dir);
			} else {
				return changeWorkingDirectory(_currentDir.getAbsolutePath() + "/" + dir);
			}
		}
		// An unknown or non-directory target returns false and leaves the current directory
		// unchanged.
		if (newDir != null && newDir.isDirectory()) {
			_currentDir = newDir;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Links the child into its parent, then indexes it; a node with an already indexed path
	 * replaces that index entry.
	 */
	public void addChildObject(ListenerFtpFile child) {
		if (child.getParent() != null) {
			child.getParent().addChildObject(child);
		}
		_allFiles.put(child.getAbsolutePath(), child);
	}


    /**
     * Random access is reported as unsupported.
     */
    public boolean isRandomAccessible() {
        return false;
    }

    public void dispose() {
    }

}
