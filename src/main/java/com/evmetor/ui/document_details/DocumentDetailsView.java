/*
 * Screen contract: receives the document to show and its identifier types.
 */
package com.evmetor.ui.document_details;

import com.evmetor.model.DocumentX;

import java.util.Map;

public interface DocumentDetailsView {
	void setDocumentX(DocumentX document);
	void setDocumentIdentifierTypes(Map identifierTypes);
}
