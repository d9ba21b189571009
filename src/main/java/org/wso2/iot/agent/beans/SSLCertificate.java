/*
 * Holds a certificate name, its content and its subject DN as serializable strings; the content is
 * stored as given, and nothing here parses it or checks that the subject matches it.
 */
package org.wso2.iot.agent.beans;

import java.io.Serializable;

/**
 * This class contains certificate name and SSL certificate for the given name.
 */
public class SSLCertificate implements Serializable {

	/**
	 * Pinned so serialized instances stay compatible while the fields are unchanged.
	 */
	private static final long serialVersionUID = 6720720391322217539L;
	private String certName;
	private String certContent;
	private String subjectDn;

	public String getCertName() {
		return certName;
	}

	public void setCertName(String certName) {
		this.certName = certName;
	}

	public String getCertContent() {
		return certContent;
	}

	public void setCertContent(String certContent) {
		this.certContent = certContent;
	}

	public String getSubjectDn() {
		return subjectDn;
	}

	public void setSubjectDn(String subjectDn) {
		this.subjectDn = subjectDn;
	}

}
