/*
 * One row of the document details list: it builds or reuses its view, reports a fixed Type, and
 * says whether it is enabled.
 */
package com.evmetor.ui.document_details.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface ListItem {
    View getView(LayoutInflater inflater, View convertView, ViewGroup parent);
    ListItem.Type getItemType();
    boolean isEnabled();

    public enum Type {
    	TYPE,
    	MAIN,
    	LABEL,
    	ABSTRACT,
    	TAGS,
    	IDENTIFIER,
    	URL,
    	SPACE,
    	FILE,
    	ADD_FILE
    }
}
