package com.evmetor.ui.document_details.listitem;

/**
 * Receives the new fold state each time the abstract row is tapped.
 */
public interface ListItemAbstractPreview$ListItemAbstractPreviewListener {
    void onListItemAbstractViewFoldedChanged(boolean folded);
}
