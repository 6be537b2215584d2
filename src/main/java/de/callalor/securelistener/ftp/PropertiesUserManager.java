/*
 * Serves FTP logins from an in-memory list of exchange users that is swapped as a whole rather
 * than edited. Writers build a new immutable copy and assign it to the volatile field under the
 * object's lock, while lookups, name listing and authenticate read one snapshot without locking.
 * The constructor seeds the list from the legacy file when it exists, and each match is turned
 * into a fresh FtpUser with home "/".
 */
package de.callalor.securelistener.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.usermanager.PasswordEncryptor;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the FTP users in memory, as the Messenger sets them. Users of the legacy properties file
 * are loaded once at start; the file itself is deleted by forgetLegacyFile.
 */
public class PropertiesUserManager implements UserManager {

    private static final Logger LOG = LogManager.getLogger("Listener.FtpUserManager");

    private final PasswordEncryptor _passwordEncryptor;
    private final File _legacyFile;
    private final String _adminName;
    /**
     * Always an immutable list, so a reader iterating an old snapshot is not disturbed when
     * another thread replaces it.
     */
    private volatile List<FtpExchangeUser> _users = List.of();

    public PropertiesUserManager(final PasswordEncryptor passwordEncryptor, final File legacyFile, final String adminName) {
        this._passwordEncryptor = passwordEncryptor;
        this._legacyFile = legacyFile;
        this._adminName = adminName;
        if (legacyFile.exists()) {
            try (InputStream in = new FileInputStream(legacyFile)) {
                // If reading fails, the assignment is skipped and the empty list stays, so the
                // server starts with no users.
                this._users = List.copyOf(new FtpExchangeUserProperties(in).getFtpExchangeUsers());
                LOG.info("{} FTP users loaded from legacy file {}", _users.size(), legacyFile);
            } catch (IOException e) {
                LOG.error("Could not read legacy FTP users file {}: {}", legacyFile, e.toString());
            }
        }
    }

    public List<FtpExchangeUser> getFtpExchangeUsers() {
        // The caller gets a mutable copy; changing it does not change the users held here.
        return new ArrayList<>(_users);
    }

    public synchronized void overwriteUsers(final List<FtpExchangeUser> users) throws FtpException {
        // List.copyOf throws NullPointerException for a null list or a null element, leaving the
        // previous users in place.
        this._users = List.copyOf(users);
        LOG.info("{} FTP users set", users.size());
    }

    /**
     * Like CallalorKeystore.forgetLegacyFile: a failed delete is only logged.
     */
    public synchronized void forgetLegacyFile() {
        // A missing file is skipped, so a second call does nothing.
        if (_legacyFile.exists() && !_legacyFile.delete()) {
            LOG.warn("Could not delete now-unused legacy FTP users file {} - safe to remove manually", _legacyFile);
        }
    }

    private FtpExchangeUser findUser(final String name) {
        for (FtpExchangeUser user : _users) {
            // Names match exactly and case-sensitively; the first match wins, and no match gives
            // null.
            if (user.getUserName().equals(name)) {
                return user;
            }
        }
        return null;
    }

    private static FtpUser toFtpUser(final FtpExchangeUser exchangeUser) {
        FtpUser user = new FtpUser();
        user.setName(exchangeUser.getUserName());
        user.setHomeDirectory("/");
        user.setPartnerLocalId(exchangeUser.getPartnerLocalId());
        user.setEncryptedPassword(exchangeUser.getEncryptedPassword());
        // Zero for both login limits, which the library reads as unlimited, plus write permission
        // for every user.
        user.setAuthorities(List.of(new ConcurrentLoginPermission(0, 0), new WritePermission()));
        return user;
    }

    @Override
    public User getUserByName(final String username) {
        FtpExchangeUser user = findUser(username);
        return user == null ? null : toFtpUser(user);
    }

    @Override
    public String[] getAllUserNames() {
        return _users.stream().map(FtpExchangeUser::getUserName).toArray(String[]::new);
    }

    @Override
    public synchronized void delete(final String username) {
        List<FtpExchangeUser> users = new ArrayList<>(_users);
        // All entries with the name are removed; an unknown name just republishes an equal list.
        users.removeIf(user -> user.getUserName().equals(username));
        this._users = List.copyOf(users);
    }

    @Override
    public synchronized void save(final User user) {
        FtpExchangeUser exchangeUser = new FtpExchangeUser();
        exchangeUser.setUserName(user.getName());
        exchangeUser.setPassword(user.getPassword());
        // Only an FtpUser carries a partner local id; any other User is saved without one.
        if (user instanceof FtpUser ftpUser) {
            exchangeUser.setPartnerLocalId(ftpUser.getPartnerLocalId());
        }
        List<FtpExchangeUser> users = new ArrayList<>(_users);
        // Removing before adding keeps one entry per name, and the saved user moves to the end of
        // the list.
        users.removeIf(existing -> existing.getUserName().equals(user.getName()));
        users.add(exchangeUser);
        this._users = List.copyOf(users);
    }

    @Override
    public boolean doesExist(final String username) {
        return findUser(username) != null;
    }

    /**
     * The password must match the user's encrypted password or its plain password. The returned
     * user carries the login password, which is forwarded for PlainListener uploads.
     */
    @Override
    public User authenticate(final Authentication authentication) throws AuthenticationFailedException {
        if (authentication instanceof UsernamePasswordAuthentication login && login.getPassword() != null) {
            FtpExchangeUser user = findUser(login.getUsername());
            // Either check is enough: the encrypted one is skipped when no encrypted password is
            // stored, and the plain comparison is false when the stored plain password is null.
            if (user != null && ((user.getEncryptedPassword() != null
                    && _passwordEncryptor.matches(login.getPassword(), user.getEncryptedPassword()))
                    || login.getPassword().equals(user.getPassword()))) {
                FtpUser ftpUser = toFtpUser(user);
                ftpUser.setPassword(login.getPassword());
                return ftpUser;
            }
        }
        // Unknown users, wrong passwords, null passwords and non-password authentications all end
        // here with the same message.
        throw new AuthenticationFailedException("Authentication failed");
    }

    @Override
    public String getAdminName() {
        return _adminName;
    }

    @Override
    public boolean isAdmin(final String username) {
        // A null username gives false rather than an exception.
        return _adminName.equals(username);
    }
}
