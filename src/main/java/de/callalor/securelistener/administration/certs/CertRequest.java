/*
 * Holds the subject fields, contact details, password, key settings and subject alternative name
 * for a certificate request, plus the request bytes. The constructor fills every field except the
 * request bytes, which stay null until setRequest is called. Most setters store values as given,
 * but setSt and setL trim whitespace and keep null as null, while the constructor stores st and l
 * untrimmed. setKeyLength and setSan return this so calls can be chained.
 */
package de.callalor.securelistener.administration.certs;

public class CertRequest {
	private String _cn;
	private String _ou;
	private String _o;
	private String _st;
	private String _l;
	private String _c;
	private String _email;
	private String _phone;
	private String _fax;
	private String _password;
	private byte[] _request;
	private String keyPair;
	private String keyLength;
	private String san;

	/**
	 * Parameters run cn, ou, o, l, st, c, unlike the field order. Swapping l and st still
	 * compiles, since both are strings.
	 */
	public CertRequest(String cn, String ou, String o, String l, String st,
	      String c, String email, String phone, String fax, String password, String keyPair, String keyLength, String san) {
		_cn = cn;
		_ou = ou;
		_o = o;
		_l = l;
		_st = st;
		_c = c;
		_email = email;
		_phone = phone;
		_fax = fax;
		_password = password;
		this.keyPair = keyPair;
		this.keyLength = keyLength;
		this.san = san;
	}

	public String getC() {
		return _c;
	}

	public void setC(String c) {
		_c = c;
	}

	public String getCn() {
		return _cn;
	}

	public void setCn(String cn) {
		_cn = cn;
	}

	public String getEmail() {
		return _email;
	}

	public void setEmail(String email) {
		_email = email;
	}

	public String getFax() {
		return _fax;
	}

	public void setFax(String fax) {
		_fax = fax;
	}

	public String getSt() {
		return _st;
	}

	public void setSt(String st) {
		_st = st != null ? st.trim() : null;
	}

	public String getL() {
		return _l;
	}

	public void setL(String l) {
		_l = l != null ? l.trim() : null;
	}

	public String getO() {
		return _o;
	}

	public void setO(String o) {
		_o = o;
	}

	public String getOu() {
		return _ou;
	}

	public void setOu(String ou) {
		_ou = ou;
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public String getPhone() {
		return _phone;
	}

	public void setPhone(String phone) {
		_phone = phone;
	}

	public byte[] getRequest() {
		return _request;
	}

	public void setRequest(byte[] request) {
		_request = request;
	}

	public String getKeyPair() {
		return keyPair;
	}

	public String getKeyLength() {
		return keyLength;
	}

	public CertRequest setKeyLength(String keyLength) {
		this.keyLength = keyLength;
		return this;
	}

	public String getSan() {
		return san;
	}

	public CertRequest setSan(String san) {
		this.san = san;
		return this;
	}
}
