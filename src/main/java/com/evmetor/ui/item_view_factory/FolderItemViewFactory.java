/*
 * Makes folder rows by passing the folder icon to GenericItemViewFactory, which handles row reuse
 * and binding.
 */
package com.evmetor.ui.item_view_factory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evmetor.R;

public class FolderItemViewFactory extends GenericItemViewFactory {

    public FolderItemViewFactory(Context context) {
        super(context);
    }

    public View getView(View convertView, ViewGroup parent, String name, boolean hideDisclosureIndicator) {
        return super.getView(convertView, parent, name, R.drawable.ic_folder, hideDisclosureIndicator);
    }

}
