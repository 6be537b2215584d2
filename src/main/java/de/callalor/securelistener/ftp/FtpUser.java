/*
 * Apache FtpServer user that counts as enabled only when a partner link is set, and keeps an
 * encrypted password that setPassword clears.
 */
package de.callalor.securelistener.ftp;

import org.apache.ftpserver.usermanager.impl.BaseUser;

public class FtpUser extends BaseUser {

    private String _encryptedPassword;
    /**
     * Null means no partner link, so getEnabled returns false.
     */
    private String _partnerLocalId = null;

    public String getPartnerLocalId() {
        return _partnerLocalId;
    }

    public void setPartnerLocalId(String partnerLocalId) {
        _partnerLocalId = partnerLocalId;
    }

    /**
     * Users without a partner-link cannot use the FTP-listener.
     *
     * @return false if disabled, false if no partnerLocalId set
     */
    @Override
    public boolean getEnabled() {
        return super.getEnabled() && getPartnerLocalId() != null;
    }

    protected String getEncryptedPassword() {
        return _encryptedPassword;
    }

    protected void setEncryptedPassword(String encryptedPassword) {
        _encryptedPassword = encryptedPassword;
    }

    @Override
    public void setPassword(String pass) {
        // Drops any held encrypted value before the base class stores the new password.
        _encryptedPassword = null;
        super.setPassword(pass);
    }
}
