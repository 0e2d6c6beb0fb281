package com.evmetor.ui.document_details.listitem;

import com.evmetor.ui.OnDocumentFileDeleteRequestedListener;
import com.evmetor.ui.OnDocumentFileOpenRequestedListener;
import com.evmetor.ui.OnFileDownloadActionsListener;

/**
 * Listener for ListItemFile callback requests
 */
public interface ListItemFile$ListItemFileListener extends OnDocumentFileDeleteRequestedListener, OnDocumentFileOpenRequestedListener, OnFileDownloadActionsListener {


}
